package com.adventnet.servicedesk.tools;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportInstance extends RestoreSDBackup 
{
	// helpdesk id of the old instance where exported from 
	private String oldHelpDeskId = null;
	/**
	 * Stays empty when portal_details.json is missing or has no allocatedendsequence array.
	 */
	private List<Long> oldHelpdeskallocatedEndSequences = new ArrayList<Long>();

	private static Logger log = Logger.getLogger(ImportInstance.class.getName());

	@Override
	protected void extractZips() throws Exception {
		correctRelationalCriteriaValue();
		correctGlobalConfigValues();
		updatePendingIndexRecords();		
		updateOrgRoleSeqgenState();
		deleteRequestPersView();
		moveFileAttachments();
		moveInlineImages();
		moveCustomFolder();
		addGlobalConfigEntryForInstaceRestore();
		addAdditionalFieldIntoMickeyClient();
		deleteUnwantedEntries();
		deleteUnwantedSchedule();
	}
	
	@Override
	protected void canAllowRestore(String backupType, String backup_file) throws Exception {
		// Only instance-level backups are accepted. Any other type removes the extracted directory
		// and stops the process.
		if(!"instanceLevelBackup".equalsIgnoreCase(backupType)) {
			restoreUtil.writeToLog("Can't restore full backup on instance level restore : " + backup_file);
			log.log(Level.INFO, "*********************************************************************************");
			log.log(Level.INFO, "Can't restore full backup on instance level restore : " + backup_file);
			log.log(Level.INFO, "*********************************************************************************");
			restoreUtil.deleteDir(new File(SDDataManager.getInstance().getRootDir()));
			restoreUtil.exitRestore();
			System.exit(0);
		}
		try {
			BufferedReader br = getReaderForFile(SDDataManager.getInstance().getRootDir() + File.separator + "portal_details.json");
			boolean isDataBackupAndRestoreInSameSetup = false;
			if(br != null){
				StringBuffer sb = new StringBuffer();
				String line;
				while ((line = br.readLine()) != null)
					sb.append(line);
				JSONObject oldHelpdeskDetails = new JSONObject(sb.toString());
				oldHelpDeskId = oldHelpdeskDetails.get("id").toString();
				//Skip helpdesk check for IT instances
				String oldHelpdeskType = oldHelpdeskDetails.get("helpdesktype").toString();
				String restoreHelpdeskType = MDHSettings.getInstance().getPortalShortNameForHelpdesk(MDHThreadLocal.getHelpdesk());
				//IT to any other instance should allowed.
				if ("it".equalsIgnoreCase(oldHelpdeskType) || "it".equalsIgnoreCase(restoreHelpdeskType)
						|| restoreHelpdeskType.equalsIgnoreCase(oldHelpdeskType)) {
					//ok
				} else {
					throw new Exception("Can't restore \""+oldHelpdeskType+"\" instance backup into \""+restoreHelpdeskType+"\" instance. Try to restore it in same instance type.");
				}
				// The end-sequence list is optional. Each entry is parsed through its string form,
				// so "12" and 12 both give 12L.
				JSONArray helpdeskEndSequences = oldHelpdeskDetails.optJSONArray("allocatedendsequence");
				if (helpdeskEndSequences != null) {
					for(Object helpdeskEndSequence : helpdeskEndSequences){
						oldHelpdeskallocatedEndSequences.add(Long.valueOf(helpdeskEndSequence.toString()));
					}
				}
				
				// The backup counts as taken on this same setup only if GlobalConfig holds an
				// InstanceLevelBackup/RandomValue row equal to the value stored in the backup.
				// That flag is passed to the site, department and user pre-validations.
				String randomValue = oldHelpdeskDetails.getString("backuprandomValue");
				SelectQueryImpl sqlQuery = new SelectQueryImpl(Table.getTable("GlobalConfig"));
				sqlQuery.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
				Criteria globalConfigCri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "InstanceLevelBackup", 0);
				globalConfigCri = globalConfigCri.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RandomValue", 0));
				globalConfigCri = globalConfigCri.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMVALUE"), randomValue, 0));
				sqlQuery.setCriteria(globalConfigCri);
				DataObject dObj = DataAccess.get(sqlQuery);
				if (dObj.containsTable("GlobalConfig")) {
					isDataBackupAndRestoreInSameSetup = true;
				}
				br.close();
			} else {
				// With no portal details there is no type check, no end sequences and no
				// same-setup match, so the flag stays false.
				log.log(Level.WARNING, "Exported setup portal details.json not found. So taking default ID as EXPORT portal id");
				oldHelpDeskId = MDHSettings.getInstance().getDefaultHelpdeskId().toString();
			}
			
			// Pre validate site, department and user details
			preValidateSiteDetails(isDataBackupAndRestoreInSameSetup);
			preValidateDeptDetails(isDataBackupAndRestoreInSameSetup);
			preValidateUserDetails(isDataBackupAndRestoreInSameSetup);
		} catch (Exception e) {
			e.printStackTrace();
			restoreUtil.deleteDir(new File(SDDataManager.getInstance().getRootDir()));
			restoreUtil.exitRestore();
			System.exit(0);
		}
	}

	/**
	 * Below mentioned files are not skipped, even where the base class would skip them
	 * 				exportmodulelist.json
	 * 				portal_details.json
	 * 				site.properties
	 * 				department.properties
	 * 				user.properties
	 */
	@Override
	protected boolean canSkipThisFile(String fileName) {
		// This can only keep a file the base class would skip. It never skips a file the base
		// class keeps.
		if(super.canSkipThisFile(fileName)) {
			if(fileName.endsWith("exportmodulelist.json") || 
					fileName.endsWith("portal_details.json") || 
					fileName.endsWith("site.properties") ||
					fileName.endsWith("department.properties") ||
					fileName.endsWith("user.properties")) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	public static void main(String args[]) throws Exception {
		try {
			if (args.length > 1) {
				SDDataManager.setStandAlone(true); // to initialize DB
				System.setProperty("server.home", SDDataManager.getInstance().getRootDir());
				String confDir = System.getProperty("server.dir") + File.separator + "conf";

				PersistenceInitializer.initializeDB(confDir);
				PersistenceInitializer.initializeMickey(false, false);
				String helpdeskName = args[1];
				MDHThreadLocal.setAdditionalInfo("instanceBackUpAndRestore", "true");
				Map<Long, String> helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();
				// Names are matched ignoring case and the first match wins. If nothing matches, no
				// helpdesk is set and the check below exits.
				for(Long helpdeskId : helpdeskDetails.keySet()) {
					if(helpdeskName.equalsIgnoreCase(helpdeskDetails.get(helpdeskId))) {
						MDHThreadLocal.setHelpdeskId(helpdeskId);
						MDHThreadLocal.setAdditionalInfo("instanceRestore", "true");
						MDHSettings.getInstance().getReferredMDHTablesForInstanceBackup();
						MDHSettings.getInstance().isMDHSetup();
						break;
					}
				}
			}

			// args[0] is the backup path and args[1] the helpdesk name. Fewer than two arguments
			// is reported as an invalid helpdesk name.
			if (args.length > 1 && MDHThreadLocal.getHelpdesk() != null) {
				if (!(new File(args[0]).isFile())) {
					log.log(Level.INFO, "*********************************************************");
					log.log(Level.INFO, "File not found : " + args[0]);
					log.log(Level.INFO, "*********************************************************");
					System.exit(0);
				} else if (!args[0].endsWith(".data")) {
					log.log(Level.INFO, "*********************************************************");
					log.log(Level.INFO, "Wrong file chosen for the process please choose a file ending with .data extension");
					log.log(Level.INFO, "*********************************************************");
					System.exit(0);
				} else if("License expired".equals(MDHSettings.getInstance().getHelpdeskStatus()) || "Retired".equals(MDHSettings.getInstance().getHelpdeskStatus())) {
					log.log(Level.INFO, "*********************************************************");
					log.log(Level.INFO, "Restore can't be perform on the " + MDHSettings.getInstance().getHelpdeskStatus() + " instance.");
					log.log(Level.INFO, "*********************************************************");
					System.exit(0);
				}
			} else {
				log.log(Level.INFO, "*********************************************************");
				log.log(Level.INFO, "Invalid helpdesk name found for the instance level restore.");
				log.log(Level.INFO, "*********************************************************");
				System.exit(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
			return;
		} finally {
			try {
				String path = args[0];
				ImportInstance importInstance = new ImportInstance();
				importInstance.restoreDatabase(path, "C");
			} catch (Exception e) {
				e.printStackTrace();
				log.log(Level.INFO, "*********************************************************");
				log.log(Level.INFO, "Some error occured during restore. Please refer  file from bin directory");
				log.log(Level.INFO, "*********************************************************");
			}
			// The thread-local markers set above are cleared before the process exits.
			MDHThreadLocal.removeAdditionalInfo("instanceRestore");
			MDHThreadLocal.removeAdditionalInfo("instanceBackUpAndRestore");
			MDHThreadLocal.setHelpdeskId(null);
			
			log.log(Level.INFO, "======================================================================");
			log.log(Level.INFO, "Restore completed Successfully");
			log.log(Level.INFO, "======================================================================");
			System.exit(0);
		}
	}

}
