/*
 * Main menu screen: it sends the push token, starts a version check, registers a connectivity
 * receiver, wires the menu buttons and then reads the login state from the "join_info"
 * preferences. login_select drives everything: 0 shows the first-login dialog, 1 fetches the
 * member's coins asynchronously, and 2 shows the stored guest email with 0 coins. Every click
 * re-reads that state and the "link" preference, and the menu acts only when link is "in". The
 * nested async subclasses write their results back into this activity's fields and into the static
 * id_text and coins_text labels, which the dialogs also receive.
 */
package kr.co.fennenia.banzicomicbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.bratalio.banzi.app.Banzi_app;
import com.bratalio.banzi.async.Async_Main_Evevt;
import com.bratalio.banzi.async.Async_Member_Join;
import com.bratalio.banzi.async.Async_Push;
import com.bratalio.banzi.async.Async_Version;
import com.bratalio.banzi.cartoon.Act_Cartoon;
import com.bratalio.banzi.character.Character_Dialog;
import com.bratalio.banzi.coins_charge.Act_Banzi_Coins_Charge;
import com.bratalio.banzi.coins_view.Act_Coins_View;
import com.bratalio.banzi.event.Act_Event;
import com.bratalio.banzi.link_app.Act_Banzi_App;
import com.bratalio.banzi.member.First_Login_Dialog;
import com.bratalio.banzi.member.Main_Event_Dialog;
import com.bratalio.banzi.member.Member_Profile_Dialog;
import com.bratalio.banzi.member.Member_Regist_Dialog;
import com.bratalio.banzi.move_cartoon.Act_Move_Cartoon;
import com.bratalio.banzi.notice.Act_Notice;
import com.bratalio.util.ConnReceiver;

public class Act_Banzi_main extends Activity {
	Intent					intent;
	Button 					btn_notice,
							btn_id,
							btn_coins_view,
							btn_coins_charge,
							btn_event,
							btn_move_cartoon,
							btn_cartoon,
							btn_banzi_app,
							btn_character1,
							btn_character2,
							btn_character3,
							btn_character4,
							btn_character5,
							btn_banzi_character;
	/**
	 * Set true by the ID and character buttons and cleared by handler one second later, or by
	 * onResume, so a second tap within that second opens no second dialog.
	 */
	boolean					onclick_check = false;
	final String 			CONNECTIVITY_ACTION="android.net.conn.CONNECTIVITY_CHANGE";
	Async_Push				async_push;
	BroadcastReceiver 		receiver;
	public static TextView 	id_text, coins_text; 		// login_lyaout / 로그인한 계정, 로그인 하지 않았을경우 Login 출력
	Dialog 					member_join_dialog;
	ImageView				dialog_image;
	int 					login_select; 				// 로그인 상태 (0: 초기, 1: 회원, 2: GUEST)
	/**
	 * coin, bonuscoin, pay and image are filled from the event response; link is assigned only
	 * inside the click listener, so it is null until the first click.
	 */
	String 					image, link,
							coin, bonuscoin, pay;
	Banzi_app 				app;
	Version_Check			async_version;
	Dialog					update_dialog;
	/**
	 * Parsed from the manifest versionName; it stays 0 if the package lookup fails, so any server
	 * version above 0 then triggers the update dialog.
	 */
	float 					version;
	Async_Member_Coin		member_join;
	Async_Main_Regist_Evevt	async_main_event;
	SharedPreferences 		pref;
	SharedPreferences.Editor edit;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_banzi_main);
		setView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-reading the state here refreshes the ID and coin labels after returning from other
		// screens, and clearing onclick_check re-enables the guarded buttons.
		setState();
		onclick_check = false;
		Banzi_app.BANZI_EVENT_RE = 0;
	}

	public void setLink() {
		// Reached only when link is not "in"; the alert shows only for "out", which is also the
		// default when the preference is missing.
		if(link.equals("out")) {
			intent = null;
			new AlertDialog.Builder(this).setTitle("알림")
			.setMessage("인터넷이 연결되지 않았습니다.\n확인 후 다시 이용하세요.")
			.setPositiveButton("확인", null)
			.show();
		}
	}
	
	/**
	 * Re-reads "join_info" on every call and keeps edit for later writes; login state 0 leaves the
	 * labels untouched, so they keep whatever the layout or a dialog put there.
	 */
	public void setState() {
		app = (Banzi_app) getApplication();
		/** 로그인 상태 확인( 초기상태 / 로그인상태 / GUEST로그인 상태) **/
		login_select = 0;
		/** 프리퍼런스에 저장된 회원 정보를 받아옴 **/
		pref = getSharedPreferences("join_info", MODE_PRIVATE);
		edit = pref.edit();
		login_select = pref.getInt("login_select", 0);
		if(login_select != 0) { /** login_select 가 0이 아닌경우 **/
			if(login_select == 1) { /** login_select 가 1이면 ( 로그인 상태일때) **/
				// Member labels are filled asynchronously; guests get their stored email and a
				// fixed coin count of 0.
				setAsyne();
			} else if(login_select == 2) { /** login_select 가 2이면 ( GUEST 로그인 상태일때) **/
				String email	= pref.getString("email", ""); /** email 정보를 id_text 에 출력 **/
				id_text.setText(email);
				coins_text.setText("0");
			}
		}
	}
	
	public void setAsyne() { /** 회원정보 비동기 통신 (회원 : 아이디 / 코인) **/
		String email			= pref.getString("email", ""); /** email, password, d_key REG ID 를 가져옴 **/
		String password 		= pref.getString("password", "");
		String phone_info_device= pref.getString("d_key", "");
		id_text.setText(email); /** 아이디 세팅 **/
		// The coin label is handed to the task, and onPostExecute below either shows the returned
		// coin or resets the labels to the logged-out look.
		member_join = new Async_Member_Coin(this, coins_text);
		member_join.execute(email, password, phone_info_device);
	}
	
	private void setEvent() {
		// Called only when the event response says "true"; the dialog gets the login state, the
		// event image and the stored email.
		member_join_dialog = new Main_Event_Dialog(Act_Banzi_main.this, R.style.Info_Dialog, login_select, image, pref.getString("email", ""));
		member_join_dialog.show();
	}
	
	public void setVerCheck() {
		async_version = new Version_Check(Act_Banzi_main.this);
		async_version.execute();
	}
	
	/**
	 * Order matters: id_text and coins_text must be bound before setState writes to them, and
	 * setEventCoin reads the login_select that setState has just loaded.
	 */
	public void setView() {
		/** Push Token 비동기통신 Async_ Push **/
		String regId = GCMRegistrar.getRegistrationId(this);
		async_push = new Async_Push(Act_Banzi_main.this);
		async_push.execute(regId);
		// 매니패스트 파일에서 versionName을 읽어서 버전을 체크한다
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// For example, "1.2" gives 1.2f, which Version_Check compares against the server
			// value; "1.10" parses as 1.1 and so counts as lower than "1.2".
			version = Float.parseFloat(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {}
		// 버전 체크 비동기 통신
		setVerCheck();
		
		IntentFilter intentFilter = new IntentFilter(CONNECTIVITY_ACTION);
		receiver = new ConnReceiver(this);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(receiver, intentFilter);
		
		/** 버튼 id값 세팅 **/
		btn_notice			= (Button) findViewById(R.id.btn_notice);
		btn_id				= (Button) findViewById(R.id.btn_id);
		btn_coins_view		= (Button) findViewById(R.id.btn_coins_view);
		btn_coins_charge	= (Button) findViewById(R.id.btn_coins_charge);
		btn_event			= (Button) findViewById(R.id.btn_event);
		btn_move_cartoon	= (Button) findViewById(R.id.btn_move_cartoon);
		btn_cartoon			= (Button) findViewById(R.id.btn_cartoon);
		btn_banzi_app		= (Button) findViewById(R.id.btn_banzi_app);
		btn_banzi_character = (Button) findViewById(R.id.btn_banzi_character);
		id_text				= (TextView) findViewById(R.id.id_text);
		coins_text			= (TextView) findViewById(R.id.coins_text);
		/** 버튼의 리스너 등록 **/
		btn_notice.setOnClickListener(onclick);
		btn_id.setOnClickListener(onclick);
		btn_coins_view.setOnClickListener(onclick);
		btn_coins_charge.setOnClickListener(onclick);
		btn_event.setOnClickListener(onclick);
		btn_move_cartoon.setOnClickListener(onclick);
		btn_cartoon.setOnClickListener(onclick);
		btn_banzi_app.setOnClickListener(onclick);
		btn_banzi_character.setOnClickListener(onclick);
		/** 로그인 상태 확인 메소드 **/
		setState();
		/** 이벤트 메소드 실행 **/
		setEventCoin();
	}
	
	/**
	 * Members and guests fetch event data that sets the coin prices in Banzi_app; first-time users
	 * get the login dialog instead, and no event request is made for them.
	 */
	public void setEventCoin() {
		if(login_select != 0) { /** 로그인이 0이 아니면 (회원 / GUEST 로그인일때) **/
			async_main_event = new Async_Main_Regist_Evevt(Act_Banzi_main.this); /** 이벤트 페이지 / 비동기통신 통신 (Async_Main_Event) **/
			async_main_event.execute("http://smart.comicbook.example/banzi/xml/nbz/member/event.html");
		} else {
			setFirstLogin();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
	/** 버튼 클릭 리스너 **/
	public View.OnClickListener onclick = new View.OnClickListener() {
		public void onClick(View v) {
			// Runs first so each decision below uses the latest stored login state; for a member
			// this also starts a new coin request on every click.
			setState();
			// Defaults to "out" when absent, so no screen opens until "in" has been stored.
			link = pref.getString("link", "out");
			// Cleared first so that cases which start no activity, such as the guarded buttons and
			// the members-only alerts, launch nothing below.
			intent = null;
			if(link.equals("in")) {
				switch(v.getId()) {
				case R.id.btn_notice: // 공지사항
					intent = new Intent(Act_Banzi_main.this, Act_Notice.class);
					break;
					
				case R.id.btn_id: // Login / ID
					// Taps within one second of the first are ignored until the delayed message 0
					// reaches handler and clears the flag.
					if(!onclick_check) {
						onclick_check = true;
						handler.sendEmptyMessageDelayed(0, 1000);
						intent = null;
						if(login_select == 0) { //login_select 가 0일경우( 로그인메소드)
							setFirstLogin();
						} else if(login_select == 2) {
							setGuest();
						} else if(login_select == 1) {
							setJoin();
						}
					}
					break;
					
				case R.id.btn_coins_view: // 내 코인 / 회원 전용
					// Guests (2) and first-time users (0) get the sign-up alert instead.
					if(login_select == 1) { // 로그인 한 상태면 이용가능
						intent = new Intent(Act_Banzi_main.this, Act_Coins_View.class);
					} else {
						setLogin_check();
					}
					break;
					
				case R.id.btn_coins_charge : // 코인 충전하기 / 회원 전용
					if(login_select == 1) { // 로그인 한 상태면 이용가능
						intent = new Intent(Act_Banzi_main.this, Act_Banzi_Coins_Charge.class);
					} else {
						setLogin_check();
					}
					break;
					
				case R.id.btn_event: // 이벤트
					if(login_select == 1) { // 로그인 한 상태면 이용가능
						intent = new Intent(Act_Banzi_main.this, Act_Event.class);
					} else {
						setLogin_check();
					}
					break;
					
				case R.id.btn_move_cartoon: // 무빙 카툰
					intent = new Intent(Act_Banzi_main.this, Act_Move_Cartoon.class);
					break;
					
				case R.id.btn_cartoon: // 만화
					intent = new Intent(Act_Banzi_main.this, Act_Cartoon.class);
					break;
					
				case R.id.btn_banzi_app: // 반지 콘텐츠
					intent = new Intent(Act_Banzi_main.this, Act_Banzi_App.class);
					break;
					
				case R.id.btn_banzi_character: // 반지 캐릭터
					if(!onclick_check) {
						onclick_check = true;
						handler.sendEmptyMessageDelayed(0, 1000);
						intent = null;
						setCharacter();
					}
					break;
				}
				if(intent != null) { // 인텐트에 담겨진 엑티비티가 있을경우 실행
					startActivity(intent);
				}
			} else {
				setLink();
			}
		}
	};
	
	private void setLogin_check() {
		intent = null;
		new AlertDialog.Builder(this).setTitle("알림")
		.setMessage("회원가입을 하셔야 이용하실수 있습니다.")
		.setPositiveButton("확인", null)
		.show();
	}
	
	/** 초기 로그인 팝업 **/
	private void setFirstLogin() { // 로그인 값 팝업창
		member_join_dialog = new First_Login_Dialog(Act_Banzi_main.this, R.style.Info_Dialog, id_text, coins_text);
		member_join_dialog.onBackPressed();
		member_join_dialog.show();
	}
	
	/** Guest 계정 로그인 프로필 **/
	private void setGuest() { // GUEST 계정 팝업
		member_join_dialog = new Member_Regist_Dialog(Act_Banzi_main.this, R.style.Info_Dialog, 2, id_text, coins_text);
		member_join_dialog.onBackPressed();
		member_join_dialog.show();
	}
	
	/** 반지 캐릭터 팝업 **/
	private void setCharacter() {
		member_join_dialog = new Character_Dialog(Act_Banzi_main.this, R.style.Info_Dialog);
		member_join_dialog.onBackPressed();
		member_join_dialog.show();
	}
	
	private void setJoin() {
		member_join_dialog = new Member_Profile_Dialog(Act_Banzi_main.this, R.style.Info_Dialog, id_text, coins_text);
		member_join_dialog.onBackPressed();
		member_join_dialog.show();
	}

	/**
	 * Copies the latest event's coin, bonus and pay values into the Banzi_app application object;
	 * they are null if no event response has arrived yet.
	 */
	public void setChargeCoin() {
		app.setCoin(coin);
		app.setBonusCoin(bonuscoin);
		app.setPay(pay);
	}
	
	/**
	 * Async_Main_Regist_Evevt 이벤트 비동기 통신
	 * Async_Main_Event 를 상속함
	 */
	class Async_Main_Regist_Evevt extends Async_Main_Evevt {
		public Async_Main_Regist_Evevt(Context mContext) {
			super(mContext);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// event and the event_ fields come from Async_Main_Evevt; for any result other than
			// NO_ERROR nothing is stored.
			if(result == NO_ERROR) {
				// Both branches store coin, bonus and pay; only "true" also keeps the image and
				// shows the event dialog.
				if(event.equals("true")) { /** event 값이 true일경우 **/
					Act_Banzi_main.this.coin = event_coin;
					Act_Banzi_main.this.bonuscoin = event_bonuscoin;
					Act_Banzi_main.this.pay = event_pay;
					Act_Banzi_main.this.image = event_image;
					setChargeCoin();
					setEvent();
				} else { 	/** event 값이 false일경우(이벤트 없음) **/
					Act_Banzi_main.this.coin = event_coin;
					Act_Banzi_main.this.bonuscoin = event_bonuscoin;
					Act_Banzi_main.this.pay = event_pay;
					setChargeCoin();
				}
			}
		}
	}

	/**
	 * 회원 정보 비동기 통신 (회원 : 아이디 / 코인)
	 * Async_Member_Join를 상속함
	 */
	class Async_Member_Coin extends Async_Member_Join {
		String message;
		public Async_Member_Coin(Context mContext, TextView coins_text) {
			super(mContext, coins_text);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(result == NO_ERROR) {
				// An isok of "error" resets both labels to "Login" and "0" and reopens the
				// first-login dialog; any other value shows coin.
				if(isok.equals("error")) {
					Act_Banzi_main.id_text.setText("Login");
					Act_Banzi_main.coins_text.setText("0");
					setFirstLogin(); 	/** 초기 로그인 상태 회원가입 팝업 **/
				} else {
					Act_Banzi_main.coins_text.setText(coin);
				}
			}
		}
	}
	
	public class Version_Check extends Async_Version {
		public Version_Check(Context mContext) {
			super(mContext);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			float data_float = Float.parseFloat(data);
			// The server version string data is compared numerically; for example, installed 1.0
			// against "1.1" shows the dialog, while an equal or lower value shows nothing.
			if(Act_Banzi_main.this.version < data_float) { // 버전이 현재 버전보다 높을경우 
				Act_Banzi_main.this.update_dialog = new AlertDialog.Builder(Act_Banzi_main.this)
				.setTitle("버전 정보")
				.setMessage("스토어에 업데이트 파일이 있습니다.")
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					finish();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kr.co.fennenia.banzicomicbook"));
					try {
						startActivity(intent);
					} catch(ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), "웹 브라우저가 없습니다.\n" +
						"웹 브라우저 설치후 다시 시도하세요", Toast.LENGTH_SHORT).show();
					}
				}
			    }).show();
			    // Cancelling, for example with the back key, shows the dialog again, so the only
			    // way out is the confirm button.
			    Act_Banzi_main.this.update_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Act_Banzi_main.this.update_dialog.show();
					}
				});
			}
		}
	}
	
	/** 핸들러를 이용해서 아이디,캐릭터 버튼에 대해 2번 클릭 방지 **/
	Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			onclick_check = false;
		}
	};
}
