/*
 * Screen for buying coin packages. setView fills six rows with the coin, bonus coin and price
 * values held by Banzi_app, and wires each row's button to setCharge with a 1-based item number.
 * setCharge first asks StoreBilling to complete the purchase of "coin_" + item. Only when that
 * succeeds does it start Charge_info, which POSTs email, dkey and item from the join_info
 * preferences and stores the reply's msg in memo. Charge_info shows that message once its task
 * returns 1; a failed store purchase shows a notice instead and sends nothing to the server.
 */
package com.bratalio.banzi.coins_charge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratalio.banzi.app.Banzi_app;
import com.bratalio.banzi.async.Async_Join;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

import kr.co.fennenia.banzicomicbook.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import store.billing.StoreBilling;

public class Act_Banzi_Coins_Charge extends Activity {

	Banzi_app app;
	Button back;
	SharedPreferences pref;
	Charge_info charge_info;
	/**
	 * Written by Charge_info on its background thread and read in its onPostExecute on the UI
	 * thread; null if the reply has no msg element.
	 */
	String memo;

	// 패키지 1~6 의 코인 / 보너스코인 / 가격 / 충전 버튼
	int[] coin_text = { R.id.coin_text1, R.id.coin_text2, R.id.coin_text3, R.id.coin_text4, R.id.coin_text5, R.id.coin_text6 };
	/**
	 * The four arrays are parallel: index i in each one belongs to the same package row. They must
	 * all keep six entries to match the loop bound in setView.
	 */
	int[] bonuscoin_text = { R.id.bonuscoin_text1, R.id.bonuscoin_text2, R.id.bonuscoin_text3, R.id.bonuscoin_text4, R.id.bonuscoin_text5, R.id.bonuscoin_text6 };
	int[] pay_text = { R.id.pay1, R.id.pay2, R.id.pay3, R.id.pay4, R.id.pay5, R.id.pay6 };
	/**
	 * The item number comes from the array position, not the button id, so btn_coin_1000 at index
	 * 5 charges item 6.
	 */
	int[] btn_coin = { R.id.btn_coin_100, R.id.btn_coin_200, R.id.btn_coin_300, R.id.btn_coin_400, R.id.btn_coin_500, R.id.btn_coin_1000 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_coins_charge);
		setView();
	}

	public void setView() {
		app = (Banzi_app) getApplication();
		// join_info is the preference file that setCharge later reads email and d_key from.
		pref = getSharedPreferences("join_info", MODE_PRIVATE);
		// 이벤트 정보로 받은 코인 패키지 표시
		for (int i = 0; i < 6; i++) {
			((TextView) findViewById(coin_text[i])).setText(app.getCoin(i));
			((TextView) findViewById(bonuscoin_text[i])).setText(app.getBonusCoin(i));
			((TextView) findViewById(pay_text[i])).setText(app.getPay(i));
			// Copied into a final local so each anonymous listener captures its own value; rows 0
			// to 5 become items 1 to 6.
			final int item = i + 1;
			findViewById(btn_coin[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setCharge(item);
				}
			});
		}
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	// 결제가 끝난 경우에만 서버에 충전 요청
	public void setCharge(int item) {
		// Example: tapping the third row gives item 3, so the store product is "coin_3" and the
		// server request then carries item=3.
		if (StoreBilling.purchase(this, "coin_" + item)) {
			charge_info = new Charge_info(this);
			// A missing preference is sent as an empty string rather than null.
			charge_info.execute(pref.getString("email", ""), pref.getString("d_key", ""), String.valueOf(item));
		} else {
			new AlertDialog.Builder(this).setTitle("알림")
			.setMessage("결제가 완료되지 않았습니다.")
			.setPositiveButton("확인", null)
			.show();
		}
	}

	/**
	 * Declared as an inner class so it can write the activity's memo field and build dialogs on
	 * the activity.
	 */
	class Charge_info extends Async_Join {

		public Charge_info(Context mContext) {
			super(mContext);
		}

		@Override
		protected Integer doInBackground(String... params) {
			System.setProperty("http.keepAlive", "false");
			HttpURLConnection http = null;
			String url_string = "https://coin.example/banzi/xml/nbz/coin/charge.html";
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
				buffer.append("dkey").append("=").append(URLEncoder.encode(String.valueOf(params[1]), "UTF-8")).append("&");
				// item is appended without URL encoding; setCharge passes String.valueOf of an
				// int, which is digits only.
				buffer.append("item").append("=").append(params[2]);

				PrintWriter writer = new PrintWriter(new OutputStreamWriter(http.getOutputStream()));
				writer.write(buffer.toString());
				writer.flush();

				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				InputStream in = http.getInputStream();
				xpp.setInput(in, "utf-8");

				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						String tag = xpp.getName();
						if (tag.equals("msg")) {
							memo = xpp.nextText();
						}
					}
					eventType = xpp.next();
				}
			} catch (MalformedURLException e) {
				// On 2, onPostExecute shows nothing, so a failed charge request gives no message.
				return 2;
			} catch (ProtocolException e) {
				return 2;
			} catch (IOException e) {
				return 2;
			} catch (XmlPullParserException e) {
				return 2;
			} finally {
				if (http != null)
					http.disconnect();
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// 충전 결과 (서버 메시지에 새 잔액이 있다)
			if (result == 1) {
				// The dialog is built on the activity, because a dialog needs a window context.
				new AlertDialog.Builder(Act_Banzi_Coins_Charge.this)
				.setTitle("코인 충전").setMessage(memo)
				.setPositiveButton("확인", null).show();
			}
		}
	}
}
