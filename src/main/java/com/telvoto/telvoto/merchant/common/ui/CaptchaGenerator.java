/*
 * Draws a new random four-character code on a light grey bitmap each time createBitmap runs and
 * keeps the code for getCode. setSize only affects bitmaps drawn after it.
 */
package com.telvoto.telvoto.merchant.common.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/** A four-character image code; each createBitmap draws a new one. */
public class CaptchaGenerator {
	/**
	 * Contains no 0, 1, I, L or O.
	 */
	private static final String CHARS = "23456789ABCDEFGHJKMNPQRSTUVWXYZ";
	private final Random random = new Random();
	private int width = 200, height = 80;
	private String code;

	public void setSize(int w, int h) {
		width = w;
		height = h;
	}

	/**
	 * Null until the first createBitmap.
	 */
	public String getCode() {
		return code;
	}

	public Bitmap createBitmap() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 4; i++) sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		code = sb.toString();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.LTGRAY);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(height * 0.6f);
		for (int i = 0; i < 4; i++) {
			// Each channel stays below 150, darker than the light grey background.
			paint.setColor(Color.rgb(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
			// Example at 200 by 80: text 48 px high, characters at x 20, 60, 100 and 140, baseline
			// y 56.
			canvas.drawText(code.substring(i, i + 1), width * (0.1f + 0.2f * i), height * 0.7f, paint);
		}
		return bitmap;
	}
}
