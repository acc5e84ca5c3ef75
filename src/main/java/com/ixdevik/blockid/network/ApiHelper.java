package com.ixdevik.blockid.network;

import android.content.Context;

import com.ixdevik.blockid.apicluster.RestApiBuilder;

/**
 * Retrofit client for the licence server, built like the SDK's other REST clients.
 */
public class ApiHelper extends RestApiBuilder {

    private ApiHelper(String baseUrl) {
        super(baseUrl);
    }

    public static ApiHelper getInstance(Context context, String baseUrl) {
        // Each call builds a new client; the context is not used.
        return new ApiHelper(baseUrl);
    }
}
