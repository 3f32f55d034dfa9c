/*
 * Builds display data for a translatable entity record, then runs the default transform. The
 * display name joins the entity's display value with its module's when the record has a module.
 * For category and udf_field, it finds the related sub-entities in the handler's cached
 * TranslationDetails rows. Their row id, entity name and display value go into a subEntities
 * array, and other entities get null there.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.TranslationHandler;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TranslationTransformer extends DefaultEntityTransformer{

	public TranslationTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		TranslationHandler handlerInstance = (TranslationHandler) entity.getHandlerInstance();
		String translatedEntityName = entityJSON.getString("name");
		JSONObject[] subEntities = null;
		if(!entityJSON.isNull("module")) {
			// For example, display values "Priority" and "Request" give "Priority - Request".
			entityJSON.put("display_name",Entity.getByName(translatedEntityName).getDisplayValue()+" - "+ Entity.getByName(entityJSON.getString("module")).getDisplayValue());
		}else {
			entityJSON.put("display_name", Entity.getByName(translatedEntityName).getDisplayValue());
		}
		// Reads the handler's cached translation rows instead of querying, so sub-entity ids come
		// from that cache.
		DataObject dob = handlerInstance.getFromCache();
		if(translatedEntityName.equals("category")) {
			// Category's sub-entities are the subcategory and item entities, matched by the ENTITY
			// column.
			String[] subEnt = {"subcategory","item"};
			// 8: IN comparator
        	Criteria criteria = new Criteria(Column.getColumn("TranslationDetails", "ENTITY"), subEnt, QueryConstants.IN);
        	Iterator itr = dob.getRows("TranslationDetails", criteria);
        	
        	// The array is sized for those two entity names, and slots follow the cache's row
        	// order.
        	subEntities = new JSONObject[2];
        	int i = 0;
        	while(itr.hasNext()) {
        		Row r = (Row) itr.next();
        		subEntities[i] = new JSONObject().put("id",r.get("ID").toString()).put("name", r.getString("ENTITY")).put("display_name", Entity.getByName(r.getString("ENTITY")).getDisplayValue());
				i++;
			}
		}else if(translatedEntityName.equals("udf_field")) {
			// There is one slot per translated sub-field of udf_field, and each slot is filled
			// with the option entity for the module's category.
			List<Field> subFields = EntityFields.getTranslatedSubEntityFields(Entity.getByName("udf_field"));
			subEntities = new JSONObject[subFields.size()]; 
			for(int i=0;i<subEntities.length;i++) {
				Entity udfModule = Entity.getByName(entityJSON.getString("module"));
				// For modules that are not SDModule instances, the slots stay null.
				if(udfModule instanceof SDModule) {
					Long categoryId = ((SDModule)udfModule).getCategoryId();
					Entity optionEntity = AdditionalFieldUtil.getOptionEntityByCategory(new JSONObject().put("id", categoryId));
					// 0: EQUAL comparator
					Criteria criteria = new Criteria(Column.getColumn("TranslationDetails", "ENTITY"), optionEntity.getName(), QueryConstants.EQUAL);
					// Looks up the cached translation row for that option entity by its name.
					Row subEntityRow = dob.getRow("TranslationDetails", criteria);
					String id = subEntityRow.get("ID").toString();
					subEntities[i] = new JSONObject().put("id", id).put("name", optionEntity.getName()).put("display_name", optionEntity.getDisplayValue());
				}
			}
		}
		// Set before the default transform so that transform sees the array.
		entityJSON.put("subEntities", subEntities);
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
	}
}
