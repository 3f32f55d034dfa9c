package com.adventnet.mspdesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

/**
 * The job sheets of requests: the account's confirmation of the work billed on a request (JobSheet),
 * after which the request's billing is no longer changed.
 */
public class JobSheetUtil
{
	private static JobSheetUtil jobSheetUtil = null;

	public static synchronized JobSheetUtil getInstance()
	{
		if (jobSheetUtil == null) {
			jobSheetUtil = new JobSheetUtil();
		}
		return jobSheetUtil;
	}

	public boolean isJobSheetConfirmedForRequest(Long workOrderId) throws Exception
	{
		Row sheet = DataAccess.get("JobSheet", new Criteria(Column.getColumn("JobSheet", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)).getFirstRow("JobSheet");
		return sheet != null && Boolean.TRUE.equals(sheet.get("ISCONFIRMED"));
	}
}
