/*
 * Runs one of two flows chosen by layout_state: value 2 shows the guest layout with member and
 * login choices, and any other value shows the registration greeting and starts a member join
 * request with the stored email, password and d_key. Both flows copy the stored email into the
 * main screen's static label and the caller's label. Closing or confirming starts an event
 * request. Its callback stores the returned coin, bonus coin and pay values in the application
 * object and, when the event flag is "true", opens the event dialog.
 */
package com.bratalio.banzi.member;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratalio.banzi.app.Banzi_app;
import com.bratalio.banzi.async.Async_Guest_Join;
import com.bratalio.banzi.async.Async_Main_Evevt;
import com.bratalio.banzi.async.Async_Member_Join;

import kr.co.fennenia.banzicomicbook.Act_Banzi_main;
import kr.co.fennenia.banzicomicbook.R;

public class Member_Regist_Dialog extends Dialog implements View.OnClickListener {

	public Activity context;

	Button info_btn_member;
	Button info_btn_login;
	Button info_btn_confirm;
	Button info_btn_close;

	TextView id_text;
	TextView login_id;

	TextView coins_text;
	TextView guest_id;

	Dialog member_join_dialog;

	SharedPreferences pref;
	SharedPreferences.Editor edit;

	int login_select;

	String email;
	String password;

	Banzi_app app;
	String coin, bonuscoin, pay;

	String phone_info_device;

	int layout_state = 0;
	LinearLayout join_title;
	String image;

	Async_Member_Join member_join;
	Async_Guest_Join guest_join;
	Async_Main_Regist_Evevt async_main_event;

	/**
	 * layout_state picks the layout in onCreate and, for the non-guest layout, the title
	 * background: 0 and 1 choose different drawables, and other values leave the layout's own.
	 */
	public Member_Regist_Dialog(Activity context, int theme, int layout_state, TextView id_text, TextView coins_text) {
		super(context, theme);
		this.context = context;
		this.layout_state = layout_state;
		this.id_text = id_text;
		this.coins_text = coins_text;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (layout_state == 2) {
			setContentView(R.layout.dialog_join_guest);
			setGuestView();
		} else {
			setContentView(R.layout.dialog_join_regist);
			setView();
		}
		// app is read only by setChargeCoin, which runs from the event request callback after
		// onCreate has returned, so assigning it after the view setup is enough.
		app = (Banzi_app) context.getApplication();
	}

	public void setAsyne() {
		member_join = new Async_Member_Join(context, coins_text);
		member_join.execute(email, password, phone_info_device);
	}

	public void setGuestAsyne() {
		guest_join = new Async_Guest_Join(context, coins_text);
		guest_join.execute(email, password, phone_info_device);
	}

	/**
	 * The empty override ignores the back key, so this dialog closes only through its buttons.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onSearchRequested() {
		return true;
	}

	private void setGuestView() {
		guest_id = (TextView) findViewById(R.id.guest_id);
		info_btn_member = (Button) findViewById(R.id.info_btn_member);
		info_btn_login = (Button) findViewById(R.id.info_btn_login);
		info_btn_close = (Button) findViewById(R.id.info_btn_close);
		info_btn_confirm = (Button) findViewById(R.id.info_btn_confirm);

		// The guest flow only reads preferences and never writes them, so no editor is taken here.
		pref = context.getSharedPreferences("join_info", Activity.MODE_PRIVATE);

		info_btn_member.setOnClickListener(this);
		info_btn_login.setOnClickListener(this);
		info_btn_close.setOnClickListener(this);
		info_btn_confirm.setOnClickListener(this);

		setGuestState();
	}

	private void setView() {

		info_btn_close = (Button) findViewById(R.id.info_btn_close);
		info_btn_confirm = (Button) findViewById(R.id.info_btn_confirm);
		login_id = (TextView) findViewById(R.id.login_id);

		join_title = (LinearLayout) findViewById(R.id.join_title);

		pref = context.getSharedPreferences("join_info", Activity.MODE_PRIVATE);

		info_btn_close.setOnClickListener(this);
		info_btn_confirm.setOnClickListener(this);

		setState();
	}

	public void setState() {

		// login_select is this dialog's own field, handed to the event dialog in setEvent; the
		// stored preference is not changed.
		login_select = 1;

		email = pref.getString("email", "");
		password = pref.getString("password", "");

		phone_info_device = pref.getString("d_key", "");

		login_id.setText(email + "님 반갑습니다.");
		Act_Banzi_main.id_text.setText(email);
		id_text.setText(email);

		if (layout_state == 0) {
			join_title.setBackgroundResource(R.drawable.join_title);
		} else if (layout_state == 1) {
			join_title.setBackgroundResource(R.drawable.first_login_title);
		}

		// The join request starts last, so email, password and phone_info_device are already
		// loaded from preferences.
		setAsyne();
	}

	public void setGuestState() {

		login_select = 0;

		email = pref.getString("email", "");

		guest_id.setText(email + "님 반갑습니다.");

		Act_Banzi_main.id_text.setText(email);
		Act_Banzi_main.coins_text.setText("0");
		
		id_text.setText(email);
		// The guest state shows 0 coins locally and sends no request.
		coins_text.setText("0");

	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.info_btn_close:

			// The request outlives this dialog, which is dismissed right after. Its callback uses
			// the activity context, not this dialog's views, to show any event dialog.
			async_main_event = new Async_Main_Regist_Evevt(context);
			async_main_event.execute("https://api.comicbook.example/banzi/xml/nbz/member/event.html");

			this.dismiss();
			break;
		case R.id.info_btn_member:
			setJoin();
			this.dismiss();
			break;
		case R.id.info_btn_login:

			setLogin();
			this.dismiss();
			break;
		case R.id.info_btn_confirm:
			
			async_main_event = new Async_Main_Regist_Evevt(context);
			async_main_event.execute("https://api.comicbook.example/banzi/xml/nbz/member/event.html");
			
			this.dismiss();
			break;
		}
	}

	private void setJoin() {
		member_join_dialog = new Member_Join_Dialog(context, R.style.Info_Dialog, id_text, coins_text);
		member_join_dialog.show();
	}

	private void setLogin() {
		member_join_dialog = new Member_Login_Dialog(context, R.style.Info_Dialog, id_text, coins_text);
		member_join_dialog.show();
	}

	private void setEvent() {

		member_join_dialog = new Main_Event_Dialog(context, R.style.Info_Dialog, login_select, image, email);
		member_join_dialog.show();
	}

	public void setChargeCoin() {
		app.setCoin(coin);
		app.setBonusCoin(bonuscoin);
		app.setPay(pay);
	}

	class Async_Main_Regist_Evevt extends Async_Main_Evevt {
		public Async_Main_Regist_Evevt(Context mContext) {
			super(mContext);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// 동작성공
			if (result == NO_ERROR) {
				// Both branches push coin, bonus coin and pay to the application. Only the "true"
				// branch also takes the image and shows the event dialog, so image stays unset
				// otherwise.
				if (event.equals("true")) {
					Member_Regist_Dialog.this.coin = event_coin;
					Member_Regist_Dialog.this.bonuscoin = event_bonuscoin;
					Member_Regist_Dialog.this.pay = event_pay;
					Member_Regist_Dialog.this.image = event_image;

					setChargeCoin();
					setEvent();

				} else {
					Member_Regist_Dialog.this.coin = event_coin;
					Member_Regist_Dialog.this.bonuscoin = event_bonuscoin;
					Member_Regist_Dialog.this.pay = event_pay;
					setChargeCoin();
				}
			}
		}
	}

}
