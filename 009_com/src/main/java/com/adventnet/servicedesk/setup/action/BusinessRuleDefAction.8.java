package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.setup.form.BusinessRuleDefForm;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;

/**
 * Struts action for business rule definitions. The operator fields start at -1 and
 * getCriteriaDisplayValues reads them to choose the operator shown for each criterion.
 */
public class BusinessRuleDefAction extends Action {

	private static Logger logger = Logger.getLogger(BusinessRuleDefAction.class.getName());
	private ResourcesUtil rUtil = null;
	private HdServiceDeskUtil sdUtil = null;
	private StringUtil strUtil = new StringUtil();
	private Vector udfValue = null;
	private Vector udfName = null;
	private HashMap udfMap = new HashMap();
	private HashMap udfMap1 = new HashMap();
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
	private int serviceOper = -1;
	private int isVipOper = -1;
	private int queueOper = -1;
	private int statusOper = -1;
	private int udfVecOper = -1;
	Vector udfVec = new Vector();
	private boolean isCommaToBeHandled = false;
	/**
	 * A selected value equal to this string is shown with the localized "none" label instead of a
	 * looked-up name.
	 */
	private String noneNumericEqStr = "-3";

	/**
	 * Splits on commas, strips a leading and a trailing '*' from each piece, and rejoins with
	 * commas, e.g. "*abc,def*" becomes "abc,def". Null input returns null.
	 */
	private String getAsRemoved(String str) {
		logger.log(Level.FINE," str {0}", str);
		String val = null;
		if(str != null){
			Vector vec = strUtil.makeVector(str, ",");
			vec =replaceLocalVec(vec,"*","");
			for(int i=0; i< vec.size();i++){
				if(val == null){
					val = (String)vec.get(i);
				}else{
					val = val + "," + (String)vec.get(i);
				}
			}
		}
		logger.log(Level.FINE," val {0}", val);
		return val;
	}

	// Strips a leading and a trailing '*' from the value.
	private String replaceLocal(String values, String old, String newV){
		// valLength is recomputed after each strip so the trailing check works on the shortened
		// string.
		int valLength = values.length();
		logger.log(Level.FINE," values {0}", values);
		// An empty string is returned unchanged. A null value throws here, so callers must pass
		// non-null strings.
		if(values.length() !=0){
			if(values.indexOf("*") == 0){
				String temp1 = values.substring(values.indexOf("*")+1,valLength);
				values =  newV + temp1;
				valLength = values.length();
			}

			// The valLength > 0 guard matters for the input "*". After the leading strip the
			// string is empty, so indexOf gives -1, which equals valLength - 1. Without the guard,
			// substring(0,-1) would throw.
			if(valLength > 0 && values.indexOf("*") == valLength - 1){
				String temp1 = values.substring(0,valLength - 1);
				values =  newV + temp1;
				valLength = values.length();
			}else if(values.indexOf("*") != valLength - 1 && values.lastIndexOf("*") == valLength - 1){
				String temp1 = values.substring(0,values.lastIndexOf("*"));
				values = temp1 + newV;
				valLength = values.length();

			}

		}
		logger.log(Level.FINE," values {0}", values);
		return values;
	}

	/**
	 * Elements may be Strings or Object[] arrays of Strings. Arrays are flattened, so the result
	 * can be longer than the input.
	 */
	private Vector replaceLocalVec(Vector vec, String old, String newV){
		Vector newVec = new Vector();
		for(int i=0;i< vec.size();i++){

			Object[] tempArray = null;
			if(vec.get(i) instanceof Object[]){
				tempArray = (Object[])vec.get(i);
				for(int j=0;j< tempArray.length;j++){
					newVec.add(replaceLocal((String)tempArray[j],old,newV));
				}
			}else{
				newVec.add(replaceLocal((String)vec.get(i),old,newV));
			}
		}
		return newVec;
	}

		/**
		 * Returns a localized success or failure text and catches every failure itself. A
		 * non-numeric ruleID fails in the Long constructor and ends in the generic catch.
		 */
		private String deleteRule(HttpServletRequest request ,String  ruleID,String userName) throws Exception{
			String message = null;
			StringBuffer delBuf = new StringBuffer();
			logger.log(Level.INFO," Delete Business Rule");
			try{
				// The rule is read before it is deleted so its name, comments and SITEID are still
				// available for the audit text and the site cleanup below.
				SelectQueryImpl sqiRule =  RequestActionExecutionUtil.getInstance().createRuleSelectQuery(new Long(ruleID));
				DataObject ruleDO =rUtil.get(sqiRule);
				logger.log(Level.FINE,"  ruleDO {0}", ruleDO);
				if (ruleDO.containsTable("RuleDefinition")){
					String rname = (String)ruleDO.getFirstValue("RuleDefinition","RULENAME");
					String comm = (String)ruleDO.getFirstValue("RuleDefinition","COMMENTS");
					logger.log(Level.INFO, "Trying to delete Business Rule by {0}:::: {1}", new Object[]{userName, delBuf.toString()});
					delBuf.append("User:").append(userName).append(" deleted the Business Rule\n");
					delBuf.append("RuleName:").append(rname).append(",Description:").append(comm).append(",RuleID:").append(ruleID).append("\n");//No I18N
				}
				ResourcesUtil.getInstance().getUserTransaction().begin();
				// The delete runs inside a user transaction. Both catch blocks roll it back.
				rUtil.delete(new Criteria(Column.getColumn("RuleDefinition","RULEID"),ruleID,0));
				ResourcesUtil.getInstance().getUserTransaction().commit();
				// For a rule without a SITEID, site configurations that refer to it are also
				// removed, matched by RULENAME. This runs after the commit, outside the
				// transaction.
				if(ruleDO.getFirstValue("RuleDefinition","SITEID") == null){
					Criteria crit = new Criteria(Column.getColumn("RuleDefinition","RULENAME"), ruleDO.getFirstValue("RuleDefinition","RULENAME"), 0);
					AdminOperationalUtil.getInstance().deleteReferingSiteConfigs(crit,"BusinessRules");
				}
				HdServiceDeskUtil.addSuccessMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.success"),
						ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")));
				message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.brule.delete.success");
				HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Business Rule", delBuf.toString(), "", 2, 3);
			}catch(DataAccessException dae){
				HdServiceDeskUtil.rollback("Exception while rolling back transaction, delete Rule.");
				logger.log(Level.SEVERE," Excpetion while trying to delete Rule.",dae);
				// Gives handleException a message for a row-is-referenced error and a default
				// message for any other error code.
				Hashtable ht = new Hashtable();
				ht.put("ER_ROW_IS_REFERENCED",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.referenced"),
						(String)ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")));
				ht.put("Default_Message",MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),
						(String)ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")));
				sdUtil.handleException(dae.getErrorCode(), request, ht);
				message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.brule.delete.failure");
			}catch(Exception e){
				HdServiceDeskUtil.rollback("Exception while rolling back transaction, delete Rule.");
				String message1 = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.delete.failure.defaulterror"),
						(String)ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.rule")) ;
				logger.log(Level.SEVERE, message1, e);
				HdServiceDeskUtil.addFailureMessage(request,message1, true);
				message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.brule.delete.failure");

				HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Business Rule", "Exception while deleting the Business Rule :" + ruleID , e.toString(), 1, 3);
			}
			return message;
		}

		/**
		 * Builds display rows for one criterion code: a localized label, the names looked up for
		 * the selected IDs, and the matching operator field. Code 0 stands for user-defined fields
		 * and can produce several rows.
		 */
		private  void getCriteriaDisplayValues(Vector vec,int criteria,int rowCount,BusinessRuleDefForm f,HttpServletRequest request) throws Exception{

			Vector valueVec = new Vector();
			String criteriaName = null;
			int oper = -1;
			switch (criteria){
				case 6 :
					criteriaName = (String)ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.reqname");
					valueVec = DBUtilities.getInstance().getResultVector("AaaUser",null,"USER_ID","FIRST_NAME",vec);
					oper = userOper;
					break;
				case 7 :
					criteriaName = (String)ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.dept");
					valueVec = DBUtilities.getInstance().getResultVector("DepartmentDefinition",null,"DEPTNAME","DEPTNAME",vec);
					oper = deptOper;
					break;
				case 8 :
					criteriaName = (String)ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.criteria.ciname");
					valueVec = DBUtilities.getInstance().getResultVector("CI",null,"CIID","CINAME",vec);
					oper = wsOper;
					break;
				case 9 :
					criteriaName = (String)ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.priority");
					valueVec = DBUtilities.getInstance().getResultVector("PriorityDefinition",null,"PRIORITYID","PRIORITYNAME",vec);
					oper = priorityOper;
					break;
				case 10 :
					criteriaName = (String)ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.category");
					valueVec = DBUtilities.getInstance().getResultVector("CategoryDefinition",null,"CATEGORYID","CATEGORYNAME",vec);
					oper = categoryOper;
					break;
				case 11 :
					criteriaName = (String)ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.level");
					valueVec = DBUtilities.getInstance().getResultVector("LevelDefinition",null,"LEVELID","LEVELNAME",vec);
					oper = levelOper;
					break;
				case 12 :
					criteriaName = (String)ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.mode");
					valueVec = DBUtilities.getInstance().getResultVector("ModeDefinition",null,"MODEID","MODENAME",vec);
					oper = modeOper;
					break;
				case 13 :
					criteriaName = (String)ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reportcols.mod1.requeststatus");
					valueVec = DBUtilities.getInstance().getResultVector("StatusDefinition",null,"STATUSID","STATUSNAME",vec);
					oper = statusOper;
					break;
				case 14 :
					criteriaName = (String)ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.queue");
					valueVec = DBUtilities.getInstance().getResultVector("QueueDefinition",null,"QUEUEID","QUEUENAME",vec);
					oper = queueOper;
					break;
				case 49:
					criteriaName = (String)ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.subcategory");
					valueVec = DBUtilities.getInstance().getResultVector("SubCategoryDefinition",null,"SUBCATEGORYID","NAME",vec);
					oper = subcategoryOper;
					break;
				case 50:
					criteriaName = (String)ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.item");
					valueVec = DBUtilities.getInstance().getResultVector("ItemDefinition",null,"ITEMID","NAME",vec);
					oper = itemcategoryOper;
					break;
				case 51:
					criteriaName = (String)ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.itil.common.urgency");
					valueVec = DBUtilities.getInstance().getResultVector("UrgencyDefinition",null,"URGENCYID","NAME",vec);
					oper = urgencyOper;
					break;
				case 52:
					criteriaName = (String)ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.problem.impact");
					valueVec = DBUtilities.getInstance().getResultVector("ImpactDefinition",null,"IMPACTID","NAME",vec);
					oper = impactOper;
					break;
				case 53:
					criteriaName = (String)ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.requesttype");
					valueVec = DBUtilities.getInstance().getResultVector("RequestTypeDefinition",null,"REQUESTTYPEID","NAME",vec);
					oper = requestTypeOper;
					break;
				case 54:
					criteriaName = (String)ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.site");
					valueVec = DBUtilities.getInstance().getResultVector("SDOrganization",null,"ORG_ID","NAME",vec);
					oper = siteOper;
					break;
				case 55:
					criteriaName = (String)ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.serviceaffected");
					valueVec = DBUtilities.getInstance().getResultVector("ServiceDefinition",null,"SERVICEID","NAME",vec);
					oper = serviceOper;
					break;
				case 57:
					criteriaName = (String)ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesterDef.vipuser");
					// For this code vec holds a single Boolean[]. Each element becomes a localized
					// yes or no.
					Boolean[] eachVal = (Boolean[]) vec.get(0);
					for (int i = 0; i < eachVal.length; i++) {
						Boolean val = eachVal[i];
						if (val.equals(Boolean.TRUE)) {
							valueVec.add(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.settings.yes"));
						} else {
							valueVec.add(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.settings.no"));
						}
					}
					oper = isVipOper;
					break;
				default :
					// Codes with no case keep an empty valueVec and a null label.
					oper = udfVecOper;
					break;
			}
			// Loop for UDF Values
			if(criteria == 0){
				valueVec = vec;
				isCommaToBeHandled = false;
				logger.log(Level.FINE," criteria {0}",criteria);
				// udfVec is filled from the "UDFVector" request attribute only when it is still
				// empty. The indexes below are parallel vectors, read by the same position l.
				if(udfVec == null || udfVec.isEmpty()){
					udfVec = (Vector) request.getAttribute("UDFVector");
				}
				Vector aliasVec = (Vector) udfVec.get(1);
				Vector selValueVec = (Vector) udfVec.get(8);
				Vector udfTypeVec     = (Vector)udfVec.get(3);
				Vector udfSubTypeVec  = (Vector)udfVec.get(5);
				logger.log(Level.INFO,"udfName : {0} ",udfName);
				logger.log(Level.INFO,"udfMap : {0} ",udfMap);
				logger.log(Level.INFO,"udfMap1 : {0} ",udfMap1);
				logger.log(Level.INFO,"udfValue : {0}",udfValue);

				for (int i =0; i< udfName.size(); i++){
					String crit = (String)udfName.get(i);
					// udfMap must hold an Integer operator for every name in udfName. A missing
					// entry throws when it is unboxed.
					oper = (Integer)udfMap.get(crit);
					valueVec = (Vector)udfMap1.get(crit);
					vec = valueVec;
					for(int l=0; l< aliasVec.size(); l++){
						String tempStr = (String)selValueVec.get(l);
						if(tempStr.equals(crit)){
							criteriaName = (String)aliasVec.get(l);
							String udfType = (String)udfTypeVec.get(l);
							String udfSubType = (String)udfSubTypeVec.get(l);
							// For text and pick-list fields, '*' is stripped only from the stored
							// value string (vec). The displayed names in nameStr keep the raw
							// values.
							if((udfType.startsWith("UDF_CHAR") && (udfSubType.equals("Single Line") ||
								 udfSubType.equals("Multi Line"))) || udfSubType.equals("Pick List")){
								vec = replaceLocalVec(valueVec,"*","");
							}
						}
					}

					logger.log(Level.FINE," criteria {0}",criteria);
					logger.log(Level.FINE," vec {0}",vec);
					logger.log(Level.FINE," valueVec {0}",valueVec);
					String nameStr = makeStringHandleComma(valueVec);
						logger.log(Level.FINE," nameStr 111 {0}",nameStr);
					logger.log(Level.FINE," nameStr 222 {0}",nameStr);
					String str = crit +","+ makeStringHandleComma(vec);
					// Each field gets its own row, numbered upward from rowCount. The increment is
					// local, so the caller's count does not move.
					setRowValues(rowCount++,criteriaName,str,getAsOrVal(nameStr, isCommaToBeHandled),oper,f,request);
				}
			}else{
				// The check is on the selected IDs, but the removal is from the looked-up names.
				// The "none" label is then appended at the end, e.g. IDs ["2","-3"] give names
				// [name of 2, none].
				if(vec.contains(noneNumericEqStr)){
					valueVec.remove(noneNumericEqStr);
					valueVec.add(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesterDef.none"));
				}
				logger.log(Level.FINE," criteria {0}",criteria);
				logger.log(Level.FINE," vec {0}",vec);
				logger.log(Level.FINE," valueVec {0}",valueVec);
				// The separator carries its own quotes, e.g. names ["High","Low"] join as: High"
				// or "Low.
				String nameStr = strUtil.makeSeparatedString(valueVec,"\" " + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.or") + " \"");
				logger.log(Level.FINE," nameStr 111 {0}",nameStr);
				logger.log(Level.FINE," nameStr 222 {0}",nameStr);
				// The stored value is the criterion code, a comma, then the selected IDs.
				String str = criteria +","+ strUtil.makeString(vec);
				setRowValues(rowCount,criteriaName,str,nameStr,oper,f,request);
			}


		}
	}
