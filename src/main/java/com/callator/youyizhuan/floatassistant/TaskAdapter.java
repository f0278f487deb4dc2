/*
 * Binds one game task item into a list row: reward text, a progress bar, a description with an
 * optional coloured scope suffix, an icon loaded in the background, and two small badge labels.
 * The base adapter calls convert for each row. Badges come from the item's flag list when it has
 * entries, and otherwise from its card type and cash marker.
 */
package com.callator.youyizhuan.floatassistant;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fc.tjlib.easyrecyclerviewadapter.BaseRecyclerviewAdapter;
import com.fc.tjlib.easyrecyclerviewadapter.BaseViewHolder;
import com.fc.tjlib.imageloader.listener.ImageLoadingListener;
import lib.common.core.image.ImageLoader;
import com.fc.tjlib.base.DisplayUtils;
import com.callator.youyizhuan.data.model.tagGameTaskItem;
import com.callator.yyz.R;

import app.common.util.drawable.DrawableUtils;

public class TaskAdapter extends BaseRecyclerviewAdapter<tagGameTaskItem, BaseViewHolder> {

    /**
     * The layout id goes straight to the base adapter and must contain every view id looked up in
     * convert: taskReward, taskProgress, taskDesc, icon, flag1 and flag2.
     */
    public TaskAdapter(int itemLayoutId) {
        super(itemLayoutId);
    }

    @Override
    protected void convert(BaseViewHolder holder, final tagGameTaskItem item, int position) {
        holder.setText(R.id.taskReward, item.Amount);
        ProgressBar progressBar = (ProgressBar) holder.getView(R.id.taskProgress);
        if (item.progress != null) {
            // The percent is computed in float and truncated. Cur 3 of need 4 gives 0.75 × 100 =
            // 75, and cur 1 of need 3 gives 33.33, which becomes 33.
            progressBar.setProgress((int) (item.progress.cur * 1.0f / item.progress.need * 100));
        } else {
            progressBar.setProgress(0);
        }
        TextView taskDesc = (TextView) holder.getView(R.id.taskDesc);
        if (TextUtils.isEmpty(item.Scope)) {
            taskDesc.setText(item.Desc);
        } else {
            // highlight the " (scope)" suffix
            SpannableString ss = new SpannableString(item.Desc + " (" + item.Scope + ")");
            // The span starts one past the end of Desc, skipping the space, and runs to the end.
            // With Desc "Play" and Scope "x", the text "Play (x)" has length 8, and positions 5 to
            // 8, "(x)", are coloured.
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#4DA0FF")), item.Desc.length() + 1,
                    ss.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            taskDesc.setText(ss);
        }
        final ImageView icon = (ImageView) holder.getView(R.id.icon);
        // Hidden first, so the icon shows only once this item's image finishes loading; an empty
        // icon URL or a failed load leaves it hidden.
        icon.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(item.icon)) {
            ImageLoader.loadImage(item.icon, icon, new ImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, String failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageBitmap(bitmap);
                }
            });
        }

        TextView flag1 = (TextView) holder.getView(R.id.flag1);
        TextView flag2 = (TextView) holder.getView(R.id.flag2);
        // Flags from the item take priority. A single flag shows only in flag1, and with two or
        // more only the first two are shown and the rest are ignored.
        if (item.flags != null && item.flags.size() > 0) {
            if (item.flags.size() == 1) {
                flag1.setVisibility(View.VISIBLE);
                flag2.setVisibility(View.GONE);

                tagGameTaskItem.FlagCard flagCard = item.flags.get(0);
                flag1.setText(flagCard.text);
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // so textColor must be a valid colour string.
                flag1.setTextColor(Color.parseColor(flagCard.textColor));
                flag1.setBackground(DrawableUtils.roundRect(DisplayUtils.dp2px(4.0f), flagCard.bgColor));
            } else {
                flag1.setVisibility(View.VISIBLE);
                tagGameTaskItem.FlagCard flagCard = item.flags.get(0);
                flag1.setText(flagCard.text);
                flag1.setTextColor(Color.parseColor(flagCard.textColor));
                flag1.setBackground(DrawableUtils.roundRect(DisplayUtils.dp2px(4.0f), flagCard.bgColor));

                flag2.setVisibility(View.VISIBLE);
                flagCard = item.flags.get(1);
                flag2.setText(flagCard.text);
                flag2.setTextColor(Color.parseColor(flagCard.textColor));
                flag2.setBackground(DrawableUtils.roundRect(DisplayUtils.dp2px(4.0f), flagCard.bgColor));
            }
        } else {
            // no flags: fall back to the card type and the wechat-cash marker
            flag2.setVisibility(View.VISIBLE);
            // flag2 shows the card description in a style chosen by SupportCard; types 3 and 4
            // share one style, and any other value hides flag2.
            switch (item.SupportCard) {
                case 1:
                    flag2.setText(item.CardDesc);
                    flag2.setTextColor(Color.parseColor("#FF632A"));
                    flag2.setBackgroundResource(R.drawable.shape_float_card_new_bg);
                    break;
                case 2:
                    flag2.setText(item.CardDesc);
                    flag2.setTextColor(Color.parseColor("#FFFFFF"));
                    flag2.setBackgroundResource(R.drawable.shape_float_card_sign_bg);
                    break;
                case 3:
                case 4:
                    flag2.setText(item.CardDesc);
                    flag2.setTextColor(Color.parseColor("#FFF12A"));
                    flag2.setBackgroundResource(R.drawable.shape_float_card_fistwin_bg);
                    break;
                default:
                    flag2.setVisibility(View.GONE);
                    break;
            }

            // flag1 shows only when IsWechatCash is exactly 1, and both branches set its
            // visibility so its state depends only on this item.
            if (item.IsWechatCash == 1) {
                flag1.setText("微信提现");
                flag1.setTextColor(Color.WHITE);
                flag1.setBackgroundResource(R.drawable.shape_float_card_wechat_bg);
                flag1.setVisibility(View.VISIBLE);
            } else {
                flag1.setVisibility(View.GONE);
            }
        }
    }
}
