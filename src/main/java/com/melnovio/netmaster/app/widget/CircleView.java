/*
 * Draws an open arc inside the view's padding, with a settable sweep angle, color and stroke width
 * in dp. A fresh Paint is built on every draw. Because onDraw calls invalidate, the view redraws
 * continuously, so setAngle and setColorAndWidth take effect on the next frame without
 * invalidating themselves.
 */
package com.melnovio.netmaster.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.melnovio.netmaster.util.CommonUtils;

public class CircleView extends View {
    private int strokeWidth = 8;
    private Context context;
    private int angle = 0;
    private int color = Color.WHITE;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * 设置颜色和宽度
     */
    public void setColorAndWidth(int color, int width) {
        // The width is kept in dp and converted to pixels at draw time.
        this.color = color;
        strokeWidth = width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //创建画笔
        Paint paint = new Paint();
        paint.setStrokeWidth(CommonUtils.dpToPx(context, strokeWidth));
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setAntiAlias(true);//抗锯齿

        //            rect 椭圆形状的区域定义弧线的边界
        //          startAngle 弧开始的角度，以度为单位
        //            sweepAngle 从开始的弧度，以度为单位
        //          useCenter 如果这是真的，包括椭圆中心的弧，并关闭它。如果这是假的，只是一个开放的弧
        int startAngle = 270 - angle;
        // Android measures 0° at three o'clock, clockwise. Starting at 270 minus angle and
        // sweeping angle degrees always ends the arc at twelve o'clock. For example, angle 90 runs
        // from 180 (nine o'clock) clockwise to 270.
        int sweepAngle = angle;

        float w = paint.getStrokeWidth();
        // Insetting by half the stroke width keeps the stroke's outer edge inside the padding
        // instead of clipping it at the view's edge.
        RectF rectF = new RectF(w / 2 + getPaddingLeft(), w / 2 + getPaddingTop(), getWidth() - w / 2 - getPaddingRight(), getHeight() - w / 2 - getPaddingBottom());
        canvas.drawArc(rectF, startAngle, sweepAngle, false, paint);
        // Invalidating from onDraw schedules another frame, so drawing never stops while the view
        // is shown.
        invalidate();
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

}
