/*
 * Lists the renderers found by Dlna.search and casts the intent's video to the one the user picks.
 * Search and cast run one at a time on a single background thread. Their results are posted back
 * to the UI thread, where devices and searched change before the adapter is notified. The progress
 * bar's visibility doubles as a busy flag. A successful cast passes every extra, plus the device
 * name and control URL, to ControlActivity and closes this screen.
 */
package com.fenlalor.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.hjq.toast.Toaster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Device list: searches for DLNA renderers; picking one sends it the video and opens the remote (ControlActivity). */
public class ScreenActivity extends AppCompatActivity {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ArrayList<Dlna.Device> devices = new ArrayList<>();
    /**
     * searched stays false until the first search finishes, so the "nothing found" row does not
     * appear while that search runs.
     */
    private boolean searched;
    private ProgressBar progressBar;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppBaseTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen);
        progressBar = findViewById(R.id.progress_bar);
        ListView listView = findViewById(R.id.device_list_view);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // after a search that found nothing, one row says so
                return searched && devices.isEmpty() ? 1 : devices.size();
            }

            @Override
            public Object getItem(int position) {
                // The placeholder row has no device behind it, so it gives null.
                return devices.isEmpty() ? null : devices.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Recycled rows are reused as they are; both branches below set all three texts,
                // so no old text stays behind.
                if (view == null) view = getLayoutInflater().inflate(R.layout.devicelistcell, parent, false);
                TextView title = view.findViewById(R.id.recipe_list_title);
                TextView subtitle = view.findViewById(R.id.recipe_list_subtitle);
                TextView detail = view.findViewById(R.id.recipe_list_detail);
                if (devices.isEmpty()) {
                    title.setText("未找到投屏设备");
                    subtitle.setText("请确认电视已开启，并与手机连接同一网络");
                    detail.setText("点击“搜索”重新搜索");
                } else {
                    Dlna.Device d = devices.get(position);
                    title.setText(d.name);
                    subtitle.setText(d.model);
                    detail.setText(d.location);
                }
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // While devices is empty, the placeholder sits at position 0, so this check makes
                // a tap on it do nothing.
                if (position < devices.size()) cast(devices.get(position));
            }
        });
        findViewById(R.id.btnSearch).setOnClickListener(v -> search());
        search();
    }

    private void search() {
        // A search started while another search or a cast is running is ignored, because both show
        // the bar.
        if (progressBar.getVisibility() == View.VISIBLE) return;
        progressBar.setVisibility(View.VISIBLE);
        // host:port from the settings: this machine here, 239.255.255.250:1900 on a real network
        final String address = getString(com.fenlalor.player.R.string.cast_search_address);
        executor.execute(() -> {
            ArrayList<Dlna.Device> found;
            try {
                found = Dlna.search(address, 3000);
            } catch (IOException e) {
                // A socket error is shown the same way as an empty result: as the "nothing found"
                // row.
                found = new ArrayList<>();
            }
            final ArrayList<Dlna.Device> list = found;
            runOnUiThread(() -> {
                devices.clear();
                devices.addAll(list);
                searched = true;
                progressBar.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            });
        });
    }

    private void cast(final Dlna.Device d) {
        progressBar.setVisibility(View.VISIBLE);
        final String name = getIntent().getStringExtra("name"), url = getIntent().getStringExtra("url");
        executor.execute(() -> {
            try {
                // Play is sent only after the renderer has accepted the URI; if SetAVTransportURI
                // throws, Play is never tried.
                Dlna.action(d.controlUrl, "SetAVTransportURI", "CurrentURI", url, "CurrentURIMetaData", Dlna.metadata(name, url));
                Dlna.action(d.controlUrl, "Play", "Speed", "1");
                runOnUiThread(() -> {
                    // putExtras copies name, url and imageUrl from this screen's intent;
                    // ControlActivity reads device and control from the added extras.
                    startActivity(new Intent(this, ControlActivity.class).putExtras(getIntent())
                            .putExtra("device", d.name).putExtra("control", d.controlUrl));
                    // Finishing means that Back from the remote skips the device list.
                    finish();
                });
            } catch (IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    Toaster.show("投屏失败：" + e.getMessage());
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }
}
