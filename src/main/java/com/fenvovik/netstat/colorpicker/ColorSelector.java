/*
 * Contract for the picker's selector views, which the listeners both query and update.
 */
package com.fenvovik.netstat.colorpicker;

public interface ColorSelector  {

	public void setOnColorChangedListener(OnColorChangedListener listener);
	public void setColor(int color);
	public int computeColor(int color);
	public int getColorAlpha();
}
