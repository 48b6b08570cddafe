/*
 * Drives each utility screen as a user would and checks where its choice ends up: in
 * Settings.System, in the switch files under SWITCH, in shared preferences, or in the reboot
 * reason that the shadow PowerManager records. Each test writes any file the screen reads before
 * opening it, so the screen's first state comes from that file. Opening the same screen a second
 * time checks that a choice survives a fresh instance.
 */
package com.sec.android.app.phoneutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sec.android.app.fuelgauge.FuelGaugeRegister;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** Runs under stubs/device, which provides /sys/class/sec/switch. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Ends in a slash, so file names are appended directly.
     */
    private static final String SWITCH = "/sys/class/sec/switch/";

    private static String read(String path) throws Exception {
        // Trimmed, so a trailing newline or padding written by the screen does not affect
        // comparisons.
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8).trim();
    }

    private static void write(String path, String text) throws Exception {
        Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
    }

    private static <T extends Activity> T open(Class<T> type) {
        // An empty Intent gives the activity a non-null intent with no extras; setup runs it
        // through create, start and resume until it is visible.
        return Robolectric.buildActivity(type, new Intent()).setup().get();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static String rebootReason(Activity screen) {
        // Returns the first recorded reason, and throws IndexOutOfBoundsException when the screen
        // asked for no reboot.
        return shadowOf(screen.getSystemService(PowerManager.class)).getRebootReasons().get(0);
    }

    @Test
    public void autoAnswerStoresAndShowsTheChoice() throws Exception {
        AutoAnswer screen = open(AutoAnswer.class);
        click(screen, R.id.auto_enable);
        assertEquals(1, Settings.System.getInt(screen.getContentResolver(),
                "autoanswering_without_device"));
        // A fresh instance must show the stored value, not a default.
        AutoAnswer again = open(AutoAnswer.class);
        assertTrue(((RadioButton) again.findViewById(R.id.auto_enable)).isChecked());
        click(again, R.id.auto_disable);
        assertEquals(0, Settings.System.getInt(screen.getContentResolver(),
                "autoanswering_without_device"));
    }

    @Test
    public void phoneUtilStartsFromTheFilesWritesAndReboots() throws Exception {
        // Written before opening, so the screen starts from these values: AP checks uart_pda and
        // MODEM checks usb_modem.
        write(SWITCH + "uart_sel", "AP");
        write(SWITCH + "usb_sel", "MODEM");
        PhoneUtil screen = open(PhoneUtil.class);
        assertTrue(((RadioButton) screen.findViewById(R.id.uart_pda)).isChecked());
        assertTrue(((RadioButton) screen.findViewById(R.id.usb_modem)).isChecked());
        click(screen, R.id.uart_modem);
        click(screen, R.id.usb_pda);
        // After the two clicks, uart_modem has written CP and usb_pda has written PDA.
        assertEquals("CP", read(SWITCH + "uart_sel"));
        assertEquals("PDA", read(SWITCH + "usb_sel"));
        click(screen, R.id.button_savereset);
        // Only the prefix of the reason is checked.
        assertTrue(rebootReason(screen).startsWith("swsel"));
    }

    @Test
    public void c1viaWritesLteToTheUartFile() throws Exception {
        // With LTE in the file, this variant opens with uart_lte checked.
        write(SWITCH + "uart_sel", "LTE");
        PhoneUtil_C1VIA screen = open(PhoneUtil_C1VIA.class);
        assertTrue(((RadioButton) screen.findViewById(R.id.uart_lte)).isChecked());
        click(screen, R.id.uart_modem);
        assertEquals("CP", read(SWITCH + "uart_sel"));
        click(screen, R.id.button_savereset);
        assertTrue(rebootReason(screen).startsWith("swsel"));
    }

    @Test
    public void escWritesEscToBothFiles() throws Exception {
        // Set before the screen opens, so anything it reads at start sees this model.
        ShadowSystemProperties.override("ro.product.model", "SGH-I959");
        PhoneUtil_ESC screen = open(PhoneUtil_ESC.class);
        click(screen, R.id.uart_esc);
        click(screen, R.id.usb_esc);
        assertEquals("ESC", read(SWITCH + "uart_sel"));
        assertEquals("ESC", read(SWITCH + "usb_sel"));
    }

    @Test
    public void fuelGaugeReadsAndWritesItsFiles() throws Exception {
        try {
            // filepath1 to filepath3 are relative, so they land in the working directory; the
            // finally block deletes them even when an assertion fails.
            write("filepath1", "1234");
            FuelGaugeRegister screen = open(FuelGaugeRegister.class);
            click(screen, R.id.fuel_gauge_read);
            // After the read click, current_fuel_gauge must hold filepath1's content.
            assertEquals("1234",
                    ((TextView) screen.findViewById(R.id.current_fuel_gauge)).getText().toString());
            ((EditText) screen.findViewById(R.id.new_fuel_gauge1)).setText("55");
            click(screen, R.id.fuel_gauge_write1);
            assertEquals("55", read("filepath2"));
            ((EditText) screen.findViewById(R.id.new_fuel_gauge2)).setText("66");
            click(screen, R.id.fuel_gauge_write2);
            assertEquals("66", read("filepath3"));
        } finally {
            for (String name : new String[] {"filepath1", "filepath2", "filepath3"}) {
                new File(name).delete();
            }
        }
    }

    @Test
    public void fuelGaugeWriteButtonsNeedText() {
        FuelGaugeRegister screen = open(FuelGaugeRegister.class);
        EditText field = screen.findViewById(R.id.new_fuel_gauge1);
        field.setText("7");
        // Typing and then clearing means the field's change handling sees both a non-empty and an
        // empty text. Both write buttons must end disabled, and the second one's own field was
        // never filled.
        field.setText("");
        assertFalse(screen.findViewById(R.id.fuel_gauge_write1).isEnabled());
        assertFalse(screen.findViewById(R.id.fuel_gauge_write2).isEnabled());
    }

    @Test
    public void usbLoggingWritesAndKeepsTheChoice() throws Exception {
        UsbLogging screen = open(UsbLogging.class);
        click(screen, R.id.func_enable);
        click(screen, R.id.type_apcp);
        // replace drops every NUL, including any between the letters, which trim would keep
        // because it cuts only the ends.
        assertEquals("ENABLE", read(SWITCH + "DMport").replace("\0", ""));
        assertEquals("CPAP", read(SWITCH + "DMlog").replace("\0", ""));
        UsbLogging again = open(UsbLogging.class);
        assertTrue(((RadioButton) again.findViewById(R.id.func_enable)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.type_apcp)).isChecked());
    }

    @Test
    public void usbLoggingShowsTheStoredCombinedSelection() throws Exception {
        // Stored with commit, which writes at once, so the screen reads the lowercase cpap when it
        // opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("usblogging.preferences_name", 0)
                .edit().putString("persist.logselection", "cpap").commit();
        // The file starts out different from the stored choice, so reading back CPAP afterwards
        // shows the screen rewrote it from preferences on opening.
        write(SWITCH + "DMlog", "0");
        UsbLogging screen = open(UsbLogging.class);
        assertTrue(((RadioButton) screen.findViewById(R.id.type_apcp)).isChecked());
        assertEquals("CPAP", read(SWITCH + "DMlog").replace("\0", ""));
    }
}
