/*
 * Holds a store record that Gson builds from the JSON keys named in the annotations, and lets it
 * pass between Android components as a Parcelable. writeToParcel writes the eight fields as
 * strings in declaration order, and the Parcel constructor reads them back in that same order, so
 * the two lists must change together or fields will shift into the wrong properties.
 */
package com.telvoto.telvoto.merchant.pojo

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Store(
    @SerializedName("StoreId") val id: String,
    @SerializedName("StoreName") val name: String,
    @SerializedName("StorePicUrl") val image: String?,
    @SerializedName("Address") val address: String?,
    @SerializedName("AreaCode") val areaCode: String,

    @SerializedName("ContactName") val contactName: String?,
    @SerializedName("Contact") val contactWay: String?,
    @SerializedName("FullAddress") val completeAddress: String?
): Parcelable {
    /**
     * The non-null asserts on id, name and areaCode throw if the parcel holds null in those slots;
     * the other five may come back null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(image)
        parcel.writeString(address)
        parcel.writeString(areaCode)
        parcel.writeString(contactName)
        parcel.writeString(contactWay)
        parcel.writeString(completeAddress)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this CREATOR to rebuild single Store objects and arrays of them from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Store> {
        override fun createFromParcel(parcel: Parcel): Store {
            return Store(parcel)
        }

        override fun newArray(size: Int): Array<Store?> {
            return arrayOfNulls(size)
        }
    }
}
