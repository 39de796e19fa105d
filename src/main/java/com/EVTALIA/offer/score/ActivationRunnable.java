/*
 * Starts, on the given service, a Timer that runs an ActivationCheckTask for the package and ad id
 * at once and then every PERIOD ms, keeping both in service fields so they can be cancelled later.
 */
package com.EVTALIA.offer.score;

import java.util.Timer;

/**
 * 每隔几秒检查一次应用是否已安装激活
 **/
class ActivationRunnable implements Runnable {
	static final long PERIOD = 3000L;
	final MyService service;
	private final String packageName;
	private final String adId;

	ActivationRunnable(MyService service, String packageName, String adId) {
		this.service = service;
		this.packageName = packageName;
		this.adId = adId;
	}

	@Override
	public void run() {
		service.pollTimer = new Timer();
		service.pollTask = new ActivationCheckTask(this, packageName, adId);
		service.pollTimer.schedule(service.pollTask, 0, PERIOD);
	}
}
