package com.fenvovik.netstat.preference;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvovik.netstat.NWService;
import com.fenvovik.netstat.R;

/**
 * A preference type that can indicate if the related IPTester app is installed or not.
 *
 */
public class IPTesterPreference extends Preference implements View.OnClickListener {

	int widgetLayoutId;
	

	/**
	 * Constructor to create a default uninitialized object.
	 * @param context
	 */
	public IPTesterPreference(Context context) {
		super(context);
	}


	/**
	 * Constructor invoked by Android.
     * @param context
     * @param attrs
     */
    public IPTesterPreference(Context context, AttributeSet attrs) {
    	this(context, attrs, android.R.attr.preferenceStyle);
		boolean installed = false;
		// Detection starts the other app's service by explicit class name. If it is missing,
		// startService returns null and toString throws, which leaves installed false. If the app
		// is present, this call really starts its service.
		try {
			Intent i = new Intent();
			i.setClassName("com.fenvovik.iptester", "com.fenvovik.iptester.GetIp");
			NWService.appContext.startService(i).toString();
			installed = true;
		} catch (Exception e) {
		}
		// Only when the app is missing does clicking the preference open its store listing.
		if (!installed)
	    	setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.fenvovik.iptester")));
    }
    
    
    /**
     * Constructor invoked by Android.
     * @param context
     * @param attrs
     * @param defStyle
     */
    public IPTesterPreference(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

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
        
		// The check is repeated at bind time, so an install made after construction is shown on
		// the next bind.
		boolean installed = false;
		try {
			Intent i = new Intent();
			i.setClassName("com.fenvovik.iptester", "com.fenvovik.iptester.GetIp");
			NWService.appContext.startService(i).toString();
			installed = true;
		} catch (Exception e) {
		}



        // Set our custom views inside the layout
        if (view instanceof LinearLayout) {
        	((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
        	((LinearLayout) view).setGravity(Gravity.CENTER);  
        }
        
        View widgetFrameView = view.findViewById(android.R.id.widget_frame);
        if (widgetFrameView != null)
        	widgetFrameView.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        
        // Addresses are shown only when the app is present. The values are read from NWService at
        // bind time and are not refreshed afterwards. The $$…$ tokens are kept exactly as written.
        if (installed) {
        	TextView ms = ((TextView) view.findViewById(R.id.ipmodulestate));
	    	ms.setText("INSTALLED");
	    	// ARGB: opaque green.
	    	ms.setTextColor(0xff00ff00);
	    	TextView it = ((TextView) view.findViewById(R.id.ipmtext));	    	
	    	it.setText("$$IP4$ "+NWService.ip4+"\n"+
	    			"$$IP4HOST$ "+NWService.ip4Host+"\n"+
	    			"$$IP6$ "+NWService.ip6+"\n"+
	    			"$$IP6HOST$ "+NWService.ip6Host);

	    	it.setGravity(Gravity.LEFT);
        }

    }

    /**
     * Override the onClick method to intercept the onClick() events going to our widget
     */
	@Override
	public void onClick(View v) {
	}
	
}
