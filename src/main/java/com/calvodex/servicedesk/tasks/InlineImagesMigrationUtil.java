/*
 * Moves inline images referenced by service desk requests into permanent per-request folders and
 * rewrites the stored text so it points at the new copies. migrate handles active requests and
 * then archived ones, one request per pass from the highest WORKORDERID downward. Each request's
 * description, resolution, notes, notifications, conversations and history diffs go through
 * migrateEntity, which reads DB text and, where present, an attachment or archive HTML file.
 * migrateEntity then copies images through migrateImageURLs, writes the rewritten content back and
 * records the outcome in history tables. Progress is kept per kind in the InlineImageMigration
 * global config, so a run stopped by the five-hour limit resumes at the next request. URL maps
 * from earlier parts of a request are handed to later parts, so each repeated reference is
 * rewritten the same way.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.client.util.web.JSUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class InlineImagesMigrationUtil {

    private Logger logger = Logger.getLogger(InlineImagesMigrationUtil.class.getName());
    /**
     * Web root that inline image src values are resolved against in migrateImageURLs. It is
     * computed once, when the class loads, from the service desk root directory followed by
     * webapps and ROOT.
     */
    private static final String SYS_ROOT_DIR = SDDataManager.getInstance().getRootDir() + "webapps" + File.separator + "ROOT" + File.separator;
    /**
     * Single shared instance handed out by getInstance; the cached authDO lives on it, so the
     * cache lasts as long as the instance.
     */
    private static InlineImagesMigrationUtil inlineImagesMigrationUtil = null;
    /**
     * Page size for the notification and conversation lookups. Each page query asks for this many
     * rows, and the caller advances its start index by the same amount, giving starts of 1, 6, 11
     * and so on.
     */
    private static int range = 5;
    /**
     * Lazily loaded copy of the whole AttachmentAuthConfig table, filled on the first
     * getSecretPassword call and reused for every later password lookup.
     */
    DataObject authDO;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static InlineImagesMigrationUtil getInstance() throws Exception {
        if (inlineImagesMigrationUtil == null) {
            inlineImagesMigrationUtil = new InlineImagesMigrationUtil();
        }

        return inlineImagesMigrationUtil;
    }

    /**
     * Runs one scheduled pass. Both phases share startTime, so the archive phase only gets
     * whatever is left of the five-hour budget; if the active phase used it all, migrateArchive
     * returns at once.
     */
    public void migrate(Long startTime) {
        addSystemLog("Inline Image Migration Schedule started","Info");

        /* First migrate images in active requests */
        migrateActive(startTime);

        /* Then migrate images in archived requests */
        migrateArchive(startTime);
        addSystemLog("Inline Image Migration Schedule Ended","Info");
    }

    /**
     * Processes active requests one at a time until none are left below the saved index or the
     * schedule times out. Each request's parts are migrated in a fixed order: description,
     * resolution, notes, notifications, conversations. URLs migrated earlier are collected in
     * entityURLMap and handed to notifications and conversations, so their copies of the same
     * images are rewritten too.
     */
    private void migrateActive(Long startTime) {

        try {
            // Checked before any DB work, so a run that is already past its time budget makes no
            // queries at all.
            if (isScheduleTimedOut(startTime)) {

                return;
            }
            // The index must be read before the status. If no index is stored yet, reading it
            // initialises it, and when there are no requests that step also marks the phase
            // complete, which the status read on the next line then sees.
            Long lastIndex = getLastWorkOrderIndex("Active");
            Boolean isMigrationComplete = getMigrationStatus("Active");

            do {

                /*
				 * If migration is complete stop executing
                 */
                if (isMigrationComplete) {
                    return;
                }

                // Rebuilt on every pass because the criteria and range set below depend on the
                // current lastIndex.
                SelectQuery query = getSelectQuery();

                // Together with the descending sort and the less-than criteria, this fetches
                // exactly the highest WORKORDERID below lastIndex. For example, with lastIndex 121
                // the pass gets request 120, and the next pass then asks for IDs below 120.
                query.setRange(new Range(0, 1));

                Criteria descCriteria_att = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), lastIndex, QueryConstants.LESS_THAN);
                query.setCriteria(descCriteria_att);

                // Fresh maps per request, so URLs migrated for one request are never applied to
                // another.
                Map descURLMap = new HashMap();
                Map resURLMap = new HashMap();
                Map notesURLMap = new HashMap();
                Map notifyURLMap = new HashMap();
                Map convURLMap = new HashMap();
                Map entityURLMap = new HashMap();
                Long woID = null;

                String descPath = null;

                try {
                    // The query left-joins the description and resolution tables, so a request
                    // lacking either still comes back with only its WorkOrder row.
                    DataObject DObj = DataAccessUtil.getInstance().get(query);

                    if (!DObj.isEmpty()) {

                        if (DObj.containsTable("WorkOrder")) {

                            Row wo_row = DObj.getFirstRow("WorkOrder");
                            woID = (Long) wo_row.getLong("WORKORDERID");
                            logger.log(Level.INFO, "==============================Migrating Active Request ID : {0}==============================", woID);
                        }

                        if (DObj.containsTable("WorkOrderToDescription")) {

                            Row desc_row = DObj.getFirstRow("WorkOrderToDescription");
                            // The description row carries WORKORDERID, which getPermanentFilePath
                            // needs. The same folder is reused below as the target for note
                            // history images.
                            descPath = getPermanentFilePath("FULLDESCRIPTION", desc_row);
                            logger.log(Level.INFO, "Migrating Active Request Description ID : {0}", woID);
                            Long attachmentID = (Long) desc_row.get("ATTACHMENTID");
                            // The description text lives in an attachment file (ATTACHMENTID) and
                            // in the DB. History is handled from files, so FULLDESCRIPTION history
                            // diffs are migrated too.
                            descURLMap = migrateEntity("FULLDESCRIPTION", woID, descPath, attachmentID, null, false, true, null, null);

                            if (!descURLMap.isEmpty()) {
                                entityURLMap.putAll(descURLMap);
                            }
                        }
                        if (DObj.containsTable("RequestResolution")) {

                            Row res_Row = DObj.getFirstRow("RequestResolution");
                            String permPath = getPermanentFilePath("RESOLUTION", res_Row);
                            Long attachmentID = (Long) res_Row.get("ATTACHMENTID");
                            logger.log(Level.INFO, "Migrating Active Request Resolution for ID : {0}", woID);
                            // Resolution history is also migrated from files, which
                            // getHistoryFilePath supports through its RESOLUTION case.
                            resURLMap = migrateEntity("RESOLUTION", woID, permPath, attachmentID, null, false, true, null, null);

                            if (!resURLMap.isEmpty()) {
                                entityURLMap.putAll(resURLMap);
                            }
                        }

                        // Only note IDs and the request ID are read here; the note text itself is
                        // fetched per note by getEntity inside migrateEntity.
                        DataObject notesDO = getNotesDO(woID);

                        if (notesDO.containsTable("WorkOrderNotes")) {

                            Iterator notes_rows = notesDO.getRows("WorkOrderNotes");

                            while (notes_rows.hasNext()) {

                                Row row = (Row) notes_rows.next();
                                String permPath = getPermanentFilePath("NOTE", row);
                                Long noteID = (Long) row.getLong("NOTESID");
                                logger.log(Level.INFO, "Migrating Active Notes for Request ID : {0} Note ID: {1}", new Object[]{woID, noteID});
                                // No URL map is passed in, so each note is migrated on its own.
                                // The notes' collected URLs are applied to the request's note
                                // history afterwards.
                                Map temp_Map = migrateEntity("NOTE", noteID, permPath, null, null, false, false, null, null);

                                if (!temp_Map.isEmpty()) {
                                    notesURLMap.putAll(temp_Map);
                                }
                            }

                            if (!notesURLMap.isEmpty()) {
                                entityURLMap.putAll(notesURLMap);
                            }
                            // Note history diffs are rewritten in the DB rather than in files
                            // (isFile false). Their images are copied into the description folder,
                            // and the map returned is merged so later notifications and
                            // conversations also see these URLs.
                            entityURLMap.putAll(updateHistory("NOTE", woID, notesURLMap, descPath, false));

                        }

                        // A synthetic row carrying only WORKORDERID is enough, since the
                        // NOTIFICATION path depends on nothing else. As a result every
                        // notification of a request shares the request's image folder.
                        Row temp_NotifyRow = new Row("Notify_WorkOrder");
                        temp_NotifyRow.set("WORKORDERID", woID);
                        String notifypermPath = getPermanentFilePath("NOTIFICATION", temp_NotifyRow);
                        int notifyIndex = 1;

                        // Notifications are read in pages of range rows. The loop stops when a
                        // page comes back without any NotificationToDesc rows.
                        DataObject notifyDO = getNotificationRows(woID, notifyIndex);

                        while (notifyDO.containsTable("NotificationToDesc")) {
                            Iterator notificationIterator = notifyDO.getRows("NotificationToDesc");

                            while (notificationIterator.hasNext()) {

                                Row row = (Row) notificationIterator.next();
                                Long notificationID = (Long) row.getLong("NOTIFICATIONID");
                                logger.log(Level.INFO, "Migrating Active Notification for Request ID : {0} Notification  ID : {1}", new Object[]{woID, notificationID});
                                // The notification text is passed in from the row, so getEntity is
                                // skipped. Passing entityURLMap lets migrateEntity rewrite images
                                // that were already moved for the description, resolution or
                                // notes; migrateEntity also adds this notification's new URLs to
                                // that same map.
                                Map temp_Map = migrateEntity("NOTIFICATION", notificationID, notifypermPath, (Long) row.getLong("ATTACHMENTID"), entityURLMap, false, false, null, (String) row.getString("DESCRIPTION"));

                                if (!temp_Map.isEmpty()) {
                                    notifyURLMap.putAll(temp_Map);
                                }
                            }
                            // Advances by one page, for example from 1 to 6, before the next
                            // fetch.
                            notifyIndex = notifyIndex + range;
                            notifyDO = getNotificationRows(woID, notifyIndex);
                        }
                        if (!notifyURLMap.isEmpty()) {
                            entityURLMap.putAll(notifyURLMap);
                        }

                        int convIndex = 1;

                        DataObject convDO = getConversationRows(woID, convIndex);

                        // Same paging as for notifications. Conversations get their own folder
                        // keyed by CONVERSATIONID rather than the request's folder.
                        while (convDO.containsTable("ConversationDescription")) {
                            Iterator convIterator = convDO.getRows("ConversationDescription");

                            while (convIterator.hasNext()) {

                                Row row = (Row) convIterator.next();
                                Long conversationID = (Long) row.getLong("CONVERSATIONID");
                                String permPath = getPermanentFilePath("CONVERSATION", row);
                                logger.log(Level.INFO, "Migrating Active Conversation for Request ID : {0} Conversation  ID: {1}", new Object[]{woID, conversationID});
                                // entityURLMap at this point also holds the URLs added during the
                                // notification loop, so images shared with notifications map to
                                // the same new location.
                                Map temp_Map = migrateEntity("CONVERSATION", conversationID, permPath, (Long) row.getLong("ATTACHMENTID"), entityURLMap, false, false, null, (String) row.getString("DESCRIPTION"));

                                if (!temp_Map.isEmpty()) {
                                    convURLMap.putAll(temp_Map);
                                }
                            }
                            convIndex = convIndex + range;
                            convDO = getConversationRows(woID, convIndex);
                        }
        				/* Once the WorkOrder is migrated, record its ID in the Global config table
                         * as the last index, so the next iteration continues from there
                         */
                        lastIndex = woID;
                        updateLastWorkOrderIndex("Active", woID);

                    } else {
                        /*
						 * If the table is empty that means all WorkOrders are migrated So set the migration status as true and exit from loop
                         */
                        isMigrationComplete = true;
                        // Recorded in global config so later scheduled runs skip the active phase
                        // entirely. lastIndex is reset as well, though the next loop check returns
                        // before it is used.
                        setMigrationStatus("Active", "true");
                        lastIndex = 0L;
                    }

                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception While Migrating Active Request ID :" + woID, ex);
                    // A failed request whose ID was read still advances the saved index to its ID.
                    // The next pass then moves on instead of fetching the same request again. Its
                    // per-entity failures are already recorded in InlineImageMigrationHistory.
                    if (woID != null) {
                        lastIndex = woID;
                        updateLastWorkOrderIndex("Active", woID);
                    }

                }

            } while (!isScheduleTimedOut(startTime));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception While Migrating Active Requests", ex);

        }

    }

    /**
     * Same one-request-per-pass walk as migrateActive, but over the archive tables. Descriptions,
     * resolutions, notifications and conversations of archived requests are also stored as HTML
     * files under the archive root; those files are passed to migrateEntity alongside any DB text.
     */
    private void migrateArchive(Long startTime) {

        try {

            if (isScheduleTimedOut(startTime)) {

                return;
            }

            Long lastIndex = getLastWorkOrderIndex("Archive");
            Boolean isMigrationComplete = getMigrationStatus("Archive");

            do {
			/*
			 * If migration is complete stop executing
             */
                if (isMigrationComplete) {
                    return;
                }

                SelectQuery query = getArchiveSelectQuery();

                query.setRange(new Range(0, 1));

                Criteria descCriteria_att = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), lastIndex, QueryConstants.LESS_THAN);

                query.setCriteria(descCriteria_att);

                Map descURLMap = new HashMap();
                Map resURLMap = new HashMap();
                Map notesURLMap = new HashMap();
                Map notifyURLMap = new HashMap();
                Map convURLMap = new HashMap();
                Map entityURLMap = new HashMap();

                Long woID = null;

                String descImgPath = null;

                // Base for the archived HTML files, for example root +
                // archive/arcDescription/<folder>/42.html for request 42. Here <folder> comes from
                // SDArchiveUtil.getDescFolder.
                String rootDir = SDDataManager.getInstance().getRootDir() + "archive";
                try {
                    DataObject DObj = DataAccessUtil.getInstance().get(query);

                    if (!DObj.isEmpty()) {

                        if (DObj.containsTable("Arc_WorkOrder")) {
                            Row desc_row = DObj.getFirstRow("Arc_WorkOrder");
                            // The folder is derived from the Arc_WorkOrder row, and later passes
                            // this to updateHistory as the target for archived note history
                            // images.
                            descImgPath = getPermanentFilePath("ARC_FULLDESCRIPTION", desc_row);
                            woID = (Long) desc_row.getLong("WORKORDERID");
                            logger.log(Level.INFO, "==============================Migrating Archive Request ID : {0}==============================", woID);
                            Path filePath = Paths.get(rootDir + File.separator + "arcDescription" + File.separator + SDArchiveUtil.getInstance().getDescFolder(woID) + File.separator + woID.toString() + ".html");

                            // DB text comes straight from the joined DESCRIPTION column, and the
                            // archive HTML file is read too. Image discovery prefers the file
                            // content when it could be read, and both copies are rewritten.
                            descURLMap = migrateEntity("ARC_FULLDESCRIPTION", woID, descImgPath, null, null, false, true, filePath, (String) desc_row.getString("DESCRIPTION"));

                            if (!descURLMap.isEmpty()) {
                                entityURLMap.putAll(descURLMap);
                            }
                        }

                        if (DObj.containsTable("Arc_RequestResolution")) {
                            Row res_Row = DObj.getFirstRow("Arc_RequestResolution");

                            String permPath = getPermanentFilePath("ARC_RESOLUTION", res_Row);
                            logger.log(Level.INFO, "Migrating Archive Request  Resolution for ID : {0}", woID);

                            Path filePath = Paths.get(rootDir + File.separator + "arcResolution" + File.separator + SDArchiveUtil.getInstance().getDescFolder(woID) + File.separator + woID.toString() + ".html");
                            // Archived resolutions do not migrate history (both history flags
                            // false), unlike the active resolution.
                            resURLMap = migrateEntity("ARC_RESOLUTION", woID, permPath, null, null, false, false, filePath, (String) res_Row.getString("RESOLUTION"));

                            if (!resURLMap.isEmpty()) {
                                entityURLMap.putAll(resURLMap);
                            }
                        }

                        // Note text for ARC_NOTE is looked up later in getEntity, first in Notes
                        // and then in Arc_WorkOrder_Notes.
                        DataObject notesDAO = getARCNotesDO(woID);

                        if (notesDAO.containsTable("Arc_WorkOrder_Notes")) {
                            Iterator notes_rows = notesDAO.getRows("Arc_WorkOrder_Notes");

                            while (notes_rows.hasNext()) {

                                Row row = (Row) notes_rows.next();
                                String permPath = getPermanentFilePath("ARC_NOTE", row);
                                Long noteID = (Long) row.getLong("NOTESID");
                                logger.log(Level.INFO, "Migrating Archive Notes for Request ID : {0} Note ID : {1}", new Object[]{woID, noteID});

                                Map temp_Map = migrateEntity("ARC_NOTE", noteID, permPath, null, null, false, false, null, null);

                                if (!temp_Map.isEmpty()) {
                                    notesURLMap.putAll(temp_Map);
                                }
                            }

                            if (!notesURLMap.isEmpty()) {
                                entityURLMap.putAll(notesURLMap);
                            }

                            // Column name NOTE is derived from ARC_NOTE inside updateHistory, and
                            // the archived history tables are used.
                            entityURLMap.putAll(updateHistory("ARC_NOTE", woID, notesURLMap, descImgPath, false));

                        }
                        int notifyIndex = 1;
                        DataObject notifyDO = getARCNotificationRows(woID, notifyIndex);

                        // Archived notifications are paged by NOTIFICATIONID from
                        // Arc_Notify_WorkOrder, which supplies the WORKORDERID that the
                        // ARC_NOTIFICATION path needs.
                        while (notifyDO.containsTable("Arc_Notify_WorkOrder")) {

                            Iterator notificationIterator = notifyDO.getRows("Arc_Notify_WorkOrder");
                            while (notificationIterator.hasNext()) {
                                Row row = (Row) notificationIterator.next();
                                Long notificationID = (Long) row.getLong("NOTIFICATIONID");
                                String permPath = getPermanentFilePath("ARC_NOTIFICATION", row);
                                logger.log(Level.INFO, "Migrating Archive Notification for Request ID : {0} Notification  ID: {1}", new Object[]{woID, notificationID});

                                // The HTML file location uses the notification's own ID for its
                                // folder, not the request ID.
                                Path filePath = Paths.get(rootDir + File.separator + "arcNotification" + File.separator + SDArchiveUtil.getInstance().getDescFolder(notificationID) + File.separator + notificationID.toString() + ".html");

                                // No content is passed and getEntity has no case for
                                // ARC_NOTIFICATION, so only the HTML file is read and rewritten.
                                Map temp_Map = migrateEntity("ARC_NOTIFICATION", notificationID, permPath, null, entityURLMap, false, false, filePath, null);

                                if (!temp_Map.isEmpty()) {
                                    notifyURLMap.putAll(temp_Map);
                                }
                            }
                            notifyIndex = notifyIndex + range;
                            notifyDO = getARCNotificationRows(woID, notifyIndex);
                        }

                        if (!notifyURLMap.isEmpty()) {
                            entityURLMap.putAll(notifyURLMap);
                        }

                        int convIndex = 1;
                        DataObject convDO = getARCConversationRows(woID, convIndex);

                        while (convDO.containsTable("Arc_Conversation")) {
                            Iterator convIterator = convDO.getRows("Arc_Conversation");

                            while (convIterator.hasNext()) {
                                Row row = (Row) convIterator.next();
                                Long conversationID = (Long) row.getLong("CONVERSATIONID");
                                String permPath = getPermanentFilePath("ARC_CONVERSATION", row);
                                logger.log(Level.INFO, "Migrating Archive Conversation for Request ID : {0} Conversation  ID: {1}", new Object[]{woID, conversationID});

                                Path filePath = Paths.get(rootDir + File.separator + "arcConversation" + File.separator + SDArchiveUtil.getInstance().getDescFolder(conversationID) + File.separator + conversationID.toString() + ".html");

                                // As with archived notifications, only the HTML file of the
                                // conversation is read and rewritten.
                                Map temp_Map = migrateEntity("ARC_CONVERSATION", conversationID, permPath, null, entityURLMap, false, false, filePath, null);

                                if (!temp_Map.isEmpty()) {
                                    convURLMap.putAll(temp_Map);
                                }
                            }
                            convIndex = convIndex + range;
                            convDO = getARCConversationRows(woID, convIndex);
                        }

                        // Saved after the whole request is done, so a timeout between passes
                        // resumes with the next lower ID.
                        lastIndex = woID;
                        updateLastWorkOrderIndex("Archive", woID);

                    } else {
                        isMigrationComplete = true;
                        setMigrationStatus("Archive", "true");
                        lastIndex = 0L;
                    }
                } catch (Exception e) {
                    // As in the active loop, a failed request still moves the saved index to its
                    // ID so the next pass continues below it.
                    logger.log(Level.SEVERE, "Exception While Migrating Archived Request ID :" + woID, e);
                    lastIndex = woID;
                    updateLastWorkOrderIndex("Archive", woID);

                }
            } while (!isScheduleTimedOut(startTime));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception While Migrating Archived Tickets", ex);

        }
    }

    /**
     * Migrates one piece of content and returns the old-to-new URL map for images it moved, plus
     * any from history. Text comes from content when given, else getEntity. A file is read from
     * the attachment when attachmentID is set, otherwise from filePath. Any failure is recorded in
     * InlineImageMigrationHistory with the stack trace, and the partial map is returned rather
     * than thrown. A success is recorded with reason Success.
     */
    private Map migrateEntity(String entity, Long entityID, String permanentPath, Long attachmentID, Map<String, String> preURLMap, Boolean isDBHistory, Boolean isFileHistory, Path filePath, String content) throws Exception {
        Map urlMap = new HashMap();
        Map historyMap = new HashMap();

        // A caller that passes its own map gets that same map filled at the merge below, so its
        // collection of URLs grows with this entity's URLs.
        if (preURLMap == null) {
            preURLMap = new HashMap<>();
        }

        try {
            String fileContent = null;
            Long authID = null;
            String dbContent = null;

            try {
                // Notifications, conversations and archived descriptions or resolutions pass their
                // text in. Entities that getEntity has no case for get null here and rely on the
                // file alone.
                dbContent = content == null ? (getEntity(entity, entityID)) : content;

                if (attachmentID != null) {
                    Row att_row = getAttachmentDetails(attachmentID);
                    String attachmentPath = (String) att_row.getString("ATTACHMENTPATH");
                    authID = (Long) att_row.getLong("AUTHENTICATIONID");
                    // An attachment ID replaces any given filePath with the attachment's absolute
                    // path; its authentication ID is kept so protected zips can be opened and
                    // rebuilt later.
                    filePath = Paths.get(AttachmentUtil.getInstance().getAbsolutePath(attachmentPath));
                    fileContent = readAttachmentFile(filePath, authID);
                } else if (filePath != null) {
                    fileContent = readAttachmentFile(filePath, null);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to read content for Entity " + entity + " with ID :" + entityID, e);
                throw e;
            }
			/* Replace URLS which are previously migrated from inline image */
            try {
                // URLs migrated for earlier entities are substituted first, so they no longer
                // contain inline/ and are not copied again for this entity.
                fileContent = replaceImageURL(fileContent, preURLMap);
                dbContent = replaceImageURL(dbContent, preURLMap);

                // File content takes priority for finding images. The DB text is used only when no
                // file was read, and the URLs found are then applied to both copies below.
                if (fileContent != null) {
                    urlMap = migrateImageURLs(entity, entityID, fileContent, permanentPath);
                } else if (dbContent != null) {
                    urlMap = migrateImageURLs(entity, entityID, dbContent, permanentPath);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to migrate Images for Entity " + entity + " with ID :" + entityID, e);
                throw e;
            }
            try {
                // The merged map decides whether anything is written. Content is saved even when
                // this entity found no new images, as long as earlier URLs may have been
                // substituted into it.
                preURLMap.putAll(urlMap);

                // Only the new URLs in urlMap are applied here, because the earlier ones were
                // already substituted above.
                if (!preURLMap.isEmpty()) {
                    if (fileContent != null && !fileContent.isEmpty()) {
                        fileContent = replaceImageURL(fileContent, urlMap);
                        updateAttachmentFile(fileContent, filePath, attachmentID, authID);
                    }

                    if (dbContent != null && !dbContent.isEmpty()) {
                        dbContent = replaceImageURL(dbContent, urlMap);
                        updateEntity(entity, entityID, dbContent);
                    }
                }
                // History reuses this entity's permanent folder and gets the merged map, so diff
                // values quoting the same images resolve to the same new URLs. Its URLs are added
                // to the returned map for later entities.
                if (isDBHistory || isFileHistory) {
                    historyMap = updateHistory(entity, entityID, preURLMap, permanentPath, isFileHistory);
                    urlMap.putAll(historyMap);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to update content for Entity " + entity + " with ID :" + entityID, e);
                throw e;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to migrate for Entity " + entity + " with ID :" + entityID, e);
            // The failure is stored with the full stack trace so each failed entity can be found
            // and retried.
            addMigrationHistory(entity, entityID, false, getExceptionAsString(e));
            return urlMap;
        }

        addMigrationHistory(entity, entityID, true, "Success");

        return urlMap;
    }

    /**
     * Returns stored text for the active entities and for ARC_NOTE, and null for every other
     * entity name. That includes history entity names, so those rely on files alone.
     */
    private String getEntity(String entity, Long entityID) throws DataAccessException, Exception {
        String note;

        try {
            switch (entity) {
                case "FULLDESCRIPTION":
                    return getWorkOrderDescription(entityID);

                case "RESOLUTION":
                    return getWorkOrderResolution(entityID);

                case "NOTE":
                    return getWorkOrderNote(entityID);

                // An archived note may still be in the Notes table; the archive table is consulted
                // only when that yields null or empty text.
                case "ARC_NOTE":
                    note = getWorkOrderNote(entityID);
                    if (note == null || note.isEmpty()) {
                        note = getARCWorkOrderNote(entityID);
                    }
                    return note;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to fetch content for Entity " + entity + " with ID :" + entityID, e);
            throw e;
        }

        return null;
    }

    /**
     * Writes rewritten text back to the table that holds each entity. Names without a case, such
     * as ARC_NOTIFICATION, ARC_CONVERSATION and history entities, are ignored here.
     */
    private void updateEntity(String entity, Long entityID, String content) throws DataAccessException, Exception {

        try {
            switch (entity) {
                case "FULLDESCRIPTION":
                    updateDescription(content, entityID);
                    break;

                case "RESOLUTION":
                    updateResolution(content, entityID);
                    break;

                case "NOTE":
                    updateNote(content, entityID);
                    break;

                case "NOTIFICATION":
                    updateNotificationContent(content, entityID);
                    break;

                case "CONVERSATION":
                    updateConversationContent(content, entityID);
                    break;

                case "ARC_FULLDESCRIPTION":
                    updateArchiveDescription(content, entityID);
                    break;

                case "ARC_RESOLUTION":
                    updateArchiveResolution(content, entityID);
                    break;

                // Both tables are updated because getEntity may have read the note from either
                // one.
                case "ARC_NOTE":
                    updateNote(content, entityID);
                    updateARCNote(content, entityID);
                    break;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to update content in DB for Entity " + entity + " with ID :" + entityID, e);
            throw e;
        }

    }

    /**
     * Copies every inline image named in data from the web root into rootDir + permanentPath and
     * returns old URL to new URL for the images now in place. Failed URLs are not returned, so
     * they stay unchanged in the content. Both outcomes are written to InlineImageURLMigration,
     * even when an exception cuts the loop short.
     */
    private Map<String, String> migrateImageURLs(String entity, Long entityID, String data, String permanentPath) throws Exception {

        Map<String, String> successURLMap = new HashMap<>();
        Map<String, String> failedURLMap = new HashMap<>();

        try {

            if (data != null) {

                // Duplicates are kept, so an image referenced twice is processed twice; the second
                // copy simply overwrites the first.
                List<String> imgUrlsInContent = getInlineImageUrls(data);
                String rootDir = SDDataManager.getInstance().getRootDir();

                logger.log(Level.INFO, "Processing Inline Images for Entity: {0} with ID: {1}", new Object[]{entity, entityID});

                for (int i = 0; i < imgUrlsInContent.size(); i++) {

                    String url = imgUrlsInContent.get(i);
                    // Normalising collapses dot segments before the prefix check below, so a src
                    // whose .. parts climb above the web root is rejected instead of resolved.
                    Path tempPath = Paths.get(SYS_ROOT_DIR, url).normalize();

                    /* Only copy images that resolve inside the web root */
                    if (!tempPath.startsWith(Paths.get(SYS_ROOT_DIR).normalize())) {
                        failedURLMap.put(url, null);
                        logger.log(Level.INFO, "Image: {0} is outside the web root", url);
                        continue;
                    }
                    // Only the file name is kept. For example, src inline/img1.png with path
                    // /inlineimages/WorkOrder/42/ becomes the file
                    // rootDir/inlineimages/WorkOrder/42/img1.png and the URL
                    // /inlineimages/WorkOrder/42/img1.png.
                    String imageName = tempPath.getFileName().toString();
                    Path perFilePath = Paths.get(rootDir, permanentPath, imageName);
                    String newUrl = permanentPath + imageName;

                    // Stored URLs must use forward slashes, so on Windows the backslashes of the
                    // file path are converted.
                    if (!File.separator.equals("/")) {
                        newUrl = newUrl.replace(File.separator, "/");

                    }

                    // The source is checked without following symbolic links, so a link is treated
                    // as a missing file.
                    if (Files.exists(tempPath, LinkOption.NOFOLLOW_LINKS)) {
                        try {
                            if (!Files.exists(perFilePath.getParent(), LinkOption.NOFOLLOW_LINKS)) {
                                Files.createDirectories(perFilePath.getParent());
                            }
                            // An existing copy is overwritten, so rerunning after a partial pass
                            // just copies the same image again.
                            Files.copy(tempPath, perFilePath, StandardCopyOption.REPLACE_EXISTING);
                            logger.log(Level.INFO, "Image File copied from: {0} to : {1}", new Object[]{tempPath.toString(), perFilePath.toString()});

                            // The copy is counted only once the destination is seen on disk;
                            // otherwise the URL goes to the failed list with its intended new URL.
                            if (Files.exists(perFilePath, LinkOption.NOFOLLOW_LINKS)) {
                                successURLMap.put(url, newUrl);
                            } else {
                                logger.log(Level.SEVERE, "Error while trying to copy Inline Image File from {0} to{1} for Entity: {2} ID: {3}", new Object[]{url, newUrl, entity, entityID});
                                failedURLMap.put(url, newUrl);
                            }

                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception while trying to copy Inline Image File from {0} to{1} for Entity: {2} ID: {3}", new Object[]{url, newUrl, entity, entityID});
                            e.printStackTrace();
                            failedURLMap.put(url, newUrl);
                        }

                    } else if (Files.exists(perFilePath, LinkOption.NOFOLLOW_LINKS)) {
                        successURLMap.put(url, newUrl);
                        logger.log(Level.INFO, "Image: {0} already present in Permanet Path : {1}", new Object[]{url, newUrl});

                    } else {
                        // Neither copy exists; the URL is logged as failed with no target and the
                        // content keeps the old reference.
                        failedURLMap.put(url, null);
                        logger.log(Level.INFO, "Image: {0} not present in temporary or the Permanet Path : {1}", new Object[]{url, newUrl});

                    }

                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to migrating Inline Images for Entity: {0} ID: {1}", new Object[]{entity, entityID});
            e.printStackTrace();
            // The finally block still runs after this rethrow, so partial results are recorded.
            throw e;
        } finally {
			/*
			 * Record the migrated and the failed URLs of this entity in the InlineImageURLMigration table.
             */
            if (!successURLMap.isEmpty()) {
                addMigrationURLHistory(entity, entityID, successURLMap, true);
            }

            if (!failedURLMap.isEmpty()) {
                addMigrationURLHistory(entity, entityID, failedURLMap, false);
            }
        }

        // Only successful mappings are returned, and callers merge them into the maps they pass on
        // to later entities.
        return successURLMap;
    }

    /*
	 * Generate filepath based on entity name
     */
    private String getPermanentFilePath(String entity, Row row) throws Exception {

        // Returns a path relative to the root directory that starts and ends with a separator, so
        // an image file name can be appended directly. Requests, resolutions and notifications
        // share WorkOrder/<id>/; notes go under WorkOrder/<id>/Notes/<noteID>/; conversations go
        // under Conversation/<folder>/<id>/. Unknown entity names return null.
        switch (entity) {
            case "FULLDESCRIPTION":
                return File.separator + "inlineimages" + File.separator + "WorkOrder" + File.separator + row.get("WORKORDERID").toString() + File.separator;

            // Resolution rows key the request by REQUESTID, which the queries join to WORKORDERID,
            // so this lands in the same folder as the description.
            case "RESOLUTION":
                return File.separator + "inlineimages" + File.separator + "WorkOrder" + File.separator + row.get("REQUESTID").toString() + File.separator;

            case "NOTE":
                return File.separator + "inlineimages" + File.separator + "WorkOrder" + File.separator + row.get("WORKORDERID").toString() + File.separator + "Notes" + File.separator + row.get("NOTESID").toString() + File.separator;

            case "NOTIFICATION":
                return File.separator + "inlineimages" + File.separator + "WorkOrder" + File.separator + row.get("WORKORDERID").toString() + File.separator;

            // The middle folder comes from AttachmentUtil.getFolderNameForID for the conversation
            // ID, the same helper used for history file ranges.
            case "CONVERSATION":
                return File.separator + "inlineimages" + File.separator + "Conversation" + File.separator + AttachmentUtil.getInstance().getFolderNameForID(row.getLong("CONVERSATIONID")) + File.separator + row.getLong("CONVERSATIONID").toString() + File.separator;

            case "ARC_FULLDESCRIPTION":
                return File.separator + "inlineimages" + File.separator + "WorkOrder" + File.separator + row.get("WORKORDERID").toString() + File.separator;

            case "ARC_RESOLUTION":
                return File.separator + "inlineimages" + File.separator + "WorkOrder" + File.separator + row.get("REQUESTID").toString() + File.separator;

            case "ARC_NOTE":
                return File.separator + "inlineimages" + File.separator + "WorkOrder" + File.separator + row.get("WORKORDERID").toString() + File.separator + "Notes" + File.separator + row.get("NOTESID").toString() + File.separator;

            case "ARC_NOTIFICATION":
                return File.separator + "inlineimages" + File.separator + "WorkOrder" + File.separator + row.get("WORKORDERID").toString() + File.separator;

            case "ARC_CONVERSATION":
                return File.separator + "inlineimages" + File.separator + "Conversation" + File.separator + AttachmentUtil.getInstance().getFolderNameForID(row.getLong("CONVERSATIONID")) + File.separator + row.getLong("CONVERSATIONID").toString() + File.separator;
        }

        return null;
    }

    /*
	 * Replaces each old image URL in the content with its migrated URL
     */
    private String replaceImageURL(String content, Map<String, String> urlMap) {

        // Does nothing when the content or the map is null or empty and returns the content
        // unchanged.
        if (content != null && urlMap != null && !urlMap.isEmpty()) {
            for (Map.Entry<String, String> url : urlMap.entrySet()) {
                // Each key and value passes through JSUtil.getEscapedString before replaceAll,
                // which treats the first as a regex pattern and the second as a replacement. Every
                // occurrence is replaced, and the map order is not defined.
                content = content.replaceAll(JSUtil.getEscapedString(url.getKey()), JSUtil.getEscapedString(url.getValue()));
            }

        }
        return content;
    }

    /**
     * Request query used by migrateActive. Sorting WORKORDERID descending and the caller's
     * less-than criteria make each pass pick the next lower request. The left joins add the
     * description and resolution rows and their attachment IDs when they exist.
     */
    private SelectQuery getSelectQuery() throws Exception {

        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        query.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "WORKORDERID"), false));

        query.addJoin(new Join("WorkOrder", "WorkOrderToDescription", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("WorkOrderToDescription", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("WorkOrderToDescription", "ATTACHMENTID"));

        // Resolution rows are keyed by REQUESTID, which holds the request's WORKORDERID.
        query.addJoin(new Join("WorkOrder", "RequestResolution", new String[]{"WORKORDERID"}, new String[]{"REQUESTID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("RequestResolution", "REQUESTID"));
        query.addSelectColumn(Column.getColumn("RequestResolution", "ATTACHMENTID"));

        return query;

    }

    /**
     * Archive counterpart of getSelectQuery. It also selects the description and resolution text,
     * which migrateArchive passes to migrateEntity as content instead of looking it up again.
     */
    private SelectQuery getArchiveSelectQuery() throws Exception {

        SelectQuery arc_query = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
        arc_query.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
        arc_query.addSelectColumn(Column.getColumn("Arc_WorkOrder", "DESCRIPTION"));
        arc_query.addSortColumn(new SortColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), false));

        arc_query.addJoin(new Join("Arc_WorkOrder", "Arc_RequestResolution", new String[]{"WORKORDERID"}, new String[]{"REQUESTID"}, Join.LEFT_JOIN));
        arc_query.addSelectColumn(Column.getColumn("Arc_RequestResolution", "REQUESTID"));
        arc_query.addSelectColumn(Column.getColumn("Arc_RequestResolution", "RESOLUTION"));

        return arc_query;

    }

    /**
     * Fetches every history diff row for one request whose COLUMNNAME matches, along with its
     * parent history row. Both the previous and the current value are selected so each can be
     * rewritten.
     */
    private DataObject getHistoryDO(String historyTable, String diffTable, String columnName, Long woID) throws DataAccessException, Exception {

        SelectQuery query = new SelectQueryImpl(Table.getTable(diffTable));
        query.addSelectColumn(Column.getColumn(diffTable, "HISTORYDIFFID"));
        query.addSelectColumn(Column.getColumn(diffTable, "HISTORYID"));
        query.addSelectColumn(Column.getColumn(diffTable, "COLUMNNAME"));
        query.addSelectColumn(Column.getColumn(diffTable, "PREV_VALUE"));
        query.addSelectColumn(Column.getColumn(diffTable, "CURRENT_VALUE"));

        query.addJoin(new Join(diffTable, historyTable, new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(historyTable, "WORKORDERID"));

        // columnName is the entity name with any ARC_ prefix removed, for example FULLDESCRIPTION
        // or NOTE.
        Criteria columnCriteria = new Criteria(Column.getColumn(diffTable, "COLUMNNAME"), columnName, QueryConstants.EQUAL);

        columnCriteria = columnCriteria.and(new Criteria(Column.getColumn(historyTable, "WORKORDERID"), woID, QueryConstants.EQUAL));

        query.setCriteria(columnCriteria);

        DataObject DObj = DataAccessUtil.getInstance().get(query);
        return DObj;

    }

    /**
     * Notification text and attachment rows for one request, ordered by ascending NOTIFICATIONID
     * so paging by position visits each notification once while the set does not change.
     */
    private SelectQuery getNotificationQuery(Long woID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationToDesc"));
        query.addSelectColumn(Column.getColumn("NotificationToDesc", "NOTIFICATIONID"));
        query.addSelectColumn(Column.getColumn("NotificationToDesc", "DESCRIPTION"));
        query.addSelectColumn(Column.getColumn("NotificationToDesc", "ATTACHMENTID"));
        query.addJoin(new Join("NotificationToDesc", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("Notify_WorkOrder", "WORKORDERID"));
        query.addSortColumn(new SortColumn(Column.getColumn("NotificationToDesc", "NOTIFICATIONID"), true));

        Criteria woCriteria = new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
        query.setCriteria(woCriteria);
        return query;

    }

    /**
     * Returns one page of range rows starting at index. An empty result without NotificationToDesc
     * rows ends the caller's paging loop.
     */
    private DataObject getNotificationRows(Long woID, int index) throws DataAccessException, Exception {
        SelectQuery query = getNotificationQuery(woID);
        query.setRange(new Range(index, range));
        DataObject notifyDO = DataAccessUtil.getInstance().get(query);
        return notifyDO;
    }

    /**
     * Conversation text and attachment rows for one request, ordered by ascending CONVERSATIONID
     * for stable paging.
     */
    private SelectQuery getConversationQuery(Long woID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ConversationDescription"));
        query.addSelectColumn(Column.getColumn("ConversationDescription", "CONVERSATIONID"));
        query.addSelectColumn(Column.getColumn("ConversationDescription", "DESCRIPTION"));
        query.addSelectColumn(Column.getColumn("ConversationDescription", "ATTACHMENTID"));
        query.addJoin(new Join("ConversationDescription", "Conversation", new String[]{"CONVERSATIONID"}, new String[]{"CONVERSATIONID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("Conversation", "WORKORDERID"));
        query.addSortColumn(new SortColumn(Column.getColumn("ConversationDescription", "CONVERSATIONID"), true));

        Criteria woCriteria = new Criteria(Column.getColumn("Conversation", "WORKORDERID"), woID, QueryConstants.EQUAL);
        query.setCriteria(woCriteria);

        return query;

    }

    /**
     * One page of conversations, fetched the same way as getNotificationRows.
     */
    private DataObject getConversationRows(Long woID, int index) throws DataAccessException, Exception {
        SelectQuery query = getConversationQuery(woID);
        query.setRange(new Range(index, range));
        DataObject convDObj = DataAccessUtil.getInstance().get(query);
        return convDObj;
    }

    /**
     * Returns both NOTESID and WORKORDERID because the NOTE permanent path is built from both
     * columns.
     */
    private DataObject getNotesDO(Long woID) throws DataAccessException, Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderNotes"));
        query.addSelectColumn(Column.getColumn("WorkOrderNotes", "NOTESID"));
        query.addSelectColumn(Column.getColumn("WorkOrderNotes", "WORKORDERID"));
        Criteria woCriteria = new Criteria(Column.getColumn("WorkOrderNotes", "WORKORDERID"), woID, QueryConstants.EQUAL);
        query.setCriteria(woCriteria);

        DataObject convDObj = DataAccessUtil.getInstance().get(query);
        return convDObj;
    }

    /**
     * Archive version of getNotesDO, giving the same two columns for the ARC_NOTE path.
     */
    private DataObject getARCNotesDO(Long woID) throws DataAccessException, Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Arc_WorkOrder_Notes"));
        query.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "NOTESID"));
        query.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "WORKORDERID"));
        Criteria woCriteria = new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "WORKORDERID"), woID, QueryConstants.EQUAL);
        query.setCriteria(woCriteria);

        DataObject convDObj = DataAccessUtil.getInstance().get(query);
        return convDObj;
    }

    /**
     * Archived notifications are read from the link table alone; their text comes from the archive
     * HTML files, not from these rows.
     */
    private SelectQuery getARCNotificationQuery(Long woID) throws DataAccessException, Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Arc_Notify_WorkOrder"));
        query.addSelectColumn(Column.getColumn("Arc_Notify_WorkOrder", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("Arc_Notify_WorkOrder", "NOTIFICATIONID"));
        query.addSortColumn(new SortColumn(Column.getColumn("Arc_Notify_WorkOrder", "NOTIFICATIONID"), true));

        Criteria woCriteria = new Criteria(Column.getColumn("Arc_Notify_WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
        query.setCriteria(woCriteria);

        return query;
    }

    /**
     * One page of archived notifications; the caller stops when Arc_Notify_WorkOrder is missing
     * from the result.
     */
    private DataObject getARCNotificationRows(Long woID, int index) throws DataAccessException, Exception {
        SelectQuery query = getARCNotificationQuery(woID);

        query.setRange(new Range(index, range));

        DataObject notifyDAO = DataAccessUtil.getInstance().get(query);
        return notifyDAO;
    }

    /**
     * Archived conversation IDs for a request, ordered ascending for paging; the text again comes
     * from HTML files.
     */
    private SelectQuery getARCConversationQuery(Long woID) throws DataAccessException, Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Arc_Conversation"));
        query.addSelectColumn(Column.getColumn("Arc_Conversation", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("Arc_Conversation", "CONVERSATIONID"));
        query.addSortColumn(new SortColumn(Column.getColumn("Arc_Conversation", "CONVERSATIONID"), true));

        Criteria woCriteria = new Criteria(Column.getColumn("Arc_Conversation", "WORKORDERID"), woID, QueryConstants.EQUAL);
        query.setCriteria(woCriteria);

        return query;
    }

    /**
     * One page of archived conversations, fetched the same way as getARCNotificationRows.
     */
    private DataObject getARCConversationRows(Long woID, int index) throws DataAccessException, Exception {
        SelectQuery query = getARCConversationQuery(woID);

        query.setRange(new Range(index, range));

        DataObject convDObj = DataAccessUtil.getInstance().get(query);
        return convDObj;
    }

    /**
     * Zips the plain file at filePath with the given password, under AttachmentUtil's protected
     * file name. The plain file is deleted whenever AttachmentUtil then reports a protected zip
     * for that path, including after a zip error.
     */
    private void makePasswordProtectedAttachment(String filePath, Long attachmentID, Long authID, String secretPassword) throws Exception {

        try {
            logger.log(Level.INFO, "Making Secure Attachment for File {0}", filePath);
            String zipFilePath = AttachmentUtil.getInstance().getPasswordProtectedFileName(filePath);

            // With no password, no zip is created.
            if (secretPassword != null) {
                ReportUtil.getInstance().zipTheFile(filePath, zipFilePath, secretPassword);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to make Password Protected Attachment File in Path :" + filePath, e);
            throw e;

        } finally {
            if (AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(filePath)) {
                AttachmentUtil.getInstance().deleteAttachmentFile(filePath);
            }
        }

    }

    /**
     * Returns the full description text of a request, or null when it has no description row.
     */
    private String getWorkOrderDescription(Long woID) throws DataAccessException, Exception {

        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderToDescription"));
        query.addSelectColumn(Column.getColumn("WorkOrderToDescription", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("WorkOrderToDescription", "FULLDESCRIPTION"));
        Criteria descCriteria = new Criteria(Column.getColumn("WorkOrderToDescription", "WORKORDERID"), woID, QueryConstants.EQUAL);
        query.setCriteria(descCriteria);

        DataObject DObj = DataAccessUtil.getInstance().get(query);

        if (!DObj.isEmpty()) {
            Row desc_row = DObj.getFirstRow("WorkOrderToDescription");
            return (String) desc_row.getAs("FULLDESCRIPTION", String.class);
        }

        return null;

    }

    /**
     * Returns the resolution text, matched on REQUESTID, or null when there is none.
     */
    private String getWorkOrderResolution(Long woID) throws DataAccessException, Exception {

        SelectQuery query = new SelectQueryImpl(Table.getTable("RequestResolution"));
        query.addSelectColumn(Column.getColumn("RequestResolution", "REQUESTID"));
        query.addSelectColumn(Column.getColumn("RequestResolution", "RESOLUTION"));
        Criteria descCriteria = new Criteria(Column.getColumn("RequestResolution", "REQUESTID"), woID, QueryConstants.EQUAL);
        query.setCriteria(descCriteria);

        DataObject DObj = DataAccessUtil.getInstance().get(query);

        if (!DObj.isEmpty()) {
            Row desc_row = DObj.getFirstRow("RequestResolution");
            return (String) desc_row.getAs("RESOLUTION", String.class);

        }

        return null;

    }

    /**
     * Reads note text from the Notes table by note ID; getEntity also uses this for archived notes
     * before trying the archive table.
     */
    private String getWorkOrderNote(Long noteID) throws DataAccessException, Exception {

        SelectQuery query = new SelectQueryImpl(Table.getTable("Notes"));
        query.addSelectColumn(Column.getColumn("Notes", "NOTESID"));
        query.addSelectColumn(Column.getColumn("Notes", "NOTESTEXT"));
        Criteria noteCriteria = new Criteria(Column.getColumn("Notes", "NOTESID"), noteID, QueryConstants.EQUAL);
        query.setCriteria(noteCriteria);

        DataObject DObj = DataAccessUtil.getInstance().get(query);

        if (!DObj.isEmpty()) {
            Row note_row = DObj.getFirstRow("Notes");
            return (String) note_row.getAs("NOTESTEXT", String.class);

        }

        return null;

    }

    /**
     * Fallback for archived notes whose text is only in Arc_WorkOrder_Notes.
     */
    private String getARCWorkOrderNote(Long noteID) throws DataAccessException, Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Arc_WorkOrder_Notes"));
        query.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "NOTESID"));
        query.addSelectColumn(Column.getColumn("Arc_WorkOrder_Notes", "NOTESTEXT"));
        Criteria noteCriteria = new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "NOTESID"), noteID, QueryConstants.EQUAL);
        query.setCriteria(noteCriteria);

        DataObject DObj = DataAccessUtil.getInstance().get(query);

        if (!DObj.isEmpty()) {
            Row note_row = DObj.getFirstRow("Arc_WorkOrder_Notes");
            return (String) note_row.getString("NOTESTEXT");

        }

        return null;
    }

    /**
     * Overwrites the stored resolution of one request with the rewritten text.
     */
    private void updateResolution(String desc, Long woID) throws DataAccessException, Exception {
        logger.log(Level.INFO, "Updating Resolution for WorkOrder ID : {0}", woID);
        UpdateQuery uquery = new UpdateQueryImpl("RequestResolution");
        uquery.setUpdateColumn("RESOLUTION", desc);
        uquery.setCriteria(new Criteria(Column.getColumn("RequestResolution", "REQUESTID"), woID, QueryConstants.EQUAL));

        DataAccessUtil.getInstance().update(uquery);

    }

    /**
     * Overwrites the full description of one request with the rewritten text.
     */
    private void updateDescription(String desc, Long woID) throws DataAccessException, Exception {
        logger.log(Level.INFO, "Updating Description for WorkOrder ID : {0}", woID);
        UpdateQuery uquery = new UpdateQueryImpl("WorkOrderToDescription");
        uquery.setUpdateColumn("FULLDESCRIPTION", desc);
        uquery.setCriteria(new Criteria(Column.getColumn("WorkOrderToDescription", "WORKORDERID"), woID, QueryConstants.EQUAL));

        DataAccessUtil.getInstance().update(uquery);

    }

    /**
     * Used for both active and archived notes, since either may live in the Notes table.
     */
    private void updateNote(String note, Long noteID) throws DataAccessException, Exception {
        logger.log(Level.INFO, "Updating Note content with ID : {0}", noteID);
        UpdateQuery uquery = new UpdateQueryImpl("Notes");
        uquery.setUpdateColumn("NOTESTEXT", note);
        uquery.setCriteria(new Criteria(Column.getColumn("Notes", "NOTESID"), noteID, QueryConstants.EQUAL));

        DataAccessUtil.getInstance().update(uquery);

    }

    /**
     * Second write for ARC_NOTE, keeping the archive copy in line with Notes.
     */
    private void updateARCNote(String note, Long noteID) throws DataAccessException, Exception {
        logger.log(Level.INFO, "Updating Note content with ID : {0}", noteID);
        UpdateQuery uquery = new UpdateQueryImpl("Arc_WorkOrder_Notes");
        uquery.setUpdateColumn("NOTESTEXT", note);
        uquery.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrder_Notes", "NOTESID"), noteID, QueryConstants.EQUAL));

        DataAccessUtil.getInstance().update(uquery);

    }

    /**
     * Stores the rewritten notification text back into NotificationToDesc.
     */
    private void updateNotificationContent(String notifyContent, Long notifyID) throws DataAccessException, Exception {
        logger.log(Level.INFO, "Updating Notification content for ID : {0}", notifyID);
        UpdateQuery uquery = new UpdateQueryImpl("NotificationToDesc");
        uquery.setUpdateColumn("DESCRIPTION", notifyContent);
        uquery.setCriteria(new Criteria(Column.getColumn("NotificationToDesc", "NOTIFICATIONID"), notifyID, QueryConstants.EQUAL));

        DataAccessUtil.getInstance().update(uquery);

    }

    /**
     * Stores the rewritten conversation text back into ConversationDescription.
     */
    private void updateConversationContent(String convContent, Long convID) throws DataAccessException, Exception {
        logger.log(Level.INFO, "Updating Conversation content for ID : {0}", convID);
        UpdateQuery uquery = new UpdateQueryImpl("ConversationDescription");
        uquery.setUpdateColumn("DESCRIPTION", convContent);
        uquery.setCriteria(new Criteria(Column.getColumn("ConversationDescription", "CONVERSATIONID"), convID, QueryConstants.EQUAL));

        DataAccessUtil.getInstance().update(uquery);

    }

    /**
     * Updates the archived description held in the Arc_WorkOrder row itself.
     */
    private void updateArchiveDescription(String content, Long woID) throws Exception {
        logger.log(Level.INFO, "Updating Archive Description for WorkOrder ID : {0}", woID);
        UpdateQuery uquery = new UpdateQueryImpl("Arc_WorkOrder");
        uquery.setUpdateColumn("DESCRIPTION", content);
        uquery.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL));

        DataAccessUtil.getInstance().update(uquery);

    }

    /**
     * Updates the archived resolution text keyed by REQUESTID.
     */
    private void updateArchiveResolution(String content, Long woID) throws Exception {
        logger.log(Level.INFO, "Updating Archive Resolution for WorkOrder ID : {0}", woID);
        UpdateQuery uquery = new UpdateQueryImpl("Arc_RequestResolution");
        uquery.setUpdateColumn("RESOLUTION", content);
        uquery.setCriteria(new Criteria(Column.getColumn("Arc_RequestResolution", "REQUESTID"), woID, QueryConstants.EQUAL));

        DataAccessUtil.getInstance().update(uquery);

    }

    /**
     * Returns the attachment row with its path and authentication ID, or null when the ID has no
     * row.
     */
    private Row getAttachmentDetails(Long attachmentID) throws DataAccessException, Exception {

        SelectQuery attQuery = new SelectQueryImpl(Table.getTable("SDeskAttachment"));
        attQuery.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
        attQuery.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));
        attQuery.addSelectColumn(Column.getColumn("SDeskAttachment", "AUTHENTICATIONID"));
        Criteria attCriteria = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentID, QueryConstants.EQUAL);
        attQuery.setCriteria(attCriteria);
        DataObject DObj = DataAccessUtil.getInstance().get(attQuery);

        if (!DObj.isEmpty()) {
            Row att_row = DObj.getFirstRow("SDeskAttachment");
            return att_row;
        }

        return null;

    }

    /**
     * Reads a file as UTF-8 text. A protected attachment is first unzipped with authID and the
     * extracted plain file is deleted after reading, so it never stays on disk. Returns null when
     * the plain file does not exist.
     */
    private String readAttachmentFile(Path path, Long authID) throws IOException, Exception {

        try {
            logger.log(Level.INFO, "Reading Attachment File From : {0}", path.toString());

            // Only attachments with an authentication ID can be protected; archive and history
            // files arrive with a null authID and are read directly.
            if (authID != null && AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(path.toString())) {

                try {
                    if (AttachmentUtil.getInstance().unzipPasswordProtectedAttachment(path.toString(), authID) && Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                        // The bytes are decoded as UTF-8, the charset used when writing back.
                        String fileContent = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
                        return fileContent;

                    }
                } finally {
                    // Runs whether or not the read succeeded, so a failed read also leaves no
                    // extracted copy behind.
                    AttachmentUtil.getInstance().deleteAttachmentFile(path.toString());
                }

            }

            // Reached when the file is not protected or the unzip did not produce a file.
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                return null;
            }

            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to read Attachment File in Path :" + path.toString(), e);
            throw e;
        }

    }

    /**
     * Writes rewritten text to a file. A protected attachment is unzipped, overwritten and
     * re-zipped with the password looked up for authID. The old zip is moved aside first and put
     * back if no new zip appears, so a failed re-zip still leaves the original in place.
     */
    private void updateAttachmentFile(String content, Path path, Long attachmentID, Long authID) throws IOException, Exception {
        try {
            Boolean isSecure = Boolean.FALSE;

            if (authID != null && AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(path.toString())) {

                // isSecure records that a plain copy was extracted here and must be zipped again
                // after writing.
                if (AttachmentUtil.getInstance().unzipPasswordProtectedAttachment(path.toString(), authID)) {
                    isSecure = Boolean.TRUE;
                }
            }

            // The plain file must exist by now, either as the original or as the unzipped copy;
            // otherwise the update fails and migrateEntity records the entity as failed.
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                throw new Exception("File : " + path.toString() + " does not Exist");
            }
            logger.log(Level.INFO, "Updating Attachment File From : {0}", path.toString());

            if (content != null) {
                // Files.newBufferedWriter writes UTF-8 and truncates the existing file first, so
                // shorter content leaves no old tail.
                try (BufferedWriter bufferedWriter = Files.newBufferedWriter(path)) {
                    bufferedWriter.write(content, 0, content.length());
                } catch (IOException x) {
                    // A write failure is logged and rethrown, so the re-zip below does not run.
                    // An extracted plain copy is removed and the original zip stays.
                    Logger.getLogger(InlineImagesMigrationUtil.class.getName()).log(Level.SEVERE, null, x);
                    if (isSecure) {
                        AttachmentUtil.getInstance().deleteAttachmentFile(path.toString());
                    }
                    throw x;
                }

                if (isSecure && AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(path.toString())) {
                    Path zipPath = Paths.get(AttachmentUtil.getInstance().getPasswordProtectedFileName(path.toString()));
                    // Backup name next to the zip, for example report.html_temp.zip for
                    // report.html.
                    Path tempPath = Paths.get(zipPath.getParent().toString(), path.getFileName() + "_temp.zip");

                    try {
                        // The old zip has to be moved away before zipping, so the new archive is
                        // created under the same name.
                        Files.move(zipPath, tempPath, StandardCopyOption.REPLACE_EXISTING);

                        String secretPassword = getSecretPassword(authID);
                        // On success this leaves only the new zip, because
                        // makePasswordProtectedAttachment removes the plain file once the zip
                        // exists.
                        makePasswordProtectedAttachment(path.toString(), attachmentID, authID, secretPassword);
                    } finally {
                        // When a new zip exists the backup is dropped; when none was made the
                        // backup is moved back, so the attachment is never left without a zip.
                        if (Files.exists(zipPath, LinkOption.NOFOLLOW_LINKS)) {
                            if (Files.exists(tempPath, LinkOption.NOFOLLOW_LINKS)) {
                                Files.delete(tempPath);
                            }
                        } else if (Files.exists(tempPath, LinkOption.NOFOLLOW_LINKS)) {
                            Files.move(tempPath, zipPath, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }

            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to update Attachment File in Path :" + path.toString(), e);
            throw e;
        }

    }

    /**
     * Returns the zip password for an authentication ID. The first call loads every
     * AttachmentAuthConfig row into authDO, and later calls look up the key in that cached copy
     * without querying again.
     */
    private String getSecretPassword(Long authID) throws DataAccessException, Exception {
        if (authDO == null) {
            authDO = DataAccessUtil.getInstance().get("AttachmentAuthConfig", (Criteria) null);
        }

        return authDO.getValue("AttachmentAuthConfig", "AUTHENTICATIONKEY", new Criteria(Column.getColumn("AttachmentAuthConfig", "ID"), authID, QueryConstants.EQUAL)).toString();
    }

    /**
     * Migrates images in the history diffs of one request for the given entity and returns the
     * URLs it moved. File histories are HTML files named by diff ID and position, handled through
     * migrateEntity. DB histories rewrite PREV_VALUE and CURRENT_VALUE in the rows and save them
     * all in one update at the end. Errors are only logged, and the URLs gathered so far are
     * returned.
     */
    private Map<String, String> updateHistory(String entity, Long woID, Map urlMap, String path, Boolean isFile) throws Exception {

        Map historyURLMap = new HashMap();
        String columnName;
        String diffTable;
        String hisTable;

        // ARC_ names lose their four-character prefix and use the archive history tables; for
        // example ARC_NOTE becomes column NOTE in Arc_WorkOrderHistoryDiff.
        if (entity.startsWith("ARC")) {
            columnName = entity.substring(4);
            diffTable = "Arc_WorkOrderHistoryDiff";
            hisTable = "Arc_WorkOrderHistory";
        } else {
            columnName = entity;
            diffTable = "WorkOrderHistoryDiff";
            hisTable = "WorkOrderHistory";
        }

        DataObject historyDO;
        // CURRENT is handled before PREV for each diff, and the URLs found in one are applied to
        // the next.
        String[] arr = new String[]{"CURRENT", "PREV"};

        try {
            historyDO = getHistoryDO(hisTable, diffTable, columnName, woID);

            if (!historyDO.isEmpty()) {

                Iterator rows = historyDO.getRows(diffTable);
                logger.log(Level.INFO, "Migrating History for Entity : {0} for Work Order ID : {1}", new Object[]{entity, woID});

                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    Long diffID = (Long) row.get("HISTORYDIFFID");

                    for (String type : arr) {
                        // Folding the URLs found so far into the caller's map before each value
                        // lets later diffs reuse earlier copies. That map belongs to the caller,
                        // so it grows too.
                        urlMap.putAll(historyURLMap);
                        Map tempURLMap = new HashMap();

                        if (isFile) {
                            Path filePath = Paths.get(getHistoryFilePath(entity, woID, diffID.toString(), type));
                            // The entity name gets HISTORY plus the position appended, for example
                            // FULLDESCRIPTIONHISTORYCURRENT. getEntity and updateEntity have no
                            // case for such names, so only the history file is read and rewritten.
                            tempURLMap = migrateEntity(entity + "HISTORY" + type, diffID, path, null, urlMap, false, false, filePath, null);
                        } else {
                            // The DB value is first rewritten with the URLs already known, then
                            // scanned for images that remain.
                            String content = (String) row.getString(type + "_VALUE");
                            content = replaceImageURL(content, urlMap);
                            if (content != null && !content.isEmpty()) {
                                tempURLMap = migrateImageURLs(entity + "HISTORY" + type, diffID, content, path);
                                content = replaceImageURL(content, tempURLMap);
                            }

                            // The value is set even when nothing changed; rows are written back
                            // together by the single update after the loop.
                            row.set(type + "_VALUE", content);

                        }

                        if (!tempURLMap.isEmpty()) {
                            historyURLMap.putAll(tempURLMap);

                        }

                    }
                    historyDO.updateRow(row);

                }
                DataAccessUtil.getInstance().update(historyDO);
            }
        } catch (Exception e) {
            // A failure here is not recorded in InlineImageMigrationHistory; the owning entity can
            // still be marked a success.
            logger.log(Level.SEVERE, "Exception while trying to update History For Entity : " + entity + " Entity ID: " + woID);
            logger.log(Level.SEVERE, null, e);
        }
        return historyURLMap;
    }

    /**
     * Builds the absolute path of a history HTML file, or returns null for any entity other than
     * the three shown. For diff 77 at position CURRENT the file name is 77_CURRENT.html, inside a
     * folder for the request ID under a range folder.
     */
    private String getHistoryFilePath(String entity, Long woID, String diffId, String position) {
        try {
            String filename = diffId + "_" + position + ".html";
            String fileRange = AttachmentUtil.getInstance().getFolderNameForID(woID);
            Long helpDeskID = MDHThreadLocal.getHelpdesk();
            // Helpdesks other than the default get their own ID as an extra folder level; the
            // default helpdesk uses no extra level.
            String portalBasedPath = MDHSettings.getInstance().getDefaultHelpdeskId().equals(helpDeskID) ? "" : helpDeskID + File.separator;

            switch (entity) {
                case "FULLDESCRIPTION":
                    return SDDataManager.getInstance().getRootDir() + File.separator + "fileAttachments" + File.separator + portalBasedPath + "History" + File.separator + "Request" + File.separator + fileRange + File.separator + woID.toString() + File.separator + filename;

                case "RESOLUTION":
                    return SDDataManager.getInstance().getRootDir() + File.separator + "fileAttachments" + File.separator + portalBasedPath + "History" + File.separator + "Resolution" + File.separator + fileRange + File.separator + woID.toString() + File.separator + filename;

                case "ARC_FULLDESCRIPTION":
                    return SDDataManager.getInstance().getRootDir() + File.separator + "archive" + File.separator + portalBasedPath + "arcHistory" + File.separator + "Request" + File.separator + fileRange + File.separator + woID.toString() + File.separator + filename;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while constructing history File Path :{0}", e);
        }
        return null;
    }

    /**
     * Adds one InlineImageURLMigration row per URL, all in one add call. Errors are logged but not
     * thrown, so a bookkeeping failure never interrupts the migration itself.
     */
    private void addMigrationURLHistory(String entity, Long entityID, Map<String, String> urlMap, Boolean isSucess) throws DataAccessException, Exception {
        try {
            DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
            for (Map.Entry<String, String> url : urlMap.entrySet()) {
                Row row = new Row("InlineImageURLMigration");
                row.set("Entity", entity);
                row.set("EntityID", entityID);
                row.set("MigratedFrom", url.getKey());
                row.set("MigratedTo", url.getValue());
                row.set("isSuccess", isSucess);
                dobj.addRow(row);
            }

            DataAccessUtil.getInstance().add(dobj);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while recording URL Migration History for Entity {0} EntityID: {1} is Migrated:{2}", new Object[]{entity, entityID, isSucess});
        }
    }

    /**
     * Adds one InlineImageMigrationHistory row per migrated entity with its outcome and reason;
     * insert errors are only logged.
     */
    private void addMigrationHistory(String entity, Long entityID, Boolean isMigrated, String reason) throws Exception {
        try {
            DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("InlineImageMigrationHistory");
            row.set("Entity", entity);
            row.set("EntityID", entityID);
            row.set("isMigrated", isMigrated);
            row.set("Reason", reason);
            dobj.addRow(row);
            DataAccessUtil.getInstance().add(dobj);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while recording History for Entity {0} EntityID: {1} is Migrated:{2}", new Object[]{entity, entityID, isMigrated});
        }
    }

    /**
     * Returns the full stack trace as text for the history Reason column, falling back to a fixed
     * message if building it throws.
     */
    private String getExceptionAsString(Exception e) {

        String commonError = "UnKnown Error";

        try {
            StringWriter errors = new StringWriter(5000);

            e.printStackTrace(new PrintWriter(errors));

            return errors.toString();
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Error while converting exception to string", exp);
            return commonError;
        }
    }

    /**
     * Returns the src of every img tag whose value contains inline/, in document order. Migrated
     * URLs such as /inlineimages/WorkOrder/42/a.png do not contain inline/, so rewritten content
     * is not picked up again on later runs. Parse errors are logged and leave the list empty or
     * partial.
     */
    private ArrayList<String> getInlineImageUrls(String content) {
        ArrayList<String> imageUrls = new ArrayList<>();
        try {
			// Collect img src values that point to inline images

            if (content != null) {
                Document htmlDoc = Jsoup.parse(content);
                Elements imageElements = htmlDoc.getElementsByTag("img");
                imageElements.stream().map(image -> image.attr("src")).filter(imageSrc -> imageSrc.contains("inline/")).forEachOrdered(imageSrc -> {
                    imageUrls.add(imageSrc);
                });
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting InlineImageURLS", e);
        }

        return imageUrls;
    }

    /**
     * Returns the stored upper bound for the next request query in the given phase. When nothing
     * is stored, the bound is first initialised from the highest existing request ID. Any error
     * yields 0, and since IDs below 0 then match nothing, the phase ends as complete on its next
     * pass.
     */
    private long getLastWorkOrderIndex(String type) {

        String param = "LastWorkOrderIndex";
        if (type.equals("Archive")) {
            param = "LastArchiveWorkOrderIndex";
        }
        try {
            String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(param, "InlineImageMigration");

            // The stored value may also be the text null, which is treated the same as a missing
            // value.
            if (value == null || value.equals("null")) {

                if (type.equals("Active")) {
                    return initializeActiveRequestInfo();

                } else if (type.equals("Archive")) {
                    return initializeArchiveRequestInfo();

                }
            }

            return Long.parseLong(value);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting " + param + " for helpDesk :{0}", MDHThreadLocal.getHelpdesk());
            logger.log(Level.SEVERE, null, e);
        }
        return 0;
    }

    /**
     * Stores the ID as text in the phase's global config entry. Errors are only logged, so the
     * next run resumes from the previous stored value.
     */
    private void updateLastWorkOrderIndex(String type, Long woID) throws Exception {
        String param = "LastWorkOrderIndex";
        if (type.equals("Archive")) {
            param = "LastArchiveWorkOrderIndex";
        }
        try {
            logger.log(Level.INFO, "Updating Global Config " + param + " for helpDesk :{0}", MDHThreadLocal.getHelpdesk());
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(param, "InlineImageMigration", String.valueOf(woID));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while Updating " + param + " for helpDesk :{0}", MDHThreadLocal.getHelpdesk());
            logger.log(Level.SEVERE, null, e);
        }
    }

    /**
     * Stores and returns the highest active request ID plus one, so the first less-than query
     * still returns the top request. For example, a top ID of 120 is stored as 121. With no
     * requests at all, 0 is stored and the phase is marked complete at once.
     */
    private Long initializeActiveRequestInfo() throws Exception {
        logger.log(Level.INFO, "Intializing Active Request Info for HelpDesk : {0}", MDHThreadLocal.getHelpdesk());

        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        query.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "WORKORDERID"), false));
        query.setRange(new Range(0, 1));
        DataObject dAO = DataAccessUtil.getInstance().get(query);

        if (dAO.containsTable("WorkOrder")) {

            Row row = dAO.getFirstRow("WorkOrder");
            Long woID = row.getLong("WORKORDERID");
            logger.log(Level.INFO, "Active Request ID at the Top : {0}", woID);
            updateLastWorkOrderIndex("Active", woID + 1L);
            return woID + 1L;

        } else {
            logger.log(Level.INFO, "NO Active Request for HelpDesk : {0}", MDHThreadLocal.getHelpdesk());
            updateLastWorkOrderIndex("Active", 0L);
            setMigrationStatus("Active", "true");

        }
        return 0L;

    }

    /**
     * Archive counterpart of initializeActiveRequestInfo, with the same plus-one bound and the
     * same handling when there are no archived requests.
     */
    private Long initializeArchiveRequestInfo() throws Exception {
        logger.log(Level.INFO, "Intializing archived Request Info for HelpDesk : {0}", MDHThreadLocal.getHelpdesk());
        SelectQuery arc_query = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
        arc_query.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
        arc_query.addSortColumn(new SortColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), false));
        arc_query.setRange(new Range(0, 1));

        DataObject arc_dAO = DataAccessUtil.getInstance().get(arc_query);

        if (arc_dAO.containsTable("Arc_WorkOrder")) {
            Row row = arc_dAO.getFirstRow("Arc_WorkOrder");
            Long woID = row.getLong("WORKORDERID");
            logger.log(Level.INFO, "Archived Request ID at the Top : {0}", woID);
            updateLastWorkOrderIndex("Archive", woID + 1L);
            return woID + 1L;

        } else {
            updateLastWorkOrderIndex("Archive", 0L);
            setMigrationStatus("Archive", "true");
            logger.log(Level.INFO, "NO Archived Request for HelpDesk : {0}", MDHThreadLocal.getHelpdesk());

        }
        return 0L;

    }

    /**
     * Stores the completed flag for a phase as text. Errors are only logged, so the phase then
     * runs again on the next schedule.
     */
    private void setMigrationStatus(String type, String status) {

        String param = "isActiveMigrationCompleted";
        if (type.equals("Archive")) {
            param = "isArchiveMigrationCompleted";
        }

        try {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(param, "InlineImageMigration", status);
            logger.log(Level.INFO, "Inlineimage Migration Status is recorded for {0} with value {1} HelpDesk:{2}", new Object[]{param, status, MDHThreadLocal.getHelpdesk()});

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in while setting Migration status for {0} HelpDesk : {1}", new Object[]{param, MDHThreadLocal.getHelpdesk()});
            logger.log(Level.SEVERE, null, e);
        }

    }

    /**
     * Reads the completed flag. Boolean.valueOf gives true only for the text true in any case, so
     * a missing entry or a read error counts as not complete.
     */
    private Boolean getMigrationStatus(String type) {
        String param = "isActiveMigrationCompleted";

        if (type.equals("Archive")) {
            param = "isArchiveMigrationCompleted";
        }

        Boolean status = Boolean.FALSE;

        try {
            status = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue(param, "InlineImageMigration"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting {0} for helpDesk {1}", new Object[]{param, MDHThreadLocal.getHelpdesk()});
            logger.log(Level.SEVERE, null, e);
        }
        return status;
    }

    /**
     * Suspends the scheduled task by its template name through AdminUtil.
     */
    public void suspendTask() throws Exception {
        AdminUtil.getInstance().suspendTask("InlineImageMigrationTemplate");

    }

    /**
     * True only when both the active and the archive phases are flagged complete.
     */
    public Boolean checkMigrationStatus() {

        return getMigrationStatus("Active") &&  getMigrationStatus("Archive");
    }

    /**
     * True once five or more whole hours have passed since startTime; both phase loops check it
     * before starting and after every request.
     */
    private Boolean isScheduleTimedOut(Long startTime) {
		/*
		 * Halts the migration once it has run for 5 hours or more
         */
        Long currentTime = System.currentTimeMillis();
        // Integer division drops partial hours. An elapsed 18,000,000 ms gives 5 and stops the
        // run, while 17,999,999 ms gives 4 and lets it continue.
        int timeTakenInHrs = (int) (currentTime - startTime) / (1000 * 60 * 60);

        if (timeTakenInHrs >= 5) {
            logger.log(Level.INFO, "Migration is timed out. will start after sleep time");
            return true;
        }

        return false;
    }

    /**
     * Adds a row to ErrorLog under module Admin and sub-module Inline Image Migration, owned by
     * the system user. Failures are logged and never thrown, so the start and end messages cannot
     * stop the run.
     */
    private void addSystemLog(String logMessage,String logType){
        DataObject dataObject = null;
        try {
            Row errorLogRow = new Row("ErrorLog");
            errorLogRow.set("OCCURREDTIME", System.currentTimeMillis());
            errorLogRow.set("MESSAGE", logMessage);
            errorLogRow.set("ERRORMODULE", "Admin");
            errorLogRow.set("SUBERRORMODULE", "Inline Image Migration");
            errorLogRow.set("OWNERID", ServiceDeskUtil.getInstance().getSystemUser());
            errorLogRow.set("PROBABLECAUSE", null);
            errorLogRow.set("TYPE", logType);
            errorLogRow.set("ACTION", null);
            dataObject = DataAccessUtil.getInstance().constructDataObject();
            dataObject.addRow(errorLogRow);
            DataAccessUtil.getInstance().add(dataObject);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured when adding System log");
            logger.log(Level.SEVERE, "DataObject : {0}", dataObject);
            e.printStackTrace();
        }


    }

}
