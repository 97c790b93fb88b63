/*
 * A message record that moves three ways: from a row of the SQLite message table through
 * fromCursor, into a row through toContentValues, and between screens as a Parcelable. createTable
 * defines that table, and both conversion methods must use its column names. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so the two must change
 * together.
 */
package com.telvoto.telvoto.merchant.message;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import lib.android.util.TimeFormatter;

public class MessageDto implements Parcelable {

    public String pushId;
    public String account;
    public String status;
    public String title;
    public String message;
    public String extra;
    public long createdTime;
    public boolean read;
    /**
     * Screen-only flag: it travels in a Parcel but has no table column, so a database round trip
     * does not keep it.
     */
    public boolean selected = false;

    public MessageDto() {

    }

    protected MessageDto(Parcel in) {
        pushId = in.readString();
        account = in.readString();
        status = in.readString();
        title = in.readString();
        message = in.readString();
        extra = in.readString();
        selected = in.readByte() != 0;
        createdTime = in.readLong();
        read = in.readByte() != 0;
    }

    /**
     * Fills and returns the given dto, so callers can reuse one object. getColumnIndexOrThrow
     * throws IllegalArgumentException if a column is missing, and IsRead counts as read only when
     * it equals 1.
     */
    public static MessageDto fromCursor(Cursor cursor, MessageDto dto) {
        dto.pushId = cursor.getString(cursor.getColumnIndexOrThrow("PushId"));
        dto.account = cursor.getString(cursor.getColumnIndexOrThrow("Account"));
        dto.status = cursor.getString(cursor.getColumnIndexOrThrow("Status"));
        dto.title = cursor.getString(cursor.getColumnIndexOrThrow("Title"));
        dto.message = cursor.getString(cursor.getColumnIndexOrThrow("Message"));
        dto.extra = cursor.getString(cursor.getColumnIndexOrThrow("Extra"));
        dto.read = cursor.getInt(cursor.getColumnIndexOrThrow("IsRead")) == 1;
        dto.createdTime = cursor.getLong(cursor.getColumnIndexOrThrow("Time"));
        return dto;
    }

    public static final Creator<MessageDto> CREATOR = new Creator<MessageDto>() {
        @Override
        public MessageDto createFromParcel(Parcel in) {
            return new MessageDto(in);
        }

        @Override
        public MessageDto[] newArray(int size) {
            return new MessageDto[size];
        }
    };

    public static void createTable(SQLiteDatabase db) {
        // PushId and Account are NOT NULL, so the database rejects an insert with either field
        // null. Time is declared TEXT, so SQLite stores the number as text, and getLong converts
        // it back on read.
        db.execSQL("create table if not exists message" +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "PushId TEXT NOT NULL," +
                "Account TEXT NOT NULL," +
                "Status TEXT," +
                "Title TEXT," +
                "Message TEXT," +
                "Extra TEXT," +
                "IsRead BOOLEAN," +
                "Time TEXT)");
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("drop table if exists message");
    }

    public String getFormattedTime() {
        return TimeFormatter.format(createdTime);
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // _id is left out so the table assigns it through AUTOINCREMENT.
        values.put("PushId", pushId);
        values.put("Account", account);
        values.put("Status", status);
        values.put("Title", title);
        values.put("Message", message);
        values.put("Extra", extra);
        // SQLite stores the boolean as 1 or 0, which matches the == 1 check in fromCursor.
        values.put("IsRead", read);
        values.put("Time", createdTime);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pushId);
        dest.writeString(account);
        dest.writeString(status);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(extra);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeLong(createdTime);
        dest.writeByte((byte) (read ? 1 : 0));
    }
}
