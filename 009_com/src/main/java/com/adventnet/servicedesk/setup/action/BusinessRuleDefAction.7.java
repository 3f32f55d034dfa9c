package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDRuleFilterUtil;
import com.adventnet.servicedesk.setup.form.BusinessRuleDefForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;

public class BusinessRuleDefAction extends Action
{
	private static Logger logger = Logger.getLogger(BusinessRuleDefAction.class.getName());
	private StringUtil strUtil = new StringUtil();

	/**
	 * Builds the rule query from the 20 condition rows of the form. Each row's value and condition
	 * code are folded into one Criteria.
	 */
	private SelectQueryImpl getRuleSelectQuery(BusinessRuleDefForm f) throws Exception
	{
		logger.log(Level.FINE,"INSIDE - 2");
		Criteria queryCriteria = null;
		String comp = f.getAndor();
		boolean isAnd = false;
		// Only the exact string "and" joins the rows with AND. Null or any other value, including
		// "AND", gives false.
		if( comp != null && comp.equals("and"))
			isAnd = true;
		
		String val1 = f.getRowVal1();
		String val2 = f.getRowVal2();
		String val3 = f.getRowVal3();
		String val4 = f.getRowVal4();
		String val5 = f.getRowVal5();
		String val6 = f.getRowVal6();
		String val7 = f.getRowVal7();
		String val8 = f.getRowVal8();
		String val9 = f.getRowVal9();
		String val10 = f.getRowVal10();
		String val11 = f.getRowVal11();
		String val12 = f.getRowVal12();
		String val13 = f.getRowVal13();
		String val14 = f.getRowVal14();
		String val15 = f.getRowVal15();
		String val16 = f.getRowVal16();
		String val17 = f.getRowVal17();
		String val18 = f.getRowVal18();
		String val19 = f.getRowVal19();
		String val20 = f.getRowVal20();
		
		String condVal1 = f.getRowCondVal1();
		String condVal2 = f.getRowCondVal2();
		String condVal3 = f.getRowCondVal3();
		String condVal4 = f.getRowCondVal4();
		String condVal5 = f.getRowCondVal5();
		String condVal6 = f.getRowCondVal6();
		String condVal7 = f.getRowCondVal7();
		String condVal8 = f.getRowCondVal8();
		String condVal9 = f.getRowCondVal9();
		String condVal10 = f.getRowCondVal10();
		String condVal11 = f.getRowCondVal11();
		String condVal12 = f.getRowCondVal12();
		String condVal13 = f.getRowCondVal13();
		String condVal14 = f.getRowCondVal14();
		String condVal15 = f.getRowCondVal15();
		String condVal16 = f.getRowCondVal16();
		String condVal17 = f.getRowCondVal17();
		String condVal18 = f.getRowCondVal18();
		String condVal19 = f.getRowCondVal19();
		String condVal20 = f.getRowCondVal20();
		// Each call gets the criteria built so far and returns the combined one, so the rows must
		// be applied in order from 1 to 20.
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val1,queryCriteria,isAnd,condVal1,"request");
		logger.log(Level.FINE," queryCriteria {0}",queryCriteria);
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val2,queryCriteria,isAnd,condVal2,"request");
		logger.log(Level.FINE," queryCriteria {0}",queryCriteria);
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val3,queryCriteria,isAnd,condVal3,"request");
		logger.log(Level.FINE," queryCriteria {0}",queryCriteria);
                
	  	queryCriteria = SDRuleFilterUtil.getRuleCriteria(val4,queryCriteria,isAnd,condVal4,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val5,queryCriteria,isAnd,condVal5,"request");
                logger.log(Level.FINE,"Error begins here");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val6,queryCriteria,isAnd,condVal6,"request");
                logger.log(Level.FINE,"Error ends here");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val7,queryCriteria,isAnd,condVal7,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val8,queryCriteria,isAnd,condVal8,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val9,queryCriteria,isAnd,condVal9,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val10,queryCriteria,isAnd,condVal10,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val11,queryCriteria,isAnd,condVal11,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val12,queryCriteria,isAnd,condVal12,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val13,queryCriteria,isAnd,condVal13,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val14,queryCriteria,isAnd,condVal14,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val15,queryCriteria,isAnd,condVal15,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val16,queryCriteria,isAnd,condVal16,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val17,queryCriteria,isAnd,condVal17,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val18,queryCriteria,isAnd,condVal18,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val19,queryCriteria,isAnd,condVal19,"request");
		queryCriteria = SDRuleFilterUtil.getRuleCriteria(val20,queryCriteria,isAnd,condVal20,"request");
		logger.log(Level.FINE," queryCriteria {0}",queryCriteria);	
		
		SelectQueryImpl sqi = createSelectQuery();
		// The criteria from all 20 rows replaces any criteria already set on the new query.
		sqi.setCriteria(queryCriteria);
		// The SQL string is built here only so it can be logged.
		logger.log(Level.FINE,"constructed query = {0}",RelationalAPI.getInstance().getSelectSQL(sqi));
		logger.log(Level.FINE,"  sqi getRuleSelectQuery ::::: {0}",sqi);
	
		return sqi;
	}
	
	
	/**
	 * Fills action slot 1 to 20 with its label and value. Any other count matches no case and sets
	 * nothing.
	 */
	private void setRowActionValues(int rowActionCount, String val, String text, BusinessRuleDefForm f, HttpServletRequest request)
	{
		// The label may hold the HTML apostrophe entity, which is decoded before it is stored on
		// the form.
		text=text.replaceAll("&#39;","'");
		switch(rowActionCount)
		{
			case 1:
				f.setRowActionName1(text);
				f.setRowActionVal1(val);
				break;
			case 2:
				f.setRowActionName2(text);
				f.setRowActionVal2(val);
				break;
			case 3:
				f.setRowActionName3(text);
				f.setRowActionVal3(val);
				break;
			case 4:
				f.setRowActionName4(text);
				f.setRowActionVal4(val);
				break;
			case 5:
				f.setRowActionName5(text);
				f.setRowActionVal5(val);
				break;
			case 6:
				f.setRowActionName6(text);
				f.setRowActionVal6(val);
				break;
			case 7:
				f.setRowActionName7(text);
				f.setRowActionVal7(val);
				break;
			case 8:
				f.setRowActionName8(text);
				f.setRowActionVal8(val);
				break;
			case 9:
				f.setRowActionName9(text);
				f.setRowActionVal9(val);
				break;
			case 10:
				f.setRowActionName10(text);
				f.setRowActionVal10(val);
				break;
			case 11:
				f.setRowActionName11(text);
				f.setRowActionVal11(val);
				break;
			case 12:
				f.setRowActionName12(text);
				f.setRowActionVal12(val);
				break;
			case 13:
				f.setRowActionName13(text);
				f.setRowActionVal13(val);
				break;
			case 14:
				f.setRowActionName14(text);
				f.setRowActionVal14(val);
				break;
			case 15:
				f.setRowActionName15(text);
				f.setRowActionVal15(val);
				break;
			case 16:
				f.setRowActionName16(text);
				f.setRowActionVal16(val);
				break;
			case 17:
				f.setRowActionName17(text);
				f.setRowActionVal17(val);
				break;
			case 18:
				f.setRowActionName18(text);
				f.setRowActionVal18(val);
				break;
			case 19:
				f.setRowActionName19(text);
				f.setRowActionVal19(val);
				break;
			case 20:
				f.setRowActionName20(text);
				f.setRowActionVal20(val);
				break;
		
		}
	}


	/**
	 * Rebuilds one condition row of the form from a stored criterion. The '*' wildcards in names
	 * are turned back into a condition code and label, and the stripped text is kept.
	 */
	private void setRowValues(int row,String criteriaName, String values, String names,int oper, BusinessRuleDefForm f,HttpServletRequest request) throws Exception
	{
		String condVal = null;
		String condName = null;
          											
		// To find out whether '*' exists or not.
       		   
               		int firstPerInd = names.indexOf("*");
               		int lastPerInd = names.lastIndexOf("*");
               		int valLength = names.length();
								
               		logger.log(Level.FINE,"  firstPerInd {0}",firstPerInd);
					logger.log(Level.FINE,"  lastPerInd {0}",lastPerInd);
					logger.log(Level.FINE,"  valLength {0}",valLength);
					logger.log(Level.FINE,"  names {0}",names);
					logger.log(Level.FINE,"  values {0}",values);
								
					// Two or more '*' means a contains pattern, and only the text between the
					// first and last '*' is kept. For example, "*abc*" gives "abc". With oper 0,
					// 1, 8 or 9 the stars are left in names.
					if(firstPerInd != -1 && lastPerInd != -1 && firstPerInd != lastPerInd)
					{
						if(oper == 2)
						{
							condVal = "1";  
							condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.contains"); // contains
							names = names.substring(firstPerInd+1,lastPerInd);
						}
						else if(oper == 3)
						{
							condVal = "2";
							condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.dncontain"); // does not contain
							names = names.substring(firstPerInd+1,lastPerInd);
						}
						else if(oper == 0 || oper == 8)
						{
							condVal = "3";
							condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.is"); // is
						}
						else if(oper == 1 || oper == 9)
						{
							condVal = "4";
							condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.isnot");				
						}

					}
					else if(firstPerInd == valLength - 1 && oper == 2 && ( firstPerInd == lastPerInd) )  // ends with :-- "xxxxxxxx*"
					{
						condVal = "5";
						condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.begins"); // begins with
						names = names.substring(0,firstPerInd);
					}
					else if(firstPerInd == 0 && oper == 2 && ( firstPerInd == lastPerInd) )  // begin with :-- "*xxxxxxx"
					{
						condVal = "6";
						condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.ends"); // ends with
						names = names.substring(1,valLength);
					}
					else if(oper == 0 || oper == 8)
					{
						condVal = "3";
						condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.is"); // is
					}
					else if(oper == 1 || oper == 9)
					{
						condVal = "4";
						condName = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.rule.addrule.condition.isnot");
					}

								logger.log(Level.FINE,"  values {0}",values);
		
					logger.log(Level.FINE,"  *********************************************************************************** ");
					logger.log(Level.FINE,"  *********************************************************************************** ");
					logger.log(Level.FINE,"  firstPerInd {0}",firstPerInd);
					logger.log(Level.FINE,"  lastPerInd {0}",lastPerInd);
					logger.log(Level.FINE,"  valLength {0}",valLength);
					logger.log(Level.FINE,"  condVal {0}",condVal);
					logger.log(Level.FINE,"  condName {0}",condName);
					logger.log(Level.FINE,"  criteriaName {0}",criteriaName);
					logger.log(Level.FINE,"  criteriaName {0}",criteriaName);
					
					// The label shown in the row is the criteria name followed by the localized
					// condition word, with the encoded apostrophe turned back into a plain one.
					condName=criteriaName+" "+condName;
					condName=condName.replaceAll("&#39;","'");
					
					logger.log(Level.FINE,"  condName {0}",condName);
					logger.log(Level.FINE,"  values {0}",values);
					logger.log(Level.FINE,"  names {0}",names);
					logger.log(Level.FINE,"  oper {0}",oper);
					logger.log(Level.FINE,"  *********************************************************************************** ");
					logger.log(Level.FINE,"  *********************************************************************************** ");
					
		logger.log(Level.FINE,"row {0}",row);
           
		// Rows run from 1 to 20. Any other row number matches no case and leaves the form
		// unchanged.
		switch(row)
		{
			case 1:
			
				f.setRowVal1(values);
				f.setRowName1(names);
				f.setRowCond1(condName);
				f.setRowCondVal1(condVal);
				break;
			case 2:
		
				f.setRowVal2(values);
				f.setRowName2(names);
				f.setRowCond2(condName);
				f.setRowCondVal2(condVal);
				break;
			case 3:
			
				f.setRowVal3(values);
				f.setRowName3(names);
				f.setRowCond3(condName);
				f.setRowCondVal3(condVal);
				break;
			case 4:
			
				f.setRowVal4(values);
				f.setRowName4(names);
				f.setRowCond4(condName);
				f.setRowCondVal4(condVal);
				break;
			case 5:
			
				f.setRowVal5(values);
				f.setRowName5(names);
				f.setRowCond5(condName);
				f.setRowCondVal5(condVal);
				break;
			case 6:
		
				f.setRowVal6(values);
				f.setRowName6(names);
				f.setRowCond6(condName);
				f.setRowCondVal6(condVal);
				break;
			case 7:
		
				f.setRowVal7(values);
				f.setRowName7(names);
				f.setRowCond7(condName);
				f.setRowCondVal7(condVal);
				break;
			case 8:
		
				f.setRowVal8(values);
				f.setRowName8(names);
				f.setRowCond8(condName);
				f.setRowCondVal8(condVal);
				break;
			case 9:
		
				f.setRowVal9(values);
				f.setRowName9(names);
				f.setRowCond9(condName);
				f.setRowCondVal9(condVal);
				break;
			case 10:
			
				f.setRowVal10(values);
				f.setRowName10(names);
				f.setRowCond10(condName);
				f.setRowCondVal10(condVal);
				break;
			case 11:
			
				f.setRowVal11(values);
				f.setRowName11(names);
				f.setRowCond11(condName);
				f.setRowCondVal11(condVal);
				break;
			case 12:
	
				f.setRowVal12(values);
				f.setRowName12(names);
				f.setRowCond12(condName);
				f.setRowCondVal12(condVal);
				break;
			case 13:

				f.setRowVal13(values);
				f.setRowName13(names);
				f.setRowCond13(condName);
				f.setRowCondVal13(condVal);
				break;
			case 14:
         
				f.setRowVal14(values);
				f.setRowName14(names);
				f.setRowCond14(condName);
				f.setRowCondVal14(condVal);
				break;
			case 15:
		
				f.setRowVal15(values);
				f.setRowName15(names);
				f.setRowCond15(condName);
				f.setRowCondVal15(condVal);
				break;
			case 16:

                                f.setRowVal16(values);
                                f.setRowName16(names);
                                f.setRowCond16(condName);
                                f.setRowCondVal16(condVal);
                                break;
                        case 17:

                                f.setRowVal17(values);
                                f.setRowName17(names);
                                f.setRowCond17(condName);
                                f.setRowCondVal17(condVal);
                                break;
                        case 18:

                                f.setRowVal18(values);
                                f.setRowName18(names);
                                f.setRowCond18(condName);
                                f.setRowCondVal18(condVal);
                                break;
                        case 19:

                                f.setRowVal19(values);
                                f.setRowName19(names);
                                f.setRowCond19(condName);
                                f.setRowCondVal19(condVal);
                                break;
                        case 20:

                                f.setRowVal20(values);
                                f.setRowName20(names);
                                f.setRowCond20(condName);
                                f.setRowCondVal20(condVal);
                                break;

		}
		
	}


	private String getAsOrVal(String str)
	{
		// Without the flag, values are split on every comma by makeVector, so a value cannot hold
		// a comma.
		return getAsOrVal(str, false);
	}

	private String getAsOrVal(String str, boolean isCommaToBeModified)
	{
		logger.log(Level.FINE," str {0}",str);
		String val = null;
		String valStr = null;
		if(str != null)
		{
			Vector vec = new Vector();
			if(!isCommaToBeModified)
			{
			vec = strUtil.makeVector(str,",");
        	}
			else
			{
				// Splits only on a lone comma and swallows the spaces after it, so a doubled comma
				// stays inside one value and is then collapsed. For example, "a,,b, c" gives "a,b"
				// and "c".
				String[] tempVal = str.split("(?<!,),(?!,) *");
				for(String tempVal1 : tempVal)
				{
					if(tempVal1 != null)
					{
						tempVal1 = tempVal1.trim();
						tempVal1 = tempVal1.replaceAll(",,",",");
						vec.addElement(tempVal1);
					}
				}
			}
				// The wildcard shape is read only from the first value, before replaceLocalVec is
				// applied, so the '*' placement of later values has no effect.
				valStr = (String)vec.get(0);
				vec = replaceLocalVec(vec,"*","");
				for(int i=0;i<vec.size();i++)
				{
					if(val == null)
					{
						val = "\"" + (String)vec.get(i);
					}
					else
					{
						// Joins each value in quotes with " or ". For example, ["a","b"] gives "a"
						// or "b", wrapped in the closing quote added below.
						val = val + "\" or \"" + (String)vec.get(i);
					}
				}
			val = val+"\"";
		}

		// Only the first value decides where '*' is added around the whole quoted result. For
		// example, "*x*,y" gives "*\"x\" or \"y\"*" and "x*" gives "\"x\"*".
		int firstPerInd = valStr.indexOf("*");
		int lastPerInd = valStr.lastIndexOf("*");
		int valLength = valStr.length();

		if(firstPerInd != -1 && lastPerInd != -1 && firstPerInd != lastPerInd)
		{
			val = "*" + val + "*";
		}
		else if(firstPerInd == valLength - 1 && ( firstPerInd == lastPerInd) )
		{
			val = val + "*";
		}
		else if(firstPerInd == 0 && ( firstPerInd == lastPerInd) )
		{
			val = "*" + val ;
		}
		logger.log(Level.FINE," val {0}",val);
		logger.log(Level.FINE," valStr {0}",valStr);

		return val;
	}
	
}
