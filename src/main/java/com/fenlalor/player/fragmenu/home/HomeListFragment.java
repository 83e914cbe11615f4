/*
 * Loads a paged video list for the category in HomeFragment.type from the address stored under
 * App.LINK and shows it in a three-column grid. The top refresh listener and a tap on the status
 * layout both go through getTopOkgoUrl, which resets to page 1. Bottom load-more goes through
 * getBottomOkgoUrl, which appends the next page. Both loaders parse the reply's "list" array into
 * maps with the same keys and share the two lists, the page number and the reused hashMap field.
 * Tapping a cell opens PlayerActivity with a per-video address built from the item's vod_id.
 */
package com.fenlalor.player.fragmenu.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.kongzue.baseokhttp.util.JsonList;
import com.kongzue.baseokhttp.util.JsonMap;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.fenlalor.player.R;
import com.fenlalor.player.app.App;
import com.fenlalor.player.fragmenu.HomeFragment;
import com.fenlalor.player.tool.MMKV.UaoanMMKV;
import com.fenlalor.player.tool.RecyclerView.UaoanByRecyclerView;
import com.fenlalor.player.tool.ViewPager2.UaoanBaseFragment;
import com.fenlalor.player.ui.PlayerActivity;
import com.fenlalor.tools.View.UaoanStatusLayoutView;

import java.util.ArrayList;
import java.util.HashMap;

import me.jingbin.library.ByRecyclerView;
import me.jingbin.library.adapter.BaseByViewHolder;

public class HomeListFragment extends UaoanBaseFragment {

    /**
     * Shows loading or error over the list; showNone clears it once a top reply holds items.
     */
    private UaoanStatusLayoutView statusLayoutView;
    private ByRecyclerView byRecyclerView;
    /**
     * Read on every request for the base address under App.LINK and for the "18+" flag.
     */
    private UaoanMMKV mmkv = new UaoanMMKV();
    private UaoanByRecyclerView recyclerHelper = new UaoanByRecyclerView();
    /**
     * Reused holder: each parsed item gets a fresh map assigned here before it is added, so
     * earlier items are not overwritten.
     */
    private HashMap<String,Object> hashMap= new HashMap<>();
    /**
     * Everything shown in the grid; filled by the top load and extended by each bottom page.
     */
    private ArrayList<HashMap<String,Object>> arrayList= new ArrayList<>();
    /**
     * Items of the latest bottom page only; cleared before each bottom request and then appended
     * to arrayList.
     */
    private ArrayList<HashMap<String,Object>> arrayListBottom= new ArrayList<>();
    int potop = 0;//只顶部插入一次
    /**
     * Value sent as "pg": 1 after a top load, and one higher for each bottom page that has not
     * failed.
     */
    private int page = 1;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_list, container,false);
        statusLayoutView = view.findViewById(R.id.uaoanStatusLayoutView);
        byRecyclerView = view.findViewById(R.id.byrecy);

        // Loading stays visible until a top reply calls showNone or showError.
        statusLayoutView.showLoading();

        recyclerHelper.setOnTopRefreshListener(byRecyclerView, new UaoanByRecyclerView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getTopOkgoUrl();
            }
        });

        recyclerHelper.setOnBottomLoadMoreListener(byRecyclerView, new UaoanByRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                getBottomOkgoUrl();
            }
        });

        statusLayoutView.setOnRootClickListener(new UaoanStatusLayoutView.OnRootClickListener() {
            @Override
            public void onRootClick(View view) {
                statusLayoutView.showLoading();
                getTopOkgoUrl();
            }
        });

        // Each resume only switches the top refresh indicator on; no request is started directly
        // here.
        setResume(new OnResume() {
            @Override
            public void onResume() {
                recyclerHelper.setTopRefreshing(byRecyclerView, true);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    //设置Adapter
    private void setAdapter(){
        // Rebinds the grid to arrayList on every successful top load; toString is called on
        // vod_name, type_name and vod_pic, so those values must not be null.
        recyclerHelper.setAdapter(byRecyclerView, R.layout.item, arrayList, new UaoanByRecyclerView.OnByRecyclerViewAdapter() {
            @Override
            public void bindView(BaseByViewHolder<HashMap<String,Object>> holder, ArrayList<HashMap<String,Object>> data, HashMap<String,Object> newdata, int position) {
               final TextView title = holder.itemView.findViewById(R.id.title);
               TextView wb = holder.itemView.findViewById(R.id.wb);
               final ImageView tx = holder.itemView.findViewById(R.id.tx);

               title.setText(data.get(position).get("vod_name").toString());
               wb.setText(data.get(position).get("type_name").toString());
                // Glide loads the poster from vod_pic into tx, tied to the hosting activity.
                Glide.with(getActivity()).load(data.get(position).get("vod_pic").toString()).into(tx);

              LinearLayout xxbj = holder.itemView.findViewById(R.id.xxbj);
              // The click reads data.get(position) when it happens, so it uses the list as it is
              // then, not as it was when the cell was bound.
              xxbj.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                      Intent intent = new Intent(getActivity(), PlayerActivity.class);
                      // The extra is the detail address built in the loaders, LINK +
                      // "?ac=videolist&ids=" + vod_id.
                      intent.putExtra("url",data.get(position).get("url").toString());
                      getActivity().startActivity(intent);
                  }
              });

            }
        });
        recyclerHelper.setGridLayoutManager(byRecyclerView,3,getActivity());
    }

    /**
     * Resets paging to page 1 and empties both lists before the request is sent, telling the
     * adapter at once. The new page 1 then replaces everything shown rather than being appended.
     */
    private void getTopOkgoUrl(){
        page = 1;
        arrayList.clear();
        arrayListBottom.clear();
        // Notifying right after clearing keeps the adapter's count in step with the now empty list
        // while the request is out.
        recyclerHelper.notifyDataSetChanged(byRecyclerView);

        // Example: on a top load this requests LINK + "?ac=videolist&t=" + HomeFragment.type +
        // "&pg=1".
        OkGo.<String>get(mmkv.getMMKVString(App.LINK) + "?ac=videolist&t=" + HomeFragment.type + "&pg=" + page)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // A body without the text vod_pic is handled like a failure: refresh stops
                        // and the error view shows.
                        if (response.body().contains("vod_pic")){
                        statusLayoutView.showNone();
                        recyclerHelper.setTopRefreshing(byRecyclerView,false);

                        JsonMap jsonMap = new JsonMap(response.body());
                            JsonList jsonList = jsonMap.getList("list");
                            for (int i = 0; i < jsonList.size(); i++) {
                                jsonMap = jsonList.getJsonMap(i);
                                hashMap = new HashMap<>();
                                hashMap.put("vod_id",jsonMap.getString("vod_id"));
                                hashMap.put("vod_name",jsonMap.getString("vod_name"));
                                hashMap.put("type_id",jsonMap.getString("type_id"));
                                hashMap.put("type_name",jsonMap.getString("type_name"));
                                hashMap.put("vod_pic",jsonMap.getString("vod_pic"));
                                // Detail address for this item, later passed to PlayerActivity as
                                // the "url" extra.
                                hashMap.put("url",mmkv.getMMKVString(App.LINK) + "?ac=videolist&ids=" + jsonMap.getString("vod_id"));
                                arrayList.add(hashMap);


                                // When the "18+" setting is true, items whose type_name is in
                                // App.SEX18_TYPES are taken out again right after being added. Removal
                                // is by map equality, and an equal map has the same content, so
                                // the result is the same.
                                if (mmkv.getMMKVBoolean("18+") && App.SEX18_TYPES.contains(jsonMap.getString("type_name"))) {
                                    arrayList.remove(hashMap);
                                }
                            }
                            // The adapter is set after parsing, so the grid receives the whole
                            // filtered page at once.
                            setAdapter();

                            // potop becomes 1 after the first successful top load, so later
                            // refreshes do not add a second fengexian header.
                            if (potop == 0) {
                                recyclerHelper.setTopView(byRecyclerView,R.layout.fengexian,getActivity());
                                potop += 1;
                            }
                        }else {
                            recyclerHelper.setTopRefreshing(byRecyclerView,false);
                            statusLayoutView.showError();
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // A failed request ends the refresh and shows the error view; the lists
                        // stay empty from the reset above.
                        super.onError(response);
                        recyclerHelper.setTopRefreshing(byRecyclerView,false);
                        statusLayoutView.showError();
                    }
                });
    }

    /**
     * The page is advanced before the request and rolled back when it fails, so a retry asks for
     * the same page. A reply that comes after a top refresh has reset the page is dropped.
     */
    private void getBottomOkgoUrl(){
        page += 1;
        // Kept so the callbacks can tell whether a top refresh has changed page in the meantime.
        final int requested = page;
        // Cleared so it holds only this page's items, which are appended after parsing.
        arrayListBottom.clear();
        OkGo.<String>get(mmkv.getMMKVString(App.LINK) + "?ac=videolist&t=" + HomeFragment.type + "&pg=" + page)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (requested != page) return;
                        if (response.body().contains("vod_pic")){
                            recyclerHelper.setBottomMoreComplete(byRecyclerView);

                            JsonMap jsonMap = new JsonMap(response.body());
                            JsonList jsonList = jsonMap.getList("list");
                            for (int i = 0; i < jsonList.size(); i++) {
                                jsonMap = jsonList.getJsonMap(i);
                                hashMap = new HashMap<>();
                                hashMap.put("vod_id",jsonMap.getString("vod_id"));
                                hashMap.put("vod_name",jsonMap.getString("vod_name"));
                                hashMap.put("type_id",jsonMap.getString("type_id"));
                                hashMap.put("type_name",jsonMap.getString("type_name"));
                                hashMap.put("vod_pic",jsonMap.getString("vod_pic"));
                                hashMap.put("url",mmkv.getMMKVString(App.LINK) + "?ac=videolist&ids=" + jsonMap.getString("vod_id"));
                                arrayListBottom.add(hashMap);

                                // Same "18+" filter as the top load, applied before the page is
                                // appended.
                                if (mmkv.getMMKVBoolean("18+") && App.SEX18_TYPES.contains(jsonMap.getString("type_name"))) {
                                    arrayListBottom.remove(hashMap);
                                }

                            }

                        // Appending and then notifying keeps earlier items and adds the filtered
                        // page at the end.
                        arrayList.addAll(arrayListBottom);
                        recyclerHelper.notifyDataSetChanged(byRecyclerView);
                    }else {
                            // A reply without vod_pic ends load-more with the no-more footer; page
                            // keeps the requested value.
                            recyclerHelper.setBottomMoreComplete(byRecyclerView);
                            recyclerHelper.setNoVoidBottomLayout(byRecyclerView);
                        }

            }
            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                if (requested != page) return;
                page -= 1;
                recyclerHelper.setBottomMoreComplete(byRecyclerView);
                recyclerHelper.setErrorBottomLayout(byRecyclerView);
            }
        });
        
    }

}
