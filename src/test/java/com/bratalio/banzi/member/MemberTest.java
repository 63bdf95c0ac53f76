/*
 * Robolectric tests that drive the member dialogs (first login, join, login, device delete,
 * profile and password change) from the main and event screens against the test server. Each test
 * checks what the UI shows, what lands in shared preferences and what the server answers
 * afterwards. Server state is set up and read back by posting to the member pages, so several
 * tests compare the app's notice with the server's own answer to the same request. In these tests
 * login_select reads 2 after a guest login, 1 after a member login and 0 when nobody is logged in.
 */
package com.bratalio.banzi.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ImageView;

import com.bratalio.banzi.app.Banzi_app;
import com.bratalio.banzi.cartoon.Act_Cartoon;
import com.bratalio.banzi.event.Act_Event;
import com.bratalio.util.Cuid;

import java.util.List;
import java.util.stream.Collectors;

import kr.co.fennenia.banzicomicbook.Act_Banzi_main;
import kr.co.fennenia.banzicomicbook.AppTest;
import kr.co.fennenia.banzicomicbook.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MemberTest extends AppTest {
	/**
	 * Base of the member pages; every request below appends a page name to it.
	 */
	static final String MEMBER = "https://app.example/banzi/xml/nbz/member/";

	@Test
	public void guestLoginStoresKeyAndOpensGuestWelcome() throws Exception {
		Act_Banzi_main main = start(Act_Banzi_main.class);
		tap(dialog(First_Login_Dialog.class), R.id.info_btn_login_guest);
		Member_Regist_Dialog welcome = dialog(Member_Regist_Dialog.class);
		// The guest key is stored under the email preference; posting guest_login again with this
		// device's UID must return the same key.
		String key = prefs().getString("email", "");
		assertEquals(key, tag(post(MEMBER + "guest_login.html", "dkey=" + new Cuid(app).getUID()), "key"));
		assertEquals(2, prefs().getInt("login_select", 0));
		assertEquals(key + "님 반갑습니다.", text(welcome, R.id.guest_id));
		// The bar helper joins id text and coin text with a slash, so a new guest shows its key
		// with zero coins.
		assertEquals(key + "/0", bar(main));

		tap(welcome, R.id.info_btn_confirm);
		Main_Event_Dialog event = dialog(Main_Event_Dialog.class);
		// As a guest, the event relay only shows the members-only notice, and no activity is
		// started.
		assertEquals("회원가입을 하셔야 이용하실수 있습니다.", notice(() -> tap(event, R.id.event_relay)));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void joinWithAgreedTermsOpensWelcomeAndUsedEmailGetsNotice() throws Exception {
		// Registers the email from another device first, so the join on this device collides with
		// it.
		device("join.html", "used@example.com", "tablet");
		Member_Join_Dialog join = joinDialog();
		// Each terms button opens the info popup, and the close button found in the popup's own
		// view hides it again.
		for (int info : new int[] {R.id.btn_info_1, R.id.btn_info_2}) {
			tap(join, info);
			assertTrue(join.info_popup.isShowing());
			click(join.info_view, R.id.info_btn_close);
			assertFalse(join.info_popup.isShowing());
		}
		// check_info_1 with re_check_3 is one agreement pair that passes; agreeAndType uses
		// re_check_1 with re_check_3 instead.
		tap(join, R.id.check_info_1);
		tap(join, R.id.re_check_3);
		type(join, R.id.edit_id, "used@example.com");
		type(join, R.id.edit_password, "abcd");
		type(join, R.id.edit_password_confirm, "abcd");
		// The taken email only yields a notice and the dialog stays open, so the same fields are
		// reused with a new email.
		assertEquals("사용된 이메일주소 입니다.", notice(() -> tap(join, R.id.btn_regist)));

		type(join, R.id.edit_id, "new.reader@example.com");
		tap(join, R.id.btn_regist);
		Member_Regist_Dialog welcome = dialog(Member_Regist_Dialog.class);
		assertEquals("new.reader@example.com님 반갑습니다.", text(welcome, R.id.login_id));
		assertEquals(1, prefs().getInt("login_select", 0));
		assertEquals("abcd", prefs().getString("password", ""));
	}

	@Test
	public void joinSendsPasswordWithFormCharactersAsTyped() throws Exception {
		Member_Join_Dialog join = joinDialog();
		// The password holds +, &, = and %, characters that carry meaning in a form body.
		agreeAndType(join, "new.reader@example.com", "a+b&c=d%", "a+b&c=d%");
		tap(join, R.id.btn_regist);
		dialog(Member_Regist_Dialog.class);
		// Logging in with the password encoded by enc answers isok ok only if the join stored
		// exactly the typed characters.
		assertEquals("ok", tag(post(MEMBER + "member_info.html", "email=new.reader@example.com&passwd=" + enc("a+b&c=d%") + "&dkey=" + enc(new Cuid(app).getUID())), "isok"));
	}

	@Test
	public void loginShowsServerAnswersThenWelcomeWithCoinsAndEventOpensSecondBook() throws Exception {
		device("join.html", "reader@example.com", "tablet");
		// Credits the account before the app starts, so the bar later shows 100 coins.
		post("https://coin.example/banzi/xml/nbz/coin/coin.html", "email=reader@example.com&cncd=r");
		Act_Banzi_main main = start(Act_Banzi_main.class);
		Member_Login_Dialog login = loginDialog("reader@example.com", "abce");
		// Both notices must equal the server's own answer to the same request: the reset-mail
		// message, then the memo for abce against the joined password abcd.
		assertEquals(tag(post(MEMBER + "mail_pass.html", "email=reader@example.com"), "msg"),
				notice(() -> tap(login, R.id.info_btn_password_search)));
		assertEquals(tag(post(MEMBER + "login.html", "email=reader@example.com&passwd=abce"), "memo"),
				notice(() -> tap(login, R.id.info_btn_login)));
		// A refused login leaves the member state at 0.
		assertEquals(0, prefs().getInt("login_select", 0));

		type(login, R.id.info_login_password, "abcd");
		tap(login, R.id.info_btn_login);
		Member_Regist_Dialog welcome = dialog(Member_Regist_Dialog.class);
		assertEquals("reader@example.com님 반갑습니다.", text(welcome, R.id.login_id));
		assertEquals(1, prefs().getInt("login_select", 0));
		// The coin count can arrive after the welcome dialog, so the test waits until the bar
		// shows it.
		waitFor(() -> bar(main).equals("reader@example.com/100"));

		// Cleared first, so reading true after the relay tap proves the tap set it.
		Banzi_app.BANZI_EVENT_COMICBOOK_2ND = false;
		tap(welcome, R.id.info_btn_close);
		Main_Event_Dialog event = dialog(Main_Event_Dialog.class);
		// Waits until the event image has loaded before tapping the relay.
		waitFor(() -> ((ImageView) event.findViewById(R.id.event_image)).getDrawable() != null);
		tap(event, R.id.event_relay);
		assertEquals(Act_Cartoon.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Banzi_app.BANZI_EVENT_COMICBOOK_2ND);
		assertFalse(event.isShowing());
	}

	@Test
	public void deletingADeviceLogsInAgainAndOpensWelcome() throws Exception {
		// Three other devices already hold the account, so logging in here opens the delete dialog
		// rather than completing the login.
		String[] bzid = threeOtherDevices();
		Member_Del_Dialog del = deleteDialog(bzid);
		// del2 targets the second listed device, bzid[1]; the positive button of the confirm alert
		// carries out the delete.
		tap(del, R.id.info_btn_del2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Member_Regist_Dialog welcome = dialog(Member_Regist_Dialog.class);
		assertFalse(del.isShowing());
		assertEquals("busy@example.com님 반갑습니다.", text(welcome, R.id.login_id));
		assertEquals(1, prefs().getInt("login_select", 0));
		// Logs in again from phone2, whose id was deleted: the answer reports delete in loginok,
		// no longer lists bzid[1], and does list the id this device stored under banzi_id.
		String again = post(MEMBER + "login.html", "email=busy@example.com&passwd=abcd&dkey=phone2"), id = prefs().getString("banzi_id", "");
		assertEquals("delete", tag(again, "loginok"));
		assertFalse(again.contains(bzid[1]));
		assertTrue(id.startsWith("BZ") && again.contains("<bzid>" + id + "</bzid>"));
	}

	@Test
	public void logoutResetsBarAndOpensFirstLogin() throws Exception {
		member("me@example.com", "abcd");
		Act_Banzi_main main = mainScreen();
		assertEquals("me@example.com/0", bar(main));
		tap(main, R.id.btn_id);
		tap(dialog(Member_Profile_Dialog.class), R.id.info_btn_logout);
		dialog(First_Login_Dialog.class);
		// With a default of 1, a missing key would fail the check, so the 0 must have been
		// written.
		assertEquals(0, prefs().getInt("login_select", 1));
		assertEquals("Login/0", bar(main));
	}

	@Test
	public void storedPasswordOpensChangeWhoseNewPasswordIsCheckedAndStored() throws Exception {
		member("me@example.com", "abcd");
		// Typing the stored password abcd into the profile dialog lets its change button open the
		// change dialog.
		tap(profileDialog("abcd"), R.id.info_btn_password_change);
		Member_Profile_Change_Dialog change = dialog(Member_Profile_Change_Dialog.class);
		// Three characters count as no password, the same rule the join applies.
		type(change, R.id.info_login_password, "wxy");
		type(change, R.id.info_login_password_confirm, "wxy");
		assertEquals("비밀번호가 입력되지 않았습니다.\n확인 후 다시 이용하세요.", notice(() -> tap(change, R.id.info_btn_password_change)));
		type(change, R.id.info_login_password, "wxyz");
		type(change, R.id.info_login_password_confirm, "wxyy");
		assertEquals("비밀번호가 일치하지 않습니다.\n확인 후 다시 이용하세요.", notice(() -> tap(change, R.id.info_btn_password_change)));
		// Neither refusal reached the server.
		assertEquals(0, server.hits("/banzi/xml/nbz/member/pass_change.html"));

		type(change, R.id.info_login_password_confirm, "wxyz");
		String memo = notice(() -> tap(change, R.id.info_btn_password_change));
		assertEquals("wxyz", prefs().getString("password", ""));
		// The server now holds wxyz as the current password, so posting the same change again
		// yields the same memo the app showed.
		assertEquals(tag(post(MEMBER + "pass_change.html", "email=me@example.com&passwd=wxyz&passwd1=wxyz"), "memo"), memo);
	}

	@Test
	public void topBarShowsMembersCoinsFromServerOnEveryScreen() throws Exception {
		member("me@example.com", "abcd");
		post("https://coin.example/banzi/xml/nbz/coin/coin.html", "email=me@example.com&cncd=d");
		Act_Banzi_main main = mainScreen();
		waitFor(() -> bar(main).equals("me@example.com/100"));
		tap(main, R.id.btn_event);
		Act_Event event = next(main, Act_Event.class);
		// The event screen reads the coins on its own, so its bar must also reach 100.
		waitFor(() -> bar(event).equals("me@example.com/100"));
	}

	// The rules the jobs rest on

	@Test
	public void joinAcceptsOnlyEmailsBothPatternsAccept() throws Exception {
		Member_Join_Dialog join = joinDialog();
		// Accepted: dots and an underscore in the local part, and a multi-label domain. Refused in
		// turn: a hyphen, a digit in the last label, no last label at all, and a non-ASCII local
		// part.
		assertTrue(join.set_id_setting("reader.one_2@mail.example.co.kr"));
		assertFalse(join.set_id_setting("reader-one@example.com"));
		assertFalse(join.set_id_setting("reader@example.c0m"));
		assertFalse(join.set_id_setting("reader@example"));
		assertFalse(join.set_id_setting("독자@example.com"));

		// An email that set_id_setting refuses is reported as a missing id, and no join request is
		// sent.
		agreeAndType(join, "reader@example", "abcd", "abcd");
		assertEquals("아이디가 입력되지 않았습니다.\n확인 후 다시 이용하세요.", notice(() -> tap(join, R.id.btn_regist)));
		assertEquals(0, server.hits("/banzi/xml/nbz/member/join.html"));
	}

	@Test
	public void shortPasswordAndUnconfirmedPasswordAreRefused() throws Exception {
		Member_Join_Dialog join = joinDialog();
		// Three characters count as no password; four that differ from the confirm field get their
		// own notice.
		agreeAndType(join, "reader@example.com", "abc", "abc");
		assertEquals("비밀번호가 입력되지 않았습니다.\n확인 후 다시 이용하세요.", notice(() -> tap(join, R.id.btn_regist)));
		agreeAndType(join, "reader@example.com", "abcd", "abce");
		assertEquals("비밀번호가 확인이 되지 않았습니다.\n확인 후 다시 이용하세요.", notice(() -> tap(join, R.id.btn_regist)));

		// The login dialog opened from the join dialog applies the same checks: first a missing
		// id, then a three-character password.
		tap(join, R.id.btn_re_login);
		Member_Login_Dialog login = dialog(Member_Login_Dialog.class);
		type(login, R.id.info_login_password, "abcd");
		assertEquals("아이디가 입력되지 않았습니다.\n확인 후 다시 이용하세요.", notice(() -> tap(login, R.id.info_btn_login)));
		type(login, R.id.info_login_id, "reader@example.com");
		type(login, R.id.info_login_password, "abc");
		assertEquals("비밀번호가 입력되지 않았습니다.\n확인 후 다시 이용하세요.", notice(() -> tap(login, R.id.info_btn_login)));
		// None of the refusals sent a join or a login request.
		assertEquals(0, server.hits("/banzi/xml/nbz/member/join.html") + server.hits("/banzi/xml/nbz/member/login.html"));
	}

	@Test
	public void termsNotAgreedRefuseJoin() throws Exception {
		Member_Join_Dialog join = joinDialog();
		type(join, R.id.edit_id, "reader@example.com");
		type(join, R.id.edit_password, "abcd");
		type(join, R.id.edit_password_confirm, "abcd");
		String notAgreed = "서비스 이용약관과 개인정보처리방침을\n동의하셔야 회원가입이 가능합니다.";
		// No combination tried here taps re_check_3, which both passing paths tap, so each one is
		// refused before any request.
		tap(join, R.id.re_check_1);
		assertEquals(notAgreed, notice(() -> tap(join, R.id.btn_regist)));
		tap(join, R.id.check_info_2);
		tap(join, R.id.check_info_1);
		assertEquals(notAgreed, notice(() -> tap(join, R.id.btn_regist)));
		tap(join, R.id.re_check_1);
		tap(join, R.id.re_check_4);
		assertEquals(notAgreed, notice(() -> tap(join, R.id.btn_regist)));
		assertEquals(0, server.hits("/banzi/xml/nbz/member/join.html"));
	}

	@Test
	public void wrongPasswordOpensNoChangeAndServerRefusalKeepsStoredPassword() throws Exception {
		member("me@example.com", "abcd");
		Member_Profile_Dialog profile = profileDialog("abce");
		// The typed abce differs from the stored abcd, so the profile dialog refuses on its own
		// and no change dialog opens.
		assertEquals("비밀번호가 일치하지 않습니다.\n확인 후 다시 이용하세요.", notice(() -> tap(profile, R.id.info_btn_password_change)));
		assertNull(showing(Member_Profile_Change_Dialog.class));
		type(profile, R.id.info_login_password, "abcd");
		tap(profile, R.id.info_btn_password_change);
		Member_Profile_Change_Dialog change = dialog(Member_Profile_Change_Dialog.class);
		// Changes the password on the server directly, so the app's change request, made with abcd
		// as the current password, gets the server's refusal memo.
		post(MEMBER + "pass_change.html", "email=me@example.com&passwd=abcd&passwd1=efgh");
		type(change, R.id.info_login_password, "wxyz");
		type(change, R.id.info_login_password_confirm, "wxyz");
		assertEquals(tag(post(MEMBER + "pass_change.html", "email=me@example.com&passwd=abcd&passwd1=wxyz"), "memo"),
				notice(() -> tap(change, R.id.info_btn_password_change)));
		// The refusal leaves the stored password untouched.
		assertEquals("abcd", prefs().getString("password", ""));
	}

	@Test
	public void fourthDeviceIsNotLoggedInUntilOneIsDeleted() throws Exception {
		String[] bzid = threeOtherDevices();
		Member_Del_Dialog del = deleteDialog(bzid);
		// While the delete dialog is open, this device is not logged in: member state 0 and the id
		// text still reads Login.
		assertEquals(0, prefs().getInt("login_select", 1));
		assertEquals("Login", Act_Banzi_main.id_text.getText().toString());
		tap(del, R.id.info_btn_del1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm alert names the first listed device's id; its negative button cancels the
		// delete.
		assertTrue(shadowOf(confirm).getMessage().toString().startsWith(bzid[0] + "기기를 삭제하시겠습니까?"));
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		tap(del, R.id.info_btn_close);
		dialog(First_Login_Dialog.class);
		// Cancelling and then closing sent no delete request.
		assertEquals(0, server.hits("/banzi/xml/nbz/member/device_delete.html"));
	}

	@Test
	public void wrongStoredLoginResetsBarAndOpensFirstLogin() throws Exception {
		device("join.html", "me@example.com", "tablet");
		// The account was made with dkey tablet, while the stored preferences carry d_key phone;
		// with this stored login the main screen opens first login and the bar stays Login/0.
		prefs().edit().putString("email", "me@example.com").putString("password", "abcd").putString("d_key", "phone").putInt("login_select", 1).commit();
		Act_Banzi_main main = start(Act_Banzi_main.class);
		dialog(First_Login_Dialog.class);
		assertEquals("Login/0", bar(main));
		Act_Event event = start(Act_Event.class);
		// Waits for a first login dialog whose context is the event screen, because the main
		// screen's dialog is already on record.
		waitFor(() -> showing(First_Login_Dialog.class) != null && showing(First_Login_Dialog.class).context == event);
		assertEquals("Login/0", bar(event));
	}

	/** The three logins of busy@example.com on other devices, their ids in order. */
	private String[] threeOtherDevices() throws Exception {
		// The first call joins the account and the next two log it in, each under its own dkey,
		// giving three registered devices.
		return new String[] {device("join.html", "busy@example.com", "phone1"), device("login.html", "busy@example.com", "phone2"),
				device("login.html", "busy@example.com", "phone3")};
	}

	/** Logs busy@example.com in on this fourth device: the delete dialog lists the other three. */
	private Member_Del_Dialog deleteDialog(String[] bzid) {
		start(Act_Banzi_main.class);
		tap(loginDialog("busy@example.com", "abcd"), R.id.info_btn_login);
		Member_Del_Dialog del = dialog(Member_Del_Dialog.class);
		for (int i = 0; i < 3; i++) {
			// Rows must list the devices in the order they were added; the device info reads
			// phone1 to phone3 because device sends dinfo equal to dkey.
			assertEquals(bzid[i], text(del, new int[] {R.id.info_del_banzi_id1, R.id.info_del_banzi_id2, R.id.info_del_banzi_id3}[i]));
			assertEquals("phone" + (i + 1), text(del, new int[] {R.id.info_del_dinfo1, R.id.info_del_dinfo2, R.id.info_del_dinfo3}[i]));
		}
		return del;
	}

	private Member_Join_Dialog joinDialog() {
		start(Act_Banzi_main.class);
		// Opens the join dialog from the first login dialog that a fresh main screen shows.
		tap(dialog(First_Login_Dialog.class), R.id.info_btn_member);
		return dialog(Member_Join_Dialog.class);
	}

	private Member_Login_Dialog loginDialog(String email, String password) {
		// Expects a first login dialog to be showing already, so callers start the main screen
		// first.
		tap(dialog(First_Login_Dialog.class), R.id.info_btn_login);
		Member_Login_Dialog login = dialog(Member_Login_Dialog.class);
		type(login, R.id.info_login_id, email);
		type(login, R.id.info_login_password, password);
		return login;
	}

	/** The profile dialog from the main screen's id button, its password typed. */
	private Member_Profile_Dialog profileDialog(String password) {
		tap(mainScreen(), R.id.btn_id);
		Member_Profile_Dialog profile = dialog(Member_Profile_Dialog.class);
		type(profile, R.id.info_login_password, password);
		return profile;
	}

	/**
	 * Ticks the passing agreement pair re_check_1 and re_check_3, then fills the id, password and
	 * confirm fields.
	 */
	private static void agreeAndType(Member_Join_Dialog join, String email, String password, String confirm) {
		tap(join, R.id.re_check_1);
		tap(join, R.id.re_check_3);
		type(join, R.id.edit_id, email);
		type(join, R.id.edit_password, password);
		type(join, R.id.edit_password_confirm, confirm);
	}

	/** The main screen with its stored member's coins read and the network connected. */
	private Act_Banzi_main mainScreen() {
		Act_Banzi_main main = start(Act_Banzi_main.class);
		// After connecting, waits until no progress dialog is showing, so the loads the screen
		// started have finished.
		connected();
		waitFor(() -> progress().isEmpty());
		return main;
	}

	/** Joins or logs email in at the server from another device dkey; returns that device's id. */
	private static String device(String page, String email, String dkey) throws Exception {
		// The password is always abcd, and dinfo repeats dkey so device rows can be matched by
		// name.
		return tag(post(MEMBER + page, "email=" + email + "&passwd=abcd&dkey=" + dkey + "&dtype=A&dinfo=" + dkey), "bzid");
	}

	private static String tag(String xml, String name) {
		// Lazy matching takes the first element: for "<a><key>k1</key><key>k2</key></a>" and key
		// it returns k1. If the element is absent, nothing matches and the whole text comes back
		// unchanged.
		return xml.replaceAll("(?s).*?<" + name + ">(.*?)</" + name + ">.*", "$1");
	}

	private static String bar(Activity screen) {
		// Reads the id and coin texts from the screen's decor view, for example Login/0 after a
		// logout.
		return text(screen.getWindow().getDecorView(), R.id.id_text) + "/" + text(screen.getWindow().getDecorView(), R.id.coins_text);
	}

	private static void tap(Activity screen, int id) {
		click(screen.getWindow().getDecorView(), id);
	}

	private static void tap(Dialog dialog, int id) {
		click(dialog.getWindow().getDecorView(), id);
	}

	/**
	 * Sets the text directly, without key events.
	 */
	private static void type(Dialog dialog, int id, String value) {
		((EditText) dialog.findViewById(id)).setText(value);
	}

	private static String text(Dialog dialog, int id) {
		return text(dialog.getWindow().getDecorView(), id);
	}

	/** Runs action and returns the message of the first notice it shows, once the server has answered. */
	private static String notice(Runnable action) {
		// Shown dialogs stay on record after they close, so the count only grows and the entry at
		// index before is the first notice the action produced.
		int before = alerts().size();
		action.run();
		waitFor(() -> alerts().size() > before);
		return shadowOf(alerts().get(before)).getMessage().toString();
	}

	private static List<AlertDialog> alerts() {
		// ProgressDialog extends AlertDialog, so it is filtered out to keep loading spinners from
		// counting as notices.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && !(d instanceof ProgressDialog))
				.map(d -> (AlertDialog) d).collect(Collectors.toList());
	}

	private static List<Dialog> progress() {
		// Only progress dialogs still showing are kept, so an empty list means no load is in
		// progress.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog && d.isShowing()).collect(Collectors.toList());
	}
}
