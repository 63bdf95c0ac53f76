/*
 * Shows a character info dialog with five selector buttons and a close button. onCreate inflates
 * the layout and calls setView, which records the screen size and sends every button tap to
 * onClick. A selector tap swaps the image background to that character's drawable and goes through
 * setParams. setParams first resets all five buttons through setFirstView, then gives only the
 * tapped button its own margin, so exactly one button sits offset at a time. Margins are picked by
 * comparing the measured height with fixed pixel values.
 */
package com.bratalio.banzi.character;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import kr.co.fennenia.banzicomicbook.Act_Banzi_main;
import kr.co.fennenia.banzicomicbook.R;

public class Character_Dialog extends Dialog implements View.OnClickListener {
	public Context context;
	/**
	 * Screen pixel sizes filled in setView; only height is read, by the margin code, and it stays
	 * 0 until onCreate has run.
	 */
	int width;
	int height;
	ImageView dialog_image;
	Button btn_end;
	Button btn_character1;
	Button btn_character2;
	Button btn_character3;
	Button btn_character4;
	Button btn_character5;

	public Character_Dialog(Act_Banzi_main mContext, int theme) {
		super(mContext, theme);
		context = mContext;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_info_character);
		setView();
	}

	@Override
	public void onBackPressed() {
		dismiss();
	};

	@Override
	public boolean onSearchRequested() {
		return true;
	}

	private void setView() {

		// 화면 width height
		DisplayMetrics mMetrics = new DisplayMetrics();
		// Measured from the default display rather than the dialog, so height is the full screen
		// height that the margin branches compare against.
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		width = mMetrics.widthPixels;
		height = mMetrics.heightPixels;

		dialog_image = (ImageView) findViewById(R.id.info_character);
		btn_end = (Button) findViewById(R.id.btn_end);
		btn_character1 = (Button) findViewById(R.id.btn_character1);
		btn_character2 = (Button) findViewById(R.id.btn_character2);
		btn_character3 = (Button) findViewById(R.id.btn_character3);
		btn_character4 = (Button) findViewById(R.id.btn_character4);
		btn_character5 = (Button) findViewById(R.id.btn_character5);

		btn_end.setOnClickListener(this);
		btn_character1.setOnClickListener(this);
		btn_character2.setOnClickListener(this);
		btn_character3.setOnClickListener(this);
		btn_character4.setOnClickListener(this);
		btn_character5.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_end:
			dismiss();
			break;
		case R.id.btn_character1:
			setParams(btn_character1);
			dialog_image.setBackgroundResource(R.drawable.info_character1);
			break;
		case R.id.btn_character2:
			setParams(btn_character2);
			dialog_image.setBackgroundResource(R.drawable.info_character2);

			break;
		case R.id.btn_character3:
			setParams(btn_character3);
			dialog_image.setBackgroundResource(R.drawable.info_character3);

			break;
		case R.id.btn_character4:
			setParams(btn_character4);
			dialog_image.setBackgroundResource(R.drawable.info_character4);

			break;
		case R.id.btn_character5:
			setParams(btn_character5);
			dialog_image.setBackgroundResource(R.drawable.info_character5);
			break;
		}
	}

	/**
	 * Applies one shared LayoutParams instance to all five buttons; any height other than 800, 720
	 * or 1080 falls to the last branch. It runs before every selection, so a button offset by an
	 * earlier tap returns to the common position.
	 */
	public void setFirstView() {
		LinearLayout.LayoutParams params_1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		if (height == 800) {
			params_1.setMargins(1180, 14, 0, 0);
		} else if (height == 720) {
			params_1.setMargins(1180, 4, 0, 0);
		} else if (height == 1080) {
			params_1.setMargins(1770, 6, 0, 0);
		} else {
			params_1.setMargins(718, 2, 0, 0);
		}

		btn_character1.setLayoutParams(params_1);
		btn_character2.setLayoutParams(params_1);
		btn_character3.setLayoutParams(params_1);
		btn_character4.setLayoutParams(params_1);
		btn_character5.setLayoutParams(params_1);
	}

	/**
	 * With height 800, all buttons get left margin 1180 and top 14, then the tapped one gets 1170,
	 * so it sits 10 px further left; at 1080 it moves from 1770 to 1755. A fresh params object is
	 * built because changing the shared one from setFirstView would move all five buttons.
	 */
	public void setParams(Button btn_character) {
		setFirstView();
		LinearLayout.LayoutParams params_1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		if (height == 800) {
			params_1.setMargins(1170, 14, 0, 0);
		} else if (height == 720) {
			params_1.setMargins(1170, 4, 0, 0);
		} else if (height == 1080) {
			params_1.setMargins(1755, 6, 0, 0);
		} else {
			params_1.setMargins(711, 7, 0, 0);
		}
		btn_character.setLayoutParams(params_1);
	}
}
