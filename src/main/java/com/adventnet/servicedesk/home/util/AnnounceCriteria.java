package com.adventnet.servicedesk.home.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/**
 * The announcements shown now (their period holds the current time), already shown (their period
 * has ended) and to be shown (their period has not begun).
 */
public class AnnounceCriteria
{
	/** The criteria that the filter names; null (every announcement) for any other name. */
	public static Criteria getCriteria(String filter)
	{
		Long now = Long.valueOf(System.currentTimeMillis());
		Column from = Column.getColumn("Announcement", "DATE_FROM");
		Column to = Column.getColumn("Announcement", "DATE_TO");
		if ("currentlyShowing".equals(filter))
		{
			return new Criteria(from, now, QueryConstants.LESS_EQUAL).and(new Criteria(to, now, QueryConstants.GREATER_EQUAL));
		}
		if ("alreadyShown".equals(filter))
		{
			return new Criteria(to, now, QueryConstants.LESS_THAN);
		}
		if ("toBeShown".equals(filter))
		{
			return new Criteria(from, now, QueryConstants.GREATER_THAN);
		}
		return null;
	}
}
