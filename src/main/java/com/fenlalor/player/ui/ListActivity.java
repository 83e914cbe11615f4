/*
 * Shows the rows of one local table as a vertical list. The table is play history ("ls") when the
 * launching intent's "name" extra contains 历史, and favourites ("sc") otherwise. onCreate binds the
 * views, picks the table name and wires the clear-all dialog, then calls setContext. setContext
 * reads every row, copies each into a map in arrayList, filters and reverses the list, and hands
 * it to the recycler adapter. Tapping a row opens PlayerActivity with its url, and a long-press
 * deletes the row from both the table and arrayList after confirmation.
 */
package com.fenlalor.player.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.kongzue.dbv3.DB;
import com.kongzue.dbv3.data.DBData;
import com.fenlalor.player.R;
import com.fenlalor.player.app.App;
import com.fenlalor.player.dialog.UaoanDialog;
import com.fenlalor.player.tool.MMKV.UaoanMMKV;
import com.fenlalor.player.tool.RecyclerView.UaoanByRecyclerView;
import com.fenlalor.player.ui.base.BaseActivity;
import com.fenlalor.tools.View.UaoanStatusLayoutView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import me.jingbin.library.ByRecyclerView;
import me.jingbin.library.adapter.BaseByViewHolder;

public class ListActivity extends BaseActivity {
    /**
     * Helper that builds the adapter on byRecyclerView and later refreshes it after a row is
     * removed.
     */
    private UaoanByRecyclerView by = new UaoanByRecyclerView();
    private ImageView end;
    private TextView title;
    private TextView dele;
    private UaoanStatusLayoutView uaoanStatusLayoutView;
    private ByRecyclerView byRecyclerView;
    /**
     * Table name, empty until onCreate sets "ls" or "sc"; setContext and both delete handlers read
     * it, so it must be set before setContext runs.
     */
    private String name = "";
    /**
     * Reassigned for every row in setContext, so after loading it only holds the last row built.
     */
    private HashMap<String, Object> hashMap = new HashMap<>();
    /**
     * Backing list for the adapter; long-press deletion removes entries from it by index.
     */
    private ArrayList<HashMap<String, Object>> arrayList = new ArrayList<>();
    private UaoanMMKV mmkv = new UaoanMMKV();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        end = findViewById(R.id.end);
        title = findViewById(R.id.title);
        dele = findViewById(R.id.deles);
        uaoanStatusLayoutView = findViewById(R.id.uaoanStatusLayoutView);
        byRecyclerView = findViewById(R.id.byrecy);
        // The loading state stays until setContext switches to the content or the empty state.
        uaoanStatusLayoutView.showLoading();

        end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // getStringExtra returns null when the extra is absent, and calling contains on null
        // throws, so callers must pass "name". Any value without 历史, for example "收藏", selects
        // favourites.
        if (getIntent().getStringExtra("name").contains("历史")) {
            title.setText("播放历史");
            name = "ls";
        }else{
            title.setText("我的收藏");
            name = "sc";
        }

        dele.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UaoanDialog().Dialog(ListActivity.this)
                        .setMessage("是否删除全部数据？")
                        .setOnNOClickListener("取消", new UaoanDialog.OnNOClickListener() {
                            @Override
                            public void onClick(View v, AlertDialog dialog) {
                                dialog.dismiss();
                            }
                        }).setOnOKClickListener("删除", new UaoanDialog.OnOKClickListener() {
                            @Override
                            public void onClick(View v, AlertDialog dialog) {
                                // Drops the whole current table, then switches the status view to
                                // the empty state.
                                DB.getTable(name).deleteTable();
                                uaoanStatusLayoutView.showDataVoid();
                                dialog.dismiss();
                            }
                        }).show();
            }
        });

        // Called only after name is chosen, so it queries the matching table.
        setContext();
    }

    private void setContext() {
        ArrayList<String> list = new ArrayList<>();
        // Reads all rows. The url list built next is used only for the http check below.
        List<DBData> dbData = DB.getTable(name).find();

        for (DBData data : dbData) {
            list.add(data.getString("url"));
        }

        // All urls are joined into one string, so one row whose url contains "http" is enough to
        // show the list. An empty table gives "[]" and falls through to the empty state.
        if (list.toString().contains("http")) {
            uaoanStatusLayoutView.showNone();
            for (DBData data : dbData) {
                hashMap = new HashMap<>();
                hashMap.put("url", data.getString("url"));
                hashMap.put("name", data.getString("name"));
                hashMap.put("imageUrl", data.getString("imageUrl"));
                hashMap.put("type", data.getString("type"));
                // Each row is added first and removed again just below when filtering applies.
                // With the "18+" flag on and a type in SEX18_TYPES, the row is not shown;
                // otherwise it is kept.
                arrayList.add(hashMap);
                // 开启 18+ 过滤时去掉受限类型
                if(mmkv.getMMKVBoolean("18+")){
                    if (App.SEX18_TYPES.contains(data.getString("type"))) {
                        arrayList.remove(hashMap);
                    }
                }
            }
            // Reverses the order that find returned, so the row find returned last appears at the
            // top.
            Collections.reverse(arrayList);

            by.setAdapter(byRecyclerView, R.layout.item_vertical, arrayList, new UaoanByRecyclerView.OnByRecyclerViewAdapter() {
                @Override
                public void bindView(BaseByViewHolder<HashMap<String, Object>> holder, ArrayList<HashMap<String, Object>> data, HashMap<String, Object> view, int position) {
                    ImageView imageView = holder.itemView.findViewById(R.id.imageview1);
                    TextView tx1 = holder.itemView.findViewById(R.id.title);
                    TextView tx2 = holder.itemView.findViewById(R.id.text1);
                    TextView tx3 = holder.itemView.findViewById(R.id.type);
                    LinearLayout linear1 = holder.itemView.findViewById(R.id.linear1);
                    Glide.with(ListActivity.this).load(data.get(position).get("imageUrl").toString()).into(imageView);
                    tx1.setText(data.get(position).get("name").toString());
                    tx3.setText(data.get(position).get("type").toString());
                    // Reads the last-watched text from MMKV under a key made of the url followed
                    // by " Name"; for url U the key is "U Name".
                    tx2.setText("上次看到: " + mmkv.getMMKVString(data.get(position).get("url").toString() + " Name"));

                    linear1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ListActivity.this, PlayerActivity.class);
                            // Only the url is passed to PlayerActivity.
                            intent.putExtra("url", data.get(position).get("url").toString());
                            startActivity(intent);
                        }
                    });
                    linear1.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            new UaoanDialog().Dialog(ListActivity.this)
                                    .setMessage("是否删除该数据？")
                                    .setOnNOClickListener("取消", new UaoanDialog.OnNOClickListener() {
                                        @Override
                                        public void onClick(View v, AlertDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    }).setOnOKClickListener("删除", new UaoanDialog.OnOKClickListener() {
                                        @Override
                                        public void onClick(View v, AlertDialog dialog) {
                                            // The delete is matched on all four fields, rebuilt
                                            // from the displayed map, so only stored rows with
                                            // these exact values are removed.
                                            DB.getTable(name).delete(new DBData()
                                                    .set("url", data.get(position).get("url").toString())
									                .set("name",  data.get(position).get("name").toString())
									                .set("imageUrl",  data.get(position).get("imageUrl").toString())
									                .set("type",  data.get(position).get("type").toString()));
                                            // position is the index captured when this row was
                                            // bound. The entry is removed from the backing list
                                            // and then the whole adapter is refreshed.
                                            arrayList.remove(position);
                                            by.notifyDataSetChanged(byRecyclerView);
                                            dialog.dismiss();
                                        }
                                    }).show();
                            // Returning true marks the long-press as handled, so the click
                            // listener on the same view does not also fire.
                            return true;
                        }
                    });
                }
            }).setLinearLayoutManager(byRecyclerView, ListActivity.this);
        } else {
            // Reached when no stored url contains "http", including an empty table.
            uaoanStatusLayoutView.showDataVoid();
        }

    }
}
