/*
 * Launches MainActivity as the home screen would, lets the app run, then optionally opens a link
 * in a second MainActivity and runs again. System properties set the IMEI, a package to install
 * beforehand, the run time for each phase and the link.
 */
package host;

import android.content.Intent;
import android.net.Uri;

import com.sollevia.zhuanzt.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, with Robolectric as the device:
 * mvn -q test -Dtest=StartApp [-Dlink=zhuanzt://open?type=...] [-Dinstalled=package] [-Dseconds=8]
 * A link is opened after the first start, by the user that it registered.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host host = new Host(System.getProperty("imei", "860000000000001"));
		host.print = true;
		host.runServices = true;
		String installed = System.getProperty("installed");
		if (installed != null) {
			// Installed before the first launch, so the app finds the package from its start.
			host.install(installed);
		}
		// Seconds become milliseconds for each phase; the default 8 gives 8000 ms.
		long ms = Long.parseLong(System.getProperty("seconds", "8")) * 1000;
		host.see("启动: MainActivity");
		host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		host.run(ms);
		String link = System.getProperty("link");
		if (link != null) {
			host.see("链接: " + link);
			host.launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
			host.run(ms);
		}
	}
}
