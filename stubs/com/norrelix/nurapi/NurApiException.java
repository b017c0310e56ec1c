// Stand-in for the reader's driver library NurApi, which can't be had here.
package com.norrelix.nurapi;

/**
 * Error raised by a reader call, with the reader's error code.
 */
public class NurApiException extends Exception {
    /**
     * Error code of the failed call.
     */
    public int error;

    public NurApiException(String message, int error) {
        super(message);
        this.error = error;
    }
}
