/*
 * Shows a two-button screen that reads and writes the system setting
 * "autoanswering_without_device", where 1 means enabled and 0 means disabled. onCreate registers
 * the radio listener before initialSetting selects the button that matches the stored value.
 * Because of that order, the initial selection also runs the listener and writes the same value
 * back.
 */
package com.sec.android.app.phoneutil;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.RadioGroup;

public class AutoAnswer extends Activity {

    private Context mContext;

    private RadioGroup mAutoAnswerMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        setContentView(R.layout.autoanswering);

        mAutoAnswerMode = findViewById(R.id.autoanswer);
        // Each selection writes the setting, then reads it back only to log what was stored. A
        // failure of either call is just printed, and the button stays selected regardless.
        mAutoAnswerMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                int tmp;
                if(checkedId == R.id.auto_enable) {
                    try {
                        Settings.System.putInt(getContentResolver(),
                                "autoanswering_without_device", 1);
                    tmp = Settings.System.getInt(getContentResolver(),
                                "autoanswering_without_device", 0);
                    Log.i("Auto_ANSWER", "AutoAnswer Status : " + tmp);
                    } catch (Exception e) {
                        System.err.println(e);
                    }
                } else if(checkedId == R.id.auto_disable) {
                     try {
                        Settings.System.putInt(getContentResolver(),
                                "autoanswering_without_device", 0);
                    tmp = Settings.System.getInt(getContentResolver(),
                                "autoanswering_without_device", 0);
                    Log.i("Auto_ANSWER", "AutoAnswer Status : " + tmp);
                    } catch (Exception e) {
                        System.err.println(e);
                    }
                }
            }
        });
        initialSetting(mAutoAnswerMode);
    }

    private void initialSetting(RadioGroup autoAnswerMode) {
        int configstate = 0;
        configstate = Settings.System.getInt(getContentResolver(),
                                "autoanswering_without_device", 0);
        Log.i("Auto_ANSWER", "AutoAnswer Init Status : " + configstate);

        // A missing setting reads as 0 and shows as disabled. Any stored value other than 0 or 1
        // leaves both buttons unchecked, and nothing is written until the user picks one.
        if(configstate == 0) {
            autoAnswerMode.check(R.id.auto_disable);
        } else if(configstate == 1) {
            autoAnswerMode.check(R.id.auto_enable);
        }
    }
}
