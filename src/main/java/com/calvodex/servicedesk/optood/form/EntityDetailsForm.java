package com.calvodex.servicedesk.optood.form;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds one entity's migration progress. Setters for tracked fields append a field name to
 * modifiedList on every call, so callers can tell which values changed. Setting a field twice adds
 * its name twice.
 */
public class EntityDetailsForm
{
	
	private Long entityId;
	private String entityName;
	private String displayName;
	private Long totalCount;
	private Long processedCount;
	private Long lastProcessedID;
	private Long importFailedCount;
	private Long startTime;
	private Long endTime;
	private Integer status;
	private String primaryKeyDefinition;
	private String foreignKeyDefinition;
	private String parentEntityName = null;
	private Long primaryKeyValue;
	private String apiFW;
	private Long taskTempKeyValue;
	private Long helpdeskID;
	private Long order;
	/**
	 * Defaults to 1 only for the no-argument constructor. The Row constructor always overwrites it
	 * from OD_RELEASE_STATUS.
	 */
	private int odReleaseStatus = 1;
	
	private boolean isBulkOperation = false;
	private boolean isAdminEntiy = false;
	/**
	 * Names are kept in call order and duplicates are kept. Only setters that call add() record a
	 * change.
	 */
	private ArrayList<String> modifiedList = new ArrayList<String>();
	
	private Logger logger = Logger.getLogger(EntityDetailsForm.class.getName());
	
	/**
	 * Apart from persisted values, this map used to hold temporary values of the instance 
	 */
	private transient HashMap<String,Object> transientMap = new HashMap<String, Object>();
	
	public EntityDetailsForm()
	{  
		logger.log(Level.INFO,"EntityDetailsForm instantiated");
	}
	
	/**
	 * Copies columns by cast, so a column holding another type throws ClassCastException.
	 * parentEntityName, foreignKeyDefinition, primaryKeyValue, taskTempKeyValue and
	 * isBulkOperation are not read from the row.
	 */
	public EntityDetailsForm(Row row)
	{
		logger.log(Level.INFO,"EntityDetailsForm with row Instantiated");
		new EntityDetailsForm();
		// Fields are assigned directly rather than through setters, so modifiedList stays empty
		// after loading from a row.
		entityId = (Long) row.get("ENTITY_ID");
		entityName = (String) row.get("ENTITY_NAME");
		displayName = (String) row.get("DISPLAYNAME");
		isAdminEntiy = row.getBoolean("ISADMINENTITY");
		odReleaseStatus = row.getInt("OD_RELEASE_STATUS");
		totalCount = (Long) row.get("TOTAL_COUNT");
		processedCount = (Long) row.get("PROCESSED_COUNT");
		importFailedCount = (Long) row.get("IMPORT_FAILED_COUNT");
		lastProcessedID = (Long) row.get("LAST_PROCESSED_ID");
		startTime = (Long) row.get("START_TIME");
		endTime = (Long) row.get("END_TIME");
		status = (Integer) row.get("STATUS");
		primaryKeyDefinition = (String) row.get("PRIMARYKEYDEFINITION");
		apiFW = (String) row.get("APIFRAMEWORK");
		helpdeskID = (Long) row.get("HELPDESKID");
		order = (Long) row.get("ORDERID");
	}
	
	/**
	 * Sets the entityId and adds the entityId field to modifiedList.
	 * @param entityId
	 */
	public void setEntityId(Long entityId) 
	{
		this.entityId = entityId;
		modifiedList.add("EntityId");
	}
	/**
	 * Sets the EntityName and adds the entityName field to modifiedList.
	 * @param entityName
	 */
	public void setEntityName(String entityName)
	{
		this.entityName = entityName;
		modifiedList.add("EntityName");
	}

	/**
	 * Sets the displayName.
	 * @param displayName
	 */
	public void setDisplayName(String displayName)
	{
		// Not recorded in modifiedList, unlike the counters and times.
		this.displayName = displayName;
	}
	
	/**
	 * Sets the totalCount and adds the totalCount field to modifiedList.
	 * @param totalCount
	 */
	public void setTotalCount(Long totalCount)
	{
		// Takes effect only while the current total is null or 0. For example, after
		// setTotalCount(500), a call with 600 keeps 500 and records nothing.
		if (this.totalCount == null || this.totalCount == 0 || this.totalCount == 0)
		{
			this.totalCount = totalCount;
			modifiedList.add("TotalCount");
		}
	}
	/**
	 * Sets the processedCount and adds the processedCount field to modifiedList.
	 * @param processedCount
	 */
	public void setProcessedCount(Long processedCount)
	{
			this.processedCount = processedCount;
			modifiedList.add("ProcessedCount");
	}
	/**
	 * Sets the lastProcessedID and adds the lastProcessedID field to modifiedList.
	 * @param lastProcessedID
	 */
	public void setLastProcessedID(Long lastProcessedID)
	{
		this.lastProcessedID = lastProcessedID;
		modifiedList.add("LastProcessedID");
	}
	/**
	 * Sets the startTime and adds the startTime field to modifiedList.
	 * @param startTime
	 */
	public void setStartTime(Long startTime)
	{
		// The first nonzero start time is kept. Later calls are ignored and not added to
		// modifiedList.
		if ( this.startTime == null || this.startTime == 0 || this.startTime == 0)
		{
			this.startTime = startTime;
			modifiedList.add("StartTime");
		}

	}
	/**
	 * Sets the value of endTime and adds the endTime field to modifiedList.
	 * @param endTime
	 */
	public void setEndTime(Long endTime)
	{
		this.endTime = endTime;
		modifiedList.add("EndTime");
	}
	/**
	 * Sets the value of status and adds the status field to modifiedList.
	 * @param status
	 */
	public void setStatus(Integer status)
	{
		this.status = status;
		modifiedList.add("Status");
	}

	/**
	 * None of the setters from here to setIsBulkOperation record a change in modifiedList.
	 */
	public void setPrimaryKeyDefinition(String primaryKeyDefinition) 
	{
		this.primaryKeyDefinition = primaryKeyDefinition;
	}

	public void setForeignKeyDefinition(String foreignKeyDefinition) 
	{
		this.foreignKeyDefinition = foreignKeyDefinition;
	}
	
	/**
	 * Sets the value of parentEntityName.
	 * @param parentEntity
	 */
	public void setParentEntityName(String parentEntity)
	{
		// A null argument is ignored, so a parent name once set cannot be cleared through this
		// setter.
		if(parentEntity != null)
		{
			this.parentEntityName = parentEntity;
		}
	}

	public void setPrimaryKeyValue(Long primaryKeyValue)
	{
		this.primaryKeyValue = primaryKeyValue;
	}

	public void setApiFramework(String apiFW)
	{
		this.apiFW = apiFW;
	}
	
	public void setTaskTempKeyValue(Long taskTempKeyValue)
	{
		this.taskTempKeyValue = taskTempKeyValue;
	}
	
	public void setHelpdeskID(Long helpdeskID)
	{
		this.helpdeskID = helpdeskID;
	}
	
	public void setOrder(Long orderID)
	{
		this.order = orderID;
	}
	
	public void setIsBulkOperation(boolean isBulkOperation)
	{
		this.isBulkOperation = isBulkOperation;
	}

	/**
	 * Returns the value of entityId
	 * @return entityId
	 */
	public Long getEntityId()
	{
		return this.entityId;
	}
   /**
	* Returns the value of entityName
	* @return entityName
	*/
	public String getEntityName() 
	{
		return this.entityName ;
	}
	/**
	 * Returns the value of displayName
	 * @return displayName
	 */
	public String getDisplayName()
	{
		return this.displayName;
	}
//Returns the total count
	public Long getTotalCount()
	{
	 return this.totalCount;
	}
	/**
	 * Returns the processed Count
	 * @return processedCount
	 */
	public Long getProcessedCount()
	{
		return this.processedCount;
	}
	/**
	 * Returns the value of lastProcessedID
	 * @return lastProcessedID
	 */
	public Long getLastProcessedID()
	{
		return this.lastProcessedID;
	}
	/**
	 * Returns the value of startTime
	 * @return startTime
	 */
	public Long getStartTime()
	{
		return this.startTime;
	}
	/**
	 * Returns the value of endTime
	 * @return endTime
	 */
	public Long getEndTime()
	{
		return this.endTime;
	}
	/**
	 * Returns the value of status
	 * @return status integer
	 */
	public Integer getStatus()
	{
		return this.status;
	}

	public String getPrimaryKeyDefinition() 
	{
		return this.primaryKeyDefinition;
	}

	public String getForeignKeyDefinition()
	{
		return this.foreignKeyDefinition;
	}

	/**
	 * Returns the value of parentEntity
	 * @return parentEntityName
	 */
	public String getParentEntityName()
	{
		return this.parentEntityName;
	}

	public Long getPrimaryKeyValue()
	{
		return this.primaryKeyValue;
	}
	
	/**
	 * Returns the apiFramework.
	 * @return apiFW
	 */
	public String getApiFramework()
	{
		return this.apiFW;
	}
	
	public Long getTaskTempKeyValue()
	{
		return this.taskTempKeyValue;
	}
	
	public Long getHelpdeskID()
	{
		return this.helpdeskID;
	}
	
	public Long getOrder()
	{
		return this.order;
	}
	
	public boolean isBulkOperation()
	{
		return this.isBulkOperation;
	}
	
	public int getOdReleaseStatus(){
		return this.odReleaseStatus;
	}
	
	public void setTransientValue(String key, Object value)
	{
		// Null keys are dropped without notice. Null values are stored.
		if(key != null)
		{
			transientMap.put(key, value);
		}
	}
	
	public Object getTransientValue(String key)
	{
		// Returns null both for a missing key and for a key stored with a null value.
		return transientMap.get(key);
	}

	public void setIsAdminEntity(boolean bool) {
		this.isAdminEntiy = bool;
	}
	
	public boolean isAdminEntity() {
		return this.isAdminEntiy;
	}
	
	public void setImportFailedCount(Long importedFailedCount)
	{
		this.importFailedCount = importedFailedCount;
		modifiedList.add("ImportFailedCount");
	}
	
	public Long getImportFailedCount()
	{
		return this.importFailedCount;
	}

	/**
	 * The records that failed in the last run (a re-run takes them again).
	 */
	public Long getFailureCount()
	{
		return this.importFailedCount;
	}
	
	/**
	 * Returns the list modifiedList for this instance.
	 * @return modifiedList
	 */
	public ArrayList<String> getModifiedList()
	{
		// Returns the live list, not a copy, so changes made by callers affect this instance.
		return modifiedList;
	}

}//END EntityDetailsForm
