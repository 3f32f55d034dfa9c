/*
 * Serves database schema metadata as JSON for a relationship diagram. A GET with action
 * getFKDetails strips a two-character prefix from the column and table ids and passes them to
 * getDataModel. getDataModel picks a TableDetails criteria. For table ids starting with 'E' it
 * comes from a JSON list of names mapped to dynamic table names. Otherwise it follows the column
 * type: the parent table of an FK column, the tables referencing a PK column, or a table by name.
 * When nothing is selected it falls back to Resources. One joined query then loads tables, columns
 * and constraints, and each table row becomes a node keyed "t_<id>" with its columns and keys.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBVizAJaxServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(DBVizAJaxServlet.class.getName());

    /**
     * Only action getFKDetails produces a body. Any other action returns an empty response, and
     * any exception sets status 500 after printing the stack trace.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            String action = request.getParameter("action");
            if (action != null && action.trim().equals("getFKDetails")) {
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                String columnType = request.getParameter("columnType");
                // substring(2) drops a two-character prefix, e.g. "c_42" becomes "42", matching
                // the "c_" and "t_" prefixes this servlet puts on ids. A missing or shorter id
                // throws and ends as a 500.
                String columnid = request.getParameter("columnid").substring(2);
                String tableId = request.getParameter("tableId").substring(2);
                String colmnName = request.getParameter("colmnName");
                // fetch is either "no" or a JSON array of table names. It is read in getDataModel
                // only for 'E' table ids.
                String fetch = request.getParameter("fetch");
                PrintWriter out = response.getWriter();
                JSONObject fkJSON = getDataModel(columnid, columnType, tableId, colmnName, fetch);
                out.print(fkJSON.toString());
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * getDataModel resolves a criteria, falls back to the Resources table, loads the joined
     * TableDetails data, and builds the node map. With a null data object it returns an empty JSON
     * object.
     */
    public JSONObject getDataModel(String column_id1, String columnType, String tableId, String colmnName, String txt) throws Exception {
        Criteria crit = null;
        // An empty tableId would throw here from charAt(0).
        if (tableId != null && tableId.charAt(0) == 'E') {
            // txt must be non-null on this path. "no" leaves crit null, so the Resources fallback
            // below applies.
            if (!txt.equals("no")) {
                ArrayList<String> array = new ArrayList<String>();
                JSONArray Jarray = new JSONArray(txt);
                for (int i = 0; i < Jarray.length(); i++) {
                    // Every requested name is mapped through MDHSettings before the IN match. An
                    // empty array leaves crit null and also reaches the fallback.
                    array.add(MDHSettings.getInstance().getDynamicTableName(Jarray.get(i).toString()));
                }
                if (array.size() > 0) {
                    crit = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), array.toArray(), QueryConstants.IN);
                }
            }
        } else {
            crit = getCriteriaFromColumnType(column_id1, columnType, tableId);
        }
        // This applies for 'E' tables without names, for PK columns with neither referencing
        // tables nor a parent table, and for unrecognised column types. The FK branch always
        // builds a criteria, even when the parent id is null.
        if (crit == null) {
            crit = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), "Resources", QueryConstants.EQUAL);
        }
        DataObject dob = getTableDetailsDO(crit);

        JSONObject tableListJson = new JSONObject();
        if (dob != null) {
            loadTableDetailsJSON(tableListJson, dob, column_id1, tableId, colmnName);
        }
        return tableListJson;
    }

    /**
     * For FK, the criteria matches the table the column points to. For PK, it matches every table
     * whose foreign key references the column. If there are none, it treats the column as a local
     * FK column and uses its parent table. For TABLE, column_id1 carries a table name rather than
     * an id.
     */
    private Criteria getCriteriaFromColumnType(String column_id1, String columnType, String tableId) throws Exception {
        Criteria crit = null;
        if ("FK".equals(columnType)) {
            Long table_id = getParentTableIDForFKColumn(column_id1);
            crit = new Criteria(Column.getColumn("TableDetails", "TABLE_ID"), table_id, QueryConstants.EQUAL);
        } else if ("PK".equals(columnType)) {
            // If the same table holds several referencing constraints, its id may appear more than
            // once. The IN criteria still matches each table once.
            ArrayList array = getFKTableIDsForPKColumn(column_id1);
            if (array.size() > 0) {
                crit = new Criteria(Column.getColumn("TableDetails", "TABLE_ID"), array.toArray(), QueryConstants.IN);
            } else {
                Long table_id = getParentTableIDForFKColumn(column_id1);
                if (table_id != null) {
                    crit = new Criteria(Column.getColumn("TableDetails", "TABLE_ID"), table_id, QueryConstants.EQUAL);
                }
            }
        } else if ("TABLE".equals(columnType)) {
            crit = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), column_id1, QueryConstants.EQUAL, false);
        }
        return crit;
    }

    /**
     * Every TableDetails row becomes one entry. The "id" field lists all entry keys joined by
     * semicolons; tables 5 and 9 give "t_5;t_9;" with a trailing semicolon.
     */
    private void loadTableDetailsJSON(JSONObject tableListJson, DataObject dob, String column_id1, String tableId, String colmnName) throws Exception {
        String id = "";
        Iterator itr = dob.getRows("TableDetails");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            Object tableName = row.get("TABLE_NAME");
            Object table_id = row.get("TABLE_ID");
            Object table_desc = row.get("TABLE_DESC");
            JSONObject dataObject = getColumnDetailsJSON(dob, table_id);
            dataObject.put("relation", colmnName);
            dataObject.put("relTypeId", column_id1);
            // relId pairs the table id with the requested column id: table 5 and column 42 give
            // "5_42".
            dataObject.put("relId", table_id + "_" + column_id1);
            // An empty or null description falls back to the table name, so table_desc is always
            // present.
            if (table_desc != null && !(table_desc.toString()).equals("")) {
                dataObject.put("table_desc", table_desc.toString());
            } else {
                dataObject.put("table_desc", tableName.toString());
            }
            JSONObject tableDetails = new JSONObject();
            tableDetails.put("id", "t_" + table_id.toString());
            tableDetails.put("name", tableName.toString());
            // fromId is the requesting table's prefixed id, linking each returned table back to
            // where the lookup started.
            tableDetails.put("fromId", "t_" + tableId);
            tableDetails.put("data", dataObject);
            tableListJson.put("t_" + table_id.toString(), tableDetails);
            id = id + "t_" + table_id + ";";
        }
        tableListJson.put("id", id);
    }

    /**
     * Key columns (PK or FK) are copied into the merged map before ordinary ones. A column lands
     * in only one of the two lists, so no key is overwritten by the merge.
     */
    private JSONObject getColumnDetailsJSON(DataObject dob, Object table_id) throws Exception {
        JSONObject columnListNormal = new JSONObject();
        JSONObject columnListSpecial = new JSONObject();
        JSONObject fkList = new JSONObject();
        JSONArray pkList = new JSONArray();
        JSONArray ukList = new JSONArray();
        loadColumnsDetailsInLists(table_id, dob, columnListNormal, columnListSpecial, pkList, ukList, fkList);
        JSONObject columnList = new JSONObject();
        Iterator<String> keysS = columnListSpecial.keys();
        while (keysS.hasNext()) {
            String key = keysS.next();
            columnList.put(key, columnListSpecial.get(key));
        }
        Iterator<String> keysN = columnListNormal.keys();
        while (keysN.hasNext()) {
            String key = keysN.next();
            columnList.put(key, columnListNormal.get(key));
        }
        JSONObject dataObject = new JSONObject();
        dataObject.put("columns", columnList);
        dataObject.put("fks", fkList);
        dataObject.put("pk", pkList);
        dataObject.put("uk", ukList);
        return dataObject;
    }

    /**
     * Rows are filtered from the already loaded data object by table id. A PKDefinition match is
     * tested first, so a column that is both primary and foreign key is listed only under pk.
     */
    private void loadColumnsDetailsInLists(Object table_id, DataObject dob, JSONObject columnListNormal, JSONObject columnListSpecial, JSONArray pkList, JSONArray ukList, JSONObject fkList) throws Exception {
        Criteria colCrit = new Criteria(Column.getColumn("ColumnDetails", "TABLE_ID"), table_id, QueryConstants.EQUAL);
        Iterator itr1 = dob.getRows("ColumnDetails", colCrit);
        while (itr1.hasNext()) {
            JSONObject colDataObj = new JSONObject();
            Row row1 = (Row) itr1.next();
            Object columnName = row1.get("COLUMN_NAME");
            Object column_id = row1.get("COLUMN_ID");
            Object data_type = row1.get("DATA_TYPE");
            Object description = row1.get("COLUMN_DESC");
            colDataObj.put("colId", "c_" + column_id.toString());
            colDataObj.put("datatype", data_type.toString());
            if (description != null && !(description.toString()).equals("")) {
                colDataObj.put("description", description.toString());
            } else {
                colDataObj.put("description", columnName.toString());
            }
            // A PKDefinition row whose PK_COLUMN_ID equals this column marks it as part of the
            // primary key.
            Criteria pkCrit = new Criteria(Column.getColumn("PKDefinition", "PK_COLUMN_ID"), column_id, QueryConstants.EQUAL);
            Row row2 = dob.getRow("PKDefinition", pkCrit);
            Criteria fkCrit = new Criteria(Column.getColumn("FKColumnDefinition", "FK_LOCAL_COL_ID"), column_id, QueryConstants.EQUAL);
            Row row3 = dob.getRow("FKColumnDefinition", fkCrit);
            if (row2 != null) {
                pkList.put(columnName.toString());
                columnListSpecial.put(columnName.toString(), colDataObj);
            } else if (row3 != null) {
                // The FK column row holds only the constraint id, so the constraint's name is
                // looked up in ConstraintDefinition and stored under the column name in fks.
                Object fk_id = row3.get("FK_CONSTRAINT_ID");
                fkCrit = new Criteria(Column.getColumn("ConstraintDefinition", "CONSTRAINT_ID"), fk_id, QueryConstants.EQUAL);
                row3 = dob.getRow("ConstraintDefinition", fkCrit);
                Object const1 = row3.get("CONSTRAINT_NAME");
                fkList.put(columnName.toString(), const1.toString());
                columnListSpecial.put(columnName.toString(), colDataObj);
            } else {
                columnListNormal.put(columnName.toString(), colDataObj);            
            }
        }
    }

    /**
     * Left joins keep tables that have no columns or constraints. Sorting by COLUMN_ID ascending
     * makes the column rows come back in id order.
     */
    private DataObject getTableDetailsDO(Criteria crit) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TableDetails"));
        sql.addSelectColumn(Column.getColumn("TableDetails", "*"));
        sql.addJoin(new Join("TableDetails", "ColumnDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("ColumnDetails", "*"));
        sql.addJoin(new Join("TableDetails", "ConstraintDefinition", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("ConstraintDefinition", "*"));
        sql.addJoin(new Join("ConstraintDefinition", "PKDefinition", new String[]{"CONSTRAINT_ID"}, new String[]{"PK_ID"}, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("PKDefinition", "*"));
        sql.addJoin(new Join("ConstraintDefinition", "FKDefinition", new String[]{"CONSTRAINT_ID"}, new String[]{"FK_CONSTRAINT_ID"}, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("FKDefinition", "*"));
        sql.addJoin(new Join("FKDefinition", "FKColumnDefinition", new String[]{"FK_CONSTRAINT_ID"}, new String[]{"FK_CONSTRAINT_ID"}, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("FKColumnDefinition", "*"));
        sql.setCriteria(crit);
        sql.addSortColumn(new SortColumn(Column.getColumn("ColumnDetails", "COLUMN_ID"), true));
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Collects the owning TABLE_ID of each constraint that has an FK column referencing
     * column_id1. The result is empty when nothing references the column.
     */
    private ArrayList getFKTableIDsForPKColumn(String column_id1) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ConstraintDefinition"));
        sql.addSelectColumn(Column.getColumn("ConstraintDefinition", "*"));
        sql.addJoin(new Join("ConstraintDefinition", "FKDefinition", new String[]{"CONSTRAINT_ID"}, new String[]{"FK_CONSTRAINT_ID"}, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("FKDefinition", "*"));
        sql.addJoin(new Join("FKDefinition", "FKColumnDefinition", new String[]{"FK_CONSTRAINT_ID"}, new String[]{"FK_CONSTRAINT_ID"}, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("FKColumnDefinition", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("FKColumnDefinition", "FK_REF_COL_ID"), column_id1, QueryConstants.EQUAL));
        DataObject dob1 = DataAccessUtil.getInstance().get(sql);
        Iterator itr = dob1.get("ConstraintDefinition", "TABLE_ID");
        ArrayList array = new ArrayList();
        while (itr.hasNext()) {
            array.add(itr.next());
        }
        return array;
    }

    /**
     * Reads FK_REF_TABLE_ID with no filter, so with several matching FK definitions the value
     * comes from one of them. The result is null when the column belongs to no foreign key.
     */
    private Long getParentTableIDForFKColumn(String column_id1) throws Exception {
        Long table_id = null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("FKDefinition"));
        sql.addSelectColumn(Column.getColumn("FKDefinition", "*"));
        sql.addJoin(new Join("FKDefinition", "FKColumnDefinition", new String[]{"FK_CONSTRAINT_ID"}, new String[]{"FK_CONSTRAINT_ID"}, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("FKColumnDefinition", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("FKColumnDefinition", "FK_LOCAL_COL_ID"), column_id1, QueryConstants.EQUAL));
        DataObject dob1 = DataAccessUtil.getInstance().get(sql);
        if (dob1.containsTable("FKDefinition")) {
            table_id = (Long) dob1.getValue("FKDefinition", "FK_REF_TABLE_ID", (Criteria) null);
        }
        return table_id;
    }
}
