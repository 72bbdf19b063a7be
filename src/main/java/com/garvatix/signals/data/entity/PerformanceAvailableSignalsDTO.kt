/*
 * Holds one signal's performance record. Gson maps it from JSON keys, and Android passes it
 * between components as a Parcelable. writeToParcel writes the fields in a fixed order, and the
 * Parcel constructor reads them back in that same order, so a change to one must be mirrored in
 * the other. Each nullable double is written as an int flag, followed by the value only when the
 * flag is set.
 */
package com.garvatix.signals.data.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.Date

data class PerformanceAvailableSignalsDTO(
    @SerializedName("SignalId")
    val signalId: Int,
    @SerializedName("ExpirationDateTimeUTC")
    val expirationDateTimeUTC: Date,
    @SerializedName("StartDateTimeUTC")
    val startDateTimeUTC: Date,
    @SerializedName("Pip")
    val pip: Double,
    @SerializedName("Spread")
    val spread: Double?,
    @SerializedName("TriggerPrice")
    var triggerPrice: Double,
    @SerializedName("StopPrice")
    var stopPrice: Double,
    @SerializedName("TakeProfitPrice")
    val takeProfitPrice: Double?
) : Parcelable {

    /**
     * Reads the fields in exactly the order writeToParcel writes them. The Date casts rely on
     * writeSerializable having been used, and any mismatch in order would misread every later
     * field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readSerializable() as Date,
        parcel.readSerializable() as Date,
        parcel.readDouble(),
        with(parcel) { if (readInt() == 0) null else readDouble() },
        parcel.readDouble(),
        parcel.readDouble(),
        with(parcel) { if (readInt() == 0) null else readDouble() })

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(signalId)
        parcel.writeSerializable(expirationDateTimeUTC)
        parcel.writeSerializable(startDateTimeUTC)
        parcel.writeDouble(pip)
        // With spread 1.5 the parcel gets 1 then 1.5. With null it gets only 0, and the
        // constructor then skips readDouble.
        if (spread == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(spread)
        }
        parcel.writeDouble(triggerPrice)
        parcel.writeDouble(stopPrice)
        if (takeProfitPrice == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(takeProfitPrice)
        }
    }

    /**
     * The companion object must be named CREATOR for the Parcelable framework to find it.
     */
    companion object CREATOR : Parcelable.Creator<PerformanceAvailableSignalsDTO> {
        override fun createFromParcel(parcel: Parcel): PerformanceAvailableSignalsDTO {
            return PerformanceAvailableSignalsDTO(parcel)
        }

        override fun newArray(size: Int): Array<PerformanceAvailableSignalsDTO?> {
            return arrayOfNulls(size)
        }
    }
}
