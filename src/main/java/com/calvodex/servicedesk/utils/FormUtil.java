/*
 * Reads and maintains form field options and a software package list kept in database tables, and
 * serves them as DataObjects and ordered maps. getFormFieldsDO loads FieldDefinition left-joined
 * with FieldValues. getOptionsForField groups those rows into one value-to-display map per field
 * and caches them together as a Hashtable. updateDCScriptsInfo brings the values of the scriptName
 * field in line with a supplied name-to-description table. The DCSoftwareInfo methods replace that
 * table's rows from a package Hashtable and read them back, sorted by name, as a name-to-type map
 * through a cache entry tied to the table.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FormUtil 
{
	private static com.calvodex.servicedesk.utils.FormUtil formUtil=null;
	private static java.util.logging.Logger logger= Logger.getLogger(com.calvodex.servicedesk.utils.FormUtil.class.getName());
		
	/**
	 * Protected so subclasses can call it; other code obtains the shared object through
	 * getInstance.
	 */
	protected FormUtil()
	{
		
	}
	
	/**
	 * Returns the shared instance, created on first call. If GlobalConfig has a row with CATEGORY
	 * "UtilClassInstance" and PARAMETER "FORMUTIL", its PARAMVALUE names the class to load. That
	 * class must extend FormUtil and be reflectively instantiable with no arguments. With no such
	 * row the edition's FORMUTIL class (conf/util-classes*.properties), else a plain FormUtil, is used. The choice is kept in a static field and is not re-read
	 * afterwards.
	 */
	public static com.calvodex.servicedesk.utils.FormUtil getInstance() throws Exception
	{
		if(formUtil == null)
		{
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("GlobalConfig"));
            sq.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "UtilClassInstance", QueryConstants.EQUAL);;
            crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"FORMUTIL", QueryConstants.EQUAL));
            sq.setCriteria(crit);
            DataObject dObj = DataAccessUtil.getInstance().get(sq);
            if(!dObj.isEmpty())
            {
                Row row         = dObj.getRow("GlobalConfig");
                // trim drops whitespace around the stored class name before Class.forName resolves
                // it; a class that cannot be found, or that fails the cast, throws before the
                // assignment, leaving formUtil null so the next call tries again.
                String utilClassName    = row.get("PARAMVALUE").toString().trim();
                formUtil = (com.calvodex.servicedesk.utils.FormUtil)Class.forName(utilClassName).newInstance();
            }
            else
            {
                // Without the setting, the edition's class named FORMUTIL, else this one.
                formUtil = (com.calvodex.servicedesk.utils.FormUtil) com.adventnet.servicedesk.utils.ServiceDeskUtil.getUtilClassInstance("FORMUTIL", null);
                if(formUtil == null)
                {
                    formUtil = new com.calvodex.servicedesk.utils.FormUtil();
                }
            }
		}
		return formUtil;
	}

	
	/**
	 * The left join keeps fields that have no FieldValues rows, so such fields still appear, with
	 * no values, in what getOptionsForField builds from this object.
	 */
	public DataObject getFormFieldsDO() throws Exception
	{
		ArrayList tableNames 	= new ArrayList();
		tableNames.add("FieldDefinition");
		tableNames.add("FieldValues");
		DataObject fieldsDO = (DataObject)com.adventnet.servicedesk.util.CacheUtil.getFromCache("FIELD_DETAILS_DO", tableNames, true);
		fieldsDO	= null;
		if(fieldsDO == null)
		{
			SelectQueryImpl sql 	= new SelectQueryImpl(Table.getTable("FieldDefinition"));       	
			sql.addSelectColumn(Column.getColumn("FieldDefinition", "*"));
			sql.addSelectColumn(Column.getColumn("FieldValues", "*"));
	    	sql.addJoin(new Join("FieldDefinition", "FieldValues", new String[]{"FIELDID"}, new String[]{"FIELDID"}, Join.LEFT_JOIN));
	    	fieldsDO = DataAccessUtil.getInstance().get(sql);
	    	// The loaded object is cached under FIELD_DETAILS_DO, tied to both tables it reads.
	    	com.adventnet.servicedesk.util.CacheUtil.addToCache("FIELD_DETAILS_DO", fieldsDO, tableNames);
		}
    	return fieldsDO;
	}

	/**
	 * Returns the value-to-display map for fieldName, or null when no FieldDefinition row has that
	 * name; a null fieldName makes Hashtable.get throw NullPointerException.
	 */
	public LinkedHashMap getOptionsForField(String fieldName) throws Exception
	{
		DataObject fieldsDO	=	getFormFieldsDO();
		Hashtable table = (Hashtable)com.adventnet.servicedesk.util.CacheUtil.getFromCache("FORM_FIELD_VALUES");
		if(table == null)
		{
			table = new Hashtable();
			// Example: a field with FIELDID 5 and FieldValues rows A→Alpha and B→Beta becomes
			// fieldName → {A=Alpha, B=Beta}; a field with no values gets an empty map.
			Iterator iter = fieldsDO.getRows("FieldDefinition");
			while(iter.hasNext()){
			   Row fieldRow = (Row)iter.next();
			   String fName = (String)fieldRow.get("FIELDNAME");
			   Long fieldId = (Long)fieldRow.get("FIELDID");
			   Criteria crit = new Criteria(Column.getColumn("FieldValues", "FIELDID"), fieldId, QueryConstants.EQUAL);
			   Iterator values = fieldsDO.getRows("FieldValues", crit);
			   LinkedHashMap map = new LinkedHashMap();
			   while(values.hasNext()){
				  Row valueRow = (Row)values.next();
				  System.out.println(valueRow);
				  // A repeated FIELDVALUE within one field keeps its first position but takes the
				  // later DISPLAYVALUE.
				  map.put(valueRow.get("FIELDVALUE"), valueRow.get("DISPLAYVALUE"));
				 }
			   // Two definitions with the same FIELDNAME leave only the later one's map.
			   table.put(fName, map);
			}
			ArrayList tableNames 	= new ArrayList();
			tableNames.add("FieldDefinition");
			tableNames.add("FieldValues");
			// The whole Hashtable is cached under FORM_FIELD_VALUES, tied to the same two tables
			// as the field DataObject.
			com.adventnet.servicedesk.util.CacheUtil.addToCache("FORM_FIELD_VALUES", table, tableNames);
		}
		System.out.println(table);
		return (LinkedHashMap)table.get(fieldName);
	}
	
	/**
	 * Treats each display value as a bundle key and replaces it with the bundle's text; the passed
	 * map itself is modified and returned, not copied.
	 */
	public LinkedHashMap convertToI18NText(SDResourceBundle bnd, LinkedHashMap fieldValues)
	{   
		Iterator iter = fieldValues.keySet().iterator();
		while(iter.hasNext())
		{
			// Keys and values must be Strings; both casts sit outside the try, so any other type
			// ends the call with ClassCastException.
			String key = (String)iter.next();
			String value = (String)fieldValues.get(key);
			try
			{
				// Replacing the value of an existing key is not a structural change, so the keySet
				// iterator stays valid; a failed lookup leaves the original text in place.
				fieldValues.put(key, bnd.getString(value));
			}
			catch(Exception ex)
			{
				//Do Nothing
			}
		}
		return fieldValues; 
	}
	
	/**
	 * Every DCSoftwareInfo row whose SOFTWAREID is not 0 is deleted before getSWPackageDO runs, so
	 * input that makes it throw still follows an issued delete.
	 */
	public void updateDCSoftwareInfo(Hashtable softwareDetails) throws Exception
	{
		Criteria delCrit	=	new Criteria(Column.getColumn("DCSoftwareInfo", "SOFTWAREID"), new Integer(0), QueryConstants.NOT_EQUAL);
		ResourcesUtil.getInstance().delete(delCrit);
		
		DataObject dataObject = getSWPackageDO(softwareDetails);
		ResourcesUtil.getInstance().add(dataObject);
	}
	
	/**
	 * Builds one DCSoftwareInfo row per entry; each value must be a HashMap holding String
	 * package_type, package_id and package_name, and the outer key is used only for the lookup.
	 */
	public DataObject getSWPackageDO(Hashtable softwareDetails)throws Exception{
		DataObject dataObject = new WritableDataObject();
		Iterator iter = softwareDetails.keySet().iterator();
		while(iter.hasNext()){
	    	  String key = (String) iter.next();
	    	  HashMap packageMap = (HashMap)softwareDetails.get(key);
	    	  String value = (String)packageMap.get("package_type");
	    	  Row softwareRow = new Row("DCSoftwareInfo");
	    	  // SOFTWARETYPE is 2 for EXE and 1 otherwise, so MSI and unknown types both give 1; a
	    	  // null package_type throws NullPointerException. Example: {package_id=42,
	    	  // package_name=Viewer, package_type=EXE} gives SOFTWAREID 42, SOFTWARENAME Viewer,
	    	  // SOFTWARETYPE 2.
	    	  int installType = 1;
	    	  if(value.equals("MSI")){
	    		 installType = 1; } else if(value.equals("EXE")){
	    			 installType = 2;}
	    	  // new Long(String) throws NumberFormatException for a non-numeric package_id.
	    	  softwareRow.set("SOFTWAREID", new Long((String)packageMap.get("package_id")));
	    	  softwareRow.set("SOFTWARENAME", (String)packageMap.get("package_name"));
	    	  softwareRow.set("SOFTWARETYPE", installType);
	    	  dataObject.addRow(softwareRow);
		}
		return dataObject;
	}
	
	/**
	 * Checks the cache under DC_SOFTWARE_DO first; on a miss it loads through
	 * getSoftwareListDOFromDB and caches the result tied to DCSoftwareInfo, so the cached copy
	 * keeps the name order.
	 */
	public DataObject getSoftwareListDO() throws Exception{
		DataObject softwareDO = (DataObject) com.adventnet.servicedesk.util.CacheUtil.getFromCache("DC_SOFTWARE_DO");
		if(softwareDO == null){
			softwareDO = getSoftwareListDOFromDB();
			ArrayList tableNames 	= new ArrayList();
			tableNames.add("DCSoftwareInfo");
			com.adventnet.servicedesk.util.CacheUtil.addToCache("DC_SOFTWARE_DO", softwareDO, tableNames);
		}
		logger.log(Level.INFO,"Do Is : " + softwareDO);
		return softwareDO;
	}
	
	public DataObject getSoftwareListDOFromDB() throws Exception{
		SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("DCSoftwareInfo"));
		sqlImpl.addSelectColumn(Column.getColumn("DCSoftwareInfo","*"));
		// Ascending by SOFTWARENAME; getSoftwareListFromDO builds its LinkedHashMap in this row
		// order.
		sqlImpl.addSortColumn(new SortColumn(Column.getColumn("DCSoftwareInfo","SOFTWARENAME"), true));
		DataObject softwareDO = DataAccessUtil.getInstance().get(sqlImpl);
		return softwareDO;
	}
	
	/**
	 * Maps SOFTWARENAME to SOFTWARETYPE in row order; rows with the same name keep the first
	 * position and the later type.
	 */
	public LinkedHashMap getSoftwareListFromDO(DataObject softwareDO) throws Exception
	{
		LinkedHashMap map		=	new LinkedHashMap();
		Iterator iter	=	softwareDO.getRows("DCSoftwareInfo");
		while(iter.hasNext()){
		   Row softwareRow = (Row)iter.next();
		   map.put((String)softwareRow.get("SOFTWARENAME"), softwareRow.get("SOFTWARETYPE"));
		}
		return map;
	}
	
	public LinkedHashMap getSoftwareList() throws Exception
	{
		DataObject softwareDO = getSoftwareListDO();
		LinkedHashMap map = getSoftwareListFromDO(softwareDO);
		return map;
	}
	
	// Maps columnName to clmnName for every row of the given table, sorted by clmnName
	public LinkedHashMap getlistforSW(String tableName, String columnName, String clmnName) throws Exception
	{
		SelectQueryImpl sqlImpl	=	new SelectQueryImpl(new Table(tableName));
		sqlImpl.addSelectColumn(Column.getColumn(tableName,"*"));
		Criteria domainCrit	=	null;
		// Only for aaalogin, rows whose clmnName equals "-" are left out.
		if(tableName.equalsIgnoreCase("aaalogin"))
		{
		domainCrit	=	new Criteria(Column.getColumn(tableName, clmnName), "-", QueryConstants.NOT_EQUAL);
		sqlImpl.setCriteria(domainCrit);
		}
		sqlImpl.addSortColumn(new SortColumn(Column.getColumn(tableName,clmnName), true));
		DataObject resultDO		=	DataAccessUtil.getInstance().get(sqlImpl);
		LinkedHashMap		map		=	new LinkedHashMap();
		Iterator iter			=	resultDO.getRows(tableName);
		while(iter.hasNext())
		{
		   Row softwareRow = (Row)iter.next();
		   // A repeated columnName keeps its first slot but takes the later clmnName value.
		   map.put((String)softwareRow.get(columnName), softwareRow.get(clmnName));
		}
		return map;
	}
	/**
	 * Gives a one-entry map from CINAME to that entry's WORKORDERID as text only when exactly one
	 * item is associated with the work order; zero or several give an empty map. woID must parse
	 * as a long, or NumberFormatException is thrown.
	 */
	public LinkedHashMap ciforWorkOrderID(String woID, String useragent) throws Exception
	{
		ArrayList<HashMap<String, Object>> ciList = WorkOrderToCIUtil.getInstance().getAssociatedCIDetails(new Long(woID),useragent);
		int size=ciList.size();
		String ciName = "";
		Long ciId = null;
		LinkedHashMap map = new LinkedHashMap();
		if(size==1){
			for(HashMap<String, Object> itr:ciList){
				ciName = (String)itr.get("CINAME");
				ciId = (Long)itr.get("WORKORDERID");
				map.put(ciName, String.valueOf(ciId));
			}
		}
		return map;
	}
	
	/**
	 * Brings the scriptName field's values in line with scriptDetails (name → description), which
	 * is modified. Example: stored a(x) and b(y) with map {a=x, b=z, c=w}: a matches and leaves
	 * the map, b is deleted and written again with z, and c is added.
	 */
	public void updateDCScriptsInfo(Hashtable scriptDetails) throws Exception
	{
		DataObject fieldsDO		=	getFormFieldsDO();
		Criteria fieldCrit		=	new Criteria(Column.getColumn("FieldDefinition", "FIELDNAME"), "scriptName", QueryConstants.EQUAL);
		Row scriptFieldRow		=	fieldsDO.getRow("FieldDefinition", fieldCrit);
		if(scriptFieldRow == null)
		{
			// Without a scriptName field definition nothing is deleted or written.
			return;
		}
		Long scriptFieldId	=	(Long)scriptFieldRow.get("FIELDID");
		Criteria fieldValueCrit		=	new Criteria(Column.getColumn("FieldValues", "FIELDID"), scriptFieldId, QueryConstants.EQUAL);
		Iterator iter	=	fieldsDO.getRows("FieldValues", fieldValueCrit);
		ArrayList deleteList	=	new ArrayList();
		while(iter.hasNext())
		{
			Row	row		=	(Row)iter.next();
			String scriptName	=	(String)row.get("FIELDVALUE");
			Long	valueId		=	(Long)row.get("VALUEID");
			
			if(!scriptDetails.containsKey(scriptName))
			{
				deleteList.add(valueId);
			}
			else
			{
				String desc			=	(String)scriptDetails.get(scriptName);
				String descInDB		=	(String)row.get("DESCRIPTION");
				// A null DESCRIPTION counts as empty, so it matches an empty description in the
				// map.
				if(descInDB == null)
				{
					descInDB	=	"";
				}
				if(descInDB.equals(desc))
				{
					scriptDetails.remove(scriptName);
				}
				else
				{
					deleteList.add(valueId);
				}
			}
				
		}
		// The delete runs only when at least one value is stale, so an IN criterion never gets an
		// empty array.
		if(deleteList.size() > 0)
		{	
			Criteria deleteCrit		=	new Criteria(Column.getColumn("FieldValues", "VALUEID"), deleteList.toArray(new Long[deleteList.size()]), QueryConstants.IN);
			ResourcesUtil.getInstance().delete(deleteCrit);
		}
		DataObject	dataObject 			= 	new WritableDataObject();
		Iterator	newScriptsIter		=	scriptDetails.keySet().iterator();
		while(newScriptsIter.hasNext())
		{
			String key		=	(String)newScriptsIter.next();
			String value	=	(String)scriptDetails.get(key);
			// Each name still in the map becomes a row whose FIELDVALUE and DISPLAYVALUE are both
			// the name and whose DESCRIPTION is the map's value.
			Row		newFieldValRow	=	new Row("FieldValues");
			newFieldValRow.set("FIELDID",scriptFieldId);
			newFieldValRow.set("FIELDVALUE",key);
			newFieldValRow.set("DISPLAYVALUE",key);
			newFieldValRow.set("DESCRIPTION",value);
			dataObject.addRow(newFieldValRow);	
		}
		ResourcesUtil.getInstance().update(dataObject);
	}
}
