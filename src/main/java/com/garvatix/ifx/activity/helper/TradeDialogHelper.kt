/*
 * Chooses string resources for trade dialogs depending on whether the market is knockout. For
 * knockout markets, a lot-label setting chooses between wordings that mention lots and wordings
 * that do not.
 */
package com.garvatix.ifx.activity.helper

import androidx.annotation.StringRes
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO
import com.garvatix.ifx.R
import com.garvatix.ifx.util.Common

object TradeDialogHelper {

    @StringRes
    fun getCloseDialogDirection(direction: String?, info: ApiMarketInformationDTO?): Int {
        // Knockout markets always use a sell label, whatever the direction. The null check lets a
        // missing info fall through to the direction test.
        return if (info != null && info.isKnockout) {
            if (Common.isQuantityLotLabelEnable(info)) {
                R.string.sell_quantity_lots
            } else {
                R.string.sell_quantity
            }
        } else {
            // Closing a trade takes the opposite side: a "buy" position is closed with sell. Any
            // other value, including null, gives buy.
            if ("buy" == direction) R.string.sell_quantity else R.string.buy_quantity
        }
    }

    @StringRes
    fun getTradeSucceededDialogTitle(info: ApiMarketInformationDTO?): Int {
        // Uses the lots title only when the info is present, the market is knockout and the lot
        // label is enabled.
        return if (info != null && info.isKnockout && Common.isQuantityLotLabelEnable(info)) {
            R.string.quantity_lot_colon
        } else {
            R.string.quantity_colon
        }
    }
}
