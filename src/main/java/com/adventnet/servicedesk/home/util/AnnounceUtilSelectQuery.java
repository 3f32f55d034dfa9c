package com.adventnet.servicedesk.home.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The announcements that the signed-in user may see: technicians see all of them; others see the
 * public ones without user groups and those of their user groups.
 */
public class AnnounceUtilSelectQuery
{
	private static AnnounceUtilSelectQuery instance = null;

	/** The filters of the announcement list's select box, by its value. */
	private static final String[] FILTERS = {null, null, "currentlyShowing", "toBeShown", "alreadyShown"};

	public static synchronized AnnounceUtilSelectQuery getInstance()
	{
		if (instance == null)
		{
			instance = new AnnounceUtilSelectQuery();
		}
		return instance;
	}

	/**
	 * Puts the announcements of the filter (1 all, 2 shown now, 3 to be shown, 4 already shown),
	 * newest first, into the request as &lt;name&gt;Model.
	 */
	public void setCVToRequest(String name, String select, HttpServletRequest request) throws Exception
	{
		int filter = select == null ? 1 : Integer.parseInt(select);
		Criteria criteria = filter > 0 && filter < FILTERS.length ? AnnounceCriteria.getCriteria(FILTERS[filter]) : null;
		Criteria visible = getVisibilityCriteria();
		if (visible != null)
		{
			criteria = criteria == null ? visible : criteria.and(visible);
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("Announcement"));
		query.addSelectColumn(Column.getColumn("Announcement", "*"));
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn("Announcement", "DATE_FROM"), false));
		CVTableModel model = HdAdminSelectQueryUtil.getInstance().getCVModel(query);
		request.setAttribute(name + "Model", model);
	}

	/** Whether the signed-in user may see the announcement. */
	public boolean checkAnnouncementAvailability4User(Long announceID) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), announceID, QueryConstants.EQUAL);
		Criteria visible = getVisibilityCriteria();
		if (visible != null)
		{
			criteria = criteria.and(visible);
		}
		return DataAccess.get("Announcement", criteria).containsTable("Announcement");
	}

	/** The ids of the announcements made for any of the user groups. */
	public ArrayList getUserPermittedAnnouncements(List userGroups) throws Exception
	{
		ArrayList announcements = new ArrayList();
		if (userGroups == null || userGroups.isEmpty())
		{
			return announcements;
		}
		DataObject mappings = DataAccess.get("AnnouncementUGMapping", new Criteria(Column.getColumn("AnnouncementUGMapping", "USERGROUPID"), userGroups.toArray(), QueryConstants.IN));
		Iterator rows = mappings.getRows("AnnouncementUGMapping");
		while (rows.hasNext())
		{
			Object id = ((Row) rows.next()).get("ANNOUNCEID");
			if (!announcements.contains(id))
			{
				announcements.add(id);
			}
		}
		return announcements;
	}

	/** Null for a technician; else the public announcements without groups, or those of the user's groups. */
	private Criteria getVisibilityCriteria() throws Exception
	{
		if ("Technician".equals(HdServiceDeskUtil.getInstance().getUserType()))
		{
			return null;
		}
		Criteria visible = new Criteria(Column.getColumn("Announcement", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Announcement", "HAS_USER_GROUP"), Boolean.FALSE, QueryConstants.EQUAL));
		ArrayList permitted = getUserPermittedAnnouncements(UserGroupUtil.getInstance().getUserGroupsForLoggedInUser());
		if (!permitted.isEmpty())
		{
			visible = visible.or(new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), permitted.toArray(), QueryConstants.IN));
		}
		return visible;
	}
}
