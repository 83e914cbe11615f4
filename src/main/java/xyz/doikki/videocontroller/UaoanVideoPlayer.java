package xyz.doikki.videocontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import com.fenlalor.player.R;
import com.fenlalor.player.tool.MMKV.UaoanMMKV;

import xyz.doikki.videoplayer.controller.BaseVideoController;
import xyz.doikki.videoplayer.controller.ControlWrapper;
import xyz.doikki.videoplayer.controller.GestureVideoController;
import xyz.doikki.videoplayer.controller.IControlComponent;
import xyz.doikki.videoplayer.player.VideoView;

/**
 * DKPlayer's VideoView with the app's controls: every controller it is given gets the buttons
 * previous, next, episodes, small window and cast (layout player_control), and a long press on
 * the controller plays at the speed of the setting "speed" until the finger is lifted.
 */
public class UaoanVideoPlayer extends VideoView {
    /** Title and address of what plays now (cast, share, saved progress). */
    public String NAME = "", URL = "";
    private OnUpSetClickListener upListener;
    private OnDownSetClickListener downListener;
    private OnSelectClickListener selectListener;
    private OnWindowClickListener windowListener;
    private OnScreenClickListener screenListener;
    private OnStatePlaying statePlaying;
    private OnEndFinish endFinish;
    /** The speed before a long press, 0 when no long press is on. */
    private float normalSpeed;

    public UaoanVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayerUrl(String url) {
        URL = url;
    }

    public void setPlayerTitle(String title) {
        NAME = title;
    }

    public int getVideoWidth() {
        return getVideoSize()[0];
    }

    public int getVideoHeight() {
        return getVideoSize()[1];
    }

    @Override
    protected void setPlayState(int playState) {
        super.setPlayState(playState);
        if (playState == STATE_PLAYING && statePlaying != null) statePlaying.onIsPlaying();
        // Posted: the listener may release this player, which must not happen inside the
        // media player's own completion callback.
        if (playState == STATE_PLAYBACK_COMPLETED && endFinish != null) post(new Runnable() {
            @Override
            public void run() {
                endFinish.onFinish();
            }
        });
    }

    @Override
    public void setVideoController(BaseVideoController controller) {
        super.setVideoController(controller);
        if (controller == null) return;
        controller.addControlComponent(new Buttons(controller));
        if (!(controller instanceof GestureVideoController)) return;
        final GestureVideoController gesture = (GestureVideoController) controller;
        final GestureDetector press = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (!isPlaying()) return;
                UaoanMMKV mmkv = new UaoanMMKV();
                normalSpeed = getSpeed();
                // SetUpActivity stores "speed" as an int (1..10) and shows 3.0x until one is chosen.
                setSpeed(mmkv.isContainsMMKVKey("speed") ? mmkv.getMMKVInt("speed") : 3);
            }
        });
        // The controller listens to its own touches; this listener adds the long press to it.
        gesture.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                press.onTouchEvent(e);
                int action = e.getActionMasked();
                if (normalSpeed > 0 && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                    setSpeed(normalSpeed);
                    normalSpeed = 0;
                }
                return gesture.onTouch(v, e);
            }
        });
    }

    /** The five buttons as a control component: shown and hidden with the controller. */
    private class Buttons implements IControlComponent {
        private final View view;

        Buttons(BaseVideoController controller) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.player_control, controller, false);
            view.setVisibility(GONE);
            int[] ids = {R.id.player_up, R.id.player_down, R.id.player_select, R.id.player_window, R.id.player_screen};
            for (int i = 0; i < ids.length; i++) {
                final int button = i;
                view.findViewById(ids[i]).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (button == 0 && upListener != null) upListener.onClick(v);
                        if (button == 1 && downListener != null) downListener.onClick(v);
                        if (button == 2 && selectListener != null) selectListener.onClick(v);
                        if (button == 3 && windowListener != null) windowListener.onClick(v);
                        if (button == 4 && screenListener != null) screenListener.onClick(v);
                    }
                });
            }
        }

        @Override
        public void attach(ControlWrapper controlWrapper) {
        }

        @Override
        public View getView() {
            return view;
        }

        @Override
        public void onVisibilityChanged(boolean isVisible, Animation anim) {
            view.setVisibility(isVisible ? VISIBLE : GONE);
            if (anim != null) view.startAnimation(anim);
        }

        @Override
        public void onPlayStateChanged(int playState) {
        }

        @Override
        public void onPlayerStateChanged(int playerState) {
        }

        @Override
        public void setProgress(int duration, int position) {
        }

        @Override
        public void onLockStateChanged(boolean isLocked) {
            if (isLocked) view.setVisibility(GONE);
        }
    }

    public void setOnUpSetClickListener(OnUpSetClickListener l) {
        upListener = l;
    }

    public void setOnDownSetClickListener(OnDownSetClickListener l) {
        downListener = l;
    }

    public void setOnSelectClickListener(OnSelectClickListener l) {
        selectListener = l;
    }

    public void setOnWindowClickListener(OnWindowClickListener l) {
        windowListener = l;
    }

    public void setOnScreenClickListener(OnScreenClickListener l) {
        screenListener = l;
    }

    public void setOnStatePlaying(OnStatePlaying l) {
        statePlaying = l;
    }

    public void setOnEndFinish(OnEndFinish l) {
        endFinish = l;
    }

    /** Previous episode. */
    public interface OnUpSetClickListener {
        void onClick(View v);
    }

    /** Next episode. */
    public interface OnDownSetClickListener {
        void onClick(View v);
    }

    /** Episode picker. */
    public interface OnSelectClickListener {
        void onClick(View v);
    }

    /** Small window. */
    public interface OnWindowClickListener {
        void onClick(View v);
    }

    /** Cast to a TV. */
    public interface OnScreenClickListener {
        void onClick(View v);
    }

    /** Playback has started (again). */
    public interface OnStatePlaying {
        void onIsPlaying();
    }

    /** The video has played to its end. */
    public interface OnEndFinish {
        void onFinish();
    }
}
