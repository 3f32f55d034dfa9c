package com.calvodex.au;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The upgrade statuses that UpgradeHistory and PatchInstallationStatusHistory record by id, and
 * the upgrade a patch belongs to.
 */
public class SDAutoUpgradeUtil {
	private static final Logger LOGGER = Logger.getLogger(SDAutoUpgradeUtil.class.getName());
	private static final SDAutoUpgradeUtil INSTANCE = new SDAutoUpgradeUtil();

	/** Status id n is the n-th name. */
	private static final List<String> STATUSES = Arrays.asList("au.installationCompleted", "au.patchRemovedFromServer",
			"au.patchRemovedFromLocal", "au.latestVersion");

	public static SDAutoUpgradeUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The id of a status name, or the name of an id given as text; null for one not recorded by id,
	 * e.g. "PATCH_VALIDATION_STARTED".
	 */
	public Object getStatusIdOrName(String status) {
		if (status == null) {
			return null;
		}
		if (status.matches("\\d+")) {
			int id = Integer.parseInt(status);
			return id >= 1 && id <= STATUSES.size() ? STATUSES.get(id - 1) : null;
		}
		int index = STATUSES.indexOf(status);
		return index < 0 ? null : Long.valueOf(index + 1);
	}

	/**
	 * The UPGRADEID of the first UpgradeHistory row meeting the criteria; 0 when there is none.
	 */
	public long getUpgradeIdFromDo(Criteria criteria) throws Exception {
		DataObject history = DataAccess.get("UpgradeHistory", criteria);
		if (history == null || history.isEmpty()) {
			LOGGER.log(Level.INFO, "No upgrade history for {0}", criteria);
			return 0L;
		}
		return ((Number) history.getFirstRow("UpgradeHistory").get("UPGRADEID")).longValue();
	}
}
