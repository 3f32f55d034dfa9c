/*
 * Resolves a group (queue) reference given as JSON into a group id, and serves a group's id and
 * name as partial data. An unchanged id returns the stored value at once. Otherwise the group is
 * looked up by id or by name among all queue definitions. The lookup excludes deleted queues and,
 * for non-system technicians in a site-restricted module, queues outside their sites. A lookup
 * that finds nothing becomes a 4001 error on the referring field.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class GroupHandler extends DefaultEntityHandler
{

		   
		public GroupHandler(Entity entity) 
		{
			super(entity);
		}
		
		
		public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception
		{			
			// A null JSON leaves the reference empty, while an empty object counts as invalid
			// input.
			if(thisEntityJSON == null){
				return null;
			}
			if(thisEntityJSON.length() == 0){
				throw new SDPAPIException(4001, referringField.getName());
			}
			Field identifierField = EntityFields.getIdentifierField(entity);
			// optLong yields 0 when the identifier is absent.
			Long entityId = thisEntityJSON.optLong(identifierField.getName());
			
			// Compared as strings so a null currentValueInDB is handled: "0" vs "null" falls
			// through. Id 5 against stored 5 returns 5 without any lookup.
			if(String.valueOf(entityId).equals(String.valueOf(currentValueInDB))){
				return currentValueInDB;
			}
			// The site module comes from the referring entity's name through
			// SiteUtil.entityVsSiteModule.
			Long groupId = validateAndGetGroupId(thisEntityJSON, currentValueInDB, APIContext.getLoggedInUserId(), (String) SiteUtil.entityVsSiteModule.get(referringEntity.getName()));
			if(groupId == null){
				throw new SDPAPIException(4001,referringField.getName());
			}
			return groupId;
		}
		
		private Long validateAndGetGroupId(JSONObject groupJson, Long currentValueInDB,Long userId,String siteModule) throws Exception {
			Long groupIdToReturn = null;
			Boolean isSystemUser = ServiceDeskUtil.getInstance().getSystemUser().equals(APIContext.getLoggedInUserId());
			// An id takes precedence over a name. An id with no matching row falls through and
			// returns null.
			if(groupJson.has("id"))
			{
				Long groupId = groupJson.optLong("id");
				DataObject allQueuesDO = QueueUtil.getInstance().getAllQueuesDO(-1l);
				Criteria groupCriteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, QueryConstants.EQUAL);
				if(!isSystemUser && ServiceDeskUtil.getInstance().isTechnicianCheck(userId) && ServiceDeskUtil.getInstance().isRestrictedAccess(siteModule))
				{
					Map userSites = ServiceDeskUtil.getInstance().getUserSites(userId, siteModule);
					groupCriteria = groupCriteria.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"),userSites.keySet().toArray(), QueryConstants.IN));
				}
				groupCriteria = groupCriteria.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, QueryConstants.EQUAL));
			  	Row row = allQueuesDO.getRow("QueueDefinition", groupCriteria);
			  	if(row != null){
			  		return groupId;
			  	} 
			}
			else if(groupJson.has("name")){
				String groupName = groupJson.optString("name");
				DataObject allQueuesDO = QueueUtil.getInstance().getAllQueuesDO(-1l, false);
				Criteria groupCriteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), groupName, QueryConstants.EQUAL, false);
				if(!isSystemUser && ServiceDeskUtil.getInstance().isTechnicianCheck(userId) && ServiceDeskUtil.getInstance().isRestrictedAccess(siteModule))
				{
					Criteria siteCriteria = HdSelectQueryUtil.getInstance().getSiteCriteria(userId, "QueueDefinition", "SITEID");
					groupCriteria = groupCriteria.and(siteCriteria);
				}
				groupCriteria = groupCriteria.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, QueryConstants.EQUAL));
				// Because of the OR, the current group's row is always included, even if it is
				// deleted or outside the user's sites. It is returned only when its name matches
				// case-insensitively.
				groupCriteria = groupCriteria.or(new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), currentValueInDB, QueryConstants.EQUAL));
				Iterator<Row> rowIterator = allQueuesDO.getRows("QueueDefinition", groupCriteria);
				while(rowIterator.hasNext()){
					Row groupRow = rowIterator.next();
					Long groupId = (Long)groupRow.get("QUEUEID");
					if(groupId.equals(currentValueInDB)){
						String queueName = (String)groupRow.get("QUEUENAME");
						if(queueName.equalsIgnoreCase(groupName)){
							return currentValueInDB;
						}
					}
					else{		
						// Among other matching groups, the first one in iteration order wins. The
						// loop continues in case the current group matches later.
						if(groupIdToReturn == null){
							groupIdToReturn = groupId;
						}
					}
				}
			}
			return groupIdToReturn;
		}
		
		public EntityBeanObject getPartialData(Long id) throws Exception {
			EntityBeanObject partialData = EntityBeanObject.getNewBeanObject(Entity.getByName("queue"));
			DataObject allGroupsDO = QueueUtil.getInstance().getAllQueuesDO(-1l, false);
			Criteria groupCriteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), id, QueryConstants.EQUAL);
			String groupName = (String) allGroupsDO.getValue("QueueDefinition", "QUEUENAME", groupCriteria);
			// The id is stored as a string, and the name is whatever QUEUENAME the lookup returns
			// for it.
			partialData.put("id", String.valueOf(id));
			partialData.put("name", groupName);
			return partialData;
		}
		
}
