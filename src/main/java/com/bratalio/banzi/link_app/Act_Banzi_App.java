/*
 * Drives a home screen with a fading banner flipper, and with banner and icon buttons that open
 * other screens, notices, a store listing or web pages in an embedded WebView. It also runs a
 * slide-down info panel whose buttons depend on the login state saved in the "join_info"
 * preferences. setState reads login_select (0, 1 or 2) on each resume and before each panel tap.
 * State 1 starts a background request that fills in the coin count, and state 2 shows the stored
 * email with zero coins. Banner, icon and id-button taps share the one-second onclick_check guard,
 * which handler clears. The homepage flag tracks whether the WebView is showing, so back hides it
 * before the activity is closed.
 */
package com.bratalio.banzi.link_app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ZoomButtonsController;

import com.bratalio.banzi.app.Banzi_app;
import com.bratalio.banzi.async.Async_Member_Join;
import com.bratalio.banzi.cartoon.Act_Cartoon;
import com.bratalio.banzi.coins_charge.Act_Banzi_Coins_Charge;
import com.bratalio.banzi.coins_view.Act_Coins_View;
import com.bratalio.banzi.event.Act_Event;
import com.bratalio.banzi.member.First_Login_Dialog;
import com.bratalio.banzi.member.Member_Profile_Dialog;
import com.bratalio.banzi.member.Member_Regist_Dialog;
import com.bratalio.banzi.notice.Act_Notice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kr.co.fennenia.banzicomicbook.R;

/**
 * Home activity; all views are bound in onCreate by setView, setFlipper and setSliding, in that
 * order, after the layout is set.
 */
@SuppressLint({ "HandlerLeak", "NewApi", "JavascriptInterface", "SetJavaScriptEnabled" })
@SuppressWarnings("deprecation")
public class Act_Banzi_App extends Activity {
	ImageView stro_title;
	Button stro_banner0;
	Button stro_banner1;
	Button stro_banner2;
	Button stro_banner3;
	Button icon_1;
	Button icon_2;
	Button icon_3;
	Button icon_4;
	Button icon_5;
	Button icon_6;
	Button back;
	// 웹뷰설정
	WebView webview;
	// Loaded by setAni and played on info_top by mainDefault and mainClick.
	private Animation main_up;
	private Animation main_down;
	
	// Shared by every navigation branch and overwritten on each tap; setLogin_check resets it to
	// null.
	Intent intent;
	// The first back press while a web page is showing only hides the WebView and leaves the page
	// loaded; the next one finishes the activity.
	public void onBackPressed() {
		if(homepage){
			webview.setVisibility(View.GONE);
			homepage=false;
		}else{
			finish();
		}
		
	}

	/*
	 * 메인렐레이아웃 아이디
	 */
	RelativeLayout info_top;

	/*
	 * 버튼 아이디
	 */
	Button btn_notice;
	Button btn_id;
	Button btn_coins_view;
	Button btn_coins_charge;
	Button btn_event;

	Button btn_sliding;

	/*
	 * 텍스트 아이디
	 */
	TextView id_text;
	TextView coins_text;

	/*
	 * 환경설정 아이디
	 */
	SharedPreferences pref;
	SharedPreferences.Editor edit;

	/*
	 * 회원정보 창 변수 아이디
	 */
	int login_select;
	// Holds the most recent login-related dialog, which is replaced on each id-button tap.
	Dialog member_join_dialog;
	// Coin request started by setAsyne; a new task is made on every call because an AsyncTask runs
	// only once.
	Async_Member_Coin member_join;

	ViewFlipper flipper;

	// Milliseconds between banner flips, so 5000 means a new banner every 5 seconds.
	final int slideTime = 5000;
	// True while the panel is in its main_up position; each btn_sliding tap flips it.
	private boolean mClickable = true;
	String httpurl;
	Banzi_app app;
	// Tap guard: set on an accepted tap and cleared about 1000 ms later by handler, so repeat taps
	// in that window are dropped.
	boolean onclick_check = false;
	// True while the WebView is visible; onBackPressed and the back button read it.
	boolean homepage=false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_banzi_app);
		setView();
		setFlipper();
		setSliding();
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the saved login state on every return, so the id and coin texts match the
		// stored values.
		setState();
		// The tap guard is cleared on every return to this screen, so a guard left over from before
		// leaving never blocks taps. The web-page flag follows the WebView, which stays as it was.
		onclick_check=false;
		homepage=webview.getVisibility()==View.VISIBLE;
		
	}

	/**
	 * 리스너
	 */
	public View.OnClickListener onsliding = new View.OnClickListener() {
		public void onClick(View v) {
			// Refreshed before the switch, so each branch tests the current saved login_select.
			setState();
			switch (v.getId()) {
			case R.id.btn_notice:
				intent = new Intent(Act_Banzi_App.this, Act_Notice.class);
				startActivity(intent);
				break;

			case R.id.btn_id:
				// Of the panel buttons, only the id button uses the guard, so its dialog cannot
				// open twice from a double tap.
				if (!onclick_check) {
					onclick_check = true;
					handler.sendEmptyMessageDelayed(0, 1000);
					// Values 0, 2 and 1 open the first-login, guest and profile dialogs; any other
					// stored value opens nothing.
					if (login_select == 0)
						setFirstLogin();
					else if (login_select == 2)
						setGuest();
					else if (login_select == 1)
						setJoin();
				}
				break;
			case R.id.btn_coins_view:
				// The coin view, coin charge and event screens need state 1; states 0 and 2 get
				// the sign-up alert instead.
				if (login_select == 1) {
					intent = new Intent(Act_Banzi_App.this, Act_Coins_View.class);
					startActivity(intent);
				} else
					setLogin_check();
				break;
			case R.id.btn_coins_charge:
				if (login_select == 1) {
					intent = new Intent(Act_Banzi_App.this, Act_Banzi_Coins_Charge.class);
					startActivity(intent);
				} else
					setLogin_check();
				break;
			case R.id.btn_event:
				if (login_select == 1) {
					intent = new Intent(Act_Banzi_App.this, Act_Event.class);
					startActivity(intent);
				} else
					setLogin_check();

				break;
			case R.id.btn_sliding:
				// Alternates between lowering the panel and raising it again.
				if (mClickable) {
					mainClick();
				} else {
					mainDefault();
				}
				break;
			default:
				break;

			}
		}
	};
	// 중복 클릭 방지 해제
	Handler handler = new Handler() {
		// Clears the guard for any message; the only one sent is the delayed what=0 message from
		// the click listeners.
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			onclick_check = false;
		}
	};
	
	public View.OnClickListener onclick = new View.OnClickListener() {
		public void onClick(View v) {
			// Every banner and icon tap goes through the guard, including icons that only show an
			// alert.
			if(!onclick_check){
				onclick_check=true;
				handler.sendEmptyMessageDelayed(0, 1000);	
			switch (v.getId()) {
			case R.id.stro_banner1:
				// Finishing before the launch removes this screen from the back stack. This branch
				// sets the static flag before starting the cartoon screen; banner 3 starts the
				// same screen without touching the flag.
				finish();
				Banzi_app.BANZI_EVENT_COMICBOOK_1ND=true;
				intent = new Intent(Act_Banzi_App.this, Act_Cartoon.class);
				startActivity(intent);
				break;
			case R.id.stro_banner2:
				intent = new Intent(Act_Banzi_App.this, Act_Event.class);
				startActivity(intent);
				break;
			case R.id.stro_banner3:
				finish();
				intent = new Intent(Act_Banzi_App.this, Act_Cartoon.class);
				startActivity(intent);
				break;
			case R.id.icon_1:
				new AlertDialog.Builder(Act_Banzi_App.this).setTitle("알림")
						.setMessage("아이폰과 아이패드에서 만날 수 있어요.").setPositiveButton("확인", null).show();
				break;
			case R.id.icon_2:
				new AlertDialog.Builder(Act_Banzi_App.this).setTitle("알림")
				.setMessage("아이폰과 아이패드에서 만날 수 있어요.").setPositiveButton("확인", null).show();
				break;
			case R.id.icon_3:
				// The flag is set and the view shown before loading, and the settings are
				// reapplied each time a page is opened.
				homepage=true;
				webview.setVisibility(View.VISIBLE);
				onWebView(webview);
				httpurl="http://blog.example/friends";
				postLoadUrl(httpurl);	
				break;
			case R.id.icon_4:
				homepage=true;
				webview.setVisibility(View.VISIBLE);
				onWebView(webview);
				httpurl="http://social.example/page";
				postLoadUrl(httpurl);	
				break;
			case R.id.icon_5:
				homepage=true;
				webview.setVisibility(View.VISIBLE);
				onWebView(webview);
				httpurl="http://www.homepage.example/main/main.html";
				postLoadUrl(httpurl);	
				break;
			case R.id.icon_6:
				// Opens the store listing through the market: scheme rather than in the WebView.
				intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.bratalio.BanziDiary"));
				startActivity(intent);
				break;
			}	
		}
		}
	};

	// Binds the panel views and wires them to onsliding, then loads the panel animations so they
	// exist before the first toggle.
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
		main_up = AnimationUtils.loadAnimation(this, R.anim.main_up);
		main_down = AnimationUtils.loadAnimation(this, R.anim.main_down);
	}

	public void setState() {
		// The key defaults to 0, so a missing preference means state 0.
		login_select = 0;// 초기화
		pref = getSharedPreferences("join_info", MODE_PRIVATE);
		edit = pref.edit();
		login_select = pref.getInt("login_select", 0);
		// State 0 leaves the id and coin texts as they are.
		if (login_select == 0) {

		} else if (login_select == 1)
			setAsyne();
		else if (login_select == 2) {
			String email = pref.getString("email", "");
			id_text.setText(email);
			coins_text.setText("0");
		}
	}

	// The email is shown at once; the coin text is filled in when the task ends. The email,
	// password and d_key are passed in that order as the task's three parameters.
	public void setAsyne() {
		String email = pref.getString("email", "");
		String password = pref.getString("password", "");
		String phone_info_device = pref.getString("d_key", "");
		id_text.setText(email);
		member_join = new Async_Member_Coin(Act_Banzi_App.this, coins_text);
		member_join.execute(email, password, phone_info_device);
	}

	private void setLogin_check() {
		intent = null;
		new AlertDialog.Builder(Act_Banzi_App.this).setTitle("알림").setMessage("회원가입을 하셔야 이용하실수 있습니다.")
				.setPositiveButton("확인", null).show();

	}

	private void setFirstLogin() {
		member_join_dialog = new First_Login_Dialog(Act_Banzi_App.this, R.style.Info_Dialog, id_text,
				coins_text);
		member_join_dialog.onBackPressed();
		member_join_dialog.show();
	}

	private void setGuest() {
		member_join_dialog = new Member_Regist_Dialog(Act_Banzi_App.this, R.style.Info_Dialog, 2, id_text,
				coins_text);
		member_join_dialog.onBackPressed();
		member_join_dialog.show();
	}

	private void setJoin() {
		member_join_dialog = new Member_Profile_Dialog(Act_Banzi_App.this, R.style.Info_Dialog, id_text,
				coins_text);
		member_join_dialog.onBackPressed();
		member_join_dialog.show();

	}

	// Moves the panel to the main_down margin resource; the next tap runs mainDefault.
	private void mainClick() {
		setAnimation(info_top, main_down, getResources().getInteger(R.integer.main_down));
		mClickable = false;
	}

	private void mainDefault() {
		setAnimation(info_top, main_up, getResources().getInteger(R.integer.main_up));
		mClickable = true;
	}

	// The top margin is set before the animation starts, so the panel's final layout position is
	// the integer resource and the animation plays over it. The listener does nothing.
	private void setAnimation(final RelativeLayout targetRLayout, final Animation ani, final int topMargin) {
		ani.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		ani.startNow();
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) targetRLayout.getLayoutParams();
		param.topMargin = topMargin;
		targetRLayout.setLayoutParams(param);
		targetRLayout.startAnimation(ani);
	}

	// Binds the banner and icon buttons to onclick and gives the on-screen back button the same
	// two-step behaviour as onBackPressed.
	public void setView() {
		stro_title = (ImageView) findViewById(R.id.stro_title);
		stro_banner1 = (Button) findViewById(R.id.stro_banner1);
		stro_banner2 = (Button) findViewById(R.id.stro_banner2);
		stro_banner3 = (Button) findViewById(R.id.stro_banner3);
		icon_1 = (Button) findViewById(R.id.icon_1);
		icon_2 = (Button) findViewById(R.id.icon_2);
		icon_3 = (Button) findViewById(R.id.icon_3);
		icon_4 = (Button) findViewById(R.id.icon_4);
		icon_5 = (Button) findViewById(R.id.icon_5);
		icon_6 = (Button) findViewById(R.id.icon_6);
		// 웹뷰 셋팅
		webview = (WebView) findViewById(R.id.webview);
		stro_banner1.setOnClickListener(onclick);
		stro_banner2.setOnClickListener(onclick);
		stro_banner3.setOnClickListener(onclick);
		icon_1.setOnClickListener(onclick);
		icon_2.setOnClickListener(onclick);
		icon_3.setOnClickListener(onclick);
		icon_4.setOnClickListener(onclick);
		icon_5.setOnClickListener(onclick);
		icon_6.setOnClickListener(onclick);
		back=(Button)findViewById(R.id.back);
		back.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if(homepage){
					webview.setVisibility(View.GONE);
					homepage=false;				
				}else{
					finish();
				}
			}
		});
	}

	// Flipping starts before the animations are set, but the first flip comes only after
	// slideTime, so the fades are in place by then.
	public void setFlipper() {
		flipper = (ViewFlipper) findViewById(R.id.viewflipper);
		flipper.setFlipInterval(slideTime);
		flipper.startFlipping();
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
	}

	// 웹뷰설정
	public void onWebView(WebView webView) {
		webview.getSettings().setGeolocationEnabled(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setLoadsImagesAutomatically(true);
		webview.getSettings().setSavePassword(false);
		webview.getSettings().setSaveFormData(false);
		webview.getSettings().setLightTouchEnabled(true);
		webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webview.getSettings().setSupportMultipleWindows(true);
		webview.setVerticalScrollbarOverlay(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setUseWideViewPort(true); 
		// Hides the on-screen zoom buttons but keeps pinch zoom. Below Honeycomb it gets the
		// controller through reflection and hides its container; otherwise it calls
		// setDisplayZoomControls(false) reflectively. A reflection failure is swallowed, so the
		// buttons simply stay visible.
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	             Class<?> clazz = webview.getClass();
	             Method method;
	             method = clazz.getMethod("getZoomButtonsController");
	             ZoomButtonsController zoom_controll;                        
	             zoom_controll = (ZoomButtonsController) method.invoke(webview);
	             zoom_controll.getContainer().setVisibility(View.GONE);
	          } else {
	              webview.getSettings().getClass().getMethod("setDisplayZoomControls", boolean.class).invoke(webview.getSettings(), false);
	          }
		}
		catch(IllegalArgumentException e){           
        }catch(IllegalAccessException e){           
        }catch(InvocationTargetException e){           
        }catch(NoSuchMethodException e){
        }		
	}

	// 웹뷰 로드
	public void postLoadUrl(String httpurl) {
		// New clients are attached before each load, so a page always opens with the handlers
		// below.
		if (webview != null) {
			webview.setWebViewClient(new BanziWebViewClient());
			webview.setWebChromeClient(new WebViewChromeClient());
			webview.loadUrl(httpurl);
		}

	}

	// 웹뷰클라이언트setWebViewClient
	private class BanziWebViewClient extends WebViewClient {
		//Text 하이퍼링크 처리
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
				// Loads each link in this same WebView and returns true, so no outside browser
				// opens.
				view.loadUrl(url);
				
				return true;
		}
        
		//하드키 처리
		@Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            boolean result = false;
            int keyCode = event.getKeyCode();
 
            // D-pad left and right step back or forward through history when possible. Other keys
            // return false and go to the WebView as usual.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && webview.canGoBack()) {
                webview.goBack();
                result = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && webview.canGoForward()) {
                webview.goForward();
                result = true;
            }
 
            return result;
        }
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}

	// 웹뷰크롬클라이언트
	private class WebViewChromeClient extends WebChromeClient {
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			// Uses the default handling, which creates no new window, even though multiple windows
			// are turned on in onWebView.
			return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
		}
	}

	// Coin request that reuses Async_Member_Join with coins_text; after the task ends it reads the
	// inherited isok and coin fields.
	class Async_Member_Coin extends Async_Member_Join {

		String message;

		public Async_Member_Coin(Context mContext, TextView coins_text) {
			super(mContext, coins_text);
		}

		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Only a NO_ERROR result is handled. An "error" reply resets the id text to "Login"
			// and the coins to 0, then opens the first-login dialog; any other reply shows the
			// returned coin value.
			if (result == NO_ERROR) {
				if (isok.equals("error")) {
					id_text.setText("Login");
					coins_text.setText("0");
					setFirstLogin();
				} else {
					coins_text.setText(coin);
				}
			}
		}

	}
}
