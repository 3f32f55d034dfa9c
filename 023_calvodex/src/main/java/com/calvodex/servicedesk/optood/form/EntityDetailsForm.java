/*
 * Holds one entity's migration progress: its identity, counts, timings, status, key definitions,
 * and its parent and key links. A form is built empty or from a persistence Row, with columns
 * copied by name through direct casts. Setters for tracked fields append a name to modifiedList,
 * so the list records which of those fields changed since construction. The total-count and
 * start-time setters apply only while the current value is null or zero, so the first real value
 * is kept. A transient map carries scratch values between handlers; the approval handler caches
 * per-level data in it.
 */
package com.calvodex.servicedesk.optood.form;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EntityDetailsForm
{
	private Long entityId;
	private String entityName, displayName;
	private Long totalCount, processedCount, lastProcessedID;
	private Long importFailedCount;
	
	private Long startTime, endTime;
	private Integer status;
	private String primaryKeyDefinition, foreignKeyDefinition;

	/**
	 * Stays null until setParentEntityName receives a non-null name.
	 */
	private String parentEntityName = null;
	private Long primaryKeyValue;
	private String apiFW;
	private Long taskTempKeyValue;
	private Long helpdeskID;
	private Long order;

	private boolean isBulkOperation = false;
	private boolean isAdminEntiy = false;
	
	/**
	 * Only some setters append here; setDisplayName, the key-definition setters and the other
	 * plain setters do not. Each call appends, so setting EndTime twice lists "EndTime" twice.
	 */
	private ArrayList<String> modifiedList = new ArrayList<>();
	private Logger logger;
	/**
	 * Marked transient so Java serialization skips it; holds per-run values keyed by name.
	 */
	private transient HashMap<String, Object> transientMap= new HashMap<>();
	
	public EntityDetailsForm()
	{
		logger = Logger.getLogger(EntityDetailsForm.class.getName());
		logger.log(Level.INFO, "EntityDetailsForm instantiated");
	}
	
	/**
	 * Each column is cast directly, so a column holding another type throws ClassCastException.
	 * Foreign key definition, parent name, primary key value and task temp key are not read and
	 * stay null. Nothing is added to modifiedList, so a freshly loaded form reports no changes.
	 */
	public EntityDetailsForm(Row row)
	{
		logger = Logger.getLogger(EntityDetailsForm.class.getName());
		logger.log(Level.INFO, "EntityDetailsForm with row Instantiated");
		new EntityDetailsForm();
		entityId = (Long)row.get( "ENTITY_ID" );
		entityName = (String)row.get( "ENTITY_NAME" );
		displayName = (String)row.get( "DISPLAYNAME" );
		isAdminEntiy = row.getBoolean("ISADMINENTITY");
		
		totalCount = (Long)row.get("TOTAL_COUNT");
		processedCount = (Long)row.get("PROCESSED_COUNT");
		importFailedCount = (Long)row.get("IMPORT_FAILED_COUNT");
		lastProcessedID = (Long)row.get("LAST_PROCESSED_ID");
		startTime = (Long)row.get("START_TIME");		
		endTime = (Long)row.get("END_TIME");		
		status = (Integer)row.get("STATUS");
		primaryKeyDefinition = (String)row.get("PRIMARYKEYDEFINITION");
		apiFW = (String)row.get("APIFRAMEWORK");
		helpdeskID = (Long)row.get("HELPDESKID");
		order = (Long)row.get("ORDERID");
	}
	
	public void setEntityId(Long entityId)
	{
		this.entityId = entityId;
		modifiedList.add("EntityId");
	}
	
	public void setEntityName(String entityName)
	{
		this.entityName = entityName;
		modifiedList.add("EntityName");
	}
	
	public void setDisplayName(String text) {
		this.displayName = text;
	}
	
	/**
	 * The null test runs first, so the zero comparison never unboxes null. With a current value of
	 * 0, a call with 50 stores 50 and appends "TotalCount"; a later call with 80 is ignored and
	 * nothing is appended.
	 */
	public void setTotalCount(Long totalCount)
	{
		if(this.totalCount == null ||this.totalCount == 0 || this.totalCount == 0) {
			this.totalCount = totalCount;
			modifiedList.add("TotalCount");
		}
	}
	
	public void setProcessedCount(Long processedCount)
	{
		this.processedCount = processedCount;
		modifiedList.add("ProcessedCount");
	}
	
	public void setLastProcessedID(Long lastProcessedID)
	{
		this.lastProcessedID = lastProcessedID;
		modifiedList.add("LastProcessedID");
	}
   	
	/**
	 * Same first-value rule as the total count: once a nonzero start time is stored, later calls
	 * neither change it nor append "StartTime".
	 */
	public void setStartTime(Long startTime)
	{
		if(this.startTime == null ||this.startTime == 0 || this.startTime == 0) {
			this.startTime = startTime;
			modifiedList.add("StartTime");
		}
	}
	
	public void setEndTime(Long endTime)
	{
		this.endTime = endTime;
		modifiedList.add("EndTime");
	}
	
	public void setStatus(Integer status)
	{
		this.status = status;
		modifiedList.add("Status");
	}
	
	public void setPrimaryKeyDefinition(String primaryKeyDefinition)
	{
		this.primaryKeyDefinition = primaryKeyDefinition;
	}
	
	public void setForeignKeyDefinition(String foreignKeyDefinition)
	{
		this.foreignKeyDefinition = foreignKeyDefinition;
	}
	
	/**
	 * A null name is ignored, so a parent name, once set, cannot be cleared through this setter.
	 */
	public void setParentEntityName(String name) {
		if(name != null){
			this.parentEntityName = name;
		}
	}
	
	public void setPrimaryKeyValue(Long primaryKeyValue) 
	{
		this.primaryKeyValue = primaryKeyValue;
	}

	public void setApiFramework(String apiFW) {
		this.apiFW = apiFW;
	}
	
	public void setTaskTempKeyValue(Long taskTempKeyValue) {
		this.taskTempKeyValue = taskTempKeyValue;
	}
	
	public void setHelpdeskID(Long helpdeskID) {
		this.helpdeskID = helpdeskID;
	}
	
	public void setOrder(Long num) {
		this.order = num;
	}

	public void setIsBulkOperation(boolean isBulkOperation) {
		this.isBulkOperation = isBulkOperation;
	}
	
	public Long getEntityId()
	{
		return entityId;
	}
	
	public String getEntityName()
	{
		return entityName;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	public Long getTotalCount()
	{
		return totalCount;
	}
	
	public Long getProcessedCount()
	{
		return processedCount;
	}
	
	public Long getLastProcessedID()
	{
		return lastProcessedID;
	}
	
	public Long getStartTime()
	{
		return startTime;
	}
	
	public Long getEndTime()
	{
		return endTime;
	}
	
	public Integer getStatus()
	{
		return status;
	}
	public String getPrimaryKeyDefinition()
	{
		return primaryKeyDefinition;
	}
	
	public String getForeignKeyDefinition()
	{
		return foreignKeyDefinition;
	}
	
	public String getParentEntityName() {
		return parentEntityName;
	}
	
	public Long getPrimaryKeyValue() 
	{
		return primaryKeyValue;
	}

	public String getApiFramework() {
		return apiFW;
	}

	public Long getTaskTempKeyValue() {
		return taskTempKeyValue;
	}
	
	public Long getHelpdeskID() {
		return helpdeskID;
	}
	
	public Long getOrder() {
		return order;
	}
	
	public boolean isBulkOperation() {
		return isBulkOperation;
	}
	
	/**
	 * A null key is dropped silently; a null value is stored under a non-null key.
	 */
	public void setTransientValue(String key, Object value) {
		if(key != null) {
			transientMap.put(key, value);
		}
	}
	
	/**
	 * Returns null both for an absent key and for a key stored with a null value.
	 */
	public Object getTransientValue(String key)
	{
		return transientMap.get(key);
	}

	public void setIsAdminEntity(boolean flag)
	{
		this.isAdminEntiy = flag;
	}
	
	public boolean isAdminEntity()
	{
		return this.isAdminEntiy;
	}
	
	public void setImportFailedCount(Long importFailedCount) {
		this.importFailedCount = importFailedCount;
		modifiedList.add("ImportFailedCount");
	}
	
	public Long getImportFailedCount() {
		return this.importFailedCount;
	}	
	
	/**
	 * Returns the live list, so a caller that edits it changes what this form reports.
	 */
	public ArrayList<String> getModifiedList()
	{
		return modifiedList;
	}
	
}
