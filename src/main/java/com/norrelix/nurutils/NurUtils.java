package com.norrelix.nurutils;

import com.norrelix.nurapi.NurApi;
import com.norrelix.nurapi.NurRespDevCaps;
import com.norrelix.nurapi.NurTag;

import javax.management.OperationsException;

/**
 * Class for NurApi helper functions.
 */
public final class NurUtils {
    /**
     * Returns int value representing transmission level corresponding to specified percentage of current transmit amplitude level.
     * Note: the reader has to be connected to the phone: NurApi.isConnected() == true before calling this method.
     * @param api NurApi component being used.
     * @param percentage Percentage value between 0 and 100 of needed transmit level.
     * @return the range of the returned values is from 0 to number of transmit steps since the device power level is inverted (higher value = lower power).
     */
    public static int getTxLevelByPercentage(NurApi api, int percentage) throws Exception {
        // 0 maps to the weakest level and 100 to the strongest. Values outside that range are
        // rejected before any call to the reader.
        if (percentage < 0 || percentage > 100) {
            throw new IllegalArgumentException("Percentage must be between 0 and 100 inclusive.");
        }

        if(!api.isConnected())
            throw new IllegalStateException("Cannot set transmission level: reader is not connected.");

        NurRespDevCaps devCaps = api.getDeviceCaps();

        if (devCaps == null) {
            throw new OperationsException("Failed to retrieve transmission level: device capabilities are unknown (null).");
        }

        // The formula below would return txSteps for 0, one past the weakest level, so 0 is pinned
        // to txSteps - 1.
        if (percentage == 0) {
            return devCaps.txSteps - 1;
        }

        // Example with txSteps = 20: each step is 5.0, so 100 gives 0, 50 gives 10, and 1 gives 19
        // after truncation.
        double percentageSize = 100.0 / devCaps.txSteps;
        return (int) (devCaps.txSteps - (percentage / percentageSize));
    }

    /**
     * Create a copy of NurTag. Data is copied by value.
     * @param api Reader this tag is assigned to. Can be null.
     * @param tag Tag to copy.
     * @return New NurTag object with copy of the data.
     */
    public static NurTag getCopyOf(NurApi api, NurTag tag) {
        // tag must not be null; api may be null and is passed through as given.
        return new NurTag(api, tag.getTimestamp(), tag.getRssi(), tag.getScaledRssi(),
                tag.getFreq(),tag.getPC(), tag.getChannel(), tag.getAntennaId(),
                tag.getEpc(),tag.getIrData(), tag.getXPC_W1(), tag.getXPC_W2());
    }
}
