/*
 * Keeps a static stack of live BaseActivity instances with no duplicates, so activities can be
 * counted or all finished at once.
 */
package com.callator.youyizhuan.base;

import java.util.Stack;

/**
 * 维护activity堆栈结构
 */
public class ActivityStack {

    //所有活动的activity
    private static Stack<BaseActivity> activities = new Stack<>();

    public static void push(BaseActivity activity) {
        if (activities != null && !activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public static int count() {
        if (activities != null) {
            return activities.size();
        }

        return 0;
    }

    /**
     * Each pass removes the top entry before finishing it, so the stack shrinks every time and the
     * loop ends even if finishActivity never calls remove.
     */
    public static void finishAll() {
        while (activities != null && !activities.isEmpty()) {
            BaseActivity activity = activities.lastElement();
            remove(activity);
            activity.finishActivity();
        }
    }

    public static void remove(BaseActivity activity) {
        if (activities != null && activities.contains(activity)) {
            activities.remove(activity);
        }
    }
}
