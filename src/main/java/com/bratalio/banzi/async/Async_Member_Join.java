/*
 * Looks up a member's coin balance by POSTing email, passwd and dkey, taken in that order from
 * execute's three arguments, as a URL-encoded form. doInBackground reads the isok and coin
 * elements from the XML reply into public fields. onPostExecute then copies coin into the label
 * passed to the constructor. It does so only when the task returned NO_ERROR and isok is exactly
 * "ok"; any other outcome leaves the label showing its previous value.
 */
package com.bratalio.banzi.async;

import android.content.Context;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 회원 정보(코인) 비동기 통신
 * execute(email, password, d_key)
 */
public class Async_Member_Join extends Async_Join {

	private TextView coins_text;
	/**
	 * Both fields stay null until their tag is parsed, and a later occurrence of a tag overwrites
	 * an earlier one.
	 */
	public String isok, coin;

	public Async_Member_Join(Context context, TextView coins_text) {
		super(context);
		this.coins_text = coins_text;
	}

	@Override
	protected Integer doInBackground(String... params) {
		// Turns keep-alive off process-wide before this connection is opened.
		System.setProperty("http.keepAlive", "false");
		HttpURLConnection http = null;
		String url_string = "https://app.example/banzi/xml/nbz/member/member_info.html";
		try {
			URL url = new URL(url_string);
			http = (HttpURLConnection) url.openConnection();
			http.setDefaultUseCaches(false);
			http.setDoOutput(true);
			http.setDoInput(true);
			http.setRequestMethod("POST");
			http.setRequestProperty("Connection", "Keep-Alive");
			http.setRequestProperty("content-type", "application/x-www-form-urlencoded;charset=UTF-8");
			StringBuffer buffer = new StringBuffer();
			// Each value is URL-encoded as UTF-8, so an email such as "a b@x" is sent as a+b%40x;
			// a null argument is sent as the text "null".
			buffer.append("email").append("=").append(URLEncoder.encode(String.valueOf(params[0]), "UTF-8")).append("&");
			buffer.append("passwd").append("=").append(URLEncoder.encode(String.valueOf(params[1]), "UTF-8")).append("&");
			// The last pair has no trailing "&".
			buffer.append("dkey").append("=").append(URLEncoder.encode(String.valueOf(params[2]), "UTF-8"));

			PrintWriter writer = new PrintWriter(new OutputStreamWriter(http.getOutputStream()));
			writer.write(buffer.toString());
			writer.flush();

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			InputStream in = http.getInputStream();
			xpp.setInput(in, "utf-8");

			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String tag = xpp.getName();
					if (tag.equals("isok")) {
						isok = xpp.nextText();
					}
					if (tag.equals("coin")) {
						coin = xpp.nextText();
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
			if (http != null)
				http.disconnect();
		}
		return NO_ERROR;
	}

	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		// 정상 응답이면 코인 표시
		if (result == NO_ERROR && "ok".equals(isok)) {
			coins_text.setText(coin);
		}
	}
}
