package com.qq.e.comm.plugin.widget;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;

/**
 * Stand-in for the ad SDK's action button (Tencent GDT SDK): a rounded blue gradient. With
 * progress shown, the gradient fills it from the left as a progress bar of 0 to maxProgress
 * over a pale track; nothing here advances the progress, so it stays at 0.
 */
public class GradientButton extends View {

    private final GradientDrawable track = new GradientDrawable();
    private final GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0xFF3D8BFF, 0xFF1A5FE0});
    private final ClipDrawable progressFill = new ClipDrawable(fill, Gravity.LEFT, ClipDrawable.HORIZONTAL);
    private boolean showProgress;
    private int maxProgress = 100;
    private int progress;

    public GradientButton(Context context) {
        super(context);
        track.setColor(0x663D8BFF);
        setBackgroundDrawable(fill);
    }

    public void setCornerRadius(float radius) {
        track.setCornerRadius(radius);
        fill.setCornerRadius(radius);
        invalidate();
    }

    public void setShowProgress(boolean show) {
        showProgress = show;
        updateBackground();
    }

    public void setMaxProgress(int max) {
        maxProgress = max;
        updateBackground();
    }

    private void updateBackground() {
        if (showProgress) {
            progressFill.setLevel(maxProgress > 0 ? 10000 * progress / maxProgress : 0);
            setBackgroundDrawable(new LayerDrawable(new Drawable[]{track, progressFill}));
        } else {
            setBackgroundDrawable(fill);
        }
    }
}
