/*
 * Unlike AppTest, this test owns the server for just one run and closes it in finally. It idles
 * for a fixed span instead of waiting on a condition, so it reports whatever the screen shows
 * after that span. Native graphics mode makes draw produce real pixels for the saved picture.
 */
package kr.co.fennenia.banzicomicbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stub.server.StubServer;

/**
 * Starts the app as its host here, Robolectric, would on a device: `mvn test -Dtest=Start`.
 * It brings up the stand-in server, launches Intro as the launcher does, reports the intro video's end,
 * lands on Act_Banzi_main, saves a picture of it to target/start.png and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// The catalogue can be chosen with -Dcatalogue.
		StubServer server = StubServer.start(System.getProperty("catalogue", "stubs/server/catalogue.txt"));
		try {
			Application app = RuntimeEnvironment.getApplication();
			shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
			Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
			shadowOf((VideoView) intro.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
			Intent intent = shadowOf(intro).getNextStartedActivity();
			Act_Banzi_main main = Robolectric.buildActivity(Act_Banzi_main.class, intent).setup().get();
			// A sticky broadcast also reaches receivers registered after it is sent.
			app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			// 100 passes of 50 ms looper time plus a 10 ms sleep give 5 s of looper time and at
			// least 1 s of real time, whether or not the requests have finished.
			for (int i = 0; i < 100; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(10);
			}
			View root = main.getWindow().getDecorView();
			// Sized from the laid-out decor view; a zero width or height would make createBitmap
			// throw.
			Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(picture));
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				// PNG is lossless, so the quality of 100 is ignored.
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			// Assumes a dialog has shown; with none, getLatestDialog gives null and this line
			// throws.
			System.out.println("Screen " + main.getClass().getSimpleName() + " shows: " + texts(root)
					+ "\nDialog " + ShadowDialog.getLatestDialog().getClass().getSimpleName() + " shows: "
					+ texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()) + "\nPicture: target/start.png");
		} finally {
			server.stop();
		}
	}

	private static String texts(View view) {
		// A TextView's text is taken and its subtree is not walked further, so buttons, being
		// TextViews, give their labels.
		if (view instanceof TextView) {
			return "[" + ((TextView) view).getText() + "] ";
		}
		String texts = "";
		// Walks depth-first in child order, and views that are neither contribute nothing. For
		// example, a group holding a TextView "A" and a group containing "B" gives "[A] [B] ".
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts += texts(((ViewGroup) view).getChildAt(i));
		}
		return texts;
	}
}
