package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.form.BulkEditRequestForm;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.json.JSONObject;

public class WorkOrderUtil {

    private HdServiceDeskUtil sdUtil = null;

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    public static String woEdited = "2";

    public enum WOAction {
        TECH_EDIT("TECH_EDIT"),
        TECH_MERGE("TECH_MERGE"),
        TECH_REPLY("TECH_REPLY"),
        TECH_NOTES("TECH_NOTES");

        private String gcActionStr;
        WOAction(String actionStrArg) {
            this.gcActionStr = actionStrArg;
        }
        public String toString() {
            return this.gcActionStr;
        }
    }

    public Boolean updateRequest(String requestID, ActionForm form, HttpServletRequest request, Boolean isBulkEdit, Boolean isForAPI) throws ServiceDeskException {
        logger.log(Level.FINE,"isBulkEdit is " + isBulkEdit);
        WorkOrderForm updateForm = null;
        if (isBulkEdit) {
            updateForm = (BulkEditRequestForm)form;
        } else {
        updateForm = (WorkOrderForm)form;
        }
        String woID = requestID;
        if(woID != null) {
            Boolean valid = checkTrash(Long.valueOf(woID));
            if(!valid) {
                return false;
            }
        }
        if (woID == null  || woID.equals("")) {
            return false;
        }
        logger.log(Level.FINE, "Inside Update Request for  woID "+requestID);
        Long workorderID = new Long(woID);

        String requestTemplate = updateForm.getReqTemplate();
        if(requestTemplate == null && request !=null) {
            requestTemplate = request.getParameter("reqTemplate");
        }
        String modeID = updateForm.getModeID();
        String siteID = updateForm.getSiteID();
        String group	= updateForm.getGroup();
        String tech	= updateForm.getTechnician();
        String category = updateForm.getCategory();
        String subcategory = updateForm.getSubCategory();
        String itemcategory = updateForm.getItem();
        String priority = updateForm.getPriority();
        String level = updateForm.getLevel();
        String status = updateForm.getStatus();
		String firstStatus = updateForm.getStatus();
		
        String memo = updateForm.getMemo();
        String resolution = updateForm.getResolution();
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
        String title = updateForm.getTitle();
        String description = updateForm.getDescription();

        String selectedCIs[] = null;
        String dueByTimeStr = updateForm.getDueByDate();
        String createdTimeStr = updateForm.getCreatedTime();
        String frDueByTimeStr = updateForm.getFrDueByDate();
        String emailCC = updateForm.getEmailCC();
        String editor = updateForm.getEditor();
		String editorName = updateForm.getEditorName();
        Boolean templateChanged = false;
        Boolean isStatusChanged = false;
        Boolean isSiteChanged = false;
        Boolean isGroupChanged = false;
        Boolean isTechnicianChanged = false;
        Boolean isDueByTimeChanged = false;
        Boolean isCategoryChanged = false;
        Boolean isSubCategoryChanged = false;
        Boolean isImpactChanged = false;
        Boolean isUrgencyChanged = false;

        Long[] oldCIs = null;
        Long oldServiceId = null;
        Long[] newCIs = null;
        Long newServiceId = null;
        Long oldStatus = null;

        //previous technician
        Long oldTechID = null;
        Long statusID = null;
        Long createdTime = null;
        Long dueByTimeStr_long = 0l;
        Long frDueByTimeStr_long = 0l;

        Long techID = (tech == null ||"".equals(tech) ) ? null : new Long(tech);

        Boolean toCloseRequest = false;
        Boolean requestCompleted = false;
        Boolean toResoleRequest = false;
        ServiceDeskException requestResolveExp = null;
        Long oldReqTemplate = null;
		Boolean cancelEditing = Boolean.FALSE;
        String statusChangeReason = null;
        String statusChangeCommentMand = null;
        boolean isStatusChangeCmntMand = false;

        //statusComment from the reply text area
        String replyStatusChangeComment = updateForm.getStatusComment();
        try{
            statusChangeCommentMand = GlobalConfigUtil.getInstance().getGlobalConfigValue("mandatory","StatusChangeReason");
        }catch(Exception ex){
             throw (ServiceDeskException)ex;
        }
        if(statusChangeCommentMand != null && statusChangeCommentMand.equals("true") ){
            isStatusChangeCmntMand = true;
        }


        if(isBulkEdit){
            if(replyStatusChangeComment != null){
                statusChangeReason = replyStatusChangeComment;
            }else{
                statusChangeReason = memo;
            }
        }else if((request != null) && (request.getParameter("statusChangeComment") != null) ) {
            statusChangeReason = (String)request.getParameter("statusChangeComment");
        }

        logger.log(Level.FINE,"Update Request \nWOID\t\t: {0} \nstatus\t\t: {1} \nlevel\t\t: {2} \nmodeID\t\t: {3} \ngroup\t\t: {4} \ntech\t\t: {5} \ncategory\t: {6} \npriority\t: {7} \nsite\t\t: {8} \nmemo\t\t: {9} \n", new Object[]{requestID, status, level, modeID, group, tech, category, priority, siteID, memo});

        Vector udfVector = null;
        try {
            udfVector = ServiceDeskUtil.getInstance().getUDFWithValues("WorkOrder_Fields", requestID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        logger.log(Level.FINE, "udfVector is "+ udfVector);

        try {
            if (description != null) {
                description =  StringUtil.getInstance().removeMSHtmlComment(description);
            }


            Criteria c = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),workorderID,0);

            if (isForAPI) {
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                if(userId!=null){
                   Criteria siteCriteria = HdServiceDeskUtil.getInstance().getSiteCriteria(userId,"WorkOrder","SITEID",true);
                   logger.log(Level.FINE, "Inside update request and siteCriteria is : {0}", siteCriteria);
                   if(siteCriteria!=null){
                       logger.log(Level.FINE, "Inside update request and siteCriteria is not null ");
                       c = c.and(siteCriteria);
                   }else {
                       logger.log(Level.FINE, "Inside update request and siteCriteria is null");
                   }
                }
            }

            logger.log(Level.FINE, "Inside update request and criteria is : {0}", c);
            DataObject woDO = getWorkOrderPersonality(new Long(woID)) ;
            logger.log(Level.FINE, "Inside update request and personality  DO is : {0}",woDO);
            logger.log(Level.FINE, "Inside update request and personality  DO is : {0}",woDO.isEmpty());

            if(woDO.isEmpty()) {
                return false;
            }
            DataObject OLDWODATAOBJECT = (DataObject) woDO.clone();

            logger.log(Level.FINE, "Inside update request and personality  DO after wodo check is : {0}",woDO.isEmpty());

            if(HdServiceDeskUtil.getInstance().getUserId()!=null){
                if(!checkUserAccessPersmission(workorderID,woDO)){
                    if(request != null){
                        request.setAttribute("Auth-Error",true);
                        return false;
                    }else{
                        logger.log(Level.SEVERE,"User does not have privilege for updating request.  Hence not updating the request.");
                        return false;
                    }
                }
            }

            if(!isEditableIfClosed(woDO)){
                logger.log(Level.INFO,"Request {0} is closed. User is not authorized to edit closed request.", new Object[]{woID} );
                if(request != null){
                    request.setAttribute("Auth-Error",true);
                }
                return false;
            }

            boolean isPending = true;//Assuming by default status is pending
			boolean isCompletedStatus = false;
            if (status != null && !status.equals("0") && !status.equals("-1")) {
                isPending =  (Boolean) DBUtilities.getInstance().getResultObject("StatusDefinition",new Criteria(Column.getColumn("StatusDefinition","STATUSID"),Long.parseLong(status),0),"ISPENDING");
				//Status is either complete or close
				isCompletedStatus = !isPending;
            }
            Row woRow = woDO.getFirstRow("WorkOrder") ;
            Row wosRow = woDO.getFirstRow("WorkOrderStates") ;
            Row woDesc = woDO.getFirstRow("WorkOrderToDescription") ;

            oldCIs = WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(woDO);
            oldServiceId = (Long)woRow.get("SERVICEID");
            oldStatus = (Long)wosRow.get("STATUSID");

             Boolean isCatalogTemplate = (Boolean)woRow.get("IS_CATALOG_TEMPLATE");
             logger.log(Level.FINE,"isCatalogTemplate : "+isCatalogTemplate);
            //Use this old Completed time to calculate the new due by time for reopen scenario
            long woCompletedTime_Old = (Long)woRow.get("COMPLETEDTIME");
	    if(!isBulkEdit) {
                oldReqTemplate = (Long)woRow.get("TEMPLATEID");
                if(!isCatalogTemplate){
                    Long newReqTemplate = null;
                    if( (requestTemplate != null ) && !requestTemplate.equals("0") ) {
                        newReqTemplate = new Long(requestTemplate);
                    }
                    if(((oldReqTemplate != null) && (newReqTemplate != null)) && (!newReqTemplate.equals(oldReqTemplate))) {
                        templateChanged = true;
                    }
                    if( (newReqTemplate != null) && !newReqTemplate.equals("0") ) {
                        woRow.set("TEMPLATEID",newReqTemplate);
                    }

                    if(templateChanged) {
                        ArrayList removedFields = WOTemplateUtil.getInstance().getRemovedTemplateFields(oldReqTemplate,newReqTemplate);
                        if( (removedFields != null) && (removedFields.size() > 0) ) {
                            WOTemplateUtil.getInstance().resetRemovedTemplateFields(null,removedFields,woDO);
                        }
                    }
                }

		if(requestTemplate == null){
		    requestTemplate = oldReqTemplate.toString();
		}

            if ( !"-1".equals(createdTimeStr) && (createdTimeStr != null) && !createdTimeStr.equals(""))
			{
                createdTime = DateTime.dateInLong(createdTimeStr);
                long createdTime_Old = (Long)woRow.get("CREATEDTIME");
                if(createdTime_Old/1000 == createdTime.longValue()/1000){
                    createdTime = createdTime_Old;
                }
            }

            if(!"-1".equals(updateForm.getSelectedCIs())){
                if((updateForm.getSelectedCIs() != null) && !"".equals(updateForm.getSelectedCIs()))
                {
                    selectedCIs = updateForm.getSelectedCIs().split(",");
                }
                if (selectedCIs == null || selectedCIs.length == 0) {
                    if (woRow.get("CIID") != null) {
                        woRow.set("CIID", null);
                        woDO.deleteRows("WorkOrderToCI", new Criteria(Column.getColumn("WorkOrderToCI", "WORKORDERID"), workorderID, 0));
                    }
                } else {
                    Long[] lciIDs = new Long[selectedCIs.length];
                    for (int i = 0; i < selectedCIs.length; i++) {
                        lciIDs[i] = new Long(selectedCIs[i]);
                    }
                    Iterator oldRows = woDO.getRows("WorkOrderToCI");
                    Long[] oldCIIDs = null;
                    if(woDO.size("WorkOrderToCI")>0){
                        oldCIIDs = new Long[woDO.size("WorkOrderToCI")];
                    }

        		    int i=0;
                    while (oldRows.hasNext()) {
                        Row oldRow = (Row) oldRows.next();
                        oldCIIDs[i] = (Long)oldRow.get("CIID");
                        i = i+1;
                    }
                    if (WorkOrderToCIUtil.getInstance().isCIAssociationChanged(oldCIIDs, lciIDs)) {
                        //keep only the selected CIs that are in the user's asset list
                        ArrayList<Long> ciList = new ArrayList<>();
                        LinkedHashMap<Long, String> assetListForUser = AssetUtil.getInstance().getAllAssetListForUser(HdServiceDeskUtil.getInstance().getUserId(), lciIDs);
                        if (assetListForUser != null && !assetListForUser.isEmpty()) {
                            for (int i1 = 0; i1 < selectedCIs.length; i1 ++) {
                                if (assetListForUser.containsKey(lciIDs[i1])) {
                                    ciList.add(lciIDs[i1]);
                                }
                            }
                        }
                        if (ciList.size() > 0) {
                            //update the WorkOrderToCI table only if ciList is not empty
                            newCIs = ciList.toArray(new Long[ciList.size()]);
                            woRow.set("CIID", newCIs[0]);
                            WorkOrderToCIUtil.getInstance().updateWorkOrderToCIMapping(newCIs, woRow, woDO);
                        }
                    }
                }
            }
            if(!spotEdit){
                boolean isDescChanged = false;
				if( (title != null) && !title.equals("") ) {
                    woRow.set("TITLE",title);
                }
                if(isForAPI){
                   if( (description != null) && !description.equals("") ) {
                       if(description.equals("0")){
                           description="";
                       }
                       isDescChanged = true;
                   }
                }else{
                    if(description == null) {
                        description="";
                    }
                    isDescChanged = true;
                }
                if(isDescChanged){
                    woDesc.set("FULLDESCRIPTION",description);
                    String woDescription = description;
                    if(woDescription != null)
                    {
                        woDescription = StringUtil.getInstance().getUnHTMLTrimmedString(woDescription,500);
                    }
                    woRow.set("DESCRIPTION",woDescription);
                }
            }
        } else if(isBulkEdit){
                    createdTime = (Long)woRow.get("CREATEDTIME");
                }
            statusID = (Long)wosRow.get("STATUSID");

            logger.log(Level.FINE, "isPending : {0}  oldStatus : {1}  newStatus {2}", new Object[]{isPending, statusID, status});

            if (status != null && !status.equals("0") && !status.equals("-1") && isPending) {
                woRow.set("COMPLETEDTIME", new Long(0l));
                woRow.set("TIMESPENTONREQ", new Long(0l));
                woRow.set("RESOLVEDTIME", new Long(0l));
            }

            woDO.updateRow(woRow);
            woDO.updateRow(woDesc);
            Long oldCategory = (Long) wosRow.get("CATEGORYID");
            if (category != null && !category.equals("") && !category.equals("-1")) {
                if (category.equals("0")) {
                    wosRow.set("CATEGORYID", null);
                    isCategoryChanged = true;
                } else if (oldCategory == null || !oldCategory.equals(new Long(category))) {
                    wosRow.set("CATEGORYID", new Long(category));
                    isCategoryChanged = true;
                }
            }

            Long oldSubCategory = (Long) wosRow.get("SUBCATEGORYID");
            if (subcategory != null && !subcategory.equals("") && !subcategory.equals("-1")) {
                if (subcategory.equals("0")) {
                    wosRow.set("SUBCATEGORYID", null);
                    isSubCategoryChanged = true;
                } else if ((oldSubCategory == null || !oldSubCategory.equals(new Long(subcategory)))) {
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

            Long oldSiteID = (Long) (woRow.get("SITEID"));
            Long requestSite = null;
            if (siteID != null && !siteID.equals("") && !siteID.equals("-1")) {
                isSiteChanged = true;
                if (siteID.equals("0")) {
                    if (oldSiteID == null) {
                        isSiteChanged = false;
                    } else {
                        woRow.set("SITEID", null);
                    }
                    requestSite = null;
                } else {
                    if (new Long(siteID).equals(oldSiteID)) {
                        isSiteChanged = false;
                    } else {
                        woRow.set("SITEID", new Long(siteID));
                    }
                    requestSite = new Long(siteID);

                }
            } else {
                requestSite = (woRow.get("SITEID") == null) ? 0l : new Long(woRow.get("SITEID").toString());
            }
            requestSite = (requestSite == null) ? 0l : requestSite;

            if(request != null){
                request.setAttribute("isSiteChanged",isSiteChanged);
            }
            
            oldTechID = (Long) wosRow.get("OWNERID");

            if (tech != null && !tech.equals("-1") && !tech.equals("")) {
                logger.log(Level.FINE, "Inside update request and tech is : {0}", tech);
                boolean changeTech = false;

                if(ServiceDeskUtil.getInstance().getUserId() == null && techID.longValue()==0){
                   changeTech = true;//System generated update Request
                }else {
                   changeTech = HdServiceDeskUtil.getInstance().testTechInSite(techID,requestSite);
                }
                logger.log(Level.FINE, "Inside update request and changeTech is : {0},requestSite:{1}",new Object[]{changeTech,requestSite});
                if(!changeTech && !(tech.equals("0"))) {
                    logger.log(Level.WARNING,"SGT Test Failure: Assignment to technician " + tech + " could not be done, because it does not belong to site "+ requestSite);
                } else{
                    isTechnicianChanged = true;
		     if (tech.equals("0")) {
                        wosRow.set("OWNERID",null);
			wosRow.set("ASSIGNEDTIME",new Long(0l));
			 wosRow.set("ISREAD",Boolean.FALSE);
                        isTechnicianChanged = false;
                    } else if((oldTechID != null) && (oldTechID.equals(techID))) {
                                isTechnicianChanged = false;
                        } else {
                               wosRow.set("OWNERID",techID);
				wosRow.set("ASSIGNEDTIME",new Long(System.currentTimeMillis()));
                        }
                    }
            }

            Long oldGroupID = null;

            if (woDO.containsTable("WorkOrder_Queue")) {
                oldGroupID = (Long)woDO.getFirstValue("WorkOrder_Queue","QUEUEID");
            }

            if (group != null && !group.equals("-1") && !group.equals("")) {
                boolean canChangeGroup;
                canChangeGroup = HdServiceDeskUtil.getInstance().testGroupInSite(new Long(group),requestSite);
                if (isBulkEdit && "-1".equals(tech)) {
                    Hashtable queueTechs = HdServiceDeskUtil.getInstance().getQueueTechnicians(group.toString());
                    if (oldTechID != null && queueTechs.get(oldTechID) == null) {
                        canChangeGroup = false;
                        logger.log(Level.WARNING,"SGT Test Failure: Setting of group to " + group + " could not be done");
                    }
                }
                if(!group.equals("0") && !canChangeGroup){
                    logger.log(Level.WARNING,"SGT Test Failure: Setting of group to " + group + " could not be done, because it does not belong to site "+ requestSite +"or the technician set in the workorder");
                } else{
                    isGroupChanged = true;
                    if(woDO.containsTable("WorkOrder_Queue")){
                        if (group.equals("0")) {
                            woDO.deleteRows("WorkOrder_Queue", new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woRow.get("WORKORDERID"),0));
                        } else if (!oldGroupID.equals(new Long(group))) {
                            woDO.set("WorkOrder_Queue", "QUEUEID", new Long(group));
                            woDO.set("WorkOrder_Queue","CREATEDTIME",new Long(System.currentTimeMillis()));
                            woDO.set("WorkOrder_Queue","ISESCALATED",new Boolean(false));
                        } else {
                            isGroupChanged = false;
                        }
                    }else{
                        if (!group.equals("0")) {
                            Row qrow = new Row("WorkOrder_Queue");
                            qrow.set("QUEUEID", new Long(group));
                            qrow.set("WORKORDERID", woRow.get("WORKORDERID"));
                            qrow.set("CREATEDTIME", new Long(System.currentTimeMillis()));
                            woDO.addRow(qrow);
                        }
                    }
                }
            }

            if(isBulkEdit||isForAPI) {
                checkSGTCompliance(woDO);
            }

            if(!isBulkEdit){
                    logger.log(Level.FINE, "reqID : {0} reqName : {1}", new Object[]{reqID, reqName});

                if((!spotEdit) && (reqID != null) && !reqID.equals("") && (reqName != null) && !reqName.equals("")) {
                    if(ServiceDeskUtil.getInstance().isMSPLicense()){
                        reqID = checkForUser(new Long(reqID),reqName,requestSite);
                    }else{
                        reqID = checkForUser(new Long(reqID),reqName);
                    }

                    woRow.set("REQUESTERID",new Long(reqID) );
                    Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(new Long(reqID));
                    woRow.set("DEPTID",deptID);
                }

                if (createdTimeStr != null && !"-1".equals(createdTimeStr)) {
                    woRow.set("CREATEDTIME", new Long(createdTime.longValue()));
                }
            }

            if (modeID != null && !modeID.equals("") && !modeID.equals("-1")) {
                if (modeID.equals("0")) {
                    woRow.set("MODEID",null);
                } else {
                    woRow.set("MODEID",new Long(modeID));
                }

            }

            if(status != null && !status.equals("") && !status.equals("0") && !status.equals("-1")){

                if(!statusID.toString().equals(status) ){
                    cancelEditing = Boolean.TRUE;
                    if (status.equals(sdUtil.getStatusID("Closed").toString())){
                        toCloseRequest = true;
                        requestCompleted = true;
                    }else if ( status.equals((sdUtil.getStatusID("Resolved").toString())) ) {
                        toResoleRequest = true;
                        requestCompleted = true;
                    }else if(isCompletedStatus){
                        requestCompleted = true;
                    }else{
                        wosRow.set("STATUSID",(new Long(status)));
                        isStatusChanged = true;
                    }
                if (isPending && (statusID.equals(sdUtil.getStatusID("Closed"))) ) {
                    wosRow.set("REOPENED", Boolean.valueOf(true));
                    }
                }
            }

            if (priority != null && !priority.equals("") && !priority.equals("-1")) {
                if(priority.equals("0"))
                    wosRow.set("PRIORITYID",null);
                else
                    wosRow.set("PRIORITYID",new Long(priority));
            }

            if (level != null && !level.equals("") && !level.equals("-1")) {
                if(level.equals("0"))
                    wosRow.set("LEVELID",null);
                else
                    wosRow.set("LEVELID",new Long(level));
            }
            if (urgency != null && !urgency.equals("") && !urgency.equals("-1")) {
                if(urgency.equals("0"))
                    wosRow.set("URGENCYID",null);
                else
                    wosRow.set("URGENCYID",new Long(urgency));
            }
            if (impact != null && !impact.equals("") && !impact.equals("-1")) {
                if(impact.equals("0"))
                    wosRow.set("IMPACTID",null);
                else
                    wosRow.set("IMPACTID",new Long(impact));
            }
            if (service != null && !service.equals("") && !service.equals("-1")) {
                if(service.equals("0")){
                    woRow.set("SERVICEID",null);
                 }else {
                    newServiceId = new Long(service);
                    woRow.set("SERVICEID",newServiceId);
                 }
            }

            if(spotEdit) {
            }
            if((getTechOverridePriority().equals("false")) && isBulkEdit) {
                Long temp1=(Long)wosRow.get("IMPACTID");
                Long temp2=(Long)wosRow.get("URGENCYID");
                Long temp3=getPriorityFromMatrix(temp1,temp2);
                if(temp3.equals(new Long("-1"))){
                     wosRow.set("PRIORITYID",null);
                }else{
                    wosRow.set("PRIORITYID", temp3);
                    }
                }
            if(impactDetails != null && !impactDetails.trim().equals("")) {
                wosRow.set("IMPACTDETAILS",impactDetails);
            }

            if (requestType != null && !requestType.equals("") && !requestType.equals("-1")) {
                if(requestType.equals("0"))
                    wosRow.set("REQUESTTYPEID",null);
                else
                    wosRow.set("REQUESTTYPEID",new Long(requestType));
            }
            if( status != null && !status.equals("0") && !status.equals("-1") && !SDUtil.getStatusInternalName(new Long (status),null).equals("Closed")){
                wosRow.set("CLOSURECODEID",null);
                wosRow.set("CLOSURECOMMENTS",null);
            } else{
                if(closureCode != null && !closureCode.equals("") && !closureCode.equals("-1")) {
                    if(closureCode.equals("0"))
                        wosRow.set("CLOSURECODEID",null);
                    else
                        wosRow.set("CLOSURECODEID",new Long(closureCode));
                }

                if (closureComment != null && !closureComment.trim().equals("")) {
                    if(closureComment.equals("-") )
                        wosRow.set("CLOSURECOMMENTS",null);
                    else
                        wosRow.set("CLOSURECOMMENTS", closureComment);
                }
            }
            if(emailCC != null) {
                emailCC = StringUtil.getInstance().removeDuplicateString(emailCC, ",");
                wosRow.set("EMAIL_CC", emailCC);
                logger.log(Level.FINE, "Updating the Email CC users with "+emailCC);
            }

			boolean isEditor = HdSDAuthorizationUtil.getInstance().isEditor(workorderID);
			Long previousEditor = (Long)wosRow.get("EDITORID");
            boolean zero = false;
            boolean one = false;
            boolean two = false;
            boolean three = false;
            boolean four = false;
            boolean five = false;
            Long editorId = null;
            if(editorName != null&& !editorName.equals("")){
                editorId = HdServiceDeskUtil.getInstance().getUserID(editorName);
                editor = editorId.toString();
            }else{
                editor = null;
            }
			if(status ==null){
				status = statusID.toString();
			}


            //check whether the status is a completed (non pending) one
            DataObject statusDo = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
            Criteria stCr = new Criteria(Column.getColumn("StatusDefinition","STATUSID"),new Long(status),0);
            stCr = stCr.and(new Criteria(Column.getColumn("StatusDefinition","ISPENDING"),Boolean.FALSE,0));
            Row stRow = statusDo.getRow("StatusDefinition",stCr);
            Boolean completed = Boolean.FALSE;
            if(stRow != null){
                completed = Boolean.TRUE;
            }
            
            if(!spotEdit) {
					if(isEditor){//if current logged in user is editor
						wosRow.set("EDITING_STATUS",Integer.valueOf(2));//changing the status from in process to revoke lock
						woDO.updateRow(wosRow);
						if(!completed){
                                                            //Resuming the timer if the timer is not stopped
                                                    String stopTimerStatus = ServiceDeskUtil.getInstance().getStopTimer();
                                                    if (stopTimerStatus.equals("false")) {
                                                            startRequestTimer(workorderID);
                                                    }
                                                     if(ApprovalUtil.getInstance().isAutoApproval(workorderID))
                                                       ApprovalUtil.getInstance().resendApprovalNotification(workorderID);
						}
                        zero =true;
					}
					else if( (previousEditor != null) && (editor != null) && !previousEditor.equals(editorId) ){ //different user trying to revoke lock
							if(cancelEditing){
                                                            wosRow.set("EDITING_STATUS",Integer.valueOf(2));//changing the status from in process to revoke lock
                                                            wosRow.set("EDITORID",new Long(editor));
                                                            woDO.updateRow(wosRow);
                                                            if(!completed){
                                                                        //startrequest timer
                                                                startRequestTimer(workorderID);
                                                                     if(ApprovalUtil.getInstance().isAutoApproval(workorderID))
                                                                         ApprovalUtil.getInstance().resendApprovalNotification(workorderID);
                                                            }

                                                            one = true;
							}else{
                                                            wosRow.set("EDITORID",new Long(editor));
                                                            woDO.updateRow(wosRow);
                                                            two = true;
                                                }
						
                            Long userId = ServiceDeskUtil.getInstance().getUserId();
            
            Locale locale = ResourcesUtil.getInstance().getLocale(userId);
            
             SDResourceBundle bnd = new SDResourceBundle(locale);
             String[] names = new String[2];
	names[0] = ServiceDeskUtil.getInstance().getUserName(new Long(previousEditor));
            names[1] = ServiceDeskUtil.getInstance().getUserName(new Long(editor));
			  String histEntry = bnd.getString("sdp.requests.newrequest.editor.changed",names);
                            WritableDataObject hisdaob = new WritableDataObject();

            Row hisRow = getInstance().createHistoryRow(workorderID,userId,"EDITORCHANGED");
                hisRow.set("DESCRIPTION", histEntry);

                hisdaob.addRow(hisRow);

            	ResourcesUtil.getInstance().add(hisdaob);
                                                       }else if(previousEditor != null && editor == null ){//if nullifying
                               wosRow.set("EDITING_STATUS",Integer.valueOf(2));//changing the status from in process to revoke lock
                                wosRow.set("EDITORID",editor);
                                woDO.updateRow(wosRow);
                                if(!completed){                					
                												startRequestTimer(workorderID);                      
												   if(ApprovalUtil.getInstance().isAutoApproval(workorderID))
						   ApprovalUtil.getInstance().resendApprovalNotification(workorderID);
                                }
            
            Long userId = ServiceDeskUtil.getInstance().getUserId();

            Locale locale = ResourcesUtil.getInstance().getLocale(userId);

             SDResourceBundle bnd = new SDResourceBundle(locale);
            String[] names = new String[2];
            names[0] = ServiceDeskUtil.getInstance().getUserName(new Long(previousEditor));
            names[1] = bnd.getString("sdp.admin.requesterDef.none");

            String histEntry = bnd.getString("sdp.requests.newrequest.editor.changed",names);
                                WritableDataObject hisdaob = new WritableDataObject();

                    Row hisRow = getInstance().createHistoryRow(workorderID,userId,"EDITORCHANGED");
                        hisRow.set("DESCRIPTION", histEntry);

                        hisdaob.addRow(hisRow);

                    ResourcesUtil.getInstance().add(hisdaob);
                   three = true;

        }else if(previousEditor == null && editor != null ){
                            if(!cancelEditing){//editor is retained so In process
                                wosRow.set("EDITING_STATUS",Integer.valueOf(1));//setting the status to in process
                                wosRow.set("EDITORID",new Long(editor));
                                woDO.updateRow(wosRow);

                                four = true;
                                stopTimer(woDO,"Onhold");
                            }else{
                                    wosRow.set("EDITING_STATUS",Integer.valueOf(2));//changing the status from in process to revoke lock
                                    wosRow.set("EDITORID",new Long(editor));
                                    woDO.updateRow(wosRow);
                            }
                            Long userId = ServiceDeskUtil.getInstance().getUserId();

                            Locale locale = ResourcesUtil.getInstance().getLocale(userId);

                             SDResourceBundle bnd = new SDResourceBundle(locale);
                            String[] names = new String[2];
                            names[0] = bnd.getString("sdp.admin.requesterDef.none");
                            names[1] = ServiceDeskUtil.getInstance().getUserName(new Long(editor));

                            String histEntry = bnd.getString("sdp.requests.newrequest.editor.changed",names);
                            WritableDataObject hisdaob = new WritableDataObject();

                            Row hisRow = getInstance().createHistoryRow(workorderID,userId,"EDITORCHANGED");
                                hisRow.set("DESCRIPTION", histEntry);

                                hisdaob.addRow(hisRow);

                            ResourcesUtil.getInstance().add(hisdaob);

                        }else if(previousEditor != null && editor != null){
                            if(cancelEditing){
                                       wosRow.set("EDITING_STATUS",Integer.valueOf(2));//changing the status from in process to revoke lock
                                       wosRow.set("EDITORID",new Long(editor));
                                       woDO.updateRow(wosRow);
                                       five = true;
                                       
                                       if(!completed){
                                           startRequestTimer(workorderID);
                                           if(ApprovalUtil.getInstance().isAutoApproval(workorderID))
                                               ApprovalUtil.getInstance().resendApprovalNotification(workorderID);
                                       }
                            }
                        }
	
				}else if( (previousEditor != null) && cancelEditing ){//cancel without else part of modifications
                   			wosRow.set("EDITING_STATUS",Integer.valueOf(2));//changing the status from in process to revoke lock
                   	  woDO.updateRow(wosRow);
						five = true;
						
                        if(!completed){
                            startRequestTimer(workorderID);
                            if(ApprovalUtil.getInstance().isAutoApproval(workorderID))
                                ApprovalUtil.getInstance().resendApprovalNotification(workorderID);
                        }
				}

			woDO.updateRow(woRow) ;

            DataObject woDoForNotification = getRequestNotificationDO(new Long(woID), null, null);
            if(zero){
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification,"Auto_IM_RequestUpdated_Requester");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification,"Auto_IM_RequestUpdated_Technician");
            }else if(one){
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification,previousEditor,"Auto_IM_RequestWaiting_EditorCancelled");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification,"Auto_IM_RequestWaiting_Requester_EditorModified");
            }else if(two){
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification,previousEditor,"Auto_IM_RequestWaiting_EditorCancelled");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification,editorId,"Auto_IM_RequestWaiting_EditorModified");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification,"Auto_IM_RequestWaiting_Requester_EditorModified");
            }else if(three){
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification,previousEditor,"Auto_IM_RequestWaiting_EditorCancelled");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification,"Auto_IM_RequestWaiting_Requester_EditorModified");

            }else if(four){
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification,editorId,"Auto_IM_RequestWaiting_Editor");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification,"Auto_IM_RequestWaiting_Requester");
            }else if(five){
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification,previousEditor,"Auto_IM_RequestWaiting_EditorCancelled");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification,"Auto_IM_RequestWaiting_Requester_EditorModified");

            }

//get the values from the dynamic form
            HashMap returnMap = updateForm.getWorkOrderUDFMap();
            if(returnMap.size() <= 0 || returnMap == null) {
                returnMap = WorkOrderOperationUtil.getInstance().getWOAttributeValuesAsHashMap(request);
                updateForm.setWorkOrderUDFMap(returnMap);
            }

            if (isBulkEdit) {
                if(!isCatalogTemplate){
                    if(udfVector.size()>0){
                        woDO = ServiceDeskUtil.getInstance().insertUDFProps2Call(form, woDO, woRow.get("WORKORDERID"),
                                udfVector, "WorkOrder_Fields", "WORKORDERID", false, true);

                    }
                }else{
                    logger.log(Level.INFO, "Additional fields not updated for service requests {0} ",(Object)woRow.get("WORKORDERID"));
                }
            } else {
                if(isCatalogTemplate){
                    Long serviceID = ServiceTemplateUtil.getInstance().getParentService(oldReqTemplate);
                    String serviceTableName = ServiceCatalogUtil.getInstance().getServiceTable(serviceID);
                    Vector sudfVector = HdServiceDeskUtil.getInstance().getUserDefinedFields(serviceTableName);
                    woDO = ServiceDeskUtil.getInstance().insertUDFProps2Call(form,woDO,woRow.get("WORKORDERID"),sudfVector,serviceTableName,"WORKORDERID",false,false);
                    woDO = HdServiceDeskUtil.getInstance().updateUDFInformation(form,woDO,woRow.get("WORKORDERID"),"ServiceCatalog_Fields",Boolean.FALSE);
                    // updating default fields
                    if(udfVector.size()>0){
                        woDO = ServiceDeskUtil.getInstance().insertUDFProps2Call(form,woDO,woRow.get("WORKORDERID"),udfVector,"WorkOrder_Fields","WORKORDERID",false,false);
                    }
                }else{
                    if(udfVector.size()>0){
                        woDO = ServiceDeskUtil.getInstance().insertUDFProps2Call(form,woDO,woRow.get("WORKORDERID"),udfVector,"WorkOrder_Fields","WORKORDERID",false,false);
                    }
                }
            }
            DataObject historyDO =  DataAccessUtil.getInstance().constructDataObject();
            if(!isBulkEdit && !isForAPI) {
                if (request != null) {
                    Long userID = ServiceDeskUtil.getInstance().getUserId();

                    Locale locale = ResourcesUtil.getInstance().getLocale(userID);

                    SDResourceBundle bnd = new SDResourceBundle(locale);

                    Row descRow = woDO.getRow("WorkOrderToDescription");
                    String fromurl = request.getParameter("from");
                    String desc = null;
                    if("WOResolution".equalsIgnoreCase(fromurl)){
                        desc = ServiceDeskUtil.getInstance().updateImageURLInData((String)descRow.get("FULLDESCRIPTION"),woRow.get("WORKORDERID"),null,request.getParameter("MOD_IND"),(String)null,request.getRealPath("/"));
                    }else{
                        desc = ServiceDeskUtil.getInstance().updateImageURLInData((String)descRow.get("FULLDESCRIPTION"),woRow.get("WORKORDERID"),request.getParameterValues("INLINEIMAGES"),request.getParameter("MOD_IND"),(String)null,request.getRealPath("/"));
                    }

                    Boolean addDescAttachment = false;

                    Long tempid = (Long)descRow.get("ATTACHMENTID");
                    int descsize = (int)ServiceDeskUtil.getInstance().getDescriptionSize();
                    if (desc.length() < descsize) {
                        descRow.set("FULLDESCRIPTION", desc);
                        descRow.set("ATTACHMENTID", null);
                        if (tempid != null) {
                        AttachmentUtil.getInstance().deleteAttachments(tempid);
                        }
                    } else {
						addDescAttachment = true;
                        descRow.set("FULLDESCRIPTION", StringUtil.getInstance().getUnHTMLTrimmedString(desc, descsize));
                    }
                    woDO.updateRow(descRow);
					if(addDescAttachment) {
                         // Moving the description to an attachment when it exceeds the description size
						moveRequestDescriptionAsAttachment(desc,woDO);
                         if (tempid != null) {
							AttachmentUtil.getInstance().deleteAttachments(tempid);
						 }
					}
                    String[] toBeDeleted = request.getParameterValues("toBeDeleted");
                    if (toBeDeleted != null) {
                        for (int cn = 0; cn < toBeDeleted.length; cn++) {
                            String attId = toBeDeleted[cn];
                            String path = AttachmentUtil.getInstance().getAttachmentPath(new Long(attId));
                            AttachmentUtil.getInstance().deleteAttachments(new Long(attId));
                            String operationDetail = bnd.getString("sdp.notification.request.deleteAttachments",new Object[] {path, woID});
                            QueueUtil.getInstance().checkAndSendQEditNotification(new Long(woID), operationDetail);
                        }
                        HdAttachmentUtil.getInstance().updateWOAttachments(new Long(requestID));
                    }

                    if ((request != null) && (request.getParameter("attach") != null)) {
                        String[] attachments = request.getParameterValues("attach");
                        String[] attachSize = request.getParameterValues("attSize");
                        String[] attachdisc = request.getParameterValues("att_desc");
                        String atts = "";
                        String sizes = "";

                        for (int i = 0; i < attachments.length; i++) {
                            atts += attachments[i] + ",";
                            sizes += attachSize[i] + ",";
                        }

                        AttachmentUtil.getInstance().addAttachments(atts, sizes, "Request", HdServiceDeskUtil.getInstance().getUserId(), (Long) woRow.get("WORKORDERID"), ((Long) woRow.get("CREATEDTIME")).longValue());
                        String operationDetail = bnd.getString("sdp.notification.request.addAttachments",new Object[] {workorderID, atts});

                        QueueUtil.getInstance().checkAndSendQEditNotification(workorderID, operationDetail);
                        HdAttachmentUtil.getInstance().updateWOAttachments(workorderID);
                    }

                }
            }

            Row woRowBeforeRule = woDO.getFirstRow("WorkOrder");
            Long reqTemplateBeforeRule = null;
            reqTemplateBeforeRule = (Long)woRowBeforeRule.get("TEMPLATEID");

            Hashtable ruleNotificationList = null;

            ruleNotificationList = applyBusinessRule(woDO, woEdited);

            applyPriorityMatrix(woDO);



            Long slaID_Old = (Long) woRow.get("SLAID");
            Long dueByTime_Old = (Long) woRow.get("DUEBYTIME");
            Long frDueByTime_Old = (Long) woRow.get("FR_DUETIME");

            DataObject woDOCloned = (DataObject)woDO.clone();
            woDOCloned = getSLAID(woDOCloned);

            Row woCRowNew = woDOCloned.getFirstRow("WorkOrder");
            Long dueByTime_New  = (Long) woCRowNew.get("DUEBYTIME");
            Long frDueByTime_New  = (Long) woCRowNew.get("FR_DUETIME");

            Long slaID_New = (Long) woCRowNew.get("SLAID");
            if(!isBulkEdit) {
                if ((dueByTimeStr != null) && !dueByTimeStr.equals("")) {
                    dueByTimeStr_long = new Long(DateTime.dateInLong(dueByTimeStr));
                }
                if ((frDueByTimeStr != null) && !frDueByTimeStr.equals("")) {
                    frDueByTimeStr_long = new Long(DateTime.dateInLong(frDueByTimeStr));
                }
            }
			
            Long dueByTime = null;
			//Start and end of the day of the old due by time
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis( dueByTime_Old );
				int date 	= cal.get(Calendar.DATE);
				int month  	= cal.get(Calendar.MONTH);
				int year	= cal.get(Calendar.YEAR);
			GregorianCalendar gcal = new GregorianCalendar();
			gcal.set( year,month,date,00,00,00 );
			Long dayStart = new Long( gcal.getTimeInMillis() );
			gcal.set( year,month,date,23,59,59 );
			Long dayEnd  = new Long( gcal.getTimeInMillis() );
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm");
                                boolean checkDueBytime = true;
                                boolean checkFrDueBytime = true;
                                if(updateForm.getDueByDate()!=null && !"".equals(updateForm.getDueByDate()) && updateForm.getDueByDateChanged() != null && !"".equals(updateForm.getDueByDateChanged())){
                                        Long dueByTimeForm = Long.parseLong(updateForm.getDueByDate());
                                        
                                        Long dueByTime_Changed = Long.parseLong(updateForm.getDueByDateChanged());
                                        
                                        String dueByTimeForm_Date = sdf.format(dueByTimeForm);
                                        String dueByTime_Changed_Date = sdf.format(dueByTime_Changed);
                                        if(!dueByTimeForm_Date.equals(dueByTime_Changed_Date)){
                                            checkDueBytime = true;
                                        }
                                        else{
                                            checkDueBytime = false;
                                        }
                                }
                                if(updateForm.getFrDueByDate()!=null && !"".equals(updateForm.getFrDueByDate()) && updateForm.getFrDueByDateChanged() != null && !"".equals(updateForm.getFrDueByDateChanged())){
                                        Long frDueByTimeForm = Long.parseLong(updateForm.getFrDueByDate());
                                        Long frDueByTime_Changed = Long.parseLong(updateForm.getFrDueByDateChanged());
                                        
                                        String frDueByTimeForm_Date = sdf.format(frDueByTimeForm);
                                        String frDueByTime_Changed_Date = sdf.format(frDueByTime_Changed);
                                        if(!frDueByTimeForm_Date.equals(frDueByTime_Changed_Date)){
                                            checkFrDueBytime = true;
                                        }
                                        else{
                                            checkFrDueBytime = false;
                                        }
                                }
            Long frDueByTime = null;            				
			if(!isBulkEdit) {                
				if( (dueByTimeStr_long != 0) && ( dueByTimeStr_long.longValue()/1000 != dueByTime_Old.longValue()/1000 ) && checkDueBytime) {
                    
                    dueByTime = dueByTimeStr_long;
                    
					if( (dueByTimeStr_long/1000) <= (dayStart/1000) || (dueByTimeStr_long/1000) >= (dayEnd/1000) ) {
                        
						isDueByTimeChanged=true;
                        
                    }
                    
				} else if( ((slaID_Old == null) && (slaID_New != null)) || ((slaID_Old != null) && (slaID_New == null)) || ((slaID_Old != null) && (slaID_New != null) && (slaID_Old.intValue() != slaID_New.intValue())) ) {
                    
					dueByTime = dueByTime_New;
                    
					if( (dueByTime_New/1000) <= (dayStart/1000) || (dueByTime_New/1000) >= (dayEnd/1000) ) {
						isDueByTimeChanged=true;
                    }
                    
				} else if(isSiteChanged && checkForSiteChange(oldSiteID,requestSite)){
                    
					dueByTime = dueByTime_New;
                    
				} else {
                    
					dueByTime = dueByTime_Old;
                    
                }
                
				if( (frDueByTimeStr_long != 0) && ( frDueByTimeStr_long.longValue()/1000 != frDueByTime_Old.longValue()/1000 ) && checkFrDueBytime) {
                    
                    frDueByTime = frDueByTimeStr_long;
                    
				} else if( ((slaID_Old == null) && (slaID_New != null)) || ((slaID_Old != null) && (slaID_New == null)) || ((slaID_Old != null) && (slaID_New != null) && (slaID_Old.intValue() != slaID_New.intValue())) ) {
                    
					frDueByTime = frDueByTime_New;

				} else {
                    
					frDueByTime = frDueByTime_Old;
                    
                }

            }else {
                
				if( ((slaID_Old == null) && (slaID_New != null)) || ((slaID_Old != null) && (slaID_New == null)) || ((slaID_Old != null) && (slaID_New != null) && (slaID_Old.intValue() != slaID_New.intValue())) ) {
                    
					dueByTime = dueByTime_New;
					frDueByTime = frDueByTime_New;
					isDueByTimeChanged=true;
                    
				} else if(isSiteChanged && checkForSiteChange(oldSiteID,requestSite)){
                    
					dueByTime = dueByTime_New;
					frDueByTime = frDueByTime_New;
                    
				} else {
                    
					dueByTime = dueByTime_Old;
					frDueByTime = frDueByTime_Old;
                    
				}
			}

            if ((dueByTime != null) && (dueByTime.longValue() != dueByTime_Old.longValue())) {

                woRow.set("DUEBYTIME", dueByTime);
				/*
				 * Resetting on escalated ,overdue value during status change coz the status colud be
				 * onhold and dueby time will be less than current time
				 */
				if(isStatusChanged || !sdUtil.getStatusStopClock(statusID) ) {
                    if(dueByTime > System.currentTimeMillis()) {
                        wosRow.set("ISOVERDUE", new Boolean(false));
                        wosRow.set("ISESCALATED", new Boolean(false));
                    } else if(dueByTime > 0) {
                        wosRow.set("ISOVERDUE", new Boolean(true));
                    }
				}
                //check for request closed or completed. If so, compare with completed time to mark as overdue
                Long completedTime = (Long) woRow.get("COMPLETEDTIME");
                if((completedTime != null) && (completedTime.longValue() != 0)) {
                    if(dueByTime > completedTime) {
                        wosRow.set("ISOVERDUE", Boolean.FALSE);
                    }
                    else {
                        wosRow.set("ISOVERDUE", Boolean.TRUE);
                    }
                }
                woDO.updateRow(wosRow);
                woDO.updateRow(woRow) ;
            }
            if ((frDueByTime != null) && (frDueByTime.longValue() != frDueByTime_Old.longValue())) {
                woRow.set("FR_DUETIME", frDueByTime);
                woRow.set("DUEBYTIME", dueByTime);
			Long respondedTime = (Long)woRow.get("RESPONDEDTIME");

			if( (frDueByTime > 0) && ((frDueByTime < respondedTime) || ((respondedTime <= 0) && (frDueByTime < System.currentTimeMillis()))) ) {
                    wosRow.set("IS_FR_OVERDUE",Boolean.TRUE);
                } else{
                    wosRow.set("IS_FR_OVERDUE",Boolean.FALSE);
                }
                woDO.updateRow(wosRow);
                woDO.updateRow(woRow) ;
            }
            if (((slaID_Old == null) && (slaID_New != null)) || ((slaID_Old != null) && (slaID_New == null)) || ((slaID_Old != null) && (slaID_New != null) && (slaID_Old.intValue() != slaID_New.intValue()))) {
                woRow.set("SLAID", slaID_New);
                woDO.updateRow(woRow);
            }
            if (isStatusChanged && !statusID.toString().equals(status)){

                if(!(sdUtil.getStatusStopClock(statusID) && sdUtil.getStatusStopClock(new Long(status)))){
                    if((sdUtil.getStatusStopClock(new Long(status))) && (!(sdUtil.getStatusStopClock(statusID)))) {
                        requestHoldOperation(woDO,"hold",request,status);
                    } else if((!(sdUtil.getStatusStopClock(new Long(status)))) && (sdUtil.getStatusStopClock(statusID)) ) {
                        //Checking for closed status
                        if(new Long(status) != sdUtil.getStatusID("Closed")) {
                            requestHoldOperation(woDO,"unhold",request,status);
                        }
                    }
                }
            }

            if( isStatusChanged ){
                // Setting the request completed or closed if status is completed or closed
                if (status.equals(sdUtil.getStatusID("Closed").toString())){
                    toCloseRequest = true;
                    requestCompleted = true;
                }else if ( status.equals(sdUtil.getStatusID("Resolved").toString()) ) {
                    toResoleRequest = true;
                    requestCompleted = true;
                }else if(isCompletedStatus){
                    requestCompleted = true;
                }else{
                    if (!isBulkEdit) {
                        if(sdUtil.getStatusStopClock(new Long(status))) {
		                        statusChangeReason = (request.getParameter("onHoldComments") != null) ? request.getParameter("onHoldComments") : request.getParameter("onHoldComments@@@1");
                        }else if(isStatusChangeCmntMand && statusChangeReason != null && memo != null && !statusChangeReason.trim().equals("")){
                            memo = statusChangeReason +" "+ memo;
                        }
						else if (statusChangeReason != null && !statusChangeReason.trim().equals("")){
                            memo = (String)request.getParameter("statusChangeComment");
                        }
                    }
                    else if(replyStatusChangeComment != null && !replyStatusChangeComment.trim().equals("")){
                                memo = replyStatusChangeComment;
                    }

                    wosRow.set("STATUSID",(new Long(status)));
					if(sdUtil.getIsPending(new Long(status)) && !sdUtil.getIsPending(statusID)) {
						Long updatedDueByTime = (Long) woRow.get("DUEBYTIME");
						if(updatedDueByTime != null && updatedDueByTime.longValue() == dueByTime_Old.longValue()) {

                                                    Long slaId = (Long) woRow.get("SLAID");
							if(slaId != null && woCompletedTime_Old != 0) {
																
								Long tempSiteID = (Long) woRow.get("SITEID");
								
								boolean isOD = ((Boolean)wosRow.get("ISOVERDUE")).booleanValue();
								long newDueByTime = getInstance().getDueByTimeForReopenedRequests(tempSiteID, slaId, woCompletedTime_Old, dueByTime_Old, isOD, workorderID, isCatalogTemplate);
								logger.log(Level.FINE,"The new due by time when updating request - "+newDueByTime);
								if(newDueByTime > 0){
									woRow.set("DUEBYTIME", newDueByTime);
									woDO.updateRow(woRow);
								}
								
							} else {
								logger.log(Level.FINE,"Request is not overdue or no sla applied or no old DBT. New DBT not calculated");
							}
						}
					}
                }
            }

            //setting as read
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            if(userID==null){
                userID = HdServiceDeskUtil.getInstance().getSystemUser();
            }

            if ((tech != null) && !tech.equals("0") && !tech.equals("-1") && !tech.equals("")){
                if(userID.equals(techID)){
                    wosRow.set("ISREAD",Boolean.TRUE);
                }else{
                    wosRow.set("ISREAD",Boolean.FALSE);
                }
            }

            woDO.updateRow(wosRow);
            logger.log(Level.FINE, "Updated DO : {0} ", woDO);

            if(request != null){
                request.setAttribute("operationState", "success");
            }

            if(!isBulkEdit && !isForAPI) {
                updateForm.setReqID(null);
                updateForm.setReqName(null);
            }
            Boolean isTechAssignedByTAA = false;
			Long techIDBefTAA = (Long)woDO.getFirstValue("WorkOrderStates", "OWNERID");

            if(techIDBefTAA == null){
				if(!isCatalogTemplate) {
					isTechAssignedByTAA = applyTechAutoAssign(woDO,"EDIT");
	    }
				else if(TechAutoAssignUtil.getInstance().isTAAEnabledForServiceRequests()){
					Long catTemplId = (Long)woRow.get("TEMPLATEID");
					Long requesterId = (Long)woRow.get("REQUESTERID");
					boolean assignTechIfApproved = ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(catTemplId, requesterId);
					Long finalStatus= ApprovalUtil.getInstance().getApprovalStatus(new Long(woID));
					Long ApprovedStatus = ApprovalUtil.getApprStatusId("Approved");
					logger.log(Level.FINE, "The templateid is {0},assignTechIfApproved value is {1},finalstatus is {2}", new Object[]{catTemplId, assignTechIfApproved, finalStatus});
					if(assignTechIfApproved){
						if(finalStatus != null && finalStatus.equals(ApprovedStatus)){
							isTechAssignedByTAA = applyTechAutoAssign(woDO,"EDIT");
						}
					}else{
						isTechAssignedByTAA = applyTechAutoAssign(woDO,"EDIT");
					}
				}
            }else if(TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled()){//Update LAT Table

                Long oldOwnerID = (Long)woDO.getRow("WorkOrderStates").getOriginalValue("OWNERID");

                if(TechAutoAssignUtil.getInstance().isTechAssignedByTAA(techIDBefTAA,oldOwnerID)){
                    TechAutoAssignUtil.getInstance().checkAndUpdateLAT(techIDBefTAA);
                }
                 logger.log(Level.INFO, "Updating LAT Table in Edit");
            }
			Long newTechID = (Long)woDO.getFirstValue("WorkOrderStates", "OWNERID");

            String callbackURL = updateForm.getCallbackURL();

            if((callbackURL != null) && !callbackURL.equals("") && !callbackURL.equalsIgnoreCase("null")){
                if(woDO.containsTable("WORKORDER_CALLBACK")){
                    Row woCallbackRow = woDO.getRow("WORKORDER_CALLBACK");
                    woCallbackRow.set("CALLBACKURL",callbackURL);
                    woDO.updateRow(woCallbackRow);
                }else{
                    Row woCallback = new Row("WORKORDER_CALLBACK");
                    woCallback.set("WORKORDERID",woRow.get("WORKORDERID"));
                    woCallback.set("CALLBACKURL",callbackURL);
                    woDO.addRow(woCallback);
                }
            }

            try {
                Row historyRow = new Row("WorkOrderHistory");
                historyRow.set("WORKORDERID",woRow.get("WORKORDERID"));
                historyRow.set("OPERATIONOWNERID",userID);
                historyRow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
                historyRow.set("OPERATION","UPDATE");
                historyRow.set("DESCRIPTION",memo);
                historyDO.addRow(historyRow);

                getUpdatedData( woDO, historyDO );
                if(isTechAssignedByTAA){
                    //set the table as system update
                    Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");//No I18N
                    woHistoryDiffRow.set("COLUMNNAME", "TECHAUTOASSIGN"); //No I18N
                    woHistoryDiffRow.set("CURRENT_VALUE", "YES"); //No I18N
                    historyDO.addRow(woHistoryDiffRow);

                }
                historyDO.set("WorkOrderHistory","HISTORYID",historyRow.get("HISTORYID"));
                historyDO.set("WorkOrderHistoryDiff","HISTORYID",historyRow.get("HISTORYID"));

                if(!"-1".equals(updateForm.getSelectedCIs()))
                {
                if(!historyDO.containsTable("WorkOrderHistoryDiff")){
                    historyDO.deleteRow(historyRow);
                }
                updateHistory4WOToCI(newCIs, oldCIs, (Long) woRow.get("WORKORDERID") , userID, historyDO);
                }


                logger.log(Level.FINE, "History of Request is going to be logged : {0}", historyDO);

                ArrayList emptyArray = new ArrayList();
                if(isStatusChanged && (checkClosability(requestID, emptyArray) == false)) {
                    if(!historyDO.containsTable("WorkOrderHistoryDiff")){
                        historyDO.deleteRow(historyRow);
                    }
                }
            } catch(Exception  shdo) {
                logger.log(Level.SEVERE, "Exception while creating workorder history.", shdo);
            }
            logger.log(Level.FINE, "Workorder entry : {0}", woDO);

            setLastUpdateTimeInDO(woDO, WOAction.TECH_EDIT);
            
            if(isStatusChangeCmntMand && statusChangeReason != null && !statusChangeReason.trim().equals("")){
                addStatusCommentInfo(statusChangeReason);
            }

            ArrayList escapeList = new ArrayList();
            escapeList.add("WorkOrder.DESCRIPTION");
            escapeList.add("WorkOrderToDescription.FULLDESCRIPTION");
            escapeList.add("WorkOrderHistoryDiff.PREV_VALUE");
            escapeList.add("WorkOrderHistoryDiff.CURRENT_VALUE");
            escapeList.add("RequestResolution.RESOLUTION");
            woDO = update(woDO,escapeList);
            if ((!isBulkEdit) && resolution != null && !StringUtil.getInstance().isHtmlAreaEmpty(resolution) )
            {
                getInstance().enterResolution(new Long(requestID),resolution,request);
            }
	         else if (resolution != null && !isBulkEdit) {

			        removeResolution(new Long(requestID));
			     }
            if((isTechnicianChanged || isDueByTimeChanged)&& request != null){
                request.setAttribute("TECHORDUECHANGED","true");
            }

            Long newGroupID = null;

            if (woDO.containsTable("WorkOrder_Queue")) {
                newGroupID = (Long)woDO.getFirstValue("WorkOrder_Queue","QUEUEID");
            }

            if(group != null && !group.equals("0") && !group.equals("-1") && isGroupChanged ||(newGroupID != null && !newGroupID.equals(oldGroupID))){
                try{
                    QueueUtil.getInstance().checkAndSendQNotification(workorderID);
                }
                catch(Exception ex){
                    String msg =  "Exception while trying to send notification to group members, when a new request is added to the group";
                    logger.log(Level.SEVERE,msg,ex);
                    try {
                        sdUtil.populateErrorLog("Helpdesk",msg,"");
                    }catch(Exception se) {
                        logger.log(Level.SEVERE,"Exception while trying to log error, that occured when trying to send notification to group members, when a new request is added to the group.",se);
                    }
                }
            }

            try {
                ResourcesUtil.getInstance().add(historyDO,escapeList);
            } catch(Exception addWOHistory) {
                logger.log(Level.SEVERE, "Exception while adding workorder history.",addWOHistory);
            }

            if(requestCompleted){
                Boolean reqClosed = null;
		                ArrayList notFilled = new ArrayList();
				Boolean hasDependency = (Boolean)woRow.get("HASDEPENDENCY");
				if(hasDependency) {
					checkDependencyRequestsCompleted(new Long(requestID));
				}
                Boolean canCompleteRequest = checkClosability(requestID, notFilled);
                Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
                String protocol = ServiceDeskUtil.getInstance().getScheme();
                if (toResoleRequest) {
                    if(canCompleteRequest) {
                        removeOnHoldSchedule(new Long(requestID));
                        if(isStatusChangeCmntMand && statusChangeReason != null && !statusChangeReason.trim().equals("")){
                            resolveRequest(requestID,loggedUserID,protocol,statusChangeReason);
                        }else{
                            resolveRequest(requestID,loggedUserID,protocol);
                        }
                    }
                    else {
                        ResultObject resultObj = new ResultObject();
                        resultObj.setAttribute("CANNOT_CLOSE_REQUEST",true);
                        resultObj.setAttribute("MANDATORY_CLOSE_FIELDS",notFilled);
                        requestResolveExp = new ServiceDeskException("Request Closing Rule Violation. Request cannot be Resolved");
                        requestResolveExp.setErrorCode(20210);
                        requestResolveExp.setResultObj(resultObj);
                        throw requestResolveExp;
                    }
                } else if( toCloseRequest ) {

                    if(canCompleteRequest)
                    {
                        Hashtable<String,String> closeParams = new Hashtable<String,String>();
                        try{
                            if(isBulkEdit){
                               if(isStatusChangeCmntMand) closeParams.put("CLOSURECOMMENT",statusChangeReason);
                                closeParams.put("CLOSURECODE",(String)request.getParameter("closureCode"));//No I18N
                            }else{
                                closeParams.put("CLOSURECODE",(String)request.getParameter("closureCode"));//No I18N
                            }
                            closeParams.put("CLOSECOMMENT", (String) request.getParameter("closeComment"));//No I18N
                            closeParams.put("CLOSEACCEPTED", (String) request.getParameter("closeAccepted"));//No I18N
                            closeParams.put("CLOSURECOMMENT", (String) request.getParameter("requestclosurecomment"));//No I18N
                        }catch(Exception e){
                            //Need to catch it
                        }
                        reqClosed = getInstance().closeRequest(requestID.toString(),ServiceDeskUtil.getInstance().getUserId(),protocol,closeParams);
                        if(reqClosed && request != null){
                        HdServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.closesuccessmsg"));//No I18N
                            if(!ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest")){
                                request.setAttribute("canEditRequest", "false");//For disabling edit and add reply options in view page
                            }
                        }
                        else if(request != null)
                         HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.closefailuremsg"),false);//No I18N
						 DataObject clonedWODO = (DataObject) woDO.clone();
						 if(firstStatus != null) {
							 Row woStatesRow = clonedWODO.getRow("WorkOrderStates");
							 woStatesRow.set("STATUSID", new Long(firstStatus));
							 clonedWODO.updateRow(woStatesRow);
						 }
						 invokeAutoActionExecutor(clonedWODO, OLDWODATAOBJECT, new Long(woID), "Edit", null);
						 return reqClosed;
                    }
                    else
                    {
                        ResultObject resultObj = new ResultObject();
                        resultObj.setAttribute("CANNOT_CLOSE_REQUEST",true);
                        resultObj.setAttribute("MANDATORY_CLOSE_FIELDS",notFilled);

                        ServiceDeskException cannotCloseReq = new ServiceDeskException("Request Closing Rule Violation. Request cannot be closed");//No I18N
                        cannotCloseReq.setErrorCode(20210);
                        cannotCloseReq.setResultObj(resultObj);
		                throw cannotCloseReq;
            		}

		        } else {
                    // if request cannot be to completed status from here
                    if(!canCompleteRequest) {
                        ResultObject resultObj = new ResultObject();
                        resultObj.setAttribute("CANNOT_CLOSE_REQUEST",true);
                        resultObj.setAttribute("MANDATORY_CLOSE_FIELDS",notFilled);
				                ServiceDeskException cannotCompleteRequestExp = new ServiceDeskException("Request Closing Rule Violation. Request cannot be put to a Completed State ");
                        cannotCompleteRequestExp.setErrorCode(20210);
                        cannotCompleteRequestExp.setResultObj(resultObj);
                        throw cannotCompleteRequestExp;
  		            }		       
                    else {
                        if(isStatusChangeCmntMand){
                            getInstance().setRequestToCompletedStatus(requestID, loggedUserID, new Long (status),statusChangeReason);
                        }else{
                            getInstance().setRequestToCompletedStatus(requestID, loggedUserID, new Long (status));
                        }
                    }
                }
            }
            if(sdUtil.isCMDBEnabled()) {
                DataObject newdaob = getWorkOrderPersonality(new Long(requestID));
                Long newStatusID = (Long)newdaob.getFirstValue("WorkOrderStates","STATUSID");
                newCIs = WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(newdaob);
                newServiceId = (Long)newdaob.getFirstValue("WorkOrder","SERVICEID");

                Boolean isNewStatusPending = sdUtil.getIsPending(newStatusID);
                Boolean isServiceChanged = isFieldChanged(oldServiceId, newServiceId);
                Boolean isCIAssociationChanged = WorkOrderToCIUtil.getInstance().isCIAssociationChanged(oldCIs, newCIs);
                Boolean isOldStatusPending = sdUtil.getIsPending(oldStatus);

                if(isOldStatusPending&&!isNewStatusPending){
                    if(oldServiceId!=null)
                        HdCMDBUtil.getInstance().decrementCount(oldServiceId, "Request", "service");
                    if(oldCIs!=null)
                        HdCMDBUtil.getInstance().decrementCount(oldCIs, "Request");
                }
                else if(isOldStatusPending&&isNewStatusPending){
                    if(isServiceChanged){
                        if(oldServiceId!=null)
                            HdCMDBUtil.getInstance().decrementCount(oldServiceId, "Request", "service");
                        if(newServiceId!=null)
                            HdCMDBUtil.getInstance().incrementCount(newServiceId, "Request", "service");
                    }
                    if(isCIAssociationChanged) {
                        if(oldCIs!=null)
                            HdCMDBUtil.getInstance().decrementCount(oldCIs, "Request");
                        if(newCIs!=null)
                            HdCMDBUtil.getInstance().incrementCount(newCIs, "Request");
                    }
                }
                else if(!isOldStatusPending&&isNewStatusPending){
                    if(newCIs!=null)
                        HdCMDBUtil.getInstance().incrementCount(newCIs, "Request");
                    if(newServiceId!=null)
                        HdCMDBUtil.getInstance().incrementCount(newServiceId, "Request", "service");
                }

            }
			if(!isEditableIfClosed(woDO) && request != null){
				request.setAttribute("canEditRequest", "false");
			}

            // Invoking Action Executor
            invokeActionExecutor(woDO, getModifiedProperties(historyDO), "Edit");

            if(!(ServiceDeskUtil.getInstance().isMSPLicense()) ||((status != null) && !new Long(status).equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved")) && (checkNotifyEnabled("RequestResolved","E-Mail",workorderID)))){
				notifyOnRequest(workorderID,(Long)woRow.get("REQUESTERID"),"RequesterUpdate",woDO);
				Long oboID = (Long)woRow.get("OBOID");
				if(oboID != null){
					notifyOnRequest(workorderID,oboID,"RequesterUpdate",woDO);
				}
                Row woQRow = woDO.getRow("WorkOrder_Queue");
                if(woQRow != null){
                    try{
                        QueueUtil.getInstance().checkAndSendQEditNotification(workorderID);
                    }
                    catch(Exception ex){
								String msg =  "Exception while trying to send notification to group members, when request is updated in the group";
								logger.log(Level.SEVERE,msg,ex);
                        try {
                        sdUtil.populateErrorLog("Helpdesk",msg,"");
                        }catch(Exception se) {
                            logger.log(Level.SEVERE,"Exception while trying to log error, that occured when trying to send notification to group members, when request is updated in the group.",se);
                        }
                    }
                }
            }

            //sending business rule notification mail
            checkAndSendBRNotification(ruleNotificationList,workorderID);

            if(((tech != null) && !tech.equals("") && (newTechID != null) && !newTechID.equals(oldTechID)) || isTechAssignedByTAA){
				//request is assigned
                logger.log(Level.INFO, "Going to trigger Tech assign notification :: {0}",newTechID);
                notifyOnRequest( workorderID,newTechID,"Technician",woDO);
            }

			if( (newTechID != null) && !newTechID.equals(oldTechID) ) {
				//request is assigned
				notifyOnRequest( workorderID,(Long)woRow.get("REQUESTERID"),"RequestAssignReqrNotify",woDO);
			}

            if(!isBulkEdit && isCatalogTemplate && request != null ){
				if(updateForm.getResourceModified()){
					boolean modified = ServiceCatalogUtil.getInstance().updateWorkOrderResourcesInfo(new Long(woID),updateForm.getResourcesInfo());
					if(modified){
                         ApprovalUtil.getInstance().revokeAllStages(new Long(woID)) ;
                         ApprovalUtil.getInstance().setCurrentStage(new Long(woID),1L);
                        ApprovalUtil.getInstance().resendApprovalNotification(new Long(woID));
                        stopTimer(new Long(woID));
                     }
				}
               JSONObject catResJson = ServiceCatalogUtil.getInstance().getWorkOrderResources(new Long(requestTemplate),new Long(woID),true);
                if(catResJson != null){
                    request.setAttribute("SERVICE_RESOURCES",catResJson);
                }
            }

			DataObject clonedWODO = (DataObject) woDO.clone();
			 if(firstStatus != null) {
				 Row woStatesRow = clonedWODO.getRow("WorkOrderStates");
				 woStatesRow.set("STATUSID", new Long(firstStatus));
				 clonedWODO.updateRow(woStatesRow);
			 }
		
			invokeAutoActionExecutor(clonedWODO, OLDWODATAOBJECT, new Long(woID), "Edit", null);
			
            Long templateIDAftrApplyingBusinessRule = (Long) woDO.getFirstValue("WorkOrder","TEMPLATEID");

            boolean isTemplateChangedfromRule = false;

            if((reqTemplateBeforeRule != null) && !reqTemplateBeforeRule.toString().equals(templateIDAftrApplyingBusinessRule.toString())){
                isTemplateChangedfromRule = true;
				updateForm.setIsTemplateChangedFromRule("true");
            }

            if((!isBulkEdit && !isCatalogTemplate) && ((oldReqTemplate != null) && WOTemplateUtil.getInstance().getDefaultTemplateID().toString().equals(oldReqTemplate.toString())) && isTemplateChangedfromRule )   {
                String[] templTasks = TemplateTaskUtils.getInstance().getTemplateTasksAsString(templateIDAftrApplyingBusinessRule.toString());
                if(templTasks!=null && templTasks.length > 0){
                    ArrayList tasksList = new ArrayList();
                    tasksList.addAll(Arrays.asList(templTasks));

                    String tasksCreationResult = TemplateTaskUtils.getInstance().createReq_TempTaskToRequest(woID.toString(), tasksList, templateIDAftrApplyingBusinessRule);
                     if(!isForAPI){
                    String userType = ServiceDeskUtil.getInstance().getUserType();
                    if("Technician".equals(userType)){
                        if("dependencyCreationFailed".equals(tasksCreationResult) == true){
                            HdServiceDeskUtil.addWarningMessageToSession(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.create.fromtemplate.taskdependency.cannotcreate"));
                        }

                    }
                     }
                }
            }

            return true;
        } catch(Exception ure) {
            if(ure instanceof ServiceDeskException) {
                throw (ServiceDeskException)ure;
            }
            logger.log(Level.SEVERE,"Exception occured while updating request " + requestID,ure);

            ServiceDeskException updateFailed = new ServiceDeskException("Exception while updating Workorder. " + ure.getMessage(), ure);//No I18N
            updateFailed.setErrorCode(21000);
            throw updateFailed;
        }
    }
}
