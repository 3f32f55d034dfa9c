/*
 * Serves API operations on lifecycle node records through a cached entity handler. Before a node
 * is added or edited, its UI attributes are turned into a string. When the node is read back, that
 * text is parsed into a nested JSON object again. Adding or deleting a node writes a "NODE ADDED"
 * or "NODE DELETED" entry into the lifecycle transient object of the top-level request.
 * getPartialData builds a partial bean from the cached data object, taking status name and color
 * from the start or end node definitions or from the referenced status entity.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NodeBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.lifecycle.LifeCycleTransientObject;
import com.calvodex.sdpod.v3api.utils.lifecycle.LifeCycleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NodeHandler extends CachedEntityHandler {

	public NodeHandler(Entity entity) {
		super(entity);
	}

	private static Logger logger = Logger.getLogger(NodeHandler.class.getName());

	/**
	 * Lists the fields that are resolved outside the node's own row. Only a "status" node entity
	 * has any (name and color); any other name gives an empty list, so getPartialData then reads
	 * every field from the node row.
	 */
	private static ArrayList<String> getRequiredFields(String nodeEntity) {
		ArrayList<String> fields = new ArrayList<String>();
		if ("status".equals(nodeEntity)) {
			fields.add("name");
			fields.add("color");
		}
		return fields;
	}

	@Override
	protected void putInPartialObject(JSONObject obj, String colName, Object value) throws Exception {
		super.putInPartialObject(obj, colName, value);
		if ("ui_attributes".equals(colName) && value != null) {
			JSONObject uiAttrObj = new JSONObject(value.toString());
			obj.put("ui_attributes", uiAttrObj);
		}
	}

	/**
	 * Copies only the requested fields that the fetched bean actually has. The map is empty when
	 * the entity name is null, the name is unknown to Entity.getByName, or the fetch returns
	 * nothing, so lookups on it yield null.
	 */
	private HashMap<String, Object> getNodeDetails(Long entityId, String entity, ArrayList<String> fields) throws Exception {

		HashMap<String, Object> fieldsMap = new HashMap<String, Object>();
		if (entity != null && Entity.getByName(entity) != null) {
			EntityBeanObject eobj = getReferEntityValue(entity, entityId);
			if (eobj != null) {
				for (String field : fields) {
					if (eobj.has(field)) {
						fieldsMap.put(field, eobj.get(field));
					}
				}
			}
		}
		return fieldsMap;
	}

	private EntityBeanObject getReferEntityValue(String entityName, Long entityId) throws Exception {
		if (entityId != null) {
			// Runs an internal GET on the referenced entity as the current request's user. A null
			// id, a failed call or missing data returns null instead of throwing.
			APIRequest referEntityReq = SDPAPIUtil.invokeAPICall(entityName, entityId, EntityOperation.GET, null, null, null, false,
					APIContext.getAPIRequest().userId, true , null);
			if (SDPAPIUtil.isAPICallSuccessfull(referEntityReq) && referEntityReq.er.getData() != null) {
				EntityBeanObject obj = (EntityBeanObject) referEntityReq.er.getData();
				return obj;
			}
		}
		return null;
	}

	/**
	 * Only "add" is handled, and no field diffs are returned in any case.
	 */
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		if ("add".equals(operation)) {
			APIRequest apiReq = APIContext.getAPIRequest();
			// Inside a sub-request the transient object is looked up on the parent request, so the
			// history entry is recorded against that request.
			if (apiReq instanceof APIRequest.SubApiRequest) {
				apiReq = ((APIRequest.SubApiRequest) APIContext.getAPIRequest()).getParentRequest();
			}
			LifeCycleTransientObject lifeCycleTransObj = LifeCycleUtil.getLifeCycleTransientObject(apiReq);
			JSONObject detailsJson = new JSONObject();
			JSONObject nodeJson = new JSONObject();
			NodeBean newNodeBean = (NodeBean) newBean;
			// A name given on the bean wins. Otherwise the name is resolved from the node id
			// through the lifecycle module, and if both are absent the node object stays empty.
			if (newNodeBean.getName() != null) {
				nodeJson.put("name", newNodeBean.getName());
			} else {
				Long nodeId = newNodeBean.getNodeID();
				if (nodeId != null) {
					String nodeName = LifeCycleUtil.getInstance(lifeCycleTransObj.getLifeCycleModule()).getNodeName(nodeId);
					nodeJson.put("name", nodeName);
				}
			}
			detailsJson.put("node", nodeJson);
			LifeCycleUtil.addHistoryInTransientObject(lifeCycleTransObj, "NODE ADDED", null, detailsJson);
		}
		return null;
	}

	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj,
			Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// Only "delete" adds history here; the name is resolved from the id on the deleted node's
		// partial object.
		if ("delete".equals(operation)) {
			APIRequest apiReq = APIContext.getAPIRequest();
			if (apiReq instanceof APIRequest.SubApiRequest) {
				apiReq = ((APIRequest.SubApiRequest) APIContext.getAPIRequest()).getParentRequest();
			}
			LifeCycleTransientObject lifeCycleTransObj = LifeCycleUtil.getLifeCycleTransientObject(apiReq);
			JSONObject detailsJson = new JSONObject();
			JSONObject nodeJson = new JSONObject();
			Long nodeId = partialObj.optLong("id");
			if (nodeId != null) {
				String nodeName = LifeCycleUtil.getInstance(lifeCycleTransObj.getLifeCycleModule()).getNodeName(nodeId);
				nodeJson.put("name", nodeName);
			}
			detailsJson.put("node", nodeJson);
			LifeCycleUtil.addHistoryInTransientObject(lifeCycleTransObj, "NODE DELETED", null, detailsJson);
		}
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		NodeBean nodeBean = (NodeBean) apiRequest.inputData.getCurrentBeanObject();
		// Turns the UI attributes into their string form before the superclass builds the row,
		// which is the reverse of the parsing in putInPartialObject.
		nodeBean.setUiAttributesAsString(nodeBean.getUiAttributes());
		return super.convertToDO(apiRequest);
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		NodeBean nodeBean = (NodeBean) apiRequest.inputData.getCurrentBeanObject();
		// Edits need the same string conversion before the superclass applies the changes.
		nodeBean.setUiAttributesAsString(nodeBean.getUiAttributes());
		super.updateDOForEdit(apiRequest, dobj);
	}

	@Override
	public EntityBeanObject getPartialData(Long id) throws Exception {
		LifeCycleTransientObject lcTrans = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
		String module = lcTrans.getLifeCycleModule();
		DataObject dobj = getFromCache();
		EntityBeanObject beanObj = entity.getNewBeanObject();
		Field identifierField = EntityFields.getIdentifierField(entity);
		// A criteria row with only the identifier set, used to pick this node's rows out of the
		// cached data object.
		Row row = new Row(identifierField.getTableName());
		row.set(identifierField.getColumnName(), id);
		DataObject entityDO = null;
		Long node_entity_id = null;
		try {
			entityDO = dobj.getDataObject(Arrays.asList(new String[] { identifierField.getTableName() }), row);
			// The node's entity_id links it to the referenced node entity record, for example a
			// status.
			node_entity_id = (Long) entityDO.getFirstValue(identifierField.getTableName(), EntityFields.getFieldByName(entity, "entity_id").getColumnName());
			List<Field> partialFields = EntityFields.getPartialFields(entity);
			beanObj.setPartialObject(true);
			String nodeEntity = LifeCycleUtil.getInstance(module).getNodeEntity().getName();
			ArrayList<String> requiredExtraFields = getRequiredFields(nodeEntity);
			for (Field field : partialFields) {
				// Without an entity_id, no field is filled and the bean stays empty.
				if (node_entity_id != null) {
					if (requiredExtraFields.contains(field.getName())) {
						Object value = null;
						// The start and end nodes are matched by entity_id, and their name and
						// color come from the fixed definitions in LifeCycleUtil rather than from
						// a fetch.
						if (node_entity_id.equals(LifeCycleUtil.getStartNode().getLong("entity_id"))) {
							if (LifeCycleUtil.getStartNode().has(field.getName())) {
								value = LifeCycleUtil.getStartNode().get(field.getName());
							}
						} else if (node_entity_id.equals(LifeCycleUtil.getEndNode().getLong("entity_id"))) {
							if (LifeCycleUtil.getEndNode().has(field.getName())) {
								value = LifeCycleUtil.getEndNode().get(field.getName());
							}
						} else {
							// Other nodes: read the extra fields from the referenced node entity
							if(!"key".equals(field.getName())){
								// Called once per extra field, so a status node with name and
								// color makes two GET calls.
								HashMap<String, Object> nodeDetailMap = getNodeDetails(node_entity_id, nodeEntity, requiredExtraFields);
								value = nodeDetailMap.get(field.getName());
							}
						}
						putInPartialObject(beanObj, field.getName(), value);
					} else if (field.getTableName() != null && field.getColumnName() != null) {
						// Ordinary partial fields are read straight from the node's own cached
						// row.
						Object value = entityDO.getFirstValue(field.getTableName(), field.getColumnName());
						putInPartialObject(beanObj, field.getName(), value);
					}
				}
			}
		} catch (DataAccessException ex) {
			// Data access failures are logged and reported as error 4001 naming the identifier
			// field.
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			throw new SDPAPIException(4001, identifierField.getName());
		}
		// An empty result means no row with this id is in the cache, which also ends in error
		// 4001.
		if (entityDO != null && !entityDO.isEmpty()) {
			return beanObj;
		}
		throw new SDPAPIException(4001, identifierField.getName());
	}
}
