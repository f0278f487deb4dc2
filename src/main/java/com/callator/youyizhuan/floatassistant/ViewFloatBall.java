/*
 * Compound view that inflates a layout holding one image and rotates that image on request.
 * startRotation plays a single short linear turn and does nothing while the animating flag is set.
 * The listener raises the flag when the animation starts and lowers it when it ends, and
 * stopAnimation lowers it at once.
 */
package com.callator.youyizhuan.floatassistant;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.callator.yyz.R;

public class ViewFloatBall extends RelativeLayout {
    private ImageView floatBall;
    private boolean animating;//旋转动画进行中
    private Context context;

    public ViewFloatBall(Context context) {
        this(context, null);
    }

    public ViewFloatBall(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewFloatBall(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    /**
     * The inflated layout must contain an ImageView with id floatball, because both public methods
     * use that field.
     */
    private void initView() {
        View.inflate(context, R.layout.view_float_ball, this);
        floatBall = findViewById(R.id.floatball);
    }

    //停止旋转
    public void stopAnimation() {
        // Clearing removes the animation, so the angle held by fill-after is dropped and the image
        // is drawn unrotated again.
        floatBall.clearAnimation();
        animating = false;
    }

    //开始旋转
    public void startRotation(int degrees) {
        if (animating) {
            return;
        }
        Animation animation;
        // Turns from 0 to the given degrees about the image center. With 90, it makes a quarter turn
        // in 200 ms.
        animation = new RotateAnimation(0f, degrees,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // Fill-after keeps the image at the final angle once the turn ends instead of snapping
        // back to 0.
        animation.setFillAfter(true);
        animation.setDuration(200);
        animation.setRepeatCount(0);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        floatBall.startAnimation(animation);
    }

}
