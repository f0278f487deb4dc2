/*
 * Stand-in for the pages of the ad / task wall SDKs (JHL, Xianwan, Duoyou, XS), which are not
 * available here: one plain page, shared by their stand-ins, that shows what it was asked to open
 * (a title bar in the given colours, then the user, page and ids as lines of text).
 */
package com.renritec.wall.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WallPageActivity extends Activity {
    public static final String EXTRA_TITLE = "wall_title";
    public static final String EXTRA_TITLE_COLOR = "wall_title_color";
    public static final String EXTRA_BAR_COLOR = "wall_bar_color";
    public static final String EXTRA_LINES = "wall_lines";

    public static final int DEFAULT_TITLE_COLOR = Color.WHITE;
    public static final int DEFAULT_BAR_COLOR = Color.DKGRAY;

    /** Opens the page; from a context that is not an activity it starts in a new task. */
    public static void open(Context context, String title, int titleColor, int barColor, String[] lines) {
        Intent intent = new Intent(context, WallPageActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_TITLE_COLOR, titleColor);
        intent.putExtra(EXTRA_BAR_COLOR, barColor);
        intent.putExtra(EXTRA_LINES, lines);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** A colour such as "#FF5200"; an empty or unknown one gives the fallback. */
    public static int parseColor(String color, int fallback) {
        if (TextUtils.isEmpty(color)) {
            return fallback;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView titleBar = new TextView(this);
        titleBar.setText(intent.getStringExtra(EXTRA_TITLE));
        titleBar.setTextColor(intent.getIntExtra(EXTRA_TITLE_COLOR, DEFAULT_TITLE_COLOR));
        titleBar.setBackgroundColor(intent.getIntExtra(EXTRA_BAR_COLOR, DEFAULT_BAR_COLOR));
        titleBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleBar.setPadding(padding, padding, padding, padding);
        root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        String[] lines = intent.getStringArrayExtra(EXTRA_LINES);
        if (lines != null) {
            for (String line : lines) {
                TextView text = new TextView(this);
                text.setText(line);
                text.setPadding(padding, padding / 2, padding, padding / 2);
                root.addView(text);
            }
        }
        setContentView(root);
    }
}
