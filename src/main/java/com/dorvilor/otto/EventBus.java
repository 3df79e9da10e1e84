/*
 * Wraps one static Otto Bus so the whole library posts and subscribes through the same instance;
 * register scans the subscriber's annotated methods.
 */
package com.dorvilor.otto;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The library's one event bus. Any thread may post; subscribers run on the posting thread.
 */
public class EventBus {

	private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

	public static void post(Object event) {
		BUS.post(event);
	}

	public static void register(Object subscriber) {
		BUS.register(subscriber);
	}
}
