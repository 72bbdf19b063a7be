/*
 * Bundles one performance record with optional market information and an optional signal so the
 * three can travel together through a Parcel. createFromParcel must read in exactly the order
 * writeToParcel writes: the performance record first, then the market information as a
 * Serializable, then an int flag, and the signal only when that flag is non-zero.
 */
package com.garvatix.signals.ui.pefomance.detail.recycler

import android.os.Parcel
import android.os.Parcelable
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO
import com.garvatix.signals.data.entity.PerformanceAvailableSignalsDTO
import com.garvatix.signals.data.entity.SignalDTO

/**
 * Item that displays:
 * Signal - [signal]
 * Performance - [performanceDTO]
 * Info of chosen market - [info]
 */
data class HistoryAdapterItem(val performanceDTO: PerformanceAvailableSignalsDTO,
                              var info: ApiMarketInformationDTO?,
                              var signal: SignalDTO?) : Parcelable {

    companion object CREATOR : Parcelable.Creator<HistoryAdapterItem> {
        override fun createFromParcel(parcel: Parcel): HistoryAdapterItem {
            val performanceDto = PerformanceAvailableSignalsDTO.CREATOR.createFromParcel(parcel)
            // A null written by writeSerializable reads back as null, hence the nullable cast.
            val infoDto = parcel.readSerializable() as ApiMarketInformationDTO?
            val signalDto = if (parcel.readInt() == 0) null else SignalDTO.CREATOR.createFromParcel(parcel)

            return HistoryAdapterItem(performanceDto, infoDto, signalDto)
        }

        override fun newArray(size: Int): Array<HistoryAdapterItem?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        performanceDTO.writeToParcel(parcel, flags)
        parcel.writeSerializable(info)
        // The 0/1 flag tells the reader whether signal bytes follow, so a null signal adds only
        // the int.
        if (signal == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            signal?.writeToParcel(parcel, flags)
        }
    }
}
