package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHSettings;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lookups behind the custom report builder. The definition tables are read whole and cached, so
 * rows from the cache getters are shared by every caller.
 */
public class ReportUtil
{
    private static Logger logger = Logger.getLogger(ReportUtil.class.getName());

    private String ellipsis = "...";
    
    public DataObject getCriterias(Long moduleId, Long columnId,Locale locale) throws Exception
    {
        String dt = null;
        boolean text = false;
        // A null columnId leaves dt and cri null, so every ReportCriteria row is returned and no
        // ReportCriteriaType row is added.
        if(columnId != null)
        {
            dt = getColumnType(columnId, moduleId,locale);
            if("java.lang.String".equals(dt))
            {
                dt = "String";
            }
            else if("javax.lang.Text".equals(dt))
            {
                dt = "String";
                text = true;
            }
            else if("java.lang.Boolean".equals(dt))
            {
                dt = "Boolean";
            }
            else if("java.util.Date".equals(dt))
            {
                dt = "Date";
            }
            else
            {
                dt = "Number";
            }
        }
        DataObject dObj = getReportCriterias();
        Criteria cri = null;
        DataObject tmpdObj = DataAccessUtil.getInstance().constructDataObject();
        if(dt != null)
        {
            DataObject rct = getReportCriteriaTypes();
            Row row = rct.getRow("ReportCriteriaType", new Criteria(Column.getColumn("ReportCriteriaType","CRITERIA_TYPE"),dt,QueryConstants.EQUAL));
            tmpdObj.addRow(row);
            Column column1 = Column.getColumn("ReportCriteria", "CRITERIA_TYPEID");
            cri = new Criteria(column1,(Long)row.get("CRITERIA_TYPEID"),QueryConstants.EQUAL);
            // The text flag only narrows the String criteria. It never changes the type row that
            // is looked up.
            if(text)
            {
                // text columns leave out the "is" and "is not" criteria
                Column column2 = Column.getColumn("ReportCriteria", "CRITERIA_NAME");
                cri = cri.and(new Criteria(column2,"is",QueryConstants.NOT_EQUAL));
                cri = cri.and(new Criteria(column2,"is not",QueryConstants.NOT_EQUAL));
            }
        }
        SDResourceBundle bnd = new SDResourceBundle(locale);
        Iterator it = dObj.getRows("ReportCriteria", cri);
        Row row = null;
        while(it.hasNext())
        {
            row = (Row)it.next();
            // If the bundle has no entry for the name, the stored name is kept and the row is
            // still added.
            try
            {
                row.set("CRITERIA_NAME",bnd.getString(row.get("CRITERIA_NAME").toString()));
            }
            catch(Exception e)
            {
                logger.log(Level.FINE, "Ignore Error---->"+e.getMessage());
            }
            tmpdObj.addRow(row);
        }
        return tmpdObj;
    }
    public DataObject getReportCriteriaTypes() throws Exception
    {
        // Cache-aside: on a miss the whole ReportCriteriaType table is loaded and stored under
        // this key. Later calls see no table changes until that entry is dropped.
        DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_CRITERIA_TYPES", new ArrayList(), true);
        if (dObj == null)
        {
            dObj = DataAccessUtil.getInstance().get("ReportCriteriaType",(Criteria)null);
            CacheManager.getCacheRepository().addToCache("REPORT_CRITERIA_TYPES", dObj, new ArrayList<String>());
        }
        return dObj;
    }

    public DataObject getReportCriterias() throws Exception
    {
        DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_CRITERIAS", new ArrayList(), true);
        if (dObj == null)
        {
            dObj = DataAccessUtil.getInstance().get("ReportCriteria",(Criteria)null);
            CacheManager.getCacheRepository().addToCache("REPORT_CRITERIAS", dObj, new ArrayList<String>());
        }
        return dObj;
    }

    public DataObject getReportDataTypes() throws Exception
    {
        DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_DATA_TYPES", new ArrayList(), true);
        if (dObj == null)
        {
            dObj = DataAccessUtil.getInstance().get("RDTDefinition",(Criteria)null);
            CacheManager.getCacheRepository().addToCache("REPORT_DATA_TYPES", dObj, new ArrayList<String>());
        }
        return dObj;
    }

    public String getColumnType(Long columnId, Long moduleId,Locale locale) throws Exception
    {
        // The module's display columns are tried first. The table is queried by COLUMN_ID only
        // when the column is not among them.
        DataObject dObj = getAvailableModuleDisplayColumns(moduleId,locale);
        Row row = dObj.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"),columnId,QueryConstants.EQUAL));
        Long dataTypeId = null;
        if(row != null)
        {
            dataTypeId = (Long)row.get("DATA_TYPE");
        }
        else
        {
            DataObject tmp = DataAccessUtil.getInstance().get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"),columnId,QueryConstants.EQUAL));
            row = tmp.getFirstRow("ReportColumnDetails");
            if(row != null)
            {
                dataTypeId = (Long)row.get("DATA_TYPE");
            }
        }
        dObj = getReportDataTypes();
        row = dObj.getRow("RDTDefinition", new Criteria(Column.getColumn("RDTDefinition", "TYPE_ID"),dataTypeId,QueryConstants.EQUAL));
        return (String)row.get("TYPE_NAME");
    }

    /**
     * The name is trimmed before storing, and a null description is stored as "". Errors are
     * printed and rethrown to the caller.
     */
    public static String createNewFolder(String folderName, String folderDesc, Long ownerId) throws Exception  {
        if(folderName != null){
            folderName = folderName.trim();
        }
        try {
            folderDesc = (folderDesc == null) ? "" : folderDesc;
            ResourcesUtil pr = ResourcesUtil.getInstance();
            DataObject DO = pr.constructDataObject();
            Row row1 = null;
            row1 = new Row("CustomReport_Folder");
            row1.set("FOLDER_NAME", folderName);
            row1.set("FOLDER_DESC", folderDesc);
            if(ownerId!=null){
            	row1.set("OWNERID", ownerId);
            }
            DO.addRow(row1);
            ResourcesUtil.getInstance().add(DO);
            // FOLDER_ID is read only after add(), the step that fills in the row's key.
            return row1.get("FOLDER_ID").toString();
        }
        catch(Exception e) {e.printStackTrace();throw e;}
    }
    
    public String getPickStatus(Long columnId, Long moduleId,Locale locale) throws Exception
    {
        DataObject dObj = getAvailableModuleDisplayColumns(moduleId,locale);
        // This is the same two-step lookup as getColumnType: module display columns first, then
        // the table itself.
        Row row = dObj.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"),columnId,QueryConstants.EQUAL));
        if(row == null)
        {
            DataObject tmp = DataAccessUtil.getInstance().get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"),columnId,QueryConstants.EQUAL));
            row = tmp.getFirstRow("ReportColumnDetails");
        }
        return row.get("PICKSTATUS").toString();
    }
    
    /**
     * Returns the distinct, ascending, non-null values of one report column, read straight from
     * its submodule table.
     */
    public ArrayList getColumnData(Long moduleId, Long columnId, Locale locale) throws Exception
    {
        java.util.ArrayList list = new java.util.ArrayList();
        DataObject dObj = getAvailableModuleDisplayColumns(moduleId,locale);
        Row row = dObj.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"),columnId,QueryConstants.EQUAL));
        if(row == null)
        {
            row = DataAccessUtil.getInstance().get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"),columnId,QueryConstants.EQUAL)).getFirstRow("ReportColumnDetails");
        }
        DataObject dObject = getSubModules(moduleId,(ArrayList)null);
        
        String table = dObject.getRow("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"),row.get("SUBMODULE_ID"),QueryConstants.EQUAL)).get("TABLE_NAME").toString();
        String columnName = row.get("COLUMN_NAME").toString();
      
        if(table!=null && columnName != null)
        {
            Connection conn = null;
            Statement stmt = null;
            ResultSet rs = null;
            try
            {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(table));
                sql.addSelectColumn(Column.getColumn(table,columnName, columnName).distinct());
                sql.addSortColumn(new SortColumn(table,columnName, true));
                // The helpdesk criteria must be applied before getSelectSQL, because the SQL text
                // is produced from the query as it stands then.
                MDHSettings.getInstance().updateHelpdeskCriteria(sql);
                
        		String query = RelationalAPI.getInstance().getSelectSQL(sql);

                RelationalAPI.getInstance();
				conn = DBUtilities.getInstance().getConnection("Get SQL columns");
                stmt = conn.createStatement();
                rs =  stmt.executeQuery(query);
                String tmp = null;
                while(rs.next())
                {
                    tmp = rs.getString(1);
                    if(tmp != null)
                    {
                        list.add(tmp);
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
            	// The result set, statement and connection are closed in reverse order of opening,
            	// each quietly, so one failure does not block the rest.
            	DBUtilities.closeQuietly(rs);
            	DBUtilities.closeQuietly(stmt);
                DBUtilities.closeQuietly(conn);
            }
        }
        return list;
    }
    
    public HashMap getColumnDetails(Long moduleId,Locale locale) throws Exception
    {
        // A LinkedHashMap keeps the columns in the order the rows come back. The keys are
        // COLUMN_ID as Long.
        HashMap hash = new LinkedHashMap();
        DataObject dObject = getAllReportColumnDetails(moduleId);
        Iterator it = dObject.getRows("ReportColumnDetails",(Criteria)null);
        ColumnData cd = null;
        Row userRow = null;
        SDResourceBundle bnd = new SDResourceBundle(locale);
       
        
        int bytesize = getColumnDisplayNameSize();
       
       
        
        while(it.hasNext())
        {
            userRow = (Row)it.next();
            cd = new ColumnData();
            cd.COLUMN_ID = userRow.get("COLUMN_ID").toString();
            cd.SMID = userRow.get("SUBMODULE_ID").toString();
            cd.COLUMN_NAME = userRow.get("COLUMN_NAME").toString();
            cd.DISPLAY_NAME = userRow.get("DISPLAY_NAME").toString();
            try 
            {
            	
                cd.DISPLAY_NAME = bnd.getString(cd.DISPLAY_NAME);
                
            }
            catch(Exception e) { 
           		cd.DISPLAY_NAME = modifyAdditionalField(cd.DISPLAY_NAME);
           		cd.DISPLAY_NAME = cd.DISPLAY_NAME.replaceAll("\"","");
	        	cd.DISPLAY_NAME = cd.DISPLAY_NAME.replaceAll("\\$","");
           }
         
           // The limit is in bytes of the default charset, not characters. With a 20-byte limit, a
           // 25-byte name keeps its first 17 bytes plus "...", which makes 20.
           if(cd.DISPLAY_NAME.getBytes().length > bytesize) 
           {
   	      	cd.DISPLAY_NAME = new String(cd.DISPLAY_NAME.getBytes(),0,bytesize-3);
   	      	cd.DISPLAY_NAME = cd.DISPLAY_NAME.concat(ellipsis);
           }
	       
            cd.DISPLAY_STATUS = userRow.get("DISPLAY_STATUS").toString();
            cd.MAP2SUBMODULE = userRow.get("MAP2SUBMODULE").toString();
            cd.DATA_TYPE = getDataType((Long)userRow.get("DATA_TYPE"));
            cd.URL = getLinkURL((Long)userRow.get("HREFID"));
            hash.put(new Long(cd.COLUMN_ID),cd);
        }
        return hash;
    }
    
    /**
     * Translates DISPLAY_NAME in place on freshly fetched rows, then sorts them ascending by the
     * translated name.
     */
    public DataObject getColumnDetails(Object[] columnIds,Locale locale) throws Exception
    {
        DataObject dObject = DataAccessUtil.getInstance().get("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_ID"),columnIds,QueryConstants.IN));
        Iterator it = dObject.getRows("ReportColumnDetails");
        String colId = null;
        Row userRow = null;
        String disp_name = null;
        SDResourceBundle bnd = new SDResourceBundle(locale);
        while(it.hasNext())
        {
            userRow = (Row)it.next();
            colId = userRow.get("COLUMN_ID").toString();
            
            disp_name = userRow.get("DISPLAY_NAME").toString();
            
            try 
            {
                disp_name = bnd.getString(disp_name);
            }
           catch(Exception e) 
	   	{ 
	   		disp_name = modifyAdditionalField(disp_name);   
	   	}
       	   
            userRow.set("DISPLAY_NAME", disp_name);
            dObject.updateRow(userRow);
        }
        dObject.sortRows("ReportColumnDetails",new SortColumn[]{new SortColumn(new Column("ReportColumnDetails", "DISPLAY_NAME"), true)});
        return dObject;
    }

    public DataObject getColumnDetails(Long mid,String[] filters,Locale locale,String forPage) throws Exception
    {
        DataObject dObject = getAllReportColumnDetails(mid);
        Column column = Column.getColumn("ReportColumnDetails","SUBMODULE_ID");
        
        DataObject dObj = getSubModules(mid, (ArrayList)null);
        Criteria cri = null;
        
        // Only submodules with ONE2MANYRELATION false go into the OR of SUBMODULE_IDs, so columns
        // from one-to-many submodules are left out.
        if(dObj.containsTable("ReportSubModules"))
        {
            ArrayList<Long> list = new ArrayList(dObj.size("ReportSubModules"));
            Criteria submc = new Criteria(Column.getColumn("ReportSubModules", "ONE2MANYRELATION"), Boolean.FALSE, QueryConstants.EQUAL);
            Iterator it = dObj.getRows("ReportSubModules",submc);
            while(it.hasNext())
            {
                list.add((Long)((Row)it.next()).get("SUBMODULE_ID"));
            }
            for(Long tsmid : list)
            {
                if(cri != null)
                {
                    cri = cri.or(column,tsmid,QueryConstants.EQUAL);
                }
                else
                {
                    cri = new Criteria(column,tsmid,QueryConstants.EQUAL);
                }
            }
        }
        // filters holds RDTDefinition TYPE_NAMEs. They become TYPE_IDs here.
        if (filters  !=  null) {
                Column column2 = Column.getColumn("ReportColumnDetails","DATA_TYPE");
                cri = cri.and(column2, getDataTypeIds(filters).toArray(), QueryConstants.IN);	
        }
        // Only displayed columns that are not mapped to another submodule (MAP2SUBMODULE = -1)
        // pass.
        column = Column.getColumn("ReportColumnDetails","DISPLAY_STATUS");
        cri = cri.and(column,Boolean.TRUE,QueryConstants.EQUAL);
        column = Column.getColumn("ReportColumnDetails","MAP2SUBMODULE");
        cri = cri.and(column,new Long(-1),QueryConstants.EQUAL);
        DataObject filteredCols = DataAccessUtil.getInstance().constructDataObject();
        Iterator it = dObject.getRows("ReportColumnDetails",cri);
        String colId = null;
        Row userRow = null;
        String disp_name = null;
        SDResourceBundle bnd = new SDResourceBundle(locale);
        while(it.hasNext())
        {
            // The row is cloned before DISPLAY_NAME is replaced, so the rows in dObject keep their
            // stored names.
            userRow = (Row) ((Row)it.next()).clone();
            colId = userRow.get("COLUMN_ID").toString();
            disp_name = userRow.get("DISPLAY_NAME").toString();
            try 
            {
                disp_name = bnd.getString(disp_name);
            }
           catch(Exception e) 
	   	{       
	   		disp_name = modifyAdditionalField(disp_name);
	   	}
            userRow.set("DISPLAY_NAME", disp_name);
            filteredCols.addRow(userRow);
        }
        return filteredCols;
    }
    
    /**
     * Returns COLUMN_ID as String mapped to the translated name. A plain HashMap keeps no order.
     * The same display and MAP2SUBMODULE rules apply as above.
     */
    public HashMap getColumnDetails(Long moduleId,List columnIds,String[] filters,Locale locale) throws Exception
    {
        DataObject dObject = getAllReportColumnDetails(moduleId);
        
        Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_ID"),columnIds.toArray(),QueryConstants.IN);
        if(filters != null)
        {
            Column column = Column.getColumn("ReportColumnDetails","DATA_TYPE");
            cri = cri.and(column,getDataTypeIds(filters).toArray(),QueryConstants.IN);
        }
        Column column = Column.getColumn("ReportColumnDetails","DISPLAY_STATUS");
        cri = cri.and(column, Boolean.TRUE, QueryConstants.EQUAL);
        column = Column.getColumn("ReportColumnDetails","MAP2SUBMODULE");
        cri = cri.and(column,new Long(-1),QueryConstants.EQUAL);
        HashMap filteredCols = new HashMap();
        Iterator it = dObject.getRows("ReportColumnDetails",cri);
        String colId = null;
        Row userRow = null;
        String disp_name = null;
        SDResourceBundle bnd = new SDResourceBundle(locale);
        while(it.hasNext())
        {
            userRow = (Row) ((Row)it.next()).clone();
            colId = userRow.get("COLUMN_ID").toString();
            disp_name = userRow.get("DISPLAY_NAME").toString();
            try 
            {
                disp_name = bnd.getString(disp_name);
            }
           catch(Exception e) { 
	   	   disp_name = modifyAdditionalField(disp_name);   
           }
           filteredCols.put(colId,disp_name);
        }
        return filteredCols;
    }

    public DataObject getAllDataTypes() throws Exception
    {
        // This key is separate from REPORT_DATA_TYPES, although both entries load the whole
        // RDTDefinition table.
        DataObject dObject = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_DATA_TYPE", new ArrayList(), true);
        if (dObject == null)
        {
            dObject = DataAccessUtil.getInstance().get("RDTDefinition",(Criteria)null);
            CacheManager.getCacheRepository().addToCache("REPORT_DATA_TYPE", dObject, new ArrayList<String>());
        }
        return dObject;
    }
    
    public ArrayList getDataTypeIds(String[] filters) throws Exception
    {
        DataObject dObject = getAllDataTypes();
        Criteria cri = null;
        // Null filters leave cri null, so every TYPE_ID is returned.
        if(filters != null)
        {
            cri = new Criteria(Column.getColumn("RDTDefinition","TYPE_NAME"),filters,QueryConstants.IN);
        }
        Iterator it = dObject.getRows("RDTDefinition",cri);
        ArrayList list = new ArrayList();
        while(it.hasNext())
        {
            list.add((Long)((Row)it.next()).get("TYPE_ID"));
        }
        return list;
    }
    
    public String getDataType(Long dataTypeId) throws Exception
    {
        DataObject dObject = getAllDataTypes();
        Row row = dObject.getRow("RDTDefinition",new Criteria(Column.getColumn("RDTDefinition", "TYPE_ID"), dataTypeId,QueryConstants.EQUAL));
        return (String)row.get("TYPE_NAME");
    }

    public Integer getCustomSQLColumnWidth(String displayName) throws Exception
    {
        DataObject dObject = (DataObject) CacheManager.getCacheRepository().getFromCache("CUSTOM_SQL_COLUMN_WIDTH", new ArrayList(), true);
        Row row;
        if (dObject == null)
        {
            dObject = DataAccessUtil.getInstance().get("SRColumnSettings",(Criteria)null);
            CacheManager.getCacheRepository().addToCache("CUSTOM_SQL_COLUMN_WIDTH", dObject, new ArrayList<String>());
        }
        // Returns null when no SRColumnSettings row matches the display name.
        row = dObject.getRow("SRColumnSettings",new Criteria(Column.getColumn("SRColumnSettings", "DISPLAY_NAME"), displayName,QueryConstants.EQUAL,false));
        if(row != null)
        {
            return (Integer) row.get("WIDTH");
        }
        return null;
    }
    
    public String getDateFilterTypeName(Long dateFilterTypeID) throws Exception{
    	DataObject dObject = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_DATE_FILTER_TYPE", new ArrayList(), true);
        if (dObject == null)
        {
            dObject = DataAccessUtil.getInstance().get("CustomReportTimeChoice",(Criteria)null);
            CacheManager.getCacheRepository().addToCache("REPORT_DATE_FILTER_TYPE", dObject, new ArrayList<String>());
        }
        Row row = dObject.getRow("CustomReportTimeChoice",new Criteria(Column.getColumn("CustomReportTimeChoice", "TIME_CHOICEID"), dateFilterTypeID ,QueryConstants.EQUAL));
        return (String) row.get("TIME_CHOICE");
    }
    
    
    /**
     * date is "year-month-day" with a 1-based month. With convertToServerTimeZone the time is read
     * as the user's zone and returned in the JVM default zone; otherwise the reverse. Example:
     * 10:00 in a UTC+05:30 user zone becomes 04:30 on a UTC server, and times before 05:30 move to
     * the previous day, which "modifieddate" reflects.
     */
    public HashMap convertTimeForZone(String date, int hourOfDay, int minute,Long userId, boolean convertToServerTimeZone){
    	HashMap modifiedDate = new HashMap();
    	
    	try
    	{
    		String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
      
        	TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
        	GregorianCalendar gC1 = null;
        	GregorianCalendar gC2 = null;
        	
        	if(convertToServerTimeZone) {
         		gC1 = new GregorianCalendar(stm);
         		gC2 = new GregorianCalendar();
         	}else {
         		gC1 = new GregorianCalendar();
             	gC2 = new GregorianCalendar(stm);
         	}
        	
        	String[] temp = date.split("-");
        	
        	int year = Integer.parseInt(temp[0]);
        	// Calendar months are 0-based.
        	int month = Integer.parseInt(temp[1])-1;
        	int day = Integer.parseInt(temp[2]);
        	
        	// Seconds and milliseconds are not set here, so they keep the current time's values.
        	gC1.set(year, month, day, hourOfDay, minute);
        	gC2.setTimeInMillis(gC1.getTimeInMillis());
        	
        	
        	modifiedDate.put("modifiedtime", gC2);
        	
        	date = gC2.get(Calendar.YEAR)+"-"+(gC2.get(Calendar.MONTH)+1)+"-"+gC2.get(Calendar.DAY_OF_MONTH);
        	modifiedDate.put("modifieddate",date );
        }catch (Exception e) {
        	logger.log(Level.INFO, "Exception while converting time for weekly schedule");
        	e.printStackTrace();
        }
		return modifiedDate;
        	
    }
    
    /**
     * The calendars are swapped relative to convertTimeForZone. gC2 holds the given time, so with
     * convertToServerTimeZone the hours and minutes are in the user's zone and are read back in
     * the JVM default zone. Both calendars start from the current instant.
     */
    public HashMap convertTimeForWeeklySchedule(int weeklyHours, int weeklyMinutes, String[] daysOfWeek,Long userId, boolean convertToServerTimeZone) throws Exception{
    	HashMap convertedWeeklyTime = new HashMap();
    	try {
    		String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
    		
    		TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
    		
        	GregorianCalendar gC1 = null;
        	GregorianCalendar gC2 = null;
        	
        	if(convertToServerTimeZone) {
        		gC1 = new GregorianCalendar();
        		gC2 = new GregorianCalendar(stm);
        	}else {
        		gC1 = new GregorianCalendar(stm);
            	gC2 = new GregorianCalendar();
        	}
        	
        	gC2.set(Calendar.HOUR_OF_DAY, weeklyHours);
        	gC2.set(Calendar.MINUTE, weeklyMinutes);
        	gC1.setTimeInMillis(gC2.getTimeInMillis());
            // The stored value is gC1 itself, and the day loop below keeps moving it. After the
            // loop it reflects the last converted day.
            convertedWeeklyTime.put("modifiedtime", gC1);
           
            // daysOfWeek is rewritten in place and also returned. Entries are Calendar.DAY_OF_WEEK
            // numbers (1 = Sunday to 7 = Saturday). Null entries are skipped, and a day shifts by
            // one when the zone offset crosses midnight.
            for(int i=0;i<daysOfWeek.length;i++) {
            	if(daysOfWeek[i]!=null) {
            		gC2.set(Calendar.DAY_OF_WEEK, Integer.parseInt(daysOfWeek[i]));
                	gC1.setTimeInMillis(gC2.getTimeInMillis());
                	daysOfWeek[i] = String.valueOf(gC1.get(Calendar.DAY_OF_WEEK));
            	}
            	
            }
            convertedWeeklyTime.put("modifieddays", daysOfWeek);
        }catch (Exception e) {
        	logger.log(Level.INFO, "Exception while converting time for weekly schedule");
        	e.printStackTrace();
        }
        return convertedWeeklyTime;
    }
}
