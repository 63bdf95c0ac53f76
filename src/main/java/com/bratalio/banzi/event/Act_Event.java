/*
 * Runs an event screen where a member can earn coins by opening the store review page, the diary
 * app or a KakaoTalk share, and hosts the sliding top panel that leads to the notice and coin
 * screens. Login state lives in the "join_info" preferences: setState reloads login_select and
 * email, and for members it starts Async_Member_Coin to fill the coin label. Event buttons go
 * through onclick, which posts the device and event codes with Event_info and shows the server
 * message when the reply arrives. Both listeners share onclick_check and a Handler that clears it
 * one second later, so further taps within that second are ignored.
 */
package com.bratalio.banzi.event;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratalio.banzi.app.Banzi_app;
import com.bratalio.banzi.async.Async_Join;
import com.bratalio.banzi.async.Async_Member_Join;
import com.bratalio.banzi.coins_charge.Act_Banzi_Coins_Charge;
import com.bratalio.banzi.coins_view.Act_Coins_View;
import com.bratalio.banzi.member.First_Login_Dialog;
import com.bratalio.banzi.member.Member_Profile_Dialog;
import com.bratalio.banzi.member.Member_Regist_Dialog;
import com.bratalio.banzi.notice.Act_Notice;
import com.bratalio.util.Cuid;
import com.bratalio.util.KakaoLink;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import kr.co.fennenia.banzicomicbook.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Act_Event extends Activity {

	Banzi_app app;

	Button btn_event_review, back, btn_event_diary;

	Intent intent;
	/**
	 * Passed to KakaoLink as the message encoding in sendAppData.
	 */
	private String encoding = "UTF-8";

	Cuid cuid;
	String phone_info_device;
	String join_ok, phone_info_model, memo;
	Dialog event_dialog;
	Event_info event_info;
	String email;
	String coin, total_coin;
	/**
	 * Copied from preferences by setState. 0 opens First_Login_Dialog, 1 fetches coins from the
	 * server and unlocks member actions, and 2 shows the stored email with zero coins. Any other
	 * value leaves the labels untouched.
	 */
	int login_select;

	SharedPreferences pref;
	SharedPreferences.Editor edit;

	Button btn_notice, btn_id, btn_coins_view, btn_coins_charge, btn_event,
			btn_sliding;

	private Animation main_up, main_down;
	/**
	 * True while the panel is at rest. Each btn_sliding tap runs mainClick or mainDefault, and
	 * that method flips this flag.
	 */
	private boolean mClickable = true;

	Dialog member_join_dialog;
	RelativeLayout info_top;
	TextView id_text, coins_text;
	Async_Member_Coin member_join;

	/**
	 * Set when a guarded tap is accepted. It is cleared by handler after 1000 ms or by onResume,
	 * so a double tap cannot open two dialogs or send two requests.
	 */
	boolean onclick_check = false;

	/**
	 * setView wires the event buttons and reads the device id, and setSliding binds the labels
	 * that setState writes. setState itself waits for onResume, which runs after this method and
	 * again whenever the screen returns.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_event);
		setView();
		setSliding();
	}

	public void setSliding() {

		info_top = (RelativeLayout) findViewById(R.id.info_top_re);

		btn_notice = (Button) findViewById(R.id.btn_notice);
		btn_id = (Button) findViewById(R.id.btn_id);
		btn_coins_view = (Button) findViewById(R.id.btn_coins_view);
		btn_coins_charge = (Button) findViewById(R.id.btn_coins_charge);
		btn_event = (Button) findViewById(R.id.btn_event);
		btn_sliding = (Button) findViewById(R.id.btn_sliding);
		id_text = (TextView) findViewById(R.id.id_text);
		coins_text = (TextView) findViewById(R.id.coins_text);

		btn_notice.setOnClickListener(onsliding);
		btn_id.setOnClickListener(onsliding);
		btn_coins_view.setOnClickListener(onsliding);
		btn_coins_charge.setOnClickListener(onsliding);
		btn_event.setOnClickListener(onsliding);
		btn_sliding.setOnClickListener(onsliding);

		setAni();
	}

	public void setAni() {
		// 초기화
		main_up = AnimationUtils.loadAnimation(Act_Event.this, R.anim.main_up);
		main_down = AnimationUtils.loadAnimation(Act_Event.this,
				R.anim.main_down);
	}

	/**
	 * Called from onResume and at the start of every sliding tap, so onsliding always switches on
	 * the value currently saved, for example after a login dialog has changed it.
	 */
	public void setState() {

		login_select = 0;

		pref = getSharedPreferences("join_info", MODE_PRIVATE);
		edit = pref.edit();
		this.email = pref.getString("email", "");

		login_select = pref.getInt("login_select", 0);
		// Example: a stored 1 makes setAsyne request the coins, and a stored 2 shows the email
		// with "0" without any network call.
		if (login_select != 0) {
			if (login_select == 1) {
				setAsyne();
			} else if (login_select == 2) {
				String email = pref.getString("email", "");
				id_text.setText(email);
				coins_text.setText("0");
			}
		}
	}

	/**
	 * Missing preferences give empty strings. The task receives coins_text through its
	 * constructor, and the subclass below decides what the labels show once the request finishes.
	 */
	public void setAsyne() {
		String email = pref.getString("email", "");
		String password = pref.getString("password", "");
		String phone_info_device = pref.getString("d_key", "");
		id_text.setText(email);
		member_join = new Async_Member_Coin(Act_Event.this, coins_text);
		member_join.execute(email, password, phone_info_device);
	}

	class Async_Member_Coin extends Async_Member_Join {

		String message;

		public Async_Member_Coin(Context mContext, TextView coins_text) {
			super(mContext, coins_text);

		}

		/**
		 * Runs on the UI thread after the superclass has handled the result. Nothing changes when
		 * the result is not NO_ERROR. An isok of "error" resets the labels to "Login" and "0".
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == NO_ERROR) {
				if (isok.equals("error")) {
					id_text.setText("Login");
					coins_text.setText("0");

					// A tap that closed this screen also sent this request: a closed screen shows no dialog.
					if (!isFinishing()) {
						setFirstLogin();
					}
				} else {
					coins_text.setText(coin);
				}
			}
		}

	}

	/**
	 * Notice, coin view and coin charge finish this screen before starting the next one, so it is
	 * not left on the back stack. The two coin screens need login_select 1; other users get
	 * setLogin_check. btn_event has no case here, so tapping it only refreshes state.
	 */
	public View.OnClickListener onsliding = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			setState();

			switch (v.getId()) {
			case R.id.btn_notice:

				Act_Event.this.finish();
				intent = new Intent(Act_Event.this, Act_Notice.class);
				startActivity(intent);

				break;

			case R.id.btn_id:

				// Only the id button is debounced, because it opens a dialog.
				if (!onclick_check) {
					onclick_check = true;
					handler.sendEmptyMessageDelayed(0, 1000);

					if (login_select == 0) {
						setFirstLogin();

					} else if (login_select == 2) {
						setGuest();
					} else if (login_select == 1) {
						setJoin();
					}

				}

				break;

			case R.id.btn_coins_view:
				if (login_select == 1) {
					Act_Event.this.finish();
					intent = new Intent(Act_Event.this, Act_Coins_View.class);
					startActivity(intent);

				} else {

					setLogin_check();

				}
				break;

			case R.id.btn_coins_charge:
				if (login_select == 1) {
					Act_Event.this.finish();
					intent = new Intent(Act_Event.this,
							Act_Banzi_Coins_Charge.class);
					startActivity(intent);

				} else {
					setLogin_check();

				}
				break;

			case R.id.btn_sliding:
				if (mClickable) {
					mainClick();
				} else {
					mainDefault();
				}
				break;
			}
		}
	};

	/**
	 * Every dispatched message clears the flag, whatever its content. Only
	 * sendEmptyMessageDelayed(0, 1000) posts to this handler.
	 */
	Handler handler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			onclick_check = false;
		}
	};

	/**
	 * Member-only, using login_select as last loaded by setState. intent is reset to null so that
	 * startActivity below runs only if a branch set it. Example: with the diary app installed,
	 * setDiary leaves intent null and only sends the request; without it, setDiary sets a store
	 * intent that is started here.
	 */
	public View.OnClickListener onclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (login_select == 1) {

				if (!onclick_check) {
					onclick_check = true;
					handler.sendEmptyMessageDelayed(0, 1000);

					switch (v.getId()) {

					case R.id.btn_event_diary:

						intent = null;
						setDiary();
						break;

					case R.id.btn_event_review:

						intent = null;

						event_info = new Event_info(Act_Event.this);
						// The parameter order must match doInBackground: email, device key, "A",
						// model, then "r" for both cncd and entCD.
						event_info.execute(email, phone_info_device, "A",
								phone_info_model, "r", "r");

						// The store page opens at once, without waiting for the reply. The
						// Event_info dialog appears when the request returns.
						Uri uri = Uri
								.parse("market://details?id=kr.co.fennenia.banzicomicbook");

						intent = new Intent(Intent.ACTION_VIEW, uri);
						break;

					}

					if (intent != null) {
						startActivity(intent);
					}

				}

			} else {
				setLogin_check();

			}

		}

	};

	/**
	 * Also clears intent, so a leftover intent from an earlier tap is not reused.
	 */
	private void setLogin_check() {
		intent = null;
		new AlertDialog.Builder(Act_Event.this).setTitle("알림")
				.setMessage("회원가입을 하셔야 이용하실수 있습니다.")
				.setPositiveButton("확인", null).show();

	}

	/**
	 * The three dialog helpers share member_join_dialog and hand over id_text and coins_text, so
	 * the dialog can update the labels directly.
	 */
	private void setFirstLogin() {

		member_join_dialog = new First_Login_Dialog(Act_Event.this,
				R.style.Info_Dialog, id_text, coins_text);
		member_join_dialog.onBackPressed();
		member_join_dialog.show();

	}

	private void setGuest() {

		member_join_dialog = new Member_Regist_Dialog(Act_Event.this,
				R.style.Info_Dialog, 2, id_text, coins_text);
		member_join_dialog.onBackPressed();
		member_join_dialog.show();

	}

	private void setJoin() {

		member_join_dialog = new Member_Profile_Dialog(Act_Event.this,
				R.style.Info_Dialog, id_text, coins_text);
		member_join_dialog.onBackPressed();
		member_join_dialog.show();

	}

	/**
	 * The target top margins come from integer resources, so the panel's positions are set in
	 * resources.
	 */
	private void mainClick() {
		setAnimation(info_top, main_down,
				Act_Event.this.getResources().getInteger(R.integer.main_down));
		mClickable = false;
	}

	private void mainDefault() {
		setAnimation(info_top, main_up,
				Act_Event.this.getResources().getInteger(R.integer.main_up));
		mClickable = true;
	}

	/**
	 * topMargin is set to its final value before the animation starts, so the layout already sits
	 * at its target while the animation plays. The listener callbacks do nothing.
	 */
	private void setAnimation(RelativeLayout layout, Animation animation,
			int top) {

		animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
			}
		});

		animation.startNow();

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) layout
				.getLayoutParams();
		param.topMargin = top;
		layout.setLayoutParams(param);

		layout.startAnimation(animation);
	}

	/**
	 * Clearing onclick_check means a one-second block still pending when the user left cannot
	 * swallow the first tap on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setState();
		onclick_check = false;

	}

	public void setView() {

		app = (Banzi_app) getApplication();

		btn_event_review = (Button) findViewById(R.id.btn_event_review);
		btn_event_diary = (Button) findViewById(R.id.btn_event_diary);

		btn_event_review.setOnClickListener(onclick);
		btn_event_diary.setOnClickListener(onclick);

		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Act_Event.this.finish();

			}
		});

		setPhone();

	}

	/**
	 * The Cuid id and Build.MODEL go with every Event_info request. They are filled from setView
	 * in onCreate, before any button can be tapped.
	 */
	public void setPhone() {
		cuid = new Cuid(this);
		phone_info_device = cuid.getUID();
		phone_info_model = Build.MODEL;
	}

	class Event_info extends Async_Join {

		String message;

		public Event_info(Context mContext) {
			super(mContext);
		}

		// Form-encodes a value for the request body; null is sent as "null"
		private String encode(String value) throws UnsupportedEncodingException {
			return value == null ? "null" : URLEncoder.encode(value, "UTF-8");
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Turns off HTTP connection reuse for the whole process through a system property.
			System.setProperty("http.keepAlive", "false");
			HttpURLConnection http = null;

			String url_string = "https://coin.example/banzi/xml/nbz/coin/coin.html";
			try {

				URL url = new URL(url_string);
				http = (HttpURLConnection) url.openConnection();
				http.setDefaultUseCaches(false);
				http.setDoOutput(true);
				http.setDoInput(true);

				http.setRequestMethod("POST");
				http.setRequestProperty("Connection", "Keep-Alive");
				http.setRequestProperty("content-type",
						"application/x-www-form-urlencoded;charset=UTF-8");

				StringBuffer buffer = new StringBuffer();
				buffer.append("email").append("=").append(encode(params[0]))
						.append("&");
				buffer.append("dkey").append("=").append(encode(params[1]))
						.append("&");
				buffer.append("dtype").append("=").append(encode(params[2]))
						.append("&");
				buffer.append("dinfo").append("=").append(encode(params[3]))
						.append("&");
				buffer.append("coin").append("=").append("100").append("&");
				buffer.append("cncd").append("=").append(encode(params[4]))
						.append("&");
				buffer.append("entCD").append("=").append(encode(params[5]));

				OutputStreamWriter outStream = new OutputStreamWriter(
						http.getOutputStream());
				// 보내기
				PrintWriter writer = new PrintWriter(outStream);
				writer.write(buffer.toString());
				writer.flush();

				// 받기
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				InputStream in = http.getInputStream();
				xpp.setInput(in, "utf-8");
				int eventType = xpp.getEventType();

				// nextText reads the text up to the matching end tag. Values go into the outer
				// fields join_ok, memo, coin and total_coin. A tag missing from the response
				// leaves the earlier value in place.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
					case XmlPullParser.END_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String tag = xpp.getName();

						if (tag.equals("isok")) {
							join_ok = xpp.nextText();
						}

						if (tag.equals("msg")) {
							memo = xpp.nextText();

						}
						if (tag.equals("coin")) {
							coin = xpp.nextText();
						}
						if (tag.equals("totcoin")) {
							total_coin = xpp.nextText();
						}

						break;
					case XmlPullParser.END_TAG:
						break;
					}

					eventType = xpp.next();

				}

			} catch (MalformedURLException e) {
				// Any failure returns ERROR, and finally still disconnects. onPostExecute then
				// shows nothing.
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
			// join_ok is not checked, so memo is shown for every reply that parsed without error.
			if (result == NO_ERROR) {

				event_dialog = new AlertDialog.Builder(Act_Event.this)
						.setTitle("코인 충전").setMessage(memo)
						.setPositiveButton("확인", null).show();

			}
		}

	}

	// 카카오톡 ///////////////////////////////////////////////////////////////////////////////////

	public void sendAppData() throws PackageManager.NameNotFoundException {

		// 카카오톡 설치여부 확인
		// 카카오톡 미설치 시: 카카오톡 다운로드 유도
		// 카카오톡을 통한 메시지 보내기 준비

		ArrayList<Map<String, String>> metaInfoArray = new ArrayList<Map<String, String>>();

		// 멀티앱을 처리하기 위해, 디바이스별 처리를 분리합니다.
		Map<String, String> metaInfoAndroid = new Hashtable<String, String>(1);
		// One metadata map per platform. Both maps are handed to KakaoLink together.
		metaInfoAndroid.put("os", "android");
		metaInfoAndroid.put("devicetype", "phone");
		metaInfoAndroid.put("installurl",
				"market://details?id=kr.co.fennenia.banzicomicbook");
		metaInfoAndroid.put("executeurl", "app://banzi");

		Map<String, String> metaInfoIOS = new Hashtable<String, String>(1);
		metaInfoIOS.put("os", "ios");
		metaInfoIOS.put("devicetype", "phone");
		metaInfoIOS.put("installurl", "http://itunes.apple.com/app/id670207752?mt=8");
		metaInfoIOS.put("executeurl", "banziComicBook");

		metaInfoArray.add(metaInfoAndroid);
		metaInfoArray.add(metaInfoIOS);

		// [1] KakaoLink 객체를 이용하려면 Context를 반드시 전달해야 합니다.
		KakaoLink kakaoLink = KakaoLink.getLink(getApplicationContext());
		// 카카오톡 미설치시: 카카오톡 다운로드 유도
		if (!kakaoLink.isAvailableIntent()) {
			// When KakaoTalk is unavailable, no coin request is sent.
			alert("카카오톡이 설치되어 있지 않습니다.\n설치 하시겠습니까?");
		} else {
			// The "k" request is sent before KakaoTalk opens and does not wait for a result.
			event_info = new Event_info(this);
			event_info.execute(email, phone_info_device, "A", phone_info_model,
					"k", "k");

			/**
			 * 카카오링크 v2 전송 요청
			 */

			kakaoLink
					.openKakaoAppLink(
							this,
							"http://link.kakao.com/?test-android-app", // 카카오링크
																		// v2
																		// 전송
																		// 요청에
																		// 사용할
																		// 링크
																		// 주소
							"'반지의 얼렁뚱땅 만화'가 나왔어요. ^^", // 카카오링크 상에 보여질
																// 텍스트
							getPackageName(),
							getPackageManager().getPackageInfo(
									getPackageName(), 0).versionName,

							"[반지의 얼렁뚱땅 만화]", encoding, metaInfoArray);

		}

	}

	/**
	 * Yes opens the KakaoTalk store page, and No only closes the dialog.
	 */
	private void alert(String message) {

		new AlertDialog.Builder(this).setTitle("알림").setMessage(message)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri
								.parse("market://details?id=com.kakao.talk");
						intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);

					}
				}).setNegativeButton("No", null).create().show();
	}

	// diary
	public void setDiary() {
		// Installed: only the "d" request is sent. Not installed: a store intent is prepared but
		// not started here; the onclick caller starts it.
		if (isInstalledApplication("com.bratalio.BanziDiary")) {
			event_info = new Event_info(this);
			event_info.execute(email, phone_info_device, "A", phone_info_model,
					"d", "d");

		} else {
			String appPackageName = "com.bratalio.BanziDiary";
			intent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("market://details?id="
							+ appPackageName));

		}
	}

	/**
	 * getApplicationInfo throws NameNotFoundException for a package that is not installed. Only
	 * whether it throws matters, and the returned info is ignored.
	 */
	private boolean isInstalledApplication(String packageName) {
		PackageManager packageManager = getPackageManager();
		try {
			packageManager.getApplicationInfo(packageName,
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}
}
