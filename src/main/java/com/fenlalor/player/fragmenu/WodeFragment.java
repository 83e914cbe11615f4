/*
 * Inflates the profile page and wires its four entries. Two open ListActivity with a name extra
 * that selects history or favourites, one opens the download list, and one opens settings.
 */
package com.fenlalor.player.fragmenu;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlalor.player.R;
import com.fenlalor.player.tool.ViewPager2.UaoanBaseFragment;
import com.fenlalor.player.ui.ListActivity;
import com.fenlalor.player.ui.SetUpActivity;
import com.fenlalor.videodownload.VideoDownloadListActivity;

/**
 * The "我的" tab: history, favourites, downloads, settings.
 */
public class WodeFragment extends UaoanBaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wode, container, false);
        v.findViewById(R.id.wode_ls).setOnClickListener(x -> openList("播放历史"));
        v.findViewById(R.id.wode_sc).setOnClickListener(x -> openList("我的收藏"));
        // The download list opens through a helper on a new VideoDownloadListActivity object,
        // which is given the host activity.
        v.findViewById(R.id.wode_down).setOnClickListener(x -> new VideoDownloadListActivity().StartDownloadActivity(requireActivity()));
        v.findViewById(R.id.wode_set).setOnClickListener(x -> startActivity(new Intent(getActivity(), SetUpActivity.class)));
        return v;
    }

    /**
     * ListActivity receives the Chinese label itself as its name extra.
     */
    private void openList(String name) {
        startActivity(new Intent(getActivity(), ListActivity.class).putExtra("name", name));
    }
}
