/*
 * Reports two MSSQL settings as JSON flags: whether database file autogrowth uses a percentage or
 * a fixed step below a limit, and whether read-committed snapshot isolation is off. The single
 * instance is built when the class loads; its constructor reads the database name from the url
 * property in conf/database_params.conf under the server root, and getStatus queries the file and
 * database catalog views for that name.
 */
package com.calvodex.servicedesk.perf.task;

import com.adventnet.ds.query.DataSet;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.sql.SQLException;
import java.util.Properties;

import org.json.JSONObject;

public class DBBannerStatus {

    /**
     * Stays null when the file cannot be read, has no url or has no DatabaseName segment, and
     * getStatus then returns an empty object.
     */
    String dataBase = null;
    private static DBBannerStatus dBBannerStatus = new DBBannerStatus();

    private DBBannerStatus() {
        Properties dbProps = new Properties();
        String rootDir = SDDataManager.getInstance().getRootDir();
        String dbParamConfFilePath = rootDir + File.separator + "conf" + File.separator + "database_params.conf";
        FileInputStream fileIS = null;
        try {
            fileIS = new FileInputStream(new File(dbParamConfFilePath));
            dbProps.load(fileIS);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileIS != null) {
                try {
                    fileIS.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        String url = dbProps.getProperty("url");
        if (url != null) {
            // The url is split at ';' and the first segment containing DatabaseName gives the text
            // after its last '=', so the segment DatabaseName=abc yields abc.
            String[] params = url.split(";");
            for (String param : params) {
                if (param.contains("DatabaseName")) {
                    dataBase = param.substring(param.lastIndexOf('=') + 1, param.length());
                    break;
                }
            }
        }
    }

    public static DBBannerStatus getInstance() {
        return dBBannerStatus;
    }

    public JSONObject getStatus() {
        JSONObject dbperfJson = new JSONObject();
        try {
            // Other servers, or an unknown database name, get the empty object.
            if("mssql".equalsIgnoreCase(ConnectionUtil.getActiveDBServer()) && dataBase != null) {
                // Single quotes in the name are doubled so the name stays inside the SQL string
                // literal.
                final String sqImpl = "SELECT physical_name,growth,is_percent_growth,is_read_committed_snapshot_on FROM sys.master_files mf INNER JOIN sys.databases db ON db.database_id = mf.database_id where db.name='" + dataBase.replace("'", "''") + "'";
                SDQueryExecutor.execQuery(sqImpl, new SDQueryExecutor.SDDataSetTransformer<String>() {

                    @Override
                    public String transform(DataSet dbDataSet) throws SQLException {
                        // status latches once any file uses percent growth or a fixed-growth file is
                        // under its limit, so a later row cannot set autogrowth back to false.
                        Boolean status = false;
                        while (dbDataSet.next()) {
                            if (!dbDataSet.getAsBoolean("is_percent_growth")) {
                                // growth is compared as a raw number: an .ldf file below 16384 or
                                // an .mdf file below 32768 counts as autogrowth, so an .ldf row
                                // with growth 8000 sets true, while an .mdf row with 40000 sets
                                // false only if no earlier row set true.
                                int dbFileSize = (Integer) dbDataSet.getValue("growth");
                                if ((dbDataSet.getAsString("physical_name").contains(".ldf") && dbFileSize < 16384) || (dbDataSet.getAsString("physical_name").contains(".mdf") && dbFileSize < 32768)) {
                                    dbperfJson.put("autogrowth", true);
                                    status = true;
                                } else if (!status) {
                                    dbperfJson.put("autogrowth", false);
                                }
                            } else {
                                dbperfJson.put("autogrowth", true);
                                status = true;
                            }

                            // Each row overwrites this key, but the flag comes from sys.databases,
                            // so every row of the one database carries the same value; the key is
                            // true when read-committed snapshot is off.
                            if (dbDataSet.getAsBoolean("is_read_committed_snapshot_on")) {
                                dbperfJson.put("snapshotisolation", false);
                            } else {
                                dbperfJson.put("snapshotisolation", true);
                            }

                        }
                        // The result comes back through dbperfJson, which the transformer fills,
                        // so the returned value is not needed.
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            // On a query failure the object is returned with whatever keys were set before it.
            e.printStackTrace();
        }
        return dbperfJson;
    }
}
