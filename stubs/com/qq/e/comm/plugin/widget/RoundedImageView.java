package com.qq.e.comm.plugin.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

import java.util.Arrays;

/**
 * Stand-in for the ad SDK's image with rounded corners (Tencent GDT SDK): the image is clipped
 * to a rounded rectangle.
 */
public class RoundedImageView extends ImageView {

    /** x/y radius pairs: top-left, top-right, bottom-right, bottom-left. */
    private float[] radii = new float[8];
    private final Path clip = new Path();
    private final RectF bounds = new RectF();

    public RoundedImageView(Context context) {
        super(context);
    }

    public void setCornerRadius(float radius) {
        float[] all = new float[8];
        Arrays.fill(all, radius);
        setCornerRadii(all);
    }

    public void setCornerRadii(float[] radii) {
        this.radii = radii.clone();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        clip.reset();
        clip.addRoundRect(bounds, radii, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
