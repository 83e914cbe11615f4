/*
 * Builds a custom AlertDialog from an inflated layout through a fluent chain. Dialog(activity)
 * must come first, because it creates the view, the content area and the dialog that every later
 * setter writes into, and show() ends the chain. Message text and caller views stack in the
 * content LinearLayout in call order. A button is made visible only when its listener is set.
 * setLoadingDialog stands apart and builds its own separate dialog.
 */
package com.fenlalor.player.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlalor.videodownload.R;

/**
 * The app's dialog (layout dialog_uaoan_layout): title, message, added views and up to two
 * buttons; calls chain until show(). Also the loading dialog (layout loading_dialog).
 */
public class UaoanDialog {
    private Activity activity;
    private View view;
    private LinearLayout layout;
    private AlertDialog dialog;

    /**
     * Each call replaces the previous view and dialog, so one instance holds one dialog at a time.
     */
    public UaoanDialog Dialog(Activity activity) {
        this.activity = activity;
        view = LayoutInflater.from(activity).inflate(R.layout.dialog_uaoan_layout, null);
        layout = view.findViewById(R.id.layout);
        dialog = new AlertDialog.Builder(activity).setView(view).create();
        return this;
    }

    public UaoanDialog setTitle(String title) {
        TextView t = view.findViewById(R.id.title);
        t.setText(title);
        t.setVisibility(View.VISIBLE);
        return this;
    }

    public UaoanDialog setMessage(String message) {
        TextView t = new TextView(activity);
        t.setText(message);
        t.setTextColor(Color.BLACK);
        t.setTextSize(15);
        // -2 is WRAP_CONTENT, so the message takes the height its text needs.
        return addView(t, -2);
    }

    /** Lets the caller fill the content area (passed as the view) through addView. */
    public UaoanDialog addView(OnViewLayout l) {
        l.onView(layout, this);
        return this;
    }

    /** Adds v to the content area, full width, heightDp high (-2: its own height). */
    public UaoanDialog addView(View v, int heightDp) {
        // -1 is MATCH_PARENT. Any other height is converted from dp to pixels; for example, 120 at
        // density 2.0 gives 240 px.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, heightDp == -2 ? -2
                : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, activity.getResources().getDisplayMetrics()));
        // This margin is in raw pixels, not dp.
        p.topMargin = 8;
        layout.addView(v, p);
        return this;
    }

    public UaoanDialog setOnNOClickListener(String text, OnNOClickListener l) {
        // The click hands the AlertDialog to the listener, which decides whether to dismiss it;
        // nothing here closes the dialog.
        button(R.id.no, R.id.no_text, text).setOnClickListener(v -> l.onClick(v, dialog));
        return this;
    }

    public UaoanDialog setOnOKClickListener(String text, OnOKClickListener l) {
        button(R.id.ok, R.id.ok_text, text).setOnClickListener(v -> l.onClick(v, dialog));
        return this;
    }

    private View button(int id, int textId, String text) {
        ((TextView) view.findViewById(textId)).setText(text);
        View b = view.findViewById(id);
        b.setVisibility(View.VISIBLE);
        return b;
    }

    public AlertDialog show() {
        dialog.show();
        // Clears the window's default background, so only the inflated layout is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /** Shows a non-cancelable loading dialog, then hands it and its text to l. */
    public void setLoadingDialog(Activity activity, OnLoadingDialog l) {
        View v = LayoutInflater.from(activity).inflate(R.layout.loading_dialog, null);
        // setCancelable(false) blocks back presses and outside taps. Only the caller's onKey and
        // the dialog handed to onCreate can close it.
        AlertDialog d = new AlertDialog.Builder(activity).setView(v).setCancelable(false)
                .setOnKeyListener((di, keyCode, event) -> {
                    l.onKey(di, keyCode, event);
                    // Returning false leaves the key to the dialog's normal handling after the
                    // caller has seen it.
                    return false;
                }).create();
        d.show();
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Runs after show, so the caller gets a live dialog and can update the loading text at
        // once.
        l.onCreate(d, v.findViewById(R.id.title));
    }

    public interface OnNOClickListener {
        void onClick(View view, AlertDialog dialog);
    }

    public interface OnOKClickListener {
        void onClick(View view, AlertDialog dialog);
    }

    public interface OnViewLayout {
        void onView(View view, UaoanDialog dialog);
    }

    public interface OnLoadingDialog {
        void onCreate(AlertDialog dialog, TextView textView);

        void onKey(DialogInterface dialog, int keyCode, KeyEvent event);
    }
}
