/*
 * Horizontal alpha strip for the color picker. It shows the current hue, saturation and value from
 * opaque at the left edge to transparent at the right. A touch maps its x position to an alpha,
 * stores the resulting color in paint and hands that paint to the listener. setColor stores a new
 * color and its HSV, then rebuilds the gradient; onDraw places a marker from the stored alpha.
 */
package com.fenvovik.netstat.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AlphaSelector extends View implements ColorSelector {
	private OnColorChangedListener 	listener=null;
	private final Paint 			paint = new Paint();
	/**
	 * Hue, saturation and value of the last color given to setColor; both the gradient and touch
	 * colors are built from these with a varying alpha.
	 */
	private float[]					hsv = new float[3];
	private Paint 					gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint 			borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	
	public AlphaSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		gradientPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2);
		borderPaint.setColor(0xFFFFFFFF);
		borderPaint.setStyle(Paint.Style.STROKE);
	}
	
	private void updateGradient(int width, int height) {
		
		int startcolor = Color.HSVToColor(0xFF,hsv);
		int endcolor = Color.HSVToColor(0x00,hsv);
		LinearGradient gradient = new LinearGradient(0, 0, width, 0, startcolor,
				   endcolor, Shader.TileMode.CLAMP);
		
		gradientPaint.setShader(gradient);
		gradientPaint.setStrokeWidth(height);
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth(), getHeight(), gradientPaint);
		// This is the inverse of the touch mapping: alpha 255 puts the marker at x=0 and alpha 0
		// at the right edge. For example, alpha 51 on a 200-pixel strip gives (1-0.2)*200=160.
		float x = (1-paint.getAlpha()/255.0f)*getWidth();
		RectF rf = new RectF();
		// The marker is 12 pixels wide, centred on x, and spans the full height.
		rf.left = x-6; rf.right = x+6; 
		rf.top = 0; rf.bottom=getHeight();
		
		canvas.drawRect(rf, borderPaint);
		// The border paint is switched to gray for the outline and then back to white, so the next
		// marker is drawn white again.
		borderPaint.setColor(0xFF888888);
		canvas.drawRect(0,0,getWidth(),getHeight(), borderPaint);
		borderPaint.setColor(0xFFFFFFFF);
		
	}
	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The gradient spans the view width, so it must be rebuilt whenever the size changes.
		updateGradient(w, h);	
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			
			float x = event.getX();
			
			x = Math.max(0,Math.min(getWidth(), x));
			
			// x=0 gives alpha 255 and x=width gives 0. For example, x=100 on a 200-pixel strip
			// gives (1-0.5)*255=127.5, which truncates to 127.
			int alpha = (int) ((1-x/(float)getWidth())*255.0f);
			paint.setColor(Color.HSVToColor(alpha, hsv));
			
			// The listener receives this view's own paint object, so any change it makes to it
			// alters this selector's stored alpha and color.
			listener.onColorChanged(paint);
			
			invalidate();
			
			return true;
		}
		
		return false;
	}

	
	@Override
	public void setColor(int color) {
		paint.setColor(color);
		hsv = ColorConverter.toHsv(color);
		// If this is called before layout the size is zero, and onSizeChanged rebuilds the
		// gradient once real dimensions are known.
		updateGradient(getWidth(),getHeight()); 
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
		// Alpha of the last touched or set color; the picker's listeners read it to apply to
		// colors from the other selectors.
		return paint.getAlpha();
	}
}
