/*
 * Loads the first row of the OPToODCoreConfig table when the object is built and exposes its
 * values through getters and setters. The constructor calls initialise, so each instance reflects
 * the database at construction time and passes on any exception the query throws. Setters change
 * only this in-memory copy; nothing in the class writes values back. If no row is found, every
 * field keeps its declared default.
 */
package com.calvodex.servicedesk.optood.form;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;

public class OPtoODCoreConfig {

	/**
	 * Creating an instance needs database access, because the query runs here rather than on first
	 * use.
	 */
	public OPtoODCoreConfig() throws Exception{
		initialise();
	}
	private String cloudPortalName = null;
	/**
	 * @param cloudPortalName the cloudPortalName to set
	 */
	public void setCloudPortalName(String cloudPortalName) {
		this.cloudPortalName = cloudPortalName;
	}

	/**
	 * @return the cloudPortalName
	 */
	public String getCloudPortalName() {
		return cloudPortalName;
	}

	private String cloudDC = null;

	/**
	 *  @param cloudDC 
	 */
	public void setCloudDataCenter(String cloudDC) {
		this.cloudDC = cloudDC;
	}

	/**
	 *  @return the cloudDC
	 */
	public String getCloudDataCenter() {
		return cloudDC;
	}

	/**
	 * These are filled only from the row and have no setters, so both stay 0 when no row is
	 * loaded.
	 */
	private long maxZipSize;
	private int maxZipCount;
	public long getMaxZipSize() {
		return maxZipSize;
	}

	public int getMaxZipCount() {
		return maxZipCount;
	}


	private boolean trial = false;

	/**
	 * @param trial
	 */
	public void setTrial(boolean trial) {

		this.trial = trial;
	}
	public boolean isTrial(){
		return trial;
	}
	/**
	 * startFrom, endTo, startTime and user_id fall back to 0 when their column is null; helpdeskId
	 * has no setter and is set only from the row.
	 */
	private long startTime,startFrom,endTo,user_id,helpdeskId;
	private String cred;
	private int migrationStatus;

	public void setStartTime(long startTime) {

		this.startTime = startTime;
	}

	public long getStartTime() {

		return this.startTime;
	}

	public void setBoundryToStart(long startFrom) {

		this.startFrom = startFrom;
	}

	public long getBoundryToStart() {

		return this.startFrom;
	}

	public void setBoundryToEnd(long endTo) {

		this.endTo = endTo;
	}

	public long getBoundryToEnd() {
		return this.endTo;
	}
	/**
	 *  @param userID 
	 */
	public void setUserID(long userID) {
		this.user_id = userID;
	}
	/**
	 *  @return the userID
	 */
	public long getUserID() {
		return user_id;
	}

	/**
	 *  @param creID
	 */
	public void setCredentialID(String creID) {

		this.cred = creID;
	}
	/**
	 * @return the creID
	 */
	public String getCredentialID() {
		return cred;
	}

	public long getHelpDeskID() {

		return helpdeskId;
	}
	public int getMigrationStatus() {
		return migrationStatus;
	}
	public void setMigrationStatus(int migrationStatus) {
		this.migrationStatus = migrationStatus;
	}

	private void initialise() throws Exception {
		SelectQuery qry = new SelectQueryImpl(Table.getTable("OPToODCoreConfig"));
		qry.addSelectColumn(Column.getColumn("OPToODCoreConfig", "*"));
		// When a helpdesk is bound to the thread, no criteria is added, and the first row the
		// query returns is used.
		if(MDHThreadLocal.getHelpdesk() == null) {
			// Without a helpdesk context, pick the configuration by its migration status
			qry.setCriteria(new Criteria(Column.getColumn("OPToODCoreConfig", "MIGRATION_STATUS"), OPtoODConstants.MigrationStatus.NOT_RUNNING, 1));
		}
		DataObject dobj = DataAccessUtil.getInstance().get(qry);
		// When no row comes back, this block is skipped, leaving both strings and cred null, the
		// numbers 0 and trial false.
		if(dobj.containsTable("OPToODCoreConfig")){
			Row irow = dobj.getFirstRow("OPToODCoreConfig");

			cloudPortalName = irow.getString("CLOUD_PORTAL_NAME");
			cloudDC = irow.getString("CLOUD_DC_NAME");
			startFrom = irow.getLong("FROM_DATE") != null ? irow.getLong("FROM_DATE") : 0;
			endTo = irow.getLong("TO_DATE") != null ? irow.getLong("TO_DATE") : 0;
			cred = irow.getString("CREDENTIAL_ID");
			startTime = (irow.getLong("START_TIME") != null ? irow.getLong("START_TIME") : 0);
			trial = irow.getBoolean("IS_TRIAL");
			user_id = (irow.getLong("USER_ID") != null ? irow.getLong("USER_ID") : 0);
			// Unlike the fallbacks above, MAX_ZIP_COUNT, MAX_ZIP_SIZE, HELPDESKID and
			// MIGRATION_STATUS are read without a null check, so the row must hold them; the count
			// is read as a Long and narrowed to int.
			maxZipCount = ((Long)irow.get("MAX_ZIP_COUNT")).intValue();
			maxZipSize = irow.getLong("MAX_ZIP_SIZE");
			helpdeskId =  irow.getLong("HELPDESKID");
			migrationStatus = irow.getInt("MIGRATION_STATUS");
		}
	}
}
