package com.fenvovik.netstat;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;

/**
 * Drawing state of one widget, kept by NWService for the widget's id.
 */
public class WidgetState {
	int widgetId;
	int layoutId;
	boolean prefsChanged;

	// Offscreen bitmaps: the background (rounded rectangle) and the frame drawn over it
	Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
	/**
	 * 0 means the default size of the layout; set by the $$WSZ token.
	 */
	int bitmapWidth, bitmapHeight;
	Bitmap background, frameBitmap;
	SignalIconPainter iconPainter = new SignalIconPainter(this);

	int backgroundColor, strokeColor, textColor;
	int fontSize, templateFontSize;
	int lacMode, cidMode;
	String lacText = "", cidText = "", infoText = "";
	boolean useTemplate;
	String templateText0 = "", templateText1 = "";

	boolean showIndicator;
	int signalColorStart, signalColorEnd;

	boolean signalNotifyEnabled, signalNotifyLargeIcon, signalNotifyShown;
	String signalNotifyTemplate = "";
	int signalNotifyFontSize, signalNotifyTextColor;
	int signalNotifyLevel = -1;
	Bitmap signalNotifyIcon;
	Intent signalNotifyIntent;
	PendingIntent signalNotifyPendingIntent;

	boolean networkNotifyEnabled, networkNotifyLargeIcon, networkNotifyShown;
	String networkNotifyTemplate = "";
	int networkNotifyFontSize, networkNotifyTextColor;
	int networkNotifyColorScheme;
	/**
	 * Network type the network notification was last shown for; -1 forces a repost.
	 */
	int networkNotifyType = -1;
	Intent networkNotifyIntent;
	PendingIntent networkNotifyPendingIntent;

	Intent clickIntent;
	PendingIntent clickPendingIntent;
}
