package com.calvodex.sdpod.v3api.integrations;

import com.calvodex.servicedesk.integrations.ADMPHandler;
import com.calvodex.servicedesk.integrations.ADSSPHandler;
import com.calvodex.servicedesk.integrations.AppManagerHandler;
import com.calvodex.servicedesk.integrations.ELAHandler;
import com.calvodex.servicedesk.integrations.JiraHandler;
import com.calvodex.servicedesk.integrations.KMPHandler;
import com.calvodex.servicedesk.integrations.MDMHandler;
import com.calvodex.servicedesk.integrations.OpManagerHandler;
import com.calvodex.servicedesk.integrations.OutLookOfficeHandler;
import com.calvodex.servicedesk.integrations.Site24x7IntegrationHandler;

/**
 * The integrated applications that have rules of their own, by their service name, with the
 * handler that their service's calls are handed to (IntegrationUtil.getIntegrationHandler).
 */
public enum IntegrationName {
	ADSelfService_PLUS("ADSelfService Plus", ADSSPHandler.class), EVENTLOG_ANALYZER("EventLog Analyzer", ELAHandler.class),
	ADMANAGER_PLUS("ADManager Plus", ADMPHandler.class), OPMANAGER("OpManager", OpManagerHandler.class),
	APPLICATIONS_MANAGER("Applications Manager", AppManagerHandler.class), KEY_MANAGER_PLUS("Key Manager Plus", KMPHandler.class),
	JIRA("Jira", JiraHandler.class), SITE24X7("Site24x7 Integration", Site24x7IntegrationHandler.class),
	MOBILE_DEVICE_MANAGER_PLUS("Mobile Device Manager Plus", MDMHandler.class), OUTLOOK_OFFICE("outlookOffice", OutLookOfficeHandler.class);

	private final String integrationName;
	private final Class<? extends DefaultIntegrationHandler> handler;

	private IntegrationName(String integrationName, Class<? extends DefaultIntegrationHandler> handler) {
		this.integrationName = integrationName;
		this.handler = handler;
	}

	public String getIntegrationName() {
		return integrationName;
	}

	public Class<? extends DefaultIntegrationHandler> getHandler() {
		return handler;
	}
}
