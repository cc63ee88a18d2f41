/*
 * Runs a background service that gathers cell network, signal, battery, memory, storage and
 * address data into static fields, and renders home-screen widgets and status-bar notifications
 * from that data. onStart records the application context and, when asked to update all, queues
 * the ids of every widget placed for the three provider classes. On its first call it also
 * registers the listeners and receivers and starts a worker thread; later calls interrupt that
 * thread so it runs a pass sooner. Each worker pass, under the shared lock, refreshes network and
 * memory figures and then drains the pending-id queue, drawing each widget from its WidgetState.
 * Drawing loads per-widget preferences when flagged, expands $$...$ tokens in user templates,
 * paints text over a cached rounded background bitmap and hands the result to the widget manager.
 */
package com.fenvovik.netstat;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

/**
 * All shared data lives in static fields, so every instance created by the system works on the
 * same state. The Runnable side is the worker loop in run(), started once from onStart.
 */
public class NWService extends Service implements Runnable {
	/**
	 * lock serializes queueWidgets, refreshWidget's reload, the first-start setup in onStart, and
	 * each processing pass of the main thread.
	 */
	private static Object lock=new Object();
	/**
	 * Set under lock the first time onStart runs, so initServices and the worker thread start only
	 * once per process.
	 */
	private static boolean started=false;
	/**
	 * Raw queue of Integer widget ids waiting to be drawn; queueWidgets keeps each id at most
	 * once, and processPendingWidgets empties it on every worker pass.
	 */
	private static Queue pendingWidgetIds=new LinkedList();
	/**
	 * Set at the start of each onStart; the static helpers use it for resources, system services
	 * and preferences, so they need onStart to have run first.
	 */
	public static Context appContext=null;
	static BatteryReceiver batteryReceiver=null;
	static TelephonyManager telephonyManager=null;
	static IPReceiver ipReceiver=null;
	static PowerManager powerManager;
	public static PhoneStateL phoneStateListener = null;
	
	private static Thread mainThread=null;

	
	static String simOperator;
	static String simOperatorName;
	static String subscriberId;

	/**
	 * Name from phoneTypeNames with a trailing space appended, so templates and the 4x1 text can
	 * place the network type straight after it.
	 */
	static String phoneType;

	static String versionName;
	/**
	 * densityDpi/160, e.g. 1.5 on a 240 dpi screen; every pixel offset and font size in drawWidget
	 * is multiplied by it.
	 */
	static float scale;

	/**
	 * networkOperatorName starts as "" because drawWidget reads its length before any telephony
	 * data may have been read.
	 */
	static String networkOperator,networkOperatorName="",networkTypeName;
	/**
	 * lac and cellId are -1 when the GSM cell id is negative; updateCellStrings then shows "-" for
	 * both.
	 */
	static int cellId, lac, cdmaSystemId, cdmaBaseStationId, cdmaNetworkId;
	static int networkType;
	/**
	 * Indexed directly by TelephonyManager.getNetworkType() codes 0 to 15 (1 GPRS ... 13 LTE, 15
	 * HSPA+), so the order must match those constants.
	 */
	static String[] networkTypeNames={"NONE","GPRS","EDGE","UMTS","CDMA","EVDO_0","EVDO_A","1xRTT","HSDPA","HSUPA","HSPA","IDEN","EVDO_B","LTE","EHRPD","HSPA+"};
	/**
	 * Notification small icons in the same index order as networkTypeNames; colour scheme 0 picks
	 * this table.
	 */
	static int[] networkIconsPrimary={R.drawable.nww_unknown,R.drawable.nww_gprs,R.drawable.nww_edge,R.drawable.nww_umts,
                                        R.drawable.nww_cdma,R.drawable.nww_evdo0,R.drawable.nww_evdoa,R.drawable.nww_1xrtt,
                                        R.drawable.nww_hsdpa,R.drawable.nww_hsupa,R.drawable.nww_hspa,R.drawable.nww_iden,
                                        R.drawable.nww_evdob,R.drawable.nww_lte,R.drawable.nww_ehrdp,R.drawable.nww_hspapls};
	/**
	 * Colour scheme 1 table, same index order as networkTypeNames.
	 */
	static int[] networkIconsSecondary={R.drawable.nwb_unknown,R.drawable.nwb_gprs,R.drawable.nwb_edge,R.drawable.nwb_umts,
        R.drawable.nwb_cdma,R.drawable.nwb_evdo0,R.drawable.nwb_evdoa,R.drawable.nwb_1xrtt,
        R.drawable.nwb_hsdpa,R.drawable.nwb_hsupa,R.drawable.nwb_hspa,R.drawable.nwb_iden,
        R.drawable.nwb_evdob,R.drawable.nwb_lte,R.drawable.nwb_ehrdp,R.drawable.nwb_hspapls};
	/**
	 * Used for any colour scheme value other than 0 or 1, same index order as networkTypeNames.
	 */
	static int[] networkIconsTertiary={R.drawable.nwg_unknown,R.drawable.nwg_gprs,R.drawable.nwg_edge,R.drawable.nwg_umts,
        R.drawable.nwg_cdma,R.drawable.nwg_evdo0,R.drawable.nwg_evdoa,R.drawable.nwg_1xrtt,
        R.drawable.nwg_hsdpa,R.drawable.nwg_hsupa,R.drawable.nwg_hspa,R.drawable.nwg_iden,
        R.drawable.nwg_evdob,R.drawable.nwg_lte,R.drawable.nwg_ehrdp,R.drawable.nwg_hspapls};
	
	/**
	 * Ringtone URI strings taken from global preferences by loadWidgetPrefs; an empty string means
	 * no sound is played.
	 */
	static String registeredSound="", unregisteredSound="";
	
	/**
	 * Indexed by TelephonyManager.getPhoneType() codes: 0 none, 1 GSM, 2 CDMA, 3 SIP.
	 */
	static String[] phoneTypeNames={"NONE","GSM","CDMA","SIP"};
	
	
	static long availMem; //Free RAM
	static long internalTotal, internalFree; //Internal /data partition
	static long externalTotal, externalFree; //External storage
	/**
	 * Incremented once per drawWidget call made while the screen is on, and shown by the $$GUC$
	 * template token.
	 */
	static int frameCount=0;
	/**
	 * Seconds since boot, set at the start of each worker pass; the network-change sound is held
	 * back until this exceeds 60.
	 */
	static long lastUpdateTime=0;
	
	/**
	 * When true, updateNetworkInfo plays no registration sounds.
	 */
	static boolean ringtoneBlocked=false;
	
	/**
	 * Substituted into templates by the $$IP4$, $$IP4HOST$, $$IP6$ and $$IP6HOST$ tokens.
	 */
	public static String ip4="", ip4Host="", ip6="", ip6Host="";
	
	
    /** format bytes to a more readable String. Eg: formatBytes(1024,0) returns "1K" */
    private static String formatBytes( long bytes, int decimalPlaces )
    {
    	String unit[]={"", "K", "M", "G", "T", "E"}; //File size units
    	String result="";
    	// Divides by 1024 until the value drops below 1024 and picks the unit for that count.
    	// Example: 1536000 with decimalPlaces 0 gives 1500 after one division and about 1.4648
    	// after two; at i=2 this rounds to 1.46, formats as "1" and returns "1M".
    	float bytesPartial=bytes;
    	int i;
        // The loop stops at unit.length-1, so at most four divisions happen and "T" is the largest
        // unit reached; a value still at 1024 or above after four divisions (1024^5 bytes and up)
        // falls through and the empty result is returned.
        for (i = 0; i < unit.length-1; i++) 
        {
        	if(bytesPartial<1024)
        	{
        		bytesPartial=(Math.round(100f*bytesPartial))/100f; //Round to 2 decimals
            	// With decimalPlaces 0 this builds "%.00f", with 2 it builds "%.02f";
            	// String.format uses the default locale, so the decimal separator follows it.
            	String fmtstr="%.0"+decimalPlaces+"f"; //format string
            	result=String.format(fmtstr, bytesPartial)+unit[i];
            	break;
        	}
        	else
        	{
        		bytesPartial=(bytesPartial / 1024);
        	}
        }
        return result;
    }
    
    /** Apply a "state token" (such as $$BNDGSM:-95:-45$) to the template */
    private static String applyStateTokens(WidgetState ws, String template)
    {
    	// Scans the template for configuration tokens, applies each to the shared phone-state
    	// listener or to this widget's state, and returns the template with the applied tokens
    	// removed. Each token kind is searched in its own loop: the first well-formed token is
    	// applied and cut out, then the loop breaks, so later tokens of the same kind stay in the
    	// text. A malformed token throws inside the try, and continue resumes the search one
    	// character past it.
    	if(template==null) return null;
		int offset=-1,endOffset;
		/*//Range globaly adjusts the maximum and minimum for the specified range
    	$$BNDGSM:-95:-45$ //minimum, maximum
    	*/
		while(true)
		{
  			// Searching from offset+1 lets a retry after a malformed token move on to the next
  			// occurrence instead of finding the same one again.
  			offset=template.indexOf("$$BNDGSM",offset+1);
  			if(offset<0)  break;
  			// The search for the closing '$' starts at offset+2 so the token's own leading "$$" is
  			// skipped. For "$$BNDGSM:-95:-45$" the split gives "$$BNDGSM", "-95", "-45", so min is
  			// -95 and max is -45.
  			endOffset=template.indexOf("$",offset+2);
  			if(endOffset<0)  break;
  			try {
  	  			String rangeStates[]=template.substring(offset,endOffset).split(":");
  	  			int min=Integer.parseInt(rangeStates[1]);
  	  			int max=Integer.parseInt(rangeStates[2]);
  	  			// The range is stored on the single listener shared by all widgets, so the last
  	  			// widget whose template sets it decides the GSM range for every widget.
  	  			phoneStateListener.setGsmRange(min,max);
  	  			// Drops the token, including its closing '$', from the template text.
  	  			template=template.substring(0,offset)+template.substring(endOffset+1,template.length());
  			} catch (Exception e) {
  				continue;
  			}
  			break;
		}
		offset=-1;
		while(true)
		{
  			offset=template.indexOf("$$BNDCDMA",offset+1);
  			if(offset<0)  break;
  			endOffset=template.indexOf("$",offset+2);
  			if(endOffset<0)  break;
  			try {
  	  			String rangeStates[]=template.substring(offset,endOffset).split(":");
  	  			int min=Integer.parseInt(rangeStates[1]);
  	  			int max=Integer.parseInt(rangeStates[2]);
  	  			phoneStateListener.setCdmaRange(min,max);
  	  			template=template.substring(0,offset)+template.substring(endOffset+1,template.length());
  			} catch (Exception e) {
  				continue;
  			}
  			break;
		}
		offset=-1;
		while(true)
		{
  			offset=template.indexOf("$$BNDEVDO",offset+1);
  			if(offset<0)  break;
  			endOffset=template.indexOf("$",offset+2);
  			if(endOffset<0)  break;
  			try {
  	  			String rangeStates[]=template.substring(offset,endOffset).split(":");
  	  			int min=Integer.parseInt(rangeStates[1]);
  	  			int max=Integer.parseInt(rangeStates[2]);
  	  			phoneStateListener.setEvdoRange(min,max);
  	  			template=template.substring(0,offset)+template.substring(endOffset+1,template.length());
  			} catch (Exception e) {
  				continue;
  			}
  			break;
		}
		offset=-1;
		/*//Select Color Pixel Type offscreen bitmap depth
    	$$BMPTP:8888$ - 4444 (16-bit ARGB), 565 (16-bit RGB), 8888 (32-bit)
    	*/
		while(true)
		{
  			// Sets the pixel format this widget uses for its background, frame and notification
  			// bitmaps. An unrecognised value such as "$$BMPTP:1234$" leaves the format unchanged
  			// but is still removed from the text.
  			offset=template.indexOf("$$BMPTP",offset+1);
  			if(offset<0)  break;
  			endOffset=template.indexOf("$",offset+2);
  			if(endOffset<0)  break;
  			try {
  				String fmtStr[]=template.substring(offset,endOffset).split(":");

	    		// equalsIgnoreCase on fmtStr[1] throws when no ":" part exists, which sends
	    		// control to the catch and on to the next occurrence.
	    		if(fmtStr[1].equalsIgnoreCase("8888"))
	    			ws.bitmapConfig=Bitmap.Config.ARGB_8888;
	    		else if(fmtStr[1].equalsIgnoreCase("4444"))
	    			ws.bitmapConfig=Bitmap.Config.ARGB_4444;
	    		else if(fmtStr[1].equalsIgnoreCase("565"))
	    			ws.bitmapConfig=Bitmap.Config.RGB_565;
	    		
  	  			template=template.substring(0,offset)+template.substring(endOffset+1,template.length());
  			} catch (Exception e) {
  				continue;
  			}
  			break;
		}
		offset=-1;
		/*-Pixel size of offscreen bitmap-
    	$$WSZ:120:60$ example sets width()=120, height()=60, negatives are absolute values
    	*/
		while(true)
		{
  			offset=template.indexOf("$$WSZ",offset+1);
  			// Reaching here also happens when every $$WSZ token was malformed, so a bad size token
  			// resets the widget to its default size.
  			if(offset<0)
  			{
  				//No size token: return to the default bitmap size
  				if(ws.bitmapWidth!=0 || ws.bitmapHeight!=0)
  				{
  					ws.bitmapWidth=0;
  					ws.bitmapHeight=0;
  					// Width and height of 0 make the icon painter and createBackground fall back
  					// to the layout's default size.
  					ws.iconPainter.update(ws.layoutId, appContext, ws.signalColorStart, ws.signalColorEnd, 0, 0, ws.showIndicator||ws.signalNotifyLargeIcon, 0, 0);
  					createBackground(ws);
  				}
  				break;
  			}
  			endOffset=template.indexOf("$",offset+2);
  			if(endOffset<0)  break;
  			try {
  				String fmtStr[]=template.substring(offset,endOffset).split(":");
  	  			// Example: "$$WSZ:-120:60$" gives w=120 and h=60, since negative values are made
  	  			// positive.
  	  			int w=Integer.parseInt(fmtStr[1]); if(w<0) w=-w;
  	  			int h=Integer.parseInt(fmtStr[2]); if(h<0) h=-h;
  	  			
	    		//Bitmap offscreen buffer width/height
  	  			template=template.substring(0,offset)+template.substring(endOffset+1,template.length());
  	  			
  	  			// The token has already been cut out, so an unchanged size strips the text without
  	  			// rebuilding the bitmaps.
  	  			if(ws.bitmapWidth!=w || ws.bitmapHeight!=h)
  	  			{
  	  				ws.bitmapWidth=w;
  	  				ws.bitmapHeight=h;
  	  				// The 1x1 layout passes w-10 to the icon painter and the others pass h-10; for
  	  				// a 4x1 widget sized 120x60 the painter receives 50.
  	  				if(ws.layoutId==R.layout.widget1x1)
 					   ws.iconPainter.update(ws.layoutId, appContext, ws.signalColorStart, ws.signalColorEnd, 0, 0, ws.showIndicator||ws.signalNotifyLargeIcon, w-10, 0);
  	  				else
 					   ws.iconPainter.update(ws.layoutId, appContext, ws.signalColorStart, ws.signalColorEnd, 0, 0, ws.showIndicator||ws.signalNotifyLargeIcon, 0, h-10);

  	  				// Rebuilds the background at the new size; drawWidget notices the size change
  	  				// and replaces its frame bitmap to match.
  	  				createBackground(ws);
  	  			}
  			} catch (Exception e) {
  				continue;
  			}
  			break;
		}
		return template;
    }

    /** Process pending widgets IDs, parse cell network info, acquire memory stats and update widgets */
    private static void processPendingWidgets()
	{	
    	// Stored in seconds so updateNetworkInfo, called next, can compare it with 60 to mute
    	// sounds in the first minute after boot.
    	lastUpdateTime=SystemClock.elapsedRealtime()/1000;
   		updateNetworkInfo(); //Cell network ID, etc
   		updateMemoryStats();
		// Runs under the lock held by run(), so queueWidgets cannot add ids while the queue is
		// being drained.
		while(pendingWidgetIds.size()>0)
		{
			int wID=(Integer)pendingWidgetIds.poll();
			if(!widgetStates.containsKey(wID)) //If this widget hasn't been initialized
			{
				// Ids that reach the queue without going through queueWidgets get the 4x1 layout
				// by default.
				widgetStates.put(wID,new WidgetState()); //Initailize the state
				widgetStates.get(wID).widgetId=wID;
				widgetStates.get(wID).layoutId=R.layout.widget4x1;
				widgetStates.get(wID).prefsChanged=true;
				
			}
			// Each widget's draw is guarded on its own, so one failing widget does not stop the
			// rest of the queue from being drawn.
			try
			{
				drawWidget(widgetStates.get(wID)); //Update that widget
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

    /** Start the configuration activity for the specified widget */
    static void startConfigActivity(int widgetId) 
    {
    	try
        {
    	  // Passes both the widget id and its layout so the configuration screen knows what it
    	  // edits; an id missing from widgetStates throws a NullPointerException, which is caught
    	  // below.
    	  Intent cca=new Intent(appContext, wConfiguration.class);
    	  cca.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
  		  cca.putExtra("WIDGET_LAYOUT", widgetStates.get(widgetId).layoutId);
    	  cca.setAction("NetinfoWidget.CONFIG");
    	  // Needed because the activity is started from an application context rather than from an
    	  // activity.
    	  cca.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	  appContext.startActivity(cca);
        }catch (Exception e)
        {
      	  e.printStackTrace();
        }		
	}
    
    /** Request an update/redraw of all widgets */
    static void requestUpdateAll(Context context) 
    {
    	boolean ctErr=false; //error
    	try
  	      {
    		// Sends the UPDATE_ALL action to this service, which queues every placed widget and
    		// wakes the worker. With both appContext and context null neither branch runs, no
    		// error is flagged and nothing is sent.
    		if(appContext!=null)
    			appContext.getApplicationContext().startService(
    					new Intent("com.fenvovik.netstat.UPDATE_ALL", null, appContext.getApplicationContext(), 
  	                         NWService.class));
    		else if(context!=null) //Try a different context reference
    			context.getApplicationContext().startService(
    					new Intent("com.fenvovik.netstat.UPDATE_ALL", null, context, 
  	                         NWService.class));
  	      }catch (Exception e)
  	      {
  	    	  e.printStackTrace();
  	    	  ctErr=true;
  	      }
    	// After a failure the call is repeated with the given context itself instead of its
    	// application context; any error there, including a null context, is ignored.
    	if(ctErr) //Retry with the given context directly
    	{
    	   try
    	      {
    		      context.startService(
    					new Intent("com.fenvovik.netstat.UPDATE_ALL", null, context, 
    	                         NWService.class));

    	      }catch (Exception e)
    	      {
    	      }
    	}

    }
    
    
    /** Draw multiline text possibly with diferent colors for line sections */
    private static void drawMultilineText(Canvas canvas, String string, int x, int y, int lineHeight, Paint paint)
    {
		int offset,segCount;
		String lines[],extString;

		// Each line starts at x and sits lineHeight pixels below the previous one, with its
		// baseline at y+index*lineHeight.
		lines=string.split("\n");
	    
	    for(offset=0;offset<lines.length;offset++) //Separate each line, making possible different colored sections per line
	    {
	    	String line=lines[offset];
	    	segCount=0; //Limit maximum segment count to 100 to avoid possible endless loop condition
	    	int posX=x;
	    	// A line is cut at each "$$#colour$" marker. The text before the marker is drawn and x
	    	// is advanced by its measured width, then the colour is applied to the paint for the
	    	// rest of the text. Example "A$$#FF0000$B": "A" is drawn, the colour "#FF0000" is
	    	// read, and "B" is drawn in red just after it.
	    	while(segCount<100)
	    	{
	    			int extOffset=line.indexOf("$$#");
	    			if(extOffset<0)
	    			{
	    				extString=line;
	    				line="";
	    			}
	    			else
	    			{
	    				extString=line.substring(0,extOffset); //Get section section up to marker
        				line=line.substring(extOffset,line.length());
	    			}
	    			
	    			// The colour change stays on the caller's Paint, so it carries on to later
	    			// lines and to later calls that reuse the same Paint object.
	    			canvas.drawText(extString, posX, y+offset*lineHeight, paint);
	    			posX=(int)(posX+paint.measureText(extString)); //Move text end X position
	    		
	    	    	// The line ends after a segment with no marker, or when the marker was the
	    	    	// last thing on the line.
	    	    	if(extOffset<0 || line.length()<1) break;
	    			// The remaining line starts with the marker, so the search from index 2 finds
	    			// its closing '$'; for "$$#FF0000$B" that is index 9, giving the colour text
	    			// "#FF0000".
	    			int endOffset=line.indexOf('$',2);
	    			// A marker with no closing '$' leaves the line unchanged, so the same marker
	    			// is found again on each pass; the segment limit of 100 is what ends that
	    			// repetition.
	    			if(endOffset>2) //Read color
	    			{
	    				extString=line.substring(2,endOffset);
		    			int color=0x888888; //Default text color

	    				try
	    				{
	    					// Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" and
	    					// some colour names; any other text throws and leaves the fallback
	    					// value in place.
	    					color=Color.parseColor(extString);
	    				} catch (Exception e)
	    				{
	    					
	    				}
	    				paint.setColor(color);
	    				
	    				line=line.substring(endOffset+1,line.length()); //Cut line to end
	    			}
    		segCount++;
	    	}
	    }
    }
    
    /** Create background offscreen bitmap for the rounded rectangle and outline */
    private static void createBackground(WidgetState ws)
    {
        // Builds this widget's background bitmap: a filled rounded rectangle in the background
        // colour with an outline in the stroke colour. drawWidget copies it into the frame bitmap
        // before each draw.
        float scale=appContext.getResources().getDisplayMetrics().density;
		DisplayMetrics dmetrics=appContext.getResources().getDisplayMetrics();
        int w=64,h=83;
        
        // Default sizes are in density-independent units: widths 64, 142 or 294 for the 1x1, 2x1
        // and 4x1 layouts, and height 83, or 72 on Android 4.0 and later.
        if(ws.bitmapWidth==0) //If width is not explicitrly specified
        {
			 switch(ws.layoutId)
			 {
			 case R.layout.widget1x1:
				 w=64;
			    break;
			 case R.layout.widget2x1:
				 w=142;
				break;
			 case R.layout.widget4x1:
				 w=294;
			    break;
			 default:
				 w=h=0;
				 break;
			 }

			 //Shorter default height on ICS and later
		    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				 h=72;
			 	
			 // The compound assignment truncates to int; for a 4x1 on a 240 dpi screen 294*1.5
			 // gives 441 and 72*1.5 gives 108.
			 w*=(dmetrics.densityDpi/160f);
			 h*=(dmetrics.densityDpi/160f);
		}
		 else
		 {
		  w=ws.bitmapWidth;
		  h=ws.bitmapHeight;
		 }
		 // The old bitmap is recycled before replacement so its pixel memory is released straight
		 // away.
		 if(ws.background!=null)
		 {
			 ws.background.recycle();
			 ws.background=null;
		 }
		 
       // Uses the pixel format chosen by a $$BMPTP token, so loadWidgetPrefs runs applyStateTokens
       // before calling this.
       ws.background=Bitmap.createBitmap(w, h, ws.bitmapConfig);
       Canvas canvas=new Canvas(ws.background);
        // Create a rounded rectangle path (RecfF for rounded corners)
        Paint widgetPaint=new Paint();
        widgetPaint.setAntiAlias(true);
        widgetPaint.setColor(ws.backgroundColor);
        widgetPaint.setStyle(Paint.Style.FILL);
        widgetPaint.setStrokeWidth(2*1f);
        
    	RectF tr=new RectF();
        tr.left=(0);
		tr.right=(w);
       tr.top=(0);
       tr.bottom=(h);
       // Corner radius is 12 density-independent pixels for the fill and 9 for the 2-pixel outline
       // drawn over it.
       canvas.drawRoundRect(tr, 12*scale,12*scale, widgetPaint);
       widgetPaint.setColor(ws.strokeColor);
       widgetPaint.setStyle(Paint.Style.STROKE);
       canvas.drawRoundRect(tr, 9*scale,9*scale, widgetPaint);
    }
    
	/** Add a list of widget IDs to the queue for update/redraw */
	public static void queueWidgets(int widgetIDs[],int layoutID)
	{
		synchronized (lock)
		{
			// Runs under the lock, so the worker cannot drain the queue while ids are being added.
			for(int widgetID:widgetIDs) //For each added widget
			{
				// An existing state keeps its current layout; only a new state takes layoutID and
				// is marked to load preferences on its first draw.
				if(!widgetStates.containsKey(widgetID)) //If this widget hasn't been initialized
				{
					widgetStates.put(widgetID,new WidgetState()); //Initailize the state
					widgetStates.get(widgetID).widgetId=widgetID;
					widgetStates.get(widgetID).layoutId=layoutID;
					widgetStates.get(widgetID).prefsChanged=true; 
				}
				
				// Queue.contains scans the list, and skipping ids already queued means each widget
				// is drawn at most once per pass.
				if(!pendingWidgetIds.contains(widgetID))
					pendingWidgetIds.add(widgetID);
			}
		}
	}
	
    /** Change templated strings above with real values */
    private static String expandTemplate(WidgetState ws,String mt)
    {
    	// Plain tokens are replaced first with the current shared values; each value must be
    	// non-null, since String.replace throws a NullPointerException for a null replacement.
    	// Battery voltage in millivolts is shown in volts, e.g. 4150 becomes "4.15", and
    	// temperature in tenths of a degree is shown with one decimal, e.g. 312 becomes "31.2".
    	mt=mt.replace("$$NWOPN$",networkOperatorName)
    			.replace("$$NWOP$",networkOperator)
    			.replace("$$LAC$", ws.lacText)
    			.replace("$$CID$", ws.cidText)
    			.replace("$$PHTP$",phoneType)
    			.replace("$$NWTP$",networkTypeName)
    			.replace("$$SSDBM$",phoneStateListener.signalValue)
    			.replace("$$CDMASID$", ""+cdmaSystemId)
    			.replace("$$CDMABID$", ""+cdmaBaseStationId)
    			.replace("$$CDMANID$", ""+cdmaNetworkId)
    			.replace("$$MEMF$", ""+formatBytes(availMem,0))
    			.replace("$$STOT$",""+formatBytes(internalTotal,0))
    			.replace("$$STOF$",""+formatBytes(internalFree,0))
    			.replace("$$SDCT$",""+formatBytes(externalTotal,0))
    			.replace("$$SDCF$",""+formatBytes(externalFree,0))
    			.replace("$$BATP$",""+batteryReceiver.batteryPercent)
    			.replace("$$BATV$",""+String.format("%.02f", batteryReceiver.voltage/1000f))
    			.replace("$$TEMPC$",""+String.format("%.01f", batteryReceiver.temperature/10f))
    			.replace("$$TEMPF$",""+String.format("%.01f", batteryReceiver.temperatureF/10f))
    			.replace("$$PLUG$",""+batteryReceiver.plugType)
    			.replace("$$BATH$",""+batteryReceiver.healthText)
    			.replace("$$BATS$",""+batteryReceiver.statusText)
    			.replace("$$CDMADBM$",""+phoneStateListener.cdmaDbm)
    			.replace("$$CDMAEI$",""+phoneStateListener.cdmaEcio)
    			.replace("$$EVDODBM$",""+phoneStateListener.evdoDbm)
    			.replace("$$EVDOEI$",""+phoneStateListener.evdoEcio)
    			.replace("$$EVDOSNR$",""+phoneStateListener.evdoSnr)
    			.replace("$$GSMDBM$",""+phoneStateListener.gsmDbm)
    			.replace("$$GSMER$",phoneStateListener.bitErrorText)
    			.replace("$$IP4$",""+ip4)
    			.replace("$$IP4HOST$",""+ip4Host)
    			.replace("$$IP6$",""+ip6)
    			.replace("$$IP6HOST$",""+ip6Host)
    			.replace("$$GUC$",""+frameCount);
    	/*//Signal Strength Percent bar meter formatter
    	$$SSPG:-95:-45$ (G)SM  (C)DMA  (E)vdo
    	$$SSPE:10:20:%5.0f$ optional format string
    	*/
		int offset=-1,endOffset;
		// Unlike applyStateTokens, this loop replaces every $$SSP token in the text, not only the
		// first one.
		while(true)
		{
  			offset=mt.indexOf("$$SSP",offset+1);
  			if(offset<0)  break;
  			endOffset=mt.indexOf("$",offset+2);
  			if(endOffset<0)  break;
  			try {
  			String rangeStates[]=mt.substring(offset,endOffset).split(":");
  			int sigValue=0;
  			// A suffix other than G, C or E leaves the signal value at 0.
  			if(rangeStates[0].equals("$$SSPG")) //GSM Signal Values
  				sigValue=phoneStateListener.gsmDbm;
  			else if(rangeStates[0].equals("$$SSPC")) //CDMA Signal Values
  				sigValue=phoneStateListener.cdmaDbm;
  			else if(rangeStates[0].equals("$$SSPE")) //EVDO Signal Values
  				sigValue=phoneStateListener.evdoDbm;
  			
  			int min=Integer.parseInt(rangeStates[1]);
  			int max=Integer.parseInt(rangeStates[2]);
  			
  			// Bounds given in either order are swapped, so "$$SSPG:-45:-95$" works like
  			// "$$SSPG:-95:-45$".
  			if(max<min){ int max2=min; min=max; max=max2;}
  			
  			// The tiny term keeps a range with equal bounds from dividing by zero. The result is
  			// not clamped: gsmDbm -70 in -95..-45 gives 2500/50.000001, about 50, while -100 gives
  			// about -10.
  			float percent=((sigValue-min)*100.0f/(float)(max-min+0.000001));
  			
  			String fmtString="%.00f";
  			// An optional fourth part is used as the format string, e.g. "%5.0f"; since the token
  			// is split on ':', the format itself cannot contain a colon.
  			if(rangeStates.length>3)
  				fmtString=rangeStates[3];
  			   // A bad format string throws before this assignment, so the token stays in the text
  			   // and the search moves past it.
  			   mt=mt.substring(0,offset)
  			   +String.format(fmtString, percent)+
  			   mt.substring(endOffset+1,mt.length());
  			} catch (Exception e) {
  				
  			}
		}
    	/*//Expand String from phone state InfoString
    	$$ESS:index:suffix:textIfNone$
    	 */
		offset=-1;
		while(true)
		{
  			offset=mt.indexOf("$$ESS",offset+1);
  			if(offset<0)  break;
  			endOffset=mt.indexOf("$",offset+2);
  			if(endOffset<0)  break;
  			try {
  			// Example "$$ESS:3:dB:n/a$": part 3 of the listener's signal text is read, trimmed,
  			// and given "dB" as a suffix, or replaced with "n/a" when its value is none.
  			String rangeStates[]=mt.substring(offset,endOffset).split(":");
  			String infoValue="";
  			int infNum=-1;
  			try{
  				infNum=Integer.parseInt(rangeStates[1]);
  			}catch(Exception e2)
  			{}
  			
  			// signalParts is read under the listener's own lock so the array is not swapped while
  			// it is being indexed.
  			synchronized (phoneStateListener.lock)
  			{
	  			if(infNum>=0&&infNum<phoneStateListener.signalParts.length)
	  				infoValue=phoneStateListener.signalParts[infNum];
  			}
  			
  			
  			infoValue=infoValue.trim(); //Trim infoValue
  			
  			// 2147483647 is Integer.MAX_VALUE, which is treated here as "no value" and shown the
  			// same way as -1.
  			if(infoValue.equals("2147483647"))
				infoValue="-1"; //Treat Integer.MAX_VALUE as none
  			
  			// An index out of range leaves an empty value rather than -1, so it gets the suffix
  			// and not the none text; a -1 value with no fourth part gets the suffix, e.g. "-1dB".
  			if(infoValue.equals("-1")&&rangeStates.length>3) //If It's -1, Display Null value
  				infoValue=rangeStates[3];
  			else
  			{
  				if(rangeStates.length>2&&!rangeStates[2].equalsIgnoreCase(""))
	  			infoValue+=rangeStates[2]; //Add next string option (probably a unit)
  			}
  	   			mt=mt.substring(0,offset)+infoValue+
  	   			mt.substring(endOffset+1,mt.length());
  			} catch (Exception e) {
  				e.printStackTrace();
  				continue;
  			}
		}

    	// The version token is replaced last, after the token loops.
    	mt=mt.replace("$$WVER$", versionName);

    	return mt;
    	
    }
    

	private static void initServices()
	{
      // Attempts to start a service in another package by explicit class name; any failure,
      // including that package being absent, is ignored.
      try
      {
		  Intent i=new Intent();
		  i.setClassName("com.fenvovik.iptester", "com.fenvovik.iptester.GetIp");
		  appContext.startService(i).toString();
      }catch (Exception e)
      {
      }
	    try
	    {
		    PackageInfo pinfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
		    versionName = pinfo.versionName;
	    }catch (Exception e)
	    {
	    }

        // Registered on the application context for the "com.fenvovik.ip.changed" broadcast
        // action.
        ipReceiver=new IPReceiver();
        appContext.getApplicationContext().registerReceiver(ipReceiver, new IntentFilter("com.fenvovik.ip.changed"));
        batteryReceiver=new BatteryReceiver(appContext.getApplicationContext());
        powerManager=(PowerManager)appContext.getApplicationContext().getSystemService(POWER_SERVICE);
        telephonyManager=(TelephonyManager)appContext.getApplicationContext().getSystemService(TELEPHONY_SERVICE);
        phoneStateListener=new PhoneStateL();
        // Registers the listener for service state, cell location, data connection and signal
        // strength changes; expandTemplate and drawWidget read its fields.
        telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_SERVICE_STATE|PhoneStateListener.LISTEN_CELL_LOCATION|PhoneStateListener.LISTEN_DATA_CONNECTION_STATE|PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        
        // Computed once here; the drawing code reads this stored value rather than asking for the
        // display metrics again.
        scale=appContext.getResources().getDisplayMetrics().densityDpi / 160f; //Store layout scale
        
        simOperator=telephonyManager.getSimOperator();
        simOperatorName=telephonyManager.getSimOperatorName();
        // getSubscriberId needs phone-state permission on the device; a SecurityException here
        // would reach onStart's catch, after started is already true only if it is thrown past
        // initServices, which it is not, so onStart's catch sees it with started still false.
        subscriberId=telephonyManager.getSubscriberId();
        
	}

	/** Refreshes(redraws) the specified widet with the current data */
	public static void refreshWidget(int wID)
	{
		// Reloads immediately under the lock so a worker pass in progress finishes first; a
		// missing widget id throws a NullPointerException, which is caught and printed.
		synchronized (lock)
		{
		try
		{
			loadWidgetPrefs(widgetStates.get(wID));
			// Setting the flag as well makes drawWidget load the preferences once more on its next
			// draw of this widget.
			widgetStates.get(wID).prefsChanged=true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		}
		// Called outside the lock; the resulting onStart queues every widget and wakes the worker,
		// so this widget is redrawn with the new settings.
		requestUpdateAll(null);
	}

    /** Load widget preferences, using defaults when the appearance pack is unavailable */
	private static void loadWidgetPrefs(WidgetState ws)
	{
		String signalColor;
		boolean showDiag=true,largeIcon;
		// Kept from before the reload so a change to the large-icon preference can be detected
		// below.
		largeIcon=ws.signalNotifyLargeIcon;
        // Preference keys are the base name, then '$', then the widget id, e.g. "pref_LACmode$12",
        // so each widget keeps its own settings.
        ws.lacMode=(int)Long.parseLong(wConfiguration.getPrefString(appContext, "pref_LACmode"+"$"+ws.widgetId,wConfiguration.getDefaultValue("pref_LACmode")),10);
        ws.cidMode=(int)Long.parseLong(wConfiguration.getPrefString(appContext, "pref_CIDmode"+"$"+ws.widgetId,wConfiguration.getDefaultValue("pref_CIDmode")),10);

        try{
        // Full appearance settings are read only when the stored purchase value matches exactly;
        // otherwise the throw below sends control to the catch, which applies the defaults.
        if(wConfiguration.readEncryptedPref("apperancekey").equalsIgnoreCase("appearance_extender PurchaseState.PURCHASED")) //If Apperance pack purchased
        {
            ws.fontSize=(int)Long.parseLong(wConfiguration.getPrefString(appContext, "pref_fontsize"+"$"+ws.widgetId,(ws.layoutId==R.layout.widget1x1 ? "15" :"17")),10);
        	   
            ws.backgroundColor=(int)Long.parseLong(wConfiguration.getPrefString(appContext, "pref_bkgcolor"+"$"+ws.widgetId,wConfiguration.getDefaultValue("pref_bkgcolor")),10);
        	ws.textColor=(int)Long.parseLong(wConfiguration.getPrefString(appContext, "pref_textcolor"+"$"+ws.widgetId,wConfiguration.getDefaultValue("pref_textcolor")),10);
        	ws.strokeColor=(int)Long.parseLong(wConfiguration.getPrefString(appContext, "pref_strokecolor"+"$"+ws.widgetId,wConfiguration.getDefaultValue("pref_strokecolor")),10);
        	signalColor=wConfiguration.getPrefString(appContext, "pref_sgnlcolor"+"$"+ws.widgetId,wConfiguration.getDefaultValue("pref_sgnlcolor"));
            ws.useTemplate=wConfiguration.getPrefBoolean(appContext, "pref_usetmpl"+"$"+ws.widgetId,false);

            showDiag=wConfiguration.getPrefBoolean(appContext, "pref_showdiag"+"$"+ws.widgetId,true);
            ws.templateText0=wConfiguration.getPrefString(appContext, "pref_text0"+"$"+ws.widgetId,wConfiguration.getDefaultTemplate(ws.layoutId,"pref_text0"));
            ws.templateText1=wConfiguration.getPrefString(appContext, "pref_text1"+"$"+ws.widgetId,wConfiguration.getDefaultTemplate(ws.layoutId,"pref_text1"));
            ws.templateFontSize=(int)Long.parseLong(wConfiguration.getPrefString(appContext, "pref_fontsize1"+"$"+ws.widgetId,"18"),10);
            ws.signalNotifyEnabled=wConfiguration.getPrefBoolean(appContext, "pref_usenotify"+"$"+ws.widgetId,false);
            ws.signalNotifyTemplate=wConfiguration.getPrefString(appContext, "pref_notifytemplate"+"$"+ws.widgetId,wConfiguration.getDefaultValue("pref_notifytemplate"));
            ws.signalNotifyLargeIcon=wConfiguration.getPrefBoolean(appContext, "pref_notifyuselargeicon"+"$"+ws.widgetId,true);
            ws.networkNotifyEnabled=wConfiguration.getPrefBoolean(appContext, "pref_usentnotify"+"$"+ws.widgetId,false);
            ws.networkNotifyTemplate=wConfiguration.getPrefString(appContext, "pref_ntnotifytemplate"+"$"+ws.widgetId,wConfiguration.getDefaultValue("pref_ntnotifytemplate"));
            ws.networkNotifyLargeIcon=wConfiguration.getPrefBoolean(appContext, "pref_ntnotifyuselargeicon"+"$"+ws.widgetId, true);
            
            int cs=(int)Long.parseLong(wConfiguration.getPrefString(appContext, "pref_ntnotifycolorscheme"+"$"+ws.widgetId,wConfiguration.getDefaultValue("pref_ntnotifycolorscheme")),10);
            // A new colour scheme sets the stored network type to -1, so drawWidget reposts the
            // network notification with icons from the new table.
            if(ws.networkNotifyColorScheme!=cs)
            {
            	 ws.networkNotifyColorScheme=cs;
                 ws.networkNotifyType=-1; //Defeat optimization to recolor Notify Image
            }

            ws.signalNotifyFontSize=(int)Long.parseLong(wConfiguration.getPrefString(appContext, "pref_notifyfontsize"+"$"+ws.widgetId,"17"),10);
            ws.signalNotifyTextColor=(int)Long.parseLong(wConfiguration.getPrefString(appContext, "pref_notifytextcolor"+"$"+ws.widgetId,wConfiguration.getDefaultValue("pref_notifytextcolor")),10);
            
            ws.networkNotifyFontSize=(int)Long.parseLong(wConfiguration.getPrefString(appContext, "pref_ntnotifyfontsize"+"$"+ws.widgetId,"17"),10);
            ws.networkNotifyTextColor=(int)Long.parseLong(wConfiguration.getPrefString(appContext, "pref_ntnotifytextcolor"+"$"+ws.widgetId,wConfiguration.getDefaultValue("pref_ntnotifytextcolor")),10);
            
            
            // Also set unconditionally, so any preference reload reposts the network notification
            // on the next draw.
            ws.networkNotifyType=-1; //Defeat optimization to recolor Notify Image
            ws.signalNotifyLevel=-1; //Repaint the signal Notify Image with the reloaded colors
            // The sound settings are global keys with no widget id, yet are stored into shared
            // static fields here, so the widget loaded last sets them.
            registeredSound=wConfiguration.getPrefString(appContext, "pref_snd_reg", "");
            unregisteredSound=wConfiguration.getPrefString(appContext, "pref_snd_ureg", "");


        }else
        {
           throw new Exception(); //Use the default appearance below
        }
        }catch (Exception e) //Apperance pack may not be available
        {
            // Also reached when a stored value fails to parse partway through the try; fields read
            // before the failure keep their loaded values and only these are reset.
            ws.fontSize=ws.layoutId==R.layout.widget1x1 ? 15 : 17;
          	   
            ws.backgroundColor=(int)Long.parseLong(wConfiguration.getDefaultValue("pref_bkgcolor"),10);
        	ws.textColor=(int)Long.parseLong(wConfiguration.getDefaultValue("pref_textcolor"),10);
        	ws.strokeColor=(int)Long.parseLong(wConfiguration.getDefaultValue("pref_strokecolor"),10);
        	signalColor=wConfiguration.getDefaultValue("pref_sgnlcolor");
            ws.useTemplate=false;
        }
        
		// The signal colour is stored as "start:end" with two decimal integers; each is parsed as
		// a long and narrowed to int so values above Integer.MAX_VALUE, such as opaque ARGB
		// colours, still fit.
		String signalSplit[]=signalColor.split(":");
		
	  	int colorStart=(int)Long.parseLong(signalSplit[0]),colorEnd=(int)Long.parseLong(signalSplit[1]);
	  	
        // The icon painter is rebuilt only when its inputs changed, since its update call draws
        // the signal icons again.
        if(ws.signalColorStart!=colorStart || ws.signalColorEnd!=colorEnd || showDiag!=ws.showIndicator || largeIcon!=ws.signalNotifyLargeIcon)
        {
        	ws.showIndicator=showDiag;
 		    
 		    ws.signalColorStart=colorStart;
 		    ws.signalColorEnd=colorEnd;

 		    ws.iconPainter.update(ws.layoutId, appContext, ws.signalColorStart, ws.signalColorEnd, 0, 0, ws.showIndicator||ws.signalNotifyLargeIcon, 0, 0);
        }
        // Strips the state tokens from the main template and applies them; this must come before
        // createBackground so a new pixel format or size is used.
        ws.templateText0=applyStateTokens(ws,ws.templateText0); //Apply State Tokens for top template
        createBackground(ws);
	}
	
	
	/** Process network information, updating network names, Id's, iconsID's */
	private static void updateNetworkInfo()
	{
		// Reads the network type, operator, phone type and cell location into the shared fields,
		// then plays a sound when the phone registers on or drops from the network.
		int prevNetworkType=networkType;

        // Fill the networkoperator information
       try{
        // A type code outside 0..15 throws at the table lookup below; the catch then leaves the
        // name and every later field with their values from the previous pass, although
        // networkType itself is already updated.
        networkType = telephonyManager.getNetworkType();
        networkTypeName = networkTypeNames[networkType];
        
        networkOperator = telephonyManager.getNetworkOperator();
        networkOperatorName = telephonyManager.getNetworkOperatorName();
		  phoneType=phoneTypeNames[telephonyManager.getPhoneType()]+" ";

		  
		  CellLocation at=telephonyManager.getCellLocation();
		  // Only a GSM location updates lac and cellId; a CDMA location leaves them as they were
		  // and fills the CDMA ids and listener strings instead.
		  if(at instanceof GsmCellLocation)
		  {
			  GsmCellLocation gsmCellLocation = (GsmCellLocation)at;
			  int cid=gsmCellLocation.getCid();
			  // A negative cell id means the location is unknown, so both values are set to -1.
			  if (cid >= 0)
			  {
				  lac = gsmCellLocation.getLac();
				  cellId = gsmCellLocation.getCid();
			  } else {
				  lac = -1;
				  cellId = -1;
			  }
		  }else
		  if(at instanceof CdmaCellLocation)
		  {
			  CdmaCellLocation cdmaCellLocation = (CdmaCellLocation)at;
			  phoneStateListener.cellInfo="StationId:"+cdmaCellLocation.getBaseStationId();
			  phoneStateListener.networkInfo=""+cdmaCellLocation.getBaseStationId();
			  phoneStateListener.operatorInfo="";
			  
			  
			  cdmaSystemId=cdmaCellLocation.getSystemId();
			  cdmaBaseStationId=cdmaCellLocation.getBaseStationId();
			  cdmaNetworkId=cdmaCellLocation.getNetworkId();
		  }
       }
	      catch (Exception e)
	      {
	    	  e.printStackTrace();
	      }
      
       //----------------------------------------------------------------
       //Play notification sound on network change
       if(!ringtoneBlocked && lastUpdateTime>60) //If ringtones are not blocked and the device has been up for over a minute
       if(prevNetworkType!=networkType) //If network changed
          if(prevNetworkType==0 || networkType==0) //If going to/from "Unregistered state"
          {
        	  // Reached only when sounds are not blocked, more than 60 seconds have passed since
        	  // boot, and the type changed to or from 0; e.g. 13 to 0 plays the unregistered sound
        	  // and 0 to 3 plays the registered one.
        	  try
        	  {
        	  String sound;
        	  if(networkType==0) //Connecting/Disconnecting
        	  {
        		  sound=unregisteredSound;
        	  }else
        	  {
        		  sound=registeredSound;
        	  }
        	  
        	  // An empty URI string means no sound was chosen for this change.
        	  if(!sound.equals(""))
        	  {
        		  Uri notification = Uri.parse(sound);
        		  Ringtone r = RingtoneManager.getRingtone(appContext.getApplicationContext(), notification);
        		  r.play();
        	  }
        	  }catch (Exception e)
    	      {
    	      }
          }

	}
	
	/** Update CID, LAC, and Name strings*/
	private static void updateCellStrings(WidgetState ts)
	{
		  //LAC and CID properly formated by the selected Layout opts
		  if(cellId>=0)
		  {
	          // lacMode 0 gives decimal and 1 gives upper-case hex; any other mode leaves the
	          // previous text unchanged.
	          switch(ts.lacMode)
	          {
	          case 0: ts.lacText=lac+""; break;
	          case 1: ts.lacText=Long.toHexString(lac).toUpperCase(); break;
	          }
	          

	          switch(ts.cidMode)
	          {
	          case 0: ts.cidText=cellId+""; break;
	          // Example cellId 70000: mode 0 gives "70000", mode 1 keeps the low 16 bits and gives
	          // "4464", mode 2 gives hex "11170".
	          case 1: ts.cidText=(cellId&0xFFFF)+""; break;
	          case 2: ts.cidText=Long.toHexString(cellId).toUpperCase(); break;
	          }
		  }
		  else
		  {
			  ts.lacText=ts.cidText="-";
		  }
		  // infoText is the combined LAC and CID line shown in the 4x1 default text.
		  ts.infoText="LAC:"+ts.lacText+" CID:"+ts.cidText;

	}

	/** Get the available memory and storagetotal and free amounts */
	private static void updateMemoryStats()
	{
		  // Fills the shared memory and storage figures that the $$MEMF$, $$STOT$, $$STOF$,
		  // $$SDCT$ and $$SDCF$ tokens show.
		  ActivityManager actManager = (ActivityManager) appContext.getSystemService(ACTIVITY_SERVICE);
		  ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		  actManager.getMemoryInfo(memInfo);
		  
         availMem=memInfo.availMem; //Free RAM
         StatFs stat = new StatFs("/data");
         // Both factors are cast to long before multiplying so partitions of 2 GB or more do not
         // overflow int arithmetic.
         internalTotal=(long) stat.getBlockSize() * (long) stat.getBlockCount();
         internalFree=(long) stat.getBlockSize() * (long) stat.getFreeBlocks();
         
         // Reads the primary external storage path from Environment.
         StatFs sdexstat = new StatFs(Environment.getExternalStorageDirectory().getPath());
         externalTotal=(long) sdexstat.getBlockSize() * (long) sdexstat.getBlockCount();
         externalFree=(long) sdexstat.getBlockSize() * (long) sdexstat.getFreeBlocks();
	}
	
	/** Draw/render widget using initialized parameters */
	@SuppressLint("NewApi")
	private static void drawWidget(WidgetState ts)
	{
        // A draw skipped while the screen is off does not put the id back in the queue, so the
        // widget waits for a later update request.
        if(!powerManager.isScreenOn()) return; //screen off, no need to waste resources
        
        frameCount++;
        
        // Preferences are loaded here, inside the worker pass, for new widgets and after
        // refreshWidget; the flag is cleared only after a successful load.
        if(ts.prefsChanged) //Read/update preferences
        {
        	loadWidgetPrefs(ts);
        	ts.prefsChanged=false; //Loaded preferences for that widget
        }
        
		updateCellStrings(ts);

		String templText0="",templText1="";
	     
	    // The names cross over: the expansion of templateText1 goes into templText0 (the secondary
	    // text) and the expansion of templateText0, already stripped of state tokens, goes into
	    // templText1, the main text of each layout.
	    if(ts.useTemplate) //If template in use
	    {
	       templText0=expandTemplate(ts,ts.templateText1);
	       
	       templText1=expandTemplate(ts,ts.templateText0);
	    }
	    
	    //Long operator names are shown on their own line
        int altNames=(networkOperatorName.length()>10&&networkOperator.length()>0)?1:0;
        
        // A new RemoteViews is built on every draw and sent whole to the widget manager at the
        // end.
        RemoteViews views = new RemoteViews(appContext.getPackageName(), ts.layoutId);
        //------------------------------------------------------
         //Notifications

	    if((ts.networkNotifyEnabled && ts.networkNotifyType!=networkType) //If network changed
	    		|| ts.networkNotifyEnabled && !ts.networkNotifyShown) //Line was previously disabled
	    {
        // The network notification is posted when it is enabled and either the network type
        // differs from the last one posted or it is not yet shown; loadWidgetPrefs sets the stored
        // type to -1 to force a repost.
        int networkImage;
        ts.networkNotifyType=networkType;
        
        // Scheme 0 picks the first icon table, 1 the second, and any other value the third, each
        // indexed by the current network type.
        if(ts.networkNotifyColorScheme==0)
        	networkImage=networkIconsPrimary[networkType];
        else
        if(ts.networkNotifyColorScheme==1)
        	networkImage=networkIconsSecondary[networkType];
        else
        	networkImage=networkIconsTertiary[networkType];
        
        // Allocate a Notification
	     String ns = Context.NOTIFICATION_SERVICE;
	     NotificationManager mNotificationManager = (NotificationManager) appContext.getSystemService(ns);
	    
	     // The small icon is the network type drawable and the ticker text is empty.
	     Notification notification = new Notification(networkImage, "", System.currentTimeMillis());

        // Add a RemoteViews for the notification
        RemoteViews nrs=new RemoteViews(appContext.getPackageName(), R.layout.notification);
        //Set text template text and font size
    	nrs.setInt(R.id.notifytext, "setTextColor", ts.networkNotifyTextColor);
    	nrs.setFloat(R.id.notifytext, "setTextSize", ts.networkNotifyFontSize);
        String txt=expandTemplate(ts,ts.networkNotifyTemplate);
        nrs.setTextViewText(R.id.notifytext, txt);
        notification.contentView =nrs;
        // The PendingIntent to send if the user selects this notification
          ts.networkNotifyIntent = new Intent(appContext, ClickReceiver.class);
          ts.networkNotifyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ts.widgetId);
          ts.networkNotifyIntent.setAction("NetinfoWidget.NULL_ACTION");
          // The widget id is the request code, so each widget gets its own PendingIntent even
          // though Intent matching ignores extras.
          ts.networkNotifyPendingIntent = PendingIntent.getBroadcast(appContext,
	                  ts.widgetId, ts.networkNotifyIntent, 0);
          
       notification.contentIntent = ts.networkNotifyPendingIntent;
       // FLAG_NO_CLEAR keeps the notification through a clear-all; it is removed only by the
       // cancel calls below.
       notification.flags|=Notification.FLAG_NO_CLEAR;
       
       // Large icons need API level 11 or later; the drawable is scaled into a 43x36 bitmap.
       if(Integer.parseInt(Build.VERSION.SDK)>=11 && ts.networkNotifyLargeIcon)
       {
           notification.largeIcon=Bitmap.createBitmap(43,36,ts.bitmapConfig);
           Canvas canvas=new Canvas(notification.largeIcon);
           Rect destRect=new Rect(0,0,43,36);
           Paint paint=new Paint();
           paint.setFlags(Paint.FILTER_BITMAP_FLAG);
           canvas.drawBitmap(BitmapFactory.decodeResource(appContext.getResources(), networkImage),null,destRect,paint);
       }
	    
	     // Notification ids are widgetId*10+2 for the network notification and widgetId*10+1 for
	     // the signal notification, so widget 37 uses 372 and 371 and widgets do not collide.
	     mNotificationManager.notify(ts.widgetId*10+2, notification);
	    	 ts.networkNotifyShown=true;
	    }
	    else
	    if(ts.networkNotifyShown && !ts.networkNotifyEnabled)
	    {
	    	 // Removes the network notification once it is disabled, using the same id it was
	    	 // posted with.
	    	 String notifyService = Context.NOTIFICATION_SERVICE;
	 	     NotificationManager notifyManager = (NotificationManager) appContext.getSystemService(notifyService);
		   	 notifyManager.cancel(ts.widgetId*10+2);
		   	 ts.networkNotifyShown=false;
	    }
	       //--------------------------------
	    if(ts.signalNotifyEnabled) //If notification enabled
	    {

        // Allocate a Notification
	     String ns = Context.NOTIFICATION_SERVICE;
	     NotificationManager mNotificationManager = (NotificationManager) appContext.getSystemService(ns);
	    
	     // While enabled, the signal notification is rebuilt and reposted on every draw; its small
	     // icon id is signal0 offset by the current signal level.
	     Notification notification = new Notification(R.drawable.signal0+phoneStateListener.signalLevel, "", System.currentTimeMillis());

        // Add a RemoteViews for the notification
        RemoteViews nrs=new RemoteViews(appContext.getPackageName(), R.layout.notification);
        String txt=expandTemplate(ts,ts.signalNotifyTemplate);
        nrs.setTextViewText(R.id.notifytext, txt);
        //Set text template text and font size
    	nrs.setInt(R.id.notifytext, "setTextColor", ts.signalNotifyTextColor);
    	nrs.setFloat(R.id.notifytext, "setTextSize", ts.signalNotifyFontSize);
        notification.contentView = nrs;
		
        // The PendingIntent to send if the user selects this notification
          ts.signalNotifyIntent = new Intent(appContext, ClickReceiver.class);
          ts.signalNotifyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ts.widgetId);
          ts.signalNotifyIntent.setAction("NetinfoWidget.NULL_ACTION");
          ts.signalNotifyPendingIntent = PendingIntent.getBroadcast(appContext,
	                  ts.widgetId, ts.signalNotifyIntent, 0);
          
       notification.contentIntent = ts.signalNotifyPendingIntent;
       notification.flags|=Notification.FLAG_NO_CLEAR;
       
       if(Integer.parseInt(Build.VERSION.SDK)>=11 && ts.signalNotifyLargeIcon)
       {
       // The scaled large icon is cached in the widget state and redrawn only when the signal
       // level changes; loadWidgetPrefs sets the stored level to -1 to force a redraw with new
       // colours.
       if(ts.signalNotifyLevel!=phoneStateListener.signalLevel) //Icon changed
       {
    	 // The previous icon is recycled before a new one is made so its pixel memory is freed.
    	 if(ts.signalNotifyIcon!=null)
    	 {
    		 ts.signalNotifyIcon.recycle();
    		 ts.signalNotifyIcon=null;
    	 }
           ts.signalNotifyIcon=Bitmap.createBitmap(43,36,ts.bitmapConfig);
           Canvas canvas=new Canvas(ts.signalNotifyIcon);
           Rect destRect=new Rect(0,0,43,36);
           Paint paint=new Paint();
           paint.setFlags(Paint.FILTER_BITMAP_FLAG);
           Bitmap sbitmap=ts.iconPainter.getIcon(phoneStateListener.signalLevel);

           canvas.drawBitmap(sbitmap,null,destRect,paint);
           ts.signalNotifyLevel=phoneStateListener.signalLevel;
       }
       notification.largeIcon=ts.signalNotifyIcon;
       }
	     mNotificationManager.notify(ts.widgetId*10+1, notification);
	    	 ts.signalNotifyShown=true;
	    }
	    else
	    if(ts.signalNotifyShown)
	    {
	    	 // Removes the signal notification once it is disabled.
	    	 String nService = Context.NOTIFICATION_SERVICE;
	 	     NotificationManager nManager = (NotificationManager) appContext.getSystemService(nService);
		   	 nManager.cancel(ts.widgetId*10+1);
		   	 ts.signalNotifyShown=false;
	    }

	    //Reuse the offscreen bitmap while its size matches the background
		Canvas canvas;
        // The frame bitmap is kept between draws and replaced only when its size no longer matches
        // the background, which happens after a size token or layout default changes.
        if(ts.frameBitmap!=null)
        if(ts.frameBitmap.getWidth()!=ts.background.getWidth()||ts.frameBitmap.getHeight()!=ts.background.getHeight())
        {
  	       ts.frameBitmap.recycle();
  	       ts.frameBitmap=null;
        }
        
        if(ts.frameBitmap==null)
        {
         ts.frameBitmap=Bitmap.createBitmap(ts.background); //If background changed, clone it
      	 canvas=new Canvas(ts.frameBitmap);
        }
        else
        {
           // Reuse path: clear to transparent, then copy the background so text from the last draw
           // does not remain.
           canvas=new Canvas(ts.frameBitmap);
           ts.frameBitmap.eraseColor(0);
           canvas.drawBitmap(ts.background,0f,0f, null);
        }

     //--------------------------------

	  if(ts.layoutId==R.layout.widget4x1)
	  {
        Paint paint2=new Paint();
        paint2.setAntiAlias(true);
        paint2.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)); 
        paint2.setTextSize(scale*ts.fontSize);
         paint2.setColor(ts.textColor);
         paint2.setStyle(Paint.Style.FILL);

         // Default 4x1 text, without a template: when the operator name is longer than 10
         // characters and the numeric operator is not empty, the name gets its own line and the
         // numeric operator starts the phone type line; otherwise name and number share the first
         // line.
         String templText=!ts.useTemplate?(networkOperatorName+(altNames!=0?"\n":" ")+networkOperator+(altNames!=0?" ":"\n")+
             phoneType+networkTypeName
             +"\n"+ts.infoText+"\n"+phoneStateListener.signalLabel
             ):templText1;

          // The text starts 100 scaled pixels in to leave room for the signal indicator, or 6 when
          // it is hidden.
          int textX=ts.showIndicator?(int)(100*scale):(int)(6*scale);

          
          // Line spacing is one point below the font size on API level 14 and later and one above
          // on older versions, then scaled.
          int lineHeight=Integer.parseInt(Build.VERSION.SDK)>=14?(int)(scale*(ts.fontSize-1)):(int)(scale*(ts.fontSize+1));
          
         // The first baseline sits fontSize+2 scaled pixels down so the top line's ascent stays
         // inside the bitmap.
         drawMultilineText(canvas, templText,textX,(int)(scale*(ts.fontSize+2)),lineHeight,paint2);

         if(ts.showIndicator) //If Indicator enabled
         {
        	 Bitmap sbitmap=ts.iconPainter.getIcon(phoneStateListener.signalLevel);
             canvas.drawBitmap(sbitmap, 3*scale, 3*scale, null);
         }
         
         if(ts.useTemplate)
         {
        	   // The secondary text reuses the main text's line height, and any colour set by a
        	   // marker in the main text carries over to it through the shared paint.
        	   paint2.setTextSize(scale*ts.templateFontSize);
	           drawMultilineText(canvas,templText0,(int)(10*scale),(int)(scale*(ts.templateFontSize+2)),lineHeight,paint2);
         }

         views.setImageViewBitmap(R.id.wBackground, ts.frameBitmap);
         
      }
      else
          if(ts.layoutId==R.layout.widget2x1)
          {
             Paint paint2=new Paint();
             paint2.setAntiAlias(true);
             paint2.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)); 
             paint2.setTextSize(scale*ts.fontSize);
             paint2.setColor(ts.textColor);
  	       paint2.setStyle(Paint.Style.FILL);

             // The 2x1 layout uses two points below the font size for line spacing on API level 14
             // and later.
             int lineHeight=Integer.parseInt(Build.VERSION.SDK)>=14?(int)(scale*(ts.fontSize-2)):(int)(scale*(ts.fontSize+1));
           
             
             // The horizontal upper area shows either the secondary template text or the signal
             // dBm text.
             if(ts.useTemplate) //If template currently in use
             {
               paint2.setTextSize(scale*ts.templateFontSize); //Use Template text size
               drawMultilineText(canvas, templText0,(int)(10*scale),(int)(scale*(ts.templateFontSize+3)),(int)(scale*(ts.templateFontSize+1)),paint2);
             }
               else 
             {
             String signalDBM=phoneStateListener.signalDbmText;
             if(signalDBM==null) signalDBM="";

             drawMultilineText(canvas, signalDBM,(int)(10*scale),(int)(25*scale),(int)(scale*ts.fontSize),paint2);
             }
             paint2.setTextSize(scale*ts.fontSize);
             // Default 2x1 side text is network type, LAC and CID, one per line, with "UNKNOWN"
             // shortened to "UNKNW" to fit.
             String templText=!ts.useTemplate?(networkTypeName+"\n"+ts.lacText+"\n"+ts.cidText).replace("UNKNOWN", "UNKNW"):templText1;
             if(ts.showIndicator) //If Indicator enabled
            {
            	 Bitmap sbitmap=ts.iconPainter.getIcon(phoneStateListener.signalLevel);
                canvas.drawBitmap(sbitmap, 3*scale, 3*scale, null);
            }
             
             // The indicator is drawn before this rotation so only the following text turns; the
             // canvas is new for each draw, so the rotation does not carry over.
             canvas.rotate(-90f, (int)(74*scale),(int)(50*scale));
             drawMultilineText(canvas, templText,(int)(55*scale),(int)(83*scale),lineHeight,paint2);
             
             views.setImageViewBitmap(R.id.wBackground, ts.frameBitmap);
              
          }
          else
              if(ts.layoutId==R.layout.widget1x1)
              {
                  // On 1x1 the indicator goes 35 scaled pixels down, below the text lines.
                  if(ts.showIndicator) //If Indicator enabled
                {
                	 Bitmap sbitmap=ts.iconPainter.getIcon(phoneStateListener.signalLevel);
                    canvas.drawBitmap(sbitmap, 3*scale, 35*scale, null);
                }
                 Paint paint2=new Paint();
                 paint2.setAntiAlias(true);
                 paint2.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)); 
                 paint2.setTextSize(scale*ts.fontSize);
        	   paint2.setColor(ts.textColor);
     	       paint2.setStyle(Paint.Style.FILL);

                 if(ts.useTemplate) //If template currently in use
                 {
                   paint2.setTextSize(scale*ts.fontSize);
                   // The 1x1 layout shows only the main template text, in the main font size.
                   drawMultilineText(canvas, templText1,(int)(5*scale),(int)(15*scale),(int)(scale*ts.fontSize),paint2);
                 }
                   else 
                 {
                 // Default 1x1 text: network type, signal dBm text, LAC and CID on four lines.
                 String lines=(networkTypeName
               		  	 +"\n"+phoneStateListener.signalDbmText+"\n"+ts.lacText+"\n"+ts.cidText)
                      .replace("UNKNOWN", "UNKNW");
                 drawMultilineText(canvas, lines,(int)(5*scale),(int)(15*scale),(int)(scale*ts.fontSize),paint2);

                 }
                 
                 views.setImageViewBitmap(R.id.wBackground, ts.frameBitmap);
              }

        // When the user clicks on the widget, send an Intent to the click receiver

          ts.clickIntent = new Intent(appContext, ClickReceiver.class);
          ts.clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ts.widgetId);
          ts.clickIntent.setAction("NetinfoWidget.CLICK_ACTION");
          // Tapping the widget sends CLICK_ACTION with the widget id; the widget id as request
          // code keeps each widget's PendingIntent separate.
          ts.clickPendingIntent = PendingIntent.getBroadcast(appContext,
	                  ts.widgetId, ts.clickIntent, 0);
          views.setOnClickPendingIntent(R.id.wID, ts.clickPendingIntent);


        // Tell the widget manager
        try {
        	// Errors from the widget manager are printed and the draw ends; the frame bitmap and
        	// states stay for the next pass.
        	AppWidgetManager.getInstance(appContext.getApplicationContext())
			.updateAppWidget(ts.widgetId, views);
		} catch (Exception e)
		{
				e.printStackTrace();
		}
	}

	

	@Override
	public IBinder onBind(Intent arg0) 
	{
		// Binding is not supported, so the service is only ever used through startService.
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		// The context is stored before the null check so the static helpers have it even when the
		// system restarts the service with no intent.
		appContext=getApplicationContext();
		// A null intent returns before the first-start block, so a restart with no intent does not
		// start the worker thread by itself.
		if(intent==null)
			return;

		  super.onStart(intent, startId);
         if(intent!=null)
         {
         try {
     	       // Any other action skips the queueing but still wakes or starts the worker below,
     	       // which runs a pass over whatever is already queued.
     	       if("com.fenvovik.netstat.UPDATE_ALL".equals(intent.getAction())) //Update all widgets
     	       {
     	           AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
         	       	// Each provider class maps to its own layout; queueWidgets uses the layout
         	       	// only for ids seen for the first time.
         	       	queueWidgets(appWidgetManager.getAppWidgetIds(new ComponentName(this, NW4x1.class)),R.layout.widget4x1);
         	        queueWidgets(appWidgetManager.getAppWidgetIds(new ComponentName(this, NW2x1.class)),R.layout.widget2x1);
         	        queueWidgets(appWidgetManager.getAppWidgetIds(new ComponentName(this, NW1x1.class)),R.layout.widget1x1);
     	       }
     	}catch (Exception e)
     	{
     		e.printStackTrace();
     	}
         }
     	
 		synchronized (lock) {
			try
			{ 
				// The first call sets up services and starts the worker. Later calls interrupt it,
				// which breaks its current sleep and restarts the loop, so the queue is processed
				// about 500 ms later instead of after the 15-second wait.
				if(!started)
				{
					initServices();
					started=true;
					mainThread=new Thread(this);
					mainThread.start();
				} else
					mainThread.interrupt(); //Wake the main thread to process the queue now
			} catch (Exception e) {
				
				e.printStackTrace();
			}
 			
 		}
	}
	
	/**
	 * Checked at the top of each worker loop; once false the loop exits and the service stops
	 * itself.
	 */
	static boolean running=true;
	
	static int refreshCount=0;
	
	/**
	 * Per-widget drawing state keyed by widget id; queueWidgets and processPendingWidgets create
	 * the entries.
	 */
	static HashMap<Integer,WidgetState> widgetStates=new HashMap<Integer,WidgetState>();

	@Override
	public void run() { //MainThread

		// Worker loop: a short wait, one locked processing pass, then a long wait until the next
		// pass.
		while(running) //Main Thread
		{
			try
			{
				// The 500 ms delay lets several update requests that arrive close together be
				// queued before one pass handles them all.
				Thread.sleep(500);

				//ProcessQueue
				synchronized (lock) {
					// The pass holds the lock so queueWidgets, refreshWidget and onStart's
					// first-start setup wait until drawing is finished.
					processPendingWidgets();
				}
				// Between passes the thread sleeps 15 seconds; an interrupt from onStart ends this
				// sleep early, and the empty catch below simply starts the next loop iteration.
				Thread.sleep(15000);
			} catch (InterruptedException e)
			{
			}catch (Exception e)
			{
				e.printStackTrace();
			}
		
		}

		// Reached only after running becomes false; stopSelf then ends the service.
		Log.d("NWService","End main thread proc");
		stopSelf(); //Stop Service
	}

}
