/*
 * Loads the migration core settings from the OPToODCoreConfig table when constructed and exposes
 * them through accessors. Setters change only this in-memory copy and write nothing back. Only the
 * first row returned is read. When the query returns no row, strings stay null, numbers stay zero,
 * flags stay false and endTo stays Long.MAX_VALUE.
 */
package com.calvodex.servicedesk.optood.form;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;

public class OPtoODCoreConfig {
	
	private String cloudPortalName = null;
	public void setCloudPortalName(String text) {
		cloudPortalName = text;
	}
	public String getCloudPortalName() {
		return cloudPortalName;
	}

	private String cloudDC = null;
	/**
	 * Neither zip limit has a setter; both come only from the table row.
	 */
	private long maxZipSize;
	private int maxZipCount;
	
	public void setCloudDataCenter(String text) {
		cloudDC = text;
	}
	public String getCloudDataCenter() {
		return cloudDC;
	}
	public long getMaxZipSize() {
		return maxZipSize;
	}
	public int getMaxZipCount() {
		return maxZipCount;
	}
	
	private boolean isAlreadyDone = false; 
	public void setAlreadyMigrated(boolean flag) {
		isAlreadyDone = flag;
	}
	public boolean isAlreadyMigrated() {
		return isAlreadyDone;
	}
	
	private boolean trial = false;
	private long startTime;
	private long startFrom;
	// No end date (TO_DATE unset): the migration takes every record after its start.
	private long endTo = Long.MAX_VALUE;
	private long user_id;
	private String cred;
	private long helpdeskId;
	private int migrationStatus;
	
	public void setTrial(boolean flag) {
		this.trial = flag;
	}
	public boolean isTrial() {
		return trial;
	}
	
	public void setStartTime(long time) {
		this.startTime = time;
	}
	public long getStartTime() {
		return startTime;
	}
	
	public void setBoundryToStart(long time) {
		this.startFrom = time;
	}
	public long getBoundryToStart() {
		return startFrom;
	}

	public void setBoundryToEnd(long time) {
		this.endTo = time;
	}
	public long getBoundryToEnd() {
		return endTo;
	}
	
	public void setUserID(long id) {
		this.user_id = id;
	}
	public long getUserID() {
		return user_id;
	}
	
	public void setCredentialID(String cid) {
		this.cred = cid;
	}
	public String getCredentialID() {
		return cred;
	}
	public long getHelpDeskID() {
		return this.helpdeskId;
	}
	
	public int getMigrationStatus() {
		return this.migrationStatus;
	}
	
	public void setMigrationStatus(int migrationStatus) {
		this.migrationStatus = migrationStatus;
	}

	private void initialise() throws Exception
	{
		SelectQuery qry = new SelectQueryImpl(Table.getTable("OPToODCoreConfig"));
		qry.addSelectColumn(Column.getColumn("OPToODCoreConfig", "*"));
		// With no helpdesk bound to the thread, only rows whose MIGRATION_STATUS is not
		// NOT_RUNNING are selected; with a helpdesk bound, no status filter applies.
		if(MDHThreadLocal.getHelpdesk() == null) {
			qry.setCriteria(new Criteria(Column.getColumn("OPToODCoreConfig", "MIGRATION_STATUS"), OPtoODConstants.MigrationStatus.NOT_RUNNING, QueryConstants.NOT_EQUAL));
		}
		DataObject dobj = DataAccessUtil.getInstance().get(qry);
		if(dobj.containsTable("OPToODCoreConfig"))
		{
			Row irow = dobj.getFirstRow("OPToODCoreConfig");
			this.cloudPortalName = irow.getString("CLOUD_PORTAL_NAME");
			this.cloudDC = irow.getString("CLOUD_DC_NAME"); 
			
			// A missing FROM_DATE becomes 0, so the range starts from the earliest record.
			this.startFrom = (irow.getLong("FROM_DATE") != null) ? irow.getLong("FROM_DATE") : 0L;
			this.endTo = (irow.getLong("TO_DATE") != null) ? irow.getLong("TO_DATE") : Long.MAX_VALUE;
			this.cred = irow.getString("CREDENTIAL_ID");
			this.startTime = (irow.getLong("START_TIME")!= null) ? irow.getLong("START_TIME") : 0l;
			
			this.trial = irow.getBoolean("IS_TRIAL");
			this.user_id = (irow.getLong("USER_ID") != null) ? irow.getLong("USER_ID") : 0L;
			this.isAlreadyDone = irow.getBoolean("IS_ALREADY_MIGRATED");
			// MAX_ZIP_COUNT is read as a Long and narrowed with intValue. This column and the
			// zip-size, helpdesk-id and status columns are unboxed directly, so each must be
			// non-null.
			this.maxZipCount = ((Long)irow.get("MAX_ZIP_COUNT")).intValue();
			this.maxZipSize = irow.getLong("MAX_ZIP_SIZE");
			this.helpdeskId = irow.getLong("HELPDESKID");
			this.migrationStatus = irow.getInt("MIGRATION_STATUS");
		}
	}
	
	/**
	 * Every instance runs the database query, and any failure propagates to the caller.
	 */
	public OPtoODCoreConfig() throws Exception 
	{
		initialise();
	}
}
