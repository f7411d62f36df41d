/*
 * An ImageView whose top two corners are rounded while the bottom corners stay square. Each draw
 * renders the normal image into an offscreen bitmap, then erases the top-left and top-right corner
 * regions with a DST_OUT paint, and finally copies the bitmap to the real canvas. The corner radii
 * come from styleable attributes, defaulting to 4dp.
 */
package com.melnovio.netmaster.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.util.CommonUtils;

public class RoundAngleImageView extends ImageView {

    /**
     * The value 20 is overwritten by initAttrs before any drawing.
     */
    private int mRadiusX = 20;
    private int mRadiusY = 20;

    private Paint mCornerPaint;
    private Paint mBitmapPaint;

    public RoundAngleImageView(Context context) {
        super(context);

        initAttrs(context, null);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttrs(context, attrs);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttrs(context, attrs);
    }

    private void initAttrs(Context context, AttributeSet attributeSet) {
        // 4 is a dp value, converted to pixels in either branch below.
        mRadiusX = mRadiusY = 4;
        if (attributeSet != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.wfsdk_RoundAngleImageView);

            // Styleable indices 0 and 1 give the x and y radii, falling back to 4dp in pixels.
            mRadiusX = typedArray.getDimensionPixelSize(0, CommonUtils.dpToPx(context, mRadiusX));
            mRadiusY = typedArray.getDimensionPixelSize(1, CommonUtils.dpToPx(context, mRadiusY));
            typedArray.recycle();
        } else {
            // not defined in xml
            final float scale = context.getResources().getDisplayMetrics().density;
            mRadiusX *= scale;
            mRadiusY *= scale;
        }

        mCornerPaint = new Paint();
        mCornerPaint.setColor(Color.WHITE);
        mCornerPaint.setAntiAlias(true);
        // DST_OUT clears destination pixels wherever this paint is opaque, so only its alpha
        // matters, not the white color.
        mCornerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        mBitmapPaint = new Paint();
        // With no xfermode, the finished bitmap is composited normally onto the target.
        mBitmapPaint.setXfermode(null);
    }

    private void drawTopLeftCorner(Canvas canvas) {
        // The path covers the corner square minus the quarter disc: from the left edge at the
        // radius, up to the corner, across to the radius, then back along the arc.
        Path cornerPath = new Path();
        cornerPath.moveTo(0, mRadiusY);
        cornerPath.lineTo(0, 0);
        cornerPath.lineTo(mRadiusX, 0);
        RectF oval = new RectF(0, 0, mRadiusX * 2, mRadiusY * 2);
        // The arc starts at the top (−90°) and sweeps 90° counterclockwise to the left side
        // (180°), ending where the path began.
        cornerPath.arcTo(oval, -90, -90);
        cornerPath.close();

        canvas.drawPath(cornerPath, mCornerPaint);
    }

    private void drawTopRightCorner(Canvas canvas) {
        Path cornerPath = new Path();
        cornerPath.moveTo(getWidth(), mRadiusY);
        cornerPath.lineTo(getWidth(), 0);
        cornerPath.lineTo(getWidth() - mRadiusX, 0);
        RectF oval = new RectF(getWidth() - mRadiusX * 2, 0, getWidth(), mRadiusY * 2);
        // This is the mirror of the top-left case: the arc sweeps 90° clockwise from the top
        // (−90°) to the right side (0°).
        cornerPath.arcTo(oval, -90, 90);
        cornerPath.close();

        canvas.drawPath(cornerPath, mCornerPaint);
    }

    @Override
    public void draw(Canvas canvas) {
        // A view without width or height has no pixels to round and cannot back a bitmap.
        if (getWidth() == 0 || getHeight() == 0) {
            super.draw(canvas);
            return;
        }
        // ARGB_8888 keeps an alpha channel, so the erased corners end up transparent rather than
        // black. A new bitmap is made on every draw.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas offscreen = new Canvas(bitmap);
        // super.draw paints the background and the image into the offscreen canvas.
        super.draw(offscreen);

        drawTopLeftCorner(offscreen);
        drawTopRightCorner(offscreen);

        canvas.drawBitmap(bitmap, 0, 0, mBitmapPaint);
        // Recycling frees the pixel memory right after the copy, since each draw makes a new
        // bitmap.
        bitmap.recycle();
    }
}
