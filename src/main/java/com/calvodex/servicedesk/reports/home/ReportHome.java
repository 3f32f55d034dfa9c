/*
 * Keeps each user's order of report folders, and of the reports inside each folder, as a
 * personalization stored under the "report-reorder" key. The stored JSON maps index strings "0",
 * "1", … to objects holding a folderId and a reportJSON, which in turn maps index strings to
 * report ids. applyReorder reads that order, rearranges a folder-name-to-reports map to match it,
 * and writes a fresh order back through updateJSON and addReorderPersonalization when the data has
 * drifted or no order exists yet. getManageFolderJSON reads the same stored order to list folders
 * with counts, owners and edit rights. The remaining methods fill servlet request attributes or
 * write module lists to the response.
 */
package com.calvodex.servicedesk.reports.home;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ReportHomeView;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.utils.RowMap;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReportHome {

	/**
	 * Shared instance handed out by getInstance; it is created on the first call and reused
	 * afterwards.
	 */
	private static ReportHome reportHome;
	/**
	 * Personalization key for the stored order; the constants below are field names shared by the
	 * methods that read and write that JSON.
	 */
	public static final String REPORT_REORDER = "report-reorder";
    public static final String REORDER_JSON = "reorderJSON";
    public static final String REPORT_JSON = "reportJSON";
    public static final String FOLDER_ID = "folderId";
    public static final String FOLDER_NAME = "folderName";
    public static final String COUNT = "count";
    public static final String OWNER = "owner";
	
	private ReportHome(){}
	
	public static ReportHome getInstance()
	{
		if(reportHome == null)
			reportHome = new ReportHome();
		return reportHome;
	}
	
	private final Logger logger = Logger.getLogger(ReportHome.class.getName());
	
	/**
	 * Sends {"key": "report-reorder", "data": value} through the add API. A status code other than
	 * 2000 is only logged, and any exception is logged and swallowed, so callers never learn
	 * whether the save worked.
	 */
	void addReorderPersonalization(String value){
		try {
			JSONObject personalization = new JSONObject();
			personalization.put("key", REPORT_REORDER);
			personalization.put("data", value);
			APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("personalization", null, personalization,null, true, false, false, false, null, false, false);
            JSONObject responseObj = apiRequest.er.getResultJSON(EntityOperation.ADD);
            if (responseObj.getJSONObject("response_status").getInt("status_code") != 2000) {
            	logger.log(Level.SEVERE, "Report :: API Error in addReorderPersonalization");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Report :: Error in addReorderPersonalization", ex);
		}
	}
	
	/**
	 * Returns an empty array when the user has no stored order. Otherwise it emits one entry per
	 * stored folder, in stored order, and skips ids that getReportFolders no longer returns.
	 */
	public JSONArray getManageFolderJSON(Long userId) throws Exception {
		 String reorderJsonStr = PersonalizationUtil.getInstance().getUserPersonalization(REPORT_REORDER, REORDER_JSON);
	     LinkedHashMap<Long, RowMap<String, Object>> reportFolders = ReportDataUtil.getInstance().getReportFolders();
		 JSONArray folderArray = new JSONArray();
		 if (reorderJsonStr != null) {
		     JSONObject reorderJsonObj = new JSONObject(reorderJsonStr);
		     int jsonObjectLength = reorderJsonObj.length();
		     // Assumes the keys run contiguously from "0" to length-1, as updateJSON writes them;
		     // a gap would make getJSONObject throw.
		     for (int jsonIterator = 0; jsonIterator < jsonObjectLength; jsonIterator++) {
		         JSONObject folder = reorderJsonObj.getJSONObject(Integer.toString(jsonIterator));
		         Long folderId = folder.getLong(FOLDER_ID);
		         // The count comes from the stored order, not from live data: reportJSON
		         // {"0":11,"1":12} gives 2 even if report 12 has since been deleted.
		         long count = folder.getJSONObject(REPORT_JSON).length();
		         HashMap<String, Object> folderMap = reportFolders.get(folderId);
		         if (folderMap != null) {
			         String folderName = (String) folderMap.get("FOLDER_NAME");
			         String owner = ServiceDeskUtil.getInstance().getUserName((Long)folderMap.get("OWNERID"));
			         boolean canModify = ReportDataUtil.getInstance().canModifyFolder(folderId, userId);
			         JSONObject folderJSON = new JSONObject();
			         folderJSON.put(FOLDER_NAME, folderName);
			         folderJSON.put(FOLDER_ID, folderId);
			         folderJSON.put(OWNER, owner);
			         folderJSON.put(COUNT, count);
			         folderJSON.put("canModify", canModify);
			         folderArray.put(folderJSON);
		         }
		     }
		 }
		 return folderArray;
	}
	
	
	/**
	 * Rebuilds the whole stored order from the iteration order of hash. Each folder name is mapped
	 * back to its id by scanning every known folder, so when names repeat, the last match wins.
	 */
	private void updateJSON(HashMap hash) throws Exception {
        LinkedHashMap<Long, RowMap<String, Object>> foldersMap = ReportDataUtil.getInstance().getReportFolders();
        JSONObject json = new JSONObject();
        Iterator iterator = hash.keySet().iterator();
        JSONObject reports = new JSONObject();
        int index = 0;
        while(iterator.hasNext()){
            JSONObject folders = new JSONObject();
            String folderName = (String) iterator.next();
            // A null name is skipped before index is bumped, which keeps the written keys
            // contiguous.
            if(folderName == null) {
               continue;
            }
            Vector reportsVector = (Vector) hash.get(folderName);
            Long folderId = null;
            for (Map.Entry<Long, RowMap<String, Object>> entry : foldersMap.entrySet()) {
                if(folderName.equals(entry.getValue().get("FOLDER_NAME"))){
                    folderId = entry.getKey();
                }
            }
            JSONObject reportJSON = new JSONObject();
            int reportsVectorSize = reportsVector.size();
            // Vector positions become the keys: reports [r7, r3] give {"0":7,"1":3}.
            for(int i=0; i<reportsVectorSize; i++){
                ReportHomeView view = (ReportHomeView) reportsVector.get(i);
                reportJSON.put(Integer.toString(i), view.report_id);
            }
            folders.put(REPORT_JSON, reportJSON);
            folders.put(FOLDER_ID, folderId);
            reports.put(Integer.toString(index), folders);
            index++;
        }
        json.put(REORDER_JSON, reports);
        logger.log(Level.FINE, "Report :: The new Report Reorder JSON is {0}", json);
        addReorderPersonalization(json.toString());
    }
	
	/**
	 * Mutates and returns the caller's map. Empty folders are added first so that they receive a
	 * slot in the stored order, and they are stripped again just before returning.
	 */
	public HashMap applyReorder(HashMap<String, Vector> hash, boolean isHomePage, boolean needUpdate) throws Exception{
        ReportDataUtil reportDataUtil = ReportDataUtil.getInstance();
        LinkedHashMap<Long, RowMap<String, Object>> folders = reportDataUtil.getReportFolders();
        LinkedHashMap<Long, RowMap<String, Object>> emptyFolders = reportDataUtil.getEmptyReportFolders();
        for (Object key : emptyFolders.keySet()) {
            HashMap<String, Object> emptyFolder = emptyFolders.get(key);
            String emptyFolderTitle = (String)emptyFolder.get("FOLDER_NAME");
            if (!hash.containsKey(emptyFolderTitle)) {
                hash.put(emptyFolderTitle, new Vector<ReportHomeView>(0));
            }
        }
        boolean isChanged=false;
        ServiceDeskUtil.getInstance().getUserId();
        LinkedHashMap<String, Vector> newHash = null;
        String jsonStr = PersonalizationUtil.getInstance().getUserPersonalization(REPORT_REORDER, REORDER_JSON);
        if(jsonStr!=null){
            JSONObject json = new JSONObject(jsonStr);
            // Stored folders are visited in saved order; each match is moved from hash into
            // newHash, so whatever stays in hash afterwards is a folder the stored order does not
            // know.
            newHash = new LinkedHashMap<String, Vector>(hash.size());
            int jsonLength = json.length();
            for(int jsonIterator=0; jsonIterator<jsonLength; jsonIterator++){
                JSONObject jsonObject = json.getJSONObject(Integer.toString(jsonIterator));
                Long reportFolderId = jsonObject.getLong(FOLDER_ID);
                JSONObject reportJSON = jsonObject.getJSONObject(REPORT_JSON);
                RowMap<String, Object> folderMap = folders.get(reportFolderId);
                if (folderMap != null) {
	                String folderName = folderMap.getString("FOLDER_NAME");
	                Vector<ReportHomeView> value = hash.get(folderName);
	                if(value!=null){
	                   Vector<ReportHomeView> newVector = new Vector<ReportHomeView>(value.size());
	                   // Fewer live reports than stored ids means some were deleted, so the stored
	                   // order is stale.
	                   if(value.size() < reportJSON.length()) {
		                   isChanged = true;
	                   }
	                   int reportJSONLength = reportJSON.length();
	                   for(int reportJSONIterator = 0; reportJSONIterator < reportJSONLength; reportJSONIterator++){
	                       long reportId = reportJSON.getLong(Integer.toString(reportJSONIterator));
	                       // reduce keeps the first report with the id. ifPresent runs only after
	                       // the stream has finished, so removing from value here does not disturb
	                       // the traversal.
	                       value.stream().filter((e) -> (e.report_id.equals(reportId))).reduce((a, b) -> a).ifPresent((e) -> {
	                           newVector.add(e);
	                           value.remove(e);
	                       });
	                   }
	                   // Reports left in value are new ones absent from the stored order; they go
	                   // in front of the ordered ones. Example: live [A,B,C] with stored [C,A]
	                   // gives newVector [C,A], leftover [B], result [B,C,A].
	                   if(value.size()!=0){
	                       value.addAll(newVector);
		                   isChanged = true;
		                   logger.log(Level.FINE, "Report :: Added Reports count: {0}", value.size());
		                   newHash.put(folderName, value);
	                    }else{
	                       newHash.put(folderName, newVector);
	                   }
	                   hash.remove(folderName);
	               }else{
	            	 isChanged = true;
                     logger.log(Level.FINE, "Report :: Some folders are deleted");
	               }
                }
            }
            // Unknown folders are merged with the reordered ones inside the caller's map. The cast
            // requires that map to be a LinkedHashMap, and the final order is that map's iteration
            // order.
            if(hash.size()!=0){
                hash.putAll(newHash);
                newHash = (LinkedHashMap) hash;
                isChanged=true;
                logger.log(Level.FINE, "Report :: Some folders are added. Added Folder's count: {0}", hash.size());
            }
        }
        hash = (newHash==null)?hash:newHash;
        // Saves when no order exists yet, or when something changed, but only on the home page and
        // when needUpdate is set; other callers see the rearranged map without saving it.
        if(jsonStr==null || (isChanged && isHomePage && needUpdate)){
            updateJSON(hash);
        }
        // Runs after saving, so empty folders keep their place in the stored order but are not
        // returned.
        hash.entrySet().removeIf(entry -> entry.getValue().size()==0);
        return hash;
    }
	
	/**
	 * Uses the form's module id when present. Otherwise it uses the first Report_Modules row, and
	 * when the form has none and there are no rows, moduleID is set to null.
	 */
	public void showReportMainPage(HttpServletRequest req, CustomReportHandlerForm crf, Long userId) throws Exception{
        ReportUtil reportUtil = ReportUtil.getInstance();
        DataObject moduleNames = reportUtil.getModuleNames();
        if ((crf.getModuleID() == null) && (moduleNames.size("Report_Modules")>0))
        {
        	Row row = moduleNames.getFirstRow("Report_Modules");
            req.setAttribute("moduleID", row.get("MODULE_ID"));
        }
        else{
            req.setAttribute("moduleID", crf.getModuleID());
        }
        req.setAttribute("folder_names",ReportDataUtil.getInstance().getFolderNames(userId, true));
        // Runs after folder_names is read; any effect on that data is not visible here.
        reportUtil.clearUserProperties(userId);
    }
	
	/**
	 * Writes the module list for the report_type parameter straight into the response body and
	 * then closes the writer.
	 */
	public void setAvailableReportModules(HttpServletResponse res, HttpServletRequest req) throws Exception {
        PrintWriter pout = res.getWriter();
        pout.print(ReportUtil.getInstance().getAvailableModules(req.getParameter("report_type")));
        pout.close();
    }
	
	/**
	 * A null type id leaves the query without criteria, so every mapping row is read. The result
	 * is MODULE_ID values as strings, empty when the result lacks the table.
	 */
	private Vector<String> getAvailableModules(String reportTypeId) throws Exception{
        Vector<String> v = new Vector<>();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportModuleMapping"));
        sql.addSelectColumn(Column.getColumn("ReportModuleMapping", "*"));
        Column column1 = Column.getColumn("ReportModuleMapping", "TYPE_ID");
        if(reportTypeId != null){
        Criteria cri = new Criteria(column1, reportTypeId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        }
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("ReportModuleMapping")) {
            Iterator it = dObject.getRows("ReportModuleMapping");
            while (it.hasNext()) {
                Row userRow = (Row) it.next();
                v.add(userRow.get("MODULE_ID").toString());
            }
        }
        return v;
    }

}
