package com.garvatix.ifx.controller;

import java.util.Date;

/**
 * One running performance measurement: what is measured and when it started. The controller sends
 * the elapsed time under the type's metric name when the measurement is stopped.
 */
public class AppMetric {

	/**
	 * Measured user flows.
	 */
	public enum Type {
		LOGIN("Login"),
		DEAL_TICKET("DealTicket"),
		DEAL_TIME("DealTime"),
		CHART("Chart"),
		SEARCH("Search");

		private final String metricName;

		Type(String metricName) {
			this.metricName = metricName;
		}

		public String getMetricName() {
			return metricName;
		}
	}

	private final Type type;

	private final Date startDate;

	public AppMetric(Type type) {
		this.type = type;
		this.startDate = new Date();
	}

	public Type getType() {
		return type;
	}

	public Date getStartDate() {
		return startDate;
	}
}
