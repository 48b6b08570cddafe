/*
 * Resets the modem through raw OEM RIL requests before the Android factory reset, when started
 * with the FACTORY extra. onStart sends the first request, and the reply arrives as message 1008
 * on mHandler. For two model strings the handler sends a second request, answered as 1009; either
 * reply path ends in a master-clear broadcast. The FactoryPhone connection opened in onCreate is
 * closed in onDestroy.
 */
package com.sec.android.app.sysdump;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

import com.samsung.android.sec_platform_library.FactoryPhone;
import com.samsung.android.sec_platform_library.PacketBuilder;

public class ModemReset extends Service {
    private FactoryPhone mPhone = null;
    String productModel = "";
    private static final String mSalesCode = SystemProperties.get("ro.csc.sales_code","NONE").trim().toUpperCase();

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        mPhone = new FactoryPhone(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPhone.disconnectFromRilService();
    }

    @Override
    public void onStart(Intent intent, int startId) {

        boolean callByFactory;

        // A null intent, or one without the FACTORY extra, does nothing.
        if (intent != null) {
            callByFactory = intent.getBooleanExtra("FACTORY", false);

            if (callByFactory) {
                Log.i("ModemReset", "modem reset start");
                SendResetCommandToRIL();
            }
        }
    }

    void SendResetCommandToRIL()
    {
        //MODEM RESET
        PacketBuilder packet = new PacketBuilder((byte) 12, (byte) 1);
        packet.addData((byte)0x02);
        // The reply is delivered to mHandler as what 1008, which continues the sequence.
        mPhone.invokeOemRilRequestRaw(packet.getPacket(), mHandler.obtainMessage(1008));
    }

    private void runAndroidFactoryReset() {
        Intent i = new Intent(Intent.ACTION_MASTER_CLEAR);
        // Same substring test on the sales code as in FactoryReset.phoneReset.
        if("SPR/BST/VMU/XAS".contains(mSalesCode))
            i.putExtra("WipeCustomerPartiotion", true);
        ModemReset.this.sendBroadcast(i);
    }

    public Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            msg.getData().getInt("error");

            switch (msg.what) {
                case 1008: //modem rst
                    Log.i("ModemReset", "modem reset done");
                        // VIA Modem Reset
                        productModel = SystemProperties.get("ro.product.model", "Unknown");
                        Log.d("ModemReset", "productModel= "+ productModel);
                        // Only these two models get the extra request; for them the master clear
                        // is sent after the 1009 reply instead of now.
                        if("SHV-E210L".equals(productModel) || "SHV-E270L".equals(productModel)){
                            Log.i("ModemReset", "modem VIA reset done");

                            PacketBuilder packet_via = new PacketBuilder((byte) 0x70, (byte) 1);
                            packet_via.addData((byte)0x02);
                            mPhone.invokeOemRilRequestRaw(packet_via.getPacket(), mHandler.obtainMessage(1009));
                        } else {
                            runAndroidFactoryReset();
                        }
                    break;
                case 1009: //cmc modem rst
                    Log.i("ModemReset", "modem CMC reset done");
                        runAndroidFactoryReset();
                    break;
            }
        }
    };
}
