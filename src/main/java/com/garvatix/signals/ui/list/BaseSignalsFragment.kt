/*
 * Base fragment for signal lists that inflates a recycler plus an empty-state text and binds a
 * SignalsAdapter whose item clicks are sent to the host's SignalNavigation. onAttach must find
 * SignalNavigation on the host before onViewCreated builds the adapter, and subclasses may use
 * signalAdapter only after that point. Helpers switch between the list and the empty text by item
 * count, and start or stop live streaming for the markets the adapter reports as active through
 * the shared Controller. Of the BaseListener callbacks, only getHandler does anything, lending the
 * host activity's handler.
 */
package com.garvatix.signals.ui.list

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garvatix.ciapi.jsonclient.ApiException
import com.garvatix.ifx.R
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity
import com.garvatix.ifx.activity.recycle.DividerItemDecoration
import com.garvatix.ifx.controller.Controller
import com.garvatix.ifx.controller.listener.BaseListener
import com.garvatix.signals.ui.SignalNavigation
import com.garvatix.signals.ui.list.recycler.SignalsAdapter
import com.garvatix.signals.utils.ext.setGone
import com.garvatix.signals.utils.ext.setVisible

open class BaseSignalsFragment : Fragment(), BaseListener {

    protected val controller = Controller.getInstance()

    /**
     * Set in onViewCreated, so reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var signalAdapter: SignalsAdapter

    protected lateinit var signalNavigation: SignalNavigation

    protected fun getActiveStreamMarkets() = signalAdapter.getActiveMarketsIDs().toIntArray()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast at attach time, so a host without SignalNavigation crashes at once and not on
        // the first click.
        if (context is SignalNavigation) {
            signalNavigation = context
        } else {
            throw RuntimeException("$context must implement SignalNavigation")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_signals, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new adapter is made on each view creation, so any items from an earlier view are
        // dropped.
        signalAdapter = SignalsAdapter()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = signalAdapter
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL))
        }
        signalAdapter.onItemClick = { signal, dto -> signalNavigation.openSignalDetails(signal, dto) }
    }

    /**
     * True starts and false stops streaming; an empty id array skips the Controller call entirely.
     */
    protected fun streamActiveMarkets(stream: Boolean) {
        getActiveStreamMarkets().also {
            if (it.isNotEmpty()) {
                controller.streamMarket(it, stream)
            }
        }
    }

    protected fun shouldShowEmptyViews(show: Boolean) {
        if (show) {
            requireView().findViewById<View>(R.id.emptyViewTextView).setVisible()
            requireView().findViewById<View>(R.id.recyclerView).setGone()
        } else {
            requireView().findViewById<View>(R.id.emptyViewTextView).setGone()
            requireView().findViewById<View>(R.id.recyclerView).setVisible()
        }
    }

    protected fun showEmptyViewsIfNeeded() {
        // For example, with 0 items the empty text is shown and the recycler is gone, while with 3
        // items it is the reverse.
        if (signalAdapter.itemCount == 0) {
            shouldShowEmptyViews(true)
        } else {
            shouldShowEmptyViews(false)
        }
    }

    override fun getHandler(): Handler {
        // Requires attachment to a ThemeLanguageAwareActivity: a null activity fails on !!, and
        // any other type fails the cast.
        return (activity as ThemeLanguageAwareActivity?)!!.handler
    }

    /**
     * These callbacks are left empty, so errors, latency warnings, login requests and API
     * exceptions are dropped unless a subclass overrides them.
     */
    override fun onError(error: Throwable?) {

    }

    override fun showLatencyWarning() {

    }

    override fun logIn(errorCode: Int, exceptionMessage: String?) {
    }

    override fun handleException(exception: ApiException?, errorType: Byte) {
    }

}
