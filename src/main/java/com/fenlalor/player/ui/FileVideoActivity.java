/*
 * Plays one video whose address and title arrive as the "url" and "name" intent extras. It plays
 * in landscape and fullscreen on the ExoPlayer backend, and resumes from the position saved for
 * that address. onCreate sets up the window and player, then picks a resume path or a fresh-start
 * path. onPause writes the current position and related playback keys to MMKV, each key being the
 * address plus a suffix, so the next launch with the same address finds the " Progress" key. The
 * player field is assigned in onCreate and used by every lifecycle method after it.
 */
package com.fenlalor.player.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.hjq.toast.Toaster;
import com.fenlalor.player.R;
import com.fenlalor.player.fragmenu.player.PlayerFragment;
import com.fenlalor.player.tool.MMKV.UaoanMMKV;
import com.umeng.analytics.MobclickAgent;
import com.zhengtu.statusbarlibrary.StatusBarUtil;

import xyz.doikki.videocontroller.StandardVideoController;
import xyz.doikki.videocontroller.UaoanVideoPlayer;
import xyz.doikki.videoplayer.exo.ExoMediaPlayerFactory;

public class FileVideoActivity extends AppCompatActivity {
    /**
     * Read in onCreate and written in setLsProgress. Every key used here is the intent's url, then
     * a space, then a suffix.
     */
    private UaoanMMKV mmkv = new UaoanMMKV();
    private UaoanVideoPlayer videoPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_video);
        setStatusTopBarColor(true, 16777215);
        videoPlayer = findViewById(R.id.play);
        // The factory is set before setUrl and start, so playback runs on the ExoPlayer backend.
        videoPlayer.setPlayerFactory(ExoMediaPlayerFactory.create());

        //去除状态栏
        Window window = getWindow();
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setAttributes(window.getAttributes());
        //全屏显示，布局延伸到状态栏下，隐藏导航栏
        int flags = window.getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // OR-ing onto the current getSystemUiVisibility keeps flags already set instead of
        // replacing them.
        window.getDecorView().setSystemUiVisibility(flags);
        //横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        //播放完成结束
        videoPlayer.setOnEndFinish(new UaoanVideoPlayer.OnEndFinish() {
            @Override
            public void onFinish() {
                // finish() leads through onPause, so the end position is still saved as this
                // address's progress.
                finish();
                Toaster.show("已播放完成");
            }
        });
        // Up, down, episode select, small window and screen clicks each only show the same
        // not-supported toast in this local mode.
        videoPlayer.setOnUpSetClickListener(new UaoanVideoPlayer.OnUpSetClickListener() {
            @Override
            public void onClick(View view) {
                Toaster.show("本地缓存模式暂不支持！");
            }
        });
        videoPlayer.setOnDownSetClickListener(new UaoanVideoPlayer.OnDownSetClickListener() {
            @Override
            public void onClick(View view) {
                Toaster.show("本地缓存模式暂不支持！");
            }
        });
        //选集
        videoPlayer.setOnSelectClickListener(new UaoanVideoPlayer.OnSelectClickListener() {
            @Override
            public void onClick(View view) {
                Toaster.show("本地缓存模式暂不支持！");
            }
        });
        //小窗
        videoPlayer.setOnWindowClickListener(new UaoanVideoPlayer.OnWindowClickListener() {
            @Override
            public void onClick(View view) {
                Toaster.show("本地缓存模式暂不支持！");
            }
        });
        //投屏
        videoPlayer.setOnScreenClickListener(new UaoanVideoPlayer.OnScreenClickListener() {
            @Override
            public void onClick(View view) {
                Toaster.show("本地缓存模式暂不支持！");
            }
        });
        // The playing callback is registered with an empty body, so nothing happens when playback
        // starts.
        videoPlayer.setOnStatePlaying(new UaoanVideoPlayer.OnStatePlaying() {
            @Override
            public void onIsPlaying() {

            }
        });
        //读取传入的播放地址和标题
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("name");

        // The key exists only if onPause has run for this same url before. For example, pausing at
        // position 65000 stores 65000 under "<url> Progress", and the next launch takes this
        // branch with that value.
        if (mmkv.isContainsMMKVKey(url + " Progress")) {
            videoPlayer.setPlayerUrl(url);
            videoPlayer.setPlayerTitle(title);
            videoPlayer.setUrl(url);
            StandardVideoController controller = new StandardVideoController(this);
            controller.setEnableInNormal(true);
            controller.addDefaultControlComponent(title, false);
            videoPlayer.setVideoController(controller);
            videoPlayer.start();
            //skipPositionWhenPlay为跳转到上次记录的进度
            videoPlayer.skipPositionWhenPlay(mmkv.getMMKVInt(url + " Progress"));

        } else {
            videoPlayer.setPlayerUrl(url);
            // On a first play the player title comes from videoPlayer.NAME instead of the title
            // extra, though the controller still receives the extra.
            videoPlayer.setPlayerTitle(videoPlayer.NAME);
            videoPlayer.setUrl(url);
            StandardVideoController controller = new StandardVideoController(this);
            controller.setEnableInNormal(true);
            controller.addDefaultControlComponent(title, false);
            videoPlayer.setVideoController(controller);
            videoPlayer.start();
        }

        // Both branches end here, so fullscreen is entered after start() whichever path ran.
        videoPlayer.startFullScreen();
    }

    //====================================状态栏颜色设置==============================================-
    private void setStatusTopBarColor(boolean isTextToBlack, int color) {

        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setTranslucentStatus(this);
        StatusBarUtil.setStatusBarDarkTheme(this, isTextToBlack);
        StatusBarUtil.setStatusBarColor(this, color);
    }

    //====================================状态栏颜色设置===========================================-

    //====================================生命周期====================================-
    @Override
    protected void onPause() {
        super.onPause();
        // Leaving by back, by the end-of-play finish, or by going to the background all pass
        // through onPause, so each saves the position.
        setLsProgress();
        videoPlayer.pause();
        //统计
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoPlayer.resume();
        //统计
        MobclickAgent.onResume(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoPlayer.release();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back always just closes the activity.
        finish();
    }

    //====================================生命周期====================================

    /**
     * 记录播放位置
     *
     */
    private void setLsProgress() {
        String url = getIntent().getStringExtra("url");
        // The long position is cast to int, so a value above Integer.MAX_VALUE would wrap.
        mmkv.setMMKV(url + " Progress", (int) videoPlayer.getCurrentPosition());
        // Pager is always stored as 0 here. Name and Id come from PlayerFragment's static state,
        // not from this activity's intent.
        mmkv.setMMKV(url + " Pager", 0);
        mmkv.setMMKV(url + " Title", getIntent().getStringExtra("name"));
        mmkv.setMMKV(url + " Name", PlayerFragment.title);
        mmkv.setMMKV(url + " Url", videoPlayer.URL);
        mmkv.setMMKV(url + " Id", PlayerFragment.getPlayIndex());
    }
}
