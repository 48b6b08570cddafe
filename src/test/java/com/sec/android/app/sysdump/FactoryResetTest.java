/*
 * Lays three files on the card before each test, runs the FactoryReset activity, and checks which
 * files survive and what it sent or started. The contents database under /system/csc decides the
 * card's fate. With the database, listed files stay; without it, the whole card is cleared. With a
 * modem version property set, ModemReset is started and no master clear is broadcast. clean
 * deletes every file afterwards, because tests may run in any order and the second test needs the
 * database absent.
 */
package com.sec.android.app.sysdump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** Runs under stubs/device, which provides /mnt/sdcard, /sdcard and /system/csc. */
@RunWith(RobolectricTestRunner.class)
public class FactoryResetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The database names this file as /sdcard/keep/kept.txt, while it is created here under
     * /mnt/sdcard; the first test expects it to be kept.
     */
    private final File kept = new File("/mnt/sdcard/keep/kept.txt");
    private final File other = new File("/mnt/sdcard/other.txt");
    /**
     * Not listed in the database, yet expected to survive the first test.
     */
    private final File dictionary = new File("/mnt/sdcard/DioDict3B/words.txt");
    private final File contents = new File("/system/csc/contents.db");

    @Before
    public void putFilesOnTheCard() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/mnt/sdcard"));
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), new byte[] {1});
        Files.write(other.toPath(), new byte[] {2});
        dictionary.getParentFile().mkdirs();
        Files.write(dictionary.toPath(), new byte[] {3});
    }

    @After
    public void clean() {
        kept.delete();
        other.delete();
        dictionary.delete();
        contents.delete();
    }

    private List<Intent> runReset() throws Exception {
        Robolectric.buildActivity(FactoryReset.class, new Intent()).setup();
        // Ten rounds of two seconds of main-looper time plus 200 ms of real sleep: twenty
        // simulated seconds for delayed messages and two real seconds for background threads to
        // post their results.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Thread.sleep(200);
        }
        // A final idle runs whatever the last sleep let other threads post.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void listedFilesStayTheRestGoThenMasterClear() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(contents, null);
        db.execSQL("CREATE TABLE contents (filePath TEXT)");
        db.execSQL("INSERT INTO contents VALUES (?)", new Object[] {"/sdcard/keep/kept.txt"});
        db.close();
        List<Intent> sent = runReset();
        assertTrue(kept.exists());
        assertTrue(dictionary.exists());
        assertFalse(other.exists());
        // Only the last broadcast is checked, so earlier ones may be anything.
        assertEquals(Intent.ACTION_MASTER_CLEAR, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void withoutContentsTheCardIsFormattedThenMasterClear() throws Exception {
        List<Intent> sent = runReset();
        assertFalse(kept.exists());
        assertFalse(other.exists());
        Intent clear = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MASTER_CLEAR, clear.getAction());
    }

    @Test
    public void withModemVersionModemResetIsStarted() throws Exception {
        // Set before the activity starts, so the reset takes the modem path.
        ShadowSystemProperties.override("ril.sw_ver", "V1");
        List<Intent> sent = runReset();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ModemReset.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("FACTORY", false));
        for (Intent intent : sent) {
            assertFalse(Intent.ACTION_MASTER_CLEAR.equals(intent.getAction()));
        }
    }
}
