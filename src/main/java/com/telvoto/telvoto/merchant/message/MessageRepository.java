/*
 * Holds the stored messages in one SQLite database per process, reached through getInstance.
 * MessageDto owns the table's schema and how rows are read and written. This class only orders the
 * reads and picks the row for an update.
 */
package com.telvoto.telvoto.merchant.message;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** The messages kept on the phone (table "message" of MessageDto), newest first. */
public class MessageRepository extends SQLiteOpenHelper {
	private static MessageRepository instance;

	public static synchronized MessageRepository getInstance(Context context) {
		// The application context is kept rather than the caller's, since the static instance
		// outlives any one screen.
		if (instance == null) instance = new MessageRepository(context.getApplicationContext());
		return instance;
	}

	private MessageRepository(Context context) {
		super(context, "messages.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		MessageDto.createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and builds it again, so stored messages do not
		// survive a schema upgrade.
		MessageDto.dropTable(db);
		MessageDto.createTable(db);
	}

	public List<MessageDto> getMessages() {
		List<MessageDto> messages = new ArrayList<MessageDto>();
		// Time is cast to an integer before sorting, so text times order numerically. With the
		// cast, "10" comes before "9" in this descending order, where plain text order would put
		// "9" first.
		Cursor cursor = getReadableDatabase().query("message", null, null, null, null, null, "CAST(Time AS INTEGER) DESC");
		try {
			while (cursor.moveToNext()) messages.add(MessageDto.fromCursor(cursor, new MessageDto()));
		} finally {
			cursor.close();
		}
		return messages;
	}

	/** Saves the message's fields to its row (same PushId and Account). */
	public void update(MessageDto message) {
		// PushId together with Account picks the row. When no row matches, nothing is written and
		// no row is inserted.
		getWritableDatabase().update("message", message.toContentValues(), "PushId = ? AND Account = ?",
				new String[]{message.pushId, message.account});
	}
}
