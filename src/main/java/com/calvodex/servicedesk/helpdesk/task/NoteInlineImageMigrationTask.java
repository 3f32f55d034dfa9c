/*
 * Rewrites note links after note ids were shifted into each helpdesk's portal id range, so old
 * note numbers embedded in stored HTML and history point at the new ids. executeTask walks every
 * helpdesk and pages through live and archived notes that have inline images; for each note it
 * rewrites matching image and video paths in the note text and in that request's note history
 * diffs, then renumbers note ids kept in attachment history rows. Progress for each helpdesk is
 * kept in one JSON document in global config, saved after every page, so a later run resumes where
 * a failed one stopped. The thread-local helpdesk is switched per helpdesk and restored at the
 * end.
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

public class NoteInlineImageMigrationTask implements Task{

    private static final Logger LOGGER = Logger.getLogger(NoteInlineImageMigrationTask.class.getName());
	/**
	 * Global config category and name under which the per-helpdesk progress JSON is stored,
	 * followed by the JSON keys used inside it.
	 */
	private static final String NOTEINLINEIMAGEMIGRATION="NoteInlineImageMigration";
	private static final String MIGRATIONMETA="MigrationMeta";
	private static final String ATTACHMENTHISTORYMETA="attachmentHistoryMeta";
	private static final String ISCOMPLETED="isCompleted";

	public void executeTask(TaskContext context) throws TaskExecutionException {
		LOGGER.log(Level.INFO, "Note inline image migration started ::: {0}",System.currentTimeMillis());
		// Remembered so the finally block can put the thread back on the helpdesk it started with.
		Long defaultHelpdesk = MDHThreadLocal.getHelpdesk();
		try {
			Set helpdesks = MDHSettings.getInstance().getAllHelpdeskNames().keySet();
			for(Object helpdeskEntry: helpdesks){
				Long helpdesk= (Long) helpdeskEntry;
				MDHThreadLocal.setHelpdeskId(helpdesk);
				Map<Long, Long> portalRange = MDHSettings.getInstance().getAllowedRange(helpdesk);
				// A helpdesk without a portal range is logged and skipped, so later helpdesks are
				// still processed in this run.
				if (portalRange.isEmpty()) {
                    LOGGER.log(Level.SEVERE, "Portal range not found for helpdesk {0}", helpdesk);
                    continue;
                }
				// Missing config yields an empty JSON object, which means nothing has been
				// migrated for this helpdesk yet.
				String helpdeskMetaString = GlobalConfigUtil.getInstance().getGlobalConfigValue(MIGRATIONMETA, NOTEINLINEIMAGEMIGRATION,"{}");
				JSONObject helpdeskMeta = new JSONObject(helpdeskMetaString);
				if(helpdeskMeta.optBoolean(ISCOMPLETED)){
					// A finished helpdesk whose JSON still holds progress keys is collapsed to
					// just the completion flag, so later runs only check that flag.
					if(helpdeskMeta.keySet().size() > 1){
						helpdeskMeta = new JSONObject().put(ISCOMPLETED, true);
						GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(MIGRATIONMETA, NOTEINLINEIMAGEMIGRATION, helpdeskMeta.toString(),null,helpdesk);
					}
					continue;
				}

				// IT helpdesks are marked completed without touching any notes.
				if(MDHSettings.getInstance().isITHelpdesk()){
					helpdeskMeta.put(ISCOMPLETED, true);
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(MIGRATIONMETA, NOTEINLINEIMAGEMIGRATION, helpdeskMeta.toString(),null,helpdesk);
					continue;
				}

				LOGGER.log(Level.INFO, "Proceeding migration for helpdesk {0}", helpdesk);
				// The first range entry supplies both numbers used below: the key is the offset
				// added to old note ids and the lowest id scanned, the value is the fallback upper
				// bound.
				Map.Entry<Long, Long> seqRange = portalRange.entrySet().iterator().next();
				// Java evaluates the default argument eagerly, so the sequence table is queried on
				// every run even when a stored upper bound exists. That bound is fixed on the
				// first run and saved, so notes created later are outside the scan.
				Long lastMigratedIndex = helpdeskMeta.optLong("lastMigratedIndex",getCurrentSeqGenValue(helpdesk, seqRange));
				if(!helpdeskMeta.has("lastMigratedIndex")){
					helpdeskMeta.put("lastMigratedIndex", lastMigratedIndex);
				}
				LOGGER.log(Level.INFO, "Last migrated notes id for  helpdesk {0} is {1}", new Object[]{helpdesk,lastMigratedIndex});

				List<String[]> tablesForQueryConstruction = new ArrayList<>();
				// Each entry names the image table, the notes table and the table holding the work
				// order id; archived notes keep the work order id in the notes table itself.
				tablesForQueryConstruction.add(new String[]{"NotesImages", "Notes", "WorkOrderNotes"});
				tablesForQueryConstruction.add(new String[]{"Arc_NotesImages", "Arc_WorkOrder_Notes", "Arc_WorkOrder_Notes"});
				for(String[] tables : tablesForQueryConstruction){
					String imageTable = tables[0];
					String notesTable = tables[1];
					String moduleTable = tables[2];
					// Per-table resume point; it starts at the range start and is later saved as
					// one past the last note processed.
					long lastInlineImageMigratedIndex = helpdeskMeta.optLong(notesTable+"_lastIndex",seqRange.getKey());
					int start = 1;
					// Page size of ten thousand notes per fetch and per persisted update.
					int row = 10000;

					LOGGER.log(Level.INFO, "Last inline image migrated notes id for {0} table in helpdesk {1} is {2}", new Object[]{notesTable,helpdesk,lastMigratedIndex});

					SelectQuery query = new SelectQueryImpl(Table.getTable(notesTable));
					query.addSelectColumn(new Column(notesTable, "NOTESID"));
					query.addSelectColumn(new Column(notesTable, "NOTESTEXT"));
					query.addSelectColumn(new Column(notesTable, "HELPDESKID"));
					query.addSelectColumn(new Column(moduleTable, "NOTESID"));
					query.addSelectColumn(new Column(moduleTable, "WORKORDERID"));
					// The inner join to the image table limits the scan to notes that have inline
					// images.
					query.addJoin(new Join(notesTable, imageTable, new String[]{"NOTESID"}, new String[]{"NOTESID"}, Join.INNER_JOIN));
					// For archived notes the module table is the notes table, so a second join
					// would join the table to itself.
					if(!notesTable.equalsIgnoreCase("Arc_WorkOrder_Notes")){
						query.addJoin(new Join(notesTable, moduleTable, new String[]{"NOTESID"}, new String[]{"NOTESID"}, Join.INNER_JOIN));
					}
					Criteria criteria = new Criteria(Column.getColumn(notesTable, "HELPDESKID"),helpdesk, QueryConstants.EQUAL);
					// Restricts the scan to this helpdesk's notes between the resume point and the
					// saved upper bound; ascending id order makes the last note seen the highest
					// processed id.
					criteria = criteria.and(new Criteria(Column.getColumn(notesTable, "NOTESID"),new Long[]{lastInlineImageMigratedIndex,lastMigratedIndex}, QueryConstants.BETWEEN));
					query.setCriteria(criteria);
					query.setRange(new Range(start,row));
					query.addSortColumn(new SortColumn(notesTable, "NOTESID", Boolean.TRUE));
					LOGGER.log(Level.INFO, "Query to get notes to update images {0}", RelationalAPI.getInstance().getSelectSQL(query));
					DataObject dataObject = DataAccessUtil.getInstance().get(query);
					// Each pass handles one page; the loop ends when a fetch returns no notes
					// rows.
					while (dataObject.containsTable(notesTable)) {
						Iterator rows = dataObject.getRows(notesTable);
						while (rows.hasNext()) {
							Row noteRow = (Row) rows.next();
							Long notesId = noteRow.getLong("NOTESID");
							String description = (String) noteRow.getString("NOTESTEXT");
							// Note ids were shifted by the start of the portal range; URLs may still carry the old id
							long oldNotesId = notesId-seqRange.getKey();
							Row workOrderRow = dataObject.getRow(moduleTable, new Criteria(Column.getColumn(moduleTable, "NOTESID"), notesId, QueryConstants.EQUAL));
							// Notes without a matching work order row are skipped and do not move
							// the resume point.
							if (workOrderRow == null) {
								continue;
							}
							Long requestId = workOrderRow.getLong("WORKORDERID");
							String oldUrlPath = "/api/v3";
							String newUrlPath = "/api/v3";
							if (notesTable.equalsIgnoreCase("Arc_WorkOrder_Notes")) {
								oldUrlPath = oldUrlPath + "/archive_requests/" + requestId + "/archive_notes/" + oldNotesId + "/";
								newUrlPath = newUrlPath + "/archive_requests/" + requestId + "/archive_notes/" + notesId + "/";
							} else {
								oldUrlPath = oldUrlPath + "/requests/" + requestId + "/notes/" + oldNotesId + "/";
								newUrlPath = newUrlPath + "/requests/" + requestId + "/notes/" + notesId + "/";
							}
							// History diffs are checked for every note, even when the note text
							// itself has no old link.
							updateInlineImagesInNotesHistory(requestId, oldUrlPath, newUrlPath, notesTable);

							// Only notes whose text contains the old path are rewritten and marked
							// for update; others are left untouched.
							if (description.contains(oldUrlPath)) {
								LOGGER.log(Level.INFO,"desc contains oldUrl notesId",oldNotesId);
								description = getImageReplacedDescription(oldUrlPath, newUrlPath, description);
								noteRow.set("NOTESTEXT", description);
								dataObject.updateRow(noteRow);
							}
							lastInlineImageMigratedIndex = notesId;
						}
						// Writes all changed rows of the current page in one update before the
						// next page is fetched.
						DataAccessUtil.getInstance().update(dataObject);
						LOGGER.log(Level.INFO, "Persisting notes image update.");
                        start = start +row;
                        query.setRange(new Range(start, row));
                        dataObject = DataAccessUtil.getInstance().get(query);
						// Progress is saved only after the page is persisted; the +1 keeps the
						// last processed note out of the inclusive range on a resumed run.
						helpdeskMeta.put(notesTable+"_lastIndex", lastInlineImageMigratedIndex+1);
						GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(MIGRATIONMETA, NOTEINLINEIMAGEMIGRATION, helpdeskMeta.toString(),null,helpdesk);
					}
				}
				// Attachment history is renumbered once both notes tables are done, and only then
				// is the helpdesk marked complete.
				updateNotesIdInAttachmentHistory(helpdesk, helpdeskMeta, seqRange);
				helpdeskMeta.put(ISCOMPLETED, true);
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(MIGRATIONMETA, NOTEINLINEIMAGEMIGRATION, helpdeskMeta.toString(),null,helpdesk);
			}
		} catch (Exception e){
			// Any exception ends the whole run, so later helpdesks wait for the next execution;
			// saved progress lets the failed helpdesk resume.
			LOGGER.log(Level.SEVERE, "Exception while performing notes inline image migration", e);
		} finally {
            // Restores the helpdesk the task started on, whether the loop finished or failed.
            MDHThreadLocal.setHelpdeskId(defaultHelpdesk);
		}
	}

	/**
	 * Reads the current batch end of the notes id sequence for this helpdesk; when no sequence row
	 * exists, the end of the portal range is used as the upper bound.
	 */
	private long getCurrentSeqGenValue(Long helpDeskID, Map.Entry<Long, Long> seqRange) throws Exception{
		Criteria seqCrit = new Criteria(Column.getColumn("SDSeqGenState","SEQNAME"), "Notes.NOTESID", QueryConstants.EQUAL);
		seqCrit = seqCrit.and(Column.getColumn("SDSeqGenState","HELPDESKID"), helpDeskID, QueryConstants.EQUAL);
		DataObject dob = DataAccessUtil.getInstance().get("SDSeqGenState", seqCrit);
		if(dob.containsTable("SDSeqGenState")){
			Row row = dob.getFirstRow("SDSeqGenState");
			return row.getLong("CURRENTBATCHEND");
		}else{
			return seqRange.getValue();
		}
	}

	/**
	 * Parses the HTML and changes only img elements whose src or data-video-id starts with the old
	 * path; text elsewhere that contains the path is not changed. Only the body's inner HTML is
	 * returned, so any html and head wrapper around the input is not part of the result.
	 */
	private String getImageReplacedDescription(String oldPath, String newPath, String description) throws Exception{
		Document htmlDoc = Jsoup.parse(description);
		Elements imageElements = htmlDoc.getElementsByTag("img");
		for (Element img : imageElements) {
			String imageSrc = img.attr("src");
			if (imageSrc.startsWith(oldPath)) {
				imageSrc = imageSrc.replaceAll(oldPath, newPath);
				img.attr("src", imageSrc);
			}

			String videoSrc = img.attr("data-video-id");
			if(videoSrc.startsWith(oldPath)){
				videoSrc = RegExUtils.replaceAll(videoSrc, oldPath, newPath);
				img.attr("data-video-id", videoSrc);
			}
		}
		// The returned document replaces the parsed one, so the serialized body reflects that
		// helper's output settings.
		htmlDoc = StringUtil.getInstance().getStringBasedOnJSOUPPrettyPrint(htmlDoc, false);
		return htmlDoc.body().html();
	}

	/**
	 * Renumbers note ids stored as plain text in the description of note attachment add and delete
	 * history entries, for live and archived history. Its progress lives in a nested JSON object
	 * inside the helpdesk metadata, so saving the helpdesk JSON also saves this progress.
	 */
	private void updateNotesIdInAttachmentHistory(Long helpdesk, JSONObject helpdeskMeta, Map.Entry<Long, Long> seqRange) throws Exception{
		LOGGER.log(Level.INFO, "Inside updateNotesIdInAttachmentHistory");
		JSONObject attachmentHistoryMigrationMeta = helpdeskMeta.optJSONObject(ATTACHMENTHISTORYMETA, new JSONObject());
		// A freshly created object must be attached to the helpdesk metadata, or its progress keys
		// would never reach the saved JSON; an object read from the metadata is already attached.
		if(attachmentHistoryMigrationMeta.isEmpty()){
			helpdeskMeta.put(ATTACHMENTHISTORYMETA, attachmentHistoryMigrationMeta);
		}
		if(!attachmentHistoryMigrationMeta.optBoolean(ISCOMPLETED)){

			for(String historyTable : Arrays.asList("WorkOrderHistory", "Arc_WorkOrderHistory")) {
				Long lastMigratedHistoryId = attachmentHistoryMigrationMeta.optLong(historyTable+"_lastIndex", seqRange.getKey());
				LOGGER.log(Level.INFO, "Last migrated history id {0}", lastMigratedHistoryId);
				SelectQuery query = new SelectQueryImpl(Table.getTable(historyTable));
				query.addSelectColumn(Column.getColumn(historyTable, "HISTORYID"));
				query.addSelectColumn(Column.getColumn(historyTable, "OPERATION"));
				query.addSelectColumn(Column.getColumn(historyTable, "DESCRIPTION"));
				int start = 1;
				// History rows are fetched two hundred thousand at a time.
				int rowCount = 200000;
				query.setRange(new Range(start, rowCount));
				Criteria criteria = new Criteria(Column.getColumn(historyTable, "OPERATION"), new String[]{"NOTES_ATT_ADD", "NOTES_ATT_DELETE"}, QueryConstants.IN);
				// The saved index is the last processed history id, so the comparison is strictly
				// greater to avoid handling it twice.
				criteria = criteria.and(new Criteria(Column.getColumn(historyTable, "HISTORYID"), lastMigratedHistoryId, QueryConstants.GREATER_THAN));
				query.setCriteria(criteria);
				query.addSortColumn(new SortColumn(Column.getColumn(historyTable, "HISTORYID"), true));
				DataObject dataObject = DataAccessUtil.getInstance().get(query);
				while (dataObject.containsTable(historyTable)) {
					Iterator rows = dataObject.getRows(historyTable);
					while (rows.hasNext()) {
						Row row = (Row) rows.next();
						// The description of a note attachment history entry holds the note id
						String notesIdString = (String) row.getString("DESCRIPTION");
						Long  oldNoteId = null;
						try{
							oldNoteId = Long.valueOf(notesIdString);
						}catch(java.lang.NumberFormatException e){
							continue;
						}
						// Only ids below the range start are treated as old. Example: with start
						// 1000000, "5" becomes "1000005", while "1000005" is kept and only
						// advances the index.
						if(oldNoteId < seqRange.getKey()){
							Long newNoteId = oldNoteId + seqRange.getKey();
							row.set("DESCRIPTION", newNoteId.toString());
						}
						lastMigratedHistoryId = (Long) row.getLong("HISTORYID");
						dataObject.updateRow(row);
					}
					DataAccessUtil.getInstance().update(dataObject);
					start = start+rowCount;
					query.setRange(new Range(start, rowCount));
					LOGGER.log(Level.INFO, "Fetching notes attachment history to update.");
					dataObject = DataAccessUtil.getInstance().get(query);
					// Progress is recorded in the nested object and saved through the enclosing
					// helpdesk JSON.
					attachmentHistoryMigrationMeta.put(historyTable+"_lastIndex", lastMigratedHistoryId);
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(MIGRATIONMETA, NOTEINLINEIMAGEMIGRATION, helpdeskMeta.toString(),null,helpdesk);
				}
				attachmentHistoryMigrationMeta.put(ISCOMPLETED, true);
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(MIGRATIONMETA, NOTEINLINEIMAGEMIGRATION, helpdeskMeta.toString(),null,helpdesk);
			}
		}

	}


	/**
	 * Rewrites inline image paths in the NOTE column history diffs of one request, choosing live
	 * or archive history tables to match the notes table. It runs once for each note and is called
	 * before the note's own text is rewritten.
	 */
	private void updateInlineImagesInNotesHistory(Long requestId, String oldPath, String newPath, String notesTable) throws Exception{
		String historyTable;
		String historyDiffTable;
		String moduleTable;
		if(notesTable.equalsIgnoreCase("Arc_WorkOrder_Notes")){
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
		query.addJoin(new Join(historyDiffTable, historyTable, new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, Join.INNER_JOIN));
		// The join reaches the work order table so the diffs can be filtered by request id.
		query.addJoin(new Join(historyTable, moduleTable, new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));

		query.setCriteria(new Criteria(Column.getColumn(moduleTable, "WORKORDERID"), requestId, QueryConstants.EQUAL));
		query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn(historyDiffTable, "COLUMNNAME"), "NOTE",QueryConstants.EQUAL)));
		// The database filter on old and new values narrows the fetch; the contains checks below
		// decide which rows are actually rewritten.
		Criteria valueCriteria = new Criteria(Column.getColumn(historyDiffTable, "PREV_VALUE"), oldPath, 22, false);
		valueCriteria = valueCriteria.or(new Criteria(Column.getColumn(historyDiffTable, "CURRENT_VALUE"), oldPath, 22, false));
		query.setCriteria(query.getCriteria().and(valueCriteria));
		LOGGER.log(Level.INFO, "Query to get history diffs to update inline images {0}", RelationalAPI.getInstance().getSelectSQL(query));

		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		if (dataObject.containsTable(historyDiffTable)) {
			LOGGER.log(Level.INFO, "History diff data count {0}",dataObject.size(historyDiffTable));
			Iterator rows = dataObject.getRows(historyDiffTable);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				String prevValue = row.getString("PREV_VALUE");
				String currentValue = row.getString("CURRENT_VALUE");
				// Either value may be null; each non-null value containing the old path is
				// rewritten on its own, and unchanged rows are not marked for update.
				if((prevValue != null && prevValue.contains(oldPath)) || (currentValue != null && currentValue.contains(oldPath))){
				    if (prevValue != null && prevValue.contains(oldPath)){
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
			// All changed diff rows for the request are saved in one update.
			DataAccessUtil.getInstance().update(dataObject);
		}
	}

	/**
	 * Only logs the stop; it does not interrupt a running executeTask.
	 */
	public void stopTask() throws TaskExecutionException {
		LOGGER.log(Level.INFO, "Note inline image migration stopped ::: {0}",System.currentTimeMillis());

	}
}
