package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.setup.form.BusinessRuleDefForm;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;

/**
 * Builds the HTML summaries of business rules and the query used to load rule details.
 */
public class BusinessRuleDefAction extends Action {

	private static Logger logger = Logger.getLogger(BusinessRuleDefAction.class.getName());

	Vector udfVec = new Vector();
	private boolean isCommaToBeHandled = false;
	private String getBRCriteriaAndActions(Long ruleId, HttpServletRequest request, BusinessRuleDefForm brForm)throws Exception{
		brForm.getClass().getMethods();
		String andOr = (String)request.getAttribute("andor");
		String condition = "AND";
		StringUtil strUtil = StringUtil.getInstance();
		String fromModule = request.getParameter("from");
		// Only the value "off" switches the joining word to OR. A missing attribute or any other
		// value keeps AND.
		if(andOr != null && andOr.equals("off"))
		{
			condition = "OR";
		}
		String ruleName = brForm.getRuleName();
		SDResourceBundle bnd = new SDResourceBundle(request);
                XSSEncoder xssEncoder = XSSEncoder.getInstance(); 
		StringBuffer ruleBuffer= new StringBuffer();
		// When a "from" parameter is given, the rule link opens the service catalog rule editor
		// instead of the plain rule editor.
		if(strUtil.EqualsNULL(fromModule)){
		ruleBuffer.append("<span><a href=\"/BusinessRuleDef.do?task=rule&mode=edit&id=").append(ruleId).append("\" class=\"buli_hdr\">").append(xssEncoder.encodeHTML(ruleName)).append("</a></span>");
		}else{
			ruleBuffer.append("<span><a href=\"/BusinessRuleDef.do?task=ServiceBR&from=SCatalog&mode=edit&id=").append(ruleId).append("\" class=\"buli_hdr\">").append(xssEncoder.encodeHTML(ruleName)).append("</a></span>");
			}
		String desc = brForm.getDescription();
		ruleBuffer.append("<div class=\"buli_des\">").append(xssEncoder.encodeHTML(desc)).append("</div>");

		ruleBuffer.append("<div class=\"buli_val \"><span class=\"buli_ahdr floatLeft\">");
		ruleBuffer.append(bnd.getString("sdp.admin.rule.addrule.criteria")).append(":").append("</span>");
		ruleBuffer.append("<span class=\"grey999\">");
		// Reads at most 20 criteria rows and stops at the first row whose condition is null, so
		// rows after a gap are never shown.
		for(int i=1;i<=20;i++){
			String rowName = "RowName"+i;
			String rowCondition = "RowCond"+i;
			String valueForRowCondition = getMethodValueForName(rowCondition,brForm);
			if(valueForRowCondition==null){
				break;
			}else{
				if(i>1)
					ruleBuffer.append(" <span class=\"pleft5 pright5 grey333\"> ").append(condition).append(" </span>");
				ruleBuffer.append("<span class=\"grey999\">");
				String valueForRow = getMethodValueForName(rowName,brForm);
				// A value longer than 100 characters keeps its first 99 characters plus ".....".
				// For example, a 150-character value is shown as 104 characters.
				if(valueForRow.length()>100){
				valueForRow = valueForRow.substring(0,99);
				valueForRow = valueForRow + ".....";
				}


                                // The condition and the value are HTML-encoded before they are
                                // appended, because both come from the form and end up in the
                                // page.
                                ruleBuffer.append(xssEncoder.encodeHTML(valueForRowCondition)).append(" ");
				ruleBuffer.append(xssEncoder.encodeHTML(valueForRow)).append("</span> ");
			}
		}
		
		ruleBuffer.append("</div>");
		
		ruleBuffer.append("<div class=\"buli_val floatLeft\"><span  class=\"buli_ahdr floatLeft\" >");
		ruleBuffer.append(bnd.getString("sdp.support.errorlog.listview.action")).append(":</span>");
		ruleBuffer.append("");
		// Actions are listed the same way, up to 20, stopping at the first null, and are joined
		// with "," and no space.
		for(int i=1;i<=20;i++){
			String rowActionname = "RowActionName"+i;
			String valueForRowAction = getMethodValueForName(rowActionname,brForm);
			if(valueForRowAction==null){
				break;
			}else{
				if(i>1)
					ruleBuffer.append(",");
				ruleBuffer.append("");
				if(valueForRowAction.length()>100){
					valueForRowAction = valueForRowAction.substring(0,99);
					valueForRowAction = valueForRowAction + ".....";
					}

			ruleBuffer.append(xssEncoder.encodeHTML(valueForRowAction));
			}
		}
		ruleBuffer.append("</div>");
		return ruleBuffer.toString();
	}
	/**
	 * Turns a field name into its getter name, for example "RowCond3" into "getRowCond3", and
	 * calls it on the form. A missing getter or a failing call is logged and gives null, the same
	 * as a null value, so callers cannot tell these cases apart.
	 */
	private String getMethodValueForName(String fieldName,BusinessRuleDefForm brForm){
		Object obj = null;
		try
		{
			String firstChar = fieldName.substring(0,1);
			fieldName = fieldName.substring(1);
			fieldName = "get"+firstChar.toUpperCase()+fieldName;
			Class c = brForm.getClass();
			Class[] param = null;
			Method method = c.getMethod(fieldName,param);
			Object[] temp = null;
			obj = method.invoke(brForm,temp);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while fetching value for the field : " + fieldName , e);
		}
		if(obj!=null){
			return obj.toString();
		}
		else{
			return null;
		}
	}
	/**
	 * Returns the HTML summary for each rule, keyed by its id. The list must hold Long values. A
	 * repeated id builds its summary again and replaces the earlier entry.
	 */
	public HashMap getRuleInfo(ArrayList ruleIds ,HttpServletRequest request) throws Exception{
		HashMap ruleIdHash = new HashMap();
				BusinessRuleDefForm brForm;
				try {
					// If loading the user-defined fields fails, the error is logged and the
					// summaries are still built with the previous vector.
					udfVec = HdServiceDeskUtil.getInstance().getUserDefinedFields4BR("WorkOrder_Fields");
					request.setAttribute("UDFVector", udfVec);
				} catch (Exception e) {
					logger.log(Level.SEVERE," Excpetion while trying to show the Business Rule Page.", e);
				}
			        for(int i=0;i<ruleIds.size();i++){
				  // Each rule gets a fresh form, so values from the previous rule do not carry
				  // over.
				  brForm = new BusinessRuleDefForm();
					Long ruleId = (Long)ruleIds.get(i);
					setBRFormValuesImpl(ruleId,brForm,request);
					String brCriteriaAndActions = getBRCriteriaAndActions(ruleId,request,brForm);
					ruleIdHash.put(ruleId,brCriteriaAndActions);
				}
		
		return ruleIdHash;
	}
	/*
	* Joins the values of the vector with commas. Once a value contains a comma, its commas are doubled
	* and " , " is used as the separator, so that such values are not split apart later.
	*/
	public String makeStringHandleComma(Vector v) {
		String Str = "";
		String el = "";
		Object[] elemArray=null;
		for(int i=0;i<v.size();i++){
			if(v.elementAt(i) instanceof Object[]) {
				elemArray = (Object[]) v.elementAt(i);
				for(int j=0;j<elemArray.length;j++){					
					if(el.equals(""))
								{
									if(elemArray[j].toString().contains(",")){
										// This is an instance field that the shown code only ever
										// sets to true. After one value with a comma, this call
										// and later calls on the same instance use " , " as the
										// separator.
										isCommaToBeHandled = true;
										el = elemArray[j].toString().replaceAll(",", ",,");
									}
									else{
										el = elemArray[j].toString();
									}
								}else
								{	
			                                                if(elemArray[j].toString().contains(",")){
			                                                        isCommaToBeHandled = true;
			                                                        el = el + " , " + elemArray[j].toString().replaceAll(",", ",,");
			                                                }else if(isCommaToBeHandled){ 
			                                                		el = el + " , " +elemArray[j];
			                                                }else{
							             		el  = el +"," + elemArray[j] ;
			                                                }        
						        }
			    }
			}
			else{
				if(v.elementAt(i).toString().contains(",")){
					isCommaToBeHandled = true;
					el = v.elementAt(i).toString().replaceAll(",", ",,");
				}else{
				el = v.elementAt(i).toString();
				}
			}
			if(el!=null)
			{
				el = el.trim();
				// The last element gets no trailing separator, so the result never ends in "," or
				// " , ".
				if(i==v.size() -1)
				{
					Str = Str + el  ;
				}else if(isCommaToBeHandled){ 
					Str = Str + el + " , ";
				}else{
					Str = Str + el +",";
				}
			}
		}
		if(isCommaToBeHandled){
			// Splits only on a single comma, which is the separator, and skips the spaces after
			// it, while doubled commas inside values stay whole. Example: values "a,b" and "c"
			// build "a,,b , c", which splits into "a,,b" and "c" and is rejoined as "a,,b , c".
			String[] newString  = Str.split("(?<!,),(?!,) *");
			Str = "";
			for(String s : newString){
				s = s.trim();
				Str = Str + s + " , ";
			}
			// Drops the " , " added after the last piece.
			Str = Str.substring(0, Str.lastIndexOf(" , "));
		}
		return Str;
	}
	/**
	 * Extends the rule query with joins from Rule_WOStates to each lookup table and selects all of
	 * their columns, so that one query loads the rule and its named states.
	 */
	private SelectQueryImpl createRuleSQWithStates(Long ruleID) throws Exception
	{
		SelectQueryImpl sqi = RequestActionExecutionUtil.getInstance().createRuleSelectQuery(ruleID);
			String[] joinCol51 = {"STATUSID"};
			String[] joinCol52 = {"STATUSID"};
			Join join5 = new Join("Rule_WOStates", "StatusDefinition", joinCol51, joinCol52, 1);
			sqi.addJoin(join5);

			String[] joinCol61 = {"PRIORITYID"};
			String[] joinCol62 = {"PRIORITYID"};
			Join join6 = new Join("Rule_WOStates", "PriorityDefinition", joinCol61, joinCol62, 1);
			sqi.addJoin(join6);

			String[] joinCol71 = {"CATEGORYID"};
			String[] joinCol72 = {"CATEGORYID"};
			Join join7 = new Join("Rule_WOStates", "CategoryDefinition", joinCol71, joinCol72, 1);
			sqi.addJoin(join7);
                    
    		String[] joinCol71a = {"SUBCATEGORYID"};
			String[] joinCol72b = {"SUBCATEGORYID"};
			Join join7a = new Join("Rule_WOStates", "SubCategoryDefinition", joinCol71a, joinCol72b, 1);
			sqi.addJoin(join7a);            
			String[] joinCol71c = {"ITEMID"};
			String[] joinCol72d = {"ITEMID"};
			Join join7b = new Join("Rule_WOStates", "ItemDefinition", joinCol71c, joinCol72d, 1);
			sqi.addJoin(join7b);            

			String[] joinCol81 = {"LEVELID"};
			String[] joinCol82 = {"LEVELID"};
			Join join8 = new Join("Rule_WOStates", "LevelDefinition", joinCol81, joinCol82, 1);
			sqi.addJoin(join8);

			String[] joinCol91 = {"QUEUEID"};
			String[] joinCol92 = {"QUEUEID"};
			Join join9 = new Join("Rule_WOStates", "QueueDefinition", joinCol91, joinCol92, 1);
			sqi.addJoin(join9);

			String[] joinCol101 = {"TECHNICIANID"};
			String[] joinCol102 = {"TECHNICIANID"};
			Join join10 = new Join("Rule_WOStates", "HelpDeskCrew", joinCol101, joinCol102, 1);
			sqi.addJoin(join10);

			String[] joinCol111 = {"TECHNICIANID"};
			String[] joinCol112 = {"USER_ID"};
			// This join starts from HelpDeskCrew, not Rule_WOStates. It is added after the
			// HelpDeskCrew join so that table is already part of the query.
			Join join11 = new Join("HelpDeskCrew", "AaaUser", joinCol111, joinCol112, 1);
			sqi.addJoin(join11);

			String[] joinColUrgencyA = {"URGENCYID"};
			String[] joinColUrgencyB = {"URGENCYID"};
			Join joinUrgency = new Join("Rule_WOStates", "UrgencyDefinition", joinColUrgencyA, joinColUrgencyB, 1);
			sqi.addJoin(joinUrgency);

			String[] joinColImpactA = {"IMPACTID"};
			String[] joinColImpactB = {"IMPACTID"};
			Join joinImpact = new Join("Rule_WOStates", "ImpactDefinition", joinColImpactA, joinColImpactB, 1);
			sqi.addJoin(joinImpact);

			String[] joinColRequestTypeA = {"REQUESTTYPEID"};
			String[] joinColRequestTypeB = {"REQUESTTYPEID"};
			Join joinRequestType = new Join("Rule_WOStates", "RequestTypeDefinition", joinColRequestTypeA, joinColRequestTypeB, 1);
			sqi.addJoin(joinRequestType);

			String[] joinColITService1 = {"SERVICEID"};
			String[] joinColITService2 = {"SERVICEID"};
			Join joinITService= new Join("Rule_WOStates", "ServiceDefinition", joinColITService1, joinColITService2, 1);
			sqi.addJoin(joinITService);

			String[] joinColTemplate1 = {"TEMPLATEID"};
			String[] joinColTemplate2 = {"TEMPLATEID"};
			Join joinTemplate = new Join("Rule_WOStates", "RequestTemplate_List", joinColTemplate1, joinColTemplate2, 1);
			sqi.addJoin(joinTemplate);

			sqi.addSelectColumn(Column.getColumn("StatusDefinition", "*"));
			sqi.addSelectColumn(Column.getColumn("PriorityDefinition", "*"));
			sqi.addSelectColumn(Column.getColumn("CategoryDefinition", "*"));
                    		sqi.addSelectColumn(Column.getColumn("SubCategoryDefinition", "*"));	

			sqi.addSelectColumn(Column.getColumn("ItemDefinition", "*"));		 

			sqi.addSelectColumn(Column.getColumn("LevelDefinition", "*"));
			sqi.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
			sqi.addSelectColumn(Column.getColumn("HelpDeskCrew", "*"));
			sqi.addSelectColumn(Column.getColumn("AaaUser", "*"));
			sqi.addSelectColumn(Column.getColumn("UrgencyDefinition", "*"));
			sqi.addSelectColumn(Column.getColumn("ImpactDefinition", "*"));
			sqi.addSelectColumn(Column.getColumn("RequestTypeDefinition", "*"));
			sqi.addSelectColumn(Column.getColumn("ServiceDefinition", "*"));
			sqi.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
		return sqi;
	}

}
