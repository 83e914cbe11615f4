/*
 * Shows one of four status panels over the screen's content, or hides itself completely. The
 * constructor inflates the panels, stores them in an array indexed by state and starts in the
 * loading state. Each public show method passes an index to show, and -1 hides the whole view. A
 * tap on the pressedlinear area goes to the listener, if one is set.
 */
package com.fenlalor.tools.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.fenlalor.tools.R;

/**
 * A status cover over a screen's content: loading, error, empty, nothing found; showNone hides it
 * so the content shows. A tap on the status calls the root click listener (retry).
 */
public class UaoanStatusLayoutView extends FrameLayout {
    /**
     * Index 0 is loading, 1 error, 2 empty data and 3 null, in the same order as the ids the
     * constructor fills in.
     */
    private final View[] states = new View[4];
    private OnRootClickListener listener;

    public UaoanStatusLayoutView(Context context) {
        this(context, null);
    }

    public UaoanStatusLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.sample_uaoan_status_layout_view, this);
        int[] ids = {R.id.void_no, R.id.void_wifi, R.id.void_void, R.id.void_null};
        for (int i = 0; i < 4; i++) states[i] = findViewById(ids[i]);
        findViewById(R.id.pressedlinear).setOnClickListener(v -> {
            if (listener != null) listener.onRootClick(v);
        });
        showLoading();
    }

    private void show(int state) {
        // For 0..3 only the matching panel stays visible; for -1 no index matches, so every panel
        // is GONE and the view hides itself.
        for (int i = 0; i < 4; i++) states[i].setVisibility(i == state ? VISIBLE : GONE);
        setVisibility(state < 0 ? GONE : VISIBLE);
    }

    public void showLoading() {
        show(0);
    }

    public void showNone() {
        show(-1);
    }

    public void showError() {
        show(1);
    }

    public void showDataVoid() {
        show(2);
    }

    public void showNull() {
        show(3);
    }

    public void setOnRootClickListener(OnRootClickListener listener) {
        this.listener = listener;
    }

    public interface OnRootClickListener {
        void onRootClick(View view);
    }
}
