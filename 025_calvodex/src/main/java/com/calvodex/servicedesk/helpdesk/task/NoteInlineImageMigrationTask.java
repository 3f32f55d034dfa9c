/*
 * Runs a resumable, per-helpdesk migration that rewrites v3 API image and video URLs embedded in
 * request and archived-request note HTML, and in the NOTE history diffs of those requests, so that
 * they carry the current NOTESID instead of an old note id; it then rewrites the note ids stored
 * in note-attachment history rows. executeTask chooses one of two paths: when a GlobalConfig row
 * exists in the NoteInlineImageMigration category, old ids are derived by subtracting the
 * helpdesk's range start; otherwise doInlineImageMigrationUsingOldId reads them from the
 * OLD_NOTES_ID column. Both paths page through notes in NOTESID order, persist each page and then
 * save a progress JSON to global config, so a rerun resumes after the last saved page. The
 * helpdesk thread-local is switched for each helpdesk and restored at the end.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Task entry point for the migration; executeTask does all the work in a single call, and the
 * class keeps no state between calls apart from its constants.
 */
public class NoteInlineImageMigrationTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(NoteInlineImageMigrationTask.class.getName());
    /**
     * Used in two roles: as the GlobalConfig CATEGORY whose presence selects the range-offset
     * path, and as the config name under MIGRATIONMETA that holds that path's progress JSON.
     */
    private static final String NOTEINLINEIMAGEMIGRATION = "NoteInlineImageMigration";
    private static final String MIGRATIONMETA = "MigrationMeta";
    /**
     * Key of the nested JSON object inside the progress JSON that tracks the attachment-history
     * step of the range-offset path.
     */
    private static final String ATTACHMENTHISTORYMETA = "attachmentHistoryMeta";
    /**
     * Completion flag, checked at both the helpdesk level and the nested attachment-history level;
     * once it is true, the progress JSON is cut down to this key alone.
     */
    private static final String ISCOMPLETED = "isCompleted";

    // Migration using OLD_NOTES_ID column
    private static final String NOTE_INLINE_MIGRATION_WITH_OLD_ID = "note_inline_migration_with_old_id";
    /**
     * Nested progress key for the attachment-history step of the OLD_NOTES_ID path; it lives
     * inside the JSON stored under NOTE_INLINE_MIGRATION_WITH_OLD_ID.
     */
    private static final String ATTACHMENT_HISTORY_WITH_OLD_ID = "attachment_history_with_old_id";

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
            try {
                boolean migrateUsingNotesOldId = false;
                // Only the presence of a row in this category matters here; its value is not read
                // at this point.
                Criteria categoryCri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), NOTEINLINEIMAGEMIGRATION, 0);
                DataObject gcData = DataAccess.get("GlobalConfig", categoryCri);
                LOGGER.log(Level.INFO,"Global config entry for 15260 migration {0}",new Object[]{gcData});
                // A null result, an empty result or a missing table all mean that no category row
                // exists, and that sends the run down the OLD_NOTES_ID path.
                if(gcData == null || gcData.isEmpty() || !gcData.containsTable("GlobalConfig")){
                    migrateUsingNotesOldId = true;
                } else {
                    // Covers a DataObject that reports the table but has no first row; that case
                    // is treated the same as having no row.
                    Row row = gcData.getFirstRow("GlobalConfig");
                    if(row == null){
                        migrateUsingNotesOldId = true;
                    }
                }
                if(migrateUsingNotesOldId){
                    // Use the OLD_NOTES_ID column
                    doInlineImageMigrationUsingOldId();
                    // The range-offset loop below runs only when the category row exists, so a
                    // single call never runs both paths.
                    return; // done
                }
            } catch(Exception e){
                // A failure while choosing the path skips both paths for this run, and nothing is
                // written to config.
                LOGGER.log(Level.SEVERE, "Exception while checking status migration", e);
                return;
            }
        // Saved so that the finally block can restore the caller's helpdesk after the loop has
        // switched it for each helpdesk.
        Long defaultHelpdesk = MDHThreadLocal.getHelpdesk();
        try {
            Set helpdesks = MDHSettings.getInstance().getAllHelpdeskNames().keySet();
            for(Object helpdesk_i : helpdesks){
                Long helpdesk = (Long) helpdesk_i;
                // Set before any lookup or query for this helpdesk; the finally block at the end
                // undoes it.
                MDHThreadLocal.setHelpdeskId(helpdesk);
                Map<Long,Long> portalRange = MDHSettings.getInstance().getAllowedRange(helpdesk);
                if(portalRange.isEmpty()){
                    LOGGER.log(Level.SEVERE, "Portal range not found for helpdesk {0}",new Object[]{helpdesk});
                    // This is caught by the outer catch, so one helpdesk without a range ends the
                    // loop for every helpdesk still waiting, not just this one.
                    throw new SDPAPIException(4510, "Portal range not found for helpdesk");
                }
                // Progress JSON for this helpdesk; "{}" on the first run means every resume index
                // below falls back to its default.
                String helpdeskMetaString = GlobalConfigUtil.getInstance().getGlobalConfigValue(MIGRATIONMETA, NOTEINLINEIMAGEMIGRATION, "{}");
                JSONObject helpdeskMeta = new JSONObject(helpdeskMetaString);
                if(helpdeskMeta.optBoolean(ISCOMPLETED)){
                    // Once the migration is complete, the leftover resume indexes are dropped and
                    // only {"isCompleted":true} is stored, which keeps the config value small.
                    if(helpdeskMeta.keySet().size() > 1){
                        helpdeskMeta = new JSONObject().put(ISCOMPLETED, true);
                        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(MIGRATIONMETA, NOTEINLINEIMAGEMIGRATION, helpdeskMeta.toString(), null, helpdesk);
                    }
                    continue;
                }
                // IT helpdesks are marked complete without touching their notes or history.
                if(MDHSettings.getInstance().isITHelpdesk()){
                    helpdeskMeta.put(ISCOMPLETED, true);
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(MIGRATIONMETA, NOTEINLINEIMAGEMIGRATION, helpdeskMeta.toString(), null, helpdesk);
                    continue;
                }
                LOGGER.log(Level.INFO, "Proceeding migration for helpdesk {0}", new Object[]{helpdesk});
                // Only the first entry of the range map is used: its key is the start of the id
                // range (and the offset subtracted below), and its value is the fallback upper
                // bound.
                Map.Entry<Long, Long> seqRange = portalRange.entrySet().iterator().next();
                // Java evaluates the default argument first, so getCurrentSeqGenValue runs a query
                // on every run, even when a stored index already exists.
                Long lastMigratedIndex = helpdeskMeta.optLong("lastMigratedIndex", getCurrentSeqGenValue(helpdesk, seqRange));
                // Stored only once, so the upper NOTESID bound stays fixed across reruns and notes
                // created after the first run are outside this pass.
                if(!helpdeskMeta.has("lastMigratedIndex")){
                    helpdeskMeta.put("lastMigratedIndex", lastMigratedIndex);
                }
                LOGGER.log(Level.INFO, "Last migrated notes id for  helpdesk {0} is {1}",new Object[]{helpdesk, lastMigratedIndex});
                List<String[]> tablesForQueryConstruction = new ArrayList<>();
                // Each triple is image table, notes table and the table holding WORKORDERID;
                // archived notes keep WORKORDERID in the notes table itself.
                tablesForQueryConstruction.add(new String[]{"NotesImages","Notes","WorkOrderNotes"});
                tablesForQueryConstruction.add(new String[]{"Arc_NotesImages", "Arc_WorkOrder_Notes", "Arc_WorkOrder_Notes"});
                for(String[] tables : tablesForQueryConstruction){
                    String imageTable = tables[0];
                    String notesTable = tables[1];
                    String moduleTable = tables[2];
                    // Per-table resume point, saved as the last processed NOTESID + 1; on the
                    // first run it starts at the range start.
                    long lastInlineImageMigratedIndex = helpdeskMeta.optLong(notesTable + "_lastIndex", seqRange.getKey());
                    int start = 1;
                    // Page size; start is 1-based and advances by this amount after each page.
                    int row = 2000;
                    LOGGER.log(Level.INFO, "Last inline image migrated notes id for {0} table in helpdesk {1} is {2}",new Object[]{notesTable, helpdesk, lastMigratedIndex});
                    SelectQuery query = new SelectQueryImpl(Table.getTable(notesTable));
                    query.addSelectColumn(new Column(notesTable, "NOTESID"));
                    query.addSelectColumn(new Column(notesTable, "NOTESTEXT"));
                    query.addSelectColumn(new Column(notesTable, "HELPDESKID"));
                    query.addSelectColumn(new Column(moduleTable, "NOTESID"));
                    query.addSelectColumn(new Column(moduleTable, "WORKORDERID"));
                    // The join to the image table limits the pass to notes that have inline images
                    // stored.
                    query.addJoin(new Join(notesTable, imageTable, new String[]{"NOTESID"}, new String[]{"NOTESID"}, 2));
                    // For archived notes moduleTable is the notes table itself, so a second join
                    // is skipped and WORKORDERID comes from the notes row.
                    if(!notesTable.equalsIgnoreCase("Arc_WorkOrder_Notes")) {
                        query.addJoin(new Join(notesTable, moduleTable, new String[]{"NOTESID"}, new String[]{"NOTESID"}, 2));
                    }
                    Criteria criteria = new Criteria(Column.getColumn(notesTable, "HELPDESKID"), helpdesk, 0);
                    // NOTESID is matched against the pair made of the per-table resume index and
                    // the fixed upper bound recorded in lastMigratedIndex.
                    criteria = criteria.and(new Criteria(Column.getColumn(notesTable, "NOTESID"), new Long[]{lastInlineImageMigratedIndex, lastMigratedIndex}, 14));
                    query.setCriteria(criteria);
                    query.setRange(new Range(start, row));
                    // Ascending NOTESID order makes the last row of a page the highest id
                    // processed, which is what the saved resume index depends on, and it keeps
                    // offset paging stable.
                    query.addSortColumn(new SortColumn(notesTable, "NOTESID", Boolean.TRUE));
                    LOGGER.log(Level.INFO, "Query to get notes to update images {0}",
                            new Object[]{RelationalAPI.getInstance().getSelectSQL(query)});
                    DataObject dataObject = DataAccessUtil.getInstance().get(query);
                    // The loop stops when a page fetch returns no rows of the notes table.
                    while(dataObject.containsTable(notesTable)){
                        Iterator rows = dataObject.getRows(notesTable);
                        while(rows.hasNext()){
                            Row rowI = (Row) rows.next();
                            Long notesId = rowI.getLong("NOTESID");
                            String description = rowI.getString("NOTESTEXT");
                            // Example: with a range start of 1000000, NOTESID 1000042 gives old id
                            // 42.
                            long oldNotesId = notesId - seqRange.getKey();
                            // Looks in the fetched page for the row holding WORKORDERID; for
                            // archived notes this finds the notes row itself. A note with no such
                            // row is skipped and does not advance the resume index.
                            Row workOrderRow = dataObject.getRow(moduleTable, new Criteria(Column.getColumn(moduleTable, "NOTESID"), notesId, 0));
                            if(workOrderRow == null){
                                continue;
                            }
                            Long requestId = workOrderRow.getLong("WORKORDERID");
                            String oldUrlPath = "/api/v3";
                            String newUrlPath = "/api/v3";
                            if(notesTable.equalsIgnoreCase("Arc_WorkOrder_Notes")){
                                // Example: request 7, notes 42 and 1000042 give
                                // /api/v3/archive_requests/7/archive_notes/42/ rewritten to
                                // /api/v3/archive_requests/7/archive_notes/1000042/.
                                oldUrlPath = oldUrlPath + "/archive_requests/" + requestId + "/archive_notes/" + oldNotesId + "/";
                                newUrlPath = newUrlPath + "/archive_requests/" + requestId + "/archive_notes/" + notesId + "/";
                            } else {
                                oldUrlPath = oldUrlPath + "/requests/" + requestId + "/notes/" + oldNotesId + "/";
                                newUrlPath = newUrlPath + "/requests/" + requestId + "/notes/" + notesId + "/";
                            }
                            // History diffs are rewritten for every note in the page, even when
                            // the note text itself holds no old URL.
                            updateInlineImagesInNotesHistory(requestId, oldUrlPath, newUrlPath, notesTable);
                            // The trailing slash in oldUrlPath stops note 42 from matching a URL
                            // for note 421. Text already rewritten no longer contains the old
                            // path, so running a page again changes nothing.
                            if (description != null && description.contains(oldUrlPath)) {
                                LOGGER.log(Level.INFO, "desc contains oldUrl notesId", new Object[]{oldNotesId});
                                description = getImageReplacedDescription(oldUrlPath, newUrlPath, description);
                                rowI.set("NOTESTEXT", description);
                                // Only rows whose text changed are marked for update; the batch
                                // update below writes them.
                                dataObject.updateRow(rowI);
                            }
                            lastInlineImageMigratedIndex = notesId;
                        }
                        // The whole page is written in one update before the next page is fetched.
                        DataAccessUtil.getInstance().update(dataObject);
                        LOGGER.log(Level.INFO, "Persisting notes image update.");
                        // Offset paging stays correct because rewriting NOTESTEXT does not change
                        // which rows the NOTESID criteria match.
                        start += row;
                        query.setRange(new Range(start, row));
                        dataObject = DataAccessUtil.getInstance().get(query);
                        // Stored as the last id + 1, for example 1000043 after note 1000042, so a
                        // rerun starts after it. This is saved after the next fetch; a crash in
                        // between only repeats a page, and repeating a page is harmless.
                        helpdeskMeta.put(notesTable + "_lastIndex", lastInlineImageMigratedIndex + 1);
                        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(MIGRATIONMETA, NOTEINLINEIMAGEMIGRATION, helpdeskMeta.toString(), null, helpdesk);
                    }
                }
                // Attachment history is handled once, after both notes tables, and before the
                // helpdesk is flagged complete; if it throws, the flag at the next line is not
                // set.
                updateNotesIdInAttachmentHistory(helpdesk, helpdeskMeta, seqRange);
                helpdeskMeta.put(ISCOMPLETED, true);
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(MIGRATIONMETA, NOTEINLINEIMAGEMIGRATION, helpdeskMeta.toString(), null, helpdesk);
            }
        } catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception while performing notes inline image migration", e);
        } finally {
            MDHThreadLocal.setHelpdeskId(defaultHelpdesk);
        }
    }

    /**
     * Upper bound for the note pass: the CURRENTBATCHEND of the Notes.NOTESID sequence for this
     * helpdesk, or the end of the range when that sequence row is missing.
     */
    private long getCurrentSeqGenValue(Long helpDeskID, Map.Entry<Long, Long> seqRange) throws Exception {
        Criteria seqCrit = new Criteria(Column.getColumn("SDSeqGenState", "SEQNAME"), ("Notes.NOTESID"), 0);
        seqCrit = seqCrit.and(Column.getColumn("SDSeqGenState", "HELPDESKID"), helpDeskID, 0);
        DataObject dob = DataAccessUtil.getInstance().get("SDSeqGenState", seqCrit);
        if(dob.containsTable("SDSeqGenState")) {
            Row row = dob.getFirstRow("SDSeqGenState");
            return row.getLong("CURRENTBATCHEND");
        }
        return seqRange.getValue();
    }

    /**
     * Rewrites the src and data-video-id attributes of img elements whose value starts with
     * oldPath, then serialises the body; other tags that carry the old path are left as they are.
     */
    private String getImageReplacedDescription(String oldPath, String newPath, String description) throws Exception {
        // Jsoup wraps a fragment in html/head/body, which is why body().html() is returned below
        // instead of the whole document.
        Document htmlDoc = Jsoup.parse(description);
        Elements imageElements = htmlDoc.getElementsByTag("img");
        for (Element img : imageElements) {
            String imageSrc = img.attr("src");
            if (imageSrc.startsWith(oldPath)) {
                // String.replaceAll treats oldPath as a regex; these paths contain only letters,
                // digits, '/' and '_', so they match literally. Every occurrence in the attribute
                // is replaced, not just the prefix.
                imageSrc = imageSrc.replaceAll(oldPath, newPath);
                img.attr("src", imageSrc);
            }
            String videoSrc = img.attr("data-video-id");
            if (videoSrc.startsWith(oldPath)) {
                // Same rewrite for the video id attribute, through commons-lang RegExUtils, which
                // also treats oldPath as a regex.
                videoSrc = RegExUtils.replaceAll(videoSrc, oldPath, newPath);
                img.attr("data-video-id", videoSrc);
            }
        }
        htmlDoc = StringUtil.getInstance().getStringBasedOnJSOUPPrettyPrint(htmlDoc,false);
        // Only the inner body HTML is returned; anything Jsoup placed in head during parsing is
        // dropped from the stored text.
        return htmlDoc.body().html();
    }

    /**
     * Shifts the note ids held in the DESCRIPTION of note-attachment history rows by the range
     * start, pages through live and archive history, and saves its resume points in the nested
     * attachment-history JSON.
     */
    private void updateNotesIdInAttachmentHistory(Long helpdesk, JSONObject helpdeskMeta, Map.Entry<Long, Long> seqRange) throws Exception {
        LOGGER.log(Level.INFO, "Inside updateNotesIdInAttachmentHistory");
        // org.json stores the object by reference, so putting the fresh object into helpdeskMeta
        // makes every later change to it appear in helpdeskMeta.toString() when that is saved.
        JSONObject attachmentHistoryMigrationMeta = helpdeskMeta.optJSONObject(ATTACHMENTHISTORYMETA, new JSONObject());
        if(attachmentHistoryMigrationMeta.isEmpty()){
            helpdeskMeta.put(ATTACHMENTHISTORYMETA, attachmentHistoryMigrationMeta);
        }
        // Lets a rerun skip this step after it finished and a later step failed before the
        // helpdesk was flagged complete.
        if(attachmentHistoryMigrationMeta.optBoolean(ISCOMPLETED)){
            return;
        }
        // update notesId in attachment history:
        for(String historyTable: Arrays.asList("WorkOrderHistory", "Arc_WorkOrderHistory")){
            // Resume point per history table; on the first run it defaults to the range start.
            Long lastMigratedHistoryId = attachmentHistoryMigrationMeta.optLong(historyTable + "_lastIndex", seqRange.getKey());
            LOGGER.log(Level.INFO, "Last migrated history id {0}",new Object[]{lastMigratedHistoryId});
            SelectQuery query = new SelectQueryImpl(Table.getTable(historyTable));
            query.addSelectColumn(Column.getColumn(historyTable, "HISTORYID"));
            query.addSelectColumn(Column.getColumn(historyTable, "OPERATION"));
            query.addSelectColumn(Column.getColumn(historyTable, "DESCRIPTION"));
            int start = 1;
            // Page size for history rows; larger than the notes page because only three short
            // columns are read.
            int rowCount = 10000;
            query.setRange(new Range(start, rowCount));
            Criteria criteria = new Criteria(Column.getColumn(historyTable, "OPERATION"),
                    new String[]{"NOTES_ATT_ADD", "NOTES_ATT_DELETE"}, 8);
            // HISTORYID is compared with the saved resume id, so a rerun continues from the last
            // saved page.
            criteria = criteria.and(new Criteria(Column.getColumn(historyTable, "HISTORYID"), lastMigratedHistoryId, 5));
            query.setCriteria(criteria);
            // Ascending HISTORYID order makes the id saved after each page the highest one
            // processed.
            query.addSortColumn(new SortColumn(Column.getColumn(historyTable, "HISTORYID"), true));
            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            while(dataObject.containsTable(historyTable)) {
                Iterator rows = dataObject.getRows(historyTable);
                while(rows.hasNext()){
                    Row row = (Row) rows.next();
                    String notesIdString = row.getString("DESCRIPTION");
                    Long oldNoteId = null;
                    try {
                        // DESCRIPTION is expected to hold a note id; a row whose text is not a
                        // number is skipped and does not move lastMigratedHistoryId.
                        oldNoteId = Long.valueOf(notesIdString);
                    } catch (NumberFormatException e){
                        continue;
                    }
                    // Example: with a range start of 1000000, "42" becomes "1000042", while
                    // "1000042" is left alone; this is why running a page again does not shift an
                    // id twice.
                    if(oldNoteId < seqRange.getKey()) {
                        Long newNoteId = oldNoteId + seqRange.getKey();
                        row.set("DESCRIPTION", newNoteId.toString());
                    }
                    lastMigratedHistoryId = row.getLong("HISTORYID");
                    // Every numeric row is marked for update, changed or not; the batch update
                    // below writes them.
                    dataObject.updateRow(row);
                }
                DataAccessUtil.getInstance().update(dataObject);
                start += rowCount;
                query.setRange(new Range(start, rowCount));
                LOGGER.log(Level.INFO,"Fetching notes attachment history to update.");
                dataObject = DataAccessUtil.getInstance().get(query);
                // Saved without +1, unlike the notes indexes; reprocessing a row is harmless
                // because of the range-start check above.
                attachmentHistoryMigrationMeta.put(historyTable + "_lastIndex", lastMigratedHistoryId);
                // The whole helpdeskMeta is saved, and it includes this nested object by
                // reference.
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(MIGRATIONMETA, NOTEINLINEIMAGEMIGRATION, helpdeskMeta.toString(), null, helpdesk);
            }
        }
        attachmentHistoryMigrationMeta.put(ISCOMPLETED, true);
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(MIGRATIONMETA, NOTEINLINEIMAGEMIGRATION, helpdeskMeta.toString(), null, helpdesk);
    }

    /**
     * Rewrites old note URLs inside the NOTE history diffs of one request, in the previous and
     * current values, using the live or archive history tables that match notesTable. It runs one
     * query for each migrated note.
     */
    private void updateInlineImagesInNotesHistory(Long requestId, String oldPath, String newPath, String notesTable) throws Exception {
        String historyTable;
        String historyDiffTable;
        String moduleTable;
        // Archived notes pair with the archive history, diff and request tables; all other notes
        // pair with the live ones.
        if(notesTable.equalsIgnoreCase("Arc_WorkOrder_Notes")) {
            historyTable = "Arc_WorkOrderHistory";
            historyDiffTable = "Arc_WorkOrderHistoryDiff";
            moduleTable = "Arc_WorkOrder";
        } else {
            historyTable = "WorkOrderHistory";
            historyDiffTable = "WorkOrderHistoryDiff";
            moduleTable = "WorkOrder";
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(historyDiffTable));
        query.addSelectColumn(Column.getColumn(historyDiffTable, "HISTORYDIFFID"));
        query.addSelectColumn(Column.getColumn(historyDiffTable, "CURRENT_VALUE"));
        query.addSelectColumn(Column.getColumn(historyDiffTable, "PREV_VALUE"));
        query.addSelectColumn(Column.getColumn(historyDiffTable, "COLUMNNAME"));
        // Diff rows reach the request through their history row, so the request id filter can be
        // applied on the module table.
        query.addJoin(new Join(historyDiffTable, historyTable, new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, 2));
        query.addJoin(new Join(historyTable, moduleTable, new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
        query.setCriteria(new Criteria(Column.getColumn(moduleTable, "WORKORDERID"), requestId, 0));
        // This ANDs onto the criteria set on the previous line, so that call must come first or
        // getCriteria would have nothing to extend.
        query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn(historyDiffTable, "COLUMNNAME"), "NOTE", 0)));
        // The flag passed here relates to case handling, while the check below uses
        // String.contains, which is case-sensitive; a row the query matches without an exact match
        // is left untouched.
        Criteria valueCriteria = new Criteria(Column.getColumn(historyDiffTable, "PREV_VALUE"), oldPath, 22, false);
        valueCriteria = valueCriteria.or(new Criteria(Column.getColumn(historyDiffTable, "CURRENT_VALUE"), oldPath, 22, false));
        query.setCriteria(query.getCriteria().and(valueCriteria));

        LOGGER.log(Level.INFO, "Query to get history diffs to update inline images {0}",
                new Object[]{RelationalAPI.getInstance().getSelectSQL(query)});
        DataObject dataObject = DataAccessUtil.getInstance().get(query);
        if(dataObject.containsTable(historyDiffTable)){
            LOGGER.log(Level.INFO, "History diff data count {0}", new Object[]{dataObject.size(historyDiffTable)});
            Iterator rows = dataObject.getRows(historyDiffTable);
            while(rows.hasNext()){
                Row row = (Row) rows.next();
                String prevValue = row.getString("PREV_VALUE");
                String currentValue = row.getString("CURRENT_VALUE");
                // Each side is rewritten only when it holds the old path, so a diff with the path
                // in only one value keeps the other value byte for byte.
                if((prevValue != null && prevValue.contains(oldPath)) || (currentValue != null && currentValue.contains(oldPath))) {
                    if (prevValue != null && prevValue.contains(oldPath)) {
                        prevValue = getImageReplacedDescription(oldPath, newPath, prevValue);
                        row.set("PREV_VALUE", prevValue);
                    }
                    if (currentValue != null && currentValue.contains(oldPath)) {
                        currentValue = getImageReplacedDescription(oldPath, newPath, currentValue);
                        row.set("CURRENT_VALUE", currentValue);
                    }
                    dataObject.updateRow(row);
                }
            }
            // All diff rows of the request are written in one update after the loop.
            DataAccessUtil.getInstance().update(dataObject);
        }
    }

    // =====================================================================================
    // Migration helpers based on OLD_NOTES_ID
    // =====================================================================================
    private void doInlineImageMigrationUsingOldId(){
        // Restored in the finally block, as in executeTask, after the per-helpdesk switching.
        Long defaultHelpdesk = MDHThreadLocal.getHelpdesk();
        try {
            Set helpdesks = MDHSettings.getInstance().getAllHelpdeskNames().keySet();
            for(Object helpdesk_i : helpdesks){
                // The try sits inside the loop, so a failure in one helpdesk is logged and the
                // loop moves on to the next; that helpdesk stays incomplete and resumes on a later
                // run.
                try {
                    Long helpdesk = (Long) helpdesk_i;
                    MDHThreadLocal.setHelpdeskId(helpdesk);
                    // Progress for this path is kept under its own category and name, apart from
                    // the range-offset path's MIGRATIONMETA entry.
                    String helpdeskMetaString = GlobalConfigUtil.getInstance().getGlobalConfigValue(NOTE_INLINE_MIGRATION_WITH_OLD_ID, NOTE_INLINE_MIGRATION_WITH_OLD_ID, "{}");
                    JSONObject helpdeskMeta = new JSONObject(helpdeskMetaString);
                    if(helpdeskMeta.optBoolean(ISCOMPLETED)){
                        // Same clean-up as in executeTask: a completed entry is reduced to the
                        // flag alone.
                        if(helpdeskMeta.keySet().size() > 1){
                            helpdeskMeta = new JSONObject().put(ISCOMPLETED, true);
                            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(NOTE_INLINE_MIGRATION_WITH_OLD_ID, NOTE_INLINE_MIGRATION_WITH_OLD_ID, helpdeskMeta.toString(), null, helpdesk);
                        }
                        continue;
                    }
                    LOGGER.log(Level.INFO, "Proceeding OLD_NOTES_ID based inline image migration for helpdesk {0}", new Object[]{helpdesk});
                    // Here the range is used only for the default resume index; old ids come from
                    // OLD_NOTES_ID, not from subtraction.
                    Map<Long,Long> portalRange = MDHSettings.getInstance().getAllowedRange(helpdesk);
                    if(portalRange.isEmpty()){
                        LOGGER.log(Level.SEVERE, "Portal range not found for helpdesk {0}",new Object[]{helpdesk});
                        throw new SDPAPIException(4510, "Portal range not found for helpdesk");
                    }
                    // First entry only; its key is the starting NOTESID when no resume index has
                    // been saved.
                    Map.Entry<Long, Long> seqRange = portalRange.entrySet().iterator().next();
                    List<String[]> tablesForQueryConstruction = new ArrayList<>();
                    tablesForQueryConstruction.add(new String[]{"NotesImages","Notes","WorkOrderNotes"});
                    tablesForQueryConstruction.add(new String[]{"Arc_NotesImages", "Arc_WorkOrder_Notes", "Arc_WorkOrder_Notes"});
                    // This path has no IT-helpdesk skip and no fixed upper bound; every note at or
                    // above the resume index is considered.
                    for(String[] tables : tablesForQueryConstruction){
                        String imageTable = tables[0];
                        String notesTable = tables[1];
                        String moduleTable = tables[2];
                        // Resume point for this table; the + 1 used when it is saved keeps the
                        // GREATER_EQUAL criterion from repeating the last note.
                        long lastInlineImageMigratedIndex = helpdeskMeta.optLong(notesTable + "_lastIndex", seqRange.getKey());
                        int start = 1;
                        int row = 2000;
                        LOGGER.log(Level.INFO, "Last inline image migrated notes id for {0} table in helpdesk {1} is {2}",new Object[]{notesTable, helpdesk, lastInlineImageMigratedIndex});
                        SelectQuery query = new SelectQueryImpl(Table.getTable(notesTable));
                        query.addSelectColumn(new Column(notesTable, "NOTESID"));
                        query.addSelectColumn(new Column(notesTable, "NOTESTEXT"));
                        query.addSelectColumn(new Column(notesTable, "HELPDESKID"));
                        query.addSelectColumn(new Column(notesTable, "OLD_NOTES_ID"));
                        query.addSelectColumn(new Column(moduleTable, "NOTESID"));
                        query.addSelectColumn(new Column(moduleTable, "WORKORDERID"));
                        query.addJoin(new Join(notesTable, imageTable, new String[]{"NOTESID"}, new String[]{"NOTESID"}, 2));
                        if(!notesTable.equalsIgnoreCase("Arc_WorkOrder_Notes")) {
                            query.addJoin(new Join(notesTable, moduleTable, new String[]{"NOTESID"}, new String[]{"NOTESID"}, 2));
                        }
                        Criteria criteria = new Criteria(Column.getColumn(notesTable, "HELPDESKID"), helpdesk, 0);
                        criteria = criteria.and(new Criteria(Column.getColumn(notesTable, "NOTESID"), lastInlineImageMigratedIndex, QueryConstants.GREATER_EQUAL));
                        // Second filter on OLD_NOTES_ID; rows that still arrive with a null value
                        // are handled in the loop.
                        criteria = criteria.and(new Criteria(Column.getColumn(notesTable, "OLD_NOTES_ID"), null, 1));
                        query.setCriteria(criteria);
                        query.setRange(new Range(start, row));
                        query.addSortColumn(new SortColumn(notesTable, "NOTESID", Boolean.TRUE));
                        LOGGER.log(Level.INFO, "Query to get notes for OLD_NOTES_ID based image migration {0}",
                                new Object[]{RelationalAPI.getInstance().getSelectSQL(query)});
                        DataObject dataObject = DataAccessUtil.getInstance().get(query);
                        while(dataObject.containsTable(notesTable)){
                            Iterator rows = dataObject.getRows(notesTable);
                            while(rows.hasNext()){
                                Row rowI = (Row) rows.next();
                                Long notesId = rowI.getLong("NOTESID");
                                String description = rowI.getString("NOTESTEXT");
                                Object oldNotesIdObj = rowI.get("OLD_NOTES_ID");
                                Row workOrderRow = dataObject.getRow(moduleTable, new Criteria(Column.getColumn(moduleTable, "NOTESID"), notesId, 0));
                                // Notes without an old id are counted as processed, so the resume
                                // index moves past them.
                                if (oldNotesIdObj == null) {
                                    lastInlineImageMigratedIndex = notesId; // mark processed
                                    continue;
                                }
                                // Parsed through toString so that the value works whatever numeric
                                // type the column comes back as.
                                long oldNotesId = Long.parseLong(oldNotesIdObj.toString());
                                // No request row, or an old id equal to the current id, means no
                                // URL can differ; the note is marked processed and skipped.
                                if (workOrderRow == null || oldNotesId == notesId) {
                                    lastInlineImageMigratedIndex = notesId;
                                    continue;
                                }
                                Long requestId = workOrderRow.getLong("WORKORDERID");
                                String oldUrlPath = "/api/v3";
                                String newUrlPath = "/api/v3";
                                if(notesTable.equalsIgnoreCase("Arc_WorkOrder_Notes")){
                                    // Example: OLD_NOTES_ID 42, NOTESID 5000123 and request 7
                                    // rewrite /api/v3/archive_requests/7/archive_notes/42/ to
                                    // /api/v3/archive_requests/7/archive_notes/5000123/.
                                    oldUrlPath = oldUrlPath + "/archive_requests/" + requestId + "/archive_notes/" + oldNotesId + "/";
                                    newUrlPath = newUrlPath + "/archive_requests/" + requestId + "/archive_notes/" + notesId + "/";
                                } else {
                                    oldUrlPath = oldUrlPath + "/requests/" + requestId + "/notes/" + oldNotesId + "/";
                                    newUrlPath = newUrlPath + "/requests/" + requestId + "/notes/" + notesId + "/";
                                }
                                // History diffs are rewritten for the request before the note
                                // text, the same order as the other path.
                                updateInlineImagesInNotesHistory(requestId, oldUrlPath, newUrlPath, notesTable);
                                // The trailing slash in the path keeps old id 42 from matching a
                                // URL for 421.
                                if (description != null && description.contains(oldUrlPath)) {
                                    LOGGER.log(Level.INFO, "desc contains oldUrl for notesId {0}, oldNotesId {1}", new Object[]{notesId, oldNotesId});
                                    description = getImageReplacedDescription(oldUrlPath, newUrlPath, description);
                                    rowI.set("NOTESTEXT", description);
                                    dataObject.updateRow(rowI);
                                }
                                lastInlineImageMigratedIndex = notesId;
                            }
                            // The page is written in one update, then the next page is fetched by
                            // offset; text changes do not affect the criteria, so offsets stay
                            // valid.
                            DataAccessUtil.getInstance().update(dataObject);
                            LOGGER.log(Level.INFO, "Persisting notes image update for OLD_NOTES_ID based migration.");
                            start += row;
                            query.setRange(new Range(start, row));
                            dataObject = DataAccessUtil.getInstance().get(query);
                            // Saved as last id + 1 after the next fetch; a crash in between only
                            // repeats a page, and repeated rows no longer contain the old path.
                            helpdeskMeta.put(notesTable + "_lastIndex", lastInlineImageMigratedIndex + 1);
                            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(NOTE_INLINE_MIGRATION_WITH_OLD_ID, NOTE_INLINE_MIGRATION_WITH_OLD_ID, helpdeskMeta.toString(), null, helpdesk);
                        }
                    }
                    // After inline images, update attachment history references using OLD_NOTES_ID mapping
                    updateNotesIdInAttachmentHistoryUsingOldId(helpdesk, helpdeskMeta);
                    // Set only after the attachment-history step returns without throwing;
                    // otherwise the catch below leaves the helpdesk incomplete.
                    helpdeskMeta.put(ISCOMPLETED, true);
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(NOTE_INLINE_MIGRATION_WITH_OLD_ID, NOTE_INLINE_MIGRATION_WITH_OLD_ID, helpdeskMeta.toString(), null, helpdesk);
                } catch (Exception e){
                    // The helpdesk is taken from helpdesk_i because the typed variable is declared
                    // inside the try and is not visible here.
                    LOGGER.log(Level.SEVERE, "Error while updating notes image migration for helpdesk {0}:: {1}", new Object[]{helpdesk_i, e});
                }
            }
        } finally {
            MDHThreadLocal.setHelpdeskId(defaultHelpdesk);
        }
    }

    /**
     * Replaces old note ids in note-attachment history DESCRIPTION values with the NOTESID whose
     * OLD_NOTES_ID equals them, for live and archive history, paging and saving progress in the
     * nested JSON.
     */
    private void updateNotesIdInAttachmentHistoryUsingOldId(Long helpdesk, JSONObject helpdeskMeta) throws Exception {
        LOGGER.log(Level.INFO, "Inside updateNotesIdInAttachmentHistoryUsingOldId for helpdesk {0}", new Object[]{helpdesk});
        // As in the range-offset step, the new object is put into helpdeskMeta by reference, so
        // later updates to it are saved with helpdeskMeta.
        JSONObject attachmentHistoryMeta = helpdeskMeta.optJSONObject(ATTACHMENT_HISTORY_WITH_OLD_ID, new JSONObject());
        if(attachmentHistoryMeta.isEmpty()){
            helpdeskMeta.put(ATTACHMENT_HISTORY_WITH_OLD_ID, attachmentHistoryMeta);
        }
        // Lets a rerun skip the step when only the helpdesk-level completion flag failed to save.
        if(attachmentHistoryMeta.optBoolean(ISCOMPLETED)){
            return;
        }
        // Process both live and archive tables
        String[][] historyAndNoteTables = new String[][]{
                {"WorkOrderHistory", "Notes"},
                {"Arc_WorkOrderHistory", "Arc_WorkOrder_Notes"}
        };

        // Each pair links a history table to the notes table whose OLD_NOTES_ID mapping applies to
        // its rows.
        for(String[] pair : historyAndNoteTables){
            String historyTable = pair[0];
            String notesTable = pair[1];
            // Defaults to 0, so the first run scans all matching history rows, not only those
            // above the range start.
            Long lastMigratedHistoryId = attachmentHistoryMeta.optLong(historyTable + "_lastIndex", 0L);
            LOGGER.log(Level.INFO, "Last migrated history id for {0}: {1}", new Object[]{historyTable, lastMigratedHistoryId});
            SelectQuery query = new SelectQueryImpl(Table.getTable(historyTable));
            query.addSelectColumn(Column.getColumn(historyTable, "HISTORYID"));
            query.addSelectColumn(Column.getColumn(historyTable, "OPERATION"));
            query.addSelectColumn(Column.getColumn(historyTable, "DESCRIPTION"));
            int start = 1;
            int rowCount = 10000;
            query.setRange(new Range(start, rowCount));
            Criteria criteria = new Criteria(Column.getColumn(historyTable, "OPERATION"),
                    new String[]{"NOTES_ATT_ADD", "NOTES_ATT_DELETE"}, 8);
            // HISTORYID is compared with the saved resume id, which lets a rerun pick up from the
            // last saved page.
            criteria = criteria.and(new Criteria(Column.getColumn(historyTable, "HISTORYID"), lastMigratedHistoryId, 5));
            query.setCriteria(criteria);
            // Ascending HISTORYID order makes the last row of each page the resume point that gets
            // saved.
            query.addSortColumn(new SortColumn(Column.getColumn(historyTable, "HISTORYID"), true));
            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            while(dataObject.containsTable(historyTable)) {
                // First pass: collect all old note IDs from this batch
                Set<Long> oldNoteIds = new HashSet<>();
                // Gathering every id of the page first allows the mapping to be loaded with a few
                // IN-style queries instead of one lookup per row.
                Iterator firstPass = dataObject.getRows(historyTable);
                while(firstPass.hasNext()){
                    Row row = (Row) firstPass.next();
                    try {
                        // Non-numeric descriptions are left out of the lookup set and are skipped
                        // again in the second pass.
                        oldNoteIds.add(Long.valueOf(row.getString("DESCRIPTION")));
                    } catch (NumberFormatException ignored){}
                }
                // Bulk-load mappings for all collected old IDs
                Map<Long, Long> oldToNewMap = buildOldToNewNoteIdMap(notesTable, oldNoteIds);
                // Only the contents are dropped here; the set was already consumed by the mapping
                // load.
                oldNoteIds.clear();
                // Second pass: update DESCRIPTION with mapped IDs
                Iterator rows = dataObject.getRows(historyTable);
                while(rows.hasNext()){
                    Row row = (Row) rows.next();
                    String notesIdString = row.getString("DESCRIPTION");
                    try {
                        Long oldNoteId = Long.valueOf(notesIdString);
                        Long newNoteId = oldToNewMap.get(oldNoteId);
                        // Only ids with a mapping to a different NOTESID are rewritten and marked
                        // for update; the rest are left as they are.
                        if(newNoteId != null && !newNoteId.equals(oldNoteId)) {
                            row.set("DESCRIPTION", newNoteId.toString());
                            dataObject.updateRow(row);
                        }
                    } catch (NumberFormatException ignored){}
                    // Advanced for every row, numeric or not, unlike the range-offset step, which
                    // skips non-numeric rows before advancing.
                    lastMigratedHistoryId = row.getLong("HISTORYID");
                }
                // Writes only the rows marked above, in one update for the page.
                DataAccessUtil.getInstance().update(dataObject);
                start += rowCount;
                query.setRange(new Range(start, rowCount));
                LOGGER.log(Level.INFO, "Fetching next batch of notes attachment history to update.");
                dataObject = DataAccessUtil.getInstance().get(query);
                // Saved without +1, after the next page is fetched, and stored through the shared
                // nested object.
                attachmentHistoryMeta.put(historyTable + "_lastIndex", lastMigratedHistoryId);
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(NOTE_INLINE_MIGRATION_WITH_OLD_ID, NOTE_INLINE_MIGRATION_WITH_OLD_ID, helpdeskMeta.toString(), null, helpdesk);
            }
        }
        attachmentHistoryMeta.put(ISCOMPLETED, true);
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(NOTE_INLINE_MIGRATION_WITH_OLD_ID, NOTE_INLINE_MIGRATION_WITH_OLD_ID, helpdeskMeta.toString(), null, helpdesk);
    }

    /**
     * Bulk-loads OLD_NOTES_ID -> NOTESID mapping for a set of old note IDs from the notes table.
     * Loads in batches of 1000.
     */
    private Map<Long, Long> buildOldToNewNoteIdMap(String notesTable, Set<Long> oldNoteIds) throws Exception {
        // Keyed by OLD_NOTES_ID with NOTESID as the value; ids without a matching note are simply
        // absent, and callers read that as "leave unchanged".
        Map<Long, Long> map = new HashMap<>();
        // An empty set returns at once and issues no query.
        if(oldNoteIds.isEmpty()) return map;
        List<Long> idList = new ArrayList<>(oldNoteIds);
        int batchSize = 1000;
        for(int i = 0; i < idList.size(); i += batchSize){
            // Example: 2500 ids give subList views over indexes 0–999, 1000–1999 and 2000–2499,
            // one query each.
            List<Long> batch = idList.subList(i, Math.min(i + batchSize, idList.size()));
            SelectQuery mapQuery = new SelectQueryImpl(Table.getTable(notesTable));
            mapQuery.addSelectColumn(Column.getColumn(notesTable, "NOTESID"));
            mapQuery.addSelectColumn(Column.getColumn(notesTable, "OLD_NOTES_ID"));
            // The query filters only on OLD_NOTES_ID in the batch; it adds no helpdesk criterion.
            mapQuery.setCriteria(new Criteria(Column.getColumn(notesTable, "OLD_NOTES_ID"), batch.toArray(), 8));
            DataObject mapDo = DataAccessUtil.getInstance().get(mapQuery);
            if(mapDo.containsTable(notesTable)){
                Iterator mapItr = mapDo.getRows(notesTable);
                while(mapItr.hasNext()){
                    Row mapRow = (Row) mapItr.next();
                    // Read through toString, like the notes pass, so that the column type does not
                    // matter.
                    Long oldId = Long.parseLong(mapRow.get("OLD_NOTES_ID").toString());
                    Long newId = mapRow.getLong("NOTESID");
                    if(!oldId.equals(newId)) { // only store actual remaps
                        // If two notes share an OLD_NOTES_ID, the row read last overwrites the
                        // earlier entry.
                        map.put(oldId, newId);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Only logs the current time in milliseconds; it changes no field, and executeTask reads none.
     */
    @Override
    public void stopTask() throws TaskExecutionException {
        LOGGER.log(Level.INFO,"Note inline image migration stopped ::: {0}", new Object[]{System.currentTimeMillis()});
    }
}
