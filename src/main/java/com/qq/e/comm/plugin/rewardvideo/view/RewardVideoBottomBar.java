/*
 * Builds the white, rounded info bar shown over a reward video: an app icon on the left, a title
 * and a one-line description in the middle, an action button with a text label on the right, and a
 * small tag image in the bottom-right corner. The constructor creates every child view and
 * positions them with RelativeLayout rules that point at each other's ids. Callers fill the
 * children through the getters, place the bar with attachTo, and call setAdItem so that touches on
 * the bar are recorded into the item's click info before normal touch handling runs.
 */
package com.qq.e.comm.plugin.rewardvideo.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qb.ad.sdk.R;
import com.qq.e.comm.plugin.ad.AdItem;
import com.qq.e.comm.plugin.widget.GradientButton;
import com.qq.e.comm.plugin.widget.RoundedImageView;
import com.qq.e.comm.plugin.util.DimensionUtil;
import com.qq.e.comm.plugin.util.DrawableUtil;

/**
 * @Description: RewardVideo样式为：底部信息条
 */
public class RewardVideoBottomBar extends RelativeLayout {
    private final Context              context;
    private final RoundedImageView     iconView;
    private       GradientButton       actionButton;
    private       TextView             actionLabel;
    private final TextView descView;
    private final TextView titleView;
    private final RoundedImageView tagView;
    /**
     * Stays null until setAdItem is called; while it is null, onTouchEvent records nothing.
     */
    private AdItem adItem;

    public RewardVideoBottomBar(final Context context) {
        super(context);
        this.context = context;
        // The 15dp corner radius here matches the icon's corners and the tag's rounded corner, so
        // all three curves line up.
        setBackgroundDrawable(DrawableUtil.createRoundRectDrawable(DimensionUtil.dpToPx(context, 15), 0xffffffff, 240));

        iconView = new RoundedImageView(context);
        iconView.setCornerRadius(DimensionUtil.dpToPx(context, 15));
        // Resource constants are reused as view ids so that the title and description rules can
        // refer to the icon and the button; each id must differ from the other children's ids or
        // those rules resolve to the wrong view.
        iconView.setId(R.style.Animation);
        LayoutParams iconLP = new LayoutParams(DimensionUtil.dpToPx(context, 56),
                                DimensionUtil.dpToPx(context, 56));
        iconLP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        iconLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        iconLP.leftMargin = DimensionUtil.dpToPx(context, 11);
        iconLP.rightMargin = DimensionUtil.dpToPx(context, 7);
        addView(iconView, iconLP);

        actionButton = new GradientButton(context);
        actionButton.setId(R.style.Animation_AppCompat_DropDownUp);
        actionButton.setCornerRadius((float) DimensionUtil.dpToPx(context, 30));
        actionButton.setShowProgress(true);
        // Progress values shown on the button are measured against this maximum of 100.
        actionButton.setMaxProgress(100);
        LayoutParams actionLP = new LayoutParams(
            DimensionUtil.dpToPx(context, 82),
            DimensionUtil.dpToPx(context, 32));
        actionLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        actionLP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        actionLP.rightMargin = DimensionUtil.dpToPx(context, 10);
        actionLP.leftMargin = DimensionUtil.dpToPx(context, 7);
        addView(actionButton, actionLP);

        actionLabel = new TextView(context);
        actionLabel.setBackgroundDrawable(null);
        actionLabel.setGravity(Gravity.CENTER);
        actionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        actionLabel.setTextColor(0xFFFFFFFF);
        // The label reuses the same actionLP object as the button, so it fills the same 82x32dp
        // slot on top of it; because it is added later it draws above the button, and any change
        // to actionLP moves both views.
        addView(actionLabel, actionLP);

        titleView = new TextView(context);
        titleView.setTextColor(0xff000000);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        titleView.setId(R.style.Animation_AppCompat_Dialog);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams titleLP = new LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
        // The title is squeezed between the icon and the button, and its top sits 5dp below the
        // icon's top; long text is cut off with an ellipsis.
        titleLP.addRule(RelativeLayout.RIGHT_OF, R.style.Animation);
        titleLP.addRule(RelativeLayout.LEFT_OF, R.style.Animation_AppCompat_DropDownUp);
        titleLP.addRule(RelativeLayout.ALIGN_TOP, R.style.Animation);
        titleLP.topMargin = DimensionUtil.dpToPx(context, 5);
        addView(titleView, titleLP);

        descView = new TextView(context);
        descView.setTextColor(0xff000000);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        descView.setSingleLine(true);
        descView.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams descLP = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        descLP.addRule(RelativeLayout.RIGHT_OF, R.style.Animation);
        descLP.addRule(RelativeLayout.LEFT_OF, R.style.Animation_AppCompat_DropDownUp);
        // The description hangs 5dp below the title and uses the same left and right bounds, so
        // the two text lines always share one column.
        descLP.addRule(RelativeLayout.BELOW, R.style.Animation_AppCompat_Dialog);
        descLP.topMargin = DimensionUtil.dpToPx(context, 5);
        addView(descView, descLP);

        tagView = new RoundedImageView(context);
        // Only the fifth and sixth radius values are nonzero (15dp); the tag is pinned to the
        // bar's bottom-right corner, which the background also rounds by 15dp.
        tagView.setCornerRadii(
            new float[] {0, 0, 0, 0, DimensionUtil.dpToPx(context, 15), DimensionUtil.dpToPx(context, 15),
                         0, 0});
        LayoutParams tagLP = new LayoutParams(
            DimensionUtil.dpToPx(context, 39),
            DimensionUtil.dpToPx(context, 18));
        tagLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tagLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(tagView, tagLP);
    }

    /**
     * Must be called before touches are expected to be recorded; passing null turns the recording
     * off again.
     */
    public void setAdItem(AdItem adItem) {
        this.adItem = adItem;
    }

    /**
     * Adds the bar to parent only when it has no parent yet, so repeated calls do nothing and
     * can't throw for a view that is already attached.
     */
    public void attachTo(RelativeLayout parent, boolean isLandscape) {
        if (getParent() == null) {
            LayoutParams params;
            if (isLandscape) {
                // In landscape the bar is a fixed 358x80dp card, 8dp from the bottom-right corner;
                // in portrait it spans the full width minus 8dp on each side, stays 80dp tall, and
                // sits 8dp above the bottom.
                params = new LayoutParams(DimensionUtil.dpToPx(context, 358),
                    DimensionUtil.dpToPx(context, 80));
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.bottomMargin = DimensionUtil.dpToPx(context, 8);
                params.rightMargin = DimensionUtil.dpToPx(context, 8);
            } else {
                params = new LayoutParams(LayoutParams.MATCH_PARENT,
                    DimensionUtil.dpToPx(context, 80));
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.leftMargin = DimensionUtil.dpToPx(context, 8);
                params.bottomMargin = DimensionUtil.dpToPx(context, 8);
                params.rightMargin = DimensionUtil.dpToPx(context, 8);
            }
            parent.addView(this, params);
        }
    }

    public GradientButton getActionButton() {
        return actionButton;
    }

    public TextView getActionLabel() {
        return actionLabel;
    }

    public RoundedImageView getIconView() {
        return iconView;
    }

    public RoundedImageView getTagView() {
        return tagView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getDescView() {
        return descView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down and up positions are raw screen coordinates with wall-clock times, so the down and
        // up values of one tap can be compared to find its movement and duration.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (adItem != null) {
                    // Resetting on every down clears the up values left over from the previous
                    // gesture, so a gesture whose up never arrives doesn't pair with stale data.
                    adItem.getClickInfo().reset();
                    adItem.getClickInfo().setDownX(event.getRawX());
                    adItem.getClickInfo().setDownY(event.getRawY());
                    adItem.getClickInfo().setDownTime(System.currentTimeMillis());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (adItem != null) {
                    adItem.getClickInfo().setUpX(event.getRawX());
                    adItem.getClickInfo().setUpY(event.getRawY());
                    adItem.getClickInfo().setUpTime(System.currentTimeMillis());
                }
                break;
            default:
                break;
        }
        // The event is always passed on to the superclass, so recording never consumes a touch or
        // changes the click behaviour.
        return super.onTouchEvent(event);
    }
}
