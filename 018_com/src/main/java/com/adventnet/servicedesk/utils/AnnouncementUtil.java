/*
 * Filters announcements for display and builds their details. getViewableAnnounceIdsForRequester
 * cuts a caller's list of announcement ids down to those the given user may see right now. An
 * announcement qualifies when it is public, is either open to everyone or mapped to one of the
 * user's groups, and is inside its date window. getAnnouncementDetails loads the title, the
 * message and, optionally, formatted dates for a list of ids into a JSON object. Both methods read
 * through DataAccessUtil, and both log and return null on any exception. Callers reach the class
 * through one shared instance that is created lazily.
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
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AnnouncementUtil {

    private static Logger logger = Logger.getLogger(AnnouncementUtil.class.getName());
    private static AnnouncementUtil announceutil = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AnnouncementUtil getInstance() {
        if (announceutil == null) {
            announceutil = new AnnouncementUtil();
        }
        return announceutil;
    }

    /**
     * Changes the given list in place and returns that same list object. Duplicates are removed
     * first, then only viewable ids are kept, in the caller's first-seen order. At most count ids
     * are kept, taken from the first qualifying rows in the order the query returns them. A count
     * of zero or less gives an empty list, and any exception gives null.
     */
    public ArrayList getViewableAnnounceIdsForRequester(ArrayList<Long> announceIds, final int count, Long userId) {
        try {
            // removing duplicates
            LinkedHashSet<Long> announceSet = new LinkedHashSet<Long>(announceIds);
            // The LinkedHashSet keeps only the first occurrence of each id, in order, so clearing
            // and refilling the list drops later repeats; for example, [5, 3, 5] becomes [5, 3].
            announceIds.removeAll(announceIds);
            announceIds.addAll(announceSet);

            logger.log(Level.INFO, "Getting viewableAnnounceIds from {0}", announceIds);

            SelectQuery squery1 = new SelectQueryImpl(Table.getTable("Announcement"));
            Criteria c1 = new Criteria(new Column("Announcement", "ANNOUNCEID"), announceIds.toArray(), QueryConstants.IN);
            squery1.addSelectColumn(Column.getColumn("Announcement", "ANNOUNCEID"));
            squery1.addSelectColumn(Column.getColumn("Announcement", "DATE_FROM"));
            squery1.addSelectColumn(Column.getColumn("Announcement", "DATE_TO"));
            squery1.addSelectColumn(Column.getColumn("Announcement", "ISPUBLIC"));
            squery1.addSelectColumn(Column.getColumn("Announcement", "HAS_USER_GROUP"));

            Criteria c2 = new Criteria(new Column("Announcement", "ISPUBLIC"), true, QueryConstants.EQUAL);
            Criteria c3 = new Criteria(new Column("Announcement", "HAS_USER_GROUP"), false, QueryConstants.EQUAL);

            // These are the user's group ids. When there are none, the join is skipped and only
            // announcements with no group restriction can qualify.
            ArrayList<Long> validUserGroups = UserGroupUtil.getInstance().getUserGroupsForUser(userId);
            Object[] validUG = validUserGroups.toArray();
            if (validUG.length != 0) {
                // A left join keeps announcements that have no mapping rows, so the HAS_USER_GROUP
                // false branch can still match them next to those mapped to the user's groups.
                Criteria c4 = new Criteria(new Column("Announcement", "ANNOUNCEID"), new Column("AnnouncementUGMapping", "ANNOUNCEID"), QueryConstants.EQUAL);
                squery1.addJoin(new Join("Announcement", "AnnouncementUGMapping", c4, Join.LEFT_JOIN));

                squery1.addSelectColumn(Column.getColumn("AnnouncementUGMapping", "MAPPINGID"));
                squery1.addSelectColumn(Column.getColumn("AnnouncementUGMapping", "ANNOUNCEID"));
                squery1.addSelectColumn(Column.getColumn("AnnouncementUGMapping", "USERGROUPID"));

                Criteria c5 = new Criteria(new Column("AnnouncementUGMapping", "USERGROUPID"), validUG, QueryConstants.IN);
                // The criteria read as: id is in the list AND public AND (no group restriction OR
                // mapped to one of the user's groups).
                squery1.setCriteria(c1.and(c2.and(c3.or(c5))));

            } else {
                squery1.setCriteria(c1.and(c2.and(c3)));
            }

            ArrayList validList = new ArrayList();
            DataObject d1 = DataAccessUtil.getInstance().get(squery1);

            long currTime = System.currentTimeMillis();
            final Date today = new Date(currTime);
            int returncount = 0;
            if (d1.containsTable("Announcement")) {
                Iterator it = d1.getRows("Announcement");
                // Rows that fail the date test do not count toward the limit, and the loop stops
                // once count ids have been accepted.
                while (it.hasNext() && (returncount < count)) {

                    Row r = (Row) it.next();
                    Long from = (Long) r.get("DATE_FROM");
                    Long to = (Long) r.get("DATE_TO");

                    // Dates are epoch milliseconds, and a result of zero or less means the start
                    // time is now or already past.
                    int greater_than_from = new Date(from).compareTo(today);
                    // This starts negative so that an announcement with no end date (DATE_TO of
                    // zero or less) is never treated as expired.
                    int lesser_than_to = -1;
                    if (to > 0L) {
                        lesser_than_to = new Date(to).compareTo(today);
                    }

                    // An announcement is visible once it has started and has not ended. With now
                    // at 1000 and from at 900, a to of 1500 passes, a to of 950 fails as expired,
                    // and a to of 0 passes as open-ended.
                    if (greater_than_from <= 0 && !(to > 0L && lesser_than_to < 0)) {
                        validList.add(r.get("ANNOUNCEID"));
                        returncount++;
                    }
                }
            }

            // Filtering the deduplicated input, rather than returning validList, keeps the
            // caller's order instead of the database row order.
            announceIds.retainAll(validList);
            return announceIds;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while getting Viewable Announcement Ids:{0}", e.getMessage());
            return null;
        }
    }

    /**
     * Returns one entry per id that has a row, keyed "key" plus the id, or null when no announcement row is found
     * or a query fails.
     */
    public JSONObject getAnnouncementDetails(ArrayList announceIds, boolean trimmed) {
        logger.log(Level.INFO, "Getting announcement details..");
        try {
            JSONObject returnobj = new JSONObject();
            SelectQuery squery = new SelectQueryImpl(Table.getTable("Announcement"));
            squery.addSelectColumn(Column.getColumn("Announcement", "ANNOUNCEID"));
            squery.addSelectColumn(Column.getColumn("Announcement", "TITLE"));
            squery.addSelectColumn(Column.getColumn("Announcement", "MESSAGE"));
            if (!trimmed) {
                squery.addSelectColumn(Column.getColumn("Announcement", "DATE_FROM"));
                squery.addSelectColumn(Column.getColumn("Announcement", "DATE_TO"));
            }
            // Trimmed mode leaves out the date columns, since it returns only the title and a
            // short message.
            Criteria c = new Criteria(new Column("Announcement", "ANNOUNCEID"), announceIds.toArray(), QueryConstants.IN);
            squery.setCriteria(c);
            DataObject annDob = DataAccessUtil.getInstance().get(squery);
            if (!annDob.containsTable("Announcement")) {
                return null;
            }

            // Each requested id is looked up in the fetched rows. Ids with no row are skipped, and
            // a repeated id just writes the same key again.
            for (int i = 0; i < announceIds.size(); i++) {
                Row r = annDob.getRow("Announcement", new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), announceIds.get(i), QueryConstants.EQUAL));
                if (r == null) {
                    continue;
                }
                JSONObject obj = new JSONObject();
                Long current_id = (Long) r.get("ANNOUNCEID");
                obj.put("id", current_id);
                obj.put("title", r.get("TITLE"));
                if (trimmed) {
                    // The helper strips HTML from the message and trims it to 200. If the result
                    // is still longer, it is cut to 200 characters plus "...", so 250 characters
                    // become 203.
                    String trimmsg = com.adventnet.servicedesk.common.StringUtil.getInstance().getUnHTMLTrimmedString((String) r.get("MESSAGE"), 200);
                    if(trimmsg.length()>200){
                        trimmsg = trimmsg.substring(0, 200) + "...";
                    }
                    obj.put("description", trimmsg);
                } else {
                    obj.put("description", r.get("MESSAGE"));
                    Long from = (Long) r.get("DATE_FROM");
                    // The epoch value is formatted for the current user, with "N/A" as the
                    // fallback text.
                    String formattedfrom = SDUtil.getDateAsString(HdServiceDeskUtil.getInstance().getUserId(), from, "N/A");
                    obj.put("from", formattedfrom);

                    Long to = (Long) r.get("DATE_TO");
                    String formattedto = SDUtil.getDateAsString(HdServiceDeskUtil.getInstance().getUserId(), to, "N/A");
                    obj.put("to", formattedto);
                }

                // Keys are "key" followed by the id; for example, id 42 gives "key42".
                returnobj.put("key" + current_id.toString(), obj);
            }
            logger.log(Level.FINE, "JSON ANNOUNCEMENT OBJECT:{0}", returnobj);
            return returnobj;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occured while getting annpuncement details as json: {0}", e);
        }
        return null;
    }
}
