package com.calvodex.mdh;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.common.dto.DTObject;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;
import org.json.JSONObject;

/**
 * Creates and removes helpdesk instances. Deletion keeps shared tables and files for other
 * instances.
 */
public class MDHFactory{

    private static Logger out = Logger.getLogger(MDHFactory.class.getName());
    
    private String separator = File.separator;
	
    private String serverHome = System.getProperty("server.dir");
	    
    private String confFilePath = serverHome+separator+"conf";
    
    private LinkedHashMap<String, String> dynamicTableList = null;
    
    private ArrayList<String> modules = new ArrayList<String>();
    
    // Deletes all data, configuration and files of the given helpdesk instance; the default instance cannot be deleted.
    public DTObject deleteHelpdesk(JSONObject portalDetails){
        DTObject dto = new DTObject();
        TransactionManager txnMgr = DataAccess.getTransactionManager();
        Long helpdeskID = null;
        Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
        String helpdeskName = null;
        ArrayList<Long> sessionTobeInvalidatedForUsers = null;
        Map<String, List<String>> deleteColumnDetails = null;
        // This stays an empty map when the request is rejected before the configuration is read.
        HashMap zrConfig = new HashMap();
        try{
            List<String> excludeCommonTablesFromDelete = new ArrayList<String>();
            excludeCommonTablesFromDelete.add("UserDeptHistory");
            
            Long loggedInUserID = MDHUsers.getInstance().getUserId();
            txnMgr.begin();
            
            // A missing id or logged-in user skips every step below without setting a status code,
            // so the commit still runs and the call reports success.
            if(portalDetails.get("id") != null && loggedInUserID != null){
                Criteria cri = null;
                helpdeskID = Long.valueOf(portalDetails.get("id").toString());
                
                if(MDHSettings.getInstance().getDefaultHelpdeskId() != helpdeskID){
                	if(MDHSettings.getInstance().getHelpdeskDetails().get(helpdeskID) == null && MDHSettings.getInstance().getRestrictedHelpdeskName(helpdeskID) == null) {
                		dto.statusCode = 11001;
                        dto.i18nKey = "mdh.invalid.instance.id.provided";
                	}
                	else {	
	                	MDHSettings.getInstance().enableHelpDeskDeletionMode(helpdeskID);	
	                	// The thread-local helpdesk is switched to the target here. The finally
	                	// block restores oldHelpdeskID.
	                	MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
                		
	                	zrConfig =  ConfigurationInterface.getInstance().getConfiguredValues();	
		                cri = new Criteria(Column.getColumn("UserDefaultHelpDesk", "HELPDESKID"), helpdeskID, 0);
		                cri = cri.and(Column.getColumn("UserDefaultHelpDesk", "USERID"), loggedInUserID, 1);
		                DataObject dObject = PersistenceUtil.getPurePersistenceLite().get("UserDefaultHelpDesk", cri);
		                if(dObject.containsTable("UserDefaultHelpDesk")){
		                    sessionTobeInvalidatedForUsers = new ArrayList<Long>();
		                    Row rowObj = null;
		                    for (Iterator it = dObject.getRows("UserDefaultHelpDesk"); it.hasNext();) {
		                        rowObj = (Row)it.next();
		                        sessionTobeInvalidatedForUsers.add(((Long)rowObj.get("USERID")));
		                    }
		                }
		                
		                helpdeskName = MDHSettings.getInstance().getHelpdeskName(helpdeskID);
		                if(helpdeskName == null) {
		                	helpdeskName = MDHSettings.getInstance().getRestrictedHelpdeskName(helpdeskID);
		                }
		                
		                // The dynamic table list is loaded once and kept in the field for later
		                // calls on this instance.
		                if(dynamicTableList == null) {
		                	loadAllDynamicTables();
		                }
		                
		                deleteColumnDetails = getDeleteAttributeColumnDetails(helpdeskID);
		                List<String> mdhTables = new ArrayList<String>(MDHSettings.getInstance().getReferredMDHTables());
		                // ESMSequenceConfig rows are kept, so the table is dropped from the list
		                // before the queries and deletes are built.
		                mdhTables.remove("ESMSequenceConfig");
		                
		                // Direct children of the excluded shared tables are kept as well.
		                for(String excludeCommonTable : excludeCommonTablesFromDelete) {
		                    mdhTables.removeAll(getDirectChildTables(excludeCommonTable));
		                }
		                
		                // Query and file IDs are gathered before any rows are deleted. The
		                // SelectQuery and ConfFile rows themselves are removed further down.
		                ArrayList<Long> queryIDs = getSelectQueryIDs(mdhTables, helpdeskID);
		                
		                ArrayList<Long> fileIDs = new ArrayList<Long>();
		                cri = new Criteria(Column.getColumn("ConfFileToHelpdesk", "HELPDESKID"), helpdeskID, 0);
		                dObject = PersistenceUtil.getPurePersistenceLite().get("ConfFileToHelpdesk", cri);
		                if(dObject.containsTable("ConfFileToHelpdesk")){
		                    Row rowObj = null;
		                    for (Iterator it = dObject.getRows("ConfFileToHelpdesk"); it.hasNext();) {
		                        rowObj = (Row)it.next();
		                        fileIDs.add(((Long)rowObj.get("CONFFILEID")));
		                    }
		                }
			            Map<Long, TableDefinition> onDeleteRestrictTables  = getOnDeleteRestrictTables(mdhTables);                
			            Map<Long, TableDefinition> mdhTableDetails = new HashMap<Long, TableDefinition>();
			            TableDefinition tableObj = null;
			            Long tableID = null;
			            for (String table_name : mdhTables) {                                
			            	// Dynamic tables are skipped here
			                if(!MDHSettings.getInstance().isDynamicTable(table_name)){
			                    tableObj = MetaDataUtil.getTableDefinitionByName(table_name);
			                    if(tableObj != null){
				                	tableID = tableObj.getTableID();
				                    // Restrict tables are left out of this map so each table is
				                    // cleared in exactly one of the two passes.
				                    if(!onDeleteRestrictTables.containsKey(tableID)){
				                        mdhTableDetails.put(tableID,tableObj);
				                    }
			                    }
			                    else{
			                    	out.log(Level.INFO, "TABLENAME : "+table_name+"; tableObj : "+tableObj);
			                        // An unknown table aborts the whole deletion and rolls back
			                        // the transaction.
			                        throw new Exception("Table definition object is NULL for "+table_name+" table.");
			                    }
			                }
			            }
			            // toArray keeps the one-slot array when the list is empty or has one
			            // entry. An empty list yields [null], so the AaaRole delete below gets a
			            // single null value.
			            Long customRoles[] = new Long[1];
			            customRoles = (Long[]) getCustomRoles().toArray(customRoles);
			            
			            // Tables with on-delete-restrict references are cleared in their own pass
			            // before the rest, because their rows would block deleting the rows they
			            // refer to.
			            deleteTableData(onDeleteRestrictTables, excludeCommonTablesFromDelete, helpdeskID);
		                deleteTableData(mdhTableDetails, excludeCommonTablesFromDelete, helpdeskID);
		
		                cri = MDHSettings.getInstance().getRangeCriteria("DynamicNotifications", "MODULEID");
		                PersistenceUtil.getPersistence().delete(cri);
		                                
		                // IN deletes run only for non-empty lists.
		                if(dynamicTableList != null && dynamicTableList.size() >0) {
		                	cri = new Criteria(Column.getColumn("IndexTable", "NAME"), dynamicTableList.keySet().toArray(), 8);
		                	PersistenceUtil.getPersistence().delete(cri);
		                }
		                
		                if(queryIDs.size()>0){
		                    cri = new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryIDs.toArray(), 8);
		                    PersistenceUtil.getPersistence().delete(cri);
		                }
		                
		                if(fileIDs.size()>0){
		                    cri = new Criteria(Column.getColumn("ConfFile", "FILEID"), fileIDs.toArray(), 8);
		                    PersistenceUtil.getPersistence().delete(cri);
		                }
		                
		                cri = new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), "_HD_"+helpdeskID, 11);
		                PersistenceUtil.getPersistence().delete(cri);

		                cri = new Criteria(Column.getColumn("ACColumnConfigurationList", "NAME"), "_HD_"+helpdeskID, 11);
		                PersistenceUtil.getPersistence().delete(cri);
		                
		                cri = new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskID, 0);
		                PersistenceUtil.getPersistence().delete(cri);
		                
		                cri = new Criteria(Column.getColumn("SDSeqGenState", "HELPDESKID"), helpdeskID, 0);
		                PersistenceUtil.getPersistence().delete(cri);

		                cri = new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), customRoles, 8);
		                PersistenceUtil.getPersistence().delete(cri);
		                
		                // If the deleted helpdesk was this user's default, the first accessible
		                // portal becomes the new default and also replaces oldHelpdeskID. The
		                // finally block then loads that portal into the thread-local instead of
		                // the deleted one.
		                if(helpdeskID.equals(MDHSettings.getInstance().getAllUsersDefaultPortal().get(loggedInUserID))) {
		                	Map accessiablePortals = MDHSettings.getInstance().getAccessiblePortals();
		                	
		                	if(accessiablePortals.size() > 0) {
		                		oldHelpdeskID = (Long) accessiablePortals.keySet().iterator().next();
		                		MDHSettings.getInstance().updateUserDefaultHelpdesk(null, loggedInUserID, oldHelpdeskID);
		                		MDHSettings.getInstance().updateUserDefaultCache(loggedInUserID, oldHelpdeskID);
		                	}
		                	else {
		                		// The list exists only when UserDefaultHelpDesk rows were found
		                		// above. Otherwise the logged-in user is not queued for session
		                		// invalidation.
		                		if(sessionTobeInvalidatedForUsers != null) {
		                			sessionTobeInvalidatedForUsers.add(loggedInUserID);		                			
		                		}
		                	}
		                }
		                                
                	}
                }else{
                	dto.statusCode = 11001;
                	dto.i18nKey = "mdh.it.instance.delete";
                }
                
            }
                
            // Remember-me rows go for every listed user, the current one included. Active sessions
            // and cached default portals are cleared only for the other users, so the caller keeps
            // working.
            if(sessionTobeInvalidatedForUsers != null){
                PersistenceUtil.getPersistence().delete(new Criteria(Column.getColumn("RememberMeDetails", "USERID"), sessionTobeInvalidatedForUsers.toArray(), 8));
                for(Long userId : sessionTobeInvalidatedForUsers){
                	if(!userId.equals(MDHUsers.getInstance().getUserId())) {
                		MDHUsers.getInstance().removeAllActiveSessions(userId);
                		MDHSettings.getInstance().removeUserDefaultPortalFromCache(userId, helpdeskID);
                	}
                }
            }
            
            txnMgr.commit();
            
            // An error code set above means the request was rejected and nothing was deleted
            if(!Integer.valueOf(11001).equals(dto.statusCode)) {
                deleteZiaCustomizedData(helpdeskID);
                deleteMailFetchingSchedule(helpdeskID);
                ZRConfigurator.getInstance().removeConfiguration((String)zrConfig.get("ZRDatabaseName"), zrConfig, helpdeskID, true);
                
                dto.statusCode = 200;
                dto.i18nKey = "sdp.common.success";
            }

        } catch (MDHException ve){
        	ve.printStackTrace();
        	dto.statusCode = ve.getErrorCode(); 
            dto.i18nKey = ve.getMessage();
            try {
                txnMgr.rollback();
            } catch (Exception ex) {
                out.log(Level.INFO, "Error while deleting the servicedesk instance : "+ex.getMessage());
            }
        }
        catch(Exception e){
            e.printStackTrace();
            dto.statusCode = 11001;
            dto.i18nKey = "mdh.instance.delete.operation.error";
            try {
                txnMgr.rollback();
            } catch (Exception ex) {
                out.log(Level.INFO, "Error while deleting the servicedesk instance.");
            }
        } finally {
        	try {	
        		// Schema and file cleanup run only after a successful commit, which sets status
        		// 200.
        		if(dto.statusCode == 200) {
        			removeDynamicTables();
        			deleteAttributeColumns(deleteColumnDetails);
        			if(helpdeskID != null){
        				// For helpdesk 5 this is <server.dir>/custom/style/user_styles_5.css.
        				String filePath = serverHome + separator + "custom"+ separator + "style" + separator + "user_styles_"+ helpdeskID + ".css";
            			File themePropFile = new File(filePath);
            			if(themePropFile.exists()){
            				themePropFile.delete();
            			}else{
            				out.log(Level.INFO, "Theme properties file doesn't exists ---> "+filePath);
            			}
            			
            			ArrayList mapFileName = new ArrayList();
            			mapFileName.add("ps_request_details");
            			mapFileName.add("ps_request_listview");
            			mapFileName.add("CustomScripts");
            			for(int i=0; i < mapFileName.size();i++) {
            				// For helpdesk 5 the first file is
            				// custom/scripts/ps_request_details_PORTALID_5.js.
            				String filename = serverHome + separator + "custom"+ separator + "scripts" + separator+ mapFileName.get(i)+"_PORTALID_"+helpdeskID +".js" ;
            				File file = new File(filename);
            				if(file.exists()){
            					file.delete();
            				}
            			}
            			
            			filePath = confFilePath+separator+"SDPArchive_Dynamic_"+helpdeskID+".xml";
            			File archiveXML = new File(filePath);
            			if(archiveXML.exists()){
            				archiveXML.delete();
            			}
            			else{
            				out.log(Level.INFO, archiveXML.getName()+" file doesn't exists ---> "+filePath);
            			}
						for (String module : modules) {
							deleteDirectory(confFilePath+separator+module+separator+"dynamic_config_files"+separator+helpdeskID);
						}
            			
            			File propsDir = new File(serverHome+separator+"lib"+separator+"resources"+separator);
            			File plainJsDir = new File(serverHome+separator+"webapps"+separator+"ROOT"+separator+"scripts"+separator+"i18n"+separator);
            			File emberJsDir = new File(serverHome+separator+"webapps"+separator+"ROOT"+separator+"ember"+separator+"i18n"+separator);
            			
            			// Only names ending in "_5.properties" match for helpdesk 5.
            			// "_15.properties" does not match. listFiles returns null when a directory
            			// is absent, and the resulting exception skips the remaining cleanup.
            			for(File file : propsDir.listFiles()){
            				if(file.getName().endsWith("_" + helpdeskID +".properties")){
            					file.delete();
            				}
            			}
            			for(File file : plainJsDir.listFiles()){
            				if(file.getName().endsWith("_" + helpdeskID +".js")){
            					file.delete();
            				}
            			}
            			for(File file : emberJsDir.listFiles()){
            				if(file.getName().endsWith("_" + helpdeskID +".js")){
            					file.delete();
            				}
            			}
            			
        			}	
        			
        			MDHSettings.getInstance().removeHelpDeskDeletionMode();
        			
        			DataObject dObject = MDHSettings.getInstance().getAllHelpdeskData("HelpDeskDetails", (Criteria)null);
        			// When only one HelpDeskDetails row remains, multi-helpdesk setup is switched
        			// off. That triggers the teardown below.
        			if(dObject.containsTable("HelpDeskDetails") && dObject.size("HelpDeskDetails") == 1){
        				MDHSettings.getInstance().setMDHSetup(false);
        			}
        			
        			if(!MDHSettings.getInstance().isMDHSetup()){
						for (String module : modules) {
							deleteDirectory(confFilePath+separator+module+separator+"dynamic_config_files");
						}
        				Long defaultHelpdeskId = MDHSettings.getInstance().getDefaultHelpdeskId();
        				MDHThreadLocal.loadHelpdeskDetails(defaultHelpdeskId);
        				
        				// Every SDOrgAdmin authorization is removed and then rebuilt from the
        				// default helpdesk's admins. Each map key is used as a helpdesk owner ID
        				// and each value as an account ID.
        				Map<Long, Long> sdAdminUsersList = getSDAdminList(defaultHelpdeskId);
        				PersistenceUtil.getPersistence().delete(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), AuthUtil.getRoleId("SDOrgAdmin"), 0));
        				
        				ArrayList<Long> existingOwnerList = MDHSettings.getInstance().getHelpdeskOwnerIds(defaultHelpdeskId);
        				DataObject dObj = PersistenceUtil.getPersistence().constructDataObject();
        				Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDOrgAdmin", 0);
        				Long orgAdminRoleId = (Long)(PersistenceUtil.getPurePersistenceLite().get("AaaRole", roleCrit).getFirstValue("AaaRole", "ROLE_ID"));
        				for(Map.Entry<Long,Long> entry : sdAdminUsersList.entrySet()) {
        					Row row = new Row("AaaAuthorizedRole");
        					row.set("ACCOUNT_ID", entry.getValue());
        					row.set("ROLE_ID", orgAdminRoleId);
        					dObj.addRow(row);
        					// Owner rows are added only for admins not already listed as owners,
        					// which avoids duplicates.
        					if(!existingOwnerList.contains(entry.getKey())) {
        						Row rowObj = new Row("HelpDeskOwners");
        						rowObj.set("HELPDESKID", defaultHelpdeskId);
        						rowObj.set("OWNEDBY", entry.getKey());
        						dObj.addRow(rowObj);
        					}
        				}
        				PersistenceUtil.getPersistence().add(dObj);
        				deleteAttachments(new File(ServiceDeskUtil.getInstance().getAttachmentPath()+File.separator+ "fileAttachments" + File.separator + helpdeskID));
        				MDHUsers.getInstance().dropUserRolesLRUCache();
        				// The deleted ID is loaded briefly. The thread-local is then reset to
        				// oldHelpdeskID just below.
        				MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
                    }
        		}
        		MDHThreadLocal.removeHelpdesk();
            	MDHThreadLocal.loadHelpdeskDetails(oldHelpdeskID);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // The table cache is reloaded on every path, including rejected and failed
                    // deletions.
                    MDHSettings.getInstance().reloadHelpdeskTableRelatedCache();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        return dto;
        
    }
	
}
