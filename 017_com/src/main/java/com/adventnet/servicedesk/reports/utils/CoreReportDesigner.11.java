package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CoreReportDesigner {

    private static Logger logger = Logger.getLogger(CoreReportDesigner.class.getName());

    private String rquery = null;

    /**
     * Builds the Criteria for the given CriteriaDetails with the report defaults
     * (not a custom view, not an old custom view, a report).
     */
    private Criteria getCriteria(CriteriaDetails cd, Column col)
        throws Exception {
            return getCriteria(cd, col, false, false, true);
    }

    /**
     * The COLUMN_ID of the row matching both column name and display name is added to disp_cols
     * once. When no row matches, this returns null and leaves the list alone.
     */
    private Long addParentColumnID(DataObject dObject, ArrayList disp_cols, String columnName, String displayName) throws Exception {
        Long parentColId = null;
        Criteria parentColCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), columnName, 0);
        parentColCriteria = parentColCriteria.and(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), displayName, 0));
        Row parentColRow = dObject.getRow("ReportColumnDetails", parentColCriteria);
        if(parentColRow != null) {
            parentColId = (Long) parentColRow.get("COLUMN_ID");
            if(!disp_cols.contains(parentColId)) {
                disp_cols.add(parentColId);
            }
        }
        return parentColId;
    }
    private boolean isSortColumnAlreadyAdded(SelectQuery sql, Column sortColumn) {
        List cols = sql.getSortColumns();
        SortColumn sort = null;
        for (Object column : cols) {
            sort = (SortColumn) column;
            // Only table alias and column name are compared, and sort direction is ignored. A sort
            // column with a null alias throws here.
            if(sort.getTableAlias().equals(sortColumn.getTableAlias()) && sort.getColumnName().equals(sortColumn.getColumnName())) {
                return true;
            }
        }
        return false;
    }
    
    
    public SelectQueryImpl alterCustomReportSQL(SelectQueryImpl sql,Long userId) throws Exception{

	return sql;
	}


    public void addMSPAggrigateColumn(SelectQueryImpl sql, SelectQueryImpl sql_chart) throws Exception {}

    public SelectQueryImpl alterFinalReportSQL(SelectQueryImpl sql,Long userId) throws Exception {

        return sql;

    }


    public HashMap getAPIReportSQLDetails(Vector multiValueColumnDetails,Locale locale,boolean isgroupByAdded) throws Exception{
	// Element 0 must be the Vector of column IDs, and element 1 a Hashtable from column-ID string
	// to SQL expression. An empty Vector returns null, not an empty map.
	if(multiValueColumnDetails.isEmpty()){
	    return null;
	}
	String dbserver = ReportUtil.getInstance().getActiveDBServer();
	Vector multiValueColumnIds = (Vector)multiValueColumnDetails.get(0);
	Hashtable multiValueColumnHash = (Hashtable)multiValueColumnDetails.get(1);
	Long moduleId = getModuleID();
	SDResourceBundle bnd = new SDResourceBundle(locale);

        logger.log(Level.FINE,"multiValueColumnIds = "+multiValueColumnIds);
	DataObject dObject = ReportUtil.getInstance().getAllReportColumnDetails(moduleId);
	Vector submoduleIds = new Vector();
        DataObject reportSubModuleDO1 = ReportUtil.getInstance().getSubModules(moduleId, null);
        Criteria cr = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), multiValueColumnIds.toArray(), 8);
        Iterator columnItr = dObject.getRows("ReportColumnDetails",cr);
	Hashtable columnHeader = new Hashtable();
	Hashtable columnGroupConcat = new Hashtable();
	Hashtable multiColumnDetails = new Hashtable();
        Hashtable newMultiColumnDetails = new Hashtable();
	Hashtable columnRDT = new Hashtable();
        while(columnItr.hasNext()){
            Row columnRow = (Row) columnItr.next();
            Long subModuleId = (Long) columnRow.get("SUBMODULE_ID");
	    Long colId = (Long) columnRow.get("COLUMN_ID");
	    String displayName = (String) columnRow.get("DISPLAY_NAME");
	    String apidisplayName = (String) columnRow.get("APIDISPLAY_NAME");
	    try{
		// A name with no bundle entry, or one whose lookup throws, stays as stored.
		displayName = bnd.getString(displayName);
	    }catch(Exception e){
            }
	    try{
		apidisplayName = bnd.getString(apidisplayName);
	    }catch(Exception e){
            }

	    // This is keyed by the localized display name, so columns sharing a name keep only the
	    // last data type.
	    columnRDT.put(displayName,(Long)columnRow.get("DATA_TYPE"));
	    // Only the text "true", in any case, counts as true. A null value throws.
	    boolean apidisplay_status = Boolean.valueOf(columnRow.get("APIDISPLAY_STATUS").toString());
	    // Columns are grouped by their localized API display name. For non-MySQL servers only the
	    // first column of a group creates a function, and later columns only extend the header.
	    if(columnHeader.containsKey(apidisplayName)){
	    	String headerName = (String)columnHeader.get(apidisplayName);
    		headerName += displayName+"; ";
    		columnHeader.put(apidisplayName,headerName);
            // replaceAll reads apidisplayName as a regular expression, so characters such as '('
            // or '.' in it change what is removed. The header "TechA; B; " with API name "Tech"
            // gives "A; B; ".
            multiColumnDetails.put(apidisplayName, headerName.replaceAll(apidisplayName, ""));
		if("mysql".equals(dbserver)) {
		    if(apidisplay_status){
			if(columnGroupConcat.containsKey(apidisplayName)){
			    String grupconcatStr = (String)columnGroupConcat.get(apidisplayName);
			    grupconcatStr += ",\";\","+multiValueColumnHash.get(colId.toString());
			    columnGroupConcat.put(apidisplayName,grupconcatStr);
			}
			else{
			    columnGroupConcat.put(apidisplayName,"DISTINCT CONCAT("+multiValueColumnHash.get(colId.toString()));  
			}
		    }
		}
            }else{
			String headerValue=null; 
		    if("postgres".equals(dbserver)){
		    headerValue=apidisplayName;
		    }
		    else{
                        headerValue=apidisplayName.toString();

		    }
                	// For the first column of a group, the display name joins the header only when
                	// APIDISPLAY_STATUS is true. Later columns are always added at line 120.
                	if(apidisplay_status){
            		    headerValue = headerValue+displayName+"; ";
                	}
                	columnHeader.put(apidisplayName,headerValue);
			if("mysql".equals(dbserver)) {
			    if(apidisplay_status){
				columnGroupConcat.put(apidisplayName,"DISTINCT CONCAT("+multiValueColumnHash.get(colId.toString()));
			    }
			}
			else if ("postgres".equals(dbserver)){
                            Criteria subModuleCr1 = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), subModuleId, 0);
                            Row subModuleRow1 = reportSubModuleDO1.getRow("ReportSubModules", subModuleCr1);
                            if(subModuleRow1 != null) {
                                String tableName = (String) subModuleRow1.get("TABLE_NAME");
                                subModuleRow1.get("SUBMODULE_ID").toString();
                                // Only the part before the first '=' of the submodule CRITERIA is
                                // kept, so "T.ID=X" becomes max(T.ID). If no submodule row
                                // matches, the group gets no function.
                                String criteria = ((String)subModuleRow1.get("CRITERIA")).split("=") [0];
                                criteria = "max"+"("+criteria+")";
                                columnGroupConcat.put(apidisplayName, "GC"+tableName+"("+criteria);
                           }
			}else{
                            Criteria subModuleCr = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), subModuleId, 0);
                            Row subModuleRow = reportSubModuleDO1.getRow("ReportSubModules", subModuleCr);
                            if(subModuleRow != null) {
                                String tableName = (String) subModuleRow.get("TABLE_NAME");
                                subModuleRow.get("SUBMODULE_ID").toString();
                                String criteria = ((String)subModuleRow.get("CRITERIA")).split("=") [0];
                                criteria = "max"+"("+criteria+")";
                                columnGroupConcat.put(apidisplayName, "dbo.GC"+tableName+"("+criteria);
                           }
			}
            }
        }
        Map<String,String> map =multiColumnDetails;
        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
        while(it.hasNext()){

            Map.Entry<String,String> entry = it.next();
            String value = entry.getValue();
            // split drops trailing empty strings but keeps " ", so "A; B; " yields [A, B, ""]
            // after trimming.
            String[] val = value.split(";");
            ArrayList alist = new ArrayList();
            for(int i=0;i<val.length;i++)
            {
                alist.add(val[i].trim());
              
            }
            newMultiColumnDetails.put(entry.getKey(), alist);

        }

        String functionName="";
	// Hashtable order is unspecified, so the order of the functions in the returned string need
	// not follow the input IDs.
	Iterator columnHeaderItr = columnHeader.keySet().iterator();
	while(columnHeaderItr.hasNext()){
	    String apiDisplayName = (String)columnHeaderItr.next();
	    String columnHeaderName = (String)columnHeader.get(apiDisplayName);
	    columnHeader.put(apiDisplayName,columnHeaderName);
	    if("mysql".equals(dbserver)){
		// For MySQL the stored text opens a CONCAT that is still unclosed, and the ") SEPARATOR"
		// here closes it. With expressions x and y under API name "Tech" the result is
		// GROUP_CONCAT(DISTINCT CONCAT(x,";",y) SEPARATOR "\n") AS "Tech".
		String gcName = "GROUP_CONCAT("+columnGroupConcat.get(apiDisplayName)+") SEPARATOR \"\\n\") AS \""+apiDisplayName+"\"";
		columnGroupConcat.put(apiDisplayName,gcName);
	    }
            else if("postgres".equals(dbserver)){
                String gcName = columnGroupConcat.get(apiDisplayName)+")";
                gcName = columnGroupConcat.get(apiDisplayName)+")  \""+columnHeaderName+"\"";
                // This cuts at the first double quote, so the header name appended just above is
                // dropped again. Only "GCtbl(max(col))" plus two trailing spaces remains.
                gcName = gcName.substring(0,gcName.indexOf('\"'));
    			columnGroupConcat.put(apiDisplayName,gcName);
    		}
            
            else{
            	String gcName = columnGroupConcat.get(apiDisplayName)+") AS \""+apiDisplayName+"\"";
                columnGroupConcat.put(apiDisplayName,gcName);
            }

		 			if("postgres".equals(dbserver)){
		 			 // The result looks like ,GCtbl(max(col))  AS "Tech". The spaces kept by the
		 			 // cut separate the call from AS.
		 			 functionName += ","+columnGroupConcat.get(apiDisplayName)+"AS \""+apiDisplayName+"\"";
		}
		else{
			 functionName += ","+columnGroupConcat.get(apiDisplayName);
		}

        }
        logger.log(Level.FINE,"submoduleIds = "+submoduleIds);
	logger.log(Level.FINE,"columnHeader = "+columnHeader);
	logger.log(Level.FINE,"SQL Query AFTER API CHANGES = "+functionName);
        HashMap returnMap = new HashMap();
        returnMap.put("multivalue_functions", functionName);
        returnMap.put("multivalue_columnHeader", columnHeader);
        returnMap.put("multivalue_columnRDT", columnRDT);
        returnMap.put("multicolumn_details", newMultiColumnDetails);
        return returnMap;

    }

    /**
     * @param query original query
     * @param customCriteria criteria to append
     * @return combined query
     */

    private String appendQuery(String query,String customCriteria){

	// A null query is returned as null. customCriteria must not be null.
	if(query != null){
	    String groupAndOrderby = null;
	    StringUtil strUtil = StringUtil.getInstance();
	    // group by is checked first, so any order by after it moves along in the same tail. Each
	    // keyword must have spaces around it and cannot start the query.
	    if(query.toLowerCase().indexOf(" group by ") > 0){
	       	int groupIndex = strUtil.getIndex(query," group by ","first","start");
		groupAndOrderby = query.substring(groupIndex,query.length());
		query = query.substring(0,groupIndex);
            }
	    else if(query.toLowerCase().indexOf(" order by ") > 0){
		int orderIndex = strUtil.getIndex(query," order by ","first","start");
		groupAndOrderby = query.substring(orderIndex,query.length());
		query = query.substring(0,orderIndex);
            }

	    // Any "where" after index 0, in any case, counts as an existing WHERE clause.
	    if(query.toLowerCase().indexOf("where") > 0){
		// Criteria that already start with and/or are appended as they are, so they must carry
		// their own leading space.
		if(customCriteria.toLowerCase().trim().indexOf("and") == 0 || customCriteria.toLowerCase().trim().indexOf("or") == 0)
		    query += customCriteria;
		else
		    query += " AND "+customCriteria;

            }else{
                
                // With no WHERE yet, the leading and/or word is cut off before WHERE is added.
                if(customCriteria.toLowerCase().trim().indexOf("and") == 0){
		    int andIndex = strUtil.getIndex(customCriteria,"and ","first","end");
		    query += " WHERE "+customCriteria.substring(andIndex,customCriteria.length());
		}
		else if(customCriteria.toLowerCase().trim().indexOf("or") == 0){
		    int orIndex = strUtil.getIndex(customCriteria,"or ","first","end");
		    query += " WHERE "+customCriteria.substring(orIndex,customCriteria.length());
		}
		else{
		    query += " WHERE ("+customCriteria+")";
		}
	    }
	    if(groupAndOrderby != null){
		query += " "+groupAndOrderby;
	    }
        }
	return query;
    }

    /**
     * Returns the final query.
     * 
     * @return the query
     */
    public String getReportQuery() {
        return rquery;
    }

    /**
     * The IDs from cols come first, then ids. cols loses every ID already in ids, so the caller's
     * list is changed. ids {5,7} with cols [7,9] gives {9,5,7}. A null ids or an empty cols
     * returns ids itself.
     */
    private Long[] concat(Long[] ids, ArrayList cols) throws Exception {
        Long[] tmp = ids;
        if (ids != null && cols != null && cols.size() > 0) {
            // remove dupes
            for (int i = 0; i < ids.length; i++) {
                if (cols.contains(ids[i])) {
                    // ids[i] is a Long, so this calls remove(Object), not removal by index.
                    cols.remove(ids[i]);
                }
            }
            int size = cols.size();

            tmp = new Long[ids.length + size];
            int count = 0;
            for (int i = 0; i < size; i++) {
                tmp[count++] = new Long(cols.get(i).toString());
            }
            for (int i = 0; i < ids.length; i++) {
                tmp[count++] = ids[i];
            }
        }
        return tmp;
    }

    /**
     * This uses the same left fold as setCriteria, over getCriteriaDetails() only, with the report
     * defaults and no date criteria. A row whose column has no entry in columnIds is skipped.
     */
    private Criteria setCriteria1(Long moduleId, Locale locale, ArrayList columnIds) throws Exception {
        HashMap cds = ReportUtil.getInstance().getColumnTableDetails(moduleId, columnIds.toArray(), locale);
        CriteriaDetails cd = null;
        TableColumn tc = null;
        Criteria cri = null;
        Column col = null;
        String matchType = null;
        ArrayList criteriaDetails = getCriteriaDetails();
        for (int i = 0; i < criteriaDetails.size(); i++) {
            cd = (CriteriaDetails) criteriaDetails.get(i);
            tc = (TableColumn) cds.get(cd.columnID);
            if (tc != null) {
                col = new Column(tc.tableAlias, tc.columnName);
                if (cri != null) {
                    if ("and".equals(matchType)) {
                        if (!"-1".equals(cd.criteriaID)) {
                            cri = cri.and(getCriteria(cd, col));
                        }
                    } else {
                        if (!"-1".equals(cd.criteriaID)) {
                            cri = cri.or(getCriteria(cd, col));
                        }
                    }
                } else {
                    if (!"-1".equals(cd.criteriaID)) {
                        cri = getCriteria(cd, col);
                    }
                }
                if (cd.matchType != null) {
                    matchType = cd.matchType.trim();
                }
            }
        }
        return cri;
    }
    private Criteria setCriteria(Long moduleId, Locale locale, ArrayList dateCriteriaList,boolean isCustomView,boolean isOldCustomView,boolean isReport) throws Exception {
        ArrayList columnIds = getCriteriaColumnIds();
        HashMap cds = ReportUtil.getInstance().getColumnTableDetails(moduleId, columnIds.toArray(), locale);
        CriteriaDetails cd = null;
        TableColumn tc = null;
        Criteria cri = null;
	Criteria datecri = null;
        Column col = null;
        String matchType = null;
        ArrayList criteriaDetails = getCriteriaDetails();
	if(criteriaDetails != null && criteriaDetails.size() > 0 && criteriaDetails != null){
	    for (int i = 0; i < criteriaDetails.size(); i++) {
	        cd = (CriteriaDetails) criteriaDetails.get(i);
	        tc = (TableColumn) cds.get(new Long(cd.columnID.longValue()));
	        if (tc != null) {
	            col = new Column(tc.tableAlias, tc.columnName);
	            // Each criterion is joined to the result so far with the previous row's match
	            // type, folding left without precedence. A(and), B(or), C gives (A AND B) OR C.
	            // Any match type other than "and", including none, means OR.
	            if (cri != null) {
	                if ("and".equals(matchType)) {
			   if (!"-1".equals(cd.criteriaID)) {
	                        cri = cri.and(getCriteria(cd, col, isCustomView, isOldCustomView, isReport));
	                    }
	                } else {
	                    if (!"-1".equals(cd.criteriaID)) {
	                        cri = cri.or(getCriteria(cd, col, isCustomView, isOldCustomView, isReport));
	                    }
	                }
	            } else {
	                if (!"-1".equals(cd.criteriaID)) {
	                    cri = getCriteria(cd, col, isCustomView, isOldCustomView, isReport);
	                }
	            }
	            // This is recorded even when the row added nothing because its criteria ID is
	            // "-1", so it still decides the next join. Columns without table details leave it
	            // unchanged.
	            if (cd.matchType != null) {
	                matchType = cd.matchType.trim();
	            }
	        }
	    }
	}
	
	// matchType is not reset here, so a date row without its own match type inherits the last one
	// seen above.
	if(dateCriteriaList != null){
	    for (int i = 0; i < dateCriteriaList.size(); i++) {
	        cd = (CriteriaDetails) dateCriteriaList.get(i);
	        columnIds.add(new Long(cd.columnID.longValue()));
	        // Each date column ID is added to columnIds and the details are fetched again, so the
	        // new column can be resolved.
	        cds = ReportUtil.getInstance().getColumnTableDetails(moduleId, columnIds.toArray(), locale);
	        tc = (TableColumn) cds.get(new Long(cd.columnID.longValue()));
	        if (tc != null) {
	            col = new Column(tc.tableAlias, tc.columnName);
	            if (datecri != null) {
	                if ("and".equals(matchType)) {
			    if (!"-1".equals(cd.criteriaID)) {
		                datecri = datecri.and(getCriteria(cd, col, isCustomView, isOldCustomView, isReport));
	                    }
	                } else {
	                   if (!"-1".equals(cd.criteriaID)) {
	                        datecri = datecri.or(getCriteria(cd, col, isCustomView, isOldCustomView, isReport));
	                    }
		  	}
	            } else {
	                if (!"-1".equals(cd.criteriaID)) {
	                    datecri = getCriteria(cd, col, isCustomView, isOldCustomView, isReport);
	                }
	            }
	            if (cd.matchType != null) {
	                matchType = cd.matchType.trim();
	            }
	        }
	    }
	}
	// Column and date criteria are always joined with AND. The result is null when neither
	// produced anything.
	if( cri != null && datecri != null ) {
	    return cri.and(datecri);
	}
	else if(datecri != null && cri == null) {
	    return datecri;
	}
	else {
		return cri;
	}
    }
    
    /**
     * data must not be null. Text wrapped in double quotes is read as quoted items separated by
     * commas, so "\"a\", \"b\"" gives [a, b]. Other text is split on commas and trimmed.
     */
    private ArrayList parseString(String data) throws Exception {
        ArrayList v = new ArrayList();
        char c;
        if (data.startsWith("\"") && data.endsWith("\"")) {
            data = data.substring(1, (data.length()-1));
            StringBuffer buffer = new StringBuffer(data);
            int len = buffer.length();
            int start = 0;
            for (int i = 0; i < len; i++) {
                c = buffer.charAt(i);
                if (c == '"') {
                    int j = i;
                    if ((j+1) < len) {
                        j++;
                        c = buffer.charAt(j);
                    }
                    while ((c == ' ' || c == '\t') && (j+1) < len) {
                        j++;
                        c = buffer.charAt(j);
                    }
                    c = buffer.charAt(j);
                    if (c == ',') {
                        v.add(data.substring(start, i));
                        if ((j+1) < len) {
                            j++;
                            c = buffer.charAt(j);
                        }
                        while ((c == ' ' || c == '\t') && (j+1) < len) {
                            j++;
                            c = buffer.charAt(j);
                        }
                        // j now points at the next item's opening quote, so start skips past it.
                        start = j + 1;
                    }
                    i = j;
                }
            }
            v.add(data.substring(start, len));
        } else {
            // If the first comma is at index 0, the text is not split at all and is added
            // untrimmed.
            if (data.indexOf(",") > 0) {
                String [] tmp = data.split(",");
                int len = tmp.length;
                for (int i = 0; i < len; i++) {
                    v.add(tmp[i].trim());
                }
                return v;
            }
            v.add(data);
        }
        return v;
    }
    
}
