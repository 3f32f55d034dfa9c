/*
 * Restores sites and their settings from an instance backup. When a backed-up site is matched to
 * an existing target site, postEntitySearchOperation records the source ID in the shared
 * special-handling object, where SiteRoleAssociationRestoreHandler reads it. Unless that target is
 * the default site, it also switches the target's six settings groups to custom mode. The
 * "site_settings_update" operation later replays the saved settings for each site, translating the
 * site ID and any site a setting refers to into target IDs. Before each site JSON is sent,
 * preInvokeForEntityJSON clears the default-site flag and, outside MDH setups, forces custom
 * settings.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteRestoreHandler extends ImportInstanceAPIHandler{
	
	private static final String SITE_SETTINGS = "settings";
	private static final String SITE_SETTINGS_UPDATE = "site_settings_update";
	private static final String MODE = "mode";
	private static final String REFER = "refer";
	/**
	 * Puts all six groups (holidays, technicians, operational hours, groups, SLA, departments) in
	 * custom mode; the same static instance goes into every JSON that uses it.
	 */
	private static final JSONObject SITE_SETTINGS_CUSTOM_JSON = new JSONObject("{\r\n"
    		+ "    \"holidays\": {\r\n"
    		+ "        \"mode\": \"custom\"\r\n"
    		+ "    },\r\n"
    		+ "    \"technicians\": {\r\n"
    		+ "        \"mode\": \"custom\"\r\n"
    		+ "    },\r\n"
    		+ "    \"operational_hours\": {\r\n"
    		+ "        \"mode\": \"custom\"\r\n"
    		+ "    },\r\n"
    		+ "    \"groups\": {\r\n"
    		+ "        \"mode\": \"custom\"\r\n"
    		+ "    },\r\n"
    		+ "    \"sla\": {\r\n"
    		+ "        \"mode\": \"custom\"\r\n"
    		+ "    },\r\n"
    		+ "    \"departments\": {\r\n"
    		+ "        \"mode\": \"custom\"\r\n"
    		+ "    }\r\n"
    		+ "}");
	@Override
	protected void postEntitySearchOperation(InstanceBREntityMetaDataHolder.InstanceEntity instanceEntity, Long oldEntityID, Long newEntityID) {
		// The ID list is created on the first match and appended to afterwards. The source ID is
		// recorded before the default-site check, so a matched default site is listed too.
		if(getSpecialHandlingObject().containsKey("Sites_Already_Found_In_Restoreation_Setup")){
			((List<Long>)getSpecialHandlingObject().get("Sites_Already_Found_In_Restoreation_Setup")).add(oldEntityID);
		}else{
			List<Long> alreadyFoundSiteIdsList = new ArrayList<>();
			alreadyFoundSiteIdsList.add(oldEntityID);
			getSpecialHandlingObject().put("Sites_Already_Found_In_Restoreation_Setup",alreadyFoundSiteIdsList);
		}
		try {
			// If the default site ID cannot be read, the exception is printed and the settings
			// update still runs.
			if(ServiceDeskUtil.getInstance().getDefaultSiteId().equals(newEntityID)) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONObject siteSettingsJSON = new JSONObject();
		siteSettingsJSON.put("id", newEntityID);
		//_INCASE_ we set site settings as Custom, we might to refer other sites for settings and we need to handle them
		siteSettingsJSON.put(SITE_SETTINGS, SITE_SETTINGS_CUSTOM_JSON);
		updateEntity(Entity.getByName("site"), newEntityID, siteSettingsJSON,Boolean.FALSE,null);
	}
	
	@Override
	protected void invokeUpdateAPIForEntity(String updateOperationaName) throws Exception {
		if (SITE_SETTINGS_UPDATE.equalsIgnoreCase(updateOperationaName)) {
			File entityDirectory = new File(
					MDHThreadLocal.getAdditionalInfo("INSTANCE_LEVEL_BACKUP_RESTORE_PATH")
					+ File.separator + SITE_SETTINGS_UPDATE);
			// Without this folder the operation does nothing and raises no error.
			if (entityDirectory.exists()) {
				File[] directoryFiles = entityDirectory.listFiles();
				// Entries are ordered by their names read as numbers, and any name that does not
				// parse sorts last; for example "10", "2" and "x" are processed as 2, 10, x.
				Arrays.parallelSort(directoryFiles, Comparator.comparingLong(file -> {
					try {
	                    return Long.parseLong(file.getName());
	                } catch (NumberFormatException e) {
	                    return Long.MAX_VALUE;
	                }
				}));
				for (File entityFile : directoryFiles) {
					// Each entry is read as a folder holding one site's settings JSON, and the
					// first file found inside it is used.
					JSONObject siteSettingsJSON = fetchEntityJSONFile(entityFile);
					//Get target Site ID using Source Site ID.
					Long newSiteID = isSimilarSetupRestoration ? 
							Long.valueOf(siteSettingsJSON.getLong("id")) : 
								getTargetEntityIdForSourceEntityId(InstanceBREntityMetaDataHolder.InstanceEntity.getEntity("site"),
					    			Long.valueOf(siteSettingsJSON.getLong("id")));
					// In a similar-setup restoration source IDs are used unchanged; otherwise a
					// site with no known target ID is skipped entirely.
					if(newSiteID != null) {
						JSONObject siteSettingsConfigJSON = siteSettingsJSON.getJSONObject(SITE_SETTINGS);
						for(String siteConfigKey : siteSettingsConfigJSON.keySet()) {
							JSONObject settingsJSON = siteSettingsConfigJSON.getJSONObject(siteConfigKey);
							// Only settings in refer mode that name a site are rewritten; custom
							// settings pass through untouched.
							if(REFER.equalsIgnoreCase(settingsJSON.getString(MODE)) && settingsJSON.has("site")) {
								Long oldReferSiteID = settingsJSON.getJSONObject("site").getLong("id");
								Long newReferSiteID = isSimilarSetupRestoration ? 
										oldReferSiteID : 
											getTargetEntityIdForSourceEntityId(InstanceBREntityMetaDataHolder.InstanceEntity.getEntity("site"), oldReferSiteID);
								if(newReferSiteID != null) {
									// The referenced site object is replaced by one carrying only
									// the target ID.
									settingsJSON.put("site", new JSONObject().put("id", newReferSiteID));
								} else {
									// With no target for the referenced site, the site key is
									// dropped and the setting keeps refer mode without a site.
									settingsJSON.remove("site");
								}
							}
						}
						// The id is overwritten with the target ID so the update body matches the
						// site being updated.
						siteSettingsJSON.put("id", newSiteID);
						updateEntity(Entity.getByName("site"), newSiteID, siteSettingsJSON,Boolean.FALSE,null);
					}
				}
			}
		}
	}
	/**
	 * Searches depth-first in listing order and parses the first regular file it meets as UTF-8
	 * JSON. Returns null when the path is not a folder or holds no file at any depth.
	 */
	private JSONObject fetchEntityJSONFile(File entityDirectory) throws JSONException, IOException {
		JSONObject entityJSONObject = null;
		if (entityDirectory.isDirectory()) {
			for (File entityFile : entityDirectory.listFiles()) {
				if (entityFile.isFile()) {
					entityJSONObject = new JSONObject(FileUtils.readFileToString(entityFile, StandardCharsets.UTF_8));
					break;
				} else {
					entityJSONObject = fetchEntityJSONFile(entityFile);
					if (entityJSONObject != null) {
						break;
					}
				}
			}
		}
		if (entityJSONObject == null) {
			return null;
		}
		return entityJSONObject;
	}

	@Override
	protected boolean preInvokeForEntityJSON(InstanceBREntityMetaDataHolder.InstanceEntity instanceEntity,
			JSONObject backupEntityJSON) {
		if(!MDHSettings.getInstance().isMDHSetup()) {
			//Outside MDH setups, all site settings are restored as custom.
			backupEntityJSON.put(SITE_SETTINGS, SITE_SETTINGS_CUSTOM_JSON);
		}
		
		//Restored sites are never marked as the default site.
		backupEntityJSON.put("is_default_site", false);
		return false;
	}


	/**
	 * Maps CONFIGID to SETTINGDETAIL for every SiteConfigSettings row of the given site; a site
	 * with no rows gives an empty map.
	 */
	protected static HashMap getSiteConfigurationSettings(Long siteID) throws Exception {
    	HashMap siteSettings = new HashMap();
    	Criteria cri = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteID, QueryConstants.EQUAL);
        DataObject siteConfSettingDO = DataAccessUtil.getInstance().get("SiteConfigSettings", cri);
        Iterator itr = siteConfSettingDO.getRows("SiteConfigSettings");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            siteSettings.put(row.get("CONFIGID"), row.get("SETTINGDETAIL"));
        }
    	return siteSettings;
    	
    }
}
