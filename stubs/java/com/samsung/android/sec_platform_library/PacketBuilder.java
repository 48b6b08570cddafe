// Stand-in for the maker's platform library, which no registry serves: builds an OEM RIL request
// as the two command bytes, the two-byte total length (big-endian) and then the data bytes.
package com.samsung.android.sec_platform_library;

import java.io.ByteArrayOutputStream;

public class PacketBuilder {
    static final int HEADER_LENGTH = 4;

    private final byte mainCommand;
    private final byte subCommand;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public PacketBuilder(byte mainCommand, byte subCommand) {
        this.mainCommand = mainCommand;
        this.subCommand = subCommand;
    }

    public PacketBuilder addData(byte value) {
        data.write(value);
        return this;
    }

    public byte[] getPacket() {
        int length = HEADER_LENGTH + data.size();
        byte[] packet = new byte[length];
        packet[0] = mainCommand;
        packet[1] = subCommand;
        packet[2] = (byte) (length >> 8);
        packet[3] = (byte) length;
        System.arraycopy(data.toByteArray(), 0, packet, HEADER_LENGTH, data.size());
        return packet;
    }
}
