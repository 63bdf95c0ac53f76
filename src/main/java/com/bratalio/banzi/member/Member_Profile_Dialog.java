/*
 * Shows the signed-in account from the "join_info" preferences and offers either logout or a
 * password-gated move to the profile change dialog. onCreate inflates the layout, and setView
 * binds the views and the preferences editor before setState loads the stored password and the
 * account label. Logout writes the logged-out state and resets both the main screen's static
 * labels and the labels passed in. It then opens the first-login dialog and closes this one.
 */
package com.bratalio.banzi.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import kr.co.fennenia.banzicomicbook.Act_Banzi_main;
import kr.co.fennenia.banzicomicbook.R;

public class Member_Profile_Dialog extends Dialog implements View.OnClickListener {

	public Activity context;

	Button info_btn_close;
	Button info_btn_logout;
	Button info_btn_password_change;

	TextView info_login_id;
	EditText info_login_password;

	Dialog member_join_dialog;

	SharedPreferences pref;
	SharedPreferences.Editor edit;

	String change_password;
	String email;

	TextView id_text;
	TextView coins_text;

	/**
	 * id_text and coins_text are the caller's top-bar labels; they are kept so logout can reset
	 * them and hand them on to the next dialog.
	 */
	public Member_Profile_Dialog(Activity context, int theme, TextView id_text, TextView coins_text) {
		super(context, theme);
		this.context = context;
		this.id_text = id_text;
		this.coins_text = coins_text;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_join_info);

		setView();
	}

	@Override
	public void onBackPressed() {
		this.dismiss();
	}

	@Override
	public boolean onSearchRequested() {
		return true;
	}

	private void setView() {

		info_btn_close = (Button) findViewById(R.id.info_btn_close);
		info_btn_logout = (Button) findViewById(R.id.info_btn_logout);
		info_btn_password_change = (Button) findViewById(R.id.info_btn_password_change);
		info_login_id = (TextView) findViewById(R.id.info_login_id);
		info_login_password = (EditText) findViewById(R.id.info_login_password);

		pref = context.getSharedPreferences("join_info", Activity.MODE_PRIVATE);
		edit = pref.edit();

		info_btn_close.setOnClickListener(this);
		info_btn_logout.setOnClickListener(this);
		info_btn_password_change.setOnClickListener(this);

		setState();
	}

	public void setState() {

		change_password = pref.getString("password", "");

		email = pref.getString("email", "") + " (" + pref.getString("banzi_id", "") + ")";

		info_login_id.setText(email);
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.info_btn_close:
			this.dismiss();
			break;
		case R.id.info_btn_logout:
			setLogout();
			this.dismiss();
			break;
		case R.id.info_btn_password_change:
			setChange();
			break;
		}
	}

	private void setLogout() {
		
		// commit writes to storage before returning, so login_select is already 0 when screens
		// re-read it after this dialog closes.
		edit.putInt("login_select", 0);
		edit.commit();

		Act_Banzi_main.id_text.setText("Login");
		Act_Banzi_main.coins_text.setText("0");
		
		id_text.setText("Login");
		coins_text.setText("0");

		member_join_dialog = new First_Login_Dialog(context, R.style.Info_Dialog, id_text, coins_text);
		member_join_dialog.show();
	}

	private void setChange() {

		// The typed text must exactly equal the password cached by setState when the dialog was
		// built; a mismatch keeps this dialog open and shows an alert.
		if (change_password.equals(info_login_password.getText().toString())) {
			member_join_dialog = new Member_Profile_Change_Dialog(context, R.style.Info_Dialog);
			member_join_dialog.show();
			this.dismiss();
		} else {

			new AlertDialog.Builder(context).setTitle("사용자 정보 입력 오류").setMessage("비밀번호가 일치하지 않습니다.\n확인 후 다시 이용하세요.")
					.setPositiveButton("확인", null).show();
		}
	}
}
