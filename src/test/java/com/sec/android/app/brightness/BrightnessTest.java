/*
 * Opens the Brightness activity with the stored brightness at 100, takes the dialog it shows and
 * moves its bar to 200. It then checks that one button stores 200, that the other keeps 100, and
 * that the activity finishes either way.
 */
package com.sec.android.app.brightness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentResolver;
import android.provider.Settings;
import android.widget.SeekBar;

import com.sec.android.app.phoneutil.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BrightnessTest {
    private final ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
    private Brightness screen;
    private Dialog dialog;

    @Before
    public void open() {
        // Written before the activity is built, so the dialog reads 100 as its old value.
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 100);
        // Moving the bar here fires the dialog's listener, which changes only the window, so the
        // stored setting is still 100 until a button is clicked.
        screen = Robolectric.buildActivity(Brightness.class).setup().get();
        dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.brightness_seekbar)).setProgress(200);
    }

    private int brightness() throws Exception {
        // With no default, this throws when the setting is missing, hence the throws clause.
        return Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS);
    }

    @Test
    public void okKeepsTheMovedValue() throws Exception {
        dialog.findViewById(R.id.Button04).performClick();
        assertEquals(200, brightness());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelPutsBackTheOldValue() throws Exception {
        dialog.findViewById(R.id.Button05).performClick();
        assertEquals(100, brightness());
        assertTrue(screen.isFinishing());
    }
}
