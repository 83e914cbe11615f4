// Replaces OkGo's GetRequest (com.lzy.okgo), which is not served here: runs the GET on OkHttp and hands
// the body text to the callback on the main thread; a failure or a non-2xx answer goes to onError.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Runs the GET on the shared OkHttp client at the address OkGo.resolve gives and posts the result
 * to the main thread; only execute(callback) exists, without the params, headers, tag and cache
 * setters of OkGo's GetRequest.
 */
public class GetRequest<T> {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private final String url;

    public GetRequest(String url) {
        this.url = url;
    }

    public void execute(final StringCallback callback) {
        HttpUrl u = OkGo.resolve(url);
        if (u == null) {
            deliver(callback, new Response<String>(null, 0, new IOException("bad url: " + url)));
            return;
        }
        OkGo.getOkHttpClient().newCall(new Request.Builder().url(u).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, new Response<String>(null, 0, e));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response r) {
                try {
                    String body = r.body().string();
                    deliver(callback, new Response<>(body, r.code(),
                            r.isSuccessful() ? null : new IOException("HTTP " + r.code() + " " + u)));
                } catch (IOException e) {
                    deliver(callback, new Response<String>(null, r.code(), e));
                } finally {
                    r.close();
                }
            }
        });
    }

    private static void deliver(final StringCallback callback, final Response<String> response) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (response.getException() == null) callback.onSuccess(response);
                else callback.onError(response);
            }
        });
    }
}
