/*
 * Fetches a notice list by HTTP GET and turns the XML answer into notice_Item records, kept in a
 * static list that the calling activity reads once the task is done. A non-cancelable progress
 * dialog is shown before the background work and closed afterwards. The background step reports
 * NO_ERROR only when a 200 answer is parsed through. Timeouts, bad URLs, other status codes and
 * malformed XML all end as ERROR.
 */
package com.bratalio.banzi.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Async_Notice extends AsyncTask<String, Integer, Integer> {

	private Context mContext;
	private ProgressDialog dialog = null;
	/**
	 * Static, and reassigned at the start of each doInBackground. Readers see only the latest
	 * run's items, which may be partial if parsing failed midway.
	 */
	public static ArrayList<notice_Item> notice_item;
	public static final int NO_ERROR= 1;
	public static final int ERROR = 2;


	public Async_Notice(Context context){
		this.mContext = context;
	}

	@Override
	protected void onPreExecute() {
		if (dialog == null) {
			dialog = new ProgressDialog(mContext);
		}
		dialog.setMessage("Loading...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		super.onPreExecute();
	}


	protected Integer doInBackground(String... params) {

		String str_url = params[0];
		
		notice_item = new ArrayList<notice_Item>();
		HttpURLConnection conn = null;

		try {
			conn = (HttpURLConnection)new URL(str_url).openConnection();

			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(5000);
			// Both timeouts are 5000 ms. Redirects are left unfollowed, so a redirect status
			// becomes ERROR through the final else.
			conn.setInstanceFollowRedirects(false);
			conn.connect();

			int resCode;
			resCode = conn.getResponseCode();
			
			// HttpURLConnection.HTTP_OK = 200
			if(resCode == HttpURLConnection.HTTP_OK){

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				InputStream is = conn.getInputStream();

				xpp.setInput(is, "utf-8");

				int eventType = xpp.getEventType();
				String name = null;
				String notice_idx = null;
				String notice_subject= null;
				String notice_new = null;
				String notice_date = null;
				String count_tmp = null;
				// Counts closed list elements from 1 and is written as text into slot 4 of each
				// item. For example, the second notice gets "2".
				int count = 0;

				while(eventType != XmlPullParser.END_DOCUMENT){
					switch(eventType){
					//시작 태그가 존재하면 동작
					case XmlPullParser.START_TAG :
						name = xpp.getName();


						// Fields read with nextText leave the parser on their own end tag, which
						// next() then skips. They are not cleared until the enclosing list or
						// another end tag arrives.
						if(name.equals("idx")){
							notice_idx = xpp.nextText();
						}

						if(name.equals("subject")){
							notice_subject = xpp.nextText();
						}

						if(name.equals("new")){
							notice_new = xpp.nextText();
						}

						if(name.equals("date")){
							notice_date = xpp.nextText();
						}

						break;

					case XmlPullParser.TEXT :

						break;

					case XmlPullParser.END_TAG :
						name = xpp.getName();

						// Adds one item per closing list element, in document order. A notice
						// without an idx, subject, new or date child keeps null in that slot.
						if(name.equals("list")){
							count++;
							count_tmp = String.valueOf(count);
							notice_item.add(new notice_Item(notice_idx, notice_subject, notice_new, notice_date, count_tmp));
						}
						// 끝 태그마다 저장된 값을 초기화
						notice_idx = null;
						notice_subject = null;
						notice_new = null;
						notice_date = null;

						break;
					}
					eventType = xpp.next();
				}
			} 
			else if(resCode == HttpURLConnection.HTTP_INTERNAL_ERROR){

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				// A 500 answer has its error body read and discarded, and the method returns ERROR.
				// An answer with no body has no error stream.
				InputStream is = conn.getErrorStream();
				if(is == null){
					return ERROR;
				}

				xpp.setInput(is, "utf-8");

				int eventType = xpp.getEventType();
				String name = null;

				while(eventType != XmlPullParser.END_DOCUMENT){
					switch(eventType){
					//시작 태그가 존재하면 동작
					case XmlPullParser.START_TAG :
						name = xpp.getName();

						if(name.equals("errorCode")){
							xpp.nextText();
						}

						if(name.equals("errorMsg")){
							xpp.nextText();
						}

						break;

					case XmlPullParser.TEXT :

						break;

					case XmlPullParser.END_TAG :
						name = xpp.getName();

						if(name.equals("errorResponse")){

						}
						break;
					}
					eventType = xpp.next();
				}
				if(is != null){
					is.close();
				}
				return ERROR;
			}
			else{
				// Any status besides 200 and 500 is thrown as an IOException to reuse the ERROR
				// return in the catch below.
				throw new IOException();
			}
			conn.disconnect();
		} 
		catch (MalformedURLException e) {
			return ERROR;
		} catch (ProtocolException e) {
			return ERROR;
		} catch (IOException e) {
			return ERROR;
		} catch (XmlPullParserException e) {
			return ERROR;
		}
		finally{
			if(conn != null){
				conn.disconnect();
			}
		}
		return NO_ERROR;
	}

	protected void onPostExecute(Integer res) {
		try {
			// Runs on either result. Dismiss failures are swallowed so super still gets the code.
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		} catch (Exception e) {

		}
		super.onPostExecute(res);
	}

}
