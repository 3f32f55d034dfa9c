/*
 * Shapes technician records during instance export. It gathers ids across the full technician
 * list, strips several fields from each fetched technician JSON in place, and rewrites two
 * association fields. For associated roles, the exported role ids are looked up again through the
 * internal role list API, so only ids that call returns are kept, each reduced to an object
 * holding just its id. Associated sites are reordered by numeric id.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianBackupHandler extends ExportInstanceAPIHandler {
	
	private static final String CI_PEOPLE_FIELDS="ci_people_fields";
	private static final String CI_DEFAULT_FIELDS="ci_default_fields";
	private static final String IS_IN_AD="is_in_ad";
	protected static final String ASSOCIATED_ROLES="associated_roles";
	private static final String ORG_ROLES="org_roles";
	private static final String ASSOCIATED_SITES="associated_sites";
	
	@Override
	protected void backupModuleSpecialOperation(String entityName) throws Exception {
		// The entity metadata is looked up by name, and its API entity path decides where ids are
		// collected from.
		InstanceBREntityMetaDataHolder.InstanceEntity instanceEntity=InstanceBREntityMetaDataHolder.InstanceEntity.getEntity(entityName);
		
		getEntityIdsForGetAllEntities(entityName, null, instanceEntity.getAPIEntityObj().getPath(), null);
	}
	
	@Override
	protected Boolean preInvokeForEntityJSON(InstanceBREntityMetaDataHolder.InstanceEntity instanceBREntity, JSONObject fetchedResultantJSON) throws Exception {
		// Only technician JSON is trimmed and other entities pass through unchanged. techObject is
		// the same reference as the fetched JSON, so removals change the object the caller holds.
		if("technician".equalsIgnoreCase(instanceBREntity.getAPIEntityName())) {
			JSONObject techObject=fetchedResultantJSON;
			techObject.remove(CI_PEOPLE_FIELDS);
			techObject.remove(CI_DEFAULT_FIELDS);
			techObject.remove(IS_IN_AD);
			techObject.remove(ORG_ROLES);
			techObject.remove("is_ai_agent");
		}
		
		// The result is FALSE for every entity, whether or not any fields were removed.
		return Boolean.FALSE;
	}
	
	@Override
	protected void modifyEntityJSONFieldValue(InstanceBREntityMetaDataHolder.InstanceEntity instanceBREntity, InstanceBREntityMetaDataHolder.InstanceEntity parentInstanceBREntity, String fieldName, JSONObject fetchedResultantJSON)
	        throws Exception {
		String entityName = instanceBREntity.getAPIEntityName();
		// This branch runs only for a technician, only while the associated_roles field is being
		// processed, and only when the JSON actually holds that field.
		if ("technician".equalsIgnoreCase(entityName) && ASSOCIATED_ROLES.equalsIgnoreCase(fieldName) && fetchedResultantJSON.has(ASSOCIATED_ROLES)) {
			
			// Builds list_info for one page starting at index 1, sized by
			// ExportImportUtil.ROW_COUNT_VALUE. It uses an id IN filter whose values array starts
			// empty and is filled below, and only the id field is returned.
			JSONObject listInfoObj = new JSONObject()
			        .put("row_count", ExportImportUtil.ROW_COUNT_VALUE)
			        .put("get_total_count", Boolean.TRUE)
			        .put("start_index", 1)
			        .put("search_criteria", new JSONArray().put(new JSONObject("{\"condition\":\"eq\",\"field\":\"id\",\"logical_operator\":\"IN\",\"values\":[]}")))
			        .put("fields_required", new JSONArray().put("id"));

			JSONArray associated_roleArray = fetchedResultantJSON.getJSONArray(ASSOCIATED_ROLES);
			// Every role object must carry a numeric id, because getLong throws otherwise. For
			// example, roles [{id:5},{id:9}] fill values with [5,9].
			for (int i = 0; i < associated_roleArray.length(); i++) {
			    listInfoObj.getJSONArray("search_criteria").getJSONObject(0).getJSONArray("values").put(associated_roleArray.getJSONObject(i).getLong("id"));
			}
			
			Entity entityObj = Entity.getByName("role");
			
			// The list call runs as the user held in MDHThreadLocal, so the result holds only the
			// roles that call returns for those ids.
			InternalAPICallDetail.InternalAPICallResult rolegetAPIResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(entityObj, listInfoObj).setUserId(MDHThreadLocal.getUserId()).buildAndInvoke();
			JSONObject[] allowedRolesArray = (JSONObject[])rolegetAPIResult.getApiResult().er.getData();
			// Each returned role shrinks to {id}, dropping any other fields. An id the role API
			// did not return is simply absent from the result.
			List<JSONObject> filteredList = Arrays.asList(allowedRolesArray).stream()
					.map(jsonObject -> {
			            JSONObject filteredObject = new JSONObject();
			            filteredObject.put("id", jsonObject.get("id"));
			            return filteredObject;
			        })
			        .collect(Collectors.toList());
			// JSONObject.put wraps the List as a JSONArray, so the field keeps its array shape.
			fetchedResultantJSON.put(ASSOCIATED_ROLES, filteredList);
		}else if ("technician".equalsIgnoreCase(entityName) && ASSOCIATED_SITES.equalsIgnoreCase(fieldName) && fetchedResultantJSON.has(ASSOCIATED_SITES)) {
            // The sites come out of toList as maps and are rebuilt as JSONObjects. Each id is read
            // as a string and parsed to a long, so the sort is numeric: ids "12" and "3" end up as
            // 3 then 12, whereas string order would put 12 first.
            List<JSONObject> sortedSites = fetchedResultantJSON.getJSONArray(ASSOCIATED_SITES)
                    .toList()
                    .stream()
                    .map(site -> new JSONObject((Map<String, Object>) site))
                    .sorted(Comparator.comparingLong(site -> Long.parseLong(site.getString("id"))))
                    .collect(Collectors.toList());
            fetchedResultantJSON.put(ASSOCIATED_SITES, new JSONArray(sortedSites));
        }
	}
}
