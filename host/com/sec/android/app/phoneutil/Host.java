// The start: Robolectric stands in for the phone's system, and this does the host's part. The
// property "start" holds, in order: system properties (name=value), then what the user does
// (a secret code such as 7284, a broadcast action such as
// android.intent.action.SEC_FACTORY_RESET, or an activity class name), then extras (name=value)
// and steps on the screen (click:ID, text:ID=TEXT; on a SeekBar, text:ID=N drags it to N). A
// further code, action or activity, with its own extras and steps, may follow in the same run.
// Codes and actions reach the receivers whose manifest filters match them. It prints what the
// app started, the broadcasts that it sent, each screen's views and the reboot reasons.
package com.sec.android.app.phoneutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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
        while (i < words.length) {
            open(words[i++]);
        }
        PowerManager power = app.getSystemService(PowerManager.class);
        System.out.println("reboot reasons " + shadowOf(power).getRebootReasons());
    }

    /** Starts a secret code, action or activity with the extras and steps that follow it. */
    private void open(String what) throws Exception {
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
        screen = null;
        Dialog before = ShadowDialog.getLatestDialog();
        if (intent.getComponent() != null) {
            launch(intent);
        } else {
            // As on the phone, the broadcast reaches only the receivers whose manifest filters
            // match it, data included.
            List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
            if (receivers.isEmpty()) {
                System.out.println("no receiver takes " + intent);
            }
            for (ResolveInfo receiver : receivers) {
                System.out.println("delivered " + intent + " to " + receiver.activityInfo.name);
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name)
                        .getDeclaredConstructor().newInstance()).onReceive(app, intent);
            }
        }
        settle();
        for (; i < words.length && words[i].contains(":"); i++) {
            String[] step = words[i].split(":", 2);
            String[] target = step[1].split("=", 2);
            View view = find(target[0]);
            System.out.println("step " + words[i]);
            if (step[0].equals("click")) {
                view.performClick();
            } else if (view instanceof SeekBar) {
                drag((SeekBar) view, Integer.parseInt(target[1]));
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
        if (dialog != null && dialog != before) {
            System.out.println("dialog" + (dialog.isShowing() ? "" : " (closed)"));
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    /** Moves a SeekBar as a user's drag does: start, a change from the user, stop. */
    private void drag(SeekBar bar, int progress) {
        ReflectionHelpers.callInstanceMethod(bar, "onStartTrackingTouch");
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
                ClassParameter.from(int.class, progress), ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, false));
        ReflectionHelpers.callInstanceMethod(bar, "onStopTrackingTouch");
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
        if (view instanceof ProgressBar) {
            line.append(" progress ").append(((ProgressBar) view).getProgress());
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
