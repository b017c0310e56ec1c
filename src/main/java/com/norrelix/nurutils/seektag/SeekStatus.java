package com.norrelix.nurutils.seektag;

/**
 * Enumeration for possible statuses of tag-seeker.
 * SeekNearestTag never raises TargetNotSupported. Its Error and Stopped bypass duplicate
 * suppression.
 */

public enum SeekStatus {
    NoTags,
    TagChanged,
    TooManyTags,
    TagInBlackList,
    Stopped,
    Started,
    Error,
    TargetNotSupported
}
