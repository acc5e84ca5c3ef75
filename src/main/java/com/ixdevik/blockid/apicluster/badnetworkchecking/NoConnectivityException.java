/*
 * Signals a lost network connection as an IOException whose message is always the same fixed text.
 */
package com.ixdevik.blockid.apicluster.badnetworkchecking;

import java.io.IOException;

@SuppressWarnings("serial")
public class NoConnectivityException extends IOException {
    public NoConnectivityException() {
        super();
    }

    @Override
    public String getMessage() {
        return "No connectivity exception";
    }
}
