/*
 * Lets the user route the UART and USB switches through sysfs nodes and then reboot with the
 * choice in the reboot reason. Radio groups write each selection to a node at once and record it
 * in three boolean flags. On create, the current node contents preselect the radio buttons. The
 * Save/Reset button packs the flags into a number and reboots with "swsel" plus that number as the
 * reason.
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

/**
 * Screen that holds the switch flags shared by the radio listeners, the bit packing and the
 * reboot.
 */
public class PhoneUtil_C1VIA extends Activity {

	private static final String PHONEUTIL = "PhoneUtil";

	private RadioGroup mUartRadioGroup;
	private RadioGroup mUsbRadioGroup;
	private Button mSaveResetButton;
	
	private String MODEL = null;
	private final byte[] AP_PDA_SELECTION = {0x31, 0x00};
	private final byte[] pda = {0x50, 0x44, 0x41, 0x00};
	private final byte[] modem = {0x4d, 0x4f, 0x44, 0x45, 0x4d, 0x00};
	private final byte[] CP_MODEM_SELECTION = {0x30, 0x00};
	
	/**
	 * Defaults stand until a radio button is checked, either by the user or by initialSetting.
	 */
	private boolean mUartToAp = false;
	private boolean mUsbToAp = true;
	private boolean mUartToCp = true;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phoneutil_c1via);

		Log.i(PHONEUTIL,"Hello oncreate()");
		mUartRadioGroup = findViewById(R.id.uart);
		// Each branch writes the node before it updates the flags, so if changeUart throws, the
		// flags keep their previous values.
		mUartRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			 public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.uart_modem)
				{
					try
					{
						changeUart("MODEM");
						mUartToAp = false;
						mUartToCp = true;
						Log.i(PHONEUTIL,"UART_STATUS1 : MODEM");
					}
					catch(Exception e)
					{
						Log.i(PHONEUTIL,"Exception! UART to Modem");
						System.err.println(e);
					}
				}
				else if(checkedId == R.id.uart_pda)
				{
					try
					{
						changeUart("PDA");
						mUartToAp = true;
						mUartToCp = false;
						Log.i(PHONEUTIL,"UART_STATUS2 : PDA");
					}
					catch(Exception e)
					{
						Log.i(PHONEUTIL,"Exception! UART to PDA");
						System.err.println(e);
					}
				}
				else if(checkedId == R.id.uart_lte)
				{
					try
					{
						changeUart("LTE");
						// LTE clears both UART flags, which computeForParameter encodes as UART
						// not to CP and not to AP.
						mUartToAp = false;
						mUartToCp = false;
						Log.i(PHONEUTIL,"UART_STATUS2 : LTE");
					}
					catch(Exception e)
					{
						Log.i(PHONEUTIL,"Exception! UART to LTE");
						System.err.println(e);
					}
				}
				
				
			 }
		 });
		
		mUsbRadioGroup = findViewById(R.id.usb);
		mUsbRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			 public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.usb_modem)
				{
					try
					{
						changeUsb("MODEM");
						mUsbToAp = false;
						Log.i(PHONEUTIL,"USB_STATUS1 : MODEM");
					}
					catch(Exception e)
					{
						Log.i(PHONEUTIL,"Exception! USB to MODEM");
						System.err.println(e);
					}
				}
				else if(checkedId == R.id.usb_pda)
				{
					try
					{
						changeUsb("PDA");
						mUsbToAp = true;
						Log.i(PHONEUTIL,"USB_STATUS1 : PDA");
					}
					catch(Exception e)
					{
						Log.i(PHONEUTIL,"Exception! USB to PDA");
						System.err.println(e);	            	
					}
				}
			 }
		 });
		
		mSaveResetButton = findViewById(R.id.button_savereset);
		mSaveResetButton.setOnClickListener(new View.OnClickListener() { 
			
            public void onClick(View v) {
            	// The argument is fixed at true, so the three-bit form is the one used here.
            	int nParam = computeForParameter(true); // is LTE Support?
            	doRebootNSave(nParam);
            }
		});
		// Runs after both listeners are attached, so the check() calls fire them, which sets the
		// flags and writes the values that were just read back to the nodes.
		initialSetting(mUartRadioGroup, mUsbRadioGroup);
    }

    /**
     * Packs the flags into bits. For example, UART to PDA with USB to PDA gives 1,1,1, which is 7.
     * UART to LTE with USB to PDA gives (1<<2)|(0<<1)|1, which is 5. UART to MODEM with USB to
     * MODEM gives 0.
     */
    private int computeForParameter(boolean isltesupport)
    {
    	int nParam;
    	
    	if(isltesupport){
    		// 3 bits: UART not to CP, UART to AP, USB to AP
    		
    		int nUsbToAp = mUsbToAp ? 1 : 0;
    		int nUartToAp = mUartToAp ? 1 : 0;
    		// Inverted on purpose, so that bit 2 is set when UART is not routed to CP.
    		int nUartCp = mUartToCp ? 0 : 1;

        	
        	nParam = (nUartCp << 2) | (nUartToAp << 1) | nUsbToAp; 
    		
    	}else{
    	// 2 bits: UART to AP, USB to AP
    		int nUsbToAp = mUsbToAp ? 1 : 0;
        	int nUartToAp = mUartToAp ? 1 : 0;
        	
        	nParam = (nUartToAp << 1) | nUsbToAp;
    	}
    	
    	
    	return nParam;
    }
    
    private void doRebootNSave(int nParam)
    {
    	String switchsel = "swsel"+String.valueOf(nParam);

        Log.i(PHONEUTIL,"switchsel: " + switchsel);
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // With nParam 7 the reason string is "swsel7".
        pm.reboot(switchsel /* reason */);
    	
    }

    private void initialSetting(RadioGroup uartSwitchRadioGroup,
								RadioGroup usbSwitchRadioGroup){
    	String UART_Init = readOneLine("/sys/class/sec/switch/uart_sel");
    	String USB_Init = readOneLine("/sys/class/sec/switch/usb_sel");
    	Log.i(PHONEUTIL,"UART_Init : "+UART_Init);
    	Log.i(PHONEUTIL,"USB_Init : "+USB_Init);
    	
    	// CP is tested before AP, and a value matching none of the three branches, such as the
    	// empty string returned on a read failure, leaves the group unchecked and the flag
    	// defaults untouched.
    	if(UART_Init.contains("CP"))
    	{
    		Log.i(PHONEUTIL,"Initial UART_STATUS1 : MODEM");
    		uartSwitchRadioGroup.check(R.id.uart_modem);
    	}
    	else if(UART_Init.contains("AP"))
    	{
    		Log.i(PHONEUTIL,"Initial UART_STATUS1 : PDA");
    		uartSwitchRadioGroup.check(R.id.uart_pda);
    	}
    	else if(UART_Init.contains("LTE"))
    	{
    		Log.i(PHONEUTIL,"Initial UART_STATUS1 : LTE");
    		uartSwitchRadioGroup.check(R.id.uart_lte);
    	}
    	if(USB_Init.contains("MODEM"))
    	{
    		Log.i(PHONEUTIL,"Initial USB_STATUS1 : MODEM");
    		usbSwitchRadioGroup.check(R.id.usb_modem);
    	}
    	else if(USB_Init.contains("PDA"))
    	{
    		Log.i(PHONEUTIL,"Initial USB_STATUS1 : PDA");
    		usbSwitchRadioGroup.check(R.id.usb_pda);
    	}
    }
    
    private void changeUart(String uart) throws IOException
    {
    	if (uart.equals("PDA")) {
        	Log.i(PHONEUTIL,"UART to PDA");
    		writeFile("/sys/class/sec/switch/uart_sel", "AP");
    	}else if (uart.equals("MODEM")) {
    		Log.i(PHONEUTIL,"UART to MODEM");
    		writeFile("/sys/class/sec/switch/uart_sel", "CP");    		
    	} else if (uart.equals("LTE")) {
    		Log.i(PHONEUTIL,"UART to LTE");
    		writeFile("/sys/class/sec/switch/uart_sel", "LTE");    		
    	}
    }
    
    private void changeUsb(String usb) throws IOException
    {
    	if (usb.equals("PDA")) {
        	Log.i(PHONEUTIL,"USB to PDA");
    		writeFile("/sys/class/sec/switch/usb_sel", "PDA");
    	}else if (usb.equals("MODEM")) {
    		Log.i(PHONEUTIL,"USB to MODEM");
    		writeFile("/sys/class/sec/switch/usb_sel", "MODEM");
    	}
    }

	/**
	 * Returns the trimmed first line of the file, or an empty string if the file is missing, empty
	 * or unreadable, so callers never get null.
	 */
	private String readOneLine(String filepath) {
        FileReader reader = null;
        BufferedReader buf = null;
        String line = "";
        
    	try {
    		reader = new FileReader(filepath);
    		buf = new BufferedReader(reader, 8096);
    		if (buf != null) {
	    		line = buf.readLine();
    		}
        } catch (FileNotFoundException e) {
			Log.i(PHONEUTIL,"FileNotFoundException");
			e.printStackTrace();
		} catch (IOException e) {
			Log.i(PHONEUTIL,"IOException");
			e.printStackTrace();
        } finally {
			try {
				if(reader != null) reader.close();
				if(buf != null) buf.close();
			} catch (IOException e) {
				Log.i(PHONEUTIL,"IOException close()");
				e.printStackTrace();
			}
        }
    	
        if(line == null) {
        	line = "";
		} else {
			line = line.trim();
		}
        return line;
        
    }
    
    private void writeFile(String filepath, String value) throws IOException {
        
    	FileWriter writer = null;
    	try {
            writer = new FileWriter(filepath);
            writer.write(value);
        } catch (IOException e) {
            Log.e(PHONEUTIL, "IOException" + "filepath : " + filepath +" value : "+value);
            throw e;
        } finally {
        	Log.i(PHONEUTIL, "Write Success!");
        	if (writer != null) {
        		try {
					writer.close();
				} catch (IOException e) {
					Log.e(PHONEUTIL, "IOException");
					throw e;
				}
	        }
        }
    }
}
