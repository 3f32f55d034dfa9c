/*
 * Collects the steps of a service desk upgrade. Some steps change database rows through
 * DataObjects, UpdateQuery or DeleteQuery. Others edit configuration files and launch scripts
 * under server.dir, or the report XML files kept for each portal under user.dir. Steps that span
 * portals set the thread-local helpdesk with MDHThreadLocal for each portal and then set back the
 * one captured at the start. Checks report their outcome through return values (null or a message,
 * true or false), and some prompt the user through Swing dialogs or console messages before the
 * upgrade goes on.
 */
package com.calvodex.servicedesk.updatemgr.util;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.migration.XmlChangeNotifyObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.update.installer.UpdateManager;
import com.calvodex.ads.fw.authentication.mfa.MFAMigrationHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.mickey.tools.ChangePassword;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Relies on inherited members: isSCP picks product-specific user names and wording, showMessage
 * shows console or dialog prompts (static, since the static showAlert calls it), and copyFile
 * makes the file copies used before rewriting wrapper configuration files.
 */
public class CommonMigrationUtil extends BaseMigrationUtil {

    private static Logger logger = Logger.getLogger(CommonMigrationUtil.class.getName());
    public static String error = null;
    public static String buildNumberStr = null;

    /**
     * Shows the message in bold inside a modal yes/no dialog with no parent window. Returns true
     * only when the user picks Yes; choosing No or closing the dialog returns false. The message
     * is placed inside HTML markup as it is, so any tags it contains are rendered rather than
     * shown literally.
     */
    public boolean showConfirmDialogGUI(String message) throws Exception {
        boolean canProceed = true;
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c1 = new GridBagConstraints();
        panel.setBounds(6, 6, 1036, 265);
        GridBagConstraints c3 = new GridBagConstraints();
        JLabel lblNewLabel3 = new JLabel("<html><b>" + message + "</html>");
        lblNewLabel3.setVerticalAlignment(SwingConstants.BOTTOM);
        lblNewLabel3.setHorizontalAlignment(SwingConstants.LEFT);
        c3.gridx = 0;
        c3.gridy = 1;
        c3.anchor = GridBagConstraints.LINE_START;
        panel.add(lblNewLabel3, c3);
        // showConfirmDialog blocks the calling thread until the dialog is dismissed; closing the
        // window yields CLOSED_OPTION, which takes the non-Yes branch.
        int status = JOptionPane.showConfirmDialog(null, panel, "Upgrading Alert", JOptionPane.YES_NO_OPTION);
        if (status != JOptionPane.YES_OPTION) {
            canProceed = false;
        }
        return canProceed;
    }

    /**
     * Rewrites the database URL parameters held by UpdateDatabaseParams: a loginTimeout of 30, a
     * connectTimeout of 20 and, when the condition below holds, sslmode=disable. It then persists
     * them with writeToFile. Returns null on success, or a user-facing error text built from the
     * exception message; exceptions are caught and printed rather than thrown.
     */
    public static String increaseConnectionLimit() {
        String errorMessage = null;
        try {
            UpdateDatabaseParams updDBParams = UpdateDatabaseParams.getInstance();
            updDBParams.initialize();
             String TARGET_DBSERVER = "";
            updDBParams.setDatabaseUrlParam("loginTimeout", "30", "");
            updDBParams.setDatabaseUrlParam("connectTimeout", "20", "");
            // By precedence this reads A || (!B && C): sslmode is forced to disable when the
            // server type is empty, or when ssl is not true and no sslmode is set yet. An absent
            // ssl value parses as false, so ssl and sslmode both absent gives disable, while
            // ssl=true or an existing sslmode leaves the setting alone.
            if(updDBParams.getCurrentDBServerType().equals("")
                    || !Boolean.parseBoolean(updDBParams.getDatabaseUrlParam("ssl")) && updDBParams.getDatabaseUrlParam("sslmode") == null)
            {
                updDBParams.setDatabaseUrlParam("sslmode","disable", "");
            }
            // Runs only after all parameters are set, so an exception in an earlier step leaves
            // the file as it was.
            updDBParams.writeToFile();
        } catch (Exception e) {
            errorMessage = "ERROR : \" " + e.getMessage() + " \"\nContact our Support Team for Assistance";
            e.printStackTrace();
        }
        return errorMessage;
    }
    // Checks whether the operating system is compatible with the bundled postgres version
    public static String checkPostgresCompatibility() {
        // Returns null when the check passes or is skipped, and a message string when it fails.
        // Exceptions are not thrown to the caller: even the one raised by the script cleanup block
        // is caught by the outer handler and turned into the failure text. The system property
        // SkipPgCompatibility=true turns most failure paths into success.
        String success = null;
        // failure starts as the generic prefix. Invalid-entry paths append a suffix to it, while
        // incompatible-version paths replace it with the OS description followed by
        // inCompatiblityMessage.
        String failure = "Exception in checking the postgres compatibility with operating system : ";
        String compatibleMessage = "Os version {0} is compatible with PG 15.2";
        String inCompatiblityMessage = " is not compatible with the postgres database (version 15.2) bundled with this build. Upgrade to a compatible operating system to prevent failures.";

        try {
            // os.name is lower-cased once, so every later contains test ignores case. For example,
            // Windows Server 2022 becomes windows server 2022 and matches both server and 2022.
            String osDistro = System.getProperty("os.name").toLowerCase();
            String version = null;
            String id = null;
            if (osDistro.contains("windows")) {
                // On Windows the skip property is read before anything else, so with it set no
                // external process is started.
                if (System.getProperty("SkipPgCompatibility") != null
                        && "true".equalsIgnoreCase(System.getProperty("SkipPgCompatibility")))
                {
                    logger.log(Level.WARNING, "Postgres Compatibility check is skipped with property SkipPgCompatibility");
                    return success;
                }
                // Server editions pass only with 2019 or 2022 in the name; any other server name
                // falls out of this if and reaches the failure return below.
                if (osDistro.contains("server")) {
                    if (osDistro.contains("2019") || osDistro.contains("2022")) {
                        logger.log(Level.INFO, osDistro + compatibleMessage);
                        return success;
                    }
                } else if (osDistro.contains("windows 10")) {
                    logger.log(Level.INFO, "Os is identified as {0}, hence checking whether it is Windows 11", osDistro);
                    StringBuilder output = new StringBuilder();
                    String command = "";
                    Process process = null;
                    try {
                        int timeoutSeconds = 5;  // Adjust the timeout as needed
                        ProcessBuilder processBuilder = new ProcessBuilder(command, "", "systeminfo | find \"OS Name\"");
                        process = processBuilder.start();
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                            long endTime = System.currentTimeMillis() + timeoutSeconds * 1000;
                            String line;
                            int exitCode = -1;
                            // Polls for at most timeoutSeconds. Each pass first asks exitValue,
                            // which throws IllegalThreadStateException while the process is still
                            // running, and only then reads output. Once the process has exited,
                            // the loop breaks with its exit code, and a found OS name also ends
                            // the loop.
                            while (System.currentTimeMillis() < endTime && version == null) {
                                try {
                                    exitCode = process.exitValue();
                                    break;
                                } catch (IllegalThreadStateException e) {
                                    while ((line = reader.readLine()) != null) {
                                        line = line.toLowerCase();
                                        output.append(line).append("\n");
                                        // Lines are lower-cased and split on colons, so os name:
                                        // windows 11 pro gives the key os name and, after trim,
                                        // the value windows 11 pro.
                                        String[] keyValue = line.split(":");
                                        if (keyValue[0].contains("os name")) {
                                            version = keyValue[1].trim();
                                            break;
                                        }
                                    }
                                    // The sleep sits in the catch because it only spaces out
                                    // passes made while the process is still running.
                                    Thread.sleep(100);
                                }
                            }
                            // exitCode stays -1 when the loop ended by finding the name or by
                            // timeout, so this line is also logged on those paths.
                            if (exitCode != 0) {
                                logger.severe("Windows OS check (systeminfo) Exit code : " + exitCode);
                            }
                        }
                    } catch (Exception e) {
                        logger.severe("Exception in finding os name using systeminfo");
                        e.printStackTrace();
                    } finally {
                        // destroy ends the process whether or not it finished, so a hung command
                        // does not outlive the check.
                        if (process != null) {
                            process.destroy();
                        }
                    }

                    // Without an OS name from systeminfo, the original os.name is kept and the
                    // method fails with it below.
                    if (version == null) {
                        logger.severe("No Information received from systemInfo regarding os version or name : " + output.toString());
                    } else {
                        if (version.contains("windows 11")) {
                            logger.log(Level.INFO, version + compatibleMessage);
                            return success;
                        }
                        // The name reported by systeminfo replaces osDistro, so the failure text
                        // names the edition that was actually found.
                        osDistro = version;
                    }
                    }
                failure = osDistro + inCompatiblityMessage;
                return failure;
            }

            // On other systems, each key=value line of the OS release file is split at its equals
            // sign, with quotes removed and the value trimmed. For example, VERSION_ID="22.04"
            // sets version to 22.04.
            double majorVersion;
            Path path = Paths.get("");
            List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
            for (String line : lines) {
                if (line.startsWith("")) {
                    id = line.split("=")[1].replaceAll("\"", "");
                    id = id.trim();
                }
                if (line.startsWith("VERSION_ID=")) {
                    version = line.split("=")[1].replaceAll("\"", "");
                    version = version.trim();
                }
            }

            // A missing version or id means the file did not describe the OS; the skip property
            // still turns this case into success.
            if (null == version || null == id || id.isEmpty()) {
                failure = failure + "INVALID_OPERATING_SYSTEM_ENTRY";
                if (System.getProperty("SkipPgCompatibility") != null
                        && "true".equalsIgnoreCase(System.getProperty("SkipPgCompatibility")))
                {
                    logger.log(Level.WARNING, "Postgres Compatibility check is skipped with property SkipPgCompatibility");
                    return success;
                }
                return failure;
            }
            // parseDouble reads VERSION_ID as a number: 22.04 gives 22.04 and 9 gives 9.0. A value
            // with two dots, such as 7.9.2, throws and ends in the generic failure through the
            // outer catch.
            majorVersion = Double.parseDouble(version);
            id = id.toLowerCase();
            // For RHEL and CentOS, an UpdateManager.sh that still mentions LD_LIBRARY_PATH has
            // those lines stripped, and the check fails with a request to reapply. This runs
            // before the skip property is read, so the property does not bypass it. On the next
            // run the lines are gone and the normal version test applies.
            if (id.contains("rhel") || id.contains("centos")) {
                try {
                    File updateManager = new File(System.getProperty("server.dir")+File.separator+"bin"+File.separator+"UpdateManager.sh");
                    if(updateManager.exists()){
                        String content = readFile(updateManager.getAbsolutePath());
                        if(content.contains("LD_LIBRARY_PATH")) {
                            removeNativeLibraryReference();
                            failure = "Incorrect parameters removed. Please reapply patch to proceed.";
                            return failure;
                        }
                    }

                } catch (Exception e) {
                    throw new Exception("Exception while removing NativeLibraryReference in UpdateManager.sh script");
                }
            }
            if (System.getProperty("SkipPgCompatibility") != null
                    && "true".equalsIgnoreCase(System.getProperty("SkipPgCompatibility")))
            {
                logger.log(Level.WARNING, "Postgres Compatibility check is skipped with property SkipPgCompatibility");
                return success;
            }
            // Minimum major versions: Ubuntu 20, RHEL and CentOS 7, Debian 10. Ids are matched
            // with contains rather than equality, and any other distribution fails as an invalid
            // entry.
            Boolean isCompatible = false;
            if (id.contains("ubuntu")) {
                isCompatible = majorVersion >= 20.0;
            } else if (id.contains("rhel")) {
                isCompatible = majorVersion >= 7.0;
            } else if (id.contains("centos")) {
                isCompatible = majorVersion >= 7.0;
            } else if (id.contains("debian")) {
                isCompatible = majorVersion >= 10.0;
            } else {
                failure = failure + "INVALID_OPERATING_SYSTEM_ENTRY";
                return failure;
            }
            // id is reused to carry the description for the messages. For example, ubuntu with
            // 18.04 becomes ubuntu - 18.04, which fails 18.04 >= 20.0 and returns ubuntu - 18.04
            // followed by the incompatibility text.
            id = id + " - " + majorVersion;
            if (isCompatible) {
                logger.log(Level.INFO, compatibleMessage, id);
                return success;
            } else {
                failure = id + inCompatiblityMessage;
                return failure;
            }
        } catch (Exception e) {
            // Any exception, such as an unreadable file or a version that does not parse, returns
            // the generic failure prefix unless the skip property is set.
            if (System.getProperty("SkipPgCompatibility") != null
                    && "true".equalsIgnoreCase(System.getProperty("SkipPgCompatibility")))
            {
                logger.log(Level.WARNING, "Postgres Compatibility check is skipped with property SkipPgCompatibility");
                return success;
            }
            // ignoring any exception and returning the general failure message
            return failure;
        }
    }

    /**
     * Applies the same Windows rule as the inline check: a server name passes only with 2019 or
     * 2022 in it, and a non-server name only when it contains windows 11. The name must already be
     * lower-case, because the tests are case-sensitive.
     */
    private static boolean checkWindowsOSCompatibleWithPG(final String osName){
        if (osName.contains("server")) {
            if (osName.contains("2019") || osName.contains("2022")) {
                logger.log(Level.INFO, "Os version {0} is compatible with PG 15.2", osName);
                return true;
            }
        } else if (osName.contains("windows 11")) {
            logger.log(Level.INFO, "Os version {0} is compatible with PG 15.2", osName);
            return true;
        }
        return false;
    }


    /**
     * Deletes every line that mentions LD_LIBRARY_PATH from bin/UpdateManager.sh under server.dir
     * and writes the result back as UTF-8; a missing script is skipped. Any failure is printed and
     * rethrown as a generic Exception with a fixed message, without the original cause attached.
     */
    public static void removeNativeLibraryReference() throws Exception{
        try{
            File updateManager = new File(System.getProperty("server.dir")+File.separator+"bin"+File.separator+"UpdateManager.sh");
            if(updateManager.exists()){
                String content = readFile(updateManager.getAbsolutePath());
                content = removeMatchingLine(content, "LD_LIBRARY_PATH");
                // Files.write truncates and replaces the script in one call. The content keeps the
                // line separators that readFile appended, so the file ends with the platform line
                // separator.
                Files.write(updateManager.toPath(), content.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Exception while removing NativeLibraryReference in UpdateManager.sh script");
        }
    }


    // removes every line containing the given pattern
    public static String removeMatchingLine(String contents, String patternString) throws Exception {
        // patternString goes into the regex unescaped, so any metacharacters in it act as regex
        // syntax. A null or blank pattern is rejected before compiling.
        if (patternString == null || patternString.trim().isEmpty()) {
            throw new Exception("Invalid value specified");
        }
        // Without DOTALL, .* does not cross line breaks, so each match covers one line, and
        // replaceAll blanks that line's text while keeping its line break. Example: a\nexport
        // LD_LIBRARY_PATH=x\nb becomes a\n\nb.
        final Pattern patternToRemove = Pattern.compile(".*(" + patternString.trim() + ").*");
        String replacedString;
        Matcher matcher = patternToRemove.matcher(contents);
        logger.info("Searching the pattern : " + patternToRemove.pattern());
        // find only tests for a first match; replaceAll then starts again from the beginning and
        // replaces all of them. With no match, the input is returned unchanged.
        if (matcher.find()) {
            logger.info("Pattern Matched : " + matcher.group());
            replacedString = matcher.replaceAll("");
            if (contents.equals(replacedString)) {
                throw new Exception("Pattern Removal Failure ");
            }
            logger.info("Pattern Removal success");
            contents = replacedString;
        } else {
            logger.info("Pattern Not Matched, Hence skipping replacement ");
        }
        return contents;
    }

    /**
     * Selects the list-view column configurations with alias LeaseEnd, plus the LoanEnd,
     * LoanStart, ReturnedOn and CreatedOn aliases that use the asset loan transformer. Each gets
     * the date format and a trim length of 50, and the method makes sure a matching renderer row
     * carries PROPERTYVALUE DATE_TIME. Inserts and updates collect in one DataObject and are
     * committed together by a single DataAccess.update call.
     */
    public void updateLoanDateColumns() throws Exception {
        logger.log(Level.INFO, "Start - update Loan Date Columns");
        try {
            SelectQuery columnSQ = new SelectQueryImpl(Table.getTable("ACColumnConfiguration"));
            columnSQ.addSelectColumn(Column.getColumn("ACRendererConfiguration", "*"));
            columnSQ.addSelectColumn(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"));
            columnSQ.addSelectColumn(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"));
            columnSQ.addSelectColumn(Column.getColumn("ACColumnConfiguration", "TRANSFORMER"));
            columnSQ.addSelectColumn(Column.getColumn("ACColumnConfiguration", "DATE_FORMAT"));
            String[] configIds = {"CONFIGNAME"};
            // The left join on CONFIGNAME brings in the existing renderer rows for the same
            // configurations, so the loop can find them in memory without another query.
            // Configurations without renderer rows are still returned.
            columnSQ.addJoin(new Join("ACColumnConfiguration", "ACRendererConfiguration", configIds, configIds, Join.LEFT_JOIN));
            Criteria cri = new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"), "LeaseEnd",QueryConstants.EQUAL);
            String[] columns = {"LoanEnd", "LoanStart", "ReturnedOn", "CreatedOn"};
            // The criteria read: alias = LeaseEnd OR (alias IN the four loan aliases AND
            // transformer = the loan column transformer). LeaseEnd therefore matches whatever its
            // transformer is.
            cri = cri.or((new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"), columns, QueryConstants.IN)).and(new Criteria(Column.getColumn("ACColumnConfiguration", "TRANSFORMER"), "com.calvodex.servicedesk.asset.loan.action.AssetLoanColumnTransformer",QueryConstants.EQUAL)));
            columnSQ.setCriteria(cri);
            String date_format = "MMM d, yyyy hh:mm a";
            DataObject columnDO = DataAccess.get(columnSQ);
            if (columnDO != null && columnDO.containsTable("ACColumnConfiguration")) {
                Iterator itr = columnDO.getRows("ACColumnConfiguration");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    if (row != null) {
                        Long configName = (Long) row.getLong("CONFIGNAME");
                        String columnAlias = (String) row.getString("COLUMNALIAS");
                        row.set("DATE_FORMAT", date_format);
                        row.set("TRIM_LENGTH",50);
                        columnDO.updateRow(row);

                        // The renderer row is looked up by both CONFIGNAME and COLUMNALIAS,
                        // because the join on CONFIGNAME alone brings renderer rows for every
                        // column of that configuration.
                        Criteria cri1 =  new Criteria(Column.getColumn("ACRendererConfiguration", "CONFIGNAME"), configName, QueryConstants.EQUAL);
                        cri1 = cri1.and(Column.getColumn("ACRendererConfiguration", "COLUMNALIAS"),columnAlias,QueryConstants.EQUAL);
                        Row renderRow = (Row) columnDO.getRow("ACRendererConfiguration", cri1);
                        // A missing renderer row is created with PROPERTYNAME DATE_TIME_FORMAT. An
                        // existing one keeps its PROPERTYNAME and only gets the new value; if
                        // several match, getRow hands back one of them and only that one changes.
                        if(renderRow == null){
                            renderRow= new Row("ACRendererConfiguration");
                            renderRow.set("CONFIGNAME",configName);
                            renderRow.set("COLUMNALIAS",columnAlias);
                            renderRow.set("PROPERTYNAME","DATE_TIME_FORMAT");
                            renderRow.set("PROPERTYVALUE","DATE_TIME");
                            columnDO.addRow(renderRow);
                        }
                        else{
                            renderRow.set("PROPERTYVALUE","DATE_TIME");
                            columnDO.updateRow(renderRow);
                        }
                    }

                }
                // Called once after the loop. When nothing matched, columnDO has no
                // ACColumnConfiguration table and nothing is written.
                DataAccess.update(columnDO);

            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        logger.log(Level.INFO, "End - update Loan Date Columns");
    }

    /**
     * Clears ISLOANABLE on loanable assets that are either in the Disposed state, or have an owner
     * and no lease row. It works in batches of up to 100 rows and logs the ids in each batch.
     */
    public void handleLoanableAssetMigration() throws Exception {
        logger.log(Level.INFO, "Start - Loanable Asset Migration");
        try {
            SelectQuery sQuery = new SelectQueryImpl(new Table("Resources"));
            sQuery.addJoin(new Join("Resources", "ResourceState", new String[]{"RESOURCESTATEID"}, new String[]{"RESOURCESTATEID"}, Join.LEFT_JOIN));
            sQuery.addJoin(new Join("Resources", "ResourceOwner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
            sQuery.addJoin(new Join("Resources", "ResourceLease", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
            Criteria cri = new Criteria(Column.getColumn("Resources", "ISLOANABLE"), true, QueryConstants.EQUAL);
            Criteria disposedCri = new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), "Disposed", QueryConstants.EQUAL);
            // ownerCriteria: an owner row is joined (RESOURCEOWNERID not null) AND no
            // ResourceLease row is joined (its RESOURCEID is null after the left join).
            Criteria ownerCriteria = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"), null, QueryConstants.NOT_EQUAL);
            ownerCriteria = ownerCriteria.and(new Criteria(Column.getColumn("ResourceLease", "RESOURCEID"), null, QueryConstants.EQUAL));
            cri = cri.and(disposedCri.or(ownerCriteria));
            sQuery.setCriteria(cri);
            sQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
            sQuery.addSelectColumn(Column.getColumn("Resources", "ISLOANABLE"));
            // The range never moves. Each batch clears ISLOANABLE, so those rows drop out of the
            // criteria, and the same window returns the next batch. The loop only ends because
            // every fetched row is updated; a fetched row that still matched would be fetched
            // again.
            sQuery.setRange(new Range(1, 100));
            DataObject dobj = DataAccess.get(sQuery);
            // The loop ends when a fetch brings back no Resources table, that is, when no asset
            // matches any more.
            while (dobj != null && dobj.containsTable("Resources")) {
                ArrayList ids = new ArrayList();
                Iterator itr = dobj.getRows("Resources");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    if (row != null) {
                        ids.add(row.getLong("RESOURCEID"));
                        row.set("ISLOANABLE", false);
                        dobj.updateRow(row);
                    }
                }
                logger.log(Level.INFO, "Asset ids involved in Loanable Asset Migration " + ids);
                DataAccess.update(dobj);
                dobj = DataAccess.get(sQuery);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        logger.log(Level.INFO, "End - Loanable Asset Migration");
    }

    /**
     * For every portal that has a zreports/<helpdeskID> folder under user.dir and a DBID row in
     * the report configuration table, overwrites four XML files in that folder with the copies
     * under zreports/reference. The DBID lookup must run in the portal's own context, so the
     * thread-local helpdesk is switched before it.
     */
    public void copyAplusConfigurationFile() throws Exception {
        String userDir = System.getProperty("user.dir");
        logger.log(Level.INFO, "write the aplus configuration detail in xml file");
        Set<Long> helpdeskIDs = MDHSettings.getInstance().getAllHelpdeskNames().keySet();
        // Captured before the loop and set back after it, so the caller keeps its own helpdesk
        // context.
        Long commonHelpDesk = MDHThreadLocal.getHelpdesk();
        for (Long helpdeskID : helpdeskIDs) {
            File helpdeskFolder = new File(userDir +File.separator+"zreports"+ File.separator+helpdeskID);
            // Portals without a folder are skipped without touching the thread-local helpdesk.
            if(helpdeskFolder.exists()) {
                MDHThreadLocal.setHelpdeskId(helpdeskID);
                Object value = DBUtilities.getInstance().getResultObject("ZohoReportsConfiguration", new Criteria(new Column("ZohoReportsConfiguration", "PARAM_NAME"), "DBID", 0), "PARAM_VALUE");
                if (value != null) {
                    // The target folders must already exist: Files.copy does not create missing
                    // parent directories, so a portal without recorder/conf fails here with an
                    // exception.
                    Files.copy(FileSystems.getDefault().getPath(userDir +File.separator+ ZRMEHandlerConstant.ZREPORTS + File.separator+"reference"+File.separator+""+ File.separator+"DynamicModuleList.xml"),FileSystems.getDefault().getPath(userDir +File.separator+ ZRMEHandlerConstant.ZREPORTS + File.separator+helpdeskID+File.separator+""+File.separator+"DynamicModuleList.xml"), StandardCopyOption.REPLACE_EXISTING);
                    Files.copy(FileSystems.getDefault().getPath(userDir +File.separator+ ZRMEHandlerConstant.ZREPORTS + File.separator+"reference"+File.separator+"recorder"+ File.separator+"conf"+File.separator+"ConfigRecordTables.xml"),FileSystems.getDefault().getPath(userDir +File.separator+ ZRMEHandlerConstant.ZREPORTS + File.separator+helpdeskID+File.separator+"recorder"+File.separator+"conf"+File.separator+"ConfigRecordTables.xml"), StandardCopyOption.REPLACE_EXISTING);
                    Files.copy(FileSystems.getDefault().getPath(userDir +File.separator+ ZRMEHandlerConstant.ZREPORTS + File.separator+"reference"+File.separator+""+ File.separator+"IgnoredZRModulesList.xml"),FileSystems.getDefault().getPath(userDir +File.separator+ ZRMEHandlerConstant.ZREPORTS + File.separator+helpdeskID+File.separator+""+File.separator+"IgnoredZRModulesList.xml"), StandardCopyOption.REPLACE_EXISTING);
                    Files.copy(FileSystems.getDefault().getPath(userDir +File.separator+ ZRMEHandlerConstant.ZREPORTS + File.separator+"reference"+File.separator+"recorder"+ File.separator+"conf"+File.separator+"APIBasedModulesRecordTable.xml"),FileSystems.getDefault().getPath(userDir +File.separator+ ZRMEHandlerConstant.ZREPORTS + File.separator+helpdeskID+File.separator+"recorder"+File.separator+"conf"+File.separator+"APIBasedModulesRecordTable.xml"), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        MDHThreadLocal.setHelpdeskId(commonHelpDesk);
    }

    /**
     * For each portal with a report folder and a DBID entry, registers every configuration-type
     * entity in that portal's three report XML files. It adds a configTable element to
     * APIBasedModulesRecordTable.xml, an entity element to DynamicModuleList.xml and, except for
     * CustomModuleInstance, a table element to ConfigRecordTables.xml. Each file is parsed,
     * appended to and written back once per entity. Nothing here removes earlier entries, so a
     * second run adds duplicates unless the files were reset first, as copyAplusConfigurationFile
     * does.
     */
    public void writeConfigurationInXml() throws Exception {
        String userDir = System.getProperty("user.dir");
        logger.log(Level.INFO, "write the configuration detail in xml file");
        Set<Long> helpdeskIDs = MDHSettings.getInstance().getAllHelpdeskNames().keySet();
        Long commonHelpDesk = MDHThreadLocal.getHelpdesk();
        for (Long helpdeskID : helpdeskIDs) {
            File helpdeskFolder = new File(userDir +File.separator+"zreports"+ File.separator+helpdeskID);
            if(helpdeskFolder.exists()) {
                MDHThreadLocal.setHelpdeskId(helpdeskID);
                Object value = DBUtilities.getInstance().getResultObject("ZohoReportsConfiguration", new Criteria(new Column("ZohoReportsConfiguration", "PARAM_NAME"), "DBID", 0), "PARAM_VALUE");
                if (value != null) {
                    SelectQuery query = new SelectQueryImpl(new Table("EntityDefinition"));
                    query.addSelectColumn(new Column("EntityDefinition", "API_NAME"));
                    query.addSelectColumn(new Column("EntityDefinition", "PRIMARY_FIELD"));
                    query.addSelectColumn(new Column("ColumnAliases", "TABLENAME"));
                    query.addSelectColumn(new Column("ColumnAliases", "COLUMNNAME"));
                    query.addSelectColumn(new Column("ColumnAliases", "API_NAME"));
                    query.addSelectColumn(new Column("ColumnAliases", "COLUMNALIASESID"));
                    query.addSelectColumn(new Column("EntityDefinition", "ENTITY_ID"));
                    query.addJoin(new Join("EntityDefinition", "EntityFieldMapping", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.LEFT_JOIN));
                    query.addJoin(new Join("EntityFieldMapping", "ColumnAliases", new String[]{"FIELD_ID"}, new String[]{"COLUMNALIASESID"}, Join.LEFT_JOIN));
                    // The join chain EntityDefinition, EntityFieldMapping, ColumnAliases, together
                    // with the column comparison PRIMARY_FIELD = ColumnAliases.API_NAME, keeps for
                    // each entity only the alias row of its primary field. That row supplies the
                    // table and column names.
                    Criteria c = new Criteria(new Column("EntityDefinition", "ENTITY_TYPE"), "configuration", QueryConstants.EQUAL);
                    c = c.and(new Column("EntityDefinition", "PRIMARY_FIELD"), new Column("ColumnAliases", "API_NAME"), QueryConstants.EQUAL);
                    query.setCriteria(c);
                    DataObject doab = ResourcesUtil.getInstance().get(query);
                    Iterator itr = doab.getRows("EntityDefinition");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        // getValue searches the in-memory result by the primary field's API name.
                        // If two entities shared a primary field name, the same alias row would
                        // serve both.
                        String tableName = (String) doab.getValue("ColumnAliases", "TABLENAME", new Criteria(new Column("ColumnAliases", "API_NAME"), row.getString("PRIMARY_FIELD"), QueryConstants.EQUAL));
                        String columnName = (String) doab.getValue("ColumnAliases", "COLUMNNAME", new Criteria(new Column("ColumnAliases", "API_NAME"), row.getString("PRIMARY_FIELD"), QueryConstants.EQUAL));
                        String entityName = row.getString("API_NAME");
                        logger.log(Level.INFO, " param value " + " columnName=" + columnName + " entityName=" + entityName + "tableName=" + entityName+ "helpdeskId" +helpdeskID );

                        String apiXMLFile = userDir +File.separator+"zreports"+File.separator+helpdeskID+ File.separator+"recorder"+File.separator+"conf"+File.separator+"APIBasedModulesRecordTable.xml";
                        String dynamicModuleXMLFile = userDir +File.separator+"zreports"+File.separator+helpdeskID+File.separator+""+File.separator+"DynamicModuleList.xml";
                        String configXMLFile = userDir +File.separator+"zreports"+ File.separator+helpdeskID+File.separator+"recorder"+File.separator+"conf"+File.separator+"ConfigRecordTables.xml";

                        IntegCommonUtil commonUtil = IntegCommonUtil.getInstance();
                        Document apiDoc=IntegCommonUtil.getInstance().getAsXMLDoc(apiXMLFile);
                        // Only the first Config element is extended. The files must already
                        // contain Config, reference_entities and Configuration elements; otherwise
                        // item(0) returns null and the append throws.
                        Element config= (Element) apiDoc.getDocumentElement().getElementsByTagName("Config").item(0);
                        Element configTable=apiDoc.createElement("configTable");
                        configTable.setAttribute("name", tableName);
                        configTable.setAttribute("entityName", entityName);
                        config.appendChild(configTable);
                        commonUtil.WriteIntoXMLFile(apiDoc, apiXMLFile);

                        Document dynamicDoc = commonUtil.getAsXMLDoc(dynamicModuleXMLFile);
                        Element referenceEntites = (Element) dynamicDoc.getDocumentElement().getElementsByTagName("reference_entities").item(0);
                        Element entity = dynamicDoc.createElement("entity");
                        entity.setAttribute("name", entityName);
                        entity.setAttribute("table_name", tableName);
                        entity.setAttribute("column_name", columnName);
                        referenceEntites.appendChild(entity);
                        commonUtil.WriteIntoXMLFile(dynamicDoc, dynamicModuleXMLFile);
                        // tableName comes from the alias row, and equals is called on it, so a
                        // null table name throws here.
                        if(!tableName.equals("CustomModuleInstance")) {
                            Document configDoc = commonUtil.getAsXMLDoc(configXMLFile);
                            Element configTables = (Element) configDoc.getDocumentElement().getElementsByTagName("Configuration").item(0);
                            Element table = configDoc.createElement("table");
                            table.setAttribute("name", tableName);
                            configTables.appendChild(table);
                            commonUtil.WriteIntoXMLFile(configDoc, configXMLFile);
                        }}
                }
            }
        }
        MDHThreadLocal.setHelpdeskId(commonHelpDesk);
    }
    /*Handling Authentiacation Factors and Verification Sequence for AccessRule OPERATION_TFA */
    public void handleAuthModeEnableForAdminConfigTFAAccessRule() throws Exception {
        // Acts only when MFA is enabled, the IDSAuthnFwFactor table is defined and
        // IDSAuthnFwFactorConfig has at least one row. It then links the OPERATION_TFA access rule
        // to the factor config of each enabled legacy TFA mode, for the three supported modes. Any
        // exception, other than the DataAccessException from the final add, is rethrown as a
        // generic Exception that carries only the message.
        try {
            if (MFAMigrationHandler.isMFAEnabled()) {
                String authnFactorName = null;
                Long modeId = null;
                Row authnFactorow;
                Row authnConfigRow;
                DataObject authnFactorDO;
                DataObject endpointAccessRuleDO;
                Criteria crit;
                Row accessRuleVsAuthnFactorConfigRow;
                TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName("IDSAuthnFwFactor");
                if (tableDefinition != null) {
                    logger.log(Level.INFO, "IDSAuthnFwFactor table present");
                    if (DBUtil.getRowFromTable("IDSAuthnFwFactorConfig", (Criteria) null) != null) {
                        WritableDataObject writableDataObject = new WritableDataObject();
                        HashMap<String, Long> authnFactorVsID = new HashMap<>();
                        Table table = Table.getTable("IDSAuthnFwFactor");
                        SelectQueryImpl sql = new SelectQueryImpl(table);
                        sql.addSelectColumn(Column.getColumn("IDSAuthnFwFactor", "*"));
                        sql.addSelectColumn(Column.getColumn("IDSAuthnFwFactorConfig", "*"));
                        // Joins each factor to its config rows on FACTOR_ID = AUTHN_FACTOR_ID, so
                        // one fetch yields both tables; the join type is passed as a raw constant.
                        Join join = new Join("IDSAuthnFwFactor", "IDSAuthnFwFactorConfig", new String[]{"FACTOR_ID"}, new String[]{"AUTHN_FACTOR_ID"}, 1);
                        sql.addJoin(join);
                        authnFactorDO = CommonUtil.getPersistence().get(sql);
                        logger.log(Level.INFO, "Fetch all IDSAuthnFwFactor and it's IDSAuthnFwFactorConfig details ");
                        if (!authnFactorDO.isEmpty()) {
                            Iterator<Row> authnFactorItr = authnFactorDO.getRows("IDSAuthnFwFactor");
                            while (authnFactorItr.hasNext()) {
                                authnFactorow = authnFactorItr.next();
                                // Builds a map from factor NAME to FACTOR_CONFIG_ID. A factor
                                // without a config row is left out, and for a factor with several
                                // configs, getRow picks one.
                                authnConfigRow = authnFactorDO.getRow("IDSAuthnFwFactorConfig", new Criteria(new Column("IDSAuthnFwFactorConfig", "AUTHN_FACTOR_ID"), authnFactorow.get("FACTOR_ID"), 0));
                                if (authnConfigRow != null) {
                                    authnFactorVsID.put((String) authnFactorow.get("NAME"), (Long) authnConfigRow.get("FACTOR_CONFIG_ID"));
                                }
                            }
                        }
                        logger.log(Level.INFO, "IDSAuthnFwFactor Name vs IDSAuthnFwFactorConfig ID :" + authnFactorVsID);
                        Long endpointAccessRuleId = null;
                        // endpointAccessRuleId stays null when no OPERATION_TFA rule exists, and
                        // the new rows are then added with a null rule id.
                        crit = new Criteria(new Column("IDSFwEndpointAccessRule", "DISPLAY_NAME"), "OPERATION_TFA", 0);
                        endpointAccessRuleDO = CommonUtil.getPersistence().get("IDSFwEndpointAccessRule", crit);
                        if (!endpointAccessRuleDO.isEmpty()) {
                            endpointAccessRuleId = (Long) endpointAccessRuleDO.getFirstRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID");
                        }
                        DataObject providerModesDO = CommonUtil.getPersistence().get("ADSTFAProviderModes", (Criteria) null);
                        if (!providerModesDO.isEmpty()) {
                            Iterator<?> providerModesDORows = providerModesDO.getRows("ADSTFAProviderModes");
                            while (providerModesDORows.hasNext()) {
                                Row row = (Row) providerModesDORows.next();
                                String modeName = (String) row.get("MODE_NAME");
                                 modeId = null;
                                 // Maps legacy mode names to factor names, ignoring case:
                                 // TFA_GOOGLE_AUTHENTICATOR to GoogleAuthenticator,
                                 // TFA_MAIL_AUTHENTICATOR to EmailAuthenticator, and
                                 // TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR to
                                 // BackupCodeAuthenticator. The next test skips every other mode.
                                 authnFactorName = "TFA_GOOGLE_AUTHENTICATOR".equalsIgnoreCase(modeName) ? "GoogleAuthenticator" : "TFA_MAIL_AUTHENTICATOR".equalsIgnoreCase(modeName) ? "EmailAuthenticator" : ("TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR".equalsIgnoreCase(modeName) ? "BackupCodeAuthenticator" : null);
                                if (!("TFA_GOOGLE_AUTHENTICATOR".equalsIgnoreCase(modeName) || "TFA_MAIL_AUTHENTICATOR".equalsIgnoreCase(modeName) || "TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR".equalsIgnoreCase(modeName))) {
                                    continue;
                                }

                                modeId = (Long) row.get("MODE_ID");
                                Boolean isEnabled = (Boolean) row.get("ENABLED");
                                // ENABLED is unboxed here, so a null value raises an exception
                                // that ends the whole step through the outer catch.
                                if (isEnabled) {
                                    logger.log(Level.INFO, "Enabled Authentication method Name" + authnFactorName);
                                    accessRuleVsAuthnFactorConfigRow = new Row("IDSFwEndpointAccessRuleVsAuthnFactorConfig");
                                    accessRuleVsAuthnFactorConfigRow.set("IS_MANDATORY", false);
                                    // MODE_ID doubles as VERIFICATION_ORDER, so the order of the
                                    // created links follows the mode ids.
                                    accessRuleVsAuthnFactorConfigRow.set("VERIFICATION_ORDER", modeId);
                                    // A factor name missing from the map gives a null
                                    // AUTHN_FACTOR_CONFIG_ID.
                                    accessRuleVsAuthnFactorConfigRow.set("AUTHN_FACTOR_CONFIG_ID", authnFactorVsID.get(authnFactorName));
                                    accessRuleVsAuthnFactorConfigRow.set("ENDPOINT_ACCESS_RULE_ID", endpointAccessRuleId);
                                    writableDataObject.addRow(accessRuleVsAuthnFactorConfigRow);
                                }
                            }
                        }
                        // All links are inserted with one add call. A DataAccessException is
                        // logged and not rethrown, so the upgrade goes on without the links.
                        try {
                            CommonUtil.getPersistence().add(writableDataObject);
                        } catch (DataAccessException e) {
                            logger.log(Level.SEVERE, "MFAMigrationHandler.migrateTFAtoMFAConfiguration:: Exception while migrating TFA configuration data to MFA tables", e);
                        }
                    } else {
                        logger.log(Level.INFO, "No rows found in IDSAuthnFwFactorConfig");
                    }
                } else {
                    logger.log(Level.INFO, "IDSAuthnFwFactor Table not present");
                }
            } else {
                logger.log(Level.INFO, "MFA not enabled in ids-authn.properties");
            }
        } catch (Exception e) {
            throw new Exception("MFAMigrationHandler.migrateTFAtoMFAConfiguration:: Exception while migrating TFA configuration data to MFA tables\n" + e.getMessage());
        }
    }
    /**
     * Normalises every UpgradeHistory row. A missing UPGRADE_TYPE becomes au.manual, and that
     * row's UPDATED_ON is copied to the matching PatchInstallationStatusHistory rows. A
     * PATCH_NUMBER keeps only the part after its last underscore. The status-history updates are
     * issued at once for each row, while the history rows are committed together after the loop,
     * so a failure in that final update leaves the status-history changes in place.
     */
    public void updateUpgradeHistoryData() throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory","UPGRADEID"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory","UPGRADE_TYPE"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory","PATCH_NUMBER"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory","UPDATED_ON"));
        try {
            DataObject historyDo=DataAccess.get(sq);
            if(!historyDo.isEmpty()){
                Iterator itr=historyDo.getRows("UpgradeHistory");
                while(itr.hasNext()){
                    Row r=(Row) itr.next();

                    String upgradeType = r.getString("UPGRADE_TYPE");
                    if(upgradeType==null)
                    {
                        r.set("UPGRADE_TYPE", "au.manual");
                        updateTimeInPatchStatus(r.getLong("UPDATED_ON"), r.getLong("UPGRADEID"));
                    }

                    String patchNumber = r.getString("PATCH_NUMBER");
                    if(patchNumber!=null)
                    {
                        updatepatchNumber(r, patchNumber);
                    }
                    historyDo.updateRow(r);
                }
                DataAccess.update(historyDo);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO,"Error while adding status in upgradeHistory");
            throw e;
        }
    }
    /**
     * Keeps the text after the last underscore: abc_def_123 becomes 123. A value without an
     * underscore becomes null, and one ending in an underscore becomes an empty string. Running it
     * twice therefore turns 123 into null.
     */
    public void updatepatchNumber(Row r, String patchNumber){
        int underscoreIndex = patchNumber.lastIndexOf('_');
        if(underscoreIndex==-1){
            r.set("PATCH_NUMBER", null);
        }
        else {
            r.set("PATCH_NUMBER", patchNumber.substring(underscoreIndex+1));
        }

    }
    /**
     * Writes updatedOn into UPDATEDON of every PatchInstallationStatusHistory row with the given
     * UPGRADEID, using one UpdateQuery without loading the rows.
     */
    public void updateTimeInPatchStatus(Long updatedOn, Long upgradeId)throws DataAccessException {
        Criteria cr = new Criteria(Column.getColumn("PatchInstallationStatusHistory", "UPGRADEID"),upgradeId,QueryConstants.EQUAL);
        UpdateQuery uq =new UpdateQueryImpl("PatchInstallationStatusHistory");
        uq.setCriteria(cr);
        uq.setUpdateColumn("UPDATEDON",updatedOn);
        DataAccess.update(uq);
    }
    // move the SPS log files from logs to the service pack specific folder
    public void moveLogsToSPSFolder() throws Exception {
        // Moves the recognised diagnostic files from server.dir/logs into the service-pack folder
        // and, on PostgreSQL, the daily backup logs into a subfolder of it. It then adds
        // SPSFileHandler.jar to the class path in the launch scripts. A failed move aborts the
        // step with its exception; failed script edits are only logged.
        String serverDir = System.getProperty("server.dir");
        String logsFilePath= serverDir + File.separator + "logs";
        String spsFilePath = logsFilePath + File.separator + "";
        File spsDir = new File(spsFilePath);
        if (!spsDir.exists()) {
            spsDir.mkdirs();
        }
        // Each alternative carries its own (?i) flag, and matches() requires the whole file name
        // to fit one alternative. ThreadDump12.txt matches threaddump\d+\.txt, while
        // threaddump.txt without digits and threaddump12.txt.bak do not.
        String filePatterns = "";
        filePatterns += "(?i)stuckthreads\\d+\\.txt|";
        filePatterns += "(?i)threaddump\\d+\\.txt|";
        filePatterns += "(?i)runningqueries\\d+\\.txt|";
        filePatterns += "";
        filePatterns += "(?i)DiskIO\\d+\\.txt|";
        filePatterns += "(?i)CPUMonitoring\\d+\\.txt|";
        filePatterns += "(?i)CheckDBConnection\\d+\\.txt|";
        filePatterns += "(?i)querymonitoring\\d+\\.txt|";
        filePatterns += "(?i)FragmentationRatio\\d+\\.txt|";
        filePatterns += "(?i)Reindex_Log_\\d+\\.txt|";
        filePatterns += "(?i)stuckqueries\\d+\\.txt|";
        filePatterns += "(?i)MissingIndexLog\\d+\\.txt|";
        filePatterns += "(?i)TableDataCount.html|";
        filePatterns += "(?i)HealthMeter.html";
        Pattern combinedSpsPattern = Pattern.compile(filePatterns);
        // DBName from the persistence configuration decides, ignoring case, whether the backup
        // logs are also collected.
        String databaseName = PersistenceInitializer.getConfigurationValue("DBName");
        String pgsqlFilePath = null;
        String dailyPGBackups = null;
        Pattern pgsqlBackupPattern = null;
        if("postgres".equalsIgnoreCase(databaseName)) {
        pgsqlFilePath = spsFilePath + File.separator + "";
        File pgsqlDir = new File(pgsqlFilePath);
        if (!pgsqlDir.exists()) {
            pgsqlDir.mkdirs();
        }
        dailyPGBackups = "(?i)dailypgbackup\\d+\\.txt";
        pgsqlBackupPattern = Pattern.compile(dailyPGBackups);
    }
        File presentFile = null;
        File movedFile = null;
        // Only the direct entries of logs/ are examined; subfolders are not descended into.
        // try-with-resources closes the stream even when a move throws.
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(Paths.get(logsFilePath))) {
            for (Path filePath : directoryStream) {
                String fileName = filePath.getFileName().toString();
                if (combinedSpsPattern.matcher(fileName).matches()) {
                    presentFile = new File(logsFilePath + File.separator + fileName);
                    movedFile = new File(spsFilePath + File.separator + fileName);
                    // If moveWithRetry throws, the exception reaches the catch below and stops the
                    // remaining moves.
                    FileUtils.moveWithRetry(presentFile, movedFile);
                }
                if ("postgres".equalsIgnoreCase(databaseName)) {
                if (pgsqlFilePath != null && dailyPGBackups != null &&  pgsqlBackupPattern != null && pgsqlBackupPattern.matcher(fileName).matches()) {
                    presentFile = new File(logsFilePath + File.separator + fileName);
                    movedFile = new File(pgsqlFilePath + File.separator + fileName);
                    FileUtils.moveWithRetry(presentFile, movedFile);
                }}
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while moving SPS Log files to" + spsFilePath+ " directory.");
            e.printStackTrace();
            throw e;
        }
        logger.log(Level.INFO, "SPS Log files have been moved to" + spsFilePath+ " directory.");
        // The OS decides which launch script is edited. On Windows the batch script's class path
        // uses %SERVER_HOME% and semicolons; elsewhere run.sh uses $SERVER_HOME and colons.
        String osName = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);
        try {
            if (osName.indexOf("windows") != -1) {
                modifyScriptFile(serverDir + File.separator + "bin" + File.separator + "",
                      "%SERVER_HOME%"+File.separator+"lib"+File.separator+"CryptoUtil.jar;",
                        "%SERVER_HOME%"+File.separator+"lib"+File.separator+"CryptoUtil.jar"+";"+"%SERVER_HOME%"+File.separator+"lib"+File.separator+"SPSFileHandler.jar"+";", false);
                modifyScriptFile(serverDir + File.separator + "bin" + File.separator + "",
                        "%SERVER_HOME%"+File.separator+"lib"+File.separator+"xml-apis.jar;",
                        "%SERVER_HOME%"+File.separator+"lib"+File.separator+"xml-apis.jar"+";"+"%SERVER_HOME%"+File.separator+"lib"+File.separator+"SPSFileHandler.jar"+";", false);
            } else {
                // Each edit inserts the jar right after an existing class-path entry. For example,
                // :$SERVER_HOME/lib/CryptoUtil.jar becomes
                // :$SERVER_HOME/lib/CryptoUtil.jar:$SERVER_HOME/lib/SPSFileHandler.jar. The old
                // text survives in the result, so running the step again inserts the jar a second
                // time.
                modifyScriptFile(serverDir + File.separator + "bin" + File.separator + "run.sh",
                        ":$SERVER_HOME/lib/CryptoUtil.jar",
                        ":$SERVER_HOME/lib/CryptoUtil.jar"+":"+"$SERVER_HOME/lib/SPSFileHandler.jar", false);
                // The second edit puts the jar just before the SDResourceCheck class name on the
                // same command line.
                modifyScriptFile(serverDir + File.separator + "bin" + File.separator + "run.sh",
                        " com.adventnet.servicedesk.server.utils.SDResourceCheck",
                        ":$SERVER_HOME/lib/SPSFileHandler.jar"+" "+"com.adventnet.servicedesk.server.utils.SDResourceCheck", false);
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO, " Exception occurred while updating SPSFileHandler jar in CLASS_PATH. "+ex);
        }
    }

    /**
     * Rewrites filePath line by line through a sibling temporary file named filePath plus 1. In
     * lines that contain oldString, every occurrence is replaced with newString, or, when
     * lineReplace is true, the whole line becomes newString. The temporary file replaces the
     * original only if deleting the original succeeds; otherwise the original stays unchanged and
     * the temporary file is left beside it. newLine rewrites every line ending with the platform
     * separator.
     */
    protected void modifyScriptFile(String filePath, String oldString, String newString, boolean lineReplace) throws Exception {
        String tempFileName = filePath+"1";
        try{
        // try-with-resources closes both streams before the delete and rename below, which on
        // Windows cannot act on files that are still open.
        try ( BufferedReader br = new BufferedReader(new FileReader(filePath));BufferedWriter bw = new BufferedWriter(new FileWriter(tempFileName)) ) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains(oldString)) {
                    if(lineReplace) {
                        // Replacing the line's own text with newString is how the whole-line
                        // replacement is done.
                        line = line.replace(line, newString);
                    }
                    else{
                        line = line.replace(oldString, newString);
                    }
                }
                bw.write(line, 0, line.length());
                bw.newLine();
            }
        }
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
        File original = new File(filePath);
        File tempFile = new File(tempFileName);
        if(original.delete())
        {
            tempFile.renameTo(original);
        }
    }

    /**
     * Replaces javassist-3.23.1-GA.jar with javassist.jar in every line of the named file under
     * server.dir/conf. The file is first copied to temporary_<fileName>, and that copy is read
     * while FileWriter truncates and rewrites the original. The copy is deleted in the finally
     * block whatever happens.
     */
    public void updateWrapperClasspath(String fileName) throws Exception{
        String serverDir = System.getProperty("server.dir");
        File wrapperFilePath = new File(serverDir + File.separator + "conf" + File.separator + fileName);
        File tempWrapperFilePath = new File(serverDir + File.separator + "conf" + File.separator + "temporary_"+fileName);
        copyFile(wrapperFilePath,tempWrapperFilePath);

        BufferedReader reader = null;
        BufferedWriter writer = null;
        String currentLine = null;
        try{
            reader = new BufferedReader(new InputStreamReader(Files.newInputStream(tempWrapperFilePath.toPath())));
            writer = new BufferedWriter(new FileWriter(wrapperFilePath));
            while((currentLine = reader.readLine()) != null){
                if(currentLine.contains("javassist-3.23.1-GA.jar")){
                    writer.write(currentLine.replace("javassist-3.23.1-GA.jar", "javassist.jar"));
                    writer.newLine();
                }else{
                    writer.write(currentLine);
                    writer.newLine();
                }
            }
            logger.log(Level.INFO,"Migration Changes have been applied to "+ fileName +" file");
        }catch(Exception ex){
            logger.log(Level.INFO,"Exception while updating the "+ fileName +" file : Error message - "+ex.getMessage());
            ex.printStackTrace();
            throw ex;
        }finally{
            // A null reader or writer here means its construction failed; that is only logged, and
            // any exception from the body has already been rethrown.
            if(reader != null){
                reader.close();
            }else{
                logger.log(Level.INFO,"Can't able to initialize the reader for temporary_"+fileName+" file");
            }
            if(writer != null){
                writer.close();
            }else{
                logger.log(Level.INFO,"Can't able to initialize the writer for "+fileName+" file");
            }
            if (tempWrapperFilePath.exists()){
                logger.log(Level.INFO, "temporary_"+fileName + " deleted : " + tempWrapperFilePath.delete());
            }
        }
    }

    /**
     * On Windows the shipped UpdateManager.sh_new is only deleted. Elsewhere, the memory setting
     * of the current UpdateManager.sh is carried into UpdateManager.sh_new, then the old script is
     * deleted and the new one renamed into its place. A failure while carrying the setting over is
     * logged and rethrown before any file is deleted.
     */
    public void handleUpdMgrScript() throws Exception {
        String serverHome = System.getProperty("server.dir");
        String osName = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);
        if (osName.indexOf("windows") != -1) {
            new File(serverHome +File.separator+
                    "bin"+File.separator+"UpdateManager.sh_new").delete();
        }
        else { //no I18N
            String newUpdScript = serverHome +File.separator+
                    "bin"+File.separator+"UpdateManager.sh_new"; //no I18N
            String oldRestoreScript= serverHome +File.separator+
                    "bin"+File.separator+"UpdateManager.sh";
            try {
                modifyUpdMgrScripts(oldRestoreScript, newUpdScript);
                new File(oldRestoreScript).delete();
                File newrestorescript = new File(newUpdScript);
                newrestorescript.renameTo(new File(oldRestoreScript));
            } catch (Exception e) {
                logger.log(Level.INFO, " Exception occured while replacing the Updatemanager script {0}", e.getMessage());
                throw e;
            }
        }
    }

    /**
     * Finds the first line of the old script that does not start with rem and contains the marker,
     * and takes its first space-delimited token, read from a fixed offset after the marker, as the
     * value. It then rewrites the new script with that value placed after the marker on every such
     * line. The new script is read fully into fileContent before the writer opens it, because
     * FileWriter truncates the file it opens.
     */
    private void modifyUpdMgrScripts(String oldRestoreFile, String newRestoreFile) throws Exception {
        logger.log(Level.INFO, "Going to migrate -Xms and -Xmx values from Updatemnager.sh to Updatemanager.sh_new");
        StringBuffer fileContent = new StringBuffer();
        BufferedReader br = null;
        BufferedWriter bw = null;
        String maxMemory = "";
        try {
            br = new BufferedReader(new FileReader(oldRestoreFile));
            String line = null;
            while (( line = br.readLine()) != null) {
                if (!line.startsWith("rem ") && line.contains(""))
                {
                    String subStr = line.trim().substring(line.trim().indexOf("")+4);
                    maxMemory = subStr.split(" ")[0];
                    break;
                }
            }
            // The first reader is closed explicitly before br is reused for the new script; the
            // finally block closes only the reader br holds last.
            br.close();
            br = new BufferedReader(new FileReader(newRestoreFile));
            line = null;
            while( ( line = br.readLine() ) != null ) {
                if (!line.startsWith("rem ") && line.contains(""))
                {
                    line = line.replace("",""+maxMemory);
                }
                // Every line is written back with \n, whatever its original line ending was.
                fileContent.append(line+"\n");
            }
            bw = new BufferedWriter(new FileWriter(newRestoreFile));
            bw.write(fileContent.toString());
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        } finally {
            if (br != null) br.close();
            if (bw != null) bw.close();
        }
    }

    /**
     * Returns the file content with System.lineSeparator appended after every line, so lines a and
     * b give a, sep, b, sep. Returns null for a null path or a missing file. Read errors are
     * logged and whatever was read so far is returned, so an empty string can mean either an empty
     * file or an early failure.
     */
    public static String readFile(String filePath) {
        if (filePath == null) {
            return null;
        }
        StringBuilder fileContent = new StringBuilder();
        try {
            File fileToRead = new File(filePath);
            // The canonical path is used for both logging and opening, with relative parts
            // resolved against the working directory.
            String canonicalFilePath = fileToRead.getCanonicalPath();
            logger.log(Level.INFO,"Reading File : "+canonicalFilePath);
            if ( ! fileToRead.exists() ) {
                logger.severe("Source File doesn't Exist : "+canonicalFilePath);
                return null;
            }
            String line;
            BufferedReader br = new BufferedReader(new FileReader(canonicalFilePath));
            try {
                while ((line = br.readLine()) != null) {
                    fileContent.append(line).append(System.lineSeparator());
                }
            } catch (IOException e) {
                logger.log(Level.INFO, "I/O exception while reading file->" + filePath);
                e.printStackTrace();
            } finally {
                try {
                    br.close();
                } catch (IOException ex) {
                    logger.log(Level.INFO, "I/O exception while reading file->" + filePath);
                }
            }
        }
        catch(FileNotFoundException f) {
            logger.log(Level.INFO, "File not found exception while reading file->" + filePath);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return fileContent.toString();
    }

    /**
     * Deletes every ExternalAPIUsage row whose URL is longer than 45 characters. LENGTH is
     * computed in the database through a function column typed BIGINT, so it can be compared with
     * the number. Failures are logged and rethrown.
     */
    public void removeExternalAPIUsageData() throws Exception {
        try {
            Column name = Column.createFunction("LENGTH", new Object[]{Column.getColumn("ExternalAPIUsage", "URL")});
            name.setDataType("BIGINT");
            name.setColumnAlias("LENGTH");
            Criteria crit = new Criteria(name, 45, QueryConstants.GREATER_THAN);
            DataAccess.delete("ExternalAPIUsage", crit);
            logger.log(Level.SEVERE, "EXTERNALAPIUSAGE data removed");
        }catch (Exception e){
            logger.log(Level.SEVERE, "EXTERNALAPIUSAGE data not removed");
            throw e;
        }
    }

    // Copies the ha.conf of the primary to the secondary when HA mode is enabled
    @Override
    public void copyFilesToPeer(String appFolderName) throws Exception {
        // Overrides the base step. Exceptions from the HA work are logged and not thrown; the
        // finally block destroys the copy process and closes both property readers. The peer
        // address and share come from tools/HighAvailability/ha.conf, and the replication account
        // from conf/ha.conf, whose password is decrypted with CryptoUtil before use.
        logger.log(Level.INFO, "inside copyFilesToPeer() method");
        Process p = null;
        FileReader reader = null;
        FileReader readerSrc = null;
        try{
            String hamode = "Disabled";
            String peer_machine_ip = "";
            String shareName = "";
            String netUsePrefix = "";
            String netuseSuffix = "";
            String userName = "";
            String password = "";

            Criteria hamodeCriteria = new Criteria(Column.getColumn("HAConfig", "CATEGORY"), "HAMODE", QueryConstants.EQUAL);
            DataObject haconfigDO = DataAccess.get("HAConfig", hamodeCriteria);

            // Without an HAMODE row the step does nothing and logs nothing; only the exact value
            // Enabled starts the copy.
            if ( haconfigDO != null && ! haconfigDO.isEmpty() ) {
                Row hamodeRow = haconfigDO.getRow("HAConfig");
                hamode = hamodeRow.getString("PARAMVALUE");
                if ("Enabled".equals(hamode)) {  //No I18N
                    String haFilePath = System.getProperty("server.dir") + File.separator + "tools" + File.separator + "HighAvailability";
                    String haFile = haFilePath + File.separator + "ha.conf";
                    reader = new FileReader(haFile);
                    Properties properties = new Properties();
                    properties.load(reader);
                    peer_machine_ip = properties.getProperty("ipaddr");
                    shareName = properties.getProperty("repl.sharename");

                    String haFilePathSrc = System.getProperty("server.dir") + File.separator + "conf";
                    String haFileSrc = haFilePathSrc + File.separator + "ha.conf";
                    readerSrc = new FileReader(haFileSrc);
                    Properties propertiesSrc = new Properties();
                    propertiesSrc.load(readerSrc);
                    userName = propertiesSrc.getProperty("repl.username");
                    password = propertiesSrc.getProperty("repl.password");
                    password = CryptoUtil.decrypt(password);
                    // The share is connected with net use before robocopy and disconnected with
                    // the second net use command afterwards. The disconnect runs only if the copy
                    // got that far without an exception.
                    netUsePrefix = "net use \"\\\\" + peer_machine_ip + "\\" + shareName + "\" /user:" + userName + " " + password;
                    netuseSuffix = "net use \"\\\\" + peer_machine_ip + "\\" + shareName + "";
                    UpdateManagerUtil.executeNetUseCommand(netUsePrefix);
                    List<String> commandList = new ArrayList<>();
                    // robocopy gets the local HA folder as source, the peer path
                    // <ip>/<share>/<appFolderName>/conf as destination, and ha.conf as the file to
                    // copy.
                    String command = "robocopy " + haFilePath + "  //" + peer_machine_ip + File.separator + shareName + File.separator + appFolderName + File.separator + "conf " + "ha.conf";
                    commandList.add("cmd");
                    commandList.add("");
                    commandList.add(command);
                    // The exit code is only logged, so a failed copy does not stop the upgrade.
                    p = UpdateManagerUtil.executeCommand(commandList, null, null);
                    UpdateManagerUtil.dump(p, logger);
                    p.waitFor();
                    int exitValue = p.exitValue();
                    logger.log(Level.INFO, "Net use Process completed with exit code: [{0}]", Integer.valueOf(exitValue));
                    UpdateManagerUtil.executeNetUseCommand(netuseSuffix);
                    logger.log(Level.INFO, "robocopy completed successfully");
                } else {
                    logger.log(Level.INFO, "HA mode is not enabled in the application");
                }
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception!", ex);
        }
        finally
        {
            if (p != null ){
                p.destroy();
            }

            if (reader != null)
            {
                reader.close();
            }

            if (readerSrc != null)
            {
                readerSrc.close();
            }
        }
    }
    // Replaces the default password of the bundled postgres user with a randomly generated one
    public void changePostgresDBUserDefaultPassword() throws Exception {
        // Acts only for a bundled PostgreSQL database whose parameters file still holds the
        // default credentials tested below: user sdpadmin, or scpadmin when isSCP is set. It then
        // generates a random password with PersistenceUtil and applies it through
        // ChangePassword.changePassword, passing the adapter, user name and old password. Failures
        // are logged and rethrown.
        try {
            String databaseName = PersistenceInitializer.getConfigurationValue("DBName");
            if ("postgres".equalsIgnoreCase(databaseName)) {
                DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
                if (dbAdapter.isBundledDB()) {
                    Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
                    String username = dbProps.getProperty("username");
                    String password = dbProps.getProperty("password");
                    String displayUserName = isSCP ? "scpadmin" : "sdpadmin";
                    // && binds tighter than ||, so this reads (sdpadmin and default password) or
                    // (isSCP and scpadmin and default password). sdpadmin is accepted even when
                    // isSCP is true.
                    if ("sdpadmin".equals(username) && "".equals(password) || isSCP &&  "scpadmin".equals(username) && "".equals(password)) {
                        logger.log(Level.INFO, "The bundled postgres database has default password for '"+ "{0}"+"' user so going to update the randomly generated password", displayUserName);
                        String newPassword = PersistenceUtil.generateRandomPassword();
                        ChangePassword.changePassword(dbAdapter, username, password, newPassword);
                        logger.log(Level.INFO,"Successfully updated the new password for "+"{0}", displayUserName);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Problem while updating the randomly generated password for postgres user(sdpadmin)");
            e.printStackTrace();
            throw e;
        }
    }
    /**
     * Adjusts the columns of the AutoAssignWsView list view. Every column except CheckBox gets
     * TRIM_MSG_LINK showTrimmedMessage. The Department column is also made searchable and
     * sortable, given a department display-name key and renamed to SuggestedDept. All changes are
     * committed by one DataAccess.update.
     */
    public void updateListViewForAutoAssign() throws Exception {
        logger.log(Level.INFO,"Going to update ACColumnConfiguration for Auto Assign");
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ACCOLUMNCONFIGURATIONLIST"));
        sq.addSelectColumn(Column.getColumn("ACCOLUMNCONFIGURATION", "CONFIGNAME"));
        sq.addSelectColumn(Column.getColumn("ACCOLUMNCONFIGURATION", "COLUMNALIAS"));
        sq.addSelectColumn(Column.getColumn("ACCOLUMNCONFIGURATION", "DISPLAYNAME"));
        sq.addSelectColumn(Column.getColumn("ACCOLUMNCONFIGURATION", "TRIM_MSG_LINK"));
        sq.addSelectColumn(Column.getColumn("ACCOLUMNCONFIGURATION", "SEARCHENABLED"));
        sq.addSelectColumn(Column.getColumn("ACCOLUMNCONFIGURATION", "SORTENABLED"));
        // The view's columns are found through its NAME_NO, which the left join matches to
        // ACCOLUMNCONFIGURATION.CONFIGNAME.
        Join j = new Join("ACCOLUMNCONFIGURATIONLIST", "ACCOLUMNCONFIGURATION", new String[]{"NAME_NO"}, new String[]{"CONFIGNAME"}, Join.LEFT_JOIN);
        sq.addJoin(j);
        Criteria cri = new Criteria(Column.getColumn("ACCOLUMNCONFIGURATIONLIST", "NAME"), "AutoAssignWsView", QueryConstants.EQUAL);
        sq.setCriteria(cri);
        DataObject DO = DataAccess.get(sq);
        Iterator itr = DO.getRows("ACCOLUMNCONFIGURATION");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            String columnAlias = (String) row.getString("COLUMNALIAS");
            // equalsIgnoreCase is called on the alias, so a column row with a null alias throws
            // and aborts the step.
            if (columnAlias.equalsIgnoreCase("CheckBox")) {
                continue;
            }
            row.set("TRIM_MSG_LINK", "showTrimmedMessage");
            if(columnAlias.equalsIgnoreCase("Department"))
            {
                row.set("SEARCHENABLED", true);
                row.set("SORTENABLED", true);
                row.set("DISPLAYNAME", "sdp.inventory.wsDetailView.ownerDetails.dept");
                // After this rename, a later run no longer finds Department and only reapplies the
                // trim link to the renamed column.
                row.set("COLUMNALIAS", "SuggestedDept");
            }
            DO.updateRow(row);
        }
        DataAccess.update(DO);
        logger.log(Level.INFO,"Updated ACColumnConfiguration for Auto Assign.");
    }

    /**
     * Inserts the GlobalConfig row SOFTWARE / COMPLIANCE_MISMATCH = true. Its DESCRIPTION and the
     * log describe it as a flag for a scheduled job that removes duplicate installations and
     * recalculates compliance. Insert failures are logged and rethrown.
     */
    public void handleMigrationForDuplicateSoftwareInstallation() throws Exception {
        try {
            logger.log(Level.INFO, "Populating global config entry to delete duplicate software installations and calculate compliance in schedule.");
            DataObject complianceMismatchDO = DataAccess.constructDataObject();
            Row complianceMismatchRow = new Row("GlobalConfig");
            complianceMismatchRow.set("CATEGORY", "SOFTWARE");
            complianceMismatchRow.set("PARAMETER", "COMPLIANCE_MISMATCH");
            complianceMismatchRow.set("PARAMVALUE", "true");
            complianceMismatchRow.set("DESCRIPTION", "To calculate compliance when there is a discrepancy in the installation count.");
            complianceMismatchDO.addRow(complianceMismatchRow);
            DataAccess.add(complianceMismatchDO);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while populating global config entry to delete duplicate software installations and calculate compliance in schedule" + e.getMessage());
            throw e;
        }
    }

    /**
     * Sets TRANSACTION_TIME to -1 on the first Scheduled_Task row linked to the schedule named
     * ComplianceCalculation, and only when its current value is non-null. Any other matching tasks
     * are not touched.
     */
    public void updateComplianceScheduleTimeout() throws Exception {
        logger.log(Level.INFO, "Updating compliance schedule timeout.");
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Scheduled_Task"));
            sql.addSelectColumn(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"));
            sql.addSelectColumn(Column.getColumn("Scheduled_Task", "TASK_ID"));
            sql.addSelectColumn(Column.getColumn("Scheduled_Task", "TRANSACTION_TIME"));
            sql.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
            sql.addJoin(new Join("Scheduled_Task", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.LEFT_JOIN));
            sql.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "ComplianceCalculation", QueryConstants.EQUAL));
            DataObject dObj =DataAccess.get(sql);
            if(dObj.containsTable("Scheduled_Task")){
                Row row = dObj.getFirstRow("Scheduled_Task");
                Integer transactionTime =(Integer)row.getInt("TRANSACTION_TIME");
                if(transactionTime != null)
                {
                    row.set("TRANSACTION_TIME",-1);
                    dObj.updateRow(row);
                    DataAccess.update(dObj);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating compliance schedule timeout" +  e.getMessage());
            throw e;
        }
    }

    /**
     * Removes bin/assetscanrunning.lck under the root directory given by SDDataManager. A missing
     * file, a failed delete and an exception all leave the upgrade running; only a successful
     * delete or an exception is logged.
     */
    public void deleteAssetScanRunningLckFile(){
        String lckFilePath = SDDataManager.getInstance().getRootDir()+"bin"+File.separator+"assetscanrunning.lck";
        try{
            if(new File(lckFilePath).exists()){
                if(new File(lckFilePath).delete()){
                    logger.log(Level.INFO, "assetscanrunning.lck file deleted");
                }
            }
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while deleting assetscanrunning.lck file");
        }
    }

    /**
     * Deletes the API users view configuration in three passes. First, VIEWCONFIGURATION rows with
     * VIEWNAME like APIUsersView*; next, ACCOLUMNCONFIGURATIONLIST rows with NAME like
     * APIUsersView*; last, rows whose TABLE_NAME is ViewConfiguration or ACColumnConfigurationList
     * and whose PATTERN is like *APIUsersView. The * marks the open end of each pattern, so the
     * first two are prefix matches and the last a suffix match.
     */
    public void deleteAPIUsersViewFromListViewConfig() throws Exception{
        logger.log(Level.INFO,"Inside deleteAPIUsersViewFromListViewConfig()");
        Criteria criteria1  = new Criteria(new Column("VIEWCONFIGURATION","VIEWNAME"),
                "APIUsersView*", QueryConstants.LIKE );
        DataAccess.delete("VIEWCONFIGURATION",criteria1);

        Criteria criteria2  = new Criteria(new Column("ACCOLUMNCONFIGURATIONLIST","NAME"),
                "APIUsersView*", QueryConstants.LIKE );
        DataAccess.delete("ACCOLUMNCONFIGURATIONLIST",criteria2);

        Criteria criteria3  = new Criteria(new Column("","TABLE_NAME"),
                new String[]{"ViewConfiguration","ACColumnConfigurationList"}, QueryConstants.IN);
        Criteria criteria4 = new Criteria(new Column("","PATTERN"),
                "*APIUsersView", QueryConstants.LIKE);

        criteria3  = criteria3.and(criteria4);
        DataAccess.delete("",criteria3);

        logger.log(Level.INFO,"Deleted APIUsersView listview entries in VIEWCONFIGURATION, ACCOLUMNCONFIGURATIONLIST and UVHVALUES");
    }
    public boolean handleMigrationForUEMCustomTruststore() throws Exception
    {
        logger.log(Level.INFO,"Handling Migration for UEM Custom Truststore Started");
        try
        {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Services"));
            sql.addSelectColumn(Column.getColumn("Services","SERVICEID"));
            sql.addSelectColumn(Column.getColumn("Services","CONFIGURATION"));
            sql.addSelectColumn(Column.getColumn("ServiceActionConfig","SERVICEACTIONCONFIGID"));
            sql.addSelectColumn(Column.getColumn("ServiceActionConfig","PARAM_VALUE"));
            Criteria uemCheck = new Criteria(Column.getColumn("Services","SERVICENAME"),"UEM Products",QueryConstants.EQUAL);
            Join serviceActionJoin = new Join("Services", "ServiceAction",new String[]{"SERVICEID"}, new String[]{"SERVICEID"}, Join.LEFT_JOIN);
            sql.addJoin(serviceActionJoin);
            Join serviceActionConfigJoin = new Join("ServiceAction", "ServiceActionConfig",new String[]{"SERVICEACTIONID"}, new String[]{"SERVICEACTIONID"}, Join.LEFT_JOIN);
            sql.addJoin(serviceActionConfigJoin);
            uemCheck = uemCheck.and(new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_KEY"), "url", QueryConstants.EQUAL));
            sql.setCriteria(uemCheck);
            DataObject dObj = DataAccess.get(sql);
            if(!dObj.containsTable("ServiceActionConfig")) {
                return false;
            }
            Row row = dObj.getFirstRow("ServiceActionConfig");
            String url = (String) row.getString("PARAM_VALUE");
            if (!url.startsWith("https")) {
                return false;
            } else {
                return true;
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"Exception while fetching details for services for UEM integration"+e.getMessage());
            throw e;
        }
    }

    /**
     * Sets PARAM_VALUE on every report configuration row that has exactly paramName and whose
     * CATEGORY matches category under LIKE, so wildcards in category widen the match.
     */
    public void updateParamsInZohoReportConfiguration(String category, String paramName, String paramValue) throws DataAccessException {

        UpdateQuery query = new UpdateQueryImpl("ZohoReportsConfiguration");
        query.setUpdateColumn("PARAM_VALUE", paramValue);
        Criteria c = new Criteria(new Column("ZohoReportsConfiguration", "PARAM_NAME"), paramName, QueryConstants.EQUAL);
        c = c.and(new Criteria(new Column("ZohoReportsConfiguration", "CATEGORY"), category, QueryConstants.LIKE));
        query.setCriteria(c);
        DataAccess.update(query);

    }

    /**
     * Returns true without prompting when the UEM integration does not use https. Otherwise it
     * shows the trust-store notice through showMessage and returns the user's answer, where false
     * means the upgrade should stop. In console mode the text also asks for y or n.
     */
    public boolean toShowMessageForUEMIntegration() throws Exception {
        boolean canProceedUpgrade = true;
        if (handleMigrationForUEMCustomTruststore()) {
            String message = "The UEM product integration is already available. However, to complete the migration process, please set up the custom trust store configurations after migration. We have added the custom trust store for enhanced security. \n"
                    + "Go to Admin > Integrations > CalvoDex > UEM Products and do the following:\n"
                    + "Click Test Connection and Save. \n"
                    + "Select Trust security certificates.\n"
                    + "Click Test Connection and Save. ";
            if(!UpdateManager.isGUI()) {
                message += "\n\n\nEnter Yes(y) to proceed or No(n) to stop the upgrade.";
                canProceedUpgrade = showMessage(message, "showConfirmDialog", "Alert!");
            } else {
                canProceedUpgrade = showMessage(message, "showConfirmDialog", "Alert!");
            }
            if (!canProceedUpgrade) {
                logger.log(Level.INFO, "Note :: Exception in UEM integration showMessage during Migration");
                return false;
            }
        }
        return canProceedUpgrade;
    }

    /**
     * Returns a fixed notice about the changed request-project association APIs, followed by a
     * guide link on its own line; it reads no state.
     */
    public String getMigrationMsgForProjectAssociationAPIChanges(){
        String message = "The request-project association related api's and input_data formats are modified. Kindly go through the below admin guide for more details.";
        message += "\nhttps://help.servicedeskplus.com/requests/associate_projects_torequests.html$api-format-changes";
        return message ;
    }

    /**
     * Deletes DomainInfo rows named exactly - that have no linked directory information.
     * SDActiveDirectoryInfo is joined with a left join, so unlinked domains still appear with null
     * columns and the null criterion selects them. The log line is written only when at least one
     * row was deleted.
     */
    public void removeHyphenDomain() throws Exception{
        DeleteQuery domainQuery = new DeleteQueryImpl("DomainInfo");
        domainQuery.addJoin(new Join("DomainInfo", "SDActiveDirectoryInfo", new String[]{"DOMAINID"}, new String[]{"DOMAIN_ID"}, Join.LEFT_JOIN));
        Criteria hyphenCriteria = new Criteria(Column.getColumn("DomainInfo","DOMAINNAME"),"-",QueryConstants.EQUAL);
        Criteria adCriteria = new Criteria(Column.getColumn("SDActiveDirectoryInfo", ""),null,QueryConstants.EQUAL);
        domainQuery.setCriteria(hyphenCriteria.and(adCriteria));
        int rowsDeleted =  DataAccess.delete(domainQuery);
        if(rowsDeleted!=0)
        logger.log(Level.INFO,"Removed the unwanted domain from domaininfo table");
    }
    /**
     * Sets a column of UpgradeHistory to au.ServicePack on the rows selected by an is-null
     * criterion, through DataAccessUtil rather than DataAccess.
     */
    public void ppmTypeForOldUpgrades() throws Exception{
        Criteria cr = new Criteria(Column.getColumn("UpgradeHistory", ""), null, QueryConstants.EQUAL);
        UpdateQuery uq = new UpdateQueryImpl("UpgradeHistory");
        uq.setCriteria(cr);
        uq.setUpdateColumn("", "au.ServicePack");
        DataAccessUtil.getInstance().update(uq);
    }
    /**
     * On non-Windows systems, promotes UpdateManager.sh_new to UpdateManager.sh when the new
     * script exists. The old script is deleted first, because File.renameTo may not replace an
     * existing target. On Windows it only logs.
     */
    public void renameUMscripts() {
       logger.log(Level.INFO, "Inside renameUMscripts");
        String serverHome = System.getProperty("server.dir");
        String osName = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);
        if (osName.indexOf("windows") != -1) {
            }
        else {
         if( new File(serverHome +File.separator+"bin"+File.separator+"UpdateManager.sh_new").exists()){ //No I18N
            new File(serverHome +File.separator+"bin"+File.separator+"UpdateManager.sh").delete(); //No I18N
            String newScript = serverHome +File.separator+"bin"+File.separator+"UpdateManager.sh_new";   //No I18N
            String oldScript= serverHome +File.separator+"bin"+File.separator+"UpdateManager.sh"; //No I18N
            File newscript = new File(newScript);
            newscript.renameTo(new File(oldScript));

        }
    }
        logger.log(Level.INFO, "Exiting renameUMscripts Successfully");
}
    // Returns true if any domain name in DomainInfo does not match the domain name pattern
    private boolean handleMigrationForWindowsDomainScan() {
        // Pages through DomainInfo 100 rows at a time, starting at index 0, until a page comes
        // back without DomainInfo rows. It stops at the first non-empty name the compiled pattern
        // rejects, and ignores null or empty names. Any exception is logged and reported as false,
        // so a failing query does not trigger the notice.
        logger.log(Level.INFO, "Handling Migration for Windows Domain Scan Started");
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("DomainInfo"));
            sql.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINID"));
            sql.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINNAME"));
            int startIndex = 0;
            int noOfRows = 100;
            Range range = new Range(startIndex, noOfRows);
            sql.setRange(range);
            DataObject dObj = DataAccess.get(sql);
            String regex = "";
            Pattern p = Pattern.compile(regex);
            while (dObj.containsTable("DomainInfo")) {
                Iterator<Row> rows = dObj.getRows("DomainInfo");
                while (rows.hasNext()) {
                    Row domainInfoRow = rows.next();
                    String domainName = (String) domainInfoRow.get("DOMAINNAME");
                    if (domainName != null && !domainName.isEmpty()) {
                        Matcher m = p.matcher(domainName);
                        if (!m.matches()) {
                            return true;
                        }
                    }
                }
                // The rows are not changed here, so the window must move: 0, 100, 200 and so on.
                startIndex = startIndex + noOfRows;
                range = new Range(startIndex, noOfRows);
                sql.setRange(range);
                dObj = DataAccess.get(sql);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching details for domaininfo for Windows Domain Scan" + e.getMessage());
        }
        return false;
    }
    /**
     * Shows the domain-name format notice, worded for SCP when isSCP is set, only when some stored
     * domain name fails the format check, and returns whether it was shown. The notice is
     * informational: the return value carries no user decision, and in console mode the text asks
     * the user to enter ok.
     */
    public boolean toShowMessageForWindowsDomainScan() throws Exception {
        String message = "Post upgrade,the domain name format will be changed.Go to Discovery > Windows Domain Scan and edit the domain names according to the new format.\n" +
                "Domain names can contain only alphanumeric characters separated by hyphens or periods and they should not commence or conclude  with a period (.) " ;
        if(isSCP) {
            message = "Post upgrade,the domain name format will be changed.Go to Windows Domain and edit the domain names according to the new format.\n" +
                    "Domain names can contain only alphanumeric characters separated by hyphens or periods and they should not commence or conclude  with a period (.) " ;
        }
        if (handleMigrationForWindowsDomainScan()) {
            if (!UpdateManager.isGUI()) {
                message += "\n\n\nEnter ok to proceed";
                showMessage(message, "showMessageDialog", "Alert!");
            } else {
                showMessage(message, "showMessageDialog", "Alert!");
            }
            return true;
        } else
            return false;
    }
    /**
     * Sets param=value in zreports/uploadtool/conf/common_params.conf under user.dir, and does
     * nothing if that file is missing. A line equal to param=value, ignoring case, ends the method
     * without writing. Every line that contains param anywhere is replaced by param=value, and if
     * none was, param=value is appended. Example: lines a=1 and b=2 with (b,3) give a=1 and b=3;
     * with (c,3) they give a=1, b=2 and c=3.
     */
    public void addUpdateCommon_ParamsFile(String param,String value) throws Exception{
        String serverHome = System.getProperty("user.dir");
        String filedir = serverHome + File.separator + "zreports" + File.separator + "uploadtool" + File.separator + "conf" + File.separator + "common_params.conf";
        if (new File(filedir).exists()) {
            String updateLine = param+"="+value;
            String content= null;
            BufferedReader bfr = null;
            boolean isUpdate = false;
            try {
                String line=null;
                bfr=new BufferedReader(new FileReader(filedir));
                while((line=bfr.readLine())!=null){
                    if(line.equalsIgnoreCase(updateLine)){
                        return;
                    }
                    else if(line.contains(param)) {
                        line = updateLine;
                        isUpdate = true;
                    }
                    if(content == null) {
                        content = line + "\n";
                    }
                    else{
                        content += line + "\n";
                    }
                }
                if(!isUpdate) {
                    if(content == null) {
                        content = updateLine + "\n";
                    }
                    else{
                        content += updateLine + "\n";
                    }
                }
            }
            catch(Exception e)
            {
                // A read failure is only logged; the write below then uses whatever content was
                // collected.
                logger.log(Level.INFO,"Exception in reading the content from the common_params.conf"+e.getMessage());
            }
            finally
            {
                if(bfr != null){
                        bfr.close();}
            }
            FileWriter fw = null;
            try {
                // The whole file is rewritten from content, with \n line endings.
                fw = new FileWriter(filedir);
                fw.write(content);
            }
            catch(Exception e)
            {
                throw new Exception("Exception in writing the common_params.conf"+e.getMessage());
            }
            finally
            {
                if(fw != null) {
                    fw.close();
                }
            }

        }
    }
    /**
     * Lower-cases COLUMNNAME in the database for every AdminAuditHistoryDiff row whose parent
     * AdminAuditHistory row matches the ENTITY criterion. A LOWER function column is the new
     * value, so no rows are loaded into memory. The join and column types are passed as raw
     * constants.
     */
    public void handleTFAHistory() throws DataAccessException {
        UpdateQuery uQuery = new UpdateQueryImpl("AdminAuditHistoryDiff");
        Column columnObj = Column.createFunction("lower", new Object[]{new Column("AdminAuditHistoryDiff", "COLUMNNAME")});
        columnObj.setType(1);
        uQuery.setUpdateColumn("COLUMNNAME", (Object)columnObj);
        Join join = new Join("AdminAuditHistoryDiff","AdminAuditHistory", new String[]{"HISTORYID"},new String[]{"HISTORYID"},2);
        uQuery.addJoin(join);
        Criteria criteria =	new Criteria(Column.getColumn("AdminAuditHistory","ENTITY"),"",0);
        uQuery.setCriteria(criteria);
        DataAccess.update(uQuery);
        logger.log(Level.INFO,"Updated ADMINAUDITHISTORY for TFA Portal Specific");
    }
    /**
     * Checks for enabled EWS mail servers whose URL matches the office365 pattern. Returns true,
     * after a blocking alert, when any active portal or the directory still uses one, which
     * signals the caller to halt. Rows of retired or license-expired portals do not block: they
     * are listed in an info alert, deleted, and false is returned. For asset-explorer
     * installations only the outgoing table is checked and no portal names are collected.
     */
    public static boolean isO365UsingEWSConfigured(boolean isAssetExplorer){
        logger.log(Level.INFO, "Inside isO365UsingEWSConfigured - isAssetexplorer ? {0}", isAssetExplorer);
        Map<Long, String> portalDetails = new HashMap<>();
        List<Long> incorrectPortals = new ArrayList<>(), excludedPortals = new ArrayList<>(), licenseExpiredPortals = new ArrayList<>(), retiredPortals = new ArrayList<>();
        Map<Long, List<Row>> toBeDeletedRows = new HashMap<>();
        Map<String, String> tables = new HashMap<>();
        // IncomingEWSServer is checked only when this is not asset explorer; both tables are read
        // through their SERVERURL column.
        if (!isAssetExplorer) {
            tables.put("IncomingEWSServer", "SERVERURL");
        }
        tables.put("OutgoingEWSServer", "SERVERURL");

        HashMap<Long, String> helpdeskDetails = (HashMap<Long, String>) com.calvodex.mdh.MDHSettings.getInstance().getAllHelpdeskNames();

        if (!isAssetExplorer) {
            for (Long helpdeskId : helpdeskDetails.keySet()) {
                // License expiry is tested first, so a portal that is both expired and retired
                // lands only in licenseExpiredPortals.
                if(MDHSettings.getInstance().isLicenseExpiredHelpdesk(helpdeskId)) {
                    licenseExpiredPortals.add(helpdeskId);
                } else  if(MDHSettings.getInstance().isRetiredHelpdesk(helpdeskId))  retiredPortals.add(helpdeskId);
                portalDetails.put(helpdeskId, helpdeskDetails.get(helpdeskId));
            }
            // -1 stands for rows without a HELPDESKID, which isOffice365Enabled reports as -1;
            // messages name it ESM Directory.
            portalDetails.put(-1L, "ESM Directory");
            logger.log(Level.INFO, "Retired portals::{0} and other portals::{1}", new Object[]{retiredPortals, portalDetails});
        }

        // excludedPortals grows after each table, so a portal already reported by one table is
        // filtered out of the next table's query and is not reported twice. The table order
        // follows HashMap iteration.
        for (String tableName : tables.keySet()) {
            List<Long> O365EnabledPortals = isOffice365Enabled(tableName, tables.get(tableName), excludedPortals, toBeDeletedRows, licenseExpiredPortals, retiredPortals, isAssetExplorer);
            if (!O365EnabledPortals.isEmpty()) {
                incorrectPortals.addAll(O365EnabledPortals);
                excludedPortals.addAll(O365EnabledPortals);
            }
        }

        StringBuilder message;
        if (!incorrectPortals.isEmpty()) {
            logger.log(Level.INFO, "Going to show MoveToGraph dialog for portals ::{0} and stop the migration", incorrectPortals);
            message = new StringBuilder();
            String portalMessage = "";
            if(!isAssetExplorer) {
                // remove(-1L) boxes the value to Long and calls remove(Object), so it removes the
                // value rather than an index. Example: [-1, 5], with portal 5 named HR, gives the
                // text in the ESM Directory and HR portal(s).
                if (incorrectPortals.size() > 1 && incorrectPortals.contains(-1L)) {
                    incorrectPortals.remove(-1L);
                    portalMessage=" in the ESM Directory and " + getPortalWithNames(portalDetails, incorrectPortals) + " portal(s)";
                } else if (incorrectPortals.contains(-1L)) {
                    portalMessage = " in the ESM Directory";
                } else {
                    portalMessage = " in the " + getPortalWithNames(portalDetails, incorrectPortals) + " portal(s)";
                }
            }
                message = new StringBuilder("Migration is stalled because the Exchange Online mailboxes are configured using the EWS" + portalMessage + ". EWS is no more supported for Exchange Online mailboxes.\n\nTo restart migration, configure the mailboxes using another connection protocol (recommended: Microsoft Graph).");
                showAlert("Migration Halted", message.toString(), true);
            // Returns true without deleting anything, so the blocking portals keep their rows for
            // the user to reconfigure.
            return true;
        } else if (licenseExpiredPortals.isEmpty() && retiredPortals.isEmpty()){
            logger.log(Level.INFO, "Office365 mailboxes not configured using EWS in the application");
        } else {
            message = new StringBuilder();
            StringBuilder sb = new StringBuilder();
            if (!retiredPortals.isEmpty()) {
                sb.append("retired portals (").append(getPortalWithNames(portalDetails, retiredPortals)).append(")");
            }
            if (!licenseExpiredPortals.isEmpty()) {
                sb.append(retiredPortals.isEmpty() ? "" : " and ").append("license-expired portals (").append(getPortalWithNames(portalDetails, licenseExpiredPortals)).append(")");
            }
            message = new StringBuilder("The Exchange Online mailboxes of " + sb + " are configured using the EWS. EWS is no more supported for Exchange Online mailboxes. During migration, the mail settings of these portals will be deleted.\n\nPost migration, if you renew the licenses, configure the mailboxes using another connection protocol (recommended: Microsoft Graph).");
            showAlert("Info", message.toString(), true);
            // Deletion starts after the info alert is shown. Each row is deleted on its own, and a
            // failure only skips that row.
            for (Long helpdeskId : toBeDeletedRows.keySet()) {
                List<Row> rows = toBeDeletedRows.get(helpdeskId);
                logger.log(Level.INFO, "Going to delete for portal ::{0} - {1} and rows::{2}", new Object[]{helpdeskId, portalDetails.get(helpdeskId), rows});
                for (Row mailRow : rows) {
                    try {
                        DataAccess.delete(mailRow);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        logger.log(Level.INFO, "Failed to delete row ::{0}", mailRow);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Joins portal names as A,B and C. Each name is prefixed with a comma, or with and for the
     * last, and the first character is then cut. Example: ids for A, B and C build ,A,B and C,
     * which returns A,B and C; two ids give A and B; one id returns its name alone; an empty list
     * returns an empty string. An unknown id contributes the text null.
     */
    private static String getPortalWithNames(Map<Long, String> portalDetails, List<Long> portals) {
            String portalNames = "";
            try {
                if (!portals.isEmpty()) {
                    if (portals.size() == 1) {
                        portalNames = portalDetails.get(portals.get(0));
                    } else {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0, size = portals.size(); i < size; i++) {
                            sb.append(i == size - 1 ? " and " : ",");
                            sb.append(portalDetails.get(portals.get(i)));
                        }
                        portalNames = sb.substring(1);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return portalNames;
        }

    /**
     * In GUI mode the text becomes one HTML block with its newlines removed and is shown in a
     * dialog that can carry a clickable link. Otherwise the link URL is appended to the text and
     * shown through showMessage, whose exceptions are only printed.
     */
    private static void showAlert(String title, String message, boolean showLink) {
        if(String.valueOf(UpdateManager.isGUI()).equalsIgnoreCase("true")){
            if(showLink){
                message +=  " Check the below announcement for more details";
            }
            // replaceAll removes newlines outright instead of turning them into breaks, so
            // paragraphs run together in the dialog.
            message = "<html>" + message.replaceAll("\n", "") +"</html>";
            showAlertInDialog(title, message, showLink);
        }
        else {
            try {
                if (showLink) {
                    message += " Check the announcement for more details - \"" + getProductSpecificEWSAnnouncementLink() + "\"";
                }
                showMessage(message, "showMessageDialog", title);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Queries the enabled rows of tableName whose columnName matches the office365 pattern,
     * leaving out portals in excludedPortals but keeping rows without a HELPDESKID. For a normal
     * installation, each hit from a retired or license-expired portal is stored in toBeDeletedRows
     * under that portal. Every other hit adds its portal id, or -1 for a null id, to the result,
     * so an id can appear more than once. Exceptions are printed, and whatever was collected is
     * returned.
     */
    private static List<Long> isOffice365Enabled(String tableName, String columnName, List<Long> excludedPortals, Map<Long, List<Row>> toBeDeletedRows, List<Long> licenseExpiredPortals, List<Long> retiredPortals, boolean isAssetExplorer) {
        List<Long> portals = new ArrayList<>();
        try {
            SelectQuery mailQuery = new SelectQueryImpl(Table.getTable(tableName));
            mailQuery.addSelectColumn(Column.getColumn(tableName, ""));
            mailQuery.addSelectColumn(Column.getColumn(tableName, "SERVERURL"));
            mailQuery.addSelectColumn(Column.getColumn(tableName, "HELPDESKID"));
            Criteria enabledCriteria = new Criteria(Column.getColumn(tableName, "ISENABLED"), true, QueryConstants.EQUAL);
            if(!isAssetExplorer){
                if(!excludedPortals.isEmpty()) {
                    Criteria helpdeskCriteria  = new Criteria(Column.getColumn(tableName, "HELPDESKID"), null, QueryConstants.EQUAL);
                    // The null test is ORed in because, in SQL, NOT IN never matches a null
                    // HELPDESKID.
                    helpdeskCriteria = helpdeskCriteria.or(new Criteria(Column.getColumn(tableName, "HELPDESKID"), excludedPortals.toArray(), QueryConstants.NOT_IN));
                    enabledCriteria = enabledCriteria.and(helpdeskCriteria);
                }
            }
            enabledCriteria = enabledCriteria.and(new Criteria(Column.getColumn(tableName, columnName), "*office365*", QueryConstants.LIKE, false));
            mailQuery.setCriteria(enabledCriteria);
            DataObject dataObject = DataAccess.get(mailQuery);
            logger.log(Level.INFO, "O365 dataobject for {0} ::{1}", new Object[]{tableName, dataObject});
            if (!dataObject.isEmpty()) {
                if (!isAssetExplorer) {
                    Iterator rowIterator = dataObject.getRows(tableName);
                    while (rowIterator.hasNext()) {
                        Row mailRow = (Row) rowIterator.next();
                        Long helpdeskId = mailRow.getLong("HELPDESKID");
                        if (helpdeskId != null && (licenseExpiredPortals.contains(helpdeskId) || retiredPortals.contains(helpdeskId))) {
                            List<Row> portalRows = toBeDeletedRows.get(helpdeskId);
                            if (portalRows == null) {
                                portalRows = new ArrayList<>();
                                portalRows.add(mailRow);
                                toBeDeletedRows.put(helpdeskId, portalRows);
                            } else {
                                portalRows.add(mailRow);
                            }
                        } else {
                            portals.add(helpdeskId == null ? -1L : helpdeskId);
                        }
                    }
                } else {
                    // For asset explorer only the first row's HELPDESKID is added, and it can be
                    // null; the caller only checks that the list is non-empty.
                    portals.add((Long) dataObject.getFirstValue(tableName, "HELPDESKID"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        logger.log(Level.INFO, "O365 configured using EWS portals ::{0} for {1}", new Object[]{portals, tableName});
        return portals;
    }
    /**
     * Picks the announcement URL by license: the MSP one first, then the SCP one, else the
     * default. The license is read again on every call.
     */
    private static String getProductSpecificEWSAnnouncementLink() {
        String link = "https://pitstop.calvodex.com/portal/en/community/topic/end-of-life-announcement-for-exchange-web-services-ews-for-exchange-online";
        if(ServiceDeskUtil.isMSPLicense()) {
            link = "https://pitstop.calvodex.com/portal/en/community/topic/end-of-life-announcement-for-microsoft-exchange-web-services-ews-for-exchange-online";
        } else if(ServiceDeskUtil.isSCPLicense()) {
            link = "https://pitstop.calvodex.com/portal/en/community/topic/end-of-life-announcement-for-microsoft-exchange-web-services-ews-for-exchange-online-10-4-2024";
        }
        return link;
    }
    /**
     * Builds a panel with the message label and, when showLink is set, a second label that shows
     * the announcement URL as a link. The link label switches to a hand cursor on hover and opens
     * the URL in the default browser on click. The dialog is modal and parented to the window
     * returned by UpdateManagerUtil.getParent.
     */
    private static void showAlertInDialog(String title, String message, boolean showLink){
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        panel.setBounds(6, 6, 1036, 265);
        JLabel lblNewLabel = new JLabel(message);
        lblNewLabel.setVerticalAlignment(SwingConstants.TOP);
        lblNewLabel.setHorizontalAlignment(SwingConstants.LEFT);
        // The fixed preferred size makes the HTML text wrap at 800 pixels; text taller than 100
        // pixels does not enlarge the label.
        lblNewLabel.setPreferredSize(new Dimension(800,100));
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.LINE_START;
        panel.add(lblNewLabel, c);
        if(showLink){
            JLabel lblNewLabel_1 = new JLabel("<html><br><a href=''>" + getProductSpecificEWSAnnouncementLink() + "</a></html>");
            lblNewLabel_1.setHorizontalAlignment(SwingConstants.LEFT);
            lblNewLabel_1.setVerticalAlignment(SwingConstants.TOP);
            lblNewLabel_1.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    lblNewLabel_1.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }
                @Override
                public void mouseExited(MouseEvent e) {
                    lblNewLabel_1.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    try {
                        // Failures from building the URI or from the platform browser call are
                        // printed and otherwise ignored.
                        Desktop.getDesktop().browse(new URI(getProductSpecificEWSAnnouncementLink()));
                    } catch (IOException | URISyntaxException ex) {
                        ex.printStackTrace();
                    }
                }
            });
            GridBagConstraints c1 = new GridBagConstraints();
            c1.gridx = 0;
            c1.gridy = 1;
            c1.anchor = GridBagConstraints.LINE_START;
            c1.insets = new Insets(6, 0, 5, 0);
            panel.add(lblNewLabel_1, c1);
        }
        JOptionPane.showMessageDialog(com.adventnet.tools.update.UpdateManagerUtil.getParent(), panel, title, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Rewrites conf/wrapper.conf from a copy named wrapper1.conf, trimming every line. When
     * prodName passes the equality test below, it inserts a wrapper.java.classpath.29 entry after
     * the line containing wrapper.java.classpath.28, and a classpath.31 entry after the one
     * containing classpath.30. The copy is deleted in finally, even after a failure.
     */
    public void updateWrapperAddJar(String prodName) throws IOException {
            String file, file1;
            String line, tempLine;
            String serverDir = System.getProperty("server.dir");
            String sep = File.separator;
            file = serverDir + sep + "conf" + sep + "wrapper.conf";
            file1 = serverDir + sep + "conf" + sep + "wrapper1.conf";
            copyFile(new File(file), new File(file1));

            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(Paths.get(file1))))) {
                    while ((line = reader.readLine()) != null) {
                        // Trimming strips leading and trailing whitespace from every line written
                        // back, not only from the matched ones.
                        line = line.trim();
                        writer.write(line, 0, line.length());
                        writer.newLine();
                        // contains is a substring test, so a line for wrapper.java.classpath.280
                        // would also trigger the insert; the new entry goes directly after the
                        // matched line.
                        if (prodName.equals("") && line.contains("wrapper.java.classpath.28")) {
                            tempLine = "wrapper.java.classpath.29=../lib/SPSFileHandler.jar";
                            writer.write(tempLine, 0, tempLine.length());
                            writer.newLine();
                        }
                        if (prodName.equals("") && line.contains("wrapper.java.classpath.30")) {
                            tempLine = "wrapper.java.classpath.31=../lib/SPSFileHandler.jar";
                            writer.write(tempLine, 0, tempLine.length());
                            writer.newLine();
                        }
                    }
                    writer.flush();
                }
            } catch (Exception e) {
                logger.log(Level.INFO,"Error while updating SPSHandler JAR entry in wrapper.conf.");
                e.printStackTrace();
                throw e;
            } finally {
                new File(file1).delete();
            }

    }

    /**
     * For each portal whose BaseDelimiter differs from ##, rewrites the Request module
     * notification subjects so that tokens wrapped in ## use the portal's BaseDelimiter instead.
     * Each portal runs in its own thread-local context and its own try block, so a failure is
     * logged and the loop moves on. The caller's helpdesk is restored in finally.
     */
    public static void updateModuleDelimiter() {
        logger.info("Going to check delimiters of NotificationContent in Request Module");
        String defaultDelimiter = "##";
        Long currentHelpDeskPortal = MDHThreadLocal.getHelpdesk();
        try {
            HashMap<Long, String> helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
            for (Long helpdeskId : helpdeskDetails.keySet()) {
                try {
                    MDHThreadLocal.setHelpdeskId(helpdeskId);
                    DataObject delimiterDO = DataAccessUtil.getInstance().get("ModuleDelimiter", (Criteria) null);
                    Iterator<Row> delimiterDORows = delimiterDO.getRows("ModuleDelimiter");
                    HashMap<String, String> delimiterMap = new HashMap<>();
                    while (delimiterDORows.hasNext()) {
                        Row delimiterRow = delimiterDORows.next();
                        String mod = (String) delimiterRow.get("MODULE");
                        String delimiter = (String) delimiterRow.get("DELIMITER");
                        delimiterMap.put(mod, delimiter);
                    }
                    // A portal without a BaseDelimiter row yields null here and fails at equals;
                    // the per-portal catch logs it.
                    String currentDelimiter = (String) delimiterMap.get("BaseDelimiter");
                    if (!currentDelimiter.equals(defaultDelimiter)) {
                        logger.info("Going to update Default delimiter ( " + defaultDelimiter + " ) is different as current delimiter : " + currentDelimiter);
                        String module = "Request";
                        String modDelimiter = (String) delimiterMap.get(module);
                        String entityId = "";
                        // The old and new tokens are built from the delimiter, the Request
                        // delimiter, a hyphen and entityId. For example, with BaseDelimiter $$ and
                        // Request delimiter R, the subject text ##R-<entityId>## becomes
                        // $$R-<entityId>$$.
                        String oldDelimiter = defaultDelimiter + modDelimiter + "-" + entityId + defaultDelimiter;
                        String modifiedDelimiter = currentDelimiter + modDelimiter + "-" + entityId + currentDelimiter;
                        UpdateQuery updateQuery = new UpdateQueryImpl("NotificationContent");
                        // REPLACE runs inside the database on every Request row in one
                        // UpdateQuery, so subjects without the old token stay as they are. The
                        // column type is passed as a raw constant.
                        Column modTitle = Column.createFunction("REPLACE", new Object[]{Column.getColumn("NotificationContent", "SUBJECT"), oldDelimiter, modifiedDelimiter});
                        Criteria notificationCrit = new Criteria(Column.getColumn("NotificationContent", "MODULE"), module, QueryConstants.EQUAL);
                        modTitle.setType(2000);
                        updateQuery.setCriteria(notificationCrit);
                        updateQuery.setUpdateColumn("SUBJECT", modTitle);
                        logger.log(Level.INFO, "modified title value::{0}", modTitle);
                        DataAccess.update(updateQuery);
                    } else {
                        logger.info("Default delimiter ( " + defaultDelimiter + " ) is same as current delimiter : " + currentDelimiter);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while updating Request Module Delimiter for the portal : " + helpdeskId);
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in Updating Request Module Delimiter", e);
        } finally {
            MDHThreadLocal.setHelpdeskId(currentHelpDeskPortal);
        }
    }

    /**
     * Drops the CustomReportTypes key from the delete actions reported by the XML diff's
     * DataObject, logging the diff before and after. The diff DataObject must be a
     * WritableDataObject, or the cast throws.
     */
    public void skipSummaryReportDeletion(XmlChangeNotifyObject doXmlObject){
        logger.log(Level.INFO,"skipSummaryReportDeletion method invoked");
        logger.log(Level.INFO,"xmldiffDO1="+doXmlObject.getXMLDiffDO());
        WritableDataObject dObj=(WritableDataObject)doXmlObject.getXMLDiffDO();
        Map deleteRows = dObj.getActionsFor("delete");
        if(deleteRows != null){
            deleteRows.remove("CustomReportTypes");
        }
        logger.log(Level.INFO,"xmldiffDO2----->"+doXmlObject.getXMLDiffDO());
    }


    /**
     * Repairs parent-child links for renewed contracts whose old contract was a child contract.
     * The old contracts in each renewal group are attached to the parent found for the group, and
     * the parent's own renewal group is searched for the member created before the child. The
     * child's status and vendor are then aligned with the parent side. Any exception is printed
     * and rethrown wrapped in a RuntimeException.
     */
    public void renewedChildContract() throws Exception{
        try{
            ArrayList<Long> oldContractIDs = new ArrayList<>();
            SelectQuery sq = new SelectQueryImpl(new Table("RenewedContract"));
            // The left join on OLDCONTRACTID = CHILDCONTRACTID, together with the not-null test,
            // keeps only renewals whose old contract already appears as a child in SubContract.
            sq.addJoin(new Join("RenewedContract", "SubContract", new String[]{"OLDCONTRACTID"}, new String[]{"CHILDCONTRACTID"}, Join.LEFT_JOIN));
            sq.addSelectColumn(Column.getColumn("RenewedContract", "*"));
            sq.addSelectColumn(Column.getColumn("SubContract", "*"));
            // Only renewals with RENEWEDDATE greater than the fixed constant are considered.
            sq.setCriteria(new Criteria(Column.getColumn("RenewedContract", "RENEWEDDATE"),1696789800000L, QueryConstants.GREATER_THAN).and(new Criteria(Column.getColumn("SubContract", "CHILDCONTRACTID"), null, QueryConstants.NOT_EQUAL)));
            DataObject dO = DataAccess.get(sq);
            if (dO.containsTable("RenewedContract")) {
                Iterator it = dO.getRows("RenewedContract");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    Long contractID = row.getLong("NEWCONTRACTID");
                    // oldContractIDs holds the old contracts already attached in this run, and
                    // this test compares that list with the renewal row's new contract id.
                    if(!oldContractIDs.contains(contractID)) {
                        Criteria renewedContractcri1 = new Criteria(Column.getColumn("RenewedContract", "NEWCONTRACTID"), contractID, QueryConstants.EQUAL);
                        DataObject renewedDO = DataAccess.get("RenewedContract", renewedContractcri1);
                        // Sorting by OLDCONTRACTID ascending fixes the order in which one renewal
                        // group's old contracts are processed. The order matters because
                        // parentContractID carries over between them.
                        renewedDO.sortRows("RenewedContract", new SortColumn[]{
                                new SortColumn(Column.getColumn("RenewedContract", "OLDCONTRACTID"), true)});
                        Iterator newRenewedId = renewedDO.getRows("RenewedContract");
                        Long oldContractID;
                        Long parentRenewedDate;
                        Long childRenwedDate;
                        // Declared outside the inner loop, so a parent found for one old contract
                        // in the group stays set for the following ones that are not children
                        // themselves.
                        Long parentContractID = null;
                        Long parentNewContractID;
                        Row subContractRow;
                        while (newRenewedId.hasNext()) {
                            Boolean isParentContractExpired = false;
                            Long parentVendorID = null;
                            Row newRenewedRow = (Row) newRenewedId.next();
                            oldContractID = newRenewedRow.getLong("OLDCONTRACTID");
                            Criteria childCreated = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), oldContractID, QueryConstants.EQUAL);
                            DataObject childCreatedDO = DataAccess.get("MaintenanceContract", childCreated);
                            // getFirstRow is used on these lookups without a presence check, so a
                            // missing MaintenanceContract row or Expired status row ends the step
                            // with the wrapped exception.
                            childRenwedDate = childCreatedDO.getFirstRow("MaintenanceContract").getLong("CREATEDDATE");
                            Long childvendorID = childCreatedDO.getFirstRow("MaintenanceContract").getLong("MAINTENANCEVENDOR");
                            Criteria subContractCheck = new Criteria(Column.getColumn("SubContract", "CHILDCONTRACTID"), oldContractID, QueryConstants.EQUAL);
                            DataObject subContractDO = DataAccess.get("SubContract", subContractCheck);
                            Criteria statusCri = new Criteria(Column.getColumn("ContractStatus", "STATUSNAME"), "Expired", QueryConstants.EQUAL);
                            DataObject statusDO = DataAccess.get("ContractStatus", statusCri);
                            Long statusID = statusDO.getRow("ContractStatus").getLong("STATUSID");
                            Boolean isAlreadyChild = false;
                            ArrayList<Long> renewedContractList = new ArrayList<>();
                            // An old contract that is already a child keeps its link:
                            // isAlreadyChild stops both the parent search and the insert for it.
                            // Its parent becomes the one used for later siblings.
                            if (subContractDO.containsTable("SubContract")) {
                                subContractRow = subContractDO.getFirstRow("SubContract");
                                parentContractID = subContractRow.getLong("PARENTCONTRACTID");
                                isAlreadyChild = true;
                            }
                            // Reached only for old contracts that are not children, using the
                            // parent carried over from an earlier sibling.
                            if (parentContractID != null && !isAlreadyChild) {
                                Criteria parentRenewCriteria = new Criteria(Column.getColumn("RenewedContract", "OLDCONTRACTID"), parentContractID, QueryConstants.EQUAL);
                                DataObject parentRenewDO = DataAccess.get("RenewedContract", parentRenewCriteria);

                                // If the parent was itself renewed, every old contract of the
                                // parent's renewal group is scanned in ascending id order. The
                                // last one created before the child becomes the parent, the vendor
                                // comes from the last one scanned, and the expiry flag is set if
                                // any of them is expired. Their ids are collected so that a child
                                // belonging to that same group is not attached.
                                if (parentRenewDO.containsTable("RenewedContract")) {
                                    Row parentNewContractRow = parentRenewDO.getFirstRow("RenewedContract");
                                    parentNewContractID = parentNewContractRow.getLong("NEWCONTRACTID");
                                    Criteria cri1 = new Criteria(Column.getColumn("RenewedContract", "NEWCONTRACTID"), parentNewContractID, QueryConstants.EQUAL);
                                    DataObject parentNewContractDO = DataAccess.get("RenewedContract", cri1);
                                    parentNewContractDO.sortRows("RenewedContract", new SortColumn[]{
                                            new SortColumn(Column.getColumn("RenewedContract", "OLDCONTRACTID"), true)});
                                    Iterator it1 = parentNewContractDO.getRows("RenewedContract");
                                    Long renewedParentID;
                                    while (it1.hasNext()) {
                                        Row parentRenewedRow = (Row) it1.next();
                                        renewedParentID = parentRenewedRow.getLong("OLDCONTRACTID");
                                        renewedContractList.add(renewedParentID);
                                        Criteria parentCreated = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), renewedParentID, QueryConstants.EQUAL);
                                        DataObject parentCreatedDO = DataAccess.get("MaintenanceContract", parentCreated);
                                        parentRenewedDate = parentCreatedDO.getFirstRow("MaintenanceContract").getLong("CREATEDDATE");
                                        parentVendorID = parentCreatedDO.getFirstRow("MaintenanceContract").getLong("MAINTENANCEVENDOR");
                                        // Example: parent group ids 10 and 12 were created before
                                        // the child and 14 after it. parentContractID ends as 12,
                                        // while parentVendorID comes from 14.
                                        if (parentRenewedDate < childRenwedDate) {
                                            parentContractID = parentRenewedRow.getLong("OLDCONTRACTID");
                                        }
                                        if (parentCreatedDO.getFirstRow("MaintenanceContract").getLong("STATUSID").equals(statusID)) {
                                            isParentContractExpired = true;
                                        }
                                    }
                                } else {
                                    // For a parent that was not renewed, its vendor is used only
                                    // when it was created before the child; the expiry flag is
                                    // taken either way.
                                    Criteria parentCreated = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), parentContractID, QueryConstants.EQUAL);
                                    DataObject parentCreatedDO = DataAccess.get("MaintenanceContract", parentCreated);
                                    parentRenewedDate = parentCreatedDO.getFirstRow("MaintenanceContract").getLong("CREATEDDATE");
                                    if ((parentRenewedDate < childRenwedDate)) {
                                        parentVendorID = parentCreatedDO.getFirstRow("MaintenanceContract").getLong("MAINTENANCEVENDOR");
                                    }
                                    if (parentCreatedDO.getFirstRow("MaintenanceContract").getLong("STATUSID").equals(statusID)) {
                                        isParentContractExpired = true;
                                    }
                                }
                            }
                            // Inserts the SubContract link, then deletes any links in which the
                            // newly attached contract is the parent.
                            if(parentContractID != null && !isAlreadyChild && !renewedContractList.contains(oldContractID)){
                                logger.log(Level.INFO,"Updating the contract "+oldContractID+ " as child to parent contract " + parentContractID);
                                DataObject newSubContractEntry = DataAccess.constructDataObject();
                                Row newRow = new Row("SubContract");
                                newRow.set("PARENTCONTRACTID",parentContractID);
                                newRow.set("CHILDCONTRACTID",oldContractID);
                                newSubContractEntry.addRow(newRow);
                                DataAccess.add(newSubContractEntry);
                                oldContractIDs.add(oldContractID);

                                // removing the child contracts if this old contract becomes as child for another contract
                                Criteria childasParent = new Criteria(Column.getColumn("SubContract", "PARENTCONTRACTID"), oldContractID, QueryConstants.EQUAL);
                                DataObject childasParentDO = DataAccess.get("SubContract", childasParent);
                                if (childasParentDO.containsTable("SubContract")) {
                                    Iterator it1 = childasParentDO.getRows("SubContract");
                                    String removedChildIds = "";
                                    while (it1.hasNext()) {
                                        Row removingContract = (Row) it1.next();
                                        removedChildIds += removingContract.getLong("CHILDCONTRACTID") + " ";
                                    }
                                    logger.log(Level.INFO,"Removing the child contract association for contract Id "+ oldContractID + " as it becomes child contract for contract Id " + parentContractID);
                                    logger.log(Level.INFO,"Removed child contracts id's : " + removedChildIds + "for contract id " + oldContractID);
                                    DataAccess.delete(childasParent);
                                }

                                // One UpdateQuery sets STATUSID to the Expired status when the
                                // parent side is expired, and MAINTENANCEVENDOR to the parent's
                                // vendor when the two differ. It runs only if at least one of
                                // these applies.
                                if(isParentContractExpired || (parentVendorID != null && !parentVendorID.equals(childvendorID))){
                                    UpdateQuery up = new UpdateQueryImpl("MaintenanceContract");
                                    up.setCriteria(new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), oldContractID, QueryConstants.EQUAL));
                                    if(isParentContractExpired) {
                                        up.setUpdateColumn("STATUSID", statusID);
                                    }
                                    if(parentVendorID != null && !parentVendorID.equals(childvendorID)) {
                                        logger.log(Level.INFO, "Updateing vendorId : " + parentVendorID + "for contract id " + oldContractID);
                                        up.setUpdateColumn("MAINTENANCEVENDOR", parentVendorID);
                                    }
                                    DataAccess.update(up);
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
