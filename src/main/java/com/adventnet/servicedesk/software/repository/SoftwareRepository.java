package com.adventnet.servicedesk.software.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The software repository's types (SoftwareType: Managed, Prohibited, Freeware, ...), by name.
 */
public class SoftwareRepository {

	/** The id of the software type of this name; null when there is none. */
	public Long getSoftwareTypeId(String softwareType) throws Exception {
		Criteria byName = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), softwareType, QueryConstants.EQUAL);
		DataObject typeDO = DataAccessUtil.getInstance().get("SoftwareType", byName);
		return typeDO.isEmpty() ? null : (Long) typeDO.getFirstValue("SoftwareType", "SOFTWARETYPEID");
	}
}
