package com.norrelix.nurutils.seektag;

import com.norrelix.nurapi.NurApi;
import com.norrelix.nurapi.NurApiException;
import com.norrelix.nurapi.NurIRConfig;
import com.norrelix.nurapi.NurRespInventory;
import com.norrelix.nurapi.NurTag;
import com.norrelix.nurapi.NurTagStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs repeated inventory rounds on one worker thread and reports through listeners which allowed
 * tag has the strongest scaled RSSI once it keeps winning rounds.
 */
public final class SeekNearestTag {
    //Reader used to seek its nearest tag.
    private final NurApi rfidReader;
    //IR configuration written at cleanup to stop inventory read.
    private final NurIRConfig invReadParams;
    //Tags reported as blacklisted instead of being accepted as nearest.
    private final List<String> blackList;
    //Tags to ignore (as string)
    private final Map<String, String> ignoreList;

    //Just holder for EPC-values in case more than allowed is seen.
    private final List<String> excessiveEpcList;

    /**
     * Registered event listeners.
     */
    private final List<SeekNearestTagListener> listeners;

    private ExecutorService executor;

    /**
     * Current state of the seeker.
     */

    private SeekStatus curStatus;

    private String lastError;
    // EPC allow filter
    private String allowEpcStartWith;
    /**
     * Task which runs reading to determine nearest tag in distance.
     */

    private Future<?> getNearestTask;
    /**
     * EPC of the accepted nearest tag. It is null until the first start, then empty whenever no
     * tag is accepted.
     */
    private String nearestCurrent;

    /**
     * Pause between inventory rounds while no valid tag is seen.
     */
    private static final int SEEK_INTERVAL_MILLIS = 100;

    /**
     * Is seeker running.
     */
    private volatile boolean isScanning;

    /**
     * Signal quality (scaled RSSI) which is used as minimum for acceptable tag.
     */
    private int minRssi = 65;

    /**
     * How many times no "valid tag" must be seen in a row when we can start ranging for next tag.
     */
    private int noValidTagSeenCount = 8;

    /**
     * Set how many times same nearest tag must be seen in a row before it is accepted as in range.
     * Higher value -> more accurate, slower operation.
     */
    public int mustSeenCountBeforeAcceptBest = 2;
    /**
     * When true, more than one qualifying tag in a round raises TooManyTags instead of picking a
     * nearest tag.
     */
    private boolean singleTagOnly;

    public SeekNearestTag(NurApi rfidReader) {
        this.rfidReader = rfidReader;
        this.excessiveEpcList = new ArrayList<>();
        this.invReadParams = new NurIRConfig();
        this.blackList = new ArrayList<>();
        this.ignoreList = new HashMap<>();
        this.isScanning = false;
        minRssi = 65;
        noValidTagSeenCount = 8;
        allowEpcStartWith = "";
        mustSeenCountBeforeAcceptBest = 2;
        this.listeners = new CopyOnWriteArrayList<>();
        curStatus = SeekStatus.Stopped;
    }

    /**
     * Start asynchronous task of calculating the nearest tag in field.
     * Registered listeners will start to receive events.
     * To stop calculation, call <code>stop()</code>.
     */

    public void start() {
        if(isScanning)
            return;

        if(!rfidReader.isConnected())
            throw new RuntimeException("Reader not connected!");

        // stop() shuts the executor down, so a restart needs a new one.
        if(executor == null || executor.isShutdown())
            executor = Executors.newSingleThreadExecutor();

        // Set here, before the worker begins, so that a stop() right after start() is not undone
        // and a second start() queues no second task.
        isScanning = true;
        getNearestTask = executor.submit(this::tryGetNearestTag);
    }

    /**
     * Stop asynchronous task, which is currently running.
     */
    public void stop() {
        // The loop sees this at its next check. The wait below is capped at one second, and a
        // timeout is only printed.
        isScanning = false;
        if(getNearestTask != null)
            if(!getNearestTask.isDone())
                try {
                    getNearestTask.get(1000, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }

        shutdownExecutor();
    }

    public void shutdownExecutor()
    {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            try {
                // shutdownNow interrupts a worker sleeping between rounds, and the resulting
                // InterruptedException ends the loop through its Error path.
                if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
            }
        }
    }

    /**
     * Repeats of the current status are dropped, except TagChanged and Started. After scanning
     * stops, only Stopped gets through.
     */
    private void statusChange(SeekStatus status, NurTag tag, String msg) {
        // Generate only those events while scanning is active
        if(status != curStatus) {
            if(!isScanning) {
                if(status != SeekStatus.Stopped)
                    return;
            }

            // Status changed: update current state and notify.
            curStatus = status;

            NearestTagChangeEventArgs args = new NearestTagChangeEventArgs(status, tag, msg);
            for (SeekNearestTagListener listener : listeners) {
                listener.onStatusChanged(args);
            }
        }
        // These always
        else if (status == SeekStatus.TagChanged || status == SeekStatus.Started) {
            curStatus = status;

            NearestTagChangeEventArgs args = new NearestTagChangeEventArgs(status, tag, msg);
            for (SeekNearestTagListener listener : listeners) {
                listener.onStatusChanged(args);
            }
        }
    }

    /**
     * Constantly runs inventory to generate taglist in nur api, constantly searching for nearest tag in a field.
     */
    private void tryGetNearestTag() {
        String nearest= "", curr = "";
        NurTag nearestTag = new NurTag();
        String epcText;
        boolean isAllowed;
        String[] filterEPC = new String[0];
        int nearestRssi, foundCount;
        int tagsVisibleFailCount=0;
        int sameExisting = 0;

        nearestCurrent = "";
        foundCount = 0;
        nearestRssi = 0;

        // split drops trailing empty parts, so "11," filters on "11" alone. An empty part inside,
        // as in "11,,45", allows every EPC.
        if(allowEpcStartWith != null && !allowEpcStartWith.isEmpty())
            filterEPC = allowEpcStartWith.split(",");

        statusChange(SeekStatus.Started, null, null);
        try {
            while (isScanning) {
                nearestRssi = 0;
                foundCount = 0;

                try {// Do the scan
                    // A failed round is logged and the loop goes on with whatever the storage
                    // holds.
                    rfidReader.clearIdBuffer(true);
                    NurRespInventory response = rfidReader.inventory(1, 4, 0);
                    if (response.numTagsFound > 0) {
                        rfidReader.fetchTags();
                    }
                } catch (Exception ex) {
                    if (ex instanceof NurApiException) {
                        // Error 17 is not reported
                        if (((NurApiException) ex).error != 17) {
                            System.err.println("Unexpected internal error during nur operation.\n" + ex.getMessage());
                            ex.printStackTrace();
                        }
                    } else if (!(ex instanceof TimeoutException)) {
                        System.err.println("Unexpected error during nur operation.\n" + ex.getMessage());
                    }
                }

                // Get current tags
                NurTagStorage tags = rfidReader.getStorage();
                // nearestRssi restarts at 0 each round, but nearest is cleared only on TooManyTags
                // or NoTags.
                for (int x=0; x<tags.size(); x++) {
                    epcText = NurApi.byteArrayToHexString(tags.get(x).getEpc());
                    isAllowed = true;

                    if(isTagInIgnoreList(epcText))
                        continue;

                    //Check filter
                    for(int i=0; i< filterEPC.length; i++) {
                        isAllowed = false;
                        if(filterEPC[i] == null || filterEPC[i].isEmpty()) {
                            isAllowed = true;
                            break;
                        }

                        if(epcText.startsWith(filterEPC[i])) {
                            isAllowed = true;
                            break;
                        }
                    }

                    if(!isAllowed)
                        continue;

                    // A tag qualifies with a negative scaled RSSI or one strictly above minRssi.
                    // Negative ones count in foundCount but can never become nearest, since
                    // nearestRssi starts at 0.
                    if(tags.get(x).getScaledRssi() < 0 || tags.get(x).getScaledRssi() > minRssi) {
                        foundCount++; // Yes, tag seen
                        if (tags.get(x).getScaledRssi() > nearestRssi) {//Find nearest
                            nearestRssi = tags.get(x).getScaledRssi();
                            nearest = epcText;
                            NurTag tag = tags.get(x);
                            // Copied field by field, as NurUtils.getCopyOf does, and bound to this
                            // reader.
                            nearestTag = new NurTag(rfidReader, tag.getTimestamp(),
                                    tag.getRssi(), tag.getScaledRssi(), tag.getFreq(),
                                    tag.getPC(), tag.getChannel(), tag.getAntennaId(),
                                    tag.getEpc(), tag.getIrData(), tag.getXPC_W1(),
                                    tag.getXPC_W2());
                        }
                    }
                }

                if (foundCount>0) {

                    //CHECK: if the reader have more than allowed UNFILTERED tags in field
                    if(singleTagOnly && foundCount>1) {
                        nearest= curr = nearestCurrent = "";
                        sameExisting = tagsVisibleFailCount = 0;

                        // Filled from the whole storage, including ignored and filtered tags.
                        synchronized (excessiveEpcList) {
                            excessiveEpcList.clear();
                            for (int t=0; t<tags.size(); t++)
                                excessiveEpcList.add(NurApi.byteArrayToHexString(tags.get(t).getEpc()));
                        }

                        statusChange(SeekStatus.TooManyTags, null, "Too many tags");
                        // Skips the pause, so the next round starts at once.
                        continue;
                    }

                    tagsVisibleFailCount = 0;
                    // While the accepted tag stays nearest, rounds run back to back with no pause
                    // and no events.
                    if(nearest.equals(nearestCurrent)) { // If nearest already exists
                        sameExisting = 0;
                        continue;
                    }

                    if(nearest.equals(curr)) {
                        // With the default of 2, a candidate is accepted on its third round as
                        // nearest without another tag taking over: the first round sets curr and
                        // the next two count. A value of 0 or 1 accepts on the second round.
                        if(++sameExisting >= mustSeenCountBeforeAcceptBest) {
                            sameExisting = 0;

                            // A blacklisted candidate is never stored in nearestCurrent, so it is
                            // reported again every mustSeenCountBeforeAcceptBest rounds.
                            // statusChange drops the repeated TagInBlackList.
                            if(isTagInBlackList(nearest)) {
                                statusChange(SeekStatus.TagInBlackList, nearestTag, nearest);
                            }
                            else {
                                nearestCurrent = nearest;
                                statusChange(SeekStatus.TagChanged, nearestTag, "Tag has changed.");
                            }
                        }
                    }
                    else {
                        curr = nearest; //Found new (or first) nearest
                        sameExisting = 0;
                    }
                }
                else {
                    tagsVisibleFailCount++;
                    // The comparison is strictly greater: with the default of 8, NoTags fires on
                    // the ninth empty round in a row, and that round does not sleep.
                    if(tagsVisibleFailCount > noValidTagSeenCount)
                    {   //Reset helpers
                        nearest= curr = nearestCurrent = "";
                        sameExisting = tagsVisibleFailCount = 0;

                        //Indicate no valid tags
                        statusChange(SeekStatus.NoTags, null, "No tag found.");
                    }
                    // Pause only while waiting for a valid tag
                    else if(isScanning)
                        TimeUnit.MILLISECONDS.sleep(SEEK_INTERVAL_MILLIS);
                }
            }
        } catch (Exception e) {
            // Any exception escaping a round, including an interrupt during the sleep, ends
            // scanning. Error goes straight to listeners without passing through statusChange.
            this.lastError = e.getMessage();
            NearestTagChangeEventArgs errargs = new NearestTagChangeEventArgs(SeekStatus.Error, null, "Error occured while seeking nearest tag.");
            for (SeekNearestTagListener listener : listeners) {
                listener.onStatusChanged(errargs);
            }
        }
        // Stopped is always sent once the loop ends, after Error if one occurred.
        NearestTagChangeEventArgs args = new NearestTagChangeEventArgs(SeekStatus.Stopped, null, "Seek nearest tag stopped.");
        for (SeekNearestTagListener listener : listeners) {
            listener.onStatusChanged(args);
        }

        //Cleanup
        try {
            // Failures here are ignored so that isScanning is still cleared.
            invReadParams.IsRunning = false;
            rfidReader.setIRConfig(invReadParams);
        } catch (Exception e) {}

        isScanning = false;
    }

    /**
     * Null or empty clears the whole ignore list. Ignored EPCs are skipped before the prefix
     * filter and the RSSI check.
     */
    public void addTagToIgnoreList(String epc) {
        synchronized (ignoreList) {
            if (epc == null || epc.isEmpty()) {
                ignoreList.clear();
            } else if (!ignoreList.containsKey(epc)) {
                ignoreList.put(epc, epc);
            }
        }
    }

    /**
     * Entries must match NurApi.byteArrayToHexString output exactly, since lookup is by string
     * equality.
     */
    public boolean isTagInIgnoreList(String epc) {
        synchronized (ignoreList) {
            return ignoreList.containsKey(epc);
        }
    }

    private String getLastError() {
        return this.lastError;
    }

    /**
     * Add listener for seeker.
     *
     * @param listener interface, which should be called when event occurs.
     */
    public void addSeekNearestTagListener(SeekNearestTagListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns epc of the nearest tag currently in field.
     * Always returns NULL if SeekNearestTag has not been started. Call <code>start()</code>.
     * Also always check return value against null.
     *
     * @return EPC of currently nearest tag or null.
     */
    public String getCurrentNearestEPC() {
        return this.nearestCurrent;
    }

    /**
     * Add tag which should explicitly be ignored from tag seeking.
     * Call <code>isTagInBlackList(epc)</code> to check whether tag is in blacklist or not.
     * Call with null or empty string to clear the blacklist.
     *
     * @param epc String representation of tag EPC, which will not be picked as 'nearest'.
     *
     */
    public void addTagToBlackList(String epc)
    {
        synchronized (blackList) {
            if(epc == null || epc.isEmpty())
                blackList.clear();
            else if(!blackList.contains(epc))
                blackList.add(epc);
        }
    }

    /**
     * Allow only specific tag EPCs to be seen.
     * For example "11,45" tags whose first 2 symbols are these will be allowed
     * Separate with comma. Call with null or empty string to allow all.
     *
     * @param prefix String to allow.
     *
     */
    public void allowEpcToStartWith(String prefix) {
        allowEpcStartWith = prefix;
    }

    /**
     * @return String representation of the currently allowed EPCs or null
     */
    public String getAllowEpcToStartWith() {
        return allowEpcStartWith;
    }

    /**
     * Check whether the specified tag is in seekers blacklist. Blacklist can be set with a call to <code>addTagToBlackList()</code>.
     *
     * @param epc String representation of tag EPC which should be checked for.
     * @return true if found, otherwise false.
     *
     */
    public boolean isTagInBlackList(String epc) {
        synchronized (blackList) {
            return blackList.contains(epc);
        }
    }

    /**
     * Remove previously added listener.
     *
     * @param listener interface to remove from listeners.
     */
    public void removeSeekNearestTagListener(SeekNearestTagListener listener) {
        listeners.remove(listener);
    }

    /**
     * When SingleTagOnly is enabled and too many tags are seen this list will contain the EPC-values seen.
     * Always check this list after receiving SeekStatus.TooManyTags event.
     *
     * @return List filled with EPC (hexString) values of ALL tags saw. NOT just those too many -> MUST BE filtered.
     */
    public List<String> getExcessiveEpcList() {
        // A copy, as the worker thread clears and refills the list on each TooManyTags round.
        synchronized (excessiveEpcList) {
            return new ArrayList<>(this.excessiveEpcList);
        }
    }

    /**
     * @return RSSI (signal quality) which is used as minimum for acceptable tag.
     */
    public int getMinRssi() {
        return minRssi;
    }

    /**
     * Sets how strong signal quality (scaled RSSI value) a tag needs to have, in order to not be ignored WHILE scanning for the nearest.
     * This prevents small bias values from confusing the seeker.
     *
     * @param value Default is 65. Higher value = stronger signal required (in order to be in range).
     */
    public void setMinRssi(int value) {
        // Tags exactly at this value are rejected, because the comparison is strict.
        minRssi = value;
    }

    /**
     * @return How many consecutive rounds without a valid tag are needed before ranging restarts.
     */
    public int getNoValidTagSeenCount() {
        return noValidTagSeenCount;
    }

    /**
     * How many consecutive rounds without a valid tag are needed before NoTags status is reported
     * and ranging for the next tag restarts.
     *
     * @param value default is 8 (lower value = more sensitive)
     */
    public void setNoValidTagSeenCount(int value) {
        noValidTagSeenCount = value;
    }

    /**
     * @return true if running (scanning for nearest tag).
     */
    public boolean isRunning() {
        return isScanning;
    }

    /**
     * @return true if seeker is configured to accept only one tag.
     */
    public boolean getSingleTagOnly() {
        return singleTagOnly;
    }

    /**
     * Defines, whether reader should accept only one tag in field or many.
     * ExcessiveTags list is filled only if this is enabled and more than one tag were present.
     *
     * @param isSingleTagOnly Should only one tag be allowed...if > 1 found: status = TooManyTags
     */
    public void setSingleTagOnly(boolean isSingleTagOnly) {
        singleTagOnly = isSingleTagOnly;
    }
}
