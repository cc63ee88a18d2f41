/*
 * Lets the user configure one home-screen widget through a preference screen, and provides static
 * helpers that read and write the shared preferences file. onCreate inflates the preference XML
 * and renames most keys to name$widgetId, so each widget keeps its own values in that single file.
 * It then fills each preference from stored values or computed defaults and ties notification and
 * template options to their checkboxes. An encrypted entry, read with a key derived from device
 * identifiers, decides whether appearance options are enabled. While the screen is visible,
 * onSharedPreferenceChanged keeps summaries current, and onStop asks NWService to refresh the
 * widget.
 */
package com.fenvovik.netstat;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;

import com.fenvovik.netstat.codec.ByteCodec;
import com.fenvovik.netstat.codec.CryptoException;
import com.fenvovik.netstat.preference.ColorPreference;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class wConfiguration extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ColorChangeListener {
	int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Layout resource id from the WIDGET_LAYOUT extra, 0 when absent. Since 0 matches no layout
	 * case in getDefaultTemplate or the font-size switch, their default branches apply.
	 */
	int widgetLayout;
	/**
	 * Label arrays loaded in onCreate and indexed by the stored list value parsed as an int. For
	 * example, a stored "1" shows element 1 as the summary, so stored values must stay within each
	 * array's bounds.
	 */
	String[] lacDisplayModes;
	String[] cidDisplayModes;
	String[] colorSchemes;
	/**
	 * Returns "1" only when the decrypted apperancekey value equals the fixed purchased marker,
	 * ignoring case. Any other value gives "0", and an exception from lookup or decryption also
	 * gives "0", so callers never see an exception from here.
	 */
	public static String getAppearanceState() {
		String rc = "0";
		String sts = "";
		try {
			sts = readEncryptedPref("apperancekey");
			if (sts.equalsIgnoreCase("appearance_extender PurchaseState.PURCHASED") == true) rc = "1";
		} catch (Exception e) {
			return "0";
		}
		return rc;
	}
	/**
	 * Gives the built-in template for pref_text0 according to the layout. pref_text1, any other
	 * key and any unknown layout (including 0) yield the empty string. The $$...$ tokens are
	 * returned as written, with \n separating lines. The 4x1 case inserts a localized label before
	 * its last token, so it needs NWService.appContext to be set.
	 */
	static String getDefaultTemplate(int layout, String key) {
		String rc = "";
		if (key.equalsIgnoreCase("pref_text0") == true)
			switch (layout) {
			case R.layout.widget1x1:
				rc = "$$NWOP$\n$$SSDBM$\n$$LAC$\n$$CID$";
				break;
			case R.layout.widget2x1:
				rc = "$$NWOP$\n$$LAC$\n$$CID$";
				break;
			case R.layout.widget4x1:
				rc = "$$NWOPN$ $$NWOP$\n$$PHTP$ $$NWTP$\nLAC:$$LAC$ CID:$$CID$\n"
						+ NWService.appContext.getResources().getString(R.string.signalstrength) + "$$SSDBM$";
				break;
			default:
				break;
			}
		return rc;
	}
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {

		}
	};
	/**
	 * Reads a string through the supplied context and swallows any exception, returning defValue.
	 * This covers the ClassCastException that getString raises when the key holds a non-string
	 * value.
	 */
	static String getPrefString(Context ctx, String key, String defValue) {
		String rc = defValue;
		try {
			SharedPreferences ps = ctx.getSharedPreferences("com.fenvovik.netstat_preferences", 0);
			rc = ps.getString(key, defValue);
		} catch (Exception e) {

		}
		return rc;
	}

	/**
	 * Reverses putEncryptedString. It fetches the stored text (empty when the key is missing),
	 * rebuilds the AES key from the same device id plus Build.CPU_ABI seed, decodes with ByteCodec
	 * and decrypts. Decryption can only succeed when deriveAesKey returns the same bytes it gave
	 * when the value was written. Otherwise, and on malformed input, the declared exceptions
	 * propagate to the caller.
	 */
	static String readEncryptedPref(String key) throws CryptoException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SharedPreferences ps = NWService.appContext.getSharedPreferences("com.fenvovik.netstat_preferences", 0);
		String pin = ps.getString(key, "");
		
		TelephonyManager tmgr = (TelephonyManager) NWService.appContext.getSystemService(Context.TELEPHONY_SERVICE);
		String id = tmgr.getDeviceId();
		String base64 = Build.CPU_ABI;
		// If getDeviceId returns null, string concatenation yields the text "null" followed by the
		// ABI, so a seed is still formed.
		String mix = id + base64;
		
		// getBytes uses the platform default charset. The writer and the reader must produce the
		// same seed bytes for their keys to match.
		byte rawkey[] = deriveAesKey(mix.getBytes());
		
		SecretKeySpec skspec = new SecretKeySpec(rawkey, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skspec);
		// ByteCodec.decode turns the stored text back into the ciphertext bytes that
		// putEncryptedString produced with ByteCodec.encode.
		byte[] decrypted = cipher.doFinal(ByteCodec.decode(pin));
		// new String uses the default charset, mirroring value.getBytes() in putEncryptedString.
		return new String(decrypted);
	}

	/**
	 * Stores a long under key$widgetId, the same suffix scheme onCreate uses; for example, key "x"
	 * and widget 7 give "x$7". commit writes synchronously before returning. Unboxing throws
	 * NullPointerException if value is null.
	 */
	public static void putWidgetLong(int widgetId, String key, Long value) {
		SharedPreferences ps = NWService.appContext.getSharedPreferences("com.fenvovik.netstat_preferences", 0);
		key += "$" + widgetId;
		
		SharedPreferences.Editor e = ps.edit();
		e.putLong(key, value.longValue());
		e.commit();
	}
	/**
	 * Encrypts value with an AES key derived from the device id concatenated with Build.CPU_ABI,
	 * then encodes the ciphertext as text with ByteCodec. The result is committed under the plain
	 * key, with no widget suffix. readEncryptedPref must rebuild the key from the same inputs to
	 * read it back. Exceptions from key derivation or the cipher reach the caller.
	 */
	static void putEncryptedString(String key, String value) throws 
	InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException
	,NoSuchPaddingException {
		TelephonyManager tmgr = (TelephonyManager) NWService.appContext.getSystemService(Context.TELEPHONY_SERVICE);
		String id = tmgr.getDeviceId();
		String base64 = Build.CPU_ABI;
		String mix = id + base64;
		
		byte rawkey[] = deriveAesKey(mix.getBytes());
		
		SecretKeySpec skspec = new SecretKeySpec(rawkey, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skspec);
		byte[] encrypted = cipher.doFinal(value.getBytes());
		String encodedstring = ByteCodec.encode(encrypted);
		
		// Storing happens only after encryption succeeds, so a failure leaves any earlier value
		// under key untouched.
		SharedPreferences ps = NWService.appContext.getSharedPreferences("com.fenvovik.netstat_preferences", 0);
		SharedPreferences.Editor e = ps.edit();
		e.putString(key, encodedstring);
		e.commit();
	}
	/**
	 * Boolean counterpart of getPrefString: a missing key or a failed read yields defValue.
	 */
	static boolean getPrefBoolean(Context ctx, String key, boolean defValue) {
		boolean rc = defValue;
		try {
			SharedPreferences ps = ctx.getSharedPreferences("com.fenvovik.netstat_preferences", 0);
			rc = ps.getBoolean(key, defValue);
		} catch (Exception e) {

		}
		return rc;
	}
	/**
	 * Same lookup as getPrefBoolean, but through NWService.appContext instead of a caller-supplied
	 * context, so that field must already be set.
	 */
	static boolean getBooleanPref(String key, boolean defValue) {
		boolean rc = defValue;
		try {
			SharedPreferences ps = NWService.appContext.getSharedPreferences("com.fenvovik.netstat_preferences", 0);
			rc = ps.getBoolean(key, defValue);
		} catch (Exception e) {

		}
		return rc;
	}
	/**
	 * Turns the seed bytes into a 128-bit AES key by seeding a SHA1PRNG SecureRandom and letting
	 * KeyGenerator draw the key from it. Encryption and decryption each derive the key separately,
	 * so both depend on the same seed yielding the same key bytes. On API 17 and above the
	 * generator is requested from the provider named Crypto; below that, from the default
	 * provider.
	 */
	static byte[] deriveAesKey(byte[] salt) throws NoSuchAlgorithmException, NoSuchProviderException {
	    KeyGenerator gen = KeyGenerator.getInstance("AES");
	    SecureRandom srand;
	    if(Build.VERSION.SDK_INT >= 17)
	    	srand = SecureRandom.getInstance("SHA1PRNG", "Crypto");
	    else
	    	srand = SecureRandom.getInstance("SHA1PRNG");

	    // Seeding happens before init and generateKey, which take their randomness from srand.
	    srand.setSeed(salt);
	    gen.init(128, srand);
	    SecretKey key = gen.generateKey();
	    // getEncoded returns the raw 16 key bytes, which callers wrap in a SecretKeySpec.
	    return key.getEncoded();
	}

	/**
	 * Deletes exactly the key given. To remove a per-widget value, the caller must pass the
	 * name$widgetId form.
	 */
	static void removePref(String key) {
		SharedPreferences ps = NWService.appContext.getSharedPreferences("com.fenvovik.netstat_preferences", 0);
		SharedPreferences.Editor e = ps.edit();
		e.remove(key);
		e.commit();
	}

	/**
	 * Maps a base preference name, without widget suffix and compared ignoring case, to its
	 * default stored text; any unlisted key yields "0". Colours are decimal digit strings, and
	 * pref_sgnlcolor is two such strings joined by a colon. The two notification templates are
	 * built from localized labels plus $$...$ tokens, which needs NWService.appContext.
	 */
	static String getDefaultValue(String key) {
		String defValue = "0";
		if (key.equalsIgnoreCase("pref_bkgcolor") == true)
			defValue = "1426085120";
		else
		if (key.equalsIgnoreCase("pref_textcolor") == true)
			defValue = "4278255360";
		else
		if (key.equalsIgnoreCase("pref_strokecolor") == true)
			defValue = "4278255360";
		else
		if (key.equalsIgnoreCase("pref_sgnlcolor") == true)
			defValue = "4294179322:4281492363";
		else
		if (key.equalsIgnoreCase("pref_LACmode") == true)
			defValue = "0";
		else
		if (key.equalsIgnoreCase("pref_CIDmode") == true)
			defValue = "0";
		else
		if (key.equalsIgnoreCase("pref_fontsize") == true)
			defValue = "17";
		else
		if (key.equalsIgnoreCase("pref_fontsize1") == true)
			defValue = "17";
		else
		if (key.equalsIgnoreCase("pref_notifytemplate") == true) {
			// The \n characters split this template into three lines; the second holds both the
			// battery and the voltage parts.
			defValue = NWService.appContext.getResources().getString(R.string.signalstrength) + "$$SSDBM$\n";
			defValue += NWService.appContext.getResources().getString(R.string.battery) + " $$BATP$% ";
			defValue += NWService.appContext.getResources().getString(R.string.voltage) + "$$BATV$V\n";
			defValue += NWService.appContext.getResources().getString(R.string.temperature) + "$$TEMPC$\ufffdC";
		} else
		if (key.equalsIgnoreCase("pref_ntnotifytemplate") == true) {
			defValue = "$$NWOPN$ $$NWOP$\n";
			defValue += NWService.appContext.getResources().getString(R.string.networktype) + "$$NWTP$\n";
			defValue += NWService.appContext.getResources().getString(R.string.devicetype) + "$$PHTP$";
		} else
		if (key.equalsIgnoreCase("pref_ntnotifycolorscheme") == true)
			defValue = "2";
		else
		if ((key.equalsIgnoreCase("pref_notifyfontsize") == true) || (key.equalsIgnoreCase("pref_ntnotifyfontsize") == true))
			defValue = "17";
		else
		if ( ((key.equalsIgnoreCase("pref_notifytextcolor") == true)) || (key.equalsIgnoreCase("pref_ntnotifytextcolor") == true))
			defValue = "4287137928";
		else
			defValue = "0";
		return defValue;
	}

	/**
	 * Reads the URI text stored under key and asks the content resolver for its MediaStore title.
	 * It returns that title when the query yields at least one row. With a null or empty cursor it
	 * returns the URI text itself. After an exception it returns whatever rc held at that moment,
	 * which is the empty string when no URI is stored.
	 */
	private String getTitleForUri(String key) {
		String rc = "";
		try {
			rc = getPrefString(this, key, "");
			Uri uri = Uri.parse(rc);
			String columns[] = new String[] { MediaStore.Audio.Media.TITLE };
			Cursor c = NWService.appContext.getContentResolver().query(uri, columns, null, null, null);
			if ((c != null) && (c.getCount() != 0)) {
				int titleColumnIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
				// The cursor must be moved to a row before getString; only the first row's title
				// is used.
				c.moveToFirst();
				rc = c.getString(titleColumnIndex);
			}
			if (c != null)
				c.close();
		} catch (Exception e) {
		}
		return rc;
	}
	@Override
	public void onWidgetLayoutChanged(int layout) {
	}

	/**
	 * Builds the per-widget screen in three passes. First it loads every preference with its key
	 * renamed to name$appWidgetId and fills its value. Next it enables the appearance-gated
	 * preferences when the encrypted entry decrypts to a non-empty value. Finally it drops the
	 * large-icon options on API levels below 11. Later lookups use the renamed keys, so any code
	 * reaching these preferences must apply the same suffix.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		lacDisplayModes = getResources().getStringArray(R.array.LAC_dispalyMode);
		cidDisplayModes = getResources().getStringArray(R.array.CID_dispalyMode);
		colorSchemes = getResources().getStringArray(R.array.IconColorScheme);

		super.onCreate(savedInstanceState);
		
		Intent caller = this.getIntent();
		// This id becomes the suffix of every per-widget key. Without the extra, the screen edits
		// values stored under the INVALID_APPWIDGET_ID suffix.
		appWidgetId = caller.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		widgetLayout = caller.getIntExtra("WIDGET_LAYOUT", 0);
		
		// Each top-level entry of the inflated screen is cast to PreferenceGroup, so the XML must
		// hold only groups at its top level. A leaf preference there would throw
		// ClassCastException.
		addPreferencesFromResource(R.xml.preferences);
		for (int j = 0; j < this.getPreferenceScreen().getPreferenceCount(); j++) {
			for (int i = 0; i < ((PreferenceGroup) this.getPreferenceScreen().getPreference(j)).getPreferenceCount(); i++) {
				String key = ((PreferenceGroup) this.getPreferenceScreen().getPreference(j)).getPreference(i).getKey();
				// use key as $Name$appWidgetId
				String wkey = key + "$" + appWidgetId;
				String value = "";
				((PreferenceGroup) this.getPreferenceScreen().getPreference(j)).getPreference(i).setKey(wkey);
				if (key.equalsIgnoreCase("pref_fontsize") == true) {
					// The marker *** stands for "nothing stored for this widget". In that case the
					// layout picks the size: 15 for 1x1, 17 for every other layout including 0.
					String d = getPrefString(this, wkey, "***");
					if (d.equalsIgnoreCase("***") == true) {
						// no value for widget
						switch (widgetLayout) {
						case R.layout.widget1x1:
							// get defaults from layout
							d = "15";
							break;
						case R.layout.widget2x1:
							d = "17";
							break;
						case R.layout.widget4x1:
							d = "17";
							break;
						default:
							d = "17";
							break;
						}
					}
					value = d;
				} else if ((key.equalsIgnoreCase("pref_text0") == true) || (key.equalsIgnoreCase("pref_text1") == true))
					value = getPrefString(this, wkey, getDefaultTemplate(widgetLayout, key));
				else if (key.equalsIgnoreCase("pref_usetmpl"))
					value = "";
				else if (key.equalsIgnoreCase("pref_showdiag"))
					value = "";
				else if (key.equalsIgnoreCase("pref_snd_reg")) {
					((PreferenceGroup) this.getPreferenceScreen().getPreference(j)).getPreference(i).setKey(key);
					// get title for uri
					value = getTitleForUri(key);
					((PreferenceGroup) this.getPreferenceScreen().getPreference(j)).getPreference(i).setSummary(value);
				} else if (key.equalsIgnoreCase("pref_snd_ureg")) {
					((PreferenceGroup) this.getPreferenceScreen().getPreference(j)).getPreference(i).setKey(key);
					// get title for uri
					value = getTitleForUri(key);
					((PreferenceGroup) this.getPreferenceScreen().getPreference(j)).getPreference(i).setSummary(value);
				} else if (key.equalsIgnoreCase("pref_configdoubletap")) {
					// This key, like pref_iptester and the two sound keys, gets its plain key
					// back, so one stored value serves every widget. findPreference(wkey) then
					// finds no preference for these, and none of the branches below dereferences
					// one of them.
					value = "";
					((PreferenceGroup) this.getPreferenceScreen().getPreference(j)).getPreference(i).setKey(key);
				} else if (key.equalsIgnoreCase("pref_iptester")) {
					value = "";
					((PreferenceGroup) this.getPreferenceScreen().getPreference(j)).getPreference(i).setKey(key);
				} else if ((key.equalsIgnoreCase("pref_usenotify") == true) || (key.equalsIgnoreCase("pref_usentnotify") == true))
					value = "";
				else if (((key.equalsIgnoreCase("pref_notifyuselargeicon") == true)) || (key.equalsIgnoreCase("pref_ntnotifyuselargeicon") == true))
					value = "";
				else
					value = getPrefString(this, wkey, getDefaultValue(key));
				// Colour preferences are filled from the stored or default text, e.g.
				// getDefaultValue's string when nothing is stored. ColorPreference parses that
				// text.
				if (this.getPreferenceScreen().findPreference(wkey) instanceof ColorPreference) {
					ColorPreference cp = (ColorPreference) this.getPreferenceScreen().findPreference(wkey);
					cp.setColorsFromString(value);
				}

				// Each branch pushes the value read above into its preference and summary. For
				// example, a font size of 17 shows the s_cursize text followed by "17dp".
				if (key.equalsIgnoreCase("pref_fontsize") == true) {
					((EditTextPreference) this.getPreferenceScreen().findPreference(wkey)).setText(value);
					this.getPreferenceScreen()
							.findPreference(wkey)
							.setSummary(NWService.appContext.getResources().getString(R.string.s_cursize) + " " + value + "dp");
				} else if (key.equalsIgnoreCase("pref_fontsize1") == true) {
					((EditTextPreference) this.getPreferenceScreen().findPreference(wkey)).setText(value);
					this.getPreferenceScreen()
							.findPreference(wkey)
							.setSummary(NWService.appContext.getResources().getString(R.string.s_cursize) + " " + value + "dp");
					// Ties this preference's enabled state to this widget's own pref_usetmpl
					// checkbox, so it is disabled while that box is unchecked. The dependency key
					// must carry the same suffix to be found.
					this.getPreferenceScreen().findPreference(wkey).setDependency("pref_usetmpl" + "$" + appWidgetId);
					
				} else if (key.equalsIgnoreCase("pref_LACmode") == true) {
					((ListPreference) this.getPreferenceScreen().findPreference(wkey)).setValue(value);
					// The value must parse to an index within lacDisplayModes. The default "0"
					// shows the first label, while a non-numeric or out-of-range value throws out
					// of onCreate.
					this.getPreferenceScreen().findPreference(wkey).setSummary(lacDisplayModes[Integer.parseInt(value)]);
				} else if (key.equalsIgnoreCase("pref_CIDmode") == true) {
					((ListPreference) this.getPreferenceScreen().findPreference(wkey)).setValue(value);
					this.getPreferenceScreen().findPreference(wkey).setSummary(cidDisplayModes[Integer.parseInt(value)]);
				} else if (key.equalsIgnoreCase("pref_text0") == true) {
					((EditTextPreference) this.getPreferenceScreen().findPreference(wkey)).setText(value);
					this.getPreferenceScreen().findPreference(wkey).setSummary(value);
					this.getPreferenceScreen().findPreference(wkey).setDependency("pref_usetmpl" + "$" + appWidgetId);
				} else if (key.equalsIgnoreCase("pref_text1") == true) {
					((EditTextPreference) this.getPreferenceScreen().findPreference(wkey)).setText(value);
					this.getPreferenceScreen().findPreference(wkey).setSummary(value);
					this.getPreferenceScreen().findPreference(wkey).setDependency("pref_usetmpl" + "$" + appWidgetId);
				} else if (key.equalsIgnoreCase("pref_usetmpl") == true) {
					((CheckBoxPreference) this.getPreferenceScreen().findPreference(wkey)).setChecked(getPrefBoolean(this, "pref_usetmpl"
							+ "$" + appWidgetId, false));
					// The checkbox state comes from the boolean stored for this widget and
					// defaults to unchecked; pref_showdiag below defaults to checked.
					this.getPreferenceScreen().findPreference(wkey).setSummary("");
				} else if (key.equalsIgnoreCase("pref_showdiag") == true) {
					((CheckBoxPreference) this.getPreferenceScreen().findPreference(wkey)).setChecked(getPrefBoolean(this, "pref_showdiag"
							+ "$" + appWidgetId, true));
					this.getPreferenceScreen().findPreference(wkey).setSummary("");
				} else if (key.equalsIgnoreCase("pref_sgnlcolor") == true) {
					// The signal colour follows this widget's pref_showdiag checkbox.
					this.getPreferenceScreen().findPreference(wkey).setDependency("pref_showdiag" + "$" + appWidgetId);
				}
				else if (key.equalsIgnoreCase("pref_configdoubletap") == true) {
					// Nothing extra
				}
				else if (key.equalsIgnoreCase("pref_usenotify")) {
					((CheckBoxPreference) this.getPreferenceScreen().findPreference(wkey)).setChecked(getPrefBoolean(this, "pref_usenotify" + "$" + appWidgetId, false));
				} else if (key.equalsIgnoreCase("pref_notifytemplate") == true) {
					// Same stored-or-default lookup as value above. The template is also shown as
					// the summary, so the user sees its current text.
					String template = getPrefString(this, wkey, getDefaultValue("pref_notifytemplate"));
					((EditTextPreference) this.getPreferenceScreen().findPreference(wkey)).setText(template);
					this.getPreferenceScreen().findPreference(wkey).setSummary(template);
					// Notification options depend on pref_usenotify and the pref_nt ones on
					// pref_usentnotify, each with this widget's suffix.
					this.getPreferenceScreen().findPreference(wkey).setDependency("pref_usenotify" + "$" + appWidgetId);
				} 
				else if (key.equalsIgnoreCase("pref_notifyuselargeicon")) {
					((CheckBoxPreference) this.getPreferenceScreen().findPreference(wkey)).setChecked(getPrefBoolean(this, "pref_notifyuselargeicon" + "$" + appWidgetId, true));
					this.getPreferenceScreen().findPreference(wkey).setDependency("pref_usenotify" + "$" + appWidgetId);
				} 
				else if (key.equalsIgnoreCase("pref_usentnotify")) {
					((CheckBoxPreference) this.getPreferenceScreen().findPreference(wkey)).setChecked(getPrefBoolean(this, "pref_usentnotify" + "$" + appWidgetId, false));
				} else if (key.equalsIgnoreCase("pref_ntnotifytemplate") == true) {
					String template = getPrefString(this, wkey, getDefaultValue("pref_ntnotifytemplate"));
					((EditTextPreference) this.getPreferenceScreen().findPreference(wkey)).setText(template);
					this.getPreferenceScreen().findPreference(wkey).setSummary(template);
					this.getPreferenceScreen().findPreference(wkey).setDependency("pref_usentnotify" + "$" + appWidgetId);
				} 
				else if (key.equalsIgnoreCase("pref_ntnotifyuselargeicon")) {
					((CheckBoxPreference) this.getPreferenceScreen().findPreference(wkey)).setChecked(getPrefBoolean(this, "pref_ntnotifyuselargeicon" + "$" + appWidgetId, true));
					this.getPreferenceScreen().findPreference(wkey).setDependency("pref_usentnotify" + "$" + appWidgetId);
				} 
				else if (key.equalsIgnoreCase("pref_ntnotifycolorscheme") == true) {
					((ListPreference) this.getPreferenceScreen().findPreference(wkey)).setValue(value);
					// Same index rule as the display modes: the stored scheme must be a valid
					// index into colorSchemes, with "2" as the default.
					this.getPreferenceScreen().findPreference(wkey).setSummary(colorSchemes[Integer.parseInt(value)]);
					this.getPreferenceScreen().findPreference(wkey).setDependency("pref_usentnotify" + "$" + appWidgetId);
				} 
				else if (key.equalsIgnoreCase("pref_notifyfontsize") == true) {
					((EditTextPreference) this.getPreferenceScreen().findPreference(wkey)).setText(value);
					this.getPreferenceScreen().findPreference(wkey).setSummary(
							NWService.appContext.getResources().getString(R.string.s_cursize) + " " + value + "dp");
					this.getPreferenceScreen().findPreference(wkey).setDependency("pref_usenotify" + "$" + appWidgetId);
				} 
				else if (key.equalsIgnoreCase("pref_notifytextcolor")) {
					this.getPreferenceScreen().findPreference(wkey).setDependency("pref_usenotify" + "$" + appWidgetId);
				} 
				else if (key.equalsIgnoreCase("pref_ntnotifyfontsize") == true) {
					((EditTextPreference) this.getPreferenceScreen().findPreference(wkey)).setText(value);
					this.getPreferenceScreen().findPreference(wkey).setSummary(
							NWService.appContext.getResources().getString(R.string.s_cursize) + " size " + value + "dp");
					this.getPreferenceScreen().findPreference(wkey).setDependency("pref_usentnotify" + "$" + appWidgetId);
				} 
				else if (key.equalsIgnoreCase("pref_ntnotifytextcolor")) {
					this.getPreferenceScreen().findPreference(wkey).setDependency("pref_usentnotify" + "$" + appWidgetId);
				}
			}
		}
		// Any failure reading or decrypting apperancekey is swallowed, which leaves the
		// preferences as the XML set them. A non-empty decrypted value removes pref_appearance
		// from pref_cat2 and enables the gated preferences.
		try {
			if (!readEncryptedPref("apperancekey").equals("")) {
				((PreferenceCategory) this.getPreferenceScreen().findPreference("pref_cat2")).removePreference(this
						.getPreferenceScreen().findPreference("pref_appearance" + "$" + appWidgetId));
				// These use suffixed keys, while the last three use plain keys, matching how the
				// loop above named them. A missing preference throws NullPointerException, which
				// the surrounding catch absorbs and which stops the remaining enables.
				this.getPreferenceScreen().findPreference("pref_fontsize" + "$" + appWidgetId).setEnabled(true);
				this.getPreferenceScreen().findPreference("pref_text0" + "$" + appWidgetId).setEnabled(true);
				this.getPreferenceScreen().findPreference("pref_text1" + "$" + appWidgetId).setEnabled(true);
				this.getPreferenceScreen().findPreference("pref_textcolor" + "$" + appWidgetId).setEnabled(true);
				this.getPreferenceScreen().findPreference("pref_bkgcolor" + "$" + appWidgetId).setEnabled(true);
				this.getPreferenceScreen().findPreference("pref_strokecolor" + "$" + appWidgetId).setEnabled(true);
				this.getPreferenceScreen().findPreference("pref_sgnlcolor" + "$" + appWidgetId).setEnabled(true);
				this.getPreferenceScreen().findPreference("pref_usetmpl" + "$" + appWidgetId).setEnabled(true);
				this.getPreferenceScreen().findPreference("pref_text0" + "$" + appWidgetId).setEnabled(true);
				this.getPreferenceScreen().findPreference("pref_fontsize1" + "$" + appWidgetId).setEnabled(true);
				this.getPreferenceScreen().findPreference("pref_text1" + "$" + appWidgetId).setEnabled(true);
				this.getPreferenceScreen().findPreference("pref_showdiag" + "$" + appWidgetId).setEnabled(true);
				this.getPreferenceScreen().findPreference("pref_usenotify" + "$" + appWidgetId).setEnabled(true);
				this.getPreferenceScreen().findPreference("pref_notifytemplate" + "$" + appWidgetId).setEnabled(true);
				this.getPreferenceScreen().findPreference("pref_notifyuselargeicon" + "$" + appWidgetId).setEnabled(true);
				this.getPreferenceScreen().findPreference("pref_usentnotify" + "$" + appWidgetId).setEnabled(true);
				this.getPreferenceScreen().findPreference("pref_ntnotifytemplate" + "$" + appWidgetId).setEnabled(true);
				this.getPreferenceScreen().findPreference("pref_ntnotifyuselargeicon" + "$" + appWidgetId).setEnabled(true);
				this.getPreferenceScreen().findPreference("pref_ntnotifycolorscheme" + "$" + appWidgetId).setEnabled(true);
				this.getPreferenceScreen().findPreference("pref_notifytextcolor" + "$" + appWidgetId).setEnabled(true);
				this.getPreferenceScreen().findPreference("pref_notifyfontsize" + "$" + appWidgetId).setEnabled(true);
				this.getPreferenceScreen().findPreference("pref_ntnotifytextcolor" + "$" + appWidgetId).setEnabled(true);
				this.getPreferenceScreen().findPreference("pref_ntnotifyfontsize" + "$" + appWidgetId).setEnabled(true);
				this.getPreferenceScreen().findPreference("pref_snd_reg").setEnabled(true);
				this.getPreferenceScreen().findPreference("pref_snd_ureg").setEnabled(true);
				this.getPreferenceScreen().findPreference("pref_iptester").setEnabled(true);
			}
		} catch (Exception e) {
		}
		// Build.VERSION.SDK holds the API level as text. Below level 11 the two large-icon
		// checkboxes are removed from their categories.
		if (Integer.parseInt(android.os.Build.VERSION.SDK) < 11)
		{
			((PreferenceCategory) this.getPreferenceScreen().findPreference("pref_cat4")).removePreference(this
					.getPreferenceScreen().findPreference("pref_notifyuselargeicon" + "$" + appWidgetId));
			((PreferenceCategory) this.getPreferenceScreen().findPreference("pref_cat5")).removePreference(this
					.getPreferenceScreen().findPreference("pref_ntnotifyuselargeicon" + "$" + appWidgetId));
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

	};

	@Override
	protected void onPause() {
		super.onPause();
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onStop, so summaries only follow changes made between
		// those two points.
		this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Takes the part before the first $ as the base name and updates the summary of the preference
	 * with the full key; for example, pref_LACmode$12 gives pref_LACmode. The $ sits in a
	 * character class because split takes a regular expression, where a bare $ means end of input.
	 * Unlisted names change nothing.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		String keyName = key.split("[$]")[0];
		if (keyName.equalsIgnoreCase("pref_fontsize")) {
			// Falls back to "18" in the summary if the key has no stored value.
			this.getPreferenceScreen()
					.findPreference(key)
					.setSummary(
							NWService.appContext.getResources().getString(R.string.s_cursize) + " size "
									+ sharedPreferences.getString(key, "18") + "dp");
		} else if (keyName.equalsIgnoreCase("pref_LACmode")) {
			// The stored text must parse to a valid index into lacDisplayModes, as in onCreate.
			this.getPreferenceScreen().findPreference(key).setSummary(lacDisplayModes[Integer.parseInt(sharedPreferences.getString(key, "0"))]);
		} else if (keyName.equalsIgnoreCase("pref_CIDmode")) {
			this.getPreferenceScreen().findPreference(key).setSummary(cidDisplayModes[Integer.parseInt(sharedPreferences.getString(key, "0"))]);
		} else if (keyName.equalsIgnoreCase("pref_text0")) {
			this.getPreferenceScreen().findPreference(key).setSummary(sharedPreferences.getString(key, ""));
		} else if (keyName.equalsIgnoreCase("pref_snd_reg")) {
			// Sound keys carry no suffix, so the base name equals the full key and the title is
			// read from the shared value.
			String title = this.getTitleForUri(keyName);
			this.getPreferenceScreen().findPreference(key).setSummary(title);
		} else if (keyName.equalsIgnoreCase("pref_snd_ureg")) {
			String title = this.getTitleForUri(keyName);
			this.getPreferenceScreen().findPreference(key).setSummary(title);
		} else if (keyName.equalsIgnoreCase("pref_text1")) {
			this.getPreferenceScreen().findPreference(key).setSummary(sharedPreferences.getString(key, ""));
		} else if (keyName.equalsIgnoreCase("pref_fontsize1")) {
			this.getPreferenceScreen()
					.findPreference(key)
					.setSummary(
							NWService.appContext.getResources().getString(R.string.s_cursize) + " size "
									+ sharedPreferences.getString(key, "18") + "dp");
		} else if (keyName.equalsIgnoreCase("pref_ntnotifycolorscheme")) {
			// The stored scheme indexes colorSchemes, with "0" used when nothing is stored.
			this.getPreferenceScreen().findPreference(key).setSummary(colorSchemes[Integer.parseInt(sharedPreferences.getString(key, "0"))]);
		} else if ((keyName.equalsIgnoreCase("pref_notifyfontsize") == true) || (keyName.equalsIgnoreCase("pref_ntnotifyfontsize") == true)) {
			this.getPreferenceScreen()
					.findPreference(key)
					.setSummary(
							NWService.appContext.getResources().getString(R.string.s_cursize) + " size " + sharedPreferences.getString(key, "17")
									+ "dp");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		// Asks NWService to redraw the widget with this id, so edits made on this screen reach the
		// widget once the activity stops.
		NWService.refreshWidget(appWidgetId);
	}
}
