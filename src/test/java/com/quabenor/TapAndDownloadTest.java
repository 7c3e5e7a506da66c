/*
 * Taps the banner of a real UnityPlayerActivity backed by the local server's sample game, then
 * checks what each tap leads to: the click line the server records, the RegisterService intent of
 * an apk image or the browser intent of a web image, and, by running that service, the download
 * and install of the apk.
 */
package com.quabenor;

import static com.quabenor.AppFixture.BANNER1;
import static com.quabenor.AppFixture.BANNER2;
import static com.quabenor.AppFixture.banner;
import static com.quabenor.AppFixture.idleUntil;
import static com.quabenor.AppFixture.notificationText;
import static com.quabenor.AppFixture.shownColour;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import renveren.cn.android.main.UnityPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class TapAndDownloadTest {
	private AppFixture server;
	private UnityPlayerActivity activity;

	@Before
	public void startApp() throws Exception {
		server = new AppFixture();
		// Written before the activity starts, since without the JSON the activity shows the
		// default banner instead of the two sample images.
		server.writeGame();
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void tap(int colour) throws Exception {
		// The images take turns, so the tap waits until the wanted one is on screen; its ImageView
		// is the banner's first child.
		idleUntil(() -> shownColour(activity) == colour);
		banner(activity).getChildAt(0).performClick();
	}

	@Test
	public void tapIsReportedAndStartsTheDownloadOrTheBrowser() throws Exception {
		tap(BANNER1);
		idleUntil(() -> !server.clicks().isEmpty());
		// Tab-separated gameid, channelid, type and name, as GameServer writes them: game 1001,
		// channel 1, an apk image named 星海物语.
		assertEquals("1001\t1\tapk\t星海物语\n", server.clicks());
		// An apk tap starts RegisterService, handing it the name, the apk address and an Icon
		// extra.
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(RegisterService.class.getName(), service.getComponent().getClassName());
		assertEquals("星海物语", service.getStringExtra("DownName"));
		assertEquals(server.base + "apk/game.apk", service.getStringExtra("DownURL"));
		assertTrue(service.hasExtra("Icon"));

		tap(BANNER2);
		// A web image opens its link in a browser; its click line follows the apk's, hence
		// endsWith.
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(server.base + "txt/1001.json", browser.getDataString());
		idleUntil(() -> server.clicks().endsWith("1001\t1\tweb\t官网\n"));
	}

	@Test
	public void tappedApkIsDownloadedAndInstalled() throws Exception {
		tap(BANNER1);
		// Storage is mounted only here, after the tap and before the service runs.
		AppFixture.mountStorage();
		Intent service = shadowOf(activity).getNextStartedService();
		// Robolectric does not run the recorded service intent, so the test builds the service and
		// starts it with that intent.
		Robolectric.buildService(RegisterService.class, service).create().get().onStartCommand(service, 0, 1);
		Set<String> seen = idleUntil(() -> "下载完成".equals(notificationText()));
		File apk = new File(Environment.getExternalStorageDirectory(), "AppDownload/星海物语.apk");
		assertArrayEquals(Files.readAllBytes(server.folder.resolve("apk/game.apk")), Files.readAllBytes(apk.toPath()));
		assertTrue(seen.toString(), seen.contains("toast: 开始下载  星海物语"));
		// The sample apk is small enough that the progress text reads 0.0M of 0.0M.
		assertTrue(seen.toString(), seen.contains("notification: 0.0M/0.0M"));
		assertTrue(seen.toString(), seen.contains("toast: 下载成功   星海物语"));
		// The installer is started from the application, not from the activity, so the
		// application's shadow holds it.
		Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue(installer.getDataString().startsWith("content://com.renveren.android.Park.fileprovider/"));
	}
}
