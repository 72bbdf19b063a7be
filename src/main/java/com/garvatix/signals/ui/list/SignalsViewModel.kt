/*
 * Collects the ids of streamed signal updates and passes them to SignalsRepositoryImpl.instance in
 * batches. Ids go into a set, so several updates for one signal between ticks become one entry. A
 * ticker on the main dispatcher first fires after 5 seconds and then every 3 seconds; each tick
 * drains the set if it is not empty. addStreamerTimer and cancelStreamerTimer are meant to be
 * called in pairs from the screen's resume and pause.
 */
package com.garvatix.signals.ui.list

import android.os.Parcelable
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

class SignalsViewModel : ViewModel() {
    private var tickerChannel: ReceiveChannel<Unit>? = null

    val TAG = javaClass.simpleName
    val timerDelayMillis = TimeUnit.SECONDS.toMillis(3)
    val timerInitialDelayMillis = TimeUnit.SECONDS.toMillis(5)
    private val streamerSignalEvents = mutableSetOf<Int>()
    var viewPagerState: Parcelable? = null

    fun onStreamerUpdate(signal: SignalStateTransitionLightstreamerDTO) {
        streamerSignalEvents.add(signal.SignalId)
    }

    fun addStreamerTimer() {

        viewModelScope.launch(Dispatchers.Main) {
            tickerChannel = ticker(
                delayMillis = timerDelayMillis,
                initialDelayMillis = timerInitialDelayMillis
            )
            tickerChannel?.let {
                for (event in it) {

                    if (streamerSignalEvents.isNotEmpty()) {
                        // The set is copied before it is cleared, so the ids sent stay intact. For
                        // example, updates for 12, 40 and 12 give the array [12, 40] and an empty
                        // set.
                        val signalIds = streamerSignalEvents.toIntArray()
                        Log.d(TAG, "onStreamerUpdated $streamerSignalEvents")
                        streamerSignalEvents.clear()
                        SignalsRepositoryImpl.instance.onStreamerUpdate(signalIds)
                    }
                }
            }
        }
    }

    fun cancelStreamerTimer() {
        // Cancelling the channel ends the for loop, so the launched coroutine finishes. Ids that
        // arrive afterwards stay in the set until the next timer flushes them.
        tickerChannel?.cancel()
    }
}
