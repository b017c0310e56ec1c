// Stand-in for the reader's driver library NurApi, which can't be had here. It simulates a reader
// and its field: the tags in front of its antenna, which a caller fills and empties.
package com.norrelix.nurapi;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Simulated reader. Reader calls on a disconnected reader throw NurApiException.
 */
public class NurApi {
    // Error code of a call on a disconnected reader; the stand-in's own.
    private static final int ERROR_NOT_CONNECTED = 1;

    private final int txSteps;
    private final List<NurTag> field = new CopyOnWriteArrayList<>();
    private final List<NurTag> idBuffer = new ArrayList<>();
    private final NurTagStorage storage = new NurTagStorage();
    private volatile boolean connected;
    private NurIRConfig irConfig;

    /**
     * @param txSteps number of transmit levels the simulated reader has.
     */
    public NurApi(int txSteps) {
        this.txSteps = txSteps;
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Puts a tag in front of the reader's antenna.
     */
    public void addTagToField(byte[] epc, int scaledRssi) {
        field.add(new NurTag(this, 0, 0, scaledRssi, 0, 0, 0, 0, epc, new byte[0], 0, 0));
    }

    /**
     * Takes every tag away from the reader's antenna.
     */
    public void clearField() {
        field.clear();
    }

    public NurRespDevCaps getDeviceCaps() throws NurApiException {
        checkConnected();
        NurRespDevCaps caps = new NurRespDevCaps();
        caps.txSteps = txSteps;
        return caps;
    }

    /**
     * Empties the reader's buffer and the storage; the stand-in does both whatever the flag says.
     */
    public synchronized void clearIdBuffer(boolean flag) throws NurApiException {
        checkConnected();
        idBuffer.clear();
        storage.clear();
    }

    /**
     * Reads the tags now in the field into the reader's buffer.
     */
    public synchronized NurRespInventory inventory(int rounds, int q, int session) throws NurApiException {
        checkConnected();
        List<NurTag> seen = new ArrayList<>(field);
        idBuffer.addAll(seen);
        NurRespInventory response = new NurRespInventory();
        response.numTagsFound = seen.size();
        return response;
    }

    /**
     * Moves the tags in the reader's buffer into the storage.
     */
    public synchronized void fetchTags() throws NurApiException {
        checkConnected();
        storage.addAll(idBuffer);
        idBuffer.clear();
    }

    public NurTagStorage getStorage() {
        return storage;
    }

    public synchronized void setIRConfig(NurIRConfig config) throws NurApiException {
        checkConnected();
        irConfig = config;
    }

    /**
     * @return the bytes as upper-case hex with no separators.
     */
    public static String byteArrayToHexString(byte[] data) {
        return HexFormat.of().withUpperCase().formatHex(data);
    }

    private void checkConnected() throws NurApiException {
        if (!connected) {
            throw new NurApiException("Reader not connected.", ERROR_NOT_CONNECTED);
        }
    }
}
