/*
 * Startup screen that writes default settings into MMKV and then routes the user. If an interface
 * link is already saved, it goes straight to UaoanActivity. Otherwise it fetches the config at
 * App.url and saves that config's first site before opening UaoanActivity. It also seeds the
 * "link" table with a default entry whenever no stored url contains "http". The request is
 * asynchronous, so the later defaults and table seeding in onCreate run before its callback does.
 */
package com.fenlalor.player.ui;

import android.content.Intent;
import android.os.Bundle;

import com.hjq.toast.Toaster;
import com.kongzue.baseokhttp.util.JsonList;
import com.kongzue.baseokhttp.util.JsonMap;
import com.kongzue.dbv3.DB;
import com.kongzue.dbv3.data.DBData;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.fenlalor.player.R;
import com.fenlalor.player.app.App;
import com.fenlalor.player.tool.MMKV.UaoanMMKV;
import com.fenlalor.player.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
    private UaoanMMKV mmkv = new UaoanMMKV();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        /*
         * 默认初始化
         * */
        if (!mmkv.isContainsMMKVKey("down")) {
            // Each default is written only when its key is missing, so values already stored
            // survive later launches.
            mmkv.setMMKV("down", "内置");
        }
        if (!mmkv.isContainsMMKVKey("18+")) {
            mmkv.setMMKV("18+", true);
        }


        /*
         * 判断接口有没有填写
         * */
        if (mmkv.isContainsMMKVKey(App.LINK)) {
            // A saved interface key means setup is done. finish() does not end onCreate, so the
            // remaining defaults and seeding below still run.
            Intent intent = new Intent(this, UaoanActivity.class);
            startActivity(intent);
            finish();
        } else {
            // With ts true, success saves the first site and opens UaoanActivity, and failure
            // shows a toast.
            setOkgoUrl(App.url, true);
        }
        if (!mmkv.isContainsMMKVKey("播放内核")) {
            mmkv.setMMKV("播放内核", true);
        }
        if (!mmkv.isContainsMMKVKey("context")) {
            mmkv.setMMKV("context", "");
        }


        /*
         * link 表中没有接口时写入默认接口
         * */
        ArrayList<String> list = new ArrayList<>();
        List<DBData> dbData = DB.getTable("link").find();
        for (DBData data : dbData) {
            list.add(data.getString("url"));
        }
        // Uses the same "http" substring check on the joined url list, so an empty table also gets
        // the default row.
        if (!list.toString().contains("http")) {
            DB.getTable("link").add(new DBData()
                    .set("name", getString(R.string.app_name))
                    .set("url", App.url));
            // Also records the default url as the current "link" setting.
            mmkv.setMMKV("link", App.url);
        }


    }

    private void setOkgoUrl(String url, boolean ts) {
        // The request always goes to App.url. The url parameter is only stored under "link" after
        // a valid response.
        OkGo.<String>get(App.url)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // The presence of "api" anywhere in the body is the only check made before
                        // the JSON is parsed.
                        if (response.body().contains("api")) {
                            mmkv.setMMKV(App.LINK_ALL, response.body());
                            JsonMap body = new JsonMap(response.body());
                            JsonList data = body.getJsonMap("sites").getList("data");
                            // The first entry of sites.data becomes the selected interface when ts
                            // is true.
                            JsonMap jsonMap = data.getJsonMap(0);

                            if (ts) {
                                mmkv.setMMKV(App.LINK, jsonMap.getString("api"));
                                mmkv.setMMKV(App.LINK_NAME, jsonMap.getString("name"));
                                startActivity(new Intent(MainActivity.this, UaoanActivity.class));
                                finish();
                            }

                            // Runs on every valid response, whether or not ts is set.
                            mmkv.setMMKV("link", url);
                        } else {
                            if (ts) {
                                Toaster.show("配置错误");
                            }
                        }

                    }

                    @Override
                    public void onError(Response<String> response) {
                        // When ts is false, failures produce no message.
                        super.onError(response);
                        if (ts) {
                            Toaster.show("配置错误");
                        }
                    }
                });
    }


}
