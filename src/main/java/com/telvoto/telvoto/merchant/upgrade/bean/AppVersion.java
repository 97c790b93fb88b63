package com.telvoto.telvoto.merchant.upgrade.bean;

/** The latest version the update server names (its AppVersion object). */
public class AppVersion {
	public String Version;
	public String VersionDescription;
	public String Link;
	public int IsAutoUpgrade;
}
