/*
 * Handles checklist item details with caching and versioning on edit. When the edited item is
 * already used in a module, its ItemDetails rows are flagged deleted. A copy carrying the changes
 * is then added as a new item detail whose parent_item_id points to the old one. List queries
 * filter out rows flagged deleted, so only the newest version shows. Other parts fetch every page
 * of allowed values, build partial data through an LRU cache, sort picklist values by ORDER, and
 * use the id as primary field for constraints.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.simple.JSONArray;

public class ItemDetailHandler extends CachedEntityHandler
{
	public ItemDetailHandler(Entity entity)
	{
		super(entity);
	}
	 
	@Override
	protected HashMap<String,String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff>  fieldDiff)
	{
		// Every entry gets sub_module ChecklistItem; ADD, UPDATE and DELETE replace the message
		// with the item name, and other operations keep the parent's message.
		HashMap<String,String> sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
		sysLogInfo.put("sub_module","ChecklistItem");
		if (EntityOperation.ADD.equals(operation))
		{
			if(resultJSON.optString("parent_item_id")!=null && !"".equals(resultJSON.optString("parent_item_id"))){
				sysLogInfo.put("message","ChecklistItem Added - " + resultJSON.optString("name"));
			} else {
				sysLogInfo.put("message","ChecklistItem Added - " + resultJSON.optString("name"));
			}
		}
		else if (EntityOperation.UPDATE.equals(operation))
		{
			sysLogInfo.put("message","ChecklistItem Updated - " + resultJSON.optString("name"));
		}
		else if (EntityOperation.DELETE.equals(operation))
		{
			sysLogInfo.put("message","ChecklistItem Deleted - " + resultJSON.optString("name"));
		}
		return sysLogInfo;
	}
	
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj)
			throws Exception {
		//When the item is already used in a module, mark the old item detail as deleted and add a new one in its place
		
		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
		
		// Without an input bean nothing is updated, not even through the parent.
		if(inputJSON==null)
		{
			return ;
		}
		
		EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
		
		// Compares the stored bean with the input. A null diff is treated as a change; only an
		// empty map returns early.
		Map<String, FieldDiff> itemDiff = EntityBeanUtil.getDiff(oldBean, inputJSON);
		
		if(itemDiff != null && itemDiff.isEmpty())
		{
			//Nothing has changed
			return;
		}
		
		if(ChecklistUtil.ifItemIsUsedInModule(apiRequest.entityId))
		{
			// Each ItemDetails row in dobj is flagged ISDELETED and saved at once, so
			// applyScopingRulesForSelectQuery hides the old version.
			if (dobj.containsTable("ItemDetails"))
		    {
				Iterator<Row> itr = dobj.getRows("ItemDetails");
	            while(itr.hasNext())
	            {
	                Row row = itr.next();
	                row.set("ISDELETED", true);
	                dobj.updateRow(row);
	            }
		    }
			
			//Persist current object
			DataAccessUtil.getInstance().update(dobj);
			
			// Works on a writable clone of the old bean with its id removed, so the add creates a
			// new record.
			EntityBeanObject itemBean = (EntityBeanObject)oldBean.clone();
			itemBean.markreadonly(false);
			itemBean.remove("id");
			
			ChecklistUtil.convertItemBeanForEdit(itemBean, inputJSON);
			
			// Links the new version to the edited item through parent_item_id.
			itemBean.put("parent_item_id", new JSONObject().put("id",apiRequest.entityId));
			
			APIRequest req = SDPAPIUtil.invokeAddAPI("item_detail", null, itemBean, null, true, false, false, false, null, false, true);
			
			if(req.er.getFinalStatus().equals(MessageType.SUCCESS))
			{
				JSONObject itemJSON = req.result.getResultJSON(EntityOperation.ADD).getJSONObject("item_detail");
				// The new item's JSON is kept under "item_edit_new_result" for later steps of the
				// same request.
				apiRequest.setTransientValue("item_edit_new_result", itemJSON);
			}
			else
			{
				//If something goes wrong, then revert back all the changes
				if (dobj.containsTable("ItemDetails"))
			    {
					Iterator<Row> itr = dobj.getRows("ItemDetails");
		            while(itr.hasNext())
		            {
		                Row row = itr.next();
		                // The ISDELETED flags are cleared and saved again before the exception, so
		                // a failed add leaves the old version visible and the edit fails.
		                row.set("ISDELETED", false);
		                dobj.updateRow(row);
		            }
			    }
				DataAccessUtil.getInstance().update(dobj);
				throw new Exception("Unable to add the new version of the checklist item");
			}
		}
		else
		{
			//If not used in any module, then perform normal update
			super.updateDOForEdit(apiRequest, dobj);
		}
	}
	
	@Override
	public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Object currentValueInDB, ListInfo listInfo) throws SDPAPIException {
		// With a null listInfo only the first page is returned. Each later page is appended to the
		// first result, and the caller's listInfo is left at the last page's start index.
		AllowedValues allowedValues = super.getAllowedValues(referringEntity, referringField, referringEntityId, params, currentValueInDB, listInfo);
		// Pages until has_more_rows is false. Each round moves the start index on by the row
		// count, e.g. start 1 with 100 rows gives 101. Each page is read by the parent handler.
		while(listInfo != null && listInfo.getListInfo().getBoolean("has_more_rows")){
			int startIndex = listInfo.getStartIndex()+listInfo.getRowCount();
			listInfo.setStartIndex(startIndex);
			AllowedValues allowedValuesTemp = super.getAllowedValues(referringEntity, referringField, referringEntityId, params, currentValueInDB, listInfo);
			List<HashMap<String,Object>> tempList = allowedValuesTemp.get();
			for(int i=0;i<tempList.size();i++){
				allowedValues.add(tempList.get(i));
			}
			
		}
		return allowedValues;
	}
	
	@Override
	public EntityBeanObject getPartialData(Long id) throws Exception {

		//search in cache and return result.
		String LRUCacheKey = this.entity.getCacheKey() + "_MAP";
		
		// Cached beans are looked up by the entity cache key plus "_MAP" and the id; a miss builds
		// the bean from the database.
		EntityBeanObject beanObj = (EntityBeanObject) CacheUtil.getFromLRUCache(LRUCacheKey, id);
		if (beanObj == null)
		{
			DataObject dataObject = getEntityDO(id);
			
			EntityFields.getIdentifierField(this.entity);
			
			// A missing item returns null and nothing is cached.
			if (dataObject == null || dataObject.isEmpty())
			{
				return null;
			}
			
			List<Field> partialFields = EntityFields.getPartialFields(this.entity);
			beanObj = this.entity.getNewBeanObject();
			beanObj.setPartialObject(true);
			
			for(Field field : partialFields)
			{
				if(field.isDummyColumn())
				 {
					 continue;
				 }
				// The constraints field is built from every row of its table as
				// item_details_field_constraint beans. It is an empty array when the table is
				// absent from the DataObject.
				if ("constraints".equalsIgnoreCase(field.getName()))
				{
					Iterator constraintsIterator;
					JSONArray constraintsArray = new JSONArray();
					if (dataObject.containsTable(field.getTableName()))
					{
						constraintsIterator = dataObject.getRows(field.getTableName());
						while(constraintsIterator.hasNext())
						{
							Row constraintsRow = (Row) constraintsIterator.next();
							Long constraintsId = (Long) constraintsRow.getLong("CONSTRAINTID");
							String constraintName = (String) constraintsRow.getString("CONSTRAINTNAME");
							String constraintValue = (String) constraintsRow.getString("CONSTRAINTVALUE");

							EntityBeanObject constraintsObject = EntityBeanObject.getNewBeanObject(Entity.getByName("item_details_field_constraint"));
							constraintsObject.put("id", constraintsId);
							constraintsObject.put("constraint_name", constraintName);
							constraintsObject.put("constraint_value", constraintValue);
							constraintsArray.add(constraintsObject);
						}
					}
					beanObj.put(field, constraintsArray);
				}
				else
				{
					Object value = dataObject.getFirstValue(field.getTableName(), field.getColumnName());
					// Other fields take the first value of their column.
					putInPartialObject(beanObj, field.getName(), value);
				}
			}
            // The built bean is cached under the entity's tables.
            CacheUtil.addToLRUCache(LRUCacheKey, id, beanObj, this.entity.getAllTables());
		}
		
		// Callers receive a clone, never the cached bean itself.
		return (EntityBeanObject) beanObj.clone();
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		
		Criteria origCriteria = query.getCriteria();
		// ISDELETED = false is ANDed with any existing criteria, or used alone, so versions
		// flagged deleted on edit are never listed.
		Criteria deletedCriteria = new Criteria(Column.getColumn("ItemDetails", "ISDELETED"),false, QueryConstants.EQUAL);
		
		if(origCriteria == null)
		{
			origCriteria = deletedCriteria;
		}
		else
		{
			origCriteria = origCriteria.and(deletedCriteria);
		}
		
		query.setCriteria(origCriteria);
	}
	
	@Override
	protected SelectQuery getSelectQueryForCollectionField(Field field, Long masterTableEntityID) throws Exception
	{
		SelectQuery sq = super.getSelectQueryForCollectionField(field, masterTableEntityID);
		
		if(field.getName().equals("allowed_values")){
			// Allowed values come back in ascending picklist ORDER.
			sq.addSortColumn(new SortColumn(new Column("ItemDetails_PickList","ORDER"), true));
		}
		
		return sq;
	}
	
	@Override
	public void applyEntityScope(SelectQuery query) {
		super.applyEntityScope(query);
		// Applies the same ascending ORDER sort to any query that joins ItemDetails_PickList.
		if(query.getTableList().contains(Table.getTable("ItemDetails_PickList"))){
			query.addSortColumn(new SortColumn(new Column("ItemDetails_PickList","ORDER"), true));
		}
	}
	
	@Override
	public Field getPrimaryField(Entity entityObj) {

		// Constraints use their id as primary field.
		if("item_details_field_constraint".equalsIgnoreCase(entityObj.getName())){
			return EntityFields.getFieldByName(entityObj, "id");
		}
		
		return super.getPrimaryField(entityObj);
	}
	
	@Override
	protected String getPrimaryFieldValue(Entity entityObj,DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
		if("item_details_field_constraint".equalsIgnoreCase(entityObj.getName())){
			Field field = getPrimaryField(entityObj);
			// getPrimaryFieldValue reads that column from the constraint table's row as text, e.g.
			// id 12 gives "12".
			Row newRow = dataObject.getRow(field.getTableName());
			return String.valueOf(newRow.get(field.getColumnName())); 
		}
		
		return super.getPrimaryFieldValue(entityObj,dataObject,historyDiffValues);
	}
	
}
