package com.calvodex.servicedesk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Which of the product's features this installation shows and runs, read once at class load from
 * conf/features.properties under the server home ("true" turns a feature on; a feature the file
 * does not name, or a file that cannot be read, leaves it off).
 */
public class FeatureConfigurator
{
	private static Logger logger = Logger.getLogger(FeatureConfigurator.class.getName());
	private static Properties features = null;

	public static final boolean IS_ACCOUNT_CI_ADDITIONAL_ENABLED = isEnabled("IS_ACCOUNT_CI_ADDITIONAL_ENABLED");
	public static final boolean IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED = isEnabled("IS_ACCOUNT_PORTAL_ADDITIONAL_ENABLED");
	public static final boolean IS_ADSSP_INTEGRATION_ENABLED = isEnabled("IS_ADSSP_INTEGRATION_ENABLED");
	public static final boolean IS_BACKUP_APPROVER_ENABLED = isEnabled("IS_BACKUP_APPROVER_ENABLED");
	public static final boolean IS_CANCEL_REQUEST_ENABLED = isEnabled("IS_CANCEL_REQUEST_ENABLED");
	public static final boolean IS_CHANGE_CUSTOM_FUNCTION_ENABLED = isEnabled("IS_CHANGE_CUSTOM_FUNCTION_ENABLED");
	public static final boolean IS_CHECKLIST_ENABLED = isEnabled("IS_CHECKLIST_ENABLED");
	public static final boolean IS_DC_BUNDLED = isEnabled("IS_DC_BUNDLED");
	public static final boolean IS_DELUGE_SCRIPT_ENABLED = isEnabled("IS_DELUGE_SCRIPT_ENABLED");
	public static final boolean IS_EWS_SOFT_DELETE_ENABLED = isEnabled("IS_EWS_SOFT_DELETE_ENABLED");
	public static final boolean IS_EXTERNAL_CHAT_ENABLED = isEnabled("IS_EXTERNAL_CHAT_ENABLED");
	public static final boolean IS_FAFR_API_FOR_MOBILE_ENABLED = isEnabled("IS_FAFR_API_FOR_MOBILE_ENABLED");
	public static final boolean IS_GLOBAL_FAFR_ENABLED = isEnabled("IS_GLOBAL_FAFR_ENABLED");
	public static final boolean IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT = isEnabled("IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT");
	public static final boolean IS_JIRA_VISIBLE_IN_UI = isEnabled("IS_JIRA_VISIBLE_IN_UI");
	public static final boolean IS_KEYMANAGERPLUS_VISIBLE_IN_UI = isEnabled("IS_KEYMANAGERPLUS_VISIBLE_IN_UI");
	public static final boolean IS_MICROSOFTTEAMS_VISIBLE_IN_UI = isEnabled("IS_MICROSOFTTEAMS_VISIBLE_IN_UI");
	public static final boolean IS_MSCALENDAR_VISIBLE_IN_UI = isEnabled("IS_MSCALENDAR_VISIBLE_IN_UI");
	public static final boolean IS_OLA_ENABLED = isEnabled("IS_OLA_ENABLED");
	public static final boolean IS_OPMANAGER_TECHNICIAN_MENU_ENABLED = isEnabled("IS_OPMANAGER_TECHNICIAN_MENU_ENABLED");
	public static final boolean IS_OP_TO_OD_MIGRATION_ENABLED = isEnabled("IS_OP_TO_OD_MIGRATION_ENABLED");
	public static final boolean IS_OUTLOOKOFFICE_VISIBLE_IN_UI = isEnabled("IS_OUTLOOKOFFICE_VISIBLE_IN_UI");
	public static final boolean IS_PAGE_SCRIPT_ENABLED = isEnabled("IS_PAGE_SCRIPT_ENABLED");
	public static final boolean IS_PASSWORDMANAGERPRO_TECHNICIAN_MENU_ENABLED = isEnabled("IS_PASSWORDMANAGERPRO_TECHNICIAN_MENU_ENABLED");
	public static final boolean IS_PROJECT_CUSTOM_FUNCTION_ENABLED = isEnabled("IS_PROJECT_CUSTOM_FUNCTION_ENABLED");
	public static final boolean IS_PROJECT_CUSTOM_TRIGGER_ENABLED = isEnabled("IS_PROJECT_CUSTOM_TRIGGER_ENABLED");
	public static final boolean IS_REDIS_CACHE_ENABLED = isEnabled("IS_REDIS_CACHE_ENABLED");
	public static final boolean IS_SCCM_SCAN_FROM_UI_ENABLED = isEnabled("IS_SCCM_SCAN_FROM_UI_ENABLED");
	public static final boolean IS_SELF_MONITORING_SERVICE_ENABLED = isEnabled("IS_SELF_MONITORING_SERVICE_ENABLED");
	public static final boolean IS_SITE24_VISIBLE_IN_UI = isEnabled("IS_SITE24_VISIBLE_IN_UI");
	public static final boolean IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED = isEnabled("IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED");
	public static final boolean IS_TASK_CUSTOM_FUNCTION_ENABLED = isEnabled("IS_TASK_CUSTOM_FUNCTION_ENABLED");
	public static final boolean IS_TASK_CUSTOM_TRIGGER_ENABLED = isEnabled("IS_TASK_CUSTOM_TRIGGER_ENABLED");
	public static final boolean IS_USER_GROUPS_ENABLED_IN_CHAT = isEnabled("IS_USER_GROUPS_ENABLED_IN_CHAT");
	public static final boolean IS_WORKLOG_COUNT_ENABLED = isEnabled("IS_WORKLOG_COUNT_ENABLED");
	public static final boolean IS_WORKLOG_SORT_ENABLED = isEnabled("IS_WORKLOG_SORT_ENABLED");
	public static final boolean IS_WORKLOG_TEMPLATES_ENABLED = isEnabled("IS_WORKLOG_TEMPLATES_ENABLED");
	public static final boolean IS_ZIA_ENABLED = isEnabled("IS_ZIA_ENABLED");
	public static final boolean IS_ZOHO_ASSIST_VISIBLE_IN_UI = isEnabled("IS_ZOHO_ASSIST_VISIBLE_IN_UI");
	public static final boolean IS_ZOOM_INTEGRATION_ENABLED = isEnabled("IS_ZOOM_INTEGRATION_ENABLED");

	static synchronized boolean isEnabled(String feature)
	{
		if (features == null)
		{
			features = new Properties();
			File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "features.properties");
			try (InputStream in = new FileInputStream(file))
			{
				features.load(in);
			}
			catch (Exception e)
			{
				logger.log(Level.WARNING, "Feature settings not read from " + file + "; all features are off", e);
			}
		}
		return Boolean.parseBoolean(features.getProperty(feature, "false").trim());
	}
}
