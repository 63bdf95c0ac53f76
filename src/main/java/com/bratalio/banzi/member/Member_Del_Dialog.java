/*
 * Shows the user's three registered devices from Member_Login_Dialog.del_item and lets the user
 * remove one, then logs in again from this phone. setView binds the views, reads the saved email,
 * password and id from the "join_info" preferences, and reads this phone's id and model. A button
 * press opens a confirmation, and on confirm Del_info posts the chosen entry's id to the
 * device-delete endpoint. When the reply's flag is "ok", MassgeHandler starts Join_info, which
 * posts a login with the stored credentials and this phone's details and stores the returned bzid
 * in banzi_id. The fields are shared: the tasks read email, password and phone_info_device and
 * write flag and banzi_id.
 */
package com.bratalio.banzi.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratalio.banzi.async.Async_Join;
import com.bratalio.banzi.async.Async_RLogin;
import com.bratalio.util.Cuid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

import kr.co.fennenia.banzicomicbook.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Member_Del_Dialog extends Dialog implements View.OnClickListener {

	public Activity context;
	Dialog member_join_dialog;
	Button info_btn_close,info_btn_del1,info_btn_del2,info_btn_del3;
	TextView info_login_id;
	TextView info_del_banzi_id1,info_del_banzi_id2,info_del_banzi_id3;
	TextView info_del_dinfo1,info_del_dinfo2,info_del_dinfo3;
	TextView id_text,coins_text;
	String phone_info_model,phone_info_device;
	/**
	 * Filled from preferences by setState, with "" when a key is missing; Join_info may later
	 * overwrite banzi_id with the server's bzid.
	 */
	String email,password,banzi_id;
	Cuid cuid;
	
	SharedPreferences pref;
	SharedPreferences.Editor edit;
	
	Del_info del_info;
	Join_info join_info;
	
	String key,dkey,dinfo;
	/**
	 * flag holds the last "flag" text parsed by Del_info and stays null until a reply contains
	 * that tag.
	 */
	String flag,join_ok,join_banzi,memo;
	
	/**
	 * Created in setView, so its messages run on the thread that created the dialog's views.
	 */
	MassgeHandler handler;
	
	/**
	 * id_text and coins_text are not used here; they are only passed on to the follow-up dialogs.
	 */
	public Member_Del_Dialog(Activity context,int theme,TextView id_text,TextView coins_text) {
		super(context,theme);
		this.context = context;
		this.id_text = id_text;
		this.coins_text = coins_text;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_del_info);
		// Must follow setContentView, because findViewById only finds views once the layout is
		// set.
		setView();
	}
	
	@Override
	public void onBackPressed() {
		// Back only closes this dialog, while the close button also opens First_Login_Dialog.
		dismiss();		
	}
	
	@Override
	public boolean onSearchRequested() {
		// Returning true consumes the search key, so it does nothing while the dialog is open.
		return true;
	}
	
	private void setFirst(){
		member_join_dialog = new First_Login_Dialog(context,R.style.Info_Dialog,id_text,coins_text);
		member_join_dialog.show();
	}
	
	private void setView() {
		handler = new MassgeHandler();
		info_btn_close = (Button)findViewById(R.id.info_btn_close);
		info_btn_del1 = (Button)findViewById(R.id.info_btn_del1);
		info_btn_del2 = (Button)findViewById(R.id.info_btn_del2);
		info_btn_del3 = (Button)findViewById(R.id.info_btn_del3);
		info_login_id = (TextView)findViewById(R.id.info_login_id);
		info_del_banzi_id1 = (TextView)findViewById(R.id.info_del_banzi_id1);
		info_del_banzi_id2 = (TextView)findViewById(R.id.info_del_banzi_id2);
		info_del_banzi_id3 = (TextView)findViewById(R.id.info_del_banzi_id3);
		info_del_dinfo1 = (TextView)findViewById(R.id.info_del_dinfo1);
		info_del_dinfo2 = (TextView)findViewById(R.id.info_del_dinfo2);
		info_del_dinfo3 = (TextView)findViewById(R.id.info_del_dinfo3);
		// The Editor is kept in a field so set_Login can write to the same "join_info" file.
		pref = context.getSharedPreferences("join_info",Activity.MODE_PRIVATE);
		edit = pref.edit();
		
		info_btn_close.setOnClickListener(this);
		info_btn_del1.setOnClickListener(this);
		info_btn_del2.setOnClickListener(this);
		info_btn_del3.setOnClickListener(this);
		
		// setState must run before any delete prompt, because setDel puts email into its message;
		// setPhone supplies the device key that Join_info sends.
		setState();
		setPhone();
		setDel_Type();
	}
	
	
	public void setDel_Type() {
		// Needs del_item to hold at least three entries, or get throws IndexOutOfBoundsException;
		// column 0 fills the id labels and column 2 fills the info labels.
		info_del_banzi_id1.setText(Member_Login_Dialog.del_item.get(0).getData(0));
		info_del_banzi_id2.setText(Member_Login_Dialog.del_item.get(1).getData(0));
		info_del_banzi_id3.setText(Member_Login_Dialog.del_item.get(2).getData(0));
		info_del_dinfo1.setText(Member_Login_Dialog.del_item.get(0).getData(2));
		info_del_dinfo2.setText(Member_Login_Dialog.del_item.get(1).getData(2));
		info_del_dinfo3.setText(Member_Login_Dialog.del_item.get(2).getData(2));
	}
	
	public void setState() {
		email = pref.getString("email", "");
		password = pref.getString("password","");
		banzi_id = pref.getString("banzi_id", "");
		info_login_id.setText(email);
	}
	
	public void setPhone() {
		cuid = new Cuid(context);
		// This id is later sent as dkey, and set_Login saves it as "d_key".
		phone_info_device = cuid.getUID();
		phone_info_model = Build.MODEL;
	}
	

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.info_btn_close:
			dismiss();
			// The dialog closes first and then hands over to the first-login dialog.
			setFirst();
			break;
		case R.id.info_btn_del1:
			// Buttons 1 to 3 map to del_item positions 0 to 2.
			setDel(0);
			break;
		case R.id.info_btn_del2:
			setDel(1);
			break;
		case R.id.info_btn_del3:
			setDel(2);
			break;
		}
		
	}

	public void setDel(final int position) {
		// The same column-0 value is shown in the prompt and is sent as bzid, so for entry "X" the
		// request body is bzid=X.
		final String info = Member_Login_Dialog.del_item.get(position).getData(0); 
		new AlertDialog.Builder(context)
     	.setTitle("기기 삭제")
     	.setMessage(info+"기기를 삭제하시겠습니까?\n" 
     			+ "삭제된 기기에서는 " + email + "계정으로 다시는 로그인하실 수 없습니다")
     	.setPositiveButton("삭제", new DialogInterface.OnClickListener() {
     		@Override
     		public void onClick(DialogInterface dialog, int which) {
     			// A new task is built on each confirmation rather than reusing the field's earlier
     			// value.
     			del_info = new Del_info(context);
     			del_info.execute(info);
     		}
     	})
     	.setNegativeButton("취소", null)
     	.show(); 
    }
	
	/**
	 * Saves the credentials, the device key and login_select 1, then opens Member_Regist_Dialog
	 * with mode 1.
	 */
	public void set_Login() {
		edit.putString("email", email);
		edit.putString("password", password);
		edit.putString("d_key", phone_info_device);
		edit.putString("banzi_id", banzi_id);
		edit.putInt("login_select", 1);
		// commit writes synchronously, so the values are stored before the registration dialog
		// opens.
		edit.commit();
		member_join_dialog = new Member_Regist_Dialog(context,R.style.Info_Dialog,1,id_text,coins_text);
		member_join_dialog.show();
	}
	
	class MassgeHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The message's contents are ignored, and every message starts a new login.
			join_info = new Join_info(Member_Del_Dialog.this, context);
			// The order must match params[0..4]: email, passwd, dkey, dtype "A", and dinfo as the
			// phone model.
			join_info.execute(email, password, phone_info_device, "A", phone_info_model);
		}
	}
	
	class Join_info extends Async_RLogin{

		String message;
		
		public Join_info(Member_Del_Dialog del_dialog, Context mContext) {
			super(del_dialog, mContext);
		}

		@Override
		protected Integer doInBackground(String... params) {
			// This sets a system property, so it affects every HttpURLConnection in the process.
			System.setProperty("http.keepAlive", "false");
			HttpURLConnection http = null;
			String url_string="https://app-server.example/banzi/xml/nbz/member/login.html";
			try {
				URL url = new URL(url_string);
				// HttpURLConnection을 생성한다. URL이 가리키는 웹페이지에 접속한 것이다.
				http =  (HttpURLConnection) url.openConnection();
				http.setDefaultUseCaches(false);
				http.setDoOutput(true);
				http.setDoInput(true);
				http.setRequestMethod("POST");
				http.setRequestProperty("Connection", "Keep-Alive");
				http.setRequestProperty("content-type", "application/x-www-form-urlencoded;charset=UTF-8");

				// 요청 파라메터를 작성한다
				StringBuffer buffer = new StringBuffer();
				// Each value is URL-encoded as UTF-8; for example "a b@x" becomes "a+b%40x".
				buffer.append("email").append("=").append(URLEncoder.encode(String.valueOf(params[0]), "UTF-8")).append("&");
				buffer.append("passwd").append("=").append(URLEncoder.encode(String.valueOf(params[1]), "UTF-8")).append("&");
				buffer.append("dkey").append("=").append(URLEncoder.encode(String.valueOf(params[2]), "UTF-8")).append("&");
				buffer.append("dtype").append("=").append(URLEncoder.encode(String.valueOf(params[3]), "UTF-8")).append("&");
				buffer.append("dinfo").append("=").append(URLEncoder.encode(String.valueOf(params[4]), "UTF-8"));

				// Request Body에 Data를 입력하기 위해서 OutputStreamWriter를 생성한다.
				OutputStreamWriter outStream = new OutputStreamWriter(http.getOutputStream());
				// PrinterWriter로 데이터를 출력한다.
				PrintWriter writer = new PrintWriter(outStream);
				writer.write(buffer.toString());
				// Flushing pushes the form body to the connection before getInputStream is called
				// to read the reply.
				writer.flush();

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance(); 
				factory.setNamespaceAware(true); 
				XmlPullParser xpp = factory.newPullParser(); 
				InputStream in = http.getInputStream();
				xpp.setInput(in, "utf-8");
				
				int eventType = xpp.getEventType(); 
				while (eventType != XmlPullParser.END_DOCUMENT) { 
					 switch(eventType){ 
					   case XmlPullParser.START_TAG: 
						   // Only bzid elements are read, and if there are several, the last one
						   // wins.
						   if(xpp.getName().equals("bzid")){
							    // This writes the outer field from the background thread.
							    banzi_id = xpp.nextText();
						   }
						   break;
					   case XmlPullParser.END_TAG: 
						   break;
					 }
					eventType = xpp.next(); 
				}
			}catch (MalformedURLException e) {
				return ERROR;
			}		
			catch (ProtocolException e) {
				return ERROR;
			}
			catch (IOException e) {
				return ERROR;
			}
			catch (XmlPullParserException e) {
				return ERROR;
			}
			finally {
				// 연결을 종료한다
				if(http!=null){
					http.disconnect();
				}
			}
			// NO_ERROR is returned even when no bzid tag appeared.
			return NO_ERROR;
		}
	}
	
	
	class Del_info extends Async_Join{

		String message;
		
		public Del_info(Context mContext) {
			super(mContext);
		}

		@Override
		protected Integer doInBackground(String... params) {
			System.setProperty("http.keepAlive", "false");
			HttpURLConnection http = null;
			String url_string="https://app-server.example/banzi/xml/nbz/member/device_delete.html";
			try {
				URL url = new URL(url_string);
				// HttpURLConnection을 생성한다. URL이 가리키는 웹페이지에 접속한 것이다.
				http =  (HttpURLConnection) url.openConnection();
				http.setDefaultUseCaches(false);
				http.setDoOutput(true);
				http.setDoInput(true);
				http.setRequestMethod("POST");
				http.setRequestProperty("Connection", "Keep-Alive");
				http.setRequestProperty("content-type", "application/x-www-form-urlencoded;charset=UTF-8");

				// 요청 파라메터를 작성한다
				StringBuffer buffer = new StringBuffer();
				// The body carries a single field: the selected device's id.
				buffer.append("bzid").append("=").append(URLEncoder.encode(String.valueOf(params[0]), "UTF-8"));

				// Request Body에 Data를 입력하기 위해서 OutputStreamWriter를 생성한다.
				OutputStreamWriter outStream = new OutputStreamWriter(http.getOutputStream());
				// PrinterWriter로 데이터를 출력한다.
				PrintWriter writer = new PrintWriter(outStream);
				writer.write(buffer.toString());
				writer.flush();

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance(); 
				factory.setNamespaceAware(true); 
				XmlPullParser xpp = factory.newPullParser(); 
				InputStream in = http.getInputStream();
				xpp.setInput(in, "utf-8");
				
				int eventType = xpp.getEventType(); 
				while (eventType != XmlPullParser.END_DOCUMENT) { 
					 switch(eventType){ 
					   case XmlPullParser.START_TAG: 
						   // Only the text of the "flag" element is kept, and any other tags are
						   // skipped.
						   if(xpp.getName().equals("flag")){
							    flag = xpp.nextText();
						   }
						   break;
					   case XmlPullParser.END_TAG: 
						   break;
					 }
					eventType = xpp.next(); 
				}
			}catch (MalformedURLException e) {
				return ERROR;
			}		
			catch (ProtocolException e) {
				return ERROR;
			}
			catch (IOException e) {
				return ERROR;
			}
			catch (XmlPullParserException e) {
				return ERROR;
			}
			finally {
				// 연결을 종료한다
				if(http!=null){
					http.disconnect();
				}
			}
			return NO_ERROR;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The re-login happens only on NO_ERROR with flag exactly "ok"; a missing flag (null)
			// or "OK" leaves the dialog open and does nothing more.
			if(result == NO_ERROR){
				if("ok".equals(flag)){
					// The 100 ms delay lets the handler start Join_info on its own thread instead
					// of directly inside this callback.
					handler.sendEmptyMessageDelayed(0, 100);
				}
			}
		}
	}
}
