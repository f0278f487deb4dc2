/*
 * Runs as a foreground service that watches which app is in front and shows a floating ball and
 * window while a chosen game is. onCreate posts the notification and builds the ball, window and
 * controller; each onStartCommand reposts the notification, takes the game package and task params
 * from the intent and starts a 500 ms timer. Each tick finds the foreground package; on a match it
 * records a play count for today and posts a show to the main-thread handler in portrait or
 * landscape mode, otherwise it hides the ball. onDestroy stops the timer, hides the ball and
 * removes the notification.
 */
package com.callator.youyizhuan.floatassistant;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.fc.tjlib.imageloader.listener.ImageLoadingListener;
import com.callator.youyizhuan.ui.MainActivity;
import com.callator.yyz.R;

import lib.common.core.image.ImageLoader;
import app.log.Logger;
import app.common.base.util.DateUtils;
import app.util.PrefsUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class FloatService extends Service {
    /**
     * Token, app id and name come from the start intent and are replaced only when a different
     * package arrives.
     */
    private String token;
    private String appId;
    private String appName;

    private ViewFloatBall ballView;
    private ViewFloatWindow windowView;
    private FloatBallController floatManager;
    /**
     * Created once by startMonitor and reused; onDestroy cancels and nulls it so a later start
     * builds a new one.
     */
    private Timer recordTimer;
    /**
     * Main-looper handler built in onCreate; timer ticks post their view work through it.
     */
    private Handler handler;
    private NotificationManager notificationManager;

    /**
     * Set by startMonitor and cleared in onDestroy; both the timer tick and the posted show check
     * it.
     */
    private boolean monitoring;
    /**
     * Package of the game being watched; a different package in a new intent replaces the task
     * params.
     */
    private String gamePackage;
    /**
     * The int extra kf, default 0, passed on to the window with the task params.
     */
    private int serviceMode;
    private String iconUrl;
    /**
     * Null until the image loader finishes, so the launcher icon is used until then.
     */
    private Bitmap gameIcon;
    /**
     * True from the first startForeground until onDestroy; an icon load that completes after
     * destroy does not repost the notification.
     */
    private boolean foregroundStarted;

    /**
     * Used before Lollipop: asks for the single most recent running task and returns the package
     * of its top activity.
     */
    private String getTopActivityPackage() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
        ActivityManager.RunningTaskInfo runningTaskInfo = tasksInfo.get(0);
        ComponentName componentInfo = runningTaskInfo.topActivity;
        return componentInfo.getPackageName();
    }

    /**
     * Wires the ball and window to one controller in both directions: the window gets the
     * controller, and the controller gets the ball and the window. The window uses the application
     * context while the ball and controller use the service.
     */
    private void initViews() {
        ballView = new ViewFloatBall(this);
        windowView = new ViewFloatWindow(getApplicationContext());
        floatManager = new FloatBallController(this);
        windowView.setFloatManager(floatManager);
        floatManager.setBall(ballView);
        floatManager.setWindow(windowView);
    }

    /**
     * Counts ticks spent in the game per app id for the current day, in preferences:
     * gameRecordTime holds the day's first record time in seconds, gameIDS an &-joined list of
     * today's ids, and gameId_<appId> each id's count. It runs every 500 ms while the game is in
     * front, so counts are ticks, not seconds. Example: the first tick of a day with appId 7
     * stores the list "7" and count 1; the next tick finds 7 in the list, reads 1 and stores 2.
     */
    private void recordGameTime() {
        long recordTime = PrefsUtil.getInstance().getLong("gameRecordTime", 0L);
        String gameIds = "";
        int count = 0;
        // Seconds, the same unit stored in gameRecordTime and handed to DateUtils.format.
        long date = System.currentTimeMillis() / 1000;
        if (recordTime > 0) {
            String lastDate = DateUtils.format(recordTime, "yyyy-MM-dd");
            String currentDate = DateUtils.format(date, "yyyy-MM-dd");
            // Same calendar day as the stored time: the list and counts carry on.
            if (lastDate.equals(currentDate)) {
                gameIds = PrefsUtil.getInstance().getString("gameIDS", "");
                // An empty stored list simply starts with this id. Otherwise the list is wrapped
                // in & on both sides so an id only matches whole, e.g. id 1 is not found in 12&3.
                if (!TextUtils.isEmpty(gameIds)) {
                    // An app id new to today's list starts its counter at 1, whatever an earlier
                    // day left in it.
                    if (!("&" + gameIds + "&").contains("&" + appId + "&")) {
                        gameIds = gameIds + "&" + appId;
                    } else {
                        count = PrefsUtil.getInstance().getInt("gameId_" + appId, 0);
                    }
                } else {
                    gameIds = appId;
                }
            } else {
                // A new day restarts the list with this id and moves the stored time to now; count
                // stays 0, so this id's counter becomes 1.
                gameIds = appId;
                recordTime = date;
            }
        } else {
            // No record yet: the day starts now with this id alone.
            recordTime = date;
            gameIds = appId;
        }
        PrefsUtil.getInstance().putLong("gameRecordTime", recordTime);
        PrefsUtil.getInstance().putString("gameIDS", gameIds);
        // Written on every call, so each matching tick adds one.
        PrefsUtil.getInstance().putInt("gameId_" + appId, count + 1);
    }

    /**
     * Only a new or changed package replaces the token, app id, name and mode and resets the
     * window's task params; the same package sent again keeps the current task. Monitoring starts
     * whenever a package is known, so a null intent still restarts it when gamePackage was kept
     * from before.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            String pkg = intent.getStringExtra("pkg");
            if (TextUtils.isEmpty(gamePackage) || !gamePackage.equals(pkg)) {
                token = intent.getStringExtra("token");
                appId = intent.getStringExtra("appId");
                appName = intent.getStringExtra("appName");
                serviceMode = intent.getIntExtra("kf", 0);
                gamePackage = pkg;
                windowView.setTaskParams(token, appId, pkg, serviceMode);
            }
        }

        if (!TextUtils.isEmpty(gamePackage)) {
            Logger.log("开始监测游戏包名：" + gamePackage);
            startMonitor();
        }
    }

    /**
     * Sets monitoring and starts the timer only once; later calls only set the flag again. The
     * timer runs its task at once and then every 500 ms on its own thread.
     */
    private void startMonitor() {
        monitoring = true;
        if (recordTimer != null) {
            return;
        }
        recordTimer = new Timer();
        recordTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!monitoring)
                    return;

                String pkg = "";
                // From Lollipop on the usage stats query is used; older versions read the running
                // tasks list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    pkg = getForegroundPackageByUsage();
                } else {
                    pkg = getTopActivityPackage();
                }
                // Package names are compared ignoring case; a null or empty result counts as not
                // in the game and hides the ball.
                if (!TextUtils.isEmpty(pkg) && pkg.equalsIgnoreCase(gamePackage)) {
                    recordGameTime();
                    // The show runs on the main looper through the handler rather than on the
                    // timer thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A show posted by a tick that outran onDestroy is dropped.
                            if (!monitoring) {
                                return;
                            }
                            try {
                                // Mode 1 for portrait and 2 for any other orientation, the same
                                // values onConfigurationChanged passes as side mode.
                                int orientation = getResources().getConfiguration().orientation;
                                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                    floatManager.show(1);
                                } else {
                                    floatManager.show(2);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    floatManager.hide();
                }
            }
        }, 0, 500);
    }

    /**
     * Picks the foreground app from usage stats of the last hour. Entries are keyed by last-used
     * time in a TreeMap and walked newest first; the first with a visible activity, read through a
     * hidden method by reflection, or whose mLastEvent field is ACTIVITY_RESUMED wins. If none
     * qualifies, the most recently used package is returned; null comes back when stats are null
     * or empty or the query throws.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public String getForegroundPackageByUsage() {
        String topPackageName = null;
        String lastUsedPackage = "";
        long lastUsedTime = 0L;
        TreeMap<Long, UsageStats> sortedApps;
        Iterator<Long> sortIter;
        UsageStatsManager manager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        try {
            long time = System.currentTimeMillis();
            // The window is one hour, 1000*60*60 ms, back from now.
            List<UsageStats> stats = manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 60 * 60, time);
            if (stats == null) {
                return topPackageName;
            }
            sortedApps = new TreeMap<>();
            for (UsageStats stat : stats) {
                // Entries with the same last-used time share a key, so only the last one put is
                // walked below; the lastUsed scan still sees them all.
                sortedApps.put(stat.getLastTimeUsed(), stat);
                if (stat.getLastTimeUsed() > lastUsedTime) {
                    lastUsedTime = stat.getLastTimeUsed();
                    lastUsedPackage = stat.getPackageName();
                }
            }
            Logger.log("check top app :sort getLastTimeUsed:" + DateUtils.format(lastUsedTime / 1000, "yyyy-MM-dd HH:mm:ss") + " pkg:" + lastUsedPackage);

            if (sortedApps.isEmpty()) {
                return topPackageName;
            }
            sortIter = sortedApps.navigableKeySet().descendingIterator();
            while (sortIter.hasNext()) {
                UsageStats appStat = sortedApps.get(sortIter.next());
                boolean hasVisible = false;
                // If reflection fails, hasVisible stays false and the check falls through to
                // mLastEvent.
                try {
                    Method method = UsageStats.class.getDeclaredMethod("hasVisibleActivity");
                    method.setAccessible(true);
                    hasVisible = (boolean) method.invoke(appStat);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (hasVisible) {
                    topPackageName = appStat.getPackageName();
                    Logger.log("check top app : " + topPackageName + "  hasVisibleActivity");
                    break;
                }

                int lastEvent = 0;
                // A failed lookup leaves lastEvent 0, which is not ACTIVITY_RESUMED, so the walk
                // goes on to the next entry.
                try {
                    Field lastEventField = UsageStats.class.getField("mLastEvent");
                    lastEvent = lastEventField.getInt(appStat);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // ACTIVITY_RESUMED 即任务栈顶显示的
                if (lastEvent == UsageEvents.Event.ACTIVITY_RESUMED) {
                    topPackageName = appStat.getPackageName();
                    Logger.log("check top app : " + topPackageName + "  lastEvent = ACTIVITY_RESUMED");
                    break;
                }
            }
            // Fallback when no entry shows as visible or resumed.
            if (topPackageName == null && !TextUtils.isEmpty(lastUsedPackage)) {
                Logger.log("check top app 上次最近使用：" + lastUsedPackage);
                topPackageName = lastUsedPackage;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return topPackageName;
    }

    /**
     * Builds the ongoing, silent notification on channel yyz110 and puts the service in the
     * foreground under id 10110. It is called from onCreate, again from each onStartCommand and
     * after the icon loads, each time replacing the same notification; tapping it opens
     * MainActivity in a new task.
     */
    public void startForegroundNotification() {
        Intent intent;
        intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = "任务小助手已开启";
        String content;
        Bitmap largeIcon;
        // The text names the game when appName is set, otherwise it shows a generic line.
        if (TextUtils.isEmpty(appName)) {
            content = "游戏体验中...";
        } else {
            content = "【" + appName + "】体验中...";
        }
        if (gameIcon != null) {
            Logger.log("show game icon");
            largeIcon = gameIcon;
        } else {
            largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        }

        // The same channel id is created below on Android 8.0+ and deleted in onDestroy.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "yyz110");
        builder
                .setSmallIcon(R.drawable.status_icon2)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(false)
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setVibrate(new long[]{0})
                .setSound(null)
                .setOngoing(true);

        // The large icon is set only above Android 9 (P).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
            builder.setLargeIcon(largeIcon);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // android 8.0 适配
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("yyz110", "游易赚通知", NotificationManager.IMPORTANCE_DEFAULT);
            // 通知灯
            channel.enableLights(false);
            // 震动
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{0});
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }

        // The flag set after this gates the icon reload in onStartCommand.
        startForeground(10110, builder.build());
        Log.d("tag", "Service_startForeground_time3:" + System.currentTimeMillis());
        foregroundStarted = true;
    }

    /**
     * Tells the controller to switch side mode, 1 for portrait and 2 otherwise; skipped before
     * initViews has run.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (windowView == null) {
            return;
        }

        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            floatManager.setSideMode(1);
        } else {
            floatManager.setSideMode(2);
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Goes foreground first, then builds the views, then the handler; onStartCommand and the timer
     * rely on all three.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("tag", "Service_onCreate_time1:" + System.currentTimeMillis());
        startForegroundNotification();
        initViews();
        Log.d("tag", "Service_onCreate_time2:" + System.currentTimeMillis());
        handler = new Handler(getMainLooper());
    }

    /**
     * Resets the window, hides the ball and removes the notification, on Android 8.0+ by deleting
     * its channel and earlier by cancelling id 10110. Clearing monitoring and cancelling the timer
     * stops further ticks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.log("FloatService onDestroy()............");
        if (windowView != null)
            windowView.resetMode();

        if (floatManager != null) {
            floatManager.hide();
        }

        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.deleteNotificationChannel("yyz110");
            } else {
                notificationManager.cancel(10110);
            }
        }
        monitoring = false;
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        foregroundStarted = false;
    }

    /**
     * appName and icon are read before startForegroundNotification so the text can name the game;
     * handleIntent reads appName again only when the package changes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            appName = intent.getStringExtra("appName");
            iconUrl = intent.getStringExtra("icon");
        }
        // 将Notification加入前台
        startForegroundNotification();

        handleIntent(intent);
        try {
            if (!TextUtils.isEmpty(iconUrl)) {
                // The icon load starts after the service is foreground; on completion it stores
                // the bitmap and rebuilds the notification, while a failure keeps the launcher
                // icon.
                ImageLoader.loadImage(iconUrl, null, new ImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, String failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (foregroundStarted) {
                            gameIcon = loadedImage;
                            startForegroundNotification();
                        }
                    }
                });
            }
        } catch (Exception e) {

        }
        // Returns the base Service start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Logger.log("FloatService onTrimMemory：" + "level=" + level);
    }

}
