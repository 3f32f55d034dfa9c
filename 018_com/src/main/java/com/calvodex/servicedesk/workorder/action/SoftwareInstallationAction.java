/*
 * Handles software install and uninstall tasks tied to a work order, gated by the
 * InstallAndUnInstall permission. A delete parameter removes a collection and writes a small XML
 * result straight to the response. With no save value the form is reset and its option lists are
 * loaded into FIELD_OPTIONS. With a save value the form fields become task properties that are
 * passed to DCUtil.addTaskAndInvokeDC, and the resulting ExternalTask row is linked to the work
 * order through a WorkOrderToExternalTasks row and persisted. The outcome is reported through the
 * operation_success or operation_failed attributes, and both non-delete paths forward to
 * installForm.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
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
import java.util.LinkedHashMap;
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
    /**
     * Class-wide logger, assigned in the static block at the end of the class.
     */
    private static Logger logger;
    
    public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        // The permission check comes first; denied users get AuthError without any ErrorMsg
        // attribute.
        if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "InstallAndUnInstall")) {
            return mapping.findForward("AuthError");
        }
        final FormUtil fUtil = FormUtil.getInstance();
        final SDResourceBundle bnd = new SDResourceBundle(request);
        final SoftwareInstallationForm installForm = (SoftwareInstallationForm)form;
        final String save = installForm.getSave();
        final String delete = request.getParameter("delete");
        // Delete is checked before save, so a request carrying a delete parameter never reaches
        // the form handling.
        if (delete != null) {
            final String collectionId = request.getParameter("collectionId");
            final String taskId = request.getParameter("taskId");
            try {
                // new Long(taskId) throws for a null or non-numeric taskId, which lands in the
                // same catch and reports Failure.
                DCUtil.getInstance().deleteDCCollection(collectionId, new Long(taskId));
                final PrintWriter out = response.getWriter();
                out.print("<Result>Success</Result>");
                out.close();
                // Returns null because the body is already written, so Struts performs no forward.
                return null;
            }
            catch (final Exception ex) {
                final PrintWriter out = response.getWriter();
                out.print("<Result>Failure</Result>");
                out.close();
                return null;
            }
        }
        if (save == null) {
            // A form with no save value is treated as a fresh load: the form is cleared and
            // dropdown data is prepared.
            installForm.reset();
            final Hashtable fieldValues = new Hashtable();
            // Each option list is passed through the resource bundle so the labels are localized.
            fieldValues.put("installerType", fUtil.convertToI18NText(bnd, fUtil.getOptionsForField("installertype")));
            fieldValues.put("copyOption", fUtil.convertToI18NText(bnd, fUtil.getOptionsForField("copyoption")));
            fieldValues.put("operationType", fUtil.convertToI18NText(bnd, fUtil.getOptionsForField("operationtype")));
            fieldValues.put("installOption", fUtil.convertToI18NText(bnd, fUtil.getOptionsForField("installoption")));
            fieldValues.put("rebootPolicy", fUtil.convertToI18NText(bnd, fUtil.getOptionsForField("rebootpolicy")));
            fieldValues.put("installFor", fUtil.convertToI18NText(bnd, fUtil.getOptionsForField("installfor")));
            fieldValues.put("softwares", fUtil.getSoftwareList());
            fieldValues.put("domain", ServiceDeskUtil.getAsArrayList(AssetUtil.getInstance().getAllDomains()));
            request.setAttribute("FIELD_OPTIONS", fieldValues);
        }
        else {
            final Long workOrderId = installForm.getWorkOrderID();
            try {
                final Properties taskProps = new Properties();
                // Properties.setProperty rejects null values with a NullPointerException, so any
                // empty form field ends in the generic catch with the task failure message.
                taskProps.setProperty("CopyType", installForm.getCopyType());
                taskProps.setProperty("InstallFor", installForm.getInstallFor());
                taskProps.setProperty("InstallOption", installForm.getInstallOption());
                taskProps.setProperty("InstallerType", installForm.getInstallerType());
                taskProps.setProperty("OperationType", installForm.getOperationType());
                taskProps.setProperty("PackageName", installForm.getPackageName());
                taskProps.setProperty("Password", installForm.getPassword());
                taskProps.setProperty("RebootPolicy", installForm.getRebootPolicy());
                taskProps.setProperty("RunAs", installForm.getRunAs());
                // The scheduling and reboot-server flags depend only on whether the checkbox
                // parameter is present, not on its value.
                if (request.getParameter("isScheduled") != null) {
                    taskProps.setProperty("ScheduleTime", installForm.getScheduledTime() + "");
                    taskProps.setProperty("IsScheduled", "On");
                }
                else {
                    taskProps.setProperty("IsScheduled", "Off");
                }
                if (request.getParameter("isExcludeRebootServer") != null) {
                    taskProps.setProperty("isExcludeRebootServer", "1");
                }
                else {
                    taskProps.setProperty("isExcludeRebootServer", "0");
                }
                // UserNames or WorkstationNames is chosen by InstallFor; put is used instead of
                // setProperty, so the value is stored exactly as the form returns it.
                if (installForm.getInstallFor().equals("User")) {
                    taskProps.put("UserNames", installForm.getUserNames());
                }
                else {
                    taskProps.put("WorkstationNames", installForm.getWorkstationNames());
                }
                final Hashtable table = AssetUtil.getInstance().getAllDomains();
                // The domain parameter is parsed as a Long key into the domain table, e.g.
                // domain=3 looks up 3L; a missing key yields null, and setProperty then throws
                // into the generic catch.
                final String domainName = (String)table.get(new Long(request.getParameter("domain")));
                taskProps.setProperty("Domain", domainName);
                // The returned data object must hold an ExternalTask row, whose TASKID is copied
                // into the mapping row that links it to the work order.
                final DataObject dataObject = DCUtil.getInstance().addTaskAndInvokeDC(taskProps);
                final Row taskRow = dataObject.getRow("ExternalTask");
                final Row mapper = new Row("WorkOrderToExternalTasks");
                mapper.set("WORKORDERID", workOrderId);
                mapper.set("TASKID", taskRow.get("TASKID"));
                dataObject.addRow(mapper);
                // The mapping row is added to the returned object and the object is written with a
                // single update.
                ResourcesUtil.getInstance().getPersistenceRemote().update(dataObject);
                request.setAttribute("operation_success", "Success");
            }
            catch (final MalformedURLException malEx) {
                request.setAttribute("operation_failed", bnd.getString("sdp.request.dc.task.url.failure"));
            }
            catch (final IOException ioEx) {
                request.setAttribute("operation_failed", bnd.getString("sdp.request.dc.task.url.failure"));
            }
            catch (final DCException dcEx) {
                // The raw exception message stays as the fallback when the bundle lookup below
                // fails.
                String message = dcEx.getMessage();
                final int errorCode = dcEx.getErrorCode();
                try {
                    // The bundle key is built from the error code, e.g. 1002 gives
                    // sdp.dc.errorcode.1002; codes 1004 and 1005 also fill in the exception's
                    // attribute value as a parameter.
                    if (errorCode != 1004 && errorCode != 1005) {
                        message = bnd.getString("sdp.dc.errorcode." + errorCode);
                    }
                    else {
                        message = bnd.getString("sdp.dc.errorcode." + errorCode, new Object[] { dcEx.getAttrValue() });
                    }
                }
                catch (final Exception ex) {}
                request.setAttribute("operation_failed", message);
            }
            catch (final Exception ex) {
                // Any other failure gets a generic message and is logged at SEVERE.
                request.setAttribute("operation_failed", bnd.getString("sdp.request.dc.task.failure"));
                SoftwareInstallationAction.logger.log(Level.SEVERE, "Error : " + ex.getMessage());
                ex.printStackTrace();
            }
        }
        // Both the form load and the save outcome return to the install form page.
        return mapping.findForward("installForm");
    }
    
    private String constructSoftwareInfo() throws Exception {
        final StringBuffer buffer = new StringBuffer();
        final LinkedHashMap softwares = FormUtil.getInstance().getSoftwareList();
        final Iterator iter = softwares.keySet().iterator();
        while (iter.hasNext()) {
            final String key = (String)iter.next();
            buffer.append("<div id='softwarenames'");
            buffer.append(" installertype='");
            buffer.append(softwares.get(key));
            buffer.append("' class='hide'>");
            buffer.append(key);
            buffer.append("</div>");
        }
        return buffer.toString();
    }
    
    static {
        SoftwareInstallationAction.logger = Logger.getLogger(SoftwareInstallationAction.class.getName());
    }
}
