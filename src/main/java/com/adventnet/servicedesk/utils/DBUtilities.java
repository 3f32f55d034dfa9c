/*
 * Wraps the data-access and resource helpers behind one shared instance, so callers can read,
 * insert, update and delete rows by table name, criteria and column names, and can also run raw
 * SQL over JDBC connections. Reads reach DataAccessUtil through getRows or getRowsPP and come back
 * as a DataObject. Other methods reshape that DataObject into a first Row, a single value, a
 * Vector of column values, a key/value Hashtable or a Vector of per-row Hashtables. The
 * two-argument getRows adds a not-deleted filter whenever the table is DepartmentDefinition, so
 * every helper built on it hides deleted departments; getRowsPP and the sorted or query-based
 * reads do not. Writes go to ResourcesUtil, and the raw SQL methods release what they open in
 * finally blocks through the closeQuietly overloads.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.mdh.MDHSettings;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBUtilities {

    /**
     * Lazily created shared instance; getInstance is static synchronized, so it is read and
     * assigned only under the class lock.
     */
    private static DBUtilities dbUtilities = null;
    /**
     * Static so that the static closeQuietly helpers can log as well as the instance methods.
     */
    private static Logger logger = Logger.getLogger(DBUtilities.class.getName());

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private DBUtilities() throws Exception {
    }

    /**
     * Class-level synchronization ensures that two threads calling this at the same time still see
     * a single instance.
     */
    public synchronized static DBUtilities getInstance() throws Exception {
        if (dbUtilities == null) {
            dbUtilities = new DBUtilities();
        }
        return dbUtilities;
    }

    /**
     * Builds a template Row that has only the key column set, and asks the data layer for the rows
     * of that table matching it. For example, ("Category_Technician", "CATEGORYID", 4L) yields a
     * Row with just CATEGORYID = 4. Unlike getRows, this applies no deleted-department filter.
     */
    public synchronized DataObject getFieldValue(String tableName, String pkField, Object pkValue) throws Exception {
        Row row = new Row(tableName);
        row.set(pkField, pkValue);

        DataObject dobj = null;
        dobj = DataAccessUtil.getInstance().get(tableName, row);
        return dobj;
    }

    /**
     * Gets records from DB. Deleted departments are left out when reading
     * DepartmentDefinition.
     *
     * @param tableName
     * @param criteria
     * @return DataObject
     * @throws Exception
     */
    public DataObject getRows(String tableName, Criteria criteria) throws Exception {
        // The filter applies only when the name matches exactly, including case, so a differently
        // cased table name gets no extra filtering.
        if (("DepartmentDefinition").equals(tableName)) {
            // Matches rows whose ISDELETED is false, so deleted departments never reach the
            // caller.
            Criteria c1 = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), false, QueryConstants.EQUAL);

            // With no caller criteria the filter becomes the whole criteria. Otherwise it is ANDed
            // on, so a caller condition of DEPTID = 3 becomes DEPTID = 3 AND ISDELETED = false.
            if (criteria == null) {
                criteria = c1;
            } else {
                criteria = criteria.and(c1);
            }
        }

        return DataAccessUtil.getInstance().get(tableName, criteria);
    }

    /**
     * Gets records from DB without any extra filtering.
     *
     * @param tableName
     * @param criteria
     * @return DataObject
     * @throws Exception
     */
    public DataObject getRowsPP(String tableName, Criteria criteria) throws Exception {
        // Passes the criteria through unchanged, so DepartmentDefinition rows marked deleted are
        // returned too.
        return DataAccessUtil.getInstance().get(tableName, criteria);
    }

    /**
     * This method sorts the result set in Ascending/Descending order based on
     * the column passed to it and returns the rows as specified by noOfRows.
     *
     * @param tableName
     * @param criteria
     * @param sortCol
     * @param isAscending
     * @param noOfRows
     * @return sorted result set
     *
     */
    public DataObject getRows(String tableName, Criteria criteria, String sortCol, boolean isAscending, int noOfRows) throws Exception {
        // Resolves the sort column against the same table, so sortCol must name a column of
        // tableName.
        Column col = Column.getColumn(tableName, sortCol);

        return getRows(tableName, criteria, col, isAscending, noOfRows);
    }

    /**
     * This method given the result set sorted in Ascending/Descending order
     * based on the column passed to it.
     *
     * @param tableName
     * @param criteria
     * @param col
     * @param isAscending
     * @param noOfRows
     * @return DataObject
     * @throws Exception
     */
    public DataObject getRows(String tableName, Criteria criteria, Column col, boolean isAscending, int noOfRows) throws Exception {
        // Builds its own SelectQuery instead of calling the two-argument getRows, so the
        // DepartmentDefinition ISDELETED filter is not added here.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        // Selects every column of the table, which matches the full rows that the criteria-only
        // reads return.
        sql.addSelectColumn(Column.getColumn(tableName, "*"));
        sql.setCriteria(criteria);

        sql.addSortColumn(new SortColumn(col, isAscending));

        // A positive count keeps only the first noOfRows rows after sorting, so noOfRows = 5 gives
        // Range(1, 5). Zero or a negative count sets no range, and all matching rows are returned.
        if (noOfRows > 0) {
            sql.setRange(new Range(1, noOfRows));
        }

        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Multi-column sort variant: columnVec holds column names as Strings and sortOrderVec holds
     * the matching Boolean ascending flags, paired by index. Like the single-column version, it
     * skips the deleted-department filter and limits to the first noOfRows rows when noOfRows is
     * positive.
     */
    public DataObject getRows(String tableName, Criteria criteria, Vector columnVec, Vector sortOrderVec, int noOfRows) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "*"));
        sql.setCriteria(criteria);

        // If either vector is null, no sorting is added at all, and the query still runs with only
        // the criteria and range.
        if (((columnVec != null) && (sortOrderVec != null))) {
            String c;
            Column col;
            Boolean bl;
            // Sort columns are added in vector order, so index 0 is the primary sort key. The loop
            // runs over columnVec's size, so sortOrderVec needs at least that many entries, and
            // any element of the wrong type fails the casts with ClassCastException.
            for (int k = 0; k < columnVec.size(); k++) {
                c = (String) columnVec.elementAt(k);
                col = Column.getColumn(tableName, c);
                bl = (Boolean) sortOrderVec.elementAt(k);
                boolean isAscending = bl.booleanValue();

                sql.addSortColumn(new SortColumn(col, isAscending));
            }
        }
        if (noOfRows > 0) {
            sql.setRange(new Range(1, noOfRows));
        }
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Returns the first row for this criteria.
     *
     * @param tableName
     * @param criteria
     * @return row
     * @throws Exception
     */
    public Row getTheFirstRow(String tableName, Criteria criteria) throws Exception {
        // Goes through the filtered getRows, so deleted departments are never returned as the
        // first row.
        DataObject dobj = getRows(tableName, criteria);

        logger.log(Level.FINE, "getTheFirstRow : dobj : " + dobj);

        // An empty result returns null rather than throwing, so callers must null-check. No sort
        // is applied, so which row counts as first is left to the data layer.
        if (!dobj.isEmpty()) {
            return dobj.getFirstRow(tableName);
        }

        return null;
    }

    /**
     * This method returns key,value hashtable thats grouped for the table requested.
     *
     * @param tableName
     * @param criteria
     * @param keyCol
     * @param valueCol
     * @return hashtable
     * @throws Exception
     */
    public Hashtable getKeyValueListAsHashtable(String tableName, Criteria criteria, String keyCol, String valueCol) throws Exception {
        // All three names are required; criteria may be null and is passed through to getRows.
        if (((tableName != null) && (keyCol != null) && (valueCol != null))) {
            Hashtable pts = new Hashtable();

            Iterator it = getRows(tableName, criteria).getRows(tableName);
            Row row;

            // Each row adds keyCol → valueCol. If two rows share a key, the later row replaces the
            // earlier value. Hashtable rejects nulls, so both columns must be non-null in every
            // matching row.
            while (it.hasNext()) {
                row = (Row) it.next();
                pts.put(row.get(keyCol), row.get(valueCol));
            }

            return pts;
        } else {
            // Missing arguments are logged and then raised as an exception with error code 18008,
            // the same code used by the other argument checks in this class.
            logger.log(Level.SEVERE, "One or more of the following (TABLENAME, KEYCOLUMN, VALUECOLUMN) is null");

            ServiceDeskException sde = new ServiceDeskException("Invalid argument : One or more of the following (TABLENAME, KEYCOLUMN, VALUECOLUMN) is null.");
            sde.setErrorCode(18008);

            throw sde;
        }
    }

    /**
     * This method creates the result a vector of Hashtable. Here, the hashtable
     * is a key/value pair. The keys are column names and values are the column
     * values. The vector contains set of all such hashtables. This means, this
     * vector of hashtables is an image of the result set. Each hashtable in the
     * vector corresponds to each row in the request result set.
     *
     * @param tableName
     * @param criteria
     * @return
     * @throws Exception
     */
    public Vector getResultAsVectorOfHashtable(String tableName, Criteria criteria) throws Exception {
        // Only the table name is checked, because criteria may be null and is handed on to
        // getRows.
        if (tableName == null) {
            logger.log(Level.SEVERE, "TABLENAME cannot be null");

            ServiceDeskException sde = new ServiceDeskException("TABLENAME cannot be null.");
            sde.setErrorCode(18008);

            throw sde;
        }

        // Reads through the filtered getRows and converts each row with createRowHash.
        return createRowHash(getRows(tableName, criteria), tableName);
    }

    /**
     * Sorted and row-limited variant that reads through the single-column sorted getRows. Because
     * of that, the DepartmentDefinition deleted filter is not applied, and rowsNeeded of zero or
     * less returns all rows.
     */
    public Vector getResultAsVectorOfHashtable(String tableName, Criteria criteria, String column, boolean isAscending, int rowsNeeded) throws Exception {
        if (tableName == null) {
            logger.log(Level.SEVERE, "TABLENAME cannot be null");

            ServiceDeskException sde = new ServiceDeskException("TABLENAME cannot be null.");
            sde.setErrorCode(18008);

            throw sde;
        }

        return createRowHash(getRows(tableName, criteria, column, isAscending, rowsNeeded), tableName);
    }

    /**
     * Variant with a multi-column sort. column and isAscending are paired by index, as in the
     * vector-based getRows.
     */
    public Vector getResultAsVectorOfHashtable(String tableName, Criteria criteria, Vector column, Vector isAscending, int rowsNeeded) throws Exception {
        if (tableName == null) {
            logger.log(Level.SEVERE, "TABLENAME cannot be null");

            ServiceDeskException sde = new ServiceDeskException("TABLENAME cannot be null.");
            sde.setErrorCode(18008);

            throw sde;
        }

        return createRowHash(getRows(tableName, criteria, column, isAscending, rowsNeeded), tableName);
    }

    /**
     * Converts each Row of tableName into a Hashtable of column name → value and keeps the
     * DataObject's row order. Only rows of tableName are read, so rows of other tables in the
     * DataObject are ignored.
     */
    public Vector createRowHash(DataObject dobj, String tableName) throws Exception {
        Vector vtrOfHtb = new Vector();

        Iterator it = dobj.getRows(tableName);

        while (it.hasNext()) {
            Hashtable htb = new Hashtable();

            Row row = (Row) it.next();
            
            List lt = row.getColumns();
         
            Object itemList[] = lt.toArray();
            
            for (int k = 0; k < itemList.length; k++) {
                String key = (String) itemList[k];
                Object value = row.get(key);

                // Hashtable cannot hold null, so null columns are left out. A missing key
                // therefore means the column was null, not that the column does not exist.
                if (value != null) {
                    htb.put(key, value);
                }
            }

            vtrOfHtb.addElement(htb);
        }
        logger.log(Level.FINE,"vtrOfHtb : {0}", vtrOfHtb);

        return vtrOfHtb;
    }

    /**
     * Returns one entry per matching row, holding colName's value in row order. Duplicates are
     * kept, and nulls are stored as null elements because Vector allows them.
     */
    public Vector getResultVector(String tableName, Criteria criteria, String colName) throws Exception {
        if (((tableName != null) && (colName != null))) {
            Vector vtr = new Vector();

            Iterator it = getRows(tableName, criteria).getRows(tableName);
            Row row;
            Object key;

            while (it.hasNext()) {
                row = (Row) it.next();
                key = row.get(colName);
                vtr.addElement(key);
            }

            logger.log(Level.FINE," vtr " + vtr);
            return vtr;
        } else {
            logger.log(Level.SEVERE, "TABLENAME, COLUMNNAME should not be null");

            ServiceDeskException sde = new ServiceDeskException("TABLENAME & COLUMNNAME should not be null.");
            sde.setErrorCode(18008);

            throw sde;
        }
    }

    /**
     * Builds an OR of conditions on colName from valueList, ANDs on the caller's criteria, and
     * returns colName's values from the matching rows.
     */
    public Vector getResultVector(String tableName, Criteria criteria, String colName, Vector valueList) throws Exception {
        if (((tableName != null) && (colName != null) && (valueList != null))) {
            Criteria netCriteria = null;
            Column col = Column.getColumn(tableName, colName);

            Object eachVal;
            Criteria eachCriteria;

            for (int p = 0; p < valueList.size(); p++) {
                eachVal = valueList.elementAt(p);
                // Plain elements give an equality test. An Object[] element is replaced by an IN
                // test, so valueList [3, {5, 7}] gives col = 3 OR col IN (5, 7).
                eachCriteria = new Criteria(col, eachVal, QueryConstants.EQUAL);

                if (eachVal instanceof Object[]) {
                    eachCriteria = new Criteria(col, (Object[]) eachVal, QueryConstants.IN);
                }

                logger.log(Level.FINE,"netcriteria" + p + " : " + netCriteria);
                logger.log(Level.FINE,"eachcriteria" + p + " : " + eachCriteria);

                // The first condition starts the chain and each later one is ORed onto it.
                if (netCriteria == null) {
                    logger.log(Level.FINE, "Inside null");
                    netCriteria = eachCriteria;
                } else {
                    logger.log(Level.FINE, "Inside not null");
                    netCriteria = netCriteria.or(eachCriteria);
                }
            }

            logger.log(Level.FINE,"netCritt : " + netCriteria);
            logger.log(Level.FINE, " criteria " + criteria);
            // An empty valueList leaves netCriteria null. With caller criteria present, this
            // returns an empty Vector without querying.
            if (criteria != null) {
                if (netCriteria == null) {
                    return new Vector();
                }
                // The AND binds the whole OR chain, so the result is (col = 3 OR col IN (5, 7))
                // AND criteria.
                netCriteria = netCriteria.and(criteria);
            }

            logger.log(Level.FINE,"netCritt : 111111111111 " + netCriteria);

            // When valueList is empty and criteria is null, netCriteria is still null here, and
            // the call reads with no criteria; for DepartmentDefinition that means only the
            // ISDELETED filter.
            return getResultVector(tableName, netCriteria, colName);
        } else {
            logger.log(Level.SEVERE, "TABLENAME, COLUMNNAME & VALUELIST SHOULD NOT BE null");

            ServiceDeskException sde = new ServiceDeskException("TABLENAME, COLUMNNAME & VALUELIST SHOULD NOT BE null.");
            sde.setErrorCode(18008);

            throw sde;
        }
    }

    /**
     * Same matching as the four-argument version, but it filters on colName and returns the values
     * of valName instead.
     */
    public Vector getResultVector(String tableName, Criteria criteria, String colName, String valName, Vector valueList) throws Exception {
        // valName is not part of this check, so a null valName reaches the inner getResultVector,
        // which then throws its own error 18008.
        if (((tableName != null) && (colName != null) && (valueList != null))) {
            Criteria netCriteria = null;
            Column col = Column.getColumn(tableName, colName);

            Object eachVal;
            Criteria eachCriteria;

            for (int p = 0; p < valueList.size(); p++) {
                eachVal = valueList.elementAt(p);
                eachCriteria = new Criteria(col, eachVal, QueryConstants.EQUAL);

                // As above, an Object[] element turns into an IN condition instead of an equality
                // test.
                if (eachVal instanceof Object[]) {
                    eachCriteria = new Criteria(col, (Object[]) eachVal, QueryConstants.IN);
                }

                logger.log(Level.FINE,"netcriteria" + p + " : " + netCriteria);
                logger.log(Level.FINE,"eachcriteria" + p + " : " + eachCriteria);

                if (netCriteria == null) {
                    logger.log(Level.FINE, "Inside null");
                    netCriteria = eachCriteria;
                } else {
                    logger.log(Level.FINE, "Inside not null");
                    netCriteria = netCriteria.or(eachCriteria);
                }
            }

            logger.log(Level.FINE,"netCritt : " + netCriteria);
            logger.log(Level.FINE, " criteria " + criteria);

            // Here the caller's criteria is ANDed on only when it is non-null. There is no
            // separate early return for an empty valueList.
            if (criteria != null) {
                netCriteria = netCriteria.and(criteria);
            }

            logger.log(Level.FINE,"netCritt : 111111111111 " + netCriteria);

            // Reads valName, not colName, from each matching row.
            return getResultVector(tableName, netCriteria, valName);
        } else {
            logger.log(Level.SEVERE, "TABLENAME, COLUMNNAME & VALUELIST SHOULD NOT BE null");

            ServiceDeskException sde = new ServiceDeskException("TABLENAME, COLUMNNAME & VALUELIST SHOULD NOT BE null.");
            sde.setErrorCode(18008);

            throw sde;
        }
    }

    /**
     * This method retrieves a list of Hashtables of the result set from the
     * given table based on criteria and returns the list.
     *
     * @param tableName
     * @param colName
     * @param valueList
     * @return vector
     * @throws Exception
     */
    public Vector getResultAsVectorOfHashtable(String tableName, String colName, Vector valueList) throws Exception {
        // Every valueList element is compared with equality only. Unlike getResultVector, Object[]
        // elements are not expanded to IN.
        if (((tableName != null) && (colName != null) && (valueList != null))) {
            Criteria netCriteria = null;
            Column col = Column.getColumn(tableName, colName);

            Object eachVal;
            Criteria eachCriteria;

            for (int p = 0; p < valueList.size(); p++) {
                eachVal = valueList.elementAt(p);
                eachCriteria = new Criteria(col, eachVal, QueryConstants.EQUAL);

                logger.log(Level.FINE,"netcriteria" + p + " : " + netCriteria);
                logger.log(Level.FINE,"eachcriteria" + p + " : " + eachCriteria);

                // The conditions are ORed together, so a row matching any listed value is
                // returned.
                if (netCriteria == null) {
                    logger.log(Level.FINE, "Inside null");
                    netCriteria = eachCriteria;
                } else {
                    logger.log(Level.FINE, "Inside not null");
                    netCriteria = netCriteria.or(eachCriteria);
                }
            }

            logger.log(Level.FINE,"netCritt : " + netCriteria);

            // An empty valueList leaves netCriteria null, which passes a null criteria to the
            // table-wide read.
            return getResultAsVectorOfHashtable(tableName, netCriteria);
        } else {
            logger.log(Level.SEVERE, "TABLENAME, COLUMNNAME & VALUELIST SHOULD NOT BE null");

            ServiceDeskException sde = new ServiceDeskException("TABLENAME, COLUMNNAME & VALUELIST SHOULD NOT BE null.");
            sde.setErrorCode(18008);

            throw sde;
        }
    }

    /**
     * Gets the result and returns an object which satisfies criteria requested.
     *
     * @param tableName
     * @param criteria
     * @param colName
     * @return
     * @throws Exception
     */
    public Object getResultObject(String tableName, Criteria criteria, String colName) throws Exception {
        logger.log(Level.FINE, "Inside result object ...");

        if (((tableName != null) && (colName != null))) {
            // Reads through the filtered getRows, so a deleted department yields null here.
            DataObject dobj = getRows(tableName, criteria);

            // Returns colName's value from the first row. That value may itself be null, which
            // callers cannot tell apart from "no row".
            if ((dobj != null) && !dobj.isEmpty()) {
                Row row = dobj.getFirstRow(tableName);
                Object key = row.get(colName);

                logger.log(Level.FINE, "return result value : " + key);

                return key;
            }

            logger.log(Level.FINE, "dobj emtpy or null.  so returning...");

            return null;
        }

        logger.log(Level.SEVERE, "TABLENAME, COLUMNNAME should not be null");

        ServiceDeskException sde = new ServiceDeskException("TABLENAME, COLUMNNAME should not be null.");
        sde.setErrorCode(18008);

        throw sde;
    }

    /**
     * Same as getResultObject, but reads the rows through getRowsPP.
     *
     * @param tableName
     * @param criteria
     * @param colName
     * @return
     * @throws Exception
     */
    public Object getResultObjectPP(String tableName, Criteria criteria, String colName) throws Exception {
        logger.log(Level.FINE, "Inside result object ...");

        if (((tableName != null) && (colName != null))) {
            // Reads through getRowsPP, so deleted DepartmentDefinition rows can supply the value.
            DataObject dobj = getRowsPP(tableName, criteria);

            logger.log(Level.FINE, "dobj is : " + dobj);

            if ((dobj != null) && !dobj.isEmpty()) {
                Row row = dobj.getFirstRow(tableName);
                Object key = row.get(colName);

                logger.log(Level.FINE, "return value : " + key);

                return key;
            }

            logger.log(Level.FINE, "dobj emtpy or null.  so returning...");

            return null;
        }

        logger.log(Level.SEVERE, "TABLENAME, COLUMNNAME should not be null");

        ServiceDeskException sde = new ServiceDeskException("TABLENAME, COLUMNNAME should not be null.");
        sde.setErrorCode(18008);

        throw sde;
    }

    public String getSingleValueForField(String tableName, String conditionColName, String conditionColValue, String retrieveColumn) throws Exception {
        logger.log(Level.FINE,"tableName : " + tableName);
        logger.log(Level.FINE,"conditionColName : " + conditionColName);
        logger.log(Level.FINE,"conditionColValue : " + conditionColValue);
        logger.log(Level.FINE,"retrieveColumn : " + retrieveColumn);

        Column col = Column.getColumn(tableName, conditionColName);
        // The condition value is parsed as an Integer, so "42" compares the column with 42 and
        // non-numeric text throws NumberFormatException before any query runs.
        Criteria criteria = new Criteria(col, new Integer(conditionColValue), QueryConstants.EQUAL);

        logger.log(Level.FINE,"criteria : " + criteria);

        // Goes through getTheFirstRow, so the deleted-department filter applies and no match gives
        // null.
        Row row = getTheFirstRow(tableName, criteria);

        if (row == null) {
            return null;
        }

        // The retrieved column must be non-null in the found row, since toString is called on it
        // directly.
        return row.get(retrieveColumn).toString();
    }

    /**
     * Reads several tables at once, using the given Row as the lookup template rather than a
     * criteria.
     */
    public DataObject getRowsFromTables(List tablenames, Row userID) throws Exception {
        DataObject dobj = null;

        dobj = DataAccessUtil.getInstance().get(tablenames, userID);

        return dobj;
    }

    /**
     * Same multi-table read, filtered by criteria. No deleted-department filter is added here.
     */
    public DataObject getRowsFromTables(List tablenames, Criteria criteria) throws Exception {
        DataObject dobj = null;

        dobj = DataAccessUtil.getInstance().get(tablenames, criteria);

        return dobj;
    }

    public void delete(Row row) throws Exception {
        ResourcesUtil.getInstance().delete(row);
    }

    /**
     * Runs a fully built query as given, with no extra filtering.
     */
    public DataObject getRows(SelectQuery selectQuery) throws Exception {
        DataObject dobj = null;

        dobj = DataAccessUtil.getInstance().get(selectQuery);

        return dobj;
    }

    /**
     * Copies every entry of httb into one new Row of tableName and persists it as a single-row
     * DataObject. Keys must be Strings naming columns.
     */
    public synchronized boolean insertRecord(String tableName, Hashtable httb) throws Exception {
        DataObject dataObj = ResourcesUtil.getInstance().constructDataObject();
        Row tabRow = new Row(tableName);

        // A null map returns false without touching the database. Every other path returns true or
        // throws.
        if (httb == null) {
            logger.log(Level.FINE, "Insert Hashtable cannot be null");

            return false;
        }

        Enumeration ettn = httb.keys();
        String colName;
        Object colValue;

        while (ettn.hasMoreElements()) {
            colName = (String) ettn.nextElement();
            colValue = httb.get(colName);
            tabRow.set(colName, colValue);
        }

        dataObj.addRow(tabRow);
        // the persisted DataObject is handed back to the caller in the same hashtable
        httb.put("DOBJECT", ResourcesUtil.getInstance().add(dataObj));
        return true;
    }

    /**
     * Persists a caller-built Row as its own single-row DataObject. It always returns true, and
     * failures surface as exceptions.
     */
    public synchronized boolean insertRecord(Row tabRow) throws Exception {
        DataObject dataObj = ResourcesUtil.getInstance().constructDataObject();
        dataObj.addRow(tabRow);
        ResourcesUtil.getInstance().add(dataObj);
        return true;
    }

    /**
     * Sets one column to value on every row matching critt. The criteria alone decides the scope
     * of the update.
     */
    public synchronized boolean updateColumnStatus(String tableName, String columnName, Object value, Criteria critt) throws Exception {
        logger.log(Level.FINE,"Going to update");
        logger.log(Level.FINE,"Setting table name to : " + tableName);

        UpdateQueryImpl uqi = new UpdateQueryImpl(tableName);

        logger.log(Level.FINE,"Setting " + columnName + " to : " + value);

        // Strings go to the String overload of setUpdateColumn and all other types go to the
        // Object overload.
        if (value instanceof String) {
            uqi.setUpdateColumn(columnName, value.toString());
        } else {
            uqi.setUpdateColumn(columnName, value);
        }

        logger.log(Level.FINE,"Setting criteria as : " + critt);

        uqi.setCriteria(critt);
        logger.log(Level.FINE, "Just before updating...");
        ResourcesUtil.getInstance().update(uqi);

        return true;
    }

    /**
     * Multi-column form that sets each key of htb as a column to its mapped value on the rows
     * matching critt, in a single update.
     */
    public synchronized boolean updateColumnStatus(String tableName, Hashtable htb, Criteria critt) throws Exception {
        logger.log(Level.FINE,"Going to update");
        logger.log(Level.FINE,"Setting table name to : " + tableName);

        UpdateQueryImpl uqi = new UpdateQueryImpl(tableName);

        // A null map returns false before anything is sent to the database.
        if (htb == null) {
            return false;
        }

        Enumeration etn = htb.keys();
        String columnName;
        Object value;

        while (etn.hasMoreElements()) {
            columnName = (String) etn.nextElement();
            value = htb.get(columnName);
            logger.log(Level.FINE,"Setting " + columnName + " to : " + value);

            // Same String/Object overload choice as in the single-column update, applied to each
            // entry.
            if (value instanceof String) {
                uqi.setUpdateColumn(columnName, value.toString());
            } else {
                uqi.setUpdateColumn(columnName, value);
            }
        }

        logger.log(Level.FINE,"Setting criteria as : " + critt);

        uqi.setCriteria(critt);
        logger.log(Level.FINE, "Just before updating...");

        ResourcesUtil.getInstance().update(uqi);

        return true;
    }

    /**
     * Removes the rows matching critt. It always returns true, and failures surface as exceptions.
     */
    public synchronized boolean deleteRecord(Criteria critt) throws Exception {
        ResourcesUtil.getInstance().delete(critt);
        return true;
    }

    /**
     * This method returns a hashtable containing the key, value pairs thats
     * grouped for the table requested.
     *
     * @param tableName
     * @param join
     * @param criteria
     * @param keyCol
     * @param valueCol
     * @return
     * @throws Exception
     */
    public Hashtable getKeyValueListAsHashtable(String tableName, Join join, Criteria criteria, String keyCol, String valueCol)
            throws Exception {
        Hashtable hash = new Hashtable();
        // Starts from tableName, adds the join, and selects "*" with no table, so columns of every
        // joined table are fetched.
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addJoin(join);
        sq.setCriteria(criteria);
        sq.addSelectColumn(Column.getColumn(null, "*"));

        DataObject woDO = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE, " woDO " + woDO);
        // Only rows of tableName are iterated, so keyCol and valueCol must be columns of that
        // table. Values in the joined tables can only narrow the rows through the join and
        // criteria.
        Iterator it = woDO.getRows(tableName);
        Row row = null;

        while (it.hasNext()) {
            row = (Row) it.next();

            if (row != null) {
                // Null rows are skipped. A later row with the same key replaces the earlier value,
                // and null key or value columns make Hashtable.put throw.
                hash.put(row.get(keyCol), row.get(valueCol));
            }
        }

        logger.log(Level.FINE,"The hashtable to be returned are " + hash);

        return hash;
    }

    // To return the Owner id for a category.
    public Long getOwnerForCategory(Long categoryID) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("Category_Technician", "CATEGORYID"), categoryID, QueryConstants.EQUAL);
        // Returns the TECHNICIANID of the first Category_Technician row for the category, or null
        // if there is none. The value is cast, so the column must hold a Long.
        return (Long) getResultObject("Category_Technician", crit, "TECHNICIANID");
    }

    // To return the departmentID of a Requester
    public Long getDepartmentOfRequester(Long userID) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("UserDepartment", "USERID"), userID, QueryConstants.EQUAL);
        // Returns the DEPTID of the first UserDepartment row for the user, or null if there is
        // none.
        return (Long) getResultObject("UserDepartment", crit, "DEPTID");
    }

    // To return the Site of the Department
    public Long getSiteOfDepartment(Long deptID) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptID, QueryConstants.EQUAL);
        // Uses the filtered read, so a department marked deleted gives null, just like an unknown
        // DEPTID.
        return (Long) getResultObject("DepartmentDefinition", crit, "SITEID");
    }
    
    /**
     * Runs raw SQL on a fresh JDBC connection after passing the query through
     * updateHelpdeskCriteriaForReport, and returns the first column of every row in order.
     */
    public synchronized Vector getResultAsVector(String qry) throws Exception {
    	
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        Vector vect = new Vector();

        try {
            conn = DBUtilities.getInstance().getConnection("Get result as vector");
            stmt = conn.createStatement();
            rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(qry));
            while (rs.next()) {
            	Object param = rs.getObject(1);
            	// A SQL NULL becomes the String "Unassigned", so the Vector can mix that String
            	// with the column's own types.
            	if(param == null){
            		param = "Unassigned";
            	}
                vect.addElement(param);
            }

        } catch (SQLException etn) {
        	System.out.println("Exception when trying to close db resources...");
        	etn.printStackTrace();
        	throw etn;
        }finally{
        	closeQuietly(rs);
        	closeQuietly(stmt);
        	closeQuietly(conn);
        }
        return vect;
    }
    
    /**
     * Runs the rewritten query and keeps the first column as a String. If several rows come back,
     * the last one wins. With no rows, or on an SQLException, which is printed and not rethrown,
     * it returns null.
     */
    public String getOneValue(String qry) throws Exception {
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String theValue = null;

        try {
            conn = DBUtilities.getInstance().getConnection("Get one value");
            stmt = conn.createStatement();
            rs = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(qry));
            System.out.println("before iterating rs...");
            while (rs.next()) {
            	theValue = rs.getString(1);
            	System.out.println("the value is "+ theValue);
            }

        } catch (SQLException etn) {
        	System.out.println("Exception when trying to close db resources...");
        	etn.printStackTrace();
        }finally{
        	closeQuietly(rs);
        	closeQuietly(stmt);
        	closeQuietly(conn);
        }
        System.out.println("returning the single value");
        return theValue;
    }

    /**
     * Returns the database product name from JDBC metadata. If reading the metadata throws
     * SQLException, the empty-string default is returned instead.
     */
    public String getDbName() throws Exception{
        Connection conn =null;
        String dbName = "";
        try{
            conn = DBUtilities.getInstance().getConnection();
            DatabaseMetaData databaseMetaData = conn.getMetaData();
            dbName = databaseMetaData.getDatabaseProductName();
        }
        catch(SQLException sqlException){
          sqlException.printStackTrace();
        }finally{
        	closeQuietly(conn);
        }
        return dbName;
    }
    /**
     * Same as getDbName, but returns the product version string, or the empty default on
     * SQLException.
     */
    public String getDbVersion() throws Exception{
        Connection conn = null;
        String dbVersion = "";
        try{
            conn = DBUtilities.getInstance().getConnection();
            DatabaseMetaData databaseMetaData = conn.getMetaData();
            dbVersion = databaseMetaData.getDatabaseProductVersion();
        }
        catch(SQLException sqlException){
            sqlException.printStackTrace();
        } finally{
        	if(conn != null){
        		closeQuietly(conn);
        	}
        }
        return dbVersion;
    }

    public Connection getConnection() throws Exception {
        return getConnection("Operation Not specified");
    }

    /**
     * Each call takes a new connection from RelationalAPI and logs the operation label at INFO.
     * The caller owns the connection and must close it, for example with closeConnection or
     * closeQuietly.
     */
    public Connection getConnection(String operation) throws Exception {
        logger.log(Level.INFO, "Database Connection is requested : {0}.", operation);
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        conn = relapi.getConnection();
        return conn;
    }

    /**
     * Logs and then closes through closeQuietly, so a failed close is logged and never thrown to
     * the caller.
     */
    public void closeConnection(Connection conn) throws Exception {
        logger.log(Level.INFO, "Going to close Database Connection.");
        closeQuietly(conn);
    }

    /**
     * Null-safe close that logs and swallows any exception. Calls in a finally block therefore
     * never hide the original exception, and they do not stop the closes that follow.
     */
    public static void closeQuietly(DataSet ds) {
        if (ds != null) {
            try {
                ds.close();
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception while trying to close " + ds.getClass().getName() + " instance.");
                e.printStackTrace();
            }
        }
    }

    /**
     * Same null-safe, exception-swallowing close for JDBC connections.
     */
    public static void closeQuietly(Connection con) {
        if (con != null) {
            try {
                con.close();
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception while trying to close " + con.getClass().getName() + " instance.");
                e.printStackTrace();
            }
        }
    }

    /**
     * Same for statements; they are closed before their connection in this class's raw SQL
     * methods.
     */
    public static void closeQuietly(Statement st) {
        if (st != null) {
            try {
                st.close();
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception while trying to close " + st.getClass().getName() + " instance.");
                e.printStackTrace();
            }
        }
    }

    /**
     * Same for result sets; they are closed first, before the statement and connection that
     * produced them.
     */
    public static void closeQuietly(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception while trying to close " + rs.getClass().getName() + " instance.");
                e.printStackTrace();
            }
        }
    }
}
