/*
 * Serves the announcement REST operations: creating, updating, viewing, listing and deleting
 * announcements, and removing one user-group link from an announcement. performOperation wraps the
 * first entity input in a request, stores the submit action from getSubmitAction and the entity
 * ID, and hands it to commonExecute, which dispatches to one handler. Each handler writes its JSON
 * into apiForm output and appends a message to the request. commonExecute then records the
 * request's StatusMessage as the operation status. Reads share one joined select query, and
 * non-technicians only see public announcements without groups or announcements linked to their
 * own groups. The instance field var holds the message arguments that every handler reuses.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.announcement;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.home.action.AnnouncementAction;
import com.adventnet.servicedesk.home.util.AnnounceCriteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * It deals with the creation, updating, viewing of announcement details through API Requests
 */
public class SDPAnnouncementExecuter extends SDPAPIV2ModuleExecutor {

    private static Logger logger = Logger.getLogger(SDPAnnouncementExecuter.class.getName());
    /**
     * Message argument keys passed to the not-found and success messages. performOperation appends
     * the announcement heading key. deleteUserGroup replaces the whole list, so later messages
     * from this instance use the user-group label.
     */
    private List<String> var = new LinkedList<>();
    
    public SDPAnnouncementExecuter(SDPAPIForm apiForm) {
		super(apiForm);
	}

    /**
     * Add requires title and from_date, and update, view and delete require id. Listing and
     * delete_user_group fall through and need nothing, because getSubmitAction returns neither of
     * the checked actions for them.
     */
    public List<String> getMandatoryInputFields() throws Exception {
        List<String> mandatoryFields = new ArrayList<String>();
        String submitAction = getSubmitAction();
        if ("add_announcement".equals(submitAction)) {
            mandatoryFields.add("title");
            mandatoryFields.add("from_date");
        }
        else if ("update_announcement".equals(submitAction) || "view_announcement".equals(submitAction) || "delete_announcement".equals(submitAction)) {
            mandatoryFields.add("id");
        }
        return mandatoryFields;
    }

    @Override
    public Map<String, String> getFieldTypeMap() throws Exception {
        Map<String, String> attributeToType = new HashMap<String, String>(); 
        attributeToType.put("id" ,"Integer");  
        attributeToType.put("title" ,"String");  
        attributeToType.put("content" ,"String");  
        attributeToType.put("created_by" ,"ReferEntity_User");  
        attributeToType.put("created_date" ,"DateTime");  
        attributeToType.put("from_date" ,"DateTime");  
        attributeToType.put("to_date" ,"DateTime");  
        attributeToType.put("is_public" ,"Boolean");  
        attributeToType.put("send_mail" ,SDPAPIFieldTypeConstants.OBJECT.toString());  
        attributeToType.put("to_address" ,"String");  
        attributeToType.put("cc_address" ,"String");  
        attributeToType.put("bcc_address" ,"String");  
        attributeToType.put("user_group" ,"String_Array");  
        attributeToType.put("user_group" ,"String_Array");  
        attributeToType.put("dc_announcementid" ,"Integer");  
        attributeToType.put("filter" ,"String"); 
        attributeToType.put("user_group_id" ,"Integer"); 
        attributeToType.put("user_group_name" ,"String"); 
        attributeToType.put("created_by_id" ,"Integer"); 
        attributeToType.put("created_by_name" ,"String"); 
        
        return attributeToType;
    }

    @Override
    public String getSubmitAction() throws Exception {
    	// This check must run before the generic lookup, because a plain "delete" would otherwise
    	// map to delete_announcement. For example, entity "usergroup" with operation "delete"
    	// gives delete_user_group, while entity "announcement" with "delete" gives
    	// delete_announcement.
    	if("usergroup".equals(apiForm.getEntity()) && "delete".equals(apiForm.getOperationName())){
    		return "delete_user_group";
    	}
    	 Map<String, String> apiOperationToCategoryAction = new HashMap<>();
         apiOperationToCategoryAction.put("add", "add_announcement");
         apiOperationToCategoryAction.put("GET", "view_announcement");
         apiOperationToCategoryAction.put("update", "update_announcement");
         apiOperationToCategoryAction.put("delete", "delete_announcement");
         apiOperationToCategoryAction.put("GET_ALL", "announcement_list");
         // An operation name missing from the map returns null. commonExecute then matches no
         // branch and only records the status.
         return apiOperationToCategoryAction.get(apiForm.getOperationName());
    }
    
    @Override
    public String getSingularModuleName() throws Exception {
        return "announcement";
    }
    
    /**
     * Fields returned when the caller names none. id and title are written for every row
     * regardless; see getAnnouncementJSON.
     */
    public String[] getDefaultFields() throws Exception {
        return new String[]{"id", "title", "content", "created_by", "created_date", "from_date", "to_date", "is_public", "user_group", "dc_announcementid"};
    }

    /**
     * Results reach the caller through apiForm output and status, not through the return value,
     * which is always null. Only the first entity input map is turned into request parameters.
     */
    public Object performOperation() throws SDPAPIException, Exception {
    	var.add("sdp.home.announcement.addnew.headTitle");
        SDRequestWrapper reqWrrapper = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
        // commonExecute reads this value back to choose the handler, so it must be set before the
        // call.
        reqWrrapper.setAttribute("submitAction", getSubmitAction());
        Long annId = apiForm.getEntityID();
        // ANNOUNCEMENTID is set only when the URL carries an entity ID. Without it, update and
        // delete fail in checkAnnouncementId with the not-found message.
        if(annId != null) {
        	reqWrrapper.setAttribute("ANNOUNCEMENTID", annId);
        }
        commonExecute(reqWrrapper);
        return null;
    }

    /**
     * View and list do no permission check, because they narrow results for non-technicians
     * through criteria instead. Add, update and delete require a technician, and for update and
     * delete the ID check runs before the permission check.
     */
    private void commonExecute(SDRequestWrapper request) throws Exception {
        String submitAction = request.getParameter("submitAction");
        if ("view_announcement".equals(submitAction)) {
        	getAnnouncement(request);
        }
        else if ("announcement_list".equals(submitAction)) {
        	getAnnouncementList(request);
        }else if ("add_announcement".equals(submitAction)) {
        	checkModuleActionPermission();
        	addNUpdateAnnouncement(request);
        } else if ("update_announcement".equals(submitAction)) {
            String announcementId = request.getParameter("ANNOUNCEMENTID");
            checkAnnouncementId(announcementId, request);
            checkModuleActionPermission();
            addNUpdateAnnouncement(request);
        } else if ("delete_announcement".equals(submitAction)) {
            String announcementId = request.getParameter("ANNOUNCEMENTID");
            checkAnnouncementId(announcementId, request);
            checkModuleActionPermission();
            deleteAnnouncement(request);
        } else if("delete_user_group".equals(submitAction)){
        	// For delete_user_group the parent entity ID is the announcement, and the entity ID
        	// itself is the user group. deleteUserGroup reads the group ID from apiForm.
        	String announcementId = apiForm.getParentEntityID().toString();
        	checkAnnouncementId(announcementId, request);
        	checkModuleActionPermission();
        	deleteUserGroup(announcementId,request);
        }
        
        // Runs after every branch, including a null action. It reports whatever StatusMessage the
        // handler or the exception handling left on the request.
        apiForm.addOperationStatus("0",request.getAttribute("StatusMessage"));
    }

    /**
     * Left joins keep announcements that have no creator row or no group mapping. An announcement
     * linked to several groups produces several joined rows, which the DataObject holds per table.
     * The method is protected so subclasses can extend the query.
     */
    protected SelectQueryImpl getAnnouncementSelectQuery() throws Exception{
    	SelectQueryImpl sql = new SelectQueryImpl(new Table("Announcement"));
        sql.addJoin(new Join("Announcement", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        sql.addJoin(new Join("Announcement", "AnnouncementUGMapping", new String[]{"ANNOUNCEID"}, new String[]{"ANNOUNCEID"}, Join.LEFT_JOIN));
        sql.addJoin(new Join("AnnouncementUGMapping", "UserGroups", new String[]{"USERGROUPID"}, new String[]{"ID"}, Join.LEFT_JOIN));

        sql.addSelectColumn(Column.getColumn("Announcement", "*"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sql.addSelectColumn(Column.getColumn("AnnouncementUGMapping", "*"));
        sql.addSelectColumn(Column.getColumn("UserGroups", "NAME"));
        sql.addSelectColumn(Column.getColumn("UserGroups", "ID"));
        return sql;
    }
    
    /**
     * A null criteria selects every announcement. An empty result throws the not-found exception
     * using the current var arguments, so callers can rely on at least one Announcement row.
     */
    private DataObject getAnnouncementDo(Criteria crit) throws Exception {
    	SelectQuery sql = getAnnouncementSelectQuery();
    	if(crit != null) {
    		sql.setCriteria(crit);
    	}
    	DataObject annDO = ResourcesUtil.getInstance().get(sql);
    	if(annDO.isEmpty()) {
    		throw messageUtil.constructSDException("api.notfound",var);
    	}
    	return annDO;
    }
    
    /**
     * Loads one announcement by the request's ANNOUNCEMENTID and outputs its JSON. Any failure,
     * including not-found, is logged and turned into a request message rather than propagated.
     */
    private void getAnnouncement(SDRequestWrapper request) throws Exception {
    	try {
	    	Long annId = new Long(request.getParameter("ANNOUNCEMENTID"));
	    	Criteria crit = new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), annId, QueryConstants.EQUAL);
	    	// Builds (id AND public AND no groups). If the user belongs to groups it widens this
	    	// with OR group-in-list, then ANDs the id again. The final AND is needed because the
	    	// OR alone would match any announcement linked to the user's groups. For example, a
	    	// user in groups [5, 7] sees announcement 12 if it is public without groups, or if it
	    	// is linked to group 5 or 7.
	    	if (!ServiceDeskUtil.getInstance().isTechnician()) {
	            crit = crit.and(new Criteria(Column.getColumn("Announcement", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL));
	            crit = crit.and(new Criteria(Column.getColumn("Announcement", "HAS_USER_GROUP"), Boolean.FALSE, QueryConstants.EQUAL));
	            ArrayList<Long> usergp = UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
	            if (null != usergp && !usergp.isEmpty()) {
	                crit = crit.or(new Criteria(Column.getColumn("UserGroups", "ID"), usergp.toArray(), QueryConstants.IN));
	                crit = crit.and(new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), annId, QueryConstants.EQUAL));
	            }
	    	}
	        DataObject annDO = getAnnouncementDo(crit);
        	// Only the first Announcement row of the result is returned. The ID criterion makes it
        	// the requested one.
        	apiForm.addOutput(apiForm.getEntity(), getAnnouncementJSON(annDO).getJSONObject(0));
        	messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success","api.fetched.success",var));
    	} catch (Exception e) {
            logger.log(Level.SEVERE,"Error occuered while loaing view announcement {0}",e);
            messageUtil.handleServiceDeskException(request,e);
        }
    }
    
    /**
     * Lists announcements, combining the caller's search criteria with the non-technician
     * visibility rule, then paging, sorting and grouping. Errors become a request message.
     */
    private void getAnnouncementList(SDRequestWrapper request) throws Exception {
    	try {
	        SelectQueryImpl sql = getAnnouncementSelectQuery();
	        Criteria searchCrit = getSearchCriteria();
	        if (!ServiceDeskUtil.getInstance().isTechnician()) {
	            // Visibility is (public AND no groups) OR linked to one of the user's groups.
	            // Under an MSP license the whole expression is additionally ANDed with public, so
	            // group-linked private announcements are excluded there.
	            Criteria crit = new Criteria(Column.getColumn("Announcement", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL);
	            crit = crit.and(new Criteria(Column.getColumn("Announcement", "HAS_USER_GROUP"), Boolean.FALSE, QueryConstants.EQUAL));
	            ArrayList<Long> usergp = UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
	            if (null != usergp && !usergp.isEmpty()) {
	                crit = crit.or(new Criteria(Column.getColumn("UserGroups", "ID"), usergp.toArray(), QueryConstants.IN));
	                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
	                    crit = crit.and(new Criteria(Column.getColumn("Announcement", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL));
	                }
	            }
	            // The visibility rule is ANDed onto any search criteria so that search fields
	            // cannot widen what a non-technician sees.
	            if(searchCrit != null) {
	                searchCrit = searchCrit.and(crit);
	            }
	            else {
	                searchCrit = crit;
	            }
	        }
	        if(searchCrit != null) {
	            sql.setCriteria(searchCrit);
	        }
	        // Sorting and range are applied before grouping. addAggregate2SQL then groups by the
	        // Announcement columns and aggregates the joined columns.
	        addSortOrder2SQI(sql);
	        addAggregate2SQL(sql);
	        DataObject annDO = ResourcesUtil.getInstance().get(sql);
	        apiForm.addOutput("announcements", getAnnouncementJSON(annDO));
	        messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success","sdp.api.getall.success",var));
	    	} catch (Exception e) {
            logger.log(Level.SEVERE,"Error occuered while loaing view announcement {0}",e);
            messageUtil.handleServiceDeskException(request,e);
        }
    }
    
    /**
     * Creates an announcement when apiForm has no entity ID and updates that announcement when it
     * has one. It then reloads the record, optionally mails it, and outputs its JSON. Validation
     * of email, dates and user groups happens before any write.
     */
    protected void addNUpdateAnnouncement(SDRequestWrapper request) throws Exception {
        String cause = "Not Defined";
        int typeInfo = 1;
        Long userId = apiForm.getTechnicianID();
        // Collects a description of the operation: module, user, operation 1 for add or 2 for
        // update, name, cause and typeOfInfo. Later steps add to it as the outcome becomes known.
        HashMap<String, Object> errMsgMap = new HashMap<>();
        errMsgMap.put("module", "Home");
        errMsgMap.put("subModule", "Announcement");
        errMsgMap.put("global", "");
        errMsgMap.put("user_id", userId);
        
        JSONArray inputArray = apiForm.getEntityInputArray();
        JSONObject json = inputArray.getJSONObject(0);
        Long annId = apiForm.getEntityID();
        
        String toAddress = null;
        String ccAddress = null;
        if(json.has("send_mail")) {
        	JSONObject sendMailObj = json.getJSONObject("send_mail");
        	toAddress = sendMailObj.has("to_address") ? sendMailObj.getString("to_address") : null;
        	ccAddress =  sendMailObj.has("cc_address") ? sendMailObj.getString("cc_address") : null;
        	String emailIds = toAddress != null ? toAddress : "";
        	emailIds = ccAddress != null ? (emailIds.isEmpty() ? ccAddress : emailIds.concat(","+ccAddress)) : emailIds;
        	checkEmail(emailIds);
        }
        
        String title = json.has("title") ? json.getString("title") : null;
        String content = json.has("content") ? json.getString("content") : null;
        // Escapes opening and closing script tags and opening img tags before the content is
        // stored, so they are saved as text rather than markup.
        if(content != null && !"".equals(content)) {
        	content = content.replaceAll("<script>", "&lt;script&gt;").
            replaceAll("</script>", "&lt;/script&gt;").
            replaceAll("<img", "&lt;img");
        }
        Long currentTime = new Date().getTime();
        Long fromDate = json.has("from_date") ? (Long)json.get("from_date") : null;
        Long toDate = json.has("to_date") ? (Long)json.get("to_date"): null;
        boolean isPublic = json.has("is_public") ? (Boolean)json.get("is_public") : false;
        // True whenever the key is present, even for an empty array. It is reset below when no
        // group IDs resolve.
        boolean hasUserGroup = json.has("user_group") ? true : false;
        JSONArray userGroupsjArray = json.has("user_group") ? json.getJSONArray("user_group"): null;
        ArrayList<String> userGroupNames = new ArrayList<>();
        ArrayList<Long> userGroupIds = new ArrayList<>();
        if(userGroupsjArray != null) {
	        // Each entry is resolved by id when it has one, otherwise by name. An entry with both
	        // uses only the id, and an entry with neither is skipped.
	        for(int i = 0; i < userGroupsjArray.length(); i++){
	            JSONObject userGroupObj = userGroupsjArray.getJSONObject(i);
	            if(userGroupObj.has("id")) {
	            	userGroupIds.add(userGroupObj.getLong("id"));
	            } else if(userGroupObj.has("name")) {
	                userGroupNames.add(userGroupObj.getString("name"));
	            }
	        }
        }
        String[] usergroupIds = new String[userGroupNames.size()+userGroupIds.size()];
        if(userGroupNames != null || userGroupIds != null) {
	        try {
	            // Turns the names and IDs into ID strings and throws if any cannot be found. For
	            // example, [{"id":5},{"name":"Ops"}] where Ops has ID 9 gives "5" and "9". A null
	            // or empty result means the announcement is treated as having no groups.
	            usergroupIds = getUserGroupIds(userGroupNames,userGroupIds);
	        } catch (Exception e) {
	        	throw e;
	        }
	        if(usergroupIds == null || usergroupIds.length == 0) {
	        	hasUserGroup = false;
	        }
        }
        String msg = null;
        // Update path. A ServiceDeskException, such as not-found or a bad date, propagates to the
        // caller. Any other failure is logged, turned into a request message, and ends the method
        // without output.
        if(annId != null) {
            errMsgMap.put("id", annId.toString());
            errMsgMap.put("operation", 2);
	        try {
	            Criteria crit = new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), annId, QueryConstants.EQUAL);
	            DataObject annDO = getAnnouncementDo(crit);
	            // When the request omits from_date, the stored start date is used so the date
	            // check below still compares against a real start.
	            if (fromDate == null){
	                fromDate = (Long)annDO.getFirstValue("Announcement", "DATE_FROM");
	            }
	            // to_date is rejected if it is already in the past or earlier than from_date. For
	            // example, from 1000 and to 900 fails, and so does any to_date below the current
	            // time in milliseconds.
	            if(toDate != null && (currentTime > toDate || fromDate > toDate)) {
	                throw messageUtil.constructSDException("sdp.contract.alert.date");
	            }
	            if(annDO.containsTable("Announcement")) {
	                // A missing or empty title keeps the stored one. It is read back so the
	                // operation description carries the actual name.
	                if(title != null && !"".equals(title)) {
	                    annDO.set("Announcement", "TITLE", title);
	                }else{
	                    title = (String) annDO.getRow("Announcement").get("TITLE");
	                }
	                if(content != null) {
	                    annDO.set("Announcement", "MESSAGE", content);
	                }
	                // DATE_FROM is written only when the client sent it, because fromDate may hold
	                // the stored fallback loaded above.
	                if(fromDate != null && json.has("from_date")) {
	                    annDO.set("Announcement", "DATE_FROM", fromDate);
	                }
	                if(toDate != null) {
	                    annDO.set("Announcement", "DATE_TO", toDate);
	                }
	                // Group mappings are added only when the request or the stored record is
	                // public. The stored ISPUBLIC is read here, before the is_public block below
	                // can change it.
	                if(json.has("user_group")) {
	                	annDO.set("Announcement", "HAS_USER_GROUP", hasUserGroup);
		                if(isPublic || (Boolean) annDO.getRow("Announcement").get("ISPUBLIC")) {
		                	UserGroupUtil.getInstance().handleUserGroups(annDO,usergroupIds, "add", "Announcement");
		                }
	                }
	                // This runs after the group block, so making an announcement private in the
	                // same request clears HAS_USER_GROUP and edits its mappings to an empty set,
	                // overriding any groups just added.
	                if(json.has("is_public")) {
	                	annDO.set("Announcement", "ISPUBLIC", isPublic);
	                	if(!isPublic) {
		                	annDO.set("Announcement", "HAS_USER_GROUP", false);
		                	UserGroupUtil.getInstance().handleUserGroups(annDO, new String[0], "edit", "Announcement");
	                	}
	                }
	            }
	            ResourcesUtil.getInstance().update(annDO);
	            typeInfo = 2;
	            msg = "api.updated.success";
	            errMsgMap.put("name", title);
	            errMsgMap.put("probCause", cause);
	            errMsgMap.put("typeOfInfo", typeInfo);
	        } catch(ServiceDeskException sde) {
	        	throw sde;
	        } catch (Exception e) {
	            logger.log(Level.SEVERE,"Error occured while update announcement  {0}",e);
	            messageUtil.handleServiceDeskException(request,e);
	            return;
	        }
        } else {
        	// Add path. from_date is mandatory for add, so fromDate is set here. The same to_date
        	// rule as in update applies.
        	if(toDate != null && (currentTime > toDate || fromDate > toDate)) {
                throw messageUtil.constructSDException("sdp.contract.alert.date");
            }
            if(content == null) {
            	content = "";
            }
        	errMsgMap.put("operation", 1);
	        try {
	            DataObject annDO = ResourcesUtil.getInstance().constructDataObject();

	            Row announceRow = new Row("Announcement");
	            announceRow.set("TITLE", title);
	            announceRow.set("MESSAGE", content);
	            announceRow.set("DATE_FROM", fromDate);
	            announceRow.set("ISPUBLIC", Boolean.valueOf(isPublic));
	            announceRow.set("CREATEDDATE", (new Date()).getTime());
	            announceRow.set("USERID", userId);
	            // HAS_USER_GROUP is written, and mappings created, only for public announcements
	            // with at least one resolved group. Private announcements never get group links on
	            // creation.
	            if(isPublic && usergroupIds.length != 0) {
	            	announceRow.set("HAS_USER_GROUP", Boolean.valueOf(hasUserGroup));
	            }
	            if(toDate != null) {
	                announceRow.set("DATE_TO", toDate);
	            }
	            annDO.addRow(announceRow);
	            // The DataObject returned by add carries the generated ANNOUNCEID. The group
	            // mappings need it, and it is read just below.
	            annDO = ResourcesUtil.getInstance().add(annDO);
	            if(isPublic && usergroupIds.length != 0) {
	            	UserGroupUtil.getInstance().handleUserGroups(annDO,usergroupIds, "add", "Announcement");
	            }
	            typeInfo = 2;
	            msg = "api.added.success";
	            annId = (Long) annDO.getValue("Announcement", "ANNOUNCEID",(Criteria)null);
	            errMsgMap.put("name", title);
	            errMsgMap.put("probCause", cause);
	            errMsgMap.put("typeOfInfo", typeInfo);
	        }
	        catch (Exception e) {
	            logger.log(Level.SEVERE,"Error occured while add announcement  {0}",e);
	            messageUtil.handleServiceDeskException(request,e);
	        }
        }
        // Reloads through the joined query so the output and the mail include the creator and the
        // group rows as stored.
        Criteria crit = new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), annId, QueryConstants.EQUAL);
        DataObject annDO = getAnnouncementDo(crit);
        // A ServiceDeskException during sending is logged and ignored, so the saved announcement
        // is still returned even when mailing fails.
        if(json.has("send_mail")) {
            try {
                AnnouncementAction.sendMailNotification(toAddress, annDO, annDO.getRow("Announcement"),ccAddress);
            } catch (ServiceDeskException se) {
                logger.log(Level.INFO, "Send announcement as mail failed. Because mail server is not configured");
            }
        }
    	apiForm.addOutput(apiForm.getEntity(), getAnnouncementJSON(annDO).getJSONObject(0));
        messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success",msg,var));
    }

    /**
     * Deletes the announcement named by the entity ID. Loading its title first makes a missing ID
     * raise not-found before any delete. Failures are logged, stored as the cause in the operation
     * description, and turned into a request message.
     */
    protected void deleteAnnouncement(SDRequestWrapper request) throws Exception {
        int typeInfo = 1;
        String cause = "Not Defined";
        String title = "";
        Long userId = apiForm.getTechnicianID();
        try {
        	Long annId = apiForm.getEntityID();
            Criteria crit = new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), annId, QueryConstants.EQUAL);
            title = (String) getAnnouncementDo(crit).getRow("Announcement").get("TITLE");
            // Deletes by the same ANNOUNCEID criteria used for the lookup, rather than by the
            // loaded DataObject.
            ResourcesUtil.getInstance().delete(crit);
            messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success","sdp.admin.common.delete.success",var));
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Error occured while delete announcement  {0}",e);
            cause = e.toString();
            messageUtil.handleServiceDeskException(request,e);
        }
        HashMap<String, Object> errMsgMap = new HashMap<>();
        errMsgMap.put("name", title);
        errMsgMap.put("user_id",userId);
        errMsgMap.put("module", "Home");
        errMsgMap.put("subModule", "Announcement");
        errMsgMap.put("global", "");
        errMsgMap.put("probCause", cause);
        errMsgMap.put("operation",3);
        errMsgMap.put("typeOfInfo", typeInfo);
    }
    
    /**
     * Removes the link between one user group (the entity ID) and one announcement (the parent
     * ID). If that was the announcement's last link, HAS_USER_GROUP is cleared.
     */
    private void deleteUserGroup(String announcementId,SDRequestWrapper request) throws Exception{
        var = new LinkedList<>();
        var.add("sdp.admin.group.user");
        Criteria crit = new Criteria(Column.getColumn("AnnouncementUGMapping", "USERGROUPID"), apiForm.getEntityID(), QueryConstants.EQUAL);
        Criteria crit1 = new Criteria(Column.getColumn("AnnouncementUGMapping", "ANNOUNCEID"), new Long(announcementId), QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("AnnouncementUGMapping", "ANNOUNCEID"), new Long(announcementId), QueryConstants.EQUAL));
        DataObject userGroupDO = ResourcesUtil.getInstance().get("AnnouncementUGMapping", crit);
        // When no link exists, the not-found message names the user group, unless the announcement
        // itself is missing. For example, announcement 12 present but not linked to group 4
        // reports the group, while a missing announcement 99 reports the announcement.
        if (userGroupDO.isEmpty()) {
        	if(ResourcesUtil.getInstance().get("Announcement", crit1).isEmpty()) {
        		var.remove("sdp.admin.group.user");
        		var.add("sdp.home.announcement.addnew.headTitle");
        	}
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error","api.notfound", var));
            return;
        }
        ResourcesUtil.getInstance().delete(userGroupDO.getRow("AnnouncementUGMapping"));
        SelectQueryImpl sql = new SelectQueryImpl(new Table("AnnouncementUGMapping"));
        sql.addSelectColumn(Column.getColumn("AnnouncementUGMapping", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("AnnouncementUGMapping","ANNOUNCEID"), announcementId, QueryConstants.EQUAL));
        // Checks whether any mappings remain for the announcement. With none left, HAS_USER_GROUP
        // is cleared so that reads and JSON output no longer treat the announcement as
        // group-restricted.
        if(ResourcesUtil.getInstance().get(sql).isEmpty()){
            Criteria crit2 = new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), announcementId, QueryConstants.EQUAL);
            DataObject annDO = getAnnouncementDo(crit2);
            if (annDO.containsTable("Announcement") && (Boolean) annDO.getRow("Announcement").get("HAS_USER_GROUP")) {
                annDO.set("Announcement", "HAS_USER_GROUP", false);
                ResourcesUtil.getInstance().update(annDO);
            }
        }
        messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success","sdp.admin.api.operation.records.deleted",var));
    }

    /**
     * Builds one JSON object per Announcement row in the DataObject. Fields come from
     * list_info.fields_required when the input has it, otherwise from apiForm's required fields.
     */
    private JSONArray getAnnouncementJSON(DataObject annDO)throws Exception {
    	JSONArray listJson = new JSONArray();
    	Iterator<Row> itr = annDO.getRows("Announcement");
		JSONObject inputData = apiForm.getAPIInputData();
        JSONObject listInfo;
        if (!inputData.has("list_info")) {
            listInfo = new JSONObject();
        } else {
            listInfo = inputData.getJSONObject("list_info");
        }
        List<String> requiredFields = new ArrayList<>();
        if(listInfo.has("fields_required")){
            JSONArray fieldsReq = listInfo.getJSONArray("fields_required");
            for(int i = 0; i < fieldsReq.length(); i++) {
                requiredFields.add(fieldsReq.get(i).toString());
            }
        }
        else{
        	requiredFields = apiForm.getFieldsRequired();
        }
    	while (itr.hasNext()) {
            Row annRow = itr.next();
            listJson.put(getAnnouncementJSON(annDO, annRow, requiredFields));
        }
    	return listJson;
    }
    
    /**
     * id and title are always written, and every other field only when requested. created_by
     * appears only if the joined AaaUser row for the creator exists. user_group always carries
     * has_user_group, and lists the linked groups only when that flag is true.
     */
    protected JSONObject getAnnouncementJSON(DataObject annDO,Row annRow,List requiredFields) throws Exception {
    	 JSONObject json = new JSONObject();
          Long annId = (Long)annRow.get("ANNOUNCEID");
          boolean isPublic = (Boolean)annRow.get("ISPUBLIC");
          json.put("id", annId);
          json.put("title", annRow.get("TITLE"));
          if (requiredFields.contains("content")) {
        	  json.put("content", annRow.get("MESSAGE"));
          }
          if (requiredFields.contains("created_by")) {
	        	 Long userId = (Long)annRow.get("USERID");
	             if (annDO.containsTable("AaaUser")) {
	                 Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
	                 Row row = annDO.getRow("AaaUser", crit);
	                 if (row != null) {
	                     JSONObject createdBy = new JSONObject();
	                     createdBy.put("id", userId);
	                     createdBy.put("name", row.get("FIRST_NAME"));
	                     json.put("created_by", createdBy);
	                 }
	             }
          }
          if (requiredFields.contains("created_date")) {
        	  json.put("created_date", (Long)annRow.get("CREATEDDATE"));
          }
          if (requiredFields.contains("from_date")){
        	  json.put("from_date", (Long)annRow.get("DATE_FROM"));
          }
          if (requiredFields.contains("to_date")){
        	  json.put("to_date", (Long)annRow.get("DATE_TO"));
          }
          if (requiredFields.contains("is_public")) {
        	  json.put("is_public", isPublic);
          }
          if (requiredFields.contains("user_group")) {
        	  Boolean hasUserGroup = (Boolean)annRow.get("HAS_USER_GROUP");
        	  JSONObject userGroups = new JSONObject();
        	  userGroups.put("has_user_group", hasUserGroup);
        	  if (hasUserGroup){
        		  JSONArray userGroupsArray = new JSONArray();
        		  Criteria crit = new Criteria(Column.getColumn("AnnouncementUGMapping","ANNOUNCEID"), annId, QueryConstants.EQUAL);
                  Join join = new Join("AnnouncementUGMapping", "UserGroups", new String[]{"USERGROUPID"}, new String[]{"ID"}, Join.LEFT_JOIN);
                  // Group rows are taken from the already-loaded DataObject by following the
                  // mapping join for this announcement. No extra query is made.
                  Iterator<Row> iter = annDO.getRows("UserGroups", crit, join);
                  while (iter.hasNext()) {
                      Row userGroupRow = iter.next();
                      	// Under an MSP license each group passes through isHiddenUG, which
                      	// subclasses can override to drop groups from the output.
                      	if(ServiceDeskUtil.getInstance().isMSPLicense() && isHiddenUG(annDO,userGroupRow)) {
                      		continue;
                      	}
                      JSONObject userGroup = new JSONObject();
                      userGroup.put("id", userGroupRow.get("ID"));
                      userGroup.put("name", userGroupRow.get("NAME"));
                      userGroupsArray.put(userGroup);
                  }
                  userGroups.put("userGroups", userGroupsArray);
        	  }
        	  json.put("user_group", userGroups);
          }
          if (requiredFields.contains("dc_announcementid")) {
        	  json.put("dc_announcementid", (Long)annRow.get("DC_ANNOUNCEMENTID"));
          }
          return json;
    }
    
    /**
     * Hook for subclasses that hide some groups under an MSP license. This class hides none.
     */
    protected boolean isHiddenUG(DataObject annDO,Row userGroupRow) throws Exception{
    	return false;
    }
    
    /**
     * Only technicians may change announcements. Other users get a no-permission exception.
     */
    private void checkModuleActionPermission() throws Exception{
        if(!ServiceDeskUtil.getInstance().isTechnician()) {
            throw messageUtil.constructSDException("sdp.change.stage.nopermission.foroperation");
        }
    }
    
    /**
     * Builds an AND of criteria from list_info.search_fields. Returns null when nothing applies,
     * and callers then leave the query unfiltered.
     */
    protected Criteria getSearchCriteria() throws Exception {
        Criteria crit = null;
        HashMap<String, String> columnMap = getTokenNColumnMap();
        HashMap<String, String> tableMap = getTokenNTableMap();
        JSONObject listAttrJson = apiForm.getListInfoJson();
        if (listAttrJson.has("search_fields") && !"".equals(listAttrJson.get("search_fields"))) {

            JSONObject searchField = (JSONObject) listAttrJson.get("search_fields");
            new AnnounceCriteria();
            if (searchField.has("filter")) {

                // filter must be one of the four listed values, case-insensitive. to_be_shown is
                // limited to technicians. "all" passes validation but adds no criteria.
                String filter = searchField.getString("filter").toLowerCase();
                List <String> allowedFilters = Arrays.asList("all", "currently_showing", "already_shown", "to_be_shown");
                if(!allowedFilters.contains(filter)) {
                    throw messageUtil.constructSDException("sdp.api.validation.invalid", Arrays.asList("filter"));
                }
                
                if("to_be_shown".equals(filter) && !ServiceDeskUtil.getInstance().isTechnician()){
                    throw messageUtil.constructSDException("sdp.api.validation.invalid", Arrays.asList("filter"));
                }

                if("currently_showing".equals(filter)) {
                    crit =  AnnounceCriteria.getCriteria("currentlyShowing");
                }else if("already_shown".equals(filter)) {
                    crit = AnnounceCriteria.getCriteria("alreadyShown");
                }else if("to_be_shown".equals(filter)) {
                    crit = AnnounceCriteria.getCriteria("toBeShown");
                }
                
            }
            
            // Every key with a column mapping adds one condition, ANDed with the rest. filter
            // itself has no mapping and is skipped here. For example,
            // {"title":"outage","is_public":true} gives TITLE like *outage* AND ISPUBLIC = true.
            Iterator<?> keys = searchField.keys();
            while(keys.hasNext()) {
                String key = (String)keys.next();
                Object value = searchField.get(key);
                
                if(columnMap.containsKey(key)) {
                    String columnName = columnMap.get(key);
                    String tableName = tableMap.get(key);

                    if ("title".equals(key) || "content".equals(key)) {
                        // Wrapping the value in asterisks makes the LIKE match the text anywhere
                        // in the column.
                        String searchValue = "*"+(String)value+"*";
                        if (crit == null) {
                            crit = new Criteria(Column.getColumn(tableName, columnName), searchValue, QueryConstants.LIKE,false);
                        }
                        else {
                            crit = crit.and(new Criteria(Column.getColumn(tableName, columnName), searchValue, QueryConstants.LIKE,false));
                        }
                    }
                    else if ("id".equals(key) || "created_date".equals(key)|| "created_by_id".equals(key)|| "user_group_id".equals(key)) {
                        Long searchValue = (Long) value;
                        if (crit == null){
                            crit = new Criteria(Column.getColumn(tableName, columnName), searchValue, QueryConstants.EQUAL,false);
                        }
                        else {
                            crit = crit.and(new Criteria(Column.getColumn(tableName, columnName), searchValue, QueryConstants.EQUAL,false));
                        }
                    }else if ("is_public".equals(key)) {

                        Boolean searchValue = (Boolean)value;
                        if (crit == null) {
                            crit = new Criteria(Column.getColumn(tableName, columnName), searchValue, QueryConstants.EQUAL,false);
                        } else {
                            crit = crit.and(new Criteria(Column.getColumn(tableName, columnName), searchValue, QueryConstants.EQUAL,false));
                        }
                    }else if ("from_date".equals(key)||"to_date".equals(key)) {
                        Long searchValue = (Long) value;
                        // from_date and to_date use different numeric comparators, chosen by the
                        // key.
                        int querCon = "to_date".equals(key) ?  6 : 4;
                        if (crit == null) {
                            crit = new Criteria(Column.getColumn(tableName, columnName), searchValue, querCon,false);
                        } else {
                            crit = crit.and(new Criteria(Column.getColumn(tableName, columnName), searchValue, querCon,false));
                        }
                    }
                    // The name searches sit outside the chain above and compare for equality on
                    // the joined AaaUser or UserGroups column.
                    if("created_by_name".equals(key) || "user_group_name".equals(key)) {
                        String searchValue = (String)value;
                        if (crit == null) {
                            crit = new Criteria(Column.getColumn(tableName, columnName), searchValue, QueryConstants.EQUAL,false);
                        }
                        else {
                            crit = crit.and(new Criteria(Column.getColumn(tableName, columnName), searchValue, QueryConstants.EQUAL,false));
                        }
                    }
                }
            }
        }
        
        return crit;
    }
    
    /**
     * Applies sort and paging from list_info. row_count defaults to 10 and start_index to 1.
     * sort_order and sort_field are read with getString, which throws when either is absent, so
     * both must be supplied.
     */
    private SelectQueryImpl addSortOrder2SQI(SelectQueryImpl sqi) throws Exception {
        JSONObject listAttrJson = apiForm.getListInfoJson();
        int rowCount = (listAttrJson.has("row_count")) ? listAttrJson.getInt("row_count") : 10;
        int startIndex = (listAttrJson.has("start_index")) ? listAttrJson.getInt("start_index") : 1;
        String sortOrder = listAttrJson.getString("sort_order");
        String sortField =listAttrJson.getString("sort_field");
        String isTotalRowsRequired = listAttrJson.has("get_total_rows") ? listAttrJson.getString("get_total_rows") : "false";
        boolean order = false;
        // "asc" or "A" in any case sorts ascending, and any other value sorts descending.
        if ("asc".equalsIgnoreCase(sortOrder) || "A".equalsIgnoreCase(sortOrder)) {
            order = true;
        } else {
            order = false;
        }
        HashMap<String, String> columnMap = getTokenNColumnMap();
        HashMap<String, String> tableMap = getTokenNTableMap();
        // Only a sort_field that matches a token in the column map adds a sort column. An unknown
        // field leaves the query unsorted.
        for (Object key : columnMap.keySet()) {
            String column = (String)key;
            if (column.equals(sortField)) {
                String tableName = tableMap.get(column);
                String columnName = columnMap.get(column);
                sqi.addSortColumn(new SortColumn(Column.getColumn(tableName, columnName), order));
            }
        }
        // Paging is skipped when get_total_rows is "true", so that the full set is returned.
        // Otherwise start_index 11 with row_count 10 sets Range(11, 10).
        if ("true".equals(isTotalRowsRequired) == false){
            Range range = new Range(startIndex, rowCount);
            sqi.setRange(range);
        }
        return sqi;
    }
    
    /**
     * Maps API search and sort tokens to column names. Every key must also appear in
     * getTokenNTableMap, which supplies the table for the same token.
     */
    private HashMap<String, String> getTokenNColumnMap() throws Exception {
        HashMap<String, String> map = new HashMap<>();

        map.put("id", "ANNOUNCEID");
        map.put("title", "TITLE");
        map.put("content", "MESSAGE");
        map.put("created_by_id", "USER_ID");
        map.put("created_by_name", "FIRST_NAME");
        map.put("created_date", "CREATEDDATE");
        map.put("from_date", "DATE_FROM");
        map.put("to_date", "DATE_TO");
        map.put("is_public", "ISPUBLIC");
        map.put("user_group_id", "ID");
        map.put("user_group_name", "NAME");
        return map;
    }

    /**
     * Gives the table for each token in getTokenNColumnMap. created_by and user group tokens point
     * at the joined AaaUser and UserGroups tables.
     */
    private HashMap<String, String> getTokenNTableMap() throws Exception {
        HashMap<String, String> map = new HashMap<>();

        map.put("id", "Announcement");
        map.put("title", "Announcement");
        map.put("content", "Announcement");
        map.put("created_date", "Announcement");
        map.put("from_date", "Announcement");
        map.put("to_date", "Announcement");
        map.put("is_public", "Announcement");

        map.put("created_by_id", "AaaUser");
        map.put("created_by_name", "AaaUser");
        
        map.put("user_group_id", "UserGroups");
        map.put("user_group_name", "UserGroups");

        return map;
    }
    
    /**
     * Resolves group names and IDs with one query, names IN list OR IDs IN list. As each row is
     * found, its ID and any case-insensitive name match are removed from the caller's lists, so
     * whatever remains was not found. For example, names ["Ops","X"] and IDs [5], where Ops is 9,
     * returns "5" and "9" and then throws because "X" is left over.
     */
    private String[] getUserGroupIds(ArrayList<String> userGroupNames, ArrayList<Long> userGrpIds) throws ServiceDeskException {
        String [] userGroupIds = null;
        List<String> userGroupIdsList = new ArrayList<>();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("UserGroups"));
            sq.addSelectColumn(Column.getColumn("UserGroups", "ID"));
            sq.addSelectColumn(Column.getColumn("UserGroups", "QUERYID"));
            sq.addSelectColumn(Column.getColumn("UserGroups", "NAME"));
            Criteria crit = new Criteria(Column.getColumn("UserGroups", "NAME"), userGroupNames.toArray(), QueryConstants.IN, false);
            if(userGrpIds != null) {
            	crit = crit.or(new Criteria(Column.getColumn("UserGroups", "ID"), userGrpIds.toArray(), QueryConstants.IN,false));
            }
            sq.setCriteria(crit);
            DataObject ugDo = DataAccessUtil.getInstance().get(sq);
            if (ugDo != null && !ugDo.isEmpty()) {
                Iterator iter = ugDo.getRows("UserGroups");
                while (iter.hasNext()){
                    Row userGroupRow = (Row) iter.next();
                    userGroupIdsList.add(userGroupRow.get("ID").toString());
                    userGrpIds.remove(userGroupRow.get("ID"));
                    String ugName = (String) userGroupRow.get("NAME");
                    for (Iterator<String> nameItr = userGroupNames.iterator(); nameItr.hasNext();) {
                        if (nameItr.next().equalsIgnoreCase(ugName)) {
                            nameItr.remove();
                        }
                    }
                }
            }
            // Any unresolved name or ID throws, and the message lists the leftover IDs and names.
            if(!userGroupNames.isEmpty() || !userGrpIds.isEmpty()) {
            	List<String> param = Arrays.asList(new String[] {userGrpIds.toString(),userGroupNames.toString()});
            	throw messageUtil.constructSDException("sdp.api.announcement.usergroup.notfound.error",param);
            }
            userGroupIds = new String[userGroupIdsList.size()];
            for(int i =0; i<userGroupIdsList.size(); i++) {
            	userGroupIds[i] = userGroupIdsList.get(i);
            }
        } catch(ServiceDeskException sde) {
        	throw sde;
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception occurred while getting usergroupIds");
        }
        return userGroupIds;
    }
    
    private void checkEmail(String email) throws Exception {
        if(email==null){
            throw messageUtil.constructSDException("sdp.emailcheck.invalidmailjserror");
        }
        String emailRegex = "^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$";
        // allow multiple email string
        String[] emails = email.split(",");
        for (String mailId : emails) {
            if (!mailId.matches(emailRegex)) {
                throw messageUtil.constructSDException("sdp.emailcheck.invalidmailjserror");
            }
        }
        // Valid addresses are not enough. Outgoing mail must also be configured, or the request
        // fails before anything is saved.
        if(!ServiceDeskUtil.getInstance().isOutgoingMailConfigured()){
            throw messageUtil.constructSDException("sdp.puchase.POStatusChange.mailNotif1");
        }
    }
    
	/**
	 * Only a missing ID is rejected here. Whether the announcement exists is checked later by
	 * getAnnouncementDo.
	 */
	private void checkAnnouncementId(String announcementId, SDRequestWrapper request) throws Exception {
        if (announcementId == null){
        	throw messageUtil.constructSDException("api.notfound",var);
        }
    }
	
	/**
	 * Rewrites the list query so that Announcement columns are grouped and every joined column is
	 * wrapped in a max aggregate. An announcement joined to several groups then yields a single
	 * row. For example, groups 3 and 8 give one row carrying ID 8.
	 */
	private SelectQueryImpl addAggregate2SQL(SelectQueryImpl sql) throws Exception {
		sql = (SelectQueryImpl) RelationalAPI.getInstance().getModifiedQuery(sql);
        List colsList = sql.getSelectColumns();
        Iterator itr = colsList.iterator();
        while(itr.hasNext()) {
            Column col = (Column) itr.next();
            if(checkToAddGroupBy(col)) {
                sql.addGroupByColumn(col);
            }
            else {
                sql.removeSelectColumn(col);
                Column cc1  = ServiceDeskUtil.getInstance().addMaxAggregateFunction(col);
                sql.addSelectColumn(cc1);
            }
        }
        return sql;
    }
	
	/**
	 * Decides which columns addAggregate2SQL groups on. Subclasses can override it to group on
	 * more tables.
	 */
	protected boolean checkToAddGroupBy(Column col) {
	        if ("Announcement".equals(col.getTableAlias())) {
	            return true;
	        }
	        return false;
	    }

}
