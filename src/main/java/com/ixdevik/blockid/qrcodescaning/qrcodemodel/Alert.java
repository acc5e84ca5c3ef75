package com.ixdevik.blockid.qrcodescaning.qrcodemodel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model of the "alert" object inside a QR payload's "aps": the notification's title and body.
 */
public class Alert implements Serializable {
    /**
     * Gson fills both fields from the payload; the class has no accessors.
     */
    @SerializedName("title")
    private String title;

    @SerializedName("body")
    private String body;
}
