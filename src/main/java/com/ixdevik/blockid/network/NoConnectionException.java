package com.ixdevik.blockid.network;

/**
 * Thrown when a call needs the network and none is connected.
 */
public class NoConnectionException extends RuntimeException {

    /**
     * Unchecked, so call sites need not declare it.
     */
    public NoConnectionException(String message) {
        super(message);
    }
}
