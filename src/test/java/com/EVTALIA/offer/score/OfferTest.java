/*
 * Robolectric tests of the offer SDK: initialisation storing ids and server answers, score changes
 * broadcast and persisted, the detail page's loading view and APK download, and activation
 * polling. Each test gets a fresh host with its own device number. Steps that depend on background
 * work call host.run or host.await until the expected event is seen.
 */
package com.EVTALIA.offer.score;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.EVTALIA.offer.init.AdManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import host.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferTest {
	private static int devices;
	private Host host;
	private Context app;

	@Before
	public void setUp() throws Exception {
		// The static counter gives each test a new device number: 861000000001000, then
		// 861000000001001, and so on.
		host = new Host("86100000000" + (1000 + devices++));
		app = host.app;
		// init runs before every test, so each one starts with the ids saved and the ad and config
		// requests sent.
		new AdManager(app, "demo-app", "user-1").init();
	}

	/**
	 * Reads a properties file in the same format PrefsStore writes.
	 */
	private static Properties load(String path) throws Exception {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(path)) {
			properties.load(in);
		}
		return properties;
	}

	@Test
	public void initKeepsTheIdsAndTheServersAnswers() throws Exception {
		SharedPreferences id = app.getSharedPreferences("Id", Context.MODE_PRIVATE);
		assertEquals("demo-app", id.getString("appid", null));
		assertEquals("user-1", id.getString("uid", null));
		Properties user = load(app.getFilesDir().getPath() + "UserInfo");
		assertEquals("demo-app", user.getProperty("appid"));
		assertEquals("user-1", user.getProperty("uid"));
		// Built like AdRequestTask's path: the files directory plus AdInfo, with no separator.
		String ads = app.getFilesDir().getPath() + "AdInfo";
		long end = System.currentTimeMillis() + 10000;
		// The two requests finish separately, so this polls for up to 10 s until the file holds
		// both keys, ads and config.
		while (!(new File(ads).exists() && load(ads).size() == 2) && System.currentTimeMillis() < end) {
			host.run(100);
		}
		assertTrue(load(ads).getProperty("ads").contains("\"adId\":\"A1\""));
		assertTrue(load(ads).getProperty("config").contains("\"rate\":100"));
	}

	@Test
	public void scoreChangesAreBroadcastAndTheBalanceIsKept() throws Exception {
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				host.see("result " + intent.getIntExtra("type", -1) + "/" + intent.getIntExtra("result", -1));
			}
		}, new IntentFilter("com.EVTALIA.result"));
		ScoreManager score = new ScoreManager(app);
		score.addScore(20);
		host.await("result 1/1");
		score.costScore(5);
		host.await("result 2/1");
		// Spending 100 against a balance of 15 fails, so the result is 0.
		score.costScore(100);
		host.await("result 2/0");
		// Adding zero and spending a negative amount are both refused, giving 1/0 and 2/0; nothing
		// waits for them here.
		score.addScore(0);
		score.costScore(-3);
		// Runs pending main-looper work, so the last two broadcasts are delivered before the list
		// is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("[result 1/1, result 2/1, result 2/0, result 1/0, result 2/0]", host.seen.toString());

		score.queryScore(balance -> host.see("balance " + balance));
		// 20 added minus 5 spent; the refused calls changed nothing.
		host.await("balance 15.0");
		score.reSet();
		host.await("result 0/1");
		score.queryScore(balance -> host.see("balance after reset " + balance));
		host.await("balance after reset 0.0");

		// Nothing is stored before the first write; a new ScoreManager then reads 15 back, so the
		// value outlives the instance.
		assertNull(score.readFiles());
		score.writeFiles("15");
		assertEquals("15", new ScoreManager(app).readFiles());
	}

	@Test
	public void theDetailPageLoadsUnderALoadingViewAndDownloadsItsApk() throws Exception {
		// Set so that started services run; the assertions below expect DownLoadService to have
		// done its work.
		host.runServices = true;
		String detail = "http://www.offerserver.example/offer/detail.aspx?id=A1";
		DetailActivity activity = host.launch(DetailActivity.class, new Intent(app, DetailActivity.class)
				.putExtra("detail", detail));
		WebView webView = Host.webView(activity.container);
		assertEquals(detail, shadowOf(webView).getLastLoadedUrl());
		// The loading view stays visible until progress reaches 100 or a page finishes.
		assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, detail + "&page=2"));
		assertEquals(detail + "&page=2", shadowOf(webView).getLastLoadedUrl());
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 50);
		assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		assertEquals(View.GONE, activity.loadingView.getVisibility());
		// Shown again so that onPageFinished is checked on its own.
		activity.loadingView.setVisibility(View.VISIBLE);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, detail);
		assertEquals(View.GONE, activity.loadingView.getVisibility());

		// A text/html download starts no service.
		shadowOf(webView).getDownloadListener().onDownloadStart(detail, "", "", "text/html", -1);
		assertNull(shadowOf(host.app).peekNextStartedService());
		shadowOf(webView).getDownloadListener().onDownloadStart(
				"http://www.offerserver.example/files/offer.apk", "", "", "", -1);
		// The APK URL makes DownLoadService fetch the file and open the installer with a file:
		// URI, whose bytes must match the stub server's copy.
		host.await("打开: android.intent.action.VIEW file:");
		String installer = host.seen.stream().filter(s -> s.startsWith("打开: ")).findFirst().get();
		assertTrue(host.seen.contains("服务: " + DownLoadService.class.getName()));
		File apk = new File(Uri.parse(installer.split(" ")[2]).getPath());
		assertEquals("offer.apk", apk.getName());
		assertTrue(Arrays.equals(Files.readAllBytes(new File("stubs/server/files/offer.apk").toPath()),
				Files.readAllBytes(apk.toPath())));
	}

	/**
	 * Starts MyService for a package with ad id A1, then waits until ActivationRunnable.run has
	 * created pollTask.
	 */
	private MyService poll(String packageName) throws Exception {
		MyService service = Robolectric.buildService(MyService.class, new Intent()
				.putExtra("packageName", packageName).putExtra("adId", "A1")).create().startCommand(0, 1).get();
		while (service.pollTask == null) {
			Thread.sleep(50);
		}
		return service;
	}

	@Test
	public void activationIsReportedOnceThePackageIsInstalledOrGivenUpOn() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures standard output, where the activation result line is printed.
		System.setOut(new PrintStream(printed, true, "utf-8"));
		try {
			MyService service = poll("com.demo.offer");
			// Half a period in, the package is still missing, so no result has been printed.
			Thread.sleep(ActivationRunnable.PERIOD / 2);
			assertFalse(printed.toString("utf-8").contains("激活结果"));
			host.install("com.demo.offer");
			// After the install, 1.5 periods cover at least one more check.
			Thread.sleep(ActivationRunnable.PERIOD * 3 / 2);
			assertTrue(printed.toString("utf-8").contains("激活结果：adId=A1&packages=|com.demo.offer|&deviceId="
					+ service.getSystemService(android.telephony.TelephonyManager.class).getDeviceId()
					+ "&uid=user-1&appId=demo-app"));
			assertEquals("|", service.packages);
			// cancel returns false because the task already cancelled itself after reporting, and
			// packages is back to |.
			assertFalse(service.pollTask.cancel());

			MyService late = poll("com.demo.never");
			Thread.sleep(ActivationRunnable.PERIOD / 2);
			// Moves the start 400001 ms into the past; within the next period the poll gives up,
			// so its task is already cancelled and packages is |.
			late.startTime -= 400001L;
			Thread.sleep(ActivationRunnable.PERIOD);
			assertFalse(late.pollTask.cancel());
			assertEquals("|", late.packages);
		} finally {
			System.setOut(out);
		}
	}
}
