/*
 * Shows the chapter list of one cartoon theme held in the static Act_Cartoon.cartoon_theme_detail,
 * opens a chapter in Act_WebView, and buys single chapters or the whole set with coins. onCreate
 * builds the header and list from that shared list, and onResume reads the login state from the
 * "join_info" preferences, refreshing the coin count for members. A confirmed purchase runs
 * buy_detail or buy_Set_detail. On an "ok" result, setinfo_detail fetches the chapter list again
 * and swaps it into the static list, so setHide and the adapter redraw the purchase state.
 * Cartoon_info_detail writes parsed XML values straight into this activity's String fields, which
 * the callbacks then read.
 */
package com.bratalio.banzi.cartoon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.bratalio.banzi.async.Async_Join;
import com.bratalio.banzi.async.Async_Member_Join;
import com.bratalio.banzi.async.Buy_Set_detail;
import com.bratalio.banzi.async.Buy_detail;
import com.bratalio.banzi.async.cartoon_Theme_detail;
import com.bratalio.banzi.coins_charge.Act_Banzi_Coins_Charge;
import com.bratalio.banzi.coins_view.Act_Coins_View;
import com.bratalio.banzi.event.Act_Event;
import com.bratalio.banzi.member.First_Login_Dialog;
import com.bratalio.banzi.member.Member_Profile_Dialog;
import com.bratalio.banzi.member.Member_Regist_Dialog;
import com.bratalio.banzi.notice.Act_Notice;
import com.bratalio.util.Act_WebView;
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
import java.util.ArrayList;

import kr.co.fennenia.banzicomicbook.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Act_Cartoon_Detail extends Activity {
	
	Banzi_app app;
	//코인 조회
	String isok, msg, code, email, dkey, coin, name, use, 
	cartoon_detail_count, imgcode, imgidx, themelist;
	/**
	 * login_select is reloaded from preferences by setState: 1 unlocks setAsyne, the coin screens
	 * and purchases, while 0 and 2 only choose which dialog btn_id opens.
	 */
	int login_select, cartoon_count;
	LinearLayout set_cartoon_coins;
	//SharedPreferences
	SharedPreferences pref;
	SharedPreferences.Editor edit;
	Intent intent;
	ImageView image_border_01;
	// 대상디텔
	TextView cartoon_detail_title, detail_list_title, set_chapter, set_coin;
	Button cartoon_set_coin, back;
	ListView lin_chapter_list;
	CartoonListAdapter sub_adapter;	
	
	//sliding 변수
		private Animation main_up = null;
		private Animation main_down = null;
		/**
		 * True while the info panel sits in its default position, so the next btn_sliding tap runs
		 * mainClick; false makes it run mainDefault.
		 */
		private boolean mClickable = true; 
		RelativeLayout info_top;
		Button btn_coins_charge, btn_coins_view, btn_event, btn_id, btn_notice , btn_sliding;
		TextView id_text, coins_text;
		
		//비동기 돌때 연타방지
		boolean onclick_check = false;
		Dialog member_join_dialog;
		//비동기 코인조회
		Async_Member_Coin member_join;
		//비동기 코인구매
		buy_detail buy_detail;
		buy_Set_detail buy_set_detail;
		//리스트 정보 수정
		Cartoon_info_detail cartoon_info_detail;
		
		/**
		 * Row index parsed from the clicked coin button's tag; kept in a field so the confirm
		 * dialog's callback reads the same row later.
		 */
		int tag;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.act_cartoon_detail);
			
			// setView reads get(0) of Act_Cartoon.cartoon_theme_detail, so that list must hold at
			// least one entry before this activity starts.
			setView();
			
			setSliding();
	}
		//세션 유지
		@Override
		protected void onResume() {
			super.onResume();

			// Re-reading preferences here picks up a login or registration made on another screen,
			// and clearing onclick_check lets btn_id work again even if the delayed reset message
			// never ran.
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
		 * login_select is reset first so the branch below reflects only what preferences hold now;
		 * a missing key reads as 0, which leaves the header untouched.
		 */
		public void setState() {
			//Login_select 초기화
			login_select = 0;
						
			//set Shared
			pref = getSharedPreferences("join_info", MODE_PRIVATE);
			edit = pref.edit();
			
			//set login_select
			email = pref.getString("email","");
			login_select = pref.getInt("login_select",0);
			
			//서버연결(로그인여부)
			if(login_select == 0){
			}else if (login_select == 1){
				// Only members (1) trigger a server request; guests (2) just show the stored email
				// with a coin count of "0".
				setAsyne();
			}else if(login_select == 2){
				String email = pref.getString("email","");
				id_text.setText(email);
				coins_text.setText("0");
			}
		}
		
		/**
		 * Also sets the email and dkey fields that the purchase callbacks send later, so a
		 * purchase needs this to have run at least once.
		 */
		public void setAsyne() {
			email = pref.getString("email","");
			String password = pref.getString("password","");
			dkey = pref.getString("d_key", "");
			
			id_text.setText(email);
			// Async_Member_Coin receives coins_text and, on success, writes the server's coin
			// value into it.
			member_join = new Async_Member_Coin(Act_Cartoon_Detail.this, coins_text);
			member_join.execute(email, password, dkey);
		}
		
		//비로그인유저 제어
		private void setLogin_check() {
			// Clears any pending intent and only shows a notice; nothing is started for users who
			// are not members.
			intent = null;

			new AlertDialog.Builder(Act_Cartoon_Detail.this)
					   .setTitle("알림")
					   .setMessage("회원가입을 하셔야 이용하실수 있습니다.")
					   .setPositiveButton("확인", null)
					   .show();
		}

		//처음실행유저 제어
		private void setFirstLogin() {
			member_join_dialog = new First_Login_Dialog(Act_Cartoon_Detail.this, R.style.Info_Dialog, id_text, coins_text);
			member_join_dialog.onBackPressed();
			member_join_dialog.show();
		}
		
		//비회원 제어
		private void setGuest() {
			member_join_dialog = new Member_Regist_Dialog(Act_Cartoon_Detail.this, R.style.Info_Dialog, 2, id_text, coins_text);
			member_join_dialog.onBackPressed();
			member_join_dialog.show();
		}
		
		//회원 제어
		private void setJoin() {
			member_join_dialog = new Member_Profile_Dialog(Act_Cartoon_Detail.this, R.style.Info_Dialog, id_text, coins_text);
			member_join_dialog.onBackPressed();
			member_join_dialog.show();
		}
		
		//슬라이딩 바
		private void mainClick() {
			// The panel's top margin comes from R.integer.main_down, and clearing mClickable makes
			// the next tap call mainDefault.
			setAnimation(info_top, main_down, getResources().getInteger(R.integer.main_down));
			mClickable = false;
		}
		private void mainDefault() {
			setAnimation(info_top, main_up, getResources().getInteger(R.integer.main_up));
			mClickable = true;
		}
		
		/**
		 * The top margin is changed at once through the layout params, and the animation then
		 * plays over the new position; the attached listener does nothing.
		 */
		private void setAnimation(RelativeLayout relative, Animation ani, int num) {
			ani.setAnimationListener(new Animation.AnimationListener() {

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
			
			ani.startNow();
			ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) relative.getLayoutParams();
			param.topMargin = num;
			relative.setLayoutParams(param);
			relative.startAnimation(ani);
		}
		
		//온클릭리스너
		public View.OnClickListener onsliding = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setState runs on every tap so the branches use the current login_select; for
				// members it also starts another coin refresh.
				setState();
				switch (v.getId()) {
				case R.id.btn_notice:
					intent = new Intent(Act_Cartoon_Detail.this,Act_Notice.class);
					startActivity(intent);
					break;
				case R.id.btn_id:
					// onclick_check blocks repeated btn_id taps, and the delayed message below
					// clears it after 1000 ms, so only one profile dialog opens per second.
					if(!onclick_check){
						onclick_check = true;
						handler.sendEmptyMessageDelayed(0, 1000);
						if(login_select == 0){
							setFirstLogin();
						}else if (login_select == 2){
							setGuest();
						}else if (login_select == 1){
							setJoin();
						}
					}
					break;
				case R.id.btn_coins_charge:
					if(login_select == 1){
						intent = new Intent(Act_Cartoon_Detail.this,Act_Banzi_Coins_Charge.class);
						startActivity(intent);
					}else{
						setLogin_check();
					}
					break;
				case R.id.btn_coins_view:
					if(login_select == 1){
						intent = new Intent(Act_Cartoon_Detail.this,Act_Coins_View.class);
						startActivity(intent);
					}else{
						setLogin_check();
					}
					break;
				case R.id.btn_event:
					if(login_select == 1){
						intent = new Intent(Act_Cartoon_Detail.this,Act_Event.class);
						startActivity(intent);
					}else{
						setLogin_check();
					}
					break;
				case R.id.btn_sliding:
					if(mClickable) {
						mainClick();
					}else{
						mainDefault();
					}
					break;
				}
			}
		};
		//연타 방지용 핸들러
		Handler handler = new Handler(){
		@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
			onclick_check = false;
			}
		};
		/**
		 * Title and list heading both come from getData(6) of the first entry, and the chapter
		 * range uses the list size, e.g. 12 entries give "chapter.1~12".
		 */
		public void setView() {
			set_cartoon_coins = (LinearLayout) findViewById(R.id.set_cartoon_coins);
			cartoon_detail_title = (TextView) findViewById(R.id.cartoon_detail_title);
			image_border_01 = (ImageView) findViewById(R.id.image_border_01);
			detail_list_title = (TextView) findViewById(R.id.detail_list_title);
			set_chapter = (TextView) findViewById(R.id.set_chapter);
			set_coin = (TextView) findViewById(R.id.set_coin);
			cartoon_set_coin = (Button) findViewById(R.id.cartoon_set_coin);
			lin_chapter_list = (ListView) findViewById(R.id.lin_chapter_list);
			
			cartoon_detail_title.setText(Act_Cartoon.cartoon_theme_detail.get(0).getData(6));
			detail_list_title.setText(Act_Cartoon.cartoon_theme_detail.get(0).getData(6));
			set_chapter.setText("chapter."+"1~"+Act_Cartoon.cartoon_theme_detail.size());
			cartoon_set_coin.setOnClickListener(onclick);
			
			try {
					// set_list_photo ignores its position argument and always loads entry 0's
					// image.
					set_list_photo(0, image_border_01);
				} catch (IOException e) {
					image_border_01 = null;
				}
			
			setHide();
			setAdapter();
			//홈(뒤로가기)
			back = (Button)findViewById(R.id.back);
			back.setOnClickListener(new Button.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			// The set price text comes from the "setcoin" extra of the starting intent.
			set_coin.setText(getIntent().getStringExtra("setcoin"));
		}
		//셋본데 유무판별
		public void setHide(){
			for (int i = 0; i < Act_Cartoon.cartoon_theme_detail.size(); i++) {
				if (Integer.parseInt(Act_Cartoon.cartoon_theme_detail.get(i).getData(2)) > 0) {
					if(Act_Cartoon.cartoon_theme_detail.get(i).getData(3).equals("0")){
						set_cartoon_coins.setVisibility(View.VISIBLE);
						break;
					}else{
						set_cartoon_coins.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
		
		//테마디테일 포토정보
		public void set_list_photo(int position, ImageView detail_contents_img) throws IOException {
			
			ImageRepository.INSTANCE.setImageBitmap(Act_Cartoon.cartoon_theme_detail.get(0).getData(7),detail_contents_img);
		}
		
		//어댑터 추가
		public void setAdapter() {
			sub_adapter = new CartoonListAdapter(Act_Cartoon_Detail.this,
					Act_Cartoon.cartoon_theme_detail);
			lin_chapter_list.setAdapter(sub_adapter);
			
			lin_chapter_list.setOnItemClickListener(on_item);
		}
		
		//서브 대상 클릭 이벤트
		AdapterView.OnItemClickListener on_item = new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// A row with getData(2) at or below zero opens directly. Otherwise getData(3)
				// equal to "0" blocks it with a notice, and any other value opens it. The theme
				// parameter is getData(8) parsed as an int, so "007" is sent as 7, and the chapter
				// is getData(0) as it stands.
				if(Integer.parseInt((Act_Cartoon.cartoon_theme_detail.get(position).getData(2))) > 0){
					if(Act_Cartoon.cartoon_theme_detail.get(position).getData(3).equals("0")){
						new AlertDialog.Builder(Act_Cartoon_Detail.this)
							   .setTitle("알림")
							   .setMessage("콘텐츠를 구입하지 않았습니다.\n구입 후 사용해 주세요.")
							   .setPositiveButton("확인", null)
							   .show();
					}else{
						Intent intent = new Intent(Act_Cartoon_Detail.this, Act_WebView.class);
						intent.putExtra("url", "http://smart.banzi.example/banzi/xml/nbz/contents/web_cartoon.php?theme="
								+ Integer.parseInt(Act_Cartoon.cartoon_theme_detail.get(position).getData(8))
								+ "&chapter="
								+Act_Cartoon.cartoon_theme_detail.get(position).getData(0));
						startActivity(intent);
					}
				}else{
					Intent intent = new Intent(Act_Cartoon_Detail.this, Act_WebView.class);
					intent.putExtra("url", "http://smart.banzi.example/banzi/xml/nbz/contents/web_cartoon.php?theme="
							+ Integer.parseInt(Act_Cartoon.cartoon_theme_detail.get(position).getData(8))
							+ "&chapter="
							+Act_Cartoon.cartoon_theme_detail.get(position).getData(0));
					startActivity(intent);
				}
			}
		};
		
		//어댑터 클래스
		private class CartoonListAdapter extends BaseAdapter {
			/**
			 * The constructor stores nothing; all data comes from the static list.
			 */
			public CartoonListAdapter(
					Context context,
					ArrayList<cartoon_Theme_detail> notice_Item) {
			}

			@Override
			public int getCount() {

				return Act_Cartoon.cartoon_theme_detail.size();
			}

			@Override
			public Object getItem(int position) {
				// The click handler indexes the static list by position only, so these
				// placeholders are not consulted there.
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				ViewHolder viewHolder = null;
				// Views are inflated once and their children cached in a ViewHolder tag; recycled
				// rows reuse it, so every field below must be set again for the new position.
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(
							R.layout.item_cartoon_list, null);

					viewHolder = new ViewHolder();
					viewHolder.set_list_coins = (LinearLayout)convertView.findViewById(R.id.set_list_coins);
					viewHolder.item_cartoon_bg = (LinearLayout) convertView
							.findViewById(R.id.item_cartoon_bg);
					viewHolder.cartoon_border = (ImageView) convertView
							.findViewById(R.id.cartoon_border);
					viewHolder.image_border_01 = (ImageView) convertView
							.findViewById(R.id.image_border_01);
					viewHolder.item_title = (TextView) convertView
							.findViewById(R.id.detail_list_title);
					viewHolder.item_content1 = (TextView) convertView
							.findViewById(R.id.set_chapter);
					viewHolder.item_content2 = (TextView) convertView
							.findViewById(R.id.set_chapter_title);
					viewHolder.chapter_coin = (TextView) convertView
							.findViewById(R.id.chapter_coin);
					viewHolder.cartoon_set_coin = (Button) convertView
							.findViewById(R.id.cartoon_set_coin);

					convertView.setTag(viewHolder);
				} else {

					viewHolder = (ViewHolder) convertView.getTag();
				}
			// 텍스트 지정
				viewHolder.item_title.setText(Act_Cartoon.cartoon_theme_detail.get(position).getData(6));
				viewHolder.item_content1.setText("chapter."+Act_Cartoon.cartoon_theme_detail.get(position).getData(4));
				viewHolder.item_content2.setText(Act_Cartoon.cartoon_theme_detail.get(position).getData(1));
				viewHolder.chapter_coin.setText(Act_Cartoon.cartoon_theme_detail.get(position).getData(2));
			// 배경지정
				if (Integer.parseInt(Act_Cartoon.cartoon_theme_detail.get(position).getData(4)) % 2 == 0) {
					viewHolder.cartoon_border.setBackgroundResource(R.drawable.cartoon_border_02);
					viewHolder.item_cartoon_bg.setBackgroundResource(R.drawable.chapter_list_2);
				} else {
					viewHolder.cartoon_border.setBackgroundResource(R.drawable.cartoon_border_03);
					viewHolder.item_cartoon_bg.setBackgroundResource(R.drawable.chapter_list_1);
				}

				// 리스트 일러스트
				try {
					list_photo(position, viewHolder.image_border_01);
				} catch (IOException e) {
					viewHolder.image_border_01 = null;
				}
				//코인 구매 영역 표시 여부
				if (Act_Cartoon.cartoon_theme_detail.get(position).getData(2).equals("0")) {
					if(viewHolder.set_list_coins.getVisibility() != View.INVISIBLE){
						viewHolder.set_list_coins.setVisibility(View.INVISIBLE);
					}
				}else if(Act_Cartoon.cartoon_theme_detail.get(position).getData(3).equals("1")){
					if(viewHolder.set_list_coins.getVisibility() != View.INVISIBLE){
						viewHolder.set_list_coins.setVisibility(View.INVISIBLE);
					}
				}else{
					if(viewHolder.set_list_coins.getVisibility() != View.VISIBLE){
						viewHolder.set_list_coins.setVisibility(View.VISIBLE);
					}
				}
			//자식, 부모뷰 포커스 해체
				viewHolder.cartoon_set_coin.setTag(""+ position);
				viewHolder.cartoon_set_coin.setFocusable(false);
				viewHolder.cartoon_set_coin.setOnClickListener(on_coin);
				return convertView;
			}
		}
		//SET 아이템 구매
		public View.OnClickListener onclick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only members reach the dialog, and that is the only path where setAsyne has
				// filled email and dkey. The set purchase sends getData(5) of the first entry.
				switch (v.getId()) {
				case R.id.cartoon_set_coin:
					if(login_select == 1){
						new AlertDialog.Builder(Act_Cartoon_Detail.this)
						.setTitle("코인사용")
						.setMessage(Act_Cartoon.cartoon_theme_detail.get(0).getData(6)+"SET 아이템을 코인으로 구매 하시겠습니까?")
						.setPositiveButton("확인",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									buy_set_detail = new buy_Set_detail(Act_Cartoon_Detail.this);
									buy_set_detail.execute(email, dkey, Act_Cartoon.cartoon_theme_detail.get(0).getData(5));
								}
							})
						.setNegativeButton("아니오",null)
						.show();	
					}else{
						setLogin_check();
					}
				}
			}
		};
		//개별 아이템 구매 (태그에 리스트 위치)
		public View.OnClickListener on_coin = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(login_select == 1){
					// The tag was written by getView as the row's position, e.g. "3" selects entry
					// 3.
					tag = Integer.parseInt(v.getTag().toString());
					new AlertDialog.Builder(Act_Cartoon_Detail.this)
					.setTitle("코인사용")
					.setMessage(Act_Cartoon.cartoon_theme_detail.get(tag).getData(1)
							+" 아이템을 코인으로 구매하시겠습니까? 개별 아이템 구매코인은 set 아이템 구매에 중복되지 않습니다.")
					.setPositiveButton("확인",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// A single-chapter purchase sends the row's getData(5) and
								// getData(9) after email and dkey.
								buy_detail = new buy_detail(Act_Cartoon_Detail.this);
								buy_detail.execute(email, dkey,
										Act_Cartoon.cartoon_theme_detail.get(tag).getData(5),
										Act_Cartoon.cartoon_theme_detail.get(tag).getData(9));
							}
						})
					.setNegativeButton("취소",null)
					.show();
				}else{
					setLogin_check();
				}
			}
		};
		//테마디테일 포토정보
		public void list_photo(int position, ImageView list_photo) throws IOException {
			
			// The thumbnail file name joins getData(8) parsed as an int with getData(4) and an
			// underscore, e.g. "012" and "3" give 12_3.
			ImageRepository.INSTANCE.setImageBitmap(
					"http://smart.banzi.example/banzi/contents/nbz/thumbnail/CT_S_"
					+ Integer.parseInt(Act_Cartoon.cartoon_theme_detail.get(position).getData(8))
							+ "_"
							+ Act_Cartoon.cartoon_theme_detail.get(position).getData(4)
							+ ".png", list_photo);
		}
		
		private class ViewHolder {
			LinearLayout item_cartoon_bg;
			ImageView cartoon_border, image_border_01;
			TextView item_title, item_content1, item_content2, chapter_coin;
			Button cartoon_set_coin;
			LinearLayout set_list_coins;
		}
		
		//비동기 코인 조회
		class Async_Member_Coin extends Async_Member_Join {
			String message;

			public Async_Member_Coin(Context mContext, TextView coins_text) {
				super(mContext, coins_text);
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				
				if (result == NO_ERROR) {
					if(isok.equals("error")){
						Act_Cartoon_Detail.this.id_text.setText("Login");
						Act_Cartoon_Detail.this.coins_text.setText("0");
						setFirstLogin();
					}else{
						Act_Cartoon_Detail.this.coins_text.setText(coin);
					}
				} 
			}
		}
		
		class buy_detail extends Buy_detail{
			String message;
			
			public buy_detail(Context mContext) {
				super(mContext);
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);

				// Only a result of exactly 1 counts as success. Other results show nothing, and a
				// non-"ok" isok shows msg.
				final int SUCCESS = 1;

				if (result == SUCCESS) {
					if(isok.equals("ok")){
						//새로운 코인 세팅
						Act_Cartoon_Detail.this.coins_text.setText(coin);
						
						// The purchase changed ownership on the server, so the chapter list is
						// fetched again to update the lock state.
						setinfo_detail();
					}else{
						new AlertDialog.Builder(Act_Cartoon_Detail.this)
							.setMessage(msg)
							.setPositiveButton("확인", null)
							.show();
					}
				}
			}
		}
		
		class buy_Set_detail extends Buy_Set_detail{
			String message;
			
			public buy_Set_detail(Context mContext) {
				super(mContext);
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);

				final int SUCCESS = 1;

				if (result == SUCCESS) {
					if(isok.equals("ok")){
						//새로운 코인 세팅
						Act_Cartoon_Detail.this.coins_text.setText(coin);
						
						setinfo_detail();
					}else{
						new AlertDialog.Builder(Act_Cartoon_Detail.this)
							.setMessage(msg)
							.setPositiveButton("확인", null)
							.show();
					}
				} 
			}
		}
		
		/**
		 * Uses the Act_Cartoon.cartoon_theme entry at Act_Cartoon.buy_code, with values trimmed.
		 * The execute arguments must keep this order: doInBackground reads params[0] to params[5]
		 * as email, dkey, theme, name, image path and image index, and copies params[2] to
		 * params[5] into every parsed chapter.
		 */
		public void setinfo_detail() {
			// 정보 수정 어싱크
			String cartoon_url = "http://smart.banzi.example/banzi/contents/nbz/thumbnail/comic_book_";
			String name = Act_Cartoon.cartoon_theme.get(Act_Cartoon.buy_code).getData(2).trim();
			String theme = Act_Cartoon.cartoon_theme.get(Act_Cartoon.buy_code).getData(0).trim();
			String img = cartoon_url + Act_Cartoon.cartoon_theme.get(Act_Cartoon.buy_code).getData(1).trim() + ".png";
			String img_index = Act_Cartoon.cartoon_theme.get(Act_Cartoon.buy_code).getData(1).trim();
			cartoon_info_detail = new Cartoon_info_detail(Act_Cartoon_Detail.this);
			cartoon_info_detail.execute(email, dkey, theme, name, img, img_index);
		}
		
		class Cartoon_info_detail extends Async_Join {
			String message;
			// 목록은 다 받은 뒤 성공했을 때만 화면 스레드에서 바꾼다 (리스트뷰가 비거나 덜 받은 목록을 그리지 않도록)
			ArrayList<cartoon_Theme_detail> detail;

			public Cartoon_info_detail(Context mContext) {
				super(mContext);
			}

			/**
			 * Posts a form with email, dkey, a fixed dtype of A and theme, then parses the XML
			 * reply. Each known start tag stores its text in the matching activity field. Each
			 * </list> end appends one cartoon_Theme_detail built from the latest values and a
			 * running count as a string, so three list blocks get "1", "2" and "3". Values are not
			 * reset between blocks, so a tag missing from one block keeps the previous block's
			 * value.
			 */
			@Override
			protected Integer doInBackground(String... params) {

				String url_string = "https://smart.banzi.example/banzi/xml/nbz/contents/chapter_cartoon.html";
				
				int eventType;

				// Sets a JVM-wide property, so it affects every later HttpURLConnection in the
				// process, not only this one.
				System.setProperty("http.keepAlive", "false");

				URL url = null;
				HttpURLConnection http = null;
				OutputStreamWriter OutStream = null;
				PrintWriter writer = null;
				XmlPullParserFactory factory = null;
				XmlPullParser xpp = null;
				InputStream in = null;

				detail = new ArrayList<cartoon_Theme_detail>();
				try {
					url = new URL(url_string);

					http = (HttpURLConnection) url.openConnection();

					http.setDefaultUseCaches(false);
					http.setDoOutput(true);
					http.setDoInput(true);
					http.setRequestMethod("POST");
					http.setRequestProperty("Connection", "Keep-Alive");
					http.setRequestProperty("content-type",
							"application/x-www-form-urlencoded;charset=UTF-8");

					StringBuffer buffer = new StringBuffer();

					// Each value is URL-encoded as UTF-8 to match the declared content type;
					// String.valueOf turns a null parameter into the text "null".
					buffer.append("email").append("=").append(URLEncoder.encode(String.valueOf(params[0]), "UTF-8"))
							.append("&");
					buffer.append("dkey").append("=").append(URLEncoder.encode(String.valueOf(params[1]), "UTF-8"))
							.append("&");
					buffer.append("dtype").append("=").append("A").append("&");
					buffer.append("theme").append("=").append(URLEncoder.encode(String.valueOf(params[2]), "UTF-8"));

					OutStream = new OutputStreamWriter(http.getOutputStream());

					writer = new PrintWriter(OutStream);
					writer.write(buffer.toString());
					// The body must be flushed before getInputStream, because reading the response
					// ends the request.
					writer.flush();

					factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					xpp = factory.newPullParser();

					in = http.getInputStream();
					xpp.setInput(in, "utf-8");

					int count = 0;
					eventType = xpp.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {

						case XmlPullParser.START_TAG:
							String tag = xpp.getName();
							// These are separate ifs, not else-ifs, but each tag name matches at
							// most one. nextText moves the parser to the element's end tag.
							if (tag.equals("isok")) {
								Act_Cartoon_Detail.this.isok = xpp.nextText();
							}
							if (tag.equals("msg")) {
								Act_Cartoon_Detail.this.msg = xpp.nextText();
							}
							if (tag.equals("code")) {
								Act_Cartoon_Detail.this.code = xpp.nextText();
							}
							if (tag.equals("imgcode")) {
								Act_Cartoon_Detail.this.imgcode = xpp.nextText();
							}
							if (tag.equals("name")) {
								Act_Cartoon_Detail.this.name = xpp.nextText();
							}
							if (tag.equals("coin")) {
								Act_Cartoon_Detail.this.coin = xpp.nextText();
							}
							if (tag.equals("purchase")) {
								Act_Cartoon_Detail.this.use = xpp.nextText();
							}

							break;

						case XmlPullParser.END_TAG:
							String end_tag = xpp.getName();
							if (end_tag.equals("list")) {

								count = count + 1;
								Act_Cartoon_Detail.this.cartoon_detail_count = count + "";

								detail.add(new cartoon_Theme_detail(Act_Cartoon_Detail.this.imgcode,
										Act_Cartoon_Detail.this.name, Act_Cartoon_Detail.this.coin, Act_Cartoon_Detail.this.use,
										Act_Cartoon_Detail.this.cartoon_detail_count, params[2], params[3], params[4], params[5],
										Act_Cartoon_Detail.this.code));
							}
						}
						eventType = xpp.next();
					}
				} catch (MalformedURLException e) {

					// Every failure returns ERROR, so onPostExecute shows the connection notice
					// and the partly filled detail list is never published.
					return ERROR;
				} catch (ProtocolException e) {

					return ERROR;
				} catch (IOException e) {

					return ERROR;
				} catch (XmlPullParserException e) {

					return ERROR;
				} finally {
					// Runs on both the success and error paths, so the connection is always
					// released before returning.
					if (http != null) {
						http.disconnect();
					}
				}
				return NO_ERROR;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);

				if (result == NO_ERROR) {

					// Only an "ok" reply replaces the shared list; setHide and
					// notifyDataSetChanged then redraw the set button and row coin areas from it.
					if (Act_Cartoon_Detail.this.isok.equals("ok")) {
						Act_Cartoon.cartoon_theme_detail = detail;

						new AlertDialog.Builder(Act_Cartoon_Detail.this)
						.setTitle("콘텐츠 구매")
						.setMessage("콘텐츠 구매를 완료하였습니다.")
						.setPositiveButton("확인", null).show();
						setHide();
						Act_Cartoon_Detail.this.sub_adapter.notifyDataSetChanged();
					}else {
						new AlertDialog.Builder(Act_Cartoon_Detail.this)
								.setMessage(Act_Cartoon_Detail.this.msg)
								.setPositiveButton("확인", null).show();
					}
				} else {
					// Reached for any ERROR from doInBackground, including malformed XML, and not
					// only for a missing connection.
					new AlertDialog.Builder(Act_Cartoon_Detail.this)
							.setMessage("인터넷이 연결되지 않았습니다.\n확인 후 다시 이용하세요.")
							.setPositiveButton("확인", null).show();
				}
			}
		}
}
