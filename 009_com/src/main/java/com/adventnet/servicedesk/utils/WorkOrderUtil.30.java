package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderUtil {
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    public JSONObject getCSIModel() throws Exception {
        ArrayList tableNames = new ArrayList();
        tableNames.add("CategoryDefinition");
        tableNames.add("SubCategoryDefinition");
        tableNames.add("ItemDefinition");
        JSONObject csiJSON = null;
        csiJSON = (JSONObject)CacheManager.getCacheRepository().getFromCache("CSI_MODEL", tableNames, true);
        // Double-checked lookup: a cheap unlocked read first, then a second read under the lock,
        // so only one thread per instance builds the model. The lock is on this, so separate
        // instances can still build at the same time.
        if (csiJSON == null) {
            synchronized(this) {
                csiJSON = (JSONObject)CacheManager.getCacheRepository().getFromCache("CSI_MODEL", tableNames, true);
                if (csiJSON == null) {
                    SelectQuery catSQL = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
                    catSQL.addSelectColumn(Column.getColumn("CategoryDefinition", "*"));
                    catSQL.addSortColumn(new SortColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), Boolean.TRUE.booleanValue()));
                    DataObject catDO = DataAccessUtil.getInstance().get(catSQL);
                    SelectQuery subCatSQL = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
                    subCatSQL.addSelectColumn(Column.getColumn("SubCategoryDefinition", "*"));
                    subCatSQL.addSortColumn(new SortColumn(Column.getColumn("SubCategoryDefinition", "NAME"), Boolean.TRUE.booleanValue()));
                    DataObject sCatDO = DataAccessUtil.getInstance().get(subCatSQL);
                    SelectQuery itemSQL = new SelectQueryImpl(Table.getTable("ItemDefinition"));
                    itemSQL.addSelectColumn(Column.getColumn("ItemDefinition", "*"));
                    itemSQL.addSortColumn(new SortColumn(Column.getColumn("ItemDefinition", "NAME"), Boolean.TRUE.booleanValue()));
                    DataObject itemDO = DataAccessUtil.getInstance().get(itemSQL);
                    HashMap itemandSubCatMap = new HashMap();
                    JSONObject itemJSON = new JSONObject();
                    // The model is built bottom-up: items grouped by subcategory, then
                    // subcategories grouped by category, then categories. Each level embeds the
                    // maps of the level below, so this order cannot change.
                    Iterator itemIter = itemDO.getRows("ItemDefinition");
                    while (itemIter.hasNext()) {
                        Row itemRow = (Row)itemIter.next();
                        Long itemKey = (Long)itemRow.get("ITEMID");
                        // Every item row needs a SUBCATEGORYID, because unboxing a null to long
                        // throws. The value is boxed back to Long as a map key, so it matches the
                        // Long scKey lookup below.
                        long subCat = (Long)itemRow.get("SUBCATEGORYID");
                        String itemValue = (String)itemRow.get("NAME");
                        Boolean isItemDeleted = (Boolean)itemRow.get("ISDELETED");
                        if (itemandSubCatMap.get(subCat) == null) {
                            // Reuse the map of a subcategory already seen, so all its items land
                            // in one object.
                            itemJSON = new JSONObject();
                        } else {
                            itemJSON = (JSONObject)itemandSubCatMap.get(subCat);
                        }

                        ArrayList itemArray = new ArrayList();
                        itemArray.add(itemValue);
                        itemArray.add(new JSONObject());
                        itemArray.add(isItemDeleted);
                        itemJSON.put(itemKey.toString(), itemArray);
                        itemandSubCatMap.put(subCat, itemJSON);
                    }

                    JSONObject subCatJSON = new JSONObject();
                    HashMap subCatandCatMap = new HashMap();
                    Iterator sCatIter = sCatDO.getRows("SubCategoryDefinition");
                    while (sCatIter.hasNext()) {
                        Row sCatRow = (Row)sCatIter.next();
                        Long scKey = (Long)sCatRow.get("SUBCATEGORYID");
                        Long cat = (Long)sCatRow.get("CATEGORYID");
                        String scValue = (String)sCatRow.get("NAME");
                        Boolean isSubCatDeleted = (Boolean)sCatRow.get("ISDELETED");
                        // Subcategories are grouped by category the same way items were grouped by
                        // subcategory.
                        if (subCatandCatMap.get(cat) == null) {
                            subCatJSON = new JSONObject();
                        } else {
                            subCatJSON = (JSONObject)subCatandCatMap.get(cat);
                        }

                        ArrayList subCatItemArray = new ArrayList();
                        subCatItemArray.add(scValue);
                        // A subcategory with no items still gets an empty map, so index 1 is
                        // always an object.
                        if (itemandSubCatMap.get(scKey) != null) {
                            subCatItemArray.add((JSONObject)itemandSubCatMap.get(scKey));
                        } else {
                            subCatItemArray.add(new JSONObject());
                        }

                        subCatItemArray.add(isSubCatDeleted);
                        subCatJSON.put(scKey.toString(), subCatItemArray);
                        subCatandCatMap.put(cat, subCatJSON);
                    }

                    // Final shape: {categoryId: [name, {subCategoryId: [name, {itemId: [name, {},
                    // deleted]}, deleted]}, deleted]}. Deleted rows are kept and flagged at index
                    // 2. Items or subcategories whose parent id has no row are left out.
                    csiJSON = new JSONObject();
                    Iterator catIter = catDO.getRows("CategoryDefinition");
                    while (catIter.hasNext()) {
                        Row catRow = (Row)catIter.next();
                        Long ckey = (Long)catRow.get("CATEGORYID");
                        String cvalue = (String)catRow.get("CATEGORYNAME");
                        Boolean isCatDeleted = (Boolean)catRow.get("ISDELETED");
                        ArrayList catSubCatArray = new ArrayList();
                        catSubCatArray.add(cvalue);
                        // A category with no subcategories gets an empty map at index 1.
                        if (subCatandCatMap.get(ckey) != null) {
                            catSubCatArray.add((JSONObject)subCatandCatMap.get(ckey));
                        } else {
                            catSubCatArray.add(new JSONObject());
                        }

                        catSubCatArray.add(isCatDeleted);
                        csiJSON.put(ckey.toString(), catSubCatArray);
                    }

                    // The key and the table list must match the ones used in the lookups above, or
                    // later reads will miss this entry.
                    CacheManager.getCacheRepository().addToCache("CSI_MODEL", csiJSON, tableNames);
                }
            }
        }

        logger.log(Level.FINE,"CSI : "+ csiJSON.toString());
        return csiJSON;
    }

    public JSONObject getGroupTechModel() throws Exception {

        logger.log(Level.FINE,"1--->MODIFIED WOUtil.getGroupTechModel" + System.currentTimeMillis());

        ArrayList tableNames = new ArrayList();
        tableNames.add("HelpDeskCrew");
        tableNames.add("Queue_Technician");
        JSONObject grpTechJSON = null;
        grpTechJSON = (JSONObject)CacheManager.getCacheRepository().getFromCache("GRP_TECH_MODEL", tableNames, true);
        if (grpTechJSON == null) {
            synchronized(this) {
                grpTechJSON = (JSONObject)CacheUtil.getFromCache("GRP_TECH_MODEL", tableNames, true);
                if (grpTechJSON == null) {
                    grpTechJSON = new JSONObject();
                    // Key "0" holds every technician id. The other keys are queue ids mapped to
                    // their technician ids.
                    grpTechJSON.put("0", ServiceDeskUtil.getInstance().getAllTechnicianAsTree().keySet());

                    logger.log(Level.FINE,"2--->getGroupTechModel" + System.currentTimeMillis());

                    DataObject techGroupDO = ServiceDeskUtil.getInstance().getQueueTechnicianCache();

                    Hashtable queueIDHash=new Hashtable();
                    for (Iterator grpIter = techGroupDO.getRows("Queue_Technician"); grpIter.hasNext(); ) {
                        Row grpRow = (Row)grpIter.next();
                        Long gkey = (Long)grpRow.get("QUEUEID");
                        Long gvalue = (Long)grpRow.get("TECHNICIANID");

                        // Hashtable rejects null keys, so each Queue_Technician row needs a
                        // QUEUEID. Repeated rows add the same technician more than once.
                        if (queueIDHash.get(gkey)!=null)
                        {
                          ((ArrayList)queueIDHash.get(gkey)).add(gvalue);   
                        }
                        else
                        {
                          ArrayList temp = new ArrayList();//Used to store techids for a particular GroupId
                          temp.add(gvalue);
                          queueIDHash.put(gkey,temp);   
                        }
                    }

                    logger.log(Level.FINE,"3--->getGroupTechModel" + System.currentTimeMillis());

                    //Setting the values in module group
                    for (Enumeration e=queueIDHash.keys(); e.hasMoreElements() ; )
                     {
                       Object id = e.nextElement();
                       ArrayList techArray=(ArrayList)queueIDHash.get(id);

                       grpTechJSON.put(id.toString(),techArray);
                     }

                    logger.log(Level.FINE,"4--->getGroupTechModel" + System.currentTimeMillis());

                    CacheUtil.addToCache("GRP_TECH_MODEL", grpTechJSON, tableNames);
                }
            }
        }

        return grpTechJSON;
    }

    public JSONObject getSiteGroupModel() throws Exception {

        logger.log(Level.FINE,"1--->getSiteGroupModel" + System.currentTimeMillis());

        ArrayList tableNames = new ArrayList();
        tableNames.add("SiteDefinition");
        tableNames.add("SDOrganization");
        tableNames.add("QueueDefinition");
        tableNames.add("SiteConfigSettings");
        JSONObject siteGrpJSON = null;
        siteGrpJSON = (JSONObject)CacheUtil.getFromCache("SITE_GRP_MODEL", tableNames, true);
        if (siteGrpJSON == null) {
            synchronized(this) {
                siteGrpJSON = (JSONObject)CacheUtil.getFromCache("SITE_GRP_MODEL", tableNames, true);
                if (siteGrpJSON == null) {
                    SelectQuery siteSQL = new SelectQueryImpl(Table.getTable("SDOrganization"));
                    Join sitedef = new Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, 2);
                    siteSQL.addJoin(sitedef);
                    siteSQL.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
                    siteSQL.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
                    siteSQL.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
                    Criteria crit = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false, 0);
                    siteSQL.setCriteria(crit);
                    Join queueJoin = new Join("SiteDefinition", "QueueDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, 1);
                    siteSQL.addJoin(queueJoin);
                    siteSQL.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
                    siteSQL.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID"));
                    siteSQL.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
                    siteSQL.addSelectColumn(Column.getColumn("QueueDefinition", "ISDELETED"));
                    siteSQL.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), Boolean.TRUE.booleanValue()));
                    DataObject siteDO = DataAccessUtil.getInstance().get(siteSQL);

                    logger.log(Level.FINE,"2--->getSiteGroupModel" + System.currentTimeMillis());

                    SelectQuery groupSQL = new SelectQueryImpl(Table.getTable("QueueDefinition"));
                    groupSQL.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
                    groupSQL.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), Boolean.TRUE.booleanValue()));
                    Criteria crit1 = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, 0);
                    crit1 = crit1.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, 0));
                    groupSQL.setCriteria(crit1);
                    DataObject groupDO = DataAccessUtil.getInstance().get(groupSQL);
                    siteGrpJSON = new JSONObject();
                    String defaultOption = "-- Select Site --";
                    JSONObject allGrpJSON = new JSONObject();
                    ArrayList allGrpArray = new ArrayList();
                    Iterator allGrpIter = groupDO.getRows("QueueDefinition");
                    while (allGrpIter.hasNext()) {
                        Row grpRow = (Row)allGrpIter.next();
                        Long gKey = (Long)grpRow.get("QUEUEID");
                        String gValue = (String)grpRow.get("QUEUENAME");
                        ArrayList grpArray = new ArrayList();
                        grpArray.add(gValue);
                        grpArray.add(new JSONObject());
                        allGrpJSON.put(gKey.toString(), new JSONArray(grpArray));
                    }

                    allGrpArray.add(defaultOption);
                    allGrpArray.add(allGrpJSON);
                    // Key "0" pairs the placeholder label with the queues selected by crit1. Each
                    // queue is [name, {}].
                    siteGrpJSON.put("0", allGrpArray);

                    logger.log(Level.FINE,"2--->getSiteGroupModel" + System.currentTimeMillis());

                    if (siteDO != null && siteDO.containsTable("SiteDefinition")) {
                        Hashtable siteIDName = new Hashtable();
                        Iterator siteIter = siteDO.getRows("SDOrganization");
                        while (siteIter.hasNext()) {
                            Row siteRow = (Row)siteIter.next();
                            Long gKey = (Long)siteRow.get("ORG_ID");
                            String gValue = (String)siteRow.get("NAME");
                            // Hashtable rejects null values, so an organization row without a NAME
                            // throws here.
                            siteIDName.put(gKey, gValue);
                        }

                        Set refSites = ServiceDeskUtil.getInstance().getPureReferedSites(4).keySet();
                        Criteria refCriteria = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, 1);
                        // The extra SITEID list criterion is added only when there is at least one
                        // referring site.
                        if (refSites != null && refSites.size() > 0) {
                            refCriteria = refCriteria.or(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), refSites.toArray(), 9));
                        }

                        refCriteria = refCriteria.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, 0));
                        // This filters the rows already loaded in siteDO in memory, without a
                        // second database query.
                        Iterator grpIter = siteDO.getRows("QueueDefinition", refCriteria);
                        Hashtable siteGroupHash = new Hashtable();

                        while (grpIter.hasNext()) {
                            Row grpRow = (Row)grpIter.next();
                            Long sKey = (Long)grpRow.get("SITEID");
                            Long gKey = (Long)grpRow.get("QUEUEID");
                            String gValue = (String)grpRow.get("QUEUENAME");
                            // Each site maps to {queueId: [name, {}]}. The first queue seen for a
                            // site creates that site's map.
                            if (siteGroupHash.get(sKey) != null) {
                                ArrayList grpArray = new ArrayList();
                                grpArray.add(gValue);
                                grpArray.add(new JSONObject());
                                ((JSONObject)siteGroupHash.get(sKey)).put(gKey.toString(), grpArray);
                            } else {
                                JSONObject grpJSON = new JSONObject();
                                ArrayList grpArray = new ArrayList();
                                grpArray.add(gValue);
                                grpArray.add(new JSONObject());
                                grpJSON.put(gKey.toString(), grpArray);
                                siteGroupHash.put(sKey, grpJSON);
                            }
                        }

                        logger.log(Level.FINE,"3--->"+System.currentTimeMillis());

                        Enumeration e = siteGroupHash.keys();
                        while (e.hasMoreElements()) {
                            Object id = e.nextElement();
                            ArrayList tmpList = new ArrayList();
                            // If a site id has no SDOrganization name, the entry holds null as its
                            // name.
                            tmpList.add(siteIDName.get(id));
                            tmpList.add((JSONObject)siteGroupHash.get(id));
                            siteGrpJSON.put(id.toString(), tmpList);
                        }

                        // Sites that only refer to other sites' settings are marked with -1
                        for (Object id : refSites) {
                            if (siteIDName.containsKey(id)) {
                                ArrayList tmpList = new ArrayList();
                                tmpList.add(siteIDName.get(id));
                                tmpList.add(new Long("-1"));
                                siteGrpJSON.put(id.toString(), tmpList);
                            }
                        }
                    }

                    logger.log(Level.FINE,"3--->getSiteGroupModel" + System.currentTimeMillis());

                    CacheUtil.addToCache("SITE_GRP_MODEL", siteGrpJSON, tableNames);
                }
            }
        }

        // Guarded so the large model is only formatted when FINE logging is on.
        if( logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE,"SITE_GRP_MODEL : {0}",siteGrpJSON);
        }

        return siteGrpJSON;
    }

    public JSONObject getSiteTechModel() throws Exception {
        ArrayList tableNames = new ArrayList();
        tableNames.add("SiteDefinition");
        tableNames.add("HelpDeskCrew");
        tableNames.add("UserSiteMapping");
        tableNames.add("SiteConfigSettings");
        JSONObject siteTechJSON = null;
        siteTechJSON = (JSONObject)CacheUtil.getFromCache("SITE_TECH_MODEL", tableNames, true);
        if (siteTechJSON == null) {
            synchronized(this) {
                siteTechJSON = (JSONObject)CacheUtil.getFromCache("SITE_TECH_MODEL", tableNames, true);
                if (siteTechJSON == null) {
                    Set referedSites = ServiceDeskUtil.getInstance().getPureReferedSites(7).keySet();
                    logger.log(Level.FINE,"1--->getSiteTechModel {0}",Long.valueOf(System.currentTimeMillis()));
                    siteTechJSON = new JSONObject();
                    ArrayList techArray1 = new ArrayList();
                    Map allTechs = HdServiceDeskUtil.getInstance().getSiteTechnicianAsTree(null, Boolean.valueOf(false));
                    allTechs = HdServiceDeskUtil.getInstance().getSortedMap(allTechs);
                    Iterator allTechIter = allTechs.keySet().iterator();
                    while (allTechIter.hasNext()) {
                        Long tKey = (Long)allTechIter.next();
                        techArray1.add(tKey);
                    }

                    // Key "0" lists every technician id in the order of the sorted map.
                    siteTechJSON.put("0", techArray1);

                    logger.log(Level.FINE,"3--->getSiteTechModel {0}",Long.valueOf(System.currentTimeMillis()));
                    Hashtable siteTechList = new Hashtable();
                    ArrayList<Long> activeTechList = new ArrayList<>(ServiceDeskUtil.getInstance().getAllTechnicianAsTree().keySet());
                    // Copy-default sites and custom-default sites fill the same table. A site in
                    // both lists gets its users appended twice.
                    this.updateSiteTechList(SiteUtil.getInstance().getCopyDefaultSettingsSites(7), siteTechList, activeTechList);
                    this.updateSiteTechList(SiteUtil.getInstance().getCustomDefaultSettingsSites(7), siteTechList, activeTechList);

                    Enumeration e = siteTechList.keys();
                    while (e.hasMoreElements()) {
                        Object id = e.nextElement();
                        List techList = (ArrayList)siteTechList.get(id);
                        siteTechJSON.put(id.toString(), techList);
                    }

                    // Sites that only refer to other sites' settings are marked with -1
                    for (Object id : referedSites) {
                        ArrayList techList = new ArrayList();
                        techList.add(new Long("-1"));
                        siteTechJSON.put(id.toString(), techList);
                    }

                    logger.log(Level.FINE,"4--->getSiteTechModel {0}",Long.valueOf(System.currentTimeMillis()));
                    CacheUtil.addToCache("SITE_TECH_MODEL", siteTechJSON, tableNames);
                }
            }
        }

        return siteTechJSON;
    }

    private void updateSiteTechList(ArrayList sites, Hashtable siteTechList, ArrayList activeTechList) throws Exception {
        SelectQuery siteSQL = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        Join j = new Join("SiteDefinition", "UserSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 1);
        siteSQL.addJoin(j);
        siteSQL.addSelectColumn(Column.getColumn("UserSiteMapping", "USERID"));
        siteSQL.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
        siteSQL.addSelectColumn(Column.getColumn("UserSiteMapping", "USERSITEMAPPINGID"));
        Criteria crit = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false, 0);
        // sites must not be null. Only the listed, non-deleted sites are read.
        crit = crit.and(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), sites.toArray(), 8));
        siteSQL.setCriteria(crit);
        Connection conn = null;
        DataSet userSitesSet = null;

        try {
            conn = DBUtilities.getInstance().getConnection("SiteTechModel");
            userSitesSet = RelationalAPI.getInstance().executeQuery(siteSQL, conn);

            while (userSitesSet.next()) {
                // The query selects SITEID only from UserSiteMapping, so reading it by name is
                // unambiguous even though SiteDefinition has the same column.
                Long sKey = (Long)userSitesSet.getValue("SITEID");
                Long sValue = (Long)userSitesSet.getValue("USERID");
                // Only users who are in the active technician list are kept; other mapped users
                // are dropped.
                if (activeTechList.contains(sValue)) {
                    if (siteTechList.get(sKey) != null) {
                        ArrayList temp = (ArrayList)siteTechList.get(sKey);
                        temp.add(sValue);
                    } else {
                        ArrayList temp = new ArrayList();
                        temp.add(sValue);
                        siteTechList.put(sKey, temp);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The result set is closed before the connection it was read from.
            if (userSitesSet != null) {
                userSitesSet.close();
            }

            if (conn != null) {
                conn.close();
            }

        }

    }

}
