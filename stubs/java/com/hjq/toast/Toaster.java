// Replaces Toaster (com.hjq.toast), which is not served here: shows a plain android.widget.Toast on the main thread.
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class Toaster {
    private static Application app;

    public static void init(Application application) {
        app = application;
    }

    /** Shows the text of any value; does nothing before init. */
    public static void show(final Object text) {
        if (app == null) return;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, String.valueOf(text), Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }
}
