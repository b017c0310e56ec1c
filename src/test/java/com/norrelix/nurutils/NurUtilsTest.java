/*
 * Checks NurUtils against a reader with 20 transmit levels. One test covers how a percentage maps
 * to a transmit level. Another covers rejection of percentages outside 0 to 100 and of a
 * disconnected reader. A third checks that getCopyOf reproduces every field of a tag with its EPC
 * and IR data arrays duplicated rather than shared.
 */
package com.norrelix.nurutils;

import com.norrelix.nurapi.NurApi;
import com.norrelix.nurapi.NurTag;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class NurUtilsTest {
    /**
     * JUnit Jupiter makes a new test instance per method by default, so each test gets its own
     * reader and connects it itself.
     */
    private final NurApi api = new NurApi(20);

    @Test
    void txLevelByPercentage() throws Exception {
        api.connect();
        // The mapping runs backwards: a higher percentage gives a lower level number, from 19 at
        // 0% and 1% through 10 at 50% down to 0 at 100%.
        assertEquals(19, NurUtils.getTxLevelByPercentage(api, 0));
        assertEquals(19, NurUtils.getTxLevelByPercentage(api, 1));
        assertEquals(10, NurUtils.getTxLevelByPercentage(api, 50));
        assertEquals(0, NurUtils.getTxLevelByPercentage(api, 100));
    }

    @Test
    void txLevelRejectsPercentageOutOfRangeAndDisconnectedReader() {
        api.connect();
        assertThrows(IllegalArgumentException.class, () -> NurUtils.getTxLevelByPercentage(api, -1));
        assertThrows(IllegalArgumentException.class, () -> NurUtils.getTxLevelByPercentage(api, 101));
        api.disconnect();
        // 50 was accepted above, so this IllegalStateException can only come from the reader being
        // disconnected.
        assertThrows(IllegalStateException.class, () -> NurUtils.getTxLevelByPercentage(api, 50));
    }

    @Test
    void copyOfCopiesDataByValue() {
        // Every int argument differs from the others, so a field copied into the wrong slot fails
        // the list comparison below.
        NurTag tag = new NurTag(api, 1, -40, 90, 2, 3, 4, 5, new byte[] {0x30, 0x11}, new byte[] {7}, 6, 8);
        // A null first argument is accepted; all values of the copy come from the tag itself.
        NurTag copy = NurUtils.getCopyOf(null, tag);
        assertEquals(
                List.of(1, -40, 90, 2, 3, 4, 5, 6, 8),
                List.of(copy.getTimestamp(), copy.getRssi(), copy.getScaledRssi(), copy.getFreq(), copy.getPC(),
                        copy.getChannel(), copy.getAntennaId(), copy.getXPC_W1(), copy.getXPC_W2()));
        assertArrayEquals(tag.getEpc(), copy.getEpc());
        assertArrayEquals(tag.getIrData(), copy.getIrData());
        // Equal content alone is not enough: the arrays must be new objects, so changing the copy
        // cannot change the original.
        assertNotSame(tag.getEpc(), copy.getEpc());
        assertNotSame(tag.getIrData(), copy.getIrData());
    }
}
