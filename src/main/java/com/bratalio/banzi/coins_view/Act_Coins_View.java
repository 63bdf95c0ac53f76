/*
 * Shows the signed-in member's coin history list under a top info bar with menu buttons. onCreate
 * fills the id label, starts Coins_Http to fetch the history for the stored email, and wires the
 * sliding menu. When the fetch succeeds with rows, setImageView binds the static
 * Async_Coins.coins_item list to the ListView. onResume and every menu tap call setState, which
 * rereads login_select from the "join_info" preferences and, for members, starts Async_Member_Coin
 * to refresh the coin count. The id button is debounced by onclick_check together with a
 * one-second Handler message.
 */
package com.bratalio.banzi.coins_view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratalio.banzi.async.Async_Coins;
import com.bratalio.banzi.async.Async_Member_Join;
import com.bratalio.banzi.async.coins_Item;
import com.bratalio.banzi.coins_charge.Act_Banzi_Coins_Charge;
import com.bratalio.banzi.event.Act_Event;
import com.bratalio.banzi.member.First_Login_Dialog;
import com.bratalio.banzi.member.Member_Profile_Dialog;
import com.bratalio.banzi.member.Member_Regist_Dialog;
import com.bratalio.banzi.notice.Act_Notice;

import java.util.ArrayList;

import kr.co.fennenia.banzicomicbook.R;

public class Act_Coins_View extends Activity {
	Dialog member_join_dialog;
	Button btn_id;
	Button back;
	Button btn_notice;
	Button btn_coins_charge;
	Button btn_coins_view;
	Button btn_event;
	Button btn_sliding;
	Intent intent;
	/**
	 * True while the info bar is in its up position; each btn_sliding tap plays the opposite
	 * animation and flips it.
	 */
	private boolean mClickable = true;
	private Animation main_up, main_down;
	TextView id_text;
	TextView coins_text;
	RelativeLayout info_top;
	Async_Member_Coin member_join;
	// preference
	SharedPreferences pref;
	SharedPreferences.Editor edit;

	TextView coins_view_id;
	ListView coins_list;
	String coins_url;
	Coins_Http async_coins;
	// 로그인분류 최초로그인:0, 회원가입한사용자:1 게스트사용자:2
	int login_select;
	/**
	 * Guards btn_id against repeated taps: set on a tap, cleared by handler one second later, and
	 * cleared again in onResume.
	 */
	boolean onclick_check = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_coins_view);
		setView();
		setAsync();
		setSliding();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rereads the login state each time the screen returns, so the id and coin labels follow
		// whatever the preferences hold at that moment.
		setState();
		onclick_check = false;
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
		main_up = AnimationUtils.loadAnimation(this, R.anim.main_up);
		main_down = AnimationUtils.loadAnimation(this, R.anim.main_down);
	}

	/**
	 * State 0 changes no labels. State 1 reads credentials and sends a network request every time
	 * this runs, which includes every menu tap. State 2 shows the stored email and a zero balance
	 * without any request.
	 */
	public void setState() {
		login_select = 0;
		pref = getSharedPreferences("join_info", MODE_PRIVATE);
		edit = pref.edit();
		login_select = pref.getInt("login_select", 0);

		if (login_select == 0) {
		} else if (login_select == 1) {
			setAsyne();
		} else if (login_select == 2) {
			String email = pref.getString("email", "");
			id_text.setText(email);
			coins_text.setText("0");
		}
	}

	/**
	 * Sends email, password and d_key in that order, with missing keys read as empty strings; the
	 * id label is set at once while the coin label waits for the result.
	 */
	public void setAsyne() {
		String email = pref.getString("email", "");
		String password = pref.getString("password", "");
		String d_key = pref.getString("d_key", "");
		id_text.setText(email);
		member_join = new Async_Member_Coin(Act_Coins_View.this, coins_text);
		member_join.execute(email, password, d_key);
	}

	class Async_Member_Coin extends Async_Member_Join {
		String message;

		public Async_Member_Coin(Context mContext, TextView coins_text) {
			super(mContext, coins_text);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// isok, coin and NO_ERROR come from Async_Member_Join; any result other than NO_ERROR
			// leaves both labels as they were.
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

	public View.OnClickListener onsliding = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Runs before the switch so login_select reflects the current preferences; for a
			// member this also restarts the coin refresh on every tap.
			setState();
			switch (v.getId()) {
			case R.id.btn_notice:
				// Finishing before starting the next screen removes this one from the back stack,
				// so Back from the notice screen does not return here.
				finish();
				intent = new Intent(Act_Coins_View.this, Act_Notice.class);
				startActivity(intent);
				break;
			case R.id.btn_coins_view:

				break;
			case R.id.btn_id:
				if (!onclick_check) {
					onclick_check = true;
					// Message 0 reaches handler after 1000 ms and clears onclick_check, so a
					// second tap within that second is ignored.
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
			case R.id.btn_coins_charge:
				// The charge and event screens open only for login_select 1; first-time users and
				// guests get the sign-up alert instead.
				if (login_select == 1) {
					finish();
					intent = new Intent(Act_Coins_View.this,
							Act_Banzi_Coins_Charge.class);
					startActivity(intent);
				} else {
					setLogin_check();
				}
				break;
			case R.id.btn_event:
				if (login_select == 1) {
					finish();
					intent = new Intent(Act_Coins_View.this, Act_Event.class);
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
	 * Overrides dispatchMessage, so any message, whatever its what value, clears the flag after
	 * normal dispatch.
	 */
	Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			onclick_check = false;
		}
	};
	private void setLogin_check() {
		intent = null;
		new AlertDialog.Builder(this).setTitle("알림")
				.setMessage("회원가입을 하셔야 이용하실수 있습니다.").setPositiveButton("확인", null)
				.show();
	}

	private void setFirstLogin() {
		member_join_dialog = new First_Login_Dialog(this, R.style.Info_Dialog,
				id_text, coins_text);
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

	// 메인 애니메이션
	private void mainClick() {
		setAnimation(info_top, main_down, getResources().getInteger(
				R.integer.main_down));
		mClickable = false;
	}

	private void mainDefault() {
		setAnimation(info_top, main_up, getResources().getInteger(
				R.integer.main_up));
		mClickable = true;
	}

	/**
	 * The top margin is set to its final value before the animation starts, so the bar stays in
	 * its new position when the animation ends. The values come from the main_down and main_up
	 * integer resources, and the listener does nothing.
	 */
	private void setAnimation(RelativeLayout layout, Animation animation,
			int margin) {
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		animation.startNow();
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) layout
				.getLayoutParams();
		param.topMargin = margin;
		layout.setLayoutParams(param);
		layout.startAnimation(animation);
	}

	public void setView() {
		coins_view_id = (TextView) findViewById(R.id.coins_view_id);
		coins_list = (ListView) findViewById(R.id.coin_view_list);
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		set_Id();
	}

	/**
	 * Reads the stored email separately from setState; an absent key shows an empty string.
	 */
	public void set_Id() {
		// preference
		SharedPreferences pref = getSharedPreferences("join_info",
				MODE_PRIVATE);
		String email = pref.getString("email", "");
		coins_view_id.setText(email);
	}

	public void setImageView() {
		CoinsListAdapter sub_adapter = new CoinsListAdapter(this,
				Async_Coins.coins_item);
		coins_list.setAdapter(sub_adapter);
	}

	/**
	 * Wraps the shared list without copying it. Each row reads coins_Item.getData by index: 2 is
	 * the title, 5 the date, 4 the amount, 3 the use flag and 6 a number used for striping.
	 */
	private class CoinsListAdapter extends BaseAdapter {
		ArrayList<coins_Item> item;

		public CoinsListAdapter(Context context, ArrayList<coins_Item> coins_item) {
			item = coins_item;
		}

		@Override
		public int getCount() {
			return item.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			// A row is inflated only when no recycled view is offered; the ViewHolder kept in the
			// tag avoids repeated findViewById calls. Every field is rewritten below, so a
			// recycled row keeps no values from its previous position.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.item_coins_view_list, null);

				viewHolder = new ViewHolder();

				viewHolder.item_coins_bg = (LinearLayout) convertView
						.findViewById(R.id.item_coins_bg);
				viewHolder.item_use = (ImageView) convertView
						.findViewById(R.id.item_use);
				viewHolder.item_title = (TextView) convertView
						.findViewById(R.id.item_title);
				viewHolder.item_date = (TextView) convertView
						.findViewById(R.id.item_date);
				viewHolder.item_coin = (TextView) convertView
						.findViewById(R.id.item_coin);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.item_title.setText(item.get(position).getData(2));
			viewHolder.item_date.setText(item.get(position).getData(5));
			viewHolder.item_coin.setText(item.get(position).getData(4));

			// "O" marks a spending row, drawn red with coin_use_1; any other value counts as a
			// charge, drawn blue with coin_use_2.
			if (item.get(position).getData(3).equals("O")) {
				// 사용
				viewHolder.item_coin.setTextColor(Color.rgb(222, 39, 39));
				viewHolder.item_use.setBackgroundResource(R.drawable.coin_use_1);
			} else {
				// 충전
				viewHolder.item_coin.setTextColor(Color.rgb(14, 93, 175));
				viewHolder.item_use.setBackgroundResource(R.drawable.coin_use_2);
			}

			// The parity of field 6 alternates the row backgrounds: 4 gives coins_view_1 and 7
			// gives coins_view_2. The field must parse as an int, otherwise parseInt throws
			// NumberFormatException.
			if (Integer.parseInt(item.get(position).getData(6)) % 2 == 0) {
				viewHolder.item_coins_bg
						.setBackgroundResource(R.drawable.coins_view_1);
			} else {
				viewHolder.item_coins_bg
						.setBackgroundResource(R.drawable.coins_view_2);
			}

			return convertView;
		}

		private class ViewHolder {
			LinearLayout item_coins_bg;
			ImageView item_use;
			TextView item_title;
			TextView item_date;
			TextView item_coin;
		}

	}

	public void setAsync() {
		SharedPreferences pref = getSharedPreferences("join_info",
				MODE_PRIVATE);
		String email = pref.getString("email", "");

		// The email is URL-encoded so characters such as @ or + survive in the query string; dtype
		// is always A.
		coins_url = "https://smart.server.example/banzi/xml/nbz/member/buy.html?email="
				+ Uri.encode(email) + "&dtype=A";

		async_coins = new Coins_Http(Act_Coins_View.this);
		async_coins.execute(coins_url);
	}

	class Coins_Http extends Async_Coins {

		public Coins_Http(Context mContext) {
			super(mContext);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Only a NO_ERROR result with at least one row attaches the adapter; an empty result
			// leaves the list without an adapter, so no rows appear.
			if (result == NO_ERROR) {
				if (coins_item.size() == 0) {
				} else {
					setImageView();
				}
			}
		}
	}
}
