/*
 * Wraps an AlertDialog that already has a negative button with no listener; setMessage and
 * setPositiveButton configure it before show() displays it.
 */
package com.telvoto.telvoto.merchant.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/** A message with cancel and a confirm button; the listener decides when to close. */
public class ConfirmDialog {
	public interface OnConfirmListener {
		void onConfirm(Dialog dialog);
	}

	private final AlertDialog dialog;

	public ConfirmDialog(Context context) {
		dialog = new AlertDialog.Builder(context).setNegativeButton("取消", null).create();
	}

	public void setMessage(String message) {
		dialog.setMessage(message);
	}

	/**
	 * Calling this again replaces the text and listener of the single positive button.
	 */
	public void setPositiveButton(final OnConfirmListener listener, String text) {
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// The listener receives the wrapped AlertDialog itself, so it can read or dismiss
				// it.
				listener.onConfirm(dialog);
			}
		});
	}

	public void show() {
		dialog.show();
	}
}
