/*
 * Stores and rebuilds each user's widget layout per view for dashboard and self-service pages,
 * using two tables. WidgetDimensionDetail holds one JSON layout (DIMINFO) per user and view.
 * ExternalWidgetDetail holds one JSON row (URLINFO) per external widget, and widgets marked as
 * removed sit under the view name plus "_rm". Reads filter whole-table DataObjects that CacheUtil
 * keeps under two keys, and every write path first stores null under the matching key so the next
 * read reloads from the database. Saving a configuration deletes the user's rows for the view,
 * writes new ones, maps client dummy ids to generated EXTWIDGETID values and rebuilds the answer
 * through getWidgetsInfo, while Editor content is written as HTML files under ../custom/widgets
 * that preventfiles prunes.
 */
package com.adventnet.servicedesk.home.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelfServiceUtil {
    /**
     * Single instance, created lazily by getInstance, which also fills administratorID before
     * handing it out.
     */
    private static SelfServiceUtil ssUtil = null;
    private static Logger logger = Logger.getLogger(SelfServiceUtil.class
            .getName());
    /**
     * USER_ID of the login named "administrator", read once in getInstance; the overloads taking
     * only a view use it as the user, so it is zero until getInstance has run.
     */
    private static long administratorID;
    
    /**
     * Returns the DIMINFO text for a user and view from the cached table, or "" when no row
     * matches, which getWidgetsInfo, getNumberOfColumnsForView and getDefaultAndCustomWidgetsCount
     * read as "no customization".
     */
    public String getDimensionInfo(long userid,String view) throws Exception {
        DataObject dobj= getWidgetDimensionDObjFromCache();
        Criteria useridCriteria = new Criteria(new Column("WidgetDimensionDetail", "USERID"), userid, QueryConstants.EQUAL);
        Criteria viewCriteria = new Criteria(new Column("WidgetDimensionDetail", "VIEWNAME"), view, QueryConstants.EQUAL);
        Iterator it = dobj.getRows("WidgetDimensionDetail", useridCriteria.and(viewCriteria));
        // For tech_published the user filter is dropped, so that view's rows match whoever saved
        // them.
        if (view.equals("tech_published")){
            it = dobj.getRows("WidgetDimensionDetail", viewCriteria);
        }
        String dimensionInfoString="";
        while (it.hasNext()) {
            Row dimensionInfoRow = (Row) it.next();
            // When several rows match, their texts are joined back to back in iteration order.
            dimensionInfoString = dimensionInfoString+(String) dimensionInfoRow.get("DIMINFO");;
        }
        
        return dimensionInfoString;
    }

    /**
     * Lists a user's external widgets of one view as {id, name, url[, type]} objects, with name
     * taken from URLINFO's "title" and id from EXTWIDGETID; a row whose URLINFO fails to parse is
     * printed and skipped, so the array can be shorter than the matching rows, and
     * getExternalWidgetCount counts this array.
     */
    public JSONArray getUrlInfoForDashboard(long userId,String view)throws Exception{
        DataObject dobj= getSSPDataObjectFromCache();
        
        Criteria useridCriteria = new Criteria(new Column("ExternalWidgetDetail", "USERID"), userId, QueryConstants.EQUAL);
        Criteria viewCriteria = new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), view, QueryConstants.EQUAL, false);
        Iterator itr = dobj.getRows("ExternalWidgetDetail", useridCriteria.and(viewCriteria));
        JSONArray resultJsonArr = new JSONArray();
        String idKey = "id";
        String nameKey = "name";
        String urlKey = "url";
        while(itr.hasNext()){
            Row r = (Row)itr.next();
            String urlInfo =(String) r.get("URLINFO");
            try {
                JSONObject urlInfoJson = new JSONObject(urlInfo);
                JSONObject detailJson = new JSONObject();
                detailJson.put(idKey, (Long)r.get("EXTWIDGETID")); 
                detailJson.put(nameKey, urlInfoJson.optString("title"));
                detailJson.put(urlKey, urlInfoJson.optString("url"));
                // optString gives "" for a missing title or url, but "type" is copied only when
                // URLINFO has it.
                if(urlInfoJson.has("type")){
                	detailJson.put("type", urlInfoJson.optString("type"));
                }
                resultJsonArr.put(detailJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resultJsonArr;
    }
    
    /**
     * Deletes existing details (if existing) for userId and viewNameOrIdentifier of UVH
     * when removePrevDetails is true, then adds the given external url details to dobj.
     * @param dobj
     * @param userId
     * @param viewNameOrUVH
     * @param extUrlJsonArr
     * @param removePrevDetails
     * @throws Exception
     */
    public void  putUrlInfoIntoDataObject(DataObject dobj, long userId, Object viewNameOrUVH, JSONArray extUrlJsonArr, boolean removePrevDetails) throws Exception {
    	// removeUrlInfo deletes the old rows from the database at once and clears the cache key,
    	// while the new rows only go into dobj, so the caller must still persist dobj; the new
    	// rows carry no EXTWIDGETID.
    	if (removePrevDetails) {
        	// delete old details of this Page first
      		removeUrlInfo(userId,viewNameOrUVH.toString());
      	}
        int len = extUrlJsonArr.length();
        for(int i=0;i<len;i++){
            // Array entries that are not JSON objects give null here and are skipped.
            JSONObject detailJson = extUrlJsonArr.optJSONObject(i);
            if(detailJson != null){
                String name = detailJson.optString("name");
                String url = detailJson.optString("url");
                String type = detailJson.optString("type");
                JSONObject input = new JSONObject();
                input.put("title", name);
                input.put("url", url);
                input.put("type", type);
                // For Editor widgets the HTML in "content" is written to a file by SaveContent and
                // the returned path replaces the url; getString throws if "content" is missing,
                // ending the loop with the rows added so far left in dobj.
                if(type.equals("Editor")){
                	input.put("url",SaveContent(detailJson.getString("content"),viewNameOrUVH.toString(),"Editor.html"));	
                }
                Row r = new Row("ExternalWidgetDetail");
                r.set("USERID", userId);
                r.set("VIEWNAME", viewNameOrUVH);
                r.set("URLINFO", input.toString());
                dobj.addRow(r);
            }
        }
    }
    
    /**
     * Renames only the user's rows whose VIEWNAME equals oldViewName; any failure is printed and
     * swallowed, so the caller cannot tell whether rows changed.
     */
    public void updateExternalUrlInfoViewName(Long userId, String oldViewName, String newViewName) {
    	try {
    		UpdateQuery updateQuery = new UpdateQueryImpl("ExternalWidgetDetail");
			Criteria updateCrit = new Criteria(Column.getColumn("ExternalWidgetDetail","USERID"),userId,QueryConstants.EQUAL); 
			updateCrit = updateCrit.and(new Criteria(Column.getColumn("ExternalWidgetDetail","VIEWNAME"),oldViewName,QueryConstants.EQUAL));
			updateQuery.setCriteria(updateCrit);
			updateQuery.setUpdateColumn("VIEWNAME",newViewName);
			ResourcesUtil.getInstance().update(updateQuery);
    	}catch(Exception ee) {
    		ee.printStackTrace();
    	}
    }
    
    /**
     * Returns <code>JSONObject</code> containing customized external urls of <b>published view</b>
     * such as <b>ExtUrlInfo</b>,<b>NewExtUrlInfo</b>, and <b>RemovedExtUrlInfo</b>
     * @param userid
     * @param view
     * @return
     * @throws Exception
     */
    public JSONObject getUrlInfo(long userid, String view)throws Exception{

        // Reads the view's active rows and its "_rm" rows together. For example, rows 101 (view
        // ssp_draft) and 102 (ssp_draft_rm) give ExtUrlInfo {"101": info}, RemovedExtUrlInfo [info
        // of 102] and an empty NewExtUrlInfo, the shape persistWidgetInfo later reads back.
        DataObject dobj = getSSPDataObjectFromCache();
        Criteria useridCriteria = new Criteria(new Column("ExternalWidgetDetail", "USERID"), userid, QueryConstants.EQUAL);
        Criteria viewCriteria = new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), view, QueryConstants.EQUAL, false);
        viewCriteria = viewCriteria.or(new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), view+"_rm", QueryConstants.EQUAL, false));
        Iterator it = dobj.getRows("ExternalWidgetDetail", useridCriteria.and(viewCriteria));

        // Same as in getDimensionInfo: tech_published ignores the user, but the view filter still
        // includes its "_rm" rows.
        if (view.equals("tech_published")){
            it = dobj.getRows("ExternalWidgetDetail", viewCriteria);
        }
        
        JSONObject extUrlInfoObj = new JSONObject();
        JSONArray removedExtUrlInfoObj = new JSONArray();
        JSONObject filename=new JSONObject();
        int i=0;
        while (it.hasNext()) {
            Row r = (Row) it.next();
            String currentRowView = (String) r.get("VIEWNAME");
            // "_rm" rows go only into the removed array, so they are never keyed by id and never
            // protected from file pruning.
            if(currentRowView.equalsIgnoreCase(view+"_rm")) {
            	removedExtUrlInfoObj.put(new JSONObject((String) r.get("URLINFO")));
            	continue;
            }
            // Active entries are numbered "0", "1", ... because preventfiles walks exactly those
            // keys; after the loop they go to preventfiles, so reading a view also prunes its
            // folder.
            filename.put(""+i++,new JSONObject((String) r.get("URLINFO")));
            extUrlInfoObj.put(r.get("EXTWIDGETID").toString(), new JSONObject((String) r.get("URLINFO")));
        }
        //removing unwanted files
        preventfiles(view,filename);
        JSONObject extUrlInfo = new JSONObject();
        extUrlInfo.put("ExtUrlInfo",extUrlInfoObj);
        extUrlInfo.put("NewExtUrlInfo", new JSONObject());
        extUrlInfo.put("RemovedExtUrlInfo",removedExtUrlInfoObj);
        
    	return extUrlInfo;
    }
    
    /**
     * On a cache miss loads every column of ExternalWidgetDetail and stores it under the key with
     * that table as participant; the null check is what lets writers force a reload by storing
     * null.
     */
    private DataObject getSSPDataObjectFromCache() throws Exception{
    	DataObject dobj = (DataObject) CacheUtil.getFromCache("SSPCUST_EXTERNALWIDGETS_DETAIL");
    	if(dobj == null) {
            SelectQuery sq = new SelectQueryImpl(new Table("ExternalWidgetDetail"));
            sq.addSelectColumn(new Column(null, "*"));
            dobj = DataAccessUtil.getInstance().get(sq);
            List<String> participantTables= new ArrayList<String>();
            participantTables.add("ExternalWidgetDetail");
            CacheUtil.addToCache("SSPCUST_EXTERNALWIDGETS_DETAIL", dobj, participantTables);
        }
    	return dobj;
    }
    
    /**
     * Same lazy load as getSSPDataObjectFromCache, for WidgetDimensionDetail under its own key.
     */
    private DataObject getWidgetDimensionDObjFromCache() throws Exception{
    	DataObject dobj = (DataObject) CacheUtil.getFromCache("SSPCUST_WIDGETDIMENSION_DETAIL");
    	if(dobj == null) {
            SelectQuery sq = new SelectQueryImpl(new Table("WidgetDimensionDetail"));
            sq.addSelectColumn(new Column(null, "*"));
            dobj = DataAccessUtil.getInstance().get(sq);
            List<String> participantTables= new ArrayList<String>();
            participantTables.add("WidgetDimensionDetail");
            CacheUtil.addToCache("SSPCUST_WIDGETDIMENSION_DETAIL", dobj, participantTables);
        }
    	return dobj;
    }
    
    /**
     * Clears the cached table before deleting, so a later getDimensionInfo reloads instead of
     * returning the deleted row.
     */
    public void removeDimensionInfo(long userid,String view) throws Exception{	
    	List<String> participantTables= new ArrayList<String>();
        participantTables.add("WidgetDimensionDetail");
    	CacheUtil.addToCache("SSPCUST_WIDGETDIMENSION_DETAIL", null, participantTables);
    	Criteria useridCriteria = new Criteria(new Column("WidgetDimensionDetail", "USERID"), userid, QueryConstants.EQUAL);
        Criteria viewCriteria = new Criteria(new Column("WidgetDimensionDetail", "VIEWNAME"), view, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(useridCriteria.and(viewCriteria));
    }
    
    /**
     * Deletes both the active and the "_rm" rows of the view for this user, after clearing the
     * cached table.
     */
    private void removeUrlInfo(long userid, String view) throws Exception{
    	List<String> participantTables= new ArrayList<String>();
        participantTables.add("ExternalWidgetDetail");
    	CacheUtil.addToCache("SSPCUST_EXTERNALWIDGETS_DETAIL", null, participantTables);
    	Criteria useridCriteria = new Criteria(new Column("ExternalWidgetDetail", "USERID"), userid, QueryConstants.EQUAL);
        Criteria viewCriteria = new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), view, QueryConstants.EQUAL, false);
        viewCriteria = viewCriteria.or(new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), view+"_rm", QueryConstants.EQUAL, false));
        DataAccessUtil.getInstance().delete(useridCriteria.and(viewCriteria));
    }
    
    /**
     * Writes HTML content to a file in a folder chosen by module and returns its path without the
     * leading "..". For module ssp_draft, when Editor.html and Editor(1).html exist, it writes
     * Editor(2).html and returns "/custom/widgets/SSP/Editor(2).html".
     */
    public String SaveContent(String content,String module,String fileName) throws IOException {
 
    	/*
    	 * The file name may with full path also,so implementing this to Extracting only name
    	 */
    	if(fileName.indexOf("\\") >= 0) {
    		// Keeps only the part after the last backslash, e.g. "C:\\docs\\a.html" gives
    		// "a.html"; forward slashes are left for the isInsideFolder check below.
    		int idx = fileName.lastIndexOf("\\");
    		fileName = fileName.substring(idx+1, fileName.length());
    	}
    	String filSep = "/";
		String filePath=null;
		boolean FileRename=true;
		if(module.equals("ssp_published") || module.equals("ssp_draft")) {
			filePath = ".."+filSep+"custom"+filSep+"widgets"+filSep+"SSP";
		}
		else if(module.equals("tech_published")) {
			filePath = ".."+filSep+"custom"+filSep+"widgets"+filSep+"HomePage";
		} else {
			// Catalog message modules share one folder and are not renamed, so an existing file of
			// that name is overwritten; their content is also not passed through getCleanHTML.
			if(module.equals("incident") || module.equals("serviceRequest") || module.equals("mergedRequest")) {
				filePath = ".."+filSep+"custom"+filSep+"widgets"+filSep+"catalogmessage";
				FileRename = false;
			}else {
				// Any other module is taken as a dashboard folder name; a value such as "../x"
				// whose canonical path leaves DashBoard is rejected.
				filePath = ".."+filSep+"custom"+filSep+"widgets"+filSep+"DashBoard"+filSep+module;
				if(!isInsideFolder(new File(".."+filSep+"custom"+filSep+"widgets"+filSep+"DashBoard"), new File(filePath))) {
					throw new IOException("Invalid module name: " + module);
				}
			}
		}
		
		File mkdir = new File(filePath);
		 // The result of mkdirs is not checked; if the folder cannot be made, the later create or
		 // write fails and is rethrown as IOException.
		 mkdir.mkdirs();
		 File uploadedFile = new File(filePath+filSep+fileName);
		 // Rejects names that resolve outside the chosen folder.
		 if(!isInsideFolder(mkdir, uploadedFile)) {
			 throw new IOException("Invalid file name: " + fileName);
		 }
		 int attIndex = 0;
		 // Splits at the last dot, e.g. "a.b.html" gives name "a.b" and ext ".html"; with no dot
		 // ext stays "" and "(n)" goes at the end.
		 attIndex = fileName.lastIndexOf(".");
   	     String name = fileName;
   	     String ext ="";
   	     if (attIndex != -1)
   	     {
   		     name = fileName.substring(0, attIndex);
   		     ext = fileName.substring(attIndex);
   	     }
   	     String fileName1 = fileName;
         int i = 1;
         if (FileRename)
         {
	         // Tries name(1)ext, name(2)ext, ... until a free name is found, so existing files are
	         // never overwritten here.
	         while(uploadedFile.exists())
	         {	    
	   		     fileName1 = name + "("+i+")"+ ext;
	   		     uploadedFile = new  File(filePath+filSep+fileName1); 
	 		     i++;
		     }
         }
         fileName = fileName1;
    	try {
    		if(!(module.equals("incident") ||module.equals("serviceRequest") || module.equals("mergedRequest" ))){
 	            content = StringUtil.getInstance().getCleanHTML(content);
    		}
    		if(!uploadedFile.exists()) {
    			uploadedFile.createNewFile();
    		}
			// FileWriter truncates the file, and try-with-resources closes both writers even when
			// write throws.
			try (FileWriter fw = new FileWriter(uploadedFile.getAbsoluteFile());
					BufferedWriter bw = new BufferedWriter(fw)) {
				bw.write(content);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including from getCleanHTML, is printed and rethrown as IOException,
			// so callers like persistWidgetInfo abort.
			throw new IOException(e);
		}
    	return filePath.substring(2)+filSep+fileName1;
    	}

/**
 * Collects the last path segment of every Attach or Editor url in fileToPrevent, adds those of the
 * other self-service view, and returns the boolean from CommonUtil.deleteDirectory for the folder
 * with that name set. Unlike SaveContent it joins paths with the system separator. It returns
 * false when the module leaves DashBoard or anything throws.
 */
public static boolean preventfiles(String module,JSONObject fileToPrevent) {
	String filSep = System.getProperty("file.separator");
	String filePath=null;
	if(module.equals("ssp_published") || module.equals("ssp_draft")) {
		filePath = ".."+filSep+"custom"+filSep+"widgets"+filSep+"SSP";
	}
	else if(module.equals("tech_published")) {
		filePath = ".."+filSep+"custom"+filSep+"widgets"+filSep+"HomePage";
	} else {
		filePath = ".."+filSep+"custom"+filSep+"widgets"+filSep+"DashBoard"+filSep+module;
		try {
			if(!isInsideFolder(new File(".."+filSep+"custom"+filSep+"widgets"+filSep+"DashBoard"), new File(filePath))) {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	JSONObject filename=new JSONObject();
	try {
		// Only keys "0" to length-1 are read, e.g. {"0": a, "2": b} has length 2, so only "0" is
		// looked at.
		for(int i=0;i<fileToPrevent.length();i++) {
			if(fileToPrevent.has(""+i)) {
				String temp=null;
				// getString throws when an entry has no "type" or "url"; the catch below then
				// returns false before deleteDirectory runs.
				if(fileToPrevent.getJSONObject(""+i).getString("type").equals("Attach")) {
					// Backslashes are turned into slashes first, so
					// "\\custom\\widgets\\SSP\\Editor(2).html" and
					// "/custom/widgets/SSP/Editor(2).html" both give "Editor(2).html".
					String[] bits = fileToPrevent.getJSONObject(""+i).getString("url").replaceAll("\\\\", "/").split("/");
					String lastOne = bits[bits.length-1];
					temp=lastOne;
				}
				if(fileToPrevent.getJSONObject(""+i).getString("type").equals("Editor")) {
					String[] bits = fileToPrevent.getJSONObject(""+i).getString("url").replaceAll("\\\\", "/").split("/");
					String lastOne = bits[bits.length-1];
					temp=lastOne;
				}
				if(temp != null)
					filename.put(temp,"1");
				
				}
		}
		if(module.equals("ssp_published") || module.equals("ssp_draft")) {
			// Both self-service views share the SSP folder, so files of the other view are kept too.
			keepFilesOfView(module.equals("ssp_published") ? "ssp_draft" : "ssp_published", filename);
		}
		CommonUtil.getInstance();
		return CommonUtil.deleteDirectory(filePath,filename);
	}catch (Exception e) {
		e.printStackTrace();
	}
	return false;
}

	/**
	 * Adds the file names that rows of the given view, for any user, reference through Attach or
	 * Editor urls; a URLINFO that does not parse throws, which makes preventfiles return false.
	 */
	private static void keepFilesOfView(String view, JSONObject filename) throws Exception {
		DataObject dobj = getInstance().getSSPDataObjectFromCache();
		Iterator it = dobj.getRows("ExternalWidgetDetail", new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), view, QueryConstants.EQUAL, false));
		while(it.hasNext()) {
			JSONObject info = new JSONObject((String) ((Row) it.next()).get("URLINFO"));
			String type = info.optString("type");
			if(type.equals("Attach") || type.equals("Editor")) {
				String[] bits = info.optString("url").replaceAll("\\\\", "/").split("/");
				filename.put(bits[bits.length-1], "1");
			}
		}
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first; the trailing
	 * separator keeps "DashBoard2" from counting as inside "DashBoard", and the base folder itself
	 * is not inside, so module "" is rejected.
	 */
	private static boolean isInsideFolder(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}
    
	/**
	 * Expects json with diminfo (ExternalWidgets, NewExternalWidgets), urlinfo (ExtUrlInfo,
	 * NewExtUrlInfo, RemovedExtUrlInfo) and properties; getJSONObject throws on any missing part.
	 * Both cache keys are cleared first so later reads see the rows written below.
	 */
	private String persistWidgetInfo(long userid, String view,String json)
            throws Exception {
		List<String> participantTables= new ArrayList<String>();
        participantTables.add("WidgetDimensionDetail");
    	CacheUtil.addToCache("SSPCUST_WIDGETDIMENSION_DETAIL", null, participantTables);
    	// The same list is reused: the first table is taken out before the second is put in, so
    	// each key gets one participant table.
    	participantTables.remove(0);
        participantTables.add("ExternalWidgetDetail");
    	CacheUtil.addToCache("SSPCUST_EXTERNALWIDGETS_DETAIL", null, participantTables);
    	
	    JSONObject new_configuration = new JSONObject(json);
	    JSONObject diminfo = new_configuration.getJSONObject("diminfo");
	    JSONObject urlinfo = new_configuration.getJSONObject("urlinfo");
	    JSONObject externalWidgets = diminfo.getJSONObject("ExternalWidgets"); //existing widgets
	    JSONObject newExtURLInfo = urlinfo.getJSONObject("NewExtUrlInfo");  // newly added by the user
	    JSONObject newExternalWidgets = diminfo.getJSONObject("NewExternalWidgets");
	    JSONObject extUrlInfo = urlinfo.getJSONObject("ExtUrlInfo");
	    JSONArray removedExternalWidgets = urlinfo.getJSONArray("RemovedExtUrlInfo");
        Iterator it = extUrlInfo.keys();
        while (it.hasNext()) {
            String current_key = (String) it.next();
            JSONObject widget = extUrlInfo.getJSONObject(current_key);
            // getJSONObject returns the stored object, so widget and updextWidgetURLInfo are the
            // same instance and the edits below change extUrlInfo in place.
            JSONObject updextWidgetURLInfo = extUrlInfo.getJSONObject(current_key);
           	// get throws if an entry has no "type", which aborts the save after removeWidgetInfo
           	// has already deleted the old rows.
           	if((widget.get("type")).equals("Editor") && widget.has("content")) {
            		updextWidgetURLInfo.put("url",SaveContent(widget.getString("content"),view,"Editor.html"));	
            		updextWidgetURLInfo.remove("content");
            	}
                
                if(externalWidgets.has(current_key)){
                    JSONArray newWidgetDimension = externalWidgets.getJSONArray(current_key);
                    externalWidgets.put(current_key, newWidgetDimension);
                    extUrlInfo.put(current_key, updextWidgetURLInfo);
                }
            
        }
        
        // New widgets keep their client dummy keys and are merged into ExtUrlInfo and
        // ExternalWidgets; getJSONArray throws if NewExternalWidgets has no dimension entry for
        // one of them.
        it = newExtURLInfo.keys();
        while (it.hasNext()) {
            String current_key = (String) it.next();
            JSONObject widget = newExtURLInfo.getJSONObject(current_key);
            JSONObject newWidgetURLInfo = newExtURLInfo.getJSONObject(current_key);
            	if((widget.get("type")).equals("Editor") && widget.has("content")) {
            		newWidgetURLInfo.put("url",SaveContent(widget.getString("content"),view,"Editor.html"));	
            		newWidgetURLInfo.remove("content");
            	}
                JSONArray newWidgetDimension = newExternalWidgets.getJSONArray(current_key);
                externalWidgets.put(current_key, newWidgetDimension);     
                extUrlInfo.put(current_key, newWidgetURLInfo);   
            
        }
        // Dropped so the stored DIMINFO keeps only the merged ExternalWidgets.
        diminfo.remove("NewExternalWidgets");
        
        
        
        // One row per ExtUrlInfo entry; EXTWIDGETID is not set here and is filled in by the add
        // below.
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        it = extUrlInfo.keys();
        JSONObject FilesToprevent = new JSONObject();
        int i=0;
        while (it.hasNext()) {
            String current_key = (String) it.next();
            Row r = new Row("ExternalWidgetDetail");
            r.set("USERID", userid);
            r.set("VIEWNAME", view);
            r.set("URLINFO", extUrlInfo.get(current_key).toString());
            dobj.addRow(r);
            FilesToprevent.put(""+i++,extUrlInfo.getJSONObject(current_key));
        }
        // Pruning runs before the rows are added, with every active entry as the set of files to
        // keep.
        preventfiles(view,FilesToprevent); // preventfiles method to remove unnecessary attached files
        	dobj = DataAccessUtil.getInstance().add(dobj);
        
        // add removedExternalWidgets to the table with viewname +'_rm'
        DataObject dobjRmdExtWidgets = DataAccessUtil.getInstance().constructDataObject();
        // Removed widgets are stored under view plus "_rm", where getUrlInfo reads them back into
        // RemovedExtUrlInfo.
        int removedExternalWidgetsCount = removedExternalWidgets.length();
        for(i=0; i<removedExternalWidgetsCount; i++) {
        	Row r = new Row("ExternalWidgetDetail");
            r.set("USERID", userid);
            r.set("VIEWNAME", view+"_rm");
            r.set("URLINFO", removedExternalWidgets.get(i).toString());
            dobjRmdExtWidgets.addRow(r);
        }
        dobjRmdExtWidgets = DataAccessUtil.getInstance().add(dobjRmdExtWidgets);
        
        //Remapping dummyids to actual widget ids
        JSONObject dummyVsActualId = new JSONObject();
        // Pairs the nth key of extUrlInfo with the nth row returned by add, so the mapping holds
        // only if both iterate in the same order, and the loop stops at the shorter one. For
        // example, keys "d1" and "d2" with rows 501 and 502 give {"d1":501,"d2":502}.
        it = extUrlInfo.keys(); //dummyIds
        Iterator rowIt = dobj.getRows("ExternalWidgetDetail");//actual Ids
        JSONObject urlInfoToBeInsertedTmp = new JSONObject();
        JSONObject dimInfoToBeInsertedExternalTmp = new JSONObject();
        while(it.hasNext() && rowIt.hasNext()) {
        	Row r = (Row) rowIt.next();
        	String dummyKey = (String) it.next();
        	urlInfoToBeInsertedTmp.put(r.get("EXTWIDGETID").toString(), extUrlInfo.optJSONObject(dummyKey));
        	// opt gives null for a widget without a dimension entry, and JSONObject.put with null
        	// removes the key, so such a widget is left out of ExternalWidgets.
        	dimInfoToBeInsertedExternalTmp.put(r.get("EXTWIDGETID").toString(),externalWidgets.opt(dummyKey));
        	dummyVsActualId.put(dummyKey, r.get("EXTWIDGETID"));
        }
        extUrlInfo = urlInfoToBeInsertedTmp;
        externalWidgets = dimInfoToBeInsertedExternalTmp;
        diminfo.put("ExternalWidgets", externalWidgets);
        dimInfoToBeInsertedExternalTmp = null;
        extUrlInfo = null;
        // remap done
        
        diminfo.put("props", new_configuration.getJSONObject("properties"));
        // One dimension row holds the remapped layout plus "props" taken from the request's
        // properties.
        DataObject dimensionObject = DataAccessUtil.getInstance().constructDataObject();
        Row dimensionRow = new Row("WidgetDimensionDetail");
        dimensionRow.set("USERID", userid);
        dimensionRow.set("VIEWNAME", view);
        dimensionRow.set("DIMINFO", diminfo.toString());
        dimensionObject.addRow(dimensionRow);
        ResourcesUtil.getInstance().add(dimensionObject);
        
        // The answer is read back through getWidgetsInfo, which reloads the cleared cache and so
        // carries the stored ids, and the dummy-to-actual id map is returned beside it.
        String configuration = getWidgetsInfo(userid, view);
		JSONObject response = new JSONObject();
		response.put("configuration",new JSONObject(configuration));
		response.put("externalWidgetsIDMapping",dummyVsActualId);
        return response.toString();
    }

    /**
     * Synchronized so only one instance is built; the first call also looks up the administrator's
     * USER_ID, and an exception there leaves ssUtil set but administratorID unset.
     */
    public static synchronized SelfServiceUtil getInstance() throws Exception{
        if (ssUtil == null){
            ssUtil = new SelfServiceUtil();
            DataObject administrator = DataAccessUtil.getInstance().get("AaaLogin",
                    new Criteria(new Column("AaaLogin", "NAME"),"administrator", QueryConstants.EQUAL));
            administratorID = (Long) administrator.getFirstValue("AaaLogin", "USER_ID");
        }
        return ssUtil;
    }
 
    /**
     * Returns "" when the view has no dimension row; otherwise moves "props" from diminfo to a
     * top-level "properties", the same shape persistWidgetInfo takes. getJSONObject throws when a
     * stored layout has no "props".
     */
    public String getWidgetsInfo(long userid, String view) throws Exception {
        String dimensions = getDimensionInfo(userid, view );
		if (dimensions.length() == 0) {
			return "";
		} else {
			JSONObject urlinfo = getUrlInfo(userid, view);
			JSONObject diminfo = new JSONObject(dimensions);
			JSONObject properties = diminfo.getJSONObject("props");
			diminfo.remove("props");
			JSONObject response = new JSONObject();

			response.put("diminfo", diminfo);
			response.put("urlinfo", urlinfo);
			response.put("properties", properties);
			return response.toString();
		}
    }
    /**
     * Uses the administrator's id, so this reads the shared configuration of the view.
     */
    public String getWidgetsInfo( String view) throws Exception {
        return getWidgetsInfo(administratorID,view);
    }

    /**
     * Clears both cached tables and deletes the user's dimension row and all url rows, "_rm" ones
     * included, for the view.
     */
    public void removeWidgetInfo(long userid, String view) throws Exception {
        removeDimensionInfo(userid, view);
        removeUrlInfo(userid, view);
    }
    
    /**
     * Saves the view as the administrator.
     */
    public String saveConfiguration(String view, String json) throws Exception{
        return saveConfiguration(administratorID, view, json);
    }

    /**
     * Saves the widgets of a view, as saveConfiguration(userid, view, json) does, for a call of
     * the API (the view it was opened as, its path, and the client's address, which are logged).
     */
    public String saveConfiguration(Long userid, String view, String json, String openedView, String reqPath, boolean isDefaultView, String clientIP)
            throws Exception {
        // Logs through java.util.logging with placeholders {0}..{5}, filled in array order.
        logger.log(Level.INFO, "Widgets of view {0} (opened as {1}) saved by user {2} through {3} from {4} (default view: {5})", new Object[] {view, openedView, userid, reqPath, clientIP, isDefaultView});
        return saveConfiguration(userid.longValue(), view, json);
    }

    /**
     * Deletes first and then writes, so if persistWidgetInfo throws, the old rows are already
     * gone.
     */
    public String saveConfiguration(long userid, String view, String json)
            throws Exception {
        removeWidgetInfo(userid, view);
        return persistWidgetInfo(userid, view, json);
    }

	/**
	 * Returns true when the SDGuest role does not imply the ViewSolutions role. Both role ids come
	 * from one query, and the implied roles of SDGuest are then checked for ViewSolutions' id.
	 */
	public boolean getHideSolutionToReq() throws Exception {
		Criteria guestRoleCrit = new Criteria(new Column("AaaRole", "NAME"),
				"SDGuest", QueryConstants.EQUAL, true);
		Criteria solRoleCrit = new Criteria(new Column("AaaRole", "NAME"),
				"ViewSolutions", QueryConstants.EQUAL, true);

		DataObject rolesDO = DBUtilities.getInstance().getRows("AaaRole",
				solRoleCrit.or(guestRoleCrit));

		Long guestRoleId = (Long) rolesDO.getValue("AaaRole", "ROLE_ID",
				guestRoleCrit);
		Long solRoleId = (Long) rolesDO.getValue("AaaRole", "ROLE_ID",
				solRoleCrit);

		Criteria sdGuestCri = new Criteria(
				new Column("AaaImpliedRole", "ROLE_ID"), guestRoleId,
				QueryConstants.EQUAL);
		Vector impliedRoles = DBUtilities.getInstance().getResultVector(
				"AaaImpliedRole", sdGuestCri, "IMPLIEDROLE_ID");
		// contains uses equals, so the Long ids are compared by value.
		return !impliedRoles.contains(solRoleId);
	}

	/**
	 * Saves number of columns user wants to show in dashboard
	 * 
	 * @param userid
	 * @param view
	 * @param max_cols
	 * @throws Exception
	 */
	public void saveNumberOfColumns(Long userid, String view, int max_cols) throws Exception {
		// Sets max_cols in the view's props, e.g. 3 gives {"props":{"max_cols":3}} as the new row
		// when none exists; an existing row keeps its other keys and other props.
		JSONObject properties=new JSONObject();
		properties.put("props", new JSONObject().put("max_cols", max_cols));
		Criteria useridCriteria = new Criteria(new Column("WidgetDimensionDetail", "USERID"), userid, QueryConstants.EQUAL);
		Criteria viewCriteria = new Criteria(new Column("WidgetDimensionDetail", "VIEWNAME"), view, QueryConstants.EQUAL);
		Criteria dimensionCriteria = useridCriteria.and(viewCriteria);
		Row existingRow = getWidgetDimensionDObjFromCache().getRow("WidgetDimensionDetail", dimensionCriteria);
		
    	List<String> participantTables= new ArrayList<String>();
        participantTables.add("WidgetDimensionDetail");
    	// Cleared after the lookup above, so the read uses the cached table and later reads see
    	// the update.
    	CacheUtil.addToCache("SSPCUST_WIDGETDIMENSION_DETAIL", null, participantTables);
    	
    	if(existingRow != null) {
    		JSONObject dimensionJSON = new JSONObject((String) existingRow.get("DIMINFO"));
    		JSONObject props = dimensionJSON.optJSONObject("props");
    		if(props == null) {
    			props = new JSONObject();
    		}
    		props.put("max_cols", max_cols);
    		dimensionJSON.put("props", props);
    		UpdateQuery updateQuery = new UpdateQueryImpl("WidgetDimensionDetail");
    		updateQuery.setCriteria(dimensionCriteria);
    		updateQuery.setUpdateColumn("DIMINFO", dimensionJSON.toString());
    		ResourcesUtil.getInstance().update(updateQuery);
    		return;
    	}
    	DataObject dimensionObject = DataAccessUtil.getInstance().constructDataObject();
        Row dimensionRow = new Row("WidgetDimensionDetail");
        dimensionRow.set("USERID", userid);
        dimensionRow.set("VIEWNAME", view);
        dimensionRow.set("DIMINFO", properties.toString());
        dimensionObject.addRow(dimensionRow);
        ResourcesUtil.getInstance().add(dimensionObject);
	}
	
	/**
	 * Used for checking the existance of customized widget dimension info for the given user and view.
	 * @param userId
	 * @param view
	 * @return
	 * @throws Exception
	 */
	public boolean isDimensionInfoExist(Long userId, String view) throws Exception{
		// True only when DIMINFO has a key besides "props". For example, {"props":{"max_cols":3}}
		// as written by saveNumberOfColumns gives false, while {"ExternalWidgets":{},"props":{}}
		// gives true. Any error is printed and gives false.
		boolean	hasDimensionInfo = false;
		try {
			DataObject dobj = getWidgetDimensionDObjFromCache();
			Criteria useridCriteria = new Criteria(new Column("WidgetDimensionDetail", "USERID"), userId, QueryConstants.EQUAL);
	        Criteria viewCriteria = new Criteria(new Column("WidgetDimensionDetail", "VIEWNAME"), view, QueryConstants.EQUAL);
	        Row dimensionRow = dobj.getRow("WidgetDimensionDetail", useridCriteria.and(viewCriteria));
			boolean hasCustomization = dimensionRow != null;
			if(hasCustomization){
				JSONObject dimensionJSON = new JSONObject((String) dimensionRow.get("DIMINFO"));
				int size = dimensionJSON.length();
				if(dimensionJSON.has("props")){
					if(size > 1) {
						hasDimensionInfo = true;
					}
				}else if(size > 0){
					hasDimensionInfo = true;
				}
			}
		}catch(Exception ee) {
			ee.printStackTrace();
		}
		return hasDimensionInfo;
	}
	
	/**
	 * Returns 2 when there is no row or no max_cols; getInt throws when max_cols is not a number.
	 */
	public int getNumberOfColumnsForView(Long userId, String view) throws Exception{
		String dimensionInfo = getDimensionInfo(userId, view);
		int numberOfColumns = 2;
		if(dimensionInfo.length() == 0){
			return numberOfColumns;
		}
		JSONObject dimensionJSON = new JSONObject(dimensionInfo);
		if(dimensionJSON.has("props")){
			JSONObject properties = dimensionJSON.getJSONObject("props");
			if(properties.has("max_cols")){
				numberOfColumns = properties.getInt("max_cols");
			}
		}
		return numberOfColumns;
	}
	
	/**
	 * Counts only rows whose URLINFO parses, as built by getUrlInfoForDashboard.
	 */
	public int getExternalWidgetCount(long userId, String dashboardViewName) throws Exception{
		return getUrlInfoForDashboard(userId, dashboardViewName).length();
    }
	
	/**
	 * Returns -1 when the view has no dimension row, 0 when DefaultWidgets is missing or JSON
	 * null, and otherwise the number of keys in DefaultWidgets.
	 */
	public int getDefaultAndCustomWidgetsCount(long userId, String dashboardViewName) throws Exception{
		String diminfoString = getDimensionInfo(userId, dashboardViewName);
		if(diminfoString.length() == 0) {
			return -1;
		}
		
		JSONObject diminfoJSON = new JSONObject(diminfoString);
		if(diminfoJSON.isNull("DefaultWidgets")){
			return 0;
		}
		JSONObject defaultWidgets = diminfoJSON.getJSONObject("DefaultWidgets");
		return defaultWidgets.length();
		
	}

    /**
     * Drops what is kept of the widget of a creator dashboard's view (its dimensions and its
     * external URLs), once no dashboard uses the view.
     */
    public void deleteWidgetEntryZC(String viewName) throws Exception {
        // Deletes the rows of this exact view name for every user, through DataAccessUtil and
        // without touching either cache key.
        DataAccessUtil.getInstance().delete(new Criteria(new Column("WidgetDimensionDetail", "VIEWNAME"), viewName, QueryConstants.EQUAL));
        DataAccessUtil.getInstance().delete(new Criteria(new Column("ExternalWidgetDetail", "VIEWNAME"), viewName, QueryConstants.EQUAL));
    }
}
