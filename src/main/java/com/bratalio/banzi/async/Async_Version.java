/*
 * Reads the store version with a GET to a fixed address and keeps the text of the version element
 * in data, which the caller reads after the task ends. params is not used. A non-200 status, a
 * redirect, a timeout or a parse error all return ERROR and leave data as parsed so far, which is
 * null if nothing was parsed.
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
 * 스토어 버전 정보 비동기 통신
 * data : 서버의 version 값
 */
public class Async_Version extends Async_Join {

	/**
	 * Text of the last version element seen; it stays null until one is parsed.
	 */
	public String data;

	public Async_Version(Context context) {
		super(context);
	}

	@Override
	protected Integer doInBackground(String... params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL("http://smart.comicbook.example/banzi/xml/nbz/version.html").openConnection();
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(5000);
			// Redirects are not followed, so a 3xx answer fails the 200 check below.
			conn.setInstanceFollowRedirects(false);
			conn.connect();

			// Only exactly 200 passes; any other code is handled like a network failure.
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
				if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("version")) {
					data = xpp.nextText();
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
