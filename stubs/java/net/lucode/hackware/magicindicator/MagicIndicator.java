// Replaces MagicIndicator (net.lucode.hackware.magicindicator), which is not served here. Only
// what UaoanMagicIndicator needs, in place of the library's navigator and adapter classes: a
// horizontally scrollable strip of title tabs (setTitles), the selected one in its colour and
// bold, moved by onPageSelected (as in the library); a tap on a tab calls the click listener.
package net.lucode.hackware.magicindicator;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class MagicIndicator extends FrameLayout {

    public interface OnTitleClickListener {
        void onTitleClick(int index);
    }

    private final HorizontalScrollView scroll;
    private final LinearLayout strip;
    private int normalColor, selectedColor;

    public MagicIndicator(Context context) {
        this(context, null);
    }

    public MagicIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context);
        scroll.addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** One tab per title; selected is the tab shown as selected. */
    public void setTitles(List<String> titles, int normalColor, int selectedColor, int selected, final OnTitleClickListener listener) {
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
        strip.removeAllViews();
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < titles.size(); i++) {
            final int index = i;
            TextView t = new TextView(getContext());
            t.setText(titles.get(i));
            t.setGravity(Gravity.CENTER);
            t.setPadding(pad, 0, pad, 0);
            t.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onTitleClick(index);
                }
            });
            strip.addView(t, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        onPageSelected(selected);
    }

    public void onPageSelected(int position) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView t = (TextView) strip.getChildAt(i);
            t.setTextColor(i == position ? selectedColor : normalColor);
            t.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
        }
        final View tab = strip.getChildAt(position);
        if (tab != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    scroll.smoothScrollTo(tab.getLeft() - (scroll.getWidth() - tab.getWidth()) / 2, 0);
                }
            });
        }
    }
}
