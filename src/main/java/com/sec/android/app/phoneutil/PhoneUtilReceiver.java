/*
 * Routes broadcasts to this package's screens and reset components. Boot completion returns at
 * once, the two factory-reset actions start a reset activity or a modem-reset service, and a BCS
 * request triggers a reset when the sales code matches. Secret-code broadcasts are dispatched by
 * the host of their data URI. For the port-switch code, a chain of device checks built from system
 * properties picks the handling activity, and the first match wins. Activities are started with
 * new-task and clear-top flags because a receiver context has no task of its own.
 */
package com.sec.android.app.phoneutil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.util.Log;

public class PhoneUtilReceiver extends BroadcastReceiver {
    /**
     * Model and device are read per receiver instance and lowercased, so the device checks compare
     * against lowercase text. The sales code is static, read once when the class loads, and
     * uppercased.
     */
    private String MODEL = (SystemProperties.get("ro.product.model", "Unknown")).trim().toLowerCase();
    private String DEVICE = (SystemProperties.get("ro.product.device", "Unknown")).trim().toLowerCase();
    private static final String  mSalesCode
     = SystemProperties.get("ro.csc.sales_code", "NONE").trim().toUpperCase();

    private Context mContext;
    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        // Actions are tested in order, and each branch except the secret-code path returns.
        // SEC_FACTORY_RESET resets only when its boolean extra "factory" is true; otherwise it
        // reaches the last test and returns there.
        if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")){
            return;
        } else if(intent.getAction().equals(
                "android.intent.action.SEC_FACTORY_RESET")
                && intent.getBooleanExtra("factory", false)) {
            DoFactoryReset(context);
            return;

        } else if(intent.getAction().equals("android.intent.action.SEC_FACTORY_RESET_WITHOUT_FACTORY_UI")) {
            DoCPReset(context);
            return;

        } else if (intent.getAction().equals("android.intent.action.BCS_REQUEST") && "ATT".equals(mSalesCode)) {
            if ("AT+CRST=FS".equals(intent.getExtras().getString("command"))) {
                context.sendBroadcast(new Intent("android.intent.action.BCS_RESPONSE").putExtra("response", "OK"));
                SendRequestFactoryResetIntent(context);
                DoFactoryReset(context);
            }
            return;
        } else if ((!intent.getAction().equals("android.provider.Telephony.SECRET_CODE"))) {
            return;
        }

        Intent i1 = new Intent(Intent.ACTION_MAIN);
        // Secret-code broadcasts carry the code as the URI host. Each recognised code fills i1
        // with a target class and usually passes the code on as the "keyString" extra.
        String uristring = intent.getData().getHost();

        if(uristring.equals("272886")){
            i1.setClass(context, com.sec.android.app.phoneutil.AutoAnswer.class);
        } else if(uristring.equals("7283")) {
            Log.i("Receiver", "7283");
            i1.setClassName("com.sec.android.app.phoneutil", "com.sec.android.app.phoneutil.PhoneUtil_C1VIA");
            i1.putExtra("keyString", uristring);
        } else if(uristring.equals("7284")) {
            // The checks below can overlap, so their order decides the target. A board in the
            // multi-board list wins over the baseband, model and device tests after it, and the
            // final else covers devices that match none.
            Log.i("Receiver", "7284");
            if(isESCmodem()){
                Log.i("Receiver", "ESCmodem");
                i1.setClassName("com.sec.android.app.phoneutil", "com.sec.android.app.phoneutil.PhoneUtil_ESC");
                i1.putExtra("keyString", uristring);
            } else if(isDualTD()){
                Log.i("Receiver", "DualTD");
                i1.setClassName("com.sec.android.app.phoneutil", "com.sec.android.app.phoneutil.PhoneUtil_TD");
                i1.putExtra("keyString", uristring);
            } else if (isMSM8960Friends()) {
                Log.i("Receiver", "isMSM8960Friends>>>>>>>>>>");
                // One model on those boards goes to a screen in another package with a fixed
                // extra, instead of the port-switch screen.
                if (MODEL.equalsIgnoreCase("SCH-S960L")) {
                    i1.setClassName("com.android.hiddenmenu", "com.android.hiddenmenu.MSL_Checker");
                    i1.putExtra("keyString", "7284");
                    i1.putExtra("7267864872", "72678647376477466");
                 } else {
                     i1.setClassName("com.sec.android.app.phoneutil", "com.sec.android.app.phoneutil.SetPortUartUsbMSM8960");
                     i1.putExtra("keyString", uristring);
                 }
            } else if (isMDMBaseband()) {
                i1.setClassName("com.sec.android.app.phoneutil",
                    "com.sec.android.app.phoneutil.PhoneUtil_MDM9x15");
                i1.putExtra("keyString", uristring);
            } else if (isPrevail2SPR()) {
                i1.setClassName("com.sec.android.app.phoneutil", "com.sec.android.app.phoneutil.PhoneUtil_Prevail2SPR");
                i1.putExtra("keyString", uristring);
            } else if (isRoyNEWAT()) {
                i1.setClassName("com.sec.android.app.phoneutil", "com.sec.android.app.phoneutil.SetPortUartUsbMSM8960");
                i1.putExtra("keyString", uristring);
            } else if (isMSM7x27()) {
                i1.setClassName("com.sec.android.app.servicemodeapp",
                    "com.sec.android.app.servicemodeapp.ServiceModeApp");
                // This target gets a keyString different from the dialled code, unlike the other
                // branches here.
                i1.putExtra("keyString", "9090");
            } else {
                i1.setClassName("com.sec.android.app.phoneutil", "com.sec.android.app.phoneutil.PhoneUtil");
                i1.putExtra("keyString", uristring);
            }
        } else if (uristring.equals("2288379")) {
            Log.i("Receiver", "2288379");
            i1.setClassName("com.sec.android.app.phoneutil", "com.sec.android.app.fuelgauge.FuelGaugeRegister");
            i1.putExtra("keyString", uristring);
        } else if (uristring.equals("872564")) {
            Log.i("Receiver", "872564");
            i1.setClassName("com.sec.android.app.phoneutil", "com.sec.android.app.phoneutil.UsbLogging");
            i1.putExtra("keyString", uristring);
        } else if (uristring.equals("767*3855")) {
            Log.i("Receiver", "767*3855");

            // This code resets directly and returns, so it never reaches the generic activity
            // start below.
            SendRequestFactoryResetIntent(context);
            DoFactoryReset(context);

            return;
        }
        i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
         context.startActivity(i1);
    }

    private void SendRequestFactoryResetIntent(Context context) {
        Log.i("PhoneUtilReceiver","SendRequestFactoryResetIntent");
        final String SEC_FACTORY_REQUEST_FACTORY_RESET = "com.sec.factory.entry.REQUEST_FACTORY_RESET";
        context.sendBroadcast(new Intent(SEC_FACTORY_REQUEST_FACTORY_RESET));
    }

    /**
     * These are substring tests on the lowercased model, so a listed fragment anywhere in the
     * model name counts.
     */
    private boolean isESCmodem(){
        if(MODEL.contains("w2013") ||MODEL.contains("w889")|| MODEL.contains("w9913") || MODEL.contains("b9380")
            || MODEL.contains("i959") || MODEL.contains("n719") || MODEL.contains("n7102")||MODEL.contains("i939d")
            || MODEL.contains("i829")|| MODEL.contains("i759")){
            return true;
        }
        return false;
    }

    private boolean isDualTD(){
        if(MODEL.contains("N7108") || MODEL.contains("n7108") || MODEL.contains("i9128")){
            return true;
        }
        return false;
    }

    private boolean isMSM8960Friends() {
        // Compares the board property case-insensitively with each listed name. A missing property
        // reads as "NONE", which matches none of them.
        String[] APOSolutionArray = {"MSM8960", "MSM8260A", "MSM8930", " "};
        String Solution = SystemProperties.get("ro.product.board", "NONE");
        for (int i = 0; i < APOSolutionArray.length; i++) {
            if (APOSolutionArray[i].equalsIgnoreCase(Solution)) {
                return true;
            }
        }
        return false;
    }

    private boolean isMSM7x27() {
        String Solution = SystemProperties.get("ro.product.board", "NONE");
        if ("7x27".equalsIgnoreCase(Solution)) {
            return true;
        }
        return false;
    }
    private boolean isMDMBaseband() {
        String Solution = SystemProperties.get("ro.product.board", "NONE");
        String Baseband = SystemProperties.get("ro.baseband", "NONE");
        // Both the board and the baseband property must match; either one alone returns false.
        if (Solution.equalsIgnoreCase("smdk4x12") && Baseband.equalsIgnoreCase("mdm")) {
            return true;
        }
        return false;
    }

    private boolean isPrevail2SPR() {
        // These are exact matches on the lowercased model or device, unlike the substring tests in
        // isESCmodem.
        if (MODEL.equals("prevail2spr") || MODEL.equals("sph-m830")||
            DEVICE.equals("prevail2spr") || DEVICE.equals("sph-m830") || MODEL.equals("sph-m950") ||
            MODEL.equals("sph-m935") || MODEL.equals("iconvmu") || DEVICE.equals("iconvmu")) {
            return true;
        }
        return false;
    }

    private boolean isRoyNEWAT() {
        if (DEVICE.equals("roy")) {
            return true;
        }
        return false;
    }

    /**
     * Starts the reset activity in a new task. It is used by the factory-reset action, the BCS
     * command and the reset secret code.
     */
    private void DoFactoryReset(Context context){
        Intent i1 = new Intent(Intent.ACTION_MAIN);
        i1.setClassName("com.sec.android.app.phoneutil", "com.sec.android.app.sysdump.FactoryReset");
        i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
         context.startActivity(i1);
    }

    /**
     * Starts a service rather than an activity, with the boolean extra "FACTORY" set to true, so
     * no task flags are set.
     */
    private void DoCPReset(Context context){
        Intent i1 = new Intent(Intent.ACTION_MAIN);
        i1.setClassName("com.sec.android.app.phoneutil", "com.sec.android.app.sysdump.ModemReset");
        i1.putExtra("FACTORY", true);
        context.startService(i1);
    }

}
