/*
 * Builds the training rows for category or template prediction from work orders, or just counts
 * how many rows qualify. getQuery assembles one select query whose joins and filters depend on the
 * module action and on whether a "create" or "update" run is asked for. For "update" runs it calls
 * getLastRecord, which reads the last trained record id. getWOList then pages through that query
 * with DataAccessUtil, turns each qualifying row into an AIWorkOrder whose content is plain text
 * cut by getStrippedDescription, and returns the list. In count mode it returns a one-element list
 * holding the count.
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
     * Limit in characters, applied after HTML has been turned into plain text.
     */
    private static final int MAX_DESCRIPTION_LENGTH = 30000;

    private AIWorkOrderUtil() {
    }

    /**
     * Creates the instance on the first call and returns the stored one on later calls.
     */
    public static AIWorkOrderUtil getInstance() {
        if (instance == null) {
            instance = new AIWorkOrderUtil();
        }
        return instance;
    }

    /**
     * Returns AIWorkOrder entries when isDatasetRequired is true, otherwise a single Integer count
     * of qualifying work orders. The row cap comes from the max_limit_create property, or from
     * max_limit_update when the operation is "update" in any letter case. A non-numeric property
     * makes Integer.valueOf throw. Any query failure is logged and rethrown, so callers get either
     * the full list or an exception.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public List getWOList(QueryInfo info, AIModule aimodule, String operation, boolean isDatasetRequired, Integer minimumLimit) throws Exception {
        int start = 1;
        // The ternary unboxes minimumLimit only in count mode, so it must be non-null there; in
        // dataset mode pages are 1000 rows.
        int limit = (isDatasetRequired) ? 1000 : minimumLimit;
        int count = 0;

        boolean startFetching = true;

        AIWorkOrder workorder = null;
        List woList = new ArrayList();
        SelectQueryImpl sqlImpl = getQuery(info, aimodule, operation, isDatasetRequired);
        Integer rowsToFetch = Integer.valueOf(AIUtil.getAIProperty("max_limit_create"));

        if (operation.equalsIgnoreCase("update")) {
            rowsToFetch = Integer.valueOf(AIUtil.getAIProperty("max_limit_update"));
        }

        logger.log(Level.INFO, "Maximum dataset size: " + rowsToFetch);
        // A cap below the page size shrinks the page: with a cap of 600, limit becomes 600, one
        // page of 600 is read, and 1 + 600 > 600 ends the loop.
        if (isDatasetRequired && rowsToFetch < limit) {
            limit = rowsToFetch;
        }

        // A cap of zero or less runs no query at all, so an empty list is returned, even in count
        // mode.
        if (rowsToFetch < 1) {
            startFetching = false;
        }
        while (startFetching) {
            int pageRows = 0;
            // The last page is trimmed to the cap: with a cap of 2500, the page at 2001 asks for
            // min(1000, 500) = 500 rows, and 500 < 1000 then stops the loop.
            int pageSize = (isDatasetRequired) ? Math.min(limit, rowsToFetch - start + 1) : limit;
            sqlImpl.setRange(new Range(start, pageSize));
            try {
                DataObject dataObject = DataAccessUtil.getInstance().get(sqlImpl);
                logger.log(Level.FINE, "do:::" + dataObject.getTableNames());

                if (!dataObject.isEmpty()) {
                    /* This is for getting only the count of total training records */
                    if (!isDatasetRequired) {
                        // getQuery aliases the COUNT column as WorkOrder.WORKORDERID, so the count
                        // is read from that column of the first row; a missing row gives 0.
                        Row workorderCountRow = dataObject.getFirstRow("WorkOrder");
                        Integer rowCount = 0;
                        if (workorderCountRow != null && workorderCountRow.get("WORKORDERID") != null) {
                            rowCount = (Integer) (workorderCountRow.get("WORKORDERID"));
                        }
                        woList.add(rowCount);
                        return woList;
                    }
                    Iterator itr = dataObject.getRows("WorkOrder");
                    while (itr.hasNext()) {
                        Row woRow = (Row) itr.next();
                        // The row is counted before any skip below, so rows dropped for lacking
                        // data still count toward a full page and paging carries on.
                        pageRows++;

                        Long woid = (Long) woRow.get("WORKORDERID");
                        // The page's DataObject holds the joined tables side by side, so the
                        // description row is looked up by the same work order id.
                        Criteria descCri = new Criteria(Column.getColumn("WorkOrderToDescription", "WORKORDERID"), woid, 0);
                        Row descRow = dataObject.getRow("WorkOrderToDescription", descCri);

                        //Prepare the dataset entry for Category prediction
                        if ("categoryprediction".equalsIgnoreCase(aimodule.getAction())) {
                            Criteria criteria3 = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woid, 0);
                            Row wosRow = dataObject.getRow("WorkOrderStates", criteria3);	
                            // A work order with no WorkOrderStates row in the page yields no
                            // entry.
                            if(wosRow==null)
                            {
                                continue;
                            }
                            Long categoryId = (Long)dataObject.getRow("WorkOrderStates", criteria3).get("CATEGORYID");
                            if (categoryId != null) {
                                String description = (String) descRow.get("FULLDESCRIPTION");
                                String title = (String) woRow.get("TITLE");
                                // A null or empty description becomes "" before HTML stripping, so
                                // entries always carry non-null content.
                                description = description != null && !description.isEmpty() ? description : "";

                                workorder = new AIWorkOrder();
                                workorder.setWorkOrderId(woid);
                                workorder.setSubject(title);
                                workorder.setContent(getStrippedDescription(description));
                                workorder.setCategory(categoryId.toString());
                                woList.add(workorder);
                                count++;
                            }
                        } else //Prepare the dataset entry for Template prediction
                         {
                            // Template entries come from WorkOrder.TEMPLATEID; rows without one
                            // produce nothing.
                            Long templateId = (Long) woRow.get("TEMPLATEID");
                            if (templateId != null) {
                                String description = (String) descRow.get("FULLDESCRIPTION");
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
                // pageRows counts the rows read on this page, so a short page ends the loop. With a
                // cap of 3000, pages start at 1, 1001 and 2001, and then 2001 + 1000 > 3000 stops it.
                if (pageRows < limit || (start + limit) > rowsToFetch) {
                    startFetching = false;
                } else {
                    start += limit;
                }

            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while getting training data for Zia Category/Template prediction", e);
                throw e;
            }
        }
        logger.log(Level.INFO, "Dataset size for " + aimodule.getAction() + " - " + operation + " : " + woList.size());
        return woList;
    }

    /* strip description */
    private String getStrippedDescription(String fullDescription) throws Exception {
        // HTML is reduced to plain text first, then cut: a 45000-character plain text keeps its
        // first 30000 characters, while a 200-character one is returned whole.
        fullDescription = HtmlParser.getInstance().getPlainTextFromHtml(fullDescription);
        if (fullDescription.length() > MAX_DESCRIPTION_LENGTH) {
            fullDescription = fullDescription.substring(0, MAX_DESCRIPTION_LENGTH);
        }
        return fullDescription;
    }

    /**
     * Builds the query used by getWOList. Dataset mode selects id, title and full description
     * through a join to WorkOrderToDescription, sorted on WORKORDERID. Count mode selects only a
     * COUNT column. Both modes filter on ISPARENT and on action-specific joins. Any action other
     * than categoryprediction, compared ignoring case, takes the template path.
     */
    private SelectQueryImpl getQuery(QueryInfo info, AIModule aimodule, String operation, boolean isDataSetRequired) throws Exception {

        Table table = Table.getTable("WorkOrder");
        SelectQueryImpl sqlImpl = new SelectQueryImpl(table);
        Join wo2Desc;

        Join wo2wos, wos2category;
        Join wos2template;

        if (isDataSetRequired) {
            sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));

            String[] baseTableColumns1 = {"WORKORDERID"};
            String[] referencedTableColumns1 = {"WORKORDERID"};
            wo2Desc = new Join("WorkOrder", "WorkOrderToDescription", baseTableColumns1, referencedTableColumns1, 1);
            sqlImpl.addJoin(wo2Desc);            

            sqlImpl.addSelectColumn(Column.getColumn("WorkOrderToDescription", "WORKORDERID"));
            sqlImpl.addSelectColumn(Column.getColumn("WorkOrderToDescription", "FULLDESCRIPTION"));
            sqlImpl.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "WORKORDERID"), false));
        } else {
            /* When only the count of total rows are required */
            Column woCount = Column.getColumn("WorkOrder", "WORKORDERID").count();
            // The count column is renamed and given the WorkOrder alias so the result can be read
            // back as WorkOrder.WORKORDERID.
            woCount.setColumnName("WORKORDERID");
            woCount.setTableAlias("WorkOrder");
            sqlImpl.addSelectColumn(woCount);
        }

        Criteria woCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.valueOf(true), 0);

        /* Only records newer than the last trained record */
        if ("UPDATE".equalsIgnoreCase(operation)) {
            // Only for "update" runs is getLastRecord queried; its exceptions propagate out of
            // getQuery and so out of getWOList.
            woCriteria = woCriteria.and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), getLastRecord(aimodule.getId()), 5));
        }

        if ("categoryprediction".equalsIgnoreCase(aimodule.getAction())) {
            String[] baseTableColumns = {"WORKORDERID"};
            String[] referencedTableColumns = {"WORKORDERID"};
            wo2wos = new Join("WorkOrder", "WorkOrderStates", baseTableColumns, referencedTableColumns, 1);
            sqlImpl.addJoin(wo2wos);

            String[] baseTableColumns2 = {"CATEGORYID"};
            String[] referencedTableColumns2 = {"CATEGORYID"};
            wos2category = new Join("WorkOrderStates", "CategoryDefinition", baseTableColumns2, referencedTableColumns2, 1);
            sqlImpl.addJoin(wos2category);

            if (isDataSetRequired) {
                // These columns put WorkOrderStates rows into the result, which getWOList looks up
                // per work order to read CATEGORYID.
                sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
                sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "CATEGORYID"));
            }
            /* Only rows with a category set */
            woCriteria = woCriteria.and(new Criteria(Column.getColumn("WorkOrderStates", "CATEGORYID"), null, 1));
            // Categories whose definition row has ISDELETED true are left out of both the count
            // and the dataset.
            woCriteria = woCriteria.and(new Criteria(Column.getColumn("CategoryDefinition", "ISDELETED"), false, 0));
        } else { //getting the TemplateId from workorder table for getting the training data for Template Prediction
            String[] baseTableColumns2 = {"TEMPLATEID"};
            String[] referencedTableColumns2 = {"TEMPLATEID"};
            wos2template = new Join("WorkOrder", "RequestTemplate_List", baseTableColumns2, referencedTableColumns2, 1);
            sqlImpl.addJoin(wos2template);
            if (isDataSetRequired) {
                // TEMPLATEID is selected so getWOList can read it from each WorkOrder row.
                sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
            }
            /* Only rows with a template set */
            woCriteria = woCriteria.and(new Criteria(Column.getColumn("WorkOrder", "TEMPLATEID"), null, 1));
            // Templates whose RequestTemplate_List row has ISDELETED true are excluded.
            woCriteria = woCriteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), false, 0));
        }

        sqlImpl.setCriteria(woCriteria);
        // Logs the generated SQL text at FINE level.
        logger.log(Level.FINE, "query:"+RelationalAPI.getInstance().getSelectSQL(sqlImpl));
        return sqlImpl;
    }

    //Method to get the last record which was used for Zia Training

    private Long getLastRecord(Long moduleId) throws Exception {

        // Reads LASTRECORD by joining AI_Module to AI_ZIAModel on MODULEID and AI_ZIAModel to
        // AI_TrainingDetail on TRAININGID, filtered to the given module and to models with ENABLED
        // true.
        Table table = Table.getTable("AI_Module");
        SelectQueryImpl sqlImpl = new SelectQueryImpl(table);
        Join join1, join2;
        String baseTableColumns1[] = {"MODULEID"};
        String referencedTableColumns1[] = {"MODULEID"};
        join1 = new Join("AI_Module", "AI_ZIAModel", baseTableColumns1, referencedTableColumns1, 1);
        sqlImpl.addJoin(join1);

        String baseTableColumns2[] = {"TRAININGID"};
        String referencedTableColumns2[] = {"TRAININGID"};
        join2 = new Join("AI_ZIAModel", "AI_TrainingDetail", baseTableColumns2, referencedTableColumns2, 1);
        sqlImpl.addJoin(join2);

        sqlImpl.addSelectColumn(Column.getColumn("AI_Module", "MODULEID"));
        sqlImpl.addSelectColumn(Column.getColumn("AI_TrainingDetail", "TRAININGID"));
        sqlImpl.addSelectColumn(Column.getColumn("AI_TrainingDetail", "LASTRECORD"));
        sqlImpl.addSelectColumn(Column.getColumn("AI_ZIAModel", "ID"));

        Criteria crit = new Criteria(Column.getColumn("AI_Module", "MODULEID"), moduleId, 0);
        crit = crit.and(new Criteria(Column.getColumn("AI_ZIAModel", "ENABLED"), true, 0));

        sqlImpl.setCriteria(crit);
        DataObject dobj = ResourcesUtil.getInstance().get(sqlImpl);
        // The value comes from the AI_TrainingDetail row that getRow returns by table name.
        Row row = dobj.getRow("AI_TrainingDetail");

        logger.log(Level.FINE, "row value in lastrecord::" + row);
        Long lastRecord = (Long) row.get("LASTRECORD");
        return lastRecord;
    }
    
}
