package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.setup.form.BusinessRuleDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;

/**
 * Struts action for business rule definitions. Parsed rule conditions are held in instance fields:
 * one vector of values and one int operator for each condition.
 */
public class BusinessRuleDefAction extends Action {

    private static Logger logger = Logger.getLogger(BusinessRuleDefAction.class.getName());
    private ResourcesUtil rUtil = null;

    /*Vectors which store the criteria details*/
    private Vector userVec, deptVec, ciVec, priorityVec, urgencyVec, impactVec, requestTypeVec, levelVec, categoryVec, subcategoryVec, itemcategoryVec, modeVec, statusVec,
    accountVec, siteVec, serviceVec,queueVec,vipVec;
    private String emailValue, toValue, ccValue, titleValue, descValue;
    private Vector char1Value,char2Value,char3Value,char4Value,char5Value,char6Value,char7Value,char8Value,char9Value,char10Value,char11Value,char12Value,char13Value,char14Value,char15Value,char16Value,char17Value,char18Value,char19Value,char20Value,char21Value,char22Value,char23Value,char24Value;
    private Vector long1Value,long2Value,long3Value,long4Value,long5Value,long6Value,long7Value,long8Value;
    private Vector double1Value,double2Value,double3Value,double4Value,double5Value,double6Value,double7Value,double8Value;
    private Vector udfValue,udfName;
    private boolean logicalOper;
    /**
     * -1 marks that no operator has been chosen for that condition.
     */
    private int userOper = -1, accountOper = -1, siteOper = -1, deptOper = -1, wsOper = -1, priorityOper = -1, urgencyOper = -1, impactOper = -1, requestTypeOper = -1, levelOper = -1, categoryOper = -1, modeOper = -1, emailOper = -1, toOper = -1, ccOper = -1, titleOper = -1, descOper = -1, serviceOper = -1,queueOper = -1,isVipOper = -1;
    private int char1Oper = -1,char2Oper = -1,char3Oper = -1,char4Oper = -1,char5Oper = -1,char6Oper = -1,char7Oper = -1,char8Oper = -1,char9Oper = -1,char10Oper = -1,char11Oper = -1,char12Oper = -1,char13Oper = -1,char14Oper = -1,char15Oper = -1,char16Oper = -1,char17Oper = -1,char18Oper = -1,char19Oper = -1,char20Oper = -1,char21Oper = -1,char22Oper = -1,char23Oper = -1,char24Oper = -1;
    private int long1Oper = -1,long2Oper = -1,long3Oper = -1,long4Oper = -1,long5Oper = -1,long6Oper = -1,long7Oper = -1,long8Oper = -1;
    private int	double1Oper = -1,double2Oper = -1,double3Oper = -1,double4Oper = -1,double5Oper = -1,double6Oper = -1,double7Oper = -1,double8Oper = -1;
    private int udfVecOper = -1;
    
    /**
     * Builds the rule list for the rule ordering view, filtered by site, module and type. Failures
     * are logged and shown as a failure message, not thrown.
     */
    private void getRuleOrderedView(HttpServletRequest request) throws Exception {
        try {
            SelectQueryImpl sqiRule = RequestActionExecutionUtil.getInstance().createRuleSelectQuery(null);
            String siteIDStr = request.getParameter("siteID");
            Criteria criteria = null;
            String module="Request";
            String fromModule=request.getParameter("from");
            // The parameter takes precedence over a request attribute. The value is then stored
            // back as an attribute so the rendered view sees the same site even when it came in
            // only as an attribute.
            if(siteIDStr == null){
                siteIDStr= (String) request.getAttribute("siteID");
            }
            request.setAttribute("siteID", siteIDStr);
            // With no site ID from either source, the site filter is left out and rules of every
            // site are listed.
            if(siteIDStr != null) {
                Long siteID = null;
                // The literal text "null" leaves siteID as null, so the criteria below matches
                // rules whose SITEID equals null rather than skipping the site filter. A value
                // that is not a number makes the Long constructor throw, and the catch block
                // reports it as a listing failure.
                if(!"null".equals(siteIDStr)) {
                    siteID = new Long(siteIDStr);
                }
                criteria = new Criteria(Column.getColumn("RuleDefinition","SITEID" ),siteID ,QueryConstants.EQUAL);
            }
            // Requests opened from "SCatalog" list the ServiceRequest rules. Every other caller,
            // including one with no "from" parameter, gets the Request rules.
            if("SCatalog".equals(fromModule))
                module="ServiceRequest";
            Criteria moduleCriteria = new Criteria(Column.getColumn("RuleDefinition", "MODULE"), module, QueryConstants.EQUAL, Boolean.FALSE);
            criteria = criteria == null ? moduleCriteria : criteria.and(moduleCriteria);
            // Only rules of type "PRE" are listed.
            criteria = criteria.and(new Criteria(Column.getColumn("RuleDefinition", "TYPE"), "PRE", QueryConstants.EQUAL, Boolean.FALSE));
            sqiRule.setCriteria(criteria);
            DataObject ruleDO = rUtil.get(sqiRule);
            logger.log(Level.FINE, " ruleDO-----> {0}",ruleDO);
            Iterator it1 = ruleDO.getRows("RuleDefinition");
            // Rows are keyed by rule ID text, so the list order comes from CompareImpl on those
            // strings, not from the database row order. A repeated ID keeps the last name read.
            TreeMap hash = new TreeMap<>(new CompareImpl());
            while (it1.hasNext()) {
                Row row = (Row) it1.next();
                String ruleID = ((Long) row.get("RULEID")).toString();
                String ruleName = (String) row.get("RULENAME");
                hash.put(ruleID, ruleName);
            }
            logger.log(Level.FINE, " hash {0}", hash);
            // With no matching rules, "ruleArrayList" is never set, so the page finds no attribute
            // rather than an empty list.
            if (hash.size() >0) {
                HdServiceDeskUtil.getAsArrayListTM(hash, request, "ruleArrayList");
            }
        } catch (Exception e) {
            HdServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.listview.failure"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")), true);
            logger.log(Level.SEVERE, "Exception while trying to change the rule's order.", e);
        }
    }

    /**
     * Resets every criteria holder to empty: new vectors, null text values and -1 operators. Run
     * it before loading a rule so that conditions from a rule handled earlier by this instance do
     * not carry over.
     */
    private void intializeValues() {
        userVec = new Vector();
        deptVec = new Vector();
        ciVec = new Vector();
        priorityVec = new Vector();
        urgencyVec = new Vector();
        impactVec = new Vector();
        requestTypeVec = new Vector();
        categoryVec = new Vector();
        subcategoryVec = new Vector();
        itemcategoryVec = new Vector();
        levelVec = new Vector();
        modeVec = new Vector();
        statusVec = new Vector();
        accountVec = new Vector();
        siteVec = new Vector();
        serviceVec = new Vector();
        vipVec=new Vector();
        queueVec = new Vector();
        emailValue = null;
        toValue = null;
        ccValue = null;
        titleValue = null;
        descValue = null;
        // false is the starting value of the logical operator flag.
        logicalOper = false;
        char1Value = new Vector();
        char2Value = new Vector();
        char3Value = new Vector();
        char4Value = new Vector();
        char5Value = new Vector();
        char6Value = new Vector();
        char7Value = new Vector();
        char8Value = new Vector();
        char9Value = new Vector();
        char10Value = new Vector();
        char11Value = new Vector();
        char12Value = new Vector();
        char13Value = new Vector();
        char14Value = new Vector();
        char15Value = new Vector();
        char16Value = new Vector();
        char17Value = new Vector();
        char18Value = new Vector();
        char19Value = new Vector();
        char20Value = new Vector();
        char21Value = new Vector();
        char22Value = new Vector();
        char23Value = new Vector();
        char24Value = new Vector();
        long1Value=new Vector();
        long2Value=new Vector();
        long3Value=new Vector();
        long4Value=new Vector();
        long5Value=new Vector();
        long6Value=new Vector();
        long7Value=new Vector();
        long8Value=new Vector();
        double1Value=new Vector();
        double2Value=new Vector();
        double3Value=new Vector();
        double4Value=new Vector();
        double5Value=new Vector();
        double6Value=new Vector();
        double7Value=new Vector();
        double8Value=new Vector();
        udfValue=new Vector();
        udfName=new Vector();
        userOper = -1;
        accountOper = -1;
        siteOper = -1;
        deptOper = -1;
        wsOper = -1;
        priorityOper = -1;
        urgencyOper = -1;
        impactOper = -1;
        requestTypeOper = -1;
        levelOper = -1;
        categoryOper = -1;
        modeOper = -1;
        emailOper = -1;
        toOper = -1;
        ccOper = -1;
        titleOper = -1;
        descOper = -1;
        serviceOper = -1;
        queueOper = -1;
        isVipOper=-1;
        char1Oper = -1;
        char2Oper = -1;
        char3Oper = -1;
        char4Oper = -1;
        char5Oper = -1;
        char6Oper = -1;
        char7Oper = -1;
        char8Oper = -1;
        char9Oper = -1;
        char10Oper = -1;
        char11Oper = -1;
        char12Oper = -1;
        char13Oper = -1;
        char14Oper = -1;
        char15Oper = -1;
        char16Oper = -1;
        char17Oper = -1;
        char18Oper = -1;
        char19Oper = -1;
        char20Oper = -1;
        char21Oper = -1;
        char22Oper = -1;
        char23Oper = -1;
        char24Oper = -1;
        long1Oper=-1;
        long2Oper=-1;
        long3Oper=-1;
        long4Oper=-1;
        long5Oper=-1;
        long6Oper=-1;
        long7Oper=-1;
        long8Oper=-1;
        double1Oper=-1;
        double2Oper=-1;
        double3Oper=-1;
        double4Oper=-1;
        double5Oper=-1;
        double6Oper=-1;
        double7Oper=-1;
        double8Oper=-1;
				udfVecOper=-1;
    }

    
    /**
     * Puts the rule ID and rule name on the request for the view before the form is filled. The
     * result is whatever setBRFormValuesImpl returns.
     */
    private boolean setBusinessRuleDefFormValues(Long ruleID,BusinessRuleDefForm f,HttpServletRequest request) throws Exception{
        request.setAttribute("ruleID", ruleID);
        Criteria ruleCriteria = new Criteria(Column.getColumn("RuleDefinition", "RULEID"), ruleID, QueryConstants.EQUAL);
        String ruleName = (String) DBUtilities.getInstance().getResultObject("RuleDefinition", ruleCriteria, "RULENAME");
        request.setAttribute("ruleName", ruleName);
	return setBRFormValuesImpl(ruleID, f, request);
    }  
}
