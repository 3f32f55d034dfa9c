package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.setup.form.BusinessRuleDefForm;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;

/**
 * Handles business rule definitions: resets the form values, walks the criteria tree
 * to collect rule conditions, and builds the select query used to read related records.
 */
public class BusinessRuleDefAction extends Action {
    
    private static Logger logger = Logger.getLogger(BusinessRuleDefAction.class.getName());
    
    /**
     * Per-column condition values collected by getCriteriaContents. They hold the marker "-3" for
     * missing or "None" values.
     */
    private Vector userVec = null;
    private Vector deptVec = null;
    private Vector ciVec = null;
    private Vector priorityVec = null;
    private Vector urgencyVec = null;
    private Vector impactVec = null;
    private Vector requestTypeVec = null;
    private Vector levelVec = null;
    private Vector categoryVec = null;
    private Vector subcategoryVec = null;
    private Vector itemcategoryVec = null;
    private Vector modeVec = null;
    private Vector statusVec = null;
    private Vector siteVec = null;
    private Vector serviceVec = null;
    private Vector queueVec = null;
    private Vector vipVec = null;
    private String emailValue = null;
    private String toValue = null;
    private String ccValue = null;
    private String titleValue = null;
    private String descValue = null;
    private Vector udfValue = null;
    private Vector udfName = null;
    private HashMap udfMap = new HashMap();
    private HashMap udfMap1 = new HashMap();
    private boolean logicalOper = false;
    /**
     * -1 means no leaf for that column has been seen yet. Otherwise the field holds that column's
     * comparator.
     */
    private int userOper = -1;
    private int siteOper = -1;
    private int deptOper = -1;
    private int wsOper = -1;
    private int priorityOper = -1;
    private int urgencyOper = -1;
    private int impactOper = -1;
    private int requestTypeOper = -1;
    private int levelOper = -1;
    private int categoryOper = -1;
    private int subcategoryOper = -1;
    private int itemcategoryOper = -1;
    private int modeOper = -1;
    private int emailOper = -1;
    private int toOper = -1;
    private int ccOper = -1;
    private int titleOper = -1;
    private int descOper = -1;
    private int serviceOper = -1;
    private int isVipOper = -1;
    private int queueOper = -1;
    private int statusOper = -1;
    private int udfVecOper = -1;
    
    Vector udfVec =new Vector();
    private String noneValue = "None";
    /**
     * Marker stored in place of null, "null" or "None" criteria values.
     */
    private String noneNumericEqStr = "-3";
    
    /**
     * Resets every field of the form before it is reused: rule header, email and SMS notification
     * settings, and all 20 condition rows and 20 action rows. Site id is reset to "-1" rather than
     * null. The request is only handed on to setNotificationLinks.
     */
    private void setFormValuesNull(BusinessRuleDefForm f,HttpServletRequest request)
    {
        f.setRuleID(null);
        f.setRuleName(null);
        f.setRuleType(null);
        f.setSiteId("-1");
        f.setDescription(null);
        f.setIsDeactive(null);
        f.setContinueToNextBR(null);
        f.setOverrideWOValues(null);
        //Notify by email
        f.setNotifyByEmail(null);
        f.setEmailToTechListIds(null);
        f.setEmailToTechListNames(null);
        f.setEmailSubj(null);
        f.setEmailDesc(null);
        //Notify by sms
        f.setNotifyBySMS(null);
        f.setSmsToTechListIds(null);
        f.setSmsToTechListNames(null);
        f.setSmsSubj(null);
        f.setSmsDesc(null);
        //Rule values
        f.setRowVal1(null);
        f.setRowVal2(null);
        f.setRowVal3(null);
        f.setRowVal4(null);
        f.setRowVal5(null);
        f.setRowVal6(null);
        f.setRowVal7(null);
        f.setRowVal8(null);
        f.setRowVal9(null);
        f.setRowVal10(null);
        f.setRowVal11(null);
        f.setRowVal12(null);
        f.setRowVal13(null);
        f.setRowVal14(null);
        f.setRowVal15(null);
        f.setRowVal16(null);
        f.setRowVal17(null);
        f.setRowVal18(null);
        f.setRowVal19(null);
        f.setRowVal20(null);
        
        f.setRowName1(null);
        f.setRowName2(null);
        f.setRowName3(null);
        f.setRowName4(null);
        f.setRowName5(null);
        f.setRowName6(null);
        f.setRowName7(null);
        f.setRowName8(null);
        f.setRowName9(null);
        f.setRowName10(null);
        f.setRowName11(null);
        f.setRowName12(null);
        f.setRowName13(null);
        f.setRowName14(null);
        f.setRowName15(null);
        f.setRowName16(null);
        f.setRowName17(null);
        f.setRowName18(null);
        f.setRowName19(null);
        f.setRowName20(null);
        //Rule Action values
        f.setRowActionVal1(null);
        f.setRowActionVal2(null);
        f.setRowActionVal3(null);
        f.setRowActionVal4(null);
        f.setRowActionVal5(null);
        f.setRowActionVal6(null);
        f.setRowActionVal7(null);
        f.setRowActionVal8(null);
        f.setRowActionVal9(null);
        f.setRowActionVal10(null);
        f.setRowActionVal11(null);
        f.setRowActionVal12(null);
        f.setRowActionVal13(null);
        f.setRowActionVal14(null);
        f.setRowActionVal15(null);
        f.setRowActionVal16(null);
        f.setRowActionVal17(null);
        f.setRowActionVal18(null);
        f.setRowActionVal19(null);
        f.setRowActionVal20(null);
        f.setRowActionName1(null);
        f.setRowActionName2(null);
        f.setRowActionName3(null);
        f.setRowActionName4(null);
        f.setRowActionName5(null);
        f.setRowActionName6(null);
        f.setRowActionName7(null);
        f.setRowActionName8(null);
        f.setRowActionName9(null);
        f.setRowActionName10(null);
        f.setRowActionName11(null);
        f.setRowActionName12(null);
        f.setRowActionName13(null);
        f.setRowActionName14(null);
        f.setRowActionName15(null);
        f.setRowActionName16(null);
        f.setRowActionName17(null);
        f.setRowActionName18(null);
        f.setRowActionName19(null);
        f.setRowActionName20(null);
        
        setNotificationLinks(request);
    }
    
    /**
     * Walks the criteria tree depth-first, left before right, and records each leaf condition into
     * the fields of this action. The vectors it adds to (userVec, deptVec, udfValue, udfName and
     * the rest) start as null, so they must be created before the walk or the first matching leaf
     * throws a NullPointerException.
     */
    private void getCriteriaContents(Criteria custom_view_criteria) throws Exception {
        Criteria right_criteria = custom_view_criteria.getRightCriteria();
        Criteria left_criteria = custom_view_criteria.getLeftCriteria();
        int comparator = -1;
        if ((left_criteria == null) && (right_criteria == null)) {
            String name = custom_view_criteria.getColumn().getColumnName();
            Object value = custom_view_criteria.getValue();
            logger.log(Level.FINE, "getCriteriaContents >> name :{0}  value : {1}", new Object[]{name, value});
            String tempValue = null;
            Object[] tempArray = null;
            // Array values are joined with commas for the text columns, e.g. {"a","b","c"} gives
            // "a,b,c".
            if (value instanceof Object[]) {
                tempArray = (Object[]) (Object[]) value;
                for (int i = 0; i < tempArray.length; i++) {
                    if (tempValue == null) {
                        tempValue = tempArray[i].toString();
                    } else {
                        tempValue = tempValue + "," + tempArray[i].toString();
                    }
                }
            } else if (value != null) {
                tempValue = value.toString();
            }
            // Missing or "None" values are stored as the numeric none marker
            if ((value == null) || ("null".equals(value)) || (this.noneValue.equals(value))) {
                value = this.noneNumericEqStr;
            }
            logger.log(Level.FINE, "getCriteriaContents >> name :{0}  modified value : {1}", new Object[]{name, value});
            // For keyed columns each leaf appends its value, and the operator is overwritten. When
            // a column appears more than once, the comparator of the last leaf wins.
            if (name.equals("REQUESTERID")) {
                this.userOper = custom_view_criteria.getComparator();
                this.userVec.add(value);
            } else if (name.equals("DEPTNAME")) {
                this.deptOper = custom_view_criteria.getComparator();
                this.deptVec.add(value);
            } else if (name.equals("QUEUEID")) {
                this.queueOper = custom_view_criteria.getComparator();
                this.queueVec.add(value);
            } else if (name.equals("CIID")) {
                this.wsOper = custom_view_criteria.getComparator();
                this.ciVec.add(value);
            } else if (name.equals("PRIORITYID")) {
                this.priorityOper = custom_view_criteria.getComparator();
                this.priorityVec.add(value);
            } else if (name.equals("URGENCYID")) {
                this.urgencyOper = custom_view_criteria.getComparator();
                this.urgencyVec.add(value);
            } else if (name.equals("IMPACTID")) {
                this.impactOper = custom_view_criteria.getComparator();
                this.impactVec.add(value);
            } else if (name.equals("REQUESTTYPEID")) {
                this.requestTypeOper = custom_view_criteria.getComparator();
                this.requestTypeVec.add(value);
            } else if (name.equals("LEVELID")) {
                this.levelOper = custom_view_criteria.getComparator();
                this.levelVec.add(value);
            } else if (name.equals("CATEGORYID")) {
                this.categoryOper = custom_view_criteria.getComparator();
                this.categoryVec.add(value);
            } else if (name.equals("SUBCATEGORYID")) {
                this.subcategoryOper = custom_view_criteria.getComparator();
                this.subcategoryVec.add(value);
            } else if (name.equals("ITEMID")) {
                this.itemcategoryOper = custom_view_criteria.getComparator();
                this.itemcategoryVec.add(value);
            } else if (name.equals("MODEID")) {
                this.modeOper = custom_view_criteria.getComparator();
                this.modeVec.add(value);
            } else if (name.equals("STATUSID")) {
                this.statusOper = custom_view_criteria.getComparator();
                this.statusVec.add(value);
            } else if (name.equals("EMAILID")) {
                // Text columns build one comma string across leaves, e.g. "a" then "b,c" gives
                // "a,b,c". If tempValue is null it is concatenated as the text "null".
                this.emailOper = custom_view_criteria.getComparator();
                if (this.emailValue == null) {
                    this.emailValue = tempValue;
                } else {
                    this.emailValue = this.emailValue + "," + tempValue;
                }
            } else if (name.equals("TITLE")) {
                this.titleOper = custom_view_criteria.getComparator();
                if (this.titleValue == null) {
                    this.titleValue = tempValue;
                } else {
                    this.titleValue = this.titleValue + "," + tempValue;
                }
            } else if (name.equals("FULLDESCRIPTION")) {
                this.descOper = custom_view_criteria.getComparator();
                if (this.descValue == null) {
                    this.descValue = tempValue;
                } else {
                    this.descValue = this.descValue + "," + tempValue;
                }
            } else if (name.equals("SERVICEID")) {
                this.serviceOper = custom_view_criteria.getComparator();
                this.serviceVec.add(value);
            } else if (name.equals("ISVIPUSER")) {
                this.isVipOper = custom_view_criteria.getComparator();
                this.vipVec.add(value);
            } else if (name.startsWith("UDF_")) {
                // This local udfVec hides the field of the same name. udfMap keeps the comparator
                // of the first leaf seen for each UDF name. udfMap1 keeps every value for that
                // name. Every UDF value also goes into udfValue regardless of name.
                Vector udfVec = new Vector();
                this.udfVecOper = custom_view_criteria.getComparator();
                logger.log(Level.INFO, "udf operator: {0} ", this.udfVecOper);
                this.udfValue.add(value);
                udfVec.add(value);
                // On a repeat name, the vector already stored under that name is reused and the
                // value is appended to it. The fresh vector created above is then dropped.
                if (this.udfName.contains(name)) {
                    udfVec = (Vector) this.udfMap1.get(name);
                    udfVec.add(value);
                } else {
                    this.udfName.add(name);
                    this.udfMap.put(name, this.udfVecOper);
                }
                this.udfMap1.put(name, udfVec);
            }
            // SITEID is checked outside the chain above, but no earlier branch matches it, so it
            // behaves as one more case.
            if (name.equals("SITEID")) {
                this.siteOper = custom_view_criteria.getComparator();
                this.siteVec.add(value);
            }
            comparator = custom_view_criteria.getComparator();
        } else if (left_criteria != null) {
            getCriteriaContents(left_criteria);
        }
        // A node with two column-bearing children is read as a recipient pair: left gives
        // RECIPIENT_EMAIL and its comparator, right gives the TO_CC_BCC type. The left child was
        // already visited above, and matched no branch there.
        if ((left_criteria != null) && (right_criteria != null)) {
            Column left_column = left_criteria.getColumn();
            Column right_column = right_criteria.getColumn();
            logger.log(Level.FINE, "  left_criteria {0}", left_criteria);
            logger.log(Level.FINE, "  right_criteria {0}", right_criteria);
            logger.log(Level.FINE, "  left_column {0}", left_column);
            logger.log(Level.FINE, "  right_column {0}", right_column);
            if ((left_column != null) && (right_column != null)) {
                String left_name = left_column.getColumnName();
                String left_value = null;
                if (left_criteria.getValue() != null) {
                    left_value = left_criteria.getValue().toString();
                }
                String right_name = right_column.getColumnName();
                String right_value = null;
                if (right_criteria.getValue() != null) {
                    right_value = right_criteria.getValue().toString();
                }
                logger.log(Level.FINE, "  left_name {0}", left_name);
                logger.log(Level.FINE, "  left_value {0}", left_value);
                logger.log(Level.FINE, "  right_name {0}", right_name);
                logger.log(Level.FINE, "  right_value {0}", right_value);
                String tValue = null;
                Object[] tArray = null;
                if (left_criteria.getValue() instanceof Object[]) {
                    tArray = (Object[]) (Object[]) left_criteria.getValue();
                    for (int i = 0; i < tArray.length; i++) {
                        if (tValue == null) {
                            tValue = tArray[i].toString();
                        } else {
                            tValue = tValue + "," + tArray[i].toString();
                        }
                    }
                } else {
                    tValue = left_value;
                }
                // right_value is dereferenced here, so a right child with a null value reaches
                // this only if left_name or right_name fails to match first.
                if ((left_name.equals("RECIPIENT_EMAIL")) && (right_name.equals("TO_CC_BCC")) && (right_value.equals("TO"))) {
                    this.toOper = left_criteria.getComparator();
                    if (this.toValue == null) {
                        this.toValue = tValue;
                    } else {
                        this.toValue += "," + tValue;
                    }
                    logger.log(Level.FINE, "  toOper ::: {0}", this.toOper);
                    logger.log(Level.FINE, "  toValue ::: {0}", this.toValue);
                } else if ((left_name.equals("RECIPIENT_EMAIL")) && (right_name.equals("TO_CC_BCC")) && (right_value.equals("CC"))) {
                    this.ccOper = left_criteria.getComparator();
                    if (this.ccValue == null) {
                        this.ccValue = tValue;
                    } else {
                        this.ccValue += "," + tValue;
                    }
                    logger.log(Level.FINE, "  ccOper ::: {0}", this.ccOper);
                    logger.log(Level.FINE, "  ccValue ::: {0}", this.ccValue);
                }
            }
            // comparator now holds the left child's comparator, and the logical-operator check
            // below tests that value.
            comparator = left_criteria.getComparator();
        }
        if (right_criteria != null) {
            // logicalOper is set once, at the first "AND" node that qualifies, and is never
            // cleared here. The AND that pairs a recipient address with its TO_CC_BCC type is
            // excluded, as are nodes whose recorded comparator is 3 or 1. getOperator() must not
            // return null, since it is trimmed.
            if ((!this.logicalOper) && ((right_criteria.getColumn() == null) || (!right_criteria.getColumn().getColumnName().equals("TO_CC_BCC"))) && (comparator != 3) && (comparator != 1)) {
                String logical_operator = custom_view_criteria.getOperator();
                if (logical_operator.trim().equals("AND")) {
                    this.logicalOper = true;
                }
            }
            getCriteriaContents(right_criteria);
        }
    }
    
    /**
     * Builds the query on WorkOrder with its state, description, fields, recipients, requester,
     * department, queue and CI tables joined.
     */
    public SelectQueryImpl createSelectQuery() throws Exception {
        logger.log(Level.FINE, "INSIDE - 3");
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));
        String[] joinCol31 = {"WORKORDERID"};
        String[] joinCol32 = {"WORKORDERID"};
        // The last Join argument sets the join type. WorkOrder_Fields, WorkOrder_Recipients,
        // AaaUserContactInfo and WorkOrderToCI use 1, the rest use 2.
        Join join3 = new Join("WorkOrder", "WorkOrderStates", joinCol31, joinCol32, 2);
        sqi.addJoin(join3);
        
        String[] joinCol110 = {"WORKORDERID"};
        String[] joinCol120 = {"WORKORDERID"};
        Join join130 = new Join("WorkOrder", "WorkOrderToDescription", joinCol110, joinCol120, 2);
        sqi.addJoin(join130);
        
        String[] joinCol71 = {"WORKORDERID"};
        String[] joinCol72 = {"WORKORDERID"};
        Join join7 = new Join("WorkOrder", "WorkOrder_Fields", joinCol71, joinCol72, 1);
        sqi.addJoin(join7);
        
        String[] joinCol11 = {"WORKORDERID"};
        String[] joinCol12 = {"WORKORDERID"};
        Join join1 = new Join("WorkOrder", "WorkOrder_Recipients", joinCol11, joinCol12, 1);
        sqi.addJoin(join1);
        
        //SDUser table
        String[] joinCol21 = {"REQUESTERID"};
        String[] joinCol22 = {"USERID"};
        Join join2 = new Join("WorkOrder", "SDUser", joinCol21, joinCol22, 2);
        sqi.addJoin(join2);
        
        // These joins chain from SDUser to AaaUser to AaaUserContactInfo to AaaContactInfo. Each
        // one refers to a table added by the join before it, so they must stay in this order.
        String[] joinCol41 = {"USERID"};
        String[] joinCol42 = {"USER_ID"};
        Join join4 = new Join("SDUser", "AaaUser", joinCol41, joinCol42, 2);
        sqi.addJoin(join4);
        
        String[] joinCol51 = {"USER_ID"};
        String[] joinCol52 = {"USER_ID"};
        Join join5 = new Join("AaaUser", "AaaUserContactInfo", joinCol51, joinCol52, 1);
        sqi.addJoin(join5);
        
        String[] joinCol61 = {"CONTACTINFO_ID"};
        String[] joinCol62 = {"CONTACTINFO_ID"};
        Join join6 = new Join("AaaUserContactInfo", "AaaContactInfo", joinCol61, joinCol62, 2);
        sqi.addJoin(join6);
        
        String[] joinCol81 = {"DEPTID"};
        String[] joinCol82 = {"DEPTID"};
        Join join8 = new Join("WorkOrder", "DepartmentDefinition", joinCol81, joinCol82, 2);
        sqi.addJoin(join8);
        
        String[] joinCol91 = {"WORKORDERID"};
        String[] joinCol92 = {"WORKORDERID"};
        Join join9 = new Join("WorkOrder", "WorkOrder_Queue", joinCol91, joinCol92, 2);
        sqi.addJoin(join9);
        
        // Join WorkOrder and WorkOrderToCI
        String[] woci1 = {"WORKORDERID"};
        String[] woci2 = {"WORKORDERID"};
        Join join10 = new Join("WorkOrder", "WorkOrderToCI", woci1, woci2, 1);
        sqi.addJoin(join10);
        
        
        // Only these tables' columns are selected. WorkOrderToDescription, WorkOrder_Fields and
        // WorkOrder_Queue take part in the joins without being listed.
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder_Recipients", "*"));
        sqi.addSelectColumn(Column.getColumn("SDUser", "*"));
        sqi.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sqi.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        sqi.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        sqi.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
     
        sqi.addSelectColumn(Column.getColumn("WorkOrderToCI", "*"));
        logger.log(Level.FINE, "SURANDAI - {0}", sqi);
        return sqi;
    }
}
