/*
 * Dialog hosting the hue, saturation and alpha selectors, a preview swatch and a hex text field.
 * All of them act on paint, a working copy of the initial paint. onCreate gives each selector a
 * listener that keeps the others, the text and the preview in step. It also attaches a watcher
 * that applies typed colors. Clicking the preview hands paint to the caller's listener.
 */
package com.fenvovik.netstat.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.EditText;

import com.fenvovik.netstat.R;

public class PickerDialog extends Dialog {

	OnColorChangedListener listener;
    /**
     * This is a working copy of init: the preview draws this object directly, and the listeners
     * and text watcher change it in place.
     */
    final Paint paint;
    EditText colorText;
    
    public PickerDialog(Context context, OnColorChangedListener listener, Paint init) {
        super(context);

        this.listener = listener;
        paint = new Paint(init);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState); 
    	setTitle("Select color");
    	setContentView(R.layout.color_picker);
    	
        PreviewView p = (PreviewView) findViewById(R.id.preview_new);
        // The preview keeps this same Paint, so later setColor calls on it show once the preview
        // is invalidated.
        p.setPaint(paint);
        
        // The alpha selector is set up first because the saturation and hue listeners need a
        // reference to it.
        ColorSelector a = (ColorSelector) findViewById(R.id.alphaselector);
        a.setColor(paint.getColor());
        a.setOnColorChangedListener(new PreviewColorListener(this,p));
        
        ColorSelector s = (ColorSelector) findViewById(R.id.saturationselector);
        s.setOnColorChangedListener(new SaturationColorListener(this, a, p));
        s.setColor(paint.getColor());
        
        ColorSelector h = (ColorSelector) findViewById(R.id.hueselector);
        h.setOnColorChangedListener(new HueColorListener(this,s, a, p));
        h.setColor(paint.getColor());
        
        p = (PreviewView) findViewById(R.id.preview_new);
        p.setOnClickListener(new PreviewClickListener(this));
        
        colorText = (EditText)findViewById(R.id.colorText);
        // The text is set before the watcher is attached, so this initial value does not reach the
        // watcher.
        colorText.setText("#" + String.format("%08X",paint.getColor()));
        
        colorText.addTextChangedListener(new ColorTextWatcher(this,s,a,h,p));
    }

    
}
