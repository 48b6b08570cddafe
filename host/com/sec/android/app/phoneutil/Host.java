// The start: Robolectric stands in for the phone's system, and this does the host's part. The
// property "start" holds, in order: system properties (name=value), then what the user does
// (a secret code such as 7284, a broadcast action such as
// android.intent.action.SEC_FACTORY_RESET, or an activity class name), then extras (name=value)
// and steps on the screen (click:ID, text:ID=TEXT). It prints what the app started, the
// broadcasts that it sent, the screen's views and the reboot reasons.
package com.sec.android.app.phoneutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity screen;
    private int broadcastsShown;

    private static final String[] words = System.getProperty("start", "").trim().split("\\s+");
    private static int i;

    /** Sets the system properties before the app's classes read them into their fields. */
    @BeforeClass
    public static void properties() {
        for (i = 0; i < words.length && words[i].contains("="); i++) {
            String[] pair = words[i].split("=", 2);
            ShadowSystemProperties.override(pair[0], pair[1]);
        }
    }

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/mnt/sdcard"));
        if (i == words.length) {
            throw new IllegalArgumentException("-Dstart names no secret code, action or activity");
        }
        String what = words[i++];
        Intent intent;
        if (what.matches("[0-9*#]+")) {
            intent = new Intent("android.provider.Telephony.SECRET_CODE",
                    Uri.parse("android_secret_code://" + what));
        } else if (what.contains(".action.")) {
            intent = new Intent(what);
        } else {
            intent = new Intent(Intent.ACTION_MAIN).setClassName(app, what);
        }
        for (; i < words.length && words[i].contains("=") && !words[i].contains(":"); i++) {
            String[] pair = words[i].split("=", 2);
            if (pair[1].equals("true") || pair[1].equals("false")) {
                intent.putExtra(pair[0], Boolean.parseBoolean(pair[1]));
            } else {
                intent.putExtra(pair[0], pair[1]);
            }
        }
        if (intent.getComponent() != null) {
            launch(intent);
        } else {
            System.out.println("delivered " + intent);
            new PhoneUtilReceiver().onReceive(app, intent);
        }
        settle();
        for (; i < words.length; i++) {
            String[] step = words[i].split(":", 2);
            String[] target = step[1].split("=", 2);
            View view = find(target[0]);
            System.out.println("step " + words[i]);
            if (step[0].equals("click")) {
                view.performClick();
            } else {
                ((TextView) view).setText(target[1]);
            }
            settle();
        }
        if (screen != null) {
            System.out.println("screen " + screen.getClass().getName()
                    + (screen.isFinishing() ? " (finished)" : ""));
            print(screen.getWindow().getDecorView(), "  ");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            System.out.println("dialog" + (dialog.isShowing() ? "" : " (closed)"));
            print(dialog.getWindow().getDecorView(), "  ");
        }
        PowerManager power = app.getSystemService(PowerManager.class);
        System.out.println("reboot reasons " + shadowOf(power).getRebootReasons());
    }

    private View find(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view != null ? view : screen.findViewById(id);
    }

    /** Runs the app's messages, threads and what it asked the system to start until all is quiet. */
    private void settle() throws Exception {
        ShadowApplication system = shadowOf(app);
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            while (broadcastsShown < system.getBroadcastIntents().size()) {
                Intent sent = system.getBroadcastIntents().get(broadcastsShown++);
                System.out.println("broadcast " + sent + " " + sent.getExtras());
            }
            Intent next = system.getNextStartedActivity();
            if (next == null) {
                next = system.getNextStartedService();
            }
            if (next != null) {
                launch(next);
            }
        }
    }

    private void launch(Intent intent) throws Exception {
        System.out.println("started " + intent + " " + intent.getExtras());
        Class<?> type;
        try {
            type = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            System.out.println("  not in this repository");
            return;
        }
        if (Service.class.isAssignableFrom(type)) {
            Robolectric.buildService(type.asSubclass(Service.class), intent).create()
                    .startCommand(0, 1);
        } else {
            screen = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup()
                    .get();
        }
    }

    private void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent + view.getClass().getSimpleName());
        if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
            line.append(" ").append(app.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append("\"");
        }
        if (view instanceof CompoundButton) {
            line.append(((CompoundButton) view).isChecked() ? " checked" : " unchecked");
        }
        if (!view.isEnabled()) {
            line.append(" disabled");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
