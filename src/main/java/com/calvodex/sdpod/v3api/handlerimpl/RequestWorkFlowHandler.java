/*
 * Serves request workflows and adds an associated_templates convenience operation that lists the
 * request templates mapped to one workflow. Every other operation, and authorization, goes to the
 * flow-builder parent. For that operation, the workflow id from the request selects rows of the
 * template–workflow mapping table, and an inner join pulls each template's name, service category
 * and catalog flag. The rows are then turned into a JSON list response.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestWorkFlowHandler extends FlowBuilderHandler {
	public RequestWorkFlowHandler(Entity entity) {
		super(entity);
	}
	
	/**
	 * Adds no rule of its own; authorization is exactly the parent's.
	 */
	@Override
	public boolean isAuthorized (AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception 
	{
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		if ("associated_templates".equals(apiRequest.convenienceOperationName))
		{
			// Assigning entityId to a primitive long means this operation needs an entity id in
			// the request.
			long wfId = apiRequest.entityId;
			String wfTemplateMappingTable = "Request_Template_WorkFlow_Association";
			
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(wfTemplateMappingTable));
			// The inner join drops mapping rows whose template has no RequestTemplate_List row, so
			// only existing templates are listed.
			Join join = new Join (Table.getTable(wfTemplateMappingTable), Table.getTable("RequestTemplate_List"), new String[] {"TEMPLATEID"}, new String[] {"TEMPLATEID"}, Join.INNER_JOIN);
			selectQuery.addJoin (join);
			
			selectQuery.setCriteria(new Criteria(Column.getColumn(wfTemplateMappingTable, "WORKFLOWID"), wfId, QueryConstants.EQUAL));
				
			selectQuery.addSelectColumns(Arrays.asList(Column.getColumn(wfTemplateMappingTable, "TEMPLATEID"), Column.getColumn(wfTemplateMappingTable, "WORKFLOWID"), Column.getColumn("RequestTemplate_List", "TEMPLATEID"), Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE")));  
			DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
			
			// Each RequestTemplate_List row becomes one JSON object keyed with API field names
			// rather than column names, for example PARENT_SERVICE as service_category_id.
			Iterator itr = dataObject.getRows("RequestTemplate_List");
			JSONArray associatedTemplates = new JSONArray();
			int rowCount = 0;
			while (itr.hasNext()) 
			{
				JSONObject template = new JSONObject();
				Row row = (Row) itr.next();
				
				template.put("id", row.get("TEMPLATEID"));
				template.put("name", row.get("TEMPLATENAME"));
				template.put("service_category_id", row.get("PARENT_SERVICE"));
				template.put("is_service_template", row.get("IS_CATALOG_TEMPLATE"));
				associatedTemplates.put(template);
				++rowCount;
			}
			// rowCount gives the response its total; the query is read in full, so this equals the
			// number of templates in the array.
			ListResponse listResponse = new ListResponse("request_templates",associatedTemplates, new ListInfo(),new EntityMessages(),rowCount,false);
			return new APIResult(listResponse);
			
		}
		return super.handleOperation(apiRequest);
	}
	
	
	/**
	 * Looks up a template's display name by id through WOTemplateUtil's shared instance.
	 */
	protected String getTemplateNameById(long templateId) throws Exception {
		return WOTemplateUtil.getInstance().getTemplateName(templateId);
	}
}
