/*
 * Runs a floating overlay that shows either a small draggable ball or a full-screen expanded
 * window, through one WindowManager entry and one shared LayoutParams object. replaceView swaps
 * which view is attached, and show and hide add and remove it. expand and minimize switch size,
 * focusability and position, keeping the ball position in savedX and savedY so it can be restored.
 * A Handler polls idle time with message 629 and, after a second without touches, slides the ball
 * half off the screen edge and dims it. Taps expand, drags move the ball and then snap it to an
 * edge, and back, outside touches or a release on the empty container collapse it again.
 */
package com.callator.youyizhuan.floatassistant;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import app.log.Logger;
import com.fc.tjlib.base.DisplayUtils;


/**
 * Implements Handler.Callback so the idle-poll messages sent through its own handler come back to
 * handleMessage on the handler's thread.
 */
public class FloatBallController implements Handler.Callback {

    /**
     * Taken from the application context at construction; getWindowManager fetches one again only
     * if this is null.
     */
    private WindowManager windowManager;
    /**
     * Replaced by the resources' metrics on every getDisplayMetrics call, so it follows rotation
     * rather than keeping the size from construction.
     */
    private DisplayMetrics displayMetrics;
    private Context context;

    private WindowManager.LayoutParams layoutParams;

    private Handler handler;

    /**
     * Height of the system status bar in pixels, or 0 if the framework dimen is not found; it is
     * subtracted from the usable height in the y clamps.
     */
    private int statusBarHeight;
    /**
     * Ball size of 62 dp in pixels, used as both width and height when clamping x and y to keep
     * the ball on screen.
     */
    private int floatballHeight;
    /**
     * Time of the last activity; handleMessage slides the ball once it is 1000 ms or more in the
     * past.
     */
    private long lastTouchTime;
    /**
     * Set on press; handleTouchUp treats a release within 1200 ms of it, without movement, as a
     * tap.
     */
    private long touchDownTime;
    /**
     * Half the ball size (31 of 62 dp), the distance the idle slide moves the ball so half of it
     * leaves the screen.
     */
    private int sideOffset;
    /**
     * Raw coordinates of the previous touch event; dragBall moves the ball by the difference from
     * them and then updates them.
     */
    private float lastRawX;
    private float lastRawY;
    /**
     * Raw press position; a release within 15 px of it on both axes counts as not having moved.
     */
    private float downX;
    private float downY;
    /**
     * isExpanded is true while the expanded window container is shown and false while the ball is
     * shown; expand() sets it and minimize() clears it.
     */
    private boolean isExpanded;
    /**
     * True while a slide or snap animation runs; handleTouchDown only cancels the slide when this
     * is set.
     */
    private boolean isAnimating;
    /**
     * True between show's addView and hide's removeView; replaceView and moveTo check it before
     * touching the WindowManager.
     */
    private boolean attached;


    /**
     * Whichever of the ball or the window container is currently set; attachView gives it a
     * BallTouchListener.
     */
    private View floatView;

    private ViewFloatBall ball;
    private ViewFloatWindow window;
    /**
     * The BackKeyLayout built around the window by setWindow; expand swaps it in for the ball.
     */
    private View windowContainer;
    /**
     * Ball position kept while expanded or hidden; minimize and show restore it.
     */
    private int savedY;
    private int savedX;

    /**
     * 0 until the first show places the ball; 1 starts it at the right edge, and 2 keeps it on the
     * left edge in every snap and restore.
     */
    private int sideMode;

    /**
     * Screen size when y was last rescaled; the next sideMode change scales y relative to this
     * height.
     */
    private int lastScreenHeight;
    private int lastScreenWidth;
    /**
     * The snap-to-edge animation started on release; kept so a new press can cancel it.
     */
    private ValueAnimator moveAnimator;
    /**
     * The half-hide slide started by the idle poll; kept so a new press can cancel it.
     */
    private ValueAnimator slideAnimator;

    /**
     * Passes nulls, so no ball or window is set; show does nothing until setBall supplies a view.
     */
    public FloatBallController(Context context) {
        this(context, null, null);
    }

    /**
     * Must run on a thread with a Looper, since new Handler(this) binds to the current thread's
     * looper.
     */
    public FloatBallController(Context context, ViewFloatWindow window, ViewFloatBall ball) {
        this.context = context;

        // Neither view is attached yet, so setBall only stores the ball as floatView and gives it
        // its touch listener.
        this.setBall(ball);
        this.setWindow(window);

        this.initWindowManager();
        this.initLayoutParams();

        statusBarHeight = getStatusBarHeight(getContext());

        // Measured in pixels; at a density of 3 this is 186 px, and sideOffset below is 93 px.
        floatballHeight = DisplayUtils.dp2px(62.0F);
        Logger.d("tag", "floatballHeight:" + floatballHeight + ",statusBarHeight：" + statusBarHeight);
        sideOffset = DisplayUtils.dp2px(31.0F);

        handler = new Handler(this);
    }

    public boolean isAttached() {
        return attached;
    }

    /**
     * A null ball is ignored; otherwise the ball becomes the shown view and is re-added to the
     * WindowManager if already attached.
     */
    public void setBall(ViewFloatBall ball) {
        if (ball != null) {
            this.ball = ball;
            this.replaceView(ball);
        }
    }

    /**
     * The window is wrapped in a fresh BackKeyLayout, which handles back and taps outside the
     * window; the argument must be a ViewFloatWindow, or the cast below throws ClassCastException.
     */
    public void setWindow(View window) {
        if (window != null) {
            BackKeyLayout container = new BackKeyLayout(this.getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The window sits at the bottom of the full-screen container.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // WindowTouchListener consumes touches on the window itself, so only touches on the
            // empty container area reach BackKeyLayout.
            window.setOnTouchListener(new WindowTouchListener());
            window.setLayoutParams(params);

            container.addView(window);
            this.window = (ViewFloatWindow) window;
            this.windowContainer = container;
        }
    }

    /**
     * Does nothing without a view or when already attached. On the first show (sideMode 0) the
     * ball is placed by initPosition; passing 0 leaves sideMode at 0, so the next show places it
     * again.
     */
    public void show(int sideMode) {
        View view = this.getView();

        if (view != null && !this.isAttached()) {
            if (this.sideMode == 0) {
                this.initPosition(sideMode);
            } else {
                // Rescales savedY if the mode changed while hidden, before it is restored below.
                this.adjustForScreenChange(sideMode);
                if (!this.isExpanded) {
                    int x = this.savedX;
                    // A half-hidden left ball (negative x) and every ball in mode 2 come back at x
                    // 0; other x values are capped at width minus ball size. For example, with
                    // width 1080 and ball 186, a saved 1050 becomes 894.
                    if (sideMode != 2 && x >= 0) {
                        x = x > this.lastScreenWidth - floatballHeight ? this.lastScreenWidth - floatballHeight : x;
                    } else {
                        x = 0;
                    }

                    this.getLayoutParams().x = x;
                    this.getLayoutParams().y = this.savedY;
                    ball.stopAnimation();
                    // Undoes the dimming left by the idle slide, since the ball comes back fully
                    // on screen.
                    this.getLayoutParams().alpha = 1f;
                }

            }

            // Adds whichever view is current with the current params, so an expanded controller
            // reappears full screen.
            getWindowManager().addView(this.getView(), this.getLayoutParams());

            Logger.d("tag", "show WindowManager x:" + layoutParams.x);
            Logger.d("tag", "show WindowManager y:" + layoutParams.y);

            this.attached = true;
            // The idle poll only runs for the ball; the expanded window never slides.
            if (!this.isExpanded) {
                this.lastTouchTime = System.currentTimeMillis();
                this.handler.sendEmptyMessage(629);
            }
        }
    }

    /**
     * Ignored when already expanded; it does not require the view to be attached.
     */
    public void expand() {
        if (!this.isExpanded) {
            LayoutParams params = this.getLayoutParams();
            // Clearing FLAG_NOT_FOCUSABLE lets the expanded window take key events, so back
            // reaches BackKeyLayout.
            params.flags &= ~LayoutParams.FLAG_NOT_FOCUSABLE;
            this.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            this.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Saves the ball position snapped to an edge, so minimize later returns it to a full
            // edge position rather than mid-screen.
            this.saveMiniPosition(this.getLayoutParams().x, this.getLayoutParams().y);

            this.getLayoutParams().x = 0;
            this.getLayoutParams().y = 0;

            // When attached, the view is removed and re-added with the full-screen params set
            // above, which applies them.
            this.replaceView(this.windowContainer);
            this.window.loadTaskDetail();
            handler.removeMessages(629);
            this.isExpanded = true;
        }
    }

    /**
     * Only acts when attached and expanded; otherwise it returns without changing anything.
     */
    public void minimize() {

        Logger.d("tag", "turnMini()");
        if (!this.isAttached()) {
            return;
        }
        if (!this.isExpanded) {
            return;
        }
        this.isExpanded = false;
        LayoutParams params = this.getLayoutParams();
        // FLAG_NOT_FOCUSABLE ends up set again, so the ball leaves key events to the app below.
        params.flags &= ~LayoutParams.FLAG_NOT_FOCUSABLE;
        params.flags |= LayoutParams.FLAG_NOT_FOCUSABLE;

        this.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The ball is re-added at x 0, y 0 with wrap-content size; moveTo below then moves it to
        // the saved position.
        this.replaceView(this.ball);
        this.getLayoutParams().alpha = 1F;

        // Mode 2 keeps the ball on the left edge, even if savedX was left on the right by
        // setSideMode while expanded.
        if (sideMode == 2 && savedX > 0) {
            savedX = 0;
        }
        Logger.d("tag", "oldx==" + savedX + ",oldY==" + savedY);
        this.moveTo(savedX, savedY, false);

        this.lastTouchTime = System.currentTimeMillis();
        // Restarts the idle poll that expand stopped, counting the second from now.
        handler.sendEmptyMessage(629);

        this.window.hideToastImmediately();
    }

    // Polls the idle time; after one second without touches the ball slides half out of the screen
    @Override
    public boolean handleMessage(@NonNull Message message) {
        // 629 is the idle-poll message id; expand(), hide() and touch-down remove it, so no slide
        // starts while expanded, detached or pressed. Once the slide starts no new message is
        // queued, so polling stops until a release, a snap's end or minimize() sends it again.
        if (message.what == 629) {
            // The slide needs a full second since lastTouchTime.
            if (System.currentTimeMillis() - this.lastTouchTime >= 1000L) {
                if (!this.isExpanded) {
                    // The animator reads the current x, so the ball slides toward whichever edge
                    // it sits on.
                    this.slideAnimator = this.createSideAnimator();
                    this.slideAnimator.start();
                    this.isAnimating = true;
                }
            } else {
                if (this.isExpanded) {
                    // While expanded, pushing lastTouchTime a second into the future keeps the
                    // difference below 1000, so polling keeps going without ever sliding.
                    this.lastTouchTime = System.currentTimeMillis() + 1000L;
                }
                // Polls again every 200 ms, so the slide starts at most about 200 ms after the
                // second runs out.
                handler.sendEmptyMessageDelayed(629, 200L);
            }
        }

        return true;
    }

    /**
     * Only acts while attached and when the mode changes. An expanded controller uses the saved
     * ball position; otherwise the current position is used.
     */
    public void setSideMode(int sideMode) {
        if (this.isAttached()) {
            if (this.sideMode != sideMode) {
                int heightPixels = this.getDisplayMetrics().heightPixels;
                int widthPixels = this.getDisplayMetrics().widthPixels;
                int x = 0;
                int y = 0;
                if (this.isExpanded) {
                    x = this.savedX;
                    y = this.savedY;
                } else {
                    x = this.getLayoutParams().x;
                    y = this.getLayoutParams().y;
                }

                // keep the relative vertical position on the new screen height
                float factor = y * 1.0F / (this.lastScreenHeight - floatballHeight - this.statusBarHeight);
                // For example, with old height 2340, ball 186 and status bar 72, y 1041 gives
                // factor 0.5. With a new height of 1080 that gives 0.5 × 822 + 0.499, so y becomes
                // 411. Adding 0.499 before the int cast rounds to the nearest pixel.
                y = (int)(factor * (heightPixels - floatballHeight - this.statusBarHeight) + 0.499);
                this.savedY = y;
                if (!this.isExpanded) {
                    // A ball with x above 0 is not at the left edge. It is parked half hidden at
                    // the left edge (mode 2) or at the right edge, with the rotation used by the
                    // slide's end.
                    if (x > 0) {
                        if (sideMode == 2) {
                            this.savedX = -this.sideOffset;
                            this.moveTo(-this.sideOffset, y, false);
                            this.ball.startRotation(60);
                        } else {
                            this.savedX = widthPixels - this.sideOffset;
                            this.moveTo(widthPixels - this.sideOffset, y, false);
                            this.ball.startRotation(-60);
                        }
                    } else {
                        // A ball at the left edge keeps its x, including a half-hidden negative
                        // one.
                        this.savedX = x;
                        this.moveTo(x, y, false);
                        this.ball.startRotation(60);
                    }
                } else if (x > 0) {
                    this.savedX = widthPixels - this.sideOffset;
                } else {
                    this.savedX = x;
                }

                // Stores the new mode and size, so the next rescale starts from this screen.
                this.sideMode = sideMode;
                this.lastScreenHeight = heightPixels;
                this.lastScreenWidth = widthPixels;
            }
        }
    }

    /**
     * Stops the idle poll and saves the ball position; an expanded controller already saved it in
     * expand, so those values are kept.
     */
    public void hide() {
        View view = this.getView();
        if (view != null) {
            if (this.isAttached()) {
                handler.removeMessages(629);
                if (!this.isExpanded) {
                    this.savedX = this.getLayoutParams().x;
                    this.savedY = this.getLayoutParams().y;
                }
                getWindowManager().removeView(this.getView());
                this.attached = false;
            }
        }
    }

    /**
     * Returns the display width from getSize, which excludes areas such as navigation bars, or -1
     * without a WindowManager; getDisplayMetrics calls it only for its log line.
     */
    public int getAppWidth() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return -1;
        } else {
            Point outPoint = new Point();
            wm.getDefaultDisplay().getSize(outPoint);

            Logger.d("tag", "test getAppScreenWH,w==" + outPoint.x + ",h==" + outPoint.y);
            return outPoint.x;
        }

    }

    /**
     * Moves by the raw-coordinate difference since the last event. x is clamped to 0 through width
     * minus ball size, and y to 0 through height minus status bar minus ball size.
     */
    private void dragBall(MotionEvent event) {
        this.lastTouchTime = System.currentTimeMillis();
        float movedX = event.getRawX() - lastRawX;
        float movedY = event.getRawY() - lastRawY;
        lastRawX = event.getRawX();
        lastRawY = event.getRawY();
        int x = this.getLayoutParams().x + (int) movedX;
        int y = this.getLayoutParams().y + (int) movedY;

        if (x < 0) {
            x = 0;
        } else if (x > this.getDisplayMetrics().widthPixels - floatballHeight) {
            x = this.getDisplayMetrics().widthPixels - floatballHeight;
        }

        if (y < 0) {
            y = 0;
        } else if (y > this.getDisplayMetrics().heightPixels - this.statusBarHeight - floatballHeight) {
            y = this.getDisplayMetrics().heightPixels - this.statusBarHeight - floatballHeight;
        }

        this.getLayoutParams().x = x;
        this.getLayoutParams().y = y;
        if (this.isAttached()) {
            this.getWindowManager().updateViewLayout(this.floatView, this.getLayoutParams());
        }
    }

    /**
     * A null view is ignored. While attached, the old view must leave the WindowManager before the
     * new one is added, since both share one set of params; callers set those params first.
     */
    private void replaceView(View view) {
        if (view != null) {
            if (this.isAttached()) {
                getWindowManager().removeView(this.floatView);
                // attachView runs before addView, so the new view already has its touch listener
                // when it appears.
                this.attachView(view);
                getWindowManager().addView(this.floatView, this.getLayoutParams());
            } else {
                this.attachView(view);
            }

        }
    }

    /**
     * A ball at x 0 moves left by sideOffset (0 to -93 at density 3); any other x moves right by
     * it, so a ball at 894 on a 1080 screen ends at 987, half off the edge.
     */
    private ValueAnimator createSideAnimator() {
        int x = this.getLayoutParams().x;
        int y = this.getLayoutParams().y;
        Logger.d("tag", "toSideAnimator  x:" + x);
        ValueAnimator animator;
        if (x == 0) {
            animator = ValueAnimator.ofObject(new FloatBallController.PointEvaluator(), new Object[]{new Point(x, y), new Point(x - this.sideOffset, y)});
        } else {
            animator = ValueAnimator.ofObject(new FloatBallController.PointEvaluator(), new Object[]{new Point(x, y), new Point(x + this.sideOffset, y)});
        }

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point point = (Point) animation.getAnimatedValue();
                FloatBallController.this.moveTo(point.x, point.y, false);
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // A controller hidden during the slide gets no dimming or rotation, since there is
                // no view in the WindowManager to update.
                if (!FloatBallController.this.isAttached()) {
                    return;
                }
                // The dimming is undone by the next press or by show.
                getLayoutParams().alpha = 0.6f;
                getWindowManager().updateViewLayout(getView(), getLayoutParams());
                if (getLayoutParams().x < 0) {
                    ball.startRotation(60);
                } else {
                    ball.startRotation(-60);
                }
                isAnimating = false;
            }
        });
        animator.setDuration(160L);
        return animator;
    }

    /**
     * Returns the full display height including system bars on API 17 and later, or -1 without a
     * WindowManager; getDisplayMetrics calls it only for its log line.
     */
    public int getScreenHeight() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return -1;
        } else {
            Point outPoint = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                wm.getDefaultDisplay().getRealSize(outPoint);
            } else {
                wm.getDefaultDisplay().getSize(outPoint);
            }

            Logger.d("tag", "test getScreenWH,w==" + outPoint.x + ",h==" + outPoint.y);
            return outPoint.y;
        }

    }

    /**
     * Rescales savedY with the same formula as setSideMode, for a mode change that happens while
     * hidden; x is left for show to clamp.
     */
    private void adjustForScreenChange(int sideMode) {
        if (this.sideMode != sideMode) {
            int heightPixels = this.getDisplayMetrics().heightPixels;
            int widthPixels = this.getDisplayMetrics().widthPixels;
            int y = savedY;
            float factor = y * 1.0F / (this.lastScreenHeight - floatballHeight - this.statusBarHeight);
            y = (int)(factor * (heightPixels - floatballHeight - this.statusBarHeight) + 0.499);
            savedY = y;
            this.sideMode = sideMode;
            this.lastScreenHeight = heightPixels;
            this.lastScreenWidth = widthPixels;
        }
    }

    private void handleTouchUp(MotionEvent event) {
        float upX = event.getRawX();
        float upY = event.getRawY();
        // A release within 15 px of the press on both axes, such as a press at (500, 800) and a
        // release at (510, 790), counts as a tap.
        if (upX >= downX - 15 && upX <= downX + 15 && upY >= downY - 15 && upY <= downY + 15) {
            if (System.currentTimeMillis() - this.touchDownTime <= 1200L) {
                this.expand();
            } else {
                // A long press expands nothing; the idle poll stopped at touch-down starts again.
                this.lastTouchTime = System.currentTimeMillis();
                handler.sendEmptyMessage(629);
            }
        } else {
            // A moved release snaps the ball to an edge from where the drag left it.
            this.moveAnimator = this.createMoveAnimator(getLayoutParams().x, getLayoutParams().y);
            this.moveAnimator.start();
            this.isAnimating = true;
        }
    }

    /**
     * Targets y clamped to 0 through height minus ball size. For x, mode 2 always goes to 0;
     * otherwise a start past half the width goes to the right edge. For example, on a 1080 screen
     * with a 186 ball, 600 goes to 894 and 400 goes to 0.
     */
    private ValueAnimator createMoveAnimator(float startX, float startY) {

        int fromY = (int) startY;
        int maxY = this.getDisplayMetrics().heightPixels - floatballHeight;
        int toY;
        if (startY < 0.0F) {
            toY = 0;
        } else if (startY > maxY) {
            toY = this.getDisplayMetrics().heightPixels - floatballHeight;
        } else {
            toY = fromY;
        }

        int toX;
        if (this.sideMode == 2) {
            toX = 0;
        } else {
            toX = startX > this.getDisplayMetrics().widthPixels / 2 ? this.getDisplayMetrics().widthPixels - floatballHeight : 0;
        }

        ValueAnimator animator = ValueAnimator.ofObject(new FloatBallController.PointEvaluator(), new Object[]{new Point((int) startX, fromY), new Point(toX, toY)});

        Logger.d("tag", "move from (" + startX + "," + startY + ") to (" + toX + "," + toY + ")");

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point point = (Point) animation.getAnimatedValue();
                if (FloatBallController.this.isAttached()) {
                    FloatBallController.this.moveTo(point.x, point.y, false);
                }
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The snap end counts as activity and restarts the idle poll stopped at
                // touch-down, so the slide follows a second later.
                lastTouchTime = System.currentTimeMillis();
                handler.sendEmptyMessage(629);
                isAnimating = false;
            }
        });

        animator.setDuration(160L);
        return animator;
    }

    /**
     * Does nothing when detached or without a view. withOffset shifts x left by sideOffset; every
     * call in this class passes false. Float coordinates are truncated to whole pixels.
     */
    private void moveTo(float x, float y, boolean withOffset) {
        if (!this.isAttached()) {
            return;
        }

        if (this.getView() == null) {
            return;
        }

        if (withOffset) {
            this.getLayoutParams().x = (int) (x - this.sideOffset);
            this.getLayoutParams().y = (int) y;
        } else {
            this.getLayoutParams().x = (int) x;
            this.getLayoutParams().y = (int) y;
        }

        this.getWindowManager().updateViewLayout(this.floatView, this.getLayoutParams());
    }

    /**
     * Clamps y like dragBall and snaps x to an edge like the release snap, so a half-hidden x of
     * -93 saves as 0 and any x past half the width saves as width minus ball size.
     */
    private void saveMiniPosition(int x, int y) {
        int maxY = this.getDisplayMetrics().heightPixels - this.statusBarHeight - floatballHeight;
        if (y < 0) {
            y = 0;
        } else if (y > maxY) {
            y = this.getDisplayMetrics().heightPixels - this.statusBarHeight - floatballHeight;
        }

        if (this.sideMode == 2) {
            x = 0;
        } else {
            int width = this.getDisplayMetrics().widthPixels;
            x = x > width / 2 ? width - floatballHeight : 0;
        }

        this.savedX = x;
        this.savedY = y;
    }

    /**
     * Both the ball and the expanded container get BallTouchListener, which is why it also handles
     * ACTION_OUTSIDE for the expanded state.
     */
    private void attachView(View view) {
        this.floatView = view;
        this.floatView.setOnTouchListener(new FloatBallController.BallTouchListener());
    }

    private void handleTouchDown(MotionEvent event) {
        // A press during a slide or snap stops it, and the press takes the ball from where it is.
        if (isAnimating && this.slideAnimator != null && this.slideAnimator.isRunning()) {
            this.slideAnimator.cancel();
        }

        if (this.moveAnimator != null && this.moveAnimator.isRunning()) {
            this.moveAnimator.cancel();
        }

        this.handler.removeMessages(629);
        this.lastRawX = event.getRawX();
        this.lastRawY = event.getRawY();
        this.downX = this.lastRawX;
        this.downY = this.lastRawY;
        this.getLayoutParams().alpha = 1.0F;
        this.touchDownTime = System.currentTimeMillis();
        this.lastTouchTime = System.currentTimeMillis();
        // Pulls a half-hidden ball fully back on screen at either edge; y is left unchanged.
        if (this.getLayoutParams().x < 0) {
            this.getLayoutParams().x = 0;
        } else {
            int maxX = getDisplayMetrics().widthPixels - FloatBallController.this.floatballHeight;
            if (this.getLayoutParams().x > maxX) {
                this.getLayoutParams().x = maxX;
            }
        }

        if (this.isAttached()) {
            this.getWindowManager().updateViewLayout(this.getView(), this.getLayoutParams());
        }
        // Stops the rotation started when the slide or setSideMode parked the ball.
        ball.stopAnimation();
    }

    private void initWindowManager() {
        // The application context's WindowManager keeps the overlay independent of any one
        // activity.
        this.windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        this.displayMetrics = new DisplayMetrics();
        this.windowManager.getDefaultDisplay().getMetrics(this.displayMetrics);
    }

    private void initLayoutParams() {
        Logger.d("tag", "initLayoutParams()");
        // FLAG_WATCH_OUTSIDE_TOUCH is what lets ACTION_OUTSIDE reach the touch listeners.
        getLayoutParams().flags |= LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        getLayoutParams().dimAmount = 0.2f;

        // API 26 and later only accept TYPE_APPLICATION_OVERLAY for app overlays; either type
        // needs the overlay permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getLayoutParams().type = LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            getLayoutParams().type = LayoutParams.TYPE_SYSTEM_ALERT;
        }

        getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;


        // With left-top gravity, x and y are offsets from the screen's top-left corner, which all
        // position math here assumes.
        getLayoutParams().gravity = Gravity.LEFT | Gravity.TOP;

        getLayoutParams().format = PixelFormat.RGBA_8888;
        getLayoutParams().alpha = 1.0F;
    }

    /**
     * Mode 1 starts at the right edge and any other mode at the left, both at half the screen
     * height; the size recorded here is the basis for later rescaling.
     */
    private void initPosition(int sideMode) {
        this.lastScreenHeight = this.getDisplayMetrics().heightPixels;
        this.lastScreenWidth = this.getDisplayMetrics().widthPixels;
        if (sideMode == 1) {
            this.getLayoutParams().x = this.lastScreenWidth - floatballHeight;
            this.getLayoutParams().y = this.lastScreenHeight / 2;
        } else {
            this.getLayoutParams().x = 0;
            this.getLayoutParams().y = this.lastScreenHeight / 2;
        }

        this.sideMode = sideMode;
    }


    /**
     * Reads fresh metrics from the resources on each call so sizes follow rotation; the two calls
     * before it only log sizes and their results are discarded.
     */
    public DisplayMetrics getDisplayMetrics() {
        this.getScreenHeight();
        this.getAppWidth();
        displayMetrics = getContext().getResources().getDisplayMetrics();
        Logger.d("tag", "h==" + displayMetrics.heightPixels + ",w==" + displayMetrics.widthPixels);
        return displayMetrics;
    }

    public Context getContext() {
        return context;
    }

    public View getView() {
        return this.floatView;
    }

    public LayoutParams getLayoutParams() {
        // Lazy creation runs initLayoutParams, which calls this getter again. The field is
        // already set by then, so the calls do not recurse, and running it twice leaves the same
        // values.
        if (this.layoutParams == null) {
            this.layoutParams = new LayoutParams();
            this.initLayoutParams();
        }
        return this.layoutParams;
    }

    /**
     * Looks up the framework's status_bar_height dimen by name and returns 0 when the id is not
     * found.
     */
    public int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusHeight = 0;
        if (resourceId > 0) {
            statusHeight = context.getResources().getDimensionPixelSize(resourceId);

        }
        return statusHeight;
    }

    /**
     * Falls back to the stored context's WindowManager when the field is still null.
     */
    public WindowManager getWindowManager() {
        if (this.windowManager == null) {
            this.windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        }
        return this.windowManager;
    }

    class WindowTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returning true consumes every touch on the window, so none reaches
            // BackKeyLayout.onTouchEvent, which would minimize.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A release counts as activity; minimize later resets lastTouchTime anyway before
                // restarting the poll.
                lastTouchTime = System.currentTimeMillis();
            }
            return true;
        }
    }

    class BackKeyLayout extends RelativeLayout {

        public BackKeyLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // Without a dispatcher state no tracking is possible, so back gets default
                // handling.
                if (this.getKeyDispatcherState() == null) {
                    return super.dispatchKeyEvent(event);
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    KeyEvent.DispatcherState state = this.getKeyDispatcherState();
                    if (state != null) {
                        state.startTracking(event, this);
                    }
                    // Consuming the down is what makes the matching up arrive here to be checked.
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    KeyEvent.DispatcherState state = this.getKeyDispatcherState();
                    if (state != null && state.isTracking(event) && !event.isCanceled()) {
                        Logger.d("tag", "tag key back");
                        FloatBallController.this.minimize();
                        return true;
                    }
                }
                return super.dispatchKeyEvent(event);
            }
            return super.dispatchKeyEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:
                    FloatBallController.this.minimize();
                    return true;
                // Touches on the window child are consumed by WindowTouchListener, so only a
                // release on the empty container area or a touch outside collapses it.
                case MotionEvent.ACTION_OUTSIDE:
                    FloatBallController.this.minimize();
                    return true;
                default:
                    break;
            }
            return super.onTouchEvent(motionEvent);
        }
    }

    /**
     * Interpolates both coordinates linearly and truncates toward zero; for example, (0, 500) to
     * (-93, 500) at fraction 0.5 gives (-46, 500).
     */
    public class PointEvaluator implements TypeEvaluator {

        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            Point start = (Point) startValue;
            Point end = (Point) endValue;
            float x = start.x + fraction * (end.x - start.x);
            float y = start.y + fraction * (end.y - start.y);
            return new Point((int) x, (int) y);
        }
    }

    /**
     * Attached to whichever view is shown. Press, move and release drive the ball only while it is
     * not expanded.
     */
    class BallTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!FloatBallController.this.isExpanded) {
                        FloatBallController.this.handleTouchDown(event);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!FloatBallController.this.isExpanded) {
                        FloatBallController.this.dragBall(event);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (!FloatBallController.this.isExpanded) {
                        FloatBallController.this.handleTouchUp(event);
                    }
                    break;
                // Delivered because FLAG_WATCH_OUTSIDE_TOUCH is set; a touch outside the expanded
                // container minimizes it.
                case MotionEvent.ACTION_OUTSIDE:
                    if (FloatBallController.this.isExpanded) {
                        FloatBallController.this.minimize();
                        return true;
                    }
                    break;
            }
            // Returning false lets the view's own onTouchEvent still see the event, so the
            // expanded container's BackKeyLayout handling runs too.
            return false;
        }
    }
}
