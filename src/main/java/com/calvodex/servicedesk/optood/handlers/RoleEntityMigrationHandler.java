/*
 * Selects roles for migration and prepares their JSON. getTotalCount and getNextBatch use the same
 * filter: roles whose SERVICE_ID matches getAaaServiceID, that have no AaaRoleToCategory row, and
 * whose names are not in a fixed list. getTotalCount sizes that set. getNextBatch pages through it
 * in ascending ROLE_ID order, resuming after the last processed ID held in the inherited
 * entityDetails. getData takes the role JSON built by the parent handler, strips disallowed
 * characters from its name and description, and returns the role alone under "role".
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Extends the default handler and overrides only counting, batching, field listing and data
 * shaping; entityDetails comes from the parent class.
 */
public class RoleEntityMigrationHandler extends DefaultEntityMigrationHandler {
    private static Logger logger = Logger.getLogger(RoleEntityMigrationHandler.class.getName());
    /**
     * Runs the same filtered query as getNextBatch, without the cursor or range, so the count
     * matches the full set that batching walks through.
     */
    @Override
    public Long getTotalCount() throws Exception {
        Criteria criteria;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaRole"));
        sql.addJoin(new Join("AaaRole", "SDRoles", new String[]{ "ROLE_ID" }, new String[]{ "ROLE_ID" }, Join.LEFT_JOIN));
        // This is a left join, so roles with no category still produce a row; the null check on
        // the joined ROLE_ID below keeps only those roles.
        sql.addJoin(new Join("AaaRole", "AaaRoleToCategory", new String[]{ "ROLE_ID" }, new String[]{ "ROLE_ID" }, Join.LEFT_JOIN));
        sql.addSortColumn(new SortColumn(Column.getColumn("AaaRole", "ROLE_ID"), true));
        // Limits roles to the single service ID supplied by ServiceDeskUtil.
        Criteria serviceIDCrit = new Criteria(Column.getColumn("AaaRole", "SERVICE_ID"), ServiceDeskUtil.getInstance().getAaaServiceID(), QueryConstants.EQUAL);
        criteria = new Criteria(Column.getColumn("AaaRoleToCategory", "ROLE_ID"), null, QueryConstants.EQUAL);
        // Names are matched exactly, so any role named in this list is never counted or migrated.
        criteria = criteria.and(new Criteria(new Column("AaaRole", "NAME"), new String[]{ "SDApprovePO", "AnnouncementConfig", "HomePageConfig", "SDAdmin", "SDChangeManager", "SDCo-ordinator", "SDGuest", "SDReport", "AERemoteControl", "EnableCMDB", "HelpdeskConfig", "SDReleaseManager", "SDSpaceAdmin", "SDSpaceManager" }, QueryConstants.NOT_IN));
        criteria = criteria.and(serviceIDCrit);
        sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj != null) {
            // Counts the AaaRole rows returned. A null result counts as 0.
            return (long)dObj.size("AaaRole");
        }
        return 0L;
    }

    /**
     * Keyset paging: each call returns up to BATCH_SIZE role IDs above the stored cursor. The
     * filter must stay identical to getTotalCount's, or the count and the batches will disagree.
     */
    @Override
    public ArrayList<Long> getNextBatch() throws Exception {
        Criteria criteria;
        // With no recorded progress the cursor starts at 0. Rows are sorted by ROLE_ID, so the
        // last id of a batch can serve as the next cursor.
        Long lastProcessedID = 0L;
        if (entityDetails.getLastProcessedID() != null) {
            lastProcessedID = entityDetails.getLastProcessedID();
        }
        ArrayList<Long> entityIdList = new ArrayList<>();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaRole"));
        sql.addJoin(new Join("AaaRole", "SDRoles", new String[]{ "ROLE_ID" }, new String[]{ "ROLE_ID" }, Join.LEFT_JOIN));
        sql.addJoin(new Join("AaaRole", "AaaRoleToCategory", new String[]{ "ROLE_ID" }, new String[]{ "ROLE_ID" }, Join.LEFT_JOIN));
        sql.addSortColumn(new SortColumn(Column.getColumn("AaaRole", "ROLE_ID"), true));
        Criteria serviceIDCrit = new Criteria(Column.getColumn("AaaRole", "SERVICE_ID"), ServiceDeskUtil.getInstance().getAaaServiceID(), QueryConstants.EQUAL);
        criteria = new Criteria(Column.getColumn("AaaRoleToCategory", "ROLE_ID"), null, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("AaaRole", "NAME"), new String[]{ "SDApprovePO", "AnnouncementConfig", "HomePageConfig", "SDAdmin", "SDChangeManager", "SDCo-ordinator", "SDGuest", "SDReport", "AERemoteControl", "EnableCMDB", "HelpdeskConfig", "SDReleaseManager", "SDSpaceAdmin", "SDSpaceManager" }, QueryConstants.NOT_IN));
        // The comparison is strict, so the cursor ID itself is never returned again. For example,
        // with a stored cursor of 40 the batch starts at the first matching ID above 40.
        criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), lastProcessedID, QueryConstants.GREATER_THAN));
        criteria = criteria.and(serviceIDCrit);
        sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
        // Returns at most BATCH_SIZE rows per call, starting from the first match.
        Range range = new Range(1, OPtoODConstants.BATCH_SIZE);
        sql.setRange(range);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        // If the result has no AaaRole table, an empty list is returned.
        if (dObj.containsTable("AaaRole")) {
            Iterator itr = dObj.getRows("AaaRole");
            while (itr.hasNext()) {
                Row row = (Row)itr.next();
                entityIdList.add((Long)row.get("ROLE_ID"));
            }
        }
        return entityIdList;
    }
    
    /**
     * Returns a new list on each call naming the two role keys, name and description, that getData
     * also cleans.
     */
    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        ArrayList<String> toReturn = new ArrayList<>();
        toReturn.add("name");
        toReturn.add("description");
        return toReturn;
    }
    
    /**
     * Relies on the parent result holding a "role" object with a string name; getJSONObject and
     * getString throw if either is absent.
     */
    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        JSONObject jObj = super.getData(parentEntityDetails);
        JSONObject role = jObj.getJSONObject("role");
        String name = role.getString("name");
        // Removes every character outside the allowed set: digits, ASCII letters, whitespace, any
        // non-Basic-Latin character, and _ - . $ @ ? , : ' / !. For example, "Admin#1 (HR)"
        // becomes "Admin1 HR".
        name = name.replaceAll("[^0-9a-zA-Z_\\-\\.\\$@\\?\\,\\:\\'\\/\\!\\P{InBasicLatin}\\s]+", "");
        role.put("name", name);
        // getString throws if the description is absent.
        String desc = role.getString("description");
        // Applies the same pattern as the name. For example, "Tier <2> & ops" becomes "Tier 2
        // ops", keeping both spaces around the removed ampersand.
        desc = desc.replaceAll("[^0-9a-zA-Z_\\-\\.\\$@\\?\\,\\:\\'\\/\\!\\P{InBasicLatin}\\s]+", "");
        role.put("description", desc);
        // Only the "role" key is kept. Any other top-level keys returned by the parent are
        // dropped.
        return new JSONObject().put("role", role);
    }
    
}
