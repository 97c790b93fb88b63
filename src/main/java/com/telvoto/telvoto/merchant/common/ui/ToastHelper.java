package com.telvoto.telvoto.merchant.common.ui;

import android.content.Context;
import android.widget.Toast;

/** One toast at a time; show(context, null) hides the current one. */
public class ToastHelper {
	private static Toast toast;

	public static void show(Context context, String message) {
		if (toast != null) toast.cancel();
		toast = message == null ? null : Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
		if (toast != null) toast.show();
	}

	public static void show(Context context, int resId) {
		show(context, context.getString(resId));
	}
}
