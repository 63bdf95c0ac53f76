/*
 * Runs a member sign-up dialog that collects an email, a password and its confirmation, and tracks
 * two agreement toggles. On registration it posts these, with device identifiers, to a server
 * through the inner Join_info async task. onCreate calls setView, which binds views and listeners
 * and reads the device id through setPhone before any request can be sent. Registration flows from
 * onClick through set_login_check to Join_info.execute. doInBackground fills join_ok and
 * join_banzi from the XML reply, and onPostExecute, on success, stores credentials through
 * set_Login and opens Member_Regist_Dialog. Closing or going back opens First_Login_Dialog
 * instead, and re-login opens Member_Login_Dialog.
 */
package com.bratalio.banzi.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratalio.banzi.app.Banzi_app;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.fennenia.banzicomicbook.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The dialog is its own click listener for every button, including the popup's close button. The
 * shared id_text and coins_text views are handed unchanged to whichever dialog replaces it.
 */
public class Member_Join_Dialog extends Dialog implements View.OnClickListener {
	public Activity context;
	Dialog member_join_dialog;
	Dialog member_regist_dialog;
	Banzi_app banzi_app;
	Button btn_info_1,btn_info_2,btn_close,btn_re_login,btn_regist;
	Button re_check_1,re_check_2,re_check_3,re_check_4;
	EditText edit_id,edit_password,edit_password_confirm;
	LinearLayout check_info_1,check_info_2;
	View info_view;
	PopupWindow info_popup;
	/**
	 * info_check_1 and info_check_2 hold the two agreement states, and registration proceeds only
	 * when both are true. id_check keeps the result of the last email validation.
	 */
	boolean info_check_1,info_check_2,id_check;
	TextView id_text,coins_text;
	Join_info join_info;
	/**
	 * Join_info writes these on its background thread; onPostExecute and set_Login read them
	 * afterwards.
	 */
	String join_ok,join_banzi;
	Cuid cuid;
	String phone_info_device,phone_info_model;
	SharedPreferences pref;
	SharedPreferences.Editor edit;
	RelativeLayout root;
	
	/**
	 * The constructor only stores references, because view lookup must wait until onCreate sets
	 * the layout.
	 */
	public Member_Join_Dialog(Activity context,int theme,TextView id_text,TextView coins_text) {
		super(context,theme);
		this.context = context;
		this.id_text = id_text;
		this.coins_text = coins_text;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_member_join);
        // setView must follow setContentView, since each findViewById in it searches the inflated
        // layout.
        setView();
	}
	
	private void setLogin(){
    	member_join_dialog = new Member_Login_Dialog(context,R.style.Info_Dialog,id_text,coins_text);
    	member_join_dialog.show();
    }
	
    private void setFirst(){
    	member_join_dialog = new First_Login_Dialog(context,R.style.Info_Dialog,id_text,coins_text);
    	member_join_dialog.show();
    }
    
    /**
     * Back first closes an open terms popup; only when none is showing does it leave and return to
     * First_Login_Dialog.
     */
    public void onBackPressed(){
    	if(info_popup != null){
    		if(info_popup.isShowing()){
    			info_popup.dismiss();
    		} else{
    			dismiss();
    			setFirst();
    		}
    	} else {
    		dismiss();
    		setFirst();
    	}
    }
    
    /**
     * Returning true without starting a search swallows the search key while this dialog is shown.
     */
    public boolean onSearchRequested(){
    	return true;
	}

	private void setView(){
		// set_Login later writes the credentials and the server-assigned id into this preferences
		// file.
		pref = context.getSharedPreferences("join_info",Activity.MODE_PRIVATE);
		edit = pref.edit();
		check_info_1 = (LinearLayout)findViewById(R.id.check_info_1);
		check_info_2 = (LinearLayout)findViewById(R.id.check_info_2);
		root = (RelativeLayout)findViewById(R.id.root);
		
		btn_info_1 = (Button)findViewById(R.id.btn_info_1);
		btn_info_2 = (Button)findViewById(R.id.btn_info_2);
		btn_close = (Button)findViewById(R.id.btn_close);
		
		re_check_1 = (Button)findViewById(R.id.re_check_1);
		re_check_2 = (Button)findViewById(R.id.re_check_2);
		re_check_3 = (Button)findViewById(R.id.re_check_3);
		re_check_4 = (Button)findViewById(R.id.re_check_4);
		
		btn_re_login = (Button)findViewById(R.id.btn_re_login);
		btn_regist = (Button)findViewById(R.id.btn_regist);
		
		edit_id = (EditText)findViewById(R.id.edit_id);
		edit_password = (EditText)findViewById(R.id.edit_password);
		edit_password_confirm = (EditText)findViewById(R.id.edit_password_confirm);	
		
		check_info_1.setOnClickListener(this);
		check_info_2.setOnClickListener(this);
		
		btn_info_1.setOnClickListener(this);
		btn_info_2.setOnClickListener(this);
		btn_close.setOnClickListener(this);
		
		re_check_1.setOnClickListener(this);
		re_check_2.setOnClickListener(this);
		re_check_3.setOnClickListener(this);
		re_check_4.setOnClickListener(this);
		
		btn_re_login.setOnClickListener(this);
		btn_regist.setOnClickListener(this);
		
		// Every flag starts false in setView, so each new dialog requires both agreements again.
		id_check = false;
		
		info_check_1 = false;
		info_check_2 = false;
		
		// The device id and model are read once here and reused as the dkey and dinfo fields of
		// the join request.
		setPhone();
	}
	
	public void setPhone(){
		cuid = new Cuid(context);
		phone_info_device = cuid.getUID();
		phone_info_model = Build.MODEL;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			// Tapping a row toggles its agreement, while re_check_1/re_check_2 and
			// re_check_3/re_check_4 set it true or false explicitly. Only re_check_2 and
			// re_check_4 change visibility to show the checked state.
			case R.id.check_info_1:
				if(info_check_1)
				{
					info_check_1 = false;
					re_check_2.setVisibility(View.GONE);
				}else
				{
					info_check_1 = true;
					re_check_2.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.re_check_1:
				info_check_1 = true;
				re_check_2.setVisibility(View.VISIBLE);
				break;
			case R.id.re_check_2:
				info_check_1 = false;
				re_check_2.setVisibility(View.GONE);
				break;	
			case R.id.check_info_2:
				if(info_check_2)
				{
					info_check_2 = false;
					re_check_4.setVisibility(View.GONE);
				}else
				{
					info_check_2 = true;
					re_check_4.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.re_check_3:
				info_check_2 = true;
				re_check_4.setVisibility(View.VISIBLE);
				break;
			case R.id.re_check_4:
				info_check_2 = false;
				re_check_4.setVisibility(View.GONE);
				break;
			case R.id.btn_info_1:
				setinfo(0);
				break;
			case R.id.btn_info_2:
				setinfo(1);
				break;
			case R.id.btn_close:
				dismiss();
				setFirst();
				break;
			case R.id.btn_re_login:
				dismiss();
				setLogin();
				break;
			case R.id.btn_regist:
				// The request is sent only when both agreements are on; otherwise an alert is
				// shown and nothing is validated.
				if(info_check_1 && info_check_2){
					set_login_check();
				} else {
					new AlertDialog.Builder(context).setTitle("알림")
		 			.setMessage("서비스 이용약관과 개인정보처리방침을\n동의하셔야 회원가입이 가능합니다.")
		 			.setPositiveButton("확인", null).show();
				}
				break;
			// setinfo registers the popup's close button with this dialog as listener, so its
			// clicks arrive here.
			case R.id.info_btn_close:
				info_popup.dismiss();
				break;
			case R.id.info_btn_confirm:
				info_popup.dismiss();
				break;
		}
	}
	
	/**
	 * Checks run in order and stop at the first failure: email format, then a password of at least
	 * 4 characters, then confirmation equality. A 3-character password therefore shows the second
	 * alert even when the confirmation matches. The execute arguments map to params[0] to
	 * params[4]: email, password, device id, "A" and model.
	 */
	public void set_login_check(){
		id_check = set_id_setting(edit_id.getText().toString());
		if(edit_id.getText().toString().trim().equals("") || !id_check){
			new AlertDialog.Builder(context).setTitle("사용자 정보 입력 오류")
				.setMessage("아이디가 입력되지 않았습니다.\n확인 후 다시 이용하세요.")
				.setPositiveButton("확인", null).show();
		} else if(edit_password.getText().toString().length() < 4){
			new AlertDialog.Builder(context).setTitle("사용자 정보 입력 오류")
				.setMessage("비밀번호가 입력되지 않았습니다.\n확인 후 다시 이용하세요.")
				.setPositiveButton("확인", null).show();
		} else if(!edit_password_confirm.getText().toString().equals(edit_password.getText().toString())){
			new AlertDialog.Builder(context).setTitle("사용자 정보 입력 오류")
				.setMessage("비밀번호가 확인이 되지 않았습니다.\n확인 후 다시 이용하세요.")
				.setPositiveButton("확인", null).show();
		} else {
			join_info = new Join_info(context);
			join_info.execute(edit_id.getText().toString(),edit_password.getText().toString(),phone_info_device,"A",phone_info_model);
		}
	}
	
	// The address is accepted only if it matches both patterns
	public boolean set_id_setting(String email){
		Pattern p = Pattern.compile ("^(?:\\w+\\.?)*\\w+@(?:\\w+\\.)+\\w+$");
	    Pattern p1 = Pattern.compile ("^[_a-zA-Z0-9-\\.]+@[\\.a-zA-Z0-9-]+\\.[a-zA-Z]+$");
	    Matcher m = p.matcher(email);
	    Matcher m1 = p1.matcher(email);
	    
	    return (m.matches() && ( m1.matches() ));
	}
	
	/**
	 * 0 inflates the first terms layout and any other value the second. Each call builds a new
	 * PopupWindow and replaces info_popup, which onBackPressed checks.
	 */
	public void setinfo(int i){
    	if(i==0)
    		info_view = getLayoutInflater().inflate(R.layout.member_join_info_1, null);
    	else
    		info_view = getLayoutInflater().inflate(R.layout.member_join_info_2, null);
    		
    	info_popup = new PopupWindow(info_view, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    	// -1 keeps the platform's default popup animation rather than disabling it, which 0 would
    	// do.
    	info_popup.setAnimationStyle(-1);
    	
    	Button info_btn_close= (Button)info_view.findViewById(R.id.info_btn_close);
    	info_btn_close.setOnClickListener(this);
        
    	// Anchoring to root centres the popup over the dialog's content.
    	info_popup.showAtLocation(root, Gravity.CENTER, 0, 0);
    }
	
	/**
	 * Stores email, password, device key, the id taken from join_banzi and login_select 1. commit
	 * writes synchronously, before the registration dialog opens with mode 0.
	 */
	private void set_Login(String email){
    	edit.putString("email", edit_id.getText().toString());
		edit.putString("password", edit_password.getText().toString());
		edit.putString("d_key",phone_info_device);
		edit.putString("banzi_id", join_banzi);
		edit.putInt("login_select", 1);
    	edit.commit();
		
    	member_regist_dialog = new Member_Regist_Dialog(context,R.style.Info_Dialog,0,id_text,coins_text);
    	member_regist_dialog.show();
    }
	
	/**
	 * NO_ERROR and ERROR are inherited from Async_Join and tell onPostExecute whether the exchange
	 * completed.
	 */
	class Join_info extends Async_Join{
		String message;

		public Join_info(Context mContext) {
			super(mContext);
		}
		
		@Override
		protected Integer doInBackground(String... params){
			// Disables HTTP connection reuse for the whole process before this connection opens.
			System.setProperty("http.keepAlive", "false");			
			HttpURLConnection http = null;
			String url_string = "https://smart.comics.example/banzi/xml/nbz/member/join.html";
			
			try {
				URL url = new URL(url_string);
				
				http = (HttpURLConnection) url.openConnection();
				http.setDefaultUseCaches(false);
				http.setDoOutput(true);
				http.setDoInput(true);
				http.setRequestMethod("POST");
				http.setRequestProperty("Connection", "Keep-Alive");
				http.setRequestProperty("content-type", "application/x-www-form-urlencoded;charset=UTF-8");
				
				// Builds the form body as email, passwd, dkey, dtype and dinfo, each value UTF-8
				// URL-encoded. String.valueOf turns a null parameter into the text "null".
				StringBuffer buffer = new StringBuffer();				
				buffer.append("email").append("=").append(URLEncoder.encode(String.valueOf(params[0]), "UTF-8")).append("&");
				
				buffer.append("passwd").append("=").append(URLEncoder.encode(String.valueOf(params[1]), "UTF-8")).append("&");
				
				buffer.append("dkey").append("=").append(URLEncoder.encode(String.valueOf(params[2]), "UTF-8")).append("&");
				
				buffer.append("dtype").append("=").append(URLEncoder.encode(String.valueOf(params[3]), "UTF-8")).append("&");
				
				buffer.append("dinfo").append("=").append(URLEncoder.encode(String.valueOf(params[4]), "UTF-8")); 				
				
				OutputStreamWriter outStream = new OutputStreamWriter(http.getOutputStream());
				PrintWriter writer = new PrintWriter(outStream);
				writer.write(buffer.toString());
				// Flushing sends the body before getInputStream waits for the response.
				writer.flush();
				
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
		    	XmlPullParser xpp = factory.newPullParser();
		    	
				InputStream in = http.getInputStream();
				xpp.setInput(in,"utf-8");
				int eventType = xpp.getEventType();

				// Read the join result and the assigned id from the response
				while(eventType != XmlPullParser.END_DOCUMENT)
	            {
	                switch(eventType)
	                {
	                    case XmlPullParser.START_TAG:
	                        String tag = xpp.getName();
	                        
	                        if(tag.equals("joinok"))
	                        {
	                        	join_ok = xpp.nextText();
	                        }
	                        if(tag.equals("bzid"))
	                        {
	                        	join_banzi = xpp.nextText();
	                        }
	                        break;
	                        
	                    case XmlPullParser.END_TAG:
	                    	tag = xpp.getName();
	                        
	                        break;
	                }
	                eventType = xpp.next();
	            }
				// NO_ERROR only means the reply was read and parsed without an exception;
				// onPostExecute decides success from join_ok.
				return NO_ERROR;
				
			} catch (MalformedURLException e) {
	            // Every caught failure maps to ERROR, and onPostExecute then shows nothing and
	            // leaves the dialog open.
	            return ERROR;
	 
	        } catch (ProtocolException e) {
	            return ERROR;
	 
	        } catch (IOException e) {
	            return ERROR;
	 
	        } catch (XmlPullParserException e){
	        	return ERROR;
	        }finally {
	 
	            // The connection is released on every path, whether the method returned a result
	            // or an error.
	            if (http != null) 
	                http.disconnect();
	 
	        }
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(result==NO_ERROR){
				// "ok" dismisses this dialog and moves on to set_Login. Any other value shows an
				// alert and keeps the dialog open.
				if(join_ok.equals("ok"))
				{
					Member_Join_Dialog.this.dismiss();
					set_Login(edit_id.getText().toString());
				} else
				{
					new AlertDialog.Builder(Member_Join_Dialog.this.context).setTitle("로그인 정보")
		 			.setMessage("사용된 이메일주소 입니다.")
		 			.setPositiveButton("확인", null).show();
				}
			}
		}
	}
}
