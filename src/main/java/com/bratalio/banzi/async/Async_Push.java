/*
 * Registers a push token with the server. The constructor reads the device id once through Cuid;
 * doInBackground POSTs regid (params[0]) and that dkey as a form. The reply body is never parsed.
 * Results are plain integers: 1 once the response stream has been opened and closed, and 2 on any
 * URL, protocol or I/O failure. No onPostExecute is defined, and because the class extends
 * AsyncTask directly there is no loading dialog.
 */
package com.bratalio.banzi.async;

import android.content.Context;
import android.os.AsyncTask;

import com.bratalio.util.Cuid;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Push 토큰 등록 비동기 통신 (백그라운드 전송이라 로딩 다이얼로그 없음)
 * execute(regid)
 */
public class Async_Push extends AsyncTask<String, Integer, Integer> {

	/**
	 * Captured at construction on the calling thread, so doInBackground needs no Context.
	 */
	private String dkey;

	public Async_Push(Context context) {
		this.dkey = new Cuid(context).getUID();
	}

	@Override
	protected Integer doInBackground(String... params) {
		System.setProperty("http.keepAlive", "false");
		HttpURLConnection http = null;
		String url_string = "https://smart.comicbook.example/banzi/xml/nbz/member/push.html";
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
			buffer.append("regid").append("=").append(URLEncoder.encode(String.valueOf(params[0]), "UTF-8")).append("&");
			buffer.append("dkey").append("=").append(URLEncoder.encode(String.valueOf(dkey), "UTF-8"));

			PrintWriter writer = new PrintWriter(new OutputStreamWriter(http.getOutputStream()));
			writer.write(buffer.toString());
			// Flushing only hands the body to the connection; the getInputStream call below sends
			// the request and waits for the status, and an error status there surfaces as an
			// IOException.
			writer.flush();
			// 응답은 읽지 않는다
			http.getInputStream().close();
		} catch (MalformedURLException e) {
			// 2 means failure and 1 means success; nothing in this class reads either value.
			return 2;
		} catch (ProtocolException e) {
			return 2;
		} catch (IOException e) {
			return 2;
		} finally {
			if (http != null)
				http.disconnect();
		}
		return 1;
	}
}
