package com.pelmera.utils;

import android.content.Context;
import android.util.Log;

import com.player.activities.MyApplication;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * GET requests through one shared OkHttpClient whose responses are cached on disk, in the
 * "http_cache" folder of the app's cache dir (10 MB).
 */
public class CachedHttpClient {

    private static final long CACHE_SIZE = 10 * 1024 * 1024;
    private static OkHttpClient client;

    private String url;

    public CachedHttpClient setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * The caller must close the response. Throws when no URL is set or the request fails.
     */
    public Response execute() throws IOException {
        if (url == null) {
            throw new IllegalStateException("no url set");
        }
        Request request = new Request.Builder().url(url).get().build();
        return getClient().newCall(request).execute();
    }

    /**
     * Built on first use. Without a usable cache dir the client works without a cache.
     */
    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            try {
                Context context = MyApplication.getInstance();
                builder.cache(new Cache(new File(context.getCacheDir(), "http_cache"), CACHE_SIZE));
            } catch (Exception e) {
                Log.w("CachedHttpClient", "no disk cache", e);
            }
            client = builder.build();
        }
        return client;
    }
}
