/*
 * Drives SeekNearestTag against a connected reader whose field each test fills with tags and
 * scaled RSSI values. It asserts on the status events the seeker sends. A listener added before
 * each test puts every event into a blocking queue. await drains that queue until the wanted
 * status arrives and records each status it passes in seen, so tests can check an exact sequence.
 * The seeker is stopped after every test.
 */
package com.norrelix.nurutils.seektag;

import com.norrelix.nurapi.NurApi;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.norrelix.nurutils.seektag.SeekStatus.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SeekNearestTagTest {
    /**
     * Upper-case hex EPCs, parsed into bytes for the field and compared against the hex strings
     * the seeker and its events give back.
     */
    private static final String A = "3000AA11";
    private static final String B = "3000BB22";

    private final NurApi api = new NurApi(20);
    private final SeekNearestTag seeker = new SeekNearestTag(api);
    /**
     * Thread-safe and unbounded, so listener calls from the seeker can add while the test thread
     * polls.
     */
    private final BlockingQueue<NearestTagChangeEventArgs> events = new LinkedBlockingQueue<>();
    // Statuses taken from the queue so far, in order.
    private final List<SeekStatus> seen = new ArrayList<>();

    @BeforeEach
    void connect() {
        api.connect();
        // Seeker, queue and list are fields of a fresh instance per test, so listeners never pile
        // up across tests.
        seeker.addSeekNearestTagListener(events::add);
    }

    @AfterEach
    void stopSeeker() {
        // Runs even when a test fails mid-seek, so no seeking carries over into the next test.
        seeker.stop();
    }

    private void putInField(String epc, int scaledRssi) {
        api.addTagToField(HexFormat.of().parseHex(epc), scaledRssi);
    }

    /**
     * Skips events of other statuses but still records them. A single poll that waits five seconds
     * with nothing fails the test, so the total wait can run longer while other events keep
     * coming.
     */
    private NearestTagChangeEventArgs await(SeekStatus status) throws InterruptedException {
        NearestTagChangeEventArgs event;
        do {
            event = events.poll(5, TimeUnit.SECONDS);
            assertNotNull(event, "no " + status + " event in time");
            seen.add(event.getSeekStatus());
        } while (event.getSeekStatus() != status);
        return event;
    }

    private String awaitNearest() throws InterruptedException {
        // Relies on a TagChanged event carrying a tag; a null one would throw NullPointerException
        // and fail the test.
        return NurApi.byteArrayToHexString(await(TagChanged).getTagSeen().getEpc());
    }

    @Test
    void seeksStrongestTagAndStops() throws Exception {
        putInField(A, 90);
        putInField(B, 70);
        seeker.start();
        // A at 90 beats B at 70: the higher scaled RSSI wins.
        assertEquals(A, awaitNearest());
        assertEquals(A, seeker.getCurrentNearestEPC());
        seeker.stop();
        await(Stopped);
        assertFalse(seeker.isRunning());
        // Exactly one TagChanged and nothing else, since A stays strongest the whole time.
        assertEquals(List.of(Started, TagChanged, Stopped), seen);
    }

    @Test
    void emptyFieldReportsNoTagsAndClearsNearest() throws Exception {
        putInField(A, 90);
        seeker.start();
        awaitNearest();
        // Emptying the field must give NoTags and reset the nearest EPC to an empty string rather
        // than keep A.
        api.clearField();
        await(NoTags);
        assertEquals("", seeker.getCurrentNearestEPC());
    }

    @Test
    void singleTagModeReportsTooManyTags() throws Exception {
        seeker.setSingleTagOnly(true);
        putInField(A, 90);
        putInField(B, 70);
        seeker.start();
        await(TooManyTags);
        // Read while the worker keeps refilling the list on each round.
        for (int i = 0; i < 100000; i++)
            assertEquals(List.of(A, B), seeker.getExcessiveEpcList());
        seeker.stop();
        // After stop, the last list stays as it was.
        assertEquals(List.of(A, B), seeker.getExcessiveEpcList());
    }

    @Test
    void blacklistedTagIsReportedAndNeverNearest() throws Exception {
        seeker.addTagToBlackList(A);
        putInField(A, 90);
        seeker.start();
        // The event names the blacklisted EPC in its message.
        assertEquals(A, await(TagInBlackList).getMsg());
        seeker.stop();
        await(Stopped);
        // No TagChanged: a blacklisted tag is reported but never accepted as nearest.
        assertEquals(List.of(Started, TagInBlackList, Stopped), seen);
        assertEquals("", seeker.getCurrentNearestEPC());
    }

    @Test
    void ignoredTagIsNeverNearest() throws Exception {
        seeker.addTagToIgnoreList(A);
        putInField(A, 90);
        putInField(B, 70);
        seeker.start();
        // A at 90 would win but is ignored, leaving B at 70 as nearest.
        assertEquals(B, awaitNearest());
    }

    @Test
    void prefixFilterAllowsOnlyListedPrefixes() throws Exception {
        // Comma-separated prefixes. A starts with 30 and is dropped despite the highest RSSI, 95,
        // leaving 4500CC33 at 80 ahead of 1100DD44 at 70.
        seeker.allowEpcToStartWith("11,45");
        putInField(A, 95);
        putInField("4500CC33", 80);
        putInField("1100DD44", 70);
        seeker.start();
        assertEquals("4500CC33", awaitNearest());
    }

    @Test
    void tagAtMinRssiIsNoCandidate() throws Exception {
        // The bound is exclusive: A at exactly 80 yields NoTags, while B at 81 becomes nearest.
        seeker.setMinRssi(80);
        putInField(A, 80);
        seeker.start();
        await(NoTags);
        putInField(B, 81);
        assertEquals(B, awaitNearest());
    }

    @Test
    void startOnDisconnectedReaderThrows() {
        api.disconnect();
        assertThrows(RuntimeException.class, seeker::start);
        // A failed start must not leave the seeker marked as running.
        assertFalse(seeker.isRunning());
    }

    @Test
    void strongerTagTakesOverFromAcceptedOne() throws Exception {
        putInField(A, 70);
        seeker.start();
        assertEquals(A, awaitNearest());
        // B at 90 arrives after A at 70 is already accepted, and the seeker must switch to B
        // without a restart.
        putInField(B, 90);
        assertEquals(B, awaitNearest());
        assertEquals(B, seeker.getCurrentNearestEPC());
    }

    @Test
    void restartsAfterStop() throws Exception {
        putInField(A, 90);
        seeker.start();
        // Started is awaited on each run so events of the second run are told apart from those of
        // the first.
        await(Started);
        seeker.stop();
        await(Stopped);
        seeker.start();
        await(Started);
        assertEquals(A, awaitNearest());
    }

    @Test
    void stopRightAfterStartEndsSeeking() throws Exception {
        putInField(A, 90);
        // Repeated, as the worker may or may not have begun when stop() is called.
        for (int i = 0; i < 20; i++) {
            // A second start in a row must be harmless. After stop, isRunning must be false at
            // once, and a Stopped event must follow every round.
            seeker.start();
            seeker.start();
            seeker.stop();
            assertFalse(seeker.isRunning());
            await(Stopped);
        }
    }

    @Test
    void nullOrEmptyClearsBlacklistAndIgnoreList() {
        // null and the empty string each empty both lists, rather than adding nothing.
        for (String clear : new String[] {null, ""}) {
            seeker.addTagToBlackList(A);
            seeker.addTagToIgnoreList(A);
            seeker.addTagToBlackList(clear);
            seeker.addTagToIgnoreList(clear);
            assertFalse(seeker.isTagInBlackList(A));
            assertFalse(seeker.isTagInIgnoreList(A));
        }
    }

    @Test
    void throwingListenerEndsSeekingWithError() throws Exception {
        // Throwing on TagChanged must end the seek with Error and then Stopped, as the expected
        // sequence shows.
        seeker.addSeekNearestTagListener(event -> {
            if (event.getSeekStatus() == TagChanged)
                throw new IllegalStateException("listener failed");
        });
        putInField(A, 90);
        seeker.start();
        await(Stopped);
        assertEquals(List.of(Started, TagChanged, Error, Stopped), seen);
    }

    @Test
    void removedListenerGetsNoEvents() throws Exception {
        List<NearestTagChangeEventArgs> removed = new CopyOnWriteArrayList<>();
        SeekNearestTagListener listener = removed::add;
        seeker.addSeekNearestTagListener(listener);
        // Removed before start, so it must get none of Started, TagChanged or Stopped.
        seeker.removeSeekNearestTagListener(listener);
        putInField(A, 90);
        seeker.start();
        awaitNearest();
        seeker.stop();
        await(Stopped);
        assertTrue(removed.isEmpty());
    }

    @Test
    void listenerRemovingItselfLeavesOthersNotified() throws Exception {
        seeker.addSeekNearestTagListener(new SeekNearestTagListener() {
            @Override
            public void onStatusChanged(NearestTagChangeEventArgs args) {
                // Removing itself during notification must not keep the queue listener from
                // getting the nearest tag.
                seeker.removeSeekNearestTagListener(this);
            }
        });
        putInField(A, 90);
        seeker.start();
        assertEquals(A, awaitNearest());
    }
}
