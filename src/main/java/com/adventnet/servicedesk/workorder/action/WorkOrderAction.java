/*
 * Serves the request (work order) screens as a Struts action. One execute call reads the woMode
 * parameter and form flags, then does one of these: shows a request, its history, print or trash
 * view; prepares the edit, copy or new-request form; applies a submitted update or new request; or
 * performs delete, restore, merge, split, survey, release-to-queue and resource operations. Before
 * dispatching, it resolves the request ID, loads the request's personality DataObject, and sends
 * IDs that no longer exist to a list neighbour, merged parent or archived copy. Private helpers
 * then fill request attributes and the WorkOrderForm for the view chosen by the returned forward.
 * The woUtil field is assigned early in each execute call and read by the helpers, and
 * SDPThreadLocal values set by catalog branches are removed in the finally block.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskErrorCode;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.robo.form.RoboPasswdResetForm;
import com.adventnet.servicedesk.helpdesk.robo.util.RoboUtil;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.helpdesk.util.RequestHistoryUtils;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.robo.RoboException;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseRequestFactory;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.StoreActionsUtil;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.servicedesk.utils.WOAssessmentUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import com.calvodex.servicedesk.utils.WorkOrderToPurchaseOrderUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * The parent CommonAction.execute runs early in execute, and its failures are printed and ignored.
 * Results reach the views through request attributes, the WorkOrderForm and named forwards of the
 * mapping such as viewReq, success, woListView and AuthError.
 */
public class WorkOrderAction extends CommonAction {
    /**
     * Assigned from WorkOrderUtil.getInstance() inside execute before any mode branch runs.
     * setRequestFormValues, checkOperationalTime and the restore and delete branches call through
     * it, so those helpers depend on execute having set it first.
     */
    private WorkOrderUtil woUtil = null;
    private static Logger logger = Logger.getLogger(WorkOrderAction.class.getName());

    /**
     * Returns a mapping forward, a new ActionForward built from a URL path, or null when the
     * response was already redirected or a resource update was denied. The steps run in this
     * order: ID resolution and navigation data in a block whose errors are only logged;
     * CommonAction.execute; the history-diff popup; the personality load with missing-ID handling;
     * newPR and FCR marking; shared list lookups; and the large dispatch. An exception escaping
     * that dispatch produces a save-error message and the woListView forward.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	// Start time for the TIME_TAKEN values logged at each OPERATION:EXITING line.
    	long startTime = System.currentTimeMillis();
        try {
            // The request ID comes from the first present parameter among woID, workOrderID and
            // mainReqID; a later one is read only while id is still null. A present but
            // non-numeric value stops processing with the invalid-ID message. For example,
            // woID=abc forwards to woListView even when workOrderID holds a valid number.
            Long id = null;
            String woIdStr = request.getParameter("woID");
            if (woIdStr != null) {
                try {
                    id = new Long(woIdStr);
                } catch (NumberFormatException nfe) {
                    HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.invalidrequestid.error"), false);
                    return mapping.findForward("woListView");
                }
            }
            if (id == null && request.getParameter("workOrderID") != null) {
                try {
                    id = new Long(request.getParameter("workOrderID"));
                } catch (NumberFormatException nfe) {
                    HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.invalidrequestid.error"), false);
                    return mapping.findForward("woListView");
                }
            }

            if (id == null && request.getParameter("mainReqID") != null) {
                try {
                    id = new Long(request.getParameter("mainReqID"));
                } catch (NumberFormatException nfe) {
                    HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.invalidrequestid.error"), false);
                    return mapping.findForward("woListView");
                }
            }

            // Timer handling parses woIdStr rather than id, so it relies on the woID parameter
            // itself. Without it, Long.valueOf throws, the catch below only logs, and the
            // template-list check and navigation attributes are skipped for this call.
            if(request.getParameter("autoWorkLog") != null && request.getParameter("autoWorkLog").equals("true")) {
                Long techId = HdServiceDeskUtil.getInstance().getUserId();
                // The worklog details are read before updateTechTimer runs, so the
                // technicianTimerDetails attribute reflects the timer as it was before that
                // update.
                JSONObject technicianTimerDetails = TechnicianTimerUtil.getInstance().getWorklogDetails(Long.valueOf(woIdStr), techId);
                if(technicianTimerDetails != null) {
                    request.setAttribute("technicianTimerDetails", technicianTimerDetails);
                }
                TechnicianTimerUtil.getInstance().updateTechTimer(Long.valueOf(woIdStr), "", "true");
            }

            // This branch applies when there is no reqTemplate, no fromModule, and a woMode that
            // is absent or not one of the five view, edit, approval, history or print modes. In
            // that case a disabled default request template sends the user to a template picker
            // instead of a blank form: the merged list when incidents and services are merged, the
            // incident list otherwise. Modes such as deleteWO or mergeAsThdReq also meet the
            // condition, so they are redirected too when the default template is disabled.
            if(request.getParameter("reqTemplate") == null && request.getParameter("fromModule") == null && (request.getParameter("woMode") == null ||
                    !(request.getParameter("woMode").equalsIgnoreCase("viewWO") || request.getParameter("woMode").equalsIgnoreCase("editWO") || request.getParameter("woMode").equalsIgnoreCase("viewWOApproval") || request.getParameter("woMode").equalsIgnoreCase("viewWOHistory") || request.getParameter("woMode").equalsIgnoreCase("printWO")))) {
                if(HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled() && HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged()) {
                    return mapping.findForward("mergedTemplateList");
                } else if(HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled()) {
                    return mapping.findForward("incidentTemplateList");
                }
            }

            // The search-requester authorization key is parsed as a Double and removed from the
            // SearchRequester key store. A parse failure or removal error is swallowed so the page
            // still loads.
            if (request.getParameter("searchReqAuthKey") != null) {
                String authKeyStr = request.getParameter("searchReqAuthKey");
                try {
                    Double authKey = Double.parseDouble(authKeyStr);
                    ServiceDeskUtil.getInstance().removeAuthorizationKey(authKey, "SearchRequester");
                } catch (Exception e) {

                }
            }
            // NAV_DETAILS gives the view what it needs for previous/next links: the session's
            // WOID_LIST (null when the session has none), the base URL, the parameter name to
            // append and the current ID.
            HashMap navDetailsMap = new HashMap();
            ArrayList list = (ArrayList) request.getSession().getAttribute("WOID_LIST");
            // IDs from WOID_LIST are appended to this URL through the woID parameter named in
            // PARAM.
            String navURL = "/WorkOrder.do?woMode=viewWO";

            navDetailsMap.put("LIST", list);
            navDetailsMap.put("URL", navURL);
            navDetailsMap.put("PARAM", "woID");
            navDetailsMap.put("ID", id);
            request.setAttribute("NAV_DETAILS", navDetailsMap);
        } catch(Exception e) {
            // Any failure in the block above is logged with the raw woID parameter, and execution
            // continues with the normal flow.
            logger.log(Level.SEVERE, "Exception when checking is archived reqiest : {0}", request.getParameter("woID"));
            e.printStackTrace();
        }
        // Errors from the parent action are printed and do not stop the request.
        try {
            super.execute(mapping, form, request, response);
        } catch(Exception e) {
            e.printStackTrace();
        }
        // userTypeInt is 2 for requesters and 1 for every other user type; it is only passed to
        // storeAction when recording usage.
        String utype = HdServiceDeskUtil.getInstance().getUserType();
        int userTypeInt = 1;
        if ("Requester".equalsIgnoreCase(utype)) {
            userTypeInt = 2;
        }
        woUtil = WorkOrderUtil.getInstance();
        ResourceBundle resBundle=ResourcesUtil.getInstance().getResourceBundle(request);
        WorkOrderForm f = (WorkOrderForm) form;
        // tabName and searchModule select the Requests header tab and the search scope of the
        // page.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));
        request.setAttribute("searchModule", "Request");
        String mode = request.getParameter("woMode");
        // Popup showing a single field change from request history. When diffID is absent, no
        // lookups run and the viewDetailsDiff forward is returned without a Details attribute.
        if ("viewDetailsDiff".equals(mode)) {
            SDResourceBundle bundle=new SDResourceBundle(request);
            String diffID = request.getParameter("diffID");
            if (diffID != null) {
                // One criteria on HISTORYDIFFID is used for both lookups below, giving the work
                // order that owns the history entry and the name of the changed column.
                Criteria c = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYDIFFID"), new Long(diffID), QueryConstants.EQUAL);
                Long woid = (Long) DBUtilities.getInstance().getResultObject("WorkOrderHistory", c, "WORKORDERID");
                String column_name = (String) DBUtilities.getInstance().getResultObject("WorkOrderHistoryDiff", c, "COLUMNNAME");
                // Access is refused when the user cannot access the owning request, or when a
                // requester asks for a diff of any column other than FULLDESCRIPTION or
                // RESOLUTION. For example, a requester opening a PRIORITYID diff gets the
                // AuthError page, which points back to the home page.
                if(!(WorkOrderUtil.getInstance().checkUserAccessPersmission(woid)) || ("Requester".equalsIgnoreCase(utype) && (!"FULLDESCRIPTION".equals(column_name) && !"RESOLUTION".equals(column_name)))) {
                    request.setAttribute("Auth-Error", true);
                    request.setAttribute("ErrorMsg", bundle.getString("sdp.requests.updaterequest.autherror"));
                    request.setAttribute("url", "/HomePage.do");
                    return mapping.findForward("AuthError");
                }
                // The diff row is fetched by its primary key; its HISTORYID links to the parent
                // history row, which is read next for owner, operation and time.
                Row row = new Row("WorkOrderHistoryDiff");
                row.set("HISTORYDIFFID", new Long(diffID));
                DataObject diffDO = DataAccessUtil.getInstance().get("WorkOrderHistoryDiff", row);
                String currValue = (String) diffDO.getFirstValue("WorkOrderHistoryDiff", "CURRENT_VALUE");
                String prevValue = (String) diffDO.getFirstValue("WorkOrderHistoryDiff", "PREV_VALUE");
                String columnname = (String) diffDO.getFirstValue("WorkOrderHistoryDiff", "COLUMNNAME");
                Long historyID = (Long) diffDO.getFirstValue("WorkOrderHistoryDiff", "HISTORYID");

                Hashtable hash = new Hashtable();

                Row histRow = new Row("WorkOrderHistory");
                histRow.set("HISTORYID", historyID);
                DataObject histDO = DataAccessUtil.getInstance().get("WorkOrderHistory", histRow);
                Long ownerID = (Long) histDO.getFirstValue("WorkOrderHistory", "OPERATIONOWNERID");
                String operation = (String) histDO.getFirstValue("WorkOrderHistory", "OPERATION");
                Long operationTime = (Long) histDO.getFirstValue("WorkOrderHistory", "OPERATIONTIME");

                // The operation owner's ID is turned into a display name through the column
                // resolver used for OWNERID values.
                String ownerName = WorkOrderUtil.getInstance().resolveColumnValue(bundle, "OWNERID", ownerID, request);

                hash.put("COLUMNNAME", RequestHistoryUtils.getInstance().getFieldName(bundle, columnname, null));
                hash.put("OPERATIONOWNER", ownerName);
                hash.put("OPERATIONTIME", operationTime);
                // Any operation whose name contains "worklog" in any letter case is reported as
                // WORKLOG, so the popup shows one label for every worklog variant.
                if (operation.toLowerCase().contains("worklog")) {
                    hash.put("OPERATION", "WORKLOG");
                } else {
                    hash.put("OPERATION", operation);
                }

                // There are three display cases. A missing previous value (null, the text "null"
                // or empty) marks the change as an addition and shows only the current value. When
                // both values equal the #History_In_File# marker, the real text is read from
                // history files by diff ID, side and work order. Otherwise both stored strings are
                // shown as they are.
                if (prevValue == null || "null".equals(prevValue) || prevValue.isEmpty()) {
                    request.setAttribute("isAdded", "true");
                    hash.put("CURRENT_VALUE", currValue);
                } else if ("#History_In_File#".equals(prevValue) && "#History_In_File#".equals(currValue)) {
                    request.setAttribute("isAdded", "false");
                    hash.put("CURRENT_VALUE", HdAttachmentUtil.getInstance().readHistoryFiles(diffID, "CURRENT",woid));
                    hash.put("PREV_VALUE", HdAttachmentUtil.getInstance().readHistoryFiles(diffID, "PREV",woid));
                } else {
                    request.setAttribute("isAdded", "false");
                    hash.put("CURRENT_VALUE", currValue);
                    hash.put("PREV_VALUE", prevValue);
                }
                request.setAttribute("Details", hash);
            }
            // Returned whether or not a diffID was given.
            return mapping.findForward("viewDetailsDiff");
        }

        /* Here <code>templatestatus</code> contains the values corresponding to 
		 either 1) Choose Template 2) Change Template value  */
        String templatestatus = f.getReqTemplate();
        logger.log(Level.FINE, "templatestatus : {0}", templatestatus);
        
        /* Here we are retrieving the template id passed in the url. */
        String reqtemplate = request.getParameter("reqTemplate");
        logger.log(Level.FINE, "reqTemplate : {0}", reqtemplate);
        /*
		 * if the request is redirected from QuickCreate then the value of
		 * <code>quickReq</code> will be "quickReq"
		 */
        String quickReq = f.getQuickReq();
        /*If the request is redirected from topnav chat
         * then the chat id will available in <code>RequestChatId</code>
         */
        
         String chat_Id = null;

         // A chat ID is taken from the form only for a quick_chat_req quick request; it later
         // makes the new-request form prefill from that chat.
         if ("quick_chat_req".equalsIgnoreCase(quickReq)) {
                if (f.getRequestChatId() != null) {
                    chat_Id = f.getRequestChatId().toString();
                }
         }
        // isOverwrite is only used when building the field details of the edit form.
        boolean isOverwrite = false;
        if ("true".equalsIgnoreCase(request.getParameter("isOverwrite"))) {
        	isOverwrite = true;
        }
        /*
		 * if requesttemplated is true then this indicates the user has already
		 * chosen a template to create a new request
		 */
        Boolean reqTemplated = false;
        // Defaults used when no personality is loaded: template 0, not a catalog template.
        Long reqTmplId = 0l;
        Boolean reqCat = false;
        DataObject personalityDO = null;
        String changeView = null;

        // The personality is loaded only when woID is present. The loaded DataObject is reused by
        // the access checks of later branches, and an ID that does not exist is handled in the
        // catch below.
        if (request.getParameter("woID") != null && request.getParameter("woID") != "") {
            String reqId = request.getParameter("woID");

            try {
                // Only a loaded, non-empty personality whose ISPARENT flag is false switches to
                // the trash view. A null or empty result, or ISPARENT true, keeps the normal view.
                personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(reqId));
                //Set view to trash version if the request is in trash
                if (personalityDO == null || personalityDO.isEmpty() || (Boolean) personalityDO.getFirstValue("WorkOrder", "ISPARENT")) {
                    changeView = null;
                } else {
                    changeView = "trashWO";
                    request.setAttribute("isTrash", "Trash");
                }

                // For a trashed request, every mode except restoreWO and deleteWO is rewritten to
                // trashWO, so woMode=viewWO shows the trash view. A null mode stays null.
                if (changeView != null && mode != null && !(mode.equals("restoreWO") || mode.equals("deleteWO"))) {
                    mode = "trashWO";
                }
                logger.log(Level.FINE, "mode is {0}", mode);

            } catch (Exception e) {
                // The exception message text decides the handling. The exact text "NO WORKORDER
                // WITH ID <id> EXISTS" triggers list navigation, merge and archive lookups. A
                // message starting with the getWorkOrderPersonality no-rows text only checks the
                // archive. Any other exception is rethrown out of execute.
                String exMessage = e.getMessage();
                if (exMessage.equals("NO WORKORDER WITH ID " + reqId + " EXISTS")) {
                    // When the user stepped through the list view, the session list is searched
                    // for the missing ID, and its neighbour in the navType direction ("p"
                    // previous, "n" next) is tried instead. Example: WOID_LIST is [5, 7, 9], woID
                    // 7 is missing and navType is n. Request 9 loads, 7 is removed leaving [5, 9],
                    // and the user is forwarded to request 9.
                    if (request.getParameter("fromListView") != null) {                        
                        Long nextInQ = 0l;

                        ArrayList list = (ArrayList) request.getSession().getAttribute("WOID_LIST");
                        String type = request.getParameter("navType");

                        for (int i = 0; i < list.size(); i++) {
                            Long curId = (Long) list.get(i);
                            if (reqId.toString().equals(curId.toString())) {
                                if (i > 0 && type.equals("p")) {
                                    nextInQ = (Long) list.get(i - 1);
                                }
                                if (i < list.size() - 1 && type.equals("n")) {
                                    nextInQ = (Long) list.get(i + 1);
                                }
                                try {
                                    personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(nextInQ.longValue()));
                                } catch (Exception exp) {
                                    String expMes = exp.getMessage();
                                    // When the neighbour is also missing and could be removed from
                                    // the list, the scan restarts from the first element with
                                    // nextInQ cleared. The list keeps shrinking until a loadable
                                    // neighbour is found or none remains.
                                    if (expMes.equals("NO WORKORDER WITH ID " + nextInQ + " EXISTS") && list.remove(nextInQ)) {
                                        i = -1;
                                        nextInQ = 0l;
                                        continue;
                                    }
                                }
                                // The missing ID is removed and the shortened list is written back
                                // to the session, so later navigation skips it.
                                list.remove(curId);
                                request.getSession().setAttribute("WOID_LIST", list);
                                break;
                            }
                        }

                        // A positive nextInQ means a loadable neighbour was found; the navType
                        // value is URL-encoded before it is placed in the path.
                        if (nextInQ > 0) {
                            String newPath = "/WorkOrder.do?woMode=viewWO&fromListView=true&woID=" + nextInQ + "&navType="+ XSSEncoder.getInstance().encodeURL(type);
                            ActionForward af = new ActionForward(newPath);
                            return af;
                        }

                    }

                    logger.log(Level.INFO, "Request does not exist.  Going to check if the request : {0} got merged with another request.", reqId);
                    //Check if the request got merged with another request
                    Long parentWoId = ConversationUtil.getInstance().getParentWoId(new Long(reqId));
                    // A request that was merged into another has a parent ID. The browser is
                    // redirected to the parent, and the isTrash attribute is dropped so it does
                    // not carry trash state into that view.
                    if (parentWoId != null) {
                        request.removeAttribute("isTrash");

                        String newPath = "/WorkOrder.do?woMode=viewWO&woID=" + parentWoId;
                        logger.log(Level.INFO, "Request seem to be merged.  Going to open parent request : {0}", parentWoId);
                        ActionForward af = new ActionForward(newPath);
                        af.setRedirect(true);
                        return af;
                    } else {
                        // When the request was not merged, the archive is checked first for the
                        // request itself and then for an archived request it was merged into. The
                        // first hit forwards to the archive view; no hit shows the invalid-ID
                        // message on the list view.
                        logger.log(Level.INFO, "Going to check if the request is archived : {0}", reqId);
                        Long arcRequestId = SDArchiveWOUtil.getInstance().getParentArchivedRequest(new Long(reqId));
                        if (arcRequestId != null) {
                            logger.log(Level.INFO, "The request seem to be archived.  Hence going to open archive request id : {0}", arcRequestId);
                            String arcWoPath = "/SDArchiveWorkOrder.do?woMode=viewWO&woID=" + arcRequestId;
                            logger.log(Level.FINE, "PATH = {0}", arcWoPath);
                            ActionForward newAF = new ActionForward(arcWoPath);
                            return newAF;
                        } else {
                            logger.log(Level.INFO, "Going to check if the merged request is archived : {0}", reqId);
                            Long arcMergedRequestId = SDArchiveWOUtil.getInstance().getMergedArchivedRequest(new Long(reqId));
                            if (arcMergedRequestId != null) {
                                logger.log(Level.INFO, "The request seem to be merged & archived.  Hence going to open archive request id : {0}", arcMergedRequestId);
                                String arcWoPath = "/SDArchiveWorkOrder.do?woMode=viewWO&woID=" + arcMergedRequestId;
                                logger.log(Level.FINE, "PATH = {0}", arcWoPath);
                                ActionForward newAF = new ActionForward(arcWoPath);
                                return newAF;
                            } else {
                                HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.invalidrequestid.error"), false);
                                return mapping.findForward("woListView");
                            }
                        }
                    }
                } else if (exMessage.startsWith("getWorkOrderPersonality >>> No rows found for the given workorder ID")) {
                    // Only the archive is checked here. If the request is not archived, execution
                    // continues with personalityDO still null.
                    Long arcRequestId = SDArchiveWOUtil.getInstance().getParentArchivedRequest(new Long(reqId));
                    if (arcRequestId != null) {
                        String arcWoPath = "/SDArchiveWorkOrder.do?woMode=viewWO&woID=" + arcRequestId;
                        logger.log(Level.FINE, "PATH = {0}", arcWoPath);
                        ActionForward newAF = new ActionForward(arcWoPath);
                        return newAF;
                    }
                } else {
                    throw e;
                }
            }
        }

        // Purchase-request creation from a request needs access to the request plus all three of
        // CreatePR, ModifyRequests and ModifyPR. This code runs before the main try block, so an
        // exception from setUserSiteDetails (which raises one for a request that is not a service
        // request) leaves execute.
        if("newPR".equals(request.getParameter("woMode"))) {
            Long id = Long.valueOf(request.getParameter("woID"));
            if(!WorkOrderUtil.getInstance().checkUserAccessPersmission(id, personalityDO)){
                request.setAttribute("Auth-Error", true);
                request.setAttribute("ErrorMsg", resBundle.getString("sdp.requests.updaterequest.autherror"));
                request.setAttribute("url", "/WOListView.do");
                return mapping.findForward("AuthError");
            }
            if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CreatePR") && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests") && ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyPR")){
                JSONObject json = ServiceCatalogUtil.getInstance().getRequestedAssetDetails(id);
                setUserSiteDetails(request, id);
                request.setAttribute("ASSET_DETAILS", json);
                return mapping.findForward("newPR");
            } else {
                return mapping.findForward("AuthError");
            }
        }

        // Template facts from the personality drive later branches; reqTmplId is reused by the
        // resource update, the catalog resources and the template list.
        if (personalityDO != null && !personalityDO.isEmpty()) {
            reqTmplId = (Long) personalityDO.getFirstValue("WorkOrder", "TEMPLATEID");
            reqCat = (Boolean) personalityDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
            // statusID decides below whether FCR may be changed; pending statuses are excluded.
            Long statusID = (Long) personalityDO.getFirstValue("WorkOrderStates", "STATUSID");
            if(reqCat) {
                request.setAttribute("serviceTemplate", reqTmplId);
                // For catalog requests, the autoApproval attribute is set when all of these hold:
                // the template assigns a technician after approval, no owner is set yet, and the
                // approval status is present and differs from 2.
                if(ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(reqTmplId, (Long)personalityDO.getFirstValue("WorkOrder", "REQUESTERID"))
                  && personalityDO.getFirstValue("WorkOrderStates", "OWNERID") == null && personalityDO.getFirstValue("WorkOrderStates", "APPR_STATUSID") != null && ((Long)personalityDO.getFirstValue("WorkOrderStates", "APPR_STATUSID")) != 2) {
                    request.setAttribute("autoApproval", "yes");
                }
            } else {
                request.setAttribute("requestTemplate", reqTmplId);
            }
            // Marking first-call resolution accepts only the values true or false. The user needs
            // at least one of ResolvingRequest, ClosingRequest or EditClosedRequest; otherwise an
            // authorization failure message is added and nothing changes.
            String reqFCRStatus = request.getParameter("markFCR");
            if (reqFCRStatus != null && ("true".equalsIgnoreCase(reqFCRStatus) || "false".equalsIgnoreCase(reqFCRStatus))) {
                Boolean fcrStatus = Boolean.valueOf(request.getParameter("markFCR"));
                Boolean oldFCRvalue = (Boolean) personalityDO.getFirstValue("WorkOrderStates", "ISFCR");
                if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ResolvingRequest") && !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ClosingRequest") && !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "EditClosedRequest")) {
                    HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.operation.autherror"), false);
                } else if (!fcrStatus.equals(oldFCRvalue) && !HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
                    // The FCR flag is written only when it actually changes and the status is not
                    // pending. personalityDO is replaced by the returned object so later code sees
                    // the new flag. Example: markFCR=true on a request with ISFCR false and a
                    // non-pending status updates the flag and sets the marked message.
                    personalityDO = WorkOrderUtil.getInstance().updateFCRStatus(fcrStatus, personalityDO);
                    if (fcrStatus) {
                        request.setAttribute("fcrstatusmsg", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.fcrmarksuccessmsg"));
                    } else {
                        request.setAttribute("fcrstatusmsg", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.fcrunmarksuccessmsg"));
                    }
                }
            }
        }

        // reqTemplated becomes true only for a template ID above 0. This parse runs outside the
        // main try, so a non-numeric reqTemplate throws out of execute.
        if (reqtemplate != null && new Long(reqtemplate) > 0) {
            reqTemplated = true;
        }
        
        String frmmod = request.getParameter("module");
        if (frmmod != null && frmmod.equals("quickEdit")) {
            request.setAttribute("quickEdit", true);
        }
        // fieldDetails is shared by the edit, copy and new-request branches, each of which fills
        // it from its own template lookup.
        ArrayList fieldDetails = null;
        try {
            String uType = HdServiceDeskUtil.getInstance().getUserTypeFromCache();
            Long userID = HdServiceDeskUtil.getInstance().getLoggedInUserID(request);
            
            // The priority list is loaded for every mode; the priority matrix and the template
            // list are loaded for every mode except viewWO.
            HdServiceDeskUtil.getAsArrayList(woUtil.priorityDefinition(), request, "priorityArrayList");
            if (mode == null || !mode.equals("viewWO"))
            {
                HdServiceDeskUtil.getAsArrayList(woUtil.getPriorityMatrix(), request, "priMatrixArrayList");
                HdServiceDeskUtil.getAsArrayList(woUtil.templateDefinition(reqTmplId), request, "templateArrayList");
            }
            // Site choices: an MSP license only sets ShowSite and builds no site list. Otherwise
            // the list is built only when at least one site exists.
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                request.setAttribute("ShowSite", "true");
            } else {
                // getAllSite maps site IDs to names; an empty map leaves site selection hidden.
                Map siteHash = HdServiceDeskUtil.getInstance().getAllSite();
                if (siteHash.size() > 0) {
                    request.setAttribute("ShowSite", "true");
                    Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
                    Map sites = null;
                    Long currentsiteId = null;
                    // Because && binds tighter than ||, the request's current site is looked up
                    // either when woID is given in viewWO mode or whenever the form carries a work
                    // order ID. A request without a site gives 0; in all other cases currentsiteId
                    // stays null.
                    if ( request.getParameter("woID") != null && request.getParameter("woID") != "" && "viewWO".equals(mode) || f.getWorkOrderID() != null) {
                        String workOrderId = null;
                        if(f.getWorkOrderID() != null) {
                            workOrderId = f.getWorkOrderID();
                        } else {
                            workOrderId = request.getParameter("woID");
                        }
                        // The personality is loaded here only if the earlier load did not run or
                        // failed without a redirect.
                        if (personalityDO == null) {
                            personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(workOrderId));
                        }
                        if (personalityDO.getFirstValue("WorkOrder", "SITEID") != null) {
                            currentsiteId = (Long) personalityDO.getFirstValue("WorkOrder", "SITEID");
                        } else {
                            currentsiteId = 0L;
                        }
                    }
                    // Technicians get their own sites together with the request's current site.
                    // Other users get a one-entry map holding their requester site, or the
                    // organization default under key 0 when they have no site or the site is -1.
                    if ("Technician".equals(uType)) {
                        sites = HdServiceDeskUtil.getInstance().getTechnicianSites(loggedUserID, currentsiteId);
                    } else {
                        Long site = HdServiceDeskUtil.getInstance().getRequesterSite(loggedUserID);
                        sites = new Hashtable(1);
                        if (site != null && !site.equals(new Long(-1))) {
                            String siteName = (String) HdServiceDeskUtil.getInstance().getAllSite().get(site);
                            if (siteName != null) {
                                sites.put(site, siteName);
                            }
                        } else {
                            // The default-site label is taken from the bundle for the logged-in
                            // user's locale, not the request's bundle.
                            ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(loggedUserID));
                            sites.put(new Long(0), bundle.getString("sdp.admin.org.technician.organizationdefault"));
                        }
                    }
                    logger.log(Level.FINE, "sites >>>>>> user: {0} {1}", new Object[]{loggedUserID, sites});
                    // The map becomes the siteArrayList request attribute, with 0 passed as the
                    // default key.
                    HdServiceDeskUtil.getAsArrayListWithDefault(sites, request, "siteArrayList", new Long(0));
                }
            }
            
             // For requesters with the Assets module enabled, the DefaultConfigValue rows are read
             // without criteria; a false SHOWWSOFREQINSS flag sets showAllAssets.
             if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && (utype.equals("Requester"))) {
                 Criteria defaultConfigCrit = null;
                 DataObject defaultConfigDO = DataAccessUtil.getInstance().get("DefaultConfigValue", defaultConfigCrit);
                 if(defaultConfigDO.containsTable("DefaultConfigValue")){
                    boolean showWSAssocToRq = (boolean)defaultConfigDO.getFirstValue("DefaultConfigValue", "SHOWWSOFREQINSS");
                    if(!showWSAssocToRq){
                        request.setAttribute("showAllAssets","true");
                    }
                 }

             }

            Vector udfVector = null;
            // Clearing updateWO in editWO mode makes the check below skip the update branch, so an
            // editWO request shows the edit form instead of applying a submitted update.
            if(mode != null && mode.equals("editWO")) {
                String woID = request.getParameter("woID");
                logger.log(Level.FINE, " edidWO woID {0}", woID);
                logger.log(Level.FINE, "f.getUpdateWO() : {0}", f.getUpdateWO());
                f.setUpdateWO(null);
                logger.log(Level.FINE, "f.getUpdateWO() : {0}", f.getUpdateWO());
                HdServiceDeskUtil sdu = HdServiceDeskUtil.getInstance();
                udfVector = sdu.getUDFWithValues("WorkOrder_Fields", woID);
                
            }
                
            logger.log(Level.FINE, " f.getAddWO() : {0} f.getQuickReq() : {1}", new Object[]{f.getAddWO(), f.getQuickReq()});
            // Main dispatch. With no addWO flag and no quick request, the branches below handle an
            // existing request or a form for one. A requester submitting with an old work order ID
            // is refused. Everything else adds a new request.
            if (f.getAddWO() == null && !"quickReq".equalsIgnoreCase(quickReq)) {
                // Update branch: the submitted WorkOrderForm carries updateWO, and the edited
                // values are saved for the form's work order.
                if (f.getUpdateWO() != null) {
                    String woID = f.getWorkOrderID();
                    logger.log(Level.INFO, "OPERATION:ENTERING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2}", new Object[]{"Edit Request", "Request Details Page", woID});
                    logger.log(Level.INFO, " woID " + woID);
                    String reqID  = f.getReqID();
                    String reqName = f.getReqName();
                    String technician = f.getTechnician();
                    String onLeaveAssignedWOids = null;
                        // when template is changed, checking whether the new template is available
                        Long oldTemplateId = WOTemplateUtil.getInstance().getTemplateForWorkOrder(woID);
                        // The template stored before the update serves two purposes: it validates
                        // a template change here, and after the update it is used to detect a
                        // template switched by a business rule.
                        if (reqTemplated){
                            
                            Long newTemplateID = new Long(reqtemplate);
                            if(!(newTemplateID.equals(oldTemplateId)))
                            {
                                Long serviceIDForTemplate = ServiceTemplateUtil.getInstance().getParentService(new Long(reqtemplate));
                                String tempAvailability = WorkOrderUtil.getInstance().checkTemplateAvailablity(new Long(reqtemplate), serviceIDForTemplate);
                                // Switching to another template is refused when the availability
                                // check returns ServiceAlert, IncidentAlert or DefaultAlert; the
                                // template-not-found message is shown on the list view.
                                if(tempAvailability!=null && (tempAvailability.equalsIgnoreCase("ServiceAlert") || tempAvailability.equalsIgnoreCase("IncidentAlert") || tempAvailability.equalsIgnoreCase("DefaultAlert")))
                                {
                                    ServiceDeskUtil.getInstance();
                                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.template.notfound"), false);
                                    return mapping.findForward("woListView");
                                }
                            }
                        }
                    Long siteId = null;
                    // A site is taken from the form only under an MSP license and only when it is
                    // non-empty; it is then used to resolve the requester within that site.
                    if (ServiceDeskUtil.getInstance().isMSPLicense() && f.getSiteID() != null && !f.getSiteID().equals("")) {
                        siteId = new Long(f.getSiteID());
                    }
                        // An empty requester ID becomes "0" so it parses as a Long. For
                        // technicians, checkForUser resolves the requester from the ID and name,
                        // and its result is stored back into the form before updating.
                        if (reqID == null || "".equals(reqID)) {
                            reqID = "0";
                        }
                        logger.log(Level.INFO, "reqID : {0}  reqName : {1} siteId : {2} ",new Object[]{ reqID, reqName, siteId });
                        if (ServiceDeskUtil.getInstance().isTechnician()) {
                            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                                reqID = WorkOrderUtil.getInstance().checkForUser(new Long(reqID), reqName, siteId);
                            } else {
                                reqID = WorkOrderUtil.getInstance().checkForUser(new Long(reqID), reqName);
                            }
                        }
                        logger.log(Level.INFO, " reqID ----> {0}",reqID);
                        f.setReqID(reqID);
                        // The inner catches turn a failed update into updateStatus false plus a
                        // user message. The outer catch logs anything raised afterwards, such as
                        // by task or site handling, and the flow still returns the details view.
                        try {
                            Boolean updateStatus = false;
                            try
                            {
                                updateStatus = WorkOrderOperationUtil.getInstance().updateRequest(f, request);
                                // A non-null Auth-Error attribute after updateRequest sends the
                                // user to the AuthError page with the update-denied message,
                                // before any on-hold schedule is stored.
                                if(request.getAttribute("Auth-Error")!=null)
                                {
                                    request.setAttribute("ErrorMsg", resBundle.getString("sdp.requests.updaterequest.autherror"));
                                    request.setAttribute("url", "/WOListView.do");
                                    return mapping.findForward("AuthError");
                                }
                                logger.log(Level.FINE, "update status for workorder {0} : {1}", new Object[]{woID, updateStatus});
                                
                                String scheduleDateStr = request.getParameter("date1@@@1");
                                Long schedule = null;
                                String changeStatusStr = request.getParameter("selectedStatus@@@1");
                                Long changeStatus = null;
                                String onHoldCommentsStr = request.getParameter("onHoldComments@@@1");
                                String onHoldSetStr = request.getParameter("onHoldSet1");
                                // An on-hold schedule is stored only when onHoldSet1 is ONHOLD.
                                // The status is parsed unless blank or "null", the scheduled time
                                // only when a status was given, and blank comments become null.
                                // Example: an empty selectedStatus@@@1 with a date given leaves
                                // both status and time null, and storeOnHoldSchedule is still
                                // called with them.
                                if (onHoldSetStr != null && onHoldSetStr.equals("ONHOLD")) {

                                    if (changeStatusStr != null) {
                                        if (changeStatusStr.equals("") || changeStatusStr.equals("null")) {
                                        } else {
                                            changeStatus = Long.valueOf(changeStatusStr);
                                        }
                                    }
                                    if (scheduleDateStr != null) {
                                        if (scheduleDateStr.equals("") || scheduleDateStr.equals("null") || changeStatus == null) {
                                        } else {
                                            schedule = Long.parseLong(scheduleDateStr);
                                        }
                                    }
                                    if (onHoldCommentsStr != null) {
                                        if (onHoldCommentsStr.trim().equals("") || onHoldCommentsStr.trim().equals("null")) {
                                            onHoldCommentsStr = null;
                                        }
                                    }
                                    Boolean scheduleEntry = WorkOrderUtil.getInstance().storeOnHoldSchedule(Long.parseLong(woID), changeStatus, schedule, HdServiceDeskUtil.getInstance().getUserId(), onHoldCommentsStr);
                                    if (scheduleEntry == Boolean.TRUE) {
                                        logger.log(Level.INFO, "ONHOLD SCHEDULER ENTRY SUCCESS FOR REQUEST " + woID);
                                    }
                                }
                            }
                            catch(ServiceDeskException updateExp)
                            {
                                updateStatus = false;
                                logger.log(Level.SEVERE, "update of workorder {0}failed. {1}", new Object[]{woID, updateExp.getMessage()});
                                // The error code picks the message. Dependency errors get their
                                // own message. Error code 80000 shows the REASON attribute inside
                                // the operation-denied message and writes the ACTION_INFO details
                                // to the system log. Unlisted codes get the generic save-error
                                // message.
                                int errCode = updateExp.getErrorCode();
                                // A violation of mandatory close fields lists the missing fields
                                // in a warning. Each known internal name is replaced by its
                                // localized label, unknown names are kept as they are, each part
                                // is HTML-encoded, and parts are joined with ", ". Example:
                                // [priority, tasks] gives the close-failure text followed by the
                                // priority label, a comma and the task title label.
                                if(ServiceDeskErrorCode.MANDATORY_CLOSE_FIELDS_VIOLATION == errCode){
                                    ResultObject resultObj = updateExp.getResultObj();
                                    ArrayList manCloseFields = (ArrayList)resultObj.getAttribute("MANDATORY_CLOSE_FIELDS");
                                    String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg");
                                    Object[] t = manCloseFields.toArray();
                                    String arr = "";
                                    SDResourceBundle bnd=new SDResourceBundle(request);
                                    for(int j=0; j<t.length; j++){
                                        arr = t[j].toString();

                                        if(arr.equals("mode")){
                                            arr=bnd.getString("sdp.requests.common.mode");
                                        }else if(arr.equals("level")){
                                            arr=bnd.getString("sdp.requests.common.level");
                                        }else if(arr.equals("technician")){
                                            arr=bnd.getString("sdp.requests.common.technician");
                                        }else if (arr.equals("group")){
                                            arr=bnd.getString("sdp.requests.common.queue");
                                        }else if(arr.equals("category")){
                                            arr=bnd.getString("sdp.requests.common.category");
                                        }else if(arr.equals("subcategory")){
                                            arr=bnd.getString("sdp.common.subcategory");
                                        }else if(arr.equals("item")){
                                            arr=bnd.getString("sdp.common.item");
                                        }else if(arr.equals("priority")){
                                            arr=bnd.getString("sdp.requests.common.priority");
                                        }else if(arr.equals("description")){
                                            arr=bnd.getString("sdp.requests.common.desc");
                                        }else if(arr.equals("resolution")){
                                            arr=bnd.getString("sdp.requests.viewrequest.resolution");
                                        }else if(arr.equals("timespent")){
                                            arr=bnd.getString("sdp.requests.viewrequest.timespent");
                                        }else if(arr.equals("urgency")){
                                            arr=bnd.getString("sdp.itil.common.urgency");
                                        }
                                        else if(arr.equals("impact")){
                                            arr=bnd.getString("sdp.problem.impact");
                                        }
                                        else if(arr.equals("requestType")){
                                            arr=bnd.getString("sdp.requests.common.requesttype");
                                        }
                                        else if(arr.equals("CloseComment")){
                                            arr=bnd.getString("sdp.problem.impact");
                                        }
                                        else if(arr.equals("tasks")){
                                            arr=bnd.getString("sdp.admin.task.title");
                                        }else if (arr.equals("service")){
                                            arr=bnd.getString("sdp.request.serviceaffected");
                                        }
                                        message += XSSEncoder.getInstance().encodeHTML(arr);
                                        if(j < t.length - 1){
                                            message += ", ";
                                        }
                                    }
                                    HdServiceDeskUtil.addWarningMessage(request , message);
                                }else if(ServiceDeskErrorCode.DEPENDENCYMARKING_ERROR == errCode){
                                    HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.dependencyclose.failuremsg"), false);
                                }else if(errCode == 80000){
                                    String negateReason = (String)updateExp.getResultObj().getAttribute("REASON");
                                    HdServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.operation.denied"),XSSEncoder.getInstance().encodeHTML(negateReason)),false);
                                    String actionDetails = (String)updateExp.getResultObj().getAttribute("ACTION_INFO");
                                    String loggedInUserName = ServiceDeskUtil.getInstance().getUserName(ServiceDeskUtil.getInstance().getUserId());
                                    String sysMessage = "Negate action : Updating Request for WorkOrderID : " +woID+ " by User : " + loggedInUserName+" is Denied by System. Reason : "+negateReason;
                                    logger.log(Level.INFO, sysMessage);
                                    ServiceDeskUtil.getInstance().populateSystemLog("Request","",sysMessage,actionDetails,1,2);
                                }else{
                                    HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.archive.adminSetup.saveErrorMsg"), false);
                                }
                            }
                            catch(Exception ue)
                            {
                                // Non-ServiceDesk failures are logged with the work order ID and
                                // shown with the generic save-error message.
                                updateStatus = false;
                                logger.log(Level.SEVERE, "unknown Exception while updating workorder " + woID, ue);
                                HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.archive.adminSetup.saveErrorMsg"), false);
                            }
                            String rtmpl = f.getReqTemplate();
                            logger.log(Level.FINE, " request template is {0}",rtmpl);
                            // The template is read again after the update, because the update can
                            // change it.
                            Long templateIDAftrApplyingBusinessRule = WOTemplateUtil.getInstance().getTemplateForWorkOrder(woID.toString());
                            Boolean isTemplateIDChanged = false;
                                // If the request had the default template before the update and
                                // now has a different, non-catalog template, a business rule moved
                                // it. That new template then replaces the form's template for the
                                // robo and task handling below.
                                if(!ServiceCatalogUtil.getInstance().isCatalogTemplate(templateIDAftrApplyingBusinessRule) && oldTemplateId!=null && WOTemplateUtil.getInstance().getDefaultTemplateID().toString().equals(oldTemplateId.toString()) && !oldTemplateId.toString().equals(templateIDAftrApplyingBusinessRule.toString())){
                                rtmpl = templateIDAftrApplyingBusinessRule.toString();
                                isTemplateIDChanged = true;
                                logger.log(Level.FINE, " request template after applying businessRule is {0}", templateIDAftrApplyingBusinessRule);
                            }
                            if (rtmpl != null) {
                                Long templateID = new Long(rtmpl);
                                String taskName = HdServiceDeskUtil.getInstance().getRoboTaskName(templateID);
                                // A password-reset robo task runs only for a technician and only
                                // when the robo license is purchased.
                                if(taskName != null && taskName.equals("PASSWORD_RESET")) {
                                    Boolean roboLicensePurchased = HdServiceDeskUtil.getInstance().checkRoboLicense();
                                    Boolean isTechLogin = utype.equals("Technician");
                                    logger.log(Level.FINE, "roboLicensePurchased : {0}  Robo Task Name : {1}", new Object[]{roboLicensePurchased, taskName});
                                    if(isTechLogin && roboLicensePurchased) {
                                        runPasswordReset(woID,reqID, templateID, request);
                                    }
                                }
                                // Template tasks are synced for any template other than "0". The
                                // tasks come from the rule-chosen template when the form says the
                                // template came from a rule, otherwise from the tasks ticked in
                                // the form; a null selection becomes an empty list.
                                if (!rtmpl.equals("0")) {
                                    String[] selectedTasks = null;
                                    if(f.getIsTemplateChangedFromRule() !=null && "true".equals(f.getIsTemplateChangedFromRule())){
                                        selectedTasks = TemplateTaskReqUtils.getInstance().getTemplateTasksAsString(templateIDAftrApplyingBusinessRule.toString());
                                    }else{
                                        selectedTasks =  f.getTmplTaskId();
                                    }
                                    if(selectedTasks == null){
                                        logger.log(Level.INFO, "selectedTasks was null. Assuming none selected - All to be deleted");
                                        selectedTasks = new String[0];
                                    }
                                    Long createdById = HdServiceDeskUtil.getInstance().getLoggedInUserID(request);
                                    if(createdById != null){
                                        createdById = HdServiceDeskUtil.getInstance().getSystemUser();
                                    }
                                    ArrayList tasksList = new ArrayList();
                                    if (selectedTasks != null && selectedTasks.length > 0) {
                                        for (int i = 0; i < selectedTasks.length; i++) {
                                            tasksList.add(Long.valueOf(selectedTasks[i]));
                                        }
                                    }
                                    // The selected task IDs are parsed to Long and handed, with
                                    // the template ID, to createReq_TempTaskToRequest for this
                                    // request; a non-numeric ID throws into the outer catch.
                                    TemplateTaskReqUtils.getInstance().createReq_TempTaskToRequest(woID, tasksList, new Long(rtmpl));
                                }
                            }
                            // After a failed update, the form's update flag and requester are
                            // reset and the user is forwarded back to the edit screen of the same
                            // request, with the ID URL-encoded into the path.
                            if(!updateStatus){
                                
                                f.setUpdateWO(null);
                                f.setReqID(userID.toString());
                                f.setReqName(HdServiceDeskUtil.getInstance().getUserName(userID));
                                logger.log(Level.FINE, "workorder ID : {0}",woID);
                                String path = "/WorkOrder.do?woMode=editWO&woID="+XSSEncoder.getInstance().encodeURL(woID);
                                logger.log(Level.FINE, "PATH = {0}",path);
                                ActionForward newAF = new ActionForward(path);
                                return newAF;
                            }else if("true".equals(request.getAttribute("TECHORDUECHANGED")) && WorkOrderUtil.getInstance().isTechOnLeaveForWO(Long.parseLong(woID))){
                                String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.leave.pickup.infomsg");
                                String backupTechBehav = WorkOrderUtil.getInstance().backupTechValue();
                                if(backupTechBehav.equals("CreatedTime")){
                                    msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.leave.pickup.infomsg.created");
                                }
                                HdServiceDeskUtil.addWarningMessage(request, msg);
                                request.setAttribute("Message" ,msg);
                            }
                
                            Boolean isSiteChanged = (Boolean)request.getAttribute("isSiteChanged");
                            // A successful update that changed the site adjusts the groups and
                            // technicians of the request's tasks for the new site and dissociates
                            // purchase requests for that site. A form site of null or "null" only
                            // adjusts tasks, with a null site.
                            if(updateStatus && isSiteChanged){
                                if(f.getSiteID() !=null && !"null".equalsIgnoreCase(f.getSiteID())){
                                    TaskScopeUtils.getInstance().modifyGroupTechOnSiteChange(new Long(f.getSiteID()),new Long(woID),"request");
                                    new PurchaseRequestFactory().dissociatePRsFromSR(new Long(woID), new Long(f.getSiteID()));
                                }
                                else{
                                    TaskScopeUtils.getInstance().modifyGroupTechOnSiteChange(null,new Long(woID),"request");
                                }
                            }
                        } catch(Exception e) {
                            logger.log(Level.SEVERE, " Exception while trying to update WorkOrder " + woID, e);
                        }
                        // These resets run after both success and logged failure. The form returns
                        // to the logged-in user as requester, with title and description cleared,
                        // before the details view is reloaded.
                        f.setUpdateWO(null);
                        request.setAttribute("operationName", "updateRequest");
                        f.setReqID(userID.toString());
                        String userName = HdServiceDeskUtil.getInstance().getUserName(userID);
                        f.setReqName(userName);
                        f.setTitle(null);
                        f.setDescription(null);
                        
                        StoreActionsUtil.getInstance().storeAction("Edit Request", "Edit Request From Details Page", userTypeInt);
                        // The details view is shown only when the request's values load; otherwise
                        // the list view is returned.
                        if(setRequestFormValues(new Long(woID), request)) {
                        	logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},TIME_TAKEN:{3}ms", new Object[]{ "Edit Request", "Request Details Page", woID, (System.currentTimeMillis() - startTime)});
                            setPOAssociateAttributes(request, new Long(woID));
                            return mapping.findForward("viewReq");
                        }
                        logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},REMARKS:FAILURE,TIME_TAKEN:{3}ms", new Object[]{"Edit Request", "Request Details Page", woID, (System.currentTimeMillis() - startTime)});
                        return mapping.findForward("woListView");
                    
                } else if("editWO".equals(mode)) {
                    // Shows the edit form. The user must be allowed to modify the request or be
                    // one of its editors.
                    Long woID = new Long(request.getParameter("woID"));
                    logger.log(Level.INFO, "OPERATION:ENTERING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2}", new Object[]{"Edit Request From Details Page", "Request Details Page", woID});
                    boolean isEditor = HdSDAuthorizationUtil.getInstance().isEditor(woID);
                    if (!HdServiceDeskUtil.getInstance().isUserCanModifyRequest(woID) && !isEditor) {
                        String message = resBundle.getString("sdp.requests.editrequest.autherror");
                        HdServiceDeskUtil.addFailureMessage(request, message, false);
                        logger.log(Level.SEVERE, message);
                        return mapping.findForward("woListView");
                    } else if(reqTemplated){
                        Long serviceIDForTemplate = ServiceTemplateUtil.getInstance().getParentService(new Long(reqtemplate));
                        String tempAvailability = WorkOrderUtil.getInstance().checkTemplateAvailablity(new Long(reqtemplate), serviceIDForTemplate);
                        if(tempAvailability!=null && (tempAvailability.equalsIgnoreCase("ServiceAlert") || tempAvailability.equalsIgnoreCase("IncidentAlert") || tempAvailability.equalsIgnoreCase("DefaultAlert")))
                        {
                            ServiceDeskUtil.getInstance();
                            ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.template.notfound"), false);
                            return mapping.findForward("woListView");
                        }
                    }
                    // Holders of ModifyRequests are not treated as editors from here on; this
                    // affects the update-reason rule below.
                    if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests")) {
                        isEditor = false;
                    }
                    logger.log(Level.INFO, "<< Editing Request ID:{0} >>", woID);
                    String fromPage=null;
                    
                    fromPage=request.getParameter("fromPage");
                    
                    request.setAttribute("fromPage",fromPage);
                    try {
                        Long reqID = null;
                        Long oboID = null;
                        Boolean fcrValue = false;
                        Long statusID = null;
                        // Time defaults: dueByTime -1 and the other times 0 mean "not set" for the
                        // positive-value checks that fill the form.
                        long createdTime = 0;
                        long dueByTime = -1;
                        long resolvedTime = 0;
                        long completedTime = 0;
                        long respondedTime = 0;
                        Long requestTemplateID = null;
                        String emailCC = null;
                        String editorName = null;
                        Long editor = null;

                        // A fresh personality is loaded for the edit and checked for access before
                        // any value is read.
                        DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woID);
                        if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(woID, woDO)) {
                            request.setAttribute("Auth-Error", true);
                            request.setAttribute("ErrorMsg", resBundle.getString("sdp.requests.updaterequest.autherror"));
                            request.setAttribute("url", "/WOListView.do");
                            return mapping.findForward("AuthError");
                        }
                        Long siteId = null;
                        // Values are copied only when both the WorkOrder and WorkOrderStates rows
                        // are present.
                        if (woDO.containsTable("WorkOrder") && woDO.containsTable("WorkOrderStates")) {
                            Row woRow = woDO.getFirstRow("WorkOrder");
                            reqID = (Long) woRow.get("REQUESTERID");
                            if (woRow.get("OBOID") != null) {
                                oboID = (Long) woRow.get("OBOID");
                            }
                            // The userID attribute is the on-behalf-of user when one is set,
                            // otherwise the requester.
                            Long userid = oboID != null ? oboID : reqID;
                            request.setAttribute("userID", userid);
                            // Stored times are unboxed into primitives; values of 0 or less are
                            // treated as unset below.
                            createdTime = (Long) woRow.get("CREATEDTIME");
                            dueByTime = (Long) woRow.get("DUEBYTIME");
                            resolvedTime = (Long) woRow.get("RESOLVEDTIME");
                            completedTime = (Long) woRow.get("COMPLETEDTIME");
                            respondedTime = (Long) woRow.get("RESPONDEDTIME");
                            Long serviceID = (Long) woRow.get("SERVICEID");
                            Long templateID = (Long) woRow.get("TEMPLATEID");
                            Boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
                            logger.log(Level.FINE, "editing a Service Request :{0}", isCatalogTemplate);
                            if (isCatalogTemplate == true) {
                                //Service catalog module must be enabled to edit a service request
                                if (!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
                                    return mapping.findForward("AuthError");
                                }
                                // A catalog request without a stored service takes its template's
                                // parent service. The service ID is put in SDPThreadLocal for
                                // lookups made later in this thread and is cleared in the finally
                                // block of execute.
                                if (serviceID == null) {
                                    serviceID = ServiceTemplateUtil.getInstance().getParentService(templateID);
                                }
                                HashMap locals = new HashMap();
                                locals.put("SERVICEID", serviceID);
                                SDPThreadLocal.set(locals);
                                request.setAttribute("serviceID", serviceID);
                                request.setAttribute("isCatalogTemplate", "true");
                                request.setAttribute("templateName", WOTemplateUtil.getInstance().getTemplateName(templateID));
                                request.setAttribute("resourceView", ServiceCatalogUtil.getInstance().getResourceViewTypeForTemplate(templateID));
                                JSONObject catResJson = ServiceCatalogUtil.getInstance().getWorkOrderResources(templateID, woID, false);
                                if (catResJson != null) {
                                    request.setAttribute("SERVICE_RESOURCES", catResJson);
                                }
                            }
                            // The edited template is the one passed in reqTemplate when the user
                            // changed it. Otherwise it is the stored template, falling back to the
                            // default template when none or 0 is stored.
                            if (reqTemplated) {
                                requestTemplateID = new Long(reqtemplate);
                            } else {
                                requestTemplateID = (Long) woRow.get("TEMPLATEID");
                                if(requestTemplateID == null || requestTemplateID.equals(0l)){
                                    requestTemplateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
                                }
                            }
                            // Catalog requests take their field layout from the service template
                            // utility; other requests use the request template utility with the
                            // isOverwrite flag. Both calls receive "edit" and the loaded
                            // personality.
                            if (isCatalogTemplate == true) {
                                fieldDetails = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(request, requestTemplateID, uType, woID.toString(), "edit", woDO);

                            } else {
                                fieldDetails = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(request, requestTemplateID, uType, woID.toString(), "edit", woDO, false, isOverwrite);
                                
                            }
                            Row wosRow = woDO.getFirstRow("WorkOrderStates");
                            statusID = (Long) wosRow.get("STATUSID");
                            fcrValue = (Boolean) wosRow.get("ISFCR");
                            request.setAttribute("fcrstatus", fcrValue);
                            siteId = (Long) woRow.get("SITEID");
                            emailCC = (String) wosRow.get("EMAIL_CC");
                            logger.log(Level.FINE, "Edit WO. Configured Email CC value for WOID {0} is {1}", new Object[]{woID, emailCC});
                            String editingStatus = wosRow.get("EDITING_STATUS").toString();
                            request.setAttribute("EDITING_STATUS", editingStatus);
                            editor = (Long) wosRow.get("EDITORID");
                            editorName = HdServiceDeskUtil.getInstance().getUserName(editor);
                            // A requester who is not treated as an editor must give an update
                            // reason when the IS_UPDATE_REASON_MANDATORY requester setting is on.
                            if (!isEditor && "Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures", "IS_UPDATE_REASON_MANDATORY")) {
                                request.setAttribute("IS_UPDATE_REASON_MANDATORY", "true");
                            }
                        }
                        // Attachments are read by work order ID for display with the edit form.
                        Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Request", woID);
                        request.setAttribute("attDetails", attDetails);
                        // The form is filled from the field details first. The lines after it then
                        // override the requester, on-behalf-of, editor and time fields with values
                        // read from the rows.
                        WOTemplateUtil.getInstance().setWorkorderFormValues(f, fieldDetails);
                        f.setWorkOrderID(woID.toString());
                        request.setAttribute("woID", woID);
                        logger.log(Level.INFO, " setWorkOrderID {0} woID {1}", new Object[]{f.getWorkOrderID(), woID});
                        f.setReqID(reqID.toString());

                        String reqName = HdServiceDeskUtil.getInstance().getUserName(reqID);
                        f.setReqName(reqName);
                        request.setAttribute("woReqName", reqName);
                        String oboName = null;
                        // Department, contact number and job title come from the on-behalf-of user
                        // when there is one, otherwise from the requester.
                        if (oboID != null) {
                            f.setOboID(oboID.toString());

                            oboName = HdServiceDeskUtil.getInstance().getUserName(oboID);

                            f.setOboName(oboName);
                            request.setAttribute("woOboName", oboName);
                            request.setAttribute("woOboId", oboID);

                            f.setLocation(HdServiceDeskUtil.getInstance().getUserDeptName(oboID));
                            f.setContactNumber(HdServiceDeskUtil.getInstance().getUserContactNumber(oboID));
                            f.setJobTitle(HdServiceDeskUtil.getInstance().getUserJobTitle(oboID));
                        } else {

                            f.setLocation(HdServiceDeskUtil.getInstance().getUserDeptName(reqID));
                            f.setContactNumber(HdServiceDeskUtil.getInstance().getUserContactNumber(reqID));
                            f.setJobTitle(HdServiceDeskUtil.getInstance().getUserJobTitle(reqID));
                        }
                        f.setEmailCC(emailCC);
                        f.setEditorName(editorName);
                        if (editor != null) {
                            f.setEditor(editor.toString());
                        }
                        f.setCreatedTime(createdTime + "");
                        if (siteId != null) {
                            f.setSiteID(siteId.toString());
                        }
                        // A positive due-by time is shown formatted and triggers the
                        // operational-hours check for the request's site; otherwise the form's due
                        // date is cleared.
                        if (dueByTime > 0) {
                            f.setDueByDate(dueByTime + "");
                            request.setAttribute("DBTimeStr", DateTime.longdateToString(dueByTime, "dd MMM yyyy, HH:mm:ss"));
                            checkOperationalTime(request, siteId);
                        }
                        else {
                            f.setDueByDate(null);
                        }
                        request.setAttribute("DBTime", new Long(dueByTime));
                        if (completedTime > 0) {
                            f.setCompletedTime(DateTime.longdateToString(completedTime, "dd MMM yyyy, HH:mm:ss"));
                            request.setAttribute("completed", "true");
                        }
                        if (respondedTime > 0) {
                            f.setRespondedTime(DateTime.longdateToString(respondedTime, "dd MMM yyyy, HH:mm:ss"));
                            request.setAttribute("responded", "true");
                        }
                        if (resolvedTime > 0) {
                            f.setResolvedTime(DateTime.longdateToString(resolvedTime, "dd MMM yyyy, HH:mm:ss"));
                            request.setAttribute("resolved", "true");
                        }
                        request.setAttribute("fieldDetails", fieldDetails);
                        request.setAttribute("WOForm", f);
                        // Status classes for the view: a pending status is Open, with hold or
                        // unhold depending on whether it stops the clock; a status named Resolved
                        // is Resolved; anything else is Closed.
                        if (statusID != null) {
                            logger.log(Level.INFO, " $$$$$$$$$$$$$$$$$$$$$$$$$$$$$ {0}", statusID);
                            request.setAttribute("WOStatusID", statusID);
                            if (HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
                                request.setAttribute("reqStatus", "Open");
                                if (HdServiceDeskUtil.getInstance().getStatusStopClock(statusID)) {
                                    request.setAttribute("reqHold", "hold");
                                } else {
                                    request.setAttribute("reqHold", "unhold");
                                }
                            } else if ("Resolved".equalsIgnoreCase(SDUtil.getStatusName(statusID, null))){
                                request.setAttribute("reqStatus", "Resolved");
                            } else {
                                request.setAttribute("reqStatus", "Closed");
                            }
                        }
                        // Associated CI IDs are joined with commas and no trailing separator; for
                        // example, [3, 8] becomes "3,8".
                        Long[] ciids = WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(woDO);
                        if (ciids != null) {
                            String strCIIDs = new String();
                            for (int i = 0; i < ciids.length; i++) {
                                strCIIDs = strCIIDs + ciids[i].toString();
                                if (i < ciids.length - 1) {
                                    strCIIDs = strCIIDs + ",";
                                }
                            }
                            f.setSelectedCIs(strCIIDs);
                        }
                        logger.log(Level.INFO, " \n*************************************************  \ncreatedTime {0} \ndueByTime {1} \ncompletedTime {2} \nrespondedTime {3} \nwoID {4} \nreqID {5} \n************************************************* ", new Object[]{createdTime, dueByTime, completedTime, respondedTime, woID, reqID});
                        f.setReqTemplate(requestTemplateID.toString());

                        // A template changed through reqTemplate preselects all its tasks when the
                        // request has none stored for it; the stored template leaves them
                        // unselected in that case.
                        if (reqTemplated) {
                            logger.log(Level.FINE, "check task for existing request IN CHANGED template {0}",reqtemplate);
                            setTemplateTasks(requestTemplateID.toString(), true, woID.toString(), request);
                        } else {
                            logger.log(Level.FINE, "check task for existing request template {0}", requestTemplateID);
                            setTemplateTasks(requestTemplateID.toString(), false, woID.toString(), request);
                        }

                    } catch (Exception e) {
                        // Errors while preparing the edit form are logged, and the form is still
                        // forwarded with whatever was set.
                        logger.log(Level.SEVERE, " Exception while trying to get WorkOrder " + woID + "for edit operation", e);
                    }
                    request.setAttribute("woID", woID);
                    logger.log(Level.INFO, " edit **** ");
                    logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},TIME_TAKEN:{3}ms", new Object[]{"Edit Request From Details Page", "Request Details Page", woID, (System.currentTimeMillis() - startTime)});
                    // The quickEdit module uses its own forward; otherwise the full edit page is
                    // shown.
                    if (frmmod != null && frmmod.equals("quickEdit")) {
                        return mapping.findForward("quickEdit");
                    }
                    return mapping.findForward("success");
                }
            // Read-only displays. Because && binds tighter than ||, a form with editPage set also
            // enters this block regardless of mode.
            if (mode != null && (mode.equals("viewWO") || mode.equals("trashWO") || mode.equals("printWO") || mode.equals("viewWOResolution") || mode.equals("viewWOCost") || mode.equals("viewWOHistory") || mode.equals("viewAssessmentHistory") || mode.equals("viewWOApproval")) || f.getEditPage() != null) {
                String updateRequester = (String) request.getAttribute("updateRequester");
                String woID = null;
                Long woIDinLong = 0L;
                // The ID comes from the form when editPage is set, otherwise from woID. An
                // updateRequester attribute of "true" replaces it with the requestID attribute,
                // and a still-null ID falls back to the woID attribute.
                if (f.getEditPage() != null) {
                    logger.log(Level.INFO, " getEditPage ");
                    woID = f.getWorkOrderID();
                } else {
                    woID = request.getParameter("woID");
                    logger.log(Level.INFO, " viewWO id:{0}" , woID);
                }
                if ("true".equals(updateRequester)) {
                    woID = (String) request.getAttribute("requestID");
                }
                if (woID == null) {
                    logger.log(Level.FINE, "woID is null");
                    woID = (String) request.getAttribute("woID");
                }
                logger.log(Level.INFO, "OPERATION:ENTERING,ACTION:{0},WORKORDERID:{1}", new Object[]{ "Request Details Page", woID});
                try {
                    // A non-numeric or null ID ends on the list view with the invalid-ID message.
                    woIDinLong = new Long(woID);
                } catch (NumberFormatException nfe) {
                    HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.invalidrequestid.error"), false);
                    return mapping.findForward("woListView");
                }
                // Access is checked against the mode; a refused viewWO hides the go-back link on
                // the error page.
                boolean canAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(new Long(woID), personalityDO, mode);
                if (!canAccess) {
                    request.setAttribute("ErrorMsg", resBundle.getString("sdp.requests.updaterequest.autherror"));
                    request.setAttribute("url", "/WOListView.do");
                    if("viewWO".equals(mode)) {
                        request.setAttribute("hide_goback", "true");
                    }                   
                    return mapping.findForward("AuthError");
                }
                request.setAttribute("accessPermission", canAccess);
                // viewWO and viewAssessmentHistory skip setRequestFormValues here. The other modes
                // load their data through it and fall back to the list view when loading fails.
                if (!("viewWO".equals(mode) || "viewAssessmentHistory".equals(mode))){
                    if (!setRequestFormValues(new Long(woID), request)) {
                        logger.log(Level.INFO, "forwarding to list view");
                        return mapping.findForward("woListView");
                    }
                }
                Row scatalogRow = personalityDO.getRow("WorkOrder");
                Boolean scat = (Boolean) scatalogRow.get("IS_CATALOG_TEMPLATE");
                // Catalog requests add their resources and resource view type for the template
                // read from the personality.
                if (scat == true) {
                    JSONObject catResJson = ServiceCatalogUtil.getInstance().getWorkOrderResources(reqTmplId, new Long(woID), true);
                    if (catResJson != null) {
                        request.setAttribute("SERVICE_RESOURCES", catResJson);
                    }
                    request.setAttribute("resourceView", ServiceCatalogUtil.getInstance().getResourceViewTypeForTemplate(reqTmplId));
                }
                Long user_id = HdServiceDeskUtil.getInstance().getUserId();
                // Opening the details page records the action, marks the request read when the
                // viewer is its technician, and adds it to recent items unless that feature is
                // disabled.
                if ("viewWO".equals(mode)) {
                    StoreActionsUtil.getInstance().storeAction("Request Details Page", null, userTypeInt);
                    markIsRead(personalityDO, user_id);
                    String titleStr = (String) personalityDO.getFirstRow("WorkOrder").get("TITLE");
                    boolean disableRecentItems = HdServiceDeskUtil.getInstance().isRecentItemsDisabled();
                    if (!disableRecentItems) {
                        HdServiceDeskUtil.getInstance().updateRecentItemsList(personalityDO.getFirstRow("WorkOrder").get("WORKORDERID"), "Request", user_id, titleStr);
                    }
                }
                // Every listed mode except trashWO and printWO ends here, as do editPage forms.
                // The form's request fields are cleared and the mode's own view is returned,
                // defaulting to success.
                if ((mode != null && (mode.equals("viewWO") || mode.equals("viewWOResolution") || mode.equals("viewAssessmentHistory") || mode.equals("viewWOHistory") || mode.equals("viewWOCost") || mode.equals("viewWOApproval"))) || f.getEditPage() != null) {
                    logger.log(Level.FINE,"in ViewWO");
                    f.setEditPage(null);
                    f.setReqID(null);
                    f.setReqName(null);
                    f.setWorkOrderID(null);
                    f.setTitle(null);
                    f.setDescription(null);
                    request.removeAttribute("model");
                    logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},TIME_TAKEN:{3}ms", new Object[]{"View Workorder", "Request Details Page", woID, (System.currentTimeMillis() - startTime)});
                    if ("viewWO".equals(mode)) {
                        request.setAttribute("personalityDO", personalityDO);
                        // Purchase-order attributes are set here only for catalog requests;
                        // canEditRequest is false when a closed request may not be edited.
                        if (personalityDO != null && !personalityDO.isEmpty() && ((Boolean) personalityDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE"))) {
                           setPOAssociateAttributes(request, new Long(woID));
                        }
                        if (!WorkOrderUtil.getInstance().isEditableIfClosed(personalityDO)) {
                            request.setAttribute("canEditRequest", "false");
                        }
                        return mapping.findForward("viewReq");
                    } else if ("viewWOResolution".equals(mode)) {
                        return mapping.findForward("viewReqResolution");
                    } else if ("viewWOHistory".equals(mode)) {
                        return mapping.findForward("viewReqHistory");
                    }
                    else if ("viewAssessmentHistory".equals(mode)) {
                       JSONObject assessObj = WOAssessmentUtil.getInstance().getAllValueAsJsonObject(request);
                       request.setAttribute("assessDetails", assessObj);
                       return mapping.findForward("viewAssessmentHistory");
                    }
                    else if ("viewWOApproval".equals(mode)) {
                        if (!WorkOrderUtil.getInstance().isEditableIfClosed(personalityDO)) {
                            request.setAttribute("canEditRequest", "false");
                        }
                        return mapping.findForward("viewReqApproval");
                    }
                    return mapping.findForward("success");
                }

                // trashWO and printWO reach this point. Both use print mode, and the trash view is
                // chosen when the request was found in trash.
                request.removeAttribute("model");
                String From_node = request.getParameter("From");
                request.setAttribute("From", From_node);
                request.setAttribute("printMode", "true");
                if (changeView != null && changeView.equals("trashWO")) {
                    return mapping.findForward("woTrashView");
                } else {
                    return mapping.findForward("woPrintView");
                }
            }
            // Restoring needs DeleteRequests and access to the request; the browser is then
            // redirected to the restored request's view.
            if (mode != null && mode.equals("restoreWO")) {
                if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "DeleteRequests")) {
                    return mapping.findForward("AuthError");
                }
                Long workID = new Long(request.getParameter("woID"));
                if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(workID, personalityDO, mode)) {
                    request.setAttribute("ErrorMsg", resBundle.getString("sdp.requests.updaterequest.autherror"));
                    request.setAttribute("url", "/WOListView.do");
                    return mapping.findForward("AuthError");
                }
                woUtil.restoreWorkorder(workID);
                request.setAttribute("operationName", "restoreRequest");
                request.setAttribute("operationState", "success");
                String newPath = "/WorkOrder.do?woMode=viewWO&woID=" + workID;
                ActionForward af = new ActionForward(newPath);
                af.setRedirect(Boolean.TRUE);
                return af;

            } else if (mode != null && mode.equals("deleteWO")) {
                // The delete action is recorded before the permission check, so refused attempts
                // are recorded too.
                StoreActionsUtil.getInstance().storeAction("Delete Request", "Delete Request From Details Page", userTypeInt);

                Long woID = null;
                String deletFrom = null;
                // Deletion needs DeleteRequests. The access check and all deletion steps run
                // inside the try, so failures set operationState to failed instead of leaving
                // execute.
                if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "DeleteRequests")) {
                    return mapping.findForward("AuthError");
                }
                logger.log(Level.INFO, " Delete Request ");
                try {
                    woID = new Long(request.getParameter("woID"));
                    deletFrom = request.getParameter("deletFrom");
                    logger.log(Level.FINE, "deletFrom={0}",deletFrom);
                    logger.log(Level.INFO, "OPERATION:ENTERING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2}", new Object[]{"Delete Request From Details Page", "Request Details Page", woID});
                    boolean canAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(new Long(woID.longValue()), personalityDO, mode);
                    if (!canAccess) {
                        request.setAttribute("ErrorMsg", resBundle.getString("sdp.requests.updaterequest.autherror"));
                        request.setAttribute("url", "/WOListView.do");
                        return mapping.findForward("AuthError");
                    }
                    request.setAttribute("accessPermission", canAccess);
                    // Technician timer entries of the request are removed before it is deleted or
                    // trashed.
                    TechnicianTimerUtil.getInstance().deleteTimerEntriesForRequest(woID);
                    // workorderDelete's return replaces trashVal only for deletion from trash. A
                    // return of 1, or either of the other two paths, reports deleteRequestToTrash;
                    // any other return reports deleteRequest. checkTrash returning true leads to a
                    // move into trash; false only logs that the request is already there.
                    int trashVal = 1;
                    //Deleting from the trash deletes the workorder, otherwise it is moved to trash
                    if (deletFrom != null && deletFrom.equals("TRASH")) {
                        trashVal = woUtil.workorderDelete(woID);
                    } else if (woUtil.checkTrash(woID)) {
                        woUtil.deleteToTrash(woID);
                    } else {
                        logger.log(Level.INFO, "Workorder is already deleted to trash  -- " + woID);
                    }
                    if (trashVal == 1) {
                        request.setAttribute("operationName", "deleteRequestToTrash");
                    } else {
                        request.setAttribute("operationName", "deleteRequest");
                    }
                    request.setAttribute("operationState", "success");
                } catch (Exception e) {
                    request.setAttribute("operationState", "failed");
                    logger.log(Level.SEVERE, " Exception while trying to delete request.", e);
                }
                // With a mainReqID, the deletion came from within another request, so that
                // request's details view is shown; otherwise the list view.
                String mainReqID = request.getParameter("mainReqID");
                if (mainReqID != null && !mainReqID.equals("")) {
                    setRequestFormValues(new Long(mainReqID), request);
                    setPOAssociateAttributes(request, new Long(mainReqID));
                    logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},TIME_TAKEN:{3}ms", new Object[]{"Delete Request From Details Page", "Request Details Page", woID, (System.currentTimeMillis() - startTime)});
                    return mapping.findForward("viewReq");
                } else {
                    logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},TIME_TAKEN:{3}ms", new Object[]{"Delete Request From Details Page", "Request Details Page", woID, (System.currentTimeMillis() - startTime)});
                    return mapping.findForward("woListView");
                }
            } else if (mode != null && mode.equals("deleteConversation")) {
                if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "DeleteRequests")) {
                    return mapping.findForward("AuthError");
                }
                logger.log(Level.INFO, " Delete Conversation ");
                request.setAttribute("operationName", "deleteRequest");
                try {
                    logger.log(Level.INFO, "OPERATION:ENTERING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},CONVERSATIONID:{3}", new Object[]{"Delete Conversation From Details Page", "Request Details Page", request.getParameter("mainReqID"), request.getParameter("conversationID")});
                    // Deleting a conversation needs DeleteRequests and access to the work order
                    // that owns the conversation, which is found from the Conversation row.
                    Long conversationID = new Long(request.getParameter("conversationID"));
                    Criteria criteria = new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), conversationID, QueryConstants.EQUAL);
                    if (!WorkOrderUtil.getInstance().checkUserAccessPersmission((Long) ResourcesUtil.getInstance().get("Conversation", criteria).getFirstValue("Conversation", "WORKORDERID"))) {
                        request.setAttribute("ErrorMsg", resBundle.getString("sdp.requests.updaterequest.autherror"));
                        request.setAttribute("url", "/WOListView.do");
                        return mapping.findForward("AuthError");
                    }
                    // The conversation's attachments and description handling run before the
                    // Conversation rows matching the criteria are deleted.
                    woUtil.deleteConversationAttachments(conversationID);
                    woUtil.deleteConversationaAsDesc(conversationID);
                    ResourcesUtil.getInstance().delete(criteria);
                    request.setAttribute("operationState", "success");
                } catch (Exception e) {
                    request.setAttribute("operationState", "failed");
                    logger.log(Level.SEVERE, " Exception while trying to delete request.", e);
                }
                String mainReqID = request.getParameter("mainReqID");
                if (mainReqID != null && !mainReqID.equals("")) {
                    setRequestFormValues(new Long(mainReqID), request);
                    setPOAssociateAttributes(request, new Long(mainReqID));
                    logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},CONVERSATIONID:{3},TIME_TAKEN:{4}ms", new Object[]{"Delete Conversation From Details Page", "Request Details Page", request.getParameter("mainReqID"), request.getParameter("conversationID"), (System.currentTimeMillis() - startTime)});
                    return mapping.findForward("viewReq");
                } else {
                    logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},CONVERSATIONID:{3},REMARKS:FAILURE,TIME_TAKEN:{4}ms", new Object[]{"Delete Conversation From Details Page", "Request Details Page", request.getParameter("mainReqID"), request.getParameter("conversationID"), (System.currentTimeMillis() - startTime)});
                    return mapping.findForward("woListView");
                }
            } else if (mode != null && mode.equals("createSurvey")) {
                logger.log(Level.INFO, " Create Survey ");
                Long woID = null;

                try {
                    woID = new Long(request.getParameter("woID"));
                    logger.log(Level.INFO, "OPERATION:ENTERING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2}", new Object[]{"Create Survey", "Request Details Page", woID});
                    /**
                     * check if it is a closed workorder or not
                     */
                   
                    DataObject woDo = WorkOrderUtil.getInstance().getWorkOrderPersonality(woID);
                    // A survey can only be created for a closed request. Otherwise a plain
                    // exception sends control to the catch, which shows the survey error message.
                    if(!WorkOrderUtil.getInstance().checkIfRequestIsClosed(woDo)){
                        logger.log(Level.SEVERE, "Request not closed");    
                        throw new Exception();
                    }
                    Long reqID = (Long) woDo.getFirstValue("WorkOrder", "REQUESTERID");
                    //get the survey config value
                    DataObject scDO = (DataObject) DataAccessUtil.getInstance().get("SurveyConfigValue", (Criteria) null);
                    boolean excludeTech =( Boolean )scDO.getFirstValue("SurveyConfigValue","EXCLUDETECHNICIAN");
                    boolean checkSurveyRule= true;
                    if(checkSurveyRule){
                        
                        // The survey goes out only when survey configuration exists and no survey
                        // has been created for this request yet; otherwise the already-sent
                        // message is shown.
                        if (!scDO.isEmpty() && scDO.containsTable("SurveyConfigValue")
                                && !woUtil.checkSurveyCreated(woID)) {
                            String message = (String) scDO.getFirstValue("SurveyConfigValue", "MESSAGE");
                            String sender = (String) scDO.getFirstValue("SurveyConfigValue", "SENDER");
                            String surveyDescription = (String) scDO.getFirstValue("SurveyConfigValue", "DESCRIPTION");
                            logger.log(Level.INFO, " message : {0} sender : {1} surveyDescription:{2}", new Object[]{message, sender, surveyDescription});

                            // The survey record is created before the mail is composed, so it
                            // exists even when sending yields no message ID.
                            woUtil.createSurveyForRequest(woID);

                            //send mail to requester
                            String toAddress = HdServiceDeskUtil.getInstance().getUserEMailID(reqID);
                            String title = message;
                            // Line breaks are removed from the configured message so it can serve
                            // as the mail subject.
                            title = title.replaceAll("\n", "");
                            title = title.replaceAll("\r", "");
                            String url = "abc";
                            logger.log(Level.FINE, " url : {0} ",url);
                            String fullName = HdServiceDeskUtil.getInstance().getUserName(reqID);
                            String tokenizerString = "$";
                            // The description is split on "$" with the delimiters returned as
                            // tokens, and two texts are built. sb fills the placeholders for the
                            // mail body. sb1 fills the name but keeps the survey link as the
                            // literal $SurveyLink for the stored notification. Example: "Hi
                            // $RequesterName, open $SurveyLink." gives sb "Hi <name>, open <url>."
                            // and sb1 "Hi <name>, open $SurveyLink.".
                            StringTokenizer st = new StringTokenizer(surveyDescription, tokenizerString, true);
                            StringBuffer sb = new StringBuffer();
                            StringBuffer sb1 = new StringBuffer();
                            
                            boolean isPreviousToken=false;
                            while (st.hasMoreTokens()) {
                                String str = st.nextToken();
                                if(!str.equals(tokenizerString)){
                                    if(isPreviousToken){
                                        String temp =null;
                                        // When a token after "$" starts with a placeholder name,
                                        // the name is replaced, and any text after it in the same
                                        // token is kept through appendIfNeeded.
                                        if(str.startsWith("RequesterName")){
                                            temp= fullName;
                                            sb.append(temp);
                                            sb1.append(temp);
                                            int i = "RequesterName".length();
                                            appendIfNeeded(str,i,sb);
                                            appendIfNeeded(str,i,sb1);
                                            
                                        }else if(str.startsWith("SurveyLink")){
                                            temp= url;
                                            sb.append(temp);
                                            sb1.append("$SurveyLink");
                                            int i = "SurveyLink".length();
                                            appendIfNeeded(str,i,sb);
                                            appendIfNeeded(str,i,sb1);                                            
                                        }
                                        
                                        else{
                                            // A "$" followed by text that is not a placeholder is
                                            // dropped and only the text is kept, so "$Other"
                                            // becomes "Other".
                                            sb.append(str);
                                            sb1.append(str);
                                        }
                                        
                                        
                                        isPreviousToken=false;
                                    }
                                    else{
                                        sb.append(str);
                                        sb1.append(str);
                                    }
                                }
                               
                                else{
                                    // A second "$" right after another emits a single "$". A "$"
                                    // that ends the description is kept, and then the loop stops.
                                    if(isPreviousToken){
                                        sb.append(tokenizerString);
                                        sb1.append(tokenizerString);
                                    }
                                    
                                    if(!st.hasMoreTokens()){
                                        sb.append(str);
                                        sb1.append(str);
                                        break;
                                    }
                                    isPreviousToken=true;
                                }
                                
                            }
                            
                            surveyDescription = sb.toString();
                            String surveydesc = sb1.toString();
                            // The body is sent as HTML. Only when a message ID comes back is the
                            // survey status set to 1 and a REQREPLY notification recorded.
                            String messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, title, surveyDescription, null, "text/html");
                            if (messageID != null) {
                                //entry in notification table,notifyrequest table
                                WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("SURVEYSTATUS", 1, woID.longValue());
                                // The notification row stores the body with the literal
                                // $SurveyLink, and populateNotifyWO ties it to the request.
                                Long notificationID = NotificationFactory.getInstance().populateNotificationTable(reqID, null, title, surveydesc, "REQREPLY", messageID, toAddress);
                                HdServiceDeskUtil.getInstance().populateNotifyWO(notificationID, woID, "REQREPLY", false);
                            }

                            HdServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.surveysuccessmsg"));
                        } else {
                            HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.surveyalreadysentmsg"), false);
                        }
                    }
                    else{
                     HdServiceDeskUtil.addInfoMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.survey.rule.exception.applied"));   
                    }
                    if (!setRequestFormValues(woID, request)) {
                        logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},REMARKS:FAILURE,TIME_TAKEN:{3}ms", new Object[]{"Create Survey", "Request Details Page", woID, (System.currentTimeMillis() - startTime)});
                        return mapping.findForward("woListView");
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, " Exception while trying to create survey for WorkOrder " + woID, e);
                    HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.surveyerrormsg"), true);
                    // After a survey failure the details are still reloaded; a failed load returns
                    // the list view.
                    if (!setRequestFormValues(woID, request)) {
                        return mapping.findForward("woListView");
                    }
                }
                logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},TIME_TAKEN:{3}ms", new Object[]{"Create Survey", "Request Details Page", woID, (System.currentTimeMillis() - startTime)});
                setPOAssociateAttributes(request, woID);
                return mapping.findForward("viewReq");
           } 
            else if (mode != null && mode.equals("mergeAsThdReq")) {
                // Merges the request woID into orgReqID as a conversation. The user needs
                // MergingRequests.
                Long woID = new Long(request.getParameter("woID"));
                ArrayList nonDependentReqIDs = new ArrayList();
                Long orgReqID = new Long(request.getParameter("orgReqID"));
                if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "MergingRequests")) {                    
                    request.setAttribute("ErrorMsg",new SDResourceBundle(request).getString("sdp.requests.updaterequest.autherror"));
                    request.setAttribute("url", "/WOListView.do");
                    return mapping.findForward("AuthError");
                }
                // The target must pass the trash check; otherwise the trash-request message is
                // shown on the error page.
                if (!WorkOrderUtil.getInstance().checkTrash(orgReqID)){
                    request.setAttribute("ErrorMsg", new SDResourceBundle(request).getString("sdp.api.solution.association.request.trashrequest.cannnotupdate"));
                    request.setAttribute("url", "/WOListView.do");
                    return mapping.findForward("AuthError");
                }
                logger.log(Level.INFO, "OPERATION:ENTERING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},TO_MERGE:{3}", new Object[]{"Merge Request", "Request Details Page", orgReqID, woID});
                try {
                    // Merging a request into itself is raised as error code 70001 and shown as the
                    // invalid-ID message.
                    if (woID.equals(orgReqID)) {
                        ServiceDeskException invalidReq = new ServiceDeskException("Invalid Request ID");
                        invalidReq.setErrorCode(70001);
                        throw invalidReq;
                    }
                    DataObject personalityDO1 = WorkOrderUtil.getInstance().getWorkOrderPersonality(woID);
                    DataObject personalityDO2 = WorkOrderUtil.getInstance().getWorkOrderPersonality(orgReqID);
                    // Both requests must be accessible in this mode.
                    boolean canAccess1 = WorkOrderUtil.getInstance().checkUserAccessPersmission(new Long(woID.longValue()), personalityDO1, mode);
                    boolean canAccess2 = WorkOrderUtil.getInstance().checkUserAccessPersmission(new Long(orgReqID.longValue()), personalityDO2, mode);
                    if (!(canAccess1 && canAccess2)) {                       
                        request.setAttribute("ErrorMsg",new SDResourceBundle(request).getString("sdp.requests.updaterequest.autherror"));
                        request.setAttribute("url", "/WOListView.do");                      
                        return mapping.findForward("AuthError");
                    }
                    Long[] woIDList = {woID};
                    // Requests in a different dependency group from the target are collected; if
                    // any are found, the merge stops and their IDs are appended to the message.
                    nonDependentReqIDs = RequestDependencyUtil.getInstance().nonDependentReqIDs(orgReqID, woIDList);
                    if (!nonDependentReqIDs.isEmpty()) {
                        ServiceDeskException havNonDependentIDsToMerge = new ServiceDeskException("Requests cannot be merged as they are in different dependency groups");
                        havNonDependentIDsToMerge.setErrorCode(ServiceDeskErrorCode.DEPENDENCYMARKING_ERROR);
                        throw havNonDependentIDsToMerge;
                    }
                    //For service catalog integration
                    ArrayList woList = new ArrayList();
                    woList.add(woID);
                    woList.add(orgReqID);
                    // A validation failure whose message is "service template error" stops the
                    // merge with code 70000, the same-service-template message.
                    JSONObject validateJSON = WorkOrderUtil.getInstance().validateWOMerge(woList);
                    if("failure".equals(validateJSON.getString("status")) && "service template error".equals(validateJSON.getString("message"))) {
                        ServiceDeskException serviceTempError = new ServiceDeskException("Service requests to be merged should be of the same service template");
                        serviceTempError.setErrorCode(70000);
                        throw serviceTempError;
                    }
                    // On success the target request's details are loaded; after any failure the
                    // catch reloads the merged-from request instead.
                    WorkOrderUtil.getInstance().mergeConversationToRequest(orgReqID, woIDList, userID);
                    if (!setRequestFormValues(orgReqID, request)) {
                        return mapping.findForward("woListView");
                    }
                } catch(Exception e) {
                    // Non-ServiceDesk exceptions keep errCode 0 and fall through to the generic
                    // merge-error message.
                    int errCode = 0;
                    if(e instanceof ServiceDeskException) {
                        ServiceDeskException sde = (ServiceDeskException) e;
                        errCode = sde.getErrorCode();
                    }
                    if (ServiceDeskErrorCode.DEPENDENCYMARKING_ERROR == errCode) {
                        logger.log(Level.INFO, " Exception while trying to merge as they are in different dependency groups " + nonDependentReqIDs.toString(), e);
                        HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.depmergeerrormsg") + nonDependentReqIDs.toString(), false);
                    } else if (errCode == 70000){
                        logger.log(Level.INFO, " Exception while merging : ",e);
                        HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.merge.servicetemplate.error"), false);
                    } else if (errCode == 70001){
                        logger.log(Level.INFO, " Exception while merging : ",e);
                        HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.invalidrequestid.error"), false);
                    } else {
                        logger.log(Level.SEVERE, " Exception while trying to merging as threaded request " + woID.toString(), e);
                        HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.mergeerrormsg"), true);
                    }
                    if (!setRequestFormValues(woID, request)) {
                        logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},TO_MERGE:{3},REMARKS:FAILURE,TIME_TAKEN:{4}ms", new Object[]{"Merge Request", "Request Details Page", orgReqID, woID, (System.currentTimeMillis() - startTime)});
                        return mapping.findForward("woListView");
                    }
                }
                logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},TO_MERGE:{3},TIME_TAKEN:{4}ms", new Object[]{"Merge Request", "Request Details Page", orgReqID, woID, (System.currentTimeMillis() - startTime)});
                setPOAssociateAttributes(request, woID);
                return mapping.findForward("viewReq");
            } else if (mode != null && mode.equals("splitThdReq")) {
                // Splits a conversation (thdReqID) of request woID into a new request.
                Long woID = new Long(request.getParameter("woID"));
                Long thdReqID = new Long(request.getParameter("thdReqID"));
                DataObject parentWODO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woID);
                // Only technicians holding the ViewRequests role, with access to the parent, may
                // split.
                if (!ServiceDeskUtil.getInstance().getUserType().equalsIgnoreCase("Technician") || !ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests") || !(WorkOrderUtil.getInstance().checkUserAccessPersmission(woID, parentWODO))) {
                    return mapping.findForward("AuthError");
                }
                boolean isTech = false;
                boolean isGroup = false;
                boolean isSite = false;
                try {
                    // The new request's form is built from the conversation's details; the
                    // parent's assignments are added to it below.
                    WorkOrderForm wof = WorkOrderUtil.getInstance().setConversationDetailsToWorkOrderForm(thdReqID);
                    // Site, owner and queue of the parent are read with left joins, so a missing
                    // state or queue row still returns the parent row.
                    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
                    Join join_workorderstates = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
                    Join join_workorder_queue = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
                    sql.addJoin(join_workorderstates);
                    sql.addJoin(join_workorder_queue);
                    sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                    sql.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
                    sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
                    sql.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
                    sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
                    sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
                    Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
                    sql.setCriteria(crit);
                    DataObject parentDO = DataAccessUtil.getInstance().get(sql);
                    Row parentRow = parentDO.getFirstRow("WorkOrder");
                    Long parentSiteID = null;
                    parentSiteID = (Long) parentRow.get("SITEID");
                    Row parentRow1 = parentDO.getRow("WorkOrderStates");
                    Long parentTechID = null;
                    parentTechID = (Long) parentRow1.get("OWNERID");
                    Row parentRow2 = parentDO.getRow("WorkOrder_Queue");
                    Long parentGroupID = null;
                    if (parentDO.containsTable("WorkOrder_Queue")) {
                        parentGroupID = (Long) parentRow2.get("QUEUEID");
                    }
                    // Decides which parent assignments the new request inherits. With neither
                    // group nor technician, only the site. When the parent passes
                    // checkSGTCompliance, all three. With a technician: the technician in every
                    // case, plus the site when the technician maps to it and the group when the
                    // technician belongs to it. With only a group, the group alone. Example: a
                    // parent with group 4, no technician, failing the compliance check copies
                    // group 4 but not the site.
                    if (parentGroupID == null && parentTechID == null) {
                        isSite = true;
                    } else if (WorkOrderUtil.getInstance().checkSGTCompliance(parentDO)) {
                        isTech = true;
                        isGroup = true;
                        isSite = true;
                    } else if (parentTechID != null) {
                        if (WorkOrderUtil.getInstance().checkSiteTechMap(parentDO)) {
                            isTech = true;
                            isSite = true;
                        }
                        if (WorkOrderUtil.getInstance().checkQueueTech(parentGroupID, parentTechID)) {
                            isTech = true;
                            isGroup = true;
                        }
                        if (!isTech) {
                            isTech = true;
                        }
                    } else {
                        isGroup = true;
                    }
                    // Only chosen values that are present on the parent are copied into the new
                    // request's form.
                    if (isTech && parentTechID != null) {
                        wof.setTechnician(parentTechID.toString());
                    }
                    if (isSite && parentSiteID != null) {
                        wof.setSiteID(parentSiteID.toString());
                    }
                    if (isGroup && parentGroupID != null) {
                        wof.setGroup(parentGroupID.toString());
                    }
                    // The new request is added from the conversation's form. The conversation's
                    // attachments and recipients are then moved to it before the conversation
                    // itself is deleted.
                    DataObject workorderDO = WorkOrderOperationUtil.getInstance().addRequest(wof, request, true, null);
                    Long splitupReqID = (Long) workorderDO.getFirstValue("WorkOrder", "WORKORDERID");
                    //Move Conversation attachments and recipients
                    boolean hasAttachments = WorkOrderUtil.getInstance().moveConversationAttachmentsToWorkorder(thdReqID, splitupReqID);
                    ConversationUtil.getInstance().moveConversationRecipientsToWorkorder(thdReqID, splitupReqID);
                    //Delete the conversation details
                    WorkOrderUtil.getInstance().deleteConversationDetails(thdReqID);
                    //Update hasAttachments
                    Row workorderStatesRow = workorderDO.getFirstRow("WorkOrderStates");
                    // HASATTACHMENT is set on the new request only when attachments were moved.
                    if (hasAttachments) {
                        workorderStatesRow.set("HASATTACHMENT", Boolean.valueOf(true));
                        workorderDO.updateRow(workorderStatesRow);
                        ResourcesUtil.getInstance().update(workorderDO);
                    }
                    //Setting Notification status based on the conversation details
                    TreeMap replies = WorkOrderUtil.getInstance().getConversationDetails(woID, false);
                    // If the parent has no conversations left, its notification status is reset to
                    // NO_REPLY.
                    if (replies.isEmpty()) {
                        Row parentWOStates = parentWODO.getFirstRow("WorkOrderStates");
                        parentWOStates.set("NOTIFICATIONSTATUS", "NO_REPLY");
                        parentWODO.updateRow(parentWOStates);
                        ResourcesUtil.getInstance().update(parentWODO);
                    }
                    //Add history for this operation
                    long createdTime = System.currentTimeMillis();
                    // Both history rows share one timestamp and are added in a single DataObject:
                    // SPLIT on the new request and SPLITTEDFROM on the parent, each naming the
                    // other's ID.
                    DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
                    Row splittedWOHistory = new Row("WorkOrderHistory");
                    splittedWOHistory.set("WORKORDERID", splitupReqID);
                    splittedWOHistory.set("OPERATIONOWNERID", userID);
                    splittedWOHistory.set("OPERATION", "SPLIT");
                    splittedWOHistory.set("DESCRIPTION", "This request was split as a New request from Request ID " + woID.toString());
                    splittedWOHistory.set("OPERATIONTIME", new Long(createdTime));
                    historyDO.addRow(splittedWOHistory);
                    Row parentWOHistory = new Row("WorkOrderHistory");
                    parentWOHistory.set("WORKORDERID", woID);
                    parentWOHistory.set("OPERATIONOWNERID", userID);
                    parentWOHistory.set("OPERATION", "SPLITTEDFROM");
                    parentWOHistory.set("DESCRIPTION", "New request created from this request, with Request ID " + splitupReqID.toString());
                    parentWOHistory.set("OPERATIONTIME", new Long(createdTime));
                    historyDO.addRow(parentWOHistory);
                    ResourcesUtil.getInstance().add(historyDO);
                    HdServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.split.successmsge"), splitupReqID));
                    if (!setRequestFormValues(woID, request)) {
                        return mapping.findForward("woListView");
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, " Exception while trying to split threaded " + thdReqID + " request as new request", e);
                    String failureMessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.spiliterrormsg");
                    // Error code 80000 shows the REASON attribute inside the operation-denied
                    // message and logs ACTION_INFO to the system log; other failures use the
                    // split-error message.
                    if(e instanceof ServiceDeskException && ((ServiceDeskException)e).getErrorCode() == 80000){
                                ServiceDeskException sde = (ServiceDeskException) e;
                                String negateReason = (String)sde.getResultObj().getAttribute("REASON");
                                failureMessage = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.operation.denied"),XSSEncoder.getInstance().encodeHTML(negateReason));
                                String actionDetails = (String)sde.getResultObj().getAttribute("ACTION_INFO");
                                String loggedInUserName = ServiceDeskUtil.getInstance().getUserName(ServiceDeskUtil.getInstance().getUserId());
                                String sysMessage = "Negate action : Spliting threaded Request as new Request by User : "+loggedInUserName+" is Denied by System. Reason : "+negateReason;
                                logger.log(Level.INFO,sysMessage);
                                ServiceDeskUtil.getInstance().populateSystemLog("Request","",sysMessage,actionDetails,1,1);
                                ServiceDeskUtil.addFailureMessage(request, failureMessage,false);
                    } else {
                    	HdServiceDeskUtil.addFailureMessage(request, failureMessage, true);
                    }
                    if (!setRequestFormValues(woID, request)) {
                        return mapping.findForward("woListView");
                    }
                }
                setPOAssociateAttributes(request, woID);
                return mapping.findForward("viewReq");
            } else if (mode != null && mode.equals("releaseToQ")) {

                request.setAttribute("operationName", "releaseToQ");
                // Releasing to the queue needs ModifyRequests and access; it clears only the
                // owner, leaving the group in place.
                Long woID = new Long(request.getParameter("woID"));
                if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests") || !WorkOrderUtil.getInstance().checkUserAccessPersmission(woID, personalityDO)) {
                    return mapping.findForward("AuthError");
                }

                try {
                    logger.log(Level.INFO, " woID {0}", request.getParameter("woID"));
                    // A fresh personality is loaded, so the update writes the current rows with
                    // only OWNERID cleared.
                    DataObject qTechDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woID);
                    if (qTechDO.containsTable("WorkOrderStates")) {
                        qTechDO.set("WorkOrderStates", "OWNERID", null);
                    }
                    ResourcesUtil.getInstance().update(qTechDO);

                    request.setAttribute("operationState", "success");

                } catch (Exception e) {
                    request.setAttribute("operationState", "failed");
                    logger.log(Level.SEVERE, " Exception while trying to release request to Queue.", e);
                }
                // The details view is rebuilt whether the release succeeded or failed;
                // operationState tells which.
                setRequestFormValues(woID, request);
                setPOAssociateAttributes(request, woID);
                return mapping.findForward("viewReq");

            }else if (request != null && "UpdateResource".equals(mode) && ServiceCatalogUtil.getInstance().isCatalogTemplate(reqTmplId)){
                // Resource updates are handled only for a request whose loaded template is a
                // catalog template; other requests fall through to the new-request branch.
                Long woID = new Long(request.getParameter("woID"));
                if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(woID, personalityDO)) {
                    return mapping.findForward("AuthError");
                }
                f.setWorkOrderID(woID.toString());
                // The form is flagged as a spot edit, and updateRequest runs only when the form
                // reports modified resources; the refreshed resources are then shown.
                f.setSpotEdit(true);
                f.getResourcesInfo();
                request.setAttribute("fromResourceEdit", "true");
                try {
                    if(f.getResourceModified()){
                        WorkOrderOperationUtil.getInstance().updateRequest(f, request);
                    }
                    JSONObject catResJson = ServiceCatalogUtil.getInstance().getWorkOrderResources(reqTmplId, woID, true);
                    if(catResJson != null){
                        request.setAttribute("SERVICE_RESOURCES", catResJson);
                    }
                    request.setAttribute("operationState", "success");
                } catch(Exception e) {
                	// For error code 80000, the denial message goes to the session, the system log
                	// is written, and null is returned so no forward is performed.
                	if(e instanceof ServiceDeskException && ((ServiceDeskException)e).getErrorCode() == 80000){
                        ServiceDeskException sde = (ServiceDeskException) e;
                        String negateReason = (String)sde.getResultObj().getAttribute("REASON");
                        HdServiceDeskUtil.addFailureMessageToSession(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.operation.denied"),XSSEncoder.getInstance().encodeHTML(negateReason)),false);                       
                        String actionDetails = (String)sde.getResultObj().getAttribute("ACTION_INFO");
                        String loggedInUserName = ServiceDeskUtil.getInstance().getUserName(ServiceDeskUtil.getInstance().getUserId());
                        String sysMessage = "Negate action : Adding Request by User : "+loggedInUserName+" is Denied by System. Reason : "+negateReason;
                        logger.log(Level.INFO,sysMessage);
                        ServiceDeskUtil.getInstance().populateSystemLog("Request","",sysMessage,actionDetails,1,1);
                        return null;
                    }
                    e.printStackTrace();
                    request.setAttribute("operationState", "failed");
                }
                setPOAssociateAttributes(request, woID);
                return mapping.findForward("viewReq");
           
            }else if ("copyWO".equals(mode)) {
                //Authorization for Requester and Accessiblity of Module - Service Catalog
                 if (!(HdServiceDeskUtil.getInstance().isTechnician()) || !(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled())) {
                     // Copying a service request is limited to technicians with the service
                     // catalog module enabled.
                     return mapping.findForward("AuthError");
                 }

                 // A template passed in reqTemplate must still be available; otherwise the
                 // no-permission message is shown on the list view.
                 if(reqTemplated){
                     Long serviceIDForTemplate = ServiceTemplateUtil.getInstance().getParentService(new Long(reqtemplate));
                     String tempAvailability = WorkOrderUtil.getInstance().checkTemplateAvailablity(new Long(reqtemplate), serviceIDForTemplate);
                     if(tempAvailability!=null && (tempAvailability.equalsIgnoreCase("ServiceAlert") || tempAvailability.equalsIgnoreCase("IncidentAlert") || tempAvailability.equalsIgnoreCase("DefaultAlert")))
                     {
                         ServiceDeskUtil.getInstance();
                         ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.template.no.premission"), false);
                         return mapping.findForward("woListView");
                     }
                 }
                
                 Long reqID = null;
                 Long oboID = null;
                 Boolean fcrValue = false;
                 Long statusID = null;
                 String emailCC = null;
                 String editorName = null;
                 Long editor = null;
                 Long siteId = null;
                 Long templateID = null;
                 // The source request comes from the workOrderID parameter, not woID.
                 Long woID = new Long(request.getParameter("workOrderID"));
                 DataObject woDO;
                 try {
                     woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woID);
                 } catch (Exception ex) {
                     HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.invalidrequestid.error"), false);
                     return mapping.findForward("woListView");
                 }
                 // An unloadable source shows the invalid-ID message; an inaccessible one shows
                 // the AuthError page.
                 if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(woID, woDO)) {
                     request.setAttribute("Auth-Error", true);
                     request.setAttribute("ErrorMsg", resBundle.getString("sdp.requests.updaterequest.autherror"));
                     request.setAttribute("url", "/WOListView.do");
                     return mapping.findForward("AuthError");
                 }
                 if (woDO.containsTable("WorkOrder") && woDO.containsTable("WorkOrderStates")) {
                     // Only catalog requests can be copied. The form gets the source's field
                     // values, service, status details and editor, and the service ID goes into
                     // SDPThreadLocal for the field lookups.
                     if ((Boolean) woDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE") == true){
                         Row woRow = woDO.getFirstRow("WorkOrder");
                         reqID = (Long) woRow.get("REQUESTERID");
                         if (woRow.get("OBOID") != null) {
                             oboID = (Long) woRow.get("OBOID");
                         }
                         Long userid = oboID != null ? oboID : reqID;
                         request.setAttribute("userID", userid);

                         Long serviceID = (Long) woRow.get("SERVICEID");
                         templateID = (Long) woRow.get("TEMPLATEID");
                         if (serviceID == null) {
                             serviceID = ServiceTemplateUtil.getInstance().getParentService(templateID);
                         }
                         HashMap locals = new HashMap();
                         locals.put("SERVICEID", serviceID);
                         SDPThreadLocal.set(locals);
                         request.setAttribute("serviceID", serviceID);
                         request.setAttribute("isCatalogTemplate", "true");
                         request.setAttribute("templateName", WOTemplateUtil.getInstance().getTemplateName(templateID));
                         request.setAttribute("resourceView", ServiceCatalogUtil.getInstance().getResourceViewTypeForTemplate(templateID));
                         JSONObject catResJson = ServiceCatalogUtil.getInstance().getWorkOrderResources(templateID, woID, false);
                         if(catResJson != null){
                             request.setAttribute("SERVICE_RESOURCES", catResJson);
                         }

                         // Field details are built without an edit mode, so the form is prepared
                         // as a new request based on the source's values.
                         fieldDetails = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(request, templateID, uType, woID.toString(), null, woDO);
                         f.setRequestServiceId(serviceID);
                         Row wosRow = woDO.getFirstRow("WorkOrderStates");
                         statusID = (Long) wosRow.get("STATUSID");
                         fcrValue = (Boolean) wosRow.get("ISFCR");
                         request.setAttribute("fcrstatus", fcrValue);
                         siteId = (Long) woRow.get("SITEID");
                         emailCC = (String) wosRow.get("EMAIL_CC");
                         logger.log(Level.FINE, "Copy WO. Configured Email CC value for WOID {0} is {1}", new Object[]{woID, emailCC});
                         String editingStatus = wosRow.get("EDITING_STATUS").toString();
                         request.setAttribute("EDITING_STATUS", editingStatus);
                         editor = (Long) wosRow.get("EDITORID");
                         editorName = HdServiceDeskUtil.getInstance().getUserName(editor);
                     } else {
                         //If the request is not a service request, return AuthError
                        return mapping.findForward("AuthError");
                     }
                 }
                 // Each attachment entry's detail list is collected, and temporary copies are made
                 // for the new request. A copy failure is logged at FINE and the form is still
                 // shown.
                 Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Request", woID);
                 //create temporary copies of the request's attachments for the copied request
                 Enumeration attachmentKeys = attDetails.keys();
                 ArrayList attachList = new ArrayList();
                 // The loop takes exactly one key per entry, so the enumeration and the size stay
                 // in step.
                 for (int j = 0; j < attDetails.size(); j++) {
                     Long attID = (Long) attachmentKeys.nextElement();
                     ArrayList list = (ArrayList) attDetails.get(attID);
                     attachList.add(list);
                 }
                 if (attachList.size() > 0) {
                     try {
                         AttachmentUtil.getInstance().tempFileCreationForRequest(attachList, "Request");
                     } catch (Exception e) {
                         logger.log(Level.FINE, "Exception while copying files" + e);
                     }
                 }
                 request.setAttribute("attDetails", attDetails);


                 WOTemplateUtil.getInstance().setWorkorderFormValues(f, fieldDetails);
                 request.setAttribute("oldWoID", woID);


                 logger.log(Level.INFO, " setWorkOrderID {0} woID {1}", new Object[]{f.getWorkOrderID(), woID});
                 
                 // Requester details are copied only when the source's requester is still active.
                 if(UserAdminUtil.getInstance().isActiveUser(reqID)) {
                   
                 
                 f.setReqID(reqID.toString());

                 String reqName = HdServiceDeskUtil.getInstance().getUserName(reqID);
                 f.setReqName(reqName);
                 request.setAttribute("woReqName", reqName);
                 String oboName = null;
                    if (oboID != null) {
                        f.setOboID(oboID.toString());

                        oboName = HdServiceDeskUtil.getInstance().getUserName(oboID);

                        f.setOboName(oboName);
                        request.setAttribute("woOboName", oboName);
                        // reqID is replaced by the on-behalf-of user only for the department,
                        // contact and job title below; the form's requester stays the original.
                        reqID = oboID;  
                    }
                f.setLocation(HdServiceDeskUtil.getInstance().getUserDeptName(reqID));
                f.setContactNumber(HdServiceDeskUtil.getInstance().getUserContactNumber(reqID));
                f.setJobTitle(HdServiceDeskUtil.getInstance().getUserJobTitle(reqID)); 
                 }
                
                 f.setEmailCC(emailCC);
                 f.setEditorName(editorName);
                 if(editor != null){
                        f.setEditor(editor.toString());
                 }
                 // The copy starts in the Open status whatever the source's status was.
                 f.setStatus(HdServiceDeskUtil.getInstance().getStatusID("Open").toString());
                 if (siteId != null) {
                     f.setSiteID(siteId.toString());
                 }

                 Long[] ciids = WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(woDO);
                 if (ciids != null) {
                     String strCIIDs = new String();
                     for (int i = 0; i < ciids.length; i++) {
                         strCIIDs = strCIIDs + ciids[i].toString();
                         if (i < ciids.length - 1) {
                             strCIIDs = strCIIDs + ",";
                         }
                     }
                     f.setSelectedCIs(strCIIDs);
                 }

                 request.setAttribute("fieldDetails", fieldDetails);
                 
                 // When the template form has an APPROVERS field, the service approver list and
                 // the template's first-stage approvers are added.
                 if (WOTemplateUtil.getInstance().isFieldPresent(fieldDetails,"APPROVERS")){
                        Map serviceApproverList = ServiceTemplateUtil.getInstance().getServiceApproverDetails();
                        
                        request.setAttribute("ServiceApprovers", serviceApproverList);
                        
                        List stageOneApproverList = ServiceTemplateUtil.getInstance().getApproversForService(templateID,1L);
                        request.setAttribute("stageOneApproverList", stageOneApproverList);
                        
                        
                    }
                 request.setAttribute("WOForm", f);
                 
                   
                 // The copied form keeps the source's template.
                 f.setReqTemplate(templateID.toString());
                logger.log(Level.FINE, "check task for existing request IN CHANGED template {0}", reqtemplate);
                
                // The source request's own tasks are listed, all selected, in place of the
                // template's task list.
                setWorkOrderTasks(woID, request);
                
                return mapping.findForward("success");


            } else {
                // New-request form. A catalog template is refused when the service catalog module
                // is disabled.
                if (!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() && reqtemplate != null && ServiceCatalogUtil.getInstance().isCatalogTemplate(new Long(reqtemplate))) {
                    request.setAttribute("ErrorMsg", resBundle.getString("sdp.servicecatalog.license.error"));
                    return mapping.findForward("AuthError");
                }
                String serviceIdStr = request.getParameter("requestServiceId");
                String userType = ServiceDeskUtil.getInstance().getUserType();
                Long serviceID = null;
                logger.log(Level.INFO, "OPERATION:ENTERING,ACTION:{0},SUBACTION:{1}", new Object[]{(serviceIdStr != null && !"".equals(serviceIdStr)) ? "New Service Request" : "New Incident", "Request Details Page"});
                
                if(reqtemplate != null){
                    // A robo template without a robo license has its robo task disabled before the
                    // form is shown.
                    if(RoboUtil.getInstance().isRoboTemplate(new Long(reqtemplate)) && !HdServiceDeskUtil.getInstance().checkRoboLicense()){
                         RoboUtil.getInstance().disableRoboTask(reqtemplate);
                    }
                    String tempAvailability = null;
                    // Availability is checked against service 0 when no service ID is given. Any
                    // of the three alert results ends on the list view with the template-not-found
                    // message.
                    if(serviceIdStr == null){
                        tempAvailability = WorkOrderUtil.getInstance().checkTemplateAvailablity(new Long(reqtemplate), new Long(0l));
                    }else{
                        tempAvailability = WorkOrderUtil.getInstance().checkTemplateAvailablity(new Long(reqtemplate), new Long(serviceIdStr));
                    }
                    if(tempAvailability!=null && (tempAvailability.equalsIgnoreCase("ServiceAlert") || tempAvailability.equalsIgnoreCase("IncidentAlert") || tempAvailability.equalsIgnoreCase("DefaultAlert")))
                    {
                        ServiceDeskUtil.getInstance();
                        ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.template.notfound"), false);
                        return mapping.findForward("woListView");
                    }
                    // With a service ID, the user must be allowed that service and template, and
                    // the catalog attributes and resources for a new request are set.
                    if (serviceIdStr != null && !"".equals(serviceIdStr)){  
                    serviceID = Long.parseLong(serviceIdStr);
                    Long tempID = new Long(reqtemplate);
                    boolean canUseService = ServiceCatalogUtil.getInstance().checkServiceAvailability4User(serviceID, tempID);
                    if (!canUseService) {
                        return mapping.findForward("AuthError");
                    }
                    request.setAttribute("isCatalogTemplate", "true");
                    request.setAttribute("templateName", WOTemplateUtil.getInstance().getTemplateName(new Long(reqtemplate)));
                    request.setAttribute("resourceView", ServiceCatalogUtil.getInstance().getResourceViewTypeForTemplate(new Long(reqtemplate)));
                    JSONObject catResJson = ServiceCatalogUtil.getInstance().getWorkOrderResources(tempID, null, false);
                    if (catResJson != null) {
                        request.setAttribute("SERVICE_RESOURCES", catResJson);
                    }}
                    else { 
                         Long reqTemp = new Long(reqtemplate);
                         // For a requester, a plain template must be one of the defined templates
                         // or the default template.
                         if ("Requester".equals(userType)) {
                             boolean checkForTemp = WorkOrderUtil.getInstance().templateDefinition().containsKey(reqTemp);
                             if (!(checkForTemp || WOTemplateUtil.getInstance().getDefaultTemplateID().equals(reqTemp))) {
                                 return mapping.findForward("AuthError");
                             }
                         }
                    }
                }
                logger.log(Level.INFO, " << NEW REQUEST >> ");
                f.setRequestServiceId(serviceID);
                // A missing template falls back to the default template. A service request sets
                // SERVICEID in SDPThreadLocal before its field details are built.
                if(reqtemplate == null){   
                    reqtemplate = WOTemplateUtil.getInstance().getDefaultTemplateID().toString();
                }
                if(serviceID != null){
                	HashMap locals = new HashMap();
                    locals.put("SERVICEID", serviceID);
                    SDPThreadLocal.set(locals);
                    fieldDetails = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(request, reqtemplate, uType, null, null, null);
                }else{
                    fieldDetails = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(request, reqtemplate, uType, null, null, null);
                }
                Long locUserID = null;
                // The requester is the form's requester for a technician who supplied one,
                // otherwise the logged-in user.
                if (f.getReqID() != null && !f.getReqID().equals("") && utype.equals("Technician")) {
                    locUserID = new Long(f.getReqID());
                } else {
                    locUserID = userID;
                }
                String qcTitle = null, qcDesc = null;
                String fromModule = null, oldTitle = null, oldDescription = null;
                // Requesters always create for themselves, and their own site is preselected. With
                // fromModule RecreateRequest, the title and description of an accessible existing
                // request are kept for the new form.
                if (utype.equals("Requester")) {
                    f.setReqID(locUserID.toString());
                    String userName = HdServiceDeskUtil.getInstance().getUserName(locUserID);
                    f.setReqName(userName);
                    f.setLocation(HdServiceDeskUtil.getInstance().getUserDeptName(locUserID));
                    f.setContactNumber(HdServiceDeskUtil.getInstance().getUserContactNumber(locUserID));
                    f.setJobTitle(HdServiceDeskUtil.getInstance().getUserJobTitle(locUserID));
                    Long userSite = HdServiceDeskUtil.getInstance().getRequesterSite(locUserID);
                    fromModule = request.getParameter("fromModule");
                    if (fromModule!=null && fromModule.equalsIgnoreCase("RecreateRequest")) {
                        Long woId = Long.valueOf(request.getParameter("woID"));                       
                        DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woId);
                        if (woDO != null && woDO.containsTable("WorkOrder") && WorkOrderUtil.getInstance().checkUserAccessPersmission(woId, woDO)) {
                            Row row1 = woDO.getFirstRow("WorkOrder");
                            oldTitle = (String) row1.get("TITLE");
                            if(woDO.containsTable("WorkOrderToDescription"))
                            oldDescription= (String)woDO.getFirstValue("WorkOrderToDescription", "FULLDESCRIPTION");
                        }                        

                    }
                    if (userSite != null) {
                        f.setSiteID(userSite.toString());
                    }
                } else if (utype.equals("Technician")) {
                    // For technicians, gotoNew keeps the quick-create title, description and
                    // requester name.
                    if ("gotoNew".equals(quickReq)) {
                        String reqName = f.getReqName();
                        qcTitle = f.getTitle();
                        qcDesc = f.getDescription();
                        // when there are any errors while adding the new qc, we can set the old 
                        //problem title,description and requester name itself.
                        logger.log(Level.FINE, "in gotoNew {0}  {1}  {2}", new Object[]{reqName,qcTitle,qcDesc});
                        f.setReqName(reqName);
                        f.setTitle(qcTitle);
                        f.setDescription(qcDesc);                                              
                    }
                    else{
                    String requesterId = request.getParameter("reqID");
                    // The reqID parameter preloads another user only when it is non-empty and
                    // differs from the logged-in technician; otherwise the requester name is left
                    // blank.
                    if (requesterId != null && !requesterId.equals(String.valueOf(userID)) && !requesterId.isEmpty()) {
                        Long reqID = new Long(requesterId);
                        f.setReqID(requesterId);
                        String userName = HdServiceDeskUtil.getInstance().getUserName(reqID);
                        f.setReqName(userName);
                        f.setLocation(HdServiceDeskUtil.getInstance().getUserDeptName(reqID));
                        f.setContactNumber(HdServiceDeskUtil.getInstance().getUserContactNumber(reqID));
                        f.setJobTitle(HdServiceDeskUtil.getInstance().getUserJobTitle(reqID));
                        locUserID = reqID;
                    } else {
                        f.setReqName("");
                    }
                    }
                    // The form's requester ends as locUserID: the preloaded user, otherwise the
                    // form's or logged-in user.
                    f.setReqID(locUserID.toString());
                }
                logger.log(Level.FINE, "check task for new request changed template {0}", reqtemplate);
                
                // All template tasks start selected for a new request.
                setTemplateTasks(reqtemplate, true, null, request);
                f.setReqTemplate(reqtemplate);
                WOTemplateUtil.getInstance().setWorkorderFormValues(f, fieldDetails);
                
                // Recreated and quick-create values are applied after setWorkorderFormValues, so
                // they are the values left on the form; empty quick-create values do not
                // overwrite.
                if (fromModule!=null && fromModule.equalsIgnoreCase("RecreateRequest")) {
                    f.setDescription(oldDescription);
                    f.setTitle(oldTitle);
                }
                if ("gotoNew".equals(quickReq) && "Technician".equals(utype)) {
                    if (qcTitle != null && !"".equals(qcTitle)) {
                        f.setTitle(qcTitle);
                    }
                    if (qcDesc != null && !"".equals(qcDesc)) {
                        f.setDescription(qcDesc);
                    }
                }
                request.setAttribute("fieldDetails", fieldDetails);
                // Approver lists are added only for service requests whose form has an APPROVERS
                // field.
                if (serviceID != null && WOTemplateUtil.getInstance().isFieldPresent(fieldDetails,"APPROVERS")){
                    Map serviceApproverList = ServiceTemplateUtil.getInstance().getServiceApproverDetails();
                    request.setAttribute("ServiceApprovers",serviceApproverList);
                    List stageOneApproverList = ServiceTemplateUtil.getInstance().getApproversForService(Long.parseLong(reqtemplate), 1L);
                    request.setAttribute("stageOneApproverList", stageOneApproverList);                    
                }
                request.setAttribute("WOForm", f);
                request.setAttribute("RequestMode", "NewRequest");
                //For Categories Integration with Service Catalog
                request.setAttribute("serviceID", serviceID);
                
                logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},TIME_TAKEN:{2}ms", new Object[]{(serviceIdStr != null && !"".equals(serviceIdStr)) ? "New Service Request" : "New Incident", "Request Details Page", (System.currentTimeMillis() - startTime)});
                // A chat-based request may not be started by a requester. For a technician,
                // setChatRequestInfo prefills the form, and a non-success result is a message key
                // shown on the list view.
                if(chat_Id != null ) {
                    if("Requester".equalsIgnoreCase(utype)){
                        HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.operation.autherror"), false);
                    return mapping.findForward("woListView");
                    }
                    String result = setChatRequestInfo(new Long(chat_Id),f,userID,request);
                    if("Technician".equals(uType)) {
                     if (!"success".equals(result)){
                        HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString(result), false);
                        return mapping.findForward("woListView");
                        }
                    }
                }
                return mapping.findForward("success");
            }
        } else if ("Requester".equals(utype) && f.getOldWorkOrderID() != null){
            return mapping.findForward("AuthError");
        } else {
        	// Add branch. A request created from a chat needs the chat permission check to return
        	// success; any other result is used as the message key.
        	Long req_chatId = f.getRequestChatId();
        	if(req_chatId != null && !req_chatId.equals(0L))
        	{
        		String is_user_permitted = WorkOrderOperationUtil.getInstance().isUserPermittedForChatReqCreation(req_chatId, request);
                if(!"success".equals(is_user_permitted)){
                    HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString(is_user_permitted), false);
                    return mapping.findForward("woListView");
                }       
        	}
            // A catalog template needs the module enabled and, when the template has a parent
            // service, the user's access to that service and template.
            Long reqTemplateL = reqtemplate != null ? new Long(reqtemplate) : null;
            if (reqTemplateL != null && ServiceCatalogUtil.getInstance().isCatalogTemplate(reqTemplateL)){
                if (!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
                    request.setAttribute("ErrorMsg", resBundle.getString("sdp.servicecatalog.license.error"));
                    return mapping.findForward("AuthError");
                } else {
                    Long serviceId = ServiceTemplateUtil.getInstance().getParentService(reqTemplateL);
                    if (serviceId != null) {
                        boolean canUseService = ServiceCatalogUtil.getInstance().checkServiceAvailability4User(serviceId, reqTemplateL);
                        if (!canUseService) {
                            return mapping.findForward("AuthError");
                        }
                    }
                }
            }
            String actionName = "New Incident";
            boolean isSR = false;
            String subActionName = "New Web Incident";
            logger.log(Level.INFO, "OPERATION:ENTERING,ACTION:{0}", actionName);               
            // HTML comments left by Microsoft editors are stripped from the description before it
            // is saved.
            String description = f.getDescription();     
            if (description != null) {
                description = StringUtil.getInstance().removeMSHtmlComment(description);
            }

            // Quick-create descriptions are plain text: newlines become <br /> and carriage
            // returns are removed, so "a\r\nb" becomes "a<br />b".
            if ("quickReq".equalsIgnoreCase(quickReq) && description != null) {
                 logger.log(Level.INFO, " Quick create Request ");
                description = description.replaceAll("\n", "<br />");
                description = description.replaceAll("\r", "");
                f.setDescription(description);
                String reqName = f.getReqName();
                String reqID = f.getReqID();
                Long siteId = null;
                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                    if (f.getSiteID() != null && !f.getSiteID().equals("")) {
                        siteId = new Long(f.getSiteID());
                    }
                    reqID = WorkOrderUtil.getInstance().checkForUser(new Long(reqID), reqName, siteId);
                } else {
                    reqID = WorkOrderUtil.getInstance().checkForUser(new Long(reqID), reqName);
                }
                subActionName = "Incident Quick Create";
            }
            DataObject dObj = null;
            Long woID = null;
            try {
                // The new request is added from the form. Its ID decides whether the logged action
                // is a service request and whether an on-leave technician warning goes to the
                // session.
                dObj=WorkOrderOperationUtil.getInstance().addRequest(f, request);
                woID = (Long) dObj.getFirstValue("WorkOrder", "WORKORDERID");
                isSR = ServiceCatalogUtil.getInstance().isServiceRequest(woID);
                if (isSR && request != null) {
                    actionName = "New Service Request";
                }
                Long ownerID = (Long) dObj.getFirstValue("WorkOrderStates", "OWNERID");          
                if(woID != null && WorkOrderUtil.getInstance().isTechOnLeaveForWO(woID)){
                        String backupTechBehav = WorkOrderUtil.getInstance().backupTechValue();
                            if(backupTechBehav.equals("CreatedTime")){
                                HdServiceDeskUtil.addWarningMessageToSession(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.leave.pickup.infomsg.created"));
                            }else{
                            HdServiceDeskUtil.addWarningMessageToSession(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.leave.pickup.infomsg"));
                            }
                    }
                    String scheduleDateStr = request.getParameter("date1@@@1");
                    Long schedule = null;
                    String changeStatusStr = request.getParameter("selectedStatus@@@1");
                    Long changeStatus = null;
                    String onHoldCommentsStr = request.getParameter("onHoldComments@@@1");
                    String onHoldSetStr = request.getParameter("onHoldSet1");
                    // An on-hold schedule is stored for the new request with the same parsing
                    // rules as in the update branch.
                    if (onHoldSetStr != null && onHoldSetStr.equals("ONHOLD")) {
                        if (changeStatusStr != null) {
                            if (changeStatusStr.equals("") || changeStatusStr.equals("null")) {
                            } else {
                                changeStatus = Long.valueOf(changeStatusStr);
                            }
                        }
                        if (scheduleDateStr != null) {
                            if (scheduleDateStr.equals("") || scheduleDateStr.equals("null") || changeStatus == null) {
                            } else {
                                schedule = Long.parseLong(scheduleDateStr);
                            }
                        }
                        if (onHoldCommentsStr != null) {
                            if (onHoldCommentsStr.trim().equals("") || onHoldCommentsStr.trim().equals("null")) {
                                onHoldCommentsStr = null;
                            }
                        }
                        Boolean scheduleEntry = WorkOrderUtil.getInstance().storeOnHoldSchedule(woID, changeStatus, schedule, HdServiceDeskUtil.getInstance().getUserId(), onHoldCommentsStr);
                        if (scheduleEntry == Boolean.TRUE) {
                            logger.log(Level.INFO, "ONHOLD SCHEDULER ENTRY SUCCESS FOR REQUEST " + woID);
                        }
                    }                


                // The flag that led here is cleared on the form, and the form's requester, title
                // and description are reset after a successful add.
                if (f.getAddWO() != null) {
                    f.setAddWO(null);
                } else {
                    f.setQuickReq(null);
                }
                
                // With linkService set, the new request is linked to linkWorkOrderId with the
                // given comment.
                if(request.getParameter("linkService") != null && request.getParameter("linkService").equals("linkService")){
                    String createServiceComment = request.getParameter("createServiceComment");
                    Long linkWorkOrderId = Long.parseLong(request.getParameter("linkWorkOrderId"));
                    Long[] woIDList = new Long[1];
                    woIDList[0] = woID;
                    WorkOrderUtil.getInstance().linkRequests(linkWorkOrderId,woIDList,userID,createServiceComment);
                    logger.log(Level.FINE, "Linked the service with parent request");
                }
                request.setAttribute("operationState", "success");
                f.setReqID(null);
                f.setReqName(null);             
                f.setTitle(null);
                f.setDescription(null);
            } catch (Exception e) {
            	// Error code 80000 puts the denial in the session, writes the system log and
            	// redirects back to a new-request form for the same template, adding the service
            	// ID when it is positive. Example: template 5 and service 9 give
            	// /WorkOrder.do?reqTemplate=5&requestServiceId=9. Null is returned because the
            	// response is already redirected.
            	if(e instanceof ServiceDeskException && ((ServiceDeskException)e).getErrorCode() == 80000){
                    ServiceDeskException sde = (ServiceDeskException) e;
                    String negateReason = (String)sde.getResultObj().getAttribute("REASON");
                    HdServiceDeskUtil.addFailureMessageToSession(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.operation.denied"),XSSEncoder.getInstance().encodeHTML(negateReason)),false);
                    String actionDetails = (String)sde.getResultObj().getAttribute("ACTION_INFO");
                    String loggedInUserName = ServiceDeskUtil.getInstance().getUserName(ServiceDeskUtil.getInstance().getUserId());
                    String sysMessage = "Negate action : Adding Request by User : "+loggedInUserName+" is Denied by System. Reason : "+negateReason;
                    logger.log(Level.INFO,sysMessage);
                    ServiceDeskUtil.getInstance().populateSystemLog("Request","",sysMessage,actionDetails,1,1);
                    String path = "/WorkOrder.do";
                    String requestTemplate = f.getReqTemplate();
                    if(requestTemplate != null && !requestTemplate.equals("")){
                        path += "?reqTemplate="+requestTemplate;
                        Long requestServiceId = f.getRequestServiceId();
                        if(requestServiceId != null && requestServiceId > 0){
                            path += "&requestServiceId="+requestServiceId;
                        }
                    }
                    response.sendRedirect(path);                   
                    return null;
                }
                request.setAttribute("operationState", "failed");
                logger.log(Level.SEVERE, " Exception while trying to add WorkOrder", e);
            }
            request.setAttribute("operationName", "addRequest");
            // After a successful add, the browser is redirected to the new request's view, so a
            // refresh reloads the view instead of resubmitting the form. If the creator may not
            // view the request, a message with its ID goes to the session and the browser is
            // redirected to the list view.
            if (woID != null && setRequestFormValues(woID, request)) {
                    boolean canAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(woID, dObj, "viewWO");
                    if (!canAccess) {
                        HdServiceDeskUtil.addSuccessMessageToSession(request, new SDResourceBundle(request).getString("sdp.request.failure.message", new Object[]{woID}));
                        return new ActionForward("/WOListView.do", true);
                    }
                request.setAttribute("ADDOPERATION", "success");
                String path = "/WorkOrder.do?woMode=viewWO&woID=" + woID;
                logger.log(Level.FINE, "PATH = " + path);
                ActionForward newAF = new ActionForward(path);
                newAF.setRedirect(true);
                logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},TIME_TAKEN:{3}ms", new Object[]{ actionName, subActionName, woID, (System.currentTimeMillis() - startTime)});
                StoreActionsUtil.getInstance().storeAction(actionName, subActionName, userTypeInt);
                return newAF;
            } else {
                logger.log(Level.INFO, "OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},REMARKS:FAILURE,TIME_TAKEN:{3}ms", new Object[]{actionName, subActionName, woID, (System.currentTimeMillis() - startTime)});
                return mapping.findForward("woListView");
            }
        }
        } catch (Exception e) {
            // Any exception escaping the dispatch is logged and shown as the generic save-error
            // message.
            logger.log(Level.SEVERE, "Exception while processing the operation {0}", e);
            HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.archive.adminSetup.saveErrorMsg"), false);
        }finally{
            // Catalog branches put SERVICEID in SDPThreadLocal; removing it here keeps it from
            // reaching later work on the same thread.
            SDPThreadLocal.remove();
        }
        // Reached only after the catch above, since every dispatch branch returns its own forward.
        return mapping.findForward("woListView");
    }
    
    /**
     * Sets the attributes that control the purchase-order menu of the details view. Associating
     * needs a service desk build with the ServiceCatalog module, plus ModifyRequests and
     * ModifyPurchaseOrder.
     */
    private void setPOAssociateAttributes(HttpServletRequest request, Long woID) throws Exception {
    	HdSDAuthorizationUtil sdAuthUtil = new HdSDAuthorizationUtil();
    	boolean isAssociatePOEnabled = ServiceDeskUtil.getInstance().isServiceDeskBuild() && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
        boolean isAllowedToAssociatePO = false;
        isAllowedToAssociatePO = isAssociatePOEnabled && sdAuthUtil.isUserPermitted(request, "ModifyRequests") && sdAuthUtil.isUserPermitted(request, "ModifyPurchaseOrder");

    	boolean canReqtrViewPO = WorkOrderToPurchaseOrderUtil.getInstance().canUserViewAssociatedPO();

        request.setAttribute("ASS_PO_ENABLED", isAssociatePOEnabled);
        request.setAttribute("USER_ALLOWED_TO_ASSOCIATE_PO", isAllowedToAssociatePO);
        
        Map<String, String> associatedPOs = WorkOrderToPurchaseOrderUtil.getInstance().getAssociatedPOs(woID, false);
        boolean hasAssociatedPO = false;
        String purchaseStatus = null;
        // The purchaseStatus entry is removed from the map before counting, so only real PO
        // entries decide hasAssociatedPOs. For example, {purchaseStatus, 12} gives the status and
        // true, while {purchaseStatus} alone gives false.
        if(associatedPOs != null){
        	purchaseStatus = associatedPOs.remove("purchaseStatus");
        	hasAssociatedPO = associatedPOs.size() > 0;
        }
        request.setAttribute("hasAssociatedPOs", hasAssociatedPO);   
        request.setAttribute("purchaseStatus", purchaseStatus);   
        
        int associatedPRCount = WorkOrderToPurchaseOrderUtil.getInstance().getAssociatedPRCount(woID, false);
        // The menu shows for users with ViewPurchaseOrder who may associate or already have POs,
        // and for users allowed to view associated POs when POs exist. The PR count attribute is
        // set only when positive.
        request.setAttribute("SHOW_PO_MENU", (sdAuthUtil.isUserPermitted(request, "ViewPurchaseOrder") && (isAllowedToAssociatePO || hasAssociatedPO )) || (canReqtrViewPO && hasAssociatedPO));
        if(associatedPRCount > 0){
        	request.setAttribute("ASSOCIATED_PR_COUNT", associatedPRCount);
        }
        ServiceDeskUtil.getAsArrayList(associatedPOs, request, "ASSOCIATED_POS", false);
    }

    /**
     * Convenience overload that lets the three-argument version load the personality itself.
     */
    private boolean setRequestFormValues(Long woID, HttpServletRequest request) throws Exception {
        return setRequestFormValues(woID, request, (DataObject)null);
    }

    /**
     * Loads the data the current mode's view needs and returns whether loading succeeded. A
     * request marked isTrash gets mode trashWO, except for restore and delete.
     */
    private boolean setRequestFormValues(Long woID, HttpServletRequest request, DataObject personalityDO) throws Exception {
        logger.log(Level.FINE, "in setRequestFormValues woID:{0}",woID);
        String mode = request.getParameter("woMode");
        if (request.getAttribute("isTrash") != null && mode != null && !(mode.equals("restoreWO") || mode.equals("deleteWO"))) {
            mode = "trashWO";
        }
        // A caller can pass an already loaded personality to avoid a second load.
        if(personalityDO == null){
            personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woID);        	
        }
        Long siteId = null;
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
        // The operational-time flag is set with a null site here.
        checkOperationalTime(request, siteId);
        boolean result = true;
        // Resolution and history modes return their loader's result directly. Approval and cost
        // modes load nothing here and return true.
        if (mode != null && (mode.equals("viewWOResolution") || mode.equals("viewWOHistory") || mode.equals("viewWOApproval") || mode.equals("viewWOCost"))) {
            if (mode.equals("viewWOResolution")) {
                return woUtil.setReqResolutionForm(woID, request);
            } else if (mode.equals("viewWOHistory")) {
                return woUtil.setReqHistory(woID, request);
            }


        } else {
            logger.log(Level.INFO, "setRequestFormValues woID is  {0}",woID);
            result = woUtil.setRequestFormValues(woID, request,personalityDO);
            logger.log(Level.FINE, "setRequestFormValues returning {0}",result);
        }
        // Print and trash views also need resolution, history and worklog on top of the general
        // form values.
        if (mode != null && "printWO".equals(mode)) {
            woUtil.setReqResolutionForm(woID, request);
            woUtil.setReqHistory(woID, request);
            woUtil.setReqWorkLog(woID, request);
        }
        if ((mode != null && "trashWO".equals(mode))) {
            woUtil.setReqResolutionForm(woID, request);
            woUtil.setReqHistory(woID, request);
            woUtil.setReqWorkLog(woID, request);

        }
        return result;
    }


    /**
     * Marks the request read only when the viewer is its assigned technician, and saves that flag
     * at once.
     */
    private void markIsRead(DataObject woDO, Long userID) throws Exception {
        Row wosRow = woDO.getFirstRow("WorkOrderStates");
        Long technicianID = (Long) wosRow.get("OWNERID");
        if (technicianID != null && technicianID.equals(userID)) {
            wosRow.set("ISREAD", new Boolean(true));
            woDO.updateRow(wosRow);
            WorkOrderUtil.getInstance().update(woDO);
        }

    }

    /**
     * Sets isOper to "true" or "false" depending on whether the current time falls within
     * operational hours for the site.
     */
    private void checkOperationalTime(HttpServletRequest request, Long siteId) throws Exception {
        if (woUtil.checkOperationalTime(System.currentTimeMillis(), siteId)) {
            request.setAttribute("isOper", "true");
        } else {
            request.setAttribute("isOper", "false");
        }
    }

    /**
     * Runs the PASSWORD_RESET robo task for a request's requester and reports the outcome through
     * session messages. A result comes either from a normal return containing PASSWORD or from a
     * RoboException's result object. NO_USER_DOMAIN instead stores session attributes so the user
     * can be asked for a domain. Any exception is logged and not rethrown.
     */
    public void runPasswordReset(String workorderID, String userid, Long templateID,HttpServletRequest request) {
        try {
            String taskName = HdServiceDeskUtil.getInstance().getRoboTaskName(templateID);
            RoboPasswdResetForm rprf = new RoboPasswdResetForm();
            rprf.setRoboTaskID(templateID.toString());
            rprf.setUserID(userid);
            rprf.setRoboTaskName(taskName);
            rprf.setWorkorderID(workorderID);
            String taskInvokerID = HdServiceDeskUtil.getInstance().getLoggedInUserID(request).toString();
            rprf.setTaskInvokerID(taskInvokerID);
            logger.log(Level.FINE, "in runPasswordReset Before calling ROBO TASK  RTaskID:{0}  UserID:{1} RTaskName:{2} WOID:{3} TaskInvokerID:{4} ", new Object[]{templateID, userid, taskName, workorderID, taskInvokerID});
            ResultObject resultObject = null;
            String password = null;
            Boolean onSuccessStatus = null;
            Boolean onFailureStatus = null;
            try {
                resultObject = RoboUtil.getInstance().roboTaskHandler(rprf);
                // A result without a PASSWORD key is treated as no result, and no message is
                // added.
                if (resultObject != null && resultObject.hasKey("PASSWORD")) {
                    resultObject.printResultObject();
                    password = (String) resultObject.getAttribute("PASSWORD");
                    onSuccessStatus = (Boolean) resultObject.getAttribute("ONSUCCESS");
                } else {
                    logger.log(Level.INFO, "Null form returned from roboTaskHandler");
                }
            } catch (RoboException roboExp) {
                int error_code = roboExp.getErrorCode();
                logger.log(Level.SEVERE, "Robo Exception " + error_code + " : " + roboExp.getMessage(), roboExp);
                if (error_code == ServiceDeskErrorCode.NO_USER_DOMAIN) {
                    logger.log(Level.FINE, "error NO_USER_DOMAIN asking getUserDomain. taskID:{0} forUser:{1} forWorkorder:{2}", new Object[]{templateID, userid, workorderID});
                    request.getSession().setAttribute("getUserDomain", "true");
                    request.getSession().setAttribute("taskID", templateID.toString());
                    request.getSession().setAttribute("forUser", userid);
                    request.getSession().setAttribute("forWorkorder", workorderID);
                } else {
                    // Other robo errors may still carry a password. Without one, a failure message
                    // is built from the exception text and the ONFAILURE status.
                    resultObject = roboExp.getResultObj();
                    resultObject.printResultObject();
                    Object passwordObj = resultObject.getAttribute("PASSWORD");
                    if (passwordObj != null) {
                        password = passwordObj.toString();
                        onSuccessStatus = (Boolean) resultObject.getAttribute("ONSUCCESS");
                        logger.log(Level.FINE, "password rest was success. onSuccessStatus:" + onSuccessStatus);
                    } else {
                        onFailureStatus = (Boolean) resultObject.getAttribute("ONFAILURE");
                        logger.log(Level.FINE, "password reset failed. onFailureStatus:" + onFailureStatus);
                        String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.robo.messages.passwordreset.failure");
                        msg = msg + " " + roboExp.getMessage();
                        if (onFailureStatus) {
                            msg = msg + " " + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.robo.onfailure.messages.success");
                        } else {
                            msg = msg + " " + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.robo.onfailure.messages.failure");
                        }
                        HdServiceDeskUtil.addFailureMessageToSession(request, msg, false);
                    }
                }
            }
            // A blank new password gets its own wording; otherwise the HTML-encoded password is
            // shown in bold. ONSUCCESS true gives a success message. When it is false, the message
            // lists missing mandatory close fields if present, comma-joined with the last ", "
            // removed; otherwise it is a plain warning.
            if ((password != null)) {
                String msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.robo.messages.passwordreset.success");
                if (password.equals("")) {
                    msg += ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.robo.messages.passwordreset.newpasswordblank");
                } else {
                    msg += ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.robo.messages.passwordreset.newpasswordis");
                    msg += " " + "<b>" + XSSEncoder.getInstance().encodeHTML(password) + "</b>" + "  ";
                }
                if (onSuccessStatus) {
                    msg = msg + " " + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.robo.onsuccess.messages.success");
                    HdServiceDeskUtil.addSuccessMessageToSession(request, msg);
                } else {
                    if (resultObject.hasKey("MANDATORY_CLOSE_FIELDS")) {
                        ArrayList mcFields = (ArrayList) resultObject.getAttribute("MANDATORY_CLOSE_FIELDS");
                        String fillFields = "";
                        for (Iterator fieldsIter = mcFields.iterator(); fieldsIter.hasNext();) {
                            Object fieldName = fieldsIter.next();
                            fillFields += fieldName.toString() + ", ";
                        }
                        fillFields = fillFields.substring(0, fillFields.length() - 2);
                        msg = msg + " " + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.rule.violation") + " ";
                        msg += ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg");
                        HdServiceDeskUtil.addWarningMessageToSession(request, msg + fillFields);
                    } else {
                        msg = msg + " " + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.robo.onsuccess.messages.failure");
                        HdServiceDeskUtil.addWarningMessageToSession(request, msg);
                    }
                }
            }
        } catch (Exception roboFail) {
            logger.log(Level.SEVERE, "Exception occurred while execution robo task PASSWORD_RESET ", roboFail);
        }
    }

    /**
     * Builds TaskList entries of [task template ID, title, "true"/"false"] for a template's tasks,
     * and sets nothing when the template has no tasks. For a new request (woid null), every task
     * is selected. For an existing request with stored rows for this template, only stored tasks
     * are selected; with no stored rows, selectAll decides. Example: tasks 10 and 11 with only 10
     * stored give 10 selected and 11 not.
     */
    public void setTemplateTasks(String reqtemplate, Boolean selectAll, String woid, HttpServletRequest request) throws Exception {
        logger.log(Level.FINE, "in setTemplateTasks for template {0}  woid {1}",new Object[]{reqtemplate,woid});
        DataObject templateTaskDO = TemplateTaskReqUtils.getInstance().getTemplateTasks(reqtemplate);
        if (templateTaskDO.containsTable("TaskTemplateDetails")) {
            logger.log(Level.FINE, "tasks exists for template ");
            request.setAttribute("TemplateTasksPresent", "true");
            DataObject woTTaskDO = null;

            // Stored selections are queried by both work order and template, so selections saved
            // under a different template are ignored.
            if (woid != null) {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("WO_Template_Tasks"));
                Criteria cr = new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), new Long(woid), QueryConstants.EQUAL);
                cr = cr.and(new Criteria(Column.getColumn("WO_Template_Tasks", "WO_TEMPLATEID"), new Long(reqtemplate), QueryConstants.EQUAL));
                sql.setCriteria(cr);
                sql.addSelectColumn(Column.getColumn("WO_Template_Tasks", "*"));
                woTTaskDO = DataAccessUtil.getInstance().get(sql);
                // tasksForTemplate marks that this request already has task selections stored for
                // the template.
                if (woTTaskDO.containsTable("WO_Template_Tasks")) {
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
                if (woid == null) {
                    taskDetails.add("true");
                } else if (woTTaskDO.containsTable("WO_Template_Tasks")) {

                    // A task counts as selected when a stored row has its ID in TEMPLATE_TASKID.
                    Row wttRow = woTTaskDO.getRow("WO_Template_Tasks", new Criteria(Column.getColumn("WO_Template_Tasks", "TEMPLATE_TASKID"), ttRow.get("TEMPLATEID"), QueryConstants.EQUAL));
                    logger.log(Level.FINEST, "wttRow {0}",wttRow);
                    if (wttRow == null) {
                        taskDetails.add("false");
                    } else {
                        taskDetails.add("true");
                    }
                } else if (selectAll) {
                    taskDetails.add("true");
                } else {
                    taskDetails.add("false");
                }

                taskList.add(taskDetails);
            }
            request.setAttribute("TaskList", taskList);
            // The task block is shown only to technicians.
            if ("technician".equalsIgnoreCase(HdServiceDeskUtil.getInstance().getUserType())) {
                request.setAttribute("ShowTemplateTasks", "true");
            }

        }
    }
    
    /**
     * Lists the tasks already attached to a request, each marked selected, in the same TaskList
     * format; TemplateTasksPresent is set even when the request has none.
     */
    public void setWorkOrderTasks(Long woid, HttpServletRequest request) throws Exception{
        
            DataObject workOrderTasks = getWorkOrderTasks(woid);
            request.setAttribute("TemplateTasksPresent", "true");
            Iterator iter = workOrderTasks.getRows("TaskDetails");
            ArrayList taskList = new ArrayList();

            while (iter.hasNext()) {
                Vector taskDetails = new Vector();
                Row taskRow = (Row) iter.next();
                taskDetails.add(taskRow.get("TASKID"));
                taskDetails.add(taskRow.get("TITLE"));
                taskDetails.add("true");
                taskList.add(taskDetails);
            }
            
            if ("technician".equalsIgnoreCase(HdServiceDeskUtil.getInstance().getUserType())) {
                request.setAttribute("ShowTemplateTasks", "true");
            }
            request.setAttribute("TaskList", taskList);
        
    }
     /**
      * Returns null for a null ID; otherwise returns the task ID and title of tasks linked to the
      * request.
      */
     private DataObject getWorkOrderTasks(Long requestid) throws Exception {
        if (requestid == null) {
            return null;
        }
        SelectQuery sql = new SelectQueryImpl(new Table("TaskDetails"));
        // The inner join returns only tasks that have a WorkOrderToTaskDetails link, and the
        // criteria limits those links to this request.
        sql.addJoin(new Join("TaskDetails", "WorkOrderToTaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.INNER_JOIN));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TITLE"));
        sql.setCriteria(new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), requestid, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        return dob;
    }

    /**
     * Sets requester, site and purchase priority attributes for creating a purchase request from a
     * service request. The query only matches catalog requests, so any other ID adds a failure
     * message and throws.
     */
    private void setUserSiteDetails(HttpServletRequest request, Long workOrderId) throws Exception {

        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "PRIORITYID"));
        query.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
        query.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        String requesterId[] = {"REQUESTERID"};
        String userId[] = {"USER_ID"};
        String workorderId[] = {"WORKORDERID"};
        String priorityId[] = {"PRIORITYID"};
        // Left joins keep the request row when the requester, state, priority or site rows are
        // missing.
        Join requester = new Join("WorkOrder", "AaaUser", requesterId, userId, Join.LEFT_JOIN);
        query.addJoin(requester);
        Join workorderObj = new Join("WorkOrder", "WorkOrderStates", workorderId, workorderId, Join.LEFT_JOIN);
        query.addJoin(workorderObj);
        Join priority = new Join("WorkOrderStates", "PriorityDefinition", priorityId, priorityId, Join.LEFT_JOIN);
        query.addJoin(priority);
        String siteId[] = {"SITEID"};
        String orgId[] = {"ORG_ID"};
        Join site = new Join("WorkOrder", "SDOrganization", siteId, orgId, Join.LEFT_JOIN);
        query.addJoin(site);
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.TRUE, QueryConstants.EQUAL);
        query.setCriteria(criteria);

        DataObject dObject = DataAccessUtil.getInstance().get(query);

        if (dObject.containsTable("WorkOrder")) {
            Long woSiteId = null;
            if (dObject.containsTable("SDOrganization")) {
                Row siteRow = dObject.getFirstRow("SDOrganization");
                woSiteId = (Long) siteRow.get("ORG_ID");
                request.setAttribute("SR_SITE_ID", siteRow.get("ORG_ID"));
                request.setAttribute("SR_SITE_NAME", siteRow.get("NAME"));
            }

            // The requester is preselected only when the request has no site or the requester's
            // own site equals it.
            if (dObject.containsTable("AaaUser")) {
                Row requesterRow = dObject.getFirstRow("AaaUser");
                if (woSiteId != null) {
                    if (ServiceDeskUtil.getInstance().getUserSite((Long) requesterRow.get("USER_ID")).equals(woSiteId)) {
                        request.setAttribute("SR_REQUESTER_ID", requesterRow.get("USER_ID"));
                        request.setAttribute("SR_REQUESTER_NAME", requesterRow.get("FIRST_NAME"));
                    }
                } else {
                    request.setAttribute("SR_REQUESTER_ID", requesterRow.get("USER_ID"));
                    request.setAttribute("SR_REQUESTER_NAME", requesterRow.get("FIRST_NAME"));
                }
            }
            // The request's priority name is mapped to the purchase module's priority ID, which is
            // set only when one matches.
            if (dObject.containsTable("PriorityDefinition")) {
                Row priorityRow = dObject.getFirstRow("PriorityDefinition");
                Long PRPriorityID = new PurchaseRepository().getPriorityID((String) priorityRow.get("PRIORITYNAME"));
                if(PRPriorityID != null){                
                    request.setAttribute("PRPriorityID", PRPriorityID);
                }
            }
        } else {
            HdServiceDeskUtil.addFailureMessage(request, new SDResourceBundle(request).getString("sdp.purchase.request.isnotservicerequest.warn", new Object[]{workOrderId}), false);
            throw new Exception(new SDResourceBundle(request).getString("sdp.purchase.request.isnotservicerequest.warn", new Object[]{workOrderId}));
        }
    }
    /**
     * Appends the part of str after its first i characters, when there is one; for "RequesterName,
     * hi" and i 13 it appends ", hi".
     */
    private void appendIfNeeded(String str,int i,StringBuffer sb) {
        if(str.length()>i) {
            str=str.substring(i);
            sb.append(str);
            
        }
                
    }
    /**
     * Prefills the new-request form from a chat after the chat permission check. Returns "success"
     * or the check's result, which callers use as a message key; errors are printed and rethrown.
     */
    private String setChatRequestInfo(Long chatId,WorkOrderForm f,Long userID,HttpServletRequest request) throws Exception {
     String result = null;
     try{
        String is_user_permitted = WorkOrderOperationUtil.getInstance().isUserPermittedForChatReqCreation(chatId, request);
             if ("success".equals(is_user_permitted)){
                 logger.log(Level.INFO, "populating chat content to the request form for the chat id :::" + chatId);
                 ChatUtil chatutil = ChatUtil.getInstance();
                 JSONObject chatObj = chatutil.getChatRequestInfo(chatId, userID);
                 f.setTitle(chatObj.getString("subject"));
                 f.setDescription(chatObj.getString("description"));
                 f.setReqName(chatObj.getString("requester"));
                 f.setReqID(chatObj.getString("requester_id"));
                 f.setRequestChatId(chatId);
                 String chat_type = chatObj.getString("chat_type");
                 if( "Dropped".equals(chat_type) )
                 {
                     f.setReqChatType(1);//this denotes that the chat is missed 
                 }
                else
                 {
                     f.setReqChatType(2);//this denotes that the chat is normal chat.
                 }
                 // The mode is set to the one named Chat when such a mode exists.
                 Object modeId = SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().modeDefinition(), "Chat");//for setting the default mode as chat
                 if(modeId != null){
                     f.setModeID(String.valueOf(modeId));
                 }
                 result = "success";

         }
         else
         {
             
             result = is_user_permitted;
         }
     } catch(Exception e) {
         e.printStackTrace();
         throw e;
     }
        return result;
    }
}
