/*
 * Swatch that fills its bounds with the Paint it was given and outlines them in gray. Because it
 * holds the caller's Paint object, changes to that paint appear on the next draw.
 */
package com.fenvovik.netstat.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PreviewView extends View {
	private Paint paint = new Paint();
	private final Paint borderPaint = new Paint();
	
	public PreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		borderPaint.setColor(0xFF888888);
		borderPaint.setStrokeWidth(2);
		borderPaint.setStyle(Paint.Style.STROKE);

	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		int width = getWidth();
		int height = getHeight();
		
		canvas.drawRect(0,0,width,height, paint);
		canvas.drawRect(0,0, width, height,borderPaint);
	}
	
	public void setPaint(Paint newPaint) {
		// Only a reference is kept, which is how edits the dialog makes to its paint reach this
		// view.
		this.paint = newPaint; 
		invalidate();
	}

}
