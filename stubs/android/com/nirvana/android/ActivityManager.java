// Stand-in for the game framework host's activity holder: the host example sets the game activity.
package com.nirvana.android;

import android.app.Activity;
import android.content.Context;

public class ActivityManager {
    private static Activity activity;

    public static void setActivity(Activity a) {
        activity = a;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static Context getContext() {
        return activity;
    }
}
