/*
 * Loads the category list of the active interface and builds one HomeListFragment page and one tab
 * for each category. A load runs on the first resume and again whenever App.sex is set. The status
 * view shows loading, error or nothing around the request. The static type carries the selected
 * category's id to the pages, and the pager's page callback keeps it current.
 */
package com.fenlalor.player.fragmenu;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import com.fenlalor.player.R;
import com.fenlalor.player.app.App;
import com.fenlalor.player.fragmenu.home.HomeListFragment;
import com.fenlalor.player.tool.MMKV.UaoanMMKV;
import com.fenlalor.player.tool.ViewPager2.UaoanBaseFragment;
import com.fenlalor.player.tool.ViewPager2.UaoanViewPager2;
import com.fenlalor.player.ui.SearchActivity;
import com.fenlalor.tools.View.UaoanStatusLayoutView;
import com.google.android.material.tabs.TabLayout;
import com.kongzue.baseokhttp.util.JsonList;
import com.kongzue.baseokhttp.util.JsonMap;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.ArrayList;

/**
 * The "首页" tab: the active interface's categories (LINK + "?ac=list") as tabs over
 * HomeListFragment pages, and the way into search.
 */
public class HomeFragment extends UaoanBaseFragment {
    /** type_id of the selected category; a HomeListFragment page reads it when it resumes. */
    public static String type = "";

    /**
     * The interface address under App.LINK and the 18+ switch are both read from this store on
     * each load.
     */
    private UaoanMMKV mmkv = new UaoanMMKV();
    /**
     * Kept across reloads, so each new page callback and tab mediator replaces the previous one on
     * the same pager.
     */
    private UaoanViewPager2 vp = new UaoanViewPager2();
    /**
     * Parallel lists: index i of each belongs to tab i, and the page callback and tab titles read
     * them by position.
     */
    private ArrayList<String> ids = new ArrayList<>(), names = new ArrayList<>();
    private UaoanStatusLayoutView statusLayoutView;
    private TabLayout tabLayout;
    private ViewPager2 viewPager2;
    /**
     * False until the first resume has started a load.
     */
    private boolean loaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        tabLayout = view.findViewById(R.id.home_tab);
        viewPager2 = view.findViewById(R.id.home_pager);
        statusLayoutView = view.findViewById(R.id.home_status);
        // A tap on the status view, for example after an error, retries the whole load.
        statusLayoutView.setOnRootClickListener(v -> setOkgoUrl());
        view.findViewById(R.id.home_search).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), SearchActivity.class).putExtra("name", "")));
        // First show, or 18+ changed / interface switched since (App.sex): load from the current LINK.
        setResume(() -> {
            if (!loaded || App.sex) {
                loaded = true;
                // Cleared here so the next resume does not reload again.
                App.sex = false;
                setOkgoUrl();
            }
        });
        return view;
    }

    private void setOkgoUrl() {
        statusLayoutView.showLoading();
        OkGo.<String>get(mmkv.getMMKVString(App.LINK) + "?ac=list").execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // The reply may come after the fragment has left its activity, and touching views
                // then would fail.
                if (!isAdded()) return;
                // Cleared before refilling so a reload does not append to the previous categories.
                ids.clear();
                names.clear();
                JsonList list = new JsonMap(response.body()).getList("class");
                // Example: five classes including 福利, with 18+ on, give four ids and four tabs;
                // with 18+ off, all five stay.
                for (int i = 0; i < list.size(); i++) {
                    JsonMap map = list.getJsonMap(i);
                    // restricted types stay hidden while "18+" is on
                    if (mmkv.getMMKVBoolean("18+") && App.SEX18_TYPES.contains(map.getString("type_name"))) continue;
                    ids.add(map.getString("type_id"));
                    names.add(map.getString("type_name"));
                }
                // An empty class list, or one where every category was filtered out, is shown as
                // an error because no pages can be built.
                if (ids.isEmpty()) {
                    statusLayoutView.showError();
                    return;
                }
                statusLayoutView.showNone();
                // Page 0 resumes after the adapter is set; later pages get theirs in onPageSelected,
                // which the pager calls before it resumes the selected page.
                type = ids.get(0);
                // A fresh page list; the pager's old adapter keeps its own list until the new
                // adapter replaces it.
                vp.newFragment();
                for (int i = 0; i < ids.size(); i++) vp.addFragment(new HomeListFragment());
                vp.setAdapter(viewPager2, getActivity()).setonSlidingevent(viewPager2, new UaoanViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        type = ids.get(position);
                    }
                }).setTabLayoutTitle(viewPager2, tabLayout, (tab, position) -> tab.setText(names.get(position)));
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // Only the status view changes, so ids, names and the pages of an earlier load
                // remain.
                if (isAdded()) statusLayoutView.showError();
            }
        });
    }
}
