/*
 * Drives Act_Banzi_main, Act_Banzi_App and Act_Notice against the server. The tests cover the
 * version check, the recorded push token, the connectivity gate on every button, what non-members
 * and members may open, the character picker and the app-links page. Taps go through the private
 * helpers, which take the newest alert or the next started intent, so each assertion sees only
 * what its own tap produced. Network changes are made on the shadow and then announced with
 * connected(). Tests that change static or stored state set it before starting a screen or restore
 * it afterwards.
 */
package kr.co.fennenia.banzicomicbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.bratalio.banzi.app.Banzi_app;
import com.bratalio.banzi.cartoon.Act_Cartoon;
import com.bratalio.banzi.character.Character_Dialog;
import com.bratalio.banzi.coins_charge.Act_Banzi_Coins_Charge;
import com.bratalio.banzi.coins_view.Act_Coins_View;
import com.bratalio.banzi.event.Act_Event;
import com.bratalio.banzi.link_app.Act_Banzi_App;
import com.bratalio.banzi.member.First_Login_Dialog;
import com.bratalio.banzi.member.Main_Event_Dialog;
import com.bratalio.banzi.member.Member_Profile_Dialog;
import com.bratalio.banzi.member.Member_Regist_Dialog;
import com.bratalio.banzi.move_cartoon.Act_Move_Cartoon;
import com.bratalio.banzi.notice.Act_Notice;
import com.bratalio.util.Cuid;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppTest {
	static final String MEMBERS_ONLY = "회원가입을 하셔야 이용하실수 있습니다.";

	@Test
	public void versionCheckShowsUpdateOnlyForHigherVersion() throws Exception {
		Act_Banzi_main equal = start(Act_Banzi_main.class);
		// FINISHED means the version request has come back, so the missing update dialog is a real
		// answer and not just an early look.
		waitFor(() -> equal.async_version.getStatus() == AsyncTask.Status.FINISHED);
		// hits are counted per path, so this start made exactly one version request.
		assertEquals(1, server.hits("/banzi/xml/nbz/version.html"));
		assertNull(equal.update_dialog);

		// Rewrites the catalogue's version text to 1.1. If the catalogue lacked "version=1.0",
		// nothing would change and the wait below would time out.
		restartServer(text -> text.replace("version=1.0", "version=1.1"));
		Act_Banzi_main main = start(Act_Banzi_main.class);
		waitFor(() -> main.update_dialog != null && main.update_dialog.isShowing());
		AlertDialog update = (AlertDialog) main.update_dialog;
		assertEquals("스토어에 업데이트 파일이 있습니다.", shadowOf(update).getMessage().toString());
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=kr.co.fennenia.banzicomicbook", store.getDataString());
		assertTrue(main.isFinishing());
	}

	@Test
	public void pushTokenIsRecordedForThisDevice() {
		start(Act_Banzi_main.class);
		String dkey = new Cuid(app).getUID();
		// push.html stores the regid field under dkey, and a missing regid as the empty string;
		// this device's token is expected to be empty.
		waitFor(() -> server.pushToken(dkey) != null);
		assertEquals("", server.pushToken(dkey));
	}

	@Test
	public void buttonsWorkOnlyWhileConnected() {
		Act_Banzi_main main = start(Act_Banzi_main.class);
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored at the end.
		NetworkInfo network = manager.getActiveNetworkInfo();
		// A null active network is how the shadow reports no connection; connected() then
		// broadcasts the change.
		shadowOf(manager).setActiveNetworkInfo(null);
		connected();
		// Every top button, the member and character ones included, answers with the same
		// no-connection alert and starts nothing.
		for (int id : new int[] {R.id.btn_notice, R.id.btn_id, R.id.btn_coins_view, R.id.btn_coins_charge, R.id.btn_event,
				R.id.btn_move_cartoon, R.id.btn_cartoon, R.id.btn_banzi_app, R.id.btn_banzi_character}) {
			assertEquals("인터넷이 연결되지 않았습니다.\n확인 후 다시 이용하세요.", alertOn(main, id));
			assertNull(shadowOf(main).getNextStartedActivity());
		}
		// The character button in particular must not open its dialog behind the alert.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof Character_Dialog));

		shadowOf(manager).setActiveNetworkInfo(network);
		connected();
		// Once the network is restored and the change broadcast again, the same button opens its
		// screen.
		assertEquals(Act_Notice.class.getName(), opened(main, R.id.btn_notice));
	}

	@Test
	public void nonMemberGetsFirstLoginAndMembersOnlyNotice() {
		Act_Banzi_main main = start(Act_Banzi_main.class);
		// Kept to prove that the id button later shows a new instance.
		First_Login_Dialog first = dialog(First_Login_Dialog.class);
		connected();
		assertEquals(Act_Notice.class.getName(), opened(main, R.id.btn_notice));
		assertEquals(Act_Move_Cartoon.class.getName(), opened(main, R.id.btn_move_cartoon));
		assertEquals(Act_Cartoon.class.getName(), opened(main, R.id.btn_cartoon));
		assertEquals(Act_Banzi_App.class.getName(), opened(main, R.id.btn_banzi_app));
		// For a non-member these buttons alert and start nothing, while the four buttons above
		// open freely.
		for (int id : new int[] {R.id.btn_coins_view, R.id.btn_coins_charge, R.id.btn_event}) {
			assertEquals(MEMBERS_ONLY, alertOn(main, id));
			assertNull(shadowOf(main).getNextStartedActivity());
		}
		click(main.getWindow().getDecorView(), R.id.btn_id);
		assertNotSame(first, dialog(First_Login_Dialog.class));

		// Login details change while the screen runs. After a second of looper time, the id button
		// shows the registration dialog instead.
		prefs().edit().putInt("login_select", 2).putString("email", "G1").commit();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		click(main.getWindow().getDecorView(), R.id.btn_id);
		dialog(Member_Regist_Dialog.class);
	}

	@Test
	public void memberStartShowsEventAndMembersButtonsOpen() throws Exception {
		// Joined and stored before start, so the screen starts as a logged-in member.
		member("kim@example.com", "pass1234");
		Act_Banzi_main main = start(Act_Banzi_main.class);
		dialog(Main_Event_Dialog.class);
		// A member start requests the event exactly once.
		assertEquals(1, server.hits("/banzi/xml/nbz/member/event.html"));
		connected();
		assertEquals(Act_Coins_View.class.getName(), opened(main, R.id.btn_coins_view));
		assertEquals(Act_Banzi_Coins_Charge.class.getName(), opened(main, R.id.btn_coins_charge));
		assertEquals(Act_Event.class.getName(), opened(main, R.id.btn_event));
		click(main.getWindow().getDecorView(), R.id.btn_id);
		dialog(Member_Profile_Dialog.class);
	}

	@Test
	public void characterDialogShowsEachCharacterAndMovesItsButton() {
		Act_Banzi_main main = start(Act_Banzi_main.class);
		connected();
		click(main.getWindow().getDecorView(), R.id.btn_banzi_character);
		Character_Dialog character = dialog(Character_Dialog.class);
		int[] buttons = {R.id.btn_character1, R.id.btn_character2, R.id.btn_character3, R.id.btn_character4, R.id.btn_character5};
		int[] pictures = {R.drawable.info_character1, R.drawable.info_character2, R.drawable.info_character3,
				R.drawable.info_character4, R.drawable.info_character5};
		// Visits every index with the first one last, checking each tap against the picture shown
		// and the margins.
		for (int i : new int[] {1, 2, 3, 4, 0}) {
			click(character.getWindow().getDecorView(), buttons[i]);
			ImageView picture = character.findViewById(R.id.info_character);
			assertEquals(pictures[i], shadowOf(picture.getBackground()).getCreatedFromResId());
			for (int other : buttons) {
				if (other != buttons[i]) {
					// The tapped button's left margin differs from every other button's, which is
					// how the move is detected.
					assertNotEquals(leftMargin(character.findViewById(buttons[i])), leftMargin(character.findViewById(other)));
				}
			}
		}
		click(character.getWindow().getDecorView(), R.id.btn_end);
		assertFalse(character.isShowing());
	}

	@Test
	public void banziAppFlipsBannersOpensScreensAndPages() {
		// A static flag shared by every test in the JVM. It is cleared before and again in
		// finally, so test order doesn't matter.
		Banzi_app.BANZI_EVENT_COMICBOOK_1ND = false;
		try {
			Act_Banzi_App screen = start(Act_Banzi_App.class);
			ViewFlipper flipper = screen.findViewById(R.id.viewflipper);
			// the window manager reports the window shown, as on a device (Robolectric leaves it out)
			screen.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, flipper.getDisplayedChild());
			// Five seconds of looper time moves the flipper on by one child.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			assertEquals(1, flipper.getDisplayedChild());

			// Each banner tap is followed by a second of looper time, or the next tap would fall
			// inside the guard.
			assertEquals(Act_Cartoon.class.getName(), openedAfterGuard(screen, R.id.stro_banner1));
			assertTrue(Banzi_app.BANZI_EVENT_COMICBOOK_1ND);
			assertEquals(Act_Event.class.getName(), openedAfterGuard(screen, R.id.stro_banner2));
			assertEquals(Act_Cartoon.class.getName(), openedAfterGuard(screen, R.id.stro_banner3));

			for (int id : new int[] {R.id.icon_1, R.id.icon_2}) {
				assertEquals("아이폰과 아이패드에서 만날 수 있어요.", alertOn(screen, id));
				// The same guard applies between the two icon taps.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
			WebView web = screen.findViewById(R.id.webview);
			String[] pages = {"http://blog.example/friends", "http://social.example/page", "http://www.homepage.example/main/main.html"};
			int[] icons = {R.id.icon_3, R.id.icon_4, R.id.icon_5};
			for (int i = 0; i < 3; i++) {
				// These icons start no activity; they show the webview on their page. The second
				// is closed with the system back and the others with the screen's back button, so
				// both ways are covered.
				assertNull(openedAfterGuard(screen, icons[i]));
				assertEquals(View.VISIBLE, web.getVisibility());
				assertEquals(pages[i], shadowOf(web).getLastLoadedUrl());
				if (i == 1) {
					screen.onBackPressed();
				} else {
					click(screen.getWindow().getDecorView(), R.id.back);
				}
				assertEquals(View.GONE, web.getVisibility());
			}
			click(screen.getWindow().getDecorView(), R.id.icon_6);
			Intent store = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("market://details?id=com.bratalio.BanziDiary", store.getDataString());
		} finally {
			Banzi_app.BANZI_EVENT_COMICBOOK_1ND = false;
		}
	}

	@Test
	public void webPageLeftAndReturnedToIsStillHiddenByBack() {
		// Built by hand to keep the controller for the lifecycle calls below.
		ActivityController<Act_Banzi_App> controller = Robolectric.buildActivity(Act_Banzi_App.class).setup();
		Act_Banzi_App screen = controller.get();
		click(screen.getWindow().getDecorView(), R.id.icon_5);
		// A full leave-and-return cycle. The open webview must survive it, and back must still
		// close the page rather than finish the screen.
		controller.pause().stop().restart().start().resume();
		WebView web = screen.findViewById(R.id.webview);
		assertEquals(View.VISIBLE, web.getVisibility());
		screen.onBackPressed();
		assertEquals(View.GONE, web.getVisibility());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void topBarSlidesAndItsShortcutsFollowLoginState() throws Exception {
		Act_Notice notice = start(Act_Notice.class);
		View bar = notice.findViewById(R.id.info_top_re);
		click(notice.getWindow().getDecorView(), R.id.btn_sliding);
		// Each tap switches the top margin between the main_down and main_up integer resources.
		assertEquals(notice.getResources().getInteger(R.integer.main_down), ((ViewGroup.MarginLayoutParams) bar.getLayoutParams()).topMargin);
		click(notice.getWindow().getDecorView(), R.id.btn_sliding);
		assertEquals(notice.getResources().getInteger(R.integer.main_up), ((ViewGroup.MarginLayoutParams) bar.getLayoutParams()).topMargin);

		assertEquals(MEMBERS_ONLY, alertOn(notice, R.id.btn_coins_view));
		assertNull(shadowOf(notice).getNextStartedActivity());
		// Joining mid-test, without restarting the screen, shows that the button reads the stored
		// login at tap time.
		member("kim@example.com", "pass1234");
		assertEquals(Act_Coins_View.class.getName(), opened(notice, R.id.btn_coins_view));
	}

	/** Taps id and returns the message of the new alert it shows. */
	private static String alertOn(Activity activity, int id) {
		// null when no alert has shown yet in this test.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(activity.getWindow().getDecorView(), id);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Fails when the tap shows no new alert.
		assertNotSame(before, alert);
		return shadowOf(alert).getMessage().toString();
	}

	/** Taps id and returns the class name of the activity it starts, or null. */
	private static String opened(Activity activity, int id) {
		click(activity.getWindow().getDecorView(), id);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// getNextStartedActivity takes the intent off the queue, so a later call won't see it
		// again; null means nothing was started.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** As opened, then lets the screen's one-second double-tap guard pass. */
	private static String openedAfterGuard(Activity activity, int id) {
		String name = opened(activity, id);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return name;
	}

	private static int leftMargin(View button) {
		// Assumes the buttons sit in a LinearLayout; any other parent makes the cast fail.
		return ((LinearLayout.LayoutParams) button.getLayoutParams()).leftMargin;
	}
}
