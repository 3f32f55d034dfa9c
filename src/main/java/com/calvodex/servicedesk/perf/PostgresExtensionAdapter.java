/*
 * Postgres adapter that, after the parent's extension setup, also installs pg_stat_statements and
 * pg_trgm. It does this only when connected as the "postgres" user. Each extension is looked up in
 * pg_extension and created only if absent, reusing one Statement.
 */
package com.calvodex.servicedesk.perf;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.zoho.mickey.exception.DataBaseException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostgresExtensionAdapter extends PostgresDBAdapter
{
	/**
	 * Logs under the parent adapter's logger name, so messages appear with PostgresDBAdapter
	 * output.
	 */
	private static final Logger OUT = Logger.getLogger(PostgresDBAdapter.class.getName());
	
	@Override
	public void checkAndCreatePostgresExtensions(Connection conn) throws DataBaseException
	{
		super.checkAndCreatePostgresExtensions(conn);
		Statement statement = null;
		try
		{
			// Other users skip the extra extensions entirely, without error.
			if("postgres".equals(conn.getMetaData().getUserName())) //For bundled PG
			{
				statement = conn.createStatement();
				String createExtnSQL = null;
				String extnExistsSQL = "select 'exists' from pg_extension where extname = 'pg_stat_statements'";
				// A result row means the extension exists. An empty result means it must be
				// created.
				if (!statement.executeQuery(extnExistsSQL).next())
				{
					createExtnSQL = "CREATE EXTENSION IF NOT EXISTS \"pg_stat_statements\""; //No I18N
					executeAndcheck(statement, createExtnSQL);
				}
				extnExistsSQL = "select 'exists' from pg_extension where extname = 'pg_trgm'";
				if (!statement.executeQuery(extnExistsSQL).next())
				{
					createExtnSQL = "CREATE EXTENSION IF NOT EXISTS \"pg_trgm\""; //No I18N
					executeAndcheck(statement, createExtnSQL);
				}
			}
		}
		catch (SQLException sqle)
		{
			OUT.severe("Unable to create extensions in postgres.");
			sqle.printStackTrace();
			// The SQL failure is wrapped as a DataBaseException with code 1013, so callers see
			// only the adapter's exception type.
			throw new DataBaseException(1013, sqle);
		}
		finally
		{
			try
			{
				if (statement != null)
				{
					statement.close();
				}
			}
			catch (SQLException ex)
			{
				// A failed close is logged at FINE and swallowed, so it cannot mask the outcome
				// above.
				OUT.log(Level.FINE, "ex :: {0}", ex);
			}
		}
	}
}
