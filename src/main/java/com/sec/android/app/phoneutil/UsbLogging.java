/*
 * Lets the user turn USB logging on or off and pick which side's logs it carries, writing each
 * choice as a NUL-terminated command to a sysfs node and saving it in SharedPreferences. onCreate
 * first restores the checked buttons from boolean preference keys, then attaches the listeners,
 * then calls initialSetting, which reads two string keys from the same preferences file. Checks
 * made during the boolean restore happen before any listener exists and write nothing to the
 * nodes. A check in initialSetting that changes the selection does reach a listener and so writes
 * the node again. Each listener writes the node first and saves the preference only if that write
 * succeeds.
 */
package com.sec.android.app.phoneutil;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RadioGroup;

import java.io.FileOutputStream;
import java.io.IOException;

public class UsbLogging extends Activity
{
    private Context mContext;
    private RadioGroup mFuncRadioGroup;
    private RadioGroup mTypeRadioGroup;

    private final String LOGGING_ENABLE_PATH = "/sys/class/sec/switch/DMport";
    private final String LOGGING_SEL_PATH = "/sys/class/sec/switch/DMlog";

    /**
     * Each command carries an explicit trailing NUL byte that is written along with the letters,
     * so the node receives 7 bytes for enable, 8 for disable, 7 for each of cponly and aponly, and
     * 5 for cpap.
     */
    private final byte enable[] = {'E','N', 'A','B','L','E','\0'};
    private final byte disable[] = {'D','I','S','A','B','L','E','\0'};
    private final byte cponly[] = {'C','P','O','N','L','Y','\0'};
    private final byte aponly[] = {'A','P','O','N','L','Y','\0'};
    private final byte cpap[] = {'C','P','A','P','\0'};


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mContext = this;
        setContentView(R.layout.usblogging);

        mFuncRadioGroup = findViewById(R.id.func);
        mTypeRadioGroup = findViewById(R.id.type);

        // Mode 0 is MODE_PRIVATE, and every read and write in this class uses this same file name.
        // Enable is tested before Disable, and if neither key is set the group keeps the layout's
        // default check.
        SharedPreferences settings = mContext.getSharedPreferences("usblogging.preferences_name", 0);

        if (settings.getBoolean("Enable", false)) {
             mFuncRadioGroup.check(R.id.func_enable);
        } else if (settings.getBoolean("Disable", false)){
             mFuncRadioGroup.check(R.id.func_disable);
        }

        if (settings.getBoolean("CPONLY", false)) {
             mTypeRadioGroup.check(R.id.type_cp);
        } else if (settings.getBoolean("APONLY", false)) {
             mTypeRadioGroup.check(R.id.type_ap);
        }  else if (settings.getBoolean("CPAP", false)){
             mTypeRadioGroup.check(R.id.type_apcp);
        }

        mFuncRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId) 
            {
                SharedPreferences settings = mContext.getSharedPreferences("usblogging.preferences_name", 0);
                SharedPreferences.Editor editor = settings.edit();
                // The node is written before the preference, so if loggingenable throws, commit is
                // skipped and the saved choice stays as it was even though the radio group now
                // shows the new one.
                if (checkedId == R.id.func_enable)
                {
                    try
                    {
                        loggingenable("YES");
                        // Both flags are rewritten in one commit so that exactly one is true,
                        // which the else-if restore in onCreate relies on to choose a button.
                        editor.putBoolean("Enable", true);
                        editor.putBoolean("Disable", false);
                        editor.commit();
                    }
                    catch(Exception e)
                    {
                        System.err.println(e);
                    }
                }
                else if (checkedId == R.id.func_disable)
                {
                    try
                    {
                        loggingenable("NO");
                        editor.putBoolean("Enable", false);
                        editor.putBoolean("Disable", true);
                        editor.commit();
                    }
                    catch (Exception e)
                    {
                        System.err.println(e);
                    }
                }
            }
        });

        mTypeRadioGroup.setOnCheckedChangeListener(new  RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId) 
            {
                SharedPreferences settings = mContext.getSharedPreferences("usblogging.preferences_name", 0);
                SharedPreferences.Editor editor = settings.edit();
                // Only the three known ids act; any other id, including the -1 a cleared group
                // reports, leaves the node and the preferences untouched.
                if (checkedId == R.id.type_cp)
                {
                    try
                    {
                        loggingstatus("CPONLY");
                        // All three flags are rewritten so exactly one is true, keeping the
                        // three-way restore in onCreate unambiguous.
                        editor.putBoolean("CPONLY", true);
                        editor.putBoolean("APONLY", false);
                        editor.putBoolean("CPAP", false);
                        editor.commit();
                    }
                    catch(Exception e)
                    {
                        System.err.println(e);
                    }
                
                }
                else if (checkedId == R.id.type_ap)
                {
                    try 
                    {
                        loggingstatus("APONLY");
                        editor.putBoolean("CPONLY", false);
                        editor.putBoolean("APONLY", true);
                        editor.putBoolean("CPAP", false);
                        editor.commit();
                    }
                    catch(Exception e)
                    {
                        System.err.println(e);
                    }
                }
                else if (checkedId == R.id.type_apcp)
                {
                    try
                    {
                        loggingstatus("CPAP");
                        editor.putBoolean("CPONLY", false);
                        editor.putBoolean("APONLY", false);
                        editor.putBoolean("CPAP", true);
                        editor.commit();
                    }
                    catch (Exception e)
                    {
                        System.err.println(e);
                    }
                }
            }
        });

        // This runs after the listeners are attached on purpose: a check here that differs from
        // the current selection fires the matching listener, which writes the node and updates the
        // boolean keys. Checking a button that is already selected fires nothing.
        initialSetting(mFuncRadioGroup, mTypeRadioGroup);
    } 

    private void initialSetting(RadioGroup func , RadioGroup type)
    {
        String enableStatus = getProperty("persist.enablestatus");
        if (enableStatus != null)
        {
            if (enableStatus.equals("enable"))
            {
                func.check(R.id.func_enable);
            }
            else if (enableStatus.equals("disable"))
            {
                func.check(R.id.func_disable);
            } 
        }

        String logSelection = getProperty("persist.logselection");
        if (logSelection != null)
        {
            if (logSelection.equals("cp"))
            {
                type.check(R.id.type_cp);
            }
            else if (logSelection.equals("ap")) 
            {
                type.check(R.id.type_ap);
            }
            else if (logSelection.equals("cpap")) 
            {
                type.check(R.id.type_apcp);
            }
        }
    }

    /**
     * Reads from the app's preferences file, not from system properties, and returns "0" for a
     * missing key. "0" matches none of the strings initialSetting compares against, so a missing
     * key leaves that group unchanged.
     */
    private String getProperty(String type)
    {
        SharedPreferences settings = mContext.getSharedPreferences("usblogging.preferences_name", 0);
        return settings.getString(type,"0");
    }


    /**
     * Opening the node happens before the try, so if it fails the exception goes straight to the
     * caller and there is no stream to close. Any value other than YES or NO still opens the node
     * but writes nothing. The catch logs and rethrows the same exception; this compiles under the
     * IOException clause because only IOExceptions can reach it.
     */
    private void loggingenable(String logenable) throws IOException
    {
        FileOutputStream out = new FileOutputStream(LOGGING_ENABLE_PATH);

        try 
        {
            if (logenable.equals("YES"))
            {
                out.write(enable);
            }
            else if (logenable.equals("NO"))
            {
                out.write(disable);
            }
        } 
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            out.close();
        }
    }



    /**
     * Works like loggingenable: CPONLY, APONLY and CPAP each write their matching command, any
     * other string writes nothing, and failures are logged and passed on to the listener, which
     * then skips saving the preference.
     */
    private void loggingstatus(String sel) throws IOException
    {
        FileOutputStream out = new FileOutputStream(LOGGING_SEL_PATH);

        try
        {
            if (sel.equals("CPONLY"))
            {
                out.write(cponly);
            }
            else if (sel.equals("APONLY"))
            {
                out.write(aponly);
            }
            else if (sel.equals("CPAP"))
            {
                out.write(cpap);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            out.close();
        }

    }
}
