package com.calvodex.servicedesk.utils;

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
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Common data access layer for executing db queries.
 * <p>
 * This class makes use of {@link RelationalAPI} instance to access the db and
 * executes the query received. Results are stored in the respective data types
 * based on the transformers being passed.
 * <p>
 * Contains methods with overloaded types for each result type like
 * {@link ResultSet},{@link DataSet}. results are transformed based on the
 * transformers passed and returned the custom transformed object.
 * <p>
 * Also contains methods for executing update statements. Update statements
 * return the count affected as int.
 */
public class SDQueryExecutor {

	/**
	 * All members are static. The connection is taken per call and closed in finally, so a
	 * transformer must finish reading the DataSet or ResultSet before it returns.
	 */
	private static final RelationalAPI REL_API = RelationalAPI.getInstance();
	private static Logger logger = Logger.getLogger(SDQueryExecutor.class.getName());
	private static final Executor DIRECT_EXECUTOR = new Executor() {
		@Override
		public void execute(Runnable command) {
			command.run();
		}
	};

	protected SDQueryExecutor() {

	}

	/**
	 * Executes the select query requested.
	 * <p>
	 * Query is given as {@link Query} object. Results are returned back by
	 * passing through {@link SDDataSetTransformer}. Thrown exception can be
	 * handled outside this method.
	 *
	 * @param query
	 *            - {@link Query}
	 * @return the transformed object based on the transformer
	 * @throws SQLException
	 *             - if any exception occurs in jdbc connectivity.
	 * @throws QueryConstructionException
	 *             - if any exception occurs in query construction.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T execQuery(Query query, final SDDataSetTransformer<T> transformer)	throws SQLException, QueryConstructionException {

		Connection conn = null;
		DataSet ds = null;
		try {
			conn = REL_API.getConnection();
			ds = REL_API.executeQuery(query, conn);
			return transformer.transform(ds);
		} finally {
			close(conn, ds, null, null);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T execQuery(SelectQuery query, final SDDataSetTransformer<T> transformer, boolean cacheRequired)
			throws Exception {
		// The cache key combines the generated SQL with the transformer class name, so the same
		// SQL read through different transformers is cached separately. A cache hit is checked
		// even when cacheRequired is false.
		CacheRepository cacheRepo = CacheManager.getCacheRepository();
		String queryString = RelationalAPI.getInstance().getSelectSQL(query);
		String cacheKey = queryString + transformer.getClass().getName();
		T t = (T) cacheRepo.getFromCache(cacheKey);
		if (t != null) {
			// Cached results are returned as clones so that callers cannot modify the cached copy.
			// The result type therefore needs a public clone method, otherwise
			// NoSuchMethodException is thrown.
			return clone(t);
		}
		t = execQuery(query, transformer);
		if (cacheRequired && t != null) {
			ArrayList<String> tableList = getTableList(queryString);
			cacheRepo.addToCache(cacheKey, t, tableList);
			return clone(t);
		}
		// This result was not cached, so it is returned without cloning.
		return t;
	}

	private static <T> T clone(final T t)
			throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		final Method m = t.getClass().getMethod("clone");
		return (T) m.invoke(t);
	}

	/**
	 * Collects the plain table names from the FROM clause, which are used to register the cache
	 * entry. Entries that are not FromTable, or whose name is not a String, are skipped. Quote
	 * characters are removed, so "\"Orders\"" becomes Orders.
	 */
	private static ArrayList<String> getTableList(String selectQuery) throws ConvertException, ParseException {
		final SelectQueryStatement queryStatement = (SelectQueryStatement) new SwisSQLAPI(selectQuery).parse();
		final Vector<?> tableList = queryStatement.getFromClause().getFromItemList();
		final ArrayList<String> tables = new ArrayList<String>();
		for (final Object tableObject : tableList) {
			if (!(tableObject instanceof FromTable)) {
				continue;
			}
			final FromTable fromTable = (FromTable) tableObject;
			final Object tableNameObject = fromTable.getTableName();
			if (!(tableNameObject instanceof String)) {
				continue;
			}
			final String tableName = (String) tableNameObject;
			tables.add(tableName.replace("\"", ""));
		}
		return tables;
	}

	/**
	 * Executes the select sql received.
	 * <p>
	 * Query is given as a sql string. Results are returned back by passing
	 * through {@link SDDataSetTransformer}. Thrown exception can be handled
	 * outside this method.
	 *
	 * @param queryString
	 *            - the select sql
	 * @return the transformed object based on the transformer
	 * @throws SQLException
	 *             - if any exception occurs in jdbc connectivity.
	 * @throws QueryConstructionException
	 *             - if any exception occurs in query construction.
	 */
	public static <T> T execQuery(String queryString, final SDDataSetTransformer<T> transformer)
			throws SQLException, QueryConstructionException {

		Connection conn = null;
		DataSet ds = null;
		try {
			conn = REL_API.getConnection();
			ds = REL_API.executeQuery(queryString, conn);
			return transformer.transform(ds);
		} finally {
			close(conn, ds, null, null);
		}
	}

	public static int execUpdate(String query, int queryTimeout) throws SQLException {

		Connection conn = null;
		Statement stmt = null;
		int originalNetworkTimeout = -1;
		try {
			conn = REL_API.getConnection();
			originalNetworkTimeout = conn.getNetworkTimeout();
			// The network timeout is raised only when the query timeout reaches it. For example, a
			// 120 s query timeout against a 60000 ms network timeout sets 180000 ms. With the
			// default -1, -1000 never reaches a non-negative timeout.
			if (queryTimeout > 0 && queryTimeout * 1000 >= originalNetworkTimeout) {
				logger.log(Level.INFO, "originalNetworkTimeout : {0} milliseconds, queryTimeout : {1}",
						new Object[] { originalNetworkTimeout, queryTimeout });
				conn.setNetworkTimeout(DIRECT_EXECUTOR, (queryTimeout + 60) * 1000);
				logger.log(Level.INFO, "increase : setNetworkTimeout as {0}", new Object[] { ((queryTimeout + 60) * 1000) });
			}
			stmt = conn.createStatement();
			// Zero or negative values leave the statement without a query timeout.
			if (queryTimeout > 0) {
				stmt.setQueryTimeout(queryTimeout);
			}
			return stmt.executeUpdate(query);
		} finally {
			try {
				// If getConnection failed, the stored value is still -1, so conn is never touched
				// here. A failed reset is only printed, so the connection is still closed.
				if (originalNetworkTimeout != -1 && conn.getNetworkTimeout() != originalNetworkTimeout) {
					conn.setNetworkTimeout(DIRECT_EXECUTOR, originalNetworkTimeout);
					logger.log(Level.INFO, "reset : setNetworkTimeout as {0}", new Object[] { originalNetworkTimeout });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			close(conn, null, stmt, null);
		}
	}

	public static int execUpdate(String query) throws SQLException {
		return execUpdate(query, -1);
	}

	public static <T> T execReadOnlyQuery(String sql, final SDDataSetTransformer<T> transformer)
			throws SQLException, QueryConstructionException {

		Connection conn = null;
		DataSet ds = null;
		try {
			conn = REL_API.getConnection();
			ds = REL_API.executeReadOnlyQuery(sql, conn);
			return transformer.transform(ds);
		} finally {
			close(conn, ds, null, null);
		}
	}

	public static <T> T execReadOnlyQuery(Query sql, final SDDataSetTransformer<T> transformer)
			throws SQLException, QueryConstructionException {

		Connection conn = null;
		DataSet ds = null;
		try {
			conn = REL_API.getConnection();
			ds = REL_API.executeReadOnlyQuery(sql, conn);
			return transformer.transform(ds);
		} finally {
			close(conn, ds, null, null);
		}
	}
	/**
	 * Each resource is closed in its own try, so one failure does not stop the others from being
	 * closed.
	 */
	private static void close(Connection conn, DataSet ds, Statement stmt, ResultSet rs) {

		if (ds != null) {
			try {
				ds.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (stmt != null) {
			try {
				stmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (rs != null) {
			try {
				rs.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static <T> T execQuery(Query query, final ResultSetTransformer<T> transformer) throws SQLException, QueryConstructionException {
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

	public static <T> T execQuery(Query query, final SDDataSetTransformer<T> transformer, Object... values)
			throws SQLException, QueryConstructionException {

		PreparedStatement pstmt = null;
		Connection conn = null;
		DataSet ds = null;
		try {
			conn = REL_API.getConnection();
			String ModQuery = RelationalAPI.getInstance().getSelectSQL(query);
			pstmt = conn.prepareStatement(ModQuery);

			for (int i = 0; i < values.length; i++) {
				// JDBC parameters are 1-based, so values[0] binds the first placeholder.
				pstmt.setObject(i + 1, values[i]);
			}
			ds = REL_API.executeQuery(pstmt, query);
			return transformer.transform(ds);
		} finally {
			close(conn, ds, pstmt, null);
		}
	}

	public static WritableDataObject execQueryDO(Query query, Object... values) throws SQLException, QueryConstructionException {

		WritableDataObject wDO = (WritableDataObject) execQuery(query, SDDataObjectTransformer.getInstance(), values);
		return wDO;
	}

	/**
	 * Implemented by classes that can transform {@link DataSet} objects into
	 * other types as specified by the generic parameter.
	 *
	 * @param <T>
	 *            - type of the object obtained from the transformer.
	 */
	public interface SDDataSetTransformer<T> {
		T transform(DataSet dataSet) throws SQLException;
	}

	/**
	 * Implemented by classes that can transform {@link ResultSet} objects into
	 * other types as specified by the generic parameter.
	 *
	 * @param <T>
	 *            - type of the object obtained from the transformer.
	 */
	public interface ResultSetTransformer<T> {
		T transform(ResultSet rs) throws SQLException;
	}

	public static class SDDataObjectTransformer implements SDDataSetTransformer {
		private static SDDataObjectTransformer sdDataObjectTransformer = new SDDataObjectTransformer();

		private SDDataObjectTransformer() {
		}

		public static SDDataObjectTransformer getInstance() {
			return sdDataObjectTransformer;
		}

		@Override
		public WritableDataObject transform(DataSet ds) throws SQLException {
			try {
				return new WritableDataObject(ds);
			} catch (DataAccessException de) {
				// transform may only throw SQLException, so DataAccessException is wrapped
				// unchecked.
				throw new RuntimeException(de);
			}
		}
	}
}
