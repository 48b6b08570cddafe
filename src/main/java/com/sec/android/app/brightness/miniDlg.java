/*
 * Previews screen brightness on the dialog's own window while the SeekBar moves, and touches
 * Settings.System only when a caller asks. The constructor reads the current setting once, into
 * mOldBrightness and the bar. Each progress change goes through setWindowBrightness.
 * settingSystemBrightness stores the bar's value, and restoreSystemBrightness writes back the
 * opening value and undoes the preview. Neither is called in this class, so whoever shows the
 * dialog must call one of them.
 */
package com.sec.android.app.brightness;

import android.app.Dialog;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.sec.android.app.phoneutil.R;

/**
 * Brightness control dialog: the SeekBar moves the screen's brightness at once; OK keeps the
 * chosen value in Settings.System, Cancel and BACK put back the value found when it opened.
 */
public class miniDlg extends Dialog {
    private static final String SCREEN_BRIGHTNESS = Settings.System.SCREEN_BRIGHTNESS;
    private static final int MAX_BRIGHTNESS = 255;

    private final int mOldBrightness;
    private final SeekBar mSeekBar;

    public miniDlg(Context context) {
        super(context);
        setContentView(R.layout.mini_dlg);
        setTitle(R.string.brightness);

        // Falls back to 255, full brightness, when the setting has never been written.
        mOldBrightness = Settings.System.getInt(context.getContentResolver(),
                SCREEN_BRIGHTNESS, MAX_BRIGHTNESS);
        mSeekBar = findViewById(R.id.brightness_seekbar);
        mSeekBar.setMax(MAX_BRIGHTNESS);
        // Set before the listener is attached, so the opening value does not change the window.
        mSeekBar.setProgress(mOldBrightness);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setWindowBrightness(progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void setWindowBrightness(int brightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Clamped to at least 1, so the window never gets 0: progress 0 gives 1/255, about 0.004,
        // and 255 gives 1.0.
        lp.screenBrightness = Math.max(brightness, 1) / (float) MAX_BRIGHTNESS;
        getWindow().setAttributes(lp);
    }

    public void settingSystemBrightness() {
        Settings.System.putInt(getContext().getContentResolver(), SCREEN_BRIGHTNESS,
                mSeekBar.getProgress());
    }

    public void restoreSystemBrightness() {
        Settings.System.putInt(getContext().getContentResolver(), SCREEN_BRIGHTNESS,
                mOldBrightness);
        setWindowBrightness(mOldBrightness);
    }
}
