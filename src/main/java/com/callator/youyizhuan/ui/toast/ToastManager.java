/*
 * Shows custom toasts through one instance that holds the application context, cancelling the
 * previous toast before building each new one. On Android 7.0 and 7.1, each toast's internal mTN
 * handler is swapped by reflection before show for SafeToastHandler. That handler forwards
 * messages to the original one and prints, instead of throwing, any exception raised while
 * handling them. The reflected fields are resolved once and cached in static fields for later
 * toasts.
 */
package com.callator.youyizhuan.ui.toast;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.callator.youyizhuan.base.YYApplication;
import com.callator.yyz.R;

import java.lang.reflect.Field;

public class ToastManager {

    //mTN字段
    private static Field toastTnField;
    //mTn.mHandler字段
    private static Field handlerField;
    /**
     * Set only once both fields are resolved; if the lookup throws first, this stays false and the
     * next toast retries it.
     */
    private static boolean hookApplied = false;

    private static ToastManager instance = null;
    private Context appContext;
    private CustomToast toast;

    private ToastManager() {
        // The application context is used, so toasts hold no activity.
        appContext = YYApplication.getInstance().getApplicationContext();
    }

    public static ToastManager getInstance() {
        // Double-checked creation; the lock is taken only while no instance exists.
        if (instance == null) {
            synchronized (ToastManager.class) {
                if (instance == null) {
                    instance = new ToastManager();
                }
            }
        }
        return instance;
    }

    /**
     * Android7.0和7.1上对Toast进行hook处理，捕获消息处理中的异常，
     * 防止闪退
     */
    private static void hookToastHandler(Toast toast) {
        if (!isHookRequired()) {
            return;
        }
        try {
            if (!hookApplied) {
                //获取mTN字段，mTN是实际显示Toast的类
                toastTnField = Toast.class.getDeclaredField("mTN");
                toastTnField.setAccessible(true);
                //获取mTN.mHandler字段
                handlerField = toastTnField.getType().getDeclaredField("mHandler");
                handlerField.setAccessible(true);
                hookApplied = true;
            }

            // Runs for every toast, since each Toast has its own mTN object and handler.
            Object tn = toastTnField.get(toast);
            Handler originHandler = (Handler) handlerField.get(tn);
            //为mTN.mHandler设置代理对象
            handlerField.set(tn, new SafeToastHandler(originHandler));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //仅Android7.0和7.1需要对Toast进行处理
    private static boolean isHookRequired() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.N;
    }

    /**
     * 代理Toast.mTN.mHandler，对消息进行try/catch处理
     * 消息处理过程发生异常则取消该条消息的派发
     */
    private static class SafeToastHandler extends Handler {
        private Handler handler;

        public SafeToastHandler(Handler originHandler) {
            // The no-argument constructor binds to the calling thread's Looper, so the hook must
            // run on a thread that has one. Otherwise the constructor throws, and
            // hookToastHandler's catch prints the exception.
            super();
            this.handler = originHandler;
        }

        @Override
        public void dispatchMessage(Message message) {
            try {
                // super.dispatchMessage reaches handleMessage below, so an exception from the
                // original handler lands here and that message is dropped.
                super.dispatchMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 因Handler.handleMessage并不是抽象方法，如果不重写该方法
         * 则会导致mTN.mHandler对消息的处理无效
         */
        @Override
        public void handleMessage(Message message) {
            if (handler != null) {
                handler.handleMessage(message);
            }
        }
    }

    public void showToast(String content, int duration) {
        try {

            // The previous toast is cancelled first. A new CustomToast is built because its
            // gravity and view are set per call.
            if (toast != null)
                toast.cancel();
            toast = new CustomToast(appContext);
            toast.setDuration(duration);
            toast.inflateContent(content, R.layout.view_native_toast, 0);

            //Android7.0和7.1上对Toast进行hook处理，防止消息处理异常导致的闪退
            hookToastHandler(toast);
            toast.show();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    public void showVideoToast(String content, int duration) {
        try {

            if (toast != null)
                toast.cancel();
            // Anchored at the top left with zero offsets, not the full-width default.
            toast = new CustomToast(appContext, Gravity.LEFT | Gravity.TOP);
            toast.setDuration(duration);
            toast.inflateContent(content, R.layout.view_native_video_toast, 0);

            //Android7.0和7.1上对Toast进行hook处理，防止消息处理异常导致的闪退
            hookToastHandler(toast);
            toast.show();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

}
