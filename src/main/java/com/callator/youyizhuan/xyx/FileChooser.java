/*
 * Connects a web page's file input to the system image picker. The caller builds one instance per
 * request, holding either a single-Uri callback or a Uri-array callback, and calls openChooser.
 * The host activity must forward onActivityResult to onChooserResult. Each callback is answered at
 * most once and is then cleared.
 */
package com.callator.youyizhuan.xyx;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.widget.Toast;

public class FileChooser {

    private ValueCallback<Uri> singleCallback;
    private ValueCallback<Uri[]> arrayCallback;
    private Activity activity;

    public FileChooser(Activity activity, ValueCallback<Uri> valueCallback, ValueCallback<Uri[]> arrayCallback) {
        this.activity = activity;
        this.singleCallback = valueCallback;
        this.arrayCallback = arrayCallback;
    }

    public void openChooser() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            // Request code 10001 must match the check in onChooserResult; the result comes back
            // through the host activity's onActivityResult.
            activity.startActivityForResult(Intent.createChooser(intent, "选择图片"), 10001);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the pick, only a toast is shown; the callbacks are not
            // invoked and stay pending.
            Toast.makeText(activity.getApplicationContext(), "很抱歉，无法打开相册", Toast.LENGTH_SHORT).show();
        }
    }

    public void onChooserResult(int requestCode, int resultCode, Intent intent) {
        // Results with other request codes are ignored, and any result code other than OK or
        // CANCELED also leaves both callbacks pending.
        if (requestCode == 10001) {
            // Has something selected
            if (resultCode == Activity.RESULT_OK) {
                if (singleCallback != null) {
                    if (intent != null) {
                        // getData can be null when the picker returns an intent without a uri, and
                        // that null is passed on as is.
                        singleCallback.onReceiveValue(intent.getData());
                    } else {
                        singleCallback.onReceiveValue(null);
                    }
                    // Cleared so that a repeated result cannot answer the same callback twice.
                    singleCallback = null;
                }
                if (arrayCallback != null) {
                    if (intent != null) {
                        // Only one image can be picked, so the array always has one element; if
                        // getData is null the page receives an array holding null.
                        arrayCallback.onReceiveValue(new Uri[]{intent.getData()});
                    } else {
                        arrayCallback.onReceiveValue(null);
                    }
                    arrayCallback = null;
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Has cancel
                if (singleCallback != null) {
                    // Answering with null tells the page the request ended with nothing chosen.
                    singleCallback.onReceiveValue(null);
                    singleCallback = null;
                }
                if (arrayCallback != null) {
                    arrayCallback.onReceiveValue(null);
                    arrayCallback = null;
                }
            }
        }
    }

}
