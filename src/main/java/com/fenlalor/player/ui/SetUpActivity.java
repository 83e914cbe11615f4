/*
 * Builds the settings screen by giving each row of the layout a click handler that either opens
 * another activity or shows a UaoanDialog filled with MaterialButtons. Each choice is written to
 * the UaoanMMKV store under a string key ("18+", "播放内核", "speed", "speed_text", "down") and shown
 * again in that row's TextView, and "播放内核" and "speed_text" get a default value when they are
 * missing. The mature-content toggle also sets the static App.sex flag. The second download option
 * is saved only after apps() confirms through the package manager that the needed package is
 * installed.
 */
package com.fenlalor.player.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.fenlalor.player.R;
import com.fenlalor.player.app.App;
import com.fenlalor.player.app.GlideCacheUtil;
import com.fenlalor.player.dialog.UaoanDialog;
import com.fenlalor.player.tool.MMKV.UaoanMMKV;
import com.fenlalor.player.ui.base.BaseActivity;


public class SetUpActivity extends BaseActivity {

    /**
     * Single store instance shared by every listener below, so every read and write of a setting
     * on this screen goes through it.
     */
    private UaoanMMKV mmkv = new UaoanMMKV();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_up);
        //返回
        findViewById(R.id.end).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //开启18+
        LinearLayout sex = findViewById(R.id.sex);
        Switch sex_switch = findViewById(R.id.sex_switch);
        // The switch is set from the stored flag before its change listener is attached below, so
        // this first setChecked writes nothing back and leaves App.sex alone.
        if(mmkv.getMMKVBoolean("18+")){
            sex_switch.setChecked(true);
        }else {
            sex_switch.setChecked(false);
        }
        sex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the row flips the stored value; because setChecked changes the switch
                // state here, the switch's change listener also fires and writes the same value
                // again.
                if(mmkv.getMMKVBoolean("18+")){
                    sex_switch.setChecked(false);
                    mmkv.setMMKV("18+",false);
                }else {
                    sex_switch.setChecked(true);
                    mmkv.setMMKV("18+",true);
                }
                // App.sex becomes true whichever way the flag moved, so the on or off value itself
                // is kept only in the store.
                App.sex = true;
            }
        });
        sex_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Handles taps on the switch itself and saves the new checked state directly.
                mmkv.setMMKV("18+",isChecked);
                App.sex = true;
            }
        });
        //选择接口
        LinearLayout link_setup = findViewById(R.id.link_setup);
        link_setup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SetUpActivity.this,LinkSetUpActivity.class);
                startActivity(intent);
            }
        });
        //播放内核
        LinearLayout player_xr = findViewById(R.id.player_xr);
        TextView xr_text = findViewById(R.id.player_xr_text);
        // A missing key is seeded with true, so a fresh install shows and uses Exo; in this key
        // true means Exo and false means the system player.
        if(!mmkv.isContainsMMKVKey("播放内核")){
            mmkv.setMMKV("播放内核",true);
        }
        if(mmkv.getMMKVBoolean("播放内核")){
            xr_text.setText("Exo播放器");
        } else {
            xr_text.setText("系统播放器");
        }
        player_xr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on every tap, and its callback adds two buttons, each
                // passed to dialog.addView with 50 as its second argument.
                UaoanDialog uaoanDialog = new UaoanDialog().Dialog(SetUpActivity.this)
                        .setTitle("请选择默认播放内核")
                        .addView(new UaoanDialog.OnViewLayout() {
                            @Override
                            public void onView(View view, UaoanDialog dialog) {
                                MaterialButton materialButton_1 = new MaterialButton(SetUpActivity.this);
                                MaterialButton materialButton_2 = new MaterialButton(SetUpActivity.this);
                                materialButton_1.setCornerRadius(10);
                                materialButton_2.setCornerRadius(10);
                                materialButton_1.setText("系统播放器");
                                materialButton_2.setText("Exo播放器");
                                dialog.addView(materialButton_1,50);
                                dialog.addView(materialButton_2,50);
                                // The button that matches the stored choice is painted red and the
                                // other translucent, so the dialog opens with the current kernel
                                // marked.
                                if(mmkv.getMMKVBoolean("播放内核")){
                                    materialButton_2.setBackgroundColor(Color.RED);
                                    materialButton_1.setBackgroundColor(Color.parseColor("#55000000"));
                                } else {
                                    materialButton_1.setBackgroundColor(Color.RED);
                                    materialButton_2.setBackgroundColor(Color.parseColor("#55000000"));
                                }
                                materialButton_1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Saving, relabelling the row and dismissing happen
                                        // together, so the row label always matches what was
                                        // stored.
                                        mmkv.setMMKV("播放内核",false);
                                        xr_text.setText("系统播放器");
                                        dialog.dismiss();
                                    }
                                });
                                materialButton_2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        mmkv.setMMKV("播放内核",true);
                                        xr_text.setText("Exo播放器");
                                        dialog.dismiss();
                                    }
                                });
                            }
                        });
                uaoanDialog.show();
            }
        });
        //倍数
        LinearLayout player_speed = findViewById(R.id.player_speed);
        TextView speed_text = findViewById(R.id.player_speed_text);
        // speed_text defaults to 3.0x and is saved on the first visit, which gives the dialog's
        // equals check below a stored label to compare against.
        if(mmkv.isContainsMMKVKey("speed_text")){
            speed_text.setText(mmkv.getMMKVString("speed_text"));
        } else {
            speed_text.setText("3.0x");
            mmkv.setMMKV("speed_text","3.0x");
        }
        player_speed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UaoanDialog uaoanDialog = new UaoanDialog().Dialog(SetUpActivity.this)
                        .setTitle("设置长按倍速")
                        .addView(new UaoanDialog.OnViewLayout() {
                            @Override
                            public void onView(View view, UaoanDialog dialog) {
                                // Ten fixed labels, where index i stands for the multiplier i+1;
                                // for example, index 2 is 3.0x.
                                String[] speed = {"1.0x","2.0x","3.0x","4.0x","5.0x","6.0x","7.0x","8.0x","9.0x","10.0x"};
                                for(int i = 0; i < speed.length; i++) {
                                    String str = speed[i];
                                    MaterialButton materialButton = new MaterialButton(SetUpActivity.this);
                                    materialButton.setText(str);
                                    materialButton.setCornerRadius(10);
                                    dialog.addView(materialButton,50);
                                    // Only the button whose label equals the stored speed_text is
                                    // painted red, which marks the current speed.
                                    if(mmkv.getMMKVString("speed_text").equals(str)){
                                        materialButton.setBackgroundColor(Color.RED);
                                    } else {
                                        materialButton.setBackgroundColor(Color.parseColor("#55000000"));
                                    }
                                    // The loop index is copied into an effectively final local so
                                    // that the anonymous listener can capture it, as Java
                                    // requires.
                                    int finalI = i;
                                    materialButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The label becomes a float by swapping x for f, so
                                            // 3.0x turns into 3.0f, which Float.parseFloat reads
                                            // as 3.0 and which is then suffixed back to 3.0x.
                                            float s = Float.parseFloat(str.replace("x","f"));
                                            // speed stores the whole-number multiplier as index+1,
                                            // so tapping 4.0x (index 3) saves 4, while speed_text
                                            // keeps the display label.
                                            mmkv.setMMKV("speed", finalI+1);
                                            mmkv.setMMKV("speed_text",s + "x");
                                            speed_text.setText(s + "x");
                                            dialog.dismiss();
                                        }
                                    });
                                }

                            }
                        });
                uaoanDialog.show();
            }
        });
        //清除缓存
        LinearLayout glide = findViewById(R.id.glide);
        TextView glide_text = findViewById(R.id.glide_text);
        // The row shows the current image cache size as reported by GlideCacheUtil.
        glide_text.setText(GlideCacheUtil.getInstance().getCacheSize(this));
        glide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GlideCacheUtil.getInstance().clearImageAllCache(SetUpActivity.this);
                // After the cache is cleared, the label is set to a fixed 0.0MB and the size is
                // not measured again.
                glide_text.setText("0.0MB");
            }
        });
        //设置下载
        LinearLayout down_linear = findViewById(R.id.down_linear);
        TextView downtext = findViewById(R.id.down_text);
        // The label mirrors the stored download choice, and unlike the rows above, no default is
        // written for this key.
        downtext.setText(mmkv.getMMKVString("down"));
        down_linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UaoanDialog uaoanDialog = new UaoanDialog().Dialog(SetUpActivity.this)
                        .setTitle("选择下载方式")
                        .addView(new UaoanDialog.OnViewLayout() {
                            @Override
                            public void onView(View view, UaoanDialog dialog) {
                                // Index 0 is the built-in downloader and index 1 an external app,
                                // which has to be installed before it can be chosen.
                                String[] down = {"内置","IDM+"};
                                for(int i = 0; i < down.length; i++) {
                                    String str = down[i];
                                    MaterialButton materialButton = new MaterialButton(SetUpActivity.this);
                                    materialButton.setText(str);
                                    materialButton.setCornerRadius(10);
                                    dialog.addView(materialButton,50);
                                    if(mmkv.getMMKVString("down").equals(str)){
                                        materialButton.setBackgroundColor(Color.RED);
                                    } else {
                                        materialButton.setBackgroundColor(Color.parseColor("#55000000"));
                                    }
                                    int finalI = i;
                                    materialButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The built-in option is saved and shown right away,
                                            // with no checks.
                                            if(finalI == 0){
                                                mmkv.setMMKV("down","内置");
                                                downtext.setText(down[finalI]);
                                            }
                                            if(finalI == 1){
                                                // The external option is saved only if its package
                                                // is installed; otherwise a second dialog offers to
                                                // open a download page in the browser through
                                                // ACTION_VIEW, and the stored choice stays as it
                                                // was.
                                                if(apps(SetUpActivity.this,"idm.internet.download.manager.plus")){
                                                    mmkv.setMMKV("down","IDM+");
                                                    downtext.setText(down[finalI]);
                                                } else {
                                                    new UaoanDialog().Dialog(SetUpActivity.this)
                                                            .setMessage("您还未安装IDM+，是否去下载安装？")
                                                            .setOnOKClickListener("下载", new UaoanDialog.OnOKClickListener() {
                                                                @Override
                                                                public void onClick(View view, AlertDialog dialog) {
                                                                    Intent intent = new Intent();
                                                                    intent.setData(Uri.parse("https://www.123pan.com/s/lj2Tjv-OL0WH.html"));//Url 就是你要打开的网址
                                                                    intent.setAction(Intent.ACTION_VIEW);
                                                                    startActivity(intent); //启动浏览器
                                                                    dialog.dismiss();
                                                                }
                                                            })
                                                            .setOnNOClickListener("取消", new UaoanDialog.OnNOClickListener() {
                                                                @Override
                                                                public void onClick(View view, AlertDialog dialog) {
                                                                    dialog.dismiss();
                                                                }
                                                            })
                                                            .show();
                                                }
                                            }
                                            // The chooser is dismissed in every branch, including
                                            // when the install prompt has just been shown on top
                                            // of it.
                                            dialog.dismiss();
                                        }
                                    });
                                }

                            }
                        });
                uaoanDialog.show();
            }
        });
        LinearLayout url_link_setup = findViewById(R.id.url_link_setup);
        url_link_setup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SetUpActivity.this,DataUrlActivity.class);
                startActivity(intent);
            }
        });
    }

    //检查应用是否已安装
    public boolean apps(Context context, String packagename){

        // The result starts as false and becomes true only when the lookup below succeeds.
        boolean installed = false;
        try {
            // For an unknown package, getPackageInfo throws NameNotFoundException, which the catch
            // below turns into false, so a missing package never raises an error to the caller.
            PackageInfo info = getPackageManager().getPackageInfo(packagename, 0);
            if (info != null) {
                installed = true;
            } else {
                installed = false;
            }
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }
}
