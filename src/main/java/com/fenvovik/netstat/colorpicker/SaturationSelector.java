/*
 * Saturation and value square for the current hue. Saturation runs from left to right and value
 * falls from top to bottom. A touch stores its saturation and value and reports an opaque color
 * built from them. setColor takes only the hue from a color and rebuilds the shader. computeColor
 * joins another color's hue with the stored saturation and value, which is how the hue listener
 * keeps the last touched point.
 */
package com.fenvovik.netstat.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SaturationSelector extends View implements ColorSelector {
	
	private OnColorChangedListener 	listener=null;
	private final Paint 			colorPaint = new Paint();
	private final Paint 			saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint 			markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Current hue plus the saturation and value of the last touch. setColor updates only the hue,
	 * so computeColor keeps the last touched saturation and value, which start at 1 and 1.
	 */
	private float					hue = 0.0f;
	private float					saturation = 1.0f;
	private float					value = 1.0f;
	
	public SaturationSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		saturationPaint.setStyle(Paint.Style.STROKE);
		saturationPaint.setStrokeWidth(0);
		markerPaint.setStyle(Paint.Style.STROKE);
		markerPaint.setStrokeWidth(2);
		markerPaint.setColor(0xFFFFFFFF);
		
	}

	private void updateShader(int w, int h) {
				
		// The value gradient runs from white at the top to black at the bottom.
		LinearGradient valGradient = new LinearGradient(0.f, 0.f, 0.f, h,
				0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
		
		float[] hsv = {hue, 1.0f, 1.0f};
		int hardColor = Color.HSVToColor(hsv);
		// The saturation gradient runs from white on the left to the fully saturated hue on the
		// right.
		LinearGradient satGradient = new LinearGradient(0.f, 0.f, w, 0.f,
				   0xFFFFFFFF, hardColor, Shader.TileMode.CLAMP);
		
		// Multiplying the two gives white at the top left, the pure hue at the top right, and
		// black along the whole bottom edge.
		ComposeShader cs = new ComposeShader(valGradient, satGradient, PorterDuff.Mode.MULTIPLY);
		
		saturationPaint.setShader(cs);
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// drawPaint fills the whole canvas with the composed shader.
		canvas.drawPaint(saturationPaint);
		
		float hsv[] = ColorConverter.toHsv(colorPaint.getColor());
		// The marker sits at saturation along x and inverted value along y. For example, S=0.5 and
		// V=0.25 on a 400x400 square give (200, 300).
		float px=hsv[1]*getWidth();
		float py=(1.0f-hsv[2])*getHeight();
		markerPaint.setColor(0xFF888888);
		canvas.drawRect(0,0,getWidth(), getHeight(), markerPaint);
		markerPaint.setColor(0xFFFFFFFF);
		canvas.drawCircle(px,py,8,markerPaint);
	}
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	    int chartWidth = widthSize - 20;
	    int chartHeight = heightSize - 20;
	    
	    int chartDimen = Math.min(chartWidth, chartHeight);
	    // The side of the square is 6/7 of the smaller available size less 20. For example,
	    // 720x1000 gives 700*6/7=600, the same height the hue bar takes from equal specs.
	    chartDimen = chartDimen*6/7;
	    setMeasuredDimension(chartDimen, chartDimen);
	  
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		updateShader(w, h);
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			
			float x =event.getX();
			float y =event.getY();
			
			// fracx maps the left edge to saturation 0 and the right edge to 1.
			float fracx =x/getWidth(); 
			float fracy = 1.0f-y/getHeight();
			// Value is kept at 0.01 or more. For example, a touch at the bottom edge gives
			// 1-400/400=0, which is raised to 0.01.
			if (fracy<=.01) fracy = 0.01f;
			saturation=fracx;
			value=fracy;
			// The reported color is opaque; in PickerDialog the attached listener then swaps in
			// the alpha selector's alpha.
			colorPaint.setColor(Color.HSVToColor(0xFF,
					new float[] {hue,fracx,fracy}));
			
			listener.onColorChanged(colorPaint);
			
			invalidate();
			return true;
		}
		
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.fenvovik.netstat.colorpicker.ColorSelector#setColor(int)
	 */
	@Override
	public void setColor(int color) {
		colorPaint.setColor(color);
		hue = ColorConverter.toHsv(color)[0];
		// If this is called before layout the size is zero, and onSizeChanged rebuilds the shader
		// once real dimensions are known.
		updateShader(getWidth(), getHeight()); 
	}

	/*
	 * (non-Javadoc)
	 * @see com.fenvovik.netstat.colorpicker.ColorSelector#setOnColorChangedListener(com.fenvovik.netstat.colorpicker.OnColorChangedListener)
	 */
	@Override
	public void setOnColorChangedListener(OnColorChangedListener listener) {
		
		this.listener = listener;
	}
	
	/* (non-Javadoc)
	 * @see com.fenvovik.netstat.colorpicker.ColorSelector#computeColor(int)
	 */
	@Override
	public int computeColor(int color) {
		
		// Only the hue of color is used, together with the stored saturation and value, and the
		// result is always opaque.
		return Color.HSVToColor(0xFF, new float[] 
				{ColorConverter.toHsv(color)[0],saturation,value});
	}
	
	@Override
	public int getColorAlpha() {
		return 0;
	}

}
