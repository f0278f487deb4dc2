/*
 * Saves an image, given either as a web URL or as a base64 data URL, into the device picture
 * gallery and reports the outcome as a JSON string through a ResponseCallback. startSave records
 * the URL and callback, then shows a storage-permission dialog. Saving starts from the dialog's
 * onSuccess, or from resumeSaveAfterPermission once the write permission is found granted after
 * onConfirm. Remote images are fetched with ImageLoader and written from its completion callback,
 * while data URLs are decoded and written at once. The result codes are 1 for saved, -2 for a
 * cancelled dialog and -3 for any failure.
 */
package com.callator.youyizhuan.ui.web;

import android.Manifest;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.fc.tjlib.base.AppContextHolder;
import com.fc.tjlib.imageloader.listener.ImageLoadingListener;
import com.draritix.ResponseCallback;
import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.dialog.StoragePermissionDialog;
import com.callator.youyizhuan.ui.toast.ToastManager;
import lib.common.core.image.ImageLoader;
import app.log.Logger;
import lib.core.common.permission.PermissionHelper;
import app.util.ImageUtils;

import java.io.OutputStream;

public class ImageSaver {
  private BaseActivity activity;
  /**
   * Set when the user confirms the dialog, so resumeSaveAfterPermission knows a save is still
   * owed; it is cleared on the first check whether or not permission was granted.
   */
  private boolean waitingPermission;
  /**
   * Held from startSave until one of the later permission callbacks uses it; a new startSave
   * overwrites both this and resultCallback.
   */
  private String pendingUrl;
  private ResponseCallback resultCallback;

  public ImageSaver(BaseActivity activity) {
    this.activity = activity;
  }

  private void showSaveDialog() {
    StoragePermissionDialog permissionDialog = new StoragePermissionDialog(activity);
    permissionDialog.checkStoragePermission("用于保存图片到相册", new StoragePermissionDialog.StorageListener() {
      @Override
      public void onConfirm() {
        waitingPermission = true;
      }

      @Override
      public void onCancel() {
        if (resultCallback != null) {
          resultCallback.onResponse("{\"result\":-2}");
        }
      }

      @Override
      public void onSuccess() {
        saveImage(pendingUrl);
      }
    });
  }

  private void notifySaveFailed() {
    if (resultCallback != null) {
      resultCallback.onResponse("{\"result\":-3}");
    }
    ToastManager.getInstance().showToast("保存图片失败，请稍后重试", Toast.LENGTH_SHORT);
  }

  private void notifySaveSuccess() {
    if (resultCallback != null) {
      resultCallback.onResponse("{\"result\":1}");
    }
  }

  /**
   * Inserts a MediaStore row and compresses the bitmap into that row's output stream. It returns
   * the row URI, or null when the insert returns null or any step throws. On Android 10 and later
   * the row is placed by RELATIVE_PATH under Pictures, and earlier versions get the absolute file
   * path in DATA instead.
   */
  private Uri saveBitmapToGallery(String fileName, Bitmap bitmap, Bitmap.CompressFormat formatType) {
    Logger.debug(fileName);
    Uri uri = null;
    try {
      final ContentValues values = new ContentValues();
      values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
      if (formatType == Bitmap.CompressFormat.JPEG) {
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/JPEG");
      } else {
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/PNG");
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
      } else {
        values.put(MediaStore.Images.ImageColumns.DATA, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/" + fileName);
      }

      uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      if (uri != null) {
        OutputStream out = activity.getContentResolver().openOutputStream(uri);
        if (out != null) {
          if (formatType == Bitmap.CompressFormat.JPEG) {
            // JPEG is written at quality 90; PNG is lossless, so the 100 only fills the parameter.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
          } else {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
          }
          out.flush();
          out.close();
        }
      } else {
        Logger.debug("uri null");
      }
    } catch (Exception e) {
      uri = null;
      e.printStackTrace();
    }
    return uri;
  }

  private void saveImage(String url) {
    // The millisecond timestamp keeps names distinct between saves; the extension is appended once
    // the format is known.
    String fileName = "youyizhuan_" + System.currentTimeMillis();
    if (url.startsWith("http") || url.startsWith("//")) {
      String ext;
      Bitmap.CompressFormat formatType;
      // The format is guessed from ".png" appearing anywhere in the lowercased URL, including the
      // query string; everything else is saved as JPEG.
      if (url.toLowerCase().contains(".png")) {
        ext = ".png";
        formatType = Bitmap.CompressFormat.PNG;
      } else {
        ext = ".jpg";
        formatType = Bitmap.CompressFormat.JPEG;
      }
      fileName += ext;
      // The listener needs an effectively final copy because fileName was reassigned above.
      final String fileName2 = fileName;
      ImageLoader.loadImage(url, null, new ImageLoadingListener() {
        @Override
        public void onLoadingFailed(String imageUri, View view, String failReason) {
          notifySaveFailed();
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
          if (saveBitmapToGallery(fileName2, bitmap, formatType) != null) {
            notifySaveSuccess();
          } else {
            notifySaveFailed();
          }
        }
      });
    } else {
      // data URL: header before the comma, base64 payload after it
      String[] data = url.split(",");
      // A string with no comma has no payload, so this fails before any decoding.
      if (data.length < 2) {
        notifySaveFailed();
        return;
      }
      String header = data[0];
      Bitmap bitmap = ImageUtils.decodeBase64(data[1]);
      Bitmap.CompressFormat formatType;
      String name;
      // For example, the header "data:image/png;base64" contains png, so the file becomes
      // youyizhuan_<millis>.png; any other header gives JPEG.
      if (header.contains("png")) {
        formatType = Bitmap.CompressFormat.PNG;
        name = fileName + ".png";
      } else {
        formatType = Bitmap.CompressFormat.JPEG;
        name = fileName + ".jpg";
      }
      Uri uri = saveBitmapToGallery(name, bitmap, formatType);
      if (uri != null) {
        notifySaveSuccess();
      } else {
        notifySaveFailed();
      }
    }
  }

  /**
   * Acts at most once per confirmed dialog. If the permission is still missing, the flag is
   * cleared and no save or callback follows.
   */
  public void resumeSaveAfterPermission() {
    if (waitingPermission) {
      waitingPermission = false;
      if (PermissionHelper.hasPermission(AppContextHolder.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        saveImage(pendingUrl);
      }
    }
  }

  public void startSave(String url, ResponseCallback resultCallback) {
    // An empty URL returns without touching the stored state and without any callback response.
    if (TextUtils.isEmpty(url)) {
      return;
    }
    pendingUrl = url;
    this.resultCallback = resultCallback;
    showSaveDialog();
  }
}
