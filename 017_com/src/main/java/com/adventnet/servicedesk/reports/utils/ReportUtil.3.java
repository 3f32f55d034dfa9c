package com.adventnet.servicedesk.reports.utils;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ReportUtil {

	private static Logger logger = Logger.getLogger(ReportUtil.class.getName());
	
	private String ellipsis = "...";
	/**
	 * A null value becomes the string "-1".
	 */
	public static String replaceNullValue(Object str){
		if(str == null)
			return "-1";
		else
			return str.toString();
	}
	
	public HashMap getSummaryColumnTableDetails(ArrayList colIds,Long moduleId,Locale locale) throws Exception{
		DataObject dObject = this.getModuleNames();
		Long parentId = null;
		if(dObject.containsTable("Report_Modules")){
			Criteria cri = new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"),moduleId,0);
			Iterator it = dObject.getRows("Report_Modules", cri);
			if(it.hasNext()){
			  	Row userRow = (Row)it.next();
			  	parentId = (Long)userRow.get("PARENT_ID");
			  	// A submodule's columns are looked up under its parent, so moduleId is replaced
			  	// before the column details and submodule rows are read.
			  	if(parentId!=null){
			  		moduleId = parentId;
			  	}
			}
		}
		dObject = this.getAllReportColumnDetails(moduleId);
		Criteria cri = null;
		Iterator ids = colIds.iterator();
		while(ids.hasNext()){
			Object id = ids.next();
			if(cri != null) {
				cri = cri.or(Column.getColumn("ReportColumnDetails", "COLUMN_ID"),id,0);
			} else {
				cri = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"),id,0);
			}
		}
		
		Iterator it = dObject.getRows("ReportColumnDetails",cri);
		// A LinkedHashMap keeps columns in the order the rows are returned, keyed by COLUMN_ID.
		HashMap data = new LinkedHashMap();
		com.adventnet.persistence.Row row = null;
		com.adventnet.persistence.Row srow = null;
		com.adventnet.persistence.Row dataType = null;
		Long colId=null;
		TableColumn tc = null;
		DataObject rDataType = this.getReportDataTypes();
		SDResourceBundle bnd = new SDResourceBundle(locale);
		int bytesize = this.getColumnDisplayNameSize();
		while(it.hasNext()){
			row = (com.adventnet.persistence.Row)it.next();
			srow = this.getSubModule(moduleId, (Long)row.get("SUBMODULE_ID"));
			colId = (Long)row.get("COLUMN_ID");
			tc = new TableColumn();
			tc.tableName = (String)srow.get("TABLE_NAME");
			tc.tableAlias = (String)srow.get("TABLE_ALIAS");
			tc.columnName = row.get("COLUMN_NAME").toString();
			tc.displayName = row.get("DISPLAY_NAME").toString();
			tc.apiDisplayName = (row.get("APIDISPLAY_NAME") == null ) ? null : row.get("APIDISPLAY_NAME").toString();
			if(row.get("COLUMN_ALIAS") != null){
				tc.columnAlias = row.get("COLUMN_ALIAS").toString();
			}
			else
				tc.columnAlias = tc.columnName;
			// The stored display name is first tried as a resource key. If the lookup throws, the
			// raw name is used with quotes and '$' removed.
			try{
				tc.displayName = bnd.getString(tc.displayName);
			}catch(Exception e){
				tc.displayName = tc.displayName.replaceAll("\"","");
				tc.displayName = tc.displayName.replaceAll("\\$","");
			}
			// The length check counts bytes in the platform charset, not characters. With bytesize
			// 20, a 25-byte name keeps its first 17 bytes plus "...", which is 20 in all.
			if(tc.displayName.getBytes().length > bytesize){
				tc.displayName = new String(tc.displayName.getBytes(),0,bytesize-3);
				tc.displayName = tc.displayName.concat(ellipsis);
			}
			// Every column's DATA_TYPE must have an RDTDefinition row, or get() on the null row
			// throws.
			dataType = rDataType.getRow("RDTDefinition",new Criteria(Column.getColumn("RDTDefinition","TYPE_ID"),(Long)row.get("DATA_TYPE"),0));
			tc.dataType = dataType.get("TYPE_NAME").toString();
			data.put(colId,tc);
		}
		return data;
	}

	public HashMap getSubReportMappingDetails(Long subreportIds) throws Exception {
		HashMap hash = new LinkedHashMap(2);
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubReportMapping"));
		sql.addSelectColumn(Column.getColumn("SubReportMapping","*"));
		Column column1=Column.getColumn("SubReportMapping", "SUBREPORT_ID");
		Criteria cri=new Criteria(column1,subreportIds,0);
		sql.setCriteria(cri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		
		  // Only the first matching row is used. If nothing matches, the map is empty.
		  // REPORT_TITLE, ICON_FILE and MAP2 must all be non-null, or toString() throws.
		  if(dObject.containsTable("SubReportMapping")) {
			  Iterator it = dObject.getRows("SubReportMapping");
			  if(it.hasNext()){
			  	Row userRow = (Row)it.next();
				  
				  hash.put("REPORT_TITLE",userRow.get("REPORT_TITLE").toString());
				  hash.put("ICON_FILE",userRow.get("ICON_FILE").toString());
				  hash.put("MAP2",userRow.get("MAP2").toString());
			  }
		  }
		return hash;
    }

	public ArrayList getSubReportColumnIds(Long subreportIds) throws Exception {
		return getSubReportColumnIds(new Long[]{subreportIds});
	}

	/**
	 * Returns null for an empty vector. Blank entries leave null slots, so the array length always
	 * equals the input size.
	 */
	public Long[] toLongArray(Vector v){
		Long[] tmp = null;
		int len = v.size();
		if(len > 0){
			tmp = new Long[len];
			String tmp_str = null;
			for(int i = 0; i < len; i++){
				 tmp_str = v.get(i).toString();
				 if(!"".equals(tmp_str.trim()))
					 tmp[i] = new Long(v.get(i).toString());
			}
		}
		return tmp;
	}

	/**
	 * Same rule as the Vector overload: null when empty, and null slots for blank entries.
	 */
	public Long[] toLongArray(ArrayList v){
		Long[] tmp = null;
		int len = v.size();
		if(len > 0){
			tmp = new Long[len];
			String tmp_str = null;
			for(int i = 0; i < len; i++){
				 tmp_str = v.get(i).toString();
				 if(!"".equals(tmp_str.trim()))
					 tmp[i] = new Long(v.get(i).toString());
			}
		}
		return tmp;
	}

	public HashMap getColumnTableDetails(Long moduleId,ArrayList colIds,Locale locale) throws Exception{
		return getColumnTableDetails(moduleId,colIds.toArray(), locale);
	}

	public ArrayList<Long> getHrefColumnIDs(ArrayList scolids,Long moduleId) throws Exception {
		ArrayList<Long> colids=new ArrayList<Long>();
		try {
			// Columns of the "request.metrics.report" module never get hyperlink columns.
			if(moduleId != null && moduleId.equals(getModuleIdByName("request.metrics.report"))){
				return colids;
			}
			DataObject dObject = this.getAllReportColumnDetails(moduleId);
			Column column = Column.getColumn("ReportColumnDetails", "COLUMN_ID");
			Criteria cri = null;
			for(Object tid : scolids){
				if(cri != null) cri = cri.or(column, (Long) tid, 0);
				else cri = new Criteria(column, (Long) tid, 0);
			}

			// An empty scolids leaves cri null, so the and() call throws. The catch below then
			// returns an empty list.
			column = Column.getColumn("ReportColumnDetails", "HREFID");
			// not equal to null, i.e. columns that have a hyperlink
			cri = cri.and(new Criteria(column, null, 1));
			Iterator<Row> it = dObject.getRows("ReportColumnDetails", cri);
			Vector hrefids = new Vector();
			while(it.hasNext()) {
			  	Row userRow = (Row)it.next();
			  	hrefids.add(userRow.get("HREFID"));
			}

			String url = null;
			if(hrefids.size()>0) {
				dObject = this.getHyperLinkConfiguration();
				if(dObject.containsTable("HyperlinkConfiguration")) {
					Criteria cri1 = null;
					Iterator hrefIds = hrefids.iterator();
					while(hrefIds.hasNext()){
						Object id = hrefIds.next();
						if(cri1 != null) {
							cri1 = cri1.or(Column.getColumn("HyperlinkConfiguration", "HREFID"), id ,0);
						} else {
							cri1 = new Criteria(Column.getColumn("HyperlinkConfiguration", "HREFID"), id,0);
						}
					}
					
					it = dObject.getRows("HyperlinkConfiguration",cri1);
					while(it.hasNext()) {
					  	Row userRow = (Row)it.next();
					  	url = (String)userRow.get("URL");
					  	this.addColumn(url, colids);
				    }
				}
			}
		}
		catch (Exception e) {
			// Any failure is only printed, and the ids collected so far are returned.
			e.printStackTrace();
		}
		return colids;
	}

	private String getLinkURL(Long hrefId)throws Exception {
		DataObject dObject = this.getHyperLinkConfiguration();
		com.adventnet.persistence.Row row = dObject.getRow("HyperlinkConfiguration",new Criteria(Column.getColumn("HyperlinkConfiguration", "HREFID"),hrefId,0));
		String url = null;
		// Returns null when no link is configured for hrefId.
		if(row!=null) url = (String)row.get("URL");
		return url;
	}

	private DataObject getHyperLinkConfiguration() throws Exception {
		// The cached DataObject is shared by every caller. Its rows hold rewritten URLs, not the
		// stored ones.
		DataObject dObj = (DataObject) (CacheManager.getCacheRepository().getFromCache("REPORT_LINK_CONFIG", new ArrayList(), true));
		if(dObj==null) {
			dObj = DataAccessUtil.getInstance().get("HyperlinkConfiguration", (Criteria)null);
			logger.log(Level.FINE, "dObj---->"+dObj);
			Criteria c = new Criteria(Column.getColumn("UVHValues", "GENVALUES"), Integer.valueOf(100000000), 7);
			c = c.and(new Criteria(Column.getColumn("UVHValues", "PATTERN"), "ReportColumnDetails:column_id:*", 2));
			DataObject dobj1 = DataAccessUtil.getInstance().get("UVHValues", c);
			Iterator itr = dObj.getRows("HyperlinkConfiguration");
			while(itr.hasNext()) {
				com.adventnet.persistence.Row row = (com.adventnet.persistence.Row)itr.next();
				String url = (String)row.get("URL");
				String newURL = "", colId = "";
				int indexs = url.indexOf("$F{"), indexe = -1;
				// replace pattern references inside $F{...} with their generated column ids
				while(indexs>=0) {
					newURL+=url.substring(0,indexs+3);
					url = url.substring(indexs+3);
					indexe = url.indexOf("}");
					colId = url.substring(0,indexe);
					logger.log(Level.INFO, "colId-111--->"+colId);
					// Only tokens with this prefix are rewritten, and only when UVHValues has a
					// row for the exact pattern. Any other token is kept as written.
					if(colId.startsWith("ReportColumnDetails:column_id:")) {
						Row genValue = dobj1.getRow("UVHValues", new Criteria(Column.getColumn("UVHValues", "PATTERN"), colId, 0));
						if(genValue!=null) colId = String.valueOf(genValue.get("GENVALUES"));
					}
					newURL+=colId;
					url = url.substring(indexe);
					indexs = url.indexOf("$F{");
				}
				newURL+=url;
				row.set("URL", newURL);
				dObj.updateRow(row);
			}
			logger.log(Level.FINE, "dObj-111--->"+dObj);
			// The rewritten URLs are cached, so the token rewrite runs only on a cache miss. Later
			// callers, including getLinkURL and getHrefColumnIDs, see the already substituted
			// URLs.
			CacheManager.getCacheRepository().addToCache("REPORT_LINK_CONFIG", dObj, new ArrayList());
		}
		return dObj;
	}

	/**
	 * Collects the ids found between "$F{" and "}" in order of first appearance, skipping ids
	 * already in colids. Each token must parse as a Long, or a NumberFormatException reaches the
	 * caller.
	 */
	private void addColumn(String url,ArrayList colids) throws Exception{
		int indexs = url.indexOf("$F{");
		int indexe;
		String colId;
		while(indexs>=0) {
			indexe = url.indexOf("}",indexs);
			colId = url.substring(indexs+3,indexe);
			if(!colids.contains(new Long(colId.trim())))
				colids.add(new Long(colId));
			indexs = url.indexOf("$F{",indexe);
		}
	}

	public String parseReportQuery(String query){
		return query;
	}

	public HashMap getColumnTableDetails(Long moduleId,Object[] colIds,Locale locale) throws Exception{
		DataObject dObj = this.getAllReportColumnDetails(moduleId);
		Criteria cri = null;
		for(Object id : colIds){
			if(cri != null) {
				cri = cri.or(Column.getColumn("ReportColumnDetails", "COLUMN_ID"),id,0);
			} else {
				cri = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"),id,0);
			}
		}
		Iterator it = dObj.getRows("ReportColumnDetails",cri);
		HashMap data = new LinkedHashMap();
		com.adventnet.persistence.Row row = null;
		com.adventnet.persistence.Row srow = null;
		com.adventnet.persistence.Row dataType = null;
		Long colId=null;
		TableColumn tc = null;
		DataObject rDataType = this.getReportDataTypes();
		SDResourceBundle bnd = new SDResourceBundle(locale);
		int bytesize = this.getColumnDisplayNameSize();
		while(it.hasNext()){
			row = (com.adventnet.persistence.Row)it.next();
			srow = this.getSubModule(moduleId, (Long)row.get("SUBMODULE_ID"));
			colId = (Long)row.get("COLUMN_ID");
			tc = new TableColumn();
			tc.tableName = (String)srow.get("TABLE_NAME");
			tc.tableAlias = (String)srow.get("TABLE_ALIAS");
			tc.columnName = row.get("COLUMN_NAME").toString();
			tc.displayName = row.get("DISPLAY_NAME").toString();
			tc.apiDisplayName = (row.get("APIDISPLAY_NAME") == null ) ? null : row.get("APIDISPLAY_NAME").toString();
			if(row.get("COLUMN_ALIAS") != null){
				tc.columnAlias = row.get("COLUMN_ALIAS").toString();
			}
			else
				tc.columnAlias = tc.columnName;
			try{
				tc.displayName = bnd.getString(tc.displayName);
			}catch(Exception e){
				// Unlike the summary variant, the fallback name passes through
				// modifyAdditionalField before quotes and '$' are stripped.
				tc.displayName = this.modifyAdditionalField(tc.displayName);
				tc.displayName = tc.displayName.replaceAll("\"","");
				tc.displayName = tc.displayName.replaceAll("\\$","");
			}
			if(tc.displayName.getBytes().length > bytesize){
				tc.displayName = new String(tc.displayName.getBytes(),0,bytesize-3);
				tc.displayName = tc.displayName.concat(ellipsis);
			}
			dataType = rDataType.getRow("RDTDefinition",new Criteria(Column.getColumn("RDTDefinition","TYPE_ID"),(Long)row.get("DATA_TYPE"),0));
			tc.dataType = dataType.get("TYPE_NAME").toString();
			data.put(colId,tc);
		}
		return data;
	}

	public ArrayList getCriteriaFrom(Long ownerId,Long reportId,Locale loc) throws Exception{
		ArrayList v = new ArrayList();
		SelectQueryImpl sql = this.getBaseTableAsJoininSQ("CustomReportFilterColumns","REPORTID");
		String[] bs2 = {"COLUMN_ID"};
		String[] rf2 = {"COLUMN_ID"};
		Join join2 = new Join("CustomReportFilterColumns","ReportColumnDetails",bs2,rf2,2);
		sql.addJoin(join2);
		String[] bs3 = {"CRITERIA_ID"};
		String[] rf3 = {"CRITERIA_ID"};
		Join join3 = new Join("CustomReportFilterColumns","ReportCriteria",bs3,rf3,2);
		sql.addJoin(join3);
		Column column1=Column.getColumn("CustomReportFilterColumns", "REPORTID");
		Criteria cri=new Criteria(column1,reportId,0);
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns","FILTERID"));
		sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns","REPORTID"));
		sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns","MATCH_TYPE"));
		sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns","VALUE"));
		sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns","COLUMN_ID"));
		sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns","CRITERIA_ID"));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails","COLUMN_ID"));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails","DISPLAY_NAME"));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails","DATA_TYPE"));
		sql.addSelectColumn(Column.getColumn("ReportCriteria","CRITERIA_ID"));
		sql.addSelectColumn(Column.getColumn("ReportCriteria","CRITERIA_NAME"));
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("CustomReportFilterColumns")){
			SDResourceBundle bnd = new SDResourceBundle(loc);
			Iterator it = dObject.getRows("CustomReportFilterColumns");
			CriteriaDetails cd = null;
			Long colId = null;
			Long criId = null;
			Column col = null;
			Criteria c = null;
			String columnName = null;
			while(it.hasNext()){
				Row userRow = (Row)it.next();
				cd = new CriteriaDetails();
				colId = (Long)userRow.get("COLUMN_ID");
				criId = (Long)userRow.get("CRITERIA_ID");
				cd.matchType = userRow.get("MATCH_TYPE").toString();
				// criteria 20 to 25 hold dates stored as milliseconds
				if(criId >= 20L && criId <= 25L){
					cd.value = new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Long(userRow.get("VALUE").toString()).longValue()));
				}
				else{
					cd.value = userRow.get("VALUE").toString();
					col = new Column("ReportColumnDetails","COLUMN_ID");
					c = new Criteria(col,colId,0);
					Iterator it1 = dObject.getRows("ReportColumnDetails",c);
					if(it1.hasNext()){
						Row userRow1 = (Row)it1.next();
						Long dataType = (Long)userRow1.get("DATA_TYPE");
						if(dataType.longValue() == 7L){
							cd.value = this.convertToTimeFormat(cd.value);
						}
						else if(dataType.longValue() == 9L){
							cd.value = this.convertBytesToMB(cd.value);
						}
					}
				}
				cd.columnID = (Long)userRow.get("COLUMN_ID");
				cd.criteriaID = userRow.get("CRITERIA_ID").toString();
				col = Column.getColumn("ReportColumnDetails","COLUMN_ID");
				c = new Criteria(col,colId,0);
				Iterator it1 = dObject.getRows("ReportColumnDetails",c);
				if(it1.hasNext()){
					Row userRow1 = (Row)it1.next();
					columnName = userRow1.get("DISPLAY_NAME").toString();
					try{
						// If the display name has no resource entry, it is shown as stored.
						cd.columnName = bnd.getString(columnName);
					}catch(Exception e){
						cd.columnName = columnName;
					}
				}
				col = Column.getColumn("ReportCriteria","CRITERIA_ID");
				c = new Criteria(col,criId,0);
				Iterator it2 = dObject.getRows("ReportCriteria",c);
				if(it2.hasNext()){
					Row userRow1 = (Row)it2.next();
					cd.criteriaName = userRow1.get("CRITERIA_NAME").toString();
					try{
						// A "sdp.criteria.<id>" resource entry, when present, replaces the stored
						// criteria name. Otherwise the stored name stays.
						cd.criteriaName = bnd.getString("sdp.criteria." + userRow1.get("CRITERIA_ID"));
					}catch(Exception e){
						logger.log(Level.FINE, "Ignore Error---->"+e.getMessage());
					}
				}
				v.add(cd);
			}
		}
		return v;
	}
	
	/**
	 * Sizes use 1024-based steps with integer division below a GB, so 1536 gives "1 KB" and
	 * 3145728 gives "3 MB". Zero and negative input give "0 b". From 1 GB up, the value is
	 * formatted with the configured decimal places.
	 */
	public static String convert(long data) throws Exception {
		String cdata = "0 b";

		// The threshold 1024*1024*1024 is 1073741824, which still fits in an int.
		if (data > 0) {
			if (data < 1024) {
				cdata = data + " b";
			} else if (data >= 1024 && data < (1024 * 1024)) {
				cdata = (data / 1024) + " KB";
			} else if (data >= (1024 * 1024) && data < (1024 * 1024 * 1024)) {
				cdata = (data / (1024 * 1024)) + " MB";
			} else {
				cdata = DoubleFormat.format(new Double(data
						/ (1024d * 1024d * 1024d)), ServiceDeskUtil.getInstance().getNumberOfDecimalPointsAllowed(),DefaultReportCustomizer.getMinPrecision())
						+ " GB";
			}
		}
		return cdata;
	}

	public DataObject getSettingsColumnSize() throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReportSettings"));
		sql.addSelectColumn(Column.getColumn("CustomReportSettings","*"));
		return DataAccessUtil.getInstance().get(sql);
	}

	public static void addSuccessMessage(HttpServletRequest request,String message){
		try{
			// If the bundle lookup fails, the message is stored without the success prefix.
			message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.success") + message;	
		}catch(Exception e){
			e.printStackTrace();
		}
		request.setAttribute("operation_success",message);
	}
	
	public boolean clearReportCache(File dir) {
		try {
			String logStr="Going to clear report cache directory.  Directory to be deleted : "+dir.toString();
			logger.log(Level.INFO, logStr);
			// The clear request is written to the system log before the directory is cleared.
			ServiceDeskUtil.getInstance().populateSystemLog("Reports","",
					logStr,"",
					2,2
				);
			return ServiceDeskUtil.getInstance().clearReportCache(dir);
		} catch (Exception e) {
			// Any exception is logged, and the method reports false instead of throwing.
			logger.log(Level.SEVERE, "Exception while clearing report cache directory : ", e);
		}
		return false;
	}

	public CVTableModel getTableModel(SelectQuery sqImpl) throws Exception{
		CVTableModel model = null;
		CustomViewManager cvMgr=ResourcesUtil.getInstance().getCustomViewManager();
		ViewData viewData = cvMgr.getData(new CustomViewRequest(sqImpl));
		model = (CVTableModel)viewData.getModel();
		return model;
	}
}
