/*
 * Fans one unread flag out to observers through a single shared instance. Screens register, and
 * each setHasUnread call reaches every observer still in the set.
 */
package com.telvoto.telvoto.merchant.message;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Tells the screens that show an unread mark when messages become read or unread. */
public class MessageManager {

	public interface MessageObserver {
		void onNewMessageChanged(boolean hasNewMessage);
	}

	private static final MessageManager instance = new MessageManager();
	/**
	 * Weak keys let an observer that nothing else references drop out of the set without being
	 * unregistered.
	 */
	private final Set<MessageObserver> observers = Collections.newSetFromMap(new WeakHashMap<MessageObserver, Boolean>());

	public static MessageManager getInstance() {
		return instance;
	}

	public void registerObserver(MessageObserver observer) {
		observers.add(observer);
	}

	public void unregisterObserver(MessageObserver observer) {
		observers.remove(observer);
	}

	public void setHasUnread(boolean hasUnread) {
		// The loop runs over an array copy, so an observer may register or unregister inside its
		// callback without disturbing it.
		for (MessageObserver observer : observers.toArray(new MessageObserver[0])) observer.onNewMessageChanged(hasUnread);
	}
}
