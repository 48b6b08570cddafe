// Stand-in for the phone's RIL connection from the maker's platform library, which no registry
// serves. There is no modem here: each raw OEM request is checked and answered at once by sending
// the given Message to its target, with "error" 0 in its data for a request that it understands
// (a modem reset, main command 12 or 0x70, sub command 1, data 0x02) and 1 for any other.
package com.samsung.android.sec_platform_library;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

public class FactoryPhone {
    private static final String TAG = "FactoryPhone";

    private boolean connected = true;

    public FactoryPhone(Context context) {
    }

    public void invokeOemRilRequestRaw(byte[] packet, Message response) {
        boolean understood = connected && isModemReset(packet);
        Log.i(TAG, "OEM request " + describe(packet) + (understood ? " done" : " refused"));
        if (response != null) {
            Bundle data = new Bundle();
            data.putInt("error", understood ? 0 : 1);
            response.setData(data);
            response.sendToTarget();
        }
    }

    private static boolean isModemReset(byte[] packet) {
        if (packet == null || packet.length != PacketBuilder.HEADER_LENGTH + 1) {
            return false;
        }
        int length = ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
        return (packet[0] == 12 || packet[0] == 0x70) && packet[1] == 1
                && length == packet.length && packet[4] == 0x02;
    }

    private static String describe(byte[] packet) {
        StringBuilder text = new StringBuilder();
        if (packet != null) {
            for (byte b : packet) {
                text.append(String.format("%02x", b & 0xff));
            }
        }
        return text.toString();
    }

    public void disconnectFromRilService() {
        connected = false;
    }
}
