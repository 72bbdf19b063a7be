package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.AlertDTO;

public interface AlertsListListener extends BaseListener {
	
	/**
	 * Full alert list; the single-alert overloads below cover edit and deletion.
	 */
	public void updateAlerts(final AlertDTO[] apiAlerts);
	
	/**
	 * Callback method for the single alert on map after user clicked on edit button
	 * @param apiAlert alert that user chosen
	 */
	public void updateAlert(final AlertDTO apiAlert);
	
	/**
	 * Callback method for the single alert on map after user deleted alert from server
	 * @param id alert id
	 */
	public void updateAlert(final Integer id);
	
	/**
	 * Callback method for the result of deleting an alert
	 * @param status result of the deletion
	 */
	public void onDeleteAlert(final boolean status);
	
}
