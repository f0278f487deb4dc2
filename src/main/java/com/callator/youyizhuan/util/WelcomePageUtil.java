/*
 * Picks and shows the splash image or Lottie animation for the welcome screen from a schedule
 * saved in preferences. saveWelcomeConfig stores the schedule as JSON and starts caching each
 * entry's resource. showWelcome later reads the schedule back and shows only resources that are
 * already cached. A saved index rotates the choice, so each launch starts after the entry last
 * shown. The entry that gets shown sets its jump target, its stay time and the moment it was
 * shown, and getWelcomeJump and getRemainingStayTime read these afterwards.
 */
package com.callator.youyizhuan.util;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieListener;
import com.google.gson.Gson;
import com.callator.youyizhuan.config.PreferenceKeys;
import com.callator.youyizhuan.data.model.tagLoginInfor;
import com.callator.youyizhuan.data.model.tagWelcomeData;

import lib.common.kit.loader.ResourceCache;
import app.log.Logger;
import app.util.JsonUtil;
import app.util.PrefsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomePageUtil {
    /**
     * Jump of the entry last shown; null when showWelcome found nothing to show.
     */
    private static tagLoginInfor.WelcomeJump jump;
    private static long stayMillis;
    private static long shownAt;

    public static tagLoginInfor.WelcomeJump getWelcomeJump() {
        return jump;
    }

    /**
     * Milliseconds left of the shown entry's stay. For example, with stay 3 and 1200 ms elapsed it
     * returns 3000 - 1200 = 1800, and it returns 0 once more than 3000 ms have passed. Before any
     * entry has been shown both fields are 0, so it returns 0.
     */
    public static long getRemainingStayTime() {
        long now = System.currentTimeMillis();
        if (now - shownAt > stayMillis) {
            return 0;
        }
        return stayMillis - (now - shownAt);
    }

    public static void showWelcome(final LottieAnimationView view) {
        // Cleared first, so a launch that shows nothing reports no jump.
        jump = null;

        String configJson = PrefsUtil.getInstance().getString(PreferenceKeys.welcomeConfigKey, "");

        try {
            if (!TextUtils.isEmpty(configJson)) {
                JSONObject jsonObject = new JSONObject(configJson);
                tagWelcomeData welcomeData =
                        JsonUtil.fromJson(jsonObject,
                                tagWelcomeData.class);

                if (welcomeData != null) {
                    List<tagLoginInfor.WelcomeConfig> welcomeCfgList =
                            welcomeData.welcomeCfgList;
                    int size = welcomeCfgList != null ? welcomeCfgList.size() :
                            0;
                    // Index of the entry after the one last shown. Only an index above the list
                    // size resets to 0; an index equal to the size leaves the first loop empty,
                    // and the second loop then scans the whole list.
                    int index = PrefsUtil.getInstance().getInt("welcome_pic_index",
                            0);
                    if (index > size) {
                        index = 0;
                    }

                    boolean isShowed = false;
                    // First pass, from the saved index to the end. An entry qualifies when the
                    // current time in seconds lies between BeginTime and EndTime, both inclusive,
                    // and its resource is already cached. The saved index becomes i + 1, so with
                    // three entries and index 1, showing entry 1 stores 2.
                    for (int i = index; i < size; i++) {
                        tagLoginInfor.WelcomeConfig config = welcomeCfgList.get(i);
                        long time = System.currentTimeMillis() / 1000;
                        Logger.info("tag", "welcome pic time:" +
                                time);
                        if (time >= config.BeginTime && time <= config.EndTime) {
                            if (showPic(config.PicUrl, view)) {
                                isShowed = true;
                                jump = config.Jump;
                                // stay is in seconds and is converted to milliseconds for
                                // getRemainingStayTime.
                                stayMillis = config.stay * 1000;
                                shownAt = System.currentTimeMillis();
                                PrefsUtil.getInstance().putInt("welcome_pic_index",
                                        i + 1);
                                break;
                            }
                        }
                    }

                    // Second pass wraps around to the entries before the saved index, so with
                    // index 2 it checks only entries 0 and 1.
                    if (!isShowed) {
                        for (int i = 0; i < index; i++) {
                            tagLoginInfor.WelcomeConfig config = welcomeCfgList.get(i);
                            long time = System.currentTimeMillis() /
                                    1000;
                            Logger.info("tag", "welcome pic time:" +
                                    time);
                            if (time >= config.BeginTime && time <= config.EndTime) {
                                if (showPic(config.PicUrl, view)) {
                                    jump = config.Jump;
                                    stayMillis = config.stay * 1000;
                                    shownAt = System.currentTimeMillis();
                                    PrefsUtil.getInstance().putInt("welcome_pic_index",
                                            i + 1);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Saved JSON that fails to parse leaves nothing shown and jump null.
            e.printStackTrace();
        }
    }

    /**
     * Uses only files already in ResourceCache and downloads nothing. An empty url shows nothing.
     * For ".json", true means the file was found; the animation is attached later, once the
     * composition loads.
     */
    private static boolean showPic(String url, final LottieAnimationView
            view) {
        Logger.info("tag", "show welcome url:" + url);
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (url.endsWith(".json")) {
            File file = ResourceCache.getFile(url);
            if (file != null && file.exists()) {
                FileInputStream fileInputStream = null;
                try {
                    fileInputStream = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (fileInputStream != null) {
                    LottieCompositionFactory.fromJsonInputStream(fileInputStream, url).addListener
                            (new LottieListener<LottieComposition>() {
                                @Override
                                public void onResult(LottieComposition composition) {
                                    view.setComposition(composition);
                                    view.playAnimation();
                                }
                            });
                }

                return true;
            }
        } else {
            Bitmap bitmap = ResourceCache.getBitmap(url);
            // With a null view an image entry returns false, so the rotation moves on to the next
            // entry.
            if (bitmap != null && view != null) {
                view.setImageBitmap(bitmap);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                return true;
            }
        }

        return false;
    }

    /**
     * A null or empty list clears the saved config, so showWelcome shows nothing; otherwise Gson
     * saves the whole list as JSON.
     */
    public static void saveWelcomeConfig(List<tagLoginInfor.WelcomeConfig> welcomeCfgList) {
        tagWelcomeData welcomeData = new tagWelcomeData();
        welcomeData.welcomeCfgList = welcomeCfgList;

        Gson gson = new Gson();

        String json = gson.toJson(welcomeData);
        Logger.info("WelcomeUtil", "save welcomeConfig:" + json);
        if (welcomeCfgList == null || welcomeCfgList.size() <= 0) {
            PrefsUtil.getInstance().putString(PreferenceKeys.welcomeConfigKey, "");
            return;
        }
        PrefsUtil.getInstance().putString(PreferenceKeys.welcomeConfigKey, json);
        // Starts caching each entry not yet in ResourceCache, as a file for .json URLs and as a
        // bitmap otherwise, so a later showWelcome can display it; entries with no URL are
        // skipped.
        for (tagLoginInfor.WelcomeConfig config : welcomeCfgList) {
            String picUrl = config.PicUrl;
            if (TextUtils.isEmpty(picUrl)) {
                continue;
            }

            if (picUrl.endsWith(".json")) {
                if (!ResourceCache.hasFile(picUrl)) {
                    Logger.info("tag", "load welcome pic：" +
                            picUrl);
                    ResourceCache.downloadFile(picUrl, "");
                } else {
                    Logger.info("tag", "welcome pic exist:" +
                            picUrl);
                }
            } else {
                if (!ResourceCache.hasBitmap(picUrl)) {
                    Logger.info("tag", "load welcome pic：" +
                            picUrl);
                    ResourceCache.loadBitmap(picUrl);
                } else {
                    Logger.info("tag", "welcome pic exist:" +
                            picUrl);
                }
            }
        }
    }
}
