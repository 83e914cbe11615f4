package com.fenlalor.player.fragmenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import com.fenlalor.player.R;
import com.fenlalor.player.fragmenu.type.TypeListFragment;
import com.fenlalor.player.tool.ViewPager2.UaoanBaseFragment;
import com.fenlalor.player.tool.ViewPager2.UaoanViewPager2;

/**
 * The "分类" tab: 电影 / 电视剧 / 综艺 / 动漫, each a TypeListFragment page.
 */
public class TypeFragment extends UaoanBaseFragment {
    /** List address of the selected tab; a TypeListFragment page reads it when it resumes. */
    public static String url = "";

    private static final String[] CATS = {"movie", "tv", "variety", "anime"};
    private static final String[] NAMES = {"电影", "电视剧", "综艺", "动漫"};
    private UaoanViewPager2 vp = new UaoanViewPager2();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_type, container, false);
        ViewPager2 viewPager2 = view.findViewById(R.id.type_pager);
        String base = getString(R.string.server_url) + "/typelist?cat=";
        // Page 0 resumes with this; later pages get theirs in onPageSelected, before they resume.
        url = base + CATS[0];
        vp.newFragment();
        for (int i = 0; i < CATS.length; i++) vp.addFragment(new TypeListFragment());
        vp.setAdapter(viewPager2, getActivity()).setonSlidingevent(viewPager2, new UaoanViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                url = base + CATS[position];
            }
        }).setTabLayoutTitle(viewPager2, view.findViewById(R.id.type_tab), (tab, position) -> tab.setText(NAMES[position]));
        return view;
    }
}
