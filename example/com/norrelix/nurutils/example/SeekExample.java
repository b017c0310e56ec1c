/*
 * Runs a nearest-tag seek from the command line. It connects a reader with 20 transmit levels and
 * places the tags given as EPC:scaledRssi arguments in its field. It prints the transmit level for
 * the percentage in the first argument, then starts SeekNearestTag and prints every status event.
 * Main waits until a TagChanged or NoTags event arrives or five seconds pass, then prints the
 * nearest EPC and stops.
 */
package com.norrelix.nurutils.example;

import com.norrelix.nurapi.NurApi;
import com.norrelix.nurutils.NurUtils;
import com.norrelix.nurutils.seektag.SeekNearestTag;
import com.norrelix.nurutils.seektag.SeekStatus;

import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Seeks the nearest tag on the stand-in reader.
 * Arguments: a percentage of transmit level, then the tags in front of the reader as EPC:scaledRssi.
 */
public final class SeekExample {
    public static void main(String[] args) throws Exception {
        NurApi api = new NurApi(20);
        api.connect();
        // Starts at 1 because args[0] is the percentage. Each later argument such as 3000AA11:90
        // splits into a hex EPC and a scaled RSSI; an argument without a colon makes tag[1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 1; i < args.length; i++) {
            String[] tag = args[i].split(":");
            api.addTagToField(HexFormat.of().parseHex(tag[0]), Integer.parseInt(tag[1]));
        }

        try {
            // An out-of-range percentage only prints the message and the seek still runs. A
            // non-numeric one throws NumberFormatException, which extends
            // IllegalArgumentException, so it is caught here too.
            System.out.println("Transmit level: " + NurUtils.getTxLevelByPercentage(api, Integer.parseInt(args[0])));
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
        }

        SeekNearestTag seeker = new SeekNearestTag(api);
        // One count, so the first TagChanged or NoTags releases main; later events are still
        // printed.
        CountDownLatch settled = new CountDownLatch(1);
        seeker.addSeekNearestTagListener(event -> {
            String epc = event.getTagSeen() == null ? "" : " " + NurApi.byteArrayToHexString(event.getTagSeen().getEpc());
            String msg = event.getMsg() == null ? "" : ": " + event.getMsg();
            System.out.println(event.getSeekStatus() + epc + msg);
            if (event.getSeekStatus() == SeekStatus.TagChanged || event.getSeekStatus() == SeekStatus.NoTags)
                settled.countDown();
        });

        seeker.start();
        // The boolean result is ignored, so after five seconds without a settling event the
        // program goes on and prints whatever nearest EPC the seeker holds.
        settled.await(5, TimeUnit.SECONDS);
        System.out.println("Nearest: " + seeker.getCurrentNearestEPC());
        seeker.stop();
        api.disconnect();
    }
}
