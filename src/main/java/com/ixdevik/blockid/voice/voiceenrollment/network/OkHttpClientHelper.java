/*
 * Builds OkHttp clients with a disk cache in the app's cache directory, five-minute connect and
 * read timeouts, and optional header logging. The one-argument overload always turns logging on.
 */
package com.ixdevik.blockid.voice.voiceenrollment.network;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class OkHttpClientHelper {
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes, the most the http_cache directory may hold.
     */
    private static final int DISK_CACHE_SIZE = 50 * 1024 * 1024; // 50MB;

    private OkHttpClientHelper() {
    }

    static OkHttpClient provideOkHttpClient(Context context) {
        return provideOkHttpClient(context, true);
    }

    @NonNull
    static OkHttpClient provideOkHttpClient(Context context, boolean log) {
        File cacheDir = new File(context.getCacheDir(), "http_cache");
        Cache cache = new Cache(cacheDir, DISK_CACHE_SIZE);
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .cache(cache);


        // Five minutes applies to opening the connection and to each wait for data, so a stalled
        // call can hang that long before failing.
        builder.connectTimeout(5, TimeUnit.MINUTES);
        builder.readTimeout(5, TimeUnit.MINUTES);

        if (log) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // HEADERS level logs request and response lines and headers but no bodies; the
            // subscription key header is logged redacted.
            logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            logging.redactHeader("Ocp-Apim-Subscription-Key");
            builder.addInterceptor(logging);
        }

        return builder.build();
    }

}
