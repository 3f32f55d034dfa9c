/*
 * Converts request-matching rules between the JSON condition lists the UI sends and stored select
 * queries over WorkOrder. On save, each group of conditions becomes one Criteria through
 * SDRuleFilterUtil. That Criteria goes into a fixed joined query built by createSelectQuery, which
 * is persisted, and a CommonRule_SelectQuery row linking the module to the new QUERYID is added to
 * the caller's DataObject. On read, getCommonRuleJSON loads each linked query and flattens its
 * criteria tree into condition objects. Comparators and columns are mapped back to condition and
 * filter codes, and looked-up IDs are replaced with display names from their definition tables.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDRuleFilterUtil;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-call state; the only shared state is the static singleton, logger and account
 * helper below.
 */
public class CommonRuleUtil {

    private static Logger logger = Logger.getLogger(CommonRuleUtil.class.getName());
    private static CommonRuleUtil commonRuleUtil = null;
    /**
     * Used only to add the account name to site names when the MSP license is active.
     */
    private static AccountUtilStub accountUtil = MSPFactory.getAccountUtil();
    private static StringUtil strUtil = new StringUtil();
    
    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static CommonRuleUtil getInstance() throws Exception {
        if (commonRuleUtil == null) {
            commonRuleUtil = new CommonRuleUtil();
        }
        return commonRuleUtil;
    }
    
    /**
     * Each inner array of critValuesArray is one rule and yields at most one
     * CommonRule_SelectQuery row, so a rule whose conditions produce no Criteria adds nothing. The
     * select queries are written immediately through ResourcesUtil, but commonDO only gains rows
     * here and is returned for the caller to persist.
     */
    public DataObject saveCommonRuleSelectQuery(JSONArray critValuesArray, String module, DataObject commonDO) throws Exception {
        logger.log(Level.FINE, " critValuesArray ::  {0}", critValuesArray);//No I18N
        for (int i = 0; i < critValuesArray.length(); i++) {
            Criteria queryCriteria = getRuleSelectQuery(critValuesArray.getJSONArray(i));
            if (queryCriteria != null) {
                SelectQueryImpl sqi = createSelectQuery();
                sqi.setCriteria(queryCriteria);
                // Each rule's query gets its own DataObject and is added at once, so QUERYID is
                // read from queryRow only after that add.
                DataObject dataobject = ResourcesUtil.getInstance().constructDataObject();
                Row queryRow = QueryUtil.addSelectQueryIntoDO(sqi, dataobject);
                ResourcesUtil.getInstance().add(dataobject);
                Long queryID = (Long) queryRow.get("QUERYID");
                Row rule_Sq_Row = new Row("CommonRule_SelectQuery");
                rule_Sq_Row.set("MODULENAME", module);
                rule_Sq_Row.set("QUERYID", queryID);
                commonDO.addRow(rule_Sq_Row);
            }
        }
        logger.log(Level.FINE, " commonDO : {0}", commonDO);//No I18N
        return commonDO;
    }
    
    /**
     * Builds one Criteria from up to the first six conditions; later ones are ignored. Each
     * condition's filter value and its selected values are joined into one comma string, e.g.
     * filter value "9" with values [{"id":"2"},{"id":"3"}] gives "9,2,3". That string is passed to
     * SDRuleFilterUtil, which chains it onto the Criteria built so far.
     */
    private Criteria getRuleSelectQuery(JSONArray critValueArray) throws Exception {
        Criteria queryCriteria = null;
        for (int i = 0; i < critValueArray.length() && i < 6; i++) {
            JSONObject critJSON = critValueArray.getJSONObject(i);
            String values = critJSON.getJSONObject("filter").getString("value");//No I18N
            if (values != null) {
                Object valObj = critJSON.get("values");//No I18N
                JSONArray valueArray = new JSONArray();
                // A "values" entry that is a plain string leaves valueArray empty, so only the
                // filter value is passed on.
                if (valObj != null && !(valObj instanceof String)) {
                    valueArray = critJSON.getJSONArray("values");//No I18N
                }
                for (int j = 0; j < valueArray.length(); j++) {
                    Object valueObj = valueArray.get(j);
                    // Exact class checks: string entries are taken as they are, object entries
                    // contribute their "id", and entries of any other type are skipped.
                    if (valueObj.getClass() == String.class) {
                        values = values + "," + valueObj.toString();
                    } else if (valueObj.getClass() == JSONObject.class) {
                        values = values + "," + valueArray.getJSONObject(j).getString("id");//No I18N
                    }
                }
                String condition = critJSON.getString("condition");//No I18N
                String compOperator = "and";//No I18N
                Boolean isAnd = true;
                // The first condition is always joined with AND; for later ones the element's own
                // "relation" decides, and only the exact text "or" switches to OR.
                if (i - 1 != -1) {
                    JSONObject critJSONObj = (JSONObject) critValueArray.get(i);
                    if (critJSONObj.has("relation")) {//No I18N
                        compOperator = critJSONObj.getString("relation");//No I18N
                    }
                    if (compOperator != null && !"".equals(compOperator) && "or".equals(compOperator)) {//No I18N
                        isAnd = false;
                    }
                }
                // Filter "1" is expanded per value instead of passed whole. For "1,a,b" the calls
                // are "1,a" joined with isAnd, then "58,a", "1,b" and "58,b" each joined with OR.
                if ("1".equals(critJSON.getJSONObject("filter").getString("value"))) {//No I18N
                    String[] valSplit = values.split(",");
                    for (int j = 1; j < valSplit.length; j++) {
                        if (j == 1) {
                            queryCriteria = SDRuleFilterUtil.getRuleCriteria("1," + valSplit[j].trim(), queryCriteria, isAnd, condition, "request");//No I18N
                        } else {
                            queryCriteria = SDRuleFilterUtil.getRuleCriteria("1," + valSplit[j].trim(), queryCriteria, false, condition, "request");//No I18N
                        }
                        queryCriteria = SDRuleFilterUtil.getRuleCriteria("58," + valSplit[j].trim(), queryCriteria, false, condition, "request");//No I18N
                    }
                } else {
                    queryCriteria = SDRuleFilterUtil.getRuleCriteria(values, queryCriteria, isAnd, condition, "request");//No I18N
                }
            }
        }
        logger.log(Level.FINE, " queryCriteria : {0}", queryCriteria);//No I18N
        return queryCriteria;
    }

    /**
     * Reverses saveCommonRuleSelectQuery for one module: each linked query becomes one JSON array
     * of conditions, in the order the rows come back from commonDO. Queries whose criteria are
     * null are skipped.
     */
    public JSONArray getCommonRuleJSON(String module, DataObject commonDO, HttpServletRequest request) throws Exception {
        Iterator ruleRows = commonDO.getRows("CommonRule_SelectQuery", new Criteria(Column.getColumn("CommonRule_SelectQuery", "MODULENAME"), module, QueryConstants.EQUAL));//No I18N
        JSONArray ruleJsonArray = new JSONArray();
        while (ruleRows.hasNext()) {
            Row critRows = (Row) ruleRows.next();
            Long queryID = (Long) critRows.get("QUERYID");//No I18N
            SelectQuery sq = QueryUtil.getSelectQuery(queryID);
            Criteria queryCriteria = sq.getCriteria();
            if (queryCriteria != null) {
                JSONArray critJsonArray = new JSONArray();
                JSONArray critJsonArray2 = new JSONArray();
                // Flattens the tree first; the loop below then folds the per-value split made for
                // filter "1" back into single conditions.
                setCriteriaContents(queryCriteria, null, critJsonArray, request);
                String prevCondition = "";
                String prevFilter = "";
                int j = 0;
                for (int i = 0; i < critJsonArray.length(); i++) {
                    // A condition is merged into the last kept entry only when that entry has
                    // filter "1" and the same condition code, and this one is filter "1" joined by
                    // "or". For kept [filter 1, values [a]] followed by an "or" entry with values
                    // ["b"], the result is one entry with values a and b.
                    if ("1".equals(prevFilter) && prevCondition.equals(critJsonArray.getJSONObject(i).getString("condition")) && prevFilter.equals(critJsonArray.getJSONObject(i).getString("filter")) && "or".equals(critJsonArray.getJSONObject(i).getString("relation"))) {//No I18N
                        // Strips quotes and brackets from the text of the values list, so a
                        // one-element list ["b"] becomes b before it is appended.
                        String newVal = critJsonArray.getJSONObject(i).getString("values").replaceAll("\"", "").replaceAll("\\[", "").replaceAll("\\]", "");//No I18N
                        // j is at least 1 here, because the first entry always takes the else
                        // branch while prevFilter is still empty.
                        critJsonArray2.getJSONObject(j - 1).append("values", newVal);//No I18N
                    } else {
                        critJsonArray2.put(j, critJsonArray.getJSONObject(i));
                        j++;
                    }
                    // The previous values are read from the last kept entry, not from entry i, so
                    // a whole run of merged values keeps comparing against the entry at its head.
                    prevCondition = critJsonArray2.getJSONObject(critJsonArray2.length() - 1).getString("condition");//No I18N
                    prevFilter = critJsonArray2.getJSONObject(critJsonArray2.length() - 1).getString("filter");//No I18N
                }
                ruleJsonArray.put(critJsonArray2);
            }
        }
        return ruleJsonArray;
    }
    
    /**
     * In-order walk that appends one JSON object per leaf. A node's own operator, lowercased,
     * overrides the inherited one. The left subtree starts with null, so its first leaf defaults
     * to "and". The right subtree inherits this node's operator. For (A and B) or C, the leaves
     * come out as A "and", B "and", C "or".
     */
    private void setCriteriaContents(Criteria queryCriteria, String comp, JSONArray criteriaArray, HttpServletRequest request) throws Exception {
        Criteria right_criteria = queryCriteria.getRightCriteria();
        Criteria left_criteria = queryCriteria.getLeftCriteria();

        if (queryCriteria.getOperator() != null) {
            comp = queryCriteria.getOperator().toLowerCase().trim();
        }
        if (comp == null) {
            comp = "and";//No I18N
        }
        // Leaves on RequesterEMailIDs.EMAILID are dropped without output; a leaf whose left child
        // is null simply adds nothing here.
        if (left_criteria == null && right_criteria == null && !queryCriteria.getColumn().equals(Column.getColumn("RequesterEMailIDs", "EMAILID"))) {
            criteriaArray.put(getCriteriaJsonObject(queryCriteria, comp, request));
        } else {
            if (left_criteria != null) {
                setCriteriaContents(left_criteria, null, criteriaArray, request);
            }
        }
        if (right_criteria != null) {
            setCriteriaContents(right_criteria, comp, criteriaArray, request);
        }
    }

    /**
     * Produces {relation, filter, condition, values} for one leaf. The condition code is derived
     * from the comparator number and, for string values, the position of '*' wildcards, which are
     * stripped from the stored value.
     */
    private JSONObject getCriteriaJsonObject(Criteria crit, String comp, HttpServletRequest request) throws Exception {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("relation", comp);//No I18N
        String condVal = null;
        String finalVal = null;
        int compVal = crit.getComparator();
        Object obj = crit.getValue();
        String selcrit = getSelectValue(crit);
        jsonObj.put("filter", selcrit);//No I18N
        if (obj != null && obj instanceof String) {
            String value = (String) crit.getValue();
            int firstPerInd = value.indexOf("*");//No I18N
            int lastPerInd = value.lastIndexOf("*");//No I18N
            int valLength = value.length();
            // For comparator 2 the wildcard position picks the code. "abc*" gives "5" and abc,
            // "*abc" gives "6" and abc, and "*abc*" gives "1" with the text between the first and
            // last '*'.
            if (compVal == 2) {
                if (firstPerInd == (valLength - 1) && firstPerInd == lastPerInd) {
                    condVal = "5";//No I18N
                    finalVal = value.substring(0, firstPerInd);
                } else if (firstPerInd == 0 && firstPerInd == lastPerInd) {
                    condVal = "6";//No I18N
                    finalVal = value.substring(1, valLength);
                } else {
                    condVal = "1";//No I18N
                    finalVal = value.substring((firstPerInd + 1), lastPerInd);
                }
            } else if (compVal == 3) {
                if (firstPerInd == (valLength - 1) && firstPerInd == lastPerInd) {
                    condVal = "5";//No I18N
                    finalVal = value.substring(0, firstPerInd);
                } else if (firstPerInd == 0 && firstPerInd == lastPerInd) {
                    condVal = "6";//No I18N
                    finalVal = value.substring(1, valLength);
                } else {
                    condVal = "2";//No I18N
                    finalVal = value.substring((firstPerInd + 1), lastPerInd);
                }
            } else if (compVal == 0) {
                condVal = "3";//No I18N
                finalVal = value;
            } else if (compVal == 1) {
                condVal = "4";//No I18N
                finalVal = value;
            }
        } else if (obj != null && obj.getClass().isArray()) {
            String vals = crit.toString();
            int startInd = vals.indexOf("(", 1);
            int endInd = vals.indexOf(")");
            vals = vals.substring(startInd + 1, endInd);
            String[] values = vals.split(",");
            for (int i = 0; i < values.length; i++) {
                String preVal = values[i];
                preVal = preVal.substring(preVal.indexOf("'") + 1, preVal.length() - 1);
                if (finalVal == null) {
                    finalVal = preVal;
                } else {
                    finalVal = finalVal + "," + preVal;
                }
            }

            // Only comparators 8 and 9 set a condition code for arrays; any other leaves it null.
            if (compVal == 8) {
                condVal = "3";//No I18N
            } else if (compVal == 9) {
                condVal = "4";//No I18N
            }
        } else if (obj == null) {
            crit.toString();
            finalVal = "notAssignedVAL";
            if (compVal == 0) {
                condVal = "3";//No I18N
            } else if (compVal == 1) {
                condVal = "4";//No I18N
            }
        } else {
            finalVal = obj.toString();
            if (compVal == 0) {
                condVal = "3";//No I18N
            } else if (compVal == 1) {
                condVal = "4";//No I18N
            }
        }
        jsonObj.put("condition", condVal);//No I18N
        // finalVal is split on commas into trimmed, non-empty tokens; these are the raw IDs or
        // texts used when no display names are found.
        ArrayList arrValue = makeArrayList(finalVal, ",");
        if (!("notAssignedVAL".equals(finalVal))) {
            getCriteriaDisplayValues(selcrit, arrValue, jsonObj);
        }
        // Display names, when found, replace the raw list; otherwise the raw tokens from
        // makeArrayList are kept.
        if (!jsonObj.has("values")) {//No I18N
            jsonObj.put("values", arrValue);//No I18N
        }
        logger.log(Level.INFO, " jsonObj :: {0}", jsonObj);//No I18N
        return jsonObj;
    }
    
    /**
     * Every stored rule query uses this same joined shape rooted at WorkOrder. Inner joins mean
     * only requests with matching WorkOrderStates, WorkOrderToDescription, SDUser, AaaUser and
     * AaaContactInfo rows can match. The left joins keep requests whose other related rows are
     * missing.
     */
    private SelectQueryImpl createSelectQuery() throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));
        String[] joinCol31 = {"WORKORDERID"};
        String[] joinCol32 = {"WORKORDERID"};
        Join join3 = new Join("WorkOrder", "WorkOrderStates", joinCol31, joinCol32, Join.INNER_JOIN);//No I18N
        sqi.addJoin(join3);

        String[] joinCol110 = {"WORKORDERID"};
        String[] joinCol120 = {"WORKORDERID"};
        Join join130 = new Join("WorkOrder", "WorkOrderToDescription", joinCol110, joinCol120, Join.INNER_JOIN);//No I18N
        sqi.addJoin(join130);

        String[] joinCol71 = {"WORKORDERID"};
        String[] joinCol72 = {"WORKORDERID"};
        Join join7 = new Join("WorkOrder", "WorkOrder_Fields", joinCol71, joinCol72, Join.LEFT_JOIN);//No I18N
        sqi.addJoin(join7);

        String[] joinCol11 = {"WORKORDERID"};
        String[] joinCol12 = {"WORKORDERID"};
        Join join1 = new Join("WorkOrder", "WorkOrder_Recipients", joinCol11, joinCol12, Join.LEFT_JOIN); //No I18N
        sqi.addJoin(join1);

        String[] joinCol21 = {"REQUESTERID"};
        String[] joinCol22 = {"USERID"};
        Join join2 = new Join("WorkOrder", "SDUser", joinCol21, joinCol22, Join.INNER_JOIN);//No I18N
        sqi.addJoin(join2);

        String[] joinCol41 = {"USERID"};
        String[] joinCol42 = {"USER_ID"};
        Join join4 = new Join("SDUser", "AaaUser", joinCol41, joinCol42, Join.INNER_JOIN);//No I18N
        sqi.addJoin(join4);

        String[] joinCol51 = {"USER_ID"};
        String[] joinCol52 = {"USER_ID"};
        Join join5 = new Join("AaaUser", "AaaUserContactInfo", joinCol51, joinCol52, Join.LEFT_JOIN);//No I18N
        sqi.addJoin(join5);

        String[] joinCol61 = {"CONTACTINFO_ID"};
        String[] joinCol62 = {"CONTACTINFO_ID"};
        Join join6 = new Join("AaaUserContactInfo", "AaaContactInfo", joinCol61, joinCol62, Join.INNER_JOIN);//No I18N
        sqi.addJoin(join6);

        String[] joinCol81 = {"DEPTID"};
        String[] joinCol82 = {"DEPTID"};
        Join join8 = new Join("WorkOrder", "DepartmentDefinition", joinCol81, joinCol82, Join.LEFT_JOIN);//No I18N
        sqi.addJoin(join8);

        String[] joinCol91 = {"WORKORDERID"};
        String[] joinCol92 = {"WORKORDERID"};
        Join join9 = new Join("WorkOrder", "WorkOrder_Queue", joinCol91, joinCol92, Join.LEFT_JOIN);//No I18N
        sqi.addJoin(join9);

        String[] joinCol101 = {"USERID"};
        String[] joinCol102 = {"USERID"};
        Join join10 = new Join("SDUser", "RequesterEMailIDs", joinCol101, joinCol102, Join.LEFT_JOIN);//No I18N
        sqi.addJoin(join10);

        // WorkOrderToDescription, WorkOrder_Fields and WorkOrder_Queue are joined but not
        // selected.
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "*"));//No I18N
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));//No I18N
        sqi.addSelectColumn(Column.getColumn("WorkOrder_Recipients", "*"));//No I18N
        sqi.addSelectColumn(Column.getColumn("SDUser", "*"));//No I18N
        sqi.addSelectColumn(Column.getColumn("AaaUser", "*"));//No I18N
        sqi.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));//No I18N
        sqi.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));//No I18N
        sqi.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));//No I18N
        sqi.addSelectColumn(Column.getColumn("RequesterEMailIDs", "*"));//No I18N
        
        return sqi;
    }

    /**
     * Maps a leaf's column name to the filter code by name alone, whatever table the column
     * belongs to; any other column gives null, and such a leaf gets no display lookup.
     */
    private String getSelectValue(Criteria crit) throws Exception {
        String name = ((crit.getColumn()).getColumnName());
        (crit.getColumn()).getTableAlias();
        String returnVal = null;
        if (name.equals("EMAILID") || name.equals("EMAILID")) {//No I18N
            returnVal = "1";//No I18N
        } else if (name.equals("REQUESTERID")) {//No I18N
            returnVal = "6";//No I18N
        } else if (name.equals("PRIORITYID")) {//No I18N
            returnVal = "9";//No I18N
        } else if (name.equals("LEVELID")) {//No I18N
            returnVal = "11";//No I18N
        } else if (name.equals("MODEID")) {//No I18N
            returnVal = "12";//No I18N
        } else if (name.equals("SITEID")) {
            returnVal = "54";//No I18N
        }

        return returnVal;
    }

    /**
     * Looks up display names only for filter codes 6, 9, 11, 12 and 54. Any other code, including
     * "1" and an unparsable code (left at -1), keeps the raw values unchanged.
     */
    private void getCriteriaDisplayValues(String selcrit, ArrayList arrValue, JSONObject critValueJson) throws Exception {
        JSONArray valueJson = new JSONArray();
        String nameStr = null;
        if (selcrit != null && !"".equals(selcrit) && arrValue != null) {
            int criteria = -1;
            try {
                criteria = Integer.parseInt(selcrit);
            } catch (Exception e) {
                logger.log(Level.INFO, "parse error");//No I18N
                e.printStackTrace();
            }
            switch (criteria) {
                case 6:
                    valueJson = getCriteriaValues("AaaUser", null, "USER_ID", "FIRST_NAME", arrValue);//No I18N
                    break;
                case 9:
                    valueJson = getCriteriaValues("PriorityDefinition", null, "PRIORITYID", "PRIORITYNAME", arrValue);//No I18N
                    break;
                case 11:
                    valueJson = getCriteriaValues("LevelDefinition", null, "LEVELID", "LEVELNAME", arrValue);//No I18N
                    break;
                case 12:
                    valueJson = getCriteriaValues("ModeDefinition", null, "MODEID", "MODENAME", arrValue);//No I18N
                    break;
                case 54:
                    valueJson = getCriteriaValues("SDOrganization", null, "ORG_ID", "NAME", arrValue);//No I18N
                    break;
                default:
                    break;
            }
        }
        // An empty lookup result, for example when no ID matched a row, leaves the existing values
        // untouched.
        if (valueJson.length() > 0) {
            critValueJson.put("values", valueJson);//No I18N
        }
        logger.log(Level.FINE, " values : {0}", valueJson);//No I18N
    }

    /**
     * Fetches the rows whose colName matches any value in valueList and returns [{value, id}] in
     * the order the rows come back. IDs with no row are absent from the result, so once at least
     * one matches, unmatched IDs disappear from the displayed values.
     */
    private JSONArray getCriteriaValues(String tableName, Criteria criteria, String colName, String valName, ArrayList valueList) throws Exception {
        criteria = getCriteriaForValues(tableName, criteria, colName, valueList);
        if (tableName != null && colName != null) {
            JSONArray valueArray = new JSONArray();
            DataObject dobj = DataAccessUtil.getInstance().get(tableName, criteria);
            Iterator it = dobj.getRows(tableName);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                JSONObject valueJson = new JSONObject();
                ServiceDeskUtil.getInstance();
                // Under the MSP license a site name is shown as "name, account", where the account
                // is resolved from the site ID in colName.
                if (ServiceDeskUtil.isMSPLicense() && tableName.equals("SDOrganization")) { //No I18N
                valueJson.put("value", row.get(valName).toString() + ", "+ accountUtil.getAccountName(accountUtil.getAccountForSite(Long.valueOf(row.get(colName).toString())))); //No I18N
                } else {
                valueJson.put("value", row.get(valName).toString());//No I18N
                }
                valueJson.put("id", row.get(colName).toString());//No I18N
              
                valueArray.put(valueJson);
            }
            logger.log(Level.FINE, "Criteria values : {0}", valueArray);//No I18N
            return valueArray;
        } else {
            logger.log(Level.INFO, "TABLENAME or COLUMNNAME is null.");//No I18N
            ServiceDeskException sde = new ServiceDeskException("TABLENAME & COLUMNNAME should not be null.");//No I18N
            sde.setErrorCode(18008);
            throw sde;
        }
    }

    /**
     * ORs one criterion per value on tableName.colName. Values reaching here come from
     * makeArrayList and are strings, so each uses EQUAL. The callers in this class pass a null
     * criteria, so nothing is ANDed on.
     */
    private Criteria getCriteriaForValues(String tableName, Criteria criteria, String colName, ArrayList valueList) throws Exception {
        if (tableName != null && colName != null && valueList != null) {
            Criteria netCriteria = null;
            Column col = Column.getColumn(tableName, colName);
            for (int p = 0; p < valueList.size(); p++) {
                Object eachVal = valueList.get(p);
                Criteria eachCriteria = new Criteria(col, eachVal, QueryConstants.EQUAL);
                // An Object[] element would become a single IN criterion over its entries instead
                // of an equality test.
                if (eachVal instanceof Object[]) {
                    eachCriteria = new Criteria(col, (Object[]) eachVal, QueryConstants.IN);
                }
                if (netCriteria == null) {
                    netCriteria = eachCriteria;
                } else {
                    netCriteria = netCriteria.or(eachCriteria);
                }
            }
            if (criteria != null) {
                netCriteria = netCriteria.and(criteria);
            }
            return netCriteria;
        }
        logger.log(Level.INFO, "TABLENAME or COLUMNNAME or VALUELIST is null.");//No I18N
        ServiceDeskException sde = new ServiceDeskException("TABLENAME, COLUMNNAME & VALUELIST SHOULD NOT BE null.");//No I18N
        sde.setErrorCode(18008);
        throw sde;
    }

    /**
     * Splits on any of the characters in tok, trims each token and drops blank ones, so " a, ,b"
     * gives [a, b].
     */
    private ArrayList makeArrayList(String values, String tok) throws Exception {
        ArrayList arrValue = new ArrayList();
        String eachToken = null;
        // StringTokenizer already skips empty tokens between adjacent separators, so ",,a" gives
        // only a.
        StringTokenizer stok = new StringTokenizer(values, tok);
        while (stok.hasMoreTokens()) {
            eachToken = stok.nextToken();
            if (eachToken != null) {
                eachToken = eachToken.trim();
                if (!eachToken.equals("")) {
                    arrValue.add(eachToken);
                }
            }
        }
        return arrValue;
    }
}
