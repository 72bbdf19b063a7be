/*
 * Resolves which currency a market's figures use and how many decimals PnL gets. The CFD,
 * streaming and FX-conversion test mirrors ConversionUtil's check, so when that code skips
 * conversion for a CFD market, this returns the market's own currency.
 */
package com.garvatix.ifx.util;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;

public class CurrencyUtil {
    private static final String JPY = "JPY";
    private ApiMarketInformationDTO marketInformation;

    public CurrencyUtil(ApiMarketInformationDTO marketInformation){
        this.marketInformation = marketInformation;
    }

    public int getTargetCurrencyId() {
        String clientAccountCurrency = getClientAccountCurrency();
        return getCurrencyId(clientAccountCurrency);
    }

    public String getClientAccountCurrency() {
        // Otherwise the controller's client account currency is used.
        return Common.isCFDMarket(marketInformation) && CommonController.calculateStreamingData &&
                !Controller.getInstance().isEnableFXRateConversion() ?
                Common.getCurrency(marketInformation.getMarketCurrencyId()) :
                Controller.getInstance().getClientAccountCurrency();
    }

    private int getCurrencyId(String clientAccountCurrency) {
        return Common.getCurrencyId(getClientAccountCurrency());
    }

    public int setDecimalsForPNL(int marketDecimals){
        String clientAccountCurrency = getClientAccountCurrency();
        // The comparison ignores case: "jpy" with 4 market decimals gives 0, while "USD" keeps 4.
        return JPY.equalsIgnoreCase(clientAccountCurrency)? 0: marketDecimals;
    }
}
