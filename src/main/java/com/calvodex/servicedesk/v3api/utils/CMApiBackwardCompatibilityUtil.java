package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Whether a custom module (or association) keeps answering its API in the form it had before its
 * fields moved to the modules' own form: a GlobalConfig row of category
 * CM_API_BACKWARD_COMPATIBILITY, the module's name as its parameter, "true" as its value.
 */
public class CMApiBackwardCompatibilityUtil {

	private static final Logger LOGGER = Logger.getLogger(CMApiBackwardCompatibilityUtil.class.getName());

	public static final String CATEGORY = "CM_API_BACKWARD_COMPATIBILITY";

	private CMApiBackwardCompatibilityUtil() {
	}

	public static boolean isBackwardCompatibilityEnabledInDB(String moduleName) {
		try {
			return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(moduleName, CATEGORY));
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Backward compatibility of " + moduleName + " not read", e);
			return false;
		}
	}

	/**
	 * Drops the module's setting: the module (or association) of that name is no more.
	 */
	public static void updateBackwardCompatibilityInDB(String moduleName) {
		GlobalConfigUtil.getInstance().deleteGlobalconfigRow(moduleName, CATEGORY);
	}
}
