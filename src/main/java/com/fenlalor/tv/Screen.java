/*
 * Collects a title, a video URL and a cover URL through chained setters, then starts
 * ScreenActivity with them as the extras name, url and imageUrl. setStartActivity must be called
 * before show, because show starts the intent from that activity; the other values may stay null.
 */
package com.fenlalor.tv;

import android.app.Activity;
import android.content.Intent;

/** Casting to a TV: collects what to cast, then opens the device list (ScreenActivity). */
public class Screen {
    private Activity activity;
    private String name, url, imageUrl;

    public Screen setStartActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public Screen setName(String name) {
        this.name = name;
        return this;
    }

    public Screen setUrl(String url) {
        this.url = url;
        return this;
    }

    public Screen setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public void show() {
        activity.startActivity(new Intent(activity, ScreenActivity.class)
                .putExtra("name", name).putExtra("url", url).putExtra("imageUrl", imageUrl));
    }
}
