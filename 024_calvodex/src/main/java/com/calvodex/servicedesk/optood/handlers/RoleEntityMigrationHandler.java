/*
 * Migrates roles from AaaRole whose SERVICE_ID equals the service desk's AAA service ID. The rows
 * are joined to SDRoles and AaaRoleToCategory and filtered on a fixed list of fifteen role names
 * and on a null criterion for AaaRoleToCategory.ROLE_ID. getTotalCount and getNextBatch build the
 * same joins and filters. Batches also add a ROLE_ID comparison with the last processed ID, which
 * starts at 0. On a re-run, both methods switch to the recorded failures. getData strips
 * characters outside an allowed set from the role's name and description before returning.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RoleEntityMigrationHandler extends DefaultEntityMigrationHandler {
	private static Logger logger = Logger.getLogger(RoleEntityMigrationHandler.class.getName());
	
	@Override
	public Long getTotalCount() throws Exception {

		migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
		Long totalCount = 0L;
		if (migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()) {
			return entityDetails.getFailureCount();
		} else {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaRole"));
			sql.addJoin(new Join("AaaRole", "SDRoles", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 1));

			sql.addJoin(new Join("AaaRole", "AaaRoleToCategory", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 1));

			sql.addSortColumn(new SortColumn(Column.getColumn("AaaRole", "ROLE_ID"), true));

			// Ties each counted role to the service ID returned by getAaaServiceID.
			Criteria serviceIDCrit = new Criteria(Column.getColumn("AaaRole", "SERVICE_ID"), ServiceDeskUtil.getInstance().getAaaServiceID(), 0);
			Criteria criteria = new Criteria(Column.getColumn("AaaRoleToCategory", "ROLE_ID"), null, 0);
			criteria = criteria.and(new Criteria(new Column("AaaRole", "NAME"), new String[] {
							"SDApprovePO", "AnnouncementConfig", "HomePageConfig", "SDAdmin", "SDChangeManager", "SDCo-ordinator", "SDGuest", "SDReport",
							"AERemoteControl", "HelpdeskConfig", "SDReleaseManager", "SDSpaceAdmin", "SDSpaceManager", "SDCMDBManager", "SDCMDBAdmin" },9));
			criteria = criteria.and(serviceIDCrit);
			sql.setCriteria(criteria);
			sql.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
			DataObject dObj = DataAccessUtil.getInstance().get(sql);
			// The count comes from loading every matching ROLE_ID and counting the AaaRole rows in
			// memory, not from a SQL count. A null, missing or empty result keeps it at 0.
			if ((dObj != null) && (dObj.containsTable("AaaRole")) && (!dObj.isEmpty())) {
				totalCount = 0L + dObj.size("AaaRole");
			}
			return totalCount;
			
		}

	}
	
	@Override
	public List<Long> getNextBatch() throws Exception {

		// Defaults to 0 so the first query batch still has a ROLE_ID value to compare against;
		// later batches use the saved ID.
		Long lastProcessedID = 0L;
		if (this.entityDetails.getLastProcessedID() != null) {
			lastProcessedID = this.entityDetails.getLastProcessedID();
		}

		List<Long> entityIdList = new ArrayList();
		migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
		if (migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()) {
			entityIdList = this.entityDetails.getFailedIDs();
			int fromIndex = 0;
			if (this.entityDetails.getLastProcessedID() != null) {
				fromIndex = entityIdList.indexOf(this.entityDetails.getLastProcessedID()) + 1;
			}
			// The slice starts one past the last processed failed ID and holds at most 10 IDs, so
			// failures [3, 7] with last ID 3 give [7]. Copying the slice detaches it from the
			// failed ID list.
			return new ArrayList(entityIdList.subList(fromIndex, Math.min(entityIdList.size(), fromIndex + 10)));
		}
		else {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaRole"));
			sql.addJoin(new Join("AaaRole", "SDRoles", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 1));

			sql.addJoin(new Join("AaaRole", "AaaRoleToCategory", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 1));

			sql.addSortColumn(new SortColumn(Column.getColumn("AaaRole", "ROLE_ID"), true));

			Criteria serviceIDCrit = new Criteria(Column.getColumn("AaaRole", "SERVICE_ID"), ServiceDeskUtil.getInstance().getAaaServiceID(), 0);
			Criteria criteria = new Criteria(Column.getColumn("AaaRoleToCategory", "ROLE_ID"), null, 0);
			criteria = criteria.and(new Criteria(new Column("AaaRole", "NAME"), new String[] {
							"SDApprovePO", "AnnouncementConfig", "HomePageConfig", "SDAdmin", "SDChangeManager", "SDCo-ordinator", "SDGuest", "SDReport",
							"AERemoteControl", "HelpdeskConfig", "SDReleaseManager", "SDSpaceAdmin", "SDSpaceManager", "SDCMDBManager", "SDCMDBAdmin" },9));

			// Each page depends on the last ID of the previous batch, while the range below always
			// fetches rows 1 to BATCH_SIZE.
			criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), lastProcessedID, 5));
			criteria = criteria.and(serviceIDCrit);

			sql.setCriteria(criteria);
			sql.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));

			Range range = new Range(1, OPtoODConstants.BATCH_SIZE);

			
			
			// The sort passed here repeats the ROLE_ID sort added above, so the range is applied
			// in ROLE_ID order.
			com.adventnet.servicedesk.utils.DataAccessUtil.setRangeWithSort(sql, range,

			new SortColumn[] { new SortColumn(Column.getColumn("AaaRole", "ROLE_ID"), true) });

			DataObject dObj = DataAccessUtil.getInstance().get(sql);
			if (dObj.containsTable("AaaRole")) {
				Iterator itr = dObj.getRows("AaaRole");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					entityIdList.add((Long) row.get("ROLE_ID"));
				}
			}
			
			return entityIdList;
		}

	}
	
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		ArrayList<String> toReturn = new ArrayList();
		toReturn.add("name");
		toReturn.add("description");
		return toReturn;
	}
	
	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		JSONObject jObj = super.getData(parentEntityDetails);
		// Removing special characters in fields name, description of role entity
		JSONObject role = jObj.getJSONObject("role");
		// getString throws if the role has no name or description, so the parent's output must
		// contain both.
		String name = role.getString("name");
		// Runs of characters outside the class are deleted. Digits, letters, _ - . $ @ ? , : ' /
		// !, whitespace and any character outside Basic Latin are kept, so "Admin<#1>" becomes
		// "Admin1" and non-Latin letters survive.
		name = name.replaceAll("[^0-9a-zA-Z_\\-\\.\\$@\\?\\,\\:\\'\\/\\!\\P{InBasicLatin}\\s]+", "");
		role.put("name", name);
		String desc = role.getString("description");
		desc = desc.replaceAll("[^0-9a-zA-Z_\\-\\.\\$@\\?\\,\\:\\'\\/\\!\\P{InBasicLatin}\\s]+", "");
		role.put("description", desc);

		// Rebuilds the result holding only the cleaned role, so any other top-level keys from
		// super.getData are dropped.
		jObj = new JSONObject().put("role", role);
		return jObj;
	}
}
