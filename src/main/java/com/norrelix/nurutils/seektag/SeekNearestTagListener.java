package com.norrelix.nurutils.seektag;

/**
 * A slow handler delays the next inventory round, since both run on one thread.
 */
public interface SeekNearestTagListener {
    /**
     * Called when the seeker status changes. Called from the seeker's worker thread.
     */
    void onStatusChanged(NearestTagChangeEventArgs args);
}
