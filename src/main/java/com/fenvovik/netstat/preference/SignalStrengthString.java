package com.fenvovik.netstat.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvovik.netstat.NWService;
import com.fenvovik.netstat.R;

/**
 * A preference type that shows the actual string 
 * being sent to the widget as signal strength.
 */
public class SignalStrengthString extends Preference {

	int widgetLayoutId;

	/**
	 * Constructor to create a default uninitialized object.
	 * @param context
	 */
	public SignalStrengthString(Context context) {
		super(context);
	}


	/**
	 * Constructor invoked by Android.
     * @param context
     * @param attrs
     */
    public SignalStrengthString(Context context, AttributeSet attrs) {
    	this(context, attrs, android.R.attr.preferenceStyle);
    }
    
    
    /**
     * Constructor invoked by Android.
     * @param context
     * @param attrs
     * @param defStyle
     */
    public SignalStrengthString(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

	    // The widgetLayout attribute is matched by name, case-insensitively, and the last match
	    // wins.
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
        	((LinearLayout) view).setGravity(Gravity.CENTER_VERTICAL);
        }
        
        TextView tv = ((TextView) view.findViewById(R.id.SSString));
        
        String s = "";
        // Reading under the listener's lock keeps the loop consistent with writers that
        // synchronize on the same object. The text is a snapshot taken at bind time.
        synchronized (NWService.phoneStateListener.lock) {
			// Index 0 is skipped, so each line pairs index n (from 1 upward) with signalParts[n].
			for (int n=1;n<NWService.phoneStateListener.signalParts.length; n++) {
				s+="$$ESS:"+n+"$  "+NWService.phoneStateListener.signalParts[n]+"\n";
	        }
		}
        tv.setText(s);
        
        
        // The widget frame is widened to full width so the signal list spans the row.
        View widgetFrameView = view.findViewById(android.R.id.widget_frame);
        if (widgetFrameView != null)
        	widgetFrameView.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
    }

}
