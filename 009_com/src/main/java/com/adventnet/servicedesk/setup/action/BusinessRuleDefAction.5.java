package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.BusinessRuleDefForm;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.text.MessageFormat;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;

public class BusinessRuleDefAction extends Action {

    private static Logger logger = Logger
            .getLogger(BusinessRuleDefAction.class.getName());
    private ResourcesUtil rUtil = null;
    private Vector<Object> userVec=null; // to hold the values from requester
    private Vector<Object> deptVec=null; // to hold the values from department
    private Vector<Object> ciVec=null; // to hold the values from ci's
    private Vector priorityVec=null;    // to hold the values from Priority list
    private Vector<Object> urgencyVec=null; // to hold the values from Urgency list
    private Vector<Object> impactVec=null; // to hold the values from Impact list
    private Vector<Object> requestTypeVec=null; // to hold the values from Request Type list
    private Vector levelVec=null;       // to hold the values from Level list
    private Vector<Object> categoryVec=null; // to hold the values from Category list
    private Vector<Object> subcategoryVec=null; // to hold the values from Subcategory list
    private Vector<Object> itemcategoryVec=null; // to hold the values from Item list
    private Vector modeVec=null;        // to hold the values from Mode list
    private Vector statusVec=null;      // to hold the values from status list
    private Vector siteVec=null;         //to hold the values from site list
    private Vector<Object> serviceVec=null;
    private Vector<Object> queueVec=null;
    private Vector<Object> vipVec=null;
    
    private String emailValue=null;
    private String toValue=null;
    private String ccValue=null;
    private String titleValue=null;
    private String descValue=null;
    /**
     * udfValue is read with the field number 0, and its row comes after the site row.
     */
    private Vector<Object> udfValue = null;
    private int deptOper=-1;
    private int emailOper=-1;
    private int toOper=-1;
    private int ccOper=-1;
    private int titleOper=-1;
    private int descOper=-1;
    /**
     * This must stay equal to the "-3" literal that the department branch replaces. The list
     * branch looks it up with this field, while the array branch uses the literal.
     */
    private String noneNumericEqStr="-3";

    /**
     * Loads the business rule with the given id and fills the form with its criteria and actions.
     * Returns false when the rule could not be loaded.
     */
    private boolean setBRFormValuesImpl(Long ruleID,BusinessRuleDefForm f,HttpServletRequest request)throws Exception{
        logger.log(Level.FINE," Inside setBusinessRuleDefFormValues ");
        // The criteria vectors, string values and operators used below are instance fields, and
        // rUtil is null when declared but used in the query call just below. Everything after this
        // point relies on this call running first.
        intializeValues();
        try{
            SelectQueryImpl sqiRule=createRuleSQWithStates(ruleID);
            logger.log(Level.FINE,"QUERY = {0}",RelationalAPI.getInstance().getSelectSQL(sqiRule));
            DataObject ruleDO=rUtil.get(sqiRule);
            logger.log(Level.FINE,"  ruleDO-----> {0}",ruleDO);
            if(ruleDO.containsTable("RuleDefinition")){
                Row ruleRow=ruleDO.getFirstRow("RuleDefinition");
                String ruleName=(String)ruleRow.get("RULENAME");
                Long siteId=(Long)ruleRow.get("SITEID");
                f.setRuleName(ruleName);
                f.setRuleID(ruleID.toString());
                f.setIsDeactive((Boolean)ruleRow.get("ISDEACTIVATED"));
                f.setContinueToNextBR((Boolean)ruleRow.get("ISCASCADE"));
                f.setOverrideWOValues((Boolean)ruleRow.get("OVERRIDEVALUES"));
                // These casts expect WHENTOEXEC and TIMETOEXECUTE to be non-null Integers. A null
                // or a different type throws, is caught below, and makes the method return false.
                f.setWhenToExec(((Integer)ruleRow.get("WHENTOEXEC")).toString());
                f.setTimeToExec(((Integer)ruleRow.get("TIMETOEXECUTE")).toString());
                f.setNotifyByEmail((Boolean)ruleRow.get("NOTIFYBYEMAIL"));
                f.setNotifyBySMS((Boolean)ruleRow.get("NOTIFYBYSMS"));
                if(siteId!=null){
                    f.setSiteId(siteId.toString());
                }
                else{
                    // With no site, the form gets the four-character text "null", not a null
                    // reference.
                    f.setSiteId("null");
                }
                request.setAttribute("whenToExec",((Integer)ruleRow.get("WHENTOEXEC")).toString());
                request.setAttribute("timeToExec",((Integer)ruleRow.get("TIMETOEXECUTE")).toString());
                if(ruleDO.containsTable("Rule_SelectQuery")){
                    Long queryID=(Long)ruleDO.getFirstValue("Rule_SelectQuery","QUERYID");
                    logger.log(Level.FINE," queryID {0}",queryID);
                    SelectQuery sq=QueryUtil.getSelectQuery(queryID);
                    Criteria queryCriteria=sq.getCriteria();
                    logger.log(Level.FINE," queryCriteria-----> {0}",queryCriteria);
                    if(queryCriteria!=null){
                        // This call must come before the size and null checks below, because those
                        // checks read the fields it leaves behind. If there are no criteria, no
                        // criteria rows are added, but the actions and the description are still
                        // loaded.
                        getCriteriaContents(queryCriteria);
                        String logicalOper1=queryCriteria.getOperator();
                        logger.log(Level.INFO,"logicalOper:::in saving:::::{0}",logicalOper1);
                        // Only an operator that trims to exactly "OR" turns "andor" off. A null
                        // operator or any other value, such as "AND", turns it on.
                        if(logicalOper1!=null && logicalOper1.trim().equals("OR")){
                            request.setAttribute("andor","off");
                        }
                        else{
                            request.setAttribute("andor","on");
                        }
                        // criteria rows are numbered from 1 in the order they are shown
                        int rowCount=1;
                        // Each criterion that is present takes the next row number, so the order
                        // of these checks is the order the rows appear in. Moving a block
                        // renumbers every row after it.
                        if(userVec.size()>0){
                            getCriteriaDisplayValues(userVec,6,rowCount++,f,request);
                        }
                        if(deptVec.size()>0){
                            Object[] checkArray=null;
                            String deptTemp=null;
                            String deptDispTemp=null;
                            // Department values come in two shapes. In the first, element 0 is an
                            // array: its members are joined with "," and no space, and only the
                            // element at index 1 is added after them. For example, [{4,-3}, 9]
                            // gives "4,-3,9".
                            if(deptVec.get(0) instanceof Object[]){
                                checkArray=(Object[])deptVec.get(0);
                                for(int j=0;j<checkArray.length;j++){
                                    if(deptTemp==null){
                                        deptTemp=checkArray[j].toString();
                                    }
                                    else{
                                        deptTemp=deptTemp+","+checkArray[j].toString();
                                    }
                                }
                                if(deptVec.size()>1){
                                    deptTemp=deptTemp+","+deptVec.get(1).toString();
                                }
                                // Only the display string gets the localized "none" label.
                                // deptTemp keeps the raw ids, so the stored value and the shown
                                // text can differ.
                                deptDispTemp=deptTemp.replaceAll("-3",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesterDef.none"));
                            }
                            else{
                                // Vector.toString gives "[a, b]", and cutting at the brackets
                                // leaves "a, b". Unlike the array branch, this one joins with a
                                // comma and a space.
                                deptTemp=deptVec.toString();
                                deptTemp=deptTemp.substring(deptTemp.indexOf("[")+1,deptTemp.lastIndexOf("]"));
                                // deptTemp has already been taken from the raw vector, so it keeps
                                // "-3". This step changes deptVec itself: only the first "-3" is
                                // removed, and the label is added at the end. For example, [-3, 5]
                                // is shown as "5, None".
                                if(deptVec.contains(noneNumericEqStr)){
                                    deptVec.remove(noneNumericEqStr);
                                    deptVec.add(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesterDef.none"));
                                }
                                deptDispTemp=deptVec.toString();
                                deptDispTemp=deptDispTemp.substring(deptDispTemp.indexOf("[")+1,deptDispTemp.lastIndexOf("]"));
                            }
                            // The value passed here is the field number, a comma, then the ids,
                            // for example "7,4,9". The criteria rows further down build the same
                            // form through getCriteriaDisplayValues.
                            setRowValues(rowCount++,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.dept"),"7,"+getAsRemoved(deptTemp),getAsOrVal(deptDispTemp),deptOper,f,request);
                        }
                        if(queueVec.size()>0){
                            getCriteriaDisplayValues(queueVec,14,rowCount++,f,request);
                        }
                        if(ciVec.size()>0){
                            getCriteriaDisplayValues(ciVec,8,rowCount++,f,request);
                        }
                        if(priorityVec.size()>0){
                            getCriteriaDisplayValues(priorityVec,9,rowCount++,f,request);
                        }
                        if(urgencyVec.size()>0){
                            getCriteriaDisplayValues(urgencyVec,51,rowCount++,f,request);
                        }
                        if(impactVec.size()>0){
                            getCriteriaDisplayValues(impactVec,52,rowCount++,f,request);
                        }
                        if(requestTypeVec.size()>0){
                            getCriteriaDisplayValues(requestTypeVec,53,rowCount++,f,request);
                        }
                        if(categoryVec.size()>0){
                            getCriteriaDisplayValues(categoryVec,10,rowCount++,f,request);
                        }
                        if(subcategoryVec.size()>0){
                            getCriteriaDisplayValues(subcategoryVec,49,rowCount++,f,request);
                        }
                        if(itemcategoryVec.size()>0){
                            getCriteriaDisplayValues(itemcategoryVec,50,rowCount++,f,request);
                        }
                        if(levelVec.size()>0){
                            getCriteriaDisplayValues(levelVec,11,rowCount++,f,request);
                        }
                        if(modeVec.size()>0){
                            getCriteriaDisplayValues(modeVec,12,rowCount++,f,request);
                        }
                        if(statusVec.size()>0){
                            getCriteriaDisplayValues(statusVec,13,rowCount++,f,request);
                        }
                        // The text criteria (sender, to, cc, title, description) get a row only
                        // when their value is non-null. Each is paired with its own operator
                        // field, which starts at -1.
                        if(emailValue!=null){
                            setRowValues(rowCount++,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.criteria.sender"),"1,"+getAsRemoved(emailValue),getAsOrVal(emailValue),emailOper,f,request);
                        }
                        if(toValue!=null){
                            setRowValues(rowCount++,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.mail.to"),"2,"+getAsRemoved(toValue),getAsOrVal(toValue),toOper,f,request);
                        }
                        if(serviceVec.size()>0){
                            getCriteriaDisplayValues(serviceVec,55,rowCount++,f,request);
                        }
                        if(vipVec.size()>0){
                            getCriteriaDisplayValues(vipVec,57,rowCount++,f,request);
                        }
                        logger.log(Level.FINE,"  toOper {0}",Integer.valueOf(toOper));
                        logger.log(Level.FINE,"  toValue {0}",toValue);
                        logger.log(Level.FINE,"  ccOper {0}",Integer.valueOf(ccOper));
                        logger.log(Level.FINE,"  ccValue {0}",ccValue);
                        if(ccValue!=null){
                            setRowValues(rowCount++,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.criteria.cc"),"3,"+getAsRemoved(ccValue),getAsOrVal(ccValue),ccOper,f,request);
                        }
                        if(titleValue!=null){
                            setRowValues(rowCount++,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.title"),"4,"+getAsRemoved(titleValue),getAsOrVal(titleValue),titleOper,f,request);
                        }
                        if(descValue!=null){
                            setRowValues(rowCount++,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.desc"),"5,"+getAsRemoved(descValue),getAsOrVal(descValue),descOper,f,request);
                        }
                        if(siteVec.size()>0){
                            getCriteriaDisplayValues(siteVec,54,rowCount++,f,request);
                        }
                        if(udfValue.size()>0){
                            getCriteriaDisplayValues(udfValue,0,rowCount++,f,request);
                        }
                    }
                }
                // action rows are numbered from 1 in the order they are shown
                int rowActionCount=1;
                if(ruleDO.containsTable("Rule_NegateAction")){
                    Row ruleWOS=ruleDO.getFirstRow("Rule_NegateAction");
                    String negateComments=(String)ruleWOS.get("COMMENTS");
                    if(negateComments!=null){
                        // The negate and script actions add a row only when their text is
                        // non-null. The raw text follows "58," or "59," in the value and appears
                        // inside double quotes in the label.
                        setRowActionValues(rowActionCount++,"58,"+negateComments,new StringBuilder().append(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.negate")).append(" - ").append(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.action.negate.message")).append(" :").append(" \"").append(negateComments).append("\"").toString(),f,request);
                    }
                }
                if(ruleDO.containsTable("Rule_ExternalAction")){
                    Row ruleWOS=ruleDO.getFirstRow("Rule_ExternalAction");
                    String scriptCommand=(String)ruleWOS.get("COMMAND");
                    if(scriptCommand!=null){
                        setRowActionValues(rowActionCount++,"59,"+scriptCommand,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.executescript")+" \""+scriptCommand+"\"",f,request);
                    }
                }
                // Only the first Rule_WOStates row is read. Each non-null column adds one action
                // row, in the order written here. The numbers before the comma are the same ones
                // used for the matching criteria, for example 13 for status and 10 for category.
                if(ruleDO.containsTable("Rule_WOStates")){
                    Row ruleWOS=ruleDO.getFirstRow("Rule_WOStates");
                    Long statusID=(Long)ruleWOS.get("STATUSID");
                    if(statusID!=null){
                        // Each name comes from the first row of its definition table in ruleDO, so
                        // only one name per table can be shown.
                        String statusName=(String)ruleDO.getFirstValue("StatusDefinition","STATUSNAME");
                        setRowActionValues(rowActionCount++,"13,"+statusID.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.status")+" \""+statusName+"\"",f,request);
                    }
                    Long categoryID=(Long)ruleWOS.get("CATEGORYID");
                    if(categoryID!=null){
                        String categoryName=(String)ruleDO.getFirstValue("CategoryDefinition","CATEGORYNAME");
                        setRowActionValues(rowActionCount++,"10,"+categoryID.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.category")+" \""+categoryName+"\"",f,request);
                    }
                    Long subcategoryID=(Long)ruleWOS.get("SUBCATEGORYID");
                    if(subcategoryID!=null){
                        String categoryName=(String)ruleDO.getFirstValue("SubCategoryDefinition","NAME");
                        setRowActionValues(rowActionCount++,"49,"+subcategoryID.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.subcategory")+" \""+categoryName+"\"",f,request);
                    }
                    Long itemcategoryID=(Long)ruleWOS.get("ITEMID");
                    if(itemcategoryID!=null){
                        String categoryName=(String)ruleDO.getFirstValue("ItemDefinition","NAME");
                        setRowActionValues(rowActionCount++,"50,"+itemcategoryID.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.item")+" \""+categoryName+"\"",f,request);
                    }
                    Long priorityID=(Long)ruleWOS.get("PRIORITYID");
                    if(priorityID!=null){
                        String priorityName=(String)ruleDO.getFirstValue("PriorityDefinition","PRIORITYNAME");
                        setRowActionValues(rowActionCount++,"9,"+priorityID.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.priority")+" \""+priorityName+"\"",f,request);
                    }
                    Long urgencyID=(Long)ruleWOS.get("URGENCYID");
                    if(urgencyID!=null){
                        String urgencyName=(String)ruleDO.getFirstValue("UrgencyDefinition","NAME");
                        setRowActionValues(rowActionCount++,"51,"+urgencyID.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.urgency")+" \""+urgencyName+"\"",f,request);
                    }
                    Long impactID=(Long)ruleWOS.get("IMPACTID");
                    if(impactID!=null){
                        String impactName=(String)ruleDO.getFirstValue("ImpactDefinition","NAME");
                        setRowActionValues(rowActionCount++,"52,"+impactID.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.impact")+" \""+impactName+"\"",f,request);
                    }
                    Long requestTypeID=(Long)ruleWOS.get("REQUESTTYPEID");
                    if(requestTypeID!=null){
                        String requestTypeName=(String)ruleDO.getFirstValue("RequestTypeDefinition","NAME");
                        setRowActionValues(rowActionCount++,"53,"+requestTypeID.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.requesttype")+" \""+requestTypeName+"\"",f,request);
                    }
                    Long levelID=(Long)ruleWOS.get("LEVELID");
                    if(levelID!=null){
                        String levelName=(String)ruleDO.getFirstValue("LevelDefinition","LEVELNAME");
                        setRowActionValues(rowActionCount++,"11,"+levelID.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.level")+" \""+levelName+"\"",f,request);
                    }
                    Long queueID=(Long)ruleWOS.get("QUEUEID");
                    if(queueID!=null){
                        String queueName=(String)ruleDO.getFirstValue("QueueDefinition","QUEUENAME");
                        setRowActionValues(rowActionCount++,"14,"+queueID.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.queue")+" \""+queueName+"\"",f,request);
                    }
                    Long techID=(Long)ruleWOS.get("TECHNICIANID");
                    if(techID!=null){
                        // The technician label shows only FIRST_NAME.
                        String techName=(String)ruleDO.getFirstValue("AaaUser","FIRST_NAME");
                        setRowActionValues(rowActionCount++,"15,"+techID.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.technician")+" \""+techName+"\"",f,request);
                    }
                    Long serviceID=(Long)ruleWOS.get("SERVICEID");
                    if(serviceID!=null){
                        String serviceName=(String)ruleDO.getFirstValue("ServiceDefinition","NAME");
                        setRowActionValues(rowActionCount++,"55,"+serviceID.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.itservice")+" \""+serviceName+"\"",f,request);
                    }
                    Long templateID=(Long)ruleWOS.get("TEMPLATEID");
                    if(templateID!=null){
                        String templateName=(String)ruleDO.getFirstValue("RequestTemplate_List","TEMPLATENAME");
                        setRowActionValues(rowActionCount++,"56,"+templateID.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.ruleaction.template")+" \""+templateName+"\"",f,request);
                    }
                    ServiceDeskUtil.getInstance();
                    // Billing actions are added only under an MSP license. Without one, the
                    // MARKASNONBILLABLE and BILLINGCONTRACT columns are not read at all.
                    if(ServiceDeskUtil.isMSPLicense()){
                        Long markAsId=(Long)ruleWOS.get("MARKASNONBILLABLE");
                        if(markAsId!=null){
                            String markAsString=null;
                            // If markAsId matches neither BILLABLE nor NONBILLABLE, markAsString
                            // stays null. String concatenation then puts the text "null" inside
                            // the quotes, and the row is still added.
                            if(markAsId.equals(MSPBillingUtilStub.BILLABLE)){
                                markAsString=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.billable");
                            }
                            else if(markAsId.equals(MSPBillingUtilStub.NONBILLABLE)){
                                markAsString=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.nonbillable");
                            }
                            // The value is "500," followed by the id, for example "500,2". The
                            // contract row below uses "501," followed by the contract name.
                            setRowActionValues(rowActionCount++,String.valueOf(500)+","+markAsId.toString(),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.requests.mark.action")+" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.action.as")+" \""+markAsString+"\"",f,request);
                        }
                        String contractName=(String)ruleWOS.get("BILLINGCONTRACT");
                        if(contractName!=null){
                            setRowActionValues(rowActionCount++,String.valueOf(501)+","+contractName,ResourcesUtil.getInstance().getResourceBundle(request).getString("msp.contract.associate.contract")+" \""+contractName+"\"",f,request);
                        }
                    }
                }
                if(ruleDO.containsTable("Rule_WOFields")){
                    ruleDO.getFirstRow("Rule_WOFields");
                }
                // The description is set whether or not criteria or actions were found. Reaching
                // here is the only path that returns true.
                String comments=(String)ruleRow.get("COMMENTS");
                f.setDescription(comments);
                return true;
            }
            // This is reached only when ruleDO has no RuleDefinition table, so it is a missing
            // rule, not an exception. The last flag passed to addFailureMessage is false here and
            // true in the catch block.
            String msg=MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule"));
            logger.log(Level.SEVERE,msg);
            HdServiceDeskUtil.addFailureMessage(request,msg,false);
        }
        catch(Exception e){
            String message=MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.failure.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule"));
            logger.log(Level.SEVERE,message,e);
            HdServiceDeskUtil.addFailureMessage(request,message,true);
        }
        return false;
    }
}
