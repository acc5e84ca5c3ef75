/*
 * Gson target for a reply carrying "did", "phoneNumber" and "retMsg" keys, exposed read-only
 * through getters.
 */
package com.pelvatix.verizonidauth.model;

import com.google.gson.annotations.SerializedName;

public class RegistrationResponse {
    @SerializedName("did")
    private String did;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getRetMsg() {
        return retMsg;
    }

    public String getdid() {
        return did;
    }

    @SerializedName("phoneNumber")
    private String phoneNumber;

    @SerializedName("retMsg")
    private String retMsg;

    /**
     * Builds a bracketed debug string; a missing field shows as the text null, e.g.
     * ['phoneNumber':null,'retMsg':ok,'did':null].
     */
    public String getString() {
        return "['phoneNumber':"+phoneNumber+",'retMsg':"+retMsg+",'did':"+did+"]";
    }
}
