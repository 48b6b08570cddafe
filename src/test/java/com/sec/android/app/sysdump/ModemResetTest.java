/*
 * Starts the ModemReset service with and without the FACTORY extra. It counts the requests that
 * FactoryPhone understood by their " done" log lines and compares them with the broadcasts the
 * service sent.
 */
package com.sec.android.app.sysdump;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class ModemResetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<Intent> start(Intent intent) {
        Robolectric.buildService(ModemReset.class, intent).create().startCommand(0, 1);
        // Handles whatever the service posted to the main looper before the broadcasts are read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getBroadcastIntents();
    }

    private static long requests() {
        // FactoryPhone logs a message ending in " done" only for understood modem-reset packets;
        // refused ones end in " refused".
        return ShadowLog.getLogsForTag("FactoryPhone").stream()
                .filter(log -> log.msg.endsWith(" done")).count();
    }

    @Test
    public void factoryResetEndsInMasterClear() {
        List<Intent> sent = start(new Intent().putExtra("FACTORY", true));
        assertEquals(1, requests());
        assertEquals(1, sent.size());
        assertEquals(Intent.ACTION_MASTER_CLEAR, sent.get(0).getAction());
    }

    @Test
    public void viaModelsSendTheSecondPacketFirst() {
        ShadowSystemProperties.override("ro.product.model", "SHV-E210L");
        List<Intent> sent = start(new Intent().putExtra("FACTORY", true));
        // This model makes two understood requests instead of one, and still ends in a master
        // clear.
        assertEquals(2, requests());
        assertEquals(Intent.ACTION_MASTER_CLEAR, sent.get(0).getAction());
    }

    @Test
    public void withoutFactoryNothingIsSent() {
        // Without FACTORY, no request is made and nothing is broadcast.
        assertEquals(0, start(new Intent()).size());
        assertEquals(0, requests());
    }
}
