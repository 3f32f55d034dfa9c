/*
 * Reads and changes the Currency table. Reads go through two cache entries, "CurrencyTable" (all
 * currencies, sorted by name) and "BaseCurrencyTable" (the rows flagged BASECURRENCY), both
 * registered against the Currency table name. Writes use ResourcesUtil update queries and log a
 * system-log entry. changeBaseCurrency, and addNewFrequentCurrency when it edits the base
 * currency, then call updateBaseCurrency. That method visits every helpdesk plus a "reference"
 * entry and renames the currency-suffixed cost columns in the reporting data model and in each
 * Asset.xml file. It switches the thread-local helpdesk while it works and restores it at the end.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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
import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.DataModeler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CurrencyUtil {
    private static Logger logger = Logger.getLogger(CurrencyUtil.class.getName());

    /**
     * Returns every currency row, served from the "CurrencyTable" cache entry when present,
     * otherwise queried, sorted ascending by CURRENCYNAME, and put into the cache. The other read
     * methods in this class filter this object in memory rather than querying again.
     */
    public DataObject getAllCurrency() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("Currency");

        DataObject currencyDO = (DataObject) CacheManager.getCacheRepository().getFromCache("CurrencyTable", tableNames, true);
        if (currencyDO == null) {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("Currency"));
            sql.addSelectColumn(new Column("Currency", "*"));
            sql.addSortColumn(new SortColumn(Column.getColumn("Currency", "CURRENCYNAME"), true));
            currencyDO = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("CurrencyTable", currencyDO, tableNames);
        }
        return currencyDO;
    }

    /**
     * Returns null, not an empty iterator, when the cached object holds no Currency table, so
     * callers must check for null.
     */
    public Iterator getAllCurrencyItr() throws Exception {
        Iterator currencyItr = null;
        DataObject currencyDO = getAllCurrency();
        if (currencyDO.containsTable("Currency")) {
            currencyItr = currencyDO.getRows("Currency");
        }
        return currencyItr;
    }

    /**
     * Returns one of four strings: the localized cannot-delete message for the base currency, the
     * currency id on success, the exception message on failure, or "Vendor Associated Currency"
     * when a vendor uses the currency. The row is never deleted; only FREQUENTCURRENCY is set to
     * false.
     */
    public String removeFrequentCurrency(Long currencyId) throws Exception {
        String message = null;
        long baseCurrencyId = getBaseCurrencyID();
        // baseCurrencyId is a primitive long, so currencyId is unboxed and compared by value, not
        // by reference.
        if (currencyId == baseCurrencyId) {
            message = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).getString("sdp.admin.purchasedefault.basecurrency.cannotdelete");
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Currency", "Currency", message, 2, 2);
            return message;
        }
        // A currency referenced by any VendorDefinition row keeps its frequent flag, so vendors
        // never point at a currency hidden from the frequent list.
        if (!isCurrencyInUse(currencyId)) {
            try {
                UpdateQuery uQuery = new UpdateQueryImpl("Currency");
                Criteria criteria = new Criteria(Column.getColumn("Currency", "CURRENCYID"), currencyId, QueryConstants.EQUAL);
                uQuery.setCriteria(criteria);
                uQuery.setUpdateColumn("FREQUENTCURRENCY", Boolean.FALSE);
                ResourcesUtil.getInstance().update(uQuery);
                message = currencyId.toString();
                String logMessage = "CurrencyId : " + message + " was removed";
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Currency", "Currency removed", logMessage, 2, 2);
            } catch (Exception e) {
                e.printStackTrace();
                message = e.getMessage();
                String logMessage = e.toString();
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Currency", "Error while removing frequent currency.", logMessage, 1, 2);

                return message;
            }
        } else {
            message = "Vendor Associated Currency";
        }
        return message;
    }

    /**
     * Treats the presence of the VendorDefinition table in the result as meaning that at least one
     * vendor references this currency. Only VENDORID is selected because just the existence of a
     * row matters.
     */
    private Boolean isCurrencyInUse(Long currencyId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("VendorDefinition"));
        sq.addSelectColumn(new Column("VendorDefinition", "VENDORID"));
        Criteria cr = new Criteria(Column.getColumn("VendorDefinition", "CURRENCYID"), currencyId, QueryConstants.EQUAL);
        sq.setCriteria(cr);
        DataObject currencyDO = DataAccessUtil.getInstance().get(sq);
        return currencyDO.containsTable("VendorDefinition");
    }

    /**
     * Filters the cached rows to those with FREQUENTCURRENCY false, the complement of
     * getAllFrequentCurrency, and returns null if the Currency table is absent.
     */
    public Iterator getAllOtherCurrency() throws Exception {
        Iterator currencyItr = null;
        DataObject currencyDO = getAllCurrency();
        if (currencyDO.containsTable("Currency")) {
            Criteria cri = new Criteria(Column.getColumn("Currency", "FREQUENTCURRENCY"), false, QueryConstants.EQUAL);
            currencyItr = currencyDO.getRows("Currency", cri);
        }
        return currencyItr;
    }

    /**
     * Looks the symbol up in the cached currency object rather than the database, so it reflects
     * the cache contents at the moment of the call.
     */
    public String getSymbolForCurrency(Long currencyId) throws Exception {
        String currencySymbol = null;
        DataObject currencyDO = getAllCurrency();
        if (currencyDO.containsTable("Currency")) {
            Criteria cri = new Criteria(Column.getColumn("Currency", "CURRENCYID"), currencyId, QueryConstants.EQUAL);
            Row row = currencyDO.getRow("Currency", cri);
            currencySymbol = (String) row.get("CURRENCYSYMBOL");
        }
        return currencySymbol;
    }

    /**
     * Marks the currency as frequent and stores its symbol and exchange rate.
     */
    public void addNewFrequentCurrency(Long currencyId, String currencySymbol, Double exchangeRate) throws Exception {
        // The current symbol must be read before the update runs, because it is the old suffix
        // that updateBaseCurrency needs to find and remove. For example, if the base currency is
        // changed from "$" to "US$", the call becomes updateBaseCurrency("US$", "$").
        String baseCurrencySymbol = getSymbolForCurrency(currencyId);
        UpdateQuery uQuery = new UpdateQueryImpl("Currency");
        Criteria criteria = new Criteria(Column.getColumn("Currency", "CURRENCYID"), currencyId, QueryConstants.EQUAL);
        uQuery.setCriteria(criteria);
        uQuery.setUpdateColumn("CURRENCYSYMBOL", currencySymbol);
        uQuery.setUpdateColumn("EXCHANGERATE", exchangeRate);
        uQuery.setUpdateColumn("FREQUENTCURRENCY", Boolean.TRUE);
        ResourcesUtil.getInstance().update(uQuery);
        // Column aliases are renamed only when the edited currency is the base currency, because
        // only the base symbol appears in the cost column names.
        if (currencyId != null) {
            if (currencyId.longValue() == getBaseCurrencyID().longValue()) {
                updateBaseCurrency(currencySymbol, baseCurrencySymbol);

            }
        }
        String logMessage = "CurrencyId : " + currencyId + " was updated with currencySymbol : " + currencySymbol + " ExchangeRate : " + exchangeRate;
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Currency", "Currency updated", logMessage, 2, 2);

    }

    /**
     * Returns the cached row for the id, or null when the cached object has no Currency table.
     */
    public Row getCurrencyDetails(Long currencyId) throws Exception {
        Row row = null;
        DataObject currencyDO = getAllCurrency();
        if (currencyDO.containsTable("Currency")) {
            Criteria cri = new Criteria(Column.getColumn("Currency", "CURRENCYID"), currencyId, QueryConstants.EQUAL);
            row = currencyDO.getRow("Currency", cri);
        }
        return row;
    }

    public Iterator getAllFrequentCurrency() throws Exception {
        Iterator currencyItr = null;
        DataObject currencyDO = getAllCurrency();
        if (currencyDO.containsTable("Currency")) {
            Criteria cri = new Criteria(Column.getColumn("Currency", "FREQUENTCURRENCY"), true, QueryConstants.EQUAL);
            currencyItr = currencyDO.getRows("Currency", cri);
        }
        return currencyItr;
    }

    /**
     * Takes the first row of the base-currency object. The result is null when no currency is
     * flagged as base.
     */
    public Long getBaseCurrencyID() throws Exception {
        Long baseCurrencyID = null;
        DataObject currencyDO = getBaseCurrencyDO();
        if (currencyDO.containsTable("Currency")) {
            Row row = currencyDO.getFirstRow("Currency");
            baseCurrencyID = (Long) row.get("CURRENCYID");
        }
        return baseCurrencyID;
    }

    /**
     * Same lookup as getBaseCurrencyID, returning CURRENCYSYMBOL instead of the id.
     */
    public String getBaseCurrencySymbol() throws Exception {
        String baseCurrencySymbol = null;
        DataObject currencyDO = getBaseCurrencyDO();
        if (currencyDO.containsTable("Currency")) {
            Row row = currencyDO.getFirstRow("Currency");
            baseCurrencySymbol = (String) row.get("CURRENCYSYMBOL");
        }
        return baseCurrencySymbol;
    }

    /**
     * Returns true only when both PurchaseOrder and ResourceCost come back empty, and false if
     * either has a row. changeBaseCurrency treats true as permission to switch the base currency.
     */
    public Boolean isCostEntryExist() throws Exception {
        Boolean isCostEntryExist = true;
        SelectQueryImpl poSql = new SelectQueryImpl(new Table("PurchaseOrder"));
        poSql.addSelectColumn(new Column("PurchaseOrder", "PURCHASEORDERID"));
        // Range(1, 1) limits each query to a single row, since only emptiness is tested.
        Range range = new Range(1, 1);
        poSql.setRange(range);
        DataObject purchaseDO = MDHSettings.getInstance().getAllHelpdeskData(poSql);
        SelectQueryImpl resSql = new SelectQueryImpl(new Table("ResourceCost"));
        resSql.addSelectColumn(new Column("ResourceCost", "RESOURCECOSTID"));
        range = new Range(1, 1);
        resSql.setRange(range);
        DataObject resCostDO = MDHSettings.getInstance().getAllHelpdeskData(resSql);

        if (!purchaseDO.isEmpty() || !resCostDO.isEmpty()) {
            isCostEntryExist = false;
        }

        return isCostEntryExist;
    }

    /**
     * The left join keeps the vendor row even when its CURRENCYID matches no currency. The
     * currency columns come from the joined Currency table.
     */
    public DataObject getVendorCurrencyDO(Long vendorId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("VendorDefinition"));
        String[] columns = {"CURRENCYID"};
        Join join = new Join("VendorDefinition", "Currency", columns, columns, Join.LEFT_JOIN);
        sql.addJoin(join);
        sql.addSelectColumn(new Column("VendorDefinition", "VENDORID"));
        sql.addSelectColumn(new Column("Currency", "*"));
        Criteria cri = new Criteria(Column.getColumn("VendorDefinition", "VENDORID"), vendorId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        return DataAccessUtil.getInstance().get(sql);
    }

    public String getVendorCurrencySymbol(Long vendorId) throws Exception {
        String currencySymbol = null;
        // Builds a fresh instance rather than using this one. The class has no instance fields, so
        // the result is the same.
        DataObject currencyDO = new CurrencyUtil().getVendorCurrencyDO(vendorId);
        if (currencyDO.containsTable("Currency")) {
            Row row = currencyDO.getFirstRow("Currency");
            currencySymbol = (String) row.get("CURRENCYSYMBOL");
        }
        return currencySymbol;
    }

    /**
     * Queries the database directly instead of the cache. It defaults to 1.0 when no currency has
     * the given code, and returns whatever EXCHANGERATE holds, including null, when a row matches.
     */
    public Double getAssociatedExchangeRate(String currencyCode) throws Exception {
        Double exchangeRate = 1.0;
        SelectQueryImpl sql = new SelectQueryImpl(new Table("Currency"));
        sql.addSelectColumn(new Column("Currency", "CURRENCYID"));
        sql.addSelectColumn(new Column("Currency", "EXCHANGERATE"));
        Criteria cri = new Criteria(Column.getColumn("Currency", "CURRENCYCODE"), currencyCode, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        DataObject currencyDO = DataAccessUtil.getInstance().get(sql);
        if (currencyDO.containsTable("Currency")) {
            Row row = currencyDO.getFirstRow("Currency");
            exchangeRate = (Double) row.get("EXCHANGERATE");
        }
        return exchangeRate;
    }

    /**
     * Every value is converted to a string. org.json drops a key whose value is null, so for a
     * vendor without a currency the returned object has no keys.
     */
    public JSONObject getVendorCurrencyInfo(Long vendorId) throws Exception {
        JSONObject json = null;
        String currencyId = null;
        String currencyName = null;
        String frequentCurrencyCode = null;
        String currencySymbol = null;
        String currencyExchangeRate = null;
        DataObject vendorCurrencyDO = getVendorCurrencyDO(vendorId);
        if (vendorCurrencyDO.containsTable("Currency")) {
            Row row = vendorCurrencyDO.getFirstRow("Currency");
            currencyId = ((Long) row.get("CURRENCYID")).toString();
            currencyName = (String) row.get("CURRENCYNAME");
            frequentCurrencyCode = (String) row.get("CURRENCYCODE");
            currencySymbol = (String) row.get("CURRENCYSYMBOL");
            currencyExchangeRate = ((Double) row.get("EXCHANGERATE")).toString();
        }
        json = new JSONObject();
        json.put("currencyId", currencyId);
        json.put("currencyName", currencyName);
        json.put("frequentCurrencyCode", frequentCurrencyCode);
        json.put("currencySymbol", currencySymbol);
        json.put("currencyExchangeRate", currencyExchangeRate);
        return json;
    }

    /**
     * Same pattern as getVendorCurrencyInfo, but the id stays a Long. All keys are absent when no
     * base currency exists.
     */
    public JSONObject getBaseCurrencyJson() throws Exception {
        JSONObject json = null;
        Long baseCurrencyId = null;
        String baseCurrencyName = null;
        String baseCurrencyCode = null;
        String baseCurrencySymbol = null;
        DataObject baseCurrencyDO = getBaseCurrencyDO();
        if (baseCurrencyDO.containsTable("Currency")) {
            Row row = baseCurrencyDO.getFirstRow("Currency");
            baseCurrencyId = (Long) row.get("CURRENCYID");
            baseCurrencyName = (String) row.get("CURRENCYNAME");
            baseCurrencyCode = (String) row.get("CURRENCYCODE");
            baseCurrencySymbol = (String) row.get("CURRENCYSYMBOL");
        }
        json = new JSONObject();
        json.put("baseCurrencyId", baseCurrencyId);
        json.put("baseCurrencyName", baseCurrencyName);
        json.put("baseCurrencyCode", baseCurrencyCode);
        json.put("baseCurrencySymbol", baseCurrencySymbol);
        return json;
    }

    /**
     * Served from the "BaseCurrencyTable" cache entry when present. The filter BASECURRENCY = true
     * is expected to match one row, and callers read only the first row.
     */
    public DataObject getBaseCurrencyDO() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("Currency");

        DataObject baseCurrencyDO = (DataObject) CacheManager.getCacheRepository().getFromCache("BaseCurrencyTable", tableNames, true);
        if (baseCurrencyDO == null) {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("Currency"));
            sql.addSelectColumn(new Column("Currency", "*"));
            Criteria cri = new Criteria(Column.getColumn("Currency", "BASECURRENCY"), true, QueryConstants.EQUAL);
            sql.setCriteria(cri);
            baseCurrencyDO = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("BaseCurrencyTable", baseCurrencyDO, tableNames);
        }
        return baseCurrencyDO;

    }

    /**
     * Preconditions: currencyId is non-null, and a base currency with a symbol exists, because
     * getString throws when "baseCurrencySymbol" is missing.
     */
    public void changeBaseCurrency(Long currencyId, String currencySymbol) throws Exception {
        Long baseCurrencyId = getBaseCurrencyID();
        String baseCurrencyBeforeUpdate = getBaseCurrencyJson().getString("baseCurrencySymbol");
        // Reduces to: the currency is already the base currency, or isCostEntryExist() is true.
        // Re-saving the current base currency with a new symbol is always allowed. Switching to
        // another currency is allowed only while both cost tables are empty.
        if (currencyId.equals(baseCurrencyId) || (!currencyId.equals(baseCurrencyId) && isCostEntryExist())) {
            // The old base flag is cleared before the new one is set, so the two updates never
            // leave two rows flagged as base.
            if (!currencyId.equals(baseCurrencyId)) {
                UpdateQueryImpl updateSql = new UpdateQueryImpl("Currency");
                updateSql.setUpdateColumn("BASECURRENCY", false);
                Criteria criteria = new Criteria(Column.getColumn("Currency", "CURRENCYID"), getBaseCurrencyID(), QueryConstants.EQUAL);
                updateSql.setCriteria(criteria);
                ResourcesUtil.getInstance().update(updateSql);
            }

            // The new base currency is also made frequent, and its exchange rate is forced to 1.0.
            UpdateQueryImpl updSql = new UpdateQueryImpl("Currency");
            updSql.setUpdateColumn("CURRENCYSYMBOL", currencySymbol);
            updSql.setUpdateColumn("FREQUENTCURRENCY", true);
            updSql.setUpdateColumn("BASECURRENCY", true);
            updSql.setUpdateColumn("EXCHANGERATE", 1.0);
            Criteria cri = new Criteria(Column.getColumn("Currency", "CURRENCYID"), currencyId, QueryConstants.EQUAL);

            updSql.setCriteria(cri);
            ResourcesUtil.getInstance().update(updSql);
            // Passes the symbol captured before the updates, so the old column suffix can be
            // located.
            updateBaseCurrency(currencySymbol, baseCurrencyBeforeUpdate);

            String logMessage = "Base CurrencyId : " + currencyId + " was updated with currencySymbol : " + currencySymbol;
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "BaseCurrency", "Base Currency updated", logMessage, 2, 2);
        } else {

            // Thrown when another currency is requested while PurchaseOrder or ResourceCost has
            // rows. No update has run at that point.
            throw new Exception("Cannot change the base currency as there is entry in PurchaseOrder and Resource Cost");
        }
    }

    /**
     * Renames the cost columns whose alias ends in "(symbol)" from the old symbol to the new one,
     * both in the data model and in Asset.xml, for every helpdesk. It does nothing in an asset
     * build.
     */
    public void updateBaseCurrency(String currencySymbol, String baseCurrencySymbol) throws Exception {

        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            return;
        }

        // Five column specs, each a module, a table and an alias prefix. Four are Assets columns
        // on ResourceToCost and one is the Software Licenses column on ResourceCost.
        JSONArray modifyData = new JSONArray();
        modifyData.put(new JSONObject().put("module", "Assets").put("table", "ResourceToCost").put("aliasName", "Purchase Cost"));
        modifyData.put(new JSONObject().put("module", "Assets").put("table", "ResourceToCost").put("aliasName", "Operational Cost"));
        modifyData.put(new JSONObject().put("module", "Assets").put("table", "ResourceToCost").put("aliasName", "Current Cost"));
        modifyData.put(new JSONObject().put("module", "Assets").put("table", "ResourceToCost").put("aliasName", "Total Cost"));
        modifyData.put(new JSONObject().put("module", "Software Licenses").put("table", "ResourceCost").put("aliasName", "Purchase Cost"));
        ZRMEFrameWorkHandler zrHandler = null;
        zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
        String serverDir = zrHandler.getRootDir();
        String fileName = null;
        // Saved so the finally block can restore the caller's helpdesk after the loop switches it.
        Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
        try {
            Set<Object> helpDeskDetailsSet = new HashSet(MDHSettings.getInstance().getHelpdeskDetails().keySet());
            // "reference" is added to the helpdesk keys. For that entry the thread-local helpdesk
            // is left as it is, and the string is used only as a directory segment in the file
            // path below.
            helpDeskDetailsSet.add("reference");
            for (Iterator helpDeskDetails = helpDeskDetailsSet.iterator(); helpDeskDetails.hasNext();) {
                Object helpdeskID = helpDeskDetails.next();
                if (!("reference").equals(helpdeskID)) {
                    MDHThreadLocal.setHelpdeskId((Long) helpdeskID);
                }
                DataModeler dataModeler = DataModeler.getInstance();
                HashMap supportingModules = DataModeler.getIntegModules();

                // The data model is changed only when both the Assets and the Software Licenses
                // integration modules are present.
                if (supportingModules.get("Assets") != null && supportingModules.get("Software Licenses") != null) {
                    JSONArray columnList = new JSONArray();
                    JSONObject column = new JSONObject();
                    for (int i = 0; i < modifyData.length(); i++) {
                        // Both symbols must be known to build the old and new aliases. If either
                        // is null, only the XML step below can run.
                        if (baseCurrencySymbol != null && currencySymbol != null) {
                            JSONObject data = (JSONObject) modifyData.get(i);
                            columnList = new JSONArray();
                            column = new JSONObject();
                            // For example, with old symbol "$" the column removed is "Purchase
                            // Cost($)", and with new symbol "€" the column added has alias
                            // "Purchase Cost(€)".
                            String oldColumnName = data.getString("aliasName") + "(" + baseCurrencySymbol + ")";
                            dataModeler.removeColumn(data.getString("module"), data.getString("table"), oldColumnName);
                            if (data.getString("module").equals("Software Licenses")) {
                               // The Software Licenses column is named COST. Assets columns use
                               // the alias with its spaces removed and upper-cased, so
                               // "Operational Cost" becomes "OPERATIONALCOST".
                               column.put("name", "COST");
                            } else {
                                column.put("name", data.getString("aliasName").replaceAll("\\s", "").toUpperCase());
                            }
                            column.put("tempName", data.getString("aliasName") + "($)");
                            String newColumnName = data.getString("aliasName") + "(" + currencySymbol + ")";
                            column.put("alias", newColumnName);
                            columnList.put(column);
                            dataModeler.addColumns(data.getString("module"), data.getString("table"), columnList);
                        }
                    }
                }

                // Prefers the Asset.xml under the new-modules path and falls back to the
                // processed-changes path. If neither file exists, the XML step is skipped for this
                // helpdesk.
                fileName = serverDir + ZRMEHandlerConstant.ZREPORTS + File.separator + helpdeskID + ZRMEHandlerConstant.ZRME_NEWMODULES_PATH + File.separator + "Asset.xml";
                if (!new File(fileName).exists()) {
                    fileName = serverDir + ZRMEHandlerConstant.ZREPORTS + File.separator + helpdeskID + ZRMEHandlerConstant.ZRME_NEWCHANGES_PROCESSED_PATH + File.separator + "Asset.xml";
                    if (!new File(fileName).exists()) {
                        fileName = null;
                    }
                }
                if (fileName != null) {
                    Document doc = AQBManager.getInstance().getAsXMLDoc(fileName);
                    NodeList workList = doc.getElementsByTagName("module");
                    // The four Assets entries share one table, so that table's aliases are
                    // rewritten four times with the same result.
                    for (int moduleIndex = 0; moduleIndex < modifyData.length(); moduleIndex++) {
                        JSONObject data = (JSONObject) modifyData.get(moduleIndex);
                        moduleLoop:
                        for (int i = 0; i < workList.getLength(); i++) {
                            String moduleNameInXml = workList.item(i).getAttributes().getNamedItem("name").getNodeValue();
                            if (moduleNameInXml.equalsIgnoreCase(data.getString("module"))) {
                                Element moduleElement = (Element) workList.item(i);
                                NodeList tableNames = moduleElement.getElementsByTagName("table");
                                for (int j = 0; j < tableNames.getLength(); j++) {
                                    String tableNameInXml = tableNames.item(j).getAttributes().getNamedItem("name").getNodeValue();
                                    if (tableNameInXml.equalsIgnoreCase(data.getString("table"))) {
                                        Element tableElement = (Element) tableNames.item(j);
                                        NodeList columnNames = tableElement.getElementsByTagName("column");
                                        for (int k = 0; k < columnNames.getLength(); k++) {
                                            String columnName = columnNames.item(k).getAttributes().getNamedItem("alias").getNodeValue();
                                            if (currencySymbol != null) {
                                                // Replaces every shortest parenthesized group in
                                                // each alias of the matched table, not only the five
                                                // cost columns, so "Total Cost(€)" becomes "Total
                                                // Cost(US$)". quoteReplacement stops a "$" in the
                                                // symbol from being read as a group reference.
                                                columnNames.item(k).getAttributes().getNamedItem("alias").setNodeValue(columnName.replaceAll("\\(.*?\\)", "(" + java.util.regex.Matcher.quoteReplacement(currencySymbol) + ")"));
                                            }
                                        }
                                        // Stops at the first matching table, so only one module
                                        // and table pair is rewritten per spec.
                                        break moduleLoop;
                                    }
                                }
                            }
                        }
                    }
                    // The document is written back even when no alias changed.
                    IntegCommonUtil.getInstance().WriteIntoXMLFile(doc, fileName);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
        }
    }
}
