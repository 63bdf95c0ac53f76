/*
 * Buys content for coins. doInBackground POSTs email, dkey and theme to url_string, plus code when
 * a fourth argument is given, and reads isok, msg and coin from the XML reply into public fields.
 * No onPostExecute is defined here, so callers read those fields themselves. Buy_Set_detail only
 * replaces url_string in its constructor; that works because the field is read when doInBackground
 * runs, not when the object is built. Results are 1 after a full parse and 2 on any failure.
 */
package com.bratalio.banzi.async;

import android.content.Context;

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
 * 챕터 구매 비동기 통신
 * execute(email, dkey, theme, code) / Buy_Set_detail 은 code 없이 세트 구매
 */
public class Buy_detail extends Async_Join {

	/**
	 * Package-private and non-final, so a subclass constructor can replace it before execute is
	 * called.
	 */
	String url_string = "https://smart.banzi.example/banzi/xml/nbz/contents/buy_chapter.html";
	/**
	 * Each field keeps the last text of its tag; all stay null when the reply lacks them.
	 */
	public String isok, coin, msg;

	public Buy_detail(Context context) {
		super(context);
	}

	@Override
	protected Integer doInBackground(String... params) {
		System.setProperty("http.keepAlive", "false");
		HttpURLConnection http = null;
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
			buffer.append("email").append("=").append(URLEncoder.encode(String.valueOf(params[0]), "UTF-8")).append("&");
			buffer.append("dkey").append("=").append(URLEncoder.encode(String.valueOf(params[1]), "UTF-8")).append("&");
			buffer.append("theme").append("=").append(URLEncoder.encode(String.valueOf(params[2]), "UTF-8"));
			// Example: execute("a@x", "k", "1", "03") sends email=a%40x&dkey=k&theme=1&code=03;
			// with three arguments the body ends after theme.
			if (params.length > 3) {
				buffer.append("&").append("code").append("=").append(URLEncoder.encode(String.valueOf(params[3]), "UTF-8"));
			}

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
					if (tag.equals("msg")) {
						msg = xpp.nextText();
					}
					if (tag.equals("coin")) {
						coin = xpp.nextText();
					}
				}
				eventType = xpp.next();
			}
		} catch (MalformedURLException e) {
			// Every failure kind returns 2, and fields parsed before the failure keep their
			// values.
			return 2;
		} catch (ProtocolException e) {
			return 2;
		} catch (IOException e) {
			return 2;
		} catch (XmlPullParserException e) {
			return 2;
		} finally {
			if (http != null)
				http.disconnect();
		}
		return 1;
	}
}
