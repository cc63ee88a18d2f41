/*
 * Shows an about box: a dialog that cannot be cancelled, titled with the app's version name. Its
 * message joins three string resources, and its OK button uses an OkClickListener built with this
 * activity.
 */
package com.fenvovik.netstat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;

public class InfoA extends Activity {
	static InfoA instance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Stores a static reference to the running activity, set first thing in onCreate.
		instance = this;
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.infoa);

		String version = "";
		PackageInfo pInfo;

		try {
			pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();

		}

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setCancelable(false);
		alertDialog.setTitle("Network Info Widget " + version);
		alertDialog.setMessage(getApplicationContext().getResources().getString(R.string.s_infoa) + "\n\n" + getApplicationContext().getResources().getString(R.string.s_infoa2) + "\n\n"
				+ getApplicationContext().getResources().getString(R.string.s_infoa3));

		alertDialog.setButton("OK", new OkClickListener(this));
		alertDialog.setIcon(R.drawable.icon48x48);
		alertDialog.show();
	}

}
