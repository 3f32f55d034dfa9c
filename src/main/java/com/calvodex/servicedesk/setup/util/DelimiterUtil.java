/*
 * Keeps a module-name-to-delimiter map, loaded from the ModuleDelimiter table and cached, and
 * builds id placeholders from it in the form base delimiter + module delimiter + "-" + id + base
 * delimiter. callForDelimiterUpdate applies new delimiters in three steps: it records the old base
 * delimiter, updates the table rows, then rewrites NotificationContent subjects so placeholders
 * built with the old base use the current one. getEntityIDMap supplies the id token for each
 * module, and getEnabledModules lists module codes against resource keys according to the build
 * and module flags. The class is used through one lazily created instance.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DelimiterUtil
{

    /**
     * Created on first getInstance call; the class holds no per-instance state.
     */
    private static DelimiterUtil dUtil = null;
    private static Logger logger = Logger.getLogger(DelimiterUtil.class.getName());
    public static final String REQUEST_MODULE = "Request";
    public static final String CHANGE_MODULE = "Change";
    public static final String RELEASE_MODULE = "Release";
    public static final String PROBLEM_MODULE = "Problem";
    public static final String PROJECT_MODULE = "Project";
    public static final String SOLUTIONS_MODULE = "Solutions";
    public static final String TASK_MODULE = "Task";
    public static final String BROADCAST_MODULE = "Broadcast";
    public static final String PR_MODULE = "PurchaseRequest";
    public static final String PO_MODULE = "PurchaseOrder";
    public static final String CONTRACT_MODULE = "Contract";
    public static final String BASE_DELIMITER = "BaseDelimiter";
    public static final String LOAN = "Loan";

    public static DelimiterUtil getInstance() throws Exception
    {
        logger.entering("DelimiterUtil", "getInstance()");
        if (dUtil == null)
        {
            dUtil = new DelimiterUtil();
        }
        logger.exiting("DelimiterUtil", "getInstance()");
        return dUtil;
    }

    public String getModifiedModuleID(String module) throws Exception
    {
        return getModifiedModuleID(module, null);
    }

    /**
     * For example, with base "##", module delimiter "REQ" and id 42, the result is "##REQ-42##";
     * without an id it is "##REQ##". A module with no delimiter row yields the base delimiter
     * alone.
     */
    public String getModifiedModuleID(String module, Long moduleId) throws Exception
    {
        String baseDelimiter = getModuleBasedDelimiter(BASE_DELIMITER);
        String moduleDelimiter = getModuleBasedDelimiter(module);
        String modifiedModuleID = baseDelimiter;
        if (moduleDelimiter != null)
        {
            if (moduleId != null)
            {
                modifiedModuleID = baseDelimiter + moduleDelimiter + "-" + moduleId + baseDelimiter;
            }
            else
            {
                modifiedModuleID = baseDelimiter + moduleDelimiter + baseDelimiter;
            }
        }
        return modifiedModuleID;
    }

    /**
     * On a cache miss, every ModuleDelimiter row is read, with no criteria, and the map is cached
     * under MODULEDELIMITER_MAP with that table name.
     */
    public HashMap getDelimiterMap() throws Exception
    {
        ArrayList tableNames = new ArrayList();
        tableNames.add("ModuleDelimiter");
        HashMap moduleMap = (HashMap) CacheManager.getCacheRepository().getFromCache("MODULEDELIMITER_MAP", tableNames, true);
        if (moduleMap == null)
        {
            moduleMap = new HashMap();
            // A later row with the same MODULE replaces the earlier one in the map.
            DataObject delimiterDO = DataAccessUtil.getInstance().get("ModuleDelimiter", (Criteria) null);
            Iterator itr = delimiterDO.getRows("ModuleDelimiter");
            while (itr.hasNext())
            {
                Row delimiterRow = (Row) itr.next();
                String mod = (String) delimiterRow.get("MODULE");
                String delimiter = (String) delimiterRow.get("DELIMITER");
                moduleMap.put(mod, delimiter);
            }
            CacheManager.getCacheRepository().addToCache("MODULEDELIMITER_MAP", moduleMap, tableNames);
        }
        return moduleMap;
    }

    /**
     * Returns null for a module with no row, which getModifiedModuleID relies on to fall back to
     * the base delimiter.
     */
    public String getModuleBasedDelimiter(String module) throws Exception
    {
        HashMap delimiterMap = getDelimiterMap();
        String delimiter = (String) delimiterMap.get(module);
        return delimiter;
    }

    public void callForDelimiterUpdate(HashMap delimiterMap) throws Exception
    {
        logger.log(Level.INFO, "delimitermap:::{0}", delimiterMap);
        // Read before the update, so the placeholders still present in stored subjects can be
        // rebuilt for the replacement step.
        String oldBaseDelimiter = getModuleBasedDelimiter(BASE_DELIMITER);
        logger.log(Level.INFO, "old delimiter value:::{0}", oldBaseDelimiter);
        updateDelimiters(delimiterMap);
        invokeDelimiterBasedOperations(oldBaseDelimiter);
    }

    /**
     * Only rows whose MODULE is a key of the map are selected and changed; keys without an
     * existing row are not inserted. All changes are written through a single update call at the
     * end.
     */
    public void updateDelimiters(HashMap delimiterMap) throws Exception
    {
        Set set = delimiterMap.keySet();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ModuleDelimiter"));
        sql.addSelectColumn(Column.getColumn("ModuleDelimiter", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("ModuleDelimiter", "MODULE"), set.toArray(), QueryConstants.IN));
        DataObject delimiterDO = DataAccessUtil.getInstance().get(sql);
        Iterator delimiterItr = delimiterDO.getRows("ModuleDelimiter");
        while (delimiterItr.hasNext())
        {
            Row delimiterRow = (Row) delimiterItr.next();
            String moduleName = (String) delimiterRow.get("MODULE");
            String newDelimiter = (String) delimiterMap.get(moduleName);
            delimiterRow.set("DELIMITER", newDelimiter);
            delimiterDO.updateRow(delimiterRow);
        }
        logger.log(Level.FINE, "updated delimiter do:::{0}", delimiterDO);
        ResourcesUtil.getInstance().update(delimiterDO);

    }

    /**
     * Id tokens per module. BaseDelimiter, Broadcast and Loan have no entry, so a lookup for them
     * returns null.
     */
    public HashMap getEntityIDMap() throws Exception
    {
        HashMap map = new HashMap();
        map.put(REQUEST_MODULE, "$RequestId");
        map.put(CHANGE_MODULE, "$ChangeID");
        map.put(RELEASE_MODULE, "${id}");
        map.put(PROBLEM_MODULE, "$ProblemID");
        map.put(PROJECT_MODULE, "$ProjectID");
        map.put(SOLUTIONS_MODULE, "$SolutionId");
        map.put(TASK_MODULE, "$TaskId");
        map.put(CONTRACT_MODULE, "$ContractID");
        map.put(PO_MODULE, "$PO");
        map.put(PR_MODULE, "$PR");
        return map;
    }

    /**
     * Returns a two-element list of the id token and the full placeholder. For example, for
     * Request with base "##" and delimiter "REQ", the list is ["$RequestId",
     * "##REQ-$RequestId##"].
     */
    public ArrayList getModifiedEntity(String module) throws Exception
    {
        HashMap entityIdMap = getEntityIDMap();
        HashMap delimiterMap = getDelimiterMap();
        String baseDelimiter = (String) delimiterMap.get(BASE_DELIMITER);
        String modDelimiter = (String) delimiterMap.get(module);
        String entityId = (String) entityIdMap.get(module);
        String modifiedDelimiter = baseDelimiter + modDelimiter + "-" + entityId + baseDelimiter;
        ArrayList entityList = new ArrayList();
        entityList.add(entityId);
        entityList.add(modifiedDelimiter);
        return entityList;
    }

    /**
     * Replaces the entity id placeholders built with the old base delimiter by the
     * ones built with the current base delimiter in the notification content subjects
     * of every module.
     *
     * @throws Exception
     */
    public void invokeDelimiterBasedOperations(String oldBaseDelimiter) throws Exception
    {
        HashMap entityIdMap = getEntityIDMap();
        HashMap delimiterMap = getDelimiterMap();
        // The base read here is whatever the map now holds, which is compared with the old base
        // passed in.
        String baseDelimiter = (String) delimiterMap.get(BASE_DELIMITER);
        Set delimiterSet = delimiterMap.keySet();
        for (Iterator delimiterItr = delimiterSet.iterator(); delimiterItr.hasNext();)
        {
            String module = (String) delimiterItr.next();
            logger.log(Level.INFO, "module to be updated::{0}", module);
            if (!(module.equals(BASE_DELIMITER)))
            {
                String modDelimiter = (String) delimiterMap.get(module);
                String entityId = (String) entityIdMap.get(module);
                // Both strings use the module delimiter from the current map, so only the base
                // delimiter differs between the text searched for and its replacement.
                String oldDelimiter = oldBaseDelimiter + modDelimiter + "-" + entityId + oldBaseDelimiter;
                String modifiedDelimiter = baseDelimiter + modDelimiter + "-" + entityId + baseDelimiter;
                //PurchaseOrder and PR should be basically under the same which is Purchase
                if (PR_MODULE.equals(module) || PO_MODULE.equals(module))
                {
                    module = "Purchase";
                }
                // Project placeholders are looked up in notification rows stored under the
                // MileStone module.
                if (PROJECT_MODULE.equals(module))
                {
                    module = "MileStone";
                }
                updateNotificationContentValues(module, oldDelimiter, modifiedDelimiter);
            }
        }
    }

    /**
     * Issues one UPDATE that applies the database REPLACE function to SUBJECT on every row of the
     * module. Failures are logged and swallowed so the remaining modules in
     * invokeDelimiterBasedOperations are still processed.
     */
    public void updateNotificationContentValues(String module, String oldDelimiter, String modifiedDelimiter)
    {
        try
        {
            logger.log(Level.FINE, "module::{0}::olddelimiter::{1}::modifieddelimiter::{2}", new Object[]
            {
                module, oldDelimiter, modifiedDelimiter
            });
            UpdateQuery updateQuery = new UpdateQueryImpl("NotificationContent");
            Column modTitle;
            modTitle = Column.createFunction("REPLACE", new Object[]
            {
                Column.getColumn("NotificationContent", "SUBJECT"), oldDelimiter, modifiedDelimiter
            });
            Criteria notificationCrit = new Criteria((Column.getColumn("NotificationContent", "MODULE")), module, QueryConstants.EQUAL);
            modTitle.setType(Types.JAVA_OBJECT);
            updateQuery.setCriteria(notificationCrit);
            updateQuery.setUpdateColumn("SUBJECT", modTitle);
            logger.log(Level.INFO, "modified title value::{0}", modTitle);
            ResourcesUtil.getInstance().update(updateQuery);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while updating notificationcontent for module::{0}::from::{1}::to::{2}", new Object[]
            {
                module, oldDelimiter, modifiedDelimiter
            });
            e.printStackTrace();
        }
    }

    /**
     * The LinkedHashMap keeps insertion order, so codes come out in the order checked here. Asset
     * builds omit RE, TA and SO, and the ChangeModule flag enables both CH and RL.
     */
    public LinkedHashMap getEnabledModules() throws Exception
    {
        LinkedHashMap moduleMap = new LinkedHashMap();
        if (!ServiceDeskUtil.getInstance().isAssetBuild())
        {
            moduleMap.put("RE", "sdp.request.requesttab");
            moduleMap.put("TA", "sdp.calendar.task");
            moduleMap.put("SO", "sdp.problem.solutiontab");
        }
        if (ServiceDeskUtil.getInstance().isPOModuleEnabled())
        {
            moduleMap.put("PO", "sdp.header.newpo");
        }
        if(ServiceDeskUtil.getInstance().isPurchaseRequestEnabled())
        {
           moduleMap.put("PR", "sdp.purchase.request");
        }
        if (ServiceDeskUtil.getInstance().isModuleEnabled("Contracts"))
        {
            moduleMap.put("CO", "common.newcontract");
        }
	if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
        {
            moduleMap.put("CH", "common.change");
        }
        if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
        {
            moduleMap.put("RL", "common.release");
        }
        if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule"))
        {
            moduleMap.put("PB", "sdp.problem.problemtab");
        }
        if (ServiceDeskUtil.getInstance().isModuleEnabled("Projects"))
        {
            moduleMap.put("PJ", "sdp.project.heading.project");
        }
        return moduleMap;
    }

}
