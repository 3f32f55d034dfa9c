package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Whether the licence holds a module, asked by the module names that the workflow and
 * notification settings use (Problems, Changes, Releases, Contract ...); the licence's own
 * names are asked of ServiceDeskUtil.
 */
public class WFLicenseUtil {

	private static final Logger LOGGER = Logger.getLogger(WFLicenseUtil.class.getName());

	private static final Map<String, String> LICENSE_MODULES = new HashMap<>();
	static {
		LICENSE_MODULES.put("Problems", "ProblemModule");
		LICENSE_MODULES.put("Changes", "ChangeModule");
		LICENSE_MODULES.put("Releases", "release");
		LICENSE_MODULES.put("Contract", "Contracts");
	}

	public static boolean isModuleEnabled(String module) {
		try {
			return ServiceDeskUtil.getInstance().isModuleEnabled(LICENSE_MODULES.getOrDefault(module, module));
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Licence not read for " + module, e);
			return false;
		}
	}

	public static boolean isChangeModuleEnabled() {
		return isModuleEnabled("Changes");
	}

	public static boolean isReleaseModuleEnabled() {
		return isModuleEnabled("Releases");
	}
}
