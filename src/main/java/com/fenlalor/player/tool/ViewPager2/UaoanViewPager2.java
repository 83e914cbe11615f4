package com.fenlalor.player.tool.ViewPager2;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;

/**
 * Chainable ViewPager2 helper over a list of fragment pages.
 */
public class UaoanViewPager2 {
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private ViewPager2.OnPageChangeCallback callback;
    private TabLayoutMediator mediator;

    /** Starts a new page list (an adapter already set keeps its own). */
    public UaoanViewPager2 newFragment() {
        fragments = new ArrayList<>();
        return this;
    }

    public UaoanViewPager2 addFragment(Fragment fragment) {
        fragments.add(fragment);
        return this;
    }

    public UaoanViewPager2 setAdapter(ViewPager2 vp, FragmentActivity activity) {
        final ArrayList<Fragment> list = fragments;
        vp.setAdapter(new FragmentStateAdapter(activity) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                return list.get(position);
            }

            @Override
            public int getItemCount() {
                return list.size();
            }
        });
        return this;
    }

    /** Turns off swiping between pages. */
    public UaoanViewPager2 setNoScroll(ViewPager2 vp) {
        vp.setUserInputEnabled(false);
        return this;
    }

    public UaoanViewPager2 setOffscreenPageLimit(ViewPager2 vp, int limit) {
        vp.setOffscreenPageLimit(limit > 0 ? limit : ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT);
        return this;
    }

    /** Jumps to the page without animation. */
    public UaoanViewPager2 setCurrentItems(ViewPager2 vp, int item) {
        vp.setCurrentItem(item, false);
        return this;
    }

    /** Scrolls smoothly to the page. */
    public UaoanViewPager2 setCurrentItem(ViewPager2 vp, int item) {
        vp.setCurrentItem(item);
        return this;
    }

    public int getCurrentItems(ViewPager2 vp) {
        return vp.getCurrentItem();
    }

    /** Listens to page changes; a later call (new search, reload) replaces the earlier callback. */
    public UaoanViewPager2 setonSlidingevent(ViewPager2 vp, OnPageChangeCallback callback) {
        if (this.callback != null) vp.unregisterOnPageChangeCallback(this.callback);
        vp.registerOnPageChangeCallback(this.callback = callback);
        return this;
    }

    /** Binds the tabs to the pager, in place of an earlier binding; titles come from the mediator. */
    public UaoanViewPager2 setTabLayoutTitle(ViewPager2 vp, TabLayout tabLayout, OnTabLayoutMediator m) {
        if (mediator != null) mediator.detach();
        mediator = new TabLayoutMediator(tabLayout, vp, (tab, position) -> m.setText(tab, position));
        mediator.attach();
        return this;
    }

    public abstract static class OnPageChangeCallback extends ViewPager2.OnPageChangeCallback {
    }

    public interface OnTabLayoutMediator {
        void setText(TabLayout.Tab tab, int position);
    }
}
