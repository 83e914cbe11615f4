// Replaces OkGo (com.lzy.okgo), which is not served here: GET requests on OkHttp (served), callbacks on
// the main thread. setHostRewrite is a hook for the start and the tests only (sends an outside host to
// the local stub server).
package com.lzy.okgo;

import com.lzy.okgo.request.GetRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class OkGo {
    private static final OkHttpClient client = new OkHttpClient();
    private static final Map<String, HttpUrl> rewrites = new ConcurrentHashMap<>();

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }

    public static OkHttpClient getOkHttpClient() {
        return client;
    }

    /** Requests to host go to baseUrl's scheme, host and port instead (path and query kept); null ends that. */
    public static void setHostRewrite(String host, String baseUrl) {
        if (baseUrl == null) rewrites.remove(host);
        else rewrites.put(host, HttpUrl.get(baseUrl));
    }

    /** The address actually fetched for url (null when url is not a valid http(s) address). */
    public static HttpUrl resolve(String url) {
        HttpUrl u = url == null ? null : HttpUrl.parse(url);
        HttpUrl b = u == null ? null : rewrites.get(u.host());
        return b == null ? u : u.newBuilder().scheme(b.scheme()).host(b.host()).port(b.port()).build();
    }
}
