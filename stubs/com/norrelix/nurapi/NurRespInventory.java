// Stand-in for the reader's driver library NurApi, which can't be had here.
package com.norrelix.nurapi;

/**
 * Answer of one inventory.
 */
public class NurRespInventory {
    /**
     * How many tags the inventory found.
     */
    public int numTagsFound;
}
