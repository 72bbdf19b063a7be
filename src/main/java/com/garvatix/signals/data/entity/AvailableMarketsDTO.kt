/*
 * Holds one market deserialized by Gson from capitalized JSON keys, with mutable favourite state,
 * and lets it travel through Android Parcels. writeToParcel and the private Parcel constructor
 * must keep the same field order.
 */
package com.garvatix.signals.data.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class AvailableMarketsDTO (
	@SerializedName("Id")
	val id: Int,
	@SerializedName("Name")
	val name: String,
	@SerializedName("MyFavourite")
	var favourite: Boolean,
	@SerializedName("FavouriteId")
	var favouriteId: Int?
) : Parcelable {

    /**
     * Reads fields exactly as writeToParcel writes them; for example, a favourite int of 1 becomes
     * true, and a 0 presence flag yields null without reading a further int.
     */
    private constructor(inp: Parcel) : this(
        inp.readInt(),
        inp.readString()!!,
        inp.readInt() != 0,
        if (inp.readInt() == 0) null else inp.readInt()
    )

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(name)
        out.writeInt(if (favourite) 1 else 0)
        // Nullable id is written as a presence flag followed by its value
        if (favouriteId == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(favouriteId!!)
        }
    }

    override fun describeContents() = 0

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<AvailableMarketsDTO> {

            override fun createFromParcel(parcel: Parcel): AvailableMarketsDTO {
                return AvailableMarketsDTO(parcel)
            }

            override fun newArray(size: Int): Array<AvailableMarketsDTO?> {
                return arrayOfNulls(size)
            }
        }
    }
}
