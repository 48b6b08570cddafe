/*
 * Shows a miniDlg over this activity's layout and wires its two buttons and its key handling so
 * that each way out acts on the dialog, dismisses it and finishes the activity. The OK button
 * calls settingSystemBrightness, while the Cancel button and the Back key both call
 * restoreSystemBrightness before closing. Each listener keeps a reference to the same dialog
 * instance created here.
 */
package com.sec.android.app.brightness;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.sec.android.app.phoneutil.R;

public class Brightness extends Activity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brightness);
        
        miniDlg brightnessDlg = new miniDlg(Brightness.this);
        brightnessDlg.show();
        
        // Both buttons are looked up in the dialog's own view hierarchy, not in this activity's
        // layout, so the ids must exist in the dialog's content or the setOnClickListener calls
        // below fail on null.
        Button okBtn = brightnessDlg.findViewById(R.id.Button04);
        Button cancelBtn = brightnessDlg.findViewById(R.id.Button05);
        okBtn.setOnClickListener(new OKListener(brightnessDlg));
        cancelBtn.setOnClickListener(new CancelListener(brightnessDlg));
        brightnessDlg.setOnKeyListener(new KeycodeListener(brightnessDlg));
    }
    
    protected class CancelListener implements android.view.View.OnClickListener{
        private miniDlg brightnessContrlDlg;
        
        public CancelListener(miniDlg cancelDlg) {
            brightnessContrlDlg = cancelDlg;
        }

        public void onClick(View v) {
            brightnessContrlDlg.restoreSystemBrightness();
            brightnessContrlDlg.dismiss();
            // Finishing right after dismissing closes the activity together with the dialog, so no
            // bare activity screen is left behind.
            Brightness.this.finish();
        }
    }
    
    protected class OKListener implements android.view.View.OnClickListener{
        private miniDlg brightnessContrlDlg;
        
        public OKListener(miniDlg okListnerDlg) {
            brightnessContrlDlg = okListnerDlg;
        }

        public void onClick(View v) {
            brightnessContrlDlg.settingSystemBrightness();
            brightnessContrlDlg.dismiss();
            Brightness.this.finish();
        }
    }
    
    protected class KeycodeListener implements android.content.DialogInterface.OnKeyListener{
        private miniDlg brightnessContrlDlg;
        
        public KeycodeListener(miniDlg keycodeDlg) {
            brightnessContrlDlg = keycodeDlg;
        }

        public boolean onKey(DialogInterface dialog, int keyCode,
                KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                brightnessContrlDlg.restoreSystemBrightness();
                brightnessContrlDlg.dismiss();
                Brightness.this.finish();
            } 
            // Returning true for every key consumes all keys sent to the dialog, not only Back, so
            // the dialog's own Back handling never runs and the branch above has to dismiss it and
            // finish the activity itself.
            return true;
        }
    }
}
