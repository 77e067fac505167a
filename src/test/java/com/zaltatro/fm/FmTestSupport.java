/*
 * Shared helpers for the Robolectric tests. launch starts the local server and builds an activity
 * through its full lifecycle, and launchSignedIn first clears state left by earlier tests in the
 * same JVM. waitUntil and idle drain the main looper while the app's real worker threads run.
 * withReply points one config URL at a throwaway HTTP server, and texts and screenshot read back
 * what is on screen.
 */
package com.zaltatro.fm;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zaltatro.common.config.ConfigManager;
import com.zaltatro.common.login.LoginChecker;
import com.zaltatro.fm.main.FmLauncherActivity;
import com.zaltatro.stub.server.FmStandInServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * Starts the FM stand-in server and the app as the launcher does, and waits for the app's threads.
 */
public final class FmTestSupport {

	private FmTestSupport() {
	}

	public static FmLauncherActivity launch() {
		// The server is started before the activity, so the app's first requests find it.
		FmStandInServer.start();
		ActivityController<FmLauncherActivity> controller = Robolectric.buildActivity(FmLauncherActivity.class).setup();
		idle();
		return controller.get();
	}

	/** Stops playback, empties the app DB and resets the stream quality: these outlive a test in one JVM. */
	public static void resetAppState() {
		com.zaltatro.fm.app.PlaybackServiceProxy.stop();
		com.zaltatro.fm.db.dao.RadioDbHelper.getInstance().delete(null, null);
		com.zaltatro.fm.prefs.MessagePrefs.getInstance().setFlowStream(com.zaltatro.fm.prefs.FlowStreamType.AUTO);
	}

	/** Resets the stored app state, signs in, lets every stream play, and starts the app. */
	public static FmLauncherActivity launchSignedIn() {
		resetAppState();
		LoginChecker.setLoggedIn(true);
		// Every data source reports a 600000 ms duration with no preparation delay, so prepare
		// succeeds for any stream URL.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		return launch();
	}

	/**
	 * Runs the check while a URL of the app's settings points at a server of the test's own that
	 * answers every request with the status and body; the URL is put back after.
	 */
	public static void withReply(String key, int status, String body, Callable<?> check) throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		// The settings Properties object is reached through its private field and edited in place.
		Properties config = ReflectionHelpers.getField(ConfigManager.getInstance(), "config");
		String old = config.getProperty(key);
		config.setProperty(key, "http://127.0.0.1:" + server.getAddress().getPort());
		try {
			check.call();
		} finally {
			// Restored in finally, so a failing check still leaves the setting as it was and stops
			// the server.
			config.setProperty(key, old);
			server.stop(0);
		}
	}

	/** Runs the main looper until the condition holds (the app's worker threads run for real). */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Allows fifteen seconds in total, idling and checking every 50 ms, before failing with an
		// AssertionError.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.call()) {
				return;
			}
			// The sleep gives worker threads time to post their results to the main looper.
			Thread.sleep(50);
		}
		throw new AssertionError("condition not met in time");
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of every shown TextView under the view, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// A hidden view hides its whole subtree, so nothing under it is collected.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Draws the window into a PNG file. */
	public static File screenshot(View decor, String name) throws Exception {
		// Measures and lays out the window at 480 by 800 so it can be drawn whatever its current
		// state, then compresses the drawing to PNG at full quality.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new android.graphics.Canvas(bitmap));
		File file = new File("target", name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
