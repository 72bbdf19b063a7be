/*
 * Pairs a SignalDTO with one of its markets. The secondary constructor takes the market's id, name
 * and favourite state from an AvailableMarketsDTO, and the read-only properties forward to the DTO
 * so screens read signal fields straight off the item. As a Parcelable, writeToParcel and the
 * private Parcel constructor must keep one field order, with the nested DTO last in its own
 * format.
 */
package com.garvatix.signals.ui.entities

import android.os.Parcel
import android.os.Parcelable
import com.garvatix.signals.data.entity.AvailableMarketsDTO
import com.garvatix.signals.data.entity.SignalDTO
import com.garvatix.signals.utils.SignalStatus
import java.util.Date

/**
 * One signal on one of its markets, as the lists and the detail screen show it, with the user's
 * favourite state for that market. id is the signal id; copies with negative ids and market ids
 * mark placeholder items.
 */
data class UISignal(
    val id: Int,
    val marketId: Int,
    val marketName: String,
    var isMySignal: Boolean,
    var favouriteId: Int?,
    val dto: SignalDTO
) : Parcelable {

    /**
     * isMySignal and favouriteId come from the market, not the signal, so two items for one signal
     * on different markets can differ in favourite state.
     */
    constructor(signal: SignalDTO, market: AvailableMarketsDTO) :
            this(signal.signalId, market.id, market.name, market.favourite, market.favouriteId, signal)

    /**
     * signalId is only another name for id; it is never the market's id.
     */
    val signalId: Int get() = id
    val hitRatePositive: Int get() = dto.hitRatePositive
    val hitRateFrom: Int get() = dto.hitRateFrom
    val triggeredDateTime: Date? get() = dto.triggeredDateTime
    val triggerPrice: Double get() = dto.triggerPrice
    val stopPrice: Double get() = dto.stopPrice
    val expirationDateTime: Date get() = dto.expirationDateTime
    val tradeType: Int get() = dto.tradeType
    val startDateTime: Date get() = dto.startDateTime
    val pipReturn: Double? get() = dto.pipReturn
    val statusId: Int get() = dto.statusId
    val statusReasonId: Int? get() = dto.statusReasonId
    val takeProfitLevel: Double get() = dto.takeProfitLevel
    val studyId: Int get() = dto.studyId
    val sessionDuration: Int get() = dto.sessionDuration
    val observationsOldestDateTime: Date get() = dto.observationsOldestDateTime
    val observations: Int get() = dto.observations
    val tradeBeyond: Int get() = dto.tradeBeyond
    val closeBeyond: Int get() = dto.closeBeyond
    val triggerDistance: Double get() = dto.triggerDistance
    val threshold: Double? get() = dto.threshold
    val thresholdPct: Double? get() = dto.thresholdPct
    val lowerBound: Double? get() = dto.lowerBound
    val upperBound: Double? get() = dto.upperBound
    val overHowManyBars: Int? get() = dto.overHowManyBars
    val newHighOfMoreThan: Double? get() = dto.newHighOfMoreThan
    val newLowOfMoreThan: Double? get() = dto.newLowOfMoreThan
    val movePct: Double? get() = dto.movePct
    val move: Double? get() = dto.move
    val transitionTime: Date get() = dto.transitionTime
    val tradeCutOffTime: Date get() = dto.tradeCutOffTime

    /**
     * PreLive, WithinTriggerLevel and Triggered signals are active.
     */
    val isActive: Boolean get() = SignalStatus.isActive(SignalStatus.fromValue(statusId))

    /**
     * Reads in exactly the order writeToParcel writes. That order is id, marketId, marketName, the
     * 0/1 favourite flag, then a presence int followed by favouriteId only when it is 1, then the
     * DTO.
     */
    private constructor(source: Parcel) : this(
        source.readInt(),
        source.readInt(),
        source.readString()!!,
        source.readInt() != 0,
        if (source.readInt() == 0) null else source.readInt(),
        SignalDTO.CREATOR.createFromParcel(source)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeInt(marketId)
        dest.writeString(marketName)
        dest.writeInt(if (isMySignal) 1 else 0)
        // favouriteId is written behind a presence marker: null writes the single int 0, while id
        // 42 writes 1 then 42. Because the reader checks the marker first, a favouriteId of 0
        // still survives the round trip.
        if (favouriteId == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(favouriteId!!)
        }
        // The DTO goes last, so SignalDTO.CREATOR in the private constructor starts reading where
        // these fields end.
        dto.writeToParcel(dest, flags)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UISignal> {
            override fun createFromParcel(source: Parcel): UISignal = UISignal(source)

            override fun newArray(size: Int): Array<UISignal?> = arrayOfNulls(size)
        }
    }
}
