package com.fenvovik.netstat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Paints the signal level indicator of one widget: seven rising bars, of which the first "level"
 * are filled. The bar colours run from the start to the end colour of pref_sgnlcolor.
 */
class SignalIconPainter {
	final WidgetState state;
	/**
	 * One picture per signal level, 0 to 7; empty while the indicator is off.
	 */
	Bitmap[] icons = new Bitmap[8];

	SignalIconPainter(WidgetState state) {
		this.state = state;
	}

	/**
	 * Repaints the eight pictures. A width or height from $$WSZ is in pixels and the other side
	 * keeps the layout's proportions; with both 0 the layout's default size is scaled by density.
	 */
	void update(int layoutId, Context context, int colorStart, int colorEnd, int padX, int padY, boolean enabled, int width, int height) {
		icons = new Bitmap[8];
		if (!enabled) return;

		int w = 94, h = 62; // widget4x1: left of the text
		if (layoutId == R.layout.widget1x1) {
			w = 58; h = 34; // below the text
		} else if (layoutId == R.layout.widget2x1) {
			w = 64; h = 62;
		}
		float scale = context.getResources().getDisplayMetrics().density;
		if (width > 0) {
			height = width * h / w;
		} else if (height > 0) {
			width = height * w / h;
		} else {
			width = (int) (w * scale);
			height = (int) (h * scale);
		}

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(Math.max(1f, scale));
		float step = (width - padX) / 7f;
		for (int level = 0; level < 8; level++) {
			icons[level] = Bitmap.createBitmap(width, height, state.bitmapConfig);
			Canvas canvas = new Canvas(icons[level]);
			for (int bar = 0; bar < 7; bar++) {
				paint.setColor(blend(colorStart, colorEnd, bar / 6f));
				// Bars below the level are filled, the rest only outlined
				paint.setStyle(bar < level ? Paint.Style.FILL : Paint.Style.STROKE);
				float top = padY + (height - padY) * (6 - bar) / 7f;
				canvas.drawRect(padX + bar * step + 1, top + 1, padX + (bar + 1) * step - step / 4, height - 1, paint);
			}
		}
	}

	Bitmap getIcon(int level) {
		return icons[level];
	}

	private static int blend(int from, int to, float t) {
		return Color.argb(mix(Color.alpha(from), Color.alpha(to), t), mix(Color.red(from), Color.red(to), t),
				mix(Color.green(from), Color.green(to), t), mix(Color.blue(from), Color.blue(to), t));
	}

	private static int mix(int a, int b, float t) {
		return Math.round(a + (b - a) * t);
	}
}
