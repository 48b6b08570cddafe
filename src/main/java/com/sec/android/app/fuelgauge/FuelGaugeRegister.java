/*
 * Lets the user see one register value read from a file and write new values to two other files.
 * onResume and the Read button both call readFuelGaugeReg, which shows the trimmed first line of
 * FILE_PATH_READ in mCurrentFuelGauge. Each Write button sends the text of its own edit field to
 * its own path. A TextWatcher per field keeps each Write button enabled only while its field holds
 * text. File errors are not shown to the user: a failed read leaves the current-value field empty,
 * and the result of a write is not checked.
 */
package com.sec.android.app.fuelgauge;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sec.android.app.phoneutil.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FuelGaugeRegister extends Activity implements View.OnClickListener{

    private EditText mCurrentFuelGauge;
    private EditText mNewFuelGauge1;
    private EditText mNewFuelGauge2;

    private Button mReadFuelGauge;
    private Button mWriteFuelGauge1;
    private Button mWriteFuelGauge2;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fuel_gauge_register);

        mReadFuelGauge   = findViewById(R.id.fuel_gauge_read);
        mWriteFuelGauge1 = findViewById(R.id.fuel_gauge_write1);
        mWriteFuelGauge2 = findViewById(R.id.fuel_gauge_write2);

        mCurrentFuelGauge = findViewById(R.id.current_fuel_gauge);
        mNewFuelGauge1 = findViewById(R.id.new_fuel_gauge1);
        mNewFuelGauge2 = findViewById(R.id.new_fuel_gauge2);
        mNewFuelGauge1.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button follows only changes to the text, so until the first edit its enabled
                // state is whatever the layout sets; clearing the field back to zero characters
                // disables it again.
                mWriteFuelGauge1.setEnabled(mNewFuelGauge1.getText().length()>0);
            }
            
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            public void afterTextChanged(Editable s) {
            }
        });
        mNewFuelGauge2.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mWriteFuelGauge2.setEnabled(mNewFuelGauge2.getText().length()>0);
            }
            
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            public void afterTextChanged(Editable s) {
            }
        });

        mReadFuelGauge.setOnClickListener(this);
        mWriteFuelGauge1.setOnClickListener(this);
        mWriteFuelGauge2.setOnClickListener(this);
    }

    
    final private String FILE_PATH_READ = "filepath1";
    final private String FILE_PATH_WRITE1 = "filepath2";
    final private String FILE_PATH_WRITE2 = "filepath3";

    @Override
    protected void onResume() {
        super.onResume();
        readFuelGaugeReg();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fuel_gauge_read:
                readFuelGaugeReg();
                break;
            case R.id.fuel_gauge_write1:
                // The text is written exactly as typed, with no trimming or number check, so an
                // entry of " 5" writes the leading space too.
                writeFuelGaugeReg(FILE_PATH_WRITE1,mNewFuelGauge1.getText().toString());
                break;
            case R.id.fuel_gauge_write2:
                writeFuelGaugeReg(FILE_PATH_WRITE2,mNewFuelGauge2.getText().toString());
                break;
        }

    }

    private void readFuelGaugeReg() {

        String fuelGaugeReg =  read(FILE_PATH_READ);
        mCurrentFuelGauge.setText(fuelGaugeReg);
    }
    private void writeFuelGaugeReg(String path,String value) {
        write(path,value);
    }

    /**
     * new FileWriter replaces the file's contents instead of appending, and no line break is
     * added. The result is true only if opening, writing and closing all succeed; a close that
     * fails after a good write still gives false.
     */
    private static boolean write(String path, String s) {
        boolean ret = true;
        FileWriter fw = null;
        try {
            fw = new FileWriter(path);
            fw.write(s);
        } catch (Exception e) {
            ret = false;
        }finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    ret = false;
                }
            }
        }
        return ret;
    }
    /**
     * Returns the first line with surrounding whitespace removed, or null on any failure. For an
     * empty file readLine gives null, the trim call throws, the catch swallows it and null is
     * returned, which setText then shows as empty text.
     */
    private static String read(String path) {
        String ret = null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(path));
            if (br != null) {
                ret = br.readLine().trim();
            }
        } catch (Exception e) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        return ret;
    }
}
