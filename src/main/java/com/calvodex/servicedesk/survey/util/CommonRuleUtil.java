/*
 * Turns rule conditions given as JSON into stored select queries over work orders, and turns
 * stored queries back into the same JSON form. saveCommonRuleSelectQuery builds one criteria tree
 * per condition group through getRuleSelectQuery, attaches it to the query from createSelectQuery,
 * persists it, and links its query id to a module with a CommonRule_SelectQuery row.
 * getCommonRuleJSON reverses this. It loads each linked query, flattens its criteria tree with
 * setCriteriaContents, and turns each leaf into a JSON object with getCriteriaJsonObject. It then
 * resolves ids to display names through getCriteriaDisplayValues, getCriteriaValues and
 * getCriteriaForValues. The filter codes written back come from getSelectValue and must match the
 * codes that getRuleSelectQuery accepts.
 */
package com.calvodex.servicedesk.survey.util;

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
import com.adventnet.servicedesk.helpdesk.util.SDRuleFilterUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonRuleUtil {

    private static Logger logger = Logger.getLogger(CommonRuleUtil.class.getName());

    /**
     * Shared instance that getInstance creates on first use; it stays null until then.
     */
    private static CommonRuleUtil commonRuleUtil = null;

    /**
     * The method is synchronized, so concurrent first calls create only one instance. A class
     * registered under the given key with ServiceDeskUtil takes priority, and a plain instance is
     * created only when that lookup gives null.
     */
    public static synchronized CommonRuleUtil getInstance() throws Exception {
        if(commonRuleUtil == null){
            ServiceDeskUtil.getInstance();
            commonRuleUtil = (CommonRuleUtil) ServiceDeskUtil.getUtilClassInstance("COMMONRULE_UTIL", null);

            if(commonRuleUtil == null)
            {
                commonRuleUtil = new CommonRuleUtil();
            }
        }
        return commonRuleUtil;
    }

    /**
     * Each element of critValuesArray is one condition group, and each group becomes its own
     * stored query. Rows are only added to commonDO, which is returned as the same object, so
     * persisting the links is left to the caller.
     */
    public DataObject saveCommonRuleSelectQuery(JSONArray critValuesArray, String module, DataObject commonDO) throws Exception
    {
        for(int i=0;i<critValuesArray.length();i++)
        {
            Criteria queryCriteria= getRuleSelectQuery(critValuesArray.getJSONArray(i));

            // A group with no usable entries gives null criteria and is skipped, so the number of
            // linked rows can be smaller than the number of groups.
            if(queryCriteria!=null)
            {
                SelectQueryImpl sqi = createSelectQuery();
                sqi.setCriteria(queryCriteria);
                DataObject dataobject = ResourcesUtil.getInstance().constructDataObject();
                Row queryRow = QueryUtil.addSelectQueryIntoDO(sqi, dataobject);
                // The select query is persisted here, in its own data object, before the link row
                // is made; the QUERYID is read from its row only after this add call.
                ResourcesUtil.getInstance().add(dataobject);
                Long queryID = (Long) queryRow.get("QUERYID");
                // The link row ties the saved query to the module name, which getCommonRuleJSON
                // later filters on.
                Row rule_Sq_Row = new Row("CommonRule_SelectQuery");
                rule_Sq_Row.set("MODULENAME", module);
                rule_Sq_Row.set("QUERYID", queryID);
                commonDO.addRow(rule_Sq_Row);
            }
        }
        logger.log(Level.FINE, " commonDO : {0}", commonDO);

        return commonDO;
    }

    /**
     * Each entry carries a filter object with a value code, a condition code, a values field and,
     * for later entries, a relation. The entries are folded left to right into one criteria tree.
     * With no usable entry, the result is null.
     */
    private Criteria getRuleSelectQuery(JSONArray critValueArray) throws Exception
    {
        Criteria queryCriteria = null;

        // Only the first six entries of a group are read; any further entries are ignored.
        for(int i=0;i<critValueArray.length()&& i<6;i++)
        {
            JSONObject critJSON = critValueArray.getJSONObject(i);

            String values=critJSON.getJSONObject("filter").getString("value");

            if(values!=null)
            {

                // A values field that is a plain string is ignored and treated as an empty list.
                // Otherwise it must be an array, because getJSONArray throws for any other type.
                Object valObj=critJSON.get("values");

                JSONArray valueArray=new JSONArray();

                if(valObj!= null && !(valObj instanceof String))
                {
                    valueArray=critJSON.getJSONArray("values");
                }

                // The filter code is prefixed to a comma list of the values. String elements are
                // used as they are, and objects give their id. For filter "9" with ids 2 and 4,
                // values becomes "9,2,4". Elements of other types are dropped.
                for(int j=0;j<valueArray.length();j++)
                {
                    Object valueObj=valueArray.get(j);

                    if(valueObj.getClass()==String.class)
                    {
                        values=values+","+valueObj.toString();
                    }
                    else if(valueObj.getClass()==JSONObject.class)
                    {
                        values=values+","+valueArray.getJSONObject(j).getString("id");
                    }
                }

                String condition=critJSON.getString("condition");

                String compOperator = "and";
                Boolean isAnd = true;

                // The first entry always joins with "and". Later entries join with "or" only when
                // their own relation is exactly "or", and with "and" otherwise.
                if(i-1!=-1)
                {
                    JSONObject critJSONObj=(JSONObject)critValueArray.get(i);

                    if(critJSONObj.has("relation"))
                    {
                        compOperator = critJSONObj.getString("relation");
                    }

                    if(compOperator!=null && !"".equals(compOperator) && "or".equals(compOperator))
                    {
                        isAnd=false;
                    }
                }

                // For filter "1" each value is added twice, under filter 1 and under filter 58.
                // Only the first filter 1 pair uses the entry's relation, and every other addition
                // is or'ed. Example: "1,v1,v2" adds 1/v1 (with the relation), then 58/v1, 1/v2 and
                // 58/v2 (all with or).
                if("1".equals(critJSON.getJSONObject("filter").getString("value")))
                {
                    String[] valSplit = values.split(",");
                    // Index 0 of the split holds the filter code, so the values start at index 1.
                    for(int j=1;j<valSplit.length;j++)
                    {
                        // each value is matched on filter 1 and on filter 58
                        if(j==1)
                        {
                            queryCriteria = SDRuleFilterUtil.getRuleCriteria(1+","+valSplit[j].trim(), queryCriteria, isAnd, condition, "request");
                        }else
                        {
                            queryCriteria = SDRuleFilterUtil.getRuleCriteria(1+","+valSplit[j].trim(), queryCriteria, false, condition, "request");
                        }
                        queryCriteria = SDRuleFilterUtil.getRuleCriteria(58+","+valSplit[j].trim(), queryCriteria, false, condition, "request");
                    }
                }
                else if("7".equals(critJSON.getJSONObject("filter").getString("value")))
                {
                    // Department ids are parsed as longs from the values after the filter code, so
                    // a non-numeric value throws NumberFormatException. Example: "7,3,5" gives
                    // {3,5}.
                    String[] valSplit = values.split(",");
                    Long[] deptID = new Long[valSplit.length-1];
                    for(int l=1;l<valSplit.length;l++)
                    {
                        deptID[l-1]=Long.parseLong(valSplit[l]);
                    }

                    Criteria locCrit = null;

                    // Only condition "3" (IN) and "4" (NOT_IN) make a department criterion. With
                    // any other condition the entry adds nothing to the tree.
                    if(condition.equals("3"))
                    {
                        locCrit = new Criteria(new Column("WorkOrder","DEPTID"), deptID, QueryConstants.IN);
                    }
                    if(condition.equals("4"))
                    {
                        locCrit = new Criteria(new Column("WorkOrder","DEPTID"), deptID, QueryConstants.NOT_IN);
                    }
                    if(locCrit != null)
                    {
                        if(queryCriteria != null)
                        {
                            if(isAnd) {
                                queryCriteria = queryCriteria.and(locCrit);
                            }
                            else
                            {
                                queryCriteria = queryCriteria.or(locCrit);
                            }
                        }
                        else
                        {
                            queryCriteria = locCrit;
                        }
                    }

                }else
                {
                    // Every other filter hands the whole "code,value,…" string to
                    // SDRuleFilterUtil, together with the running criteria and the join choice.
                    queryCriteria = SDRuleFilterUtil.getRuleCriteria(values, queryCriteria, isAnd, condition, "request");
                }
            }
        }

        logger.log(Level.FINE, " queryCriteria : {0}", queryCriteria);
        return queryCriteria;
    }

    /**
     * Returns one JSON array per stored query linked to the module, in the order the rows are
     * iterated. Queries without criteria are skipped.
     */
    public JSONArray getCommonRuleJSON(String module, DataObject commonDO) throws Exception
    {
        Iterator ruleRows = commonDO.getRows("CommonRule_SelectQuery" , new Criteria(Column.getColumn("CommonRule_SelectQuery","MODULENAME"),module,QueryConstants.EQUAL));

        JSONArray ruleJsonArray = new JSONArray();
        while(ruleRows.hasNext())
        {
            Row critRows = (Row)ruleRows.next();
            Long queryID = (Long) critRows.get("QUERYID");
            SelectQuery sq =  QueryUtil.getSelectQuery(queryID);

            Criteria queryCriteria = sq.getCriteria();

            if(queryCriteria != null)
            {
                JSONArray critJsonArray = new JSONArray();

                //this criteria json array is made original by removing or operator in multiple values in selected (value of condition/multiple values in criteria iteration)
                JSONArray critJsonArray2 = new JSONArray();

                // Fills critJsonArray with one object per leaf, in left-to-right order.
                setCriteriaContents(queryCriteria, null,  critJsonArray);

                String prevCondition="";
                String prevFilter="";
                int j=0;

                // Consecutive filter "1" entries that share the same condition and are joined by
                // "or" are folded into the values of the last kept entry. This undoes the
                // per-value split made when saving. The first entry always lands in the else
                // branch, because prevFilter starts empty, so j-1 is never negative.
                for(int i=0;i<critJsonArray.length();i++)
                {
                    if( "1".equals(prevFilter) && prevCondition.equals(critJsonArray.getJSONObject(i).getString("condition")) && prevFilter.equals(critJsonArray.getJSONObject(i).getString("filter")) && "or".equals(critJsonArray.getJSONObject(i).getString("relation")) )
                    {
                        String newVal = critJsonArray.getJSONObject(i).getString("values");
                        // The folded entry's values are read as text, and quotes and square
                        // brackets are removed. Example: ["v2"] becomes v2, which is then appended
                        // to the kept entry's values.
                        newVal =newVal.replaceAll("\"","").replaceAll("\\[", "").replaceAll("\\]", "");
                        critJsonArray2.getJSONObject(j-1).append("values",newVal);
                    }
                    else
                    {
                        critJsonArray2.put(j, critJsonArray.getJSONObject(i));
                        j++;
                    }
                    // The comparison keys always come from the last kept entry, not from the entry
                    // just read, so a run of folded entries is compared with its head.
                    prevCondition=critJsonArray2.getJSONObject(critJsonArray2.length()-1).getString("condition");
                    prevFilter=critJsonArray2.getJSONObject(critJsonArray2.length()-1).getString("filter");
                }

                ruleJsonArray.put(critJsonArray2);
            }
        }

        return ruleJsonArray;
    }


    /**
     * Walks the criteria tree depth first, left before right. comp is the relation a leaf gets: a
     * node's own operator replaces it, left subtrees start again from null (and so "and"), and
     * right subtrees inherit the node's operator. The leftmost leaf therefore gets "and", and each
     * later leaf gets the operator that joins it.
     */
    private void setCriteriaContents(Criteria queryCriteria, String comp, JSONArray criteriaArray) throws Exception
    {
        Criteria right_criteria = queryCriteria.getRightCriteria();
        Criteria left_criteria = queryCriteria.getLeftCriteria();
        if(queryCriteria.getOperator()!=null){
            comp = queryCriteria.getOperator().toLowerCase().trim();
        }
        if(comp==null)
        {
            comp = "and";
        }
        // Leaves on RequesterEMailIDs.EMAILID are not written out. They fall into the else branch
        // and, having no children, add nothing.
        if(left_criteria==null && right_criteria==null  && !queryCriteria.getColumn().equals(Column.getColumn("RequesterEMailIDs", "EMAILID")))
        {
            criteriaArray.put(getCriteriaJsonObject(queryCriteria, comp));

        }
        else
        {
            if(left_criteria!=null)
            {
                setCriteriaContents(left_criteria, null,  criteriaArray);
            }
        }
        if(right_criteria!=null)
        {
            setCriteriaContents(right_criteria, comp,  criteriaArray);
        }
    }


    /**
     * Builds one object with relation, filter, condition and values from a leaf criterion. The
     * condition code comes from the comparator and from where "*" sits in a string value.
     */
    private JSONObject getCriteriaJsonObject(Criteria crit, String comp) throws Exception
    {

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("relation",comp);

        String condVal = null;
        String finalVal = null;
        int compVal = crit.getComparator();
        Object obj = crit.getValue();
        String selcrit = this.getSelectValue(crit);
        jsonObj.put("filter", selcrit);
        if(obj != null && obj instanceof String)
        {
            String value = (String) crit.getValue();
            int firstPerInd = value.indexOf("*");
            int lastPerInd = value.lastIndexOf("*");
            int valLength = value.length();
            // For comparator 2, "abc*" gives condition "5" with "abc", "*abc" gives "6" with
            // "abc", and "*abc*" gives "1" with the text between the first and the last "*".
            if(compVal == 2)
            {
                if(firstPerInd == valLength-1 && firstPerInd == lastPerInd)
                {
                    condVal = "5";
                    finalVal = value.substring(0,firstPerInd);
                }
                else if(firstPerInd == 0 && firstPerInd == lastPerInd)
                    {
                        condVal = "6";
                        finalVal = value.substring(1,valLength);
                    }
                    else
                    {
                        condVal = "1";
                        finalVal = value.substring(firstPerInd+1,lastPerInd);
                    }
            }
            else if(compVal == 3)
            {
                // The same "*" positions as for comparator 2, but the fallback condition here is
                // "2" instead of "1".
                if(firstPerInd == valLength-1 && firstPerInd == lastPerInd)
                {
                    condVal = "5";
                    finalVal = value.substring(0,firstPerInd);

                }
                else if(firstPerInd == 0 && firstPerInd == lastPerInd)
                    {
                        condVal = "6";
                        finalVal = value.substring(1,valLength);
                    }
                    else
                    {
                        condVal = "2";
                        finalVal = value.substring(firstPerInd+1,lastPerInd);
                    }
            }
            else if(compVal == 0)
                {
                    // Comparators 0 and 1 keep the value unchanged, as condition "3" or "4".
                    condVal = "3";
                    finalVal = value;
                }
                else if(compVal == 1)
                    {
                        condVal = "4";
                        finalVal = value;
                    }
        }
        else if(obj != null && obj.getClass().isArray())
        {
            // values are read back from the criteria's string form
            String vals = crit.toString();
            // Array values are read by parsing the criterion's text. The part between the first
            // "(" after position 0 and the first ")" is split on commas. Each piece is cut after
            // its first quote and loses its last character, so " '5'" becomes 5. The pieces are
            // then joined with commas.
            int startInd = vals.indexOf("(",1);
            int endInd = vals.indexOf(")");
            vals = vals.substring(startInd+1,endInd);
            String[] values = vals.split(",");
            for(int i=0; i<values.length; i++)
            {
                String preVal = values[i];
                preVal = preVal.substring(preVal.indexOf("'")+1, preVal.length()-1);
                if(finalVal == null)
                {
                    finalVal = preVal;
                }
                else
                {
                    finalVal = finalVal + "," + preVal;
                }
            }
            // Comparator 8 on an array maps to condition "3" and comparator 9 to "4", the same
            // codes that getRuleSelectQuery turns into IN and NOT_IN.
            if(compVal == 8)
            {
                condVal = "3";
            }
            else if(compVal == 9)
            {
                condVal = "4";
            }
        }
        else if(obj == null)
            {
                crit.toString();
                // A null value is written as the marker "notAssignedVAL". This marker also causes
                // the display-name lookup below to be skipped.
                finalVal = "notAssignedVAL";
                if(compVal == 0)
                {
                    condVal = "3";
                }
                else if(compVal == 1)
                    {
                        condVal = "4";
                    }
            }
        jsonObj.put("condition", condVal);
        // Splits the collected values on commas, trims them and drops empty pieces. "3,5" gives
        // [3,5].
        ArrayList arrValue = makeArrayList(finalVal, ",");

        if(!"notAssignedVAL".equals(finalVal))
        {
            getCriteriaDisplayValues(selcrit, arrValue, jsonObj);
        }
        // When no display names were found, the raw ids, or the marker, become the values.
        if(!jsonObj.has("values")) {
            jsonObj.put("values", arrValue);
        }
        logger.log(Level.INFO, " jsonObj :: {0}", jsonObj);

        return jsonObj;
    }


    /**
     * Builds the base work-order query on which stored rule criteria are set. Inner joins keep
     * only work orders with matching rows in WorkOrderStates, WorkOrderToDescription, SDUser,
     * AaaUser and AaaContactInfo. Left joins keep work orders even when the joined row is missing.
     */
    public SelectQueryImpl createSelectQuery() throws Exception
    {
        SelectQueryImpl sqi =new SelectQueryImpl(Table.getTable("WorkOrder"));

        String[] joinCol31 = {"WORKORDERID"};
        String[] joinCol32 = {"WORKORDERID"};
        Join join3 = new Join("WorkOrder", "WorkOrderStates", joinCol31, joinCol32, Join.INNER_JOIN);
        sqi.addJoin(join3);

        String[] joinCol110 = {"WORKORDERID"};
        String[] joinCol120 = {"WORKORDERID"};
        Join join130 = new Join("WorkOrder", "WorkOrderToDescription", joinCol110, joinCol120, Join.INNER_JOIN);
        sqi.addJoin(join130);

        String[] joinCol71 = {"WORKORDERID"};
        String[] joinCol72 = {"WORKORDERID"};
        Join join7 = new Join("WorkOrder", "WorkOrder_Fields", joinCol71, joinCol72, Join.LEFT_JOIN);
        sqi.addJoin(join7);

        String[] joinCol11 = {"WORKORDERID"};
        String[] joinCol12 = {"WORKORDERID"};
        Join join1 = new Join("WorkOrder", "WorkOrder_Recipients", joinCol11, joinCol12, Join.LEFT_JOIN);
        sqi.addJoin(join1);


        String[] joinCol21 = {"REQUESTERID"};
        String[] joinCol22 = {"USERID"};
        // The requester is joined by WorkOrder.REQUESTERID = SDUser.USERID. The AaaUser, contact
        // and email joins below all hang off this SDUser row.
        Join join2 = new Join("WorkOrder", "SDUser", joinCol21, joinCol22, Join.INNER_JOIN);
        sqi.addJoin(join2);



        String[] joinCol41 = {"USERID"};
        String[] joinCol42 = {"USER_ID"};
        Join join4 = new Join("SDUser", "AaaUser", joinCol41, joinCol42, Join.INNER_JOIN);
        sqi.addJoin(join4);

        String[] joinCol51 = {"USER_ID"};
        String[] joinCol52 = {"USER_ID"};
        Join join5 = new Join("AaaUser", "AaaUserContactInfo", joinCol51, joinCol52, Join.LEFT_JOIN);
        sqi.addJoin(join5);

        String[] joinCol61 = {"CONTACTINFO_ID"};
        String[] joinCol62 = {"CONTACTINFO_ID"};
        // This inner join follows a left join. A user without an AaaUserContactInfo row therefore
        // also has no AaaContactInfo match and is dropped.
        Join join6 = new Join("AaaUserContactInfo", "AaaContactInfo", joinCol61, joinCol62, Join.INNER_JOIN);
        sqi.addJoin(join6);

        String[] joinCol91 = {"WORKORDERID"};
        String[] joinCol92 = {"WORKORDERID"};
        Join join9 = new Join("WorkOrder", "WorkOrder_Queue", joinCol91, joinCol92, Join.LEFT_JOIN);
        sqi.addJoin(join9);

        String[] joinCol101 = {"USERID"};
        String[] joinCol102 = {"USERID"};
        Join join10 = new Join("SDUser", "RequesterEMailIDs", joinCol101, joinCol102, Join.LEFT_JOIN);
        sqi.addJoin(join10);


        // WorkOrderToDescription, WorkOrder_Fields and WorkOrder_Queue are joined but add no
        // select columns.
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder_Recipients", "*"));
        sqi.addSelectColumn(Column.getColumn("SDUser", "*"));
        sqi.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sqi.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        sqi.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        sqi.addSelectColumn(Column.getColumn("RequesterEMailIDs", "*"));
        return sqi;
    }

    //Method is used to get SelectValue like DeptId, PriorityId
    public String getSelectValue(Criteria crit) throws Exception
    {
        // Maps the criterion's column name, without regard to table, to a filter code. A column
        // not listed here gives null, and getCriteriaDisplayValues then looks nothing up for it.
        String name = crit.getColumn().getColumnName();
        crit.getColumn().getTableAlias();
        String returnVal = null;
        if(name.equals("EMAILID") || name.equals("EMAILID"))
        {
            returnVal = "1";
        }
        else if(name.equals("REQUESTERID"))
        {
            returnVal = "6";
        }
        else if(name.equals("PRIORITYID"))
        {
            returnVal = "9";
        }
        else if(name.equals("LEVELID"))
        {
            returnVal = "11";
        }
        else if(name.equals("MODEID"))
        {
            returnVal = "12";
        }else if(name.equals("SITEID"))
        {
            returnVal = "54";
        }
        else if(name.equals("DEPTID"))
        {
            returnVal = "7";
        }
        else if(name.equals("ISVIPUSER"))
        {
            returnVal = "57";
        }

        return returnVal;
    }

    /**
     * Puts id/text pairs under "values" only when the lookup finds at least one row. Otherwise the
     * caller's raw values stay in force.
     */
    private void getCriteriaDisplayValues(String selcrit, ArrayList arrValue, JSONObject critValueJson) throws Exception
    {
        JSONArray valueJson=new JSONArray();


        String nameStr = null;
        if(selcrit != null && !"".equals(selcrit) && arrValue != null)
        {
            // A code that is not a number is logged and left at -1, which falls to the default
            // branch and looks nothing up.
            int criteria = -1;
            try
            {
                criteria = Integer.parseInt(selcrit);
            }
            catch(Exception e)
            {
                logger.log(Level.INFO, "parse error");
                e.printStackTrace();
            }
            // Each filter code names a definition table, its id column and its name column. For
            // example, code 9 reads PRIORITYNAME from PriorityDefinition for the listed PRIORITYID
            // values.
            switch(criteria)
            {
                case 32:
                case 54:
                    valueJson = getCriteriaValues("SDOrganization", null, "ORG_ID", "NAME", arrValue);
                    break;

                case 7:
                    valueJson =getCriteriaValues("DepartmentDefinition", null, "DEPTID", "DEPTNAME", arrValue);
                    break;

                case 9:
                    valueJson =getCriteriaValues("PriorityDefinition", null, "PRIORITYID", "PRIORITYNAME", arrValue);
                    break;

                case 11:
                    valueJson =getCriteriaValues("LevelDefinition", null, "LEVELID", "LEVELNAME", arrValue);
                    break;

                case 12:
                    valueJson =getCriteriaValues("ModeDefinition", null, "MODEID", "MODENAME", arrValue);
                    break;

                case 6:
                    valueJson =getCriteriaValues("AaaUser", null, "USER_ID", "FIRST_NAME", arrValue);
                    break;

                case 57:
                    // Code 57 always produces one entry. Its id is the first value, and its text
                    // is the localized "yes" label for the default locale.
                    String val = (String) arrValue.get(0);
                    logger.log(Level.INFO, " first value is ::s : {0}",val);
                    JSONObject vipJSON=new JSONObject();
                    vipJSON.put("id",val);
                    vipJSON.put("text", new SDResourceBundle(Locale.getDefault()).getString("sdp.admin.settings.yes"));

                    valueJson.put(vipJSON);
                    break;
                default:
                    break;
            }
        }
        if(valueJson.length()>0)
        {
            critValueJson.put("values", valueJson);
        }

        logger.log(Level.FINE, " values : {0}",valueJson);
    }


    /**
     * Fetches the rows whose id column equals any of the given values. Each row becomes an object
     * with "text" from valName and "id" from colName.
     */
    private JSONArray getCriteriaValues(String tableName, Criteria criteria, String colName, String valName, ArrayList valueList) throws Exception
    {
        criteria = getCriteriaForValues(tableName, criteria, colName, valueList);
        if(tableName != null && colName != null )
        {
            JSONArray valueArray = new JSONArray();
            // The rows come back in the order the data access call returns them, not in the order
            // of valueList.
            Iterator it = DataAccessUtil.getInstance().get(tableName, criteria).getRows(tableName);
            while(it.hasNext())
            {
                Row row = (Row)it.next();
                JSONObject valueJson=new JSONObject();
                valueJson.put("text", row.get(valName).toString());
                valueJson.put("id", row.get(colName).toString());
                valueArray.put(valueJson);
            }
            logger.log(Level.FINE, "Criteria values : {0}", valueArray);
            return valueArray;
        }
        else
        {
            logger.log(Level.INFO, "TABLENAME or COLUMNNAME is null.");
            ServiceDeskException sde = new ServiceDeskException("TABLENAME & COLUMNNAME should not be null.");
            sde.setErrorCode(18008);
            throw sde;
        }


    }
    /**
     * Or's one criterion per value and then and's the optional extra criteria. An Object[] element
     * becomes an IN test and any other element an equality test. An empty list yields null.
     */
    private Criteria getCriteriaForValues(String  tableName, Criteria criteria, String colName, ArrayList valueList) throws Exception
    {
        if(tableName != null && colName != null && valueList != null)
        {
            Criteria netCriteria = null;
            Column col = Column.getColumn(tableName, colName);
            for( int p=0; p < valueList.size(); p++ )
            {
                Object eachVal = valueList.get(p);
                Criteria eachCriteria = new Criteria(col, eachVal, QueryConstants.EQUAL);
                if(eachVal instanceof Object[])
                {
                    eachCriteria = new Criteria(col, (Object[])eachVal, QueryConstants.IN);
                }
                if(netCriteria == null)
                {
                    netCriteria = eachCriteria;
                }
                else
                {
                    netCriteria = netCriteria.or(eachCriteria);
                }
            }

            // The extra criteria narrow the whole OR group, not only its last term.
            if(criteria != null)
            {
                netCriteria = netCriteria.and(criteria);
            }
            return netCriteria;
        }
        else
        {
            logger.log(Level.INFO, "TABLENAME or COLUMNNAME or VALUELIST is null.");
            ServiceDeskException sde = new ServiceDeskException("TABLENAME, COLUMNNAME & VALUELIST SHOULD NOT BE null.");
            sde.setErrorCode(18008);
            throw sde;
        }
    }
    private ArrayList makeArrayList(String values, String tok) throws Exception
    {
        ArrayList arrValue = new ArrayList();
        String eachToken = null;
        // Only the given delimiter splits tokens, so spaces inside a token stay until the trim
        // below.
        StringTokenizer stok = new StringTokenizer(values, tok);
        while(stok.hasMoreTokens())
        {
            eachToken = stok.nextToken();
            if(eachToken != null)
            {
                eachToken = eachToken.trim();
                if(!eachToken.equals(""))
                {
                    arrValue.add(eachToken);
                }
            }
        }
        return arrValue;
    }
}
