// Stand-in for Kakao's link class, which is not served. Written from Act_Event.sendAppData's
// calls: it only builds a kakaolink://sendurl intent and starts it.
package com.bratalio.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

public class KakaoLink {

	private static final String LINK = "kakaolink://sendurl";
	private final Context context;

	private KakaoLink(Context context) {
		this.context = context;
	}

	public static KakaoLink getLink(Context context) {
		return new KakaoLink(context);
	}

	// whether an installed app handles the link intent
	public boolean isAvailableIntent() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK));
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	public void openKakaoAppLink(Activity activity, String url, String message, String appId, String appVer,
			String appName, String encoding, ArrayList<Map<String, String>> metaInfoArray) {
		StringBuilder meta = new StringBuilder("[");
		for (Map<String, String> info : metaInfoArray) {
			if (meta.length() > 1) {
				meta.append(',');
			}
			meta.append('{');
			int n = 0;
			for (Map.Entry<String, String> e : info.entrySet()) {
				meta.append(n++ > 0 ? "," : "").append('"').append(e.getKey()).append("\":\"").append(e.getValue()).append('"');
			}
			meta.append('}');
		}
		meta.append(']');
		try {
			String query = "msg=" + URLEncoder.encode(message, encoding)
					+ "&url=" + URLEncoder.encode(url, encoding)
					+ "&appid=" + URLEncoder.encode(appId, encoding)
					+ "&appver=" + URLEncoder.encode(appVer, encoding)
					+ "&appname=" + URLEncoder.encode(appName, encoding)
					+ "&apiver=2.0"
					+ "&metainfo=" + URLEncoder.encode(meta.toString(), encoding);
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "?" + query)));
		} catch (UnsupportedEncodingException e) {
		}
	}
}
