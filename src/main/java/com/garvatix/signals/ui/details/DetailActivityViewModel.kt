/*
 * Collects live streamer updates for one signal and turns them into periodic refreshes through the
 * shared repository. onStreamerUpdate records an update only if it is for signalId. The ticker
 * loop started by addStreamerTimer checks the recorded updates on each tick, and
 * cancelStreamerTimer ends that loop.
 */
package com.garvatix.signals.ui.details

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvatix.Log
import com.garvatix.signals.data.SignalsRepositoryImpl
import com.garvatix.signals.data.entity.SignalStateTransitionLightstreamerDTO
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.launch

class DetailActivityViewModel : ViewModel() {
    val TAG = javaClass.simpleName
    private var  tickerChannel: ReceiveChannel<Unit>? = null
    /**
     * Updates are checked every 3 s, starting 5 s after addStreamerTimer. For example, four
     * updates arriving within one interval cause a single refresh.
     */
    val timerDelayMillis = TimeUnit.SECONDS.toMillis(3)
    val timerInitialDelayMillis = TimeUnit.SECONDS.toMillis(5)
    var signalId: Int? = null
    /**
     * Holds matching signal ids between ticks; clearing it once per tick is what batches the
     * refreshes.
     */
    private val streamerSignalEvents = LinkedHashSet<Int>()
    fun onStreamerUpdate(signal: SignalStateTransitionLightstreamerDTO) {
            signalId?.let {
                if (it == signal.SignalId) {
                    streamerSignalEvents.add(signal.SignalId)
                }
            }
        }

    fun addStreamerTimer() {
        /** Timer logic: on each tick, refresh the current signal if the streamer reported it */
        viewModelScope.launch(Dispatchers.Main) {
            // tickerChannel keeps only the most recent ticker, so cancelStreamerTimer cancels that
            // one alone. Cancelling it ends the for loop and the coroutine with it.
            tickerChannel = ticker(timerDelayMillis, timerInitialDelayMillis)
            val channel = tickerChannel ?: return@launch
            for(event in channel) {
                if (streamerSignalEvents.isNotEmpty()) {
                        signalId?.let {
                            if (it in streamerSignalEvents) {
                                streamerSignalEvents.clear()
                                Log.d(TAG, "onStreamerUpdated $it")
                                SignalsRepositoryImpl.instance.onStreamerUpdate(intArrayOf(it))
                            }
                        }
                }
            }
        }
    }

    fun cancelStreamerTimer() {
        tickerChannel?.cancel()
    }
}
