/*
 * Rewrites inline image paths in stored comment HTML so that each image URL points at the comment
 * that now owns it, then applies the same path change to comment history diff rows.
 * migrateCommentImages chooses the live or the archive table set and pages through comments that
 * have image rows, newest first. For each comment it takes the old id from the first API image src
 * and replaces the old path with one built from the comment's own id. Old-to-new path pairs
 * collected in each batch go to updateHistory, which rewrites matching history rows and clears the
 * map. Progress and completion flags live in the DESC_IMG_MIGRATION/comment global config entry.
 */
package com.calvodex.servicedesk.tasks;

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
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

public class MigrateCommentDescImagesUtil {

	private static final Logger LOGGER = Logger.getLogger(MigrateCommentDescImages.class.getName());

	private static MigrateCommentDescImagesUtil migrateCmntDescImg = null;

	/**
	 * Returns the lazily created shared instance; the class keeps no per-instance fields, so
	 * callers share only the static logger.
	 */
	public static MigrateCommentDescImagesUtil getInstance() {
		if (migrateCmntDescImg == null) {
			migrateCmntDescImg = new MigrateCommentDescImagesUtil();
		}
		return migrateCmntDescImg;
	}

	/**
	 * With forArcCmts set, the archive tables are processed until a page comes back empty.
	 * Otherwise live tables are processed until this run has updated at least 10000 rows, and the
	 * resume time is saved. Exceptions inside the try block are logged and not rethrown, so
	 * callers see only failures raised before it, such as reading or parsing the config or its
	 * lastUpdatedRecordCreatedTime key.
	 */
	public void migrateCommentImages(boolean forArcCmts) throws Exception {
		int updateCount = 0;
		long lastUpdatedRecordCreatedTime = 0L;
		long start = System.currentTimeMillis();

		String tableName, imgTableName, commentEntity, taskHistoryTable, scheduleTemplateName;
		Criteria createdTimeCrit = null;

		JSONObject globalConfig = new JSONObject(GlobalConfigUtil.getInstance().getGlobalConfigValue("DESC_IMG_MIGRATION", "comment"));
		if (forArcCmts) {
			LOGGER.log(Level.INFO, "Migrating Archive comment description images: {0}", start);
			tableName = "Arc_TaskComments";
			imgTableName = "Arc_CommentImages";
			commentEntity = "archive_task_comment";
			taskHistoryTable = "Arc_TaskDetailsHistoryDiff";
			scheduleTemplateName = "ArcCommentDescImgMigrationTemplate";
		} else {
			LOGGER.log(Level.INFO, "Migrating comment description images: {0}", start);
			tableName = "Comments";
			imgTableName = "CommentImages";
			commentEntity = "comments";
			taskHistoryTable = "TaskDetailsHistoryDiff";
			scheduleTemplateName = "CommentDescImgMigrationTemplate";
			// Live comments are limited to those created at or before the saved time, so the next
			// run resumes near where the previous one stopped; archive runs have no time bound.
			createdTimeCrit = new Criteria(Column.getColumn(tableName, "CREATEDTIME"), globalConfig.getLong("lastUpdatedRecordCreatedTime"), QueryConstants.LESS_EQUAL);
		}

		try {
			SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
			sql.addSelectColumn(Column.getColumn(tableName, "COMMENTID"));
			sql.addSelectColumn(Column.getColumn(tableName, "COMMENT"));
			sql.addSelectColumn(Column.getColumn(tableName, "CREATEDTIME"));

			// The inner join keeps only comments that have at least one row in the image table.
			Join joinjv = new Join(tableName, imgTableName, new String[] { "COMMENTID" }, new String[] { "COMMENTID" }, Join.INNER_JOIN);
			sql.addJoin(joinjv);

			// createdTimeCrit is null for archive runs and is passed as is; the HELPDESKID filter
			// leaves out the default helpdesk's comments.
			sql.setCriteria(SDPAPIUtil.mergeCriteria(createdTimeCrit, new Criteria(Column.getColumn(tableName, "HELPDESKID"), MDHSettings.getInstance().getDefaultHelpdeskId(), QueryConstants.NOT_EQUAL)));
			// Newest first, so the last row of an updated batch carries its oldest creation time,
			// which becomes the resume point.
			sql.addSortColumn(new SortColumn(Column.getColumn(tableName, "CREATEDTIME"), false));

			int startIndex = 1;
			HashMap<String, String> projectCmnts = new HashMap<>();
			HashMap<String, String> taskCmnts = new HashMap<>();

			do {

				// Pages hold 1000 rows starting at index 1; startIndex advances by 1000 after
				// every batch, whether or not its rows were rewritten.
				sql.setRange(new Range(startIndex, 1000));
				DataObject dob = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.get(sql);
				// An empty page ends the migration: the schedule is suspended and the config is
				// read again so that keys written meanwhile are kept. For live runs the stored
				// time is 0 if this run updated no batch.
				if (!dob.containsTable(tableName)) {
					LOGGER.log(Level.INFO, "All the images in {0} table have been migrated successfully. Going to suspend the schedule", tableName);
					AdminUtil.getInstance().suspendTask(scheduleTemplateName);
					LOGGER.log(Level.INFO, "Schedule {0} Suspended. Total migration took {1} minutes for updating {2} records", new Object[] { scheduleTemplateName, ((System.currentTimeMillis()-start)/(60*(double)1000)), updateCount });
					globalConfig = new JSONObject(GlobalConfigUtil.getInstance().getGlobalConfigValue("DESC_IMG_MIGRATION", "comment"));
					if (forArcCmts) {
						globalConfig.put("archive_completed", true);
					} else {
						globalConfig.put("lastUpdatedRecordCreatedTime", lastUpdatedRecordCreatedTime);
						globalConfig.put("active_completed", true);
					}
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DESC_IMG_MIGRATION", "comment", globalConfig.toString());
					return;
				}

				Iterator itr = dob.getRows(tableName);
				while (itr.hasNext()) {
					Row r = (Row) itr.next();
					long newCommentId = (Long) r.get("COMMENTID");
					String comment = (String) r.get("COMMENT");
					// Only img elements whose src begins with /api/v3 count. Comments without one
					// are left as they are but still fill a slot in the page.
					Elements images = Jsoup.parse(comment).select("img[src^='/api/v3']");
					if (images.isEmpty()) {
						continue;
					}

					String oldCommentId, oldImgSrc, newImgSrc;
					String imgSrc = images.get(0).attr("src");
					LOGGER.log(Level.INFO, "Image source: {0}", imgSrc);
					// Takes the path segment after the entity name. With entity comments and a src
					// ending in comments/42/images/a.png, this gives 42. A src without that
					// segment is skipped.
					String[] srcParts = imgSrc.split(commentEntity + "/");
					if (srcParts.length < 2) {
						continue;
					}
					oldCommentId = srcParts[1].split("/")[0];
					// Example: with src /api/v3/requests/5/comments/42/images/a.png and new id 77,
					// oldImgSrc is /comments/42/images/ and newImgSrc is /comments/77/images/.
					oldImgSrc = "/" + commentEntity + "/" + oldCommentId + "/images/";
					newImgSrc = "/" + commentEntity + "/" + newCommentId + "/images/";
					// RegExUtils.replaceAll treats oldImgSrc as a regex and replaces every
					// occurrence, so other images under the same old path move as well.
					r.set("COMMENT", RegExUtils.replaceAll(comment, oldImgSrc, newImgSrc));
					dob.updateRow(r);

					// Sources containing cm_ are not recorded for history. The others go to the
					// project map when the src has /projects/, and otherwise to the task map. Keys
					// are old paths, so a repeated old path keeps the last new path.
					if (!imgSrc.contains("cm_")) {
						if (imgSrc.contains("/projects/")) {
							projectCmnts.put(oldImgSrc, newImgSrc);
						} else {
							taskCmnts.put(oldImgSrc, newImgSrc);
						}
					}
				}

				// History tables are rewritten over JDBC before this batch's comment rows are
				// persisted below; updateHistory empties each map, so the after-update log shows
				// 0.
				if (!projectCmnts.isEmpty()) {
					LOGGER.log(Level.INFO, "Project Comments history update Size: {0}", projectCmnts.size());
					updateHistory("ProjectHistoryDiff", projectCmnts);
					LOGGER.log(Level.INFO, "Project Comments history after update Size: {0}", projectCmnts.size());
				}
				

				if(!taskCmnts.isEmpty()) {
					LOGGER.log(Level.INFO, "Task Comments history update Size: {0}", taskCmnts.size());
					updateHistory(taskHistoryTable, taskCmnts);
					LOGGER.log(Level.INFO, "Task Comments history after update Size: {0}", taskCmnts.size());
				}

				DataObject updatedDO = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(dob);
				// This count is what the 10000 threshold in the loop condition checks.
				updateCount += updatedDO.size(tableName);
				lastUpdatedRecordCreatedTime = (long) updatedDO.getLastRow(tableName).getLong("CREATEDTIME");
				LOGGER.log(Level.INFO, "Updated {0} rows in {1} table in iteration", new Object[] { updateCount, tableName });

				startIndex += 1000;
			}
			while (updateCount < 10000 || forArcCmts);

			// Reached only by a live run that hit its limit; only the resume time is changed, and
			// the completion flags stay unset for the next run.
			globalConfig = new JSONObject(GlobalConfigUtil.getInstance().getGlobalConfigValue("DESC_IMG_MIGRATION", "comment"));
			
			LOGGER.log(Level.INFO, "Total migration took {0} minutes for updating {1} records.", new Object[] { ((System.currentTimeMillis()-start)/(60*(double)1000)), updateCount });
			globalConfig.put("lastUpdatedRecordCreatedTime", lastUpdatedRecordCreatedTime);
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DESC_IMG_MIGRATION", "comment", globalConfig.toString());
			LOGGER.log(Level.INFO, "Comment images migration schedule propagated to next day.");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while migrating comment description images in table " + tableName, e);
		}
	}
	
	/**
	 * For each old path, selects rows of tableName whose COLUMNNAME is Comments and whose current
	 * or previous value matches the old path under comparator 22. Both values are rewritten to the
	 * new path, each row by its HISTORYDIFFID, through prepared statements on one shared
	 * connection. The map is cleared only on success; an exception propagates and leaves it
	 * filled.
	 */
	public void updateHistory(String tableName, HashMap<String, String> imgSrc) throws Exception {
		LOGGER.log(Level.INFO, "Updating {0} history table", tableName);
		LOGGER.log(Level.INFO, "Image source mapping: {0}", imgSrc.toString());
		
		String CURRENT_VALUE	= "CURRENT_VALUE";
		String PREV_VALUE		= "PREV_VALUE";
		int updateCount 		= 0;
		
		SelectQuery historysql = new SelectQueryImpl(Table.getTable(tableName));
		historysql.addSelectColumn(Column.getColumn(tableName, "HISTORYDIFFID"));
		historysql.addSelectColumn(Column.getColumn(tableName, CURRENT_VALUE));
		historysql.addSelectColumn(Column.getColumn(tableName, PREV_VALUE));
		historysql.addSortColumn(new SortColumn(Column.getColumn(tableName, "HISTORYDIFFID"), false));
		Criteria crit = new Criteria(Column.getColumn(tableName, "COLUMNNAME"), "Comments", QueryConstants.EQUAL);
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			for (String oldImgSrc : imgSrc.keySet()) {
				String newImgSrc = imgSrc.get(oldImgSrc);
				// setCriteria replaces the criteria of the previous key on the reused query, so
				// each old path gets its own select.
				historysql.setCriteria(crit.and(new Criteria(Column.getColumn(tableName, CURRENT_VALUE), oldImgSrc, 22).or(new Criteria(Column.getColumn(tableName, "PREV_VALUE"), oldImgSrc, 22))));
				DataObject historyDO = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.get(historysql);
				if (historyDO.containsTable(tableName)) {
					Iterator itr = historyDO.getRows(tableName);
					while(itr.hasNext()) {
						Row r = (Row) itr.next();
						Long diffId = r.getLong("HISTORYDIFFID");
						String currValue = r.getString(CURRENT_VALUE);
						String prevValue = r.getString(PREV_VALUE);
						
						// The SET clause lists only non-null columns, in the order bound below.
						// For example, with only PREV_VALUE non-null, the statement becomes UPDATE
						// t SET PREV_VALUE = ? WHERE HISTORYDIFFID = ?, and diffId binds at index
						// 2.
						StringBuilder updateQueryString = new StringBuilder("UPDATE ").append(tableName).append(" SET ");
						
						if(currValue != null) {
						currValue = RegExUtils.replaceAll(currValue, oldImgSrc, newImgSrc);
						updateQueryString.append(CURRENT_VALUE).append(" = ?");
						}
						if(prevValue != null) {
							prevValue = RegExUtils.replaceAll(prevValue, oldImgSrc, newImgSrc);
							if(currValue != null)
								updateQueryString.append(", ");
							updateQueryString.append(PREV_VALUE).append(" = ?");
						}
						updateQueryString.append(" WHERE HISTORYDIFFID = ?");
						
						// values are bound as parameters so quotes in the history text cannot break the statement
						try (PreparedStatement ps = con.prepareStatement(updateQueryString.toString())) {
							int paramIndex = 1;
							if(currValue != null)
								ps.setString(paramIndex++, currValue);
							if(prevValue != null)
								ps.setString(paramIndex++, prevValue);
							// After the postfix increments, paramIndex is the position just past
							// the last value bound, which is where the WHERE parameter sits.
							ps.setLong(paramIndex, diffId);
							updateCount += ps.executeUpdate();
						}
						// updateCount here is the running total for the whole call, not for this
						// row.
						LOGGER.log(Level.INFO, "History row updated = {0}, for diffid = {1}", new Object[] { updateCount, diffId });
					}
				}
			}
		}
		LOGGER.log(Level.INFO, "Updated {0} history rows in {1} table", new Object[] { updateCount, tableName });
		imgSrc.clear();
	}

}
