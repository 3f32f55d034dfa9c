package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderUtil {

    /**
     * Each technician id maps to a list: an empty JSONObject, then the name. When any status data
     * exists, the list also gets the status (or "logout" when the id has none) and "leave" for
     * technicians on leave.
     */
    public JSONObject getTechID_NameModel() throws Exception {
				
		Hashtable hash = ServiceDeskUtil.getInstance().getAllTechnician();
		JSONObject techStatus = TechnicianAvailabilityUtil.getInstance().getAllTechnicianStatus();
		ArrayList getTechOnLeave = new ArrayList();
		if(techStatus.opt("techOnLeave")!=null)
		{
			getTechOnLeave = CommonUtil.getJsonAsArrayList((JSONArray)techStatus.opt("techOnLeave"));
		}
		JSONObject techid_NameJson = new JSONObject();
		Enumeration e = hash.keys();
		while (e.hasMoreElements()) {
			Object id = e.nextElement();
			Object name = hash.get(id);
			ArrayList techArray = new ArrayList();
			techArray.add(new JSONObject());
			techArray.add(name);
			
			// With an empty status object every entry holds only two elements.
			if(techStatus.length()>0){
				Object availStatus = techStatus.opt(id.toString());
				if(availStatus!=null){				
					techArray.add(availStatus);
				}
				else{
					techArray.add("logout");
				}
				
				// The cast requires the technician keys to be Long. A match needs the leave list
				// to hold Long values equal to the id.
				if(getTechOnLeave.contains((Long)id)){
					techArray.add("leave");
				}
			}
			techid_NameJson.put(id.toString(), techArray);
		}
		
		return techid_NameJson;
	}

// Collects the columns that can be chosen in a filter for the given module; read from the cache, built and cached on a miss.
    public HashMap getColumnDetailsForFilter(Integer moduleId, Locale locale) throws Exception {
        HashMap hash = new LinkedHashMap();
        List tableName = new ArrayList(2);
        tableName.add("ReportColumnDetails");
        tableName.add("ColumnAliases");
        DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache(moduleId, tableName, true);
        if (dObj == null) {
            updateAdditionalFields();
            // The cached object is built with no type filter, so it holds every displayable column
            // of the module.
            dObj = getAvailableColumnForFilter(moduleId,null,locale);
            CacheManager.getCacheRepository().addToCache(moduleId,dObj, tableName);
        }

        if (dObj.containsTable("ReportColumnDetails")) {
            Iterator it = dObj.getRows("ReportColumnDetails");
            String col_id = null;
            String disp_name = null;
            Row userRow = null;
            SDResourceBundle bnd = new SDResourceBundle(locale);
            while (it.hasNext()) {
                userRow = (Row) it.next();
                col_id = userRow.get("COLUMN_ID").toString();
                disp_name = userRow.get("DISPLAY_NAME").toString();
                // The stored display name is tried as a resource key. When the lookup throws, the
                // raw name is kept.
                try {
                    disp_name = bnd.getString(disp_name);
                } catch (Exception e) {
                    //Given dispname is not a key
                }
                hash.put(col_id, disp_name);
            }
        }
        hash = ServiceDeskUtil.getInstance().getSortedHash(hash);
        return hash;
    }

    /**
     * On a cache miss this runs before the filter columns are read, so new or renamed additional
     * fields show up in the list that gets cached. Only non-encrypted aliases are added or updated
     * here. Encrypted ones that already have a report column are kept, because the removal pass
     * checks ColumnAliases without regard to encryption.
     */
    private void updateAdditionalFields() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ColumnAliases"));
        sql.addSelectColumn(new Column("ColumnAliases", "*"));
        Criteria encryptedCriteria=new Criteria(Column.getColumn("ColumnAliases", "IS_ENCRYPTED"), Boolean.valueOf(false), 0);
        sql.setCriteria(encryptedCriteria);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("ColumnAliases")) {
            Iterator it = dObject.getRows("ColumnAliases");
            Row userRow = null;
            while (it.hasNext()) {
                userRow = (Row) it.next();
                addORUpdate((String) userRow.get("TABLENAME"), (String) userRow.get("COLUMNNAME"), (String) userRow.get("ALIASNAME"), (String) userRow.get("ADMINLABEL"), (String) userRow.get("FIELD_TYPE"));
            }
        }
        // Removal runs after the add pass, once every current alias has its column.
        updateRemovedAdditionalFields();
    }

    // Traverses and removes the report columns of additional fields that no longer exist
    private void updateRemovedAdditionalFields() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ColumnAliases"));
        sql.addSelectColumn(new Column("ColumnAliases", "TABLENAME"));
        sql.addSelectColumn(new Column("ColumnAliases", "COLUMNNAME"));
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        // Distinct table names, in first-seen order.
        ArrayList tables = new ArrayList();
        if (dObject.containsTable("ColumnAliases")) {
            Iterator it = dObject.getRows("ColumnAliases");
            Row userRow = null;
            String tableName = null;
            while (it.hasNext()) {
                userRow = (Row) it.next();
                tableName = userRow.get("TABLENAME").toString();
                if (!tables.contains(tableName)) {
                    tables.add(tableName);
                }
            }
        }
        Row userRow = null;
        String tableName = null;
        int size = tables.size();
        if (size > 0) {
            tableName = null;
            for (int i = 0; i < size; i++) {
                tableName = (String) tables.get(i);
                sql = new SelectQueryImpl(new Table("ReportColumnDetails"));
                sql.addSelectColumn(new Column("ReportColumnDetails", "COLUMN_ID"));
                sql.addSelectColumn(new Column("ReportColumnDetails", "COLUMN_NAME"));
                Join join1 = new Join("ReportColumnDetails", "ReportSubModules", new String[]{"SUBMODULE_ID"}, new String[]{"SUBMODULE_ID"}, 2);
                sql.addJoin(join1);
                Criteria cri = new Criteria(new Column("ReportSubModules", "TABLE_NAME"), tableName, 0);
                sql.setCriteria(cri);
                dObject = DataAccessUtil.getInstance().get(sql);
                if (dObject.containsTable("ReportColumnDetails")) {
                    Iterator it = dObject.getRows("ReportColumnDetails");
                    userRow = null;
                    while (it.hasNext()) {
                        userRow = (Row) it.next();
                        // Any report column of a submodule backed by an alias table is deleted
                        // unless ColumnAliases has a row with the same table and column name. This
                        // makes one extra query per column.
                        if (isColumnRemoved(tableName, (String) userRow.get("COLUMN_NAME"))) {
                            ResourcesUtil.getInstance().delete(userRow);
                        }
                    }
                }
            }
        }
    }

    /**
     * True when no alias row matches both the table and the column name.
     */
    private boolean isColumnRemoved(String tableName, String columnName) throws Exception {

        Criteria cri = new Criteria(new Column("ColumnAliases", "TABLENAME"), tableName, 0);
        cri = cri.and(new Column("ColumnAliases", "COLUMNNAME"), columnName, 0);
        DataObject dObj = DataAccessUtil.getInstance().get("ColumnAliases", cri);
        if (dObj.size("ColumnAliases") > 0) {
            return false;
        }
        return true;
    }

    /**
     * dType receives the ADMINLABEL value and fieldType receives FIELD_TYPE. A type is recognised
     * when its name occurs anywhere in dType, and "Text Field" is tested first. A null dType, or a
     * null fieldType on a text field, throws.
     */
    private void addORUpdate(String tableName, String columnName, String displayName, String dType, String fieldType) throws Exception {
        SelectQuery sql = new SelectQueryImpl(new Table("ReportSubModules"));
        sql.addSelectColumn(new Column("ReportSubModules", "SUBMODULE_ID"));
        sql.addSelectColumn(new Column("ReportSubModules", "TABLE_NAME"));
        Criteria cri = new Criteria(new Column("ReportSubModules", "TABLE_NAME"), tableName, 0);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("ReportSubModules")) {
            Iterator it = dObject.getRows("ReportSubModules");
            Row row = null;
            while (it.hasNext()) {
                row = (Row) it.next();
                cri = new Criteria(new Column("ReportColumnDetails", "SUBMODULE_ID"), row.get("SUBMODULE_ID"), 0);
                cri = cri.and(new Column("ReportColumnDetails", "COLUMN_NAME"), columnName, 0);
                DataObject dObj = DataAccessUtil.getInstance().get("ReportColumnDetails", cri);
                if (dObj.containsTable("ReportColumnDetails") && dObj.size("ReportColumnDetails") > 0) {
                    // For an existing column the display name is always overwritten. DATA_TYPE and
                    // PICKSTATUS change only for text fields, so other types keep their stored
                    // values.
                    Row row1 = dObj.getFirstRow("ReportColumnDetails");
                    row1.set("DISPLAY_NAME", displayName);
                    if(dType.indexOf("Text Field")>=0){
                        row1.set("DATA_TYPE", new Long(4));
                         if (fieldType.indexOf("Pick List") >= 0) {
                            row1.set("PICKSTATUS", Boolean.TRUE);
                        } else {
                            row1.set("PICKSTATUS", Boolean.FALSE);
                        }
                    }

                    dObj.updateRow(row1);
                    ResourcesUtil.getInstance().update(dObj);
                } else {
                    // Cost fields never get a new report column, but an existing one is still
                    // updated above.
                    if ((dType.indexOf("Cost Field")<0)) {
                        DataObject DO = DataAccessUtil.getInstance().constructDataObject();
                        Row row1 = new Row("ReportColumnDetails");
                        row1.set("SUBMODULE_ID", row.get("SUBMODULE_ID"));
                        row1.set("COLUMN_NAME", columnName);
                        row1.set("DISPLAY_NAME", displayName);
                        // These two values let the new column pass the DISPLAY_STATUS and
                        // MAP2SUBMODULE conditions in getAvailableColumnForFilter.
                        row1.set("DISPLAY_STATUS", new Boolean(true));
                        row1.set("MAP2SUBMODULE", new Long(-1));
                        if(dType.indexOf("Text Field")>=0){
                            row1.set("DATA_TYPE", new Long(4));
                             if (fieldType.indexOf("Pick List") >= 0) {
                                // On insert, PICKSTATUS is set only for pick lists, while the
                                // update branch also writes false.
                                row1.set("PICKSTATUS", new Boolean(true));
                            }
                        }
                        else if (dType.indexOf("Numeric Field")>=0) {
                            row1.set("DATA_TYPE", new Long(3));
                         }else if (dType.indexOf("Date")>=0) {
                            row1.set("DATA_TYPE", new Long(6));
                         }
                        else if (dType.indexOf("Decimal")>=0) {
                            row1.set("DATA_TYPE", new Long(3));
                         }
                        DO.addRow(row1);
                        ResourcesUtil.getInstance().add(DO);
                    }
                }
            }
        }
	}

   /**
    * Returns "FIXED_LENGTH,ONLY_NUMERIC", for example "10,true". If nothing matches, the buffer is
    * empty. Several matches run together with no separator, as in "10,true5,false", and a null
    * value appends "null".
    */
   public StringBuffer getNumericAdditionalFieldLength(String columnName,String aliasName) throws Exception
    {
     StringBuffer fixedLength=new StringBuffer();
     SelectQueryImpl sql=new SelectQueryImpl(new Table("ColumnAliases"));
     sql.addSelectColumn(new Column("ColumnAliases","COLUMNALIASESID"));
     sql.addSelectColumn(new Column("ColumnAliases","FIXED_LENGTH"));
     sql.addSelectColumn(new Column("ColumnAliases","ONLY_NUMERIC"));
     Column column1=new Column("ColumnAliases", "COLUMNNAME");
     Criteria cri=new Criteria(column1, columnName, 0);
     Column column2=new Column("ColumnAliases", "ALIASNAME");
     cri=cri.and(column2, aliasName, 0);
     sql.setCriteria(cri);
     DataObject dObject = DataAccessUtil.getInstance().get(sql);
     if (dObject.containsTable("ColumnAliases")) {
            Iterator it = dObject.getRows("ColumnAliases");
            while(it.hasNext())
            {
                Row userRow=(Row)it.next();
                fixedLength.append(userRow.get("FIXED_LENGTH"));
                fixedLength.append(",");
                fixedLength.append(userRow.get("ONLY_NUMERIC"));
            }
     }
    return fixedLength;
    }

    /**
     * A null filters array skips the RDTDefinition join and type restriction. Otherwise only
     * columns whose TYPE_NAME is in filters are returned. Submodules with a one-to-many relation
     * are always left out.
     */
    public static DataObject getAvailableColumnForFilter(Integer mid, String[] filters,Locale locale) throws Exception {
        SelectQueryImpl sql=new SelectQueryImpl(new Table("ReportSubModules"));
        Join join1=new Join("ReportSubModules","ReportColumnDetails",new String[]{"SUBMODULE_ID"},new String[]{"SUBMODULE_ID"},2);
        sql.addJoin(join1);
        sql.addSelectColumn(new Column("ReportColumnDetails","*"));
        sql.addSortColumn(new SortColumn("ReportColumnDetails","ORDERID",true));
        Column column1=new Column("ReportSubModules", "MODULE_ID");
        Criteria cri=new Criteria(column1, mid, 0);
        Column column11=new Column("ReportSubModules", "ONE2MANYRELATION");
        cri=cri.and(column11, new Boolean(false), 0);
        if(filters!=null)
        {
         Join join2=new Join("ReportColumnDetails","RDTDefinition", new String[]{"DATA_TYPE"},new String[]{"TYPE_ID"},2);
         sql.addJoin(join2);
         Column column2=new Column("RDTDefinition", "TYPE_NAME");
         cri=cri.and(column2, filters, 8);
         sql.addSelectColumn(new Column("RDTDefinition","*"));
        }
        Column column3=new Column("ReportColumnDetails","DISPLAY_STATUS");
        cri=cri.and(column3, new Boolean(true), 0);
        Column column4=new Column("ReportColumnDetails","MAP2SUBMODULE");
        // MAP2SUBMODULE is compared with the string "-1", which matches the -1 written by
        // addORUpdate.
        cri=cri.and(column4, "-1", 0);

        //exclude the UDF sub modules 901, 902 and 903
        ArrayList<String> subModuleIDs = new ArrayList();
        subModuleIDs.add("901");
        subModuleIDs.add("902");
        subModuleIDs.add("903");
        Criteria excludeMultiUDF = new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subModuleIDs.toArray(), 9);

        cri = cri.and(excludeMultiUDF);

        // SystemInfo columns are hidden while the Assets module is disabled.
        if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
            Criteria excludeCriteria = new Criteria(new Column("ReportSubModules", "TABLE_NAME"), "SystemInfo", 3, false); // excluded hidden module data
            if(cri == null){
                cri = excludeCriteria;
            }else{
                cri = cri.and(excludeCriteria);
            }

        }
        // Impact and urgency columns are returned only under the Enterprise license.
        if(!"Enterprise".equals(ServiceDeskUtil.getInstance().getLicenseType())){
            Criteria excludeCriteria = new Criteria(new Column("ReportSubModules", "TABLE_NAME"), "ImpactDefinition", 3, false); // excluded hidden module data
            excludeCriteria = excludeCriteria.and(new Criteria(new Column("ReportSubModules", "TABLE_NAME"), "UrgencyDefinition", 3, false));
            if(!HdServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")){
            }
            if(cri == null){
                cri = excludeCriteria;
            }else{
                cri = cri.and(excludeCriteria);
            }

        }
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        return dObject;
}

    /**
     * The column's Java type name is reduced to one of four criteria groups. Any type not listed,
     * including numeric ones, falls into "Number". An unknown column id throws from getColumnType.
     */
    public static HashMap getCriteriasForFilter(String columnid) throws Exception{
        String dt=getColumnType(columnid);
        if("java.lang.String".equals(dt) || "javax.lang.Text".equals(dt))
            dt="String";
        else if("java.lang.Boolean".equals(dt))
            dt="Boolean";
        else if("java.util.Date".equals(dt))
            dt="Date";
        else
            dt="Number";
        HashMap hash=new LinkedHashMap();
        SelectQueryImpl sql=new SelectQueryImpl(new Table("ReportCriteria"));
        Join join1=new Join("ReportCriteria","ReportCriteriaType",new String[]{"CRITERIA_TYPEID"},new String[]{"CRITERIA_TYPEID"},2);
        sql.addJoin(join1);
        sql.addSelectColumn(new Column("ReportCriteria","CRITERIA_ID"));
        sql.addSelectColumn(new Column("ReportCriteria","CRITERIA_TYPEID"));
        sql.addSelectColumn(new Column("ReportCriteria","CRITERIA_NAME"));
        Column column1=new Column("ReportCriteriaType", "CRITERIA_TYPE");
        Criteria cri=new Criteria(column1, dt, 2);
        sql.setCriteria(cri);DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if(dObject.containsTable("ReportCriteria")){
            Iterator it=dObject.getRows("ReportCriteria");
            while(it.hasNext()){
                Row userRow=(Row)it.next();
                // The map is keyed by CRITERIA_ID in query order, so a repeated id keeps its last
                // name.
                hash.put(userRow.get("CRITERIA_ID"), userRow.get("CRITERIA_NAME"));
            }
        }
       return hash;
    }

    /**
     * Only the first joined type row is used. A column with no matching RDTDefinition row throws
     * instead of returning null.
     */
    public static String getColumnType(String columnid) throws Exception{
        SelectQueryImpl sql=new SelectQueryImpl(new Table("ReportColumnDetails"));
        Join join1=new Join("ReportColumnDetails","RDTDefinition",new String[]{"DATA_TYPE"},new String[]{"TYPE_ID"},2);
        sql.addJoin(join1);
        sql.addSelectColumn(new Column("RDTDefinition","TYPE_ID"));
        sql.addSelectColumn(new Column("RDTDefinition","TYPE_NAME"));
        Column column1=new Column("ReportColumnDetails", "COLUMN_ID");
        Criteria cri=new Criteria(column1, columnid, 0);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        String dt=null;
        if(dObject.containsTable("RDTDefinition")){
            Row row=dObject.getFirstRow("RDTDefinition");
            dt=row.get("TYPE_NAME").toString();
        }
        else
            throw new Exception("Column type not found!!!");
        return dt;
    }
}
