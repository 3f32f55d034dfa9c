/*
 * Scheduled task that deletes orphan URLEncryptionDetails rows in batches of up to 1000 chosen by
 * a subquery. A row is an orphan when its encrypted URL matches woID:* and no WorkOrder references
 * it. When a batch fails, later batches are limited to ids below that batch's smallest id. When a
 * batch deletes fewer rows than the limit, a global config flag marks the cleanup complete. A
 * system log entry is added if any batch was skipped.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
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
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestOrphanUrlEncryptionEntriesDeletionTask implements Task {
	
	Logger logger = Logger.getLogger(RequestOrphanUrlEncryptionEntriesDeletionTask.class.getName());
	
	/**
	 * Static and built on the first call, so its range keeps the limit passed then; each later
	 * call works on a clone.
	 */
	private static SelectQuery baseSelectQuery = null;

	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		logger.log(Level.INFO, "Request URLEncryptionDetails orphan entries deletion schedule ::: STARTED at {0}", new Object[] {System.currentTimeMillis()});
		try {
			int limit = 1000;
			Long maxIdToExclude = null;
			DeleteQuery query = getDeletionQuery(limit, maxIdToExclude);
			if (query != null) {
				// Starts at the limit so the loop runs at least once; it continues only while a
				// delete removes a full batch. For example, deletes of 1000, 1000 and then 412
				// rows stop after the third.
				long rowsAffected = limit;
				while (rowsAffected >= limit && query != null) {
					try {
						rowsAffected = DataAccess.delete(query);
					} catch (Exception e) {
						// On failure rowsAffected keeps its last value, so the loop runs again
						// with a query rebuilt to exclude the failed batch. If computing that
						// exclusion throws, the outer catch ends the run.
						maxIdToExclude = getMaxIdToExclude(limit, maxIdToExclude);
						query = getDeletionQuery(limit, maxIdToExclude);
						logger.log(Level.SEVERE, "Exception occurred while deleting {0} orphan entries from urlid {1} in URLEncryptionDetails table", new Object[] {limit, maxIdToExclude});
						e.printStackTrace();
					}
				}
				// Only a short batch sets the completion flag, and it is set even if earlier
				// batches were skipped.
				if (rowsAffected < limit) {
					logger.log(Level.INFO, "Request URLEncryptionDetails orphan entries deletion schedule ::: STOPPED at {0}!", new Object[] {System.currentTimeMillis()});
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ORPHAN_DELETION_COMPLETED", "RequestEncryptionDetails", "true");
				}
				// A non-null exclusion id means at least one batch failed and its rows were left
				// in place.
				if (maxIdToExclude != null) {
					String logMessage = "Exception occurred while deleting request related orphan entries from URLEncryptionDetails table. Please contact support.";
					ServiceDeskUtil.getInstance().populateSystemLog("Request", "", logMessage, null, 1, 3);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while performing request URLEncryptionDetails orphan entries deletion schedule", e);
		}
		
	}
	

	private SelectQuery getSelectQuery(int limit, Long maxIdToExclude) throws Exception {
		if (baseSelectQuery == null) {
			baseSelectQuery = new SelectQueryImpl(new Table("URLEncryptionDetails"));
			Column urlID = Column.getColumn("URLEncryptionDetails", "URLID");
			Column workOrderEncryptedUrlID = Column.getColumn("WorkOrder", "ENCRYPTEDURLID");
			Column encryptedUrl = Column.getColumn("URLEncryptionDetails","ENCRYPTEDURL");
			
			baseSelectQuery.addSelectColumn(urlID);
			
			// The left join on URLID = ENCRYPTEDURLID, together with the null check below, keeps
			// only rows with no matching WorkOrder.
			Criteria joinCriteria = new Criteria(urlID, workOrderEncryptedUrlID, QueryConstants.EQUAL);
			Join workOrderToUrlEncryptionJoin = new Join(new Table("URLEncryptionDetails"), new Table("WorkOrder"), joinCriteria, Join.LEFT_JOIN);
			baseSelectQuery.addJoin(workOrderToUrlEncryptionJoin);

			Criteria likeCriteriaForUrl = new Criteria(encryptedUrl, "woID:*", QueryConstants.LIKE);
			Criteria orphanUrlCriteria = new Criteria(workOrderEncryptedUrlID, null, QueryConstants.EQUAL);
			baseSelectQuery.setCriteria(likeCriteriaForUrl.and(orphanUrlCriteria));
			
			// Orders the candidates by URLID, and the range caps each batch at rows 1 through the
			// limit.
			SortColumn sortByUrlID = new SortColumn(urlID, false);
			baseSelectQuery.addSortColumn(sortByUrlID);
			
			Range range = new Range(1, limit);
			DataAccessUtil.setRangeWithSort(baseSelectQuery, range, new SortColumn[0]);
		}
		if (baseSelectQuery != null) {
			// Cloned so that the exclusion criterion added below does not change the cached base
			// query.
			SelectQuery queryToRet = (SelectQuery) baseSelectQuery.clone();
			if (maxIdToExclude != null) {
				Column urlId = Column.getColumn("URLEncryptionDetails", "URLID");
				// Keeps only ids strictly below the exclusion id, so the failed batch and every id
				// above it stay out of later batches.
				Criteria maxIdToExcludeCriteria = new Criteria(urlId, maxIdToExclude, QueryConstants.LESS_THAN);
				queryToRet.setCriteria(queryToRet.getCriteria().and(maxIdToExcludeCriteria));
			}
			return queryToRet;
		}
		return null;
	}
	
	private DeleteQuery getDeletionQuery(int limit, Long maxIdToExclude) throws Exception {
		SelectQuery selectQuery = getSelectQuery(limit, maxIdToExclude);
		if (selectQuery != null) {
			DeleteQuery deleteQuery = new DeleteQueryImpl(Table.getTable("URLEncryptionDetails"));
			// Deletes by URLID IN the select subquery, so each statement removes at most one
			// batch.
			DerivedColumn subQueryColumn = new DerivedColumn("URLID", selectQuery);
			Criteria deleteCriteria = new Criteria(Column.getColumn("URLEncryptionDetails", "URLID"), subQueryColumn, QueryConstants.IN);
			deleteQuery.setCriteria(deleteCriteria);
			
			return deleteQuery;
		}
		return null;
	}

	/**
	 * Finds the smallest URLID in the batch that the current select picks, which is the batch that
	 * just failed. MIN is aliased back to URLEncryptionDetails.URLID so the result reads as an
	 * ordinary row; for example, a batch of ids 4001 to 5000 gives 4001. If the query returns
	 * nothing, the passed id is returned unchanged.
	 */
	private Long getMaxIdToExclude(int limit, Long maxIdToExclude) throws Exception {
		SelectQuery query = getSelectQuery(limit, maxIdToExclude);
		if (query != null) {
			SelectQuery minQuery = new SelectQueryImpl(Table.getTable("URLEncryptionDetails"));
			DerivedColumn subQueryColumn = new DerivedColumn("URLID", query);
			Criteria minCriteria = new Criteria(Column.getColumn("URLEncryptionDetails", "URLID"), subQueryColumn, QueryConstants.IN);
			minQuery.setCriteria(minCriteria);
			
			Column minColumn = Column.getColumn("URLEncryptionDetails","URLID").minimum();
			minColumn.setColumnAlias("URLID");
			minColumn.setDataType("BIGINT");
			minColumn.setColumnName("URLID");
			minColumn.setTableAlias("URLEncryptionDetails");
			minQuery.addSelectColumn(minColumn);
			
			DataObject urlEncryptionDO = DataAccess.get(minQuery);

			if (urlEncryptionDO != null && !urlEncryptionDO.isEmpty()) {
				Row minRow = urlEncryptionDO.getFirstRow("URLEncryptionDetails");
				maxIdToExclude = minRow.getLong("URLID");
			}
			return maxIdToExclude;
		}
		return null;
	}

	@Override
	public void stopTask() throws TaskExecutionException {
		logger.log(Level.INFO, "Request URLEncryptionDetails orphan entries deletion schedule ::: STOPPED at {0}!", new Object[] {System.currentTimeMillis()});
	}
}
