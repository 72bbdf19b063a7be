/*
 * Builds request payloads for the feedback and client-message endpoints. Feedback becomes a flat
 * string map of form fields, read from Controller and Android Build on each call. A message reply
 * becomes a ClientMessageSubmitRequestDTO that either accepts or carries a text answer.
 */
package com.garvatix.ciapi.retrofit

import android.os.Build
import com.garvatix.ciapi.core.dto.ClientMessageSubmitRequestDTO
import com.garvatix.ifx.controller.Controller
import java.util.Date

object RequestMapper {

    /**
     * Maps the data to [FeedbackApi.sendFeedback] request parameters (Map<String, String>)
     */
    fun mapFeedBackRequest(type: String, message: String, controller: Controller): Map<String, String> {
        return mutableMapOf<String, String>().apply {
            put("email_address", String.format("%s_%s", Date().time, controller.personalEmail))
            put("FeedbackIFE.Build", Build.MANUFACTURER)
            // Sent with an empty value so the key is still present in the form.
            put("FeedbackIFE.BrowserVersion", "")
            put("FeedbackIFE.AccountNumber", controller.personalLogOnName)
            put("FeedbackIFE.Comments", message)
            put("FeedbackIFE.FeedbackType", type)
            put("FeedbackIFE.ApplicationVersion", controller.appVersion)
            put("FeedbackIFE.OS", "Android")
            put("FeedbackIFE.App-Key", controller.appKey)
            put("FeedbackIFE.Model", Build.MODEL)
            put("FeedbackIFE.OSVersion", Build.VERSION.RELEASE)
            put("FeedbackIFE.Name", controller.userName)
            put("FeedbackIFE.FlashVersion", "")
        }
    }

    /**
     * Maps the data to [ServiceApi.sendMessageResponse] request parameter ClientMessageSubmitRequestDTO
     */
    fun mapClientMessagesRequest(messageId: Int, otherResponse: String?) =
        if (otherResponse.isNullOrEmpty()) {
            // Null or empty text counts as acceptance; otherwise the text is sent instead of the
            // accepted flag.
            ClientMessageSubmitRequestDTO(messageId.toString(), accepted = true)
        } else {
            ClientMessageSubmitRequestDTO(messageId.toString(), otherResponse = otherResponse)
        }
}
