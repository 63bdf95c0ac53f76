/*
 * Shared base for the app's Robolectric tests. Each test gets a newly started StubServer and the
 * Application with its requested permissions granted, and stopServer stops both afterwards. The
 * app's requests run on real threads, and the main looper only moves when the test idles it, so
 * helpers poll through waitFor, which does both. The dialog helpers search ShadowDialog's list of
 * shown dialogs from the newest back. next turns an activity's started intent into that activity.
 * member, prefs and restartServer set server or stored state, and must run before the screen that
 * should see it is started.
 */
package kr.co.fennenia.banzicomicbook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bratalio.util.Cuid;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stub.server.StubServer;

/** Runs each test on a 1280x720 landscape screen against a fresh stand-in server, the manifest's permissions granted as an install would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public abstract class AppTest {
	/**
	 * Replaced by restartServer, so read this field again after a restart rather than keeping an
	 * old reference.
	 */
	protected StubServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		// Resolved against the working directory. start binds the fixed ports 80 and 443 on
		// 127.0.0.1.
		server = StubServer.start("stubs/server/catalogue.txt");
		app = RuntimeEnvironment.getApplication();
		// GET_PERMISSIONS is what fills requestedPermissions; without that flag the array is null.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	@After
	public void stopServer() {
		// Must run after every test: start binds the same fixed ports, so a server left running
		// would make the next test's start fail.
		server.stop();
	}

	/** Runs the main looper, its clock included, until cond holds: the app's requests run on real threads. */
	protected static void waitFor(BooleanSupplier cond) {
		// Wall-clock deadline of 15 seconds; once it passes, the assertion fails with "timed out"
		// instead of the test hanging.
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each pass moves the looper's clock 50 ms and runs what is due, so delayed posts
			// fire. It then sleeps 10 ms so worker threads get real time to finish and post back.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static void click(View root, int id) {
		// performClick returns true only when a click listener ran, so a button without one fails
		// here. Idling then runs whatever the click posted to the main thread.
		assertTrue(root.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for an alert, not a task's loading dialog, shown after the one given, and returns the newest one's message. */
	protected static String alertAfter(AlertDialog before) {
		waitFor(() -> newestAlert(before) != null);
		return shadowOf(newestAlert(before)).getMessage().toString();
	}

	private static AlertDialog newestAlert(AlertDialog before) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Scans from the newest dialog down to just above before. indexOf gives -1 when before is
		// null or not listed, and then every dialog is checked. With shown [A, before, P, C] it
		// returns C. With only a ProgressDialog after before it returns null, and waitFor keeps
		// polling.
		for (int i = shown.size() - 1; i > shown.indexOf(before); i--) {
			// ProgressDialog is a subclass of AlertDialog, so it has to be excluded explicitly.
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
				return (AlertDialog) shown.get(i);
			}
		}
		return null;
	}

	/** Waits for a dialog of type to show and returns the latest one showing: tasks' loading dialogs come and go beside it. */
	protected static <T extends Dialog> T dialog(Class<T> type) {
		waitFor(() -> showing(type) != null);
		return showing(type);
	}

	protected static <T extends Dialog> T showing(Class<T> type) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Unlike newestAlert there is no lower bound, but the dialog must still be showing, so a
		// dismissed earlier one of the same type is passed over.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (type.isInstance(shown.get(i)) && shown.get(i).isShowing()) {
				return type.cast(shown.get(i));
			}
		}
		return null;
	}

	protected static <T extends Activity> T start(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	/** Waits for the activity that from starts next and brings it up as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		// peek leaves the intent queued; the get on the next line then takes it off.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("started " + intent, intent != null && type.getName().equals(intent.getComponent().getClassName()));
		return (T) Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Restarts the server on a copy of its catalogue changed by edit. */
	protected void restartServer(UnaryOperator<String> edit) throws Exception {
		// Always starts from the original catalogue, so edits from earlier restarts don't pile up.
		Path file = Files.createTempFile("catalogue", ".txt");
		Files.writeString(file, edit.apply(Files.readString(Path.of("stubs/server/catalogue.txt"))));
		// Stopped before the new start because both servers bind the same ports.
		server.stop();
		server = StubServer.start(file.toString());
	}

	/** Sends the connectivity change as the device would: ConnReceiver stores "link". */
	protected void connected() {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences("join_info", 0);
	}

	/** Joins email on this device at the server and stores the login as the join dialog does. */
	protected void member(String email, String password) throws Exception {
		// The server registers the member's first device under this dkey, so a later login from
		// this device finds that device instead of adding another.
		String dkey = new Cuid(app).getUID();
		// email and password go into the form unencoded, so they must not contain & or =.
		post("https://smart.comics.example/banzi/xml/nbz/member/join.html", "email=" + email + "&passwd=" + password + "&dkey=" + dkey + "&dtype=A&dinfo=test");
		// commit writes synchronously, so an activity started right after reads these values.
		prefs().edit().putString("email", email).putString("password", password).putString("d_key", dkey).putInt("login_select", 1).commit();
	}

	protected static String post(String url, String form) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws IOException for statuses of 400 and up, such as the 403 StubServer
		// gives when email, passwd or dkey arrive over plain HTTP.
		return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	protected static String enc(String s) throws Exception {
		// For example "a b&c" becomes "a+b%26c", which is fit for a form built by hand.
		return URLEncoder.encode(s, "UTF-8");
	}
}
