package com.telvoto.telvoto.merchant.message;

import java.util.concurrent.atomic.AtomicInteger;

/** Ids for the app's own notifications, one per notification while the process lives. */
public class NotificationIdGenerator {
	private static final AtomicInteger next = new AtomicInteger(1000);

	public static int nextId() {
		return next.getAndIncrement();
	}
}
