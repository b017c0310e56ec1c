package com.norrelix.nurutils.seektag;

/**
 * Enumeration for possible statuses of tag-seeker.
 */

public enum SeekStatus {
    /**
     * SeekNearestTag never raises TargetNotSupported. Its Error and Stopped bypass duplicate
     * suppression.
     */
    NoTags,
    TagChanged,
    TooManyTags,
    TagInBlackList,
    Stopped,
    Started,
    Error,
    TargetNotSupported
}
