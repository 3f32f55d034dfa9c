package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.TemplateToGroupUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class RequestTemplateAPIHandler {

	private static Logger logger = Logger.getLogger(RequestTemplateAPIHandler.class.getName());

	/**
	 * Returns true when the name may be used: no template has it, or the template that has it is
	 * tempId itself, so saving under its own name passes. Returns false only when a different
	 * template holds the name, which includes any existing name when tempId is null.
	 */
	public Boolean checkTemplateNameExists(Long tempId, String tempName) throws Exception {
		Long fromdb_tempId = WOTemplateUtil.getInstance().getTemplateId(tempName);
		if(fromdb_tempId == null) {
			return true;
		}
		else {
			if(tempId != null && fromdb_tempId.longValue() == tempId.longValue()) {
				return true;
			}
		}
		return false;
	}

	public void enableOrdisableTemplate(RequestTemplateForm reqTempForm, Long templateId, String statusValue) {
		try
		{
			String msg = null;
			ArrayList paramList = new ArrayList();
			// The default template is refused before any update, so neither the status nor the
			// system log changes for it.
			if(WOTemplateUtil.getInstance().getDefaultTemplateID().equals(templateId))
			{
				logger.log(Level.INFO,"Default template cannot be disabled. ");
				reqTempForm.setResponseObj("Default template cannot be disabled.", "error", null, null);
				return;
			}
			// Any status other than "ACTIVE" is reported as disabled. A null statusValue throws
			// here and lands in the catch below, which only logs.
			msg = statusValue.equals("ACTIVE") ? "common.enabled.success.msg" : "common.disabled.success.msg";
			Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId,QueryConstants.EQUAL);
			DBUtilities.getInstance().updateColumnStatus("RequestTemplate_List","STATUS",statusValue,crit);
			paramList.add("common.templates");
			reqTempForm.setResponseObj(msg, "success", paramList, null) ;
			String msg2 =  statusValue.equals("ACTIVE") ? "Activated the template : "+WOTemplateUtil.getInstance().getTemplateName(templateId) : "Deactivated the template : "+WOTemplateUtil.getInstance().getTemplateName(templateId);
			HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template", msg2, " ", 2, 2);
	
		}catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO,"Exception while enabling template Id"+templateId);
		}
	}

	public void makeTemplateActive(RequestTemplateForm reqTempForm, Long templateId) {
		try
		{
			ArrayList paramList = new ArrayList();
			DataObject reqTempDO = WOTemplateUtil.getInstance().getRequestTemplateListDO();
			Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId,QueryConstants.EQUAL);
			// The id must exist in the template list before ISDELETED is cleared. An unknown id
			// returns an error with the id as the message parameter.
			if(reqTempDO.isEmpty() || reqTempDO.getRow("RequestTemplate_List", crit) == null) {
				paramList.add(templateId);
				reqTempForm.setResponseObj("template.id.not.exist.msg", "error", paramList, null) ;
				return;
			}
			DBUtilities.getInstance().updateColumnStatus("RequestTemplate_List","ISDELETED",Boolean.FALSE,crit);
			reqTempForm.setResponseObj("template.activate.success.msg", "success", null, null) ;
		}
		catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO,"Exception while enabling template for further Use"+templateId);
		}

	}

	/**
	 * When isServTemplate is true, reqTempForm must be a ServiceTemplateForm, or the cast below
	 * fails.
	 */
	public void setOldDO(DataObject oldDO,RequestTemplateForm reqTempForm, Boolean isServTemplate) throws Exception {
		Row reqTempRow = oldDO.getRow("RequestTemplate_List");
		Boolean triggerTaskOnApprove = (Boolean) reqTempRow.get("TRIGGERTASKONAPPROVE");
		Boolean triggerTaskOnCreate = (Boolean) reqTempRow.get("TRIGGERTASKONCREATE");
		Boolean allApprove = (Boolean) reqTempRow.get("ALLSHOULDAPPROVE");
		Boolean anyCanApprove = (Boolean) reqTempRow.get("FIRSTRESPONSE");

		reqTempForm.setTriggerTaskOnCreate(triggerTaskOnCreate);
		reqTempForm.setTriggerTaskOnApprove(triggerTaskOnApprove);
		reqTempForm.setAllShouldApprove(allApprove);
		reqTempForm.setAnyCanApprove(anyCanApprove);

		if(isServTemplate) {
			ServiceTemplateForm servTempForm  = (ServiceTemplateForm) reqTempForm;
			Long slaId = (Long) reqTempRow.get("SLAID");
			Boolean apprNotification = (Boolean) reqTempRow.get("AUTOAPPROVAL");
			Boolean assignTech = (Boolean) reqTempRow.get("ASSIGNTECHIFAPPROVED");
			servTempForm.setSLAId(slaId);
			servTempForm.setApprovalNotification(apprNotification);
			servTempForm.setAssignTechIfApproved(assignTech);
		}
	}

	public void updateTemplate(RequestTemplateForm reqTempForm, JSONObject inputData, Long templateId, Long userId) {

		try
		{
			JSONObject reqTemplates = inputData.getJSONObject("request_templates");
			String templateName = reqTemplates.getString("name");
			String realPath = inputData.getString("realPath");
			// The uniqueness check runs before the numeric check. A name made only of digits, dots
			// and spaces, such as "1.2 3", is rejected.
			if(!checkTemplateNameExists(templateId, templateName)) {
				reqTempForm.setResponseObj("temp.name.already.exists.msg", "error", null, null);
				return;
			}
			if(templateName.matches("[\\d. ]+")) {
				reqTempForm.setResponseObj("sdp.admin.request.template.save.err.nonnumeric", "error", null, null);
				return;
			}

			DataObject tempDO = getReqTemplateDO(templateId);
			if(!tempDO.isEmpty()) {

				Row tempRow      = tempDO.getRow("RequestTemplate_List");
				String tempName  = (String) tempRow.get("TEMPLATENAME");
				Boolean is_service_template  = (Boolean) tempRow.get("IS_CATALOG_TEMPLATE");
				Long old_parent_service = (Long) tempRow.get("PARENT_SERVICE");
				Long new_parent_service = null;

				// "Default Request" may be saved but not renamed. The default flag is set on the
				// form before the rename check returns.
				if(tempName.equals("Default Request")) {
					reqTempForm.setDefaultTemplate(true);
					reqTempForm.setTempName(tempName);
				}
				if(tempName.equals("Default Request") && !templateName.equals("Default Request")) {
					reqTempForm.setResponseObj("sdp.admin.request.template.save.default.error", "error", null, null);
					return;
				}
				reqTempForm.setOldTempName(tempName);
				reqTempForm.setTemplateId(templateId);
				reqTempForm.setTemplateType(is_service_template);
				reqTempForm.setUserId(userId);
				reqTempForm.setRealPath(realPath);
				if(is_service_template) {
					ServiceTemplateForm servTempForm = (ServiceTemplateForm) reqTempForm;
					if(servTempForm.getIsCostEnabled()) {
						// A cost-enabled service template needs a positive cost unless resource
						// cost is enabled for it.
						if(servTempForm.getTemplateCost() <= 0 && !(ServiceCatalogUtil.getInstance().isResourceCostEnabled(templateId))) {
							reqTempForm.setResponseObj("sdp.scatalog.cost.enable.error", "error", null, null);
							return;
						}
					}
				}
				// Stored approval and trigger flags go onto the form before the request JSON is
				// read into it.
				setOldDO(tempDO,reqTempForm,is_service_template);
				setFormValues(false,reqTemplates, reqTempForm,templateName);
				if(isOperationSuccess(reqTempForm)) {
					if(is_service_template) {
						JSONArray layoutObj = reqTempForm.getLayoutDetails();
						int resIndex = getLayoutIndex(layoutObj,"resource_layout");
						// The resource view is set only when a resource_layout exists.
						// updateResourceDetails reads it again later.
						if(resIndex != -1){
							JSONObject resLayout = layoutObj.getJSONObject(resIndex);
							Integer res_view = resLayout.getInt("resource_view");
							((ServiceTemplateForm)reqTempForm).setResourceView(res_view);
						}
					}
					try
					{
						// The template, layout, groups, resources and default values are written
						// inside one transaction.
						ResourcesUtil.getInstance().getUserTransaction().begin();

						if(saveorUpdateTemplateDetails(reqTempForm, tempDO, is_service_template)) {
							updateLayoutDetails(reqTempForm, tempDO);
							updateGroups(reqTempForm, tempDO, true); //for support groups
							updateGroups(reqTempForm, tempDO, false);//for user groups
							if(is_service_template) {
								DataObject resDO = updateResourceDetails(reqTempForm);
								ResourcesUtil.getInstance().update(resDO);
							}
							saveTemplateDefaultValues(reqTempForm, tempDO);
							// A failure recorded by saveTemplateDefaultValues rolls back
							// everything and returns, so the rule cleanup at the end is skipped.
							if(!(isOperationSuccess(reqTempForm))) {
								ResourcesUtil.getInstance().getUserTransaction().rollback();
								return;
							}
							saveDescriptionVal(reqTempForm,tempDO,true);
							logger.log(Level.FINE, "UpdateRequestTemplate >> Updated DO "+tempDO);
							// The old image is read before handleTemplateImages changes the row,
							// so the log entry can compare old and new.
							String oldImage = (String) tempRow.get("IMAGE");
							handleTemplateImages(reqTempForm,tempRow,true);
							DataObject updated_DO = ResourcesUtil.getInstance().update(tempDO);
							// The new parent service comes from the saved DO. The sort order
							// update compares it with the parent read before the edit.
							new_parent_service = (Long) updated_DO.getFirstValue("RequestTemplate_List","PARENT_SERVICE");
							tempRow = updated_DO.getRow("RequestTemplate_List");
							String templateInfo = getTemplateInfoForErrorLogEntry(reqTempForm,updated_DO,oldImage);
							HdServiceDeskUtil.getInstance().populateSystemLog("Admin","Request Template" , templateInfo ,"",2,2);
						}
						
						// Commit also runs when saveorUpdateTemplateDetails returns false.
						// new_parent_service then stays null.
						ResourcesUtil.getInstance().getUserTransaction().commit();
						
						// Reordering runs after commit, only for non-service templates and only
						// when reordering is enabled.
						if((!is_service_template) && (ServiceCatalogUtil.getInstance().isReorderEnabled())){
							updateTemplateSortOrder(old_parent_service, new_parent_service, templateId);
						}
					}catch(Exception e) {
						e.printStackTrace();
						ResourcesUtil.getInstance().getUserTransaction().rollback();
						reqTempForm.setResponseObj("req.templates.updation.failure.msg", "error", null, null);
					}
				}
			}

			// Rule cleanup uses the Form_Customizer DO captured in updateFieldDetails before its
			// rows were deleted.
			if(isOperationSuccess(reqTempForm)) {
				removeRulesForRemovedFields(reqTempForm.getTemplateType(),reqTempForm.getTemplateId(),reqTempForm.getOldFormDO(),tempDO);
				if(reqTempForm.getTemplateType()){
					WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedField(templateId.toString(),"SERVICE", reqTempForm.getResQnIdForRuleRemoval(), false);
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			reqTempForm.setResponseObj("req.templates.updation.failure.msg", "error", null, null);
		}
	}

	/**
	 * Applies the resource_layout of a service template to CatalogResource and Resource_Question
	 * rows, deleting resources and questions missing from the layout. Their field keys are
	 * collected for rule removal.
	 */
	public DataObject updateResourceDetails(RequestTemplateForm reqTempForm) throws Exception{
		ArrayList fieldList = new ArrayList();
		Long tempID = reqTempForm.getTemplateId();
		SelectQuery sql = ServiceTemplateUtil.getInstance().getResourceDetailsSQL(tempID);
		DataObject resDO = DataAccessUtil.getInstance().get(sql);
		logger.log(Level.FINE,"came into updateResourceDetails");
		Long tempId = reqTempForm.getTemplateId();
		Integer res_order = null;
		Integer res_col = null;
		ArrayList<Long> resIdList = new ArrayList<Long>();
		Boolean is_expandable = false;
		JSONArray layouts = reqTempForm.getLayoutDetails();
		int resIndex = getLayoutIndex(layouts, "resource_layout");
		if(resIndex != -1 && reqTempForm.getTemplateType()){
			JSONObject resLayoutDetails = layouts.getJSONObject(resIndex);
			int resource_view = ((ServiceTemplateForm)reqTempForm).getResourceView();
			// Only resource_view 1 is relative: order is the section's position (j+1), column is
			// always 1, and is_expandable comes from the JSON. In other views row and col come
			// from "position" and is_expandable stays false.
			Boolean relative_view = resource_view == 1 ? true : false;
			JSONArray resLayoutConf = resLayoutDetails.getJSONArray("sections");
			for(int j=0; j<resLayoutConf.length(); j++){
				ArrayList<Long> qnIds = new ArrayList<Long>();
				JSONObject resource = resLayoutConf.getJSONObject(j);
				String resName = resource.getString("name");
				// The resource id is the second "_" token of the section name, e.g. "res_15" gives
				// 15. A name without it throws.
				Long resId = new Long(resName.split("_")[1]);
				JSONArray question_layout = resource.getJSONArray("fields");
				resIdList.add(resId);
				if(relative_view) {
					res_order = j+1;
					res_col = 1;
					is_expandable = resource.getBoolean("is_expandable");
				}
				else {
					JSONObject posObj = resource.getJSONObject("position");
					Integer row  = posObj.getInt("row");
					Integer col  = posObj.getInt("col");
					res_order = row;
					res_col = col;
				}

				Criteria crit = new Criteria(Column.getColumn("CatalogResource", "UID"), resId, QueryConstants.EQUAL);
				Row resRow = resDO.getRow("CatalogResource", crit);
				// A section whose resource is not in resDO is skipped, but its id is already in
				// resIdList, so it is not deleted below.
				if(resRow != null) {
					resRow.set("RESOURCE_COLUMN", res_col);
					resRow.set("RESOURCE_ORDER", res_order);
					resRow.set("IS_EXPENDABLE", is_expandable);
					resDO.updateRow(resRow);
					for(int qn=0; qn<question_layout.length(); qn++){
						JSONObject questions = question_layout.getJSONObject(qn);
						String qnName = questions.getString("name");
						// The question id is the third token, e.g. "res_15_42" splits to
						// ["res","15","42"] and gives 42.
						Long qnId = new Long(qnName.split("_")[2]);
						JSONObject position = questions.getJSONObject("position");
						Integer qn_row  = position.getInt("row");
						Integer qn_col  = position.getInt("col");
						Criteria resCrit = new Criteria(Column.getColumn("Resource_Question", "CatResID"), resId, QueryConstants.EQUAL);
						Criteria qnCrit = resCrit.and(new Criteria(Column.getColumn("Resource_Question","QUESTIONID"), qnId, QueryConstants.EQUAL));
						Iterator itr = resDO.getRows("Resource_Question",qnCrit);
						Row qnRow = itr.hasNext() ? (Row)itr.next() : null;
						if(qnRow != null) {
							qnRow.set("QUESTION_COLUMN", qn_col);
							qnRow.set("QUESTION_ORDER", qn_row);
							resDO.updateRow(qnRow);
							qnIds.add(qnId);
						}
					}
					//Remove catalog resource fields which are no longer in the custom layout
					Criteria resIdCrit = new Criteria(Column.getColumn("Resource_Question", "CatResID"), resId, QueryConstants.EQUAL);
					// Questions of this resource not placed in the layout are deleted. Their ids
					// are read from the database first to build keys like "RES_15_QUS_42".
					Criteria deletedQnIDs = resIdCrit.and(new Criteria(Column.getColumn("Resource_Question", "QUESTIONID"), qnIds.toArray(), QueryConstants.NOT_IN));
					Vector deletedQnIDList = DBUtilities.getInstance().getResultVector("Resource_Question", deletedQnIDs, "QUESTIONID");
					resDO.deleteRows("Resource_Question", deletedQnIDs);
					for(int i=0; i < deletedQnIDList.size(); i++){
						fieldList.add("RES_"+resId+"_QUS_"+deletedQnIDList.get(i));
					}
				}
			}

			//Removing resources which are no longer in the custom layout
			Criteria tempCrit = new Criteria(Column.getColumn("CatalogResource", "SERVICEID"), tempId, QueryConstants.EQUAL);
			// Resources of this service missing from the layout are deleted, and keys for all
			// their questions are added.
			Criteria deletedresIDs = tempCrit.and(new Criteria(Column.getColumn("CatalogResource", "UID"), resIdList.toArray(), QueryConstants.NOT_IN));
			Vector deletedResIDList = DBUtilities.getInstance().getResultVector("CatalogResource", deletedresIDs, "UID");
			resDO.deleteRows("CatalogResource", deletedresIDs);
			for(int res=0; res < deletedResIDList.size(); res++){
				Long curResId = (Long) deletedResIDList.get(res);
				Criteria resIdCrit = new Criteria(Column.getColumn("Resource_Question", "CatResID"), curResId, QueryConstants.EQUAL);
				Vector resQnIDList = DBUtilities.getInstance().getResultVector("Resource_Question", resIdCrit, "QUESTIONID");
				for(int qn=0; qn < resQnIDList.size(); qn++){
					fieldList.add("RES_"+curResId+"_QUS_"+resQnIDList.get(qn));
				}
			}
		}
		// The list is always set. It is empty when there is no resource layout or the template is
		// not a catalog template.
		reqTempForm.setResQnIdsForRuleRemoval(fieldList);
		return resDO;
	}

	public void updateGroups(RequestTemplateForm reqTempForm, DataObject tempDO, Boolean support_group) throws Exception {
		logger.log(Level.FINE,"came into updateLayoutDetails");
		Boolean isCatalog = reqTempForm.getTemplateType();
		JSONArray groupArray = new JSONArray();
		// Technician groups are always taken from the form. User groups are taken only when the
		// template is shown to requesters, otherwise an empty array is passed.
		if (support_group) {	// Add Technician Groups
			groupArray = reqTempForm.getSelectedGroupsId();	
		} else {	// Add User Groups
			if(reqTempForm.getShowToRequester()) {
				groupArray = reqTempForm.getSelectedUserGroupsId();
			}
		}
		ArrayList<String> groups = convertJSONArraytoList(reqTempForm,groupArray,"id");
		String[] groupsArr = groups.toArray(new String[groups.size()]);
		String module = isCatalog ? "ServiceCatalog" : "RequestTemplate";
		if (support_group) {
			TemplateToGroupUtil.getInstance().handleTechnicianGroups(tempDO,groupsArr,"edit");
		} else {
			UserGroupUtil.getInstance().handleUserGroups(tempDO,groupsArr,"edit",module);
		}
	}

	public void updateLayoutDetails(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception {
		logger.log(Level.FINE,"came into updateLayoutDetails");

		Long tempId = reqTempForm.getTemplateId(); 
		// This call removes the Form_Customizer rows at once, outside tempDO, before the new
		// layout JSON is built.
		JSONArray layoutConfiguration = updateFieldDetails(reqTempForm,tempDO);

		// Any existing customization row is removed so the template holds one row with the new
		// JSON.
		Row tempRow = tempDO.getRow("Template_Customization");
		if(tempRow != null) {
			tempDO.deleteRow(tempRow);
		}

		Row newTempRow = new Row("Template_Customization");
		newTempRow.set("TEMPLATEID",tempId);
		newTempRow.set("CUSTOM_JSON",layoutConfiguration.toString());

		tempDO.addRow(newTempRow);

	}

	public JSONArray updateFieldDetails(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception {
		JSONArray tempConfJSON = new JSONArray();

		// Rows are keyed by the old template name, so they are found even while the template is
		// being renamed.
		String tempName = "WorkOrder_"+reqTempForm.getOldTempName();

		Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"),tempName,QueryConstants.EQUAL);
		DataObject oldFieldDO = DataAccessUtil.getInstance().get("Form_Customizer", crit);
		reqTempForm.setOldFormDO(oldFieldDO);

		// The clone is changed so oldFieldDO, kept on the form, still holds the removed rows.
		DataObject updatedDO = (DataObject) oldFieldDO.clone();
		updatedDO.deleteRows("Form_Customizer", crit);

		ResourcesUtil.getInstance().update(updatedDO);

		tempConfJSON = addFieldDetails(reqTempForm,tempDO);

		return tempConfJSON;
	}

}
