/*
 * Builds the training data for category or template prediction, or counts the work orders eligible
 * for it. getQuery assembles a select on WorkOrder, with joins and filters chosen by the module's
 * action. For an update it keeps only work orders with ids above the last record that
 * getLastRecord reads for the module's enabled model. getWOList runs that query page by page and
 * turns each qualifying row into an AIWorkOrder whose content is the description as plain text,
 * cut to 30,000 characters. In count mode it instead returns a one-element list holding the count.
 * The instance comes from a lazily loaded holder that prefers a class configured under
 * AIWORKORDER_UTIL.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.servicedesk.utils.HtmlParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AIWorkOrderUtil {
	private static Logger logger = Logger.getLogger(AIWorkOrderUtil.class.getName());
	private static AIWorkOrderUtil instance = null;
	/**
	 * Maximum number of characters of plain-text description kept for each work order.
	 */
	private static final int MAX_DESCRIPTION_LENGTH = 30_000;

	/**
	 * Protected so that a subclass can be created, such as a class configured under
	 * AIWORKORDER_UTIL.
	 */
	protected AIWorkOrderUtil() {
	}

	/**
	 * The holder class is initialised on the first getInstance call, so the lookup runs once,
	 * lazily, under the JVM's class-initialisation locking. If the lookup throws, instance stays
	 * null and getInstance returns null.
	 */
	private static class ObjectHolder {
		static public AIWorkOrderUtil instance;
		static {
			try {
				ServiceDeskUtil.getInstance();
				// A class configured under AIWORKORDER_UTIL takes precedence; the plain base class
				// is used only when the lookup returns null.
				instance = (AIWorkOrderUtil) ServiceDeskUtil.getUtilClassInstance("AIWORKORDER_UTIL", null);
				if (instance == null) {
					instance = new AIWorkOrderUtil();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to instantiate class for AIWorkOrderUtil:", e);
			}
		}
	}

	public static AIWorkOrderUtil getInstance() {
		return ObjectHolder.instance;
	}

	/**
	 * Works in two modes. With isDatasetRequired true, it pages through the matching rows up to
	 * 1000 at a time, capped by the max_limit property, and returns AIWorkOrder beans. With it
	 * false, it reads one count row over a range of minimumLimit rows and returns a list holding
	 * only that count.
	 */
	public List getWOList(QueryInfo info, AIModule aimodule, String operation, boolean isDatasetRequired,Integer minimumLimit) throws Exception {
		int start = 1;
		int limit = isDatasetRequired ? 1000 : minimumLimit;
		int count = 0;
        boolean startFetching = true;
        AIWorkOrder workorder = null;
		List woList = new ArrayList();
		SelectQueryImpl sqlImpl = getQuery(info, aimodule, operation, isDatasetRequired);
		// The cap is read from max_limit_create, or from max_limit_update for the update
		// operation; a missing or non-numeric property makes Integer.valueOf throw a
		// NumberFormatException before any query runs.
		Integer rowsToFetch = Integer.valueOf(AIUtil.getAIProperty("max_limit_create"));
		if(operation.equalsIgnoreCase("update")){
            rowsToFetch = Integer.valueOf(AIUtil.getAIProperty("max_limit_update"));
        }
		logger.log(Level.INFO, "Maximum dataset size: " + rowsToFetch);
		// A cap below the page size shrinks the page: with a cap of 300, the single page asks for
		// 300 rows.
		if(isDatasetRequired && rowsToFetch < limit) {
			limit = rowsToFetch;
		}
        // A cap below 1 skips the loop entirely, so the list comes back empty in both modes, even
        // in count mode.
        if(rowsToFetch < 1){
            startFetching = false;
        }
		try {
            while(startFetching){
			int pageRows = 0;
			// The last page is trimmed to the cap. For example, with limit 1000 and a cap of 2500,
			// the page starting at 2001 asks for min(1000, 500) = 500 rows.
			int pageSize = isDatasetRequired ? Math.min(limit, rowsToFetch - start + 1) : limit;
			sqlImpl.setRange(new Range(start,pageSize));
			DataObject dataObject = DataAccessUtil.getInstance().get(sqlImpl);
			logger.log(Level.FINE, "do:::" + dataObject.getTableNames());
			// An empty page adds nothing, and its pageRows of 0 ends the paging below.
			if(!dataObject.isEmpty()){
			    if ( !isDatasetRequired ) {
				    // The count column is aliased as WorkOrder.WORKORDERID in getQuery, which is
				    // why it is read from the first WorkOrder row; if that row or value is absent,
				    // the count reported is 0.
				    Row workorderCountRow = dataObject.getFirstRow("WorkOrder");
				    Integer rowCount	 = 0;
				    if (workorderCountRow != null && workorderCountRow.get("WORKORDERID") != null) {
				    	rowCount = (Integer) workorderCountRow.get("WORKORDERID");
				    }
				    woList.add(rowCount);
				    return woList;
				}
			    Iterator itr = dataObject.getRows("WorkOrder");
				while (itr.hasNext()) {
					Row woRow = (Row) itr.next();
					pageRows++;
					Long woid = (Long) woRow.get("WORKORDERID");
                    Criteria descCri = new Criteria(Column.getColumn("WorkOrderToDescription", "WORKORDERID"), woid, QueryConstants.EQUAL);
					// The description comes through a left join, so it can be missing; a missing
					// or empty description becomes an empty string before stripping.
					Row descRow = dataObject.getRow("WorkOrderToDescription", descCri);
					// Rows without a WorkOrderStates row or a category are skipped, but they still
					// count toward pageRows, so skipping them does not end the paging early.
					if ( "categoryprediction".equalsIgnoreCase(aimodule.getAction()) ) {
                        Criteria criteria3 = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woid, QueryConstants.EQUAL);
						Row wosRow = dataObject.getRow("WorkOrderStates", criteria3);
						if (wosRow != null) {
							Long categoryId = (Long) dataObject.getRow("WorkOrderStates", criteria3).get("CATEGORYID");
							if(categoryId != null ) {
								String description = descRow != null ? (String)descRow.get("FULLDESCRIPTION"): "";
                                String title = (String) woRow.get("TITLE");
								description = (description != null && !description.isEmpty()) ? description : "";
								workorder = new AIWorkOrder();
							    workorder.setWorkOrderId(woid);
							    workorder.setSubject(title);
					     	    workorder.setContent(getStrippedDescription(description));
								workorder.setCategory(categoryId.toString());
								woList.add(workorder);
								count++;
							}
						}
					} else {
                        // In template mode, only rows with a template id become beans, and the
                        // template id is stored as a string label.
                        Long templateId = (Long) woRow.get("TEMPLATEID");
						if (templateId != null) {
							String description = descRow != null ? (String)descRow.get("FULLDESCRIPTION"): "";
                            String title = (String) woRow.get("TITLE");
                            description = (description != null && !description.isEmpty()) ? description : "";
                            workorder = new AIWorkOrder();
						    workorder.setWorkOrderId(woid);
						    workorder.setSubject(title);
						    workorder.setContent(getStrippedDescription(description));
							workorder.setTemplate(templateId.toString());
							woList.add(workorder);
							count++;
						}
					}
				}
			}
			// pageRows counts the rows read on this page, so a short page ends paging. With limit
			// 1000 and maximum 5000, pages start at 1, 1001, 2001, 3001 and 4001. Paging then
			// stops because 4001 + 1000 > 5000.
			if (!(pageRows >= limit) || start + limit > rowsToFetch) {
                startFetching = false;
            } else {
				start = start+limit;
			}
        }
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting training data for Zia Category/Template prediction", e);
			throw e;
		}
		logger.log(Level.INFO, "Dataset size for " + aimodule.getAction() + " - " + operation + " : " + woList.size());
		return woList;
	}
	/**
	 * Converts the HTML to plain text, then truncates it; for example, a 45,000-character result
	 * keeps its first 30,000 characters.
	 */
	private String getStrippedDescription(String fullDescription) throws Exception {
		fullDescription=HtmlParser.getInstance().getPlainTextFromHtml(fullDescription);
		if (fullDescription.length() > MAX_DESCRIPTION_LENGTH) {
			fullDescription = fullDescription.substring(0, MAX_DESCRIPTION_LENGTH);
		}
		return fullDescription;
	}

	protected SelectQueryImpl getQuery(QueryInfo info, AIModule aimodule, String operation, boolean isDataSetRequired) throws Exception {
        Table table = Table.getTable("WorkOrder");
		SelectQueryImpl sqlImpl = new SelectQueryImpl(table);
		if (isDataSetRequired) {
			// Dataset mode selects the id, the title and the left-joined full description. Count
			// mode selects only the count.
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
			String baseTableColumns1[] = { "WORKORDERID" };
			String referencedTableColumns1[] = { "WORKORDERID" };
            Join wo2Desc = new Join("WorkOrder", "WorkOrderToDescription", baseTableColumns1, referencedTableColumns1, Join.LEFT_JOIN);
			sqlImpl.addJoin(wo2Desc);
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrderToDescription", "WORKORDERID"));
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrderToDescription", "FULLDESCRIPTION"));
			//reverse sort for training in the descending order of WOID's
			sqlImpl.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "WORKORDERID"), false));
		} else {
		    // The count is renamed and aliased so that getWOList can read it as
		    // WorkOrder.WORKORDERID.
		    Column woCount = Column.getColumn("WorkOrder", "WORKORDERID").count();
		    woCount.setColumnName("WORKORDERID");
		    woCount.setTableAlias("WorkOrder");
		    sqlImpl.addSelectColumn(woCount);
		}
		// Only work orders with ISPARENT true are considered, whatever the action.
		Criteria woCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, QueryConstants.EQUAL);
		if( "UPDATE".equalsIgnoreCase(operation)) {
			// For an update, only work orders with an id greater than the LASTRECORD of the
			// module's enabled model are included.
			woCriteria = woCriteria.and(new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), getLastRecord(aimodule.getId()), QueryConstants.GREATER_THAN));
		}
		if ( "categoryprediction".equalsIgnoreCase(aimodule.getAction()) ) {
			String baseTableColumns[] = { "WORKORDERID" };
			String referencedTableColumns[] = { "WORKORDERID" };
            Join wo2wos = new Join("WorkOrder", "WorkOrderStates", baseTableColumns, referencedTableColumns, Join.LEFT_JOIN);
			sqlImpl.addJoin(wo2wos);
			String baseTableColumns2[] = { "CATEGORYID" };
			String referencedTableColumns2[] = { "CATEGORYID" };
            Join wos2category = new Join("WorkOrderStates", "CategoryDefinition", baseTableColumns2, referencedTableColumns2, Join.LEFT_JOIN);
			sqlImpl.addJoin(wos2category);
			if (isDataSetRequired) {
				sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
				sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "CATEGORYID"));
			}
			// A condition in the WHERE clause on a left-joined column drops unmatched rows,
			// because a NULL value never equals false. So only work orders with a category whose
			// definition is not deleted are kept.
			woCriteria = woCriteria.and(new Criteria(Column.getColumn("WorkOrderStates", "CATEGORYID"), null, QueryConstants.NOT_EQUAL));
			woCriteria = woCriteria.and(new Criteria(Column.getColumn("CategoryDefinition", "ISDELETED"), false, QueryConstants.EQUAL));
		} else {
			String baseTableColumns2[] = { "TEMPLATEID" };
			String referencedTableColumns2[] = { "TEMPLATEID" };
            Join wos2template = new Join("WorkOrder", "RequestTemplate_List", baseTableColumns2, referencedTableColumns2, Join.LEFT_JOIN);
			sqlImpl.addJoin(wos2template);

			if (isDataSetRequired) {
				sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
			}
			// For templates, the same filtering keeps only work orders whose template exists in
			// RequestTemplate_List and is not deleted.
			woCriteria = woCriteria.and(new Criteria(Column.getColumn("WorkOrder", "TEMPLATEID"), null, QueryConstants.NOT_EQUAL));
			woCriteria = woCriteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), false, QueryConstants.EQUAL));
		}
		sqlImpl.setCriteria(woCriteria);
		logger.log(Level.FINE, "query:" + RelationalAPI.getInstance().getSelectSQL(sqlImpl));
		return sqlImpl;
	}
	/**
	 * Joins AI_Module to AI_ZIAModel to AI_TrainingDetail, filters on the module id and an enabled
	 * model, and returns the LASTRECORD value of the first AI_TrainingDetail row.
	 */
	private Long getLastRecord(Long moduleId) throws Exception {

        Table table = Table.getTable("AI_Module");
		SelectQueryImpl sqlImpl = new SelectQueryImpl(table);

		String baseTableColumns1[] = { "MODULEID" };
		String referencedTableColumns1[] = { "MODULEID" };
        Join join1 = new Join("AI_Module", "AI_ZIAModel", baseTableColumns1, referencedTableColumns1,
        		Join.LEFT_JOIN);
		sqlImpl.addJoin(join1);
        String baseTableColumns2[] = { "TRAININGID" };
        String referencedTableColumns2[] = { "TRAININGID" };
        Join join2 = new Join("AI_ZIAModel", "AI_TrainingDetail", baseTableColumns2,
        		referencedTableColumns2, Join.LEFT_JOIN);
		sqlImpl.addJoin(join2);

        sqlImpl.addSelectColumn(Column.getColumn("AI_Module", "MODULEID"));
		sqlImpl.addSelectColumn(Column.getColumn("AI_TrainingDetail", "TRAININGID"));
		sqlImpl.addSelectColumn(Column.getColumn("AI_TrainingDetail", "LASTRECORD"));
		sqlImpl.addSelectColumn(Column.getColumn("AI_ZIAModel", "ID"));

        Criteria crit = new Criteria(Column.getColumn("AI_Module", "MODULEID"), moduleId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("AI_ZIAModel", "ENABLED"), true, QueryConstants.EQUAL));
		sqlImpl.setCriteria(crit);
        DataObject dobj = ResourcesUtil.getInstance().get(sqlImpl);
        Row row = dobj.getRow("AI_TrainingDetail");
		logger.log(Level.FINE, "row value in lastrecord::" + row);
		Long lastRecord = (Long) row.get("LASTRECORD");

        return lastRecord;
	}

}
