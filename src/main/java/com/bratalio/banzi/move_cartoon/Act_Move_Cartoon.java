/*
 * Shows two horizontal rows of cartoon tiles, a preview row and a purchasable picture row, built
 * from an XML list that the server returns for the saved account, along with a sliding top panel
 * of account, coin and navigation buttons. onResume calls setState, which reads login_select from
 * the join_info preferences. For value 1 it first refreshes coins through Async_Member_Coin and
 * then calls setAsync; for value 2 it calls setAsync directly; value 0 loads nothing. Cartoon_info
 * parses the list into fresh lists, swaps them into the activity on the UI thread and calls
 * setReImage to rebuild both rows. Tapping a locked picture asks for confirmation and runs
 * Cartoon_Buy, which reloads the list on success, while parser results pass back through shared
 * activity fields such as isok, msg and coin.
 */
package com.bratalio.banzi.move_cartoon;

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
import com.bratalio.banzi.async.picture_Item;
import com.bratalio.banzi.async.preview_Item;
import com.bratalio.banzi.coins_charge.Act_Banzi_Coins_Charge;
import com.bratalio.banzi.coins_view.Act_Coins_View;
import com.bratalio.banzi.event.Act_Event;
import com.bratalio.banzi.member.First_Login_Dialog;
import com.bratalio.banzi.member.Member_Profile_Dialog;
import com.bratalio.banzi.member.Member_Regist_Dialog;
import com.bratalio.banzi.notice.Act_Notice;
import com.bratalio.util.ImageRepository;
import com.bratalio.util.VideoPlayer;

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

public class Act_Move_Cartoon extends Activity {
	Intent intent;
	Banzi_app app;
	LinearLayout themes1;
	LinearLayout themes2;

	RelativeLayout info_top;
	/**
	 * isok, msg and the item fields below are written by the background parsers and read on the UI
	 * thread in onPostExecute, so each request overwrites whatever the previous one left.
	 */
	String isok;
	String msg;

	// preview_section
	int preview_count;
	String preview_url;
	String preview_image;

	// picture_section
	int picture_count;
	String code;
	String name;
	String picture_url;
	String picture_image;
	String use;
	String coin;
	/**
	 * Both lists stay null until the first successful Cartoon_info result; setReImage pads them in
	 * place, and the tile listeners index into them by tag.
	 */
	ArrayList<preview_Item> preview_arrlist;
	ArrayList<picture_Item> picture_arrlist;

	Button back;
	/**
	 * Display height in pixels, which setReImage compares against exactly 480 to drop the spacing
	 * between tiles.
	 */
	int height;
	/**
	 * Debounce flag: a guarded tap sets it, and it is cleared by handler after 1000 ms or by
	 * onResume.
	 */
	boolean onclick_check = false;
	private Animation main_up;
	private Animation main_down;
	/**
	 * True while the panel sits at the main_up margin, so the next btn_sliding tap moves it down.
	 */
	private boolean mClickable = true; // 메인 클릭 여부

	// 사이드 바
	Dialog member_join_dialog;
	Button btn_notice, btn_id, btn_coins_view, btn_coins_charge, btn_event;
	Button btn_sliding;
	TextView id_text, coins_text;
	String email;
	String dkey;
	/**
	 * 0 opens First_Login_Dialog and loads nothing; 1 refreshes coins and then the list, and
	 * unlocks the coin screens, events and buying; 2 shows the saved email with zero coins and
	 * loads the list.
	 */
	int login_select;
	SharedPreferences pref;
	SharedPreferences.Editor edit;
	Async_Member_Coin member_join;
	Cartoon_info cartoon_info;
	Cartoon_Buy cartoon_buy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_move_cartoon);

		// Views are bound here, but the list is requested only from onResume through setState, so
		// it is fetched again every time the screen returns.
		setView();
		setSliding();
	}

	@Override
	protected void onResume() {
		super.onResume();

		setState();

		// Clears a flag left set by a tap made just before leaving, so taps are not blocked for
		// the first second after coming back.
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
		login_select = 0;

		// Preferences are re-read on every call because the login dialogs may have changed
		// join_info while this screen was showing.
		pref = getSharedPreferences("join_info", MODE_PRIVATE);
		edit = pref.edit();
		email = pref.getString("email", "");
		login_select = pref.getInt("login_select", 0);
		// Value 0 does nothing, so the rows stay empty or as they were last drawn.
		if (login_select == 0) {
		} else if (login_select == 1) {
			setAsyne();
		} else if (login_select == 2) {
			// This local copy only feeds id_text; the email field that setAsync sends still holds
			// the value read above.
			String email = pref.getString("email", "");
			dkey = pref.getString("d_key", "");

			id_text.setText(email);
			coins_text.setText("0");

			setAsync();
		}
	}

	/**
	 * Shows the saved email at once, then Async_Member_Coin checks the saved credentials; its
	 * onPostExecute either falls back to the first-login dialog or shows the coin count and calls
	 * setAsync.
	 */
	public void setAsyne() {
		email = pref.getString("email", "");
		String password = pref.getString("password", "");
		dkey = pref.getString("d_key", "");

		id_text.setText(email);

		member_join = new Async_Member_Coin(this, coins_text);
		member_join.execute(email, password, dkey);
	}

	/**
	 * Shown for every member-only action when login_select isn't 1.
	 */
	private void setLogin_check() {
		intent = null;
		new AlertDialog.Builder(this).setTitle("알림")
				.setMessage("회원가입을 하셔야 이용하실수 있습니다.")
				.setPositiveButton("확인", null).show();
	}

	/**
	 * Each dialog receives id_text and coins_text, the same two panel views that setState writes.
	 */
	private void setFirstLogin() {
		member_join_dialog = new First_Login_Dialog(Act_Move_Cartoon.this,
				R.style.Info_Dialog, id_text, coins_text);
		member_join_dialog.onBackPressed();
		member_join_dialog.show();
	}

	private void setGuest() {
		member_join_dialog = new Member_Regist_Dialog(Act_Move_Cartoon.this,
				R.style.Info_Dialog, 2, id_text,
				coins_text);
		member_join_dialog.onBackPressed();
		member_join_dialog.show();
	}

	private void setJoin() {
		member_join_dialog = new Member_Profile_Dialog(
				Act_Move_Cartoon.this, R.style.Info_Dialog, id_text,
				coins_text);
		member_join_dialog.onBackPressed();
		member_join_dialog.show();
	}

	/**
	 * Animates info_top to the main_down margin; mClickable set to false makes the next toggle
	 * call mainDefault.
	 */
	private void mainClick() {
		setAnimation(info_top, main_down,
				getResources().getInteger(R.integer.main_down));

		mClickable = false;
	}

	private void mainDefault() {
		setAnimation(info_top, main_up,
				getResources().getInteger(R.integer.main_up));

		mClickable = true;
	}

	/**
	 * Every tap first calls setState, so login_select is current for the checks below; for values
	 * 1 and 2 this also starts a new list request.
	 */
	public View.OnClickListener onsliding = new View.OnClickListener() {
		public void onClick(View v) {
			setState();
			switch (v.getId()) {
			case R.id.btn_notice:
				intent = new Intent(Act_Move_Cartoon.this, Act_Notice.class);
				startActivity(intent);
				break;
			case R.id.btn_id:
				// Only btn_id is debounced here: the flag is set now and cleared one second later
				// by handler, so a double tap opens a single dialog.
				if (!onclick_check) {
					onclick_check = true;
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
				// The coin history, coin charge and event screens require login_select 1; any
				// other value gets the sign-up notice instead.
				if (login_select == 1) {
					intent = new Intent(Act_Move_Cartoon.this,
							Act_Coins_View.class);
					startActivity(intent);
				} else {
					setLogin_check();
				}
				break;
			case R.id.btn_coins_charge:
				if (login_select == 1) {
					intent = new Intent(Act_Move_Cartoon.this,
							Act_Banzi_Coins_Charge.class);
					startActivity(intent);
				} else {
					setLogin_check();
				}
				break;
			case R.id.btn_event:
				if (login_select == 1) {
					intent = new Intent(Act_Move_Cartoon.this, Act_Event.class);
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

			default:
				break;
			}
		}
	};

	/**
	 * Tween animations don't move the layout itself, so the target top margin, taken from an
	 * integer resource, is applied here and the layout stays at the new position after the
	 * animation; the listener callbacks are empty.
	 */
	private void setAnimation(RelativeLayout layout, Animation ani, int margin) {
		ani.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}
		});
		// Start the animation immediately
		ani.startNow();
		// Move the layout to the target top margin
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
		param.topMargin = margin;
		layout.setLayoutParams(param);
		// Start the animation on the layout
		layout.startAnimation(ani);
	}

	// Re-enables clicks after the delay
	Handler handler = new Handler() {
		// Any message, whatever its what value, clears the flag; both debounced taps post what 0
		// with a 1000 ms delay.
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);

			onclick_check = false;
		}
	};

	/**
	 * Measures the display first because setReImage reads height; the back button only finishes
	 * the activity.
	 */
	public void setView() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		height = dm.heightPixels;

		app = (Banzi_app) getApplication();
		pref = getSharedPreferences("join_info", MODE_PRIVATE);

		themes1 = (LinearLayout) findViewById(R.id.themes1);
		themes2 = (LinearLayout) findViewById(R.id.themes2);
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Recursive: each call adds at most one blank item and then calls itself, so pictures are
	 * topped up to 4 before previews are topped up to 3, and only the final call builds views.
	 * Example: one picture and one preview returned gives three picture calls, two preview calls,
	 * then one render of 4 picture and 3 preview tiles.
	 */
	public void setReImage() {
		picture_count = picture_arrlist.size();
		preview_count = preview_arrlist.size();

		// Pad the lists with empty items so each row has a minimum count
		if (picture_count < 4) {
			// The blank picture carries "1" as its purchase value, so its coin box is hidden, and
			// its play button is hidden too because its name is empty.
			picture_arrlist.add(new picture_Item("", "", "", "1", "", ""));
			setReImage();
		} else if (preview_count < 3) {
			preview_arrlist.add(new preview_Item("", "", ""));
			setReImage();
		} else {
			// Both rows are emptied first so that repeated loads replace the tiles instead of
			// adding to them.
			themes1.removeAllViews();
			themes2.removeAllViews();

			View image1[] = new View[preview_count];
			View image2[] = new View[picture_count];
			Button btn_play;

			for (int i = 0; i < preview_count; i++) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				image1[i] = vi.inflate(R.layout.item_preview_cartoon, null);

				TextView text = (TextView) image1[i]
						.findViewById(R.id.preview_text);
				RelativeLayout bg = (RelativeLayout) image1[i]
						.findViewById(R.id.preview_bg);
				ImageView img = (ImageView) image1[i]
						.findViewById(R.id.preview_img);
				btn_play = (Button) image1[i].findViewById(R.id.btn_play);

				// The tag holds the list index, which onpreview parses back to look up the video
				// address.
				btn_play.setTag(i);

				btn_play.setOnClickListener(onpreview);

				// An empty name marks a padded item: no image is requested and the play button is
				// hidden. An IOException from image loading is swallowed, leaving the tile without
				// a picture.
				if (!preview_arrlist.get(i).getData(0).equals("")) {
					try {
						list_preview_photo(i, img);
					} catch (IOException e) {

					}
				} else {
					btn_play.setVisibility(View.INVISIBLE);
				}

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				// The first tile sits flush; later tiles get a 20 px left gap, except on a display
				// exactly 480 px high, where they touch.
				if (i == 0) {
					params.setMargins(0, 0, 0, 0);
				} else {
					if (height == 480) {
						params.setMargins(0, 0, 0, 0);
					} else {
						params.setMargins(20, 0, 0, 0);
					}
				}
				bg.setLayoutParams(params);
				themes1.addView(image1[i]);
			}
			for (int i = 0; i < picture_count; i++) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				image2[i] = vi.inflate(R.layout.item_picture_cartoon, null);

				TextView text = (TextView) image2[i]
						.findViewById(R.id.picture_text);
				TextView coin = (TextView) image2[i]
						.findViewById(R.id.coin_text);
				RelativeLayout bg = (RelativeLayout) image2[i]
						.findViewById(R.id.picture_bg);
				ImageView img = (ImageView) image2[i]
						.findViewById(R.id.picture_img);
				btn_play = (Button) image2[i].findViewById(R.id.btn_play);
				LinearLayout coin_box = (LinearLayout) image2[i]
						.findViewById(R.id.coin_box);

				btn_play.setTag(i);

				coin.setText(picture_arrlist.get(i).getData(4));

				// Purchase value "1" hides the coin price; any other value keeps it visible.
				if (picture_arrlist.get(i).getData(3).equals("1")) {
					coin_box.setVisibility(View.INVISIBLE);
				}
				if (!picture_arrlist.get(i).getData(0).equals("")) {
					try {
						list_picture_photo(i, img);
					} catch (IOException e) {
					}
				} else {
					btn_play.setVisibility(View.INVISIBLE);
				}

				btn_play.setOnClickListener(onpicture);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				if (i == 0) {
					params.setMargins(0, 0, 0, 0);
				} else {
					if (height == 480) {
						params.setMargins(0, 0, 0, 0);
					} else {
						params.setMargins(20, 0, 0, 0);
					}
				}
				bg.setLayoutParams(params);
				themes2.addView(image2[i]);
			}
		}
	}

	public View.OnClickListener onpreview = new View.OnClickListener() {
		public void onClick(View v) {
			// Debounced the same way as btn_id, so a quick second tap doesn't open a second
			// player.
			if (onclick_check) {
			} else {
				onclick_check = true;
				handler.sendEmptyMessageDelayed(0, 1000);

				Intent i = new Intent(Act_Move_Cartoon.this,
						VideoPlayer.class);
				// The tag set in setReImage selects the item, and its getData(1) value is sent as
				// the url extra.
				i.putExtra("url", preview_arrlist.get(
						Integer.parseInt(v.getTag().toString())).getData(1));
				startActivity(i);
			}
		}
	};
	public View.OnClickListener onpicture = new View.OnClickListener() {
		public void onClick(View v) {
			// Any purchase value other than an exact "0", including the "1" of padded items, skips
			// buying and plays getData(1) directly.
			final int buy_code = Integer.parseInt(v.getTag().toString());
			// "0" means not purchased yet
			if (picture_arrlist.get(buy_code).getData(3).equals("0")) {
				// Buying requires login_select 1; confirming sends getData(5) to Cartoon_Buy as
				// the content code.
				if (login_select == 1) {
					new AlertDialog.Builder(Act_Move_Cartoon.this)
							.setTitle("코인 사용")
							.setMessage(
									picture_arrlist.get(buy_code).getData(0)
											+ " 아이템을 코인으로 구매 하시겠습니까?")
							.setPositiveButton("예",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											setBuyAsync(picture_arrlist.get(
													buy_code).getData(5));
										}
									}).setNegativeButton("아니오", null).show();
				} else {
					setLogin_check();
				}
			} else {
				Intent i = new Intent(Act_Move_Cartoon.this, VideoPlayer.class);
				i.putExtra("url", picture_arrlist.get(buy_code)
						.getData(1));
				startActivity(i);
			}
		}
	};

	public void list_preview_photo(int position, ImageView list_photo)
			throws IOException {
		// Whitespace is trimmed from the image address before ImageRepository binds it to the
		// tile's ImageView.
		ImageRepository.INSTANCE.setImageBitmap(
				preview_arrlist.get(position).getData(2).trim(), list_photo);
	}

	public void list_picture_photo(int position, ImageView list_photo)
			throws IOException {
		ImageRepository.INSTANCE.setImageBitmap(
				picture_arrlist.get(position).getData(2).trim(), list_photo);
	}

	public void setAsync() {
		// The old lists are cleared only when a non-empty picture list exists; preview_arrlist is
		// expected to be non-null alongside it, because both are assigned together.
		if (picture_arrlist != null && picture_arrlist.size() > 0) {
			picture_arrlist.clear();
			preview_arrlist.clear();
		}
		cartoon_info = new Cartoon_info(this);
		// The fixed value 640 is sent as the width form field.
		cartoon_info.execute(email, dkey, "640");
	}

	public void setBuyAsync(String arg_code) {
		cartoon_buy = new Cartoon_Buy(this);
		// The purchase request carries the account email, the device key and the item code as the
		// content field.
		cartoon_buy.execute(email, dkey, arg_code);
	}

	class Async_Member_Coin extends Async_Member_Join {
		String message;

		public Async_Member_Coin(Context mContext, TextView cash) {
			super(mContext, cash);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// On NO_ERROR, an isok of "error" resets the panel to Login with zero coins and
			// reopens the first-login dialog; any other answer shows coin and loads the list.
			if (result == NO_ERROR) {
				if (isok.equals("error")) {
					id_text.setText("Login");
					coins_text.setText("0");
					setFirstLogin();
				} else {
					coins_text.setText(coin);
					setAsync();
				}
			}
		}
	}

	class Cartoon_Buy extends Async_Join {
		String message;
		// 새 목록은 성공했을 때만 화면 스레드에서 바꾼다 (타일이 읽는 목록을 백그라운드에서 비우지 않도록)
		ArrayList<picture_Item> pictures;
		ArrayList<preview_Item> previews;

		public Cartoon_Buy(Context mContext) {
			super(mContext);
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Disables HTTP keep-alive for the whole process through the system property before
			// this connection is opened.
			System.setProperty("http.keepAlive", "false");
			// These lists stay empty and are handed to the activity on success, which makes
			// setAsync skip its clear step.
			pictures = new ArrayList<picture_Item>();
			previews = new ArrayList<preview_Item>();
			HttpURLConnection http = null;

			String url_string = "https://comics.example/banzi/xml/nbz/contents/buy_comicbook.html";

			try {
				URL url = new URL(url_string);
				http = (HttpURLConnection) url.openConnection(); // Connect to server
				http.setDefaultUseCaches(false);
				// DoOutput lets the request carry a form body; getOutputStream opens the
				// connection, and getInputStream waits for the response.
				http.setDoOutput(true);
				http.setDoInput(true);
				http.setRequestMethod("POST");
				http.setRequestProperty("Connection", "Keep-Alive");
				http.setRequestProperty("content-type",
						"application/x-www-form-urlencoded;charset=UTF-8");

				StringBuffer buffer = new StringBuffer();
				// Each value is URL-encoded as UTF-8 and joined as email=…&dkey=…&content=…;
				// String.valueOf turns a null argument into the text "null".
				buffer.append("email").append("=").append(URLEncoder.encode(String.valueOf(params[0]), "UTF-8"))
						.append("&");
				buffer.append("dkey").append("=").append(URLEncoder.encode(String.valueOf(params[1]), "UTF-8"))
						.append("&");
				buffer.append("content").append("=").append(URLEncoder.encode(String.valueOf(params[2]), "UTF-8"));

				OutputStreamWriter outStream = new OutputStreamWriter(
						http.getOutputStream());
				PrintWriter writer = new PrintWriter(outStream);
				writer.write(buffer.toString());
				// Flushing pushes the form body out before the response is requested.
				writer.flush();

				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance(); // XML PULL

				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				InputStream in = http.getInputStream();
				xpp.setInput(in, "utf-8");

				int eventType = xpp.getEventType();
				// Only isok, msg and coin are read; nextText consumes the element's text and
				// leaves the parser on its end tag, so next() moves on to the following element.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;

					case XmlPullParser.START_TAG:
						String tag_name = xpp.getName();
						if (tag_name.equals("isok")) {
							isok = xpp.nextText();
						}
						if (tag_name.equals("msg")) {
							msg = xpp.nextText();
						}
						if (tag_name.equals("coin")) {
							coin = xpp.nextText();
						}
						break;

					case XmlPullParser.END_TAG:
						tag_name = xpp.getName();
						break;
					}
					eventType = xpp.next(); // 다음요소 받아옴
				}
				// 1 marks a parsed response and 2 any connection or parse failure; onPostExecute
				// acts only on 1.
				return 1;
			} catch (MalformedURLException e) {
				return 2;
			} catch (ProtocolException e) {
				return 2;
			} catch (IOException e) {
				return 2;
			} catch (XmlPullParserException e) {
				return 2;
			} finally {
				// The connection is released on every path, including the early returns from the
				// catch blocks.
				if (http != null) {
					http.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 1) {
				// On ok the server message is shown, the new coin balance is written to the panel
				// and the list is fetched again so purchase states update; otherwise only the
				// message is shown.
				if (isok.equals("ok")) {
					new AlertDialog.Builder(Act_Move_Cartoon.this)
					.setMessage(msg).setPositiveButton("확인", null).show();
					coins_text.setText(coin);
					picture_arrlist = pictures;
					preview_arrlist = previews;
					setAsync();
				} else {
					new AlertDialog.Builder(Act_Move_Cartoon.this)
					.setMessage(msg).setPositiveButton("확인", null).show();
				}
			}

		}
	}

	class Cartoon_info extends Async_Join {
		String message;
		// 새 목록은 성공했을 때만 화면 스레드에서 바꾼다 (타일이 읽는 목록을 백그라운드에서 비우지 않도록)
		ArrayList<picture_Item> pictures;
		ArrayList<preview_Item> previews;

		public Cartoon_info(Context mContext) {
			super(mContext);
		}

		@Override
		protected Integer doInBackground(String... params) {
			System.setProperty("http.keepAlive", "false");
			pictures = new ArrayList<picture_Item>();
			previews = new ArrayList<preview_Item>();
			HttpURLConnection http = null;

			String url_string = "https://comics.example/banzi/xml/nbz/contents/comicbook_list.html";

			try {
				URL url = new URL(url_string);
				http = (HttpURLConnection) url.openConnection(); // Connect to server
				http.setDefaultUseCaches(false);
				http.setDoOutput(true);
				http.setDoInput(true);
				http.setRequestMethod("POST");
				http.setRequestProperty("Connection", "Keep-Alive");
				http.setRequestProperty("content-type",
						"application/x-www-form-urlencoded;charset=UTF-8");

				StringBuffer buffer = new StringBuffer();
				buffer.append("email").append("=").append(URLEncoder.encode(String.valueOf(params[0]), "UTF-8"))
						.append("&");
				buffer.append("dkey").append("=").append(URLEncoder.encode(String.valueOf(params[1]), "UTF-8"))
						.append("&");
				// Same form encoding as the purchase request, but the third field is width instead
				// of content.
				buffer.append("width").append("=").append(URLEncoder.encode(String.valueOf(params[2]), "UTF-8"));

				OutputStreamWriter outStream = new OutputStreamWriter(
						http.getOutputStream());
				PrintWriter writer = new PrintWriter(outStream);
				writer.write(buffer.toString());
				writer.flush();

				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance(); // XML PULL

				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				InputStream in = http.getInputStream();
				xpp.setInput(in, "utf-8");

				int eventType = xpp.getEventType();
				// The item fields belong to the activity and are never reset between list
				// elements, so a tag missing from one element repeats the value left by the
				// previous element or by an earlier request.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;

					case XmlPullParser.START_TAG:
						String tag_name = xpp.getName();
						if (tag_name.equals("isok")) {
							isok = xpp.nextText();
						}
						if (tag_name.equals("msg")) {
							msg = xpp.nextText();
						}
						if (tag_name.equals("code")) {
							code = xpp.nextText();
						}
						if (tag_name.equals("name")) {
							name = xpp.nextText();
						}

						if (tag_name.equals("picture_url")) {
							picture_url = xpp.nextText();
						}
						if (tag_name.equals("picture_image")) {
							picture_image = xpp.nextText();
						}

						if (tag_name.equals("preview_url")) {
							preview_url = xpp.nextText();
						}
						if (tag_name.equals("preview_image")) {
							preview_image = xpp.nextText();
						}

						if (tag_name.equals("coin")) {
							coin = xpp.nextText();
						}
						if (tag_name.equals("purchase")) {
							// The purchase tag is stored in use, which becomes the item's purchase
							// value that setReImage and onpicture compare against "1" and "0".
							use = xpp.nextText();
						}
						break;

					case XmlPullParser.TEXT:
						break;

					case XmlPullParser.END_TAG:
						tag_name = xpp.getName();

						// Each closed <list> element yields one picture and one preview item
						if (tag_name.equals("list")) {
							pictures.add(new picture_Item(name,
									picture_url, picture_image, use, coin, code));
							previews.add(new preview_Item(name,
									preview_url, preview_image));
						}
						break;
					}
					eventType = xpp.next(); // 다음요소 받아옴
				}
				// Network and parse failures return ERROR, which onPostExecute ignores, so the
				// current tiles stay in place.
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
				// On ok the freshly built lists replace the activity's lists and setReImage pads
				// and draws them; otherwise the server's msg is shown in a dialog.
				if (isok.equals("ok")) {
					picture_arrlist = pictures;
					preview_arrlist = previews;
					setReImage();
				} else {
					new AlertDialog.Builder(Act_Move_Cartoon.this)
							.setMessage(msg).setPositiveButton("확인", null).show();
				}
			}
		}
	}
}
