package com.telvoto.telvoto.merchant.common.constant;

public class PrefKeys {
	/** Set while a message is unread. */
	public static final String KEY_HAS_NEW_MESSAGE = "has_new_message";
	public static String key = KEY_HAS_NEW_MESSAGE;
}
