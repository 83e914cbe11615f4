/*
 * Lists the interface links saved in the "link" database table, lets the user view, add and delete
 * them, and lets one be selected with a switch. onCreate loads the table and seeds it with App.url
 * when no stored url contains "http". It then copies each row into arrayList and binds it through
 * UaoanByRecyclerView. Turning a switch on calls setLinkUrl, which downloads that link and, on
 * success, writes its configuration and the selected url into MMKV. Each outcome then refreshes
 * the list so the switches follow the stored "link" value. Additions and deletions change the
 * table and arrayList together.
 */
package com.fenlalor.player.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.hjq.toast.Toaster;
import com.kongzue.baseokhttp.util.JsonMap;
import com.kongzue.dbv3.DB;
import com.kongzue.dbv3.data.DBData;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.fenlalor.player.R;
import com.fenlalor.player.app.App;
import com.fenlalor.player.dialog.UaoanDialog;
import com.fenlalor.player.tool.MMKV.UaoanMMKV;
import com.fenlalor.player.tool.RecyclerView.UaoanByRecyclerView;
import com.fenlalor.player.ui.base.BaseActivity;
import com.fenlalor.tools.View.UaoanStatusLayoutView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.jingbin.library.ByRecyclerView;
import me.jingbin.library.adapter.BaseByViewHolder;

public class LinkSetUpActivity extends BaseActivity {
    private ImageView end;
    private UaoanStatusLayoutView uaoanStatusLayoutView;
    private ByRecyclerView byRecyclerView;
    private UaoanByRecyclerView by = new UaoanByRecyclerView();
    private TextView add;
    /**
     * Scratch reference only. Each row gets a fresh HashMap, so entries in arrayList never share
     * one map.
     */
    private HashMap<String, Object> hashMap = new HashMap<>();
    /**
     * One map per shown row, with "name" and "url" keys. This is the list passed to setAdapter,
     * and add and delete change it in place.
     */
    private ArrayList<HashMap<String, Object>> arrayList = new ArrayList<>();
    /**
     * Holds the selected link under the "link" key, which is compared against each row when it is
     * bound.
     */
    private UaoanMMKV mmkv = new UaoanMMKV();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_set_up);
        end = findViewById(R.id.end);
        uaoanStatusLayoutView = findViewById(R.id.uaoanStatusLayoutView);
        byRecyclerView = findViewById(R.id.byrecy);
        add = findViewById(R.id.add);
        // The loading state stays unless the list is built below, where showNone replaces it.
        uaoanStatusLayoutView.showLoading();
        end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ArrayList<String> link = new ArrayList<>();
        List<DBData> search = DB.getTable("link").find();
        for (DBData dbData : search) {
            link.add(dbData.getString("url"));
        }
        //当链接为空，必须将本机链接填入，防止出现空白状态
        if (!link.toString().contains("http")) {
            DB.getTable("link").add(new DBData().set("name", getString(R.string.app_name)).set("url", App.url));
            search = DB.getTable("link").find();
            link.add(App.url);
        }
        // True whenever a stored url contains "http", or App.url does after the insert. Otherwise
        // the loading state remains and no adapter is set.
        if (link.toString().contains("http")) {
            uaoanStatusLayoutView.showNone();
            for (DBData dbData : search) {
                hashMap = new HashMap<>();
                hashMap.put("name", dbData.getString("name"));
                hashMap.put("url", dbData.getString("url"));
                arrayList.add(hashMap);
            }
            by.setAdapter(byRecyclerView, R.layout.link_item, arrayList, new UaoanByRecyclerView.OnByRecyclerViewAdapter() {
                @Override
                public void bindView(BaseByViewHolder<HashMap<String, Object>> holder, ArrayList<HashMap<String, Object>> data, HashMap<String, Object> newData, int position) {

                    LinearLayout line1 = holder.itemView.findViewById(R.id.line1);
                    TextView name = holder.itemView.findViewById(R.id.name);
                    TextView url = holder.itemView.findViewById(R.id.url);
                    Switch s = holder.itemView.findViewById(R.id.switchs);
                    // Every listener set below captures this bind-time position and reads data
                    // through it, so each acts on whichever row held that position when it was
                    // bound.
                    name.setText(data.get(position).get("name").toString());
                    url.setText(data.get(position).get("url").toString());
                    // The switch state is derived from the stored selection each time a row is
                    // bound, so notifyDataSetChanged after a selection unchecks every other row.
                    // A recycled row still holds the listener of the position it showed before.
                    s.setOnCheckedChangeListener(null);
                    if (mmkv.getMMKVString("link").equals(data.get(position).get("url").toString())) {
                        s.setChecked(true);
                    } else {
                        s.setChecked(false);
                    }
                    //点击查看
                    line1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Read-only view: the fields are filled in, but the only button closes
                            // the dialog, so any edits are discarded.
                            final EditText titles = new EditText(LinkSetUpActivity.this);
                            final EditText urls = new EditText(LinkSetUpActivity.this);
                            new UaoanDialog().Dialog(LinkSetUpActivity.this)
                                    .setTitle("查看接口")
                                    .addView(new UaoanDialog.OnViewLayout() {
                                        @Override
                                        public void onView(View view, UaoanDialog dialog) {
                                            titles.setHint("接口名称");
                                            urls.setHint("接口链接");
                                            dialog.addView(titles, 50);
                                            dialog.addView(urls, -2);
                                            // Caps the url field at 300dp worth of pixels, so a
                                            // long url cannot stretch the dialog past that height.
                                            urls.setMaxHeight(dp2px(300));
                                            titles.setText(data.get(position).get("name").toString());
                                            urls.setText(data.get(position).get("url").toString());

                                        }
                                    })
                                    .setOnOKClickListener("关闭", new UaoanDialog.OnOKClickListener() {
                                        @Override
                                        public void onClick(View view, AlertDialog alertDialog) {
                                            alertDialog.dismiss();
                                        }
                                    })
                                    .show();

                        }
                    });
                    //长按删除
                    line1.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            new UaoanDialog().Dialog(LinkSetUpActivity.this)
                                    .setMessage("确定删除该接口？")
                                    .setOnNOClickListener("取消", new UaoanDialog.OnNOClickListener() {
                                        @Override
                                        public void onClick(View view, AlertDialog alertDialog) {
                                            alertDialog.dismiss();
                                        }
                                    })
                                    .setOnOKClickListener("删除", new UaoanDialog.OnOKClickListener() {
                                        @Override
                                        public void onClick(View view, AlertDialog alertDialog) {
                                            // The row holding App.url cannot be removed, which
                                            // keeps the default seeded in onCreate.
                                            if (data.get(position).get("url").toString().equals(App.url)) {
                                                Toaster.show("暂不支持删除官方接口!");
                                                alertDialog.dismiss();
                                            } else {
                                                // The table row is identified by both its name and
                                                // its url.
                                                DB.getTable("link").delete(new DBData().set("name", data.get(position).get("name").toString())
                                                        .set("url", data.get(position).get("url").toString()));
                                                // Removing by the captured position depends on the
                                                // full rebind right after it, which hands the
                                                // remaining rows their new positions.
                                                arrayList.remove(position);
                                                by.notifyDataSetChanged(byRecyclerView);
                                                alertDialog.dismiss();
                                            }
                                        }
                                    }).show();
                            // Returning true consumes the long press, so the click listener's view
                            // dialog does not also open.
                            return true;
                        }
                    });
                    s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            // Only switching on acts. Switching a row off stores nothing, and the
                            // earlier selection stays in MMKV until the rebind restores its
                            // switch.
                            if (b) {
                                setLinkUrl(data.get(position).get("url").toString());
                            }
                        }
                    });
                }
            }).setLinearLayoutManager(byRecyclerView, LinkSetUpActivity.this);
        }

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final EditText titles = new EditText(LinkSetUpActivity.this);
                final EditText urls = new EditText(LinkSetUpActivity.this);
                new UaoanDialog().Dialog(LinkSetUpActivity.this)
                        .setTitle("添加接口")
                        .addView(new UaoanDialog.OnViewLayout() {
                            @Override
                            public void onView(View view, UaoanDialog dialog) {
                                titles.setHint("请输入接口名称");
                                urls.setHint("请输入接口链接");
                                dialog.addView(titles, 50);
                                dialog.addView(urls, -2);
                                urls.setMaxHeight(dp2px(300));
                            }
                        })
                        .setOnNOClickListener("取消", new UaoanDialog.OnNOClickListener() {
                            @Override
                            public void onClick(View view, AlertDialog alertDialog) {
                                alertDialog.dismiss();
                            }
                        })
                        .setOnOKClickListener("添加", new UaoanDialog.OnOKClickListener() {
                            @Override
                            public void onClick(View view, AlertDialog alertDialog) {
                                // The same name and url go to the table and to arrayList, so the
                                // new row shows at once and is still there on the next load.
                                DB.getTable("link").add(new DBData().set("name", titles.getText().toString()).set("url", urls.getText().toString()));
                                hashMap = new HashMap<>();
                                hashMap.put("name", titles.getText().toString());
                                hashMap.put("url", urls.getText().toString());
                                arrayList.add(hashMap);
                                by.notifyDataSetChanged(byRecyclerView);
                                alertDialog.dismiss();
                            }
                        })
                        .show();
            }
        });

    }


    //====================================工具类====================================
    private int dp2px(float dp) {
        // Scales by screen density: 300dp at density 2.0 gives 600px, and the int cast drops any
        // fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
    //====================================工具类====================================

    private void setLinkUrl(String url) {
        // Fetches the interface URL. On success it stores the whole body, plus the api and name of
        // the first entry in sites.data, then marks this URL as selected. On failure it shows an
        // error, keeps the previous settings and rebinds the switches to them.
        new UaoanDialog().setLoadingDialog(LinkSetUpActivity.this, new UaoanDialog.OnLoadingDialog() {
            @Override
            public void onCreate(AlertDialog alertDialog, TextView tv) {
                tv.setText("正在配置接口中...");
                // The request starts inside the loading dialog's onCreate callback, which supplies
                // the dialog and text view that the outcomes below dismiss and use.
                OkGo.get(url).execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // This is only a substring test. A body containing "api" anywhere passes
                        // and is then parsed as JSON, expecting a sites.data list.
                        if (response.body().contains("api")) {
                            alertDialog.dismiss();
                            mmkv.setMMKV(App.LINK_ALL, response.body());
                            JsonMap json = new JsonMap(response.body());
                            // Element 0 of sites.data supplies the api and name stored as the
                            // active source.
                            JsonMap jsonMap = json.getJsonMap("sites").getList("data").getJsonMap(0);
                            mmkv.setMMKV(App.LINK, jsonMap.getString("api"));
                            mmkv.setMMKV(App.LINK_NAME, jsonMap.getString("name"));
                            // Each row's switch is compared against this value, so the rebind that
                            // follows turns this row on and every other row off.
                            mmkv.setMMKV("link", url);
                            by.notifyDataSetChanged(byRecyclerView);
                            // After a link is applied, setDeleMMKV is called with "all" and
                            // App.sex is set to true.
                            mmkv.setDeleMMKV("all");
                            App.sex = true;
                        } else {
                            // "link" is left unchanged here, so the rebind switches the tapped row
                            // back off and the previous selection on again.
                            Toaster.show("接口错误");
                            alertDialog.dismiss();
                            by.notifyDataSetChanged(byRecyclerView);
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        // A request failure ends the same way as a bad body: the stored selection
                        // is untouched, and the rebind restores it.
                        Toaster.show("接口错误");
                        alertDialog.dismiss();
                        by.notifyDataSetChanged(byRecyclerView);
                    }
                });
            }

            @Override
            public void onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Any key event, back included, closes the loading dialog.
                dialog.dismiss();
            }
        });
    }


}
