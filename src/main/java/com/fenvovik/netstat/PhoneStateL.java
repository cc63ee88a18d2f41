/*
 * Listens to telephony callbacks and keeps the current signal readings in public fields: raw CDMA,
 * EV-DO and GSM values, display strings, and a 0 to 7 bar level computed from a per-technology dBm
 * range. Signal changes, cell moves and data connection changes each ask NWService to redraw all
 * widgets.
 */
package com.fenvovik.netstat;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class PhoneStateL extends PhoneStateListener {
	public String signalString;

	public int signalLevel;
	public int signalDbm;
	public String signalDbmText;
	public String signalLabel;
	public String signalValue;
	public String signalParts[];

	public String cellInfo;
	public String networkInfo;
	public String operatorInfo;

	public String bitErrorText;
	public int cdmaStep, evdoStep, gsmStep;
	public int cdmaMin, evdoMin, gsmMin;
	public int cdmaMax, evdoMax, gsmMax;
	public int cdmaDbm;
	public int cdmaEcio;
	public int evdoDbm;
	public int evdoEcio;
	public int evdoSnr;
	public int gsmDbm;
	public int bitErrorRate;

	/**
	 * Held while signalString and signalParts are written together. Reading them under the same
	 * lock gives a matching pair.
	 */
	public Object lock;

	public PhoneStateL() {
		this.signalDbmText = "";
		this.signalLabel = "";
		this.signalValue = "";
		this.signalString = "";
		this.signalLevel = 0;

		this.bitErrorText = "";

		this.cdmaDbm = 0;
		this.cdmaEcio = 0;
		this.evdoDbm = 0;
		this.evdoEcio = 0;
		this.evdoSnr = 0;
		this.gsmDbm = 0;
		this.bitErrorRate = 0;

		lock = new Object();

		// start with some tiny range
		this.cdmaMin = -110;
		this.cdmaMax = -65;
		this.cdmaStep = (this.cdmaMax - this.cdmaMin) / 7;
		this.evdoMin = -105;
		this.evdoMax = -55;
		this.evdoStep = (this.evdoMax - this.evdoMin) / 7;
		this.gsmMin = -113;
		this.gsmMax = -62;
		this.gsmStep = (this.gsmMax - this.gsmMin) / 7;

		this.cellInfo = "";
		this.networkInfo = "";
		this.operatorInfo = "";

		// Each setter recomputes signalLevel from signalDbm, so the GSM call, made last, sets the
		// starting level. With signalDbm still 0 it is (113+0)/7 = 16, clamped to 7.
		setCdmaRange(this.cdmaMin, this.cdmaMax);
		setEvdoRange(this.evdoMin, this.evdoMax);
		setGsmRange(this.gsmMin, this.gsmMax);
	}

	void refreshWidgets() {
		// Passes a null context to the update request.
		NWService.requestUpdateAll(null);
	}

	/**
	 * Accepts the bounds in either order, swapping them so that min is below max.
	 */
	void setCdmaRange(int min, int max) {
		if (min < max) {
			this.cdmaMin = min;
			this.cdmaMax = max;
		} else {
			this.cdmaMin = max;
			this.cdmaMax = min;
		}

		// signal strength has 8 intervals
		this.cdmaStep = (this.cdmaMax - this.cdmaMin) / 7;
		if (this.cdmaStep < 0) this.cdmaStep = -this.cdmaStep;
		// Guards the level division against a range narrower than seven dB, for example -70 to
		// -65, which gives 5/7 = 0.
		if (this.cdmaStep == 0) this.cdmaStep = 1;
		// The level is how many steps the current dBm sits above min, clamped to 0..7.
		// setEvdoRange and setGsmRange do the same with their own range.
		this.signalLevel = (-this.cdmaMin + this.signalDbm) / this.cdmaStep;
		if (this.signalLevel > 7) this.signalLevel = 7;
		if (this.signalLevel < 0) this.signalLevel = 0;
	}

	void setEvdoRange(int min, int max) {
		if (min < max) {
			this.evdoMin = min;
			this.evdoMax = max;
		} else {
			this.evdoMin = max;
			this.evdoMax = min;
		}

		// signal strength has 8 intervals
		this.evdoStep = (this.evdoMax - this.evdoMin) / 7;
		if (this.evdoStep < 0) this.evdoStep = -this.evdoStep;
		if (this.evdoStep == 0) this.evdoStep = 1;
		this.signalLevel = (-this.evdoMin + this.signalDbm) / this.evdoStep;
		if (this.signalLevel > 7) this.signalLevel = 7;
		if (this.signalLevel < 0) this.signalLevel = 0;
	}

	void setGsmRange(int min, int max) {
		if (min < max) {
			this.gsmMin = min;
			this.gsmMax = max;
		} else {
			this.gsmMin = max;
			this.gsmMax = min;
		}

		// signal strength has 8 intervals
		this.gsmStep = (this.gsmMax - this.gsmMin) / 7;
		if (this.gsmStep < 0) this.gsmStep = -this.gsmStep;
		if (this.gsmStep == 0) this.gsmStep = 1;
		this.signalLevel = (-this.gsmMin + this.signalDbm) / this.gsmStep;
		if (this.signalLevel > 7) this.signalLevel = 7;
		if (this.signalLevel < 0) this.signalLevel = 0;
	}

	@Override
	public void onCellLocationChanged(CellLocation location) {
		try {
			super.onCellLocationChanged(location);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		refreshWidgets();
	}

	@Override
	public void onDataConnectionStateChanged(int state, int networkType) {
		super.onDataConnectionStateChanged(state, networkType);
		refreshWidgets();
	}

	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
	}

	@Override
	public void onSignalStrengthChanged(int asu) {
		super.onSignalStrengthChanged(asu);
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		try {
			super.onSignalStrengthsChanged(signalStrength);
			this.cdmaDbm = signalStrength.getCdmaDbm();
			this.cdmaEcio = signalStrength.getCdmaEcio();
			this.evdoDbm = signalStrength.getEvdoDbm();
			this.evdoEcio = signalStrength.getEvdoEcio();
			this.evdoSnr = signalStrength.getEvdoSnr();
			// GSM strength is reported in ASU and converted with 2*asu-113, so 15 gives -83 dBm.
			this.gsmDbm = signalStrength.getGsmSignalStrength() * 2 - 113;
			this.bitErrorRate = signalStrength.getGsmBitErrorRate();
			// 99 is the value reported for an unknown bit error rate.
			if (this.bitErrorRate == 99) this.bitErrorText = "-";
			else this.bitErrorText = "" + this.bitErrorRate;

			synchronized (lock) {
				this.signalString = signalStrength.toString();
				this.signalParts = this.signalString.split(" ");
			}

			if (signalStrength.isGsm()) {
				this.signalDbm = signalStrength.getGsmSignalStrength();

				// An ASU of 99 means unknown. It is shown as no signal at the floor of -113 dBm,
				// with level 0.
				if (this.signalDbm == 99) {
					this.signalDbm = -113;
					this.signalLabel = "No signal";
					this.signalDbmText = "none";
					this.signalValue = "none";
					this.signalLevel = 0;
				} else {
					this.signalDbm = signalStrength.getGsmSignalStrength() * 2 - 113;
					this.signalLabel = NWService.appContext.getResources().getString(R.string.signalstrength) + this.signalDbm + "dBm";
					this.signalDbmText = this.signalDbm + "dBm";
					this.signalValue = this.signalDbm + "dBm";
					// With the default range, -83 dBm gives (113-83)/7 = 4.
					this.signalLevel = (-this.gsmMin + this.signalDbm) / this.gsmStep;
					if (this.signalLevel < 0) this.signalLevel = 0;
					if (this.signalLevel > 7) this.signalLevel = 7;
				}
			} else {
				// not GSM
				if (NWService.networkType == TelephonyManager.NETWORK_TYPE_CDMA) {
					this.signalDbm = signalStrength.getCdmaDbm();
					this.signalLevel = (-this.cdmaMin + this.signalDbm) / this.cdmaStep;
					if (this.signalLevel > 7) this.signalLevel = 7;
					if (this.signalLevel < 0) this.signalLevel = 0;
				} else {
					this.signalDbm = signalStrength.getEvdoDbm();
					this.signalLevel = (-this.evdoMin + this.signalDbm) / this.evdoStep;
					if (this.signalLevel > 7) this.signalLevel = 7;
					if (this.signalLevel < 0) this.signalLevel = 0;
				}

				this.signalLabel = NWService.appContext.getResources().getString(R.string.signalstrength) + this.signalDbm + "dBm";
				this.signalDbmText = this.signalDbm + "dBm";
				// Unlike in the GSM branch, this value carries no unit.
				this.signalValue = this.signalDbm + "";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure while reading leaves a zero level but still falls through to the redraw.
			this.signalLevel = 0;
		}

		// always refresh on signal change
		refreshWidgets();
	}
}
