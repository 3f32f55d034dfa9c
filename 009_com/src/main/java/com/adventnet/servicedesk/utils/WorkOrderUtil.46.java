package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.form.AttachmentForm;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.zrmeinteg.modeler.DataModeler;
import com.calvodex.zrmeinteg.modeler.TableModeler;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

// This file is an excerpt of a larger class. It holds methods that manage Zoho Reports
// module sync for service request and work order custom fields, the ignored-module list
// file, and work order resolution attachments and change permissions.
// Members used here that are declared elsewhere in the class:
//   public static synchronized WorkOrderUtil getInstance() throws Exception
//   public Row createHistoryRow(Long id, Long userId, String updateType) throws Exception
//   public Row createHistoryDiffRow(Object historyId, String columnName, String prevValue, String currentValue)
//   public void addNewModule(String moduleName, String tableName, JSONArray columnList) throws Exception
public class WorkOrderUtil {

	private HdServiceDeskUtil sdUtil = null;
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());	
	private static List ignoreList = null;
	private static DataModeler tableModeler = null;
	
	/**
	 * Drops the module only when ColumnAliases has no unencrypted rows left for this table with
	 * the given IS_COMMON value. The static tableModeler starts null, so it must be assigned
	 * before this runs.
	 */
	public void checkAndRemoveEmptyTableAtZRMEModules(String tableName, String moduleName, boolean isCommon) throws Exception {
		if(tableModeler.isModuleExists(moduleName)) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
			Criteria c = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0);
			c = c.and(new  Criteria(Column.getColumn("ColumnAliases","IS_COMMON"), isCommon, 0));	
			c = c.and(new Criteria(Column.getColumn("ColumnAliases","IS_ENCRYPTED"), false, 0));
			sql.setCriteria(c);
	        DataObject obj = ResourcesUtil.getInstance().get(sql);
	        Iterator iter = obj.getRows("ColumnAliases");
	        if (!iter.hasNext()) {
	        		//Removing the module
	        		DataModeler.getInstance().removeModule(moduleName);
	        }
		}
	}
	
	public void populateModuleAdditionalFields(String mName) throws Exception {		
		DataModeler tableModeler = WorkOrderUtil.tableModeler;
        HashMap supportingModules = DataModeler.getIntegModules();
        //Json Structure {module1:{table1:[{},{},{}],table2:[{},{},{}]},module2:{table3:[{},{},{}]}}
        HashMap moduleDetails = new HashMap();
        HashMap tableDetails = new HashMap();
		    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
            Criteria encryptedCriteria = new Criteria(Column.getColumn("ColumnAliases", "IS_ENCRYPTED"), false, 0);
            sql.setCriteria(encryptedCriteria);
            DataObject obj = ResourcesUtil.getInstance().get(sql);
            Iterator iter = obj.getRows("ColumnAliases");
            String parentTable   = null;
            String addedModuleName = null;
            String zrTableName = null;
            Boolean isRemainingRow = Boolean.FALSE;
            
            while(iter.hasNext()) {
                Row columnAliasRow = (Row)iter.next();
                String aliasName = (String) columnAliasRow.get("ALIASNAME");
                String tableName = (String) columnAliasRow.get("TABLENAME");
                String columnName = (String) columnAliasRow.get("COLUMNNAME");
                // IS_COMMON is unboxed here, so a row with a null IS_COMMON throws
                // NullPointerException.
                boolean isCommon = (Boolean) columnAliasRow.get("IS_COMMON");
                String type = (String)columnAliasRow.get("FIELD_TYPE");
                String moduleName = null;
                // Because the WorkLog test below is an else-if, an "AllModules" call takes this
                // branch for every row, including WorkLog_Fields rows, which then get their module
                // from getZRModuleName.
                if("Request".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName)) {
                	if(isCommon && ("WorkOrder_Fields".equalsIgnoreCase(tableName) || "WorkOrder_Multi_Fields".equalsIgnoreCase(tableName))) {
                			moduleName="Request";
                			parentTable="WorkOrder";
                	} else {
                		moduleName = sdUtil.getZRModuleName(tableName);
                	}
                } else if ("WorkLog".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName)) {
                	if(tableName.equalsIgnoreCase("WorkLog_Fields")) {
            			parentTable="ChargesTable";
            			moduleName = "WorkLog";
            		} 
                }
                
                // This is a separate if, not an else-if. For "Change" or "AllModules" it overrides
                // any module chosen above for Change_Fields rows, but only when Change is one of
                // the integration modules.
                if("Change".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName)) {
                	if(supportingModules.get("Change") != null && tableName.equalsIgnoreCase("Change_Fields")) {
                		parentTable = "ChangeDetails";
                    	moduleName="Change";
                	} 
                }
                
                // Rows with no module are skipped. For the others, rows that share a module and
                // table are added to one column array, so each table's columns reach addingModules
                // in a single batch.
                if(moduleName != null) {
                 
	                if(moduleDetails.get(moduleName) == null) {
	                    tableDetails = new HashMap();
	                    moduleDetails.put(moduleName, tableDetails);
	                } else {
	                    tableDetails = (HashMap)moduleDetails.get(moduleName);
	                }
	                JSONArray columnArray = null;
	                if(tableDetails.get(tableName) == null) {
	                    columnArray = new JSONArray();
	                		tableDetails.put(tableName, columnArray);
	                } else {
	                		columnArray = (JSONArray)tableDetails.get(tableName);
	                }
	                
	                JSONObject column = new JSONObject();
	                column.put("alias", aliasName);
	                column.put("name", columnName);
	                // Only date field types get an explicit "type" key, mapped through
	                // getZRDataType. Other columns are sent with alias and name only.
	                if("Date".equalsIgnoreCase(type) || "Date/Time Field".equalsIgnoreCase(type) || "Date/Time".equalsIgnoreCase(type)) {
	                	column.put("type", TableModeler.getInstance().getZRDataType(type));
	                }
	                columnArray.put(column);
            }
          }//End of While
            addingModules(moduleDetails);
	}
	
	public void updatingSRCustomFields() throws Exception {
        //Json Structure {module1:{table1:[{},{},{}]},module2:{table3:[{},{},{}]}}
        HashMap moduleDetails = new HashMap();
        HashMap tableDetails = new HashMap();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
        Criteria encryptedCriteria = new Criteria(Column.getColumn("ColumnAliases", "IS_ENCRYPTED"), false, 0);
        sql.setCriteria(encryptedCriteria);
        DataObject obj = ResourcesUtil.getInstance().get(sql);
        Iterator iter = obj.getRows("ColumnAliases");
        String tableName = null;
        String moduleName = null;
        HashMap serviceList = this.sdUtil.getServiceNameAndTableList();
        ArrayList removedModules = new ArrayList();
        // ignoreList must already be loaded through readIgnoredSRList, because it starts null.
        // Ignored services are matched here with case-sensitive equals, while isIgnoredSRList
        // ignores case.
        while(iter.hasNext()) {
            Boolean bolIgnoredServiceName = Boolean.FALSE;
            Row columnAliasRow = (Row)iter.next();
            String aliasName = (String) columnAliasRow.get("ALIASNAME");
            tableName = (String) columnAliasRow.get("TABLENAME");
            String columnName = (String) columnAliasRow.get("COLUMNNAME");
            String type = (String)columnAliasRow.get("FIELD_TYPE");
            HashMap supportingModules = DataModeler.getIntegModules();
            if(tableName != null && tableName.startsWith("ServiceReq_")){
            	String srName = (String)serviceList.get(tableName);
            	if(srName != null) {
            		 moduleName = sdUtil.makeZRModuleName(srName);
            		Iterator it = ignoreList.iterator();
            		while(it.hasNext()){
            			if(srName.equals(it.next())){
            				//removing the module                      	
                         	if((removedModules.isEmpty() || !removedModules.contains(moduleName)) && tableModeler.isModuleExists(moduleName)) {
                         		DataModeler.getInstance().removeModule(moduleName);
                         		removedModules.add(moduleName);
                         	}
            				bolIgnoredServiceName = Boolean.TRUE;
            			}
            		}
            		// Columns of an ignored service are never collected, so that service's module
            		// is not rebuilt by addingModules.
            		if(!bolIgnoredServiceName){
	            		if(moduleDetails.get(moduleName) == null) {
	                    tableDetails = new HashMap();
	                    moduleDetails.put(moduleName, tableDetails);
		            		} else {
		                    tableDetails = (HashMap)moduleDetails.get(moduleName);
		            		}
		            		JSONArray columnArray = null;
		                if(tableDetails.get(tableName) == null) {
		                    columnArray = new JSONArray();
		                	tableDetails.put(tableName, columnArray);
		                } else {
		                		columnArray = (JSONArray)tableDetails.get(tableName);
		                }
		                
		                JSONObject column = new JSONObject();
		                column.put("alias", aliasName);
		                column.put("name", columnName);
		                if("Date".equalsIgnoreCase(type) || "Date/Time Field".equalsIgnoreCase(type) || "Date/Time".equalsIgnoreCase(type)) {
		                	column.put("type", TableModeler.getInstance().getZRDataType(type));
		                }
		                columnArray.put(column);
            		}
            	}
            	}
         }//End of While
         addingModules(moduleDetails);
	}
	
	public void updatingSRCustomFields(String reNamedserviceName) throws Exception {
	    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
	    sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
	    Criteria encryptedCriteria = new Criteria(Column.getColumn("ColumnAliases", "IS_ENCRYPTED"), false, 0);
	    sql.setCriteria(encryptedCriteria);
	    DataObject obj = ResourcesUtil.getInstance().get(sql);
	    Iterator iter = obj.getRows("ColumnAliases");
	    String tableName = null;
	    String moduleName = null;
	    String srTableName = null;
	    HashMap serviceList = this.sdUtil.getServiceNameAndTableList();
	    JSONArray columnArray = new JSONArray();
	    while(iter.hasNext()) {
	    		Row columnAliasRow = (Row)iter.next();
	        String aliasName = (String) columnAliasRow.get("ALIASNAME");
	        tableName = (String) columnAliasRow.get("TABLENAME");
	        String columnName = (String) columnAliasRow.get("COLUMNNAME");
	        String type = (String)columnAliasRow.get("FIELD_TYPE");
	        HashMap supportingModules = DataModeler.getIntegModules();
	        if(tableName != null && tableName.startsWith("ServiceReq_")) {
	        		String srName = (String)serviceList.get(tableName);
	        		// Only columns of the renamed service are collected, matched without regard to
	        		// case. All of them go into one array under the last matching table. If
	        		// nothing matches, moduleName stays null and nothing is added.
	        		if(srName != null && srName.equalsIgnoreCase(reNamedserviceName)) {
	        			JSONObject column = new JSONObject();
	        			moduleName = this.sdUtil.makeZRModuleName(srName);
	        			srTableName = tableName;
	                column.put("alias", aliasName);
	                column.put("name", columnName);
		                if("Date".equalsIgnoreCase(type) || "Date/Time Field".equalsIgnoreCase(type) || "Date/Time".equalsIgnoreCase(type)) {
		                	column.put("type", tableModeler.getZRDataType(type));
		                }
	                columnArray.put(column);
	        		}
	        }
	        
	     }//End of While
	     if(moduleName != null) {
	        addNewModule(moduleName, srTableName, columnArray);
	     }
	}
	
	/**
	 * Columns for the fixed tables (WorkLog_Fields, ServiceCatalog_Fields, Request's WorkOrder
	 * tables, Change's Change_Fields) are only ever appended to an existing module. Any other
	 * table creates its module if absent. Once addNewModule has created a module, the module's
	 * later tables go through addColumns.
	 */
	void addingModules(HashMap moduleDetails) throws Exception {
		  
        Iterator it = moduleDetails.entrySet().iterator();
        while(it.hasNext()) {
        		Map.Entry pair = (Map.Entry)it.next();
        		String moduleName = (String)pair.getKey();
        		HashMap tableDetails =  (HashMap)pair.getValue();
        		Iterator table = tableDetails.entrySet().iterator();
        		while(table.hasNext()) {
        			Map.Entry pairTable = (Map.Entry)table.next();
        			String tableName = (String)pairTable.getKey();
        			JSONArray columnArray = (JSONArray)pairTable.getValue();    			
        			if("WorkLog_Fields".equalsIgnoreCase(tableName) || "ServiceCatalog_Fields".equalsIgnoreCase(tableName) || 
            				( moduleName.equalsIgnoreCase("Request") && 
            						tableName.equalsIgnoreCase("WorkOrder_Fields"))
            				|| ( moduleName.equalsIgnoreCase("Request") && 
            						tableName.equalsIgnoreCase("WorkOrder_Multi_Fields")) || ( moduleName.equalsIgnoreCase("Change") && 
            								tableName.equalsIgnoreCase("Change_Fields"))) {
        				DataModeler.getInstance().addColumns(moduleName, tableName, columnArray);
        			} else {
        				if (!DataModeler.getInstance().isModuleExists(moduleName)) {
        					addNewModule(moduleName, tableName, columnArray);
        				} else if(DataModeler.getInstance().isModuleExists(moduleName)) {
        					DataModeler.getInstance().addColumns(moduleName, tableName, columnArray);
        				}
        			}
        				
            }
        }	        
	}

	/**
	 * Replaces the static ignoreList with a fresh list on every call. Lines containing "##"
	 * anywhere are skipped as comments, and blank lines are kept as entries.
	 */
	public List readIgnoredSRList() throws Exception {
		String serverDir = SDDataManager.getInstance().getRootDir();
		ignoreList = new ArrayList();
		// FileReader throws here when the file is missing. By then ignoreList has already been
		// reset to an empty list.
		BufferedReader br = new BufferedReader(new FileReader(serverDir + File.separator + "zreports" + File.separator
						+ "sdp" + File.separator + "IgnoredZRSRModulesList.conf"));
	    try {
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        while ((line = br.readLine()) != null) {
	            if(!line.contains("##")) {
	            	ignoreList.add(line);
	            }
	        }
	    } finally {
	        br.close();
	    }
		return ignoreList;
	}
	
	/**
	 * Overwrites the whole file with the given text. IOExceptions from the write or the close are
	 * swallowed, so the method returns normally even when nothing was written.
	 */
	public void writeIgnoredSRList(String ignoreList) throws Exception {
		String serverDir = SDDataManager.getInstance().getRootDir();
		BufferedWriter writer = null;
		try {
	            writer = new BufferedWriter(new FileWriter(serverDir + File.separator + "zreports" + File.separator
							+ "sdp" + File.separator + "IgnoredZRSRModulesList.conf"));
	            writer.write(ignoreList);

	        } catch ( IOException e) {
	        } finally {
	            try {
	                if ( writer != null) {
	                	writer.close();	
	                }
	            } catch ( IOException e) {
	            }
	        }
		return;	
	}
	
	public boolean isIgnoredSRList(String tableName) throws Exception {
		if(tableName.startsWith("ServiceReq_")) {
			HashMap srList = sdUtil.getServiceNameAndTableList();
			String srName = (String)srList.get(tableName);
			if(srName != null) {
				Iterator<String> it = ignoreList.iterator();
				while(it.hasNext()){
					String ignoreName = it.next();
					if(ignoreName.equalsIgnoreCase(srName)){
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Rewrites the ignore file first and reloads ignoreList, so later checks see the new name.
	 * Then it drops the module built under the old name and rebuilds it under the new one.
	 */
	public void updatingZRRenamedServiceCatagory(String oldName,String newName, boolean repalceSpecialChars) throws Exception {
		logger.log(Level.INFO,"inside updating zr renamed service catagory in IgnoredZRSRModulesList.conf , oldName "+oldName+" new Name :"+newName);
		String serverDir = SDDataManager.getInstance().getRootDir();
		BufferedReader br = new BufferedReader(new FileReader(serverDir + File.separator + "zreports" + File.separator + "sdp" + File.separator + "IgnoredZRSRModulesList.conf"));
   	    String content = "";
   	    try {
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        while ((line = br.readLine()) != null) {
	        		// The line is matched without regard to case. Every line, rewritten or not,
	        		// ends with "\n" after this pass.
	        		if(line.equalsIgnoreCase(oldName)) {
	        			content = content + newName +"\n";
	        		} else {
	        			content = content + line +"\n";
	        		}
	        }
	    } finally {
	        br.close();
	    }

   	 	// The file must be fully read before this call, because FileWriter truncates it on open.
   	 	writeIgnoredSRList(content);
   	 	ignoreList = readIgnoredSRList();
   	 	String moduleName = sdUtil.makeZRModuleName(oldName,repalceSpecialChars);
   	 	HashMap moduleInfo = DataModeler.getIntegModules();
   	 	if(moduleInfo.get(moduleName) != null) {
   	 		DataModeler.getInstance().removeModule(moduleName);
      	 }
   	 	updatingSRCustomFields(newName);
}
	
	/**
	 * woID takes precedence over attachKey. When both are null, no criteria is built. isArchive is
	 * unboxed, so null throws NullPointerException.
	 */
	public DataObject getWOResolutionAttachments(Long woID,Boolean isArchive,String attachKey) throws Exception
	{
	 	String tableName="WoResolutionAttachment";
		if(isArchive){
			tableName="Arc_WoResolutionAttachment";
		}
		SelectQuery sql=new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTID"));
		sql.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTNAME"));
		sql.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTSIZE"));
		sql.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTKEY"));
		sql.addSelectColumn(Column.getColumn(tableName,"*"));
		String[] attachId={"ATTACHMENTID"};
		Join join=new Join(tableName,"SDeskAttachment",attachId,attachId,2);
		sql.addJoin(join);
		Criteria attachCri=null;
		if(woID != null){
			attachCri=new Criteria(Column.getColumn(tableName, "WORKORDERID"), woID , 0);
		}else if(attachKey != null){
			attachCri=new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTKEY"), attachKey , 0);
		}
		sql.setCriteria(attachCri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);			
		return dObject;	
	}
	
	/**
	 * The diff row needs HISTORYID from the history row, so that row is created first. Both rows
	 * go in one DataObject and are stored by a single add call. The diff records "" as the
	 * previous value and the file name as the current one.
	 */
	public void updateResolnAttachDeleteHistory(Long woID,String filename) throws Exception {
		DataObject attDO = ResourcesUtil.getInstance().constructDataObject();
		Row historyRow = this.createHistoryRow(woID,ServiceDeskUtil.getInstance().getUserId(),"ATT_DELETE");
		attDO.addRow(historyRow);
		Row historyDiffRow = this.createHistoryDiffRow(historyRow.get("HISTORYID"),"WORESOLUTIONATTACHMENT","",filename);
		attDO.addRow(historyDiffRow);
		attDO = ResourcesUtil.getInstance().add(attDO);
	}
	
	public Properties getWOResolnAttachProperties(String woID,Boolean isArchive) throws Exception {
		Properties attachProp = new Properties();
		DataObject attachDObj = null;
		if(isArchive) {
			// woID is parsed with Long.valueOf, so a non-numeric id throws NumberFormatException.
			attachDObj = getWOResolutionAttachments(Long.valueOf(woID), true, null);
		}
		else {
			attachDObj = getWOResolutionAttachments(Long.valueOf(woID), false, null);
		}
		
		// "attachmentDetails" is set only when attachments exist. Callers should test ISATTACHED
		// before reading it.
		if(attachDObj.isEmpty()){
			attachProp.put("ISATTACHED", Boolean.FALSE); 
		} else {
			attachProp.put("attachmentDetails", attachDObj.getRows("SDeskAttachment"));
			attachProp.put("ISATTACHED", Boolean.TRUE);
		}
		return attachProp;
	}
	
	/**
	 * Always returns a JSONArray, which is empty when the work order has no resolution
	 * attachments.
	 */
	public Object getWOResolutionAttachmentDetails(Long woID) throws Exception{
		JSONObject resFileInfo = new JSONObject();
		DataObject dataObj = getInstance().getWOResolutionAttachments(woID,false,null);
		ArrayList filesInfoList = (ArrayList)AttachmentUtil.getInstance().getAttachmentsDetails(null, null, dataObj, "SDeskAttachment", "request");
		JSONArray resFileInfoJson = new JSONArray();
		AttachmentForm.getInstance().getComposedResponseJson(filesInfoList, resFileInfoJson);
		if(resFileInfoJson.length()>0){
			return resFileInfoJson;
		}
		return new JSONArray();
	}
	
	/**
	 * Archived work orders are looked up with the "arc"-prefixed keys. hasChange,
	 * hasCausedByChange and isArchive are unboxed, so null in any of them throws
	 * NullPointerException.
	 */
	public void getChangeModulePerm(Hashtable woHash, Long woID, Boolean hasChange, Boolean hasCausedByChange, Boolean isArchive) throws Exception {
		DataObject hasChangeDO = null;
		DataObject hasCausedByChangeDO = null;
		Long hasChangeID = null;
		Long hasCausedByChangeID = null;
		ArrayList changeIDs = new ArrayList();
		
		if(hasChange) {
			if(isArchive) {
				hasChangeDO = AccessTheChange.getInstance().getChangeDOforWOID(woID.toString(), "arcchange");
			} else {
				hasChangeDO = AccessTheChange.getInstance().getChangeDOforWOID(woID.toString(), "change");
			}				
			Row changeRow = hasChangeDO.getRow("ChangeDetails");
			hasChangeID = (Long)changeRow.get("CHANGEID");
			changeIDs.add(hasChangeID);
		}
		
		if(hasCausedByChange) {
			if(isArchive) {
				hasCausedByChangeDO = AccessTheChange.getInstance().getChangeDOforWOID(woID.toString(), "arccausedbychange");
			} else {
				hasCausedByChangeDO = AccessTheChange.getInstance().getChangeDOforWOID(woID.toString(), "causedbychange");
			}				
			Row changeRow = hasCausedByChangeDO.getRow("ChangeDetails");
			hasCausedByChangeID = (Long)changeRow.get("CHANGEID");
			changeIDs.add(hasCausedByChangeID);
		}
		
		// When neither flag is set, changeIDs is empty and both ids stay null. The view-permission
		// keys are put into woHash only for ids present in the returned map, so a missing key
		// means no permission entry was found.
		HashMap permissionCheck = AccessTheChange.getInstance().isUserAssociatedToChange(changeIDs, ServiceDeskUtil.getInstance().getUserId());
		if(permissionCheck != null && !permissionCheck.isEmpty() && permissionCheck.containsKey(hasChangeID)) {
			woHash.put("HASCHANGE_VIEWPERM", permissionCheck.get(hasChangeID));
		}
		if(permissionCheck != null && !permissionCheck.isEmpty() && permissionCheck.containsKey(hasCausedByChangeID)) {
			woHash.put("HASCAUSEDBYCHANGE_VIEWPERM", permissionCheck.get(hasCausedByChangeID));
		}
	}
	
}
