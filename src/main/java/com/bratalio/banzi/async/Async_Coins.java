/*
 * Fetches a coin history list by HTTP GET and parses the XML answer into coins_Item records, kept
 * in a static list that activities read after the task ends. onPreExecute shows a blocking
 * progress dialog on the UI thread. doInBackground does the network work off that thread and
 * returns NO_ERROR or ERROR, and onPostExecute closes the dialog. The static list is replaced at
 * the start of every run, so a later run discards earlier items even when it fails.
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

/**
 * 서버에서 코인 내역을 받아오는 asynctask 클래스
 * 액티비티에서 결과에 접근할 수 있도록 public static 멤버변수로 선언
 *
 */
public class Async_Coins extends AsyncTask<String, Integer, Integer> {

	private Context mContext;
	/**
	 * Public so a caller can supply its own dialog before execute. onPreExecute only builds one
	 * when this is null, and onPostExecute sets it back to null.
	 */
	public ProgressDialog dialog = null;
	public static ArrayList<coins_Item> coins_item;
	public static final int NO_ERROR = 1;
	public static final int ERROR = 2;
	
	 public Async_Coins(Context context) {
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


	@Override
	protected Integer doInBackground(String... params) {

		String str_url = params[0];

		// A new list is made on each run. After an ERROR return it is empty, or holds only the
		// items parsed before the failure.
		coins_item = new ArrayList<coins_Item>();	// 코인 항목 arraylist
		HttpURLConnection conn = null;		// 서버 접근 목적 생성된 클래스

		try {
			conn = (HttpURLConnection)new URL(str_url).openConnection();

			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(5000);
			// Redirects are not followed, so a 3xx answer falls to the final else and ends as
			// ERROR.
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
				String coins_category = null;
				String coins_theme = null;
				String coins_chapter = null;
				String coins_typed= null;
				String coins_coin = null;
				String coins_date = null;
				String coins_count = null;
				// Gives each record its 1-based position, stored as text in the item's last slot.
				// For example, the third closed list element yields "3".
				int count = 0;

				while(eventType != XmlPullParser.END_DOCUMENT){
					switch(eventType){
					//시작 태그가 존재하면 동작
					case XmlPullParser.START_TAG :
						// nextText leaves the parser on the field's own end tag, and the loop's
						// next() then steps past it. Field values therefore survive until an
						// enclosing end tag such as list is reached, where they are cleared.
						name = xpp.getName();

						if(name.equals("category")){
							coins_category = xpp.nextText();
						}

						if(name.equals("theme")){
							coins_theme = xpp.nextText();
						}

						if(name.equals("chapter")){
							coins_chapter = xpp.nextText();
						}

						if(name.equals("typed")){
							coins_typed = xpp.nextText();
						}

						if(name.equals("coin")){
							coins_coin = xpp.nextText();
						}

						if(name.equals("date")){
							coins_date = xpp.nextText();
						}

						break;

					case XmlPullParser.TEXT :

						break;

					case XmlPullParser.END_TAG :
						name = xpp.getName();

						// Each closing list element emits one item from the fields seen since the
						// last clearing end tag. A field that was absent stays null in that slot.
						if(name.equals("list")){
							count++;
							coins_count = String.valueOf(count);
							coins_item.add(new coins_Item(coins_category, coins_theme, coins_chapter, coins_typed, coins_coin, coins_date, coins_count));
						}
						// 끝 태그마다 저장된 값을 초기화
						coins_category = null;
						coins_theme = null;
						coins_chapter = null;
						coins_typed = null;
						coins_coin = null;
						coins_date = null;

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
				// Any status other than 200 or 500 is turned into an IOException, so it shares the
				// ERROR return of the catches below.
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
		// Reached only after a 200 answer has been parsed to the end of the document.
		return NO_ERROR;
	}

	protected void onPostExecute(Integer res) {
		try {
			// The dialog is dismissed and dropped on either result. Any exception from dismiss is
			// ignored, so the result code still reaches super.
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		} catch (Exception e) {

		}
		super.onPostExecute(res);
	}

}
