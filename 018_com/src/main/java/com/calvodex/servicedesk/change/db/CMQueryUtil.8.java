package com.calvodex.servicedesk.change.db;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Query and cache helpers for change templates, plus chart data for change reports. The cached
 * template data is stored under fixed keys, each registered against the ChangeTemplate table.
 */
public class CMQueryUtil {

    private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());
    private ResourcesUtil rUtil = null;
    /**
     * Must be assigned before any method that queries the database is called, because it is used
     * without a null check.
     */
    public static DataAccessUtil dataAccess = null;

    /**
     * Selects every ChangeTemplate column, sorted by NAME ascending. Callers add their own
     * criteria to the returned query.
     */
    public SelectQueryImpl getChTpltSQL() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeTemplate"));
        sql.addSelectColumn(Column.getColumn("ChangeTemplate", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("ChangeTemplate", "NAME"), true));
        return sql;
    }

    /**
     * Returns the whole ChangeTemplate table, deleted templates included. Callers filter its rows
     * in memory, so it is queried only when the cache has no entry.
     */
    public DataObject getChTpltDO() throws Exception {

        List tableNames = new ArrayList();
        tableNames.add("ChangeTemplate");

        DataObject tpltDO = (DataObject) CacheUtil.getFromCache("CHANGE_TPLT_DO", tableNames, true);
        if (tpltDO == null) {
            SelectQueryImpl tpltSql = this.getChTpltSQL();
            tpltDO = dataAccess.get(tpltSql);
            CacheUtil.addToCache("CHANGE_TPLT_DO", tpltDO, tableNames);
        }
        logger.log(Level.FINER, "getchtpltdo() do::" + tpltDO);
        return tpltDO;
    }

    /**
     * Builds id to detail maps for templates that are not deleted. If activeTpltId is a deleted
     * template, it is appended last so a record already using it can still show it. A null
     * activeTpltId adds nothing.
     */
    public java.util.HashMap<Long, java.util.HashMap> getTemplatesFullInfo(Long activeTpltId) throws Exception {
        try {
            logger.log(Level.FINER, "gettemplatesfullinfo() activetplt::" + activeTpltId);
            java.util.HashMap innerMap = new java.util.HashMap();
            // LinkedHashMap keeps the order in which the rows were read, and the extra deleted
            // template stays at the end.
            java.util.LinkedHashMap<Long, java.util.HashMap> outerMap = new java.util.LinkedHashMap();

            DataObject doObj = this.getChTpltDO();
            // Filters the cached full template data instead of running a new query.
            Criteria crit = new Criteria(Column.getColumn("ChangeTemplate", "ISDELETED"), Boolean.FALSE, 0);
            Iterator tpltItr = doObj.getRows("ChangeTemplate", crit);
            boolean isPresent = false;
            while (tpltItr.hasNext()) {
                Row tpltRow = (Row) tpltItr.next();
                Long templateId = (Long) tpltRow.get("TEMPLATEID");
                if (templateId.equals(activeTpltId)) {
                    isPresent = true;
                }
                if (outerMap.get(templateId) == null) {
                    innerMap = new java.util.HashMap();
                }
                innerMap.put("templateid", templateId);
                innerMap.put("name", tpltRow.get("NAME"));
                innerMap.put("wfid", tpltRow.get("WFID"));
                innerMap.put("isdefault", tpltRow.get("ISDEFAULT"));
                innerMap.put("isemergency", tpltRow.get("ISEMERGENCY"));
                outerMap.put(templateId, innerMap);
            }
            logger.log(Level.FINER, "getTemplatesFullInfo():: All Active Templates Details " + outerMap);
            // isPresent is only false here when the id matched no row that is not deleted, so its
            // row is looked up again without the ISDELETED filter.
            if (!isPresent && activeTpltId != null) {
                Criteria crit1 = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), activeTpltId, 0);
                Row tpltRow = (Row) doObj.getRow("ChangeTemplate", crit1);

                Long templateId = (Long) tpltRow.get("TEMPLATEID");
                if (outerMap.get(templateId) == null) {
                    innerMap = new java.util.HashMap();
                }
                innerMap.put("templateid", templateId);
                innerMap.put("name", tpltRow.get("NAME"));
                innerMap.put("wfid", tpltRow.get("WFID"));
                innerMap.put("isdefault", tpltRow.get("ISDEFAULT"));
                innerMap.put("isemergency", tpltRow.get("ISEMERGENCY"));
                outerMap.put(templateId, innerMap);
                logger.log(Level.FINER, "getTemplatesFullInfo():: All Active Templates Details with deleted template " + outerMap);
            }
            return outerMap;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Maps every template id to its name, deleted ones included. TreeMap orders the entries by id.
     */
    public ReadOnlyMap<Long, String> getAllTemplates() throws Exception {
        try {
            TreeMap<Long, String> map = new TreeMap();

            ArrayList tableNames = new ArrayList();
            tableNames.add("ChangeTemplate");

            ReadOnlyMap<java.lang.Long, java.lang.String> data = (ReadOnlyMap<java.lang.Long, java.lang.String>) CacheUtil.getFromCache("ALL_TPLT_MAP", tableNames, true);
            if (data == null) {
                SelectQueryImpl sq = this.getChTpltSQL();
                DataObject doObj = dataAccess.get(sq);
                Iterator tpltItr = doObj.getRows("ChangeTemplate");
                while (tpltItr.hasNext()) {
                    Row tpltRow = (Row) tpltItr.next();
                    map.put((Long) tpltRow.get("TEMPLATEID"), (String) tpltRow.get("NAME"));
                }
                data = new ReadOnlyMap<java.lang.Long, java.lang.String>(map);
                CacheUtil.addToCache("ALL_TPLT_MAP", data, tableNames);
                logger.log(Level.FINER, "get all template map::" + data);
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Maps templates that are not deleted to their names. If tpltID is given and is missing from
     * that map, it is added from the full map.
     */
    public ReadOnlyMap<Long, String> getActiveTemplates(Long tpltID) throws Exception {
        try {
            logger.log(Level.FINER, "getActiveTemplates() id::" + tpltID);
            TreeMap<Long, String> map = new TreeMap();

            ArrayList tableNames = new ArrayList();
            tableNames.add("ChangeTemplate");

            // The cached map holds only templates that are not deleted; the extra tpltID entry is
            // never written back into it.
            ReadOnlyMap<java.lang.Long, java.lang.String> data = (ReadOnlyMap<java.lang.Long, java.lang.String>) CacheUtil.getFromCache("ACTIVE_TPLT_MAP", tableNames, true);
            if (data == null) {
                SelectQueryImpl sql = this.getChTpltSQL();
                sql.setCriteria(new Criteria(Column.getColumn("ChangeTemplate", "ISDELETED"), Boolean.FALSE, 0));
                DataObject tpltDO = dataAccess.get(sql);
                Iterator tpltItr = tpltDO.getRows("ChangeTemplate");
                while (tpltItr.hasNext()) {
                    Row tpltRow = (Row) tpltItr.next();
                    map.put((Long) tpltRow.get("TEMPLATEID"), (String) tpltRow.get("NAME"));
                }
                data = new ReadOnlyMap<java.lang.Long, java.lang.String>(map);
                CacheUtil.addToCache("ACTIVE_TPLT_MAP", data, tableNames);
            }
            // Copies the cached map so that adding tpltID below does not change the shared cached
            // instance.
            map = new TreeMap(data);
            if (tpltID != null && map.get(tpltID) == null) {
                com.calvodex.servicedesk.common.ReadOnlyMap<Long, String> fullMap = this.getAllTemplates();
                map.put(tpltID, fullMap.get(tpltID));
                data = new ReadOnlyMap<java.lang.Long, java.lang.String>(map);
            }
            logger.log(Level.FINER, "active template map::" + data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Maps emergency templates, deleted ones included, from id to name.
     */
    public ReadOnlyMap<Long, String> getAllEmergencyTemplates() throws Exception {
        try {
            TreeMap<Long, String> map = new TreeMap();

            ArrayList tableNames = new ArrayList();
            tableNames.add("ChangeTemplate");

            ReadOnlyMap<java.lang.Long, java.lang.String> data = (ReadOnlyMap<java.lang.Long, java.lang.String>) CacheUtil.getFromCache("ALL_EMERGENCY_TPLT_MAP", tableNames, true);
            if (data == null) {
                SelectQueryImpl sq = this.getChTpltSQL();
                sq.setCriteria(new Criteria(Column.getColumn("ChangeTemplate", "ISEMERGENCY"), Boolean.TRUE, 0));
                DataObject doObj = dataAccess.get(sq);
                Iterator tpltItr = doObj.getRows("ChangeTemplate");
                while (tpltItr.hasNext()) {
                    Row tpltRow = (Row) tpltItr.next();
                    map.put((Long) tpltRow.get("TEMPLATEID"), (String) tpltRow.get("NAME"));
                }
                data = new ReadOnlyMap<java.lang.Long, java.lang.String>(map);
                CacheUtil.addToCache("ALL_EMERGENCY_TPLT_MAP", data, tableNames);
                logger.log(Level.FINER, "get all emergency templates::" + data);
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Same pattern as getActiveTemplates, limited to emergency templates. A missing tpltID is
     * looked up in the emergency-only full map.
     */
    public ReadOnlyMap<Long, String> getActiveEmergencyTemplates(Long tpltID) throws Exception {
        try {
            logger.log(Level.FINER, "getactiveemergencytemplates() id::" + tpltID);
            TreeMap<Long, String> map = new TreeMap();

            ArrayList tableNames = new ArrayList();
            tableNames.add("ChangeTemplate");

            ReadOnlyMap<java.lang.Long, java.lang.String> data = (ReadOnlyMap<java.lang.Long, java.lang.String>) CacheUtil.getFromCache("ACTIVE_EMERGENCY_TPLT_MAP", tableNames, true);
            if (data == null) {
                SelectQueryImpl sql = this.getChTpltSQL();
                // Both conditions must hold: the template is not deleted and it is an emergency
                // template.
                sql.setCriteria(new Criteria(Column.getColumn("ChangeTemplate", "ISDELETED"), Boolean.FALSE, 0).and(new Criteria(Column.getColumn("ChangeTemplate", "ISEMERGENCY"), Boolean.TRUE, 0)));

                DataObject tpltDO = dataAccess.get(sql);
                Iterator tpltItr = tpltDO.getRows("ChangeTemplate");
                while (tpltItr.hasNext()) {
                    Row tpltRow = (Row) tpltItr.next();
                    map.put((Long) tpltRow.get("TEMPLATEID"), (String) tpltRow.get("NAME"));
                }
                data = new ReadOnlyMap<java.lang.Long, java.lang.String>(map);
                CacheUtil.addToCache("ACTIVE_EMERGENCY_TPLT_MAP", data, tableNames);
            }
            // Copies the cached map so that adding tpltID does not change the shared cached
            // instance.
            map = new TreeMap(data);
            if (tpltID != null && map.get(tpltID) == null) {
                com.calvodex.servicedesk.common.ReadOnlyMap<Long, String> fullMap = this.getAllEmergencyTemplates();
                map.put(tpltID, fullMap.get(tpltID));
                data = new ReadOnlyMap<java.lang.Long, java.lang.String>(map);
            }
            logger.log(Level.FINER, "get active emergency templates::" + data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Reads the name from the row flagged ISDEFAULT in the cached template data.
     */
    public String getDefaultTemplateName() throws Exception {
        Criteria defCrit = new Criteria(Column.getColumn("ChangeTemplate", "ISDEFAULT"), Boolean.TRUE, 0);
        Row row = this.getChTpltDO().getRow("ChangeTemplate", defCrit);
        String defaultTplt = (String) row.get("NAME");
        return defaultTplt;
    }

    /**
     * Exact match on NAME against the cached template data, deleted templates included.
     */
    public Long getTemplateId(String tpltName) throws Exception {
        logger.log(Level.FINER, "gettemplateid() name::" + tpltName);
        Criteria crit = new Criteria(Column.getColumn("ChangeTemplate", "NAME"), tpltName, 0);
        Row row = this.getChTpltDO().getRow("ChangeTemplate", crit);
        Long tpltId = (Long) row.get("TEMPLATEID");
        logger.log(Level.FINER, "gettemplateid() id::" + tpltId);
        return tpltId;
    }

    /**
     * Builds a query for one template together with its rows from the six ChangeTplt_* tables, all
     * joined on TEMPLATEID.
     */
    public SelectQuery getChangeTemplateSQL(Object nameOrId) throws Exception {
        logger.log(Level.FINER, "getchangetemplatesql::" + nameOrId);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeTemplate"));
        Join defFldVals = new Join("ChangeTemplate", "ChangeTplt_DefaultValues", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
        Join udfFldVals = new Join("ChangeTemplate", "ChangeTplt_UDF", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
        Join descVals = new Join("ChangeTemplate", "ChangeTplt_Desc", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
        Join assetVals = new Join("ChangeTemplate", "ChangeTplt_Assets", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
        Join serviceVals = new Join("ChangeTemplate", "ChangeTplt_Services", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
        Join cmVals = new Join("ChangeTemplate", "ChangeTplt_ChangeManager", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);

        Criteria rtcr = null;
        Long tempID = null;
        String tempName = null;
        // A numeric value is taken as the template id, anything else as the template name
        try {
            // A name made only of digits is read as an id. For example "42" gives TEMPLATEID = 42,
            // while "Minor" gives NAME = 'Minor'. nameOrId must not be null.
            tempID = new Long(nameOrId.toString());
            rtcr = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), tempID, 0);
        } catch (NumberFormatException nfe) {
            tempName = nameOrId.toString();
            rtcr = new Criteria(Column.getColumn("ChangeTemplate", "NAME"), tempName, 0);
        }

        logger.log(Level.FINE, "getRequestTemplateSQL >> rtcr crit {0}", rtcr);

        sql.addJoin(defFldVals);
        sql.addJoin(udfFldVals);
        sql.addJoin(descVals);
        sql.addJoin(assetVals);
        sql.addJoin(serviceVals);
        sql.addJoin(cmVals);
        sql.setCriteria(rtcr);
        sql.addSelectColumn(Column.getColumn("ChangeTemplate", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_DefaultValues", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_UDF", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_Desc", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_Assets", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_Services", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_ChangeManager", "*"));
        logger.log(Level.FINER, "getChangetemplatesql() sql::" + RelationalAPI.getInstance().getSelectSQL(sql));
        return sql;
    }

    /**
     * A null id gives false. A non-numeric id throws NumberFormatException. Lookup uses the cached
     * template data, so deleted templates are found too.
     */
    public Boolean isEmergencyTemplate(String templateid) throws Exception {
        logger.log(Level.FINER, "isemergencytemplate() tempid::" + templateid);
        if (templateid != null) {
            Long tpltIdL = new Long(templateid);
            Criteria crit = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), tpltIdL, 0);
            Row row = getChTpltDO().getRow("ChangeTemplate", crit);
            logger.log(Level.FINER, "isemergencytemplate() row::" + row);
            boolean emergency = (Boolean) row.get("ISEMERGENCY");
            return emergency;
        }
        return false;
    }

    /**
     * Each id must parse as a Long. Every deletion is written to the system log.
     */
    public void deleteCAB(String[] cabIds) throws Exception {
        try {
            for (int i = 0; i < cabIds.length; i++) {
                logger.log(Level.FINER, "deletecab() cabid::" + cabIds[i]);
                Criteria crit = new Criteria(Column.getColumn("CABDefinition", "CABID"), new Long(cabIds[i]), 0);
                rUtil.getPersistenceRemote().delete(crit);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "CAB", "CAB Id: " + cabIds[i] + " deleted", "", 2, 3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds grouped chart data for changes in the critTime window. mod and critTime must not be
     * null, because equals and and are called on them directly.
     */
    public CVTableModelImpl getCVModelForChart(String mod, String type, Criteria critTime, String siteId) throws Exception {
        logger.log(Level.FINER, "getcvmodelforchart() mod::" + mod + " type::" + type + " cri::" + critTime + " siteid::" + siteId);
        if (mod.equals("CHANGETYPE")) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
            // Because the query groups by CHANGETYPEID, every other selected column is wrapped in
            // maximum() so that it is valid in the grouped result. The name and alias keep the
            // result column readable by its plain name.
            Column col = Column.getColumn("ChangeDetails", "CHANGEID").maximum();
            col.setColumnName("CHANGEID");
            col.setColumnAlias("CHANGEID");

            Column colType = Column.getColumn("ChangeDetails", "CHANGETYPEID").maximum();
            colType.setColumnName("CHANGETYPEID");
            colType.setColumnAlias("CHANGETYPEID");

            Column colorCode = Column.getColumn("ChangeTypeDefinition", "COLORCODE").maximum();
            colorCode.setColumnName("COLORCODE");
            colorCode.setColumnAlias("COLORCODE");

            Column colorCodePK = Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID").maximum();
            colorCodePK.setColumnName("CHANGETYPEID");
            // A distinct alias keeps this column apart from the ChangeDetails CHANGETYPEID column,
            // which has the same name.
            colorCodePK.setColumnAlias("CTID");

            sql.addSelectColumn(col);
            sql.addSelectColumn(colType);
            // The count of changes per type is the chart value.
            sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID").count());
            sql.addGroupByColumn(Column.getColumn("ChangeDetails", "CHANGETYPEID"));
            sql.addSelectColumn(colorCode);
            sql.addSelectColumn(colorCodePK);

            sql.addJoin(new Join("ChangeDetails", "ChangeTypeDefinition", new String[]{"CHANGETYPEID"}, new String[]{"CHANGETYPEID"}, 1));

            // The status id for "Completed" in the "Close" stage, used to build the WFSTATUSID
            // condition below.
            Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");

            Criteria compCri = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, 1);
            Criteria apprCri = new Criteria(Column.getColumn("ChangeDetails", "APPR_STATUSID"), new Long(2), 0);
            Criteria siteCri = null;
            // Site and group restriction is added only when a site is given and the lookup returns
            // a criteria.
            if (siteId != null) {
                siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteId);
            }
            if (siteCri != null) {
                sql.setCriteria(critTime.and(compCri).and(apprCri).and(siteCri));
            } else {
                sql.setCriteria(critTime.and(compCri).and(apprCri));
            }
            // Limits the chart to the first 100 grouped rows.
            sql.setRange(new Range(0, 100));
            CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql);
            logger.log(Level.FINER, "getcvmodelforchart() sql::" + RelationalAPI.getInstance().getSelectSQL(sql));
            return impl;
        } else {
            // Any mod other than URGENCY or IMPACT falls back to the priority tables and columns.
            String tableName = "PriorityDefinition";
            String columnName = "PRIORITYNAME";
            String pkCol = "PRIORITYID";
            if (mod.equals("URGENCY")) {
                tableName = "UrgencyDefinition";
                columnName = "NAME";
                pkCol = "URGENCYID";
            } else if (mod.equals("IMPACT")) {
                tableName = "ImpactDefinition";
                columnName = "NAME";
                pkCol = "IMPACTID";
            } else {
                mod = "PRIORITY";
            }

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
            Column col = Column.getColumn("ChangeDetails", "CHANGEID").maximum();
            col.setColumnName("CHANGEID");
            col.setColumnAlias("CHANGEID");

            Column colType = Column.getColumn("ChangeDetails", pkCol).maximum();
            colType.setColumnName(pkCol);
            // Aliases are qualified with the table name because the ChangeDetails column and the
            // definition-table column share the name pkCol.
            colType.setColumnAlias("ChangeDetails." + pkCol);

            Column colorCodePK = Column.getColumn(tableName, pkCol).maximum();
            colorCodePK.setColumnName(pkCol);
            colorCodePK.setColumnAlias(tableName + "." + pkCol);

            sql.addSelectColumn(col);
            if (mod.equals("IMPACT")) {
                Column cc = Column.getColumn("ChangeDetails", pkCol).maximum();
                cc.setColumnName(pkCol);
                cc.setColumnAlias("ChangeDetails." + pkCol);
                sql.addSelectColumn(cc);
                sql.addGroupByColumn(Column.getColumn("ChangeDetails", pkCol));
                sql.addJoin(new Join("ChangeDetails", tableName, new String[]{pkCol}, new String[]{pkCol}, 1));
            } else {
                sql.addSelectColumn(colType);
                sql.addGroupByColumn(Column.getColumn("ChangeDetails", pkCol));
                sql.addJoin(new Join("ChangeDetails", tableName, new String[]{pkCol}, new String[]{pkCol}, 1));

            }

            sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID").count());
            sql.addSelectColumn(colorCodePK);

            // The display name is also aggregated so that it is allowed alongside the GROUP BY on
            // pkCol.
            Column col1 = Column.getColumn(tableName, columnName).maximum();
            col1.setColumnName(columnName);
            col1.setColumnAlias(tableName + "." + columnName);
            sql.addSelectColumn(col1);

            // Same completed-status and approval filters as the CHANGETYPE branch.
            Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");

            Criteria compCri = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, 1);
            Criteria apprCri = new Criteria(Column.getColumn("ChangeDetails", "APPR_STATUSID"), new Long(2), 0);
            Criteria siteCri = null;
            if (siteId != null) {
                siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteId);
            }
            if (siteCri != null) {
                sql.setCriteria(critTime.and(compCri).and(apprCri).and(siteCri));
            } else {
                sql.setCriteria(critTime.and(compCri).and(apprCri));
            }
            // Limits the chart to the first 100 grouped rows.
            sql.setRange(new Range(0, 100));
            CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql);

            logger.log(Level.FINER, "getcvmodelforchart() sql::" + RelationalAPI.getInstance().getSelectSQL(sql));
            return impl;
        }
    }

}
