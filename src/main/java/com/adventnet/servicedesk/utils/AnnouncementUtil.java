/*
 * A singleton helper for announcements. It narrows a list of announcement ids to those a given
 * requester may see now, and renders announcement rows as JSON, either trimmed or with formatted
 * dates. It writes one system log entry for a whole add, edit or delete batch, and mails an
 * announcement to a list of addresses. Each method runs its own query or work; the only shared
 * state is the lazily created instance and the logger. The id list returned by the filter method
 * has the shape the details method accepts.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnnouncementUtil {

	private static Logger logger = Logger.getLogger(AnnouncementUtil.class
			.getName());
	private static AnnouncementUtil announceutil = null;

	/**
	 * Creates the shared instance on the first call and hands back that same object on later
	 * calls.
	 */
	public static AnnouncementUtil getInstance() {
		if (announceutil == null) {
			announceutil = new AnnouncementUtil();
		}
		return announceutil;

	}

	/**
	 * Mutates and returns the caller's own list, keeping only ids that pass the query and date
	 * checks, and accepts at most count ids. Any exception is logged and gives null, not an empty
	 * list.
	 */
	public ArrayList getViewableAnnounceIdsForRequester(
			ArrayList<Long> announceIds, int count, Long userId) {
		try {

			// Removes duplicates in place while keeping first-seen order, for example [5, 3, 5]
			// becomes [5, 3], because the list is later filtered and returned.
			LinkedHashSet<Long> announceSet = new LinkedHashSet<Long>(
					announceIds);
			announceIds.removeAll(announceIds);
			announceIds.addAll(announceSet);
			logger.log(Level.INFO, "Getting viewableAnnounceIds from {0}",
					announceIds);
			SelectQuery squery1 = new SelectQueryImpl(
					Table.getTable("Announcement"));

			Criteria c1 = new Criteria(new Column("Announcement", "ANNOUNCEID"),
					announceIds.toArray(), QueryConstants.IN);

			squery1.addSelectColumn(Column.getColumn("Announcement",
					"ANNOUNCEID"));

			squery1.addSelectColumn(Column.getColumn("Announcement",
					"DATE_FROM"));
			squery1.addSelectColumn(Column.getColumn("Announcement", "DATE_TO"));
			squery1.addSelectColumn(Column
					.getColumn("Announcement", "ISPUBLIC"));
			squery1.addSelectColumn(Column.getColumn("Announcement",
					"HAS_USER_GROUP"));

			Criteria c2 = new Criteria(new Column("Announcement", "ISPUBLIC"),
					true, QueryConstants.EQUAL);
			Criteria c3 = new Criteria(new Column("Announcement",
					"HAS_USER_GROUP"), false, QueryConstants.EQUAL);

			// With no groups for the user, only announcements without a group restriction can
			// pass. Otherwise, rows mapped to one of the user's groups are also allowed.
			ArrayList<Long> validUserGroups = UserGroupUtil.getInstance()
					.getUserGroupsForUser(userId);
			Object[] validUG = validUserGroups.toArray();

			if (validUG.length != 0) {

				Criteria c4 = new Criteria(new Column("Announcement",
						"ANNOUNCEID"), new Column("AnnouncementUGMapping",
						"ANNOUNCEID"), QueryConstants.EQUAL);
				
				// A left join keeps announcements that have no mapping rows, so the HAS_USER_GROUP
				// = false branch can still match them.
				squery1.addJoin(new Join("Announcement", "AnnouncementUGMapping",
						c4, Join.LEFT_JOIN));
				
				squery1.addSelectColumn(Column.getColumn(
						"AnnouncementUGMapping", "MAPPINGID"));
				squery1.addSelectColumn(Column.getColumn(
						"AnnouncementUGMapping", "ANNOUNCEID"));
				squery1.addSelectColumn(Column.getColumn(
						"AnnouncementUGMapping", "USERGROUPID"));

				Criteria c5 = new Criteria(new Column(
						"AnnouncementUGMapping", "USERGROUPID"), validUG,
						QueryConstants.IN);
				
				// The filter is: id in the list, and public, and either not group-restricted or
				// mapped to one of the user's groups.
				squery1.setCriteria(c1.and(c2.and((c3.or(c5)))));

			} else {
				squery1.setCriteria(c1.and(c2.and((c3))));
			}

			ArrayList validList = new ArrayList();

			DataObject d1 = DataAccessUtil.getInstance().get(squery1);

			long currTime = System.currentTimeMillis();
			Date today = new Date(currTime);
			int returncount = 0;

			if (d1.containsTable("Announcement")) {
				// The loop stops once count ids are accepted, so a count of 0 accepts nothing.
				// Which ids reach the limit depends on the order of the returned rows, not on the
				// input order.
				for (Iterator it = d1.getRows("Announcement"); it.hasNext()
						&& returncount < count;) {
					Row r = (Row) it.next();

					Long from = ((Long) r.get("DATE_FROM"));
					Long to = ((Long) r.get("DATE_TO"));
					// A result of zero or less means the start time is at or before now.
					int greater_than_from = new Date(from).compareTo(today);

					// The -1 default is never used for the decision when to is non-positive,
					// because the check below tests to <= 0 first.
					int lesser_than_to = -1;
					if (to > 0l) {
						lesser_than_to = new Date(to).compareTo(today);
					}

					// a non-positive end date means the announcement never expires
					if (greater_than_from <= 0
							&& (to <= 0l || lesser_than_to >= 0)) {
						// Example: from = 1000, to = 0, now = 2000 gives greater_than_from < 0 and
						// to <= 0, so the id is accepted.
						validList.add(r.get("ANNOUNCEID"));
						returncount++;
					}

				}
			}

			// Filters the deduplicated input list rather than returning validList, so the caller's
			// order is kept. For example, input [5, 3] with valid [3, 5] returns [5, 3].
			announceIds.retainAll(validList);

			return announceIds;
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Exception occured while getting Viewable Announcement Ids:{0}",e.getMessage());
			return null;
		}
	}

	/**
	 * Returns an object keyed "key" plus the id of each id that has a row, e.g. id 42 gives "key42". Trimmed mode sends a
	 * shortened, tag-free message without dates. Full mode adds formatted from and to dates.
	 * Returns null if no rows match or on any error.
	 */
	public JSONObject getAnnouncementDetails(ArrayList announceIds,boolean trimmed) {
		logger.log(Level.INFO, "Getting announcement details..");

		try {
			JSONObject returnobj = new JSONObject();
			SelectQuery squery = new SelectQueryImpl(
					Table.getTable("Announcement"));
			squery.addSelectColumn(Column.getColumn("Announcement",
					"ANNOUNCEID"));
			squery.addSelectColumn(Column.getColumn("Announcement", "TITLE"));
			squery.addSelectColumn(Column.getColumn("Announcement", "MESSAGE"));
			if(!trimmed){
				squery.addSelectColumn(Column.getColumn("Announcement", "DATE_FROM"));
				squery.addSelectColumn(Column.getColumn("Announcement", "DATE_TO"));
			}
			
			Criteria c = new Criteria(new Column("Announcement", "ANNOUNCEID"),
					announceIds.toArray(), QueryConstants.IN);

			squery.setCriteria(c);
			DataObject annDob = DataAccessUtil.getInstance().get(squery);
			// When no row matches any id, the result is null, not an empty object.
			if (!annDob.containsTable("Announcement")) {
				return null;
			}

			for (int i = 0; i < announceIds.size(); i++) {
				Row announcementDetailsRow = annDob.getRow("Announcement",
						new Criteria(
								Column.getColumn("Announcement", "ANNOUNCEID"),
								announceIds.get(i), QueryConstants.EQUAL));
				// Ids with no matching row are skipped, so the result can hold fewer entries than
				// the ids given.
				if (announcementDetailsRow == null) {
					continue;
				}
				JSONObject obj = new JSONObject();

				Long current_id = ((Long) announcementDetailsRow
						.get("ANNOUNCEID"));
				obj.put("id", current_id);
				obj.put("title", (String) announcementDetailsRow.get("TITLE"));
				if(trimmed){
				String trimmsg = StringUtil.getInstance()
						.getUnHTMLTrimmedString(
								(String) announcementDetailsRow.get("MESSAGE"), 200);
				
				// Applies a second cap on the trimmed text. A longer result is cut to 200
				// characters plus "...", which makes 203 in all.
				if (trimmsg.length() > 200) {
					trimmsg = trimmsg.substring(0, 200) + "...";

				}
				
				obj.put("description", trimmsg);
				}else{
					obj.put("description", (String) announcementDetailsRow.get("MESSAGE"));
					Long from = (Long) announcementDetailsRow.get("DATE_FROM");
					// The date is formatted for the current user taken from HdServiceDeskUtil,
					// with "N/A" passed as the fallback text.
					String formattedfrom = SDUtil.getInstance().getDateAsString(HdServiceDeskUtil.getInstance().getUserId(), from, "N/A");
					obj.put("from", formattedfrom);
					
					Long to = (Long) announcementDetailsRow.get("DATE_TO");
					String formattedto = SDUtil.getInstance().getDateAsString(HdServiceDeskUtil.getInstance().getUserId(), to, "N/A");
					obj.put("to", formattedto);
				}
				returnobj.put("key" + current_id.toString(), obj);
			}

			logger.log(Level.FINE, "JSON ANNOUNCEMENT OBJECT:{0}", returnobj);
			return returnobj;

		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Error occured while getting annpuncement details as json: {0}",
					e);
		}
		return null;
	}
	
	/**
	 * Builds one message covering every Announcement row and logs it once. An operation of "add",
	 * "edit", "delete" or "bulkDelete" sets the action id to 1, 2, 3 or 3; any other value leaves
	 * it null.
	 */
	public void addSystemLogMsg(DataObject annDO, String operation) throws Exception {
		StringBuffer sysLogMsg = new StringBuffer();
		String showRequester = null;
		Integer actionId = null;
		if (annDO != null && annDO.containsTable("Announcement")) {
			Iterator annItr = annDO.getRows("Announcement");
			// The bulk-delete header is added only when there is at least one row to list.
			if (operation.equals("bulkDelete") && annItr.hasNext()) {
				sysLogMsg.append("Announcements Deleted successfully" + "\n" + "\n");
				actionId = 3;
			}
			while (annItr.hasNext()) {
				Row annRow = (Row) annItr.next();
				Long announceid = (Long) annRow.get("ANNOUNCEID");
				String title = (String) annRow.get("TITLE");
				Long dateFrom = (Long) annRow.get("DATE_FROM");
				Long dateTo = (Long) annRow.get("DATE_TO");
				Boolean show_to_requester = (Boolean) annRow.get("ISPUBLIC");

				String date_from = ServiceDeskUtil.getDateAsString(dateFrom, "N/A");
				String date_to = ServiceDeskUtil.getDateAsString(dateTo, "N/A");
				if (operation.equals("add")) {
					sysLogMsg.append("New Announcement '" + title + "' added successfully " + "\n");
					actionId = 1;
				} else if (operation.equals("edit")) {
					sysLogMsg.append("Announcement '" + title + "' updated successfully " + "\n");
					actionId = 2;
				} else if (operation.equals("delete")) {
					sysLogMsg.append("Announcement '" + title + "' deleted successfully " + "\n");
					actionId = 3;
				}
				showRequester = show_to_requester ? "Yes" : "No";
				sysLogMsg.append("Announcement Id: " + announceid + "\n" + "Title: " + title + "\n");
				sysLogMsg.append("From: " + date_from + "\n" + "To: " + date_to + "\n" + "Show to Requester: " + showRequester);
				// In bulk delete, a blank line separates one announcement's block from the next.
				if (operation.equals("bulkDelete")) {
					sysLogMsg.append("\n" + "\n");
				}
			}
			// Reached only when annDO has the Announcement table; otherwise nothing is logged.
			ServiceDeskUtil.getInstance().populateSystemLog("Home", "Announcements", sysLogMsg.toString(), null, (Integer) 2, actionId);
		}
	}	

	/**
	 * Mails the announcement (its title, its message) to each address given; an address the
	 * mail cannot go to is logged and the others still get it.
	 */
	public void mailUser(JSONArray emailIds, JSONObject announcement) {
		if (emailIds == null) {
			return;
		}
		String title = announcement.optString("title");
		// The body is read from the "content" key, not the "description" key that
		// getAnnouncementDetails produces.
		String message = announcement.optString("content");
		for (int i = 0; i < emailIds.length(); i++) {
			Object address = emailIds.get(i);
			// Entries may be plain values or objects carrying an "email_id" field.
			String toAddress = address instanceof JSONObject ? ((JSONObject) address).optString("email_id") : String.valueOf(address);
			try {
				NotificationFactory.getInstance().sendMailNotification(toAddress, title, message, null, "text/html");
			} catch (Exception e) {
				// The failure is logged with the announcement's id, and the loop moves on to the
				// next address.
				logger.log(Level.WARNING, "Announcement " + announcement.optString("id") + " not mailed to " + toAddress, e);
			}
		}
	}
}
