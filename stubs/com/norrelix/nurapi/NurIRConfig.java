// Stand-in for the reader's driver library NurApi, which can't be had here.
package com.norrelix.nurapi;

/**
 * Inventory read configuration of the reader.
 */
public class NurIRConfig {
    /**
     * Whether inventory read is running.
     */
    public boolean IsRunning;
}
