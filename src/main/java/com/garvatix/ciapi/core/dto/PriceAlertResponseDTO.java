/*
 * Wraps an array of AlertDTO, which stays null until set and is returned without copying.
 */
package com.garvatix.ciapi.core.dto;

public class PriceAlertResponseDTO
{
    private AlertDTO[] PriceAlerts;

    public AlertDTO[] getPriceAlerts()
    {
        return PriceAlerts;
    }

    public void setPriceAlerts(AlertDTO[] alerts)
    {
        this.PriceAlerts = alerts;
    }

}
