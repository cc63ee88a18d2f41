package com.fenvovik.netstat.preference;

import android.content.SharedPreferences;
import android.graphics.Paint;

import com.fenvovik.netstat.R;
import com.fenvovik.netstat.colorpicker.OnColorChangedListener;

/**
 * This class implements a callback handler, to be invoked by the
 * {@link com.fenvovik.netstat.colorpicker.PickerDialog} when the user updates a color.
 * Simply put, it stores the new color values selected in the 
 * preference. 
 */
class ColorPreferenceListener implements OnColorChangedListener {
    final ColorPreference preference;
    /**
     * colorId is the id of the view that opened the picker, either color1 or color2.
     */
    final int colorId;
    
    ColorPreferenceListener(ColorPreference pref, int id) {
        preference = pref;
        colorId = id;
    }
    
    /**
     * Callback to be invoked when a new color has been selected.
     * <p>
     * The color is applied to the view from which the user had invoked
     * the dialog box, and stored accordingly.
     * </p>
     */
    @Override
	public void onColorChanged(Paint paint) {
        // This needs the preference to be attached to SharedPreferences, otherwise
        // getSharedPreferences returns null.
        SharedPreferences.Editor editor = preference.getSharedPreferences().edit();
        if (colorId == R.id.color1) {
        	// The picker's Paint object replaces the field itself, rather than only having its
        	// color copied in.
        	preference.paint1 = paint;
        	// As in onBindView, the text layout colors the text and the others color the
        	// background.
        	if (preference.widgetLayoutId == R.layout.colorpref_text) {
            	preference.colorView1.setTextColor(preference.paint1.getColor()); 
        	} else {
            	preference.colorView1.setBackgroundColor(preference.paint1.getColor()); 
        	}
        	preference.colorView1.invalidate();
        } else if (colorId == R.id.color2) {
        	preference.paint2 = paint;
        	preference.colorView2.setBackgroundColor(preference.paint2.getColor()); 
        	preference.colorView2.invalidate();
        }
        // This writes the format that setColorsFromString reads: signed decimal ints, with two
        // joined by ':' for dual. For example, opaque black is stored as "-16777216".
        switch (preference.widgetLayoutId) {
			case R.layout.colorpref_dual:
		        editor.putString(preference.getKey(), ""+preference.paint1.getColor()+":"+preference.paint2.getColor());		
				break;
    		case R.layout.colorpref_bkg:
    		case R.layout.colorpref_text:
		        editor.putString(preference.getKey(), ""+preference.paint1.getColor());		
		        break;
    	}

        // commit writes synchronously. For an unknown layout, nothing was put, so nothing changes.
        editor.commit();
	}
}
