package com.EVTALIA.offer.score;

import com.EVTALIA.offer.util.AppInstallChecker;
import com.EVTALIA.offer.util.OfferConstants;

import java.util.TimerTask;

class ActivationCheckTask extends TimerTask {
	final ActivationRunnable runnable;
	private final String appId;
	private final String uid;

	ActivationCheckTask(ActivationRunnable runnable, String appId, String uid) {
		this.runnable = runnable;
		this.appId = appId;
		this.uid = uid;
	}

	@Override
	public void run() {
		if (AppInstallChecker.isInstalled(appId, runnable.service
				.getApplicationContext())) {
			runnable.service.separator = runnable.service.separator + appId
					+ "|";
			if (runnable.service.separator != "|") {
				String info = runnable.service.getInfo(uid,
						runnable.service.separator, OfferConstants.getDeviceId(runnable.service
								.getApplicationContext()),
						runnable.service.uid, runnable.service.appId);
				runnable.service.separator = "|";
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
