/*
 * Shows one notice (title, content and date from item 0 of Async_Notice_View.notice_item_view)
 * under a sliding top panel of account buttons. setState reads login_select from the "join_info"
 * preferences on every resume and every panel tap. Value 1 starts an Async_Member_Coin request
 * that fills the coin text, 2 shows the stored email with 0 coins, and 0 leaves the panel as laid
 * out. The coin-view, coin-charge and event buttons open their screens only for login_select 1 and
 * show an alert otherwise. The id button opens a dialog chosen by login_select.
 */
package com.bratalio.banzi.notice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.bratalio.banzi.async.Async_Member_Join;
import com.bratalio.banzi.async.Async_Notice_View;
import com.bratalio.banzi.coins_charge.Act_Banzi_Coins_Charge;
import com.bratalio.banzi.coins_view.Act_Coins_View;
import com.bratalio.banzi.event.Act_Event;
import com.bratalio.banzi.member.First_Login_Dialog;
import com.bratalio.banzi.member.Member_Profile_Dialog;
import com.bratalio.banzi.member.Member_Regist_Dialog;

import kr.co.fennenia.banzicomicbook.R;

public class Act_Notice_View extends Activity {
	Button back;
	Banzi_app app;
	TextView notice_title, notice_contant, notice_date;

	// 슬라이딩
	private boolean mClickable = true;
	private Animation main_up, main_down;
	RelativeLayout info_top;
	Button btn_notice, btn_id, btn_coins_view, btn_coins_charge, btn_event,
			btn_sliding;
	TextView id_text, coins_text;
	Intent intent;
	SharedPreferences pref;
	SharedPreferences.Editor edit;
	int login_select;
	Async_Member_Coin member_join;
	Dialog member_join_dialog;
	/**
	 * Set by an id-button tap and cleared by handler about 1000 ms later or by onResume, so taps
	 * within that second open at most one dialog.
	 */
	boolean onclick_check = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_notice_view);
		setView();
		setSliding();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setState();
		onclick_check = false;
	}

	public View.OnClickListener onsliding = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Re-reading preferences here makes the branches below use the current stored state;
			// for login_select 1 it also starts a fresh coin request on every tap.
			setState();
			switch (v.getId()) {
			case R.id.btn_id:
				if (!onclick_check) {
					onclick_check = true;
					handler.sendEmptyMessageDelayed(0, 1000);
					// 0 opens First_Login_Dialog, 2 opens Member_Regist_Dialog with mode 2, 1
					// opens Member_Profile_Dialog; any other stored value opens nothing but still
					// arms the one-second lock.
					if (login_select == 0)
						setFirstLogin();
					else if (login_select == 2)
						setGuest();
					else if (login_select == 1)
						setJoin();
				}
				break;

			case R.id.btn_coins_view:
				if (login_select == 1) {
					// Finishes this screen and app.activity before starting the target screen; the
					// same sequence repeats for the charge and event buttons.
					finish();
					app.activity.finish();
					intent = new Intent(Act_Notice_View.this,
							Act_Coins_View.class);
					startActivity(intent);
				} else {
					setLogin_check();
				}
				break;

			case R.id.btn_coins_charge:
				if (login_select == 1) {
					finish();
					app.activity.finish();
					intent = new Intent(Act_Notice_View.this,
							Act_Banzi_Coins_Charge.class);
					startActivity(intent);
				} else {
					setLogin_check();
				}
				break;

			case R.id.btn_event:
				if (login_select == 1) {
					finish();
					app.activity.finish();
					intent = new Intent(Act_Notice_View.this, Act_Event.class);
					startActivity(intent);
				} else {
					setLogin_check();
				}
				break;

			// mClickable true means the panel is in its up position: the first tap plays main_down
			// and clears it, the next plays main_up and sets it again.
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
	 * Every dispatched message clears the tap lock; the only message sent is the delayed 0 from
	 * the id button.
	 */
	Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			onclick_check = false;
		}
	};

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

		// btn_notice shares the listener, but the switch has no case for its id, so a tap on it
		// only runs setState.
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
		login_select = 0;
		pref = getSharedPreferences("join_info", MODE_PRIVATE);
		edit = pref.edit();
		// Missing key yields 0, the logged-out state.
		login_select = pref.getInt("login_select", 0);
		if (login_select != 0) {
			if (login_select == 1)
				setAsyne();
			else if (login_select == 2) {
				String email = pref.getString("email", "");
				id_text.setText(email);
				coins_text.setText("0");
			}
		}
	}

	/**
	 * Sends stored email, password and d_key in that order, each defaulting to an empty string;
	 * the email shows at once, while the coin text waits for onPostExecute.
	 */
	public void setAsyne() {
		String email = pref.getString("email", "");
		String password = pref.getString("password", "");
		String d_key = pref.getString("d_key", "");
		id_text.setText(email);
		member_join = new Async_Member_Coin(this, coins_text);
		member_join.execute(email, password, d_key);
	}

	private void setLogin_check() {
		intent = null;
		new AlertDialog.Builder(this).setTitle("알림")
				.setMessage("회원가입을 하셔야 이용하실수 있습니다.")
				.setPositiveButton("확인", null).show();
	}

	private void setFirstLogin() {
		member_join_dialog = new First_Login_Dialog(this,
				R.style.Info_Dialog, id_text, coins_text);
		member_join_dialog.onBackPressed();
		member_join_dialog.show();
	}

	private void setGuest() {
		member_join_dialog = new Member_Regist_Dialog(this,
				R.style.Info_Dialog, 2, id_text, coins_text);
		member_join_dialog.onBackPressed();
		member_join_dialog.show();
	}

	private void setJoin() {
		member_join_dialog = new Member_Profile_Dialog(this,
				R.style.Info_Dialog, id_text, coins_text);
		member_join_dialog.onBackPressed();
		member_join_dialog.show();
	}


	private void mainClick() {

		// The margin comes from an integer resource, so the panel's end positions are set in
		// resources, not here.
		setAnimation(info_top, main_down, getResources().getInteger(R.integer.main_down));
		mClickable = false;
	}

	private void mainDefault() {
		setAnimation(info_top, main_up, getResources().getInteger(R.integer.main_up));
		mClickable = true;
	}

	private void setAnimation(RelativeLayout view, Animation ani,
			int margin) {

		ani.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});

		// The view's top margin jumps to its final value before the animation plays, so the layout
		// holds the new position once the animation ends; the listener callbacks do nothing.
		ani.startNow();
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		param.topMargin = margin;
		view.setLayoutParams(param);
		view.startAnimation(ani);

	}

	public void setView() {
		app = (Banzi_app) getApplication();
		notice_title = (TextView) findViewById(R.id.notice_title);
		notice_date = (TextView) findViewById(R.id.notice_date);
		notice_contant = (TextView) findViewById(R.id.notice_contant);
		// Indices 0, 1 and 2 of item 0 supply title, content and date, so the static list must
		// hold at least one item before this screen starts.
		notice_title.setText(Async_Notice_View.notice_item_view.get(0)
				.getData(0));
		notice_contant.setText(Async_Notice_View.notice_item_view.get(0)
				.getData(1));
		notice_date.setText(Async_Notice_View.notice_item_view.get(0).getData(
				2));
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Reuses the member request only to read the coin balance, then updates this screen's panel
	 * through the outer instance.
	 */
	class Async_Member_Coin extends Async_Member_Join {
		String message;

		public Async_Member_Coin(Context mContext, TextView coins_text) {
			super(mContext, coins_text);
		}

		/**
		 * Only result 1 updates the panel. When isok is "error", the panel resets to the
		 * logged-out view and the first-login dialog opens, unless this screen is closing.
		 * Otherwise it shows the returned coin value.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(result==NO_ERROR){
				if(isok.equals("error")){
					Act_Notice_View.this.id_text.setText("Login");
					Act_Notice_View.this.coins_text.setText("0");
					// A tap that closed this screen also sent this request: a closed screen shows no dialog.
					if (!isFinishing()) {
						setFirstLogin();
					}
				}else{
					Act_Notice_View.this.coins_text.setText(coin);
				}
			}

		}
	}
}
