/*
 * Builds the readable description of a trading signal from server-supplied translation templates.
 * When either local map is empty, a request is built for templates keyed studyId_1 to studyId_90
 * and tradeType_1 to tradeType_2, and the response is split into the two maps by key prefix. Each
 * signal picks its template by study id or trade type. Its numbered placeholders are then filled
 * with signal values and its span tags are turned into accent-colored font tags, ready for
 * fromHtml. clearValues empties both maps, which makes the next shouldRequestKVPForStudyText
 * return true.
 */
package com.garvatix.signals.utils

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import com.garvatix.ciapi.core.dto.ApiClientApplicationMessageTranslationRequestDTO
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO
import com.garvatix.ext.getColorFromAttr
import com.garvatix.ifx.R
import com.garvatix.ifx.bean.KeyValuePairDTO
import com.garvatix.ifx.controller.CommonController
import com.garvatix.ifx.controller.Controller
import com.garvatix.ifx.util.Common
import com.garvatix.ifx.util.PNLCalculations
import com.garvatix.signals.ui.entities.UISignal
import java.util.Date

object StudyTextHelper {
    private const val STUDY_ID_PREF = "studyId_"
    private const val TRADE_TYPE_PREF = "tradeType_"

    fun shouldRequestKVPForStudyText(): Boolean {
        // True if either map is empty, so a response that lacks one of the two prefixes keeps this
        // true.
        return studyIdKVP.isEmpty() || tradeTypeKVP.isEmpty()
    }

    private fun generateStudyIdKey(id: Int): String {
        return STUDY_ID_PREF + id
    }

    private fun generateTradeTypeKey(id: Int): String {
        return TRADE_TYPE_PREF + id
    }

    fun createRequest(): ApiClientApplicationMessageTranslationRequestDTO {
        val interestedKeys = arrayListOf<String>()
        for (index in 1..90) {
            interestedKeys.add(generateStudyIdKey(index))
        }

        for (index in 1..2) {
            interestedKeys.add(generateTradeTypeKey(index))
        }

        val language = Controller.getInstance().application.applicationLocale.language

        val cultureIdStr = CommonController.getCultureIdForLanguage(language)
        val request = ApiClientApplicationMessageTranslationRequestDTO()
        request.interestedTranslationKeys = interestedKeys.toTypedArray()
        // A culture id string that does not parse as an integer falls back to 0.
        request.cultureId = cultureIdStr.toIntOrNull() ?: 0
        return request
    }

    fun addStudyTextValues(translationKeyValuePairs: Array<KeyValuePairDTO>?) {
        // Null input does nothing; keys are matched to a prefix ignoring case and stored as
        // received, and keys with neither prefix are dropped.
        translationKeyValuePairs?.forEach {
            when {
                it.key.startsWith(STUDY_ID_PREF, true) -> {
                    studyIdKVP[it.key] = it.value
                }
                it.key.startsWith(TRADE_TYPE_PREF, true) -> {
                    tradeTypeKVP[it.key] = it.value
                }
            }
        }
    }

    fun createFirstStudyText(signal: UISignal, context: Context, info: ApiMarketInformationDTO): String {
        // A numeric test study id set on the controller overrides the signal's own; when it is
        // absent or does not parse, signal.studyId picks the template. With no stored template the
        // text is empty.
        val testStudyId = Controller.getInstance().signalTestStudyId.toIntOrNull()
            ?: signal.studyId
        val studyId = studyIdKVP[generateStudyIdKey(testStudyId)]
        return studyId?.let { prepareStudyValues(it, signal, context, info) } ?: ""
    }

    fun createSecondStudyText(signal: UISignal, context: Context, info: ApiMarketInformationDTO): String {
        // Same override rule as the first text, using the test trade type and the tradeType_
        // templates.
        val testTradeType = Controller.getInstance().signalTestTradeType.toIntOrNull()
            ?: signal.tradeType
        val tradeType = tradeTypeKVP[generateTradeTypeKey(testTradeType)]
        return tradeType?.let { prepareStudyValues(it, signal, context, info) } ?: ""
    }

    /*
    | {0} = market name
    | {1} = session duration / 60
    | {2} = time stamp of the earliest observation used in the calculation
    | {3} = observations
    | {4} = tradeBeyond
    | {5} = tradeBeyond - closeBeyond (distance between trade and close beyond)
    | {6} = trigger price
    | {7} = trigger distance
    | {8} = threshold
    | {9} = lower bound
    | {10}= upper bound
    | {11}= nBars (over a number of bars)
    | {12}= new high of more than
    | {13}= new low of more than
    | {14}= threshold, percent
    | {15}= move, percent
    | {16}= move
    | <span> = <font> of the study accent color, </span> = </font>
    */
    private fun prepareStudyValues(kvpText: String, signal: UISignal, context: Context, info: ApiMarketInformationDTO): String {
        // Braces keep the tokens distinct, so replacing "{1}" leaves "{10}" to "{16}" untouched.
        // Slots {7}, {8}, {12}, {13} and {16} go through calculateCorrective and carry the pips or
        // points template. A null value turns its slot into an empty string. For example, a
        // sessionDuration of 3600 fills {1} with 60. Span tags are matched ignoring case.
        return kvpText.replace("{0}", addHtmlFontColor(signal.marketName, context))
            .replace("{1}", createFormattedStudyText(signal.sessionDuration / 60, context))
            .replace("{2}", addHtmlFontColor(createObservationsOldestDateTime(signal.observationsOldestDateTime), context))
            .replace("{3}", createFormattedStudyText(signal.observations, context))
            .replace("{4}", createFormattedStudyText(signal.tradeBeyond, context))
            .replace("{5}", createFormattedStudyText(signal.tradeBeyond - signal.closeBeyond, context))
            .replace("{6}", createFormattedStudyText(signal.triggerPrice, context))
            .replace("{7}", createFormattedStudyText(calculateCorrective(info, signal.triggerDistance), context, info))
            .replace("{8}", createFormattedStudyText(calculateCorrective(info, signal.threshold), context, info))
            .replace("{9}", createFormattedStudyText(signal.lowerBound, context))
            .replace("{10}", createFormattedStudyText(signal.upperBound, context))
            .replace("{11}", createFormattedStudyText(signal.overHowManyBars, context))
            .replace("{12}", createFormattedStudyText(calculateCorrective(info, signal.newHighOfMoreThan), context, info))
            .replace("{13}", createFormattedStudyText(calculateCorrective(info, signal.newLowOfMoreThan), context, info))
            .replace("{14}", createFormattedStudyText(signal.thresholdPct, context))
            .replace("{15}", createFormattedStudyText(signal.movePct, context))
            .replace("{16}", createFormattedStudyText(calculateCorrective(info, signal.move), context, info))
            .replace("<span>", addTextHighlighting(context), true)
            .replace("</span>", "</font>", true)
    }

    private fun addSpanHighlighting(context: Context): String {
        return "<span style=\"color:${getStudyHtmlColor(context)}\">"
    }

    private fun addTextHighlighting(context: Context): String {
        return "<font color='${getStudyHtmlColor(context)}'>"
    }

    private fun calculateCorrective(info: ApiMarketInformationDTO, corrective: Double?): Double? = corrective?.let {
        // Converts a price distance into points for the market, using 0.0 as the second price and
        // no stop-limit type or direction; null passes through as null.
        PNLCalculations.calculatePointsFromPrice(
            it,
            0.0,
            info,
            PNLCalculations.StopLimitType.NONE,
            PNLCalculations.Direction.NONE
        )
    }

    /**
     * With market info, the formatted number goes into the pips template for FX markets or the
     * points template otherwise; without it the bare number is used, and null gives an empty
     * string.
     */
    private fun createFormattedStudyText(value: Double?, context: Context, info: ApiMarketInformationDTO? = null): String = value?.let { price ->
        val formatted = info?.let {
            context.resources.getString(
                if (Common.isFXMarket(it)) R.string.pips_template else R.string.points_template,
                price.formatSignalPrice(false, 0, 5)
            )
        }
            ?: price.formatSignalPrice(false, 0, 5)

        addHtmlFontColor(formatted, context)
    } ?: ""

    private fun createFormattedStudyText(value: Int?, context: Context): String = value?.let {
        addHtmlFontColor(it.toString(), context)
    } ?: ""

    private fun createObservationsOldestDateTime(date: Date) = SignalsHelper.createDetailDateTimeFormat(date)

    fun fromHtml(html: String): Spanned {
        // API 24 and above take the flag-based overload in legacy mode; older devices use the
        // single-argument form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(html)
        }
    }

    // Study accent color as a "#RRGGBB" string
    private fun getStudyHtmlColor(context: Context?): String {
        // A null context falls back to the application context for resolving the theme attribute.
        val colorTheme = (context ?: Controller.getInstance().application).getColorFromAttr(R.attr.signal_study_text_accent)
        // Masking drops the alpha byte, so for example 0xFF336699 becomes "#336699".
        return String.format("#%06X", 0xFFFFFF and colorTheme)
    }

    private fun addHtmlFontColor(value: String, context: Context): String {
        return value
    }

    fun clearValues() {
        studyIdKVP.clear()
        tradeTypeKVP.clear()
    }

    val studyIdKVP = hashMapOf<String, String>()
    val tradeTypeKVP = hashMapOf<String, String>()
}
