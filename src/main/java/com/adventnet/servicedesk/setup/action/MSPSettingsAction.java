package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The MSP edition's settings page: whether a request may be raised for a requester of another account
 * and how technicians bill worklogs (whether they may change a worklog's billable flag or its
 * contract), as MSPDeskUtil reads them. A save (the save parameter) stores those given; the page
 * shows them as they stand.
 */
public class MSPSettingsAction extends Action
{
	private static final Logger LOGGER = Logger.getLogger(MSPSettingsAction.class.getName());

	/** The settings of the page: parameter, its global configuration category and name. */
	private static final String[][] SETTINGS = {
		{"allowRequesterAcrossAccount", "RequesterFeatures", "ALLOW_REQUESTER_ACROSS_ACCOUNT"},//No I18N
		{"allowTechModifyBillable", "WORKLOG", "ALLOW_TECH_MODIFY_BILLABLE"},//No I18N
		{"changeContractAtWorklog", "WORKLOG", "CHANGE_CONTRACT_AT_WORKLOG"}//No I18N
	};

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if (request.getParameter("save") != null) {
			for (String[] setting : SETTINGS) {
				String value = request.getParameter(setting[0]);
				if (value != null) {
					ServiceDeskUtil.addOrUpdateGlobalConfig(setting[1], setting[2], String.valueOf("true".equals(value) || "on".equals(value)));
				}
			}
			LOGGER.log(Level.INFO, "The MSP settings are saved");
			ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.SettingsAction.success.save"));
		}
		for (String[] setting : SETTINGS) {
			request.setAttribute(setting[0], Boolean.valueOf(ServiceDeskUtil.getInstance().getGlobalConfigParamValue(setting[1], setting[2])));
		}
		return mapping.findForward("MSPSettings");
	}
}
