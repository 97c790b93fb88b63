/*
 * An AlertDialog builder with nothing added, used like AlertDialog.Builder.
 */
package com.telvoto.telvoto.merchant.common.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class MessageDialog extends AlertDialog.Builder {
	public MessageDialog(Context context) {
		super(context);
	}
}
