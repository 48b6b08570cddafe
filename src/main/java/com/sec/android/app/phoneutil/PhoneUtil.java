/*
 * Lets the user route the UART and USB lines to the application processor or the modem through two
 * sysfs switch files, then reboots with the choice encoded in the reboot reason. initialSetting
 * reads each file and checks the matching radio button. Because the listeners are already
 * registered, that check immediately rewrites the file and sets mUartToAp or mUsbToAp, so both
 * flags start out mirroring the hardware. Later user selections do the same, and a flag changes
 * only when the write succeeds. The save button packs both flags into a two-bit number and passes
 * it to doRebootNSave.
 */
package com.sec.android.app.phoneutil;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class PhoneUtil extends Activity {
    private String MODEL = null;

    private final byte[] AP_PDA_SELECTION = {0x31, 0x0};
    private final byte[] pda = {0x50, 0x44, 0x41, 0x0};
    private final byte[] modem = {0x4d, 0x4f, 0x44, 0x45, 0x4d, 0x0};
    private final byte[] CP_MODEM_SELECTION = {0x30, 0x0};

    /**
     * These flags feed the save button. They keep these defaults whenever initialSetting finds no
     * recognised value, since then no button is checked and no listener runs.
     */
    private boolean mUartToAp = false;
    private boolean mUsbToAp = true;

    private Button mSaveResetButton;
    private RadioGroup mUartRadioGroup;
    private RadioGroup mUsbRadioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.phoneutil_eur);
        Log.i("PhoneUtil", "Hello oncreate()");

        mUartRadioGroup = findViewById(R.id.uart);
        mUartRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each flag is set only after changeUart returns. A failed sysfs write therefore
                // keeps the previous flag and only logs, even though the radio button now shows
                // the new choice.
                if(checkedId == R.id.uart_modem) {
                    try {
                        changeUart("MODEM");
                        mUartToAp = false;
                        Log.i("PhoneUtil", "UART_STATUS1 : MODEM");
                    } catch (Exception e) {
                        Log.i("PhoneUtil", "Exception! UART to Modem");
                        System.err.println(e);
                    }
                } else if(checkedId == R.id.uart_pda) {
                    try {
                        changeUart("PDA");
                        mUartToAp = true;
                        Log.i("PhoneUtil", "UART_STATUS2 : PDA");
                    } catch (Exception e) {
                        Log.i("PhoneUtil", "Exception! UART to PDA");
                        System.err.println(e);
                    }
                }
            }
        });

        mUsbRadioGroup = findViewById(R.id.usb);
        mUsbRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.usb_modem) {
                    try {
                        changeUsb("MODEM");
                        mUsbToAp = false;
                        Log.i("PhoneUtil", "USB_STATUS1 : MODEM");
                    } catch (Exception e) {
                        Log.i("PhoneUtil", "Exception! USB to MODEM");
                        System.err.println(e);
                    }
                } else if(checkedId == R.id.usb_pda) {
                    try {
                        changeUsb("PDA");
                        mUsbToAp = true;
                        Log.i("PhoneUtil", "USB_STATUS1 : PDA");
                    } catch (Exception e) {
                        Log.i("PhoneUtil", "Exception! USB to PDA");
                        System.err.println(e);
                    }
                }
            }
        });

        mSaveResetButton = findViewById(R.id.button_savereset);
        mSaveResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                            int state;
                            // Bit 1 holds the UART choice and bit 0 the USB choice, giving 0 to 3.
                            // For example, UART to PDA and USB to MODEM gives (1 << 1) | 0 = 2.
                            state = (mUartToAp ? 1 : 0) << 1;
                            state |= (mUsbToAp ? 1 : 0);
                doRebootNSave(state);
            }
        });

        initialSetting(mUartRadioGroup, mUsbRadioGroup);
    }

    private void doRebootNSave(int state) {
        // The packed state becomes a reboot reason such as "swsel2" for state 2.
        // PowerManager.reboot needs the reboot permission and does not return when the reboot
        // succeeds.
        String switchsel = "swsel"+String.valueOf(state);
        Log.i("PhoneUtil", "switchsel: " + switchsel);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        pm.reboot(switchsel);
    }

    private void initialSetting(RadioGroup uart, RadioGroup usb) {
        String status_uart = readOneLine("/sys/class/sec/switch/uart_sel");
        String status_usb = readOneLine("/sys/class/sec/switch/usb_sel");
        Log.i("PhoneUtil", "UART_Init : " + status_uart);
        Log.i("PhoneUtil", "USB_Init : " + status_usb);

        // The UART file is matched on "CP"/"AP" and the USB file on "MODEM"/"PDA", the same tokens
        // changeUart and changeUsb write. An empty result from readOneLine matches neither and
        // leaves the group unchecked.
        if(status_uart.contains("CP")) {
            Log.i("PhoneUtil", "Initial UART_STATUS1 : MODEM");
            uart.check(R.id.uart_modem);
        } else if(status_uart.contains("AP")) {
            Log.i("PhoneUtil", "Initial UART_STATUS1 : PDA");
            uart.check(R.id.uart_pda);
        }

        if(status_usb.contains("MODEM")) {
            Log.i("PhoneUtil", "Initial USB_STATUS1 : MODEM");
            usb.check(R.id.usb_modem);
        } else if(status_usb.contains("PDA")) {
            Log.i("PhoneUtil", "Initial USB_STATUS1 : PDA");
            usb.check(R.id.usb_pda);
        }
    }

    /**
     * Writes the token the UART switch file uses for each side; any other argument writes nothing.
     * An IOException from writeFile propagates, so the listener skips its flag update.
     */
    private void changeUart(String uart) throws IOException {
        if(uart.equals("PDA")) {
            Log.i("PhoneUtil", "UART to PDA");
            writeFile("/sys/class/sec/switch/uart_sel" ,"AP");
        } else if(uart.equals("MODEM")) {
            Log.i("PhoneUtil", "UART to MODEM");
            writeFile("/sys/class/sec/switch/uart_sel" ,"CP");
        }
    }

    private void changeUsb(String usb) throws IOException {
        if(usb.equals("PDA")) {
            Log.i("PhoneUtil", "USB to PDA");
            writeFile("/sys/class/sec/switch/usb_sel" ,"PDA");
        } else if(usb.equals("MODEM")) {
            Log.i("PhoneUtil", "USB to MODEM");
            writeFile("/sys/class/sec/switch/usb_sel" ,"MODEM");
        }
    }

    /**
     * Returns the first line of the file, trimmed. It returns "" when the file is missing,
     * unreadable or empty, so callers can use contains without a null check.
     */
    private String readOneLine(String filepath) {
        FileReader fr = null;
        BufferedReader br = null;
        String retval = "";

        try {
            fr = new FileReader(filepath);
            br = new BufferedReader(fr, 8096);
            if (br != null) retval = br.readLine();
        } catch (FileNotFoundException e) {
            Log.i("PhoneUtil", "FileNotFoundException");
            e.printStackTrace();
        } catch (IOException e) {
            Log.i("PhoneUtil", "IOException");
            e.printStackTrace();
        } finally {
            try {
                if(fr != null) fr.close();
                if(br != null) br.close();
            } catch (IOException e) {
                Log.i("PhoneUtil", "IOException close()");
                e.printStackTrace();
            }
        }
        return retval == null ? "" : retval.trim();

    }

    /**
     * Writes the value with no trailing newline and closes the writer in finally. Any open, write
     * or close failure is logged and rethrown to the caller.
     */
    private void writeFile(String filepath, String value) throws IOException {
        FileWriter fw = null;

        try{
            fw = new FileWriter(filepath);
            fw.write(value);
        } catch (IOException e) {
            Log.e("PhoneUtil", "IOException"+"filepath : " + filepath + " value : " + value);
            throw e;
        } finally {
            Log.i("PhoneUtil","Write Success!");
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    Log.e("PhoneUtil", "IOException");
                    throw e;
                }
            }
        }
    }
}
