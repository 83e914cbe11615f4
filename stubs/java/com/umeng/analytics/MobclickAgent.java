// Stand-in for Umeng analytics (com.umeng.analytics): an outside analytics service, not served here.
// The page calls are accepted and nothing is recorded or sent.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
