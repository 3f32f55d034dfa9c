package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.setup.form.RequestTemplateForm;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TemplateToGroupUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import java.util.ArrayList;
import com.calvodex.mdh.MDHSettings;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.persistence.cache.CacheManager;
import org.json.JSONObject;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.Status;
import java.util.Collections;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import java.util.Hashtable;
import java.util.Enumeration;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import java.util.Vector;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.HashSet;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import java.util.Map;
import com.adventnet.ds.query.Range;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import java.util.List;
import com.adventnet.servicedesk.util.QueueUtil;
import java.util.TreeMap;
import org.json.JSONArray;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import java.util.MissingResourceException;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.utils.RequestTemplateQueryUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;

public class WOTemplateUtil {

	private static WOTemplateUtil woTemplateUtil = null;
	
	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());
	
	/**
	 * This holds 19 table names, so an initial capacity of 19 avoids a resize.
	 */
	private static ArrayList<String> requestTemplateTableNames = new ArrayList<>(19);
		static {
			requestTemplateTableNames.add("LevelDefinition");
			requestTemplateTableNames.add("StatusDefinition");
			requestTemplateTableNames.add("ModeDefinition");
			requestTemplateTableNames.add("PriorityDefinition");
			requestTemplateTableNames.add("CategoryDefinition");
			requestTemplateTableNames.add("UrgencyDefinition");
			requestTemplateTableNames.add("ImpactDefinition");
			requestTemplateTableNames.add("RequestTypeDefinition");
			requestTemplateTableNames.add("QueueDefinition");
			requestTemplateTableNames.add("AaaUser");
			requestTemplateTableNames.add("HelpDeskCrew");
			requestTemplateTableNames.add("RequestTemplate_List");
			requestTemplateTableNames.add("RequestTemplate_Fields");
			requestTemplateTableNames.add("RequestTemplate_UDF");
			requestTemplateTableNames.add("Form_Customizer");
			requestTemplateTableNames.add("ColumnAliases");
			requestTemplateTableNames.add("UDF_PickListValues");
			requestTemplateTableNames.add("SiteDefinition");
			requestTemplateTableNames.add("ServiceDefinition");
		}
	
	private static WorkOrderUtil woUtil = null;
	private static SDAuthorizationUtil sdAuthUtil = null;

	/**
	 * The instance is made only while none exists. If woUtil or sdAuthUtil cannot be fetched, the
	 * failure is only logged and later calls retry while either is null. The instance is still
	 * returned.
	 */
	public static synchronized WOTemplateUtil getInstance() throws Exception {
		if (woTemplateUtil == null) {
			ServiceDeskUtil.getInstance();
			// If the registry has no class under this key, a plain WOTemplateUtil is used.
			woTemplateUtil = (WOTemplateUtil)ServiceDeskUtil.getUtilClassInstance("WOTEMPLATE_UTIL",null);
			if(woTemplateUtil==null) {
				woTemplateUtil = new WOTemplateUtil();
			}
		}
		if (woUtil == null || sdAuthUtil == null) {
			try{
				woUtil = WorkOrderUtil.getInstance();
				sdAuthUtil = HdServiceDeskUtil.getSDAuthorizationUtil();
            }catch(Exception e){
                logger.log(Level.SEVERE,"Exception Getting Instance of WOTemplateUtil ");
            }
		}
		return woTemplateUtil;
	}

	public final String defaultTemplate = "Default Request";
	public final String defaultServiceItem = "Default Service Item";

	public static final String DISPLAYNAME = "label";
	public static final String POSITION = "position";
	public static final String REQUESTER_SET = "requester_can_set";
	public static final String REQUESTER_VIEW = "requester_can_view";
	public static final String MANDATORY = "is_mandatory";
	public static final String FIELDNAME = "field_name";
	public static final String RESOURCE_NAME = "resource_name";
	public static final String QUESTION_NAME = "question_name";
	public static final String LAYOUT = "layout";
	public static final String FIELDTYPE = "display_type";
	public static final String COLSPAN = "colspan";
	public static final String ROWSPAN = "rowspan";
	public static final String REQUESTER_DETAILS = "requester_details";
	public static final String ROW = "row_id";
	public static final String COLUMN = "column_id";
	public static final String SINGLE_LINE = "single_line";
	public static final String MULTI_LINE = "multi_line";
	public static final String MULTI_SELECT = "multi_select";
	public static final String PICK_LIST = "pick_list";
	public static final String NUMERIC = "numeric";
	public static final String DATE_FIELD = "datetime";
	public static final String DECIMAL = "decimal";
	public static final String LABEL = "Label";
	public static final String CHECKBOX = "check_box";
	public static final String SIMPLE_QUESTION = "simple_question";
	public static final String TEXT_AREA = "text_area";
	public static final String FAFR_KEY = "fafr_key";
	public static final String DESCRIPTION = "description";

    public Long addRequestTemplate(String templateName , String comment , Boolean showToRequester , Long createdByID , ArrayList fieldList ){
    	
    	RequestTemplateForm form = new RequestTemplateForm();
    	form.setTemplateName(templateName);
    	form.setTempComments(comment);
    	form.setShowToRequester(showToRequester);
    	// A null creator is passed to the form as null, not as the text "null".
    	form.setCreatedByID(createdByID!=null ? createdByID.toString():null);
    	return addRequestTemplate(form , fieldList );
    }
    public Long addRequestTemplate(String templateName , String comment , Boolean showToRequester ,String [] selectedUserGroups,String [] selectedGroups, Long createdByID , ArrayList fieldList, String[] imageList, String filePath ){
    	
    	RequestTemplateForm form = new RequestTemplateForm();
    	form.setTemplateName(templateName);
    	form.setTempComments(comment);
    	form.setShowToRequester(showToRequester);
    	form.setCreatedByID(createdByID!=null ? createdByID.toString():null);
    	form.setImageList(imageList);
        form.setFilePath(filePath);
    	// Null group arrays leave the form's own group values untouched.
    	if(selectedUserGroups!=null){
			form.setSelectedUserGroupsId(selectedUserGroups);
    	}
    	if(selectedGroups!=null){
    		form.setSelectedGroupsId(selectedGroups);
    	}
    	return addRequestTemplate(form , fieldList );
    }
	
	   /**
     * This method adds a new request template built from the form and its fields
     * @param form the template attributes
     * @param fieldList the template fields
     * @return templateID the ID of the added work order template, the error code of a
     *         DataAccessException, or null on other errors
     */
        
    public Long addRequestTemplate(RequestTemplateForm form , ArrayList fieldList){
    	logger.log(Level.FINE, "in addRequestTemplate");
    	Long rtid = null; 
       	try {
       		// This runs first, so every later step works on the list as it leaves this call.
       		addSiteAtEnd(fieldList);
       		DataObject rtDO = ResourcesUtil.getInstance().constructDataObject();
            createTemplate (rtDO,form);
            setTemplateConfiguration (rtDO,fieldList);
            // TEMPLATEID is read from the DataObject returned by add, not from the one built
            // above.
            rtDO = ResourcesUtil.getInstance().add(rtDO);
    		rtid = (Long) rtDO.getFirstValue("RequestTemplate_List", "TEMPLATEID");
            
            // The description is rewritten with the new template ID, so this must follow the add.
            // The rewritten text is only stored by the update call further down.
            String descVal = (String) rtDO.getFirstValue("RequestTemplate_Fields", "DESCRIPTION");
            if(descVal!=null){
                descVal = HdServiceDeskUtil.getInstance().updateImageURLInData(descVal, rtid, form.getImageList(), "RequestTemplate", (String) null, form.getFilePath());
                rtDO.set("RequestTemplate_Fields", "DESCRIPTION", descVal);
            }
            logger.log(Level.FINE, "added DO " + rtDO);
            TemplateToGroupUtil.getInstance().handleTechnicianGroups(rtDO, form.getSelectedGroupsId(), "add");
            if(Boolean.TRUE.equals(rtDO.getFirstValue("RequestTemplate_List", "SHOWTOREQUESTER"))){
            	UserGroupUtil.getInstance().handleUserGroups(rtDO,form.getSelectedUserGroupsId(),"add","RequestTemplate");
            }
            
            Row templateRow = rtDO.getRow("RequestTemplate_List");
    		Iterator fields = fieldList.iterator();
            while ( fields.hasNext () ){
    			FieldDetail fd  = (FieldDetail)fields.next();
    			String fieldName = fd.getName();
                // An empty value or "0" means no parent service, and PARENT_SERVICE is left unset.
                // A non-numeric value throws, and the method returns null even though the template
                // was already added.
                if("SERVICE".equals(fieldName) && fd.getValue()!=null && !fd.getValue().toString().equals("") && !fd.getValue().toString().equals("0")) {
    				templateRow.set("PARENT_SERVICE", new Long(fd.getValue().toString()));
    			}
    		}
            rtDO.updateRow(templateRow);
            // This runs after PARENT_SERVICE is set, so the template is placed after the current
            // highest index under its own parent. For example, a maximum of 4 gives SORTINDEX 5.
            if(ServiceCatalogUtil.getInstance().isReorderEnabled()){
                Row newTempRow = rtDO.getRow("RequestTemplate_List");
                Long parentService = (Long)newTempRow.get("PARENT_SERVICE");
                Long sortIndex = ServiceCatalogUtil.getInstance().getMaximumSortIndex("RequestTemplate_List", parentService, false);
                sortIndex += 1;
                newTempRow.set("SORTINDEX", sortIndex);
                rtDO.updateRow(newTempRow);
            }
            rtDO = ResourcesUtil.getInstance().update(rtDO);
            StringBuffer templateBuf =new StringBuffer();
            templateBuf.append("Template Name: \""+form.getTemplateName()+"\"\n");
            templateBuf.append("Comment: \""+form.getTempComments()+"\"\n");
            templateBuf.append("ShowToRequester: \""+form.getShowToRequester()+"\"");
            HdServiceDeskUtil.getInstance().populateSystemLog("Admin","Request Template",templateBuf.toString(),"",2,1);
            
            return rtid;
       	}
        catch (DataAccessException dae) {
            logger.log(Level.SEVERE, "Exception occured while adding new template", dae.getCause());
            Long excErrorCode = (new Integer(dae.getErrorCode())).longValue();
            System.out.println("DataAccessException excErrorCode:" +excErrorCode);
            return excErrorCode; 
       }
     	catch (Exception art) {
    		logger.log(Level.SEVERE, "Exception occured while adding new template", art);
    		return null;
    	}
    }
    
	   /**
     * This method updates the request template with the given ID
     * @param templateID ,templateName ,comment ,showToRequester ,fieldList ,forRequester , isDeleted
     * @return true if the template is updated successfully
     *         false if the update fails
     */
    
    public Boolean updateRequestTemplate(String templateID,String templateName , String comment , Boolean showToRequester ,ArrayList fieldList,Boolean forRequester, Boolean isDeleted){
    	
        RequestTemplateForm form = new RequestTemplateForm();
        form.setTempId(templateID);
        form.setTemplateName(templateName);
        form.setTempComments(comment);
        form.setShowToRequester(showToRequester);
        form.setForRequester(forRequester);
        form.setIsDeleted(isDeleted);
 		return updateRequestTemplate(form, fieldList);
    }        
    public Boolean updateRequestTemplate(RequestTemplateForm form,ArrayList fieldList){
        String templateID=form.getTempId();
        String templateName=form.getTemplateName();
        Boolean showToRequester=form.getShowToRequester();
        Boolean forRequester=form.getForRequester();
        logger.log(Level.INFO, "in updateRequestTemplate "+
        		   "templateID: " + templateID + "\n " + 
        		   "templateName: " + templateName + "\n " +
        		   "showToRequester: " + showToRequester);
    	try{
    		addSiteAtEnd(fieldList);
    		// The old name is read before any change, because the form rules are stored under the
    		// name the template has now. For example, "Default Request" gives the form name
    		// "WorkOrder_Default Request".
    		String oldTemplateName = getTemplateName(new Long(templateID));
    		String formName = "WorkOrder_".concat(oldTemplateName);

    		ArrayList removedFields = new ArrayList(5);
    		StringBuffer cleanupApproval = new StringBuffer();
    		Criteria oldRulesCR = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), formName, QueryConstants.EQUAL);
     		DataObject oldRulesDO = DataAccessUtil.getInstance().get("Form_Customizer", oldRulesCR);
     		
    		logger.log(Level.FINE, "old rules DO " + oldRulesDO);

    		// Only the canvas update runs inside the transaction. The reads above happen outside
    		// it. Any exception rolls back, and the finally block clears the thread-local state on
    		// every path.
    		ResourcesUtil.getInstance().getUserTransaction().begin();
            // forRequester is unboxed, so a null value throws here and the method returns false.
            if(forRequester){
            	updateRequesterCanvas(fieldList,oldRulesDO);
            }
            else{
        		updateTechnicianCanvas(fieldList, form, oldRulesDO, oldRulesCR);
            }
            ResourcesUtil.getInstance().getUserTransaction().commit();
            StringBuilder templateBul =new StringBuilder();
            templateBul.append("Template Name: \"").append(form.getTemplateName()).append("\"\n");
            templateBul.append("Comment: \"").append(form.getTempComments()).append("\"\n");
            templateBul.append("ShowToRequester: \"").append(form.getShowToRequester()).append("\"");
            HdServiceDeskUtil.getInstance().populateSystemLog("Admin","Request Template",templateBul.toString(),"",2,2);
            
    		return true;
    	}
    	catch(Exception urt){
    		logger.log(Level.SEVERE, "Exception occured while updating template: " + templateName,urt);
    		HdServiceDeskUtil.rollback("Exception while rolling back transaction, Updating Request Template.");
    		return false;
    	}finally{
            SDPThreadLocal.remove();
        }
    }

	/**
	 * Updating layout and attributes only for requester canvas
	 * @param fieldList
	 * @param oldRulesDO
	 * @throws Exception
	 */
	protected void updateRequesterCanvas(ArrayList fieldList, DataObject oldRulesDO) throws Exception {
		Iterator fields = fieldList.iterator();
		while( fields.hasNext() ){
			FieldDetail fd  = (FieldDetail)fields.next();
			String fieldName=null;
			if(fd.getIsUDF()){
				fieldName = (fd.getDisplayName()).toLowerCase();
			}else{
				fieldName = (fd.getName()).toLowerCase();
			}
			// Non-UDF names are lowercased and cut at the first "id", so "PRIORITYID" matches the
			// Form_Customizer field "priority". UDFs are matched by their lowercased display name
			// and are never cut.
			int idx = fieldName.indexOf("id");
			if(idx>=0 && !fd.getIsUDF()){
				fieldName = fieldName.substring(0,idx);
			}
			Criteria cr = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fieldName, QueryConstants.EQUAL);
			Row fcRow = oldRulesDO.getRow("Form_Customizer", cr);
			if(fcRow!=null){
				Integer pos = fd.getPosition();
				fcRow.set("INDEX_REQ", pos);
				// A negative position hides the field from the requester. EDIT is turned off and
				// VIEWABLE is kept as it was. Position 0 counts as shown.
				if(pos>=0){
					fcRow.set("EDIT", Boolean.valueOf(true));
					fcRow.set("VIEWABLE", Boolean.valueOf(true));
				} else{
					fcRow.set("EDIT", Boolean.valueOf(false));
				}
				logger.log(Level.FINE, "forRequester update row " + fcRow);
				oldRulesDO.updateRow(fcRow);
			}else{
				logger.log(Level.WARNING, "No FORM_CUSTOMIZER Row for field " + fieldName);
			}
		}
		// All matched rows are saved in one update after the loop. Fields without a
		// Form_Customizer row are only logged and do not fail the call.
		ResourcesUtil.getInstance().update(oldRulesDO);
	}

	protected void updateTechnicianCanvas(ArrayList fieldList, RequestTemplateForm form, DataObject oldRulesDO,
			Criteria oldRulesCR) throws Exception {
			logger.log(Level.FINE, "in updateTechnicianCanvas");

			String templateID = form.getTempId();
			ArrayList removedFields = new ArrayList(5);
			SelectQuery sql = getRequestTemplateSQL(templateID);
			DataObject rtDO = DataAccessUtil.getInstance().get(sql);
			// An ID with no template fails the whole update, which is then rolled back.
			if(!rtDO.containsTable("RequestTemplate_List")){
				throw new Exception("No Request Template exists with the given ID "+templateID);
			}

			updateTemplateAttributes(fieldList, form, rtDO, oldRulesCR);

			updateTemplateConfiguration(fieldList, form, rtDO, oldRulesDO, oldRulesCR, removedFields);

			if((Boolean)rtDO.getFirstValue("RequestTemplate_List", "SHOWTOREQUESTER")){
				// Catalog templates keep their user-group mapping under "ServiceCatalog".
				// Templates hidden from requesters lose every TemplateUGMapping row for this ID.
				if((Boolean)rtDO.getFirstValue("RequestTemplate_List", "IS_CATALOG_TEMPLATE")){
					UserGroupUtil.getInstance().handleUserGroups(rtDO,form.getSelectedUserGroupsId(),"edit","ServiceCatalog");
				}else{
					UserGroupUtil.getInstance().handleUserGroups(rtDO,form.getSelectedUserGroupsId(),"edit","RequestTemplate");
				}
			}else{
				 ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("TemplateUGMapping", "TEMPLATEID"), new Long(templateID), QueryConstants.EQUAL));
			}

			handleTechnicianGroup(form, rtDO);
			rtDO = ResourcesUtil.getInstance().update(rtDO);
			logger.log(Level.FINE, "updated DO " + rtDO);
			// removedFields is filled by updateTemplateConfiguration. The cleanup task is
			// scheduled only when a field was removed, and only after the template update has
			// succeeded.
			if( removedFields.size() > 0 ){
				HashMap userObj = new HashMap();
				userObj.put("TemplateId", templateID);
				userObj.put("RemovedFields", removedFields);
				ResourcesUtil.getInstance().getTaskEngine().executeAsynchronously(ResourcesUtil.getInstance().getTaskClassName("RequestTemplateCleanupTemplate"),100L,null,null,-1,userObj,"ServiceDeskCommon");
			}
	}
	
	/**
	 * This is kept as a separate protected method so that subclasses can change how technician
	 * groups are edited.
	 */
	protected void handleTechnicianGroup(RequestTemplateForm form, DataObject rtDO) throws Exception{
		TemplateToGroupUtil.getInstance().handleTechnicianGroups(rtDO, form.getSelectedGroupsId(), "edit");
	}

	protected void updateTemplateAttributes(ArrayList fieldList,RequestTemplateForm form, DataObject rtDO, Criteria oldRulesCR) throws Exception {
		String templateName = form.getTemplateName();
		String comment = form.getTempComments();
		Boolean showToRequester = form.getShowToRequester();
		Boolean forRequester = form.getForRequester();
		Boolean isDeleted = form.getIsDeleted();
			
		Row fieldsRow = rtDO.getRow("RequestTemplate_Fields");

		Row rtlist = rtDO.getRow("RequestTemplate_List");
		rtlist.set("TEMPLATENAME", templateName);
		rtlist.set("COMMENTS", comment);
		rtlist.set("SHOWTOREQUESTER", showToRequester);
		
		Iterator fields = fieldList.iterator();
		while ( fields.hasNext () ){
			FieldDetail fd  = (FieldDetail)fields.next();
			String fieldName = fd.getName();
			
			if("SERVICE".equals(fieldName)) {
			    if(ServiceCatalogUtil.getInstance().isReorderEnabled()){
					ServiceCatalogUtil.getInstance().editTemplateSortIndex(rtlist, fd);
				}
				// Unlike the add path, "0" clears PARENT_SERVICE to null here, while a null or
				// empty value leaves it unchanged. The sort index is edited first, so
				// editTemplateSortIndex still sees the old parent in rtlist.
				if(fd.getValue()!=null && !fd.getValue().toString().equals("")) {
					Long serviceID = !fd.getValue().toString().equals("0")?new Long(fd.getValue().toString()):null;
					rtlist.set("PARENT_SERVICE", serviceID);
				}	
			} 
		}

		// A null isDeleted is stored as false.
		isDeleted = isDeleted == null ? Boolean.valueOf(false) : isDeleted;
        rtlist.set("ISDELETED", isDeleted);
		// Any non-null array, even an empty one, sets the flag to true.
		if(form.getSelectedUserGroupsId()!=null){
			rtlist.set("HAS_USER_GROUP", true);
		}else{
			rtlist.set("HAS_USER_GROUP", false);
		}
		
		if(form.getSelectedGroupsId()!=null){
			rtlist.set("HAS_GROUP", true);
		}else{
			rtlist.set("HAS_GROUP", false);
		}
		rtDO.updateRow(rtlist);
	}
    /**
     * UDFs, REQUESTERDETAILS and APPROVERS are skipped. A name containing "ID" takes a Long: null,
     * "null" and "" leave the column as it is, and "0" sets it to null. SERVICE is stored in the
     * SERVICEID column. Any other value must be a String, or the cast fails, is logged and is
     * rethrown.
     */
    private void setRTF4FieldDetail(Row rtfieldRow, FieldDetail fd) throws Exception{
            try {
                String fdName = fd.getName();
                boolean isUdf = fd.getIsUDF();
                boolean isReqDetFld = "REQUESTERDETAILS".equals(fdName);
                boolean isApproversFld = "APPROVERS".equals(fdName);
                if (!isUdf && !isReqDetFld && !isApproversFld) {
                    if (fd.getName().indexOf("ID") >= 0) {
                        if(fd.getValue() != null && !fd.getValue().toString().equals("null") && !fd.getValue().equals("")){
                            if (fd.getValue().toString().equals("0")) {
                                rtfieldRow.set(fd.getName(), null);
                            }else{
                                rtfieldRow.set(fd.getName(), new Long(fd.getValue().toString()));
                            }
                        }
                    } else if (fd.getName().equals("SERVICE")) {
	                    if (fd.getValue() != null && !fd.getValue().toString().equals("") && !fd.getValue().toString().equals("0")) {
                            rtfieldRow.set("SERVICEID", new Long(fd.getValue().toString()));
	                    }else{
                            rtfieldRow.set("SERVICEID", null);
	                    }
                    } else {
                        rtfieldRow.set(fd.getName(), (String) fd.getValue());
                    }
                }
            }catch (Exception de) {
                logger.log(Level.SEVERE,"exception adding default value "+fd.getValue()+" for field "+fd.getName()+" in template ID: "+rtfieldRow.get("TEMPLATEID"),de);
                throw de;
            }
    }



	/**
	 * Updates the form customizer and template fields rows with the edited details of the RequestTemplateForm.
	 **/
	protected void updateTemplateConfiguration(
			ArrayList fieldList,
			RequestTemplateForm form,
			DataObject rtDO,
			DataObject oldRulesDO,
			Criteria oldRulesCR,
			ArrayList removedFields)throws Exception{
		String templateName = form.getTemplateName();
		Row rtfield = rtDO.getRow("RequestTemplate_Fields");
		rtDO.getRow("RequestTemplate_List");
		//		 find 	 max
		int maxIndex=0;
		Iterator maxDoIter = oldRulesDO.getRows("Form_Customizer");
		while(maxDoIter.hasNext()){
			Row fcRow=(Row) maxDoIter.next();
			Integer idx=(Integer)fcRow.get("INDEX_REQ");
			String fname=(String)fcRow.get("FIELD_NAME");
			if(idx.intValue()>maxIndex	){
				if(	!"description".equalsIgnoreCase(fname)&&
						!"title".equalsIgnoreCase(fname)&&!"requesterdetails".equalsIgnoreCase(fname)){
					maxIndex=idx;	
				}else{
					maxIndex=idx+1;
				}
			}
		}

//      delete the previous form_customizer rules.
		ResourcesUtil.getInstance().delete(oldRulesCR);
		logger.log(Level.FINE, "no of fields : {0}", fieldList.size());
		Iterator fields = fieldList.iterator();
		while(fields.hasNext()){
			FieldDetail fd = (FieldDetail)fields.next();
			setRTF4FieldDetail(rtfield,fd);
			String formName = "WorkOrder_".concat(templateName);

			try{
				String fieldName = null;
				if(fd.getIsUDF()){
					fieldName = fd.getDisplayName().toLowerCase();
				}
				else{
					fieldName = fd.getName().toLowerCase();
				}
				// non-UDF field names are cut off at "id"
				int idx = fieldName.indexOf("id");
				if(idx >=0 && !fd.getIsUDF()){
					fieldName = fieldName.substring(0,idx);
				}
				Row fcRow = new Row("Form_Customizer");
				fcRow.set("FORM_NAME", formName);
				fcRow.set("FIELD_NAME", fieldName);
				fcRow.set("MANDATORY", fd.getMandatory());
				fcRow.set("EDIT", fd.getEditable());
				fcRow.set("VIEWABLE", fd.getViewable());
		
				 Integer oldTechIndex = (Integer) oldRulesDO.getValue("Form_Customizer",
						 "INDEX_TECH",new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME"),fieldName,QueryConstants.EQUAL));
		
				fcRow.set("INDEX_TECH", fd.getPosition());
				// A field that is placed and editable keeps its old requester index if it had one
				// other than -1. Otherwise it takes the next slot after maxIndex.
				if(fd.getPosition()>=0&&fd.getEditable()){
					 Integer oldReqIndex = (Integer) oldRulesDO.getValue("Form_Customizer",
							 "INDEX_REQ",new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME"),fieldName,QueryConstants.EQUAL));
					if(oldReqIndex!=null&&oldReqIndex.intValue()!=-1){
						fcRow.set("INDEX_REQ", oldReqIndex);	
					}else{
						maxIndex++;
						fcRow.set("INDEX_REQ", maxIndex);
					}
				}else{
					fcRow.set("INDEX_REQ", -1);
					// A field that had a technician position of 0 or more and now has a negative
					// position is reported to the caller through removedFields.
					if(oldTechIndex!=null&&fd.getPosition()<0&&oldTechIndex.intValue()>=0){
						removedFields.add(fieldName);
					}
				}


				// From here fieldName is the raw name, not the lowercased one. The UDF type is
				// then read from whether that name contains CHAR or DATE.
				fieldName = fd.getName();
				Object fieldValue = fd.getValue();
				logger.log(Level.FINE, "Update template >>> checking field: "+fieldName+" : "+fieldValue);
				if(fd.getIsUDF()){

					if(fieldName.indexOf("CHAR")>=0){
						// For a pick list, a value of "0" is stored as an empty default.
						if(fd.getType()!=null&&fd.getType().equals("Pick List")&&fieldValue!=null&&fieldValue.equals("0")){
							fieldValue="";

						}
						fcRow.set("DEFAULT_VALUE", (String)fieldValue);
					}
					else if(fieldName.indexOf("DATE")>=0){
						// Null, the text "null" and the empty string all clear the default. Any
						// other date is stored as its long value in text form.
						if(fieldValue!=null&&!fieldValue.toString().equals("null")&&!fieldValue.toString().equals("")){
							Long  dateLong = new Long(DateTime.dateInLong(fieldValue.toString()));
							fcRow.set("DEFAULT_VALUE", dateLong.toString());
						}else{
							fcRow.set("DEFAULT_VALUE", null);
						}
					}
					else{

						if(fieldValue!=null&&!fieldValue.toString().equals("null")&&!fieldValue.toString().equals("")){
							fcRow.set("DEFAULT_VALUE", fieldValue.toString());
						}
						else{
							fcRow.set("DEFAULT_VALUE", null);
						}
					}
				}
				rtDO.addRow(fcRow);
				// The same RequestTemplate_Fields row is updated once per field, after
				// setRTF4FieldDetail applies that field to it.
				rtDO.updateRow(rtfield);
			}catch(Exception fe){
				logger.log(Level.SEVERE, "Exception orrurred while setting constraints for field "+fd.getName()+"["+fd.getDisplayName()+"] in form "+formName,fe);
				// Rethrowing stops the loop. Rows already added to rtDO for earlier fields stay in
				// it.
				throw fe;
			}
		}
	}

	public String getTemplateName(
			Long tempId)
					throws Exception
	{
		ArrayList tableNames = new ArrayList(1);
		tableNames.add("RequestTemplate_List");
		// The cached map is registered against RequestTemplate_List, so it is keyed to that table.
		HashMap templateNameMap = (HashMap)CacheManager.getCacheRepository().getFromCache("TEMPLATE_NAMES_ALL",tableNames, false);
		if(templateNameMap == null)
		{
			HashMap hm           = null;
			try
			{
				if(ServiceDeskUtil.getInstance().isMSPLicense())
				{
					// Under an MSP license the thread-local is replaced with an empty map while
					// the map loads. The finally block puts the previous value back, even if the
					// load fails.
					hm = MSPThreadLocal.get();
					MSPThreadLocal.set(new HashMap());
				}
				templateNameMap = this.setTemplateMap(true);
			}
			finally
			{
				if(ServiceDeskUtil.getInstance().isMSPLicense())
					MSPThreadLocal.set(hm);
			}
			CacheManager.getCacheRepository().addToCache("TEMPLATE_NAMES_ALL", templateNameMap, tableNames);
		}	
		String tempName = (String)templateNameMap.get(tempId);
		return tempName;
	}

	public JSONObject getTemplateNameAsJSON(
			Long tempId)
					throws Exception
	{
		JSONObject reqTemObj=null;
		// Returns null for an unknown id. Otherwise it builds the id and name pair.
		if (getTemplateName(tempId)!=null) {
			reqTemObj = new JSONObject();
			reqTemObj.put("id", tempId+"");
			reqTemObj.put("name", getTemplateName(tempId));
		}
		return reqTemObj;
	}

	public Boolean isRequestTemplateIdExists(Long requestTemplateId) throws Exception {
		return (getInstance().getTemplateName(requestTemplateId) != null);
	}

	public Long getTemplateId(
			String tempName)
					throws Exception
	{
		ArrayList tableNames = new ArrayList(1);
		tableNames.add("RequestTemplate_List");
		HashMap templateIdMap = (HashMap)CacheManager.getCacheRepository().getFromCache("TEMPLATE_ID_ALL", tableNames,false);
		if(templateIdMap == null)
		{
			templateIdMap = this.setTemplateMap(false);
			CacheManager.getCacheRepository().addToCache("TEMPLATE_ID_ALL", templateIdMap, tableNames);
		}
		Long tempId = (Long)templateIdMap.get(tempName);
		return tempId;
	}

	public HashMap setTemplateMap(
			Boolean order)
					throws Exception
	{
		DataObject rtlDO = this.getDOForTemplateMap();
		Iterator rtRows = rtlDO.getRows("RequestTemplate_List");
		HashMap templateMap = new HashMap(10);
		while (rtRows.hasNext()) {
			Row rtr = (Row)rtRows.next();
			// When order is true the map goes from id to name, otherwise from name to id. With
			// duplicate names, the last row read wins.
			if ( (order!=null) && (order.equals(true)) )
				templateMap.put(rtr.get("TEMPLATEID"), rtr.get("TEMPLATENAME"));
			else
				templateMap.put(rtr.get("TEMPLATENAME"), rtr.get("TEMPLATEID"));
		}
		return templateMap;
	}

	public DataObject getDOForTemplateMap()
			throws Exception
	{
		return RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
	}


	public Long getDefaultTemplateID() throws Exception{
		Long defTempID= getTemplateId(getDefaultTemplateName());
		return defTempID;

	}

	public String getDefaultTemplateName() throws Exception {
		return "Default Request";
	}

	public SelectQuery getRequestTemplateSQL(
			Object nameOrId)
					throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
		Join defFldVals = new Join("RequestTemplate_List", "RequestTemplate_Fields",new String[] {"TEMPLATEID"}, new String[] {"TEMPLATEID"},Join.LEFT_JOIN);
		Join actions = new Join("RequestTemplate_List", "TemplateActions",new String[] {"TEMPLATEID"}, new String[] {"TEMPLATEID"},Join.LEFT_JOIN);
		Criteria rtcr = null;
		Long tempID = null;
		String tempName =null;
		try{
			// Any value that parses as a Long is treated as an id. A template whose name is all
			// digits is therefore matched by TEMPLATEID, not by name.
			tempID = new Long(nameOrId.toString());
			rtcr = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"),tempID,QueryConstants.EQUAL);
		}catch (NumberFormatException nfe) {
			tempName = nameOrId.toString();
			rtcr = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATENAME"),tempName,QueryConstants.EQUAL);
		}
		logger.log(Level.FINE,"getRequestTemplateSQL >> rtcr crit {0}",rtcr);
		sql.addJoin(defFldVals);
		sql.addJoin(actions);
		sql.setCriteria(rtcr);
		sql.addSelectColumn(Column.getColumn("RequestTemplate_List","*"));
		sql.addSelectColumn(Column.getColumn("RequestTemplate_Fields","*"));
		sql.addSelectColumn(Column.getColumn("TemplateActions","*"));
		return sql;
	}


	public ArrayList getWorkOrderFieldDetails(
			HttpServletRequest request,
			Object requestTemplate,
			String userType,
			String woID,
			String mode,
			DataObject woPersonality)
					throws Exception
	{
		boolean isArchiveMode = false;
		boolean isOverwrite = false;
		return getWorkOrderFieldDetails(request, requestTemplate, userType, woID, mode, woPersonality, isArchiveMode, isOverwrite);
	}

	public ArrayList getWorkOrderFieldDetails(
			Object requestTemplate,
			String userType,
			String woID,
			String mode,
			DataObject woPersonality)
					throws Exception
	{
		boolean isArchiveMode = false;
		boolean isOverwrite = false;
		// This overload passes a null request and always uses active, non-overwrite mode.
		return getWorkOrderFieldDetails(null, requestTemplate, userType, woID, mode, woPersonality, Boolean.FALSE, isOverwrite);
	}

	public ArrayList getWorkOrderFieldDetails(
			HttpServletRequest request,
			Object requestTemplate,
			String userType,
			String woID,
			String mode,
			DataObject woPersonality,
			boolean isArchiveMode,
			boolean isOverwrite)
					throws Exception
	{
		logger.log(Level.FINE, "in getWorkOrderFieldDetails >> RequestTemplate:"+requestTemplate+" userType:"+userType+" woID:"+woID+" mode:"+mode);
		logger.log(Level.FINE, "in getWorkOrderFieldDetails >> isArchiveMode : {0}", isArchiveMode);
		ArrayList fields;
		if (requestTemplate == null || requestTemplate.equals("")) {
			requestTemplate = "Default Request";
		}
		if ( (userType == null) || (userType.equals("")) ) {		
			try {
				userType = HdServiceDeskUtil.getInstance().getUserTypeFromCache();
			}
			catch (Exception utexp) {
				logger.log(Level.SEVERE, "Could not fetch user type from login. UserType will be set as Requester. ", utexp.getCause());
				userType="Requester";
			}
		}
		if (userType == null) {
			userType="requester";	
		}
		if("Technician".equalsIgnoreCase(userType)){
			fields = getTemplateFieldDetails(request,requestTemplate.toString(), userType);

		}else if("View".equalsIgnoreCase(mode)){
			fields = getRequesterTemplateFields(request,requestTemplate.toString());
		}
		else{
			fields = getTemplateFieldDetails(request,requestTemplate.toString(), userType); 
			if(mode != null){
				if(fields!=null&&fields.size()>0){
					// woID must be numeric here, or new Long throws NumberFormatException. Only
					// the first EDITORID field is removed.
					if((woID != null) && HdSDAuthorizationUtil.getInstance().isEditor(new Long(woID))){
						for(int fieldCount=0;fieldCount<fields.size();fieldCount++ ){
							FieldDetail field=(FieldDetail) fields.get(fieldCount);
							if(field.getName().equalsIgnoreCase("EDITORID")){
								fields.remove(field);
								break;
							}}

					}
				}
			}
		}
		// Fields are sorted before the extra fields are appended, so the extras come after the
		// highest existing position.
		Collections.sort(fields, FieldDetail.FIELD_POSITION_ASC);
		if (mode != null) {
			Integer maxIndex = getMaxPosition(fields);
			maxIndex = maxIndex + 1;
			fields.addAll(getWOExtraFields(mode,userType,maxIndex));
		}
		if (woID != null) {
			if (mode != null) {
				// Create-only fields are removed only when both a work order and a mode are given.
				fields=removeCreateOnlyFields(fields);
			}
			if (!isArchiveMode) {//Active mode
				setWorkOrderValues(request, fields,woID,woPersonality, requestTemplate.toString(), isOverwrite);
			}
			else {//Archive mode
				setArcWorkOrderValues(fields,woID,woPersonality);
			}
		}
		if ("View".equalsIgnoreCase(mode)) {
			// View mode needs a numeric woID. A null woID makes parseLong throw
			// NumberFormatException.
			Long lWoid = Long.parseLong(woID);
			if (!isArchiveMode) {//Active mode
				fields = getRequiredFields(fields, mode, lWoid, woPersonality);
			}
			else {//Archive mode
				fields = getRequiredFieldsForArcWO(fields, mode);
			}
		}
		return fields;
	}

	protected HashMap setWorkOrderValues(HttpServletRequest request, ArrayList fields, String woID, DataObject woPersonality, String requestTemplate) throws Exception {
		return setWorkOrderValues(request, fields, woID, woPersonality, requestTemplate, false);
	}
	
	/**
	 * Fills each FieldDetail from the work order and returns its value keyed by form name. The
	 * work order is fetched when woPersonality is null. requestTemplate and the stored TEMPLATEID
	 * must be non-null, since both are compared as strings.
	 */
	protected HashMap setWorkOrderValues(HttpServletRequest request, ArrayList fields, String woID, DataObject woPersonality, String requestTemplate, boolean isOverwrite) throws Exception{
		logger.log(Level.FINE,"in setWorkOrderValues for woID "+ woID+". Field Size is "+fields.size());
		if(woPersonality == null) {
			logger.log(Level.INFO,"WO personality is null, hence fetching the object");
			SelectQuery sql = getWorkOrderSQL(woID);
			woPersonality = DataAccessUtil.getInstance().get(sql);
		}
		boolean templateChanged = false;
		Object woTemplate = woPersonality.getValue("WorkOrder", "TEMPLATEID", (Criteria) null);
		Object woStatus = woPersonality.getValue("WorkOrderStates", "STATUSID", (Criteria) null);
		logger.log(Level.FINE, "template passed: "+requestTemplate+" workorder tmeplate in DB: "+woTemplate);
		if(!requestTemplate.equals(woTemplate.toString())){
			templateChanged= Boolean.TRUE;
			logger.log(Level.FINE, "template has been changed in the edit screen");
		}
		HashMap fieldValues = new HashMap(25);
		StringBuffer tableName = null;
		StringBuffer columnName = null;
		Object value = null;
		String udfTable = "WorkOrder_Fields";
		Iterator fdIter = fields.iterator();
		while(fdIter.hasNext())
		{
			tableName = new StringBuffer();
			columnName = new StringBuffer();
			FieldDetail fd = (FieldDetail) fdIter.next();
			String fieldName = fd.getName();
			//set the table and column names for each field 
			if(fd.getIsUDF())
			{
				// Global UDFs read from ServiceCatalog_Fields, with the column taken from "GUDF"
				// onward. Example: "X_GUDF_CHAR2" gives "GUDF_CHAR2".
				if(fieldName.indexOf("GUDF")>=0){
					tableName.append("ServiceCatalog_Fields");
					columnName.append(fieldName.substring(fieldName.indexOf("GUDF"),fieldName.length()));
				}else{
				// This runs before the per-field try. A UDF name without "_UDF" throws out of the
				// whole method. Example: "WorkOrder_Fields_UDF_CHAR1" gives table
				// "WorkOrder_Fields" and column "UDF_CHAR1".
				tableName.append(fieldName.substring(0, fieldName.indexOf("_UDF"))); 
				columnName.append(fieldName.substring(fieldName.indexOf("UDF"), fieldName.length()));
				}
			}
			else
			{
				setTableColumn(tableName, columnName, fieldName);
			}
			logger.log(Level.FINE, "setWorkOrderValues >>> field name is "+fieldName+" tableName: "+tableName);
			// set the value for the field from the work order table/particular column/table for udf's
			try {
                value = woPersonality.getValue(tableName.toString(),columnName.toString(),(Criteria) null);
                // LAST_TECH_UPDATE is formatted as time text here, so it never reaches the
                // DATE/TIME branch.
                if(columnName.indexOf("LAST_TECH_UPDATE")>=0){
				value = SDUtil.getTimeAsString( (Long)value, " ");
                }
                else if( (value != null) && (!(fieldName.equals("TIMESPENTONREQ"))) && ((columnName.indexOf("DATE")) >=0 || (columnName.indexOf("TIME")) >= 0))
                {
                  // 0 and -1 stay as Long. Any other date or time value becomes its decimal
                  // string, e.g. 1234L becomes "1234".
                  if (!value.equals(new Long("0")) && !(value.equals(new Long("-1"))))
                  {
                    Long date = (Long)value;
                    value = date.longValue() + "";
                  }
                }
                if(fieldName.equals("RESPONDEDTIME")){
                    String respondedTime = fd.getDisplayName();
                    if(respondedTime.contains("&#39;")){
                    	respondedTime = respondedTime.replaceAll("&#39;","'");
                        fd.setDisplayName(respondedTime);
                    }
                }
                /* Fetching Associated Configuration Item for the Workorder in case of CIID column. */
                if("CIID".equals(fieldName) && request!=null){
                	ArrayList<HashMap<String, Object>> ciList = WorkOrderToCIUtil.getInstance().getAssociatedCIDetails(new Long(woID), (request!=null)?request.getHeader("User-Agent"):null);
                	if(ciList != null && !(ciList.isEmpty())){
                		value = ciList;
                		String dispVal = "";
                		StringBuffer buff = new StringBuffer();
                		for(HashMap<String, Object> itr : ciList){
                			String ciName = (String) itr.get("CINAME");
                			buff.append(ciName);
                			buff.append(",");
                		}
                		if(buff.length()>0){
                		dispVal = buff.substring(0, buff.length()-1);
                		}
                		fd.setDisplayValue(dispVal);
                		fd.setListValues(null);
                	}
                }
				Object tempValue = fd.getValue();
				logger.log(Level.FINE,"Field "+fd.getName()+"'s template value is: "+fd.getValue()+" Workorder value is: "+value);
				// Merge rule when the template changed. The template value wins only if
				// isOverwrite is set, the template value is not blank once "&nbsp;" is stripped,
				// and it is not a "Pick List" UDF_CHAR field holding "0". Even then TITLE and
				// DESCRIPTION keep the work order value.
				if(templateChanged){
					if(isOverwrite && 
					   	        fd.getValue() != null &&
								!"".equals(fd.getValue().toString().replaceAll("&nbsp;","").trim()) &&          //Skipping the field if value from template is null or empty.
								(fd.getName().indexOf("UDF_CHAR") == -1 || 						//Skipping all UDFTextField whose type is PickList and value is 0
								!"Pick List".equals(fd.getMajorType()) || 
								!"0".equals(tempValue.toString()))) {
					logger.log(Level.FINE,"#### changeTemplate->true, isOverwrite->true , setting value for "+fd.getName()+" to "+ value);
					if ("TITLE".equals(fd.getName()) || "DESCRIPTION".equals(fd.getName())) {
					  logger.log(Level.FINE,"#### changeTemplate->true, title / desc setting value for "+fd.getName()+" to "+ value);
					  fd.setValue(value);
					  fieldValues.put(fd.getFormName(),value);
					} else {
					  logger.log(Level.FINE,"#### changeTemplate->true, isOverwrite->true, setting formvalue value for "+fd.getName()+" to "+ fd.getValue());
					  fieldValues.put(fd.getFormName(),fd.getValue());
					}
				}
				else {
					logger.log(Level.INFO,"@@@@ inside ifOverwrite = false");
					if (value == null || 
							"".equals(value.toString().replaceAll("&nbsp;","").trim()) || (fd.getName().indexOf("UDF_CHAR") >= 0  && "Pick List".equals(fd.getMajorType()) && "0".equals(value.toString()))) {
						logger.log(Level.FINE,"@@@@ isOverwrite->false, retaining wo values, setting value for "+fd.getName()+" to "+value);
						if ("DESCRIPTION".equals(fd.getName()) || "TITLE".equals(fd.getName())) {
							logger.log(Level.FINE,"@@@@ isOverwrite->false, updating" +fd.getName() + " with wo values "+ value);
							fd.setValue(value);
							fieldValues.put(fd.getFormName(), value);
						} else {
							logger.log(Level.FINE,"@@@@ isOverwrite->false, updating" +fd.getName() + " with template values "+ fd.getValue());
							fieldValues.put(fd.getFormName(), fd.getValue());
						}
					} else {
						logger.log(Level.FINE,"@@@@ isOverwrite->false, retaining wo values, setting value for "+fd.getName()+" to "+value);
						fd.setValue(value);
						fieldValues.put(fd.getFormName(),value);
					}
				} 
				}
				else {
					logger.log(Level.FINE,"!!! changeTemplate->false setting value for "+fd.getName()+" to "+ value);
					fd.setValue(value);
					fieldValues.put(fd.getFormName(),value);
				}
			} catch (Exception se) {
				logger.log( Level.SEVERE,"setWorkOrderValues: Exception setting value ["+value+"] for field:"+fieldName+" from table:"+tableName+" and column:"+columnName,se);
			}
		}
		
		// set the allowed values in the field details for all screen elements which are id based
		if(HdServiceDeskUtil.getInstance().getUserId()!=null) {
		fdIter = fields.iterator();
		while(fdIter.hasNext())
		{
			FieldDetail fd = (FieldDetail) fdIter.next();
			String fieldName = fd.getName();
			if(!fd.getIsUDF())
			{
				Object val = fieldValues.get(fd.getFormName());
				logger.log(Level.FINE, fd.getName()+":-----:"+val);
				if(val != null)
				{
					if(fieldName.equals("URGENCYID"))
					{
						fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition(new Long(val.toString())) ));
					}
					else if(fieldName.equals("IMPACTID"))
					{
						fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(new Long(val.toString())) ));
					}
					else if(fieldName.equals("REQUESTTYPEID"))
					{
						fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition(new Long(val.toString())) ));
					}
					else if(fieldName.equals("PRIORITYID"))
					{
						fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition(new Long(val.toString())) ));
					}
					else if(fieldName.equals("LEVELID"))
					{
						fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition(new Long(val.toString())) ));
					}
					else if(fieldName.equals("MODEID"))
					{
						fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition(new Long(val.toString()))));
					}
					else if(fieldName.equals("STATUSID")){
						if(request!=null){
						fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinitionFGA(request,new Long(val.toString()))));
						}
					}
					else if(fieldName.equals("CATEGORYID")){
						fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition(new Long(val.toString()))));
					}
					else if(fieldName.equals("CLOSURECODEID")){
						fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().requestClosureCodes(new Long(val.toString()))));
					}
					else if(fieldName.equals("SERVICE")){
						// Under an MSP license the active service map is used regardless of the
						// current value.
						if(ServiceDeskUtil.getInstance().isMSPLicense()){
		                    fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(ServiceCatalogUtil.getInstance().getActiveServiceMap()));
							} else {
							fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.serviceDefinition(new Long(val.toString()))));
						}
					}
				}
			}
		}
		}
		 return fieldValues;
	}
	
	
	/**
	 * Returns a shallow copy of fields without the hidden ones. The FieldDetail objects themselves
	 * are changed in place (display values, names). Only position filtering applies outside "view"
	 * mode.
	 */
	protected ArrayList getRequiredFields(ArrayList fields,String mode, Long woID, DataObject woDO) throws Exception{
		logger.log(Level.FINE,"in getRequiredFields for mode "+mode);
		ArrayList posFields = (ArrayList)fields.clone();
		Iterator fdIter = fields.iterator();
		FieldDetail fd = null;
		String fieldName = null;
		Integer pos = null;
		String displayVal = null;
		String status=null;
		Long userID=null;
		boolean removeTimeSpent=true;
		if(woDO == null){
			userID=WorkOrderUtil.getInstance().getReqIDforWorkorder(woID);
		}
	    else{
	    	if(woDO.containsTable("WorkOrder")){ 
	    	  userID=(Long)woDO.getFirstValue("WorkOrder","REQUESTERID");
	    	}
	    	
	    }
		while(fdIter.hasNext()){
			fd = (FieldDetail)fdIter.next();
			pos = (Integer)fd.getPosition();
			// A field removed here is still processed below, so its display value may still be
			// set.
			if (pos == null || pos.intValue() < 0) {
				logger.log(Level.FINE, "getRequiredFields >> removing field " +fd.getName());
				posFields.remove(fd);
			}
			fieldName = fd.getName();
			if("view".equals(mode)){
				if("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || "RESOLUTION".equals(fieldName) || "REQUESTERDETAILS".equals(fieldName)){
					posFields.remove(fd);
				}
				else if("CREATEDBYID".equals(fieldName)){				
					displayVal = HdServiceDeskUtil.getInstance().getUserName((Long)fd.getValue());
					fd.setDisplayValue(displayVal);
				}
				else if("DEPTID".equals(fieldName)){
					displayVal = fd.getValue() == null ? "-" : HdServiceDeskUtil.getInstance().getDepartmentName((Long)fd.getValue());
					fd.setDisplayValue(displayVal);
				}
				else if("SLAID".equals(fieldName)){
					displayVal = fd.getValue() == null ? "-" : WorkOrderUtil.getInstance().getSLAName((Long)fd.getValue());
					fd.setDisplayValue(displayVal);
				}	
				else if("TEMPLATEID".equals(fieldName)){					
					displayVal = getTemplateName((Long)fd.getValue());
					fd.setDisplayValue(displayVal);
				}
				else if("SUBCATEGORYID".equals(fieldName))
				{
					Hashtable hash = WorkOrderUtil.getInstance().subCategoryDefinition( (Long) null, new Boolean( true ).booleanValue());
					if (fd.getValue() != null) 
						displayVal = (String) hash.get(fd.getValue());
					fd.setDisplayValue(displayVal);
				}
				else if("ITEMID".equals(fieldName))
				{
					Hashtable hash = WorkOrderUtil.getInstance().itemDefinition( (Long) null, new Boolean( true ).booleanValue());
					if (fd.getValue() != null) 
						displayVal = (String) hash.get(fd.getValue());
					
					fd.setDisplayValue(displayVal);
				}
				else if("GROUPID".equals(fieldName)){
					// In view mode GROUPID and TECHNICIANID are renamed to QUEUEID and OWNERID.
					// This changes the shared FieldDetail.
					fd.setName("QUEUEID");
				}
				else if("TECHNICIANID".equals(fieldName)){
					fd.setName("OWNERID");
				}			
				else if("IMPACTDETAILS".equals(fieldName)){
					fd.setDisplayValue((String)fd.getValue());
				}
				else if("CLOSURECOMMENTS".equals(fieldName)){
					fd.setDisplayValue((String)fd.getValue());
				}
				else if(("COMPLETEDTIME".equals(fieldName)||"RESPONDEDTIME".equals(fieldName)||"RESOLVEDTIME".equals(fieldName)) && (fd.getValue()==null || fd.getValue().equals(new Long("0")))){
					posFields.remove(fd);
				}
				else if("STATUSID".equals(fieldName)){
					// status is only known after STATUSID has been passed in list order. The
					// TIMESPENTONREQ and closure checks below see null for fields that come before
					// it. Once removeTimeSpent turns false it stays false for the rest of the
					// loop.
					status = SDUtil.getStatusInternalName((Long) fd.getValue(),"null");
				}
				else if("SERVICE".equals(fieldName)){
					Hashtable hash = SDUtil.serviceDefinition( (Long) null,Boolean.TRUE.booleanValue());
					if (fd.getValue() != null) 
						displayVal = (String) hash.get(fd.getValue());
					
					fd.setDisplayValue(displayVal);
				}
				if ("TIMESPENTONREQ".equals(fieldName) && fd.getValue() != null) {
					fd.setDisplayValue(WorkOrderUtil.getDisplayTime((Long)fd.getValue()));
				}
				if( "Closed".equalsIgnoreCase(status) || "Resolved".equalsIgnoreCase(status)){
					removeTimeSpent=false;
				}
				if(("TIMESPENTONREQ".equals(fieldName)) && (removeTimeSpent)){
					posFields.remove(fd);
				}
				if(("CLOSURECODEID".equals(fieldName) || "CLOSURECOMMENTS".equals(fieldName))){
				     // Closure fields stay only for a Closed request with the ClosingRequest role,
				     // or a Resolved one with the ResolvingRequest role while aging is enabled.
				     if(!("Closed".equalsIgnoreCase(status) && (ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest"))) && !((ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest"))&& ("Resolved".equalsIgnoreCase(status)) && (WorkOrderUtil.getInstance().isAgingEnabled()))){
				    	 posFields.remove(fd);
				     }
				}
				if("EMAILCC".equals(fieldName)){
					String emailCC = (String)fd.getValue();
					if (emailCC == null || "".equals(emailCC))
						posFields.remove(fd);
					else {
						// Example: "a,b" becomes "a,<br>b".
						emailCC = emailCC.replaceAll(",", ",<br>");
						fd.setValue(emailCC);
						fd.setDisplayValue(emailCC);
					}
				}
				//Editor field display name
				if("EDITORID".equals(fieldName)){
					Long editor = (Long)fd.getValue();
					if (editor == null || editor.equals(""))
						posFields.remove(fd);
					else {
						String editorName = HdServiceDeskUtil.getInstance().getUserName(editor);
						fd.setDisplayValue(editorName);
					}
				}	
			}
		}
		return posFields;
	}
	
	/**
	 * Returns a copy without non-viewable fields; the input list is not changed.
	 */
	protected ArrayList getViewableFields(ArrayList fields) throws Exception{
		ArrayList viewFields = (ArrayList)fields.clone();
		Iterator fdIter = fields.iterator();
		FieldDetail fd = null;
		boolean view = false;
		while(fdIter.hasNext()){
			fd = (FieldDetail)fdIter.next();
			view = fd.getViewable();
			if (view == false)
			{
				viewFields.remove(fd);
			}
		}
		return viewFields;
	}
	
	public ArrayList getTemplateFieldDetails(Object requestTemplate, String user) throws Exception{
		return getTemplateFieldDetails(null, requestTemplate, user);
	}
	
	/**
	 * requestTemplate may be an id or a name. Text that is not a number is taken as a name, and
	 * null or "" means "Default Request". Any user other than "requester" gets the technician
	 * list.
	 */
	public ArrayList getTemplateFieldDetails(HttpServletRequest request,Object requestTemplate, String user) throws Exception{
		long startTime = 0;
		long endTime = 0;
		startTime = System.nanoTime();
		
		String reqTemplate = "";
		Long requestTemplateID = null;
		logger.log(Level.FINE, "in getTemplateFieldDetails >> requestTemplate:"+requestTemplate+" userType:"+user);
		if(requestTemplate != null && !requestTemplate.equals("")){
		try{
		requestTemplateID = new Long(requestTemplate.toString());
		 reqTemplate = getTemplateName(requestTemplateID);
		 }
		 catch(NumberFormatException nfe){
		 	reqTemplate = requestTemplate.toString();
		 }catch(Exception ue){
		 logger.log(Level.SEVERE, "UnKnown exception in getTemplateFieldDetails :" +requestTemplate, ue);
		 throw ue;
		 }
		}else{
		reqTemplate = "Default Request";
		}
		logger.log(Level.FINE, "reqTemplate is "+reqTemplate);
		if(requestTemplateID == null){
		requestTemplateID = getTemplateId(reqTemplate);
		}
		String usr;
		if("requester".equalsIgnoreCase(user)){
			usr = "_REQ";
		}else{
			usr = "_TCH";
		}
		// Example: template 5 for a requester gives "REQUEST_TEMPLATE_FIELD_DETAILS_5_REQ".
		String cacheName = "REQUEST_TEMPLATE_FIELD_DETAILS_"+requestTemplateID.toString()+usr;
        logger.log(Level.FINE, "getting templateFieldDetails from cache "+cacheName);
        
        Long serviceId = null;
        try {
			if (request != null) {
				String serviceIdStr = request.getParameter("serviceId");
				if (serviceIdStr != null) {
					serviceId = new Long(serviceIdStr);
				}
			}
			if (serviceId == null) {
				serviceId = getParentService(requestTemplateID);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception @ getTemplateFieldDetails(...) - {0}", e);
		}
		// The service id is stored in the thread local for the current thread before the field
		// list is built below.
		if(serviceId!=null){
			HashMap locals = new HashMap();
			locals.put("SERVICEID", serviceId);
			SDPThreadLocal.set(locals);
		}

        ArrayList fields = (ArrayList)CacheManager.getCacheRepository().getFromCache(cacheName, requestTemplateTableNames, false);
        // "Default Service Item" is always rebuilt, even when a cached list exists.
        if(fields==null || fields.size()==0 || "Default Service Item".equals(reqTemplate))
        {
	        logger.log( Level.FINE, "Creating "+cacheName+" Cache form scratch for template "+requestTemplateID );
	        //initialize the fieldDetail so that we can cache it
	        fields = new ArrayList(25);
	        fields.addAll(getDefaultFields());
	        logger.log(Level.FINE, "getTemplateFieldDetails >>  default field size "+fields.size()+"fields are :"+fields);
	        //adding the UDF fields @ the end of the existing list
	        fields.addAll(getUDFFields());
	        logger.log(Level.FINE, "getTemplateFieldDetails >>  total field size "+fields.size());
	        // based on the template set the default values.
	        DataObject fcDO = getCustomizerDataForTemplate(reqTemplate);
	        setTemplateDefaultValues(fields, reqTemplate, fcDO);
	        
			//This method will set the field constraints bases on the user
	        setFieldConstraints(fields, reqTemplate, user, fcDO);
	
	        if("requester".equalsIgnoreCase(user))
	        {
	            fields = removeUnWantedFields(fields, reqTemplate, user, fcDO);
	        }
			
			//add the whole object to the cache
	        logger.log(Level.FINE, "adding templateFieldDetails to cache "+cacheName);
	        // The cache gets a shallow copy of the list. The loop below clones each FieldDetail so
	        // that callers changing the returned fields never touch the cached instances.
	        CacheManager.getCacheRepository().addToCache(cacheName, fields.clone(), requestTemplateTableNames);
		}
		ArrayList clonedFields = new ArrayList(fields.size());
		Iterator fdIter = fields.iterator();
		FieldDetail fdCloned = null;
		while(fdIter.hasNext()){
			FieldDetail fd = (FieldDetail)fdIter.next();
			fdCloned = (FieldDetail)fd.clone();
			// Looks for the key whose name is "Open". If none matches, statId is the last key
			// enumerated, or null for an empty table. Hashtable key order is unspecified.
			if(fdCloned.getName().equals("STATUSID")){
				Long statId = null;
				Hashtable statusDef = WorkOrderUtil.getInstance().statusDefinition();
				Enumeration en = statusDef.keys();
				while(en.hasMoreElements()){
					 statId = (Long) en.nextElement();
					String val = (String) statusDef.get(statId);
					if(val.equals("Open")){
						break;
					}
				}
				if(request != null){
				// getInstance is static, so this call works even though woUtil stays null.
				fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(woUtil.getInstance().statusDefinitionFGA(request, statId)));
				}			
			}else if(fdCloned.getName().equals("SITEID") || fdCloned.getName().equals("TECHNICIANID") || fdCloned.getName().equals("GROUPID")){
				addSGTAllowedValuesForFeildDetails(fdCloned);
			}
			clonedFields.add(fdCloned);
		}
		return clonedFields;
	}
        
    protected void setTemplateDefaultValues(ArrayList fields, String reqTemplate, DataObject fcDO) throws Exception {
        // Limits the column aliases to those of WorkOrder_Fields.
        Criteria gdcr = new Criteria( Column.getColumn("ColumnAliases","TABLENAME"),"WorkOrder_Fields", QueryConstants.EQUAL);
        setTemplateDefaultValues(fields, reqTemplate, fcDO, gdcr);
    }

	/**
	 * Sets each field's value and default value from the template row, the form customizer or, for
	 * text UDFs, the column aliases.
	 */
	protected void setTemplateDefaultValues(ArrayList fields, String reqTemplate, DataObject fcDO, Criteria udfTableCrit) throws Exception {
		Object defValue = null;
		SelectQuery sql = getRequestTemplateSQL( reqTemplate );
		DataObject rtDO = DataAccessUtil.getInstance().get(sql);
		// Customizer data is reloaded when the caller's object is null or lacks the
		// Form_Customizer table; setFieldConstraints and removeUnWantedFields follow the same
		// rule.
		if(fcDO == null || !fcDO.containsTable("Form_Customizer")) {
			fcDO = getCustomizerDataForTemplate(reqTemplate);
		}
		DataObject gdDO = DataAccessUtil.getInstance().get("ColumnAliases", udfTableCrit); 
		logger.log(Level.FINE, "rtDO : {0}",  rtDO);

		Iterator fldIter = fields.iterator();

		while (fldIter.hasNext()) {

			FieldDetail fd = (FieldDetail) fldIter.next();

			String fldName = fd.getName();		
			String defValTable = null;
			String columnName = null;
			if(fd.getIsUDF()) {
				columnName = fd.getName(); 
				if(columnName.indexOf("GUDF") < 0){
					// Cuts the table prefix that getUDFFields puts before the column, e.g.
					// "WorkOrder_Fields_UDF_CHAR1" becomes "UDF_CHAR1". A non-GUDF name must
					// contain "UDF": otherwise substring(-1) throws outside the per-field catch
					// and ends the whole method.
					columnName = columnName.substring(columnName.indexOf("UDF"), columnName.length());
				}
				fldName = fd.getDisplayName(); 
			}
			else {
				defValTable ="RequestTemplate_Fields";					
				columnName = fd.getName();
				fldName = fd.getName().toLowerCase();
				int idx = fldName.indexOf("id");
				// Non-UDF fields are matched in Form_Customizer by the lowercased text before the
				// first "id", e.g. "STATUSID" gives "status" and "SITEID" gives "site". Names
				// without "id", such as "TITLE", are only lowercased.
				fldName = (idx >= 0) ? fldName.substring(0, idx)  : fldName;
			} 
			try {
				Criteria fldCrit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"),fldName.toLowerCase(),QueryConstants.EQUAL);
				if(fd.getIsUDF()) {
					defValue = fcDO.getValue("Form_Customizer", "DEFAULT_VALUE", fldCrit);
				}
				else if ("SERVICE".equals(columnName)) {
					// The SERVICE field is read from the template's SERVICEID column.
					defValue = rtDO.getValue(defValTable,"SERVICEID", (Criteria) null);
				}
				else if ("STATUSID".equals(columnName)) {
					defValue = rtDO.getValue(defValTable,columnName, (Criteria) null);
					// A template status missing from the current status definitions is replaced by
					// the "Open" status.
					if(!(WorkOrderUtil.getInstance().statusDefinition().containsKey(defValue))){
						defValue = HdServiceDeskUtil.getInstance().getStatusID("Open");
					}	
				}
				else if ("APPROVERS".equals(columnName)) {
					// Approvers never take a template default; the value is always blank.
					defValue = "";	
				}
				else {
					defValue = rtDO.getValue(defValTable,columnName, (Criteria) null);
				}
				logger.log(Level.FINE,"setTemplateDefaultValues >>> fieldName: " + fldName+"  default value: "+defValue);
				// Date UDF values become the decimal string of a Long, e.g. Long 1500 gives
				// "1500"; Long 0 and -1 pass through unchanged. A non-numeric value throws here,
				// and the catch below leaves the field's value and default untouched.
				if(defValue!=null && !defValue.equals("") && columnName.indexOf("UDF_DATE")>=0 && !defValue.equals(new Long("0")) && !defValue.equals(new Long("-1"))) {
					Long date = new Long(defValue.toString());
					defValue = date.longValue() +"";
				}
				// A text UDF with no customizer default falls back to the ColumnAliases default
				// for this column and alias within udfTableCrit. Because the test is > 0, a column
				// name starting with "CHAR" does not qualify.
				if(defValue == null && fd.getIsUDF() && columnName.indexOf("CHAR")>0) {
					Criteria newCR = udfTableCrit.and(new Criteria(Column.getColumn("ColumnAliases","COLUMNNAME"),columnName,QueryConstants.EQUAL));
					newCR = newCR.and(new Criteria(Column.getColumn("ColumnAliases","ALIASNAME"),fldName,QueryConstants.EQUAL));
					logger.log(Level.FINE,"setTemplateDefaultValues >>> new Crieria is " + newCR);
					defValue = gdDO.getValue("ColumnAliases","DEFAULT_VALUE",newCR);
				}
				fd.setValue(defValue);					
				fd.setDefaultValue(defValue);					
			} catch(Exception er) {
				if(!columnName.equals("REQUESTERDETAILS"))		{		
					logger.log(Level.SEVERE, "Exception fetching default value for " + columnName, er);
				}
			}
		}
	}

	protected void setFieldConstraints(ArrayList fields, String reqTemplate, String user) throws Exception {
		setFieldConstraints(fields, reqTemplate, user, null);
	}
	protected void setFieldConstraints(ArrayList fields, String reqTemplate, String user, DataObject fcDO) throws Exception {
		if(fcDO == null || !fcDO.containsTable("Form_Customizer")){
			fcDO = getCustomizerDataForTemplate(reqTemplate);
		}
		Iterator fldIter = fields.iterator();

		while (fldIter.hasNext()) {

			FieldDetail fd = (FieldDetail) fldIter.next();
			String confTable = "Form_Customizer";
			String fieldName = null;
			if(fd.getIsUDF()){
				fieldName = fd.getDisplayName().toLowerCase();
			}
			else {
				fieldName = fd.getName().toLowerCase();
				// Same key as setTemplateDefaultValues builds, so both methods find the same
				// Form_Customizer row; UDFs use the lowercased display name.
				int idx = fieldName.indexOf("id");
				if(idx >= 0) {
					fieldName = fieldName.substring(0, idx);
				}
			}
			Criteria fldcr = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"),fieldName,QueryConstants.EQUAL,false);
			Row mevRow = fcDO.getRow("Form_Customizer", fldcr);
			Boolean mand = false; 
			Boolean edit = true;
			Boolean view = true;
			Integer pos = -1;
			// rid and cid are never read from the row, so every field ends with row and column
			// index -1.
			Integer rid = -1;
			Integer cid = -1;
			// Without a Form_Customizer row, or where a column is null, the field is optional,
			// editable, viewable and at position -1.
			if(mevRow != null){
				mand = (Boolean) mevRow.get("MANDATORY");					
				edit = (Boolean) mevRow.get("EDIT");				
				view = (Boolean) mevRow.get("VIEWABLE");
				// Position comes from INDEX_REQ only for the user "requester", in any case; every
				// other user, null included, gets INDEX_TECH.
				if(user != null && (user.toLowerCase()).equals("requester")) {
					pos = (Integer) mevRow.get("INDEX_REQ");									
				}
				else {
					pos = (Integer) mevRow.get("INDEX_TECH");					
				}			
			}		
			if(mand != null) {
				fd.setMandatory(mand);
			}
			else {
				fd.setMandatory(false);				
			}
			if(edit != null) {
				fd.setEditable(edit);				
			}
			else {
				fd.setEditable(true);				
			}
			if(view != null) {
				fd.setViewable(view);				
			}
			else {
				fd.setViewable(true);				
			}
			if(pos != null) {
				fd.setPosition(pos.intValue());				
			}
			else {
				fd.setPosition(-1);				
			}

			if(rid != null) {
				fd.setRowIndex(rid.intValue());				
			}
			else {
				fd.setRowIndex(-1);				
			}		
			if(cid != null) {
				fd.setColumnIndex(cid.intValue());				
			}
			else {
				fd.setColumnIndex(-1);				
			}
		}
	}
	
	/**
	 * Returns a copy without the fields that have no Form_Customizer row or a null or negative
	 * INDEX_TECH; the caller's list is not changed. Iterating the original while removing from the
	 * copy avoids a ConcurrentModificationException. INDEX_TECH is used whatever the user.
	 */
	protected ArrayList removeUnWantedFields(ArrayList fields, String reqTemplate, String user, DataObject fcDO) throws Exception{
		if(fcDO == null || !fcDO.containsTable("Form_Customizer")){
			fcDO = getCustomizerDataForTemplate(reqTemplate);
		}
		ArrayList posFields = (ArrayList)fields.clone();
		Iterator fldIter = fields.iterator();
		while (fldIter.hasNext()) {
			FieldDetail fd = (FieldDetail) fldIter.next();
			String confTable = "Form_Customizer";
			String fieldName = null;
			if(fd.getIsUDF()){
				fieldName = fd.getDisplayName().toLowerCase();
			}
			else {
				fieldName = fd.getName().toLowerCase();
				int idx = fieldName.indexOf("id");
				if(idx >= 0) {
					fieldName = fieldName.substring(0, idx);
				}
			}
			Criteria fldcr = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"),fieldName,QueryConstants.EQUAL,false);
			Row mevRow = fcDO.getRow("Form_Customizer", fldcr);
			Integer pos = -1;
			if(mevRow != null){
				pos = (Integer) mevRow.get("INDEX_TECH");				
			}
			if(pos == null || pos<0) {
				posFields.remove(fd);
			}
		}
		return posFields;
	}
	
	public ArrayList getRequesterTemplateFields(String reqTemplate) throws Exception {
		return getRequesterTemplateFields(null, reqTemplate);
	}
	
	/**
	 * Fields are fetched with the "technician" user, then the ones not viewable are dropped from a
	 * copy.
	 */
	public ArrayList getRequesterTemplateFields(HttpServletRequest request, String reqTemplate) throws Exception{
		ArrayList fields = getTemplateFieldDetails(request, reqTemplate, "technician");
		ArrayList reqFields = (ArrayList)fields.clone();
		Iterator fldIter = fields.iterator();
		while (fldIter.hasNext()) {
			FieldDetail fd = (FieldDetail) fldIter.next();
			if(!fd.getViewable()) {
				reqFields.remove(fd);
			}
		}
		logger.log(Level.FINE, "reqFields : "+reqFields);
		return reqFields;
	}
	
	/**
	 * WorkOrder_Fields come before WorkOrder_Multi_Fields in the result.
	 */
	protected ArrayList getUDFFields() throws Exception{
		ArrayList udfFields =  new ArrayList();
		udfFields.addAll(getUDFFields("WorkOrder_Fields"));
		udfFields.addAll(getUDFFields("WorkOrder_Multi_Fields"));
		return udfFields;
	}

	protected ArrayList getUDFFields(String udfTable) throws Exception{
		return getUDFFields(udfTable, Boolean.FALSE);
	}
	
	protected ArrayList getUDFFields(String udfTable, Boolean onlyCommon) throws Exception{
		logger.log(Level.FINE, "in WOTemplateUtil.getUDFFields for table "+udfTable);
		ArrayList tableNames = new ArrayList();
		tableNames.add("ColumnAliases");
		tableNames.add("UDF_PickListValues");
		ArrayList ufl = null;	
		ufl = new ArrayList();

		Criteria fieldCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),udfTable,QueryConstants.EQUAL);
		// onlyCommon must not be null, since it is unboxed here.
		if(onlyCommon) {
			fieldCriteria = fieldCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "IS_COMMON"),true,QueryConstants.EQUAL));
		}
		DataObject udfDO  = DataAccessUtil.getInstance().get("ColumnAliases", fieldCriteria);
		Iterator rows = udfDO.getRows("ColumnAliases");
		while(rows.hasNext()){
			Row urow = (Row) rows.next();
			String id = (String) urow.get("COLUMNNAME");				
			String name = (String) urow.get("ALIASNAME");
			String type = (String) urow.get("FIELD_TYPE");
			Long columnAliasId = (Long) urow.get("COLUMNALIASESID");
			FieldDetail fd = null;
			// ServiceCatalog_Fields keep the bare column name as field and form name; other tables
			// prefix it with the table name, e.g. "WorkOrder_Fields_UDF_CHAR1".
			if(udfTable.equals("ServiceCatalog_Fields")){
				fd = new FieldDetail(id, name, type);
			} else {
				fd = new FieldDetail(udfTable+"_"+id, name, type);			
			}
			fd.setIsUDF(true);
			if(udfTable.equals("ServiceCatalog_Fields")){
				fd.setFormName(id);
			} else {
				fd.setFormName(udfTable+"_"+id);
			}
			fd.setColspan(1);
			ArrayList pickListValues = new ArrayList();
			HashMap listVlaues = new HashMap();
			// Only "Pick List" and "MultiSelect" fields load values, ascending by PickListID. The
			// map holds each value as its own key, so a repeated value appears twice in the list
			// but once in the map. Other types get an empty list and map. FIELD_TYPE must not be
			// null.
			if(type.equals("Pick List") || type.equals("MultiSelect")){
				SelectQuery pickSQL =  new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
				pickSQL.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));				
				Criteria  plCR = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"),udfTable,QueryConstants.EQUAL);
				plCR = plCR.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"),id,QueryConstants.EQUAL));
				pickSQL.setCriteria(plCR);
				pickSQL.addSortColumn(new SortColumn("UDF_PickListValues","PickListID",true));
				DataObject uplvDO = DataAccessUtil.getInstance().get(pickSQL);
				logger.log(Level.FINE,"uplvDO " + uplvDO );
				Iterator plRows = uplvDO.getRows("UDF_PickListValues");
				while(plRows.hasNext()){
					Row plRow = (Row) plRows.next();
					String val = (String) plRow.get("VALUE");
					pickListValues.add(val);
					listVlaues.put(val, val);
				}
			}
			fd.setAllowedValues(pickListValues);
			fd.setListValues(listVlaues);			
			fd.setColumnAliasId(columnAliasId);			
			fd.setIs_common_udf(Boolean.TRUE.equals(urow.get("IS_COMMON")));
			ufl.add(fd);
		}
		logger.log(Level.FINE, "adding to chache UDF_FIELD_DETAILS :" + ufl.size()+"\n"+ufl);
		return ufl;
	}
	
	protected ArrayList getDefaultFields() throws Exception {
		ArrayList fldList = null;

		
		// The Id, Name, Type and Form arrays are parallel: index i in each describes one field, so
		// they must keep the same length and order.
		String baseFLId[] = {"STATUSID","MODEID","LEVELID","PRIORITYID","TECHNICIANID","GROUPID","CATEGORYID",
							"SUBCATEGORYID","ITEMID","TITLE","SITEID","DESCRIPTION","REQUESTERDETAILS", "RESOLUTION","EMAILCC","REQUESTTYPEID"};		
		String problemFLId[] = {"IMPACTID","IMPACTDETAILS","URGENCYID"};
		String itilFLId[] = {"SERVICE"};
		
		String baseFLName[] = {"sdp.requests.common.status","sdp.requests.common.mode", 
			                   "sdp.requests.common.level", "sdp.requests.common.priority",
			                   "sdp.requests.common.technician",  "sdp.requests.common.queue",
			                   "sdp.requests.common.category","sdp.common.subcategory", 
			                   "sdp.common.item","sdp.requests.common.title","sdp.requests.common.site", 
			                   "sdp.requests.common.desc","sdp.requests.viewrequest.requesterdetails",
			                   "sdp.requests.viewrequest.resolution", "sdp.requests.newrequest.emailcc", "sdp.requests.common.requesttype"};		
		String problemFLName[] = {"sdp.problem.impact","sdp.problem.impactdetails", "sdp.itil.common.urgency"};
		String itilFLName[] = {"sdp.request.serviceaffected"};
		
		String baseFLType[] = {"status","mode","level", "priority", "technician", "group", "category", "subCategory","item","Subject","site", "Description", "RequesterDetails", "resolution", "emailcc", "requestType"};		
		String problemFLType[] = {"impact", "Multi Line", "urgency"};
		String itilFLType[] = {"service"};
		
		String baseFLForm[] = {"status","modeID","level", "priority", "technician", "group", "category", "subCategory" ,"item","title","siteID", "description", "noProperty", "resolution", "emailCC", "requestType"};		
		String problemFLForm[] = {"impact", "impactDetails", "urgency"};
		String itilFLForm[] = {"incidentService"};

		// With no sites, SITEID is dropped from all four base arrays at the same index to keep
		// them aligned.
		if(HdServiceDeskUtil.getInstance().getAllSite().size() <= 0 ) {
			baseFLId = new String[]{"STATUSID","MODEID","LEVELID","PRIORITYID","TECHNICIANID","GROUPID","CATEGORYID",
			                      "SUBCATEGORYID","ITEMID","TITLE","DESCRIPTION","REQUESTERDETAILS", "RESOLUTION","EMAILCC","REQUESTTYPEID"};		

			baseFLName = new String[]{"sdp.requests.common.status","sdp.requests.common.mode", 
				                   "sdp.requests.common.level", "sdp.requests.common.priority",
				                   "sdp.requests.common.technician",  "sdp.requests.common.queue",
				                   "sdp.requests.common.category","sdp.common.subcategory", 
				                   "sdp.common.item","sdp.requests.common.title", 
				                   "sdp.requests.common.desc","sdp.requests.viewrequest.requesterdetails",
				                   "sdp.requests.viewrequest.resolution", "sdp.requests.newrequest.emailcc", "sdp.requests.common.requesttype"};		

			baseFLType = new String[]{"status","mode","level", "priority", "technician", "group", "category", "subCategory","item","Subject", "Description", "RequesterDetails", "resolution", "emailcc", "requestType"};		

			baseFLForm = new String[]{"status","modeID","level", "priority", "technician", "group", "category", "subCategory" ,"item","title", "description", "noProperty", "resolution", "emailCC", "requestType"};
		}					                   
		fldList = new ArrayList();
		for(int i=0 ; i<baseFLId.length ; i++){
			FieldDetail fd = new FieldDetail(baseFLId[i], baseFLName[i], baseFLType[i]);			
			String fieldName = fd.getName();
			if("REQUESTTYPEID".equals(fieldName)) {
					
			}
			// These four text fields span two columns; all others span one.
			if("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || "REQUESTERDETAILS".equals(fieldName) || "RESOLUTION".equals(fieldName)){
				fd.setColspan(2);
			}
			else {
				fd.setColspan(1);
			}
			fd.setFormName(baseFLForm[i]);
			if ("LEVELID".equals(fieldName)) {
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition()));
			}
			else if("STATUSID".equals(fieldName)){
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinition()));
			}
			else if("MODEID".equals(fieldName)) {
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition()));					
			}
			else if ("CATEGORYID".equals(fieldName)) {
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition()));					
			}
			else if ("PRIORITYID".equals(fieldName)) {
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition()));	
			}
			else if ("REQUESTTYPEID".equals(fieldName)) {
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition()));
			}
			fldList.add(fd);
		}
		// The SERVICE field is always added after the base fields; problem fields follow only when
		// ProblemModule is enabled.
		for(int k=0 ; k<itilFLId.length ; k++){
			FieldDetail fd = new FieldDetail(itilFLId[k], itilFLName[k], itilFLType[k]);			
			String fieldName = fd.getName();

			fd.setColspan(1);

			fd.setFormName(itilFLForm[k]);
			if ("SERVICE".equals(fieldName)) {
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(ServiceCatalogUtil.getInstance().getActiveServiceMap()));
			}
			fldList.add(fd);
		}
		if(HdServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
			for(int i=0 ; i<problemFLId.length ; i++){
				FieldDetail fd = new FieldDetail(problemFLId[i], problemFLName[i], problemFLType[i]);			
				String fieldName = fd.getName();
				fd.setColspan(1);
				fd.setFormName(problemFLForm[i]);
				if ("URGENCYID".equals(fieldName)) {
					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition()));
				}
				else if ("IMPACTID".equals(fieldName)) {
					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition()));					
				}
				fldList.add(fd);
			}			
		}
		logger.log(Level.FINE, "returnning default fields DEFAULT_FIELD_DETAILS " + fldList.size()+"\n"+fldList);
		return fldList;
	}

  /**
   * mode must be "add", "edit" or "view", and userType must be non-null for edit and view.
   * Otherwise the arrays stay null and the loop below fails.
   */
  protected ArrayList getWOExtraFields(String mode, String userType, Integer startPos) throws Exception {
		logger.log(Level.FINE, "in getWOExtraFields >> mode: "+mode+" userType:"+userType+" startPos:"+startPos);
		// Odd start positions move up to the next even one, e.g. 7 becomes 8. Even values are
		// kept.
		if(startPos % 2 != 0) {
			startPos++;
		}
		String[] baseFLId = null;
		String[] baseFLName = null;
		String[] baseFLType = null;
		String[] baseFLForm = null;
		if("add".equals(mode)) {
			baseFLId   = new String[]{"ATTACHMENT"};
			baseFLName = new String[]{"sdp.common.attachments"};
			baseFLType = new String[]{"attachment"};
			baseFLForm = new String[]{"attachments"};
		}
		else if("edit".equals(mode)) {
			if(userType.toLowerCase().equals("technician")) {
				baseFLId   = new String[]{"CREATEDDATE","RESPONDEDDATE","DUEBYDATE","RESOLVEDDATE","COMPLETEDDATE", "FR_DUETIME","ATTACHMENT","REASON"};
				baseFLName = new String[]{"sdp.requests.common.createddate","sdp.requests.viewrequest.respondeddate","sdp.requests.newrequest.duebydate","sdp.requests.viewrequest.resolveddate","sdp.requests.viewrequest.completeddate", "sdp.request.details.responsetime","sdp.common.attachments","sdp.request.edit.reason"};
				baseFLType = new String[]{"createddate","respondeddate","duebydate","resolveddate","completeddate", "frduebydate","attachment","reason"};
				baseFLForm = new String[]{"createdTime","respondedTime","dueByDate","resolvedTime","completedTime", "frDueByDate", "attachments", "memo"};
			}
			else {
				baseFLId = new String[]{"ATTACHMENT","REASON"};
				baseFLName = new String[]{"sdp.common.attachments","sdp.request.edit.reason"};
				baseFLType = new String[]{"attachment","reason"};
				baseFLForm = new String[]{"attachments", "memo"};
			}
		}
		else if("view".equals(mode)) {
			if(userType.toLowerCase().equals("technician")) {
				baseFLId   = new String[]{"CIID","CREATEDBYID","DEPTID","SLAID","TEMPLATEID","CREATEDTIME","RESPONDEDTIME","DUEBYTIME","RESOLVEDTIME","COMPLETEDTIME","TIMESPENTONREQ","FR_DUETIME","CLOSURECODEID","CLOSURECOMMENTS","LAST_TECH_UPDATE"};
				baseFLName = new String[]{"sdp.helpdesk.common.cis","sdp.requests.viewrequest.createdby","sdp.requests.common.dept","sdp.admin.sla.title","sdp.admin.requesttemplate.template","sdp.requests.common.createddate","sdp.requests.newrequest.respondeddate","sdp.requests.newrequest.duebydate","sdp.requests.viewrequest.resolveddate","sdp.requests.viewrequest.completeddate","sdp.reportcols.mod1.timespent", "sdp.request.details.responsetime","sdp.request.closurecode", "sdp.request.closurecomments", "sdp.requests.common.lastUpdateTime"};
				baseFLType = new String[]{"workstationid","createdby","department","sla","templateName","createddate","respondedtime","duebydate","resolvedtime","completedtime","timespenttoreq", "frduebydate","closurecode","closurecomments","lasttechupdate"};
				baseFLForm = new String[]{"workstationID", "createdByID", "department","sla","templateName","createdTime","respondedTime","dueByDate","resolvedTime","completedTime","timeSpentToReq", "frDueByDate","closureCode","closureComments","lastTechUpdate"};
			}
			else {
				baseFLId   = new String[]{"CIID","CREATEDBYID","DEPTID","TEMPLATEID","CREATEDTIME","RESPONDEDTIME","DUEBYTIME","RESOLVEDTIME","COMPLETEDTIME","TIMESPENTONREQ", "LAST_TECH_UPDATE" };
				baseFLName = new String[]{"sdp.helpdesk.common.cis","sdp.requests.viewrequest.createdby","sdp.requests.common.dept","sdp.admin.requesttemplate.template","sdp.requests.common.createddate","sdp.requests.newrequest.respondeddate","sdp.requests.newrequest.duebydate","sdp.requests.viewrequest.resolveddate","sdp.requests.viewrequest.completeddate","sdp.reportcols.mod1.timespent", "sdp.requests.common.lastUpdateTime"};
				baseFLType = new String[]{"workstationid","createdby","department","templateName","createddate","respondedtime","duebydate","resolvedtime","completedtime","timespenttoreq", "lasttechupdate"};
				baseFLForm = new String[]{"workstationID", "createdByID","department","templateName",  "createdTime","respondedTime","dueByDate","resolvedTime","completedTime","timeSpentToReq",  "lastTechUpdate"};
			}
		}
		ArrayList fldList = new ArrayList();
		// The four arrays are parallel: index i of each describes the same field, so they must
		// keep equal length and order.
		for(int i=0; i<baseFLId.length; i++) {
			FieldDetail fd = new FieldDetail(baseFLId[i], baseFLName[i], baseFLType[i]);
			if(fd.getName().equals("REASON") || fd.getName().equals("ATTACHMENT")) {
				fd.setColspan(2);
			}
			else {
				fd.setColspan(1);
			}
			fd.setFormName(baseFLForm[i]);
			// Positions grow by one per field whatever its colspan, e.g. start 6 with three fields
			// gives 6, 7, 8.
			fd.setPosition(startPos++);
			// Every field gets a non-null empty list; only the closure code field is filled with
			// values.
			fd.setAllowedValues(new ArrayList());
			if(fd.getName().equals("CLOSURECODEID")) {
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().requestClosureCodes()));
			}
			fldList.add(fd);
		}
		return fldList;
	}
  
  /**
   * Inserts newField relative to the field named referenceFieldID and returns false, leaving the
   * list unchanged, when no such field exists. Position values of the fields are not renumbered.
   */
  public boolean insertField(FieldDetail newField, ArrayList fieldList, String referenceFieldID, String beforeAfter, int numBefAft) {
		logger.log(Level.FINE, "in insertField >>> referenceFieldID: "+referenceFieldID+" beforeAfter: "+beforeAfter+" numBefAft: "+numBefAft);
		int pos = 0;
		boolean found = false;
		if(numBefAft < 1) {
			numBefAft = 1;
		}
		for(Iterator fdIter = fieldList.iterator(); fdIter.hasNext();) {
			FieldDetail fd = (FieldDetail)fdIter.next();
			if(fd.getName().equals(referenceFieldID)) {
				if("before".equalsIgnoreCase(beforeAfter)) {
					// With the reference at index 4, "before" 1 inserts at 4 (directly before it)
					// and "before" 2 at 3, never below 0. "After" 1 inserts at 5 and "after" 2 at
					// 6. Any other beforeAfter value inserts at 4. An index past the list size
					// makes add throw.
					pos = Math.max(0, pos-(numBefAft-1));
				}
				else if("after".equalsIgnoreCase(beforeAfter)) {
					pos += numBefAft;
				}
				logger.log(Level.FINE, "inserting new field "+newField.getName()+" at "+pos);
				fieldList.add(pos, newField);
				found = true;
				// Adding to the list while its iterator is open is only tolerated because the loop
				// ends right here; another next() call would throw
				// ConcurrentModificationException.
				break;
			}
			else {
				pos++;
			}
		}
		return found;
	}
	
	/**
	 * Returns the highest position, plus one when that field spans two columns. For example,
	 * positions 3 and 5 with 5 at colspan 2 give 6, and an empty list gives 0.
	 */
	protected Integer getMaxPosition(ArrayList fields) {
		Integer maxPos = 0;
		for(Iterator fdIter = fields.iterator(); fdIter.hasNext();) {
			FieldDetail fd = (FieldDetail)fdIter.next();
			Integer pos = fd.getPosition();
			if(pos>maxPos) {
				maxPos = fd.getColspan()==2? pos+1 : pos;
			}
		}
		return maxPos;
	}
  
  /**
   * "dueByDate" becomes "setDueByDate". The property must be non-empty or substring throws.
   */
  public String getSetter(String property) {
		StringBuffer setter = new StringBuffer("set");
		setter.append(property.substring(0,1).toUpperCase());
		setter.append(property.substring(1,property.length()));
		return setter.toString();
	}
	
	public String getGetter(String property) {
		StringBuffer getter = new StringBuffer("get");
		getter.append(property.substring(0,1).toUpperCase());
		getter.append(property.substring(1,property.length()));
		return getter.toString();
	}
  
    public void setTemplateTasks(String reqtemplate,Boolean selectAll,String woid,HttpServletRequest request)
    		throws Exception
    {
    	logger.log(Level.FINE,"in setTemplateTasks for template "+reqtemplate+"  woid "+woid);
    	
    	DataObject templateTaskDO=TemplateTaskReqUtils.getInstance().getTemplateTasks(reqtemplate);
    	// When the template has no tasks, none of the request attributes below are set.
    	if(templateTaskDO.containsTable("TaskTemplateDetails"))
    	{
    		logger.log(Level.FINE,"tasks exists for template ");
    	   request.setAttribute("TemplateTasksPresent", "true");
    		 
    		 DataObject woTTaskDO=null;
		     if(woid != null)
		     {
		    	 	//getting all associated tasks for the workorder
		    	 SelectQuery sql=new SelectQueryImpl(Table.getTable("WO_Template_Tasks"));
				    // woid and reqtemplate must parse as longs here, or NumberFormatException is
				    // thrown.
				    Criteria cr=new Criteria(Column.getColumn("WO_Template_Tasks","WORKORDERID"),new Long(woid),QueryConstants.EQUAL);
				    cr=cr.and(new Criteria(Column.getColumn("WO_Template_Tasks","WO_TEMPLATEID"),new Long(reqtemplate),QueryConstants.EQUAL));
				    sql.setCriteria(cr);
				    sql.addSelectColumn(Column.getColumn("WO_Template_Tasks","*"));
				    woTTaskDO=DataAccessUtil.getInstance().get(sql);
				    if(woTTaskDO.containsTable("WO_Template_Tasks"))
				    	{
				    	 request.setAttribute("tasksForTemplate", reqtemplate);
				    	}
		     }
		     
		    Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
            ArrayList taskList=new ArrayList();
             
             // Each task becomes a Vector of [template task id, title, "true"/"false"], where the
             // flag marks the task as selected.
             while(iter.hasNext())
             {
            	  Vector taskDetails=new Vector();
            	  Row ttRow=(Row)iter.next();
            	  taskDetails.add(ttRow.get("TEMPLATEID"));
            	  taskDetails.add(ttRow.get("TITLE"));
            	  
            	  // Without a work order every task is selected. With one, stored rows decide per
            	  // task. Only when none are stored does selectAll decide, and a null selectAll
            	  // then fails on unboxing.
            	  if(woid == null)
            	  {
            		  taskDetails.add("true");
            	  }
            	  else
            	  { 
            		  if(woTTaskDO.containsTable("WO_Template_Tasks"))
            		  {
            		    // Stored rows link to template tasks by TEMPLATE_TASKID matching this
            		    // row's TEMPLATEID.
            		    Row wttRow=woTTaskDO.getRow("WO_Template_Tasks",new Criteria(Column.getColumn("WO_Template_Tasks","TEMPLATE_TASKID"),ttRow.get("TEMPLATEID"),QueryConstants.EQUAL));
            			  
            		    logger.log(Level.FINEST,"wttRow "+wttRow);
            		    if(wttRow == null)
            		    {
            		    	taskDetails.add("false");
            		    }
            		    else
            		    {
            		    	taskDetails.add("true");
            		    }
            		  }
            		  else if(selectAll)
            		  {  taskDetails.add("true");
            		  }
            		  else{
            			  taskDetails.add("false");
            		  }
            			
            	  }
            	   taskList.add(taskDetails);
             }    
             
             request.setAttribute("TaskList", taskList);
             
             if("technician".equalsIgnoreCase((String)request.getSession().getAttribute("userType")))
             {
            	    request.setAttribute("ShowTemplateTasks","true");
             }
            
    	 }
     }
    
    protected SelectQuery getWorkOrderSQL(String woID) throws Exception {
    	// The default custom field table is WorkOrder_Fields.
    	return getWorkOrderSQL(woID,"WorkOrder_Fields");
    }
  
/**
 * Loads one work order with its state, custom field table, resolution, queue, description and
 * multi fields. The tables named by setTableColumn are all joined here.
 */
protected SelectQuery getWorkOrderSQL(String woID, String  udfTable) throws Exception {

	 		SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
	 	
	 	 	String[] woColumnName = {"WORKORDERID"};
	 	  	Join join_WO_States = new Join("WorkOrder", "WorkOrderStates", woColumnName, woColumnName, Join.INNER_JOIN);
	        Join join_WO_Fields = new Join("WorkOrder", udfTable, woColumnName, woColumnName, Join.LEFT_JOIN);
	        // RequestResolution is keyed by REQUESTID, which holds the work order id.
	        Join join_Resolution = new Join("WorkOrder", "RequestResolution", woColumnName, new String[]{"REQUESTID"}, Join.LEFT_JOIN );
	        Join join_Group = new Join( "WorkOrder","WorkOrder_Queue", woColumnName, new String[] { "WORKORDERID" }, Join.LEFT_JOIN );
	        Join join_Desc = new Join("WorkOrder", "WorkOrderToDescription", woColumnName, woColumnName, Join.LEFT_JOIN);
	        Join join_wmf_fields = new Join("WorkOrder", "WorkOrder_Multi_Fields", woColumnName, woColumnName, Join.LEFT_JOIN);
	        Criteria wocr = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long(woID), QueryConstants.EQUAL);
	 	
	 	    sql.setCriteria(wocr);
			sql.addJoin(join_WO_States);
	 	    sql.addJoin(join_WO_Fields);
	 	    sql.addJoin(join_Resolution);
	 	    sql.addJoin(join_Group);
	 	    sql.addJoin(join_Desc);
	 	    sql.addJoin(join_wmf_fields);
	 	    sql.addSelectColumn(Column.getColumn("WorkOrder","*"));
	 	    sql.addSelectColumn(Column.getColumn("WorkOrderStates","*"));
	 	    sql.addSelectColumn(Column.getColumn(udfTable,"*"));
	 	    sql.addSelectColumn(Column.getColumn("WorkOrderToDescription","*"));
	 	    sql.addSelectColumn(Column.getColumn("RequestResolution","RESOLUTION"));
		    sql.addSelectColumn(Column.getColumn("RequestResolution","REQUESTID"));
		    sql.addSelectColumn(Column.getColumn("WorkOrder_Queue","QUEUEID"));
		    sql.addSelectColumn(Column.getColumn("WorkOrder_Queue","WORKORDERID"));
		    sql.addSelectColumn(Column.getColumn("WorkOrder_Multi_Fields","*"));
		    logger.log(Level.FINE,"getWorkOrderSQL >>> "+sql);
		    
		    return sql;
	 }
   
   /**
    * Appends to the caller's buffers, so they should be empty on entry. An unknown field leaves
    * both untouched and only logs a warning, so callers should check the lengths.
    */
   protected void setTableColumn(StringBuffer tableName, 
    							 StringBuffer columnName, 
								 String fieldName)throws Exception{
    	
    	// GROUPID and QUEUEID are aliases for the same column, as are TECHNICIANID and OWNERID.
    	if("GROUPID".equals(fieldName)||"QUEUEID".equals(fieldName))
			{
			    tableName.append("WorkOrder_Queue");
			    columnName.append("QUEUEID");  
			}  
    	else if( "TECHNICIANID".equals(fieldName) || "OWNERID".equals(fieldName) )
			{
			    tableName.append("WorkOrderStates");
			    columnName.append("OWNERID");
			   }  
    	else if("RESOLUTION".equals(fieldName))
			{
			    tableName.append("RequestResolution");
			    columnName.append("RESOLUTION");
			  }  
    	else if("REQUESTERDETAILS".equals(fieldName))
			{
			    tableName.append("WorkOrder");
			    columnName.append("REQUESTERID");
			   }  
    	else if("TITLE".equals(fieldName) ||
					"MODEID".equals(fieldName) ||
					"CREATEDBYID".equals(fieldName) ||
					"CREATEDTIME".equals(fieldName) ||
					"RESPONDEDTIME".equals(fieldName) ||
					"DUEBYTIME".equals(fieldName) ||
					"COMPLETEDTIME".equals(fieldName) ||
					"RESOLVEDTIME".equals(fieldName) ||
					"WORKSTATIONID".equals(fieldName) ||
					"TIMESPENTONREQ".equals(fieldName) ||
					"SITEID".equals(fieldName) ||
					"TEMPLATEID".equals(fieldName) ||
					"SLAID".equals(fieldName)||
					"DEPTID".equals(fieldName) ||
					"SERVICE".equals(fieldName))
			  	{
			    tableName.append("WorkOrder");
			    // To find Serviceid in WorkOrder Table 
			    if("SERVICE".equals(fieldName))
			    {   
			    	columnName.append("SERVICEID");}
			    	else{
			        columnName.append(fieldName);
			    	}
			   }     
    	else if("DESCRIPTION".equals(fieldName))
			{
			    tableName.append("WorkOrderToDescription");
			    columnName.append("FULLDESCRIPTION");
			   }  
    	else if("CATEGORYID".equals(fieldName) ||
					"SUBCATEGORYID".equals(fieldName) ||
					"ITEMID".equals(fieldName) ||
					"PRIORITYID".equals(fieldName) ||
					"LEVELID".equals(fieldName) ||
					"STATUSID".equals(fieldName) ||
					"REQUESTTYPEID".equals(fieldName) ||
					"IMPACTDETAILS".equals(fieldName) ||
					"IMPACTID".equals(fieldName) ||
					"URGENCYID".equals(fieldName) || 
					"CLOSURECODEID".equals(fieldName) ||
					"CLOSURECOMMENTS".equals(fieldName)|| "LAST_TECH_UPDATE".equals(fieldName))
			   {
			    tableName.append("WorkOrderStates");
			    columnName.append(fieldName);
			   }     
    	else if("EMAILCC".equals(fieldName))
			{
			    tableName.append("WorkOrderStates");
			    columnName.append("EMAIL_CC");
			   }  
    	else if("EDITORID".equals(fieldName))
			{
			    tableName.append("WorkOrderStates");
			    columnName.append("EDITORID");
			   }
    	else
    	{
    		// The *DATE ids used by getWOExtraFields in edit mode map onto the matching *TIME
    		// columns of WorkOrder.
    		if("CREATEDDATE".equals(fieldName))
			{
			    tableName.append("WorkOrder");
			    columnName.append("CREATEDTIME");
			   }
    		else if("DUEBYDATE".equals(fieldName))
			{
			    tableName.append("WorkOrder");
			    columnName.append("DUEBYTIME");
			   }
    		else if("FR_DUETIME".equals(fieldName))
			{
			    tableName.append("WorkOrder");
			    columnName.append("FR_DUETIME");
			}
    		else if("RESOLVEDDATE".equals(fieldName))
    		{
    		    tableName.append("WorkOrder");
    		    columnName.append("RESOLVEDTIME");
    		}
    		else if("COMPLETEDDATE".equals(fieldName))
			{
			    tableName.append("WorkOrder");
			    columnName.append("COMPLETEDTIME");
			}
    		else if("RESPONDEDDATE".equals(fieldName))
			{
			    tableName.append("WorkOrder");
			    columnName.append("RESPONDEDTIME");
			}
    		else
    		{
    			logger.log(java.util.logging.Level.WARNING,"No column found for  Field "+ fieldName);
    		}
    		
    	 }
    }
   
   /**
    * Keys are bean property names. Null or empty values are skipped, so the form keeps its current
    * value for them.
    */
   public void setWorkorderFormValues(WorkOrderForm woForm,HashMap fieldValues) throws Exception{
		logger.log(Level.FINE,"In setWorkorderFormValues "+fieldValues);
		for(Iterator fvIter = fieldValues.keySet().iterator(); fvIter.hasNext();)  {
			String beanName = (String)fvIter.next();
			String value = fieldValues.get(beanName)!=null?fieldValues.get(beanName).toString() : "";
	
		  Method method = null;
		  if(!"".equals(value)) {
				try{
					String methodName = getSetter(beanName);
					// The setter must take exactly one String parameter.
					method = woForm.getClass().getMethod(methodName, "String".getClass());
					method.invoke(woForm, value);
					logger.log(java.util.logging.Level.FINE, "invoked method "+method+" with value "+value);
				}
				catch(Exception ce) {
					logger.log(Level.SEVERE,
					"setWorkorderFormValues >> Unable to set value: "+value+" for Bean Property: "+beanName+" through method "+method+".\n"+ce.getMessage());
			   }
			}
		}
	}
	
	public void setWorkorderFormValues(WorkOrderForm woForm, ArrayList fields) throws Exception{
		logger.log(Level.FINE,"In setWorkorderFormValues ");
		for(Iterator fdIter = fields.iterator(); fdIter.hasNext();) {
			FieldDetail fd = (FieldDetail)fdIter.next();
			fd.getName();
			String beanName = fd.getFormName();
			String value = fd.getValue()!=null?fd.getValue().toString() : "";
			Method method = null;
			// Fields whose form name is "noProperty" have no bean property and are skipped.
			if(!"".equals(value) && !"noProperty".equals(beanName)) {
				try{
					String methodName = getSetter(beanName);
					method = woForm.getClass().getMethod(methodName, "String".getClass());
					method.invoke(woForm, value);
					logger.log(java.util.logging.Level.FINE, "invoked method "+method+" with value "+value);
				}
				catch(Exception ce) {
					logger.log(Level.SEVERE,
					"setWorkorderFormValues >> Unable to set value: "+value+" for Bean Property: "+beanName+" through method "+method+".\n"+ce.getMessage());
				}
			}
		}
	}
	/**
     * Get the fields set for the template
     * @param reqTemplateName :: template name
     * @return HashSet of fields
     */
    public Set getTemplateFieldSet(String reqTemplateName) throws Exception
    {
        return getTemplateFieldSet(reqTemplateName, (String) null);
    }

    public Set getTemplateFieldSet(String reqTemplateName,String userType) throws Exception
    {
        ArrayList tableNames = new ArrayList(2);
        tableNames.add("Form_Customizer");
        tableNames.add("ColumnAliases");

        // The cache key depends only on the template name. A miss, or a cached object without
        // Form_Customizer rows, reloads the rows for "WorkOrder_<name>" and stores them under that
        // key.
        String cacheName = reqTemplateName.concat("_FCDO");

        Set templateFieldSet=new HashSet();
        String formName="WorkOrder_"+reqTemplateName;
        Criteria crit = new Criteria(Column.getColumn("Form_Customizer","FORM_NAME"), formName, QueryConstants.EQUAL);
        DataObject fcDO = (DataObject)CacheManager.getCacheRepository().getFromCache(cacheName, tableNames, Boolean.TRUE);

        if(fcDO == null || !fcDO.containsTable("Form_Customizer")) {
            fcDO = DataAccessUtil.getInstance().get("Form_Customizer",crit);
            CacheManager.getCacheRepository().addToCache(cacheName, fcDO, tableNames);
        }
        // The criterion still carries the FORM_NAME condition, so the in-memory filter also limits
        // rows to this form. The cached object keeps the unfiltered rows and is shared by every
        // userType.
        crit = crit.and(new Criteria(Column.getColumn("Form_Customizer","INDEX_TECH"),Integer.valueOf(-1),QueryConstants.NOT_EQUAL));
        // The match is exact and case sensitive. A null userType skips the VIEWABLE filter, so it
        // gets the same fields as a technician.
        if("Requester".equals(userType)){//No I18N
            crit = crit.and(new Criteria(Column.getColumn("Form_Customizer","VIEWABLE"),Boolean.TRUE,QueryConstants.EQUAL));
        }
        Iterator fcRows = fcDO.getRows("Form_Customizer",crit);
        while(fcRows.hasNext()){
            Row fcRow = (Row)fcRows.next();
            String fieldName = (String)fcRow.get("FIELD_NAME");//No I18N
            templateFieldSet.add(fieldName);
        }
        logger.log(Level.FINE,"templatefield set for "+userType+" is "+templateFieldSet);
        return templateFieldSet;
    }
    /**
     * A fixed set of lowercase field names, independent of any template.
     */
    public Set getAllTemplateFieldSet() throws Exception{
            Set allFieldSet=new HashSet();
            String[] basefieldList={"status","mode","level","priority","technician","group","category","subcategory","item","requesttype","impact","impactdetails","urgency","service"};
            for (int i=0;i<basefieldList.length;i++){
                    allFieldSet.add(basefieldList[i]);
                }
            return allFieldSet;

    }
	 /**
	  * Names come back in list order, with duplicates kept.
	  */
	 public ArrayList getTemplateFieldList(ArrayList fieldDetails) throws Exception {
		 ArrayList fieldNameList = new ArrayList(25);
		 for(Iterator fdIter = fieldDetails.iterator(); fdIter.hasNext();){
			 FieldDetail fd = (FieldDetail)fdIter.next();
			 fieldNameList.add(fd.getName());
		 }
		 return fieldNameList;
	 }

	public ArrayList getWOFieldDetails(HttpServletRequest request,String woID, String mode) throws Exception {
		boolean isArchiveMode = false;
		return getWOFieldDetails(request, woID, mode, isArchiveMode);
	}
	
	/**
	 * woID must parse as a long. Archive mode reads the template id from Arc_WorkOrder instead of
	 * WorkOrder.
	 */
	public ArrayList getWOFieldDetails(HttpServletRequest request,String woID, String mode, boolean isArchiveMode) throws Exception
	{
		DataObject woDO = null;
		Object templateId = null;
		if(!isArchiveMode) {
		woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(woID));
		templateId = woDO.getFirstValue("WorkOrder", "TEMPLATEID"); 
		}
		else {
			woDO = SDArchiveWOUtil.getInstance().getArchiveWorkOrder(new Long(woID));
			templateId = woDO.getFirstValue("Arc_WorkOrder", "TEMPLATEID");
		}
		
		String userType = HdServiceDeskUtil.getInstance().getUserType();

		// The last argument is always false on this path.
		return getWorkOrderFieldDetails(request,templateId, userType, woID, mode, woDO, isArchiveMode, false);
	}

	/**
	 * Returns the field names of the old template that are absent from the new one. For example,
	 * old {a, b, c} and new {b} give [a, c], in set iteration order.
	 */
	public ArrayList getRemovedTemplateFields(Long oldReqTemplateID, Long newReqTemplateID) throws Exception
	{
		ArrayList unUsedFields = new ArrayList(5);
		String oldReqTemplateName= getTemplateName(oldReqTemplateID);
		String newReqTemplateName= getTemplateName(newReqTemplateID);
		Set oldFieldSet = getTemplateFieldSet(oldReqTemplateName);
		Set newFieldSet = getTemplateFieldSet(newReqTemplateName);
		// The old set is reduced in place. Its remaining entries are the removed fields.
		oldFieldSet.removeAll(newFieldSet);
		Iterator setIter = oldFieldSet.iterator();
		while(setIter.hasNext()){
			unUsedFields.add(setIter.next().toString());
		}
		return unUsedFields;
	}
	
	/**
	 * This method resets the values of removedFields to null in the databases for the given list of workorders Ids. The values of standard and UDF fields, 
	 * multi select UDF fields included, will be reset to null.
	 * @param woIDs
	 * @param fieldNames
	 * @param dobj
	 * @throws Exception
	 */
	public void resetRemovedTemplateFields(Long[] woIDs, ArrayList fieldNames, DataObject dobj) throws Exception {
		resetRemovedTemplateFields(woIDs, fieldNames, dobj, true);
	}
	/**
	 * This method resets the values of removedFields to null in the databases for the given list of workorders Ids. The values of standard fields will be reset to null.
	 * @param woIDs
	 * @param fieldNames
	 * @param dobj
	 * @param resetUDF, if true will also update the UDF and multi UDF table
	 * @throws Exception
	 */
	public void resetRemovedTemplateFields(Long[] woIDs, ArrayList fieldNames, DataObject dobj, boolean resetUDF) throws Exception
	{
		logger.log(Level.INFO, "In resetRemovedTemplateFields for fields "+fieldNames);
		if(fieldNames==null || fieldNames.size() ==0){
			return;
		}
		// Missing tables are only logged, and the reset still goes ahead.
		if(dobj!=null && !( dobj.containsTable("WorkOrder") && dobj.containsTable("WorkOrderStates") && dobj.containsTable("WorkOrder_Fields"))){
			logger.log(Level.WARNING, "resetRemovedTemplateFields >> Data object does not contain all required tables "+dobj); 
		}
		// When dobj is null, the ids in woIDs are changed directly in the database. Otherwise only
		// the rows held in dobj are changed, and woIDs is not used.
		if(fieldNames.contains("group")){
			if(dobj==null){
				// Clearing the group means removing the queue rows themselves, not setting a
				// column to null.
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("WorkOrder_Queue","WORKORDERID"), woIDs, QueryConstants.IN));
			}else{
				Row groupRow = dobj.getRow("WorkOrder_Queue");
				if(groupRow!=null){
					dobj.deleteRow(groupRow);
				}
			}
		}
		if(fieldNames.contains("mode")){
			if(dobj==null){
			Criteria getWOs = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), woIDs, QueryConstants.IN);
			UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrder");
			updateQuery.setCriteria(getWOs);
			updateQuery.setUpdateColumn("MODEID",null);
			ResourcesUtil.getInstance().update(updateQuery);
			}else{
				Row woRow = dobj.getRow("WorkOrder");
				woRow.set("MODEID",null);
				dobj.updateRow(woRow);
			}
		}
		// All standard state fields go into one update, or one row change, on WorkOrderStates.
		if(fieldNames.contains("category")|| fieldNames.contains("subcategory") || fieldNames.contains("item") || fieldNames.contains("priority") ||
				fieldNames.contains("level") || fieldNames.contains("technician") || fieldNames.contains("impact") || fieldNames.contains("impactdetails")
				|| fieldNames.contains("urgency") || fieldNames.contains("requesttype"))
		{
			if(dobj==null){
			Criteria getWOs = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"), woIDs, QueryConstants.IN);
			UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrderStates");
			updateQuery.setCriteria(getWOs);
			if(fieldNames.contains("category")){
			updateQuery.setUpdateColumn("CATEGORYID",null);
			}
			if(fieldNames.contains("subcategory")){
				updateQuery.setUpdateColumn("SUBCATEGORYID",null);
			}
			if(fieldNames.contains("item")){
				updateQuery.setUpdateColumn("ITEMID",null);
			}
			if(fieldNames.contains("priority")){
				updateQuery.setUpdateColumn("PRIORITYID",null);
			}
			if(fieldNames.contains("level")){
				updateQuery.setUpdateColumn("LEVELID",null);
			}
			if(fieldNames.contains("technician")){
				updateQuery.setUpdateColumn("OWNERID",null);
			}
			if(fieldNames.contains("impact")){
				updateQuery.setUpdateColumn("IMPACTID",null);
			}
			if(fieldNames.contains("impactdetails")){
				updateQuery.setUpdateColumn("IMPACTDETAILS",null);
			}
			if(fieldNames.contains("urgency")){
				updateQuery.setUpdateColumn("URGENCYID",null);
			}
			if(fieldNames.contains("requesttype")){
				updateQuery.setUpdateColumn("REQUESTTYPEID",null);
			}
			
			logger.log(Level.FINE, "resetRemovedTemplateFields >> update query for WORKORDERSTATES "+updateQuery);
			DataAccessUtil.getInstance().update(updateQuery);
			}else{
				Row wosRow = dobj.getRow("WorkOrderStates");
				if(fieldNames.contains("category")){
					wosRow.set("CATEGORYID", null);
				}
				if(fieldNames.contains("subcategory")){
					wosRow.set("SUBCATEGORYID", null);
				}
				if(fieldNames.contains("item")){
					wosRow.set("ITEMID", null);
				}
				if(fieldNames.contains("priority")){
					wosRow.set("PRIORITYID", null);
				}
				if(fieldNames.contains("level")){
					wosRow.set("LEVELID", null);
				}
				if(fieldNames.contains("technician")){
					wosRow.set("OWNERID", null);
				}
				if(fieldNames.contains("impact")){
					wosRow.set("IMPACTID", null);
				}
				if(fieldNames.contains("impactdetails")){
					wosRow.set("IMPACTDETAILS", null);
				}
				if(fieldNames.contains("urgency")){
					wosRow.set("URGENCYID", null);
				}
				if(fieldNames.contains("requesttype")){
					wosRow.set("REQUESTTYPEID", null);
				}

				logger.log(Level.FINE, "resetRemovedTemplateFields >> updated row for WORKORDERSTATES "+wosRow);
				dobj.updateRow(wosRow);
			}
		}
		// Passing false leaves the WorkOrder_Fields and WorkOrder_Multi_Fields values untouched.
		if(resetUDF){
			resetUDFFields(woIDs, fieldNames, dobj);
		}
	}
	
	protected void resetUDFFields(Long[] woIDs, ArrayList fieldNames, DataObject dobj) throws Exception
	{
		logger.log(Level.FINE, "in resetUDFFields for fields : "+fieldNames);
		 // The alias keys are lowercased, so field names must be lowercase to match a UDF.
		 Map udfMap = WorkOrderUtil.getInstance().getUDFAliasesMap(true);
		 udfMap = getUdfInLowerCase(udfMap);
		 Iterator fnIter = fieldNames.iterator();
		 if(dobj==null){
			 Criteria getWOs = new Criteria(Column.getColumn("WorkOrder_Fields","WORKORDERID"), woIDs, QueryConstants.IN);
			 UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrder_Fields");
			 updateQuery.setCriteria(getWOs);
			 
			 Criteria getWOMFields = new Criteria(Column.getColumn("WorkOrder_Multi_Fields","WORKORDERID"), woIDs, QueryConstants.IN);
			 UpdateQuery updateMultiQuery = new UpdateQueryImpl("WorkOrder_Multi_Fields");
			 updateMultiQuery.setCriteria(getWOMFields);
			 boolean found = false;
			 boolean foundMultiFields = false;
			 while(fnIter.hasNext()){
				 String aliasName = (String) fnIter.next();
				 String colName = (String)udfMap.get(aliasName);
				 String tableName = WorkOrderUtil.getInstance().getIncidentUDFTableName(colName);
				 // Names that are not UDF aliases are skipped. Each column goes to the update for
				 // the table it belongs to.
				 if(colName!=null){
					 if(tableName.equals("WorkOrder_Fields"))
					 {
						 updateQuery.setUpdateColumn(colName, null);
						 found = true;
					 }else if(tableName.equals("WorkOrder_Multi_Fields")){
						 updateMultiQuery.setUpdateColumn(colName, null);
						 foundMultiFields = true;
					 }
				 }
			 }
	         // Each update runs only if at least one column was set on it, so an update with no
	         // columns is never sent.
	         if(found){
	        	 logger.log(Level.FINE, "resetUDFFields >> update query for WORKORDER_FIELDS "+updateQuery);
	        	 ResourcesUtil.getInstance().update(updateQuery);
	         }
	         if(foundMultiFields){
	        	 logger.log(Level.FINE, "resetUDFFields >> update query for WORKORDER_MULTI_FIELDS "+updateQuery);
	        	 ResourcesUtil.getInstance().update(updateMultiQuery);
	         }
		 }else{
			 Row wofRow = dobj.getRow("WorkOrder_Fields");
			 Row woMultiRow = dobj.getRow("WorkOrder_Multi_Fields");
			 // If neither UDF row is in dobj, nothing is changed.
			 if(wofRow!=null || woMultiRow!=null){
				 while(fnIter.hasNext()){
					 String aliasName = (String) fnIter.next();
					 String colName = (String)udfMap.get(aliasName);
					 String tableName = WorkOrderUtil.getInstance().getIncidentUDFTableName(colName);
					 if(colName!=null){
						 if(tableName.equals("WorkOrder_Fields") && wofRow!=null)
						 {
							 logger.log(Level.FINE,"setting WorkOrder_Fields."+colName+" to null");
							 wofRow.set(colName, null);
						 }else if(tableName.equals("WorkOrder_Multi_Fields") && woMultiRow!=null){
							 woMultiRow.set(colName, null);
						 }
					 }
				 }
				 if(wofRow!=null){
					 logger.log(Level.FINE, "resetUDFFields >> updated row for WORKORDER_FIELDS "+wofRow);
					 dobj.updateRow(wofRow);
				 }
				 if(woMultiRow!=null){
					 dobj.updateRow(woMultiRow);
				 }
			 }
		 }
	}
	// Resets the removed fields in batches of 100 work orders; fetches the next lot while the fetched count is a multiple of 100
	public void batchResetRemovedFields(String templateID, ArrayList removedFields) throws Exception{
		logger.log(Level.FINE, "in batchResetRemovedFields >>>  removedFields : "+removedFields);
		ArrayList<Long> woIDs = getWoidsToChange(templateID, removedFields);
		
		ArrayList<Long> processList = new ArrayList<Long>(101);
		int cnt = 0;
		int size = woIDs.size();
		int loops = 0;
		long t1 = System.currentTimeMillis();
		logger.log(Level.INFO, "batchResetRemovedFields >> fetched "+size+" items ");
		// An empty first fetch skips the loop entirely and nothing is reset.
		while(size>0){
			// The cursor runs over the whole current lot. It is set back to 0 only when a new lot
			// is fetched.
			for(; cnt< size; cnt++){
				Long woID = woIDs.get(cnt);
				processList.add(woID);
				// Ids are flushed in groups of exactly 100. Any remainder waits in processList
				// until the final branch below.
				if(processList.size()==100){
					logger.log(Level.FINE, "processList size is "+processList.size()+" processList first is "+processList.get(0));
					long t2 = System.currentTimeMillis();
					resetRemovedTemplateFields(processList.toArray(new Long[0]), removedFields, null);
					logger.log(Level.FINE, "resetRemovedTemplateFields took "+(System.currentTimeMillis()-t2));
					processList.clear();
					loops++;
				}
			}
			// Re-querying from offset 0 only moves forward because the work orders just reset
			// should no longer match the fetch criteria. A full lot is taken to mean more may
			// remain. With 50000 ids, 500 batches run and the query repeats. With 300 ids it also
			// repeats, and the loop ends when a fetch returns zero ids, a count that is not a
			// multiple of 100 or an id already processed.
			if(size % 100 ==0){
				logger.log(Level.FINE, "batchResetRemovedFields :: get next lot of data");
				Long lastProcessed = woIDs.get(size - 1);
				woIDs = getWoidsToChange(templateID, removedFields);
				size = woIDs.size();
				logger.log(Level.INFO, "batchResetRemovedFields >> fetched "+size+" items ");
				cnt = 0;
				if(woIDs.contains(lastProcessed)){
					logger.log(Level.INFO, "batchResetRemovedFields >> Exiting. Fetched ids are unchanged");
					break;
				}
				
			}else{
				logger.log(Level.FINE, "batchResetRemovedFields >> not divisible by 100");
				if(processList.size()>0){
				resetRemovedTemplateFields(processList.toArray(new Long[0]), removedFields, null);
				}
				logger.log(Level.INFO, "batchResetRemovedFields >> Exiting. All data processed");
				break;
			}
		}
		logger.log(Level.INFO, "batchResetRemovedFields took "+(System.currentTimeMillis()-t1)+" in "+loops+" loops");
		logger.log(Level.FINE, "batchResetRemovedFields >> processList last batch size is "+processList.size());
		woIDs = null;
	}
	
	private ArrayList<Long> getWoidsToChange(String templateID, ArrayList removedFields) throws Exception{
		logger.log(Level.FINE, "in getWoidsToChange");
		long t1 = System.currentTimeMillis();
		int FETCH_SIZE = 50000;
		SelectQuery woSql = getOptimizedFetchListquery(templateID, removedFields);
		// The range always starts at 0, so every call reads from the top of the current matching
		// set.
		Range range = new Range(0, FETCH_SIZE);
		woSql.setRange(range);
		CVTableModel mdl = HdAdminSelectQueryUtil.getInstance().getCVModel(woSql);
		long t4 = System.currentTimeMillis();
		long totalCnt = mdl.getTotalRecordsCount();
		boolean allFetched = false;
		int loop = 0;
		ArrayList<Long> woIDs = new ArrayList<Long>(new Integer(FETCH_SIZE));
		
		int cnt = 0;
		logger.log(Level.FINE, "range is "+range);
		long t2 = System.currentTimeMillis();
		// At most FETCH_SIZE ids are read from the first page. The first null id ends the list
		// early.
		for(; cnt< FETCH_SIZE ; cnt++){
			Long id = (Long)mdl.getValueAt(cnt, 0);
			if(id==null){
				logger.log(Level.INFO, "id is null breaking loop at "+cnt);
				break;
			}
			woIDs.add(id);
		}
		logger.log(Level.INFO, "added "+(loop*FETCH_SIZE+cnt)+" wo till now to list in "+(System.currentTimeMillis()-t2)+" ms");
		allFetched = loop*FETCH_SIZE+cnt >= totalCnt;
		 logger.log(Level.FINE, "time taken set list of length :"+(loop*FETCH_SIZE+cnt)+" time: "+(System.currentTimeMillis()-t1));
		 logger.log(Level.FINE, "first data set fetched in "+(t4-t1)+" ms");
		logger.log(Level.FINE, " all data fetched in "+loop+" loops. ");
		logger.log(Level.INFO, " woids to change "+woIDs.size());
		return woIDs;
	}
	
	// switch between join for 1 removed field vs several
	private SelectQuery getOptimizedFetchListquery(String templateID, ArrayList removedFields) throws Exception{
		SelectQuery woSql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		woSql.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
		Criteria crit = null;
		Join joinWos = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN );
		// join for 1 removed field
		Join joinWOQ_inner = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN );
		// join for several removed fields
		Join joinWOQ_left = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN );
		
		// With one removed field, only the single matching branch sets a criterion.
		if(removedFields.size()==1){
			if(removedFields.contains("category")|| removedFields.contains("subcategory") || removedFields.contains("item") || removedFields.contains("priority") 
					|| removedFields.contains("level") || removedFields.contains("technician") || removedFields.contains("impact") 
					|| removedFields.contains("impactdetails") || removedFields.contains("urgency") || removedFields.contains("requesttype"))
				{
				woSql.addJoin(joinWos);
				String colName = null;
				
				if(removedFields.contains("category")){
					colName = "CATEGORYID";
				}
				if(removedFields.contains("subcategory")){
					colName = "SUBCATEGORYID";
				}
				if(removedFields.contains("item")){
					colName = "ITEMID";
				}
				if(removedFields.contains("priority")){
					colName = "PRIORITYID";
				}
				if(removedFields.contains("level")){
					colName = "LEVELID";
				}
				if(removedFields.contains("technician")){
					colName = "OWNERID";
				}
				if(removedFields.contains("impact")){
					colName = "IMPACTID";
				}
				if(removedFields.contains("impactdetails")){
					colName = "IMPACTDETAILS";
				}
				if(removedFields.contains("urgency")){
					colName = "URGENCYID";
				}
				if(removedFields.contains("requesttype")){
					colName = "REQUESTTYPEID";
				}
				crit = new Criteria(Column.getColumn("WorkOrderStates", colName), null, QueryConstants.NOT_EQUAL);
				}else if(removedFields.contains("mode")){
					crit = new Criteria(Column.getColumn("WorkOrder","MODEID"), null, QueryConstants.NOT_EQUAL);
				}else if(removedFields.contains("group")){
					woSql.addJoin(joinWOQ_inner);
				}
		}else
		{
			// several removed fields, standard and UDF
			woSql.addJoin(joinWos);
			if(removedFields.contains("group"))
			{
				// The left join keeps work orders that have no queue row, so the other criteria
				// can still match them.
				woSql.addJoin(joinWOQ_left);
				if(crit==null){
					crit = new Criteria(Column.getColumn("WorkOrder_Queue","QUEUEID"), null, QueryConstants.NOT_EQUAL);
				}else{
					crit = crit.or(Column.getColumn("WorkOrder_Queue","QUEUEID"), null, QueryConstants.NOT_EQUAL);
				}
			}
			if(removedFields.contains("mode")){
				if(crit==null){
					crit = new Criteria(Column.getColumn("WorkOrder","MODEID"), null, QueryConstants.NOT_EQUAL);
				}else{
					crit = crit.or(Column.getColumn("WorkOrder","MODEID"), null, QueryConstants.NOT_EQUAL);
				}
			}
			Iterator iter = removedFields.iterator();
			while(iter.hasNext()){
				String fldName = (String)iter.next();
				// An unrecognised name, such as a UDF alias, keeps the empty column name and adds
				// no criterion. UDF aliases are handled in addUDFQuerytoFetchList.
				String colName = "";
				if(fldName.equals("category")){
					colName = "CATEGORYID";
				}
				if(fldName.equals("subcategory")){
					colName = "SUBCATEGORYID";
				}
				if(fldName.equals("item")){
					colName = "ITEMID";
				}
				if(fldName.equals("priority")){
					colName = "PRIORITYID";
				}
				if(fldName.equals("level")){
					colName = "LEVELID";
				}
				if(fldName.equals("technician")){
					colName = "OWNERID";
				}
				if(fldName.equals("impact")){
					colName = "IMPACTID";
				}
				if(fldName.equals("impactdetails")){
					colName = "IMPACTDETAILS";
				}
				if(fldName.equals("urgency")){
					colName = "URGENCYID";
				}
				if(fldName.equals("requesttype")){
					colName = "REQUESTTYPEID";
				}
				logger.log(Level.FINE,"getOptimizedFetchListquery >> fldName : "+fldName+" colName : "+colName);
				if(!colName.equals("")){
					if(crit==null){
					crit = new Criteria(Column.getColumn("WorkOrderStates", colName), null, QueryConstants.NOT_EQUAL);
					}else{
						crit = crit.or(Column.getColumn("WorkOrderStates", colName), null, QueryConstants.NOT_EQUAL);
					}
				}
			}
		}
		// This also runs for standard fields. In the single-field case it still adds the inner
		// WorkOrder_Fields join even when no UDF column matches.
		crit = addUDFQuerytoFetchList(removedFields, woSql, crit);
		// templateID must parse as a long, or Long.valueOf throws. When no field adds a criterion,
		// only the template filter applies.
		Criteria finalCrit = new Criteria(Column.getColumn("WorkOrder", "TEMPLATEID"), Long.valueOf(templateID), QueryConstants.EQUAL);
		if(crit!=null){
			logger.log(Level.FINE, "1112224344 criteria is "+crit);
		finalCrit = finalCrit.and(crit);
		}
		woSql.setCriteria(finalCrit);
		// The generated SQL is used only for logging.
		String query = RelationalAPI.getInstance().getSelectSQL(woSql);
		logger.log(Level.FINE, "optimized select obj " +woSql); 
		logger.log(Level.FINE, "getOptimizedFetchListquery >> optimized select query "+query);
		return woSql;
	}
	/**
	 * Only the keys are lowercased, and the values are kept. Aliases that differ only in case
	 * collapse into one entry, and the surviving value depends on HashMap iteration order.
	 */
	private Map getUdfInLowerCase(Map udfMap) {
		Map newMap = new HashMap();
		Set keySet = udfMap.keySet();
		Iterator iter = keySet.iterator();
		while(iter.hasNext()){
			String key = (String)iter.next();
			Object value = udfMap.get(key);
			key = key.toLowerCase();
			newMap.put(key, value);
		}
		return newMap;
	}
	
	
	protected Criteria addUDFQuerytoFetchList(ArrayList removedFields, SelectQuery woSql,
			Criteria crit) throws Exception {
		Join joinWOF_inner = new Join("WorkOrder", "WorkOrder_Fields", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN );
		Join joinWOF_left = new Join("WorkOrder", "WorkOrder_Fields", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN );
		// one removed field uses the inner join, several use the left join
		Map udfMap = WorkOrderUtil.getInstance().getUDFAliasesMap(true);
		udfMap = getUdfInLowerCase(udfMap);

		 // A single removed field gets the inner join. Several get the left join, so work orders
		 // without a WorkOrder_Fields row are not dropped.
		 if(removedFields.size()==1){
			 woSql.addJoin(joinWOF_inner);
			 String aliasName = (String)removedFields.get(0);
			 String colName = (String)udfMap.get(aliasName);
			 // A name that is not a UDF alias adds no criterion, and crit is returned unchanged.
			 if(colName!=null){
			 if(crit==null){
		        	 crit = new Criteria(Column.getColumn("WorkOrder_Fields",colName), null, QueryConstants.NOT_EQUAL);
		         }else{
		        	 Criteria crit1 = new Criteria(Column.getColumn("WorkOrder_Fields",colName), null, QueryConstants.NOT_EQUAL);
		        	 crit = crit.or(crit1);
		         }
			 }
		 }else{
		 woSql.addJoin(joinWOF_left);
	        Iterator fnIter = removedFields.iterator();
	        while(fnIter.hasNext()){
	        	String aliasName = (String) fnIter.next();
	        	String colName = (String)udfMap.get(aliasName);
	        	if(colName!=null){
	        		if(crit==null){
	        	crit = new Criteria(Column.getColumn("WorkOrder_Fields",colName), null, QueryConstants.NOT_EQUAL);
	        		}else{
	        			crit = crit.or(Column.getColumn("WorkOrder_Fields",colName), null, QueryConstants.NOT_EQUAL);
	        		}
	        	}
	        }
		 	}
		 
		 logger.log(Level.FINE,"addUDFQuerytoFetchList >> criteria is "+crit);
		 logger.log(Level.FINE,"addUDFQuerytoFetchList >> SQL is "+woSql);
		return crit;
	}
    
    public ArrayList getWOBulkEditFields() throws Exception {
        return this.getWOBulkEditFields(null);
    }
    
    /**
     * This builds the bulk-edit field list. Title, description, resolution, requester details and
     * email CC are left out, base fields are sorted by their index in baseFLId, and UDF fields are
     * appended.
     */
    public ArrayList getWOBulkEditFields(final HttpServletRequest request) throws Exception {
        final ArrayList fields = this.getDefaultFields();
        String[] baseFLId = null;
        WOTemplateUtil.sdAuthUtil.isUserPermitted(request, "AssigningTechnician");
        // The array order fixes each field's position. STATUSID is always 1. SITEID is included
        // only when at least one site exists, and SERVICE only with sites or the Assets module.
        if (HdServiceDeskUtil.getInstance().getAllSite().size() > 0) {
            baseFLId = new String[] { "REQUESTTYPEID", "STATUSID", "IMPACTID", "IMPACTDETAILS", "URGENCYID", "MODEID", "PRIORITYID", "LEVELID", "CATEGORYID", "SITEID", "SUBCATEGORYID", "GROUPID", "ITEMID", "TECHNICIANID", "SERVICE" };
        }
        else if (HdServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            baseFLId = new String[] { "REQUESTTYPEID", "STATUSID", "IMPACTID", "IMPACTDETAILS", "URGENCYID", "MODEID", "PRIORITYID", "LEVELID", "CATEGORYID", "GROUPID", "SUBCATEGORYID", "TECHNICIANID", "ITEMID", "SERVICE" };
        }
        else {
            baseFLId = new String[] { "REQUESTTYPEID", "STATUSID", "IMPACTID", "IMPACTDETAILS", "URGENCYID", "MODEID", "PRIORITYID", "LEVELID", "CATEGORYID", "GROUPID", "SUBCATEGORYID", "TECHNICIANID", "ITEMID" };
        }
        final HashMap hash = new HashMap();
        for (int i = 0; i < baseFLId.length; ++i) {
            hash.put(baseFLId[i], i);
        }
        // Removals go to a copy so the iterator over fields stays valid.
        final ArrayList posFields = (ArrayList)fields.clone();
        final Iterator fdIter = fields.iterator();
        int strLength = baseFLId.length;
        while (fdIter.hasNext()) {
            final FieldDetail fd = (FieldDetail)fdIter.next();
            if (fd.getName().equals("STATUSID")) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinitionFGA(request)));
            }
            final String fieldName = fd.getName();
            if (!"TITLE".equals(fieldName) && !"DESCRIPTION".equals(fieldName) && !"RESOLUTION".equals(fieldName) && !"REQUESTERDETAILS".equals(fieldName) && !"EMAILCC".equals(fieldName)) {
                // A field absent from baseFLId gets a null position here.
                fd.setPosition((Integer)hash.get(fieldName));
            }
            else {
                posFields.remove(fd);
            }
            // SERVICE is dropped without the Assets module even when the site branch listed it.
            if ("SERVICE".equals(fieldName) && !HdServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                posFields.remove(fd);
            }
            if (fd.getName().equals("SITEID")) {
                final Map sites = WorkOrderUtil.getInstance().siteDefinition();
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(sites));
            }
            ServiceDeskUtil.getInstance();
            // Allowed values are added for TECHNICIANID always, and for GROUPID only without an
            // MSP license.
            if ((ServiceDeskUtil.isMSPLicense() && fd.getName().equals("GROUPID")) || (!fd.getName().equals("TECHNICIANID") && !fd.getName().equals("GROUPID"))) {
                continue;
            }
            this.addSGTAllowedValuesForFeildDetails(fd);
        }
        Collections.sort(posFields, FieldDetail.FIELD_POSITION_ASC);
        final ArrayList fields2 = this.getUDFFields();
        final ArrayList posFields2 = (ArrayList)fields2.clone();
        final Iterator fdIter2 = fields2.iterator();
        while (fdIter2.hasNext()) {
            final FieldDetail fd2 = (FieldDetail)fdIter2.next();
            // UDF positions continue after the base list. With 15 base ids the first UDF gets 16.
            ++strLength;
            fd2.setPosition(strLength);
        }
        // UDFs are ordered by field type, not by the positions just given, and always follow the
        // base fields.
        Collections.sort(posFields2, FieldDetail.UDF_FIELD_TYPE_ASC);
        posFields.addAll(posFields2);
        return posFields;
    }
    
    public Boolean templateColRenderable(final String templateID, final String fieldName) throws Exception {
        final String userType = HdServiceDeskUtil.getInstance().getUserType();
        return this.templateColRenderable(templateID, fieldName, userType);
    }
    
    /**
     * A field that is neither in the template field set nor a UDF is always renderable. UDF names
     * are mapped through the alias map before the lowercase lookup. templateID must parse as a
     * long, or new Long throws before any check.
     */
    public Boolean templateColRenderable(final String templateID, String fieldName, final String userType) throws Exception {
        final Set allFieldSet = this.getAllTemplateFieldSet();
        final String templateName = this.getTemplateName(new Long(templateID));
        final Set templateFieldSet = this.getTemplateFieldSet(templateName, userType);
        if (!allFieldSet.contains(fieldName.toLowerCase()) && fieldName.indexOf("UDF") < 0) {
            return true;
        }
        if (fieldName.indexOf("UDF") >= 0) {
            fieldName = WorkOrderUtil.getInstance().getUDFAliasesMap(false).get(fieldName).toString();
        }
        fieldName = fieldName.toLowerCase();
        return templateFieldSet.contains(fieldName);
    }
    
    protected void createTemplate(final DataObject rtDO, final RequestTemplateForm form) throws Exception {
        final String templateName = form.getTemplateName();
        final String comment = form.getTempComments();
        // CREATEDBY stays null when the form carries no creator.
        final Long createdByID = (form.getCreatedByID() != null) ? new Long(form.getCreatedByID()) : null;
        final Boolean showToRequester = form.getShowToRequester();
        final long tempCreatedTime = System.currentTimeMillis();
        WOTemplateUtil.logger.log(Level.INFO, "in addRequestTemplate\n templateName: " + templateName + "\n showToRequester: " + showToRequester);
        final Row rtlist = new Row("RequestTemplate_List");
        rtlist.set("TEMPLATENAME", templateName);
        rtlist.set("COMMENTS", comment);
        rtlist.set("CREATEDBY", createdByID);
        rtlist.set("CREATEDTIME", (Object)tempCreatedTime);
        rtlist.set("SHOWTOREQUESTER", showToRequester);
        // HAS_USER_GROUP is set only when user groups were selected; otherwise the row leaves it
        // unset.
        if (form.getSelectedUserGroupsId() != null) {
            rtlist.set("HAS_USER_GROUP", (Object)true);
        }
        rtDO.addRow(rtlist);
        WOTemplateUtil.logger.log(Level.FINE, "createTemplate >> rtDO is " + rtDO);
    }
    
    /**
     * This adds one Form_Customizer row per field under form "WorkOrder_<template name>". The
     * RequestTemplate_List row must already be in rtDO, because its name and TEMPLATEID are read
     * from it.
     */
    protected void setTemplateConfiguration(final DataObject rtDO, final ArrayList fieldList) throws Exception {
        WOTemplateUtil.logger.log(Level.FINE, "no of fields : {0}", fieldList.size());
        final Row rtlist = rtDO.getRow("RequestTemplate_List");
        final String templateName = (String)rtlist.get("TEMPLATENAME");
        final Long parentService = (Long)rtlist.get("PARENT_SERVICE");
        final Row rtfield = new Row("RequestTemplate_Fields");
        rtfield.set("TEMPLATEID", rtlist.get("TEMPLATEID"));
        if (parentService != null && parentService != 0L) {
            rtfield.set("SERVICEID", parentService);
        }
        final Iterator fields = fieldList.iterator();
        while (fields.hasNext()) {
            final FieldDetail fd = (FieldDetail)fields.next();
            this.setRTF4FieldDetail(rtfield, fd);
            final String formName = "WorkOrder_".concat(templateName);
            try {
                String fieldName = null;
                if (fd.getIsUDF()) {
                    fieldName = fd.getDisplayName().toLowerCase();
                }
                else {
                    fieldName = fd.getName().toLowerCase();
                }
                // The name is cut at the first "id", so "statusid" becomes "status" and
                // "requesttypeid" becomes "requesttype". UDF names keep their display name as is.
                final int idx = fieldName.indexOf("id");
                if (idx >= 0 && !fd.getIsUDF()) {
                    fieldName = fieldName.substring(0, idx);
                }
                final Row fcRow = new Row("Form_Customizer");
                fcRow.set("FORM_NAME", formName);
                fcRow.set("FIELD_NAME", fieldName);
                fcRow.set("MANDATORY", (Object)fd.getMandatory());
                fcRow.set("EDIT", (Object)fd.getEditable());
                fcRow.set("VIEWABLE", (Object)fd.getViewable());
                fcRow.set("INDEX_TECH", (Object)fd.getPosition());
                // INDEX_REQ is set only for editable fields, so read-only fields get no requester
                // position.
                if (fd.getEditable()) {
                    fcRow.set("INDEX_REQ", (Object)fd.getPosition());
                }
                if (fd.getIsUDF()) {
                    if (fd.getName().indexOf("CHAR") >= 0) {
                        fcRow.set("DEFAULT_VALUE", (String)fd.getValue());
                    }
                    else if (fd.getName().indexOf("DATE") >= 0) {
                        // Empty, null or literal "null" date values store no default. Others are
                        // stored as the millisecond value from DateTime.dateInLong, as text.
                        if (fd.getValue() != null && !fd.getValue().toString().equals("null") && !fd.getValue().equals("")) {
                            final Long dateLong = new Long(DateTime.dateInLong(fd.getValue().toString()));
                            WOTemplateUtil.logger.log(Level.FINE, new StringBuilder().append("[").append(fd.getName()).append(":").append(":").append(fd.getValue()).append(":").append(dateLong).append("]").toString());
                            fcRow.set("DEFAULT_VALUE", dateLong.toString());
                        }
                    }
                    else if (fd.getValue() != null && !fd.getValue().toString().equals("null") && !fd.getValue().equals("")) {
                        fcRow.set("DEFAULT_VALUE", fd.getValue().toString());
                    }
                }
                rtDO.addRow(fcRow);
            }
            catch (final Exception fe) {
                WOTemplateUtil.logger.log(Level.SEVERE, "Exception orrurred while setting constraints for field " + fd.getName() + " in form " + formName, fe);
                // Rethrowing aborts the whole configuration on one bad field, so the shared
                // RequestTemplate_Fields row is never added.
                throw fe;
            }
        }
        // One RequestTemplate_Fields row collects every field through setRTF4FieldDetail and is
        // added once, after all Form_Customizer rows.
        rtDO.addRow(rtfield);
        WOTemplateUtil.logger.log(Level.FINE, "setTemplateConfiguration >> operations are " + rtDO.getOperations());
    }
    
    /**
     * Fields with null or negative positions are always dropped. The other filters and display
     * values apply only in "view" mode.
     */
    private ArrayList getRequiredFieldsForArcWO(final ArrayList fields, final String mode) throws Exception {
        final ArrayList posFields = (ArrayList)fields.clone();
        final Iterator fdIter = fields.iterator();
        String displayVal = null;
        String status = null;
        // status carries over between iterations and is only set when STATUSID is reached, so
        // STATUSID must come before TIMESPENTONREQ, COMPLETEDTIME and the closure fields in the
        // list. If it comes later, status is still null when they are tested and they are removed.
        while (fdIter.hasNext()) {
            final FieldDetail fd = (FieldDetail)fdIter.next();
            final Integer pos = fd.getPosition();
            if (pos == null || pos < 0) {
                posFields.remove(fd);
            }
            final String fieldName = fd.getName();
            if ("view".equals(mode)) {
                if (!"TITLE".equals(fieldName) && !"DESCRIPTION".equals(fieldName) && !"REQUESTERDETAILS".equals(fieldName)) {
                    if ("CREATEDBYID".equals(fieldName) || "TECHNICIANID".equals(fieldName) || "OWNERID".equals(fieldName)) {
                        displayVal = HdServiceDeskUtil.getInstance().getUserName((Long)fd.getValue());
                        fd.setDisplayValue(displayVal);
                    }
                    else if ("CLOSURECODEID".equals(fieldName)) {
                        fd.setDisplayValue((String)fd.getValue());
                    }
                    else if ("CLOSURECOMMENTS".equals(fieldName)) {
                        fd.setDisplayValue((String)fd.getValue());
                    }
                    else if ("STATUSID".equals(fieldName)) {
                        status = fd.getDisplayValue();
                    }
                    else if ("TEMPLATEID".equals(fieldName)) {
                        displayVal = this.getTemplateName((Long)fd.getValue());
                        fd.setDisplayValue(displayVal);
                    }
                    else if ("TIMESPENTONREQ".equals(fieldName) && fd.getValue() != null) {
                        fd.setDisplayValue(WorkOrderUtil.getDisplayTime((Long)fd.getValue()));
                    }
                }
                else {
                    posFields.remove(fd);
                }
                // Completed and responded times of null or 0 are hidden as unset.
                if (("COMPLETEDTIME".equals(fieldName) || "RESPONDEDTIME".equals(fieldName)) && (fd.getValue() == null || fd.getValue().equals(new Long("0")))) {
                    posFields.remove(fd);
                }
                if (("TIMESPENTONREQ".equals(fieldName) || "COMPLETEDTIME".equals(fieldName)) && !"Closed".equalsIgnoreCase(status)) {
                    posFields.remove(fd);
                }
                // Closure code and comments stay only when the request is Closed and the user
                // holds ClosingRequest, or when it is Resolved, the user holds ResolvingRequest
                // and aging is enabled.
                if (("CLOSURECODEID".equals(fieldName) || "CLOSURECOMMENTS".equals(fieldName)) && (!"Closed".equalsIgnoreCase(status) || !ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest")) && (!ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest") || !"Resolved".equalsIgnoreCase(status) || !WorkOrderUtil.getInstance().isAgingEnabled())) {
                    posFields.remove(fd);
                }
                if (!"EDITORID".equals(fieldName)) {
                    continue;
                }
                final Long editor = (Long)fd.getValue();
                if (editor == null || "".equals(editor)) {
                    posFields.remove(fd);
                }
                else {
                    final String editorName = HdServiceDeskUtil.getInstance().getUserName(editor);
                    fd.setDisplayValue(editorName);
                }
            }
        }
        return posFields;
    }
    
    /**
     * This returns archived values keyed by form name and also stores them on each FieldDetail. A
     * service id in the thread-local wins. Otherwise a catalog template's parent service selects
     * the service UDF table.
     */
    public HashMap setArcWorkOrderValues(final ArrayList fields, final String woID, final DataObject woPersonality) throws Exception {
        WOTemplateUtil.logger.log(Level.FINE, "woPersonality in setArcWorkOrderValues(...) : {0}", woPersonality);
        WOTemplateUtil.logger.log(Level.FINE, "in setArcWorkOrderValues for woID " + woID + ". Field Size is " + fields.size());
        final HashMap fieldValues = new HashMap(25);
        StringBuffer tableName = null;
        StringBuffer columnName = null;
        Object value = null;
        final Map locals = SDPThreadLocal.get();
        Object serviceId = locals.get("SERVICEID");
        String udfTable = null;
        if (serviceId != null) {
            udfTable = ServiceCatalogUtil.getInstance().getServiceArchiveTable(new Long(serviceId.toString()));
        }
        else {
            final Object templateID = (Long)woPersonality.getValue("Arc_WorkOrder", "TEMPLATEID", (Criteria)null);
            if (templateID != null && ServiceCatalogUtil.getInstance().isCatalogTemplate((Long)templateID)) {
                serviceId = this.getParentService(templateID);
                udfTable = ServiceCatalogUtil.getInstance().getServiceArchiveTable((Long)serviceId);
            }
        }
        final Iterator fdIter = fields.iterator();
        while (fdIter.hasNext()) {
            tableName = new StringBuffer();
            columnName = new StringBuffer();
            final FieldDetail fd = (FieldDetail)fdIter.next();
            final String fieldName = fd.getName();
            if (fd.getIsUDF()) {
                if (fieldName.indexOf("GUDF") >= 0) {
                    tableName.append("Arc_ServiceCatalog_Fields");
                    // The column starts at "GUDF", so "X_GUDF_CHAR1" reads GUDF_CHAR1 from the
                    // catalog field table.
                    columnName.append(fieldName.substring(fieldName.indexOf("GUDF"), fieldName.length()));
                }
                else if (fd.getIsServiceUDF() && udfTable != null) {
                    tableName.append(udfTable);
                    columnName.append(fieldName.substring(fieldName.indexOf("UDF"), fieldName.length()));
                }
                else {
                    // The table is "Arc_" plus the name before "_UDF", and the column starts at
                    // "UDF". For example, "WorkOrder_UDF_CHAR1" reads Arc_WorkOrder.UDF_CHAR1. A
                    // name without "_UDF" makes substring throw, which the per-field catch does
                    // not cover.
                    tableName.append("Arc_" + fieldName.substring(0, fieldName.indexOf("_UDF")));
                    columnName.append(fieldName.substring(fieldName.indexOf("UDF"), fieldName.length()));
                }
            }
            else {
                this.setArcTableColumn(tableName, columnName, fieldName);
            }
            // A failing field is logged and skipped, so its entry is missing from the returned
            // map.
            try {
                value = woPersonality.getValue(tableName.toString(), columnName.toString(), (Criteria)null);
                WOTemplateUtil.logger.log(Level.FINE, "tableName : {0}", tableName);
                WOTemplateUtil.logger.log(Level.FINE, "columnName : {0}", columnName);
                WOTemplateUtil.logger.log(Level.FINE, "value : {0}", value);
                if (columnName.indexOf("LAST_TECH_UPDATE") >= 0) {
                    value = SDUtil.getTimeAsString((Long)value, " ");
                }
                else if (value != null && !fieldName.equals("TIMESPENTONREQ") && (columnName.indexOf("DATE") >= 0 || columnName.indexOf("TIME") >= 0) && !value.equals(new Long("0")) && !value.equals(new Long("-1"))) {
                    final Long date = (Long)value;
                    value = date + "";
                }
                if (fieldName.equals("RESPONDEDTIME")) {
                    String respondedTime = fd.getDisplayName();
                    // The display name may carry an escaped apostrophe, which is restored for
                    // display.
                    if (respondedTime.contains("&#39;")) {
                        respondedTime = respondedTime.replaceAll("&#39;", "'");
                        fd.setDisplayName(respondedTime);
                    }
                }
                if ("CIID".equals(fieldName)) {
                    final StringBuffer ciNames = new StringBuffer();
                    try {
                        if (woPersonality.containsTable("Arc_WorkOrderToCI")) {
                            final Iterator rows = woPersonality.getRows("Arc_WorkOrderToCI");
                            while (rows.hasNext()) {
                                final Row temp = (Row)rows.next();
                                final String ciName = temp.get("CINAME").toString();
                                ciNames.append(ciName);
                                ciNames.append(", ");
                            }
                        }
                        if (woPersonality.containsTable("Arc_WOToDeletedCI")) {
                            final Iterator deletedCIRows = woPersonality.getRows("Arc_WOToDeletedCI");
                            while (deletedCIRows.hasNext()) {
                                final Row deletedCIRow = (Row)deletedCIRows.next();
                                final String ciName = (String)deletedCIRow.get("CINAME");
                                ciNames.append(ciName);
                                ciNames.append(", ");
                            }
                        }
                        // This joins every live and deleted CI name with ", " and drops the
                        // trailing separator, so "A, B, " becomes "A, B". With no rows the
                        // substring end is -2, which throws; the empty catch then leaves value as
                        // the column lookup returned it.
                        value = ciNames.substring(0, ciNames.length() - 2);
                    }
                    catch (final Exception ex) {}
                }
                WOTemplateUtil.logger.log(Level.INFO, "value of " + fd.getName() + " is " + value);
                fd.setValue(value);
                if (value != null) {
                    fd.setDisplayValue(value.toString());
                }
                fieldValues.put(fd.getFormName(), value);
            }
            catch (final Exception se) {
                WOTemplateUtil.logger.log(Level.SEVERE, "setWorkOrderValuesForArc: Exception setting value [" + value + "] for field:" + fieldName + " from table:" + tableName + " and column:" + columnName, se);
            }
        }
        WOTemplateUtil.logger.log(Level.FINE, "setWorkOrderValues >> FieldDetails : {0}", fieldValues);
        return fieldValues;
    }
    
    /**
     * Appends the archive table and column for a standard field to the given buffers. An unknown
     * field leaves both buffers empty and only logs a warning.
     */
    private void setArcTableColumn(final StringBuffer tableName, final StringBuffer columnName, final String fieldName) throws Exception {
        // Group and queue both read QUEUENAME. Technician reads OWNERID.
        if ("GROUPID".equals(fieldName) || "QUEUEID".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append("QUEUENAME");
        }
        else if ("TECHNICIANID".equals(fieldName) || "OWNERID".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append("OWNERID");
        }
        else if ("RESOLUTION".equals(fieldName)) {
            tableName.append("Arc_RequestResolution");
            columnName.append("RESOLUTION");
        }
        else if ("REQUESTERDETAILS".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append("REQUESTERID");
        }
        else if ("TEMPLATEID".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append(fieldName);
        }
        else if ("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || "CREATEDBYID".equals(fieldName) || "CREATEDTIME".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append(fieldName);
        }
        else if ("RESPONDEDTIME".equals(fieldName) || "DUEBYTIME".equals(fieldName) || "RESOLVEDTIME".equals(fieldName) || "COMPLETEDTIME".equals(fieldName) || "TIMESPENTONREQ".equals(fieldName) || "IMPACTDETAILS".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append(fieldName);
        }
        else if ("MODEID".equals(fieldName) || "SITEID".equals(fieldName) || "CATEGORYID".equals(fieldName) || "SUBCATEGORYID".equals(fieldName) || "ITEMID".equals(fieldName) || "LEVELID".equals(fieldName) || "STATUSID".equals(fieldName) || "PRIORITYID".equals(fieldName) || "URGENCYID".equals(fieldName) || "IMPACTID".equals(fieldName) || "SLAID".equals(fieldName) || "DEPTID".equals(fieldName) || "CLOSURECODEID".equals(fieldName) || "CLOSURECOMMENTS".equals(fieldName) || "SERVICEID".equals(fieldName)) {
            // the archive table stores the display name in place of the id
            tableName.append("Arc_WorkOrder");
            // Every "ID" becomes "NAME", so CATEGORYID becomes CATEGORYNAME and SLAID becomes
            // SLANAME.
            final String newColumnName = fieldName.replace("ID", "NAME");
            columnName.append(newColumnName);
        }
        else if ("SERVICE".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append("SERVICENAME");
        }
        else if ("REQUESTERDETAILS".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append("REQUESTERID");
        }
        else if ("REQUESTTYPEID".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append("REQUESTTYPE");
        }
        else if ("FR_DUETIME".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append(fieldName);
        }
        else if ("EMAILCC".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append("EMAIL_CC");
        }
        else if ("EDITORID".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append("EDITORID");
        }
        else if ("LAST_TECH_UPDATE".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append("LAST_TECH_UPDATE");
        }
        else if ("HASPROJECT".equals(fieldName)) {
            tableName.append("Arc_WorkOrder");
            columnName.append("HASPROJECT");
        }
        else {
            WOTemplateUtil.logger.log(Level.WARNING, "No column found for  Field " + fieldName);
        }
    }

	/**
	 * Getting the TemplateID for the WorkOrder of given WOID.
	 * 
	 * @param woID
	 * @return
	 */
	public Long getTemplateForWorkOrder(String woID) {
		try {
			Long templateID = null;
			if (woID == null || woID.equals("")) {
				return null;
			}
			// A non-numeric woID throws NumberFormatException here. It is caught below, and the
			// method returns null just as for an empty ID or unknown work order.
			Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Long.valueOf(Long.parseLong(woID)), QueryConstants.EQUAL);

			DataObject woDO = DataAccessUtil.getInstance().get("WorkOrder", woCrit);
			if (woDO.isEmpty()) {
				return null;
			}
			Row woRow = woDO.getRow("WorkOrder");
			templateID = (Long) woRow.get("TEMPLATEID");
			return templateID;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while fetching templateid for WorkorderID: " + woID + " is", ex);
		}
		return null;
	}

	/**
	 * Getting the Form Customizer Data for given Template Name.
	 * 
	 * @param templateName
	 * @return
	 * @throws Exception
	 */
	public DataObject getCustomizerDataForTemplate(String templateName) throws Exception {
		// The form name is "WorkOrder_" plus the template name. A null name gives
		// "WorkOrder_null".
		Criteria fccr = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), new String(
				"WorkOrder_" + templateName), QueryConstants.EQUAL);

		logger.log(Level.FINE, "crit {0}", fccr);
		DataObject fcDO = DataAccessUtil.getInstance().get("Form_Customizer", fccr);
		return fcDO;
	}

	/**
	 * Checks whether the "Software Install" action is configured for the template.
	 * 
	 * @param templateId
	 * @return
	 * @throws Exception
	 */
	public boolean isSwInstallEnabled(Long templateId) throws Exception {
		boolean isEnabled = false;

		ArrayList tableNames = new ArrayList();
		tableNames.add("TemplateActions");
		// Both action checks share the TEMPLATE_ACTIONS key. The whole TemplateActions table is
		// loaded once and filtered in memory, and it is registered against that table name so the
		// cache is tied to it.
		DataObject daob = (DataObject) CacheUtil.getFromCache("TEMPLATE_ACTIONS");
		if (daob == null) {
			SelectQuery sql = new SelectQueryImpl(new Table("TemplateActions"));
			sql.addSelectColumn(Column.getColumn("TemplateActions", "*"));
			daob = DataAccessUtil.getInstance().get(sql);
			CacheUtil.addToCache("TEMPLATE_ACTIONS", daob, tableNames);
		}

		Criteria installCrit = new Criteria(Column.getColumn("TemplateActions", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
		installCrit = installCrit.and(new Criteria(Column.getColumn("TemplateActions", "ACTIONNAME"),
				"Software Install", QueryConstants.EQUAL));
		Row installRow = daob.getRow("TemplateActions", installCrit);
		if (installRow != null) {
			isEnabled = true;
		}
		return isEnabled;
	}

	/**
	 * Checks whether the "Run Script" action is configured for the template.
	 * 
	 * @param templateId
	 * @return
	 * @throws Exception
	 */
	public boolean isRunScriptEnabled(Long templateId) throws Exception {
		boolean isEnabled = false;

		ArrayList tableNames = new ArrayList();
		tableNames.add("TemplateActions");
		// Shares the TEMPLATE_ACTIONS cache entry with isSwInstallEnabled, so both must load the
		// same full-table query.
		DataObject daob = (DataObject) CacheUtil.getFromCache("TEMPLATE_ACTIONS");
		if (daob == null) {
			SelectQuery sql = new SelectQueryImpl(new Table("TemplateActions"));
			sql.addSelectColumn(Column.getColumn("TemplateActions", "*"));
			daob = DataAccessUtil.getInstance().get(sql);
			CacheUtil.addToCache("TEMPLATE_ACTIONS", daob, tableNames);
		}

		Criteria installCrit = new Criteria(Column.getColumn("TemplateActions", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
		installCrit = installCrit.and(new Criteria(Column.getColumn("TemplateActions", "ACTIONNAME"), "Run Script", QueryConstants.EQUAL));
		Row installRow = daob.getRow("TemplateActions", installCrit);
		if (installRow != null) {
			isEnabled = true;
		}
		return isEnabled;
	}

	/**
	 * Method to get Parent Service of a Template
	 * 
	 * @param templateNameOrID
	 *            Template Name or Template ID
	 * @return serviceID
	 * @exception Exception
	 */

	public Long getParentService(Object templateNameOrID) throws Exception {
		// A numeric string is taken as a TEMPLATEID and anything else as a TEMPLATENAME, so a
		// template whose name is made only of digits is looked up by ID instead.
		if (templateNameOrID == null || "".equals(templateNameOrID.toString())) {
			throw new Exception("Invalid template ID or Name - " + templateNameOrID);
		}
		Long serviceID = null;
		String templateName = null;
		Long templateID = null;
		Criteria templateCrit = null;
		try {
			templateID = new Long(Long.parseLong(templateNameOrID.toString()));
			templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateID, QueryConstants.EQUAL);
		} catch (NumberFormatException nfe) {
			templateName = templateNameOrID.toString();
			templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), templateName, QueryConstants.EQUAL);
		}

		// The cache holds the listed columns for every template and is filtered in memory below. A
		// column read from the row must also be in this select list, or it is absent for every
		// caller of this cache key.
		Object cacheObj = SDCacheUtil.getFromCache("ALL_TEMPLATES_DO_FOR_PARENT_SERVICE");
		DataObject stdo = null;
		if (cacheObj != null) {
			stdo = (DataObject) cacheObj;
		} else {
			SelectQuery sqlimpl = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
			sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
			sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"));
			sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"));
			sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"));
			stdo = getTemplatesDOForParentService(sqlimpl);

			ArrayList tNames = new ArrayList(2);
			tNames.add("RequestTemplate_List");
			SDCacheUtil.addToCache("ALL_TEMPLATES_DO_FOR_PARENT_SERVICE", stdo, tNames);
		}

		// The table is absent only when no template row came back at all. A known table with no
		// matching template is not caught here.
		if (stdo.containsTable("RequestTemplate_List")) // serviceid may be
														// null only if it is
														// not a catalog
														// template
		{
			Row r = stdo.getRow("RequestTemplate_List", templateCrit);
			serviceID = (Long) r.get("PARENT_SERVICE");
			String serviceName = (String) r.get("TEMPLATENAME");
			Boolean isCatalogTemplate = (Boolean) r.get("IS_CATALOG_TEMPLATE");
			// Catalog templates must have a parent service. Non-catalog templates may return a
			// null service ID.
			if (isCatalogTemplate && serviceID == null) {
				throw new Exception("No Parent service for this template  " + serviceName + ":" + templateID);
			}
			return serviceID;
		} else {
			throw new Exception("No Template Entry found for this ID/Name: " + templateNameOrID);
		}
	}

	/**
	 * This is protected so a subclass can supply the template rows from another source.
	 */
	protected DataObject getTemplatesDOForParentService(SelectQuery sql) throws Exception {
		return DataAccessUtil.getInstance().get(sql);
	}

	/**
	 * Utility method to check a particular field name that is present in
	 * ArrayList of FieldDetail objects
	 * 
	 * @param fieldList
	 *            arrayList of FieldDetail objects
	 * @param fieldToCheck
	 *            field name to be searched
	 * @return true if present else false
	 */
	public boolean isFieldPresent(List<FieldDetail> fieldList, String fieldToCheck) {
		FieldDetail fd = getFieldDetailObject(fieldList, fieldToCheck);
		return (fd != null);
	}

	/**
	 * Utility method to get the position of a particular field name if it is
	 * present in ArrayList of FieldDetail objects
	 * 
	 * @param fieldList
	 *            arrayList of FieldDetail objects
	 * @param fieldToCheck
	 *            field name to be searched
	 * @return value of position
	 */
	public int getFieldPosition(List<FieldDetail> fieldList, String fieldToCheck) {
		FieldDetail fd = getFieldDetailObject(fieldList, fieldToCheck);
		if (fd != null) {
			return fd.getPosition();
		}
		// -1 means the field is absent. addSiteAtEnd also treats a position of -1 as a field with
		// no position.
		return -1;
	}

	/**
	 * Utility method to get the value of a field
	 * 
	 * @param fieldList
	 *            arrayList of FieldDetail objects
	 * @param fieldName
	 *            field name to be searched
	 * @return value if present else null
	 */
	public String getFieldValue(List<FieldDetail> fieldList, String fieldName) {
		FieldDetail fd = getFieldDetailObject(fieldList, fieldName);
		if (fd != null) {
			return (String) fd.getValue();
		}
		return null;
	}

	/**
	 * Utility method to retrieve the FieldDetail object by passing in the
	 * fieldName
	 * 
	 * @param fieldList
	 *            arrayList of FieldDetail objects
	 * @param fieldToCheck
	 *            field name to be searched
	 * @return FieldDetail object if present else null
	 */
	protected FieldDetail getFieldDetailObject(List<FieldDetail> fieldList, String fieldToCheck) {
		// This is a linear scan where the first match wins on duplicate names. A null fieldToCheck
		// or fieldList throws NullPointerException.
		Iterator<FieldDetail> fIter = fieldList.iterator();
		while (fIter.hasNext()) {
			FieldDetail fd = fIter.next();
			if (fieldToCheck.equals(fd.getName())) {
				return fd;
			}
		}
		return null;
	}

	/**
	 * Utility method to add the site field at the last position, or to move
	 * it to the last position if it is present without a position
	 * 
	 * @param fields
	 */
	@SuppressWarnings("unchecked")
	protected void addSiteAtEnd(ArrayList fields) {
		FieldDetail siteField = null;
		boolean sitePresent = isFieldPresent(fields, "SITEID");

		if (sitePresent) {
			siteField = getFieldDetailObject(fields, "SITEID");
			int sitePos = siteField.getPosition();
			logger.log(Level.FINE, "addSiteAtEnd : sitePresent : " + sitePresent + " position : " + sitePos);
			// A site field that already has a position is left where it is.
			if (sitePos != -1) {
				logger.log(Level.FINE, "addSiteAtEnd : returning from addSiteAtEnd");
				return;
			}
			logger.log(Level.INFO, "addSiteAtEnd : setting site position to last");
			// Example: if the highest position is 7, the site field gets 8.
			siteField.setPosition(getMaxPosition(fields).intValue() + 1);
		} else {
			logger.log(Level.FINE, "addSiteAtEnd : adding site to the list");
			siteField = new FieldDetail("SITEID", "sdp.requests.common.site", "siteid");
			siteField.setColspan(1);
			siteField.setFormName("siteID");
			ArrayList allowedValues = new ArrayList();
			try {
				Long loggedUser = HdServiceDeskUtil.getInstance().getUserId();
				allowedValues = HdServiceDeskUtil.getAsArrayListWithDefault(HdServiceDeskUtil.getInstance()
						.getUserSites(loggedUser), Long.valueOf(0L));
			} catch (Exception exp) {
				logger.log(Level.WARNING, "No logged user found. Probably Non-login usage. " + exp.getCause());
			}
			siteField.setAllowedValues(allowedValues);

			Integer maxPos = getMaxPosition(fields);
			// The boxed maxPos is reassigned, so the log below reports the new position.
			siteField.setPosition((maxPos += (1)));
			fields.add(siteField);
			logger.log(Level.INFO, "addSiteAtEnd : added site field at position " + maxPos);
		}
	}

	/**
	 * Hook for removing create-only fields; returns the list unchanged here
	 * 
	 * @param fields
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected ArrayList removeCreateOnlyFields(ArrayList fields) {
		// Subclasses override this. Here the same list is returned unmodified.
		return fields;
	}

	/**
	 * Only SITEID, TECHNICIANID and GROUPID get allowed values. Other fields and a null argument
	 * are left unchanged.
	 */
	private void addSGTAllowedValuesForFeildDetails(FieldDetail fd) throws Exception {
		if (fd == null) {
			return;
		}

		String fieldName = fd.getName();
		if ("SITEID".equals(fieldName)) {
			Map sites = HdServiceDeskUtil.getInstance().getAllSite();
			fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(sites));
		} else if ("TECHNICIANID".equals(fieldName)) {
			TreeMap techHash = HdServiceDeskUtil.getInstance().getAllTechnicianAsTree();
			fd.setAllowedValues(HdServiceDeskUtil.getAsArrayListTM(techHash));
		} else if ("GROUPID".equals(fieldName)) {
			Map groupHash = QueueUtil.getInstance().getAllQueues();
			fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(groupHash));
		}
	}
	
	public Boolean isTemplateDeleted(Long templateId) throws Exception
	{
		// A missing template row or a null ISDELETED both report false.
		Boolean isDeleted=false; 
		SelectQuery sqlimpl = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
		sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
		sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "ISDELETED"));
		sqlimpl.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
		DataObject stdo = DataAccessUtil.getInstance().get(sqlimpl);
		if ((stdo != null) && stdo.containsTable("RequestTemplate_List")) {
			isDeleted = (Boolean) stdo.getFirstValue("RequestTemplate_List", "ISDELETED");
			isDeleted = (isDeleted == null) ? false : isDeleted;
		}
		return isDeleted;
	}

	/**
	 * Whether the template is disabled (its STATUS INACTIVE); false when there is no such template.
	 */
	public Boolean isTemplateDisabled(Long templateId) throws Exception
	{
		DataObject templateDO = DataAccessUtil.getInstance().get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
		return templateDO.containsTable("RequestTemplate_List") && "INACTIVE".equals(templateDO.getFirstValue("RequestTemplate_List", "STATUS"));
	}

	public void populateFieldFormRuleSystemLog(String module, Long templateId, String message, int type, int action, String cause, String ruleName) {
		try {
			JSONObject templateDetails = getSubModuleDetails(module, templateId);
			String moduleName = templateDetails.getString("module");
			String templateName = templateDetails.getString("templateName");
			String templateComment = templateDetails.getString("templateComment");
			// Example: template "A" with comment "B" gives the line Template Name: "A", then the
			// line Comment: "B". Rule and result lines follow only when they are non-null.
			String msg = "Template Name: " + "\"" + templateName + "\"" + "\n" + "Comment: \"" + templateComment + "\"" + "\n";
			if (ruleName != null) {
				msg += "Rule Name: \"" + ruleName + "\"" + "\n";
			}
			if (message != null) {
				msg += "Result: " + message + " \n";
			}
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, msg, cause, type, action);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in adding system error log of Field & Form Rules for template Id ::{0} of module :: {1}", new Object[] { templateId, module });
			e.printStackTrace();
		}
	}
	
	/**
	 * Any exception during the check returns false, so a lookup failure reports no duplicate.
	 */
	public boolean IsRuleExistWithSameName(Long templateId, String module, String ruleName, Long eventType, String ruleId){
		try{   
			ruleName = ruleName.trim();
			// The name is trimmed and cut to at most 250 characters before matching. A
			// 300-character name is compared by its first 250 characters only.
			int maxLength = ruleName.length() < 250 ? ruleName.length() : 250;
			ruleName = ruleName.substring(0, maxLength);
		    Criteria findRuleCrit = new Criteria(Column.getColumn("RuleData", "TEMPLATEID"), new Long(templateId),QueryConstants.EQUAL)
		    .and(new Criteria( Column.getColumn("RuleData","MODULE"),module,QueryConstants.EQUAL))
		    .and(new Criteria( Column.getColumn("RuleData","RULENAME"),ruleName,QueryConstants.EQUAL));
		    // Both lookups use the same criteria, so RULENAME and RULEID come from the same rule
		    // row.
		    String rulename = (String)DBUtilities.getInstance().getResultObject("RuleData", findRuleCrit, "RULENAME");
		    Long ruleid = (Long)DBUtilities.getInstance().getResultObject("RuleData", findRuleCrit, "RULEID");
		    // a rule found with the same name is the rule being edited itself
		    if(rulename == null || ((ruleId != null) && ruleId.equals(ruleid.toString()))){
		    	return false;
		    }    
		    else
		    {
		    	return true;
		    }
		    } catch (Exception e) {
		    	logger.log(Level.INFO, "Exception in checking if rule with a given name already exist for given template");
		    	e.printStackTrace();
		    	return false;
			}
		
	}
	
	public String CopyAllRulesToTemplates(Long originalTemplateId, Long newTemplateId, String module){
		String result = "";
		try
		{   
			JSONArray rulesArray = new JSONArray();
			// Rules from every event key are merged into one array, so the event grouping is not
			// passed to the copy.
			JSONObject rulesObject = getRulesObject(module,originalTemplateId.toString(),"copy_rule");
			Iterator<String> eventRulesItr = rulesObject.keys(); 
			while(eventRulesItr.hasNext()){
				String event = eventRulesItr.next(); 
				JSONArray eventRulesArray = rulesObject.getJSONArray(event);
				for(int i=0;i<eventRulesArray.length();i++){
					rulesArray.put(eventRulesArray.get(i));
				}
			}
			result = copySelectedRulesToTemplate(rulesArray,originalTemplateId, newTemplateId,module);
		}
		 catch (Exception  e) {
		    	logger.log(Level.INFO, "Error in copying all rules from template Id ::{0} to template Id ::{1} of module {2}",new Object[]{originalTemplateId,newTemplateId,module});
		    	e.printStackTrace();
		}
		return result; 
	}
	
	public String CopyRulesArrayToTemplates(Long originalTemplateId,String[] templateIds,String module, String eventType,String[] ruleIds){
		String result = "";
		try
		{
			JSONObject rulesObject = getRulesObject(module,originalTemplateId.toString(), "copy_rule");
			// Only rules of the given event type are considered. Requested IDs that belong to
			// another event are silently skipped.
			JSONArray rules = rulesObject.getJSONArray(eventType);	
			JSONArray rulesToCopy = new JSONArray();
			Set<String> ruleIdsSet = new HashSet<>();
			for (int i = 0; i < ruleIds.length; i++) {
				ruleIdsSet.add(ruleIds[i]);
			}
	
			  for(int i =0;i<rules.length();i++){
				    JSONObject ruleObj = rules.getJSONObject(i); 
				    String ruleId = ruleObj.getString("RULEID");
				    if(ruleIdsSet.contains(ruleId)){
					   rulesToCopy.put(ruleObj);
				    }
			  }
			  
			// Output accumulates per target template. If one ID fails to parse or copy, the
			// templates after it are skipped, but the text built so far is still returned.
			for(int i=0;i<templateIds.length;i++){
				JSONObject templateDetails = getSubModuleDetails(module, new Long(templateIds[i]));
				String templateName = templateDetails.getString("templateName");
				// The result is HTML, so the template name is encoded before it is embedded.
				result += "<b>"+XSSEncoder.getInstance().encodeHTML(templateName)+"</b><br>";
				result += copySelectedRulesToTemplate(rulesToCopy,originalTemplateId,new Long(templateIds[i]),module);
			}
		}
		catch (Exception  e) {
	    	logger.log(Level.INFO, "Exception in copying selected rules Ids ::{0} from template Id ::{1} to templates Ids::{2} of module ::{3}",new Object[]{ruleIds.toString(),originalTemplateId,templateIds.toString(),module});
	    	e.printStackTrace();
		}
		return result; 
	}
	
	/**
	 * Example: key "12", CATEGORY "Hardware", TITLE "Laptop", ResourceID "5" gives
	 * {"12":"Hardware>>Laptop","5":"Hardware"}. Keys and ResourceIDs share one JSON object, so
	 * equal values overwrite each other.
	 */
	public JSONObject getOldResourceFields(Long templateId) throws Exception{
		JSONObject fields = new JSONObject();
		JSONObject resourceObject = getTemplateResourcesJSON(templateId);
		Iterator resourceItr = resourceObject.keys();
		while (resourceItr.hasNext()) {
			String key = (String) resourceItr.next();
			String title = resourceObject.getJSONObject(key).getString("CATEGORY") +">>"+resourceObject.getJSONObject(key).getString("TITLE"); 
			String ResourceID = resourceObject.getJSONObject(key).getString("ResourceID"); 
			fields.put(key, title);
			fields.put(ResourceID, resourceObject.getJSONObject(key).getString("CATEGORY"));
		}
		return fields;
	}
	
	/**
	 * This is the inverse of getOldResourceFields. The same resource gives
	 * {"Hardware":"5","Hardware>>Laptop":"12"}. Several resources in one category keep only the
	 * last ResourceID seen.
	 */
	public JSONObject getNewResourceFields(Long templateId) throws Exception{
		JSONObject fields = new JSONObject();
		JSONObject resourceObject = getTemplateResourcesJSON(templateId);
		Iterator resourceItr = resourceObject.keys();
		while (resourceItr.hasNext()) {
			String key = (String) resourceItr.next();
			String title = resourceObject.getJSONObject(key).getString("CATEGORY") +">>"+resourceObject.getJSONObject(key).getString("TITLE"); 
			String ResourceID = resourceObject.getJSONObject(key).getString("ResourceID");
			fields.put(resourceObject.getJSONObject(key).getString("CATEGORY"),ResourceID);
			fields.put(title, key);
		}
		return fields;
	}
	
	public void copyTaskResource(String actionfieldName,DataObject fieldFormDO,DataObject dobj, DataObject newRulesDO,String listener,JSONObject fieldDetails,Row newRuleActionMapRow) {
		try {
			Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), actionfieldName,
					QueryConstants.EQUAL);
			// The field row is searched in fieldFormDO, then dobj, then newRulesDO. A new
			// RuleFormField row is added to dobj only when none of them has it.
			Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
			if (fieldFormRow == null) {
				fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
			if (fieldFormRow == null) {
				fieldFormRow = newRulesDO.getRow("RuleFormField", fieldTypeCriteria);
				if (fieldFormRow == null) {
				fieldFormRow = new Row("RuleFormField");
				fieldFormRow.set("FIELDNAME", actionfieldName);
				fieldFormRow.set("LISTENER", listener);
				dobj.addRow(fieldFormRow);
				}
			}	
			}
			Row newRuleActionFieldsRow = new Row("RuleActionFieldsMap");
			newRuleActionFieldsRow.set("RULEACTIONID", newRuleActionMapRow.get("RULEACTIONID"));
			newRuleActionFieldsRow.set("FIELDID", fieldFormRow.get("FIELDID"));
			// FIELDVALUE is left unset when the details carry no VALUES key.
			if(fieldDetails.has("VALUES"))
				newRuleActionFieldsRow.set("FIELDVALUE", fieldDetails.getString("VALUES"));
		
			dobj.addRow(newRuleActionFieldsRow);
		} catch (Exception e) {
			// Exceptions are only printed. A RuleFormField row already added to dobj stays there
			// even if the map row is not added.
			e.printStackTrace();
		}
	}

    /**
     * Copies the given rules from oldTemplateId to newTemplateId within module. Each rule is
     * copied only if its trigger field maps onto the new template and at least one action or
     * criterion survives. Returns an HTML-encoded summary of the copied and rejected rules. The
     * result is empty when nothing was reported before an exception.
     */
    public String copySelectedRulesToTemplate(JSONArray rulesToCopy, Long oldTemplateId, Long newTemplateId, String module) {
        ArrayList successfull = new ArrayList();
        ArrayList failed1 = new ArrayList();
        ArrayList failed2 = new ArrayList();
        ArrayList failed3 = new ArrayList();

        String result = "";
        String logMessage = "";
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);
            DataObject newRulesDO = ResourcesUtil.getInstance().constructDataObject();
            // Maps each rule name to the titles of old-template fields that could not be mapped
            // onto the new template.
            Map<String,ArrayList> ruleMissingFields = new HashMap<String,ArrayList>();
            try {
                // These lookup tables are loaded once, in full, and every rule resolves names to
                // IDs against them.
                DataObject fieldFormDO = DataAccessUtil.getInstance().get("RuleFormField", (Criteria) null);
                DataObject ruleEventTypeDO = DataAccessUtil.getInstance().get("RuleEventTypes", (Criteria) null);
                DataObject ruleActionTypeDO = DataAccessUtil.getInstance().get("RuleActionTypes", (Criteria) null);

                JSONObject loginDetails = (getFieldJSON(module, newTemplateId,null).getJSONObject("LOGINDETAILS"));
                JSONObject requesterDetails = (getFieldJSON(module, newTemplateId,null).getJSONObject("REQUESTERDETAILS"));
                JSONObject oldfieldJson = (getFieldJSON(module, oldTemplateId,null).getJSONObject("FIELDOBJECT"));
                JSONObject oldResourceJson = new JSONObject();

                // Resource fields exist only for SERVICE. For other modules both resource maps
                // stay empty, so the resource branches are never taken.
                if (module.equals("SERVICE")) {
                    oldResourceJson = getOldResourceFields(oldTemplateId);
                }
                
                JSONObject fieldJson = (getFieldJSON(module, newTemplateId,null).getJSONObject("FIELDOBJECT"));
                
                JSONObject newTaskJson = getTemplateTaskJSON(newTemplateId);

                JSONObject oldTaskJson = getTemplateTaskJSON(oldTemplateId);

                // Task fields are matched between templates by their titles
                JSONObject taskJson = new JSONObject();
                // Task fields are renamed through two maps keyed in opposite directions. newTask
                // maps a new task's title to its new field name, and taskJson maps an old field
                // name to its title. For example, old "templateTask12" has title "Review", and
                // "Review" in the new template is "templateTask34", so the action field becomes
                // "templateTask34". When two new tasks share a title, the later key wins.
                JSONObject newTask = new JSONObject();
                Iterator keyTaskItr = newTaskJson.keys();
                while(keyTaskItr.hasNext()) {
                    String relEntity = (String) keyTaskItr.next();
                    String value = (String) newTaskJson.get(relEntity);
                    newTask.put(value,"templateTask"+relEntity);
                }

                Iterator oldTaskItr = oldTaskJson.keys();
                while(oldTaskItr.hasNext()) {
                    String relEntity = (String) oldTaskItr.next();
                    String value = (String) oldTaskJson.get(relEntity);
                    taskJson.put("templateTask"+relEntity,value);
                }

                // Login and requester detail fields come from the new template and are put into
                // both field maps. This makes them look present and identically titled on both
                // sides, so they always pass the name and title checks.
                Iterator<String> keyItr = loginDetails.keys();
                while(keyItr.hasNext()) {
                    String relEntity = keyItr.next();
                    JSONObject value = (JSONObject)loginDetails.get(relEntity);
                    fieldJson.put(relEntity,value);
                    oldfieldJson.put(relEntity,value);
                }
                Iterator<String> keysItr = requesterDetails.keys();
                while(keysItr.hasNext()) {
                    String relEntity = keysItr.next();
                    JSONObject value = (JSONObject)requesterDetails.get(relEntity);
                    fieldJson.put(relEntity,value);
                    oldfieldJson.put(relEntity,value);
                }

                JSONObject resourceJson = new JSONObject();
                if (module.equals("SERVICE")) {
                    resourceJson = getNewResourceFields(newTemplateId);
                }

                // This is only true for SERVICE templates whose catalog parent differs between the
                // two templates. In that case a field that exists by name in both templates must
                // also have the same TITLE, or it counts as missing.
                Boolean isDifferCategory = false;
                if(module.equals("SERVICE")) {
                    // Both templates are looked up as catalog templates, and their PARENT_SERVICE
                    // values are compared.
                    Criteria originalTemplateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), oldTemplateId, QueryConstants.EQUAL);
                    originalTemplateCrit = originalTemplateCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL));
                    Criteria newTemplateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), newTemplateId, QueryConstants.EQUAL);
                    newTemplateCrit = newTemplateCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL));
                    Long oldServiceCategory = (Long)DBUtilities.getInstance().getResultObject("RequestTemplate_List", originalTemplateCrit, "PARENT_SERVICE");
                    Long newServiceCategory = (Long)DBUtilities.getInstance().getResultObject("RequestTemplate_List", newTemplateCrit, "PARENT_SERVICE");
                    if(!oldServiceCategory.equals(newServiceCategory)) {
                        isDifferCategory = true;
                    }
                }

                // Each rule is built in its own DataObject so that a rejected rule leaves nothing
                // behind in the batch.
                for (int i =0; i<rulesToCopy.length(); i++) {
                    DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
                    ArrayList fieldsNotFoundList = new ArrayList();
                    boolean error = false;
                    JSONObject ruleData = rulesToCopy.getJSONObject(i);
                    String ruleName = ruleData.getString("RULENAME");
                    // The event type is resolved by name against the table loaded above.
                    Criteria ruleTypeCrit = new Criteria(Column.getColumn("RuleEventTypes", "RULETYPE"), ruleData.getString("EVENTTYPE"), QueryConstants.EQUAL);
                    Long ruleTypeID = (Long)ruleEventTypeDO.getValue("RuleEventTypes", "RULETYPEID", ruleTypeCrit);
                    String fieldName = null;
                    String listener = null;
                    if(ruleData.has("FIELDID")) {
                        fieldName = ruleData.getString("FIELDID");
                    }
                    Long fieldId = null;
                    // A name clash with an existing rule of the same event type in the new
                    // template skips every other check. The rule's missing-field list stays empty.
                    if (IsRuleExistWithSameName(newTemplateId, module, ruleName, ruleTypeID, null)) {
                        failed1.add(ruleName);
                        error = true;
                    }
                    Boolean isResource = false;
                    // This checks the rule's trigger field, if it has one. Any failure here sends
                    // the rule to failed2 and records exactly one missing title.
                    if (!error && fieldName != null) {
                        if(oldResourceJson.has(fieldName)){
                            isResource = true;
                        }
                        if(isResource) {
                            // Resource fields are matched between templates by title: old name to
                            // title, then title to new name.
                            String oldResourceTitle = oldResourceJson.getString(fieldName);
                            if(resourceJson.has(oldResourceTitle)) {
                                // The listener is read from the old field's RuleFormField row
                                // before fieldName is replaced. A form-field row created for the
                                // new name then gets the same listener.
                                listener = (String)fieldFormDO.getValue("RuleFormField", "LISTENER", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldName,QueryConstants.EQUAL));
                                fieldName = resourceJson.getString(oldResourceTitle);
                            }
                            else {
                                fieldsNotFoundList.add(oldResourceTitle);
                                error = true;
                            }
                        }
                        else if(!fieldJson.has(fieldName)) {
                            fieldsNotFoundList.add(oldfieldJson.getJSONObject(fieldName).getString("TITLE"));
                            error = true;
                        }
                        else if(isDifferCategory) {
                            String fieldTitle1 = fieldJson.getJSONObject(fieldName).getString("TITLE");
                            String fieldTitle2 = oldfieldJson.getJSONObject(fieldName).getString("TITLE");
                            if(!fieldTitle1.equals(fieldTitle2)) {
                                error = true;
                                fieldsNotFoundList.add(oldfieldJson.getJSONObject(fieldName).getString("TITLE"));
                            }
                        }
                        // Only errors from the trigger-field checks reach this point, because a
                        // name clash already set error before the block was entered.
                        if(error) {
                            failed2.add(ruleName);
                        }
                        else {
                            fieldId = (Long)fieldFormDO.getValue("RuleFormField", "FIELDID", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldName,QueryConstants.EQUAL));
                        }
                    }
                    if (!error) {
                        String jsCode = null;
                        if(ruleData.has("JSCODE")) {
                            jsCode = ruleData.getString("JSCODE");
                        }
                        Row newRuleDataRow = new Row("RuleData");
                        newRuleDataRow.set("RULENAME", ruleName);
                        newRuleDataRow.set("TEMPLATEID", newTemplateId);
                        newRuleDataRow.set("MODULE", module);
                        newRuleDataRow.set("JSCODE", jsCode);
                        newRuleDataRow.set("USERTYPE", ruleData.getString("USERTYPE"));
                        newRuleDataRow.set("ISENABLED", ruleData.getBoolean("ISENABLED"));
                        newRuleDataRow.set("FORMTYPE", ruleData.getString("OPERATIONTYPE"));
                        newRuleDataRow.set("RULETYPEID", ruleTypeID);
                        // Form-field rows are looked up in a fixed order: rows already loaded from
                        // the database, then rows added for this rule, then rows added by earlier
                        // rules in this batch. A new row is created only when all three miss, so
                        // each FIELDNAME gets one RuleFormField row even when several rules point
                        // at the same new resource field.
                        if (isResource) {
                            // Reuse an existing form field row if there is one, otherwise create it
                            Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldName, QueryConstants.EQUAL);
                            Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
                            if(fieldFormRow == null) {
                                fieldFormRow = dobj.getRow("RuleFormField",fieldTypeCriteria);
                                if(fieldFormRow == null) {
                                    fieldFormRow = newRulesDO.getRow("RuleFormField",fieldTypeCriteria);
                                    if(fieldFormRow == null) {
                                        fieldFormRow = new Row("RuleFormField");
                                        fieldFormRow.set("FIELDNAME", fieldName);
                                        fieldFormRow.set("LISTENER", listener);
                                        dobj.addRow(fieldFormRow);
                                    }
                                }
                            }
                            newRuleDataRow.set("FIELDID", fieldFormRow.get("FIELDID"));
                        }
                        else {
                            newRuleDataRow.set("FIELDID", fieldId);
                        }
                        dobj.addRow(newRuleDataRow);

                        // These counters decide below whether the rule is kept.
                        int ruleActionAdded = 0;
                        int ruleCriteriasAdded = 0;
                        JSONArray actionsArray = ruleData.getJSONArray("ACTIONS");
                        for (int j =0; j<actionsArray.length(); j++) {
                            JSONObject actionObj = actionsArray.getJSONObject(j);

                            String actionType = actionObj.getString("ACTIONTYPE");
                            Criteria actionTypeCrit = new Criteria(Column.getColumn("RuleActionTypes", "ACTIONNAME"), actionType, QueryConstants.EQUAL);
                            Long actionTypeId = (Long)ruleActionTypeDO.getValue("RuleActionTypes", "RULEACTIONTYPEID", actionTypeCrit);

                            Row newRuleActionMapRow = new Row("RuleActionsMap");
                            // RULEID is read from the rule row in memory. This value is what links
                            // the action row to its rule inside the same batch.
                            newRuleActionMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
                            newRuleActionMapRow.set("RULEACTIONTYPEID", actionTypeId);
                            JSONArray fields = actionObj.getJSONArray("FIELDS");

                            int fieldsAddedToAction = 0;
                            // An execute_script_action carries no fields to map. It counts as one
                            // copied field, so the action row is always kept.
                            if(!actionType.equals("execute_script_action")) {
                                for (int k =0; k< fields.length(); k++) {
                                    JSONObject fieldDetails = fields.getJSONObject(k);
                                    String actionfieldName = fieldDetails.getString("FIELDID");
                                    boolean canCopy = true;
                                    Boolean isResourceField = false;
                                    Boolean isTaskField = false;
                                    // Resource fields are checked before task fields, so a name
                                    // found in both maps is treated as a resource.
                                    if (oldResourceJson.has(actionfieldName)) {
                                        isResourceField = true;
                                    }
                                    else if (taskJson.has(actionfieldName)) {
                                        isTaskField = true;
                                    }

                                    if(isTaskField) {
                                        String oldTaskTitle = taskJson.getString(actionfieldName);
                                        if(newTask.has(oldTaskTitle)) {
                                            // listener is shared by the whole rule and overwritten
                                            // on each mapped field. It is only used right after
                                            // being set.
                                            listener = (String)fieldFormDO.getValue("RuleFormField", "LISTENER", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), actionfieldName,QueryConstants.EQUAL));
                                            actionfieldName = newTask.getString(oldTaskTitle);
                                        }
                                        else {
                                            fieldsNotFoundList.add(oldTaskTitle);
                                            canCopy = false;
                                        }
                                        if(canCopy) {
                                            copyTaskResource(actionfieldName, fieldFormDO, dobj, newRulesDO, listener, fieldDetails, newRuleActionMapRow);
                                            fieldsAddedToAction += 1;
                                        }
                                    }
                                    else if (isResourceField){
                                        String oldResourceTitle = oldResourceJson.getString(actionfieldName);
                                        if(resourceJson.has(oldResourceTitle)) {
                                            listener = (String)fieldFormDO.getValue("RuleFormField", "LISTENER", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), actionfieldName,QueryConstants.EQUAL));
                                            actionfieldName = resourceJson.getString(oldResourceTitle);
                                        }
                                        else {
                                            fieldsNotFoundList.add(oldResourceTitle);
                                            canCopy = false;
                                        }
                                        if(canCopy) {
                                            copyTaskResource(actionfieldName, fieldFormDO, dobj, newRulesDO, listener, fieldDetails, newRuleActionMapRow);
                                            fieldsAddedToAction += 1;
                                        }
                                    }
                                    else if(fieldJson.has(actionfieldName)) {
                                        if(isDifferCategory) {
                                            String fieldTitle1 = fieldJson.getJSONObject(actionfieldName).getString("TITLE");
                                            String fieldTitle2 = oldfieldJson.getJSONObject(actionfieldName).getString("TITLE");
                                            if(!fieldTitle1.equals(fieldTitle2)) {
                                                fieldsNotFoundList.add(oldfieldJson.getJSONObject(actionfieldName).getString("TITLE"));
                                                canCopy = false;
                                            }
                                        }
                                        if(canCopy) {
                                            Long actionFieldId = (Long)fieldFormDO.getValue("RuleFormField", "FIELDID", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), actionfieldName,QueryConstants.EQUAL));
                                            Row newRuleActionFieldsRow = new Row("RuleActionFieldsMap");
                                            newRuleActionFieldsRow.set("RULEACTIONID", newRuleActionMapRow.get("RULEACTIONID"));
                                            newRuleActionFieldsRow.set("FIELDID", actionFieldId);
                                            if(fieldDetails.has("VALUES")) {
                                                newRuleActionFieldsRow.set("FIELDVALUE", fieldDetails.getString("VALUES"));
                                            }
                                            dobj.addRow(newRuleActionFieldsRow);
                                            fieldsAddedToAction += 1;
                                        }
                                    }
                                    else {
                                        // The field exists in neither new-template map and is only
                                        // recorded as missing. The name must exist in the old
                                        // template's field map; otherwise org.json throws, and the
                                        // outer catch ends the whole copy.
                                        fieldsNotFoundList.add(oldfieldJson.getJSONObject(actionfieldName).getString("TITLE"));
                                    }
                                }
                            }
                            else {
                                fieldsAddedToAction += 1;
                            }
                            // An action row is added only when at least one of its fields was
                            // copied. Field rows are created only in that case too, so no field
                            // row refers to a dropped action.
                            if(fieldsAddedToAction != 0) {
                                dobj.addRow(newRuleActionMapRow);
                                ruleActionAdded += 1;
                            }
                        }
                        // Criteria map only resource fields and ordinary fields. Task fields are
                        // not matched here and end in the missing branch.
                        JSONArray criteriasArray = ruleData.getJSONArray("CRITERIAS");
                        for (int j =0; j<criteriasArray.length(); j++) {	
                            JSONObject criteriaObj = criteriasArray.getJSONObject(j);
                            String criteriaField = criteriaObj.getString("FIELDID");
                            boolean canCopy = true;
                            Boolean isResourceField = false;
                            if (oldResourceJson.has(criteriaField)) {
                                isResourceField = true;
                            }
                            if(isResourceField) {
                                String oldResourceTitle = oldResourceJson.getString(criteriaField);
                                if(resourceJson.has(oldResourceTitle)) {
                                    listener = (String)fieldFormDO.getValue("RuleFormField", "LISTENER", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), criteriaField,QueryConstants.EQUAL));
                                    criteriaField = resourceJson.getString(oldResourceTitle);
                                }
                                else {
                                    fieldsNotFoundList.add(oldResourceTitle);
                                    canCopy = false;
                                }
                                if(canCopy) {
                                    Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), criteriaField, QueryConstants.EQUAL);
                                    Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
                                    if(fieldFormRow == null) {
                                        fieldFormRow = dobj.getRow("RuleFormField",fieldTypeCriteria);
                                        if(fieldFormRow == null) {
                                            fieldFormRow = newRulesDO.getRow("RuleFormField",fieldTypeCriteria);
                                            if(fieldFormRow == null) {
                                                fieldFormRow = new Row("RuleFormField");
                                                fieldFormRow.set("FIELDNAME", criteriaField);
                                                fieldFormRow.set("LISTENER", listener);
                                                dobj.addRow(fieldFormRow);
                                            }
                                        }
                                    }
                                    Row newRuleCriteriaMapRow = new Row("RuleCriteriaMap");
                                    newRuleCriteriaMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
                                    newRuleCriteriaMapRow.set("FIELDID", fieldFormRow.get("FIELDID"));
                                    newRuleCriteriaMapRow.set("OPERATOR_STRING", criteriaObj.getString("OPERATOR"));
                                    newRuleCriteriaMapRow.set("CONDITION_STRING", criteriaObj.getString("CONDITION"));
                                    JSONArray fieldValues = criteriaObj.getJSONArray("VALUES");
                                    // Each value row refers to RULECRITERIAID read from the
                                    // criterion row in memory. Both rows go into the same dobj, so
                                    // they are persisted together.
                                    for (int k =0; k< fieldValues.length(); k++) {
                                        String value = fieldValues.getString(k);
                                        Row newCriteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");
                                        newCriteriaFieldValuesRow.set("RULECRITERIAID", newRuleCriteriaMapRow.get("RULECRITERIAID"));
                                        newCriteriaFieldValuesRow.set("FIELDVALUE", value);
                                        dobj.addRow(newCriteriaFieldValuesRow);
                                    }

                                    dobj.addRow(newRuleCriteriaMapRow); 
                                    ruleCriteriasAdded += 1;
                                }
                            }
                            else if(fieldJson.has(criteriaField)) {
                                if(isDifferCategory) {
                                    String fieldTitle1 = fieldJson.getJSONObject(criteriaField).getString("TITLE");
                                    String fieldTitle2 = oldfieldJson.getJSONObject(criteriaField).getString("TITLE");
                                    if(!fieldTitle1.equals(fieldTitle2)) {
                                        canCopy = false;
                                        fieldsNotFoundList.add(oldfieldJson.getJSONObject(criteriaField).getString("TITLE"));
                                    }
                                }
                                if(canCopy) {
                                    Long critFieldId = (Long)fieldFormDO.getValue("RuleFormField", "FIELDID", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), criteriaField,QueryConstants.EQUAL));
                                    Row newRuleCriteriaMapRow = new Row("RuleCriteriaMap");
                                    newRuleCriteriaMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
                                    newRuleCriteriaMapRow.set("FIELDID", critFieldId );
                                    newRuleCriteriaMapRow.set("OPERATOR_STRING", criteriaObj.getString("OPERATOR"));
                                    newRuleCriteriaMapRow.set("CONDITION_STRING", criteriaObj.getString("CONDITION"));
                                    JSONArray fieldValues = criteriaObj.getJSONArray("VALUES");
                                    for (int k =0; k< fieldValues.length(); k++) {
                                        String value = fieldValues.getString(k);
                                        Row newCriteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");
                                        newCriteriaFieldValuesRow.set("RULECRITERIAID", newRuleCriteriaMapRow.get("RULECRITERIAID"));
                                        newCriteriaFieldValuesRow.set("FIELDVALUE", value);
                                        dobj.addRow(newCriteriaFieldValuesRow);
                                    }

                                    dobj.addRow(newRuleCriteriaMapRow); 
                                    ruleCriteriasAdded += 1;
                                }
                            }
                            else {
                                fieldsNotFoundList.add(oldfieldJson.getJSONObject(criteriaField).getString("TITLE"));
                            }
                        }
                        // A rule that passed the name and trigger-field checks is still rejected
                        // when none of its actions or criteria survived field mapping.
                        if(ruleCriteriasAdded == 0 && ruleActionAdded == 0) {
                            failed3.add(ruleName);
                        }
                        else {
                            // Merging here is what lets later rules find this rule's new
                            // RuleFormField rows in newRulesDO. A rule that lands in failed3 is
                            // never merged, so its rows, including any new form-field rows, are
                            // dropped with dobj.
                            newRulesDO.merge(dobj);
                            successfull.add(ruleName);
                        }
                    }
                    // Every processed rule gets an entry, possibly empty, so the report below can
                    // look up any rule name.
                    ruleMissingFields.put(ruleName,fieldsNotFoundList);
                }
                // Every copied rule is written in one transaction. A DataAccessException rolls
                // back the whole batch, not a single rule.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                ResourcesUtil.getInstance().add(newRulesDO);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            } 
            catch (DataAccessException dae) {
                ResourcesUtil.getInstance().getUserTransaction().rollback();
                dae.printStackTrace();
            }
            // Text bound for display is HTML-encoded. Text bound for the system log is kept raw.
            if(!successfull.isEmpty()) {
                for (int i = 0; i < successfull.size(); i++) {
                    String rule_name = (String)successfull.get(i);
                    ArrayList fieldList = ruleMissingFields.get(rule_name);
                    if(fieldList.isEmpty()) {
                        result += bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.disp", new Object[]{XSSEncoder.getInstance().encodeHTML(rule_name)});
                        logMessage += bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.log", new Object[]{rule_name});
                    }
                    else {
                        result += bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.fields.disp", new Object[]{XSSEncoder.getInstance().encodeHTML(rule_name), XSSEncoder.getInstance().encodeHTML(fieldList.toString())});
                        logMessage += bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.fields.log", new Object[]{rule_name,fieldList.toString()});
                    }
                } 
            }
            if(!failed1.isEmpty()) {
                result += bnd.getString("sdp.requests.fieldFormRules.copyrule.failed1.disp", new Object[]{XSSEncoder.getInstance().encodeHTML(failed1.toString())});
                logMessage += bnd.getString("sdp.requests.fieldFormRules.copyrule.failed1.log", new Object[]{failed1.toString()});
            }
            if(!failed2.isEmpty()) {
                for (int i = 0; i < failed2.size(); i++) {
                    String rule_name = (String)failed2.get(i);
                    // Only the first missing field is shown for failed2. The list is never empty
                    // here, because every failed2 path records one title.
                    result += bnd.getString("sdp.requests.fieldFormRules.copyrule.failed2.disp", new Object[]{XSSEncoder.getInstance().encodeHTML(rule_name),XSSEncoder.getInstance().encodeHTML((String)(ruleMissingFields.get(rule_name)).get(0))});
                    logMessage += bnd.getString("sdp.requests.fieldFormRules.copyrule.failed2.log", new Object[]{rule_name,ruleMissingFields.get(rule_name).get(0)});
                }
            }
            if(!failed3.isEmpty()) {
                for (int i = 0; i < failed3.size(); i++) {
                    String rule_name = (String)failed3.get(i);
                    ArrayList encodedValList = new ArrayList();
                    // For failed3 every missing title is listed. Each one is encoded separately
                    // for display, while the log gets the raw list.
                    for(int ecount =0; ecount < ruleMissingFields.get(rule_name).size(); ecount++) {
                        String encodeVal = XSSEncoder.getInstance().encodeHTML((String)ruleMissingFields.get(rule_name).get(ecount));
                        encodedValList.add(encodeVal);
                    }
                    result += bnd.getString("sdp.requests.fieldFormRules.copyrule.failed3.disp", new Object[]{XSSEncoder.getInstance().encodeHTML(rule_name),encodedValList});
                    logMessage += bnd.getString("sdp.requests.fieldFormRules.copyrule.failed3.log", new Object[]{rule_name,ruleMissingFields.get(rule_name)});
                }
            }
            // The system log entry names the source template as its cause.
            JSONObject oldTemplateDetails = getSubModuleDetails(module, oldTemplateId);
            String oldTemplateName = oldTemplateDetails.getString("templateName");
            String cause = "Rule copied from template: " +oldTemplateName;
            ServiceDeskUtil.getInstance();
            ServiceDeskUtil.getInstance();
            populateFieldFormRuleSystemLog(module , newTemplateId, logMessage, 2, 1, cause, null);
        } 
        catch (Exception e) {
            // Any other exception is only logged, and whatever was built into result so far is
            // returned.
            logger.log(Level.INFO, "Exception in copying selected rules from template Id ::{0} to template Id ::{1} of module ::{2}", new Object[]{oldTemplateId, newTemplateId, module});
            e.printStackTrace();
        }
        return result;
    }

    /**
	 * Populates a Rule Row in RuleData and all related rows (RuleActionsMap, RuleCriteriaMap & fields are linked) and links to the existing RuleEvent given in the rule object
	 * @param ruleObject JSONObject
	 * @param tempId
	 * @param module
	 * @param jsCode
	 * @param ruleId id of the rule to update, null to create a new rule
	 * @return id of the saved rule, null on failure
	 */
    public Long saveRuleData(JSONObject ruleObject,String tempId,String module,String jsCode,String ruleId){
    Long ruleid = null;
    try{
        // On update the old action and criteria map rows are deleted in the same transaction that
        // saves the rule, so the rollback further down keeps them when the save fails.
        Criteria ruleActionsCriteria = null;
        Criteria ruleConditionsCriteria = null;
        if (ruleId != null) {
            ruleActionsCriteria = new Criteria(Column.getColumn("RuleActionsMap", "RULEID"), new Long(ruleId), QueryConstants.EQUAL);
            ruleConditionsCriteria = new Criteria(Column.getColumn("RuleCriteriaMap", "RULEID"), new Long(ruleId), QueryConstants.EQUAL);
        }
        String ruleName = ruleObject.getString("RULENAME");//No I18N
        // Rule names are cut to at most 250 characters. A 300-character name keeps its first 250.
        int maxLength = (ruleName.length() < 250) ? ruleName.length() : 250;
        ruleName = ruleName.substring(0, maxLength);
        boolean result = true;
        // All RuleFormField rows are loaded once, and every field name in this call is resolved
        // against this snapshot.
        DataObject fieldFormDO = DataAccessUtil.getInstance().get("RuleFormField",(Criteria)null);//No I18N                
        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        if(ruleId != null){
            Criteria ruleCriteria = new Criteria(Column.getColumn("RuleData", "RULEID"), new Long(ruleId), QueryConstants.EQUAL);//No I18N
            // On update dobj becomes the stored RuleData rows, so the later update() call writes
            // the changes in place instead of inserting a new rule.
            dobj = DataAccessUtil.getInstance().get("RuleData",ruleCriteria);//No I18N
        }
        try{
            String fieldIdName = null, listener = null;
            // LISTENER is required whenever FIELDID is present, since getString throws on a
            // missing key.
            if(ruleObject.has("FIELDID")){
                fieldIdName = ruleObject.getString("FIELDID");//No I18N
                listener = ruleObject.getString("LISTENER");//No I18N
            }            
            String ruleEvent = ruleObject.getString("RuleEvent");//No I18N
            JSONArray ruleCriterias = new JSONArray(ruleObject.getString("CRITERIAS"));//No I18N
            JSONArray ruleActions = new JSONArray(ruleObject.getString("ACTIONS"));//No I18N
            Boolean isEnabled = ruleObject.getBoolean("ISENABLED");//No I18N
            String userType = ruleObject.getString("USERTYPE");//No I18N
            String operationType = ruleObject.getString("OPERATIONTYPE");//No I18N            
            Row ruleDataRow = new Row("RuleData");//No I18N
            if(ruleId != null){
                ruleDataRow = dobj.getRow("RuleData");//No I18N
            }
            ruleDataRow.set("RULENAME", ruleName);//No I18N
            ruleDataRow.set("USERTYPE",userType);//No I18N
            ruleDataRow.set("JSCODE",jsCode);//$NON-NLS$
            ruleDataRow.set("ISENABLED", isEnabled);//No I18N
            ruleDataRow.set("FORMTYPE",operationType);//No I18N
            if(fieldIdName != null){
                Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldIdName, QueryConstants.EQUAL);//No I18N
                Row fieldFormRow = fieldFormDO.getRow("RuleFormField",fieldTypeCriteria);//No I18N                    
                if(fieldFormRow == null){
                    fieldFormRow = new Row("RuleFormField");    //No I18N                    
                    fieldFormRow.set("FIELDNAME",fieldIdName);//No I18N
                    fieldFormRow.set("LISTENER",listener);//No I18N
                    dobj.addRow(fieldFormRow);
                }                    
                ruleDataRow.set("FIELDID", fieldFormRow.get("FIELDID"));//No I18N
            }
            Criteria ruleTypeCriteria = new Criteria(Column.getColumn("RuleEventTypes", "RULETYPE"), ruleEvent, QueryConstants.EQUAL);//No I18N
            Long ruleTypeId = (Long)DBUtilities.getInstance().getResultObject("RuleEventTypes", ruleTypeCriteria, "RULETYPEID");              //No I18N
            ruleDataRow.set("RULETYPEID", ruleTypeId);//No I18N
            ruleDataRow.set("TEMPLATEID",new Long(tempId));//No I18N
            ruleDataRow.set("MODULE",module);//$NON-NLS$
            if(ruleId != null){
                dobj.updateRow(ruleDataRow);
            }
            else{
                dobj.addRow(ruleDataRow);
            }
            DataObject actionRowDO = DBUtilities.getInstance().getRows("RuleActionTypes", null, "RULEACTIONTYPEID",true,-1);//No I18N
            if(ruleActions.length() != 0){                
                for(int i=0;i<ruleActions.length();i++){
                    JSONObject fieldAct = ruleActions.getJSONObject(i);
                    String actionType = fieldAct.getString("ACTIONTYPE");//No I18N                            
                    Criteria crit1 = new Criteria(Column.getColumn("RuleActionTypes", "ACTIONNAME"), actionType, QueryConstants.EQUAL);//No I18N
                    Iterator itr = actionRowDO.getRows("RuleActionTypes",crit1);//No I18N
                    // An ACTIONTYPE with no matching RuleActionTypes row makes next() throw, which
                    // aborts the whole save and rolls it back.
                    Row row = (Row)itr.next();//No I18N
                    String actionTypeId = row.get("RULEACTIONTYPEID").toString();                  //No I18N
                    Row ruleActionMapRow = new Row("RuleActionsMap");//No I18N
                    ruleActionMapRow.set("RULEID",ruleDataRow.get("RULEID"));//No I18N
                    ruleActionMapRow.set("RULEACTIONTYPEID",new Long(actionTypeId));//No I18N
                    
                    dobj.addRow(ruleActionMapRow);
                    // Type 7 actions carry no FIELDS array; every other action type must have one
                    // or getJSONArray throws.
                    if(!actionTypeId.equals("7")){//No I18N
                        JSONArray fieldArray = fieldAct.getJSONArray("FIELDS");//No I18N
                        for(int j=0;j<fieldArray.length();j++){
                            JSONObject fieldDet = fieldArray.getJSONObject(j);
                            String fieldId = fieldDet.getString("FIELDID");//No I18N
                            String listen = fieldDet.getString("LISTENER");//No I18N
                            Row ruleActionFieldsRow = new Row("RuleActionFieldsMap");//No I18N
                            ruleActionFieldsRow.set("RULEACTIONID",ruleActionMapRow.get("RULEACTIONID"));//No I18N
                            Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldId, QueryConstants.EQUAL);//No I18N
                            // The stored fields are checked first, then the rows added earlier in
                            // this call. A new field name used twice in one save therefore gets a
                            // single RuleFormField row.
                            Row fieldFormRow = fieldFormDO.getRow("RuleFormField",fieldTypeCriteria);//No I18N        
                            if(fieldFormRow == null){
                                fieldFormRow = dobj.getRow("RuleFormField",fieldTypeCriteria);//No I18N
                                if(fieldFormRow == null){
                                    fieldFormRow = new Row("RuleFormField");    //No I18N                        
                                    fieldFormRow.set("FIELDNAME",fieldId);//No I18N
                                    fieldFormRow.set("LISTENER",listen);//No I18N
                                    dobj.addRow(fieldFormRow);
                                }
                            }
                            ruleActionFieldsRow.set("FIELDID",fieldFormRow.get("FIELDID"));//No I18N
                            if(fieldDet.has("VALUES")){//No I18N
                                String values = fieldDet.getString("VALUES");//No I18N   
                                // VALUES is parsed and then re-serialized, so a value that is not
                                // a JSON array aborts the save, and the stored text is the
                                // normalized form.
                                JSONArray valuesArray = new JSONArray(values);
                                ruleActionFieldsRow.set("FIELDVALUE",valuesArray.toString());//No I18N
                            }
                            dobj.addRow(ruleActionFieldsRow);
                            
                        }
                    }
                }
            }
            if(ruleCriterias.length() != 0){
                ///create and add rows for criteria map and their field values
                for(int i=0;i<ruleCriterias.length();i++){
                    JSONObject ruleCriteria = ruleCriterias.getJSONObject(i);
                    Row ruleCriteriaMapRow = new Row("RuleCriteriaMap");                    //No I18N
                    ruleCriteriaMapRow.set("RULEID", ruleDataRow.get("RULEID"));          //No I18N                   
                    String operator = ruleCriteria.getString("OPERATOR");//No I18N
                    String condition = ruleCriteria.getString("CONDITION");//No I18N                    
                    String critField = ruleCriteria.getString("FIELDID");//No I18N
                    String critListener = ruleCriteria.getString("LISTENER");//No I18N                    
                    Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), critField, QueryConstants.EQUAL);//No I18N
                    Row fieldFormRow = fieldFormDO.getRow("RuleFormField",fieldTypeCriteria);//No I18N        
                    if(fieldFormRow == null){
                        fieldFormRow = dobj.getRow("RuleFormField",fieldTypeCriteria);//No I18N   
                        if(fieldFormRow == null){
                            fieldFormRow = new Row("RuleFormField");    //No I18N                        
                            fieldFormRow.set("FIELDNAME",critField);//No I18N
                            fieldFormRow.set("LISTENER",critListener);//No I18N
                            dobj.addRow(fieldFormRow);
                        }
                    }                    
                    ruleCriteriaMapRow.set("FIELDID",fieldFormRow.get("FIELDID"));//No I18N
                    ruleCriteriaMapRow.set("OPERATOR_STRING",operator);//No I18N
                    ruleCriteriaMapRow.set("CONDITION_STRING",condition);//No I18N
                    //Adding rows for each value in the criteria
                    JSONArray valuesArray = ruleCriteria.getJSONArray("VALUES");//No I18N
                    if(valuesArray.length()!=0){
                        for(int j=0;j<valuesArray.length();j++){
                            Row criteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");//No I18N
                            String fieldVal = valuesArray.getString(j);
                            criteriaFieldValuesRow.set("RULECRITERIAID",ruleCriteriaMapRow.get("RULECRITERIAID"));//No I18N
                            criteriaFieldValuesRow.set("FIELDVALUE",fieldVal);//No I18N
                            dobj.addRow(criteriaFieldValuesRow);
                        }
                    }
                    dobj.addRow(ruleCriteriaMapRow);
                }
            }            
            //Updating dobj wth the rows added and linking ruleFormField with RuleActionFieldsMap, RuleCriteria table and RuleActionMap
            ResourcesUtil.getInstance().getUserTransaction().begin();
            if (ruleId != null) {
                ResourcesUtil.getInstance().delete(ruleActionsCriteria);//No I18N
                ResourcesUtil.getInstance().delete(ruleConditionsCriteria);//No I18N
                ResourcesUtil.getInstance().update(dobj);
            } else {
                ResourcesUtil.getInstance().add(dobj);
            }
            ResourcesUtil.getInstance().getUserTransaction().commit();
            // ruleid is set only after a successful commit, so any failure returns null.
            ruleid = (Long) ruleDataRow.get("RULEID");                 //No I18N
        }
        catch (Exception e){
            result = false;
            e.printStackTrace();
            if (ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
                ResourcesUtil.getInstance().getUserTransaction().rollback();
            }
        }
        //Update SystemLog
        String cause = null, msg = null;
        int infotype;
        // infotype 2 marks success and 1 marks failure; action 1 marks a create and 2 marks an
        // update.
        if (result) {
            ServiceDeskUtil.getInstance();
            infotype = 2;
            if (ruleId == null) {
                msg = "Rule is successfully created";        //No I18N
            } else {
                msg = "Rule is successfully updated";       //No I18N
            }
        } else {
            ServiceDeskUtil.getInstance();
            infotype = 1;
            msg = "Error in creation/updation  rule";   //No I18N        //No I18N
            cause = "Exception thrown";     //No I18N
        }
        int action;
        if (ruleId == null) {
            ServiceDeskUtil.getInstance();
            action = 1;
        } else {
            ServiceDeskUtil.getInstance();
            action = 2;
        }
        // The system log is written for both outcomes. A tempId that is not a number fails again
        // here and ends in the outer catch, so no log entry is written.
        populateFieldFormRuleSystemLog(module, new Long(tempId), msg, infotype, action, cause, ruleName);
    }
    catch(Exception e){
        // This also covers a missing RULENAME or other field read before the inner try; the method
        // then returns null without writing a log entry.
        logger.log(Level.INFO,"Exception in saving or updating rule data of template Id :: {0} and module :: {1}",new Object[]{tempId,module});
    }
    return ruleid;
    }

    /**
     * Builds an OR criteria matching any of the given field ids on the FIELDID column of the table
     * @param fieldIds
     * @param tableName
     * @return the criteria, null if no field ids are given
     */
    public Criteria getFieldsCriteria(Vector fieldIds, String tableName){
        // Returns null for an empty vector, and callers check for that. Ids 3 and 5 give FIELDID =
        // 3 OR FIELDID = 5.
        Criteria resultFieldCriteria = (Criteria)null;
        try{
            for(int i=0;i<fieldIds.size();i++){
                // A non-Long element throws inside the try, and the criteria built so far is
                // returned.
                Long fieldId = (Long)fieldIds.get(i);
                if(resultFieldCriteria == null){
                    resultFieldCriteria = new Criteria(Column.getColumn(tableName,"FIELDID"),fieldId,QueryConstants.EQUAL);
                }
                else{
                    resultFieldCriteria = resultFieldCriteria.or(new Criteria(Column.getColumn(tableName,"FIELDID"),fieldId,QueryConstants.EQUAL));
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return resultFieldCriteria;
    }

    public void deleteRowsFromTableWithRowIds(String tableName, String primaryKeyName, ArrayList primaryKeysList) throws Exception{
        // An empty list is a no-op. A failed delete is rolled back and not rethrown.
        if(!primaryKeysList.isEmpty()){
            Criteria removedRows = new Criteria(Column.getColumn(tableName,primaryKeyName),primaryKeysList.toArray(),QueryConstants.IN);
            try {
                ResourcesUtil.getInstance().getUserTransaction().begin();
                ResourcesUtil.getInstance().delete(removedRows);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            } catch (Exception e) {
                if (ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                }
            }
        }
    }

    public void handleRulesForRemovedQuestions(Long templateId, Long resourceId, ArrayList questionIds) throws Exception{
        ArrayList fieldList = new ArrayList();
        if(!questionIds.isEmpty()){
            for(int i=0;i<questionIds.size();i++){
                // Each question becomes a field name like RES_12_QUS_40 for resource 12 and
                // question 40.
                fieldList.add("RES_"+resourceId+"_QUS_"+questionIds.get(i));//No I18N
            }
            deleteRuleDetailsForRemovedField(templateId.toString(),"SERVICE",fieldList,false);//No I18N
        }
    }
    
      /**
     * Handles RuleData Rows if a Template Field is deleted
     * Checks for all rows present in RuleFormField table (for getting the FIELDID from a fieldname) for rows with fieldName as mentioned in @param fieldIds
     * Deletes Rows in RuleCriteriaMap, RuleActionFieldsMap where FIELDID is same as any of the rows obtained in @param fieldIds
     * Deletes the rules triggered by a removed field and the rules left with neither criteria nor actions
     * @param findTemplateRulesCrit criteria selecting the rules to check
     * @param fieldIds
     */
    
    public void deleteRuleDetailsForRemovedFieldsForRule(Criteria findTemplateRulesCrit, ArrayList fieldIds)     {
        logger.log(Level.INFO,"Inside delete rule details for removed fields");
        // An empty list returns at once, before any query runs.
        if(fieldIds.size() == 0){
            return;
        }
        try
        {
            ArrayList criteriaRowIds = new ArrayList();
            ArrayList actionFieldRowIds = new ArrayList();
            ArrayList actionRowIds = new ArrayList();
            ArrayList ruleRowIds = new ArrayList();
            
            Criteria fieldFormCrit = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldIds.toArray(), QueryConstants.IN);
            Vector fieldIdVec = DBUtilities.getInstance().getResultVector("RuleFormField", fieldFormCrit, "FIELDID");
            
            Criteria ruleFieldCrit = getFieldsCriteria(fieldIdVec,"RULEDATA_ALIAS");
            Criteria actionFieldCrit = getFieldsCriteria(fieldIdVec,"RULEACTIONFIELDSMAP_ALIAS");
            Criteria criteriaFieldCrit = getFieldsCriteria(fieldIdVec,"RULECRITERIAMAP_ALIAS");
            
            // All three criteria come from the same ids, so they are null together when none of
            // the names exists in RuleFormField.
            if(ruleFieldCrit == null){
                return;
            }
            // The alias names used below must match the tables of this query.
            SelectQueryImpl sql = getRulesSelectQuery();
            sql.setCriteria(findTemplateRulesCrit);
            
            DataObject templateRulesDO = ResourcesUtil.getInstance().get(sql);
            Iterator criteriaFieldRows = templateRulesDO.getRows("RULECRITERIAMAP_ALIAS",criteriaFieldCrit);
            while(criteriaFieldRows.hasNext()){
                Row criteriaRow = (Row)criteriaFieldRows.next();
                criteriaRowIds.add(criteriaRow.get("RULECRITERIAID"));
            }
            
            Iterator actionFieldRows = templateRulesDO.getRows("RULEACTIONFIELDSMAP_ALIAS",actionFieldCrit);
            while(actionFieldRows.hasNext()){
                Row actionFieldRow = (Row)actionFieldRows.next();
                actionFieldRowIds.add(actionFieldRow.get("RULEACTIONFIELDSMAPID"));
            }
            
            // Rules whose own trigger field was removed are deleted outright, whatever criteria or
            // actions they still have.
            Iterator ruleFieldRows = templateRulesDO.getRows("RULEDATA_ALIAS",ruleFieldCrit);
            while(ruleFieldRows.hasNext()){
                Row ruleRow = (Row)ruleFieldRows.next();
                ruleRowIds.add(ruleRow.get("RULEID"));
            }
            
            //Log the deletion of rules whose own field was removed
            Iterator onChangeEventTypeRows = templateRulesDO.getRows("RULEDATA_ALIAS",ruleFieldCrit);
            while(onChangeEventTypeRows.hasNext()){
                Row ruleRow = (Row)onChangeEventTypeRows.next();
                String ruleName =  (String)ruleRow.get("RULENAME");
                String module = (String)ruleRow.get("MODULE");
                Long templateId = (Long)ruleRow.get("TEMPLATEID");                
                ServiceDeskUtil.getInstance();
                
                ServiceDeskUtil.getInstance();
                populateFieldFormRuleSystemLog(module, templateId, "Rule deleted", 2, 3, "due to field on which rule is applied is deleted from template", ruleName);
            }
            
            // Rows are removed only from the in-memory DataObject here, so the scan of remaining
            // rules below no longer sees them; the database rows are deleted later through
            // deleteRowsFromTableWithRowIds.
            templateRulesDO.deleteRows("RULECRITERIAMAP_ALIAS",criteriaFieldCrit);
            templateRulesDO.deleteRows("RULEACTIONFIELDSMAP_ALIAS",actionFieldCrit);
            templateRulesDO.deleteRows("RULEDATA_ALIAS",ruleFieldCrit);
            
            // Only rules that survived the removal above are checked for being left with neither
            // criteria nor actions.
            Iterator templateRules = templateRulesDO.getRows("RULEDATA_ALIAS");            
            while(templateRules.hasNext()){
                Row templateRuleRow = (Row)templateRules.next();
                Long ruleId = (Long)templateRuleRow.get("RULEID");
                String module =  (String)templateRuleRow.get("MODULE");
                Long templateId = (Long)templateRuleRow.get("TEMPLATEID");                
                String ruleName =  (String)templateRuleRow.get("RULENAME");
                
                boolean noActions = false, noCriterias = false;

                Criteria findRuleCriterias = new Criteria(Column.getColumn("RULECRITERIAMAP_ALIAS","RULEID"),ruleId,QueryConstants.EQUAL);
                Iterator ruleCriterias = templateRulesDO.getRows("RULECRITERIAMAP_ALIAS",findRuleCriterias);
                if(ruleCriterias.hasNext() == false){
                    noCriterias = true;
                }

                Criteria findRuleActionsCrit = new Criteria(Column.getColumn("RULEACTIONSMAP_ALIAS","RULEID"),ruleId,QueryConstants.EQUAL);
                Iterator ruleActions = templateRulesDO.getRows("RULEACTIONSMAP_ALIAS",findRuleActionsCrit);
                int totalActionCnt = 0, removedActionCnt =0;
                while(ruleActions.hasNext()){
                    Row ruleAction = (Row)ruleActions.next();
                    Long ruleTypeId = (Long)ruleAction.get("RULEACTIONTYPEID");
                    Long ruleActionId = (Long)ruleAction.get("RULEACTIONID");
                    totalActionCnt++;
                    // Actions of type 7 are never counted as removed, so a rule holding one always
                    // keeps a nonzero gap and survives. For example, 3 actions with one of type 7
                    // and two left without fields gives 2 removed of 3, and the rule is kept.
                    if(ruleTypeId.equals(new Long(7)) == false){
                        Criteria findActionFieldsCrit = new Criteria(Column.getColumn("RULEACTIONFIELDSMAP_ALIAS","RULEACTIONID"),ruleActionId,QueryConstants.EQUAL);
                        Iterator actionFields = templateRulesDO.getRows("RULEACTIONFIELDSMAP_ALIAS",findActionFieldsCrit);
                        if(actionFields.hasNext() == false){
                            removedActionCnt++;
                            // An action left without any field rows is queued for deletion even
                            // when its rule survives.
                            actionRowIds.add(ruleActionId);
                        }
                    }
                }
                // A rule with no actions at all also matches here, since 0 equals 0, and is then
                // deleted if it has no criteria left.
                if(totalActionCnt == removedActionCnt){
                    noActions = true;
                }
                if(noActions && noCriterias){
                    ruleRowIds.add(ruleId);
                    
                    ServiceDeskUtil.getInstance();
                    ServiceDeskUtil.getInstance();
                    populateFieldFormRuleSystemLog(module, templateId, "Rule deleted", 2, 3, "due to some fields are deleted from template", ruleName);
                }
                
            }
            //Removes those rows from RuleCriteria, RuleActionFields, RuleActions, RuleData which should be deleted
            deleteRowsFromTableWithRowIds("RuleCriteriaMap","RULECRITERIAID",criteriaRowIds);
            deleteRowsFromTableWithRowIds("RuleActionFieldsMap","RULEACTIONFIELDSMAPID",actionFieldRowIds);
            deleteRowsFromTableWithRowIds("RuleActionsMap","RULEACTIONID",actionRowIds);
            deleteRowsFromTableWithRowIds("RuleData","RULEID",ruleRowIds);
                
        }
        catch(Exception e){
            e.printStackTrace();
            logger.log(Level.INFO,"Exception in removing field from rules which are deleted from template");
        }
    }
    
    public void deleteRuleDetailsForRemovedUDFFromAllTemplates(String module, Long serviceCategoryId, ArrayList fieldIds){
        try{
            String tableName = "WorkOrder_Fields";
            // A null or zero category keeps the default table name.
            if(serviceCategoryId != null && serviceCategoryId !=0) {
            tableName = ServiceCatalogUtil.getInstance().getServiceTable(serviceCategoryId);
            }
            deleteRuleDetailsForRemovedUDFFromAllTemplates(module, serviceCategoryId, fieldIds, tableName);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public void deleteRuleDetailsForRemovedUDFFromAllTemplates(String module, Long serviceCategoryId, ArrayList fieldIds, String tableName){
        try{
            ArrayList fieldNames = new ArrayList();
            // && binds tighter than ||: names pass through unchanged when the category is 0 or the
            // module is CHANGE. Otherwise each is prefixed with the table name, so table T and id
            // X give T_X. A null module throws here and is caught.
            if(serviceCategoryId != null && serviceCategoryId ==0 || module.equals("CHANGE")){
               // This reuses the caller's list rather than copying it.
               fieldNames = fieldIds;
            }
            else{
                for(Iterator fieldIter = fieldIds.iterator();fieldIter.hasNext() ;){
                    String field = tableName+"_"+fieldIter.next();
                    fieldNames.add(field);
                }
            }
            //To delete rule details for removed fields for all the templates.
            deleteRuleDetailsForRemovedFieldFromAllTemplates(module,serviceCategoryId, fieldNames);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public void deleteRuleDetailsForRemovedFieldFromAllTemplates(String module,Long serviceCategoryId, ArrayList fieldIds){
        // Rules are always limited to the given module.
        Criteria findTemplateRulesCrit = new Criteria(Column.getColumn("RULEDATA_ALIAS","MODULE"),module,QueryConstants.EQUAL);
        try{
            if(serviceCategoryId != null){                
                Criteria templatesCrit = new Criteria(Column.getColumn("RequestTemplate_List","PARENT_SERVICE"),serviceCategoryId,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RequestTemplate_List","IS_CATALOG_TEMPLATE"),true,QueryConstants.EQUAL));
                Vector templateIds = DBUtilities.getInstance().getResultVector("RequestTemplate_List",templatesCrit, "TEMPLATEID");
                // With a category but no catalog templates under it, the filter stays module-wide.
                if(!templateIds.isEmpty()){
                    Criteria ruleRowCrit = new Criteria(Column.getColumn("RULEDATA_ALIAS","TEMPLATEID"),templateIds.toArray(),QueryConstants.IN);
                    if(ruleRowCrit != null){
                        findTemplateRulesCrit = findTemplateRulesCrit.and(ruleRowCrit);
                    }
                }
            }
            deleteRuleDetailsForRemovedFieldsForRule(findTemplateRulesCrit,fieldIds);
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**THIS METHOD IS USED TO REMOVE THE ALL THE RULE VALUES CHOOSEN BY A DELETED FIELD INSIDE A FORM
     * 
     */
    public void deleteRuleDetailsForRemovedField(String templateId, String module, ArrayList fieldIds, Boolean isRequester) {
        try {
            // A templateId that is not numeric throws NumberFormatException here, and it is logged
            // by the catch below.
            Criteria findTemplateRulesCrit = new Criteria(Column.getColumn("RULEDATA_ALIAS", "TEMPLATEID"), new Long(templateId), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"), module, QueryConstants.EQUAL));
            // Unboxing a null isRequester throws and is logged, and nothing is deleted. When true,
            // only rules with USERTYPE "Requester" are matched.
            if (isRequester) {
                findTemplateRulesCrit = findTemplateRulesCrit.and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "USERTYPE"), "Requester", QueryConstants.EQUAL));
            }
            deleteRuleDetailsForRemovedFieldsForRule(findTemplateRulesCrit, fieldIds);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in removing field from rules which are deleted from template of template Id ::{0} and module ::{1}", new Object[]{templateId, module});
            e.printStackTrace();
        }

    }

    /**THIS METHOD IS USED TO DELETE ALL THE RULES OF A TEMPLATE
     * 
     */
    public void deleteTemplateRules(String templateId, String module) {
        try {
            Criteria templateRulesCriteria = new Criteria(Column.getColumn("RuleData", "MODULE"), module, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RuleData", "TEMPLATEID"), (new Long(templateId)), QueryConstants.EQUAL));
            try {
                // The delete and commit run in one user transaction. Any failure, including in the
                // system log call, triggers the rollback. If the rollback itself fails, the outer
                // catch logs it.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                ResourcesUtil.getInstance().delete(templateRulesCriteria);
                ResourcesUtil.getInstance().getUserTransaction().commit();

                // The module code is changed into a readable name only for the system log entry.
                // Codes other than INCIDENT and SERVICE are logged as they are.
                if (module.equals("INCIDENT")) {
                    module = "Request Template";
                } else if (module.equals("SERVICE")) {
                    module = "Service Template";
                }

                ServiceDeskUtil.getInstance().populateSystemLog("Admin", module, "All rules of template for template Id: " + templateId + " are deleted", "Template is removed", 2, 3);
            } catch (Exception e) {
                if (ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                }
            }



        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in deleting all rules from template with template Id :: {0} and module :: {1}", new Object[]{templateId, module});
            e.printStackTrace();
        }
    }

    /**THIS METHOD IS USED TO GET ALL RULES FOR A TEMPLATE
     * 
     */
    public JSONObject getRulesObject(String module, String templateId, String fromMode) {
        JSONObject rulesObject = new JSONObject();
        try {
            // There is one cache entry per module and template pair.
            String cacheName = "FIELD_FORM_RULES_" + module + "_" + templateId;
            // A null fromMode throws here, and an empty JSONObject is returned.
            if (fromMode.equals("copy_rule")) {
                // In copy_rule mode an exception before the rebuild returns null, not an empty
                // object.
                rulesObject = null;
            } else {
                rulesObject = (JSONObject) CacheUtil.getFromCache(cacheName);
            }
            // Under an MSP license the cached object is never returned and the rules are always
            // rebuilt from the database. copy_rule mode also skips the cache read.
            if (rulesObject != null && !ServiceDeskUtil.isMSPLicense()) {
                return rulesObject;
            } else {
                // These table names are passed with the cache entry, one for each table the query
                // reads.
                ArrayList dependentTables = new ArrayList();
                dependentTables.add("RuleData");
                dependentTables.add("RuleFormField");
                dependentTables.add("RuleEventTypes");
                dependentTables.add("RuleActionsMap");
                dependentTables.add("RuleActionFieldsMap");
                dependentTables.add("RuleActionTypes");
                dependentTables.add("RuleCriteriaMap");
                dependentTables.add("RuleCriteriaFieldValues");
                SelectQueryImpl sql = getRulesSelectQuery();
                Criteria findTemplateEventRulesCrit = getTemplateRuleCrit(templateId, module);
                sql.setCriteria(findTemplateEventRulesCrit);
                DataObject ffDO = DataAccessUtil.getInstance().get(sql);
                rulesObject = new JSONObject();
                if (ffDO != null) {
                    // Every event type gets a key, even with an empty array. getValidEventType
                    // depends on this to fall back to some event when no rules exist.
                    DataObject eventTypes = DBUtilities.getInstance().getRows("RuleEventTypes", null, "RULETYPEID", true, -1);
                    Iterator eventItr = eventTypes.getRows("RuleEventTypes");
                    while (eventItr.hasNext()) {
                        Row eventTypeRow = (Row) eventItr.next();
                        Long eventType = (Long) eventTypeRow.get("RULETYPEID");
                        String event = (String) eventTypeRow.get("RULETYPE");
                        Criteria ruleCriteria = new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULETYPEID"), eventType, QueryConstants.EQUAL);
                        Iterator rulesIterator = ffDO.getRows("RULEDATA_ALIAS", ruleCriteria);
                        JSONArray rulesArray = new JSONArray();
                        while (rulesIterator.hasNext()) {
                            Row ruleRow = (Row) rulesIterator.next();
                            Long ruleId = (Long) ruleRow.get("RULEID");
                            JSONObject ruleObject = getRuleDataForRuleID(ffDO, ruleId, fromMode);
                            rulesArray.put(ruleObject);
                        }
                        rulesObject.put(event, rulesArray);
                    }
                    // The entry is cached under the same key whatever the mode, so the JSCODE form
                    // in the cache depends on whether copy_rule or another mode built it. Nothing
                    // is cached when the query returns no DataObject.
                    CacheUtil.addToCache(cacheName, rulesObject, dependentTables);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting Rules JsonObject for module :: {0} and template Id:: {1}", new Object[]{module, templateId});
            e.printStackTrace();
        }
        return rulesObject;
    }

    /**
     * The rules of a template as getRulesObject gives them, narrowed by appliesTo: "global" gives
     * the rules of all templates (template -1), "all" the template's rules followed by those, any
     * other value the template's own rules.
     */
    public JSONObject getRulesObject(String module, String templateId, String fromMode, String appliesTo) throws Exception {
        if ("global".equals(appliesTo)) {
            return getRulesObject(module, "-1", fromMode);
        }
        JSONObject templateRules = getRulesObject(module, templateId, fromMode);
        if (!"all".equals(appliesTo) || "-1".equals(templateId) || templateRules == null) {
            return templateRules;
        }
        JSONObject globalRules = getRulesObject(module, "-1", fromMode);
        JSONObject rulesObject = new JSONObject();
        Iterator events = templateRules.keys();
        while (events.hasNext()) {
            String event = (String) events.next();
            JSONArray rules = new JSONArray();
            JSONArray eventRules = templateRules.getJSONArray(event);
            for (int i = 0; i < eventRules.length(); i++) {
                rules.put(eventRules.get(i));
            }
            JSONArray globalEventRules = globalRules == null ? null : globalRules.optJSONArray(event);
            for (int i = 0; globalEventRules != null && i < globalEventRules.length(); i++) {
                rules.put(globalEventRules.get(i));
            }
            rulesObject.put(event, rules);
        }
        return rulesObject;
    }

    /**
     * The API name (udf_sline_5, ...) of the additional field stored in the column columnName of
     * tableName's fields (ColumnAliases of tableName or tableName_Fields); the column name itself
     * when no such field is defined.
     */
    public String getDynamicFieldNameFromColumnAliasName(String columnName, String tableName) throws Exception {
        Criteria tableCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), new String[]{tableName, tableName + "_Fields"}, QueryConstants.IN);
        Criteria columnCrit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, QueryConstants.EQUAL);
        DataObject aliasDO = DataAccessUtil.getInstance().get("ColumnAliases", tableCrit.and(columnCrit));
        if (aliasDO.isEmpty()) {
            return columnName;
        }
        Row aliasRow = aliasDO.getFirstRow("ColumnAliases");
        return getDynamicFieldName((String) aliasRow.get("FIELD_TYPE"), (Long) aliasRow.get("COLUMNALIASESID"));
    }

    /**THIS METHOD IS USED TO GET TEMPLATE RULES CRITERIA
     * 
     */
    public Criteria getTemplateRuleCrit(String templateId, String module) {
        // This matches the alias used by getRulesSelectQuery, so it is only valid on that query or
        // on rows fetched through it.
        return new Criteria(Column.getColumn("RULEDATA_ALIAS", "TEMPLATEID"), new Long(templateId), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"), module, QueryConstants.EQUAL));
    }

    /**THIS METHOD IS USED TO GET SELECT QUERY CLAUSE FOR RULES
     * 
     */
    public SelectQueryImpl getRulesSelectQuery() {
        // Selects every rule of a template together with its field, event type, actions, action
        // fields, criteria and criteria values. The result is one DataObject that the getters
        // below filter by alias.
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("RuleData", "RULEDATA_ALIAS"));
        try {
            String[] joinCol11 = {"FIELDID"};
            String[] joinCol12 = {"FIELDID"};
            // RuleFormField is joined three times under separate aliases. This lets the rule's own
            // field, the action fields and the criteria fields each be looked up by FIELDID
            // without mixing them up.
            Join join1 = new Join("RuleData", "RuleFormField", joinCol11, joinCol12, "RULEDATA_ALIAS", "RULEFORMFIELD_ALIAS", Join.LEFT_JOIN);
            sqi.addJoin(join1);

            String[] joinCol21 = {"RULETYPEID"};
            String[] joinCol22 = {"RULETYPEID"};
            Join join2 = new Join("RuleData", "RuleEventTypes", joinCol21, joinCol22, "RULEDATA_ALIAS", "RULEEVENTTYPES_ALIAS", Join.LEFT_JOIN);
            sqi.addJoin(join2);

            String[] joinCol31 = {"RULEID"};
            String[] joinCol32 = {"RULEID"};
            Join join3 = new Join("RuleData", "RuleActionsMap", joinCol31, joinCol32, "RULEDATA_ALIAS", "RULEACTIONSMAP_ALIAS", Join.LEFT_JOIN);
            sqi.addJoin(join3);

            String[] joinCol33 = {"RULEACTIONID"};
            String[] joinCol34 = {"RULEACTIONID"};
            Join join31 = new Join("RuleActionsMap", "RuleActionFieldsMap", joinCol33, joinCol34, "RULEACTIONSMAP_ALIAS", "RULEACTIONFIELDSMAP_ALIAS", Join.LEFT_JOIN);
            sqi.addJoin(join31);

            String[] joinCol35 = {"FIELDID"};
            String[] joinCol36 = {"FIELDID"};
            Join join32 = new Join("RuleActionFieldsMap", "RuleFormField", joinCol35, joinCol36, "RULEACTIONFIELDSMAP_ALIAS", "RULEFORMFIELD_ACTION_ALIAS", Join.LEFT_JOIN);
            sqi.addJoin(join32);

            String[] joinCol41 = {"RULEID"};
            String[] joinCol42 = {"RULEID"};
            Join join4 = new Join("RuleData", "RuleCriteriaMap", joinCol41, joinCol42, "RULEDATA_ALIAS", "RULECRITERIAMAP_ALIAS", Join.LEFT_JOIN);
            sqi.addJoin(join4);

            String[] joinCol43 = {"RULECRITERIAID"};
            String[] joinCol44 = {"RULECRITERIAID"};
            Join join41 = new Join("RuleCriteriaMap", "RuleCriteriaFieldValues", joinCol43, joinCol44, "RULECRITERIAMAP_ALIAS", "RULECRITERIAFIELDVALUES_ALIAS", Join.LEFT_JOIN);
            sqi.addJoin(join41);

            String[] joinCol45 = {"FIELDID"};
            String[] joinCol46 = {"FIELDID"};
            Join join42 = new Join("RuleCriteriaMap", "RuleFormField", joinCol45, joinCol46, "RULECRITERIAMAP_ALIAS", "RULEFORMFIELD_CRITERIA_ALIAS", Join.LEFT_JOIN);
            sqi.addJoin(join42);

            String[] joinCol51 = {"RULEACTIONTYPEID"};
            String[] joinCol52 = {"RULEACTIONTYPEID"};
            Join join5 = new Join("RuleActionsMap", "RuleActionTypes", joinCol51, joinCol52, "RULEACTIONSMAP_ALIAS", "RULEACTIONTYPE_ALIAS", Join.LEFT_JOIN);
            sqi.addJoin(join5);

            // The first sort key is RULENAME, so the rules of each event are listed by name. The
            // later keys order criteria, actions, action fields and criteria values within a rule.
            Column ruleId = Column.getColumn("RULEDATA_ALIAS", "RULENAME");
            SortColumn sc = new SortColumn(ruleId, true);
            sqi.addSortColumn(sc);

            Column criteriaColumnId = Column.getColumn("RULECRITERIAMAP_ALIAS", "RULECRITERIAID");
            sc = new SortColumn(criteriaColumnId, true);
            sqi.addSortColumn(sc);

            Column actionColumnId = Column.getColumn("RULEACTIONSMAP_ALIAS", "RULEACTIONID");
            sc = new SortColumn(actionColumnId, true);
            sqi.addSortColumn(sc);

            Column actionFieldColumnId = Column.getColumn("RULEFORMFIELD_ACTION_ALIAS", "FIELDNAME");
            sc = new SortColumn(actionFieldColumnId, true);
            sqi.addSortColumn(sc);

            Column criteriaFieldValueColumnId = Column.getColumn("RULECRITERIAFIELDVALUES_ALIAS", "RULECRITERIAFIELDVALUESID");
            sc = new SortColumn(criteriaFieldValueColumnId, true);
            sqi.addSortColumn(sc);

            sqi.addSelectColumn(Column.getColumn("RULEDATA_ALIAS", "*"));
            sqi.addSelectColumn(Column.getColumn("RULEFORMFIELD_ALIAS", "*"));
            sqi.addSelectColumn(Column.getColumn("RULEEVENTTYPES_ALIAS", "*"));
            sqi.addSelectColumn(Column.getColumn("RULEACTIONSMAP_ALIAS", "*"));
            sqi.addSelectColumn(Column.getColumn("RULEACTIONTYPE_ALIAS", "*"));
            sqi.addSelectColumn(Column.getColumn("RULEACTIONFIELDSMAP_ALIAS", "*"));
            sqi.addSelectColumn(Column.getColumn("RULEFORMFIELD_ACTION_ALIAS", "*"));
            sqi.addSelectColumn(Column.getColumn("RULECRITERIAMAP_ALIAS", "*"));
            sqi.addSelectColumn(Column.getColumn("RULECRITERIAFIELDVALUES_ALIAS", "*"));
            sqi.addSelectColumn(Column.getColumn("RULEFORMFIELD_CRITERIA_ALIAS", "*"));
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting select query for rules");
            e.printStackTrace();
        }
        return sqi;
    }

    /**THIS METHOD IS USED TO GET ALL ACTION DETAILS FOR A RULE
     * 
     */
    public JSONArray getActionsOfRule(DataObject ruleListDO, Long ruleId) {
        JSONArray ruleActionArray = new JSONArray();
        try {

            Criteria findRuleActions = new Criteria(Column.getColumn("RULEACTIONSMAP_ALIAS", "RULEID"), ruleId, QueryConstants.EQUAL);
            // The DataObject must come from getRulesSelectQuery, since rows are looked up by its
            // aliases.
            Iterator ruleActions = ruleListDO.getRows("RULEACTIONSMAP_ALIAS", findRuleActions);

            while (ruleActions.hasNext()) {

                JSONObject actionData = new JSONObject();

                Row ruleActionRow = (Row) ruleActions.next();
                Long actionTypeId = (Long) ruleActionRow.get("RULEACTIONTYPEID");
                Long ruleActionId = (Long) ruleActionRow.get("RULEACTIONID");


                Criteria findFieldsCrit = new Criteria(Column.getColumn("RULEACTIONFIELDSMAP_ALIAS", "RULEACTIONID"), ruleActionId, QueryConstants.EQUAL);
                Iterator ruleActionFields = ruleListDO.getRows("RULEACTIONFIELDSMAP_ALIAS", findFieldsCrit);
                JSONArray fieldsArray = new JSONArray();
                while (ruleActionFields.hasNext()) {
                    JSONObject fieldDetails = new JSONObject();
                    Row actionDataRow = (Row) ruleActionFields.next();
                    Long fieldFormId = (Long) actionDataRow.get("FIELDID");
                    Criteria findFieldDetails = new Criteria(Column.getColumn("RULEFORMFIELD_ACTION_ALIAS", "FIELDID"), fieldFormId, QueryConstants.EQUAL);
                    // If no form field row matches, the next line throws and the remaining actions
                    // are dropped. The exception is logged without a stack trace.
                    Row actionFieldFormRow = ruleListDO.getRow("RULEFORMFIELD_ACTION_ALIAS", findFieldDetails);
                    String fieldName = (String) actionFieldFormRow.get("FIELDNAME");

                    // The FIELDID key carries the field name, not the numeric id. The criteria and
                    // rule JSON follow the same rule.
                    fieldDetails.put("FIELDID", fieldName);
                    Object value = actionDataRow.get("FIELDVALUE");
                    if (value != null) {
                        String vals = (String) actionDataRow.get("FIELDVALUE");
                        // FIELDVALUE holds JSON array text and is parsed here. Text that is not an
                        // array throws, which ends this rule's action list at this point. A null
                        // value leaves out the VALUES key.
                        JSONArray values = new JSONArray(vals);
                        fieldDetails.put("VALUES", values);
                    }
                    fieldsArray.put(fieldDetails);
                }

                Criteria findActionTypeCrit = new Criteria(Column.getColumn("RULEACTIONTYPE_ALIAS", "RULEACTIONTYPEID"), actionTypeId, QueryConstants.EQUAL);
                Row actionTypeRow = ruleListDO.getRow("RULEACTIONTYPE_ALIAS", findActionTypeCrit);
                String actionType = (String) actionTypeRow.get("ACTIONNAME");

                actionData.put("ACTIONTYPE", actionType);
                actionData.put("FIELDS", fieldsArray);

                ruleActionArray.put(actionData);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting actions array of rule  Id :: {0}", ruleId);
        }
        return ruleActionArray;
    }

    /**THIS METHOD IS USED TO GET ALL CRITERIA DETAILS FOR A RULE
     * 
     */
    public JSONArray getCriteriasOfRule(DataObject ruleListDO, Long ruleId) {
        JSONArray ruleCriteriasArray = new JSONArray();
        try {
            Criteria findRuleCriterias = new Criteria(Column.getColumn("RULECRITERIAMAP_ALIAS", "RULEID"), ruleId, QueryConstants.EQUAL);
            Iterator ruleCriterias = ruleListDO.getRows("RULECRITERIAMAP_ALIAS", findRuleCriterias);
            while (ruleCriterias.hasNext()) {
                JSONObject criteriaObj = new JSONObject();
                Row ruleCriteriaRow = (Row) ruleCriterias.next();

                String condition = (String) ruleCriteriaRow.get("CONDITION_STRING");
                String operator = (String) ruleCriteriaRow.get("OPERATOR_STRING");

                Long fieldFormId = (Long) ruleCriteriaRow.get("FIELDID");
                Criteria findFieldDetails = new Criteria(Column.getColumn("RULEFORMFIELD_CRITERIA_ALIAS", "FIELDID"), fieldFormId, QueryConstants.EQUAL);
                // A criteria whose field row is missing throws here. The criteria already built
                // are still returned.
                Row criteriaFieldFormRow = ruleListDO.getRow("RULEFORMFIELD_CRITERIA_ALIAS", findFieldDetails);
                String fieldName = (String) criteriaFieldFormRow.get("FIELDNAME");

                Long ruleCriteriaRowId = (Long) ruleCriteriaRow.get("RULECRITERIAID");
                Criteria criteriaFieldValuesCrit = new Criteria(Column.getColumn("RULECRITERIAFIELDVALUES_ALIAS", "RULECRITERIAID"), ruleCriteriaRowId, QueryConstants.EQUAL);
                Iterator criteriaFieldValues = ruleListDO.getRows("RULECRITERIAFIELDVALUES_ALIAS", criteriaFieldValuesCrit);
                JSONArray fieldValuesArray = new JSONArray();
                while (criteriaFieldValues.hasNext()) {
                    Row criteriaFieldValuesRow = (Row) criteriaFieldValues.next();
                    // Each criteria value comes from its own row and is added as a string, in the
                    // order the rows come back.
                    String fieldVal = (String) criteriaFieldValuesRow.get("FIELDVALUE");

                    fieldValuesArray.put(fieldVal);
                }

                criteriaObj.put("OPERATOR", operator);
                criteriaObj.put("CONDITION", condition);
                criteriaObj.put("FIELDID", fieldName);

                criteriaObj.put("VALUES", fieldValuesArray);

                ruleCriteriasArray.put(criteriaObj);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting criterias array of rule Id ::", ruleId);
        }
        return ruleCriteriasArray;
    }

    /**THIS METHOD IS USED TO GET ALL DETAILS FOR A RULE
     * 
     */
    public JSONObject getRuleDataForRuleID(DataObject ruleListDO, Long ruleId, String fromMode) {
        JSONObject ruleJson = new JSONObject();
        try {
            Criteria findRule = new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULEID"), ruleId, QueryConstants.EQUAL);
            // If the rule row is missing, the exception is logged and an empty or partly filled
            // object is returned. The caller still adds it to the event's array.
            Row ruleDataRow = ruleListDO.getRow("RULEDATA_ALIAS", findRule);

            String ruleName = (String) ruleDataRow.get("RULENAME");
            String userType = (String) ruleDataRow.get("USERTYPE");
            Boolean isEnabled = (Boolean) ruleDataRow.get("ISENABLED");
            String operationType = (String) ruleDataRow.get("FORMTYPE");
            Long eventType = (Long) ruleDataRow.get("RULETYPEID");
            Criteria findeventTypeCrit = new Criteria(Column.getColumn("RULEEVENTTYPES_ALIAS", "RULETYPEID"), eventType, QueryConstants.EQUAL);
            Row eventTypeRow = ruleListDO.getRow("RULEEVENTTYPES_ALIAS", findeventTypeCrit);
            String ruleEventType = (String) eventTypeRow.get("RULETYPE");
            JSONArray actionsArray = getActionsOfRule(ruleListDO, ruleId);
            JSONArray criteriasArray = getCriteriasOfRule(ruleListDO, ruleId);
            String scriptCode = (String) ruleDataRow.get("JSCODE");

            ruleJson.put("RULENAME", ruleName);
            ruleJson.put("USERTYPE", userType);
            ruleJson.put("OPERATIONTYPE", operationType);
            ruleJson.put("CRITERIAS", criteriasArray);
            ruleJson.put("ACTIONS", actionsArray);
            ruleJson.put("RULEID", ruleId);
            ruleJson.put("ISENABLED", isEnabled);
            ruleJson.put("EVENTTYPE", ruleEventType);

            if (scriptCode != null && !scriptCode.equals("") && !fromMode.equals("copy_rule")) {
                // Each double quote becomes a backslash followed by a quote, so alert("x") is
                // stored as alert(\"x\"). This runs only outside copy_rule mode. In copy_rule mode
                // the script is kept as it is, and an empty script gets no JSCODE key.
                scriptCode = scriptCode.replaceAll("\"", "\\\\\"");
                ruleJson.put("JSCODE", scriptCode);
            } else if (scriptCode != null && !scriptCode.equals("")) {
                ruleJson.put("JSCODE", scriptCode);
            }
            String fieldName = null;
            String listener = null;
            Long fieldId = (Long) ruleDataRow.get("FIELDID");
            // Rules without a FIELDID get no FIELDID or LISTENER keys.
            if (fieldId != null) {
                Criteria fieldCrit = new Criteria(Column.getColumn("RULEFORMFIELD_ALIAS", "FIELDID"), fieldId, QueryConstants.EQUAL);
                Row fieldFormRow = ruleListDO.getRow("RULEFORMFIELD_ALIAS", fieldCrit);
                fieldName = (String) fieldFormRow.get("FIELDNAME");
                listener = (String) fieldFormRow.get("LISTENER");
                ruleJson.put("FIELDID", fieldName);
                ruleJson.put("LISTENER", listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Exception in getting rule data of rule Id :: ", ruleId);
        }

        return ruleJson;
    }

    /**
     *
     * @param templateId
     * @param module
     * @param userType
     * @param operationType
     * @return THIS METHOD RETURNS JSONOBJECT OF ALL RULES FOR RULES FOR GIVEN TEMPLATE WHICH ARE ALLOWED FOR GIVEN USER AND OPERATION TYPE.
     */
    public JSONObject getTemplateRules(Long templateId, String module, String userType, String operationType) {
        JSONObject templateRules = new JSONObject();
        logger.log(Level.INFO, "Inside Field Form Rules Action -->> Get Template Allowed Rules For Execution for template Id:: {0},module::  {1} , user:: {2} and operation :: {3}", new Object[]{templateId, module, userType, operationType});

        try {
            // Uses the cached rule set when one exists. Rules are filtered per call, so the cache
            // stays independent of user and operation.
            JSONObject rulesObject = getRulesObject(module, templateId.toString(), "get_rules");
            Iterator<String> eventTypeItr = rulesObject.keys();

            while (eventTypeItr.hasNext()) {
                String event = eventTypeItr.next();
                JSONArray rulesArray = rulesObject.getJSONArray(event);
                JSONArray eventRulesArray = new JSONArray();
                for (int i = 0; i < rulesArray.length(); i++) {
                    JSONObject ruleJson = rulesArray.getJSONObject(i);
                    Boolean isEnabled = ruleJson.getBoolean("ISENABLED");
                    String user = ruleJson.getString("USERTYPE");
                    String operation = ruleJson.getString("OPERATIONTYPE");
                    // A rule is kept only if it is enabled, its user type matches or is
                    // "all_users", and its operation matches or is "all". A rule without
                    // ISENABLED, USERTYPE or OPERATIONTYPE makes the getter throw. That ends the
                    // whole loop, and events already added are still returned.
                    if (isEnabled && (user.equals(userType) || user.equals("all_users")) && (operation.equals(operationType) || operation.equals("all"))) {
                        eventRulesArray.put(ruleJson);
                    }
                }
                // Events with no allowed rules are left out, so callers see only keys that carry
                // at least one rule.
                if (eventRulesArray.length() != 0) {
                    templateRules.put(event, eventRulesArray);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting rules for excution  for template Id ::{0} of module :: {1} for user :: {2} and form :: {3}", new Object[]{templateId, module, userType, operationType});
            e.printStackTrace();
        }
        return templateRules;
    }

    /**
     * Picks an event type to use for this template from the rule sets returned by getRulesObject.
     */
    public String getValidEventType(Long templateId, String module) {
        String event = null;
        try {
            JSONObject rulesObject = getRulesObject(module, templateId.toString(), "get_rules");
            Iterator<String> eventTypeItr = rulesObject.keys();
            while (eventTypeItr.hasNext()) {
                String eventType = eventTypeItr.next();
                JSONArray rulesArray = rulesObject.getJSONArray(eventType);
                // Returns the first event that has rules. If every array is empty, it returns the
                // first key iterated, and null when there are no keys. JSONObject key order is not
                // fixed, so that fallback event can vary.
                if (event == null) {
                    event = eventType;
                }
                if (rulesArray.length() != 0) {
                    event = eventType;
                    break;
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting valid event type  for template Id ::{0} of module :: {1}", new Object[]{templateId, module});
            e.printStackTrace();
        }
        return event;
    }

    /**
     * Sets ISENABLED on every RuleData row in rulesDO, saves them in one user transaction, and
     * returns the rule names in List.toString form, for example "[Rule A, Rule B]". An object with
     * no RuleData rows gives "[]". Returns null when the new status could not be saved.
     */
    public String updateRuleStatus(DataObject rulesDO, boolean status) {
        ArrayList<String> rules = new ArrayList<>();
        try {
            Iterator templatesRules = rulesDO.getRows("RuleData");
            while (templatesRules.hasNext()) {
                Row templateRuleRow = (Row) templatesRules.next();
                rules.add((String) templateRuleRow.get("RULENAME"));
                templateRuleRow.set("ISENABLED", status);
                rulesDO.updateRow(templateRuleRow);
            }
            // A failed update or commit is rolled back here and rethrown, so the method returns
            // null.
            try {
                ResourcesUtil.getInstance().getUserTransaction().begin();
                ResourcesUtil.getInstance().update(rulesDO);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            } catch (Exception e) {
                if (ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                }
                throw e;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in updating rules status enable/disable");
            e.printStackTrace();
            return null;
        }
        return rules.toString();
    }

    /**
     * Enables or disables every rule tied to this template in the given module.
     */
    public void changeRulesStatusOfTemplate(Long templateId, String module, boolean status) {
        try {
            Criteria findTemplateRulesCrit = new Criteria(Column.getColumn("RuleData", "TEMPLATEID"), templateId,
                    QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, QueryConstants.EQUAL));
            DataObject templateRulesDO = DBUtilities.getInstance().getRows("RuleData", findTemplateRulesCrit);
            updateRuleStatus(templateRulesDO, status);
        } catch (Exception e) {
            logger.log(Level.INFO,
                    "Exception in updating rules status enable/disable  for template Id ::{0} of module :: {1}",
                    new Object[] { templateId, module });
            e.printStackTrace();
        }
    }

    public void changeStatusRulesArray(String ruleIds[], boolean status) {
        try {
            // An empty array does nothing, and no log entry is written.
            if (ruleIds.length > 0) {
                Criteria ruleCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), ruleIds[0],
                        QueryConstants.EQUAL);
                // The template id and module used for the log entry come from the first rule id
                // only. All ids in the array are treated as belonging to that same template and
                // module.
                Long templateId = (Long) DBUtilities.getInstance().getResultObject("RuleData", ruleCrit, "TEMPLATEID");
                String module = (String) DBUtilities.getInstance().getResultObject("RuleData", ruleCrit, "MODULE");
                Criteria ruleDataCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), ruleIds,
                        QueryConstants.IN);
                DataObject rulesDO = DBUtilities.getInstance().getRows("RuleData", ruleDataCrit);
                String rules = updateRuleStatus(rulesDO, status);
                if (rules == null) {
                    throw new Exception("Rule status could not be saved");
                }
                String msg = "";
                if (!status) {
                    msg = "Following rule(s) successfully disabled \n";
                } else {
                    msg = "Following rule(s) successfully enabled \n";
                }
                // For example, disabling two rules gives "Following rule(s) successfully disabled
                // \nRules : [R1, R2]".
                msg += "Rules : " + rules;
                ServiceDeskUtil.getInstance();
                ServiceDeskUtil.getInstance();
                populateFieldFormRuleSystemLog(module, templateId, msg, 2,
                        2, null, null);
            }
        } catch (Exception e) {
            logger.log(Level.INFO,
                    "Exception in updating rules status enable/disable  for rule Ids  ::{0} and status :: {1}",
                    new Object[] { ruleIds.toString(), status });
            e.printStackTrace();
        }
    }

    /**
     * Replaces the stored script of one rule and logs the change against the rule's template and
     * module. Returns false when the lookup or the log step throws.
     */
    public boolean updateRuleScript(Long ruleId, String jsCode) {
        Boolean result = true;
        try {
            Criteria findRuleCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), new Long(ruleId),
                    QueryConstants.EQUAL);
            DataObject ruleDataDO = DBUtilities.getInstance().getRows("RuleData", findRuleCrit);
            Row ruleRow = ruleDataDO.getRow("RuleData");
            String ruleName = (String) ruleRow.get("RULENAME");
            Long templateId = (Long) ruleRow.get("TEMPLATEID");
            String module = (String) ruleRow.get("MODULE");
            ruleRow.set("JSCODE", jsCode);
            ruleDataDO.updateRow(ruleRow);
            try {
                // A failed update or commit is rolled back inside this inner block and does not
                // reach the outer catch, so result stays true and the system log entry below is
                // still written. Only failures before or after this block make the method return
                // false.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                ResourcesUtil.getInstance().update(ruleDataDO);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            } catch (Exception e) {
                if (ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                }
            }
            ServiceDeskUtil.getInstance();
            ServiceDeskUtil.getInstance();
            populateFieldFormRuleSystemLog(module, templateId, "Rule script is updated", 2,
                    2, null, ruleName);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in updating script of rule Id ::", ruleId);
            result = false;
        }
        return result;
    }

    /**
     * Builds the rule editor metadata: conditions can be selected, action operator and criteria
     * cannot, and the action list depends on module. If an exception occurs, the object built up
     * to that point is returned.
     */
    public JSONObject getRuleDetailsJSON(String module, Long templateId) {
        JSONObject ruleDetailsJSON = new JSONObject();
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);
            JSONObject conditionOperatorObj = new JSONObject();
            conditionOperatorObj.put("isSelectable", true);
            JSONObject conditionCriteriaObj = new JSONObject();
            conditionCriteriaObj.put("isSelectable", true);
            JSONObject conditionData = new JSONObject();
            conditionData.put("operator", conditionOperatorObj);
            conditionData.put("criteria", conditionCriteriaObj);
            ruleDetailsJSON.put("conditionData", conditionData);
            JSONArray actionColumnData = new JSONArray();
            DataObject actionRowDO = DBUtilities.getInstance().getRows("RuleActionTypes", null, "RULEACTIONTYPEID",
                    true, -1);
            Iterator actionTypesRow = actionRowDO.getRows("RuleActionTypes");
            Map<String, String> actionTypeMap = new HashMap<>();
            actionTypeMap.put("enable_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.enable_action"));
            actionTypeMap.put("disable_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.disable_action"));
            actionTypeMap.put("show_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.show_action"));
            actionTypeMap.put("hide_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.hide_action"));
            actionTypeMap.put("mandate_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.mandate_action"));
            actionTypeMap.put("non_mandate_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.non_mandate_action"));
            actionTypeMap.put("execute_script_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.execute_script_action"));
            actionTypeMap.put("add_options_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.add_options"));
            actionTypeMap.put("remove_options_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.remove_options"));
            actionTypeMap.put("set_field_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.set_field"));
            actionTypeMap.put("clear_field_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.clear_fields"));
            actionTypeMap.put("set_task_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.set_task"));
            actionTypeMap.put("unset_task_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.unset_task"));
            actionTypeMap.put("show_resource_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.show_resource"));
            actionTypeMap.put("hide_resource_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.hide_resource"));
            actionTypeMap.put("show_task_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.show_task"));
            actionTypeMap.put("hide_task_action",
                    bnd.getString("sdp.requests.fieldFormRules.actions.hide_task"));
            Boolean addScriptAction = false;
            JSONObject scriptActionObj = new JSONObject();
            ArrayList<String> changeModuleActions = new ArrayList<>();
            changeModuleActions.add("enable_action");
            changeModuleActions.add("disable_action");
            changeModuleActions.add("show_action");
            changeModuleActions.add("hide_action");
            changeModuleActions.add("mandate_action");
            changeModuleActions.add("non_mandate_action");
            // The action sets are nested: CHANGE gets the six field actions, INCIDENT adds the
            // option, field, and task actions, and SERVICE adds the resource show/hide actions on
            // top of that. A module outside these three gets no actions from this filter.
            ArrayList<String> incidentModuleActions = new ArrayList<>(changeModuleActions);
            incidentModuleActions.add("add_options_action");
            incidentModuleActions.add("remove_options_action");
            incidentModuleActions.add("set_field_action");
            incidentModuleActions.add("clear_field_action");
            incidentModuleActions.add("set_task_action");
            incidentModuleActions.add("unset_task_action");
            incidentModuleActions.add("show_task_action");
            incidentModuleActions.add("hide_task_action");
            ArrayList<String> serviceModuleActions = new ArrayList<>(incidentModuleActions);
            serviceModuleActions.add("show_resource_action");
            serviceModuleActions.add("hide_resource_action");
            while (actionTypesRow.hasNext()) {
                Row actionTypeRow = (Row) actionTypesRow.next();
                Long actionId = (Long) actionTypeRow.get("RULEACTIONTYPEID");
                String actionType = (String) actionTypeRow.get("ACTIONNAME");
                JSONObject actionObj = new JSONObject();
                actionObj.put("VALUE", actionType);
                // An action name that is missing from actionTypeMap gives a null title. org.json
                // treats a put with a null value as a removal, so that entry has no TITLE key.
                actionObj.put("TITLE", actionTypeMap.get(actionType));
                if (actionType.equals("execute_script_action")) {
                    scriptActionObj.put("TYPE", "script");
                    scriptActionObj.put("VALUE", actionType);
                    scriptActionObj.put("TITLE", actionTypeMap.get(actionType));
                    addScriptAction = true;
                } else if (actionType.equals("add_options_action") || actionType.equals("remove_options_action") || actionType.equals("set_field_action")) {
                    // These three actions take a field together with values, so they use the
                    // two-column editor type. All other non-script actions use multiselect.
                    actionObj.put("TYPE", "custom_fafr_two_column");
                } else {
                    actionObj.put("TYPE", "multiselect");
                }
                if (changeModuleActions.contains(actionType) && module.equals("CHANGE")) {
                    actionColumnData.put(actionObj);
                } else if (incidentModuleActions.contains(actionType) && module.equals("INCIDENT")) {
                    actionColumnData.put(actionObj);
                } else if (serviceModuleActions.contains(actionType) && module.equals("SERVICE")) {
                    actionColumnData.put(actionObj);
                }
            }
            // The script action is held back in the loop and appended here, so it always ends up
            // last in the list, whatever its position in the RULEACTIONTYPEID order. It is added
            // for any module, as long as an action type named execute_script_action exists.
            if (addScriptAction) {
                actionColumnData.put(scriptActionObj);
            }
            JSONObject actionOperatorObj = new JSONObject();
            actionOperatorObj.put("isSelectable", false);
            JSONObject actionDataList = (new JSONObject()).put("dataList", actionColumnData);
            JSONObject actionCriteriaObj = new JSONObject();
            actionCriteriaObj.put("isSelectable", false);
            JSONObject actionData = new JSONObject();
            actionData.put("operator", actionOperatorObj);
            actionData.put("columnData", actionDataList);
            actionData.put("criteria", actionCriteriaObj);
            ruleDetailsJSON.put("actionData", actionData);
            Criteria templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId,
                    QueryConstants.EQUAL);
            // Only request-type modules carry SHOWTOREQUESTER on the request template, so the flag
            // is left out for CHANGE.
            if (module.equals("INCIDENT") || module.equals("SERVICE")) {
                Boolean showToRequester = (Boolean) DBUtilities.getInstance().getResultObject("RequestTemplate_List",
                        templateCrit, "SHOWTOREQUESTER");
                ruleDetailsJSON.put("showToRequester", showToRequester);
            }
        } catch (Exception e) {
            logger.log(Level.INFO,
                    "Exception in getting rules creation details  for template Id ::{0} of module :: {1}",
                    new Object[] { templateId, module });
            e.printStackTrace();
        }
        return ruleDetailsJSON;
    }

    /**
     * Returns a new map on every call. A module other than INCIDENT, SERVICE, or CHANGE gives an
     * empty map, and a null module throws a NullPointerException.
     */
    public Map<String, String> getFieldMapForModule(String module) {
        Map<String, String> fieldMap = new HashMap<>();
        if (module.equals("INCIDENT") || module.equals("SERVICE")) {
            fieldMap.put("impactDetails", "IMPACTDETAILS");
            fieldMap.put("SUBCATEGORYID", "SUBCATEGORY");
            fieldMap.put("REQUESTTYPEID", "REQUESTTYPE");
            fieldMap.put("SERVICE", "SERVICECATEGORY");
            fieldMap.put("TECHNICIANID", "TECHNICIAN");
            fieldMap.put("PRIORITYID", "PRIORITY");
            fieldMap.put("CATEGORYID", "CATEGORY");
            fieldMap.put("URGENCYID", "URGENCY");
            fieldMap.put("IMPACTID", "IMPACT");
            fieldMap.put("STATUSID", "STATUS");
            fieldMap.put("EMAILCC", "EMAILCC");
            fieldMap.put("TITLE", "SUBJECT");
            fieldMap.put("LEVELID", "LEVEL");
            fieldMap.put("GROUPID", "GROUP");
            fieldMap.put("MODEID", "MODE");
            fieldMap.put("SITEID", "SITE");
            fieldMap.put("ITEMID", "ITEM");
        } else if (module.equals("CHANGE")) {
            fieldMap.put("INITIATORID", "INITIATOR");
            fieldMap.put("TECHNICIANID", "TECHNICIAN");
            fieldMap.put("CHANGEMANAGERID", "CHANGEMANAGER");
            fieldMap.put("SITEID", "SITE");
            fieldMap.put("GROUPID", "GROUP");
            fieldMap.put("CHANGETYPEID", "CHANGETYPE");
            fieldMap.put("CATEGORYID", "CATEGORY");
            fieldMap.put("SUBCATEGORYID", "SUBCATEGORY");
            fieldMap.put("ITEMID", "ITEM");
            fieldMap.put("IMPACTID", "IMPACT");
            fieldMap.put("URGENCYID", "URGENCY");
            fieldMap.put("PRIORITYID", "PRIORITY");
            fieldMap.put("RISKID", "RISK");
            fieldMap.put("WFSTAGEID", "STAGE");
            fieldMap.put("WFSTATUSID", "STATUS");
            fieldMap.put("SERVICEID", "SERVICE");
            fieldMap.put("ASSETID", "ASSET");
            fieldMap.put("TITLE", "TITLE");
            fieldMap.put("REASONFORCHANGEID", "REASONFORCHANGE");
            fieldMap.put("SCHEDULEDSTARTTIME", "SCHEDULEDSTARTTIME");
            fieldMap.put("SCHEDULEDENDTIME", "SCHEDULEDENDTIME");
            fieldMap.put("CREATEDTIME", "CREATEDTIME");
            fieldMap.put("COMPLETEDTIME", "COMPLETEDTIME");
            fieldMap.put("WORKFLOW", "WORKFLOW");
            fieldMap.put("TEMPLATE", "TEMPLATE");
            fieldMap.put("ISRETROSPECTIVE", "ISRETROSPECTIVE");
            
        }
        return fieldMap;
    }

    /**
     * Maps a field type label to an editor type. Keys mix display labels such as "Pick List" with
     * system field names such as "priority". "MultiSelect" maps to "multipleselect", a different
     * value from "multiselect". A new map is built on every call, so callers can change it freely.
     */
    public Map<String, String> getFieldTypeMap() {
        Map<String, String> fieldType = new HashMap<>();
        fieldType.put("Pick List", "multiselect");
        fieldType.put("Multiple", "multiselect");
        fieldType.put("Chooser", "multiselect");
        fieldType.put("status", "multiselect");
        fieldType.put("mode", "multiselect");
        fieldType.put("level", "multiselect");
        fieldType.put("priority", "multiselect");
        fieldType.put("technician", "multiselect");
        fieldType.put("group", "multiselect");
        fieldType.put("category", "multiselect");
        fieldType.put("subCategory", "multiselect");
        fieldType.put("item", "multiselect");
        fieldType.put("site", "multiselect");
        fieldType.put("emailcc", "multiselect");
        fieldType.put("Boolean", "multiselect");
        fieldType.put("Single Line", "text");
        fieldType.put("Multi Line", "textarea");
        fieldType.put("Description", "textarea");
        fieldType.put("Subject", "text");
        fieldType.put("reason", "textarea");
        fieldType.put("Text", "text");
        fieldType.put("Numeric Field", "number");
        fieldType.put("Numeric", "number");
        fieldType.put("Decimal", "number");
        fieldType.put("Decimal Field", "number");
        fieldType.put("Date/Time Field", "date");
        fieldType.put("Date/Time", "date");
        fieldType.put("createddate", "date");
        fieldType.put("respondeddate", "date");
        fieldType.put("duebydate", "date");
        fieldType.put("completeddate", "date");
        fieldType.put("resolveddate", "date");
        fieldType.put("frduebydate", "date");
        fieldType.put("Not Editable", "text");
        fieldType.put("MultiSelect", "multipleselect");
        return fieldType;
    }

    /**
     * Maps each task row's TEMPLATEID, as a string, to its title. A repeated id keeps the last
     * title read, and a result without the TaskTemplateDetails table gives an empty object.
     */
    public JSONObject getTemplateTaskJSON(Long templateId) {
        JSONObject tasksJson = new JSONObject();
        try {
            DataObject templateTaskDO = TemplateTaskReqUtils.getInstance().getTemplateTasks(templateId.toString());
            if(templateTaskDO.containsTable("TaskTemplateDetails")) {
                Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
                while (iter.hasNext()) {
                    Row taskRow = (Row) iter.next(); 
                    Long taskId = (Long) taskRow.get("TEMPLATEID");
                    String taskTitle = (String) taskRow.get("TITLE");
                    tasksJson.put(taskId.toString(), taskTitle);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tasksJson;
    }
    
    /**
     * Builds the value-to-label map for a resource question's options.
     */
    public JSONObject getResourceAllowedValues(JSONArray options) {
        JSONObject allowedOptions = new JSONObject();
        try{
            int len = options.length();
            
            for (int i = 0; i < len; i++) {
                Object option = options.get(i);
                // An option is either a plain string, used as both value and label, or an array
                // whose first element is the value and second the label. Any other type fails in
                // getJSONArray, and the options read up to that point are returned.
                if(option instanceof String ) {
                    allowedOptions.put((String) option, (String) option);
                } else {
                    JSONArray optionArr = options.getJSONArray(i);
                    allowedOptions.put(optionArr.getString(0), optionArr.getString(1));
                }
            }
            
            // A non-empty option list gets an extra "0" entry for the localized "not specified"
            // label. It replaces any option whose value is already "0". For example, ["High",
            // ["2","Low"]] gives {"High":"High", "2":"Low", "0":<not specified>}, while [] gives
            // {}.
            if(options.length() != 0) {
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                SDResourceBundle bnd = new SDResourceBundle(userId);
                allowedOptions.put("0", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"));
            }
            
        } catch (Exception e){
            e.printStackTrace();
        }
        return allowedOptions;
    }

    /**
     * Lists the questions of every non-fixed resource on the given service, keyed for use as rule
     * fields.
     */
    public JSONObject getTemplateResourcesJSON(Long templateId) {
        JSONObject resourceJson = new JSONObject();
        try {
            ServiceCatalogUtil sCatalogUtil = ServiceCatalogUtil.getInstance();
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);
            
            SelectQuery sql = new SelectQueryImpl(Table.getTable("CatalogResource"));
            // The template id is matched against SERVICEID, so this lists resources of the catalog
            // service with that id.
            sql.setCriteria(new Criteria(Column.getColumn("CatalogResource", "SERVICEID"), templateId,QueryConstants.EQUAL));
            sql.addSelectColumn(Column.getColumn("CatalogResource", "SERVICEID"));
            sql.addSelectColumn(Column.getColumn("CatalogResource", "UID"));
            sql.addSelectColumn(Column.getColumn("CatalogResource", "TITLE"));
            sql.addSelectColumn(Column.getColumn("CatalogResource", "FIXED"));

            DataObject crDO = DataAccessUtil.getInstance().get(sql);

            if (crDO.containsTable("CatalogResource")) {
                Iterator iter = crDO.getRows("CatalogResource");
                while (iter.hasNext()) {
                    Row resRow = (Row) iter.next();
                    Long resourceId = (Long) resRow.get("UID");
                    String resourceTitle = (String) resRow.get("TITLE");
                    Boolean fixed = (Boolean) resRow.get("FIXED");
                    if(!fixed) {
                        // Only resources that are not fixed are listed.
                        SelectQuery sql2 = new SelectQueryImpl(Table.getTable("Resource_Question"));
                        sql2.setCriteria(new Criteria(Column.getColumn("Resource_Question", "CatResID"), resourceId,QueryConstants.EQUAL));
                        sql2.addSelectColumn(Column.getColumn("Resource_Question", "UID"));
                        sql2.addSelectColumn(Column.getColumn("Resource_Question", "CatResID"));
                        sql2.addSelectColumn(Column.getColumn("Resource_Question", "QUESTIONID"));
                        DataObject qDO = DataAccessUtil.getInstance().get(sql2);
                        Iterator qiter = qDO.getRows("Resource_Question");
                        while (qiter.hasNext()) {
                            Row qR = (Row) qiter.next();
                            Long qid = (Long) qR.get("QUESTIONID");
                            JSONObject question = sCatalogUtil.getQuestionDetails(qid);
                            String questionId = question.getString("qid");
                            String questionTitle = question.getString("question");
                            String answerType = question.getString("answerType");
                            // The answer type maps to a field type: "text" stays text, "checkbox"
                            // becomes multicheckbox, and every other type falls back to
                            // multiselect.
                            String questionType = "multiselect";
                            if(answerType.equals("text")) {
                                questionType = answerType;
                            }
                            else if (answerType.equals("checkbox")) {
                                questionType = "multicheckbox";
                            }
                            JSONArray options = question.getJSONArray("options");
                            JSONObject allowedValues = getResourceAllowedValues(options);
                            if(options.length() != 0) {
                                allowedValues.put("0", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"));
                            }
                            
                            // The key joins the resource id and question id, for example resource
                            // 12 and question 7 give "RES_12_QUS_7". Different resources asking
                            // the same question therefore get separate entries.
                            String resourceQuestionId = "RES_"+resourceId+"_QUS_"+questionId;
                            
                            JSONObject updatedResource = new JSONObject();
                            updatedResource.put("VALUE", resourceQuestionId);
                            updatedResource.put("TITLE", questionTitle);
                            updatedResource.put("TYPE",  questionType);
                            updatedResource.put("CATEGORY", resourceTitle);
                            updatedResource.put("ResourceID", "RES_"+resourceId);
                            
                            updatedResource.put("AllowedValues", allowedValues);
                            resourceJson.put(resourceQuestionId, updatedResource);
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return resourceJson;
    }

    // for field form rules
    public org.json.JSONObject getApproverAllowedValues() {
        org.json.JSONObject allowedValues = new org.json.JSONObject();
        org.json.JSONObject rallowedValues = new org.json.JSONObject();
        org.json.JSONObject allowedValuesObject =new org.json.JSONObject();
        try {
            Map serviceApproverList = ServiceTemplateUtil.getInstance().getServiceApproverDetails();
            Set<Map.Entry<String,HashMap>> entrySet = serviceApproverList.entrySet();
            for ( Map.Entry<String , HashMap> entry : entrySet) {
                allowedValues.put(entry.getKey(),entry.getValue().get("NAME"));
                rallowedValues.put(entry.getValue().get("NAME").toString(),entry.getKey());
            }
            allowedValuesObject.put("allowedValues", allowedValues);
            allowedValuesObject.put("rallowedValues", rallowedValues);
        }
        catch(Exception e) {
                 e.printStackTrace();
        }
        return allowedValuesObject;
    }

    /**
     * Adds an APPROVALSTATUS entry to both given objects. Its allowed values are keyed by the
     * status id's string form.
     */
    public void getApprovalDetails( JSONObject fieldObject , JSONObject reversefieldObject ) {
        org.json.JSONObject allowedValuesAppr = new org.json.JSONObject();
        try {
                     ApprovalUtil.getInstance();
                     HashMap statusMap = ApprovalUtil.getApprStatusMap();
                     Long userId = ServiceDeskUtil.getInstance().getUserId();
                     SDResourceBundle bnd=new SDResourceBundle(userId);
                     Set<Map.Entry<Long, String>> entrySet = statusMap.entrySet();
                     for(Map.Entry<Long, String> entry : entrySet) {
                               allowedValuesAppr.put(entry.getKey().toString(),entry.getValue());
                     }
                     // The title list and the value list are read in lockstep, so they must keep
                     // the same length and order.
                     ArrayList<String> title = new ArrayList<String>();
                     title.add(bnd.getString("sdp.requests.fieldFormRules.actions.approval.ApprovalStatus"));
                     ArrayList<String> approval = new ArrayList<String>();
                     approval.add("APPROVALSTATUS");
                     Iterator itrApproval = approval.iterator();
                     Iterator itrTitle = title.iterator();
                     String category=bnd.getString("sdp.requests.fieldFormRules.scriptpopup.systemFields");
                     while(itrApproval.hasNext()) {
                         JSONObject obj = new JSONObject();
                         String value = (String)itrApproval.next();
                         String tit = (String)itrTitle.next();
                         if(value == "APPROVALSTATUS") {
                                      obj.put("AllowedValues",allowedValuesAppr);
                                      obj.put("TYPE","multiselect");
                         }
                         obj.put("VALUE",value);
                         obj.put("TITLE",tit);
                         obj.put("CATEGORY",category);
                         fieldObject.put(value,obj);
                         reversefieldObject.put(value,obj);
                    }
        }
        catch(Exception e) {
                logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> Approval Details");
                e.printStackTrace();
        }
    }

    public JSONObject getRequesterDetails( JSONObject reversefieldObject ) {
        org.json.JSONObject allowedValues = new org.json.JSONObject();
        org.json.JSONObject requesterDetails = new org.json.JSONObject();
        try {
                     Long userId = ServiceDeskUtil.getInstance().getUserId();
                     SDResourceBundle bnd=new SDResourceBundle(userId);
                     // Must stay parallel to the title list below: each value takes the title at
                     // the same index.
                     ArrayList<String> requester = new ArrayList<String>();
                     requester.add("REQUESTER");
                     requester.add("REQUESTER.JOBTITLE");
                     requester.add("REQUESTER.DEPARTMENT");
                     requester.add("REQUESTER.EMAILID");
                     ArrayList<String> title = new ArrayList<String>();
                     title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.name"));
                     title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.jobtitle"));
                     title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.department"));
                     title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.emailid"));
                     String category=bnd.getString("sdp.requests.fieldFormRules.actions.requester_details");
                     Iterator itrValue = requester.iterator();
                     Iterator itrTitle = title.iterator();
                     while(itrValue.hasNext()) {
                         JSONObject obj = new JSONObject();
                         String value = (String)itrValue.next();
                         String tit = (String)itrTitle.next();
                         obj.put("VALUE",value);
                         obj.put("TITLE",tit);
                         obj.put("TYPE","text");
                         // The same empty object is shared by every requester entry.
                         obj.put("AllowedValues", allowedValues);
                         obj.put("CATEGORY",category);
                         // Only the requester name is required; the other requester attributes may
                         // be empty.
                         if(value.equals("REQUESTER")){
                            obj.put("TYPE","text_notEmpty");
                         }
                         requesterDetails.put(value,obj);
                         reversefieldObject.put(value,obj);
                     }
        }
        catch(Exception e) {
                logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> Requester Details");
                e.printStackTrace();
        }
        return requesterDetails;
    }

    public JSONObject getLoginDetails(JSONObject reversefieldObject ) {
        org.json.JSONObject allowedValues = new org.json.JSONObject();
        org.json.JSONObject loginDetails = new org.json.JSONObject();
        try {
                     JSONObject rolesList = getRoleList();
                     Long userId = ServiceDeskUtil.getInstance().getUserId();
                     SDResourceBundle bnd=new SDResourceBundle(userId);
                     // Must stay parallel to the title list below: each value takes the title at
                     // the same index.
                     ArrayList<String> loginValue = new ArrayList<String>();
                     loginValue.add("LOGGEDIN_USERID");
                     loginValue.add("USERNAME");
                     loginValue.add("LOGINNAME");
                     loginValue.add("ROLES");
                     ArrayList<String> title = new ArrayList<String>();
                     title.add(bnd.getString("sdp.requests.fieldFormRules.actions.userId"));
                     title.add(bnd.getString("sdp.requests.fieldFormRules.actions.userName"));
                     title.add(bnd.getString("sdp.requests.fieldFormRules.actions.loginname"));
                     title.add(bnd.getString("common.roles"));
                     String category=bnd.getString("sdp.requests.fieldFormRules.actions.login_details");
                     Iterator itrVal = loginValue.iterator();
                     Iterator itrTit = title.iterator();
                     while(itrVal.hasNext()) {
                         String value = (String)itrVal.next();
                         String tit = (String)itrTit.next();
                         JSONObject obj = new JSONObject();
                         obj.put("VALUE",value);
                         obj.put("TITLE",tit);
                         // Only ROLES carries allowed values, taken from getRoleList.
                         // LOGGEDIN_USERID is numeric, and every login entry must be non-empty.
                         if(value.equals("ROLES")) {
                            obj.put("TYPE","multiselect_notEmpty");
                            obj.put("AllowedValues",rolesList);
                         }
                         else if(value.equals("LOGGEDIN_USERID")) {
                            obj.put("TYPE","number_notEmpty");
                            obj.put("AllowedValues",allowedValues);
                         }
                        else{
                            obj.put("TYPE","text_notEmpty");
                            obj.put("AllowedValues",allowedValues);
                         }
                         obj.put("CATEGORY",category);
                         loginDetails.put(value,obj);
                         reversefieldObject.put(value,obj);
                     }
        }
        catch(Exception e) {
                logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> login Details");
                e.printStackTrace();
        }
        return loginDetails;
    }

    /**
     * Gives the fields which are present in the given template of the selected module.
     * @param module
     * @return JSON with the login, requester and field details
     */
    public  JSONObject getFieldJSON(String module, Long templateId, HttpServletRequest request) {
        JSONObject resultFieldObject = new JSONObject();
        JSONObject fieldObject = new JSONObject();
        JSONObject reversefieldObject = new JSONObject();
        Map<String, String> fieldType = getFieldTypeMap();
        Map<String, String> fieldMap = getFieldMapForModule(module);
        List<String> unwantedChangeFields = ChangeManagementUtil.getInstance().getUnwantedFieldsForChangeFAFR();
        try {
                     // The login, requester and approval helpers fill reversefieldObject before
                     // the template fields. A template field with the same name replaces their
                     // entry.
                     JSONObject loginJson = getLoginDetails(reversefieldObject);
                     JSONObject requesterJson = getRequesterDetails(reversefieldObject);
                     getApprovalDetails(fieldObject,reversefieldObject);
                     resultFieldObject.put("LOGINDETAILS",loginJson);
                     resultFieldObject.put("REQUESTERDETAILS",requesterJson);
                     Long userId = null;
                     // With a request, the user id is read from the session attribute "userID".
                     // Otherwise the current user from ServiceDeskUtil is used.
                     if(request != null) {
                         userId = (Long) request.getSession().getAttribute("userID");
                     }
                     else{
                         userId = ServiceDeskUtil.getInstance().getUserId();
                     }
                     SDResourceBundle bnd = new SDResourceBundle(userId);
                     ArrayList fieldDetails =null;
                     if(module.equals("INCIDENT")) {
                                    fieldDetails = getInstance().getWorkOrderFieldDetails(request,templateId,"Technician",null,"edit",null,false,false);
                          }else if(module.equals("SERVICE")) {
                                    fieldDetails = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(null, templateId , "Technician", null, "edit",null,false,false);
                         }else if(module.equals("CHANGE")){
                                    fieldDetails=ChangeTemplateUtil.getInstance().getTemplateFieldsListForFAFR(templateId,userId);
                         }
                         JSONObject CSI = WorkOrderUtil.getInstance().getCSIModel();
             JSONObject subCategoryJSON =new JSONObject();
                         JSONObject itemAllowedValues =new JSONObject();
                         JSONObject SubCategoryJSONOld =new JSONObject();
                         JSONObject ItemAllowedValuesOld =new JSONObject();
                         Iterator<String> keys = CSI.keys();
                         while(keys.hasNext()) {
                                        String categorykey = keys.next();
                                        JSONArray category = CSI.getJSONArray(categorykey);
                                        // Each CSI entry is an array of [display name, object of
                                        // children]. Services and items use the same layout, so
                                        // index 0 is always the name and index 1 the next level.
                                        JSONObject serviceObject = category.getJSONObject(1);
                                        String categoryVal = category.getString(0);
                                        Iterator<String> servicekeys = serviceObject.keys();
                                        while(servicekeys.hasNext()) {
                                                       String servicekey = servicekeys.next();
                                                       JSONArray service = serviceObject.getJSONArray(servicekey);
                                                       String serviceVal = service.getString(0);
                                            // Ids from all categories go into one flat object. The
                                            // same service or item id seen under two parents keeps
                                            // the last label written.
                                            SubCategoryJSONOld.put(servicekey,serviceVal);
                                                       // The label is written child first. A service
                                                       // "Laptop" under category "Hardware" becomes
                                                       // "Laptop>>Hardware", and an item "Battery" under it
                                                       // becomes "Battery>>Laptop>>Hardware".
                                                       serviceVal = serviceVal+">>"+categoryVal;
                                            subCategoryJSON.put(servicekey, serviceVal);
                                                       JSONObject itemObject = service.getJSONObject(1);
                                                       Iterator<String> itemkeys = itemObject.keys();
                                                       while(itemkeys.hasNext()) {
                                                                      String itemkey = itemkeys.next();
                                                                      JSONArray item = itemObject.getJSONArray(itemkey);
                                                                      String itemVal = item.getString(0);
                                                                      ItemAllowedValuesOld.put(itemkey,itemVal);
                                                                      itemVal = itemVal+">>"+serviceVal;
                                                                      itemAllowedValues.put(itemkey,itemVal);
                                                       }
                                        }
                         }
            /*
             *  prepare JSON for change and it's stages, status
             */
                     JSONObject changeStatusJSONComputed = new JSONObject();
                     JSONObject changeStatusJSONOrig = new JSONObject();
                    // Stage and status labels are built only for CHANGE. For other modules both
                    // objects stay empty.
                    if(module.equals("CHANGE")){
                        DataObject changeStageStatusModel =CMQueryUtil.getInstance().getStageStatusModelforutil();
                        Iterator itStg = changeStageStatusModel.getRows("Change_StageDefinition");
                        while(itStg.hasNext()){
                             Row stage = (Row) itStg.next();
                             Long stageId = (Long) stage.get("WFSTAGEID");
                             String stageName = (String) stage.get("DISPLAYNAME");
                             Criteria critStg = new Criteria(Column.getColumn("Change_StageDefinition", "WFSTAGEID"), stageId, QueryConstants.EQUAL);
                             Iterator itSts = changeStageStatusModel.getRows("Change_StatusDefinition",critStg);
                             while(itSts.hasNext()){
                                 Row status = (Row) itSts.next();
                                 Long statusId = (Long) status.get("WFSTATUSID");
                                 String statusName = (String) status.get("STATUSDISPLAYNAME");
                                 changeStatusJSONOrig.put(statusId.toString(),statusName);
                                 // Here the parent comes first, unlike the CSI labels. For
                                 // example, stage "Planning" and status "Open" give
                                 // "Planning>>Open".
                                 statusName = stageName+">>"+statusName;
                                 changeStatusJSONComputed.put(statusId.toString(),statusName);
                             }
                        }
                    }
                     Iterator fdIter= fieldDetails.iterator();
                         while(fdIter.hasNext()) {
                              JSONObject fieldJSON = new JSONObject();
                              JSONObject allowedValuesObj =new JSONObject();
                              JSONObject reversefieldJSON = new JSONObject();
                              JSONObject reverseAllowedValues =new JSONObject();
                              FieldDetail fd = (FieldDetail) fdIter.next();
                              Boolean isUDF =fd.getIsUDF();
                              String viewId = fd.getName();
                              String title = fd.getDisplayName();
                              // The unwanted-field check uses the raw field name, before fieldMap
                              // renames it. A list entry must therefore hold the original name.
                              if(module.equals("CHANGE") && unwantedChangeFields.contains(viewId)) {
                                      continue;
                              }
                              // Every later check (ASSET, SERVICE, GROUP, STATUS and so on)
                              // compares against the mapped name.
                              if(fieldMap.containsKey(viewId)) {
                                               viewId = fieldMap.get(viewId);
                              }
                              String fieldtype ;
                              // UDFs always use getType. System fields prefer the major type. The
                              // ASSET, COMPLETEDTIME and SERVICE overrides apply only when a major
                              // type exists, otherwise getType is used unchanged.
                              if(isUDF) {
                                 fieldtype = fd.getType();
                              }
                              else{
                                 fieldtype = fd.getMajorType();
                                 if(fieldtype == null) {
                                    fieldtype = fd.getType();
                                 }
                                 else {
                                    if(viewId.equals("ASSET") && module.equals("CHANGE")) {
                                               fieldtype = "text";
                                            }
                                            else if(viewId.equals("COMPLETEDTIME")) {
                                               fieldtype = "date";
                                            }
                                            else if(viewId.equals("SERVICE") && module.equals("CHANGE")){
                                               fieldtype = "MultiSelect";
                                            }
                                  }
                              }
                              // The translation runs after the overrides, so "text", "date" and
                              // "MultiSelect" can themselves be remapped here.
                              if(fieldType.containsKey(fieldtype)) {
                                 fieldtype = fieldType.get(fieldtype);
                              }
                              // System field titles are resource keys. When a key is missing, the
                              // raw title is kept and only a FINE message is logged.
                              if(!isUDF) {
                                    try{
                                        title=bnd.getString(title);
                                    }catch(MissingResourceException ex){
                                        logger.log(Level.FINE,"field title not i18n-ed");
                                    }
                              }
                              if(fd.getAllowedValues() != null && fd.getAllowedValues().size() > 0 ) {
                                    Iterator iter = fd.getAllowedValues().iterator();
                                    String val,key;
                                    while(iter.hasNext()) {
                                               if(isUDF) {
                                                   // UDF allowed values are plain objects, so the key
                                                   // and the value are both the value's string form.
                                                   key =  val = iter.next().toString();
                                                }
                                                else{
                                                   CommonListForm f = (CommonListForm)iter.next();
                                                   key = f.getId();
                                                   val = f.getName();
                                               }
                                               allowedValuesObj.put(key,val);
                                               // The reverse map is keyed by display name. When two
                                               // ids share a name, the last id put wins.
                                               reverseAllowedValues.put(val,key);
                                    }
                    if(viewId.equals("GROUP") || viewId.equals("SITE")){
                        allowedValuesObj=new JSONObject();
                        Iterator<String> allowedKeys=reverseAllowedValues.keys();
                        // GROUP and SITE are rebuilt from the name-to-id map and keep at most five
                        // entries. The five are the first in that map's iteration order, not the
                        // template order: a group list of 8 names gives 5 entries. Names that
                        // occurred twice were already collapsed to one id.
                        for(int i=0;allowedKeys.hasNext() && i <5;i++){
                            String value=allowedKeys.next();
                            allowedValuesObj.put(reverseAllowedValues.getString(value),value);
                        }
                    }
                              }
                              // Approver values replace whatever the field detail supplied, in
                              // both directions. The type is set here, after the translation step,
                              // so it stays "multipleselect" as written.
                              if(viewId.equals("APPROVERS")) {
                                    fieldtype = "multipleselect";
                                JSONObject approversAllowedValues=new JSONObject();
                                    approversAllowedValues = getApproverAllowedValues();
                                allowedValuesObj = approversAllowedValues.getJSONObject("allowedValues");
                                reverseAllowedValues = approversAllowedValues.getJSONObject("rallowedValues");
                                                       }
                          // SUBCATEGORY and ITEM use the CSI-derived labels that carry the parent
                          // path. ALLOWEDVALUESOLD keeps the bare names under the same ids.
                          if (viewId.equals("SUBCATEGORY")) {
                                        allowedValuesObj = subCategoryJSON;
                                        fieldJSON.put("ALLOWEDVALUESOLD", SubCategoryJSONOld);
                             }
                         else if (viewId.equals("ITEM")) {
                                    allowedValuesObj = itemAllowedValues;
                                        fieldJSON.put("ALLOWEDVALUESOLD", ItemAllowedValuesOld);
                            }
                              else if(!viewId.equals("GROUP") && !viewId.equals("TECHNICIAN")){
                                        reversefieldJSON.put("AllowedValues",reverseAllowedValues);
                                       }
                        
                        // For change templates, STATUS always uses the stage>>status labels,
                        // overriding values taken from the field detail. The plain status names go
                        // under ALLOWEDVALUESOLD.
                        if(module.equals("CHANGE") && viewId.equals("STATUS")){
                            allowedValuesObj = changeStatusJSONComputed;
                            fieldJSON.put("ALLOWEDVALUESOLD", changeStatusJSONOrig);
                        }  
                                   reversefieldJSON.put("TITLE",title);
                                   reversefieldJSON.put("TYPE",fieldtype);
                                       fieldJSON.put("AllowedValues",allowedValuesObj);
                                        // Names listed here are never offered as rule fields, even
                                        // when the template contains them.
                                        ArrayList fieldsList =new ArrayList();
                          /* Removing unwanted fields from fieldList */
                                           fieldsList.add("REQUESTERDETAILS");
                                           fieldsList.add("ATTACHMENT");
                                           fieldsList.add("EDITORID");
                                           fieldsList.add("COMPLETEDDATE");
                                           fieldsList.add("RESOLVEDDATE");
                                           fieldsList.add("RESPONDEDDATE");
                                           fieldsList.add("FR_DUETIME");
                                               Collections.sort(fieldsList);
                                              // A field is published only when its position is not
                                              // -1 and its mapped name is not in the list above.
                                              // Skipped fields are missing from both FIELDOBJECT
                                              // and REVFIELDOBJECT.
                                              if(fd.getPosition() != -1 && !fieldsList.contains(viewId)) {
                                                           ArrayList systemFields = new ArrayList();
                                                                   systemFields.add("STATUS");
                                                                   systemFields.add("GROUP");
                                                                   systemFields.add("SITE");
                                      if( (fieldtype.equals("select") || fieldtype.equals("multiselect")) && !systemFields.contains(viewId)) {
                                                // Adds a "0" entry for "not specified" to select and
                                                // multiselect fields, except STATUS, GROUP and SITE.
                                                // For SUBCATEGORY and ITEM this writes into the
                                                // shared CSI-derived object itself. APPROVERS never
                                                // gets it, because its type "multipleselect" is set
                                                // after the fieldType translation and matches
                                                // neither test.
                                                allowedValuesObj.put("0", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"));
                                            }
                                                        fieldJSON.put("TITLE", title);
                                                        fieldJSON.put("IsUDF",isUDF);
                                                        fieldJSON.put("TYPE",fieldtype);
                                                        fieldJSON.put("VALUE",viewId);
                                                        if(isUDF) {
                                                           fieldJSON.put("CATEGORY",bnd.getString("sdp.requests.fieldFormRules.scriptpopup.additionalFields"));
                                                       }
                                                       else {
                                                           fieldJSON.put("CATEGORY",bnd.getString("sdp.requests.fieldFormRules.scriptpopup.systemFields"));
                                                        }
                                                       fieldObject.put(viewId,fieldJSON);
                                                       reversefieldObject.put(viewId,reversefieldJSON);
                                }
                                // These puts are inside the loop. If the template yields no field
                                // details, the result has only LOGINDETAILS and REQUESTERDETAILS,
                                // and the APPROVALSTATUS entry written into fieldObject never
                                // reaches the caller.
                                resultFieldObject.put("FIELDOBJECT", fieldObject);
                                resultFieldObject.put("REVFIELDOBJECT", reversefieldObject);
                         }
        }catch(Exception ex) {
                   logger.log(Level.INFO, "Exception in getting fields JSON  for template Id ::{0} of module :: {1}" , new Object[]{templateId,module});
                   ex.printStackTrace();
        }
        return resultFieldObject;
    }

    /**
     * The templateid text is parsed as a Long. A non-numeric value throws before anything is
     * added, so an empty array is returned.
     */
    public JSONArray getAllTemplatesOfModule(String module,String templateid) {
               JSONArray templates = new JSONArray();

               try {
                 if(module.equals("SERVICE") || module.equals("INCIDENT")) {
                               boolean isCatalog = false;
                               if(module.equals("SERVICE")){
                                 isCatalog = true;
                               }
                               Long userId =  ServiceDeskUtil.getInstance().getUserId();
                               // This criteria is used only for incident templates. The service
                               // branch below selects by parent service and catalog flag alone.
                               Criteria templateCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(isCatalog), QueryConstants.EQUAL).and(RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(userId)).and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "INACTIVE", QueryConstants.NOT_EQUAL));
                               DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
                               Iterator ruleFieldTemplates = allTemplDO.getRows("RequestTemplate_List",templateCriteria);
                               Long templId = new Long(templateid);
                               // One category is added per active service, with an empty TEMPLATES
                               // array when the service has no templates.
                               if(isCatalog){
                                 DataObject dob =ServiceCatalogUtil.getInstance().getActiveServicesDO();
                                 Iterator rowIter = dob.getRows("ServiceDefinition");
                                 while(rowIter.hasNext()){
                                   Row  serviceRow = (Row) rowIter.next();
                                   Long  serviceId = (Long) serviceRow.get("SERVICEID");
                                   String serviceName =(String) serviceRow.get("NAME");
                                   JSONArray serviceTemplates = new JSONArray();
                                   Criteria serviceCategoryCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceId, QueryConstants.EQUAL);
                                   Criteria getServiceTemplatesCrit = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.TRUE,QueryConstants.EQUAL);
                                   serviceCategoryCrit = serviceCategoryCrit.and(getServiceTemplatesCrit);
                                   Iterator templateRowItr = allTemplDO.getRows("RequestTemplate_List",serviceCategoryCrit);
                                   while(templateRowItr.hasNext()) {
                                       Row templateRow = (Row)templateRowItr.next();              
                                       Long templateId = (Long)templateRow.get("TEMPLATEID");
                                       String templateName = (String)templateRow.get("TEMPLATENAME");  
                                       // The template being edited and template id 5 are always
                                       // left out.
                                       if(templateId.equals(templId) || templateId.equals(new Long(5)) ){
                                         continue;
                                       }
                                     serviceTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE",templateName));
                                  }
                               JSONObject serviceCategory = new JSONObject();
                               serviceCategory.put("CATEGORY", serviceName);
                               serviceCategory.put("TEMPLATES",serviceTemplates);
                               templates.put(serviceCategory);
                         }
                  }else{
                       JSONArray incidentTemplates = new JSONArray ();
                       while(ruleFieldTemplates.hasNext()){
                        Row templateRow = (Row) ruleFieldTemplates.next();
                        Long templateId = (Long) templateRow.get("TEMPLATEID");
                        String templateName = (String)templateRow.get("TEMPLATENAME");
                        if(templateId.equals(templId) ||  templateId.equals(new Long(5)) ) {
                                       continue;
                        }
                        incidentTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE",templateName));
                      }
                      JSONObject templatesCategory = new JSONObject();
                      // This category label is a fixed English string and is not taken from the
                      // resource bundle.
                      templatesCategory.put("CATEGORY", "Incident Templates");
                      templatesCategory.put("TEMPLATES",incidentTemplates);
                      templates.put(templatesCategory);
                 }
             }else if(module.equals("CHANGE")) {
                 Long tempId = new Long(templateid);
                 JSONArray changeTemplates = new JSONArray();
                 ReadOnlyMap<Long, String> changeTemplatesMap = ChangeTemplateUtil.getInstance().getAllTemplates();
                 // Change templates go into a single group with no CATEGORY key. Only the template
                 // being edited is left out.
                 for (Object templateId : changeTemplatesMap.keySet()) {
                     if (templateId.equals(tempId)) {
                         continue;
                     }
                     String templateName = (String) ((ReadOnlyMap) changeTemplatesMap).get(templateId);
                     changeTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE", templateName));
                 }
                 JSONObject templatesCategory = new JSONObject();
                 templatesCategory.put("TEMPLATES", changeTemplates);
                 templates.put(templatesCategory);
             }
            }catch(Exception ex) {
                logger.log(Level.INFO, "Exception in getting templates list  for  module :: {0}",module);
                ex.printStackTrace();
            }
        return templates;
    }

    /**
     * Replaces the module code with its display label. An unrecognised module returns that code
     * with an empty name and comment. If anything fails, including a template row not being found,
     * the result is an empty object.
     */
    public JSONObject getSubModuleDetails(String module, Long templateId) {
		JSONObject templateDetails = new JSONObject();
		try {
			String templateName = "";
			String templateComment = "";
			if (module.equals("INCIDENT")) {
				module = "Request Template";
				Criteria moduleCriteria = (new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId,QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), false,QueryConstants.EQUAL));
				Row templateRow = DBUtilities.getInstance().getTheFirstRow("RequestTemplate_List", moduleCriteria);
				templateName = (String) templateRow.get("TEMPLATENAME");
				templateComment = (String) templateRow.get("COMMENTS");
			} else if (module.equals("SERVICE")) {
				module = "Service Template";
				Criteria moduleCriteria = (new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL));
				Row templateRow = DBUtilities.getInstance().getTheFirstRow("RequestTemplate_List", moduleCriteria);
				templateName = (String) templateRow.get("TEMPLATENAME");
				templateComment = (String) templateRow.get("COMMENTS");
	
			} else if (module.equals("CHANGE")) {
				module = "Change Template";
				Criteria moduleCriteria = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
				DataObject changeTpltDO = CMQueryUtil.getInstance().getChTpltDO();
				templateName = (String) changeTpltDO.getValue("ChangeTemplate", "NAME", moduleCriteria);
				templateComment = (String) changeTpltDO.getValue("ChangeTemplate", "COMMENTS", moduleCriteria);
			}
			templateDetails.put("module", module);
			templateDetails.put("templateName", templateName);
			templateDetails.put("templateComment", templateComment);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting sub module details  for template Id ::{0} of module :: {1}", new Object[] { templateId, module });
			e.printStackTrace();
		}
		return templateDetails;
	}

	/**
	 * Splits fields into two columns. Even positions go to the first column with tab indexes 1, 3,
	 * 5 and so on. Odd positions go to the second column with 2, 4, 6 and so on. The result lists
	 * the first column, then the second. For example, positions 0, 1 and 2 get tab indexes 1, 2
	 * and 3 and come back ordered 0, 2, 1.
	 */
	public ArrayList<FieldDetail> transformFieldsArray(ArrayList<FieldDetail> fields) {
		ArrayList<FieldDetail> newFdList = new ArrayList<>();
		ArrayList<FieldDetail> evenArray = new ArrayList<>();
		int fieldsCnt = fields.size();
		Integer oddIndex = 1;
		Integer evenIndex = 2;
		Integer currentPosition = 0;
		for (int cnt = 0; cnt < fieldsCnt; cnt++) {
			FieldDetail fd = fields.get(cnt);
			try {
				String name = fd.getName();
				// CIID is kept only while the Assets module is enabled. Fields at position -1 are
				// dropped.
				if (!"CIID".equals(name) || ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
					Integer pos = fd.getPosition();
					if (pos != -1) {
						if (pos % 2 == 0) {
							newFdList.add(fd);
							fd.setTabIndex(oddIndex);
							oddIndex = oddIndex + 2;
						} else {
							evenArray.add(fd);
							fd.setTabIndex(evenIndex);
							evenIndex = evenIndex + 2;
						}
						// Records the position after the last good one, so a failing field that
						// follows gets the next slot.
						currentPosition = pos + 1;
					}
				}
			} catch (Exception e) {
				// On failure the field is placed at currentPosition, and its column is chosen by
				// its index in the input list rather than by its position.
				fd.setPosition(currentPosition);
				if (cnt % 2 == 0) {
					newFdList.add(fd);
					fd.setTabIndex(oddIndex);
					oddIndex = oddIndex + 2;
				} else {
					evenArray.add(fd);
					fd.setTabIndex(evenIndex);
					evenIndex = evenIndex + 2;
				}
				currentPosition = currentPosition + 1;
			}
		}

		if (!evenArray.isEmpty()) {
			Iterator<FieldDetail> evenItr = evenArray.iterator();
			while (evenItr.hasNext()) {
				newFdList.add(evenItr.next());
			}
		}
		return newFdList;

	}

	public boolean checkIncidentUDFNameAvailability(String udfName, Boolean isCommon, Boolean isAdd) throws Exception {
		if (checkIncidentUDFNameMatches(udfName, "WorkOrder_Fields", false, isAdd)) {
			return false;
		}
		if (checkIncidentUDFNameMatches(udfName, "WorkOrder_Multi_Fields", false, isAdd)) {
			return false;
		}
		// Common fields must also be unique among service catalog field names.
		if(isCommon) {
			return ServiceCatalogUtil.getInstance().checkUDFNameAvalability(udfName, "0", true);
		}
		return true;
	}

	public boolean checkIncidentUDFNameMatches(String udfName, String tableName, Boolean isCommon, Boolean isAdd) throws Exception {
		Criteria namePresent = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), udfName, QueryConstants.EQUAL, Boolean.FALSE);
		if (isCommon) {
			namePresent = namePresent.and(new Criteria(Column.getColumn("ColumnAliases","IS_COMMON"), true, QueryConstants.EQUAL));
		}
		DataObject udfDO = HdServiceDeskUtil.getInstance().getUDFDO(tableName);
		Row udfRow = udfDO.getRow("ColumnAliases", namePresent);
		logger.log(Level.FINE, "ColumnAliases udfRow " +udfRow);
		// When adding, any existing alias that matches the name case-insensitively means it is
		// taken. When editing, the field's own alias is one match, so only more than one match
		// means it is taken.
		if(isAdd) {
			if(udfRow != null && udfRow.get("ALIASNAME").toString().equalsIgnoreCase(udfName)) {
				return true;
			}
		}else {
			int size = 0;
		    Iterator udfRowIterator = udfDO.getRows("ColumnAliases", namePresent);
		    while (udfRowIterator.hasNext()) {
		    size++;
		    udfRowIterator.next();
		    }
		    if(size > 1) {
		    	return true;
		    }
		}
		return false;
	}

    public void deleteFromTemplateGroupMapping(String queueName) {
		try {
			DataObject queuesDO = QueueUtil.getInstance().getAllQueuesDO(Long.valueOf(-1L));
			Criteria queueNameCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), queueName, QueryConstants.EQUAL);
			Iterator queuesIterator = queuesDO.getRows("QueueDefinition", queueNameCrit);
			// Mappings are removed only when no queue with this name remains.
			if (!queuesIterator.hasNext()) {
				Criteria tempGrpMappingCrit = new Criteria(Column.getColumn("TemplateToGroupMapping", "QUEUENAME"), queueName,QueryConstants.EQUAL);
				DataObject tempGrpMapDO = DataAccessUtil.getInstance().get("TemplateToGroupMapping", tempGrpMappingCrit);
				if(tempGrpMapDO != null) {
					Iterator tempGrpMapRows = tempGrpMapDO.getRows("TemplateToGroupMapping");
					// Template IDs are collected before the delete so that updateHasGroupColumn
					// can recheck them afterwards. Running that check before the delete would
					// still find these mappings.
					ArrayList templateIds = new ArrayList();
					while(tempGrpMapRows.hasNext()) {
						Row tempGrpMapRow = (Row) tempGrpMapRows.next();
						templateIds.add(tempGrpMapRow.get("TEMPLATEID"));
					}
					Criteria deleteCriteria = new Criteria(Column.getColumn("TemplateToGroupMapping", "QUEUENAME"), queueName,QueryConstants.EQUAL);
					ResourcesUtil.getInstance().delete(deleteCriteria);
					updateHasGroupColumn(templateIds);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public JSONObject getRoleList() {
		JSONObject rolesList = new JSONObject();
		try {
			// Get all roles
			SelectQuery sqImpl = AdminSelectQueryUtil.getInstance().getRoleSelectQuery();
			DataObject dObject = ResourcesUtil.getInstance().get(sqImpl);
			if (dObject.containsTable("AaaRole")) {
				Iterator it = dObject.getRows("AaaRole");
				while (it.hasNext()) {
					Row roleRow = (Row) it.next();
					String role_name = (String) roleRow.get("NAME");
					// Each role name maps to itself, so roles with the same name collapse into one
					// entry.
					rolesList.put(role_name, role_name);
				}
			}
		} catch (Exception e) {
		 e.printStackTrace();
	   }
		return rolesList;
	}

	/**
	 * Reads the whole mapping table once. Each given template that has no mapping left gets
	 * HAS_GROUP set to false. Templates that still map to another group are not changed.
	 */
	public  void updateHasGroupColumn(List templateIds) {
		try {
			if (templateIds != null) {
				ArrayList tempIds = new ArrayList();
				SelectQuery tempGrpMapSQL = new SelectQueryImpl(Table.getTable("TemplateToGroupMapping"));
				tempGrpMapSQL.addSelectColumn(Column.getColumn("TemplateToGroupMapping", "*"));
				DataObject tempGrpMapDO = DataAccessUtil.getInstance().get(tempGrpMapSQL);
				for (int i = 0; i < templateIds.size(); i++) {
					Criteria tempCrit = new Criteria(Column.getColumn("TemplateToGroupMapping", "TEMPLATEID"),templateIds.get(i), QueryConstants.EQUAL);
					Iterator tempIdIterator = tempGrpMapDO.getRows("TemplateToGroupMapping", tempCrit);
					if (!tempIdIterator.hasNext()) {
						tempIds.add(templateIds.get(i));
					}
				}
				UpdateQuery hasGrpUpdateQry = new UpdateQueryImpl("RequestTemplate_List");
				Criteria templateIDCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),tempIds.toArray(), QueryConstants.IN);
				hasGrpUpdateQry.setCriteria(templateIDCrit);
				hasGrpUpdateQry.setUpdateColumn("HAS_GROUP", false);
				ResourcesUtil.getInstance().update(hasGrpUpdateQry);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Method to update UDF name entered for the fields associated with templates
	 * 
	 * @param oldFieldName
	 * @param newFieldName
	 * @param isIncident
	 * @param isCommon
	 * @param serviceID
	 * @throws Exception
	 */
	public void updateTemplateUDFName(String oldFieldName, String newFieldName, boolean isIncident, boolean isCommon, Long serviceID) throws Exception {

		Criteria fieldCriteria = getFormCustomizerCriteria(oldFieldName, isIncident, isCommon, serviceID);
		if (fieldCriteria == null) {
			return;
		}
		// Scenario: If the field has a single entry in FORM_CUSTOMIZER, change it and return
		if (hasDuplicateEntryInFC(oldFieldName, newFieldName)) {
			logger.log(Level.INFO, " Duplication entry found in FORM_CUSTOMIZER table for Field {0}", oldFieldName);
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Form_Customizer"));
			sq.addSelectColumn(new Column("Form_Customizer", "*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("Form_Customizer", "FORM_NAME"), true));
			sq.setCriteria(fieldCriteria);
			DataObject dob = ResourcesUtil.getInstance().get(sq);
			Iterator iter = dob.getRows("Form_Customizer");
           String formName = null;
		   Row formRow = null;
		   boolean updateDuplicate = false;
		   ArrayList rowsToBeAdded = new ArrayList();
		   while (iter.hasNext()) {
			       Row row = (Row) iter.next();
        		   String currentForm = (String) row.get("FORM_NAME");
        		   // formName starts as null, so the first row always begins a new form.
        		   if (!currentForm.equals(formName)) {
            			// New form iterator started for this form
            			if (updateDuplicate) {
            				// Previous form had no duplicate row to keep the old name,
            				// so add one for the previous form
            				Row newRow = new Row("Form_Customizer");
            				newRow.set("FORM_NAME", formRow.get("FORM_NAME"));
            				newRow.set("FIELD_NAME", oldFieldName.toLowerCase()); // taking care of old name under the previous form
            				newRow.set("MANDATORY", formRow.get("MANDATORY"));
            				newRow.set("EDIT", formRow.get("EDIT"));
            				newRow.set("VIEWABLE", formRow.get("VIEWABLE"));
            				newRow.set("INDEX_TECH", formRow.get("INDEX_TECH"));
            				newRow.set("INDEX_REQ", formRow.get("INDEX_REQ"));
            				rowsToBeAdded.add(newRow);
            			}
            			// updating the new field name under this form and continuing with the next row
            			row.set("FIELD_NAME", newFieldName.toLowerCase()); 
            			dob.updateRow(row);
            			formName = currentForm;
            			formRow = row;
            			updateDuplicate = true;
            			continue;
        		   } else if (updateDuplicate) {
            				// Duplicate row without field edit found! Update this row with the first row details
            				row.set("MANDATORY", formRow.get("MANDATORY"));
            				row.set("EDIT", formRow.get("EDIT"));
            				row.set("VIEWABLE", formRow.get("VIEWABLE"));
            				row.set("INDEX_TECH", formRow.get("INDEX_TECH"));
            				row.set("INDEX_REQ", formRow.get("INDEX_REQ"));
            				dob.updateRow(row);
            				updateDuplicate = false;
        		   }
    	    }
		   //!! IMPORTANT: Updation should be performed after iterating the full DO
		   for (int i = 0; i < rowsToBeAdded.size(); i++) {
			    dob.addRow((Row) rowsToBeAdded.get(i));
		   }
		   ResourcesUtil.getInstance().update(dob);
        } else {
        	logger.log(Level.INFO, "No Duplication entry for Field {0} in FORM_CUSTOMIZER table", oldFieldName);
        	UpdateQuery uq = new UpdateQueryImpl("Form_Customizer");
        	uq.setCriteria(fieldCriteria);
        	// Form_Customizer stores field names in lower case, so both the lookup criteria and
        	// the new value are lowered.
        	uq.setUpdateColumn("FIELD_NAME", newFieldName.toLowerCase());
        	ResourcesUtil.getInstance().update(uq);
        }
    }

    public void deleteFormCustomizerEntries(String fieldName, boolean isIncident, boolean isCommon, Long serviceID) throws Exception {
		Criteria fieldCriteria = getFormCustomizerCriteria(fieldName, isIncident, isCommon, serviceID);
		if (fieldCriteria != null) {
			ResourcesUtil.getInstance().delete(fieldCriteria);
		}
	}

	/**
	 * Returns null when the request is for template forms and no matching templates exist. Both
	 * callers then change nothing.
	 */
	private Criteria getFormCustomizerCriteria(String fieldName, boolean isIncident, boolean isCommon, Long serviceID) throws Exception {
		Criteria fieldCriteria = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fieldName.toLowerCase(), QueryConstants.EQUAL);
		// Common incident fields apply to every request template form, so all WorkOrder_ form
		// names are matched. Otherwise only the forms of the selected templates are matched.
		if (isIncident && isCommon) {
			fieldCriteria = fieldCriteria.and(new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"),"WorkOrder_", QueryConstants.STARTS_WITH, false));
		} else {
			ArrayList templates = getTemplatesAsList(isIncident, serviceID);
			if (templates.isEmpty()) {
				return null;
			}
			fieldCriteria = fieldCriteria.and(new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"),templates.toArray(new String[0]), QueryConstants.IN, false));
		}
		return fieldCriteria;
	}

	/**
	 * @param isIncident true for Request template
	 * @return List
	 * @throws Exception
	 */
	public ArrayList getTemplatesAsList(boolean isIncident, Long seriveID) throws Exception {
		ArrayList returnValue = new ArrayList();
		DataObject dob = ServiceCatalogUtil.getInstance().getTemplatesDO();
			Criteria cri;
			if (isIncident) {
				cri = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), false, QueryConstants.EQUAL);
			} else {
				cri = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL);
				// A null service ID selects catalog templates of every service.
				if(seriveID != null){
					cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"),seriveID, QueryConstants.EQUAL));
				}
			}
		Iterator iter = dob.getRows("RequestTemplate_List", cri);
		while (iter.hasNext()) {
			Row r = (Row) iter.next();
			// Form_Customizer form names are the template name with a "WorkOrder_" prefix.
			returnValue.add("WorkOrder_" + (String) r.get("TEMPLATENAME"));
		}
		return returnValue;
	}

	public boolean hasDuplicateEntryInFC(String newFieldName, String oldFieldName) throws Exception  {
		boolean hasDuplicateEntry = false;
		DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
		Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), newFieldName, QueryConstants.EQUAL, false);
		cri = cri.or(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), oldFieldName, QueryConstants.EQUAL, false));
		Set tables = new HashSet();
		boolean hasCategorySpecificUDF = false;
		Iterator iter = udfDO.getRows("ColumnAliases", cri);
		// Each matching alias row is put into one bucket: IncidentCommon, IncidentOnly,
		// ServiceCommon, or its own ServiceReq_ table name. Two rows in the same bucket count as a
		// duplicate at once. Rows from any other table are ignored.
		while (iter.hasNext() && !hasDuplicateEntry) {
			Row r = (Row) iter.next();
			String table = (String) r.get("TABLENAME");
			boolean isCommon = (Boolean) r.get("IS_COMMON");
			String fieldType = null;
			if ("WorkOrder_Fields".equals(table) || "WorkOrder_Multi_Fields".equals(table)) {
				if (isCommon) {
				  fieldType = "IncidentCommon";
				} else {
				  fieldType = "IncidentOnly";
				}
			} else if ("ServiceCatalog_Fields".equals(table)) {
				fieldType = "ServiceCommon";
			} else if (table.indexOf("ServiceReq_") >= 0) {
				fieldType = table;
				hasCategorySpecificUDF = true;
			}
			if (fieldType != null && tables.contains(fieldType)) {
				hasDuplicateEntry = true;
			} else {
				if (fieldType != null) {
					tables.add(fieldType);
				}
			}
		}
		if(!hasDuplicateEntry && (tables.size() > 1)){ // If both incident and service udf contain the same field name, then consider to have duplicate entry.
			 // Because && binds tighter than ||, this reads as IncidentCommon || (ServiceCommon &&
			 // category-specific). For example, IncidentOnly plus ServiceCommon gives false, while
			 // IncidentCommon plus a ServiceReq_ table gives true.
			 return tables.contains("IncidentCommon") || tables.contains("ServiceCommon") && hasCategorySpecificUDF;
		}
		return hasDuplicateEntry;
	}


	/**
	 * 
	 * @param templateID to retrieve deleted Name
	 * @param selectAll to get active/all templates
	 * @return Hashtable (TemplateID, TemplateName)
	 * @throws Exception
	 */
	public Hashtable getTemplatesHash(Long templateID, Boolean selectAll) throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("RequestTemplate_List");
		tableNames.add("ServiceDefinition");
		// Active and all templates are cached under separate keys, each registered against
		// RequestTemplate_List and ServiceDefinition.
		String key = selectAll ? "ALL_TEMPLATES" : "ACTIVE_TEMPLATES";
		Hashtable templateHash = (Hashtable) CacheUtil.getFromCache(key);
		if (templateHash == null) {
			// The cache is checked again inside the lock, so that concurrent callers sharing this
			// instance build the map only once.
			synchronized (this) {
				templateHash = (Hashtable) CacheUtil.getFromCache(key);
				if (templateHash == null) {
					DataObject templateDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache(selectAll);
					Iterator templateIter = templateDO.getRows("RequestTemplate_List");
					templateHash = new Hashtable();
					while (templateIter.hasNext()) {
						Row row = (Row) templateIter.next();
						templateHash.put(row.get("TEMPLATEID"), row.get("TEMPLATENAME"));
					}
					CacheUtil.addToCache(key, templateHash, tableNames);
				}
			}
		}
		if (templateID != null && (templateHash.get(templateID) == null)) {
			  return woUtil.getDeletedDefinition(templateHash, "RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", templateID);
		}
		return templateHash;
	}

	/**
	 * 
	 * @param name of request template
	 * @param currentTemplateId deleted request template ID
	 * @return Request template id for the given name
	 * @throws Exception
	 */
	public Long getRequestTemplateId(String name, Long currentTemplateId) throws Exception {
		// Only active templates are searched. Passing the current ID lets the name of a deleted
		// template still resolve.
		return (Long) SDUtil.getInstance().getKeyForValueFromMap(getInstance().getTemplatesHash(currentTemplateId, false), name);
	}

	/**
	 * Returns null when the ID is null or not in the map for the chosen scope.
	 */
	public JSONObject getRequestTemplateAsJSON(Long templateId, Boolean selectAll) throws Exception {
		JSONObject templateJSON = null;
		if (templateId != null) {
			Hashtable templateHash = getTemplatesHash(null, selectAll);
			if (templateHash.containsKey(templateId)) {
				templateJSON = new JSONObject().put("id", templateId.toString()).put("name", templateHash.get(templateId));
			}
		}
		return templateJSON;
	}

    public JSONObject getTemplateFieldsJSON(Long templateId,Long userId, String mode) {
		JSONObject returnJson = new JSONObject();
		try{
			String userType = ServiceDeskUtil.getInstance().getUserType(userId);                
			JSONObject fieldsJson = getTemplateFieldsJSON(templateId, mode, userType);
			SDResourceBundle bnd = new SDResourceBundle(userId);
			Iterator<String> fieldsIterator = fieldsJson.keys();
			while(fieldsIterator.hasNext()){
				String fieldKey = fieldsIterator.next();
				// Subject and description are left out of the result.
				if(!"subject".equals(fieldKey) && !"description".equals(fieldKey)){
					JSONObject fieldJson = fieldsJson.getJSONObject(fieldKey);
					// Labels are changed on a copy, so the entries in fieldsJson keep their
					// resource keys.
					JSONObject modifiedJson = new JSONObject(fieldJson.toString());
					// Default field labels are resource keys that are resolved in the user's
					// bundle. udf_ and res_ labels are used as they are.
					if(!fieldKey.startsWith("udf_") && !fieldKey.startsWith("res_")){ // to resolve values for default fields
						modifiedJson.put("label", bnd.getString((String)fieldJson.get("label")));
					}
					returnJson.put(fieldKey, modifiedJson);
				}
				
			}        
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return returnJson;
	}
	/**
	 * The template's fields for the user as the given type sees them (a system user's as a
	 * technician's).
	 */
	public JSONObject getTemplateFieldsJSON(Long templateId, Long userId, String mode, String userType) {
		return getTemplateFieldsJSON(templateId, mode, userType);
	}

	public JSONObject getTemplateFieldsJSON(Long templateId,String mode,String userType)
	{
		JSONObject templateFieldsJson = null;
		try
		{
			String cacheName = getTemplateFieldsCacheName(userType, mode);
			ArrayList tableNames = new ArrayList();//No I18N
			tableNames.add("Form_Customizer");
			tableNames.add("ColumnAliases");
			tableNames.add("CatalogResource");
			tableNames.add("Resource_Question");
			tableNames.add("SiteDefinition");//No I18N
			templateFieldsJson = (JSONObject)CacheUtil.getFromLRUCache(cacheName,templateId);
			if(templateFieldsJson == null || templateFieldsJson.length() == 0){
			// The lookup is repeated inside the lock so that only one thread per instance builds
			// the entry; threads that waited then find it in the cache. A cached but empty object
			// counts as a miss and is rebuilt.
			synchronized(this)
			{
				templateFieldsJson = (JSONObject)CacheUtil.getFromLRUCache(cacheName,templateId);
				if(templateFieldsJson == null || templateFieldsJson.length() == 0){
				templateFieldsJson = new JSONObject();
				JSONArray fieldsArray = new JSONArray();
				String templateName 		= getTemplateName(templateId);
				DataObject formCustomizerDO = getFormCustomizerDO(templateName, userType, mode);
				Boolean isCatalogTemplate 	= ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
				HashMap allDefaultFields = getDefaultFieldsMap(isCatalogTemplate, mode);
				// A user-defined field whose lower-cased alias equals a default key replaces that
				// default.
				allDefaultFields.putAll(getUserDefinedFields(templateId, isCatalogTemplate));
				int position = 0;
				if(formCustomizerDO.containsTable("Form_Customizer")){
					Iterator formCustIter = formCustomizerDO.getRows("Form_Customizer");//No i18n
					//Odd template positions are renumbered as odd positions and even ones as even positions
					int oddPos = 1;//Next position for fields with an odd template position
					int evenPos = 0;//Next position for fields with an even template position
					while(formCustIter.hasNext()){
						Row formCustRow = (Row) formCustIter.next();
						String fieldName = (String) formCustRow.get("FIELD_NAME");//No i18n
						// Map keys are lower case, so FIELD_NAME is matched without regard to
						// case. Rows with no matching default or user-defined field are dropped,
						// and defaults with no row never reach the result.
						JSONObject fieldJSON = (JSONObject) allDefaultFields.get(fieldName.toLowerCase());
						if(fieldJSON != null){
							String fieldLabel = fieldJSON.getString("field_name");
							fieldJSON.put("requester_can_set",formCustRow.get("EDIT"));//No i18n
							fieldJSON.put("requester_can_view",formCustRow.get("VIEWABLE"));//No i18n
							fieldJSON.put("is_mandatory",formCustRow.get("MANDATORY"));//No i18n
							int templatePos = 0;
							// Technicians, and anyone in view mode, get the technician layout
							// order; everyone else gets the requester order.
							if(userType.equals("Technician") || mode.equals("view")){//No i18n
								templatePos = (Integer)formCustRow.get("INDEX_TECH");//No i18n
							}
							else{
								templatePos = (Integer)formCustRow.get("INDEX_REQ");//No i18n
							}
							// Only rows whose FIELD_NAME is exactly "subject" or "description"
							// skip the counters, so those two fields get no position.
							if(!"subject".equals(fieldName) && !"description".equals(fieldName)){//No i18n
								if((templatePos%2) == 0){
									fieldJSON.put("position",evenPos);//No i18n
									evenPos +=2;
								}
								else{
									fieldJSON.put("position",oddPos);//No i18n
									oddPos+=2;
								}
							}
							// The field is stored under its field_name, not its map key, so the
							// "title" entry ends up under "subject".
							templateFieldsJson.put(fieldJSON.getString("field_name"),fieldJSON);//No i18n
						}
				   }
				   // The extra fields start after the highest position handed out. For example,
				   // three even rows and one odd row leave evenPos at 6 and oddPos at 3, so
				   // position is 5. With no Form_Customizer rows, both counters stay at their
				   // start values and position is 0.
				   position = (oddPos > evenPos ? oddPos : evenPos)-1;
				}
				// Extra fields are added after the customised ones so their positions continue
				// from the computed start.
				addRequestExtraFields(userType,templateFieldsJson,position, isCatalogTemplate, mode);
				JSONObject catalogResources = ServiceCatalogUtil.getInstance().getServiceResources(templateId);
				// Resources are only added for catalog templates whose "resources" array is
				// non-empty.
				if(isCatalogTemplate && catalogResources.getJSONArray("resources").length()>0){//No i18n
					addResourceInfo(catalogResources, templateFieldsJson);
				}
				
				CacheUtil.addToLRUCache(cacheName,templateId,templateFieldsJson,tableNames);
				}
			}
		  }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// The result is re-parsed from its text so callers get their own copy and cannot change
		// the object held in the cache.
		return new JSONObject(templateFieldsJson.toString());
	}
	
	
	/**
	 * Keys are lower-case names matched against Form_Customizer FIELD_NAME. Which entries exist
	 * depends on sites, the problem module and whether the template is a catalog template.
	 */
	private HashMap getDefaultFieldsMap(Boolean isCatalogTemplate, String mode) throws Exception{
		HashMap defaultFields = new HashMap();
		defaultFields.put("status", new JSONObject().put("field_name","status").put("label","sdp.requests.common.status").put("display_type","pick_list").put("fafr_key","STATUS"));//No i18n
		defaultFields.put("mode", new JSONObject().put("field_name","mode").put("label","sdp.requests.common.mode").put("display_type","pick_list").put("fafr_key","MODE"));//No i18n
		defaultFields.put("level", new JSONObject().put("field_name","level").put("label","sdp.requests.common.level").put("display_type","pick_list").put("fafr_key","LEVEL"));//No i18n
		defaultFields.put("priority", new JSONObject().put("field_name","priority").put("label","sdp.requests.common.priority").put("display_type","pick_list").put("fafr_key","PRIORITY"));//No i18n
		defaultFields.put("technician", new JSONObject().put("field_name","technician").put("label","sdp.requests.common.technician").put("display_type","pick_list").put("fafr_key","TECHNICIAN"));//No i18n
		defaultFields.put("group", new JSONObject().put("field_name","group").put("label","sdp.requests.common.queue").put("display_type","pick_list").put("fafr_key","GROUP"));//No i18n
		defaultFields.put("category", new JSONObject().put("field_name","category").put("label","sdp.requests.common.category").put("display_type","pick_list").put("fafr_key","CATEGORY"));//No i18n
		defaultFields.put("subcategory", new JSONObject().put("field_name","subcategory").put("label","sdp.common.subcategory").put("display_type","pick_list").put("fafr_key","SUBCATEGORY"));//No i18n
		defaultFields.put("item", new JSONObject().put("field_name","item").put("label","sdp.common.item").put("display_type","pick_list").put("fafr_key","ITEM"));//No i18n
        // The site field is offered only when at least one site exists.
        if (HdServiceDeskUtil.getInstance().getAllSite().size() > 0) {
            defaultFields.put("site", new JSONObject().put("field_name", "site").put("label", "sdp.requests.common.site").put("display_type", "pick_list").put("fafr_key", "SITE"));//No i18n
        }
		defaultFields.put("description", new JSONObject().put("field_name","description").put("label","sdp.requests.common.desc").put("display_type","text_area").put("fafr_key","DESCRIPTION"));//No i18n
		defaultFields.put("title", new JSONObject().put("field_name","subject").put("label","sdp.requests.common.title").put("display_type","single_line").put("fafr_key","SUBJECT"));//No i18n
		defaultFields.put("emailcc", new JSONObject().put("field_name","email_ids_to_notify").put("label","sdp.requests.newrequest.emailcc").put("display_type","multi_select").put("fafr_key","EMAILCC"));//No i18n
		
		if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")){
			defaultFields.put("requesttype", new JSONObject().put("field_name","request_type").put("label","sdp.requests.common.requesttype").put("display_type","pick_list").put("fafr_key","REQUESTTYPE"));//No i18n
			defaultFields.put("impact", new JSONObject().put("field_name","impact").put("label","sdp.problem.impact").put("display_type","pick_list").put("fafr_key","IMPACT"));//No i18n
			defaultFields.put("impactdetails", new JSONObject().put("field_name","impact_details").put("label","sdp.problem.impactdetails").put("display_type","multi_line").put("fafr_key","IMPACTDETAILS"));//No i18n
			defaultFields.put("urgency", new JSONObject().put("field_name","urgency").put("label","sdp.itil.common.urgency").put("display_type","pick_list").put("fafr_key","URGENCY"));//No i18n
		}
		// Catalog templates get editor and approvers instead of the service picker; the service
		// field is added later by addRequestExtraFields.
		if(!isCatalogTemplate){
			defaultFields.put("service", new JSONObject().put("field_name","service_category").put("label","sdp.request.serviceaffected").put("display_type","pick_list").put("fafr_key","SERVICECATEGORY"));//No i18n
		}
		else{
			defaultFields.put("editor", new JSONObject().put("field_name","editor").put("label","sdp.requests.newrequest.editor").put("display_type","Label").put("fafr_key","EDITOR"));//No i18n
			defaultFields.put("approvers", new JSONObject().put("field_name","service_approvers").put("label","sdp.requests.newrequest.approvers").put("display_type","multi_select").put("fafr_key",""));//No i18n
		}
		return defaultFields;
	}
	/**
	 * Returns user-defined fields keyed by lower-cased alias. A later table overwrites an earlier
	 * one with the same alias. On an exception, whatever was gathered so far is returned.
	 */
	private HashMap getUserDefinedFields(Long templateId, Boolean isCatalogTemplate){
		HashMap udfFields = new HashMap();
		try{
			ArrayList udfTableNames = new ArrayList();
			udfTableNames.add("WorkOrder_Fields");//No i18n
			udfTableNames.add("WorkOrder_Multi_Fields");//No i18n
			// Catalog templates also read the shared catalog fields and the table of their parent
			// service.
			if(isCatalogTemplate){
				udfTableNames.add("ServiceCatalog_Fields");//No i18n
				Long serviceId = getParentService(templateId);
				udfTableNames.add(ServiceCatalogUtil.getInstance().getServiceTable(serviceId));//No i18n
			}
			for(int i=0;i<udfTableNames.size();i++){
				DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO((String)udfTableNames.get(i));//No i18n
				if(udfDO!=null){
					Iterator udfIter  = udfDO.getRows("ColumnAliases");//No i18n
					while(udfIter.hasNext()){
						Row udfRow = (Row)udfIter.next();
						Boolean isCommon = (Boolean)udfRow.get("IS_COMMON");//No i18n
						// For catalog templates, WorkOrder tables contribute only their common
						// fields; catalog tables contribute all of theirs.
						if(isCatalogTemplate && udfTableNames.get(i).toString().startsWith("WorkOrder")){//No i18n
							if(!isCommon){//Only common WorkOrder fields are taken for catalog templates
								continue;
							}
						}
						Long columnAliasID = (Long)udfRow.get("COLUMNALIASESID");//No i18n
						String columnName = (String)udfRow.get("COLUMNNAME");//No i18n
						String aliasName = (String)udfRow.get("ALIASNAME");//No i18n
						String fieldType =(String)udfRow.get("FIELD_TYPE");//No i18n
						String tableName = (String)udfRow.get("TABLENAME");//No i18n
						// A trailing " Field" is removed before mapping. For example, "Pick List
						// Field" becomes "Pick List" and then "pick_list". The check is "> 0", so
						// a type that starts with " Field" is left unchanged.
						if(fieldType.indexOf(" Field") > 0){
							fieldType = fieldType.substring(0,fieldType.indexOf(" Field"));
						}
						JSONObject fieldJSON = new JSONObject();
						fieldJSON.put("field_name",getDynamicFieldName(fieldType, columnAliasID));//No i18n
						fieldJSON.put("label",aliasName);//No i18n
						fieldJSON.put("display_type",getFieldType(fieldType));//No i18n
						fieldJSON.put("fafr_key",tableName+"_"+columnName);//No i18n
						udfFields.put(aliasName.toLowerCase(), fieldJSON); 
					} 
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return udfFields;
	}
	/**
	 * Each field added here takes the next position in the order written, so adding or moving a
	 * field shifts every later one. An exception stops the additions part way through.
	 */
	private void addRequestExtraFields(String userType, JSONObject fieldsJSON, Integer position, Boolean isCatalogTemplate, String mode){
		try{
			if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
				fieldsJSON.put("assets", new JSONObject().put("field_name","assets").put("label","sdp.helpdesk.common.cis").put("display_type","multi_select").put("position",position++).put("is_mandatory", false).put("requester_can_set",true).put("requester_can_view",true));//No i18n
			}
			fieldsJSON.put("created_by", new JSONObject().put("field_name","created_by").put("label","sdp.requests.viewrequest.createdby").put("display_type","Label").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",true));//No i18n
			fieldsJSON.put("department", new JSONObject().put("field_name","department").put("label","sdp.requests.common.dept").put("display_type","Label").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",true));//No i18n
			if(userType.equals("Technician")){
				fieldsJSON.put("sla", new JSONObject().put("field_name","sla").put("label","sdp.admin.sla.title").put("display_type","Label").put("fafr_key","SLA").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",false));//No i18n
			}
			if(isCatalogTemplate){
				fieldsJSON.put("service_category", new JSONObject().put("field_name","service_category").put("label","sdp.request.serviceaffected").put("display_type","service").put("fafr_key","SERVICECATEGORY").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",true));//No i18n
			}
			fieldsJSON.put("template", new JSONObject().put("field_name","template").put("label","sdp.admin.requesttemplate.template").put("display_type","Label").put("fafr_key","TEMPLATE").put("position",position++).put("is_mandatory", false).put("requester_can_set",true).put("requester_can_view",true));//No i18n
			fieldsJSON.put("created_time", new JSONObject().put("field_name","created_time").put("label","sdp.requests.common.createddate").put("display_type","datetime").put("fafr_key","CREATEDDATE").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",true));//No i18n
			fieldsJSON.put("responded_time", new JSONObject().put("field_name","responded_time").put("label","sdp.requests.newrequest.respondeddate").put("display_type","datetime").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",true));//No i18n
			fieldsJSON.put("due_by_time", new JSONObject().put("field_name","due_by_time").put("label","sdp.requests.newrequest.duebydate").put("display_type","datetime").put("fafr_key","DUEBYDATE").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",true));//No i18n
			fieldsJSON.put("resolved_time", new JSONObject().put("field_name","resolved_time").put("label","sdp.requests.viewrequest.resolveddate").put("display_type","datetime").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",true));//No i18n
			fieldsJSON.put("completed_time", new JSONObject().put("field_name","completed_time").put("label","sdp.requests.viewrequest.completeddate").put("display_type","datetime").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",true));//No i18n
			fieldsJSON.put("time_elapsed", new JSONObject().put("field_name","time_elapsed").put("label","sdp.reportcols.mod1.timespent").put("display_type","Label").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",true));//No i18n
			if("Technician".equals(userType)){
				fieldsJSON.put("first_response_due_by_time", new JSONObject().put("field_name","first_response_due_by_time").put("label","sdp.request.details.responsetime").put("display_type","datetime").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",false));//No i18n
				fieldsJSON.put("closure_code", new JSONObject().put("field_name","closure_code").put("label","sdp.request.closurecode").put("display_type","pick_list").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",false));//No i18n
				fieldsJSON.put("closure_comments", new JSONObject().put("field_name","closure_comments").put("label","sdp.request.closurecomments").put("display_type","multi_line").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",false));//No i18n
			}
			if("Technician".equalsIgnoreCase(userType) || "view".equalsIgnoreCase(mode)){
			fieldsJSON.put("last_updated_time", new JSONObject().put("field_name","last_updated_time").put("label","sdp.requests.common.lastUpdateTime").put("display_type","datetime").put("position",position++).put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",true));//No i18n
			}
			if("Technician".equalsIgnoreCase(userType) || "view".equalsIgnoreCase(mode)){
				// Resolution gets no position.
				fieldsJSON.put("resolution", new JSONObject().put("field_name","resolution").put("label","sdp.requests.viewrequest.resolution").put("display_type","text_area").put("is_mandatory", false).put("requester_can_set",false).put("requester_can_view",true));//No i18n
				
			}
			
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	/**
	 * Each resource becomes one field named res_<id>, and its questions are nested inside it under
	 * per-question keys.
	 */
	private void addResourceInfo(JSONObject catalogResources, JSONObject fieldsJSON){
			try {
					if(catalogResources.has("resources")){
						JSONArray resourcesArray = catalogResources.getJSONArray("resources");
						Hashtable componentHash = AssetUtil.getInstance().getAllComponentType();
						for(int i=0;i<resourcesArray.length();i++){
							JSONObject resourcesJSON = resourcesArray.getJSONObject(i);
							Long resourceID = resourcesJSON.getLong("id");
							Boolean isexpendable = resourcesJSON.getBoolean("isexpendable");
							JSONObject resJson = new JSONObject();
							resJson.put("field_name","res_"+resourceID);//No i18n
							resJson.put("label", resourcesJSON.getString("title"));//No i18n
							resJson.put("description", resourcesJSON.getString("description"));//No i18n
							JSONArray questionsArray = resourcesJSON.getJSONArray("questions");
							for(int j=0;j<questionsArray.length();j++){
								JSONObject questionJson = questionsArray.getJSONObject(j);
								JSONObject quesJSON = new JSONObject();
								String name = questionJson.getString("question");
								String fieldType = questionJson.getString("answerType");
								Long quesId=questionJson.getLong("qid");
								Long row = questionJson.getLong("quesorder");
								Long col = questionJson.getLong("quescolumn");
								String referenceBy = questionJson.getString("referenceBy");
								// A referenceBy of "0" means no product type. Any other value is
								// parsed as a Long and its name is looked up in the component type
								// table.
								if(referenceBy.equals("0")){//No i18n
									quesJSON.put("product_type",JSONObject.NULL);//No i18n
								}
								else{
									JSONObject prodType = new JSONObject();
									prodType.put("id", referenceBy);//No i18n
									prodType.put("name", componentHash.get(new Long(referenceBy)));//No i18n
									quesJSON.put("product_type",prodType);//No i18n
								}
								quesJSON.put("label", name);//No i18n
								quesJSON.put("display_type", getFieldType(fieldType));//No i18n
								quesJSON.put("row_id",row);//No i18n
								quesJSON.put("column_id",col);//No i18n
								quesJSON.put("fafr_key",("RES_"+resourceID+"_QUS_"+quesId));//No i18n
								resJson.put(getResourceQuestionKey(fieldType, quesId),quesJSON);
							}
							// The resource position comes from resorder, not from the running
							// position counter.
							resJson.put("position", resourcesJSON.getLong("resorder"));//No i18n
							// Expendable resources span two columns; all others span one.
							if(isexpendable){
								resJson.put("colspan", new Long(2));//No i18n
							}
							else{
								resJson.put("colspan", new Long(1));//No i18n
							}
							fieldsJSON.put(resJson.getString("field_name"),resJson);//No i18n
						}	
					
					}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}	
    		
    	
    }
    /**
     * Maps a field type name to a display type. Matching ignores case and uses prefixes, so "Multi
     * Line" gives "multi_line" and "MultiSelect" gives "multi_select". A type that matches nothing
     * is returned lower-cased, for example "Email" gives "email".
     */
    public String getFieldType(String fieldType){
    	fieldType = fieldType.toLowerCase();
    	if(fieldType.startsWith("single") || fieldType.equals("text")){//No i18n
    		return "single_line";//No i18n
    	}
    	else if(fieldType.startsWith("multi line")){//No i18n
    		return "multi_line";//No i18n
    	}
    	else if(fieldType.startsWith("pick") || fieldType.equals("select")){//No i18n
    		return "pick_list";//No i18n
    	}
    	else if(fieldType.startsWith("multiselect")){//No i18n
    		return "multi_select";//No i18n
    	}
    	else if(fieldType.startsWith("numeric")){//No i18n
    		return "numeric";//No i18n
    	}
    	else if(fieldType.startsWith("date")){//No i18n
    		return "datetime";//No i18n
    	}
    	else if(fieldType.startsWith("decimal")){//No i18n
    		return "decimal";//No i18n
    	}
    	else if(fieldType.startsWith("checkbox")){//No i18n
    		return "check_box";//No i18n
    	}
    	else if(fieldType.startsWith("simple")){//No i18n
    		return "simple_question";//No i18n
    	}
    	return fieldType;
    }
    /**
     * Returns the id of the first ColumnAliases row whose COLUMNNAME matches. Returns null when
     * there is no data object, no such table, no matching row, or when an exception occurs.
     */
    public Long getColumnAliasId(String tableName, String columnName){
    	Long columnAliasId  = null;
    	try{
    		DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
    		if(udfDO!=null && udfDO.containsTable("ColumnAliases")){//No i18n
    		  Criteria columnCriteria = new Criteria(Column.getColumn("ColumnAliases","COLUMNNAME"), columnName, QueryConstants.EQUAL);//No i18n
		      Row udfRow = udfDO.getRow("ColumnAliases",columnCriteria);//No i18n
		      if(udfRow!=null){
				columnAliasId = (Long) udfRow.get("COLUMNALIASESID");//No i18n
		      }
    	  }
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    	}
    	return columnAliasId;
    }

    // Comparators passed to Criteria: 0 = equal, 1 = not equal.
    public DataObject getFormCustomizerDO(String templateName, String userType, String mode) throws Exception{
        // The form name is "WorkOrder_" plus templateName. Each branch excludes rows whose chosen
        // index column is -1 and sorts ascending on that same column. Non-technicians in view mode
        // reuse the technician index and also require VIEWABLE to be true.
        SelectQuery formCustSQL = new SelectQueryImpl(Table.getTable("Form_Customizer"));
        formCustSQL.addSelectColumn(Column.getColumn("Form_Customizer", "*"));
        Criteria templateCrit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"),
                                                new String("WorkOrder_" + templateName),
                                                QueryConstants.EQUAL);
        
        // userType and mode must be non-null here. mode matches "view" case-sensitively, unlike in
        // getTemplateFieldsCacheName.
        if(userType.equalsIgnoreCase("Technician")){
            templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_TECH"),
                                            new Long(-1), 
                                            QueryConstants.NOT_EQUAL));
            formCustSQL.addSortColumn(new SortColumn(Column.getColumn("Form_Customizer", "INDEX_TECH"), true));
        } else {
            if(mode.equals("view"))
            {
                templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_TECH"),
                                            new Long(-1),
                                            QueryConstants.NOT_EQUAL));
                templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "VIEWABLE"),
                                            Boolean.TRUE,
                                            QueryConstants.EQUAL));
                formCustSQL.addSortColumn(new SortColumn(Column.getColumn("Form_Customizer", "INDEX_TECH"), true));
            }else{
                templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_REQ"),
                                            new Long(-1), 
                                            QueryConstants.NOT_EQUAL));
                formCustSQL.addSortColumn(new SortColumn(Column.getColumn("Form_Customizer", "INDEX_REQ"), true));
            }
        }
        
        formCustSQL.setCriteria(templateCrit);
        DataObject fcDO = DataAccessUtil.getInstance().get(formCustSQL);
        
        return fcDO;
    }

    /**
     * Returns the key to fetch the cached list of fields associated with the template
     */
    private String getTemplateFieldsCacheName(String userType, String mode) {
        // With the constant first, a null userType or mode falls through to the requester set key.
        if ("Technician".equalsIgnoreCase(userType)) {
            return "REQUEST_TEMPLATE_FIELDS_TECH";
        } else {
            if ("view".equalsIgnoreCase(mode)) {
                return "REQUEST_TEMPLATE_FIELDS_REQ_VIEW";
            }
            return "REQUEST_TEMPLATE_FIELDS_REQ_SET";
        }
    }

    public String getDynamicFieldName(String fieldType,Long columnAliasesId) throws Exception{
        // Prefixes are tested in order, and unmatched types keep the plain "udf_<id>" name; for
        // example, "Numeric" with id 7 gives "udf_long_7". "MultiSelect" never matches "Multi
        // Line" because of the space.
        String fieldName = "udf_" + columnAliasesId;
        if ( fieldType.startsWith("Single Line") )  {
            fieldName = "udf_sline_" + columnAliasesId;
        }
        else if  ( fieldType.startsWith("Multi Line") ) {
            fieldName = "udf_mline_" + columnAliasesId;
        }
        else if  ( fieldType.startsWith("Pick List") ) {
            fieldName = "udf_pick_" + columnAliasesId;
        }
        else if(fieldType.startsWith("MultiSelect")){
            fieldName = "udf_multiselect_" + columnAliasesId;
        }
        else if  ( fieldType.startsWith("Numeric") )  {
            fieldName = "udf_long_" + columnAliasesId;
        }
        else if  ( fieldType.startsWith("Date/Time") )   {
            fieldName = "udf_date_" + columnAliasesId;
        }
        else if  ( fieldType.startsWith("Decimal") )    {
            fieldName = "udf_decimal_" + columnAliasesId;
        }
        return fieldName;
    }
    /**
     * The request's additional fields (ColumnAliases of WorkOrder_Fields and WorkOrder_Multi_Fields): each column
     * to its field's API name (getDynamicFieldName), the columns of the scheduled requests' copies being the same.
     */
    public HashMap getDynamicFieldNameMap() throws Exception {
        HashMap fieldNames = new HashMap();
        Criteria requestFields = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), new String[] {MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields")}, QueryConstants.IN);
        Iterator aliases = DataAccessUtil.getInstance().get("ColumnAliases", requestFields).getRows("ColumnAliases");
        while (aliases.hasNext()) {
            Row alias = (Row) aliases.next();
            fieldNames.put(alias.get("COLUMNNAME"), getDynamicFieldName((String) alias.get("FIELD_TYPE"), (Long) alias.get("COLUMNALIASESID")));
        }
        return fieldNames;
    }

    public  String getResourceQuestionKey(String fieldType ,Long questionID)throws Exception{
         
        // Unmatched types return the empty string. Matching ignores case, so "Select" with 12
        // gives "qstn_select_12".
        String apiKey="";
        if(fieldType.equalsIgnoreCase("text")){
           apiKey = "qstn_text_" + questionID;     
        }
        else if(fieldType.equalsIgnoreCase("select")){
             apiKey = "qstn_select_" + questionID;                     
        }
        else if(fieldType.equalsIgnoreCase("checkbox")){
            apiKey = "qstn_check_" + questionID;           
        }
        else if(fieldType.equalsIgnoreCase("simple")){
            apiKey = "qstn_simple_" + questionID;           
        } 
        return apiKey;
    }

	/**
	 * Every request template (RequestTemplate_List), the deleted ones too, read from the database.
	 */
	public DataObject getRequestTemplateListDO() throws Exception {
		return DataAccessUtil.getInstance().get("RequestTemplate_List", (Criteria) null);
	}

	/**
	 * Whether the template (its id, as a Long or its text) is a service catalog template; false for
	 * an unknown one.
	 */
	public boolean isCatalogTemplate(Object templateId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), Long.valueOf(templateId.toString()), QueryConstants.EQUAL);
		Row row = getRequestTemplateListDO().getRow("RequestTemplate_List", crit);
		return row != null && Boolean.TRUE.equals(row.get("IS_CATALOG_TEMPLATE"));
	}
}
