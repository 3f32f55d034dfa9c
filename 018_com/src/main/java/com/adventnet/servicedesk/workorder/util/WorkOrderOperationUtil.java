/*
 * Creates service desk requests (work orders) and carries them through assignment, persistence,
 * history, notification and an optional close, resolve or complete step. It also closes requests,
 * adds notes, lists and announces external task data, validates and imports requests from XLS
 * sheets, and applies template defaults to an existing request DataObject. In addRequest, request
 * parameters are read first, then constructRequestDO builds the unsaved WorkOrder,
 * WorkOrderStates, description, queue, threaded, CI, UDF and callback rows from the form.
 * addDOForRequest then applies business rules and technician assignment, writes the rows, and
 * sends notifications. Two pieces of state link these calls: the woUtil field, which
 * constructRequestDO assigns and addDOForRequest reads, and the per-thread template site that
 * addRequest stores and constructRequestDO compares against.
 */
package com.adventnet.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.robo.form.RoboPasswdResetForm;
import com.adventnet.servicedesk.helpdesk.robo.util.RoboUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.robo.RoboException;
import com.adventnet.servicedesk.tasks.TemplateTaskUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.AddNotesForm;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import com.calvodex.servicedesk.stats.TemplateUsageCounter;
import com.calvodex.servicedesk.util.XLSParser;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class WorkOrderOperationUtil {
	
	/**
	 * Assigned only inside constructRequestDO and read by addDOForRequest for business rules,
	 * priority matrix, SLA, auto assign and notifications, so constructRequestDO must have run on
	 * this instance before addDOForRequest is called; addRequest keeps that order.
	 */
	private WorkOrderUtil woUtil = null;
	   
	private static Logger logger = Logger.getLogger(WorkOrderOperationUtil.class.getName());
     /**
      * The single shared instance handed out by getInstance; it is public and non-final, so
      * callers can read it directly and it stays null until the first getInstance call.
      */
     public static WorkOrderOperationUtil wou = null;
    /**
     * STRING_ZERO, STRING_EMPTY and STRING_NULL are the form values that mean "nothing selected";
     * a field matching any of them is left as a null id instead of being parsed with new Long.
     */
    public static final String STRING_ZERO = "0";
    public static final String STRING_EMPTY = ""; 
    public static final String STRING_NULL = "null"; 

    /**
     * Private so that getInstance is the way to obtain the object.
     */
    private WorkOrderOperationUtil() {}
    
    /**
     * Synchronized so two threads that both see wou as null cannot each create an instance; every
     * later call returns the same object.
     */
    public static synchronized WorkOrderOperationUtil getInstance()
    {
	if(wou == null)
	    {
		wou = new WorkOrderOperationUtil();
	    }
	return wou;
    }

    /**
     * Convenience overload for web form callers: not an API call, and the acting user is resolved
     * later from the session.
     */
    public DataObject addRequest(WorkOrderForm f, HttpServletRequest request) throws Exception {
        return addRequest(f, request, false);
    }

    /**
     * Passes a null userID, which constructRequestDO replaces with the logged-in user id and
     * addDOForRequest replaces with ServiceDeskUtil's user id.
     */
    public DataObject addRequest(WorkOrderForm f, HttpServletRequest request,boolean isForAPI) throws Exception {
        return addRequest(f, request, isForAPI, null);
    }

	/**
	 * Instance field overwritten by every addRequest call; because the class is a singleton this
	 * value is shared by all threads, while templateSiteLocal below holds the per-thread copy that
	 * constructRequestDO reads.
	 */
	String templateSite = "";
	/**
	 * Per-thread copy of the templateSite request parameter, stored at the start of addRequest;
	 * constructRequestDO compares the chosen site with it, and a caller that reaches
	 * constructRequestDO without addRequest sees whatever this thread last stored, or null.
	 */
	private static final ThreadLocal<String> templateSiteLocal = new ThreadLocal<String>();
    /**
     * Full add flow: reads service, template and UDF values from the servlet request, builds and
     * saves the request, then handles the editor timer and IM messages, service approvals and
     * "Add" auto actions, and returns the saved DataObject.
     */
    public DataObject addRequest(WorkOrderForm f, HttpServletRequest request,boolean isForAPI,Long userID) throws Exception {

		// Both copies are set before constructRequestDO runs, because the technician site check
		// there depends on the thread-local value.
		templateSite = request.getParameter("templateSite");
		templateSiteLocal.set(request.getParameter("templateSite"));
        String serviceIdStr = request.getParameter("requestServiceId");
        logger.log(Level.FINE, "serviceIdStr is "+serviceIdStr);
		Long serviceID = null;
        boolean isCatalogTemplate = false;
        // A non-empty requestServiceId parameter marks a service catalog request; a non-numeric
        // value makes Long.parseLong throw and aborts the add before anything is built.
        if(serviceIdStr != null && !"".equals(serviceIdStr)){
            serviceID = Long.parseLong(serviceIdStr);
            isCatalogTemplate = true;
        }
		// The form's service id, when present and not 0, overrides the parameter, so a form value
		// of 7 with parameter "3" yields serviceID 7.
		if(f.getRequestServiceId() != null && !f.getRequestServiceId().equals(0L)) {
			logger.log(Level.FINE,"f.getRequestServiceId() is "+f.getRequestServiceId());
	        isCatalogTemplate = true;
		    serviceID = f.getRequestServiceId();
		}
						
		String templateIdStr = request.getParameter("reqTemplate");
		Long templateId = -1L;
        // A missing or non-numeric reqTemplate leaves templateId at -1, so for "abc" the exception
        // is only logged and no template usage count is incremented.
        try {
            templateId = Long.parseLong(templateIdStr);
        }
		catch(Exception e) {logger.log(Level.FINE, "not a valid template ID: "+templateIdStr+". "+e.getMessage());}

        if(templateId != -1L){
            TemplateUsageCounter.getInstance().incrementCounter(templateId.toString());
            logger.log(Level.FINE, "current counter for template "+templateId+" is :"+((HashMap) TemplateUsageCounter.getInstance().getCounter()).get(templateId.toString()));
        }
		logger.log(Level.FINE,"addRequest >> isCatalogTemplate: "+isCatalogTemplate +" service: "+serviceID);
        // Collects every UDF_ parameter into the form before the rows are built, so the form
        // passed to constructRequestDO carries the user defined field values.
        HashMap returnMap = getWOAttributeValuesAsHashMap(request);
        f.setWorkOrderUDFMap(returnMap);
        // constructRequestDO only assembles rows; addDOForRequest applies rules, writes them and
        // may replace the returned object, so woDO is reassigned from it.
        DataObject woDO =  constructRequestDO(f,isForAPI,userID,serviceID);
		woDO = addDOForRequest(f,request,woDO,isForAPI,userID);
		Boolean completed = Boolean.FALSE;

		// Completed means the submitted status is not a pending one; with no status the request
		// counts as not completed and the editor step below runs.
		if(f.getStatus() != null) {
			completed = !(HdServiceDeskUtil.getInstance().getIsPending(new Long(f.getStatus())));	
		}
		
		// For a request still pending, an editor who is working on it triggers the on-hold timer
		// stop and IM messages; with no editor found nothing is sent.
		if(!completed){
			String editorName = f.getEditorName();
			String editor = f.getEditor();
			Long editorId = null;
			// The editor id comes from the editor field unless it is null, empty or "0"; then the
			// editor name is looked up, and a failed lookup is only logged, leaving editorId null.
			if(editor != null && !editor.equals("") && !editor.equals("0")){
				editorId = new Long(editor);
			}
			else{
				try{
					editorId = HdServiceDeskUtil.getInstance().getUserID(editorName); 
				}catch(Exception userNameNotFound){
					logger.log(Level.SEVERE, "Username as editor not found "+userNameNotFound.getMessage());
				}
			}
			if(editorId != null)
			{
				// Stops the "Onhold" timer on the saved request, then reloads a notification
				// DataObject by id so the IM templates are filled from stored data rather than the
				// in-memory rows.
				WorkOrderUtil.getInstance().stopTimer(woDO,"Onhold");
				Long woID = (Long)woDO.getFirstValue("WorkOrder","WORKORDERID");
				DataObject woDoForNotification = WorkOrderUtil.getInstance().getRequestNotificationDO(woID, null, null); 
				NotificationUtil.getInstance().sendIMNotification(woDoForNotification, editorId,"Auto_IM_RequestWaiting_Editor");
			
				NotificationUtil.getInstance().sendIMNotification(woDoForNotification,"Auto_IM_RequestWaiting_Requester");
			}
		}
		// For catalog requests the approvers parameter is split on commas, so "4,9" becomes
		// ["4","9"]; when the parameter is absent a null array is passed to addServiceApproval.
		if(isCatalogTemplate) {
			String servApprover = request.getParameter("approvers");
			String[] servApprovers = null;
			if(servApprover != null) {
				servApprovers = servApprover.split(",");
			}
			ApprovalUtil.getInstance().addServiceApproval(woDO,servApprovers);
		}
		// The status override below is applied to a clone, so the auto actions see the form's
		// first status while the DataObject returned to the caller keeps the stored status.
		DataObject clonedWODO = (DataObject)woDO.clone();
		String firstStatus = f.getStatus();
		//customized status - In some cases, first status will be on-hold but the request status is added as open - when email add request business rule is set to 'Open' the status. If so update the status to wosRow for proper back status handling
		//Hence we are updating the status value in the DO used for actions.
		if(firstStatus != null){
			Row woStatesRow = clonedWODO.getRow("WorkOrderStates");
			woStatesRow.set("STATUSID",new Long(firstStatus));
			clonedWODO.updateRow(woStatesRow);
		}
		// Runs the auto actions configured for the "Add" event against the cloned rows, keyed by
		// the new WORKORDERID.
		WorkOrderUtil.getInstance().invokeAutoActionExecutor(clonedWODO, null,(Long) woDO.getFirstValue("WorkOrder","WORKORDERID"), "Add",null);
		// Catalog requests get their timer stopped once approvals and auto actions are in place.
		if(isCatalogTemplate) {
			Long woID = (Long)woDO.getFirstValue("WorkOrder","WORKORDERID");
			WorkOrderUtil.getInstance().stopTimer(woID);
		}
		return woDO;	    
}

    /**
     * Overload without a service id, which leaves the request as a normal (non catalog) request.
     */
    public DataObject constructRequestDO(WorkOrderForm f,boolean isForAPI,Long userID) throws Exception {
        return constructRequestDO(f, isForAPI, userID, null);
    }
    /**
     * Builds, without saving, a DataObject holding WorkOrder, WorkOrderStates,
     * WorkOrderToDescription, WorkOrder_Threaded and, when applicable, WorkOrder_Queue, CI
     * mapping, UDF and WORKORDER_CALLBACK rows from the form; it also writes the resolved site,
     * group and technician back into the form.
     */
    public DataObject constructRequestDO(WorkOrderForm f,boolean isForAPI,Long userID, Long serviceID) throws Exception {
       	logger.log(Level.INFO,"Inside WorkOrderOperationUtil.constructRequestDO() ........... ");
        DataObject woDO = null;
		// A null userID means the logged-in user is both the fallback requester and the creator.
		if(userID == null){
			userID = HdServiceDeskUtil.getInstance().getUserId();
		}
		try {
			// A null form returns null before any rows are created, and addDOForRequest in turn
			// returns null when handed a null DataObject.
			if(f == null) {
				logger.log(Level.FINE,"Inside WorkOrderOperationUtil.constructRequestDO() and form is null ........... ");	    
				return null ;
			}

			String utype = HdServiceDeskUtil.getInstance().getUserType();								
			woUtil=WorkOrderUtil.getInstance();
			Vector udfVector = HdServiceDeskUtil.getInstance().getUserDefinedFields("WorkOrder_Fields");

			Long woID = null;
			woDO = DataAccessUtil.getInstance().constructDataObject();
			
			// The three rows are filled throughout the method and added to woDO near its end,
			// after every column they need has been decided.
			Row woRow = new Row("WorkOrder");
			Row wosRow = new Row("WorkOrderStates");
			Row woDesc = new Row("WorkOrderToDescription");
			String requestTemplate = f.getReqTemplate();
			String reqID = f.getReqID();
			String oboID = f.getOboID();
			String reqName = f.getReqName();
			String oboName = f.getOboName();
			String title = f.getTitle(); 
			String description = f.getDescription();
			Long attachmentid = f.getAttachmentid();
			String attachmentPath = f.getAttSize();
			String resolution = null;			
			boolean isPending = true;
			Boolean toCloseRequest = false;
			Boolean isRequestResolved = false;
			Boolean isCompletedRequest = false;
			String completedStatus="";
			long createdTime = System.currentTimeMillis();
			// A non-empty form created time replaces the current time, so "5000" gives 5000, and
			// that value is also used as ASSIGNEDTIME below.
			if(f.getCreatedTime()!= null && !"".equalsIgnoreCase(f.getCreatedTime())){
				createdTime = new Long(f.getCreatedTime());
			}
			boolean isCatalogTemplate = false;
			// A catalog request requires a positive service id; null, 0 or a negative id keep the
			// normal request path and normal UDF handling.
			if(serviceID != null && serviceID > 0L){
				isCatalogTemplate = true;
			}
			String siteID = f.getSiteID();
			// checkForUser resolves or validates the requester from the id and name, and under an
			// MSP license it also takes the site, so siteID must be numeric on that path.
			if(reqID != null && !"".equals(reqID)){
				if(ServiceDeskUtil.getInstance().isMSPLicense()){
					reqID = WorkOrderUtil.getInstance().checkForUser(new Long(reqID),reqName, new Long(siteID));
				}else{
					reqID = WorkOrderUtil.getInstance().checkForUser(new Long(reqID),reqName);
				}
			}else{
				if(ServiceDeskUtil.getInstance().isMSPLicense()){
					reqID = WorkOrderUtil.getInstance().checkForUser(null,reqName, new Long(siteID));
				}else{
					reqID = WorkOrderUtil.getInstance().checkForUser(null,reqName);
				}
			}
			// When no requester can be resolved the acting user becomes the requester, so
			// REQUESTERID is always set from a numeric string later.
			if(reqID == null){				
				reqID = String.valueOf(userID);					
			}
			logger.log(Level.FINE, "after checkForUser reqID ----> "+reqID);
			Long slaID = null;
			String status=null;
			String technician=null;
			Long groupID=null;
			String[] selectedCIs=null;
		
			String category = f.getCategory();
			String subcategory = f.getSubCategory();
			String subcategoryitem = f.getItem();
			String urgency					= f.getUrgency();
			String requestType	= f.getRequestType();
			String impact					= f.getImpact();
			String impactDetails = f.getImpactDetails();
		
			String templateIdStr = null;
			
			//Get the request template SQL
			if(isForAPI){
				if(requestTemplate != null){
					templateIdStr = requestTemplate.toString();
				}else{
					templateIdStr = WOTemplateUtil.getInstance().getDefaultTemplateID().toString();
				}
				SelectQuery rtSQL = WOTemplateUtil.getInstance().getRequestTemplateSQL(templateIdStr);
				DataObject rtDO = (DataObject) DataAccessUtil.getInstance().get(rtSQL);
				Row rtfRow = rtDO.getRow("RequestTemplate_Fields");
				Long templateSite = (Long) rtfRow.get("SITEID");
				if(templateSite != null && siteID == null) {
					siteID = templateSite.toString();
				}
			}
			// Both branches end with "0" as the site for a missing value, and under MSP an empty
			// string also becomes "0"; "0" later means "no site", so SITEID is not written.
			if(ServiceDeskUtil.getInstance().isMSPLicense() ) {
				if(siteID == null || siteID.equals("")) {
					siteID = "0";
				}
			}
			if(siteID == null) {
				siteID = "0";	
			}

			// For technicians whose chosen site differs from the templateSite parameter, the site
			// is remapped to one the technician is associated with; for example site "0" against
			// template site "3" goes through getUserAssociatedSite.
			if(utype.equals("Technician") && !siteID.equals(templateSiteLocal.get())) {
				siteID=WorkOrderUtil.getInstance().getUserAssociatedSite(userID,Long.parseLong(siteID));
			}
			f.setSiteID(siteID);
			logger.log(Level.FINE, "siteID is ----> "+siteID);
			logger.log(Level.FINE, "after checkForUser reqID ----> "+reqID);
			logger.log(Level.FINE, "\n category = "+category+"\n subcategory = "+subcategory+"\n subcategoryitem = "+subcategoryitem+"\n urgency = "+urgency+"\n requestType = "+requestType+"\n impact = "+impact+"\nRequest Template = "+requestTemplate);
		
			String priority = f.getPriority();
			String level    = f.getLevel();
			status = f.getStatus();
			String modeID   = f.getModeID();
			String tech     = f.getTechnician();
			String group    = f.getGroup();		// group formerly known as queue
			resolution = f.getResolution();
			String emailCC  = f.getEmailCC();
			String editorName 	= f.getEditorName();
			String editor		= f.getEditor();
			// Same editor fallback as addRequest: a missing or "0" editor is looked up by name,
			// and a lookup failure leaves editor as it was and is only logged.
			if(editor == null || editor.equals("") || editor.equals("0")){
				try{
					editor = HdServiceDeskUtil.getInstance().getUserID(editorName).toString();
				}catch(Exception userNameNotFound){
					logger.log(Level.SEVERE, "Username as editor not found "+userNameNotFound.getMessage());
				}
			}

			Long categoryID		= null;
			Long subCategoryID 	= null;
			Long itemID			= null;
			Long priorityID		= null;
			Long levelID 		= null; 
			Long urgencyID		= null;
			Long requestTypeID  = null;
			Long impactID		= null;
			//Set DO for priority, category, subcategory and item.
			if(priority != null && !priority.equals(STRING_ZERO) && !priority.equals(STRING_NULL) && !priority.equals(STRING_EMPTY))
				priorityID = new Long(priority);
		
			// Category, subcategory and item are nested: a subcategory is parsed only when a
			// category is set, and an item only when a subcategory is set, so an item without a
			// category is dropped.
			if(category != null && !category.equals(STRING_ZERO) && !category.equals(STRING_NULL) && !category.equals(STRING_EMPTY)) {
				categoryID = new Long(category);
				if(subcategory != null && !subcategory.equals(STRING_ZERO) && !subcategory.equals(STRING_NULL) && !subcategory.equals(STRING_EMPTY)) {
					subCategoryID = new Long(subcategory);
					if(subcategoryitem != null && !subcategoryitem.equals(STRING_ZERO) && !subcategoryitem.equals(STRING_NULL) && !subcategoryitem.equals(STRING_EMPTY)) {
						itemID = new Long(subcategoryitem);
					}
				}
			}
			if(level != null && !level.equals(STRING_ZERO) && !level.equals(STRING_NULL) && !level.equals(STRING_EMPTY))	{
				levelID = new Long(level);
			}
			if(urgency != null && !urgency.equals(STRING_ZERO) && !urgency.equals(STRING_NULL) && !urgency.equals(STRING_EMPTY))	{
				urgencyID = new Long(urgency);
			}
			if(requestType != null && !requestType.equals(STRING_ZERO) && !requestType.equals(STRING_NULL) && !requestType.equals(STRING_EMPTY))	{
				requestTypeID = new Long(requestType);
			}
			if(impact != null && !impact.equals(STRING_ZERO) && !impact.equals(STRING_NULL) && !impact.equals(STRING_EMPTY))	{
				impactID = new Long(impact);
			}
			
			// Group "0" or empty means no queue; any other value is parsed, and the checks below
			// only apply when sites are configured at all.
			if(group != null && !group.equals(STRING_ZERO) && !group.equals(STRING_EMPTY))
			{
				groupID = new Long(group);	
				Map allSites = HdServiceDeskUtil.getInstance().getAllSite();
				if(!allSites.isEmpty()) {	
					Hashtable allQueues = QueueUtil.getInstance().getAllQueues(new Long(siteID));
					// A requester may submit a group from another site; when the chosen group is
					// not among this site's queues, the code tries to find the site's queue with
					// the same name.
					if(utype.equals("Requester") && (!allQueues.containsKey(groupID))) {
						Hashtable allSiteQueues = QueueUtil.getInstance().getAllQueues();
						Object selectedQueueName = allSiteQueues.get(groupID);
                        ArrayList pureReferedSite = ServiceDeskUtil.getInstance().getPureReferedSites(4);
                        boolean isReferedSite = (pureReferedSite != null && pureReferedSite.contains(new Long(siteID)));

						// Example: group 12 named "Network" is in another site and this site has
						// queue 30 also named "Network", so groupID becomes 30; if several queues
						// share the name, the last one enumerated wins.
						if(!isReferedSite && selectedQueueName != null && allQueues.containsValue(selectedQueueName))
						{
							Enumeration queueEnum = allQueues.keys();
							while(queueEnum.hasMoreElements())
							{
								Object queueKey = queueEnum.nextElement();
								String tempQueueName = allQueues.get(queueKey).toString();
								if(tempQueueName.equals(selectedQueueName.toString()))
								{
									groupID = new Long(queueKey.toString());
								}
                            }
						}
						else
						{
							// With no matching name the group is kept only for site "0" or a
							// referred site, where requesters may lack a site or queue; otherwise
							// the request gets no group.
							if(siteID.equals("0") || isReferedSite){
								//In single site env, requester may not have a site but assigned to specific queue, for MSP Roles the requester license user may not possess site and queue.
							}else{
								groupID = null;
							}
						}
					}
				}
								
			}else groupID = null;
			
			
			// A technician value of "0" or empty means unassigned.
			if(tech != null && !tech.equals(STRING_ZERO) && !tech.equals(STRING_EMPTY))
			{
				technician = tech;	
			}else{
				technician = null;
			}
			
			// API and requester submissions pass through checkSGTCompliance, which may change the
			// site, group and technician on the form; the results are read back so the rows use
			// the checked values.
			if(isForAPI || utype.equals("Requester"))
			{
				try{
					//for API and Requester add request need to call Check SGT compliance to check if the technician and group belong to site.
					//If the user login is technician and it is associated to multiple site then always assign the technician and group to request.
					f.setSiteID(siteID);
					// A requester with no resolved group has the form group cleared, so
					// checkSGTCompliance does not act on a stale value.
					if(groupID != null){
						f.setGroup(String.valueOf(groupID));
					}else if(utype.equals("Requester")){
						f.setGroup(null);
					}
					f.setTechnician(technician);
					WorkOrderUtil.getInstance().checkSGTCompliance(f);
					siteID = f.getSiteID();
					if(f.getGroup() == null){
						groupID = null;
					}else{
						groupID = Long.parseLong(f.getGroup());
					}
					technician = f.getTechnician();
					logger.log(Level.FINE, "Inside checkSGTCompliance and after check siteID is :{0} technician is: {1}  groupid is: {2}", new Object[]{siteID, technician, groupID});
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			logger.log(Level.FINE, "Inside wooperationutil and mode is {0}", (modeID != null));
		
			// An explicit non-zero mode id is used as given; a requester without one gets the id
			// of the mode named "Web Form"; other user types are left without MODEID.
			if(modeID != null && !modeID.equals("") && !modeID.equals("0"))
			{
				woRow.set("MODEID",new Long(modeID));
			}
			else{
				if(utype.equals("Requester"))
					woRow.set("MODEID",  getModeID("Web Form"));
			}
			// SHOWWSOFREQINSS controls whether requesters may only link CIs associated with them;
			// the cached value is cast to Boolean, so a missing setting fails here.
			boolean defaultConfigVal = ((Boolean) HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS")).booleanValue();
			//check and allow the operation based on selected CI and requester ID
			if(f.getSelectedCIs()!= null && !"".equals(f.getSelectedCIs()) && !"-1".equals(f.getSelectedCIs())){
				selectedCIs = (f.getSelectedCIs()).split(",");
			}
			Long[] newCIs = null;
			// Example: selected "5,7,9" with associated CIs {5, 9} leaves ciList [5, 9], so CIID
			// becomes 5 and both are mapped to the request.
			if(selectedCIs != null && selectedCIs.length > 0){
				ArrayList<Long> ciList = new ArrayList<Long>();
				Long[] lciIDs = new Long[selectedCIs.length]; 
				for(int i=0; i<selectedCIs.length;i++){
					lciIDs[i] = new Long(selectedCIs[i]);
					ciList.add(lciIDs[i]);
				}
				logger.log(Level.FINE, "UserType = {0} defCfgVal = {1} selectedCI = {2}", new Object[]{utype, defaultConfigVal, ciList});
				LinkedHashMap<Long, String> associatedCIs = new LinkedHashMap<Long, String>();
				// A requester's CIs come from the on-behalf-of user when one is given, otherwise
				// from the acting user.
				if(utype.equals("Requester") && defaultConfigVal){
					if(oboID != null && !"".equals(oboID)){
						associatedCIs = HdCMDBUtil.getInstance().getAssetCIsByUser(new Long(oboID));
					}else {
						associatedCIs = HdCMDBUtil.getInstance().getAssetCIsByUser(userID);
					}
				}else if(utype.equals("Technician")){
					associatedCIs = AssetUtil.getInstance().getAllAssetListForUser(userID, lciIDs);
				}
				// Only the requester case with the setting on and the technician case are
				// filtered; every other user type keeps all selected CIs.
				if((utype.equals("Requester") && defaultConfigVal) || utype.equals("Technician")){
					for(int i=0; i<lciIDs.length; i++){
						if(!associatedCIs.containsKey(lciIDs[i])){
							//if the selected CI for linking the request is not associated to the user then remove it.
							ciList.remove(lciIDs[i]);
						}
					}
				}
				logger.log(Level.FINE, "Inside req CI check and associatedCIs is {0} and selected CIs at end is {1}", new Object[]{associatedCIs, ciList});
				
				// The first remaining CI fills WorkOrder.CIID and the whole list goes to the
				// mapping helper; if every CI was filtered out, no CI is linked.
				if(ciList.size() > 0){
					newCIs= ciList.toArray(new Long[ciList.size()]);
					woRow.set("CIID",newCIs[0]);
					WorkOrderToCIUtil.getInstance().updateWorkOrderToCIMapping(newCIs, woRow, woDO);
				}
			}else{
				logger.log(Level.FINE,"There is no CI(s) selected for associating to request");
			}
			// Catalog requests record the service and the catalog flag on the WorkOrder row.
			if(f.getRequestServiceId() != null && !f.getRequestServiceId().equals(0L)) {
				woRow.set("IS_CATALOG_TEMPLATE",isCatalogTemplate);
		        woRow.set("SERVICEID",f.getRequestServiceId());
			}

            // An incident service is written after the catalog service, so when both are set
            // SERVICEID ends up as the incident service.
            if(f.getIncidentService() != null && !"".equals(f.getIncidentService()) && !"0".equals(f.getIncidentService())) {
		    	woRow.set("SERVICEID",new Long(f.getIncidentService()));
            }
		
			wosRow.set("CATEGORYID",categoryID);
			wosRow.set("SUBCATEGORYID",subCategoryID);
			wosRow.set("ITEMID",itemID);
			wosRow.set("PRIORITYID",priorityID);
			
			// A technician not associated with the site is dropped before assignment; site "0" is
			// passed as null to the association check.
			if(technician != null){
				Long siteIdTemp = "0".equals(siteID)?null:new Long(siteID);
				boolean isTechAssociatedToSite = HdServiceDeskUtil.getInstance().isTechAssociatedtoSite(new Long(technician), siteIdTemp);
				if(!isTechAssociatedToSite){
					technician = null; //if the technician is not associated to the site, unassign technician
				}
			}
			// Four cases: group and technician set owner, assigned time and a queue row;
			// technician only sets owner and time; group only adds a queue row; neither leaves the
			// request unassigned.
			if(groupID != null && technician != null)
			{
				wosRow.set("OWNERID",new Long(technician));
				wosRow.set("ASSIGNEDTIME",new Long(createdTime));
				Row qRow = new Row("WorkOrder_Queue");
				qRow.set("WORKORDERID",woRow.get("WORKORDERID"));
				qRow.set("QUEUEID",groupID);
				qRow.set("CREATEDTIME",Long.valueOf(System.currentTimeMillis()));
				woDO.addRow(qRow);
			}
			else if(groupID == null && technician != null)
			{
				wosRow.set("OWNERID",new Long(technician));			
				wosRow.set("ASSIGNEDTIME",new Long(createdTime));
			}
			else if(groupID != null && technician == null)
			{
				Row qRow = new Row("WorkOrder_Queue");
				qRow.set("WORKORDERID",woRow.get("WORKORDERID"));
				qRow.set("QUEUEID",groupID);
				qRow.set("CREATEDTIME",Long.valueOf(System.currentTimeMillis()));
				woDO.addRow(qRow);
			}
		
			// Each optional state column is written only when an id was parsed from the form, so
			// an absent value leaves the column unset.
			if(levelID != null && !levelID.equals(0)){
				wosRow.set("LEVELID",levelID);
			}
			if(urgencyID != null && !urgencyID.equals(0)){
				wosRow.set("URGENCYID",urgencyID);
			}
			if(requestTypeID != null && !requestTypeID.equals(0)){
				wosRow.set("REQUESTTYPEID",requestTypeID);
			}
			if(impactID != null && !impactID.equals(0)){
				wosRow.set("IMPACTID",impactID);
			}
			// Impact details consisting only of whitespace are not stored.
			if(impactDetails != null && !impactDetails.trim().equals("")) {
				wosRow.set("IMPACTDETAILS",impactDetails);
			}
			// "0" and "-1" both mean no site, so SITEID is left empty for them.
			if(siteID != null && !siteID.equals("0") && !siteID.equals("-1")) {
		    		woRow.set("SITEID",new Long(siteID));
			}

			// A missing, "0" or empty template falls back to the default template id, so
			// TEMPLATEID is always set.
			if(requestTemplate == null || requestTemplate.equals(STRING_ZERO) || requestTemplate.equals(STRING_EMPTY))
			{
				requestTemplate = WOTemplateUtil.getInstance().getDefaultTemplateID().toString();
			}
			woRow.set("TEMPLATEID",new Long(requestTemplate));		
			// userID is already non-null after the first check in this method, so the system user
			// fallback applies only if getUserId itself returned null.
			Long createdById = userID;
			if(createdById == null){
				createdById = HdServiceDeskUtil.getInstance().getSystemUser();
			}
			woRow.set("CREATEDBYID",createdById);		
			// reqID is a numeric string here because it came from checkForUser or from userID.
			woRow.set("REQUESTERID",new Long(reqID));
			if(oboID != null && !"".equals(oboID)){
				woRow.set("OBOID", new Long(oboID));
			}
			woRow.set("CREATEDTIME",new Long(createdTime));		
			woRow.set("TITLE",title);
			// A null description becomes empty so the text helpers below always get a string.
			if(description == null){
				description = "";
			}
			woDesc.set("ATTACHMENTID",attachmentid);		
			String woDescription = description;
			// Without an attachment the description is cleaned of MS HTML comments and then
			// adjusted by getModifiedDescription before storing; with an attachment it is stored
			// unchanged.
			if (attachmentid == null)
			{
				woDescription = StringUtil.getInstance().removeMSHtmlComment(description);
				woDescription = ProblemAndChangeUtil.getInstance().getModifiedDescription(woDescription);
			}
			woDesc.set("FULLDESCRIPTION",woDescription);
			// FULLDESCRIPTION keeps the whole text, while WorkOrder.DESCRIPTION gets an
			// HTML-stripped version trimmed to 500 characters for short displays.
			if(woDescription != null)
			{
				woDescription = StringUtil.getInstance().getUnHTMLTrimmedString(woDescription,500);
			}
			woRow.set("DESCRIPTION",woDescription);
			
			// The requester's department, when one exists, is copied onto the request.
			Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(new Long(reqID));
			if(deptID != null) {
				woRow.set("DEPTID",deptID);		
			}
            
			// The WorkOrder row is added before the child rows read its WORKORDERID, so they all
			// carry the same value.
			woDO.addRow(woRow);
			woDesc.set("WORKORDERID",woRow.get("WORKORDERID"));
		
			woDO.addRow(woDesc);
			wosRow.set("WORKORDERID",woRow.get("WORKORDERID"));		

			// The CC list is de-duplicated on commas before being stored; "0" and empty mean no
			// CC.
			if(emailCC!=null && !emailCC.equals("0") && !emailCC.equals(""))
			{
				emailCC=StringUtil.getInstance().removeDuplicateString(emailCC,",");
				logger.log(Level.FINE, "Adding the Email CC value "+ emailCC +"  in WO DO.");
				wosRow.set("EMAIL_CC",emailCC);		
			}
            
			// A status that is not pending marks the request completed, which decides whether the
			// editor is flagged as editing.
			if(status != null){
				isCompletedRequest = !(HdServiceDeskUtil.getInstance().getIsPending(new Long(status)));
			}

			// EDITING_STATUS 1 is set only for a request that stays pending; a completed request
			// keeps the editor id without the flag.
			if(editor!=null && !editor.equals("0") && !editor.equals(""))
			{
				wosRow.set("EDITORID",new Long(editor));
				if(!isCompletedRequest){
					wosRow.set("EDITING_STATUS", 1);
				}
			}
            
			woDO.addRow(wosRow);

			//Adding WorkOrder_Threaded row.
			Row woThdRow = new Row("WorkOrder_Threaded");
			// A new request is its own thread head, so THD_WOID and WORKORDERID hold the same id.
			woThdRow.set("THD_WOID",woRow.get("WORKORDERID"));
			woThdRow.set("WORKORDERID",woRow.get("WORKORDERID"));
			woDO.addRow(woThdRow);
		 
			// Catalog requests get UDF rows for the service's own table, then
			// ServiceCatalog_Fields, and then the general WorkOrder_Fields UDFs when any are
			// defined; normal requests get only the WorkOrder_Fields UDFs.
			if(isCatalogTemplate){
		            String serviceTableName=ServiceCatalogUtil.getInstance().getServiceTable(serviceID);
				Vector sudfVector = HdServiceDeskUtil.getInstance().getUserDefinedFields(serviceTableName);
				woDO = ServiceDeskUtil.getInstance().insertUDFProps2Call(f,woDO,woRow.get("WORKORDERID"),sudfVector,serviceTableName,"WORKORDERID",true, false);
				woDO = HdServiceDeskUtil.getInstance().updateUDFInformation(f,woDO,woRow.get("WORKORDERID"),"ServiceCatalog_Fields",Boolean.TRUE);
					
				if (udfVector.size() > 0) {
					woDO = ServiceDeskUtil.getInstance().insertUDFProps2Call(f,woDO,woRow.get("WORKORDERID"),udfVector,"WorkOrder_Fields","WORKORDERID",true, false);	
				}
			}
			else{
			        logger.log(Level.FINE, "udfVector : {0}", udfVector);
				if (udfVector.size() > 0) {
					woDO = ServiceDeskUtil.getInstance().insertUDFProps2Call(f,woDO,woRow.get("WORKORDERID"),udfVector,"WorkOrder_Fields","WORKORDERID",true, false);	
				}
			}

			String callbackURL = f.getCallbackURL();

			// A callback row is added only for a real URL; null, empty and the text "null" in any
			// case are skipped.
			if(callbackURL != null && !callbackURL.equals("") && !callbackURL.equalsIgnoreCase("null"))
			{
					Row woCallback = new Row("WORKORDER_CALLBACK");
					woCallback.set("WORKORDERID",woRow.get("WORKORDERID"));
					woCallback.set("CALLBACKURL",callbackURL);
					woDO.addRow(woCallback);

			}
			
			return woDO;				
		}
		catch(Exception e) {
			// Any failure is logged and rethrown, so the caller receives no partly built
			// DataObject.
			logger.log(Level.SEVERE,"Exception while adding the reuqest..",e);
			throw e;
		}
    }
    /**
     * Finishes a request built by constructRequestDO: normalises times and status, applies
     * business rules, priority matrix, SLA, hold, category and backup technician and auto
     * assignment, writes the rows, adds attachments and history, sends notifications, adds a
     * default resolution, performs any requested close, resolve or complete, and creates template
     * tasks; returns the written DataObject.
     */
    public DataObject addDOForRequest(WorkOrderForm f,HttpServletRequest request,DataObject woDO,boolean isForAPI,Long requesterId)throws Exception 
    {
    
	try {
		logger.log(Level.INFO,"Inside WorkOrderOperationUtil.applyRequestRules() ........... ");
		// Null inputs return null without writing anything.
		if(woDO == null || f == null){
			return null;
		}
		Long woID = null;
		// This createdTime is the current time, not the form's created time; it is used for
		// assigned times, history and completed time clamps below.
		long createdTime = System.currentTimeMillis();
		String utype = HdServiceDeskUtil.getInstance().getUserType();
		// requesterId is recorded as the operation owner in the CREATE history and used for
		// resolve and complete actions.
		if(requesterId == null){
			requesterId = ServiceDeskUtil.getInstance().getUserId();
		}
		
		Boolean toCloseRequest = false;
		Boolean isRequestResolved = false;
                Boolean notifyRequestResolved = false;
		Boolean isCompletedRequest = false;
		long completedTime = 0;
		long timeSpentOnReq = 0;
		long respondedTime = 0;
		long resolvedTime = 0;
		String completedStatus = "";
		String status=f.getStatus();
		f.getStatus();
		boolean isPending = true;
		Row woRow = woDO.getRow("WorkOrder");
		Row wosRow = woDO.getRow("WorkOrderStates");
		
		//populate all time related fields into WorkOrder table.
		if(f.getCompletedTime()!= null && !"".equalsIgnoreCase(f.getCompletedTime())){
			// Completed and resolved times from the form must parse as longs; empty strings leave
			// them at 0.
			completedTime = new Long(f.getCompletedTime());
		}
		if(f.getResolvedTime()!= null && !"".equalsIgnoreCase(f.getResolvedTime())){
			resolvedTime = new Long(f.getResolvedTime());
		}
		// Example: form created time 1000 and completed time 500 gives a completed time before
		// creation, so completedTime is replaced with the current time.
		if(f.getCreatedTime() != null && completedTime != 0L && new Long(f.getCreatedTime()) > completedTime){
			//for back dated request, the completed time should always be greater than creation time
			completedTime = createdTime;
		}
		// Resolved time is clamped between creation and completion: resolved 900 with completed
		// 800 becomes 800, and with no completed time, resolved 900 before created 1000 becomes
		// 1000.
		if(f.getCreatedTime() != null && resolvedTime != 0L && completedTime !=0L && resolvedTime > completedTime){
			resolvedTime = completedTime;
		}
		else if(f.getCreatedTime() != null && resolvedTime != 0L && new Long(f.getCreatedTime()) > resolvedTime){
			resolvedTime = new Long(f.getCreatedTime());
		}
		
	   	// The checks only exclude negative values, so a 0 default is also written into both
	   	// columns.
	   	if(completedTime >= 0){
			woRow.set("COMPLETEDTIME",new Long(completedTime));
		}
		if(resolvedTime >= 0){
			woRow.set("RESOLVEDTIME",new Long(resolvedTime));
		}
		// A new request starts with zero time spent and no response time.
		woRow.set("TIMESPENTONREQ",new Long(timeSpentOnReq));	
		woRow.set("RESPONDEDTIME",new Long(respondedTime));
		woDO.updateRow(woRow);
		// Check if the status is a completed status or not if it is not completed then it is either a pending status or resolved. 
		if(status != null){{
			logger.log(Level.FINE, " status is : "+status);
			try
			{
				// A failed pending lookup is logged and the request is treated as pending.
				isPending = HdServiceDeskUtil.getInstance().getIsPending(new Long(status));	
				if(!isPending) { //if the status is completed the isPending will be false
					completedTime = createdTime; 
					timeSpentOnReq = 0;
					isCompletedRequest=true;
					completedStatus = status;
				
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, " Exception while trying to get isPending state for status ",e);
			}
		}
			
		}
		// Closed and Resolved are only flagged here and a completed status only logged; just a
		// pending, non-closed, non-resolved status is written to STATUSID, because the other
		// transitions are done after the request is saved.
		if(status != null && !status.equals(""))
		{
			if(status.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed").toString()))
			{
				toCloseRequest = true;
			}
			else if(status.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved").toString()))
			{
				isRequestResolved = true;
			}
			else if(!isCompletedRequest)
			{
				completedStatus = status;
				wosRow.set("STATUSID",new Long(status));		
			}
			else {
				logger.log(Level.FINE, "Request is put in a completed state");
			}
		}
		// Pushes the status change into the DataObject before rules read it.
		woDO.updateRow(wosRow);
		
		// Rows are fetched again from woDO so the values below come from the DataObject the rules
		// will act on.
		woRow = woDO.getRow("WorkOrder");
		wosRow = woDO.getRow("WorkOrderStates");
		
		Long createdById = (Long)woRow.get("CREATEDBYID");
		
		String reqID = String.valueOf((Long) woRow.get("REQUESTERID"));
		String oboID = null;
		if(woRow.get("OBOID") != null){
			oboID = String.valueOf((Long)woRow.get("OBOID"));
		}
		String requestTemplate = String.valueOf((Long)woRow.get("TEMPLATEID"));
		String resolution = f.getResolution();
		String quickReq  = f.getQuickReq();//indicates the quick add request

		Long technician = (Long)wosRow.get("OWNERID");

		// The catalog flag is read as a Boolean object and unboxed below, so it must be present on
		// the WorkOrder row.
		Boolean isCatalogTemplate = (Boolean)woDO.getFirstValue("WorkOrder","IS_CATALOG_TEMPLATE");

		//Applying the business rules and priority matrix to the new woDO.
		Hashtable ruleNotificationList = null;
		// Business rules may change status, category, group, technician or template; the returned
		// notification list is sent later by checkAndSendBRNotification, once the request id
		// exists.
		ruleNotificationList = woUtil.applyBusinessRule(woDO);
		
		woUtil.applyPriorityMatrix(woDO);

		// Template default values are filled only for quick add and API requests.
		if((quickReq != null) || isForAPI){
			woUtil.applyRequestDefaultValues(woDO,requestTemplate);
		}
		
		//If business rules have changed the status, the new value is in the WorkOrderStates row.
		Row tempWosRow = woDO.getRow("WorkOrderStates");
		// The status is read again after rules ran, so a rule that sets Closed or Resolved drives
		// the close or resolve step later; a rule-set Resolved also sets notifyRequestResolved.
		Long tempStatus = (Long)tempWosRow.get("STATUSID");
		if(tempStatus != null) {
			logger.log(Level.FINE, "Status after business rule is applied : "+tempStatus);
			status = tempStatus.toString();
			if(status.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed").toString())) {toCloseRequest = true;}
			else if(status.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved").toString())) 
                        {
                            isRequestResolved = true;
                            notifyRequestResolved = true;
                        }
		}
		
		// getSLAID is called on the DataObject after rules and priority matrix have settled the
		// fields.
		woUtil.getSLAID(woDO);
		
		//put the request on hold if its status stops the clock
		if(status != null && (HdServiceDeskUtil.getInstance().getStatusStopClock(new Long(status))) && (!isRequestResolved)) {
			// A status whose clock is stopped puts the request on hold right away, except when it
			// is being resolved.
			WorkOrderUtil.getInstance().requestHoldOperation(woDO,"hold",request,status);
		}
        //refetch the woRow and wosRow to get the updated value from rule and status status
		Row wosRowNew = woDO.getFirstRow("WorkOrderStates");
		// The owner is read after rules and hold, so a technician assigned by a rule counts as
		// assigned.
		Long ownerID = (Long)wosRowNew.get("OWNERID");		
		boolean techAssigned =false; // indicates tech assigned via btm
		if(ownerID != null) 		  {techAssigned =true;}	
		
		//assign the category specific technician, if category changed by BRool, but this must override all BRule assignment, if any
		if(wosRowNew.get("CATEGORYID") != null)
		{			
			// For catalog services with "assign technician if approved" on, the category owner
			// stays null so no one is assigned before approval.
			Long cat_ownerID = null;
			if(isCatalogTemplate) {
				if(!ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(new Long(requestTemplate),new Long(reqID))) {
					cat_ownerID = DBUtilities.getInstance().getOwnerForCategory((Long)wosRowNew.get("CATEGORYID"));
				}
			}else {
				cat_ownerID = DBUtilities.getInstance().getOwnerForCategory((Long)wosRowNew.get("CATEGORYID"));
			}
			// if the tech is in the queue assign
			// if tech not in the queue.. leave it(BRule assigned group). No check is req if there is no queue assignment
			// must be from BRule, given by BRule override Cat
			if(!woDO.containsTable("WorkOrder_Queue"))
			{
				// Without a queue row, the category owner is used only when no rule already set an
				// owner.
				if(ownerID == null)
					ownerID = cat_ownerID;	
			}
			// check for category assignment ends here
			
			// case2  get tech from BRule, and suitable group is in BRule, But tech is not in that group; The Cat might have the same group and 
			// related tech
			else if (woDO.containsTable("WorkOrder_Queue"))	
			{
				// With a queue row, the category owner replaces the current owner only if that
				// technician belongs to the queue.
				Row wo_queue_row =woDO.getFirstRow("WorkOrder_Queue");
				Long queue_id =(Long) wo_queue_row.get("QUEUEID");
				boolean isTechInGroup = WorkOrderUtil.getInstance().checkQueueTech(queue_id,cat_ownerID);
				if(isTechInGroup)
					ownerID =cat_ownerID;
			}
			/////case2 ends here		
			HashMap siteTechMap = (HashMap)HdServiceDeskUtil.getInstance().getSiteTechnicianAsTree((Long)woRow.get("SITEID"),Boolean.FALSE);
			if(siteTechMap.containsKey(ownerID)) {
		    	wosRowNew.set("OWNERID",ownerID);
        	}
			wosRowNew.set("ASSIGNEDTIME",new Long(createdTime));
			techAssigned =true;
		}
		
		Row woRowNew = woDO.getFirstRow("WorkOrder");
		Long duebytime = (Long)woRowNew.get("DUEBYTIME");
		// A backup technician is considered only with an owner and a real due-by time; -1 and null
		// both mean no due-by time.
		if(ownerID != null && duebytime != null && duebytime != -1)
		{
			// The site check below only runs when getBackupTechnician returns an id, so a null
			// result leaves techSiteAssoc false and takes the unassign branch.
			Long newOwnerID = woUtil.getBackupTechnician(duebytime,ownerID);
			Boolean techSiteAssoc = false;
			Hashtable queueHash = null;
			Long siteID	= (Long)woRow.get("SITEID");
			Row qRow = woDO.getRow("WorkOrder_Queue");
			if(newOwnerID != null)
			{
				if(qRow != null) 	{queueHash = QueueUtil.getInstance().getQueuesOfTech(newOwnerID);}
				techSiteAssoc= HdServiceDeskUtil.getInstance().isTechAssociatedtoSite(newOwnerID,siteID);
			}

			// A request without a site is checked against site 0 in the group tests below.
			if(siteID == null)
				siteID =0L;
			
			// the backup technician is assigned only if associated to the site
			if(techSiteAssoc){
				// The backup technician replaces the owner only when associated with the request's
				// site.
				wosRowNew.set("OWNERID",newOwnerID);		
				wosRowNew.set("ASSIGNEDTIME", new Long(createdTime));
				ownerID = newOwnerID;
				logger.log(Level.FINE, "The BackupTechnician is assigned as "+(newOwnerID.toString()));
				if(qRow != null)// to check if the new owner belongs to the  WO group.
				{	
					Long groupID = (Long)qRow.get("QUEUEID");
					// The queue row is deleted when the new owner is not in that queue or the
					// queue does not belong to the site, so owner and group stay consistent.
					if(!queueHash.containsKey(groupID) || (!HdServiceDeskUtil.getInstance().testGroupInSite(groupID,siteID))) 
					{
						woDO.deleteRows("WorkOrder_Queue",(Criteria) null);
						logger.log(Level.FINE, "The group setting for WO is dropped for GroupID: "+(groupID.toString()));
					}
				}
				
			}else{
				// When no site-associated technician results, the owner is cleared with assigned
				// time 0, and the queue is kept only if it belongs to the site.
				wosRowNew.set("OWNERID",null);		
				wosRowNew.set("ASSIGNEDTIME", Long.valueOf(0));
				ownerID = null;
				logger.log(Level.FINE, "The BackupTechnician is assigned as : "+null);
				if(qRow != null)// to check if the group belongs to the site.
				{
					Long groupID = (Long)qRow.get("QUEUEID");
					if(!HdServiceDeskUtil.getInstance().testGroupInSite(groupID,siteID)) {
						woDO.deleteRows("WorkOrder_Queue",(Criteria) null);
					}
				}
			}
		}
		// A request to be closed, resolved or completed is first saved as Open when no status is
		// set, because those transitions run on the saved request below.
		if( ((status != null && status.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed").toString())) || isCompletedRequest || isRequestResolved) && (wosRowNew.get("STATUSID") == null)) //to add request and close/resolve in single operation in template creation
		{
			wosRowNew.set("STATUSID",HdServiceDeskUtil.getInstance().getStatusID("Open"));
		}

        //quickaddrequest:escape the column values for the non-template added requests.
		// so dont escape the inserted values when it is created from a template.

		ArrayList escapeList = new ArrayList();
		
		// Requests not created through quick add get their description columns escaped by
		// ResourcesUtil; quick add (template) values are stored without escaping.
		if(quickReq == null) {
			escapeList.add("WorkOrder.DESCRIPTION");
			escapeList.add("WorkOrderToDescription.FULLDESCRIPTION");
		}
		
		boolean assignTechAfterApproval = false;
		boolean isOwnerRemoved = false;
		boolean isTechAssignedByTAA = false;//to check if technician is assigned by Technician Auto Assign 
		
		// Normal requests always go through technician auto assign on "ADD"; service requests
		// branch on the catalog settings.
		if(!isCatalogTemplate){//Request case
			isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO,"ADD");
		}
		else{ //Service request case
			// With "assign technician if approved", any owner assigned so far is removed and
			// notification waits for approval.
			assignTechAfterApproval = ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(new Long(requestTemplate),new Long(reqID));//Check if 'Assign Tech if Approved' is YES for the service
			if(assignTechAfterApproval){
				if(techAssigned){
					isOwnerRemoved = true;
					wosRowNew.set("OWNERID",null);		
					wosRowNew.set("ASSIGNEDTIME",null);
				}
			}else{	
				// When auto assign is not applied to service requests, an existing owner still
				// updates the round robin last-assigned record if that model is active.
				if(TechAutoAssignUtil.getInstance().isTAAEnabledForServiceRequests()){//check and apply 'Technician Autoassign' for service request
					isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO,"ADD");
				}
				else if (ownerID !=null)
				{
					 boolean isTAAEnabled = TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled();
					 String taaModel = TechAutoAssignUtil.getInstance().getTAAModel();
					 logger.log(Level.FINE, "isTAAEnabled is: {0},taaModel is :{1}", new Object[]{isTAAEnabled, taaModel});
					 if(isTAAEnabled) {
						 if(taaModel.equals("Round Robin"))
						 {
							 TechAutoAssignUtil.getInstance().checkAndUpdateLAT(ownerID);
						 }
						 
					 }

				}
			}

		}
		// Auto assign may have written a new owner, so the owner is read back from the DataObject.
		Long newOwnerID = (Long)woDO.getFirstValue("WorkOrderStates","OWNERID");
		logger.log(Level.FINE, "The new Owner ID is :: {0} and the oldownerid is:: {1}", new Object[]{newOwnerID, ownerID});
		if(isTechAssignedByTAA){
			ownerID = newOwnerID;
		}
		// An owner removed for approval means the history should not record an auto assignment.
		if(isOwnerRemoved){
			isTechAssignedByTAA = false;
		}
		if(ownerID != null) 		  {techAssigned =true;}
			

		// Rows are written here; the returned DataObject carries the stored values, and
		// WORKORDERID is read from the WorkOrder row afterwards.
		woDO = ResourcesUtil.getInstance().add(woDO,escapeList);
		woID = (Long) woRow.get("WORKORDERID");

		//add attachments

		if(request != null) {			
			logger.log(Level.FINE, "file attach "+request.getParameter("attach"));
			// Each attach value pairs with the attSize value at the same index; for files a.txt
			// and b.png with sizes 10 and 20 the helper gets "a.txt,b.png," and "10,20,".
			if(request.getParameter("attach") != null)
			{
				String[] attachments = request.getParameterValues("attach");
				String[] attachSize = request.getParameterValues("attSize");                                                                                             
				logger.log(Level.FINE, "attachments : "+attachments+"  "+attachments.length);
				logger.log(Level.FINE, "attachSize : "+attachSize+"  "+attachSize.length);

				String atts = "";
				String sizes= "";
				String desc = "";
				for(int i=0; i<attachments.length; i++) {
					logger.log(Level.FINE, " "+attachments[i]+" "+attachSize[i]);
					atts = atts + attachments[i]+",";
					sizes = sizes+	attachSize[i]+",";
				}
				logger.log(Level.FINE, "file attachments : "+atts);
				AttachmentUtil.getInstance().addAttachments(atts,sizes,"Request",HdServiceDeskUtil.getInstance().getUserId(),woID,System.currentTimeMillis());
				HdAttachmentUtil.getInstance().updateWOAttachments(woID);	
			}	
			// Inline image references in the description are rewritten using the new request id,
			// after the row has been written.
			Row descRow = woDO.getRow("WorkOrderToDescription");
			//The description will contain the inline image url since attachment adding is yet to happen.
			String desc = ServiceDeskUtil.getInstance().updateImageURLInData((String) descRow.get("FULLDESCRIPTION"), woID , 
                                request.getParameterValues("INLINEIMAGES"),  request.getParameter("MOD_IND"),  (String) null, request.getRealPath("/"));
			Long attachmentid = (Long)descRow.get("ATTACHMENTID");	
			Boolean addDescAttachment = false;
			// A description at or over the size limit is stored trimmed to that size; the full
			// text is moved into an attachment only when the row has no attachment yet.
			int descsize = (int)ServiceDeskUtil.getInstance().getDescriptionSize();
			if(desc.length() < descsize)
			{
				descRow.set("FULLDESCRIPTION",desc);
			}
			else
							{
				descRow.set("FULLDESCRIPTION",StringUtil.getInstance().getUnHTMLTrimmedString(desc,descsize));
				if(attachmentid == null)	
					addDescAttachment = true;
				else descRow.set("ATTACHMENTID",attachmentid);
			}
			woDO.updateRow(descRow);
			if(addDescAttachment) {
				WorkOrderUtil.getInstance().moveRequestDescriptionAsAttachment(desc,woDO);
			}		
		}
		// A second write stores the changed description and other updates, with the same escape
		// list as the first write.
		DataObject resultDO = ResourcesUtil.getInstance().update(woDO,escapeList);//pass escape list also.
		logger.log(Level.FINE, "result do after new workorder is "+resultDO);
		
		// The CREATE history row is owned by requesterId and timed with this method's createdTime.
		Row historyRow = new Row("WorkOrderHistory");
		historyRow.set("WORKORDERID",woDO.getFirstRow("WorkOrder").get("WORKORDERID"));
		historyRow.set("OPERATIONOWNERID",requesterId);
		historyRow.set("OPERATION","CREATE");
		historyRow.set("OPERATIONTIME",new Long(createdTime));
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		historyDO.addRow(historyRow);
		// An on-behalf-of user adds an ONBEHALFOF history row.
		if(oboID != null && !"".equals(oboID.trim())){
			Row historyOBORow = woUtil.createHistoryRow((Long)woDO.getFirstRow("WorkOrder").get("WORKORDERID"), new Long(oboID), "ONBEHALFOF");
			historyDO.addRow(historyOBORow);
		}
		// An auto assignment is recorded as a TECHAUTOASSIGN diff linked to the CREATE history row
		// through its HISTORYID.
		if(isTechAssignedByTAA){
			Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
			woHistoryDiffRow.set("COLUMNNAME", "TECHAUTOASSIGN");
			woHistoryDiffRow.set("CURRENT_VALUE", "YES");
			historyDO.addRow(woHistoryDiffRow);
			historyDO.set("WorkOrderHistoryDiff","HISTORYID",historyRow.get("HISTORYID"));
		}
		ResourcesUtil.getInstance().add(historyDO);
	
		// notify the assigned technician and the requester
		if(ownerID != null && !assignTechAfterApproval)              
		{
			// Technician and requester assignment notices go out only when an owner exists and
			// assignment is not waiting on approval.
			woUtil.notifyOnRequest(woID,ownerID,"Technician",resultDO);	
			woUtil.notifyOnRequest(woID,(Long)woRow.get("REQUESTERID"),"RequestAssignReqrNotify",resultDO);
		}

		//send queue notification
		if(woDO != null && woDO.containsTable("WorkOrder_Queue")){
			try{
				// A queue notification failure does not fail the add: it is logged and recorded in
				// the error log, and an error-log failure is itself only logged.
				QueueUtil.getInstance().checkAndSendQNotification(woID);
			} catch(Exception ex){
				// Without a servlet request the logged message is empty, since the text comes from
				// the request's resource bundle.
				String msg = "";
				if(request != null){
					msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.systemerrorlog.notifiaction.failed.exception");
				}
				logger.log(Level.SEVERE, msg, ex);
				try {
					HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", msg, "");
				} catch (Exception se) {
					logger.log(Level.SEVERE, "Exception while trying to log error, that occured when trying to send notification to group members, when a new request is added to the group.", se);
				}
			}
		}
			
		// operationState is set to success only once the request has been stored and the main
		// notices sent.
		if(request!=null) request.setAttribute("operationState","success");
		// Clearing requester fields keeps a reused form from carrying this requester into the next
		// request.
		f.setReqID(null);
		f.setReqName(null);
		logger.log(Level.INFO," WorkOrder added successfully "+wosRow.get("WORKORDERID"));

		// The requester, and any on-behalf-of user, receive acknowledgements regardless of
		// assignment.
		woUtil.notifyOnRequest(woID,(Long)woRow.get("REQUESTERID"),"RequesterAck",resultDO);
		if(woRow.get("OBOID") != null) {
		woUtil.notifyOnRequest(woID,(Long)woRow.get("OBOID"),"RequesterAck",resultDO);
		}
	
		woUtil.notifyOnRequest(woID,(Long)woRow.get("REQUESTERID"),"EmailCCUsers_NewRequest",resultDO);
		//Adding IM Notification
		woUtil.notifyOnRequest(woID,null, "TechIntimation",resultDO);

		// Notifications collected when business rules ran are sent now that the request id exists.
		woUtil.checkAndSendBRNotification(ruleNotificationList,woID);
		// Runs the actions configured for the "Add" event on the written DataObject.
		WorkOrderUtil.getInstance().invokeActionExecutor(woDO,null,"Add");

		//Adding the default resolution to the request if applicable.
		Long userID = null;
		// A requester's request takes the resolution from its template, entered as the system
		// user, in place of any form value.
		if(utype.equalsIgnoreCase("Requester")){
			//getting resolution from template if exists
			Criteria cr = new Criteria(Column.getColumn("RequestTemplate_Fields","TEMPLATEID"),Long.parseLong(requestTemplate) ,0);
			// Template rows are read by TEMPLATEID; when none exists the form resolution stays as
			// it was.
			DataObject resDO = (DataObject) DataAccessUtil.getInstance().get("RequestTemplate_Fields",cr);
			if(resDO.containsTable("RequestTemplate_Fields")){
				resolution = (String) resDO.getFirstValue("RequestTemplate_Fields","RESOLUTION");
				userID = HdServiceDeskUtil.getInstance().getSystemUser();
			}	
		}
                // A non-empty resolution is entered as the technician for technician logins; for
                // other user types userID is the system user when set above, else null.
                if(resolution != null && !StringUtil.getInstance().isHtmlAreaEmpty(resolution)){
                    if(utype.equalsIgnoreCase("Technician"))
			userID = HdServiceDeskUtil.getInstance().getUserId();
			WorkOrderUtil.getInstance().enterResolution(woID,resolution,userID);
                }
               
                // Close, resolve and complete each require checkClosability to pass; fields it
                // lists in notFilled are reported when it fails.
                if(toCloseRequest || isRequestResolved || isCompletedRequest){
                    Boolean reqClosed = false;
                    Boolean reqResolved = false;
                    ArrayList notFilled = new ArrayList();
                    Boolean canClose = WorkOrderUtil.getInstance().checkClosability((woID).toString(),notFilled);
                    if(canClose) {
			            // The configured scheme is the fallback link scheme when there is no
			            // servlet request.
			            String protocol = ServiceDeskUtil.getInstance().getScheme();
                        if(toCloseRequest) {
                            try {

                                // Optional close fields come from request parameters; any
                                // exception while reading them is ignored, leaving closeParams
                                // partly filled or empty.
                                Hashtable closeParams = new Hashtable();
                                try{
		    	            		if(request.getParameter("closureCode") != null) closeParams.put("CLOSURECODE",  request.getParameter("closureCode"));
		    	            		if(request.getParameter("closeComment") != null) closeParams.put("CLOSECOMMENT",  request.getParameter("closeComment"));
					    			if(request.getParameter("closeAccepted") != null) closeParams.put("CLOSEACCEPTED",  request.getParameter("closeAccepted"));
					    			if(request.getParameter("requestclosurecomment") != null) closeParams.put("CLOSURECOMMENT",request.getParameter("requestclosurecomment"));
                                } catch(Exception e) {
                                }
				    			// The request's own scheme is used when a servlet request exists.
				    			String reqScheme = "";
				    			if (request == null){
   				     				reqScheme = protocol;
                                }
                                else{
                                    reqScheme = request.getScheme(); 
                                }
                                reqClosed = WorkOrderUtil.getInstance().closeRequest((woID).toString(),ServiceDeskUtil.getInstance().getUserId(),reqScheme, closeParams);
                                if(request != null){
                                    HdServiceDeskUtil.addSuccessMessageToSession(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.closesuccessmsg"));
                                }
                            }
                            catch(Exception ce) {
		        	            boolean isNotificationTrace = false;
                                if(request != null){
                                    HdServiceDeskUtil.addFailureMessageToSession(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.closefailuremsg"), isNotificationTrace);
                                }
		    	            }
                        }else if(isRequestResolved) {
                            try {
                                // Resolving uses requesterId as the acting user, with the
                                // configured scheme.
                                reqResolved = WorkOrderUtil.getInstance().resolveRequest((woID).toString(),requesterId,protocol);
                                if(request != null){
                                    HdServiceDeskUtil.addSuccessMessageToSession(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.viewrequest.resolved.success"));
                                }
                            }
                            catch(Exception re) {
		        	            boolean isNotificationTrace = false;
			        			if(request != null){
                                    HdServiceDeskUtil.addFailureMessageToSession(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.viewrequest.resolved.failure"), isNotificationTrace);
                                }		        			
                            }
                        }
                        else if(isCompletedRequest){
                        	try{
				                // A completed status is applied through
				                // setRequestToCompletedStatus with the status id saved earlier.
				                WorkOrderUtil.getInstance().setRequestToCompletedStatus(woID.toString(),requesterId,new Long(completedStatus));
                                }
                            catch(Exception re){
		        	            boolean isNotificationTrace = false;
                                if(request != null){
                                    HdServiceDeskUtil.addFailureMessageToSession(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.viewrequest.completed.failure"), isNotificationTrace);
                                }
                            }
                        }
                    }else {
                        // If the request cannot be closed, it is explicitly opened, the in-memory
                        // status set to Open and the CMDB updated.
                        WorkOrderUtil.getInstance().openRequest(woID.toString());	
                        if(woDO.containsTable("WorkOrderStates")){
			                woDO.set("WorkOrderStates", "STATUSID", HdServiceDeskUtil.getInstance().getStatusID("Open"));
		                    }
                        woUtil.updateCMDB("CreateRequest",woDO);
                        String message = null;
                        if(request != null){
                            SDResourceBundle bnd=new SDResourceBundle(request);

			    if(toCloseRequest){
				                   message = bnd.getString("sdp.request.close.failuremsg");
                                }
			   			else if(isRequestResolved){
			     					message = bnd.getString("sdp.request.viewrequest.resolved.failure.message");
			                    }
			   			else if(isCompletedRequest){
			     					message = bnd.getString("sdp.request.viewrequest.completed.failure.message");
                                  }
                                      
                                     // Field keys are mapped to localized labels and appended
                                     // after the failure text; for example notFilled
                                     // ["mode","priority"] appends the Mode and Priority labels
                                     // separated by ", ".
                                     Object[] t = notFilled.toArray();
                                     String arr = "";
                            
                            
                                     for(int j = 0; j < t.length; j++ )
                            {
						arr = t[j].toString();
						if(arr.contains("'"))
							arr.replaceAll("'","'");
			     				if (arr.equals("mode"))
			     			arr = bnd.getString("sdp.requests.common.mode");
								else if (arr.equals("level"))
			     			arr = bnd.getString("sdp.requests.common.level");
			      			else if (arr.equals("technician"))
			     			arr = bnd.getString("sdp.requests.common.technician");
						else if (arr.equals("group"))
								arr = bnd.getString("sdp.requests.common.queue");
				else if(arr.equals("category"))
					arr = bnd.getString("sdp.requests.common.category");
            				else if(arr.equals("subcategory"))
			     			arr = bnd.getString("sdp.common.subcategory");
				else if(arr.equals("item"))
					arr = bnd.getString("sdp.common.item");			
						else if(arr.equals("priority"))
							arr = bnd.getString("sdp.requests.common.priority");		
							else if(arr.equals("description"))
							arr = bnd.getString("sdp.requests.common.desc");		
						else if(arr.equals("resolution"))
							arr = bnd.getString("sdp.requests.viewrequest.resolution");		
						else if(arr.equals("timespent"))
							arr = bnd.getString("sdp.requests.viewrequest.timespent");
						else if(arr.equals("urgency"))				
							arr = bnd.getString("sdp.itil.common.urgency");
						else if(arr.equals("impact"))				
							arr = bnd.getString("sdp.problem.impact");
						else if(arr.equals("requestType"))				
							arr = bnd.getString("sdp.requests.common.requesttype");
                        else if(arr.equals("CloseComment"))				
							arr = bnd.getString("sdp.problem.impact");
                        else if(arr.equals("tasks"))				
							arr = bnd.getString("sdp.admin.task.title");
                        else if(arr.equals("service"))				
							arr = bnd.getString("sdp.request.serviceaffected");
                    			// Keys without a mapping are appended as given.
                    			message += arr;  
            				if(j < t.length - 1)  	      	
							message += ", ";
                    		}
                        logger.log(Level.FINE, "message is : "+message);
                        boolean isNotificationTrace = false;
                        HdServiceDeskUtil.addFailureMessageToSession(request, message, isNotificationTrace);
                        }
                    //Leave the request in open status
                    reqClosed =false;
                    }
                    
                } else {
                    woUtil.updateCMDB("CreateRequest",woDO);
                }
                
                // Template tasks are created from the form's template, or from the template a
                // business rule switched to.
                String rtmpl = f.getReqTemplate();
                logger.log(Level.FINE, " request template is : "+rtmpl);
                
                Long templateIDAftrApplyingBusinessRule = (Long)woDO.getFirstValue("WorkOrder","TEMPLATEID");
                Boolean isTemplateIDChanged = false;
                // For non-catalog requests a stored template that differs from the form's
                // template, or from the default when the form gave none, is treated as a rule
                // change; for example form "5" with stored 8 uses template 8 and its tasks.
                if(!isCatalogTemplate && ((rtmpl != null && !(rtmpl.toString()).equals(templateIDAftrApplyingBusinessRule.toString())) || (rtmpl == null && !(WOTemplateUtil.getInstance().getDefaultTemplateID().toString()).equals(templateIDAftrApplyingBusinessRule.toString())))){
                    rtmpl = templateIDAftrApplyingBusinessRule.toString();
                    isTemplateIDChanged = true;
                    logger.log(Level.FINE, " request template after applying businessRule is {0}", templateIDAftrApplyingBusinessRule);
                }
                if(rtmpl != null)
                {	
                    Long templateID = new Long(rtmpl);
                    Boolean roboLicensePurchased 	= HdServiceDeskUtil.getInstance().checkRoboLicense();
                    String  taskName 		= HdServiceDeskUtil.getInstance().getRoboTaskName(templateID);
                    Boolean isTechLogin 		= utype.equals("Technician")?true:false;
                    logger.log(Level.FINE, "roboLicensePurchased : {0}  Robo Task Name : {1}",new Object[]{roboLicensePurchased,taskName});
                    // The password reset robo task runs only for technician logins with a robo
                    // license when the template's task name is PASSWORD_RESET and a servlet
                    // request exists.
                    if(isTechLogin && roboLicensePurchased) {
                        if(taskName!=null && taskName.equals("PASSWORD_RESET")) {
                            if(request != null){
                                runPasswordReset(woID.toString(),reqID,templateID,request);
                            }
                        }
                    }
                    // A changed template takes its task list from the new template; otherwise the
                    // task ids on the form are used.
                    String[] templTasks = null;
                    if(isTemplateIDChanged){
                        templTasks = TemplateTaskUtils.getInstance().getTemplateTasksAsString(templateIDAftrApplyingBusinessRule.toString());
                    }else{
                        templTasks = f.getTmplTaskId();
                    }

                    if( (templTasks != null) && (templTasks.length > 0)) {
                        ArrayList tasksList = new ArrayList();

                        for(int i=0;i<templTasks.length;i++){ 
                            tasksList.add(templTasks[i]);
                        }
                        // add the template tasks to the newly created workorder
                        String tasksCreationResult = TemplateTaskUtils.getInstance().createReq_TempTaskToRequest(woID.toString(),tasksList,new Long(rtmpl));
                        // A task dependency failure only shows a warning to technicians using the
                        // web form, not to API callers.
                        if(!isForAPI && "Technician".equals(ServiceDeskUtil.getInstance().getUserType()) && "dependencyCreationFailed".equals(tasksCreationResult)){
                            HdServiceDeskUtil.addWarningMessageToSession(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.create.fromtemplate.taskdependency.cannotcreate"));
                        }
                    }
                }
                
                    return woDO;
                    
            }
            catch (Exception e) {  
                // On failure operationState is set to failed and the exception is rethrown after
                // logging.
                if(request!=null)
                    request.setAttribute("operationState","failed");
                logger.log(Level.SEVERE, "Exception while adding the reuqest..", e);
                throw e;
            }
            
        }

    /**
     * Delegates the update to WorkOrderUtil with the form's work order id and false as the last
     * argument.
     */
    public Boolean updateRequest(WorkOrderForm f, HttpServletRequest request) throws Exception{
    	logger.log(Level.INFO,"Inside WorkOrderOperationUtil.updateRequest() ........... ");
    	String woId = f.getWorkOrderID();
    	return WorkOrderUtil.getInstance().updateRequest(woId, f, request, false);
    }
    
    /**
     * Adds a note as the logged-in user, returning the id from WorkOrderUtil.addNotes, or null
     * when the form has no work order id.
     */
    public Long addNotes(AddNotesForm form, HttpServletRequest request) throws Exception{
	    logger.log(Level.FINE,"Inside Notes addition invoked.....");
	    //get userid, workorderid, notes text, ispublic, notifyTech from the form.
	    Long userID = HdServiceDeskUtil.getInstance().getUserId();
	    String woIdStr = form.getWorkorderID();
	    String notesText = form.getNotesText();
	    String isPublic = form.getIsPublic();
	    String  notifyTechnician = form.getNotifyTech();
	    logger.log(Level.FINE, "Workorder id : {0}, Notes text : {1}, ispublic : {2}, notifyTech : {3}, userId : {4}", new Object[]{woIdStr, notesText, isPublic, notifyTechnician, userID});
	    Long woId = null;
	    // A missing work order id logs an error and returns null without adding anything.
	    if(woIdStr != null){
	    	woId = new Long(woIdStr);
	    }else{
	    	//WorkOrderID is not set. Hence returning null
	    	logger.log(Level.SEVERE, "No workorderid was set in the notes add form.  Hence not adding the notes.");
	    	return null;
	    }
	    return WorkOrderUtil.getInstance().addNotes(woId, notesText, userID, isPublic,notifyTechnician);
	    
    }
    /**
     * Closes the request named by the woID parameter as the logged-in user, with close fields
     * taken from parameters, and returns the result of WorkOrderUtil.closeRequest.
     */
    public Boolean closeRequest(HttpServletRequest request) throws Exception{
	    logger.log(Level.INFO,"Invoking closeRequest method......");
	    Long loggedUserID = HdServiceDeskUtil.getInstance().getLoggedInUserID(request);
	    String protocol = request.getScheme();
        String closeAccepted = request.getParameter("closeAccepted");
	    String closeComment = request.getParameter("closeComment");
	    String closureCode = request.getParameter("closurecode");
	    String closureComment = request.getParameter("requestclosurecomment");
	    Boolean done = null;
	    String reqId = request.getParameter("woID");
	    // Defaults keep the map free of nulls: closeAccepted becomes "NO" and comments become
	    // empty; the closurecode parameter is added only when present.
	    if(closeAccepted == null || closeAccepted.equals(""))
	    	closeAccepted = "NO";
        	if(closeComment == null)
	    	closeComment = "";
	    if(closureComment == null)
			closureComment = "";
        Hashtable closeParams = new Hashtable();

	    closeParams.put("CLOSEACCEPTED",closeAccepted);
	    closeParams.put("CLOSECOMMENT",closeComment);
	    if(closureCode != null){
	    	closeParams.put("CLOSURECODE",closureCode);
	    }
	    closeParams.put("CLOSURECOMMENT",closureComment);
	    done = WorkOrderUtil.getInstance().closeRequest(reqId,loggedUserID,protocol,closeParams);

        return done;
    }
    
	/**
	 * Finds the mode id whose name equals str, returning null when none matches or on error.
	 */
	private Long getModeID(String str)
		{
		Long id = null;
		try{
			List tableNames = new ArrayList();
			tableNames.add("ModeDefinition");
			// The MODE_NAMES cache maps mode ids (cast to Long) to names (cast to String) and is
			// tied to the ModeDefinition table.
			Hashtable hash = (Hashtable )(CacheManager.getCacheRepository().getFromCache("MODE_NAMES",tableNames,true));
			if(hash != null) 
			{
				if(hash!=null && hash.size()>0)
				{
					Enumeration modeEnum = hash.keys();
					while(modeEnum.hasMoreElements())
					{
						Object key = modeEnum.nextElement();
						String val = (String)hash.get(key);
						// The whole table is scanned, so if two ids share the name the last one
						// enumerated is returned.
						if(val != null && val.equals(str)) {id = (Long)key;}
					}
				}
			}
			else
			{
			// With no cached map, the id is read from ModeDefinition by MODENAME.
			id = (Long) DBUtilities.getInstance().getResultObject("ModeDefinition" , new  Criteria(Column.getColumn("ModeDefinition","MODENAME"),str,0),"MODEID");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, " Exception while trying to get mode id "+str.toString(),e);
		}
		logger.log(Level.FINE, " ModeID "+id);
		return id;
		}
	
	/**
	 * Runs the robo PASSWORD_RESET task for a request and turns the result into session success,
	 * warning or failure messages; any exception is only logged.
	 */
	public void runPasswordReset(String workorderID,String userid,Long templateID,HttpServletRequest request)
	{
		try{
			String taskName = HdServiceDeskUtil.getInstance().getRoboTaskName(templateID);
    		RoboPasswdResetForm rprf = new RoboPasswdResetForm();
    		rprf.setRoboTaskID(templateID.toString());
    		rprf.setUserID(userid);
    		rprf.setRoboTaskName(taskName);
    		rprf.setWorkorderID(workorderID);
    		String taskInvokerID = HdServiceDeskUtil.getInstance().getLoggedInUserID(request).toString();
    		rprf.setTaskInvokerID(taskInvokerID);
    		logger.log(Level.FINE, "in runPasswordReset Before calling ROBO TASK  RTaskID:{0}  UserID:{1} "+"RTaskName:{2} WOID:{3} TaskInvokerID:{4} ", new Object[]{templateID, userid, taskName, workorderID, taskInvokerID});
    		ResultObject resultObject = null;
    		String password = null;
    		Boolean onSuccessStatus = null;
    		Boolean onFailureStatus = null;
    		SDResourceBundle bnd=new SDResourceBundle(request);
    		String msg = null;
    		try{
    		// A normal result is used only when it holds a PASSWORD attribute; otherwise nothing
    		// is reported for that path.
    		resultObject = RoboUtil.getInstance().roboTaskHandler(rprf);
    		if(resultObject != null && resultObject.hasKey("PASSWORD")) {
    			resultObject.printResultObject();
    			password = (String)resultObject.getAttribute("PASSWORD");
    			onSuccessStatus = (Boolean)resultObject.getAttribute("ONSUCCESS");
    		}
    		else
			{
    			logger.log(Level.FINE, "Null form returned from roboTaskHandler");
			}
    		}catch(RoboException roboExp){
    			int error_code = roboExp.getErrorCode();
    			logger.log(Level.SEVERE, "Robo Exception "+error_code+" : "+roboExp.getMessage(), roboExp);
    			// For this error code the task, user and work order are stored in the session with
    			// getUserDomain "true", so the UI can ask for a user domain; no message is added
    			// here.
    			if(error_code==20035) { // NO_USER_DOMAIN
    				logger.log(Level.FINE, "error NO_USER_DOMAIN asking getUserDomain. taskID:{0} forUser:{1} forWorkorder:{2}", new Object[]{templateID, userid, workorderID});
    				request.getSession().setAttribute("getUserDomain", "true");
    				request.getSession().setAttribute("taskID",templateID.toString());
    				request.getSession().setAttribute("forUser",userid);
    				request.getSession().setAttribute("forWorkorder",workorderID);
    			}
    			else
    			{
    				// For other robo errors the result carried by the exception is inspected: a
    				// password means the reset worked and only a later step failed.
    				resultObject = roboExp.getResultObj();
    				resultObject.printResultObject();
    				Object passwordObj = resultObject.getAttribute("PASSWORD");
    				if(passwordObj != null )
				 {
    					password = passwordObj.toString();
    					onSuccessStatus = (Boolean)resultObject.getAttribute("ONSUCCESS");
    					logger.log(Level.FINE, "password rest was success. onSuccessStatus:" + onSuccessStatus);
				 }
    				else{
    					onFailureStatus = (Boolean)resultObject.getAttribute("ONFAILURE");
    					logger.log(Level.FINE, "password reset failed. onFailureStatus:" + onFailureStatus);
    					msg = bnd.getString("sdp.robo.messages.passwordreset.failure");
    					msg+= " " + roboExp.getMessage();
    					// onFailureStatus is unboxed, so the ONFAILURE attribute must be present
    					// in this branch.
    					if(onFailureStatus){
    						msg+= " " + bnd.getString("sdp.robo.onfailure.messages.success");
    					}else{
    						msg+= " " + bnd.getString("sdp.robo.onfailure.messages.failure");
    					}
    					HdServiceDeskUtil.addFailureMessageToSession(request,msg,false);
    				}
    			}
    		}
    		// The success message always mentions the reset and shows the new password in bold
    		// unless it is empty.
    		if(password != null) {
			msg = bnd.getString("sdp.robo.messages.passwordreset.success");
    			if(password.equals("")){
           			msg += bnd.getString("sdp.robo.messages.passwordreset.newpasswordblank");
    			}
    			else{
           			msg += bnd.getString("sdp.robo.messages.passwordreset.newpasswordis");
        			msg += " <b>"+password+"</b>  ";
    			}
    			// ONSUCCESS true gives a success message; otherwise a mandatory close field list,
    			// when present, gives a warning naming the fields, else a generic warning.
    			if(onSuccessStatus) {
                	msg+= " " + bnd.getString("sdp.robo.onsuccess.messages.success");
                	HdServiceDeskUtil.addSuccessMessageToSession(request,msg);                 	
    			} 
    			else if(resultObject.hasKey("MANDATORY_CLOSE_FIELDS")){
    				// Field names are joined with ", " and the final separator removed, so
    				// ["mode","level"] becomes "mode, level".
    				ArrayList mcFields = (ArrayList)resultObject.getAttribute("MANDATORY_CLOSE_FIELDS");
    				String fillFields = "";
    				Iterator fieldsIter = mcFields.iterator();
    				while(fieldsIter.hasNext()){
    					Object fieldName = fieldsIter.next();
    					fillFields = fillFields + fieldName.toString()+", ";
    				}
    				fillFields = fillFields.substring(0,(fillFields.length()-2));
                			msg+= " " + bnd.getString("sdp.request.close.rule.violation")+" ";
    				msg+= bnd.getString("sdp.request.close.failuremsg");
                	HdServiceDeskUtil.addWarningMessageToSession(request,msg + fillFields);

    			}else{
    				msg+= " " + bnd.getString("sdp.robo.onsuccess.messages.failure");
                	HdServiceDeskUtil.addWarningMessageToSession(request,msg);                 	
    			}
    		}
    	 }catch(Exception roboFail){
    			logger.log(Level.SEVERE, "Exception occurred while execution robo task PASSWORD_RESET ", roboFail);
    		}
	}
	
    // send notification whenever a discovery task is updated with some data
    public void sendDCUpdateNotification(Long dcTaskId) throws Exception{
        // Task detail rows and the task's work order link are both looked up by the task id;
        // without a link nothing is sent.
        Criteria crit = new Criteria(Column.getColumn("ExternalTaskDetails", "TASKID"),dcTaskId,0);
        DataObject taskDO = DataAccessUtil.getInstance().get("ExternalTaskDetails",crit);
        Criteria woCrit = new Criteria(Column.getColumn("WorkOrderToExternalTasks", "TASKID"),dcTaskId,0);
        DataObject woTaskDO = DataAccessUtil.getInstance().get("WorkOrderToExternalTasks",woCrit);
        
        // The subject and body use the "DCTaskUpdate" templates, filled from a notification
        // DataObject of the linked request.
        if(woTaskDO.containsTable("WorkOrderToExternalTasks")){
            Long workOrderId = (Long)woTaskDO.getFirstValue("WorkOrderToExternalTasks", "WORKORDERID");
            DataObject dObject = WorkOrderUtil.getInstance().getRequestNotificationDO(workOrderId, null, null); 

            String title = NotificationStringParser.getInstance().getSubjectConfiguration("DCTaskUpdate");

            title = NotificationStringParser.getInstance().getNotificationString(dObject,title);
            String content = NotificationStringParser.getInstance().getContentConfiguration("DCTaskUpdate");

            content = NotificationStringParser.getInstance().getNotificationString(dObject,content);
            
            // Mail goes only to the request owner, and only when that owner has an e-mail address.
            Long ownerId = (Long)dObject.getFirstValue("WorkOrderStates", "OWNERID");
            if(ownerId != null){
                String email = NotificationFactory.getInstance().getNotifyToAddress(ownerId,"E-Mail");
                if(email != null){

                    // Each detail row becomes "name:value<br/>", so rows (os, Linux) and (ram, 8)
                    // give "os:Linux<br/>ram:8<br/>".
                    Iterator taskIter = taskDO.getRows("ExternalTaskDetails");
                    StringBuffer props = new StringBuffer(); 
                    while(taskIter.hasNext()){
                        Row propRow = (Row)taskIter.next();
                        String paramName = (String)propRow.get("PARAMNAME");
                        String paramValue = (String)propRow.get("PARAMVALUE");
                        props.append(paramName);
                        props.append(":");
                        props.append(paramValue);
                        props.append("<br/>");
                    }
                    // quoteReplacement makes any $ or backslash in the values literal when
                    // replacing the $DCProperties placeholder.
                    content = content.replaceAll("\\$DCProperties", Matcher.quoteReplacement(props.toString()));
                    
                    // HTML mail is sent with text/html when HTML notifications are enabled,
                    // otherwise the plain overload is used.
                    if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification())
            		{
            			NotificationFactory.getInstance().sendMailNotification(email, title, content, null, "text/html");
            		}
            		else
            		{
            			NotificationFactory.getInstance().sendMailNotification(email, title, content);
            		}
                }
            }		
        }
    } 
    
    /**
     * Returns one Hashtable per external task linked to the work order, holding each PARAMNAME to
     * PARAMVALUE pair plus CREATED_TIME, CREATED_BY and TASKID.
     */
    public ArrayList getExternalTasksForWO(Long workOrderID) throws Exception{
        ArrayList list = new ArrayList();
        
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderToExternalTasks"));
        sql.addSelectColumn(Column.getColumn("WorkOrderToExternalTasks","*"));
        sql.addSelectColumn(Column.getColumn("ExternalTaskDetails", "*"));
        sql.addSelectColumn(Column.getColumn("ExternalTask", "*"));
    
        // Detail and task rows are joined on TASKID into one DataObject, then split back per task
        // with criteria.
        sql.addJoin(new Join("WorkOrderToExternalTasks","ExternalTaskDetails",new String[]{"TASKID"},new String[]{"TASKID"},2));
        sql.addJoin(new Join("WorkOrderToExternalTasks","ExternalTask",new String[]{"TASKID"},new String[]{"TASKID"},2));
        Criteria crit = new Criteria(Column.getColumn("WorkOrderToExternalTasks","WORKORDERID"),workOrderID,0);
        sql.setCriteria(crit);
        DataObject taskDO = DataAccessUtil.getInstance().get(sql);
        // One entry per link row; a task linked twice appears twice.
        Iterator iter = taskDO.getRows("WorkOrderToExternalTasks");
        Hashtable techs = ServiceDeskUtil.getInstance().getAllTechnician();
        while(iter.hasNext()){
            Row row = (Row)iter.next();
            Criteria crit1 = new Criteria(Column.getColumn("ExternalTaskDetails","TASKID"),row.get("TASKID"),0); 
            Criteria crit2 = new Criteria(Column.getColumn("ExternalTask","TASKID"),row.get("TASKID"),0);
            Row taskRow = taskDO.getRow("ExternalTask",crit2);

            Iterator iter1 = taskDO.getRows("ExternalTaskDetails",crit1);  
            Hashtable table = new Hashtable();
            while(iter1.hasNext()){
                Row row1 = (Row)iter1.next();
                table.put(row1.get("PARAMNAME"), row1.get("PARAMVALUE"));
            }
            // CREATED_BY holds the value getAllTechnician maps the creator id to; a creator absent
            // from that map makes Hashtable.put throw on the null value.
            table.put("CREATED_TIME",taskRow.get("CREATEDTIME"));
            table.put("CREATED_BY",techs.get(taskRow.get("CREATEDBY")));
            table.put("TASKID",row.get("TASKID"));
            list.add(table);
        }
        return list;
    }
    /**
     * Same result shape as getExternalTasksForWO, read from the Arc_ tables.
     */
    public ArrayList getArcExternalTasksForWO(Long workOrderID) throws Exception{
        ArrayList list = new ArrayList();
        
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Arc_WOToExternalTasks"));
        sql.addSelectColumn(Column.getColumn("Arc_WOToExternalTasks","*"));
        sql.addSelectColumn(Column.getColumn("Arc_ExternalTaskDetails", "*"));
        sql.addSelectColumn(Column.getColumn("Arc_ExternalTask", "*"));
    
        sql.addJoin(new Join("Arc_WOToExternalTasks","Arc_ExternalTaskDetails",new String[]{"TASKID"},new String[]{"TASKID"},2));
        sql.addJoin(new Join("Arc_WOToExternalTasks","Arc_ExternalTask",new String[]{"TASKID"},new String[]{"TASKID"},2));
        Criteria crit = new Criteria(Column.getColumn("Arc_WOToExternalTasks","WORKORDERID"),workOrderID,0);
        sql.setCriteria(crit);
        DataObject taskDO = DataAccessUtil.getInstance().get(sql);
        Iterator iter = taskDO.getRows("Arc_WOToExternalTasks");
        Hashtable techs = ServiceDeskUtil.getInstance().getAllTechnician();
        while(iter.hasNext()){
            Row row = (Row)iter.next();
            Criteria crit1 = new Criteria(Column.getColumn("Arc_ExternalTaskDetails","TASKID"),row.get("TASKID"),0); 
            Criteria crit2 = new Criteria(Column.getColumn("Arc_ExternalTask","TASKID"),row.get("TASKID"),0);
            Row taskRow = taskDO.getRow("Arc_ExternalTask",crit2);
            Iterator iter1 = taskDO.getRows("Arc_ExternalTaskDetails",crit1); 
            Hashtable table = new Hashtable();
            while(iter1.hasNext()){
                Row row1 = (Row)iter1.next();
                table.put(row1.get("PARAMNAME"), row1.get("PARAMVALUE"));
            }
            table.put("CREATED_TIME",taskRow.get("CREATEDTIME"));
            table.put("CREATED_BY",techs.get(taskRow.get("CREATEDBY")));
            table.put("TASKID",row.get("TASKID"));
            list.add(table);
        }
        return list;
    }
	/**
	 * Checks the XLS columns mapped for thirteen request fields against the names known in the
	 * system and returns HTML table rows listing unknown values per field.
	 */
	public StringBuffer getExtraFieldsImportReq(HttpServletRequest request,Properties prop,Sheet xlsSheet,ArrayList headers) throws Exception{
		StringBuffer missedReqfield = new StringBuffer();
		Hashtable field = new Hashtable();
		SDResourceBundle bnd = new SDResourceBundle(request);
		// Each field name is compared case-insensitively in the branches below, so "RequestType"
		// matches the "requesttype" property.
		String[] requestFields = new String[13];
		requestFields[0] = "Site";
		requestFields[1] = "Group";
		requestFields[2] = "Technician";
		requestFields[3] = "Status";
		requestFields[4] = "Priority";
		requestFields[5] = "Level";
		requestFields[6] = "Mode";
		requestFields[7] = "Urgency";
		requestFields[8] = "Impact";
		requestFields[9] = "RequestType";
		requestFields[10] = "Category";
		requestFields[11] = "SubCategory";
		requestFields[12] = "Item";
		
		String fieldHeaders = "";
		String xlsHeaders = "";
		String propString = "";
		for(int i=0;i<requestFields.length;i++) {
			fieldHeaders = requestFields[i];
			xlsHeaders = "";
			propString = "";
			// A mapping property of "-1" skips the field; a matched field supplies the localized
			// label, the XLS header and an id to name map of known values.
			if("status".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("status"))) {
				 propString = bnd.getString("sdp.requests.common.status");
				 xlsHeaders = prop.getProperty("status");
				 field.putAll(SDUtil.getInstance().getAllStatusName());
			 }
			 else if("urgency".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("urgency"))) {
				 propString = bnd.getString("sdp.itil.common.urgency");
				 xlsHeaders = prop.getProperty("urgency");
				 field.putAll(SDUtil.getInstance().urgencyDefinition());
			 }
			 else if("impact".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("impact"))) {
				 propString = bnd.getString("ae.cmdb.source.impact");
				 xlsHeaders = prop.getProperty("impact");
				 field.putAll(SDUtil.getInstance().getImpactMap());
			 }
			 else if("requesttype".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("requesttype"))) {
				 propString = bnd.getString("sdp.requests.common.requesttype");
				 xlsHeaders = prop.getProperty("requesttype");
				 field.putAll(SDUtil.getInstance().requestTypeDefinition());
			 }
			 else if("priority".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("priority"))) {
				 propString = bnd.getString("sdp.requests.common.priority");
				 xlsHeaders  = prop.getProperty("priority");
				 field.putAll(WorkOrderUtil.getInstance().priorityDefinition());
				 }
			 else if("level".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("level"))) {
				 propString = bnd.getString("sdp.requests.common.level");
				 xlsHeaders = prop.getProperty("level");
				 field.putAll(WorkOrderUtil.getInstance().levelDefinition());
			 }
			 else if("mode".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("mode"))) {
				 propString = bnd.getString("sdp.requests.common.mode");
				 xlsHeaders= prop.getProperty("mode");
				 field.putAll(WorkOrderUtil.getInstance().modeDefinition());
			 }
			 else if("category".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("category"))) {
				 propString = bnd.getString("sdp.requests.common.category");
				 xlsHeaders = prop.getProperty("category");
				 field.putAll(WorkOrderUtil.getInstance().categoryDefinition());
			 }
			 else if("subcategory".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("subcategory"))) {
				 propString = bnd.getString("sdp.common.subcategory");
				 xlsHeaders = prop.getProperty("subcategory");
				 field.putAll(WorkOrderUtil.getInstance().subCategoryDefinition());
			 }
			 else if("item".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("item"))) {
				 propString = bnd.getString("sdp.common.item");
				 xlsHeaders = prop.getProperty("item");
				 field.putAll(WorkOrderUtil.getInstance().itemDefinition());
			 }
       else if("technician".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("technician"))) {
		    	 propString = bnd.getString("sdp.requests.common.technician");
		    	 xlsHeaders = prop.getProperty("technician");
    			field.putAll(ServiceDeskUtil.getInstance().getAllTechnician());
		     }
      else if("site".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("site"))) {
          propString = bnd.getString("sdp.requests.common.site");
          xlsHeaders = prop.getProperty("site");
          field.putAll(ServiceDeskUtil.getInstance().getAllSite());
      }
      else if("group".equalsIgnoreCase(fieldHeaders) && !"-1".equalsIgnoreCase(prop.getProperty("group"))) {
          propString = bnd.getString("sdp.requests.viewrequest.listview.queue");
          xlsHeaders = prop.getProperty("group");
          field.putAll(QueueUtil.getInstance().getAllQueues());
      }
	    // Unmatched or skipped fields pass empty label and header, which find no column and add
	    // nothing.
	    getExtrafieldsImportString(propString,xlsHeaders,xlsSheet,field,missedReqfield);
	   	// The map is cleared after each field so known names from one field cannot hide unknown
	   	// values in another.
	   	field.clear();
		}
		return missedReqfield;
	}

		/**
		 * Appends one table row to missedReqfield listing the distinct values of column fieldXLS
		 * that are not names in field, compared in lower case, and returns the same buffer.
		 */
		public StringBuffer getExtrafieldsImportString(String requestFields,String fieldXLS,Sheet xlsSheet,Hashtable field,StringBuffer missedReqfield) throws Exception
		{
			XLSParser xlsParser = new XLSParser();
			ArrayList headers = new ArrayList(xlsParser.getHeaders(xlsSheet));
			int rowCount = xlsParser.getCurrentSheetRowCount(xlsSheet);
			// Cells are stored at their row index, and index 0 (the header row) is never filled,
			// so it stays null and is skipped.
			String [] xlsFieldArray = new String[rowCount];
			List <String>xlsField = new ArrayList<String> ();
				for(int i = 0; i < headers.size();i++)
				{
					// When several columns share the header, later columns overwrite earlier ones
					// at the same row index.
					if(headers.get(i).equals(fieldXLS))
					{
							Cell[] columnEntry = xlsSheet.getColumn(i);
								for(int k=1;k<columnEntry.length;k++)
								{
									if(columnEntry[k] != null){
										xlsFieldArray[k] = columnEntry[k].getContents();
                                    }
								}
					}
				}
				// Non-empty values are lower-cased and de-duplicated; for "User Groups" a cell is
				// split on commas into separate entries.
				for (String s : xlsFieldArray)
				{
						if (s != null && s.length() > 0 && !xlsField.contains(s.toLowerCase())) {
								if("User Groups".equals(requestFields)){
										String [] usergroupsid = s.toLowerCase().split(",");
										for(int k=0;k<usergroupsid.length;k++){
												xlsField.add(usergroupsid[k].toLowerCase());
                                        }
								}
								else{
										xlsField.add(s.toLowerCase());
                                }
						}
				}
						// Known names are lower-cased too, so "Hardware" in the system matches
						// "hardware" in the sheet.
						List <String> DBField = new ArrayList<String>(field.values());
						 List <String>DBFieldCase = new ArrayList<String>();
						for(int i = 0; i < DBField.size(); i++)
						{
							DBFieldCase.add(DBField.get(i).toString().toLowerCase());  //Converted the array to Lower case for exact matching
						}
						// What remains are the unknown values; for known {"Hardware"} and cells
						// "hardware", "Printer", only "printer" is reported.
						xlsField.removeAll(DBFieldCase);
				if(xlsField!=null && !xlsField.isEmpty())
				{
						missedReqfield.append("<tr><td class='impfieldname'>");
						missedReqfield.append(requestFields);
						missedReqfield.append("</td><td>");
								for (String s : xlsField)
								{
										missedReqfield.append(s);
										missedReqfield.append(", ");
								}
						// The comma of the final ", " becomes a period, so "printer, " ends as
						// "printer. ".
						missedReqfield.setCharAt(missedReqfield.length()-2, '.');
						missedReqfield.append("</td></tr>");
				}
					return missedReqfield;
		}
				
    
	/**
	 * Imports each non-empty sheet row as a request through SDPAPIRequestUtil, writes failed rows
	 * to an XLS and a CSV with errors, sets totals on the request and returns the forward name.
	 */
	public String addRequestFromXls(HttpServletRequest req,String xlsfile,int sheetNo,Sheet xlsSheet, ArrayList headers, Properties importProp) throws Exception
	{
		SDResourceBundle bnd=new SDResourceBundle(req);
		String column = null;
		String value = null;
		String forward = "parseXLSFile";
		XLSParser xlsParser = new XLSParser();
		// A missing source file skips the import and forwards back to the parse page.
		if(new File(xlsfile).exists())
		{
		BufferedWriter failedRecordsWithError = null;
		WritableWorkbook workbook = null;
		Workbook wb = null;
		WritableWorkbook failedWorkbook = null;
			try {
            	// The failed row workbook is recreated with only a header row at a fixed relative
            	// path on each import.
            	File failedRecords = new File(new StringBuffer().append("..").append(File.separator).append("importxls").append(File.separator).append("failedRequestsList.xls").toString());
            	workbook = Workbook.createWorkbook(failedRecords);
            	workbook.createSheet("Failed List", 0);
            	WritableSheet excelSheet = workbook.getSheet(0);
                // The CSV of failures with error messages is written as UTF-8 next to the failed
                // rows workbook.
                failedRecordsWithError = new BufferedWriter( new OutputStreamWriter(new FileOutputStream(new File(new StringBuffer().append("..").append(File.separator).append("importxls").append(File.separator).append("failedRequestsListWithErrors.csv").toString())),"UTF8"));
                String row = null;
                for(int i = 0;i < headers.size();i++){
		  Label label= new  Label(i,0,headers.get(i).toString());
		  excelSheet.addCell(label);                
                }
                // The header-only workbook is written and closed, then reopened below as a
                // writable copy so failed rows can be appended.
                workbook.write();
                workbook.close();    
		workbook = null;
		long failedRecord = 0;
		long rowCount = 0;
		int iterate =0;
		// The first sheet starts at row 1, skipping its header; other sheets start at row 0, and
		// rowCount is raised by one at the end for them.
		if(sheetNo>0)
			iterate = 0;
		else
			iterate = 1;
                // rowCount is the last row index: a sheet of 11 rows gives 10.
                rowCount = xlsParser.getCurrentSheetRowCount(xlsSheet)-1;
		ArrayList localRow = new ArrayList();
		File xls = new File(new StringBuffer().append("..").append(File.separator).append("importxls").append(File.separator).append("failedRequestsList.xls").toString());
                wb = Workbook.getWorkbook(xls);
		failedWorkbook = Workbook.createWorkbook(xls, wb);
		WritableSheet failedSheet = failedWorkbook.getSheet(0);
		// failedRows starts at the header row index, so the first failed record is written at row
		// 1.
		int failedRows = failedSheet.getRows()-1;
		// Starts by assuming every row is empty and subtracts one for each row with any non-empty
		// cell.
		long emptyRowsCount = rowCount;
                // Example: sheet 0 with a header and 10 rows, 8 non-empty and 1 failing, gives
                // total 8, success 7 and failed 1.
                for (int j=iterate; j<=rowCount; j++) {
                	    try { 
                	    		localRow = xlsParser.getRowFromSheet(xlsSheet,j);;
	                            boolean canAdd = false;
	                            // A row counts as non-empty when any cell is not the empty string;
	                            // fully empty rows are skipped without being counted as failures.
	                            for(int k =0;k<localRow.size();k++){
		                            	if(!"".equals(localRow.get(k))){
			                    			canAdd = true;
			                    			emptyRowsCount = emptyRowsCount-1;
			                    			break;
                                        }
                                }
                                if(canAdd){
		                            	// importProp maps request field names to XLS headers, so
		                            	// each field gets the cell under its header, or "" when
		                            	// the header is absent.
		                            	Enumeration e = importProp.propertyNames();
		                            	Properties prop = new Properties();
		                                while (e.hasMoreElements()) {
		    	               		   	column = (String)e.nextElement();
		    	               		   	value = (String)importProp.get(column);
		    	               		   	String reqValue = "";
		    	               		   	if(headers.indexOf(value)!=-1){
		    	               		   		reqValue = (String)localRow.get(headers.indexOf(value));
                                        }
		    	               		   	prop.put(column, reqValue);
		                                }
		                                // Every imported request carries memo "XLS Import".
		                                prop.setProperty("memo", "XLS Import");
		                                // An empty subject throws, so the row is recorded as
		                                // failed; a missing subject key gives null and is not
		                                // caught here.
		                                if("".equals(prop.getProperty("subject"))){
		                                	throw new Exception ("Subject cannot be empty");
                                        }
		                    			logger.log(Level.FINE,"<br> Time before {0}");
		                    			// Each row is added as its own "ADD_REQUEST" call, so one
		                    			// failed row does not stop the rest.
		                    			Properties resultProp = SDPAPIRequestUtil.getInstance().addRequest(prop,"ADD_REQUEST");
		                    			logger.log(Level.INFO,"<br> WorkOrder Added Successfully with ID {0}",resultProp);
                                }
                        }catch(Exception ex){
				    	// A failed row is copied cell by cell into the next row of the failed
				    	// sheet and joined with commas for the CSV entry.
				    	failedRows = failedRows+1;
				    	failedRecord+=1;
				    	ex.printStackTrace();
				    	ArrayList failedRow = xlsParser.getRowFromSheet(xlsSheet,j);
		    			for(int i = 0;i < failedRow.size();i++){
                  		  Label label= new  Label(i,failedRows,failedRow.get(i).toString());
                  		  failedSheet.addCell(label);                
              		if(row != null)
				row += "," + failedRow.get(i).toString();
			    else
				row = failedRow.get(i).toString();
                }
							// The CSV entry is numbered by failure count, followed by the error
							// message and the row values.
							if(row != null)
							failedRecordsWithError.write(failedRecord+") "+ex.getMessage()+"\n"+row+"\n");
				row = null;
							}
		                }
              localRow = null;
							// Failed records are flushed and the workbook written only after every
							// row is processed.
							failedRecordsWithError.flush();
	          failedWorkbook.write(); 
	          failedWorkbook.close();    
			failedWorkbook = null;
			if(sheetNo>0)
				rowCount = rowCount+1;
	        // Totals exclude empty rows: total is rowCount minus empty rows and success subtracts
	        // the failures as well.
	        req.setAttribute("totalRecords",new Long(rowCount-emptyRowsCount));
			req.setAttribute("successRecords",new Long(rowCount-failedRecord-emptyRowsCount));
			req.setAttribute("failedRecords",new Long(failedRecord));		
		}
		catch(Exception e)
			{  
				// Any import failure is logged and exposed as operation_failed, while the forward
				// still becomes "result".
				String str_temp = bnd.getString("sdp.inventory.importAssetAction.parseFailure");
				if(e!=null)
					str_temp = e.toString();
				logger.log(Level.SEVERE, str_temp,e);  
				req.setAttribute("operation_failed",e );
			}
			finally {
			// Each resource is closed separately so one close failure does not leave the others
			// open.
			try { if(workbook != null) workbook.close(); } catch(Exception we) { logger.log(Level.SEVERE, "Exception while closing workbook", we); }
			try { if(failedWorkbook != null) failedWorkbook.close(); } catch(Exception we) { logger.log(Level.SEVERE, "Exception while closing workbook", we); }
			if(wb != null) wb.close();
 			if(failedRecordsWithError != null) failedRecordsWithError.close();
			}
			forward = "result";
		}
		else
		{
			// With forwardTo present, the flag is copied to an attribute so the page can forward
			// on.
			req.setAttribute("operation_failed","File not found error");
			forward = "parseXLSFile";
			if(req.getParameter("forwardTo") != null)
			{
				req.setAttribute("forwardTo","true");
			}
		}
		return forward;
	}
	
	/**
	 * Collects request parameters whose names contain "UDF_" into a map; values are trimmed, and
	 * blank values are stored as null so the key is still present, for example "  x " becomes "x"
	 * and "" becomes null.
	 */
	public HashMap getWOAttributeValuesAsHashMap(HttpServletRequest request) throws Exception
	{
		HashMap returnMap = new HashMap();
		logger.log(Level.INFO, "Inside getWOAttributeValuesAsHashMap()....");

		// Pick list column names are read from the WorkOrder_Fields UDF aliases.
		DataObject columnAliasDO = (DataObject)ServiceDeskUtil.getInstance().getUDFDO("WorkOrder_Fields");
		Criteria pickListCriteria = new Criteria(Column.getColumn("ColumnAliases","FIELD_TYPE"),"Pick List",0);
		ArrayList pickListColumns  = new ArrayList();

		for(Iterator iterate = columnAliasDO.getRows("ColumnAliases",pickListCriteria);iterate.hasNext();){
			Row columnAliasRow = (Row)iterate.next();
			pickListColumns.add(columnAliasRow.get("COLUMNNAME"));

		}

		// A null servlet request yields an empty map.
		if(request!=null){
			for(Enumeration params = request.getParameterNames(); params.hasMoreElements();){    
			
				String formElementName = params.nextElement().toString();
				if(formElementName.indexOf("UDF_") != -1){
					String elemValue = request.getParameter(formElementName);
					if(elemValue != null && !elemValue.trim().equals("")){
						returnMap.put(formElementName,elemValue.trim());
					}else{
						returnMap.put(formElementName,null);
					}	   
		       }
		    }
		}
		logger.log(Level.FINE, "End getWOAttributeValuesAsHashMap()...returnMap "+returnMap);
		return returnMap;
	
	}
	
	    /**
     * This method is to set the new template default value in to the DO. This does the following :
     * gets the new template details.
     * update the DO fields that are configured with default values in new template.
     *
     * **/
    public void setNewTemplateDefValuesInDO(DataObject woDO, String newTemplateId) throws Exception{
        // Applies a template's default values, as read for technicians, to the request rows; only
        // fields with a position above -1 are applied.
        ArrayList newTemplateFields = WOTemplateUtil.getInstance().getTemplateFieldDetails(newTemplateId, "Technician");
	logger.log(Level.FINE, "newTemplateFields : {0}", newTemplateFields);
        Row woRow = woDO.getRow("WorkOrder");
        Row wosRow = woDO.getRow("WorkOrderStates");
        boolean hasUDFValues = false;
        for(Iterator fdIter = newTemplateFields.iterator();fdIter.hasNext();){
            FieldDetail fd = (FieldDetail)fdIter.next();
            String fieldName = fd.getName();
	    logger.log(Level.FINE, "fieldName : {0} fieldposition : {1}", new Object[]{fieldName, fd.getPosition()});
            // A position of -1 means the field is not part of the template, so its default is
            // ignored.
            if(fd.getPosition()>-1){
                if(fd.getName().equalsIgnoreCase("GROUPID") && fd.getValue() != null)
                {
                    // A template group replaces the queue on an existing queue row or adds a new
                    // one for the request.
                    if(woDO.containsTable("WorkOrder_Queue")){
                        Row woqRow = woDO.getFirstRow("WorkOrder_Queue");
                        Long oldQueueID =(Long)woqRow.get("QUEUEID");
			logger.log(Level.FINE, "QUEUEID oldQueueID : {0} fd.getValue() : {1}", new Object[]{oldQueueID, fd.getValue()});
                        Long IDinNewTemplate = (Long)fd.getValue();
                        if(!oldQueueID.equals(IDinNewTemplate)){
                            woqRow.set("QUEUEID",IDinNewTemplate);
                        }
                        woDO.updateRow(woqRow);
                    }else{
                        Long IDinNewTemplate = (Long)fd.getValue();
                        Row woqRow = new Row("WorkOrder_Queue");
                        woqRow.set("WORKORDERID",woRow.get("WORKORDERID"));
                        woqRow.set("QUEUEID",IDinNewTemplate);
                        woqRow.set("CREATEDTIME",Long.valueOf(System.currentTimeMillis()));
			logger.log(Level.FINE, "QUEUEID new row added ::"+woqRow);
                        woDO.addRow(woqRow);
                    }
                }else {
                    // Names containing "udf_" in any case are not set here; they raise
                    // hasUDFValues so all template UDF defaults are applied in one pass
                    // afterwards.
                    if(fd.getName().toLowerCase().indexOf("udf_")<0){//set the available request fields
                        setTemplateFieldDetails(woDO, woRow, wosRow, fd);

                    }else {
                    if(fd.getName().toLowerCase().indexOf("udf_")>=0){
                        hasUDFValues = true;//UDF values are set separately since they belong to a different table
                    }
                    }
                }
            }
        }
        // UDF defaults live in the WorkOrder_Fields row, separate from the request rows.
        if(hasUDFValues){
            setTemplateUDFFieldDetails(woDO, newTemplateId);
        }
        // setTemplateFieldDetails changes woRow and wosRow in place, so both are pushed back into
        // the DataObject here.
        woDO.updateRow(woRow);
        woDO.updateRow(wosRow);
    }
    
    /**
     * Copies one template default into the matching column; TECHNICIANID maps to OWNERID and
     * EMAILCC to EMAIL_CC, MODEID and SITEID go to the WorkOrder row, and unknown names are
     * ignored.
     */
    private void setTemplateFieldDetails(DataObject woDO, Row woRow, Row wosRow, FieldDetail fd)throws Exception {
        if(fd.getName().equalsIgnoreCase("CATEGORYID"))
			{
            Long defaultValue = (Long)fd.getValue();
            wosRow.set("CATEGORYID",defaultValue);
        }
        else if(fd.getName().equalsIgnoreCase("SUBCATEGORYID"))
			{
            Long defaultValue = (Long)fd.getValue();
            wosRow.set("SUBCATEGORYID",defaultValue);
        }
        else if(fd.getName().equalsIgnoreCase("ITEMID"))
			{
            Long defaultValue = (Long)fd.getValue();
            wosRow.set("ITEMID",defaultValue);
        }
        else if(fd.getName().equalsIgnoreCase("TECHNICIANID")) 
			{
            Long defaultValue = (Long)fd.getValue();
            wosRow.set("OWNERID",defaultValue);
        }
        else if(fd.getName().equalsIgnoreCase("STATUSID"))
			{
            Long defaultValue = (Long)fd.getValue();
            wosRow.set("STATUSID",defaultValue);
        }

        else if(fd.getName().equalsIgnoreCase("PRIORITYID")) 
			{ 
            Long defaultValue = (Long)fd.getValue();
            wosRow.set("PRIORITYID",defaultValue);
        }
        else if(fd.getName().equalsIgnoreCase("LEVELID"))
			{
            Long defaultValue = (Long)fd.getValue();
            wosRow.set("LEVELID",defaultValue);
        }
        else if(fd.getName().equalsIgnoreCase("IMPACTID"))
			{
            Long defaultValue = (Long)fd.getValue();
            wosRow.set("IMPACTID",defaultValue);
        }
        else if(fd.getName().equalsIgnoreCase("IMPACTDETAILS"))
			{
            String defaultValue = (String)fd.getValue();
            wosRow.set("IMPACTDETAILS",defaultValue);
        }
        else if(fd.getName().equalsIgnoreCase("URGENCYID"))
			{
            Long defaultValue = (Long)fd.getValue();
            wosRow.set("URGENCYID",defaultValue);
        }
        else if(fd.getName().equalsIgnoreCase("REQUESTTYPEID")) 
			{ 			
            Long defaultValue = (Long)fd.getValue();
            wosRow.set("REQUESTTYPEID",defaultValue);
        }
        else if(fd.getName().equalsIgnoreCase("EMAILCC")) 
			{ 
            String defaultValue = (String)fd.getValue();
            wosRow.set("EMAIL_CC",defaultValue);
        }
        else if(fd.getName().equalsIgnoreCase("MODEID"))
			{
            Long defaultValue = (Long)fd.getValue();
            woRow.set("MODEID",defaultValue);
        }
        else if(fd.getName().equalsIgnoreCase("SITEID"))
			{
            Long defaultValue = (Long)fd.getValue();
            woRow.set("SITEID",defaultValue);
        }
        //to update title and description in request attributes
        else if(fd.getName().equalsIgnoreCase("TITLE"))
			{
            // Title and description defaults apply only when non-blank, so an empty template value
            // keeps the request's text.
            String defaultValue = (String)fd.getValue();
            if(defaultValue!=null && !"".equals(defaultValue.trim())){
                woRow.set("TITLE",defaultValue);
            }
        }
        else if(fd.getName().equalsIgnoreCase("DESCRIPTION"))
			{
            // A description default sets both the short DESCRIPTION and the full text row,
            // creating that row when missing.
            String defaultValue = (String)fd.getValue();
            if(defaultValue!=null && !"".equals(defaultValue.trim())){
                woRow.set("DESCRIPTION",defaultValue);
                if(woDO.containsTable("WorkOrderToDescription")){
                    Row woDesc = woDO.getFirstRow("WorkOrderToDescription");
                    woDesc.set("FULLDESCRIPTION",defaultValue);
                    woDO.updateRow(woDesc);
                } else{
                    Row woDesc = new Row("WorkOrderToDescription");
                    woDesc.set("WORKORDERID", woRow.get("WORKORDERID"));
                    woDesc.set("FULLDESCRIPTION",defaultValue);
		    logger.log(Level.FINE, "Description new row added ::"+woDesc);
                    woDO.addRow(woDesc);
                }
            }
        }
    }

    /**
     * Returns the names of fields marked mandatory on the CloseRequest form, cached under
     * WOCLOSE_MANDATORYFIELDS and tied to the Form_Customizer table.
     */
    public ArrayList getWOCloseMandatoryFields(){
        List tableNames = new ArrayList();
        tableNames.add("Form_Customizer");
        // A cached list is returned without touching the database.
        ArrayList mcFields = (ArrayList)(CacheManager.getCacheRepository().getFromCache("WOCLOSE_MANDATORYFIELDS"));
        try{
            // The list is built from Form_Customizer rows where FORM_NAME is "CloseRequest" and
            // MANDATORY is true.
            if(mcFields == null){
                Criteria closeReqCrit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"),"CloseRequest",0);
                closeReqCrit = closeReqCrit.and(new Criteria(Column.getColumn("Form_Customizer", "MANDATORY"),Boolean.valueOf(true),0));
                DataObject crDO = DataAccessUtil.getInstance().get("Form_Customizer", closeReqCrit);
                Iterator fcIter = crDO.getRows("Form_Customizer");
                String fldName = "";
                mcFields = new ArrayList();
                while(fcIter.hasNext()){
                    fldName = (String)((Row)fcIter.next()).get("FIELD_NAME");
                    mcFields.add(fldName);
                }
                // The newly built list is stored in the cache so later calls skip the query.
                CacheManager.getCacheRepository().addToCache("WOCLOSE_MANDATORYFIELDS",mcFields,tableNames);
                logger.log(Level.FINE, " WOCLOSE_MANDATORYFIELDS : "+mcFields);

            }
        }catch(Exception ex){
         logger.log(Level.SEVERE, " error while getting WOCLOSE_MANDATORYFIELDS : "+ex);
        }
        return mcFields;
    }
    
				
    /**
     * Sets WorkOrder_Fields columns from the template's Form_Customizer default values, matched
     * through each UDF's lower-cased alias name.
     */
    private void setTemplateUDFFieldDetails(DataObject woDO,String templateId)throws Exception {
		//This is to handle what UDFs need to be handled from templates
		String templateName = WOTemplateUtil.getInstance().getTemplateName(new Long(templateId));
		DataObject fcDO = WOTemplateUtil.getInstance().getCustomizerDataForTemplate(templateName);

		DataObject colAliasDO = (DataObject)ServiceDeskUtil.getInstance().getUDFDO("WorkOrder_Fields");
		Row woudfRow = woDO.getRow("WorkOrder_Fields");
		logger.log(Level.FINE, "wo udf row is >> "+woudfRow);

		for(Iterator caIter= colAliasDO.getRows("ColumnAliases");caIter.hasNext();){
			Row caRow = (Row)caIter.next();
			String colName = (String) caRow.get("COLUMNNAME");
			String alsName = (String) caRow.get("ALIASNAME");
			// The alias name, lower-cased, is the Form_Customizer FIELD_NAME for that UDF.
			String fldName = (alsName.toLowerCase());

			Criteria fldCrit = new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME"),fldName,0);
			// Columns whose default is null or blank keep their current values.
			Object defValue = fcDO.getValue("Form_Customizer","DEFAULT_VALUE",fldCrit);
			if(defValue!=null && !"".equals(defValue.toString().trim())){

				// The column prefix picks the type: UDF_CHAR gets the string, UDF_LONG and
				// UDF_DATE a Long, so "42" becomes 42, and UDF_DOUBLE a Double.
				if(colName.startsWith("UDF_CHAR")){
					woudfRow.set(colName,defValue.toString());
				}
				if(colName.startsWith("UDF_LONG") || colName.startsWith("UDF_DATE")){
					if(defValue !=null &&!defValue.equals("")){

						woudfRow.set(colName,new Long(defValue.toString()));
					}
				}
				if(colName.startsWith("UDF_DOUBLE")){
					if(!defValue.equals("")){
						woudfRow.set(colName,new Double(defValue.toString()));
					}
				}
			}
		}
	// The row is pushed back only when the DataObject has a WorkOrder_Fields row.
	if(woudfRow != null){
            logger.log(Level.FINE, "woudfRow is >> {0}", woudfRow);
	    woDO.updateRow(woudfRow);
	}
    }
    
   
}
