/*
 * Writes a plain-text report to DBAnalyzerDiff.txt in the logs folder under the application root.
 * Each schema difference from DBAnalyzerComparator.compare() becomes one tab-separated row. On an
 * MSSQL server it also lists triggers whose names do not match the LIKE pattern '%_Trigger', and
 * builds matching DISABLE TRIGGER statements in a second buffer that is written after the first.
 * Errors are logged rather than thrown.
 */
package calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.zoho.dbanalyzer.mickey.DBAnalyzerComparator;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBAnalyzerUtil {

    private static Logger logger = Logger.getLogger(DBAnalyzerUtil.class.getName());
    private static DBAnalyzerUtil dbAnalyzerUtil=null;

    /**
     * Creates the instance on the first call and returns that same object on later calls; the
     * static report method below does not need it.
     */
    public static DBAnalyzerUtil getInstance(){
        if(dbAnalyzerUtil==null){
            dbAnalyzerUtil=new DBAnalyzerUtil();
        }
        return dbAnalyzerUtil;
    }

    /**
     * The FileWriter truncates any earlier report as soon as it opens, so if compare() throws, an
     * empty file is left behind.
     */
    public static void generateDBAnalyzerDiff() {

        try {
            StringBuilder stringBuilder =new StringBuilder();
            // Holds the DISABLE TRIGGER statements apart from the trigger list, so all of them
            // appear after that list.
            StringBuilder stringBuilder2 =new StringBuilder();

            // No separator is inserted before "logs", so the root directory string must already
            // end with one.
            File filename = new File(SDDataManager.getInstance().getRootDir() + "logs" + File.separator + "DBAnalyzerDiff.txt");
            FileWriter fileWriter= new FileWriter(filename);
            try {

            stringBuilder.append("DBAnalyzer Diff:\n");
            stringBuilder.append("Module\t\tTableName\t\tDiffType\t\tName\t\tSource\t\tDestination\n");

            List<SchemaDiff> dbComparator = DBAnalyzerComparator.compare();
            for (Integer i = 0; i < dbComparator.size(); i++) {
                stringBuilder.append(dbComparator.get(i).getModule() +"\t\t"+ dbComparator.get(i).getTable() +"\t\t"+ dbComparator.get(i).getDiffType() +"\t\t"+ dbComparator.get(i).getName() +"\t\t"+ dbComparator.get(i).getSource() +"\t\t"+ dbComparator.get(i).getDestination()+"\n");

            }

            // The comparison ignores case, so "MSSQL" also matches.
            if(ConnectionUtil.getActiveDBServer().equalsIgnoreCase("mssql")){
                Connection connection=null;
                ResultSet rs=null;
                PreparedStatement ps2=null;
                try{
                    connection = RelationalAPI.getInstance().getConnection();
                    ps2=connection.prepareStatement("SELECT t.name AS TriggerName,o.name AS TableName FROM sys.triggers t JOIN sys.objects o ON t.parent_id = o.object_id JOIN  sys.schemas s ON o.schema_id = s.schema_id where t.name not like '%_Trigger';");
                    rs=ps2.executeQuery();
                    stringBuilder.append("\n\n\nExtra triggers in the application:\n");
                    stringBuilder2.append("\n\n\nQueries to disable the triggers:\n");
                    while(rs.next()){
                        stringBuilder.append("{Trigger Name :"+rs.getString(1)+",Table Name : "+rs.getString(2)+"}\n");
                        // For example, a trigger trg_audit on table Orders yields "DISABLE TRIGGER
                        // trg_audit ON Orders;".
                        stringBuilder2.append("DISABLE TRIGGER "+rs.getString(1)+" ON "+rs.getString(2)+";\n");
                    }
                }
                catch (Exception exception){
                    exception.printStackTrace();
                    logger.log(Level.SEVERE,"Issue occurred in generateDBAnalyzerDiff() in Extra triggers");
                }
                finally{
                    if(ps2!=null) ps2.close();
                    if(connection!=null) connection.close();
                    if(rs!=null) rs.close();
                }
            }
            fileWriter.write(new String(stringBuilder));
            // On servers other than MSSQL this buffer stays empty, so only the diff table is
            // written.
            fileWriter.write(new String(stringBuilder2));
            } finally {
            // Flushing and closing in finally releases the file even when comparing or querying
            // fails.
            if(fileWriter != null){
                fileWriter.flush();
                fileWriter.close();
            }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE,"Issue occurred in generateDBAnalyzerDiff()");
        }
    }
}
