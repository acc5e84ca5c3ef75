/*
 * Plain holder of an Alert and a sound string that Gson fills from the JSON keys "alert" and
 * "sound"; the accessors just store and return them, with no checks.
 */
package com.pelvatix.verizonidauth.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Aps implements Serializable {
    /**
     * Getter and setter for Sound and Alert
     */
    @SerializedName("alert")
    private Alert alert;

    public void setAlert(Alert alert){
        this.alert = alert;
    }

    public Alert getAlert(){
        return alert;
    }

    @SerializedName("sound")
    private String sound;

    public void setSound(String sound){
        this.sound = sound;
    }

    public String getSound(){
        return sound;
    }
}
