/*
 * Declares the voice-profile HTTP calls for Retrofit, which builds the implementation. The calls
 * list phrases, create, fetch, list and delete profiles, and upload an enrollment as a multipart
 * part. Paths have no leading slash, so Retrofit appends them to the base URL's path. Every
 * request sends the same fixed subscription-key header, and each method returns a Call that does
 * nothing until executed or enqueued.
 */
package com.ixdevik.blockid.voice.voiceenrollment.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixdevik.blockid.voice.voiceenrollment.model.PhraseListResponse;
import com.ixdevik.blockid.voice.voiceenrollment.model.VeryfiedProfileResponse;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public interface BlockIdServiceCommunicator {

    @GET(RestApiServiceName.verificationPhrases)
    @Headers("Ocp-Apim-Subscription-Key:YOUR_SUBSCRIPTION_KEY")
    Call<List<PhraseListResponse>> getPhraseResponse(@QueryMap Map<String, String> queryParameters);

    /**
     * The profile id fills the {profileID} segment and is URL-encoded by default.
     */
    @DELETE(RestApiServiceName.verificationProfiles + "/{profileID}")
    @Headers("Ocp-Apim-Subscription-Key:YOUR_SUBSCRIPTION_KEY")
    Call<JsonObject> deleteProfile(@Path("profileID") String profileId);

    @POST(RestApiServiceName.verificationProfiles)
    @Headers("Ocp-Apim-Subscription-Key:YOUR_SUBSCRIPTION_KEY")
    Call<JsonObject> createProfile(@Body JsonObject bodyObject);

    /**
     * The single part is sent as the whole multipart body, and the reply is kept as a raw
     * ResponseBody.
     */
    @POST(RestApiServiceName.verificationProfiles + "/{profileID}/enroll")
    @Headers("Ocp-Apim-Subscription-Key:YOUR_SUBSCRIPTION_KEY")
    @Multipart
    Call<ResponseBody> enrollVoice(@Path("profileID") String profileId, @Part MultipartBody.Part part);

    @GET(RestApiServiceName.verificationProfiles + "/{profileID}")
    @Headers("Ocp-Apim-Subscription-Key:YOUR_SUBSCRIPTION_KEY")
    Call<VeryfiedProfileResponse> getProfileVerificaton(@Path("profileID") String profileId);

    @GET(RestApiServiceName.verificationProfiles)
    @Headers("Ocp-Apim-Subscription-Key:YOUR_SUBSCRIPTION_KEY")
    Call<JsonArray> getProfiles();
}
