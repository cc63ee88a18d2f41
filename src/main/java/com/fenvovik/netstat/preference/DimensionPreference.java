package com.fenvovik.netstat.preference;

import android.content.Context;
import android.preference.Preference;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenvovik.netstat.NWService;
import com.fenvovik.netstat.R;

/**
 * DimensionPreference is a {@link Preference} that allows for setting and storing dimensions.
 *
 */
public class DimensionPreference extends Preference implements View.OnClickListener {

	/**
	 * width and height start at 0 and hold the last values parsed by the text watchers.
	 */
	public int width;
	
	public int height;

	/**
	 * baseKey and index are derived from the key in onBindView, and the watchers use them to
	 * address stored values.
	 */
	String baseKey;
	
	int index;
	
	EditText widthField;

	EditText heightField;

	Context context;

	
	/**
	 * This is 0 for keys starting "pref_dim_p" and 1 for keys starting "pref_dim_l".
	 */
	int orientation = 0;
	
	int widgetLayoutId;
	

	/**
	 * Constructor to create a default uninitialized object.
	 * @param context
	 */
	public DimensionPreference(Context context) {
		super(context);
	}
	

	/**
	 * Constructor invoked by Android.
     * @param context
     * @param attrs
     */	
    public DimensionPreference(Context context, AttributeSet attrs) {
    	this(context, attrs, android.R.attr.preferenceStyle);
    }
    
    
    /**
     * Constructor invoked by Android.
     * @param context
     * @param attrs
     * @param defStyle
     */
    public DimensionPreference(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
		this.context = context;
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
     * Method invoked by Android at the time the view is displayed.
     */	
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        baseKey = getKey();
        Log.d("KEY:",baseKey);
        // Keys have the form prefix + "$" + number. For example, "pref_dim_p$3" gives index 3 and
        // baseKey "pref_dim_p". String.replace removes the literal text, with no regex. A key that
        // matches neither prefix keeps its full key as baseKey and leaves index unchanged.
        if (baseKey.indexOf("pref_dim_p")==0) {
        	index = Integer.parseInt(baseKey.replace("pref_dim_p$", ""));
        	baseKey = "pref_dim_p";
    		orientation = 0;
        } else if (baseKey.indexOf("pref_dim_l")==0) {
        	index = Integer.parseInt(baseKey.replace("pref_dim_l$", ""));
        	baseKey = "pref_dim_l";
    		orientation = 1;
        }
    	// The fields are filled after the watchers of a rebound or recycled row's last bind, kept in
    	// the field's tag, are taken off and before this bind's are attached, so setting the initial
    	// text does not write a value back.
    	widthField = (EditText) view.findViewById(R.id.pref_dim_width);
    	widthField.removeTextChangedListener((TextWatcher) widthField.getTag());
    	widthField.setText(""+width);
    	heightField = (EditText) view.findViewById(R.id.pref_dim_height);
    	heightField.removeTextChangedListener((TextWatcher) heightField.getTag());
    	heightField.setText(""+height);
    	TextWatcher widthWatcher = new DimensionWidthWatcher(this), heightWatcher = new DimensionHeightWatcher(this);
    	widthField.setTag(widthWatcher);
    	heightField.setTag(heightWatcher);
    	widthField.addTextChangedListener(widthWatcher);
    	heightField.addTextChangedListener(heightWatcher);

        // Set our custom views inside the layout
        if (view instanceof LinearLayout) {
        	((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
        	((LinearLayout) view).setGravity(Gravity.CENTER_VERTICAL);
        	 
        	DisplayMetrics dm = new DisplayMetrics();
        	WindowManager wm = (WindowManager) NWService.appContext.getSystemService(Context.WINDOW_SERVICE);
        	wm.getDefaultDisplay().getMetrics(dm);
        	Log.d("METRICS",""+dm.widthPixels+","+dm.density);
        	// Narrow screens get the width and height fields stacked
        	if ((float) dm.widthPixels / dm.density < 400f) {
        	Log.d("LAYOUT","VERTICAL");
        	((LinearLayout) view.findViewById(R.id.pref_dim_layout)).setOrientation(LinearLayout.VERTICAL);
        	}
        }
        
        // The widget frame is widened to full width so the dimension fields use the whole row.
        View widgetFrameView = view.findViewById(android.R.id.widget_frame);
        if (widgetFrameView != null)
        	widgetFrameView.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
    }

    /**
     * Override the onClick method to intercept the onClick() events going to our widget
     */
	@Override
	public void onClick(View v) {
	}

}
