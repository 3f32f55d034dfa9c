/*
 * Collects training data from work orders for a Zia prediction module, or only counts the work
 * orders that would qualify. getWOList asks getQuery for a SelectQueryImpl. It then either reads a
 * single count row or pages through the matching rows, turning each usable one into an AIWorkOrder
 * whose description is reduced to plain text by getStrippedDescription. For the update operation,
 * getQuery also calls getLastRecord, so that run depends on the module's enabled model and its
 * training detail. The instance comes from a holder class that can supply a subclass registered
 * with ServiceDeskUtil.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;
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
	 * Upper bound, in characters, on the plain-text description kept for each work order.
	 */
	private static final int MAX_DESCRIPTION_LENGTH = 30000;
	
	protected AIWorkOrderUtil() {
	}
	/**
	 * The holder class is initialized on the first getInstance call, and JVM class initialization
	 * runs this block only once. If the lookup throws, instance stays null and getInstance returns
	 * null.
	 */
	private static class ObjectHolder {
		public static AIWorkOrderUtil instance;

		static {
			try {
				ServiceDeskUtil.getInstance();
				instance = (AIWorkOrderUtil) ServiceDeskUtil.getUtilClassInstance("AIWORKORDER_UTIL", (Object) null);
				// No class is registered under AIWORKORDER_UTIL, so the base implementation is
				// used.
				if(instance == null) {
					instance = new AIWorkOrderUtil();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to instantiate class for AIWorkOrderUtil:",e);
			}
		}
	}
	public static AIWorkOrderUtil getInstance() {
		return ObjectHolder.instance;
	}
	
	/**
	 * In count mode (isDatasetRequired false), the result is a list holding one Integer, the
	 * number of matching work orders; in dataset mode it is a list of AIWorkOrder beans.
	 * Exceptions from the query loop are logged and rethrown.
	 */
	public List getWOList(QueryInfo info, ZiaPredictionModule aimodule, String operation, boolean isDatasetRequired, Integer minimumLimit) throws Exception {
		int start = 1;
	    // Pages hold 1000 rows when a dataset is built. In count mode no range is set, so
	    // minimumLimit only feeds the paging check at the end of the loop.
	    int limit = isDatasetRequired ? 1000 : minimumLimit;
	    int count = 0;
	    boolean startFetching = true;
	    AIWorkOrder workorder = null;
	    List woList = new ArrayList();
	    SelectQueryImpl sqlImpl = this.getQuery(info, aimodule, operation, isDatasetRequired);
	    
	    // The cap comes from AI properties: min_limit_create_for_parser when the action is parser,
	    // otherwise max_limit_create for a create operation and max_limit_update for any other
	    // operation.
	    int rowsToFetch = "parser".equalsIgnoreCase(aimodule.getAction()) ? Integer.valueOf(AIUtil.getAIProperty("min_limit_create_for_parser")) : Integer.valueOf(AIUtil.getAIProperty(operation.equalsIgnoreCase("create") ? "max_limit_create" : "max_limit_update"));
	    logger.log(Level.INFO, "Maximum dataset size: {0}", rowsToFetch);
	    // Shrinks the page to the cap. For example, a cap of 300 gives one page of Range(1, 300),
	    // and paging stops after it because 1 + 300 > 300.
	    if(isDatasetRequired && rowsToFetch < limit) {
	    	limit = rowsToFetch;
	    }
	    // A cap below 1 skips the loop entirely, so the method returns an empty list in both
	    // modes.
	    if(rowsToFetch < 1) {
	    	startFetching = false;
	    }
	    try {
	    	while(startFetching) {
	    		int pageRows = 0;
	    		if(isDatasetRequired) {
	    			// Each pass reuses the same query and only moves the range window; the fixed
	    			// sort on CREATEDTIME gives every page the same row order to slice.
	    			DataAccessUtil.setRangeWithSort(sqlImpl,new Range(start,limit), new SortColumn[]{new SortColumn(Column.getColumn("WorkOrder", "CREATEDTIME"), false)});
	    		}
	    		DataObject dataObject = DataAccessUtil.getInstance().get(sqlImpl);
	    		logger.log(Level.FINE, "do:::{0}", dataObject.getTableNames());
	    		if(!dataObject.isEmpty()) {
	    			// In count mode, getQuery aliases the count column to WorkOrder.WORKORDERID,
	    			// so the count is read from the first WorkOrder row; a missing row or a null
	    			// value yields 0.
	    			if(!isDatasetRequired) {
	    				Row workorderCountRow = dataObject.getFirstRow("WorkOrder");
	    				Integer rowCount = 0;
	    				if(workorderCountRow != null && workorderCountRow.get("WORKORDERID") != null) {
	    					rowCount = (Integer) workorderCountRow.get("WORKORDERID");
	    				} 
	    				woList.add(rowCount);
	    				return woList;
	    			}
	    			// Rows from the joined tables arrive in the same DataObject, so each work
	    			// order's description and state rows are found by WORKORDERID without another
	    			// query.
	    			Iterator itr = dataObject.getRows("WorkOrder");
	    			while(itr.hasNext()) {
	    				Row woRow = (Row) itr.next();
	    				// Every row is counted before filtering, so rows skipped below still count
	    				// toward a full page and do not end paging early.
	    				pageRows++;
	    				Long woid = (Long) woRow.get("WORKORDERID");
	    				// request long desc
	    				Criteria descCri = new Criteria(Column.getColumn("WorkOrderToDescription", "WORKORDERID"), woid, 0);
	    				// A work order without a description row gets an empty string as its
	    				// content.
	    				Row descRow = dataObject.getRow("WorkOrderToDescription", descCri);
	    				// Category prediction keeps only work orders that have a WorkOrderStates
	    				// row with a non-null CATEGORYID, and uses that category id, as a string,
	    				// for the label.
	    				if("categoryprediction".equalsIgnoreCase(aimodule.getAction())) {
	    					Criteria criteria3 = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woid, 0);
	    					Row wosRow = dataObject.getRow("WorkOrderStates", criteria3);
	    					if(wosRow != null) {
	    						Long categoryId = (Long) dataObject.getRow("WorkOrderStates", criteria3).get("CATEGORYID");
	    						if(categoryId != null) {
	    							String description = descRow != null ? (String)descRow.get("FULLDESCRIPTION") : "";
	    							String title = (String) woRow.get("TITLE");
	    							description = description != null && !description.isEmpty() ? description : "";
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
	    					// Every other action, including template prediction and parser, keeps
	    					// only work orders that have a TEMPLATEID and uses it as the label.
	    					Long templateId = (Long) woRow.get("TEMPLATEID");
	    					if (templateId != null) {
	    						String description = descRow != null ? (String)descRow.get("FULLDESCRIPTION") : "";
	    						String title = (String) woRow.get("TITLE");
	    						description = description != null && !description.isEmpty() ? description : "";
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
	    		// pageRows counts the rows read on this page, so a short page ends paging. With
	    		// limit 1000 and rowsToFetch 5000, the pages start at 1, 1001, 2001, 3001 and 4001,
	    		// then stop because 4001 + 1000 > 5000. That reads at most 5000 rows.
	    		if(pageRows >= limit && start + limit <= rowsToFetch) {
	    			start += limit;
	    		} else {
	    			startFetching = false;
	    		}
	    	}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting training data for Zia Category/Template prediction", e);
			throw e;
		}
		logger.log(Level.INFO, "Dataset size for {0} - {1} : {2}", new Object[] {aimodule.getAction(), operation, woList.size()});
		return woList;
	}
	
	/**
	 * Converts the HTML description to plain text with HtmlParser and then truncates it; for
	 * example, 45,000 characters of text keep only the first 30,000.
	 */
	private String getStrippedDescription(String fullDescription) throws Exception {
		fullDescription = HtmlParser.getInstance().getPlainTextFromHtml(fullDescription);
		if (fullDescription.length() > MAX_DESCRIPTION_LENGTH) {
			fullDescription = fullDescription.substring(0, MAX_DESCRIPTION_LENGTH);
		}
		return fullDescription;
	}
	
	/**
	 * Builds the query for getWOList: the selected columns in dataset mode or a single count
	 * column otherwise, plus joins and criteria chosen by the module's action.
	 */
	protected SelectQueryImpl getQuery(QueryInfo info, ZiaPredictionModule aimodule, String operation, boolean isDataSetRequired) throws Exception {
		Table table = Table.getTable("WorkOrder");
		SelectQueryImpl sqlImpl = new SelectQueryImpl(table);
		if(isDataSetRequired) {
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
			String[] baseTableColumns1 = {"WORKORDERID"};
			String[] referencedTableColumns1 = {"WORKORDERID"};
			Join wo2Desc = new Join("WorkOrder", "WorkOrderToDescription", baseTableColumns1, referencedTableColumns1, 1);
			sqlImpl.addJoin(wo2Desc);
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrderToDescription", "WORKORDERID"));
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrderToDescription", "FULLDESCRIPTION"));
		} else {
			// The count is renamed and aliased to WorkOrder.WORKORDERID so that getWOList can read
			// it with getFirstRow("WorkOrder").
			Column woCount = Column.getColumn("WorkOrder", "WORKORDERID").count();
            woCount.setColumnName("WORKORDERID");
            woCount.setTableAlias("WorkOrder");
            sqlImpl.addSelectColumn(woCount);
		}

		// Every query filters on WorkOrder.ISPARENT with the value true.
		Criteria woCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, 0);
		// For update runs other than the parser, WORKORDERID is compared with the module's
		// LASTRECORD. getLastRecord queries the database for that value each time the query is
		// built.
		if(AIConstants.JOB_OPERATION_UPDATE.equalsIgnoreCase(operation) && !AIConstants.PARSER.equalsIgnoreCase(aimodule.getAction())) {
			woCriteria = woCriteria.and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), this.getLastRecord(aimodule.getId()), 5));
		}

		// Category prediction joins WorkOrderStates and CategoryDefinition and filters CATEGORYID
		// against null and ISDELETED against false. The state columns are selected only in dataset
		// mode, because only then does getWOList read them from the rows.
		if("categoryprediction".equalsIgnoreCase(aimodule.getAction()))  {
			String[] baseTableColumns = {"WORKORDERID"};
			String[] referencedTableColumns = {"WORKORDERID"};
			Join wo2wos = new Join("WorkOrder", "WorkOrderStates", baseTableColumns, referencedTableColumns, 1);
			sqlImpl.addJoin(wo2wos);
			String[] baseTableColumns2 = {"CATEGORYID"};
			String[] referencedTableColumns2 = {"CATEGORYID"};
			Join wos2category = new Join("WorkOrderStates", "CategoryDefinition", baseTableColumns2, referencedTableColumns2, 1);
			sqlImpl.addJoin(wos2category);

			if(isDataSetRequired) {
				sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
				sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "CATEGORYID"));
			}
			
			woCriteria = woCriteria.and(new Criteria(Column.getColumn("WorkOrderStates", "CATEGORYID"), (Object)null, 1));
			woCriteria = woCriteria.and(new Criteria(Column.getColumn("CategoryDefinition", "ISDELETED"), false, 0));
		} else if("templateprediction".equalsIgnoreCase(aimodule.getAction())) {
			String[] baseTableColumns2 = {"TEMPLATEID"};
			String[] referencedTableColumns2 = {"TEMPLATEID"};
			Join wos2template = new Join("WorkOrder", "RequestTemplate_List", baseTableColumns2, referencedTableColumns2, 1);
			sqlImpl.addJoin(wos2template);
			if(isDataSetRequired) {
				sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
			}
			woCriteria = woCriteria.and(new Criteria(Column.getColumn("WorkOrder", "TEMPLATEID"), (Object)null, 1));
			woCriteria = woCriteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), false, 0));
		}
		sqlImpl.setCriteria(woCriteria);
		logger.log(Level.FINE, "query:{0}", RelationalAPI.getInstance().getSelectSQL(sqlImpl));
		return sqlImpl;
	}
	
	/**
	 * Joins Zia_Module_Prediction_Mapping to AI_ZIAModel (mapping ID to MODULEID) and then to
	 * AI_TrainingDetail by TRAININGID. The query is restricted to the given module id and an
	 * ENABLED model, and the method returns LASTRECORD from the first AI_TrainingDetail row in the
	 * result.
	 */
	private Long getLastRecord(Long moduleId) throws Exception {
        Table table = Table.getTable("Zia_Module_Prediction_Mapping");
        SelectQueryImpl sqlImpl = new SelectQueryImpl(table);
        String[] baseTableColumns1 = {"ID"};
        String[] referencedTableColumns1 = {"MODULEID"};
        Join join1 = new Join("Zia_Module_Prediction_Mapping", "AI_ZIAModel", baseTableColumns1, referencedTableColumns1, 1);
        sqlImpl.addJoin(join1);
        String[] baseTableColumns2 = {"TRAININGID"};
        String[] referencedTableColumns2 = {"TRAININGID"};
        Join join2 = new Join("AI_ZIAModel", "AI_TrainingDetail", baseTableColumns2, referencedTableColumns2, 1);
        sqlImpl.addJoin(join2);
        sqlImpl.addSelectColumn(Column.getColumn("Zia_Module_Prediction_Mapping", "ID"));
        sqlImpl.addSelectColumn(Column.getColumn("AI_TrainingDetail", "TRAININGID"));
        sqlImpl.addSelectColumn(Column.getColumn("AI_TrainingDetail", "LASTRECORD"));
        sqlImpl.addSelectColumn(Column.getColumn("AI_ZIAModel", "ID"));
        Criteria crit = new Criteria(Column.getColumn("Zia_Module_Prediction_Mapping", "ID"), moduleId, 0);
        crit = crit.and(new Criteria(Column.getColumn("AI_ZIAModel", "ENABLED"), true, 0));
        sqlImpl.setCriteria(crit);
		DataObject dobj = ResourcesUtil.getInstance().get(sqlImpl);
        // If several enabled models match, only the first training detail row in the DataObject is
        // used.
        Row row = dobj.getRow("AI_TrainingDetail");
        logger.log(Level.FINE, "row value in lastrecord::{0}", row);
		Long lastRecord = (Long)row.get("LASTRECORD");
		return lastRecord;
	}
}
