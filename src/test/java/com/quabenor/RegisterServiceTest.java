/*
 * Each test gets a fresh local server and mounted storage, creates RegisterService through
 * Robolectric and calls onStartCommand itself with the extras a banner tap sends, then checks the
 * latest toast, the first notification's text and any started activity.
 */
package com.quabenor;

import static com.quabenor.AppFixture.idleUntil;
import static com.quabenor.AppFixture.notificationText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The paths of RegisterService that do not end in a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class RegisterServiceTest {
	/**
	 * Robolectric's application, whose shadow records the activities the service starts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private AppFixture server;
	private RegisterService service;

	@Before
	public void startService() throws Exception {
		server = new AppFixture();
		// Also empties AppDownload, so a file left by another test cannot make a download look
		// already done.
		AppFixture.mountStorage();
		// create() alone does not call onStartCommand, so start() calls it directly with flags 0
		// and start id 1.
		service = Robolectric.buildService(RegisterService.class).create().get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Hands the service what a tap on an "apk" image hands it. */
	private void start(String name, String apk) {
		Intent intent = new Intent(app, RegisterService.class).putExtra("DownName", name)
				.putExtra("DownURL", server.base + apk);
		service.onStartCommand(intent, 0, 1);
	}

	@Test
	public void apkAlreadyThereIsInstalledWithoutDownload() throws Exception {
		// A one-byte file where the service saves 游戏.apk; the test expects it installed as is,
		// with the install toast and no download notification.
		File apk = new File(Environment.getExternalStorageDirectory(), "AppDownload/游戏.apk");
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), new byte[] { 1 });
		start("游戏", "apk/game.apk");
		// The install intent carries a FileProvider content URI under the app's authority, not a
		// file path.
		assertTrue(shadowOf(app).getNextStartedActivity().getDataString()
				.startsWith("content://com.renveren.android.Park.fileprovider/"));
		assertEquals("开始安装   游戏.apk", ShadowToast.getTextOfLatestToast());
		assertNull(notificationText());
	}

	@Test
	public void withoutStorageNothingIsDownloaded() {
		// Overrides the mounted state set in startService, so the service finds no external
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		start("游戏", "apk/game.apk");
		assertEquals("没有装载SD卡", ShadowToast.getTextOfLatestToast());
		assertNull(notificationText());
	}

	@Test
	public void nameLeavingAppDownloadIsRefused() {
		// A name with ../ would put the apk outside AppDownload; the service must refuse quietly,
		// with no toast, notification or install.
		start("../游戏", "apk/game.apk");
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(notificationText());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void apkMissingOnTheServerFails() throws Exception {
		start("游戏", "apk/none.apk");
		// Waits for the failure notification; seen keeps every toast along the way, since a later
		// toast could replace the failure one.
		Set<String> seen = idleUntil(() -> "下载出现问题".equals(notificationText()));
		assertTrue(seen.toString(), seen.contains("toast: 下载失败   游戏"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void secondStartWhileDownloadingWaits() throws Exception {
		start("游戏", "apk/game.apk");
		// Same name while the first download runs: the service only reports that it is
		// downloading.
		start("游戏", "apk/game.apk");
		assertEquals("正在下载中。。。游戏", ShadowToast.getTextOfLatestToast());
		// Lets the first download finish before @After stops the server.
		idleUntil(() -> "下载完成".equals(notificationText()));
	}
}
