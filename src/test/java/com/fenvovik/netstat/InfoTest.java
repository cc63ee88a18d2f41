/*
 * Robolectric checks of three dialogs. InfoA's alert must show a fixed title and a three-part
 * message, and its OK button must close both the alert and the activity. A colour picker dialog
 * must show the colour it was handed and close on a tap. The dimension dialog must contain the
 * width and height fields.
 */
package com.fenvovik.netstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class InfoTest extends PhoneTestBase {

	@Test
	public void infoScreenShowsTheAlertAndOkClosesIt() {
		Activity info = Robolectric.buildActivity(InfoA.class).setup().get();
		// The latest alert is the one InfoA showed while setup ran.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Network Info Widget 1.0", shadowOf(alert).getTitle().toString());
		String message = shadowOf(alert).getMessage().toString();
		// The message is the three strings joined by blank lines.
		assertEquals(app.getString(R.string.s_infoa) + "\n\n" + app.getString(R.string.s_infoa2) + "\n\n"
				+ app.getString(R.string.s_infoa3), message);
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work queued on the main thread, so the dismiss and finish are done before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(info.isFinishing());
		assertTrue(shadowOf(alert).hasBeenDismissed());
	}

	@Test
	public void colourPickerDialogShowsItsColourAndATapClosesIt() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The listener ignores layout changes; only the dialog's own view is checked.
		new ColorPickerDialog(host, layout -> {}, 0xFF336699).show();
		ShadowDialog dialog = shadowOf(ShadowDialog.getLatestDialog());
		assertEquals("Pick a Color", dialog.getTitle().toString());
		ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		// The first child of the content is expected to be the colour view, whose background is
		// the colour passed in.
		assertEquals(0xFF336699, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
		// The click goes through the controller, which dismisses the dialog.
		content.getChildAt(0).performClick();
		assertTrue(dialog.hasBeenDismissed());
	}

	@Test
	public void dimensionDialogShowsTheWidthAndHeightFields() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		new com.fenvovik.netstat.preference.DimensionDialog(host, new Paint()).show();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.pref_dim_width));
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.pref_dim_height));
	}
}
