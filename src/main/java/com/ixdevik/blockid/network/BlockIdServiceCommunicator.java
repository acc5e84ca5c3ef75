/*
 * Retrofit sends licenseCheck as a POST of the JSON body, with the tenant id in the X-TenantID
 * header.
 */
package com.ixdevik.blockid.network;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Licence server API.
 */
public interface BlockIdServiceCommunicator {

    @POST("licenseCheck")
    Call<JsonObject> licenseCheck(@Header("X-TenantID") String header, @Body JsonObject body);
}
