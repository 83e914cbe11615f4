/*
 * Shows the episode list for the video being played, decides which episode plays, and offers
 * episode pickers and a download picker as bottom dialogs. Episodes come from PlayerActivity.url,
 * split on '#' into maps holding "name" and "url". setContent runs on each resume: it restores
 * saved progress from MMKV or starts the first episode, binds the horizontal list, and wires the
 * player's previous, next, select and end-of-video callbacks. Every play request goes through
 * setAutoPlayerStart, which plays m3u8/mp4 links at once and otherwise fetches the page with OkGo
 * to pull a stream address out of it. The static playIndex and title mark the current episode in
 * arrayList's shown order and drive the red highlight in every list. The static download path
 * repeats the parsing against a given Activity and sends chosen episodes to the built-in download
 * list or to an external downloader.
 */
package com.fenlalor.player.fragmenu.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.hjq.toast.Toaster;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.fenlalor.player.R;
import com.fenlalor.player.dialog.UaoanDialog;
import com.fenlalor.player.tool.MMKV.UaoanMMKV;
import com.fenlalor.player.tool.RecyclerView.UaoanByRecyclerView;
import com.fenlalor.player.tool.UaoanText;
import com.fenlalor.player.tool.ViewPager2.UaoanBaseFragment;
import com.fenlalor.player.ui.PlayerActivity;
import com.fenlalor.videodownload.VideoDownloadListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import me.jingbin.library.ByRecyclerView;
import me.jingbin.library.adapter.BaseByViewHolder;

import xyz.doikki.videocontroller.StandardVideoController;
import xyz.doikki.videocontroller.UaoanVideoPlayer;

/**
 * 播放Fragment
 */

public class PlayerFragment extends UaoanBaseFragment {
    /**
     * Row above the main list; tapping it opens the three-column episode dialog.
     */
    private LinearLayout linearLayout;
    /**
     * Toggles the main list between source order and reversed order.
     */
    private ImageView sortButton;
    /**
     * Main horizontal episode list. It is bound to arrayList, so an adapter position here is also
     * an index into arrayList.
     */
    private ByRecyclerView byRecyclerView;
    /**
     * Shared by all instances and by the static download methods, which have no fragment to hold
     * state.
     */
    private static UaoanByRecyclerView recyclerHelper = new UaoanByRecyclerView();
    private static UaoanText uaoanText = new UaoanText();
    private static UaoanMMKV mmkv = new UaoanMMKV();
    /**
     * Prefix for every MMKV key this fragment reads: detailUrl + " Progress", " Id", " Name", "
     * Url" and " Title".
     */
    private String detailUrl;
    /**
     * The dialog this fragment opened most recently. setAdapter checks isShowing() on it to tell a
     * dialog list from the main list, so it must never be null.
     */
    private AlertDialog dialog;
    /**
     * Captured once, when the fragment is constructed, so any later replacement of the activity's
     * video view is not seen here.
     */
    private UaoanVideoPlayer videoPlayer = PlayerActivity.getVideoView();
    /**
     * Episodes in the order the main list shows; playIndex indexes this list, and
     * previous/next/end navigation walks it.
     */
    private ArrayList<HashMap<String, Object>> arrayList = new ArrayList<>();
    /**
     * Episodes for whichever picker dialog is open, rebuilt in source order each time a dialog
     * opens. Its maps are separate objects from those in arrayList.
     */
    private ArrayList<HashMap<String, Object>> arrayLists = new ArrayList<>();
    /**
     * Static, so getPlayIndex returns the same index no matter which fragment instance set it.
     */
    private static int playIndex = 0;
    /**
     * Name of the playing episode. Any list row whose name equals it is drawn red on black-free
     * background, so the previous/next/end handlers set it before repainting.
     */
    public static String title = "";
    /**
     * Also read by setContent so a rebuilt list keeps the reversed order.
     */
    boolean sortReversed = false;//是否反序标记
    /**
     * Reversal state of the bottom dialog list only; it never touches arrayList or playIndex.
     */
    boolean bottomSortReversed = false;//是否反序标记

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player, container, false);
        linearLayout = view.findViewById(R.id.line1);
        sortButton = view.findViewById(R.id.px);
        byRecyclerView = view.findViewById(R.id.byrecy);
        // If the extra is absent, string concatenation yields keys such as "null Progress", so all
        // such videos would share one saved record.
        detailUrl = getActivity().getIntent().getStringExtra("url");
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 切换反序状态
                if (sortReversed) {
                    // 当前已经是反序，切换为正序
                    sortButton.setImageResource(R.mipmap.px);
                    // Reversing in place keeps the same list object the adapter already holds, so
                    // notifyDataSetChanged is enough to redraw.
                    sortReversed = false;
                    // 反转数组顺序
                    Collections.reverse(arrayList);
                    recyclerHelper.notifyDataSetChanged(byRecyclerView);
                } else {
                    // 当前是正序，切换为反序
                    sortButton.setImageResource(R.mipmap.pxs);
                    // 反转数组顺序
                    Collections.reverse(arrayList);
                    recyclerHelper.notifyDataSetChanged(byRecyclerView);
                    sortReversed = true;
                }
                // playIndex follows the reversed list, so previous/next keep to the shown order
                playIndex = arrayList.size() - 1 - playIndex;
            }
        });
        // Shows and immediately dismisses a throwaway dialog so that dialog is non-null and not
        // showing when setContent first calls setAdapter; the main list then gets the player_item
        // layout and direct-position clicks.
        dialog = new AlertDialog.Builder(getActivity()).show();
        dialog.dismiss();
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inflated with a null parent, so the layout's root params are ignored and the
                // window size is set explicitly below.
                View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.bottom_dialog, null);
                // Assigned to the field before setBottomDialogContent runs, so setAdapter sees a
                // showing dialog and uses the dialog-style binding.
                dialog = new AlertDialog.Builder(getActivity()).
                        setView(inflate).
                        show();
                // A plain ColorDrawable has no color set, which removes the default dialog frame
                // and padding.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable()); //取消对话框外边框空白
                dialog.getWindow().setGravity(Gravity.BOTTOM); //设置窗口底部显示
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT); //设置宽高
                ImageView imageView = inflate.findViewById(R.id.end);
                //关闭按钮点击
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                ByRecyclerView byRecyclerView1 = inflate.findViewById(R.id.byrecy);
                // Three columns for this dialog; the player's select button uses five.
                setBottomDialogContent(byRecyclerView1, 3);
                ImageView imageViews = inflate.findViewById(R.id.px);
                //排序点击
                imageViews.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 切换反序状态
                        if (bottomSortReversed) {
                            // 当前已经是反序，切换为正序
                            imageViews.setImageResource(R.mipmap.px);
                            // Reverses only the dialog's own arrayLists; rows keep working in
                            // either order because dialog clicks map back to arrayList by content.
                            bottomSortReversed = false;
                            // 反转数组顺序
                            Collections.reverse(arrayLists);
                            recyclerHelper.notifyDataSetChanged(byRecyclerView1);
                        } else {
                            // 当前是正序，切换为反序
                            imageViews.setImageResource(R.mipmap.pxs);
                            // 反转数组顺序
                            Collections.reverse(arrayLists);
                            recyclerHelper.notifyDataSetChanged(byRecyclerView1);
                            bottomSortReversed = true;
                        }
                    }
                });
            }
        });
        // Registers setContent as this fragment's resume callback, so the list is rebuilt and
        // playback restored each time the page resumes.
        setResume(new OnResume() {
            @Override
            public void onResume() {
                setContent();
            }
        });
        return view;
    }

    /**
     * Only forwards to the superclass; all setup happens in onCreateView and the resume callback.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @SuppressLint({"SetTextI18n", "ResourceAsColor"})
    private void setContent() {
        //获取数据
        arrayList = new ArrayList<>();
        // With no '$' in the source, arrayList stays empty, no playback starts, and only the
        // player button callbacks are wired below.
        if (PlayerActivity.url.contains("$")) {
            // Example: "A$u1#B$u2" splits into the two segments "A$u1" and "B$u2", one map each.
            // Split always yields at least one segment, so get(0) below has an element.
            String[] urlArray = PlayerActivity.url.split("[#]");
            for (String s : urlArray) {
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("name", uaoanText.qc(s, null, "$"));
                hashMap.put("url", uaoanText.qc(s, "$", null));
                arrayList.add(hashMap);
            }
            // Kept in the order the sort button shows, which playIndex and the saved Id follow.
            if (sortReversed) Collections.reverse(arrayList);
            //判断是否存在当前记录
            if (mmkv.isContainsMMKVKey(detailUrl + " Progress")) {
                // Restores the position in shown order. This matches only if the sort state is the
                // same as when it was saved.
                playIndex = mmkv.getMMKVInt(detailUrl + " Id");
                title = mmkv.getMMKVString(detailUrl + " Name");
                // Resumes from the saved stream URL rather than the list entry, so a page URL that
                // needed resolving is not fetched again.
                videoPlayer.setPlayerUrl(mmkv.getMMKVString(detailUrl + " Url"));
                videoPlayer.setPlayerTitle(mmkv.getMMKVString(detailUrl + " Title"));
                videoPlayer.setUrl(mmkv.getMMKVString(detailUrl + " Url"));
                // A new controller per start; its title line joins the saved show title and
                // episode name with '-'.
                StandardVideoController controller = new StandardVideoController(getActivity());
                controller.setEnableInNormal(true);
                controller.addDefaultControlComponent(mmkv.getMMKVString(detailUrl + " Title") + "-" + mmkv.getMMKVString(detailUrl + " Name"), false);
                videoPlayer.setVideoController(controller);
                videoPlayer.start();
                //跳转到上次记录的播放进度
                videoPlayer.skipPositionWhenPlay(mmkv.getMMKVInt(detailUrl + " Progress"));
            } else {
                // No saved record: starts from the first episode of the list as currently shown,
                // which is the last source episode when sortReversed is true.
                playIndex = 0;
                title = arrayList.get(0).get("name").toString();
                setAutoPlayerStart(0);
            }
            // dialog is not showing here, so setAdapter takes the main-list branch.
            setAdapter(byRecyclerView, arrayList);
            recyclerHelper.setHorizontalLinearLayoutManager(byRecyclerView, getActivity());
            //判断是否存在当前记录
            if (mmkv.isContainsMMKVKey(detailUrl + " Progress")) {
                // Brings the saved episode into view in the horizontal list.
                recyclerHelper.setScrollToPosition(byRecyclerView, mmkv.getMMKVInt(detailUrl + " Id"));
            }
        }
        // Runs even when the list is empty; the previous/next/end handlers then read an empty
        // arrayList.
        setButtonClick();
    }

    /**
     * 加载底部弹窗内容
     */
    private void setBottomDialogContent(ByRecyclerView recyclerView, int column) {
        //获取数据
        arrayLists = new ArrayList<>();
        if (PlayerActivity.url.contains("$")) {
            String[] urlArray = PlayerActivity.url.split("[#]");
            for (String s : urlArray) {
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("name", uaoanText.qc(s, null, "$"));
                hashMap.put("url", uaoanText.qc(s, "$", null));
                arrayLists.add(hashMap);
            }
            //绑定Adapter，并处理点击事件
            setAdapter(recyclerView, arrayLists);
            recyclerHelper.setGridLayoutManager(recyclerView, column, getActivity());
            // Reads the main list's layout manager, not the dialog's, to open the grid at the same
            // place the main list shows.
            LinearLayoutManager layoutManager = (LinearLayoutManager) byRecyclerView.getLayoutManager();
            // Returns RecyclerView.NO_POSITION (-1) when no main-list row is visible.
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            recyclerHelper.setScrollToPosition(recyclerView, firstVisibleItemPosition);
        }
    }

    /**
     * 自动播放
     */
    private void setAutoPlayerStart(int currentPosition) {
        // A substring test anywhere in the URL; "…/a.mp4?t=1" and "…/m3u8/x" both count as direct
        // streams and skip page fetching.
        if (arrayList.get(currentPosition).get("url").toString().contains("m3u8") || arrayList.get(currentPosition).get("url").toString().contains("mp4")) {
            setStartPlayer(arrayList.get(currentPosition).get("name").toString(), arrayList.get(currentPosition).get("url").toString());
        } else {
            String nr = arrayList.get(currentPosition).get("url").toString();
            // http and link are taken from nr with uaoanText.qc around "//" and "/", and are
            // joined later as http + "//" + link + path when the page gives a relative address.
            String http = uaoanText.qc(nr, null, "//");
            String link = uaoanText.qc(nr, "//", "/");
            // Shows a loading dialog whose onCreate starts the request, so the request always has
            // a dialog to dismiss when it finishes.
            new UaoanDialog().setLoadingDialog(getActivity(), new UaoanDialog.OnLoadingDialog() {
                @Override
                public void onCreate(AlertDialog dialog, TextView tcs) {
                    tcs.setText("正在解析中...");
                    //调用请求方法
                    setM3U8Url(nr, http, link, dialog, currentPosition);
                }

                @Override
                public void onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Any key press on the loading dialog closes it. The request already sent is
                    // not cancelled, and its callback may still start playback.
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Splits on the separator taken literally, not as a regex, and keeps every empty piece.
     * Example: ("a--b--", "--") matches at 1 and 4, giving "a", "b" and a trailing "" that
     * String.split would drop.
     */
    public static String[] splitString(String str, String separator) {
        ArrayList<String> list = new ArrayList<>();
        int separatorLength = separator.length();
        int i = 0, j = 0;

        // Scans one char at a time and, on a match, jumps past the whole separator so overlapping
        // matches are not counted.
        while (i <= str.length() - separatorLength) {
            if (str.substring(i, i + separatorLength).equals(separator)) {
                list.add(str.substring(j, i));
                i += separatorLength;
                j = i;
            } else {
                i++;
            }
        }

        // Adds the text after the last separator, the whole string if none matched.
        list.add(str.substring(j));

        return list.toArray(new String[0]);
    }

    private void setM3U8Url(String nr, String http, String link, AlertDialog loading, int currentPosition) {
        //创建请求
        OkGo.<String>get(nr).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // Removes double quotes, spaces, '=' and single quotes, so `var main =
                // "/p/i.m3u8";` becomes `varmain/p/i.m3u8;`. That is why later markers are written
                // without spaces.
                String tcs = response.body().replace("\"", "").replace(" ", "").replace("=", "").replace("'", "");
                // Tested on the raw body, where the space in "var main" is still present.
                if (response.body().contains("var main")) {
                    loading.dismiss();
                    String replace = uaoanText.qc(tcs, "varmain", ";");
                    String url = http + "//" + link + replace;
                    setStartPlayer(arrayList.get(currentPosition).get("name").toString(), url);
                } else {
                    loading.dismiss();
                    // "new DPlayer" with its space removed by the stripping above.
                    if (tcs.contains("newDPlayer")) {
                        // The markers "url:" and "," are looked for in the stripped text, where
                        // quotes around the value are already gone.
                        String replace = uaoanText.qc(tcs, "url:", ",");
                        setStartPlayer(arrayList.get(currentPosition).get("name").toString(), replace);
                    } else {
                        // The page matched neither known pattern, so nothing plays and only a
                        // message is shown.
                        new UaoanDialog().Dialog(getActivity()).setMessage("暂时不支持当前播放接口!").setOnOKClickListener("知道了", new UaoanDialog.OnOKClickListener() {
                            @Override
                            public void onClick(View view, AlertDialog dialog) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // Network or HTTP failure: the loading dialog closes and the user is told to
                // switch source.
                loading.dismiss();
                new UaoanDialog().Dialog(getActivity()).setMessage("当前接口已失效，\n请手动切换接口。").setOnOKClickListener("知道了", new UaoanDialog.OnOKClickListener() {
                    @Override
                    public void onClick(View view, AlertDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
    }

    /**
     * 播放地址及信息
     */
    @SuppressLint("ResourceAsColor")
    private void setStartPlayer(String title, String url) {
        if (videoPlayer != null) {
            // Stops the current stream before the new source and controller are set.
            videoPlayer.release();
        }
        // Qualified to set the static field, since the parameter has the same name.
        PlayerFragment.title = title;
        videoPlayer.setPlayerUrl(url);
        // The player title comes from the player's NAME field, not from the episode; the episode
        // name is added only to the controller label.
        videoPlayer.setPlayerTitle(videoPlayer.NAME);
        videoPlayer.setUrl(url);
        StandardVideoController controller = new StandardVideoController(getActivity());
        controller.setEnableInNormal(true);
        controller.addDefaultControlComponent(videoPlayer.NAME + "-" + title, false);
        videoPlayer.setVideoController(controller);
        videoPlayer.start();
    }


    /**
     * 加载数据
     */
    private void setAdapter(ByRecyclerView byRecyclerView, ArrayList<HashMap<String, Object>> list) {
        // True only while a picker dialog is open, i.e. when called from setBottomDialogContent;
        // the main list is bound while the field holds a dismissed dialog.
        if (dialog.isShowing()) {
            recyclerHelper.setAdapter(byRecyclerView, R.layout.player_items, list, new UaoanByRecyclerView.OnByRecyclerViewAdapter() {
                @SuppressLint("ResourceAsColor")
                @Override
                public void bindView(BaseByViewHolder<HashMap<String, Object>> holder, ArrayList<HashMap<String, Object>> objects, HashMap<String, Object> item, int position) {
                    TextView textView = holder.itemView.findViewById(R.id.title);
                    textView.setText(objects.get(position).get("name").toString());
                    // Highlights by name, so every row whose name equals the playing title is red,
                    // including duplicates.
                    if (objects.get(position).get("name").toString().equals(title)) {
                        textView.setBackgroundResource(R.drawable.itemcolors);
                        textView.setTextColor(Color.RED);
                    } else {
                        textView.setBackgroundResource(R.drawable.itemcolor);
                        textView.setTextColor(Color.BLACK);
                    }
                    textView.setOnClickListener(new View.OnClickListener() {
                        @SuppressLint({"NotifyDataSetChanged", "ResourceAsColor"})
                        @Override
                        public void onClick(View v) {
                            // Dialog maps are separate objects, but HashMap.equals compares
                            // contents, so indexOf finds the same episode in arrayList whatever
                            // either list's order. Example: arrayList reversed with 10 items,
                            // dialog row 0 (the first episode) gives playIndex 9. Equal entries
                            // resolve to the first match.
                            playIndex = arrayList.indexOf(objects.get(position));
                            title = objects.get(position).get("name").toString();
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            // Plays by the arrayList index just found, so the episode and
                            // playIndex stay in step with the main list.
                            setAutoPlayerStart(playIndex);
                            // 刷新主列表
                            recyclerHelper.setScrollToPosition(PlayerFragment.this.byRecyclerView, playIndex);
                            recyclerHelper.notifyDataSetChanged(PlayerFragment.this.byRecyclerView);
                        }
                    });
                }
            });
        } else {
            // Main list branch, bound to arrayList, so the row position is already the arrayList
            // index.
            recyclerHelper.setAdapter(byRecyclerView, R.layout.player_item, list, new UaoanByRecyclerView.OnByRecyclerViewAdapter() {
                @SuppressLint("ResourceAsColor")
                @Override
                public void bindView(BaseByViewHolder<HashMap<String, Object>> holder, ArrayList<HashMap<String, Object>> objects, HashMap<String, Object> item, int position) {
                    TextView textView = holder.itemView.findViewById(R.id.title);
                    textView.setText(objects.get(position).get("name").toString());
                    if (objects.get(position).get("name").toString().equals(title)) {
                        textView.setBackgroundResource(R.drawable.itemcolors);
                        textView.setTextColor(Color.RED);
                    } else {
                        textView.setBackgroundResource(R.drawable.itemcolor);
                        textView.setTextColor(Color.BLACK);
                    }
                    textView.setOnClickListener(new View.OnClickListener() {
                        @SuppressLint({"NotifyDataSetChanged", "ResourceAsColor"})
                        @Override
                        public void onClick(View v) {
                            playIndex = position;
                            title = objects.get(position).get("name").toString();
                            // dialog is normally dismissed here; the check only closes one left
                            // open.
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            setAutoPlayerStart(position);
                            // 刷新主列表
                            recyclerHelper.setScrollToPosition(PlayerFragment.this.byRecyclerView, position);
                            recyclerHelper.notifyDataSetChanged(PlayerFragment.this.byRecyclerView);
                        }
                    });
                }
            });
        }
    }

    /**
     * 获取当前播放所处数组位置
     */
    public static int getPlayIndex() {
        return playIndex;
    }

    /**
     * 自定义按钮点击
     */
    private void setButtonClick() {
        // Previous-episode button; playIndex 0 is the first in shown order, so in reversed order
        // this goes toward later source episodes.
        videoPlayer.setOnUpSetClickListener(new UaoanVideoPlayer.OnUpSetClickListener() {
            @Override
            public void onClick(View v) {
                if (playIndex != 0) {
                    // title is set before playing so the repaint below highlights the new row;
                    // playIndex moves only after setAutoPlayerStart has read the old neighbour.
                    title = arrayList.get(playIndex - 1).get("name").toString();
                    setAutoPlayerStart(playIndex - 1);
                    playIndex = playIndex - 1;
                    recyclerHelper.notifyDataSetChanged(byRecyclerView);
                } else {
                    Toaster.show("当前已是第一集");
                }
            }
        });
        videoPlayer.setOnDownSetClickListener(new UaoanVideoPlayer.OnDownSetClickListener() {
            @Override
            public void onClick(View v) {
                // Last index in shown order; with an empty list the sum is -1 and, because
                // playIndex is at least 0, the else branch runs and reads an empty list.
                if (arrayList.size() - 1 == playIndex) {
                    Toaster.show("当前已是最后一集");
                } else {
                    title = arrayList.get(playIndex + 1).get("name").toString();
                    setAutoPlayerStart(playIndex + 1);
                    playIndex = playIndex + 1;
                    recyclerHelper.notifyDataSetChanged(byRecyclerView);
                }
            }
        });
        // Select button opens a five-column episode dialog sized to 450dp instead of full width.
        videoPlayer.setOnSelectClickListener(new UaoanVideoPlayer.OnSelectClickListener() {
            @Override
            public void onClick(View v) {
                View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.layout_dialog, null);
                // Stored in the field before setBottomDialogContent so the rows get dialog-style
                // binding.
                dialog = new AlertDialog.Builder(getActivity()).
                        setView(inflate).
                        show();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable()); //取消对话框外边框空白
                dialog.getWindow().setGravity(Gravity.BOTTOM); //设置窗口底部显示
                setDialogSize(dialog, 450); // 设置对话框宽度为450dp
                CardView cardView = inflate.findViewById(R.id.kp);
                // A transparent card, so only the dialog's own content is visible.
                cardView.setCardBackgroundColor(Color.TRANSPARENT);
                ByRecyclerView byRecyclerView1 = inflate.findViewById(R.id.byrecy);
                // Five columns; the row dialog opened from the list header uses three.
                setBottomDialogContent(byRecyclerView1, 5);
                ImageView imageView = inflate.findViewById(R.id.end);
                //关闭按钮点击
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
        // Called when an episode finishes: plays the next one in shown order, or on the last one
        // asks to replay or leave.
        videoPlayer.setOnEndFinish(new UaoanVideoPlayer.OnEndFinish() {
            @Override
            public void onFinish() {
                if (arrayList.size() - 1 == playIndex) {
                    new UaoanDialog().Dialog(getActivity()).setMessage("该视频已观看完毕，是否重新播放或是退出？").setOnNOClickListener("退出", new UaoanDialog.OnNOClickListener() {
                        @Override
                        public void onClick(View view, AlertDialog dialog) {
                            dialog.dismiss();
                            // Closes the whole player activity, not just this fragment.
                            getActivity().finish();
                        }
                    }).setOnOKClickListener("重新播放", new UaoanDialog.OnOKClickListener() {
                        @Override
                        public void onClick(View view, AlertDialog dialog) {
                            // Replay restarts at index 0 of the shown order, which is the last
                            // source episode when the list is reversed.
                            title = arrayList.get(0).get("name").toString();
                            setAutoPlayerStart(0);
                            playIndex = 0;
                            recyclerHelper.notifyDataSetChanged(byRecyclerView);
                            dialog.dismiss();
                        }
                    }).show().setCancelable(false);
                } else {
                    title = arrayList.get(playIndex + 1).get("name").toString();
                    setAutoPlayerStart(playIndex + 1);
                    playIndex = playIndex + 1;
                    recyclerHelper.notifyDataSetChanged(byRecyclerView);
                }
            }
        });
    }

    /**
     * 设置dialog的宽度（为0时使用300dp），高度自适应
     */
    private void setDialogSize(AlertDialog dialog, int widthDp) {
        // 0 means default: width falls back to 300dp. Height always wraps content.
        if (widthDp != 0) {
            dialog.getWindow().setLayout(dp2px(widthDp), WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            dialog.getWindow().setLayout(dp2px(300), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * dp转像素
     */
    private int dp2px(float dpValue) {
        // Converts using the screen's density, then truncates. Example: 450dp at density 2.0 gives
        // 900px; 10.6px would become 10.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
    }

    /**
     * Static entry point that needs only an Activity, so it uses the static helpers and none of
     * the fragment's fields.
     */
    public static void setVideoDownLoad(Activity activity) {
        // Opens and closes a throwaway dialog before the real one; nothing from it is kept.
        new AlertDialog.Builder(activity).show().dismiss();
        View views = LayoutInflater.from(activity).inflate(R.layout.download_dialog, null);
        AlertDialog tcs = new AlertDialog.Builder(activity).
                setView(views).
                show();
        tcs.getWindow().setBackgroundDrawable(new ColorDrawable()); //取消对话框外边框空白
        tcs.getWindow().setGravity(Gravity.BOTTOM); //设置窗口底部显示
        // Full width at the bottom, height wrapping its content.
        tcs.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT); //设置宽高
        ImageView imageView = views.findViewById(R.id.end);
        //关闭按钮点击
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tcs.dismiss();
            }
        });
        TextView textView = views.findViewById(R.id.down);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the download list screen through an instance method on a directly
                // constructed activity object.
                new VideoDownloadListActivity().StartDownloadActivity(activity);
            }
        });
        ByRecyclerView byRecyclerView1 = views.findViewById(R.id.byrecy);
        // Three-column grid of episodes to download.
        setBottomDialogContents(byRecyclerView1, 3, activity);
    }

    private static void setBottomDialogContents(ByRecyclerView recyclerView, int column, Activity activity) {
        //获取数据
        ArrayList<HashMap<String, Object>> arrayLists = new ArrayList<>();
        // Same '#' and '$' parsing as the fragment methods; without '$' the dialog stays empty.
        if (PlayerActivity.url.contains("$")) {
            String[] urlArray = PlayerActivity.url.split("[#]");
            for (String s : urlArray) {
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("name", uaoanText.qc(s, null, "$"));
                hashMap.put("url", uaoanText.qc(s, "$", null));
                arrayLists.add(hashMap);
            }
            //绑定Adapter，并处理点击事件
            setAdapters(recyclerView, arrayLists, activity);
            recyclerHelper.setGridLayoutManager(recyclerView, column, activity);
            // Unlike the fragment version, this reads the dialog list's own layout manager, just
            // set to a grid.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            recyclerHelper.setScrollToPosition(recyclerView, firstVisibleItemPosition);
        }
    }

    private static void setAdapters(ByRecyclerView byRecyclerView, ArrayList<HashMap<String, Object>> list, Activity activity) {
        // Names tapped while this dialog is open, used only for the red highlight. It belongs to
        // this adapter, so it starts empty each time the dialog opens.
        ArrayList<String> strings = new ArrayList<>();
        recyclerHelper.setAdapter(byRecyclerView, R.layout.player_items, list, new UaoanByRecyclerView.OnByRecyclerViewAdapter() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void bindView(BaseByViewHolder<HashMap<String, Object>> holder, ArrayList<HashMap<String, Object>> objects, HashMap<String, Object> item, int position) {
                TextView textView = holder.itemView.findViewById(R.id.title);
                textView.setText(objects.get(position).get("name").toString());
                // Highlights by name, so a tapped name marks every row with the same name.
                if (strings.contains(objects.get(position).get("name").toString())) {
                    textView.setBackgroundResource(R.drawable.itemcolors);
                    textView.setTextColor(Color.RED);
                } else {
                    textView.setBackgroundResource(R.drawable.itemcolor);
                    textView.setTextColor(Color.BLACK);
                }
                textView.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint({"NotifyDataSetChanged", "ResourceAsColor"})
                    @Override
                    public void onClick(View v) {
                        // The stored "down" setting chooses the target: the value 内置 queues into
                        // the built-in download list; any other value sends the link to an
                        // external downloader.
                        if (mmkv.getMMKVString("down").equals("内置")) {
                            if (objects.get(position).get("url").toString().contains("m3u8") || objects.get(position).get("url").toString().contains("mp4")) {
                                // The task title is the show name from PlayerActivity.jsonnr plus
                                // '-' plus the episode name, with the show poster as its picture.
                                VideoDownloadListActivity.addVideoTaskItem(objects.get(position).get("url").toString(), PlayerActivity.jsonnr.getString("vod_pic"), PlayerActivity.jsonnr.getString("vod_name") + "-" + objects.get(position).get("name").toString());
                                Toaster.show("已添加到下载列表！");
                            } else {
                                // Not a direct stream: the page is fetched and resolved first, and
                                // the same download choice is made in setM3U8Urls.
                                String nr = objects.get(position).get("url").toString();
                                String http = uaoanText.qc(nr, null, "//");
                                String link = uaoanText.qc(nr, "//", "/");
                                new UaoanDialog().setLoadingDialog(activity, new UaoanDialog.OnLoadingDialog() {
                                    @Override
                                    public void onCreate(AlertDialog dialog, TextView tcs) {
                                        tcs.setText("正在解析中...");
                                        //调用请求方法
                                        setM3U8Urls(activity, nr, http, link, dialog, position, objects);
                                    }

                                    @Override
                                    public void onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                        dialog.dismiss();
                                    }
                                });

                            }
                        } else {
                            if (objects.get(position).get("url").toString().contains("m3u8") || objects.get(position).get("url").toString().contains("mp4")) {
                                String url = objects.get(position).get("url").toString();
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                // An explicit component, so only that one external downloader is
                                // targeted; startActivity throws ActivityNotFoundException if it
                                // is not installed.
                                intent.setComponent(new ComponentName("idm.internet.download.manager.plus", "idm.internet.download.manager.UrlHandlerDownloader")); // 交给IDM下载管理器处理
                                activity.startActivity(intent);
                            } else {
                                String nr = objects.get(position).get("url").toString();
                                String http = uaoanText.qc(nr, null, "//");
                                String link = uaoanText.qc(nr, "//", "/");
                                new UaoanDialog().setLoadingDialog(activity, new UaoanDialog.OnLoadingDialog() {
                                    @Override
                                    public void onCreate(AlertDialog dialog, TextView tcs) {
                                        tcs.setText("正在解析中...");
                                        //调用请求方法
                                        setM3U8Urls(activity, nr, http, link, dialog, position, objects);
                                    }

                                    @Override
                                    public void onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                        dialog.dismiss();
                                    }
                                });
                            }

                        }
                        // Marked and repainted right after the tap, even while a page is still
                        // being resolved or if resolving fails.
                        strings.add(objects.get(position).get("name").toString());
                        recyclerHelper.notifyDataSetChanged(byRecyclerView);
                    }
                });
            }
        });
    }

    /**
     * Same page parsing as setM3U8Url, but the resolved address goes to a download target instead
     * of the player, and the episode name comes from the dialog's own list.
     */
    private static void setM3U8Urls(Activity activity, String nr, String http, String link, AlertDialog loading, int currentPosition, ArrayList<HashMap<String, Object>> objects) {
        //创建请求
        OkGo.<String>get(nr).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // Same stripping: quotes, spaces, '=' and single quotes removed before the
                // "varmain" and "url:" markers are looked for.
                String tcs = response.body().replace("\"", "").replace(" ", "").replace("=", "").replace("'", "");
                if (response.body().contains("var main")) {
                    loading.dismiss();
                    String replace = uaoanText.qc(tcs, "varmain", ";");
                    // Rebuilt as http + "//" + link + path, as in setM3U8Url.
                    String url = http + "//" + link + replace;
                    if (mmkv.getMMKVString("down").equals("内置")) {
                        VideoDownloadListActivity.addVideoTaskItem(url, PlayerActivity.jsonnr.getString("vod_pic"), PlayerActivity.jsonnr.getString("vod_name") + "-" + objects.get(currentPosition).get("name").toString());
                        Toaster.show("已添加到下载列表！");
                    } else {
                        // Hands the resolved stream URL to the external downloader.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setComponent(new ComponentName("idm.internet.download.manager.plus", "idm.internet.download.manager.UrlHandlerDownloader")); // 交给IDM下载管理器处理
                        activity.startActivity(intent);
                    }
                } else {
                    loading.dismiss();
                    if (tcs.contains("newDPlayer")) {
                        // The stripped DPlayer config gives the address between "url:" and the
                        // next comma.
                        String replace = uaoanText.qc(tcs, "url:", ",");
                        if (mmkv.getMMKVString("down").equals("内置")) {
                            // Queued into the built-in list; this branch shows no confirmation
                            // toast.
                            VideoDownloadListActivity.addVideoTaskItem(replace, PlayerActivity.jsonnr.getString("vod_pic"), PlayerActivity.jsonnr.getString("vod_name") + "-" + objects.get(currentPosition).get("name").toString());
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(replace));
                            intent.setComponent(new ComponentName("idm.internet.download.manager.plus", "idm.internet.download.manager.UrlHandlerDownloader")); // 交给IDM下载管理器处理
                            activity.startActivity(intent);
                        }
                    } else {
                        // Neither known pattern found, so nothing is downloaded.
                        new UaoanDialog().Dialog(activity).setMessage("暂时不支持当前播放接口!").setOnOKClickListener("知道了", new UaoanDialog.OnOKClickListener() {
                            @Override
                            public void onClick(View view, AlertDialog dialog) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // The loading dialog is dismissed on failure too, so it never stays on screen
                // after the request ends.
                loading.dismiss();
                new UaoanDialog().Dialog(activity).setMessage("当前接口已失效，\n请手动切换接口。").setOnOKClickListener("知道了", new UaoanDialog.OnOKClickListener() {
                    @Override
                    public void onClick(View view, AlertDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
    }
}
