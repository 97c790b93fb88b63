package com.telvoto.telvoto.merchant.upgrade.version;

/** The same manager under the package another version used. */
public class UpgradeManager extends com.telvoto.telvoto.merchant.upgrade.manager.UpgradeManager {
	private UpgradeManager() {
	}
}
