/*
 * Handles an admin page for stored request records in SWorkOrder that are turned into live
 * requests by a calendar or periodic schedule. execute checks licensing and template access, then
 * routes either by the save field or by mode to save, delete, edit, execute or add. Unless it
 * returns early, it then puts list data, the form and the view name on the request before
 * forwarding to scheduleReqPage. Saving writes the record through saveRequestDetails;
 * deleteExistingCalendarSchedules then clears the old schedule, and a new periodic or calendar
 * schedule is created and linked back through SReqTask_Input by saveSReqSchedule. Editing reads
 * the record and its schedule back into ScheduleRequestForm through getRequestDetails and
 * getScheduleDetails. The static set*Details readers share the resBndl bundle that execute caches.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.HdAdminUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.setup.form.ScheduleRequestForm;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * woUtil is set at the start of every execute and read later by getRequestDetails for approvers.
 * resBndl is static and shared by every call, including the public static readers that take only a
 * form and a DataObject.
 */
public class ScheduleRequestAction extends Action {

    private static Logger logger = Logger.getLogger(ScheduleRequestAction.class.getName());
    /**
     * Reassigned from WorkOrderUtil.getInstance() at the top of each execute. getRequestDetails
     * reads it for stored approvers, so that method relies on execute having run first on this
     * instance.
     */
    private WorkOrderUtil woUtil = null;
    /**
     * Filled once from the bundle of whichever request first reaches execute, and never refreshed
     * afterwards. It supplies the license, privilege and schedule error texts, and the static
     * set*Details methods depend on it being set before they fail.
     */
    private static ResourceBundle resBndl = null;

    /**
     * Flow: license gate, shared dropdown lists, resolve the scheduled record id, validate the
     * chosen template, then either save (POST only) or act on mode. Every path that does not
     * return early ends by filling the schedule lists, the optional add view, the form and the
     * list view before forwarding to scheduleReqPage.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // The whole screen is refused with AuthError when the ScheduleRequest module is not
        // licensed, before any other work is done.
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ScheduleRequest")) {
            request.setAttribute("ErrorMsg", "Under-licensed to perform this operation");
            return mapping.findForward("AuthError");
        }
        logger.log(Level.INFO, "Inside ScheduleRequestAction ......... ");
        // Only the first call loads the bundle; the tab name below is read fresh from the current
        // request's bundle instead.
        if (resBndl == null) {
            resBndl = ResourcesUtil.getInstance().getResourceBundle(request);
        }
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        ScheduleRequestForm ssf = (ScheduleRequestForm) form;
        woUtil = WorkOrderUtil.getInstance();
        HdServiceDeskUtil.getInstance().getLoggedInUserID(request);
        // The template, priority and priority-matrix maps are put on the request as lists under
        // the named attributes for the page's dropdowns. This happens before any branching, so the
        // lists are also there on the error returns below.
        HdServiceDeskUtil.getAsArrayList(woUtil.templateDefinition(), request, "templateArrayList");
        HdServiceDeskUtil.getAsArrayList(woUtil.priorityDefinition(), request, "priorityArrayList");
        HdServiceDeskUtil.getAsArrayList(woUtil.getPriorityMatrix(), request, "priMatrixArrayList");
       // With sites enabled, the site list is limited to the logged-in technician's sites and gets
       // an extra default entry keyed 0L. saveRequestDetails later treats the value 0 as no site.
       if(HdServiceDeskUtil.getInstance().isSiteEnabled()){
            request.setAttribute("ShowSite","true");

            Long loggedUserID = HdServiceDeskUtil.getInstance().getUserId();
            Map sites=HdServiceDeskUtil.getInstance().getTechnicianSites(loggedUserID);
            HdServiceDeskUtil.getAsArrayListWithDefault(sites,request,"siteArrayList",Long.valueOf(0L));
        }

        // Active services are listed on every path. The same map is used later in add mode to look
        // up the name of the template's service.
        HdServiceDeskUtil.getAsArrayList(ServiceCatalogUtil.getInstance().getActiveServiceMap(), request, "serviceArrayList");
        String reqTemplate = (ssf.getReqTemplate());
        Long reqTemplateID = null;
        Long sReqID = null;
        // Stays -1 when the chosen template has no parent service. It is then used as the lookup
        // key for the service name and stored on the form as the request service id.
        Long serviceID = -1L;
        boolean isCatalogTemplate = false;
        // Defaults to the list view. Only a successful edit and add mode switch it to another
        // view.
        String divToShow = "listView";
        String save = ssf.getSave();
        String sReqIDStr = request.getParameter("id");
        String mode = request.getParameter("mode");

        logger.log(Level.FINE," divToShow {0}",divToShow);
        logger.log(Level.FINE," save {0}",save);
        logger.log(Level.FINE," sReqIDStr {0}",sReqIDStr);
        logger.log(Level.FINE," mode {0}",mode);

        // The id query parameter wins over the form's sreqID, and a blank form value leaves sReqID
        // null. A non-numeric id throws here, before the try below, so it does not produce the
        // invalid-template message.
        if (sReqIDStr != null) {
            sReqID = Long.valueOf(sReqIDStr);
        }
        else if(ssf.getSreqID() != null && !"".equals(ssf.getSreqID().trim()))
        {
            sReqID = Long.valueOf(ssf.getSreqID());
        }
        request.setAttribute("scheduleRequest", "true");
        try
        {
            // Template checks run only when the form names a template. Any exception in this
            // block, including a non-numeric template value, is caught below and answered with the
            // invalid-template message.
            if (reqTemplate != null) {
                reqTemplateID = new Long(reqTemplate);
                isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(reqTemplateID);
                // A catalog template also needs the ServiceCatalog module and the
                // IS_SREQ_PMTASK_ENABLED flag. Otherwise the thrown exception lands in the catch
                // below, so the user sees the invalid-template message and the license text
                // reaches only the log.
                if (isCatalogTemplate && (!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") || !ServiceDeskUtil.IS_SREQ_PMTASK_ENABLED)) {
                    logger.log(Level.SEVERE, "The Service Catalog module is not enabled due to licensing.");
                    throw new ServiceDeskException(resBndl.getString("sdp.servicecatalog.license.error"));
                }
                // When the template belongs to a service, that service id replaces the -1 default
                // used by add mode.
                Long parentServiceId = WOTemplateUtil.getInstance().getParentService(reqTemplateID);
                if (parentServiceId != null) {
                    serviceID = parentServiceId;
                }

                // When the template is not available to this user, access is still granted to MSP
                // licenses where the user has the HelpdeskConfig role. Everyone else may only
                // re-save an existing record that already uses this same template.
                if (ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(reqTemplateID) == false)
                {
                    ServiceDeskUtil.getInstance();
                    if (!ServiceDeskUtil.isMSPLicense() || !ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig"))
                    {
                        // Viewing or starting a new record with an unavailable template is refused
                        // here. Getting past this check needs both a record id and a non-empty
                        // save value.
                        if (sReqID == null || save==null || save.equals(""))
                        {
                            logger.log(Level.SEVERE, "User doesn't have suffiecient privilege");
                            throw new ServiceDeskException(resBndl.getString("sdp.common.noprivilege"));
                        }
                        // checkTemplateModified returns true only when the stored record already
                        // has this template id. An attempt to switch a record to an unavailable
                        // template is therefore refused here.
                        if(!checkTemplateModified(sReqID,reqTemplateID))
                        {
                            logger.log(Level.SEVERE, "User doesn't have suffiecient privilege");
                            throw new ServiceDeskException(resBndl.getString("sdp.common.noprivilege"));
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // Error path: the list view, the form and a failure message are set and the page is
            // forwarded at once, skipping save and mode handling entirely.
            HdAdminUtil.getInstance().setCVToRequest("sRequest", request);
            request.setAttribute("WOForm", ssf);
            request.setAttribute("divToShow", divToShow);
            HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.srequest.invalid.template"), false);
            logger.log(Level.SEVERE, "Invalid Template id was given.", ex);
            return mapping.findForward("scheduleReqPage");
        }

        // A non-empty save value means a form submission. It takes priority over mode, so mode is
        // ignored on a save.
        if (save != null && !save.equals("")) {
            // Saves are accepted only over POST. Any other method is sent to AuthError without
            // writing anything.
            if (!"POST".equalsIgnoreCase(request.getMethod()))
            {
                return mapping.findForward("AuthError");
            }
            saveDetails(form, request);
        }
        else if (sReqID != null && mode != null)
        {
            // The id parameter is copied to the form because getRequestDetails and
            // getScheduleDetails read the id from the form, not from the request.
            ssf.setSreqID(sReqIDStr);
            // Rejects ids with no SWorkOrder row before any delete, edit or execute. While the
            // ServiceCatalog module is off, catalog-based records are rejected as well.
            if (!isValidScheduleRequest(sReqID)) {
                HdAdminUtil.getInstance().setCVToRequest("sRequest", request);
                request.setAttribute("WOForm", ssf);
                request.setAttribute("divToShow", divToShow);
                HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.invalid.pmtask"), false);
                return mapping.findForward("scheduleReqPage");

            }

            // Mode values are compared case-sensitively. Any value other than delete, edit or
            // execute does nothing here and the list view is shown.
            if (mode.equals("delete"))
            {
                logger.log(Level.INFO," Delete Scheduled Request");
                // Matches the SWorkOrder row by WORKORDERID; the delete call below removes it only
                // after the schedules are gone.
                Criteria criteria = new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), sReqID, 0);
                try {
                    // Schedules are removed first, while the SReqTask_Input link that
                    // deleteExistingCalendarSchedules queries still points at this record id.
                    deleteExistingCalendarSchedules(sReqID);
                    ResourcesUtil.getInstance().delete(criteria);
                    HdServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.delete.success.msg"), sReqID.toString()));
                    HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Preventive Task", "Preventive Maintenance Task Id : \"" + sReqID + "\" deleted.", "", 2, 3);
                }
                catch (Exception ex) {
                    HdServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.delete.failure"), sReqID.toString()), true);
                    HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Preventive Task", "Error while trying to delete scheduled request." , ex.toString(), 1, 3);
                    logger.log(Level.SEVERE, "Exception occured while trying to delete Scheduled Request ", ex);
                }
            }
            else if (mode.equals("edit"))
            {
                logger.log(Level.INFO," Edit Scheduled Request");
                try {
                    // Edit loads the record fields and then its schedule into the form. detView is
                    // set only if both succeed, so a failure leaves the list view with a failure
                    // message.
                    getRequestDetails(form, request);
                    getScheduleDetails(form, request);
                    divToShow = "detView";
                }
                catch (Exception ex) {
                    HdServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.edit.failure"), sReqID.toString()), true);
                    logger.log(Level.SEVERE, "Unable to fetch schedule ", ex);
                }
            }
            else if (mode.equals("execute"))
            {
                logger.log(Level.INFO," Create Request from Scheduled Request");
                try {
                    // Creates a live request from this record right away, independent of its
                    // schedule. The new request id goes into the success message and the system
                    // log.
                    Long woID = woUtil.createReqFromSReq(sReqID,request);
                    logger.log(Level.INFO," Created Request ID :: {0}",woID);
                    HdServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.execute.success.msg"), woID.toString(), sReqID.toString()));
                    HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Preventive Maintenance Task", "Request Id: \"" + woID + "\" is created from Preventive Maintenance Task.", "", 2, 4);


                }
                catch (SDPAPIException exception) {
                    // API failures carry a JSON details object whose message, and field when
                    // present, replace the generic failure text. For example, message "Invalid
                    // value" with field "subject" becomes both parts HTML-encoded and joined as
                    // "Invalid value : subject".
                    int errorCode = exception.getErrorCode();
                    JSONObject exceptionJson = (JSONObject) exception.getDetails();
                    String failureMessage = exceptionJson.optString("message");
                    String failureField = exceptionJson.optString("field");
                    String exceptionMsg = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.execute.failure"), sReqID.toString());
                    String sysMessage = "";

                    String loggedInUserName = ServiceDeskUtil.getInstance().getUserNameFromAPIContext();
                    if (failureMessage != null) {
                        exceptionMsg = failureMessage;
                        if (failureField != null && !"".equals(failureField))
                        {
                            exceptionMsg = XSSEncoder.getInstance().encodeHTML(exceptionMsg)+" : " +XSSEncoder.getInstance().encodeHTML(failureField);
                        }
                        sysMessage = "Adding Request via PM task by User : " + loggedInUserName + " is Denied by System. Reason : " + exceptionMsg;
                    }
                    // Error code 4510 and the lifecycle negate code change only the prefix of the
                    // system log text. The user still sees exceptionMsg.
                    if(errorCode == 4510 ||  errorCode == APICodes.CodeEnum.LIFE_CYCLE_NEGATE.getCode())
                    {
                        sysMessage = "Negate action : Adding Request via PM task by User : " + loggedInUserName + " is Denied by System. Reason : " + exceptionMsg;
                    }
                    logger.log(Level.INFO, sysMessage);
                    ServiceDeskUtil.getInstance().populateSystemLog("Request", "", sysMessage, exceptionMsg, 1, 1);
                    HdServiceDeskUtil.addFailureMessage(request,exceptionMsg,false);
                }
                catch (ServiceDeskException exception) {
                    // Each known error code maps to its own bundle message. Any other code adds no
                    // message and nothing is logged, so the page shows only the list.
                    int errorCode = exception.getErrorCode();
                    if (errorCode == 10003) {
                        HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.execute.failure.inactive.template"), false);
                    } else if (errorCode == 10002) {
                        HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.execute.failure.inactive.service"), false);
                    }else if (errorCode == 10004) {
                        HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.execute.failure.disabled.template"), false);
                    }else if (errorCode == 10005) {
                        HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("request.requester.inactive"), false);
                    }
                }
                catch (Exception ex) {
                    // Any other failure shows the generic execute-failure message with the record
                    // id and logs the exception.
                    HdServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.execute.failure"), sReqID.toString()), true);
                    logger.log(Level.SEVERE, "Unable to fetch schedule ", ex);
                }
            }
        }
        // Both run on every path that reaches here. The first adds a select-CI placeholder list;
        // the second adds the month, day, hour and minute choices for the schedule widgets.
        setRequestFormValues(ssf,request);
        setScheduleFormValues(request);

        // Add mode without a template shows the template picker. With a template it prepares a
        // blank detail view based on that template.
        if ("add".equals(mode)) {

            if (reqTemplateID == null) {
                divToShow = "selectTemplate";
            }
            else {
                divToShow = "detView";
                // New schedules start enabled. Requester id and name are cleared so no earlier
                // form values carry into the new record.
                ssf.setEnableSchedule("on");
                ssf.setReqTemplate(reqTemplate);
                ssf.setTemplateName(WOTemplateUtil.getInstance().getTemplateName(reqTemplateID));
                ssf.setReqID("");
                ssf.setReqName("");
                request.setAttribute("reqTemplate", reqTemplate);
                request.setAttribute("serviceName", ServiceCatalogUtil.getInstance().getActiveServiceMap().get(serviceID));
                ssf.setRequestServiceId(serviceID);
                ArrayList fieldDetails;
                // Catalog templates also need approvers, resources, stage-one approvers, optional
                // cost details and SLA choices. Both branches then produce the field list used to
                // prefill the form.
                if (isCatalogTemplate) {
                    Map serviceApproverList = ServiceTemplateUtil.getInstance().getServiceApproverDetails();
                    request.setAttribute("ServiceApprovers", serviceApproverList);
                    request.setAttribute("isCatalogTemplate", "true");
                    request.setAttribute("templateName", WOTemplateUtil.getInstance().getTemplateName(reqTemplateID));
                    request.setAttribute("resourceView", ServiceCatalogUtil.getInstance().getResourceViewTypeForTemplate(reqTemplateID));
                    JSONObject catResJson = ServiceCatalogUtil.getInstance().getWorkOrderResources(reqTemplateID, null, false);
                    if (catResJson != null) {
                        request.setAttribute("SERVICE_RESOURCES", catResJson);
                    }
                    // For a new record the stage-one approvers come straight from the template's
                    // service, since no stored approvers exist yet.
                    List stageOneApproverList = ServiceTemplateUtil.getInstance().getApproversForService(reqTemplateID, 1);
                    request.setAttribute("stageOneApproverList", stageOneApproverList);
                    if (ServiceTemplateUtil.getInstance().isUserAllowedToViewCost(null)) {
                        request.setAttribute("templateCostInfo", ServiceTemplateUtil.getInstance().getTemplateCostDetails(reqTemplateID));
                    }
                    // No current SLA is passed because a new record has none; the current user's
                    // id is used for the SLA scope.
                    setServiceSLAAttributes(reqTemplateID, null, ServiceDeskUtil.getInstance().getUserId(), request);
                    fieldDetails = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(request, reqTemplate, "Technician", null, null, null);
                } else {
                    fieldDetails = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(request, reqTemplate, "Technician", null, null, null);
                }

                request.setAttribute("fieldDetails", fieldDetails);
                // selectAll is true and no record id is passed, so every template task is offered
                // pre-selected.
                setTemplateTasks(reqTemplate, true, null, request);
                WOTemplateUtil.getInstance().setWorkorderFormValues(ssf, fieldDetails);
            }
        }

        request.setAttribute("WOForm", ssf);
        request.setAttribute("divToShow", divToShow);
        // Filling the list view's data can fail on its own. A failure only adds a failure message,
        // and the page is still forwarded.
        try {
            HdAdminUtil.getInstance().setCVToRequest("sRequest", request);
        }
        catch (Exception dae) {
            HdServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listview.failure"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")), true);
            logger.log(Level.SEVERE, " Exception while trying to get the rule's List.", dae);

        }

        return (mapping.findForward("scheduleReqPage"));
    }

    /**
     * Puts a one-entry map, key 0 with the select-CI label, on the request as wsArrayList.
     * Failures are printed and the page goes on without it.
     */
    private void setRequestFormValues(ScheduleRequestForm f, HttpServletRequest request)
    {
        try
        {

            Hashtable wsHash = new Hashtable();
            wsHash.put(new Integer(0), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.helpdesk.common.select.ci") );
            HdServiceDeskUtil.getAsArrayList(wsHash,request,"wsArrayList");
        }
        catch(Exception  e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Publishes the schedule pickers' labels and values as parallel arrays. Any failure to read a
     * bundle key is printed and leaves the later attributes unset.
     */
    private void setScheduleFormValues(HttpServletRequest request) {
        try {
            String jan = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.month.jan");
            String feb = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.month.feb");
            String mar = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.month.mar");
            String apr = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.month.apr");
            String may = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.month.may");
            String jun = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.month.jun");
            String jul = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.month.jul");
            String aug = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.month.aug");
            String sep = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.month.sep");
            String oct = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.month.oct");
            String nov = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.month.nov");
            String dec = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.month.dec");
            String allMonths[] = {jan, feb, mar, apr, may, jun, jul, aug, sep, oct, nov, dec};
            request.setAttribute("allMonths", allMonths);
            // Month values are zero-based: index 0 pairs with the January label and 11 with
            // December. getDateInReqFormat adds one to this numbering, and setMonthlyDetails reads
            // it back from MONTH_OF_YEAR.
            String monthsVals[] = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11"};
            request.setAttribute("monthsVals", monthsVals);
            String sun = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.sun");
            String mon = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.mon");
            String tue = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.tue");
            String wed = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.wed");
            String thu = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.thu");
            String fri = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.fri");
            String sat = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.sat");
            String allDays[] = {sun, mon, tue, wed, thu, fri, sat};
            request.setAttribute("allDays", allDays);
            // Day keys run 1 to 7 starting with Sunday, the same values as daysVals below.
            Hashtable hash = new Hashtable();
            hash.put("1", sun);
            hash.put("2", mon);
            hash.put("3", tue);
            hash.put("4", wed);
            hash.put("5", thu);
            hash.put("6", fri);
            hash.put("7", sat);
            HdServiceDeskUtil.getAsArrayList(hash, request, "daysArrayList");
            String daysVals[] = {"1", "2", "3", "4", "5", "6", "7"};
            request.setAttribute("daysVals", daysVals);
            // Hours are offered 0 to 23, and minutes only on quarter hours. A stored time that
            // reads back with, say, 10 minutes therefore has no matching choice in this list.
            String allHours[] = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};
            String allMinutes[] = {"00", "15", "30", "45"};
            request.setAttribute("allHours", allHours);
            request.setAttribute("allMinutes", allMinutes);

        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Loads the stored record with getSReqSelectQuery and copies its fields, requester details,
     * template, tasks and attachments onto the form and request. For catalog templates it also
     * sets resources, approvers and SLA choices. Throws when the form id is not numeric.
     */
    protected void getRequestDetails(ActionForm form, HttpServletRequest request) throws Exception {

        logger.log(Level.INFO," Inside getRequestDetails");
        ScheduleRequestForm ssf = (ScheduleRequestForm) form;
        String sReqIDStr = ssf.getSreqID();
        // The record id comes from the form, which execute filled from the id parameter before
        // calling this.
        Long sReqID = new Long(sReqIDStr);
        request.setAttribute("woID",sReqID);
        String reqTemplate = ssf.getReqTemplate();

        SelectQuery sql = getSReqSelectQuery(sReqID);
        Long reqTemplateID = null;
        Long reqID = null;
        boolean isCatalog = false;
        Long serviceID = null;
        Long serviceSLAId = null;

        DataObject sReqDO = DataAccessUtil.getInstance().get(sql);
        logger.log(Level.FINE," Scheduled Request DataObject :: {0}", sReqDO);
        // When either table is missing, nothing is copied. The catalog block below still runs with
        // isCatalog false, so only the template name and attachments are set.
        if (sReqDO.containsTable("SWorkOrder") && sReqDO.containsTable("SWorkOrderStates")) {
            Row sWORow = sReqDO.getFirstRow("SWorkOrder");
            Row sWOSRow = sReqDO.getFirstRow("SWorkOrderStates");

            reqID = (Long) sWORow.get("REQUESTERID");
            String title = (String) sWORow.get("TITLE");
            String description = (String) sWORow.get("DESCRIPTION");
            Long createdTime = ((Long) sWORow.get("CREATEDTIME")).longValue();

            // A template on the form overrides the stored one and marks its tasks selected when
            // the record has no mapped tasks. Otherwise the stored template is used, and without
            // mapped tasks every task is left unselected.
            if (reqTemplate != null && !"".equals(reqTemplate)) {
                reqTemplateID = new Long(reqTemplate);
                setTemplateTasks(reqTemplateID.toString(), true, sReqID.toString(), request);
            }
            else {
                reqTemplateID = (Long) sWORow.get("TEMPLATEID");
                setTemplateTasks(reqTemplateID.toString(), false, sReqID.toString(), request);
            }
            // Templates without a parent service get -1, which is also the key used to look up the
            // service name further down.
            serviceID = WOTemplateUtil.getInstance().getParentService(reqTemplateID);
            if (serviceID == null) {
                serviceID = -1L;
            }
            isCatalog = ServiceCatalogUtil.getInstance().isCatalogTemplate(reqTemplateID);
            ssf.setRequestServiceId(serviceID);
            ArrayList fieldDetails;
            if (isCatalog) {
                fieldDetails = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(request, reqTemplateID, "Technician", null, null, null);
            } else {
                fieldDetails = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(request, reqTemplateID, "Technician", null, null, null);
            }
            // Field values are read from the already loaded DataObject, keyed by each field's form
            // name, and copied onto the form.
            HashMap fieldValues = setSWorkOrderValues(fieldDetails, sReqID.toString(), sReqDO);
            WOTemplateUtil.getInstance().setWorkorderFormValues(ssf, fieldValues);
            request.setAttribute("fieldDetails", fieldDetails);

            // setMSPSReqFormValues is empty here, so this call has an effect only when overridden.
            if (ServiceDeskUtil.isMSPOrSCP()) {
                setMSPSReqFormValues(ssf, sReqDO);
            }

            ssf.setReqTemplate(reqTemplateID.toString());
            ssf.setTemplateName(WOTemplateUtil.getInstance().getTemplateName(reqTemplateID));
            request.setAttribute("serviceName", ServiceCatalogUtil.getInstance().getServiceMap().get(serviceID));
            ssf.setReqID(reqID.toString());
            String reqName = HdServiceDeskUtil.getInstance().getUserName(reqID);
            ssf.setReqName(reqName);
            ssf.setLocation(HdServiceDeskUtil.getInstance().getUserDeptName(reqID));
            ssf.setContactNumber(HdServiceDeskUtil.getInstance().getUserContactNumber(reqID));
            ssf.setEmail(HdServiceDeskUtil.getInstance().getUserEMailID(reqID));
            ssf.setJobTitle(HdServiceDeskUtil.getInstance().getUserJobTitle(reqID));
            // Creation time is shown in the dd MMM yyyy, HH:mm:ss pattern. The editor shown is the
            // one stored on SWorkOrderStates.
            ssf.setCreatedTime(DateTime.longdateToString(createdTime, "dd MMM yyyy, HH:mm:ss"));
            ssf.setTitle(title);
            request.setAttribute("ScheduleName", title);
            ssf.setDescription(description);
            Long editor = (Long) sWOSRow.get("EDITORID");
            String editorName = HdServiceDeskUtil.getInstance().getUserName(editor);
            ssf.setEditorName(editorName);

            serviceSLAId = (Long) sWORow.get("SERVICESLA_ASSOCIATION");
        }

        // The catalog block reads reqTemplateID, sReqID, reqID and serviceSLAId as set above.
        if (isCatalog) {
            request.setAttribute("isCatalogTemplate", "true");
            request.setAttribute("resourceView", ServiceCatalogUtil.getInstance().getResourceViewTypeForTemplate(reqTemplateID));
            JSONObject catResJson = ServiceCatalogUtil.getInstance().getWorkOrderResources(reqTemplateID, sReqID, false, true);
            if (catResJson != null) {
                request.setAttribute("SERVICE_RESOURCES", catResJson);
            }
            Map serviceApproverList = ServiceTemplateUtil.getInstance().getServiceApproverDetails();
            request.setAttribute("ServiceApprovers", serviceApproverList);
            if (ServiceTemplateUtil.getInstance().isUserAllowedToViewCost(null)) {
                request.setAttribute("templateCostInfo", ServiceTemplateUtil.getInstance().getTemplateCostDetails(reqTemplateID)); //For Displaying Template Cost Details to technician.
            }
            // Approvers stored for this record win. Only when null is returned does the template's
            // stage-one list fill in.
            List stageOneApproverList = woUtil.getApproversForScheduleRequest(sReqID);
            if (stageOneApproverList == null) {
                stageOneApproverList = ServiceTemplateUtil.getInstance().getApproversForService(reqTemplateID, 1);
            }
            request.setAttribute("stageOneApproverList", stageOneApproverList);


            // MSP licenses call the overload that also receives the form, which here just forwards
            // to the four-argument version.
            if(ServiceDeskUtil.isMSPLicense())
            {
                setServiceSLAAttributes(reqTemplateID, serviceSLAId, reqID, request, ssf);
            }
            else
            {
                setServiceSLAAttributes(reqTemplateID, serviceSLAId, reqID, request);
            }
        }

        request.setAttribute("templateName",ssf.getTemplateName());
        // Attachments are read under the SRequest module key with the record id, the same key
        // saveRequestDetails uses when adding them.
        Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("SRequest", sReqID);
        request.setAttribute("attDetails", attDetails);
    }

    /**
     * Runs two queries. A small one reads IS_CATALOG_TEMPLATE and SERVICEID for the record, and
     * its answer decides which tables the returned query joins. The returned query itself is not
     * executed here.
     */
    protected SelectQueryImpl getSReqSelectQuery(Long sReqID) throws Exception
    {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SWorkOrder"));
        sql.addSelectColumn(Column.getColumn("SWorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("SWorkOrder", "SERVICEID"));
        sql.addSelectColumn(Column.getColumn("SWorkOrder", "IS_CATALOG_TEMPLATE"));
        Criteria woCR = new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), sReqID, 0);
        sql.setCriteria(woCR);
        DataObject woDO = ResourcesUtil.getInstance().get(sql);
        Boolean isSCatalogTemplate = (Boolean) woDO.getFirstValue("SWorkOrder", "IS_CATALOG_TEMPLATE");
        // The full query joins SWorkOrderStates, the dynamic field tables, and the CI and space
        // mappings on WORKORDERID. Each returned table then shows up in the DataObject that
        // callers test with containsTable.
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SWorkOrder"));
        sq.addSelectColumn(Column.getColumn("SWorkOrder", "*"));
        sq.addSelectColumn(Column.getColumn("SWorkOrderStates", "*"));
        sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Fields"), "*"));
        sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Multi_Fields"), "*"));
        sq.setCriteria(new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), sReqID, 0));

        String[] sworkorderPK = {"WORKORDERID"};
        String[] sworkorderStatesPK = {"WORKORDERID"};
        Join j1 = new Join("SWorkOrder", "SWorkOrderStates", sworkorderPK, sworkorderStatesPK, 2);
        sq.addJoin(j1);

        String[] sworkorderFieldsPK = {"WORKORDERID"};
        Join j2 = new Join("SWorkOrder", MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Fields"), sworkorderPK, sworkorderFieldsPK, 1);
        sq.addJoin(j2);

        String[] sworkorderToCIPK = {"WORKORDERID"};
        Join j3 = new Join("SWorkOrder", "SWorkOrderToCI", sworkorderPK, sworkorderToCIPK, 1);
        sq.addJoin(j3);
        sq.addSelectColumn(Column.getColumn("SWorkOrderToCI", "*"));

        String[] sworkorderMultiFieldsPK = {"WORKORDERID"};
        Join j4 = new Join("SWorkOrder", MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Multi_Fields"), sworkorderPK, sworkorderMultiFieldsPK, 1);
        sq.addJoin(j4);

        String[] sworkorderToSpacePK = {"WORKORDERID"};
        Join j5 = new Join("SWorkOrder", "SpaceToMaintenanceMapping", sworkorderPK, sworkorderToSpacePK, 1);
        sq.addJoin(j5);
        sq.addSelectColumn(Column.getColumn("SpaceToMaintenanceMapping", "*"));

        // Catalog records also join the shared catalog field table and the per-service PM task
        // table named by the record's SERVICEID. They also join the SWO_Resources rows keyed by
        // WOID and their answers in SResourcesQAMapping keyed by the resource UID.
        if (isSCatalogTemplate)
        {
            sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("SServiceCatalog_Fields"), "*"));
            String[] serviceCatalogFieldsPK = {"WORKORDERID"};
            Join serviceCatelogFieldsJoin = new Join("SWorkOrder", MDHSettings.getInstance().getDynamicTableName("SServiceCatalog_Fields"), sworkorderPK, serviceCatalogFieldsPK, 1);
            sq.addJoin(serviceCatelogFieldsJoin);

            String[] serviceCategoryFieldsPK = {"WORKORDERID"};
            String serviceCategoryFieldsTable = ServiceCatalogUtil.getInstance().getServicePMTaskTable((Long) woDO.getFirstValue("SWorkOrder", "SERVICEID"));
            sq.addSelectColumn(Column.getColumn(serviceCategoryFieldsTable, "*"));
            Join serviceCategoryFiedsJoin = new Join("SWorkOrder", serviceCategoryFieldsTable, sworkorderPK, serviceCategoryFieldsPK, 1);
            sq.addJoin(serviceCategoryFiedsJoin);
            String[] swo_ResourcesPK = {"WOID"};
            Join joinResources = new Join("SWorkOrder", "SWO_Resources", sworkorderPK, swo_ResourcesPK, 1);
            sq.addJoin(joinResources);
            sq.addSelectColumn(Column.getColumn("SWO_Resources", "*"));

            String[] swoResourcesPK = {"UID"};
            String[] swoResourceQAMappingPK = {"MAPPINGID"};
            Join joinAnswersTable = new Join("SWO_Resources", "SResourcesQAMapping", swoResourcesPK, swoResourceQAMappingPK, 1);
            sq.addJoin(joinAnswersTable);

            sq.addSelectColumn(Column.getColumn("SResourcesQAMapping", "*"));
        }
        logger.log(Level.FINE," Scheduled Request SelectQueryImpl :: {0}",sq);
        return sq;
    }

    /**
     * Builds the schedule name from the form id and resets the type to Once, then lets the
     * calendar and periodic readers overwrite it. Because the periodic reader runs last, a
     * Periodic row decides the type when both exist.
     */
    private void getScheduleDetails(ActionForm form, HttpServletRequest request) throws Exception {

        logger.log(Level.INFO," Inside getScheduleDetails");
        ScheduleRequestForm ssf = (ScheduleRequestForm) form;
        String sReqIDStr = ssf.getSreqID();
        // Example: record 42 gives "ScheduledRequest42", the same name saveDetails uses when it
        // creates the schedule.
        String scheduleName = "ScheduledRequest" + sReqIDStr;
        ssf.setScheduleType("Once");
        getCalendarDetails(scheduleName, form, request);
        getPeriodicDetails(scheduleName, form, request);
    }

    /**
     * Reads the Periodic row for the schedule name, if any, and fills the enabled flag, the
     * Periodic type and the interval. Any failure is logged and leaves the form as it was at that
     * point.
     */
    private void getPeriodicDetails(String scheduleName, ActionForm form, HttpServletRequest request) {

        logger.log(Level.INFO," Inside getPeriodicDetails");
        try {
            ScheduleRequestForm ssf = (ScheduleRequestForm) form;
            DataObject periodicDo = getPeriodicDO(scheduleName);

            logger.log(Level.FINE," PeriodicDO :: {0}",periodicDo);
            if (!periodicDo.isEmpty())
            {
                Row periodicRow = periodicDo.getFirstRow("Periodic");
                if (CalendarScheduler.isScheduleEnabled(scheduleName))
                {
                    ssf.setEnableSchedule("on");
                }
                ssf.setScheduleType("Periodic");
                // TIME_PERIOD is stored in hours, since saveDetails multiplies days by 24.
                // Dividing back gives days: 168 becomes 7, while 36 would show as 1 because the
                // integer division drops the remainder.
                Long interval = (Long) periodicRow.get("TIME_PERIOD");
                if (interval.toString() != null)
                {
                    long inter = (long) interval;
                    inter = inter / 24L;
                    ssf.setScheduleInterval(new Long(inter).toString());
                }
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE,"Error occurred while trying to fetch schedule details",ex);
        }
    }

    /**
     * Returns Schedule rows with the exact name together with their Periodic rows, joined on
     * SCHEDULE_ID.
     */
    private DataObject getPeriodicDO(String scheduleName) throws Exception {
        String table0 = "Schedule";
        String table1 = "Periodic";
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table0));
        sq.addSelectColumn(Column.getColumn(table0, "*"));
        sq.addSelectColumn(Column.getColumn(table1, "*"));
        Criteria c = new Criteria(Column.getColumn(table0, "SCHEDULE_NAME"), scheduleName, 0);
        sq.setCriteria(c);
        String[] base = {"SCHEDULE_ID"};
        Join j0 = new Join(table0, table1, base, base, 2);
        sq.addJoin(j0);

        logger.log(Level.FINE,"Going to get schedule period : {0} ", sq);

        DataObject periodicDO = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE,"The Periodic Table DO  is {0}", periodicDO);
        return periodicDO;
    }

    /**
     * Reads the calendar schedule rows and fills the form through getConfiguredScheduleDetails. An
     * error text from that method and any exception are only logged, so the page still opens.
     */
    private void getCalendarDetails(String scheduleName, ActionForm form, HttpServletRequest request) {

        logger.log(Level.INFO," Inside getCalendarDetails");
        try {
            logger.log(Level.INFO,"Schedule Request Action : Going to fetch configured scheduling details");
            ScheduleRequestForm ssf = (ScheduleRequestForm) form;
            DataObject calendarDo = getCalendarDO(scheduleName);
            logger.log(Level.FINE," CalendarDO :: {0}",calendarDo);
            // The enable flag is set only when rows exist and the scheduler reports the schedule
            // enabled. It is never switched off here, so a value already on the form stays.
            if (!calendarDo.isEmpty() && CalendarScheduler.isScheduleEnabled(scheduleName)) {
                ssf.setEnableSchedule("on");
            }
            String errorMssg = getConfiguredScheduleDetails(ssf, calendarDo);
            if (!errorMssg.equalsIgnoreCase(""))
            {
                logger.log(Level.SEVERE,errorMssg);
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE,"Error occurred while trying to fetch schedule details",ex);
        }
    }

    /**
     * Selects schedules whose name equals the plain name, or that match, under a separate
     * comparison, the name followed by "_*". Their Calendar rows are joined on SCHEDULE_ID.
     */
    private DataObject getCalendarDO(String scheduleName) throws Exception {
        String schName = scheduleName + "_*";
        String table0 = "Schedule";
        String table1 = "Calendar";
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table0));
        sq.addSelectColumn(Column.getColumn(table0, "*"));
        sq.addSelectColumn(Column.getColumn(table1, "*"));
        Criteria c = new Criteria(Column.getColumn(table0, "SCHEDULE_NAME"), schName, 2);
        c = c.or(new Criteria(Column.getColumn(table0, "SCHEDULE_NAME"), scheduleName, 0));
        sq.setCriteria(c);

        String[] base = {"SCHEDULE_ID"};
        Join j0 = new Join(table0, table1, base, base, 2);
        sq.addJoin(j0);

        logger.log(Level.FINE,"Going to get schedule period : {0} ", sq);
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Chooses the form's schedule type from the first Calendar row's REPEAT_FREQUENCY and fills
     * that type's fields. Returns "" on success or for an empty DataObject, otherwise the error
     * text from the chosen setter.
     */
    public static String getConfiguredScheduleDetails(ScheduleRequestForm form, DataObject calendarDO) throws Exception {
        if (!calendarDO.isEmpty()) {
            Row calendarRow = calendarDO.getRow("Calendar");
            String repeat_frequency = (String) calendarRow.get("REPEAT_FREQUENCY");
            if (repeat_frequency.equalsIgnoreCase("Daily")) {
                form.setScheduleType("Daily");
                return setDailyDetails(form, calendarDO);
            }
            else if (repeat_frequency.equalsIgnoreCase("Weekly"))
            {
                // Weekly rows with WEEK -1 are plain weekly schedules. Any other WEEK value is
                // shown as a monthly schedule on a week day.
                String testString = calendarRow.get("WEEK").toString();
                if (testString.equals("-1"))
                {
                    form.setScheduleType("Weekly");
                return setWeeklyDetails(form, calendarDO);
                }
                else
                {
                    form.setScheduleType("Monthly");
                    form.setWeekOrDay("WeekDay");
                    return setMonthlyDetails(form, calendarDO);
                }

            }
            else if (repeat_frequency.equalsIgnoreCase("Monthly") || repeat_frequency.equalsIgnoreCase("Yearly")) {
                // Monthly and Yearly both map to the Monthly form, because scheduleRequestMonthly
                // saves monthly choices with the Yearly type.
                form.setScheduleType("Monthly");
                return setMonthlyDetails(form, calendarDO);
            }
            else {
                // Any other frequency, including an unexpected one, is treated as a one-time
                // schedule.
                form.setScheduleType("Once");
                return setOnceDetails(form, calendarDO);
            }
        }
        else {
            return "";
        }
    }

    /**
     * Fills the one-time date and time. Any failure is logged and turned into the add-schedule
     * error text from resBndl instead of being thrown.
     */
    public static String setOnceDetails(ScheduleRequestForm ssf, DataObject calendarDO) {
        try {
            Row calendarRow = calendarDO.getRow("Calendar");
            // TIME_OF_DAY is read as seconds after midnight. For example, 37800 gives hour
            // 37800/3600 = 10 and minute (37800 % 3600)/60 = 30.
            long time_Of_Day = Long.parseLong(calendarRow.get("TIME_OF_DAY").toString());
            String date = getDateInReqFormat(calendarRow);
            int h = (int) time_Of_Day / 3600;
            int m = (int) (time_Of_Day % 3600) / 60;
            Integer hour = new Integer(h);
            Integer min = new Integer(m);

            logger.log(Level.FINE,"Time in calendar scheduler {0} {1}", new Object[]{hour, min});
            ssf.setOnceDate(date);
            ssf.setOnceHours(hour);
            ssf.setOnceMinutes(min);
            return "";
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE,"Unable to add schedule ", ex);
            return resBndl.getString("sdp.admin.srequest.addschedule.error");
        }
    }

    /**
     * Same conversion as setOnceDetails, filling the daily start date and time instead.
     */
    public static String setDailyDetails(ScheduleRequestForm ssf, DataObject calendarDO) {
        try {
            Row calendarRow = calendarDO.getRow("Calendar");
            long time_Of_Day = Long.parseLong(calendarRow.get("TIME_OF_DAY").toString());
            String date = getDateInReqFormat(calendarRow);
            int h = (int) time_Of_Day / 3600;
            int m = (int) (time_Of_Day % 3600) / 60;
            Integer hour = new Integer(h);
            Integer min = new Integer(m);

            logger.log(Level.FINE,"Time in calendar scheduler {0} {1}", new Object[]{hour, min});
            ssf.setDailyDate(date);
            ssf.setDailyHours(hour);
            ssf.setDailyMinutes(min);
            return "";
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE,"Unable to add schedule ", ex);
            return resBndl.getString("sdp.admin.srequest.addschedule.error");
        }
    }

    /**
     * Collects DAY_OF_WEEK from every Calendar row, in row order, into a seven-slot array; the
     * time comes from the first row only. Slots for days not present stay null. An eighth row
     * would overflow the array, and the catch turns that into the error text.
     */
    public static String setWeeklyDetails(ScheduleRequestForm ssf, DataObject calendarDO) {
        try {
            String daysOfWeek[] = new String[7];
            Iterator iterator = calendarDO.getRows("Calendar");
            Row calendarRow = (Row) iterator.next();
            long time_Of_Day = Long.parseLong(calendarRow.get("TIME_OF_DAY").toString());
            int count = 0;
            daysOfWeek[count] = ((Integer) calendarRow.get("DAY_OF_WEEK")).toString();
            count ++;
            while(iterator.hasNext())
            {
                calendarRow = (Row) iterator.next();
                daysOfWeek[count] = ((Integer) calendarRow.get("DAY_OF_WEEK")).toString();
                count ++;
            }
            int h = (int) time_Of_Day / 3600;
            int m = (int) (time_Of_Day % 3600) / 60;
            Integer hour = new Integer(h);
            Integer min = new Integer(m);
            ssf.setWeeklyHours(hour);
            ssf.setWeeklyMinutes(min);
            ssf.setSelectedDays(daysOfWeek);
            return "";
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE,"Unable to add schedule ", ex);
            return resBndl.getString("sdp.admin.srequest.addschedule.error");
        }
    }

    /**
     * Fills a monthly schedule. The week day or day of month comes from the first row,
     * MONTH_OF_YEAR from every row goes into a twelve-slot array, and the time comes from the
     * first row.
     */
    public static String setMonthlyDetails(ScheduleRequestForm ssf, DataObject calendarDO) {
        try {
            String selectedMonths[] = new String[12];
            Iterator allMonthsIterator = calendarDO.getRows("Calendar");
            Row calendarRow = (Row) allMonthsIterator.next();
            long time_Of_Day = Long.parseLong(calendarRow.get("TIME_OF_DAY").toString());
            logger.log(Level.FINE," Calendar Row :: {0}",calendarRow);
            Integer dayOfWeek = (Integer) calendarRow.get("DAY_OF_WEEK");
            Integer dayOfMonth = (Integer) calendarRow.get("DATE_OF_MONTH");
            logger.log(Level.FINE," DAY_OF_WEEK :: {0}",dayOfWeek.toString());
            logger.log(Level.FINE," DAY_OF_WEEK :: {0}",dayOfMonth.toString());

            // A week day other than -1 wins. The day of month is considered only when the week day
            // is -1 or missing.
            if (dayOfWeek != null && dayOfWeek.intValue() != -1) {
                ssf.setWeekOrDay("WeekDay");
                ssf.setDayOfWeek(dayOfWeek.toString());
            }
            else if(dayOfMonth != null && dayOfMonth.intValue() != -1)
            {
                ssf.setWeekOrDay("Day");
                Boolean useReverseDate = false;
                // Looks up the first row matching this MONTH_OF_YEAR criterion against 1, which in
                // the zero-based numbering is the February value. That row's reverse-date flag and
                // date decide the day shown below.
                Iterator nonFebMonths = calendarDO.getRows("Calendar", new Criteria(new Column("Calendar","MONTH_OF_YEAR"), Integer.valueOf(1), 1));
                Row nonFebMonth = null;
                if(nonFebMonths.hasNext()) {
                    nonFebMonth = (Row) nonFebMonths.next();
                    useReverseDate = (Boolean) nonFebMonth.get("USE_DATE_IN_REVERSE");
                }
                // Worked cases: when the matched row counts dates in reverse, the form shows 31.
                // Otherwise, a reversed first row that is the only row shows 29, and a reversed
                // first row among several shows the matched row's DATE_OF_MONTH. A forward-counted
                // first row shows its own DATE_OF_MONTH.
                if (useReverseDate) {
                    ssf.setDayOfMonth("31");
                }else if((Boolean) calendarRow.get("USE_DATE_IN_REVERSE") && !allMonthsIterator.hasNext() ) {
                    ssf.setDayOfMonth("29");
                }else if((Boolean) calendarRow.get("USE_DATE_IN_REVERSE") ) {
                    ssf.setDayOfMonth(nonFebMonth.get("DATE_OF_MONTH").toString());
                }else{
                    ssf.setDayOfMonth(dayOfMonth.toString());
                }
            }

            // The first row's month is stored before the loop, because the iterator has already
            // moved past it. For example, rows for months 0, 3 and 6 give {"0","3","6",null,...}.
            int count = 0;
            selectedMonths[count] = ((Integer) calendarRow.get("MONTH_OF_YEAR")).toString();
            count ++;
            while(allMonthsIterator.hasNext())
            {
                calendarRow = (Row) allMonthsIterator.next();
                selectedMonths[count] = ((Integer) calendarRow.get("MONTH_OF_YEAR")).toString();
                count ++;
            }
            int h = (int) time_Of_Day / 3600;
            int m = (int) (time_Of_Day % 3600) / 60;
            Integer hour = new Integer(h);
            Integer min = new Integer(m);
            ssf.setMonthlyHours(hour);
            ssf.setMonthlyMinutes(min);
            ssf.setSelectedMonths(selectedMonths);
            return "";
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE,"Unable to add schedule ", ex);
            return resBndl.getString("sdp.admin.srequest.addschedule.error");
        }
    }

    /**
     * Saves the record, then replaces its schedule: the old one is deleted and a new periodic or
     * calendar schedule is created. The new schedule is disabled when the enable box was not on.
     * Every exception is caught and shown as a save failure, so steps already written stay
     * written.
     */
    private void saveDetails(ActionForm form, HttpServletRequest request) throws Exception {

        logger.log(Level.INFO," Inside saveDetails {0}");
        try {
            ScheduleRequestForm ssf = (ScheduleRequestForm) form;
            // Only one-time schedules are checked. A time in the past or an unreadable date stops
            // the save before anything is written.
            if(!isValidScheduleTime(ssf)){
                HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.notavalid.time"), false);
                return ;
            }
            // saveRequestDetails returns the record id for both new and existing records. Only a
            // non-null id leads on to scheduling.
            Long sReqID = saveRequestDetails(ssf, request);
            if (sReqID != null) {
                String scheduleName = "ScheduledRequest" + sReqID.toString();
                logger.log(Level.FINE," Saving scheduling details ::> Schedule Name : {0}",scheduleName);
                // The old schedule is deleted before a new one with the same name is added, so an
                // edit replaces the schedule instead of adding a second one.
                deleteExistingCalendarSchedules(sReqID);
                String enableSchedule = ssf.getEnableSchedule();
                String schType = ssf.getScheduleType();
                // Only this periodic check ignores case; the calendar types are matched exactly
                // inside handleCalendarScheduling.
                if (schType.equalsIgnoreCase("Periodic")) {
                    String scheduleInterval = ssf.getScheduleInterval();
                    // Periodic with no interval leaves the record with no schedule at all, because
                    // the old one was already deleted.
                    if (scheduleInterval != null) {
                        // Days become hours, so 7 gives 168. Zero or a negative value throws and
                        // reaches the catch after the old schedule has already been deleted.
                        long schedule = (new Long(scheduleInterval)).longValue() * 24L;
                        if (schedule <= 0) {
                            throw new ServiceDeskException(resBndl.getString("sdp.admin.srequest.saveschedule.error"));
                        }
                        handlePeriodicScheduling(scheduleName, new Long(schedule), sReqID);
                    }
                }
                else
                {
                    handleCalendarScheduling(sReqID, scheduleName, schType, ssf, request);
                }

                // The schedule is created first and then disabled when the box is unchecked. A
                // stored schedule therefore exists in both cases, and the edit view can read it
                // back.
                if (enableSchedule == null || !(enableSchedule.equalsIgnoreCase("on"))) {
                    CalendarScheduler.disableTaskInputForSchedule(scheduleName);
                }

                HdServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.schedule.save.success.msg"));
            }

        }
        catch (Exception ex) {
            HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.schedule.save.failure"), true);
            logger.log(Level.SEVERE,"Unable to add schedule ", ex);
        }
    }

    /**
     * Creates or updates the SWorkOrder and SWorkOrderStates rows from the form, and syncs CI and
     * space mappings, UDF tables, catalog data, approvers, template tasks and attachments. It then
     * writes an audit entry and returns the record id.
     */
    private Long saveRequestDetails(ActionForm form, HttpServletRequest request) throws Exception {

        logger.log(Level.INFO," Inside saveRequestDetails ");
        ScheduleRequestForm f = (ScheduleRequestForm) form;
        Long sReqID = null;
        boolean isSReqExists = false;
        String sReqIDStr = f.getSreqID();
        logger.log(Level.FINE," sReqIDStr {0}",sReqIDStr);
        // A non-empty form id means update. If that id has no stored rows, the method falls back
        // to creating a new record.
        if (sReqIDStr != null && !sReqIDStr.equals("")) {
            isSReqExists = true;
        }
        DataObject sReqDO;
        Row sWORow;
        Row sWOSRow;
        logger.log(Level.FINE," isSReqExists {0}",isSReqExists);
        if (!isSReqExists) {
            sReqDO = ResourcesUtil.getInstance().constructDataObject();
            sWORow = new Row("SWorkOrder");
            sWOSRow = new Row("SWorkOrderStates");
        }
        else {
            SelectQuery sq = getSReqSelectQuery(new Long(sReqIDStr));
            sReqDO = DataAccessUtil.getInstance().get(sq);
            logger.log(Level.FINE," Scheduled Request DataObject :: {0}",sReqDO);
            if (sReqDO.containsTable("SWorkOrder") && sReqDO.containsTable("SWorkOrderStates")) {
                sWORow = sReqDO.getFirstRow("SWorkOrder");
                sWOSRow = sReqDO.getFirstRow("SWorkOrderStates");
            }
            else {
                sReqDO = ResourcesUtil.getInstance().constructDataObject();
                sWORow = new Row("SWorkOrder");
                sWOSRow = new Row("SWorkOrderStates");
                isSReqExists = false;
            }
        }

        // The audit text collects requester name, title and description before the requester is
        // resolved, so it shows the name as typed.
        StringBuffer pmtBuf = new StringBuffer();

        String reqTemplate = f.getReqTemplate();
        String reqID = f.getReqID();
        String reqName = f.getReqName();
        String title = f.getTitle();
        String description = f.getDescription();

        pmtBuf.append("PMT Request Template Details \n");
        pmtBuf.append("Requester Name: \"" + reqName + "\"");
        pmtBuf.append("\nTitle: \"" + title + "\"");
        pmtBuf.append("\nDescription: \"" + description + "\"");

        Long reqId = null;
        // Blank, a single space or the text "null" means no requester id; the name alone is then
        // used to find or create the user.
        if (reqID == null || reqID.equals("") || reqID.equals(" ") || reqID.equals("null")) {
            // default is null
        }
        else
        {
            reqId = new Long(reqID);
        }

        f.getAttSize();
        logger.log(Level.FINE," reqID ----> " + reqID );
        logger.log(Level.FINE," reqName "+reqName );
        // MSP and SCP setups resolve the requester through WorkOrderUtil with the whole form.
        // Others use checkForUser with the site id, which may add a new user.
        if (ServiceDeskUtil.isMSPOrSCP())
        {
            reqID = WorkOrderUtil.getInstance().checkForUser(reqId, reqName, f);
        }
        else
        {
            reqID = checkForUser(reqId, reqName, f.getSiteID());
        }
        logger.log(Level.FINE," reqID ----> " + reqID );

        // One timestamp serves both as the creation time of a new record and as the attachment
        // time further down.
        long createdTime = System.currentTimeMillis();

        String status = f.getStatus();
        Long techID = null;
        Long queueID = null;
        String []selectedCIs = null;
        String []selectedSpaces = null;
        String category = f.getCategory();
        String subCategory = f.getSubCategory();
        String item = f.getItem();
        String priority = f.getPriority();
        String level = f.getLevel();
        String modeID = f.getModeID();
        String tech = f.getTechnician();
        String queue = f.getGroup();
        String urgency = f.getUrgency();
        String impact = f.getImpact();
        String impactDetails = f.getImpactDetails();
        String requestType = f.getRequestType();
        String siteIdStr = f.getSiteID();
        String editorName = f.getEditorName();
        String editor = f.getEditor();
        logger.log(Level.FINE,"siteid is schedule "+siteIdStr);
        String service = f.getIncidentService();


        Long categoryID = null;
        Long subCategoryID = null;
        Long itemID = null;
        Long priorityID = null;
        Long urgencyID = null;
        Long impactID = null;
        Long requestTypeID = null;
        Long levelID = null;
        Long reqTemplateID = null;
        Long siteID=null;
        Long editorId=null;

        // Priority and level follow the same rule. An absent value leaves the stored column
        // untouched, "0" clears it, and any other value is parsed as an id.
        if (priority != null && !priority.equals("") && !priority.equals("null")) {
            if (priority.equals("0")) {
                priorityID = null;
            }
            else {
                priorityID = new Long(priority);
            }
            sWOSRow.set("PRIORITYID", priorityID);
        }
        // Urgency, impact, request type, category, subcategory and item treat "", "0" and "null"
        // alike as none. They are always written below, so an absent value clears the stored one.
        if (urgency != null && !urgency.equals("") && !urgency.equals("0") && !urgency.equals("null")) {
            urgencyID = new Long(urgency);
        }
        if (impact != null && !impact.equals("") && !impact.equals("0") && !impact.equals("null")) {
            impactID = new Long(impact);
        }
        if (requestType != null && !requestType.equals("") && !requestType.equals("0") && !requestType.equals("null")) {
            requestTypeID = new Long(requestType);
        }
        if (category != null && !category.equals("") && !category.equals("0") && !category.equals("null")) {
            categoryID = new Long(category);
        }
        if (subCategory != null && !subCategory.equals("") && !subCategory.equals("0") && !subCategory.equals("null")) {
            subCategoryID = new Long(subCategory);
        }
        if (item != null && !item.equals("") && !item.equals("0") && !item.equals("null")) {
            itemID = new Long(item);
        }
        if (level != null && !level.equals("") && !level.equals("null")) {
            if (level.equals("0")) {
                levelID = null;
            }
            else {
                levelID = new Long(level);
            }
            sWOSRow.set("LEVELID", levelID);
        }
        // Group and technician: empty leaves the column as it is, "0" clears it, and any other
        // value is stored as the id.
        if (queue != null && !queue.equals("")) {
            if (queue.equals("0")) {
                sWOSRow.set("QUEUEID", null);
            }
            else {
                queueID = new Long(queue);
                sWOSRow.set("QUEUEID", queueID);
            }
        }
        if (tech != null && !tech.equals("")) {
            if (tech.equals("0")) {
                sWOSRow.set("OWNERID", null);
            }
            else {
                techID = new Long(tech);
                sWOSRow.set("OWNERID", techID);
            }
        }

        // Mode uses the same empty-or-zero rule but is stored on SWorkOrder rather than
        // SWorkOrderStates.
        if (modeID != null && !modeID.equals("")) {
            if (modeID.equals("0")) {
                sWORow.set("MODEID", null);
            }
            else {
                sWORow.set("MODEID", new Long(modeID));
            }
        }

        // Read once before the mapping rows are built, so each new CI and space row carries the
        // main row's WORKORDERID value as it stands at this point.
        Object swoID = sWORow.get("WORKORDERID");
        // A selected-CI value of "-1" leaves the mappings untouched, and an empty or missing value
        // removes every mapping. A comma list such as "2,3" is synced against the stored rows.
        if(!"-1".equals(f.getSelectedCIs())){
            if(f.getSelectedCIs() !=null && !"".equals(f.getSelectedCIs())){
                selectedCIs = f.getSelectedCIs().split(",");
            } 
            if(selectedCIs != null && selectedCIs.length != 0){
                Long newCIs[] = new Long[selectedCIs.length];
                for(int i=0;i<selectedCIs.length;i++){
                    newCIs[i] = new Long(selectedCIs[i]);
                }
                if(sReqDO.containsTable("SWorkOrderToCI")){
                    ArrayList<Long> addedCIs = new ArrayList<Long>();
                    ArrayList<Long> oldCIs = new ArrayList<Long>();
                    Iterator existingRows = sReqDO.getRows("SWorkOrderToCI");
                    Row oldRow = null;
                    while(existingRows.hasNext()){
                        oldRow = (Row)existingRows.next();
                        oldCIs.add((Long)oldRow.get("CIID"));
                    }
                    // Only ids not already mapped are added. Stored {1, 2} with submitted "2,3"
                    // gives addedCIs [3], so one new row is created and CI 2 keeps its row.
                    for(int i=0 ; i<newCIs.length ;i++){
                        if(!oldCIs.contains(newCIs[i])){
                            addedCIs.add(newCIs[i]);
                        }
                    }
                    if(oldCIs.size()>0){
                        Iterator deletedRows= sReqDO.getRows("SWorkOrderToCI", new Criteria(Column.getColumn("SWorkOrderToCI","CIID"),newCIs,9));
                        if(deletedRows.hasNext()){   // Deleting existing configurations not in submitted CIs list
                            sReqDO.deleteRows("SWorkOrderToCI", new Criteria(Column.getColumn("SWorkOrderToCI","CIID"),newCIs,9));
                        }
                    }
                    // Without a stored mapping table all submitted ids are added; with one, newCIs
                    // is narrowed here to the added ids.
                    newCIs = addedCIs.toArray(new Long[addedCIs.size()]);
                }
                for(int i=0;i<newCIs.length;i++){
                    Row ciAstnRow = new Row("SWorkOrderToCI");
                    ciAstnRow.set("WORKORDERID",swoID);
                    ciAstnRow.set("CIID",newCIs[i]);
                    sReqDO.addRow(ciAstnRow);     // AddedCIs
                }
            }
            else
            {
                // With no CI submitted, every stored mapping row is deleted by the record's
                // WORKORDERID.
                if(sReqDO.containsTable("SWorkOrderToCI")){
                    Iterator oldRows = sReqDO.getRows("SWorkOrderToCI");
                    if(oldRows.hasNext()){
                         sReqDO.deleteRows("SWorkOrderToCI", new Criteria(Column.getColumn("SWorkOrderToCI","WORKORDERID"),swoID,0));
                    }
                }
            }
        }

        // Spaces follow the CI rules exactly. "-1" leaves them alone, empty removes all, and a
        // comma list is compared so that only ids not yet mapped get new rows.
        if(!"-1".equals(f.getSelectedSpaces())){
            if(f.getSelectedSpaces() !=null && !"".equals(f.getSelectedSpaces())){
                selectedSpaces = f.getSelectedSpaces().split(",");
            }
            if(selectedSpaces != null && selectedSpaces.length != 0){
                Long newSpaces[] = new Long[selectedSpaces.length];
                for(int i=0;i<selectedSpaces.length;i++){
                    newSpaces[i] = new Long(selectedSpaces[i]);
                }
                if(sReqDO.containsTable("SpaceToMaintenanceMapping")){
                    ArrayList<Long> addedSpaces = new ArrayList<Long>();
                    ArrayList<Long> oldSpaces = new ArrayList<Long>();
                    Iterator existingRows = sReqDO.getRows("SpaceToMaintenanceMapping");
                    Row oldRow = null;
                    while(existingRows.hasNext()){
                        oldRow = (Row)existingRows.next();
                        oldSpaces.add((Long)oldRow.get("SPACEID"));
                    }
                    for(int i=0 ; i<newSpaces.length ;i++){
                        if(!oldSpaces.contains(newSpaces[i])){
                            addedSpaces.add(newSpaces[i]);
                        }
                    }
                    if(oldSpaces.size()>0){
                        Iterator deletedRows= sReqDO.getRows("SpaceToMaintenanceMapping", new Criteria(Column.getColumn("SpaceToMaintenanceMapping","SPACEID"),newSpaces,9));
                        if(deletedRows.hasNext()){   // Deleting existing configurations not in submitted Spaces list
                            sReqDO.deleteRows("SpaceToMaintenanceMapping", new Criteria(Column.getColumn("SpaceToMaintenanceMapping","SPACEID"),newSpaces,9));
                        }
                    }
                    newSpaces = addedSpaces.toArray(new Long[addedSpaces.size()]);
                }
                for(int i=0;i<newSpaces.length;i++){
                    Row spaceAstnRow = new Row("SpaceToMaintenanceMapping");
                    spaceAstnRow.set("WORKORDERID",swoID);
                    spaceAstnRow.set("SPACEID",newSpaces[i]);
                    sReqDO.addRow(spaceAstnRow);
                }
            }
            else
            {
                if(sReqDO.containsTable("SpaceToMaintenanceMapping")){
                    Iterator oldRows = sReqDO.getRows("SpaceToMaintenanceMapping");
                    if(oldRows.hasNext()){
                         sReqDO.deleteRows("SpaceToMaintenanceMapping", new Criteria(Column.getColumn("SpaceToMaintenanceMapping","WORKORDERID"),swoID,0));
                    }
                }
            }
        }
        // A site of "" or "0", including the default entry added by execute, stores no site.
        if(siteIdStr !=null && !siteIdStr.equals("") && !siteIdStr.equals("0"))
        {
            siteID = new Long(siteIdStr);
        }

        sWOSRow.set("CATEGORYID", categoryID);
        sWOSRow.set("SUBCATEGORYID", subCategoryID);
        sWOSRow.set("ITEMID", itemID);
        sWOSRow.set("URGENCYID", urgencyID);
        sWOSRow.set("IMPACTID", impactID);
        sWOSRow.set("REQUESTTYPEID", requestTypeID);
        sWOSRow.set("IMPACTDETAILS", impactDetails);
        // An explicit editor id wins. Otherwise the editor name is looked up, and a failed lookup
        // is logged and stores a null editor.
        if(editor != null && !editor.equals("") && !editor.equals("0")){
            editorId=new Long(editor);
        }
        else
        {
            try{
                editorId=HdServiceDeskUtil.getInstance().getUserID(editorName);
            }catch(Exception userNameNotFound){
                logger.log(Level.SEVERE,"Username as editor not found "+userNameNotFound.getMessage());
            }
        }
        sWOSRow.set("EDITORID",editorId);
        // Status is written only when given, and "0" gets no special handling here.
        if (status != null && !status.equals("")) {
            sWOSRow.set("STATUSID", new Long(status));
        }

        // Without a template on the form the default template is used, so the saved record always
        // gets a template id.
        if (reqTemplate != null && !"".equals(reqTemplate)) {
            reqTemplateID = new Long(reqTemplate);
        }
        else
        {
            reqTemplateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
        }

        Long oldTemplateID = (Long) sWORow.get("TEMPLATEID");
        boolean deletePrevTasks = false;
        if (oldTemplateID!=null && !(oldTemplateID.equals(reqTemplateID)))
        {
            deletePrevTasks = true;
        }

        logger.log(Level.INFO,"Template ID: {0} for PMTask",reqTemplateID);
        sWORow.set("TEMPLATEID", reqTemplateID);
        sWORow.set("SITEID", siteID);
        sWORow.set("REQUESTERID", new Long(reqID));
        sWORow.set("TITLE", title);
        // CREATEDTIME is set only for new records, so editing keeps the original creation time
        // that getRequestDetails shows.
        if (!isSReqExists)
        {
            sWORow.set("CREATEDTIME", new Long(createdTime));
        }
        sWORow.set("DESCRIPTION", description);
        // The states row gets the same WORKORDERID value as the main row, so the two stay linked
        // in one DataObject write.
        sWOSRow.set("WORKORDERID", sWORow.get("WORKORDERID"));

        // isCatalogTemplate is recomputed from the chosen template, while oldCatalogTemplate and
        // oldSeriveID come from the row as loaded. The block below uses the difference to detect a
        // switch.
        boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(reqTemplateID);
        boolean oldCatalogTemplate = (Boolean) sWORow.get("IS_CATALOG_TEMPLATE");
        Long serviceID = WOTemplateUtil.getInstance().getParentService(reqTemplateID);
        Long oldSeriveID = (Long) sWORow.get("SERVICEID");

        // For catalog templates, the template's parent service replaces any service chosen on the
        // form.
        if(isCatalogTemplate)
        {
            service = serviceID.toString();
        }

        // Non-catalog records take the form's incident service: empty leaves it as it is, and "0"
        // clears it.
        if (service != null && !service.equals("")) {
            if (service.equals("0")) {
                sWORow.set("SERVICEID", null);
            }
            else {
                sWORow.set("SERVICEID", new Long(service));
            }
        }

        if(isCatalogTemplate) {
            Long serviceSLA = f.getServiceSla();
            Long oldServiceSLA = f.getOldServiceSla();

            // An SLA is checked only when it differs from the one the form reports as stored. A
            // choice outside the requester's scope is dropped, stored as null and reported through
            // the session.
            if(serviceSLA != null && !serviceSLA.equals(oldServiceSLA))
            {
                boolean isAllowed = ServiceTemplateUtil.getInstance().isAllowedSLAAssociation(reqId,serviceSLA);
                if(!isAllowed)
                {
                    f.setServiceSla(null);
                    serviceSLA = null;
                    logger.log(Level.SEVERE,"SLA not set because it is beyond this Requester's/OBO user's scope.");
                    SDResourceBundle bnd = new SDResourceBundle(request);
                    ServiceDeskUtil.getInstance();
                    ServiceDeskUtil.addFailureMessageToSession(request, bnd.getString("srequest.sla.failure.msg"), false);
                }
            }
            sWORow.set("SERVICESLA_ASSOCIATION",serviceSLA);
        }

        // Written on every save, so the next edit's getSReqSelectQuery knows which extra tables to
        // join.
        sWORow.set("IS_CATALOG_TEMPLATE", isCatalogTemplate);
        logger.log(Level.FINE," isSReqExists {0}",isSReqExists);
        // New records are added as rows, and existing ones are updated in the same DataObject,
        // which is written to the database further down.
        if (!isSReqExists) {
            sReqDO.addRow(sWORow);
            sReqDO.addRow(sWOSRow);
        }
        else {
            sReqDO.updateRow(sWORow);
            sReqDO.updateRow(sWOSRow);
        }

        // Only existing records with a catalog template on either side need cleanup of field
        // tables that no longer apply.
        if(isSReqExists && (oldCatalogTemplate || isCatalogTemplate))
        {
            if(oldCatalogTemplate && isCatalogTemplate)
            {
                // A record that stays catalog but moves to another service drops the old service's
                // PM task row, and the change is written immediately.
                if(!oldSeriveID.equals(serviceID))
                {
                    String tableName = ServiceCatalogUtil.getInstance().getServicePMTaskTable(oldSeriveID);
                    if(sReqDO.containsTable(tableName))
                    {
                        Row r = sReqDO.getRow(tableName);
                        sReqDO.deleteRow(r);
                        ResourcesUtil.getInstance().update(sReqDO);
                    }
                }
            }
            else if(oldCatalogTemplate != isCatalogTemplate)
            {
                // A switch to catalog drops the plain field rows. A switch away from catalog drops
                // the old service's row and the shared catalog field row. Both cases then write
                // the DataObject.
                if(isCatalogTemplate)
                {
                    if(sReqDO.containsTable(MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Fields")))
                    {
                        Row r = sReqDO.getRow(MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Fields"));
                        sReqDO.deleteRow(r);
                    }
                    if(sReqDO.containsTable(MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Multi_Fields")))
                    {
                        Row r = sReqDO.getRow(MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Multi_Fields"));
                        sReqDO.deleteRow(r);
                    }
                }
                else
                {
                    String tableName = ServiceCatalogUtil.getInstance().getServicePMTaskTable(oldSeriveID);
                    if(sReqDO.containsTable(tableName))
                    {
                        Row r = sReqDO.getRow(tableName);
                        sReqDO.deleteRow(r);
                    }
                    if(sReqDO.containsTable(MDHSettings.getInstance().getDynamicTableName("SServiceCatalog_Fields")))
                    {
                        Row r = sReqDO.getRow(MDHSettings.getInstance().getDynamicTableName("SServiceCatalog_Fields"));
                        sReqDO.deleteRow(r);
                    }
                }
                ResourcesUtil.getInstance().update(sReqDO);
            }
        }

        //Code for getting User defined entries in the main table.
        Vector udfVector = HdServiceDeskUtil.getInstance().getUserDefinedFields(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
        // Service UDF definitions are needed only for catalog templates and stay null otherwise.
        Vector serviceBasedUDFVector = null;
        Vector serviceCommonUDFVector = null;
        if(isCatalogTemplate)
        {
            serviceBasedUDFVector = HdServiceDeskUtil.getInstance().getUserDefinedFields(ServiceCatalogUtil.getInstance().getServiceTable(serviceID));
            serviceCommonUDFVector = HdServiceDeskUtil.getInstance().getUserDefinedFields(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
        }
        Vector multiUDFVector = HdServiceDeskUtil.getInstance().getUserDefinedFields(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
        // UDF values come from the form map when present. Otherwise they are read from the request
        // and stored back on the form for the insert calls below.
        HashMap returnMap = f.getWorkOrderUDFMap();
        if ((returnMap==null)||(returnMap.size()==0))
        {
            returnMap = WorkOrderOperationUtil.getInstance().getWOAttributeValuesAsHashMap(request);
            f.setWorkOrderUDFMap(returnMap);
        }
        // The UDF calls pass true for a new record and false for an existing one. Service, shared
        // catalog and single-value field rows are merged only when their definitions apply, while
        // multi-value fields are always merged.
        if(!isSReqExists)
        {
            if(isCatalogTemplate)
            {
                sReqDO = HdServiceDeskUtil.getInstance().insertUDFProps2Call(f, sReqDO, sWORow.get("WORKORDERID"), serviceBasedUDFVector, ServiceCatalogUtil.getInstance().getServicePMTaskTable(serviceID), "WORKORDERID", true, false);
                sReqDO = HdServiceDeskUtil.getInstance().insertUDFProps2Call(f, sReqDO, sWORow.get("WORKORDERID"), serviceCommonUDFVector, MDHSettings.getInstance().getDynamicTableName("SServiceCatalog_Fields"), "WORKORDERID", true, false);
            }
            if(udfVector.size() > 0)
            {
                ServiceDeskUtil.getInstance().insertUDFProps2Call(f, sReqDO, sWORow.get("WORKORDERID"), udfVector, MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Fields"), "WORKORDERID", true, false);
            }
            ServiceDeskUtil.getInstance().insertUDFProps2Call(f, sReqDO, sWORow.get("WORKORDERID"), multiUDFVector, MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Multi_Fields"), "WORKORDERID", true, false);
            // getModifiedDO runs just before the write, so an override can change the DataObject
            // after all rows are in place.
            sReqDO = getModifiedDO(f, sReqDO, false);
            // The add returns the written DataObject, and the record id used for task mapping is
            // read from it.
            sReqDO = ResourcesUtil.getInstance().add(sReqDO);
            sReqID = (Long) sReqDO.getFirstValue("SWorkOrder", "WORKORDERID");

            // For a new record, template tasks are mapped only when some were selected.
            String selectedTasks[] = f.getTmplTaskId();
            if (selectedTasks != null && selectedTasks.length > 0)
            {
                HdServiceDeskUtil.getInstance().getLoggedInUserID(request);
                TemplateTaskReqUtils.getInstance().mapReqTempTaskToSRequest(sReqID,selectedTasks);
            }
        }else
        {
            if(isCatalogTemplate)
            {
                sReqDO = HdServiceDeskUtil.getInstance().insertUDFProps2Call(f, sReqDO, sWORow.get("WORKORDERID"), serviceBasedUDFVector, ServiceCatalogUtil.getInstance().getServicePMTaskTable(serviceID), "WORKORDERID", false, false);
                sReqDO = HdServiceDeskUtil.getInstance().insertUDFProps2Call(f, sReqDO, sWORow.get("WORKORDERID"), serviceCommonUDFVector,MDHSettings.getInstance().getDynamicTableName("SServiceCatalog_Fields"), "WORKORDERID", false, false);
            }
            if(udfVector.size() > 0)
            {
                ServiceDeskUtil.getInstance().insertUDFProps2Call(f, sReqDO, sWORow.get("WORKORDERID"), udfVector, MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Fields"), "WORKORDERID", false, false);
            }
            ServiceDeskUtil.getInstance().insertUDFProps2Call(f, sReqDO, sWORow.get("WORKORDERID"), multiUDFVector, MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Multi_Fields"), "WORKORDERID", false, false);
            sReqDO = getModifiedDO(f, sReqDO, true);
            sReqDO = ResourcesUtil.getInstance().update(sReqDO);
            sReqID = (Long) sReqDO.getFirstValue("SWorkOrder", "WORKORDERID");
            String selectedTasks[] = f.getTmplTaskId();
            // For an existing record, a null selection becomes an empty array. The mapping call
            // still runs and replaces the stored task selection with none.
            if(selectedTasks == null)
            {
                logger.log(Level.INFO,"selectedTasks was null. Assuming none selected - All to be deleted");
                selectedTasks = new String[0];
            }
            TemplateTaskReqUtils.getInstance().mapReqTempTaskToSRequest(sReqID,selectedTasks);
        }
        logger.log(Level.FINE," sReqDO {0}",sReqDO);
        // The id returned to saveDetails is read from the main row, not from the written
        // DataObject.
        sReqID = (Long) sWORow.get("WORKORDERID");
        logger.log(Level.FINE," sReqID {0}",sReqID);

        // Catalog resource answers are added for a new record or updated for an existing one and
        // then written. The submitted approvers then replace every stored approver.
        if(isCatalogTemplate)
        {
            if(!isSReqExists)
            {
                ServiceCatalogUtil.getInstance().addWorkOrderResourcesInfo(sReqDO, f.getResourcesInfo(), true);
            }
            else
            {
                ServiceCatalogUtil.getInstance().updateWorkOrderResourcesInfo(sReqDO, f.getResourcesInfo(), false, true);
            }
            //resource Data
            sReqDO = DataAccessUtil.getInstance().update(sReqDO);
            String servApprover[] = request.getParameterValues("approvers");
            addApprovalDetails(sReqID, servApprover);
        }

        // Attachment ids in toBeDeleted are removed one by one; by then the record itself is
        // already saved.
        String toBeDeleted[] = request.getParameterValues("toBeDeleted");
        if (toBeDeleted != null) {
            for (int cn = 0; cn < toBeDeleted.length; cn++) {
                String attId = toBeDeleted[cn];
                logger.log(Level.FINE,"deleting attachment "+attId);
                AttachmentUtil.getInstance().deleteAttachments(new Long(attId));
            }
        }
        // New attachments arrive as parallel attach and attSize arrays. Names ["a.txt","b.png"]
        // with sizes ["10","20"] become "a.txt,b.png," and "10,20,", each with a trailing comma;
        // attSize needs at least as many entries as attach.
        if (request.getParameter("attach") != null)
        {
            logger.log(Level.INFO,"Adding attachments to PMTask");
            String attachments[] = request.getParameterValues("attach");
            String attachSize[] = request.getParameterValues("attSize");
            request.getParameterValues("att_desc");
            String atts ="";
            String sizes ="";
            for(int i=0;i<attachments.length;i++)
            {
                atts+=attachments[i]+",";
                sizes+=attachSize[i]+",";
            }
            AttachmentUtil.getInstance().addAttachments(atts,sizes, "SRequest", HdServiceDeskUtil.getInstance().getUserId(), sReqID, createdTime);
        }
        // The audit entry's last code differs for an update and for a new record; the text is the
        // same pmtBuf built above.
        if(isSReqExists)
        {
        HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Preventive Maintenance Task", pmtBuf.toString(), "", 2, 2);
        }else
        {
        HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Preventive Maintenance Task", pmtBuf.toString(), "", 2, 1);
        }
        // Requester, title and description are cleared on the form, so the form that execute puts
        // back on the request does not show them again.
        f.setReqID(null);
        f.setReqName(null);
        logger.log(Level.INFO," Scheduled Request added successfully "+sWOSRow.get("WORKORDERID"));
        f.setTitle(null);
        f.setDescription(null);
        return sReqID;
    }

    /**
     * Returns the DataObject unchanged. saveRequestDetails writes whatever this returns, so an
     * override can change the rows before the add or update.
     */
    protected DataObject getModifiedDO(ScheduleRequestForm form,DataObject sRequestDO,boolean isUpdate) throws Exception{
        return sRequestDO;
    }
    /**
     * This method will handle the periodic scheduling of Request.
     *
     * @param scheduleName , name of the schedule
     * @param timePeriod , time period in hours
     * @param sReqID, Request task ID.
     * @throws Exception
     */
    private void handlePeriodicScheduling(String scheduleName, Long timePeriod, Long sReqID) throws Exception {

        logger.log(Level.INFO,"Going to add preodic schedule task : ");
        DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
        // A Schedule row named after the record is added first, so the Periodic row can copy its
        // SCHEDULE_ID before both are written together.
        Row sRow = new Row("Schedule");
        sRow.set("SCHEDULE_NAME", scheduleName);
        dObject.addRow(sRow);
        Row periodicRow = new Row("Periodic");
        periodicRow.set("SCHEDULE_ID", sRow.get("SCHEDULE_ID"));
        periodicRow.set("TIME_PERIOD", timePeriod);
        // In this method the period is always stored in hours, which is why getPeriodicDetails
        // divides by 24.
        periodicRow.set("UNIT_OF_TIME", "Hours");
        dObject.addRow(periodicRow);

        logger.log(Level.FINE,"Going to add schedule period : {0} ", dObject);

        ResourcesUtil.getInstance().add(dObject);
        HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Preventive Maintenance Task", "PMT schedule details \n Schedule ID: \"" + sReqID + "\", Scheduling Type: \"Periodic\", Duration: \"" + timePeriod + "\"", "", 2, 1);
        // The schedule is linked to the ScheduledRequestTemplate workflow input, and the resulting
        // Task_Input instance is tied to this record. That link is how
        // deleteExistingCalendarSchedules finds the schedule again.
        DataObject spTaskInput =  CalendarScheduler.enableTaskInputForSchedule(scheduleName, "ScheduledRequestTemplate", "CommonActivities");
        saveSReqSchedule(spTaskInput,sReqID);
    }

    /**
     * Builds audit text, hands the form's time and date or day choices to the matching
     * scheduleRequest* method, and writes one system log entry. An unrecognised type creates no
     * schedule but is still logged.
     */
    private void handleCalendarScheduling(Long sReqID, String scheduleName, String schType, ScheduleRequestForm ssf, HttpServletRequest request) throws Exception{
        logger.log(Level.INFO," Inside handleCalendarScheduling {0}",schType);
        StringBuffer pmtBuf = new StringBuffer();
        pmtBuf.append("PMT schedule details \n Scheduling Request ID: \"" + sReqID + "\" scheduling details\n");
        pmtBuf.append("Scheduling Type: \"" + schType + "\"");

        if(schType.equals("Once"))
        {
            Integer hours = ssf.getOnceHours();
            Integer minutes = ssf.getOnceMinutes();
            String date = ssf.getOnceDate();
            pmtBuf.append("\nDate: \"" + date + "\"");
            pmtBuf.append("\nTime: \"" + hours + ":" + minutes + " hrs.\"");
            scheduleRequestOnce(sReqID, scheduleName, hours, minutes, date);
        }
        else if(schType.equals("Daily"))
        {
            Integer hours = ssf.getDailyHours();
            Integer minutes = ssf.getDailyMinutes();
            String date = ssf.getDailyDate();
            pmtBuf.append("\nTime: \"" + hours + ":" + minutes + " hrs.\"");
            scheduleRequestDaily(sReqID,scheduleName, hours, minutes, date);
        }
        else if(schType.equals("Weekly"))
        {
            Integer hours = ssf.getWeeklyHours();
            Integer minutes = ssf.getWeeklyMinutes();
            // Selected days are joined for the audit text, so {"2","4"} becomes "2, 4".
            String daysOfWeek[] = (String[]) ssf.getSelectedDays();
            String temp = null;
            for(int i=0;i<daysOfWeek.length;i++)
            {
                if(temp == null)
                {
                    temp = daysOfWeek[i];
                }
                else
                {
                    temp = temp + ", "+ daysOfWeek[i];
                }
            }
            pmtBuf.append("\nDays of Week: \"" + temp + "\"");
            pmtBuf.append("\nTime: \"" + hours + ":" + minutes + " hrs.\"");
            scheduleRequestWeekly(sReqID,scheduleName, hours, minutes, daysOfWeek);
        }
        else if(schType.equals("Monthly"))
        {
            Integer hours = ssf.getMonthlyHours();
            Integer minutes = ssf.getMonthlyMinutes();
            // Months are joined the same way. The day of week goes to the scheduler, but only the
            // day of month is written to the audit text.
            String months[] = (String[]) ssf.getSelectedMonths();
            String monthlyPerform = ssf.getWeekOrDay();
            String dayOfWeek = ssf.getDayOfWeek();
            String dayOfMonth = null;
            dayOfMonth = ssf.getDayOfMonth();
            String temp = null;

            for(int i=0;i<months.length;i++)
            {
                if(temp == null)
                {
                    temp = months[i];
                }
                else
                {
                    temp = temp + ", "+ months[i];
                }
            }
            pmtBuf.append("\nMonths: \"" + temp + "\"");
            pmtBuf.append("\nOn month date: \"" + dayOfMonth + "\"");
            pmtBuf.append("\nTime: \"" + hours + ":" + minutes + " hrs.\"");
            scheduleRequestMonthly(sReqID,scheduleName, hours, minutes, monthlyPerform, months, dayOfWeek, dayOfMonth);
        }
        HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Preventive Maintenance Task", pmtBuf.toString(), "", 2, 1);
    }

    /**
     * Builds scheduler properties for a single run: workflow, type, name, converted time, and the
     * day, month and year taken from the date text. It then links the created Task_Input to the
     * record.
     */
    private void scheduleRequestOnce(Long sReqID, String scheduleName, Integer hours, Integer minutes, String date) {
        Properties prop = new Properties();
        prop.put("workflowName", "ScheduledRequestTemplate");
        prop.put("scheduleType", "Once");
        prop.put("scheduleName", scheduleName);
        prop.put("timeOfDay", CalendarScheduler.getConvertedTime(hours, minutes));
        prop.put("dateOfMonth", CalendarScheduler.getDayOfDate(date));
        prop.put("monthOfYear", CalendarScheduler.getMonthOfDate(date));
        prop.put("yearOfDecade", CalendarScheduler.getYearOfDate(date));
        logger.log(Level.FINE,"Schedule Once Properties : " + prop);
        CalendarScheduler scheduler = new CalendarScheduler();
        DataObject tDO = scheduler.addSchedule(prop);
        saveSReqSchedule(tDO, sReqID);
    }

    /**
     * Uses the same properties as a one-time schedule, with type Daily; the date parts are passed
     * the same way.
     */
    private void scheduleRequestDaily(Long sReqID, String scheduleName, Integer hours, Integer minutes, String date) {
        Properties prop = new Properties();
        prop.put("workflowName", "ScheduledRequestTemplate");
        prop.put("scheduleType", "Daily");
        prop.put("scheduleName", scheduleName);
        prop.put("timeOfDay", CalendarScheduler.getConvertedTime(hours, minutes));
        prop.put("dateOfMonth", CalendarScheduler.getDayOfDate(date));
        prop.put("monthOfYear", CalendarScheduler.getMonthOfDate(date));
        prop.put("yearOfDecade", CalendarScheduler.getYearOfDate(date));
        logger.log(Level.FINE,"Schedule Once Properties : " + prop);
        CalendarScheduler scheduler = new CalendarScheduler();
        DataObject tDO = scheduler.addSchedule(prop);
        saveSReqSchedule(tDO, sReqID);
    }

    /**
     * Passes the selected days as a list under daysOfWeek, and one time of day is shared by every
     * selected day.
     */
    private void scheduleRequestWeekly(Long sReqID, String scheduleName, Integer hours, Integer minutes, String[] daysOfWeek) {
        Properties prop = new Properties();
        prop.put("workflowName", "ScheduledRequestTemplate");
        prop.put("scheduleType", "Weekly");
        prop.put("scheduleName", scheduleName);
        prop.put("timeOfDay", CalendarScheduler.getConvertedTime(hours, minutes));
        ArrayList daysOfWeekList = new ArrayList();
        for (int i = 0; i < daysOfWeek.length; i++) {
            daysOfWeekList.add(daysOfWeek[i]);
        }
        prop.put("daysOfWeek", daysOfWeekList);
        logger.log(Level.FINE,"Schedule Once Properties : " + prop);
        CalendarScheduler scheduler = new CalendarScheduler();
        DataObject tDO = scheduler.addSchedule(prop);
        saveSReqSchedule(tDO, sReqID);

    }

    /**
     * Saved with the Yearly type and a month list, which is why getConfiguredScheduleDetails shows
     * Yearly as Monthly. dayType WeekDay sets dayOfWeek and Day sets dateOfMonth; any other
     * dayType sets neither.
     */
    private void scheduleRequestMonthly(Long sReqID, String scheduleName, Integer hours, Integer minutes, String dayType, String[] months, String dayOfWeek, String dayOfMonth) {
        Properties prop = new Properties();
        prop.put("scheduleName", scheduleName);
        prop.put("workflowName", "ScheduledRequestTemplate");
        prop.put("scheduleType", "Yearly");
        logger.log(Level.INFO,"## inside scheduleRequestMonthly ## "+prop);
        prop.put("timeOfDay", CalendarScheduler.getConvertedTime(hours, minutes));
        ArrayList monthsList = new ArrayList();
        for (int i = 0; i < months.length; i++) {
            monthsList.add(months[i]);
        }
        prop.put("monthsList", monthsList);
        if (dayType.equals("WeekDay")) {
            prop.put("dayOfWeek", dayOfWeek);
        }
        else if (dayType.equals("Day")) {
            prop.put("dateOfMonth", dayOfMonth);
        }
        CalendarScheduler scheduler = new CalendarScheduler();
        DataObject tDO = scheduler.addSchedule(prop);
        saveSReqSchedule(tDO, sReqID);
    }

    /**
     * Formats the Calendar date columns as dd-MM-year text. Day 5 with zero-based month 0 becomes
     * "05-01-" followed by YEAR_OF_DECADE as stored, the dd-MM-yyyy form that isValidScheduleTime
     * parses.
     */
    private static String getDateInReqFormat(Row calendarRow) throws Exception {
        logger.log(Level.FINE,"calendarRow : " + calendarRow);
        String day = calendarRow.get("DATE_OF_MONTH").toString();
        if (day.length() == 1) {
            day = "0" + day;
        }
        Integer monthInt = (Integer) calendarRow.get("MONTH_OF_YEAR");
        String month = (monthInt.intValue()+1) + "";
        if (month.length() == 1) {
            month = "0" + month;
        }
        String year = calendarRow.get("YEAR_OF_DECADE").toString();
        String date = day + "-" + month + "-" + year;
        logger.log(Level.FINE,"getDateInReqFormat >> date is " + date);
        return date;

    }

    /**
     * Returns the id for a requester name: the given id when its stored name matches exactly,
     * otherwise the id found by name, otherwise a newly added user's id. Any exception is logged
     * and null is returned.
     */
    private String checkForUser(Long userID, String userName,String siteIdStr)
    {
        String userIDStr = null;
        try
        {
            String name =  HdServiceDeskUtil.getInstance().getUserName(userID);
            if(name != null && name.equals(userName))
            {
                userIDStr = userID.toString();
            }
            else
            {
                Long id =  HdServiceDeskUtil.getInstance().getUserID(userName);
                if(id == null)
                {
                    // An unknown name creates a user tagged with this action's name, so entering a
                    // new name on the form adds a user.
                    userIDStr =  HdServiceDeskUtil.getInstance().addNewUser(userName,"scheduleRequestAction").toString();
                }
                else {
                    userIDStr = id.toString();
                }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception while checkForUser ",e);
        }
        return userIDStr;
    }

    /**
     * Finds the Task_Input rows linked to the record through SReqTask_Input and deletes the first
     * one's schedule together with every related schedule. Records with no link are left as they
     * are.
     */
    private void deleteExistingCalendarSchedules(Long sReqID) throws Exception {
        logger.log(Level.INFO," Inside deleteExistingCalendarSchedules ");
        Long sc_id = null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Task_Input"));
        String c1[] = {"INSTANCE_ID"};
        String c2[] = {"INSTANCE_ID"};
        Join j = new Join("Task_Input", "SReqTask_Input", c1, c2, 2);
        sql.addJoin(j);
        sql.setCriteria(new Criteria(Column.getColumn("SReqTask_Input", "WORKORDERID"), sReqID, 0));
        sql.addSelectColumn(Column.getColumn("SReqTask_Input", "*"));
        sql.addSelectColumn(Column.getColumn("Task_Input", "*"));
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        logger.log(Level.FINE," dObject >> 11 >> :: "+dObject);
        if (dObject.containsTable("Task_Input")) {
            Iterator it = dObject.getRows("Task_Input");
            if (it.hasNext()) {
                Row row = (Row) it.next();
                sc_id = (Long)row.get("SCHEDULE_ID");
                logger.log(Level.FINE," sc_id "+sc_id);
                new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), sc_id, 0);
                if (sc_id != null) {
                    CalendarScheduler scheduler = new CalendarScheduler();
                    scheduler.deleteAllRelSchedules(sc_id);

                }
            }
        }
    }

    /**
     * Links the first Task_Input row of a newly created schedule to the record by writing an
     * SReqTask_Input row. Failures are logged and swallowed; the schedule then exists but
     * deleteExistingCalendarSchedules cannot find it later.
     */
    private void saveSReqSchedule(DataObject spTaskInput, Long sReqID)
    {
        try
        {
            if(spTaskInput.containsTable("Task_Input"))
            {
                Iterator it = spTaskInput.getRows("Task_Input");
                if(it.hasNext())
                {
                    Row row = (Row)it.next();
                    Row rst = new Row("SReqTask_Input");
                    rst.set("INSTANCE_ID",(Long) row.get("INSTANCE_ID"));
                    rst.set("WORKORDERID",sReqID);

                    DataObject DO = ResourcesUtil.getInstance().constructDataObject();
                    DO.addRow(rst);
                    ResourcesUtil.getInstance().add(DO);
                }

            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
            logger.log(Level.SEVERE," Exception while trying to populate table SReqTask_Input table.",e);
        }

    }
    /**
     * Puts the template's tasks on the request as TaskList, each a vector of task template id,
     * title, and "true" or "false" for pre-selection. Nothing is set when the template has no
     * tasks.
     */
    private void setTemplateTasks(String reqtemplate, Boolean selectAll, String sWoID,HttpServletRequest request)throws Exception
    {
        logger.log(Level.FINE,"in PMT setTemplateTasks for template "+ reqtemplate+ "  sWoID "+sWoID);
        DataObject templateTaskDO = TemplateTaskReqUtils.getInstance().getTemplateTasks(reqtemplate);
        if(templateTaskDO.containsTable("TaskTemplateDetails"))
        {
            logger.log(Level.FINE,"tasks exists for template ");
            request.setAttribute("TemplateTasksPresent","true");
            DataObject swoTTaskDO = null;
            // With a record id, the record's existing task rows are loaded, and tasksForTemplate
            // is set only when such rows exist.
            if(sWoID != null ){

                SelectQuery sql = new SelectQueryImpl(Table.getTable("SWorkOrderTasks"));
                Criteria cr = new Criteria(Column.getColumn("SWorkOrderTasks", "SWORKORDERID"), new Long(sWoID), 0);
                sql.setCriteria(cr);
                sql.addSelectColumn(Column.getColumn("SWorkOrderTasks", "*"));
                swoTTaskDO = DataAccessUtil.getInstance().get(sql);
                if(swoTTaskDO.containsTable("SWorkOrderTasks")){
                    request.setAttribute("tasksForTemplate",reqtemplate);
                }
            }
            Iterator iter =templateTaskDO.getRows("TaskTemplateDetails");
            ArrayList taskList = new ArrayList();
            while(iter.hasNext()){
                Vector taskDetails = new Vector();
                Row ttRow = (Row)iter.next();
                taskDetails.add(ttRow.get("TEMPLATEID"));
                taskDetails.add(ttRow.get("TITLE"));
                if(sWoID == null){
                    taskDetails.add("true");// It's for newly creation and all tasks must be pre-selected
                }
                else{
                    // For a record with stored task rows, a task is selected only if a row
                    // references its TEMPLATEID; without stored rows, selectAll decides.
                    if(swoTTaskDO.containsTable("SWorkOrderTasks")){
                        Row wttRow = swoTTaskDO.getRow("SWorkOrderTasks",new Criteria(Column.getColumn("SWorkOrderTasks", "TASKTEMPLATEID"), ttRow.get("TEMPLATEID"), 0));
                        logger.log(Level.FINEST,"wttRow "+wttRow);
                        if(wttRow == null){
                            taskDetails.add("false"); // this is the case of add another instance
                        }
                        else
                        {
                            taskDetails.add("true");
                        }
                    }
                    else if(selectAll){  // for add another instance
                        taskDetails.add("true");
                    }
                    else{
                        taskDetails.add("false"); // this is the case of newly created requests with previous task creation where new tasks where added.
                    }
                }
                taskList.add(taskDetails);
            }
            request.setAttribute("TaskList",taskList);
            request.setAttribute("ShowTemplateTasks","true");
        }
    }

    /**
     * Maps each field to a table and column, reads the value from the loaded DataObject, and
     * returns the values keyed by form name. Each FieldDetail also gets its value set.
     */
    private HashMap setSWorkOrderValues(ArrayList fields, String sWoID, DataObject sWoDO) throws Exception{
        logger.log(Level.FINE,"in setSWorkOrderValues for woID "+sWoID+". Field Size is "+fields.size());

        // A null DataObject is loaded here through the same select query that getRequestDetails
        // uses.
        if(sWoDO == null){
            logger.log(Level.FINE,"WO personality is null");
            SelectQuery sql = getSReqSelectQuery(new Long(sWoID));
            sWoDO = DataAccessUtil.getInstance().get(sql);
       }

        HashMap fieldValues = new HashMap(25);
        StringBuffer tableName = null;
        StringBuffer columnName = null;
        Object value = null;
        Iterator fdIter = fields.iterator();
        while(fdIter.hasNext()){
            tableName = new StringBuffer();
            columnName = new StringBuffer();
            FieldDetail fd = (FieldDetail)fdIter.next();
            String fieldName = fd.getName();
            if(fd.getIsUDF()){
                // UDF names decide the table. GUDF_ names use the shared catalog field table; a
                // service UDF like "Foo_UDF_CHAR1" uses table "SFoo" and column "UDF_CHAR1"; other
                // UDFs use the dynamic table for "SFoo" with the same column.
                if(fieldName.startsWith("GUDF_")){
                    tableName.append(MDHSettings.getInstance().getDynamicTableName("SServiceCatalog_Fields"));
                    columnName.append(fieldName);
                }
                else if(fd.getIsServiceUDF()){
                    tableName.append("S"+fieldName.substring(0,fieldName.indexOf("_UDF")));
                    columnName.append(fieldName.substring(fieldName.indexOf("UDF"), fieldName.length()));
                }
                else
                {
                    String udfTable = "S"+fieldName.substring(0,fieldName.indexOf("_UDF"));
                    tableName.append(MDHSettings.getInstance().getDynamicTableName(udfTable));
                    columnName.append(fieldName.substring(fieldName.indexOf("UDF"), fieldName.length()));
                }
            }
            else{
                setTableColumn(tableName, columnName, fieldName);
            }

            try{
                value = sWoDO.getValue(tableName.toString(), columnName.toString(), (Criteria)null);
                // Columns whose name contains DATE or TIME hold Long values, which are turned into
                // their decimal text, so 1000L becomes "1000".
                if((value!=null)&&((columnName.indexOf("DATE") >=0 || columnName.indexOf("TIME") >=0))) {
                    Long date = (Long)value;
                    value = date.longValue()+"";
                }
                logger.log(Level.FINE,"value of "+fd.getName()+" is "+value);
                fd.setValue(value);
                fieldValues.put(fd.getFormName(), value);
            }catch (Exception se) {
                // A field that fails to read is logged and left out of the returned map instead of
                // stopping the edit view.
                logger.log(Level.SEVERE,"setSWorkOrderValues: Exception setting value ["+value+"] for field:"+fieldName+" from table:"+tableName+" and column:"+columnName,se);
            }
        }
        return fieldValues;
    }



    /**
     * Maps fixed field names to their stored columns, for example GROUPID to
     * SWorkOrderStates.QUEUEID and REQUESTER_NAME to SWorkOrder.REQUESTERID. Names not listed
     * leave both buffers empty.
     */
    protected void setTableColumn(StringBuffer tableName, StringBuffer columnName, String fieldName) throws Exception{

        if("GROUPID".equals(fieldName)){
            tableName.append("SWorkOrderStates");
            columnName.append("QUEUEID");
        }
        else if("TECHNICIANID".equals(fieldName)){
            tableName.append("SWorkOrderStates");
            columnName.append("OWNERID");
        }
        else if("REQUESTERDETAILS".equals(fieldName) || "REQUESTER_NAME".equals(fieldName)){
            tableName.append("SWorkOrder");
            columnName.append("REQUESTERID");
        }
        else if("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || "MODEID".equals(fieldName) || "SITEID".equals(fieldName)){
            tableName.append("SWorkOrder");
            columnName.append(fieldName);
        }else if("SERVICE".equals(fieldName))
        {
            tableName.append("SWorkOrder");
            columnName.append("SERVICEID");
        }else if("CATEGORYID".equals(fieldName) || "SUBCATEGORYID".equals(fieldName) || "ITEMID".equals(fieldName) || "PRIORITYID".equals(fieldName) || "LEVELID".equals(fieldName) || "STATUSID".equals(fieldName) || "REQUESTTYPEID".equals(fieldName) || "IMPACTDETAILS".equals(fieldName) || "IMPACTID".equals(fieldName) || "URGENCYID".equals(fieldName)){
            tableName.append("SWorkOrderStates");
            columnName.append(fieldName);
        }
    }
    /**
     * Replaces every approver row for the record: existing rows are deleted first, then each
     * non-blank entry is added. A null or empty array only deletes.
     */
    private void addApprovalDetails(Long woid, String[] servApprovers) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("SApprovalDetails", "WOID"), woid,0);
        ResourcesUtil.getInstance().delete(criteria);
        if(servApprovers == null || servApprovers.length == 0)
        {
            return;
        }
        DataObject appr_DO = ResourcesUtil.getInstance().constructDataObject();
        for(int i=0;i<servApprovers.length;i++)
        {
            String userid = servApprovers[i].trim();
            if(userid.trim().length() != 0)
            {
                Row row = new Row("SApprovalDetails");
                row.set("WOID", woid);
                // Entries containing "_orgRoleId" store the part before the first "_" as a role
                // id, so "12_orgRoleId" gives ORGROLEID 12. Other entries are parsed as user ids.
                if(userid.contains("_orgRoleId"))
                {
                    String[] Desigusers = userid.split("_");
                    row.set("ORGROLEID",new Long(Desigusers[0]));
                }
                else
                {
                    row.set("USERID",new Long(userid));
                }
                appr_DO.addRow(row);
            }
        }
        // The write is skipped when every entry was blank, since then no SApprovalDetails rows
        // were built.
        if(appr_DO.containsTable("SApprovalDetails"))
        {
            appr_DO = ResourcesUtil.getInstance().add(appr_DO);
        }
    }
    /**
     * True when a SWorkOrder row with this id exists. With the ServiceCatalog module off, the row
     * must also not be catalog-based.
     */
    private boolean isValidScheduleRequest(final Long sReqId) throws Exception
    {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SWorkOrder"));
        sq.addSelectColumn(Column.getColumn("SWorkOrder", "WORKORDERID"));
        Criteria cri = new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), sReqId, 0);

        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            cri = cri.and(new Criteria(Column.getColumn("SWorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.FALSE, 0));
        }
        sq.setCriteria(cri);
        DataObject sReqDO = ResourcesUtil.getInstance().get(sq);
        return !sReqDO.isEmpty();
    }
    /**
     * Only Once schedules are validated. The dd-MM-yyyy date plus the chosen hour and minute must
     * lie after the current time, and any parse or null failure counts as invalid.
     */
    private boolean isValidScheduleTime(ActionForm form) throws Exception {
        ScheduleRequestForm ssf = (ScheduleRequestForm) form;
        boolean returnValue = true;
        String schType = ssf.getScheduleType();
        try{
            if(!("Once".equals(schType))){
                return returnValue;
            }
            String date = ssf.getOnceDate();
            DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            Date inputDate = dateFormat.parse(date);
            inputDate.setHours(ssf.getOnceHours());
            inputDate.setMinutes(ssf.getOnceMinutes());
            if(inputDate.before(new Date())){
                returnValue = false;
            }
        }catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
        return   returnValue;
    }
    
    /**
     * True only when the stored record already has this exact template id. execute uses it to
     * allow re-saving a record whose template the user may no longer access.
     */
    private boolean checkTemplateModified(Long sReqID, Long templateID) throws Exception
    {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SWorkOrder"));
        sql.addSelectColumn(Column.getColumn("SWorkOrder", "WORKORDERID"));
        Criteria templateCrit = new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), sReqID, 0);
        templateCrit = templateCrit.and(new Criteria(Column.getColumn("SWorkOrder", "TEMPLATEID"), templateID, 0));
        sql.setCriteria(templateCrit);
        DataObject woDO = ResourcesUtil.getInstance().get(sql);
        return !woDO.isEmpty();
    }

    /**
     * Puts the template's SLA flag, the SLA choices within the user's scope and the current SLA on
     * the request for the SLA selector.
     */
    protected void setServiceSLAAttributes(Long templateId,Long currentServiceSLA,Long userId,HttpServletRequest request) throws Exception{
        Boolean hasSLAAssociations = ServiceTemplateUtil.getInstance().hasSLAAssociations(templateId);
        JSONArray serviceSlaAssociations = ServiceTemplateUtil.getInstance().getSlaAssociations(templateId, currentServiceSLA, userId);
        request.setAttribute("HAS_SERVICE_SLA_ASSOCIATIONS", hasSLAAssociations);
        request.setAttribute("Service_SLA_Associations", serviceSlaAssociations);
        request.setAttribute("Current_Service_SLA", currentServiceSLA);
    }

    /**
     * Receives the form as well but forwards straight to the four-argument version;
     * getRequestDetails calls it for MSP licenses.
     */
    protected void setServiceSLAAttributes(Long templateId,Long currentServiceSLA,Long userId,HttpServletRequest request,ScheduleRequestForm ssf) throws Exception{
        setServiceSLAAttributes(templateId, currentServiceSLA, userId, request);
    }

    /**
     * Empty here; getRequestDetails calls it for MSP or SCP setups, so an override can copy extra
     * stored values onto the form.
     */
    protected void setMSPSReqFormValues(ScheduleRequestForm sReqForm, DataObject sReqPersonality) throws Exception{

    }

}
