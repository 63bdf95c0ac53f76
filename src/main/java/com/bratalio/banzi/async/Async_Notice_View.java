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
 * 서버에 공지데이터를 요청하여 받아오는 작업을 하는 클래스
 *
 */
public class Async_Notice_View extends AsyncTask<String, Integer, Integer> {

	/** 컨텍스트 연결을 위한 변수 */
	private Context mContext;
	/** 로딩 다이얼로그 선언 */
	private ProgressDialog dialog = null;
	/** 공지 데이터 리스트 선언 */
	public static ArrayList<notice_Item_View> notice_item_view;
	/** 읽기 성공을 위한 변수 선언 */
	public static final int NO_ERROR= 1;
	/** 읽기 성패를 위한 변수 선언 */
	public static final int ERROR = 2;

	/**
	 * async_notice_view 클래스 생성자. context를 받아 classes에서 사용할 수 있도록 함
	 * @param context views를 실시하는 activity
	 */
	public Async_Notice_View(Context context){
		this.mContext = context;
	}

	@Override
	protected void onPreExecute() {
		/** 로딩 다이얼로그가 비어있다면 context에 생성 */
		if (dialog == null) {
			dialog = new ProgressDialog(mContext);
		}
		/** 생성된 다이얼로그에 메시지, 간헐적 반복, 취소 방지 설정 */
		dialog.setMessage("Loading...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		super.onPreExecute();
	}
	
	@Override
	protected Integer doInBackground(String... params) {

		String str_url = params[0];
		// Replaced on every run; readers see only this request's items, and an empty list while it
		// runs.
		notice_item_view = new ArrayList<notice_Item_View>();
		HttpURLConnection conn = null;

		try {
			conn = (HttpURLConnection)new URL(str_url).openConnection();

			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(5000);
			// Redirects are not followed, so a 3xx answer returns ERROR; each timeout is 5000 ms.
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
				String notice_subject = null;
				String notice_memo= null;
				String notice_date = null;

				while(eventType != XmlPullParser.END_DOCUMENT){
					switch(eventType){
					//시작 태그가 존재하면 동작
					case XmlPullParser.START_TAG :
						// nextText leaves the parser on the field's end tag and next() skips it.
						// So only view and other unread end tags clear the fields.
						name = xpp.getName();

						if(name.equals("subject")){
							notice_subject = xpp.nextText();
						}

						if(name.equals("memo")){
							notice_memo = xpp.nextText();
						}

						if(name.equals("date")){
							notice_date = xpp.nextText();
						}


						break;

					case XmlPullParser.TEXT :

						break;

					case XmlPullParser.END_TAG :
						name = xpp.getName();

						// One item per view element. A field missing inside it is stored as null.
						if(name.equals("view")){

							notice_item_view.add(new notice_Item_View(notice_subject, notice_memo, notice_date));
						}
						/** 끝 태그마다 저장된 값을 초기화 */
						notice_subject = null;
						notice_memo = null;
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
				// Any status other than 200 or 500 ends here and returns ERROR.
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
	/**
	 * An exception from dismiss is ignored so super.onPostExecute still runs.
	 */
	protected void onPostExecute(Integer res) {
		try {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		} catch (Exception e) {

		}
		super.onPostExecute(res);
	}
}
