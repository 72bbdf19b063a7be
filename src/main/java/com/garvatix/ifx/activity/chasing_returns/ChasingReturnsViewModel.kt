/*
 * Exposes the chasing-returns link screen's state to the UI by delegating to one
 * ChasingReturnsModel it owns. Call setup first so the model has a time zone. Link, id and token
 * results reach the UI through LiveData from the model, not through return values.
 */
package com.garvatix.ifx.activity.chasing_returns

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garvatix.ifx.activity.chasing_returns.data.entity.ClientAccountTokenResponseDTO
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChasingReturnsViewModel: ViewModel() {

    private val model = ChasingReturnsModel()

    fun setup(timeZone: TimeZone) {
        model.timezone = timeZone
    }

    /**
     * A ready link is pushed straight into linkLiveData on the main thread; otherwise empty or
     * null terms text fetches the token, and any other text fetches the account id.
     */
    fun showLink() {
        viewModelScope.launch(Dispatchers.Main) {
            if (model.linkIsReady())
                model.linkLiveData.value = model.controller.chasingReturnStatus.link
            else
                if(model.getTCText().isNullOrEmpty())
                    model.getClientAccountToken()
                else model.getClientAccountId()
        }
    }

    fun provideLink() = model.linkLiveData

    fun provideChasingReturnsId() = model.provideChasingReturnsId()

    fun provideChasingReturnsToken() = model.provideChasingReturnsToken()

    /**
     * A non-blank cached token skips the network and goes through showLink; only a blank token
     * launches a token fetch.
     */
    fun getChasingReturnsToken() {
        if (model.controller.chasingReturnStatus.token.isNotBlank()) {
            showLink()
        } else
            viewModelScope.launch(Dispatchers.Main) {
                model.getClientAccountToken()
            }
    }

    fun saveChasingReturnsToken(dto: ClientAccountTokenResponseDTO) = model.saveChasingReturnsToken(dto)

    fun getTCText() = model.getTCText()

    fun clearRepo() = model.clearRepo()

    fun generateLinkUrl() = model.generateLinkUrl()

    fun updateChasingReturnStatus() = model.updateChasingReturnStatus()
}
