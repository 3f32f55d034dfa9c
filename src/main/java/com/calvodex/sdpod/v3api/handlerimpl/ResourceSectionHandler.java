/*
 * Adds two convenience operations to cached resource section handling and adjusts template layouts
 * on delete. question_options fetches the section through an internal API call, then fetches each
 * associated question's options and returns them keyed by field_key. enable_associations collects
 * the templates mapped to the section and the section's questions, aborts with error 4004 if the
 * conflict check reports a message, then places the section's mapping last in each template.
 * Deleting a section removes its placed, active mappings from each template's ordering and shifts
 * later rows up by one.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceSectionHandler extends CachedEntityHandler{

	/**
	 * Names compared with apiRequest.convenienceOperationName; GET_OPTIONS is the sub-operation
	 * passed when fetching a question's options.
	 */
	private static final String GET_QUESTION_OPTIONS = "question_options";
	private static final String ENABLE_ASSOCIATIONS = "enable_associations";
	private static final String GET_OPTIONS = "options";

	public ResourceSectionHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String operationName = apiRequest.convenienceOperationName;
		// The section id is captured before apiRequest is reassigned below, so it still refers to
		// the caller's section.
		Long resourceSectionId = apiRequest.entityId;
		
		if(GET_QUESTION_OPTIONS.equals(operationName)) {
			
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("resources");
			// apiRequest now holds the internal GET result, so the userId used for option lookups
			// comes from this request.
			apiRequest = SDPAPIUtil.invokeAPICall("resource_section", resourceSectionId, EntityOperation.GET, null, null,false, null);
			JSONObject resourceObj = (JSONObject) apiRequest.er.getData();
			// When the GET returns no data, control falls through to super.handleOperation with
			// the reassigned request.
			if(resourceObj != null) {
				JSONArray question_associations = resourceObj.getJSONArray("question_associations");
				JSONObject qnObj = new JSONObject();
				for (int i = 0; i < question_associations.length(); i++) {
					// getJSONObject, getLong and getString throw JSONException when an association
					// lacks a question, id or field_key.
					JSONObject question = question_associations.getJSONObject(i).getJSONObject("question");
					Long qnId = question.getLong("id");
					APIRequest optionsAPIRequest = SDPAPIUtil.invokeAPICall("question", qnId, EntityOperation.GET, null, null, GET_OPTIONS, false, apiRequest.userId, false, null);
					JSONObject[] answer_options = (JSONObject[]) optionsAPIRequest.result.er.getData(); 
					String field_key = question.getString("field_key");
					// A repeated field_key overwrites the earlier entry, so the result holds one
					// options array per distinct key.
					qnObj.put(field_key, answer_options);				
				}
				er.setData(qnObj);
				APIResult qnResult = new APIResult(er);
				return qnResult;
			}
		}
		else if (ENABLE_ASSOCIATIONS.equals(operationName)) {
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("resources");
			EntityMessages resEntityMsg = new EntityMessages(resourceSectionId);

			DataObject  resTemp_dobj = ResourceQuestionUtil.getInstance().getAssociatedTemplatesDO(resourceSectionId);
			Iterator itr = resTemp_dobj.getRows("ResourceTemplateMapping");
			ArrayList<Long> templateList = new ArrayList<Long>();
			while(itr.hasNext()){
				Row resTempRow = (Row) itr.next();
				Long templateId =(Long) resTempRow.get("TEMPLATEID");
				templateList.add(templateId);
			}
			
			DataObject resQnDO = ResourceQuestionUtil.getInstance().getResourceQuestionDO();
			// Only question rows whose CatResID equals this section are collected.
			Iterator resQn = resQnDO.getRows("Resource_Question", new Criteria(Column.getColumn("Resource_Question","CatResID"),resourceSectionId, QueryConstants.EQUAL));
			ArrayList<Long> qnList = new ArrayList<Long>();
			while(resQn.hasNext()){
				Long qnId = (Long) ((Row) resQn.next()).get("QUESTIONID");
				qnList.add(qnId);
			}
			
			// Any non-empty message aborts the operation before any template mapping is touched.
			String errorMsg = ResourceQuestionUtil.getInstance().checkQuestionConflictInAssociatedTemplates(qnList,resourceSectionId,templateList,true);
			if(!errorMsg.equals("")){
				throw new SDPAPIException(errorMsg, 4004);
			}
			
			// Each template is handled separately; activateResourceAssociations swallows its own
			// exceptions, so one failing template does not stop the rest and the success message
			// is still added.
			for (int i = 0; i < templateList.size(); i++) {
				Long templatId =  templateList.get(i);				
				activateResourceAssociations(templatId, resourceSectionId);
            }
			resEntityMsg.addLocalizedSuccessMessage("enable.association.success.msg");
			// This branch never reassigns apiRequest, so the message lands on the caller's
			// response object.
			apiRequest.er.addMessages(resEntityMsg);
			return new APIResult(apiRequest.er);
		}
		return super.handleOperation(apiRequest);
	}
	
	@Override
	protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
		// Parent deletion runs first; any failure in the reordering below is printed and not
		// rethrown, so the deletion stands even if template orders are left unadjusted.
		super.markAsDeleted(entity, ids, reqList);
		try
		{
				for (int i = 0; i < ids.length; i++) {
					Long resId =  ids[i];
					DataObject  dobj = ResourceQuestionUtil.getInstance().getAssociatedTemplatesDO(resId);
					Iterator itr = dobj.getRows("ResourceTemplateMapping");
					while(itr.hasNext())
					{
						Row resTempRow = (Row) itr.next();
						Long templateId =(Long) resTempRow.get("TEMPLATEID");
						Boolean is_inactive_association =(Boolean)resTempRow.get("ISDELETED");
						Integer resource_order =(Integer)resTempRow.get("RESOURCE_ORDER");
						// Mappings already deleted or unplaced (order -1) have no slot to vacate
						// and are skipped.
						if(!is_inactive_association && resource_order != -1)
						{
							setOrderForResourceDeletion(resId,templateId,resource_order);
						}
					}
				}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Vacates a section's slot in one template: rows of that template with order at or above
	 * curResOrder are loaded, the section's own row gets column and order -1, and every other
	 * loaded row's order drops by one. Example: orders 2, 3, 4 with the section at 2 become -1, 2,
	 * 3.
	 */
	protected void setOrderForResourceDeletion(Long resId, Long templateId, Integer curResOrder) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ResourceTemplateMapping"));
		Criteria crit = new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("ResourceTemplateMapping", "RESOURCE_ORDER"), curResOrder, QueryConstants.GREATER_EQUAL));
		query.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("ResourceTemplateMapping", "RESOURCE_COLUMN"), true));
		query.addSortColumn(new SortColumn(Column.getColumn("ResourceTemplateMapping", "RESOURCE_ORDER"), true));
		query.setCriteria(crit);
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		Iterator itr = dobj.getRows("ResourceTemplateMapping");

		while(itr.hasNext())
		{
			Row tempResRow  = (Row) itr.next();
			Long templateResourceId = (Long) tempResRow.get("RESOURCEID");
			if(resId.longValue() == templateResourceId.longValue())
			{
				tempResRow.set("RESOURCE_COLUMN", -1);
				tempResRow.set("RESOURCE_ORDER", -1);
			}
			else
			{
				Integer resOrder = (Integer)tempResRow.get("RESOURCE_ORDER");
				tempResRow.set("RESOURCE_ORDER", resOrder-1);
			}
			dobj.updateRow(tempResRow);
		}
		// All row changes are persisted in one update after the loop.
		DataAccessUtil.getInstance().update(dobj);
	}
	
	/**
	 * Places the section last in a template: rows are sorted by RESOURCE_ORDER descending so the
	 * first row carries the highest order, and the section's row, if not deleted, moves to column
	 * 1 at that order plus one. Example: highest order 5 gives the section order 6. Any exception
	 * is printed and swallowed, so callers never see a failure.
	 */
	protected void activateResourceAssociations(Long templateId, Long resId) throws Exception
	{
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ResourceTemplateMapping"));
			query.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "*"));
			query.addSortColumn(new SortColumn(Column.getColumn("ResourceTemplateMapping", "RESOURCE_ORDER"), false));
			Criteria crit = new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
			query.setCriteria(crit);
			DataObject dobj = DataAccessUtil.getInstance().get(query);
			
			Row maxResOrderRow = dobj.getFirstRow("ResourceTemplateMapping");
			Integer max_resource_order = (Integer) maxResOrderRow.get("RESOURCE_ORDER");
			
			Criteria resIdCrit = new Criteria(Column.getColumn("ResourceTemplateMapping", "RESOURCEID"), resId, QueryConstants.EQUAL);
			Row resRow = dobj.getRow("ResourceTemplateMapping",resIdCrit);
			if (!resRow.getBoolean("ISDELETED"))
			{
			resRow.set("RESOURCE_COLUMN", 1);
			resRow.set("RESOURCE_ORDER", max_resource_order + 1);

			dobj.updateRow(resRow);
			
			ResourcesUtil.getInstance().update(dobj);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace(); 
		}
	}
}
