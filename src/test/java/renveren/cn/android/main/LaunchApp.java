package renveren.cn.android.main;

import static com.quabenor.AppFixture.banner;
import static com.quabenor.AppFixture.idleUntil;
import static com.quabenor.AppFixture.shownColour;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would and looks at it as the player would. Not a test: the README's
 * start command runs it with -Dtest=LaunchApp, url_Dir and PHP_Url pointing at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		for (int shown = 0; shown < 2; shown++) {
			int before = shownColour(activity);
			idleUntil(() -> shownColour(activity) != -1 && shownColour(activity) != before);
			ImageView image = (ImageView) banner(activity).getChildAt(0);
			System.out.printf("Show_Type: %d; the banner shows a %dx%d image of colour #%06x%n",
					UnityPlayerActivity.Show_Type, image.getDrawable().getIntrinsicWidth(),
					image.getDrawable().getIntrinsicHeight(), shownColour(activity));
		}
	}
}
