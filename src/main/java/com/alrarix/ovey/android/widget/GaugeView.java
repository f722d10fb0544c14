/*
 * Draws a half-circle gauge whose height is half its width. White tick marks labelled 130 to 70
 * run from the right end to the left end. A needle sits at the current percent, and a thick arc is
 * split near the needle into a white part on the 70 side and a coloured part on the 130 side.
 * setPercent restarts a posted Runnable that counts percent up from 70 to the target one step at a
 * time. Each step updates a TextView and redraws the gauge every 15 ms.
 */
package com.alrarix.ovey.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class GaugeView extends View {
	
	public GaugeView(Context context) {
		super(context);
	}
	
	public GaugeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GaugeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private Paint paint;
	/**
	 * The default of 100 places the needle straight up.
	 */
	private int percent = 100, color = 0xff2286b8;
	private Runnable countUp; // the running animation, stopped by the next setPercent
	// 扇形半径
    private float radius;
    // 留空白区域宽度
    private float padding;
    // 扇形所在圆心
    private float center;
    // 刻度线外边距和长度
    private float markingMargin;
    private float markingLength;
    
	@Override
	protected void onDraw(Canvas canvas) {
		this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setColor(Color.WHITE);	// 画笔颜色为白色
        this.radius = this.getWidth() * 0.4f;
        this.padding = this.getWidth() * 0.1f;
        // This comes to half the width, so the circle's centre lies on the bottom edge and only
        // the upper half is visible.
        this.center = this.radius + this.padding;
        // 刻度外边距和长度
        this.markingMargin = this.getWidth() * 0.032f;
        this.markingLength = this.getWidth() * 0.034f;

        this.paint.setStrokeWidth(this.getWidth() * 0.002f);
        // 绘制扇形弧上刻度
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setTextSize(this.getWidth() * 0.037f);
        // Math angles with y flipped: 0 degrees points right and 180 points left, and each percent
        // step is 3 degrees.
        this.drawMarking(canvas, 0, 130);
        this.drawMarking(canvas, 45, 115);
        this.drawMarking(canvas, 90, 100);
        this.drawMarking(canvas, 135, 85);
        this.drawMarking(canvas, 180, 70);
        // 绘制指针
        this.paint.setStrokeWidth(this.getWidth() * 0.005f);
        // These values are changed only for the needle. They are set again at the top of the next
        // onDraw, so the tick marks are not affected.
        this.markingMargin = this.getWidth() * 0.100f;
        this.markingLength = this.getWidth() * 0.127f;
        // The needle angle is (130 - percent) * 3. For example, 100 gives 90 degrees, which is
        // straight up.
        this.drawMarking(canvas, (130 - this.percent) * 3, 0);
        // 绘制扇形
        RectF rectF = new RectF();
        rectF.set(this.getWidth() * 0.1f, this.getWidth() * 0.1f, this.getWidth() * 0.9f, this.getWidth() * 0.9f);
        // STROKE is set only after the text labels, so those are drawn with the default fill
        // style.
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(this.getWidth() * 0.034f);
        // The white arc starts at 9 o'clock and sweeps clockwise. With a percent of 100 it sweeps
        // 87 degrees and stops just short of the top.
        canvas.drawArc(rectF, -180, (this.percent - 71) * 3, false, this.paint);
        this.paint.setColor(this.color);
        // The coloured arc starts at 3 o'clock and sweeps counter-clockwise. With a percent of 100
        // it sweeps -87 degrees, which leaves a 6-degree gap around the needle.
        canvas.drawArc(rectF, 0, (129 - this.percent) * (-3), false, this.paint);
	}
	
	// 画一个刻度线
    private void drawMarking(Canvas canvas, float degree, int percent) {
        float radian = (float) Math.toRadians(degree);
        float startX = (float) (this.center + (this.radius - this.markingMargin - this.markingLength) * Math.cos(radian));
        float startY = (float) (this.center - (this.radius - this.markingMargin - this.markingLength) * Math.sin(radian));
        float stopX = (float) (this.center + (this.radius - this.markingMargin) * Math.cos(radian));
        float stopY = (float) (this.center - (this.radius - this.markingMargin) * Math.sin(radian));
        canvas.drawLine(startX, startY, stopX, stopY, this.paint);
        // A label of 0 means no text, which is how the needle call draws only a line.
        if (percent != 0) {
            float textX = (float) (this.center + (this.radius + this.markingMargin + this.markingLength) * Math.cos(radian));
            float textY = (float) (this.center - (this.radius + this.markingMargin + this.markingLength / 2) * Math.sin(radian));
            canvas.drawText(String.valueOf(percent), textX, textY, this.paint);
        }
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The height spec is ignored, so a width of 600 gives a height of 300.
		this.setMeasuredDimension(width, width/2);	// 显示比为2:1
	}

	public int getPercent() {
		return this.percent;
	}

	public void setPercent(final int newPercent, final TextView tvRate) {
		this.percent = 70;	// 指定百分比初始化为70
		// Cancelling the previous count keeps two Runnables from both incrementing percent.
		removeCallbacks(countUp);
		post(countUp = new Runnable() {
			@Override
			public void run() {
				tvRate.setText(String.valueOf(GaugeView.this.percent));
				invalidate();
				// A target of 100 takes 30 steps of 15 ms. A target at or below 70 shows 70 and
				// stops.
				if (GaugeView.this.percent < newPercent) {
					GaugeView.this.percent++;		// 以后每次递增1%
					postDelayed(this, 15);			// 每次刷新间隔15毫秒
				}
			}
		});
	}

	public int getColor() {
		return this.color;
	}

	public void setColor(int color) {
		this.color = color;
	}
	
}
