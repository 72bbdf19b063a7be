/*
 * Keeps the help page's WebView error flag and message across fragment recreation.
 */
package com.garvatix.signals.ui.info

import androidx.lifecycle.ViewModel

class SignalsHelpInfoViewModel : ViewModel() {

    var isErrorReceived = false

    var errorDescription = ""

}
