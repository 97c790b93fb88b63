/*
 * Collects a title, plus an items array with its listener, into an AlertDialog.Builder; each
 * show() builds and displays a new dialog from it.
 */
package com.telvoto.telvoto.merchant.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

/** A titled list of choices; a choice closes the dialog and is reported with its text. */
public class ListDialog {
	public interface OnItemClickListener {
		void onItemClick(AdapterView<?> parent, View view, int position, String content);
	}

	private final AlertDialog.Builder builder;

	public ListDialog(Context context) {
		builder = new AlertDialog.Builder(context);
	}

	public ListDialog withTitle(String title) {
		builder.setTitle(title);
		return this;
	}

	public ListDialog withItems(final String[] items, final OnItemClickListener listener) {
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AdapterView<?> list = ((AlertDialog) dialog).getListView();
				// getChildAt counts only the attached rows, so the position is shifted by the
				// first visible one; the text comes from the same array passed to setItems.
				listener.onItemClick(list, list.getChildAt(which - list.getFirstVisiblePosition()), which, items[which]);
			}
		});
		return this;
	}

	public void show() {
		builder.show();
	}
}
