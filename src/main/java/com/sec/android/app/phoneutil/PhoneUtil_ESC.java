/*
 * Lets the user choose where the UART and USB lines are routed (modem, PDA or ESC) and apply the
 * choice by rebooting. The current routing is read from two sysfs files and shown by checking
 * radio buttons. Each radio change writes the new target straight back to sysfs and records a
 * small code in mUART or mUSB. The save button packs both codes into one number and passes it as
 * the reboot reason.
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

public class PhoneUtil_ESC extends Activity {

	private String MODEL = null;

	private final byte[] AP_PDA_SELECTION = { 49, 0 };

	private final byte[] pda = { 80, 68, 65, 0 };

	private final byte[] modem = { 77, 79, 68, 69, 77, 0 }; // "MODEM"

	private final byte[] CP_MODEM_SELECTION = { 48, 0 };

	private boolean mUartToAp = false;
	private boolean mUsbToAp = true;

	/**
	 * Selection codes packed by the save button: 0 is MODEM, 1 is PDA, 2 is ESC. mUSB starts at 1,
	 * so saving with no USB selection picks PDA.
	 */
	private byte mUART = 0;
	private byte mUSB = 1;

	private RadioGroup mUartRadioGroup;
	private RadioGroup mUsbRadioGroup;
	private Button mSaveResetButton;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.phoneutil_esc);

		Log.i("PhoneUtil", "Hello oncreate()");

		mUartRadioGroup = findViewById(R.id.uart);
		// Each branch writes sysfs first and sets mUART only after changeUart returns, so if it
		// throws the old code stays.
		mUartRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.uart_modem) {
					try {
						changeUart("MODEM");
						mUART = 0;
						Log.i("PhoneUtil", "UART_STATUS1 : MODEM");
					} catch (Exception e) {
						Log.i("PhoneUtil", "Exception! UART to Modem");
						System.err.println(e);
					}
				} else if (checkedId == R.id.uart_pda) {
					try {
						changeUart("PDA");
						mUART = 1;
						Log.i("PhoneUtil", "UART_STATUS1 : PDA");
					} catch (Exception e) {
						Log.i("PhoneUtil", "Exception! UART to PDA");
						System.err.println(e);
					}
				} else if (checkedId == R.id.uart_esc) {
					try {
						changeUart("ESC");
						mUART = 2;
						Log.i("PhoneUtil", "UART_STATUS1 : ESC");
					} catch (Exception e) {
						Log.i("PhoneUtil", "Exception! UART to ESC");
						System.err.println(e);
					}
				}
			}
		});

		mUsbRadioGroup = findViewById(R.id.usb);
		mUsbRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.usb_modem) {
					try {
						changeUsb("MODEM");
						mUSB = 0;
						Log.i("PhoneUtil", "USB_STATUS1 : MODEM");
					} catch (Exception e) {
						Log.i("PhoneUtil", "Exception! USB to MODEM");
						System.err.println(e);
					}
				} else if (checkedId == R.id.usb_pda) {
					try {
						changeUsb("PDA");
						mUSB = 1;
						Log.i("PhoneUtil", "USB_STATUS1 : PDA");
					} catch (Exception e) {
						Log.i("PhoneUtil", "Exception! USB to PDA");
						System.err.println(e);
					}
				} else if (checkedId == R.id.usb_esc) {
					try {
						changeUsb("ESC");
						mUSB = 2;
						Log.i("PhoneUtil", "USB_STATUS1 : ESC");
					} catch (Exception e) {
						Log.i("PhoneUtil", "Exception! USB to ESC");
						System.err.println(e);
					}
				}
			}
		});

		mSaveResetButton = findViewById(R.id.button_savereset);
		mSaveResetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// UART code goes in bits 2 and 3, USB code in bits 0 and 1: UART ESC (2) with USB
				// PDA (1) gives 8 | 1 = 9, so the reboot reason is "swsel9"; the defaults give 1.
				int parameter = (mUART << 2) | mUSB;

				Log.i("PhoneUtil", "parameter: " + parameter);

				doRebootNSave(parameter);
			}
		});

		// The listeners must be set before this call, so that checking a radio here fires them and
		// mUART and mUSB match the hardware state; otherwise saving would use the defaults.
		initialSetting(mUartRadioGroup, mUsbRadioGroup);
	}

	private void doRebootNSave(int state) {
		// Builds the reboot reason from the packed state, for example 9 becomes "swsel9".
		String switchsel = "swsel" + String.valueOf(state);

		Log.i("PhoneUtil", "switchsel: " + switchsel);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Rebooting needs the reboot permission; on success the device restarts and this call does
		// not return normally.
		pm.reboot(switchsel);
	}

	/**
	 * Maps sysfs contents to radio buttons; if a file is missing or holds none of the known
	 * tokens, that group stays unchecked and its code keeps its default.
	 */
	private void initialSetting(RadioGroup uartradiogroup, RadioGroup usbradiogroup) {
		String UART_STATUS1 = readOneLine("/sys/class/sec/switch/uart_sel");
		String USB_STATUS1 = readOneLine("/sys/class/sec/switch/usb_sel");

		Log.i("PhoneUtil", "UART_Init : " + UART_STATUS1);
		Log.i("PhoneUtil", "USB_Init : " + USB_STATUS1);
		// The UART file uses the CP and AP tokens that changeUart writes, unlike the USB file
		// below.
		if (UART_STATUS1.contains("CP")) {
			Log.i("PhoneUtil", "Initial UART_STATUS1 : MODEM");
			uartradiogroup.check(R.id.uart_modem);
		} else if (UART_STATUS1.contains("AP")) {
			Log.i("PhoneUtil", "Initial UART_STATUS1 : PDA");
			uartradiogroup.check(R.id.uart_pda);
		} else if (UART_STATUS1.contains("ESC")) {
			Log.i("PhoneUtil", "Initial UART_STATUS1 : ESC");
			uartradiogroup.check(R.id.uart_esc);
		}

		// The USB file uses the same MODEM, PDA and ESC words that changeUsb writes.
		if (USB_STATUS1.contains("MODEM")) {
			Log.i("PhoneUtil", "Initial USB_STATUS1 : MODEM");
			usbradiogroup.check(R.id.usb_modem);
		} else if (USB_STATUS1.contains("PDA")) {
			Log.i("PhoneUtil", "Initial USB_STATUS1 : PDA");
			usbradiogroup.check(R.id.usb_pda);
		} else if (USB_STATUS1.contains("ESC")) {
			Log.i("PhoneUtil", "Initial USB_STATUS1 : ESC");
			usbradiogroup.check(R.id.usb_esc);
		}
	}

	/**
	 * Translates a UI label into the UART sysfs token: PDA becomes AP, MODEM becomes CP, and ESC
	 * is kept; any other label writes nothing.
	 */
	private void changeUart(String data) throws IOException {

		if (data.equals("PDA")) {
			Log.i("PhoneUtil", "UART to PDA");
			writeFile("/sys/class/sec/switch/uart_sel", "AP");
		} else if (data.equals("MODEM")) {
			Log.i("PhoneUtil", "UART to MODEM");
			writeFile("/sys/class/sec/switch/uart_sel", "CP");
		} else if (data.equals("ESC")) {
			Log.i("PhoneUtil", "UART to ESC");
			writeFile("/sys/class/sec/switch/uart_sel", "ESC");
		}
	}

	/**
	 * Unlike the UART path, the USB file takes the label itself as its token; other labels write
	 * nothing.
	 */
	private void changeUsb(String data) throws IOException {
		if (data.equals("PDA")) {
			Log.i("PhoneUtil", "USB to PDA");
			writeFile("/sys/class/sec/switch/usb_sel", "PDA");
		} else if (data.equals("MODEM")) {
			Log.i("PhoneUtil", "USB to MODEM");
			writeFile("/sys/class/sec/switch/usb_sel", "MODEM");
		} else if (data.equals("ESC")) {
			Log.i("PhoneUtil", "USB to ESC");
			writeFile("/sys/class/sec/switch/usb_sel", "ESC");
		}
	}

	/**
	 * Returns the first line of the file, trimmed, or an empty string when the file is missing,
	 * empty or unreadable, so callers can call contains() without a null check.
	 */
	private String readOneLine(String fname) {
		String line = null;
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(fname);
			br = new BufferedReader(fr, 8096);
			if (br != null) {
				line = br.readLine();
			}
		} catch (FileNotFoundException fe) {
			Log.i("PhoneUtil", "FileNotFoundException");
			fe.printStackTrace();
		} catch (IOException ie) {
			Log.i("PhoneUtil", "IOException");
			ie.printStackTrace();
		} finally {
			try {
				if (fr != null) {
					fr.close();
				}
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				Log.i("PhoneUtil", "IOException close()");
				e.printStackTrace();
			}
		}

		// readLine yields null at end of file and line stays null after a caught exception; both
		// become "".
		if (line == null) {
			line = "";
		} else {
			line = line.trim();
		}

		return line;
	}

	/**
	 * Writes the value with no newline and replaces the file contents; an IOException is logged
	 * and rethrown, so the caller keeps its old code.
	 */
	private void writeFile(String filepath, String value) throws IOException {
		FileWriter fstream = null;
		try {
			fstream = new FileWriter(filepath);
			fstream.write(value);
		} catch (IOException e) {
			Log.e("PhoneUtil", "IOExceptionfilepath : " + filepath + " value : " + value);
			throw e;
		} finally {
			Log.i("PhoneUtil", "Write Success!");
			if (fstream != null)
				try {
					fstream.close();
				} catch (IOException e) {
					Log.e("PhoneUtil", "IOException");
					throw e;
				}
		}
	}

}
