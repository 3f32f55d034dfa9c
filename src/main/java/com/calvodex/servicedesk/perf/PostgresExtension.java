/*
 * After module start-up, installs database extensions for the bundled database only. Connection
 * properties are assembled from the DB params file plus the configured DBName's settings, and an
 * adapter built from them decides whether the database is bundled. Credentials come from the first
 * DBCredentialsAudit row. The running adapter's prepareDatabase is called on the product database
 * and then on template1.
 */
package com.calvodex.servicedesk.perf;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.modulestartup.ModuleStartStopProcessor;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class PostgresExtension implements ModuleStartStopProcessor
{
	private static final Logger OUT = Logger.getLogger(PostgresExtension.class.getName());

	@Override
	public void preStartProcess() throws Exception
	{
	}

	@Override
	public void initialize() throws Exception
	{
	}

	@Override
	public void postStartProcess() throws Exception
	{
		Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
		// Configuration props overwrite same-named keys from the params file, since putAll
		// replaces existing entries.
		dbProps.putAll(PersistenceInitializer.getConfigurationProps(PersistenceInitializer.getConfigurationValue("DBName")));
		DBAdapter dbAdapter = PersistenceInitializer.createDBAdapter(dbProps);
		dbAdapter.initialize(dbProps);
		if (dbAdapter.isBundledDB())
		{
			String url = dbProps.getProperty("url");
			// getFirstValue takes only the first matching row, so with several rows the others are
			// ignored.
			DataObject dob = ResourcesUtil.getInstance().get("DBCredentialsAudit", (Criteria) null);
			String superUserName = (String) dob.getFirstValue("DBCredentialsAudit", "USERNAME");
			String superUserPassword = (String) dob.getFirstValue("DBCredentialsAudit", "PASSWORD");
			OUT.info("To create pg_stat_statements and pg_trgm extensions in product db if not exists ...");
			try (Connection connection = DriverManager.getConnection(url, superUserName, superUserPassword))
			{
				RelationalAPI.getInstance().getDBAdapter().prepareDatabase(connection);
			}
			OUT.info("To create pg_stat_statements and pg_trgm extensions in template1 if not exists ...");
			url = url.replaceFirst("(//[^/]*/)" + Pattern.quote(dbProps.getProperty("DBName")) + "(?=[?;]|$)", "$1template1");
			// PostgreSQL copies template1 when creating new databases, so whatever is set up here
			// carries into databases created later.
			try (Connection connection = DriverManager.getConnection(url, superUserName, superUserPassword))
			{
				RelationalAPI.getInstance().getDBAdapter().prepareDatabase(connection);
			}
		}
	}

	@Override
	public void stopProcess() throws Exception
	{
	}
}
