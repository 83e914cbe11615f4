/*
 * Fetches two JSON replies from the configured server and shows each in a UaoanDialog on the given
 * activity. setUpdate compares the server's versionCode with the installed one and offers the
 * download link. setContent shows a notice text and remembers it in MMKV. Both run asynchronously
 * through OkGo, so each reply handler first checks that the activity is not finishing.
 */
package com.fenlalor.player.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fenlalor.player.R;
import com.fenlalor.player.dialog.UaoanDialog;
import com.fenlalor.player.tool.MMKV.UaoanMMKV;
import com.hjq.toast.Toaster;
import com.kongzue.baseokhttp.util.JsonMap;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

/**
 * Update check and notice from the server (server_url + /app/update, /app/notice).
 */
public class FenlaLorTv {
    /** Offers a newer version; when none, says so only if tip is true. */
    public static void setUpdate(Activity activity, boolean tip) {
        OkGo.<String>get(activity.getString(R.string.server_url) + "/app/update").execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                JsonMap json = new JsonMap(response.body());
                int code;
                try {
                    // An unparseable versionCode becomes 0, which is not above any positive
                    // installed code, so no update is offered.
                    code = Integer.parseInt(json.getString("versionCode").trim());
                } catch (NumberFormatException e) {
                    code = 0;
                }
                // The reply may arrive after the activity has started finishing, and showing a
                // dialog on it then would fail.
                if (activity.isFinishing()) return;
                // Example: a server code of 12 against an installed 11 offers the update, while 11
                // against 11 falls to the tip branch.
                if (code > versionCode(activity)) {
                    new UaoanDialog().Dialog(activity)
                            .setTitle("发现新版本 " + json.getString("versionName"))
                            .setMessage(json.getString("content"))
                            .setOnNOClickListener("取消", (v, dialog) -> dialog.dismiss())
                            .setOnOKClickListener("下载", (v, dialog) -> {
                                try {
                                    // ACTION_VIEW hands the url to whatever app can handle it;
                                    // with no handler or a bad url, startActivity throws and is
                                    // caught below.
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(json.getString("url"))));
                                } catch (Exception e) {
                                    Toaster.show("无法打开下载链接");
                                }
                                dialog.dismiss();
                            }).show();
                } else if (tip) {
                    Toaster.show("当前已是最新版本");
                }
            }
        });
    }

    /** Shows the server's notice once per new text (the last one shown is kept under "context"). */
    public static void setContent(Activity activity) {
        OkGo.<String>get(activity.getString(R.string.server_url) + "/app/notice").execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                String content = new JsonMap(response.body()).getString("content");
                UaoanMMKV mmkv = new UaoanMMKV();
                // Empty text, or the same text as last shown, stops here. A changed notice is
                // stored before it is shown, so it appears once even if the dialog is never
                // acknowledged.
                if (activity.isFinishing() || content.isEmpty() || content.equals(mmkv.getMMKVString("context"))) return;
                mmkv.setMMKV("context", content);
                new UaoanDialog().Dialog(activity).setTitle("公告").setMessage(content)
                        .setOnOKClickListener("知道了", (v, dialog) -> dialog.dismiss()).show();
            }
        });
    }

    @SuppressWarnings("deprecation")
    private static int versionCode(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // MAX_VALUE means no server code can look newer, so a failed lookup never offers an
            // update.
            return Integer.MAX_VALUE;
        }
    }
}
