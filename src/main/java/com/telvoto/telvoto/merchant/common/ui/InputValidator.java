package com.telvoto.telvoto.merchant.common.ui;

/** Rules of the old sign-in forms. */
public class InputValidator {

	/** A mainland mobile number: 11 digits starting 13-19. */
	public static boolean isPhoneNumber(String text) {
		return text != null && text.matches("1[3-9]\\d{9}");
	}

	/** 0 weak (not both letters and digits), 1 medium, 2 strong (also upper and lower case, or a symbol). */
	public static int getPasswordStrength(String password) {
		boolean digit = password.matches(".*\\d.*"), letter = password.matches(".*[a-zA-Z].*");
		if (!digit || !letter) return 0;
		boolean cases = password.matches(".*[a-z].*") && password.matches(".*[A-Z].*");
		return cases || password.matches(".*[^a-zA-Z0-9].*") ? 2 : 1;
	}
}
