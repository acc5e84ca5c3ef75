/*
 * Gson model for the nested "aps" JSON object, holding an Alert under "alert" and a string under
 * "sound"; fields stay null when a key is absent.
 */
package com.ixdevik.blockid.qrcodescaning.qrcodemodel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Aps implements Serializable {
    @SerializedName("alert")
    private Alert alert;

    @SerializedName("sound")
    private String sound;

    public void setAlert(Alert alert){
        this.alert = alert;
    }
    public Alert getAlert(){
        return alert;
    }

    public void setSound(String sound){
        this.sound = sound;
    }
    public String getSound() {
        return this.sound;
    }
}
