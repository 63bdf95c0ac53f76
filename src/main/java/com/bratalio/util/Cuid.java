/*
 * Builds a per-device id string by packing hashes of ANDROID_ID, the telephony device id and the
 * SIM serial into a UUID. The constructor computes it once, and getUID returns it. The context
 * must grant access to TelephonyManager's device id and SIM serial.
 */
package com.bratalio.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class Cuid {

	Context mContext = null;
	String deviceId = null;

	public Cuid(Context context) {
		mContext = context;

		if (deviceId == null) {
			createUID();
		}
	}

	private void createUID() {

		final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		// Concatenating with "" turns a null value into the text "null", so hashCode is never
		// called on null.
		final String tmDevice = "" + tm.getDeviceId();
		final String tmSerial = "" + tm.getSimSerialNumber();
		final String androidId = "" + Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

		// The high 64 bits are the ANDROID_ID hash; the low 64 bits put the device-id hash in the
		// upper half and OR in the serial hash.
		final UUID deviceUUID = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());

		deviceId = deviceUUID.toString();

	}

	public String getUID() {
		return deviceId;

	}

}
