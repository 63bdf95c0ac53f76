/*
 * Login dialog that checks the typed id and password, posts them with this device's UID and model
 * to a login endpoint, and reads the XML reply into shared fields. Join_info sends the request and
 * parses the reply in doInBackground. Its onPostExecute then branches on join_ok: "ok" saves the
 * credentials and opens the registration dialog, "delete" saves them and opens the device-removal
 * dialog, and "fail" shows memo. Join_info_search posts the id to a password-mail endpoint and
 * reuses the same join_ok and memo fields. setView must run before any click, because it binds the
 * views and preferences editor that the other methods use.
 */
package com.bratalio.banzi.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bratalio.banzi.async.Async_Join;
import com.bratalio.banzi.async.del_Item;
import com.bratalio.util.Cuid;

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

public class Member_Login_Dialog extends Dialog implements View.OnClickListener {
	/**
	 * Activity that owns this dialog; every child dialog, alert, task and Cuid is built from it.
	 */
	public Activity context;
	Button info_btn_close;
	Button info_btn_password_search;
	Button info_btn_login;
	Button info_btn_member;
	EditText info_login_id;
	EditText info_login_password;
	String phone_info_device;
	String phone_info_model;
	/**
	 * Status text from the last reply: loginok for a login, isok for a password search; both tasks
	 * write this one field.
	 */
	String join_ok;
	Cuid cuid;
	String join_banzi;
	String key;
	String dkey;
	String dinfo;
	String memo;
	/**
	 * Static list of devices from the last login reply, one del_Item per equipment element. Each
	 * login attempt rebuilds it and setPhone empties it, so it outlives this dialog.
	 */
	public static ArrayList<del_Item> del_item;
	SharedPreferences pref;
	Join_info join_info;
	Join_info_search join_info_search;
	Dialog member_join_dialog;
	SharedPreferences.Editor edit;
	/**
	 * Views supplied by the caller, passed unchanged to every dialog opened from here.
	 */
	TextView id_text, coins_text;

	public Member_Login_Dialog(Activity a, int theme, TextView id_text, TextView coins_text) {
		super(a, theme);
		context = a;
		this.id_text = id_text;
		this.coins_text = coins_text;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_join_login);
		setView();
	}

	/**
	 * Reopens the first login dialog; Close and Back both use it, so either exit lands in the same
	 * place.
	 */
	private void setFirst() {
		member_join_dialog = new First_Login_Dialog(context, R.style.Info_Dialog, id_text, coins_text);
		member_join_dialog.show();
	}

	@Override
	public void onBackPressed() {
		dismiss();
		setFirst();
	}

	@Override
	public boolean onSearchRequested() {
		return true;
	}

	private void setView() {
		key = "";
		// The "join_info" preferences file is also read by the profile-change dialog for email,
		// password and banzi_id.
		pref = context.getSharedPreferences("join_info", Activity.MODE_PRIVATE);
		edit = pref.edit();

		info_login_id = (EditText) findViewById(R.id.info_login_id);
		info_login_password = (EditText) findViewById(R.id.info_login_password);

		info_btn_close = (Button) findViewById(R.id.info_btn_close);
		info_btn_password_search = (Button) findViewById(R.id.info_btn_password_search);
		info_btn_member = (Button) findViewById(R.id.info_btn_member);
		info_btn_login = (Button) findViewById(R.id.info_btn_login);

		info_btn_close.setOnClickListener(this);
		info_btn_password_search.setOnClickListener(this);
		info_btn_member.setOnClickListener(this);
		info_btn_login.setOnClickListener(this);

		// Runs last so the device fields are filled before any button can start a request.
		setPhone();
	}

	public void setPhone() {
		cuid = new Cuid(context);
		phone_info_device = cuid.getUID();
		phone_info_model = Build.MODEL;
		// Empties a list left by an earlier login so its entries don't carry into this session.
		if (del_item != null && del_item.size() > 0) {
			del_item.clear();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info_btn_close:
			dismiss();
			setFirst();
			break;
		case R.id.info_btn_member:
			// The join dialog is shown before this one is dismissed; both are built from the same
			// Activity.
			setJoin();
			this.dismiss();
			break;
		case R.id.info_btn_login:
			set_login_check();
			break;
		case R.id.info_btn_password_search:
			join_info_search = new Join_info_search(context);
			// Sends the id field as typed, without the trim and empty check that login applies.
			join_info_search.execute(info_login_id.getText().toString());
			break;
		default:
			break;
		}

	}

	public void set_login_check() {
		// The id is trimmed only for this test, so "  " counts as empty, but the untrimmed text is
		// what gets sent.
		if (info_login_id.getText().toString().trim().equals("")) {
			new AlertDialog.Builder(context).setTitle("사용자 정보 입력 오류")
							.setMessage("아이디가 입력되지 않았습니다.\n" + "확인 후 다시 이용하세요.")
							.setPositiveButton("확인", null).show();
		} else if (info_login_password.getText().toString().length() < 4) {
			// Password length is measured untrimmed: "abc" (3) fails and "abcd" passes.
			new AlertDialog.Builder(context).setTitle("사용자 정보 입력 오류")
							.setMessage("비밀번호가 입력되지 않았습니다.\n" + "확인 후 다시 이용하세요.")
							.setPositiveButton("확인", null).show();
		} else {
			join_info = new Join_info(context);
			// Arguments are positional: id, password, device UID, the type code "A" and model;
			// doInBackground sends them as email, passwd, dkey, dtype and dinfo.
			join_info.execute(info_login_id.getText().toString(),
							info_login_password.getText().toString(),
							phone_info_device, "A", phone_info_model);
		}
	}

	class Join_info extends Async_Join {
		String message;

		public Join_info(Context mContext) {
			super(mContext);

		}

		@Override
		protected Integer doInBackground(String... params) {
			// The property applies to the whole process, not just this connection.
			System.setProperty("http.keepAlive", "false");

			// 초기화한다.
			del_item = new ArrayList<del_Item>();
			HttpURLConnection http = null;
			String url_string = "https://app.example/banzi/xml/nbz/member/login.html";
			try {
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
				buffer.append("passwd").append("=").append(URLEncoder.encode(String.valueOf(params[1]), "UTF-8")).append("&");
				buffer.append("dkey").append("=").append(URLEncoder.encode(String.valueOf(params[2]), "UTF-8")).append("&");
				buffer.append("dtype").append("=").append(URLEncoder.encode(String.valueOf(params[3]), "UTF-8")).append("&");
				buffer.append("dinfo").append("=").append(URLEncoder.encode(String.valueOf(params[4]), "UTF-8"));

				OutputStreamWriter outStream = new OutputStreamWriter(
								http.getOutputStream());
				PrintWriter writer = new PrintWriter(outStream);
				writer.write(buffer.toString());
				// Flushing sends the body before getInputStream below waits for the reply.
				writer.flush();

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				InputStream in = http.getInputStream();
				xpp.setInput(in, "utf-8");

				int eventType = xpp.getEventType();
				// Each pass ends with xpp.next(); nextText() on a start tag consumes through that
				// tag's end tag, so the leaf end tags are never seen by the switch.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						String tag = xpp.getName();
						// Tags are matched by name anywhere in the document, and a later tag with
						// the same name overwrites the earlier value.
						if (tag.equals("loginok")) {
							join_ok = xpp.nextText();
						}
						// 반지id
						if (tag.equals("bzid")) {
							join_banzi = xpp.nextText();
						}
						if (tag.equals("dkey")) {
							dkey = xpp.nextText();
						}
						if (tag.equals("key")) {
							key = xpp.nextText();
						}
						if (tag.equals("dinfo")) {
							dinfo = xpp.nextText();
						}
						if (tag.equals("memo")) {
							memo = xpp.nextText();
						}
						break;
					case XmlPullParser.TEXT:
						break;
					case XmlPullParser.END_TAG:
						// Only container end tags such as equipment reach this case, and each one
						// stores the current join_banzi, dkey and dinfo. Two equipment elements
						// with dkey A and then B give two items, and an element without dinfo
						// reuses the previous dinfo.
						if (xpp.getName().equals("equipment")) {
							// 위에서 수급한 키값을 삭제리스트에 보여준다.
							del_Item del = new del_Item(join_banzi, dkey, dinfo);
							del_item.add(del);
						}
						break;
					default:
						break;
					}
					eventType = xpp.next();
				}

			} catch (MalformedURLException e) {
				// Any connection, protocol, I/O or parse failure returns ERROR; the finally block
				// still disconnects.
				return ERROR;
			} catch (ProtocolException e) {
				return ERROR;
			} catch (IOException e) {
				return ERROR;
			} catch (XmlPullParserException e) {
				return ERROR;
			} finally {
				if (http != null)
					http.disconnect();
			}
			// NO_ERROR means only that the reply was read; the login outcome is in join_ok.
			return NO_ERROR;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// ERROR has no case here, so a failed request opens no dialog from this switch.
			switch (result) {
			case NO_ERROR:
				// join_ok is compared with "ok", "delete" and "fail"; any other value shows
				// nothing.
				if (join_ok.equals("ok")) {
					// 로그인을 수행한다!
					Member_Login_Dialog.this.dismiss();
					// Runs after dismiss; the EditText still holds the typed id, and set_Login
					// reads both fields again itself.
					set_Login(info_login_id.getText().toString());
				} else if (join_ok.equals("delete")) {
					// 기기정보삭제 Dialog연결
					Member_Login_Dialog.this.dismiss();
					set_Del();
				} else if (join_ok.equals("fail")) {
					// 실패를 보여준다.
					new AlertDialog.Builder(Member_Login_Dialog.this.context).setTitle("로그인 정보")
									.setMessage(memo).setPositiveButton("확인", null)
									.show();
				}
				break;
			}

		}

	}

	/**
	 * Password-search task: posts only the email, then stores isok in join_ok and msg in memo for
	 * onPostExecute.
	 */
	class Join_info_search extends Async_Join {
		String message;

		public Join_info_search(Context mContext) {
			super(mContext);

		}

		@Override
		protected Integer doInBackground(String... params) {
			System.setProperty("http.keepAlive", "false");

			HttpURLConnection http = null;
			String url_string = "https://app.example/banzi/xml/nbz/member/mail_pass.html";
			try {
				URL url = new URL(url_string);
				http = (HttpURLConnection) url.openConnection();
				http.setDefaultUseCaches(false);
				http.setDoOutput(true);
				http.setDoInput(true);
				http.setRequestMethod("POST");
				http.setRequestProperty("Connection", "Keep-Alive");
				http.setRequestProperty("content-type", "application/x-www-form-urlencoded;charset=UTF-8");
				StringBuffer buffer = new StringBuffer();
				buffer.append("email").append("=").append(URLEncoder.encode(String.valueOf(params[0]), "UTF-8"));

				OutputStreamWriter outStream = new OutputStreamWriter(
								http.getOutputStream());
				PrintWriter writer = new PrintWriter(outStream);
				writer.write(buffer.toString());
				writer.flush();

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				InputStream in = http.getInputStream();
				xpp.setInput(in, "utf-8");

				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						String tag = xpp.getName();
						if (tag.equals("isok")) {
							join_ok = xpp.nextText();
						}
						if (tag.equals("msg")) {
							memo = xpp.nextText();
						}
						break;
					case XmlPullParser.TEXT:
						break;
					case XmlPullParser.END_TAG:
						break;
					default:
						break;
					}
					eventType = xpp.next();
				}

			} catch (MalformedURLException e) {
				return ERROR;
			} catch (ProtocolException e) {
				return ERROR;
			} catch (IOException e) {
				return ERROR;
			} catch (XmlPullParserException e) {
				return ERROR;
			} finally {
				if (http != null)
					http.disconnect();
			}
			return NO_ERROR;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case NO_ERROR:
				// Both branches show the same alert with the server's msg, so the outcome text
				// comes entirely from the reply.
				if (join_ok.equals("ok")) {
					new AlertDialog.Builder(Member_Login_Dialog.this.context).setTitle("비밀번호 찾기")
									.setMessage(memo).setPositiveButton("확인", null)
									.show();
				} else {
					new AlertDialog.Builder(Member_Login_Dialog.this.context).setTitle("비밀번호 찾기")
									.setMessage(memo).setPositiveButton("확인", null)
									.show();
				}
				break;
			}

		}

	}

	/**
	 * Opens the member join dialog with the same style and the views passed through.
	 */
	private void setJoin() {
		member_join_dialog = new Member_Join_Dialog(context,
						R.style.Info_Dialog, id_text, coins_text);
		member_join_dialog.show();
	}

	/**
	 * Saves the typed credentials, device UID and join_banzi with login_select 0, then opens the
	 * device-removal dialog; commit writes synchronously, so the values are stored before that
	 * dialog opens.
	 */
	private void set_Del() {
		edit.putString("email", info_login_id.getText().toString());
		edit.putString("password", info_login_password.getText().toString());
		edit.putString("d_key", phone_info_device);
		edit.putString("banzi_id", join_banzi);
		edit.putInt("login_select", 0);
		edit.commit();

		member_join_dialog = new Member_Del_Dialog(context,
						R.style.Info_Dialog, id_text, coins_text);
		member_join_dialog.show();
	}

	/**
	 * Writes the same fields as set_Del, but login_select 1 marks a completed login rather than
	 * the device-removal path.
	 */
	private void set_Login(String email) {
		edit.putString("email", info_login_id.getText().toString());
		edit.putString("password", info_login_password.getText().toString());
		edit.putString("d_key", phone_info_device);
		edit.putString("banzi_id", join_banzi);
		edit.putInt("login_select", 1);
		edit.commit();

		member_join_dialog = new Member_Regist_Dialog(context, R.style.Info_Dialog, 1, id_text, coins_text);
		member_join_dialog.show();

	}
}
