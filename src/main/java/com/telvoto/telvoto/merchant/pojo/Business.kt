/*
 * A Gson-mapped business tree that can also travel through Android Parcels. The Parcel constructor
 * reads fields in exactly the order that writeToParcel writes them.
 */
package com.telvoto.telvoto.merchant.pojo

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Business(
    @SerializedName("BusinessCode") val code: String,
    @SerializedName("BusinessName") val name: String,
    @SerializedName("BusinessRemark") val remark: String?,
    @SerializedName("ChildrenBusiness") val children: List<Business>?
) : Parcelable {
	/**
	 * The non-null assertions throw if code or name was written as null. Child businesses are
	 * rebuilt recursively through CREATOR.
	 */
	constructor(parcel: Parcel) : this(
		parcel.readString()!!,
		parcel.readString()!!,
		parcel.readString(),
		parcel.createTypedArrayList(CREATOR)
	)

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(code)
		parcel.writeString(name)
		parcel.writeString(remark)
		// Children are written last, so the constructor must read them last.
		parcel.writeTypedList(children)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<Business> {
		override fun createFromParcel(parcel: Parcel): Business {
			return Business(parcel)
		}

		override fun newArray(size: Int): Array<Business?> {
			return arrayOfNulls(size)
		}
	}

}
