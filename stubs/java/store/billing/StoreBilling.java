// Stand-in for the store's billing service, which can't be had here. It never charges: every
// purchase answers unpaid unless a test itself calls setPaid(true); no start, setting or class
// of the app sets it.
package store.billing;

import android.app.Activity;

public final class StoreBilling {

	private static boolean paid;

	public static boolean purchase(Activity activity, String product) {
		return paid;
	}

	public static void setPaid(boolean value) {
		paid = value;
	}
}
