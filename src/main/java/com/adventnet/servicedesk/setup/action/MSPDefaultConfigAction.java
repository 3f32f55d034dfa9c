package com.adventnet.servicedesk.setup.action;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The managed service providers' edition's notification settings: the request notifications whose
 * content is that of the account of the request's site (those to the requester and technicians),
 * where the others take the account of the user they are about.
 */
public class MSPDefaultConfigAction
{
	public static final List<String> NOTIFYLIST = Collections.unmodifiableList(Arrays.asList(
			"Auto_IM_RequestWaiting_Requester",//No I18N
			"Auto_IM_RequestWaiting_Requester_EditorModified",//No I18N
			"Auto_IM_RequestUpdated_Requester",//No I18N
			"Auto_IM_RequestUpdated_Technician"));//No I18N
}
