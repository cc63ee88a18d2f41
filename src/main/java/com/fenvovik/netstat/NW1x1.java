package com.fenvovik.netstat;

// top level widget
public class NW1x1 extends NetinfoWidget {
	public NW1x1() {
		// Each widget size differs only by this layout id, which also tells NetinfoWidget which
		// widget type it is.
		layoutId = R.layout.widget1x1;
	}
}
