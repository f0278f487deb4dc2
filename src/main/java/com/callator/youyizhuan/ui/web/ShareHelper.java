/*
 * Shares content to QQ, QQ Zone or WeChat for a web page and answers through a ResponseCallback
 * with JSON carrying share_id, type and a result code. share parses the request and dispatches on
 * type. Types 1 and 2 go through the Tencent SDK, whose listener is reached via
 * onShareActivityResult. Types 10 and 11 start WeChat's share screens directly with an image file
 * written into the image cache. For WeChat the outcome is not returned, so checkShareResult later
 * judges it from the elapsed time and, when a kb minimum is set, from the bytes the device
 * transmitted in between. Fields such as shareId, shareType, minTraffic and lastShareTime describe
 * the single share in progress, and each new share overwrites them.
 */
package com.callator.youyizhuan.ui.web;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.fc.tjlib.base.AppContextHolder;
import com.draritix.ResponseCallback;
import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.data.model.tagShareData;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import lib.common.core.util.HashUtil;
import lib.core.common.app.PackageUtil;
import lib.common.core.util.StringUtil;
import lib.common.core.image.ImageLoader;
import app.log.Logger;
import app.util.DeviceInfo;
import app.util.ImageUtils;
import app.util.JsonUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareHelper {
  /**
   * Totals of bytes transmitted since local midnight, sampled when a WeChat share starts and again
   * in checkShareResult.
   */
  private long beforeBytes;
  private long afterBytes;
  /**
   * minTraffic is in kilobytes and stayTime is in seconds, both taken from the share request.
   */
  private int minTraffic;
  private int stayTime;
  /**
   * Set when a WeChat share screen is started; a non-zero value marks a share that is waiting for
   * checkShareResult.
   */
  private long lastShareTime;
  private ResponseCallback resultCallback;
  private ShareListener listener;
  private String shareId;
  private int shareType;

  private static final String QQ_PACKAGE_NAME = "com.tencent.mobileqq";
  private static final String WECHAT_PACKAGE_NAME = "com.tencent.mm";
  private BaseActivity activity;
  private Tencent tencent;
  private String appId;

  public ShareHelper(BaseActivity activity) {
    this.activity = activity;
  }

  /**
   * Sums today's transmitted bytes over Wi-Fi and mobile. Each part is -1 below Android 6 and -2
   * when the query throws, so the sum is negative when statistics are unavailable everywhere.
   */
  private long getTrafficBytes() {
    return queryTxBytes(ConnectivityManager.TYPE_WIFI, "") +
        queryTxBytes(ConnectivityManager.TYPE_MOBILE, DeviceInfo.getImsi());
  }

  /**
   * Calendar.getInstance uses the default time zone, so this is local midnight of the current day,
   * the start of the window that queryTxBytes measures.
   */
  public static long getTodayStartMillis() {
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTimeInMillis();
  }

  /**
   * Reads the app id lazily from manifest metadata and keeps everything after its first seven
   * characters; later calls reuse the cached value.
   */
  private void initAppId() {
    if (TextUtils.isEmpty(appId)) {
      String meta = StringUtil.getMetaData("QQ_SHARE_APPID");
      if (!TextUtils.isEmpty(meta)) {
        appId = meta.substring(7);
      }
    }
  }

  /**
   * Hands the decoded image to WeChat's friend share screen. A null file reports 0 at once. The
   * traffic baseline is sampled before the screen starts, so checkShareResult can compare against
   * it.
   */
  private void shareImageToFriend(String imageData) {
    File imageFile = getShareImageFile(imageData);
    if (imageFile == null) {
      callbackResult(0);
      return;
    }
    if (minTraffic > 0) {
      beforeBytes = getTrafficBytes();
    }
    Intent intent = new Intent();
    ComponentName componentName = new ComponentName(WECHAT_PACKAGE_NAME, "com.tencent.mm.ui.tools.ShareImgUI");
    intent.setComponent(componentName);
    intent.setAction(Intent.ACTION_SEND);
    intent.setType("image/*");
    Uri uri;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      uri = FileProvider.getUriForFile(AppContextHolder.getContext().getApplicationContext(),
          AppContextHolder.getContext().getPackageName() + ".fileprovider", imageFile);
    } else {
      uri = Uri.fromFile(imageFile);
    }
    intent.putExtra(Intent.EXTRA_STREAM, uri);
    activity.startActivity(intent);
    // Setting the time here is what arms checkShareResult.
    lastShareTime = System.currentTimeMillis();
  }

  private void shareToQQ(tagShareData data) {
    // The listener is kept in a field because onShareActivityResult must pass the activity result
    // to this same instance.
    listener = new ShareListener(1);
    // The Tencent instance is created on the first QQ or Zone share and reused afterwards.
    if (tencent == null) {
      initAppId();
      tencent = Tencent.createInstance(appId, activity.getApplicationContext());
    }
    final Bundle bundle = new Bundle();
    bundle.putInt("req_type", 1);
    bundle.putString("title", data.title);
    bundle.putString("summary", data.content);
    bundle.putString("targetUrl", data.link_url);
    bundle.putString("imageUrl", data.image_url);
    bundle.putString("appName", "游易赚");
    tencent.shareToQQ(activity, bundle, listener);
  }

  private void shareToQzone(tagShareData data) {
    listener = new ShareListener(2);
    if (tencent == null) {
      initAppId();
      tencent = Tencent.createInstance(appId, activity.getApplicationContext());
    }
    final Bundle bundle = new Bundle();
    bundle.putString("title", data.title);
    bundle.putString("summary", data.content);
    bundle.putString("targetUrl", data.link_url);
    ArrayList<String> imageUrls = new ArrayList<>();
    imageUrls.add(data.image_url);
    // Zone takes a list of image URLs, so the single image_url is wrapped in a one-element list.
    bundle.putStringArrayList("imageUrl", imageUrls);
    tencent.shareToQzone(activity, bundle, listener);
  }

  /**
   * Results sent from here are -1 when the target app is missing and 0 for an unknown type. An
   * exception during parsing or dispatch is only printed, so the caller then gets no response at
   * all.
   */
  public void share(JSONObject jsonObject, ResponseCallback responseCallback) {
    try {
      tagShareData data = JsonUtil.fromJson(jsonObject, tagShareData.class);
      shareId = data.share_id;
      shareType = data.type;
      resultCallback = responseCallback;
      if (shareType == 1) { //QQ好友
        if (PackageUtil.isAppInstalled(QQ_PACKAGE_NAME)) {
          shareToQQ(data);
        } else {
          callbackResult(-1);
        }
      } else if (shareType == 2) { //QQ空间
        if (PackageUtil.isAppInstalled(QQ_PACKAGE_NAME)) {
          shareToQzone(data);
        } else {
          callbackResult(-1);
        }
      } else if (shareType == 10) { //微信图片分享到好友
        if (PackageUtil.isAppInstalled(WECHAT_PACKAGE_NAME)) {
          // kb and stay are read only for the WeChat types, because only those shares are judged
          // by checkShareResult.
          minTraffic = data.kb;
          stayTime = data.stay;
          shareImageToFriend(data.image_url);
        } else {
          callbackResult(-1);
        }
      } else if (shareType == 11) { //微信图片分享到朋友圈
        if (PackageUtil.isAppInstalled(WECHAT_PACKAGE_NAME)) {
          minTraffic = data.kb;
          stayTime = data.stay;
          shareToTimeline(data.image_url, data.content);
        } else {
          callbackResult(-1);
        }
      } else {
        callbackResult(0);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Decodes a data URL into a cached file named from a hash of the whole string, so the same image
   * reuses a file written earlier. It returns null for empty input, unmounted external storage, a
   * string without a comma, or a failed decode or write.
   */
  public File getShareImageFile(final String base64Data) {
    if (TextUtils.isEmpty(base64Data)) {
      return null;
    }
    String prefix = "";
    if (shareType == 10) {
      prefix = "share_friend_" + HashUtil.hash(base64Data);
    } else if (shareType == 11) {
      prefix = "share_timeline_" + HashUtil.hash(base64Data);
    }
    Bitmap.CompressFormat formatType;
    String fileName;
    // For example, "data:image/png;base64,..." shared as type 10 becomes share_friend_<hash>.png;
    // a header without png gives .jpg and JPEG.
    if (base64Data.split(",")[0].contains("png")) {
      formatType = Bitmap.CompressFormat.PNG;
      fileName = prefix + ".png";
    } else {
      formatType = Bitmap.CompressFormat.JPEG;
      fileName = prefix + ".jpg";
    }
    Logger.verbose("tag", "fileName==" + fileName);
    String path = null;
    Bitmap bitmap = null;
    if (DeviceInfo.isExternalStorageMounted()) {
      path = ImageLoader.getCacheDirectory() + "/" + fileName;
      File file = new File(path);
      // A cached hit returns before the cleanup below, so cleanup only runs when a new file is
      // about to be written.
      if (file.exists()) {
        Logger.warn("tag", "fileName:" + fileName + " is exist");
        return file;
      }
      File dir = new File(ImageLoader.getCacheDirectory());
      File[] files = dir.listFiles(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
          String findPrefix = "";
          if (shareType == 10) {
            findPrefix = "share_friend_";
          } else if (shareType == 11) {
            findPrefix = "share_timeline_";
          }
          return filename.startsWith(findPrefix);
        }
      });
      // Once more than five files with this share kind's prefix have built up, all of them are
      // deleted. With six share_friend_ files present, all six go before the new one is written.
      if (files != null && files.length > 5) {
        for (File oldFile : files) {
          oldFile.delete();
        }
      }
    } else {
      return null;
    }
    File file = null;
    String[] data = base64Data.split(",");
    if (data.length < 2) {
      return null;
    }

    bitmap = ImageUtils.decodeBase64(data[1]);
    if (bitmap != null) {
      // The returned string serves only as a success flag; a non-empty value means the file was
      // written at path.
      String ret = ImageUtils.saveBitmap(path, bitmap, formatType);
      if (!TextUtils.isEmpty(ret)) {
        file = new File(path);
      }
    }
    // Only the file is needed after this point, so the decoded bitmap is recycled whether or not
    // the write succeeded.
    if (bitmap != null) {
      bitmap.recycle();
    }
    return file;
  }

  /**
   * Returns the bytes transmitted from local midnight to now on the given network type, using
   * NetworkStatsManager, which exists from Android 6. It returns -1 below that version and -2 when
   * the query throws.
   */
  public long queryTxBytes(final int netWorkType, String subscriberId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      NetworkStatsManager networkStatsManager = (NetworkStatsManager) activity.getApplicationContext().getSystemService(Context.NETWORK_STATS_SERVICE);
      try {
        NetworkStats.Bucket bucket = networkStatsManager.querySummaryForDevice(netWorkType,
            subscriberId,
            getTodayStartMillis(),
            System.currentTimeMillis());
        return bucket.getTxBytes();
      } catch (Exception e) {
        e.printStackTrace();
        return -2;
      }
    } else {
      return -1;
    }
  }

  private class ShareListener implements IUiListener {
    ShareListener(int type) {

    }

    @Override
    public void onComplete(Object response) {
      // A null response sends no result at all.
      if (null == response) {
        return;
      }
      JSONObject jsonResponse = (JSONObject) response;
      // A "ret" of 0 in the SDK response counts as success (1) and anything else as 0. onError
      // reports 0 and onCancel reports 2.
      if (jsonResponse.optInt("ret") == 0) {
        callbackResult(1);
      } else {
        callbackResult(0);
      }
    }

    @Override
    public void onError(UiError e) {
      callbackResult(0);
    }

    @Override
    public void onCancel() {
      callbackResult(2);
    }
  }

  /**
   * Passes the activity result into the SDK together with the stored listener. Nothing happens
   * until a QQ or Zone share has created that listener.
   */
  public void onShareActivityResult(int requestCode, int resultCode, Intent data) {
    if (listener != null) {
      Tencent.onActivityResultData(requestCode, resultCode, data, listener);
    }
  }

  /**
   * Judges a pending WeChat share. If fewer than stay seconds have passed (3 when unset or
   * non-positive), it reports 0. Otherwise, with a kb minimum, the transmitted total must rise by
   * at least kb*1024: with kb 50 and a baseline of 1,000,000, the total must reach 1,051,200. A
   * negative baseline, meaning statistics were unavailable, counts as success, and so does having
   * no minimum.
   */
  public void checkShareResult() {
    if (lastShareTime > 0) {
      if (stayTime <= 0) {
        stayTime = 3;
      }
      if (System.currentTimeMillis() - lastShareTime > stayTime * 1000) {
        if (minTraffic > 0) {
          afterBytes = getTrafficBytes();
          Logger.warn("tag", "beforBytes=" + beforeBytes + ",afterBytes=" + afterBytes);
          if (beforeBytes >= 0) {
            if (afterBytes - beforeBytes >= minTraffic * 1024) {
              callbackResult(1);
            } else {
              Logger.warn("tag", "分享流量不够");
              callbackResult(0);
            }
          } else {
            callbackResult(1);
          }
        } else {
          callbackResult(1);
        }
      } else {
        Logger.warn("tag", "分享时间不足");
        callbackResult(0);
      }
      // Clearing these means each share is judged only once; later calls do nothing until another
      // WeChat share sets lastShareTime.
      lastShareTime = 0;
      minTraffic = 0;
      beforeBytes = 0;
      afterBytes = 0;
    }
  }

  /**
   * Sends {"share_id","type","result"} built from the current share's fields; nothing is sent when
   * no callback is set.
   */
  public void callbackResult(int result) {
    if (resultCallback != null) {
      JSONObject resultJson = new JSONObject();
      try {
        Logger.warn("tag", "shareResultBack result:" + result);
        resultJson.put("share_id", shareId);
        resultJson.put("type", shareType);
        resultJson.put("result", result);
        resultCallback.onResponse(resultJson.toString());
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Opens WeChat's timeline share screen with text, an image, or both. It reports 0 if WeChat is
   * missing, if both inputs are empty, or if no image file could be made and there is no text.
   */
  public void shareToTimeline(String imageData, String description) {
    if (!PackageUtil.isAppInstalled(WECHAT_PACKAGE_NAME)) {
      callbackResult(0);
      return;
    }
    boolean isDescriptionEmpty = TextUtils.isEmpty(description);
    boolean isImageEmpty = TextUtils.isEmpty(imageData);
    if (isImageEmpty && isDescriptionEmpty) {
      callbackResult(0);
      return;
    }
    if (minTraffic > 0) {
      beforeBytes = getTrafficBytes();
    }
    Uri uri = null;
    File imageFile = getShareImageFile(imageData);
    // The mode decides which extras go on the intent; the image URI is built only when a file
    // exists.
    int shareMode = 0;
    Intent intent = new Intent();
    if (imageFile == null) { //无图片
      if (isDescriptionEmpty) {
        callbackResult(0);
        return;
      } else {
        shareMode = 1; //只有文字
      }
    } else {
      if (isDescriptionEmpty) {
        shareMode = 2; //只有图片
      } else {
        shareMode = 3; //有图片也有文字
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        uri = FileProvider.getUriForFile(AppContextHolder.getContext().getApplicationContext(),
            AppContextHolder.getContext().getPackageName() + ".fileprovider", imageFile);
      } else {
        uri = Uri.fromFile(imageFile);
      }
    }

    ComponentName componentName = new ComponentName(WECHAT_PACKAGE_NAME, "com.tencent.mm.ui.tools.ShareToTimeLineUI");
    intent.setComponent(componentName);
    intent.setAction(Intent.ACTION_SEND);
    intent.setType("image/*");
    switch (shareMode) {
      case 1: //只有文字
        // The text travels in the "Kdescription" extra rather than EXTRA_TEXT.
        intent.putExtra("Kdescription", description);
        break;
      case 2: //只有图片
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        break;
      case 3: //图片和文字
        intent.putExtra("Kdescription", description);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        break;
    }
    activity.startActivity(intent);
    lastShareTime = System.currentTimeMillis();
  }

}
