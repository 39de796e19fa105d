/*
 * Walks an app hosting the offer SDK through its steps and prints what a user would see, with no
 * assertions. First comes init, which fetches ads and config, then the score calls, each followed
 * by a run so its request and result broadcast arrive. Next come the detail page with its loading
 * view and a simulated download tap. Last is the SDK's install-watching service, told a package
 * and ad id before the package gets installed. A receiver records each result broadcast with its
 * type and result extras, and -1 stands for a missing extra.
 */
package host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.EVTALIA.offer.init.AdManager;
import com.EVTALIA.offer.score.DetailActivity;
import com.EVTALIA.offer.score.MyService;
import com.EVTALIA.offer.score.ScoreManager;

import java.io.FileInputStream;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * What an app hosting the offer SDK does, with Robolectric as the device:
 * mvn -q test -Dtest=OfferExample
 */
@RunWith(RobolectricTestRunner.class)
public class OfferExample {

	@Test
	public void run() throws Exception {
		Host host = new Host("860000000000002");
		host.print = true;
		host.runServices = true;
		Context app = host.app;
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				host.see("广播 com.EVTALIA.result: type=" + intent.getIntExtra("type", -1)
						+ " result=" + intent.getIntExtra("result", -1));
			}
		}, new IntentFilter("com.EVTALIA.result"));

		new AdManager(app, "demo-app", "user-1").init();
		// Gives init time to fetch and store the ad list and config before the stored file is
		// read.
		host.run(1500);
		Properties ads = new Properties();
		// Reads the properties the SDK wrote; ads and config are the two keys shown.
		ads.load(new FileInputStream(app.getFilesDir().getPath() + "AdInfo"));
		host.see("广告列表: " + ads.getProperty("ads"));
		host.see("广告配置: " + ads.getProperty("config"));

		ScoreManager score = new ScoreManager(app);
		host.see("addScore(20)");
		score.addScore(20);
		host.run(1000);
		host.see("costScore(5)");
		score.costScore(5);
		host.run(1000);
		host.see("costScore(100)");
		// After adding 20 and spending 5, only 15 is left, so this spends more than the balance.
		score.costScore(100);
		host.run(1000);
		host.see("queryScore");
		// The balance arrives through the callback, after the request finishes during the
		// following run.
		score.queryScore(balance -> host.see("余额: " + balance));
		host.run(1000);
		host.see("reSet()");
		score.reSet();
		host.run(1000);

		String detail = "http://www.offerserver.example/offer/detail.aspx?id=A1";
		DetailActivity activity = host.launch(DetailActivity.class, new Intent(app, DetailActivity.class)
				.putExtra("detail", detail));
		WebView webView = Host.webView(activity.getWindow().getDecorView());
		// Assumes the loading view is the second child of the WebView's parent.
		View loading = ((ViewGroup) webView.getParent()).getChildAt(1);
		host.see("加载视图: " + (loading.getVisibility() == View.VISIBLE ? "显示" : "隐藏"));
		// The renderer's part: the page loads, then the user taps its download link.
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, detail);
		host.see("页面加载完, 加载视图: " + (loading.getVisibility() == View.VISIBLE ? "显示" : "隐藏"));
		// Robolectric's WebView renders nothing, so the test fetches the page itself and takes the
		// first href as the download link.
		String page = new String(new URL(detail).openStream().readAllBytes(), "utf-8");
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
		link.find();
		host.see("点击下载: " + link.group(1));
		// User agent and content disposition are empty, and -1 marks an unknown length.
		shadowOf(webView).getDownloadListener().onDownloadStart(link.group(1), "", "",
				"application/vnd.android.package-archive", -1);
		host.run(2000);

		// Tells the SDK's service which package and ad to watch. It gets 4 s before the install
		// and 4 s after it to react.
		app.startService(new Intent(app, MyService.class).putExtra("packageName", "com.demo.offer")
				.putExtra("adId", "A1"));
		host.run(4000);
		host.see("安装: com.demo.offer");
		host.install("com.demo.offer");
		host.run(4000);
	}
}
