/*
 * Shows a grid of comic-book thumbnails with a slide-down account panel above it. Each resume
 * reads the saved login mode from the "join_info" preferences. A member's coins are refreshed
 * first by Async_Member_Coin, which then starts Cartoon_info; a guest goes straight to
 * Cartoon_info. Cartoon_info posts to the theme list endpoint, parses its XML entries and, on
 * success, swaps the static cartoon_theme list and calls setReImage to build rows of five tiles.
 * Tapping a tile, or a one-time event hook, runs Cartoon_info_detail, which fills the static
 * cartoon_theme_detail list and opens Act_Cartoon_Detail; both parsers write shared outer fields
 * such as isok and msg that their onPostExecute reads afterwards.
 */
package com.bratalio.banzi.cartoon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratalio.banzi.app.Banzi_app;
import com.bratalio.banzi.async.Async_Join;
import com.bratalio.banzi.async.Async_Member_Join;
import com.bratalio.banzi.async.cartoon_Theme;
import com.bratalio.banzi.async.cartoon_Theme_detail;
import com.bratalio.banzi.coins_charge.Act_Banzi_Coins_Charge;
import com.bratalio.banzi.coins_view.Act_Coins_View;
import com.bratalio.banzi.event.Act_Event;
import com.bratalio.banzi.member.First_Login_Dialog;
import com.bratalio.banzi.member.Member_Profile_Dialog;
import com.bratalio.banzi.member.Member_Regist_Dialog;
import com.bratalio.banzi.notice.Act_Notice;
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

public class Act_Cartoon extends Activity {
	Button back;
	Button btn_sliding, btn_notice, btn_id, btn_coins_view, btn_coins_charge, btn_event;
	LinearLayout theme;
	
	/**
	 * Static list of theme entries, replaced as a whole only by a successful Cartoon_info run.
	 * Tile tags and buy_code hold indexes into it, so they stay valid only while the list is the
	 * one setReImage drew from.
	 */
	public static ArrayList<cartoon_Theme> cartoon_theme;
	Cartoon_info cartoon_info;
	/**
	 * Thumbnail URL prefix chosen in setView by screen height; list_photo appends an entry's
	 * trimmed image index and ".png".
	 */
	String cartoon_url;
	int cartoon_count;
	
	/**
	 * Reassigned to a fresh list at the start of every detail fetch and filled on the background
	 * thread.
	 */
	public static ArrayList<cartoon_Theme_detail> cartoon_theme_detail;
	Cartoon_info_detail cartoon_info_detail;
	/**
	 * Text form of the 1-based position of the chapter being parsed, copied into each detail
	 * entry.
	 */
	String cartoon_detail_count;
	
	// Animation
	private boolean mClickable = true;
	private Animation main_down;
	private Animation main_up;
	Async_Member_Coin member_join;
	Dialog member_join_dialog;
	RelativeLayout info_top;
	TextView id_text, coins_text;
	Intent intent;
	
	// 데이터
	SharedPreferences pref;
	SharedPreferences.Editor edit;
	String email, dkey;
	// 로그인 판별을 위한 변수
	int login_select;
	
	// Join 관련
	String coin, isok, msg, themelist, imgidx, name, use, setcoin, imgcode, code;
	/**
	 * Debounce for btn_id. It is set on tap and cleared by handler after 1000 ms, and again on
	 * every resume.
	 */
	boolean onclick_check = false;
	/**
	 * Index into cartoon_theme of the most recently chosen book, set by a tile tap or by an event
	 * search.
	 */
	public static int buy_code;
	Banzi_app app;
	
	/**
	 * Lets at most one event book open for the lifetime of this instance.
	 */
	private boolean isFirstComic = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_cartoon);
		// view 부팅
		setView();
		// setSliding must run before the first onResume, because setState writes to id_text and
		// coins_text, which it looks up.
		setSliding();
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 로그인 판별
		setState();
		// Clears a debounce left set when the user moved to another screen within the 1000 ms
		// window.
		onclick_check = false;
	}
	
	// 뷰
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
		
		// All panel buttons share one listener that dispatches on the view id.
		btn_notice.setOnClickListener(onsliding);
		btn_id.setOnClickListener(onsliding);
		btn_coins_view.setOnClickListener(onsliding);
		btn_coins_charge.setOnClickListener(onsliding);
		btn_event.setOnClickListener(onsliding);
		btn_sliding.setOnClickListener(onsliding);
		
		// 애니메이션
		setAni();
	}
	// 애니메이션 매소드
	public void setAni() {
		main_up = AnimationUtils.loadAnimation(this, R.anim.main_up);
		main_down = AnimationUtils.loadAnimation(this, R.anim.main_down);
	}
	// 로그인 상태
	public void setState() {
		// Reset first so that a missing preference leaves the mode at 0.
		this.login_select = 0;
		
		pref = getSharedPreferences("join_info", MODE_PRIVATE);
	 	edit = pref.edit();
	 	 	 	
	 	this.email = pref.getString("email", "");
	 	
	 	// A member (1) gets a coin refresh that loads books afterwards, and a guest (2) loads
	 	// books directly. Any other value, including 0, leaves the grid empty until a login.
	 	this.login_select = pref.getInt("login_select", 0);
	 	
		// 로그인 상태에 따라 정보를 불러온다.
		if (this.login_select == 1) {
			// 회원일 경우
			setAsyne();
		} else if (this.login_select == 2) {
			// 비회원일 경우
			String email = pref.getString("email", "");
			this.dkey = pref.getString("d_key", "");
			
			id_text.setText(email);
			// Guests always see a zero coin balance.
			coins_text.setText("0");
			
			// 책 정보 가져오기
			setAsync();
		}
	}
	// 계정정보 갱신
	public void setAsyne() {
		this.email = pref.getString("email", "");
		String password = pref.getString("password", "");
		this.dkey = pref.getString("d_key", "");
		
		id_text.setText(email);
		
		// A new task object is created on each call because an AsyncTask can execute only once.
		member_join = new Async_Member_Coin(Act_Cartoon.this, coins_text);
		
		// Credentials are passed in the order email, password, dkey.
		member_join.execute(email, password, dkey);
	}
	// 옵션 클릭 메소드
	public View.OnClickListener onsliding = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 로그인 상태 갱신
			setState();
			
			// setState has already run, so login_select reflects the current preferences, and the
			// tap has also restarted the login-dependent fetch.
			switch (v.getId()) {
			case R.id.btn_notice:
				// 공지사항
				intent = new Intent(Act_Cartoon.this, Act_Notice.class);
				startActivity(intent);
				break;
			case R.id.btn_id:
				if (!onclick_check) {
					onclick_check = true;
					// The delayed message clears onclick_check, so taps within one second of the
					// first are ignored.
					handler.sendEmptyMessageDelayed(0, 1000);
					
					// The login mode picks which account dialog opens. Each dialog is handed the
					// two header TextViews, and the guest dialog also gets the mode value 2.
					if (login_select == 0) {
						// 부팅창
						setFirstLogin();
					} else if (login_select == 2) {
						setGuest();
					} else if (login_select == 1) {
						setJoin();
					}
				}
				break;
			case R.id.btn_coins_view:
				// Coin history, coin charge and events are member-only; any other mode gets the
				// sign-up notice.
				if (login_select == 1) {
					intent = new Intent(Act_Cartoon.this, Act_Coins_View.class);
					startActivity(intent);
				} else {
					setLogin_check();
				}
				break;
			case R.id.btn_coins_charge:
				if (login_select == 1) {
					intent = new Intent(Act_Cartoon.this, Act_Banzi_Coins_Charge.class);
					startActivity(intent);
				} else {
					setLogin_check();
				}
				break;
			case R.id.btn_event:
				if (login_select == 1) {
					intent = new Intent(Act_Cartoon.this, Act_Event.class);
					startActivity(intent);
				} else {
					setLogin_check();
				}
				break;
			// The same button alternates between lowering and raising the panel, tracked by
			// mClickable.
			case R.id.btn_sliding:
				// 사이드바 접었다 펼치기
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
	 * Every message reaching this handler clears the debounce; only btn_id sends one, with what 0.
	 */
	Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			onclick_check = false;
		}
	};
	// 회원가입 안내 다이얼로그
	private void setLogin_check() {
		// Drops the reference to the last started intent.
		intent = null;
		new AlertDialog.Builder(Act_Cartoon.this)
		.setTitle("알림")
		.setMessage("회원가입을 하셔야 이용하실수 있습니다.")
		.setPositiveButton("확인", null)
		.show();
	}
	
	// 부팅시 로그인 가입 관련 다이얼로그
	private void setFirstLogin() {
		member_join_dialog = new First_Login_Dialog(Act_Cartoon.this, R.style.Info_Dialog, id_text, coins_text);
		member_join_dialog.onBackPressed();
		member_join_dialog.show();
	}
	
	private void setGuest() {
		member_join_dialog = new Member_Regist_Dialog(Act_Cartoon.this, R.style.Info_Dialog, 2, id_text, coins_text);
		member_join_dialog.onBackPressed();
		member_join_dialog.show();
	}
	
	private void setJoin() {
		member_join_dialog = new Member_Profile_Dialog(Act_Cartoon.this, R.style.Info_Dialog, id_text, coins_text);
		member_join_dialog.onBackPressed();
		member_join_dialog.show();
	}
	
	// 접었다가 펼치는 메소드
	private void mainClick(){
		// Lowers the panel to the top margin from the main_down integer resource; the next tap
		// then raises it.
		setAnimation(info_top, main_down, getResources().getInteger(R.integer.main_down));
		
		mClickable = false;
	}
	
	private void mainDefault(){
		setAnimation(info_top, main_up, getResources().getInteger(R.integer.main_up));
		
		mClickable = true;
	}
	
	/**
	 * Sets the final top margin at once, then plays the animation on the view, so the layout is
	 * already at its end position while the animation runs.
	 */
	private void setAnimation(final RelativeLayout v, final Animation anim, final int newTopMargin) {
		anim.setAnimationListener(new Animation.AnimationListener() {
	        public void onAnimationStart(Animation animation) {}
	        public void onAnimationRepeat(Animation animation) {}

	        public void onAnimationEnd(Animation animation) {}
	    });
		
		anim.startNow();
		  
		// The cast requires the panel's layout params to be MarginLayoutParams, which holds for a
		// RelativeLayout child of a RelativeLayout or LinearLayout parent.
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		param.topMargin = newTopMargin;
		v.setLayoutParams(param);
		
		v.startAnimation(anim);
	}
	
	// 뷰
	public void setView() {
		
		// 해상도에 따른 URL 변경
		DisplayMetrics metrics = new DisplayMetrics();
		Act_Cartoon.this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Only a display exactly 480 pixels tall gets the small thumbnail set; 479, 800 or any
		// other height gets the larger one.
		if (metrics.heightPixels == 480) {
			this.cartoon_url = "http://comics.example/banzi/contents/nbz/thumbnail480/comic_book_";
		} else {
			this.cartoon_url = "http://comics.example/banzi/contents/nbz/thumbnail1280/comic_book_";
		}
		
		theme = (LinearLayout) findViewById(R.id.theme);
		
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Act_Cartoon.this.finish();
			}
		});
	}

	public void setAsync() {
		// 만화책 가져오기
		if(cartoon_theme != null && cartoon_theme.size() > 0) {
			cartoon_theme.clear();
		}
				
		cartoon_info = new Cartoon_info(Act_Cartoon.this);
		// The requested width is always "640", whichever thumbnail set setView chose.
		cartoon_info.execute(email, dkey, "640");
	}
	
	public void setReImage() {
		theme.removeAllViews();
		// Rows hold five tiles. For 12 themes, count_num1 is 2 and count_num2 is 2, so three rows
		// are built and the last shows two tiles. For 10 themes there are two full rows, and for 0
		// no rows are built.
		cartoon_count = cartoon_theme.size();
		
		int count_num1 = cartoon_count / 5;
		int count_num2 = cartoon_count % 5;
		View[] cartoonView;
		
		// Running index into cartoon_theme. It advances inside each row and once more at the end
		// of the row, so row i starts at index 5 * i.
		int count = 0;
		
		if (count_num2 != 0) {
			cartoonView = new View[count_num1 + 1];
		} else {
			cartoonView = new View[count_num1 + 0];
		}
		
		for (int i = 0; i < cartoonView.length; i++) {
			cartoonView[i] =  ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.item_theme_cartoon, null);
			
			ImageView cartoon_img1 = (ImageView) cartoonView[i].findViewById(R.id.cartoon_bg1);
			ImageView cartoon_img2 = (ImageView) cartoonView[i].findViewById(R.id.cartoon_bg2);
			ImageView cartoon_img3 = (ImageView) cartoonView[i].findViewById(R.id.cartoon_bg3);
			ImageView cartoon_img4 = (ImageView) cartoonView[i].findViewById(R.id.cartoon_bg4);
			ImageView cartoon_img5 = (ImageView) cartoonView[i].findViewById(R.id.cartoon_bg5);
			
			
			// Only the last row can be partial: the remainder decides how many tiles it fills, and
			// a remainder of 0 means the last row is full.
			if (cartoonView.length - 1 == i) {
				
				if (count_num2 == 1) {
					try {
						list_photo(count, cartoon_img1);
						// The tag keeps the list index as text so onclick can parse it back into
						// buy_code.
						cartoon_img1.setTag(count+"");
					} catch (IOException e) {
						cartoon_img1 = null;
					}
					
					// INVISIBLE rather than GONE keeps the empty slots' space, so a partial last
					// row lines up with the full rows above it.
					cartoon_img2.setVisibility(View.INVISIBLE);
					cartoon_img3.setVisibility(View.INVISIBLE);
					cartoon_img4.setVisibility(View.INVISIBLE);
					cartoon_img5.setVisibility(View.INVISIBLE);
					
				} else if (count_num2 == 2){
					
					try {
						list_photo(count, cartoon_img1);
						cartoon_img1.setTag(count+"");
						count++;
						list_photo(count, cartoon_img2);
						cartoon_img2.setTag(count+"");
					} catch (IOException e) {
						cartoon_img1 = null;
						cartoon_img2 = null;
					}
										
					cartoon_img3.setVisibility(View.INVISIBLE);
					cartoon_img4.setVisibility(View.INVISIBLE);
					cartoon_img5.setVisibility(View.INVISIBLE);
					
				} else if (count_num2 == 3) {
					
					try {
						list_photo(count, cartoon_img1);
						cartoon_img1.setTag(count+"");
						count++;
						list_photo(count, cartoon_img2);
						cartoon_img2.setTag(count+"");
						count++;
						list_photo(count, cartoon_img3);
						cartoon_img3.setTag(count+"");
					} catch (IOException e) {
						cartoon_img1 = null;
						cartoon_img2 = null;
						cartoon_img3 = null;
					}
					
					
					cartoon_img4.setVisibility(View.INVISIBLE);
					cartoon_img5.setVisibility(View.INVISIBLE);
				} else if (count_num2 == 4) {
					try {
						list_photo(count, cartoon_img1);
						cartoon_img1.setTag(count+"");
						count++;
						list_photo(count, cartoon_img2);
						cartoon_img2.setTag(count+"");
						count++;
						list_photo(count, cartoon_img3);
						cartoon_img3.setTag(count+"");
						count++;
						list_photo(count, cartoon_img4);
						cartoon_img4.setTag(count+"");
					} catch (IOException e) {
						cartoon_img1 = null;
						cartoon_img2 = null;
						cartoon_img3 = null;
						cartoon_img4 = null;
					}
					
					cartoon_img5.setVisibility(View.INVISIBLE);
				} else if (count_num2 == 0) {
					try {
						list_photo(count, cartoon_img1);
						cartoon_img1.setTag(count+"");
						count++;
						list_photo(count, cartoon_img2);
						cartoon_img2.setTag(count+"");
						count++;
						list_photo(count, cartoon_img3);
						cartoon_img3.setTag(count+"");
						count++;
						list_photo(count, cartoon_img4);
						cartoon_img4.setTag(count+"");
						count++;
						list_photo(count, cartoon_img5);
						cartoon_img5.setTag(count+"");
					} catch (IOException e) {
						cartoon_img1 = null;
						cartoon_img2 = null;
						cartoon_img3 = null;
						cartoon_img4 = null;
						cartoon_img5 = null;
					}
					
				}
			} else {
				try {
					list_photo(count, cartoon_img1);
					cartoon_img1.setTag(count+"");
					count++;
					list_photo(count, cartoon_img2);
					cartoon_img2.setTag(count+"");
					count++;
					list_photo(count, cartoon_img3);
					cartoon_img3.setTag(count+"");
					count++;
					list_photo(count, cartoon_img4);
					cartoon_img4.setTag(count+"");
					count++;
					list_photo(count, cartoon_img5);
					cartoon_img5.setTag(count+"");
				} catch (IOException e) {
					cartoon_img1 = null;
					cartoon_img2 = null;
					cartoon_img3 = null;
					cartoon_img4 = null;
					cartoon_img5 = null;				}
			}
			
			// All five tiles get the listener, including the ones hidden in a partial last row.
			cartoon_img1.setOnClickListener(onclick);
			cartoon_img2.setOnClickListener(onclick);
			cartoon_img3.setOnClickListener(onclick);
			cartoon_img4.setOnClickListener(onclick);
			cartoon_img5.setOnClickListener(onclick);
 			
			theme.addView(cartoonView[i]);
			// Moves past the row's last filled tile so the next row starts five indexes later.
			count++;
		}
		
		//1st 이벤트 
		if(!isFirstComic && Banzi_app.BANZI_EVENT_COMICBOOK_1ND) {
			show1nd();	
			Banzi_app.BANZI_EVENT_COMICBOOK_1ND = false;
		    isFirstComic = true;
		} else { //2nd 이벤트
			if(!isFirstComic && Banzi_app.BANZI_EVENT_COMICBOOK_2ND) {
				show2nd();
				Banzi_app.BANZI_EVENT_COMICBOOK_2ND = false;
				isFirstComic = true;
			}
		}				
	}
	//1st 이벤트책 보여주기
	public void show1nd(){
		
		// A Handler created here is bound to the UI thread. The 500 ms delay lets the freshly
		// drawn grid settle before the detail fetch starts.
		Handler handler_post = new Handler();
		handler_post.postDelayed(new Runnable() {
			public void run() {

				boolean found = false;
				for(int i = 0; i < cartoon_theme.size(); i++) {
					// The code reads getData(0) as the theme code, getData(1) as the image index
					// and getData(2) as the name. It looks for the first entry whose theme code is
					// "22".
					if(cartoon_theme.get(i).getData(0).trim().equals("22")) {
						buy_code = i;
						found = true;
						break;
					}
				}
				// 이벤트책이 목록에 없으면 열지 않는다
				if(!found) {
					return;
				}

				String name = cartoon_theme.get(buy_code).getData(2).trim();
				String theme = cartoon_theme.get(buy_code).getData(0).trim();
				// The cover URL is the chapter-set thumbnail prefix plus the trimmed image index
				// and ".png".
				String img = "http://comics.example/banzi/contents/nbz/thumbnail/chapter_set_" + cartoon_theme.get(buy_code).getData(1).trim() + ".png";
				String img_index = cartoon_theme.get(buy_code).getData(1).trim();

				cartoon_info_detail = new Cartoon_info_detail(Act_Cartoon.this);
				// The parameter order is email, dkey, theme, name, cover URL, image index. The
				// detail task posts the first three and copies the last three into every chapter
				// entry.
				cartoon_info_detail.execute(email, dkey, theme, name, img, img_index);
			}
		}, 500);		
	}
	//2nd 이벤트책 보여주기
	public void show2nd() {		
		Handler handler_post = new Handler();
		handler_post.postDelayed(new Runnable() {
			public void run() {

				boolean found = false;
				for(int i = 0; i < cartoon_theme.size(); i++) {
					// Same search and fetch as show1nd, but for the theme code "24".
					if(cartoon_theme.get(i).getData(0).trim().equals("24")) {
						buy_code = i;
						found = true;
						break;
					}
				}
				// 이벤트책이 목록에 없으면 열지 않는다
				if(!found) {
					return;
				}

				String name = cartoon_theme.get(buy_code).getData(2).trim();
				String theme = cartoon_theme.get(buy_code).getData(0).trim();
				String img = "http://comics.example/banzi/contents/nbz/thumbnail/chapter_set_" + cartoon_theme.get(buy_code).getData(1).trim() + ".png";
				String img_index = cartoon_theme.get(buy_code).getData(1).trim();

				cartoon_info_detail = new Cartoon_info_detail(Act_Cartoon.this);
				cartoon_info_detail.execute(email, dkey, theme, name, img, img_index);
			}
		}, 500);
	}

	
	public View.OnClickListener onclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Recovers the list index stored in the tile's tag by setReImage.
			buy_code = Integer.parseInt(v.getTag().toString());
			
			String name = cartoon_theme.get(buy_code).getData(2).trim();
			String theme = cartoon_theme.get(buy_code).getData(0).trim();
			String img = "http://comics.example/banzi/contents/nbz/thumbnail/chapter_set_" + cartoon_theme.get(buy_code).getData(1).trim() + ".png";
			String img_index = cartoon_theme.get(buy_code).getData(1).trim();
						
			cartoon_info_detail = new Cartoon_info_detail(Act_Cartoon.this);
			// Starts the detail fetch for the tapped book with the same six parameters as the
			// event hooks.
			cartoon_info_detail.execute(email, dkey, theme, name, img, img_index);
		}
	};

	public void list_photo(int i, ImageView list_photo) throws IOException{
		// Builds the thumbnail URL from cartoon_url, the entry's trimmed image index and ".png",
		// and hands it to ImageRepository with the target view.
		ImageRepository.INSTANCE.setImageBitmap(cartoon_url + cartoon_theme.get(i).getData(1).trim() + ".png", list_photo);
	}
	
	// 맴버 인파서
	class Async_Member_Coin extends Async_Member_Join {
		String message;
		
		public Async_Member_Coin(Context mContext, TextView coins_text) {
			super(mContext, coins_text);
		}
		
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// On a failed request nothing happens and the grid is not reloaded. An "error" answer
			// resets the header and opens the first-login dialog; any other answer shows the coin
			// value and starts the book fetch.
			if(result == NO_ERROR) {
				if (isok.equals("error")) {
					Act_Cartoon.this.id_text.setText("Login");
					Act_Cartoon.this.coins_text.setText("0");
					
					setFirstLogin();
				} else {
					Act_Cartoon.this.coins_text.setText(coin);
					
					// 책 불러오기
					setAsync();
				}
			}
		};
		
	}
	
	class Cartoon_info extends Async_Join {
		String message;
		// 새 목록은 성공했을 때만 화면 스레드에서 바꾼다 (타일이 읽는 목록을 백그라운드에서 채우지 않도록)
		ArrayList<cartoon_Theme> themes;
		
		public Cartoon_info(Context mContext) {
			super(mContext);
		}

		@Override
		protected Integer doInBackground(String... params) {
			// The keep-alive system property is process-wide and is set before each connection
			// opens.
			System.setProperty("http.keepAlive", "false");
			
			// A fresh list for each run, so a failed run leaves cartoon_theme untouched.
			themes = new ArrayList<cartoon_Theme>();
			
			HttpURLConnection http = null;
			try {
				String url_string = "https://comics.example/banzi/xml/nbz/contents/theme_cartoon.html";
				URL url = new URL(url_string);				
				http = (HttpURLConnection) url.openConnection();
				http.setDefaultUseCaches(false);
				// Output is enabled so the form body can be written as a POST.
				http.setDoOutput(true);
				http.setDoInput(true);
				http.setRequestMethod("POST");
				http.setRequestProperty("Connection", "Keep-Alive");
				http.setRequestProperty("content-type", "application/x-www-form-urlencoded;charset=UTF-8");
	
				StringBuffer buffer = new StringBuffer();
				// The form body is email, dkey and width, each URL-encoded. String.valueOf turns a
				// null parameter into the text "null".
				buffer.append("email").append("=").append(URLEncoder.encode(String.valueOf(params[0]), "UTF-8")).append("&");
				buffer.append("dkey").append("=").append(URLEncoder.encode(String.valueOf(params[1]), "UTF-8")).append("&");
				buffer.append("width").append("=").append(URLEncoder.encode(String.valueOf(params[2]), "UTF-8"));		
	
				OutputStreamWriter outStream = new OutputStreamWriter(http.getOutputStream());
				PrintWriter writer = new PrintWriter(outStream);
				writer.write(buffer.toString());
				// Flushing pushes the body out before the response stream is read.
				writer.flush();
	
				// Factory 생성
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
	
				// parser 생성
				XmlPullParser xpp = factory.newPullParser();
	
				InputStream in = http.getInputStream();
	
				// utf-8 방식으로 읽음
				xpp.setInput(in, "utf-8");
				int eventType = xpp.getEventType();
				
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						String tag = xpp.getName();
						// nextText reads a tag's text and leaves the parser on its end tag. The
						// next() at the bottom of the loop then moves on past it.
						if (tag.equals("isok")) {
							Act_Cartoon.this.isok = xpp.nextText();
						}
						if (tag.equals("msg")) {
							Act_Cartoon.this.msg = xpp.nextText();
						}
						if (tag.equals("theme")) {
							Act_Cartoon.this.themelist = xpp.nextText();
						}
						if (tag.equals("imgidx")) {
							Act_Cartoon.this.imgidx = xpp.nextText();
						}
						if (tag.equals("name")) {
							Act_Cartoon.this.name = xpp.nextText();
						}
						break;
					case XmlPullParser.END_TAG:
						// Each closing list tag snapshots the current theme, image index and name
						// into one entry.
						if (xpp.getName().equals("list")) {
							themes.add(new cartoon_Theme(Act_Cartoon.this.themelist, Act_Cartoon.this.imgidx, Act_Cartoon.this.name));
						}
						break;
					}
					eventType = xpp.next();
				}
				
				// Success is returned only after the whole document is parsed. Any network or
				// parse exception returns ERROR, and onPostExecute then skips both the list swap
				// and the alert.
				return NO_ERROR;
				
			} catch (MalformedURLException e) {
				return ERROR;
			} catch (ProtocolException e) {
				return ERROR;
			} catch (IOException e) {
				return ERROR;
			} catch (XmlPullParserException e) {
				return ERROR;
			} finally {
				// The connection is released on both success and failure.
				if (http != null) {
					http.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == NO_ERROR) {
				// The list is swapped here on the UI thread just before setReImage reads it. Any
				// isok other than "ok" shows the server's msg instead.
				if (Act_Cartoon.this.isok.equals("ok")) {
					cartoon_theme = themes;
					setReImage();
				} else {
					new AlertDialog.Builder(Act_Cartoon.this)
					.setMessage(Act_Cartoon.this.msg)
					.setPositiveButton("확인", null)
					.show();
				}
			}
		}
		
	}
	
	class Cartoon_info_detail extends Async_Join {
		String message;
		
		public Cartoon_info_detail(Context mContext) {
			super(mContext);
		}

		@Override
		protected Integer doInBackground(String... params) {
			System.setProperty("http.keepAlive", "false");
			// Local counter that gives chapters 1-based positions within this run.
			int count = 0;
			
			// Replaced here on the background thread before parsing starts.
			cartoon_theme_detail = new ArrayList<cartoon_Theme_detail>();
			
			HttpURLConnection http = null;
			try {
				String url_string = "https://comics.example/banzi/xml/nbz/contents/chapter_cartoon.html";
				URL url = new URL(url_string);				
				http = (HttpURLConnection) url.openConnection();
				http.setDefaultUseCaches(false);
				http.setDoOutput(true);
				http.setDoInput(true);
				http.setRequestMethod("POST");
				http.setRequestProperty("Connection", "Keep-Alive");
				http.setRequestProperty("content-type", "application/x-www-form-urlencoded;charset=UTF-8");
	
				StringBuffer buffer = new StringBuffer();
				buffer.append("email").append("=").append(URLEncoder.encode(String.valueOf(params[0]), "UTF-8")).append("&");
				buffer.append("dkey").append("=").append(URLEncoder.encode(String.valueOf(params[1]), "UTF-8")).append("&");
				// The body sends email, dkey, a fixed dtype of "A" and the theme code from
				// params[2].
				buffer.append("dtype").append("=").append("A").append("&");
				buffer.append("theme").append("=").append(URLEncoder.encode(String.valueOf(params[2]), "UTF-8"));
				
				OutputStreamWriter outStream = new OutputStreamWriter(http.getOutputStream());
				PrintWriter writer = new PrintWriter(outStream);
				writer.write(buffer.toString());
				writer.flush();
	
				// Factory 생성
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
	
				// parser 생성
				XmlPullParser xpp = factory.newPullParser();
	
				InputStream in = http.getInputStream();
	
				// utf-8 방식으로 읽음
				xpp.setInput(in, "utf-8");
				int eventType = xpp.getEventType();
				
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						String tag = xpp.getName();
						if (tag.equals("isok")) {
							Act_Cartoon.this.isok = xpp.nextText();
						}
						if (tag.equals("setcoin")) {
							Act_Cartoon.this.setcoin = xpp.nextText();
						}
						if (tag.equals("msg")) {
							Act_Cartoon.this.msg = xpp.nextText();
						}
						if (tag.equals("code")) {
							Act_Cartoon.this.code = xpp.nextText();
						}
						if (tag.equals("imgcode")) {
							Act_Cartoon.this.imgcode = xpp.nextText();
						}
						if (tag.equals("name")) {
							Act_Cartoon.this.name = xpp.nextText();
						}
						if (tag.equals("coin")) {
							Act_Cartoon.this.coin = xpp.nextText();
						}
						if (tag.equals("purchase")) {
							// The purchase tag's text is kept in the use field.
							Act_Cartoon.this.use = xpp.nextText();
						}
						
						break;
					case XmlPullParser.END_TAG:
						String end_tag = xpp.getName();
						// Each closing list tag adds one chapter: image code, name, coin, purchase
						// value, position, and the book's theme, name, cover URL and image index,
						// plus code. The third list in a response gets position "3".
						if (end_tag.equals("list")) {
							count++;
							Act_Cartoon.this.cartoon_detail_count = count+"";
							
							cartoon_theme_detail.add(new cartoon_Theme_detail(Act_Cartoon.this.imgcode, Act_Cartoon.this.name, Act_Cartoon.this.coin, Act_Cartoon.this.use, Act_Cartoon.this.cartoon_detail_count, params[2], params[3], params[4], params[5], Act_Cartoon.this.code));
						}
						
						break;
					}
					eventType = xpp.next();
				}
				
				return NO_ERROR;
				
			} catch (MalformedURLException e) {
				return ERROR;
			} catch (ProtocolException e) {
				return ERROR;
			} catch (IOException e) {
				return ERROR;
			} catch (XmlPullParserException e) {
				return ERROR;
			} finally {
				if (http != null) {
					http.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == NO_ERROR) {
				// Only setcoin goes into the intent; the chapter list stays in the static
				// cartoon_theme_detail. Any isok other than "ok" shows the server's msg instead.
				if (Act_Cartoon.this.isok.equals("ok")) {
					Intent intent = new Intent(Act_Cartoon.this, Act_Cartoon_Detail.class);
					intent.putExtra("setcoin", Act_Cartoon.this.setcoin);
					
					startActivity(intent);
				} else {
					new AlertDialog.Builder(Act_Cartoon.this)
					.setMessage(Act_Cartoon.this.msg)
					.setPositiveButton("확인", null)
					.show();
				}
			}
		}
		
	}
}
