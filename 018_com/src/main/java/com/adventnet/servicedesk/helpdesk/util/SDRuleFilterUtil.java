/*
 * Turns one stored rule condition into a query Criteria and merges it into a running Criteria.
 * getRuleCriteria splits the condition string into a property code and values, then maps the code
 * to a Column and a value type. The request module uses a fixed table, and other modules use their
 * own ActionExecutionUtil implementation. Text columns go through getFilterCriteria, which adds
 * '*' wildcards with getModifiedValue and picks a comparator with getComparator. The result is
 * AND-ed or OR-ed onto the incoming criteria, so a caller folds conditions by passing back the
 * previous result.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;

import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDRuleFilterUtil {
    private static Logger logger;
    private static SDRuleFilterUtil filterUtil;
    /**
     * Named codes 1 to 6 match the condVal values that getFilterCriteria and getModifiedValue
     * branch on; for example, BEGINS_WITH is 5, and code 5 appends '*'.
     */
    private static final long CONTAINS = 1;
    private static final long DOES_NOT_CONTAIN = 2;
    private static final long IS = 3;
    private static final long IS_NOT = 4;
    private static final long BEGINS_WITH = 5;
    private static final long ENDS_WITH = 6;
    /**
     * Splits the rule string at commas; set in the static block.
     */
    private static StringUtil strUtil;
    
    /**
     * str has the form "code,value,value...". The method returns the incoming criteria unchanged
     * when nothing is built; otherwise it joins the new condition with AND when isAnd is true,
     * else with OR. condVal picks the kind of match and module picks the column mapping. Example:
     * "9,1,2" with module "request" and condVal "1" gives PRIORITYID compared with comparator 8
     * against ["1","2"].
     */
    public static Criteria getRuleCriteria(String str, Criteria criteria, boolean isAnd, String condVal, String module) throws Exception {
        SDRuleFilterUtil.logger.log(Level.FINE, " inside getRuleCriteria ");
        SDRuleFilterUtil.logger.log(Level.FINE, " str {0}", str);
        SDRuleFilterUtil.logger.log(Level.FINE, " criteria {0}", criteria);
        SDRuleFilterUtil.logger.log(Level.FINE, " isAnd {0}", isAnd);
        SDRuleFilterUtil.logger.log(Level.FINE, " condVal {0}", condVal);
        Vector vec = new Vector();
        int prop = -1;
        Criteria locCriteria = null;
        Criteria addCriteria = null;
        Column column = null;
        // The literal text "null" counts as a missing string, so nothing is added.
        if (str != null && !str.equals("") && !str.equals("null")) {
            SDRuleFilterUtil.logger.log(Level.FINE, " inside if ");
            vec = SDRuleFilterUtil.strUtil.makeVector(str, ",");
            SDRuleFilterUtil.logger.log(Level.FINE, " vec {0}", vec);
            // With a single token there is no code to take, so prop stays -1 and the check below
            // skips the condition.
            if (vec.size() > 1) {
                try {
                    // A first token that is not a decimal int, such as "UDF_CHAR1" or an
                    // overflowing number, sets prop 0 and stays in vec and str. The default case
                    // then reads it as a column name: "UDF_CHAR1,abc" gives
                    // WorkOrder_Fields.UDF_CHAR1 matched as text against "abc".
                    prop = new Integer((String) vec.get(0));
                    vec.remove(0);
                    // str is cut to match vec, so later splits of str see only the values.
                    str = str.substring(str.indexOf(",") + 1);
                }
                catch (Exception ex) {
                    prop = 0;
                }
            }
            if (prop >= 0 && vec.size() > 0) {
                String type = "long";
                String col = null;
                // module must not be null, since equalsIgnoreCase is called on it.
                if (module.equalsIgnoreCase("request")) {
                    switch (prop) {
                        case 1: {
                            column = Column.getColumn("AaaContactInfo", "EMAILID");
                            type = "str";
                            break;
                        }
                        case 2: {
                            column = Column.getColumn("WorkOrder_Recipients", "RECIPIENT_EMAIL");
                            type = "str";
                            // Codes 2 and 3 share the recipient column and differ only by this
                            // TO_CC_BCC filter, which getFilterCriteria AND-s onto the text match.
                            addCriteria = new Criteria(Column.getColumn("WorkOrder_Recipients", "TO_CC_BCC"), "TO", 0);
                            break;
                        }
                        case 3: {
                            column = Column.getColumn("WorkOrder_Recipients", "RECIPIENT_EMAIL");
                            type = "str";
                            addCriteria = new Criteria(Column.getColumn("WorkOrder_Recipients", "TO_CC_BCC"), "CC", 0);
                            break;
                        }
                        case 4: {
                            column = Column.getColumn("WorkOrder", "TITLE");
                            type = "str";
                            break;
                        }
                        case 5: {
                            column = Column.getColumn("WorkOrderToDescription", "FULLDESCRIPTION");
                            type = "str";
                            break;
                        }
                        case 6: {
                            column = Column.getColumn("WorkOrder", "REQUESTERID");
                            break;
                        }
                        case 7: {
                            column = Column.getColumn("DepartmentDefinition", "DEPTNAME");
                            type = "str";
                            break;
                        }
                        case 8: {
                            column = Column.getColumn("WorkOrderToCI", "CIID");
                            break;
                        }
                        case 9: {
                            column = Column.getColumn("WorkOrderStates", "PRIORITYID");
                            type = "int";
                            break;
                        }
                        case 10: {
                            column = Column.getColumn("WorkOrderStates", "CATEGORYID");
                            type = "int";
                            break;
                        }
                        case 11: {
                            column = Column.getColumn("WorkOrderStates", "LEVELID");
                            type = "int";
                            break;
                        }
                        case 12: {
                            column = Column.getColumn("WorkOrder", "MODEID");
                            type = "int";
                            break;
                        }
                        case 13: {
                            column = Column.getColumn("WorkOrderStates", "STATUSID");
                            type = "int";
                            break;
                        }
                        case 14: {
                            column = Column.getColumn("WorkOrder_Queue", "QUEUEID");
                            type = "int";
                            break;
                        }
                        case 49: {
                            column = Column.getColumn("WorkOrderStates", "SUBCATEGORYID");
                            type = "int";
                            break;
                        }
                        case 50: {
                            column = Column.getColumn("WorkOrderStates", "ITEMID");
                            type = "int";
                            break;
                        }
                        case 51: {
                            column = Column.getColumn("WorkOrderStates", "URGENCYID");
                            type = "int";
                            break;
                        }
                        case 52: {
                            column = Column.getColumn("WorkOrderStates", "IMPACTID");
                            type = "int";
                            break;
                        }
                        case 53: {
                            column = Column.getColumn("WorkOrderStates", "REQUESTTYPEID");
                            type = "int";
                            break;
                        }
                        case 54: {
                            column = Column.getColumn("WorkOrder", "SITEID");
                            type = "int";
                            break;
                        }
                        case 55: {
                            column = Column.getColumn("WorkOrder", "SERVICEID");
                            type = "int";
                            break;
                        }
                        case 57: {
                            column = Column.getColumn("SDUser", "ISVIPUSER");
                            type = "Boolean";
                            break;
                        }
                        default: {
                            // Codes not listed read the next token as a WorkOrder_Fields column
                            // name and strip it from vec and str. Names starting with UDF_CHAR are
                            // matched as text, and others keep the long type. Example:
                            // "60,UDF_LONG1,5" gives column UDF_LONG1 with the value "5".
                            col = (String) vec.get(0);
                            vec.remove(0);
                            str = str.substring(str.indexOf(",") + 1);
                            if (col.startsWith("UDF_CHAR")) {
                                type = "str";
                            }
                            column = Column.getColumn("WorkOrder_Fields", col);
                            break;
                        }
                    }
                }
                else {
                    // Other modules return column and type from the code and the remaining values.
                    // A type other than long, int, str or Boolean builds nothing.
                    final ActionExecutionUtil actionUtil = ActionExecutionUtil.getInstance();
                    final HashMap result = actionUtil.getModuleImpl(module).getColumnInfo(prop, str);
                    column = (Column)result.get("column");
                    type = (String)result.get("type");
                }
                SDRuleFilterUtil.logger.log(Level.FINE, " type {0}", type);
                SDRuleFilterUtil.logger.log(Level.FINE, " prop {0}", new Integer(prop));
                SDRuleFilterUtil.logger.log(Level.FINE, " column {0}", column);
                SDRuleFilterUtil.logger.log(Level.FINE, " vec {0}", vec);
                // A null column, which the module lookup can return, adds nothing.
                if (column != null) {
                    Criteria propCriteria = null;
                    // A value of -3 stands for "no value". On its own it matches null; mixed with
                    // other values, ",-3" is removed and a null match is OR-ed onto the list
                    // match (for codes 2 and 4 a not-null match is AND-ed onto it). Codes 1, 3, 5
                    // and 6 use comparators 8 and 0, while codes 2 and 4 use
                    // 9 and 1. Any other condVal leaves propCriteria null, so the rule adds
                    // nothing.
                    if (type.equals("long")) {
                        if (condVal != null && (condVal.equals("1") || condVal.equals("3") || condVal.equals("5") || condVal.equals("6"))) {
                            if (str.equals("-3")) {
                                // Code 8 matches values on WorkOrderToCI.CIID, but its null checks
                                // use WorkOrder.CIID instead.
                                if (prop == 8) {
                                    propCriteria = new Criteria(Column.getColumn("WorkOrder", "CIID"), null, 0);
                                }
                                else {
                                    propCriteria = new Criteria(column, null, 0);
                                }
                            }
                            else if (str.contains("-3")) {
                                str = str.replace(",-3", "");
                                propCriteria = new Criteria(column, str.split(","), 8);
                                if (prop == 8) {
                                    propCriteria = propCriteria.or(new Criteria(Column.getColumn("WorkOrder", "CIID"), null, 0));
                                }
                                else {
                                    propCriteria = propCriteria.or(new Criteria(column, null, 0));
                                }
                            }
                            else {
                                propCriteria = new Criteria(column, str.split(","), 8);
                            }
                        }
                        else if (condVal != null && (condVal.equals("2") || condVal.equals("4"))) {
                            if (str.equals("-3")) {
                                if (prop == 8) {
                                    propCriteria = new Criteria(Column.getColumn("WorkOrder", "CIID"), null, 1);
                                }
                                else {
                                    propCriteria = new Criteria(column, null, 1);
                                }
                            }
                            else if (str.contains("-3")) {
                                str = str.replace(",-3", "");
                                propCriteria = new Criteria(column, str.split(","), 9);
                                if (prop == 8) {
                                    propCriteria = propCriteria.and(new Criteria(Column.getColumn("WorkOrder", "CIID"), null, 1));
                                }
                                else {
                                    propCriteria = propCriteria.and(new Criteria(column, null, 1));
                                }
                            }
                            else {
                                propCriteria = new Criteria(column, str.split(","), 9);
                            }
                        }
                    }
                    else if (type.equals("int")) {
                        if (condVal != null && (condVal.equals("1") || condVal.equals("3") || condVal.equals("5") || condVal.equals("6"))) {
                            if (str.equals("-3")) {
                                propCriteria = new Criteria(column, null, 0);
                            }
                            else if (str.contains("-3")) {
                                str = str.replace(",-3", "");
                                str = str.replace("-3,", "");
                                propCriteria = new Criteria(column, str.split(","), 8);
                                propCriteria = propCriteria.or(new Criteria(column, null, 0));
                            }
                            else {
                                propCriteria = new Criteria(column, str.split(","), 8);
                            }
                        }
                        else if (condVal != null && (condVal.equals("2") || condVal.equals("4"))) {
                            if (str.equals("-3")) {
                                propCriteria = new Criteria(column, null, 1);
                            }
                            else if (str.contains("-3")) {
                                str = str.replace(",-3", "");
                                propCriteria = new Criteria(column, str.split(","), 9);
                                propCriteria = propCriteria.and(new Criteria(column, null, 1));
                            }
                            else {
                                propCriteria = new Criteria(column, str.split(","), 9);
                            }
                        }
                    }
                    else if (type.equals("str")) {
                        // Text values go through getFilterCriteria, the only path that applies
                        // addCriteria.
                        propCriteria = getFilterCriteria(column, str, condVal, addCriteria);
                    }
                    else if (type.equals("Boolean")) {
                        // Booleans support only condVal 3 and 4; any other code leaves
                        // propCriteria null.
                        if (condVal != null && condVal.equals("3")) {
                            propCriteria = new Criteria(column, str.split(","), 8, false);
                        }
                        else if (condVal != null && condVal.equals("4")) {
                            propCriteria = new Criteria(column, str.split(","), 9, false);
                        }
                    }
                    SDRuleFilterUtil.logger.log(Level.FINE, "  CCCCCCCCCCCCCCCCCCCCCCCCCCCCC {0}", propCriteria);
                    SDRuleFilterUtil.logger.log(Level.FINE, "  locCriteria {0}", locCriteria);
                    // Only a built match replaces locCriteria, so an unsupported condVal leaves
                    // the incoming criteria as it was.
                    if (propCriteria != null) {
                        SDRuleFilterUtil.logger.log(Level.FINE, "  addCriteria {0}", addCriteria);
                        SDRuleFilterUtil.logger.log(Level.FINE, " criteria : {0}", propCriteria);
                        locCriteria = propCriteria;
                    }
                    SDRuleFilterUtil.logger.log(Level.FINE, " locCriteria {0}", locCriteria);
                }
            }
            if (locCriteria != null) {
                // When the caller passed no criteria, this condition becomes the whole criteria
                // whatever isAnd says.
                if (criteria != null) {
                    if (isAnd) {
                        criteria = criteria.and(locCriteria);
                    }
                    else {
                        criteria = criteria.or(locCriteria);
                    }
                }
                else {
                    criteria = locCriteria;
                }
            }
        }
        SDRuleFilterUtil.logger.log(Level.FINE, " criteria {0}", criteria);
        return criteria;
    }
    
    /**
     * A null or empty cond returns null, and a non-numeric cond throws NumberFormatException from
     * parseLong. Codes 3 and 4 build one list match over all values. Other codes build one pattern
     * match per value and OR them together (AND for code 2). Example: "abc,def" with "5" gives "abc*" OR "def*",
     * each with comparator 2. With addCriteria, each term is AND-ed with it: (v1 AND add) OR (v2
     * AND add).
     */
    public static Criteria getFilterCriteria(Column column, String val, String cond, Criteria addCriteria) {
        // Split before any -3 handling; only the per-value loop uses this array.
        final String[] critVal = val.split(",");
        Criteria crt = null;
        Criteria tempCrt = null;
        if (cond != null && !cond.equals("")) {
            final long conditionValue = Long.parseLong(cond);
            if (conditionValue == 3L) {
                // The -3 branches ignore addCriteria; only a plain list match is restricted by it.
                if (val.equals("-3")) {
                    crt = new Criteria(column, null, 0);
                }
                else if (val.contains("-3")) {
                    val = val.replace(",-3", "");
                    crt = new Criteria(column, val.split(","), 8, false);
                    crt = crt.or(new Criteria(column, null, 0));
                }
                else {
                    crt = new Criteria(column, val.split(","), 8, false);
                    if (addCriteria != null) {
                        crt = crt.and(addCriteria);
                    }
                }
            }
            else if (conditionValue == 4L) {
                if (val.equals("-3")) {
                    crt = new Criteria(column, null, 1);
                }
                else if (val.contains("-3")) {
                    val = val.replace(",-3", "");
                    crt = new Criteria(column, val.split(","), 9, false);
                    crt = crt.and(new Criteria(column, null, 1));
                }
                else {
                    crt = new Criteria(column, val.split(","), 9, false);
                    if (addCriteria != null) {
                        crt = crt.and(addCriteria);
                    }
                }
            }
            else {
                for (int i = 0; i < critVal.length; ++i) {
                    // Each pass derives the same comparator from conditionValue; only the wildcard
                    // value changes.
                    final String newValue = getModifiedValue(critVal[i], conditionValue);
                    final int comparator = getComparator(conditionValue);
                    tempCrt = new Criteria(column, newValue, comparator, false);
                    if (crt == null) {
                        crt = tempCrt;
                        if (addCriteria != null) {
                            crt = crt.and(addCriteria);
                        }
                    }
                    else if (conditionValue == 2L) {
                        crt = crt.and(tempCrt);
                    }
                    else if (addCriteria != null) {
                        crt = crt.or(tempCrt.and(addCriteria));
                    }
                    else {
                        crt = crt.or(tempCrt);
                    }
                }
            }
        }
        return crt;
    }
    
    /**
     * Codes 1 and 2 wrap the value in '*', code 5 appends one, and every other code prepends one.
     * Example: "abc" with 6 gives "*abc".
     */
    private static String getModifiedValue(final String value, final long conditionValue) {
        String modifiedValue = null;
        if (conditionValue == 1L || conditionValue == 2L) {
            modifiedValue = "*" + value + "*";
        }
        else if (conditionValue == 5L) {
            modifiedValue = value + "*";
        }
        else {
            modifiedValue = "*" + value;
        }
        return modifiedValue;
    }
    
    /**
     * Codes 1, 5 and 6 give comparator 2 and code 2 gives 3; any other code returns -1.
     */
    private static int getComparator(final long conditionValue) {
        int comparator = -1;
        if (conditionValue == 1L || conditionValue == 5L || conditionValue == 6L) {
            comparator = 2;
        }
        else if (conditionValue == 2L) {
            comparator = 3;
        }
        return comparator;
    }
    
    static {
        // Runs once at class load, so logger and strUtil are set before any static method uses
        // them.
        SDRuleFilterUtil.logger = Logger.getLogger(SDRuleFilterUtil.class.getName());
        SDRuleFilterUtil.filterUtil = null;
        SDRuleFilterUtil.strUtil = new StringUtil();
    }
}
