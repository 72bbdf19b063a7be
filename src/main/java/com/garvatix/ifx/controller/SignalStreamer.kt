/*
 * Subscribes to one signals item in MERGE mode, turns each update into a signal transition DTO,
 * passes it to the current listener and caches it as the latest signal. Subscribe and unsubscribe
 * go through the inherited processor as request objects. The cached signal links the other
 * methods: setListener replays it, getSignal returns it, updateSignal fills it only while empty,
 * and clearCache resets it.
 */
package com.garvatix.ifx.controller

import com.garvatix.Log
import com.garvatix.ifx.controller.listener.SignalListener
import com.garvatix.signals.data.entity.SignalStateTransitionLightstreamerDTO
import com.lightstreamer.ls_client.UpdateInfo

public class SignalStreamer: BaseSingleSubscriptionStreamer() {


    var SNAPSHOT_NEED = false
    /**
     * Holds the latest signal, whether it came from the stream or from updateSignal.
     */
    private var lastSignal: SignalStateTransitionLightstreamerDTO? = null
    /**
     * These names are read back by name in onUpdateReceived, so a rename here needs the same
     * change there.
     */
    var SCHEMA = arrayOf("SignalId",
            "NewState",
            "PreviousState",
            "Reason",
            "Triggered")
    var SUBSCRIPTION_MODE = "MERGE"
    var ADAPTER_DATA = "PMASIGNALS"
    val TAG_SIGNAL = "SIGNAL_DEBUG"

    var ITEMS = arrayOf("PMASIGNALS")

    override fun getItems(): Array<String> {
        return this.ITEMS
    }

    override fun getMode(): String {
        return SUBSCRIPTION_MODE
    }

    override fun getSchema(): Array<String> {
        return SCHEMA
    }

    override fun isSnapshot(): Boolean {
        return SNAPSHOT_NEED
    }

    override fun getAdapter(): String {
        return ADAPTER_DATA
    }

    override fun createStreamListener(): StreamListener {
        return object : StreamListener() {
            override fun onUpdateReceived(update: UpdateInfo) {

                Log.d(TAG_SIGNAL, "SignalStreamer.onUpdateReceived");
                Log.d(TAG_SIGNAL, update.toString());

                // The first three fields must be numeric, and a non-numeric value throws; Reason
                // and Triggered tolerate bad input, so Reason "abc" becomes null and Triggered
                // "TRUE" becomes true.
                val signalId=update.getNewValue("SignalId").toInt()
                val newState=update.getNewValue("NewState").toInt()
                val previousState=update.getNewValue("PreviousState").toInt()
                val reason=update.getNewValue("Reason")?.toIntOrNull()
                val triggered=update.getNewValue("Triggered")?.toBoolean()

                val dto=SignalStateTransitionLightstreamerDTO(
                        signalId,
                        newState,
                        previousState,
                        reason,
                        triggered)

                val listener = getListener()
                listener?.updateSignal(dto)
                lastSignal = dto
            }
        }
    }

    fun subscribeToSignals() {
        doSubscribeAll()
    }

    override fun doSubscribeAll() {
        Log.d(TAG_SIGNAL, "SignalStreamer.doSubscribeAll");

        val request = SignalSubscribeRequest()
        request.setClearable(false)
        this.processor.processRequest(request)
    }

    override fun doUnsubscribeAll(forgetSubscriptions: Boolean) {
        this.processor.processRequest(SignalUnsubscribeRequest())

    }


    /**
     * Replays the cached signal at once, so a listener attached after an update still gets the
     * latest state.
     */
    fun setListener(listener: SignalListener?) {
        this.listener = listener
        if (lastSignal != null && listener != null) {
            listener.updateSignal(lastSignal!!)
        }
    }

    /**
     * Returns null when the stored listener is absent or is not a SignalListener.
     */
    fun getListener(): SignalListener? {
        val listener = listener
        return if (listener is SignalListener) {
            listener
        } else  null
    }

    private inner class SignalSubscribeRequest : BaseSingleSubscriptionStreamer.BaseSubscribeRequest()

    private inner class SignalUnsubscribeRequest : BaseSingleSubscriptionStreamer.BaseUnsubscribeRequest()

    /**
     * signalId is ignored, and the single cached signal is returned whatever id is asked for.
     */
    fun getSignal(signalId:Int?): SignalStateTransitionLightstreamerDTO? {
        return lastSignal
    }

    /**
     * Acts only when nothing is cached and response is non-null, so a signal already received from
     * the stream is never overwritten here.
     */
    fun updateSignal(response: SignalStateTransitionLightstreamerDTO?) {
        if (lastSignal == null && response != null) {
            val dto = response.copy()
            val listener = getListener()
            listener?.updateSignal(dto)
            lastSignal = dto
        }
    }




    /**
     * After this, setListener replays nothing and updateSignal can seed the cache again.
     */
    fun clearCache() {
        lastSignal = null

    }
}
