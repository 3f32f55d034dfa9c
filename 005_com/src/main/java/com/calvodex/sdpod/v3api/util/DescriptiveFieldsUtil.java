/*
 * Gives the change and release modules a shared base for handling descriptive fields, looked up by
 * key in a registry that is built once on first use. Callers get the map, pick an implementation,
 * and call its authorization and list-scoping methods. On an add request, addDetailsInDO links the
 * new descriptive field to its mapping row in the same DataObject. It reuses the mapping row if
 * the table is already there, or else creates one that also carries the parent id.
 */
package com.calvodex.sdpod.v3api.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.change.api.ChangeDescriptiveFieldsUtil;
import com.calvodex.servicedesk.release.utils.ReleaseDescriptiveFieldsUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public abstract class DescriptiveFieldsUtil {
	
	/**
	 * Stays null until the first getDescriptiveFieldsUtils call fills it; after that every caller
	 * shares the same map.
	 */
	private static HashMap<String, DescriptiveFieldsUtil> descriptiveFieldsMap=null;
	
	/**
	 * Synchronized, so only one thread can build the map; later calls return the instance that
	 * already exists.
	 */
	public static final synchronized HashMap<String, DescriptiveFieldsUtil> getDescriptiveFieldsUtils() throws Exception {
		if(descriptiveFieldsMap==null){
			descriptiveFieldsMap=new HashMap<String, DescriptiveFieldsUtil>();
			descriptiveFieldsMap.put("change_descriptive_field", ChangeDescriptiveFieldsUtil.getInstance());
			descriptiveFieldsMap.put("release_descriptive_field", ReleaseDescriptiveFieldsUtil.getInstance());
		}
		return descriptiveFieldsMap;
	}
	
	public abstract boolean isAuthorized(AuthInfo authInfo, JSONArray inputArr, EntityBeanObject bean, APIRequest request) throws Exception;
	
	/**
	 * Acts only on ADD requests; any other operation leaves the DataObject unchanged. The mapping
	 * table and column come from the navigation's reference field, and the descriptive field table
	 * comes from the entity's identifier field.
	 */
	public void addDetailsInDO(APIRequest request, DataObject descriptiveFieldDO) throws Exception {
		if(request.operation.equals(EntityOperation.ADD)) {
			String mappingTable = request.navigationInfo.getRefField().getTableName();
			String descFieldTable = request.entity.getIdentifierField().getTableName();
			String mappingColumn = request.navigationInfo.getRefField().getColumnName();
			Row mappingRow = null;
			// The descriptive field row must already be in the DataObject, because its identifier
			// is copied into the mapping row.
			Row descFieldRow = descriptiveFieldDO.getRow(descFieldTable);
			// When the mapping table is present, its row is updated in place instead of a second
			// mapping row being added.
			if(descriptiveFieldDO.containsTable(mappingTable)) {
				mappingRow = descriptiveFieldDO.getRow(mappingTable);
				mappingRow.set(mappingColumn, descFieldRow.get(request.entity.getIdentifierField().getColumnName()));
				descriptiveFieldDO.updateRow(mappingRow);
			} else {
				mappingRow = new Row(mappingTable);
				mappingRow.set(mappingColumn, descFieldRow.get(request.entity.getIdentifierField().getColumnName()));
				String parentIdCol = request.navigationInfo.getParentEntity().getIdentifierField().getColumnName();
				// The parent id is read from the descriptive field row under the parent
				// identifier's column name, so that row must carry that column.
				mappingRow.set(parentIdCol, descFieldRow.get(parentIdCol));
				descriptiveFieldDO.addRow(mappingRow);
			}
		}
	}
	
	/**
	 * Does nothing by default, so subclasses override it only when they record history.
	 */
	public void handleHistoryForSubEntity(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
		
	}
	
	public abstract void scopeListData(APIRequest request, SelectQuery selectQuery, ListInfo listInfo, JSONArray inputArr) throws Exception;
	
}
