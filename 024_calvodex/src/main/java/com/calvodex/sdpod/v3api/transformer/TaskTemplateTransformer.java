/*
 * Shapes the API JSON for task templates, both as standalone entities and when reached through an
 * association, meaning any entity name other than "task_template". For top-level list requests,
 * initListRendering loads the associated-module map for all result ids in one call and stores it
 * as a request transient value. transformEntityJSON later reads that value per row, so the list
 * hook must run before the per-entity transform. transformEntityJSON also adds an image token when
 * a description exists, builds an effort display value and renames the nested template in
 * association views. It then clears group and owner values that fail validation during
 * allowed_values calls. putInJSONObject builds the project_template value once per web client
 * request and reuses it for later rows.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.util.TaskTemplateUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TaskTemplateTransformer extends EntityTransformer {
	
	/**
	 * True for every entity name except "task_template"; it switches the transformer into
	 * association behaviour.
	 */
	protected final boolean isAssociationOperation;
	public TaskTemplateTransformer(Entity entity) {
		super(entity);
		this.isAssociationOperation = !entity.getName().equals("task_template");
	}
	
	@Override
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj)throws Exception{
		// Only top-level, non-association requests need the module mapping; collecting every
		// result id lets one lookup serve the whole page.
		if(apiRequest.navigationInfo == null && !isAssociationOperation) {
			Map<Long, List<String>> idAssociationMap = TaskTemplateUtil.getAssociatedModulesMap(new ArrayList<Long>(resultObj.keySet())); 
			apiRequest.setTransientValue("associated_module_mapping", idAssociationMap);
		}
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		if(!entityJSON.isNull("description")) {
			// In association payloads the template id sits in the nested task_template object;
			// otherwise the entity's own id is used.
			Long taskTempID = entityJSON.has("task_template") ? entityJSON.getJSONObject("task_template").getLong("id") : entityJSON.getId();
			entityJSON.put("image_token",InlineImageUtil.getInstance().getImageToken("task_template",taskTempID, null));
		}
		if(entityJSON.has("estimated_effort")){
			JSONObject estimatedObjects=entityJSON.getJSONObject("estimated_effort");
			// optLong yields 0 for a missing part, so {"hours": 2} is passed on as 0 days, 2 hours
			// and 0 minutes.
			Long estimated_days = estimatedObjects.optLong("days");
			Long estimated_hours = estimatedObjects.optLong("hours");
			Long estimated_minutes = estimatedObjects.optLong("minutes");
			estimatedObjects.put("display_value", TaskUtil.getInstance().getEstimatedEffortDisplayValue(estimated_days, estimated_hours, estimated_minutes));
		}
		// Replaces the nested task_template with a reference object built from its id under
		// associated_task_template, then drops the original key.
		if(isAssociationOperation && navInfo != null && entityJSON.has("task_template")) {
			entityJSON.put("associated_task_template", EntityBeanUtil.getTempObject("task_template",entityJSON.getEntityBeanObject("task_template").getId()));
			entityJSON.remove("task_template");
		}
		// Uses the same conditions as initListRendering, which stored the map under this key; a
		// non-null listInfo limits this to list rendering. get returns null for an id with no
		// entry in the map.
		if(navInfo == null && !isAssociationOperation && listInfo != null) {
			Map<Long, List<String>> idAssociationMap = (Map<Long, List<String>>)APIContext.getAPIRequest().getTransientValue("associated_module_mapping");
			entityJSON.put("associated_modules",idAssociationMap.get(entityJSON.getId()));
		}
		// validate group and tech for template
		validateAndSetGroup(entityJSON, navInfo);
	}
	
	/**
	 * Acts only on allowed_values convenience requests that carry a parameter and have a
	 * grandparent that is neither a project nor a milestone. It checks the group, then the owner.
	 * A group that fails validation is set to JSON null, and one resolved to another id is
	 * replaced. An owner that fails is set to JSON null. Custom modules validate with a configured
	 * query and user lists; other modules use the work-order validators with the grandparent's
	 * site.
	 */
	private void validateAndSetGroup(EntityBeanObject entityJSON, NavigationInfo navInfo) throws Exception {
		
		APIRequest req = APIContext.getAPIRequest();
		
		// Skip group/technician validation when there is no grandparent or the grandparent is a project or milestone
		List<String> restrictedModules = Arrays.asList(new String[]{"project", "milestone"});
		// Because a null navInfo or grandparent makes this flag true, the grandparent dereferences
		// below run only when both exist.
		boolean isRestrictedModule = navInfo == null || navInfo.getGrandParentInfo() == null || restrictedModules.contains(navInfo.getGrandParentInfo().getParentEntity().getName());
		if(req != null && ("allowed_values".equals(req.convenienceOperationName) && req.convenienceOperationParam != null) && !isRestrictedModule) {
			
			Long groupId = null;
			String key = "group";
			// key records which field name held the group, so the result is written back under
			// that same name.
			JSONObject group = entityJSON.optJSONObject(key);
			
			if(group == null) {
				key = "marked_group";
				group = entityJSON.optJSONObject(key);
			}
			String firstToken = req.firstTokenInPath;
			// The entity for the first path token decides whether the custom-module branches
			// apply.
			Entity entity = firstToken != null ? Entity.getByPath("/"+firstToken) : null;
			JSONObject parentSite = navInfo.getGrandParentInfo().getParentBean() != null ? navInfo.getGrandParentInfo().getParentBean().optJSONObject("site") : null;
			// Stays null when the grandparent has no bean or that bean has no site.
			Long parentSiteId = parentSite != null ? parentSite.getLong("id") : null;
			if(group != null) {
				if(entity instanceof SDModule && ((SDModule)entity).isCustomModule()) {
					// The criteria config is keyed by the grandparent entity name when a
					// grandparent exists, otherwise by the parent's name.
					String parentEntity = req.navigationInfo.getParentEntity().getName();
			         if(req.navigationInfo.getGrandParentInfo() != null){
			        	 parentEntity = req.navigationInfo.getGrandParentInfo().getParentEntity().getName();
			         } 
					
					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("QueueDefinition"));
					selectQuery.addSelectColumn(Column.getColumn("QueueDefinition","QUEUEID"));
					// Starts from a match on the group id (-1 if absent) and lets the
					// group_criteria config for tasks under this parent extend it; the group is
					// valid only if a row comes back.
					Criteria cr = new Criteria(Column.getColumn("QueueDefinition","QUEUEID"),group.optLong("id", -1),0);
					cr = CommonUtil.getInstance().getCriteriaFromConfig("group_criteria",parentEntity,"tasks",Entity.getByName("support_group"),cr,req,false,null);
					selectQuery.setCriteria(cr);
					DataObject activeQueueDO = DataAccessUtil.getInstance().get(selectQuery);
					Row row = activeQueueDO.getRow("QueueDefinition");
					if(row != null) {
						groupId = row.getLong("QUEUEID");
					}
				} else {
					// Non-custom modules validate the group against the parent site through the
					// work-order validator.
					groupId = QueueUtil.getInstance().validateAndGetGroupIdForWorkOrderAPI(group, parentSiteId, group.getLong("id"));
				}
				
				if(groupId == null) {
					entityJSON.put(key, JSONObject.NULL);
				} else if(groupId != group.getLong("id")) {
					JSONObject newGroup = new JSONObject().put("site", new JSONObject().put("id", parentSiteId)).put("id", String.valueOf(groupId)).put("name", QueueUtil.getInstance().getQueueName(groupId));
					if(group.has("translated_name")) {
						 newGroup.put("translated_name", TranslationUtil.getInstance().getTranslatedValue(req.entity.getName(),"support_group",groupId,"name"));
					}
					entityJSON.put(key, newGroup);
				}
			}
			
			// key is reused to track whether the owner came from owner or marked_owner.
			key = "owner";
			JSONObject tech = entityJSON.optJSONObject(key);
	
			if(tech == null) {
				key = "marked_owner";
				tech = entityJSON.optJSONObject(key);
			}
			 if(tech != null) {
				 Long techId = null;
				 if(entity instanceof SDModule && ((SDModule)entity).isCustomModule()) {
						long id =tech.optLong("id", -1);
						// Without a usable group, the owner is valid only if the owner lookup for
						// this request path, searched by that id with up to 100 rows, returns it.
						if(groupId == null || groupId == -1 ) {
							JSONObject searchCriteria = new JSONObject();
							searchCriteria.put("field", "id");
							searchCriteria.put("condition", "is");
							searchCriteria.put("value", id);
								
							JSONObject listInfo = new JSONObject();
							listInfo.put("search_criteria", searchCriteria);
							listInfo.put("row_count", 100);
							
							List<Long> allowedTechs = CommonUtil.getInstance().getUserList("user", APIContext.getAPIRequest().reqPath + "/owner",listInfo);
							if(allowedTechs != null && allowedTechs.size()>0) {
								for(Long technicianId :allowedTechs) {
									if(technicianId.equals(id)) {
										techId = technicianId;
										break;
									}
								}
							}
						}else {
							// With a group, the owner must be one of that queue's technicians; the
							// primitive id is boxed to a Long for the key lookup.
							Hashtable technicians = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupId+"");
							if(technicians != null && technicians.containsKey(id)) {
								techId = id;
							}
						}
					}
					else {
						// Non-custom modules use the work-order technician validator with the site
						// and the group id, which may be null.
						techId = HdUserAdminUtil.getInstance().validateAndGetTechIdForWorkOrderAPI(tech, parentSiteId, groupId);
					}
					// An invalid owner is only cleared; unlike the group, a valid owner is never
					// replaced.
					if(techId == null) {
						entityJSON.put(key, JSONObject.NULL);
					}
				}
		}
	}

	/**
	 * For web client requests, the first project_template value built is stored as the transient
	 * "projectTemplatePartialData", and later calls put that same object instead of building it
	 * again. Other fields and other clients go straight to the base class.
	 */
	@Override
	public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception{
		APIRequest apiRequest = APIContext.getAPIRequest();
		if("project_template".equals(field.getName()) && SDPAPIUtil.fromWebClient(apiRequest)) {
			EntityBeanObject eob = (EntityBeanObject) apiRequest.getTransientValue("projectTemplatePartialData");
			if(eob == null) { 
				super.putInJSONObject(entityJSON, field, value, listInfo);
				apiRequest.setTransientValue("projectTemplatePartialData", entityJSON.get("project_template"));
			}
			else {
				entityJSON.put("project_template",eob);
			}
		} else {
			super.putInJSONObject(entityJSON, field, value, listInfo);
		}
	}
}
