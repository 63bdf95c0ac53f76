/*
 * Password-change dialog for the stored account: it shows the saved email and id, checks the new
 * password against its confirmation, then posts the old and new passwords with the device UID to a
 * change endpoint. Join_info parses changeok into join_ok and memo. On "ok", onPostExecute
 * dismisses the dialog and setPassword stores the new password in the shared "join_info"
 * preferences. The current password comes from preferences, not from user input, so those values
 * must already have been saved at login.
 */
package com.bratalio.banzi.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class Member_Profile_Change_Dialog extends Dialog implements View.OnClickListener{

	/**
	 * Activity used to build the alerts, preferences, Cuid and task.
	 */
	public Activity context;
	
	Button info_btn_close;
	Button info_btn_password_change;
	EditText info_login_password;
	EditText info_login_password_confirm;
	TextView info_login_id;
	

	Cuid cuid;
	String phone_info_device;
	String phone_info_model;
	
	/**
	 * Value of the changeok tag from the last reply, compared with "ok" after the request.
	 */
	String join_ok;

	SharedPreferences pref;	
	Join_info join_info;
	Dialog member_join_dialog;

	SharedPreferences.Editor edit;
	String memo;
	/**
	 * Display string built by setState, not the bare email.
	 */
	String email;

	public Member_Profile_Change_Dialog(Activity a, int theme) {
		super(a, theme);
		context = a; 
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_join_info_password);
		setView();
	}

	@Override
    public void onBackPressed() {
        // Back only dismisses; unlike the login dialog, no other dialog is reopened.
        dismiss();
    }

    @Override
    public boolean onSearchRequested() {
        return true;
    }
    
    private void setView(){

		info_btn_close = (Button)findViewById(R.id.info_btn_close);
		info_btn_password_change = (Button)findViewById(R.id.info_btn_password_change);
		
		info_login_id = (TextView)findViewById(R.id.info_login_id);
		info_login_password = (EditText)findViewById(R.id.info_login_password);
		info_login_password_confirm= (EditText)findViewById(R.id.info_login_password_confirm);
		
		// The same preferences file that the login dialog writes on success.
		pref = context.getSharedPreferences("join_info", Activity.MODE_PRIVATE);
		edit = pref.edit();

		info_btn_close.setOnClickListener(this);
		info_btn_password_change.setOnClickListener(this);
		// setState reads pref, so it must follow the getSharedPreferences call above.
		setState();
		setPhone();
    }
    
    public void setState(){
    	email = pref.getString("email", "");
    	email = email + " (" + pref.getString("banzi_id", "") + ")";
    	info_login_id.setText(email);
    }
    
	public void setPhone() {
		cuid = new Cuid(context);
		phone_info_device = cuid.getUID(); 
		phone_info_model = Build.MODEL;
	}
    @Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.info_btn_close:
			dismiss();
			break;
		case R.id.info_btn_password_change:
			setChange();
			break;
		}
		
	}
    
    public void setChange(){
    	// Length is checked before the match test, so a short password gets the "not entered"
    	// message even when both fields agree; "abc" fails and "abcd" passes.
    	if(info_login_password.getText().toString().length()<4){
    		new AlertDialog.Builder(context)
			.setTitle("사용자 정보 입력 오류")
			.setMessage("비밀번호가 입력되지 않았습니다.\n"+"확인 후 다시 이용하세요.")
			.setPositiveButton("확인", null)
			.show();
    	}
    	else if(info_login_password_confirm.getText().toString().equals(info_login_password.getText().toString()))
    	{
    		join_info = new Join_info(context);
    		// Positional arguments: stored email, stored current password, new password and device
    		// UID, sent as email, passwd, passwd1 and dkey.
    		join_info.execute(pref.getString("email", ""),pref.getString("password", ""),info_login_password.getText().toString(),phone_info_device);
    	}
    	else{
			new AlertDialog.Builder(context)
			.setTitle("사용자 정보 입력 오류")
			.setMessage("비밀번호가 일치하지 않습니다.\n"+"확인 후 다시 이용하세요.")
			.setPositiveButton("확인", null)
			.show();
    	}
    }
    
    private void setPassword(String password){
    	// The saved password is replaced only after the server reports ok, so a failed change
    	// keeps the old value.
    	edit.putString("password", password);
    	edit.commit();
    	// Shows memo from the change reply.
    	new AlertDialog.Builder(context)
							.setTitle("비밀번호 변경")
							.setMessage(memo)
							.setPositiveButton("확인", null)
							.show();
    }
	class Join_info extends Async_Join{
		String message;

		public Join_info(Context mContext) {
			super(mContext);
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Process-wide property, set before the connection opens.
			System.setProperty("http.keepAlive", "false");

			HttpURLConnection http = null;
			String url_string = "https://app.example/banzi/xml/nbz/member/pass_change.html";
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
				buffer.append("passwd").append("=").append(URLEncoder.encode(String.valueOf(params[1]), "UTF-8")).append("&");
				buffer.append("passwd1").append("=").append(URLEncoder.encode(String.valueOf(params[2]), "UTF-8")).append("&");
				buffer.append("dkey").append("=").append(URLEncoder.encode(String.valueOf(params[3]), "UTF-8"));
			

				OutputStreamWriter outStream = new OutputStreamWriter(
						http.getOutputStream());
				PrintWriter writer = new PrintWriter(outStream);
				writer.write(buffer.toString());
				writer.flush();

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				InputStream in = http.getInputStream();
				xpp.setInput(in, "utf-8");

				int eventType = xpp.getEventType();
				// The same pull loop as login: changeok goes to join_ok, memo goes to memo, and
				// all other tags are skipped.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						String tag = xpp.getName();
						if(tag.equals("changeok")){
							join_ok = xpp.nextText();
						}
						if(tag.equals("memo")){
							memo = xpp.nextText();
						}
						break;
					case XmlPullParser.TEXT:
						break;
					case XmlPullParser.END_TAG:
						
						break;
					default:
						break;						
					}
					eventType = xpp.next();
				}

			} catch (MalformedURLException e) {
				// Any network or parse failure returns ERROR, after the finally block disconnects.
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
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// ERROR has no case here, so a failed request shows no alert from this switch.
			switch (result) {
			case NO_ERROR:
				if(join_ok.equals("ok")){
				Member_Profile_Change_Dialog.this.dismiss();
				// Reads the new password after dismiss; the EditText still holds its text.
				setPassword(info_login_password.getText().toString());
				}
				else{
				// 실패를 보여준다.
				new AlertDialog.Builder(Member_Profile_Change_Dialog.this.context)
						.setTitle("비밀번호 변경")
						.setMessage(memo)
						.setPositiveButton("확인", null)
						.show();
				}
				break;
			}
		}

	}

}
