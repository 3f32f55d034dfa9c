/*
 * Runs database reads and updates through the relational API and passes each result to a
 * caller-supplied transformer while the connection is still open, then releases resources in a
 * shared close helper. The Query, raw SQL, read-only and prepared-statement variants all follow
 * the same sequence: get a connection, execute, transform, close. A transformer must therefore
 * finish reading before it returns. One overload adds a result cache keyed by SQL text plus
 * transformer class and returns clones of cached values, and the timeout variants temporarily
 * raise the connection's network timeout above the query timeout and restore it before closing.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.ResultSetAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.exception.ConvertException;
import com.adventnet.swissqlapi.sql.parser.ParseException;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDQueryExecutor {

    /**
     * Obtained once when the class loads and shared by every static method for connections and
     * execution.
     */
    private static final RelationalAPI REL_API = RelationalAPI.getInstance();
    private static Logger logger = Logger.getLogger(SDQueryExecutor.class.getName());

    /**
     * Protected, since all behavior is static and no instance is needed here.
     */
    protected SDQueryExecutor() {
    }

    /**
     * The transformer runs inside the try, so the DataSet is still open while it reads; what it
     * returns must not depend on the DataSet after close.
     */
    public static <T> T execQuery(Query pQuery, SDDataSetTransformer<T> pTransformer) throws SQLException, QueryConstructionException {
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = REL_API.getConnection();
            ds = REL_API.executeQuery(pQuery, conn);
            return pTransformer.transform(ds);
        } finally {
            close(conn, ds, null, null);
        }
    }

    /**
     * Cache hits and newly cached results both come back as clones, while a result fetched with
     * pCacheRequired false is returned as is and never stored. A null result is never cached, so
     * it is queried again on every call.
     */
    public static <T> T execQuery(SelectQuery pQuery, SDDataSetTransformer<T> pTransformer, boolean pCacheRequired) throws Exception {
        CacheRepository cacheRepo = CacheManager.getCacheRepository();

        String queryString = RelationalAPI.getInstance().getSelectSQL(pQuery);
        // Appending the transformer class name keeps two transformers over the same SQL from
        // sharing one cached value, for example a DataObject and a count built from the same
        // select.
        String cacheKey = queryString + pTransformer.getClass().getName();
        T t = (T) cacheRepo.getFromCache(cacheKey);
        if (t != null) {
            return clone(t);
        }

        // On a cache miss this runs the plain Query overload, which opens and closes its own
        // connection.
        t = execQuery(pQuery, pTransformer);
        if (pCacheRequired && t != null) {
            // The table names parsed from the generated SQL are passed to the cache repository
            // along with the cached value.
            ArrayList<String> tableList = getTableList(queryString);
            cacheRepo.addToCache(cacheKey, t, tableList);
            return clone(t);
        }
        return t;
    }

    // Cached results are handed out as copies so callers cannot modify the cached instance
    private static <T> T clone(T t) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // Needs a public no-argument clone on the runtime class; a type without one makes this
        // throw NoSuchMethodException, both on a cache hit and when storing.
        Method cloneMethod = t.getClass().getMethod("clone");
        return (T) cloneMethod.invoke(t);
    }

    /**
     * Parses the SQL text with SwisSQL and collects table names from the FROM list. Only FromTable
     * entries whose name is a String are kept, so other FROM items are skipped, and double quotes
     * are stripped, so "\"WorkOrder\"" becomes WorkOrder.
     */
    private static ArrayList<String> getTableList(String pQuery) throws ConvertException, ParseException {
        SwisSQLAPI swis = new SwisSQLAPI(pQuery);
        SelectQueryStatement queryStatement = (SelectQueryStatement) swis.parse();
        Vector<?> tableList = queryStatement.getFromClause().getFromItemList();
        ArrayList<String> tables = new ArrayList<String>();
        for (Object tableObject : tableList) {
            if (tableObject instanceof FromTable) {
                FromTable table = (FromTable) tableObject;
                Object tableNameObject = table.getTableName();
                if (tableNameObject instanceof String) {
                    String tableName = (String) tableNameObject;
                    tables.add(tableName.replace("\"", ""));
                }
            }
        }
        return tables;
    }

    /**
     * Same flow as the Query overload, but the SQL string goes to the relational API unchanged.
     */
    public static <T> T execQuery(String pQueryString, SDDataSetTransformer<T> pTransformer) throws SQLException, QueryConstructionException {
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = REL_API.getConnection();
            ds = REL_API.executeQuery(pQueryString, conn);
            return pTransformer.transform(ds);
        } finally {
            close(conn, ds, null, null);
        }
    }

    public static int execUpdate(String pQuery) throws SQLException {
        // A timeout of -1 fails both positive checks, so neither the network timeout nor the query
        // timeout is touched.
        return execUpdate(pQuery, -1);
    }

    public static int execUpdate(String pQuery, int queryTimeoutSeconds) throws SQLException {
        Connection conn = null;
        Statement stmt = null;
        // Stays -1 if getting the connection or reading its timeout fails, which makes the finally
        // block skip the restore.
        int originalNetworkTimeout = -1;
        try {
            conn = REL_API.getConnection();
            originalNetworkTimeout = conn.getNetworkTimeout();
            // Raise the network timeout so it does not expire before the query timeout
            if (queryTimeoutSeconds > 0 && (queryTimeoutSeconds*1000) >= originalNetworkTimeout) {

                logger.log(Level.FINE, "originalNetworkTimeout : {0} milliseconds, queryTimeout : {1}", new Object[]{originalNetworkTimeout, queryTimeoutSeconds});

                // The executor Runnable::run applies the change on the calling thread.
                conn.setNetworkTimeout(Runnable::run, ((queryTimeoutSeconds + 60)*1000));

                logger.log(Level.FINE, "increase : setNetworkTimeout as {0}", (queryTimeoutSeconds + 60)*1000);
            }

            stmt = conn.createStatement();
            if (queryTimeoutSeconds > 0) {
                stmt.setQueryTimeout(queryTimeoutSeconds);
            }
            return stmt.executeUpdate(pQuery);
        } finally {
            try {
                // Restores only when the timeout was read and has since changed; errors here are
                // printed and swallowed so the close below still runs.
                if (originalNetworkTimeout != -1 && conn.getNetworkTimeout() != originalNetworkTimeout) {
                    conn.setNetworkTimeout(Runnable::run, originalNetworkTimeout);

                    logger.log(Level.FINE, "reset : setNetworkTimeout as {0}", originalNetworkTimeout);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            close(conn, null, stmt, null);
        }
    }

    /**
     * Same as the SQL-string execQuery except that the relational API's read-only execution path
     * is used.
     */
    public static <T> T execReadOnlyQuery(String sql, SDDataSetTransformer<T> pTransformer) throws SQLException, QueryConstructionException {

        Connection conn = null;
        DataSet ds = null;
        try {
            conn = REL_API.getConnection();
            ds = REL_API.executeReadOnlyQuery(sql, conn);
            return pTransformer.transform(ds);
        } finally {
            close(conn, ds, null, null);
        }
    }

    public static <T> T execReadOnlyQuery(Query pQuery, SDDataSetTransformer<T> pTransformer) throws SQLException, QueryConstructionException {
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = REL_API.getConnection();
            ds = REL_API.executeReadOnlyQuery(pQuery, conn);
            return pTransformer.transform(ds);
        } finally {
            close(conn, ds, null, null);
        }
    }

    /**
     * Releases in the order DataSet, Statement, Connection, ResultSet, skipping null arguments.
     * Each close has its own catch, so one failure is printed and the remaining resources are
     * still closed.
     */
    private static void close(Connection pConn, DataSet pDS, Statement pStmt, ResultSet pResultSet) {
        if (pDS != null) {
            try {
                pDS.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (pStmt != null) {
            try {
                pStmt.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (pConn != null) {
            try {
                pConn.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (pResultSet != null) {
            try {
                pResultSet.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Bypasses the DataSet layer: the Query is rendered to SQL and run on a plain Statement, so
     * the transformer reads a raw JDBC ResultSet that is closed right after it returns.
     */
    public static <T> T execQuery(Query query, ResultSetTransformer<T> transformer) throws SQLException, QueryConstructionException {
        Connection conn = null;
        ResultSet rs = null;
        Statement stmt = null;
        try {
            conn = REL_API.getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(query));
            return transformer.transform(rs);
        } finally {
            close(conn, null, stmt, rs);
        }
    }

    /**
     * Implementations must read everything they need from the ResultSet inside transform, since it
     * is closed as soon as transform returns.
     */
    public interface ResultSetTransformer<T> {

        public T transform(ResultSet rs) throws SQLException;
    }

    public interface SDDataSetTransformer<T> {

        public T transform(DataSet ds) throws SQLException;
    }

    /**
     * Raw-typed singleton that turns a DataSet into a WritableDataObject; because it is raw,
     * callers cast the result, as execQueryDO does.
     */
    public static class SDDataObjectTransformer implements SDDataSetTransformer {

        private static SDDataObjectTransformer sdDataObjectTransformer = new SDDataObjectTransformer();

        private SDDataObjectTransformer() {
        }

        public static SDDataObjectTransformer getInstance() {
            return sdDataObjectTransformer;
        }

        public WritableDataObject transform(DataSet ds) throws SQLException {
            try {
                return new WritableDataObject(ds);
            } catch (DataAccessException de) {
                // The interface only permits SQLException, so DataAccessException is wrapped in an
                // unchecked exception.
                throw new RuntimeException(de);
            }
        }
    }

    /**
     * Binds values by position to the placeholders in the generated SQL: values[0] goes to
     * parameter 1, values[1] to parameter 2. With no values, the statement runs with nothing
     * bound.
     */
    public static <T> T execQuery(Query pQuery, SDDataSetTransformer<T> pTransformer, Object... values) throws SQLException, QueryConstructionException {
        PreparedStatement pstmt = null;
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = REL_API.getConnection();
            String ModQuery = RelationalAPI.getInstance().getSelectSQL(pQuery);
            pstmt = conn.prepareStatement(ModQuery);
            for (int i = 0; i < values.length; i++) {
                pstmt.setObject(i + 1, values[i]);
            }
            // Both the prepared statement and the DataSet built from it are released together in
            // the finally block.
            ds = REL_API.executeQuery(pstmt, pQuery);
            return pTransformer.transform(ds);
        } finally {
            close(conn, ds, pstmt, null);
        }
    }

    /**
     * Shortcut for the prepared-statement overload with the DataObject transformer; the cast is
     * needed because that transformer is raw-typed.
     */
    public static WritableDataObject execQueryDO(Query selectQuery, Object... arg) throws SQLException, QueryConstructionException {
        return (WritableDataObject) execQuery(selectQuery, SDDataObjectTransformer.getInstance(), arg);
    }

    /**
     * Same network and query timeout handling as execUpdate, with the query executed through the
     * DB adapter instead of the relational API.
     */
    public static <T> T execQuery(String pQueryString, SDDataSetTransformer<T> pTransformer, int pQueryTimeoutSeconds) throws SQLException, QueryConstructionException {
        Connection conn = null;
        Statement stmt = null;
        int originalNetworkTimeout = -1;
        DataSet ds = null;
        ResultSetAdapter rs = null;
        try {
            conn = REL_API.getConnection();
            originalNetworkTimeout = conn.getNetworkTimeout();
            if (pQueryTimeoutSeconds > 0 && (pQueryTimeoutSeconds*1000) >= originalNetworkTimeout) {

                logger.log(Level.FINE, "originalNetworkTimeout : {0} milliseconds, queryTimeout : {1}", new Object[]{originalNetworkTimeout, pQueryTimeoutSeconds});

                conn.setNetworkTimeout(null, ((pQueryTimeoutSeconds + 60)*1000));
                logger.log(Level.FINE, "increase : setNetworkTimeout as {0}", (pQueryTimeoutSeconds + 60)*1000);
            }
            stmt = conn.createStatement();
            if (pQueryTimeoutSeconds > 0) {
                stmt.setQueryTimeout(pQueryTimeoutSeconds);
            }
            DBAdapter dbAdapater = REL_API.getDBAdapter();
            // The adapter's ResultSetAdapter is wrapped together with the statement into a
            // DataSet, and both the DataSet and rs are handed to close.
            rs = dbAdapater.executeQuery(stmt, pQueryString);
            ds = new DataSet(rs, stmt);
            return pTransformer.transform(ds);
        } finally {
            try {
                if (originalNetworkTimeout != -1 && conn.getNetworkTimeout() != originalNetworkTimeout) {
                    conn.setNetworkTimeout(null, originalNetworkTimeout);
                    logger.log(Level.FINE, "reset : setNetworkTimeout as {0}", originalNetworkTimeout);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            close(conn, ds, stmt, rs);
        }
    }

    /**
     * Timeout variant that gives the transformer the raw ResultSet from a plain Statement, with no
     * DataSet wrapping.
     */
    public static <T> T execQuery(String pQueryString, ResultSetTransformer<T> pTransformer, int pQueryTimeoutSeconds) throws SQLException, QueryConstructionException {
        Connection conn = null;
        Statement stmt = null;
        int originalNetworkTimeout = -1;
        ResultSet rs = null;
        try {
            conn = REL_API.getConnection();
            originalNetworkTimeout = conn.getNetworkTimeout();
            if (pQueryTimeoutSeconds > 0 && (pQueryTimeoutSeconds*1000) >= originalNetworkTimeout) {

                logger.log(Level.FINE, "originalNetworkTimeout : {0} milliseconds, queryTimeout : {1}", new Object[]{originalNetworkTimeout, pQueryTimeoutSeconds});

                conn.setNetworkTimeout(null, ((pQueryTimeoutSeconds + 60)*1000));

                logger.log(Level.FINE, "increase : setNetworkTimeout as {0}", (pQueryTimeoutSeconds + 60)*1000);
            }

            stmt = conn.createStatement();

            if (pQueryTimeoutSeconds > 0) {
                stmt.setQueryTimeout(pQueryTimeoutSeconds);
            }
            rs = stmt.executeQuery(pQueryString);

            return pTransformer.transform(rs);
        } finally {
            // Runs before close, so the restored timeout is set on a still-open connection; a
            // failure to restore is only printed.
            try {
                if (originalNetworkTimeout != -1 && conn.getNetworkTimeout() != originalNetworkTimeout) {
                    conn.setNetworkTimeout(null, originalNetworkTimeout);

                    logger.log(Level.FINE, "reset : setNetworkTimeout as {0}", originalNetworkTimeout);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            close(conn, null, stmt, rs);
        }
    }
}
