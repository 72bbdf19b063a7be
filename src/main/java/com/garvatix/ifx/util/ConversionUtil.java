/*
 * Converts a profit-and-loss amount between a position's currency and the client account currency,
 * using the controller's conversion rate info. The amount comes back unchanged for spread markets,
 * for CFD markets while streaming calculation is on and FX rate conversion is off, and when both
 * currency ids match.
 */
package com.garvatix.ifx.util;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;

public class ConversionUtil {

    public static double applyPnLConversion(ApiMarketInformationDTO dto, int positionCurrencyId, int clientCurrencyId, double dCCYPNL, String currencyIso, boolean toClientAccountCurrency) {
	    if (noNeedCurrencyConversion(dto)) {
		    return dCCYPNL;
	    } else if (clientCurrencyId != positionCurrencyId) {
		    // The flag picks the direction: with position 3, client 7 and true, rate info for (3,
		    // 7) converts from 3 to 7; false swaps both pairs.
		    return toClientAccountCurrency ?
				    Common.convertFX(Controller.getInstance().getConversionRateInfo(positionCurrencyId,clientCurrencyId), dCCYPNL,
						    currencyIso, positionCurrencyId, clientCurrencyId) :
				    Common.convertFX(Controller.getInstance().getConversionRateInfo(clientCurrencyId,positionCurrencyId), dCCYPNL,
						    currencyIso, clientCurrencyId, positionCurrencyId);
	    }
	    return dCCYPNL;
    }

	private static boolean noNeedCurrencyConversion(ApiMarketInformationDTO dto) {
		boolean b1 = CommonController.calculateStreamingData;
		boolean b2 = Controller.getInstance().isEnableFXRateConversion();
		return ( Common.isCFDMarket(dto) && b1 && !b2) || ( Common.isSpreadMarket(dto));
	}
}
