/*
 * Checks Intro on two screens. At the base size it plays the raw intro clip at once, and reporting
 * the clip's end starts Act_Banzi_main and finishes Intro. At 1000x600 it first shows an
 * unsupported-resolution notice and starts playing only after the notice's positive button.
 */
package kr.co.fennenia.banzicomicbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

public class IntroTest extends AppTest {
	@Test
	public void introPlaysAndEndsOnMainScreen() {
		Intro intro = start(Intro.class);
		ShadowVideoView video = shadowOf((VideoView) intro.findViewById(R.id.videoView));
		// The URI is built from the package name and the raw resource id.
		assertEquals("android.resource://kr.co.fennenia.banzicomicbook/" + R.raw.intro, video.getVideoURIString());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Robolectric plays no video, so the end is reported by calling the listener directly; the
		// listener must cope with a null player.
		video.getOnCompletionListener().onCompletion(null);
		next(intro, Act_Banzi_main.class);
		assertTrue(intro.isFinishing());
	}

	@Test
	@Config(qualifiers = "w1000dp-h600dp-land-mdpi")
	public void unsupportedScreenShowsNoticeThenPlays() {
		Intro intro = start(Intro.class);
		ShadowVideoView video = shadowOf((VideoView) intro.findViewById(R.id.videoView));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(notice).getMessage().toString().startsWith("해당기기는 지원되지 않는 해상도입니다."));
		// No URI yet: nothing is set until the notice is acknowledged.
		assertNull(video.getVideoURIString());

		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}
}
