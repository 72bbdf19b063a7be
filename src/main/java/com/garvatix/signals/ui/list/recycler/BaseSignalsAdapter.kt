/*
 * Shows a mutable list of signal items in a RecyclerView and picks a full signal row or a loading
 * row from each item's loading flag. Callers replace the whole list with updateItems, append a
 * placeholder made by createLoadingAdapterItem through addLoadingItem, and later drop it with
 * removeLoadingItem. Streaming prices and market information are merged into the stored items by
 * market id. A price change is sent as a payload so that only the entry description is redrawn,
 * while new market info triggers a full rebind. Row and star clicks look up the item at the
 * holder's current position and pass it to the optional callbacks.
 */
package com.garvatix.signals.ui.list.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO
import com.garvatix.ifx.R
import com.garvatix.ifx.bean.StreamingPriceDTO
import com.garvatix.signals.ui.entities.SignalAdapterItem
import com.garvatix.signals.ui.entities.UISignal
import com.garvatix.signals.ui.views.HitRateView
import com.garvatix.signals.ui.views.SignalRemainingView
import com.garvatix.signals.utils.SignalsHelper
import com.garvatix.signals.utils.createEntryDescription
import com.garvatix.signals.utils.isActive
import com.garvatix.signals.utils.ext.setGone
import com.garvatix.signals.utils.ext.setVisible
import pl.bclogic.pulsator4droid.library.PulsatorLayout

open class BaseSignalsAdapter : RecyclerView.Adapter<BaseSignalViewHolder>() {

    /**
     * The market info argument is null until attachMarketInfo has stored info for that item's
     * market.
     */
    var onItemClick: ((UISignal, ApiMarketInformationDTO?) -> Unit)? = null
    var onFavouriteStarClick: ((UISignal) -> Unit)? = null
    var signalList: MutableList<SignalAdapterItem> = mutableListOf()

    /**
     * These are the only values getItemViewType returns; onCreateViewHolder builds a loading
     * holder for any type other than SIGNAL_ITEM_TYPE.
     */
    private val SIGNAL_ITEM_TYPE = 1
    private val LOADING_ITEM_TYPE = 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseSignalViewHolder {
        return if (viewType == SIGNAL_ITEM_TYPE) {
            SignalViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_signal, parent, false)
            )
        } else {
            LoadingSignalViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.signal_progress_item, parent, false)
            )
        }
    }

    override fun getItemViewType(position: Int): Int {
        // For a position outside the list, getOrNull gives null, and null == true is false, so
        // that position counts as a signal row.
        return if (signalList.getOrNull(position)?.isLoadingItem == true) {
            LOADING_ITEM_TYPE
        } else {
            SIGNAL_ITEM_TYPE
        }
    }

    override fun onBindViewHolder(holder: BaseSignalViewHolder, position: Int) {
        when (holder) {
            is SignalViewHolder -> signalList.getOrNull(holder.adapterPosition)
                ?.let { holder.bind(it) }
        }
    }

    override fun onBindViewHolder(holder: BaseSignalViewHolder, position: Int, payloads: MutableList<Any>) {
        when (holder) {
            is SignalViewHolder -> {
                // Non-empty payloads come from updatePrice's notifyItemChanged(position, price).
                // The payload object itself is not read: the price is taken from the stored item,
                // and only the entry description is refreshed.
                if (payloads.isNotEmpty()) {
                    signalList.getOrNull(holder.adapterPosition)?.let {
                        holder.updateStreamingField(it)
                    }

                } else {
                    // With no payloads, RecyclerView's default implementation forwards to the
                    // two-argument onBindViewHolder, which does the full bind.
                    super.onBindViewHolder(holder, position, payloads)
                }
            }
        }
    }


    override fun getItemCount() = signalList.size

    protected fun getPositionFromItem(item: SignalAdapterItem): Int? {
        // indexOf returns the first item equal to the argument. A missing item gives -1, which
        // becomes null so that callers skip the notify call.
        val index = signalList.indexOf(item)
        return if (index == -1) null else index
    }

    fun updateItems(items: List<SignalAdapterItem>) {
        // The existing list object is cleared and refilled rather than replaced, and every row is
        // then redrawn.
        signalList.clear()
        signalList.addAll(items)
        notifyDataSetChanged()
    }

    fun getMaxGroupId(): Int {
        // Returns the largest groupId, or 0 for an empty list. For example, groupIds 3 and 5 give
        // 5. If the list holds only a loading item, the result is its -1.
        return signalList.maxByOrNull { it.groupId }?.groupId ?: 0
    }

    fun getLastTransitionTime(): Long {
        // Returns the earliest transition time among real signals. If only loading items remain,
        // it falls back to the first item. first() throws on an empty list, so the list must hold
        // at least one item.
        return signalList.filter { !it.isLoadingItem }
            .minByOrNull { it.uiSignal.transitionTime }
            ?.uiSignal?.transitionTime?.time
            ?: signalList.first().uiSignal.transitionTime.time
    }

    fun createLoadingAdapterItem(): SignalAdapterItem {
        // Placeholder item built from the first signal, marked with negative ids
        val item = SignalAdapterItem(signalList.first().uiSignal.copy(id = -2, marketId = -2), true)
        // The loading flag passed above is what getItemViewType checks. Like the ids of -2, the
        // groupId of -1 marks this item. first() above needs a non-empty list.
        item.groupId = -1
        return item
    }

    fun addLoadingItem(loadingItem: SignalAdapterItem) {
        // Appends at the end, since the index equals the size. The list changes here without any
        // notify call.
        signalList.add(signalList.size, loadingItem)
    }

    fun removeLoadingItem() {
        // Removes every loading item, not just one, and then redraws the whole list.
        signalList.removeAll { it.isLoadingItem }
        notifyDataSetChanged()
    }

    fun getActiveMarketsIDs(): Set<Int> {
        // A set, so several active signals on one market yield that market id once. Inactive
        // signals are skipped.
        val set = mutableSetOf<Int>()
        for (item in signalList) {
            if (item.uiSignal.isActive) {
                set.add(item.uiSignal.marketId)
            }
        }
        return set
    }

    fun updatePrice(price: StreamingPriceDTO) {
        // Several rows can share a market id. Each matching row gets the price and its own payload
        // notify, which updates only its entry description.
        for (item in signalList) {
            if (price.marketId == item.uiSignal.marketId) {
                item.price = price
                getPositionFromItem(item)?.let { notifyItemChanged(it, item.price) }
            }
        }
    }

    fun findSignalsWithOutMarketInfo(): Set<Int> {
        // Collects the markets still lacking info. These are the ids that attachMarketInfo later
        // fills.
        val set = mutableSetOf<Int>()
        for (item in signalList) {
            if (item.marketInfo == null) {
                set.add(item.uiSignal.marketId)
            }
        }
        return set
    }

    fun attachMarketInfo(info: ApiMarketInformationDTO) {
        for (item in signalList) {
            if (item.uiSignal.marketId == info.marketId) {
                item.marketInfo = info
                // No payload is passed here, so the row gets a full bind, which also redraws the
                // closed description that reads marketInfo.
                getPositionFromItem(item)?.let { notifyItemChanged(it) }
            }
        }
    }

    /**
     * Inner class so that click handlers can reach the adapter's signalList and callbacks.
     */
    inner class SignalViewHolder(val view: View) : BaseSignalViewHolder(view) {

        private val ibFavourite: ImageButton = view.findViewById(R.id.ib_favourite)
        private val tvDirection: TextView = view.findViewById(R.id.tv_market_direction)
        private val tvMarketName: TextView = view.findViewById(R.id.tv_market_name)
        private val grActive: Group = view.findViewById(R.id.gr_active)
        private val tvClosedDescription: TextView = view.findViewById(R.id.tv_closed_description)

        private val tvEntryValue: TextView = view.findViewById(R.id.tv_entry_value)
        private val tvEntryDescription: TextView = view.findViewById(R.id.tv_entry_description)
        private val hrvValue: HitRateView = view.findViewById(R.id.hrv_value)
        private val tvHitRateDescription: TextView = view.findViewById(R.id.tv_hit_rate_description)
        private val ivStatusBall: ImageView = view.findViewById(R.id.iv_ball)

        private val tvSignalStatus: TextView = view.findViewById(R.id.tv_signal_status)
        private val tvSignalReason: TextView = view.findViewById(R.id.tv_signal_reason)
        private val srvRemainingTime: SignalRemainingView = view.findViewById(R.id.srv_remaining_time)
        private val plPulse: PulsatorLayout = view.findViewById(R.id.pl_pulse)

        private val tvEntryTitle: TextView = view.findViewById(R.id.tv_entry_title)
        private val tvWinRateTitle: TextView = view.findViewById(R.id.tv_win_rate_title)

        init {
            itemView.setOnClickListener {
                // The position is read at click time, so the current row is used. A NO_POSITION
                // value of -1 makes getOrNull return null, and the click is ignored.
                signalList.getOrNull(adapterPosition)?.let {
                    onItemClick?.invoke(it.uiSignal, it.marketInfo)
                }
            }

            ibFavourite.setOnClickListener {
                signalList.getOrNull(adapterPosition)?.uiSignal?.let {
                    onFavouriteStarClick?.invoke(it)
                }
            }
        }

        /**
         * Every view is set on each bind because holders are recycled. Values left from an earlier
         * item would otherwise show.
         */
        fun bind(item: SignalAdapterItem) {
            val uiSignal = item.uiSignal
            tvDirection.text = SignalsHelper.getDirection(view.context, uiSignal)
            tvMarketName.text = SignalsHelper.getMarketName(uiSignal)

            ibFavourite.setImageDrawable(SignalsHelper.getFavouriteIcon(view.context, uiSignal))
            tvEntryValue.text = SignalsHelper.getEntryValue(uiSignal)
            //tvEntryDescription - updated in updateStreamingField

            if (uiSignal.isActive) {
                tvDirection.setTextColor(SignalsHelper.getDirectionColor(view.context, uiSignal))
                tvMarketName.setTextColor(SignalsHelper.getTitleTextColor(view.context))
                tvEntryValue.setTextColor(SignalsHelper.getTitleTextColor(view.context))
                tvEntryTitle.setTextColor(SignalsHelper.getActiveLabelTextColor(view.context))
                tvWinRateTitle.setTextColor(SignalsHelper.getActiveLabelTextColor(view.context))

            } else {
                tvDirection.setTextColor(SignalsHelper.getInactiveLabelTextColor(view.context))
                tvMarketName.setTextColor(SignalsHelper.getInactiveLabelTextColor(view.context))
                tvEntryValue.setTextColor(SignalsHelper.getInactiveLabelTextColor(view.context))
                tvEntryTitle.setTextColor(SignalsHelper.getInactiveLabelTextColor(view.context))
                tvWinRateTitle.setTextColor(SignalsHelper.getInactiveLabelTextColor(view.context))
            }

            // Shows either the hit-rate group or the closed description, never both, and fills
            // only the one that is visible.
            if (SignalsHelper.shouldShowPercentAndWins(uiSignal)) {
                grActive.setVisible()
                tvClosedDescription.setGone()
                hrvValue.percents = SignalsHelper.getHitRateValue(uiSignal)
                tvHitRateDescription.text = SignalsHelper.getHitRateDescription(view.context, uiSignal)
            } else {
                tvClosedDescription.setVisible()
                grActive.setGone()
                tvClosedDescription.text = SignalsHelper.getClosedDescriptionText(view.context, uiSignal,item.marketInfo)
            }
            // The full bind and the payload bind share this one path for the entry description.
            updateStreamingField(item)
            tvSignalStatus.text = SignalsHelper.getSignalStatus(view.context, uiSignal)
            tvSignalStatus.setTextColor(SignalsHelper.getSignalStatusTextColor(view.context, uiSignal))
            ivStatusBall.setImageResource(SignalsHelper.getStatusImageResource(uiSignal))

            // The pulse is started or stopped explicitly on each bind, so a recycled row does not
            // keep animating.
            if (SignalsHelper.isAnimated(uiSignal)) plPulse.start() else plPulse.stop()

            tvSignalReason.text = SignalsHelper.getReason(view.context, uiSignal)
            tvSignalReason.setTextColor(SignalsHelper.getReasonTextColor(view.context, uiSignal))
            tvSignalReason.background = ContextCompat.getDrawable(view.context,
                    SignalsHelper.getReasonBackgroundResource(view.context, uiSignal))
            tvSignalReason.visibility = SignalsHelper.getReasonVisibility(view.context, uiSignal)
            srvRemainingTime.setupSignal(uiSignal)
        }


        internal fun updateStreamingField(item: SignalAdapterItem) {
            // Inactive signals get empty text, so a recycled row shows no stale description.
            // Active ones combine the latest price and market info, either of which may still be
            // missing.
            tvEntryDescription.text = if (item.uiSignal.isActive) {
                item.uiSignal.createEntryDescription(view.resources, item.price, item.marketInfo)
            } else {
                ""
            }
        }
    }
}
