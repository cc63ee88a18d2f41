/*
 * On the "com.fenvovik.ip.changed" broadcast, decodes the "ip4" and "ip6" extras into NWService's
 * address and host fields, then requests a widget redraw.
 */
package com.fenvovik.netstat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvovik.netstat.codec.ByteCodec;

import org.apache.http.util.EncodingUtils;

public class IPReceiver extends BroadcastReceiver {
	static long lastIpUpdate = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		try {
			if (action.equals("com.fenvovik.ip.changed")) {
				// get external ip and host data
				try {
					// The decoded text is "address host", where "-" means no host. A missing
					// extra, or text with fewer than two words, clears both fields.
					String[] ip4data = EncodingUtils.getString(ByteCodec.decode(intent.getStringExtra("ip4")), "UTF8").split(" ");
					NWService.ip4 = ip4data[0];
					NWService.ip4Host = ip4data[1];
					if (NWService.ip4Host.equals("-")) NWService.ip4Host = "";
				} catch (Exception ex) {
					NWService.ip4 = "";
					NWService.ip4Host = "";
				}

				// Handled apart from IPv4, so a failure in one family leaves the other's values in
				// place.
				try {
					String[] ip6data = EncodingUtils.getString(ByteCodec.decode(intent.getStringExtra("ip6")), "UTF8").split(" ");
					NWService.ip6 = ip6data[0];
					NWService.ip6Host = ip6data[1];
					if (NWService.ip6Host.equals("-")) NWService.ip6Host = "";
				} catch (Exception ex) {
					NWService.ip6 = "";
					NWService.ip6Host = "";
				}

				NWService.requestUpdateAll(context);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
