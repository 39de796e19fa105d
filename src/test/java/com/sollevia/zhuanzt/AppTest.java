/*
 * Robolectric tests of the app's screens against the stub server: first start with register, login
 * and update offer, failures on no reply or replies that are not JSON, APK downloads, deep links,
 * back-key handling, and opening task apps. Each test gets a new host with its own device number,
 * plus a ShareUtil view of the zhuanzt preferences that the tests read and seed to steer the app.
 */
package com.sollevia.zhuanzt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import com.example.utils.ShareUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import host.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private static int devices;
	private Host host;
	private ShareUtil share;

	@Before
	public void setUp() throws Exception {
		// The static counter makes device numbers 860000000001000, 860000000001001 and so on, so
		// each test registers as a new device.
		host = new Host("86000000000" + (1000 + devices++));
		share = new ShareUtil(host.app);
	}

	private void firstStart() throws Exception {
		// A launcher start with no saved user; it waits until the 提示 dialog appears, which the
		// first test shows is the new-version offer.
		host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		host.await("对话框: [提示]");
	}

	private void link(String link) throws Exception {
		host.launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		// run(0) lets the work the link posts happen before the caller checks.
		host.run(0);
	}

	/** A first start, then a start by a saved user: both fail with what the server answers now. */
	private void registerAndLoginFail() throws Exception {
		host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		host.await("提示: 注册失败！");
		// A saved user id makes RegisterActivity log in rather than register.
		share.SetContent("userid", "10001");
		host.launch(RegisterActivity.class, new Intent().putExtra("From", "app"));
		host.await("提示: 登录失败！");
	}

	@Test
	public void firstStartRegistersLogsInAndOffersTheNewVersion() throws Exception {
		firstStart();
		assertTrue(host.seen.contains("界面: .RegisterActivity Bundle[{From=app}]"));
		assertTrue(host.seen.contains("对话框: [正在注册...]"));
		assertTrue(host.seen.contains("提示: 注册成功！"));
		assertTrue(host.seen.contains("提示: 登录成功！"));
		assertTrue(host.seen.contains("对话框: [提示] [赚赚兔发现新的版本] [下载新版本]"));
		// The saved user id is all digits and the token is 32 characters.
		assertTrue(share.GetContent("userid").matches("\\d+"));
		assertEquals(32, share.GetContent("token").length());
		assertTrue(ShadowLog.getLogsForTag("JPush").stream().anyMatch(l -> l.msg.equals("Set tag and alias success")));
		assertTrue(host.activities.get(0).isFinishing());
		assertTrue(shadowOf(host.app).getRegisteredReceivers().stream()
				.anyMatch(r -> r.getBroadcastReceiver() instanceof MainActivity.MessageReceiver));
		assertEquals(MyService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());

		Dialog dialog = ShadowDialog.getLatestDialog();
		// The update dialog hides its cancel button; OK opens the APK URL and closes the dialog.
		assertEquals(View.GONE, dialog.findViewById(R.id.btnCancle).getVisibility());
		dialog.findViewById(R.id.btnOK).performClick();
		host.await("打开: android.intent.action.VIEW http://www.service-host.example/files/zhuanzt.apk");
		assertFalse(dialog.isShowing());
	}

	@Test
	public void anAccountThatExistsIsToldSo() throws Exception {
		firstStart();
		// Clearing the preferences forgets the user while the server still knows this device, so
		// registering again is refused and no user id is saved.
		host.app.getSharedPreferences("zhuanzt", 0).edit().clear().commit();
		host.launch(RegisterActivity.class, new Intent().putExtra("From", "app"));
		host.await("提示: 此帐号已存在，可直接登录");
		assertNull(share.GetContent("userid"));
	}

	@Test
	public void withNoReplyRegisterLoginAndTasksFail() throws Exception {
		// With the stub server down every request gets no reply; it is started again at the end
		// for later tests.
		StubServer.stop();
		registerAndLoginFail();
		host.launch(Testactivity.class, new Intent().putExtra("type_text", "download").putExtra("appID", "1"));
		host.await("提示: 获取数据失败，请检查网络");
		StubServer.start();
	}

	@Test
	public void answersThatAreNoJsonFailAndOddDevicesStillRegister() throws Exception {
		StubServer.stop();
		// Takes the stub's port 80 with a server that answers 200 with HTML, so replies arrive but
		// are not JSON.
		HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		html.createContext("/", ex -> {
			byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes();
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		html.start();
		registerAndLoginFail();
		html.stop(0);
		StubServer.start();

		// Back on the stub server: a new user on a device with no IMEI, a fixed ANDROID_ID and a
		// version name with two dots still registers and logs in.
		share.SetContent("userid", null);
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).versionName = "1.0.1";
		host.launch(RegisterActivity.class, new Intent().putExtra("From", "app"));
		host.await("提示: 登录成功！");
		host.run(1000);// the version answer comes while the version name is no number
		assertTrue(host.seen.contains("提示: 注册成功！"));
	}

	@Test
	public void aDownloadIsInstalledOnlyOnceWhole() throws Exception {
		// Port 0 picks a free port. Each reply sends 1000 bytes with no length; broken then breaks
		// off, while slow sends 1000 more after 1.5 s.
		HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		files.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 0);// no length: the body comes in chunks
			ex.getResponseBody().write(new byte[1000]);
			ex.getResponseBody().flush();
			if (ex.getRequestURI().getPath().contains("broken")) {
				throw new IOException("the connection breaks off");
			}
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
			ex.getResponseBody().write(new byte[1000]);
			ex.close();
		});
		files.start();
		String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/";
		Activity task = Robolectric.setupActivity(Activity.class);
		// The broken download must never reach the installer; only slow, complete at 2000 bytes,
		// does.
		new DownloadAppTask(task, "broken", "com.demo.broken", null, null).execute(url + "broken.apk");
		new DownloadAppTask(task, "slow", "com.demo.slow", null, null).execute(url + "slow.apk");
		host.await("打开: android.intent.action.VIEW file:");
		String installer = host.seen.stream().filter(s -> s.startsWith("打开: ")).findFirst().get();
		assertTrue(installer.contains("zwhl_freechannelslow.apk"));
		assertEquals(2000, new File(Uri.parse(installer.split(" ")[2]).getPath()).length());
		// After another 1.5 s no download thread is left, and still only one installer was opened.
		host.run(1500);
		assertFalse(Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> java.util.Arrays.toString(t.getStackTrace()).contains("DownloadAppTask$1.run")));
		assertEquals(1, host.seen.stream().filter(s -> s.startsWith("打开: ")).count());
		files.stop(0);
	}

	@Test
	public void theRegisterScreenShowsTheVersionAndOpensTheMemberPage() throws Exception {
		firstStart();
		Activity register = host.activities.get(1);
		// The version text reads 1.0, and the back control opens the member page with the saved
		// user id and token.
		assertEquals("1.0", ((android.widget.TextView) register.findViewById(R.id.version_text)).getText());
		register.findViewById(R.id.register_back).performClick();
		host.await("打开: android.intent.action.VIEW http://www.service-host.example/member/index.aspx?userid="
				+ share.GetContent("userid") + "&token=" + share.GetContent("token"));
	}

	@Test
	public void backPromptsBeforeExitAgainAfterTwoSeconds() throws Exception {
		Activity register = host.launch(RegisterActivity.class, new Intent().putExtra("From", "app"));
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back is not consumed and only prompts.
		assertFalse(register.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		// Waiting 2.5 s, past two seconds, makes the next back prompt again instead of exiting:
		// two prompts and the activity still open.
		host.run(2500);
		register.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		host.run(0);
		assertEquals(2, host.seen.stream().filter(s -> s.equals("提示: 再按一次退出程序")).count());
		assertFalse(register.isFinishing());
	}

	@Test
	public void linksOpenTheirScreens() throws Exception {
		// Without a saved user id, a download link opens no screen.
		link("zhuanzt://open?type=download&appid=1");
		assertFalse(host.seen.stream().anyMatch(s -> s.startsWith("界面")));

		share.SetContent("userid", "10001");
		// A register link saves parentid under the key parentID.
		link("zhuanzt://open?type=register&parentid=42");
		assertEquals("42", share.GetContent("parentID"));
		link("zhuanzt://open?type=app&name=com.demo.game");
		link("zhuanzt://open?type=share&url=http://www.service-host.example/share.aspx");
		link("zhuanzt://open?type=download&appid=1");
		// An exclus link saves appkey as appKey1 and opens Testactivity without passing it along.
		link("zhuanzt://open?type=exclus&appkey=K2");
		assertEquals("K2", share.GetContent("appKey1"));
		// Keeps only the screen openings, to check the order and extras each link type produced.
		host.seen.removeIf(s -> !s.startsWith("界面"));
		assertEquals("[界面: .RegisterActivity Bundle[{parentID=42}], "
				+ "界面: .StartTask Bundle[{typeName=com.demo.game}], "
				+ "界面: .Share_Main Bundle[{SiteUrl=http://www.service-host.example/share.aspx}], "
				+ "界面: .Testactivity Bundle[{appID=1, type_text=download}], "
				+ "界面: .Testactivity Bundle[{type_text=exclus}]]", host.seen.toString());

		// getNextStartedService removes each entry, so this empties the queue before the http
		// link's service is checked.
		while (shadowOf(host.app).getNextStartedService() != null) {
		}
		link("zhuanzt://open?type=http");
		// An http link starts MyService and finishes the activity it opened.
		assertEquals(MyService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
		assertTrue(host.activities.get(host.activities.size() - 1).isFinishing());
	}

	@Test
	public void aDownloadTaskDownloadsTheAppAndOpensTheInstaller() throws Exception {
		share.SetContent("userid", "10001");
		PackageInfo noLauncher = new PackageInfo();// installed, but with no screen to open: downloaded again
		noLauncher.packageName = "com.demo.game";
		shadowOf(host.app.getPackageManager()).installPackage(noLauncher);
		host.launch(Testactivity.class, new Intent().putExtra("type_text", "download").putExtra("appID", "1"));
		host.await("打开: android.intent.action.VIEW file:");
		String installer = host.seen.stream().filter(s -> s.startsWith("打开: ")).findFirst().get();
		File apk = new File(Uri.parse(installer.split(" ")[2]).getPath());
		// The APK is saved as zwhl_freechannel plus the app name, here game, in a directory named
		// app, and opened with the APK MIME type.
		assertEquals("zwhl_freechannelgame.apk", apk.getName());
		assertTrue(installer.endsWith("application/vnd.android.package-archive"));
		assertEquals("app", apk.getParentFile().getName());
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File("stubs/server/files/game.apk").toPath()),
				Files.readAllBytes(apk.toPath())));
		// Completion is also posted as a notification; the package and time are saved and
		// MyService is started.
		host.await("通知: 文件下载 / game  下载完成");
		assertEquals("com.demo.game", share.GetContent("package"));
		assertEquals("3", share.GetContent("time"));
		assertEquals(MyService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());

		// Once really installed, the same task opens the app; the unknown app id 9 reports that
		// the task does not exist.
		host.install("com.demo.game");
		host.launch(Testactivity.class, new Intent().putExtra("type_text", "download").putExtra("appID", "1"));
		host.await("打开应用: com.demo.game");
		host.launch(Testactivity.class, new Intent().putExtra("type_text", "download").putExtra("appID", "9"));
		host.await("提示: 任务不存在");
	}

	@Test
	public void anExclusiveTaskOpensTheInstalledAppWithAValidToken() throws Exception {
		firstStart();
		share.SetContent("appKey1", "K1");
		// An exclusive task uses the saved appKey1 with the logged-in token; while the app is not
		// installed it fails.
		host.launch(Testactivity.class, new Intent().putExtra("type_text", "exclus"));
		host.await("提示: 打开失败，应用程序未安装");
		PackageInfo noLauncher = new PackageInfo();// installed, but with no screen to open
		noLauncher.packageName = "com.demo.game";
		shadowOf(host.app.getPackageManager()).installPackage(noLauncher);
		host.launch(Testactivity.class, new Intent().putExtra("type_text", "exclus"));
		// A package with no launch screen fails the same way.
		host.run(1000);
		assertEquals(2, host.seen.stream().filter(s -> s.equals("提示: 打开失败，应用程序未安装")).count());
		host.install("com.demo.game");
		host.launch(Testactivity.class, new Intent().putExtra("type_text", "exclus"));
		host.await("打开应用: com.demo.game");
		// A token the server does not accept asks the user to log in first.
		share.SetContent("token", "stale");
		host.launch(Testactivity.class, new Intent().putExtra("type_text", "exclus"));
		host.await("提示: 请先登录");
	}

	@Test
	public void startTaskAndShareMainOpenTheirTargets() throws Exception {
		// StartTask shows a toast while the package is missing and opens it once installed;
		// Share_Main loads its SiteUrl.
		host.launch(StartTask.class, new Intent().putExtra("typeName", "com.demo.game"));
		host.await("提示: 打开失败，应用程序未安装");
		host.install("com.demo.game");
		host.launch(StartTask.class, new Intent().putExtra("typeName", "com.demo.game"));
		host.await("打开应用: com.demo.game");
		host.launch(Share_Main.class, new Intent().putExtra("SiteUrl", "http://www.service-host.example/share.aspx"));
		assertTrue(host.seen.contains("网页: http://www.service-host.example/share.aspx"));
	}
}
