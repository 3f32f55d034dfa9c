package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Copies the values from a request edit form onto the request DataObject and reports back to the
 * caller what changed.
 */
public class WorkOrderUtil {
    
    private HdServiceDeskUtil sdUtil = null;
    
    public static final Boolean IS_DESC_CHANGED = false;
    
    static private Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    

 /**
     * This method is used to update the data object with the request form values
     *
     * @param woDO the DataObject containing the request that has to be updated
     * @param updateForm WorkOrderForm that contains the details of the request which has to be updated
     * @param request HttpServletRequest
     *
     * @return DataObject woDO object that holds the request data that has to be updated
     */
    public DataObject updateWOFormToDO(DataObject woDO, DataObject oldWoDO, Object workorderID, WorkOrderForm updateForm, HttpServletRequest request,HashMap requestProperties) throws Exception{
        
        // The mode flags default to false when requestProperties is null or has no such key. A
        // present key must hold a Boolean.
        Boolean isBulkEdit = false;
        Boolean isForAPI = false;
        Boolean forBusinessRulesScript = false;
        if(requestProperties!= null){
            isBulkEdit = requestProperties.containsKey("isBulkEdit")?(Boolean)requestProperties.get("isBulkEdit"):false;
            isForAPI = requestProperties.containsKey("isForAPI")?(Boolean)requestProperties.get("isForAPI"):false;
            forBusinessRulesScript = requestProperties.containsKey("forBusinessRules")?(Boolean)requestProperties.get("forBusinessRules"):false;
        }
        
        String requestTemplate = updateForm.getReqTemplate();
        if(requestTemplate == null && request != null){
            requestTemplate = request.getParameter("reqTemplate");
        }
        String modeID = updateForm.getModeID();
        String siteID = updateForm.getSiteID();
        String group = updateForm.getGroup();
        String tech = updateForm.getTechnician();
        String category = updateForm.getCategory();
        String subcategory = updateForm.getSubCategory();
        String itemcategory = updateForm.getItem();
        String priority = updateForm.getPriority();
        String level = updateForm.getLevel();
        String status = updateForm.getStatus();
        Boolean spotEdit = updateForm.getSpotEdit();
        String urgency = updateForm.getUrgency();
        String impact = updateForm.getImpact();
        String impactDetails = updateForm.getImpactDetails();
        String requestType = updateForm.getRequestType();
        String closureCode = updateForm.getClosureCode();
        String closureComment = updateForm.getClosureComments();
        String service = updateForm.getIncidentService();
        String reqID = updateForm.getReqID();
        String reqName = updateForm.getReqName();
        String oboUserID = updateForm.getOboID();
        String oboUserName = updateForm.getOboName();
        String title = updateForm.getTitle();
        String description = updateForm.getDescription();
        String[] selectedCIs = null;
        String createdTimeStr = updateForm.getCreatedTime();
        String emailCC = updateForm.getEmailCC();
        Boolean templateChanged = false;
        Boolean isStatusChanged = false;
        Boolean isSiteChanged = false;
        Boolean isGroupChanged = false;
        Boolean isTechnicianChanged = false;
        Boolean isCategoryChanged = false;
        Boolean isSubCategoryChanged = false;
        Boolean isModeChanged = false;
        Long[] newCIs = null;
        Long newServiceId = null;
        Long oldStatusID = null;
        Long oldTechID = null;
        Long createdTime = null;
        // Any non-empty technician value, including "0" and "-1", is parsed into techID.
        Long techID = (tech != null && !"".equals(tech)) ? new Long(tech) : null;
        
        Boolean toCloseRequest = false;
        Boolean requestCompleted = false;
        Boolean toResoleRequest = false;
        Long oldReqTemplate = null;
        Boolean cancelEditing = Boolean.FALSE;
        Boolean markFCR = updateForm.getCheckFCR();
        Boolean dissociatePRsFromSR = false;
        
        String oldDescription=""; 
        String newDescription="";
        
        boolean isDescChanged=false;
        try {
            if(description !=null){
                description=StringUtil.getInstance().removeMSHtmlComment(description);//No I18n
            }
            
            boolean isPending = true;
            boolean isCompletedStatus = false;
            // For every code field on the form, "-1" or an empty value means "not sent, leave
            // unchanged", and "0" means "clear the value". Status is an exception: "0" is treated
            // as not sent, because a request always needs a status.
            if (status != null && !status.equals("0") && !status.equals("-1")) {
                // isPending defaults to true when no status is sent, and isCompletedStatus is its
                // inverse. Both are also returned to the caller through requestProperties.
                isPending = (Boolean)DBUtilities.getInstance().getResultObject("StatusDefinition",new Criteria(Column.getColumn("StatusDefinition","STATUSID"),new Long(Long.parseLong(status)),0),"ISPENDING");
                isCompletedStatus = !isPending;
            }
            
            
            Row woRow = woDO.getFirstRow("WorkOrder");
            Row wosRow = woDO.getFirstRow("WorkOrderStates");
            Row woDesc = woDO.getFirstRow("WorkOrderToDescription");
            
            Boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
            logger.log(java.util.logging.Level.FINE,"isCatalogTemplate : "+isCatalogTemplate);
            // ----------------------------------
            // WOCHANGE : Checking if the request is Bulk Edit
            // ----------------------------------
            if( !isBulkEdit ) {
                oldReqTemplate = (Long) oldWoDO.getFirstValue("WorkOrder", "TEMPLATEID");
                // ----------------------------------
                // WOChange : Updating the template only if the request is not a catalog template
                // ----------------------------------
                if( !isCatalogTemplate ) {
                    Long newReqTemplate = null;
                    if( requestTemplate != null && !requestTemplate.equals("0") ) {
                        newReqTemplate = new Long(requestTemplate);
                    }
                    // Switching a request to a catalog template is ignored. The template only
                    // changes between non-catalog templates.
                    if( newReqTemplate != null && !ServiceCatalogUtil.getInstance().isCatalogTemplate(newReqTemplate) ) {
                        if (oldReqTemplate !=null && newReqTemplate!=null && !newReqTemplate.equals(oldReqTemplate)) {
                            templateChanged = true;
                        }
                        if (newReqTemplate!=null && !newReqTemplate.equals("0")) {
                            woRow.set("TEMPLATEID",newReqTemplate);
                        }
                        
                        if(templateChanged){ 
                            // Fields that the old template had and the new one lacks are reset, so
                            // the request keeps no values the new template can't show.
                            ArrayList removedFields = WOTemplateUtil.getInstance().getRemovedTemplateFields(oldReqTemplate,newReqTemplate);
                            boolean isServiceTemplateBeforeConvert = ServiceCatalogUtil.getInstance().isCatalogTemplate(oldReqTemplate);
                            if(removedFields != null && removedFields.size() > 0){
                                WOTemplateUtil.getInstance().resetRemovedTemplateFields(null,removedFields,woDO,!isServiceTemplateBeforeConvert);
                            }
                        }    
                    }   
                }
                // With no template sent, the stored template ID stands in for it.
                if (requestTemplate==null) {
                    requestTemplate = oldReqTemplate.toString();
                }
                // "-1" means no created time was sent; an empty value is also ignored.
                if(!"-1".equals(createdTimeStr)){
                    if (createdTimeStr!=null && !createdTimeStr.equals("")) {
                        createdTime=DateTime.dateInLong(createdTimeStr);
                        long createdTime_Old = (Long)oldWoDO.getFirstValue("WorkOrder", "CREATEDTIME");
                        // Created times are compared to the second, so a form value that only
                        // loses the milliseconds keeps the stored time. A user without the
                        // ModifyingDueTime role also always keeps the stored created time.
                        if((createdTime_Old/1000) == (createdTime.longValue()/1000) || !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyingDueTime")){
                            createdTime = createdTime_Old;
                        }
                    }
                }
                // for CI Association
                if(!"-1".equals(updateForm.getSelectedCIs())) {
                    if( updateForm.getSelectedCIs() != null && !"".equals(updateForm.getSelectedCIs()) ) {
                        selectedCIs = updateForm.getSelectedCIs().split(",");
                    }
                    if( selectedCIs != null && selectedCIs.length !=0 ) {
                        Long[] lciIDs = new Long[selectedCIs.length];
                        for(int i=0; i<selectedCIs.length; i++) {
                            lciIDs[i] = new Long(selectedCIs[i]);
                        }
                        Iterator oldRows = woDO.getRows("WorkOrderToCI");
                        Long[] oldCIIDs = null;
                        if( woDO.size("WorkOrderToCI") > 0 ) {
                            oldCIIDs = new Long[woDO.size("WorkOrderToCI")];
                        }
                        int i = 0;
                        while(oldRows.hasNext()) {
                            Row oldRow = (Row) oldRows.next();
                            oldCIIDs[i] = ((Long) oldRow.get("CIID"));
                            i++;
                        }
                        if(WorkOrderToCIUtil.getInstance().isCIAssociationChanged(oldCIIDs, lciIDs)){
                            ArrayList<Long> ciList = new ArrayList<Long>();
                            // Only CIs that the current user can see are kept, in the order they
                            // were selected. The first one kept becomes the primary CIID. If none
                            // are visible, the association is left unchanged.
                            LinkedHashMap<Long, String> assetListForUser = AssetUtil.getInstance().getAllAssetListForUser(HdServiceDeskUtil.getInstance().getUserId(), lciIDs);
                            if (assetListForUser != null && !assetListForUser.isEmpty()) {
                                for (int i1 = 0; i1 < selectedCIs.length; i1++) {
                                    if (assetListForUser.containsKey(lciIDs[i1])) {
                                        ciList.add(lciIDs[i1]);
                                    }
                                }
                            }
                            if(ciList.size()>0) {
                                newCIs = ciList.toArray(new Long[ciList.size()]);
                                woRow.set("CIID", newCIs[0]);
                                WorkOrderToCIUtil.getInstance().updateWorkOrderToCIMapping(newCIs, woRow, woDO);
                            }
                        }
                    } else if( woRow.get("CIID") != null ) {
                        woRow.set("CIID", null);
                        woDO.deleteRows("WorkOrderToCI", new Criteria(Column.getColumn("WorkOrderToCI", "WORKORDERID"),workorderID, QueryConstants.EQUAL));
                    }
                }
                // A spot edit never touches the title, description, requester or on-behalf-of
                // user.
                if(!spotEdit){
                    if(title !=null && !title.equals("")){
                        woRow.set("TITLE",title);
                    }
                    // Through the API, a description that is null or empty leaves the description
                    // unchanged, and "0" clears it. From the form, the description is always
                    // written, and null becomes empty.
                    if(isForAPI){
                        if(description !=null && !description.equals("")) {
                            if(description.equals("0")){
                                description = "";
                            }
                            isDescChanged=true;
                            newDescription=description;
                        }
                    } else {
                        if( description == null) {
                            description = "";
                        }
                        isDescChanged=true;
                    }
                    
                    if( isDescChanged ){
                        // The old description is read from its attachment when it is stored there,
                        // else from the column. It is handed back to the caller as oldDescription.
                        Long attachID= (Long)woDesc.get("ATTACHMENTID");
                        
                        if(attachID != null){
                            oldDescription=AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                        }else{
                            oldDescription=(String)woDesc.get("FULLDESCRIPTION");                            
                        }
                        woDesc.set("FULLDESCRIPTION",description);
                        String woDescription = description;
                        if(woDescription!=null){
                            // DESCRIPTION holds a short form of the full text, built with a limit
                            // of 500. The full text goes to WorkOrderToDescription.
                            woDescription = StringUtil.getInstance().getUnHTMLTrimmedString(woDescription, 500);
                        }
                        woRow.set("DESCRIPTION",woDescription);
                    }
                }
            }
            else if( isBulkEdit ) {
                // A bulk edit never changes the created time.
                createdTime = (Long) woRow.get("CREATEDTIME");
            }
            
            oldStatusID = (Long) oldWoDO.getFirstValue("WorkOrderStates", "STATUSID");
            logger.log(Level.FINE, "isPending : {0}  oldStatus : {1}  newStatus {2}", new Object[]{isPending, oldStatusID, status});
            if (status != null && !status.equals("0") && !status.equals("-1")) {
                // Moving to a pending status zeroes the completion, resolution and time-spent
                // values, so reopening a request restarts those measures.
                if( isPending ) {
                    woRow.set("COMPLETEDTIME", new Long(0));
                    woRow.set("TIMESPENTONREQ", new Long(0));
                    woRow.set("RESOLVEDTIME", new Long(0));
                }
            }
            // These rows are marked updated now and again at the end, after later changes to the
            // same rows.
            woDO.updateRow(woRow);
            woDO.updateRow(woDesc);
            Long oldCategory = (Long) oldWoDO.getFirstValue("WorkOrderStates", "CATEGORYID");
            if (category != null && !category.equals("") && !category.equals("-1")) {
                if (category.equals("0")) {
                    wosRow.set("CATEGORYID", null);
                    isCategoryChanged = true;
                } else if (oldCategory == null || !oldCategory.equals(new Long(category))) {
                    wosRow.set("CATEGORYID", new Long(category));
                    isCategoryChanged = true;
                }
            }
            Long oldSubCategory = (Long) oldWoDO.getFirstValue("WorkOrderStates", "SUBCATEGORYID");
            if (subcategory != null && !subcategory.equals("") && !subcategory.equals("-1")) {
                if (subcategory.equals("0")) {
                    wosRow.set("SUBCATEGORYID", null);
                    isSubCategoryChanged = true;
                } else if (oldSubCategory == null || !oldSubCategory.equals(new Long(subcategory))) {
                    wosRow.set("SUBCATEGORYID", new Long(subcategory));
                    isSubCategoryChanged = true;
                }
            } else if (isCategoryChanged) {
                wosRow.set("SUBCATEGORYID", null);
                isSubCategoryChanged = true;
            }
            
            if (itemcategory != null && !itemcategory.equals("") && !itemcategory.equals("-1")) {
                if (itemcategory.equals("0")) {
                    wosRow.set("ITEMID", null);
                } else {
                    wosRow.set("ITEMID", new Long(itemcategory));
                }
            } else if (isSubCategoryChanged) {
                wosRow.set("ITEMID", null);
            }
            Long requestSite =null;
            Long oldSiteID =  (Long) oldWoDO.getFirstValue("WorkOrder", "SITEID") ;
            if(siteID != null && !siteID.equals("") && !siteID.equals("-1")){
                // isSiteChanged starts out true and is turned back to false when the site is the
                // same as before. It is also turned off when "0" is sent and the request already
                // had no site.
                isSiteChanged = true;
                if (siteID.equals("0")) {
                    if(oldSiteID == null) {
                        isSiteChanged = false;
                    } else {
                        woRow.set("SITEID", null);
                    }
                    requestSite=null;
                }
                else {
                    if(new Long(siteID).equals(oldSiteID)) {
                        isSiteChanged = false;
                    } else {
                        woRow.set("SITEID", new Long(siteID));
                        // Associated problem records are detached only when the request moves to a
                        // different, non-empty site. Clearing the site does not set this flag.
                        dissociatePRsFromSR = true;
                    }
                    requestSite=new Long(siteID);
                }
            }
            else {
                requestSite = woRow.get("SITEID") == null ? 0 : new Long(woRow.get("SITEID").toString());
            }
            // A request with no site is treated as site 0 in the technician and group site checks
            // below.
            requestSite = (requestSite == null) ? 0 : requestSite;
            if (request != null) {
                request.setAttribute("isSiteChanged", isSiteChanged);
            }
            boolean changeTech = false;
            if(techID !=null) {
                
                // No logged-in user and the technician is being cleared
                if(ServiceDeskUtil.getInstance().getUserId()==null && techID == 0) {
                    changeTech=true;
                }
                else {
                    changeTech = HdServiceDeskUtil.getInstance().testTechInSite(techID, requestSite);
                } 
            }
            
            logger.log(Level.FINE, "Inside update request and changeTech is : {0},requestSite:{1}", new Object[]{changeTech, requestSite});
            Long oldGroupID = null;
            if( oldWoDO.containsTable("WorkOrder_Queue") ) {
                oldGroupID = (Long) oldWoDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
            }
            
            oldTechID = (Long) oldWoDO.getFirstValue("WorkOrderStates", "OWNERID");
            if( group != null && !group.equals("-1") && !group.equals(""))
            {
                boolean canChangeGroup = HdServiceDeskUtil.getInstance().testGroupInSite(new Long(group), requestSite);
                Boolean isGroupCompatible = true;
                // Group compatibility is checked against the new technician if one is sent.
                // Otherwise it is checked against the current owner, unless the technician is
                // being cleared with "0".
                if(!group.equals("0")) {
                    if(tech != null && !tech.equals("-1") && !tech.equals("") && !tech.equals("0")) {
                        isGroupCompatible = checkGroupTechMap(group, tech);
                    } else if(oldTechID != null && !"0".equals(tech)) {
                        isGroupCompatible = checkGroupTechMap(group,oldTechID.toString());
                    }
                }
                if(isGroupCompatible) {
                    if(group.equals("0") || canChangeGroup) {
                        isGroupChanged = true;
                        if( woDO.containsTable("WorkOrder_Queue") ) {
                            if( group.equals("0") ) {
                                woDO.deleteRows("WorkOrder_Queue", new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woRow.get("WORKORDERID"), QueryConstants.EQUAL));
                            } else {
                                if(!oldGroupID.equals(new Long(group))) {
                                    woDO.set("WorkOrder_Queue", "QUEUEID", new Long(group));
                                    woDO.set("WorkOrder_Queue", "CREATEDTIME", new Long(System.currentTimeMillis()));
                                    woDO.set("WorkOrder_Queue", "ISESCALATED", Boolean.FALSE);
                                } else {
                                    isGroupChanged = false;
                                }
                            }
                        } else {
                            if( !group.equals("0") ) {
                                Row qrow = new Row("WorkOrder_Queue");
                                qrow.set("QUEUEID", new Long(group));
                                qrow.set("WORKORDERID", woRow.get("WORKORDERID"));
                                qrow.set("CREATEDTIME", new Long(System.currentTimeMillis()));
                                woDO.addRow(qrow);
                            }
                        }
                    }  else{
                        logger.log(java.util.logging.Level.WARNING, "SGT Test Failure: Setting of group to "+group+" could not be done, because it does not belong to site "+requestSite +"or the technician set in the workorder");
                    }
                } else if(oldGroupID!=null && checkGroupTechMap(oldGroupID.toString(),tech)==false) {
                    woDO.deleteRows("WorkOrder_Queue", new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woRow.get("WORKORDERID"), QueryConstants.EQUAL));
                }
            }
            
            if (tech != null && !tech.equals("-1") && !tech.equals("")) {
                logger.log(Level.FINE, "Inside update request and tech is : {0}", tech);
                if(changeTech || tech.equals("0") ) {
                    isTechnicianChanged = true;
                    if (tech.equals("0")) {
                        wosRow.set("OWNERID", null);
                        wosRow.set("ASSIGNEDTIME", new Long(0l));
                        wosRow.set("ISREAD", Boolean.FALSE);
                        // Clearing the technician resets the assignment fields but is reported to
                        // the caller as not changed.
                        isTechnicianChanged = false;
                    }
                    else {
                        if(oldTechID!=null && oldTechID.equals(techID)){
                            isTechnicianChanged = false;
                        } else {
                            wosRow.set("OWNERID", techID);
                            wosRow.set("ASSIGNEDTIME", new Long(System.currentTimeMillis()));
                        }
                    }
                }
                else{
                    logger.log(java.util.logging.Level.WARNING, "SGT Test Failure: Assignment to technician "+tech+" could not be done, because it does not belong to site "+requestSite);
                }
            
            }
            // Site, group and technician compliance is rechecked only for bulk edits and for API
            // calls that are not from business rule scripts.
            if(isBulkEdit || (isForAPI && !forBusinessRulesScript)){
                checkSGTCompliance(woDO);
            }
            // ----------------------------------
            // WOChange : Checking if the request is Bulk Edit
            // ----------------------------------
            if( !isBulkEdit ) {
                logger.log(java.util.logging.Level.FINE,"reqID : {0} reqName : {1}", new Object[]{reqID, reqName});
                if(!spotEdit && reqID != null && !reqID.equals("")){
                    if (reqID != null && !reqID.equals("") && reqName != null && !reqName.equals("")){
                        if (ServiceDeskUtil.getInstance().isTechnician()){
                            if(ServiceDeskUtil.isMSPLicense()){
                                // The requester ID may be replaced by the result of checkForUser.
                                // The MSP form of that check also takes the request's site.
                                reqID = checkForUser(new Long(reqID), reqName, requestSite);
                            } else {
                                reqID = checkForUser(new Long(reqID), reqName);
                            }
                        }
                        woRow.set("REQUESTERID",new Long(reqID));
                        Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(new Long(reqID));
                        woRow.set("DEPTID",deptID);
                    }
                }
                if (!spotEdit) {
                    if(oboUserID != null && !"".equals(oboUserID)) {
                        woRow.set("OBOID", new Long(oboUserID));
                    } else if( !isForAPI && "Requester".equals(ServiceDeskUtil.getInstance().getUserType()) ) {
                        woRow.set("OBOID", null);
                    }
                }
                if( createdTimeStr!=null && !"-1".equals(createdTimeStr) && createdTime != null){
                    woRow.set("CREATEDTIME", new Long(createdTime));
                }
            }
            if (modeID!=null && !modeID.equals("") && !modeID.equals("-1")) {
                if (modeID.equals("0")) {
                    woRow.set("MODEID", null);
                } else {
                    woRow.set("MODEID", new Long(modeID));
                }
            }
            // Closed, Resolved and other non-pending statuses are not written to STATUSID here;
            // only the flags are set, and the caller acts on them. Only a pending status is stored
            // directly, with ISFCR reset. A business rule script is the exception (see below).
            if (status!=null && !status.equals("") && !status.equals("0") && !status.equals("-1") && !oldStatusID.toString().equals(status)) {
                cancelEditing = Boolean.TRUE;
                
                if ( status.equals(sdUtil.getStatusID("Closed").toString()) ) {
                    toCloseRequest = true;
                    requestCompleted = true;
                }
                else if ( status.equals(sdUtil.getStatusID("Resolved").toString())) {
                    toResoleRequest = true;
                    requestCompleted = true;
                }
                else if (isCompletedStatus) {
                    requestCompleted=true;
                }
                else {
                    wosRow.set("STATUSID", new Long(status));
                    wosRow.set("ISFCR", false);
                    isStatusChanged = true;
                }
                
                // Moving from Closed to a pending status marks the request as reopened.
                if( isPending && oldStatusID.equals(sdUtil.getStatusID("Closed")) ) {
                    wosRow.set("REOPENED", true);
                }
                if( ServiceDeskUtil.getInstance().isMSPLicense() ){
                    if( oldStatusID.equals(sdUtil.getStatusID("Closed")) ) {
                        // Under an MSP license, any status change away from Closed releases the
                        // billing units consumed by the request.
                        MSPFactory.getMSPBillingUtil().removeConsumedUnitsForRequest(Long.parseLong(workorderID.toString()),MSPBillingUtilStub.ActionOnWorkOrder.REOPEN);
                    }
                }
                
                if(forBusinessRulesScript){
                    // A business rule script stores the new status directly, even a completing
                    // one. The closing rules are then checked at the end of this method.
                    wosRow.set("STATUSID", new Long(status));
                }
            }
            
            // The first-call-resolution flag is taken from the form only for API calls.
            if(markFCR!=null && isForAPI ){
                wosRow.set("ISFCR", markFCR);
            }
            
            if(priority != null && !priority.equals("") && !priority.equals("-1"))
            {
                if(priority.equals("0"))
                    wosRow.set("PRIORITYID", null);
                else
                    wosRow.set("PRIORITYID",new Long(priority));
            }
            
            if( level!=null && !level.equals("") && !level.equals("-1")) {
                if( level.equals("0") ) {
                    wosRow.set("LEVELID", null);
                } else {
                    wosRow.set("LEVELID", new Long(level));
                }
            }
            if( urgency!=null && !urgency.equals("") && !urgency.equals("-1") )
            {
                if( urgency.equals("0") ) {
                    wosRow.set("URGENCYID", null);
                }
                else
                    wosRow.set("URGENCYID",new Long(urgency));
            }
            if( impact!=null && !impact.equals("") && !impact.equals("-1")) {
                if( impact.equals("0") )
                    wosRow.set("IMPACTID", null);
                else
                    wosRow.set("IMPACTID", new Long(impact));
            }
            // ----------------------------------
            // WOChange : Not updating service for catalog template requests
            // ----------------------------------
            if(!isCatalogTemplate) {
                if(service != null && !service.equals("") && !service.equals("-1")){
                    if(service.equals("0")){
                        woRow.set("SERVICEID",null);
                    }else{
                        newServiceId = new Long(service);
                        woRow.set("SERVICEID", newServiceId);
                    }
                }
            }
            // In bulk edit, when technicians may not override priority, the priority is derived
            // from the impact and urgency matrix. A result of -1 means there is no matrix entry,
            // so the priority is cleared.
            if(getTechOverridePriority().equals("false") && isBulkEdit) {
                Long temp1 = (Long)wosRow.get("IMPACTID");
                Long temp2 = (Long)wosRow.get("URGENCYID");
                if(temp1!= null && temp2 != null){
                    Long temp3 = getPriorityFromMatrix(temp1, temp2);
                    if(temp3.equals(new Long("-1"))) {
                        wosRow.set("PRIORITYID", null);
                    } else {
                        wosRow.set("PRIORITYID", temp3);
                    }
                }
            }
            
            // ----------------------------------
            // WOChange : Set only when not null and not empty
            // ----------------------------------
            if (impactDetails !=null && !impactDetails.trim().equals("")){
                wosRow.set("IMPACTDETAILS",impactDetails);
            }
            
            if(requestType!=null && !requestType.equals("") && !requestType.equals("-1")) {
                if(requestType.equals("0"))
                    wosRow.set("REQUESTTYPEID",null);
                else
                    wosRow.set("REQUESTTYPEID",new Long(requestType));
            }
            
            // WOChange : Clearing the closure details unless the new status is Closed, or Resolved when aging is enabled
            if( status!=null && !status.equals("0") && !status.equals("-1") && 
                      !SDUtil.getStatusInternalName(new Long(status), null).equals("Closed") && 
                      ( !isAgingEnabled() || !SDUtil.getStatusInternalName(new Long(status), null).equals("Resolved") ) ) {
                // Closure code and comments are cleared unless the new status is Closed, or
                // Resolved when aging is enabled. They are also kept when no status is sent.
                wosRow.set("CLOSURECODEID",null);
                wosRow.set("CLOSURECOMMENTS", null);
            }
            else {
                if(closureCode != null && !closureCode.equals("")  && !closureCode.equals("-1")){
                    if(closureCode.equals("0"))
                        wosRow.set("CLOSURECODEID",null);
                    else
                        wosRow.set("CLOSURECODEID",new Long(closureCode));
                }
                if(closureComment !=null && !closureComment.trim().equals("")) {
                    // A single "-" clears the closure comments, because a blank value means "not
                    // sent".
                    if( closureComment.equals("-") ) {
                        wosRow.set("CLOSURECOMMENTS", null);
                    } else {
                        wosRow.set("CLOSURECOMMENTS", closureComment);
                    }
                }
            }
            if(emailCC!= null ){
                if("".equals(emailCC.trim())){
                    wosRow.set("EMAIL_CC", null);
                }else{
                    // Duplicate addresses in the comma-separated CC list are removed before
                    // storing. A blank list clears the field.
                    emailCC=StringUtil.getInstance().removeDuplicateString(emailCC, ",");// No I18N
                    wosRow.set("EMAIL_CC",emailCC);
                    logger.log(Level.FINE, "Updating the Email CC users with "+ emailCC);
                }
            }
            Vector udfVector = null;
            // A failure to load the additional field definitions is only printed; the update goes
            // on without them.
            try{
                udfVector = ServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest("WorkOrder_Fields");
            }
            catch(Exception e){
                e.printStackTrace();
            }
            logger.log(Level.FINE, "udfVector is " +udfVector);
            if( request != null ) {
                HashMap returnMap =  updateForm.getWorkOrderUDFMap();
                // Additional field values are read from the HTTP request only when the form does
                // not already carry them.
                if(returnMap == null || returnMap.size()<=0){
                    returnMap = WorkOrderOperationUtil.getInstance().getWOAttributeValuesAsHashMap(request);
                    updateForm.setWorkOrderUDFMap(returnMap);
                }
            }
            Vector multiUDFVector = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest("WorkOrder_Multi_Fields");
            if(isBulkEdit){
                // Additional fields of catalog requests are not changed by a bulk edit.
                if(!isCatalogTemplate) {
                    if( udfVector.size() > 0 ) {
                        woDO = ServiceDeskUtil.getInstance().insertUDFProps2Call(updateForm, woDO, woRow.get("WORKORDERID"), udfVector, "WorkOrder_Fields", "WORKORDERID", false, true);
                    }
                    woDO = ServiceDeskUtil.getInstance().insertUDFProps2Call(updateForm, woDO, woRow.get("WORKORDERID"), multiUDFVector, "WorkOrder_Multi_Fields", "WORKORDERID", false, true);
                } else {
                    logger.log(java.util.logging.Level.INFO, "Additional fields not updated for service requests {0} ", woRow.get("WORKORDERID"));
                }
            }
            else {
                // A catalog request gets its service's own field table and the common catalog
                // fields, before the general request fields.
                if( isCatalogTemplate ) {
                    Long serviceID = ServiceTemplateUtil.getInstance().getParentService(oldReqTemplate);
                    String serviceTableName = ServiceCatalogUtil.getInstance().getServiceTable(serviceID);
                    
                    Vector sudfVector = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest(serviceTableName);
                    woDO = ServiceDeskUtil.getInstance().insertUDFProps2Call(updateForm, woDO, woRow.get("WORKORDERID"), sudfVector, serviceTableName, "WORKORDERID", false,false);
                    
                    Vector gudfVector = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest("ServiceCatalog_Fields");
                    woDO = ServiceDeskUtil.getInstance().insertUDFProps2Call(updateForm, woDO, woRow.get("WORKORDERID"), gudfVector, "ServiceCatalog_Fields", "WORKORDERID", false,false);
                    if( udfVector.size() > 0 ) {
                        woDO = ServiceDeskUtil.getInstance().insertUDFProps2Call(updateForm, woDO, woRow.get("WORKORDERID"), udfVector, "WorkOrder_Fields", "WORKORDERID", false, false);
                    }
                    woDO = ServiceDeskUtil.getInstance().insertUDFProps2Call(updateForm, woDO, woRow.get("WORKORDERID"), multiUDFVector, "WorkOrder_Multi_Fields", "WORKORDERID", false,false);
                    
                }
                else {
                    if( udfVector.size() > 0 ) {
                        woDO = ServiceDeskUtil.getInstance().insertUDFProps2Call(updateForm, woDO, woRow.get("WORKORDERID"), udfVector, "WorkOrder_Fields", "WORKORDERID", false, false);
                    }
                    woDO = ServiceDeskUtil.getInstance().insertUDFProps2Call(updateForm, woDO, woRow.get("WORKORDERID"), multiUDFVector, "WorkOrder_Multi_Fields", "WORKORDERID", false,false);
                }
            }
            boolean resourceModified = false;
            // Resource details change only for single edits of catalog requests, when the form
            // marks them modified or the call comes from the API.
            if( !isBulkEdit && isCatalogTemplate && (updateForm.getResourceModified() || isForAPI) ) {
                resourceModified = ServiceCatalogUtil.getInstance().updateWorkOrderResourcesInfo(woDO, updateForm.getResourcesInfo(),isForAPI);
            }
            woDO.updateRow(woRow);
            woDO.updateRow(wosRow);
            woDO.updateRow(woDesc);
            
            // requestProperties is both input and output. The change flags below tell the caller
            // which follow-up actions to run.
            if(requestProperties!=null){ //filling request properties for the caller
                requestProperties.put("cancelEditing", cancelEditing);
                requestProperties.put("toCloseRequest", toCloseRequest);
                requestProperties.put("requestCompleted", requestCompleted);
                requestProperties.put("toResoleRequest", toResoleRequest);
                requestProperties.put("isStatusChanged", isStatusChanged);
                requestProperties.put("isSiteChanged", isSiteChanged);
                requestProperties.put("isGroupChanged", isGroupChanged);
                requestProperties.put("isTechnicianChanged", isTechnicianChanged);
                requestProperties.put("requestSite", requestSite);
                requestProperties.put("dissociatePRsFromSR", dissociatePRsFromSR);
                requestProperties.put("resourceModified", resourceModified);
                if(newCIs!=null) requestProperties.put("newCIs", newCIs);
                requestProperties.put("groups",group);
                requestProperties.put("technicians",tech);
                requestProperties.put("newStatus",status);
                requestProperties.put("isCompletedStatus", isCompletedStatus);
                requestProperties.put("techID", techID);
                // The key here is the Boolean constant IS_DESC_CHANGED, whose value is false, not
                // a string. Callers must look the flag up with that same constant; a lookup by the
                // string "IS_DESC_CHANGED" finds nothing.
                requestProperties.put(IS_DESC_CHANGED, isDescChanged);
                requestProperties.put("oldDescription", oldDescription);
                if(forBusinessRulesScript && !oldStatusID.toString().equals(status)){
                    HashMap statusChangeInfo = new HashMap();
                    statusChangeInfo.put("status", status);
                    statusChangeInfo.put("status_change_comments", updateForm.getStatusComment());
                    requestProperties.put("statusChangeInfo", statusChangeInfo);
                }
            }
            
            // Validating the closing rules when a business rule script completes the request
            if (forBusinessRulesScript && (updateForm.getStatus() != null && !"0".equals(updateForm.getStatus()) && !sdUtil.getIsPending(new Long(updateForm.getStatus())) || toCloseRequest || requestCompleted || toResoleRequest)) {
                
                // When a business rule script completes the request, the closing rules must pass
                // or an exception is thrown. The task and worklog checks are skipped when the
                // status itself is unchanged.
                boolean skipTaskandWorkLogValidation = false;
                
               if (updateForm.getStatus()!=null && oldStatusID.toString().equals(updateForm.getStatus())) {
                    skipTaskandWorkLogValidation=true;
                }
               
               Boolean hasDependency = (Boolean) woRow.get("HASDEPENDENCY");
               // Dependent requests must be completed first; this call is only reached for
               // requests flagged HASDEPENDENCY.
               if(hasDependency){
                    checkDependencyRequestsCompleted((Long)workorderID);
               }
               
                ArrayList toFill = new ArrayList();
                Boolean closability = checkClosability((String) workorderID.toString(), toFill, woDO, forBusinessRulesScript,updateForm,skipTaskandWorkLogValidation);
                if( !closability ){
                    HdServiceDeskUtil.getInstance().populateErrorLog("Request", "Request Closing Rule Violation. Request cannot be closed::" + toFill, "");
                    throw MessageUtil.getInstance().constructSDException("api.request.close.failuremsg", null, toFill.toArray(new String[toFill.size()])); //No I18N
                }
            }
            
        }
        catch(ServiceDeskException sde){
            sde.printStackTrace();
            logger.log(Level.SEVERE, "ServiceDeskException while updating WOForm to woDO");
            throw sde;
        }
        catch(Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while updating WOForm to woDO");
            throw e;
        }
        
        return woDO;
    }
    
}
