/*
 * Robolectric tests of the comic screens against AppTest's server. They cover theme grids, chapter
 * lists with prices, event books opened from a banner or a popup, coin purchases of chapters, sets
 * and moving pictures, and video preview playback. Each test first logs in with guest() or
 * member(), which write the login values the screens read through prefs(). reward() adds 100 coins
 * through the server. Helpers such as confirm and row drive the views through Robolectric shadows,
 * and server hit counts check that lists and images are fetched only as often as expected.
 */
package com.bratalio.banzi.cartoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.VideoView;

import com.bratalio.banzi.app.Banzi_app;
import com.bratalio.banzi.link_app.Act_Banzi_App;
import com.bratalio.banzi.member.Main_Event_Dialog;
import com.bratalio.banzi.move_cartoon.Act_Move_Cartoon;
import com.bratalio.util.Act_WebView;
import com.bratalio.util.Cuid;
import com.bratalio.util.VideoPlayer;

import java.time.Duration;

import kr.co.fennenia.banzicomicbook.Act_Banzi_main;
import kr.co.fennenia.banzicomicbook.AppTest;
import kr.co.fennenia.banzicomicbook.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Comics, chapters, buying for coins, moving cartoons and their pictures. */
public class ComicsTest extends AppTest {
	/**
	 * The five image slots in one theme row; the theme at index n sits in row n / 5, slot n % 5.
	 */
	static final int[] IMAGES = {R.id.cartoon_bg1, R.id.cartoon_bg2, R.id.cartoon_bg3, R.id.cartoon_bg4, R.id.cartoon_bg5};

	/**
	 * The event flags are static, so a value left by one test would otherwise carry into the next
	 * and open an event book by itself.
	 */
	@Before
	public void noEventBook() {
		Banzi_app.BANZI_EVENT_COMICBOOK_1ND = false;
		Banzi_app.BANZI_EVENT_COMICBOOK_2ND = false;
	}

	@Test
	public void comicsShowThemesInRowsOfFiveWithThumbnailsAndOpenTappedTheme() throws Exception {
		guest();
		Act_Cartoon comics = start(Act_Cartoon.class);
		LinearLayout rows = comics.findViewById(R.id.theme);
		// The fixture has seven themes: row 0 fills all five slots, and row 1 shows two, with its
		// other three slots INVISIBLE rather than GONE.
		waitFor(() -> rows.getChildCount() == 2);
		for (int row = 0; row < 2; row++) {
			for (int i = 0; i < 5; i++) {
				ImageView image = rows.getChildAt(row).findViewById(IMAGES[i]);
				boolean shown = row == 0 || i < 2;
				assertEquals(shown ? View.VISIBLE : View.INVISIBLE, image.getVisibility());
				if (shown) {
					waitFor(() -> image.getDrawable() != null);
				}
			}
		}

		// Row 1, slot 1 is theme index 6.
		click(rows.getChildAt(1), R.id.cartoon_bg2);
		Act_Cartoon_Detail chapters = next(comics, Act_Cartoon_Detail.class);
		assertEquals("마법 학교", text(root(chapters), R.id.cartoon_detail_title));
		assertEquals(4, ((ListView) chapters.findViewById(R.id.lin_chapter_list)).getCount());
	}

	@Test
	public void bannerOpensFirstEventBookByItselfOnce() throws Exception {
		guest();
		Act_Banzi_App banners = start(Act_Banzi_App.class);
		// The banner must carry the user through Act_Cartoon straight into the first event book's
		// chapters, without any tap on a theme.
		click(root(banners), R.id.stro_banner1);
		Act_Cartoon comics = next(banners, Act_Cartoon.class);
		assertEquals("반짝반짝 별나라", text(root(next(comics, Act_Cartoon_Detail.class)), R.id.cartoon_detail_title));

		// Opening the comics screen again, after its theme list has been fetched a second time and
		// the loading dialog has closed, must not open chapters again: chapter_cartoon is
		// requested only once.
		Act_Cartoon again = start(Act_Cartoon.class);
		waitFor(() -> server.hits("/banzi/xml/nbz/contents/theme_cartoon.html") == 2 && !ShadowDialog.getLatestDialog().isShowing());
		// Advances the main looper one second, so any delayed start would have happened before the
		// check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(again).getNextStartedActivity());
		assertEquals(1, server.hits("/banzi/xml/nbz/contents/chapter_cartoon.html"));
	}

	@Test
	public void eventPopupImageShowsWithOneDownloadAndOpensSecondEventBook() throws Exception {
		// A unique image path per run, so the single hit asserted below can only come from this
		// test; restartServer rewrites the fixture so the popup points at it.
		String image = "/banzi/contents/nbz/event/popup_" + System.nanoTime() + ".png";
		restartServer(text -> text.replace("/banzi/contents/nbz/event/event_popup.png", image));
		member("reader@example.com", "secret1");
		Act_Banzi_main main = start(Act_Banzi_main.class);
		Main_Event_Dialog popup = dialog(Main_Event_Dialog.class);
		ImageView picture = popup.findViewById(R.id.event_image);
		waitFor(() -> picture.getDrawable() != null);
		assertEquals(1, server.hits(image));

		// The popup's relay button opens the second event book.
		assertTrue(popup.findViewById(R.id.event_relay).performClick());
		Act_Cartoon comics = next(main, Act_Cartoon.class);
		assertEquals("공룡 대모험", text(root(next(comics, Act_Cartoon_Detail.class)), R.id.cartoon_detail_title));

		// The second popup shows the picture while the hit count stays at 1, so the image came
		// from the cache.
		start(Act_Banzi_main.class);
		Main_Event_Dialog again = dialog(Main_Event_Dialog.class);
		assertNotNull(((ImageView) again.findViewById(R.id.event_image)).getDrawable());
		assertEquals(1, server.hits(image));
	}

	@Test
	public void chaptersShowPricesOpenFreeChapterAndRefuseUnboughtOrGuestPurchase() throws Exception {
		guest();
		Act_Cartoon_Detail chapters = chapters(0);
		assertEquals("숲속 친구들", text(root(chapters), R.id.cartoon_detail_title));
		assertEquals("25", text(root(chapters), R.id.set_coin));
		// The set price covers chapters 1 to 4.
		assertEquals("chapter.1~4", text(root(chapters), R.id.set_chapter));
		assertEquals(View.VISIBLE, chapters.findViewById(R.id.set_cartoon_coins).getVisibility());
		View free = row(chapters, 0), paid = row(chapters, 1);
		assertEquals("숲속의 아침", text(free, R.id.set_chapter_title));
		assertEquals("0", text(free, R.id.chapter_coin));
		// The free chapter hides its coin badge, while the paid one shows its badge.
		assertEquals(View.INVISIBLE, free.findViewById(R.id.set_list_coins).getVisibility());
		assertEquals("다람쥐의 도토리", text(paid, R.id.set_chapter_title));
		assertEquals("10", text(paid, R.id.chapter_coin));
		assertEquals(View.VISIBLE, paid.findViewById(R.id.set_list_coins).getVisibility());
		thumbnails(chapters);

		ListView list = chapters.findViewById(R.id.lin_chapter_list);
		list.performItemClick(free, 0, 0);
		String url = shadowOf((WebView) next(chapters, Act_WebView.class).findViewById(R.id.webview)).getLastLoadedUrl();
		// The free chapter opens in Act_WebView, with theme and chapter in the query; the chapter
		// number is two digits.
		assertEquals("http://smart.banzi.example/banzi/xml/nbz/contents/web_cartoon.php?theme=1&chapter=01", url);

		list.performItemClick(paid, 1, 0);
		// Tapping an unbought chapter is refused, and a guest pressing buy is asked to sign up
		// instead.
		assertEquals("콘텐츠를 구입하지 않았습니다.\n구입 후 사용해 주세요.", latestMessage());
		click(paid, R.id.cartoon_set_coin);
		assertEquals("회원가입을 하셔야 이용하실수 있습니다.", latestMessage());
	}

	@Test
	public void memberBuysChapterThenSetForCoinsAfterShortBalanceChangesNothing() throws Exception {
		member("buyer@example.com", "secret1");
		Act_Cartoon_Detail chapters = chapters(0);
		// A new member starts with 0 coins; the test waits until the balance has arrived from the
		// server.
		waitFor(() -> "0".equals(text(root(chapters), R.id.coins_text)));
		thumbnails(chapters);
		String ask = "다람쥐의 도토리 아이템을 코인으로 구매하시겠습니까? 개별 아이템 구매코인은 set 아이템 구매에 중복되지 않습니다.";
		// With 0 coins the 10-coin chapter is refused, and both the balance and the badge stay as
		// they were.
		assertEquals("코인이 부족합니다. (10코인 필요, 잔액 0코인)", confirm(row(chapters, 1), ask));
		assertEquals("0", text(root(chapters), R.id.coins_text));
		assertEquals(View.VISIBLE, row(chapters, 1).findViewById(R.id.set_list_coins).getVisibility());

		reward("buyer@example.com");
		// After reward the balance is 100; buying the 10-coin chapter leaves 90, hides its badge,
		// and leaves chapter 2's badge showing.
		assertEquals("콘텐츠 구매를 완료하였습니다.", confirm(row(chapters, 1), ask));
		assertEquals("90", text(root(chapters), R.id.coins_text));
		assertEquals(View.INVISIBLE, row(chapters, 1).findViewById(R.id.set_list_coins).getVisibility());
		assertEquals(View.VISIBLE, row(chapters, 2).findViewById(R.id.set_list_coins).getVisibility());

		// The 25-coin set takes 90 down to 65; it hides every remaining badge and the set button.
		assertEquals("콘텐츠 구매를 완료하였습니다.", confirm(root(chapters), "숲속 친구들SET 아이템을 코인으로 구매 하시겠습니까?"));
		assertEquals("65", text(root(chapters), R.id.coins_text));
		for (int i = 1; i < 4; i++) {
			assertEquals(View.INVISIBLE, row(chapters, i).findViewById(R.id.set_list_coins).getVisibility());
		}
		assertEquals(View.INVISIBLE, chapters.findViewById(R.id.set_cartoon_coins).getVisibility());
	}

	@Test
	public void failedChapterReloadAfterPurchaseKeepsListAndSaysSo() throws Exception {
		member("buyer@example.com", "secret1");
		reward("buyer@example.com");
		Act_Cartoon_Detail chapters = chapters(0);
		waitFor(() -> "100".equals(text(root(chapters), R.id.coins_text)));
		// Makes the chapter list reload after the purchase fail; the screen must report no
		// connection and keep its four rows.
		server.fail("/banzi/xml/nbz/contents/chapter_cartoon.html");
		String ask = "다람쥐의 도토리 아이템을 코인으로 구매하시겠습니까? 개별 아이템 구매코인은 set 아이템 구매에 중복되지 않습니다.";
		assertEquals("인터넷이 연결되지 않았습니다.\n확인 후 다시 이용하세요.", confirm(row(chapters, 1), ask));
		assertEquals(4, ((ListView) chapters.findViewById(R.id.lin_chapter_list)).getCount());
		assertEquals("다람쥐의 도토리", text(row(chapters, 1), R.id.set_chapter_title));
	}

	@Test
	public void movingCartoonsPadRowsAndPlayPreviewFromOneAndHalfSecondsKeepingPlaceUntilEnd() throws Exception {
		// With mv03 removed from the fixture, each row ends in a padding slot whose play button is
		// INVISIBLE.
		restartServer(text -> text.replace("movie=mv03|우주로 간 토끼|30\n", ""));
		guest();
		Act_Move_Cartoon movies = start(Act_Move_Cartoon.class);
		LinearLayout previews = movies.findViewById(R.id.themes1), pictures = movies.findViewById(R.id.themes2);
		waitFor(() -> pictures.getChildCount() == 4);
		assertEquals(3, previews.getChildCount());
		assertEquals(View.INVISIBLE, previews.getChildAt(2).findViewById(R.id.btn_play).getVisibility());
		assertEquals(View.INVISIBLE, pictures.getChildAt(3).findViewById(R.id.btn_play).getVisibility());
		// The second picture costs 20 coins.
		assertEquals("20", text(pictures.getChildAt(1), R.id.coin_text));
		for (LinearLayout row : new LinearLayout[] {previews, pictures}) {
			for (int i = 0; i < 2; i++) {
				ImageView image = row.getChildAt(i).findViewById(row == previews ? R.id.preview_img : R.id.picture_img);
				waitFor(() -> image.getDrawable() != null);
			}
		}

		click(previews.getChildAt(1), R.id.btn_play);
		// Robolectric only records the started intent, so the player is built from that intent;
		// setup runs it through create, start and resume.
		ActivityController<VideoPlayer> player = Robolectric.buildActivity(VideoPlayer.class, shadowOf(movies).getNextStartedActivity()).setup();
		VideoView video = player.get().findViewById(R.id.videoView);
		assertEquals("http://comics.example/banzi/contents/nbz/movie/mv02_preview.mp4", shadowOf(video).getVideoURIString());
		// The preview starts 1500 ms in.
		assertEquals(1500, video.getCurrentPosition());
		video.seekTo(4200);

		// Recreating the player, as on a configuration change, must keep both the video and the
		// 4200 ms position.
		player.recreate();
		VideoView again = player.get().findViewById(R.id.videoView);
		assertEquals("http://comics.example/banzi/contents/nbz/movie/mv02_preview.mp4", shadowOf(again).getVideoURIString());
		assertEquals(4200, again.getCurrentPosition());
		// Reaching the end of the video finishes the player.
		shadowOf(again).getOnCompletionListener().onCompletion(null);
		assertTrue(player.get().isFinishing());
	}

	@Test
	public void memberBuysMovingPictureForCoinsThenPlaysIt() throws Exception {
		member("viewer@example.com", "secret1");
		reward("viewer@example.com");
		Act_Move_Cartoon movies = start(Act_Move_Cartoon.class);
		LinearLayout pictures = movies.findViewById(R.id.themes2);
		waitFor(() -> pictures.getChildCount() == 4 && "100".equals(text(root(movies), R.id.coins_text)));
		assertEquals(View.VISIBLE, pictures.getChildAt(1).findViewById(R.id.coin_box).getVisibility());

		// Buying for 20 coins from 100 leaves 80; the list is fetched a second time before the
		// checks below.
		assertEquals("춤추는 공룡 구매 완료 (20코인)", confirm(pictures.getChildAt(1), "춤추는 공룡 아이템을 코인으로 구매 하시겠습니까?", R.id.btn_play));
		waitFor(() -> server.hits("/banzi/xml/nbz/contents/comicbook_list.html") == 2 && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("80", text(root(movies), R.id.coins_text));
		assertEquals(View.INVISIBLE, pictures.getChildAt(1).findViewById(R.id.coin_box).getVisibility());

		// Once bought, the play button plays the full mv02.mp4 rather than the preview.
		click(pictures.getChildAt(1), R.id.btn_play);
		VideoPlayer player = next(movies, VideoPlayer.class);
		assertEquals("http://comics.example/banzi/contents/nbz/movie/mv02.mp4", shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString());
	}

	@Test
	public void refusedMovingPicturePurchaseLeavesPicturesForTheNextTap() throws Exception {
		member("viewer@example.com", "secret1");
		Act_Move_Cartoon movies = start(Act_Move_Cartoon.class);
		LinearLayout pictures = movies.findViewById(R.id.themes2);
		waitFor(() -> pictures.getChildCount() == 4 && "0".equals(text(root(movies), R.id.coins_text)));
		String ask = "춤추는 공룡 아이템을 코인으로 구매 하시겠습니까?";
		// A refused purchase must leave the picture tappable, so the same tap succeeds after
		// reward.
		assertEquals("코인이 부족합니다. (20코인 필요, 잔액 0코인)", confirm(pictures.getChildAt(1), ask, R.id.btn_play));
		reward("viewer@example.com");
		assertEquals("춤추는 공룡 구매 완료 (20코인)", confirm(pictures.getChildAt(1), ask, R.id.btn_play));
	}

	/** Logs this device in as a guest at the server, as the first login dialog does. */
	private void guest() throws Exception {
		// Reuses a stored d_key if present, otherwise Cuid's id, so the server sees the same
		// device id the app sends.
		String dkey = prefs().getString("d_key", new Cuid(app).getUID());
		String answer = post("https://smart.comics.example/banzi/xml/nbz/member/guest_login.html", "dkey=" + dkey + "&dtype=A&dinfo=test");
		// (?s) lets .* span line breaks; if the reply has no key element, replaceAll leaves the
		// whole answer unchanged.
		String key = answer.replaceAll("(?s).*<key>(.*)</key>.*", "$1");
		prefs().edit().putString("email", key).putString("d_key", dkey).putInt("login_select", 2).commit();
	}

	/** Gives the member 100 coins with the review reward. */
	private void reward(String email) throws Exception {
		post("https://coin.example/banzi/xml/nbz/coin/coin.html", "email=" + enc(email) + "&dkey=" + prefs().getString("d_key", "") + "&cncd=r");
	}

	/** Opens the comics screen and the chapters of the theme at index. */
	private Act_Cartoon_Detail chapters(int index) {
		Act_Cartoon comics = start(Act_Cartoon.class);
		LinearLayout rows = comics.findViewById(R.id.theme);
		waitFor(() -> rows.getChildCount() == 2);
		// Example: index 6 taps row 1, slot cartoon_bg2.
		click(rows.getChildAt(index / 5), IMAGES[index % 5]);
		return next(comics, Act_Cartoon_Detail.class);
	}

	private static View root(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	private static View row(Activity activity, int position) {
		ListView list = activity.findViewById(R.id.lin_chapter_list);
		// populateItems lays out the list's children so getChildAt can return a row; position is a
		// child index.
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	/** Waits for the set picture and every chapter row's thumbnail to show. */
	private static void thumbnails(Activity chapters) {
		// The first image_border_01 found in the activity is the set picture, and it must load
		// before the chapter rows are checked.
		waitFor(() -> ((ImageView) chapters.findViewById(R.id.image_border_01)).getDrawable() != null);
		ListView list = chapters.findViewById(R.id.lin_chapter_list);
		for (int i = 0; i < list.getCount(); i++) {
			ImageView image = row(chapters, i).findViewById(R.id.image_border_01);
			waitFor(() -> image.getDrawable() != null);
		}
	}

	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String confirm(View root, String question) {
		// Defaults to the buy button of a chapter row, or of the set when given the activity root.
		return confirm(root, question, R.id.cartoon_set_coin);
	}

	/** Taps the button, checks the question asked, confirms it and returns the message of the next alert. */
	private static String confirm(View root, String question, int button) {
		click(root, button);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// A wrong question fails the test before anything is confirmed.
		assertEquals(question, shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return alertAfter(ask);
	}

}
