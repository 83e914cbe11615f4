// Replaces OkGo's StringCallback (com.lzy.okgo), which is not served here: receives the body text on the main thread.
package com.lzy.okgo.callback;

import android.util.Log;

import com.lzy.okgo.model.Response;

public abstract class StringCallback {
    public abstract void onSuccess(Response<String> response);

    /** Called for a failed or non-2xx request; by default logs the cause. */
    public void onError(Response<String> response) {
        Log.w("OkGo", "request failed", response.getException());
    }
}
