/*
 * Checks which screen, service or broadcast each secret code or action leads to. deliver resolves
 * the intent through the manifest's receiver filters and hands each match to a new
 * PhoneUtilReceiver. The test then reads what the receiver asked the system to start from the
 * application's shadow queues.
 */
package com.sec.android.app.phoneutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers the broadcast, as the phone does, to the receivers whose manifest filters match. */
    private void deliver(Intent intent) {
        // When no filter matches, the loop does nothing, so an unknown code fails only later,
        // through the null that screenFor returns.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            assertEquals(PhoneUtilReceiver.class.getName(), receiver.activityInfo.name);
            new PhoneUtilReceiver().onReceive(app, intent);
        }
    }

    private static Intent code(String code) {
        return new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://" + code));
    }

    private String screenFor(String code) {
        deliver(code(code));
        // Taking the next started activity removes it from the queue, so each call in a test sees
        // only what its own code started.
        Intent started = shadowOf(app).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void eachSecretCodeOpensItsScreen() {
        String p = "com.sec.android.app.";
        assertEquals(p + "phoneutil.AutoAnswer", screenFor("272886"));
        assertEquals(p + "phoneutil.PhoneUtil_C1VIA", screenFor("7283"));
        assertEquals(p + "phoneutil.PhoneUtil", screenFor("7284"));
        assertEquals(p + "fuelgauge.FuelGaugeRegister", screenFor("2288379"));
        assertEquals(p + "phoneutil.UsbLogging", screenFor("872564"));
        assertEquals(p + "sysdump.FactoryReset", screenFor("767*3855"));
        // Index 0 is the first broadcast recorded in this test, so this also requires that the
        // five earlier codes sent none.
        assertEquals("com.sec.factory.entry.REQUEST_FACTORY_RESET",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void escModelOpensTheEscScreen() {
        // Set before delivery, so for this model the same code 7284 resolves to the ESC screen.
        ShadowSystemProperties.override("ro.product.model", "SGH-I959");
        assertEquals("com.sec.android.app.phoneutil.PhoneUtil_ESC", screenFor("7284"));
    }

    @Test
    public void unknownCodeOrActionReachesNoReceiver() {
        // Only queries the filters: an empty list means deliver would reach no receiver.
        assertTrue(app.getPackageManager().queryBroadcastReceivers(code("1234"), 0).isEmpty());
        assertTrue(app.getPackageManager()
                .queryBroadcastReceivers(new Intent("android.intent.action.UNKNOWN"), 0).isEmpty());
    }

    @Test
    public void factoryResetActionsStartFactoryResetAndModemReset() {
        deliver(new Intent("android.intent.action.SEC_FACTORY_RESET").putExtra("factory", true));
        assertEquals("com.sec.android.app.sysdump.FactoryReset",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Without the factory UI, this action yields a service rather than an activity, with
        // FACTORY set to true.
        deliver(new Intent("android.intent.action.SEC_FACTORY_RESET_WITHOUT_FACTORY_UI"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("com.sec.android.app.sysdump.ModemReset", service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("FACTORY", false));
    }
}
