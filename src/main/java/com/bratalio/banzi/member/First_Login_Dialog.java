/*
 * A first-login chooser dialog that sends the user to member sign-up, member login, or a guest
 * login done over the network. setView opens the "join_info" preferences editor and calls setPhone
 * to collect the device UID and model, so both are ready before any button can be pressed. On the
 * guest path, onClick starts Join_info, which posts the device data and parses the XML reply into
 * join_ok and join_banzi. Then, on the UI thread, onPostExecute checks that reply and calls
 * setGuest, which saves the guest identity and opens the registration dialog. The two TextViews
 * are never changed here and are only handed on to whichever dialog comes next.
 */
package com.bratalio.banzi.member;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratalio.banzi.async.Async_Join;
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

public class First_Login_Dialog extends Dialog implements View.OnClickListener {
	
	public Activity context;

	SharedPreferences pref;
	/**
	 * Set once in setView; setGuest writes through this editor, so setView must have run before a
	 * guest login can finish.
	 */
	SharedPreferences.Editor edit;
	
	Button info_btn_member, info_btn_login, info_btn_login_guest, info_btn_close;

	Dialog member_join_dialog, member_regist_dialog;

	TextView id_text, coins_text;
	
	/**
	 * Both fields are filled on the background thread by Join_info and read later on the UI
	 * thread; either stays null if the reply lacks its tag.
	 */
	String join_ok;
	String join_banzi;
	String phone_info_device, phone_info_model;

	Join_info join_info;
	Cuid cuid;
	
	public First_Login_Dialog(Activity context, int theme, TextView id_text, TextView coins_text) {

		super(context, theme);

		this.context = context;
		this.id_text = id_text;
		this.coins_text = coins_text;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_first_login);

        setView();

	}
	
	/**
	 * The empty body keeps the back key from closing the dialog, so only info_btn_close or a
	 * finished choice dismisses it.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Returning true reports the search key as handled without starting a search.
	 */
	@Override
	public boolean onSearchRequested() {

		return true;

	}

	private void setView(){
		
		pref = context.getSharedPreferences("join_info", Activity.MODE_PRIVATE);
		edit = pref.edit();
		
		info_btn_member = (Button)findViewById(R.id.info_btn_member);
		info_btn_login = (Button)findViewById(R.id.info_btn_login);
		info_btn_login_guest = (Button)findViewById(R.id.info_btn_login_guest);
		info_btn_close = (Button)findViewById(R.id.info_btn_close);
		
		info_btn_member.setOnClickListener(this);
		info_btn_login.setOnClickListener(this);
		info_btn_login_guest.setOnClickListener(this);
		info_btn_close.setOnClickListener(this);
		
		setPhone();
		
	}
	public void setPhone() {

		cuid = new Cuid(context);
		phone_info_device = cuid.getUID();
		phone_info_model = android.os.Build.MODEL;

	}

	@Override
	public void onClick(View v) {

		// Member and login dismiss this dialog before showing the next one; the guest branch keeps
		// it open until the server answers "ok".
		switch (v.getId()) {
			case R.id.info_btn_member:
				dismiss();
				setJoin();
				break;
			
			case R.id.info_btn_login:
				dismiss();
				setLogin();
				break;
			
			case R.id.info_btn_login_guest:
				
				join_info = new Join_info(context);
				// The argument order must match params[0..2] in doInBackground, which sends them
				// as dkey, dtype and dinfo.
				join_info.execute(phone_info_device,"A",phone_info_model);
				
				break;
			
			case R.id.info_btn_close:
				dismiss();
				break;
			
		}

	}

	private void setJoin() {
		
		member_join_dialog = new Member_Join_Dialog(context,R.style.Info_Dialog,id_text,coins_text);
		member_join_dialog.show();

	}

	private void setLogin() {
		
		// The login dialog is stored in the same field as the join dialog, so the field holds
		// whichever was opened last.
		member_join_dialog = new Member_Login_Dialog(context,R.style.Info_Dialog,id_text,coins_text);
		member_join_dialog.show();
		
	}

	private void setGuest() {

		// The server key becomes both email and banzi_id, and login_select 2 marks the session as
		// a guest; commit writes synchronously before the registration dialog opens.
		edit.putString("email", join_banzi);
		edit.putString("password", "password");
		edit.putString("d_key", phone_info_device);
		edit.putString("banzi_id", join_banzi);
		edit.putInt("login_select", 2);
		edit.commit();
		
		member_regist_dialog = new Member_Regist_Dialog(context,R.style.Info_Dialog,2,id_text,coins_text);
		member_regist_dialog.show();

	}
    
    // Registers this device as a guest and reads back the login result and the generated key.
    class Join_info extends Async_Join{
		
		String message;
		
		public Join_info(Context mContext) {
			
			super(mContext);
			
		}

		@Override
		protected Integer doInBackground(String... params) {

			// This JVM-wide property stops HttpURLConnection from reusing pooled connections for
			// every request the app makes, not only this one.
			System.setProperty("http.keepAlive", "false");

			HttpURLConnection http = null;

			String url_string = "https://server.example/banzi/xml/nbz/member/guest_login.html";
			
			try {

				URL url = new URL(url_string);
				http = (HttpURLConnection) url.openConnection();

				http.setDefaultUseCaches(false);
				http.setDoOutput(true);

				http.setDoInput(true);
				http.setRequestMethod("POST");
				http.setRequestProperty("Connection", "Keep-Alive");
				http.setRequestProperty("content-type","application/x-www-form-urlencoded;charset=UTF-8");

				StringBuffer buffer = new StringBuffer();

				// Each value is URL-encoded as UTF-8, so a model "SM G930" is sent as "SM+G930";
				// String.valueOf turns a null argument into the text "null".
				buffer.append("dkey").append("=").append(URLEncoder.encode(String.valueOf(params[0]), "UTF-8")).append("&");
				buffer.append("dtype").append("=").append(URLEncoder.encode(String.valueOf(params[1]), "UTF-8")).append("&");
				buffer.append("dinfo").append("=").append(URLEncoder.encode(String.valueOf(params[2]), "UTF-8"));
				
				OutputStreamWriter outStream = new OutputStreamWriter(http.getOutputStream());
				PrintWriter writer = new PrintWriter(outStream);
				writer.write(buffer.toString());
				writer.flush();

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				// Asking for the input stream sends the request; an HTTP error status makes it
				// throw IOException, which returns ERROR.
				InputStream in = http.getInputStream();
				xpp.setInput(in, "utf-8");

				int eventType = xpp.getEventType();

				// Every start tag in the reply is checked; nextText reads the element's text, so a
				// later tag with the same name overwrites the earlier value.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					
						case XmlPullParser.START_TAG:
							String tag = xpp.getName();
							if (tag.equals("loginok")) {
								join_ok = xpp.nextText();
							}
							if (tag.equals("key")) {
								join_banzi = xpp.nextText();
							}
							break;
					}
					eventType = xpp.next();
				}

				// NO_ERROR only means the reply parsed; whether the login worked is decided by
				// join_ok in onPostExecute.
				return NO_ERROR;

			} catch (MalformedURLException e) {
				return ERROR;
			} catch (ProtocolException e) {
				return ERROR;
			} catch (IOException e) {
				return ERROR;
			} catch (XmlPullParserException e) {
				return ERROR;
			} finally {
				// Runs on success and on every error return, so the connection is always released.
				if (http != null) {
					http.disconnect();
				}
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// Putting the literal first means a null join_ok, when the tag is missing, just fails
			// the test instead of throwing.
			if( result == NO_ERROR && "ok".equals(join_ok) ) {

				dismiss();
				setGuest();
				
			}

		}

	}

}
