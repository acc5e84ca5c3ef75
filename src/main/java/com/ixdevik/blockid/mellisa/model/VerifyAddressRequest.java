/*
 * Write-only holder: each setter stores one query value, and no read of the fields is shown.
 */
package com.ixdevik.blockid.mellisa.model;

/**
 * Query fields of the address-verification (Contact Verify) request.
 */
public class VerifyAddressRequest {

    /**
     * Each field holds one query value as a string; a field that is never set stays null.
     */
    private String act;
    private String id;
    private String format;
    private String cols;
    private String opt;
    private String comp;
    private String state;

    public void setAct(String act) {
        this.act = act;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setCols(String cols) {
        this.cols = cols;
    }

    public void setOpt(String opt) {
        this.opt = opt;
    }

    public void setComp(String comp) {
        this.comp = comp;
    }

    public void setState(String state) {
        this.state = state;
    }
}
