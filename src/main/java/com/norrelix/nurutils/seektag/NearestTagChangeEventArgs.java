/*
 * Immutable event record handed to each seek listener, pairing the new status with the tag that
 * caused it and a message, all fixed at construction.
 */
package com.norrelix.nurutils.seektag;

import com.norrelix.nurapi.NurTag;

public final class NearestTagChangeEventArgs {

    private final NurTag tagSeen;

    private final SeekStatus seekStatus;

    private final String msg;

    /**
     * The seeker passes a null tag except for TagChanged and TagInBlackList.
     */
    public NearestTagChangeEventArgs(SeekStatus seekStatus, NurTag tagSeen, String msg) {
        this.seekStatus = seekStatus;
        this.tagSeen = tagSeen; //Tag which triggered event.
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    public SeekStatus getSeekStatus() {
        return seekStatus;
    }

    public NurTag getTagSeen() {
        return tagSeen;
    }
}
