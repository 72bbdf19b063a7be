/*
 * Drives a three-field password change screen with old password, new password, re-entry, and
 * submit and clear buttons. Every text or focus change re-runs validation, which both sets the
 * buttons' enabled state and writes inline error text. A field's errors appear only after it has
 * been focused and then left, or after a submit attempt. A valid submit shows a blocking spinner
 * and hands both passwords to the shared Controller, which reports back through the
 * ChangePasswordListener callbacks only while the fragment is resumed. On success the fragment
 * either finishes the host activity so login can continue, when a change was forced, or resets the
 * form and the remember-me preferences.
 */
package com.garvatix.ifx.activity

import android.app.Activity
import android.app.ProgressDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garvatix.ciapi.core.dto.ApiChangePasswordResponseDTO
import com.garvatix.ciapi.jsonclient.ApiException
import com.garvatix.ifx.R
import com.garvatix.ifx.activity.helper.CheckableProgressDialog
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder
import com.garvatix.ifx.controller.Controller
import com.garvatix.ifx.controller.listener.ChangePasswordListener
import com.garvatix.ifx.util.Common
import com.garvatix.ifx.view.ButtonEx
import com.garvatix.ifx.view.ErrorFrameLayout

class ChangePasswordFragment : Fragment(), ChangePasswordListener {
    /**
     * Kept so a new spinner can cancel the previous one and so every server callback can dismiss
     * it.
     */
    private var dialog: CheckableProgressDialog? = null
    /**
     * The three HadFocus flags become true when a field loses focus after having gained it, or on
     * submit; while false, that field's validation errors stay hidden.
     */
    private var oldPasswordHadFocus = false
    private var newPasswordHadFocus = false
    private var reenterPasswordHadFocus = false

    companion object {
        fun newInstance(): ChangePasswordFragment {
            return ChangePasswordFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_change_password, container, false)
    }

    /**
     * The listeners must be attached before updateButtonsState runs, so the initial button state
     * matches the empty form.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        setUpEditTexts()
        setUpButtons()
        updateButtonsState()
    }

    /**
     * One watcher and one focus listener are shared by all three fields; the focus listener tells
     * them apart by comparing the view it receives.
     */
    private fun setUpEditTexts() {
        val textChangeListener = PasswordTextWatcher()
        val focusChangeListener = PasswordFocusChangeListener()

        requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.oldPassword).addTextChangedListener(textChangeListener)
        requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.oldPassword).onFocusChangeListener = focusChangeListener
        requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.newPassword).addTextChangedListener(textChangeListener)
        requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.newPassword).onFocusChangeListener = focusChangeListener
        requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.reenterPassword).addTextChangedListener(textChangeListener)
        requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.reenterPassword).onFocusChangeListener = focusChangeListener
        // Only the last field submits from the keyboard; the first two just move on.
        requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.reenterPassword).setOnEditorActionListener(DoneActionListener())
    }

    private fun setUpButtons() {
        requireView().findViewById<ButtonEx>(R.id.submitButton).setOnClickListener { submit() }
        requireView().findViewById<ButtonEx>(R.id.clearButton).setOnClickListener { clear() }
    }

    private fun updateButtonsState() {
        requireView().findViewById<ButtonEx>(R.id.submitButton).isEnabled = enteredDataIsValid()
        requireView().findViewById<ButtonEx>(R.id.clearButton).isEnabled = anyTextWasEntered()
    }

    /**
     * Registering here and unregistering in onPause means Controller results arriving while the
     * fragment is paused are not delivered to it.
     */
    override fun onResume() {
        super.onResume()
        // When a password change is forced, the inactivity timer is stopped so the user is not
        // timed out while on this screen.
        if (Controller.getInstance().passwordChangeRequired) {
            val activity = getBaseActivity()
            activity?.stopInactivityTimer()
        }
        Controller.getInstance().setChangePasswordListener(this)
    }

    override fun onPause() {
        super.onPause()
        Controller.getInstance().setChangePasswordListener(null)
    }

    override fun onSuccessfulChangePassword(changePasswordResponse: ApiChangePasswordResponseDTO?) {
        dismissProgressDialog()
        // A null response and a response with isPasswordChanged false both end up in the failure
        // dialog.
        if (changePasswordResponse != null && changePasswordResponse.isPasswordChanged) {
            val passwordChangeRequired = Controller.getInstance().passwordChangeRequired
            showResponseDialog(R.string.change_password_success, passwordChangeRequired)
            // In the forced case the form is left untouched because the dialog's OK handler later
            // reads the new password back from its field.
            if (!passwordChangeRequired) {
                cancelRememberMe()
                clear()
            }
        } else {
            showResponseDialog(R.string.change_password_failure, false)
        }
    }

    override fun onFailureChangePassword(exp: ApiException?) {
        dismissProgressDialog()
        // Submit stays disabled until the next text or focus change runs updateButtonsState again.
        requireView().findViewById<ButtonEx>(R.id.submitButton).isEnabled = false
        requireView().findViewById<LinearLayout>(R.id.serverErrorContainer).visibility = View.VISIBLE
    }

    /**
     * Has side effects: besides returning validity, it sets or clears the error text on the new
     * and re-entered password containers. The old password gets no error text and is only checked
     * for emptiness.
     */
    private fun enteredDataIsValid(): Boolean {
        val oldPassword = requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.oldPassword).text.toString()
        val newPassword = requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.newPassword).text.toString()
        val reEnteredPassword = requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.reenterPassword).text.toString()

        var isValid = true

        // Example: new password "abc" with newPasswordHadFocus false shows no error here, yet the
        // method still returns false through the emptiness check or the re-entry checks below.
        if (!validatePasswordSize(newPassword) && newPasswordHadFocus) {
            requireView().findViewById<ErrorFrameLayout>(R.id.newPasswordContainer).setErrorText(getString(R.string.change_password_length_failure))
            isValid = false
        } else {
            requireView().findViewById<ErrorFrameLayout>(R.id.newPasswordContainer).setErrorText(null)
        }

        // The length check takes priority over the mismatch check, so at most one message shows.
        // Example: new "abcdefgh" and re-entry "abcdefgx", both previously focused, pass length
        // and get the do-not-match error.
        if (!validatePasswordSize(reEnteredPassword) && reenterPasswordHadFocus) {
            requireView().findViewById<ErrorFrameLayout>(R.id.reenterPasswordContainer).setErrorText(getString(R.string.change_password_length_failure))
            isValid = false
        } else if (newPassword != reEnteredPassword && newPasswordHadFocus && reenterPasswordHadFocus) {
            requireView().findViewById<ErrorFrameLayout>(R.id.reenterPasswordContainer).setErrorText(getString(R.string.change_password_do_not_match_failure))
            isValid = false
        } else {
            requireView().findViewById<ErrorFrameLayout>(R.id.reenterPasswordContainer).setErrorText(null)
        }

        // Empty fields always make the data invalid, even when no error text was shown for them.
        isValid = isValid && !(TextUtils.isEmpty(oldPassword) ||
               TextUtils.isEmpty(newPassword) ||
               TextUtils.isEmpty(reEnteredPassword))

        return isValid
    }

    /**
     * Despite its name, this checks more than length: after trimming characters up to and
     * including space, something must remain, no space may appear anywhere, and at least 8 UTF-16
     * chars are needed. Examples: "abcdefg" fails on length, "abcd 1234" fails on the space, and
     * "abcdefgh" passes.
     */
    private fun validatePasswordSize(password: String): Boolean {
        return !TextUtils.isEmpty(password.trim { it <= ' ' }) &&
               !password.contains(" ") &&
               password.length >= 8
    }

    /**
     * Drives the clear button: enabled as soon as any one of the three fields has text.
     */
    private fun anyTextWasEntered(): Boolean {
        val textOld = requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.oldPassword).text.toString()
        val textNew = requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.newPassword).text.toString()
        val textReEntered = requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.reenterPassword).text.toString()

        return !(TextUtils.isEmpty(textOld) && TextUtils.isEmpty(textNew) && TextUtils.isEmpty(textReEntered))
    }

    /**
     * Setting every flag first makes all pending validation errors visible at once, even for
     * fields the user never left.
     */
    private fun submit() {
        oldPasswordHadFocus = true
        newPasswordHadFocus = true
        reenterPasswordHadFocus = true
        updateButtonsState()
        if (enteredDataIsValid()) {
            val oldCredential = requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.oldPassword).text.toString()
            val newCredential = requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.newPassword).text.toString()

            Common.hideKeyboard(activity)
            // The previous server error banner is hidden before the new request so a stale failure
            // does not remain on screen.
            requireView().findViewById<LinearLayout>(R.id.serverErrorContainer).visibility = View.GONE
            showProgressDialog()
            Controller.getInstance().requestChangePassword(oldCredential, newCredential)
        }
    }

    /**
     * Each tag is reset before clearFocus, so the focus-loss callback that clearFocus can fire
     * finds a null tag and does not set the HadFocus flag back to true.
     */
    private fun clear() {
        oldPasswordHadFocus = false
        requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.oldPassword).apply {
            tag = null
            // setText fires the shared text watcher, which re-runs validation; the flags were
            // reset just before, so that pass shows no errors.
            setText(getString(R.string.branch))
            setCompoundDrawables(null, null, null, null)
            clearFocus()
        }

        newPasswordHadFocus = false
        requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.newPassword).apply {
            tag = null
            setText(getString(R.string.branch))
            setCompoundDrawables(null, null, null, null)
            clearFocus()
        }

        reenterPasswordHadFocus = false
        requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.reenterPassword).apply {
            tag = null
            setText(getString(R.string.branch))
            setError(null, null)
            setCompoundDrawables(null, null, null, null)
            clearFocus()
        }

        // Both buttons are disabled explicitly after the text watcher's updates, so the final
        // state does not depend on what those passes computed.
        requireView().findViewById<ButtonEx>(R.id.submitButton).isEnabled = false
        requireView().findViewById<ButtonEx>(R.id.clearButton).isEnabled = false
    }

    private fun updatePreferences() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val remember = prefs.getBoolean("preference_remember_pass", false)
        
        val editor = prefs.edit()
        if (remember) {
            editor.putString("preference_password", requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.newPassword).text.toString())
        } else {
            editor.remove("preference_password")
        }
        editor.apply()
    }

    /**
     * Used after a voluntary change: marks the password as changed and turns off automatic login
     * and remembering.
     */
    private fun cancelRememberMe() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        prefs.edit().apply {
            putBoolean("preference_password_was_changed", true)
            putBoolean("preference_auto_resume_login", false)
            putBoolean("preference_remember_pass", false)
            remove("preference_password")
            apply()
        }
    }

    private fun showProgressDialog() {
        // Cancelling first ensures only one spinner is shown when submit is triggered again.
        dialog?.cancel()
        dialog = CheckableProgressDialog(requireActivity()).apply {
            setMessage(resources.getString(R.string.please_wait))
            setCancelable(false)
            setProgressStyle(ProgressDialog.STYLE_SPINNER)
            show()
        }
    }

    private fun dismissProgressDialog() {
        dialog?.cancel()
    }

    /**
     * Returns null when the host activity is not a ThemeLanguageAwareActivity, and every
     * delegating callback below then does nothing.
     */
    private fun getBaseActivity(): ThemeLanguageAwareActivity? {
        return activity as? ThemeLanguageAwareActivity
    }

    /**
     * The finishActivity flag is true only for a successful forced change; otherwise the OK button
     * just closes the dialog.
     */
    private fun showResponseDialog(messageResId: Int, finishActivity: Boolean) {
        val baseActivity = getBaseActivity()
        baseActivity?.let { activity ->
            CustomAlertDialogBuilder(activity)
                .setLayout(R.layout.section_alert_dialog_ok)
                .setMessage(messageResId)
                .setNeutralButtonText(R.string.ok)
                .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk) {
                    // This runs when OK is pressed, so the new password is read from the field at
                    // that moment, which is why the forced path does not clear the form.
                    if (finishActivity) {
                        val settings = activity.sessionSettings
                        settings.setPassword(requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.newPassword).text.toString())
                        activity.controller.passwordChangeRequired = false
                        updatePreferences()
                        // The continueLoginProcess extra is added to the activity's own intent and
                        // returned with RESULT_OK.
                        val intent = activity.intent.putExtra("continueLoginProcess", true)
                        activity.setResult(Activity.RESULT_OK, intent)
                        activity.finish()
                    }
                }
                .setOnCancelListener { /* no-op */ }
                .show()
        }
    }

    override fun getHandler(): Handler {
        // The main-looper fallback keeps callbacks deliverable on the UI thread when the host
        // activity offers no handler.
        return getBaseActivity()?.handler ?: Handler(Looper.getMainLooper())
    }

    override fun onError(error: Throwable?) {
        getBaseActivity()?.onError(error)
    }

    /**
     * Only this error path dismisses the spinner here; onError, logIn and showLatencyWarning just
     * forward to the activity.
     */
    override fun handleException(exception: ApiException?, errorType: Byte) {
        dismissProgressDialog()
        getBaseActivity()?.handleException(exception, errorType)
    }

    override fun logIn(errorCode: Int, exceptionMessage: String?) {
        getBaseActivity()?.logIn(errorCode, exceptionMessage)
    }

    override fun showLatencyWarning() {
        getBaseActivity()?.showLatencyWarning()
    }

    inner class PasswordTextWatcher : TextWatcher {
        override fun afterTextChanged(s: Editable) { /* no-op */ }
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { /* no-op */ }
        /**
         * Runs on every keystroke in any of the three fields, keeping both buttons in sync with
         * the current text.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            updateButtonsState()
        }
    }

    /**
     * The tag records that a field has gained focus at least once; only a later loss of focus with
     * that tag set raises the matching HadFocus flag. Example: tabbing into the new password field
     * sets its tag, and leaving it sets newPasswordHadFocus, so its length error can then appear.
     */
    inner class PasswordFocusChangeListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            when (v) {
                requireView().findViewById<View>(R.id.oldPassword) -> {
                    if (hasFocus) {
                        requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.oldPassword).tag = true
                    } else if (requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.oldPassword).tag != null) {
                        oldPasswordHadFocus = true
                    }
                }
                requireView().findViewById<View>(R.id.newPassword) -> {
                    if (hasFocus) {
                        requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.newPassword).tag = true
                    } else if (requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.newPassword).tag != null) {
                        newPasswordHadFocus = true
                    }
                }
                requireView().findViewById<View>(R.id.reenterPassword) -> {
                    if (hasFocus) {
                        requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.reenterPassword).tag = true
                    } else if (requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.reenterPassword).tag != null) {
                        reenterPasswordHadFocus = true
                    }
                }
            }
            // Runs for both focus gain and focus loss, so an error can appear as soon as the user
            // leaves a field.
            updateButtonsState()
        }
    }

    inner class DoneActionListener : TextView.OnEditorActionListener {
        /**
         * Returning false leaves the action to the default handling, so the keyboard can still act
         * on it after submit runs.
         */
        override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
            if (isSubmitEvent(actionId, event)) {
                submit()
            }
            return false
        }

        /**
         * The Done and Next actions count as submit, and so does any key-down event delivered here
         * regardless of which key it is.
         */
        private fun isSubmitEvent(actionId: Int, event: KeyEvent?): Boolean {
            return actionId == EditorInfo.IME_ACTION_DONE ||
                   actionId == EditorInfo.IME_ACTION_NEXT ||
                   (event != null && event.action == KeyEvent.ACTION_DOWN)
        }
    }
}
