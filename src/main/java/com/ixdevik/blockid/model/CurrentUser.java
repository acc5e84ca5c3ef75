package com.ixdevik.blockid.model;

/**
 * The user sent to the server; Gson serialises the fields by name.
 */
public class CurrentUser {

    private String bid;
    /**
     * This is a plain string; the caller decides its format.
     */
    private String timeStamp;

    public void setBid(String bid) {
        this.bid = bid;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }
}
