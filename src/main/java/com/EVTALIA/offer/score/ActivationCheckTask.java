/*
 * Timer task that checks whether an advertised package is installed. Once it is, the task reports
 * it through MyService's native getInfo and stops; otherwise it keeps checking until the service's
 * timeout passes.
 */
package com.EVTALIA.offer.score;

import com.EVTALIA.offer.util.AppInstallChecker;
import com.EVTALIA.offer.util.OfferConstants;

import java.util.TimerTask;

class ActivationCheckTask extends TimerTask {
	final ActivationRunnable runnable;
	private final String packageName;
	private final String adId;

	ActivationCheckTask(ActivationRunnable runnable, String packageName, String adId) {
		this.runnable = runnable;
		this.packageName = packageName;
		this.adId = adId;
	}

	@Override
	public void run() {
		if (AppInstallChecker.isInstalled(packageName, runnable.service
				.getApplicationContext())) {
			// packages holds "|" between reports, so installing "a.b" makes it "|a.b|" for the
			// report, and it is reset to "|" afterwards.
			runnable.service.packages = runnable.service.packages + packageName
					+ "|";
			if (runnable.service.packages != "|") {
				String info = runnable.service.getInfo(adId,
						runnable.service.packages, OfferConstants.getDeviceId(runnable.service
								.getApplicationContext()),
						runnable.service.uid, runnable.service.appId);
				runnable.service.packages = "|";
				System.out.println("激活结果："+info);
			}
			cancel();
		} else {
			// Give up once the service has been polling for about 400 seconds.
			if (System.currentTimeMillis() - runnable.service.startTime > 400000L) {
				cancel();
			}
		}
	}
}
