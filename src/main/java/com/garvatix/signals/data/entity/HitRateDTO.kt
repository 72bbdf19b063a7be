/*
 * Carries two hit-rate integers from JSON and makes them Parcelable; the private constructor reads
 * them in the order writeToParcel writes them.
 */
package com.garvatix.signals.data.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class HitRateDTO (

	@SerializedName("HitRatePositive")
	val hitRatePositive: Int,
	@SerializedName("HitRateFrom")
	val hitRateFrom: Int
) : Parcelable {

    /**
     * Both fields are plain ints, so swapping the reads here would silently exchange their values.
     */
    private constructor(inp: Parcel) : this(
        inp.readInt(),
        inp.readInt()
    )

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(hitRatePositive)
        out.writeInt(hitRateFrom)
    }

    override fun describeContents() = 0

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<HitRateDTO> {

            override fun createFromParcel(parcel: Parcel): HitRateDTO {
                return HitRateDTO(parcel)
            }

            override fun newArray(size: Int): Array<HitRateDTO?> {
                return arrayOfNulls(size)
            }
        }
    }
}
