package com.dorvalor.camera.eventbus;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide event bus. A registered object receives every posted BasePostEvent through its
 * public void onEvent(BasePostEvent) method, called synchronously on the posting thread.
 */
public class EventBus {

	/** Event type: a part text of a collage was edited (bundle carries the text and its position). */
	public static final int ACTION_PART_TEXT_SUBMIT = 37;

	private static final EventBus eventBus = new EventBus();

	private final List<Subscription> subscriptions = new ArrayList<Subscription>();

	private static class Subscription {
		final Object subscriber;
		final Method method;

		Subscription(Object subscriber, Method method) {
			this.subscriber = subscriber;
			this.method = method;
		}
	}

	public static EventBus getEventBus() {
		return eventBus;
	}

	/** Subscribes the object's public onEvent(BasePostEvent); registering twice has no effect. */
	public void register(Object subscriber) {
		Method method;
		try {
			method = subscriber.getClass().getMethod("onEvent", BasePostEvent.class);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(subscriber.getClass().getName()
					+ " has no public method onEvent(BasePostEvent)");
		}
		// The subscriber's class may be non-public (an inner or anonymous class).
		method.setAccessible(true);
		synchronized (subscriptions) {
			for (Subscription subscription : subscriptions) {
				if (subscription.subscriber == subscriber) {
					return;
				}
			}
			subscriptions.add(new Subscription(subscriber, method));
		}
	}

	public void unregister(Object subscriber) {
		synchronized (subscriptions) {
			for (int i = subscriptions.size() - 1; i >= 0; i--) {
				if (subscriptions.get(i).subscriber == subscriber) {
					subscriptions.remove(i);
				}
			}
		}
	}

	/** Calls every registered subscriber's onEvent with the event, on the calling thread. */
	public void post(BasePostEvent event) {
		List<Subscription> targets;
		synchronized (subscriptions) {
			targets = new ArrayList<Subscription>(subscriptions);
		}
		for (Subscription subscription : targets) {
			try {
				subscription.method.invoke(subscription.subscriber, event);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			} catch (InvocationTargetException e) {
				// As in greenrobot's bus, a failing subscriber is logged and the others still get the event.
				Log.e("EventBus", "onEvent of " + subscription.subscriber.getClass().getName() + " failed", e.getCause());
			}
		}
	}
}
