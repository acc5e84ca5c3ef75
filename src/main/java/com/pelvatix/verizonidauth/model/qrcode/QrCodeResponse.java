/*
 * Gson-mapped reply holding a public key string, client and session identifiers, scopes, an
 * authorization type, an image URL string and a nested Aps object. Every value is stored as
 * received, and each accessor pair only reads or writes one field. The class and Aps both
 * implement Serializable.
 */
package com.pelvatix.verizonidauth.model.qrcode;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.verizonidauth.model.Aps;

import java.io.Serializable;

public class QrCodeResponse implements Serializable {

    /**
     * Getter and setter for all feilds
     */
    @SerializedName("ecdsapublickeya")
    private String ecdsapublickeyandroid;

    /**
     * The JSON key is "ecdsapublickeya", while the field and accessor names differ from it;
     * renaming the field leaves Gson parsing intact, but changing the annotation value breaks it.
     */
    public void setEcdsaPublicKey(String ecdsaPublicKeyAndroid){
        this.ecdsapublickeyandroid = ecdsaPublicKeyAndroid;
    }

    public String getEcdsaPublicKey(){
        return ecdsapublickeyandroid;
    }

    @SerializedName("clientid")
    private String clientid;

    public void setClientID(String clientID){
        this.clientid = clientID;
    }

    public String getClientID(){
        return clientid;
    }

    /**
     * The nested object under "aps" is parsed into an Aps, which reads its own "alert" and "sound"
     * keys; the field stays null when the key is absent.
     */
    @SerializedName("aps")
    private Aps aps;

    public void setAps(Aps aps){
        this.aps = aps;
    }

    public Aps getAps(){
        return aps;
    }

    @SerializedName("apnsimageurl")
    private String apnsimageurl;

    public void setAPNSImageURL(String aPNSImageURL){
        this.apnsimageurl = aPNSImageURL;
    }

    public String getAPNSImageURL(){
        return apnsimageurl;
    }

    @SerializedName("sessionid")
    private String sessionid;

    public void setSessionID(String sessionID){
        this.sessionid = sessionID;
    }

    public String getSessionID(){
        return sessionid;
    }

    @SerializedName("scopes")
    private String scopes;

    public void setScopes(String scopes){
        this.scopes = scopes;
    }

    public String getScopes(){
        return scopes;
    }

    @SerializedName("authztype")
    private String authztype;

    public void setAuthzType(String authzType){
        this.authztype = authzType;
    }

    public String getAuthzType(){
        return this.authztype;
    }
}
