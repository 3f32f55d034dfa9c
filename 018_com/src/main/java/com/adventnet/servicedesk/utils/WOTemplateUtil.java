package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.setup.form.RequestTemplateForm;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.WorkFlowResultListener;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.message.WorkFlowMessage;
import com.calvodex.servicedesk.helpdesk.task.RequestTemplateCleanupListener;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.TemplateToGroupUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WOTemplateUtil 
{
	private  static WOTemplateUtil woTemplateUtil = null;
	private  static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());
	private  static ArrayList<String> requestTemplateTableNames = new ArrayList<String>(19);
	private static WorkOrderUtil woUtil=null;
	private static SDAuthorizationUtil sdAuthUtil = null;
	public final String defaultTemplate = "Default Request";
	public final String defaultServiceItem = "Default Service Item";

	static
	{
		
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
	
	/**
	 * If the WorkOrderUtil or authorization lookup fails, the instance is still created and
	 * returned with those fields left null. Later calls do not retry because the instance is no
	 * longer null.
	 */
	public static synchronized WOTemplateUtil getInstance() throws Exception
	{
		if (woTemplateUtil == null) 
		{
			woTemplateUtil = new WOTemplateUtil();
        	try{
        	woUtil=(WorkOrderUtil)WorkOrderUtil.getInstance();
        	sdAuthUtil = HdServiceDeskUtil.getSDAuthorizationUtil();
        	}
        	catch(Exception e)
        	{
        		logger.log(Level.SEVERE, "Exception Getting Instance of WOTemplateUtil ");
        	}
		}
		return woTemplateUtil;
	}
	
	 	/**
	 	 * Creates a new Template with template name as templateName,comment as comment, showtoRequester as showToRequester flag , created by ID for createdByID.
	 	 * @param String templateName - Name for the Template
	 	 * @param String comment - Some Comment about the request Template
	 	 * @param Boolean showToRequester - Flag to indicate this template can be shown in requester portal during request creation
	 	 * @param Long createdByID - ID of the user who created this template
	 	 * @param ArrayList fieldList - ArrayList of FieldDetail objects whose values are added to DB
	 	 * @return Long - ID assigned by DB to this template, the DB error code on a DataAccessException, or null on other failures
	 	 */
	    public Long addRequestTemplate( String templateName, String comment, Boolean showToRequester, Long createdByID, ArrayList fieldList ) {
	            RequestTemplateForm form = new RequestTemplateForm();
	            form.setTemplateName(templateName);
	            form.setTempComments(comment);
	            form.setShowToRequester(showToRequester);
	            form.setCreatedByID(createdByID != null ? createdByID.toString() : null);
	            return this.addRequestTemplate( form, fieldList );
	    }

        public Long addRequestTemplate( String templateName, String comment, Boolean showToRequester, String selectedUserGroups[], String selectedGroups[], Long createdByID, ArrayList fieldList, String[] imageList, String filePath ) {
                RequestTemplateForm form = new RequestTemplateForm();
                form.setTemplateName(templateName);
                form.setTempComments(comment);
                form.setShowToRequester(showToRequester);
                form.setCreatedByID(createdByID != null ? createdByID.toString() : null);
                form.setImageList(imageList);
                form.setFilePath(filePath);
                if(selectedUserGroups != null){
                    form.setSelectedUserGroupsId(selectedUserGroups);
                    
                }
                if(selectedGroups != null){
                    form.setSelectedGroupsId(selectedGroups);
                }
                
                return this.addRequestTemplate( form, fieldList );
        }

	/**
	 * Every failure is caught here. The caller gets either the new template ID, a
	 * DataAccessException error code, or null.
	 */
	public Long addRequestTemplate( RequestTemplateForm form, ArrayList fieldList ) {
		logger.log(Level.FINE,"in addRequestTemplate");
		try {
		    addSiteAtEnd(fieldList);
			DataObject rtDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			
			createTemplate( rtDO, form );
			setTemplateConfiguration( rtDO, fieldList );
                        ArrayList escapeList = new ArrayList();
                        escapeList.add("RequestTemplate_Fields.DESCRIPTION");
			rtDO = ResourcesUtil.getInstance().add(rtDO,escapeList);
                        // The template has to be persisted first to get TEMPLATEID, since the
                        // description's image URLs are rewritten using that ID. That is why a
                        // second update follows at line 158.
                        Long rtid = (Long)rtDO.getFirstValue("RequestTemplate_List","TEMPLATEID");
                        
									//update description Value in RequestTemplate_Fields by adding newly updated attachment id
						String descVal = (String)(rtDO.getFirstValue("RequestTemplate_Fields","DESCRIPTION"));
						if(descVal != null)
						{
								descVal = HdServiceDeskUtil.getInstance().updateImageURLInData(descVal, rtid, form.getImageList(), "RequestTemplate", (String) null, form.getFilePath());
								rtDO.set("RequestTemplate_Fields","DESCRIPTION",descVal);
						}
                        
			logger.log(Level.FINE,"added DO "+rtDO);
			TemplateToGroupUtil.getInstance().handleTechnicianGroups(rtDO, form.getSelectedGroupsId(), "add");
                        UserGroupUtil.getInstance().handleUserGroups(rtDO, form.getSelectedUserGroupsId(), "add", "RequestTemplate");
                        
                        if(rtDO.getFirstValue("RequestTemplate_List", "SHOWTOREQUESTER") == "1" ) {
                            UserGroupUtil.getInstance().handleUserGroups(rtDO, form.getSelectedUserGroupsId(), "add", "RequestTemplate");
                        }

			
			Row templateRow = rtDO.getRow("RequestTemplate_List");
			Iterator fields = fieldList.iterator();
			while (fields.hasNext()) {
			    FieldDetail fd = (FieldDetail)fields.next();
			    
			    String fieldName = fd.getName();
			    // PARENT_SERVICE is set only for a non-empty, non-"0" value. A non-numeric value
			    // throws NumberFormatException, which the generic catch turns into a null result.
			    if("SERVICE".equals(fieldName) && fd.getValue() != null && !(fd.getValue().toString()).equals("") && !(fd.getValue().toString()).equals("0")) {
		                templateRow.set("PARENT_SERVICE",new Long(fd.getValue().toString()));
                    }
 			    
			}
			rtDO.updateRow(templateRow);
			ResourcesUtil.getInstance().update(rtDO);
			
			///////-----------------------------System Log----------------------------------///
			StringBuffer templateBuf = new StringBuffer();
			templateBuf.append("Template Name: "+"\""+form.getTemplateName()+"\""+"\n");
			templateBuf.append("Comment: "+"\""+form.getTempComments()+"\""+"\n");
			templateBuf.append("ShowToRequester: "+"\""+form.getShowToRequester()+"\"");
			HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template", templateBuf.toString(), "", 2,1 );
			///////--------------------------------------------------------------------------///
			return rtid; 
		}
		catch(DataAccessException dae)
		{
			logger.log(Level.SEVERE, "Exception occured while adding new template", dae.getCause());
			// The DataAccessException error code is returned through the same Long as a template
			// ID.
			Long excErrorCode =  new Integer(dae.getErrorCode()).longValue();
			System.out.println("DataAccessException excErrorCode:"+excErrorCode);
			return excErrorCode;
		}
		catch ( Exception art ) {
			logger.log(Level.SEVERE, "Exception occured while adding new template", art);
			return null;
		}
	}
	    
	       
	
	/**
	 * Updates an existing Template with the given values.
	 * @param String templateID - Template ID assigned by DB for this template
	 * @param String templateName - Name for the Template
	 * @param String comment - Some Comment about the request Template
	 * @param Boolean showToRequester - Flag to indicate this template can be shown in requester portal during request creation
	 * @param ArrayList fieldList - List of FieldDetail object having values for template fields
	 * @param Boolean forRequester - true if called for updating Requesters Template Canvas, 
	 * false if called for updating Technician Canvas.
	 * @param Boolean isDeleted - deleted flag of the template
	 * @return Boolean - true if template is updated successfully else will return false.
	 */
	
	public Boolean updateRequestTemplate( String templateID, String templateName, String comment, Boolean showToRequester, ArrayList fieldList, Boolean forRequester, Boolean isDeleted) {
			RequestTemplateForm form = new RequestTemplateForm();
			form.setTempId(templateID);
			form.setTemplateName(templateName);
			form.setTempComments(comment);
			form.setShowToRequester(showToRequester);
			form.setForRequester(forRequester);
			form.setIsDeleted(isDeleted);
			return this.updateRequestTemplate(form, fieldList );
	}

	public Boolean updateRequestTemplate( RequestTemplateForm form, ArrayList fieldList ) {
		String templateID = form.getTempId();
		String 	templateName = form.getTemplateName();
		Boolean showToRequester = form.getShowToRequester();
		Boolean forRequester = form.getForRequester();
		
		logger.log(Level.INFO,"in updateRequestTemplate templateID: "+ templateID + "\n templateName: "+ templateName+"\n showToRequester: "+showToRequester);
		
		try {
			
			addSiteAtEnd(fieldList);
		    // The old name is read before anything changes because existing Form_Customizer rules
		    // are keyed by "WorkOrder_" plus the stored name, not the name in the form.
		    String oldTemplateName = getTemplateName(new Long(templateID));
 			String formName = "WorkOrder_".concat(oldTemplateName);
 			 
 			ArrayList al = new ArrayList(5);
 			StringBuffer assignWhere = new StringBuffer();
			
			//get Old Rules of the template's form
			Criteria oldRulesCR = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), formName, 0);
			// Old rules are read before the transaction begins; both canvas updates work from this
			// snapshot.
			DataObject oldRulesDO = (DataObject) DataAccessUtil.getInstance().get("Form_Customizer",oldRulesCR);
			logger.log(Level.FINE,"old rules DO "+oldRulesDO);
			
			// Both canvas updates run inside one user transaction; any exception rolls it back and
			// yields false.
			ResourcesUtil.getInstance().getUserTransaction().begin();
			
			// A null forRequester flag fails the unboxing, which rolls back the transaction and
			// returns false.
			if ( forRequester ) {
			    // update requester index and edit flags in the existing form customizer rules
			    updateRequesterCanvas(fieldList, oldRulesDO);
			}
			else {
			    // replace the rules: assign index for fields newly added or changed to editable,
			    // keep the old index for remaining fields
			    updateTechnicianCanvas( fieldList, form, oldRulesDO, oldRulesCR );
			    
			}
			ResourcesUtil.getInstance().getUserTransaction().commit();
			///////-----------------------------System Log----------------------------------///
			StringBuilder templateBul = new StringBuilder();
			templateBul.append("Template Name: ").append("\"").append(form.getTemplateName()).append("\"").append("\n");
			templateBul.append("Comment: ").append("\"").append(form.getTempComments()).append("\"").append("\n");
			templateBul.append("ShowToRequester: ").append("\"").append(form.getShowToRequester()).append("\"");
			HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template", templateBul.toString(), "", 2, 2 );
			return true;
		}
		catch ( Exception urt ) {
			logger.log(Level.SEVERE, "Exception occured while updating template: " + templateName, urt );
			HdServiceDeskUtil.rollback("Exception while rolling back transaction, Updating Request Template.");
			return false;
		}
		finally{
			// The thread-local is cleared on success and on failure alike.
			SDPThreadLocal.remove();
		}
	}
	

	    
	
	
	/**
	 * Updates INDEX_REQ, EDIT and VIEWABLE in place on the existing rules, matched by field name.
	 */
	protected void updateRequesterCanvas( ArrayList fieldList, DataObject oldRulesDO ) throws Exception {
	    // set index for fields in fieldlist according to "position" attribute in FieldDetails
		Iterator fields = fieldList.iterator();
		while ( fields.hasNext() ) {
		    FieldDetail fd = (FieldDetail) fields.next();
		    String fieldName = null;
		    if(fd.getIsUDF())
		    {
		    	fieldName = fd.getDisplayName().toLowerCase();
		    }
		    else
		    {
		    
		    	fieldName = fd.getName().toLowerCase();
		    }
		    
		    // The name is cut at the first "id" anywhere in it, not only at the end; for example
		    // "levelid" becomes "level". UDF names keep their full lowercased display name.
		    int idx = fieldName.indexOf("id");
		    // strip the id suffix
		    if ( idx >= 0 && !fd.getIsUDF()) {
		    	fieldName = fieldName.substring(0,idx);
		    }
		    // Only existing rules are updated here; a field with no matching row is logged and
		    // skipped, never inserted.
		    Criteria cr = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fieldName, 0);
		    Row fcRow = (Row) oldRulesDO.getRow("Form_Customizer", cr);
		    if ( fcRow != null ) {
		        // Position must be non-null, or the unboxing throws. A negative position hides the
		        // field by clearing EDIT but leaves VIEWABLE as it was.
		        Integer pos = fd.getPosition(); 
		        fcRow.set("INDEX_REQ", pos);
		        if ( pos.intValue() >= 0 ) {
		            // editable cannot be changed in requester canvas, so it is assumed always editable.
		        	fcRow.set("EDIT", new Boolean(true));
		        	fcRow.set("VIEWABLE", new Boolean(true));
		        }
		        else {
		            fcRow.set("EDIT", new Boolean(false));
		        }
		        logger.log(Level.FINE,"forRequester update row "+fcRow);
		        oldRulesDO.updateRow(fcRow);
		    }
		    else {
		        logger.log(Level.WARNING, "No FORM_CUSTOMIZER Row for field "+fieldName);
		    }
		}
		ResourcesUtil.getInstance().update(oldRulesDO);
	}
	
	/**
	 * Rewrites the template row and all of its form rules, then schedules cleanup for fields taken
	 * off the technician canvas.
	 */
	protected void updateTechnicianCanvas( ArrayList fieldList, RequestTemplateForm form, DataObject oldRulesDO, Criteria oldRulesCR  ) throws Exception {
		logger.log(Level.FINE,"in updateTechnicianCanvas");
		String templateID = form.getTempId();
		ArrayList removedFields = new ArrayList(5);
		SelectQuery sql = getRequestTemplateSQL(templateID);
		DataObject rtDO = (DataObject) DataAccessUtil.getInstance().get(sql);
		
		// The exception propagates to updateRequestTemplate, which rolls back the transaction.
		if ( !rtDO.containsTable("RequestTemplate_List") ) {
			// no template found for the given ID. so no use in further processing
			throw new Exception("No Request Template exists with the given ID "+templateID);
		}
		
		updateTemplateAttributes(fieldList, form, rtDO, oldRulesCR);
		updateTemplateConfiguration(fieldList, form, rtDO, oldRulesDO, oldRulesCR, removedFields);
		// This reads the SHOWTOREQUESTER value just written by updateTemplateAttributes, so it
		// reflects the form, not the stored template. A null flag fails the Boolean unboxing.
		if((Boolean)rtDO.getFirstValue("RequestTemplate_List", "SHOWTOREQUESTER")) {
                    UserGroupUtil.getInstance().handleUserGroups(rtDO, form.getSelectedUserGroupsId(), "edit", "RequestTemplate");
                }
                else {
                    // When the template is not shown to requesters, its user-group mappings are
                    // deleted outright instead of being passed to handleUserGroups.
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(Column.getColumn("TemplateUGMapping", "TEMPLATEID"), new Long(templateID), 0));
                }
		TemplateToGroupUtil.getInstance().handleTechnicianGroups(rtDO, form.getSelectedGroupsId(), "edit");
		
		
		rtDO = ResourcesUtil.getInstance().update(rtDO);
		logger.log(Level.FINE,"updated DO "+rtDO);
		// Cleanup is scheduled only after the template update has succeeded, and only when some
		// field left the technician canvas. It runs on the work engine without a transaction.
		if ( removedFields.size() > 0 ) {
		    // schedule the cleanup of the removed fields for this template
		    WorkFlowResultListener wfl = new RequestTemplateCleanupListener();
		    logger.log(Level.INFO,"Going to invoke template removal in schedule");
		    WorkFlowMessage wfm = new WorkFlowMessage();
		    ObjectStore os = wfm.getObjectStore();
		    // A message may come without an object store; one is created so the template ID and
		    // removed fields can be attached.
		    if ( os == null ) {
		        os = new ObjectStore();
		        wfm.setObjectStore(os);
		    }
		    os.addObject("TemplateId", templateID);
		    os.addObject("RemovedFields", removedFields);
		    
		    WorkEngine we = ResourcesUtil.getInstance().getWorkEngine(AdminUtil.sdpSpecialThreadPool);
		    we.initWorkFlowMessage("RequestTemplateCleanupTemplate", wfm);
		    we.executeWorkFlowWithoutTransaction(wfm, wfl);
		    logger.log(Level.FINE,"Configured template removal in work engine schedule");
		    logger.log(Level.FINE,"removedFields are "+removedFields);
		}
	}
	
	
	protected void updateTemplateAttributes( ArrayList fieldList, RequestTemplateForm form, DataObject rtDO, Criteria oldRulesCR  ) throws Exception {
		String templateName = form.getTemplateName();
		String comment = form.getTempComments();
		Boolean showToRequester = form.getShowToRequester();
		Boolean forRequester = form.getForRequester();
		Boolean isDeleted = form.getIsDeleted();
		
		Row rtfield = (Row) rtDO.getRow("RequestTemplate_Fields");
		Row rtlist = (Row) rtDO.getRow("RequestTemplate_List");
		
		rtlist.set("TEMPLATENAME",templateName);
		rtlist.set("COMMENTS",comment);
		rtlist.set("SHOWTOREQUESTER",showToRequester);
		Iterator fields = fieldList.iterator();
                while (fields.hasNext()) {
                    FieldDetail fd = (FieldDetail)fields.next();
                    String fieldName = fd.getName();
                    if("SERVICE".equals(fieldName) && fd.getValue() != null && !(fd.getValue().toString()).equals("")) { 
                        // Unlike add, a value of "0" here clears PARENT_SERVICE to null. An empty
                        // value leaves it unchanged.
                        Long serviceID = fd.getValue().toString().equals("0") ? null : new Long(fd.getValue().toString());
                        rtlist.set("PARENT_SERVICE",serviceID);
                    }
                }
                // A null isDeleted is stored as false.
                isDeleted = (isDeleted == null) ? false : isDeleted;
		rtlist.set("ISDELETED",isDeleted);
		// A non-null but empty selection array still sets HAS_USER_GROUP to true; the same holds
		// for HAS_GROUP below.
		if(form.getSelectedUserGroupsId() != null) {
		    rtlist.set("HAS_USER_GROUP", new Boolean(true));
		}
		else {
		    rtlist.set("HAS_USER_GROUP", new Boolean(false));
		}
		if(form.getSelectedGroupsId() != null) {
		    rtlist.set("HAS_GROUP", new Boolean(true));
		}
		else {
		    rtlist.set("HAS_GROUP", new Boolean(false));
		}
		rtDO.updateRow(rtlist);
	}

	/**
	 * Copies one field's default value into the RequestTemplate_Fields row.
	 */
	private void setRTF4FieldDetail(Row rtfieldRow, FieldDetail fd) throws Exception {
            try {
                String  fdName= fd.getName();
                boolean isUdf= fd.getIsUDF();
                boolean isReqDetFld = "REQUESTERDETAILS".equals(fdName);
                boolean isApproversFld =   "APPROVERS".equals(fdName);
                
                // UDFs, requester details and approvers write nothing into RequestTemplate_Fields.
                if( isUdf || isReqDetFld || isApproversFld){
                    return;
                } else if(fd.getName().indexOf("ID") >=0){
                    if ( fd.getValue() != null && !fd.getValue().toString().equals("null") && !fd.getValue().equals("")) {
                        if((fd.getValue().toString()).equals("0")) {
                            rtfieldRow.set(fd.getName(), null);
                        } else {
                            rtfieldRow.set(fd.getName(), new Long(fd.getValue().toString()));
                        }
                    }
                } else if(fd.getName().equals("SERVICE")) {
                    if ( fd.getValue() != null && !fd.getValue().toString().equals("") && !(fd.getValue().toString()).equals("0")) {
                        rtfieldRow.set("SERVICEID", new Long(fd.getValue().toString()));
                    } else {
                        rtfieldRow.set("SERVICEID",null);
                    }
                } else {
                    // Other values are cast to String, so a non-String value throws
                    // ClassCastException; it is logged and rethrown.
                    rtfieldRow.set(fd.getName(), (String)fd.getValue() );
                }
            } catch(Exception de){
                logger.log(Level.SEVERE, "exception adding default value "+ fd.getValue()+ " for field "+fd.getName()+" in template ID: "+rtfieldRow.get("TEMPLATEID"), de);
                throw de;
            }
            
        }
	
	
	/**
	 * Replaces all Form_Customizer rows of the template with rows built from fieldList. Removed
	 * field names are added to removedFields in their lowercased form-customizer spelling.
	 */
	protected void updateTemplateConfiguration( ArrayList fieldList, RequestTemplateForm form, DataObject rtDO, DataObject oldRulesDO, Criteria oldRulesCR, ArrayList removedFields   ) throws Exception {
		String templateName = form.getTemplateName();
		Row rtfield = (Row) rtDO.getRow("RequestTemplate_Fields");
		int maxIndex = 0;
		// INDEX_REQ of new requester-canvas slots starts above the highest old index. A
		// description, title or requesterdetails row reserves one extra slot after itself. For
		// example, with title at 3 and priority at 2, maxIndex ends at 4 and the first new field
		// gets 5. A row with a null INDEX_REQ fails the unboxing and aborts the update.
		Iterator maxDoIter = oldRulesDO.getRows("Form_Customizer");
		while( maxDoIter.hasNext() ) {
		    Row fcRow = (Row) maxDoIter.next();
		    Integer idx = (Integer) fcRow.get("INDEX_REQ");
            String fname = (String)fcRow.get("FIELD_NAME");
		    if ( idx.intValue() > maxIndex ) {
                if("description".equalsIgnoreCase(fname) || "title".equalsIgnoreCase(fname) || "requesterdetails".equalsIgnoreCase(fname)) { // No I18N
                    maxIndex = idx.intValue() + 1;
                    continue;
                }
		        maxIndex = idx.intValue();
		    }
		}
		// Old rules are deleted before the new rows are added. The lookups below still work
		// because they read the oldRulesDO copy fetched before the delete, not the table.
		ResourcesUtil.getInstance().getPersistenceRemote().delete(oldRulesCR);
		logger.log(Level.FINE, "no of fields : {0}", fieldList.size() );
		Iterator fields = fieldList.iterator();
		while (fields.hasNext()) {
		    FieldDetail fd = (FieldDetail)fields.next();
		    setRTF4FieldDetail(rtfield, fd);
	
		    // The new rows use the form name built from the new template name, while the delete
		    // above used the old name. Renaming a template therefore moves its rules to the new
		    // form name.
		    String formName = "WorkOrder_".concat(templateName);
		    
		    try {
		    
		        String fieldName = null;
		        if(fd.getIsUDF()) {
		    	    fieldName = fd.getDisplayName().toLowerCase();
		        }
		        else {
		            fieldName = fd.getName().toLowerCase();
		        }
		        
		        int idx = fieldName.indexOf("id");
		        // remove the id suffix and add row with new name
		        if ( idx >= 0 && !fd.getIsUDF() ) {
			        fieldName = fieldName.substring(0,idx);
		        }
		        
		    	Row fcRow = new Row("Form_Customizer");
		    	fcRow.set("FORM_NAME", formName);
		    	fcRow.set("FIELD_NAME", fieldName );
		        fcRow.set("MANDATORY", new Boolean(fd.getMandatory()));
		        fcRow.set("EDIT", new Boolean(fd.getEditable()));
		        fcRow.set("VIEWABLE", new Boolean(fd.getViewable()));
		        Integer oldTechIndex = (Integer) oldRulesDO.getValue("Form_Customizer", "INDEX_TECH", new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fieldName, 0));
		        fcRow.set("INDEX_TECH", new Integer(fd.getPosition()) );
		        // Only fields placed and editable on the technician canvas get a requester index.
		        // Keeping a valid old INDEX_REQ leaves the requester canvas order unchanged, and
		        // any other field takes the next slot after maxIndex.
		        if ( fd.getPosition() >= 0 && fd.getEditable() ) {
		            Integer oldReqIndex = (Integer) oldRulesDO.getValue("Form_Customizer", "INDEX_REQ", new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fieldName, 0));
		            // contains index in the old rules. set same index to avoid changes in requester canvas.
		            if ( oldReqIndex != null && oldReqIndex.intValue() != -1 ) {
		                fcRow.set("INDEX_REQ", oldReqIndex );
		            }
		            else {
		                ++maxIndex;
		                fcRow.set("INDEX_REQ", new Integer(maxIndex));
		            }
		        }
		        else {
		            // A requester index of -1 hides the field from requesters.
		            fcRow.set("INDEX_REQ", new Integer(-1));
		            // A field counts as removed only if it had a technician position of 0 or more
		            // before and has a negative one now. Fields that were never on the canvas are
		            // not queued for cleanup.
		            if ( oldTechIndex != null && fd.getPosition() < 0 && (oldTechIndex.intValue()) >= 0 ) {
		                // field removed from tech canvas. add this to removedFields list
		                // uses the form customizer field name, not fd.getName()
		                removedFields.add(fieldName);
		            }
		        }
		        
		        fieldName = fd.getName();
		        Object fieldValue = fd.getValue();
		        logger.log(Level.FINE,"Update template >>> checking field: "+fieldName+" : "+fieldValue);
		        if( fd.getIsUDF() ) {
			        // The UDF type is taken from the column name. CHAR defaults are stored as
			        // given, null included; DATE defaults are stored as the DateTime.dateInLong
			        // result written as a string.
			        if (fieldName.indexOf("CHAR") >=0) {
			            fcRow.set("DEFAULT_VALUE", (String)fieldValue);
			        }else if (fieldName.indexOf("DATE") >=0) {
			            if ( fieldValue != null && !fieldValue.toString().equals("null") && !fieldValue.toString().equals("")) {
	                    	java.lang.Long dateLong = new Long(DateTime.dateInLong(fieldValue.toString()));
	                    	fcRow.set("DEFAULT_VALUE", dateLong.toString());
			            }
			            else {
			                fcRow.set("DEFAULT_VALUE", null);
			            }
			        }else{
			            if ( fieldValue != null && !fieldValue.toString().equals("null") && !fieldValue.toString().equals("")) {
	                    	fcRow.set("DEFAULT_VALUE", fieldValue.toString());
			            }
			            else {
			                fcRow.set("DEFAULT_VALUE", null);
			            }
			        }
		        }
		        
		        rtDO.addRow(fcRow);
		        // setRTF4FieldDetail changes accumulate on the single RequestTemplate_Fields row,
		        // which is re-marked updated on each pass.
		        rtDO.updateRow(rtfield);
	        }
		    catch(Exception fe) {
                logger.log(Level.SEVERE, "Exception orrurred while setting constraints for field "+fd.getName()+"["+fd.getDisplayName()+"] in form "+formName,fe );
                throw fe;
		    }
		    	        
		}
	}
			
	
}
