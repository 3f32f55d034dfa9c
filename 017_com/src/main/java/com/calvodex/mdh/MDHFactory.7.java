package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class MDHFactory {

	private static Logger out = Logger.getLogger(MDHFactory.class.getName());
	private String separator = File.separator;
	private String serverHome = System.getProperty("server.dir");
	private LinkedHashMap<String, String> dynamicTableList = null;

	/**
	 * Maps USER_ID to ACCOUNT_ID for SDAdmin accounts of the given helpdesk. If a user has several
	 * such accounts, the last one read wins.
	 */
	public Map<Long,Long> getSDAdminList( Long helpdeskId) throws Exception {
		Map<Long,Long> sdAdminDetails=new HashMap<Long,Long>();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
		sql.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		sql.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
		sql.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
		sql.addSelectColumn(Column.getColumn("SDAuthorizedRole", "SDROLEID"));
		sql.addSelectColumn(Column.getColumn("SDAuthorizedRole","ACCOUNT_ID"));
		sql.addSelectColumn(Column.getColumn("SDAuthorizedRole","ROLE_ID"));
		sql.addSelectColumn(Column.getColumn("SDAuthorizedRole","HELPDESKID"));
		sql.addJoin(new Join("AaaUser","AaaLogin",new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
		sql.addJoin(new Join("AaaLogin","AaaAccount",new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
		sql.addJoin(new Join("AaaAccount","SDAuthorizedRole",new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2));
		sql.addJoin(new Join("SDAuthorizedRole","AaaRole",new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1));
	
		Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"),"SDAdmin",0,false);
		criteria =criteria.and(new Criteria(Column.getColumn("SDAuthorizedRole", "HELPDESKID"),helpdeskId,0,false));
		sql.setCriteria(criteria);
		DataObject rolesDO = MDHSettings.getInstance().getAllHelpdeskData(sql);

		if(rolesDO.containsTable("SDAuthorizedRole")){
			Row rowObj = null;
			Criteria cri =null;
			Long accountID=null;
			Long loginID=null;
			Iterator<?> iter = rolesDO.getRows("AaaAccount");
			while(iter.hasNext()){
				rowObj = (Row)iter.next();
				accountID= (Long)rowObj.get("ACCOUNT_ID");
				loginID= (Long)rowObj.get("LOGIN_ID");
				cri = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),loginID,0);
				// Accounts with no matching AaaLogin row are skipped.
				rowObj = rolesDO.getRow("AaaLogin", cri);
				if(rowObj!=null){
					sdAdminDetails.put((Long)rowObj.get("USER_ID"),accountID);
				}

			}
		}
		return sdAdminDetails;
	}

	

	/**
	 * Only the first matching row is used. When none matches, 0 is returned and the miss is only
	 * logged.
	 */
	private Long getIDFromParentTable(String parentTable,String parentStringColumn, String parentBigIntColumn,String criteriaString)throws Exception {
		SelectQuery query = new SelectQueryImpl(new Table(parentTable));
		query.addSelectColumn(new Column(parentTable, parentBigIntColumn));
		Criteria cri = new Criteria(Column.getColumn(parentTable, parentStringColumn), criteriaString, 2);
		query.setCriteria(cri);
		DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(query);
		Long nameNo = 0L;
		if(dObj.containsTable(parentTable)){
			Row r = dObj.getFirstRow(parentTable);
			nameNo = (Long) r.get(parentBigIntColumn);
		}else{
			out.log(Level.SEVERE,"Data not found for : " + parentTable +"."+ parentStringColumn +" for value "+criteriaString);
		}
		return nameNo;
	}

	/**
	 * Adds one Queue_Technician row per queue and owner, e.g. 3 queues and 2 owners give 6 rows.
	 * Errors are printed and rethrown.
	 */
	private void addSupportGroupsEntries(ArrayList<Long> ownerList) throws Exception {
		try {
			DataObject dObj = PersistenceUtil.getPurePersistenceLite().get("QueueDefinition", (Criteria) null);
			if(dObj.containsTable("QueueDefinition")){
				Row row = null;
				DataObject queueTechDO = PersistenceUtil.getPurePersistenceLite().constructDataObject();
				Iterator it = dObj.getRows("QueueDefinition");
				while (it.hasNext()) {
					// every owner becomes a technician of each queue
					Object queueId = ((Row) it.next()).get("QUEUEID");
					for (Long ownedBy : ownerList) {
						row = new Row("Queue_Technician");
						row.set("QUEUEID",queueId);
						row.set("TECHNICIANID",ownedBy);
						queueTechDO.addRow(row);
					}
				}
				PersistenceUtil.getPurePersistenceLite().add(queueTechDO);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	private void addDynamicTableEntries() throws Exception {
		// A null or empty map adds nothing. LinkedHashMap keeps the rows in insertion order.
		if (dynamicTableList != null && dynamicTableList.size() > 0) {
			DataObject dObject = PersistenceUtil.getPurePersistenceLite().constructDataObject();
			Row rowObj = null;
			for (String tableName : dynamicTableList.keySet()) {
				rowObj = new Row("DynamicTables");
				rowObj.set("TABLENAME", tableName);
				rowObj.set("MODULE", dynamicTableList.get(tableName));
				dObject.addRow(rowObj);
			}
			PersistenceUtil.getPersistence().add(dObject);
		}
	}

	// Roles that belong only to the current helpdesk and to no other portal
	private ArrayList<Long> getCustomRoles() throws DataAccessException {
		ArrayList<Long> otherPortalRoles = new ArrayList<>();
		ArrayList<Long> currentPortalRoles = new ArrayList<>();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDRoles"));
		sql.addSelectColumn(Column.getColumn("SDRoles", "*"));
		DataObject dobj = MDHSettings.getInstance().getAllHelpdeskData(sql);
		if(dobj.containsTable("SDRoles")){
			Iterator it = dobj.getRows("SDRoles");
			int i = 0;
			while (it.hasNext()) {
				Row row = (Row) it.next();
				if (MDHThreadLocal.getHelpdesk().equals(row.get("HELPDESKID"))) {
					currentPortalRoles.add((Long) row.get("ROLE_ID"));
				} else {
					otherPortalRoles.add((Long) row.get("ROLE_ID"));
				}
				i++;
			}
			currentPortalRoles.removeAll(otherPortalRoles);
		}
		return currentPortalRoles;
	}

	private void deleteDirectory(String dirPath) throws Exception{
		boolean isDeleted = false;
		File dir = new File(dirPath);
		if(dir.exists() && dir.isDirectory()){
			File[] listFiles = dir.listFiles();
			// Only direct children are deleted. A non-empty subdirectory fails, the directory
			// delete then fails too, and both are only logged, never thrown.
			for(File file : listFiles){
				isDeleted = file.delete();
				if(isDeleted){
					out.log(Level.INFO, "File : "+file.getAbsolutePath() + " ---> successfully deleted.");
				}
				else{
					out.log(Level.INFO, "File : "+file.getAbsolutePath() + " ---> unable to delete.");
				}
			}
			isDeleted = dir.delete();
			if(isDeleted){
				out.log(Level.INFO, "File : "+dir.getAbsolutePath() + " ---> successfully deleted.");
			}
			else{
				out.log(Level.INFO, "File : "+dir.getAbsolutePath() + " ---> unable to delete.");
			}
		}
	}

	public File getDynamicConfigFile(Long newHelpdeskId, File filePath) throws Exception {
		String fileName = filePath.getName();
		File configDir=new File(filePath.getParent()+separator+"dynamic_config_files");
		if(!configDir.exists())
		{
			 configDir.mkdir();
		}
		File portalDir=new File(filePath.getParent()+separator+"dynamic_config_files"+separator+newHelpdeskId);
		if(!portalDir.exists())
		{
			portalDir.mkdir();
		}
		
		
		// fileName must contain a dot, or substring(0, -1) throws. For "menu.xml" the extension is
		// "xml", the base is "menu", and the rebuilt name is "menu.xml" again.
		String extn = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
		String newFileName = fileName.substring(0, fileName.lastIndexOf(".")) + "." + extn;
		// Result is <parent>/dynamic_config_files/<helpdeskId>/<name>. Each mkdir above creates
		// one level, so the order matters.
		return new File(filePath.getParent()+separator+"dynamic_config_files"+separator+newHelpdeskId+separator+newFileName);
	}
	
	private void addToConfFileXmlEntry(File newConfigFile) throws Exception{

		// conf-files.xml sits in the same directory as the new config file.
		File confFile  = new File(newConfigFile.getParent()+File.separator+"conf-files.xml");
		DataObject dObject = null;
		Row rowObj = null;

		if(confFile.exists()){
			dObject = Xml2DoConverter.transform(confFile.getAbsolutePath());
			// Existing rows get FILEID cleared, like the new row, and the whole conf-files.xml is
			// rewritten with the appended entry.
			Iterator it = dObject.getRows("ConfFile");
			while(it.hasNext()){
				rowObj = (Row)it.next();
				rowObj.set("FILEID", null);
			}
		}
		else{
			dObject = PersistenceUtil.getPersistence().constructDataObject();
		}
		
		rowObj = new Row("ConfFile");
		rowObj.set("URL", newConfigFile.getName());
		rowObj.set("FILEID", null);
		dObject.addRow(rowObj);

		Do2XmlConverter.transform(dObject,confFile.getAbsolutePath(),true);
	}
	private void copyDefaultTheme(){
		try{
			String sep=File.separator;
			Long helpdeskID = MDHThreadLocal.getHelpdesk();
			// Copies the Blue stylesheet to user_styles_<helpdeskId>.css, replacing any existing
			// file. Failures are printed and swallowed.
			String custom_path=serverHome+sep+"custom"+sep+"style"+sep;
			String defaultTheme=custom_path+"user_styles_Blue.css";
			String portalTheme=custom_path+"user_styles_"+helpdeskID+".css";
			FileUtils.copyFile(new File(defaultTheme), new File(portalTheme));
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * When the parameter is missing, it is stored as "true" and true is returned. A stored value
	 * other than "true" (any case) reads as false.
	 */
	protected boolean isAllowedToCreatePasswordProtectedAttachment() throws Exception {
		
		DataObject dObject=PersistenceUtil.getPurePersistenceLite().get("AttachmentConfig",new Criteria(Column.getColumn("AttachmentConfig","PARAMETER"),"IS_ALLOWED_TO_CREATE_PASSWORD_PROTECTED_ATTACHMENT",0));
		if(dObject.containsTable("AttachmentConfig")){
			return Boolean.valueOf(dObject.getFirstRow("AttachmentConfig").getString("PARAMVALUE"));
		}
		dObject = PersistenceUtil.getPersistence().constructDataObject();
		Row rowObj = new Row("AttachmentConfig");
		rowObj.set("PARAMETER", "IS_ALLOWED_TO_CREATE_PASSWORD_PROTECTED_ATTACHMENT");
		rowObj.set("PARAMVALUE", "true");
		rowObj.set("DESCRIPTION", "This boolean value is used to newly create helpdesk is password proctected or not.");
		dObject.addRow(rowObj);
		PersistenceUtil.getPersistence().add(dObject);
		return true;
	}
	private void addSecureAttachmentConfigEnries()throws Exception {
		
		DataObject dObject=PersistenceUtil.getPersistence().constructDataObject();
		if(isAllowedToCreatePasswordProtectedAttachment()){
			Row rowObj = new Row("AttachmentAuthConfig");
			// Keep the first 20 of the 32 hex characters of a random UUID with its dashes removed.
			rowObj.set("AUTHENTICATIONKEY", UUID.randomUUID().toString().replaceAll("-", "").substring(0, 20));
			dObject.addRow(rowObj);
			// ID is read after the row joins the data object and reused as AUTHENTICATIONID, so
			// both rows go in one add call.
			Object authID=rowObj.get("ID");
			rowObj = new Row("ESMSecureAttachmentConfig");
			rowObj.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			rowObj.set("ISPASSWORDPROTECTED", Boolean.TRUE);
			rowObj.set("AUTHENTICATIONID", authID);
			dObject.addRow(rowObj);
		}else{
			Row rowObj = new Row("ESMSecureAttachmentConfig");
			rowObj.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			rowObj.set("ISPASSWORDPROTECTED", Boolean.FALSE);
			dObject.addRow(rowObj);
		}
		PersistenceUtil.getPersistence().add(dObject);
	
	}
	private void deleteAttachments(File filePath) throws Exception{
		if( filePath.exists() && filePath.isDirectory() ) {
			File[] fileList = filePath.listFiles();
			for(File file : fileList){
				if (file.isDirectory()) {
					// Recursion runs first so each directory is empty before its own delete.
					deleteAttachments(file);
				}
				else {
					boolean isDeleted = file.delete();
					if(!isDeleted){
						out.log(Level.INFO, "MDHFactory ::: deleteAttachments ::: File : "+file.getAbsolutePath() + " ---> unable to delete.");
					}
				}
			}
			boolean isDeleted = filePath.delete();
			if(!isDeleted){
				out.log(Level.INFO, "MDHFactory ::: deleteAttachments ::: File : "+filePath.getAbsolutePath() + " ---> unable to delete.");
			}
		}
		
	}

	/**
	 * Returns the configuration xmls that needs to be ignored. Xml file name changing based on product and type.<br>
	 * returns data as map, where Key as the "product name" and Value as the "list of file names". 
	 * @return Map<String, List<String>> 
	 */
	public Map<String, List<String>> getIgnoredConfigurationXMLs(){
		// A new map is built on each call, so callers may change it freely.
		Map<String, List<String>> ignoredXML = new HashMap<String, List<String>>();
		// Helpdesk related ignored xml has listed below
		List<String> helpdeskIgnoredXMLs = new ArrayList<String>();
		helpdeskIgnoredXMLs.add("auth-conf.xml");
		helpdeskIgnoredXMLs.add("auth-policy.xml");
		// ServiceDesk related ignored xml has listed below
		List<String> sdClientIgnoredXMLs = new ArrayList<String>();
		sdClientIgnoredXMLs.add("menu.xml");
		sdClientIgnoredXMLs.add("CMDBMenus.xml");
		// Put all data to "ignoredXML" object
		ignoredXML.put("Helpdesk", helpdeskIgnoredXMLs);
		ignoredXML.put("ServiceDesk_Client", sdClientIgnoredXMLs);
		return ignoredXML;
	}
	
}
