/*
 * Hosts the signals help page. buildLayout puts SignalsHelpInfoFragment under a fixed tag and
 * wires the agree and disagree buttons to the terms dialog and to closing the screen. The toolbar
 * Up button and the hardware Back key both find the fragment by that tag and step back through its
 * WebView history first. Only when there is no earlier page do they close the activity.
 */
package com.garvatix.signals.ui.info

import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.widget.Button

import androidx.appcompat.app.ActionBar

import com.garvatix.ifx.R
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity
import com.garvatix.ifx.activity.helper.ActivityHelper

class ExplanatorySignalsActivity : ThemeLanguageAwareActivity() {

    /**
     * The transaction in buildLayout and findConnectedFragment must use this same tag, or the
     * lookup returns null and back navigation skips the WebView history.
     */
    val fragmentTag = "SignalsHelpInfoFragment"

    override fun buildLayout(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_explanatory_signals)

        title = getString(R.string.signals_explanatory_help_info_label)

        val ab: ActionBar? = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setHomeButtonEnabled(true)
        }

        val fragment = SignalsHelpInfoFragment.newInstance()
        // onBackPressed calls finish directly, so this back-stack entry is never popped by Back.
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment, fragmentTag)
            .addToBackStack(fragmentTag)
            .commit()

        val buttonAgree: Button = findViewById(R.id.dialogButtonAgree)
        buttonAgree.setOnClickListener { ActivityHelper.showDialogSignalsTC(this@ExplanatorySignalsActivity) }

        val buttonDisagree: Button = findViewById(R.id.dialogButtonDisagree)
        buttonDisagree.setOnClickListener { finish() }

    }

    override fun prepareOptionsMenu(menu: Menu) {
        super.prepareOptionsMenu(menu)

        // The email item is visible only when a support email is configured.
        ActivityHelper.showMenuItem(R.id.menu_email, menu, controller.isSupportEmailSet())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                val fragment = findConnectedFragment()
                // With no fragment or no earlier page, Up closes the screen through onBackPressed.
                if (fragment == null || !fragment.canGoBack()) {
                    onBackPressed()
                } else {
                    fragment.handleBackPressed()
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is handled here, before onBackPressed, so the WebView can go back a page. Returning
        // true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val fragment = findConnectedFragment()
            if (fragment != null && fragment.canGoBack()) {
                fragment.handleBackPressed()
                return true
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onBackPressed() {
        finish()
    }

    private fun findConnectedFragment(): SignalsHelpInfoFragment? {
        // The nullable cast returns null when no fragment carries the tag, instead of throwing.
        return supportFragmentManager.findFragmentByTag(fragmentTag) as SignalsHelpInfoFragment?
    }

    override fun fullRebuildRequired() = false
}
