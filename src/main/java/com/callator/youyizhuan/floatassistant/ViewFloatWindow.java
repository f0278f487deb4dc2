/*
 * Floating panel that shows one game task's account details, its task list and a reward ticker,
 * all fetched from the server for a token and task id. A caller first passes the request values to
 * setTaskParams, which clears the panel, and then calls loadTaskDetail. The response reaches
 * updateUserInfo, which fills two info columns, merges the new tasks into the adapter in place,
 * queues the reward ticker and restores the scroll position. One Handler on the constructing
 * thread carries the delayed steps: the toast timeout (message 100), the blink loop tagged with
 * meiqiaImage, the checks after a launch, the reward start and the scroll restore. The close,
 * back, service and refresh controls go through onClick, and ViewInfoItem rows call back into
 * showToast.
 */
package com.callator.youyizhuan.floatassistant;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.callator.youyizhuan.config.AppText;
import com.callator.youyizhuan.base.YYApplication;
import com.callator.youyizhuan.data.model.tagGameTaskItem;
import com.callator.youyizhuan.data.model.tagGameUserInfo;
import com.callator.youyizhuan.ui.MainActivity;
import com.callator.youyizhuan.util.AppUtils;
import com.callator.yyz.R;

import app.log.Logger;
import com.fc.tjlib.base.DisplayUtils;
import app.http.HttpClient;
import app.http.HttpError;
import app.http.HttpResponse;
import app.callback.JsonCallback;
import app.util.JsonUtil;
import app.util.PrefsUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ViewFloatWindow extends RelativeLayout implements View.OnClickListener, Handler.Callback {
    private Context context;
    private FloatBallController floatManager;
    private TextView refreshButton, closeButton, backButton;
    private ImageView meiqiaImage;
    private LinearLayout serviceLayout;
    private LinearLayout leftInfoLayout, rightInfoLayout;
    private TextView noAccountTipView;
    private RelativeLayout dataLayout, noDataLayout, loadingLayout, rewardLayout;
    private RelativeLayout containerLayout;
    private RecyclerView taskList;
    private TaskAdapter taskAdapter;
    /**
     * First visible task row, saved before each load and restored after it; -1 when no row was
     * visible, which makes the restore step skip scrolling.
     */
    private int lastVisiblePosition;
    private TextView finishLabel, descLabel, rewardNumLabel;
    private LinearLayout loadErrorLayout;
    private TextView errorText;
    private RelativeLayout floatToastLayout;
    private TextView floatToastMsg;
    /**
     * Set only when a load returns data, so it stays 0 until then and the first refresh click
     * always loads; the refresh button allows one real load per 3 seconds measured from it.
     */
    private long lastRefreshTime;
    private String token, taskId, openService;
    /**
     * 1 shows the service entry and keeps the icon blink loop running; any other value hides the
     * entry and lets the loop stop.
     */
    private int mode;
    private tagGameUserInfo userInfo;
    private ObjectAnimator rewardEnterAnimator;
    private ObjectAnimator rewardExitAnimator;
    /**
     * rewardIndex walks from 0 to rewardCount; reaching rewardCount means the summary line is
     * showing and the ticker stops. rewardLayoutHeight is read from the laid-out view each time
     * the ticker starts.
     */
    private int rewardIndex, rewardCount, rewardLayoutHeight;
    private Handler handler;
    /**
     * True from showToast until a hide, so showToast can tell when it must cancel the previous
     * toast's pending hide message.
     */
    private boolean toastShowing;
    private AnimationSet toastInAnimation;
    private AnimationSet toastOutAnimation;

    public ViewFloatWindow(Context context) {
        this(context, null);
    }

    public ViewFloatWindow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewFloatWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * 美洽闪烁
     */
    private void blinkMeiqiaImage() {
        // Blink loop, active only in mode 1. It re-posts itself every 500 ms, tagged with
        // meiqiaImage so setTaskParams can drop a running loop, and ends at the first tick after
        // mode stops being 1 (see resetMode).
        if (mode != 1) return;
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                // While the MeiQiaMsg flag is set the icon flips each tick, 500 ms visible and 500
                // ms hidden; once the flag is cleared the icon is forced visible, but the loop
                // keeps ticking.
                if (PrefsUtil.getInstance().getBoolean("MeiQiaMsg", false)) {
                    if (meiqiaImage.getVisibility() == VISIBLE) {
                        meiqiaImage.setVisibility(INVISIBLE);
                    } else {
                        meiqiaImage.setVisibility(VISIBLE);
                    }
                } else {
                    meiqiaImage.setVisibility(VISIBLE);
                }
                blinkMeiqiaImage();
            }
        }, meiqiaImage, SystemClock.uptimeMillis() + 500);
    }

    private void openTaskAssistant() {
        final Intent intent = new Intent();
        intent.setClass(context, MainActivity.class);
        // NEW_TASK is required to start an Activity from a context that is not itself an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 800 ms an activity state other than 1 is taken as a blocked launch: a 3.5
                // s toast points to the permission setting and 2006_Fail is reported, else
                // 2006_Ok.
                if (YYApplication.getInstance().getActivityState() != 1) {
                    showToast("通过【我的-开启任务助手】开启 “后台弹出界面“ 权限后，才能使用该功能呢", 1);
                    reportActStat(1 , "2006_Fail");
                } else {
                    reportActStat(1, "2006_Ok");
                }
            }
        }, 800);
    }

    /**
     * Same launch and check as openTaskAssistant, but it passes openService as an extra and
     * reports no stat.
     */
    private void openServicePage() {
        final Intent intent = new Intent();
        intent.setClass(context, MainActivity.class);
        intent.putExtra("openService", openService);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (YYApplication.getInstance().getActivityState() != 1) {
                    showToast("通过【我的-开启任务助手】开启 “后台弹出界面“ 权限后，才能使用该功能呢", 1);
                } else {
                    // A launch that got through clears MeiQiaMsg, so the blink loop stops flipping
                    // and leaves the icon visible.
                    PrefsUtil.getInstance().putBoolean("MeiQiaMsg", false);
                }
            }
        }, 800);
    }

    /**
     * Applies one load result. A null userInfo shows the error view with errorCode; otherwise the
     * data is stored and either the data layout or the no-account tip is shown, depending on
     * whether AccountInfo has entries. The scroll restore at the end runs on both paths.
     */
    private void updateUserInfo(tagGameUserInfo userInfo, int errorCode, String error) {
        loadingLayout.setVisibility(GONE);
        if (userInfo == null) {
            loadErrorLayout.setVisibility(VISIBLE);
            // Network failures get a retry hint; any other code is printed in the message,
            // including the 0 that loadTaskDetail passes when parsing yields null.
            if (errorCode == HttpClient.CODE_NETWORK) {
                errorText.setText("网络异常\n请检查网络后刷新");
            } else {
                errorText.setText(String.format(Locale.getDefault(), "接口异常（%d）\n数据更新失败", errorCode));
            }
        } else {
            // Stamped only together with userInfo, so onClick's throttled branch can rely on
            // userInfo being non-null.
            lastRefreshTime = System.currentTimeMillis();
            this.userInfo = userInfo;
            if (userInfo.AccountInfo != null && userInfo.AccountInfo.size() > 0) {
                dataLayout.setVisibility(VISIBLE);
                //账号信息
                leftInfoLayout.removeAllViews();
                rightInfoLayout.removeAllViews();
                int len = userInfo.AccountInfo.size();
                ViewInfoItem item;
                for (int i = 0; i < len; i++) {
                    item = new ViewInfoItem(context);
                    tagGameUserInfo.AccountInfoItem infoItem = userInfo.AccountInfo.get(i);
                    item.setData(this, infoItem.Key, infoItem.Val);
                    // Entries alternate between the columns: with five entries, 0, 2 and 4 go left
                    // and 1 and 3 go right.
                    if (i % 2 == 0) {
                        leftInfoLayout.addView(item);
                    } else {
                        rightInfoLayout.addView(item);
                    }
                }
                // The adapter's rows are merged in place rather than replaced, so the item
                // animator only animates rows that were really added, removed or changed.
                int preTaskLen = taskAdapter.getData().size();
                if (userInfo.TaskData != null && userInfo.TaskData.size() > 0) {
                    int todayTaskLen = userInfo.TaskData.size();
                    if (preTaskLen > 0) {
                        int i, j, k, m, n;
                        tagGameTaskItem preTaskItem;
                        List<tagGameTaskItem> preTaskItems;
                        String preTaskId;
                        tagGameTaskItem todayTaskItem;
                        boolean found;
                        //原有的在今天的任务中存在的更新内容，不存在的移除
                        for (i = 0, j = 0; i < preTaskLen; i++) {
                            preTaskItems = taskAdapter.getData();
                            k = preTaskItems.size();
                            m = j;
                            for (; j < k; j++) {
                                preTaskItem = preTaskItems.get(j);
                                preTaskId = preTaskItem.Id;
                                found = false;
                                for (n = 0; n < todayTaskLen; n++) {
                                    //任务存在
                                    todayTaskItem = userInfo.TaskData.get(n);
                                    if (preTaskId.equals(todayTaskItem.Id)) {
                                        found = true;
                                        // The row is rebound only when updateTaskItem actually
                                        // copied a field.
                                        if (updateTaskItem(preTaskItem, todayTaskItem)) {
                                            taskAdapter.notifyItemChanged(j);
                                        }
                                        break;
                                    }
                                }
                                if (!found) {
                                    //任务不存在，移除
                                    taskAdapter.remove(j);
                                    break;
                                }
                                m++;
                            }
                            j = m;
                        }
                        //今天新获取的任务，添加
                        preTaskLen = taskAdapter.getData().size();
                        if (preTaskLen > 0) {
                            for (i = 0; i < todayTaskLen; i++) {
                                preTaskId = userInfo.TaskData.get(i).Id;
                                for (j = 0; j < preTaskLen; j++) {
                                    if (taskAdapter.getData().get(j).Id.equals(preTaskId)) {
                                        userInfo.TaskData.get(i).addFlag = false;
                                        break;
                                    }
                                }
                            }
                            for (i = 0; i < todayTaskLen; i++) {
                                if (userInfo.TaskData.get(i).addFlag) {
                                    taskAdapter.addData(i, userInfo.TaskData.get(i));
                                }
                            }
                        } else {
                            // Every old row was removed in pass one, so all new items are appended
                            // in server order.
                            for (tagGameTaskItem taskItem : userInfo.TaskData) {
                                taskAdapter.addData(taskItem);
                            }
                        }
                    } else {
                        // Empty adapter: all new items are appended in server order.
                        for (tagGameTaskItem taskItem : userInfo.TaskData) {
                            taskAdapter.addData(taskItem);
                        }
                    }
                } else {
                    //移除全部
                    for (int i = 0; i < preTaskLen; i++) {
                        // Always index 0, since the remaining rows shift up after each removal.
                        taskAdapter.remove(0);
                    }
                }
                //显示奖励
                if (userInfo.RewardData != null && userInfo.RewardData.size() > 0) {
                    // Kept invisible until the ticker starts a second later, when
                    // startRewardAnimations reads this layout's height to build its animators.
                    rewardLayout.setVisibility(INVISIBLE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rewardLayout.setVisibility(VISIBLE);
                            startRewardAnimations();
                        }
                    }, 1000);
                } else {
                    // Without rewards the summary is shown at once: the finish label is hidden and
                    // today's total is displayed.
                    finishLabel.setVisibility(GONE);
                    descLabel.setText("今日获得该游戏奖励");
                    rewardNumLabel.setText(String.format("共%s元", userInfo.TodayAmount));
                }
            } else {
                noDataLayout.setVisibility(VISIBLE);
                noAccountTipView.setText(userInfo.NoAccountTip);
            }
        }
        //恢复滑动位置
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int len = taskAdapter.getData().size();
                // Skips -1 and any position past the rows left after the merge.
                if (lastVisiblePosition < len && lastVisiblePosition > -1) {
                    taskList.scrollToPosition(lastVisiblePosition);
                }
            }
        }, 500);
    }

    /**
     * Runs at the end of each exit animation: shows the reward at rewardIndex or, once the index
     * has reached rewardCount, the summary with today's total, then slides the layout back in. If
     * the rewards have vanished, rewardCount is zeroed so the summary branch is taken.
     */
    private void showCurrentReward() {
        if (userInfo == null || userInfo.RewardData == null || userInfo.RewardData.size() <= 0) {
            rewardCount = 0;
        }
        if (rewardIndex < rewardCount) {
            descLabel.setText(userInfo.RewardData.get(rewardIndex).Desc);
            rewardNumLabel.setText(String.format("共%s元", userInfo.RewardData.get(rewardIndex).Amount));
        } else {
            finishLabel.setVisibility(GONE);
            descLabel.setText("今日获得该游戏奖励");
            rewardNumLabel.setText(String.format("共%s元", userInfo.TodayAmount));
        }
        rewardEnterAnimator.start();
    }

    private void startRewardExitAnimation() {
        rewardExitAnimator.start();
    }

    /**
     * Stops the animators of an earlier load, rebuilds both from the current layout height and
     * starts the ticker with the first reward. It does nothing when there are no rewards.
     */
    private void startRewardAnimations() {
        if (userInfo == null || userInfo.RewardData == null || userInfo.RewardData.size() <= 0) return;
        // Listeners go first, so cancelling starts no further step of the old ticker.
        if (rewardEnterAnimator != null) {
            rewardEnterAnimator.removeAllListeners();
            rewardEnterAnimator.cancel();
            rewardExitAnimator.removeAllListeners();
            rewardExitAnimator.cancel();
        }
        finishLabel.setVisibility(VISIBLE);
        rewardCount = userInfo.RewardData.size();
        rewardIndex = 0;
        descLabel.setText(userInfo.RewardData.get(0).Desc);
        rewardNumLabel.setText(String.format("共%s元", userInfo.RewardData.get(rewardIndex).Amount));
        Logger.debug("tag", "rewardRLHeight:" + rewardLayout.getHeight());
        rewardLayoutHeight = rewardLayout.getHeight();
        // Offset that centres the layout in a 36 dp band: with a 100 px layout and dp2px(36)
        // returning 108 it is 4, so entry runs translationY from 104 to 0 and exit from 0 to -104.
        int rewardInitHeight = (DisplayUtils.dp2px(36.0F) - rewardLayoutHeight) / 2;
        rewardEnterAnimator = ObjectAnimator.ofFloat(rewardLayout, "translationY", rewardLayoutHeight + rewardInitHeight, 0);
        rewardEnterAnimator.setDuration(500);
        rewardEnterAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Trace for two rewards: r0 enters, index becomes 1, exit, r1 enters, index
                // becomes 2, exit, the summary enters; index now equals rewardCount, so no further
                // exit starts.
                if (rewardIndex < rewardCount) {
                    rewardIndex++;
                    startRewardExitAnimation();
                }
            }
        });
        rewardExitAnimator = ObjectAnimator.ofFloat(rewardLayout, "translationY", 0, -(rewardLayoutHeight + rewardInitHeight));
        rewardExitAnimator.setDuration(500);
        // Each reward stays in place for 1 s before sliding out.
        rewardExitAnimator.setStartDelay(1000);
        rewardExitAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                showCurrentReward();
            }
        });
        rewardEnterAnimator.start();
    }

    /**
     * Records the first visible row before a reload; the cast expects the LinearLayoutManager set
     * in initViews, and any exception leaves the previous value in place.
     */
    private void saveLastVisiblePosition() {
        try {
            if (taskList != null) {
                LinearLayoutManager lm = (LinearLayoutManager) taskList.getLayoutManager();
                if (lm != null) {
                    lastVisiblePosition = lm.findFirstVisibleItemPosition();
                    Logger.log("last postion:" + lastVisiblePosition);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fire-and-forget stat request; token, type and action are appended to the query string as
     * they are, without encoding.
     */
    private void reportActStat(int type, String action) {
        AppUtils.requestUrlAsync(AppText.baseUrl + "/web/actStat?token=" + token + "&type=" + type + "&action=" + action);
    }

    /**
     * Clearing the animation first stops an in-animation mid-way; with anim the layout only goes
     * GONE when toastOutAnimation ends, through the listener set in initViews.
     */
    private void hideToast(boolean anim) {
        toastShowing = false;
        floatToastLayout.clearAnimation();
        if (anim) {
            Logger.log("start anioutset");
            floatToastLayout.startAnimation(toastOutAnimation);
        } else {
            floatToastLayout.setVisibility(GONE);
        }
    }

    private void initViews() {
        // Loaded once here and reused by every showToast and hideToast call.
        toastInAnimation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.anim_in);
        toastOutAnimation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.anim_out);
        toastOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                floatToastLayout.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Handler(Callback) binds to the constructing thread's Looper; handleMessage below
        // receives the toast timeout.
        handler = new Handler(this);
        inflate(context, R.layout.view_float_window, this);
        floatToastLayout = findViewById(R.id.floatToastRL);
        floatToastLayout.setVisibility(GONE);
        floatToastMsg = findViewById(R.id.floatToast_msg);
        containerLayout = findViewById(R.id.containerRL);
        RelativeLayout siderLayout = findViewById(R.id.descRL);
        closeButton = findViewById(R.id.floatClose);
        backButton = findViewById(R.id.floatBack);
        //容器宽高取屏幕宽高中的较小值
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Square container sized to the shorter screen side: a 1080 x 2340 screen gives 1080 x
        // 1080 in either orientation.
        int side = Math.min(dm.widthPixels, dm.heightPixels);
        containerLayout.getLayoutParams().height = side;
        containerLayout.getLayoutParams().width = side;
        closeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        TextView accountTextView = findViewById(R.id.account);
        refreshButton = findViewById(R.id.refresh);
        refreshButton.setOnClickListener(this);
        meiqiaImage = findViewById(R.id.mqImage);
        serviceLayout = findViewById(R.id.service);
        serviceLayout.setOnClickListener(this);
        noDataLayout = findViewById(R.id.noDataRL);
        noAccountTipView = findViewById(R.id.noAccountTip);
        dataLayout = findViewById(R.id.dataRL);
        LinearLayout accountInfoLayout = findViewById(R.id.accountLL);

        leftInfoLayout = findViewById(R.id.leftInfo);//左侧信息区域
        rightInfoLayout = findViewById(R.id.rightInfo);//右侧信息区
        taskList = findViewById(R.id.taskList);
        taskList.setLayoutManager(new LinearLayoutManager(context));
        taskAdapter = new TaskAdapter(R.layout.view_float_task_item);
        taskList.setAdapter(taskAdapter);
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        // Rows added by the merge in updateUserInfo fade in over 1 s and removed rows fade out
        // over 0.5 s.
        animator.setAddDuration(1000);
        animator.setRemoveDuration(500);
        taskList.setItemAnimator(animator);

        rewardLayout = findViewById(R.id.rewardRL);
        finishLabel = findViewById(R.id.finishLabel);
        descLabel = findViewById(R.id.descLabel);
        rewardNumLabel = findViewById(R.id.rewardNum);

        loadingLayout = findViewById(R.id.loadingRL);
        LottieAnimationView animationView = findViewById(R.id.loadingLottieView);
        loadErrorLayout = findViewById(R.id.loadErrorLL);
        errorText = findViewById(R.id.errorTV);
        // Nothing is shown until setTaskParams and loadTaskDetail run; INVISIBLE keeps the data
        // and no-data layouts in the layout pass.
        loadingLayout.setVisibility(GONE);
        loadErrorLayout.setVisibility(GONE);
        noDataLayout.setVisibility(INVISIBLE);
        dataLayout.setVisibility(INVISIBLE);
    }

    /**
     * Copies each differing field from todayItem onto the adapter's own preItem and reports
     * whether any changed. TextUtils.equals treats two nulls as equal, so null against null counts
     * as no change.
     */
    private boolean updateTaskItem(tagGameTaskItem preItem, tagGameTaskItem todayItem) {
        boolean changed = false;
        if (!TextUtils.equals(preItem.Amount, todayItem.Amount)) {
            preItem.Amount = todayItem.Amount;
            changed = true;
        }
        if (!TextUtils.equals(preItem.Desc, todayItem.Desc)) {
            preItem.Desc = todayItem.Desc;
            changed = true;
        }
        //更新任务范围
        if (!TextUtils.equals(preItem.Scope, todayItem.Scope)) {
            preItem.Scope = todayItem.Scope;
            changed = true;
        }
        //更新icon
        if (!TextUtils.equals(preItem.icon, todayItem.icon)) {
            preItem.icon = todayItem.icon;
            changed = true;
        }

        // flags: when both lists are non-empty they are replaced if their sizes or any text at the
        // same index differ; when only one side is non-empty, today's list is taken even if it is
        // null or empty; when both are null or empty nothing changes.
        if (todayItem.flags != null && todayItem.flags.size() > 0
                && preItem.flags != null && preItem.flags.size() > 0) {
            if (todayItem.flags.size() != preItem.flags.size()) {
                preItem.flags = todayItem.flags;
                changed = true;
            } else {
                for (int i = 0; i < todayItem.flags.size(); i++) {
                    if (!TextUtils.equals(todayItem.flags.get(i).text, preItem.flags.get(i).text)) {
                        preItem.flags = todayItem.flags;
                        changed = true;
                        break;
                    }
                }
            }
        } else if (todayItem.flags != null && todayItem.flags.size() > 0) {
            preItem.flags = todayItem.flags;
            changed = true;
        } else if (preItem.flags != null && preItem.flags.size() > 0) {
            preItem.flags = todayItem.flags;
            changed = true;
        }

        if (preItem.SupportCard != todayItem.SupportCard) {
            preItem.SupportCard = todayItem.SupportCard;
            changed = true;
        }
        if (!TextUtils.equals(preItem.CardDesc, todayItem.CardDesc)) {
            preItem.CardDesc = todayItem.CardDesc;
            changed = true;
        }
        if (preItem.IsWechatCash != todayItem.IsWechatCash) {
            preItem.IsWechatCash = todayItem.IsWechatCash;
            changed = true;
        }
        return changed;
    }

    /**
     * Saves the scroll position, shows the loading view and requests the detail for the stored
     * token and taskId, so setTaskParams must have run first. Both callbacks end in
     * updateUserInfo, which hides the loading view.
     */
    public void loadTaskDetail() {
        saveLastVisiblePosition();
        loadErrorLayout.setVisibility(GONE);
        noDataLayout.setVisibility(GONE);
        dataLayout.setVisibility(INVISIBLE);
        loadingLayout.setVisibility(VISIBLE);
        Map<String, String> params = new HashMap<>();
        params.put("LoginToken", token);
        params.put("IDTask", taskId);
        HttpClient.request(AppText.baseUrl + "/android/gameTaskDetail", params, new JsonCallback() {
            @Override
            public void onJson(JSONObject json) {
                // A null parse result goes down updateUserInfo's error path with code 0.
                tagGameUserInfo userInfo = JsonUtil.fromJson(json, tagGameUserInfo.class);
                updateUserInfo(userInfo, 0, null);
            }

            @Override
            public void onResponse(HttpError err, HttpResponse response) {
                updateUserInfo(null, err.getCode(), err.getMessage());
            }
        });
    }

    /**
     * 显示消息提示框
     *  @param msg 提示内容
     *  @param duration 提示框显示的时长，1为3.5秒，其他为2秒
     */
    public void showToast(String msg, int duration) {
        // A toast already up is dropped without animation and its hide message removed, so the old
        // timer cannot hide the new toast early.
        if (toastShowing) {
            hideToast(false);
            handler.removeMessages(100);
        }
        toastShowing = true;
        floatToastMsg.setText(msg);
        floatToastLayout.setVisibility(VISIBLE);
        floatToastLayout.startAnimation(toastInAnimation);
        // Message 100 is the hide timer; handleMessage turns it into an animated hide.
        Message message = Message.obtain(handler, 100);
        handler.sendMessageDelayed(message, duration == 1 ? 3500 : 2000);
    }

    /**
     * Only mode is cleared; serviceLayout keeps the visibility setTaskParams gave it.
     */
    public void resetMode() {
        mode = 0;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 100) {
            hideToast(true);
        }
        // Returning false also lets the Handler's own handleMessage run, which a plain Handler
        // leaves empty.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Close only minimizes through the controller, and only if setFloatManager has
            // supplied one.
            case R.id.floatClose:
                if (floatManager != null) {
                    floatManager.minimize();
                }
                break;
            case R.id.floatBack:
                openTaskAssistant();
                reportActStat(1 , "2006");
                break;
            case R.id.service:
                openServicePage();
                break;
            case R.id.refresh:
                //防止暴力刷新
                if (System.currentTimeMillis() - lastRefreshTime >= 3000) {
                    loadTaskDetail();
                    reportActStat(1 , "2005");
                } else {
                    // Within 3 s of the last successful load, only a 500 ms loading view is shown
                    // and the earlier layout returns without a request.
                    noDataLayout.setVisibility(GONE);
                    dataLayout.setVisibility(INVISIBLE);
                    loadingLayout.setVisibility(VISIBLE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (userInfo.AccountInfo != null && userInfo.AccountInfo.size() > 0) {
                                dataLayout.setVisibility(VISIBLE);
                            } else {
                                noDataLayout.setVisibility(VISIBLE);
                            }
                            loadingLayout.setVisibility(GONE);
                        }
                    }, 500);
                }
                break;
        }
    }

    public void setFloatManager(FloatBallController floatManager) {
        this.floatManager = floatManager;
    }

    /**
     * Unlike hideToast(false) this also cancels the pending hide message; it does nothing when no
     * toast is up.
     */
    public void hideToastImmediately() {
        if (toastShowing) {
            toastShowing = false;
            floatToastLayout.clearAnimation();
            floatToastLayout.setVisibility(GONE);
            handler.removeMessages(100);
        }
    }

    /**
     * Resets the panel to an empty state and stores the request parameters. It also restarts the
     * blink loop in place of a running one; the loop only runs in mode 1.
     */
    public void setTaskParams(String token, String taskId, String openService, int mode) {
        loadingLayout.setVisibility(GONE);
        loadErrorLayout.setVisibility(GONE);
        noDataLayout.setVisibility(INVISIBLE);
        dataLayout.setVisibility(INVISIBLE);
        leftInfoLayout.removeAllViews();
        rightInfoLayout.removeAllViews();
        this.token = token;
        this.taskId = taskId;
        this.openService = openService;
        this.mode = mode;
        if (mode == 1) {
            serviceLayout.setVisibility(VISIBLE);
        } else {
            serviceLayout.setVisibility(GONE);
        }
        // Without this removal, two loops would each flip the icon on every tick.
        handler.removeCallbacksAndMessages(meiqiaImage);
        blinkMeiqiaImage();
    }
}
