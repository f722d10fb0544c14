/*
 * Draws a circular percentage indicator inside a RelativeLayout that exposes a handler object
 * through a getter. The nested CircleView paints a thin full ring and a thick arc that starts at
 * the top, with the arc's sweep proportional to percent. On each draw it moves percent one step
 * toward postPercent, writes the new value into a TextView and asks to be drawn again, so the arc
 * animates until both values match.
 */
package com.alrarix.ovey.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CirclePercentView extends RelativeLayout{

	private CircleViewHandler handler;
	
	public CircleViewHandler getCircleViewHandler(){
		return this.handler;
	}
	
	protected CirclePercentView() {
		super(null);
	}
	
	public class CircleViewHandler {
		
	}
	
	/*
	 * 功能：圆形百分比
	 */
	public static class CircleView extends View{
		
		/**
		 * Stroke widths in pixels: the thick value is for the percentage arc and the thin value is
		 * for the outline ring.
		 */
		private float strokeWidth;
		private float smallCircleStrokeWidth;
		private Paint paint;
		private RectF rectf;
		/**
		 * Canvas angles run clockwise from 3 o'clock, so -90 starts the arc at 12 o'clock.
		 */
		private int startAngle;
		/**
		 * The value currently drawn; postPercent is the target it steps toward.
		 */
		private int percent;
		private int postPercent;
		
		public CircleView(Context context) {
			super(context);
			
			this.strokeWidth = 30;
			this.smallCircleStrokeWidth = 5;
			this.paint = new Paint();
			this.rectf = new RectF();
			this.startAngle = -90;
			this.percent = 0;
			this.postPercent = 0;
			this.initialize();
		}
		
		public CircleView(Context context, AttributeSet attrs) {
			super(context, attrs);
			
			this.strokeWidth = 30;
			this.smallCircleStrokeWidth = 5;
			this.paint = new Paint();
			this.rectf = new RectF();
			this.startAngle = -90;
			this.percent = 0;
			this.postPercent = 0;
			this.initialize();
		}
		
		public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			
			this.strokeWidth = 30;
			this.smallCircleStrokeWidth = 5;
			this.paint = new Paint();
			this.rectf = new RectF();
			this.startAngle = -90;
			this.percent = 0;
			this.postPercent = 0;
			this.initialize();
		}
		
		/**
		 * One Paint serves both passes in onDraw, which resets the stroke width before each pass.
		 */
		private void initialize(){
			this.paint.setAntiAlias(true);
			this.paint.setStyle(Paint.Style.STROKE);
			this.paint.setColor(Color.argb(255,50,204,254));
			this.paint.setStrokeWidth(this.strokeWidth);
		}
		
		private TextView percentText;
		
		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			this.percentText = null;
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The stroke is centred on the path, so insetting by half its width keeps the ring
			// inside the view's bounds.
			this.rectf.set(this.smallCircleStrokeWidth/2,this.smallCircleStrokeWidth/2,this.getWidth() - this.smallCircleStrokeWidth/2,this.getHeight() - this.smallCircleStrokeWidth/2);
			this.paint.setStrokeWidth(this.smallCircleStrokeWidth);
			canvas.drawOval(this.rectf,this.paint);
			
			// For example, a percent of 25 gives 360*25/100 = 90, a quarter turn clockwise from
			// the top.
			int sweepAngle = (int)(360 * this.percent/100.00f);
			this.rectf.set(this.strokeWidth/2,this.strokeWidth/2,this.getWidth() - this.strokeWidth/2,this.getHeight() - this.strokeWidth/2);
			this.paint.setStrokeWidth(this.strokeWidth);
			canvas.drawArc(this.rectf, this.startAngle, sweepAngle, false, this.paint);
			// Each frame moves percent by one, and invalidate schedules the next frame, so a gap
			// of 40 takes 40 frames to close.
			if (this.postPercent != this.percent){
				if (this.postPercent > this.percent){
					this.percent++;
				} else{
					this.percent--;
				}
				this.percentText.setText(String.valueOf(this.percent));
				this.invalidate();
			}
		}
		
	}
	
	
	
}
