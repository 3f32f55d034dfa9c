/*
 * Keeps the database records of generated migration zips and answers status questions about the
 * migration. Zip rows in OPToODZipDetails are added with an increasing ORDERID, listed by status
 * in ORDERID order, and updated by ZIP_ID. A cached zip count is shared with the zip writer, which
 * reads it before opening a zip and raises it through addZipEntry. Two further checks read
 * OPToODEntityDetails and the core config to decide whether every entity is finished and whether a
 * running migration may be paused.
 */
package com.calvodex.servicedesk.optood.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZipDataUtil {
    private static Logger logger = Logger.getLogger(ZipDataUtil.class.getName());
    private static ZipDataUtil instance = null;
    /**
     * Cached count of zips not past the uploaded status; zero means not yet loaded, so getNoOfZips
     * recounts from the table.
     */
    private int noOfZips;

    private ZipDataUtil() {
        noOfZips = 0;
        logger.log(Level.INFO, "ZipDataUtil instantiated");
    }

    public static ZipDataUtil getInstance() {
        if (instance == null) {
            instance = new ZipDataUtil();
        }
        return instance;
    }

    public void increaseNoOfZips() {
        noOfZips += 1;
    }

    public void decreaseNoOfZips() {
        noOfZips -= 1;
    }

    /**
     * Only a zero cache hits the database, so a table with no qualifying rows is recounted on
     * every call; once non-zero, the value changes only through the increase and decrease methods.
     */
    public int getNoOfZips() throws Exception {
        if (noOfZips == 0) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODZipDetails"));
            Column col = Column.getColumn("OPToODZipDetails", "ZIP_ID");
            sql.addSelectColumn(col.count());
            // Counts zips whose STATUS is at or below the UPLOADED constant, so zips moved to a
            // higher status no longer count toward the limit.
            Criteria criteria = new Criteria(Column.getColumn("OPToODZipDetails", "STATUS"), OPtoODConstants.ZIPStatus.UPLOADED, QueryConstants.LESS_EQUAL);
            sql.setCriteria(criteria);
            noOfZips = (int) DButilities.getInstance().executeAndGetCountFromDB(sql, 1);
        }
        return noOfZips;
    }

    /**
     * Called once per closed zip: the map's string values are set as columns by name, ORDERID is
     * added on top, and the in-memory count is raised after the row is stored.
     */
    void addZipEntry(HashMap<String, String> zipDetails) throws Exception {
        logger.log(Level.INFO, "ZipDataUtil addZipEntry going to be execute");
        Long orderID = 1L;
        SelectQueryImpl sql = new SelectQueryImpl(new Table("OPToODZipDetails"));
        sql.addSelectColumn(Column.getColumn("OPToODZipDetails", "*"));
        // Descending ORDERID puts the highest order first; with rows at 3, 7 and 5 the new row
        // gets 8, and an empty table keeps the starting value 1.
        sql.addSortColumn(new SortColumn(Column.getColumn("OPToODZipDetails", "ORDERID"), false));
        DataObject dao = DataAccessUtil.getInstance().get(sql);
        logger.log(Level.INFO,"ZipDataUtil addZipEntry DOB before addZipEntry"+dao.toString());
        if (!dao.isEmpty() && dao.containsTable("OPToODZipDetails")) {
            Row firstRow = dao.getFirstRow("OPToODZipDetails");
            orderID = (Long) firstRow.get("ORDERID");
            orderID = orderID + 1;
        }
        if (orderID != null) {
            DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("OPToODZipDetails");
            for (Map.Entry<String, String> entry : zipDetails.entrySet()) {
                row.set(entry.getKey(), entry.getValue());
            }
            row.set("ORDERID", orderID);
            dobj.addRow(row);
            logger.log(Level.INFO,"ZipDataUtil addZipEntry DOB after addZipEntry"+dobj.toString());
            ResourcesUtil.getInstance().add(dobj);
            increaseNoOfZips();
        }
    }

    public ArrayList<HashMap<String, Object>> getListOfZips(int status) throws Exception {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODZipDetails"));
        sql.addSelectColumn(Column.getColumn("OPToODZipDetails", "*"));
        // Ascending ORDERID returns zips in the order they were created, and Range(1, 15) bounds
        // how many rows one call brings back.
        SortColumn sc = new SortColumn(Column.getColumn("OPToODZipDetails", "ORDERID"), true);
        sql.addSortColumn(sc);
        Criteria crit = new Criteria(Column.getColumn("OPToODZipDetails", "STATUS"), status, QueryConstants.EQUAL);
        sql.setCriteria(crit);
        Range range = new Range(1,15);
        sql.setRange(range);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        Iterator<Row> itr = dObj.getRows("OPToODZipDetails");
        while (itr.hasNext()) {
            HashMap<String, Object> hashMap = new HashMap<>();
            Row row = itr.next();
            hashMap.put("ZIP_ID", row.get("ZIP_ID"));
            hashMap.put("ZIP_NAME", row.get("ZIP_NAME"));
            hashMap.put("CREATED_TIME", row.get("CREATED_TIME"));
            hashMap.put("SENT_TIME", row.get("SENT_TIME"));
            hashMap.put("COMPLETED_TIME", row.get("COMPLETED_TIME"));
            hashMap.put("ACK_ID", row.get("ACK_ID"));
            hashMap.put("STATUS", row.get("STATUS"));
            hashMap.put("ENTITY_ID", row.get("ENTITY_ID"));
            hashMap.put("ENTITY_COUNT", row.get("ENTITY_COUNT"));
            hashMap.put("ORDERID", row.get("ORDERID"));
            list.add(hashMap);
        }
        return list;
    }

    public ArrayList<HashMap<String, Object>> getListOfPendingZips() throws Exception {
        return getListOfZips(2);
    }

    public ArrayList<HashMap<String, Object>> getListOfZipsToBeUploaded() throws Exception {
        // Status 1 is the value closeZip writes for each new zip, so freshly closed zips appear
        // here.
        return getListOfZips(1);
    }

    /**
     * Each map key is a column name set to its value on the row matching zipId; an empty map sets
     * no columns, and a zipId with no row updates nothing.
     */
    public void updateZipEntry(Long zipId, HashMap<String, Object> zipDetails) throws Exception {
        logger.log(Level.INFO, "ZipDataUtil updateZipEntry going to be execute");
        UpdateQuery updateQuery = new UpdateQueryImpl("OPToODZipDetails");
        Criteria criteria = new Criteria(Column.getColumn("OPToODZipDetails", "ZIP_ID"), zipId, QueryConstants.EQUAL);
        updateQuery.setCriteria(criteria);
        for (Map.Entry<String, Object> entry : zipDetails.entrySet()) {
            updateQuery.setUpdateColumn(entry.getKey(), entry.getValue());
        }
        logger.log(Level.INFO,"ZipDataUtil updateZipEntry updateQuery :::::::::"+updateQuery.toString());
        ResourcesUtil.getInstance().update(updateQuery);
    }

    public boolean isMigrationCompleted() throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
        sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "*"));
        // The criteria read as (STATUS below COMPLETED and TOTAL_COUNT not 0) or TOTAL_COUNT null.
        // An entity with zero records counts as done at any status, while one whose total is null
        // always blocks completion.
        Criteria crit = new Criteria(Column.getColumn("OPToODEntityDetails", "STATUS"), OPtoODConstants.EntityStatus.COMPLETED, QueryConstants.LESS_THAN);
        crit = crit.and(new Criteria(Column.getColumn("OPToODEntityDetails", "TOTAL_COUNT"), (long) 0, QueryConstants.NOT_EQUAL));
        crit = crit.or(new Criteria(Column.getColumn("OPToODEntityDetails", "TOTAL_COUNT"), null, QueryConstants.EQUAL));
        sql.setCriteria(crit);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        // Any matching row means some entity is still outstanding.
        if (!dObj.isEmpty() && dObj.containsTable("OPToODEntityDetails")) {
            return false;
        }
        return true;
    }

    public boolean canMigrationBePaused() throws Exception {
        // Pausing needs a running migration that has not already been paused, as recorded by the
        // isAlreadyPaused global config flag.
        if (EntityMetaDataHandler.getCoreConfig().getMigrationStatus() != OPtoODConstants.MigrationStatus.RUNNING.intValue()) {
            return false;
        } else if ("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isAlreadyPaused", "OPtoODMigration"))) {
            return false;
        }
        SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
        sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "*"));
        // Admin entities other than pm_task must all have reached ZIP_CREATED; a single admin
        // entity still below it refuses the pause.
        Criteria crit = new Criteria(Column.getColumn("OPToODEntityDetails", "STATUS"), OPtoODConstants.EntityStatus.ZIP_CREATED, QueryConstants.LESS_THAN);
        crit = crit.and(new Criteria(Column.getColumn("OPToODEntityDetails", "ISADMINENTITY"), true, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("OPToODEntityDetails", "ENTITY_NAME"), new String[]{"pm_task"}, QueryConstants.NOT_IN));
        sql.setCriteria(crit);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (!dObj.isEmpty() && dObj.containsTable("OPToODEntityDetails")) {
            return false;
        }
        return true;
    }
}
