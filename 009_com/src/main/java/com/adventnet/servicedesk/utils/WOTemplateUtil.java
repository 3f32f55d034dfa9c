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
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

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
	 * The body runs only while no instance exists. If woUtil or sdAuthUtil cannot be fetched, the
	 * failure is only logged, they stay null and the first call is never retried. The instance is
	 * still returned.
	 */
	public static synchronized WOTemplateUtil getInstance() throws Exception {
		if (woTemplateUtil == null) {
			ServiceDeskUtil.getInstance();
			// If the registry has no class under this key, a plain WOTemplateUtil is used.
			woTemplateUtil = (WOTemplateUtil)ServiceDeskUtil.getUtilClassInstance("WOTEMPLATE_UTIL",null);
			if(woTemplateUtil==null) {
				woTemplateUtil = new WOTemplateUtil();
			}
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
            UserGroupUtil.getInstance().handleUserGroups(rtDO,form.getSelectedUserGroupsId(),"add","RequestTemplate");
            if((rtDO.getFirstValue("RequestTemplate_List", "SHOWTOREQUESTER")=="1")){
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

}
