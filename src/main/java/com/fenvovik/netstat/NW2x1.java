package com.fenvovik.netstat;

// top level widget
public class NW2x1 extends NetinfoWidget {
	public NW2x1() {
		// Layout id selecting this widget type in NetinfoWidget and NWService.
		layoutId = R.layout.widget2x1;
	}
}
