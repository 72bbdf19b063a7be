/*
 * Keeps the cached token state for the account, builds the page link from a configured URL
 * template and passes server requests to a shared repository. The constructor copies account,
 * session, culture and currency values from the Controller singleton and picks a styling value by
 * brand. updateChasingReturnStatus clears the shared status and restores it from the preferences
 * file only when the cached account, token, DTO text and expiry all check out.
 * saveChasingReturnsToken writes those same entries and rebuilds the link, and timezone must be
 * set before any link is generated.
 */
package com.garvatix.ifx.activity.chasing_returns

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.garvatix.ifx.activity.chasing_returns.data.ChasingReturnsRepositoryImpl
import com.garvatix.ifx.activity.chasing_returns.data.entity.ClientAccountIdResponseDTO
import com.garvatix.ifx.activity.chasing_returns.data.entity.ClientAccountTokenResponseDTO
import com.garvatix.ifx.controller.Controller
import com.garvatix.ifx.util.Common
import com.garvatix.signals.data.entity.Resource
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class ChasingReturnsModel {
    private val repo = ChasingReturnsRepositoryImpl.getInstance()
    var linkLiveData = MutableLiveData<String>()
    /**
     * Read by generateLinkUrl for the {3} placeholder; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var timezone: TimeZone
    var controller: Controller
    private var clientAccountSession = ""
    private var urlTemplate = ""
    private var styling = CITYINDEX_STYLING
    private var clientAccountId = 0
    private var cultureId = 0
    private lateinit var accCurrency: String

    companion object {
        const val CHASING_RETURNS_CACHE = "chasing_returns_cache"
        const val CHASING_RETURNS_ACCOUNT_ID = "chasing_returns_account_id"
        /**
         * Key inside the preferences file; its string is the same as the file name held in
         * CHASING_RETURNS_CACHE.
         */
        const val CHASING_RETURNS_TOKEN = "chasing_returns_cache"
        const val CHASING_RETURNS_TOKEN_REGISTRATION_DATE = "chasing_returns_token_registration_date"
        /**
         * Fallback token lifetime in minutes, used when the controller's period text does not
         * parse as an Int.
         */
        const val CHASING_RETURNS_TOKEN_EXPIRED_MINUTES = 479
        const val CHASING_RETURNS_KVP_DATA =  "chasing_returns_kvp_data"

        /**
         * Removes every entry in the preferences file; apply writes the change asynchronously.
         */
        fun clearCaches() {
            val ctrl = Controller.getInstance()
            val sharedPreferences = ctrl.application.getSharedPreferences(CHASING_RETURNS_CACHE, Context.MODE_PRIVATE)
            sharedPreferences.edit().clear().apply()
        }

        private const val CITYINDEX_STYLING = "city"
        private const val FOREX_STYLING = "forex"
        private const val CITYINDEX = "cityindex"
        private const val FOREX = "forexcom"
        private const val ETC = "ETC"

    }

    init {
        controller = Controller.getInstance()
        clientAccountId = controller.clientAccountId
        clientAccountSession = controller.sessionId
        cultureId = controller.clientAccountCultureId
        accCurrency = controller.clientAccountCurrency

        urlTemplate = controller.chasingReturnsDTO.Web_Url
        // Both brands are checked in turn, so if both match the later check wins and styling ends
        // as city; if neither matches, the default city stays.
        if(Common.isTargetBrand(FOREX))
            styling = FOREX_STYLING
        if(Common.isTargetBrand(CITYINDEX))
            styling = CITYINDEX_STYLING
    }

    suspend fun getClientAccountId() {
        repo.getChasingReturnsId(clientAccountId)
    }

    suspend fun getClientAccountToken() {
        // Marks the status active, with the current time in milliseconds as text, before the token
        // request and without any server registration answer.
        saveChasingReturnsId(ClientAccountIdResponseDTO(this.clientAccountId, true, Date().time.toString()))
        repo.getChasingReturnsToken(this.clientAccountId, this.clientAccountSession)
    }

    fun provideChasingReturnsId(): MutableLiveData<Resource<ClientAccountIdResponseDTO>> {
        return repo.provideChasingReturnsId()
    }

    fun provideChasingReturnsToken(): MutableLiveData<Resource<ClientAccountTokenResponseDTO>> {
        return repo.provideChasingReturnsToken()
    }

    fun updateChasingReturnStatus() {

        // Cleared first, so the status stays empty whenever any check below fails.
        controller.chasingReturnStatus.clearStatus()

        if (isCachedAccountTheSame()) {
            // All three must also hold: a non-blank token, matching DTO text and an unexpired
            // registration time. Only then are the status fields and the link restored from the
            // cache.
            if (tokenIsCached() && isKvpTheSame() && tokenIsValid()) {
                val ctrl = Controller.getInstance()
                val sharedPreferences = ctrl.application.getSharedPreferences(CHASING_RETURNS_CACHE, Context.MODE_PRIVATE)
                controller.chasingReturnStatus.clientAccountId = sharedPreferences.getInt(CHASING_RETURNS_ACCOUNT_ID, -1)
                controller.chasingReturnStatus.active = true
                controller.chasingReturnStatus.registrationDate =
                    Date(sharedPreferences.getLong(CHASING_RETURNS_TOKEN_REGISTRATION_DATE, -1L)).toString()
                controller.chasingReturnStatus.token = sharedPreferences.getString(CHASING_RETURNS_TOKEN, "") ?: ""
                controller.chasingReturnStatus.link = generateLinkUrl()
            }
        } else {
            // No cached account, or a different one, wipes the whole file.
            clearCaches()
        }
    }

    private fun isKvpTheSame(): Boolean {
        var result = false
        val sharedPreferences = Controller.getInstance().application.getSharedPreferences(CHASING_RETURNS_CACHE,
            Context.MODE_PRIVATE)
        val cachedKPV = sharedPreferences.getString(CHASING_RETURNS_KVP_DATA, "")?.trim() ?: ""
        if (cachedKPV.isNotBlank())
            // Both sides are trimmed and compared ignoring case; a blank cached value is never a
            // match.
            result = cachedKPV.equals(controller.chasingReturnsDTO.toString().trim(), true)
        return result
    }

    private fun tokenIsValid(): Boolean {
        val sharedPreferences = Controller.getInstance().application.getSharedPreferences(CHASING_RETURNS_CACHE,
            Context.MODE_PRIVATE)
        val cacheDate = (sharedPreferences.getLong(CHASING_RETURNS_TOKEN_REGISTRATION_DATE, -1L))
        // Example: registration at 1,000,000 ms with 479 minutes adds 28,740,000 ms, so the token
        // is valid until now passes 29,740,000 ms. A missing date (-1) is invalid whatever the
        // sum.
        val expiredTime = cacheDate + TimeUnit.MINUTES.toMillis(getTokenExpiredMinutes().toLong())
        return cacheDate != -1L && expiredTime >= Date().time
    }

    private fun getTokenExpiredMinutes(): Int {
        val minutes = controller.changingReturnsTokenExpMinPeriod
        // "60" gives 60 minutes; blank or non-numeric text such as "abc" falls back to the
        // constant.
        return minutes.toIntOrNull() ?: CHASING_RETURNS_TOKEN_EXPIRED_MINUTES
    }

    private fun isCachedAccountTheSame(): Boolean {
        val ctrl = Controller.getInstance()
        val sharedPreferences = ctrl.application.getSharedPreferences(CHASING_RETURNS_CACHE, Context.MODE_PRIVATE)
        val cachedAccount = sharedPreferences.getInt(CHASING_RETURNS_ACCOUNT_ID, -1)
        // -1 marks an absent entry, so it never counts as the same account.
        return cachedAccount != -1 && cachedAccount == controller.clientAccountId
    }

    private fun tokenIsCached(): Boolean {
        val ctrl = Controller.getInstance()
        val sharedPreferences = ctrl.application.getSharedPreferences(CHASING_RETURNS_CACHE, Context.MODE_PRIVATE)
        val cachedToken = sharedPreferences.getString(CHASING_RETURNS_TOKEN, "")
        return !(cachedToken.isNullOrBlank())
    }

    /**
     * Updates only the in-memory status; nothing is written to preferences here.
     */
    private fun saveChasingReturnsId(idDTO: ClientAccountIdResponseDTO) {

        controller.chasingReturnStatus.clientAccountId = idDTO.clientAccountId
        controller.chasingReturnStatus.active = idDTO.active
        controller.chasingReturnStatus.registrationDate = idDTO.activationDate

    }

    fun saveChasingReturnsToken(tokenDTO: ClientAccountTokenResponseDTO) {

        controller.chasingReturnStatus.token = tokenDTO.token

        val sharedPreferences = Controller.getInstance().application.getSharedPreferences(CHASING_RETURNS_CACHE,
            Context.MODE_PRIVATE)
        // Four separate asynchronous writes store the registration time, account ID, token and DTO
        // text; isKvpTheSame reads the DTO text back on the next status refresh.
        sharedPreferences.edit().putLong(CHASING_RETURNS_TOKEN_REGISTRATION_DATE, Date().time).apply()
        sharedPreferences.edit().putInt(CHASING_RETURNS_ACCOUNT_ID, this.clientAccountId).apply()
        sharedPreferences.edit().putString(CHASING_RETURNS_TOKEN, tokenDTO.token).apply()
        sharedPreferences.edit().putString(CHASING_RETURNS_KVP_DATA, controller.chasingReturnsDTO.toString().trim()).apply()

        // Built after the token is set, since the {2} placeholder reads it from the status.
        controller.chasingReturnStatus.link = generateLinkUrl()

    }

    fun linkIsReady(): Boolean {
        return controller.chasingReturnStatus.isReadyToUse
    }

    // Fills the numbered placeholders {1}..{6} of the configured URL template
    fun generateLinkUrl(): String {
        // Each replace swaps every occurrence and leaves absent placeholders alone; with account
        // 42 and token "abc", "/r/{1}?t={2}" becomes "/r/42?t=abc".
        return urlTemplate
            .replace("{1}", controller.chasingReturnStatus.clientAccountId.toString())
            .replace("{2}", controller.chasingReturnStatus.token)
            .replace("{3}", timezone.id)
            .replace("{4}", cultureId.toString())
            .replace("{5}", styling)
            .replace("{6}", accCurrency)
    }

    /**
     * Passes the configured terms text through unchanged; the return type allows null.
     */
    fun getTCText(): String? {
        val ctrl = Controller.getInstance()
        return ctrl.chasingReturnsDTO.Tc_Text
    }

    fun clearRepo() {
        repo.clear()
    }
}
