/*
 * Searches the one site at SearchActivity.URL for the text typed in SearchActivity and shows the
 * matching titles in a three-column grid. setOkgoUrl runs on each resume and on each tap of the
 * status layout. It empties arrayList, sends one search request, then sends one detail request per
 * hit. Each detail reply that passes the title and 18+ checks goes to setAdapter, which fills the
 * hashMap field the callback has just replaced, appends it and binds the grid again. Tapping a
 * cell opens PlayerActivity with that title's detail URL.
 */
package com.fenlalor.player.search;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.kongzue.baseokhttp.util.JsonList;
import com.kongzue.baseokhttp.util.JsonMap;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.fenlalor.player.R;
import com.fenlalor.player.app.App;
import com.fenlalor.player.tool.MMKV.UaoanMMKV;
import com.fenlalor.player.tool.RecyclerView.UaoanByRecyclerView;
import com.fenlalor.player.tool.UaoanText;
import com.fenlalor.player.tool.ViewPager2.UaoanBaseFragment;
import com.fenlalor.player.ui.PlayerActivity;
import com.fenlalor.player.ui.SearchActivity;
import com.fenlalor.tools.View.UaoanStatusLayoutView;

import java.util.ArrayList;
import java.util.HashMap;

import me.jingbin.library.ByRecyclerView;
import me.jingbin.library.adapter.BaseByViewHolder;

public class SearchFragment extends UaoanBaseFragment {
    private ByRecyclerView byRecyclerView;
    private UaoanStatusLayoutView uaoanStatusLayoutView;

    private UaoanText uaoanText = new UaoanText();
    private UaoanMMKV mmkv = new UaoanMMKV();
    private UaoanByRecyclerView by = new UaoanByRecyclerView();

    private ArrayList<HashMap<String,Object>> arrayList = new ArrayList<HashMap<String,Object>>();
    /**
     * Each detail callback replaces this with a new map before setAdapter fills it, so each row in
     * arrayList is its own map.
     */
    private HashMap<String,Object> hashMap = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search,container,false);
        byRecyclerView = v.findViewById(R.id.byrecy);
        uaoanStatusLayoutView = v.findViewById(R.id.uaoanStatusLayoutView);
        // Loading stays on screen until a reply calls showNone, showDataVoid or showNull.
        uaoanStatusLayoutView.showLoading();

        // Tapping the status layout shows loading and runs the search again over an emptied list.
        uaoanStatusLayoutView.setOnRootClickListener(new UaoanStatusLayoutView.OnRootClickListener() {
            @Override
            public void onRootClick(View v) {
                uaoanStatusLayoutView.showLoading();
                setOkgoUrl();
            }
        });

        setResume(new OnResume() {
            @Override
            public void onResume() {
                // Unlike a tap, a resume does not show loading first; in both cases setOkgoUrl
                // empties the list itself.
                setOkgoUrl();
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    private void setOkgoUrl(){
        // Clearing here, before the request, means a resume and a tap both start from an empty
        // grid.
        arrayList.clear();
        by.notifyDataSetChanged(byRecyclerView);
        OkGo.<String>get(SearchActivity.URL+"?wd="+Uri.encode(SearchActivity.getEditText()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> r) {
                        // A reply without the text vod_name is taken as no hits and goes to the
                        // else branch.
                        if(r.body().contains("vod_name")){
                            uaoanStatusLayoutView.showNone();
                            JsonMap data = new JsonMap(r.body());
                            JsonList list = data.getList("list");

                            for(int i=0;i<list.size();i++){
                                JsonMap map = list.getJsonMap(i);

                                // Each hit gets its own asynchronous detail request, keyed by
                                // vod_id, so rows arrive in reply order, not in search order.
                                OkGo.<String>get(SearchActivity.URL+"?ac=videolist&ids="+map.getString("vod_id"))
                                        .execute(new StringCallback() {
                                            @Override
                                            public void onSuccess(Response<String> detail) {

                                                hashMap = new HashMap<>();
                                                if(detail.body().contains("vod_name")) {
                                                    JsonMap json = new JsonMap(detail.body());
                                                    // Only the first entry of the detail list is read,
                                                    // since the request names a single id.
                                                    JsonMap vod = json.getList("list").getJsonMap(0);
                                                    // This is a case-sensitive substring test: the query
                                                    // "Moon" keeps "Blue Moon" but drops "blue moon".
                                                    if (vod.getString("vod_name").contains(SearchActivity.getEditText())) {
                                                        // With "18+" set, types listed in App.SEX18_TYPES are
                                                        // excluded.
                                                        if(mmkv.getMMKVBoolean("18+")){
                                                            if(!App.SEX18_TYPES.contains(vod.getString("type_name"))){
                                                                setAdapter(vod);
                                                            }
                                                        }else {
                                                            setAdapter(vod);
                                                        }

                                                    }
                                                }
                                            }
                                            @Override
                                            public void onError(Response<String> r) {
                                                super.onError(r);
                                                // A failed detail request shows the null state only
                                                // while nothing has been collected, so titles
                                                // already listed stay visible.
                                                if (arrayList.isEmpty()) uaoanStatusLayoutView.showNull();
                                            }
                                        });
                            }

                        }else {
                            // Here showDataVoid marks a search that answered with no hits, while
                            // the failed requests in this file use showNull.
                            uaoanStatusLayoutView.showDataVoid();
                        }
                    }

                    @Override
                    public void onError(Response<String> r) {
                        super.onError(r);
                        // After a failed search, tapping the status layout runs setOkgoUrl again.
                        uaoanStatusLayoutView.showNull();

                    }
                });
    }

    /**
     * Writes into the current hashMap field rather than a new map, so it must run right after the
     * detail callback has replaced that field. Every call sets the whole adapter again over the
     * full arrayList with a three-column grid.
     */
    private void setAdapter(JsonMap vod){
        hashMap.put("name", vod.getString("vod_name"));
        hashMap.put("id", vod.getString("vod_id"));
        hashMap.put("imageUrl", vod.getString("vod_pic"));
        hashMap.put("url", SearchActivity.URL+"?ac=videolist&ids="+vod.getString("vod_id"));
        // The label is the title's own type_name, because all results come from one site.
        hashMap.put("type", vod.getString("type_name"));
        arrayList.add(hashMap);
        uaoanStatusLayoutView.showNone();

        by.setAdapter(byRecyclerView, R.layout.item, arrayList, new UaoanByRecyclerView.OnByRecyclerViewAdapter() {
            @Override
            public void bindView(BaseByViewHolder<HashMap<String, Object>> holder, ArrayList<HashMap<String, Object>> data, HashMap<String, Object> item, int position) {
                TextView title = holder.itemView.findViewById(R.id.title);
                TextView wb = holder.itemView.findViewById(R.id.wb);
                ImageView tx = holder.itemView.findViewById(R.id.tx);
                title.setText(data.get(position).get("name").toString());
                wb.setText(data.get(position).get("type").toString());
                // Each cell reads its row through data.get(position), and Glide loads the cover
                // from the stored vod_pic URL.
                Glide.with(getActivity()).load(data.get(position).get("imageUrl").toString()).into(tx);

                holder.itemView.findViewById(R.id.xxbj).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), PlayerActivity.class);
                        // The player receives the full detail URL built in setAdapter, not just
                        // the vod_id.
                        intent.putExtra("url", data.get(position).get("url").toString());
                        getActivity().startActivity(intent);

                    }
                });
            }
        }).setGridLayoutManager(byRecyclerView,3,getActivity());
    }
}
