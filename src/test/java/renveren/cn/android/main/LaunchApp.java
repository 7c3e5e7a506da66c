/*
 * Two rounds each wait for a new image, print its Show_Type, size and colour, tap it, wait for the
 * click file to gain a line and print that line with whatever activity or service the tap started.
 * The last service intent is then run with storage mounted, and every toast and notification text
 * seen until the download ends or pauses is printed, followed by the installer intent.
 */
package renveren.cn.android.main;

import static com.quabenor.AppFixture.banner;
import static com.quabenor.AppFixture.idleUntil;
import static com.quabenor.AppFixture.notificationText;
import static com.quabenor.AppFixture.shownColour;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.quabenor.AppFixture;
import com.quabenor.RegisterService;
import com.renveren.stub.GameServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would and uses it as the player would: looks at the banner, taps each
 * image, then lets the download that a tap started run. Not a test: the README's start command runs
 * it with -Dtest=LaunchApp, url_Dir and PHP_Url pointing at the stand-in serving stubs/sample.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
	/**
	 * Read straight from stubs/sample, the folder the hand-started server serves and records into,
	 * not a temporary copy.
	 */
	private static final Path CLICKS = Paths.get("stubs/sample", GameServer.CLICKS_FILE);

	@Test
	public void launch() throws Exception {
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		Intent download = null;
		for (int shown = 0; shown < 2; shown++) {
			// -1 in the first round, so that wait ends on any image; in the second it waits for
			// the colour to change, e.g. from BANNER1 to BANNER2.
			int before = shownColour(activity);
			idleUntil(() -> shownColour(activity) != -1 && shownColour(activity) != before);
			ImageView image = (ImageView) banner(activity).getChildAt(0);
			System.out.printf("Show_Type: %d; the banner shows a %dx%d image of colour #%06x%n",
					UnityPlayerActivity.Show_Type, image.getDrawable().getIntrinsicWidth(),
					image.getDrawable().getIntrinsicHeight(), shownColour(activity));
			// Line count before the tap; it is also the index of the line the tap adds, e.g. 3
			// lines before gives index 3, the fourth line.
			int clicks = clicks().size();
			image.performClick();
			idleUntil(() -> clicks().size() > clicks);
			System.out.println("tapped; the stand-in recorded: " + clicks().get(clicks));
			// A tap either opens an activity or starts a service, so both are checked and printed.
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) {
				System.out.println("the tap opened " + started.getAction() + " " + started.getDataString());
			}
			started = shadowOf(activity).getNextStartedService();
			if (started != null) {
				System.out.println("the tap started " + started + " with " + started.getExtras());
				download = started;
			}
		}
		AppFixture.mountStorage();
		// Needs one of the two taps to have started RegisterService; its intent is run by hand as
		// in the tests.
		Robolectric.buildService(RegisterService.class, download).create().get().onStartCommand(download, 0, 1);
		// Stops on a finished or a paused download and prints each text seen on the way, in order.
		for (String text : idleUntil(() -> "下载完成".equals(notificationText()) || "下载暂停".equals(notificationText()))) {
			System.out.println(text);
		}
		Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		System.out.println("installer: " + installer.getAction() + " " + installer.getDataString() + " " + installer.getType());
	}

	/**
	 * One entry per recorded tap; an empty list until the file exists.
	 */
	private static List<String> clicks() {
		try {
			return Files.readAllLines(CLICKS, StandardCharsets.UTF_8);
		} catch (IOException noneYet) {
			return Collections.emptyList();
		}
	}
}
