/*
 * Builds a JSON summary of SQL Server file settings for the product's database. autogrowth is true
 * when any file grows by a percentage or by a fixed step below a size threshold. snapshotisolation
 * is the inverse of the read committed snapshot setting. For other database servers, a null name
 * or any exception, the JSON comes back empty.
 */
package com.calvodex.servicedesk.perf.task;

import com.adventnet.ds.query.DataSet;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;

import org.json.JSONObject;

public class DBBannerStatus {
	
	/**
	 * Read once, when the singleton is created, so a later change of database name is not seen.
	 */
	final String dataBase = ConnectionUtil.getDBName();
	private static DBBannerStatus dBBannerStatus = new DBBannerStatus();
	
	public static DBBannerStatus getInstance() {
		return dBBannerStatus;
	}

	public JSONObject getStatus() {
		JSONObject dbperfJson = new JSONObject();
		try {
			if ("mssql".equalsIgnoreCase(ConnectionUtil.getActiveDBServer()) && dataBase != null) {
				// Quotes in the database name are doubled so the literal stays intact
				String sqImpl = "SELECT physical_name,growth,is_percent_growth,is_read_committed_snapshot_on FROM sys.master_files mf INNER JOIN sys.databases db ON db.database_id = mf.database_id where db.name='"+ dataBase.replace("'", "''") + "'";
				SDQueryExecutor.execQuery(sqImpl, new SDQueryExecutor.SDDataSetTransformer<String>() {
							public String transform(DataSet dbDataSet) throws SQLException {
								Boolean status = false;
								while (dbDataSet.next()) {
									if (!(dbDataSet.getAsBoolean("is_percent_growth"))) {
										// With is_percent_growth off, SQL Server reports growth in
										// 8 KB pages, so the limits 16384 and 32768 are 128 MB and
										// 256 MB.
										int dbFileSize = (Integer) dbDataSet.getValue("growth");
										
										if ((dbDataSet.getAsString("physical_name").toLowerCase().contains(".ldf")
										&& dbFileSize < 16384)
										|| (dbDataSet.getAsString("physical_name").toLowerCase().contains(".mdf")
										&& dbFileSize < 32768)) {
												dbperfJson.put("autogrowth", true);
												status = true;
										} else if (!status) {
											dbperfJson.put("autogrowth", false);
                                        }
                                    } else {
										dbperfJson.put("autogrowth", true);
										status = true;
                                    }

									if (dbDataSet.getAsBoolean("is_read_committed_snapshot_on")) {
										dbperfJson.put("snapshotisolation", false);
									} else {
										dbperfJson.put("snapshotisolation", true);
                                    }
                                }
                                // The return value is unused; results reach the caller only
                                // through dbperfJson.
                                return null;
                            }
                        });
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dbperfJson;
	}
}
