// Stand-in for Google's GCM client, which is not served; the push service is not rebuilt.
// Nothing registers, so the registration id is empty.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

	public static String getRegistrationId(Context context) {
		return "";
	}

	/**
	 * The real GCMRegistrar sends a registration request to the GCM service from here.
	 */
	public static void register(Context context, String... senderIds) {
	}
}
