package com.pelvatix.verizonidauth.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The "alert" of a QR session's push payload (aps): its title and body text, read by Gson.
 */
public class Alert implements Serializable {

    /**
     * The field names match the JSON keys, and Gson fills these private fields directly.
     */
    @SerializedName("title")
    private String title;

    @SerializedName("body")
    private String body;
}
