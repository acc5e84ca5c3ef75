// Stand-in for the Face API REST client (com.microsoft.projectoxford.face.FaceServiceRestClient),
// which no registry serves here. Written from the project's calls: it posts to the endpoint it is
// given, with the subscription key header, through an OkHttp client built by HostSetting.
package com.microsoft.projectoxford.face;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixdevik.blockid.apicluster.HostSetting;
import com.microsoft.projectoxford.face.contract.Face;
import com.microsoft.projectoxford.face.contract.VerifyResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Calls {endpoint}/detect and {endpoint}/verify with header Ocp-Apim-Subscription-Key.
 */
public class FaceServiceRestClient implements FaceServiceClient {
    private static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final String endpoint;
    private final String subscriptionKey;
    private final OkHttpClient client = HostSetting.apply(new OkHttpClient.Builder()).build();
    private final Gson gson = new Gson();

    public FaceServiceRestClient(String endpoint, String subscriptionKey) {
        this.endpoint = endpoint.endsWith("/") ? endpoint : endpoint + "/";
        this.subscriptionKey = subscriptionKey;
    }

    @Override
    public Face[] detect(InputStream imageStream, boolean returnFaceId, boolean returnFaceLandmarks,
                         String[] returnFaceAttributes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = imageStream.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        String url = endpoint + "detect?returnFaceId=" + returnFaceId
                + "&returnFaceLandmarks=" + returnFaceLandmarks;
        if (returnFaceAttributes != null && returnFaceAttributes.length > 0) {
            url += "&returnFaceAttributes=" + String.join(",", returnFaceAttributes);
        }
        return gson.fromJson(post(url, RequestBody.create(bytes.toByteArray(), OCTET_STREAM)), Face[].class);
    }

    @Override
    public VerifyResult verify(UUID faceId1, UUID faceId2) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("faceId1", faceId1.toString());
        body.addProperty("faceId2", faceId2.toString());
        return gson.fromJson(post(endpoint + "verify", RequestBody.create(body.toString(), JSON)), VerifyResult.class);
    }

    /**
     * Posts the body and returns the reply text; a non-2xx reply is thrown as an IOException.
     */
    private String post(String url, RequestBody body) throws IOException {
        Request request = new Request.Builder().url(url)
                .header("Ocp-Apim-Subscription-Key", subscriptionKey == null ? "" : subscriptionKey)
                .post(body).build();
        try (Response response = client.newCall(request).execute()) {
            String text = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                // This stub reports a failed reply as a plain IOException. The Face API client
                // library throws its ClientException for an error reply.
                throw new IOException("Face API " + response.code() + ": " + text);
            }
            return text;
        }
    }
}
