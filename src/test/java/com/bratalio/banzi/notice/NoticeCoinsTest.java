/*
 * Robolectric tests for the notice list and detail screens, the coin history, the event rewards
 * and the coin charge screen, all run against the test server. Expected values are read from the
 * catalogue text the server is built from, so the assertions follow that data. Hit counts on the
 * server pages and balances read through balance show what actually reached the server.
 * StoreBilling's paid flag is switched on only in the paid charge test and is reset after every
 * test.
 */
package com.bratalio.banzi.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bratalio.banzi.app.Banzi_app;
import com.bratalio.banzi.coins_charge.Act_Banzi_Coins_Charge;
import com.bratalio.banzi.coins_view.Act_Coins_View;
import com.bratalio.banzi.event.Act_Event;
import com.bratalio.banzi.member.First_Login_Dialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kr.co.fennenia.banzicomicbook.Act_Banzi_main;
import kr.co.fennenia.banzicomicbook.AppTest;
import kr.co.fennenia.banzicomicbook.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import store.billing.StoreBilling;
public class NoticeCoinsTest extends AppTest {
	/**
	 * CATALOGUE is a path relative to the working directory; COIN is the page whose hits count
	 * reward requests.
	 */
	static final String CATALOGUE = "stubs/server/catalogue.txt", COIN = "/banzi/xml/nbz/coin/coin.html";
	static final String MEMBERS_ONLY = "회원가입을 하셔야 이용하실수 있습니다.";

	@After
	public void unpaid() {
		// Resets the flag after each test, so a paid state never carries into a test that expects
		// an unpaid charge.
		StoreBilling.setPaid(false);
	}

	@Test
	public void noticesListedMarkedAlternatedAndOpened() throws Exception {
		// Notice entries carry the title in field 1, the body in 2, the date in 3 and the new flag
		// in 4.
		List<String[]> notices = catalogue("notice");
		Act_Notice notice = start(Act_Notice.class);
		ListView list = notice.findViewById(R.id.notice_list);
		waitFor(() -> list.getAdapter() != null);
		// Lays out the rows so that getChildAt can return them.
		shadowOf(list).populateItems();
		assertEquals(notices.size(), list.getChildCount());
		for (int i = 0; i < notices.size(); i++) {
			View row = list.getChildAt(i);
			assertEquals(notices.get(i)[1], text(row, R.id.item_title));
			assertEquals(notices.get(i)[3], text(row, R.id.item_date));
			// Only a flag of exactly 1 shows the new badge; any other value hides it.
			assertEquals(notices.get(i)[4].equals("1") ? View.VISIBLE : View.GONE, row.findViewById(R.id.item_notice_new).getVisibility());
			// Backgrounds alternate from the first row: even positions use selector_b and odd
			// positions use selector_a.
			assertEquals(i % 2 == 0 ? R.drawable.notice_list_selector_b : R.drawable.notice_list_selector_a,
					shadowOf(row.findViewById(R.id.item_notice_bg).getBackground()).getCreatedFromResId());
		}

		int last = notices.size() - 1;
		list.performItemClick(list.getChildAt(last), last, 0);
		// The detail screen starts only after its request is answered, so the test waits for it.
		waitFor(() -> shadowOf(notice).peekNextStartedActivity() != null);
		View view = next(notice, Act_Notice_View.class).getWindow().getDecorView();
		assertEquals(notices.get(last)[1], text(view, R.id.notice_title));
		// The catalogue stores each line break as a backslash followed by n, and the view shows
		// real line breaks.
		assertEquals(notices.get(last)[2].replace("\\n", "\n"), text(view, R.id.notice_contant));
		assertEquals(notices.get(last)[3], text(view, R.id.notice_date));
	}

	@Test
	public void emptyNoticeListLeavesListWithoutRows() throws Exception {
		// The multiline pattern deletes every notice line together with its newline, which leaves
		// the list page with no entries.
		restartServer(text -> text.replaceAll("(?m)^notice=.*\n", ""));

		Act_Notice notice = start(Act_Notice.class);
		// Right after start, the latest dialog is the loading one.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		assertEquals(1, server.hits("/banzi/xml/nbz/board/list.html"));
		ListView list = notice.findViewById(R.id.notice_list);
		// With no entries, no adapter is set at all and the list has no rows.
		assertNull(list.getAdapter());
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void noticeWhoseServerFailsWithoutBodyEndsItsLoadingAndOpensNothing() throws Exception {
		Act_Notice notice = start(Act_Notice.class);
		ListView list = notice.findViewById(R.id.notice_list);
		waitFor(() -> list.getAdapter() != null);
		shadowOf(list).populateItems();
		// Failing the view page after the list has loaded makes only the detail request fail.
		server.fail("/banzi/xml/nbz/board/view.html");
		list.performItemClick(list.getChildAt(0), 0, 0);
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		assertEquals(1, server.hits("/banzi/xml/nbz/board/view.html"));
		assertNull(shadowOf(notice).getNextStartedActivity());
	}

	@Test
	public void noticeScreensClosedByTheirTapOpenNoLoginWhenItsCoinRequestFails() throws Exception {
		// No member or device call creates this account, so the server refuses the stored login
		// and each screen opens a first login dialog.
		prefs().edit().putString("email", "gone@banzi.example").putString("password", "old").putInt("login_select", 1).commit();
		closedByTap(start(Act_Notice.class));

		Act_Notice notice = start(Act_Notice.class);
		ListView list = notice.findViewById(R.id.notice_list);
		waitFor(() -> list.getAdapter() != null);
		// Closes the dialog the refused login opened before the rows are used.
		dialog(First_Login_Dialog.class).dismiss();
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(0), 0, 0);
		closedByTap(next(notice, Act_Notice_View.class));
	}

	@Test
	public void coinHistoryShowsUsedAndCreditedAsServerRecords() throws Exception {
		member("reader@banzi.example", "pw1234");
		// Reward and purchase requests carry the email and the stored d_key.
		String form = "email=reader@banzi.example&dkey=" + prefs().getString("d_key", "");
		post("https://coin.example/banzi/xml/nbz/coin/coin.html", form + "&cncd=r");
		String[] chapter = catalogue("chapter").get(1);
		// Buys the second chapter entry; its fields 0 and 1 are sent as theme and code.
		post("https://coin.example/banzi/xml/nbz/contents/buy_chapter.html", form + "&theme=" + chapter[0] + "&code=" + chapter[1]);

		Act_Coins_View coins = start(Act_Coins_View.class);
		assertEquals("reader@banzi.example", text(coins.getWindow().getDecorView(), R.id.coins_view_id));
		ListView list = coins.findViewById(R.id.coin_view_list);
		waitFor(() -> list.getAdapter() != null);
		shadowOf(list).populateItems();
		// Rows follow the order in which the server recorded them: first the 100-coin credit in
		// blue with coin_use_2, then the purchase in red with coin_use_1, showing the chapter's
		// field 4 as its amount and field 3 as its title.
		assertEquals(2, list.getChildCount());
		row(list.getChildAt(0), "100", Color.rgb(14, 93, 175), R.drawable.coin_use_2);
		row(list.getChildAt(1), chapter[4], Color.rgb(222, 39, 39), R.drawable.coin_use_1);
		assertEquals(chapter[3], text(list.getChildAt(1), R.id.item_title));
	}

	@Test
	public void eventRewardsForReviewAndInstalledDiary() throws Exception {
		member("reader@banzi.example", "pw1234");
		Act_Event event = start(Act_Event.class);
		// Alerts are compared with the latest one from before the tap, so only a new alert counts.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(event.getWindow().getDecorView(), R.id.btn_event_review);
		// The review button opens the store page of this app and grants the reward.
		assertEquals("market://details?id=kr.co.fennenia.banzicomicbook", shadowOf(event).getNextStartedActivity().getDataString());
		assertEquals("리뷰 작성 보상 100코인이 지급되었습니다.", alertAfter(before));

		PackageInfo diary = new PackageInfo();
		diary.packageName = "com.bratalio.BanziDiary";
		diary.applicationInfo = new ApplicationInfo();
		diary.applicationInfo.packageName = diary.packageName;
		// Registering the package with the shadow package manager makes the diary button grant a
		// reward instead of opening the store.
		shadowOf(app.getPackageManager()).installPackage(diary);
		before = ShadowAlertDialog.getLatestAlertDialog();
		// Runs a second of main looper time before the next tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		click(event.getWindow().getDecorView(), R.id.btn_event_diary);
		assertEquals("다이어리 보상 100코인이 지급되었습니다.", alertAfter(before));
		assertNull(shadowOf(event).getNextStartedActivity());
		// The server balance is the sum of both 100-coin rewards.
		assertTrue(balance("reader@banzi.example", "pw1234").contains("<coin>200</coin>"));
	}

	@Test
	public void diaryAbsentOpensItsStorePageAndAsksNothing() throws Exception {
		member("reader@banzi.example", "pw1234");
		Act_Event event = start(Act_Event.class);
		click(event.getWindow().getDecorView(), R.id.btn_event_diary);
		assertEquals("market://details?id=com.bratalio.BanziDiary", shadowOf(event).getNextStartedActivity().getDataString());
		// Even after a second has run, no coin request was sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, server.hits(COIN));
	}

	@Test
	public void secondClaimOfSameRewardIsRefused() throws Exception {
		member("reader@banzi.example", "pw1234");
		Act_Event event = start(Act_Event.class);
		click(event.getWindow().getDecorView(), R.id.btn_event_review);
		// Waits for the first reward alert, then keeps it so the refusal that follows can be told
		// apart.
		alertAfter(null);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		click(event.getWindow().getDecorView(), R.id.btn_event_review);
		assertEquals("이미 받은 보상입니다.", alertAfter(first));
		// Both claims reached the coin page, but the balance holds only one reward.
		assertEquals(2, server.hits(COIN));
		assertTrue(balance("reader@banzi.example", "pw1234").contains("<coin>100</coin>"));
	}

	@Test
	public void guestTapsOnMembersOnlyButtonsAreRefused() throws Exception {
		// With a single key element in the answer, the pattern leaves that element's content.
		String guest = post("https://smart.comics.example/banzi/xml/nbz/member/guest_login.html", "dkey=device1&dtype=A&dinfo=test")
				.replaceAll("(?s).*<key>(.*)</key>.*", "$1");
		prefs().edit().putString("email", guest).putInt("login_select", 2).commit();
		Act_Event event = start(Act_Event.class);
		View root = event.getWindow().getDecorView();
		// Each members-only button must show a new alert with the members-only text and start no
		// activity.
		for (int id : new int[] { R.id.btn_event_review, R.id.btn_event_diary, R.id.btn_coins_view, R.id.btn_coins_charge }) {
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			click(root, id);
			assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(MEMBERS_ONLY, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertNull(shadowOf(event).getNextStartedActivity());
		}
		assertEquals(0, server.hits(COIN));
	}

	@Test
	public void paidChargeCreditsPackageAndShowsNewBalance() throws Exception {
		// The first event entry lists six packages: fields 1 to 3 hold the coins, bonus coins and
		// prices, each separated by slashes.
		String[] event = catalogue("event").get(0);
		String[] coin = event[1].split("/"), bonus = event[2].split("/"), pay = event[3].split("/");
		member("reader@banzi.example", "pw1234");
		Banzi_app banzi = (Banzi_app) app;
		Act_Banzi_main main = start(Act_Banzi_main.class);
		connected();
		// The charge screen is opened only after getPay(5) is set and the link preference reads
		// in.
		waitFor(() -> banzi.getPay(5) != null && "in".equals(prefs().getString("link", "")));
		click(main.getWindow().getDecorView(), R.id.btn_coins_charge);
		Act_Banzi_Coins_Charge charge = next(main, Act_Banzi_Coins_Charge.class);
		View root = charge.getWindow().getDecorView();
		int[][] ids = { { R.id.coin_text1, R.id.bonuscoin_text1, R.id.pay1 }, { R.id.coin_text2, R.id.bonuscoin_text2, R.id.pay2 },
				{ R.id.coin_text3, R.id.bonuscoin_text3, R.id.pay3 }, { R.id.coin_text4, R.id.bonuscoin_text4, R.id.pay4 },
				{ R.id.coin_text5, R.id.bonuscoin_text5, R.id.pay5 }, { R.id.coin_text6, R.id.bonuscoin_text6, R.id.pay6 } };
		for (int i = 0; i < 6; i++) {
			assertEquals(coin[i], text(root, ids[i][0]));
			assertEquals(bonus[i], text(root, ids[i][1]));
			assertEquals(pay[i], text(root, ids[i][2]));
		}

		StoreBilling.setPaid(true);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(root, R.id.btn_coin_300);
		// btn_coin_300 is the third package, index 2, so its credit is coins plus bonus; for
		// example, 300 and 30 give 330. The fresh account starts at 0, so that figure is both the
		// charge and the new balance.
		int credited = Integer.parseInt(coin[2]) + Integer.parseInt(bonus[2]);
		assertEquals(credited + "코인이 충전되었습니다. 잔액 " + credited + "코인", alertAfter(before));
		assertTrue(balance("reader@banzi.example", "pw1234").contains("<coin>" + credited + "</coin>"));
	}

	@Test
	public void unpaidChargeSaysNotPaidAndCreditsNothing() throws Exception {
		member("reader@banzi.example", "pw1234");
		Act_Banzi_Coins_Charge charge = start(Act_Banzi_Coins_Charge.class);
		// StoreBilling is unpaid here, so the tap ends at the not-paid alert.
		click(charge.getWindow().getDecorView(), R.id.btn_coin_100);
		assertEquals("결제가 완료되지 않았습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No charge request is sent, and the balance stays 0.
		assertEquals(0, server.hits("/banzi/xml/nbz/coin/charge.html"));
		assertTrue(balance("reader@banzi.example", "pw1234").contains("<coin>0</coin>"));
	}

	/** Taps coin view on a screen whose stored login the server refuses, and waits out the coin request the tap sent. */
	private static void closedByTap(Activity screen) {
		// Closes the dialog the refused login opened, then taps coin view.
		dialog(First_Login_Dialog.class).dismiss();
		click(screen.getWindow().getDecorView(), R.id.btn_coins_view);
		// The tap closes this screen and starts the coin view.
		assertTrue(screen.isFinishing());
		assertEquals(Act_Coins_View.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		// After the loading dialog of the coin request ends, no new first login dialog is showing.
		assertNull(showing(First_Login_Dialog.class));
	}

	private static void row(View row, String coin, int color, int icon) {
		TextView amount = row.findViewById(R.id.item_coin);
		assertEquals(coin, amount.getText().toString());
		assertEquals(color, amount.getCurrentTextColor());
		// The icon is identified by the resource its background drawable was created from.
		assertEquals(icon, shadowOf(row.findViewById(R.id.item_use).getBackground()).getCreatedFromResId());
	}

	private String balance(String email, String password) throws Exception {
		// Reads the member's record with the stored d_key; tests look for the coin element in the
		// answer.
		return post("https://smart.comics.example/banzi/xml/nbz/member/member_info.html",
				"email=" + email + "&passwd=" + password + "&dkey=" + prefs().getString("d_key", ""));
	}

	/** The catalogue's entries of one kind, fields split. */
	private static List<String[]> catalogue(String kind) throws Exception {
		List<String[]> entries = new ArrayList<>();
		// A line counts only if it begins with the kind and an equals sign. For kind a, the line
		// "a=x|y" gives ["x", "y"]. The bar is escaped because split takes a regex, and
		// String.split drops trailing empty fields.
		for (String line : Files.readAllLines(Paths.get(CATALOGUE)))
			if (line.startsWith(kind + "=")) entries.add(line.substring(kind.length() + 1).split("\\|"));
		return entries;
	}
}
