/*
 * Shapes task template records for API output, both in the standalone task template list and when
 * templates are reached through an association. initListRendering stores a map from template ID to
 * associated module names as a transient value on the request, and transformEntityJSON reads it
 * back for each record of the native list, so the two must run in that order within one request.
 * Per record it also adds an inline image token and an effort display string, and renames the
 * template link for associations. It also checks group and owner for allowed values requests.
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
     * True when the entity is anything other than task_template itself, meaning the transformer
     * serves an association path; fixed at construction.
     */
    protected final boolean isAssociationOperation;
    
    public TaskTemplateTransformer(Entity entity) {
        super(entity);
        isAssociationOperation = !entity.getName().equals("task_template");
    }
  
    @Override
    public void initListRendering(APIRequest apiRequest, final Map<Long, Object[]> resultObj) throws Exception {
    	// The map is built in one call for all result IDs, and only for the top-level native list.
    	if(apiRequest.navigationInfo == null && !isAssociationOperation) {
    		Map<Long, java.util.List<String>> idAssociationMap = TaskTemplateUtil.getAssociatedModulesMap(new ArrayList<Long>(resultObj.keySet()));
    		apiRequest.setTransientValue("associated_module_mapping", idAssociationMap);
    	}
    }

    @Override
    public void transformEntityJSON(final EntityBeanObject entityJSON, final ListInfo listInfo, final Map additionalInfo, final NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

        if(!entityJSON.isNull("description")) {
        	// The image token is keyed by the linked task_template ID when the record carries one,
        	// otherwise by the record's own ID.
        	Long taskTempID =  entityJSON.has("task_template")?(entityJSON.getJSONObject("task_template")).getLong("id"):entityJSON.getId();
        	entityJSON.put("image_token", InlineImageUtil.getInstance().getImageToken("task_template",taskTempID,null));
        }
        
        if(entityJSON.has("estimated_effort"))
		{
			JSONObject estimatedObjects =  entityJSON.getJSONObject("estimated_effort");
			// optLong yields 0 for a missing unit, so an effort holding only hours 3 is passed as
			// 0 days, 3 hours, 0 minutes.
			Long estimated_days= estimatedObjects.optLong("days"); 
			Long estimated_hours = estimatedObjects.optLong("hours");   
			Long estimated_minutes = estimatedObjects.optLong("minutes");
			estimatedObjects.put("display_value",	(TaskUtil.getInstance().getEstimatedEffortDisplayValue(estimated_days,estimated_hours,estimated_minutes)));
		}    
        
        if(isAssociationOperation && navInfo != null && entityJSON.has("task_template")) { //replace task_template field with associated_task_template for api association operation
        	entityJSON.put("associated_task_template", EntityBeanUtil.getTempObject("task_template", entityJSON.getEntityBeanObject("task_template").getId()));
        	entityJSON.remove("task_template");
        }

        // The map must have been stored by initListRendering earlier in the same request; a record
        // with no entry in it gets a null associated_modules.
        if(navInfo == null && !isAssociationOperation && listInfo != null) { //associated modules for native task template list view
        	Map<Long, java.util.List<String>> idAssociationMap = (Map)APIContext.getAPIRequest().getTransientValue("associated_module_mapping");
        	entityJSON.put("associated_modules", idAssociationMap.get(entityJSON.getId()));
        }

        validateAndSetGroup(entityJSON, navInfo);

    }

	private void validateAndSetGroup(EntityBeanObject entityJSON, NavigationInfo navInfo)
			throws Exception {
		APIRequest req = APIContext.getAPIRequest();
		List<String> restrictedModules = Arrays.asList(new String[]{"project","milestone"});
		// Group and owner checks are skipped when there is no navigation, no grandparent, or the
		// grandparent is a project or milestone, so past the check below navInfo and its
		// grandparent are non-null.
		boolean isRestrictedModule = navInfo == null || navInfo.getGrandParentInfo() == null || restrictedModules.contains(navInfo.getGrandParentInfo().getParentEntity().getName());
		if(req != null && "allowed_values".equals(req.convenienceOperationName) && req.convenienceOperationParam != null && !isRestrictedModule){
			Long groupId = null;
			String key = "group";
			JSONObject group = entityJSON.optJSONObject(key);
			// The group is looked up under group first and then marked_group; key remembers which
			// name was found so any correction is written back under it.
			if(group == null) {
				key = "marked_group";
				group = entityJSON.optJSONObject(key);
			}
			String firstToken = req.firstTokenInPath;
			Entity entity = firstToken != null ? Entity.getByPath("/"+firstToken) : null;
			JSONObject parentSite = navInfo.getGrandParentInfo().getParentBean() != null ? navInfo.getGrandParentInfo().getParentBean().optJSONObject("site") : null;
			Long parentSiteId = parentSite != null ? parentSite.getLong("id") : null;
			if(group != null){
				if(entity instanceof SDModule && ((SDModule)entity).isCustomModule()) {
					String parentEntity = req.navigationInfo.getParentEntity().getName();
					if(req.navigationInfo.getGrandParentInfo() != null) {
						parentEntity = req.navigationInfo.getGrandParentInfo().getParentEntity().getName();
					}

					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("QueueDefinition"));
					selectQuery.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
					// For custom modules the group is kept only if a QueueDefinition row matches
					// its ID once the configured group criteria are added; a missing id is queried
					// as -1.
					Criteria cr = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), group.optLong("id", -1),0);
					cr = CommonUtil.getInstance().getCriteriaFromConfig("group_criteria", parentEntity, "tasks", Entity.getByName("support_group"), cr, req, false, null);
					selectQuery.setCriteria(cr);
					DataObject activeQueueDO = DataAccessUtil.getInstance().get(selectQuery);
					Row row = activeQueueDO.getRow("QueueDefinition");
					if(row != null){
						groupId = row.getLong("QUEUEID");
					}
				}else{
					groupId = QueueUtil.getInstance().validateAndGetGroupIdForWorkOrderAPI(group, parentSiteId, group.getLong("id"));
				}
				// A rejected group is set to null; an accepted group whose ID differs, e.g. 12
				// returned for a requested 7, is rewritten with the new ID as a string, its queue
				// name and the parent site.
				if(groupId==null) {
					entityJSON.put(key,JSONObject.NULL);
				} else if(groupId != group.getLong("id")) {
					entityJSON.put(key, new JSONObject().put("site",new JSONObject().put("id",parentSiteId)).put("id",String.valueOf(groupId)).put("name",QueueUtil.getInstance().getQueueName(groupId,parentSiteId)));
				}
			}
			key = "owner";
			JSONObject tech = entityJSON.optJSONObject(key);
			if(tech == null) {
				key = "marked_owner";
				tech = entityJSON.optJSONObject(key);
			}
			// For custom modules the owner must be among the technicians of the validated group,
			// or, with no group, appear in a user search by ID on the owner path limited to 100
			// rows; otherwise the work order validator decides, using the group ID as context. An
			// owner that fails is set to null and never rewritten.
			if (tech != null) {
				Long techId = null;
				if (entity instanceof SDModule && ((SDModule) entity).isCustomModule()) {
					long id = tech.optLong("id", -1);
					if (groupId!=null && groupId != -1) {
						Hashtable technicians = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupId + "");
						if(technicians != null && technicians.containsKey(id)){
							techId = id;
						}
					} else {
						JSONObject searchCriteria = new JSONObject();
						searchCriteria.put("field", "id");
						searchCriteria.put("condition", "is");
						searchCriteria.put("value", id);
						JSONObject listInfo = new JSONObject();
						listInfo.put("search_criteria",searchCriteria);
						listInfo.put("row_count",100);
						List<Long> allowedTechs = CommonUtil.getInstance().getUserList("user",APIContext.getAPIRequest().reqPath+"/owner",listInfo);
						if(allowedTechs != null && allowedTechs.size()>0){
							for (Long technicianId : allowedTechs) {
								if (technicianId.equals(id)) {
									techId = technicianId;
									break;
								}
							}
						}
					}
				} else {
					techId = HdUserAdminUtil.getInstance().validateAndGetTechIdForWorkOrderAPI(tech, parentSiteId, groupId);
				}
				if(techId == null){
					entityJSON.put(key,JSONObject.NULL);
				}
			}

		}
	}

	@Override
	public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception{
		APIRequest apiRequest = APIContext.getAPIRequest();
		// For web-client requests the project_template built for the first record is stored on the
		// request, and later records in that request receive that stored object.
		if("project_template".equals(field.getName()) && SDPAPIUtil.fromWebClient(apiRequest)){
			EntityBeanObject eob = (EntityBeanObject) apiRequest.getTransientValue("projectTemplatePartialData");
			if(eob == null) {
				super.putInJSONObject(entityJSON, field, value, listInfo);
				apiRequest.setTransientValue("projectTemplatePartialData",entityJSON.get("project_template"));
			} else {
				entityJSON.put("project_template", eob);
			}
			return;
		}
		super.putInJSONObject(entityJSON, field, value, listInfo);
	}
}
