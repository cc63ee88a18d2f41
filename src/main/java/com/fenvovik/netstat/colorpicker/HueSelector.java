/*
 * Vertical hue bar. onSizeChanged paints a gradient through hueColors from top to bottom, and
 * onDraw places a marker at the y position of the stored color's hue. A touch turns its y position
 * into a color by interpolating the same stops in interpolateColor. That color is stored in
 * colorPaint, and colorPaint is handed to the listener. onMeasure sizes the view as a narrow bar
 * one sixth as wide as it is tall.
 */
package com.fenvovik.netstat.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class HueSelector extends View implements ColorSelector {
	private OnColorChangedListener 	listener=null;
	private final Paint 			colorPaint = new Paint();
	private Paint 					gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint 			borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * There are seven stops with red at both ends, so the bar covers the full hue circle, with hue
	 * falling from 360 at the top to 0 at the bottom.
	 */
	private final int[]				hueColors = { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF,
													0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };

	public HueSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		gradientPaint.setStyle(Paint.Style.FILL);
		borderPaint.setStrokeWidth(2);
		borderPaint.setColor(0xFFFFFFFF);
		borderPaint.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * The scaled difference is rounded, so for example a=0, b=255, p=0.5 gives round(127.5)=128.
	 */
	private int interpolateChannel(int a, int b, float p) {
		int diff = b-a;
		int interpolateddiff = Math.round(diff*p);
		return interpolateddiff+a;
	}
	
	private int interpolateColor(int[] colors, float p) {
		// A p at or beyond either end returns the end stop directly, which also keeps index+1
		// inside the array.
		if (p<=.0f) return colors[0];
		if (p>=1.f) return colors[colors.length-1];
		
		// This scales p into segment space. Seven colors give six segments, so p=0.25 becomes 1.5,
		// giving index 1 (magenta to blue) and t=0.5.
		p*=(colors.length-1);
		
		int index = (int)p;
		float t = p-index;
		
		int a = colors[index];
		int b = colors[index+1];
		
		// Channels are interpolated one at a time, reusing ca to ce as temporaries; at the end ca,
		// cb, cc and cd hold alpha, red, green and blue.
		int ca = Color.alpha(a);
		int cb = Color.alpha(b);
		ca = interpolateChannel(ca,cb,t);
		
		cb = Color.red(a);
		int cc = Color.red(b);
		cb = interpolateChannel(cb,cc,t);
		
		cc = Color.green(a);
		int cd = Color.green(b);
		cc = interpolateChannel(cc,cd,t);
		
		cd = Color.blue(a);
		int ce = Color.blue(b);
		cd = interpolateChannel(cd,ce,t);
		
		return Color.argb(ca, cb, cc, cd);
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth(), getHeight(), gradientPaint);
		float[] hsv = ColorConverter.toHsv(colorPaint.getColor());
		// The marker follows only the hue of the stored color; saturation, value and alpha do not
		// move it.
		float py = hueToY(hsv[0]);
		
		// The marker is a 12-pixel-tall band across the full width.
		canvas.drawRect(0,py-6, getWidth(), py+6, borderPaint);
		borderPaint.setColor(0xFF888888);
		canvas.drawRect(1,0,getWidth(),getHeight(), borderPaint);
		borderPaint.setColor(0xFFFFFFFF);
	}
	
	/**
	 * Hue 0 maps to the bottom edge and 360 to the top, matching the gradient stops. For example,
	 * hue 120 on a 300-pixel bar gives 300-100=200.
	 */
	private float hueToY(float h) {
		float height = getHeight();
		return height - ((h*height)/360.0f);
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	    int chartWidth = widthSize - 20;
	    int chartHeight = heightSize - 20;
	    
	    // The smaller available size, less 20 pixels, sets the scale for a 1:6 bar. For example,
	    // 720x1000 gives min(700,980)=700, so the bar is 100 wide by 600 tall.
	    int chartDimen = Math.min(chartWidth, chartHeight);
	    Log.d("HueSelector", " hue wnd " + chartWidth + "," 
	    		+ chartHeight);
	    setMeasuredDimension(chartDimen/7, chartDimen*6/7);
	  
	}
	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Null positions spread the seven stops evenly from y=0 to y=h, the same spacing
		// interpolateColor assumes.
		LinearGradient gradient = new LinearGradient(0, 0, 0, h, hueColors,
				   null, Shader.TileMode.CLAMP);
		
		gradientPaint.setShader(gradient);
		gradientPaint.setStrokeWidth(w);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			
			float y =event.getY();
			
			// frac runs from the top to the bottom, like the gradient. A negative frac is raised
			// to 0.001, and a frac of 1 or more is clamped inside interpolateColor.
			float frac =y/getHeight();
			if (frac < 0) frac = 0.001f;

			setColor(interpolateColor(hueColors, frac));
			
			// colorPaint now holds a fully saturated, full-value, opaque color taken from the
			// stops, which the listener combines with the other selectors' values.
			listener.onColorChanged(colorPaint);
			
			return true;
		}
		
		return false;
	}

	

	@Override
	public void setColor(int color) {
		// The color is stored only for onDraw's marker; the gradient does not depend on it.
		colorPaint.setColor(color);
	 
	}

	@Override
	public void setOnColorChangedListener(OnColorChangedListener listener) {
		
		this.listener = listener;
	}

	@Override
	public int computeColor(int color) {
		return 0;
	}
	
	@Override
	public int getColorAlpha() {
		return 0;
	}

}
