/*
 * Drives MyService, the app's trial timer and its local HTTP verification server, through a fresh
 * Host per test that really starts and stops the services the app asks for. The first test saves a
 * task (package and time) with ShareUtil and restarts the service. It then checks each JSONP
 * answer from the local port, and checks that verification refuses until the task app has been in
 * front long enough. The second test checks that repeated stop-then-start cycles from MainActivity
 * always leave a server that answers.
 */
package com.sollevia.zhuanzt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.net.Uri;

import com.example.utils.ShareUtil;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

import host.Host;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The trial timer and the local verification server; the service is stopped after each test, so the next can bind the port. */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
	private Host host;

	@Before
	public void startTheHost() throws Exception {
		host = new Host("860000000000001");
		// Without this, Host leaves start and stop requests queued in Robolectric, so no service
		// would run and nothing would listen on the port.
		host.runServices = true;
	}

	@After
	public void stopTheService() throws Exception {
		host.app.stopService(new Intent(host.app, MyService.class));
		// stopService only queues the request; run(0) is what makes Host destroy the service and
		// free the port.
		host.run(0);
	}

	/**
	 * Retries a refused connection up to 50 times, 100 ms apart (about 5 s), because the server
	 * may not yet be listening right after a start. Any status other than 200 fails the test, and
	 * the body is read as UTF-8.
	 */
	private static String ask(String path) throws Exception {
		for (int tries = 0; ; tries++) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:11111" + path).openConnection();
				assertEquals(200, connection.getResponseCode());
				return new String(connection.getInputStream().readAllBytes(), "utf-8");
			} catch (ConnectException e) {
				if (tries == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void theTimerCountsDownInTheTaskAppAndVerificationWaitsForIt() throws Exception {
		ShareUtil share = new ShareUtil(host.app);
		Intent service = new Intent(host.app, MyService.class);
		host.app.startService(service);
		// Gives the first instance time to start before the task is saved.
		host.run(500);
		share.SetContent("package", "com.demo.game");
		share.SetContent("time", "2");
		host.app.stopService(service);// 先停止再重新启动服务, as Testactivity does once a task is saved
		host.run(0);
		// The connection must be refused, which proves the stopped instance let go of the port
		// before the restart.
		try (Socket socket = new Socket("127.0.0.1", 11111)) {
			fail("the stopped service still holds its port");
		} catch (ConnectException e) {
		}
		host.app.startService(service);
		host.run(0);

		// Every answer wraps its JSON in the callback name sent with the request, so each request
		// uses its own name.
		assertEquals("jsonp1({success:true})", ask("/start?callback=jsonp1"));
		assertEquals("jsonp2({success:true})", ask("/download?appkey=K1&_=1&callback=jsonp2"));
		assertEquals("jsonp3({success:true})", ask("/depth?v=1&appkey=K1&callback=jsonp3"));
		for (int i = 0; i < 5; i++) {// the stopped instance's timer must not write its own time
			host.run(300);
			assertEquals("jsonp4({\"success\":\"false\",\"tips\":\"时间没达到\"})",
					ask("/verification?v=1&appKey=K1&callback=jsonp4"));
		}
		// The refusal also reaches the user as a toast.
		host.await("提示: 体验时间没有达到哦！请继续体验。");
		// Looks through every live thread's stack; a handler still running after its response
		// fails the test.
		assertFalse("a request's thread goes on after its answer", Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> Arrays.toString(t.getStackTrace()).contains("httpRequestHandler.run")));

		// The task app comes to the front from now on, and the timer must finish while it stays
		// there.
		host.foreground("com.demo.game");
		host.await("提示: 任务完成");
		host.run(1500);
		// Even 1.5 s after completion, the start toast was shown exactly once, so only one timer
		// ran.
		assertEquals(1, host.seen.stream().filter(s -> s.equals("提示: 亲，任务开始了，请不要离开界面哦")).count());
		assertEquals("0", share.GetContent("runtime"));
		assertEquals("jsonp5({\"success\":\"true\",\"tips\":\"成功\"})",
				ask("/verification?v=1&appKey=K1&callback=jsonp5"));
		host.await("提示: 任务成功");
		// The success toast must directly follow the verified toast, with no other line between
		// them.
		assertEquals(host.seen.indexOf("提示: 验证成功") + 1, host.seen.indexOf("提示: 任务成功"));
		assertEquals("jsonp6({\"success\":\"false\",\"tips\":\"验证失败\"})",
				ask("/verification?v=1&appKey=K9&callback=jsonp6"));// the server knows no task K9
	}

	@Test
	public void aServiceStoppedAndAtOnceStartedAgainStillServes() throws Exception {
		new ShareUtil(host.app).SetContent("userid", "10001");
		for (int i = 1; i <= 30; i++) {// each start of MainActivity stops the service and at once starts it again
			host.launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("zhuanzt://open")));
			host.run(0);
			// Each round uses a new callback number, so only the server of this round can produce
			// the expected answer.
			assertEquals("jsonp" + i + "({success:true})", ask("/start?callback=jsonp" + i));
		}
	}
}
