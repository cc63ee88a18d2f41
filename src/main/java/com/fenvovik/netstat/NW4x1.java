package com.fenvovik.netstat;

// top level widget
public class NW4x1 extends NetinfoWidget {
	public NW4x1() {
		// Layout id selecting this widget type in NetinfoWidget and NWService.
		layoutId = R.layout.widget4x1;
	}
}
