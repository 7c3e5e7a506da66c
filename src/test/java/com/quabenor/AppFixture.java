package com.quabenor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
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
import java.util.function.BooleanSupplier;

/** The stand-in server on a temporary folder, with the app pointed at it, and ways to watch the app. */
public class AppFixture {
	public static final int BANNER1 = 0x28a03c, BANNER2 = 0x8232aa, DEFAULT_BANNER = 0xe67814;
	public final Path folder;
	public final String base;
	private final HttpServer server;

	public AppFixture() throws IOException {
		folder = Files.createTempDirectory("server");
		Files.createDirectories(folder.resolve("txt"));
		for (String file : new String[] { "img/banner1.png", "img/banner2.png", "img/icon1.png", "apk/game.apk" }) {
			Files.createDirectories(folder.resolve(file).getParent());
			Files.copy(Paths.get("stubs/sample", file), folder.resolve(file));
		}
		server = GameServer.start(folder, 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		System.setProperty("url_Dir", base + "txt/");
		System.setProperty("PHP_Url", base + "gm/android/aloneCommon/BannerClick.php?");
	}

	/** Writes the game's JSON: each entry is {type, name, image file, apk address}. */
	public void writeGame(String gameId, int showType, String[]... entries) throws IOException {
		StringBuilder json = new StringBuilder("{\"show_Type\":" + showType + ",\"Img_Info\":[");
		for (String[] e : entries) {
			json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"Img_Type\":\"").append(e[0])
					.append("\",\"name\":\"").append(e[1]).append("\",\"Img_Url\":\"").append(base).append(e[2])
					.append("\",\"Icon_Url\":\"").append(base).append("img/icon1.png\",\"Apk_Web\":\"").append(e[3])
					.append("\"}");
		}
		Files.write(folder.resolve("txt/" + gameId + ".json"), (json + "]}").getBytes(StandardCharsets.UTF_8));
	}

	public String clicks() throws IOException {
		File file = folder.resolve(GameServer.CLICKS_FILE).toFile();
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	public void stop() {
		server.stop(0);
	}

	/** Runs the main looper, as Android would, until the condition holds (at most 15 s). */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The banner that ImageManage adds last to the activity's content. */
	public static FrameLayout banner(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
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
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1) & 0xffffff;
	}
}
