package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;

/**
 * This Class is to get the join tables and table names involved
 * due to the selected fields in the SQL
 *
 */
public class CustomReportDBParser {

	private DataObject tableJoinDetails = null;
	/**
	 * Keyed by the map2 submodule id, with the join type as value. Insertion order is kept, so
	 * join rows are added in the order the tables were reached.
	 */
	private HashMap data = new LinkedHashMap();
	private Vector result = new Vector();
	private ArrayList selectedColumns = null;
	private String joinon = null;
	private Long map2ID,columnID;

	/**
	 * Function to parse the column from DB which is mapped as the map2id of the table
	 * @param columnDetails
	 * @param moduleId
	 * @throws Exception
	 */
	private void parseTables(ArrayList columnDetails,Long moduleId) throws Exception
	{
		//true when no columns are selected or a column is present in the selected fields of the SQL
		boolean first = false;
		Long subModuleID = new Long(-1);
		if(selectedColumns == null || selectedColumns.size() == 0){
			first = true;
		}
		Row row = null;
		// Depth first: each mapped submodule is put in the pending map before its own columns are
		// parsed.
		for(Object obj : columnDetails){
			row = (Row)obj;
			//map2SubModule Id can be -1 which means its the last table mapped
			map2ID = (Long)row.get("MAP2SUBMODULE");
			columnID=(Long)row.get("COLUMN_ID");
			//Finding the sub module id to which the above map2 id module is mapped to
			subModuleID = (Long)row.get("SUBMODULE_ID");
			if(selectedColumns != null && selectedColumns.contains(columnID)){
				first = true;
			}
			if(map2ID.longValue() == -1){
				//Reached the last table
				continue;
			}
			// Join type comes from the submodule that owns this column, which is the table on the
			// near side of the mapping.
			joinon = (String)tableJoinDetails.getRow("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"),subModuleID,QueryConstants.EQUAL)).get("JOIN_TYPE");
			//Getting the column details for the selected submoduleid
			ArrayList tmp = getSubModuleColumnDetails(map2ID,moduleId);
			if(tmp.size() > 0){
				data.put(map2ID,joinon);
				parseTables(tmp,moduleId);
			}
		}
		// A selected column was seen on this path, so every pending submodule is moved into the
		// result and the pending map is emptied.
		if(first){
			Set col = data.keySet();
			if(col.size() > 0){
				Object[] obj = col.toArray();
				if(obj != null && obj.length > 0){
					int l = obj.length;
					for(int i = 0; i< l;i++){
						result.add(tableJoinDetails.getRow("ReportSubModules", new 	Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"),obj[i],QueryConstants.EQUAL)));
					}
					//Removing elements added from the list after calculation
					for(int i = 0; i< l;i++){
						data.remove(obj[i]);
					}
				}
			}
		}else{
			// All rows here share one submodule, which is the map2 key that led into this level.
			// Its entry is dropped, since nothing below needs it. With no rows the id stays -1 and
			// nothing is removed.
			if(subModuleID.longValue() != -1){
				data.remove(subModuleID);
			}
		}
	}

	/**
	 * Result and pending map are fields, so a second call on the same parser adds to the rows of
	 * the first.
	 */
	public Vector getJoinTables(Long moduleId,ArrayList selectedColumns) throws Exception{
		this.selectedColumns = selectedColumns;
		Long subModuleID = getBaseSubModuleID(moduleId);
		// A base id of 0 or less returns an empty vector.
		if(subModuleID > 0){
			tableJoinDetails = getJoinTableDetails(moduleId);
			ArrayList columnDetails = getSubModuleColumnDetails(subModuleID,moduleId);
			//Adds the main module details
			result.add(tableJoinDetails.getRow("ReportSubModules",new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"),new Long(subModuleID),QueryConstants.EQUAL)));
			if(columnDetails.size() > 0){
				//Parsing the tables and forming the join list
				parseTables(columnDetails,moduleId);
			}
		}
		return result;
	}

	/**
	 * Method to get the base module to which all the
	 * tables are inter-related
	 * The base table is got from the ReportSubModule_Mapping
	 * @param moduleId
	 * @return
	 * @throws Exception
	 */
	private Long getBaseSubModuleID(Long moduleId) throws Exception{
		DataObject dObj = ReportUtil.getInstance().getModuleNames();
		Row row = dObj.getRow("ReportSubModule_Mapping", new Criteria(Column.getColumn("ReportSubModule_Mapping","MODULE_ID"),moduleId,QueryConstants.EQUAL));
		Long subModuleID = row == null ? null : (Long)row.get("BASE_SMID");
		if(subModuleID == null){
			throw new Exception("Sub module not found !!!");//No I18N
		}
		return subModuleID;
	}

	/**
	 * Gets the tables and the join queries and the corresponding
	 * Map2Table mappings
	 * @return
	 * @throws Exception
	 */
	private DataObject getJoinTableDetails(Long moduleId) throws Exception{
			LinkedHashMap reportModules = new LinkedHashMap();
			DataObject dObject = ReportUtil.getInstance().getModuleNames();
			ArrayList parentModuleIds = new ArrayList();
			if(dObject.containsTable("Report_Modules")){
			 Long tempModuleId = moduleId;
			  	// Climbs the parent chain from the given module. The last id added can be null
			  	// when the top module row has no parent.
			  	while(tempModuleId != null){
			  	Long parent_id = null;
			  	Criteria cri = new Criteria(Column.getColumn("Report_Modules","MODULE_ID"), tempModuleId, QueryConstants.EQUAL);
			  	Iterator it = dObject.getRows("Report_Modules", cri);
			  	if(it.hasNext()){
			  		Row userRow = (Row)it.next();
			  		parent_id = (Long)userRow.get("PARENT_ID");
			  		parentModuleIds.add(parent_id);
			  	}
			  	tempModuleId = parent_id !=null ? parent_id : null;
			  	}
			  }
			  return ReportUtil.getInstance().getSubModules(moduleId,parentModuleIds);
	}

	/**
	 * Method to get the column details of a particular sub module
	 * @param subModuleID
	 * @return
	 * @throws Exception
	 */
	private ArrayList getSubModuleColumnDetails(Long subModuleID,Long moduleId) throws Exception{
		  ArrayList list = new ArrayList();
		  // Loads the columns of the whole module, then keeps only those of the given submodule.
		  DataObject dObject = ReportUtil.getInstance().getAllReportColumnDetails(moduleId);
          Iterator it = dObject.getRows("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails","SUBMODULE_ID"), subModuleID, QueryConstants.EQUAL));
          while(it.hasNext()){
        	list.add(it.next());
          }
          return list;
	}

}
