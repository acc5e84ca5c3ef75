/*
 * Gson data holder for a JSON object whose keys are given by the SerializedName annotations; each
 * field has a plain setter and getter with no validation or defaults. The nested "aps" object is
 * mapped to Aps, and because both classes implement Serializable the whole object, Aps included,
 * can go through Java serialization.
 */
package com.ixdevik.blockid.qrcodescaning.qrcodemodel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class QrDataResponse implements Serializable {

    /**
     * The JSON key is "ecdsapublickeya" while the field and accessors use other names; Gson goes
     * by the annotation, so renaming the field keeps parsing intact but changing the annotation
     * string does not.
     */
    @SerializedName("ecdsapublickeya")
    private String ecdsapublickeyandroid;

    @SerializedName("clientid")
    private String clientid;

    @SerializedName("aps")
    private Aps aps;

    @SerializedName("apnsimageurl")
    private String apnsimageurl;

    @SerializedName("sessionid")
    private String sessionid;

    @SerializedName("scopes")
    private String scopes;

    @SerializedName("authztype")
    private String authztype;

    public void setEcdsaPublicKey(String ecdsaPublicKey){
        this.ecdsapublickeyandroid = ecdsaPublicKey;
    }
    public String getEcdsaPublicKey(){
        return ecdsapublickeyandroid;
    }

    public void setClientID(String clientID){
        this.clientid = clientID;
    }
    public String getClientID(){
        return clientid;
    }

    public void setAps(Aps aps){
        this.aps = aps;
    }
    public Aps getAps(){
        return aps;
    }

    public void setAPNSImageURL(String apnsImageURL){
        this.apnsimageurl = apnsImageURL;
    }
    public String getAPNSImageURL(){
        return apnsimageurl;
    }

    public void setSessionID(String sessionID){
        this.sessionid = sessionID;
    }
    public String getSessionID(){
        return sessionid;
    }

    public void setScopes(String scopes){
        this.scopes = scopes;
    }
    public String getScopes(){
        return scopes;
    }

    public void setAuthzType(String authzType){
        this.authztype = authzType;
    }
    public String getAuthzType(){
        return authztype;
    }
}
