/*
 * Keeps the ordinal position column of milestone, task and their template rows consistent. A
 * static map, filled when getInstance first runs, gives each module key its table, index column
 * and id column; the other methods look the module up there, so getInstance must have run first.
 * New entities get the next free position from one of two getMaxIndex overloads, reorderIndexInDB
 * rewrites positions from an ordered id list, and handleIndexForEntityDelete closes the gap a
 * deleted row leaves.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EntityOrganizeUtil {
	private static Logger logger = Logger.getLogger(EntityOrganizeUtil.class.getName());

    private static EntityOrganizeUtil entityOrganizeUtil = null;

    /**
     * Maps a module key to {table name, index column, id column}; positions 0, 1 and 2 of that
     * array are what every method here indexes by. A key not in the map yields null, and indexing
     * it throws NullPointerException.
     */
    private static HashMap<String, String[]> tableDet;

    /**
     * Synchronized so the instance and the map are built only once even when first calls overlap;
     * the map is filled here rather than in a static initializer.
     */
    public static synchronized EntityOrganizeUtil getInstance() {
        if (entityOrganizeUtil == null) {
            entityOrganizeUtil = new EntityOrganizeUtil();
            EntityOrganizeUtil.getIndexingTableDetails();
        }
        return entityOrganizeUtil;
    }

    private static HashMap<String, String[]> getIndexingTableDetails() {
        tableDet = new HashMap<String, String[]>();
        tableDet.put("milestone", new String[]{"MileStoneDetails","MILESTONEINDEX","MILESTONEID"});
        tableDet.put("milestone_template", new String[]{"MilestoneTemplate","MILESTONETEMPLATEINDEX","MILESTONETEMPLATEID"});
        tableDet.put("task", new String[]{"TaskDetails","TASKINDEX","TASKID"});
        tableDet.put("task_template", new String[]{"TaskTemplateDetails","TASKINDEX","TEMPLATEID"});
        return tableDet;
    }
    /**
     * Asks the entity's handler for a "<field>:max" metric and returns one past it, so a current
     * maximum of 4 returns 5. Only the first element of the metric data array is read, and the
     * handler must be a DefaultEntityHandler or the cast fails.
     */
    public Long getMaxIndex(String indexField,APIRequest apiRequest) throws Exception {
    	ListInfo listInfo = new ListInfo();
        String metricOperation = indexField + ":max";
        listInfo.setFieldsRequired(Collections.singletonList(metricOperation));
        DefaultEntityHandler handler = (DefaultEntityHandler)EntityLocator.getEntityHandler(apiRequest.entity);
        JSONObject indexObj = ((JSONObject[])handler.getMetrics(listInfo, apiRequest).getData())[0];
        Long maxIndex = 1L;
        // opt returns null for a missing key and JSONObject.NULL for an explicit null; both leave
        // the default of 1.
        if(indexObj.opt(metricOperation)!=null && indexObj.opt(metricOperation)!= JSONObject.NULL){
        	maxIndex=indexObj.getLong(metricOperation)+1L;
        }
        return maxIndex;
    }
    /**
     * Reuses the caller's query, with its criteria and joins, but swaps its select list for MAX of
     * the module's index column, so the maximum covers only rows the query matches. The caller's
     * query object is changed in place.
     */
    public Long getMaxIndex(String module,SelectQueryImpl sql) throws Exception {
        Column col = Column.getColumn(tableDet.get(module)[0],tableDet.get(module)[1]).maximum();
        List<Column> selCols = sql.getSelectColumns();
        for(int i=0;i<selCols.size();i++){
        	sql.removeSelectColumn(selCols.get(i));
        }
		sql.addSelectColumn(col);
        CVTableModelImpl sqlImpl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql);
        Long maxIndex = 1L;
        // A null first cell means no rows matched; otherwise the value is parsed through its
        // string form and incremented, so a maximum of 7 returns 8.
        if(sqlImpl.getValueAt(0,0)!=null){
        	maxIndex = new Long(sqlImpl.getValueAt(0,0).toString())+1L;
        }
        return maxIndex;
    }

    /**
     * Sets each row's index to its position in ids plus one: ids {7, 3, 9} give row 7 index 1, row
     * 3 index 2 and row 9 index 3. The rows loaded by crit and joins must be exactly as many as
     * ids, and each id must be among them; otherwise SDPAPIException with code 4001 is thrown.
     */
    public void reorderIndexInDB(String module,Long[] ids,Criteria crit,List<Join> joins) throws Exception {
        String[] tableDetails = tableDet.get(module);
        SelectQuery sql = new SelectQueryImpl(Table.getTable(tableDetails[0]));
        // Both the id and the index column are selected so rows can be found by id and have their
        // index set in the same DataObject.
        sql.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[2]));
        sql.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[1]));
        sql.setCriteria(crit);
        if (joins != null) {
            for (Join join : joins) {
                sql.addJoin(join);
            }
        }
        DataObject dobj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
        if (dobj.size(tableDetails[0]) != ids.length) {
            throw new SDPAPIException("sdp.admin.common.organize.enterallids",4001);
        }
        for (int i = 0; i < ids.length; i++) {
            Row row = dobj.getRow(tableDetails[0], new Criteria(Column.getColumn(tableDetails[0], tableDetails[2]), ids[i], 0));
            if (row == null) {
                throw new SDPAPIException("sdp.admin.common.organize.enterallids",4001);
            }
            row.set(tableDetails[1], i+1);
            dobj.updateRow(row);
        }
        // All changed rows are persisted in one update call after the loop, so an id that is not
        // found midway throws before anything is written.
        ResourcesUtil.getInstance().update(dobj);
    }

	/**
	 * Decrements the index column, as one UPDATE in the database, for the module's rows chosen by
	 * the caller's criteria and joins plus a comparison of the index column against index using
	 * operator 5.
	 */
	public void handleIndexForEntityDelete(Criteria crit,List<Join> joins,String module,Long index) throws Exception {
        String[] tableDetails = tableDet.get(module);
		// A null crit means the index comparison alone selects the rows to shift.
		if (crit != null) {
			crit = crit.and(new Criteria(Column.getColumn(tableDetails[0],tableDetails[1]),index,5));
		} else {
			crit = new Criteria(Column.getColumn(tableDetails[0],tableDetails[1]),index,5);
		}
        UpdateQuery updateQuery = new UpdateQueryImpl(tableDetails[0]);
        if (joins != null) {
            for (Join join : joins) {
                updateQuery.addJoin(join);
            }
        }
		updateQuery.setCriteria(crit);
		// Shift every following index down by one
		Column indexCol = Column.createOperation(Operation.operationType.SUBTRACT,
				Column.getColumn(tableDetails[0],tableDetails[1]),1);
		indexCol.setType(Types.BIGINT);
		updateQuery.setUpdateColumn(tableDetails[1], indexCol);	
		ResourcesUtil.getInstance().update(updateQuery);
	}
}
