/*
 * Checks DialogController's dialog types from the outside. open creates a dialog of the given type
 * with a listener that appends type:callback to a shared StringBuilder, shows it and returns the
 * shown Dialog. The first test clicks every button a type has and then presses back, so the built
 * string records which callbacks each type wires. The second applies the preset methods to open
 * dialogs and reads their texts.
 */
package com.callator.youyizhuan.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import com.callator.youyizhuan.AppTestBase;
import com.callator.youyizhuan.ui.MainActivity;
import com.callator.youyizhuan.ui.dialog.DialogController;
import com.callator.youyizhuan.ui.dialog.DialogListener;
import com.callator.yyz.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * DialogController's dialog types: which buttons each has, where they and the back key go, and
 * the preset contents.
 */
public class DialogTest extends AppTestBase {

    /**
     * Each callback appends type:name and a space, so the whole sequence can be compared as one
     * string.
     */
    private static Dialog open(DialogController dialog, int type, StringBuilder heard) {
        dialog.createDialog(type, new DialogListener() {
            @Override
            public void onBack() {
                heard.append(type).append(":back ");
            }

            @Override
            public void onLeft() {
                heard.append(type).append(":left ");
            }

            @Override
            public void onRight() {
                heard.append(type).append(":right ");
            }

            @Override
            public void onConfirm() {
                heard.append(type).append(":confirm ");
            }
        });
        dialog.show();
        // Relies on show having just shown this controller's dialog, so it is the latest one.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void eachTypeWiresItsButtonsAndBack() {
        MainActivity activity = startApp(false).get();
        StringBuilder heard = new StringBuilder();
        // A new controller per type keeps each type's dialog separate.
        for (int type : new int[]{0, 1, 2, 5, 7, 11}) {
            Dialog shown = open(new DialogController(activity), type, heard);
            for (int id : new int[]{R.id.dialog_btn, R.id.dialog_btn_left, R.id.dialog_btn_right}) {
                View button = shown.findViewById(id);
                // Buttons a type's layout lacks are null and skipped, so only existing buttons add
                // to the record.
                if (button != null) {
                    button.performClick();
                }
            }
            // Back is consumed and the dialog stays shown, as it did after the button clicks; only
            // onBack records it.
            assertTrue(shown.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertTrue(shown.isShowing());
        }
        // Types 0 and 7 report only back, type 2 has left and right, and 1, 5 and 11 report
        // confirm from their single button.
        assertEquals("0:back 1:confirm 1:back 2:left 2:right 2:back 5:confirm 5:back 7:back 11:confirm 11:back ",
                heard.toString());
    }

    @Test
    public void presetsFillTheirLayouts() {
        MainActivity activity = startApp(false).get();
        StringBuilder heard = new StringBuilder();

        DialogController timeout = new DialogController(activity);
        View root = open(timeout, 5, heard).getWindow().getDecorView();
        // The preset is applied after show, so it changes the texts of the dialog already open.
        timeout.showNetTimeout();
        assertEquals(activity.getString(R.string.dialog_content_nettimeout), text(root, R.id.dialog_content));
        assertEquals(activity.getString(R.string.dialog_btn_clickrefresh), text(root, R.id.dialog_btn));

        DialogController broken = new DialogController(activity);
        Dialog shown = open(broken, 1, heard);
        broken.showVersionBroken();
        // The version preset hides the title and uses the download text on its one button.
        assertEquals(View.GONE, shown.findViewById(R.id.dialog_title).getVisibility());
        assertEquals(activity.getString(R.string.dialog_btn_down), text(shown.getWindow().getDecorView(), R.id.dialog_btn));

        DialogController failed = new DialogController(activity);
        root = open(failed, 2, heard).getWindow().getDecorView();
        failed.showUpdateFailed();
        // The left button gets a fixed string, the right one the download string resource.
        assertEquals("继续下载", text(root, R.id.dialog_btn_left));
        assertEquals(activity.getString(R.string.dialog_btn_down), text(root, R.id.dialog_btn_right));
        failed.dismiss();
        // After dismiss the controller reports the dialog as no longer showing.
        assertFalse(failed.isShowing());
    }
}
