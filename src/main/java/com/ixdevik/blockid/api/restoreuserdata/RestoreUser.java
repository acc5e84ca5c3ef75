package com.ixdevik.blockid.api.restoreuserdata;

/**
 * The restore request; Gson serialises the fields by name.
 */
public class RestoreUser {

    /**
     * Serialised under the key "bid", so renaming the field changes the request JSON.
     */
    private String bid;

    public void setBid(String bid) {
        this.bid = bid;
    }
}
