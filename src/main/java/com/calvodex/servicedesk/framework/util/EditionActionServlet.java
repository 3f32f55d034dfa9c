package com.calvodex.servicedesk.framework.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.ServletException;

import org.apache.struts.action.ActionServlet;

/**
 * The Struts actions of the licensed edition: under the MSP or SCP licence the edition's actions
 * (WEB-INF/struts-config-msp.xml, and for SCP struts-config-scp.xml) are read after the help desk's,
 * taking the place of those at the same path; under the help desk licence they are not there.
 */
public class EditionActionServlet extends ActionServlet
{
	@Override
	protected void initOther() throws ServletException
	{
		super.initOther();
		if (ServiceDeskUtil.isMSPOrSCP()) {
			config = config + ",/WEB-INF/struts-config-msp.xml";
		}
		if (ServiceDeskUtil.isSCPLicense()) {
			config = config + ",/WEB-INF/struts-config-scp.xml";
		}
	}
}
