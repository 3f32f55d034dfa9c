/*
 * Serves the Run Script form on a work order, gated by the RunScript permission. A delete
 * parameter removes a DC collection and answers with a bare Success or Failure Result element.
 * Without a save value the form is reset and FIELD_OPTIONS is filled with script names,
 * install-for choices, domains and per-script HTML descriptions. With save set, task properties
 * are built and passed to addTaskAndInvokeDC, and the resulting ExternalTask is linked to the work
 * order and logged in its history. Failures become an operation_failed message, and both form
 * paths forward to installForm.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.DCException;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.FormUtil;
import com.calvodex.servicedesk.workorder.form.RunScriptForm;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RunScriptAction extends Action {
	private static Logger logger = Logger.getLogger(SoftwareInstallationAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "RunScript")) {
			return mapping.findForward("AuthError");
		}
		FormUtil fUtil = FormUtil.getInstance();
		SDResourceBundle bnd = new SDResourceBundle(request);
		RunScriptForm installForm = (RunScriptForm) form;
		String save = installForm.getSave();
		String delete = request.getParameter("delete");
		if (delete != null) {
			String collectionId = request.getParameter("collectionId");
			String taskId = request.getParameter("taskId");
			try {
				// The taskId is parsed inside the try, so a missing or non-numeric value produces
				// the Failure reply rather than an exception.
				DCUtil.getInstance().deleteDCCollection(collectionId, new Long(taskId));
				PrintWriter out = response.getWriter();
				out.print("<Result>Success</Result>");
				out.close();
				return null;
			}
			catch (Exception ex) {
				PrintWriter out = response.getWriter();
				out.print("<Result>Failure</Result>");
				out.close();
				return null;
			}
		}
		if (save == null) {
			installForm.reset();
			Hashtable fieldValues = new Hashtable();
			fieldValues.put("scriptName", fUtil.convertToI18NText(bnd, fUtil.getOptionsForField("scriptName")));
			fieldValues.put("installFor", fUtil.convertToI18NText(bnd, fUtil.getOptionsForField("installfor")));
			fieldValues.put("domain", ServiceDeskUtil.getAsArrayList(AssetUtil.getInstance().getAllDomains()));

			// The description map is keyed by script value: the scriptName field definition is
			// found first and its FIELDID selects the matching FieldValues rows; the row is used
			// without a null check, so that definition must exist.
			DataObject fieldsDO = fUtil.getFormFieldsDO();
			Criteria crit = new Criteria(Column.getColumn("FieldDefinition", "FIELDNAME"), "scriptName", QueryConstants.EQUAL);
			Hashtable table = new Hashtable();
			Row fieldRow = fieldsDO.getRow("FieldDefinition", crit);
			Long fieldId = (Long) fieldRow.get("FIELDID");
			crit = new Criteria(Column.getColumn("FieldValues", "FIELDID"), fieldId, QueryConstants.EQUAL);

			Iterator valuesIter = fieldsDO.getRows("FieldValues", crit);
			while (valuesIter.hasNext()) {
				Row valueRow = (Row) valuesIter.next();
				String fName = (String) valueRow.get("FIELDVALUE");
				String desc = (String) valueRow.get("DESCRIPTION");

				// Values without a description are left out of the map.
				if (desc != null) {
					// The two-character break is replaced before the bare newline so "a\r\nb"
					// becomes "a<br>b" instead of leaving a stray carriage return.
					desc = desc.replaceAll("\r\n", "<br>");
					desc = desc.replaceAll("\n", "<br>");
					table.put(fName, desc);
				}
			}
			fieldValues.put("description", table);

			request.setAttribute("FIELD_OPTIONS", fieldValues);
		}
		else {
			Long workOrderId = installForm.getWorkOrderID();

			try {
				Properties taskProps = new Properties();
				// Properties.setProperty throws NullPointerException on a null value, so a missing
				// form field ends in the generic task failure message below.
				taskProps.setProperty("InstallFor", installForm.getInstallFor());
				taskProps.setProperty("ScriptName", installForm.getScriptName());
				taskProps.setProperty("ScriptArgs", installForm.getScriptArgs());
				// Only the exact value "User" targets user names; any other value targets
				// workstation names.
				if (installForm.getInstallFor().equals("User")) {
					taskProps.put("UserNames", installForm.getUserNames());
				}
				else {
					taskProps.put("WorkstationNames", installForm.getWorkstationNames());
				}

				Hashtable table = AssetUtil.getInstance().getAllDomains();
				// The domain parameter is a numeric domain id looked up in the id-to-name table;
				// an id that is not in the table gives a null name, which setProperty then
				// rejects.
				String domainName = (String) table.get(new Long(request.getParameter("domain")));
				taskProps.setProperty("Domain", domainName);
				taskProps.setProperty("DCOperation", "RunScript");

				DataObject dataObject = DCUtil.getInstance().addTaskAndInvokeDC(taskProps);

				// The DataObject returned for the new task holds its ExternalTask row, whose
				// TASKID ties the task to this work order through the mapping row persisted with
				// it.
				Row taskRow = dataObject.getRow("ExternalTask");
				Row mapper = new Row("WorkOrderToExternalTasks");
				mapper.set("WORKORDERID", workOrderId);
				mapper.set("TASKID", taskRow.get("TASKID"));

				dataObject.addRow(mapper);

				ResourcesUtil.getInstance().update(dataObject);

				request.setAttribute("operation_success", "Success");

				ResourcesUtil.getInstance().update(dataObject);

				request.setAttribute("operation_success", "Success");

				// generate workorder history

				String invokeMsg = "Menu Invoked is  :" + "<b>" + "Run Script" + "</b>";
				Long technicianID = ServiceDeskUtil.getInstance().getUserId();

				// The history entry is stored in its own DataObject, separate from the task
				// update.
				Row historyRow = new Row("WorkOrderHistory");
				historyRow.set("WORKORDERID", new Long(workOrderId.longValue()));
				historyRow.set("OPERATIONOWNERID", technicianID);
				historyRow.set("OPERATION", "ACTION RESULT");
				historyRow.set("DESCRIPTION", invokeMsg);
				historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));

				DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
				historyDO.addRow(historyRow);
				ResourcesUtil.getInstance().add(historyDO);
			}
			catch (MalformedURLException malEx) {
				request.setAttribute("operation_failed", bnd.getString("sdp.request.dc.task.url.failure"));
			}
			catch (IOException ioEx) {
				request.setAttribute("operation_failed", bnd.getString("sdp.request.dc.task.url.failure"));
			}
			catch (DCException dcEx) {
				String message = dcEx.getMessage();
				int errorCode = dcEx.getErrorCode();
				try {
					// Codes 1004 and 1005 take the exception's attribute value as a message
					// argument, e.g. code 1004 resolves key sdp.dc.errorcode.1004 with that value
					// filled in; other codes use their key alone.
					if (errorCode == 1004 || errorCode == 1005) {
						message = bnd.getString("sdp.dc.errorcode." + errorCode, new Object[] { dcEx.getAttrValue() });
					}
					else {
						message = bnd.getString("sdp.dc.errorcode." + errorCode);
					}
				}
				catch (Exception ex) {
				}
				// If the bundle lookup throws, the raw exception message from the DCException is
				// shown instead.
				request.setAttribute("operation_failed", message);
			}
			catch (Exception ex) {
				request.setAttribute("operation_failed", bnd.getString("sdp.request.dc.task.failure"));
				logger.log(Level.SEVERE, "Error : " + ex.getMessage());
				ex.printStackTrace();
			}
		}
		return mapping.findForward("installForm");
	}
}
