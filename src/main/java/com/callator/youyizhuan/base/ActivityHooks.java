/*
 * Hooks that BaseActivity calls while creating an activity, plus finishActivity for closing it.
 */
package com.callator.youyizhuan.base;

import android.os.Bundle;

public interface ActivityHooks {
    void initData(Bundle bundle);

    void initViews();

    boolean isTransparentStatusBar();

    void finishActivity();
}
