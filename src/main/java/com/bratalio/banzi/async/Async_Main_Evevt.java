/*
 * Fetches event settings with a GET to the URL passed as params[0]. It keeps the text of the
 * event, coin, bonuscoin, pay and image elements in public fields, which the caller reads after
 * the task ends. Any answer other than 200 is turned into an IOException, so it ends with ERROR
 * just like network and XML failures. The connection is always disconnected in finally.
 */
package com.bratalio.banzi.async;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 이벤트 정보 비동기 통신
 * execute(url) : 이벤트 여부, 코인/보너스코인/가격(각 "/" 로 구분), 이벤트 이미지
 */
public class Async_Main_Evevt extends Async_Join {

	/**
	 * Each field holds the last text seen for its tag, or null if that tag never appeared in the
	 * reply.
	 */
	public String event, event_coin, event_bonuscoin, event_pay, event_image;

	public Async_Main_Evevt(Context context) {
		super(context);
	}

	@Override
	protected Integer doInBackground(String... params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			// Both timeouts are 5000 ms, so a stalled connect or read fails after about five
			// seconds.
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(5000);
			// With following turned off, a 3xx answer reaches the status check below and fails
			// there.
			conn.setInstanceFollowRedirects(false);
			conn.connect();

			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException();
			}
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			InputStream is = conn.getInputStream();
			xpp.setInput(is, "utf-8");

			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// The checks are independent ifs. nextText leaves the parser on the element's
				// END_TAG, so next() carries on after that element.
				if (eventType == XmlPullParser.START_TAG) {
					String name = xpp.getName();
					if (name.equals("event")) {
						event = xpp.nextText();
					}
					if (name.equals("coin")) {
						event_coin = xpp.nextText();
					}
					if (name.equals("bonuscoin")) {
						event_bonuscoin = xpp.nextText();
					}
					if (name.equals("pay")) {
						event_pay = xpp.nextText();
					}
					if (name.equals("image")) {
						event_image = xpp.nextText();
					}
				}
				eventType = xpp.next();
			}
		} catch (MalformedURLException e) {
			return ERROR;
		} catch (ProtocolException e) {
			return ERROR;
		} catch (IOException e) {
			return ERROR;
		} catch (XmlPullParserException e) {
			return ERROR;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return NO_ERROR;
	}
}
