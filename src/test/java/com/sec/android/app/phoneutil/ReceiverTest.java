package com.sec.android.app.phoneutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String screenFor(String code) {
        new PhoneUtilReceiver().onReceive(app, new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://" + code)));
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
        assertEquals("com.sec.factory.entry.REQUEST_FACTORY_RESET",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void escModelOpensTheEscScreen() {
        ShadowSystemProperties.override("ro.product.model", "SGH-I959");
        assertEquals("com.sec.android.app.phoneutil.PhoneUtil_ESC", screenFor("7284"));
    }

    @Test
    public void unknownActionDoesNothing() {
        new PhoneUtilReceiver().onReceive(app, new Intent("android.intent.action.UNKNOWN"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, shadowOf(app).getBroadcastIntents().size());
    }
}
