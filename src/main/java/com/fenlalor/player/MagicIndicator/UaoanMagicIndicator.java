package com.fenlalor.player.MagicIndicator;

import android.content.Context;
import android.graphics.Color;

import androidx.viewpager2.widget.ViewPager2;

import net.lucode.hackware.magicindicator.MagicIndicator;

import java.util.ArrayList;

/**
 * The play sources' tab strip of the play page: one tab per title, bound both ways to the pager
 * (a tap shows that page, a page change moves the selection).
 */
public class UaoanMagicIndicator {

    public static void setTabLayout(final MagicIndicator tabs, final ViewPager2 pager, ArrayList<String> titles, Context context) {
        tabs.setTitles(titles, Color.GRAY, Color.RED, pager.getCurrentItem(), new MagicIndicator.OnTitleClickListener() {
            @Override
            public void onTitleClick(int index) {
                pager.setCurrentItem(index);
            }
        });
        // A repeated call (the page loads again) replaces the callback of the earlier one.
        if (tabs.getTag() instanceof ViewPager2.OnPageChangeCallback) {
            pager.unregisterOnPageChangeCallback((ViewPager2.OnPageChangeCallback) tabs.getTag());
        }
        ViewPager2.OnPageChangeCallback callback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                tabs.onPageSelected(position);
            }
        };
        tabs.setTag(callback);
        pager.registerOnPageChangeCallback(callback);
    }
}
