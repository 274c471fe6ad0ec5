/*
 * Lazily created singleton holding Umeng's PushAgent, built from the application instance;
 * enablePushAgent creates the agent itself if initPushAgent has not run yet.
 */
package com.dorvalor.camera.util;

import com.dorvalor.camera.application.MainApplication;
import com.umeng.message.PushAgent;

/**
 * Umeng push: set up the agent, then switch it on.
 */
public class UmengPushHelper {

	private static UmengPushHelper instance;

	private PushAgent pushAgent;

	private UmengPushHelper() {
	}

	/**
	 * synchronized so two threads calling at once cannot each create an instance.
	 */
	public static synchronized UmengPushHelper getInstance() {
		if (instance == null) {
			instance = new UmengPushHelper();
		}
		return instance;
	}

	public void initPushAgent() {
		pushAgent = PushAgent.getInstance(MainApplication.getInstance());
	}

	public void enablePushAgent() {
		if (pushAgent == null) {
			initPushAgent();
		}
		pushAgent.enable();
	}
}
