/*
 * Shows the detail page for one video, loaded from the detail URL in the launch intent, with the
 * player above a tab strip of playback sources. onCreate wires the buttons and player callbacks,
 * then calls setOkgoUrl. On success it fills the text views, keeps the first list item in the
 * static jsonnr, adds a row to the ls table, and calls setTabLayout, which splits source names and
 * play-list strings on the note delimiter into one PlayerFragment page per source. Static fields
 * exposed through public getters are overwritten by each new instance. On pause, setLsProgress
 * saves per-detail-URL keys that setTabLayout reads back to reopen the saved page.
 */
package com.fenlalor.player.ui;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.hjq.toast.Toaster;
import com.jeffmony.downloader.VideoDownloadManager;
import com.jeffmony.downloader.listener.DownloadListener;
import com.jeffmony.downloader.listener.IDownloadInfosCallback;
import com.jeffmony.downloader.model.VideoTaskItem;
import com.kongzue.baseokhttp.util.JsonMap;
import com.kongzue.dbv3.DB;
import com.kongzue.dbv3.data.DBData;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.fenlalor.player.MagicIndicator.UaoanMagicIndicator;
import com.fenlalor.player.R;
import com.fenlalor.player.fragmenu.player.PlayerFragment;
import com.fenlalor.player.tool.MMKV.UaoanMMKV;
import com.fenlalor.player.tool.ViewPager2.UaoanViewPager2;
import com.fenlalor.tools.View.UaoanStatusLayoutView;
import com.fenlalor.tv.Screen;
import com.fenlalor.videodownload.VideoDownloadListAdapter;
import com.umeng.analytics.MobclickAgent;
import com.zhengtu.statusbarlibrary.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;

import xyz.doikki.videocontroller.UaoanVideoPlayer;
import xyz.doikki.videoplayer.exo.ExoMediaPlayerFactory;
import xyz.doikki.videoplayer.player.AndroidMediaPlayerFactory;

public class PlayerActivity extends AppCompatActivity {
    private LinearLayout linearvideo, jianjie, sc, down;
    private TextView jishu, time, context, sp, title, sctext;
    /**
     * Stays empty until the detail loads, so a cast dialog opened earlier gets an empty image URL.
     */
    private String imageUrl = "";
    private ImageView sc_tx;
    /**
     * The first list item of the last loaded detail response. onIsPlaying and setLsProgress read
     * it, and it is replaced on every successful load.
     */
    public static JsonMap jsonnr;
    private UaoanMMKV mmkv = new UaoanMMKV();
    private UaoanViewPager2 vp = new UaoanViewPager2();
    private static UaoanVideoPlayer videoView;
    private static ViewPager2 viewPager2;
    private MagicIndicator tablayout;
    /**
     * Tab titles, one per playback source. setTabLayout clears and refills the list, and it is
     * passed to the tab indicator.
     */
    private static ArrayList<String> strings = new ArrayList<>();
    /**
     * The play-list string of the source whose tab is selected. It is set to the first source on
     * load and updated in onPageSelected.
     */
    public static String url;
    private UaoanStatusLayoutView uaoanStatusLayoutView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // The status bar stays white with dark icons while the detail request is loading.
        setStatusTopBarColor(true, Color.WHITE);
        sc = findViewById(R.id.sc);
        sc_tx = findViewById(R.id.sctx);
        sctext = findViewById(R.id.sctext);
        videoView = findViewById(R.id.player);
        uaoanStatusLayoutView = findViewById(R.id.uaoanStatusLayoutView);
        viewPager2 = findViewById(R.id.pager);
        tablayout = findViewById(R.id.tablayout);
        title = findViewById(R.id.title);
        jishu = findViewById(R.id.jishu);
        time = findViewById(R.id.time);
        context = findViewById(R.id.context);
        jianjie = findViewById(R.id.jianjie_view);
        LinearLayout layout1 = findViewById(R.id.tp);
        down = findViewById(R.id.down);
        linearvideo = findViewById(R.id.videolinear);
        sp = findViewById(R.id.sp);
        down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Downloads are handed to PlayerFragment with this activity as context.
                PlayerFragment.setVideoDownLoad(PlayerActivity.this);
            }
        });
        VideoDownloadManager.getInstance().setGlobalDownloadListener(new DownloadListener());
        // The list is fetched with an empty callback, so the returned items are ignored here.
        VideoDownloadManager.getInstance().fetchDownloadItems(new IDownloadInfosCallback() {
            @Override
            public void onDownloadInfos(List<VideoTaskItem> items) {
            }
        });
        // The callback is registered statically on the adapter, so the latest created activity
        // decides where a tapped download opens: FileVideoActivity, with the item's name and url
        // as extras.
        VideoDownloadListAdapter.setDownloadCallback(new VideoDownloadListAdapter.DownItem() {
            @Override
            public void onclick(String text, String url) {
                Intent intent = new Intent(PlayerActivity.this, FileVideoActivity.class);
                intent.putExtra("name", text);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });
        ArrayList<String> list = new ArrayList<>();
        // Collects every stored url in the sc table so the favourite icon matches storage before
        // the detail request returns.
        for (DBData dbData : DB.getTable("sc").find()) {
            list.add(dbData.getString("url"));
        }
        // Only a stored URL equal to this one counts as a favourite.
        if (list.contains(getIntent().getStringExtra("url"))) {
            sc_tx.setImageResource(R.mipmap.scs);
        } else {
            sc_tx.setImageResource(R.mipmap.sc);
        }
        layout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NAME and URL are read when the user taps, so the cast dialog gets whatever the
                // player currently holds.
                new Screen()
                        .setStartActivity(PlayerActivity.this)
                        .setName(videoView.NAME)
                        .setUrl(videoView.URL)
                        .setImageUrl(imageUrl)
                        .show();
            }
        });
        LinearLayout fx = findViewById(R.id.fx);
        fx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the player's current URL, which is empty before anything has played.
                clip.setText(videoView.URL);
                Toaster.show("已将播放链接复制到剪切板！");
            }
        });
        uaoanStatusLayoutView.setOnRootClickListener(new UaoanStatusLayoutView.OnRootClickListener() {
            @Override
            public void onRootClick(View v) {
                // Tapping the status overlay (shown on error) retries the whole detail request.
                setOkgoUrl();
            }
        });
        setOkgoUrl();
        // A true value stored under this key selects the ExoPlayer factory. Otherwise the platform
        // MediaPlayer factory is used.
        if (mmkv.getMMKVBoolean("播放内核")) {
            videoView.setPlayerFactory(ExoMediaPlayerFactory.create());
        } else {
            videoView.setPlayerFactory(AndroidMediaPlayerFactory.create());
        }
        videoView.setOnScreenClickListener(new UaoanVideoPlayer.OnScreenClickListener() {
            @Override
            public void onClick(View v) {
                new Screen()
                        .setStartActivity(PlayerActivity.this)
                        .setName(videoView.NAME)
                        .setUrl(videoView.URL)
                        .setImageUrl(imageUrl)
                        .show();
            }
        });
        videoView.setOnWindowClickListener(new UaoanVideoPlayer.OnWindowClickListener() {
            @Override
            public void onClick(View v) {
                // The window (floating) mode only shows a toast.
                Toaster.show("暂不支持！");
            }
        });
        videoView.setOnStatePlaying(new UaoanVideoPlayer.OnStatePlaying() {
            @Override
            public void onIsPlaying() {
                // Shows the decoded resolution once playback starts, for example "视频  1920x1080".
                String text = "视频  " + videoView.getVideoWidth() + "x" + videoView.getVideoHeight();
                sp.setText(text);
                // Resizes the video container by category. When type_name contains the marker text
                // it is 550 dp tall, otherwise 200 dp. At a density of 2.0 that is 1100 px versus
                // 400 px.
                if (jsonnr.getString("type_name").contains("短剧")) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, dp2px(550));
                    linearvideo.setLayoutParams(layoutParams);
                } else {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, dp2px(200));
                    linearvideo.setLayoutParams(layoutParams);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Progress is saved before pausing, so the stored position is where the user left.
        setLsProgress();
        videoView.pause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.resume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.release();
    }

    @Override
    public void onBackPressed() {
        // The player gets the back press first (for example to leave full screen). The activity
        // closes only when the player does not use it.
        if (!videoView.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Static, so it returns the player of the most recently created instance.
     */
    public static UaoanVideoPlayer getVideoView() {
        return videoView;
    }

    public static ArrayList<String> getArrayList() {
        return strings;
    }

    public static ViewPager2 getViewPager2() {
        return viewPager2;
    }

    /**
     * A true isLightStatusBar gives dark status bar icons. The root view is set to fit system
     * windows, so content is laid out below the translucent bar.
     */
    private void setStatusTopBarColor(boolean isLightStatusBar, int statusColor) {
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);
        StatusBarUtil.setStatusBarDarkTheme(this, isLightStatusBar);
        StatusBarUtil.setStatusBarColor(this, statusColor);
    }

    private void setOkgoUrl() {
        // Requests the detail JSON from the URL in the launch intent. A retry calls this again and
        // repeats every side effect below, including the history row and the listeners.
        OkGo.<String>get(getIntent().getStringExtra("url")).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // Opaque black, applied once the detail has loaded.
                setStatusTopBarColor(false, Color.BLACK);
                // The overlay is hidden before the body is checked, so a body without vod_name
                // switches it straight back to the error state.
                uaoanStatusLayoutView.showNone();
                // Only a substring test. The body is parsed only when the text vod_name appears
                // anywhere in it.
                if (response.body().contains("vod_name")) {
                    JsonMap jsonMap = new JsonMap(response.body());
                    // Only the first item of list is used.
                    JsonMap nr = jsonMap.getList("list").getJsonMap(0);
                    jsonnr = nr;

                    title.setText(nr.getString("vod_name")); // 标题
                    jishu.setText(nr.getString("vod_remarks")); // 集数
                    time.setText(nr.getString("vod_pubdate") + "  " + nr.getString("vod_lang")); // 发行时间与语言
                    context.setText(Html.fromHtml(nr.getString("vod_content") + "  " + nr.getString("vod_class") + "  " + nr.getString("vod_actor")));
                    imageUrl = nr.getString("vod_pic");
                    // Normalises the play data for setTabLayout. An empty note becomes "$$$".
                    // Then, if the play-url lacks the note's first character, the note is reset to
                    // "$$$" and the url is prefixed with a label and "$". For example, "ep.m3u8"
                    // becomes one labelled entry, "正片$ep.m3u8", under a single source.
                    if (nr.getString("vod_play_note").equals("")) nr.set("vod_play_note", "$$$");
                    if (!nr.getString("vod_play_url").contains(nr.getString("vod_play_note").substring(0, 1))) {
                        nr.set("vod_play_note", "$$$");
                        nr.set("vod_play_url", "正片$" + nr.getString("vod_play_url"));
                    }
                    videoView.setPlayerTitle(nr.getString("vod_name"));
                    // Runs after the note is normalised, because setTabLayout takes the first
                    // three characters of the note as its delimiter.
                    setTabLayout(nr);
                    // Adds one history row on every successful load with no duplicate check, so
                    // reopening or retrying adds another row.
                    DB.getTable("ls").add(new DBData()
                            .set("url", getIntent().getStringExtra("url"))
                            .set("name", nr.getString("vod_name"))
                            .set("imageUrl", nr.getString("vod_pic"))
                            .set("type", nr.getString("type_name")));
                    // The favourite toggle works only after a successful load, because it needs nr
                    // for the row fields. The sc table is read again on each tap so the toggle
                    // follows the latest stored state.
                    sc.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArrayList<String> list = new ArrayList<>();
                            for (DBData dbData : DB.getTable("sc").find()) {
                                list.add(dbData.getString("url"));
                            }
                            // Uses the same check as onCreate. Deleting matches a row by all four
                            // fields: url, name, imageUrl and type.
                            if (list.contains(getIntent().getStringExtra("url"))) {
                                // The row to delete is built from the current detail values.
                                DB.getTable("sc").delete(new DBData()
                                        .set("url", getIntent().getStringExtra("url"))
                                        .set("name", nr.getString("vod_name"))
                                        .set("imageUrl", nr.getString("vod_pic"))
                                        .set("type", nr.getString("type_name")));
                                sc_tx.setImageResource(R.mipmap.sc);
                            } else {
                                DB.getTable("sc").add(new DBData()
                                        .set("url", getIntent().getStringExtra("url"))
                                        .set("name", nr.getString("vod_name"))
                                        .set("imageUrl", nr.getString("vod_pic"))
                                        .set("type", nr.getString("type_name")));
                                sc_tx.setImageResource(R.mipmap.scs);
                            }
                        }
                    });
                    // Opens a bottom sheet with the full details, filled from the same nr captured
                    // by this load.
                    jianjie.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            View inflate =
                                    getLayoutInflater().inflate(R.layout.player_context_dialog, null);
                            BottomSheetDialog dialog = new BottomSheetDialog(PlayerActivity.this);
                            dialog.setContentView(inflate);
                            dialog.show();
                            TextView title = inflate.findViewById(R.id.title);
                            TextView content = inflate.findViewById(R.id.content);
                            TextView type = inflate.findViewById(R.id.type);
                            TextView actor = inflate.findViewById(R.id.actor);
                            TextView vod_content = inflate.findViewById(R.id.vodcontent);
                            ImageView imageView = inflate.findViewById(R.id.tx);

                            title.setText(nr.getString("vod_name"));
                            content.setText(nr.getString("vod_class"));
                            type.setText(nr.getString("vod_actor"));
                            actor.setText(nr.getString("vod_area") + " " + nr.getString("vod_lang") + " " + nr.getString("vod_year"));
                            vod_content.setText(Html.fromHtml(nr.getString("vod_content")));

                            Glide.with(PlayerActivity.this).load(nr.getString("vod_pic")).into(imageView);

                            // The close button's id comes from another module's resources and must
                            // exist in player_context_dialog.
                            inflate.findViewById(com.fenlalor.tv.R.id.end).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            // Each field toasts its full text, so values cut off by the layout can
                            // still be read.
                            title.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Toaster.show(nr.getString("vod_name"));
                                }
                            });
                            content.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Toaster.show(nr.getString("vod_class"));
                                }
                            });
                            type.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Toaster.show(nr.getString("vod_actor"));
                                }
                            });
                            actor.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // This field shows area, language and year combined, so the
                                    // toast repeats the displayed text.
                                    Toaster.show(actor.getText().toString());
                                }
                            });
                            vod_content.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Toaster.show(vod_content.getText().toString());
                                }
                            });
                        }
                    });
                } else {
                    // Falls back to the error overlay, whose root tap calls setOkgoUrl again.
                    uaoanStatusLayoutView.showError();
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // Network or HTTP failures also show the error overlay, so a tap retries the
                // request.
                uaoanStatusLayoutView.showError();
            }
        });
    }

    /**
     * Builds one tab and one PlayerFragment per playback source and points url at the first
     * source.
     */
    private void setTabLayout(JsonMap nr) {
        // Cleared first so a repeated load does not add tabs after the old ones.
        strings.clear();
        final String note = nr.getString("vod_play_note");
        String[] parts;
        if (note.equals("")) {
            strings.add(nr.getString("vod_play_from"));
            vp.newFragment();
            vp.addFragment(new PlayerFragment());
            url = nr.getString("vod_play_url");
        } else {
            // The first three note characters form the delimiter, so the note must be at least
            // three characters long. With note "$$$" and vod_play_from "a$$$b", there are two
            // tabs, "a" and "b", each with its own fragment.
            parts = splitString(nr.getString("vod_play_from"), note.substring(0, 3));
            vp.newFragment();
            for (String s : parts) {
                strings.add(s);
                vp.addFragment(new PlayerFragment());
            }
        }

        // Keeps an effectively final copy of parts so the page callback below can index it.
        String[] finalParts;
        if (note.equals("")) {
            parts = new String[0];
            url = nr.getString("vod_play_url");
        } else {
            // Uses the same delimiter as the source names, so each url part lines up with the tab
            // at the same position.
            parts = splitString(nr.getString("vod_play_url"), note.substring(0, 3));
            url = parts[0];
        }
        finalParts = parts;
        vp.setAdapter(viewPager2, PlayerActivity.this);
        UaoanMagicIndicator.setTabLayout(tablayout, viewPager2, strings, PlayerActivity.this);

        // The offscreen limit equals the tab count, so every source page stays alive.
        vp.setOffscreenPageLimit(viewPager2, strings.size()).setonSlidingevent(viewPager2, new UaoanViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // Points url at the selected source's play list.
                if (note.equals("")) {
                    url = nr.getString("vod_play_url");
                } else {
                    try {
                        // When there are fewer url parts than tabs, the index error is swallowed
                        // and url keeps its previous value.
                        url = finalParts[position];
                    } catch (Exception e) {
                    }
                }
            }
        }).setNoScroll(viewPager2);

        String detailUrl = getIntent().getStringExtra("url");
        // When progress was saved for this detail URL, the page saved alongside it is reopened.
        // Both keys are written by setLsProgress.
        if (mmkv.isContainsMMKVKey(detailUrl + " Progress"))
            vp.setCurrentItems(getViewPager2(), mmkv.getMMKVInt(detailUrl + " Pager"));
    }

    /**
     * Splits on a literal delimiter, not a regex. Empty segments, including a trailing one, are
     * kept. Tracing "a$$$b$$$" with "$$$": a match at 1 gives "a", a match at 5 gives "b", and the
     * rest gives "". The result is three entries.
     */
    public static String[] splitString(String str, String delimiter) {
        ArrayList<String> resultList = new ArrayList<>();
        int startIndex = 0;
        int delimiterLength = delimiter.length();

        for (int i = 0; i < str.length() - delimiterLength + 1; i++) {
            if (str.substring(i, i + delimiterLength).equals(delimiter)) {
                String segment = str.substring(startIndex, i);
                resultList.add(segment);
                startIndex = i + delimiterLength;
                // Skips past the matched delimiter so its characters cannot begin another match.
                // The loop's own increment adds the last step.
                i += (delimiterLength - 1);
            }
        }
        // The text after the last delimiter is always added, so an empty str gives one empty
        // entry.
        resultList.add(str.substring(startIndex));
        return resultList.toArray(new String[0]);
    }

    /**
     * Saves the resume state under keys built from the detail URL plus a suffix. setTabLayout
     * reads the Progress and Pager keys back.
     */
    private void setLsProgress() {
        if (videoView.URL.equals("")) return; // nothing has played here (detail failed or still loading)
        String detailUrl = getIntent().getStringExtra("url");
        // The position is narrowed from long to int before storing.
        mmkv.setMMKV(detailUrl + " Progress", (int) videoView.getCurrentPosition());
        mmkv.setMMKV(detailUrl + " Pager", vp.getCurrentItems(viewPager2));
        mmkv.setMMKV(detailUrl + " Title", jsonnr.getString("vod_name"));
        // The episode title and index come from PlayerFragment's static state, not from this
        // activity.
        mmkv.setMMKV(detailUrl + " Name", PlayerFragment.title);
        mmkv.setMMKV(detailUrl + " Url", videoView.URL);
        mmkv.setMMKV(detailUrl + " Id", PlayerFragment.getPlayIndex());
    }

    /**
     * Converts dp to pixels with the display density and truncates the result. For example, 550 dp
     * at a density of 2.75 gives 1512.5, stored as 1512.
     */
    private int dp2px(float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
    }
}
