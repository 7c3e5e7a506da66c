package com.quabenor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renveren.stub.GameServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The stand-in server on a temporary folder, with the app pointed at it, and ways to watch the app. */
public class AppFixture {
	/**
	 * Compared with colourOf, which gives 24-bit RGB with the alpha masked off, so these hold no
	 * alpha byte.
	 */
	public static final int BANNER1 = 0x28a03c, BANNER2 = 0x8232aa, DEFAULT_BANNER = 0xe67814;
	public final Path folder;
	public final String base;
	private final HttpServer server;
	private static Path storage;

	/**
	 * Each fixture copies the samples into its own temporary folder, so every test starts with no
	 * clicks.txt and no game JSON.
	 */
	public AppFixture() throws IOException {
		folder = Files.createTempDirectory("server");
		// txt/ stays empty until writeGame, so without that call the game's JSON is missing (see
		// gameWithoutJsonShowsTheDefaultBanner).
		Files.createDirectories(folder.resolve("txt"));
		for (String file : new String[] { "img/banner1.png", "img/banner2.png", "img/icon1.png", "img/icon2.png",
				"apk/game.apk" }) {
			Files.createDirectories(folder.resolve(file).getParent());
			Files.copy(Paths.get("stubs/sample", file), folder.resolve(file));
		}
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = GameServer.start(folder, 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Each new fixture overwrites these properties, so the app follows the most recent
		// fixture's server.
		System.setProperty("url_Dir", base + "txt/");
		System.setProperty("PHP_Url", base + "gm/android/aloneCommon/BannerClick.php?");
	}

	/**
	 * Mounts external storage: one folder for the whole run, as on a device, since FileProvider keeps
	 * the roots that it first sees; no apk is left in AppDownload/ from another test.
	 */
	public static void mountStorage() throws IOException {
		if (storage == null) {
			storage = Files.createTempDirectory("storage");
		}
		// listFiles gives null when AppDownload does not exist yet, which the loop condition
		// allows for.
		File[] left = storage.resolve("AppDownload").toFile().listFiles();
		for (int i = 0; left != null && i < left.length; i++) {
			left[i].delete();
		}
		ShadowEnvironment.setExternalStorageDirectory(storage);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Serves the sample game's JSON, its addresses pointed at this stand-in. */
	public void writeGame() throws IOException {
		String json = new String(Files.readAllBytes(Paths.get("stubs/sample/txt/1001.json")), StandardCharsets.UTF_8);
		Files.write(folder.resolve("txt/1001.json"), json.replace("http://127.0.0.1:8080/", base).getBytes(StandardCharsets.UTF_8));
	}

	/** The taps that the stand-in has recorded, or "" before the first. */
	public String clicks() {
		try {
			return new String(Files.readAllBytes(folder.resolve(GameServer.CLICKS_FILE)), StandardCharsets.UTF_8);
		} catch (IOException noneYet) {
			return "";
		}
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Runs the main looper, as Android would, until the condition holds (at most 15 s), and returns
	 * each toast and notification text that it saw, in turn.
	 */
	public static Set<String> idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Runs one task at a time and sleeps while idle, so results posted from background
		// threads, such as HTTP replies, can arrive.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		Set<String> seen = new LinkedHashSet<String>();
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean()
				&& System.currentTimeMillis() < end;) {
			if (looper.isIdle()) {
				Thread.sleep(20);
			} else {
				looper.runOneTask();
			}
			// Before any toast or notification this adds "toast: null" and "notification: null";
			// the LinkedHashSet keeps first-seen order and drops repeats.
			seen.add("toast: " + ShadowToast.getTextOfLatestToast());
			seen.add("notification: " + notificationText());
		}
		// Checked again after the loop, so a 15 s timeout fails here without a message.
		assertTrue(condition.getAsBoolean());
		return seen;
	}

	/** The text of the download's notification, or null when there is none. */
	public static String notificationText() {
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		List<Notification> all = shadowOf(manager).getAllNotifications();
		// Only the first notification is read; a notification without EXTRA_TEXT would throw here.
		return all.isEmpty() ? null : all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** The banner that ImageManage adds last to the activity's content. */
	public static FrameLayout banner(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// With no children, getChildAt(-1) gives null, which shownColour treats as nothing shown.
		return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
	}

	/** The colour that the banner shows, or -1 when it shows nothing yet. */
	public static int shownColour(Activity activity) {
		FrameLayout banner = banner(activity);
		if (banner == null || banner.getChildCount() == 0) {
			return -1;
		}
		return colourOf((ImageView) banner.getChildAt(0));
	}

	public static int colourOf(ImageView image) {
		if (!(image.getDrawable() instanceof BitmapDrawable)) {
			return -1;
		}
		// Pixel (1,1) of the bitmap; the mask drops alpha, e.g. 0xff28a03c becomes 0x28a03c.
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1) & 0xffffff;
	}
}
