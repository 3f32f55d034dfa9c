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
import com.adventnet.persistence.cache.CacheManager;
import java.util.HashMap;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import javax.servlet.http.HttpServletRequest;
import java.util.Collections;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import java.util.Hashtable;
import java.util.Enumeration;
import com.adventnet.servicedesk.tasks.TemplateTaskUtils;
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
import org.json.JSONObject;
import org.json.JSONArray;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;

/**
 * Every caller gets the same object from getInstance, and the static fields are shared by all of
 * them. The instance holds no per-call state apart from the two final name fields, so methods pass
 * everything they need as arguments or DataObjects.
 */
public class WOTemplateUtil 
{
	/**
	 * Created lazily by getInstance under the class lock and never replaced after that.
	 */
	private  static WOTemplateUtil woTemplateUtil = null;
	private  static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());
	/**
	 * Tables that the cached REQUEST_TEMPLATE_FIELD_DETAILS_ lists depend on. This list is passed
	 * as the table list with every get and add of those cache entries. The initial capacity of 19
	 * matches the 19 names added in the static block.
	 */
	private  static ArrayList<String> requestTemplateTableNames = new ArrayList<String>(19);
	/**
	 * Set by getInstance and retried there while still null. The instance methods call
	 * WorkOrderUtil.getInstance() directly instead of reading this field.
	 */
	private static WorkOrderUtil woUtil=null;
	/**
	 * Authorization helper used by getWOBulkEditFields. It is filled by getInstance, which retries
	 * the lookup while it is still null.
	 */
	private static SDAuthorizationUtil sdAuthUtil = null;
	/**
	 * The same text appears as string literals in getWorkOrderFieldDetails,
	 * getTemplateFieldDetails and getDefaultTemplateID, so changing this field alone does not
	 * change what those methods look up. The same holds for the service item name used in
	 * getTemplateFieldDetails.
	 */
	public final String defaultTemplate = "Default Request";
	public final String defaultServiceItem = "Default Service Item";

	/**
	 * Runs once at class load, before any cache access, so the dependency list is complete by the
	 * time getTemplateFieldDetails first uses it.
	 */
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
	 * returned with those fields left null. Later calls retry the lookup while either field is
	 * still null.
	 */
	public static synchronized WOTemplateUtil getInstance() throws Exception
	{
		// The check and the creation both run under the synchronized class lock, so two callers
		// racing here still end up with the same single instance.
		if (woTemplateUtil == null) 
		{
			woTemplateUtil = new WOTemplateUtil();
		}
		if (woUtil == null || sdAuthUtil == null)
		{
        	try{
        	// If getSDAuthorizationUtil throws after this line succeeds, woUtil stays set while
        	// sdAuthUtil stays null. The next getInstance call then retries both lookups.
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
	            // Wraps the plain arguments in a RequestTemplateForm and delegates to the
	            // form-based overload. No group arrays, image list or file path are set, so the
	            // template is created without technician or user group selections, and the
	            // description's image references are rewritten with a null image list.
	            RequestTemplateForm form = new RequestTemplateForm();
	            form.setTemplateName(templateName);
	            form.setTempComments(comment);
	            form.setShowToRequester(showToRequester);
	            // The creator ID travels through the form as text. createTemplate parses it back
	            // into a Long, and a null ID stays null all the way.
	            form.setCreatedByID(createdByID != null ? createdByID.toString() : null);
	            return this.addRequestTemplate( form, fieldList );
	    }

        /**
         * Same as the shorter overload, but it also carries the technician and user group
         * selections and the image data used to rewrite the description's image references.
         */
        public Long addRequestTemplate( String templateName, String comment, Boolean showToRequester, String selectedUserGroups[], String selectedGroups[], Long createdByID, ArrayList fieldList, String[] imageList, String filePath ) {
                RequestTemplateForm form = new RequestTemplateForm();
                form.setTemplateName(templateName);
                form.setTempComments(comment);
                form.setShowToRequester(showToRequester);
                form.setCreatedByID(createdByID != null ? createdByID.toString() : null);
                form.setImageList(imageList);
                form.setFilePath(filePath);
                // Only non-null arrays are copied. A null argument leaves the form's own value,
                // and updateTemplateAttributes and createTemplate read that value to decide the
                // HAS_GROUP and HAS_USER_GROUP flags.
                if(selectedUserGroups != null){
                    form.setSelectedUserGroupsId(selectedUserGroups);
                    
                }
                if(selectedGroups != null){
                    form.setSelectedGroupsId(selectedGroups);
                }
                
                return this.addRequestTemplate( form, fieldList );
        }

	/**
	 * Builds all new rows in one DataObject, adds it, then makes a second update for the parent
	 * service and the rewritten description. Returns the new template ID. On a DataAccessException
	 * it returns the error code instead, and on other failures null.
	 */
	public Long addRequestTemplate( RequestTemplateForm form, ArrayList fieldList ) {
		logger.log(Level.FINE,"in addRequestTemplate");
		try {
		    // This changes the caller's list: a SITEID field is appended, or given a position,
		    // before any customizer row is built. For example, with a highest position of 10 and
		    // no SITEID entry, a SITEID field at position 11 is added, so the stored form always
		    // has a site row.
		    addSiteAtEnd(fieldList);
			DataObject rtDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			
			// The RequestTemplate_List row must exist first, because setTemplateConfiguration
			// reads the template name and TEMPLATEID from it.
			createTemplate( rtDO, form );
			setTemplateConfiguration( rtDO, fieldList );
                        ArrayList escapeList = new ArrayList();
                        escapeList.add("RequestTemplate_Fields.DESCRIPTION");
			rtDO = ResourcesUtil.getInstance().add(rtDO,escapeList);
                        // The template ID is read from the DataObject returned by add, because
                        // createTemplate never sets TEMPLATEID itself.
                        Long rtid = (Long)rtDO.getFirstValue("RequestTemplate_List","TEMPLATEID");
                        
									//update description Value in RequestTemplate_Fields by adding newly updated attachment id
						String descVal = (String)(rtDO.getFirstValue("RequestTemplate_Fields","DESCRIPTION"));
						// The description is rewritten only when the template has one.
						// updateImageURLInData receives the new template ID, the form's image list
						// and the file path, and the result is stored by the update further down.
						if(descVal != null)
						{
								descVal = HdServiceDeskUtil.getInstance().updateImageURLInData(descVal, rtid, form.getImageList(), "RequestTemplate", (String) null, form.getFilePath());
								rtDO.set("RequestTemplate_Fields","DESCRIPTION",descVal);
						}
                        
			logger.log(Level.FINE,"added DO "+rtDO);
			// Group handling runs after add, so it works on the DataObject that holds the stored
			// template rows and not on the unsaved ones.
			TemplateToGroupUtil.getInstance().handleTechnicianGroups(rtDO, form.getSelectedGroupsId(), "add");
                        UserGroupUtil.getInstance().handleUserGroups(rtDO, form.getSelectedUserGroupsId(), "add", "RequestTemplate");
                        
                        if(rtDO.getFirstValue("RequestTemplate_List", "SHOWTOREQUESTER") == "1" ) {
                            UserGroupUtil.getInstance().handleUserGroups(rtDO, form.getSelectedUserGroupsId(), "add", "RequestTemplate");
                        }

			
			// PARENT_SERVICE is filled from the SERVICE field. Null, empty and "0" values are
			// skipped, and with several SERVICE entries the last one wins. For example, a SERVICE
			// value of "12" sets PARENT_SERVICE to 12.
			Row templateRow = rtDO.getRow("RequestTemplate_List");
			Iterator fields = fieldList.iterator();
			while (fields.hasNext()) {
			    FieldDetail fd = (FieldDetail)fields.next();
			    
			    String fieldName = fd.getName();
			    if("SERVICE".equals(fieldName) && fd.getValue() != null && !(fd.getValue().toString()).equals("") && !(fd.getValue().toString()).equals("0")) {
		                templateRow.set("PARENT_SERVICE",new Long(fd.getValue().toString()));
                    }
 			    
			}
			rtDO.updateRow(templateRow);
			// This second write stores PARENT_SERVICE and the rewritten description on top of the
			// rows that add already saved.
			ResourcesUtil.getInstance().update(rtDO);
			
			///////-----------------------------System Log----------------------------------///
			StringBuffer templateBuf = new StringBuffer();
			templateBuf.append("Template Name: "+"\""+form.getTemplateName()+"\""+"\n");
			templateBuf.append("Comment: "+"\""+form.getTempComments()+"\""+"\n");
			templateBuf.append("ShowToRequester: "+"\""+form.getShowToRequester()+"\"");
			// The audit entry quotes the name, comment and requester flag exactly as the form
			// holds them.
			HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template", templateBuf.toString(), "", 2,1 );
			///////--------------------------------------------------------------------------///
			return rtid; 
		}
		catch(DataAccessException dae)
		{
			logger.log(Level.SEVERE, "Exception occured while adding new template", dae.getCause());
			// The int error code is widened to a Long and returned in the same slot as a template
			// ID.
			Long excErrorCode =  new Integer(dae.getErrorCode()).longValue();
			System.out.println("DataAccessException excErrorCode:"+excErrorCode);
			return excErrorCode;
		}
		catch ( Exception art ) {
			logger.log(Level.SEVERE, "Exception occured while adding new template", art);
			// Any other failure, including one in the second update or in the system log, returns
			// null even though add may already have stored the template.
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
			// Wraps the arguments in a form. No group arrays are set, so updateTemplateAttributes
			// will write HAS_GROUP and HAS_USER_GROUP as false.
			RequestTemplateForm form = new RequestTemplateForm();
			form.setTempId(templateID);
			form.setTemplateName(templateName);
			form.setTempComments(comment);
			form.setShowToRequester(showToRequester);
			form.setForRequester(forRequester);
			form.setIsDeleted(isDeleted);
			return this.updateRequestTemplate(form, fieldList );
	}

	/**
	 * Rebuilds the template's form rules inside one user transaction and returns false after a
	 * rollback on any exception. Which canvas is updated depends on the form's forRequester flag.
	 */
	public Boolean updateRequestTemplate( RequestTemplateForm form, ArrayList fieldList ) {
		String templateID = form.getTempId();
		String 	templateName = form.getTemplateName();
		Boolean showToRequester = form.getShowToRequester();
		Boolean forRequester = form.getForRequester();
		
		logger.log(Level.INFO,"in updateRequestTemplate templateID: "+ templateID + "\n templateName: "+ templateName+"\n showToRequester: "+showToRequester);
		
		try {
			
			// Like the add path, this makes sure SITEID exists and has a position before any rule
			// row is compared or rebuilt.
			addSiteAtEnd(fieldList);
		    // The old name is read before anything changes, because the existing Form_Customizer
		    // rows are keyed by "WorkOrder_" plus the old name. With a renamed template, a lookup
		    // under the new name would find no rows.
		    String oldTemplateName = getTemplateName(new Long(templateID));
 			String formName = "WorkOrder_".concat(oldTemplateName);
 			 
 			ArrayList al = new ArrayList(5);
 			StringBuffer assignWhere = new StringBuffer();
			
			//get Old Rules of the template's form
			Criteria oldRulesCR = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), formName, 0);
			// The old rules are fetched before the transaction begins and then passed to both
			// canvas updates. The technician path uses them to keep requester positions and to
			// detect removed fields.
			DataObject oldRulesDO = (DataObject) DataAccessUtil.getInstance().get("Form_Customizer",oldRulesCR);
			logger.log(Level.FINE,"old rules DO "+oldRulesDO);
			
			// The canvas writes and the cleanup scheduling below all run inside this transaction,
			// which the catch block rolls back.
			ResourcesUtil.getInstance().getUserTransaction().begin();
			
			// forRequester is unboxed here. A null value throws, and the catch returns false after
			// a rollback.
			if ( forRequester ) {
			    // update requester index and edit flags in the existing form customizer rules
			    updateRequesterCanvas(fieldList, oldRulesDO);
			}
			else {
			    // replace the rules: assign index for fields newly added or changed to editable,
			    // keep the old index for remaining fields
			    updateTechnicianCanvas( fieldList, form, oldRulesDO, oldRulesCR );
			    
			}
			// The commit happens only after the whole canvas update has succeeded. The audit entry
			// is written after the commit, so it records only saved changes.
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
			// The rollback undoes the Form_Customizer delete and the re-add together, so a failed
			// update leaves the old rules in place.
			HdServiceDeskUtil.rollback("Exception while rolling back transaction, Updating Request Template.");
			return false;
		}
		finally{
			// Runs on every exit. It clears any thread-local values set during the call, such as
			// the SERVICEID map that getTemplateFieldDetails stores, so they do not stay on the
			// thread.
			SDPThreadLocal.remove();
		}
	}
	

	    
	
	
	/**
	 * Only the requester-side columns of existing customizer rows are changed; no row is created
	 * or removed. All rows are written with one update at the end.
	 */
	protected void updateRequesterCanvas( ArrayList fieldList, DataObject oldRulesDO ) throws Exception {
	    // set index for fields in fieldlist according to "position" attribute in FieldDetails
		Iterator fields = fieldList.iterator();
		while ( fields.hasNext() ) {
		    FieldDetail fd = (FieldDetail) fields.next();
		    String fieldName = null;
		    // UDFs are matched by their lowercased display name, because
		    // updateTemplateConfiguration and setTemplateConfiguration store them under that name.
		    if(fd.getIsUDF())
		    {
		    	fieldName = fd.getDisplayName().toLowerCase();
		    }
		    else
		    {
		    
		    	fieldName = fd.getName().toLowerCase();
		    }
		    
		    // Standard names are cut at the first "id" so they match the stored names. For
		    // example, "PRIORITYID" becomes "priority" and "SUBCATEGORYID" becomes "subcategory".
		    // UDF display names are never cut.
		    int idx = fieldName.indexOf("id");
		    // strip the id suffix
		    if ( idx >= 0 && !fd.getIsUDF()) {
		    	fieldName = fieldName.substring(0,idx);
		    }
		    Criteria cr = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fieldName, 0);
		    // The lookup runs against the in-memory old rules and does not query the database
		    // again.
		    Row fcRow = (Row) oldRulesDO.getRow("Form_Customizer", cr);
		    if ( fcRow != null ) {
		        // The position is unboxed when compared below, so each FieldDetail passed in must
		        // carry a position.
		        Integer pos = fd.getPosition(); 
		        fcRow.set("INDEX_REQ", pos);
		        // A position of 0 or more places the field on the requester canvas and forces EDIT
		        // and VIEWABLE to true. A negative position, such as -1, only clears EDIT and
		        // leaves VIEWABLE as it was.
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
		        // A field with no customizer row is only logged, so the requester canvas cannot
		        // add a field that the technician side never stored.
		        logger.log(Level.WARNING, "No FORM_CUSTOMIZER Row for field "+fieldName);
		    }
		}
		ResourcesUtil.getInstance().update(oldRulesDO);
	}
	
	/**
	 * Replaces all of the template's customizer rows. It also updates the list and default-value
	 * rows and the group mappings, then schedules a cleanup work flow for any fields taken off the
	 * technician canvas.
	 */
	protected void updateTechnicianCanvas( ArrayList fieldList, RequestTemplateForm form, DataObject oldRulesDO, Criteria oldRulesCR  ) throws Exception {
		logger.log(Level.FINE,"in updateTechnicianCanvas");
		String templateID = form.getTempId();
		ArrayList removedFields = new ArrayList(5);
		// Loads the template row together with its joined RequestTemplate_Fields and
		// TemplateActions rows. The ID is the form's text, so a digits-only value is treated as an
		// ID.
		SelectQuery sql = getRequestTemplateSQL(templateID);
		DataObject rtDO = (DataObject) DataAccessUtil.getInstance().get(sql);
		
		// This exception reaches updateRequestTemplate's catch, which rolls back and returns
		// false.
		if ( !rtDO.containsTable("RequestTemplate_List") ) {
			// no template found for the given ID. so no use in further processing
			throw new Exception("No Request Template exists with the given ID "+templateID);
		}
		
		// Attributes are written first, so the SHOWTOREQUESTER value read below is the form's new
		// value and not the stored one.
		updateTemplateAttributes(fieldList, form, rtDO, oldRulesCR);
		// This fills removedFields, deletes the old rule rows and queues the new ones in rtDO.
		updateTemplateConfiguration(fieldList, form, rtDO, oldRulesDO, oldRulesCR, removedFields);
		// The flag is unboxed from the row. When it is true, the user groups are updated in edit
		// mode. Otherwise every TemplateUGMapping row of this template is deleted directly, inside
		// the caller's transaction.
		if((Boolean)rtDO.getFirstValue("RequestTemplate_List", "SHOWTOREQUESTER")) {
                    UserGroupUtil.getInstance().handleUserGroups(rtDO, form.getSelectedUserGroupsId(), "edit", "RequestTemplate");
                }
                else {
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(Column.getColumn("TemplateUGMapping", "TEMPLATEID"), new Long(templateID), 0));
                }
		TemplateToGroupUtil.getInstance().handleTechnicianGroups(rtDO, form.getSelectedGroupsId(), "edit");
		
		
		// One update writes the list row, the default-value row and all the new customizer rows
		// together.
		rtDO = ResourcesUtil.getInstance().update(rtDO);
		logger.log(Level.FINE,"updated DO "+rtDO);
		// Cleanup is scheduled only when at least one field left the technician canvas. Fields
		// that were only made read-only never reach this list.
		if ( removedFields.size() > 0 ) {
		    // schedule the cleanup of the removed fields for this template
		    WorkFlowResultListener wfl = new RequestTemplateCleanupListener();
		    logger.log(Level.INFO,"Going to invoke template removal in schedule");
		    WorkFlowMessage wfm = new WorkFlowMessage();
		    ObjectStore os = wfm.getObjectStore();
		    // A message without its own object store gets a new one, so the two values below
		    // always have somewhere to go.
		    if ( os == null ) {
		        os = new ObjectStore();
		        wfm.setObjectStore(os);
		    }
		    // The template ID is stored as text and the removed fields as lowercase customizer
		    // names, the same two values that batchResetRemovedFields takes.
		    os.addObject("TemplateId", templateID);
		    os.addObject("RemovedFields", removedFields);
		    
		    // The work flow starts here, while updateRequestTemplate's transaction is still open,
		    // and runs without a transaction of its own.
		    WorkEngine we = ResourcesUtil.getInstance().getWorkEngine(AdminUtil.sdpSpecialThreadPool);
		    we.initWorkFlowMessage("RequestTemplateCleanupTemplate", wfm);
		    we.executeWorkFlowWithoutTransaction(wfm, wfl);
		    logger.log(Level.FINE,"Configured template removal in work engine schedule");
		    logger.log(Level.FINE,"removedFields are "+removedFields);
		}
	}
	
	
	/**
	 * Copies the form's name, comment, flags and parent service onto the template's list row, and
	 * marks that row updated in rtDO.
	 */
	protected void updateTemplateAttributes( ArrayList fieldList, RequestTemplateForm form, DataObject rtDO, Criteria oldRulesCR  ) throws Exception {
		String templateName = form.getTemplateName();
		String comment = form.getTempComments();
		Boolean showToRequester = form.getShowToRequester();
		Boolean forRequester = form.getForRequester();
		Boolean isDeleted = form.getIsDeleted();
		
		Row rtfield = (Row) rtDO.getRow("RequestTemplate_Fields");
		Row rtlist = (Row) rtDO.getRow("RequestTemplate_List");
		
		// The name is written here, while the customizer rows are rebuilt under the new name in
		// updateTemplateConfiguration.
		rtlist.set("TEMPLATENAME",templateName);
		rtlist.set("COMMENTS",comment);
		rtlist.set("SHOWTOREQUESTER",showToRequester);
		Iterator fields = fieldList.iterator();
                while (fields.hasNext()) {
                    FieldDetail fd = (FieldDetail)fields.next();
                    String fieldName = fd.getName();
                    // Unlike the add path, "0" here clears PARENT_SERVICE to null; an empty or
                    // null SERVICE value leaves it unchanged. For example, "0" gives null and "7"
                    // gives 7.
                    if("SERVICE".equals(fieldName) && fd.getValue() != null && !(fd.getValue().toString()).equals("")) { 
                        Long serviceID = fd.getValue().toString().equals("0") ? null : new Long(fd.getValue().toString());
                        rtlist.set("PARENT_SERVICE",serviceID);
                    }
                }
                // A null deleted flag is stored as false, so ISDELETED is always written.
                isDeleted = (isDeleted == null) ? false : isDeleted;
		rtlist.set("ISDELETED",isDeleted);
		// Any non-null selection array, even an empty one, sets HAS_USER_GROUP to true. The same
		// rule decides HAS_GROUP below.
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
	 * Copies one field's value into the RequestTemplate_Fields row. UDFs, REQUESTERDETAILS and
	 * APPROVERS never touch that row.
	 */
	private void setRTF4FieldDetail(Row rtfieldRow, FieldDetail fd) throws Exception {
            try {
                String  fdName= fd.getName();
                boolean isUdf= fd.getIsUDF();
                boolean isReqDetFld = "REQUESTERDETAILS".equals(fdName);
                boolean isApproversFld =   "APPROVERS".equals(fdName);
                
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
                    // Every other standard field is stored as text. A value that is not a String
                    // fails the cast and ends up in the catch below.
                    rtfieldRow.set(fd.getName(), (String)fd.getValue() );
                }
            } catch(Exception de){
                // The error is logged with the template ID and rethrown, so one bad value aborts
                // the whole add or update.
                logger.log(Level.SEVERE, "exception adding default value "+ fd.getValue()+ " for field "+fd.getName()+" in template ID: "+rtfieldRow.get("TEMPLATEID"), de);
                throw de;
            }
            
        }
	
	
	/**
	 * Deletes every old customizer row of the template's form and queues a fresh row for each
	 * field in rtDO. Requester positions are kept where possible, and fields dropped from the
	 * technician canvas are collected in removedFields.
	 */
	protected void updateTemplateConfiguration( ArrayList fieldList, RequestTemplateForm form, DataObject rtDO, DataObject oldRulesDO, Criteria oldRulesCR, ArrayList removedFields   ) throws Exception {
		String templateName = form.getTemplateName();
		Row rtfield = (Row) rtDO.getRow("RequestTemplate_Fields");
		// Finds the highest requester position so that new editable fields can be placed after it.
		// TITLE, DESCRIPTION and REQUESTERDETAILS count one slot more. Rows are read in DataObject
		// order: title at 2, then priority at 3, gives 3, and the reverse order gives 3 as well;
		// description at 5 alone gives 6. Rows at -1 never raise the value.
		int maxIndex = 0;
		Iterator maxDoIter = oldRulesDO.getRows("Form_Customizer");
		while( maxDoIter.hasNext() ) {
		    Row fcRow = (Row) maxDoIter.next();
		    // The value is unboxed in the comparison, so every stored row must have an INDEX_REQ.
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
		// The old rows are deleted directly in the database, under the criteria built from the old
		// name. The in-memory oldRulesDO still holds them, so old positions can still be read
		// after this line.
		ResourcesUtil.getInstance().getPersistenceRemote().delete(oldRulesCR);
		logger.log(Level.FINE, "no of fields : {0}", fieldList.size() );
		Iterator fields = fieldList.iterator();
		while (fields.hasNext()) {
		    FieldDetail fd = (FieldDetail)fields.next();
		    // Each field updates the single RequestTemplate_Fields row before its customizer row
		    // is built.
		    setRTF4FieldDetail(rtfield, fd);
	
		    // The new rows use the new template name. Together with the delete under the old name,
		    // this moves the rules when a template is renamed.
		    String formName = "WorkOrder_".concat(templateName);
		    
		    try {
		    
		        String fieldName = null;
		        if(fd.getIsUDF()) {
		    	    fieldName = fd.getDisplayName().toLowerCase();
		        }
		        else {
		            fieldName = fd.getName().toLowerCase();
		        }
		        
		        // The same naming rule as the requester canvas, so the new row's FIELD_NAME
		        // matches the old rows used for the lookups below.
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
		        // The old technician position is read before it is replaced. It is needed to tell
		        // whether the field has just been taken off the technician canvas.
		        Integer oldTechIndex = (Integer) oldRulesDO.getValue("Form_Customizer", "INDEX_TECH", new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fieldName, 0));
		        fcRow.set("INDEX_TECH", new Integer(fd.getPosition()) );
		        // Only shown, editable fields get a requester position. An old position other than
		        // -1 is reused, so the requester canvas keeps its order. Otherwise the next slot
		        // is taken: with maxIndex 6, the first new field gets 7 and the next one 8.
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
		            // A field that is hidden or read-only gets requester position -1. It is
		            // recorded as removed only when its old technician position was 0 or more and
		            // its new one is negative.
		            fcRow.set("INDEX_REQ", new Integer(-1));
		            if ( oldTechIndex != null && fd.getPosition() < 0 && (oldTechIndex.intValue()) >= 0 ) {
		                // field removed from tech canvas. add this to removedFields list
		                // uses the form customizer field name, not fd.getName()
		                removedFields.add(fieldName);
		            }
		        }
		        
		        fieldName = fd.getName();
		        Object fieldValue = fd.getValue();
		        logger.log(Level.FINE,"Update template >>> checking field: "+fieldName+" : "+fieldValue);
		        // UDF defaults live in the customizer row. CHAR fields store the value as is. DATE
		        // fields store the text of DateTime.dateInLong's result, or null when the value is
		        // null, "null" or empty. Other UDF types store the value's text or null.
		        if( fd.getIsUDF() ) {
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
		        
		        // The field row is marked updated on every pass, so all values that
		        // setRTF4FieldDetail has gathered are written with the caller's update.
		        rtDO.addRow(fcRow);
		        rtDO.updateRow(rtfield);
	        }
		    catch(Exception fe) {
                logger.log(Level.SEVERE, "Exception orrurred while setting constraints for field "+fd.getName()+"["+fd.getDisplayName()+"] in form "+formName,fe );
                // Rethrowing lets updateRequestTemplate roll back, which restores the rows deleted
                // above.
                throw fe;
		    }
		    	        
		}
	}
			
	

    
    /**
     * Returns the template name for an ID from a cached ID-to-name map. The map is built on first
     * use and kept under TEMPLATE_NAMES_ALL with RequestTemplate_List as its table. An unknown ID
     * returns null.
     */
    public String getTemplateName(Long tempId) throws Exception {
        ArrayList tableNames = new ArrayList(1);
        tableNames.add("RequestTemplate_List");
        HashMap templateNameMap = (HashMap) CacheManager.getCacheRepository().getFromCache("TEMPLATE_NAMES_ALL", tableNames, false);
        if (templateNameMap == null) {
            HashMap hm=null;
            try{
                // While the shared map is built, the MSPThreadLocal value is set to null, and the
                // finally block restores it even if setTemplateMap throws. The cached map
                // therefore does not depend on the calling thread's value.
                if(ServiceDeskUtil.getInstance().isMSPLicense())
                {
                    hm = MSPThreadLocal.get();
                    MSPThreadLocal.set(null);
                }
                templateNameMap=setTemplateMap(true);
            }
            finally{
                if(ServiceDeskUtil.getInstance().isMSPLicense()){
                    MSPThreadLocal.set(hm);
                }
            }
            CacheManager.getCacheRepository().addToCache("TEMPLATE_NAMES_ALL", templateNameMap, tableNames);
        }
        String tempName = (String) templateNameMap.get(tempId);
        return tempName;
    }

    /**
     * Reverse lookup, name to ID, from its own cached map under TEMPLATE_ID_ALL. If two templates
     * share a name, the row read last wins. An unknown name returns null.
     */
    public Long getTemplateId(String tempName) throws Exception {
        ArrayList tableNames = new ArrayList(1);
        tableNames.add("RequestTemplate_List");
        HashMap templateIdMap = (HashMap) CacheManager.getCacheRepository().getFromCache("TEMPLATE_ID_ALL", tableNames, false);
        if (templateIdMap == null) {
            templateIdMap = setTemplateMap(false);
            CacheManager.getCacheRepository().addToCache("TEMPLATE_ID_ALL", templateIdMap, tableNames);
        }
        Long tempId = (Long) templateIdMap.get(tempName);
        return tempId;
    }
    
    /**
     * Builds one map from all template rows returned by getTemplatesDO(true). Only the value true
     * gives ID-to-name; false or null gives name-to-ID.
     */
    protected HashMap setTemplateMap(Boolean order) throws Exception
    {
        DataObject rtlDO = ServiceCatalogUtil.getInstance().getTemplatesDO(true);
        Iterator rtRows = rtlDO.getRows("RequestTemplate_List");
        HashMap templateMap = new HashMap(10);
        while (rtRows.hasNext()) {
            Row rtr = (Row) rtRows.next();
            if (order!=null && order.equals(true)) {
                templateMap.put(rtr.get("TEMPLATEID"), rtr.get("TEMPLATENAME"));
            } else {
                templateMap.put(rtr.get("TEMPLATENAME"), rtr.get("TEMPLATEID"));
            }
        }
        return templateMap;
    }
    
    public Long getDefaultTemplateID() throws Exception {
        // Looks the default template up by name through the cached name-to-ID map, so it returns
        // null if no template has that name.
        return getTemplateId("Default Request");
    }

    /**
     * Builds the query for one template row with its RequestTemplate_Fields and TemplateActions
     * rows, and selects all columns of all three tables.
     */
    public SelectQuery getRequestTemplateSQL(Object nameOrId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
        Join defFldVals = new Join("RequestTemplate_List", "RequestTemplate_Fields",
                new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"},
                1);
        Join actions = new Join("RequestTemplate_List", "TemplateActions",
                new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"},
                1);
        Criteria rtcr = null;
        Long tempID = null;
        String tempName = null;
        try {
            // Numeric text selects by ID and anything else by name. For example, "42" matches
            // TEMPLATEID 42 and "Default Request" matches TEMPLATENAME. A template whose name is
            // only digits is therefore looked up as an ID.
            tempID = new Long(nameOrId.toString());
            rtcr = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), tempID, 0);
        } catch (NumberFormatException nfe) {
            //not a numeric template ID, so treat it as the template name
            tempName = nameOrId.toString();
            rtcr = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), tempName, 0);
        }
        logger.log(Level.FINE, "getRequestTemplateSQL >> rtcr crit {0}", rtcr);
        sql.addJoin(defFldVals);
        sql.addJoin(actions);
        sql.setCriteria(rtcr);
        sql.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
        sql.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "*"));
        sql.addSelectColumn(Column.getColumn("TemplateActions", "*"));
        return sql;
    }

    public ArrayList getWorkOrderFieldDetails(HttpServletRequest request, Object requestTemplate, String userType, String woID, String mode, DataObject woPersonality) throws Exception
    {
        boolean isArchiveMode = false;
        boolean isOverwrite = false;
        return getWorkOrderFieldDetails(request, requestTemplate, userType, woID, mode, woPersonality, isArchiveMode, isOverwrite);
    }

    /**
     * Passes no request, so the CI details in setWorkOrderValues and the request-based status
     * lists are skipped.
     */
    public ArrayList getWorkOrderFieldDetails(Object requestTemplate, String userType, String woID, String mode, DataObject woPersonality) throws Exception
    {
        boolean isArchiveMode = false;
        boolean isOverwrite = false;
        return getWorkOrderFieldDetails(null, requestTemplate, userType, woID, mode, woPersonality, Boolean.FALSE, isOverwrite);
    }

    /**
     * Returns the ordered FieldDetail list for a template and user kind. Extra mode-specific
     * fields are appended, a work order's values are overlaid when woID is given, and for View
     * mode the list is reduced to what the view page shows.
     */
    public ArrayList getWorkOrderFieldDetails(HttpServletRequest request, Object requestTemplate, String userType, String woID, String mode, DataObject woPersonality, boolean isArchiveMode, boolean isOverwrite) throws Exception
    {
        logger.log(Level.FINE, "in getWorkOrderFieldDetails >> RequestTemplate:" + requestTemplate + " userType:" + userType + " woID:" + woID + " mode:" + mode); // No I18N
        logger.log(Level.FINE, "in getWorkOrderFieldDetails >> isArchiveMode : {0}", isArchiveMode);                                    // No I18N

        // Only a null or the exact String "" falls back to the default template, because
        // requestTemplate is compared as an Object.
        if (requestTemplate == null || requestTemplate.equals("")) // No I18N
        {
            //is default template....
            requestTemplate = "Default Request";
        }

        // The user type comes from the cache when none is passed. A failure gives "Requester" and
        // a cached null gives "requester". Both behave the same, since every later check ignores
        // case.
        if (userType == null || userType.equals("")) { // No I18N
            try {
                userType = HdServiceDeskUtil.getInstance().getUserTypeFromCache();
            } catch (Exception utexp) {
                logger.log(Level.SEVERE, "Could not fetch user type from login. UserType will be set as Requester. ", utexp.getCause()); // No I18N
                userType = "Requester"; // No I18N
            }
        }

        //the cached user type may still be null
        if (userType == null) {
            userType = "requester"; // No I18N
        }
        ArrayList fields;
        // A technician gets the full technician list. Other users in View mode get the technician
        // list filtered to viewable fields, and all other cases get the requester list.
        if ("Technician".equalsIgnoreCase(userType)) {
            fields = getTemplateFieldDetails(request, requestTemplate.toString(), userType);        // Fetch tech fields from template.
        } else if ("View".equalsIgnoreCase(mode)) {
            fields = getRequesterTemplateFields(request, requestTemplate.toString());                // Get only the fields which are to be displayed for a requester
        } else {
            fields = getTemplateFieldDetails(request, requestTemplate.toString(), userType);
            // For requester lists in any mode, the first EDITORID field is removed. The loop
            // breaks right after the removal, so the list is not changed while still being walked.
            if (mode != null) {
                if (fields != null && fields.size() > 0) {
                    for (int fieldCount = 0; fieldCount < fields.size(); fieldCount++) {
                        FieldDetail field = (FieldDetail) fields.get(fieldCount);
                        if (field.getName().equalsIgnoreCase("EDITORID")) {
                            fields.remove(field);
                            break;
                        }
                    }
                }
            }
        }
        // The list is sorted by position before the extra fields are appended at the end.
        Collections.sort(fields, FieldDetail.FIELD_POSITION_ASC);
        if (mode != null) {
            // Extra fields start one past the highest position, rounded up to even by
            // getWOExtraFields. A top field at 13 with colspan 1 gives 14. The same field with
            // colspan 2 gives 15, which rounds to 16.
            Integer maxIndex = getMaxPosition(fields);
            fields.addAll(getWOExtraFields(mode, userType, ++maxIndex));
        }
        if (woID != null) {
            // removeCreateOnlyFields returns the same list unchanged here.
            fields = removeCreateOnlyFields(fields); // Remove the create-only fields.
            if (!isArchiveMode) {
                setWorkOrderValues(request, fields, woID, woPersonality, requestTemplate.toString(),isOverwrite);
            } else {
                setArcWorkOrderValues(fields, woID, woPersonality);
            }
        }
        // View mode requires a woID, because parseLong fails on null.
        if ("View".equalsIgnoreCase(mode)) {
            Long lWoid = Long.parseLong(woID);
            if (!isArchiveMode) {
                fields = getRequiredFields(fields, mode, lWoid, woPersonality);
            } else {
                fields = getRequiredFieldsForArcWO(fields, mode);
            }
        }
        return fields;
    }

    /**
     * Convenience overload that never lets template values overwrite work order values when
     * templates differ.
     */
    protected HashMap setWorkOrderValues(HttpServletRequest request, ArrayList fields, String woID, DataObject woPersonality, String requestTemplate) throws Exception {
        return setWorkOrderValues(request, fields, woID, woPersonality, requestTemplate, false);
    }

    /**
     * Fills each FieldDetail with the work order's stored value, or keeps the template value,
     * following the merge rules below. Returns a map from form property name to value, shaped for
     * setWorkorderFormValues.
     */
    protected HashMap setWorkOrderValues(HttpServletRequest request, ArrayList fields, String woID, DataObject woPersonality, String requestTemplate, boolean isOverwrite) throws Exception {
        logger.log(Level.FINE, "in setWorkOrderValues for woID " + woID + ". Field Size is " + fields.size());
        // The personality is loaded with getWorkOrderSQL only when the caller did not pass one.
        if (woPersonality == null) {
            logger.log(Level.INFO, "WO personality is null, hence fetching the object");
            SelectQuery sql = getWorkOrderSQL(woID);
            woPersonality = DataAccessUtil.getInstance().get(sql);
        }

        boolean templateChanged = false;
        Object woTemplate = woPersonality.getValue("WorkOrder", "TEMPLATEID", (Criteria) null);
        woPersonality.getValue("WorkOrderStates", "STATUSID", (Criteria) null);
        logger.log(Level.FINE, "template passed: " + requestTemplate + " workorder tmeplate in DB: " + woTemplate);
        // The passed template is compared as text with the stored TEMPLATEID. Passing a name
        // instead of an ID therefore always counts as a changed template; for example, "Default
        // Request" against a stored 1.
        if (!requestTemplate.equals(woTemplate.toString())) {
            templateChanged = Boolean.TRUE;
            logger.log(Level.FINE, "template has been changed in the edit screen");
        }


        HashMap fieldValues = new HashMap(25);
        StringBuffer tableName = null;
        StringBuffer columnName = null;
        Object value = null;
        String udfTable = "WorkOrder_Fields";
        Iterator fdIter = fields.iterator();
        while (fdIter.hasNext()) {
            tableName = new StringBuffer();
            columnName = new StringBuffer();
            FieldDetail fd = (FieldDetail) fdIter.next();
            String fieldName = fd.getName();
            // UDF names carry their table. A name containing "GUDF" reads from
            // ServiceCatalog_Fields, starting at "GUDF". Otherwise the table is the text before
            // "_UDF" and the column starts at "UDF": "WorkOrder_Fields_UDF_CHAR1" reads column
            // UDF_CHAR1 of WorkOrder_Fields.
            if (fd.getIsUDF()) {
                if (fieldName.indexOf("GUDF") >= 0) {
                    tableName.append("ServiceCatalog_Fields");
                    columnName.append(fieldName.substring(fieldName.indexOf("GUDF"), fieldName.length()));
                } else {
                    tableName.append(fieldName.substring(0, fieldName.indexOf("_UDF")));
                    columnName.append(fieldName.substring(fieldName.indexOf("UDF"), fieldName.length()));
                }
            } else {
                setTableColumn(tableName, columnName, fieldName);
            }
            logger.log(Level.FINE, "setWorkOrderValues >>> field name is " + fieldName + " tableName: " + tableName);
            try {
                // A missing table or column throws and is caught below. The field then keeps its
                // template value and gets no entry in the returned map.
                value = woPersonality.getValue(tableName.toString(), columnName.toString(), (Criteria) null);
                // LAST_TECH_UPDATE becomes a formatted time string. Other DATE or TIME columns
                // except TIMESPENTONREQ become the decimal text of their Long, so 12345L becomes
                // "12345". The values 0 and -1 stay Longs.
                if(columnName.indexOf("LAST_TECH_UPDATE") >=0){
                        value = SDUtil.getTimeAsString((Long)value, " ");
                } else if ((value != null) && !fieldName.equals("TIMESPENTONREQ")  && (columnName.indexOf("DATE") >= 0 || columnName.indexOf("TIME") >= 0) && !(value.equals(new Long("0")) || value.equals(new Long("-1")))) {
                    Long date = (Long) value;
                    value = date.longValue() + "";                                      // NoI18N
                }
                if(fieldName.equals("RESPONDEDTIME")) {
                    String respondedTime = fd.getDisplayName();
                    // "&#39;" is the HTML entity for an apostrophe, restored so the display name
                    // shows a plain quote.
                    if(respondedTime.contains("&#39;")) // NO I18N
                    {
                        respondedTime = respondedTime.replaceAll("&#39;","'");
                        fd.setDisplayName(respondedTime);
                    }
                }
                
                // CI details need the request's User-Agent header. When CIs exist, the value
                // becomes the list of CI maps and the display value their names joined by commas:
                // two CIs named A and B give "A,B". The list values are cleared.
                if ("CIID".equals(fieldName) && request!=null) {
                    ArrayList<HashMap<String, Object>> ciList = WorkOrderToCIUtil.getInstance().getAssociatedCIDetails(new Long(woID), request.getHeader("User-Agent"));
                    if (ciList != null && !ciList.isEmpty()) {
                        value = ciList;
                        String dispVal = "";
                        StringBuffer buff = new StringBuffer();
                        for (HashMap<String, Object> itr : ciList) {
                            String ciName = (String) itr.get("CINAME");
                            buff.append(ciName);
                            buff.append(",");
                        }
                        if (buff.length() > 0) {
                            dispVal = buff.substring(0, buff.length() - 1);
                        }
                        fd.setDisplayValue(dispVal);
                        fd.setListValues(null);
                    }
                }
                Object tempValue = fd.getValue();
                logger.log(Level.FINE, "Field " + fd.getName() + "'s template value is: " + fd.getValue() + " Workorder value is: " + value);
                // With a changed template and isOverwrite, a non-blank template value wins for
                // every field except TITLE and DESCRIPTION. Blank means empty after removing
                // "&nbsp;", or a "0" on a UDF_CHAR pick list. Otherwise a non-blank work-order
                // value wins. TITLE and DESCRIPTION always keep the work-order value.
                if (templateChanged) {
                    // Example with a changed template: the template has priority 3 and the work
                    // order 5. With isOverwrite the map gets 3 and the FieldDetail keeps 3.
                    // Without it, 5 wins. If the work order value is null, the template's 3 is
                    // kept.
                    if (isOverwrite && (fd.getValue() != null
                            && !"".equals(fd.getValue().toString().replaceAll("&nbsp;", "").trim()) && (fd.getName().indexOf("UDF_CHAR") != -1 && ("Pick List").equals(fd.getMajorType()) && "0".equals(tempValue.toString())) == false)) { // NO I18N
                        logger.log(Level.FINE, "#### changeTemplate->true, isOverwrite->true , setting value for " + fd.getName() + " to " + value);// NO I18N
                        if (!"TITLE".equals(fd.getName()) && !"DESCRIPTION".equals(fd.getName())) {
                            logger.log(Level.FINE, "#### changeTemplate->true, isOverwrite->true, setting formvalue value for " + fd.getName() + " to " + fd.getValue());// NO I18N
                            fieldValues.put(fd.getFormName(), fd.getValue());
                        } else {
                            logger.log(Level.FINE, "#### changeTemplate->true, title / desc setting value for " + fd.getName() + " to " + value);// NO I18N
                            fd.setValue(value);
                            fieldValues.put(fd.getFormName(), value);
                        }
                    } else {
                        logger.log(Level.INFO, "@@@@ inside ifOverwrite = false");
                        if (value != null && !"".equals(value.toString().replaceAll("&nbsp;", "").trim()) && (fd.getName().indexOf("UDF_CHAR") != -1 && ("Pick List").equals(fd.getMajorType()) && "0".equals(value.toString())) == false) {// NO I18N
                            logger.log(Level.FINE, "@@@@ isOverwrite->false, retaining wo values, setting value for " + fd.getName() + " to " + value);// NO I18N
                            fd.setValue(value);
                            fieldValues.put(fd.getFormName(), value);
                        } else {
                            logger.log(Level.FINE, "@@@@ isOverwrite->false, retaining wo values, setting value for " + fd.getName() + " to " + value);// NO I18N
                            if (!"DESCRIPTION".equals(fd.getName()) && !"TITLE".equals(fd.getName())) {
                                logger.log(Level.FINE, "@@@@ isOverwrite->false, updating" + fd.getName() + " with template values " + fd.getValue());// NO I18N
                                fieldValues.put(fd.getFormName(), fd.getValue());
                            } else {
                                logger.log(Level.FINE, "@@@@ isOverwrite->false, updating" + fd.getName() + " with wo values " + value);// NO I18N
                                fd.setValue(value);
                                fieldValues.put(fd.getFormName(), value);
                            }
                        }
                    }
                } else {
                    logger.log(Level.FINE, "!!! changeTemplate->false setting value for " + fd.getName() + " to " + value);// NO I18N
                    fd.setValue(value);
                    fieldValues.put(fd.getFormName(), value);
                }
            } catch (Exception se) {
                // No Field Value Found
                logger.log(Level.SEVERE, "setWorkOrderValues: Exception setting value [" + value + "] for field:" + fieldName + " from table:" + tableName + " and column:" + columnName, se);           // No I18N
            }
        }

        // Set the allowed value lists only when a user is logged in.
        if (HdServiceDeskUtil.getInstance().getUserId() != null) {
            fdIter = fields.iterator();
                while (fdIter.hasNext()) {
                    FieldDetail fd = (FieldDetail) fdIter.next();
                    String fieldName = fd.getName();
                    if (!fd.getIsUDF()) {
                        // Values are read from the map built above, so a field whose read failed
                        // gets no new list. A value that is not numeric text throws out of the
                        // method.
                        Object val = fieldValues.get(fd.getFormName());
                        logger.log(Level.FINE, fd.getName() + ":-----:" + val);
                        if (val != null) {
                            if (fieldName.equals("URGENCYID")) {
                                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition(new Long(val.toString()))));
                            } else if (fieldName.equals("IMPACTID")) {
                                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(new Long(val.toString()))));
                            } else if (fieldName.equals("REQUESTTYPEID")) {
                                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition(new Long(val.toString()))));
                            } else if (fieldName.equals("PRIORITYID")) {
                                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition(new Long(val.toString()))));
                            } else if (fieldName.equals("LEVELID")) {
                                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition(new Long(val.toString()))));
                            } else if (fieldName.equals("MODEID")) {
                                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition(new Long(val.toString()))));
                            } else if (fieldName.equals("STATUSID")) {
                                // Status choices depend on the request, so without one STATUSID
                                // keeps the list it had.
                                if (request != null) {
                                    fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinitionFGA(request, new Long(val.toString()))));
                                }
                            } else if (fieldName.equals("CATEGORYID")) {
                                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition(new Long(val.toString()))));
                            } else if (fieldName.equals("CLOSURECODEID")) {
                                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().requestClosureCodes(new Long(val.toString()))));
                            } else
                                if (fieldName.equals("SERVICE"))
                                {
                                    fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.serviceDefinition(new Long(val.toString()))));
                                }
                        }
                    }
                }
            }
            return fieldValues;
        }

    /**
     * Returns a copy of the list without hidden fields and, in "view" mode only, without the
     * fields the view page leaves out. Display values for ID fields are filled in along the way.
     */
    protected ArrayList getRequiredFields(ArrayList fields, String mode, Long woID, DataObject woDO) throws Exception {
        logger.log(Level.FINE, "in getRequiredFields for mode "+mode);
        // Removals go to a shallow clone while the original is walked, which avoids changing the
        // list being iterated. Renames and display values still change the shared FieldDetail
        // objects.
        ArrayList posFields = (ArrayList)fields.clone();
        Iterator fdIter = fields.iterator();
        FieldDetail fd;
        String displayVal = null;
        String status = null;
        Long userID = null;
        boolean removeTimeSpent = true;
        
        if(woDO == null){
            userID = WorkOrderUtil.getInstance().getReqIDforWorkorder(woID);
        }
        else if(woDO.containsTable("WorkOrder")){
            userID = (Long)woDO.getFirstValue("WorkOrder", "REQUESTERID");
        }
              
        while(fdIter.hasNext()){
            fd = (FieldDetail)fdIter.next();
            Integer pos = fd.getPosition();
            // A null or negative position means the field is not on the layout.
            if(pos == null || pos.intValue() < 0){
                logger.log(Level.FINE, "getRequiredFields >> removing field "+fd.getName());
                posFields.remove(fd);
            }
            String fieldName = fd.getName();    
            // Only the lower-case mode "view" triggers this filtering.
            if("view".equals(mode)){
                if("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || "RESOLUTION".equals(fieldName) || "REQUESTERDETAILS".equals(fieldName) ) {
                    posFields.remove(fd);
                }
                else if("CREATEDBYID".equals(fieldName)) {
                    // The creator ID is shown as the user's name, and a department or SLA ID as
                    // its name, with "-" when there is no value.
                    displayVal = HdServiceDeskUtil.getInstance().getUserName((Long)fd.getValue());
                    fd.setDisplayValue(displayVal);
                }
              else if( "DEPTID".equals(fieldName)) {
                    displayVal = fd.getValue() == null ? "-" : HdServiceDeskUtil.getInstance().getDepartmentName((Long)fd.getValue());  
                    fd.setDisplayValue(displayVal);
                }
              else if( "SLAID".equals(fieldName)) {
                    displayVal = fd.getValue() == null ? "-" : WorkOrderUtil.getInstance().getSLAName((Long)fd.getValue());  
                    fd.setDisplayValue(displayVal);
                }
              else if( "TEMPLATEID".equals(fieldName)) {
                    displayVal = getTemplateName((Long)fd.getValue());  
                    fd.setDisplayValue(displayVal);
                }
              else if( "SUBCATEGORYID".equals(fieldName)) {
                  // The full subcategory map is loaded, and the field's ID is looked up in it to
                  // get the display name.
                  Hashtable hash = WorkOrderUtil.getInstance().subCategoryDefinition((Long)null, new Boolean(true));
                    if(fd.getValue() != null){
                        displayVal = (String)hash.get(fd.getValue());   
                    }
                    fd.setDisplayValue(displayVal);
                }
              else if( "ITEMID".equals(fieldName)) {
                    Hashtable hash = WorkOrderUtil.getInstance().itemDefinition((Long)null, new Boolean(true));
                    if(fd.getValue() != null){
                        displayVal = (String)hash.get(fd.getValue());
                    }
                    fd.setDisplayValue(displayVal);
                }
              else if( "GROUPID".equals(fieldName)) {
                    // GROUPID and TECHNICIANID are renamed in place to QUEUEID and OWNERID, so
                    // callers see the new names in the returned list.
                    fd.setName("QUEUEID");
                }
              else if( "TECHNICIANID".equals(fieldName)) {
                    fd.setName("OWNERID");
                }
              else if( "IMPACTDETAILS".equals(fieldName)) {
                    fd.setDisplayValue((String)fd.getValue());
                } 
              else if( "CLOSURECOMMENTS".equals(fieldName)) {
                    fd.setDisplayValue((String)fd.getValue());
                }
              else if("COMPLETEDTIME".equals(fieldName) || "RESPONDEDTIME".equals(fieldName) || "RESOLVEDTIME".equals(fieldName) ){
                // Completed, responded and resolved times are dropped when they are unset or 0.
                if( fd.getValue() == null || fd.getValue().equals(new Long("0")) )                   
                    posFields.remove(fd);
                }
                else if("STATUSID".equals(fieldName)) {
                    // The status internal name is remembered for the checks below. Fields before
                    // STATUSID in list order see it as null.
                    status = SDUtil.getStatusInternalName((Long)fd.getValue(),"null");
                }
                else if( "SERVICE".equals(fieldName)) {
                    Hashtable hash = SDUtil.serviceDefinition((Long)null, Boolean.TRUE);
                    if(fd.getValue() != null){
                        displayVal = (String)hash.get(fd.getValue());   
                    }
                    fd.setDisplayValue(displayVal);
                  }
                if("TIMESPENTONREQ".equals(fieldName) && fd.getValue() != null){
                    fd.setDisplayValue(WorkOrderUtil.getDisplayTime((Long)fd.getValue()));
                }
                
                // Once a Closed or Resolved status has been seen, time spent stays visible for all
                // later fields.
                if("Closed".equalsIgnoreCase(status) || "Resolved".equalsIgnoreCase(status)){
                    removeTimeSpent= false;
                }
                if( "TIMESPENTONREQ".equals(fieldName) && removeTimeSpent) {
                    posFields.remove(fd);
             }
                // Closure code and comments are shown only for a Closed status.
                if(("CLOSURECODEID".equals(fieldName) || "CLOSURECOMMENTS".equals(fieldName)) && !"Closed".equalsIgnoreCase(status)){
                    posFields.remove(fd);
                }
                if("EMAILCC".equals(fieldName)){
                    String emailCC = (String)fd.getValue();
                    if(emailCC != null && !"".equals(emailCC)) {
                         // Commas gain a line break for display: "a,b" becomes "a,<br>b". An empty
                         // or null CC field is dropped.
                         emailCC = emailCC.replaceAll(",", ",<br>");
                         fd.setValue(emailCC);
                         fd.setDisplayValue(emailCC);
                    }
                    else
                        posFields.remove(fd);
                }
                if("EDITORID".equals(fieldName)){
                   Long editor = (Long)fd.getValue();
                   if(editor != null && !"".equals(editor)) {
                        // The editor ID is shown as a user name. Without an editor, the field is
                        // removed.
                        String editorName = HdServiceDeskUtil.getInstance().getUserName(editor);
                        fd.setDisplayValue(editorName);
                   }
                    else
                        posFields.remove(fd);
                }
            }
        }
       return posFields;
    }
    
    /**
     * Returns a shallow copy containing only the viewable fields; the original list is left
     * unchanged.
     */
    protected ArrayList getViewableFields(ArrayList fields) throws Exception {
        ArrayList viewFields = (ArrayList)fields.clone();
        Iterator fdIter = fields.iterator();
        FieldDetail fd;
        boolean view;
        while(fdIter.hasNext()) {
            fd = (FieldDetail)fdIter.next();
            view = fd.getViewable();
            if(!view) 
                viewFields.remove(fd);
        }
        return viewFields;
    }
    /**
     * This method is capable of returning the list of fields associated with field detail object for a Request Template
     * @param requestTemplate Can be Template ID or template name
     * @param user "requester" or "technician"
     * @return List of FieldDetail Objects
     */
    public ArrayList getTemplateFieldDetails(Object requestTemplate, String user)
    throws Exception 
    {
        // Overload without a request: the parent service is then read from the template, and
        // status choices are not narrowed by a request.
        return getTemplateFieldDetails(null, requestTemplate, user);
    }
    
    /**
     * Returns a fresh copy of the template's field list for a user kind, built once and cached per
     * template. Each FieldDetail is cloned, so callers can change the copies without touching the
     * cached objects.
     */
    public ArrayList getTemplateFieldDetails(HttpServletRequest request, Object requestTemplate, String user)
    throws Exception 
    {
        long startTime=0, endTime=0;
        startTime = System.nanoTime();
        ArrayList fields;
        String reqTemplate = "";
        Long requestTemplateID = null;
        logger.log(Level.FINE, "in getTemplateFieldDetails >> requestTemplate:"+requestTemplate+" userType:"+user);
        if(requestTemplate != null && !requestTemplate.equals("") ) {
            // Numeric input is taken as an ID and resolved to a name through the cache.
            // NumberFormatException means it is already a name. A null or empty input uses
            // "Default Request".
            try {
              requestTemplateID = new Long(requestTemplate.toString());
              reqTemplate = getTemplateName(requestTemplateID);
            }
            catch(NumberFormatException nfe) { 
                reqTemplate = requestTemplate.toString();
            }
            catch(Exception ue){
                logger.log(Level.SEVERE, "UnKnown exception in getTemplateFieldDetails :" + requestTemplate , ue);
                throw ue;
            }
        }
        else{
            reqTemplate = "Default Request";
        }
        logger.log(Level.FINE, "reqTemplate is "+reqTemplate);
        
        if (requestTemplateID == null) {
            // For a name, the ID comes from the cached name-to-ID map. An unknown name leaves this
            // null, and building the cache name below then throws.
            requestTemplateID = getTemplateId(reqTemplate);
        }
        
        String usr;
        // Only "requester", in any case, uses the _REQ list; every other user kind shares the _TCH
        // one. For example, template 4 for a requester uses
        // "REQUEST_TEMPLATE_FIELD_DETAILS_4_REQ".
        if("requester".equalsIgnoreCase(user)){
            usr = "_REQ";
        }
        else{
            usr = "_TCH";
        }
        String cacheName = "REQUEST_TEMPLATE_FIELD_DETAILS_"+requestTemplateID.toString() + usr;
                
        logger.log(Level.FINE, "getting templateFieldDetails from cache " + cacheName);
        Long serviceId = null;
        try {
            // The service comes from the request's serviceId parameter, or from the template's
            // parent service when there is no request. Failures are logged and skipped, and a
            // found ID is put on SDPThreadLocal under SERVICEID.
            if (request != null) {
                String serviceIdStr = request.getParameter("serviceId");
                if (serviceIdStr != null) {
                    serviceId = new Long(serviceIdStr);
                }
            }
            else {
                serviceId = getParentService(requestTemplateID);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception @ getTemplateFieldDetails(...) - {0}", e);
        }
        if (serviceId != null) {
            HashMap locals = new HashMap();
            locals.put("SERVICEID", serviceId);
            SDPThreadLocal.set(locals);
        }
        fields = (ArrayList)CacheManager.getCacheRepository().getFromCache(cacheName,requestTemplateTableNames, false);
        // A cached list is reused only when it is non-empty and the template is not "Default
        // Service Item". That template's list is rebuilt on every call.
        if(fields!=null && fields.size()!=0 && !"Default Service Item".equals(reqTemplate)){
            ;
        } else {
            logger.log(Level.FINE, "Creating "+cacheName+" Cache form scratch for template "+requestTemplateID);
            // The build order matters. Default fields and UDFs are collected first, then template
            // defaults are applied, then customizer constraints set the positions, and only then
            // can the requester filter check them.
            fields = new ArrayList(25);
            fields.addAll(getDefaultFields());
            
            logger.log(Level.FINE, "getTemplateFieldDetails >>  default field size "+fields.size()+"fields are :"+fields);
            fields.addAll(getUDFFields());
            logger.log(Level.FINE, "getTemplateFieldDetails >>  total field size "+fields.size());
            
            // One customizer fetch is shared by the three steps below, so they do not each query
            // it.
            DataObject fcDO = getCustomizerDataForTemplate(reqTemplate);

            //Next set the associate Template defaults
            setTemplateDefaultValues(fields,reqTemplate, fcDO);
            //mandatory and editable fields - user specific.
            setFieldConstraints(fields,reqTemplate, user, fcDO);
            if("requester".equalsIgnoreCase(user)){
                fields = removeUnWantedFields(fields, reqTemplate, user, fcDO);
            }
            logger.log(Level.FINE, "adding templateFieldDetails to cache " + cacheName);
            // A shallow clone of the list is cached. The FieldDetail objects are shared with this
            // list but never reach callers, because the copy loop below clones each one.
            CacheManager.getCacheRepository().addToCache(cacheName, fields.clone(), requestTemplateTableNames);
        }
        ArrayList clonedFields= new ArrayList(fields.size());
        FieldDetail fd, fdCloned;
        Iterator fdIter = fields.iterator();
        while(fdIter.hasNext()) {
            fd = (FieldDetail) fdIter.next();
            fdCloned = (FieldDetail) fd.clone();
            // The loop stops at the status named "Open". If there is none, statId ends as the last
            // key the Hashtable gave. The status list is narrowed only when a request is present.
            if(fdCloned.getName().equals("STATUSID")){
                Long statId = null;
                Hashtable statusDef= WorkOrderUtil.getInstance().statusDefinition();
                Enumeration en = statusDef.keys();
                while(en.hasMoreElements()){
                    statId = (Long)en.nextElement();   
                    String val = (String)statusDef.get(statId);
                    if(val.equals("Open")){
                        break;
                    }
                }
                if(request != null){
                    fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinitionFGA(request, statId)));
                }
            }else if(fdCloned.getName().equals("SITEID") || fdCloned.getName().equals("TECHNICIANID") || fdCloned.getName().equals("GROUPID")){
                addSGTAllowedValuesForFeildDetails(fdCloned);
            }
            clonedFields.add(fdCloned);
        }
     
        return clonedFields;
    }
    
    /**
     * Uses the WorkOrder_Fields aliases as the source of fallback UDF defaults.
     */
    protected void setTemplateDefaultValues(ArrayList fields, String reqTemplate, DataObject fcDO) throws Exception{
        
        Criteria gdcr = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),"WorkOrder_Fields",0);
        setTemplateDefaultValues(fields, reqTemplate, fcDO , gdcr);
    }
    
    /**
     * Sets the value and default value of each field from the template rows, the customizer row or
     * the UDF alias defaults. Each field's errors are logged and skipped.
     */
    protected void setTemplateDefaultValues(ArrayList fields,String reqTemplate,DataObject fcDO,Criteria udfTableCrit) throws Exception {
        Object defValue=null;
        Iterator fldIter;
        FieldDetail fd;
        String defValTable = null;
        String confTable = "Form_Customizer";
        Long date;
        SelectQuery sql = getRequestTemplateSQL(reqTemplate);
        DataObject rtDO = DataAccessUtil.getInstance().get(sql);
        // A customizer DataObject without the Form_Customizer table is treated as missing and
        // fetched again.
        if(fcDO == null || !fcDO.containsTable(confTable)){
            fcDO = getCustomizerDataForTemplate(reqTemplate);
        }
        DataObject gdDO = DataAccessUtil.getInstance().get("ColumnAliases",udfTableCrit);

        logger.log(Level.FINE, "rtDO : {0}",rtDO);
        fldIter = fields.iterator();
        while(fldIter.hasNext()) {
            fd = (FieldDetail) fldIter.next();
            String fldName = fd.getName();
            defValTable = null;
            String columnName=null;
            // UDFs read their column from "UDF" onward, unless the name holds "GUDF", and are
            // matched by display name. Standard fields read the same-named RequestTemplate_Fields
            // column and are matched by their lowercase name cut at "id".
            if(fd.getIsUDF()) {
                columnName=fd.getName();
                if(columnName.indexOf("GUDF")<0)
                	columnName=columnName.substring(columnName.indexOf("UDF"),columnName.length());
                fldName = fd.getDisplayName();
            }
            else{
                defValTable = "RequestTemplate_Fields";
                columnName=fd.getName();
                fldName = fd.getName().toLowerCase();
                int idx = fldName.indexOf("id");
                fldName = (idx >= 0) ? fldName.substring(0,idx) : fldName;
            }
            try {
                Criteria fldCrit = new Criteria(Column.getColumn(confTable,"FIELD_NAME"), fldName.toLowerCase(), 0);
                //get default value from the Customizer DO
                if(fd.getIsUDF())
                    defValue = fcDO.getValue(confTable, "DEFAULT_VALUE",fldCrit);
                else if("SERVICE".equals(columnName)){
                    defValue = rtDO.getValue(defValTable, "SERVICEID", (Criteria)null);
                }else if("STATUSID".equals(columnName)){
                    defValue = rtDO.getValue(defValTable, columnName, (Criteria)null);
                    if(!WorkOrderUtil.getInstance().statusDefinition().containsKey(defValue)){
                        defValue = HdServiceDeskUtil.getInstance().getStatusID("Open");
                    }
                }else if("APPROVERS".equals(columnName)){
                    defValue = "";
                } else
                    defValue = rtDO.getValue(defValTable, columnName, (Criteria)null);
                logger.log(Level.FINE, "setTemplateDefaultValues >>> fieldName: "+fldName+"  default value: "+defValue);
                // Stored UDF date defaults become their decimal text, except empty values and the
                // values 0 and -1.
                if(defValue != null && !defValue.equals("") && (columnName.indexOf("UDF_DATE")>=0) && !defValue.equals(new Long("0")) && !defValue.equals(new Long("-1"))){
                    date= new Long(defValue.toString());
                    defValue=date.longValue()+"";
                }
                // A CHAR UDF with no customizer default takes the DEFAULT_VALUE of the
                // ColumnAliases row that matches its column and alias. "UDF_CHAR1" has CHAR at
                // index 4, so it passes the "> 0" test.
                if((defValue == null) && fd.getIsUDF() && (columnName.indexOf("CHAR") > 0)){
                    Criteria newCR = udfTableCrit.and(new Criteria(Column.getColumn("ColumnAliases","COLUMNNAME"), columnName, 0));
                    newCR = newCR.and(new Criteria(Column.getColumn("ColumnAliases","ALIASNAME"), fldName, 0));
                    logger.log(Level.FINE, "setTemplateDefaultValues >>> new Crieria is "+newCR);
                    defValue = gdDO.getValue("ColumnAliases", "DEFAULT_VALUE", newCR);         
                }
                	
                // The value and the default value start out equal; setWorkOrderValues later
                // replaces only the value.
                fd.setValue(defValue);
                fd.setDefaultValue(defValue);
            } catch (Exception er) {
                // REQUESTERDETAILS has no column of its own, so its failure is expected and not
                // logged.
                if(!columnName.equals("REQUESTERDETAILS"))
                    logger.log(Level.SEVERE, "Exception fetching default value for "+columnName , er);
            }
        }
    }
    
    
    protected void setFieldConstraints(ArrayList fields, String reqTemplate, String user) throws Exception {
        setFieldConstraints(fields, reqTemplate, user, null);
    }
    
    /**
     * Sets mandatory, editable, viewable and position on each field from its customizer row.
     * Fields without a row become optional, editable, viewable and unplaced at -1.
     */
    protected void setFieldConstraints(ArrayList fields, String reqTemplate, String user, DataObject fcDO) throws Exception {
        String fieldName;
        Iterator fldIter;
        FieldDetail fd;
        if(fcDO == null || !fcDO.containsTable("Form_Customizer")){
            fcDO = getCustomizerDataForTemplate(reqTemplate);
        }
        fldIter = fields.iterator();
        while(fldIter.hasNext()) {
            fd = (FieldDetail) fldIter.next();
            String confTable = "Form_Customizer";
            fieldName = null;
            if(fd.getIsUDF())
                fieldName = fd.getDisplayName();
            else{
                fieldName = fd.getName().toLowerCase();
                int idx = fieldName.indexOf("id");
                if(idx >= 0)
                    fieldName = fieldName.substring(0,idx);
            }
            //fetch mandatory, editable, viewable & position from Customizer table
            Criteria fldcr = new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME"), fieldName, 0, false);
            Row mevRow = fcDO.getRow("Form_Customizer", fldcr);
            // These defaults also replace null column values, so a row with a null MANDATORY still
            // gives false.
            Boolean mand=false, edit=true, view=true;
            Integer pos=-1, rid=-1, cid=-1;
            if(mevRow != null){
                mand= (Boolean)mevRow.get("MANDATORY");
                edit= (Boolean)mevRow.get("EDIT");
                view= (Boolean) mevRow.get("VIEWABLE");
                // A requester, matched ignoring case, gets the requester position, and everyone
                // else the technician position.
                if(user != null && user.toLowerCase().equals("requester"))
                    pos= (Integer) mevRow.get("INDEX_REQ");
                else
                    pos= (Integer) mevRow.get("INDEX_TECH");
            }
            if (mand != null) {
                fd.setMandatory(mand);
            } else {
                fd.setMandatory(false);
            }
            if (edit != null) {
                fd.setEditable(edit);
            } else {
                fd.setEditable(true);
            }
            if (view != null) {
                fd.setViewable(view);
            } else {
                fd.setViewable(true);
            }
            if (pos != null) {
                fd.setPosition(pos);
            } else {
                fd.setPosition(-1);
            }
            // rid and cid never change from -1, so the row and column indexes are always set to -1
            // here.
            if (rid != null) {
                fd.setRowIndex(rid);
            } else {
                fd.setRowIndex(-1);
            }
            if (cid != null) {
                fd.setColumnIndex(cid);
            } else {
                fd.setColumnIndex(-1);
            }
        }
    }
    
    /**
     * Returns a copy of the list without the fields that have no technician position. This applies
     * even to requester lists, so a field the technician side hides is also gone for requesters.
     * For example, INDEX_TECH -1 removes the field.
     */
    protected ArrayList removeUnWantedFields(ArrayList fields,String reqTemplate,String user, DataObject fcDO) throws Exception{
        String fieldName;
        Iterator fldIter;
        FieldDetail fd;
        if(fcDO == null || !fcDO.containsTable("Form_Customizer")){
            fcDO = getCustomizerDataForTemplate(reqTemplate);
        }
        ArrayList posFields = (ArrayList)fields.clone();
        fldIter = fields.iterator();
        while(fldIter.hasNext()) {
            fd = (FieldDetail) fldIter.next();
            String confTable = "Form_Customizer";
            fieldName = null;
            if(fd.getIsUDF())
                fieldName = fd.getDisplayName();
            else{
                fieldName = fd.getName().toLowerCase();
                int idx = fieldName.indexOf("id");
                if(idx >= 0)
                    fieldName = fieldName.substring(0,idx);
            }
            //fetch technician position from Customizer table
            Criteria fldcr = new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME"), fieldName, 0, false);
            Row mevRow = fcDO.getRow("Form_Customizer", fldcr);
            Integer pos=-1;
            if(mevRow != null)
                pos= (Integer) mevRow.get("INDEX_TECH");
           if(pos == null || pos.intValue() < 0 ){
               posFields.remove(fd);
            }
        }
        return posFields;
    }
    
    /**
     * To get fields from the specified Request Template
     * @param reqTemplate Name of the Request Template
     * @return the field details
     */
    public ArrayList getRequesterTemplateFields(String reqTemplate)
    throws Exception
    {
        return getRequesterTemplateFields(null, reqTemplate);
    }    
    
    
    /**
     * Builds from the technician list, so positions are technician positions; non-viewable fields
     * are then dropped.
     */
    public ArrayList getRequesterTemplateFields(HttpServletRequest request, String reqTemplate) 
    throws Exception
    {
        ArrayList fields = getTemplateFieldDetails(request, reqTemplate,"technician");
        ArrayList reqFields = (ArrayList)fields.clone();
        Iterator fldIter = fields.iterator();
        FieldDetail fd;
        
        while(fldIter.hasNext()) {
            fd =(FieldDetail) fldIter.next();
            if(!fd.getViewable()) {
                reqFields.remove(fd);
            }
        }
        logger.log(Level.FINE, "reqFields : "+reqFields);
        return reqFields;
    }
    
    /**
     * Get the UDF fields of whose table name is 'WorkOrder_Fields'
     */
    protected ArrayList getUDFFields() throws Exception {
        return getUDFFields("WorkOrder_Fields");
    }
    
    
    protected ArrayList getUDFFields(String udfTable) throws Exception {
        return getUDFFields(udfTable,Boolean.valueOf(false));
    }

    /**
     * Builds the field details of the UDF columns configured for the given table,
     * including pick list values.
     */
    protected ArrayList getUDFFields(String udfTable, Boolean onlyCommon) throws Exception {

        logger.log(Level.FINE, "in WOTemplateUtil.getUDFFields for table " + udfTable);
        ArrayList tableNames = new ArrayList();
        tableNames.add("ColumnAliases");
        tableNames.add("UDF_PickListValues");
        ArrayList ufl = null;
        ufl = new ArrayList();
        Criteria fieldCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), udfTable, 0);
        // With onlyCommon, only aliases flagged IS_COMMON are kept.
        if (onlyCommon) {
            fieldCriteria = fieldCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "IS_COMMON"),
                    Boolean.valueOf(true), 0));
        }
        DataObject udfDO = DataAccessUtil.getInstance().get("ColumnAliases", fieldCriteria);
        Iterator rows = udfDO.getRows("ColumnAliases");
        while (rows.hasNext()) {
            Row urow = (Row) rows.next();

            String id, name, type;

            id = (String) urow.get("COLUMNNAME");
            name = (String) urow.get("ALIASNAME");

            type = (String) urow.get("FIELD_TYPE");

            FieldDetail fd = null;
            // Service catalog UDFs keep the bare column name. Other tables prefix it, as in
            // "WorkOrder_Fields_UDF_CHAR1", which setWorkOrderValues later splits back at "_UDF".
            if (udfTable.equals("ServiceCatalog_Fields")) {
                fd = new FieldDetail(id, name, type);
            } else {
                fd = new FieldDetail(udfTable + "_" + id, name, type);
            }
            fd.setIsUDF(true);
            if (udfTable.equals("ServiceCatalog_Fields")) {
                fd.setFormName(id);
            } else {
                fd.setFormName(udfTable + "_" + id);
            }
            fd.setColspan(1);
            ArrayList pickListValues = new ArrayList();
            HashMap listVlaues = new HashMap();
            // One query per pick-list column. Other field types get an empty list and an empty
            // map.
            if (type.equals("Pick List")) {
                Criteria plCR = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), udfTable, 0);
                plCR = plCR.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), id, 0));
                DataObject uplvDO = DataAccessUtil.getInstance().get("UDF_PickListValues", plCR);
                logger.log(Level.FINE, "uplvDO " + uplvDO);
                Iterator plRows = uplvDO.getRows("UDF_PickListValues");
                while (plRows.hasNext()) {
                    Row plRow = (Row) plRows.next();
                    String val = (String) plRow.get("VALUE");
                    pickListValues.add(val);
                    listVlaues.put(val, val);
                }
            }
            fd.setAllowedValues(pickListValues);
            fd.setListValues(listVlaues);
            ufl.add(fd);
        }
        logger.log(Level.FINE, "adding to chache UDF_FIELD_DETAILS :" + ufl.size() + "\n" + ufl);
        return ufl;
    }

    /**
     * Method which returns the ArrayList of all the default work order fields.
     */
    protected ArrayList getDefaultFields() throws Exception {

        // The Id, Name, Type and Form arrays are read in parallel by index, so each group must
        // keep the same length and order. The base group has 15 entries, or 14 without SITEID.
        ArrayList fldList = null;
        String[] baseFLId = {"STATUSID", "MODEID", "LEVELID", "PRIORITYID", "TECHNICIANID", "GROUPID", "CATEGORYID", "SUBCATEGORYID", "ITEMID", "TITLE", "SITEID", "DESCRIPTION", "REQUESTERDETAILS", "RESOLUTION", "EMAILCC"};
        String[] problemFLId = {"REQUESTTYPEID", "IMPACTID", "IMPACTDETAILS", "URGENCYID"};
        String[] itilFLId = {"SERVICE"};

        String[] baseFLName = {"sdp.requests.common.status", "sdp.requests.common.mode", "sdp.requests.common.level", "sdp.requests.common.priority",
            "sdp.requests.common.technician", "sdp.requests.common.queue", "sdp.requests.common.category", "sdp.common.subcategory", "sdp.common.item",
            "sdp.requests.common.title", "sdp.requests.common.site", "sdp.requests.common.desc", "sdp.requests.viewrequest.requesterdetails", "sdp.requests.viewrequest.resolution", "sdp.requests.newrequest.emailcc"};

        String[] problemFLName = {"sdp.requests.common.requesttype", "sdp.problem.impact", "sdp.problem.impactdetails", "sdp.itil.common.urgency"};
        String[] itilFLName = {"sdp.request.serviceaffected"};
        String[] baseFLType = {"status", "mode", "level", "priority", "technician", "group", "category", "subCategory", "item", "Subject", "site", "Description", "RequesterDetails", "resolution", "emailcc"};
        String[] problemFLType = {"requestType", "impact", "Multi Line", "urgency"};
        String[] itilFLType = {"service"};

        String[] baseFLForm = {"status", "modeID", "level", "priority", "technician", "group", "category", "subCategory", "item", "title", "siteID", "description", "noProperty", "resolution", "emailCC"};
        String[] problemFLForm = {"requestType", "impact", "impactDetails", "urgency"};

        String[] itilFLForm = {"incidentService"};

        // without configured sites the site field is left out
        if (HdServiceDeskUtil.getInstance().getAllSite().size() <= 0) {
            baseFLId = new String[]{"STATUSID", "MODEID", "LEVELID", "PRIORITYID", "TECHNICIANID", "GROUPID", "CATEGORYID", "SUBCATEGORYID", "ITEMID", "TITLE", "DESCRIPTION", "REQUESTERDETAILS", "RESOLUTION", "EMAILCC"};
            baseFLName = new String[]{"sdp.requests.common.status", "sdp.requests.common.mode", "sdp.requests.common.level", "sdp.requests.common.priority", "sdp.requests.common.technician", "sdp.requests.common.queue", "sdp.requests.common.category", "sdp.common.subcategory", "sdp.common.item", "sdp.requests.common.title", "sdp.requests.common.desc", "sdp.requests.viewrequest.requesterdetails", "sdp.requests.viewrequest.resolution", "sdp.requests.newrequest.emailcc"};
            baseFLType = new String[]{"status", "mode", "level", "priority", "technician", "group", "category", "subCategory", "item", "Subject", "Description", "RequesterDetails", "resolution", "emailcc"};
            baseFLForm = new String[]{"status", "modeID", "level", "priority", "technician", "group", "category", "subCategory", "item", "title", "description", "noProperty", "resolution", "emailCC"};
        }
        fldList = new ArrayList();
        for (int i = 0; i < baseFLId.length; i++) {
            //add details for each field, which being WO default.
            FieldDetail fd = new FieldDetail(baseFLId[i], baseFLName[i], baseFLType[i]);
            String fieldName = fd.getName();
            // The four wide text fields take two columns, which getMaxPosition accounts for.
            if ("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || "REQUESTERDETAILS".equals(fieldName) || "RESOLUTION".equals(fieldName)) {
                fd.setColspan(2);
            } else {
                fd.setColspan(1);
            }
            // REQUESTERDETAILS uses the form name "noProperty", which setWorkorderFormValues
            // skips.
            fd.setFormName(baseFLForm[i]);
            if ("LEVELID".equals(fieldName)) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition()));
            } else if ("STATUSID".equals(fieldName)) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinition()));
            } else if ("MODEID".equals(fieldName)) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition()));
            } else if ("CATEGORYID".equals(fieldName)) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition()));
            } else if ("PRIORITYID".equals(fieldName)) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition()));
            }
            fldList.add(fd);
        }
        // SERVICE is always added after the base fields, with the active services as its choices.
        for (int k = 0; k < itilFLId.length; k++) {
            //add details for each field, which being WO default.
            FieldDetail fd = new FieldDetail(itilFLId[k], itilFLName[k], itilFLType[k]);
            String fieldName = fd.getName();
            fd.setColspan(1);
            fd.setFormName(itilFLForm[k]);

            if ("SERVICE".equals(fieldName)) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(ServiceCatalogUtil.getInstance().getActiveServiceMap()));// setting active services list
            }

            fldList.add(fd);
        }
        // The request type, impact, impact details and urgency fields appear only when the problem
        // module is enabled.
        if (HdServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {

            for (int i = 0; i < problemFLId.length; i++) {
                //add details for each field, which being WO default.
                FieldDetail fd = new FieldDetail(problemFLId[i], problemFLName[i], problemFLType[i]);
                String fieldName = fd.getName();
                fd.setColspan(1);
                fd.setFormName(problemFLForm[i]);
                if ("REQUESTTYPEID".equals(fieldName)) {
                    fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition()));
                } else if ("URGENCYID".equals(fieldName)) {
                    fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition()));
                } else if ("IMPACTID".equals(fieldName)) {
                    fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition()));
                }
                fldList.add(fd);
            }
        }
        logger.log(Level.FINE, "returnning default fields DEFAULT_FIELD_DETAILS " + fldList.size() + "\n" + fldList);
        return fldList;
    }

    /**
     * Method which returns ArrayList of extra workorder fields for the given mode and user type,
     * positioned from startPos onwards.
     */
    protected ArrayList getWOExtraFields(String mode, String userType, Integer startPos) throws Exception {

        logger.log(Level.FINE, "in getWOExtraFields >> mode: " + mode + " userType:" + userType + " startPos:" + startPos);
        // start at an even position
        if (startPos % 2 != 0) {
            startPos++;
        }
        //initialize all the field details in the following arrays
        String[] baseFLId = null;

        String[] baseFLName = null;
        String[] baseFLType = null;
        String[] baseFLForm = null;

        // Only the exact strings "add", "edit" and "view" are handled. Any other mode leaves the
        // arrays null, and the loop below throws.
        if ("add".equals(mode)) {
            baseFLId = new String[]{"ATTACHMENT"};
            baseFLName = new String[]{"sdp.common.attachments"};
            baseFLType = new String[]{"attachment"};
            baseFLForm = new String[]{"attachments"};
        } else if ("edit".equals(mode)) {
            baseFLId = new String[]{"CREATEDDATE", "RESPONDEDDATE", "DUEBYDATE", "COMPLETEDDATE",
                "RESOLVEDDATE", "FR_DUETIME", "ATTACHMENT", "REASON"};
            baseFLName = new String[]{"sdp.requests.common.createddate", "sdp.requests.viewrequest.respondeddate", "sdp.requests.newrequest.duebydate",
                "sdp.requests.viewrequest.completeddate", "sdp.requests.viewrequest.resolveddate", "sdp.request.details.responsetime", "sdp.common.attachments"
                , "sdp.request.edit.reason"};
            baseFLType = new String[]{"createddate", "respondeddate", "duebydate", "completeddate", "resolveddate", "frduebydate", "attachment", "reason"};
            baseFLForm = new String[]{"createdTime", "respondedTime", "dueByDate", "completedTime", "resolvedTime", "frDueByDate", "attachments", "memo"};
        } else if ("view".equals(mode)) {
            // userType is lowercased here, so it must not be null; getWorkOrderFieldDetails makes
            // sure of that. Technicians get 15 view fields. Other users get 11, without SLAID,
            // FR_DUETIME and the two closure fields.
            if (userType.toLowerCase().equals("technician")) {
                baseFLId = new String[]{"CIID", "CREATEDBYID", "DEPTID", "SLAID", "TEMPLATEID", "CREATEDTIME", "DUEBYTIME", "COMPLETEDTIME", "RESOLVEDTIME", "RESPONDEDTIME", "TIMESPENTONREQ", "FR_DUETIME", "CLOSURECODEID", "CLOSURECOMMENTS", "LAST_TECH_UPDATE"};

                baseFLName = new String[]{"sdp.helpdesk.common.cis", "sdp.requests.viewrequest.createdby", "sdp.requests.common.dept", "sdp.admin.sla.title", "sdp.admin.requesttemplate.template", "sdp.requests.common.createddate", "sdp.requests.newrequest.duebydate", "sdp.requests.viewrequest.completeddate",
                    "sdp.requests.viewrequest.resolveddate", "sdp.requests.newrequest.respondeddate", "sdp.reportcols.mod1.timespent", "sdp.request.details.responsetime", "sdp.request.closurecode", "sdp.request.closurecomments","sdp.requests.common.lastUpdateTime"};
                baseFLType = new String[]{"workstationid", "createdby", "department", "sla", "templateName", "createddate", "duebydate", "completedtime", "resolvedtime", "respondedtime", "timespenttoreq", "frduebydate", "closurecode", "closurecomments","lasttechupdate"};
                baseFLForm = new String[]{"workstationID", "createdByID", "department", "sla", "templateName", "createdTime", "dueByDate", "completedTime", "resolvedTime", "respondedTime", "timeSpentToReq", "frDueByDate", "closureCode", "closureComments", "lastTechUpdate"};
            } else {
                baseFLId = new String[]{"CIID", "CREATEDBYID", "DEPTID", "TEMPLATEID", "CREATEDTIME", "DUEBYTIME", "COMPLETEDTIME", "RESOLVEDTIME", "RESPONDEDTIME", "TIMESPENTONREQ" , "LAST_TECH_UPDATE"};
                baseFLName = new String[]{"sdp.helpdesk.common.cis", "sdp.requests.viewrequest.createdby", "sdp.requests.common.dept", "sdp.admin.requesttemplate.template", "sdp.requests.common.createddate", "sdp.requests.newrequest.duebydate", "sdp.requests.viewrequest.completeddate", "sdp.requests.viewrequest.resolveddate", "sdp.requests.newrequest.respondeddate", "sdp.reportcols.mod1.timespent","sdp.requests.common.lastUpdateTime"};
                baseFLType = new String[]{"workstationid", "createdby", "department", "templateName", "createddate", "duebydate", "completedtime", "resolvedtime", "respondedtime", "timespenttoreq","lasttechupdate"};
                baseFLForm = new String[]{"workstationID", "createdByID", "department", "templateName", "createdTime", "dueByDate", "completedTime", "resolvedTime", "respondedTime", "timeSpentToReq", "lastTechUpdate"};
            }
        }

        ArrayList fldList = new ArrayList();

        for (int i = 0; i < baseFLId.length; i++) {
            //add details for each field, which being WO default.
            FieldDetail fd = new FieldDetail(baseFLId[i], baseFLName[i], baseFLType[i]);
            if (fd.getName().equals("REASON") || fd.getName().equals("ATTACHMENT")) {
                fd.setColspan(2);
            } else {
                fd.setColspan(1);
            }
            fd.setFormName(baseFLForm[i]);
            // Positions count up one per field. For edit mode starting at 16, the eight fields
            // take positions 16 to 23.
            fd.setPosition(startPos++);
            fd.setAllowedValues(new ArrayList());

            if (fd.getName().equals("CLOSURECODEID")) {
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().requestClosureCodes()));
            }
            fldList.add(fd);
        }
        return fldList;
    }

    /**
     * Inserts newField next to the first field whose name equals referenceFieldID. Returns false,
     * with the list unchanged, when no field has that name.
     */
    public boolean insertField(FieldDetail newField, ArrayList fieldList, String referenceFieldID, String beforeAfter, int numBefAft) {
        logger.log(Level.FINE, "in insertField >>> referenceFieldID: " + referenceFieldID + " beforeAfter: " + beforeAfter + " numBefAft: " + numBefAft);
        int pos = 0;
        boolean found = false;
        // Counts below 1 are raised to 1, so "before" means just in front of the reference field
        // and "after" just behind it.
        if (numBefAft < 1) {
            numBefAft = 1;
        }
        Iterator<FieldDetail> fdIter = fieldList.iterator();
        while (fdIter.hasNext()) {
            FieldDetail fd = fdIter.next();
            // pos counts the list index of the current element, so it holds the reference field's
            // index when the match is found.
            if (!fd.getName().equals(referenceFieldID)) {
                pos++;
                continue;
            }
            // With the reference at index 4: before with count 1 gives 4, before with count 3
            // gives 2, after with count 2 gives 6. Any other beforeAfter value inserts at the
            // reference's own index. An index beyond the list size makes ArrayList.add throw.
            if ("before".equalsIgnoreCase(beforeAfter)) {
                //for before case, if there are no n-th element before, pos will become negative, in case of negative, take first position
                pos = Math.max(0, pos - (numBefAft - 1));
                //duplicate fields will be inserted before, if numBefAft==1
            } else if ("after".equalsIgnoreCase(beforeAfter)) {
                //duplicate fields will be inserted after, if numBefAft==1
                pos += numBefAft;
            }
            logger.log(Level.FINE, "inserting new field " + newField.getName() + " at " + pos);
            fieldList.add(pos, newField);
            found = true;
            break;
        }
        return found;
    }

    /**
     * Method which returns the maximum integer value among the position values
     * of the FieldDetails objects in the passed ArrayList This will be useful
     * in setting the new field position as max(position)+1
     *
     */
    protected Integer getMaxPosition(ArrayList fields) {
        // Returns 0 for an empty list, so the first appended field gets position 1.
        Integer maxPos = 0;
        Iterator fdIter = fields.iterator();
        while (fdIter.hasNext()) {
            FieldDetail fd = (FieldDetail) fdIter.next();
            Integer pos = fd.getPosition();
            // A field spanning two columns also takes the next slot. Title at 5 with colspan 2
            // gives 6, and a later field at 6 does not raise it further.
            if (pos > maxPos) {
                maxPos = (fd.getColspan() == 2) ? pos + 1 : pos;
            }
        }
        return maxPos;
    }

    /**
     * Returns property as setProperty
     *
     */
    public String getSetter(String property) {
        // Builds a bean setter name: "siteID" becomes "setSiteID". An empty property makes
        // substring throw.
        StringBuffer setter = new StringBuffer("set");
        setter.append(property.substring(0, 1).toUpperCase());
        setter.append(property.substring(1, property.length()));
        return setter.toString();
    }

    /**
     * Returns property as getProperty
     *
     */
    public String getGetter(String property) {
        // Same rule for getters: "title" becomes "getTitle".
        StringBuffer getter = new StringBuffer("get");
        getter.append(property.substring(0, 1).toUpperCase());
        getter.append(property.substring(1, property.length()));
        return getter.toString();
    }

    /**
     * Puts the template's task list on the request for the form. Each task becomes a vector of
     * template ID, title and a "true" or "false" selection flag.
     */
    public void setTemplateTasks(String reqtemplate, Boolean selectAll, String woid, HttpServletRequest request) throws Exception {
        logger.log(Level.FINE, "in setTemplateTasks for template " + reqtemplate + "  woid " + woid);
        DataObject templateTaskDO = TemplateTaskUtils.getInstance().getTemplateTasks(reqtemplate);
        if (templateTaskDO.containsTable("TaskTemplateDetails")) {
            logger.log(Level.FINE, "tasks exists for template ");
            request.setAttribute("TemplateTasksPresent", "true");
            DataObject woTTaskDO = null;
            // With a work order, reqtemplate must be a numeric template ID, because it is parsed
            // into the query criteria.
            if (woid != null) {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("WO_Template_Tasks"));
                Criteria cr = new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), new Long(woid), 0);
                cr = cr.and(new Criteria(Column.getColumn("WO_Template_Tasks", "WO_TEMPLATEID"), new Long(reqtemplate), 0));
                sql.setCriteria(cr);
                sql.addSelectColumn(Column.getColumn("WO_Template_Tasks", "*"));
                woTTaskDO = DataAccessUtil.getInstance().get(sql);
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
                // A new request selects every task. An existing request selects only the tasks
                // saved in WO_Template_Tasks. Without saved rows, selectAll decides for every
                // task.
                if (woid == null) {//no work order yet, so all tasks are selected
                    taskDetails.add("true");
                } else if (woTTaskDO.containsTable("WO_Template_Tasks")) {//tasks exist for the work order already. Check if the current task template exists in the WO_Template_Tasks table
                    Row wttRow = woTTaskDO.getRow("WO_Template_Tasks", new Criteria(Column.getColumn("WO_Template_Tasks", "TEMPLATE_TASKID"), ttRow.get("TEMPLATEID"), 0));
                    logger.log(Level.FINEST, "wttRow " + wttRow);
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
            // The ShowTemplateTasks flag is set only when the session's user type is technician.
            if ("technician".equalsIgnoreCase((String) request.getSession().getAttribute("userType"))) {
                request.setAttribute("ShowTemplateTasks", "true");
            }
        }
    }

    protected SelectQuery getWorkOrderSQL(String woID) throws Exception {
        return getWorkOrderSQL(woID, "WorkOrder_Fields");
    }

    /**
     * Builds the query that loads one work order with its states, UDF row, resolution, queue and
     * full description. setWorkOrderValues reads from all of these.
     */
    protected SelectQuery getWorkOrderSQL (String woID, String udfTable) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        String[] woColumnName = {"WORKORDERID"};
        // join type 2 is an inner join, 1 a left join
        Join join_WO_States = new Join ("WorkOrder", "WorkOrderStates", woColumnName, woColumnName, 2);
        Join join_WO_Fields = new Join ("WorkOrder", udfTable, woColumnName, woColumnName, 1);
        Join join_Resolution = new Join ("WorkOrder", "RequestResolution", woColumnName, 
        		new String[] {"REQUESTID"}, 1);
        Join join_Group = new Join ("WorkOrder", "WorkOrder_Queue", woColumnName, 
        		new String[] {"WORKORDERID"}, 1);
        Join join_Desc = new Join ("WorkOrder", "WorkOrderToDescription", woColumnName, woColumnName, 1);
        // woID must be numeric text; otherwise building the criteria throws.
        Criteria wocr = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long(woID), 0);
        
        sql.setCriteria(wocr);
        sql.addJoin(join_WO_States);
        sql.addJoin(join_WO_Fields);
        sql.addJoin(join_Resolution);
        sql.addJoin(join_Group);
        sql.addJoin(join_Desc);
                sql.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sql.addSelectColumn(Column.getColumn(udfTable, "*"));
        sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));
        // Only the resolution text and its key are selected from RequestResolution, and only the
        // queue ID and work order key from WorkOrder_Queue.
        sql.addSelectColumn(Column.getColumn("RequestResolution", "RESOLUTION"));
        sql.addSelectColumn(Column.getColumn("RequestResolution", "REQUESTID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
                logger.log(Level.FINE, "getWorkOrderSQL >>> "+sql);
        return sql;
    }

    /**
     * Maps a standard field name to the table and column that hold it in the work order query. For
     * example, GROUPID maps to WorkOrder_Queue.QUEUEID and DESCRIPTION to
     * WorkOrderToDescription.FULLDESCRIPTION.
     */
    protected void setTableColumn (StringBuffer tableName, StringBuffer columnName, String fieldName) throws Exception {
        if ("GROUPID".equals(fieldName) || "QUEUEID".equals(fieldName)){
            tableName.append("WorkOrder_Queue");
            columnName.append("QUEUEID");
        }
        else if ("TECHNICIANID".equals(fieldName) || "OWNERID".equals(fieldName)) {
            tableName.append("WorkOrderStates");
            columnName.append("OWNERID");
        }
        else if ("RESOLUTION".equals(fieldName)) {
            tableName.append("RequestResolution");
            columnName.append("RESOLUTION");
        }
        else if ("REQUESTERDETAILS".equals(fieldName)) {
            tableName.append("WorkOrder");
            columnName.append("REQUESTERID");
        }
        else if ("TITLE".equals(fieldName) || "MODEID".equals(fieldName) || "CREATEDBYID".equals(fieldName) || "CREATEDTIME".equals(fieldName)
                 || "RESPONDEDTIME".equals(fieldName) || "DUEBYTIME".equals(fieldName) || "COMPLETEDTIME".equals(fieldName)
                 || "RESOLVEDTIME".equals(fieldName) || "WORKSTATIONID".equals(fieldName) || "TIMESPENTONREQ".equals(fieldName)
                 || "SITEID".equals(fieldName) || "TEMPLATEID".equals(fieldName) || "SLAID".equals(fieldName) || "DEPTID".equals(fieldName) || "SERVICE".equals(fieldName)) {
            // SERVICE is the only name in this group whose column differs, SERVICEID. Every other
            // name is also its column.
            tableName.append("WorkOrder");
            if("SERVICE".equals(fieldName)){
            	columnName.append("SERVICEID");
            }else{
            	columnName.append(fieldName);
            }
        }
        else if ("DESCRIPTION".equals(fieldName)) {
            tableName.append("WorkOrderToDescription");
            columnName.append("FULLDESCRIPTION");
        }
        else if ("CATEGORYID".equals(fieldName) || "SUBCATEGORYID".equals(fieldName) || "ITEMID".equals(fieldName) || "PRIORITYID".equals(fieldName)
                 || "LEVELID".equals(fieldName) || "STATUSID".equals(fieldName) || "REQUESTTYPEID".equals(fieldName)
                 || "IMPACTDETAILS".equals(fieldName) || "IMPACTID".equals(fieldName) || "URGENCYID".equals(fieldName) || "CLOSURECODEID".equals(fieldName)
                 || "CLOSURECOMMENTS".equals(fieldName) || "LAST_TECH_UPDATE".equals(fieldName)) {
            tableName.append("WorkOrderStates");            
            columnName.append(fieldName);
        }
        else if ("EMAILCC".equals(fieldName)) {
            tableName.append("WorkOrderStates");
            columnName.append("EMAIL_CC");
        }
        else if ("EDITORID".equals(fieldName)) {
            tableName.append("WorkOrderStates");
            columnName.append("EDITORID");
        }
        else if ("CREATEDDATE".equals(fieldName)) {
            // The edit-mode *DATE names map to the *TIME columns of WorkOrder.
            tableName.append("WorkOrder");
            columnName.append("CREATEDTIME");
        }
        else if ("DUEBYDATE".equals(fieldName)) {
            tableName.append("WorkOrder");
            columnName.append("DUEBYTIME");
        }
        else if ("FR_DUETIME".equals(fieldName)) {
            tableName.append("WorkOrder");
            columnName.append("FR_DUETIME");
        }
        else if ("RESOLVEDDATE".equals(fieldName)) {
            tableName.append("WorkOrder");
            columnName.append("RESOLVEDTIME");
        }
        else if ("COMPLETEDDATE".equals(fieldName)) {
            tableName.append("WorkOrder");
            columnName.append("COMPLETEDTIME");
        }
        else if ("RESPONDEDDATE".equals(fieldName)) {
            tableName.append("WorkOrder");
            columnName.append("RESPONDEDTIME");
        }
        else
            logger.log (Level.WARNING, "No column found for  Field " + fieldName);
    }

    /**
     *
     * Method to set WO Form values.
     */
    public void setWorkorderFormValues(WorkOrderForm woForm, HashMap fieldValues) throws Exception {
        // Calls a one-String setter on the form for each map entry. For example, key "priority"
        // calls setPriority with the value's text. Null and empty values are skipped, and a
        // missing setter is only logged.
        logger.log(Level.FINE, "In setWorkorderFormValues "+fieldValues);
        Iterator fvIter = fieldValues.keySet().iterator();
        while(fvIter.hasNext()) {
            String beanName = (String) fvIter.next();
            String value = (fieldValues.get(beanName)!=null)?fieldValues.get(beanName).toString():"";
            Method method = null;
            if(  !"".equals(value) ) {
                try {
                	String methodName= getSetter(beanName);
                	// "String".getClass() is String.class, so only setters taking exactly one
                	// String are found.
                	method = woForm.getClass().getMethod(methodName, "String".getClass());
                    method.invoke(woForm,value);
                    logger.log(Level.FINE, "invoked method "+method+" with value "+value);
                }
                catch(Exception ce) {
                    logger.log (Level.SEVERE, "setWorkorderFormValues >> Unable to set value: "+value+" for Bean Property: "+beanName+" through method "+method+".\n"+ ce.getMessage());
                }
            }
        }
    }
    
    /**
     *
     * Method to set WO Form values.
     */
    public void setWorkorderFormValues(WorkOrderForm woForm, ArrayList fields) throws Exception {
        // Same as the map version, but reads each field's form name and value and also skips the
        // "noProperty" placeholder.
        logger.log(Level.FINE, "In setWorkorderFormValues ");
        Iterator fdIter = fields.iterator();
        while(fdIter.hasNext()) {
            FieldDetail fd = (FieldDetail) fdIter.next();
            fd.getName();
            String beanName = fd.getFormName();
            String value = (fd.getValue()!=null)?fd.getValue().toString():"";
            Method method = null;
            if( (!"".equals(value)) && (!"noProperty".equals(beanName)) ) {
                try {
                	String methodName= getSetter(beanName);
                	method = woForm.getClass().getMethod(methodName, "String".getClass());
                    method.invoke(woForm,value);
                    logger.log(Level.FINE, "invoked method "+method+" with value "+value);
                }
                catch(Exception ce) {
                    logger.log (Level.SEVERE, "setWorkorderFormValues >> Unable to set value: "+value+" for Bean Property: "+beanName+" through method "+method+".\n"+ ce.getMessage());
                }
            }
        }
    }
    
    /**
     *
     * Method to get all the fields in Template
     */
    public Set getTemplateFieldSet(String reqTemplateName) throws Exception {
        // With no user type, there is no viewable filter.
        return getTemplateFieldSet(reqTemplateName,(String) null);
    }
    
    /**
     *
     * Method to get all the fields in Template
     */
    public Set getTemplateFieldSet(String reqTemplateName,String userType) throws Exception {
    	
    	ArrayList tableNames = new ArrayList(2);
		tableNames.add("Form_Customizer");
		tableNames.add("ColumnAliases");
    	// The customizer rows are cached per template name under name plus "_FCDO", with
    	// Form_Customizer and ColumnAliases as the tables.
    	String cacheName = reqTemplateName.concat("_FCDO");
    	
        Set templateFieldSet = new HashSet();
        String formName = "WorkOrder_"+reqTemplateName;
        
        Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), formName, 0);
        
        DataObject fcDO = (DataObject) CacheManager.getCacheRepository().getFromCache(cacheName, tableNames, Boolean.TRUE.booleanValue());
        
        // A cached object without the Form_Customizer table is fetched again and stored over the
        // old entry.
        if (fcDO == null || !fcDO.containsTable("Form_Customizer")) {
			fcDO = DataAccessUtil.getInstance().get("Form_Customizer", crit);
			CacheManager.getCacheRepository().addToCache(cacheName, fcDO, tableNames);
		}
        
        // comparator 1: INDEX_TECH not equal to -1
        crit = crit.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_TECH"), Integer.valueOf(-1), 1)); 
        // Only the exact string "Requester" adds the viewable filter.
        if( "Requester".equals(userType) ) {
            crit = crit.and(new Criteria(Column.getColumn("Form_Customizer", "VIEWABLE"), Boolean.TRUE, 0));
        }
        Iterator fcRows = fcDO.getRows("Form_Customizer", crit);
        while(fcRows.hasNext()) {
            Row fcRow = (Row) fcRows.next();
            String fieldName = (String) fcRow.get("FIELD_NAME");
            templateFieldSet.add(fieldName);
        }
        logger.log(Level.FINE, "templatefield set for "+userType+" is "+templateFieldSet);
        return templateFieldSet;
    }

    /**
     *
     * Method to get the base template fields
     */
    public Set getAllTemplateFieldSet() throws Exception {
        // Returns the 14 lowercase names of the standard fields whose presence a template
        // controls. templateColRenderable checks a field against this set.
        Set allFieldSet = new HashSet();
        String[] basefieldList = {"status","mode","level","priority","technician","group","category","subcategory","item","requesttype","impact","impactdetails","urgency","service"};
        for(int i=0;i<basefieldList.length;i++) {
            allFieldSet.add(basefieldList[i]);
        }
        return allFieldSet;
    }
    
    /**
     *
     * Method to return List of fields from ArrayList of field details
     */
    public ArrayList getTemplateFieldList(ArrayList fieldDetails) throws Exception {
        // Returns the FieldDetail names in list order, duplicates included.
        ArrayList fieldNameList = new ArrayList(25);
        Iterator fdIter = fieldDetails.iterator();
        while(fdIter.hasNext()) {
            FieldDetail fd = (FieldDetail) fdIter.next();
            fieldNameList.add(fd.getName());
        }
        return fieldNameList;
    }

    /**
     * Method to get and return the ArrayList of FieldDetail objects for a WO
     */
    public ArrayList getWOFieldDetails(HttpServletRequest request, String woID, String mode) throws Exception {
        boolean isArchiveMode = false;
        return getWOFieldDetails(request, woID, mode, isArchiveMode);
    }

    /**
     * Reads the work order from the archive when isArchiveMode is set
     */
    public ArrayList getWOFieldDetails(HttpServletRequest request, String woID, String mode, boolean isArchiveMode) throws Exception {
    	// Loads the live or archived work order, reads its template, and builds the field list for
    	// the current user type without template overwrite.
    	DataObject woDO = null;
        Object templateId=null;
        if(!isArchiveMode){
        	woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(woID));
        	templateId = woDO.getFirstValue("WorkOrder", "TEMPLATEID");
        }
        else{
        	woDO = SDArchiveWOUtil.getInstance().getArchiveWorkOrder(new Long(woID));
        	templateId = woDO.getFirstValue("Arc_WorkOrder", "TEMPLATEID");
        }
        String userType = HdServiceDeskUtil.getInstance().getUserType();
        return getWorkOrderFieldDetails(request, templateId, userType, woID, mode, woDO,isArchiveMode,false);
    }
    
    /**
     * This method return the removed fields in template
     */
    public ArrayList getRemovedTemplateFields(Long oldReqTemplateID, Long newReqTemplateID) throws Exception{
        // Returns the customizer names the old template has and the new one lacks. For example,
        // old {priority, mode, udf1} and new {priority} give mode and udf1, in HashSet order.
        ArrayList unUsedFields = new ArrayList(5);
        String oldReqTemplateName = getTemplateName(oldReqTemplateID);
        String newReqTemplateName = getTemplateName(newReqTemplateID);
        Set oldFieldSet = getTemplateFieldSet(oldReqTemplateName);
        Set newFieldSet = getTemplateFieldSet(newReqTemplateName);
        oldFieldSet.removeAll(newFieldSet);
        Iterator setIter = oldFieldSet.iterator();
        while(setIter.hasNext()) {
            unUsedFields.add(setIter.next().toString());
        }
        return unUsedFields ;
    }
    
    /**
     * This method resets the value of fields which are not present in the new Template
     */
    public void resetRemovedTemplateFields(Long[] woIDs, ArrayList fieldNames, DataObject dobj) throws Exception{
    	// Clears the removed fields' values in work orders. With no DataObject, it runs bulk
    	// deletes and updates over woIDs. With one, it only changes that object's rows, and the
    	// caller saves them.
    	logger.log(Level.INFO, "In resetRemovedTemplateFields for fields "+fieldNames);
    	if( (fieldNames!=null) && (fieldNames.size()!=0) ) {
    		// A DataObject missing one of the tables is only logged; processing goes on.
    		if( (dobj!=null) && ( !dobj.containsTable("WorkOrder") || !dobj.containsTable("WorkOrderStates") || !dobj.containsTable("WorkOrder_Fields") ) ) {
    			logger.log(Level.WARNING,"resetRemovedTemplateFields >> Data object does not contain all required tables "+dobj);	
    		}
	        // Clearing group removes the WorkOrder_Queue rows instead of nulling a column.
	        if( fieldNames.contains("group") ) {
	    		if( dobj == null )  {
	    			// comparator 8: WORKORDERID in woIDs
	    			ResourcesUtil.getInstance().getPersistenceRemote().delete(new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woIDs, 8));
	    		}
	    		else {
	    			Row groupRow = dobj.getRow("WorkOrder_Queue");
	    			if(groupRow!=null) {
	    				dobj.deleteRow(groupRow);
	    			}
	    		}
	    	}
	    	if( fieldNames.contains("mode") ) {
	    		if( dobj == null ) {
	    			Criteria getWOs = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIDs, 8);
	    	        UpdateQuery updateQuery = null;
	    	        updateQuery = new UpdateQueryImpl("WorkOrder");
	    	        updateQuery.setCriteria(getWOs);
	    	        updateQuery.setUpdateColumn("MODEID", null);
	    			ResourcesUtil.getInstance().getPersistenceRemote().update(updateQuery);
	    		}
	    		else {
	    			Row woRow = dobj.getRow("WorkOrder");
	    			woRow.set("MODEID", null);
	    			dobj.updateRow(woRow);
	    		}    		
	    	}
	    	// technician maps to the OWNERID column. All matching columns are nulled in one update
	    	// statement.
	    	if( fieldNames.contains("category")||fieldNames.contains("subcategory")||fieldNames.contains("item")||fieldNames.contains("priority")||fieldNames.contains("level")||
	    		fieldNames.contains("technician")||fieldNames.contains("impact")||fieldNames.contains("impactdetails")||fieldNames.contains("urgency")||
	    		fieldNames.contains("requesttype") ) {
	    		if( dobj == null ) {
	    		
			    	Criteria getWOs = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woIDs, 8);
			    	UpdateQuery updateQuery = null;
			        updateQuery = new UpdateQueryImpl("WorkOrderStates");
			        updateQuery.setCriteria(getWOs);
			        if( fieldNames.contains("category") )
			            updateQuery.setUpdateColumn("CATEGORYID", null);
			        if( fieldNames.contains("subcategory") )
			            updateQuery.setUpdateColumn("SUBCATEGORYID", null);
			        if( fieldNames.contains("item") )
			            updateQuery.setUpdateColumn("ITEMID", null);
			        if( fieldNames.contains("priority") )
			            updateQuery.setUpdateColumn("PRIORITYID", null);
			        if( fieldNames.contains("level") )
			            updateQuery.setUpdateColumn("LEVELID", null);
			        if( fieldNames.contains("technician") )
			            updateQuery.setUpdateColumn("OWNERID", null);
			        if( fieldNames.contains("impact") )
			            updateQuery.setUpdateColumn("IMPACTID", null);
			        if( fieldNames.contains("impactdetails") )
			            updateQuery.setUpdateColumn("IMPACTDETAILS", null);
			        if( fieldNames.contains("urgency") )
			            updateQuery.setUpdateColumn("URGENCYID", null);
			        if( fieldNames.contains("requesttype") )
			            updateQuery.setUpdateColumn("REQUESTTYPEID", null);
			        logger.log(Level.FINE, "resetRemovedTemplateFields >> update query for WORKORDERSTATES "+updateQuery);
			    	ResourcesUtil.getInstance().getPurePersistenceRemote().update(updateQuery);
	    		}
	    		else {
	    			Row wosRow = dobj.getRow("WorkOrderStates");
	    			if( fieldNames.contains("category") )
	    				wosRow.set("CATEGORYID", null);
			        if( fieldNames.contains("subcategory") )
			        	wosRow.set("SUBCATEGORYID", null);
			        if( fieldNames.contains("item") )
			        	wosRow.set("ITEMID", null);
			        if( fieldNames.contains("priority") )
			        	wosRow.set("PRIORITYID", null);
			        if( fieldNames.contains("level") )
			        	wosRow.set("LEVELID", null);
			        if( fieldNames.contains("technician") )
			        	wosRow.set("OWNERID", null);
			        if( fieldNames.contains("impact") )
			        	wosRow.set("IMPACTID", null);
			        if( fieldNames.contains("impactdetails") )
			        	wosRow.set("IMPACTDETAILS", null);
			        if( fieldNames.contains("urgency") )
			        	wosRow.set("URGENCYID", null);
			        if( fieldNames.contains("requesttype") )
			        	wosRow.set("REQUESTTYPEID", null);
			        logger.log(Level.FINE, "resetRemovedTemplateFields >> updated row for WORKORDERSTATES "+wosRow);
			        dobj.updateRow(wosRow);
	    		}
	    	}
	    	
	        // UDF columns are cleared last, following the same DataObject or bulk choice.
	        resetUDFFields(woIDs, fieldNames, dobj);
    	}
    }
    
    /**
     * Nulls the UDF columns whose aliases appear in fieldNames, either through one bulk update or
     * on the DataObject's WorkOrder_Fields row.
     */
    protected void resetUDFFields(Long[] woIDs, ArrayList fieldNames, DataObject dobj) throws Exception {
    	logger.log(Level.FINE, "in resetUDFFields for fields : "+fieldNames);
    	Map udfMap = WorkOrderUtil.getInstance().getUDFAliasesMap(true);
    	// Aliases are lowercased so they match the lowercased display names that customizer rows
    	// use for UDFs.
    	udfMap = getUdfInLowerCase(udfMap);
    	Iterator fnIter = fieldNames.iterator();
    	if( dobj == null ) {
    		Criteria getWOs = new Criteria(Column.getColumn("WorkOrder_Fields", "WORKORDERID"), woIDs, 8);
    		UpdateQuery updateQuery = null;
    		updateQuery = new UpdateQueryImpl("WorkOrder_Fields");
    		updateQuery.setCriteria(getWOs);
    		boolean found = false;
    		while(fnIter.hasNext()) {
    			String aliasName = (String) fnIter.next();
    			String colName = (String)udfMap.get(aliasName);
    			if( colName != null ) {
    				updateQuery.setUpdateColumn(colName,null);
    				found = true;
    			}
	        }
	        // The update is sent only when at least one name mapped to a column, so standard field
	        // names alone send nothing.
	        if(found) {
    			logger.log(Level.FINE, "resetUDFFields >> update query for WORKORDER_FIELDS "+updateQuery);
    			ResourcesUtil.getInstance().getPersistenceRemote().update(updateQuery);
	        }
    		
    	}
    	else {
    		Row wofRow = dobj.getRow("WorkOrder_Fields");
    		// A work order without a WorkOrder_Fields row is left alone.
    		if( wofRow != null ) {
    			while(fnIter.hasNext()) {
        			String aliasName = (String) fnIter.next();
        			String colName = (String)udfMap.get(aliasName);
        			if( colName != null ) {
        				logger.log(Level.FINE, "setting WorkOrder_Fields."+colName+" to null");
        				wofRow.set(colName,null);
        			}
    	        }
    			logger.log(Level.FINE, "resetUDFFields >> updated row for WORKORDER_FIELDS "+wofRow);
    			dobj.updateRow(wofRow);
    		}
    	}
    }


  
    /**
     * Removes the fields removedFields from all the requests that belong to the template with given templateID
     *
     * @param templateID The String containing id of template .
     * @param removedFields ArrayList of fields to be removed.
     */
    public void batchResetRemovedFields(String templateID, ArrayList removedFields) throws Exception {
        // Resets the removed fields in every matching work order of the template, 100 work orders
        // per call. Matching work orders are fetched again until a fetch comes back with fewer
        // than a multiple of 100 or repeats.
        logger.log(Level.FINE, "in batchResetRemovedFields >>>  removedFields : "+removedFields);
        ArrayList<Long> woIDs = getWoidsToChange(templateID, removedFields);
        // After each 100 the list is cleared, so when the fetched size is a multiple of 100 every
        // ID has already been handled in full batches.
        ArrayList<Long> processList = new ArrayList<Long>(101);//processed and cleared every 100 woids
        int cnt = 0;
        int size = woIDs.size();
        int loops = 0;
        long t1 = System.currentTimeMillis();
        logger.log(Level.INFO, "batchResetRemovedFields >> fetched "+size+" items ");
        // An empty first fetch skips the loop entirely, and so does an empty refetch.
        while(size > 0){
            for(; cnt < size; cnt++){
                Long woID = woIDs.get(cnt);
                processList.add(woID);
                if(processList.size() == 100){
                    //No of woIDs to be processed is reached. resetting template
                    logger.log(Level.FINE,"processList size is "+processList.size()+" processList first is "+processList.get(0));
                    long t2 = System.currentTimeMillis();
                    resetRemovedTemplateFields(processList.toArray(new Long[0]), removedFields, null);
                    logger.log(Level.FINE,"resetRemovedTemplateFields took "+(System.currentTimeMillis() - t2));
                    processList.clear();
                    loops++;
                }
            }
            // A count that is a multiple of 100 may mean the fetch hit its 50000 cap, so another
            // fetch is made. With 250 ids, two full batches run in the loop, the remaining 50 are
            // flushed below, and the method exits. With exactly 300 ids, a refetch happens, and
            // the loop ends if it returns no ids or returns an id that was already processed.
            if(size % 100 == 0){
                //If size % 100 is 0 then there may be more items
                logger.log(Level.FINE,"batchResetRemovedFields :: get next lot of data");
                // The refetch works because the reset work orders no longer match the query. If
                // the last processed ID still comes back, the loop stops instead of repeating the
                // same batch.
                Long lastProcessed = woIDs.get(size - 1);
                woIDs = getWoidsToChange(templateID, removedFields);
                size = woIDs.size();
                logger.log(Level.INFO, "batchResetRemovedFields >> fetched "+size+" items ");
                cnt = 0;
                if(woIDs.contains(lastProcessed)){
                    logger.log(Level.INFO,"batchResetRemovedFields >> Exiting. Fetched ids are unchanged");
                    break;
                }
            }else{
                //No more woIDS
                logger.log(Level.FINE,"batchResetRemovedFields >> not divisible by 100");
                // The last partial batch, such as the final 50 of 250, is reset here before the
                // method returns.
                if(processList.size() > 0){
                    resetRemovedTemplateFields(processList.toArray(new Long[0]), removedFields, null);
                }
                logger.log(Level.INFO,"batchResetRemovedFields >> Exiting. All data processed");
                break;
            }
        }
        logger.log(Level.INFO,"batchResetRemovedFields took "+(System.currentTimeMillis() - t1)+" in "+loops+" loops");
        logger.log(Level.FINE,"batchResetRemovedFields >> processList last batch size is "+processList.size());
        woIDs = null;
    }

    /**
     * Reads up to 50000 work order IDs from the first column of the query's table model and stops
     * at the first null.
     */
    private ArrayList<Long> getWoidsToChange(String templateID, ArrayList removedFields) throws Exception{
        logger.log(Level.FINE,"in getWoidsToChange");
        long t1 = System.currentTimeMillis();
        //Fetches at most FETCH_SIZE ids per call
        int FETCH_SIZE = 50000;        
        SelectQuery woSql = getOptimizedFetchListquery(templateID, removedFields);
        Range range = new Range(0, FETCH_SIZE);
        woSql.setRange(range);
        // The query runs through the admin select utility's table model, limited by the range set
        // above.
        CVTableModel mdl = (CVTableModel)HdAdminSelectQueryUtil.getInstance().getCVModel(woSql);
        long t4 = System.currentTimeMillis();
        long totalCnt = mdl.getTotalRecordsCount();
        boolean allFetched = false;
        int loop = 0;
        ArrayList<Long> woIDs = new ArrayList<Long>(FETCH_SIZE);
        int cnt = 0;
        logger.log(Level.FINE,"range is "+range);
        long t2 = System.currentTimeMillis();
        for(; cnt < FETCH_SIZE; cnt++){
            Long id = ((Long)mdl.getValueAt(cnt, 0));
            if(id == null){
                logger.log(Level.INFO,"id is null breaking loop at "+cnt);
                break;
            }
            woIDs.add(id);
        }
        logger.log(Level.INFO,"added "+((loop* FETCH_SIZE)+ cnt)+" wo till now to list in "+(System.currentTimeMillis() - t2)+" ms");
        // The total count and this flag are used only in the log lines below.
        allFetched = (((loop * FETCH_SIZE) + cnt) >= totalCnt);
        logger.log(Level.FINE,"time taken set list of length :"+((loop* FETCH_SIZE)+ cnt)+" time: "+(System.currentTimeMillis() - t1));
        logger.log(Level.FINE,"first data set fetched in "+(t4 - t1)+" ms");
        logger.log(Level.FINE," all data fetched in "+loop+" loops. ");
        logger.log(Level.INFO," woids to change "+woIDs.size());        
        return woIDs;
    }
    /**
     * Builds the query for this template's work orders that still hold a value in any removed
     * field. A single removed field uses inner joins; several removed fields use left joins
     * combined with OR.
     */
    private SelectQuery getOptimizedFetchListquery(String templateID, ArrayList removedFields) throws Exception{
        SelectQuery woSql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        woSql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        Criteria crit = null;
        Join joinWos = new Join ("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN);
        Join joinWOQ_inner = new Join ("WorkOrder", "WorkOrder_Queue", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN);
        Join joinWOQ_left = new Join ("WorkOrder", "WorkOrder_Queue", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN);
        // With one field, at most one branch below applies. A standard states column gets an inner
        // join and a check against null with comparator 1. group only requires a WorkOrder_Queue
        // row. A UDF is handled entirely by addUDFQuerytoFetchList.
        if(removedFields.size() == 1){
            //A single removed field uses inner joins
            if(removedFields.contains("category") || removedFields.contains("subcategory") || removedFields.contains("item") || removedFields.contains("priority") || removedFields.contains("level") || removedFields.contains("technician") || removedFields.contains("impact") || removedFields.contains("impactdetails") || removedFields.contains("urgency") || removedFields.contains("requesttype")) {
                woSql.addJoin(joinWos);
                String colName = null;
                if(removedFields.contains("category")) {colName = "CATEGORYID";}
                if(removedFields.contains("subcategory")) {colName = "SUBCATEGORYID";}
                if(removedFields.contains("item")) {colName = "ITEMID";}
                if(removedFields.contains("priority")) {colName = "PRIORITYID";}
                if(removedFields.contains("level")) {colName = "LEVELID";}
                if(removedFields.contains("technician")) {colName = "OWNERID";}
                if(removedFields.contains("impact")) {colName = "IMPACTID";}
                if(removedFields.contains("impactdetails")) {colName = "IMPACTDETAILS";}
                if(removedFields.contains("urgency")) {colName = "URGENCYID";}
                if(removedFields.contains("requesttype")) {colName = "REQUESTTYPEID";}
                crit = new Criteria(Column.getColumn("WorkOrderStates",colName), null, 1);
            }else if(removedFields.contains("mode")){
                crit =  new Criteria(Column.getColumn("WorkOrder","MODEID"), null, 1);
            }else if(removedFields.contains("group")){
                woSql.addJoin(joinWOQ_inner);
            }
        }else{
            // With several fields, the states table is always joined, the queue table is
            // left-joined, and each known column adds an OR term against null.
            woSql.addJoin(joinWos);
            if(removedFields.contains("group")){
                woSql.addJoin(joinWOQ_left);
                if(crit == null){
                    crit = new Criteria(Column.getColumn("WorkOrder_Queue","QUEUEID"), null, 1);
                }else{
                    crit = crit.or(Column.getColumn("WorkOrder_Queue","QUEUEID"), null, 1);
                }
            }
            if(removedFields.contains("mode")){
                if(crit == null){
                    crit =  new Criteria(Column.getColumn("WorkOrder","MODEID"), null, 1);
                }else{
                    crit = crit.or(Column.getColumn("WorkOrder","MODEID"), null, 1);
                }
            }
            Iterator iter = removedFields.iterator();
            while(iter.hasNext()){
                String fldName = (String)iter.next();
                String colName="";
                if(fldName.equals("category")) {colName = "CATEGORYID";}
                if(fldName.equals("subcategory")) {colName = "SUBCATEGORYID";}
                if(fldName.equals("item")) {colName = "ITEMID";}
                if(fldName.equals("priority")) {colName = "PRIORITYID";}
                if(fldName.equals("level")) {colName = "LEVELID";}
                if(fldName.equals("technician")) {colName = "OWNERID";}
                if(fldName.equals("impact")) {colName = "IMPACTID";}
                if(fldName.equals("impactdetails")) {colName = "IMPACTDETAILS";}
                if(fldName.equals("urgency")) {colName = "URGENCYID";}
                if(fldName.equals("requesttype")) {colName = "REQUESTTYPEID";}
                logger.log(Level.FINE,"getOptimizedFetchListquery >> fldName : "+fldName+" colName : "+colName);
                // Names that are not standard states fields, such as UDF aliases, are skipped here
                // and picked up by the UDF step.
                if(!colName.equals("")){
                    if(crit == null){
                        crit = new Criteria(Column.getColumn("WorkOrderStates",colName), null, 1);
                    }else{
                        crit = crit.or(Column.getColumn("WorkOrderStates",colName), null, 1);
                    }
                }
            }
        }
        //UDF Query
        crit = addUDFQuerytoFetchList(removedFields, woSql, crit);
        // The template filter is always applied. The OR group is ANDed onto it when present, so
        // without any known field the query returns every work order of the template.
        Criteria finalCrit = new Criteria(Column.getColumn("WorkOrder","TEMPLATEID"),new Long(templateID),0);
        if(crit != null){
            logger.log(Level.FINE,"1112224344 criteria is "+crit);
            finalCrit = finalCrit.and(crit);
        }
        woSql.setCriteria(finalCrit);
        // The SQL text is built only for the log line.
        String query = RelationalAPI.getInstance().getSelectSQL(woSql);
        logger.log(Level.FINE,"optimized select obj "+woSql);
        logger.log(Level.FINE,"getOptimizedFetchListquery >> optimized select query "+query);
        return woSql;
    }
    /**
     * Copies the map with lowercased keys and unchanged values. Keys that differ only in case
     * collapse into one, and the value read last wins.
     */
    private Map getUdfInLowerCase(Map udfMap) {
         Map newMap = new HashMap();
         Set keySet = udfMap.keySet();
         Iterator iter = keySet.iterator();
         while(iter.hasNext()){
             String key = (String)iter.next();
             Object value = (Object)udfMap.get(key);
             key = key.toLowerCase();
             newMap.put(key,value);
         }
         return newMap;
    }
       
    /*
    * Query for getting FETCH LIST. Only the REMOVED FIELDS are checked For NOT NULL
    */
    protected Criteria addUDFQuerytoFetchList(ArrayList removedFields, SelectQuery woSql, Criteria crit) throws Exception{
        // A single removed field inner-joins WorkOrder_Fields, so only work orders that have a UDF
        // row can match. Several fields left-join it.
        Join joinWOF_inner = new Join ("WorkOrder", "WorkOrder_Fields", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN);
        Join joinWOF_left = new Join ("WorkOrder", "WorkOrder_Fields", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN);
        Map udfMap = WorkOrderUtil.getInstance().getUDFAliasesMap(true);
        udfMap = getUdfInLowerCase(udfMap);
        if(removedFields.size() == 1){
            woSql.addJoin(joinWOF_inner);
            String aliasName = (String)removedFields.get(0);
            // Only aliases found in the map add a check. The new term is ORed onto any standard
            // criteria, so a work order matches if any removed column is still set.
            String colName = (String)udfMap.get(aliasName);
            if(colName != null){
                if(crit == null) {
                    crit = new Criteria(Column.getColumn("WorkOrder_Fields", colName), null, 1);
                }
                else {
                    Criteria crit1 = new Criteria(Column.getColumn("WorkOrder_Fields", colName), null, 1);
                    crit = crit.or(crit1);
                }
            }
        }else{
            woSql.addJoin(joinWOF_left);
            Iterator fnIter = removedFields.iterator();
            while(fnIter.hasNext()){
                String aliasName = (String)fnIter.next();
                String colName = (String)udfMap.get(aliasName);
                if(colName != null){
                    if(crit == null)
                        crit = new Criteria(Column.getColumn("WorkOrder_Fields", colName), null, 1);
                    else
                        crit = crit.or(Column.getColumn("WorkOrder_Fields", colName), null, 1);
                }
            }
        }
        logger.log(Level.FINE,"addUDFQuerytoFetchList >> criteria is "+crit);
        logger.log(Level.FINE,"addUDFQuerytoFetchList >> SQL is "+woSql);
        return crit;
    }
    /*
    * Return Request Bulk Edit Form Fields
    *
    * @param None
    * @return Collection FieldDetail Bulk Edit Form Fields
    * @throws Exception
    */
    public ArrayList getWOBulkEditFields() throws Exception{
        return getWOBulkEditFields(null);
    }

    /**
     * Returns the bulk edit field list: standard fields in a fixed order, followed by every UDF.
     * The text fields that bulk edit does not offer are left out.
     */
    public ArrayList getWOBulkEditFields( HttpServletRequest request)  throws Exception{
        ArrayList fields = getDefaultFields();
        String baseFLId[] = null;
        sdAuthUtil.isUserPermitted(request, "AssigningTechnician");
        // The order arrays decide positions. The site order is used only when sites exist, which
        // matches getDefaultFields dropping SITEID without sites. SERVICE is listed only when
        // sites exist or the Assets module is enabled.
        if(HdServiceDeskUtil.getInstance().getAllSite().size() > 0)
        {
            baseFLId = new String [] {"REQUESTTYPEID", "STATUSID", "IMPACTID", "IMPACTDETAILS","URGENCYID","MODEID", "PRIORITYID", "LEVELID", "CATEGORYID", "SITEID", "SUBCATEGORYID", "GROUPID", "ITEMID", "TECHNICIANID", "SERVICE"};

        }
        else
        {
            if(HdServiceDeskUtil.getInstance().isModuleEnabled("Assets"))
                 baseFLId = new String [] {"REQUESTTYPEID", "STATUSID", "IMPACTID", "IMPACTDETAILS","URGENCYID","MODEID", "PRIORITYID", "LEVELID", "CATEGORYID", "GROUPID", "SUBCATEGORYID", "TECHNICIANID", "ITEMID", "SERVICE"};
                else
                   baseFLId = new String [] {"REQUESTTYPEID", "STATUSID", "IMPACTID", "IMPACTDETAILS","URGENCYID","MODEID", "PRIORITYID", "LEVELID", "CATEGORYID", "GROUPID", "SUBCATEGORYID", "TECHNICIANID", "ITEMID"};

        }

        HashMap hash = new HashMap();

        // Each field's position is its index in the order array, so the first listed field gets 0.
        for(int i =0; i < baseFLId.length; i++){
            hash.put(baseFLId[i], new Integer(i));
        }

        // posFields is a shallow clone, so setting positions on fd below also changes the entries
        // kept in posFields.
        ArrayList posFields = (ArrayList)fields.clone();

        Iterator fdIter = fields.iterator();
        int strLength = baseFLId.length;
        while(fdIter.hasNext()) {
            FieldDetail fd = (FieldDetail) fdIter.next();
            if(fd.getName().equals("STATUSID")){
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinitionFGA(request)));
            }
            String fieldName = fd.getName();
            if("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || "RESOLUTION".equals(fieldName)||"REQUESTERDETAILS".equals(fieldName)
                    ||"EMAILCC".equals(fieldName))
                posFields.remove(fd);
            else
            {
                // A field missing from the order array gets a null position. SERVICE without
                // Assets is one such case, and it is removed just below.
                fd.setPosition((Integer)(hash.get(fieldName)));
            }
            if("SERVICE".equals(fieldName) && !(HdServiceDeskUtil.getInstance().isModuleEnabled("Assets")))
                posFields.remove(fd);
            if(fd.getName().equals("SITEID"))
            {
                Map sites = WorkOrderUtil.getInstance().siteDefinition();
                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(sites));
            }
            if(fd.getName().equals("TECHNICIANID") || fd.getName().equals("GROUPID"))
            {
                addSGTAllowedValuesForFeildDetails(fd);
            }

        }
        Collections.sort(posFields,FieldDetail.FIELD_POSITION_ASC);


        fields = getUDFFields();
        ArrayList posFields1 = (ArrayList)fields.clone();
        fdIter = fields.iterator();
        // UDFs are numbered after the standard ones. With 15 standard IDs, the first UDF gets 16.
        while(fdIter.hasNext()) {
            FieldDetail fd = (FieldDetail) fdIter.next();
            strLength++;
            fd.setPosition(strLength);
        }
        Collections.sort(posFields1,FieldDetail.UDF_FIELD_TYPE_ASC);


        posFields.addAll(posFields1);
        return posFields;
    }

    /**
     * Uses the current user's type to decide whether a column belongs to the template.
     */
    public Boolean templateColRenderable( String templateID, String fieldName ) throws Exception {
        String userType = HdServiceDeskUtil.getInstance().getUserType();

        return templateColRenderable( templateID, fieldName, userType );
    }

    /**
     * Returns false only for a standard template field or UDF that the template's field set lacks.
     * Any other field name returns true.
     */
    public Boolean templateColRenderable( String templateID, String fieldName, String userType )
            throws Exception {
        Set allFieldSet = getAllTemplateFieldSet();

        //Get templateFieldSet
        String templateName = getTemplateName( new Long( templateID ) );
        Set templateFieldSet = getTemplateFieldSet( templateName, userType );

        //check allFieldSet
        if ( allFieldSet.contains( fieldName.toLowerCase() ) || fieldName.indexOf( "UDF" ) >= 0 ) {
            if( fieldName.indexOf( "UDF" ) >= 0 ) {
                // A UDF column name is mapped to its alias first, because the template set holds
                // aliases. A column missing from the map throws.
                Map udfMap = WorkOrderUtil.getInstance().getUDFAliasesMap( false );
                fieldName = udfMap.get( fieldName ).toString();
            }

            //check templateFieldSet
            fieldName = fieldName.toLowerCase();
            if ( !templateFieldSet.contains( fieldName ) ) {
                return false;
            }
            return true;
        }

        return true;
    }
    /**
     * Creates the RequestTemplate_List row with the current time as CREATEDTIME. HAS_USER_GROUP is
     * set only when user groups were chosen, and HAS_GROUP is not set here.
     */
    protected void createTemplate(DataObject rtDO, RequestTemplateForm form) throws Exception{
        String templateName = form.getTemplateName();
        String comment = form.getTempComments();
        Long createdByID = (form.getCreatedByID() != null ? new Long(form.getCreatedByID()) : null);
        Boolean showToRequester = form.getShowToRequester();
        long tempCreatedTime = System.currentTimeMillis();
        logger.log(Level.INFO, "in addRequestTemplate\n templateName: "+templateName+"\n showToRequester: "+showToRequester );
        Row rtlist = new Row("RequestTemplate_List");
        rtlist.set("TEMPLATENAME", templateName);
        rtlist.set("COMMENTS", comment);
        rtlist.set("CREATEDBY", createdByID);
        rtlist.set("CREATEDTIME", tempCreatedTime);
        rtlist.set("SHOWTOREQUESTER", showToRequester);
        if(form.getSelectedUserGroupsId() != null) {
        rtlist.set("HAS_USER_GROUP", true);
        }
        rtDO.addRow(rtlist);
        logger.log(Level.FINE,"createTemplate >> rtDO is "+rtDO);
    }
    /**
     * Adds one customizer row per field and one RequestTemplate_Fields row for a template that is
     * being added. Unlike the update path, requester positions simply copy the technician
     * position.
     */
    protected void setTemplateConfiguration(DataObject rtDO, ArrayList fieldList) throws Exception{
        logger.log(Level.FINE,"no of fields : {0}",fieldList.size());
        Row rtlist = rtDO.getRow("RequestTemplate_List");
        String templateName = (String)rtlist.get("TEMPLATENAME");
        // createTemplate sets no PARENT_SERVICE, so when called from addRequestTemplate this is
        // null, and SERVICEID comes from the SERVICE field through setRTF4FieldDetail.
        Long parentService = (Long)rtlist.get("PARENT_SERVICE");
        Row rtfield = new Row("RequestTemplate_Fields");
        rtfield.set("TEMPLATEID",rtlist.get("TEMPLATEID"));
        if(parentService != null && parentService.longValue() != 0 ){
            rtfield.set("SERVICEID",parentService);
        }
        Iterator fields = fieldList.iterator();
        while(fields.hasNext()){
            FieldDetail fd = (FieldDetail)fields.next();
            setRTF4FieldDetail(rtfield,fd);

            String formName="WorkOrder_".concat(templateName);
            try{
                String fieldName=null;

                if (fd.getIsUDF()){
                    fieldName = fd.getDisplayName().toLowerCase();
                }else{
                    fieldName = fd.getName().toLowerCase();
                }
                int idx= fieldName.indexOf("id");
                if(idx >= 0 && !fd.getIsUDF()){
                    fieldName = fieldName.substring(0,idx);
                }
                Row fcRow = new Row("Form_Customizer");
                fcRow.set("FORM_NAME",formName);
                fcRow.set("FIELD_NAME",fieldName);
                fcRow.set("MANDATORY",fd.getMandatory());
                fcRow.set("EDIT",fd.getEditable());
                fcRow.set("VIEWABLE",fd.getViewable());
                fcRow.set("INDEX_TECH",fd.getPosition());
                // Editable fields get the technician position as their requester position.
                // Read-only fields get no INDEX_REQ value.
                if(fd.getEditable()){
                    fcRow.set("INDEX_REQ",fd.getPosition());
                }
                if(fd.getIsUDF()){
                    if(fd.getName().indexOf("CHAR")>=0){
                        fcRow.set("DEFAULT_VALUE",(String)fd.getValue());
                    }
                    else if(fd.getName().indexOf("DATE")>=0){
                        // An empty date default is not written at all here, whereas the update
                        // path writes null.
                        if(fd.getValue()!=null && !(fd.getValue().toString()).equals("null") && !(fd.getValue()).equals("")){
                            Long dateLong = new Long( DateTime.dateInLong( fd.getValue().toString() ) );
                            logger.log(Level.FINE, "["+fd.getName()+":"+":"+fd.getValue()+":"+dateLong+"]");
                            fcRow.set("DEFAULT_VALUE",dateLong.toString());
                        }
                    }else{
                        if(fd.getValue()!=null && !(fd.getValue().toString()).equals("null") && !(fd.getValue()).equals(""))
                            fcRow.set("DEFAULT_VALUE",fd.getValue().toString());
                    }
                }
                rtDO.addRow(fcRow);
            }catch(Exception fe){
                logger.log(Level.SEVERE, "Exception orrurred while setting constraints for field "+fd.getName()+" in form "+formName, fe);
                throw fe;
            }
        }
        // The default-value row is added once, after every field has filled it.
        rtDO.addRow(rtfield);
        logger.log(Level.FINE,"setTemplateConfiguration >> operations are " + rtDO.getOperations());
    }

    /**
     * Archive version of getRequiredFields. The status is taken from the display text, and closure
     * and time fields show only for Closed.
     */
    private ArrayList getRequiredFieldsForArcWO(ArrayList fields, String mode) throws Exception{
        ArrayList posFields = (ArrayList) fields.clone();
        Iterator fdIter = fields.iterator();
        String displayVal = null;
        String status = null;
        while (fdIter.hasNext()) {
            FieldDetail fd = (FieldDetail) fdIter.next();
            Integer pos = fd.getPosition();
            if (pos == null || pos.intValue() < 0) {
                posFields.remove(fd);
            }
            String fieldName = fd.getName();
            if ("view".equals(mode)) {
                if ("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) ||
                        "REQUESTERDETAILS".equals(fieldName)) {
                    posFields.remove(fd);
                }
                else if ("CREATEDBYID".equals(fieldName) || "TECHNICIANID".equals(fieldName) ||
                        "OWNERID".equals(fieldName)) {
                    displayVal = HdServiceDeskUtil.getInstance().getUserName((Long)fd.getValue());
                    fd.setDisplayValue(displayVal);
                }
                else if ("CLOSURECODEID".equals(fieldName)) {
                    fd.setDisplayValue((String) fd.getValue());
                } else if("CLOSURECOMMENTS".equals(fieldName)) {
                    fd.setDisplayValue((String) fd.getValue());
                }
                else if("STATUSID".equals(fieldName)){
                    // The status display value is the archived name text, set by
                    // setArcWorkOrderValues. Fields before STATUSID see the status as null.
                    status = fd.getDisplayValue();
                }
                else if ("TEMPLATEID".equals(fieldName)) {
                    displayVal = getTemplateName((Long)fd.getValue());
                    fd.setDisplayValue(displayVal);
                }
                else if("TIMESPENTONREQ".equals(fieldName) && fd.getValue() != null)
                {
                  fd.setDisplayValue(WorkOrderUtil.getDisplayTime((Long)fd.getValue()));
                }

                if ("COMPLETEDTIME".equals(fieldName) || "RESPONDEDTIME".equals(fieldName)) {
                    if (fd.getValue() == null || (fd.getValue()).equals(new Long("0"))) {
                        posFields.remove(fd);
                    }
                }
                // Unlike live work orders, a Resolved status does not keep time spent visible
                // here.
                if("TIMESPENTONREQ".equals(fieldName) || "COMPLETEDTIME".equals(fieldName)||
                    "CLOSURECODEID".equals(fieldName)|| "CLOSURECOMMENTS".equals(fieldName)){
                    if(!"Closed".equalsIgnoreCase(status)){
                        posFields.remove(fd);
                    }
                 } 
                 
                 if("EDITORID".equals(fieldName)){
                     Long editor=(Long)fd.getValue();
                     if(editor!=null && !"".equals(editor)){
                         String editorName=HdServiceDeskUtil.getInstance().getUserName(editor);
                         fd.setDisplayValue(editorName);
                     }
                     else{
                          posFields.remove(fd);
                          
                     }
                     
                 }                   
            }
        }

        return posFields;
    }

    /**
     * Reads each field's value from the archived work order into the FieldDetail and its display
     * value. Returns a map from form name to value.
     */
    public HashMap setArcWorkOrderValues(ArrayList fields, String woID, DataObject woPersonality) throws Exception {
        logger.log(Level.FINE, "woPersonality in setArcWorkOrderValues(...) : {0}", woPersonality); //No I18N
        logger.log(Level.FINE, "in setArcWorkOrderValues for woID " + woID + ". Field Size is " + fields.size());
        HashMap fieldValues = new HashMap(25);
        StringBuffer tableName = null;
        StringBuffer columnName = null;
        Object value = null;
        // The service ID is taken from the thread-local map filled by getTemplateFieldDetails. It
        // decides which archive table holds the service-specific UDFs.
        Map locals=com.calvodex.servicedesk.utils.SDPThreadLocal.get();
        Object serviceId=locals.get("SERVICEID");
        String udfTable = null;
        if(serviceId != null){
            udfTable = ServiceCatalogUtil.getInstance().getServiceArchiveTable(new Long(serviceId+""));
        }else{
            // Without a service on the thread, a catalog template's parent service selects that
            // table.
            Object templateID = (Long) woPersonality.getValue("Arc_WorkOrder","TEMPLATEID",(Criteria)null);
            if (templateID != null && ServiceCatalogUtil.getInstance().isCatalogTemplate((Long) templateID)) {
                serviceId = getParentService(templateID);
                udfTable = ServiceCatalogUtil.getInstance().getServiceArchiveTable((Long)serviceId);
            }
        }
        Iterator fdIter = fields.iterator();
        while (fdIter.hasNext()) {
            tableName = new StringBuffer();
            columnName = new StringBuffer();
            FieldDetail fd = (FieldDetail) fdIter.next();
            String fieldName = fd.getName();
            // GUDF columns come from Arc_ServiceCatalog_Fields, service UDFs from the service
            // archive table when one was found, and all other UDFs from Arc_WorkOrder_Fields.
            if (fd.getIsUDF()) {
                if (fieldName.indexOf("GUDF") >= 0) {        // service Category fields
                    tableName.append("Arc_ServiceCatalog_Fields");                                  //No I18N
                    columnName.append(fieldName.substring(fieldName.indexOf("GUDF"), fieldName.length()));
                } else if (fd.getIsServiceUDF() && udfTable != null) {
                    tableName.append(udfTable);
                    columnName.append(fieldName.substring(fieldName.indexOf("UDF"), fieldName.length()));
                } else {
                    tableName.append("Arc_WorkOrder_Fields");                                  //No I18N
                    columnName.append(fieldName.substring(fieldName.indexOf("UDF"), fieldName.length()));
                }
            } else {
                setArcTableColumn(tableName, columnName,fieldName);
            }
            try {
                value = woPersonality.getValue(tableName.toString(), columnName.toString(), (Criteria) null);
                logger.log(Level.FINE, "tableName : {0}", tableName); //No I18N
                logger.log(Level.FINE, "columnName : {0}", columnName); //No I18N
                logger.log(Level.FINE, "value : {0}", value); //No I18N
                if(columnName.indexOf("LAST_TECH_UPDATE")>=0) {
                    value = SDUtil.getTimeAsString((Long) value, " ");
                }
                else if (value != null && !fieldName.equals("TIMESPENTONREQ")) {
                    if ((columnName.indexOf("DATE") >= 0) || (columnName.indexOf("TIME") >= 0)) {        //No I18N
                        if (!value.equals(new Long("0")) && !value.equals(new Long("-1"))) {
                            Long date = (Long) value;
                            value = date.longValue() + "";
                        }
                    }
                }
                if(fieldName.equals("RESPONDEDTIME")){
                    String respondedTime = fd.getDisplayName();
                    if(respondedTime.contains("&#39;")){
                        respondedTime = respondedTime.replaceAll("&#39;","'");
                        fd.setDisplayName(respondedTime);
                    }
                }
                if("CIID".equals(fieldName)){//getting the ci display names:
                    SelectQuery assQry = new SelectQueryImpl(Table.getTable("Arc_WorkOrderToCI"));         //No I18N
                    assQry.addSelectColumn(Column.getColumn("Arc_WorkOrderToCI", "*"));                    //No I18N
                    // The criteria compare against woID as text, not as a parsed Long.
                    assQry.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrderToCI", "WORKORDERID"), woID, 0));        //No I18N
                    DataObject wociDO = null;
                    StringBuffer ciNames = new StringBuffer();
                    try{
                         wociDO = DataAccessUtil.getInstance().get(assQry);
                         if(wociDO.containsTable("Arc_WorkOrderToCI")){                    
                            Iterator rows = wociDO.getRows("Arc_WorkOrderToCI");                   //No I18N
                            while (rows.hasNext()){
                                    Row temp = (Row)rows.next();                                    //No I18N
                                    String ciName = temp.get("CINAME").toString();
                                    ciNames.append(ciName);
                                    ciNames.append(", ");
                            }                        
                         }
                        // The last two characters, a trailing ", ", are cut off: "A, B, " becomes
                        // "A, B".
                        value = ciNames.substring(0,ciNames.length()-2);
                    }catch(Exception ex){}
                }
                logger.log(Level.INFO, "value of "+fd.getName()+" is " +value);
                fd.setValue(value);
                // Non-null values also become the display value, so archived names show directly.
                if(value != null){ //No i18n
                    fd.setDisplayValue(value.toString());
                }
                fieldValues.put(fd.getFormName(), value);
            } catch (Exception se) {
                logger.log(Level.SEVERE, "setWorkOrderValuesForArc: Exception setting value [" + value + "] for field:" + fieldName + " from table:" + tableName + " and column:" + columnName, se);        //No i18N
            }
        }
        logger.log(Level.FINE, "setWorkOrderValues >> FieldDetails : {0}", fieldValues); //No I18N
        return fieldValues;

    }
    /**
     * Maps a field to its Arc_WorkOrder column. Most ID fields point to a stored name column.
     */
    private void setArcTableColumn(StringBuffer tableName, StringBuffer columnName, String fieldName)throws Exception{
        if ("GROUPID".equals(fieldName) || "QUEUEID".equals(fieldName)) {   //No I18N
                    tableName.append("Arc_WorkOrder");    //No I18N
                    columnName.append("QUEUENAME");        //No I18N
                } else if ("TECHNICIANID".equals(fieldName) || "OWNERID".equals(fieldName)) {    //No I18N
                    tableName.append("Arc_WorkOrder");    //No I18N
                    columnName.append("OWNERID");        //No I18N
                } else if ("RESOLUTION".equals(fieldName)) {    //No I18N
                    tableName.append("Arc_RequestResolution");    //No I18N
                    columnName.append("RESOLUTION");        //No I18N
                } else if ("REQUESTERDETAILS".equals(fieldName)) {    //No I18N
                    tableName.append("Arc_WorkOrder");    //No I18N
                    columnName.append("REQUESTERID");        //No I18N
                } else if ("TEMPLATEID".equals(fieldName)) {    //No I18N
                    tableName.append("Arc_WorkOrder");    //No I18N
                    columnName.append(fieldName);        //No I18N
                } else if ("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) ||
                        "CREATEDBYID".equals(fieldName) || "CREATEDTIME".equals(fieldName)) {        //No I18N
                    tableName.append("Arc_WorkOrder");    //No I18N
                    columnName.append(fieldName);        //No I18N
                } else if ("RESPONDEDTIME".equals(fieldName) || "DUEBYTIME".equals(fieldName) ||
                        "RESOLVEDTIME".equals(fieldName) || "COMPLETEDTIME".equals(fieldName) || "TIMESPENTONREQ".equals(fieldName) || "IMPACTDETAILS".equals(fieldName)) {    //No I18N
                    tableName.append("Arc_WorkOrder");    //No I18N
                    columnName.append(fieldName);  
                } else if ("MODEID".equals(fieldName) || "SITEID".equals(fieldName) || "CATEGORYID".equals(fieldName) || "SUBCATEGORYID".equals(fieldName)
                        || "ITEMID".equals(fieldName) || "LEVELID".equals(fieldName) || "STATUSID".equals(fieldName) || "PRIORITYID".equals(fieldName) 
                                    || "URGENCYID".equals(fieldName) || "IMPACTID".equals(fieldName) || "SLAID".equals(fieldName) || "DEPTID".equals(fieldName) 
                                    || "CLOSURECODEID".equals(fieldName) || "CLOSURECOMMENTS".equals(fieldName) || "SERVICEID".equals(fieldName)) {     //No I18N
                        tableName.append("Arc_WorkOrder");    //No I18N
                        // "ID" is replaced by "NAME": PRIORITYID becomes PRIORITYNAME, and
                        // CLOSURECODEID becomes CLOSURECODENAME.
                        String newColumnName = fieldName.replace("ID","NAME");
                        columnName.append(newColumnName);    //No I18N
                  } else if ("SERVICE".equals(fieldName)) {                  //No I18N
                    tableName.append("Arc_WorkOrder");
                    columnName.append("SERVICENAME");                        //No I18N
                }else if ("REQUESTERDETAILS".equals(fieldName)) {             //No I18N
                    tableName.append("Arc_WorkOrder");
                    columnName.append("REQUESTERID");                       //No I18N
                }else if ("REQUESTTYPEID".equals(fieldName)) {             //No I18N
                tableName.append("Arc_WorkOrder");
                columnName.append("REQUESTTYPE");                       //No I18N
                }else if ("FR_DUETIME".equals(fieldName)) {             //No I18N
                    tableName.append("Arc_WorkOrder");
                    columnName.append(fieldName);                       //No I18N
                }else if ("EMAILCC".equals(fieldName)) {             //No I18N
                    tableName.append("Arc_WorkOrder");
                    columnName.append("EMAIL_CC");                       //No I18N
                }else if("EDITORID".equals(fieldName)){
                    tableName.append("Arc_WorkOrder");
                    columnName.append("EDITORID");                       //No I18N
                }else if("LAST_TECH_UPDATE".equals(fieldName)){
                    tableName.append("Arc_WorkOrder");
                    columnName.append("LAST_TECH_UPDATE");                       //No I18N
                }else if("HASPROJECT".equals(fieldName)){
                    tableName.append("Arc_WorkOrder");                 //No I18N
                    columnName.append("HASPROJECT");               //No I18N
                }else {
                    logger.log(Level.WARNING,"No column found for  Field "+fieldName);
                }
               

    }

    /**
     * Returns the work order's template ID, or null for an empty ID, a missing work order or any
     * failure, including non-numeric text.
     */
    public Long getTemplateForWorkOrder(String woID) {
        try {
            Long templateID = null;
            if (woID == null || (woID.equals(""))) {        //No I18N
                return null;
            } else {
                Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Long.valueOf(Long.parseLong(woID)), 0);        //No I18N
                DataObject woDO = DataAccessUtil.getInstance().get("WorkOrder", woCrit);
                if (woDO.isEmpty()) {
                    return null;
                } else {
                    Row woRow = woDO.getRow("WorkOrder");
                    templateID = (Long) woRow.get("TEMPLATEID");        //No I18N
                }

            }
            return templateID;
        }catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching templateid for WorkorderID: " + woID +" is",ex);        //No i18n
        }
        return null;
    }


    
    /**
     * Reads the template's customizer rows straight from the database on every call, without a
     * cache.
     */
    public DataObject getCustomizerDataForTemplate(String templateName) throws Exception{
        Criteria fccr = new Criteria(Column.getColumn("Form_Customizer","FORM_NAME"),new String("WorkOrder_"+templateName),0);       //No I18N
         logger.log(Level.FINE,"crit {0}",fccr);                                                                                                 //No I18N
         DataObject fcDO = DataAccessUtil.getInstance().get("Form_Customizer",fccr);
         return fcDO;
    }
    /**
     * Checks whether the template has a "Software Install" action, using one cached copy of the
     * whole TemplateActions table under TEMPLATE_ACTIONS.
     */
    public boolean isSwInstallEnabled(Long templateId)throws Exception{
        boolean isEnabled = false;
        ArrayList tableNames = new ArrayList();
        tableNames.add("TemplateActions");                                                                  //No I18N
        DataObject daob = (DataObject)CacheUtil.getFromCache("TEMPLATE_ACTIONS");
        if(daob == null){
            SelectQuery sql= new SelectQueryImpl(new Table("TemplateActions"));                             //No I18N
            sql.addSelectColumn(Column.getColumn("TemplateActions","*"));                                   //No I18N
            daob=DataAccessUtil.getInstance().get(sql);
            CacheUtil.addToCache("TEMPLATE_ACTIONS",daob,tableNames);                                       //No I18N
        }
        Criteria installCrit = new Criteria(Column.getColumn("TemplateActions","TEMPLATEID"),templateId,0);         //no i18n
        installCrit = installCrit.and(new Criteria(Column.getColumn("TemplateActions","ACTIONNAME"),"Software Install",0));  //No I18N
        Row installRow = daob.getRow("TemplateActions",installCrit);                                       //No I18N
        if(installRow != null){
            isEnabled = true;
        }
        return isEnabled;
    }
    
    /**
     * Same lookup as isSwInstallEnabled, but for a "Run Script" action. It shares the same cache
     * entry.
     */
    public boolean isRunScriptEnabled(Long templateId)throws Exception{
        boolean isEnabled = false;
        ArrayList tableNames = new ArrayList();
        tableNames.add("TemplateActions");                                                                  //No I18N
        DataObject daob = (DataObject)CacheUtil.getFromCache("TEMPLATE_ACTIONS");
        if(daob == null){
            SelectQuery sql= new SelectQueryImpl(new Table("TemplateActions"));                             //No I18N
            sql.addSelectColumn(Column.getColumn("TemplateActions","*"));                                   //No I18N
            daob=DataAccessUtil.getInstance().get(sql);
            CacheUtil.addToCache("TEMPLATE_ACTIONS",daob,tableNames);                                       //No I18N
        }
        Criteria installCrit = new Criteria(Column.getColumn("TemplateActions","TEMPLATEID"),templateId,0);         //no i18n
        installCrit = installCrit.and(new Criteria(Column.getColumn("TemplateActions","ACTIONNAME"),"Run Script",0));  //No I18N
        Row installRow = daob.getRow("TemplateActions",installCrit);                                       //No I18N
        if(installRow != null){
            isEnabled = true;
        }
        return isEnabled;
    }

    
    /**
     * Returns the template's parent service, chosen by numeric ID or by name. Catalog templates
     * must have one; other templates may return null.
     */
    public Long getParentService(Object templateNameOrID)throws Exception {
          if (templateNameOrID == null || "".equals(templateNameOrID.toString())) { throw new Exception("Invalid template ID or Name - " + templateNameOrID ); }
        Long serviceID = null;
        String templateName = null;
        Long templateID = null;
        Criteria templateCrit = null;
        try{
          templateID = new Long(Long.parseLong(templateNameOrID.toString()));
          templateCrit = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"),templateID,0);
        }catch(NumberFormatException nfe){
          templateName = templateNameOrID.toString();
          templateCrit = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATENAME"),templateName,0);
        }
        // One cached copy of all templates' ID, name, parent service and catalog flag serves every
        // lookup.
        Object cacheObj = SDCacheUtil.getFromCache("ALL_TEMPLATES_DO_FOR_PARENT_SERVICE");
        DataObject stdo = null;
        if (cacheObj != null) {
            stdo = (DataObject) cacheObj;
        } else {
            SelectQuery sqlimpl = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
            sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List","TEMPLATEID"));
            sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List","TEMPLATENAME"));
            sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List","PARENT_SERVICE"));
            sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List","IS_CATALOG_TEMPLATE"));
            stdo = DataAccessUtil.getInstance().get(sqlimpl);
            ArrayList tNames = new ArrayList(2);
            tNames.add("RequestTemplate_List");
            SDCacheUtil.addToCache("ALL_TEMPLATES_DO_FOR_PARENT_SERVICE", stdo, tNames);
        }
        if(stdo.containsTable("RequestTemplate_List")){
          Row r = stdo.getRow("RequestTemplate_List",templateCrit);
          serviceID = (Long) r.get("PARENT_SERVICE"); //no i18n
          String serviceName = (String) r.get("TEMPLATENAME");
          Boolean isCatalogTemplate = (Boolean) r.get("IS_CATALOG_TEMPLATE"); //No i18n
          if(isCatalogTemplate && serviceID == null){
              throw new Exception("No Parent service for this template " +" "+ serviceName +":"+ templateID);
          }
          return serviceID;
        }
        // This is reached only when there are no template rows at all.
        throw new Exception("No Template Entry found for this ID/Name: "        //No I18N
                + templateNameOrID);
    }
    /**
     * The next three helpers all find the first field whose name equals the given name exactly.
     */
    protected boolean isFieldPresent(List<FieldDetail> fieldList,String fieldToCheck){
          FieldDetail fd = getFieldDetailObject(fieldList,fieldToCheck);
        if(fd != null){
            return true;
        }else{
            return false;
        }
    }
    protected int getFieldPosition(List<FieldDetail> fieldList,String fieldToCheck){
        FieldDetail fd = getFieldDetailObject(fieldList,fieldToCheck);
        if(fd != null){
            return fd.getPosition();
        }
        else{
            // A missing field reports -1, the same value used for unplaced fields.
            return -1;
        }
    }
    
    protected FieldDetail getFieldDetailObject(List<FieldDetail> fieldList,String fieldToCheck){
        Iterator<FieldDetail> fIter = fieldList.iterator();
        while (fIter.hasNext()) {
            FieldDetail fd = fIter.next();
            if(fieldToCheck.equals(fd.getName())){
                return fd;
            }
        }
        return null;
    }
    
    /**
     * Makes sure the list has a placed SITEID field. An unplaced one moves one past the highest
     * position. A missing one is appended there with the user's sites as choices. For example,
     * with a highest position of 12, SITEID gets 13.
     */
    protected void addSiteAtEnd(ArrayList fields){
        FieldDetail siteField = null;
        boolean sitePresent =  isFieldPresent(fields,"SITEID");
        if(sitePresent){
            siteField = getFieldDetailObject(fields,"SITEID");
            int sitePos = siteField.getPosition();
            logger.log(Level.FINE,"addSiteAtEnd : sitePresent : "+sitePresent+" position : "+sitePos);
            if(sitePos == -1){
                logger.log(Level.INFO,"addSiteAtEnd : setting site position to last");
                // getMaxPosition includes the site entry here, but its -1 never raises the
                // maximum.
                siteField.setPosition(getMaxPosition(fields).intValue() + 1);
            }else{
                logger.log(Level.FINE, "addSiteAtEnd : returning from addSiteAtEnd");
                return;
            }
        }else{
            logger.log(Level.FINE, "addSiteAtEnd : adding site to the list");
            siteField = new FieldDetail("SITEID", "sdp.requests.common.site", "siteid");
            siteField.setColspan(1);
            siteField.setFormName("siteID");

            ArrayList allowedValues = new ArrayList();
            try {
                Long loggedUser = HdServiceDeskUtil.getInstance().getUserId();
                // The user's sites are listed with Long 0 passed as the default. Without a
                // logged-in user, the list stays empty.
                allowedValues = HdServiceDeskUtil.getAsArrayListWithDefault(HdServiceDeskUtil.getInstance().getUserSites(loggedUser), Long.valueOf(0));
            } catch (Exception exp) {
                logger.log(Level.WARNING, "No logged user found. Probably Non-login usage. "+exp.getCause());
            }

            siteField.setAllowedValues(allowedValues);
            int maxPos = getMaxPosition(fields);
            siteField.setPosition(maxPos = maxPos + 1);
            fields.add(siteField);
            logger.log(Level.INFO, "addSiteAtEnd : added site field at position "+maxPos);
        }
    }

    /**
     * Returns the same list unchanged.
     */
    protected ArrayList removeCreateOnlyFields(ArrayList fields){
        return fields;
    }

    /**
     * Loads fresh site, technician or group choices for one field. Any other field, or null, is
     * left as it is.
     */
    private void addSGTAllowedValuesForFeildDetails(FieldDetail fd) throws Exception{
        if(fd == null){
            return;
        }

        String fieldName = fd.getName();

        if( "SITEID".equals(fieldName)){             //No I18N
            Map sites = HdServiceDeskUtil.getInstance().getAllSite();
            fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(sites));
        }
        else if("TECHNICIANID".equals(fieldName)){             //No I18N
            TreeMap techHash = HdServiceDeskUtil.getInstance().getAllTechnicianAsTree();
            fd.setAllowedValues(HdServiceDeskUtil.getAsArrayListTM(techHash));
        }
        else if("GROUPID".equals(fieldName)){             //No I18N
            Map groupHash = QueueUtil.getInstance().getAllQueues();
            fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(groupHash));
        }
    }
	
	
	//checks if template is marked as deleted
	public Boolean isTemplateDeleted(final Long templateID) throws Exception {
		Boolean isDeleted = false;
		final SelectQuery sqlimpl = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
		sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
		sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "ISDELETED"));
		sqlimpl.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),templateID, 0));
		final DataObject stdo = DataAccessUtil.getInstance().get(sqlimpl);
		if (stdo != null && stdo.containsTable("RequestTemplate_List")) {
			isDeleted = (Boolean) stdo.getFirstValue("RequestTemplate_List", "ISDELETED");
			isDeleted = ((isDeleted == null) ? false : isDeleted);
		}
		return isDeleted;
	}

	/**
	 * Writes an audit entry for rule changes. The text holds the template name, comment and, when
	 * given, the rule name and result. Failures are only logged.
	 */
	public void populateFieldFormRuleSystemLog(final String module, final Long templateID, String message, final int logType, final int securityLog, final String cause,final String ruleName) {
		try {
			final JSONObject templateDetails = this.getSubModuleDetails(module, templateID);
			final String moduleName = templateDetails.getString("module");
			final String templateName = templateDetails.getString("templateName");
			final String templateComment = templateDetails.getString("templateComment");
			// For example, rule "R1" with message "Rule deleted" gives lines for the name and
			// comment, then Rule Name "R1", then "Result: Rule deleted".
			String msg = "Template Name: \"" + templateName + "\"\nComment: \"" + templateComment + "\"\n";
			if(ruleName != null){
				msg +=  "Rule Name: \"" +ruleName+ "\"\n";
			}
			if(message != null)
			{
				msg += "Result: "+message+" \n";
			}
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, msg, cause, logType, securityLog);
		}
		catch (Exception e) {
			logger.log(Level.INFO,"Exception in adding system error log of Field & Form Rules for template Id ::{0} of module :: {1}",new Object[] { templateID, module });
			e.printStackTrace();
		}
	}	
	
	/**
	 * Tells whether another rule in the template and module already uses this name. The name is
	 * cut to 250 characters, as saveRuleData does when storing it.
	 */
	public boolean IsRuleExistWithSameName(Long templateid, String module, String ruleName, Long eventtype, String ruleId) {
		try {
			int maxLength = (ruleName.length() < 250) ? ruleName.length() : 250;
			ruleName = ruleName.substring(0, maxLength);
			Criteria findRuleCrit = new Criteria(Column.getColumn("RuleData", "TEMPLATEID"),new Long(templateid.longValue()), 0).and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, 0))
					.and(new Criteria(Column.getColumn("RuleData", "RULENAME"), ruleName, 0));
			String rulename = (String) DBUtilities.getInstance().getResultObject("RuleData", findRuleCrit, "RULENAME");
			Long ruleid = (Long) DBUtilities.getInstance().getResultObject("RuleData", findRuleCrit, "RULEID");
			// With ruleId null, any stored rule of that name is a clash. When ruleId equals the
			// found rule's ID, that rule is the one being edited, and no clash is reported.
			if ((rulename == null)|| ((ruleId != null) && (ruleId == null || ruleId.equals(ruleid.toString())))) {
				return false;
			}
			return true;
		} 
		catch (Exception e) 
			{
				logger.log(Level.INFO,"Exception in checking if rule with a given name already exist for given template");
				e.printStackTrace();
			}
		return false;
	}


	/**
	 * Copies every rule of the source template across all event types. It returns the localized
	 * summary from copySelectedRulesToTemplate, or "" on failure.
	 */
	public String CopyAllRulesToTemplates(final Long originalTemplateId, final Long newTemplateId, final String module) {
		String result = "";
		try {
			JSONArray rulesArray = new JSONArray();
			final JSONObject rulesObject = this.getRulesObject(module, originalTemplateId.toString());
			final Iterator<String> eventRulesItr = rulesObject.keys();
			while (eventRulesItr.hasNext()) {
				String event = eventRulesItr.next();
				JSONArray eventRulesArray = rulesObject.getJSONArray(event);
				for (int i = 0; i < eventRulesArray.length(); i++) {
					rulesArray.put(eventRulesArray.get(i));
				}
			}
			result = this.copySelectedRulesToTemplate(rulesArray, originalTemplateId, newTemplateId, module);
		}catch (Exception e) {
			logger.log(Level.INFO,"Error in copying all rules from template Id ::{0} to template Id ::{1} of module {2}",new Object[] { originalTemplateId, newTemplateId, module });
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * Copies only the rules of one event type whose RULEID text is among ruleIds; IDs from other
	 * events are ignored.
	 */
	public String CopyRulesArrayToTemplate(final Long originalTemplateId,final Long newTemplateId,final String module, final String eventType,final String[] ruleIds) {
		String result = "";
		try {
			final JSONObject rulesObject = this.getRulesObject(module, originalTemplateId.toString());
			JSONArray rules = rulesObject.getJSONArray(eventType);
			JSONArray rulesToCopy = new JSONArray();
			Set<String> ruleIdsSet = new HashSet<String>();
			for (int i = 0; i < ruleIds.length; i++) {
				ruleIdsSet.add(ruleIds[i]);
			}
			for (int i = 0; i < rules.length(); i++) {
				JSONObject ruleObj = rules.getJSONObject(i);
				String ruleId = ruleObj.getString("RULEID");
				if (ruleIdsSet.contains(ruleId)) {
					rulesToCopy.put(ruleObj);
				}
			}
			result = this.copySelectedRulesToTemplate(rulesToCopy, originalTemplateId, newTemplateId, module);
		}catch (Exception e) {
			logger.log(Level.INFO,"Exception in copying selected rules Ids ::{0} from template Id ::{1} to template Id::{2} of module ::{3}",new Object[] {ruleIds.toString(),originalTemplateId,newTemplateId,module });
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Adds each service resource question as a field keyed "RES_" + resource ID + "_QUS_" +
	 * question ID, titled "resource>>question". Resource 3, question 7 gives RES_3_QUS_7. The
	 * passed object is changed in place and returned.
	 */
	public JSONObject getResourceAsFields(final JSONObject resourceObject,JSONObject fields) throws Exception{
        if(resourceObject.has("resources")){
            JSONArray resourcesArray = resourceObject.getJSONArray("resources");
            for(int i=0;i<resourcesArray.length();i++){
                JSONObject resources = resourcesArray.getJSONObject(i);
                String resourceId = resources.getString("id");
                String resourceName = resources.getString("title");
                JSONArray questionsArray = resources.getJSONArray("questions");
                for(int j=0;j<questionsArray.length();j++){
                    JSONObject questionObj = questionsArray.getJSONObject(j);
                    String question = questionObj.getString("question");
                    String qid = questionObj.getString("qid");
                    fields.put("RES_"+resourceId+"_QUS_"+qid, new JSONObject().put("TITLE",resourceName+">>"+question));
                }
            }
        }
        return fields;
    }
        
	
	/**
	 * Copies rules to another template and returns a localized summary. Every failure is caught
	 * and logged, so a partial result or "" can come back.
	 */
	public String copySelectedRulesToTemplate(final JSONArray rulesToCopy,
			final Long oldTemplateId, final Long newTemplateId,
			final String module) {
		// successfull holds rules that were copied. failed1 holds name clashes, failed2 rules
		// whose trigger field is missing, and failed3 rules that had nothing left to copy.
		ArrayList successfull = new ArrayList();
		ArrayList failed1 = new ArrayList();
		ArrayList failed2 = new ArrayList();
		ArrayList failed3 = new ArrayList();
		String result = "";
		String logMessage ="";
		try {
			// Collects only the successful rules, so a failed rule never reaches the database. The
			// single add near the end writes them all.
			final DataObject newRulesDO = (DataObject) ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			final Long userId = ServiceDeskUtil.getInstance().getUserId();
			final SDResourceBundle bnd = new SDResourceBundle(userId);
			final DataObject fieldFormDO = DataAccessUtil.getInstance().get("RuleFormField",(Criteria) null);
			final DataObject ruleEventTypeDO = DataAccessUtil.getInstance()
					.get("RuleEventTypes", (Criteria) null);
			final DataObject ruleActionTypeDO = DataAccessUtil.getInstance().get("RuleActionTypes",(Criteria) null);
			// Both templates' fields are built with resource questions folded in, so rules on
			// questions can be matched by key.
			JSONObject oldFieldObj = this.getFieldJSON(module,oldTemplateId, null);
			JSONObject oldfieldJson = oldFieldObj.getJSONObject("FIELDOBJECT");
			JSONObject oldResourceJson = oldFieldObj.getJSONObject("RESOURCESOBJECT");
            oldfieldJson = this.getResourceAsFields(oldResourceJson,oldfieldJson);
			JSONObject fieldObj = this.getFieldJSON(module, newTemplateId,null);
			JSONObject fieldJson = fieldObj.getJSONObject("FIELDOBJECT");
			JSONObject resourceJson = fieldObj.getJSONObject("RESOURCESOBJECT");
            fieldJson =this.getResourceAsFields(resourceJson,fieldJson);
			// for service templates under different service categories, fields must also match by title
			Boolean isDifferCategory = false;
			// Service templates under different parent services must also match field titles,
			// because the same key can mean a different field there.
			if(module.equals("SERVICE"))
			{	 
				Criteria originalTemplateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),oldTemplateId,0).and(new Criteria(Column.getColumn("RequestTemplate_List","IS_CATALOG_TEMPLATE"),Boolean.valueOf(true),0));
				Criteria newTemplateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),newTemplateId,0).and(new Criteria(Column.getColumn("RequestTemplate_List","IS_CATALOG_TEMPLATE"),Boolean.valueOf(true),0));
				Long oldServiceCategory= (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List", originalTemplateCrit,"PARENT_SERVICE");
		   		Long newServiceCategory= (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List", newTemplateCrit,"PARENT_SERVICE");
		   		if (oldServiceCategory.equals(newServiceCategory) == false){
					isDifferCategory = true;
				}
			}
			Map<String, ArrayList> ruleMissingFields = new HashMap<String, ArrayList>();
			for (int i = 0; i < rulesToCopy.length(); i++) {
				// Each rule is built in its own DataObject and merged only if it succeeds.
				DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
				ArrayList fieldsNotFoundList = new ArrayList();
				boolean error = false;
				final JSONObject ruleData = rulesToCopy.getJSONObject(i);
				final String ruleName = ruleData.getString("RULENAME");
				final Criteria ruleTypeCrit = new Criteria(Column.getColumn("RuleEventTypes", "RULETYPE"),ruleData.getString("EVENTTYPE"), 0);
				final Long ruleTypeID = (Long) ruleEventTypeDO.getValue("RuleEventTypes", "RULETYPEID", ruleTypeCrit);
				String fieldName=null;
				if (ruleData.has("FIELDID")) {
					fieldName=ruleData.getString("FIELDID");
				}
				Long fieldId = null;
				// A name clash in the target template stops the copy of this rule only.
				if (IsRuleExistWithSameName(newTemplateId, module,ruleName, ruleTypeID, null)){
					failed1.add(ruleName);
					error = true;
				}
				// A trigger field missing from the target, or titled differently across
				// categories, fails the whole rule.
				if (error==false && fieldName!=null) {
					if (fieldJson.has(fieldName) == false) {
						fieldsNotFoundList.add(oldfieldJson.getJSONObject(fieldName).getString("TITLE"));
						error = true;
					} 
					else if (isDifferCategory) {
						String fieldTitle1 = fieldJson.getJSONObject(fieldName).getString("TITLE");
						String fieldTitle2 = oldfieldJson.getJSONObject(fieldName).getString("TITLE");
						if(fieldTitle1.equals(fieldTitle2) == false)
						{
							error = true;
							fieldsNotFoundList.add(oldfieldJson.getJSONObject(fieldName).getString("TITLE"));
						}
					}
					if (error) {
						failed2.add(ruleName);
					} else {
						// The target rule refers to the field by its RuleFormField ID, looked up
						// by name.
						fieldId = (Long) fieldFormDO.getValue("RuleFormField","FIELDID", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"),fieldName, 0));
					}	
				}
				if (error==false) {
					String jsCode = null;
					if (ruleData.has("JSCODE")) {
						jsCode = ruleData.getString("JSCODE");
					}
					// Child rows take RULEID, RULEACTIONID and RULECRITERIAID from the new rows
					// before anything is stored, which links them inside the DataObject.
					final Row newRuleDataRow = new Row("RuleData");
					newRuleDataRow.set("RULENAME", ruleName);
					newRuleDataRow.set("TEMPLATEID", newTemplateId);
					newRuleDataRow.set("FIELDID", fieldId);
					newRuleDataRow.set("MODULE", module);
					newRuleDataRow.set("JSCODE", jsCode);
					newRuleDataRow.set("USERTYPE",ruleData.getString("USERTYPE"));
					newRuleDataRow.set("ISENABLED",Boolean.valueOf(ruleData.getBoolean("ISENABLED")));
					newRuleDataRow.set("FORMTYPE",ruleData.getString("OPERATIONTYPE"));
					newRuleDataRow.set("RULETYPEID", ruleTypeID);
					dobj.addRow(newRuleDataRow);
					int ruleActionAdded = 0;
					int ruleCriteriasAdded = 0;
					final JSONArray actionsArray = ruleData.getJSONArray("ACTIONS");
					for (int j = 0; j < actionsArray.length(); j++) {
						final JSONObject actionObj = actionsArray.getJSONObject(j);						
						final String actionType = actionObj.getString("ACTIONTYPE");
						final Criteria actionTypeCrit = new Criteria(Column.getColumn("RuleActionTypes", "ACTIONNAME"),actionType, 0);
						final Long actionTypeId = (Long) ruleActionTypeDO.getValue("RuleActionTypes","RULEACTIONTYPEID", actionTypeCrit);
						final Row newRuleActionMapRow = new Row("RuleActionsMap");
						newRuleActionMapRow.set("RULEID",newRuleDataRow.get("RULEID"));
						newRuleActionMapRow.set("RULEACTIONTYPEID",actionTypeId);
						final JSONArray fields = actionObj.getJSONArray("FIELDS");
						int fieldsAddedToAction = 0;
						// A script action needs no fields, so it counts as copied. Other actions
						// copy only the fields that match, and unmatched titles are noted for the
						// summary.
						if(actionType.equals("execute_script_action")==false){
						   for (int k = 0; k < fields.length(); k++) {
							 boolean canCopy = true;
							final String actionfieldName = fields.getString(k);
						    if (fieldJson.has(actionfieldName)) {
								if (isDifferCategory) {
									String fieldTitle1 = fieldJson.getJSONObject(actionfieldName).getString("TITLE");
									String fieldTitle2 = oldfieldJson.getJSONObject(actionfieldName).getString("TITLE");
									if (fieldTitle1.equals(fieldTitle2) == false) {
										fieldsNotFoundList.add(oldfieldJson.getJSONObject(actionfieldName).getString("TITLE"));
										canCopy=false;
									}
								}
								if (canCopy) {
									final Long actionFieldId = (Long) fieldFormDO.getValue("RuleFormField","FIELDID",new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"),actionfieldName, 0));
									final Row newRuleActionFieldsRow = new Row("RuleActionFieldsMap");
									newRuleActionFieldsRow.set("RULEACTIONID",newRuleActionMapRow.get("RULEACTIONID"));
									newRuleActionFieldsRow.set("FIELDID",actionFieldId);
									dobj.addRow(newRuleActionFieldsRow);
									fieldsAddedToAction++;
								}
					    	} 
						    else {
								fieldsNotFoundList.add(oldfieldJson.getJSONObject(actionfieldName).getString("TITLE"));
						    	 }
					     }
					}
					   else 
					   {
						 fieldsAddedToAction++;
					   }
						   
					    	// An action whose fields all failed to match is dropped instead of
					    	// being stored empty.
					    	if(fieldsAddedToAction!=0){
	                        dobj.addRow(newRuleActionMapRow);
					    	ruleActionAdded++;
						    }
				     }

				final JSONArray criteriasArray = ruleData.getJSONArray("CRITERIAS");
						for (int j = 0; j < criteriasArray.length(); j++) {
							 boolean canCopy = true;
							final JSONObject criteriaObj = criteriasArray.getJSONObject(j);
							final String criteriaField = criteriaObj.getString("FIELDID");
							// Criteria follow the same matching rules. Each value row is added
							// before its criteria row.
							if (fieldJson.has(criteriaField)) {
								if (isDifferCategory) {
									String fieldTitle1 = fieldJson.getJSONObject(criteriaField).getString("TITLE");
									String fieldTitle2 = oldfieldJson.getJSONObject(criteriaField).getString("TITLE");
									if (fieldTitle1.equals(fieldTitle2) == false) {
										canCopy = false;
										fieldsNotFoundList.add(oldfieldJson.getJSONObject(criteriaField).getString("TITLE"));
									}
								}
								if (canCopy) {
									final Long critFieldId = (Long) fieldFormDO.getValue("RuleFormField","FIELDID", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"),criteriaField, 0));
									final Row newRuleCriteriaMapRow = new Row("RuleCriteriaMap");
									newRuleCriteriaMapRow.set("RULEID",newRuleDataRow.get("RULEID"));
									newRuleCriteriaMapRow.set("FIELDID",critFieldId);
									newRuleCriteriaMapRow.set("OPERATOR_STRING",criteriaObj.getString("OPERATOR"));
									newRuleCriteriaMapRow.set("CONDITION_STRING",criteriaObj.getString("CONDITION"));
									final JSONArray fieldValues = criteriaObj.getJSONArray("VALUES");
									for (int k = 0; k < fieldValues.length(); k++) {
										final String value = fieldValues.getString(k);
										final Row newCriteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");
										newCriteriaFieldValuesRow.set("RULECRITERIAID",newRuleCriteriaMapRow.get("RULECRITERIAID"));
										newCriteriaFieldValuesRow.set("FIELDVALUE",value);
										dobj.addRow(newCriteriaFieldValuesRow);
									}
									dobj.addRow(newRuleCriteriaMapRow);
									ruleCriteriasAdded++;
								}
							} else {
								fieldsNotFoundList.add(oldfieldJson.getJSONObject(criteriaField).getString("TITLE"));
							}
						}
						
						// A rule that kept no criteria and no actions fails as a whole, and its
						// DataObject is discarded.
						if (ruleCriteriasAdded == 0 && ruleActionAdded == 0) {
						
							failed3.add(ruleName);
						}
						else {	
							newRulesDO.merge(dobj);	
							successfull.add(ruleName);
						}
				}
					// Missing field titles are recorded for every rule, even for name clashes,
					// where the list stays empty.
					ruleMissingFields.put(ruleName, fieldsNotFoundList);
			}
			ResourcesUtil.getInstance().getPersistenceRemote().add(newRulesDO);
			if (successfull.isEmpty() == false) {
				for(int i=0;i<successfull.size();i++){
				String rule_name = (String)successfull.get(i);
				final ArrayList fieldList = ruleMissingFields.get(rule_name);
				if(fieldList.isEmpty()){
					result += bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.disp",new Object[] { (String) rule_name });
					logMessage += bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.log",new Object[] { (String) rule_name });
				}
				else{
					result += bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.fields.disp",new Object[] { (String) rule_name, fieldList.toString() });
					logMessage += bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.fields.log",new Object[] { (String) rule_name, fieldList.toString() });
				}
			}
			}
			if (failed1.isEmpty() == false) {
				result += bnd.getString("sdp.requests.fieldFormRules.copyrule.failed1.disp",new Object[] { failed1.toString() });
				logMessage += bnd.getString("sdp.requests.fieldFormRules.copyrule.failed1.log",new Object[] { failed1.toString() });
			}
			if (failed2.isEmpty() == false) {
				for(int i=0;i<failed2.size();i++)
				{
					String rule_name = (String)failed2.get(i);
					// The first missing title is the trigger field's title, because a failed2 rule
					// records that title before anything else.
					result += bnd.getString("sdp.requests.fieldFormRules.copyrule.failed2.disp",new Object[] { (String) rule_name, ruleMissingFields.get(rule_name).get(0)});
					logMessage += bnd.getString("sdp.requests.fieldFormRules.copyrule.failed2.log",new Object[] { (String) rule_name, ruleMissingFields.get(rule_name).get(0)});
				}
			}
			if (failed3.isEmpty() == false) {
				 for(int i=0;i<failed3.size();i++){
			     String rule_name = (String)failed3.get(i);
			     result += bnd.getString("sdp.requests.fieldFormRules.copyrule.failed3.disp",new Object[] { (String) rule_name, ruleMissingFields.get(rule_name) });
			     logMessage += bnd.getString("sdp.requests.fieldFormRules.copyrule.failed3.log",new Object[] { (String) rule_name, ruleMissingFields.get(rule_name) });
				 }
			}
			final JSONObject oldTemplateDetails = this.getSubModuleDetails(module, oldTemplateId);
			final String oldTemplateName = oldTemplateDetails.getString("templateName");
			final String cause = "Rule copied from template: " + oldTemplateName;
			ServiceDeskUtil.getInstance();
			ServiceDeskUtil.getInstance();
			// The audit entry goes under the target template, with the source template named as
			// the cause.
			this.populateFieldFormRuleSystemLog(module, newTemplateId, logMessage,2, 1, cause, null);
		} 
		catch (Exception e) {
			logger.log(Level.INFO,"Exception in copying selected rules from template Id ::{0} to template Id ::{1} of module ::{2}",new Object[] { oldTemplateId, newTemplateId, module });
			e.printStackTrace();
		}
		return result;
	}

 /**
  * Creates a rule from the editor's JSON, or replaces the one with ruleId, in one transaction. The
  * outcome is recorded in the rule audit log.
  */
 public void saveRuleData(JSONObject ruleObject, String tempId, String module, String jsCode, String ruleId) {
        try {
            String ruleName = ruleObject.getString("RULENAME");
            //the rule name can have a maximum of 250 characters
            int maxLength = (ruleName.length() < 250) ? ruleName.length() : 250;
            ruleName = ruleName.substring(0, maxLength);
            boolean result = true;
            try {
                String fieldIdName = null;
                String listener = null;
                // The trigger field is optional. When it is present, LISTENER must be present as
                // well.
                if (ruleObject.has("FIELDID")) {
                    fieldIdName = ruleObject.getString("FIELDID");
                    listener = ruleObject.getString("LISTENER");
                }
                DataObject fieldFormDO = DataAccessUtil.getInstance().get("RuleFormField", (Criteria) null);
                String ruleEvent = ruleObject.getString("RuleEvent");
                // Criteria and actions arrive as JSON text and are parsed here.
                JSONArray ruleCriterias = new JSONArray(ruleObject.getString("CRITERIAS"));
                JSONArray ruleActions = new JSONArray(ruleObject.getString("ACTIONS"));
                Boolean isEnabled = (Boolean) ruleObject.get("ISENABLED");
                String userType = ruleObject.getString("USERTYPE");
                String operationType = ruleObject.getString("OPERATIONTYPE");
                DataObject dobj = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                //Saving all the rule details in respective tables
                //Saving in ruleTable
                Row ruleDataRow = new Row("RuleData");
                ruleDataRow.set("RULENAME", ruleName);
                ruleDataRow.set("USERTYPE", userType);
                ruleDataRow.set("JSCODE", jsCode);
                ruleDataRow.set("ISENABLED", isEnabled);
                ruleDataRow.set("FORMTYPE", operationType);
                if (fieldIdName != null) {
                    Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldIdName, QueryConstants.EQUAL);
                    //Checking if there is already any fieldId for same type and fieldName
                    Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
                    if(fieldFormRow==null){
                        //if there aren't any, a new row is created in RuleFormField table
                        fieldFormRow = new Row("RuleFormField");
                        fieldFormRow.set("FIELDNAME", fieldIdName);
                        fieldFormRow.set("LISTENER", listener);
                        dobj.addRow(fieldFormRow);
                    }
                    ruleDataRow.set("FIELDID", fieldFormRow.get("FIELDID"));
                }
                //getting the rule type id for the given ruleEvent from ruleEventTypes table
                Criteria ruleTypeCriteria = new Criteria(Column.getColumn("RuleEventTypes", "RULETYPE"), ruleEvent, QueryConstants.EQUAL);
                Long ruleTypeId = (Long) DBUtilities.getInstance().getResultObject("RuleEventTypes", ruleTypeCriteria, "RULETYPEID");
                ruleDataRow.set("RULETYPEID", ruleTypeId);
                ruleDataRow.set("TEMPLATEID", new Long(tempId));
                ruleDataRow.set("MODULE", module);
                dobj.addRow(ruleDataRow);
                //Save in ruleActionMapTable
                if (ruleActions.length() != 0) {
                    for (int i = 0; i < ruleActions.length(); i++) {
                        JSONObject fieldAct = ruleActions.getJSONObject(i);
                        String actionTypeId = fieldAct.getString("ACTIONTYPE");
                        Row ruleActionMapRow = new Row("RuleActionsMap");
                        ruleActionMapRow.set("RULEID", ruleDataRow.get("RULEID"));
                        // ACTIONTYPE must be a numeric action type ID here, unlike copy, which
                        // matches actions by name.
                        ruleActionMapRow.set("RULEACTIONTYPEID", new Long(actionTypeId));
                        dobj.addRow(ruleActionMapRow);
                        // Action type ID "7" gets no field rows.
                        if(!actionTypeId.equals("7")){
                        String fields = fieldAct.getString("FIELDS");
                        JSONArray fieldArray = new JSONArray(fields);
                        for (int j = 0; j < fieldArray.length(); j++) {
                            JSONObject fieldDet = fieldArray.getJSONObject(j);
                            //Get fieldid and listener
                            String fieldId = fieldDet.getString("FIELDID");
                            String listen = fieldDet.getString("LISTENER");
                            //save these details in RuleActionFieldsMap Table
                            Row ruleActionFieldsRow = new Row("RuleActionFieldsMap");
                            ruleActionFieldsRow.set("RULEACTIONID", ruleActionMapRow.get("RULEACTIONID"));
                            Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldId, QueryConstants.EQUAL);
                            //Checking if there is already any fieldId for same type and fieldName
                            Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
                            // Rows added earlier in this same DataObject are also searched. Two
                            // actions on the same new field therefore share one new RuleFormField
                            // row.
                            if(fieldFormRow == null){
                                fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
                                if (fieldFormRow == null) {
                                    //if there aren't any, a new row is created in RuleFormField table
                                    fieldFormRow = new Row("RuleFormField");
                                    fieldFormRow.set("FIELDNAME", fieldId);
                                    fieldFormRow.set("LISTENER", listen);
                                    dobj.addRow(fieldFormRow);
                                }
                             }
                            ruleActionFieldsRow.set("FIELDID", fieldFormRow.get("FIELDID"));                           
                            dobj.addRow(ruleActionFieldsRow);
                        }
                        }
                    }
                }
                //Saving in ruleCriteriaMap Table
                if (ruleCriterias.length() != 0) {
                    for (int i = 0; i < ruleCriterias.length(); i++) {
                        JSONObject ruleCriteria = ruleCriterias.getJSONObject(i);
                        Row ruleCriteriaMapRow = new Row("RuleCriteriaMap");
                        ruleCriteriaMapRow.set("RULEID", ruleDataRow.get("RULEID"));
                        String operator = ruleCriteria.getString("OPERATOR");
                        String condition = ruleCriteria.getString("CONDITION");
                        String critField = ruleCriteria.getString("FIELDID");
                        String critListener = ruleCriteria.getString("LISTENER");
                        Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), critField, QueryConstants.EQUAL);
                        //Checking if there is already any fieldId for same type and fieldName
                        Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
                        // Criteria fields follow the same reuse rule as action fields.
                        if(fieldFormRow == null){
                            fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
                            if(fieldFormRow  == null){
                                 //if there aren't any, a new row is created in RuleFormField table
                                fieldFormRow = new Row("RuleFormField");
                                fieldFormRow.set("FIELDNAME", critField);
                                fieldFormRow.set("LISTENER", critListener);
                                dobj.addRow(fieldFormRow);
                            }
                        }
                        ruleCriteriaMapRow.set("FIELDID", fieldFormRow.get("FIELDID"));
                        ruleCriteriaMapRow.set("OPERATOR_STRING", operator);
                        ruleCriteriaMapRow.set("CONDITION_STRING", condition);
                        String values = ruleCriteria.getString("VALUES");
                        JSONArray valuesArray = new JSONArray(values);
                        if (valuesArray.length() != 0) {
                            for (int j = 0; j < valuesArray.length(); j++) {
                                Row criteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");
                                String fieldVal = valuesArray.getString(j);
                                criteriaFieldValuesRow.set("RULECRITERIAID", ruleCriteriaMapRow.get("RULECRITERIAID"));
                                criteriaFieldValuesRow.set("FIELDVALUE", fieldVal);
                                dobj.addRow(criteriaFieldValuesRow);
                            }
                        }
                        // The criteria row is added after its value rows, which take its
                        // RULECRITERIAID.
                        dobj.addRow(ruleCriteriaMapRow);
                    }
                }
                ResourcesUtil.getInstance().getUserTransaction().begin();
                if (ruleId != null) {
                    //Delete the already existing rule data and save it freshly
                    Criteria ruleCriteria = new Criteria(Column.getColumn("RuleData", "RULEID"), new Long(ruleId), QueryConstants.EQUAL);
                    // The delete and the add run in one transaction, so a failed add keeps the
                    // old rule data.
                    ResourcesUtil.getInstance().getPersistenceRemote().delete(ruleCriteria);
                }
                ResourcesUtil.getInstance().getPersistenceRemote().add(dobj);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            } catch (Exception e) {
                result = false;
                HdServiceDeskUtil.rollback("Exception while rolling back transaction, Saving Rule Data.");
                e.printStackTrace();
            }
            String cause = null;
            String msg = null;
            int infotype;
            // The log message and the two numbers passed on depend on whether the save succeeded
            // and on whether ruleId was given.
            if (result) {
                infotype = 2;
                if (ruleId == null) {
                    msg = "Rule is successfully created";
                } else {
                    msg = "Rule is successfully updated";
                }
            } else {
                infotype = 1;
                msg = "Error in creation/updation  rule";
                cause = "Exception thrown";
            }
            int action;
            if (ruleId == null) {
                action = 1;
            } else {
                action = 2;
            }
            populateFieldFormRuleSystemLog(module, new Long(tempId), msg, infotype, action, cause, ruleName);
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception in saving or updating rule data of template Id :: {0} and module :: {1}",new Object[]{tempId,module});
        }
    }
 
  /**
   * ORs FIELDID conditions on the given table alias: [4, 9] gives FIELDID 4 or FIELDID 9. An empty
   * vector gives null.
   */
  public Criteria getFieldsCriteria(Vector fieldIds,String tableName){
      Criteria resultFieldCriteria = null;
      try{
      for(int i=0;i<fieldIds.size();i++){
        Long fieldId = (Long)fieldIds.get(i);
        if(resultFieldCriteria == null){         
          resultFieldCriteria = new Criteria(Column.getColumn(tableName, "FIELDID"), fieldId,QueryConstants.EQUAL); 
        }else{
           resultFieldCriteria = resultFieldCriteria.or(new Criteria(Column.getColumn(tableName, "FIELDID"), fieldId,QueryConstants.EQUAL));
        }
      }
      }catch(Exception e){
          e.printStackTrace();
      }   
      return resultFieldCriteria;
  }
  
  /**
   * An empty list skips the delete. Otherwise all rows whose key is in the list are deleted with
   * one statement.
   */
  public void deleteRowsFromTableWithRowIds(String tableName,String primaryKeyName,ArrayList primaryKeysList) throws Exception{
      if(!primaryKeysList.isEmpty()){
         Criteria removedRows = new Criteria(Column.getColumn(tableName, primaryKeyName),primaryKeysList.toArray(), QueryConstants.IN);
         ResourcesUtil.getInstance().getPersistenceRemote().delete(removedRows);
      }
  }
  
  /**
   * Turns removed question IDs into the same RES_..._QUS_ keys and prunes every service rule that
   * uses them, not only requester rules.
   */
  public void handleRulesForRemovedQuestions(Long templateId,Long resourceId,ArrayList questionIds) throws Exception{
      ArrayList fieldList = new ArrayList();
      if(!questionIds.isEmpty()){
        for(int i=0;i<questionIds.size();i++){
           fieldList.add("RES_"+resourceId+"_QUS_"+questionIds.get(i));     
        }
        deleteRuleDetailsForRemovedField(templateId.toString(),"SERVICE",fieldList,Boolean.FALSE);
      }
  }
 
  //Supports deleting rule details for field and UDF
  public void deleteRuleDetailsForRemovedFieldsForRule(Criteria findTemplateRulesCrit,ArrayList fieldIds){
    logger.log(Level.INFO,"Inside delete rule details for removed fields");
    if(fieldIds.size()==0){
        return;
    }
    try{
    ArrayList criteriaRowIds = new ArrayList();
    ArrayList actionFieldRowIds = new ArrayList();
    ArrayList actionRowIds = new ArrayList();
    ArrayList ruleRowIds = new ArrayList();
    Criteria fieldFormCrit = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldIds.toArray(), QueryConstants.IN);
    // Field names become RuleFormField IDs. If no name is known, the criteria below stay null and
    // nothing is deleted.
    Vector fieldIdVec = DBUtilities.getInstance().getResultVector("RuleFormField", fieldFormCrit, "FIELDID");
    Criteria ruleFieldCrit = getFieldsCriteria(fieldIdVec, "RULEDATA_ALIAS");
    Criteria actionFieldCrit = getFieldsCriteria(fieldIdVec, "RULEACTIONFIELDSMAP_ALIAS");
    Criteria criteriaFieldCrit = getFieldsCriteria(fieldIdVec, "RULECRITERIAMAP_ALIAS");
    if(ruleFieldCrit != null){
     SelectQueryImpl sql =  getRulesSelectQuery();
     sql.setCriteria(findTemplateRulesCrit);  
     // One joined read loads the selected rules with all their actions, action fields and
     // criteria.
     DataObject templateRulesDO = ResourcesUtil.getInstance().getPersistenceRemote().get(sql);  
     Iterator criteriaFieldRows = templateRulesDO.getRows("RULECRITERIAMAP_ALIAS", criteriaFieldCrit);
     while(criteriaFieldRows.hasNext()){
         Row criteriaRow = (Row)criteriaFieldRows.next();
         criteriaRowIds.add(criteriaRow.get("RULECRITERIAID"));
     }
     Iterator actionFieldRows = templateRulesDO.getRows("RULEACTIONFIELDSMAP_ALIAS", actionFieldCrit);
     while(actionFieldRows.hasNext()){
         Row actionFieldRow = (Row)actionFieldRows.next();
         actionFieldRowIds.add(actionFieldRow.get("RULEACTIONFIELDSMAPID"));
     }
     Iterator ruleFieldRows = templateRulesDO.getRows("RULEDATA_ALIAS", ruleFieldCrit);
     while(ruleFieldRows.hasNext()){
         Row ruleRow = (Row)ruleFieldRows.next();
         ruleRowIds.add(ruleRow.get("RULEID"));
     }
     //Audit the rules to be deleted in system Log      
     Iterator onChangeEventTypeRows = templateRulesDO.getRows("RULEDATA_ALIAS", ruleFieldCrit);
     while(onChangeEventTypeRows.hasNext()){
         Row ruleRow = (Row)onChangeEventTypeRows.next();
         String ruleName = (String)ruleRow.get("RULENAME");   
         String module = (String)ruleRow.get("MODULE");
         Long templateId = (Long)ruleRow.get("TEMPLATEID");
         populateFieldFormRuleSystemLog(module, templateId, "Rule deleted", 2, 3, "due to field on which rule is applied is deleted from template", ruleName);
     }
           
     //Criteria, actionfield and rule rows on which field is applies are only deleted
     templateRulesDO.deleteRows("RULECRITERIAMAP_ALIAS", criteriaFieldCrit);
     templateRulesDO.deleteRows("RULEACTIONFIELDSMAP_ALIAS", actionFieldCrit);
     templateRulesDO.deleteRows("RULEDATA_ALIAS", ruleFieldCrit);
     //Iterate rules to see if that rule can be present still
     Iterator templateRules = templateRulesDO.getRows("RULEDATA_ALIAS");
     while(templateRules.hasNext()){
         Row templateRuleRow = (Row)templateRules.next();
         Long ruleId = (Long)templateRuleRow.get("RULEID");
         String module = (String)templateRuleRow.get("MODULE");
         Long templateId = (Long)templateRuleRow.get("TEMPLATEID");
         String ruleName = (String)templateRuleRow.get("RULENAME");
         boolean noActions = false;
         boolean noCriterias = false;
         Criteria findRuleCriterias = new Criteria(Column.getColumn("RULECRITERIAMAP_ALIAS", "RULEID"),ruleId,QueryConstants.EQUAL);
         Iterator ruleCriterias = templateRulesDO.getRows("RULECRITERIAMAP_ALIAS",findRuleCriterias);
         // A rule is left with no criteria when none of its criteria rows remain.
         if(!ruleCriterias.hasNext()){
            noCriterias = true;
         }
         Criteria findRuleActionsCrit = new Criteria(Column.getColumn("RULEACTIONSMAP_ALIAS", "RULEID"),ruleId,QueryConstants.EQUAL);
         Iterator ruleActions = templateRulesDO.getRows("RULEACTIONSMAP_ALIAS",findRuleActionsCrit);
         int totalActionCnt = 0;
         int removedActionCnt = 0;
         while(ruleActions.hasNext()){
            Row ruleAction = (Row)ruleActions.next();
            Long ruleTypeId = (Long)ruleAction.get("RULEACTIONTYPEID");
            Long ruleActionId = (Long)ruleAction.get("RULEACTIONID");
            totalActionCnt++;
            // Only actions other than type 7 can lose all their fields. Such an action is queued
            // for deletion and counts as removed.
            if(!ruleTypeId.equals(new Long(7L))){               
                  Criteria findActionFieldsCrit = new Criteria(Column.getColumn("RULEACTIONFIELDSMAP_ALIAS", "RULEACTIONID"),ruleActionId,QueryConstants.EQUAL);
                  Iterator actionFields = templateRulesDO.getRows("RULEACTIONFIELDSMAP_ALIAS",findActionFieldsCrit);
                  if(!actionFields.hasNext()){
                     removedActionCnt++;
                     actionRowIds.add(ruleActionId);
                  }          
            }
         }
         // A rule with no actions at all also counts as action-free. For example, a rule with two
         // actions where one lost its fields is kept, while that one action is deleted.
         if(totalActionCnt == removedActionCnt){
             noActions = true;
         }   
         if(noActions && noCriterias){    
            //delete the rule as it has neither criteria nor actions left
            ruleRowIds.add(ruleId);
            populateFieldFormRuleSystemLog(module, templateId, "Rule deleted", 2, 3, "due to some fields are deleted from template", ruleName);
         }
     }   
     //Remove all the rule rows if not already deleted(the rows which get removed as rows on which field are applied are deleted individually) 
     deleteRowsFromTableWithRowIds("RuleCriteriaMap","RULECRITERIAID",criteriaRowIds);
     deleteRowsFromTableWithRowIds("RuleActionFieldsMap","RULEACTIONFIELDSMAPID",actionFieldRowIds);
     deleteRowsFromTableWithRowIds("RuleActionsMap","RULEACTIONID",actionRowIds);
     deleteRowsFromTableWithRowIds("RuleData","RULEID",ruleRowIds);
   }}catch(Exception e){           
   e.printStackTrace();
   logger.log(Level.INFO,"Exception in removing field from rules which are deleted from template");
   }
  }
    
 /**
  * Turns removed UDF column names into the field keys that rules use, then prunes the rules in the
  * category's templates.
  */
 public void deleteRuleDetailsForRemovedUDFFromAllTemplates(String module, Long serviceCategoryId, ArrayList fieldIds) {
        try {
            //get the field table name of the service category
            String tableName = "WorkOrder_Fields";
            // For a real category, the service table name becomes the prefix. A null category
            // keeps the WorkOrder_Fields prefix, so "UDF_CHAR1" becomes
            // "WorkOrder_Fields_UDF_CHAR1". A category of 0 uses the names as given.
            if (serviceCategoryId != null && serviceCategoryId != 0) {
                tableName = ServiceCatalogUtil.getInstance().getServiceTable(serviceCategoryId);
            }
            ArrayList fieldNames = new ArrayList();
            if (serviceCategoryId != null && serviceCategoryId == 0) {
                fieldNames = fieldIds;
            } else {
                Iterator fieldIter = fieldIds.iterator();
                while (fieldIter.hasNext()) {
                    String field = tableName + "_" + fieldIter.next();
                    fieldNames.add(field);
                }
            }
            deleteRuleDetailsForRemovedFieldFromAllTemplates(module, serviceCategoryId, fieldNames);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    } 

 public void deleteRuleDetailsForRemovedFieldFromAllTemplates(String module,Long serviceCategoryId,ArrayList fieldIds){
  Criteria findTemplateRulesCrit = new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"), module,QueryConstants.EQUAL);
   try{ 
     //Pick the catalog templates of the service category alone.
     if (serviceCategoryId != null) {
       // With a category, the rules are limited to that category's catalog templates. If the
       // category has no templates, the criteria stay module-wide.
       Criteria templatesCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceCategoryId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL));
       Vector templateIds = DBUtilities.getInstance().getResultVector("RequestTemplate_List", templatesCrit, "TEMPLATEID");
       //Restrict the rules to those templates
       if (!templateIds.isEmpty()) {
           Criteria ruleRowCrit = new Criteria(Column.getColumn("RULEDATA_ALIAS", "TEMPLATEID"), templateIds.toArray(), QueryConstants.IN);
           if (ruleRowCrit != null) {
               findTemplateRulesCrit = findTemplateRulesCrit.and(ruleRowCrit);
           }
       }
     }
   deleteRuleDetailsForRemovedFieldsForRule(findTemplateRulesCrit,fieldIds);
   }catch(Exception e){
       e.printStackTrace();
   }
  }
 
  /**
   * Prunes one template's rules for removed fields, limited to requester rules when isRequester is
   * true.
   */
  public void deleteRuleDetailsForRemovedField(String templateId,String module,ArrayList fieldIds, Boolean isRequester){
     /*
      * If field is removed from layout, the rules applied on that field, criteria with that field 
      * or an action with that particular field are removed. A rule left with neither criteria
      * nor action is removed as well
     */
   try{
   Criteria findTemplateRulesCrit = new Criteria(Column.getColumn("RULEDATA_ALIAS", "TEMPLATEID"), new Long(templateId),QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"), module,QueryConstants.EQUAL));
   if(isRequester) 
    findTemplateRulesCrit = findTemplateRulesCrit.and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "USERTYPE"), "Requester",QueryConstants.EQUAL));                        
   deleteRuleDetailsForRemovedFieldsForRule(findTemplateRulesCrit,fieldIds);
  }catch(Exception e){
       logger.log(Level.INFO,"Exception in removing field from rules which are deleted from template of template Id ::{0} and module ::{1}",new Object[]{templateId,module});
       e.printStackTrace();
  }
 }     
    
 /**
  * Deletes every rule of the template in the module with one statement and logs it.
  */
 public void deleteTemplateRules(String templateId, String module) {
        try {
            Criteria templateRulesCriteria = new Criteria(Column.getColumn("RuleData","MODULE"),module,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RuleData","TEMPLATEID"),new Long(templateId),QueryConstants.EQUAL));
            ResourcesUtil.getInstance().getPersistenceRemote().delete(templateRulesCriteria);
            populateFieldFormRuleSystemLog(module, new Long(templateId), "All rules of this template are deleted", 2, 3, "Template is removed", null);
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception in deleting all rules from template with template Id :: {0} and module :: {1}",new Object[]{templateId,module});
            e.printStackTrace();
        }
    }    

    /**
     * Returns the template's rules grouped by event type name, and caches the result per module
     * and template with the eight rule tables as its tables.
     */
    public JSONObject getRulesObject(String module, String templateId) {
        JSONObject rulesObject = new JSONObject();
        try {
            String cacheName = "FIELD_FORM_RULES_" + module + "_" + templateId;
            rulesObject = (JSONObject) CacheUtil.getFromCache(cacheName);
            if (rulesObject == null) {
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
                Criteria findTemplateEventRulesCrit = (new Criteria(Column.getColumn("RULEDATA_ALIAS", "TEMPLATEID"), new Long(templateId), 0))
                        .and(new Criteria(Column.getColumn("RULEDATA_ALIAS", "MODULE"), module, 0));
                sql.setCriteria(findTemplateEventRulesCrit);
                DataObject ffDO = DataAccessUtil.getInstance().get(sql);
                rulesObject = new JSONObject();
                if (ffDO != null) {
                    // Every event type gets a key, even one with an empty array, in RULETYPEID
                    // order.
                    DataObject eventTypes = DBUtilities.getInstance().getRows("RuleEventTypes", (Criteria) null, "RULETYPEID", true, -1);
                    Iterator eventItr = eventTypes.getRows("RuleEventTypes");
                    while (eventItr.hasNext()) {
                        Row eventTypeRow = (Row) eventItr.next();
                        Long eventType = (Long) eventTypeRow.get("RULETYPEID");
                        String event = (String) eventTypeRow.get("RULETYPE");
                        Criteria ruleCriteria = new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULETYPEID"), eventType, 0);
                        Iterator rulesIterator = ffDO.getRows("RULEDATA_ALIAS", ruleCriteria);
                        JSONArray rulesArray = new JSONArray();
                        while (rulesIterator.hasNext()) {
                            Row ruleRow = (Row) rulesIterator.next();
                            Long ruleId = (Long) ruleRow.get("RULEID");
                            JSONObject ruleObject = getRuleDataForRuleID(ffDO, ruleId);
                            rulesArray.put(ruleObject);
                        }
                        rulesObject.put(event, rulesArray);
                    }
                    // Only a result built from a loaded DataObject is cached.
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
     * Joins RuleData with its field, event type, actions, action fields, criteria and values.
     * RuleFormField appears under three aliases, one each for trigger, action and criteria fields.
     */
    public SelectQueryImpl getRulesSelectQuery() {
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("RuleData", "RULEDATA_ALIAS"));
        try {
            String joinCol1 = "FIELDID";
            String joinCol11 = "FIELDID";
            Join join1 = new Join("RuleData", "RuleFormField", new String[]{joinCol1}, new String[]{joinCol11}, "RULEDATA_ALIAS", "RULEFORMFIELD_ALIAS", 1);
            sqi.addJoin(join1);
            //Join for event type.
            joinCol1 = "RULETYPEID";
            joinCol11 = "RULETYPEID";
            Join join2 = new Join("RuleData", "RuleEventTypes", new String[]{joinCol1}, new String[]{joinCol11}, "RULEDATA_ALIAS", "RULEEVENTTYPES_ALIAS", 1);
            sqi.addJoin(join2);
            //Join for rule actions.
            joinCol1 = "RULEID";
            joinCol11 = "RULEID";
            Join join3 = new Join("RuleData", "RuleActionsMap", new String[]{joinCol1}, new String[]{joinCol11}, "RULEDATA_ALIAS", "RULEACTIONSMAP_ALIAS", 1);
            sqi.addJoin(join3);
            //Join for rule actions' field form. 
            joinCol1 = "RULEACTIONID";
            joinCol11 = "RULEACTIONID";
            join3 = new Join("RuleActionsMap", "RuleActionFieldsMap", new String[]{joinCol1}, new String[]{joinCol11}, "RULEACTIONSMAP_ALIAS", "RULEACTIONFIELDSMAP_ALIAS", 1);
            sqi.addJoin(join3);
            joinCol1 = "FIELDID";
            joinCol11 = "FIELDID";
            join3 = new Join("RuleActionFieldsMap", "RuleFormField", new String[]{joinCol1}, new String[]{joinCol11}, "RULEACTIONFIELDSMAP_ALIAS", "RULEFORMFIELD_ACTION_ALIAS", 1);
            sqi.addJoin(join3);
            //Join for rule criterias
            joinCol1 = "RULEID";
            joinCol11 = "RULEID";
            Join join4 = new Join("RuleData", "RuleCriteriaMap", new String[]{joinCol1}, new String[]{joinCol11}, "RULEDATA_ALIAS", "RULECRITERIAMAP_ALIAS", 1);
            sqi.addJoin(join4);
            //Join for rule criterias' field values.
            joinCol1 = "RULECRITERIAID";
            joinCol11 = "RULECRITERIAID";
            join4 = new Join("RuleCriteriaMap", "RuleCriteriaFieldValues", new String[]{joinCol1}, new String[]{joinCol11}, "RULECRITERIAMAP_ALIAS", "RULECRITERIAFIELDVALUES_ALIAS", 1);
            sqi.addJoin(join4);
            joinCol1 = "FIELDID";
            joinCol11 = "FIELDID";
            join4 = new Join("RuleCriteriaMap", "RuleFormField", new String[]{joinCol1}, new String[]{joinCol11}, "RULECRITERIAMAP_ALIAS", "RULEFORMFIELD_CRITERIA_ALIAS", 1);
            sqi.addJoin(join4);

            //Join for rule actions type.
            joinCol1 = "RULEACTIONTYPEID";
            joinCol11 = "RULEACTIONTYPEID";
            join3 = new Join("RuleActionsMap", "RuleActionTypes", new String[]{joinCol1}, new String[]{joinCol11}, "RULEACTIONSMAP_ALIAS", "RULEACTIONTYPE_ALIAS", 1);
            sqi.addJoin(join3);
            Column ruleId = Column.getColumn("RULEDATA_ALIAS", "RULENAME");
            // The rows are sorted by rule name, then criteria ID, action ID, action field name and
            // value ID.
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

    /**
     * Turns a rule's actions into objects holding the action type name and its field names. After
     * an error, the actions built so far are returned.
     */
    public JSONArray getActionsOfRule(DataObject ruleListDO, Long ruleId) {
        JSONArray ruleActionArray = new JSONArray();
        try {
            Criteria findRuleActions = new Criteria(Column.getColumn("RULEACTIONSMAP_ALIAS", "RULEID"), ruleId, 0);
            Iterator ruleActions = ruleListDO.getRows("RULEACTIONSMAP_ALIAS", findRuleActions);
            while (ruleActions.hasNext()) {
                JSONObject actionData = new JSONObject();
                Row ruleActionRow = (Row) ruleActions.next();
                Long actionTypeId = (Long) ruleActionRow.get("RULEACTIONTYPEID");
                Long ruleActionId = (Long) ruleActionRow.get("RULEACTIONID");
                Criteria findFieldsCrit = new Criteria(Column.getColumn("RULEACTIONFIELDSMAP_ALIAS", "RULEACTIONID"), ruleActionId, 0);
                Iterator ruleActionFields = ruleListDO.getRows("RULEACTIONFIELDSMAP_ALIAS", findFieldsCrit);
                JSONArray fieldsObject = new JSONArray();
                while (ruleActionFields.hasNext()) {
                    JSONObject fieldObject = new JSONObject();
                    Row actionDataRow = (Row) ruleActionFields.next();
                    Long fieldFormId = (Long) actionDataRow.get("FIELDID");
                    Criteria findFieldDetails = new Criteria(Column.getColumn("RULEFORMFIELD_ACTION_ALIAS", "FIELDID"), fieldFormId, 0);
                    Row actionFieldFormRow = ruleListDO.getRow("RULEFORMFIELD_ACTION_ALIAS", findFieldDetails);
                    String fieldName = (String) actionFieldFormRow.get("FIELDNAME");
                    fieldsObject.put(fieldName);
                }
                Criteria findActionTypeCrit = new Criteria(Column.getColumn("RULEACTIONTYPE_ALIAS", "RULEACTIONTYPEID"), actionTypeId, 0);
                Row actionTypeRow = ruleListDO.getRow("RULEACTIONTYPE_ALIAS", findActionTypeCrit);
                String actionType = (String) actionTypeRow.get("ACTIONNAME");
                actionData.put("ACTIONTYPE", actionType);
                actionData.put("FIELDS", fieldsObject);
                ruleActionArray.put(actionData);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting actions array of rule  Id :: {0}", ruleId);
        }
        return ruleActionArray;
    }

    /**
     * FIELDID in the output holds the field name, not the numeric ID, matching what saveRuleData
     * reads back.
     */
    public JSONArray getCriteriasOfRule(DataObject ruleListDO, Long ruleId) {
        JSONArray ruleCriteriasArray = new JSONArray();
        try {
            Criteria findRuleCriterias = new Criteria(Column.getColumn("RULECRITERIAMAP_ALIAS", "RULEID"), ruleId, 0);
            Iterator ruleCriterias = ruleListDO.getRows("RULECRITERIAMAP_ALIAS", findRuleCriterias);
            while (ruleCriterias.hasNext()) {
                JSONObject criteriaObj = new JSONObject();
                Row ruleCriteriaRow = (Row) ruleCriterias.next();
                String condition = (String) ruleCriteriaRow.get("CONDITION_STRING");
                String operator = (String) ruleCriteriaRow.get("OPERATOR_STRING");
                Long fieldFormId = (Long) ruleCriteriaRow.get("FIELDID");
                Criteria findFieldDetails = new Criteria(Column.getColumn("RULEFORMFIELD_CRITERIA_ALIAS", "FIELDID"), fieldFormId, 0);
                Row criteriaFieldFormRow = ruleListDO.getRow("RULEFORMFIELD_CRITERIA_ALIAS", findFieldDetails);
                String fieldName = (String) criteriaFieldFormRow.get("FIELDNAME");
                Long ruleCriteriaRowId = (Long) ruleCriteriaRow.get("RULECRITERIAID");
                Criteria criteriaFieldValuesCrit = new Criteria(Column.getColumn("RULECRITERIAFIELDVALUES_ALIAS", "RULECRITERIAID"), ruleCriteriaRowId, 0);
                Iterator criteriaFieldValues = ruleListDO.getRows("RULECRITERIAFIELDVALUES_ALIAS", criteriaFieldValuesCrit);
                JSONArray fieldValuesArray = new JSONArray();

                while (criteriaFieldValues.hasNext()) {
                    Row criteriaFieldValuesRow = (Row) criteriaFieldValues.next();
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

    /**
     * Builds a rule's JSON. CRITERIAS and ACTIONS are arrays here, while saveRuleData expects them
     * as text, and actions carry type names instead of IDs. JSCODE appears only when it is
     * non-empty, and FIELDID and LISTENER only for a triggered rule.
     */
    public JSONObject getRuleDataForRuleID(DataObject ruleListDO, Long ruleId) {
        JSONObject ruleJson = new JSONObject();
        try {
            Criteria findRule = new Criteria(Column.getColumn("RULEDATA_ALIAS", "RULEID"), ruleId, 0);
            Row ruleDataRow = ruleListDO.getRow("RULEDATA_ALIAS", findRule);
            String ruleName = (String) ruleDataRow.get("RULENAME");
            String userType = (String) ruleDataRow.get("USERTYPE");
            Boolean isEnabled = (Boolean) ruleDataRow.get("ISENABLED");
            String operationType = (String) ruleDataRow.get("FORMTYPE");
            Long eventType = (Long) ruleDataRow.get("RULETYPEID");
            Criteria findeventTypeCrit = new Criteria(Column.getColumn("RULEEVENTTYPES_ALIAS", "RULETYPEID"), eventType, 0);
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
            if (scriptCode != null && !scriptCode.equals("")) {
                ruleJson.put("JSCODE", scriptCode);
            }
            Long fieldId = (Long) ruleDataRow.get("FIELDID");
            String fieldName = null;
            String listener = null;
            if (fieldId != null) {
                Criteria fieldCrit = new Criteria(Column.getColumn("RULEFORMFIELD_ALIAS", "FIELDID"), fieldId, 0);
                Row fieldFormRow = ruleListDO.getRow("RULEFORMFIELD_ALIAS", fieldCrit);
                fieldName = (String) fieldFormRow.get("FIELDNAME");
                listener = (String) fieldFormRow.get("LISTENER");
                ruleJson.put("FIELDID", fieldName);
                ruleJson.put("LISTENER", listener);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting rule data of rule Id :: ", ruleId);
        }
        return ruleJson;
    }

    /**
     * Wraps one event's rules under "rules". An unknown event type leads to the catch, and an
     * empty object is returned.
     */
    public JSONObject getTemplateEventRulesJson(Long templateId, String module, String eventType) {
        JSONArray templateEventRules = new JSONArray();
        JSONObject templateEventRulesObject = new JSONObject();
        try {
            JSONObject rulesObject = getRulesObject(module, templateId.toString());
            JSONArray rulesArray = rulesObject.getJSONArray(eventType);
            templateEventRulesObject.put("rules", rulesArray);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting rules for list view for template Id ::{0} of module :: {1} and event type ::{2}", new Object[]{templateId, module, eventType});
            e.printStackTrace();
        }
        return templateEventRulesObject;
    }

    /**
     * Keeps enabled rules for this user type or "all_users", and this operation or "all". A rule
     * marked all_users and all shows for every form. Every event key stays, even when empty.
     */
    public JSONObject getTemplateRules(Long templateId, String module, String userType, String operationType) {
        JSONObject templateRules = new JSONObject();
        JSONArray addFormRules = new JSONArray();
        JSONArray editFormRules = new JSONArray();
        JSONArray listViewRules = new JSONArray();
        try {
            JSONObject rulesObject = getRulesObject(module, templateId.toString());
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
                    if (isEnabled && (user.equals(userType) || user.equals("all_users")) && (operation.equals(operationType) || operation.equals("all"))) {
                        eventRulesArray.put(ruleJson);
                    }
                }
                templateRules.put(event, eventRulesArray);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting rules for excution  for template Id ::{0} of module :: {1} for user :: {2} and form :: {3}", new Object[]{templateId, module, userType, operationType});
            e.printStackTrace();
        }
        return templateRules;
    }

    /**
     * Returns the first event that has rules, or else the first event key. "First" follows the
     * JSON object's key iteration, and null means no events.
     */
    public String getValidEventType(Long templateId, String module) {
        String event = null;
        try {
            JSONObject rulesObject = getRulesObject(module, templateId.toString());
            Iterator<String> eventTypeItr = rulesObject.keys();
            while (eventTypeItr.hasNext()) {
                String eventType = eventTypeItr.next();
                JSONArray rulesArray = rulesObject.getJSONArray(eventType);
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
     * Sets every rule in the DataObject to the status and writes them with one update. Returns the
     * rule names as list text, such as "[R1, R2]".
     */
    public String updateRuleStatus(DataObject rulesDO, boolean status) {
        ArrayList rules = new ArrayList();
        try {
            Iterator templatesRules = rulesDO.getRows("RuleData");
            while (templatesRules.hasNext()) {
                Row templateRuleRow = (Row) templatesRules.next();
                rules.add((String) templateRuleRow.get("RULENAME"));
                templateRuleRow.set("ISENABLED", Boolean.valueOf(status));
                rulesDO.updateRow(templateRuleRow);
            }
            ResourcesUtil.getInstance().getPersistenceRemote().update(rulesDO);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in updating rules status enable/disable");
            e.printStackTrace();
        }
        return rules.toString();
    }

    public void changeRulesStatusOfTemplate(Long templateId, String module, boolean status) {
        try {
            // Selects every rule of the template in this module.
            Criteria findTemplateRulesCrit = (new Criteria(Column.getColumn("RuleData", "TEMPLATEID"), templateId, 0)).and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, 0));
            DataObject templateRulesDO = DBUtilities.getInstance().getRows("RuleData", findTemplateRulesCrit);
            updateRuleStatus(templateRulesDO, status);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in updating rules status enable/disable  for template Id ::{0} of module :: {1}", new Object[]{templateId, module});
            e.printStackTrace();
        } 
    }

    public void changeStatusRulesArray(String[] ruleIds,boolean status){
        try {
        	// The template and module come from the first ID, and one audit entry covers all the
        	// IDs under that template. An empty array does nothing.
        	if(ruleIds.length > 0){
	            Criteria ruleCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), ruleIds[0], 0);
	            Long templateId = (Long)DBUtilities.getInstance().getResultObject("RuleData", ruleCrit, "TEMPLATEID");
	            String module  = (String)DBUtilities.getInstance().getResultObject("RuleData", ruleCrit, "MODULE");
	            Criteria ruleDataCrit = new Criteria(Column.getColumn("RuleData", "RULEID"),ruleIds, 8);
	            DataObject rulesDO = DBUtilities.getInstance().getRows("RuleData", ruleDataCrit);
	            String rules = updateRuleStatus(rulesDO,status );
	            String msg = "";
	            if(!status){
	            	msg = "Following rule(s) successfully disabled \n";
	        	}
	        	else{
	        		msg = "Following rule(s) successfully enabled \n";
	        	}
	            
	            msg +="Rules : "+rules ;
	            
	            ServiceDeskUtil.getInstance();
	            ServiceDeskUtil.getInstance();
	            populateFieldFormRuleSystemLog(module, templateId, msg, 2, 2, null, null);
        	}
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in updating rules status enable/disable  for rule Ids  ::{0} and status :: {1}", new Object[]{ruleIds.toString(),status});
            e.printStackTrace();
        }
    }

    /**
     * Replaces one rule's script. A missing rule or any error returns false.
     */
    public boolean updateRuleScript(Long ruleId, String jsCode)
    {
        Boolean result = true;
        try {
            Criteria findRuleCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), new Long(ruleId), 0);
            DataObject ruleDataDO = DBUtilities.getInstance().getRows("RuleData", findRuleCrit);
            Row ruleRow = ruleDataDO.getRow("RuleData");
            String ruleName = (String) ruleRow.get("RULENAME");
            Long templateId = (Long)ruleRow.get("TEMPLATEID");
            String module = (String)ruleRow.get("MODULE");
            ruleRow.set("JSCODE", jsCode);
            ruleDataDO.updateRow(ruleRow);

            ResourcesUtil.getInstance().getPersistenceRemote().update(ruleDataDO);
            ServiceDeskUtil.getInstance();
            ServiceDeskUtil.getInstance();
            populateFieldFormRuleSystemLog(module, templateId, "Rule script is updated", 2, 2, null, ruleName);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in updating script of rule Id ::", ruleId);
            result = false;
        }
        return result;

    }

    /**
     * Describes the rule editor for INCIDENT and SERVICE: selectable criteria, and action choices
     * in RULEACTIONTYPEID order with localized titles. Other modules get an empty object.
     */
    public JSONObject getRuleDetailsJSON(String module, Long templateId)
    {
    	JSONObject ruleDetailsJSON = new JSONObject();
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);

            if(module.equals("INCIDENT") || module.equals("SERVICE")){

                JSONObject conditionData = new JSONObject();

                JSONObject conditionOperatorObj = new JSONObject();
                JSONObject conditionCriteriaObj = new JSONObject();

                conditionOperatorObj.put("isSelectable", true);

                conditionCriteriaObj.put("isSelectable", true);

                conditionData.put("operator", conditionOperatorObj);
                conditionData.put("criteria", conditionCriteriaObj);
                ruleDetailsJSON.put("conditionData", conditionData);

                JSONArray actionColumnData = new JSONArray();

                DataObject actionRowDO =  DBUtilities.getInstance().getRows("RuleActionTypes", null, "RULEACTIONTYPEID", true, -1);
                Iterator actionTypesRow = actionRowDO.getRows("RuleActionTypes");

                Map<String, String> actionTypeMap =  new HashMap<String, String>();
                actionTypeMap.put("enable_action", bnd.getString("sdp.requests.fieldFormRules.actions.enable_action"));
                actionTypeMap.put("disable_action", bnd.getString("sdp.requests.fieldFormRules.actions.disable_action"));
                actionTypeMap.put("show_action", bnd.getString("sdp.requests.fieldFormRules.actions.show_action"));
                actionTypeMap.put("hide_action", bnd.getString("sdp.requests.fieldFormRules.actions.hide_action"));
                actionTypeMap.put("mandate_action", bnd.getString("sdp.requests.fieldFormRules.actions.mandate_action"));
                actionTypeMap.put("non_mandate_action", bnd.getString("sdp.requests.fieldFormRules.actions.non_mandate_action"));
                actionTypeMap.put("execute_script_action", bnd.getString("sdp.requests.fieldFormRules.actions.execute_script_action"));

                while(actionTypesRow.hasNext()){
                    Row actionTypeRow =  (Row) actionTypesRow.next();
                    Long actionId = (Long) actionTypeRow.get("RULEACTIONTYPEID");
                    String actionType = (String) actionTypeRow.get("ACTIONNAME");

                    JSONObject actionObj = new JSONObject();
                    
                    actionObj.put("VALUE", actionId.toString());
                    // An action name missing from the map gives a null title, and org.json drops a
                    // key put with null.
                    actionObj.put("TITLE", actionTypeMap.get(actionType));
                    
                    if(actionType.equals("execute_script_action")){
                        actionObj.put("TYPE", "script");
                    }
                    else{
                        actionObj.put("TYPE", "multiselect");
                    }

                    actionColumnData.put(actionObj);
                }
                JSONObject actionData = new JSONObject();

                JSONObject actionOperatorObj = new JSONObject();
                JSONObject actionCriteriaObj = new JSONObject();

                actionOperatorObj.put("isSelectable", false);

                actionCriteriaObj.put("isSelectable", false);

                JSONObject actionDataList = new JSONObject().put("dataList", actionColumnData);
                actionData.put("columnData", actionDataList);
                actionData.put("operator", actionOperatorObj);
                actionData.put("criteria", actionCriteriaObj);

                ruleDetailsJSON.put("actionData", actionData);

                Criteria templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
                if(module.equals("INCIDENT") || module.equals("SERVICE")){
                    Boolean showToRequester = (Boolean)DBUtilities.getInstance().getResultObject("RequestTemplate_List", templateCrit, "SHOWTOREQUESTER");
                    ruleDetailsJSON.put("showToRequester", showToRequester);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting rules creation details  for template Id ::{0} of module :: {1}", new Object[]{templateId, module});
            e.printStackTrace();
        }
        return ruleDetailsJSON;

    }

    /**
     * Maps FieldDetail names to the view IDs used in rules. Other modules get an empty map, and
     * unmapped names stay as they are.
     */
    public Map<String, String> getFieldMapForModule(String module){
    	Map<String, String> fieldMap = new HashMap<String, String>();
    	if(module.equals("INCIDENT") || module.equals("SERVICE")){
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
    	}
    	return fieldMap;
    }

    /**
     * Maps field types to rule editor input types. Types not listed pass through unchanged.
     */
    public Map<String, String> getFieldTypeMap(){

        Map<String, String> fieldType = new HashMap<String, String>();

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
        
        fieldType.put("Single Line", "text");
        fieldType.put("Multi Line", "text");
        fieldType.put("Description", "text");
        fieldType.put("Subject", "text");
        fieldType.put("reason", "text");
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

        return fieldType;
    }

    /**
     * Builds the rule editor's field data for a template: fields keyed by view ID, a reverse
     * name-to-ID map, the service resources and the tasks. Any failure returns what was built so
     * far.
     */
    public JSONObject getFieldJSON(String module, Long templateId, HttpServletRequest request)
    {
    	JSONObject resultFieldObject = new JSONObject();
    	JSONObject fieldObject = new JSONObject();
		JSONObject reversefieldObject =  new JSONObject();
		JSONObject catResJson = new JSONObject();
		JSONObject tasksJson = new JSONObject();
    	Map<String, String> fieldType = getFieldTypeMap();

    	Map<String, String> fieldMap = getFieldMapForModule(module);

        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);
            ArrayList fieldDetails = null;
            if(module.equals("INCIDENT") || module.equals("SERVICE")){

                if(module.equals("INCIDENT")){
                    // Both modules use the technician field list in edit mode without a work
                    // order.
                    fieldDetails =  WOTemplateUtil.getInstance().getWorkOrderFieldDetails(request, templateId, "Technician", null, "edit", null, false, false);
                }
                else{
                    fieldDetails =  ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(null, templateId, "Technician", null, "edit", null, false, false);
                    catResJson = ServiceCatalogUtil.getInstance().getServiceResources(new Long(templateId));
                }

                DataObject templateTaskDO = TemplateTaskUtils.getInstance().getTemplateTasks(templateId.toString());
                if (templateTaskDO.containsTable("TaskTemplateDetails")) {
                    Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
                    while (iter.hasNext()) {
                        Row taskRow = (Row) iter.next();
                        Long taskId = (Long) taskRow.get("TEMPLATEID");
                        String taskTitle = (String) taskRow.get("TITLE");
                        tasksJson.put(taskId.toString(), taskTitle);
                    }
                }

                JSONObject CSI = WorkOrderUtil.getInstance().getCSIModel();
                JSONObject subCategoryJSON = new JSONObject();
                JSONObject itemAllowedValues = new JSONObject();
                JSONObject SubCategoryJSONOld = new JSONObject();
                JSONObject ItemAllowedValuesOld = new JSONObject();
                Iterator<String> keys = CSI.keys();
                
                while (keys.hasNext()) {
                  //category loop
                    String categorykey = keys.next();
                 
                    // Each category is an array with the name at index 0 and an object of
                    // subcategories at index 1. Items sit one level further down in the same
                    // shape.
                    JSONArray category = CSI.getJSONArray(categorykey);
                    JSONObject serviceObject = category.getJSONObject(1);
                    String categoryVal = category.getString(0);
                    Iterator<String> servicekeys = serviceObject.keys();
                    while (servicekeys.hasNext()) {
                       //service loop
                        String servicekey = servicekeys.next();
                        JSONArray service = serviceObject.getJSONArray(servicekey);
                        String serviceVal = service.getString(0);
                        SubCategoryJSONOld.put(servicekey, serviceVal);
                        // Labels include the parent: subcategory "Laptop>>Hardware", item
                        // "Mouse>>Laptop>>Hardware". The OLD maps keep the bare names.
                        serviceVal = serviceVal + ">>" + categoryVal;

                        subCategoryJSON.put(servicekey, serviceVal);
                        
                        JSONObject itemObject = service.getJSONObject(1);
                        Iterator<String> itemkeys = itemObject.keys();
                        
                        while(itemkeys.hasNext()){
                        	//item loop
                            String itemkey = itemkeys.next();
                            JSONArray item = itemObject.getJSONArray(itemkey);
                            String itemVal = item.getString(0);
                            ItemAllowedValuesOld.put(itemkey, itemVal);
                            itemVal = itemVal + ">>" + serviceVal;
                            itemAllowedValues.put(itemkey, itemVal);
                        }
                    }

                }

                Iterator fdIter = fieldDetails.iterator();
                while(fdIter.hasNext()){

                    JSONObject fieldJSON = new JSONObject();
                    JSONObject allowedValuesObj = new JSONObject();
                    JSONObject reversefieldJSON =  new JSONObject();
                    JSONObject reverseAllowedValues = new JSONObject();
                    FieldDetail fd = (FieldDetail) fdIter.next();
                    Boolean isUDF = fd.getIsUDF();
                    String title = (String)fd.getDisplayName();

                    String viewId = (String) fd.getName();
                    if (fieldMap.containsKey(viewId)) {
                        viewId = fieldMap.get(viewId);
                    }
                    
                    String fieldtype;
                    if(isUDF){
                        fieldtype = fd.getType();
                    }
                    else{
                        fieldtype = fd.getMajorType();
                        if(fieldtype == null){
                        	fieldtype = fd.getType();
                        }
                    }
                    if(fieldType.containsKey(fieldtype)){
                        fieldtype = fieldType.get(fieldtype);
                    }
                    
                    if(!isUDF){
                        title = bnd.getString(title);
                    }
                    /**
                     * Done populating the required properties for each field
                     */
                    /**
                     * Populate all allowed values if there is any for that particular field
                     */
                    if(fd.getAllowedValues() != null && fd.getAllowedValues().size() > 0){
                        Iterator iter = fd.getAllowedValues().iterator();
                        while(iter.hasNext()){
                            String key,val;

                            // UDF allowed values are plain strings; the others are CommonListForm
                            if(isUDF){
                                // UDF choices are plain strings used as both key and value; other
                                // choices are CommonListForm entries.
                                key=val=iter.next().toString();
                            }
                            else{
                                CommonListForm f = (CommonListForm) iter.next();
                                key = f.getId();
                                val = f.getName();
                            }

                            allowedValuesObj.put(key, val);
                            reverseAllowedValues.put(val, key);
                        }
               
		                // GROUP and SITE keep at most five choices, rebuilt from the reverse map.
		                // Duplicate names have already collapsed there.
		                if(viewId.equals("GROUP") || viewId.equals("SITE")){
		                    allowedValuesObj = new JSONObject();
		                    Iterator<String> allowedKeys = reverseAllowedValues.keys();
					        for(int i=0;allowedKeys.hasNext() && i<5 ;i++)
					        {
						        String value = allowedKeys.next();
						        allowedValuesObj.put(reverseAllowedValues.getString(value),value);
					        }
		                }	
		            }
                    // Subcategory and item use the labels built above. The reverse choices are
                    // kept for fields other than GROUP and TECHNICIAN.
                    if(viewId.equals("SUBCATEGORY")){
                        allowedValuesObj = subCategoryJSON;
                        fieldJSON.put("ALLOWEDVALUESOLD", SubCategoryJSONOld);
                    }
                    else if(viewId.equals("ITEM")){
                        allowedValuesObj = itemAllowedValues;
                        fieldJSON.put("ALLOWEDVALUESOLD", ItemAllowedValuesOld);
                    }
                    else if(!viewId.equals("GROUP") && !viewId.equals("TECHNICIAN")){
                        reversefieldJSON.put("AllowedValues",reverseAllowedValues);
                    }
                    


                    reversefieldJSON.put("TITLE", title);
                    reversefieldJSON.put("TYPE",fieldtype);

                    fieldJSON.put("AllowedValues",allowedValuesObj);

                    ArrayList fieldsList = new ArrayList();
                    fieldsList.add("REQUESTERDETAILS");
                    fieldsList.add("ATTACHMENT");
                    fieldsList.add("APPROVERS");
                    fieldsList.add("EDITORID");
                    fieldsList.add("EMAILCC");
                    fieldsList.add("COMPLETEDDATE");
                    fieldsList.add("RESOLVEDDATE");
                    fieldsList.add("RESPONDEDDATE");
                    fieldsList.add("FR_DUETIME");
                    Collections.sort(fieldsList);
                    // Unplaced fields and the listed view IDs are left out of both maps.
                    if(fd.getPosition() != -1 && !fieldsList.contains(viewId)){

                        ArrayList systemFields = new ArrayList();
                        systemFields.add("STATUS");
                        systemFields.add("GROUP");
                        systemFields.add("SITE");
                        if((fieldtype.equals("select") || fieldtype.equals("multiselect")) && !systemFields.contains(viewId)){

                            // The "not specified" choice is added after the object was put in
                            // fieldJSON. It still appears there, because it is the same object.
                            allowedValuesObj.put("0", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"));
                        }

                        fieldJSON.put("TITLE", title);
                        fieldJSON.put("IsUDF", isUDF);
                        fieldJSON.put("TYPE", fieldtype);
                        fieldObject.put(viewId, fieldJSON);
                        reversefieldObject.put(viewId, reversefieldJSON);
                    }
                }
                resultFieldObject.put("FIELDOBJECT", fieldObject);
                resultFieldObject.put("REVFIELDOBJECT", reversefieldObject);
                resultFieldObject.put("RESOURCESOBJECT", catResJson);
                resultFieldObject.put("TASKSOBJECT", tasksJson);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting fields JSON  for template Id ::{0} of module :: {1}", new Object[]{templateId, module});
            e.printStackTrace();
        }
        return resultFieldObject;
    }

    /**
     * Lists the templates that can receive copied rules. Service templates are grouped by active
     * service and incident templates form one group. The current template and template ID 5 are
     * left out.
     */
    public JSONArray getAllTemplatesOfModule(String module, String templateid) {
    	JSONArray templates = new JSONArray();
    	try{
    		if(module.equals("SERVICE") || module.equals("INCIDENT")){
    			
    			boolean isCatalog = false;
    			
    			if(module.equals("SERVICE")){
    				isCatalog = true;
    			}
    			
    			Criteria templateCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), isCatalog, 0);
                DataObject requestTemplateListDO = DBUtilities.getInstance().getRows("RequestTemplate_List", templateCriteria);
                
                Iterator ruleFieldTemplates=requestTemplateListDO.getRows("RequestTemplate_List");
                Long tempId= Long.parseLong(templateid);
                
				if(isCatalog)
				{
					DataObject dob = ServiceCatalogUtil.getInstance().getActiveServicesDO();
		            Iterator rowIter = dob.getRows("ServiceDefinition");
		            
		            while(rowIter.hasNext()){
		                Row serviceRow = (Row) rowIter.next();
		                Long serviceId = (Long) serviceRow.get("SERVICEID");
	    				String serviceName = (String) serviceRow.get("NAME");
	    				JSONArray serviceTemplates = new JSONArray();
	    				Criteria serviceCategoryCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceId, 0);
	    				// Catalog templates whose parent service is not active are not listed.
	    				Iterator templateRowItr = requestTemplateListDO.getRows("RequestTemplate_List", serviceCategoryCrit);
	    				while(templateRowItr.hasNext()) {
	    					Row templateRow = (Row) templateRowItr.next();
	    					Long templateId = (Long) templateRow.get("TEMPLATEID");
	        				String templateName = (String) templateRow.get("TEMPLATENAME");
	        				if(!templateId.equals(tempId) && !templateId.equals(Long.valueOf(5))){
	            				serviceTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE", templateName));
	            			}
	        			}
	    				JSONObject serviceCategory = new JSONObject();
	    				serviceCategory.put("CATEGORY", serviceName);
	    				serviceCategory.put("TEMPLATES", serviceTemplates);
	    				templates.put(serviceCategory);
		            }
				}
				else
				{
					JSONArray incidentTemplates = new JSONArray();

					while(ruleFieldTemplates.hasNext()){
						Row templateRow = (Row) ruleFieldTemplates.next();
						Long templateId = (Long) templateRow.get("TEMPLATEID");
						String templateName = (String) templateRow.get("TEMPLATENAME");
						if(!templateId.equals(tempId) && !templateId.equals(Long.valueOf(5))){
							incidentTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE", templateName));
						}
					}
					
					JSONObject templatesCategory = new JSONObject();
					templatesCategory.put("CATEGORY", "Incident Templates");
					templatesCategory.put("TEMPLATES", incidentTemplates);
					templates.put(templatesCategory);
				}
				
    		}
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting templates list  for  module :: ", module);
            e.printStackTrace();
        }
        return templates;
    }

    /**
     * Returns the module label, template name and comment for audit entries. Other modules keep
     * their name, with an empty template name and comment. On failure, the object lacks the keys
     * it did not reach.
     */
    public JSONObject getSubModuleDetails(String module, Long templateId) {
        JSONObject templateDetails = new JSONObject();
        try {
            String templateName = "";
            String templateComment = "";
            if (module.equals("INCIDENT")) {
                module = "Request Template";
                Criteria moduleCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0).and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(false), 0));
                Row templateRow = DBUtilities.getInstance().getTheFirstRow("RequestTemplate_List", moduleCriteria);
                templateName = (String) templateRow.get("TEMPLATENAME");
                templateComment = (String) templateRow.get("COMMENTS");
            } else if (module.equals("SERVICE")) {
                module = "Service Template";
                Criteria moduleCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0).and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(true), 0));
                Row templateRow = DBUtilities.getInstance().getTheFirstRow("RequestTemplate_List", moduleCriteria);
                templateName = (String) templateRow.get("TEMPLATENAME");
                templateComment = (String) templateRow.get("COMMENTS");
            }
            templateDetails.put("module", module);
            templateDetails.put("templateName", templateName);
            templateDetails.put("templateComment", templateComment);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting sub module details  for template Id ::{0} of module :: {1}", new Object[]{templateId, module});
            e.printStackTrace();
        }
        return templateDetails;
    }

    /**
     * A name already used in WorkOrder_Fields is unavailable. A common UDF must also be free in
     * the service catalog, checked with "0".
     */
    public boolean checkIncidentUDFNameAvailability(String udfName, Boolean isCommon, Boolean isAdd) throws Exception {
        if (checkIncidentUDFNameMatches(udfName, "WorkOrder_Fields", false, isAdd)) {
            return false;

        }
        if (isCommon) {
            return ServiceCatalogUtil.getInstance().checkUDFNameAvalability(udfName, "0", true);
        }
        return true;
    }

    /**
     * When adding, only the first matching row is compared with the name, ignoring case. isCommon
     * limits the match to common UDFs.
     */
    public boolean checkIncidentUDFNameMatches(String udfName, String tableName, Boolean isCommon, Boolean isAdd) throws Exception {
        Criteria namePresent = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), udfName, 0, Boolean.FALSE.booleanValue());
        if (isCommon) {
            namePresent = namePresent.and(new Criteria(Column.getColumn("ColumnAliases", "IS_COMMON"), Boolean.valueOf(true), 0));
        }
        DataObject udfDO = HdServiceDeskUtil.getInstance().getUDFDO(tableName);
        Row udfRow = udfDO.getRow("ColumnAliases", namePresent);
        logger.log(Level.FINE, "ColumnAliases udfRow " + udfRow);
        if (isAdd) {
            if (udfRow != null && udfRow.get("ALIASNAME").toString().equalsIgnoreCase(udfName)) {
                return true;
            }

        } else {
            // When editing, the UDF's own row matches, so only more than one match is a clash
            Iterator udfRowIterator = udfDO.getRows("ColumnAliases", namePresent);
            int size = 0;
            while (udfRowIterator.hasNext()) {
                size++;
                udfRowIterator.next();
            }
            if (size > 1) {
                return true;
            }
        }
        return false;
    }
}
