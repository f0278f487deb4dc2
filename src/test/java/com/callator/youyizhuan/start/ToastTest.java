/*
 * Checks ToastManager's two kinds of toast and the one-time display of AppState.extraInfo. The
 * toasts are read back through ShadowToast and ConsentTest.toastText. The first test shows a plain
 * toast and then a video toast, and expects the second to cancel the first. The second test sets
 * extraInfo before the start, expects it shown and cleared, and expects a later resume to show
 * nothing.
 */
package com.callator.youyizhuan.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.widget.Toast;

import com.callator.youyizhuan.AppTestBase;
import com.callator.youyizhuan.config.AppState;
import com.callator.youyizhuan.ui.MainActivity;
import com.callator.youyizhuan.ui.toast.ToastManager;
import com.callator.yyz.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * ToastManager's toasts in CustomToast's layouts, and AppState.extraInfo shown once on a resume.
 */
public class ToastTest extends AppTestBase {

    @Test
    public void toastsUseTheirLayoutsAndReplaceTheLastOne() {
        // The message contains markup tags, and the toast must show only the text with the tags
        // taken out.
        ToastManager.getInstance().showToast("<b>奖励</b>已到账", Toast.LENGTH_SHORT);
        Toast plain = ShadowToast.getLatestToast();
        assertEquals("奖励已到账", ConsentTest.toastText());
        assertEquals(Gravity.FILL_HORIZONTAL, plain.getGravity());

        ToastManager.getInstance().showVideoToast("再看1个视频可领取", Toast.LENGTH_LONG);
        Toast video = ShadowToast.getLatestToast();
        assertEquals("再看1个视频可领取", ConsentTest.toastText());
        assertEquals(Gravity.LEFT | Gravity.TOP, video.getGravity());
        assertEquals(Toast.LENGTH_LONG, video.getDuration());
        // Showing the video toast cancels the plain one, so this manager never leaves two toasts
        // up at once.
        assertTrue(shadowOf(plain).isCancelled());
    }

    @Test
    public void extraInfoShowsOnceOnTheNextResume() {
        // This must be set before startApp so that the first resume finds it.
        AppState.extraInfo = "您有新的奖励";
        ActivityController<MainActivity> controller = startApp(false);
        assertEquals("您有新的奖励", ConsentTest.toastText());
        assertNull(AppState.extraInfo);
        // Resetting clears ShadowToast's count, so the count checked after the resume holds only
        // toasts shown by that resume.
        ShadowToast.reset();
        controller.pause().resume();
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
