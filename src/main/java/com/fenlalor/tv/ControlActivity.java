/*
 * Remote-controls a renderer that already plays, using the control URL from the intent. All
 * network calls run on one scheduled thread. A poll each second reads the position, duration and
 * transport state and posts them to the views. Each button press or seek queues its action,
 * followed by an immediate poll. The playing and tracking flags live on the UI thread: playing
 * decides which action the play button sends, and tracking decides whether a poll may move the
 * seek bar.
 */
package com.fenlalor.tv;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.hjq.toast.Toaster;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Remote for a cast: play/pause, seek, position and length read back from the renderer; closing stops the cast. */
public class ControlActivity extends AppCompatActivity {
    // one thread: the commands and the once-a-second poll never overlap
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private String control;
    /**
     * playing starts true, so a tap made before the first poll answers sends Pause; tracking is
     * true while the user drags the thumb.
     */
    private boolean playing = true, tracking;
    private ImageView play;
    private SeekBar seekBar;
    private TextView left, right;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        setTheme(R.style.AppBaseTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_acticy);
        control = getIntent().getStringExtra("control");
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("device"));
        ((TextView) findViewById(R.id.name)).setText(getIntent().getStringExtra("name"));
        Glide.with(this).load(getIntent().getStringExtra("imageUrl")).into((ImageView) findViewById(R.id.image));
        play = findViewById(R.id.play);
        seekBar = findViewById(R.id.seekBar);
        left = findViewById(R.id.left_Textview);
        right = findViewById(R.id.right_Textview);
        play.setOnClickListener(v -> {
            if (playing) send("Pause");
            else send("Play", "Speed", "1");
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags change the label here, so it follows the thumb; the poll sets
                // the label itself.
                if (fromUser) left.setText(Dlna.time(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                tracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                tracking = false;
                // The target is the thumb position in seconds as HH:MM:SS; for example, 125
                // becomes 00:02:05.
                send("Seek", "Unit", "REL_TIME", "Target", Dlna.time(bar.getProgress()));
            }
        });
        findViewById(R.id.end).setOnClickListener(v -> finish());
        // Fixed delay: each poll starts one second after the previous one ends, so polls never
        // pile up behind a slow device.
        executor.scheduleWithFixedDelay(this::refresh, 0, 1, TimeUnit.SECONDS);
    }

    /** Sends an action, then reads the state back. */
    private void send(final String action, final String... args) {
        executor.execute(() -> {
            try {
                Dlna.action(control, action, args);
            } catch (IOException e) {
                runOnUiThread(() -> Toaster.show("操作失败：" + e.getMessage()));
            }
            // This poll also runs after a failed action, so the controls show the renderer's real
            // state.
            refresh();
        });
    }

    /** Polls GetPositionInfo and GetTransportInfo (background) and shows them (UI thread). */
    private void refresh() {
        try {
            String info = Dlna.action(control, "GetPositionInfo");
            String state = Dlna.value(Dlna.action(control, "GetTransportInfo"), "CurrentTransportState");
            final int position = Dlna.seconds(Dlna.value(info, "RelTime")), duration = Dlna.seconds(Dlna.value(info, "TrackDuration"));
            runOnUiThread(() -> {
                // TRANSITIONING counts as playing, so while the renderer loads, the button shows
                // pause and a tap sends Pause.
                playing = "PLAYING".equals(state) || "TRANSITIONING".equals(state);
                play.setImageResource(playing ? R.mipmap.zt : R.mipmap.bf);
                left.setText(Dlna.time(position));
                right.setText(Dlna.time(duration));
                // When a device reports no usable duration, Dlna.seconds gives 0 and the bar's
                // maximum becomes 0.
                seekBar.setMax(duration);
                if (!tracking) seekBar.setProgress(position);
            });
        } catch (IOException ignored) {
            // the next poll tries again
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a real finish stops the cast; a configuration change recreates the activity without
        // stopping playback.
        if (isFinishing()) {
            executor.execute(() -> {
                try {
                    Dlna.action(control, "Stop");
                } catch (IOException ignored) {
                    // the device is gone: nothing to stop
                }
            });
        }
        // Tasks queued before shutdown still run, so the Stop above is sent; under the default
        // policy of ScheduledThreadPoolExecutor, the periodic poll is not run again after
        // shutdown.
        executor.shutdown();
    }
}
