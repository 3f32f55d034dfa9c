package com.calvodex.servicedesk.change.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

// Query and criteria builders and template lookups for change management.
public class CMQueryUtil
{
    private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());
    private ResourcesUtil rUtil = null;

    /**
     * Builds the criterion for changes associated with a user. A null alias defaults to
     * "ChangeDetails", and a null user defaults to the current user. tableAlias must name a table
     * with CHANGEID, TECHNICIANID, CHANGEMANAGERID, INITIATORID, WFSTATUSID and APPR_STATUSID
     * columns.
     */
    public Criteria getCritieriaForChangeIdsAssociatedWithUser(String identifier, String tableAlias, Long userID) throws Exception
    {
        if(tableAlias == null)
        {
            tableAlias = "ChangeDetails";
        }
        if(userID == null)
        {
            userID = ServiceDeskUtil.getInstance().getUserId();
        }
        HashSet changeIds = getChangeIdsSetAssociatedWithUser(userID);
        SelectQueryImpl changeCABSQL = new SelectQueryImpl(Table.getTable("ChangeToCAB"));
        Column changeIdColumn = Column.getColumn("ChangeToCAB", "CHANGEID");
        Column userIdColumn = Column.getColumn("ChangeToCAB", "USERID");
        changeCABSQL.addSelectColumn(changeIdColumn);
        changeCABSQL.addSelectColumn(userIdColumn);
        Criteria userIdCriteria = new Criteria(Column.getColumn("ChangeToCAB", "USERID"), userID, 0);
        changeCABSQL.setCriteria(userIdCriteria);
        logger.log(Level.FINE, (new StringBuilder()).append("getchangeidsassociatedwithuser():: changecabsql ").append(changeCABSQL).toString());
        DataObject cabDetails = DataAccessUtil.getInstance().get(changeCABSQL);
        Row data;
        // CAB change ids are added to the set returned above. A change reached both ways appears
        // once, because it is a set.
        for(Iterator rowIterator = cabDetails.getRows("ChangeToCAB"); rowIterator.hasNext(); changeIds.add(data.get("CHANGEID")))
        {
            data = (Row)rowIterator.next();
        }

        // The id set combines ids from getChangeIdsSetAssociatedWithUser with every change whose
        // CAB includes the user. Role matches are OR'd in next, so a change qualifies through any
        // one of these routes.
        Criteria listViewCrit = new Criteria(Column.getColumn(tableAlias, "CHANGEID"), changeIds.toArray(), 8);
        Criteria technicianCrit = new Criteria(Column.getColumn(tableAlias, "TECHNICIANID"), userID, 0);
        Criteria managerCrit = new Criteria(Column.getColumn(tableAlias, "CHANGEMANAGERID"), userID, 0);
        Criteria initiatorCrit = new Criteria(Column.getColumn(tableAlias, "INITIATORID"), userID, 0);
        Criteria roleCrit = technicianCrit.or(managerCrit).or(initiatorCrit);
        // The identifier filters below are added to this combined criterion, so they narrow every
        // route of association, not just the role match.
        listViewCrit = listViewCrit.or(roleCrit);
        // Both status ids are looked up under the "Close" stage, by the names "Completed" and
        // "Canceled".
        Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
        Long rejectedID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
        Criteria compCrit = new Criteria(Column.getColumn(tableAlias, "WFSTATUSID"), compID, 1);
        Criteria rejectedCrit = new Criteria(Column.getColumn(tableAlias, "WFSTATUSID"), rejectedID, 1);
        // The identifier match is exact and case-sensitive. A null or unrecognised identifier
        // returns the association criterion with no status or approval filter.
        if(identifier != null && identifier.equals("MY_UNAPPROVED"))
        {
            Criteria unApprCrit = new Criteria(Column.getColumn(tableAlias, "APPR_STATUSID"), new Long(1L), 0);
            listViewCrit = listViewCrit.and(unApprCrit).and(compCrit).and(rejectedCrit);
        } else
        if(identifier != null && identifier.equals("MY_APPROVED"))
        {
            Criteria apprCri = new Criteria(Column.getColumn(tableAlias, "APPR_STATUSID"), new Long(2L), 0);
            listViewCrit = listViewCrit.and(apprCri).and(compCrit).and(rejectedCrit);
        } else
        if(identifier != null && identifier.equals("MY_OPEN"))
        {
            listViewCrit = listViewCrit.and(compCrit).and(rejectedCrit);
        } else
        if(identifier != null && identifier.equals("MY_CLOSED"))
        {
            // MY_CLOSED matches only the Completed status of the Close stage. Canceled changes are
            // left out of it.
            Criteria closeStatusCriteria = new Criteria(Column.getColumn(tableAlias, "WFSTATUSID"), compID, 0);
            Criteria closeCrit = closeStatusCriteria;
            listViewCrit = listViewCrit.and(closeCrit);
        }
        logger.log(Level.FINE, (new StringBuilder()).append("getchangeidsassociatedwithuser():: identifier").append(identifier).append(" list view crit ").append(listViewCrit).toString());
        return listViewCrit;
    }

    public Criteria getCritieriaForChangeIdsAssociatedWithUser(String identifier) throws Exception
    {
        return getCritieriaForChangeIdsAssociatedWithUser(identifier, null, null);
    }

    public Criteria getCritieriaForChangeIdsAssociatedWithUser(String identifier, String tableAlias) throws Exception
    {
        return getCritieriaForChangeIdsAssociatedWithUser(identifier, tableAlias, null);
    }

    /**
     * Expects a ChangeWF_Definition row for wfId with a non-null ISEMERGENCY value. Any exception
     * is printed and then rethrown to the caller.
     */
    public Boolean isEmergencyWorkflow(Long wfId)
        throws Exception
    {
        try
        {
            logger.log(Level.FINER, (new StringBuilder()).append("isemergencyworkflow() wfid::").append(wfId).toString());
            Criteria crit = new Criteria(Column.getColumn("ChangeWF_Definition", "ID"), wfId, 0);
            Row wfRow = getWorkflowDO().getRow("ChangeWF_Definition", crit);
            logger.log(Level.FINER, (new StringBuilder()).append("wfrow in default wf name::").append(wfRow).toString());
            if(((Boolean)wfRow.get("ISEMERGENCY")).booleanValue())
            {
                return Boolean.valueOf(true);
            } else
            {
                return Boolean.valueOf(false);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Selects all ChangeTemplate columns sorted by NAME ascending. Callers narrow it with
     * setCriteria, and this query itself never filters out deleted templates.
     */
    public SelectQueryImpl getChTpltSQL()
        throws Exception
    {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeTemplate"));
        sql.addSelectColumn(Column.getColumn("ChangeTemplate", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("ChangeTemplate", "NAME"), true));
        return sql;
    }

    public DataObject getChTpltDO()
        throws Exception
    {
        List tableNames = new ArrayList();
        tableNames.add("ChangeTemplate");
        // The template DataObject is cached under "CHANGE_TPLT_DO", tied to the ChangeTemplate
        // table. It holds every template, deleted ones included, so lookups on it can return
        // deleted templates.
        DataObject tpltDO = (DataObject)CacheUtil.getFromCache("CHANGE_TPLT_DO", tableNames, true);
        if(tpltDO == null)
        {
            SelectQueryImpl tpltSql = getChTpltSQL();
            tpltDO = DataAccessUtil.getInstance().get(tpltSql);
            CacheUtil.addToCache("CHANGE_TPLT_DO", tpltDO, tableNames);
        }
        logger.log(Level.FINER, (new StringBuilder()).append("getchtpltdo() do::").append(tpltDO).toString());
        return tpltDO;
    }

    /**
     * Returns template id to a map of templateid, name, wfid, isdefault and isemergency, for
     * non-deleted templates. The map keeps insertion order, with the active template last when it
     * had to be added.
     */
    public HashMap<Long, HashMap> getTemplatesFullInfo(Long activeTpltId)
        throws Exception
    {
        try
        {
            logger.log(Level.FINER, (new StringBuilder()).append("gettemplatesfullinfo() activetplt::").append(activeTpltId).toString());
            HashMap innerMap = new HashMap();
            LinkedHashMap<Long, HashMap> outerMap = new LinkedHashMap();
            DataObject doObj = getChTpltDO();
            Criteria crit = new Criteria(Column.getColumn("ChangeTemplate", "ISDELETED"), Boolean.FALSE, 0);
            Iterator tpltItr = doObj.getRows("ChangeTemplate", crit);
            boolean isPresent = false;
            do
            {
                if(!tpltItr.hasNext())
                {
                    break;
                }
                Row tpltRow = (Row)tpltItr.next();
                Long templateId = (Long)tpltRow.get("TEMPLATEID");
                if(templateId.equals(activeTpltId))
                {
                    isPresent = true;
                }
                // A fresh inner map is created for each id not yet in the result, so templates
                // never share one map.
                if(outerMap.get(templateId) == null)
                {
                    innerMap = new HashMap();
                }
                innerMap.put("templateid", templateId);
                innerMap.put("name", tpltRow.get("NAME"));
                innerMap.put("wfid", tpltRow.get("WFID"));
                innerMap.put("isdefault", tpltRow.get("ISDEFAULT"));
                innerMap.put("isemergency", tpltRow.get("ISEMERGENCY"));
                outerMap.put(templateId, innerMap);
            } while(true);
            logger.log(Level.FINER, (new StringBuilder()).append("getTemplatesFullInfo():: All Active Templates Details ").append(outerMap).toString());
            // The active template is appended after the loop even when it is deleted, so it is
            // always present in the result. It comes from the uncached-criteria DataObject, which
            // holds deleted rows too, and it must exist in ChangeTemplate.
            if(!isPresent && activeTpltId != null)
            {
                Criteria crit1 = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), activeTpltId, 0);
                Row tpltRow = doObj.getRow("ChangeTemplate", crit1);
                Long templateId = (Long)tpltRow.get("TEMPLATEID");
                if(outerMap.get(templateId) == null)
                {
                    innerMap = new HashMap();
                }
                innerMap.put("templateid", templateId);
                innerMap.put("name", tpltRow.get("NAME"));
                innerMap.put("wfid", tpltRow.get("WFID"));
                innerMap.put("isdefault", tpltRow.get("ISDEFAULT"));
                innerMap.put("isemergency", tpltRow.get("ISEMERGENCY"));
                outerMap.put(templateId, innerMap);
                logger.log(Level.FINER, (new StringBuilder()).append("getTemplatesFullInfo():: All Active Templates Details with deleted template ").append(outerMap).toString());
            }
            return outerMap;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Maps every template id to its name, deleted ones included, ordered by id. The map is cached
     * under "ALL_TPLT_MAP".
     */
    public ReadOnlyMap<Long, String> getAllTemplates()
        throws Exception
    {
        try
        {
            TreeMap<Long, String> map = new TreeMap();
            ArrayList tableNames = new ArrayList();
            tableNames.add("ChangeTemplate");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap)CacheUtil.getFromCache("ALL_TPLT_MAP", tableNames, true);
            if(data == null)
            {
                SelectQueryImpl sq = getChTpltSQL();
                DataObject doObj = DataAccessUtil.getInstance().get(sq);
                Row tpltRow;
                for(Iterator tpltItr = doObj.getRows("ChangeTemplate"); tpltItr.hasNext(); map.put((Long)tpltRow.get("TEMPLATEID"), (String)tpltRow.get("NAME")))
                {
                    tpltRow = (Row)tpltItr.next();
                }

                data = new ReadOnlyMap<Long, String>(map);
                CacheUtil.addToCache("ALL_TPLT_MAP", data, tableNames);
                logger.log(Level.FINER, (new StringBuilder()).append("get all template map::").append(data).toString());
            }
            return data;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    public ReadOnlyMap<Long, String> getActiveTemplates(Long tpltID)
        throws Exception
    {
        try
        {
            logger.log(Level.FINER, (new StringBuilder()).append("getActiveTemplates() id::").append(tpltID).toString());
            TreeMap<Long, String> map = new TreeMap();
            ArrayList tableNames = new ArrayList();
            tableNames.add("ChangeTemplate");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap)CacheUtil.getFromCache("ACTIVE_TPLT_MAP", tableNames, true);
            if(data == null)
            {
                SelectQueryImpl sql = getChTpltSQL();
                // The cached active map holds only templates whose ISDELETED is false.
                sql.setCriteria(new Criteria(Column.getColumn("ChangeTemplate", "ISDELETED"), Boolean.FALSE, 0));
                DataObject tpltDO = DataAccessUtil.getInstance().get(sql);
                Row tpltRow;
                for(Iterator tpltItr = tpltDO.getRows("ChangeTemplate"); tpltItr.hasNext(); map.put((Long)tpltRow.get("TEMPLATEID"), (String)tpltRow.get("NAME")))
                {
                    tpltRow = (Row)tpltItr.next();
                }

                data = new ReadOnlyMap<Long, String>(map);
                CacheUtil.addToCache("ACTIVE_TPLT_MAP", data, tableNames);
            }
            // The cached map is copied into a new TreeMap before the requested id is added, so the
            // extra entry goes only into this call's result and the cached active-template map
            // stays unchanged for other callers.
            map = new TreeMap(data);
            // A requested id that is not among the active templates, such as a deleted one the
            // caller still references, is added with its name from the full template map. Every
            // other caller keeps seeing active templates only.
            if(tpltID != null && map.get(tpltID) == null)
            {
                ReadOnlyMap fullMap = getAllTemplates();
                map.put(tpltID, (String)fullMap.get(tpltID));
                data = new ReadOnlyMap<Long, String>(map);
            }
            logger.log(Level.FINER, (new StringBuilder()).append("active template map::").append(data).toString());
            return data;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Emergency templates are mapped id to name, deleted ones included. The map is cached under
     * "ALL_EMERGENCY_TPLT_MAP".
     */
    public ReadOnlyMap<Long, String> getAllEmergencyTemplates()
        throws Exception
    {
        try
        {
            TreeMap<Long, String> map = new TreeMap();
            ArrayList tableNames = new ArrayList();
            tableNames.add("ChangeTemplate");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap)CacheUtil.getFromCache("ALL_EMERGENCY_TPLT_MAP", tableNames, true);
            if(data == null)
            {
                SelectQueryImpl sq = getChTpltSQL();
                sq.setCriteria(new Criteria(Column.getColumn("ChangeTemplate", "ISEMERGENCY"), Boolean.TRUE, 0));
                DataObject doObj = DataAccessUtil.getInstance().get(sq);
                Row tpltRow;
                for(Iterator tpltItr = doObj.getRows("ChangeTemplate"); tpltItr.hasNext(); map.put((Long)tpltRow.get("TEMPLATEID"), (String)tpltRow.get("NAME")))
                {
                    tpltRow = (Row)tpltItr.next();
                }

                data = new ReadOnlyMap<Long, String>(map);
                CacheUtil.addToCache("ALL_EMERGENCY_TPLT_MAP", data, tableNames);
                logger.log(Level.FINER, (new StringBuilder()).append("get all emergency templates::").append(data).toString());
            }
            return data;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    public ReadOnlyMap<Long, String> getActiveEmergencyTemplates(Long tpltID)
        throws Exception
    {
        try
        {
            logger.log(Level.FINER, (new StringBuilder()).append("getactiveemergencytemplates() id::").append(tpltID).toString());
            TreeMap<Long, String> map = new TreeMap();
            ArrayList tableNames = new ArrayList();
            tableNames.add("ChangeTemplate");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap)CacheUtil.getFromCache("ACTIVE_EMERGENCY_TPLT_MAP", tableNames, true);
            if(data == null)
            {
                SelectQueryImpl sql = getChTpltSQL();
                // Active emergency templates must be both not deleted and flagged ISEMERGENCY.
                sql.setCriteria((new Criteria(Column.getColumn("ChangeTemplate", "ISDELETED"), Boolean.FALSE, 0)).and(new Criteria(Column.getColumn("ChangeTemplate", "ISEMERGENCY"), Boolean.TRUE, 0)));
                DataObject tpltDO = DataAccessUtil.getInstance().get(sql);
                Row tpltRow;
                for(Iterator tpltItr = tpltDO.getRows("ChangeTemplate"); tpltItr.hasNext(); map.put((Long)tpltRow.get("TEMPLATEID"), (String)tpltRow.get("NAME")))
                {
                    tpltRow = (Row)tpltItr.next();
                }

                data = new ReadOnlyMap<Long, String>(map);
                CacheUtil.addToCache("ACTIVE_EMERGENCY_TPLT_MAP", data, tableNames);
            }
            // The cached map is copied first, so adding the requested id changes only this call's
            // result, never the cached active emergency map.
            map = new TreeMap(data);
            // A requested id outside the active emergency set is added using its name from all
            // emergency templates, including deleted ones.
            if(tpltID != null && map.get(tpltID) == null)
            {
                ReadOnlyMap fullMap = getAllEmergencyTemplates();
                map.put(tpltID, (String)fullMap.get(tpltID));
                data = new ReadOnlyMap<Long, String>(map);
            }
            logger.log(Level.FINER, (new StringBuilder()).append("get active emergency templates::").append(data).toString());
            return data;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns the name of the row that getRow picks among templates with ISDEFAULT true. Deleted
     * templates are included, because the cached DataObject holds them.
     */
    public String getDefaultTemplateName()
        throws Exception
    {
        Criteria defCrit = new Criteria(Column.getColumn("ChangeTemplate", "ISDEFAULT"), Boolean.TRUE, 0);
        Row row = getChTpltDO().getRow("ChangeTemplate", defCrit);
        String defaultTplt = (String)row.get("NAME");
        return defaultTplt;
    }

    /**
     * Matches NAME exactly against all templates, deleted ones included. The template must exist,
     * because its row is read without a check.
     */
    public Long getTemplateId(String tpltName)
        throws Exception
    {
        logger.log(Level.FINER, (new StringBuilder()).append("gettemplateid() name::").append(tpltName).toString());
        Criteria crit = new Criteria(Column.getColumn("ChangeTemplate", "NAME"), tpltName, 0);
        Row row = getChTpltDO().getRow("ChangeTemplate", crit);
        Long tpltId = (Long)row.get("TEMPLATEID");
        logger.log(Level.FINER, (new StringBuilder()).append("gettemplateid() id::").append(tpltId).toString());
        return tpltId;
    }

    /**
     * Builds the query for one template with its default values, UDF, description, CI, service and
     * change manager rows. All six child tables are joined on TEMPLATEID with the same join type.
     */
    public SelectQuery getChangeTemplateSQL(Object nameOrId)
        throws Exception
    {
        logger.log(Level.FINER, (new StringBuilder()).append("getchangetemplatesql::").append(nameOrId).toString());
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeTemplate"));
        Join defFldVals = new Join("ChangeTemplate", "ChangeTplt_DefaultValues", new String[] {
            "TEMPLATEID"
        }, new String[] {
            "TEMPLATEID"
        }, 1);
        Join udfFldVals = new Join("ChangeTemplate", "ChangeTplt_UDF", new String[] {
            "TEMPLATEID"
        }, new String[] {
            "TEMPLATEID"
        }, 1);
        Join descVals = new Join("ChangeTemplate", "ChangeTplt_Desc", new String[] {
            "TEMPLATEID"
        }, new String[] {
            "TEMPLATEID"
        }, 1);
        Join assetVals = new Join("ChangeTemplate", "ChangeTplt_CI", new String[] {
            "TEMPLATEID"
        }, new String[] {
            "TEMPLATEID"
        }, 1);
        Join serviceVals = new Join("ChangeTemplate", "ChangeTplt_Services", new String[] {
            "TEMPLATEID"
        }, new String[] {
            "TEMPLATEID"
        }, 1);
        Join cmVals = new Join("ChangeTemplate", "ChangeTplt_ChangeManager", new String[] {
            "TEMPLATEID"
        }, new String[] {
            "TEMPLATEID"
        }, 1);
        Criteria rtcr = null;
        Long tempID = null;
        String tempName = null;
        // A numeric value is taken as the template id, anything else as the template name
        try
        {
            // The value's string form is parsed, so 42L and "42" both select template id 42, while
            // "Standard" selects by name. A name made only of digits is therefore looked up as an
            // id.
            tempID = new Long(nameOrId.toString());
            rtcr = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), tempID, 0);
        }
        catch(NumberFormatException nfe)
        {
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
        sql.addSelectColumn(Column.getColumn("ChangeTplt_CI", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_Services", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_ChangeManager", "*"));
        logger.log(Level.FINER, (new StringBuilder()).append("getChangetemplatesql() sql::").append(RelationalAPI.getInstance().getSelectSQL(sql)).toString());
        return sql;
    }

    /**
     * A null id gives false. Otherwise the id must be numeric, or new Long throws
     * NumberFormatException, and the template must exist in ChangeTemplate.
     */
    public Boolean isEmergencyTemplate(String templateid)
        throws Exception
    {
        logger.log(Level.FINER, (new StringBuilder()).append("isemergencytemplate() tempid::").append(templateid).toString());
        if(templateid != null)
        {
            Long tpltIdL = new Long(templateid);
            Criteria crit = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), tpltIdL, 0);
            Row row = getChTpltDO().getRow("ChangeTemplate", crit);
            logger.log(Level.FINER, (new StringBuilder()).append("isemergencytemplate() row::").append(row).toString());
            if(((Boolean)row.get("ISEMERGENCY")).booleanValue())
            {
                return Boolean.valueOf(true);
            }
        }
        return Boolean.valueOf(false);
    }

    /**
     * Deletes each CAB definition by id and writes one system log entry per deleted id. Any
     * exception, including a non-numeric id, is printed and swallowed. Ids after the failing one
     * are not processed, and the caller is not told.
     */
    public void deleteCAB(String cabIds[])
        throws Exception
    {
        try
        {
            for(int i = 0; i < cabIds.length; i++)
            {
                logger.log(Level.FINER, (new StringBuilder()).append("deletecab() cabid::").append(cabIds[i]).toString());
                Criteria crit = new Criteria(Column.getColumn("CABDefinition", "CABID"), new Long(cabIds[i]), 0);
                rUtil.delete(crit);
                ServiceDeskUtil instance = ServiceDeskUtil.getInstance();
                String s = (new StringBuilder()).append("CAB Id: ").append(cabIds[i]).append(" deleted").toString();
                ServiceDeskUtil.getInstance();
                ServiceDeskUtil.getInstance();
                instance.populateSystemLog("Admin", "CAB", s, "", 2, 3);
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

}
