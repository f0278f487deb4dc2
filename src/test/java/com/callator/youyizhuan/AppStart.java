/*
 * Runs the app once under Robolectric and prints what a user would see. It starts MainActivity
 * through startApp without agreeing, then answers the consent dialog itself so the dialog's text
 * and button label are printed first. It waits until the page has a URL, then lists the other
 * dialogs still showing and every toast. texts walks a view tree to turn a dialog or toast into
 * one line.
 */
package com.callator.youyizhuan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.callator.youyizhuan.ui.MainActivity;
import com.callator.yyz.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): starts the backend stand-in, then the app as Android starts it
 * (YYApplication from the manifest, then MainActivity), agrees to the consent dialog as a user
 * would, and prints what the user sees: dialogs, toasts and the URL loaded in the page.
 * Not a test: its name keeps it out of the test run.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        System.out.println("backend stand-in: " + backend.baseUrl());
        MainActivity activity = startApp(false).get();
        Dialog consent = ShadowDialog.getLatestDialog();
        // When no consent dialog is showing, the run goes straight to waiting for the page.
        if (consent != null && consent.isShowing()) {
            System.out.println("dialog: " + texts(consent.getWindow().getDecorView()));
            System.out.println("user presses: " + text(consent.getWindow().getDecorView(), R.id.rightBtn));
            consent.findViewById(R.id.rightBtn).performClick();
        }
        // Loading goes through the main looper, so waitUntil pumps it until StartTest.loadedUrl
        // reports a URL, failing after 15 seconds.
        waitUntil("the page", () -> StartTest.loadedUrl(activity) != null);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog != consent && dialog.isShowing()) {
                System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
            }
        }
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // A toast with its own view is read from that view; one without falls back to
            // ShadowToast's latest toast text.
            System.out.println("toast: " + (toast.getView() != null ? texts(toast.getView()) : ShadowToast.getTextOfLatestToast()));
        }
        System.out.println("page loaded: " + StartTest.loadedUrl(activity));
        // A final idle runs any tasks still queued on the main looper before the method ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().trim();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (!text.isEmpty()) {
                    // Empty texts are skipped and the rest joined with " | ", so a title and two
                    // buttons print as "Title | Cancel | Agree".
                    sb.append(sb.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return sb.toString();
    }
}
