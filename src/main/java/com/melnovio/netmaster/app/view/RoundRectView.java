/*
 * Draws the image named by the android:src attribute as a rounded rectangle whose content can be
 * shifted by an offset. The constructor decodes the bitmap and wraps it in a repeating
 * BitmapShader, which paints a ShapeDrawable with 12dp corners sized to the bitmap. setOffset
 * stores a translation and requests a redraw, and onDraw applies that translation to the shader
 * before drawing. The view measures itself to the bitmap's size.
 */
package com.melnovio.netmaster.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melnovio.netmaster.util.CommonUtils;

public class RoundRectView extends ImageView {
    private Bitmap bitmap;
    private Shader shader;
    private ShapeDrawable drawable;
    private Matrix matrix;
    private float offsetX, offsetY;

    public RoundRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The resource id comes from the raw android:src attribute, with -1 when the attribute is
        // absent.
        int resId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", -1);
        bitmap = BitmapFactory.decodeResource(getResources(), resId);
        // REPEAT tiling makes shifted content wrap around instead of leaving gaps: an offset of
        // 20px on x shows the bitmap's rightmost 20px strip at the left edge.
        shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        matrix = new Matrix();
        shader.getLocalMatrix(matrix);
        float outerRadius = CommonUtils.dpToPx(context, 12);
        // The eight values are x/y radius pairs for the four corners, all set to the same 12dp.
        float[] outerR = new float[] { outerRadius, outerRadius, outerRadius, outerRadius, outerRadius, outerRadius, outerRadius, outerRadius};
        RectF inset = null;
        float[] innerRadii = null;
        drawable = new ShapeDrawable(new RoundRectShape(outerR, inset, innerRadii));
        drawable.getPaint().setShader(shader);
        drawable.getPaint().setAntiAlias(true);
        // The bounds follow the bitmap's size, not the view's laid-out size.
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public void setOffset(float x, float y) {
        // A redraw is requested only when the offset actually changes, and postInvalidate may be
        // called off the UI thread.
        if (x != offsetX || y != offsetY) {
            offsetX = x;
            offsetY = y;
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // setTranslate replaces the whole matrix each frame, so offsets are absolute positions
        // rather than cumulative shifts.
        matrix.setTranslate(offsetX, offsetY);
        shader.setLocalMatrix(matrix);
        drawable.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (bitmap != null) {
            setMeasuredDimension(bitmap.getWidth(), bitmap.getHeight());
        }
    }
}
