package com.fenvovik.netstat.colorpicker;

import android.graphics.Color;

public class ColorConverter {

	/**
	 * Hue (0..360), saturation and value (0..1) of an ARGB color; alpha is dropped.
	 */
	public static float[] toHsv(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		return hsv;
	}
}
