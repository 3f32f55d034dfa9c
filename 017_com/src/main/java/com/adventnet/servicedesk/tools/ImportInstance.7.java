package com.adventnet.servicedesk.tools;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportInstance extends RestoreSDBackup {
	private HashMap<Long, Long> oldVsNewUserids;
	private HashMap<Long, Long> oldVsNewDeptids;
	private HashMap<Long, Long> oldVsNewSiteids;
	/**
	 * Table name to a map of old ID string to new ID string, as read by the lookups below.
	 */
	private Map<String,Object> oldVsNewCommonData = new HashMap<String,Object>();
	private Map<String,String> tablesVsautoGenValues = new HashMap<String,String>(0); //No I18N
	private boolean isITInstance = false;
	/**
	 * Stored as the RequestMaxId value in GlobalConfig.
	 */
	private Long maxWorkorderId = 0L;
	private static Logger log = Logger.getLogger(ImportInstance.class.getName());
	
	// entity (or "parent->child" entity) --> child folders ("&&" separated) whose ID folders are renamed as well
	private Map<String, String> inlineImagesEntityMappings = new HashMap<String, String>(){
		{
			put("WorkOrder", "task&&worklog&&Notes"); //No I18N
			put("ServiceTemplate", null); //No I18N
			put("RequestTemplate", null); // No I18N
			put("task_template", null); // No I18N
			put("WorkOrder->task", "worklog&&comment"); // No I18N
		}
		
		
	}; 

	/**
	 * To add the associated sub views of the specified main view into the ACTableColumns
	 * @param viewName
	 * @param columnName
	 * @param colIndex
	 */	
	private static void updateRelatedViews(String viewName, String columnName, Integer colIndex) {
		log.log(Level.INFO,"inside updateRelatedViews for view ;{0}", viewName); //No I18N
		try {
			List relatedViews = getRelatedViews(viewName);
			log.log(Level.INFO,"relatedViews : {0}", relatedViews); //No I18N
			for(int i=0; i < relatedViews.size(); i++) {
				String view = (String)(relatedViews).get(i);
				// The main view itself and views named with its "_" prefix are skipped.
				if(view == null || view.equalsIgnoreCase(viewName) || view.startsWith(viewName+"_") ){ //No I18N
					continue;
				}
				Long viewNameNo = WebViewAPI.getViewNameNo(view);
				Criteria ACTableCrit = new Criteria(new Column("ACTableColumns", "VIEWNAME"), viewNameNo, 0); //No I18N
				DataObject ACTableDO = DataAccessUtil.getInstance().get("ACTableColumns", ACTableCrit); //No I18N
				// Only views that already have table columns get the new column, placed hidden at
				// colIndex + 1.
				if(!ACTableDO.isEmpty()) {
					Row ACTableNewRow = new Row("ACTableColumns"); //No I18N
					ACTableNewRow.set("VIEWNAME", viewNameNo); //No I18N
					ACTableNewRow.set("COLUMNINDEX", colIndex +1); //No I18N
					ACTableNewRow.set("COLUMNALIAS", columnName); //No I18N
					ACTableNewRow.set("DISPLAYNAME", columnName); //No I18N
					ACTableNewRow.set("VISIBLE", false); //No I18N
					ACTableDO.addRow(ACTableNewRow);
					DataAccessUtil.getInstance().update(ACTableDO);
				}

			}
		}
		catch (Exception ex) {
			log.log( Level.WARNING, "Exception in updating related views: {0}", ex); //No I18N
		}
	}
	private static int getColumnIndexforViewConfig(String viewName) throws Exception
	{
		// Stays 0 when the configuration has no columns or the query fails.
		int colIndex = 0;
		try{
			SelectQuery sq = new SelectQueryImpl(new Table("ACColumnConfiguration")); //No I18N
			sq.addSelectColumn(addMaxAggregateFunction(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"))); //No I18N
			sq.addSelectColumn(addMaxAggregateFunction(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"))); //No I18N
	
			Column col=Column.getColumn("ACColumnConfiguration", "COLUMNINDEX"); //No I18N 
			col = col.maximum();
			col.setColumnName("COLUMNINDEX");
			col.setColumnAlias("COLUMNINDEX");
			col.setTableAlias("ACColumnConfiguration"); //No I18N
			sq.addSelectColumn(addMaxAggregateFunction(col));
			
			String vName = viewName;
			Long id = getIDFromParentTable("ACColumnConfigurationList", "NAME", "NAME_NO", vName); //No I18N
			sq.setCriteria(new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), id, 0)); //No I18N

			List list = new ArrayList(1);
			list.add(Column.getColumn("ACColumnConfiguration", "CONFIGNAME")); //No I18N
			GroupByClause gbc = new GroupByClause(list);
			sq.setGroupByClause(gbc);

			DataObject daob=DataAccessUtil.getInstance().get(sq);
			// Grouping by the single matching CONFIGNAME yields at most one row, holding the
			// highest COLUMNINDEX.
			if(!daob.isEmpty()){
				Iterator it = daob.getRows("ACColumnConfiguration");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					colIndex=(Integer)row.get("COLUMNINDEX");
				}
			}
		}catch(Exception e){
			log.log(Level.INFO,"Exception ocurred while fetching the colIndex"+e); //No I18N
		}
		return colIndex;
	}
	
	
	private void addGlobalConfigEntryForInstaceRestore() throws Exception {
		String category = "InstanceLevelRestore"; //NO I18N
		String parameter = "RequestMaxId"; //NO I18N
		DataObject dObj = null;
		Row row = null;
		SelectQueryImpl sqlQuery = new SelectQueryImpl(Table.getTable("GlobalConfig")); //NO I18N
		sqlQuery.addSelectColumn(Column.getColumn("GlobalConfig", "*")); //NO I18N
		sqlQuery.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0)); //NO I18N
		dObj = DataAccessUtil.getInstance().get(sqlQuery);
		// With no GlobalConfig rows for the category, a new row is built using the ID held for
		// GlobalConfig in tablesVsautoGenValues. Otherwise the first existing row is updated.
		if(!dObj.containsTable("GlobalConfig")) { //NO I18N
			dObj = DataAccessUtil.getInstance().constructDataObject();
			row = new Row("GlobalConfig"); //No I18N
			row.set("GLOBALCONFIGID", Long.valueOf(tablesVsautoGenValues.get("GlobalConfig"))); //NO I18N
			row.set("CATEGORY", category); //NO I18N
			row.set("PARAMETER", parameter); //NO I18N
			row.set("PARAMVALUE", maxWorkorderId); //NO I18N
			// DESCRIPTION holds the restore date as yyyy-MM-dd.
			row.set("DESCRIPTION", LocalDate.now().toString()); //NO I18N
			dObj.addRow(row);
			DataAccessUtil.getInstance().add(dObj);
		} else {
			row = dObj.getFirstRow("GlobalConfig"); //NO I18N
			row.set("DESCRIPTION", LocalDate.now().toString()); //NO I18N
			row.set("PARAMVALUE", maxWorkorderId); //NO I18N
			dObj.updateRow(row);
			DataAccessUtil.getInstance().update(dObj);
		}
		//update the global config seqgenstate ..
		updateSeqGenState("GlobalConfig"); //NO I18N
	}
	
	private void moveCustomFolder() throws Exception {
		ArrayList<String> moduleNames = new ArrayList<String>(Arrays.asList("serviceicons", "templateicons", "integration")); // No I18N
		for (String moduleName : moduleNames) {
			moduleName = moduleName+".properties"; // No I18N
			File file = new File(SDDataManager.getInstance().getRootDir() + File.separator + moduleName);
			FileInputStream fis = null;
			try {
				if(!file.exists()) {
					// A missing properties file ends the whole method, so later modules are
					// neither updated nor extracted.
					return;
				}
				fis = new FileInputStream(file);
				Properties prop = new Properties();
				// load a properties file
				prop.load(fis);
				// Integration points at the root directory; the other modules point at its custom
				// folder.
				if (("integration").equalsIgnoreCase(moduleName.split(".properties")[0])) { 
					prop.setProperty("Path", SDDataManager.getInstance().getRootDir());
				} else {
					prop.setProperty("Path", SDDataManager.getInstance().getRootDir() + File.separator + "custom"); // No I18N
				}
				// save the properties to new file
				prop.store(new FileOutputStream(SDDataManager.getInstance().getRootDir() + File.separator + moduleName), null);
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				closeTheGivenObjects(fis);
			}
			extractZips(moduleName);
		}
	}
	
	private void moveFileAttachments() throws Exception {
		String attachmentPath = null;
		attachmentPath = getAttachmentPath();
		if (!isITInstance) {
			// Outside an IT instance, attachments live in a per-helpdesk subfolder.
			attachmentPath = attachmentPath + File.separator + "fileAttachments" + File.separator + MDHThreadLocal.getHelpdesk();
		} else {
			attachmentPath = attachmentPath + File.separator + "fileAttachments";
		}
		ArrayList<String> moduleNames = new ArrayList<String>(Arrays.asList("Request", "SRequest", "Conversation", "Task", "note", "notification_template", "Notifications")); //No I18N
		// File attachments sit one level deeper than inline images, so their ID folders are
		// renamed at depth 2.
		moveFiles(attachmentPath, moduleNames, 2);
	}
	
	private void moveInlineImages() throws Exception {
		
		String attachmentPath = SDDataManager.getInstance().getRootDir() + separator + "inlineimages"+separator+"instanceRestore"; //No I18N
		ArrayList<String> moduleNames = new ArrayList<String>();
		for (String folder : inlineImagesEntityMappings.keySet()) {
			// "parent->child" keys add only their parent folder, and each entity folder is added
			// once. The folders are created so renamed ID folders have a parent to move into.
			folder = folder.split("->")[0];
			if (!moduleNames.contains(folder)) {
				File file = new File(SDDataManager.getInstance().getRootDir() + separator + "inlineimages" + separator + folder); //No I18N
				if (!file.exists()) {
					file.mkdirs();
				}
				moduleNames.add(folder);
			}
		}
		
		// startDepth 1 treats the folders directly under each module folder as IDs. The staging
		// folder is removed once all modules are moved.
		moveFiles(attachmentPath, moduleNames, 1);
		deleteDirectory(new File(attachmentPath)); //No I18N
	}
	
	private void moveFiles(String attachmentPath, List<String> moduleNames, int startDepth) throws Exception {
		File file = new File(attachmentPath); //No I18N
		int current=1;
		if(!file.exists()) {
			file.mkdirs();
		}
		for (String moduleName : moduleNames) {
			// The module's target folder is cleared before its zip is extracted. Its properties
			// Path is rewritten before extractZips runs for that module.
			deleteDirectory(new File(attachmentPath + File.separator + moduleName));
			moduleName = moduleName+".properties"; // No I18N
			file = new File(SDDataManager.getInstance().getRootDir() + File.separator + moduleName);
			FileInputStream fis = null;
			try {
				if(!file.exists()) {
					// A module without a properties file is skipped and not extracted.
					continue; //No I18N
				}
				fis = new FileInputStream(file);
				Properties prop = new Properties();
				// load a properties file
				prop.load(fis);
				prop.setProperty("Path", attachmentPath); //No I18N
				// save the properties to new file
				prop.store(new FileOutputStream(SDDataManager.getInstance().getRootDir() + File.separator + moduleName), null);
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				closeTheGivenObjects(fis);
			}
			extractZips(moduleName);
			String moduleAttachmentPath = attachmentPath + File.separator + moduleName.split(".properties")[0]; // No I18N
			file = new File(moduleAttachmentPath);
			renameIDFolders(startDepth, current, 0, file, moduleName, moduleName.split(".properties")[0]);
		}
	}
	
	/**
	 *
	 * @param startDepth    depth of the folder to be renamed. 1 for renaming immediate folders under attachment module name. 2 for two levels deep folders.
	 * @param current       current level of the depth
	 * @param count         nesting level of the child entity folders
	 * @param file          folder whose sub folders are processed
	 * @param moduleName    Module Name
	 * @param entityStr     key into inlineImagesEntityMappings for this folder
	 * @throws Exception
	 */
	private void renameIDFolders(int startDepth, int current, int count, File file, String moduleName, String entityStr) throws Exception {
		String[] list = file.list();
		String parentPath = file.getAbsolutePath();
		if (list != null && !(list.length <= 0)) {
			// Only folders at depth startDepth are treated as IDs. Shallower levels are walked by
			// raising current, and non-numeric names at the ID level are left alone.
			if (startDepth == current) {
				for (String id : list) {
					if (id.matches("[0-9]+")) {
						file = new File(parentPath + File.separator + id);
						String newFilePath = null;
						// Attachment IDs for these modules are looked up as strings in the
						// SDeskAttachment map. Notes and comments use their own maps, and anything
						// else goes through the helpdesk sequence mapping.
						if(("Request".equalsIgnoreCase(moduleName.split(".properties")[0]) || "note".equalsIgnoreCase(moduleName.split(".properties")[0]) || "notification_template".equalsIgnoreCase(moduleName.split(".properties")[0])) //No I18N
								&& oldVsNewCommonData.get("SDeskAttachment")!=null && (((Map)oldVsNewCommonData.get("SDeskAttachment")).get(id)!=null)) { //No I18N
							newFilePath = parentPath + File.separator + (String)((Map)oldVsNewCommonData.get("SDeskAttachment")).get(id);
						} else if(("Notes").equalsIgnoreCase(moduleName) ||("comment").equalsIgnoreCase(moduleName) ) {
							try {
								moduleName= ("comment").equalsIgnoreCase(moduleName)?"Comments":moduleName;
								newFilePath = parentPath + File.separator + (String)((Map)oldVsNewCommonData.get(moduleName)).get(id);
							}catch(Exception e ) {
							}
						} else {
							newFilePath = parentPath + File.separator + getCurrentHelpdeskSequenceId(Long.valueOf(id));
						}
						// Inline images are unpacked under inlineimages/instanceRestore, so
						// dropping that segment moves each renamed folder into the live tree; for
						// example, instanceRestore/WorkOrder/5 becomes inlineimages/WorkOrder/<new
						// id>. Any folder already at the target is deleted first so the rename
						// does not meet an existing folder.
						if (parentPath.contains(separator+"instanceRestore"+separator)) {
							newFilePath = newFilePath.replaceFirst(Pattern.quote("instanceRestore"+separator), "");
							if (new File(newFilePath).exists()) {
								deleteDirectory(new File(newFilePath));
							}
						}
						file.renameTo(new File(newFilePath));
						String children = inlineImagesEntityMappings.get(entityStr);
						if (children != null) {
							for (String child : children.split("&&")) { //no I18N
								File f = new File(newFilePath + File.separator + child);
								if(f.exists()){
									// The child call raises startDepth and current together so
									// they match at once, which means the numeric folders directly
									// under the child folder are renamed. Its key, for example
									// "WorkOrder->task", selects the next level of children.
									renameIDFolders(startDepth+1, current+1, count+1, new File(newFilePath + File.separator + child), child, entityStr+"->"+child);
								}
							}
						}
					}
				}
			} else {
				current += 1;
				for (String subDirName : list) {
					renameIDFolders(startDepth, current, count, new File(parentPath + File.separator + subDirName), moduleName, entityStr);
				}
			}
		}
		
	}
	
	private void updateSeqValueAndAdditionalFieldName(JSONObject criteriaObj) {
		String fieldType =null;
		if(criteriaObj !=null && criteriaObj.has("field")) { //NO I18N
			try {
				String fieldName = criteriaObj.getString("field"); //NO I18N
				if(fieldName != null) {
					if(("technician").equalsIgnoreCase(fieldName) || ("owner").equalsIgnoreCase(fieldName) || ("created_by").equalsIgnoreCase(fieldName) || ("requester").equalsIgnoreCase(fieldName) || ("editor").equalsIgnoreCase(fieldName)) {
						fieldType="technician"; //NO I18N
					} else if(("department").equalsIgnoreCase(fieldName)) {
						fieldType="department"; //NO I18N
					} else if(("group").equalsIgnoreCase(fieldName) || ("marked_group").equalsIgnoreCase(fieldName)) {
						fieldType="group";//NO I18N
					} else if(("site").equalsIgnoreCase(fieldName)) {
						fieldType="site"; //NO I18N
					} else if(("approval_status").equalsIgnoreCase(fieldName)) {
						fieldType="approval_status"; //NO I18N
					} else if(("assets").equalsIgnoreCase(fieldName)) {
						fieldType="assets"; //NO I18N
					} else if(fieldName.startsWith("resources.qstn")) { //No I18N
						// A resource question cannot be carried over, so the criterion is
						// rewritten into a description condition against a fixed text.
						criteriaObj.put("field", "description").put("condition", "is not").put("values", (new JSONArray()).put("Resource Question not available")); //No I18N
					}
				}
				if(fieldName != null && fieldName.startsWith("udf_fields.udf_")) { //No I18N
					// The alias ID is the text after the last underscore, so
					// "udf_fields.udf_long_12" mapped to "45" becomes "udf_fields.udf_long_45". If
					// that text is not a number, Long.valueOf throws and the field is left
					// unchanged.
					String columnAliasID = fieldName.substring(fieldName.lastIndexOf("_")+1,fieldName.length());
					Long.valueOf(columnAliasID);
					String newcolumnAliasID = (String) ((Map)oldVsNewCommonData.get("ColumnAliases")).get(columnAliasID); //No I18N
					String newfieldName = fieldName.replaceAll("_"+columnAliasID, "_"+newcolumnAliasID); //No I18N
					criteriaObj.put("field", newfieldName);
					fieldType = "additionalField"; //No I18N
				}
			}catch(Exception e) {
				//it's not a number. May be String. should continue
			}
		}
		if(criteriaObj.has("values")) { //NO I18N
			JSONArray valueArray = criteriaObj.getJSONArray("values"); //NO I18N
			JSONArray newValueArray = new JSONArray();
			boolean hasJsonArrayValue = false;
			// Asset criteria always end up with a single null value, whatever was stored.
			if(("assets").equalsIgnoreCase(fieldType)) { //null value is set for assets
				criteriaObj.put("values", (new JSONArray()).put(JSONObject.NULL)); //No I18N
				valueArray = (new JSONArray()).put(JSONObject.NULL);
				
			}
			// Each value is first read as a JSON object string with an "id". If that fails,
			// hasJsonArrayValue is set and the value is read as a plain long instead.
			for(int f=0; f<valueArray.length();f++ ) {
				try {
					String valueObj = valueArray.getString(f); 
					if(valueObj !=null && !"null".equalsIgnoreCase(valueObj)) { //No I18N
						JSONObject jsonObj = new JSONObject(valueObj);
						if(jsonObj.has("id")) { //NO I18N
							if(fieldType == null) {
								jsonObj.put("id",getCurrentHelpdeskSequenceId(Long.valueOf(jsonObj.getString("id"))).toString()); //NO I18N
								// Edits are written into the array held by criteriaObj, so
								// object-form values need no put back into "values".
								valueArray.put(f, jsonObj.toString());
							} else if(("technician").equalsIgnoreCase(fieldType)) {
								jsonObj.put("id",oldVsNewUserids.get(Long.valueOf(jsonObj.getString("id"))).toString()); //NO I18N
								valueArray.put(f, jsonObj.toString());
							} else if(("department").equalsIgnoreCase(fieldType)) {
								jsonObj.put("id",oldVsNewDeptids.get(Long.valueOf(jsonObj.getString("id"))).toString()); //NO I18N
								valueArray.put(f, jsonObj.toString());
							} else if(("site").equalsIgnoreCase(fieldType)) {
								jsonObj.put("id",oldVsNewSiteids.get(Long.valueOf(jsonObj.getString("id"))).toString()); //NO I18N
								valueArray.put(f, jsonObj.toString());
							} else if(("group").equalsIgnoreCase(fieldType)) {
								jsonObj.put("id",((Map)oldVsNewCommonData.get("QueueDefinition")).get(jsonObj.getString("id"))); //NO I18N
								valueArray.put(f, jsonObj.toString());
							} else if(("approval_status").equalsIgnoreCase(fieldType)) {
								jsonObj.put("id",((Map)oldVsNewCommonData.get("ApprovalStatusDefinition")).get(jsonObj.getString("id"))); //NO I18N
								valueArray.put(f, jsonObj.toString());
							} 
						}
					}
				} catch(Exception e) {
					hasJsonArrayValue = true;
				}
				if(hasJsonArrayValue) {
					try { //it's just jsonARray of long values. Not humongous jsoobject strings
						Long valueObj = valueArray.getLong(f);
						if(valueObj != null) {
							if(fieldType == null) {
								newValueArray.put(getCurrentHelpdeskSequenceId(valueObj));
							} else if(("technician").equalsIgnoreCase(fieldType)) {
								newValueArray.put(oldVsNewUserids.get(valueObj));
							} else if(("department").equalsIgnoreCase(fieldType)) {
								newValueArray.put(oldVsNewDeptids.get(valueObj));
							} else if(("site").equalsIgnoreCase(fieldType)) {
								newValueArray.put(oldVsNewSiteids.get(valueObj));
							} else if(("group").equalsIgnoreCase(fieldType)) {
								newValueArray.put(Long.valueOf((String)((Map)oldVsNewCommonData.get("QueueDefinition")).get(valueObj.toString())));
							} else if(("approval_status").equalsIgnoreCase(fieldType)) {
								newValueArray.put(Long.valueOf((String)((Map)oldVsNewCommonData.get("ApprovalStatusDefinition")).get(valueObj.toString())));
							} 
						}
					} catch(Exception e) {
						hasJsonArrayValue = false;
					}
				}
			}
			// Long-form values replace "values" only when at least one mapped value was collected.
			// Otherwise the old values stay.
			if(hasJsonArrayValue && (newValueArray.length()>0)) {
				criteriaObj.put("values", newValueArray);
			}
			
		}
		// Nested criteria are rewritten recursively with the same rules.
		if(criteriaObj.has("children")) { //NO I18N
			JSONArray jsonArray = criteriaObj.getJSONArray("children"); //NO I18N
			for(int i=0; i<jsonArray.length(); i++) {
				updateSeqValueAndAdditionalFieldName(jsonArray.getJSONObject(i)); //NO I18N
			}
		}
	}
	
	 private Long getMaxIdForOrgRolesInITHelpdesk() {
	        ResultSet rs = null;
	        Statement stmt = null;
	        Connection con = null;
	    	try {
	    		con = RelationalAPI.getInstance().getConnection();
	    		stmt = con.createStatement();
	    		String query = "SELECT MAX(ORGROLEID) AS MAX FROM OrgRoles WHERE HELPDESKID IS NULL OR HELPDESKID = 1";
	    		rs = stmt.executeQuery(query);
	    		if(rs.next()) {
	    			// A NULL maximum reads as 0, so the next ID is 1 when no matching rows exist.
	    			// 300 is returned on failure or when no row comes back.
	    			return rs.getLong("max")+1;
	    		}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	} finally {
	    		closeTheGivenObjects(rs, stmt, con);
	    	}
	    	return 300L;
	    }
	    
	    private void updateOrgRoleSeqgenState() {
	    	try {
				UpdateQuery uquery = new UpdateQueryImpl("SeqGenState"); //No I18N
					uquery.setCriteria(new Criteria(Column.getColumn("SeqGenState", "SEQNAME"), "OrgRoles.ORGROLEID", 0)); //No I18N
					// The OrgRoles sequence batch end is set to the next free ID. Any failure is
					// ignored.
					uquery.setUpdateColumn("CURRENTBATCHEND", getMaxIdForOrgRolesInITHelpdesk()); //No I18N
					DataAccess.update(uquery);
					} catch (Exception e1) {
						//IGNORE
				}
	    }
	    
	@Override
	protected void addOrRemoveDynColumnsToList(Map dynamicTablesHM, boolean toAdd) {
		//DO NOTHING
	}

	
	@Override
	protected List getDynamicColumnList() {
		return new ArrayList(0);
	}

    @Override
	public void populateSuperUser()  {
    	log.log(Level.INFO, "Not supported for Instance import.");
    }

	@Override
	protected void addDynamicColumnTables(List dynamicColumnTables, String dbserver)
			throws Exception {
		log.log(Level.INFO, "Not Needed");
		
	}
	@Override
	protected void resetMickeyAndDB(String confDir) throws Exception {
		log.log(Level.INFO, "No need to reset the mickey");
	}
	@Override
	protected void initializeMickeyAndDB(String confDir) throws Exception {
		log.log(Level.INFO, " No need to intialize, Already running");
	}
   
    
	

}
