package com.adventnet.servicedesk.common;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.CMApproval;
import com.calvodex.servicedesk.change.ChangeAdminUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ProblemAndChangeUtil {

    
    private static Logger logger = Logger.getLogger(ProblemAndChangeUtil.class.getName());

    private void addChangeCABHistory(TreeMap map, String changeId) throws Exception{
        Long changeIdL = new Long(changeId);
        ArrayList cabHis = CMApproval.getInstance().getCABRecommendationHistory(changeIdL);
        Iterator<ArrayList> itr = cabHis.iterator();
        while(itr.hasNext()){
            ArrayList data = itr.next();
            String userName = SDUtil.getUserName((Long)data.get(0)," ");
            HashMap histDetails = new HashMap();
            histDetails.put("USER_NAME",userName);
            histDetails.put("USER_ID",data.get(0));
            histDetails.put("DATE",data.get(1));
            histDetails.put("OPERATION","ADD");
            Date cabDate = new Date((Long)data.get(1));
            ArrayList histDiffDetails = new ArrayList();
            ArrayList diffDetails = new ArrayList();
            diffDetails.add(userName);
            // Decision codes 2 and 3 get a message key. Any other code adds none, so the list
            // shrinks to user name, data.get(3) and the marker, and later positions shift.
            if(data.get(2).equals(2L)){
            diffDetails.add("sdp.change.history.cab.recommended.on");
            }
            else if(data.get(2).equals(3L)){
                diffDetails.add("sdp.change.history.cab.rejected.on");
            }
            diffDetails.add(data.get(3));
            diffDetails.add("CABHISTORY");
            histDiffDetails.add(diffDetails);
            ArrayList mainList = new ArrayList(); //screen purpose
            mainList.add(histDetails);
            mainList.add(histDiffDetails);            
            // Entries are keyed by their timestamp, so two CAB decisions made in the same
            // millisecond leave only the later one in the map.
            map.put(cabDate,mainList);
        }
    }
    
    /**
     * This method getHistoryByProp returns a HashMap. The keys which are returned in the
     * HistoryMap are the ColumnNames in the HistoryDiff Table. The values which
     * are returned in the HistoryMap. The values are a list which are  in nested structure. So it should be iterated carefully.
     * @param module, itemId
     * @return HashMap
     * @exception Exception
     */
    public HashMap getHistoryByProp(String module,Long itemId)throws Exception{
        String hisTable = "ChangeHistory";
        String hisDiffTable = "ChangeHistoryDiff";
        String pkColumn = "CHANGEID";
        // Only the exact module "Problem" switches tables; null or anything else reads change
        // history.
        if(module != null && "Problem".equals(module)){
            module = "Problem";
            hisTable = "ProblemHistory";
            hisDiffTable = "ProblemHistoryDiff";
            pkColumn = "PROBLEMID";
        }
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(hisTable));
        sql.addSelectColumn( Column.getColumn(hisTable,"HISTORYID"));
        sql.addSelectColumn(Column.getColumn(hisTable,"OPERATIONOWNERID"));
        sql.addSelectColumn(Column.getColumn(hisTable,"OPERATIONTIME"));
        sql.addSelectColumn(Column.getColumn(hisTable,"OPERATION"));

        sql.addSelectColumn(Column.getColumn(hisDiffTable,"HISTORYDIFFID"));
        sql.addSelectColumn(Column.getColumn(hisDiffTable,"COLUMNNAME"));
        sql.addSelectColumn(Column.getColumn(hisDiffTable,"PREV_VALUE"));
        sql.addSelectColumn(Column.getColumn(hisDiffTable,"CURRENT_VALUE"));
        sql.addJoin(new Join(hisTable,hisDiffTable,new String[]{"HISTORYID"},new String[]{"HISTORYID"},2));
        // Sorting by column name and then HISTORYID keeps each per-column list below in history
        // order.
        sql.addSortColumn(new SortColumn(Column.getColumn(hisDiffTable,"COLUMNNAME"),true));
        sql.addSortColumn(new SortColumn(Column.getColumn(hisTable,"HISTORYID"),true));
        sql.setCriteria(new Criteria(Column.getColumn(hisTable,pkColumn),new Long(itemId.longValue()),0));
        HashMap propsMap = new HashMap();
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet dHis = null;
        try{
            conn = relapi.getConnection();
            dHis = relapi.executeQuery(sql,conn);
            while(dHis.next()){
                // DataSet indexes are 1-based and follow the select order. Indexes 1 (HISTORYID)
                // and 5 (HISTORYDIFFID) are read only for sorting and are not copied.
                Long ownerId = (Long)dHis.getValue(2);
                Long time =  (Long)dHis.getValue(3);
                String oper = (String)dHis.getValue(4);
                String columnName = (String)dHis.getValue(6);
                String prev = (String)dHis.getValue(7);
                String curr = (String)dHis.getValue(8);
                // The literal text "NULL" stored in the diff table is shown as an empty value.
                if("NULL".equals(prev)){ //no i18n
                    prev="";
                }
                if("NULL".equals(curr)){//no i18n
                    curr="";
                }                
                ArrayList colList = (ArrayList)propsMap.get(columnName);
                if(colList == null){
                    colList = new ArrayList();
                    propsMap.put(columnName,colList);
                }
                HashMap hisData = new HashMap();
                hisData.put("OPERATIONOWNERID",ownerId);
                hisData.put("OPERATIONTIME",time);
                hisData.put("OPERATION",oper);
                hisData.put("PREV_VALUE",prev);
                hisData.put("CURRENT_VALUE",curr);
                colList.add(hisData);
            }
        }catch(Exception hisEx){
            logger.log(Level.SEVERE,"Exception occured while getting History for "+module+"ID "+itemId,hisEx);
            throw hisEx;
        }
        finally{
            try{
                if(conn!=null){
                    conn.close();
                }
                if(dHis!=null){
                    dHis.close();
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        addChangeCABHistoryPropView(propsMap,itemId);
        return propsMap;
    }
    
    private void addChangeCABHistoryPropView(HashMap propsMap,Long changeId)throws Exception{
        ArrayList cabHis = new ArrayList();
        ArrayList allHis = CMApproval.getInstance().getCABRecommendationHistory(changeId);
        Iterator<ArrayList> itr = allHis.iterator();
        while(itr.hasNext()){
            ArrayList data = itr.next();
            HashMap histDetails = new HashMap();
            histDetails.put("OPERATIONOWNERID",data.get(0));
            histDetails.put("OPERATIONTIME",data.get(1));
            histDetails.put("OPERATION","ADD");
            ArrayList diffDetails = new ArrayList();
            String userName = SDUtil.getUserName((Long)data.get(0)," ");
            diffDetails.add(userName);
            if(data.get(2).equals(2L)){
                diffDetails.add("sdp.change.history.cab.recommended.on");
            }
            else if(data.get(2).equals(3L)){
                diffDetails.add("sdp.change.history.cab.rejected.on");
            }
            diffDetails.add(data.get(3));
            histDetails.put("DECISION",diffDetails);
            cabHis.add(histDetails);
        }
        // The CABHISTORY key is added only when there is at least one decision, so callers must
        // handle its absence.
        if(!cabHis.isEmpty()){
            propsMap.put("CABHISTORY",cabHis);//no i18n
        }
    }
  
    /**
      Used to get the UDF Column names for the given problem.
      @param put the module name as parameter (i.e) Problem, Change
      @exception Exception 
    **/

     public HashMap getUDFFieldNames(String module) throws Exception
     {
     	String tableName = "Problem_Fields";
	// Every module other than "Change" reads Problem_Fields. A null module throws.
	if(module.equals("Change")){
	tableName = "Change_Fields";
	}
     	DataObject obj =  getColumnAliases(tableName);
     	Iterator iter =  obj.getRows("ColumnAliases");
     	HashMap udfFields = new HashMap();
     	while(iter.hasNext())
     	{
     		Row current = (Row)iter.next();
     		// Keys are column names and values are display aliases; a repeated column name keeps
     		// the last alias.
     		udfFields.put((String)current.get("COLUMNNAME"),(String)current.get("ALIASNAME"));
     	}
     	return udfFields;
     }
    
	    /**
	     * Used to assign the problem/change to the given owner.
	     * For a change, the owner must belong to the change's group.
	     * @param problemId, ownerId, and module as parameter
	     * @return boolean
	     * @exception Exception 
	     */
     public boolean assignOwner(Long problemId, Long ownerId, String module,DataObject dataObject) throws Exception{
        NotificationUtil.getInstance();
        DataObject dob = DataAccessUtil.getInstance().get("UserSiteMapping",new Criteria(Column.getColumn("UserSiteMapping","USERID"),ownerId,0));//no i18n
        Iterator itr = dob.get("UserSiteMapping","SITEID");//no i18n
        ArrayList assocSites = new ArrayList();
        while(itr.hasNext()){
            Object siteIdObj = itr.next();
            // A null site mapping is stored as 0 so it matches an item without a site.
            if(siteIdObj == null){
                siteIdObj = 0l;
            }
            assocSites.add(siteIdObj);
        }
        Hashtable assocGroup = new Hashtable();
        assocGroup = QueueUtil.getInstance().getQueuesOfTech(ownerId);
        
         String mainTable = "Problem";
                String columnName = "PROBLEMID";
                if(module.equals("Change")){
                    mainTable = "ChangeDetails";
                    columnName = "CHANGEID";
                }
                Row probRow = dataObject.getRow(mainTable);
                Long prevId = null;
                Long siteId = null;
                Long groupId = null;
                if(module.equals("Change")){
                    prevId = (Long) probRow.get("TECHNICIANID");
                    groupId = (Long) probRow.get("GROUPID");
                }else{ 
                   prevId = (Long) probRow.get("OWNERID");
                }
                siteId = (Long) probRow.get("SITEID");
                 if(siteId == null){
                    siteId = 0l;
                 }
                // Re-assigning the current owner returns true at once, with no row update, history
                // or notification.
                if(!(ownerId != null && prevId!=null && prevId.equals(ownerId))){
                    // Any module other than Change or Problem skips both checks and is assigned
                    // directly.
                    if(module.equals("Change") || module.equals("Problem")){
                        // A change with a nonzero group may only go to a technician whose queues
                        // include that group. Problems skip this check.
                        if(module.equals("Change") && groupId!=null && groupId!=0 && !assocGroup.keySet().contains(groupId)){
                            return false;
                         }
                         // When sites are enabled, the owner must be mapped to the item's site. A
                         // missing site counts as 0 on both sides, which is why null SITEIDs were
                         // turned into 0 above.
                         if(ServiceDeskUtil.getInstance().isSiteEnabled() && !assocSites.contains(siteId)){
                            return false;
                         }
                     }        
                   if(module.equals("Change")){
                       probRow.set("TECHNICIANID",ownerId);
                   }
                   else{
                       probRow.set("OWNERID", ownerId);
                   }
                }else{
                    return true;
                }
                // The owner change, the history row and its diff row are only persisted together
                // by the update call below.
                dataObject.updateRow(probRow);
                String prevIdStr = "";
                if(prevId != null){
                    prevIdStr= prevId.toString();
                }
                //Creating Problem History
                Row historyRow = createHistoryRow(problemId, HdServiceDeskUtil.getInstance().getUserId(),"UPDATE",module);
                dataObject.addRow(historyRow);
                //Creating Problem History Diff
                if(ownerId == null){
                    // Unassigning records "None" as the new value. prevIdStr is empty when there
                    // was no previous owner.
                    dataObject.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"),"Technician",prevIdStr ,"None",module));
                }
                else{
                     dataObject.addRow(createHistoryDiffRow(historyRow.get("HISTORYID"),"Technician" ,prevIdStr, ownerId.toString(),module));
                }
                // The returned object replaces the local one, so the notification below reads the
                // stored state.
                dataObject = ResourcesUtil.getInstance().update(dataObject);    
        // A change notifies the new owner through the ChangeOwner role, drops the previous owner's
        // non-login keys, and returns before the e-mail/SMS notification used for problems.
        if(module.equals("Change")){
            ChangeManagementUtil.getInstance().resetChangeDetailsInThreadLocal();
            HashMap<Long,ArrayList> addedUsers = new java.util.HashMap<Long,ArrayList>();
            java.util.ArrayList<Long> removedUsers = new java.util.ArrayList<Long>();
            java.util.ArrayList user = new java.util.ArrayList();
            user.add(ownerId);
            if(prevId != null){
                removedUsers.add(prevId);
            }
            addedUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeOwner"),user);
            ChangeManagementUtil.getInstance().notifyRoles(addedUsers, problemId);
            ChangeManagementUtil.getInstance().deleteNonLoginKeys(problemId, removedUsers);
            return true;
        }
        // A problem sends a notification only when it has an owner.
        if(ownerId != null){
        assignOwnerNotification(problemId,ownerId,module,dataObject);
        }
        return true;
    }
     
     /**
      * The request is not used; this overload only forwards.
      */
     public void assignOwnerNotification(Long problemId,Long ownerId,HttpServletRequest request,String module,DataObject dataObject)throws Exception{
        assignOwnerNotification(problemId,ownerId,module,dataObject);
    }
     
    public void assignOwnerNotification(Long problemId,Long ownerId,String module,DataObject dataObject) throws Exception{
        NotificationUtil nUtil = NotificationUtil.getInstance();
        ArrayList notTypes = new ArrayList();
        notTypes.add("ProblemAssigned"); //No I18N
        notTypes.add("ProblemAssigned_SMS"); //No I18N
        String notInd = "PR_NOT_TECH";
        ArrayList replaceList = nUtil.getReplaceListForProblem();
        if(module.equals("Change")){
            notTypes = new ArrayList();
            notTypes.add("ChangeAssigned"); //No I18N
            notTypes.add("ChangeAssigned_SMS"); //No I18N
            notInd = "CH_NOT_TECH";
            replaceList = nUtil.getReplaceListForChange();
        }
       ResourcesUtil.getInstance().update(dataObject);
        for(int count=0;count<notTypes.size();count++){
            String notType = (String)notTypes.get(count);
            if(nUtil.isNotificationEnabled(notType)){
                DataObject notDO = nUtil.getNotificationDetails(notType);
                Row notRow = notDO.getRow("NotificationContent");
                String toId = null;
                String type = "E-Mail";  //No I18N
                // The "_SMS" suffix picks the SMS address; every other type goes by e-mail.
                if((notType).indexOf("_SMS")>0){
                    toId = NotificationFactory.getInstance().getNotifyToAddress(ownerId,"SMS");
                    type = "SMS";  //No I18N
                }
                else{
                    toId = NotificationFactory.getInstance().getNotifyToAddress(ownerId,"E-Mail");  //No I18N
                }
                logger.log(Level.INFO, "In problem sent notifictaion and notType is {0}",notType);
                // Nothing is sent when the owner has no address for that channel.
                if(toId!=null && !toId.equals("")){
                    String title = (String) notRow.get("SUBJECT");
                    // The message body comes from CONTENT, while the title comes from SUBJECT.
                    String subject = (String) notRow.get("CONTENT");
                    title = nUtil.getReplacedString(title, dataObject, replaceList);
                    title = replaceLink(title,problemId,module);
                    subject = nUtil.getReplacedString(subject, dataObject, replaceList);
                    subject = replaceLink(subject,problemId, module);
                    // SMS notifications are also held back when outgoing mail is not configured.
                    if(HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()){
                    sendNotification(problemId, toId, title, subject, new Long(1), null, notInd, module, type);
                    }else{
                   logger.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");
                    }
                }    
            }
        }
    }

    public String replaceLink(String text,Long itemId,String module)throws Exception{
        logger.log(Level.INFO, "URL is===="+HdServiceDeskUtil.getInstance().getScheme());
        String url  = HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl()+"/ProblemDetails.cc?PROBLEMID=";
        String toReplace = "ProblemLink";
        if("Change".equals(module)){
            url  = HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl()+"/ChangeDetails.do?CHANGEID=";	
            toReplace = "ChangeLink";
        }
        url = url+itemId;
        text = text.replaceAll("\\$"+toReplace,url);
        return text;
	}    



     
     /**
     *	Method to get DropDown Values
     *	@param FieldName,module, request, fieldValue
     */

     public ArrayList getDropDownFor(String fieldName, String module,HttpServletRequest request,String value)throws Exception
     {
	ArrayList fields = new ArrayList();
	Long valAsLong = null;
	// The value is parsed as a Long except when it is empty or "-", or when the field is a
	// UDF_CHAR field. Any other non-numeric value throws NumberFormatException.
	if(value != null && !value.equals("") && !value.equals("-") && fieldName.indexOf("UDF_CHAR")<0){
		valAsLong = new Long(value);
	}
     	if(fieldName.equals("STATUSID"))
     	{

        	HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinition(valAsLong),request,"list");
     	}
     	else if(fieldName.equals("STAGEID"))
     	{
        	HdServiceDeskUtil.getAsArrayList(SDUtil.stageDefinition(valAsLong),request,"list");
     	}

     	else if(fieldName.equals("IMPACTID"))
     	{
        	HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(valAsLong),request,"list");
     	}

     	else if(fieldName.equals("PRIORITYID"))
     	{
        	HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition(valAsLong),request,"list");
     	}

     	else if(fieldName.equals("CATEGORYID"))
     	{
		HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition(valAsLong),request,"list");
     	}

     	else if(fieldName.equals("SUBCATEGORYID"))
     	{
		HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().subCategoryDefinition(valAsLong),request,"list");
     	}
	else if(fieldName.equals("ITEMID"))
     	{
		HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().itemDefinition(valAsLong),request,"list");
     	}

	else if(fieldName.equals("LEVELID"))
     	{
		HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition(valAsLong),request,"list");
     	}

	else if(fieldName.equals("MODEID"))
     	{
		HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition(valAsLong),request,"list");
     	}

        else if(fieldName.equals("SERVICEID"))
        {
            // The service list ignores the passed value.
            HdServiceDeskUtil.getAsArrayList(SDUtil.serviceDefinition(null,true),request,"list");

	}

        else if(fieldName.equals("OWNERID") || fieldName.equals("TECHNICIANID"))
     	{
			HdServiceDeskUtil.getAsArrayList(HdServiceDeskUtil.getInstance().getAllTechnician(),request,"list");	
     	}
        
        else if(fieldName.equals("URGENCYID"))
        {
            HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition(),request,"list");
        }

        else if(fieldName.equals("CHANGETYPEID"))
        {
            ChangeAdminUtil.getInstance();
            HdServiceDeskUtil.getAsArrayList(ChangeAdminUtil.getAllChangeTypeDefinition(),request,"list");
        }
        
	else if(fieldName.indexOf("UDF_CHAR") >=0)
	{
		DataObject obj = getColumnAliases(module+"_Fields");
		Criteria crit = new Criteria(Column.getColumn("UDF_PickListValues","COLUMNNAME"),fieldName,0);
		Iterator vals = obj.getRows("UDF_PickListValues",crit);
		while(vals.hasNext())
			{
			Row vl = (Row)vals.next();
			CommonListForm listForm = new CommonListForm();
			listForm.setName((String)vl.get("VALUE"));
			listForm.setId((String)vl.get("VALUE"));
			fields.add(listForm);
			}
		request.setAttribute("list",fields);

	}

        // Every branch stores its result under the "list" request attribute, and the result is
        // read back from there. An unmatched field name therefore returns whatever "list" already
        // held on the request.
        fields = (ArrayList) request.getAttribute("list");
        return fields;
     }
     
     public String getResolutionInfo(String module, String id,String type)throws Exception{
        String resolution ="";
        String tableName = "ChangeResolution";
        String columnName = "CHANGEID";
        // The match on "Problem" ignores case; every other module reads the change resolution
        // table.
        if(module.equalsIgnoreCase("Problem")){
            tableName="ProblemResolution";
            columnName = "PROBLEMID";
        }
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn( Column.getColumn(tableName,"*"));
        sql.setCriteria(new Criteria(Column.getColumn(tableName,columnName),new Long(id),0));//no i18n
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        Row resolRow = dataObject.getRow(tableName);
        // type names the resolution column to return, and id must parse as a Long.
        resolution = (String)resolRow.get(type);
        return resolution;
    }
}
