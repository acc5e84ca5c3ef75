/*
 * Retrofit interface that declares the POST endpoints; each method returns an unstarted Call for
 * the caller to enqueue or execute. Annotated paths are relative and resolve against the base URL
 * of the Retrofit instance that creates the service. Methods with a bare @POST take the whole
 * target from their @Url argument. Most send the tenant in an X-TenantID header, while
 * getQRCodeJsonData and updateUser take a header map.
 */
package com.ixdevik.blockid.apicluster;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface ServiceInteractor {

    @POST
    Call<JsonObject> getQrCodeLoginResponse(@Url String authenticationToken, @Header("X-TenantID") String tenantValue, @Body JsonObject jsonObject);

    @POST(ServiceName.getServerPublicKey)
    Call<JsonObject> getServerPublicKey(@Header("X-TenantID") String tenantValue, @Body JsonObject jsonObject);

    @POST
    Call<JsonObject> getQRCodeJsonData(@HeaderMap LinkedHashMap<String, String> apiKeyMap, @Url String authenticationToken, @Body JsonObject jsonObject);

    /**
     * There is no body parameter, so this POST carries an empty body.
     */
    @POST(ServiceName.androidVersion)
    Call<JsonObject> getLatestOSversion(@Header("X-TenantID") String tenantValue);

    @POST(ServiceName.getPhoneNumber)
    Call<JsonObject> getPhoneNumber(@Header("X-TenantID") String tenantValue, @Body JsonObject jsonObject);

    @POST(ServiceName.initiatePhoneNumber)
    Call<JsonObject> initiatePhoneNumber(@Header("X-TenantID") String tenantValue, @Body JsonObject jsonObject);

    @POST(ServiceName.sendPhoneNumber)
    Call<JsonObject> sendPhoneNumber(@Header("X-TenantID") String tenantValue, @Body JsonObject jsonObject);

    /**
     * The path argument replaces {default}, giving "emailvalidate/" plus that value. Retrofit
     * URL-encodes the value because encoded is not set.
     */
    @POST(ServiceName.emailValidate + "/" + "{default}")
    Call<JsonObject> postEmailValidate(@Header("X-TenantID") String tenantValue, @Path("default") String path, @Body JsonObject jsonObject);

    @POST
    Call<JsonObject> getEULAJsonData(@Url String baseUrl, @Body JsonObject jsonObject);

    @POST(ServiceName.registerUser)
    Call<JsonObject> registerUser(@Header("X-TenantID") String tenantValue, @Body JsonObject jsonObject);

    @POST(ServiceName.registerDidObject)
    Call<JsonObject> updateUser(@HeaderMap LinkedHashMap<String, String> apiKeyMap, @Body JsonObject jsonObject);

    @POST(ServiceName.restoreUser)
    Call<JsonObject> restoreUserData(@Header("X-TenantID") String tenantValue, @Body JsonObject jsonObject);

    @POST(ServiceName.cloudOtpSession)
    Call<JsonObject> cloudOTPSession(@Header("X-TenantID") String tenantValue, @Body JsonObject jsonObject);

}
