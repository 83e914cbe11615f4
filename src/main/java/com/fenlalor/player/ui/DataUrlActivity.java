/*
 * Shows the data sources stored as JSON under App.LINK_ALL in UaoanMMKV, and lets the user add,
 * rename or delete them, or import and export the whole set as a file. context() parses sites.data
 * from the stored text into rows for the recycler view. Each edit changes both the parsed JsonList
 * and the row list at the same index, writes the list back inside a new sites wrapper, and
 * refreshes the view. Import reads a .lao file picked in PathSelector, runs it through
 * AES.decryptString16 with KEY and stores the result before rebuilding the rows; export writes
 * AES.encryptString16 of the stored text to FILE. Every resume checks storage access and asks for
 * it, because import and export read and write shared storage.
 */
package com.fenlalor.player.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.material.button.MaterialButton;
import com.hjq.toast.Toaster;
import com.kongzue.baseokhttp.util.JsonList;
import com.kongzue.baseokhttp.util.JsonMap;
import com.molihuan.pathselector.PathSelector;
import com.molihuan.pathselector.entity.FileBean;
import com.molihuan.pathselector.entity.FontBean;
import com.molihuan.pathselector.fragment.BasePathSelectFragment;
import com.molihuan.pathselector.listener.CommonItemListener;
import com.molihuan.pathselector.listener.FileItemListener;
import com.molihuan.pathselector.utils.MConstants;
import com.fenlalor.player.R;
import com.fenlalor.player.app.AES;
import com.fenlalor.player.app.App;
import com.fenlalor.player.dialog.UaoanDialog;
import com.fenlalor.player.file.FileUtil;
import com.fenlalor.player.tool.MMKV.UaoanMMKV;
import com.fenlalor.player.tool.RecyclerView.UaoanByRecyclerView;
import com.fenlalor.player.tool.UaoanText;
import com.fenlalor.player.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.jingbin.library.ByRecyclerView;
import me.jingbin.library.adapter.BaseByViewHolder;

public class DataUrlActivity extends BaseActivity {
    /**
     * Key-value store holding the source JSON under App.LINK_ALL. It is read by context(), the
     * switch binding and export, and written by import, add, edit and delete.
     */
    private UaoanMMKV mmkv = new UaoanMMKV();
    private ImageView end, set;
    private TextView add;
    /**
     * Used only to compute the end index of the prefix of FILE that becomes the picker's root
     * path.
     */
    private UaoanText uaoanText = new UaoanText();
    private ByRecyclerView byRecyclerView;
    /**
     * Helper that attaches the adapter and layout manager to byRecyclerView and refreshes it after
     * each change to arrayList.
     */
    private UaoanByRecyclerView by = new UaoanByRecyclerView();
    /**
     * Scratch reference that is pointed at a new map before each row is built, so rows already
     * added to arrayList keep their own map.
     */
    private HashMap<String, Object> hashMap = new HashMap<>();
    /**
     * Rows shown in the list, one map per entry of sites.data and in the same order, so one
     * position indexes both. context() appends to it rather than replacing it, so it must be empty
     * before context() runs.
     */
    private ArrayList<HashMap<String, Object>> arrayList = new ArrayList<>();
    /**
     * Import and export both pass this value to the AES helpers, so a file exported here is read
     * back with the same key.
     */
    private String KEY = "YOUR_AES_KEY_16B";
    /**
     * Fixed export target. Its prefix up to the index from uaoanText.dc is also the starting root
     * of the import picker.
     */
    private String FILE = "/storage/emulated/0/十里视频/tv.lao";
    /**
     * Set to true once a permission check finds access or a request is granted, and to false when
     * a request is denied.
     */
    private boolean havePermission = false;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise the storage request.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both permissions are requested together on versions below Android 11.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_data_url);

        end = findViewById(R.id.end);
        byRecyclerView = findViewById(R.id.byrecy);
        add = findViewById(R.id.add);
        set = findViewById(R.id.set);

        // The settings icon opens a menu dialog with one button per action.
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new UaoanDialog().Dialog(DataUrlActivity.this)
                        .setTitle("数据源菜单")
                        .addView(new UaoanDialog.OnViewLayout() {
                            @Override
                            public void onView(View view, UaoanDialog dialog) {
                                // The index of each label in this array decides the action in the
                                // click handler: 0 imports and 1 exports.
                                String[] strings = new String[]{"导入数据源", "导出数据源"};
                                for (int i = 0; i < strings.length; i++) {
                                    String content = strings[i];
                                    MaterialButton button = new MaterialButton(DataUrlActivity.this);
                                    button.setText(content);
                                    button.setCornerRadius(10);
                                    dialog.addView(button, 50);
                                    button.setBackgroundColor(Color.parseColor("#55000000"));
                                    // Copy of the loop index, because the anonymous listener can
                                    // only capture an effectively final local.
                                    int finalI = i;
                                    button.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (finalI == 0) {
                                                // Opens the file picker for a single choice, newest
                                                // first. It shows and accepts only files of type
                                                // lao.
                                                PathSelector.build(DataUrlActivity.this, 2)
                                                        .setRootPath(FILE.substring(0, uaoanText.dc(FILE, "/")))
                                                        .setShowSelectStorageBtn(true)//显示选择不同存储设备按钮
                                                        .setShowTitlebarFragment(true)//显示标题栏
                                                        .setShowTabbarFragment(true)  //显示标签栏
                                                        .setAlwaysShowHandleFragment(true)  //显示操作栏
                                                        .setShowFileTypes("lao")//指定显示的文件类型
                                                        .setSelectFileTypes("lao") //指定选择的文件类型
                                                        .setMaxCount(3)//最大数
                                                        .setRadio() //设置单选模式
                                                        .setSortType(MConstants.SortRules.SORT_TIME_DESC)
                                                        .setTitlebarMainTitle(new FontBean("选择数据源文件", 15, getColor(R.color.white)))
                                                        .setTitlebarBG(getColor(R.color.home))
                                                        .setFileItemListener(new FileItemListener() {
                                                            @Override
                                                            public boolean onClick(View view, FileBean file, String popupMenuText, BasePathSelectFragment fragment) {
                                                                //文件 点击触发
                                                                if (AES.decryptString16(FileUtil.readFile(file.getPath()), KEY).contains("\"playUrl\"")) {
                                                                    // Cleared first because context() appends rows.
                                                                    // Without this, the old rows would still be listed
                                                                    // ahead of the imported ones.
                                                                    arrayList.clear();
                                                                    // The decrypted text replaces the whole stored
                                                                    // source set before the rows are rebuilt from it.
                                                                    mmkv.setMMKV(App.LINK_ALL, AES.decryptString16(FileUtil.readFile(file.getPath()), KEY));
                                                                    context();
                                                                    Toaster.show("导入成功");
                                                                } else {
                                                                    Toaster.show("导入失败，请检查是否是十里视频软件导出的数据源文件！");
                                                                }
                                                                // The picker closes after any file click, whether or
                                                                // not the import succeeded.
                                                                fragment.dismiss();
                                                                return false;
                                                            }
                                                        })
                                                        .setHandleItemListeners(new CommonItemListener("取消") {
                                                            @Override
                                                            public boolean onClick(View view, TextView tv, List<FileBean> selectFiles, String popupMenuText, BasePathSelectFragment fragment) {
                                                                // Leaves multi-select mode and closes the picker
                                                                // without importing anything.
                                                                fragment.openCloseMultipleMode(false);
                                                                fragment.dismiss();
                                                                return false;
                                                            }
                                                        })
                                                        .show();
                                            }
                                            if (finalI == 1) {
                                                // An existing FILE leads to a prompt before it is
                                                // overwritten. With no file yet, the export is
                                                // written straight away.
                                                if (FileUtil.isExistFile(FILE)) {
                                                    new UaoanDialog().Dialog(DataUrlActivity.this)
                                                            .setTitle("导出数据源")
                                                            .setMessage("是否覆盖本地数据源？")
                                                            .setOnNOClickListener("取消", new UaoanDialog.OnNOClickListener() {
                                                                @Override
                                                                public void onClick(View view, AlertDialog dialog) {
                                                                    dialog.dismiss();
                                                                }
                                                            })
                                                            .setOnOKClickListener("覆盖", new UaoanDialog.OnOKClickListener() {
                                                                @Override
                                                                public void onClick(View view, AlertDialog dialog) {
                                                                    // Writes the stored source text, after
                                                                    // AES.encryptString16 with KEY, over the existing
                                                                    // file.
                                                                    FileUtil.writeFile(FILE, AES.encryptString16(mmkv.getMMKVString(App.LINK_ALL), KEY));
                                                                    Toaster.show("导出成功");
                                                                    dialog.dismiss();
                                                                }
                                                            }).show();
                                                } else {
                                                    FileUtil.writeFile(FILE, AES.encryptString16(mmkv.getMMKVString(App.LINK_ALL), KEY));
                                                    Toaster.show("导出成功");
                                                }
                                            }
                                            // The menu closes as soon as either button is pressed.
                                            // The picker or overwrite prompt opened above runs in
                                            // its own window.
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            }
                        })
                        .show();
            }
        });

        // The back icon finishes this screen. Edits are already saved to the store as they happen.
        end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // First build of the rows from whatever text is currently stored under App.LINK_ALL.
        context();
    }

    /**
     * Parses the stored JSON, expecting an object whose sites member holds a data list, and
     * appends one row map per site with ten copied fields. It then binds the adapter and sets the
     * add button. The local datalist is captured by the row and add handlers, which edit it in
     * place and serialize it back to the store.
     */
    private void context() {
        JsonMap json = new JsonMap(mmkv.getMMKVString(App.LINK_ALL));
        JsonMap sites = json.getJsonMap("sites");
        JsonList datalist = sites.getList("data");
        // Each field is read through getString, so every row value comes from the site object of
        // the same index.
        for (int i = 0; i < datalist.size(); i++) {
            JsonMap site = datalist.getJsonMap(i);
            hashMap = new HashMap<>();
            hashMap.put("key", site.getString("key"));
            hashMap.put("name", site.getString("name"));
            hashMap.put("api", site.getString("api"));
            hashMap.put("download", site.getString("download"));
            hashMap.put("playUrl", site.getString("playUrl"));
            hashMap.put("group", site.getString("group"));
            hashMap.put("status", site.getString("status"));
            hashMap.put("isActive", site.getString("isActive"));
            hashMap.put("type", site.getString("type"));
            hashMap.put("id", site.getString("id"));
            arrayList.add(hashMap);
        }
        //UaoanByRecyclerView.setAdapter 添加数据
        by.setAdapter(byRecyclerView, R.layout.link_item, arrayList,
                new UaoanByRecyclerView.OnByRecyclerViewAdapter() {
                    @Override
                    public void bindView(BaseByViewHolder<HashMap<String, Object>> holder,
                                         ArrayList<HashMap<String, Object>> arrayList,
                                         HashMap<String, Object> item,
                                         int position) {
                        LinearLayout line = holder.itemView.findViewById(R.id.line1);
                        TextView name = holder.itemView.findViewById(R.id.name);
                        TextView url = holder.itemView.findViewById(R.id.url);
                        Switch sw = holder.itemView.findViewById(R.id.switchs);
                        // The row shows the source name and its api address.
                        name.setText(arrayList.get(position).get("name").toString());
                        url.setText(arrayList.get(position).get("api").toString());

                        // Tapping a row opens an edit dialog filled with that row's current name
                        // and api.
                        line.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The inputs are created before the dialog so that the OK handler
                                // below can read what the user typed.
                                EditText titles = new EditText(DataUrlActivity.this);
                                EditText urls = new EditText(DataUrlActivity.this);
                                new UaoanDialog().Dialog(DataUrlActivity.this).setTitle("修改数据源")
                                        .addView(new UaoanDialog.OnViewLayout() {
                                            @Override
                                            public void onView(View view, UaoanDialog dialog) {
                                                titles.setHint("请输入数据源名称");
                                                urls.setHint("请输入数据源链接");
                                                dialog.addView(titles, 50);
                                                dialog.addView(urls, -2);
                                                urls.setMaxHeight(dp2px(300f));
                                                titles.setText(arrayList.get(position).get("name").toString());
                                                urls.setText(arrayList.get(position).get("api").toString());
                                            }
                                        })
                                        .setOnNOClickListener("取消", new UaoanDialog.OnNOClickListener() {
                                            @Override
                                            public void onClick(View view, AlertDialog dialog) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setOnOKClickListener("修改", new UaoanDialog.OnOKClickListener() {
                                            @Override
                                            public void onClick(View view, AlertDialog dialog) {
                                                // An empty address is rejected and the dialog still
                                                // closes. An empty name is accepted.
                                                if (urls.getText().toString().equals("")) {
                                                    Toaster.show("数据源不能为空！");
                                                } else {
                                                    // The replacement row takes the typed title as both
                                                    // key and name and the typed address as api. It
                                                    // copies every other field from the current row
                                                    // unchanged.
                                                    hashMap = new HashMap<>();
                                                    hashMap.put("key", titles.getText().toString());
                                                    hashMap.put("name", titles.getText().toString());
                                                    hashMap.put("api", urls.getText().toString());
                                                    hashMap.put("download", arrayList.get(position).get("download").toString());
                                                    hashMap.put("playUrl", arrayList.get(position).get("playUrl").toString());
                                                    hashMap.put("group", arrayList.get(position).get("group").toString());
                                                    hashMap.put("status", arrayList.get(position).get("status").toString());
                                                    hashMap.put("isActive", arrayList.get(position).get("isActive").toString());
                                                    hashMap.put("type", arrayList.get(position).get("type").toString());
                                                    hashMap.put("id", arrayList.get(position).get("id").toString());
                                                    // Qualified with DataUrlActivity.this because the
                                                    // bindView parameter named arrayList hides the
                                                    // field.
                                                    DataUrlActivity.this.arrayList.set(position, hashMap);
                                                    // The parsed JSON entry at the same position gets
                                                    // the same three values, keeping datalist in step
                                                    // with the rows before it is saved.
                                                    datalist.getJsonMap(position).set("key", titles.getText().toString()).set("name", titles.getText().toString()).set("api", urls.getText().toString());
                                                    // Same rebuild as on add and delete, so only this
                                                    // entry changes in the stored JSON.
                                                    String aloneDataAll = "{ sites: { default: 1, data: " + datalist + "}}";
                                                    mmkv.setMMKV(App.LINK_ALL, aloneDataAll);

                                                    by.notifyDataSetChanged(byRecyclerView);
                                                }
                                                dialog.dismiss();
                                            }
                                        }).show();
                            }
                        });
                        // The switch starts checked when the row's name appears anywhere in the
                        // stored text. This is a plain substring test over the whole string, not a
                        // lookup of a per-entry flag.
                        if (mmkv.getMMKVString(App.LINK_ALL).contains(arrayList.get(position).get("name").toString())) {
                            sw.setChecked(true);
                        } else {
                            sw.setChecked(false);
                        }
                        // Only unchecking does anything. Checking, including the programmatic
                        // re-check on cancel, is ignored.
                        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (!isChecked) {
                                    // The dialog cannot be dismissed with back or an outside tap,
                                    // so it ends only through delete or cancel. Cancel turns the
                                    // switch back on. Any other way out would leave the switch off
                                    // while the entry is still kept.
                                    new UaoanDialog().Dialog(DataUrlActivity.this).
                                            setMessage("是否要删除该数据源？")
                                            .setOnOKClickListener("删除", new UaoanDialog.OnOKClickListener() {
                                                @Override
                                                public void onClick(View view, AlertDialog dialog) {
                                                    // datalist and arrayList keep the same order, so
                                                    // both drop the entry at this position.
                                                    datalist.remove(position);
                                                    // List.remove(Object) drops the first row equal to
                                                    // the map at this position.
                                                    arrayList.remove(arrayList.get(position));
                                                    // Only the data list survives the rebuild. Any other
                                                    // member of the stored JSON is replaced by the fixed
                                                    // default of 1.
                                                    String aloneDataAll = "{ sites: { default: 1, data: " + datalist + "}}";
                                                    mmkv.setMMKV(App.LINK_ALL, aloneDataAll);
                                                    by.notifyDataSetChanged(byRecyclerView);
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setOnNOClickListener("取消", new UaoanDialog.OnNOClickListener() {
                                                @Override
                                                public void onClick(View view, AlertDialog dialog) {
                                                    // Restores the switch, because the entry was kept.
                                                    sw.setChecked(true);
                                                    dialog.dismiss();
                                                }
                                            }).show().setCancelable(false);
                                }
                            }
                        });
                    }
                }).setLinearLayoutManager(byRecyclerView, this);

        // Opens a dialog for a name and an address, then inserts a new source at the top of the
        // list.
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText titles = new EditText(DataUrlActivity.this);
                EditText urls = new EditText(DataUrlActivity.this);
                new UaoanDialog().Dialog(DataUrlActivity.this).setTitle("添加数据源")
                        .addView(new UaoanDialog.OnViewLayout() {
                            @Override
                            public void onView(View view, UaoanDialog dialog) {
                                titles.setHint("请输入数据源名称");
                                urls.setHint("请输入数据源链接");
                                dialog.addView(titles, 50);
                                dialog.addView(urls, -2);
                                urls.setMaxHeight(dp2px(300f));
                            }
                        })
                        .setOnNOClickListener("取消", new UaoanDialog.OnNOClickListener() {
                            @Override
                            public void onClick(View view, AlertDialog dialog) {
                                dialog.dismiss();
                            }
                        })
                        .setOnOKClickListener("添加", new UaoanDialog.OnOKClickListener() {
                            @Override
                            public void onClick(View view, AlertDialog dialog) {
                                // As in edit, an empty address is refused with a toast and an
                                // empty name is allowed.
                                if (urls.getText().toString().equals("")) {
                                    Toaster.show("数据源不能为空！");
                                } else {
                                    // A new entry gets the title as both key and name, empty
                                    // download and playUrl, the default group, status and isActive
                                    // true, type 1 and id 7.
                                    JsonMap map = new JsonMap();
                                    map.put("key", titles.getText().toString());
                                    map.put("name", titles.getText().toString());
                                    map.put("api", urls.getText().toString());
                                    map.put("download", "");
                                    map.put("playUrl", "");
                                    map.put("group", "默认");
                                    map.put("status", true);
                                    map.put("isActive", true);
                                    map.put("type", 1);
                                    map.put("id", 7);
                                    // Inserted at index 0 in both lists to keep them aligned. For
                                    // example, [A, B] becomes [N, A, B] in each, so position 1
                                    // still means A in both.
                                    datalist.add(0, map);
                                    // The whole list, with the new entry first, is written back in
                                    // the same wrapper that edit and delete use.
                                    String aloneDataAll = "{ sites: { default: 1, data: " + datalist + "}}";
                                    mmkv.setMMKV(App.LINK_ALL, aloneDataAll);
                                    hashMap = new HashMap<>();
                                    hashMap.put("key", titles.getText().toString());
                                    hashMap.put("name", titles.getText().toString());
                                    hashMap.put("api", urls.getText().toString());
                                    hashMap.put("download", "");
                                    hashMap.put("playUrl", "");
                                    hashMap.put("group", "默认");
                                    hashMap.put("status", true);
                                    hashMap.put("isActive", true);
                                    hashMap.put("type", 1);
                                    hashMap.put("id", 7);
                                    // The matching row is also inserted at index 0, with values
                                    // equal to the JSON entry, before the view refreshes.
                                    arrayList.add(0, hashMap);
                                    by.notifyDataSetChanged(byRecyclerView);
                                }
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so returning from the system settings screen runs the check
        // again.
        checkPermission();
    }

    private void checkPermission() {
        // From Android 11, import and export need all-files access, which can only be granted on a
        // system settings page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                new UaoanDialog().Dialog(DataUrlActivity.this).setTitle("获取权限").setMessage("请开启文件访问权限，否则无法正常导入导出文件！")
                        .setOnNOClickListener("取消", new UaoanDialog.OnNOClickListener() {
                            @Override
                            public void onClick(View view, AlertDialog dialog) {
                                // Cancelling only closes the prompt; it shows again on the
                                // next resume while access is still missing.
                                dialog.dismiss();
                            }
                        })
                        .setOnOKClickListener("去获取", new UaoanDialog.OnOKClickListener() {
                            @Override
                            public void onClick(View view, AlertDialog dialog) {
                                // Opens the all-files access page for this app's own package.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        }).show().setCancelable(false);
            } else {
                havePermission = true;
                Log.i("swyLog", "Android 11以上，当前已有权限");
            }
        } else {
            // Below Android 11 only the write permission is tested. The request that follows asks
            // for both permissions.
            if (ActivityCompat.checkSelfPermission(DataUrlActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                new UaoanDialog().Dialog(DataUrlActivity.this).setTitle("获取权限").setMessage("请开启文件访问权限，否则无法正常导入导出文件！")
                        .setOnNOClickListener("取消", new UaoanDialog.OnNOClickListener() {
                            @Override
                            public void onClick(View view, AlertDialog dialog) {
                                dialog.dismiss();
                            }
                        })
                        .setOnOKClickListener("去获取", new UaoanDialog.OnOKClickListener() {
                            @Override
                            public void onClick(View view, AlertDialog dialog) {
                                // The user's answer comes back in onRequestPermissionsResult with
                                // REQUEST_EXTERNAL_STORAGE.
                                ActivityCompat.requestPermissions(
                                        DataUrlActivity.this,
                                        PERMISSIONS_STORAGE,
                                        REQUEST_EXTERNAL_STORAGE);
                                dialog.dismiss();
                            }
                        }).show().setCancelable(false);
            } else {
                havePermission = true;
                Log.i("swyLog", "Android 6.0以上，11以下，当前已有权限");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                // Only the first result is tested, which belongs to READ_EXTERNAL_STORAGE given
                // the order in PERMISSIONS_STORAGE. An empty result array counts as denied.
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    havePermission = true;
                    Toaster.show("授权成功！");
                } else {
                    havePermission = false;
                    Toaster.show("授权被拒绝！");
                    // A denial runs checkPermission again, so the prompt returns for as long as
                    // access is missing.
                    checkPermission();
                }
                break;
        }
    }

    /**
     * Converts density-independent pixels to pixels with the screen's display metrics, and the
     * cast truncates. For example, 300 at a density of 2.0 gives 600, and 300 at 2.75 gives 825.
     */
    private int dp2px(float dipValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDestroy() {
        // Only delegates to the base class. No listener or dialog is released here.
        super.onDestroy();
    }

}
