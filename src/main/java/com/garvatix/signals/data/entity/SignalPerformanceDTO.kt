/*
 * Groups the performance statistics for one underlying with its list of signals and a map of hit
 * rates, parsed by Gson and sent through Parcels. writeToParcel writes each collection as a count
 * followed by its entries. It hands each signal to that signal's writeToParcel and each hit-rate
 * value to HitRateDTO's. The Parcel constructor reads each count and then that many entries, in
 * the same order.
 */
package com.garvatix.signals.data.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.ArrayList
import java.util.HashMap

data class SignalPerformanceDTO(
    @SerializedName("UnderlyingName")
    val underlyingName: String,
    @SerializedName("SessionDuration")
    val sessionDuration: String,
    @SerializedName("AvailableSignals")
    val availableSignals: List<PerformanceAvailableSignalsDTO>,
    @SerializedName("AveragePips")
    val averagePips: Double,
    @SerializedName("AverageSpread")
    val averageSpread: Double,
    @SerializedName("HitRates")
    var hitRates: HashMap<String, HitRateDTO>
) : Parcelable {
    /**
     * The !! calls throw if a null string is read back. This cannot come from writeToParcel, since
     * both strings are non-null properties.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt().let { size ->
            ArrayList<PerformanceAvailableSignalsDTO>(size).apply {
                // Each nested read must use exactly the bytes its writeToParcel produced, which
                // keeps the parcel position aligned for the doubles that follow.
                repeat(size) {
                    add(PerformanceAvailableSignalsDTO.CREATOR.createFromParcel(parcel))
                }
            }
        },
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readInt().let { size ->
            HashMap<String, HitRateDTO>(size).also { map ->
                repeat(size) {
                    // Each key is read just before its value, matching the order in writeToParcel.
                    map[parcel.readString()!!] = HitRateDTO.CREATOR.createFromParcel(parcel)
                }
            }
        }
    )

    /**
     * With two signals and one hit rate, the layout is two strings, int 2, two signal records, two
     * doubles, int 1, a key string and one HitRateDTO record.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(underlyingName)
        parcel.writeString(sessionDuration)
        availableSignals.run {
            parcel.writeInt(size)
            forEach {
                it.writeToParcel(parcel, flags)
            }
        }
        parcel.writeDouble(averagePips)
        parcel.writeDouble(averageSpread)
        hitRates.run {
            parcel.writeInt(size)
            // HashMap iteration order is not fixed, but each key is written directly before its
            // value, so the pairs are rebuilt correctly.
            forEach{
                parcel.writeString(it.key)
                it.value.writeToParcel(parcel, flags)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SignalPerformanceDTO> {
        override fun createFromParcel(parcel: Parcel): SignalPerformanceDTO {
            return SignalPerformanceDTO(parcel)
        }

        override fun newArray(size: Int): Array<SignalPerformanceDTO?> {
            return arrayOfNulls(size)
        }
    }
}
