package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.ServiceDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The configuration database's page of a service, which SDServiceDefAction extends. On an add (the add button) it
 * records the service of the configuration item's name (ciName) with its description, unless one of that name
 * stands, which the subclass then finds by that name and completes (logo, status, its table); the rest of the
 * service's edit and delete is the subclass's. It hands on the page that the configuration database shows a service
 * on ("success"), where a call that does not come from the service catalog returns.
 */
public class ServiceDefAction extends Action
{
	private static Logger logger = Logger.getLogger(ServiceDefAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ServiceDefForm serviceForm = (ServiceDefForm) form;
		String ciName = serviceForm.getCiName();
		if (serviceForm.getAddButton() != null && ciName != null && !ciName.trim().equals(""))
		{
			Criteria byName = new Criteria(Column.getColumn("ServiceDefinition", "NAME"), ciName.trim(), QueryConstants.EQUAL, false);
			if (!DataAccessUtil.getInstance().get("ServiceDefinition", byName).containsTable("ServiceDefinition"))
			{
				Row service = new Row("ServiceDefinition");
				service.set("NAME", ciName.trim());
				service.set("DESCRIPTION", request.getParameter("description"));
				service.set("ISDELETED", Boolean.FALSE);
				DataObject serviceDO = ResourcesUtil.getInstance().constructDataObject();
				serviceDO.addRow(service);
				ResourcesUtil.getInstance().add(serviceDO);
				logger.log(Level.INFO, "Service {0} added", ciName.trim());
			}
		}
		return mapping.findForward("success");
	}
}
