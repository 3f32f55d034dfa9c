package com.calvodex.sdpod.v3api.integrations;

/**
 * The integrated applications that have rules of their own, by their service name.
 */
public enum IntegrationName {
	ADSelfService_PLUS("ADSelfService Plus"), EVENTLOG_ANALYZER("EventLog Analyzer");

	private final String integrationName;

	private IntegrationName(String integrationName) {
		this.integrationName = integrationName;
	}

	public String getIntegrationName() {
		return integrationName;
	}
}
