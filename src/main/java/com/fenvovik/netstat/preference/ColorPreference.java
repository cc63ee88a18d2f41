package com.fenvovik.netstat.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvovik.netstat.R;
import com.fenvovik.netstat.colorpicker.PickerDialog;

/**
 * ColorPreference is a {@link Preference} that allows for setting and storing colors.
 * <p>
 * The preference can be used in two modes:
 * <li> A dual color preference, which allows the user to set two colors independently.
 * The colors are stored separated by a ':'
 * <li> A single color preference, which allows the user to set a color.
 * The color is a long value.
 * </p>
 * The type of color preference is indicated in the Xml, by adding a
 * android:widgetLayout = any of the color choosers.
 */
public class ColorPreference extends Preference implements View.OnClickListener {

	/**
	 * paint1 holds the first or only color and paint2 holds the second, which only the dual layout
	 * uses. ColorPreferenceListener replaces these objects directly when a color is picked.
	 */
	Paint paint1 = new Paint(), paint2 = new Paint();
	TextView colorView1, colorView2;
	/**
	 * This is the layout resource read from the widgetLayout XML attribute, or the dual layout for
	 * a preference made in code, and it selects how values are parsed, shown and stored. It stays 0
	 * when the XML attribute is absent, so no switch case matches.
	 */
	int widgetLayoutId;
	
	
	/**
	 * Constructor to create a default uninitialized object.
	 * @param context
	 */
	public ColorPreference(Context context) {
		super(context);
		widgetLayoutId = R.layout.colorpref_dual;
		setWidgetLayoutResource(widgetLayoutId);
	}
	

	/**
	 * Constructor invoked by Android.
     * @param context
     * @param attrs
     */	
    public ColorPreference(Context context, AttributeSet attrs) {
    	// Delegates with the platform preference style so that the three-argument constructor
    	// scans the attributes.
    	this(context, attrs, android.R.attr.preferenceStyle);
    }
    
    
    /**
     * Constructor invoked by Android.
     * @param context
     * @param attrs
     * @param defStyle
     */
    public ColorPreference(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

	    // Attribute names are matched case-insensitively, and if the name appears more than once
	    // the last match wins.
	    for (int i = 0; i < attrs.getAttributeCount(); i++)
	    {
	      String attr = attrs.getAttributeName(i);
	      if (attr.equalsIgnoreCase("widgetLayout")) {
	    	  widgetLayoutId = attrs.getAttributeResourceValue(i, 0);
	      }
	    }
	    setWidgetLayoutResource(widgetLayoutId);
    }

    
    /**
     * Method to actually set the colors in the preference, based on a stored string.
     * The string may have one or two colors, depending on the color preference type.
     * <p>
     * This should only be used when initializing a stored value.
     * To change the colors, the user should be allowed to interact with the UI.
     * </p>
     * @param colors
     */
    public void setColorsFromString(String colors) {    	
    	// Dual layout expects "c1:c2" and needs both parts, otherwise cs[1] throws. The other
    	// layouts expect one number. Values are parsed as long and cast to int, so 4278190080 and
    	// -16777216 both give the color 0xff000000.
    	switch (widgetLayoutId) {
    		case R.layout.colorpref_dual:
    	    	String[] cs = colors.split(":");
    	    	paint1.setColor((int) Long.parseLong(cs[0]));
    	    	paint2.setColor((int) Long.parseLong(cs[1]));
    	    	break;
    		case R.layout.colorpref_bkg:
    		case R.layout.colorpref_text:
    	    	paint1.setColor((int) Long.parseLong(colors));
    	    	break;
    	}
    }
    /**
     * Method invoked by Android at the time the view is displayed.
     */	
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Set our custom views inside the layout
        if (view instanceof LinearLayout)
        	((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
        
        // Stretching the widget frame to full width lets the color views span the row under the
        // title.
        View widgetFrameView = view.findViewById(android.R.id.widget_frame);
        if (widgetFrameView != null)
        	widgetFrameView.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;

        // The views are kept in fields so that ColorPreferenceListener can repaint them after the
        // picker closes. The text layout applies the color to the text, and the others to the
        // background.
        switch (widgetLayoutId) {
        	case R.layout.colorpref_dual:
        		colorView1 = (TextView) view.findViewById(R.id.color1);
		    	colorView1.setOnClickListener(this);
		    	colorView1.setBackgroundColor(paint1.getColor());
        		colorView2 = (TextView) view.findViewById(R.id.color2);
		    	colorView2.setOnClickListener(this);
		    	colorView2.setBackgroundColor(paint2.getColor());
		    	break;
        	case R.layout.colorpref_bkg:
        		colorView1 = (TextView) view.findViewById(R.id.color1);
		    	colorView1.setOnClickListener(this);
		    	colorView1.setBackgroundColor(paint1.getColor());
		    	break;
        	case R.layout.colorpref_text:
        		colorView1 = (TextView) view.findViewById(R.id.color1);
		    	colorView1.setOnClickListener(this);		    	
		    	colorView1.setTextColor(paint1.getColor());
		    	break;
        }
    }

    /**
     * Override the onClick method to intercept the onClick() events going to our widget
     */
	@Override
	public void onClick(View v) {
		int id = v.getId();

		// For an id other than color1 or color2, the picker gets a fresh Paint.
		Paint t = new Paint();
		if (id == R.id.color1) {
			t = paint1;
		} else if (id == R.id.color2) {
			t = paint2;
		}

	    // The listener keeps the clicked view id so it knows which of the two colors to replace.
	    PickerDialog dlg = new PickerDialog(getContext(), new ColorPreferenceListener(this, id), t);
	    dlg.show();
		
	}
	
	
	/**
	 * Reads the default value attribute; the parsed value is not used and a fixed value is returned.
	 */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
    	String cs[] = a.getString(index).split(":");
    	return 10;
     }
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    }
}
