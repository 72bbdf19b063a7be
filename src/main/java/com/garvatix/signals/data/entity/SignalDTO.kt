/*
 * Holds one trading signal as read by Gson from JSON, whose keys are given by the SerializedName
 * annotations, and lets it be passed between Android components as a Parcelable. writeToParcel and
 * the private Parcel constructor must handle the fields in exactly the same order. Dates travel as
 * Serializable objects. Each nullable number is preceded by an int flag. The market list is
 * written as a count followed by each entry's own parcel data.
 */
package com.garvatix.signals.data.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * The order of the properties here is the order used by the Parcel constructor and writeToParcel,
 * so a new field must be added to all three at matching positions.
 */
data class SignalDTO(
	@SerializedName("SignalId") val signalId: Int,
	@SerializedName("HitRatePositive") val hitRatePositive: Int,
	@SerializedName("HitRateFrom") val hitRateFrom: Int,
	@SerializedName("TriggeredDateTime") val triggeredDateTime: Date?,
	@SerializedName("Percentage") val percentage: Double,
	@SerializedName("AvailableMarkets") val availableMarkets: List<AvailableMarketsDTO>,
	@SerializedName("Rank") val rank: Int,
	@SerializedName("TriggerPrice") val triggerPrice: Double,
	@SerializedName("StopPrice") val stopPrice: Double,
	@SerializedName("ExpirationDateTime") val expirationDateTime: Date,
	@SerializedName("TradeType") val tradeType: Int,
	@SerializedName("StartDateTime") val startDateTime: Date,
	@SerializedName("PipReturn") val pipReturn: Double?,
	@SerializedName("StatusId") val statusId: Int,
	@SerializedName("StatusReasonId") val statusReasonId: Int?,
	@SerializedName("TakeProfitLevel") val takeProfitLevel: Double,
	@SerializedName("StudyId") val studyId: Int,
	@SerializedName("SessionDuration") val sessionDuration: Int,
	@SerializedName("ObservationsOldestDateTime") val observationsOldestDateTime: Date,
	@SerializedName("Observations") val observations: Int,
	@SerializedName("TradeBeyond") val tradeBeyond: Int,
	@SerializedName("CloseBeyond") val closeBeyond: Int,
	@SerializedName("TriggerDistance") val triggerDistance: Double,
	@SerializedName("Threshold") val threshold: Double?,
	@SerializedName("ThresholdPct") val thresholdPct: Double?,
	@SerializedName("LowerBound") val lowerBound: Double?,
	@SerializedName("UpperBound") val upperBound: Double?,
	@SerializedName("OverHowManyBars") val overHowManyBars: Int?,
	@SerializedName("NewHighOfMoreThan") val newHighOfMoreThan: Double?,
	@SerializedName("NewLowOfMoreThan") val newLowOfMoreThan: Double?,
	@SerializedName("MovePct") val movePct: Double?,
	@SerializedName("Move") val move: Double?,
	@SerializedName("TradeCutOffTime") val tradeCutOffTime: Date,
	@SerializedName("TransitionTime") val transitionTime: Date
) : Parcelable {
	// Each argument reads the next value from the parcel, so its position must match the write
	// order. One value read out of step shifts every later read. Casting to a non-null Date throws
	// if the stored value was null.
	private constructor(source: Parcel) : this(
		source.readInt(),
		source.readInt(),
		source.readInt(),
		source.readSerializable() as Date?,
		source.readDouble(),
		source.readInt().let { size ->
			ArrayList<AvailableMarketsDTO>(size).apply {
				// Rebuilds the list from the count written first, with one CREATOR call per
				// element. For example, a count of 2 reads two AvailableMarketsDTO records, and a
				// count of 0 leaves the list empty.
				repeat(size) { add(AvailableMarketsDTO.CREATOR.createFromParcel(source)) }
			}
		},
		source.readInt(),
		source.readDouble(),
		source.readDouble(),
		source.readSerializable() as Date,
		source.readInt(),
		source.readSerializable() as Date,
		source.readInt().let { if (it == 0) null else source.readDouble() },
		source.readInt(),
		source.readInt().let { if (it == 0) null else source.readInt() },
		source.readDouble(),
		source.readInt(),
		source.readInt(),
		source.readSerializable() as Date,
		source.readInt(),
		source.readInt(),
		source.readInt(),
		source.readDouble(),
		source.readInt().let { if (it == 0) null else source.readDouble() },
		source.readInt().let { if (it == 0) null else source.readDouble() },
		source.readInt().let { if (it == 0) null else source.readDouble() },
		source.readInt().let { if (it == 0) null else source.readDouble() },
		source.readInt().let { if (it == 0) null else source.readInt() },
		source.readInt().let { if (it == 0) null else source.readDouble() },
		source.readInt().let { if (it == 0) null else source.readDouble() },
		source.readInt().let { if (it == 0) null else source.readDouble() },
		source.readInt().let { if (it == 0) null else source.readDouble() },
		source.readSerializable() as Date,
		source.readSerializable() as Date
	)

	// Returns 0 because no file descriptors are written into the parcel.
	override fun describeContents() = 0

	// with(dest) makes each write below go to the destination parcel, in the order the constructor
	// reads them back.
	override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
		writeInt(signalId)
		writeInt(hitRatePositive)
		writeInt(hitRateFrom)
		// A null Date is written here as well, and the constructor reads it back with a nullable
		// cast.
		writeSerializable(triggeredDateTime)
		writeDouble(percentage)
		// The size comes before the elements so the reader knows how many market records follow.
		writeInt(availableMarkets.size)
		availableMarkets.forEach { it.writeToParcel(this, flags) }
		writeInt(rank)
		writeDouble(triggerPrice)
		writeDouble(stopPrice)
		writeSerializable(expirationDateTime)
		writeInt(tradeType)
		writeSerializable(startDateTime)
		// Nullable values use a presence flag. If pipReturn is 12.5, the parcel gets 1 followed by
		// 12.5. If it is null, only 0 is written, and the reader then skips the value read.
		if (pipReturn == null) {
			writeInt(0)
		} else {
			writeInt(1)
			writeDouble(pipReturn)
		}
		writeInt(statusId)
		if (statusReasonId == null) {
			writeInt(0)
		} else {
			writeInt(1)
			// This value is written as an int, not a double, and the constructor reads it with
			// readInt.
			writeInt(statusReasonId)
		}
		writeDouble(takeProfitLevel)
		writeInt(studyId)
		writeInt(sessionDuration)
		writeSerializable(observationsOldestDateTime)
		writeInt(observations)
		writeInt(tradeBeyond)
		writeInt(closeBeyond)
		writeDouble(triggerDistance)
		if (threshold == null) {
			writeInt(0)
		} else {
			writeInt(1)
			writeDouble(threshold)
		}
		if (thresholdPct == null) {
			writeInt(0)
		} else {
			writeInt(1)
			writeDouble(thresholdPct)
		}
		if (lowerBound == null) {
			writeInt(0)
		} else {
			writeInt(1)
			writeDouble(lowerBound)
		}
		if (upperBound == null) {
			writeInt(0)
		} else {
			writeInt(1)
			writeDouble(upperBound)
		}
		if (overHowManyBars == null) {
			writeInt(0)
		} else {
			writeInt(1)
			// overHowManyBars is the only other flagged field stored as an int.
			writeInt(overHowManyBars)
		}
		if (newHighOfMoreThan == null) {
			writeInt(0)
		} else {
			writeInt(1)
			writeDouble(newHighOfMoreThan)
		}
		if (newLowOfMoreThan == null) {
			writeInt(0)
		} else {
			writeInt(1)
			writeDouble(newLowOfMoreThan)
		}
		if (movePct == null) {
			writeInt(0)
		} else {
			writeInt(1)
			writeDouble(movePct)
		}
		if (move == null) {
			writeInt(0)
		} else {
			writeInt(1)
			writeDouble(move)
		}
		// These last two dates are written without a flag, matching the final non-null casts in
		// the constructor.
		writeSerializable(tradeCutOffTime)
		writeSerializable(transitionTime)
	}

	// Android looks up a static CREATOR field to rebuild Parcelable objects, and @JvmField exposes
	// it as a plain static field.
	companion object {
		@JvmField
		val CREATOR: Parcelable.Creator<SignalDTO> = object : Parcelable.Creator<SignalDTO> {
			override fun createFromParcel(source: Parcel): SignalDTO = SignalDTO(source)
			// Gives an array of nulls of the requested size, for the framework to fill.
			override fun newArray(size: Int): Array<SignalDTO?> = arrayOfNulls(size)
		}
	}
}
