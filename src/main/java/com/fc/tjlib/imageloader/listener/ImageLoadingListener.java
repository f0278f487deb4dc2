/*
 * Callback pair for ImageLoader.loadImage: failure with a text reason, or success with the decoded
 * bitmap.
 */
package com.fc.tjlib.imageloader.listener;

import android.graphics.Bitmap;
import android.view.View;

/**
 * The answer of ImageLoader.loadImage, on the main thread. view is the ImageView given to the
 * loader, or null.
 */
public interface ImageLoadingListener {

    void onLoadingFailed(String imageUri, View view, String failReason);

    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);
}
