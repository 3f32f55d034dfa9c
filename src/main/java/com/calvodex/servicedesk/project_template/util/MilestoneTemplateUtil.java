/*
 * Manages milestone templates, the reusable milestone rows that belong to a project template. It
 * adds, views, updates and deletes them from request parameters, and copies them to and from real
 * project milestones. Request handlers reach the work through commonExecute, which dispatches on
 * the submitaction parameter. Each handler checks permission and fills a MilestoneTemplateForm
 * through the two field maps. It then hands the form to a private ...ToDB method, which validates
 * it with checkMandatoryValues before writing. messageUtil is static state set only inside
 * getInstance, so getInstance must run before any instance method uses it.
 */
package com.calvodex.servicedesk.project_template.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TemplateTaskProjectUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project_template.form.MilestoneTemplateForm;
import com.calvodex.servicedesk.project_template.form.ProjectTemplateForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MilestoneTemplateUtil {
	
	/**
	 * Assigned only when getInstance first creates the singleton; every handler and validator
	 * dereferences it, so it must be set before they run.
	 */
	private static MessageUtil messageUtil = null;
	private static MilestoneTemplateUtil milestoneTemplateUtil = null;
	private static Logger logger = Logger.getLogger(MilestoneTemplateUtil.class.getName());
	
	/**
	 * Lazily creates the one shared instance and fetches the message helper on the first call;
	 * synchronized so two first callers cannot create two instances or race on messageUtil.
	 */
	public static synchronized MilestoneTemplateUtil getInstance() throws Exception {
		if (milestoneTemplateUtil == null) {
			milestoneTemplateUtil = new MilestoneTemplateUtil();
			messageUtil = MessageUtil.getInstance();
		}
		return milestoneTemplateUtil;
	}

	/**
	 * Maps request parameter names to form property names, in insertion order. Each call builds a
	 * new map, so updateMilestoneTemplate can remove an entry from its copy without affecting
	 * other callers.
	 */
	public Map getMilestoneTemplatehtmlTOJForm() throws Exception {
		Map htmlTOJForm = new LinkedHashMap();
		
		htmlTOJForm.put("id", "MilestoneTemplateID");
		htmlTOJForm.put("project_template", "ProjectTemplateID");
		htmlTOJForm.put("title" , "Title");
		htmlTOJForm.put("description", "Description");
		htmlTOJForm.put("status", "StatusID");
		htmlTOJForm.put("priority", "PriorityID");
		htmlTOJForm.put("estimated_hours",  "EstimatedHours");
		htmlTOJForm.put("comments", "Comments");
		htmlTOJForm.put("created_by" , "CreatedBy");
		htmlTOJForm.put("milestone_index" , "MilestoneIndex");
		htmlTOJForm.put("created_time", "Createdtime");
		return htmlTOJForm;
	}

	/**
	 * Maps MilestoneTemplate column keys, written table:COLUMN, to the same form property names as
	 * the request map; SDFormUtil uses this map to convert a DataObject to a form and back. The
	 * uvhFKList and uvhPKColumn entries are not column mappings: they hold an empty string array
	 * and the MILESTONETEMPLATEID column key.
	 */
	public Hashtable getMilestoneTemplateDBTOJForm() throws Exception {
		Hashtable dbToJForm = new Hashtable();
		dbToJForm.put("MilestoneTemplate:MILESTONETEMPLATEID", "MilestoneTemplateID");
		dbToJForm.put("MilestoneTemplate:PROJECTTEMPLATEID", "ProjectTemplateID");
		dbToJForm.put("MilestoneTemplate:TITLE", "Title");
		dbToJForm.put("MilestoneTemplate:DESCRIPTION", "Description");
		dbToJForm.put("MilestoneTemplate:STATUSID", "StatusID");
		dbToJForm.put("MilestoneTemplate:PRIORITYID", "PriorityID");
		dbToJForm.put("MilestoneTemplate:ESTIMATEDHOURS", "EstimatedHours");
		dbToJForm.put("MilestoneTemplate:COMMENTS", "Comments");
		dbToJForm.put("MilestoneTemplate:CREATEDBY", "CreatedBy");
		dbToJForm.put("MilestoneTemplate:MILESTONETEMPLATEINDEX", "MilestoneIndex");
		dbToJForm.put("MilestoneTemplate:CREATEDTIME", "Createdtime");
		dbToJForm.put("uvhFKList", new String[]{});
		dbToJForm.put("uvhPKColumn", "MilestoneTemplate:MILESTONETEMPLATEID");
		return dbToJForm;
	}

	/**
	 * Load milestone template form using milestone form
	 * @param milestone
	 * @return {MilestoneTemplateForm} 
	 * @throws Exception
	 */
	
	private MilestoneTemplateForm loadMilestoneTemplateForm(MileStoneForm milestone , Long projectTemplateId) throws Exception {
		// Status is not copied from the milestone but always set to the Open project status, and
		// neither the milestone index nor any ID is carried over.
		MilestoneTemplateForm milestoneTemplateForm = new MilestoneTemplateForm();
		milestoneTemplateForm.setStatusID(ProjectConfigUtil.getInstance().getProjectStatusID("Open"));
		milestoneTemplateForm.setEstimatedHours(milestone.getEstimatedhours());
		milestoneTemplateForm.setDescription(milestone.getDescription());
		milestoneTemplateForm.setTitle(milestone.getTitle());
		milestoneTemplateForm.setPriorityID(milestone.getPriorityid());
		milestoneTemplateForm.setProjectTemplateID(projectTemplateId);
		return milestoneTemplateForm;
	}
	
	/**
	 * Load milestone  form using milestone template form
	 * @param milestone
	 * @return {MileStoneForm} 
	 * @throws Exception
	 */
	private MileStoneForm loadMilestoneForm(MilestoneTemplateForm milestone , Long projectid) throws Exception {
		// Reverse copy into a milestone for projectid, marked as coming from a template;
		// getMilestoneIndex().intValue() throws NullPointerException when the template has no
		// stored index.
		MileStoneForm milestoneForm = new MileStoneForm();
		milestoneForm.setStatusid(milestone.getStatusID());
		milestoneForm.setEstimatedhours(milestone.getEstimatedHours()) ;
		milestoneForm.setDescription(milestone.getDescription());
		milestoneForm.setTitle(milestone.getTitle());
		milestoneForm.setPriorityid(milestone.getPriorityID());
		milestoneForm.setProjectid(projectid);
		milestoneForm.setMilestoneindex(milestone.getMilestoneIndex().intValue());
		milestoneForm.setIsFromTemplate(true);
		return milestoneForm;
	}
    /**
     * Common execute method for the Milestone Template
     * @param request
     * @throws Exception
     */
	
	public void commonExecute(SDRequestWrapper request) throws Exception {
		// A missing or unknown submitaction matches no branch, so nothing is done and no message
		// is added.
		String submit = request.getParameter("submitaction");
		if ("AddMilestoneTemplate".equals(submit))
			addMilestoneTemplate(request);
		else if("UpdateMilestoneTemplate".equals(submit))
			updateMilestoneTemplate(request);
		else if("DeleteMilestoneTemplate".equals(submit))
			deleteMilestoneTemplate(request);
		else if("ViewMilestoneTemplate".equals(submit))
			viewMilestoneTemplate(request);
	}
	
	/**
	 * Add a new milestone template
	 * @param request
	 * @throws Exception
	 */
	public void addMilestoneTemplate(SDRequestWrapper request) throws Exception  {
		MilestoneTemplateForm milestoneTemplateForm = new MilestoneTemplateForm() ;
		try {
			// The permission check sits inside the try, so an exception it throws is reported
			// through handleServiceDeskException instead of reaching the caller.
			ProjectPermissionUtil.getInstance().checkTemplateAdminPermission();
			// All fields, including the owning project_template, come from the request here;
			// addMilestoneTemplateToDB returns the form refilled from the saved DataObject.
			SDFormUtil.getInstance().loadEntityhtmlTOJForm(milestoneTemplateForm, request, getMilestoneTemplatehtmlTOJForm());
			milestoneTemplateForm = addMilestoneTemplateToDB(milestoneTemplateForm);
			
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.milestone.template.addnew.successmessage"));
			// The form set as the attribute is the one returned after the insert, so it carries
			// the generated MilestoneTemplateID.
			request.setAttribute("MilestoneTemplateForm", milestoneTemplateForm);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error Occuered While Adding new Milestone Template" + e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
	}
	/**
	 * View milestone template 
	 * @param request
	 * @throws Exception
	 */
	public void viewMilestoneTemplate(SDRequestWrapper request) throws Exception  {
		try {
			 // Viewing needs only project template view permission, while add, update and delete
			 // check template admin permission.
			 ProjectTemplateUtil.getInstance().checkProjectTemplateViewPermission(request);
			// A missing or non-numeric id throws NumberFormatException here, which the catch turns
			// into an error message.
			Long milestoneTemplateId = new Long(request.getParameter("id"));
			MilestoneTemplateForm form = getMilestoneTemplateDetails(milestoneTemplateId);
			request.setAttribute("MilestoneTemplateForm", form);
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.milestone.template.view.successmessage"));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error Occuered While Viewing Milestone Template" + e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
	}
	/**
	 * Update Milestone template
	 * @param request
	 * @throws Exception
	 */
	public void updateMilestoneTemplate(SDRequestWrapper request) throws Exception {
		MilestoneTemplateForm presentForm = new MilestoneTemplateForm(); ;
		try {
			ProjectPermissionUtil.getInstance().checkTemplateAdminPermission();
			Long milestoneTemplateId = new Long(request.getParameter("id"));
			// The form is filled from the stored row before the request parameters are applied
			// over it. The same DataObject is passed on to updateMilestoneTemplateToDB, so the
			// change is written against that loaded row.
			DataObject dob = getMilestoneTemplateDetailsDO(milestoneTemplateId);
			SDFormUtil.getInstance().updateDOTOForm(dob, presentForm,getMilestoneTemplateDBTOJForm());
			Map modifiedHtmlTOJFormMap = getMilestoneTemplatehtmlTOJForm();
			// project_template is dropped from this copy of the map, so the request cannot change
			// which project template owns the milestone template.
			modifiedHtmlTOJFormMap.remove("project_template");
			SDFormUtil.getInstance().loadEntityhtmlTOJForm(presentForm,request, modifiedHtmlTOJFormMap);

			updateMilestoneTemplateToDB(dob,presentForm);
			request.setAttribute("MilestoneTemplateForm", presentForm);

			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.milestone.template.update.successmessage"));

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error Occuered While Updating Milestone Template" + e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request, e);
		}
	}

	/**
	 * Delete selected milestone template
	 * @param request
	 * @throws Exception
	 */
	
	public void deleteMilestoneTemplate(SDRequestWrapper request) throws Exception {
		ArrayList failedList = new ArrayList();
		ArrayList successList = new ArrayList();
		// Unlike the other handlers, the permission check is outside any try, so an exception it
		// throws propagates to the caller.
		ProjectPermissionUtil.getInstance().checkTemplateAdminPermission();
		ArrayList milestoneTemplateIds =  (ArrayList)request.getAttribute("ids");
		if (milestoneTemplateIds == null) {
			milestoneTemplateIds = new ArrayList();
		}
		// A list of ids set as a request attribute takes precedence. The single id parameter is
		// used only when that list is empty, and the literal string "null" counts as absent.
		if(milestoneTemplateIds.size() == 0 && request.getParameter("id") != null && !"null".equals(request.getParameter("id"))){
			milestoneTemplateIds.add(new Long(request.getParameter("id")));
		}
		// Each ID is deleted on its own, so a failure is recorded in failedList and the loop
		// continues. Converting through toString accepts both Long and numeric String entries.
		// Example: ids [5, 7] where 7 fails gives one success message and one error message.
		for (int i = 0; i < milestoneTemplateIds.size(); i++) {
			Long milestoneTemplateId = new Long (milestoneTemplateIds.get(i).toString());
			try {
				deleteMilestoneTemplate(milestoneTemplateId);
				successList.add(milestoneTemplateId+"");
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error Occuered While Deleting Milestone Template" + e);
				e.printStackTrace();
				failedList.add(milestoneTemplateId+"");
			}
		}

		// At most one success message and one error message are added, however many IDs were
		// processed.
		if (successList.size() > 0) {
			String[] milestoneTempStr = { successList.toString() };
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.milestone.template.delete.successmessage"));

		}

		if (failedList.size() > 0) {
			String[] milestoneTempStr = { failedList.toString() };
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.milestone.template.delete.failed" ));
		}
	}
	/**
	 * Used to add the milestone templates of the project template to the form for the overview page
	 * @param form
	 * @throws Exception
	 */
	public void addMilestoneTemplatesForOverView(ProjectTemplateForm form) throws Exception {
		
		// Only ID, title, description and priority are read, the trimmed set the overview JSON
		// needs.
		SelectQueryImpl milestoneTemplateQuery = new SelectQueryImpl(Table.getTable("MilestoneTemplate"));
		milestoneTemplateQuery.addSelectColumn(Column.getColumn("MilestoneTemplate", "MILESTONETEMPLATEID", "MilestoneTemplateID"));
		milestoneTemplateQuery.addSelectColumn(Column.getColumn("MilestoneTemplate", "TITLE" ));
		milestoneTemplateQuery.addSelectColumn(Column.getColumn("MilestoneTemplate", "DESCRIPTION"));
		milestoneTemplateQuery.addSelectColumn(Column.getColumn("MilestoneTemplate", "PRIORITYID"));

		milestoneTemplateQuery.setCriteria(new Criteria(Column.getColumn("MilestoneTemplate", "PROJECTTEMPLATEID"),
				form.getProjectTemplateID(), QueryConstants.EQUAL));
		DataObject dob = DataAccessUtil.getInstance().get(milestoneTemplateQuery);
		// With no templates under this project template the table is absent and the form is left
		// unchanged.
		if (dob.containsTable("MilestoneTemplate")) {

			Iterator itr = dob.getRows("MilestoneTemplate");
			while(itr.hasNext()) {
				Row row = (Row)itr.next();
				JSONObject milestoneTrimmedJson = new JSONObject();
				milestoneTrimmedJson.put("id", row.get("MILESTONETEMPLATEID"));
				// Null title and description become empty strings, while a null priority becomes
				// JSONObject.NULL so the key still appears.
				milestoneTrimmedJson.put("title", row.get("TITLE") == null ? "" : row.get("TITLE"));
				milestoneTrimmedJson.put("description", row.get("DESCRIPTION") == null ? "" : row.get("DESCRIPTION"));
				milestoneTrimmedJson.put("priority", row.get("PRIORITYID") == null ? JSONObject.NULL : row.get("PRIORITYID"));
				// Task templates are fetched with a separate call for each milestone template row.
				milestoneTrimmedJson.put("task_templates", TemplateTaskProjectUtils.getInstance().addTaskTemplatesForOverView(form.getProjectTemplateID(),(Long) row.get("MILESTONETEMPLATEID")));
				
				// Called once per row, each time with that row's JSON object.
				form.setAssociatedMilestoneTemplates(milestoneTrimmedJson);
			}
		}
	}
	
	/**
	 * Create milestone for the particular project using already set milestone templates
	 * @param request
	 * @param projectTemplateId
	 * @param projectid
	 * @throws Exception
	 */
	public HashMap createMilestoneFromTemplate(SDRequestWrapper request,Long projectTemplateId, Long projectid) throws Exception {
		// Maps each template ID to the milestone ID created from it; a template whose add fails
		// gets no entry, and the map is empty when there are no templates.
		HashMap<Long, Long> templateIdMap = new HashMap<Long, Long>();
		List tableName = new ArrayList();
		tableName.add("MilestoneTemplate");
		DataObject assocMilestoneDOB = getAllMilestoneTemplatesUnderProject(projectTemplateId);
		if (!assocMilestoneDOB.containsTable("MilestoneTemplate")) {
			return templateIdMap;
		}
		Iterator iter = assocMilestoneDOB.getRows("MilestoneTemplate");
		while(iter.hasNext()) {
			Row row = (Row)iter.next();
			// getDataObject narrows the full result to this iteration's MilestoneTemplate row, so
			// getMilestoneTemplateDetails reads only that template.
			DataObject milestoneObject = assocMilestoneDOB.getDataObject(tableName, row);
			MileStoneForm milestoneForm = loadMilestoneForm(getMilestoneTemplateDetails(milestoneObject), projectid);
			// Only the milestone add is inside the try: a failure there adds a warning naming the
			// template ID and the loop moves on, while an exception while building the form ends
			// the whole method.
			try {
				MileStoneUtil.getInstance().addMileStoneToDB(milestoneForm);
				// The new milestone ID is read back from the form after addMileStoneToDB has run.
				Long milestoneid = milestoneForm.getMilestoneid();
				templateIdMap.put((Long) row.get("MILESTONETEMPLATEID") , milestoneid);
				logger.log(Level.FINE, "Successfully added @ milestone : " + milestoneid + " to project");
				messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success", "sdp.milestone.template.set.successmessage", new Object[]{milestoneid+""}));
			} catch (Exception e ) {
				logger.log(Level.INFO, "Exception thrown @ createMilestoneFromTemplate");
				messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("warning", "sdp.milestone.template.set.warningmessage", new Object[]{row.get("MILESTONETEMPLATEID")+""}));
				e.printStackTrace();
			}

		}
		return templateIdMap;
	}
	/**
	 * Used to create milestone template while project to template conversion
	 * @param projectid
	 * @param projectTemplateId
	 * @throws Exception
	 */
	public void createTemplateFromMilestone(Long projectid,Long projectTemplateId) throws Exception {
		List tableName = new ArrayList();
		// Both tables are listed so each narrowed DataObject keeps the milestone row together with
		// its description row for getMileStoneDetails.
		tableName.add("MileStoneDetails");
		tableName.add("MileStoneDescription");

		DataObject assocMilestonesDO = MileStoneUtil.getInstance().getAssociatedMilestonesDO(projectid);
		// A project with no milestones yields no MileStoneDetails table and nothing is created.
		if (!assocMilestonesDO.containsTable("MileStoneDetails")) {
			return;
		}
		Iterator iter = assocMilestonesDO.getRows("MileStoneDetails");
		while(iter.hasNext()) {
			Row row = (Row)iter.next();
			DataObject milestoneObject = assocMilestonesDO.getDataObject(tableName, row);
			Long milestoneId = (Long) row.get("MILESTONEID");
			MileStoneForm form = MileStoneUtil.getInstance().getMileStoneDetails(milestoneId, milestoneObject);
			MilestoneTemplateForm milestoneTemplate = loadMilestoneTemplateForm(form , projectTemplateId);
			// addMilestoneTemplateToDB sets the generated MilestoneTemplateID on the form, which
			// the next line needs to link the milestone's tasks to the new template. There is no
			// try, so the first failure ends the loop, and this method does not undo templates
			// added in earlier iterations.
			addMilestoneTemplateToDB(milestoneTemplate);
			TemplateTaskProjectUtils.getInstance().createTemplateFromTask(milestoneId, milestoneTemplate.getMilestoneTemplateID(),"milestone");
		}
	}
	/**
	 * Used to add a new Milestone Template
	 * @param milestoneTemplateForm
	 * @return MilestoneTemplateForm
	 * @throws Exception
	 */
	 
	
	private MilestoneTemplateForm addMilestoneTemplateToDB(MilestoneTemplateForm  milestoneTemplateForm) throws Exception {
		// The owning project template is checked first, so no row is written for a parent that
		// does not exist.
		if(!isProjectTemplateIdExits(milestoneTemplateForm.getProjectTemplateID())) {
			throw messageUtil.constructSDException("sdp.milestone.template.projecttemplateid.notexits");
		}
		checkMandatoryValues(milestoneTemplateForm);
		// The DataObject returned by add replaces the one built from the form because it carries
		// the generated ID read on the next line.
		DataObject dob = SDFormUtil.getInstance().loadFormToDO(milestoneTemplateForm,getMilestoneTemplateDBTOJForm());
		dob = ResourcesUtil.getInstance().add(dob);
		milestoneTemplateForm.setMilestoneTemplateID(
				(Long) dob.getFirstValue("MilestoneTemplate", "MILESTONETEMPLATEID"));
		// Inline image handling of the description runs only after the insert, once the template
		// ID is set. The DataObject is then copied back into the form, so the returned form
		// mirrors it.
		CommonUtil.getInstance().parseDescStringForInlineImage(
				milestoneTemplateForm, milestoneTemplateForm.getDescription(),
				"MilestoneTemplate");
		CommonUtil.getInstance().updateImageURLInDOB(dob,
				milestoneTemplateForm);
		SDFormUtil.getInstance().updateDOTOForm(dob,	milestoneTemplateForm, getMilestoneTemplateDBTOJForm());
		// The last argument is 1 here, 2 in the update and 3 in the delete.
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Milestone Template" , milestoneTemplateForm.toString() , "", 2, 1);
		return milestoneTemplateForm;
	}
	
	/**
	 * Used to update Milestone Template to DB
	 * @param dob
	 * @param presentForm
	 * @throws Exception
	 */
	private void updateMilestoneTemplateToDB(DataObject dob, MilestoneTemplateForm presentForm) throws Exception {
		// Validation runs before the form is written into the DataObject, so an invalid title
		// stops the update before anything is stored.
		checkMandatoryValues(presentForm);
		dob = SDFormUtil.getInstance().updateFormToDO(dob, presentForm,getMilestoneTemplateDBTOJForm());
		dob = ResourcesUtil.getInstance().update(dob);
		CommonUtil.getInstance().parseDescStringForInlineImage(presentForm, presentForm.getDescription(), "MilestoneTemplate");
		CommonUtil.getInstance().updateImageURLInDOB(dob, presentForm);
		SDFormUtil.getInstance().updateDOTOForm(dob, presentForm,getMilestoneTemplateDBTOJForm());
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Milestone Template",presentForm.toString(), "" , 2, 2);
	}

	/**
	 * Used to delete selected milestone template from DB
	 * @param milestoneTemplateId
	 * @throws Exception
	 */
	
	private void deleteMilestoneTemplate(Long milestoneTemplateId) throws Exception	{
		// Loading first throws when the ID does not exist, and keeps the form text needed for the
		// system log after the row is gone.
		MilestoneTemplateForm form = getMilestoneTemplateDetails(milestoneTemplateId);
		Criteria crit = new Criteria(Column.getColumn("MilestoneTemplate", "MILESTONETEMPLATEID"), milestoneTemplateId, QueryConstants.EQUAL);
		// The row is removed by a criteria on MILESTONETEMPLATEID; its description inline images
		// are deleted after the log entry.
		ResourcesUtil.getInstance().delete(crit);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Milestone Template" , form.toString() , "" , 2, 3);
		CommonUtil.getInstance().deleteDescriptionInlineImages("MilestoneTemplate", milestoneTemplateId + "", "");
	}
	
	/**
	 * Return milestone template selectquery
	 * @return SelectQueryImpl
	 * @throws Exception
	 */

	public SelectQueryImpl getMilestoneTemplateDetailsSelectQuery() throws Exception {
		// The ID column is aliased MilestoneTemplateID and then every column is added with *,
		// giving full rows. getMilestoneTemplateDetailsDO and getAllMilestoneTemplatesUnderProject
		// each set their own criteria on the returned query.
		SelectQueryImpl milestoneTemplateQuery = new SelectQueryImpl(Table.getTable("MilestoneTemplate"));
		milestoneTemplateQuery.addSelectColumn(Column.getColumn("MilestoneTemplate", "MILESTONETEMPLATEID", "MilestoneTemplateID"));
		milestoneTemplateQuery.addSelectColumn(Column.getColumn("MilestoneTemplate", "*"));
		return milestoneTemplateQuery;
	}
	
	
	/**
	 * Get detail about the milestone template from database for the given id
	 * @param milestoneTemplateId
	 * @return MilestoneTemplateForm
	 * @throws Exception
	 */
	
	
	public MilestoneTemplateForm getMilestoneTemplateDetails(Long milestoneTemplateId) throws Exception {
		DataObject dob = getMilestoneTemplateDetailsDO(milestoneTemplateId);
		return getMilestoneTemplateDetails(dob);
	}
	/**
	 * Load milestone template form values with Data Object values
	 * @param dob
	 * @return MilestoneTemplateForm
	 * @throws Exception
	 */
	public MilestoneTemplateForm getMilestoneTemplateDetails(DataObject dob) throws Exception {
		MilestoneTemplateForm form = new MilestoneTemplateForm();
		SDFormUtil.getInstance().updateDOTOForm(dob, form, getMilestoneTemplateDBTOJForm());
		return form;
	}
	
	/**
	 * Used to get Milestone Template Details Data Object
	 * @param milestoneTemplateId
	 * @return DataObject
	 * @throws Exception
	 */
	
	public DataObject getMilestoneTemplateDetailsDO(Long milestoneTemplateId) throws Exception {
		SelectQueryImpl sql = getMilestoneTemplateDetailsSelectQuery();
		sql.setCriteria(new Criteria(Column.getColumn("MilestoneTemplate", "MILESTONETEMPLATEID"), milestoneTemplateId , QueryConstants.EQUAL));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		// An ID with no row raises the not-exists exception, so view, update, delete and
		// getAssociatedProjectTemplateId never continue with an empty DataObject.
		if (!dob.containsTable("MilestoneTemplate")) {
			throw messageUtil.constructSDException("sdp.milestone.template.notexits");
		}
		return dob;
	}

	/**
	 * Used to get the associated Project Template Id with the given milestoneTemplateId
	 * @param milestoneTemplateId
	 * @return {Long}
	 * @throws Exception
	 */
	public Long getAssociatedProjectTemplateId(Long milestoneTemplateId) throws Exception {
		DataObject dob = getMilestoneTemplateDetailsDO(milestoneTemplateId);
		return (Long) dob.getFirstValue("MilestoneTemplate", "PROJECTTEMPLATEID");
	}
	
	
	/**
	 * Used to check whether the given ProjectTemplateId is exits or not in the ProjectTemplate Table
	 * @param projectTemplateId
	 * @return
	 * @throws Exception
	 */
	public Boolean isProjectTemplateIdExits(Long projectTemplateId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("ProjectTemplate", "PROJECTTEMPLATEID"), projectTemplateId , QueryConstants.EQUAL);
		// Returns true only when at least one ProjectTemplate row matches the ID.
		DataObject dob = DataAccessUtil.getInstance().get("ProjectTemplate", crit);
		return dob.containsTable("ProjectTemplate");
	}
	
	/**
	 * Used to get all the associated Milestone Templates in respect to the ProjectTemplateID
	 * @param projectTemplateId
	 * @return {DataObject}
	 * @throws Exception
	 */
	public DataObject getAllMilestoneTemplatesUnderProject(Object projectTemplateId) throws Exception {
		// Unlike getMilestoneTemplateDetailsDO, this does not throw on zero rows, so callers check
		// containsTable, as createMilestoneFromTemplate does. The ID is taken as Object and passed
		// straight into the criteria.
		SelectQueryImpl milestoneQuery = getMilestoneTemplateDetailsSelectQuery();
		milestoneQuery.setCriteria(new Criteria(Column.getColumn("MilestoneTemplate", "PROJECTTEMPLATEID"),projectTemplateId, QueryConstants.EQUAL));
		DataObject dob = DataAccessUtil.getInstance().get(milestoneQuery);
		return dob;
	}
	
	/**
	 * Used to get the associated Milestone Template name for the given milestoneTemplateId
	 * @param milestoneTemplateId
	 * @return {String}
	 * @throws Exception
	 */
	public String getMilestoneTemplateTitle(Long milestoneTemplateId) throws Exception {

		// Selects only the ID and title, lighter than the full-row query.
		SelectQueryImpl sql = new SelectQueryImpl(new Table("MilestoneTemplate"));
		sql.addSelectColumn(Column.getColumn("MilestoneTemplate", "MILESTONETEMPLATEID"));
		sql.addSelectColumn(Column.getColumn("MilestoneTemplate", "TITLE"));
		sql.setCriteria(new Criteria(new Column("MilestoneTemplate","MILESTONETEMPLATEID"), milestoneTemplateId, QueryConstants.EQUAL));

		DataObject dob = DataAccessUtil.getInstance().get(sql);
		return (String) dob.getFirstValue("MilestoneTemplate", "TITLE");
	}

	/**
	 * Used to get the milestone templateId and Title name in JosnObject for the given milestoneTemplateId
	 * @param milestoneTemplateId
	 * @return {JSONObject} containing id and name
	 * @throws Exception
	 */
	public JSONObject getMilestoneTemplateTitleAsJson(Long milestoneTemplateId) throws Exception {
	
		JSONObject milestoneTemObj=null;
		// When the title lookup yields null the method returns null rather than an empty object;
		// otherwise the ID is stored as a String under id and the title under name.
		if(getMilestoneTemplateTitle(milestoneTemplateId)!=null) {
		milestoneTemObj = new JSONObject();
		milestoneTemObj.put("id", milestoneTemplateId+"");
		milestoneTemObj.put("name",getMilestoneTemplateTitle(milestoneTemplateId));
	}
	return milestoneTemObj;
	}
	
	/**
	 * Check mandatory values for milestone template add  and update
	 * @param form
	 * @return void
	 * @throws Exception
	 */	
	private void checkMandatoryValues(MilestoneTemplateForm form) throws Exception {
		List nullParams = new ArrayList();
		List lengthyParams = new ArrayList();
		
		// A title that is null or blank after trim counts as missing; otherwise a trimmed length
		// over 250 is too long. Example: 251 non-space characters fail, while 250 characters
		// padded with spaces pass because the length is measured after trim.
		if(form.getTitle() == null || "".equals(form.getTitle().trim()) ) {
			nullParams.add("title");
		} else if(form.getTitle().trim().length() > 250) {
			lengthyParams.add("title");
		}
		
		// Missing values are reported before over-long ones, and each report throws, so one call
		// raises at most one error. The single parameter is the list text, such as [title].
		if (!nullParams.isEmpty()) {
			List paramsList = new LinkedList();
			paramsList.add(nullParams.toString());
			throw messageUtil.constructSDException("sdp.api.validation.mandatory.notfound",paramsList);
		} 
		if (!lengthyParams.isEmpty()) {
			List paramsList = new LinkedList();
			paramsList.add(lengthyParams.toString());
			throw messageUtil.constructSDException("sdp.template.value.toolong",paramsList);
		} 
	}
}
