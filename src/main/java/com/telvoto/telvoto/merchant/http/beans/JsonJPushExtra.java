/*
 * Extra fields of a push notification (order id, order type, url, time) that can be passed between
 * Android components as a Parcelable. The Parcel constructor must read the fields in exactly the
 * order writeToParcel writes them.
 */
package com.telvoto.telvoto.merchant.http.beans;

import android.os.Parcel;
import android.os.Parcelable;

public class JsonJPushExtra implements Parcelable {
	public String order_id;
	public int order_type;
	public String url;
	public String time;

	public JsonJPushExtra() {

	}

	protected JsonJPushExtra(Parcel in) {
		order_id = in.readString();
		order_type = in.readInt();
		url = in.readString();
		time = in.readString();
	}

	public static final Creator<JsonJPushExtra> CREATOR = new Creator<JsonJPushExtra>() {
		@Override
		public JsonJPushExtra createFromParcel(Parcel in) {
			return new JsonJPushExtra(in);
		}

		@Override
		public JsonJPushExtra[] newArray(int size) {
			return new JsonJPushExtra[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * order_type 10 marks a created order and 20 a returned one; any other value makes both checks
	 * false.
	 */
	public boolean isCreateOrder(){
		return order_type==10;
	}
	public boolean isReturnOrder(){
		return order_type==20;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(order_id);
		dest.writeInt(order_type);
		dest.writeString(url);
		dest.writeString(time);
	}
}
