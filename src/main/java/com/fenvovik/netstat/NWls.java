package com.fenvovik.netstat;

// top level widget
public class NWls extends NetinfoWidget {
	public NWls() {
		// Layout id selecting this widget type in NetinfoWidget and NWService.
		layoutId = R.layout.widgetls;
	}
}
