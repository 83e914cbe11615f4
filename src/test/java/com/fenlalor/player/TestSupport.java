package com.fenlalor.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lzy.okgo.OkGo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Shared by the tests and the start: the stub server of stubs/server on the port that
 * R.string.server_url names, and a main looper that runs while the app waits for the network.
 */
public final class TestSupport {
    public static final String BASE = "http://127.0.0.1:8765";
    private static boolean started;

    private TestSupport() {
    }

    /** Starts the stub server once per JVM; one already listening there (the start's) is used as it is. */
    public static synchronized void startServer() throws IOException {
        if (!started) {
            try {
                StubServer.start(8765, new File("stubs/server"));
            } catch (BindException e) {
                // the README's start command runs one already
            }
            started = true;
        }
        rewriteOutsideHosts();
        wifi();
    }

    /** The host's network is Wi-Fi (Robolectric's default is mobile data, where the player first asks). */
    public static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** SearchActivity's hot-search and suggestion hosts go to the stub server. */
    public static void rewriteOutsideHosts() {
        OkGo.setHostRewrite("node.video.qq.com", BASE);
        OkGo.setHostRewrite("appvideo.xiaodutv.com", BASE);
    }

    /** Runs the main looper until the condition holds, or fails after ms milliseconds. */
    public static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(20);
        }
    }

    /** Runs the main looper for about ms milliseconds. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Waits for the next activity that the app starts and creates it as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T nextActivity(long ms) throws ClassNotFoundException {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, ms);
        Class<T> type = (Class<T>) Class.forName(next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** The texts of the shown TextViews under view, one a line. */
    public static String texts(View view) {
        return texts(view, false);
    }

    /** The same, onScreen: only those inside the window (not on pages beside the one shown). */
    public static String texts(View view, boolean onScreen) {
        StringBuilder out = new StringBuilder();
        if (view.isShown() && (!onScreen || view.getGlobalVisibleRect(new Rect()))
                && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i), onScreen));
            }
        }
        return out.toString();
    }

    /** The clickable view (itself or an ancestor) of the first shown text under v; null when none. */
    public static View tap(View v, String text) {
        if (v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            while (!v.isClickable()) v = (View) v.getParent();
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = tap(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** The window of the dialog shown last. */
    public static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
