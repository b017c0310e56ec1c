// Stand-in for the reader's driver library NurApi, which can't be had here.
package com.norrelix.nurapi;

/**
 * One tag seen by the reader. The arrays given are copied by value.
 */
public class NurTag {
    private final NurApi reader;
    private final int timestamp;
    private final int rssi;
    private final int scaledRssi;
    private final int freq;
    private final int pc;
    private final int channel;
    private final int antennaId;
    private final byte[] epc;
    private final byte[] irData;
    private final int xpcW1;
    private final int xpcW2;

    public NurTag() {
        this(null, 0, 0, 0, 0, 0, 0, 0, new byte[0], new byte[0], 0, 0);
    }

    public NurTag(NurApi reader, int timestamp, int rssi, int scaledRssi, int freq, int pc,
                  int channel, int antennaId, byte[] epc, byte[] irData, int xpcW1, int xpcW2) {
        this.reader = reader;
        this.timestamp = timestamp;
        this.rssi = rssi;
        this.scaledRssi = scaledRssi;
        this.freq = freq;
        this.pc = pc;
        this.channel = channel;
        this.antennaId = antennaId;
        this.epc = epc.clone();
        this.irData = irData.clone();
        this.xpcW1 = xpcW1;
        this.xpcW2 = xpcW2;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public int getRssi() {
        return rssi;
    }

    public int getScaledRssi() {
        return scaledRssi;
    }

    public int getFreq() {
        return freq;
    }

    public int getPC() {
        return pc;
    }

    public int getChannel() {
        return channel;
    }

    public int getAntennaId() {
        return antennaId;
    }

    public byte[] getEpc() {
        return epc;
    }

    public byte[] getIrData() {
        return irData;
    }

    public int getXPC_W1() {
        return xpcW1;
    }

    public int getXPC_W2() {
        return xpcW2;
    }
}
