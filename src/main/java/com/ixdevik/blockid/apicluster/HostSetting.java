package com.ixdevik.blockid.apicluster;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The one setting that points every host the SDK calls at another server: the system property
 * {@code blockid.standin} (for example {@code http://127.0.0.1:41234}). When it is set, each
 * request keeps its path and query but goes to that server, with its original host in the
 * {@code X-Original-Host} header. Unset, requests go where the code names.
 */
public class HostSetting {

    public static final String PROPERTY = "blockid.standin";

    public static OkHttpClient.Builder apply(OkHttpClient.Builder builder) {
        return builder.addInterceptor(chain -> {
            // The property is read on every request, so setting or clearing it takes effect
            // without rebuilding the clients.
            String target = System.getProperty(PROPERTY);
            Request request = chain.request();
            if (target == null || target.isEmpty()) {
                return chain.proceed(request);
            }
            // HttpUrl.get throws IllegalArgumentException on a malformed value, and the call
            // fails.
            HttpUrl to = HttpUrl.get(target);
            HttpUrl url = request.url().newBuilder()
                    .scheme(to.scheme()).host(to.host()).port(to.port()).build();
            return chain.proceed(request.newBuilder().url(url)
                    .header("X-Original-Host", request.url().host()).build());
        });
    }
}
