package com.fenvovik.netstat;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start: opens InfoA, places one widget of each size, feeds a signal reading and saves
 * each widget's picture (the bitmap set on wBackground) as target/widget-*.png.
 */
public class HomeScreen extends PhoneTestBase {

	@Test
	public void start() throws Exception {
		Robolectric.buildActivity(InfoA.class).setup();
		int[] ids = { place(NW1x1.class, R.layout.widget1x1), place(NW2x1.class, R.layout.widget2x1),
				place(NW4x1.class, R.layout.widget4x1) };
		deliverServiceStarts();
		radio.setSignalStrength(gsm(-75));
		redraw();
		String[] names = { "1x1", "2x1", "4x1" };
		for (int i = 0; i < ids.length; i++) {
			ImageView view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(ids[i]).findViewById(R.id.wBackground);
			File png = new File("target/widget-" + names[i] + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				((BitmapDrawable) view.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("saved " + png.getAbsolutePath());
		}
	}
}
