// Stand-in for the reader's driver library NurApi, which can't be had here.
package com.norrelix.nurapi;

/**
 * Device capabilities of the reader.
 */
public class NurRespDevCaps {
    /**
     * Number of transmit levels the reader has.
     */
    public int txSteps;
}
