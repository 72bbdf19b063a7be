/*
 * Shows a web page in a WebView whose address comes from the view model, once the account's
 * registration and token state is settled. buildLayout gives the view model the settings time
 * zone, configures the WebView, refreshes the status, subscribes to three LiveData streams and
 * then asks for the link. The ID stream either requests a token or shows the terms through askTC,
 * which happens when the account is inactive or the lookup fails with the not-found message. The
 * token stream saves the token and asks for the link again, and the link stream loads each emitted
 * URL.
 */
package com.garvatix.ifx.activity.chasing_returns

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.garvatix.ifx.R
import com.garvatix.ifx.activity.WebViewActivity
import com.garvatix.ifx.activity.helper.WebViewHelper
import com.garvatix.ifx.util.Common
import com.garvatix.signals.data.entity.Resource

class ChasingReturnsActivity: WebViewActivity() {

    companion object {
        /**
         * Compared for exact equality with the exception message in the ID error branch; any other
         * message goes to an error dialog instead of the terms prompt.
         */
        private const val NOT_FOUND = "HTTP 404 Not Found"
    }

    private lateinit var viewModel: ChasingReturnsViewModel

    override fun buildLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.screen_web_view)
        // The provider is scoped to this activity, so the same view model is returned across
        // configuration changes.
        viewModel = ViewModelProvider(this).get(ChasingReturnsViewModel::class.java)

        val timeZone = Common.getSettingsTimeZone(this)
        viewModel.setup(timeZone)

        val webView = findViewById<WebView>(R.id.webview)
        setWebView(webView, savedInstanceState)

        title = resources.getString(R.string.menu_performance_analytics)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
        // Status is refreshed before the observers are attached, and the link is requested only
        // after they are in place.
        viewModel.updateChasingReturnStatus()
        subscribeOnLiveData()
        viewModel.showLink()
    }

    /**
     * Settings are applied before the base setup runs; a null view skips them but is still passed
     * on.
     */
    override fun setWebView(webView: WebView?, savedInstanceState: Bundle?) {

        webView?.apply {
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.setSupportMultipleWindows(true)
        }

        super.setWebView(webView, savedInstanceState)
    }

    override fun onStop() {
        super.onStop()
        viewModel.clearRepo()
    }

    override fun onPageLoadFinished() {
        super.onPageLoadFinished()
        // Clears the back/forward list after every finished load, so back navigation cannot return
        // to earlier pages.
        webView.clearHistory()
    }

    /**
     * Left empty: pages load only through URLs emitted by the link LiveData.
     */
    override fun loadData(webView: WebView) {

    }

    private fun subscribeOnLiveData() {
        viewModel.provideLink().observe(this) {
            webView.loadUrl(it)
        }

        viewModel.provideChasingReturnsId().observe(this) {
            when (it.status) {
                Resource.Status.LOADING -> {
                    findViewById<LinearLayout>(R.id.indicator).visibility = View.VISIBLE
                }
                Resource.Status.SUCCESS -> {
                    findViewById<LinearLayout>(R.id.indicator).visibility = View.GONE
                    // A success without data only hides the indicator.
                    val data = it.data ?: return@observe
                    if (data.active) {
                        viewModel.getChasingReturnsToken()
                    } else {
                        askTC()
                    }
                }
                Resource.Status.ERROR -> {
                    findViewById<LinearLayout>(R.id.indicator).visibility = View.GONE
                    val e = it.exception ?: return@observe
                    // A missing registration means the terms have not been accepted yet
                    if (e.message.equals(NOT_FOUND)) {
                        askTC()
                    } else {
                        WebViewHelper.showErrorDialog(e.message, this)
                    }
                }

            }
        }

        viewModel.provideChasingReturnsToken().observe(this) {
            when (it.status) {
                Resource.Status.LOADING -> {
                    findViewById<LinearLayout>(R.id.indicator).visibility = View.VISIBLE
                }
                Resource.Status.SUCCESS -> {
                    findViewById<LinearLayout>(R.id.indicator).visibility = View.GONE
                    val data = it.data ?: return@observe
                    // The token is stored first, and the link request comes after it.
                    viewModel.saveChasingReturnsToken(data)
                    viewModel.showLink()
                }
                Resource.Status.ERROR -> {
                    findViewById<LinearLayout>(R.id.indicator).visibility = View.GONE
                    val e = it.exception ?: return@observe
                    WebViewHelper.showErrorDialog(e.message, this)
                }
            }
        }
    }

    /**
     * Null terms text skips the prompt and requests a token, and empty text does the same through
     * the else branch. Otherwise a two-button dialog shows the text: disagree closes the dialog
     * and finishes the activity, while agree closes it and requests a token.
     */
    private fun askTC() {

        val tc = viewModel.getTCText()

        if (tc == null) {
            viewModel.getChasingReturnsToken()
            return
        }

        if (tc.isNotEmpty()) {
            val builder = AlertDialog.Builder(this)
            val inflater = layoutInflater
            val dialogLayout = inflater.inflate(R.layout.section_alert_dialog_two_buttons, null)
            builder.setView(dialogLayout)
            val alertDialog = builder.create()
            // The window title is turned off before show, and the layout's own title view is
            // hidden as well.
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

            dialogLayout.findViewById<TextView>(R.id.dialogTitle).visibility = View.GONE
            val buttonDisagree = dialogLayout.findViewById<Button>(R.id.dialogButtonCancel)
            val buttonAgree = dialogLayout.findViewById<Button>(R.id.dialogButtonOk)

            buttonDisagree.text = this.resources.getString(R.string.disagree)
            buttonAgree.text = this.resources.getString(R.string.agree)

            buttonDisagree.setOnClickListener {
                alertDialog.dismiss()
                finish()
            }
            buttonAgree.setOnClickListener {
                alertDialog.dismiss()
                viewModel.getChasingReturnsToken()
            }
            dialogLayout.findViewById<TextView>(R.id.dialogMessage).text = tc

            alertDialog.show()
        } else {
            viewModel.getChasingReturnsToken()
        }
    }

}
