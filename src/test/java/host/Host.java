/*
 * Plays the Android device around the app under Robolectric. The constructor starts the shared
 * stub server, sets the IMEI, puts the app itself in front and mounts external storage. run() is
 * the clock. Each pass advances the main looper by the real time elapsed, applies a pending
 * foreground switch, stops and starts the queued services, and opens the activities the app
 * started. It then records new dialogs, toasts and notifications as lines in seen. await() repeats
 * run(0) until a line appears. The counters and lists below carry over between passes so that
 * nothing is recorded twice.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Robolectric as Android: gives the device an IMEI and a foreground app, starts what the
 * app asks Android to start, and records (and prints, when asked) what a user would see.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<String> seen = new ArrayList<>();
	public final List<Activity> activities = new ArrayList<>();
	/**
	 * When set, every recorded line is also printed with a ">> " prefix.
	 */
	public boolean print;
	public boolean runServices;
	/**
	 * Number of shown dialogs already recorded; look() resumes from here.
	 */
	private int dialogs;
	/**
	 * Notification title/text pairs already recorded, so a notification that stays active is seen
	 * only once.
	 */
	private final List<String> notified = new ArrayList<>();
	/**
	 * One controller per running service, keyed by full class name.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Wall-clock time up to which the main looper has been advanced.
	 */
	private long clock = System.currentTimeMillis();
	/**
	 * Package the app asked to open; it comes to the front on the next pass of run().
	 */
	private String opening;

	public Host(String imei) throws Exception {
		// Starts only once per JVM, so every Host in a run shares one server.
		StubServer.start();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		foreground(app.getPackageName());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Replaces the whole task list with a single task whose top activity is packageName + ".Main",
	 * so any query of the top task sees only this package.
	 */
	public void foreground(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
	}

	/**
	 * Registers the package together with a launcher activity packageName + ".Main", so a launch
	 * intent for it resolves.
	 */
	public void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = packageName;
		launcher.activityInfo.name = packageName + ".Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
	}

	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start and resume. If its view tree holds a
		// WebView, the URL it last loaded is recorded.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		activities.add(activity);
		WebView webView = webView(activity.getWindow().getDecorView());
		if (webView != null) {
			see("网页: " + shadowOf(webView).getLastLoadedUrl());
		}
		return activity;
	}

	/** Lets the app run for ms: its main looper, whose clock follows the host's, the activities and services it starts. */
	public void run(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// A do-while, so even run(0) makes exactly one full pass.
		do {
			long now = System.currentTimeMillis();
			// Idles the looper by the real time since the last pass. For example, if 120 ms
			// passed, main-thread tasks due within those 120 ms run now, which keeps the looper
			// clock in step with the wall clock.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
			clock = now;
			if (opening != null) {// another app comes to the front a moment after it was asked for
				foreground(opening);
				opening = null;
			}
			startServices();
			Intent intent;
			// Opening one activity can start further activities or services, so services are
			// handled again after each one.
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				open(intent);
				look();
				startServices();
			}
			look();
			// Lets the app's background threads make progress between passes.
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
	}

	/** Stops, then starts, as the app asked: a stopped service is destroyed, a running one is started again. */
	private void startServices() throws Exception {
		Intent intent;
		// Stops are handled before starts, so a stop followed by a start in one pass destroys the
		// old instance and creates a new one. A stop for a service that is not running is dropped.
		while (runServices && (intent = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> running = services.remove(intent.getComponent().getClassName());
			if (running != null) {
				see("服务停止: " + intent.getComponent().getShortClassName());
				running.destroy();
			}
		}
		while (runServices && (intent = shadowOf(app).getNextStartedService()) != null) {
			see("服务: " + intent.getComponent().getShortClassName());
			String name = intent.getComponent().getClassName();
			// A service already running gets only another onStartCommand with no new create, as on
			// a device. Every start passes flags 0 and start id 1.
			if (!services.containsKey(name)) {
				services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
			}
			services.get(name).withIntent(intent).startCommand(0, 1);
		}
	}

	/** Runs the app until the user has seen a line that starts with line; fails after 10 s. */
	public void await(String line) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Matches by prefix against every line seen so far, including lines recorded before await
		// was called.
		while (seen.stream().noneMatch(s -> s.startsWith(line))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not seen: " + line + " in " + seen);
			}
			run(0);
		}
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent) throws Exception {
		ComponentName component = intent.getComponent();
		// Activities of the app's own package are created in-process, and another package is only
		// brought to the front. An intent with no component, such as a view or share intent, is
		// just recorded.
		if (component != null && component.getPackageName().equals(app.getPackageName())) {
			see("界面: " + component.getShortClassName() + " " + intent.getExtras());
			launch((Class<Activity>) Class.forName(component.getClassName()), intent);
		} else if (component != null) {
			see("打开应用: " + component.getPackageName());
			opening = component.getPackageName();
		} else {
			see("打开: " + intent.getAction() + " " + intent.getData()
					+ (intent.getType() == null ? "" : " " + intent.getType()));
		}
	}

	private void look() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// getShownDialogs lists every dialog shown so far, so the loop records only those past the
		// dialogs count.
		for (; dialogs < shown.size(); dialogs++) {
			StringBuilder texts = new StringBuilder();
			texts(shown.get(dialogs).getWindow().getDecorView(), texts);
			see("对话框:" + texts);
		}
		List<Toast> toasts = shadowOf(app).getShownToasts();
		// Starts at the number of toast lines already in seen, so only new toasts are recorded.
		// This holds only while every seen line with that prefix came from this loop.
		for (int i = count("提示: "); i < toasts.size(); i++) {
			// The toast text is read by reflection from a field of the toast's shadow.
			see("提示: " + ReflectionHelpers.getField(shadowOf(toasts.get(i)), "text"));
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification n : nm.getActiveNotifications()) {
			Notification notification = n.getNotification();
			// A missing title or text shows as "null" in the recorded line.
			String text = notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
					+ notification.extras.getCharSequence(Notification.EXTRA_TEXT);
			if (!notified.contains(text)) {
				notified.add(text);
				see("通知: " + text);
			}
		}
	}

	/**
	 * Depth-first search that returns the first WebView found, or null.
	 */
	public static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void texts(View view, StringBuilder out) {
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private int count(String prefix) {
		return (int) seen.stream().filter(s -> s.startsWith(prefix)).count();
	}

	public void see(String line) {
		seen.add(line);
		if (print) {
			System.out.println(">> " + line);
		}
	}
}
