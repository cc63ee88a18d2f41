/*
 * A plain dialog that, once created, sets its title and shows the dimension layout; nothing here
 * reads or stores values from that layout's fields.
 */
package com.fenvovik.netstat.preference;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;

import com.fenvovik.netstat.R;

/**
 * A class implementing a dimension picker dialog box for user interactions.
 *
 */
public class DimensionDialog extends Dialog{
	
    /**
     * The paint argument is neither stored nor read; only the context is passed on.
     */
    public DimensionDialog (Context context, Paint paint) {
        super(context);
    }
	
	@Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Select color");

        setContentView(R.layout.pref_dimension);
	}
}
