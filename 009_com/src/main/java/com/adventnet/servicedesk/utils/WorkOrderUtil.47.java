package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.servicedesk.sdpapi.request.ShareAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderUtil
{
    private static Logger logger=Logger.getLogger(WorkOrderUtil.class.getName());
    /**
     * Returns a list view name. Non-requesters always get All_Requests. For a requester who is a
     * manager, a department or site role also puts DEPT_ID or SITE_ID into userMap.
     */
    public String getIncidentViewForChange(HashMap userMap) throws Exception {
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            Long user_id = sdUtil.getUserId();
            Integer mRole = null;
            String isRequester = sdUtil.getUserType();
            String listViewCrit = "All_Requests";

            if ("requester".equalsIgnoreCase(isRequester)) {
                Criteria userIsManager = new Criteria(Column.getColumn("UserManager", "USERID"), user_id, 0);
                DataObject chkManager = DataAccessUtil.getInstance().get("UserManager", userIsManager);
                if(chkManager.containsTable("UserManager")) {
                    // With a null criteria, the first UserManager row supplies the role.
                    mRole = (Integer) chkManager.getValue("UserManager", "MANAGERROLE", (Criteria) null);
                }
                // A requester with no manager role is limited to their own requests, the same as
                // the own-request role.
                if(mRole == null) {
                    listViewCrit  = "All_Requester";
                }
                else if(UserAdminUtil.MANAGERROLE_OWN_REQUEST.equals(mRole)) {
                    listViewCrit  = "All_Requester";
                }
                else if(UserAdminUtil.MANAGERROLE_DEPT_REQUEST.equals(mRole)) {
                    listViewCrit  = "All_Department";
                    userMap.put("DEPT_ID",DBUtilities.getInstance().getDepartmentOfRequester(user_id));
                }
                else if(UserAdminUtil.MANAGERROLE_SITE_REQUEST.equals(mRole)) {
                    listViewCrit  = "All_Site";
                    DBUtilities dbUtil = DBUtilities.getInstance();
                    Long deptID =  dbUtil.getDepartmentOfRequester(user_id);
                    Long siteID = dbUtil.getSiteOfDepartment(deptID);
                    userMap.put("SITE_ID",siteID);
                }
            }
            return listViewCrit;
        }
        /**
         * Appends a link that opens the resolution diff window. The compare text is used when a
         * previous value exists, and the show text otherwise.
         */
        private void getResolutionClickHereContent(StringBuffer sb,SDResourceBundle bnd,Row diffRow,HttpServletRequest request,String columnName) throws Exception
    {
        
        Long diffID = (Long)diffRow.get("HISTORYDIFFID");
        String ownerStr = WorkOrderUtil.getInstance().resolveColumnValue(bnd,columnName,(String)diffRow.get("CURRENT_VALUE"), request);
        StringUtil.getInstance().getTrimmedString(ownerStr,35);
        
        String prevOwnerStr = WorkOrderUtil.getInstance().resolveColumnValue(bnd,columnName,(String)diffRow.get("PREV_VALUE"), request);
        String trimmedPrevOwnerStr = StringUtil.getInstance().getTrimmedString(prevOwnerStr,35); 
        // A null result after trimming to 35 characters means there was no previous resolution.
        if(trimmedPrevOwnerStr != null)
        {
            sb.append(bnd.getString("sdp.requests.history.compareresol",new Object[]{"javascript:NewWindow('ViewResolutionDiff.do?diffID="+diffID+"','resolutionDiff','700','500','yes','center')"}));
        }
        else
        {
            sb.append(bnd.getString("sdp.requests.history.showresol",new Object[]{"javascript:NewWindow('ViewResolutionDiff.do?diffID="+diffID+"','resolutionDiff','700','500','yes','center')"}));
        }
       
    }
    /**
     * Null or empty-HTML input changes nothing. An existing resolution is rewritten only when the
     * cleaned input differs from the stored original. In that case the resolver technician is also
     * set to userID.
     */
    public void insertResolutionInfo(DataObject woDO,Row woRow,String resolution,Long userID) throws Exception
    {
        if(resolution == null || StringUtil.getInstance().isHtmlAreaEmpty(resolution))
        {
            return;
        }
        if(woDO.containsTable("RequestResolution"))
        {
            Row woResolution = woDO.getRow("RequestResolution");
                // The cleaned HTML is compared, but the raw input is what gets stored.
                if(!StringUtil.getInstance().getCleanHTML(resolution).equals((String)woResolution.getOriginalValue("RESOLUTION")))
                {
                    woResolution.set("RESOLUTION",resolution);
                    woResolution.set("LASTUPDATEDTIME",new Long (System.currentTimeMillis()));
                    woDO.updateRow(woResolution);
                    Row woResolver  = woDO.getRow("RequestResolver");
                    woResolver.set("TECHNICIANID", userID);
                    woDO.updateRow(woResolver);
                }
        }
        else
        {
            Row woResolution = new Row("RequestResolution");
            woResolution.set("RESOLUTION",resolution);
            woResolution.set("REQUESTID",woRow.get("WORKORDERID"));
            woResolution.set("LASTUPDATEDTIME",new Long (System.currentTimeMillis()));
            woDO.addRow(woResolution);
            Row woResolver  = new Row("RequestResolver");
            woResolver.set("REQUESTID",woRow.get("WORKORDERID"));
            woResolver.set("TECHNICIANID", userID);
            woDO.addRow(woResolver);
        }
    }
    /**
     * Each entry is read as a String array, with the entity table name at index 0 and its value
     * column at index 1.
     */
    private static HashMap shareTableMap = new HashMap();
    private SelectQuery getShareTablesSQL(Boolean includeCommentsTable) throws Exception{
        SelectQuery shareSQL = new SelectQueryImpl(Table.getTable("WO_Share_List", "WO_Share_List"));
        String[] shareID = {"SHAREID"};
        // All six share lists are joined on SHAREID, so a single query returns every kind of share
        // row. Comments are joined on WORKORDERID because they belong to the request, not to a
        // share.
        Join userShareJoin = new Join("WO_Share_List", "User_Share_List", shareID, shareID, "WO_Share_List", "User_Share_List", 1);
        shareSQL.addJoin(userShareJoin);
        Join siteShareJoin = new Join("WO_Share_List", "Site_Share_List", shareID, shareID, "WO_Share_List", "Site_Share_List", 1);
        shareSQL.addJoin(siteShareJoin);
        Join deptShareJoin = new Join("WO_Share_List", "Department_Share_List", shareID, shareID, "WO_Share_List", "Department_Share_List", 1);
        shareSQL.addJoin(deptShareJoin);
        Join groupShareJoin = new Join("WO_Share_List", "Group_Share_List", shareID, shareID, "WO_Share_List", "Group_Share_List", 1);
        shareSQL.addJoin(groupShareJoin);
        Join allShareJoin = new Join("WO_Share_List", "All_Share_List", shareID, shareID, "WO_Share_List", "All_Share_List", 1);
        shareSQL.addJoin(allShareJoin);
        Join techShareJoin = new Join("WO_Share_List", "Technician_Share_List", shareID, shareID, "WO_Share_List", "Technician_Share_List", 1);
        shareSQL.addJoin(techShareJoin);
        if(includeCommentsTable){
            Join shareCommentsJoin = new Join("WO_Share_List", "WO_Share_Comments", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, "WO_Share_List", "WO_Share_Comments", 1);
            shareSQL.addJoin(shareCommentsJoin);
        }
        shareSQL.addSelectColumn(Column.getColumn("WO_Share_List", "SHAREID"));
        shareSQL.addSelectColumn(Column.getColumn("WO_Share_List", "WORKORDERID"));
        shareSQL.addSelectColumn(Column.getColumn("User_Share_List", "*"));
        shareSQL.addSelectColumn(Column.getColumn("Site_Share_List", "*"));
        shareSQL.addSelectColumn(Column.getColumn("Department_Share_List", "*"));
        shareSQL.addSelectColumn(Column.getColumn("Group_Share_List", "*"));
        shareSQL.addSelectColumn(Column.getColumn("All_Share_List", "*"));
        shareSQL.addSelectColumn(Column.getColumn("Technician_Share_List", "*"));
        if(includeCommentsTable){
            shareSQL.addSelectColumn(Column.getColumn("WO_Share_Comments", "*"));
        }
        return shareSQL;
    }
    private Criteria getShareCriteriaForUser(Long userID, Long woID) throws Exception{
        Criteria shareCriteria = null;
        // Technicians match a direct technician share, a share to one of their queues' groups, or
        // a share to all technicians. Any other user type goes through the requester path below.
        if("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userID))){
            shareCriteria = new Criteria(Column.getColumn("Technician_Share_List", "TECHID"), userID, 0);
            shareCriteria = shareCriteria.or(HdSelectQueryUtil.getInstance().getQueueCriteria(userID, "Group_Share_List", "QUEUEID"));
            shareCriteria = shareCriteria.or(new Criteria(Column.getColumn("All_Share_List", "FOR_ALL"), "technician", 0));
        }
        else{ //User
            shareCriteria = new Criteria(Column.getColumn("User_Share_List", "USERID"), userID, 0);
            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
            // Both ids stay null when the cached user has no DepartmentDefinition. In that case
            // the department match is skipped.
            Long deptID = null, siteID = null;
            if(userDO.containsTable("DepartmentDefinition")){
                deptID = (Long)userDO.getFirstValue("DepartmentDefinition", "DEPTID");
                siteID = (Long)userDO.getFirstValue("DepartmentDefinition", "SITEID");
            }
            if(deptID != null){
                shareCriteria = shareCriteria.or(new Criteria(Column.getColumn("Department_Share_List", "DEPTID"), deptID, 0));
            }
            // Sites are matched through a subquery that returns SHAREIDs of site shares for the
            // user's site.
            SelectQueryImpl wo_ShareSQL = new SelectQueryImpl(Table.getTable("WO_Share_List"));
            Join allShareJoin = new Join("WO_Share_List", "Site_Share_List", new String[]{"SHAREID"}, new String[]{"SHAREID"}, 2);
            wo_ShareSQL.addJoin(allShareJoin);
            wo_ShareSQL.addSelectColumn(Column.getColumn("Site_Share_List", "SHAREID"));
            Criteria siteCriteria = new Criteria(Column.getColumn("Site_Share_List", "SITEID"), siteID, 0);
            // When a request id is given, the subquery is limited to that request's shares.
            if(woID != null){
                siteCriteria = siteCriteria.and(new Criteria(Column.getColumn("WO_Share_List", "WORKORDERID"), woID, 0));
            }
            wo_ShareSQL.setCriteria(siteCriteria);
            DerivedColumn column = new DerivedColumn("SHAREID", wo_ShareSQL);
            shareCriteria = shareCriteria.or(new Criteria(Column.getColumn("WO_Share_List", "SHAREID"), column, 8));
            shareCriteria = shareCriteria.or(new Criteria(Column.getColumn("All_Share_List", "FOR_ALL"), "requester", 0));
        }
        return shareCriteria;
    }
    /**
     * Returns true only when a share row matches both the request and one of the user's share
     * paths. Any exception gives false.
     */
    public boolean checkSharedList(Long woID, Long userID){
        try{
            SelectQuery shareSQL = getShareTablesSQL(false);
            Criteria woCriteria = new Criteria(Column.getColumn("WO_Share_List", "WORKORDERID"), woID, 0);
            woCriteria = woCriteria.and(getShareCriteriaForUser(userID, woID));
            shareSQL.setCriteria(woCriteria);
            DataObject shareDO = DataAccessUtil.getInstance().get(shareSQL);
            if(!shareDO.containsTable("WO_Share_List")){
                return false;
            }
            else{
                return true;
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return false;
    }
    /**
     * Syncs the request's share entries to inputJson, keyed by attribute name. It records history,
     * adds warnings for skipped values and notifies newly added users and technicians. Exceptions
     * are logged, not thrown.
     */
    public void updateShareDetails(Long woID, JSONObject inputJson, Long userID, SDResourceBundle bnd, ArrayList warningList){
        try{
            Row requestRow = getRequestRow("WorkOrder", woID);
            Boolean isShared = false;
            if(requestRow != null){
                isShared = (Boolean) requestRow.get("ISSHARED");
            }
            DataObject shareDO = null;
            JSONObject shareJson = new JSONObject();
            // For a request that is not shared there are no stored values, so every input value is
            // treated as an addition.
            if(isShared){
                SelectQuery shareSQL = getShareTablesSQL(true);
                shareSQL.setCriteria(new Criteria(Column.getColumn("WO_Share_List", "WORKORDERID"), woID, 0));
                shareDO = DataAccessUtil.getInstance().get(shareSQL);
                convertShareDOToJson(shareDO, shareJson);
            }
            else{
                shareDO = ResourcesUtil.getInstance().constructDataObject();
            }
            JSONObject historyJson = new JSONObject();
            Iterator jsonKeys = inputJson.keys();
            JSONObject notifyJson = new JSONObject();
            while(jsonKeys.hasNext()){
                String attrName = (String)jsonKeys.next();
                // The two comment keys carry text, not entity arrays, so they bypass the add and
                // delete comparison.
                if(!attrName.equals("technician_comments") && !attrName.equals("user_comments")){
                    ArrayList entityAddList = convertJsonToList(inputJson.optJSONArray(attrName));
                    if(isShared){
                        ArrayList entityDeleteList = convertJsonToList(shareJson.optJSONArray(attrName));
                        // Stored values minus input values are the deletions, and input values
                        // minus stored values are the additions. Stored [1,2,3] with input [2,4]
                        // deletes [1,3] and adds [4]. Values present on both sides are left
                        // untouched.
                        entityDeleteList.removeAll(convertJsonToList(inputJson.optJSONArray(attrName)));
                        entityAddList.removeAll(convertJsonToList(shareJson.optJSONArray(attrName)));
                        if(entityDeleteList.size() > 0){
                            deleteShareEntity(attrName, entityDeleteList, userID, historyJson, shareDO, bnd, warningList);
                        }
                    }
                    if(entityAddList.size() > 0){
                        addShareEntity(woID, attrName, entityAddList, userID, historyJson, shareDO, notifyJson, bnd, warningList);
                    }
                }
                else{
                    if(inputJson.get(attrName) != null){
                        addShareComments(woID, attrName, inputJson.optString(attrName), historyJson, shareDO);
                    }
                }
            }
            // Nothing is written when the input produced no row operations. In that case no
            // history row is added and ISSHARED is not touched.
            if(shareDO.getOperations().size() > 0){
                UpdateQuery woUpdQuery = new UpdateQueryImpl("WorkOrder");
                Criteria woCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
                woUpdQuery.setCriteria(woCriteria);
                // A size of -1 is taken as no WO_Share_List rows left after the deletes and adds.
                // The request is then marked unshared and its share comment rows are dropped.
                if(shareDO.size("WO_Share_List") == -1){
                    woUpdQuery.setUpdateColumn("ISSHARED", false);
                    // Comment removals are written to history only when entities were also
                    // removed. Otherwise any comment change recorded in this call is discarded,
                    // because the comments are deleted together with the last share.
                    if(historyJson.has("Removed") && shareDO.containsTable("WO_Share_Comments")){
                        String techComments = (String)shareDO.getFirstValue("WO_Share_Comments", "TECHNICIAN_COMMENTS");
                        if(!StringUtil.getInstance().EqualsNULL(techComments)){
                            JSONObject techJson = new JSONObject();
                            techJson.put("oldComment", techComments);
                            techJson.put("newComment", JSONObject.NULL);
                            historyJson.put("technician_comments", techJson);
                        }
                        String userComments = (String)shareDO.getFirstValue("WO_Share_Comments", "USER_COMMENTS");
                        if(!StringUtil.getInstance().EqualsNULL(userComments)){
                            JSONObject userJson = new JSONObject();
                            userJson.put("oldComment", userComments);
                            userJson.put("newComment", JSONObject.NULL);
                            historyJson.put("user_comments", userJson);
                        }
                    }
                    else{
                        historyJson.remove("technician_comments");
                        historyJson.remove("user_comments");
                    }
                    shareDO.deleteRows("WO_Share_Comments", (Criteria) null);
                }
                else{
                    woUpdQuery.setUpdateColumn("ISSHARED", true);
                }
                if(historyJson.length() != 0){
                    Row historyRow = new Row("WorkOrderHistory");
                    historyRow.set("WORKORDERID", woID);
                    historyRow.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
                    historyRow.set("OPERATION", "ShareRequest");
                    historyRow.set("OPERATIONOWNERID", userID);
                    historyRow.set("DESCRIPTION", historyJson.toString());
                    shareDO.addRow(historyRow);
                }
                // The share rows and history are saved before the WorkOrder flag is updated.
                // Notifications go out only after both updates return.
                ResourcesUtil.getInstance().update(shareDO);
                ResourcesUtil.getInstance().update(woUpdQuery);
                if(notifyJson.has("technicians")){
                    JSONArray notifyList =  notifyJson.optJSONArray("technicians");
                    for(int i=0;i<notifyList.length();i++){
                        notifyOnRequest(woID, (Long)notifyList.get(i), "Share_Tech");
                    }                
                }
                if(notifyJson.has("users")){
                    JSONArray notifyList =  notifyJson.optJSONArray("users");
                    for(int i=0;i<notifyList.length();i++){
                        notifyOnRequest(woID, (Long)notifyList.get(i), "Share_User");
                    }                
                }
            }
        }
        catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while saving share details : {0}", ex);
            ex.printStackTrace();
        }
    }
    private ArrayList convertJsonToList(JSONArray entityArray){
        ArrayList returnList = new ArrayList();
        try{
            if(entityArray != null){
                for(int i=0;i<entityArray.length();i++){
                    // Duplicates are dropped and first-seen order is kept. A null array gives an
                    // empty list, and so does an exception after partial reading, which returns
                    // what was collected so far.
                    if(!returnList.contains(entityArray.get(i))){
                        returnList.add(entityArray.get(i));
                    }
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return returnList;
    }
    private void addShareEntity(Long woID, String attrName, ArrayList entityAddList, Long userID, JSONObject historyJSON, DataObject shareDO, JSONObject notifyJson, SDResourceBundle bnd, ArrayList warningList){
        try{
            String[] shareTableDetails = (String[])shareTableMap.get(attrName);
            Hashtable entityMap = ShareAPIUtil.getInstance().getEntityMap(attrName, -1L, true);
            JSONArray addedValues = new JSONArray();
            JSONObject addedEntities = new JSONObject();
            // The existing "Added" object is reused, so calls for several attribute names
            // accumulate in one history entry.
            if(historyJSON.has("Added")){
                addedEntities = historyJSON.getJSONObject("Added");
            }
            ArrayList notifyList = new ArrayList();
            ArrayList warningIds = new ArrayList();
            for(int i=0;i<entityAddList.size();i++){
                // user_scope values skip the association check. Every other value must be
                // associated with the acting user, or it is collected into warningIds.
                if(attrName.equals("user_scope") || ShareAPIUtil.getInstance().isAssociatedEntity(attrName, (Long)entityAddList.get(i), userID)){
                    // A restricted user may not share to the requester scope. That value gets its
                    // own warning, and the loop goes on with the next value.
                    if(attrName.equals("user_scope") && entityAddList.get(i).equals("requester")
                            && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", userID)){
                        warningList.add(bnd.getString("request.share.add.notallowed", new Object[]{attrName,(String)entityAddList.get(i)}));
                        logger.log(Level.INFO, "User Id {0} is not allowed to share request to all users", userID);
                    }
                    else if(checkMaxCount(attrName, shareTableDetails[0], shareDO)){
                        Row shareRow = new Row("WO_Share_List");
                        shareRow.set("WORKORDERID", woID);
                        Row entityRow = new Row(shareTableDetails[0]);
                        // The entity row is tied to the new share row through the SHAREID value
                        // that the share row holds, before either row is added.
                        entityRow.set("SHAREID", shareRow.get("SHAREID"));
                            Object value = entityAddList.get(i);
                            // handling in case of sites 
                            // because if site id = 0 then it is not-associated to any site i.e null
                            if(attrName.equals("sites") && ((Long)value).equals(0L)){
                                value  = null;
                            }        
                                
                        entityRow.set(shareTableDetails[1], value); 
                        shareRow.set("SHARED_BY", userID);
                        shareRow.set("SHARED_TIME", Long.valueOf(System.currentTimeMillis()));
                        shareDO.addRow(shareRow);
                        shareDO.addRow(entityRow);
                        if(attrName.equals("user_scope")){
                            addedValues.put(entityAddList.get(i));
                        }
                        else if(attrName.equals("groups")){
                            String name=(String)entityMap.get(entityAddList.get(i));
                            Long siteId = HdServiceDeskUtil.getInstance().getSiteForGroup((Long)entityAddList.get(i));
                            if(siteId != null){
                                // Group and department history names get the site appended after a
                                // comma, for example "Network,Head Office". The site part is left
                                // out when there is none.
                                name += ","+ServiceDeskUtil.getInstance().getSiteName(siteId);
                            }
                            addedValues.put(name);
                        }
                        else if(attrName.equals("departments")){
                            String name=ServiceDeskUtil.getInstance().getDepartmentNameFromCache((Long)entityAddList.get(i));
                            Long siteId = HdServiceDeskUtil.getInstance().getSiteOfDepartment((Long)entityAddList.get(i));
                            if(siteId != null){
                                name +=","+ServiceDeskUtil.getInstance().getSiteName(siteId);
                            }
                            addedValues.put(name);
                        }
                        else if(attrName.equals("users") || attrName.equals("technicians")){
                            addedValues.put(ServiceDeskUtil.getInstance().getUserName((Long)entityAddList.get(i)));
                            notifyList.add((Long)entityAddList.get(i));
                        }
                        else{
                            addedValues.put(entityMap.get(entityAddList.get(i)));
                        }
                    }
                    else{
                        warningList.add(bnd.getString("request.share.max.msg", new Object[]{attrName, entityAddList.subList(i, entityAddList.size())}));
                        logger.log(Level.INFO, "Maximum selection for the entity has been reached.Hence skipping values : {0}", entityAddList.subList(i, entityAddList.size()));
                        break;
                    }
                }
                else{
                    warningIds.add((Long)entityAddList.get(i));
                    logger.log(Level.INFO, "Skipping add entity {0} for {1} as it is not associated to user", new Object[]{entityAddList.get(i), attrName});
                }
            }
            // Only technicians and users are queued for notification. The list is stored under the
            // same key that updateShareDetails reads back.
            if(attrName.equals("technicians") && notifyList.size() > 0){
                notifyJson.put("technicians", notifyList);
            }
            else if(attrName.equals("users") && notifyList.size() > 0){
                notifyJson.put("users", notifyList);
            }
            if(addedValues.length() > 0){
                addedEntities.put(attrName, addedValues);
                historyJSON.put("Added", addedEntities);
            }
            if(warningIds.size() > 0){
                warningList.add(bnd.getString("request.share.add.notallowed", new Object[]{attrName,warningIds.toString()}));
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
