/*
 * Text view that draws its text rotated by a quarter turn. Measurement swaps width and height, and
 * drawing rotates the canvas around the normal horizontal layout. Bottom vertical gravity selects
 * a counterclockwise turn and is changed to top, while any other gravity turns clockwise.
 */
package com.mg.smplan;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

public class VerticalTextView extends AppCompatTextView {
    private final boolean rotateRight;

    public VerticalTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        final int gravity = getGravity();

        // Bottom gravity is rewritten to top, keeping the horizontal bits. After a
        // counterclockwise turn, top sits where bottom was requested.
        if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == android.view.Gravity.BOTTOM)
        {
            setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | android.view.Gravity.TOP);
            rotateRight = false;
        }
        else
        {
            rotateRight = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        final TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();
        canvas.save();

        if (rotateRight)
        {
            // Clockwise: shift by the width, then rotate 90 degrees, so the text reads from top to
            // bottom. Otherwise shift by the height and rotate -90 degrees, so it reads from
            // bottom to top.
            canvas.translate(getWidth(), 0);
            canvas.rotate(90);
        }
        else
        {
            canvas.translate(0, getHeight());
            canvas.rotate(-90);
        }

        // Applies the padding in the rotated frame, because getLayout draws from the origin
        // without padding.
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        getLayout().draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        // Measures with the specs swapped, so the layout's width follows the view's height. The
        // swap back below gives the view its rotated size. For example, text measured as 400 by 30
        // produces a view 30 wide and 400 tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }
}
