/*
 * Runs a search screen: a remote list of hot searches, live suggestions while the user types, a
 * local history kept in the DB table "search", and result tabs for each source picked from the
 * site list stored under App.LINK_ALL. The typed text reaches one path from several places: the
 * search button, the keyboard's search key, a history label, a hot entry or a suggestion. That
 * path saves a history row, rebuilds the labels and rebuilds the tabs. The chosen sources persist
 * in MMKV under "all" as an ArrayList's toString form, such as "[a, b]". Both onCreate and the
 * picker dialog parse that key back into the field all. The static editText and URL expose the
 * query box and the selected tab's api without an instance.
 */
package com.fenlalor.player.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.hjq.toast.Toaster;
import com.kongzue.baseokhttp.util.JsonList;
import com.kongzue.baseokhttp.util.JsonMap;
import com.kongzue.dbv3.DB;
import com.kongzue.dbv3.data.DBData;
import com.kongzue.stacklabelview.StackLabel;
import com.kongzue.stacklabelview.interfaces.OnLabelClickListener;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.fenlalor.player.R;
import com.fenlalor.player.app.App;
import com.fenlalor.player.dialog.UaoanDialog;
import com.fenlalor.player.search.SearchAllFragment;
import com.fenlalor.player.search.SearchFragment;
import com.fenlalor.player.tool.MMKV.UaoanMMKV;
import com.fenlalor.player.tool.RecyclerView.UaoanByRecyclerView;
import com.fenlalor.player.tool.UaoanText;
import com.fenlalor.player.tool.ViewPager2.UaoanViewPager2;
import com.fenlalor.player.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import me.jingbin.library.ByRecyclerView;
import me.jingbin.library.adapter.BaseByViewHolder;

/**
 * layout1 (hot and history panels) shows while the box is empty, and layout2 (tabs and pager)
 * shows once a search builds the tabs, so each entry point toggles the two together.
 */
public class SearchActivity extends BaseActivity {
    private LinearLayout layout1, layout2;
    private ImageView x, end, set, search;
    private CardView cardView1, cardView2, cardView3;
    private ByRecyclerView byRecyclerView1, byRecyclerView3;
    private StackLabel stackLabel;
    /**
     * Static so getEditText can read it without an instance; it holds the view of whichever
     * SearchActivity ran onCreate last.
     */
    private static EditText editText;

    private ImageView dele;
    /**
     * Mirrors whether stackLabel is in delete mode; the dele click flips both together along with
     * the icon tint.
     */
    private boolean dele_boolean = false;

    private UaoanByRecyclerView by = new UaoanByRecyclerView();

    /**
     * History labels in display order, kept equal to what stackLabel shows so that deleting a
     * label can rebuild the view from this list.
     */
    private ArrayList<String> strings = new ArrayList<>();


    private UaoanMMKV mmkv = new UaoanMMKV();
    private UaoanText uaoanText = new UaoanText();


    /**
     * The selected sources' api values; its toString form, for example "[a, b]", is what gets
     * written under the "all" key.
     */
    private ArrayList<String> all = new ArrayList<>();

    private TabLayout tabLayout;
    private ViewPager2 viewPager2;

    private UaoanViewPager2 vp = new UaoanViewPager2();

    private ImageView zk;

    /**
     * The api of the source whose tab was selected last, written in onPageSelected; it keeps its
     * old value when that lookup fails.
     */
    public static String URL;


    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // On first run every source in sites.data is selected; sites with apis a and b store "[a,
        // b]".
        if (!mmkv.isContainsMMKVKey("all")) {
            all.clear();
            JsonList json = new JsonMap(mmkv.getMMKVString(App.LINK_ALL)).getJsonMap("sites").getList("data");
            for (int i = 0; i < json.size(); i++) {
                JsonMap jsonMap = json.getJsonMap(i);
                all.add(jsonMap.get("api").toString());
            }
            mmkv.setMMKV("all", all.toString());
        } else {
            // A stored selection is parsed back into all with spaces stripped, so ", b" compares
            // equal to b, then written again in normalised form; a value without "[" (the empty
            // string "全不选" writes) leaves all empty.
            if (mmkv.getMMKVString("all").contains("[")) {
                String[] p = uaoanText.qc(mmkv.getMMKVString("all"), "[", "]").split(",");
                for (int i = 0; i < p.length; i++) {
                    all.add(p[i].replace(" ", ""));
                }
                mmkv.setMMKV("all", all.toString());
            }
        }

        end = findViewById(R.id.end);
        end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Clearing the text fires the watcher's empty branch, which hides the suggestions and the
        // results and restores the start panels.
        x = findViewById(R.id.x);
        x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText("");
            }
        });

        set = findViewById(R.id.set);

        search = findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each search adds a fresh row even for a repeated name, so history can hold
                // duplicates; the history is rebuilt before the tabs so the new term shows at
                // once.
                if (editText.getText().toString().length() != 0) {
                    DB.getTable("search").add(new DBData().set("name", editText.getText().toString()));
                    setLishiSearch();
                    setOKgoUrlSearch();
                } else {
                    Toaster.show("搜索内容不能为空");
                }
            }
        });

        // These views are looked up before editText gets its listeners, because the watcher and
        // the intent-driven search below already use them.
        cardView1 = findViewById(R.id.card1);
        cardView2 = findViewById(R.id.card2);
        cardView3 = findViewById(R.id.card3);

        byRecyclerView1 = findViewById(R.id.byrecy1);

        stackLabel = findViewById(R.id.stackLabelView);
        byRecyclerView3 = findViewById(R.id.byrecy3);
        layout1 = findViewById(R.id.layout1);
        layout2 = findViewById(R.id.layout2);

        tabLayout = findViewById(R.id.tabbar);
        viewPager2 = findViewById(R.id.pager);
        zk = findViewById(R.id.zk);

        // The listeners are attached before the intent's text is set, so that setText also runs
        // the watcher and requests suggestions.
        editText = findViewById(R.id.edit);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's search key goes through the same click path; returning false
                // leaves the default editor handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search.performClick();
                }
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change of non-empty text sends one suggestion request, and the stale-reply
                // check in setOkgoCainiUrl drops replies that arrive late.
                if (s.length() == 0) {
                    cardView1.setVisibility(View.GONE);
                    layout1.setVisibility(View.VISIBLE);
                    layout2.setVisibility(View.GONE);
                    x.setVisibility(View.GONE);
                } else {
                    setOkgoCainiUrl();
                    x.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        Intent intent = getIntent();
        // An empty "name" extra opens the plain start screen; a non-empty one fills the box and
        // runs the search straight away.
        if (!intent.getStringExtra("name").equals("")) {
            editText.setText(intent.getStringExtra("name"));
            search.performClick();
        }

        dele = findViewById(R.id.dele);
        // Grey marks normal mode, and red (set on toggle) marks delete mode, where a label tap
        // removes it instead of searching.
        dele.setColorFilter(Color.parseColor("#A3A3A3"));
        dele.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dele_boolean) {
                    stackLabel.setDeleteButton(false);
                    dele_boolean = false;
                    dele.setColorFilter(Color.parseColor("#A3A3A3"));
                } else {
                    stackLabel.setDeleteButton(true);
                    dele_boolean = true;
                    dele.setColorFilter(Color.RED);
                }
            }
        });
        // A long press asks to confirm and then drops the whole history table and hides its card;
        // returning true keeps the press from also counting as a click.
        dele.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                new UaoanDialog().Dialog(SearchActivity.this).setMessage("是否删除全部历史记录？").setOnNOClickListener("取消", new UaoanDialog.OnNOClickListener() {
                    @Override
                    public void onClick(View view, AlertDialog alertDialog) {
                        alertDialog.dismiss();
                    }
                }).setOnOKClickListener("删除", new UaoanDialog.OnOKClickListener() {
                    @Override
                    public void onClick(View view, AlertDialog alertDialog) {
                        DB.getTable("search").deleteTable();
                        cardView2.setVisibility(View.GONE);
                        alertDialog.dismiss();
                    }
                }).show();
                return true;
            }
        });

        // The hot list arrives asynchronously, while history and the source picker are set up
        // right away.
        setOkgoRemenUrl();

        setLishiSearch();

        setLinkSetUp();
    }


    //热门
    private void setOkgoRemenUrl() {
        // The hot-search reply is checked only by a substring test for "title" before parsing;
        // without it the card is hidden.
        OkGo.get("https://node.video.qq.com/x/api/hot_search?type=json").execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                if (response.body().contains("title")) {
                    cardView3.setVisibility(View.VISIBLE);

                    // Parsing goes data, mapResult, "0", listInfo; each entry's title becomes a
                    // row whose id is its 1-based rank.
                    JsonMap json = new JsonMap(response.body()).getJsonMap("data").getJsonMap("mapResult").getJsonMap("0");
                    JsonList list = json.getList("listInfo");
                    ArrayList<HashMap<String, Object>> listItem = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        JsonMap jsonMap = list.getJsonMap(i);
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("name", jsonMap.getString("title"));
                        map.put("id", i + 1);
                        listItem.add(map);
                    }
                    by.setAdapter(byRecyclerView3, R.layout.search_item, listItem, new UaoanByRecyclerView.OnByRecyclerViewAdapter() {
                        @Override
                        public void bindView(BaseByViewHolder<HashMap<String, Object>> holder, ArrayList<HashMap<String, Object>> list, HashMap<String, Object> item, int position) {
                            TextView textView = holder.itemView.findViewById(R.id.title);
                            TextView textView1 = holder.itemView.findViewById(R.id.id);
                            CardView cardView = holder.itemView.findViewById(R.id.card);

                            textView.setText(list.get(position).get("name").toString());
                            textView1.setText(list.get(position).get("id").toString());


                            // Ranks 1 to 3 get red, blue and green badges, and every later rank is
                            // grey.
                            if (position == 0) {
                                cardView.setCardBackgroundColor(Color.RED);
                            } else {
                                if (position == 1) {
                                    cardView.setCardBackgroundColor(Color.BLUE);
                                } else if (position == 2) {
                                    cardView.setCardBackgroundColor(Color.GREEN);
                                } else {
                                    cardView.setCardBackgroundColor(Color.GRAY);
                                }
                            }


                            LinearLayout linearLayout = holder.itemView.findViewById(R.id.line1);
                            // A tap fills the box, puts the cursor at the end and searches; the
                            // setText also fires the watcher, which requests suggestions for that
                            // text.
                            linearLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editText.setText(list.get(position).get("name").toString());
                                    editText.setSelection(list.get(position).get("name").toString().length());
                                    search.performClick();
                                }
                            });
                        }
                    }).setGridLayoutManager(byRecyclerView3, 2, SearchActivity.this);

                } else {
                    cardView3.setVisibility(View.GONE);
                }

            }

            // On error the card keeps whatever visibility it had before.
            @Override
            public void onError(Response<String> response) {
                super.onError(response);
            }
        });
    }


    //猜你想搜
    private void setOkgoCainiUrl() {
        // Captured so the reply can be matched against the text current at arrival.
        String wd = editText.getText().toString();
        // Uri.encode escapes spaces and non-ASCII characters in the query before it goes into the
        // URL.
        OkGo.get("https://appvideo.xiaodutv.com/wisemess/sugrec?wd=" + Uri.encode(wd) + "&prod=open_video_sp&oe=utf-8&terminal=pc&time=1696267063401").execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // An answer for text that has changed since (typed on, cleared or picked) is dropped.
                if (!wd.equals(editText.getText().toString())) return;
                // A reply holding "type" is parsed as suggestions; each "q" of list "g" becomes a
                // row numbered from 1.
                if (response.body().contains("type")) {
                    cardView1.setVisibility(View.VISIBLE);

                    JsonMap json = new JsonMap(response.body());
                    JsonList list = json.getList("g");
                    ArrayList<HashMap<String, Object>> listItem = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        JsonMap jsonMap = list.getJsonMap(i);
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("name", jsonMap.getString("q"));
                        map.put("id", i + 1);
                        listItem.add(map);
                    }
                    by.setAdapter(byRecyclerView1, R.layout.search_item, listItem, new UaoanByRecyclerView.OnByRecyclerViewAdapter() {
                        @Override
                        public void bindView(BaseByViewHolder<HashMap<String, Object>> holder, ArrayList<HashMap<String, Object>> list, HashMap<String, Object> item, int position) {
                            TextView textView = holder.itemView.findViewById(R.id.title);
                            TextView textView1 = holder.itemView.findViewById(R.id.id);
                            CardView cardView = holder.itemView.findViewById(R.id.card);

                            textView.setText(list.get(position).get("name").toString());
                            textView1.setText(list.get(position).get("id").toString());


                            // Only the first suggestion is marked red, and the rest are grey.
                            if (position == 0) {
                                cardView.setCardBackgroundColor(Color.RED);
                            } else {
                                cardView.setCardBackgroundColor(Color.GRAY);
                            }


                            LinearLayout linearLayout = holder.itemView.findViewById(R.id.line1);
                            // Picking a suggestion runs the same fill-and-search path as the hot
                            // list.
                            linearLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editText.setText(list.get(position).get("name").toString());
                                    editText.setSelection(list.get(position).get("name").toString().length());
                                    search.performClick();
                                }
                            });
                        }
                    }).setLinearLayoutManager(byRecyclerView1, SearchActivity.this);
                } else {
                    cardView1.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // A failed request hides the suggestion card rather than leave stale rows.
                cardView1.setVisibility(View.GONE);
            }
        });
    }


    //历史搜索
    @SuppressLint("NotifyDataSetChanged")
    private void setLishiSearch() {
        // The list is rebuilt from the DB on every call, so it tracks rows added by searches or
        // removed by label deletes.
        strings.clear();
        List<DBData> table = DB.getTable("search").find();
        if (table.size() == 0) {
            cardView2.setVisibility(View.GONE);
        } else {
            cardView2.setVisibility(View.VISIBLE);
            for (int i = 0; i < table.size(); i++) {
                strings.add(table.get(i).getString("name"));
            }
            // Reversed so the row read last is shown first.
            Collections.reverse(strings);
            stackLabel.setLabels(strings);
            // The listener is registered again on each rebuild and works on the same strings list.
            stackLabel.setOnLabelClickListener(new OnLabelClickListener() {
                @Override
                public void onClick(int index, View labelView, String label) {
                    if (stackLabel.isDeleteButton()) {
                        // The table delete below drops every row of this name, so every label
                        // of it goes too.
                        strings.removeAll(Collections.singleton(label));
                        stackLabel.setLabels(strings);
                        DB.getTable("search").delete(new DBData().set("name", label));

                        // Visibility follows the DB rather than strings, so the card hides only
                        // when no row is left.
                        if (DB.getTable("search").find().size() == 0) {
                            cardView2.setVisibility(View.GONE);
                        }
                    } else {
                        // Searching from a label stores another row and rebuilds the labels
                        // through the search click.
                        editText.setText(label);
                        editText.setSelection(label.length());
                        search.performClick();
                    }
                }

            });


        }
    }


    //指定搜索源
    @SuppressLint("NotifyDataSetChanged")
    private void setLinkSetUp() {
        // Each tap builds the picker anew; all is emptied first because it is refilled from the
        // site list and the stored key below.
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                all.clear();
                new UaoanDialog().Dialog(SearchActivity.this).setTitle("指定搜索源").addView(new UaoanDialog.OnViewLayout() {
                    @Override
                    public void onView(View v, UaoanDialog tc) {

                        // One row per source, holding its display name and its api under "url",
                        // which is matched against all.
                        ArrayList<HashMap<String, Object>> listItem = new ArrayList<>();

                        LinearLayout linearLayout = new LinearLayout(SearchActivity.this);
                        WindowManager.LayoutParams parm = new WindowManager.LayoutParams();
                        parm.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        parm.width = WindowManager.LayoutParams.MATCH_PARENT;
                        linearLayout.setLayoutParams(parm);
                        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                        // Two buttons share the row by equal weight: select every source, or
                        // select none.
                        Button button0 = new Button(SearchActivity.this);
                        button0.setText("全选");

                        Button button1 = new Button(SearchActivity.this);

                        button1.setText("全不选");

                        button0.setBackgroundColor(Color.WHITE);
                        button1.setBackgroundColor(Color.WHITE);

                        LinearLayout.LayoutParams paramChild = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        paramChild.weight = 1;
                        button0.setLayoutParams(paramChild);
                        button1.setLayoutParams(paramChild);
                        linearLayout.addView(button0);
                        linearLayout.addView(button1);
                        tc.addView(linearLayout, -2);

                        ByRecyclerView byRecyclerView = new ByRecyclerView(SearchActivity.this);
                        tc.addView(byRecyclerView, 400);

                        button0.setOnClickListener(new View.OnClickListener() {
                            @SuppressLint("NotifyDataSetChanged")
                            @Override
                            public void onClick(View v) {
                                // Select all refills all with every api from sites.data, stores it
                                // and redraws, so each card binds red.
                                all.clear();
                                JsonList json = new JsonMap(mmkv.getMMKVString(App.LINK_ALL)).getJsonMap("sites").getList("data");
                                for (int i = 0; i < json.size(); i++) {
                                    JsonMap jsonMap = json.getJsonMap(i);
                                    all.add(jsonMap.get("api").toString());
                                }
                                mmkv.setMMKV("all", all.toString());
                                by.notifyDataSetChanged(byRecyclerView);
                            }
                        });

                        button1.setOnClickListener(new View.OnClickListener() {
                            @SuppressLint("NotifyDataSetChanged")
                            @Override
                            public void onClick(View v) {
                                // Deselect all stores the empty string, not "[]"; setOKgoUrlSearch
                                // then finds no "[" and shows the "当前没有选择接口" toast instead of
                                // building tabs.
                                mmkv.setMMKV("all", "");
                                all.clear();
                                by.notifyDataSetChanged(byRecyclerView);
                            }
                        });


                        // This loop also fills all with every api, which is kept only when no
                        // "all" key exists yet.
                        JsonList json = new JsonMap(mmkv.getMMKVString(App.LINK_ALL)).getJsonMap("sites").getList("data");
                        for (int i = 0; i < json.size(); i++) {
                            JsonMap jsonMap = json.getJsonMap(i);
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("name", jsonMap.get("name"));
                            map.put("url", jsonMap.get("api"));
                            listItem.add(map);
                            all.add(jsonMap.get("api").toString());
                        }

                        // Without a stored key every source starts selected and is saved;
                        // otherwise all is replaced by the parsed stored selection.
                        if (!mmkv.isContainsMMKVKey("all")) {
                            mmkv.setMMKV("all", all.toString());
                        } else {
                            all.clear();
                            if (mmkv.getMMKVString("all").contains("[")) {
                                String[] p = uaoanText.qc(mmkv.getMMKVString("all"), "[", "]").split(",");
                                for (int i = 0; i < p.length; i++) {
                                    all.add(p[i].replace(" ", ""));
                                }
                                mmkv.setMMKV("all", all.toString());
                            }
                        }

                        by.setAdapter(byRecyclerView, R.layout.text_item, listItem, new UaoanByRecyclerView.OnByRecyclerViewAdapter() {
                            @Override
                            public void bindView(BaseByViewHolder<HashMap<String, Object>> holder, ArrayList<HashMap<String, Object>> list, HashMap<String, Object> item, int position) {
                                CardView cardView = holder.itemView.findViewById(R.id.card);
                                TextView textView = holder.itemView.findViewById(R.id.title);

                                textView.setText(list.get(position).get("name").toString());
                                // The dark default is painted first, then overridden below when
                                // the source is selected.
                                cardView.setCardBackgroundColor(Color.parseColor("#880E0201"));
                                // Selected when the source's api is one of the entries of all.
                                if (all.contains(list.get(position).get("url").toString())) {
                                    cardView.setCardBackgroundColor(Color.RED);
                                } else {
                                    cardView.setCardBackgroundColor(Color.parseColor("#880E0201"));
                                }
                                cardView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The card colour doubles as the selection state: a
                                        // selected card is painted red in bind.
                                        if (cardView.getCardBackgroundColor().getDefaultColor() == Color.RED) {
                                            // remove(Object) drops the first equal entry; the list
                                            // is then saved and redrawn so this card binds
                                            // unselected.
                                            all.remove(list.get(position).get("url").toString());
                                            mmkv.setMMKV("all", all.toString());
                                            by.notifyDataSetChanged(byRecyclerView);
                                        } else {
                                            // Appended at the end, so stored order follows the
                                            // taps; tab order still follows sites.data because
                                            // setOKgoUrlSearch walks that list.
                                            all.add(list.get(position).get("url").toString());
                                            mmkv.setMMKV("all", all.toString());
                                            by.notifyDataSetChanged(byRecyclerView);
                                        }
                                    }
                                });
                            }
                        });
                        by.setGridLayoutManager(byRecyclerView, 2, SearchActivity.this);
                    }
                }).setOnOKClickListener("关闭", new UaoanDialog.OnOKClickListener() {
                    @Override
                    public void onClick(View view, AlertDialog tc) {
                        tc.dismiss();
                    }
                }).show();
            }
        });
    }


    /**
     * Builds the result tabs: one "全部" page, then one page for each source whose api is in the
     * stored selection, in sites.data order.
     */
    private void setOKgoUrlSearch() {
        // Tab labels, kept index-aligned with json after filtering so that tab position, title and
        // json entry all agree.
        ArrayList<String> title = new ArrayList<>();

        // Without "[" in the stored value, as after "全不选", no tabs are built and a toast is shown
        // instead.
        if (mmkv.getMMKVString("all").contains("[")) {
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.VISIBLE);

            // The stored selection split into api strings with spaces removed, used only for the
            // membership test below.
            String[] p = uaoanText.qc(mmkv.getMMKVString("all"), "[", "]").replace(" ", "").split(",");
            JsonList json = new JsonMap(mmkv.getMMKVString(App.LINK_ALL)).getJsonMap("sites").getList("data");
            // A placeholder at index 0 gives the "全部" page a slot, so json positions line up with
            // pager positions.
            json.add(0, "全部");
            vp.newFragment();
            // Example: sources A, B, C with apis a, b, c and selection "[a, c]". Index 0 is kept,
            // and A at 1 is kept. B at 2 is removed and i steps back, so C, now at 2, is kept.
            // That leaves titles "全部", A, C and a json of size 3.
            for (int i = 0; i < json.size(); i++) {
                JsonMap jsonMap = json.getJsonMap(i);
                // Only sources whose api is an entry of the stored selection get a tab.
                if (i == 0 || Arrays.asList(p).contains(jsonMap.getString("api"))) {
                    if (i == 0) {
                        title.add("全部");
                        vp.addFragment(new SearchAllFragment());
                    } else {
                        title.add(jsonMap.getString("name"));
                        vp.addFragment(new SearchFragment());
                    }
                    // Called once per kept page with the same title list, so the final listener
                    // sees every title.
                    setZKClick(title);
                } else {
                    json.remove(i);
                    // the next entry has moved into slot i, check it again
                    i--;
                }
            }
            // The page count after filtering is passed as the offscreen limit, and onPageSelected
            // indexes the filtered json directly by position.
            vp.setAdapter(viewPager2, this).setOffscreenPageLimit(viewPager2, json.size()).setonSlidingevent(viewPager2, new UaoanViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    // Position 0 holds the "全部" placeholder rather than a source map; the try
                    // keeps a failed lookup from escaping, and URL then stays unchanged.
                    try {
                        URL = json.getJsonMap(position).getString("api");
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }
            }).setTabLayoutTitle(viewPager2, tabLayout, new UaoanViewPager2.OnTabLayoutMediator() {
                @Override
                public void setText(TabLayout.Tab tab, int position) {
                    // Labels come from title by the same position the pager uses.
                    tab.setText(title.get(position));
                }
            });
        } else {
            Toaster.show("当前没有选择接口");
        }
    }


    /**
     * Opens a chooser listing the current tab titles; tapping one jumps the pager to that page.
     */
    private void setZKClick(ArrayList<String> title) {
        zk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new UaoanDialog().Dialog(SearchActivity.this).setTitle("选择").addView(new UaoanDialog.OnViewLayout() {
                    @Override
                    public void onView(View view, UaoanDialog tc) {
                        ByRecyclerView byRecyclerView = new ByRecyclerView(SearchActivity.this);
                        tc.addView(byRecyclerView, 400);

                        ArrayList<HashMap<String, Object>> listItem = new ArrayList<>();
                        // Rows are built from the title list passed in, in tab order.
                        for (int i = 0; i < title.size(); i++) {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("name", title.get(i));
                            listItem.add(map);
                        }

                        by.setAdapter(byRecyclerView, R.layout.text_item, listItem, new UaoanByRecyclerView.OnByRecyclerViewAdapter() {
                            @Override
                            public void bindView(BaseByViewHolder<HashMap<String, Object>> holder, ArrayList<HashMap<String, Object>> list, HashMap<String, Object> item, int position) {
                                CardView cardView = holder.itemView.findViewById(R.id.card);
                                TextView textView = holder.itemView.findViewById(R.id.title);
                                textView.setText(list.get(position).get("name").toString());
                                cardView.setCardBackgroundColor(Color.parseColor("#880E0201"));

                                // The page shown now is marked red, and every other card keeps the
                                // dark default.
                                if (position == viewPager2.getCurrentItem()) {
                                    cardView.setCardBackgroundColor(Color.RED);
                                }

                                cardView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A failed jump is ignored, and the dialog still closes
                                        // afterwards.
                                        try {
                                            vp.setCurrentItem(viewPager2, position);
                                        } catch (Exception e) {

                                        }
                                        tc.dismiss();
                                    }
                                });
                            }
                        });
                        by.setGridLayoutManager(byRecyclerView, 2, SearchActivity.this);
                        by.setScrollToPosition(byRecyclerView, vp.getCurrentItems(viewPager2));
                    }
                }).setOnOKClickListener("关闭", new UaoanDialog.OnOKClickListener() {
                    @Override
                    public void onClick(View view, AlertDialog alertDialog) {
                        alertDialog.dismiss();
                    }
                }).show();
            }
        });
    }

    /**
     * Returns the current query text; it needs onCreate to have run, since that is where editText
     * gets assigned.
     */
    public static String getEditText() {
        return editText.getText().toString();
    }
}
