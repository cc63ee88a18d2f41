package com.fenvovik.netstat.preference;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.fenvovik.netstat.MarketActivity;

/**
 * A preference type that opens the {@link MarketActivity}.
 *
 */
public class MarketPreference extends Preference implements View.OnClickListener {

	int widgetLayoutId;
	

	/**
	 * Constructor to create a default uninitialized object.
	 * @param context
	 */
	public MarketPreference(Context context) {
		super(context);
	}


	/**
	 * Constructor invoked by Android.
     * @param context
     * @param attrs
     */
    public MarketPreference(Context context, AttributeSet attrs) {
    	this(context, attrs, android.R.attr.preferenceStyle);
		// The intent is set only when the preference is inflated from XML. A preference built with
		// the one-argument constructor opens nothing.
		setIntent(new Intent(context, MarketActivity.class));
    }
    
    
    /**
     * Constructor invoked by Android.
     * @param context
     * @param attrs
     * @param defStyle
     */
    public MarketPreference(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

	    // The widgetLayout attribute is matched by name, case-insensitively, and stays 0 if
	    // absent.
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

        // Set our custom views inside the layout
        if (view instanceof LinearLayout) {
        	((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
        	((LinearLayout) view).setGravity(Gravity.CENTER);  
        }
        
        // The widget frame is widened to full width so the custom layout spans the row.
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
