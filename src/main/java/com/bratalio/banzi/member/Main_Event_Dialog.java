/*
 * Shows an event popup whose picture is loaded through ImageRepository from the image value the
 * caller passes in. Tapping the picture area calls setMove. When login_select is 1, setMove sets
 * the static event flag on Banzi_app and opens Act_Cartoon. For any other value it shows an alert
 * saying that sign-up is required. In both cases the popup is then dismissed. Event_info is an
 * Async_Join task that posts a coin request with a fixed amount of 100 and six caller-supplied
 * values, reads the XML reply, and dismisses the popup when the request succeeds.
 */
package com.bratalio.banzi.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bratalio.banzi.app.Banzi_app;
import com.bratalio.banzi.async.Async_Join;
import com.bratalio.banzi.cartoon.Act_Cartoon;
import com.bratalio.util.Cuid;
import com.bratalio.util.ImageRepository;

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

public class Main_Event_Dialog extends Dialog implements View.OnClickListener {

	public Activity context;

	Button event_popup_close;
	RelativeLayout event_relay;
	ImageView event_image;
	
	Dialog member_join_dialog;

	Banzi_app app;
	Event_info event_info;
	Cuid cuid;

	Intent intent;

	String phone_info_device, phone_info_model;
	/**
	 * Compared with 1 in setMove; 0 (the default) and any other value both count as not logged in
	 * as a member.
	 */
	int login_select = 0;
	String image, email;

	public Main_Event_Dialog(Activity context, int theme,int login_select, String image, String email) {
        super(context, theme);
        
        this.context = context;
        this.login_select = login_select;
        this.image = image;
        this.email = email;
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_event_popup);
        setView();

    }
    
    /**
     * Unlike the first-login dialog, the back key closes this popup.
     */
    @Override
    public void onBackPressed() {

    	dismiss();
    	
    }
    
    @Override
    public boolean onSearchRequested() {
    	
    	return true;
    	
    }
    
    private void setView(){
    	
    	event_popup_close = (Button)findViewById(R.id.event_popup_close);
        event_relay = (RelativeLayout)findViewById(R.id.event_relay);
        event_image = (ImageView)findViewById(R.id.event_image);
        
        event_popup_close.setOnClickListener(this);
        event_relay.setOnClickListener(this);

        // The ImageRepository singleton binds the bitmap for the given image string to
        // event_image.
        ImageRepository.INSTANCE.setImageBitmap(image,event_image);

    }

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.event_relay:
				setMove();
				break;
				
			case R.id.event_popup_close:
				dismiss();
				break;
			
		}

	}
	
	public void setMove() {
		
		// Example: login_select 2 (the guest value stored by the first-login flow) goes to the
		// else branch and gets the sign-up alert, not the comic.
		if(login_select==1){

			app = (Banzi_app)context.getApplicationContext();
			
			intent = null;
			
			// The static flag is set before startActivity, so it is already in place when
			// Act_Cartoon is launched.
			Banzi_app.BANZI_EVENT_COMICBOOK_2ND = true;
			
			intent = new Intent(context, Act_Cartoon.class);
			if (intent != null) {
				context.startActivity(intent);
			}
			
			dismiss();
		} else {
			// The alert is built on the owning Activity, not on this dialog, so it stays on screen
			// after dismiss closes the popup.
			setLogin_check();
			dismiss();
		}

	}
	public void setPhone() {

		cuid = new Cuid(context);
		phone_info_device = cuid.getUID();
		phone_info_model = android.os.Build.MODEL;

	}
	
	/**
	 * Posts a coin request to the server; it takes six string parameters and dismisses the popup
	 * if the request succeeds.
	 */
	class Event_info extends Async_Join{
		String message;
		public Event_info(Context mContext) {
			super(mContext);
		}

		@Override
		protected Integer doInBackground(String... params) {

			// This is a JVM-wide setting, so it applies to every HttpURLConnection in the process
			// from now on.
			System.setProperty("http.keepAlive", "false");

			HttpURLConnection http = null;
			
			String url_string = "https://server.example/banzi/xml/nbz/coin/coin.html";
			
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
				
				// The expected parameter order is email, dkey, dtype, dinfo, cncd, entCD; coin is
				// a literal 100 appended without encoding, since plain digits need none.
				buffer.append("email").append("=").append(URLEncoder.encode(String.valueOf(params[0]), "UTF-8")).append("&");
				buffer.append("dkey").append("=").append(URLEncoder.encode(String.valueOf(params[1]), "UTF-8")).append("&");
				buffer.append("dtype").append("=").append(URLEncoder.encode(String.valueOf(params[2]), "UTF-8")).append("&");
				buffer.append("dinfo").append("=").append(URLEncoder.encode(String.valueOf(params[3]), "UTF-8")).append("&");
				buffer.append("coin").append("=").append("100").append("&");
				buffer.append("cncd").append("=").append(URLEncoder.encode(String.valueOf(params[4]), "UTF-8")).append("&");
				buffer.append("entCD").append("=").append(URLEncoder.encode(String.valueOf(params[5]), "UTF-8"));

				OutputStreamWriter outStream = new OutputStreamWriter(http.getOutputStream());
				PrintWriter writer = new PrintWriter(outStream);
				writer.write(buffer.toString());
				writer.flush();

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				// Reading the input stream sends the posted body; an HTTP error status throws
				// IOException and maps to ERROR.
				InputStream in = http.getInputStream();
				xpp.setInput(in, "utf-8");

				int eventType = xpp.getEventType();

				// The loop reads the reply through to END_DOCUMENT, and any malformed XML throws
				// XmlPullParserException.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {

						case XmlPullParser.START_TAG:
							String tag = xpp.getName();
							if( tag.equals("totcoin") ){
								
							}

							break;
					}
					eventType = xpp.next();
				}

				// NO_ERROR depends only on the request and parse succeeding, not on anything in
				// the reply's content.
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
				if (http != null) {
					http.disconnect();
				}
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// On ERROR the popup stays open, so the user can still close it by hand or with the
			// back key.
			if (result == NO_ERROR) {
				dismiss();
			}

		}

	}
	
	private void setLogin_check(){
		
		intent = null;
		
		// The positive button has a null listener, so tapping it only closes the alert.
		new AlertDialog.Builder(context)
		.setTitle("알림")
		.setMessage("회원가입을 하셔야 이용하실수 있습니다.")
		.setPositiveButton("확인", null)
		.show();

	}

	private boolean isInstalledApplication(String packageName) {

		boolean app_installed = false;
		PackageManager packageManager = context.getPackageManager();

		try {
			 // getApplicationInfo throws NameNotFoundException for a package that is not
			 // installed, so the flag is only set to true after a successful lookup.
			 packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			 app_installed = true;

	 	} catch (PackageManager.NameNotFoundException e) {
	 	}

		return app_installed;

	}
     
}
