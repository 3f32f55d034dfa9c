/*
 * Struts action for the admin page of preventive maintenance tasks. Each task is a scheduled
 * request stored as an SWorkOrder record, with its SWorkOrderStates, custom field and CI rows, and
 * the page can list, add, edit, delete or run one at once. execute first checks the chosen
 * template, then dispatches on the form's save field and the mode parameter: saveDetails stores
 * the record through saveRequestDetails and then replaces its schedule, while edit loads the
 * record with getRequestDetails and the schedule with getScheduleDetails. Schedules are named
 * "ScheduledRequest" plus the record id, and SReqTask_Input rows link the scheduler's task input
 * to the record so deleteExistingCalendarSchedules can find it later. Each path forwards to
 * "scheduleReqPage", with divToShow choosing the list, template picker or detail view.
 */
package com.adventnet.servicedesk.setup.action;

import com.calvodex.sdpod.v3api.util.PMTaskUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;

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
import org.json.JSONObject;

/**
 * Struts 1 keeps one action instance for many requests, so woUtil is rewritten on every execute
 * call and resBndl is shared by all requests and by the static helpers below.
 */
public class ScheduleRequestAction extends Action {

    private static Logger logger = Logger.getLogger(ScheduleRequestAction.class.getName());
    /**
     * Assigned at the start of each execute call and read by getRequestDetails to fetch the
     * approvers saved with a record.
     */
    private WorkOrderUtil woUtil = null;
    /**
     * Filled from the first request that reaches execute and kept afterwards. The static
     * set*Details methods take their error text from it, so they depend on execute having run at
     * least once, and that text follows the first request's locale.
     */
    private static ResourceBundle resBndl = null;

    /**
     * Template validation runs before any save or mode branch. Any exception there, including a
     * non-numeric template id, a license check or a privilege check, returns the page at once with
     * the invalid-template message, so nothing is stored. After that, save takes precedence over
     * mode. The CI placeholder, schedule choice lists and list view data are set on every path
     * that is not returned early.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        logger.log(Level.INFO, "Inside ScheduleRequestAction ......... ");
        
        if (resBndl == null) {
            resBndl = ResourcesUtil.getInstance().getResourceBundle(request);
        }

        // This lookup uses the current request's bundle each time, unlike the cached resBndl.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        ScheduleRequestForm ssf = (ScheduleRequestForm) form;

        // Must be set here before getRequestDetails reads woUtil during edit mode.
        woUtil = WorkOrderUtil.getInstance();
        // Used as the default requester id when a new task is opened in add mode.
        Long userID = HdServiceDeskUtil.getInstance().getLoggedInUserID(request);

        //set  templates, priorities for incident/problem template
        HdServiceDeskUtil.getAsArrayList(woUtil.templateDefinition(), request, "templateArrayList");

        //set the priority values
        HdServiceDeskUtil.getAsArrayList(woUtil.priorityDefinition(), request, "priorityArrayList");
        //set the prioritymatrix values
        HdServiceDeskUtil.getAsArrayList(woUtil.getPriorityMatrix(), request, "priMatrixArrayList");

        //Setting Sites
        if (HdServiceDeskUtil.getInstance().isSiteEnabled()) {
            request.setAttribute("ShowSite", "true");
            Long loggedUserID = HdServiceDeskUtil.getInstance().getUserId();
            Map sites = HdServiceDeskUtil.getInstance().getTechnicianSites(loggedUserID);
            // The list comes from the logged-in technician's sites plus a default entry keyed 0;
            // saveRequestDetails stores a site id of "0" as no site.
            HdServiceDeskUtil.getAsArrayListWithDefault(sites, request, "siteArrayList", (long) 0);
        }

        //set the Services values
        HdServiceDeskUtil.getAsArrayList(ServiceCatalogUtil.getInstance().getActiveServiceMap(), request, "serviceArrayList");

        String reqTemplate = ssf.getReqTemplate();
        Long reqTemplateID = null;
        Long sReqID = null;
        // Stays -1 when the template has no parent service, and add mode then passes -1 to the
        // service name lookup and to the form.
        Long serviceID = -1L;//No I18n
        boolean isCatalogTemplate = false;
        // Edit switches this to detView; add mode switches it to selectTemplate or detView; the
        // other paths keep the list view.
        String divToShow = "listView";//No I18n

        String save = ssf.getSave();
        String sReqIDStr = request.getParameter("id");//No I18n
        String mode = request.getParameter("mode");//No I18n

        logger.log(Level.FINE, " divToShow {0}", divToShow);
        logger.log(Level.FINE, " save {0}", save);
        logger.log(Level.FINE, " sReqIDStr {0}", sReqIDStr);
        logger.log(Level.FINE, " mode {0}", mode);

        // The id query parameter wins over the form's sreqID. A missing or blank form value leaves
        // sReqID null, which the later checks read as no existing record.
        if (sReqIDStr != null) {
            sReqID = Long.valueOf(sReqIDStr);
        } else if (ssf.getSreqID() != null && !"".equals(ssf.getSreqID().trim())) {
            sReqID = Long.valueOf(ssf.getSreqID());
        }
        
        try {
            if (reqTemplate != null) {
                reqTemplateID = new Long(reqTemplate);

                // A catalog template needs both the ServiceCatalog module and the PM task flag; if
                // either is off, the exception goes to the catch below like any invalid template.
                isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(reqTemplateID);
                if (isCatalogTemplate) {
                    if (!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") || !ServiceDeskUtil.IS_SREQ_PMTASK_ENABLED) {
                        throw new ServiceDeskException(resBndl.getString("sdp.servicecatalog.license.error"));
                    }
                }

                //set the service (if any) for the template on its first load
                Long parentServiceId = WOTemplateUtil.getInstance().getParentService(reqTemplateID);
                if (parentServiceId != null) {
                    serviceID = parentServiceId;
                }

                //Check if it's available to the logged in technician's group
                String tempAvailability = WorkOrderUtil.getInstance().checkTemplateAvailablity(reqTemplateID, serviceID);
                // Any of the three alert results means the template is not available to the
                // technician. It is then accepted only while an existing task is being saved and
                // its stored TEMPLATEID equals the requested one; checkTemplateModified returns
                // true exactly in that case. Adding, opening a mode, or switching a task to such a
                // template throws.
                if ("ServiceAlert".equals(tempAvailability) || "IncidentAlert".equals(tempAvailability) || "DefaultAlert".equals(tempAvailability)) {  //No I18N
                    if (!(sReqID != null && save != null && !save.equals(""))) {    //user is not updating an existing schedule
                        throw new ServiceDeskException(resBndl.getString("sdp.common.noprivilege"));
                    }

                    //user is trying to update a request, in which case switching to an invalid template is not allowed
                    if (!checkTemplateModified(sReqID, reqTemplateID)) {
                        throw new ServiceDeskException(resBndl.getString("sdp.common.noprivilege"));
                    }
                }

            }

        } catch (Exception ex) {
            // Every failure above ends here with the list view and the generic invalid-template
            // message; the specific license or privilege text reaches only the log.
            HdAdminUtil.getInstance().setCVToRequest("sRequest", request);
            request.setAttribute("WOForm", ssf); //No I18n
            request.setAttribute("divToShow", divToShow); //No I18n
            HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.srequest.invalid.template"), false);
            logger.log(Level.SEVERE, "Invalid Template id was given.", ex);

            return mapping.findForward("scheduleReqPage");
        }

        // Saving takes precedence over mode. After saveDetails the flow still falls through to the
        // shared page setup below, so the list view is shown unless mode is add.
        if (save != null && !save.equals("")) {  //No I18N
            saveDetails(form, request);

        } else if (sReqID != null && mode != null) {
            ssf.setSreqID(sReqIDStr);

            // A task id that no longer exists, or a catalog task while the ServiceCatalog module
            // is off, stops the mode handling here with its own message.
            if (!isValidScheduleRequest(sReqID)) {

                HdAdminUtil.getInstance().setCVToRequest("sRequest", request);
                request.setAttribute("WOForm", ssf); //No I18n
                request.setAttribute("divToShow", divToShow); //No I18n
                HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.invalid.pmtask"), false);

                return mapping.findForward("scheduleReqPage");
            }

            //delete request if needed
            if (mode.equals("delete")) { //delete Scheduled Request

                logger.log(Level.INFO, " Delete Scheduled Request");

                Criteria criteria = new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), sReqID, QueryConstants.EQUAL);   //No I18N
                try {
                    // Schedules are found through SReqTask_Input by this id, so they are removed
                    // first, before the SWorkOrder rows matching the criteria are deleted. A
                    // failure in either step goes to the catch and reports the delete failure for
                    // this id.
                    deleteExistingCalendarSchedules(sReqID);
                    ResourcesUtil.getInstance().delete(criteria);
                    HdServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.delete.success.msg"), sReqID.toString()));
                    HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Preventive Task", "Preventive Maintenance Task Id : \"" + sReqID + "\" deleted.", "", 2, 3);
                } catch (Exception ex) {
                    HdServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.delete.failure"), sReqID.toString()), true);
                    HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Preventive Task", "Error while trying to delete scheduled request.", ex.toString(), 1, 3);
                    logger.log(Level.SEVERE, "Exception occured while trying to delete Scheduled Request ", ex);
                }

                // modify template if needed
            } else if (mode.equals("edit")) { // Edit Scheduled Request
                logger.log(Level.INFO, " Edit Scheduled Request");
                try {
                    // Request details fill the form and fieldDetails first, then schedule details
                    // fill the schedule fields. The detail view is chosen only if both calls
                    // succeed; otherwise the list view is shown with the edit failure message.
                    getRequestDetails(form, request);
                    getScheduleDetails(form, request);
                    divToShow = "detView";
                } catch (Exception ex) {
                    HdServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.edit.failure"), sReqID.toString()), true);
                    logger.log(Level.SEVERE, "Unable to fetch schedule ", ex);
                }

            } else if (mode.equals("execute")) { //create a request now from the Scheduled Request

                logger.log(Level.INFO, " Create Request from Scheduled Request");

                try {
                    // Creates a live request from this task right away; the returned request id
                    // appears in the success message and the system log.
                    Long woID = PMTaskUtil.getInstance().createReqFromSReq(sReqID);
                    logger.log(Level.INFO, " Created Request ID :: {0}", woID);
                    HdServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.execute.success.msg"), woID.toString(), sReqID.toString()));
                    HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Preventive Maintenance Task", "Request Id: \"" + woID + "\" is created from Preventive Maintenance Task.", "", 2, 4);
                } catch (ServiceDeskException exception) {
                    // Each of the three handled error codes picks its own message. Any other code
                    // from a ServiceDeskException adds no message and is not logged here.
                    int errorCode = exception.getErrorCode();
                    if (errorCode == 10003) {
                        HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.execute.failure.inactive.template"), false);
                    } else if (errorCode == 10002) {
                        HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.execute.failure.inactive.service"), false);
                    } else if (errorCode == 80000) {
                        // For code 80000 the exception's result object carries REASON and
                        // ACTION_INFO. REASON is HTML-encoded before it goes into the page
                        // message, while the raw text goes to the logger and the system log.
                        String negateComments = (String) exception.getResultObj().getAttribute("REASON");
                        HdServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.operation.denied"), XSSEncoder.getInstance().encodeHTML(negateComments)), false);
                        String actionDetails = (String) exception.getResultObj().getAttribute("ACTION_INFO");
                        String msg = "Negate action : Adding Request through Preventive Maintenance Task for ScheduleRequestID : " + sReqID + " is Denied by System. Reason : " + negateComments;
                        logger.log(Level.INFO, msg);
                        ServiceDeskUtil.getInstance().populateSystemLog("Request", "PM Task", msg, actionDetails, 1, 1);
                    }
                } catch (Exception ex) {
                    HdServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.execute.failure"), sReqID.toString()), true);
                    logger.log(Level.SEVERE, "Unable to fetch schedule ", ex);
                }
            }
        }

        // Both run on every path that reaches this point, so the page always gets the CI
        // placeholder list and the month, day, hour and minute choices.
        setRequestFormValues(ssf, request);
        setScheduleFormValues(request);

        // With no template chosen yet, the page asks for one first. With a template, the form is
        // prefilled: schedule enabled, requester id set to the logged-in user with an empty name,
        // and the service set to the template's parent service or -1.
        if ("add".equals(mode)) {
            if (reqTemplateID == null) {
                divToShow = "selectTemplate";//No I18n
            } else {
                divToShow = "detView";
                ssf.setEnableSchedule("on");
                ssf.setReqTemplate(reqTemplate);
                ssf.setTemplateName(WOTemplateUtil.getInstance().getTemplateName(reqTemplateID));
                ssf.setReqID(userID.toString());
                ssf.setReqName("");
                request.setAttribute("reqTemplate", reqTemplate);
                request.setAttribute("serviceName", ServiceCatalogUtil.getInstance().getActiveServiceMap().get(serviceID)); //No I18n
                ssf.setRequestServiceId(serviceID);

                ArrayList fieldDetails;
                // Catalog templates take their field details, approvers, resource view and
                // resources from the service catalog helpers; other templates use only the
                // standard template field details.
                if (isCatalogTemplate) {
                    Map serviceApproverList = ServiceTemplateUtil.getInstance().getServiceApproverDetails();
                    request.setAttribute("ServiceApprovers", serviceApproverList); //No I18n
                    request.setAttribute("isCatalogTemplate", "true");
                    request.setAttribute("templateName", WOTemplateUtil.getInstance().getTemplateName(reqTemplateID));
                    request.setAttribute("resourceView", ServiceCatalogUtil.getInstance().getResourceViewTypeForTemplate(reqTemplateID));
                    JSONObject catResJson = ServiceCatalogUtil.getInstance().getWorkOrderResources(reqTemplateID, null, false);
                    if (catResJson != null) {
                        request.setAttribute("SERVICE_RESOURCES", catResJson);
                    }
                    
                    // The template's stage 1 approvers are put on the page under
                    // stageOneApproverList.
                    List stageOneApproverList = ServiceTemplateUtil.getInstance().getApproversForService(reqTemplateID, 1L);
                    request.setAttribute("stageOneApproverList", stageOneApproverList);   //No I18N

                    fieldDetails = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(request, reqTemplate, "Technician", null, null, null);
                } else {
                    fieldDetails = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(request, reqTemplate, "Technician", null, null, null);
                }
                request.setAttribute("fieldDetails", fieldDetails);//No I18n
                // selectAll is true and there is no record id, so setTemplateTasks marks every
                // task of the template as selected.
                setTemplateTasks(reqTemplate, true, null, request);
                WOTemplateUtil.getInstance().setWorkorderFormValues(ssf, fieldDetails);
            }
        }
        request.setAttribute("WOForm", ssf); //No I18n
        request.setAttribute("divToShow", divToShow); //No I18n
        // Failing to load the list view data only adds a failure message; the page is still
        // forwarded.
        try {
            HdAdminUtil.getInstance().setCVToRequest("sRequest", request);
        } catch (Exception dae) {
            
            HdServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listview.failure"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")), true);
            logger.log(Level.SEVERE, " Exception while trying to get the rule's List.", dae);
        }
        return mapping.findForward("scheduleReqPage");
    }

    /**
     * Puts a one-entry list under wsArrayList whose key 0 holds the localized select-CI label. On
     * failure the stack trace is printed and the attribute is not set.
     */
    private void setRequestFormValues(ScheduleRequestForm f, HttpServletRequest request) {

        try {
            Hashtable wsHash = new Hashtable();
            wsHash.put(new Integer(0), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.helpdesk.common.select.ci"));
            HdServiceDeskUtil.getAsArrayList(wsHash, request, "wsArrayList");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads localized month and day names and the hour and minute choices used by the schedule
     * fields. Any missing resource key stops the rest of the attributes, and the exception is only
     * printed.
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
            String[] allMonths = new String[]{jan, feb, mar, apr, may, jun, jul, aug, sep, oct, nov, dec};
            request.setAttribute("allMonths", allMonths);
            // Month values run 0 to 11, the zero-based MONTH_OF_YEAR numbering that
            // getDateInReqFormat shifts by one and that setMonthlyDetails collects into
            // selectedMonths.
            String[] monthsVals = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11"};
            request.setAttribute("monthsVals", monthsVals);
            String sun = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.sun");
            String mon = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.mon");
            String tue = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.tue");
            String wed = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.wed");
            String thu = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.thu");
            String fri = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.fri");
            String sat = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.days.sat");
            String[] allDays = new String[]{sun, mon, tue, wed, thu, fri, sat};
            request.setAttribute("allDays", allDays);
            // Keys "1" to "7" start at Sunday, the same numbering as daysVals.
            Hashtable hash = new Hashtable();
            hash.put("1", sun);
            hash.put("2", mon);
            hash.put("3", tue);
            hash.put("4", wed);
            hash.put("5", thu);
            hash.put("6", fri);
            hash.put("7", sat);
            HdServiceDeskUtil.getAsArrayList(hash, request, "daysArrayList");
            String[] daysVals = new String[]{"1", "2", "3", "4", "5", "6", "7"};
            request.setAttribute("daysVals", daysVals);
            // Hours run 0 to 23 and minutes come in quarter-hour steps; both are passed as numbers
            // to CalendarScheduler.getConvertedTime when saving.
            String[] allHours = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};
            String[] allMinutes = new String[]{"00", "15", "30", "45"};
            request.setAttribute("allHours", allHours);
            request.setAttribute("allMinutes", allMinutes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the stored task with getSReqSelectQuery and copies it into the form and request
     * attributes for the edit view. A template id already in the form overrides the stored one, so
     * the page can be reloaded with another template while keeping the task's id. If either the
     * SWorkOrder or the SWorkOrderStates rows are missing, the form is left as it was and only the
     * template name and attachments are set, because isCatalog stays false.
     */
    private void getRequestDetails(ActionForm form, HttpServletRequest request) throws Exception {

        logger.log(Level.INFO, " Inside getRequestDetails");

        ScheduleRequestForm ssf = (ScheduleRequestForm) form;
        String sReqIDStr = ssf.getSreqID();
        // A null or non-numeric sreqID throws NumberFormatException here, which execute's edit
        // branch catches.
        Long sReqID = new Long(sReqIDStr);
        request.setAttribute("woID", sReqID); //No I18n
        String reqTemplate = ssf.getReqTemplate();
        SelectQuery sql = getSReqSelectQuery(sReqID);

        Long reqTemplateID = null;
        Long reqID = null;
        boolean isCatalog = false;
        Long serviceID = null;
        
        DataObject sReqDO = DataAccessUtil.getInstance().get(sql);

        logger.log(Level.FINE, " Scheduled Request DataObject :: {0}", sReqDO);

        if (sReqDO.containsTable("SWorkOrder") && sReqDO.containsTable("SWorkOrderStates")) {

            Row sWORow = sReqDO.getFirstRow("SWorkOrder"); //No I18n
            Row sWOSRow = sReqDO.getFirstRow("SWorkOrderStates"); //No I18n

            reqID = (Long) sWORow.get("REQUESTERID"); //No I18n
            String title = (String) sWORow.get("TITLE"); //No I18n
            String description = (String) sWORow.get("DESCRIPTION"); //No I18n
            // CREATEDTIME is a millisecond timestamp, formatted further down as dd MMM yyyy,
            // HH:mm:ss for the form.
            Long createdTime = ((Long) sWORow.get("CREATEDTIME")).longValue(); //No I18n

            //set template tasks option
            if (reqTemplate != null && !"".equals(reqTemplate)) {
                // A template in the form means the user picked another one, so all of its tasks
                // start selected.
                reqTemplateID = new Long(reqTemplate);
                setTemplateTasks(reqTemplateID.toString(), true, sReqID.toString(), request);
            } else {
                // Without a form template, the stored template is used and the task checkboxes
                // follow the selection saved for this record.
                reqTemplateID = (Long) sWORow.get("TEMPLATEID"); //No I18n
                setTemplateTasks(reqTemplateID.toString(), false, sReqID.toString(), request);
            }

            //set the service (if any) for the template on its first load
            serviceID = WOTemplateUtil.getInstance().getParentService(reqTemplateID);
            if (serviceID == null) {
                serviceID = -1L;    //Using a value not found in DB to select the No Selection value
            }

            // The catalog flag is read from the template in use, not from the stored
            // IS_CATALOG_TEMPLATE, so after a template switch the field details follow the new
            // template.
            isCatalog = ServiceCatalogUtil.getInstance().isCatalogTemplate(reqTemplateID);

            ssf.setRequestServiceId(serviceID);

            ArrayList fieldDetails;
            
            if (isCatalog) {
                fieldDetails = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(request, reqTemplateID, "Technician", null, null, null);
            } else {
                fieldDetails = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(request, reqTemplateID, "Technician", null, null, null);
            }

            // Stored values are looked up for each field, set on the field details and collected
            // by form name, and that map is then copied into the form.
            HashMap fieldValues = setSWorkOrderValues(fieldDetails, sReqID.toString(), sReqDO);
            WOTemplateUtil.getInstance().setWorkorderFormValues(ssf, fieldValues);

            request.setAttribute("fieldDetails", fieldDetails);//No I18n

            ssf.setReqTemplate(reqTemplateID.toString());
            ssf.setTemplateName(WOTemplateUtil.getInstance().getTemplateName(reqTemplateID));
            // serviceName is looked up in the service map by serviceID, which is -1 when the
            // template has no parent service.
            request.setAttribute("serviceName", ServiceCatalogUtil.getInstance().getServiceMap().get(serviceID)); //No I18n
            ssf.setReqID(reqID.toString());
            String reqName = HdServiceDeskUtil.getInstance().getUserName(reqID);
            ssf.setReqName(reqName);
            ssf.setLocation(HdServiceDeskUtil.getInstance().getUserDeptName(reqID));
            ssf.setContactNumber(HdServiceDeskUtil.getInstance().getUserContactNumber(reqID));
            ssf.setJobTitle(HdServiceDeskUtil.getInstance().getUserJobTitle(reqID));
            ssf.setCreatedTime(DateTime.longdateToString(createdTime, "dd MMM yyyy, HH:mm:ss"));
            ssf.setTitle(title);
            request.setAttribute("ScheduleName", title);
            ssf.setDescription(description);
            // The editor comes from SWorkOrderStates and its id is turned into a display name for
            // the form.
            Long editor = (Long) sWOSRow.get("EDITORID"); //No I18n
            String editorName = HdServiceDeskUtil.getInstance().getUserName(editor);
            ssf.setEditorName(editorName);
        }

        //Fill up the ServiceRequestTemplate field details
        if (isCatalog) {
            request.setAttribute("isCatalogTemplate", "true");
            request.setAttribute("resourceView", ServiceCatalogUtil.getInstance().getResourceViewTypeForTemplate(reqTemplateID));
            //SERVICE RESOURCES
            JSONObject catResJson = ServiceCatalogUtil.getInstance().getWorkOrderResources(reqTemplateID, sReqID, false, true);
            if (catResJson != null) {
                request.setAttribute("SERVICE_RESOURCES", catResJson);
            }
            //Service Approver Details
            Map serviceApproverList = ServiceTemplateUtil.getInstance().getServiceApproverDetails();
            request.setAttribute("ServiceApprovers", serviceApproverList); //No I18n
            // Approvers saved with this record are preferred. Only when woUtil returns null does
            // the page fall back to the template's stage 1 approvers; an empty list is kept as it
            // is.
            List stageOneApproverList = woUtil.getApproversForScheduleRequest(sReqID);
            if (stageOneApproverList == null) {
                stageOneApproverList = ServiceTemplateUtil.getInstance().getApproversForService(reqTemplateID, 1L);
            }
            request.setAttribute("stageOneApproverList", stageOneApproverList);   //No I18N
        }

        request.setAttribute("templateName", ssf.getTemplateName());

        // Attachments are looked up under the "SRequest" module key and the record id, the same
        // key saveRequestDetails uses when adding them.
        Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("SRequest", sReqID);
        request.setAttribute("attDetails", attDetails);//No I18n

    }

    /**
     * Builds, without running it, the query that loads one scheduled request with its child rows.
     * A first query does run, reading IS_CATALOG_TEMPLATE and SERVICEID, because the catalog-only
     * joins and the per-service field table depend on those values. The inner join to
     * SWorkOrderStates means a record with no states row is not loaded; the other tables are
     * left-joined, so missing custom field, CI or resource rows only leave those tables out of the
     * result.
     */
    protected SelectQueryImpl getSReqSelectQuery(Long sReqID) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SWorkOrder"));
        sql.addSelectColumn(Column.getColumn("SWorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("SWorkOrder", "SERVICEID"));
        sql.addSelectColumn(Column.getColumn("SWorkOrder", "IS_CATALOG_TEMPLATE"));
        Criteria woCR = new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), sReqID, QueryConstants.EQUAL);
        sql.setCriteria(woCR);
        DataObject woDO = ResourcesUtil.getInstance().get(sql);

        Boolean isSCatalogTemplate = (Boolean) woDO.getFirstValue("SWorkOrder", "IS_CATALOG_TEMPLATE");

        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SWorkOrder"));
        Column col = Column.getColumn("SWorkOrder", "*");
        sq.addSelectColumn(col);

        col = Column.getColumn("SWorkOrderStates", "*");
        sq.addSelectColumn(col);

        col = Column.getColumn("SWorkOrder_Fields", "*");
        sq.addSelectColumn(col);

        col = Column.getColumn("SWorkOrder_Multi_Fields", "*");
        sq.addSelectColumn(col);

        Criteria soCr = new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), sReqID, QueryConstants.EQUAL);
        sq.setCriteria(soCr);

        String[] sworkorderPK = new String[]{"WORKORDERID"};
        String[] sworkorderStatesPK = new String[]{"WORKORDERID"};
        // Each join uses the same WORKORDERID key on both sides, so every child table is matched
        // to this one record.
        Join j1 = new Join("SWorkOrder", "SWorkOrderStates", sworkorderPK, sworkorderStatesPK, Join.INNER_JOIN);
        sq.addJoin(j1);

        String[] sworkorderFieldsPK = new String[]{"WORKORDERID"};
        Join j2 = new Join("SWorkOrder", "SWorkOrder_Fields", sworkorderPK, sworkorderFieldsPK, Join.LEFT_JOIN);
        sq.addJoin(j2);

        String[] sworkorderToCIPK = new String[]{"WORKORDERID"};
        Join j3 = new Join("SWorkOrder", "SWorkOrderToCI", sworkorderPK, sworkorderToCIPK, Join.LEFT_JOIN);
        sq.addJoin(j3);

        col = Column.getColumn("SWorkOrderToCI", "*");
        sq.addSelectColumn(col);

        String[] sworkorderMultiFieldsPK = new String[]{"WORKORDERID"};
        Join j4 = new Join("SWorkOrder", "SWorkOrder_Multi_Fields", sworkorderPK, sworkorderMultiFieldsPK, Join.LEFT_JOIN);
        sq.addJoin(j4);

        //Join with the UDF field tables
        if (isSCatalogTemplate) {
            col = Column.getColumn("SServiceCatalog_Fields", "*");
            sq.addSelectColumn(col);

            String[] serviceCatalogFieldsPK = new String[]{"WORKORDERID"};
            Join serviceCatelogFieldsJoin = new Join("SWorkOrder", "SServiceCatalog_Fields", sworkorderPK, serviceCatalogFieldsPK, Join.LEFT_JOIN);
            sq.addJoin(serviceCatelogFieldsJoin);

            String[] serviceCategoryFieldsPK = new String[]{"WORKORDERID"};
            // The per-service PM task field table is named by ServiceCatalogUtil from the record's
            // service, so catalog records of different services join different tables.
            String serviceCategoryFieldsTable = ServiceCatalogUtil.getInstance().getServicePMTaskTable((Long) woDO.getFirstValue("SWorkOrder", "SERVICEID"));
            col = Column.getColumn(serviceCategoryFieldsTable, "*");
            sq.addSelectColumn(col);

            Join serviceCategoryFiedsJoin = new Join("SWorkOrder", serviceCategoryFieldsTable, sworkorderPK, serviceCategoryFieldsPK, Join.LEFT_JOIN);
            sq.addJoin(serviceCategoryFiedsJoin);

            String[] swo_ResourcesPK = new String[]{"WOID"};
            // SWO_Resources is keyed by WOID instead of WORKORDERID, and SResourcesQAMapping is
            // then joined from SWO_Resources through UID to MAPPINGID.
            Join joinResources = new Join("SWorkOrder", "SWO_Resources", sworkorderPK, swo_ResourcesPK, Join.LEFT_JOIN);
            sq.addJoin(joinResources);
            sq.addSelectColumn(Column.getColumn("SWO_Resources", "*"));
            String[] swoResourcesPK = new String[]{"UID"};
            String[] swoResourceQAMappingPK = new String[]{"MAPPINGID"};
            Join joinAnswersTable = new Join("SWO_Resources", "SResourcesQAMapping", swoResourcesPK, swoResourceQAMappingPK, Join.LEFT_JOIN);
            sq.addJoin(joinAnswersTable);
            sq.addSelectColumn(Column.getColumn("SResourcesQAMapping", "*"));
        }

        logger.log(Level.FINE, " Scheduled Request SelectQueryImpl :: {0}", sq);
        return sq;
    }

    /**
     * Uses the same "ScheduledRequest" plus id name that saveDetails stores. The type defaults to
     * Once; calendar details run first and periodic details second, so an enabled periodic
     * schedule overrides whatever the calendar step set.
     */
    private void getScheduleDetails(ActionForm form, HttpServletRequest request) throws Exception {

        logger.log(Level.INFO, " Inside getScheduleDetails");

        ScheduleRequestForm ssf = (ScheduleRequestForm) form;
        String sReqIDStr = ssf.getSreqID();
        String scheduleName = "ScheduledRequest" + sReqIDStr; //No I18n
        ssf.setScheduleType("Once"); //No I18n
        getCalendarDetails(scheduleName, form, request);
        getPeriodicDetails(scheduleName, form, request);
    }

    /**
     * Errors from the lookup are logged and not thrown, so the edit view still opens with whatever
     * schedule fields were already set.
     */
    private void getPeriodicDetails(String scheduleName, ActionForm form, HttpServletRequest request) {

        logger.log(Level.INFO, " Inside getPeriodicDetails");

        try {
            ScheduleRequestForm ssf = (ScheduleRequestForm) form;
            DataObject periodicDo = getPeriodicDO(scheduleName);

            logger.log(Level.FINE, " PeriodicDO :: {0}", periodicDo);

            if (!periodicDo.isEmpty()) {
                Row periodicRow = periodicDo.getFirstRow("Periodic");   //No I18N
                // The type becomes Periodic only when the scheduler reports the schedule as
                // enabled; a disabled periodic schedule keeps the earlier type but still has its
                // interval copied.
                if (CalendarScheduler.isScheduleEnabled(scheduleName)) {
                    ssf.setEnableSchedule("on"); //No I18n
                    ssf.setScheduleType("Periodic"); //No I18n
                }
                //interval is stored in hours and shown in days
                Long interval = (Long) periodicRow.get("TIME_PERIOD");  //No I18N
                if (interval.toString() != null) {
                    long inter = interval.longValue();
                    // Integer division by 24 turns the stored hours into days: 168 gives "7", and
                    // 36 would give "1". saveDetails stores whole days times 24, so its values
                    // divide evenly.
                    inter = inter / (24);
                    ssf.setScheduleInterval(new Long(inter).toString());

                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error occurred while trying to fetch schedule details", ex);
        }
    }

    /**
     * An empty result means there is no periodic schedule under this exact name.
     */
    private DataObject getPeriodicDO(String scheduleName) throws Exception {
        String table0 = "Schedule"; //No I18n
        String table1 = "Periodic"; //No I18n
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table0));
        Column col = Column.getColumn(table0, "*");
        sq.addSelectColumn(col);
        col = Column.getColumn(table1, "*");
        sq.addSelectColumn(col);
        Criteria c = new Criteria(Column.getColumn(table0, "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL);
        sq.setCriteria(c);

        String base[] = {"SCHEDULE_ID"};
        // Schedule and Periodic are inner-joined on SCHEDULE_ID, so a Schedule row with no
        // Periodic row is not returned.
        Join j0 = new Join(table0, table1, base, base, Join.INNER_JOIN);
        sq.addJoin(j0);
        logger.log(Level.FINE, "Going to get schedule period : {0} ", sq);
        DataObject periodicDO = DataAccessUtil.getInstance().get(sq);

        logger.log(Level.FINE, "The Periodic Table DO  is {0}", periodicDO);
        return periodicDO;
    }

    /**
     * Exceptions are logged and not thrown, so a broken calendar schedule does not stop the edit
     * view.
     */
    private void getCalendarDetails(String scheduleName, ActionForm form, HttpServletRequest request) {

        logger.log(Level.INFO, " Inside getCalendarDetails");

        try {
            logger.log(Level.INFO, "Schedule Request Action : Going to fetch configured scheduling details");
            ScheduleRequestForm ssf = (ScheduleRequestForm) form;
            DataObject calendarDo = getCalendarDO(scheduleName);

            logger.log(Level.FINE, " CalendarDO :: {0}", calendarDo);

            // The enable flag is set only when Calendar rows exist and the scheduler reports the
            // schedule as enabled.
            if (!calendarDo.isEmpty() && CalendarScheduler.isScheduleEnabled(scheduleName)) {
                ssf.setEnableSchedule("on"); //No I18n
            }

            // Runs even for an empty DO, in which case it returns "" and leaves the type at Once.
            String errorMssg = getConfiguredScheduleDetails(ssf, calendarDo);
            if (!errorMssg.equalsIgnoreCase("")) { //No I18n
                logger.log(Level.SEVERE, errorMssg);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error occurred while trying to fetch schedule details", ex);
        }
    }

    private DataObject getCalendarDO(String scheduleName) throws Exception {
        // The LIKE pattern built from the name plus "_*" is combined with an exact-name match, so
        // both forms of the name are read.
        String schName = scheduleName + "_*"; //No I18n
        String table0 = "Schedule";  //No I18n
        String table1 = "Calendar"; //No I18n
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table0));
        Column col = Column.getColumn(table0, "*"); //No I18n
        sq.addSelectColumn(col);
        col = Column.getColumn(table1, "*"); //No I18n
        sq.addSelectColumn(col);
        Criteria c = new Criteria(Column.getColumn(table0, "SCHEDULE_NAME"), schName, QueryConstants.LIKE); //No I18n
        c = c.or(new Criteria(Column.getColumn(table0, "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL)); //No I18n
        sq.setCriteria(c);
        String base[] = {"SCHEDULE_ID"}; //No I18n
        Join j0 = new Join(table0, table1, base, base, Join.INNER_JOIN);
        sq.addJoin(j0);
        logger.log(Level.FINE, "Going to get schedule period : {0} ", sq);
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Maps stored Calendar rows back to the form's schedule type and fields, reversing how
     * handleCalendarScheduling saved them, and uses REPEAT_FREQUENCY from the first Calendar row.
     * It returns "" on success or the error text from the chosen setter, and "" for an empty DO.
     */
    public static String getConfiguredScheduleDetails(ScheduleRequestForm form, DataObject calendarDO) throws Exception {
        if (!calendarDO.isEmpty()) {
            String repeat_frequency;
            Row calendarRow = calendarDO.getRow("Calendar"); //No I18n
            repeat_frequency = (String) calendarRow.get("REPEAT_FREQUENCY"); //No I18n
            if (repeat_frequency.equalsIgnoreCase("Daily")) { //No I18n
                form.setScheduleType("Daily"); //No I18n
                return setDailyDetails(form, calendarDO);
            } else if (repeat_frequency.equalsIgnoreCase("Weekly")) { //No I18n
                // A Weekly row with WEEK "-1" is shown as a weekly schedule. Any other WEEK value
                // is shown as Monthly on a weekday, because monthly schedules on a given weekday
                // are also read back with a Weekly frequency.
                String testString = calendarRow.get("WEEK").toString(); //No I18n
                if (testString.equals("-1")) { //No I18n
                    form.setScheduleType("Weekly"); //No I18n
                    return setWeeklyDetails(form, calendarDO);
                } else {
                    form.setScheduleType("Monthly"); //No I18n
                    form.setWeekOrDay("WeekDay"); //No I18n
                    return setMonthlyDetails(form, calendarDO);
                }
            } else if (repeat_frequency.equalsIgnoreCase("Monthly") || repeat_frequency.equalsIgnoreCase("Yearly")) { //No I18n
                // Yearly is included because scheduleRequestMonthly saves monthly schedules with
                // the type Yearly.
                form.setScheduleType("Monthly"); //No I18n
                return setMonthlyDetails(form, calendarDO);
            } else {
                // Any other frequency is treated as a one-time schedule.
                form.setScheduleType("Once"); //No I18n
                return setOnceDetails(form, calendarDO);
            }
        }
        return "";
    }

    /**
     * Copies a one-time Calendar row into the form. Any failure is logged and returns the
     * localized error text from resBndl, which must already be loaded.
     */
    public static String setOnceDetails(ScheduleRequestForm ssf, DataObject calendarDO) { //schedule once

        try {
            Row calendarRow = calendarDO.getRow("Calendar"); //No I18n
            long time_Of_Day = Long.parseLong(calendarRow.get("TIME_OF_DAY").toString()); //No I18n
            String date = getDateInReqFormat(calendarRow);
            // TIME_OF_DAY is read as seconds after midnight: 37800 gives 37800 / 3600 = 10 hours
            // and (37800 % 3600) / 60 = 30 minutes.
            int h = (int) time_Of_Day / 3600;
            int m = (int) (time_Of_Day % 3600) / 60;
            Integer hour = new Integer(h);
            Integer min = new Integer(m);

            logger.log(Level.FINE, "Time in calendar scheduler {0} {1}", new Object[]{hour, min}); //No I18n
            ssf.setOnceDate(date);
            ssf.setOnceHours(hour);
            ssf.setOnceMinutes(min);
            return "";
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to add schedule ", ex);
            return resBndl.getString("sdp.admin.srequest.addschedule.error");
        }
    }

    /**
     * Same decoding as setOnceDetails, 37800 seconds giving 10:30, but it fills the daily fields,
     * including the start date built by getDateInReqFormat.
     */
    public static String setDailyDetails(ScheduleRequestForm ssf, DataObject calendarDO) {
        try {
            Row calendarRow = calendarDO.getRow("Calendar"); //No I18n
            long time_Of_Day = Long.parseLong(calendarRow.get("TIME_OF_DAY").toString()); //No I18n
            String date = getDateInReqFormat(calendarRow);
            int h = (int) time_Of_Day / 3600;
            int m = (int) (time_Of_Day % 3600) / 60;
            Integer hour = new Integer(h);
            Integer min = new Integer(m);

            logger.log(Level.FINE, "Time in calendar scheduler {0} {1}", new Object[]{hour, min}); //No I18n
            ssf.setDailyDate(date);
            ssf.setDailyHours(hour);
            ssf.setDailyMinutes(min);
            return "";
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to add schedule ", ex);
            return resBndl.getString("sdp.admin.srequest.addschedule.error");
        }
    }

    /**
     * Reads one Calendar row per selected weekday and takes the time from the first row.
     */
    public static String setWeeklyDetails(ScheduleRequestForm ssf, DataObject calendarDO) {
        try {
            // Has seven slots, filled in row order with unused slots left null: rows for days 2
            // and 6 give {"2", "6", null, ...}. An eighth row overflows the array, and the catch
            // returns the error text.
            String[] daysOfWeek = new String[7];
            Iterator iterator = calendarDO.getRows("Calendar"); //No I18n
            Row calendarRow = (Row) iterator.next();
            long time_Of_Day = Long.parseLong(calendarRow.get("TIME_OF_DAY").toString()); //No I18n
            int count = 0;
            daysOfWeek[0] = ((Integer) calendarRow.get("DAY_OF_WEEK")).toString(); //No I18n
            count++;
            while (iterator.hasNext()) {
                calendarRow = (Row) iterator.next();
                daysOfWeek[count] = ((Integer) calendarRow.get("DAY_OF_WEEK")).toString(); //No I18n
                count++;
            }
            int h = (int) time_Of_Day / 3600;
            int m = (int) (time_Of_Day % 3600) / 60;
            Integer hour = new Integer(h);
            Integer min = new Integer(m);
            ssf.setWeeklyHours(hour);
            ssf.setWeeklyMinutes(min);
            ssf.setSelectedDays(daysOfWeek);
            return "";
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to add schedule ", ex);
            return resBndl.getString("sdp.admin.srequest.addschedule.error");
        }
    }

    public static String setMonthlyDetails(ScheduleRequestForm ssf, DataObject calendarDO) {
        try {
            // Has twelve slots, one per month row, with unused slots left null.
            String[] selectedMonths = new String[12];
            Iterator allMonthsIterator = calendarDO.getRows("Calendar");
            Row calendarRow = (Row) allMonthsIterator.next();
            long time_Of_Day = Long.parseLong(calendarRow.get("TIME_OF_DAY").toString()); //No I18n

            logger.log(Level.FINE, " Calendar Row :: {0}", calendarRow);

            Integer dayOfWeek = (Integer) calendarRow.get("DAY_OF_WEEK"); //No I18n
            Integer dayOfMonth = (Integer) calendarRow.get("DATE_OF_MONTH"); //No I18n
            
            logger.log(Level.FINE, " DAY_OF_WEEK :: {0}", dayOfWeek);
            logger.log(Level.FINE, " DAY_OF_WEEK :: {0}", dayOfMonth);

            // The first row decides the mode: a DAY_OF_WEEK other than null or -1 means a weekday
            // in the month; otherwise a DATE_OF_MONTH other than null or -1 means a day number.
            if ((dayOfWeek != null) && (dayOfWeek.intValue() != -1)) {
                ssf.setWeekOrDay("WeekDay"); //No I18n
                ssf.setDayOfWeek(dayOfWeek.toString());
            } else if ((dayOfMonth != null) && (dayOfMonth.intValue() != -1)) {
                ssf.setWeekOrDay("Day"); //No I18n
                Boolean useReverseDate = false;
                // MONTH_OF_YEAR 1 is February in the zero-based numbering of monthsVals. The
                // USE_DATE_IN_REVERSE flag is read from the first row for any other month.
                Iterator nonFebMonths = calendarDO.getRows("Calendar", new Criteria(new Column("Calendar", "MONTH_OF_YEAR"), 1, QueryConstants.NOT_EQUAL)); //No I18n
                Row nonFebMonth = null;

                if (nonFebMonths.hasNext()) {
                    nonFebMonth = (Row) nonFebMonths.next();
                    useReverseDate = (Boolean) nonFebMonth.get("USE_DATE_IN_REVERSE"); //No I18n                        
                }
                // The day number shown is chosen this way: a flagged non-February row shows 31; a
                // single flagged row shows 29; a flagged first row with other rows takes the date
                // stored on the non-February row; an unflagged first row shows its own
                // DATE_OF_MONTH.
                if (useReverseDate) {
                    ssf.setDayOfMonth("31");
                } else {
                    // Only the first row has been taken from this iterator so far, so hasNext is
                    // false exactly when the DO holds a single Calendar row.
                    if ((Boolean) calendarRow.get("USE_DATE_IN_REVERSE") && !allMonthsIterator.hasNext()) {
                        ssf.setDayOfMonth("29");
                    } else if ((Boolean) calendarRow.get("USE_DATE_IN_REVERSE")) {
                        ssf.setDayOfMonth((nonFebMonth.get("DATE_OF_MONTH")).toString());
                    } else {
                        ssf.setDayOfMonth((dayOfMonth).toString());
                    }
                }
            }
            int count = 0;
            selectedMonths[0] = ((Integer) calendarRow.get("MONTH_OF_YEAR")).toString(); //No I18n
            count++;
            while (allMonthsIterator.hasNext()) {
                calendarRow = (Row) allMonthsIterator.next();
                selectedMonths[count] = ((Integer) calendarRow.get("MONTH_OF_YEAR")).toString(); //No I18n
                count++;
            }
            int h = (int) time_Of_Day / 3600;
            int m = (int) (time_Of_Day % 3600) / 60;
            Integer hour = new Integer(h);
            Integer min = new Integer(m);
            ssf.setMonthlyHours(hour);
            ssf.setMonthlyMinutes(min);
            ssf.setSelectedMonths(selectedMonths);
            return "";
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to add schedule ", ex);
            return resBndl.getString("sdp.admin.srequest.addschedule.error");
        }
    }

    /**
     * Runs the steps in order. The time check runs before anything is stored. The task is then
     * saved, the schedules already linked to its id are deleted, and a new schedule is added under
     * the same name. An unchecked enable box still creates the schedule and then disables it, so
     * its settings are read back on the next edit. Any exception, including a non-positive
     * interval, shows the save failure message, and by then the task itself may already be stored.
     */
    private void saveDetails(ActionForm form, HttpServletRequest request) throws Exception {

        logger.log(Level.INFO, " Inside saveDetails {0}"); //No I18n
        try {
            ScheduleRequestForm ssf = (ScheduleRequestForm) form;

            
            // Only one-time schedules are checked against the current time; see
            // isValidScheduleTime.
            if (!isValidScheduleTime(ssf)) {
                HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.notavalid.time"), false);
                return;
            }

            Long sReqID = saveRequestDetails(ssf, request);

            // A null id skips scheduling and the success message.
            if (sReqID != null) {

                String scheduleName = "ScheduledRequest" + sReqID.toString(); // No I18N

                logger.log(Level.FINE, " Saving scheduling details ::> Schedule Name : {0}", scheduleName);

                // The old schedule must go before the new one is added, because the new one reuses
                // the same name.
                deleteExistingCalendarSchedules(sReqID);

                String enableSchedule = ssf.getEnableSchedule();
                String schType = ssf.getScheduleType();
                
                // This check ignores case, while handleCalendarScheduling compares the calendar
                // types exactly; a type that matches none of them adds no schedule.
                if (schType.equalsIgnoreCase("Periodic")) {
                    String scheduleInterval = ssf.getScheduleInterval();
                    if (scheduleInterval != null) {
                        // Days from the form: "7" becomes 168 hours. Zero or negative days are
                        // rejected below, and non-numeric text throws NumberFormatException into
                        // the catch.
                        long schedule = new Long(scheduleInterval);
                        //converting it to hours
                        schedule = schedule * 24;

                        //Valid schedule value for PMT should be greater than 0
                        if (schedule <= 0) {
                            throw new ServiceDeskException(resBndl.getString("sdp.admin.srequest.saveschedule.error"));
                        }
                        handlePeriodicScheduling(scheduleName, new Long(schedule), sReqID);
                    }
                } else {
                    handleCalendarScheduling(sReqID, scheduleName, schType, ssf, request);
                }
                // A null value or anything other than "on" disables the schedule that was just
                // created.
                if (enableSchedule == null || !enableSchedule.equalsIgnoreCase("on")) { //No I18n
                    CalendarScheduler.disableTaskInputForSchedule(scheduleName);
                }
                HdServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.schedule.save.success.msg"));
            }
        } catch (Exception ex) {
            HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.schedule.save.failure"), true);
            logger.log(Level.SEVERE, "Unable to add schedule ", ex);
        }
    }

    /**
     * Writes the form into the SWorkOrder and SWorkOrderStates rows, CI links, custom fields,
     * template tasks, catalog resources, approvers and attachments, and returns the record id. It
     * updates when the form carries an sreqID whose rows can still be loaded, and inserts a new
     * record otherwise. Row changes are first made in memory in sReqDO and then stored by
     * ResourcesUtil add or update; catalog cleanup, resources and approvers are written in further
     * steps afterwards.
     */
    private Long saveRequestDetails(ActionForm form, HttpServletRequest request) throws Exception {

        logger.log(Level.INFO, " Inside saveRequestDetails ");

        ScheduleRequestForm f = (ScheduleRequestForm) form;
        Long sReqID = null;
        boolean isSReqExists = false;
        String sReqIDStr = f.getSreqID();

        logger.log(Level.FINE, " sReqIDStr {0}", sReqIDStr);

        // A non-empty sreqID only marks the record as existing for now; it is checked again once
        // the rows are loaded.
        if ((sReqIDStr != null) && (!sReqIDStr.equals(""))) {
            isSReqExists = true;
        }

        DataObject sReqDO = null;
        Row sWORow = null, sWOSRow = null;

        logger.log(Level.FINE, " isSReqExists {0}", isSReqExists);

        if (!isSReqExists) {
            sReqDO = ResourcesUtil.getInstance().constructDataObject();
            sWORow = new Row("SWorkOrder"); //No I18n
            sWOSRow = new Row("SWorkOrderStates"); //No I18n
        } else {    //Request Exists, So get the DO for that
            SelectQuery sq = getSReqSelectQuery(new Long(sReqIDStr));

            sReqDO = DataAccessUtil.getInstance().get(sq);

            logger.log(Level.FINE, " Scheduled Request DataObject :: {0}", sReqDO);
            if (sReqDO.containsTable("SWorkOrder") && sReqDO.containsTable("SWorkOrderStates")) {
                sWORow = sReqDO.getFirstRow("SWorkOrder"); //No I18n
                sWOSRow = sReqDO.getFirstRow("SWorkOrderStates"); //No I18n
            } else {
                // The id no longer loads a full record, so it falls back to inserting a new one.
                sReqDO = ResourcesUtil.getInstance().constructDataObject();
                sWORow = new Row("SWorkOrder"); //No I18n
                sWOSRow = new Row("SWorkOrderStates"); //No I18n
                isSReqExists = false;
            }
        }

        // This text goes to the system log at the end; the last argument passed there differs
        // between update and insert.
        StringBuffer pmtBuf = new StringBuffer();
        String reqTemplate = f.getReqTemplate();
        String reqID = f.getReqID();
        String reqName = f.getReqName();
        String title = f.getTitle();
        String description = f.getDescription();

        pmtBuf.append("PMT Request Template Details \n");
        pmtBuf.append("Requester Name: " + "\"" + reqName + "\"");
        pmtBuf.append("\nTitle: " + "\"" + title + "\"");
        pmtBuf.append("\nDescription: " + "\"" + description + "\"");
        Long reqId = null;
        // A blank, single-space or "null" requester id leaves reqId null, and checkForUser then
        // resolves the requester by name alone.
        if (reqID != null && !reqID.equals("") && !reqID.equals(" ") && !reqID.equals("null")) {
            reqId = new Long(reqID);
        }

        f.getAttSize();
        logger.log(Level.FINE, " reqID ----> {0}", reqID);
        logger.log(Level.FINE, " reqName {0}", reqName);

        // checkForUser returns the requester id as a string, and may create a new user when the
        // name is unknown.
        reqID = checkForUser(reqId, reqName, f.getSiteID());
        logger.log(Level.FINE, " reqID ----> {0}", reqID);
        
        // The same timestamp is used as CREATEDTIME on insert and as the attachment time.
        long createdTime = System.currentTimeMillis();
        String status = f.getStatus();
        Long techID = null;
        Long queueID = null;
        String[] selectedCIs = null;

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
        logger.log(Level.FINE, "siteid is schedule {0}", siteIdStr);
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
        Long siteID = null;
        Long editorId = null;

        // Priority is written only when the field was submitted: "0" clears it, and a missing
        // field leaves the stored priority unchanged.
        if ((priority != null) && (!priority.equals("")) && (!priority.equals("null"))) {

            if (priority.equals("0")) {
                priorityID = null;
            } else {
                priorityID = new Long(priority);
            }
            sWOSRow.set("PRIORITYID", priorityID); //No I18n
        }

        // For urgency, impact, request type, category, subcategory and item, "0", "", "null" or a
        // missing field all become null. All six are written below in every case, so omitting one
        // clears the stored value.
        if ((urgency != null) && (!urgency.equals("")) && (!urgency.equals("0")) && (!urgency.equals("null"))) {
            urgencyID = new Long(urgency);
        }

        if ((impact != null) && (!impact.equals("")) && (!impact.equals("0")) && (!impact.equals("null"))) {
            impactID = new Long(impact);
        }

        if ((requestType != null) && (!requestType.equals("")) && (!requestType.equals("0")) && (!requestType.equals("null"))) {
            requestTypeID = new Long(requestType);
        }

        if ((category != null) && (!category.equals("")) && (!category.equals("0")) && (!category.equals("null"))) {
            categoryID = new Long(category);
        }

        if ((subCategory != null) && (!subCategory.equals("")) && (!subCategory.equals("0")) && (!subCategory.equals("null"))) {
            subCategoryID = new Long(subCategory);
        }

        if ((item != null) && (!item.equals("")) && (!item.equals("0")) && (!item.equals("null"))) {
            itemID = new Long(item);
        }

        // Level follows the priority rule: it is written only when present, and "0" clears it.
        if (level != null && (!level.equals("") && (!level.equals("null")))) {
            if (level.equals("0")) {
                levelID = null;
            } else {
                levelID = new Long(level);
            }
            sWOSRow.set("LEVELID", levelID); //No I18n
        }

        // Queue, technician and mode follow the same rule: "0" stores null, while an empty or
        // missing field leaves the stored value unchanged.
        if (queue != null && (!queue.equals(""))) //No I18N
        {
            if (queue.equals("0")) {
                sWOSRow.set("QUEUEID", null); //No I18n
            } else {
                queueID = new Long(queue);
                sWOSRow.set("QUEUEID", queueID); //No I18n
            }
        }

        if (tech != null && (!tech.equals(""))) //No I18N
        {
            if (tech.equals("0")) {
                sWOSRow.set("OWNERID", null); //No I18n
            } else {
                techID = new Long(tech);
                sWOSRow.set("OWNERID", techID); //No I18n
            }
        }

        if ((modeID != null) && (!modeID.equals(""))) {
            if (modeID.equals("0")) {
                sWORow.set("MODEID", null); //No I18n
            } else {
                sWORow.set("MODEID", new Long(modeID)); //No I18n
            }
        }

        // Read before the row is stored, so new CI link rows get the same WORKORDERID value that
        // the SWorkOrder row carries.
        Object swoID = sWORow.get("WORKORDERID"); //No I18n

        // The value "-1" means the page did not send a CI selection, so the existing CI links are
        // left untouched.
        if (!"-1".equals(f.getSelectedCIs())) {	//No I18N
            //Add WS-CI association details
            if (f.getSelectedCIs() != null && !"".equals(f.getSelectedCIs())) {
                selectedCIs = f.getSelectedCIs().split(",");	//No I18N
            }
            if (selectedCIs != null && selectedCIs.length != 0) {
                Long[] newCIs = new Long[selectedCIs.length];

                for (int i = 0; i < selectedCIs.length; i++) {
                    newCIs[i] = new Long(selectedCIs[i]);
                }


                // For an existing record only the difference is applied. With old CIs {1, 2} and
                // new CIs {2, 3}, the row for 1 is deleted, only 3 is added, and 2 is kept.
                if (sReqDO.containsTable("SWorkOrderToCI")) {
                    //Request associated with some CIs already
                    ArrayList<Long> addedCIs = new ArrayList<Long>();
                    ArrayList<Long> oldCIs = new ArrayList<Long>();
                    
                    Iterator<Row> existingRows = sReqDO.getRows("SWorkOrderToCI");	//No I18N
                    while (existingRows.hasNext()) {
                        Row oldRow = existingRows.next();
                        oldCIs.add((Long) oldRow.get("CIID"));	//No I18N
                    }

                    for (int i = 0; i < newCIs.length; i++) {
                        if (!oldCIs.contains(newCIs[i])) {
                            addedCIs.add(newCIs[i]);
                        }
                    }

                    if (oldCIs.size() > 0) {
                        Iterator deletedRows = sReqDO.getRows("SWorkOrderToCI", new Criteria(Column.getColumn("SWorkOrderToCI", "CIID"), newCIs, QueryConstants.NOT_IN));	//No I18N
                        if (deletedRows.hasNext()) {
                            sReqDO.deleteRows("SWorkOrderToCI", new Criteria(Column.getColumn("SWorkOrderToCI", "CIID"), newCIs, QueryConstants.NOT_IN));	//No I18N 
                        }
                    }

                    newCIs = addedCIs.toArray(new Long[addedCIs.size()]);
                }

                for (int i = 0; i < newCIs.length; i++) {
                    Row ciAstnRow = new Row("SWorkOrderToCI");	//No I18N
                    ciAstnRow.set("WORKORDERID", swoID);	//No I18N
                    ciAstnRow.set("CIID", newCIs[i]);		//No I18N
                    sReqDO.addRow(ciAstnRow);
                }
            } else {
                // An empty CI selection removes every existing CI link of the record.
                if (sReqDO.containsTable("SWorkOrderToCI")) {
                    Iterator oldRows = sReqDO.getRows("SWorkOrderToCI");	//No I18N
                    if (oldRows.hasNext()) {
                        sReqDO.deleteRows("SWorkOrderToCI", new Criteria(Column.getColumn("SWorkOrderToCI", "WORKORDERID"), swoID, QueryConstants.EQUAL));	//No I18N
                    }
                }
            }
        }

        // An empty or "0" site is stored as null.
        if (siteIdStr != null && !siteIdStr.equals("") && !siteIdStr.equals("0")) { //No I18N
            siteID = new Long(siteIdStr);
        }

        sWOSRow.set("CATEGORYID", categoryID); //No I18n
        sWOSRow.set("SUBCATEGORYID", subCategoryID); //No I18n
        sWOSRow.set("ITEMID", itemID); //No I18n
        sWOSRow.set("URGENCYID", urgencyID); //No I18n
        sWOSRow.set("IMPACTID", impactID); //No I18n
        sWOSRow.set("REQUESTTYPEID", requestTypeID); //No I18n
        sWOSRow.set("IMPACTDETAILS", impactDetails);

        // Uses the editor id when one is given, and otherwise looks the editor up by name. A
        // failed name lookup is logged and null is written as EDITORID.
        if ((editor != null) && !editor.equals("") && !editor.equals("0")) { //No I18N
            editorId = new Long(editor);
        } else {
            try {
                editorId = HdServiceDeskUtil.getInstance().getUserID(editorName);
            } catch (Exception userNameNotFound) {
                logger.log(Level.SEVERE, "Username as editor not found "
                        + userNameNotFound.getMessage());
                //ignore editor
            }
        }
        sWOSRow.set("EDITORID", editorId);

        // Status is written only when present; there is no "0" rule here.
        if (status != null && !status.equals("")) {
            sWOSRow.set("STATUSID", new Long(status)); //No I18n
        }

        // With no template in the form, the default template id is used.
        if (reqTemplate != null && !"".equals(reqTemplate)) {
            reqTemplateID = new Long(reqTemplate);
        } else {
            reqTemplateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
        }

        Long oldTemplateID = (Long) sWORow.get("TEMPLATEID");
        boolean deletePrevTasks = false;
        if (oldTemplateID != null && !oldTemplateID.equals(reqTemplateID)) {
            deletePrevTasks = true;
        }

        sWORow.set("TEMPLATEID", reqTemplateID); //No I18n

        sWORow.set("SITEID", siteID); //No I18n
        sWORow.set("REQUESTERID", new Long(reqID)); //No I18n;
        sWORow.set("TITLE", title); //No I18n
        // CREATEDTIME is set only on insert, so an update keeps the original creation time.
        if (!isSReqExists) {
            sWORow.set("CREATEDTIME", createdTime); //No I18n
        }
        sWORow.set("DESCRIPTION", description); //No I18n
        // Copies the work order id onto the states row so both rows refer to the same record.
        sWOSRow.set("WORKORDERID", sWORow.get("WORKORDERID"));

        // The catalog flag and parent service come from the new template, while the old flag and
        // service are read from the row first, because the cleanup below compares them.
        boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(reqTemplateID);
        boolean oldCatalogTemplate = (Boolean) sWORow.get("IS_CATALOG_TEMPLATE");
        Long serviceID = WOTemplateUtil.getInstance().getParentService(reqTemplateID);
        Long oldSeriveID = (Long) sWORow.get("SERVICEID");

        // A catalog template forces the service to the template's parent service. Otherwise the
        // submitted service applies: "0" clears it, and an empty value leaves it unchanged.
        if (isCatalogTemplate) {
            service = serviceID.toString();
        }
        if (service != null && !service.equals("")) {
            if (service.equals("0")) {
                sWORow.set("SERVICEID", null);
            } else {
                sWORow.set("SERVICEID", new Long(service));
            }
        }
        sWORow.set("IS_CATALOG_TEMPLATE", isCatalogTemplate);

        logger.log(Level.FINE, " isSReqExists {0}", isSReqExists);

        // The rows are only added to or updated in the DO here; storage happens later.
        if (!isSReqExists) {
            sReqDO.addRow(sWORow);
            sReqDO.addRow(sWOSRow);
        } else {
            sReqDO.updateRow(sWORow);
            sReqDO.updateRow(sWOSRow);
        }

	// Cleanup runs only on update when the old or new template is a catalog one. Both catalog with
	// a different service: the first row of the old service's PM task table is removed and stored
	// at once. Catalog to plain: the old service table and SServiceCatalog_Fields rows are
	// removed. Plain to catalog: the SWorkOrder_Fields and SWorkOrder_Multi_Fields rows are
	// removed.
	if (isSReqExists && (oldCatalogTemplate || isCatalogTemplate)) {
	    if (oldCatalogTemplate && isCatalogTemplate) {
		if (!oldSeriveID.equals(serviceID)) {
		    String tableName = ServiceCatalogUtil.getInstance().getServicePMTaskTable(oldSeriveID);
		    if (sReqDO.containsTable(tableName)) {
			Row r = sReqDO.getRow(tableName);
			sReqDO.deleteRow(r);
			ResourcesUtil.getInstance().update(sReqDO);
		    }
		}
	    } else if (oldCatalogTemplate != isCatalogTemplate) {
		if (isCatalogTemplate) {
		    if (sReqDO.containsTable("SWorkOrder_Fields")) { //No I18n
			Row r = sReqDO.getRow("SWorkOrder_Fields"); //No I18N
			sReqDO.deleteRow(r);
		    }
		    if (sReqDO.containsTable("SWorkOrder_Multi_Fields")) { //No I18n
			Row r = sReqDO.getRow("SWorkOrder_Multi_Fields"); //No I18N
			sReqDO.deleteRow(r);
		    }
		} else {
		    String tableName = ServiceCatalogUtil.getInstance().getServicePMTaskTable(oldSeriveID);
		    if (sReqDO.containsTable(tableName)) { //No I18n
			Row r = sReqDO.getRow(tableName); //No I18N
			sReqDO.deleteRow(r);
		    }

		    if (sReqDO.containsTable("SServiceCatalog_Fields")) { //No I18n
			Row r = sReqDO.getRow("SServiceCatalog_Fields"); //No I18N
			sReqDO.deleteRow(r);
		    }
		}
		// This update also stores the row changes made above, because they are already held in
		// sReqDO.
		ResourcesUtil.getInstance().update(sReqDO);
	    }
	}

        // Definitions of the standard custom fields; the two catalog vectors are filled only for
        // catalog templates, from the service's own table and from the shared
        // ServiceCatalog_Fields.
        Vector udfVector = HdServiceDeskUtil.getInstance().getUserDefinedFields("WorkOrder_Fields");

        Vector serviceBasedUDFVector = null;
        Vector serviceCommonUDFVector = null;
        if (isCatalogTemplate) {
            serviceBasedUDFVector = HdServiceDeskUtil.getInstance().getUserDefinedFields(ServiceCatalogUtil.getInstance().getServiceTable(serviceID));
            serviceCommonUDFVector = HdServiceDeskUtil.getInstance().getUserDefinedFields("ServiceCatalog_Fields");
        }
        Vector multiUDFVector = HdServiceDeskUtil.getInstance().getUserDefinedFields("WorkOrder_Multi_Fields");

        // Custom field values come from the form's map. When that map is empty they are parsed
        // from the request and stored back on the form.
        HashMap returnMap = f.getWorkOrderUDFMap();
        if (returnMap == null || returnMap.size() == 0) {
            returnMap = WorkOrderOperationUtil.getInstance().getWOAttributeValuesAsHashMap(request);
            f.setWorkOrderUDFMap(returnMap);
        }

        // On insert the flag passed to insertUDFProps2Call is true; on the update path it is
        // false.
        if (!isSReqExists) {

            if (isCatalogTemplate) {
                sReqDO = HdServiceDeskUtil.getInstance().insertUDFProps2Call(f, sReqDO, sWORow.get("WORKORDERID"), serviceBasedUDFVector, ServiceCatalogUtil.getInstance().getServicePMTaskTable(serviceID), "WORKORDERID", true, false);
                sReqDO = HdServiceDeskUtil.getInstance().insertUDFProps2Call(f, sReqDO, sWORow.get("WORKORDERID"), serviceCommonUDFVector, "SServiceCatalog_Fields", "WORKORDERID", true, false);
            }
            if (udfVector.size() > 0) {
                ServiceDeskUtil.getInstance().insertUDFProps2Call(f, sReqDO, sWORow.get("WORKORDERID"), udfVector, "SWorkOrder_Fields", "WORKORDERID", true, false);
            }
            ServiceDeskUtil.getInstance().insertUDFProps2Call(f, sReqDO, sWORow.get("WORKORDERID"), multiUDFVector, "SWorkOrder_Multi_Fields", "WORKORDERID", true, false);
            // getModifiedDO gets isUpdate false here and true on the update path, and whatever DO
            // it returns is the one stored.
            sReqDO = getModifiedDO(f, sReqDO, false);
            sReqDO = ResourcesUtil.getInstance().add(sReqDO);
            sReqID = (Long) sReqDO.getFirstValue("SWorkOrder", "WORKORDERID"); //No I18n                
            String[] selectedTasks = f.getTmplTaskId();
            // On insert, template tasks are mapped only when some are selected.
            if (selectedTasks != null && selectedTasks.length > 0) {
                HdServiceDeskUtil.getInstance().getLoggedInUserID(request);
                TemplateTaskReqUtils.getInstance().mapReqTempTaskToSRequest(sReqID, selectedTasks);
            }
        } else {
            if (isCatalogTemplate) {
                sReqDO = HdServiceDeskUtil.getInstance().insertUDFProps2Call(f, sReqDO, sWORow.get("WORKORDERID"), serviceBasedUDFVector, ServiceCatalogUtil.getInstance().getServicePMTaskTable(serviceID), "WORKORDERID", false, false);
                sReqDO = HdServiceDeskUtil.getInstance().insertUDFProps2Call(f, sReqDO, sWORow.get("WORKORDERID"), serviceCommonUDFVector, "SServiceCatalog_Fields", "WORKORDERID", false, false);
            }
            if (udfVector.size() > 0) {
                ServiceDeskUtil.getInstance().insertUDFProps2Call(f, sReqDO, sWORow.get("WORKORDERID"), udfVector, "SWorkOrder_Fields", "WORKORDERID", false, false);
            }
            ServiceDeskUtil.getInstance().insertUDFProps2Call(f, sReqDO, sWORow.get("WORKORDERID"), multiUDFVector, "SWorkOrder_Multi_Fields", "WORKORDERID", false, false);
            sReqDO = getModifiedDO(f, sReqDO, true);
            sReqDO = ResourcesUtil.getInstance().update(sReqDO);
            sReqID = (Long) sReqDO.getFirstValue("SWorkOrder", "WORKORDERID"); //No I18n  
            String[] selectedTasks = f.getTmplTaskId();
            if (selectedTasks == null) {
                logger.log(Level.INFO, "selectedTasks was null. Assuming none selected - All to be deleted");
                selectedTasks = new String[0];
            }           
            // On update the mapping runs even with an empty array, so unchecking every task clears
            // the saved task selection.
            TemplateTaskReqUtils.getInstance().mapReqTempTaskToSRequest(sReqID, selectedTasks);
        }

        logger.log(Level.FINE, " sReqDO {0}", sReqDO);

        // The id returned to saveDetails is read from the in-memory SWorkOrder row, not from the
        // DO returned by add or update.
        sReqID = (Long) sWORow.get("WORKORDERID"); //No I18n

        logger.log(Level.FINE, " sReqID {0}", sReqID);

        if (isCatalogTemplate) {
            if (!isSReqExists) {
                //Insert
                ServiceCatalogUtil.getInstance().addWorkOrderResourcesInfo(sReqDO, f.getResourcesInfo(), true);
            } else {
                //Update
                ServiceCatalogUtil.getInstance().updateWorkOrderResourcesInfo(sReqDO, f.getResourcesInfo(), false, true);
            }
            // Resource changes are written with this update, and then the approvers sent under
            // "approvers" replace all stored approvers for this record.
            sReqDO = DataAccessUtil.getInstance().update(sReqDO);
            String[] servApprover = request.getParameterValues("approvers");
            addApprovalDetails(sReqID, servApprover);
        }

        // Each "toBeDeleted" value must be a numeric attachment id; a non-numeric value throws
        // here.
        String[] toBeDeleted = request.getParameterValues("toBeDeleted");

        if (toBeDeleted != null) {
            for (int cn = 0; cn < toBeDeleted.length; cn++) {
                String attId = toBeDeleted[cn];
                logger.log(Level.FINE, "deleting attachment {0}", attId);
                AttachmentUtil.getInstance().deleteAttachments(new Long(attId));
            }
        }

        if (request.getParameter("attach") != null) {

            String[] attachments = request.getParameterValues("attach");
            String[] attachSize = request.getParameterValues("attSize");
            request.getParameterValues("att_desc");

            String atts = "";
            String sizes = "";

            // Names and sizes are joined in parallel, each followed by a comma: ["a.txt", "b.pdf"]
            // with ["10", "20"] give "a.txt,b.pdf," and "10,20,". attSize needs at least as many
            // entries as attach.
            for (int i = 0; i < attachments.length; i++) {
                atts = atts + attachments[i] + ",";
                sizes = sizes + attachSize[i] + ",";
            }

            AttachmentUtil.getInstance().addAttachments(atts, sizes, "SRequest", HdServiceDeskUtil.getInstance().getUserId(), sReqID, createdTime);
        }
        if (isSReqExists) {
            HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Preventive Maintenance Task", pmtBuf.toString(), "", 2, 2);
        } else {
            HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Preventive Maintenance Task", pmtBuf.toString(), "", 2, 1);
        }

        //Resetting global request form values
        f.setReqID(null);
        f.setReqName(null);
        logger.log(Level.INFO, " Scheduled Request added successfully {0}", sWOSRow.get("WORKORDERID"));

        //Resetting global request form values
        f.setTitle(null);
        f.setDescription(null);
        return sReqID;
    }

    /**
     * Called on both storage paths just before add or update; the DO it returns is the one
     * written.
     */
    protected DataObject getModifiedDO(ScheduleRequestForm form, DataObject sReqDO, boolean isUpdate) throws Exception {
        //Hook for subclasses to add fields handled outside this action to the DO while adding / editing a PM Task
        return sReqDO;
    }

    /**
     * Stores a Schedule row and a Periodic row in one DO, then enables the task input for the
     * ScheduledRequestTemplate workflow and links it to the task through saveSReqSchedule.
     */
    private void handlePeriodicScheduling(String scheduleName, Long timePeriod, Long sReqID) throws Exception {
        logger.log(Level.INFO, "Going to add preodic schedule task : ");
        DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
        Row sRow = new Row("Schedule");
        sRow.set("SCHEDULE_NAME", scheduleName);
        dObject.addRow(sRow);
        Row periodicRow = new Row("Periodic");
        // The Periodic row copies SCHEDULE_ID from the Schedule row before either is stored, so
        // the two rows stay linked once added.
        periodicRow.set("SCHEDULE_ID", sRow.get("SCHEDULE_ID"));
        periodicRow.set("TIME_PERIOD", timePeriod);
        // The unit is hours because saveDetails has already multiplied the days by 24, and
        // getPeriodicDetails divides by 24 when reading it back.
        periodicRow.set("UNIT_OF_TIME", "Hours");
        dObject.addRow(periodicRow);
        logger.log(Level.FINE, "Going to add schedule period : {0} ", dObject);
        ResourcesUtil.getInstance().add(dObject);
        HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Preventive Maintenance Task", "PMT schedule details \n Schedule ID: \"" + sReqID + "\", Scheduling Type: \"Periodic\", Duration: \"" + timePeriod + "\"", "", 2, 1);
        DataObject spTaskInput = CalendarScheduler.enableTaskInputForSchedule(scheduleName, "ScheduledRequestTemplate", "CommonActivities");
        saveSReqSchedule(spTaskInput, sReqID);
    }

    /**
     * Logs the chosen settings and hands them to the matching scheduleRequest* method. The type
     * names are compared exactly, so a type other than Once, Daily, Weekly or Monthly schedules
     * nothing but is still written to the system log.
     */
    private void handleCalendarScheduling(Long sReqID, String scheduleName, String schType, ScheduleRequestForm ssf, HttpServletRequest request) throws Exception {

        logger.log(Level.INFO, " Inside handleCalendarScheduling {0}", schType);

        StringBuffer pmtBuf = new StringBuffer();
        pmtBuf.append("PMT schedule details \n Scheduling Request ID: " + "\"" + sReqID + "\" scheduling details\n");
        pmtBuf.append("Scheduling Type: \"" + schType + "\"");

        if (schType.equals("Once")) {
            Integer hours = ssf.getOnceHours();
            Integer minutes = ssf.getOnceMinutes();
            String date = ssf.getOnceDate();

            pmtBuf.append("\nDate: " + "\"" + date + "\"");
            pmtBuf.append("\nTime: " + "\"" + hours + ":" + minutes + " hrs." + "\"");

            scheduleRequestOnce(sReqID, scheduleName, hours, minutes, date);

        } else if (schType.equals("Daily")) {
            Integer hours = ssf.getDailyHours();
            Integer minutes = ssf.getDailyMinutes();
            String date = ssf.getDailyDate();

            pmtBuf.append("\nTime: " + "\"" + hours + ":" + minutes + " hrs." + "\"");

            scheduleRequestDaily(sReqID, scheduleName, hours, minutes, date);

        } else if (schType.equals("Weekly")) {
            Integer hours = ssf.getWeeklyHours();
            Integer minutes = ssf.getWeeklyMinutes();
            String daysOfWeek[] = ssf.getSelectedDays();

            String temp = null;
            // Joins the values with ", " for the log text: {"2", "6"} becomes "2, 6".
            for (int i = 0; i < daysOfWeek.length; i++) {
                if (temp == null) {
                    temp = daysOfWeek[i];
                } else {
                    temp = temp + ", " + daysOfWeek[i];
                }
            }

            pmtBuf.append("\nDays of Week: " + "\"" + temp + "\"");
            pmtBuf.append("\nTime: " + "\"" + hours + ":" + minutes + " hrs." + "\"");

            scheduleRequestWeekly(sReqID, scheduleName, hours, minutes, daysOfWeek);

        } else if (schType.equals("Monthly")) {

            Integer hours = ssf.getMonthlyHours();
            Integer minutes = ssf.getMonthlyMinutes();
            String[] months = ssf.getSelectedMonths();
            // "WeekDay" or "Day" decides whether scheduleRequestMonthly passes a weekday or a date
            // of the month.
            String monthlyPerform = ssf.getWeekOrDay();
            String dayOfWeek = ssf.getDayOfWeek();
            String dayOfMonth = null;
            dayOfMonth = ssf.getDayOfMonth();

            String temp = null;
            for (int i = 0; i < months.length; i++) {
                if (temp == null) {
                    temp = months[i];
                } else {
                    temp = temp + ", " + months[i];
                }
            }
            pmtBuf.append("\nMonths: " + "\"" + temp + "\"");
            pmtBuf.append("\nOn month date: " + "\"" + dayOfMonth + "\"");
            pmtBuf.append("\nTime: " + "\"" + hours + ":" + minutes + " hrs." + "\"");

            scheduleRequestMonthly(sReqID, scheduleName, hours, minutes, monthlyPerform, months, dayOfWeek, dayOfMonth);
        }
        HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Preventive Maintenance Task", pmtBuf.toString(), "", 2, 1);
    }

    /**
     * Builds the Properties that CalendarScheduler.addSchedule reads and links the returned task
     * input to the task. The date string is split into day, month and year by CalendarScheduler's
     * helpers.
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

        logger.log(Level.FINE, "Schedule Once Properties : " + prop);
        CalendarScheduler scheduler = new CalendarScheduler();
        DataObject tDO = scheduler.addSchedule(prop);
        saveSReqSchedule(tDO, sReqID);
    }

    /**
     * Uses the same properties as scheduleRequestOnce except for the type, so the daily schedule
     * also receives the date fields.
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

        logger.log(Level.FINE, "Schedule Once Properties : " + prop);
        CalendarScheduler scheduler = new CalendarScheduler();
        DataObject tDO = scheduler.addSchedule(prop);
        saveSReqSchedule(tDO, sReqID);
    }

    private void scheduleRequestWeekly(Long sReqID, String scheduleName, Integer hours, Integer minutes, String[] daysOfWeek) {
        Properties prop = new Properties();
        prop.put("workflowName", "ScheduledRequestTemplate");
        prop.put("scheduleType", "Weekly");
        prop.put("scheduleName", scheduleName);
        prop.put("timeOfDay", CalendarScheduler.getConvertedTime(hours, minutes));
        // The selected days are copied into a list because addSchedule reads the "daysOfWeek"
        // property as a list.
        ArrayList daysOfWeekList = new ArrayList();
        for (int i = 0; i < daysOfWeek.length; i++) {
            daysOfWeekList.add(daysOfWeek[i]);
        }
        prop.put("daysOfWeek", daysOfWeekList);
        logger.log(Level.FINE, "Schedule Once Properties : " + prop);
        CalendarScheduler scheduler = new CalendarScheduler();
        DataObject tDO = scheduler.addSchedule(prop);
        saveSReqSchedule(tDO, sReqID);
    }

    /**
     * Saves a monthly choice with the type Yearly and an explicit month list;
     * getConfiguredScheduleDetails maps Yearly back to Monthly.
     */
    private void scheduleRequestMonthly(Long sReqID, String scheduleName, Integer hours, Integer minutes, String dayType, String[] months, String dayOfWeek, String dayOfMonth) {
        Properties prop = new Properties();
        prop.put("scheduleName", scheduleName);
        prop.put("workflowName", "ScheduledRequestTemplate");
        prop.put("scheduleType", "Yearly");
        logger.log(Level.INFO, "## inside scheduleRequestMonthly ## " + prop);
        prop.put("timeOfDay", CalendarScheduler.getConvertedTime(hours, minutes));
        ArrayList monthsList = new ArrayList();
        for (int i = 0; i < months.length; i++) {
            monthsList.add(months[i]);
        }
        prop.put("monthsList", monthsList);
        // A dayType other than "WeekDay" or "Day" adds neither dayOfWeek nor dateOfMonth.
        if (dayType.equals("WeekDay")) {
            prop.put("dayOfWeek", dayOfWeek);
        } else if (dayType.equals("Day")) {
            prop.put("dateOfMonth", dayOfMonth);
        }
        CalendarScheduler scheduler = new CalendarScheduler();
        DataObject tDO = scheduler.addSchedule(prop);
        saveSReqSchedule(tDO, sReqID);
    }

    /**
     * Rebuilds the day-month-year string from a Calendar row, padding single-digit day and month
     * to two digits. DATE_OF_MONTH 5 and MONTH_OF_YEAR 2 give "05-03-" followed by YEAR_OF_DECADE
     * as stored.
     */
    private static String getDateInReqFormat(Row calendarRow) throws Exception {
        logger.log(Level.FINE, "calendarRow : " + calendarRow);
        String day = calendarRow.get("DATE_OF_MONTH").toString(); //No I18n
        if (day.length() == 1) {
            day = "0" + day; //No I18n
        }
        Integer monthInt = (Integer) calendarRow.get("MONTH_OF_YEAR"); //No I18n
        // MONTH_OF_YEAR is zero-based, so one is added before padding.
        String month = (monthInt.intValue() + 1) + ""; //No I18n
        if (month.length() == 1) {
            month = "0" + month; //No I18n
        }
        String year = calendarRow.get("YEAR_OF_DECADE").toString(); //No I18n

        String date = day + "-" + month + "-" + year;
        logger.log(Level.FINE, "getDateInReqFormat >> date is {0}", date);
        return date;
    }

    /**
     * Resolves the requester to an id string and returns null if any step throws.
     */
    private String checkForUser(Long userID, String userName, String siteIdStr) {
        String userIDStr = null;
        try {
        	//If it is a MSP instance, we need to do site-level validation while checking users
        	if (HdServiceDeskUtil.getInstance().isMSPLicense()) {
        		// On an MSP license, the check is delegated with the site id so that users are
        		// validated per site.
        		return WorkOrderUtil.getInstance().checkForUser(userID, userName, new Long(siteIdStr));
        	}
            // If the stored name for the id still matches, the id is kept. Otherwise the name is
            // looked up, and an unknown name creates a new user. For example, id 5 stored as "x"
            // with the form saying "y" yields y's id, or the id of a new user named y.
            String name = HdServiceDeskUtil.getInstance().getUserName(userID);
            if (name != null && name.equals(userName)) {
                userIDStr = userID.toString();
            } else {
                //user name has changed
                Long id = HdServiceDeskUtil.getInstance().getUserID(userName);
                if (id == null) {
                    userIDStr = HdServiceDeskUtil.getInstance().addNewUser(userName).toString();
                } else {
                    userIDStr = id.toString();
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checkForUser ", e);
        }
        return userIDStr;
    }

    /**
     * Finds the scheduler task input linked to this task through SReqTask_Input and deletes every
     * schedule related to its SCHEDULE_ID. A task with no linked task input is left alone.
     */
    private void deleteExistingCalendarSchedules(Long sReqID) throws Exception {
        logger.log(Level.INFO, " Inside deleteExistingCalendarSchedules ");

        Long sc_id = null;

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Task_Input"));
        String c1[] = {"INSTANCE_ID"};
        String c2[] = {"INSTANCE_ID"};
        Join j = new Join("Task_Input", "SReqTask_Input", c1, c2, Join.INNER_JOIN); //No I18n
        sql.addJoin(j);
        sql.setCriteria(new Criteria(Column.getColumn("SReqTask_Input", "WORKORDERID"), sReqID, QueryConstants.EQUAL)); //No I18n
        sql.addSelectColumn(Column.getColumn("SReqTask_Input", "*")); //No I18n
        sql.addSelectColumn(Column.getColumn("Task_Input", "*")); //No I18n
        DataObject dObject = DataAccessUtil.getInstance().get(sql);

        logger.log(Level.FINE, " dObject >> 11 >> :: " + dObject);

        if (dObject.containsTable("Task_Input")) {   //No I18N
            
            Iterator it = dObject.getRows("Task_Input");    //No I18N
            if (it.hasNext()) {
                Row row = (Row) it.next();
                // Only the first linked Task_Input row is used.
                sc_id = (Long) row.get("SCHEDULE_ID");  //No I18N

                logger.log(Level.FINE, " sc_id " + sc_id);

                Criteria cr = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), sc_id, QueryConstants.EQUAL);

                if (sc_id != null) {
                    CalendarScheduler scheduler = new CalendarScheduler();
                    scheduler.deleteAllRelSchedules(sc_id);
                }
            }
        }
    }

    /**
     * Records which scheduler task input belongs to the task, the link
     * deleteExistingCalendarSchedules follows later. Only the first Task_Input row is linked;
     * errors are logged, and an empty DO adds nothing.
     */
    private void saveSReqSchedule(DataObject spTaskInput, Long sReqID) {
        try {
            if (spTaskInput.containsTable("Task_Input")) {
                Iterator it = spTaskInput.getRows("Task_Input");
                if (it.hasNext()) {
                    Row row = (Row) it.next();
                    Row rst = new Row("SReqTask_Input");
                    rst.set("INSTANCE_ID", (Long) row.get("INSTANCE_ID")); //No I18n
                    rst.set("WORKORDERID", sReqID); //No I18n
                    DataObject DO = ResourcesUtil.getInstance().constructDataObject();
                    DO.addRow(rst);
                    ResourcesUtil.getInstance().add(DO);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, " Exception while trying to populate table SReqTask_Input table.", e);
        }
    }

    /**
     * Builds the TaskList attribute for the template's task checkboxes. Each entry is a Vector
     * holding the task template id, its title and "true" or "false" for selected. Nothing is set
     * when the template has no tasks.
     */
    private void setTemplateTasks(String reqtemplate, Boolean selectAll, String sWoID, HttpServletRequest request) throws Exception {

        logger.log(Level.FINE, "in PMT setTemplateTasks for template " + reqtemplate + "  sWoID " + sWoID);

        DataObject templateTaskDO = TemplateTaskReqUtils.getInstance().getTemplateTasks(reqtemplate);

        if (templateTaskDO.containsTable("TaskTemplateDetails")) {
            logger.log(Level.FINE, "tasks exists for template ");

            request.setAttribute("TemplateTasksPresent", "true");
            DataObject swoTTaskDO = null;

            // For an existing record, its saved task rows are read whatever template they came
            // from, and tasksForTemplate tells the page that a saved selection exists.
            if (sWoID != null) {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("SWorkOrderTasks"));
                Criteria cr = new Criteria(Column.getColumn("SWorkOrderTasks", "SWORKORDERID"), new Long(sWoID), QueryConstants.EQUAL);
                sql.setCriteria(cr);
                sql.addSelectColumn(Column.getColumn("SWorkOrderTasks", "*"));

                swoTTaskDO = DataAccessUtil.getInstance().get(sql);

                // then get the template id for which the tasks have already been added
                //a template with no tasks is also possible
                if (swoTTaskDO.containsTable("SWorkOrderTasks")) {
                    request.setAttribute("tasksForTemplate", reqtemplate);
                }
            }
            Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
            ArrayList taskList = new ArrayList();
            while (iter.hasNext()) {
                Vector taskDetails = new Vector();
                Row ttRow = (Row) iter.next();
                taskDetails.add(ttRow.get("TEMPLATEID"));
                taskDetails.add(ttRow.get("TITLE"));

                // A null record id means add mode, where every task starts selected.
                if (sWoID == null) { // add template is called
                    taskDetails.add("true");
                } else {

                    // A task is selected when a saved row has a TASKTEMPLATEID equal to this
                    // task's TEMPLATEID. With no saved rows at all, selectAll decides for every
                    // task.
                    if (swoTTaskDO.containsTable("SWorkOrderTasks")) {
                        Row wttRow = swoTTaskDO.getRow("SWorkOrderTasks", new Criteria(Column.getColumn("SWorkOrderTasks", "TASKTEMPLATEID"), ttRow.get("TEMPLATEID"), QueryConstants.EQUAL));
                        logger.log(Level.FINEST, "wttRow " + wttRow);
                        if (wttRow == null) {
                            taskDetails.add("false");
                        } else {
                            taskDetails.add("true");
                        }
                        
                    } else {
                        if (selectAll) {
                            taskDetails.add("true");
                        } else {
                            taskDetails.add("false");
                        }
                    }
                    
                }
                taskList.add(taskDetails);
            }
            request.setAttribute("TaskList", taskList);
            request.setAttribute("ShowTemplateTasks", "true");
        }
    }

    /**
     * Reads each field's stored value from the loaded DO, sets it on the FieldDetail and collects
     * it under the field's form name. When no DO is passed, the record is loaded again by id.
     */
    private HashMap setSWorkOrderValues(ArrayList fields, String sWoID, DataObject sWoDO) throws Exception {

        logger.log(Level.FINE, "in setSWorkOrderValues for woID " + sWoID + ". Field Size is " + fields.size());

        if (sWoDO == null) {
            logger.log(Level.FINE, "WO personality is null");
            SelectQuery sql = getSReqSelectQuery(new Long(sWoID));

            sWoDO = DataAccessUtil.getInstance().get(sql);
        }

        HashMap fieldValues = new HashMap(25);
        StringBuffer tableName = null;
        StringBuffer columnName = null;
        Object value = null;
        Iterator fdIter = fields.iterator();

        while (fdIter.hasNext()) {
            tableName = new StringBuffer();
            columnName = new StringBuffer();
            FieldDetail fd = (FieldDetail) fdIter.next();
            String fieldName = fd.getName();
            if (fd.getIsUDF() == true) {
                // Names starting with "GUDF_" live in SServiceCatalog_Fields under the same name.
                if (fieldName.startsWith("GUDF_")) { //No I18n
                    tableName.append("SServiceCatalog_Fields");
                    columnName.append(fieldName);
                } else {
                    // Other custom fields are split at "_UDF": "WorkOrder_Fields_UDF_CHAR1" reads
                    // table "SWorkOrder_Fields" and column "UDF_CHAR1".
                    tableName.append("S" + fieldName.substring(0, fieldName.indexOf("_UDF"))); //No I18n
                    columnName.append(fieldName.substring(fieldName.indexOf("UDF"), fieldName.length())); //No I18n                    
                }

            } else //standard field
            {
                setTableColumn(tableName, columnName, fieldName);
            }

            try {
                value = sWoDO.getValue(tableName.toString(), columnName.toString(), (Criteria) null);

               // A column whose name contains DATE or TIME holds a Long, which is turned into its
               // decimal string for the form.
               if (value != null && (columnName.indexOf("DATE") >= 0 || columnName.indexOf("TIME") >= 0)){  //No I18n
					Long date = (Long) value;
					value = date.longValue() + "";                        
                } 
                logger.log(Level.FINE, "value of " + fd.getName() + " is " + value);
                fd.setValue(value);
                fieldValues.put(fd.getFormName(), value);
            } catch (Exception se) {
                logger.log(Level.SEVERE, "setSWorkOrderValues: Exception setting value [" + value + "] for field:" + fieldName + " from table:" + tableName + " and column:" + columnName, se);
            } 
        }
        return fieldValues;
    }

    /**
     * Maps a standard field name to its table and column by appending to the two buffers. A name
     * not listed here leaves both buffers empty.
     */
    private void setTableColumn(StringBuffer tableName, StringBuffer columnName, String fieldName) throws Exception {

        if ("GROUPID".equals(fieldName)) { //No I18n
            tableName.append("SWorkOrderStates"); //No I18n
            columnName.append("QUEUEID"); //No I18n
        } else if ("TECHNICIANID".equals(fieldName)) { //No I18n
            tableName.append("SWorkOrderStates"); //No I18n
            columnName.append("OWNERID"); //No I18n
        } else if ("REQUESTERDETAILS".equals(fieldName)) { //No I18n
            tableName.append("SWorkOrder"); //No I18n
            columnName.append("REQUESTERID"); //No I18n
        } else if ("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || "MODEID".equals(fieldName) || "SITEID".equals(fieldName)) { //No I18n
            tableName.append("SWorkOrder"); //No I18n
            columnName.append(fieldName);
        } else if ("SERVICE".equals(fieldName)) { //No I18n
            tableName.append("SWorkOrder"); //No I18n
            columnName.append("SERVICEID"); //No I18n
        } else if ("CATEGORYID".equals(fieldName) || "SUBCATEGORYID".equals(fieldName) || "ITEMID".equals(fieldName)
                || "PRIORITYID".equals(fieldName) || "LEVELID".equals(fieldName) || "STATUSID".equals(fieldName) //No I18n
                || "REQUESTTYPEID".equals(fieldName) || "IMPACTDETAILS".equals(fieldName) || "IMPACTID".equals(fieldName) //No I18n
                || "URGENCYID".equals(fieldName)) { //No I18n
            tableName.append("SWorkOrderStates"); //No I18n
            columnName.append(fieldName);
        }
    }

    /**
     * Replaces the approvers of a task: all existing SApprovalDetails rows for the id are deleted,
     * then one row is added per non-blank entry.
     */
    private void addApprovalDetails(Long woid, String[] servApprovers) throws Exception { //Service Request Approval Details
        Criteria criteria = new Criteria(Column.getColumn("SApprovalDetails", "WOID"), woid, QueryConstants.EQUAL); //No I18N
        ResourcesUtil.getInstance().delete(criteria);
        if (servApprovers != null && servApprovers.length != 0) {
            DataObject appr_DO = ResourcesUtil.getInstance().constructDataObject();
            for (int i = 0; i < servApprovers.length; i++) {
                String userid = servApprovers[i].trim();
                if (userid.trim().length() != 0) {
                    Row row = new Row("SApprovalDetails"); //No I18N
                    row.set("WOID", woid); //No I18N
                    // An entry such as "12_orgRoleId" stores ORGROLEID 12 from the text before the
                    // first underscore; any other entry must be a numeric user id.
                    if (userid.contains("_orgRoleId")) { //No I18N
                        String[] Desigusers = userid.split("_"); //No I18N
                        row.set("ORGROLEID", new Long(Desigusers[0])); //No I18N
                    } else {
                        row.set("USERID", new Long(userid)); //No I18N
                    }
                    appr_DO.addRow(row);
                }
            }
            if (appr_DO.containsTable("SApprovalDetails")) { //No I18N
                appr_DO = ResourcesUtil.getInstance().add(appr_DO);
            }
        }
    }

    /**
     * True when the task exists and, while the ServiceCatalog module is off, is not built on a
     * catalog template.
     */
    private boolean isValidScheduleRequest(Long sReqId) throws Exception {
        //Check if either not a catalog template, or catalog requests are enabled

        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SWorkOrder")); //No I18N
        sq.addSelectColumn(Column.getColumn("SWorkOrder", "WORKORDERID")); //No I18N

        Criteria cri = new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), sReqId, QueryConstants.EQUAL);    //No I18N

        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            cri = cri.and(new Criteria(Column.getColumn("SWorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.FALSE, QueryConstants.EQUAL));  //No I18N
        }
        sq.setCriteria(cri);

        DataObject sReqDO = ResourcesUtil.getInstance().get(sq);

        return (!sReqDO.isEmpty()); // sReqDO will be empty if invalid
    }

    /**
     * Only one-time schedules are checked. The dd-MM-yyyy date with the chosen hour and minute
     * must not be earlier than now; exactly now passes. Any other type returns true.
     */
    private boolean isValidScheduleTime(ActionForm form) throws Exception {
        ScheduleRequestForm ssf = (ScheduleRequestForm) form;
        String schType = ssf.getScheduleType();
        boolean returnValue = true;
        try {

            if ("Once".equals(schType)) {
                //if schedule once, then check if time > now

                String date = ssf.getOnceDate();
                DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

                // An unparsable date, or missing hours or minutes, throws into the catch, which
                // returns false.
                Date inputDate = dateFormat.parse(date);
                inputDate.setHours(ssf.getOnceHours());
                inputDate.setMinutes(ssf.getOnceMinutes());
                if (!inputDate.before(new Date())) {
                    return returnValue;
                } else {
                    returnValue = false;
                    return returnValue;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            returnValue = false; //invalid date
        }
        return returnValue;
    }

    /**
     * Returns true when the stored task exists with exactly this TEMPLATEID, so true means the
     * template is unchanged.
     */
    private boolean checkTemplateModified(Long sReqID, Long templateID) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SWorkOrder")); //No I18N
        sql.addSelectColumn(Column.getColumn("SWorkOrder", "WORKORDERID")); //No I18N
        Criteria templateCrit = new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), sReqID, QueryConstants.EQUAL); //No I18N
        templateCrit = templateCrit.and(new Criteria(Column.getColumn("SWorkOrder", "TEMPLATEID"), templateID, QueryConstants.EQUAL)); //No I18N
        sql.setCriteria(templateCrit);    //No I18N
        DataObject woDO = ResourcesUtil.getInstance().get(sql);
        return (!woDO.isEmpty());
    }
}
