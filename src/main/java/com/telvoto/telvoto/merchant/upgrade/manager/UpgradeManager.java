/*
 * Broadcasts a finished version check to registered observers through one shared instance. A
 * caller such as AppUpgrader passes the checked AppVersion, and each observer still referenced
 * receives it.
 */
package com.telvoto.telvoto.merchant.upgrade.manager;

import com.telvoto.telvoto.merchant.upgrade.bean.AppVersion;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Tells the screens with a new-version mark that a version check has finished. */
public class UpgradeManager {

	public interface UpgradeObserver {
		void onVersionChecked(AppVersion version);
	}

	private static final UpgradeManager instance = new UpgradeManager();
	/**
	 * Weak keys drop observers that nothing else references, so a screen that never unregisters is
	 * not kept reachable from here.
	 */
	private final Set<UpgradeObserver> observers = Collections.newSetFromMap(new WeakHashMap<UpgradeObserver, Boolean>());

	/**
	 * The constructor is protected rather than private, so a subclass can extend the class.
	 * getInstance still returns this class's own instance.
	 */
	protected UpgradeManager() {
	}

	public static UpgradeManager getInstance() {
		return instance;
	}

	public void registerObserver(UpgradeObserver observer) {
		observers.add(observer);
	}

	public void unregisterObserver(UpgradeObserver observer) {
		observers.remove(observer);
	}

	public void notifyVersionChecked(AppVersion version) {
		// The loop runs over an array copy, so observers may unregister during their callback.
		for (UpgradeObserver observer : observers.toArray(new UpgradeObserver[0])) observer.onVersionChecked(version);
	}
}
