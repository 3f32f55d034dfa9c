/*
 * Base for module-specific trigger configuration. Subclasses supply operation hours, operation
 * info, criteria values and display strings, field values, and the select query and column info
 * used by criteria. The one concrete method, isValidData, checks site criteria against the cached
 * sites and builds a map from upper-case site name to site id.
 */
package com.calvodex.servicedesk.actionplugin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CustomTriggerConfig {

    public abstract JSONObject getOperationHoursDetails() throws Exception;

    public abstract JSONArray getOperationsInfo() throws Exception;

    public abstract String getSelectValue(Criteria criteria);

    public abstract Vector getCriteriaDisplayValues(int module, Vector criteriaVector) throws Exception;

    public abstract Map getValuesForGivenField(int fieldId) throws Exception;

    public abstract JSONObject getAutoActionChangeCritValues(String criteriaType) throws Exception;

    public abstract SelectQueryImpl createSelectQuery() throws Exception;

    public abstract HashMap getColumnInfo(int fieldid, String value) throws Exception;

    /**
     * Returns a map with isValid and, when the site entries pass, data holding the name-to-id
     * JSON. An empty input yields an empty map with no isValid key. Input without any site entry
     * yields isValid true and no data. The first failing site entry returns at once.
     */
    public static Map isValidData(JSONArray catArr) throws Exception {
        HashMap validMap = new HashMap();
        JSONObject nameIdMap = new JSONObject();
        if (catArr.length() > 0) {
            validMap.put("isValid", true);
            for (int i = 0; i < catArr.length(); i++) {
                // Counts the names that resolve and is reset for each entry, while nameIdMap is
                // shared across entries.
                int siteCnt = 0;
                JSONObject fieldObject = (JSONObject) catArr.get(i);
                if (fieldObject.get("selcrit").equals("54")) {
                    DataObject sites = ServiceDeskUtil.getInstance().getAllSiteDoFromCache();
                    String values = (String) fieldObject.get("values");
                    String[] valList = values.split(",");
                    ArrayList<String> tempList = new ArrayList<String>();
                    values = values.toLowerCase();
                    for (int index = 0; index < valList.length; index++) {
                        // The "not associated to any site" choice has no site row, so it is
                        // counted and mapped here instead. This happens once, because after its
                        // first pass the name is in tempList.
                        if (valList[index].trim().equalsIgnoreCase("not associated to any site") && !tempList.contains(valList[index].trim())) {
                            nameIdMap.put("NOT ASSOCIATED TO ANY SITE", "notAssignedVAL");
                            siteCnt++;
                        }
                        // Collects trimmed, non-empty, de-duplicated names; for example, "A, B,A,"
                        // yields [A, B].
                        if (!valList[index].trim().isEmpty() && !tempList.contains(valList[index].trim())) {
                            tempList.add(valList[index].trim());
                        }
                    }
                    String[] array = tempList.toArray(new String[tempList.size()]);
                    Criteria siteCri = new Criteria(Column.getColumn("SDOrganization", "NAME"), array, 8, false);
                    Iterator siteIterator = sites.getRows("SDOrganization", siteCri);
                    while (siteIterator.hasNext()) {
                        Row siteRow = (Row) siteIterator.next();
                        Long id = (Long) siteRow.get("ORG_ID");
                        // A site counts only when its SiteDefinition row has ISDELETED false.
                        Row siteDefRow = sites.getRow("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), id, 0));
                        if (siteDefRow.get("ISDELETED").equals(false)) {
                            String siteName = (String) siteRow.get("NAME");
                            nameIdMap.put(siteName.toUpperCase(), id.toString());
                            siteCnt++;
                        }
                    }
                    // The entry is valid only when every distinct name resolved. For [A, B] with
                    // only A found, 2 differs from 1, so isValid is false.
                    if (tempList.size() != siteCnt) {
                        validMap.put("isValid", false);
                        return validMap;
                    }
                        validMap.put("isValid", true);
                        validMap.put("data", nameIdMap);
                }
            }
        }
        return validMap;
    }
}
