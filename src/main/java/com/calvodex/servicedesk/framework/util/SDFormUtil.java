package com.calvodex.servicedesk.framework.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.struts.action.ActionForm;

public class SDFormUtil 
{
	 private static Logger logger = Logger.getLogger(SDFormUtil.class.getName());

	 private static SDFormUtil sdFormUtil = null;
	 private static MessageUtil messageUtil = null;
	 
	 public static synchronized SDFormUtil getInstance()
	 {
		 if(sdFormUtil == null)
		 {
			 sdFormUtil = new SDFormUtil();
			 messageUtil = MessageUtil.getInstance();
		 }
		 return sdFormUtil;
	 }
	 
	 /**
	  * 
	  * @param getMethod : 	name of the getter method of the form without the "get" prefix.
	  * @param form		 :	ActionForm object
	  * @return			 : 	returns the return value of the getter method for the passed form object.
	  * @throws Exception
	  */
	 public Object getFormMethodReturnValue(String getMethod,ActionForm form) throws Exception
	 {
	 	Class[] params =  new Class[0];
		Object[] paramsObj = new Object[0];
		String formMethodStr = "get"+getMethod;
		Method formMethod = getFormMethod(form.getClass(),formMethodStr,params);		
		Object formValue = formMethod.invoke(form,paramsObj);
		
		return formValue;
	 }
	 
	 public Object getMethodReturnValue(String methodName,Object classObject,List parameters) throws Exception
	 {
	 	int paramsLength= parameters.size();
	 	Class[] params = new Class[paramsLength];
	 	Object[] paramsObj = new Object[paramsLength];
	 	for(int i=0; i < paramsLength; i++)
	 	{
	 		params[i]  = new Object().getClass();
	 		paramsObj[i] = parameters.get(i);
	 	}
	 	Method formMethod = getFormMethod(classObject.getClass(),methodName,params);
	 	return formMethod.invoke(classObject,paramsObj);
	 }
	 
	 public Method getFormMethod(Class formClass,String formMethodStr,Class[] params) throws Exception
	 {
	 	Method formMethod = null;
		try
		{
			formMethod = formClass.getDeclaredMethod(formMethodStr,params);
		}
		catch(NoSuchMethodException noException)
		{
			if(formClass.getSuperclass() != null && !(formClass.getSuperclass().getName()).equals("org.apache.struts.action.ActionForm"))
			{	formMethod = getFormMethod(formClass.getSuperclass(),formMethodStr,params);
			}
			else
				throw noException;
		}
		return formMethod;
	 }
	 
	 /**
	  * @param form			: ActionForm Object
	  * @param request		: Service Desk Request Object
	  * @param htmlTOJForm	: HTMLName TO JFormMethodName Hash
	  * @throws Exception
	  */
	 public void loadEntityhtmlTOJForm(ActionForm form,SDRequestWrapper request,Map htmlTOJForm) throws Exception
	 {
	 	try
		{
			ArrayList parameterList = Collections.list(request.getParameterNames());
			Class[] params = new Class[1];
			params[0] = new Object().getClass();
			Object[] paramsObj = new Object[1];
			String formMethodStr = null;
			for(Iterator iter = htmlTOJForm.keySet().iterator(); iter.hasNext();)
			{
				String htmlParameter = (String) iter.next();
				if(!parameterList.contains(htmlParameter))
				{
					continue;
				}
				formMethodStr = "set"+(String)htmlTOJForm.get(htmlParameter);
				paramsObj[0] = request.getParameterValues(htmlParameter);
				if(paramsObj[0] != null && "null".equals(paramsObj[0].toString()))
				{
					paramsObj[0] = null;
				}
				logger.log(Level.INFO,"Method--->"+formMethodStr+"parameter value--->"+paramsObj[0]);
				
				String[]ParameterValue = (String[]) paramsObj[0];
				if(ParameterValue != null && ParameterValue.length == 1){
					if(ParameterValue[0] != null && !("null".equals(ParameterValue[0]))){
						paramsObj[0] = ParameterValue[0];
					}else{
						paramsObj[0] = null;
					}		
				}
				Method formMethod = getFormMethod(form.getClass(),formMethodStr,params);
				formMethod.invoke(form,paramsObj);
			}
				if(form instanceof SDPBaseForm)
 				{
 					SDPBaseForm formObj = (SDPBaseForm)form;
 					formObj.setInlineImages(request.getParameterValues("INLINEIMAGES"));
 					formObj.setRealPath(request.getRealPath("/"));
 					formObj.setMOD_IND(request.getParameter("MOD_IND"));
 					formObj.setSubModule(request.getParameter("submodule"));
					
 				}
 				
				
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Error Occuered While Loading request Attributes to Form");
			e.printStackTrace();
			ServiceDeskException sde = new ServiceDeskException("Error Occuered While Loading request Attributes to Form");
			sde.setStatusMessageForm(messageUtil.constructMSGForm("error","sdp.common.error.database.loadinginput"));
			throw sde;
		}
	 }
	 
	/**
	 * @param dob			: DataObject which has to be populated to Form 
	 * @param form			: ActionForm populated via this Method
	 * @param dbTOJForm		: DBColumnName TO FormMethodName Hash
	 * @throws Exception
	 */
	 public void updateDOTOForm(DataObject dob,ActionForm form,Hashtable dbTOJForm) throws Exception
	 {
	 	try
		{
			Hashtable tableRows = new Hashtable();
			loadDOTOHash(dob, tableRows);
			
			String dbColumn = null;
			
			for(Enumeration keys = dbTOJForm.keys(); keys.hasMoreElements();)
			{	
				dbColumn = (String)keys.nextElement();
				if("uvhPKColumn".equals(dbColumn) || "uvhFKList".equals(dbColumn))
				{
					continue;
				}
				loadRowToFormValues(dbColumn,dbTOJForm,tableRows,form);
				
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Error Occuered While Loading DB Attributes to Form"+e);
			e.printStackTrace();
			ServiceDeskException sde = new ServiceDeskException("Error Occuered While Loading DB Attributes to Form");
			sde.setStatusMessageForm(messageUtil.constructMSGForm("error","sdp.common.error.database.loadingdata"));
			throw sde;
		}
	 }
	 /**
	  * @param updateEntityDO : DataObject which has to be updated with the Form Contents 
	  * @param form			: ActionForm which is to be loaded to DO
	  * @param dbTOJForm	: DBColumnName TO FormMethodName Hash
	  * @return	: Updated DataObject
	  * @throws Exception
	  */
	 public DataObject updateFormToDO(DataObject updateEntityDO,ActionForm form,Hashtable dbTOJForm) throws Exception
	 {
	 	return updateFormToDO(updateEntityDO, form, dbTOJForm, false);
	 }

	 /**
	  * With addRow, a table of the form that has no row in the DataObject gets its row added.
	  */
	 public DataObject updateFormToDO(DataObject updateEntityDO,ActionForm form,Hashtable dbTOJForm,boolean addRow) throws Exception
	 {
	 	try
		{
			Hashtable tableRows = new Hashtable();
			loadDOTOHash(updateEntityDO, tableRows);
			List tablesInDO = new ArrayList(updateEntityDO.getTableNames());
			
			String dbColumn = null;
			
			for(Enumeration keys = dbTOJForm.keys(); keys.hasMoreElements();)
			{
				dbColumn= (String)keys.nextElement();
				if("uvhPKColumn".equals(dbColumn) || "uvhFKList".equals(dbColumn))
				{
					continue;
				}
				loadFormValuesToRow(dbColumn,dbTOJForm,tableRows,form);	
			}
		
			String tableName = null;
			for(Enumeration rowKeys = tableRows.keys(); rowKeys.hasMoreElements();)
			{
				tableName = (String)rowKeys.nextElement();
				if(addRow && !tablesInDO.contains(tableName))
				{
					updateEntityDO.addRow((Row)tableRows.get(tableName));
					continue;
				}
				updateEntityDO.updateRow((Row)tableRows.get(tableName));
			}
			
			return updateEntityDO;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Error Occuered While Updating Form Attributes to DO"+e);
			ServiceDeskException sde = new ServiceDeskException("Error Occuered While Updating Form Attributes to DO");
			sde.setStatusMessageForm(messageUtil.constructMSGForm("error","sdp.common.error.database.updatinginput"));
			throw sde;
		}
	 	
	 }
	 private void loadDOTOHash(DataObject updateEntityDO,Hashtable tableRows) throws Exception
	 {
		List tableList = updateEntityDO.getTableNames();
		Object tableName;
		for(int i=0;i<tableList.size();i++)
		{
			tableName = tableList.get(i);
			tableRows.put(tableName,updateEntityDO.getRow(tableName.toString()));
		}
	 }
	 /**
	  * @param form			: ActionForm which is to be loaded to new DO and returned 
	  * @param dbTOJForm		: DBColumnName TO FormMethodName Hash
	  * @return				: New DataObject populated with the contents of the form object passed
	  * @throws Exception
	  */
	 public DataObject loadFormToDO(ActionForm form,Hashtable dbTOJForm) throws Exception
	 {
		return loadFormToDO(form,dbTOJForm,null);
	 }
	 
	 public DataObject loadFormToDO(ActionForm form,Hashtable dbTOJForm,DataObject newEntityDO) throws Exception
	 {	
	 	try
		{
			String UVHPkColumn = (String)dbTOJForm.get("uvhPKColumn");
			Hashtable tableRows = new Hashtable();
		
			String dbColumn = null;
			for(Enumeration keys = dbTOJForm.keys(); keys.hasMoreElements();)
			{
				dbColumn = (String)keys.nextElement();
				if("uvhPKColumn".equals(dbColumn) || "uvhFKList".equals(dbColumn) || UVHPkColumn.equals(dbColumn))
				{
					continue;
				}
				loadFormValuesToRow(dbColumn,dbTOJForm,tableRows,form);
			}
		
			mapUVHValueToChildTables(dbTOJForm,tableRows);
	
			if(newEntityDO == null)
			{
				newEntityDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			}
		
			String tableName = null;
		
			for(Enumeration rowKeys = tableRows.keys(); rowKeys.hasMoreElements();)
			{
				tableName = (String)rowKeys.nextElement();
				newEntityDO.addRow((Row)tableRows.get(tableName));
				
			}
			
			return newEntityDO;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Error Occuered While Loading Form Attributes to DO");
			e.printStackTrace();
			ServiceDeskException sde = new ServiceDeskException("Error Occuered While Loading Form Attributes to DO");
			sde.setStatusMessageForm(messageUtil.constructMSGForm("error","sdp.common.error.database.loadinginput"));
			throw sde;
		}

		
	 }
	 
	 /**
	  * For a row which has the value of an column of the parent table then than has to be set to all the columns of the child tables we will specify the
	  * key in the map with a special tag called uvhPKColumn and its tablename will be its value , similarly uvhFKList can be specified to list all the
	  * FK tables along with their FK columns of that particular row .
	  * @param dbTOJForm
	  * @param tableRows
	  * @throws Exception
	  */
	 private void mapUVHValueToChildTables(Hashtable dbTOJForm,Hashtable tableRows) throws Exception
	 {
	 	String UVHPKColumn = (String)dbTOJForm.get("uvhPKColumn");
		String UVHPKTable = UVHPKColumn.substring(0,UVHPKColumn.indexOf(":"));
		UVHPKColumn = UVHPKColumn.substring(UVHPKColumn.indexOf(":")+1);
		Row pkRow = (Row)tableRows.get(UVHPKTable);
		String[] fkArray = (String[])dbTOJForm.get("uvhFKList");
		
		if(fkArray == null) return;	

		String fkTableName = null;
		String fkColumnName = null;

		for(int i=0; i<fkArray.length ; i++)
		{
			fkTableName = fkArray[i].substring(0,fkArray[i].indexOf(":"));
			fkColumnName =fkArray[i].substring(fkArray[i].indexOf(":")+1);
			((Row)tableRows.get(fkTableName)).set(fkColumnName,pkRow.get(UVHPKColumn));
		}
	 }
	 
	 private void loadFormValuesToRow(String dbColumn,Hashtable dbTOJForm,Hashtable tableRows,ActionForm form) throws Exception
	 {
	 	Class[] params = new Class[0];
		Object[] paramsObj = new Object[0];
		String formMethodStr = "get"+(String)dbTOJForm.get(dbColumn);
		Method formMethod = getFormMethod(form.getClass(),formMethodStr,params);
		logger.log(Level.FINE,"loadFormValuesToRow formMethodStr--->"+formMethodStr);
		Object formValue = formMethod.invoke(form,paramsObj);
		
		String tableName = dbColumn.substring(0,dbColumn.indexOf(":"));
		if((tableRows.get(tableName) == null))
				tableRows.put(tableName,new Row(tableName));
				
		Row row = (Row)tableRows.get(tableName);
		dbColumn = dbColumn.substring(dbColumn.indexOf(":")+1);
		row.set(dbColumn,formValue);
		
	 }
	 
	 /**
	  * Sets the row value of the given column to the form. Returns false when the DataObject has no row for the column's table.
	  */

	 private Boolean loadRowToFormValues(String dbColumn,Hashtable dbTOJForm,Hashtable tableRows,ActionForm form) throws Exception
	 {
	 	String tableName = dbColumn.substring(0,dbColumn.indexOf(":"));
	 	Row row = (Row)tableRows.get(tableName);
		if(row == null){
			return false;
		}
		Class[] params = new Class[1];
		params[0] = new Object().getClass();
		Object[] paramsObj  = new Object[1];
		String formMethodStr ="set"+(String)dbTOJForm.get(dbColumn);
		logger.log(Level.FINE,"formMethodStr--->"+formMethodStr+"dbColumn-->"+dbColumn);
		Method formMethod = getFormMethod(form.getClass(),formMethodStr,params);
		dbColumn = dbColumn.substring(dbColumn.indexOf(":")+1);
		paramsObj[0] = row.get(dbColumn);
		formMethod.invoke(form,paramsObj);
		return true;
	 }
	 
	 
	 /**
	  * 
	  * @param dob				: dataObject
	  * @param dbRowToFormMethodMap	: Map 	which represents db row values to form methods mapping containing the following informations in 
	  *								  map key and values resp. <BR>
	  *									TableName.ColumnName:ColumnValue -as key,  dbColumnName:formMethodName -as value <BR>
	  *								  where  <BR>
	  *									1. The Columnname, ColumnValue are the columnname and columnvalue of the row which is used to idealy identify a particular row. <BR>
	  *									2. dbColumnName is the column in the db row which is synchronized with the form field. <BR>
	  *									3. formMethodName is the form method name without the "get/set" prefix. <BR>
	  * @param form				: ActionForm instance. 
	 * @param isDBToForm	  If set to <code>true</code> the db row values are copied to the form. If set to <code>false</code> the form values are copied to the db rows.
	  * @throws Exception
	  */
	  public void syncDBRowsToFormMethods(DataObject dob,Map dbRowToFormMethodMap,ActionForm form,boolean isDBToForm) throws Exception
	  {
	  	
	  	Iterator iter = dbRowToFormMethodMap.keySet().iterator();
		String tableName = "";
		String columnName = "";
		String columnValue = "";
		while(iter.hasNext())
		{
			String key = (String)iter.next();
			tableName = key.substring(0,key.indexOf("."));
			columnName = key.substring(key.indexOf(".")+1,key.indexOf(":"));
			columnValue = key.substring(key.indexOf(":")+1);
			Row row = dob.getRow(tableName, new Criteria(Column.getColumn(tableName,columnName),columnValue,QueryConstants.EQUAL));
			if(isDBToForm){
					updateDORowToForm(row,(String)dbRowToFormMethodMap.get(key),form);
			}else{ 
					updateFormToDORow(row,(String)dbRowToFormMethodMap.get(key),form,dob);
			}
			
		}
	  }
	  
	  /**
	  	* @param row : Reference to Dataobjects Row Value.
	  	* @param mapValue : Actual mapping between dbcolumn and formMethod.
	  	* @param form : Reference to the form 
	  	* @throws Exception
	  	*/ 
	  private void updateDORowToForm(Row row, String mapValue ,ActionForm form  ) throws Exception
	  {
	  	if(row != null){
				String formMethodString = mapValue.substring(mapValue.indexOf(":")+1 );
				Object dbValue = row.get(mapValue.substring(0,mapValue.indexOf(":")));
				setFormMethodValue(form,formMethodString,dbValue);
		}
	  }
	  
   	 /**
	  	* @param row : Reference to Dataobjects Row Value.	
	  	*	@param mapValue	:	Actual mapping between dbcolumn and formMethod.
	  	* @param form : Reference to the form 
	  	* @throws Exception
	  	*/
  	private void updateFormToDORow(Row row , String mapValue  , ActionForm form ,DataObject dob ) throws Exception
  	{
  		if(row != null)
  		{
  			Object formMethodValue = getFormMethodReturnValue(mapValue.substring( mapValue.indexOf(":")+1) ,  form) ;
  			row.set(mapValue.substring(0,mapValue.indexOf(":")), formMethodValue);
  			dob.updateRow(row);
  		}
  	}
	  
	  /**
	 * @param form : ActionForm Object
	 * @param formMethod : Form method name without "get/set" prefix
	 * @param value : row value
	 * @throws Exception
	 */
	public void setFormMethodValue(ActionForm form ,String formMethod , Object value) throws Exception
	{
	  	Class[] params = new Class[1] ;
	  	params[0] = new Object().getClass();
		Object[] paramsObj = new Object[1];
		
		String formMethodStr = "set"+formMethod;
		Method  methodObj = getFormMethod(form.getClass() , formMethodStr  ,params );
		
		paramsObj[0] = value;
		methodObj.invoke(form,paramsObj);
	}

	/**
	 * A request over the map's values, as the forms read their parameters
	 * @param asText : whether each value is given as its text (false: as it is)
	 */
	public SDRequestWrapper loadMapToRequestWrapper(Map inputMap, boolean asText)
	{
		Map params = new java.util.HashMap(inputMap);
		if(asText)
		{
			params.replaceAll((key, value) -> value == null ? null : value.toString());
		}
		return new SDRequestWrapper(params);
	}
  	
	
	  


}
