/*
 * Starts a target activity from the given one and copies an optional Bundle into the intent's
 * extras, either as a plain launch or with a request code so that a result comes back.
 */
package com.callator.youyizhuan.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 页面跳转：把 bundle 作为 extras 打开目标页面
 */
public class ActivityNavigator {

    /**
     * Opens cls with the bundle's entries as extras; a null bundle adds none.
     */
    public static void startActivity(Activity activity, Class<? extends Activity> cls, Bundle bundle) {
        Intent intent = new Intent(activity, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
    }

    /**
     * Same, but the answer comes back to activity's onActivityResult under requestCode.
     */
    public static void startActivity(Activity activity, Class<? extends Activity> cls, int requestCode, Bundle bundle) {
        Intent intent = new Intent(activity, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Android delivers a result only for a requestCode of zero or more; a negative code starts
        // the activity without one.
        activity.startActivityForResult(intent, requestCode);
    }
}
