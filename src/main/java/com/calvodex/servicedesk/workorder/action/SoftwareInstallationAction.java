/*
 * Serves the software install/uninstall form on a work order, gated by the InstallAndUnInstall
 * permission. A delete parameter removes a DC collection and replies with a bare Success or
 * Failure Result element. Without a save value the form is reset and FIELD_OPTIONS is filled with
 * lists of installer types, workstations, software, logins, install targets and domains. With save
 * set, task properties come from the form and request, an installer type is derived from
 * DCSoftwareInfo, and a domain is resolved from the user or workstation name. The task is then
 * submitted through addTaskAndInvokeDC and linked to the work order, with a history row. Errors
 * become an operation_failed message, and both form paths forward to installForm.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.DCException;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.FormUtil;
import com.calvodex.servicedesk.workorder.form.SoftwareInstallationForm;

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

public class SoftwareInstallationAction extends Action {
	private static Logger logger = Logger.getLogger(SoftwareInstallationAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "InstallAndUnInstall")) {
			return mapping.findForward("AuthError");
		}
		FormUtil fUtil = FormUtil.getInstance();
		SDResourceBundle bnd = new SDResourceBundle(request);
		SoftwareInstallationForm installForm = (SoftwareInstallationForm) form;
		String save = installForm.getSave();
		String delete = request.getParameter("delete");
		if (delete != null) {
			String collectionId = request.getParameter("collectionId");
			String taskId = request.getParameter("taskId");
			try {
				// A missing or non-numeric taskId fails inside the try and yields the Failure
				// reply.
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
			fieldValues.put("installerType", fUtil.convertToI18NText(bnd, fUtil.getOptionsForField("installertype")));
			
			fieldValues.put("wsNames", fUtil.getlistforSW("SystemInfo", "WORKSTATIONNAME", "WORKSTATIONID"));
			fieldValues.put("swNames", fUtil.getlistforSW("DCSoftwareInfo", "SOFTWARENAME", "SOFTWARETYPE"));
			// The configuration items offered are resolved from the workOrderID parameter and the
			// browser's User-Agent header.
			fieldValues.put("ciforWorkStation", fUtil.ciforWorkOrderID(request.getParameter("workOrderID"), request.getHeader("User-Agent")));
			fieldValues.put("loginNames", fUtil.getlistforSW("AaaLogin", "NAME", "DOMAINNAME"));
			fieldValues.put("installFor", fUtil.convertToI18NText(bnd, fUtil.getOptionsForField("installfor")));
			logger.log(Level.SEVERE, "Error : " + fUtil.getSoftwareList());
			fieldValues.put("softwares", fUtil.getSoftwareList());
			fieldValues.put("domain", ServiceDeskUtil.getAsArrayList(AssetUtil.getInstance().getAllDomains()));
			request.setAttribute("FIELD_OPTIONS", fieldValues);

		} else {
			Long workOrderId = installForm.getWorkOrderID();
			try {
				Properties taskProps = new Properties();
				String packageName = installForm.getPackageName();
				String workstationNameforDC = request.getParameter("workstationNames");
				String isClosed = request.getParameter("isClosed");
				String userNameforDC = request.getParameter("userNames");
				// These come straight from request parameters; since Properties.setProperty throws
				// NullPointerException on null, a missing parameter such as OperationType ends in
				// the generic task failure message.
				taskProps.setProperty("InstallFor", request.getParameter("installFor"));
				taskProps.setProperty("OperationType", request.getParameter("OperationType"));
				taskProps.setProperty("PackageName", request.getParameter("packageName"));
				taskProps.setProperty("Password", installForm.getPassword());

				if (packageName != null) {
					SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("DCSoftwareInfo"));
					sqlImpl.addSelectColumn(Column.getColumn("DCSoftwareInfo", "*"));
					// The package name is matched with LIKE against the software name, so more
					// than one row can match.
					sqlImpl.setCriteria(new Criteria(Column.getColumn("DCSoftwareInfo", "SOFTWARENAME"), packageName, QueryConstants.LIKE, false));
					DataObject softwareObject = DataAccessUtil.getInstance().get(sqlImpl);

					if (softwareObject != null) {
						Iterator iter = softwareObject.getRows("DCSoftwareInfo");

						// Each matching row overwrites InstallerType, so the last row returned
						// wins; SOFTWARETYPE 2 maps to exe and every other value to msi.
						while (iter.hasNext()) {
							Row softwareRow = (Row) iter.next();
							// The Integer is unboxed, so a row with a null SOFTWARETYPE throws
							// NullPointerException here.
							int installerType = (Integer) softwareRow.get("SOFTWARETYPE");
							String installType = "";
							if (installerType == 2) {
								installType = "exe";
							} else {
								installType = "msi";
							}
							taskProps.setProperty("InstallerType", installType);
						}
					}
				}

				// The placeholder DomainName\Administrator, in any letter case, is sent as an
				// empty RunAs; any other value is passed unchanged.
				if (!installForm.getRunAs().equalsIgnoreCase("DomainName\\Administrator")) {
					taskProps.setProperty("RunAs", installForm.getRunAs());
				} else {
					taskProps.setProperty("RunAs", "");
				}

				if (request.getParameter("isScheduled") != null) {
					// Appending "" turns the scheduled time into its string form; ScheduleTime is
					// set only when the isScheduled parameter is present.
					taskProps.setProperty("ScheduleTime", installForm.getScheduledTime() + "");
					taskProps.setProperty("IsScheduled", "On");
				} else {
					taskProps.setProperty("IsScheduled", "Off");
				}

				// The checkbox's presence alone decides the flag, sent as "1" or "0".
				if (request.getParameter("isExcludeRebootServer") != null) {
					taskProps.setProperty("isExcludeRebootServer", "1");
				} else {
					taskProps.setProperty("isExcludeRebootServer", "0");
				}

				// Only the exact value "User" sends user names; anything else sends workstation
				// names.
				if (installForm.getInstallFor().equals("User")) {
					taskProps.put("UserNames", installForm.getUserNames());
				} else {
					taskProps.put("WorkstationNames", installForm.getWorkstationNames());
				}

				AssetUtil.getInstance().getAllDomains();

				// Domain lookup by login name; every matching AaaLogin row overwrites Domain, so
				// the last match decides.
				if (userNameforDC != null) {

					SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("AaaLogin"));
					sqlImpl.addSelectColumn(Column.getColumn("AaaLogin", "*"));
					sqlImpl.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), userNameforDC, QueryConstants.LIKE, false));
					DataObject domainObject = DataAccessUtil.getInstance().get(sqlImpl);

					if (domainObject != null) {
						Iterator iter = domainObject.getRows("AaaLogin");

						while (iter.hasNext()) {
							Row domainRow = (Row) iter.next();
							String domainName = (String) domainRow.get("DOMAINNAME");
							taskProps.setProperty("Domain", domainName);

						}
					}

				}

				// Runs after the user lookup, so when both names are given the workstation's
				// domain replaces the user's.
				if (workstationNameforDC != null) {

					SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("SystemInfo"));
					// The inner join keeps only workstations that have a SystemInfoDomain row,
					// whose DOMAINID is then resolved to a name in DomainInfo.
					sqlImpl.addJoin(new Join("SystemInfo", "SystemInfoDomain", new String[] { "WORKSTATIONID" }, new String[] { "WORKSTATIONID" }, Join.INNER_JOIN));
					sqlImpl.addSelectColumn(Column.getColumn("SystemInfo", "*"));
					sqlImpl.addSelectColumn(Column.getColumn("SystemInfoDomain", "*"));
					sqlImpl.setCriteria(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), workstationNameforDC, QueryConstants.LIKE, false));
					DataObject domainObject = DataAccessUtil.getInstance().get(sqlImpl);

					if (domainObject != null) {
						Iterator iter = domainObject.getRows("SystemInfoDomain");

						while (iter.hasNext()) {
							Row domainRow = (Row) iter.next();
							long domainId = (Long) domainRow.get("DOMAINID");
							SelectQueryImpl query = new SelectQueryImpl(new Table("DomainInfo"));
							query.addSelectColumn(Column.getColumn("DomainInfo", "*"));
							// The domain id is compared as its string form, e.g. id 3 becomes "3".
							query.setCriteria(new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), String.valueOf(domainId), QueryConstants.EQUAL));
							DataObject domainObj = DataAccessUtil.getInstance().get(query);
							if (domainObj != null) {
								Iterator it = domainObj.getRows("DomainInfo");
								while (it.hasNext()) {
									Row domain = (Row) it.next();

									String domainname = (String) domain.get("DOMAINNAME");

									taskProps.setProperty("Domain", domainname);
								}
							}
						}
					}

				}

				DataObject dataObject = DCUtil.getInstance().addTaskAndInvokeDC(taskProps);

				Row taskRow = dataObject.getRow("ExternalTask");
				Row mapper = new Row("WorkOrderToExternalTasks");
				mapper.set("WORKORDERID", workOrderId);
				mapper.set("TASKID", taskRow.get("TASKID"));
				// Only a checkbox value of "on" (any case) marks the mapping IS_CLOSE; otherwise
				// the column is left unset.
				if (isClosed != null && isClosed.equalsIgnoreCase("on")) {

					mapper.set("IS_CLOSE", true);
				}

				dataObject.addRow(mapper);

				// Persists the task data together with the new work-order mapping row in one
				// update.
				ResourcesUtil.getInstance().update(dataObject);

				request.setAttribute("operation_success", "Success");

				// generate workorder history

				String invokeMsg = "Menu Invoked is  :" + "<b>" + "Install/Uninstall Software" + "</b>";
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

			} catch (MalformedURLException malEx) {
				request.setAttribute("operation_failed", bnd.getString("sdp.request.dc.task.url.failure"));
			} catch (IOException ioEx) {
				request.setAttribute("operation_failed", bnd.getString("sdp.request.dc.task.url.failure"));
			} catch (DCException dcEx) {
				String message = dcEx.getMessage();
				int errorCode = dcEx.getErrorCode();
				try {
					// Codes 1004 and 1005 pass the exception's attribute value as a message
					// argument; other codes use their key alone, and a failed lookup keeps the raw
					// exception message.
					if (errorCode == 1004 || errorCode == 1005) {
						message = bnd.getString("sdp.dc.errorcode." + errorCode, new Object[] { dcEx.getAttrValue() });
					} else {
						message = bnd.getString("sdp.dc.errorcode." + errorCode);
					}
				} catch (Exception ex) {
				}
				request.setAttribute("operation_failed", message);
			} catch (Exception ex) {
				request.setAttribute("operation_failed", bnd.getString("sdp.request.dc.task.failure"));
				logger.log(Level.SEVERE, "Error : " + ex.getMessage());
				ex.printStackTrace();
			}
		}
		return mapping.findForward("installForm");
	}
}
