/*
 * Shows the signals help page in a WebView whose URL comes from Controller. The first load happens
 * only outside prelogin mode and only when the WebView has no history. After recreation, the saved
 * instance state restores that history instead. Load errors reported by the WebView client are
 * stored in the view model rather than shown at once. onResume then shows an error dialog whose OK
 * and cancel actions both call loadData again. The hosting activity drives back navigation through
 * canGoBack and handleBackPressed.
 */
package com.garvatix.signals.ui.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.garvatix.Log
import com.garvatix.ifx.R
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity
import com.garvatix.ifx.activity.helper.AndroidWebViewClient
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder
import com.garvatix.ifx.activity.helper.FullScreenVideoWebChromeClient
import com.garvatix.ifx.controller.Controller

class SignalsHelpInfoFragment : Fragment() {

    /**
     * Used as the log tag when the help URL is loaded.
     */
    val TAG = javaClass.simpleName

    companion object {

        fun newInstance(): SignalsHelpInfoFragment {
            return SignalsHelpInfoFragment()
        }
    }

    private lateinit var viewModel: SignalsHelpInfoViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ViewModel belongs to this fragment and survives configuration changes, so a recorded
        // error is kept until the next onResume.
        viewModel = ViewModelProvider(this).get(SignalsHelpInfoViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_signals_help_info, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On recreation the WebView history is restored rather than reloaded. setupWebView sets
        // the clients and settings every time, and makes the first load only when no history exists.
        if (savedInstanceState != null) {
            view.findViewById<WebView>(R.id.webView)?.restoreState(savedInstanceState)
        }
        setupWebView()
    }

    override fun onPause() {
        super.onPause()
        // Pauses and resumes the WebView together with the fragment lifecycle.
        view?.findViewById<WebView>(R.id.webView)?.onPause()
    }

    override fun onResume() {
        super.onResume()
        view?.findViewById<WebView>(R.id.webView)?.onResume()

        // The flag is cleared before the dialog is built, so each recorded error shows only one
        // dialog.
        if (viewModel.isErrorReceived && !Controller.getInstance().isPreloginMode) {
            viewModel.isErrorReceived = false
            if (view != null) {

                // Both OK and cancel retry the load, which resets the error flag and shows the
                // spinner again.
                CustomAlertDialogBuilder(activity as ThemeLanguageAwareActivity?)
                    .setLayout(R.layout.section_alert_dialog_ok)
                    .setTitle(R.string.error)
                    .setMessage(viewModel.errorDescription)
                    .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk) { _ -> loadData(view?.findViewById<WebView>(R.id.webView)!!) }
                    .setOnCancelListener { _ -> loadData(view?.findViewById<WebView>(R.id.webView)!!) }
                    .show()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView's back/forward history so that restoreState can rebuild it after
        // recreation.
        view?.findViewById<WebView>(R.id.webView)?.saveState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            view?.findViewById<WebView>(R.id.webView)?.restoreState(savedInstanceState)
        }
    }

    private fun setupWebView() {
        view!!.let {
            // Fully transparent, so the fragment's background shows through the page.
            it.findViewById<WebView>(R.id.webView).setBackgroundColor(0x00000000)

            // Assumes the host is a ThemeLanguageAwareActivity. Any other host makes this cast
            // throw.
            val baseActivity = activity as ThemeLanguageAwareActivity

            val webViewClient = object : AndroidWebViewClient(baseActivity, null) {

                override fun onReceivedError(
                    view: WebView?,
                    errorCode: Int,
                    description: String,
                    failingUrl: String
                ) {
                    // Only records the error here. The dialog appears on the next onResume.
                    viewModel.isErrorReceived = true
                    viewModel.errorDescription = description
                }

                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    // Every link opens inside this WebView rather than in a browser. Returning
                    // true tells the WebView the load has already been started.
                    view.loadUrl(url)
                    return true
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)

                    val rootView = this@SignalsHelpInfoFragment.view
                    // Reverses loadData's state by hiding the spinner and revealing the page.
                    rootView?.findViewById<ProgressBar?>(R.id.progressBar)?.visibility = View.GONE
                    rootView?.findViewById<WebView?>(R.id.webView)?.visibility = View.VISIBLE
                }
            }
            it.findViewById<WebView>(R.id.webView).webViewClient = webViewClient
            it.findViewById<WebView>(R.id.webView).webChromeClient =
                FullScreenVideoWebChromeClient(baseActivity)
            val webSettings = it.findViewById<WebView>(R.id.webView).settings
            webSettings.javaScriptEnabled = true
            webSettings.builtInZoomControls = true
            webSettings.domStorageEnabled = true

            // After rotation, restoreState has filled the back/forward list, so its size is above
            // 0 and the page is not reloaded. A fresh view has size 0 and loads.
            if (!Controller.getInstance().isPreloginMode &&
                it.findViewById<WebView>(R.id.webView).copyBackForwardList().size == 0
            ) {
                loadData(view?.findViewById<WebView>(R.id.webView)!!)
            }
        }

    }

    /**
     * Resets the error flag, hides the WebView and shows the spinner. If the URL is not valid, it
     * returns with no request made and the spinner still visible.
     */
    fun loadData(webView: WebView) {
        viewModel.isErrorReceived = false
        webView.visibility = View.INVISIBLE
        view!!.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        if (!Controller.getInstance().isExplanatorySignalURLValid) {
            return
        }
        val url = Controller.getInstance().explanatorySignalURL
        Log.controller(TAG, String.format("Load Signals help info with URL: %s", url))
        webView.loadUrl(url)
    }

    /**
     * Called by the hosting activity only after canGoBack has returned true.
     */
    fun handleBackPressed() {
        view?.findViewById<WebView>(R.id.webView)?.goBack()
    }

    fun canGoBack() = view?.findViewById<WebView>(R.id.webView)?.canGoBack() ?: false
}
