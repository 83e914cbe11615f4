/*
 * Shows a list from TypeFragment.url in a three-column grid, requested in steps of 25, with a
 * header of filter option rows taken from the first successful reply. The url string is the shared
 * state. onResume builds it once, setOkgoUrlTop resets its "&start=" to 0, and setOkgoUrlBottom
 * moves it forward by 25. A tap on a header option rewrites that option's value in url and
 * switches top refreshing on. A top load needs url already set, since it calls replace on it.
 * Tapping a cell opens SearchActivity with the item's name.
 */
package com.fenlalor.player.fragmenu.type;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.kongzue.baseokhttp.util.JsonList;
import com.kongzue.baseokhttp.util.JsonMap;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.fenlalor.player.R;
import com.fenlalor.player.fragmenu.TypeFragment;
import com.fenlalor.player.tool.RecyclerView.UaoanByRecyclerView;
import com.fenlalor.player.tool.UaoanText;
import com.fenlalor.player.tool.ViewPager2.UaoanBaseFragment;
import com.fenlalor.player.ui.SearchActivity;
import com.fenlalor.tools.View.UaoanStatusLayoutView;

import java.util.ArrayList;
import java.util.HashMap;

import me.jingbin.library.ByRecyclerView;
import me.jingbin.library.adapter.BaseByViewHolder;

public class TypeListFragment extends UaoanBaseFragment {

    private ByRecyclerView byRecyclerView;
    private UaoanByRecyclerView recyclerHelper = new UaoanByRecyclerView();
    /**
     * Reused holder; a new map is assigned for every parsed item.
     */
    private HashMap<String,Object> hashMap= new HashMap<>();
    /**
     * Items shown in the grid; cleared when a successful top reply arrives and extended by bottom
     * pages.
     */
    private ArrayList<HashMap<String,Object>> arrayList= new ArrayList<>();

    private UaoanStatusLayoutView uaoanStatusLayoutView;
    private String url;//请求类型链接
    private int offset = 0;//offset为链接后面 &start后面的数值
    /**
     * These empty parameters are appended once, when url is first built in onResume; later filter
     * changes go into url, not into these fields.
     */
    private String style = "&style=";
    private String zone = "&zone=";
    private String year = "&year=";
    private String order = "&order=";
    /**
     * getViewTop builds the header only while this is 1 and then increments it, so later top loads
     * keep the existing header and its selections.
     */
    private int top = 1;

    private UaoanText uaoanText = new UaoanText();
    /**
     * The "list" object of the latest successful top reply; getViewTop reads its "filter_list".
     */
    private JsonMap typeList;
    /**
     * Still false when it is handed to setOnBottomLoadMoreListener in onCreateView; getViewTop
     * sets it later from the option row sizes.
     */
    private boolean hasMore = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_type_list, container, false);
        byRecyclerView = view.findViewById(R.id.byrecy);

        uaoanStatusLayoutView = view.findViewById(R.id.uaoanStatusLayoutView);
        uaoanStatusLayoutView.showLoading();

        uaoanStatusLayoutView.setOnRootClickListener(new UaoanStatusLayoutView.OnRootClickListener() {
            @Override
            public void onRootClick(View view) {
                uaoanStatusLayoutView.showLoading();
                setOkgoUrlTop();
            }
        });

        // setOnTopRefreshListener returns the helper, so the load-more listener is registered on
        // the same object in the chain.
        recyclerHelper.setOnTopRefreshListener(byRecyclerView, new UaoanByRecyclerView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setOkgoUrlTop();
            }

        }).setOnBottomLoadMoreListener(byRecyclerView, new UaoanByRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                setOkgoUrlBottom();
            }
        },hasMore);

        setResume(new OnResume() {
            @Override
            public void onResume() {
                // Built from TypeFragment.url on the first resume only, so later resumes keep the
                // filter values chosen in the header. Example with offset 0:
                // "&start=0&len=25&style=&zone=&year=&order=".
                if (url == null) url = TypeFragment.url + "&start=" + offset + "&len=25" + style + zone + year + order;
                recyclerHelper.setTopRefreshing(byRecyclerView,true);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Sets offset back to 0, also in the url's "&start=", and requests the url with the chosen
     * filters. The list is emptied when the reply comes, so it is never shorter than the adapter
     * was last told.
     */
    private void setOkgoUrlTop(){
        offset = 0;
        // Replaces "&start=" plus the text qc returns with "&start=0"; String.replace changes
        // nothing if that text is not in url.
        url = url.replace("&start=" + uaoanText.qc(url, "&start=", "&"), "&start=0");

        OkGo.<String>get(url)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // Success is judged by the text name appearing anywhere in the body;
                        // otherwise refresh stops and the error view shows.
                        if (response.body().contains("name")){
                            uaoanStatusLayoutView.showNone();
                            recyclerHelper.setTopRefreshing(byRecyclerView,false);
                            // Cleared only inside the success branch, so a failed refresh keeps
                            // the old items on screen.
                            arrayList.clear();

                            // listData carries both "list", kept in typeList for the header, and
                            // "results", the items of this page.
                            JsonMap jsonMap = new JsonMap(response.body()).getJsonMap("listData");
                            typeList = jsonMap.getJsonMap("list");

                            JsonList listData = jsonMap.getList("results");
                            for (int i = 0; i < listData.size(); i++) {
                                jsonMap = listData.getJsonMap(i);

                                hashMap = new HashMap<>();
                                hashMap.put("name",jsonMap.getString("name"));
                                hashMap.put("year",jsonMap.getString("year"));
                                hashMap.put("picurl",jsonMap.getString("picurl"));
                                arrayList.add(hashMap);
                            }

                            // Rebinds on every top load; the getViewTop call inside adds the
                            // header only the first time.
                            setAdapter();

                        }else {
                            recyclerHelper.setTopRefreshing(byRecyclerView,false);
                            uaoanStatusLayoutView.showError();
                        }

                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        recyclerHelper.setTopRefreshing(byRecyclerView,false);
                        uaoanStatusLayoutView.showError();
                    }
                });

        // Replaces the listener set in onCreateView, so later taps retry without calling
        // showLoading first.
        uaoanStatusLayoutView.setOnRootClickListener(new UaoanStatusLayoutView.OnRootClickListener() {
            @Override
            public void onRootClick(View view) {
                setOkgoUrlTop();
            }
        });
    }

    /**
     * Whatever qc returns is replaced after "&start=" by the new offset. Example: the second page
     * changes the url to "&start=25". A failed page steps offset back, so a retry asks for it
     * again; a reply that comes after a top load has reset offset is dropped.
     */
    private void setOkgoUrlBottom(){

        offset += 25;
        // Kept so the callbacks can tell whether a top load has reset offset in the meantime.
        final int requested = offset;
        String startNumber = uaoanText.qc(url,"&start=","&");

        // After a failed page, url still holds the failed start value and the next call swaps it
        // for the new offset. Example: 25 fails, offset returns to 0, the retry sets offset to 25
        // and "&start=25" stays "&start=25".
        url  = url.replace("&start=" + startNumber,"&start=" + offset);
        OkGo.<String>get(url)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        if (requested != offset) return;
                        if (response.body().contains("name")){
                            recyclerHelper.setBottomMoreComplete(byRecyclerView);

                            JsonMap jsonMap = new JsonMap(response.body()).getJsonMap("listData");
                            JsonList listData = jsonMap.getList("results");
                            // The page is collected separately, appended in one step, and the
                            // adapter is notified once.
                            ArrayList<HashMap<String,Object>> arrayList2= new ArrayList<>();

                            for (int i = 0; i < listData.size(); i++) {
                                jsonMap = listData.getJsonMap(i);

                                hashMap = new HashMap<>();
                                hashMap.put("name",jsonMap.getString("name"));
                                hashMap.put("year",jsonMap.getString("year"));
                                hashMap.put("picurl",jsonMap.getString("picurl"));
                                arrayList2.add(hashMap);
                            }
                            arrayList.addAll(arrayList2);
                            recyclerHelper.notifyDataSetChanged(byRecyclerView);

                        }else {
                            // A reply without "name" ends load-more with the no-more footer;
                            // offset keeps the requested value.
                            recyclerHelper.setBottomMoreComplete(byRecyclerView);
                            recyclerHelper.setNoVoidBottomLayout(byRecyclerView);
                        }

                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        if (requested != offset) return;
                        offset -= 25;
                        recyclerHelper.setBottomMoreComplete(byRecyclerView);
                        recyclerHelper.setErrorBottomLayout(byRecyclerView);
                    }
                });
    }
    private void setAdapter(){
        // setAdapter returns the helper, so the three-column grid manager is set in the same
        // chain.
        recyclerHelper.setAdapter(byRecyclerView, R.layout.item, arrayList, new UaoanByRecyclerView.OnByRecyclerViewAdapter() {
            @Override
            public void bindView(BaseByViewHolder<HashMap<String,Object>> holder, ArrayList<HashMap<String,Object>> data, HashMap<String,Object> newdata, int position) {
                LinearLayout xxbj = holder.itemView.findViewById(R.id.xxbj);
                TextView title = holder.itemView.findViewById(R.id.title);
                TextView wb = holder.itemView.findViewById(R.id.wb);
                ImageView tx = holder.itemView.findViewById(R.id.tx);

                title.setText(data.get(position).get("name").toString());
                wb.setText(data.get(position).get("year").toString());
                Glide.with(getActivity()).load(data.get(position).get("picurl").toString()).into(tx);

                // Passes the item's name to SearchActivity as "name"; year is only shown, not
                // passed.
                xxbj.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), SearchActivity.class);
                        intent.putExtra("name",data.get(position).get("name").toString());
                        getActivity().startActivity(intent);
                    }
                });
            }
        }).setGridLayoutManager(byRecyclerView,3,getActivity());

        // Called after each bind, but it does work only on its first call.
        getViewTop();

    }

    /**
     * Builds one horizontal option row per entry in typeList's "filter_list" and adds each row to
     * line1 in the header view.
     */
    private void getViewTop(){
        if (top == 1){
            // Filter parameters are appended to this start-0 base, not to the url from onResume,
            // which is overwritten below.
            String baseUrl = TypeFragment.url + "&start=0&len=25";

            recyclerHelper.setTopView(byRecyclerView,R.layout.byrecyclerview,getActivity());
            // line1 in the header layout receives one row per filter.
            LinearLayout line1 = recyclerHelper.getTopView().findViewById(R.id.line1);

            ArrayList<String> optionStringArray = new ArrayList<>();

            JsonList filter_list = typeList.getList("filter_list");
            for (int i = 0; i < filter_list.size(); i++){
                // One-element arrays let the click listener, an inner class, update the row's
                // selected position and value; each filter row gets its own pair.
                final int[] position = {0};
                final String[] selectedName = {""};
                JsonMap jsonMap = filter_list.getJsonMap(i);

                // Each row is a ByRecyclerView created in code and added to line1 before its
                // adapter is set.
                ByRecyclerView byRecyclerViewTop = new ByRecyclerView(getContext());
                byRecyclerViewTop.setNestedScrollingEnabled(true);

                line1.addView(byRecyclerViewTop);
                final ArrayList<HashMap<String,Object>> arrayListTop = new ArrayList<>();

                // Entry i is the query prefix for filter row i, for example "&style=" when
                // option_name is style; finalI1 keeps i for the click handler.
                optionStringArray.add("&" + jsonMap.getString("option_name") + "=");

                JsonList optionList = jsonMap.getList("option_list");
                // The "全部" entry is inserted at index 0, so it starts highlighted because position
                // starts at 0, and choosing it sends an empty value.
                optionList.add(0, "全部");

                final int finalI1 = i;
                // Both baseUrl and url grow by this prefix. With two filters named style and zone,
                // url ends in "&start=0&len=25&style=&zone=" after the loop.
                baseUrl = url = baseUrl + optionStringArray.get(i);

                for (int j = 0; j < optionList.size(); j++) {
                    HashMap<String,Object> hashMap = new HashMap<>();
                    hashMap.put("name", optionList.getString(j));
                    arrayListTop.add(hashMap);
                }

                // Set for each row in turn, so after the loop it follows the last row: true only
                // when that row, with the inserted entry, has 25 or more options.
                if (arrayListTop.size() < 25){
                    hasMore = false;
                }else {
                    hasMore = true;
                }


                UaoanByRecyclerView.OnByRecyclerViewAdapter uaoanByRecyclerViewAdapter = new UaoanByRecyclerView.OnByRecyclerViewAdapter() {
                    @Override
                    public void bindView(BaseByViewHolder<HashMap<String,Object>> holder2, ArrayList<HashMap<String,Object>> data2, HashMap<String,Object> newdata2, int position2) {
                        CardView card = holder2.itemView.findViewById(R.id.card);
                        TextView title2 = holder2.itemView.findViewById(R.id.title);
                        title2.setText(data2.get(position2).get("name").toString());

                        // The card at the row's selected position is red; every other card gets
                        // the other colour.
                        if (position2 == position[0]){
                            card.setCardBackgroundColor(Color.RED);
                        } else {
                            card.setCardBackgroundColor(Color.parseColor("#880E0201"));
                        }

                        card.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                position[0] = position2;
                                String selection = data2.get(position2).get("name").toString();

                                if (selection.equals("全部")){
                                    selection = "";
                                }

                                // Swaps the previous value for the new one after this row's
                                // prefix. Example: with selectedName "" and a pick of X, "&style="
                                // becomes "&style=X"; a later pick of 全部 turns it back into
                                // "&style=".
                                url = url.replace(optionStringArray.get(finalI1) + selectedName[0],optionStringArray.get(finalI1) + selection);

                                // Redraws this row to move the highlight, then switches top
                                // refreshing on for the main list, which now uses the new url.
                                recyclerHelper.notifyDataSetChanged(byRecyclerViewTop);
                                recyclerHelper.setTopRefreshing(byRecyclerView,true);

                                // Stored only after the replace, because the replace needs the old
                                // value to find it in url.
                                selectedName[0] = selection;
                            }
                        });
                    }
                };

                // Each option row scrolls horizontally.
                recyclerHelper.setAdapter(byRecyclerViewTop, R.layout.byrecyclerview_item, arrayListTop, uaoanByRecyclerViewAdapter)
                        .setHorizontalLinearLayoutManager(byRecyclerViewTop,getActivity());
            }

        }
        // Incremented on every call, so the block above runs on the first call only.
        top++;
    }
}
