package com.fenvovik.netstat;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/*
 * View that draws its content rotated by 90 degrees for vertical orientation
 */
public class VerticalTextView extends View {

	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.d("VTV", "VerticalTextView");

	}

	@Override
	protected void onDraw(Canvas canvas) {
		Log.d("VTV", "OnDraw");

		// save/restore confines the 90-degree rotation, which turns around the origin, to this
		// view's drawing.
		canvas.save();
		canvas.rotate(90);
		super.onDraw(canvas);

		canvas.restore();
	}
}
