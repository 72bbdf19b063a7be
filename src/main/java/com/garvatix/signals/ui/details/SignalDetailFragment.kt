/*
 * Shows one trading signal in detail and keeps that screen current. The UISignal and optional
 * market info come from the arguments and are held in the signal and info fields; every render
 * reads from these two fields. onCreate restores them and creates the view model. onViewCreated
 * binds the views, fills info from the cache, subscribes the LiveData observers and requests
 * performance history and, if needed, study-text translations. onResume registers for Controller
 * price streaming and fetches market info while it is still missing, and onPause undoes the
 * streaming. Observer callbacks replace or mutate the two fields and then redraw the affected
 * views.
 */
package com.garvatix.signals.ui.details

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvatix.Log
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO
import com.garvatix.ciapi.core.dto.ListMarketInformationResponseDTO
import com.garvatix.ciapi.jsonclient.ApiException
import com.garvatix.ifx.R
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity
import com.garvatix.ifx.activity.recycle.DividerItemDecoration
import com.garvatix.ifx.bean.MessageTranslationsResponseDTO
import com.garvatix.ifx.bean.StreamingPriceDTO
import com.garvatix.ifx.controller.Controller
import com.garvatix.ifx.controller.listener.MarketStreamingListener
import com.garvatix.ifx.util.Common
import com.garvatix.ifx.util.PNLCalculations
import com.garvatix.ifx.view.ClickButton
import com.garvatix.signals.data.entity.FavoriteEvent
import com.garvatix.signals.data.entity.Resource
import com.garvatix.signals.data.entity.SignalDTO
import com.garvatix.signals.data.entity.SignalPerformanceResponseDTO
import com.garvatix.signals.ui.details.recycler.DetailSignalHistoryAdapter
import com.garvatix.signals.ui.entities.UISignal
import com.garvatix.signals.ui.views.HitRateView
import com.garvatix.signals.ui.views.SignalRemainingView
import com.garvatix.signals.utils.SignalsHelper
import com.garvatix.signals.utils.SignalsMapper
import com.garvatix.signals.utils.SignalsMarketHelper
import com.garvatix.signals.utils.StudyTextHelper
import com.garvatix.signals.utils.ViewHelper
import com.garvatix.signals.utils.createEntryDescription
import com.garvatix.signals.utils.createLimitDescription
import com.garvatix.signals.utils.createStopDescription
import com.garvatix.signals.utils.isActive
import com.garvatix.signals.utils.toUISignal
import com.garvatix.signals.utils.ext.drawHistoryItems
import com.garvatix.signals.utils.ext.initRightAxisChart
import com.garvatix.signals.utils.ext.initializeWith
import com.garvatix.signals.utils.ext.setGone
import com.garvatix.signals.utils.ext.setVisible
import com.github.mikephil.charting.charts.BarChart
import pl.bclogic.pulsator4droid.library.PulsatorLayout

/**
 * Implements MarketStreamingListener so the Controller can push prices here. getHandler casts the
 * host activity to ThemeLanguageAwareActivity, so the fragment must be hosted by one.
 */
class SignalDetailFragment : Fragment(), MarketStreamingListener {

    companion object {
        private const val SIGNAL_ARG = "signal_arg"
        private const val INFO_ARG = "info_arg"

        /**
         * Both values may be null. The signal is stored as a Parcelable and the info as a
         * Serializable, under the same keys that onCreate reads back.
         */
        fun newInstance(signal: UISignal?, info: ApiMarketInformationDTO?) =
            SignalDetailFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(SIGNAL_ARG, signal)
                    putSerializable(INFO_ARG, info)
                }
            }
    }

    /**
     * Used as the log tag by onError and handleException.
     */
    private val TAG = this::class.java.simpleName

    private lateinit var detailViewModel: DetailSignalViewModel

    /**
     * Null until it is passed in, found in the cache, or fetched. Decimal formatting, the closed
     * description, trade clicks and study texts all depend on it. Once set, later market-info
     * responses are ignored.
     */
    private var info: ApiMarketInformationDTO? = null
    /**
     * Replaced as a whole by streamer updates, and mutated in place (isMySignal, favouriteId) by
     * favourite events.
     */
    var signal: UISignal? = null

    /**
     * Created once per fragment instance and shared by the history observer and the market-info
     * handler. Both call setInfo on it before showing formatted values.
     */
    private val historyAdapter: DetailSignalHistoryAdapter by lazy { DetailSignalHistoryAdapter() }
    private val controller: Controller by lazy { Controller.getInstance() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        signal = arguments?.getParcelable(SIGNAL_ARG)
        // The safe cast gives null if the argument is missing or of another type, which leaves
        // info to be filled later.
        info = arguments?.getSerializable(INFO_ARG) as? ApiMarketInformationDTO
        // Scoped to this fragment, so pending requests and LiveData values belong to it rather
        // than to the activity.
        detailViewModel = ViewModelProvider(this).get(DetailSignalViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_signal_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The recycler gets its adapter, layout manager and divider before any history arrives, so
        // later updateItems calls have a bound list to draw into.
        requireView().findViewById<RecyclerView>(R.id.historyRecycler).initializeWith(
            historyAdapter,
            LinearLayoutManager(requireContext()),
            DividerItemDecoration(requireContext(), 1)
        )
        // Taken before the views are drawn. This runs before onResume, so a cache hit here stops
        // onResume from subscribing to and requesting market info.
        info = info ?: signal?.let { SignalsMarketHelper.getMarketInfoFromCache(it.marketId)?.marketInfo }
        // Runs after the cache lookup so the first render can already format prices with market
        // decimals when the cache had them.
        initMainViews(view)
        requireView().findViewById<BarChart>(R.id.barChart).initRightAxisChart()
        // Each subscription uses viewLifecycleOwner, so the observers stop when the view is
        // destroyed, even though the fragment lives on.
        subscribeOnFavouriteEvents()
        subscribeOnDetailHistory()
        subscribeOnStreamerUpdate()
        // Draws study texts with whatever translations are already known. If a KVP request
        // follows, handleSuccessKVPResponse draws them again.
        updateStudyTextViews()
        if (StudyTextHelper.shouldRequestKVPForStudyText()) {
            subscribeOnStudyTextKVP()
            detailViewModel.requestStudyTextKVP()
        }
        // The performance result arrives through historyObserver, which was subscribed just above.
        signal?.let {
            detailViewModel.requestPerformanceById(it.signalId)
        }
    }

    override fun onResume() {
        super.onResume()
        // In prelogin mode the fragment neither streams prices nor fetches market info. onPause
        // applies the same check so that registration and removal stay paired.
        if (!controller.isPreloginMode) {
            controller.addMarketStreamingListener(this)
            signal?.let {
                // The market-info observer is only attached when info is still null, so a cache
                // hit or an argument value skips the network request.
                if (info == null) {
                    subscribeOnMarketInfo()
                    detailViewModel.requestMarketInfo(it.marketId)
                }
                // Inactive signals get no live prices, so their entry, stop and limit descriptions
                // are never filled.
                if (it.isActive()) {
                    startStreamMarkets(marketId = it.marketId)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (!controller.isPreloginMode) {
            // Stops the market stream and removes the listener, mirroring onResume.
            signal?.let { controller.streamMarket(it.marketId, false) }
            controller.removeMarketStreamingListener(this)
        }
    }

    /**
     * Renders the whole screen from the current signal and does nothing when the signal is null.
     * It is called again after every streamer update, so each branch sets both the visible and the
     * gone state instead of relying on the layout's defaults.
     */
    private fun initMainViews(view: View) {
        signal?.let { signal ->
            requireView().findViewById<ClickButton>(R.id.placeTradeButton).let { button ->
                if (SignalsHelper.isTradeButtonVisible(signal)) {
                    button.setVisible()
                    val resources = requireContext().resources
                    button.text = SignalsHelper.getTradeButtonText(signal, resources)
                } else {
                    button.setGone()
                }
                // The click does nothing while info is null or the fragment has no activity.
                // tradeType 1 maps to "buy" and any other value to "sell" before direction setup.
                // The trade request passes 0.0 and null for its two further arguments, plus the
                // order-mode flag.
                button.setOnClickListener {
                    if (activity != null) {
                        info?.let {
                            val direction = PNLCalculations.setupDirection(
                                if (signal.tradeType == 1) "buy" else "sell"
                            )

                            Common.requestTradeActivityFromSignal(
                                activity,
                                signal,
                                info,
                                direction.value,
                                0.0,
                                null,
                                SignalsHelper.isOrderMode(signal)
                            )
                        }
                    }
                }
                // One flag drives two views: when it is true the button is enabled and the
                // open-positions notice is hidden; when it is false the button is disabled and the
                // notice is shown.
                val isTradeButtonNFAEnabled = SignalsHelper.isTradeButtonNFAEnabled(signal)

                button.isEnabled = isTradeButtonNFAEnabled
                val openPositionsLayout =
                    requireView().findViewById<LinearLayoutCompat>(R.id.haveOpenPositionsLayout)
                if (isTradeButtonNFAEnabled) {
                    openPositionsLayout.setGone()
                } else {
                    openPositionsLayout.setVisible()
                }
                val marketDirection = requireView().findViewById<TextView>(R.id.tv_market_direction)
                marketDirection.text = SignalsHelper.getDirection(requireContext(), signal)

                // This colour can be overwritten further down when the signal is inactive.
                requireView().findViewById<TextView>(R.id.tv_market_direction)
                    .setTextColor(SignalsHelper.getDirectionColor(view.context, signal))

                requireView().findViewById<TextView>(R.id.tv_market_name).text = SignalsHelper.getMarketName(signal)

                val favouriteButton = requireView().findViewById<ImageButton>(R.id.ib_favourite)
                favouriteButton.setImageDrawable(SignalsHelper.getFavouriteIcon(view.context, signal))

                // The view model handles the toggle. The star icon changes only when
                // favoriteEventObserver later receives a SUCCESS event for this signal.
                requireView().findViewById<ImageButton>(R.id.ib_favourite).setOnClickListener {
                    detailViewModel.onFavouriteStarClick(signal)
                }

                requireView().findViewById<TextView>(R.id.tv_entry_value).text = SignalsHelper.getEntryValue(signal)

                // Exactly one of the two is shown: either the hit-rate group with its percentage
                // and description, or the closed description.
                if (SignalsHelper.shouldShowPercentAndWins(signal)) {
                    requireView().findViewById<View>(R.id.gr_active).setVisible()
                    requireView().findViewById<View>(R.id.tv_closed_description).setGone()
                    requireView().findViewById<HitRateView>(R.id.hrv_value)
                        .percents = SignalsHelper.getHitRateValue(signal)
                    requireView().findViewById<TextView>(R.id.tv_hit_rate_description)
                        .text = SignalsHelper.getHitRateDescription(view.context, signal)
                } else {
                    requireView().findViewById<View>(R.id.tv_closed_description).setVisible()
                    requireView().findViewById<View>(R.id.gr_active).setGone()

                    // When info is still null here, handleSuccessMarketInfoResponse rewrites this
                    // text once the market info arrives.
                    requireView().findViewById<TextView>(R.id.tv_closed_description).text =
                        SignalsHelper.getClosedDescriptionText(view.context, signal, info)
                }

                requireView().findViewById<TextView>(R.id.tv_signal_status).text =
                    SignalsHelper.getSignalStatus(view.context, signal)

                requireView().findViewById<TextView>(R.id.tv_signal_status).setTextColor(
                    SignalsHelper.getSignalStatusTextColor(view.context, signal)
                )

                requireView().findViewById<ImageView>(R.id.iv_ball)
                    .setImageResource(SignalsHelper.getStatusImageResource(signal))

                val layout = requireView().findViewById<PulsatorLayout>(R.id.pl_pulse)

                // Started or stopped on every render, so a signal that stops being animated after
                // a streamer update has its pulse stopped.
                if (SignalsHelper.isAnimated(signal)) {
                    layout.start()
                } else {
                    layout.stop()
                }

                requireView().findViewById<TextView>(R.id.tv_signal_reason)
                    .text = SignalsHelper.getReason(view.context, signal)

                requireView().findViewById<TextView>(R.id.tv_signal_reason)
                    .setTextColor(SignalsHelper.getReasonTextColor(view.context, signal))

                // The reason label's background drawable resource is chosen from the signal and
                // resolved through the view's context.
                requireView().findViewById<TextView>(R.id.tv_signal_reason).background =
                    ContextCompat.getDrawable(
                        view.context,
                        SignalsHelper.getReasonBackgroundResource(view.context, signal)
                    )

                requireView().findViewById<TextView>(R.id.tv_signal_reason).visibility =
                    SignalsHelper.getReasonVisibility(view.context, signal)

                requireView().findViewById<SignalRemainingView>(R.id.srv_remaining_time)
                    .setupSignal(signal)

                // The market name, a space and the localized history label are joined into one
                // string, for example name "X" gives "X <label>".
                requireView().findViewById<TextView>(R.id.historyLabel).text =
                    SignalsHelper.getMarketName(signal) +" "+ getString(R.string.signal_history_label)

                val triggeredLabel = requireView().findViewById<TextView>(R.id.triggeredLabel)
                // A null trigger time hides both the label and the value. Otherwise both are
                // shown, with the value formatted the same way as the published time.
                signal.triggeredDateTime?.let {
                    triggeredLabel.setVisible()
                    requireView().findViewById<View>(R.id.triggeredValue).setVisible()
                    requireView().findViewById<TextView>(R.id.triggeredValue).text =
                        SignalsHelper.createDetailDateTimeFormat(it)
                } ?: run {
                    requireView().findViewById<View>(R.id.triggeredLabel).setGone()
                    requireView().findViewById<View>(R.id.triggeredValue).setGone()
                }
                requireView().findViewById<TextView>(R.id.publishedValue).text =
                    SignalsHelper.createDetailDateTimeFormat(signal.startDateTime)

                // These two values are formatted again in handleSuccessMarketInfoResponse, because
                // the decimal places depend on info.
                requireView().findViewById<TextView>(R.id.stopPriceValue)
                    .text = SignalsHelper.applyMarketInfoDecimalPlacesFormatting(info, signal.stopPrice)

                requireView().findViewById<TextView>(R.id.takeProfitValue)
                    .text = SignalsHelper.applyMarketInfoDecimalPlacesFormatting(info, signal.takeProfitLevel)

                // Inactive signals grey out nine labels and values. This block comes after the
                // colours set above, so it overrides the direction colour.
                if (!signal.isActive()) {
                    requireView().findViewById<TextView>(R.id.tv_market_direction)
                        .setTextColor(SignalsHelper.getInactiveLabelTextColor(view.context))
                    requireView().findViewById<TextView>(R.id.tv_market_name)
                        .setTextColor(SignalsHelper.getInactiveLabelTextColor(view.context))
                    requireView().findViewById<TextView>(R.id.tv_entry_value)
                        .setTextColor(SignalsHelper.getInactiveLabelTextColor(view.context))
                    requireView().findViewById<TextView>(R.id.stopPriceValue)
                        .setTextColor(SignalsHelper.getInactiveLabelTextColor(view.context))
                    requireView().findViewById<TextView>(R.id.takeProfitValue)
                        .setTextColor(SignalsHelper.getInactiveLabelTextColor(view.context))
                    requireView().findViewById<TextView>(R.id.tv_entry_title)
                        .setTextColor(SignalsHelper.getInactiveLabelTextColor(view.context))
                    requireView().findViewById<TextView>(R.id.tv_win_rate_title)
                        .setTextColor(SignalsHelper.getInactiveLabelTextColor(view.context))
                    requireView().findViewById<TextView>(R.id.stopLabel)
                        .setTextColor(SignalsHelper.getInactiveLabelTextColor(view.context))
                    requireView().findViewById<TextView>(R.id.takeProfitLabel)
                        .setTextColor(SignalsHelper.getInactiveLabelTextColor(view.context))
                }
            }
        }
    }

    private fun subscribeOnFavouriteEvents() {
        detailViewModel.provideFavoriteEvents().observe(viewLifecycleOwner, favoriteEventObserver)
    }

    private fun subscribeOnDetailHistory() {
        detailViewModel.detailPerformanceLiveData().observe(viewLifecycleOwner, historyObserver)
    }

    private fun subscribeOnStudyTextKVP() {
        detailViewModel.provideKvpLiveData().observe(viewLifecycleOwner, kvpObserver)
    }

    /**
     * Attached only from onResume when info is missing, unlike the other subscriptions, which
     * onViewCreated attaches.
     */
    private fun subscribeOnMarketInfo() {
        detailViewModel.detailMarketInfoLiveData().observe(viewLifecycleOwner, marketInfoObserver)
    }

    private fun subscribeOnStreamerUpdate() {
        detailViewModel.provideStreamerEvents().observe(viewLifecycleOwner, streamerUpdateObserver)
    }

    /**
     * Looks for the streamed DTO whose signalId matches the held signal. It returns without change
     * if none matches, the view is gone, or the mapping yields null. The mapping reuses the held
     * marketId. The screen is then re-rendered from the new signal.
     */
    private fun onStreamerUpdate(signals: List<SignalDTO>) {
        if (signals.isNotEmpty()) {
            signal?.let {
                val signalDTO = signals.find { signal -> signal.signalId == it.signalId } ?: return
                val mView = view ?: return
                val uiSignal = signalDTO.toUISignal(it.marketId) ?: return
                this.signal = uiSignal
                initMainViews(mView)
                // An active signal restarts its price stream. An inactive one has its stream
                // stopped and its three live descriptions cleared, since onStreamingMarketUpdated
                // no longer updates them.
                if (uiSignal.isActive()) {
                    startStreamMarkets(marketId = uiSignal.marketId)
                } else {
                    controller.streamMarket(uiSignal.marketId, false)
                    requireView().findViewById<TextView>(R.id.tv_entry_description).text = ""
                    requireView().findViewById<TextView>(R.id.stopPriceDescription).text = ""
                    requireView().findViewById<TextView>(R.id.takeProfitDescription).text = ""
                }
            }
        }
    }

    /**
     * Only SUCCESS and LOADING change the screen. Any other status leaves the history area as it
     * was.
     */
    private val historyObserver =
        Observer<Resource<SignalPerformanceResponseDTO>> {
            when (it.status) {
                Resource.Status.SUCCESS -> {
                    handleSuccessHistoryResponse(it)
                }
                Resource.Status.LOADING -> {
                    handleHistoryLoadingResponse(it)
                }
                else -> {
                }
            }
        }

    /**
     * The first market info to be set wins, whether it came from arguments, the cache or an
     * earlier response. A list without this signal's marketId changes nothing.
     */
    private fun handleSuccessMarketInfoResponse(resource: Resource<ListMarketInformationResponseDTO>) {
        if (info != null) return
        resource.data?.marketInformation?.run {
            val instrument = signal?.let { signal ->
                find { it.marketId == signal.marketId }
            }
            if (instrument != null && signal != null) {
                info = instrument
                // The adapter formats its rows with info, so it is given the new value and redrawn
                // in full.
                historyAdapter.setInfo(info)
                historyAdapter.notifyDataSetChanged()

                // The closed description only exists on screen in the non-hit-rate branch, so only
                // that case is refreshed.
                if (!SignalsHelper.shouldShowPercentAndWins(signal!!)) {
                    requireView().findViewById<TextView>(R.id.tv_closed_description).text =
                        SignalsHelper.getClosedDescriptionText(requireContext(), signal!!, info)
                }
                requireView().findViewById<TextView>(R.id.stopPriceValue)
                    .text = SignalsHelper.applyMarketInfoDecimalPlacesFormatting(info, signal!!.stopPrice)

                requireView().findViewById<TextView>(R.id.takeProfitValue)
                    .text = SignalsHelper.applyMarketInfoDecimalPlacesFormatting(info, signal!!.takeProfitLevel)
                // Study texts need both info and signal, so they may appear here for the first
                // time.
                updateStudyTextViews()
            }
        }
    }

    private val marketInfoObserver =
        Observer<Resource<ListMarketInformationResponseDTO>> {
            when (it.status) {
                Resource.Status.SUCCESS -> {
                    handleSuccessMarketInfoResponse(it)
                }
                else -> {
                }
            }
        }

    /**
     * The new key-value pairs are added to StudyTextHelper's store before redrawing, because the
     * study-text builders read from there.
     */
    private fun handleSuccessKVPResponse(resource: Resource<MessageTranslationsResponseDTO>) {
        resource.data?.let { response ->
            StudyTextHelper.addStudyTextValues(response.translationKeyValuePairs)
            updateStudyTextViews()
        }
    }

    /**
     * Does nothing until both info and signal are set. Each section is hidden when its built text
     * is blank, whitespace included, and shown otherwise. The context comes from the market-name
     * view.
     */
    private fun updateStudyTextViews() {
        info?.let { info ->
            signal?.let { signal ->
                val firstStudyText = requireView().findViewById<TextView>(R.id.tv_market_name).context.let { context ->
                    StudyTextHelper.createFirstStudyText(signal, context, info)
                }
                requireView().findViewById<TextView>(R.id.firstStudyText).text = StudyTextHelper.fromHtml(firstStudyText)
                if (firstStudyText.isBlank()) {
                    requireView().findViewById<View>(R.id.studyFirstSection).setGone()
                } else {
                    requireView().findViewById<View>(R.id.studyFirstSection).setVisible()
                }

                val secondStudyText = requireView().findViewById<TextView>(R.id.tv_market_name).context.let { context ->
                    StudyTextHelper.createSecondStudyText(signal, context, info)
                }
                requireView().findViewById<TextView>(R.id.secondStudyText).text = StudyTextHelper.fromHtml(secondStudyText)
                if (secondStudyText.isBlank()) {
                    requireView().findViewById<View>(R.id.studySecondSection).setGone()
                } else {
                    requireView().findViewById<View>(R.id.studySecondSection).setVisible()
                }
            }
        }
    }

    private val kvpObserver: Observer<Resource<MessageTranslationsResponseDTO>> =
        Observer<Resource<MessageTranslationsResponseDTO>> { response ->
            when (response.status) {
                Resource.Status.SUCCESS -> {
                    handleSuccessKVPResponse(response)
                }
                else -> {
                }
            }
        }

    /**
     * Acts only on events for the same market and signal ids. ADD and REMOVE flip isMySignal and
     * redraw the star. UPDATE only copies the favouriteId, with no redraw. Other types are
     * ignored.
     */
    private fun handleSuccessFavoriteEvent(favoriteEvent: FavoriteEvent?) {
        favoriteEvent?.let { event ->
            signal?.let { signal ->
                if (signalEquals(event.signal)) {
                    when (event.eventType) {
                        FavoriteEvent.FavoriteEventType.ADD -> {
                            signal.isMySignal = true
                            // preserve link between added signal and favoriteId
                            detailViewModel.updateSignalForLinkingFavoriteId(event.signal)
                            val button = requireView().findViewById<ImageButton>(R.id.ib_favourite)
                            button.setImageDrawable(SignalsHelper.getFavouriteIcon(requireContext(), signal))
                        }
                        FavoriteEvent.FavoriteEventType.REMOVE -> {
                            signal.isMySignal = false
                            val button = requireView().findViewById<ImageButton>(R.id.ib_favourite)
                            button.setImageDrawable(SignalsHelper.getFavouriteIcon(requireContext(), signal))
                        }
                        FavoriteEvent.FavoriteEventType.UPDATE -> {
                            signal.favouriteId = event.signal.favouriteId
                        }
                        else -> {
                            // Do Nothing
                        }
                    }
                }
            }
        }
    }

    /**
     * Both ids must match. With no signal held, the comparisons are against null and the result is
     * false.
     */
    private fun signalEquals(uiSignal: UISignal): Boolean {
        return uiSignal.marketId == signal?.marketId && uiSignal.signalId == signal?.signalId
    }

    /**
     * Only SUCCESS events reach the handler, so a failed toggle leaves the star and flags
     * unchanged.
     */
    private val favoriteEventObserver =
        Observer<FavoriteEvent> { event ->
            when (event.responseType) {
                FavoriteEvent.FavoriteEventResponse.SUCCESS -> {
                    handleSuccessFavoriteEvent(event)
                }
                else -> {
                }
            }
        }

    private val streamerUpdateObserver =
        Observer<List<SignalDTO>> { signals ->
            onStreamerUpdate(signals)
        }

    /**
     * Throws ClassCastException if the host activity is not a ThemeLanguageAwareActivity.
     */
    override fun getHandler(): Handler {
        return (activity as ThemeLanguageAwareActivity).handler
    }

    /**
     * Streaming errors are only logged; the screen keeps its last values.
     */
    override fun onError(error: Throwable) {
        Log.e(TAG, "Error during update " + error.message)
        error.printStackTrace()
    }

    override fun handleException(
        exception: ApiException,
        errorType: Byte
    ) {
        Log.e(TAG, "Exception during update " + exception.message)
    }

    /**
     * Each price in a batch goes through the single-price path in list order.
     */
    override fun marketUpdated(bean: List<StreamingPriceDTO>) {
        bean.forEach {
            marketUpdated(it)
        }
    }
    /**
     * Streaming is switched off, then the cached price is requested for this one market, then
     * streaming is switched on. Every call, from onResume or from a streamer update, goes through
     * this same off, cache, on sequence.
     */
    private fun startStreamMarkets(marketId: Int) {
        controller.streamMarket(marketId, false)
        controller.requestMarketStreamingCache(this, intArrayOf(marketId))
        controller.streamMarket(marketId, true)
    }

    /**
     * Prices for other markets, a null price, a null signal or an inactive signal are ignored. The
     * three descriptions are built from the price and info, and info may still be null.
     */
    private fun onStreamingMarketUpdated(bean: StreamingPriceDTO?) {
        if (bean == null) return
        val mSignal = signal ?: return
        if (bean.marketId == mSignal.marketId) {
            if (mSignal.isActive()) {
                requireView().findViewById<TextView>(R.id.tv_entry_description).text = mSignal.createEntryDescription(resources, bean, info)
                requireView().findViewById<TextView>(R.id.stopPriceDescription).text = mSignal.createStopDescription(resources, bean, info)
                requireView().findViewById<TextView>(R.id.takeProfitDescription).text = mSignal.createLimitDescription(resources, bean, info)
            }
        }
    }

    override fun marketUpdated(bean: StreamingPriceDTO?) {
        onStreamingMarketUpdated(bean)
    }

    override fun logIn(errorCode: Int, exceptionMessage: String) {

    }

    override fun showLatencyWarning() {
    }

    /**
     * While loading, the list and the chart are both hidden so stale history is not shown.
     */
    private fun handleHistoryLoadingResponse(resource: Resource<SignalPerformanceResponseDTO>) {
        ViewHelper.setGone(requireView().findViewById(R.id.historyRecycler), requireView().findViewById(R.id.barChart))
    }

    /**
     * Only the first performance entry's availableSignals are used. A missing or empty list hides
     * both views. The same list is sorted twice: once with the list comparator for the adapter and
     * once with the chart comparator for the bars.
     */
    private fun handleSuccessHistoryResponse(resource: Resource<SignalPerformanceResponseDTO>) {
        resource.data?.let { value ->
            val history = value.signalPerformance?.firstOrNull()?.availableSignals ?: emptyList()
            if (history.isNotEmpty()) {
                ViewHelper.setVisible(requireView().findViewById(R.id.historyRecycler), requireView().findViewById(R.id.barChart))
                historyAdapter.setInfo(info)
                historyAdapter.updateItems(
                    history.sortedWith(SignalsMapper.detailSignalHistoryComparator)
                )
                requireView().findViewById<BarChart>(R.id.barChart).drawHistoryItems(
                    history.sortedWith(SignalsMapper.detailSignalBarChartHistoryComparator),
                    requireContext()
                )
                // The recycler and chart may have just become visible, so the scroll view is
                // invalidated and re-laid out to pick up their new height.
                requireView().findViewById<NestedScrollView>(R.id.scroll_view)?.invalidate()
                requireView().findViewById<NestedScrollView>(R.id.scroll_view)?.requestLayout()
            } else {
                ViewHelper.setGone(requireView().findViewById(R.id.historyRecycler), requireView().findViewById(R.id.barChart))
            }
        }
    }
}
