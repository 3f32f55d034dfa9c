/*
 * Builds and adjusts the SelectQuery objects behind dashboard widgets. A widget's stored query id
 * is found through a cached join of WidgetDefinition and WidgetToCriteriaMapping; that query is
 * then loaded and passed through applySiteCriteria. Helper builders return queries over
 * WidgetDefinition, GraphType and WidgetProperties, and getModifiedSql turns a widget query into a
 * grouped query with COUNT and MAX columns. The two applyRoleRestrictionForQuery overloads limit
 * users with the ViewScopedReq or ViewQueueReq role to work orders they own, requested, or that
 * sit in their queues; one works on SQL text and the other on a Criteria. getInstance hands out
 * one shared instance and picks its class by build type.
 */
package com.calvodex.servicedesk.dashboard.query.util;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility class for All Dashboard related queries
 */
public class DashBoardQueryUtil {

    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static DashBoardQueryUtil dbQryUtil = null;
    private static Logger logger = Logger.getLogger(DashBoardQueryUtil.class.getName());

    /**
     * Returns the shared instance; non-asset builds use HdDashBoardQueryUtil.
     */
    public static DashBoardQueryUtil getInstance() throws Exception {
        if (dbQryUtil == null) {
            // Asset builds use this class itself. Other builds load HdDashBoardQueryUtil by name,
            // and the cast requires that class to extend this one.
            if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                dbQryUtil = new DashBoardQueryUtil();
            }
            else {
                Class dbQryUtilClass = Class.forName("com.calvodex.servicedesk.dashboard.query.util.HdDashBoardQueryUtil");
                dbQryUtil = (DashBoardQueryUtil) dbQryUtilClass.newInstance();
            }
        }
        return dbQryUtil;
    }

    /**
     * to get Widget body query with site criteria applied
     */
    public SelectQuery getWidgetQuery(HttpServletRequest request) throws Exception {
        SelectQuery widgetQry = null;
        String widgetId = request.getParameter("widgetId");
        // A request without a widgetId parameter falls back to widget id "1".
        if(widgetId == null){
            widgetId = "1";
        }
        widgetQry = getWidgetBaseQuery(widgetId);
        return applySiteCriteria(widgetQry, request, true);
    }

    public SelectQuery getWidgetQuery(HttpServletRequest request,String queryId) throws Exception {
        SelectQuery selectQry = null;
        // A null queryId leaves selectQry null, and that null is still passed on to
        // applySiteCriteria.
        if(queryId != null) {
            selectQry = QueryUtil.getSelectQuery(Long.valueOf(queryId));
        }

        logger.log(Level.FINER,"Widget query before applying site criteria :::: {0}",selectQry);
        selectQry = applySiteCriteria(selectQry,request,true);
        logger.log(Level.FINER,"Widget query :::: {0}",selectQry);
        return selectQry;
    }

    public SelectQuery getWidgetBaseQuery (String widgetId) throws Exception {
        logger.log(Level.FINER, "Going to fetch query for widgetId :::: {0}", widgetId);
        SelectQuery selectQry = null;
        if (widgetId != null) {
            // getWidgetQueryId returns 0 when no mapping exists, so QueryUtil is then asked for
            // query id 0.
            long queryId = getWidgetQueryId(widgetId);
            selectQry = QueryUtil.getSelectQuery(queryId);
        }
        logger.log(Level.FINER, "Widget query ::: {0}", selectQry);
        return selectQry;
    }

    /**
     * Looks up the widget's query id from the cached widget-to-criteria mapping.
     */
    public long getWidgetQueryId (String widgetId) throws Exception {
        long queryId = 0;
        DataObject dobj = null;
        Criteria widgetCri = new Criteria(new Column("WidgetToCriteriaMapping", "WIDGETID"), widgetId, QueryConstants.EQUAL);
        // The whole widget-to-criteria mapping is cached under one key. It is reloaded from the
        // database when missing or empty, and the cache entry is registered against both source
        // tables.
        dobj = (DataObject) CacheUtil.getFromCache("WIDGET_CRITERIA_MAPPING");
        if(dobj == null || dobj.isEmpty()){
            // A null criteria reads every widget row together with its mappings, which fills the
            // cache for all widgets at once.
            SelectQuery sql = getWidgetSelectQuery(null);
            dobj = DataAccessUtil.getInstance().get(sql);
            List tableNames = new ArrayList();
            tableNames.add("WidgetDefinition");
            tableNames.add("WidgetToCriteriaMapping");
            CacheUtil.addToCache("WIDGET_CRITERIA_MAPPING",dobj,tableNames);
        }
        if (dobj != null && !dobj.isEmpty()) {
            // The widget filter is applied to the cached DataObject in memory, not sent as a
            // query. A widget with no mapped QUERYID leaves queryId at 0.
            Long mappedQueryId = (Long)dobj.getValue("WidgetToCriteriaMapping", "QUERYID", widgetCri);
            if (mappedQueryId != null) {
                queryId = mappedQueryId;
            }
        }
        logger.log(Level.FINER,"Widget query Id ::: {0}",queryId);
        return queryId;
    }

    public SelectQueryImpl getWidgetBaseSelectQuery () throws Exception {
        Table tbl = Table.getTable("WidgetDefinition");
        SelectQueryImpl sqi = new SelectQueryImpl(tbl);
        sqi.addSelectColumn(Column.getColumn("WidgetDefinition", "*"));
        sqi.addSelectColumn(Column.getColumn("WidgetToCriteriaMapping", "*"));
        String[] baseTblCol1 = {"WIDGETID"};
        String[] refTblCol1 = {"WIDGETID"};
        // The LEFT_JOIN keeps widgets that have no criteria mapping; their mapping columns come
        // back null.
        Join join1 = new Join("WidgetDefinition", "WidgetToCriteriaMapping", baseTblCol1, refTblCol1, Join.LEFT_JOIN);
        sqi.addJoin(join1);
        return sqi;
    }

    public SelectQueryImpl getWidgetSelectQuery(Criteria widgetCrit) throws Exception {
        SelectQueryImpl sqi = getWidgetBaseSelectQuery();
        Criteria cri = sqi.getCriteria();
        // Any criteria already on the base query are ANDed onto widgetCrit. With no base criteria,
        // a null widgetCrit leaves the query unfiltered, so it returns every widget.
        if (cri != null) {
            widgetCrit = widgetCrit.and(cri);
        }
        if (widgetCrit != null) {
            sqi.setCriteria(widgetCrit);
        }
        logger.log(Level.FINER, "Widget query sqi ::: {0}", sqi);
        return sqi;
    }

    public SelectQueryImpl getWidgetGraphQuery(String widgetId) throws Exception {
        Table tbl = Table.getTable("WidgetDefinition");
        SelectQueryImpl sqi = new SelectQueryImpl(tbl);
        sqi.addSelectColumn(Column.getColumn("WidgetDefinition", "*"));
        sqi.addSelectColumn(Column.getColumn("GraphType", "*"));
        String[] baseTblCol1 = {"GRAPHTYPE"};
        String[] refTblCol1 = {"TYPEID"};
        // Widgets are joined on WidgetDefinition.GRAPHTYPE = GraphType.TYPEID. The LEFT_JOIN keeps
        // widgets whose graph type has no matching row.
        Join join1 = new Join("WidgetDefinition", "GraphType", baseTblCol1, refTblCol1, Join.LEFT_JOIN);
        sqi.addJoin(join1);

        // Without a widget id, the query returns every widget with its graph type.
        if(widgetId != null){
            Criteria cri = new Criteria(new Column("WidgetDefinition", "WIDGETID"), widgetId, QueryConstants.EQUAL);
            sqi.setCriteria(cri);
        }
        return sqi;
    }

    /**
     * Method for applying site criteria for dashboard query
     */
    public SelectQuery applySiteCriteria(SelectQuery sql, HttpServletRequest request, boolean isFromDashboard) throws Exception {
        // Returns sql as given; this class adds no site filter.
        return sql;
    }

    public SelectQuery getModifiedSql(SelectQuery sql, String widgetId, String widgetName) throws Exception {
        String groupByTable = null;
        String groupByColumn = null;
        DataObject dobj = null;
        dobj = DataAccessUtil.getInstance().get("WidgetToGroupByColumn", new Criteria(new Column("WidgetToGroupByColumn", "WIDGETID"), widgetId, QueryConstants.EQUAL));
        // Only a widget that has a WidgetToGroupByColumn row is changed; for any other widget the
        // query is returned as passed in.
        if (!dobj.isEmpty()) {
            // getFirstValue reads the first row, so only one group-by table and column is used
            // even if a widget has several rows.
            groupByTable = (String) dobj.getFirstValue("WidgetToGroupByColumn", "GROUPBYTABLE");
            groupByColumn = (String) dobj.getFirstValue("WidgetToGroupByColumn", "GROUPBYCOLUMN");
            List selectColumnList = sql.getSelectColumns();
            int selectColumnCnt = selectColumnList.size();
            for (int i = 0; i < selectColumnCnt; i++) {
                Column col = (Column) selectColumnList.get(i);
                // Each select column the loop removes is replaced according to its database type.
                // A BIGINT column whose name ends in ID becomes a COUNT, and any other CHAR,
                // BOOLEAN or BIGINT column becomes a MAX. Columns of other types are dropped. For
                // example, a BIGINT WORKORDERID becomes a count of WORKORDERID.
                if (sql.removeSelectColumn(col)) {
                    String colName = col.getColumnName();
                    String tableName = col.getTableAlias();
                    // The type lookup treats the column's table alias as a table name, so the
                    // alias must name a defined table.
                    String dataType = MetaDataUtil.getTableDefinitionByName(tableName).getColumnType(colName);
                    if ("BIGINT".equals(dataType) && colName.endsWith("ID")) {
                        sql.addSelectColumn(col.count());
                    } else if ("CHAR".equals(dataType) || "BOOLEAN".equals(dataType) || "BIGINT".equals(dataType)) {
                        sql.addSelectColumn(col.maximum());
                    }
                }
            }
            // Grouping is by the single mapped column, so each COUNT or MAX above is computed per
            // group.
            sql.addGroupByColumn(new Column(groupByTable, groupByColumn));
        }
        return sql;
    }

    public SelectQuery getWidgetPropertiesSQL(String widgetId, String sortColName, boolean isAscending) throws Exception {
        Table tbl = Table.getTable("WidgetProperties");
        SelectQueryImpl sqi = new SelectQueryImpl(tbl);
        sqi.addSelectColumn(Column.getColumn("WidgetProperties", "*"));
        // A null widgetId lists properties for all widgets, and a null sortColName leaves the rows
        // unsorted.
        if(widgetId != null){
            Criteria cri = new Criteria(new Column("WidgetProperties", "WIDGETID"), widgetId, QueryConstants.EQUAL);
            sqi.setCriteria(cri);
        }
        if(sortColName != null){
            SortColumn sortCol = new SortColumn("WidgetProperties",sortColName,isAscending);
            sqi.addSortColumn(sortCol);
        }
        return sqi;
    }

    public SelectQuery getWidgetQueryOrderSQL(String widgetId) throws Exception {
        Table tbl = Table.getTable("WidgetProperties");
        SelectQueryImpl sqi = new SelectQueryImpl(tbl);
        sqi.addSelectColumn(Column.getColumn("WidgetProperties", "*"));
        Criteria cri = null;
        if(widgetId != null){
            cri = new Criteria(new Column("WidgetProperties", "WIDGETID"), widgetId, QueryConstants.EQUAL);
            // Only properties whose names match Query* are read. They are sorted by name in
            // ascending string order, so Query10 sorts before Query2.
            cri = cri.and(new Criteria(new Column("WidgetProperties", "PROPERTYNAME"), "Query*", QueryConstants.LIKE));
            sqi.setCriteria(cri);
        } else {
            cri = new Criteria(new Column("WidgetProperties", "PROPERTYNAME"), "Query*", QueryConstants.LIKE);
            sqi.setCriteria(cri);
        }
        SortColumn sortCol = new SortColumn("WidgetProperties","PROPERTYNAME",true);
        sqi.addSortColumn(sortCol);
        return sqi;
    }

    public String applyRoleRestrictionForQuery(String siteCriteria, boolean useAlias)throws Exception{

        Long userId = ServiceDeskUtil.getInstance().getUserId() ;
        // Users without ViewScopedReq or ViewQueueReq get siteCriteria back unchanged. For the
        // others, an AND group is appended whose column names follow useAlias: woq, wos and wo
        // aliases, or the full table names.
        if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq",userId) || ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq",userId) ){
            // Example: user 5 holding ViewQueueReq with queues 3 and 7, and useAlias set, gets "
            // AND ( (woq.QUEUEID IN(3,7)) OR  (wos.OWNERID=5) OR (wo.REQUESTERID=5))" appended
            // before the result is trimmed.
            siteCriteria = siteCriteria + " AND (";
            if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq",userId)){
                List groupList = ServiceDeskUtil.getInstance().getScopedQueuesOfTech(userId);
                StringBuffer groupIds = new StringBuffer();
                if(!groupList.isEmpty()){
                    for(int i = 0;i<(groupList.toArray()).length;i++){
                        if(i > 0){
                            groupIds.append(",");
                        }
                        groupIds.append(groupList.get(i));
                    }
                }else{
                    // A user with no scoped queues gets IN(-1), so the IN list is never empty.
                    groupIds.append("-1");
                }
                if(useAlias){
                    siteCriteria = siteCriteria + " (woq.QUEUEID IN("+groupIds+"))";
                }else{
                    siteCriteria = siteCriteria + " (WorkOrder_Queue.QUEUEID IN("+groupIds+"))";
                }
                siteCriteria = siteCriteria + " OR ";

            }
            if(useAlias){
                siteCriteria = siteCriteria + " (wos.OWNERID="+ServiceDeskUtil.getInstance().getUserId()+")";
                siteCriteria = siteCriteria +" OR (wo.REQUESTERID="+ServiceDeskUtil.getInstance().getUserId()+")";
            }else{
                siteCriteria = siteCriteria +"  (WorkOrderStates.OWNERID="+ServiceDeskUtil.getInstance().getUserId()+")";
                siteCriteria = siteCriteria +" OR  (WorkOrder.REQUESTERID="+ServiceDeskUtil.getInstance().getUserId()+")";
            }
            siteCriteria = siteCriteria + ")";
            siteCriteria = siteCriteria.trim();
            logger.log(Level.FINE,"DASHBOARD CRITERIA QUERY "+ siteCriteria);
        }

        return siteCriteria ;
    }

    public Criteria applyRoleRestrictionForQuery(Criteria siteCriteria, boolean useAlias)throws Exception{
        Criteria roleCriteria = null;
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // Builds the same owner, requester and queue restriction as a Criteria. Users with neither
        // role leave roleCriteria null, so siteCriteria is returned unchanged.
        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq", userId) || ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq", userId)) {
            // On postgres, the restriction is built from column criteria joined with OR on the
            // joined tables. On other servers, it becomes an IN subquery over a UNION of work
            // order ids.
            if (ConnectionUtil.getActiveDBServer().equals("postgres")) {
                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq", userId)) {
                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    if (useAlias) {
                        roleCriteria = sdpBridge.getQueueCriteria(userId, "woq", "QUEUEID");
                    } else {
                        roleCriteria = sdpBridge.getQueueCriteria(userId, "WorkOrder_Queue", "QUEUEID");
                    }
                }
                if (useAlias) {
                    Criteria crit = new Criteria(Column.getColumn("wos", "OWNERID"), userId, QueryConstants.EQUAL);
                    if (roleCriteria != null) {
                        roleCriteria = roleCriteria.or(crit);
                    } else {
                        roleCriteria = crit;
                    }
                    roleCriteria = roleCriteria.or(new Criteria(Column.getColumn("wo", "REQUESTERID"), userId, QueryConstants.EQUAL));
                } else {
                    Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId, QueryConstants.EQUAL);
                    if (roleCriteria != null) {
                        roleCriteria = roleCriteria.or(crit);
                    } else {
                        roleCriteria = crit;
                    }
                    roleCriteria = roleCriteria.or(new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, QueryConstants.EQUAL));
                }
            } else {
                UnionQueryImpl finalUnionQuery = null;
                UnionQueryImpl ownerRequesterUnion = null;
                Criteria ownerCrit = new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId, QueryConstants.EQUAL);
                Criteria requesterCrit = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, QueryConstants.EQUAL);
                SelectQueryImpl ownerSQL = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
                ownerSQL.setCriteria(ownerCrit);
                ownerSQL.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
                // Each of the owner and requester subqueries gets the helpdesk criteria from
                // MDHSettings before the two are unioned.
                MDHSettings.getInstance().updateHelpdeskCriteria(ownerSQL);

                SelectQueryImpl requesterSQL = new SelectQueryImpl(Table.getTable("WorkOrder"));
                requesterSQL.setCriteria(requesterCrit);
                requesterSQL.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                MDHSettings.getInstance().updateHelpdeskCriteria(requesterSQL);

                ownerRequesterUnion = new UnionQueryImpl(ownerSQL, requesterSQL, false);
                // A user holding ViewScopedReq without ViewQueueReq gets only owned or requested
                // work orders; ViewQueueReq adds the work orders of the user's queues.
                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq") && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq")) {
                    finalUnionQuery = ownerRequesterUnion;
                } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq")) {
                    // With ViewQueueReq, the work order ids in the user's queues are unioned in as
                    // a third member; this queue subquery gets no helpdesk criteria update.
                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();

                    Criteria queueCriteria = sdpBridge.getQueueCriteria(userId, "WorkOrder_Queue", "QUEUEID");
                    SelectQueryImpl queueSQL = new SelectQueryImpl(Table.getTable("WorkOrder_Queue"));
                    queueSQL.setCriteria(queueCriteria);
                    queueSQL.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
                    finalUnionQuery = new UnionQueryImpl(ownerRequesterUnion, queueSQL, false);
                }
                // finalUnionQuery stays null only if neither role check matched, and then no role
                // criteria is added.
                if (finalUnionQuery != null) {
                    // The union is wrapped as derived table ROLERESTRICTION and used as a column
                    // subquery, which gives WORKORDERID IN (SELECT * FROM (owner UNION requester,
                    // plus queue) ROLERESTRICTION).
                    DerivedTable roleRestrictionTable = new DerivedTable("ROLERESTRICTION", finalUnionQuery);
                    SelectQueryImpl finalSQL = new SelectQueryImpl(roleRestrictionTable);
                    finalSQL.addSelectColumn(new Column("ROLERESTRICTION", "*"));
                    DerivedColumn column = new DerivedColumn("ROLERESTRICTIONCOLUMN", finalSQL);
                    if (useAlias) {
                        roleCriteria = new Criteria(Column.getColumn("wo", "WORKORDERID"), column, QueryConstants.IN);
                    } else {
                        roleCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column, QueryConstants.IN);
                    }
                }
            }
            logger.log(Level.FINE, "DASHBOARD CRITERIA QUERY " + roleCriteria);
        }

        // The result is site AND role when both exist. If siteCriteria is null, the role criteria
        // alone is returned; if roleCriteria is null, siteCriteria is returned as is.
        if (siteCriteria != null && roleCriteria != null) {
            siteCriteria = siteCriteria.and(roleCriteria);
        } else if (roleCriteria != null) {
            siteCriteria = roleCriteria;
        }
        logger.log(Level.FINE,"DASHBOARD CRITERIA QUERY "+ siteCriteria) ;

        return siteCriteria ;
    }

}
