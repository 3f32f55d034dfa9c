package com.calvodex.servicedesk.did;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The installation's id, kept in GlobalConfig under the parameter "DID" (no category).
 */
public class DIDUtil {
	private static final Logger LOGGER = Logger.getLogger(DIDUtil.class.getName());
	private static String did = null;

	/**
	 * Reads the id once it is stored; a missing row or a failed read leaves it unset.
	 */
	public static synchronized void loadDID() {
		try {
			Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DID", QueryConstants.EQUAL);
			DataObject dobj = DataAccess.get("GlobalConfig", criteria);
			did = dobj == null || dobj.isEmpty() ? null : (String) dobj.getFirstRow("GlobalConfig").get("PARAMVALUE");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to read the installation id", e);
		}
	}
}
