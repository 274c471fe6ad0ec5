package com.dorvalor.camera.eventbus;

import android.os.Bundle;

/**
 * An event posted on the EventBus: its type and an optional bundle of data.
 */
public class BasePostEvent {

	public int type;
	public Bundle bundle;

	public BasePostEvent(int type) {
		this.type = type;
	}

	public BasePostEvent(int type, Bundle bundle) {
		this.type = type;
		this.bundle = bundle;
	}
}
