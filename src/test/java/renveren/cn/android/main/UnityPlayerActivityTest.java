/*
 * Each test runs against a fresh local server, usually serving the sample game's JSON, builds
 * UnityPlayerActivity through Robolectric and runs the main looper until the banner shows a known
 * colour, then checks its placement and size, the turn-taking of its images, a one-time show, the
 * landscape width and what closing leaves.
 */
package renveren.cn.android.main;

import static com.quabenor.AppFixture.BANNER1;
import static com.quabenor.AppFixture.BANNER2;
import static com.quabenor.AppFixture.DEFAULT_BANNER;
import static com.quabenor.AppFixture.banner;
import static com.quabenor.AppFixture.colourOf;
import static com.quabenor.AppFixture.idleUntil;
import static com.quabenor.AppFixture.shownColour;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quabenor.AppFixture;
import com.quabenor.ImageManage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
	private AppFixture server;

	@Before
	public void startServer() throws Exception {
		server = new AppFixture();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void startShowsTheServersBannerAtTheBottom() throws Exception {
		server.writeGame();
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		idleUntil(() -> shownColour(activity) == BANNER1 || shownColour(activity) == BANNER2);
		// Expected to be 2 once an image from the server's JSON is shown.
		assertEquals(2, UnityPlayerActivity.Show_Type);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner(activity).getLayoutParams();
		// 50 dp in pixels: 50 at density 1.0, 100 at 2.0.
		assertEquals(Math.round(50 * activity.getResources().getDisplayMetrics().density), params.height);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
		// Only the vertical bits are compared, so a horizontal gravity alongside BOTTOM still
		// passes.
		assertEquals(Gravity.BOTTOM, params.gravity & Gravity.VERTICAL_GRAVITY_MASK);
	}

	@Test
	public void gameWithoutJsonShowsTheDefaultBanner() throws Exception {
		// No writeGame here, so the server answers 404 for the JSON and the banner falls back to
		// DEFAULT_BANNER.
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		idleUntil(() -> shownColour(activity) != -1);
		assertEquals(DEFAULT_BANNER, shownColour(activity));
	}

	@Test
	public void imagesTakeTurnsAndWrapRound() throws Exception {
		server.writeGame();
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		idleUntil(() -> shownColour(activity) == BANNER1 || shownColour(activity) == BANNER2);
		int first = shownColour(activity);
		// Whichever image comes first, the test waits for the other, then for the first again,
		// which proves the show wraps from the last image back to the first.
		int second = first == BANNER1 ? BANNER2 : BANNER1;
		idleUntil(() -> shownColour(activity) == second);
		idleUntil(() -> shownColour(activity) == first);
	}

	@Test
	public void shownOnceStaysWithoutTimer() throws Exception {
		server.writeGame();
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		idleUntil(() -> shownColour(activity) == BANNER1 || shownColour(activity) == BANNER2);
		// A second ImageManage on the same activity, for game 1001 and channel 1; its banner is
		// added last, so banner(activity) now finds it.
		ImageManage once = new ImageManage();
		once.Init(activity, "1001", "1");
		idleUntil(() -> {
			try {
				// The wait treats a NullPointerException from ChoseImage as not ready yet.
				return colourOf(once.ChoseImage()) == BANNER1;
			} catch (NullPointerException defaultNotSetYet) {
				return false;
			}
		});
		// With these arguments BANNER1 must show at once and still show after 200 ms, past the 150
		// passed in, with the looper idled.
		once.StartShow(0, 150, false, true);
		assertEquals(BANNER1, shownColour(activity));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BANNER1, shownColour(activity));
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeBannerWrapsItsContent() throws Exception {
		server.writeGame();
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		idleUntil(() -> shownColour(activity) != -1);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, banner(activity).getLayoutParams().width);
	}

	@Test
	public void closeEmptiesTheBannerAndStopsTheTimer() throws Exception {
		server.writeGame();
		ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		UnityPlayerActivity activity = controller.get();
		idleUntil(() -> shownColour(activity) != -1);
		// Kept before destroy, so both checks look at the view that was showing.
		FrameLayout shown = banner(activity);
		controller.pause().stop().destroy();
		assertEquals(0, shown.getChildCount());
		// 3500 ms is longer than the 3000 UnityPlayerActivity passes to StartShow; the banner must
		// still be empty after the looper runs what was due.
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shown.getChildCount());
	}
}
