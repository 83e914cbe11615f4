/*
 * Searches every site picked in the "all" setting for the text typed in SearchActivity and shows
 * the matching titles in a three-column grid. Each resume clears the results and calls setOkgoUrl,
 * which sends one search request per picked site. Every hit in a search reply starts a detail
 * request, and each detail reply that passes the title and 18+ checks goes to setAdapter.
 * setAdapter fills the hashMap field that the detail callback has just replaced, appends it to
 * arrayList and binds the grid again. Tapping a cell opens PlayerActivity with that title's detail
 * URL.
 */
package com.fenlalor.player.search;

import android.content.Intent;
import android.graphics.Color;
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
import java.util.Arrays;
import java.util.HashMap;

import me.jingbin.library.ByRecyclerView;
import me.jingbin.library.adapter.BaseByViewHolder;

public class SearchAllFragment extends UaoanBaseFragment {
    private ByRecyclerView byRecyclerView;
    private UaoanStatusLayoutView uaoanStatusLayoutView;

    private UaoanText uaoanText = new UaoanText();
    private UaoanMMKV mmkv = new UaoanMMKV();
    private UaoanByRecyclerView by = new UaoanByRecyclerView();

    /**
     * Collects results from all sites and all detail replies. Entries are appended here, and
     * cleared when a resume runs the search again.
     */
    private ArrayList<HashMap<String,Object>> arrayList = new ArrayList<HashMap<String,Object>>();
    /**
     * The detail callback replaces this with a new map before calling setAdapter; without that
     * step every row in arrayList would be the same map object.
     */
    private HashMap<String,Object> hashMap = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_searchall,container,false);
        byRecyclerView = v.findViewById(R.id.byrecy);
        uaoanStatusLayoutView = v.findViewById(R.id.uaoanStatusLayoutView);
        // Loading stays on screen until a reply calls showNone or showNull, or setup fails and
        // calls showError.
        uaoanStatusLayoutView.showLoading();
        setResume(new OnResume() {
            @Override
            public void onResume() {
                // Clearing before the new requests keeps titles from the last query apart from the
                // new ones, and the notify makes the grid drop its old rows.
                arrayList.clear();
                by.notifyDataSetChanged(byRecyclerView);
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
        try {
            // Spaces are removed and the value is split on commas, so a site matches only when its
            // api string equals an entry exactly.
            String[] apis = uaoanText.qc(mmkv.getMMKVString("all"), "[","]").replace(" ", "").split(",");

            // The site catalogue is the JSON stored under App.LINK_ALL; each entry in sites.data
            // gives a site's name and api.
            JsonMap json = new JsonMap(mmkv.getMMKVString(App.LINK_ALL));
            JsonList list = json.getJsonMap("sites").getList("data");

            for(int i=0;i< list.size();i++){
                JsonMap map = list.getJsonMap(i);
                // Only an api listed whole is searched.
                if(Arrays.asList(apis).contains(map.getString("api"))){
                    // The query is URL-encoded and sent as wd. The request is asynchronous, so
                    // this loop ends before any reply arrives.
                    OkGo.<String>get(map.getString("api")+"?wd="+Uri.encode(SearchActivity.getEditText()))
                            .execute(new StringCallback() {
                                @Override
                                public void onSuccess(Response<String> r) {
                                    // A reply without the text vod_name changes nothing on screen,
                                    // so one site with no hits does not replace the state set by
                                    // another.
                                    if(r.body().contains("vod_name")){
                                        uaoanStatusLayoutView.showNone();
                                        JsonMap data = new JsonMap(r.body());
                                        JsonList list = data.getList("list");

                                        for(int j=0;j<list.size();j++){
                                            JsonMap maps = list.getJsonMap(j);

                                            // map is the site entry from the outer loop, so each
                                            // detail request goes to the site that returned the
                                            // hit, keyed by its vod_id.
                                            OkGo.<String>get(map.getString("api")+"?ac=videolist&ids="+maps.getString("vod_id"))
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
                                                                    // When "18+" is set, titles whose type_name appears
                                                                    // in App.SEX18_TYPES are left out.
                                                                    if(mmkv.getMMKVBoolean("18+")){
                                                                        if(!App.SEX18_TYPES.contains(vod.getString("type_name"))){
                                                                            setAdapter(vod, map);
                                                                        }
                                                                    }else {
                                                                        setAdapter(vod, map);
                                                                    }

                                                                }
                                                            }
                                                        }
                                                       @Override
                                                        public void onError(Response<String> r) {
                                                            super.onError(r);
                                                            // A failed detail request shows the null state only
                                                            // while nothing has been collected; once any title
                                                            // is listed, later failures leave the grid as it is.
                                                            if (arrayList.isEmpty()) uaoanStatusLayoutView.showNull();
                                                        }
                                                    });
                                        }

                                    }
                                }
                                @Override
                                public void onError(Response<String> r) {
                                    // A failed site search changes nothing, so other sites can
                                    // still fill the grid.
                                    super.onError(r);

                                }
                            });
                }else {
                    // Stepping i back after the removal keeps the next site from being skipped:
                    // with sites A, B, C and only A and C picked, B is removed at i=1, i drops to
                    // 0, the loop raises it to 1, and C is checked.
                    list.remove(i);
                    i--;
                }
            }
        }catch (Exception e){
            // Only errors in the synchronous setup reach here, such as stored JSON that does not
            // parse; the callback bodies run later, outside this try.
            uaoanStatusLayoutView.showError();
        }
    }

    /**
     * Writes into the current hashMap field rather than a new map, so it must run right after the
     * detail callback has replaced that field. The label is the site's name, which shows where
     * each title came from. Every call sets the whole adapter again over the full arrayList with a
     * three-column grid.
     */
    private void setAdapter(JsonMap vod,JsonMap map){
        hashMap.put("name", vod.getString("vod_name"));
        hashMap.put("id", vod.getString("vod_id"));
        hashMap.put("imageUrl", vod.getString("vod_pic"));
        hashMap.put("url", map.getString("api")+"?ac=videolist&ids="+vod.getString("vod_id"));
        hashMap.put("type", map.getString("name"));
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
                // The colour is ARGB: alpha 0x22 over black gives a faint translucent backing
                // behind the label.
                wb.setBackgroundColor(Color.parseColor("#22000000"));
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
