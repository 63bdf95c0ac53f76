/*
 * Notice board screen. onCreate binds the list and back button, starts the notice list request and
 * wires the sliding top bar. onResume and every top-bar tap re-read login_select from the
 * "join_info" preferences to refresh the account label and coins. The list request fills the list
 * view through NoticeListAdapter from Async_Notice.notice_item. Tapping a row requests that
 * notice's detail by its code and opens Act_Notice_View once detail data arrives. The coin, charge
 * and event screens open from here only when login_select is 1.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratalio.banzi.app.Banzi_app;
import com.bratalio.banzi.async.Async_Member_Join;
import com.bratalio.banzi.async.Async_Notice;
import com.bratalio.banzi.async.Async_Notice_View;
import com.bratalio.banzi.async.notice_Item;
import com.bratalio.banzi.coins_charge.Act_Banzi_Coins_Charge;
import com.bratalio.banzi.coins_view.Act_Coins_View;
import com.bratalio.banzi.event.Act_Event;
import com.bratalio.banzi.member.First_Login_Dialog;
import com.bratalio.banzi.member.Member_Profile_Dialog;
import com.bratalio.banzi.member.Member_Regist_Dialog;

import java.util.ArrayList;

import kr.co.fennenia.banzicomicbook.R;

public class Act_Notice extends Activity {

	public TextView id_text, coins_text;

	String notice_url;

	SharedPreferences pref;
	SharedPreferences.Editor edit;

	ListView notice_list;
	Button back;
	Button btn_notice;
	Button btn_id, btn_coins_view, btn_coins_charge, btn_event;

	Button btn_sliding;
	RelativeLayout info_top;
	private Animation main_up, main_down;
	private boolean mClickable = true;

	Intent intent;

	Dialog member_join_dialog;

	/**
	 * Mirrors the stored login_select: 0 opens the first-login dialog, 1 fetches coins with the
	 * stored credentials, and 2 shows the stored email with 0 coins.
	 */
	int login_select;
	/**
	 * Debounce flag for the account button: it is set on a tap and cleared by handler one second
	 * later, or on resume.
	 */
	boolean onclick_check = false;

	Banzi_app app;
	
	Notice_Http async_notice;
	Notice_Http_Detail async_notice_view;


	Async_Member_Coin member_join;
	
	
	/**
	 * Any message clears the flag; the only message sent to this handler is the delayed empty one
	 * from the account button.
	 */
	Handler handler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			onclick_check = false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_notice);
		
		setView();
		setAsync();
		// setSliding binds id_text and coins_text, so setState in onResume, which runs after
		// onCreate, can write to them.
		setSliding();
	}

	@Override
	protected void onResume() {
		super.onResume();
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

	public void setState() {

		// A missing key also reads as 0, the case that leaves the labels untouched here.
		login_select = 0;

		pref = getSharedPreferences("join_info", MODE_PRIVATE);
		edit = pref.edit();

		login_select = pref.getInt("login_select", 0);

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

	public void setAsyne() {

		String email = pref.getString("email", "");
		String password = pref.getString("password", "");
		String phone_info_device = pref.getString("d_key", "");

		id_text.setText(email);
		
		member_join = new Async_Member_Coin(this, coins_text);
		member_join.execute(email, password, phone_info_device);
	}

	private void setLogin_check() {
		intent = null;

		new AlertDialog.Builder(this).setTitle("알림").setMessage("회원가입을 하셔야 이용하실수 있습니다.").setPositiveButton("확인", null).show();
	}

	private void setFirstLogin() {
		// setFirstLogin, setGuest and setJoin each pass this screen's labels so the opened dialog
		// can update the top bar.
		member_join_dialog = new First_Login_Dialog(this, R.style.Info_Dialog, id_text, coins_text);
		member_join_dialog.onBackPressed();
		member_join_dialog.show();
	}

	private void setGuest() {
		member_join_dialog = new Member_Regist_Dialog(this, R.style.Info_Dialog, 2, id_text, coins_text);
		member_join_dialog.onBackPressed();
		member_join_dialog.show();
	}

	private void setJoin() {
		member_join_dialog = new Member_Profile_Dialog(this, R.style.Info_Dialog, id_text, coins_text);
		member_join_dialog.onBackPressed();
		member_join_dialog.show();
	}

	public View.OnClickListener onsliding = new View.OnClickListener() {

		public void onClick(View v) {

			// Re-reading preferences first lets a tap see login changes made by dialogs opened
			// earlier, such as a logout writing 0. With login_select 1 this also starts a coin
			// request.
			setState();

			switch (v.getId()) {
			case R.id.btn_id:

				if (!onclick_check) {

					onclick_check = true;
					// For example, two taps 300 ms apart open one dialog; a tap after 1000 ms,
					// once the message has cleared the flag, opens another.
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
					// For each of the three screens gated on login_select 1, this screen closes
					// and the target opens in its place; any other value shows a sign-up alert
					// instead.
					finish();
					intent = new Intent(Act_Notice.this, Act_Coins_View.class);
					startActivity(intent);
				} else {
					setLogin_check();
				}
				break;
			case R.id.btn_coins_charge:
				if (login_select == 1) {
					finish();
					intent = new Intent(Act_Notice.this, Act_Banzi_Coins_Charge.class);
					startActivity(intent);
				} else {
					setLogin_check();
				}
				break;
			case R.id.btn_event:
				if (login_select == 1) {
					finish();
					intent = new Intent(Act_Notice.this, Act_Event.class);
					startActivity(intent);
				} else {
					setLogin_check();
				}

				break;
			case R.id.btn_sliding:

				// This toggles the bar: with mClickable true a tap plays main_down and sets it
				// false, and the next tap plays main_up and sets it true.
				if (mClickable) {
					mainClick();
				} else {
					mainDefault();
				}

				break;
			}
		}
	};

	private void mainClick() {
		setAnimation(info_top, main_down, getResources().getInteger(R.integer.main_down));
		mClickable = false;
	}

	private void mainDefault() {
		setAnimation(info_top, main_up, getResources().getInteger(R.integer.main_up));
		mClickable = true;
	}

	/**
	 * The new top margin is applied before the animation starts, so the layout's resting position
	 * comes from the margin while the animation only plays over it. The listener callbacks are
	 * empty.
	 */
	private void setAnimation(RelativeLayout layout, Animation animation, int margin) {

		animation.setAnimationListener(new Animation.AnimationListener() {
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
		animation.startNow();

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
		param.topMargin = margin;
		layout.setLayoutParams(param);

		layout.startAnimation(animation);
	}

	
	
	public void setView() {

		app = (Banzi_app) getApplication();
		// Stores this activity on the shared application object.
		app.activity = this;
	
		notice_list = (ListView) findViewById(R.id.notice_list);
		back = (Button) findViewById(R.id.back);

		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void setImageView() {

		// The adapter holds a reference to the static Async_Notice.notice_item list, and row
		// clicks index that same list by position.
		NoticeListAdapter sub_adapter = new NoticeListAdapter(this, Async_Notice.notice_item);
		notice_list.setAdapter(sub_adapter);
		
		notice_list.setOnItemClickListener(notice_listener);
	}

	AdapterView.OnItemClickListener notice_listener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// getData(0) is the notice code; for example, code 15 gives a detail URL ending in
			// "?code=15".
			String code = Async_Notice.notice_item.get(position).getData(0);

			notice_url = "https://api.comicbook.example/banzi/xml/nbz/board/view.html?code=" + code;

			async_notice_view = new Notice_Http_Detail(Act_Notice.this);
			async_notice_view.execute(notice_url);
		}
	};

	public void setAsync() {
		
		notice_url = "https://api.comicbook.example/banzi/xml/nbz/board/list.html";
		
		async_notice = new Notice_Http(this);
		async_notice.execute(notice_url);
		
	}

	class Notice_Http extends Async_Notice {
		public Notice_Http(Context mContext) {
			super(mContext);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// 동작성공
			if (result == NO_ERROR) {

				// An empty list leaves the list view without an adapter, so nothing is shown and
				// row clicks stay unwired.
				if (notice_item.size() != 0) {
					setImageView();
				}
			}
		}
	}

	class Notice_Http_Detail extends Async_Notice_View {
		public Notice_Http_Detail(Context mContext) {
			super(mContext);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// 동작성공
			if (result == NO_ERROR) {

				// The detail screen opens only when detail data came back; a failed or empty reply
				// leaves this screen as it is.
				if (notice_item_view.size() != 0) {
					
					Act_Notice.this.intent = new Intent(Act_Notice.this, Act_Notice_View.class);
					Act_Notice.this.startActivity(Act_Notice.this.intent);
				}
			}
		}
	}

	class Async_Member_Coin extends Async_Member_Join {

		String message;

		public Async_Member_Coin(Context mContext, TextView coins_text) {
			super(mContext, coins_text);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// 동작성공
			if (result == NO_ERROR) {

				// An "error" reply resets the top bar to logged-out and opens the first-login
				// dialog unless this screen is closing. Stored preferences are not changed here.
				// Any other reply shows the fetched coin count.
				if (isok.equals("error")) {
					Act_Notice.this.id_text.setText("Login");
					Act_Notice.this.coins_text.setText("0");
					// A tap that closed this screen also sent this request: a closed screen shows no dialog.
					if (!isFinishing()) {
						setFirstLogin();
					}

				} else {
					Act_Notice.this.coins_text.setText(coin);
				}
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		
	}

	private class NoticeListAdapter extends BaseAdapter {

		ArrayList<notice_Item> item;

		public NoticeListAdapter(Context context, ArrayList<notice_Item> notice_Item) {

			item = notice_Item;
		}

		public int getCount() {

			return item.size();
		}

		/**
		 * These return null and 0 for every position; the row click listener reads
		 * Async_Notice.notice_item by position instead.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * When the list recycles a row, its convertView and ViewHolder are reused, so findViewById
		 * runs only for newly inflated rows.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;

			if (convertView == null) {

				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.item_notice_list, null);

				viewHolder = new ViewHolder();

				viewHolder.item_notice_bg = (LinearLayout) convertView.findViewById(R.id.item_notice_bg);
				viewHolder.item_notice_new = (ImageView) convertView.findViewById(R.id.item_notice_new);
				viewHolder.item_title = (TextView) convertView.findViewById(R.id.item_title);
				viewHolder.item_date = (TextView) convertView.findViewById(R.id.item_date);

				convertView.setTag(viewHolder);
			}

			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The notice_Item fields used are 1 for the title, 3 for the date, 2 for the new flag,
			// and 4 for a number whose parity picks the background.
			viewHolder.item_title.setText(item.get(position).getData(1));
			viewHolder.item_date.setText(item.get(position).getData(3));

			// Only the exact string "0" hides the new marker; any other value shows it.
			if (item.get(position).getData(2).equals("0")) {
				viewHolder.item_notice_new.setVisibility(View.GONE);
			} else {
				viewHolder.item_notice_new.setVisibility(View.VISIBLE);
			}

			// Field 4 must parse as an integer, or parseInt throws NumberFormatException. For
			// example, 4 selects selector_a and 7 selects selector_b.
			if (Integer.parseInt(item.get(position).getData(4)) % 2 == 0) {
				viewHolder.item_notice_bg.setBackgroundResource(R.drawable.notice_list_selector_a);
			} else {
				viewHolder.item_notice_bg.setBackgroundResource(R.drawable.notice_list_selector_b);
			}

			return convertView;
		}

		private class ViewHolder {

			public LinearLayout item_notice_bg;
			public ImageView item_notice_new;
			public TextView item_title;
			public TextView item_date;
		}
	}
}
