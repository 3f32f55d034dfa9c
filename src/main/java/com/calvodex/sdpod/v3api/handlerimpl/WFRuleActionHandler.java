/*
 * Handles the mappings between workflow rules and actions. When a mapping is rendered, its action
 * reference is expanded into the action's own fields; other reference columns render as their id
 * only, and plain columns pass through the entity transformer. Deleting a mapping also deletes the
 * WFAction row it points to.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WFRuleActionHandler extends DefaultEntityHandler {

    public WFRuleActionHandler (Entity entity){
        super(entity);
    }
	private static Logger logger = Logger.getLogger(WFRuleActionHandler.class.getName());
	// For the action column, the full action's non-internal fields are fetched instead of just its id.
	protected void putInPartialObject(JSONObject obj, String colName, Object value) throws Exception
	{
		// colName must name a field of this entity, since the field is dereferenced without a
		// check.
		Field field = EntityFields.getFieldByName(entity, colName);
		Entity refEntity = field.getRefEntity();
		if (refEntity != null) {
			Long refEntityId = (Long) value;
			if (refEntityId == null) {
				obj.put(field.getName(), JSONObject.NULL);
			} else {
				EntityBeanObject refEntityBeanObj = refEntity.getNewBeanObject();
				refEntityBeanObj.setPartialObject(true);
				if ("action".equals(colName) && value != null) {
					// The action is loaded with a nested GET through the wfaction handler. Only
					// keys that are known, non-internal wfaction fields are copied, so any other
					// keys in the response are dropped.
					APIHandler handler = EntityLocator.getEntityHandler(Entity.getByName("wfaction"));
					APIRequest apiRequest = APIRequest.getInstance(new InputData(null, Entity.getByName("wfaction"), (Long) value), null, true, EntityOperation.GET);
					handler.handleAPICall(apiRequest);
					JSONObject responseObj = apiRequest.er.getResultJSON(EntityOperation.GET);
					JSONObject responseActionObj = responseObj.getJSONObject("wfaction");
					if (responseActionObj != null) {
						Iterator itr = responseActionObj.keys();
						while (itr.hasNext()) {
							String key = itr.next().toString();
							Object val = responseActionObj.get(key);
							Field actField = Entity.getByName("wfaction").getFieldByName(key);
							if (actField != null && !actField.isInternal()) {
								refEntityBeanObj.put(key, val);
							}

						}
					}
				} else {
					// Other references carry only their id, written as a string.
					refEntityBeanObj.put("id", String.valueOf(refEntityId));
				}
				obj.put(field.getName(), refEntityBeanObj);
			}
		} else {
			EntityTransformer transformer = entity.getTransformer();
			// Identifier fields are left out of the partial object; every other plain value is
			// stored after transformation.
			if (!field.isIdentifier()) {
				value = transformer.getTransformedValue(field, value, null);
				obj.put(field.getName(), value);
			}
		}
	}
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		// The superclass delete runs first, and ACTIONID is then read from the in-memory entityDO.
		// Only the action of the first WFRule_Action_Map row is deleted.
		super.handleDelete(entityDO,apiRequest ,entityJSON);
		if(entityDO != null && entityDO.containsTable("WFRule_Action_Map"))
		{
			Long actionId = (Long)entityDO.getFirstValue("WFRule_Action_Map","ACTIONID");
			Criteria delCrit = new Criteria(Column.getColumn("WFAction","ACTIONID"),actionId,QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(delCrit);
		}
	}
}
