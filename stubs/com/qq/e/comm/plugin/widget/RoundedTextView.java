/*
 * Centres text over a GradientDrawable whose corner radius is reset on every resize to half the
 * shorter side, giving fully rounded ends.
 */
package com.qq.e.comm.plugin.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad SDK's pill-shaped label (Tencent GDT SDK): a centred text on a filled,
 * outlined background with fully rounded ends.
 */
public class RoundedTextView extends TextView {

    private final GradientDrawable background = new GradientDrawable();
    private int strokeWidth;
    private int strokeColor;

    public RoundedTextView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundDrawable(background);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        background.setCornerRadius(Math.min(w, h) / 2f);
    }

    public void setStrokeWidth(float width) {
        strokeWidth = Math.round(width);
        background.setStroke(strokeWidth, strokeColor);
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        background.setStroke(strokeWidth, strokeColor);
    }

    public void setFillColor(int color) {
        background.setColor(color);
    }

    public void setLabelColor(int color) {
        setTextColor(color);
    }

    /** size in px. */
    public void setLabelSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
