package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.HashDSTransformer;
import com.calvodex.servicedesk.utils.RowMap;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportUtil
{
	private static Logger logger = Logger.getLogger(ReportUtil.class.getName());

	public static String report_Reorder = "report-reorder_";
	public static String reorderJSON = "reorderJSON";
	public static String reportJSON ="reportJSON";
	public static String folderID ="folderId";
	static String FOLDER_ID="FOLDER_ID";
	static String REPORT_ID="REPORT_ID";
	static String FOLDER_OWNER="FOLDER_OWNER";
	static String FOLDER_TITLE="FOLDER_TITLE";
	static String FOLDER_DESC="FOLDER_DESC";
	static String REPORT_TITLE="REPORT_TITLE";
	static String FOLDER="FOLDER";
	static String REPORT="REPORT";
	static String REPORT_OWNER="REPORT_OWNER";
	static String REPORT_TYPE="REPORT_TYPE";
	static String REPORT_DESC="REPORT_DESC";
	static String ID = "id";


	public JSONObject getReportDetailsJSON() throws Exception
	{

		Long userId = ServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId));

		JSONObject jsonObject = new JSONObject();
		JSONObject reorderJSON = PersonalizationUtil.getInstance().getPersonalization(report_Reorder+userId,ReportUtil.reorderJSON);
		LinkedHashMap<Long,RowMap<String,Object>> folders = CustomReportUtil.getInstance().getReportFolders();
		LinkedHashMap<Long,RowMap<String,Object>> reports = CustomReportUtil.getInstance().getReports();
		JSONObject folderDetails = new JSONObject();
		JSONArray folderArray = new JSONArray();

		if(reorderJSON != null)
		{
			for(int jsonIter = 0; jsonIter < reorderJSON.length(); jsonIter++)
			{
				JSONObject folder = reorderJSON.getJSONObject(Integer.toString(jsonIter));
				JSONObject reportJSON = folder.getJSONObject(ReportUtil.reportJSON);
				Long folderId = folder.getLong(folderID);
				HashMap<String,Object> folderMap = folders.get(folderId);
				if(folderMap != null)
				{
					String folderTitle = (String)folderMap.get("FOLDER_NAME");
					String folderDesc = (String)folderMap.get("FOLDER_DESC");
					try{
						folderDesc = bnd.getString( folderDesc);
					}catch(Exception e){
					}
					Long folderOwnerId = (Long)folderMap.get("OWNERID");
					JSONObject folderJSON = new JSONObject();
					folderJSON.put(FOLDER_ID, folderId);
					try{
						folderTitle = bnd.getString( folderTitle);
					}catch(Exception e){
						logger.log(Level.INFO, "Key not found for folder: {0}.", folderTitle);
					}
					String folderOwner = folderOwnerId == -1 ? bnd.getString("sdp.reports.customReport.systemuser") : ServiceDeskUtil.getInstance().getUserName(folderOwnerId);

					folderJSON.put(FOLDER_TITLE, folderTitle);
					folderJSON.put(FOLDER_DESC, folderDesc);
					folderJSON.put(FOLDER_OWNER, folderOwner);
					folderArray.put(folderJSON);
					JSONArray reportArray = new JSONArray();
					for(int reportIter = 0;reportIter < reportJSON.length(); reportIter++)
					{
						Long reportId = reportJSON.getLong(Integer.toString(reportIter));
						RowMap<String,Object> reportMap = reports.get(reportId);
						if(reportMap != null)
						{
							Long ownerId = reportMap.getLong("OWNERID");
							boolean isPublic = reportMap.getBoolean("IS_PUBLIC");
							if( (ownerId.equals(userId)) || (ownerId.equals(-1L)) || isPublic ){
								JSONObject report = new JSONObject();
								report.put(REPORT_ID, reportId);
								report.put(FOLDER_ID, folderId);
								String reportTitle = reportMap.getString("REPORT_NAME");
								try{
									reportTitle = bnd.getString( reportTitle);
								}catch(Exception e){
								}
								report.put(REPORT_TITLE, reportTitle);
								String reportDesc = reportMap.getString("REPORT_DESC");
								try{
									reportDesc = bnd.getString( reportDesc);
								}catch(Exception e){
								}
								report.put(REPORT_DESC, reportDesc);
								Long reportOwnerId = reportMap.getLong("OWNERID");
								String reportOwner = reportOwnerId == -1 ? bnd.getString("sdp.reports.customReport.systemuser") : ServiceDeskUtil.getInstance().getUserName(reportOwnerId);
								report.put(REPORT_OWNER, reportOwner);
								report.put(REPORT_TYPE, getReportType(reportMap.get("REPORTTYPE_ID")));
								reportArray.put(report);
							}
						}
					}
					folderDetails.put(folderId.toString(), reportArray);
				}
			}
			jsonObject.put(FOLDER, folderArray);
			jsonObject.put(REPORT, folderDetails);
		}
		return jsonObject;
	}

	HashMap applyReorder(HashMap hash,boolean isHomePage,boolean needUpdate) throws Exception{

		LinkedHashMap<Long,RowMap<String,Object>> folders = CustomReportUtil.getInstance().getReportFolders();
		LinkedHashMap<Long,RowMap<String,Object>> emptyFolders = CustomReportUtil.getInstance().getEmptyReportFolders();
		for(Object key : emptyFolders.keySet()){
			HashMap<String,Object> emptyFolder = emptyFolders.get(key);
			String emptyFolderTitle = (String)emptyFolder.get("FOLDER_NAME");
			if(! hash.containsKey(emptyFolderTitle) )
				hash.put(emptyFolderTitle, new Vector(0));
		}
		boolean isChanged = false;
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		LinkedHashMap newHash = null;
		JSONObject json =  PersonalizationUtil.getInstance().getPersonalization(report_Reorder+userId,reorderJSON);
		if(json != null){
			newHash = new LinkedHashMap(hash.size());

			for(int jsonIter = 0; jsonIter < json.length(); jsonIter++)
			{
				JSONObject jsonObject = json.getJSONObject(Integer.toString(jsonIter));
				Long reportFolderId = jsonObject.getLong(folderID);

				JSONObject reportJSON = jsonObject.getJSONObject(ReportUtil.reportJSON);

				RowMap<String,Object> folderMap = folders.get(reportFolderId);
				if(folderMap != null){
					String folderName = folderMap.getString("FOLDER_NAME");

					Object value = hash.get(folderName);
					if(null != value)
					{
						Vector<ReportHomeView> reportVector = ((Vector)value);

						Vector<ReportHomeView> newVector = new Vector<ReportHomeView>(reportVector.size());
						if(reportVector.size() < reportJSON.length())
							isChanged = true;

						for(int reportJSONIter =0; reportJSONIter < reportJSON.length(); reportJSONIter++)
						{
							long reportId = reportJSON.getInt(Integer.toString(reportJSONIter));
							reportVector.stream().filter(e -> e.report_id.equals(reportId)).reduce((a,b) -> a).ifPresent(e -> { newVector.add(e); reportVector.remove(e);}); 
						}

						if(reportVector.size() !=0)
						{
							reportVector.addAll(newVector);
							isChanged = true;
							logger.log(Level.FINE, "Added Reports count: {0}", reportVector.size());
							newHash.put(folderName, reportVector);
						}
						else
						{
							newHash.put(folderName, newVector);
						}
						hash.remove(folderName);
					}
					else
					{
						isChanged = true;
						logger.log(Level.FINE, "Some folders are deleted");
					}
				}
			}
			if(hash.size() != 0)
			{
				hash.putAll(newHash);
				newHash = (LinkedHashMap)hash;
				isChanged = true;
				logger.log(Level.INFO, "Some folders are added. Added Folder's count: {0}", hash.size());
			}
		}
		hash = (newHash == null)? hash : newHash;
		if(json == null || (isChanged && isHomePage && needUpdate)) {
			updateJSON(hash, userId);
		}
		hash.entrySet().removeIf(entry -> ((Vector)((Map.Entry) entry).getValue()).size() == 0);
		return hash;
	}
	
	private void updateJSON(HashMap hash, Long userId) throws Exception {
		LinkedHashMap<Long,RowMap<String,Object>> foldersMap = CustomReportUtil.getInstance().getReportFolders();
		JSONObject json = new JSONObject();
		Iterator<String> iterator = hash.keySet().iterator();
		JSONObject reports = new JSONObject();
		int index = 0;
		while(iterator.hasNext()){
			JSONObject folders = new JSONObject();
			String folderName = iterator.next();
			if(folderName == null) {
				continue;
			}
			Vector reportsVector = ((Vector)hash.get(folderName));
			Long folderId = null;
			for(Map.Entry<Long,RowMap<String,Object>> entry : foldersMap.entrySet()) {
				
				if(folderName.equals(entry.getValue().get("FOLDER_NAME")))
					folderId =entry.getKey();
			}
			
			JSONObject reportJSON = new JSONObject();
			for(int iter=0; iter < reportsVector.size(); iter++) {
				
				ReportHomeView view = (ReportHomeView)reportsVector.get(iter);
				reportJSON.put(Integer.toString(iter), view.report_id);
			}
			folders.put(ReportUtil.reportJSON,reportJSON);
			folders.put(folderID, folderId);
			reports.put(Integer.toString(index), folders);
			index = index+1;
		}
		json.put(reorderJSON, reports);
		logger.log(Level.FINE, "The new Report Reorder JSON is {0}", json);
		addReorderPersonalization(json.toString());
	}
	
	public String getReportType(Object reporttype_id) throws Exception{

		String reportIdStr =reporttype_id.toString();
		String i18N = null;
		switch(reportIdStr) {
			case "1":
				i18N = "sdp.reports.customReport.tabulareport";
				break;
			case "2":
				i18N = "sdp.reports.customReport.queryreport";
				break;
			case "3":
				i18N = "sdp.reports.customReport.matrixreport";
				break;
			case "4":
				i18N = "sdp.reports.customReport.advancedmatrixreport";
				break;
			case "5":
				i18N = "sdp.reports.default.summary_rs";
				break;
			case "6":
				i18N = "sdp.folder.auditreport";
				break;
			case "7":
				i18N = "sdp.inventory.ci.history";
				break;
		}
		try{
			return new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).getString(i18N);
		}catch(Exception e){
			e.printStackTrace();
			return reportIdStr;
		}
	}

	void addReorderPersonalization(String value) throws Exception{

		String key = report_Reorder+ServiceDeskUtil.getInstance().getUserId();
		PersonalizationUtil.getInstance().addPersonalization(key,value);
	}

	public static LinkedHashMap<Long, RowMap<String, Object>> getHashFromCache(String tableName)	throws Exception{
		return SDQueryExecutor.execQuery(getQuery(tableName), HashDSTransformer.getTransformer(), true);
	}

	static SelectQueryImpl getQuery(String tableName) throws Exception {

		TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
		List<String> columnList = definition.getColumnNames();
		List<String> pKeyColumns = definition.getPrimaryKey().getColumnList();

		if(pKeyColumns.size() > 1) {
			throw new Exception();
		}
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		String pKeyColumn = pKeyColumns.get(0);
		for(String columnName : columnList) {
			if(columnName.equals(pKeyColumn)) {
				selectQuery.addSelectColumn((Column.getColumn(tableName, columnName,ID)));
			} else {
				selectQuery.addSelectColumn((Column.getColumn(tableName, columnName)));
			}
		}
		MDHSettings.getInstance().updateHelpdeskCriteria(selectQuery);

		return selectQuery;
	}

	public static LinkedHashMap<Long, RowMap<String, Object>> filterHashMap(LinkedHashMap<Long, RowMap<String, Object>> dataMap, HashMap<String, Object> filterMap) {
		 
		return dataMap.entrySet().stream().filter(dataMapEntry ->  
		{
			RowMap<String, Object> rowMap = dataMapEntry.getValue();
			return isMatched(rowMap, filterMap);
			
		}).collect(Collectors.toMap(Map.Entry::getKey, e-> e.getValue(), (a,b)-> a , LinkedHashMap::new));
	}
	
	private static boolean isMatched(RowMap<String, Object> rowMap, HashMap<String, Object> filterMap) {
		
		AtomicBoolean matched = new AtomicBoolean(true);
		
		filterMap.forEach((column, value) -> {
			
			if(!rowMap.get(column).equals(value)) {
				matched.set(false);
			}
		});

		return matched.get();
	}

	public static LinkedHashMap<Long, RowMap<String, Object>> filterHashMap(LinkedHashMap<Long, RowMap<String, Object>> hashMap, String column, Object value) {
		
		HashMap<String, Object> filterMap = new HashMap<String, Object>(4);
		filterMap.put(column, value);
		
		return filterHashMap(hashMap, filterMap);
	}
	
	public String getReportConfigParamValue (String category, String parameter) throws Exception
	{
		String paramValue = null;

		LinkedHashMap<Long,RowMap<String,Object>> dataMap = getHashFromCache("ReportModuleConfiguration");
		
		HashMap<String,Object> filterMap = new HashMap<String,Object>();

		filterMap.put("CATEGORY", category);
		filterMap.put("PARAMETER", parameter);
		
		dataMap = filterHashMap(dataMap, filterMap);
		
		Iterator<Map.Entry<Long, RowMap<String, Object>>> iter = dataMap.entrySet().iterator();
		
		if (iter.hasNext()) {
			
			paramValue = (String) iter.next().getValue().get("PARAMVALUE");	
		}	
		return paramValue;
	}

	public boolean updateReportConfigParamValue (String category, String parameter, String value) throws Exception
	{
		if (value == null ) return false;
		
		String existingValue = getReportConfigParamValue (category, parameter);
		
		if (existingValue != null)
		{
			if (!existingValue.equals(value))
		    {
		    	UpdateQueryImpl updateQuery = new UpdateQueryImpl("ReportModuleConfiguration");
		    	
		    	Criteria criteria = new Criteria(Column.getColumn("ReportModuleConfiguration", "CATEGORY"), category, QueryConstants.EQUAL);
		        criteria = criteria.and(Column.getColumn("ReportModuleConfiguration", "PARAMETER"), parameter, QueryConstants.EQUAL);
		        updateQuery.setCriteria(criteria);
		        updateQuery.setUpdateColumn("PARAMVALUE", value);
		        ResourcesUtil.getInstance().update(updateQuery);
		        return Boolean.TRUE;
		    }
			else
			{
				logger.log(Level.INFO, "New value is same as existing value hence skipping db update");
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
	
	int getMaxCharactersLength() throws Exception
	{
		int defaultMaxChars = 100000;
		try
		{
			int maxChars = Integer.parseInt(getReportConfigParamValue ("GenerateReport_MaxSize", "STRING_TYPE"));
			
			if (maxChars > 0)
			{
				return maxChars;
			}
		}

		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception occurred while getting ParamValue for GenerateReport_MaxSize. Exception: {0}", e.getMessage());
		}
		return defaultMaxChars;
	}
	
	public boolean isModuleAllowed(Long moduleId) throws Exception{
		return true;
	}

	public boolean isReportAllowed(Long reportId) throws Exception{
		return true;
	}
	
	public boolean isInstanceAllowed(Long instanceId, Long userId) throws Exception{
		return true;
	}

	public ActionForward throwReportException(ActionMapping map, String message){
 		logger.log(Level.INFO, "*** Not authorised report action performed ***. {0}", message);
 		return map.findForward("AuthError");
	}

	public ArrayList getMetricGroupColumns(HttpServletRequest req) throws Exception
	{
		ArrayList metricGroupColumns = new ArrayList();
		for(int i=1; i <=5; i++)
		{
			String groupBy = req.getParameter("metricGroupBy_"+i);
			if(groupBy==null || "-1".equals(groupBy)) break;
			metricGroupColumns.add(new Long(groupBy));
		}
		return metricGroupColumns;
	}
	
	public Long getModuleIdByName(String moduleName) throws Exception {
		
		DataObject moduleNames = getModuleNames();
		
		Criteria cri = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), moduleName, QueryConstants.EQUAL);

		Long moduleId = (Long) moduleNames.getValue("Report_Modules", 1, cri);
		
		return moduleId;
	}
	
	public JSONObject getCustomFunctionEntityObj( String executor) throws Exception{

    	JSONObject customFunctionObj = new JSONObject();
    	try {
    		String reportParamName = "$REPORTID:";
    		executor = executor.trim();
    		String[] buildExecutorString = executor.split("\\s+");
    		int aruguments_len = buildExecutorString.length;
    		for(int i =0; i< aruguments_len  ;i++) {
	  	    	if( buildExecutorString[i].contains(reportParamName)) {
	  	    		try {
		    	    	String reportIdStr = buildExecutorString[i].substring(buildExecutorString[i].indexOf(":")+1, buildExecutorString[i].length());
		    	    	Long reportId = Long.parseLong(reportIdStr);
		    	    	HashMap hashReport = getReportInformation(reportId);
		    	    	String report_Name = hashReport.get("REPORT_NAME").toString();
	    	    	    JSONArray reportArray = getReportAsJson(reportId);
	    	    	    customFunctionObj.put(report_Name, reportArray);
	  	    		}
	  	    		catch(Exception e) {
	  	    			e.printStackTrace();
	  	    		}
	  	    	}
	    	}	
	    }catch(Exception e) {
	    	e.printStackTrace();
	    }
    	return customFunctionObj;
    } 

    public JSONArray getReportAsJson( Long reportId ){

    	JSONArray inputArr = new JSONArray();
    	ByteArrayOutputStream byteArrayOutputStream = null;
    	String csvFilePath = null;
    	try {
		    byteArrayOutputStream = exportToCSV(reportId);
		    csvFilePath = SDDataManager.getInstance().getRootDir() + File.separator+"reports"+ File.separator+ reportId+".csv";
	        writeStreamToFile(byteArrayOutputStream , csvFilePath);
	        String json_file_path = csvToJSONConverter( csvFilePath , reportId);
	        if(json_file_path ==null) {
	        	return inputArr;
	        }
	        String inputData = CommonUtil.getInstance().readFile(json_file_path);
	        inputArr = new JSONArray(inputData);
	        
    	}catch(Exception e) {
    		e.printStackTrace();
    		return inputArr;
    	}
    	finally{
    		if(csvFilePath != null) {
    			File csvFile = new File(csvFilePath);
    			if(csvFile.exists()) {
	    			csvFile.delete();
    			}
    		}
    		
    	}
	    return inputArr;
	}
}
