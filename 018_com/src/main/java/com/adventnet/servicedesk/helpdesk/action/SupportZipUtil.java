/*
 * Builds a support bundle of server logs, configuration files and freshly generated diagnostic
 * reports, compresses it, and can mail it with attachments the user uploaded. createSupportZip
 * first has createSupportFileContents regenerate reports in the log directory, then empties the
 * user's support folder, zips a fixed list of paths and gzips that zip into a .zip.gz. sendMail
 * builds an instance whose constructor fixes a timestamped base name, checks uploaded attachment
 * names with isInsideDirectory, optionally builds the bundle, and hands all paths to the
 * notification factory. fillSupportBean separately gathers user, database, build and license
 * details into a request attribute.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.ThreadDumpAction;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.servicedesk.action.AESessionUtil;
import com.calvodex.servicedesk.form.SupportRequestBean;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.tools.ScheduleStatistics;
import com.calvodex.servicedesk.tools.TableDataCount;
import com.calvodex.servicedesk.zreports.utils.ZRDataUploadUtil;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServlet;

public class SupportZipUtil extends HttpServlet {

    private String userName = "";
    /**
     * Set by the one-argument constructor to the timestamped base name (no extension); sendMail
     * reads it to name the bundle and its attachment path.
     */
    public String fileName = "";
    public String fileLink = "";
    public boolean stillZipping = true;

    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(SupportZipUtil.class.getName());

    /**
     * The name is computed once, here, so it reflects construction time to the second and stays
     * fixed for the object's life.
     */
    public SupportZipUtil(String userName) {
        this.userName = userName;
        this.fileName = getFileName();
    }

    public SupportZipUtil() {
    }

    /**
     * Static and synchronized, so only one bundle is built at a time across all users; the
     * generated reports live at fixed shared paths in the log directory. fileName is a base name
     * without extension.
     */
    public static synchronized void createSupportZip(String messageToSupport, String fileName, String userName) throws Exception {
        // Canonical parent of the working directory, ending in a separator, so the concatenations
        // below add no separator of their own after it.
        String SERVER_HOME = new File(".." + File.separator).getCanonicalPath() + File.separator;
        // Must run before zipping, because several listed files (systemInfo.xml,
        // upgradeDetails.html and others) are written there; its failures are swallowed, so
        // zipping proceeds with whatever files exist.
        createSupportFileContents(SERVER_HOME);
        try {
            // Same folder as the SERVER_HOME-based path below, reached relative to the working
            // directory.
            File supportDir = new File(".." + File.separator + "server" + File.separator + "default" + File.separator + "log" + File.separator + "support" + File.separator + userName);
            // Clearing first means each user's folder holds only the bundle being built now.
            deleteDirectoryIfExists(supportDir);
            supportDir.mkdirs();
            // For base "name", outFilename becomes "name.zip.gz" while fileName is reassigned to
            // the absolute path of the intermediate "name.zip".
            String outFilename = fileName + ".zip.gz";
            fileName = SERVER_HOME + "server" + File.separator + "default" + File.separator + "log" + File.separator + "support" + File.separator + userName + File.separator + (fileName + ".zip");
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(fileName));
            String directory = SERVER_HOME + "server" + File.separator + "default" + File.separator + "log";
            // Each of the 27 slots has a fixed index; adding a file means growing this array and
            // the File array built from it below.
            String[] filesToZip = new String[27];
            filesToZip[0] = directory + File.separator + "serverout0.txt";
            filesToZip[1] = directory + File.separator + "serverout1.txt";
            filesToZip[2] = directory + File.separator + "threaddump0.txt";
            filesToZip[3] = directory + File.separator + "threaddump1.txt";
            filesToZip[4] = directory + File.separator + "boot.log";
            filesToZip[5] = directory + File.separator + "systemInfo.xml";
            filesToZip[6] = directory + File.separator + "upgradeDetails.html";
            filesToZip[7] = directory + File.separator + "block.txt";
            filesToZip[8] = directory + File.separator + "ScheduleList.html";
            filesToZip[9] = directory + File.separator + "sp_who2.html";
            filesToZip[10] = directory + File.separator + "TableDataCount.html";
            filesToZip[11] = directory + File.separator + "distributedscanlog0.txt";
            filesToZip[12] = directory + File.separator + "distributedscanlog1.txt";
            directory = SERVER_HOME + "server" + File.separator + "default" + File.separator + "conf";
            filesToZip[13] = directory + File.separator + "buildInfo.xml";
            filesToZip[14] = directory + File.separator + "wrapper.conf";
            filesToZip[15] = directory + File.separator + "sdpArchitecture.xml";
            directory = SERVER_HOME + "bin" + File.separator;
            filesToZip[16] = directory + File.separator + "wrapper.log";
            // An os.name containing "Windows" selects the .bat scripts, anything else the .sh
            // scripts; slots 17 to 20 are filled either way.
            String os_name = System.getProperty("os.name");
            if (os_name.indexOf("Windows") != -1) {
                filesToZip[17] = directory + File.separator + "startdb.bat";
                filesToZip[18] = directory + File.separator + "run.bat";
                filesToZip[19] = directory + File.separator + "backUpData.bat";
                filesToZip[20] = directory + File.separator + "restoreData.bat";
            } else {
                filesToZip[17] = directory + File.separator + "startdb.sh";
                filesToZip[18] = directory + File.separator + "run.sh";
                filesToZip[19] = directory + File.separator + "backUpData.sh";
                filesToZip[20] = directory + File.separator + "restoreData.sh";
            }
            // Slot 21 is a stripped copy of the license file written into conf, not the license
            // file itself.
            filesToZip[21] = createlicenseFile(SERVER_HOME);
            directory = SERVER_HOME + "zreports" + File.separator + "uploadtool" + File.separator + "logs";
            filesToZip[22] = directory + File.separator + "error0.log";
            filesToZip[23] = directory + File.separator + "error1.log";
            filesToZip[24] = directory + File.separator + "tool1.log";
            filesToZip[25] = directory + File.separator + "tool2.log";
            directory = SERVER_HOME + "zreports" + File.separator + "uploadtool" + File.separator + "uploadstatus";
            filesToZip[26] = directory + File.separator + "uploadstatus.xml";

            // Paths that do not exist are skipped later by zipRecursively, so absent logs simply
            // leave no entry.
            File[] files = new File[]{new File(filesToZip[0]), new File(filesToZip[1]), new File(filesToZip[2]), new File(filesToZip[3]), new File(filesToZip[4]), new File(filesToZip[5]), new File(filesToZip[6]), new File(filesToZip[7]), new File(filesToZip[8]), new File(filesToZip[9]), new File(filesToZip[10]), new File(filesToZip[11]), new File(filesToZip[12]), new File(filesToZip[13]), new File(filesToZip[14]), new File(filesToZip[15]), new File(filesToZip[16]), new File(filesToZip[17]), new File(filesToZip[18]), new File(filesToZip[19]), new File(filesToZip[20]), new File(filesToZip[21]), new File(filesToZip[22]), new File(filesToZip[23]), new File(filesToZip[24]), new File(filesToZip[25]), new File(filesToZip[26])};
            zipRecursively(out, files);
            // Closing writes the zip's central directory; the file must be complete before it is
            // read back for gzip.
            out.close();

            // The gzip output goes into the same per-user folder as the intermediate zip.
            GZIPOutputStream out1 = new GZIPOutputStream(new FileOutputStream(SERVER_HOME + File.separator + "server" + File.separator + "default" + File.separator + "log" + File.separator + "support" + File.separator + userName + File.separator + outFilename));
            FileInputStream in = new FileInputStream(fileName);
            try {
                byte[] buf = new byte[1024];
                int len;
                // Copies in 1 KB chunks until read returns -1; a read error is printed and logged
                // rather than thrown, and the method still finishes and closes the gzip.
                while ((len = in.read(buf)) > 0) {
                    out1.write(buf, 0, len);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                logger.log(Level.INFO, "There was a problem in creating the support file. Please zip it manually.");
            } finally {
                in.close();
            }
            // finish writes the gzip trailer before the underlying stream is closed.
            out1.finish();
            out1.close();
            // Removes the intermediate zip so only the .zip.gz remains in the folder.
            new File(fileName).delete();

        } catch (IOException e) {

            e.printStackTrace();

            logger.log(Level.INFO, "There was a problem in creating the support file. Please zip it manually.");
            // IOExceptions are logged and rethrown; sendMail catches them and reports failure to
            // the user.
            throw e;
        }

    }

    // Writes a copy of the license file with the key data cut out.
    public static String createlicenseFile(String rootdir) {
        // The stripped copy is written to conf and its path is returned even if writing failed.
        String temp_license = rootdir + "server" + File.separator + "default" + File.separator + "conf" + File.separator + "temp_license.xml";
        String licensefile = rootdir + "lib" + File.separator + "AdventNetLicense.xml";
        try {
            FileReader fr = new FileReader(licensefile);
            BufferedReader br = new BufferedReader(fr);
            String line = "";
            int end;
            String content = "";
            while ((line = br.readLine()) != null) {
                // A line containing "<LicenseKey" is cut to the text before that tag.
                if (line.indexOf("<LicenseKey") != -1) {
                     end = line.indexOf("<LicenseKey");
                    line = line.substring(0, end);
                }
                // Any remaining "Key" truncates the line there and closes it with ">"; e.g. "<Foo
                // Key=\"v\"/>" has "Key" at index 5 and becomes "<Foo >".
                if (line.indexOf("Key") != -1) {
                    end = line.indexOf("Key");
                    line = line.substring(0, end);
                    line = line+">";
                }
                // In non-asset builds an integration flag property is inserted just before each
                // line containing "/Component"; its value is true only when a DBID configuration
                // detail is non-null.
                if (line.contains("/Component") && !ServiceDeskUtil.getInstance().isAssetBuild()) {
                    if (ZRDataUploadUtil.getInstance().getZReportsConfigDetails("DBID") != null) {
                        content += "<Properties Name=\"ZohoReports_Integ\" Value=\"true\"/>\n";
                    } else {
                        content += "<Properties Name=\"ZohoReports_Integ\" Value=\"false\"/>\n";
                    }
                }
                content += line + "\n";
            }
            // Any exception while reading or writing is logged and the path is still returned; if
            // no file exists there, zipRecursively skips it.
            FileWriter fw = new FileWriter(temp_license);
            fw.write(content);
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE,"Error while reading license file");
        }
        return temp_license;
    }

        /**
         * Adds only regular files that exist; directories are skipped rather than descended. Each
         * entry is named by its absolute path, so the archive mirrors the server's folder layout.
         */
        public static void zipRecursively(ZipOutputStream jos, File files[]) {
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.exists()) {
            String fi = file.getAbsolutePath();
            if (!file.isDirectory()) {
                ZipEntry je = new ZipEntry(fi);
                try {
                    jos.putNextEntry(je);
                    logger.log(Level.INFO,"File path obtained while zipping : {0}",fi);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                // Writes the file bytes into the entry just opened; the next putNextEntry or close
                // ends it.
                getFileContents(file.getAbsolutePath(), jos);
            }
            }
        }

    }

    /**
     * Copies the file byte by byte through a buffered stream into ous without closing ous, which
     * the caller owns. Returns false if the file cannot be opened or read, true after a full copy.
     */
    public static boolean getFileContents(String fileName, OutputStream ous) {
        File fi = new File(fileName);
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            fis = new FileInputStream(fi);
            bis = new BufferedInputStream(fis);
        } catch (FileNotFoundException fnfe) {

            fnfe.printStackTrace();
            return false;
        }
        try {
            int i;
            while ((i = bis.read()) != -1) {
                ous.write(i);
            }

            if (fis != null) {
                fis.close();
            }
            if (bis != null) {
                bis.close();
            }

            return true;
        } catch (IOException ioe) {

            ioe.printStackTrace();
            return false;
        }
    }

    // Stops descending into a directory once the running total exceeds 50 MB.
    public static long getFileSize(File file, long totalsize) {

        // The running total is threaded through the recursion, so the 50 MB check sees bytes
        // counted in earlier subdirectories too.
        if (file.isDirectory()) {

            String[] entries = file.list();
            // list returns null on an I/O error or for an unreadable directory, which is treated
            // as empty.
            int maxlen = entries == null ? 0 : entries.length;

            // The limit is checked before each child, so the result can overshoot: children of 40,
            // 20 and 5 MB give 40, then 60, and the loop stops returning 60 MB with the third
            // never counted.
            for (int i = 0; i < maxlen && totalsize <= 50 * 1024 * 1024; i++) {
                totalsize = getFileSize(new File(file, entries[i]), totalsize);
            }
        } else if (file.isFile()) {
            // A path that is neither a directory nor a file, such as one that does not exist, adds
            // nothing.
            totalsize += file.length();
        }
        return totalsize;
    }

    /**
     * Writes a small XML file with OS, disk, memory and database details; values are appended
     * as-is, and the writer is opened before the try, so the file is truncated even if a later
     * step throws.
     */
    public static void createSystemInfo(String rootDir) throws Exception {
        StringBuilder builder = new StringBuilder();
        String filePath = rootDir + "server" + File.separator + "default" + File.separator + "log" + File.separator + "systemInfo.xml";
        File fileObj = new File(filePath);
        FileWriter writer = new FileWriter(fileObj);
        try {
        builder.append("<system_info>\n");
        builder.append("\t<os_name>");
        builder.append(System.getProperty("os.name"));
        builder.append("</os_name>\n");
        builder.append("\t<os_version>");
        builder.append(System.getProperty("os.version"));
        builder.append("</os_version>\n");
        builder.append("\t<drive_name>");
        // First character of the working directory, e.g. "C" for "C:\..." on Windows or "/" on
        // Unix.
        builder.append(System.getProperty("user.dir").substring(0, 1));
        builder.append("</drive_name>\n");
        builder.append("\t<free_space>");
        builder.append(new File("/").getFreeSpace());
        builder.append("</free_space>\n");
        builder.append("\t<ram_size>");
        // The cast needs the com.sun.management variant of the bean; on a JVM without it the
        // ClassCastException reaches createSupportFileContents, which only prints it.
        builder.append(((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize());
        builder.append("</ram_size>\n");
        builder.append("\t<db_name>");
        builder.append(DBUtilities.getInstance().getDbName());
        builder.append("</db_name>\n");
        builder.append("\t<db_version>");
        builder.append(DBUtilities.getInstance().getDbVersion());
        builder.append("</db_version>\n");
        builder.append("</system_info>");
        writer.write(builder.toString());
        writer.flush();
        } finally {
            writer.close();
        }
    }

    /**
     * Renders every UpgradeHistory row as an HTML table row in upgradeDetails.html; the writer is
     * closed in finally whatever happens.
     */
    public static void getUpgradeDetails(String rootDir) throws Exception {
        StringBuilder builder = new StringBuilder();
        File fileObj = new File(rootDir + File.separator + "server" + File.separator + "default" + File.separator + "log" + File.separator + "upgradeDetails.html");
        FileWriter writer = new FileWriter(fileObj);
        try {
        builder.append("<html><body>");
        builder.append("<table width='100%' cellspacing='0' cellpadding='0' border = 1px solid silver>");
        builder.append("<tr>");
        builder.append("<td>upgradeId</td>");
        builder.append("<td>build_from</td>");
        builder.append("<td>build_to</td>");
        builder.append("<td>patch_name</td>");
        builder.append("<td>updatedon</td>");
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
        sqImpl.addSelectColumn(Column.getColumn("UpgradeHistory", "*"));
        DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);
        java.util.Iterator iter = dObject.getRows("UpgradeHistory");
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            builder.append("<tr>");
            builder.append("<td>" + row.get("UPGRADEID") + "</td>");
            builder.append("<td>" + row.get("BUILD_FROM") + "</td>");
            builder.append("<td>" + row.get("BUILD_TO") + "</td>");
            builder.append("<td>" + row.get("PATCH_NAME") + "</td>");
            // UPDATED_ON is read as epoch milliseconds; a null value fails on unboxing and the
            // exception leaves the file empty.
            Long updatedOn = (Long) row.get("UPDATED_ON");
            Date date = new Date(updatedOn);
            // Formatted in the JVM's default time zone as day/month/two-digit year.
            SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yy");
            String dateText = df2.format(date);
            builder.append("<td>" + dateText + "</td>");
            builder.append("</tr>");
        }
        builder.append("</table></body></html>");
        writer.write(new String(builder));
        writer.flush();
        } finally {
            writer.close();
        }
    }

    /**
     * Steps run in order: schedule statistics, thread dump, table counts, system info, upgrade
     * details. The first exception skips the remaining steps and is only printed, so later report
     * files may be stale or absent.
     */
    public static void createSupportFileContents(String rootdir) {
        try {

            ScheduleStatistics scheduleStats = new ScheduleStatistics();
            scheduleStats.process();
            ThreadDumpAction.dumpThreadInfo(ManagementFactory.getThreadMXBean());
            TableDataCount tableCountObj = new TableDataCount();
            tableCountObj.process();
            createSystemInfo(rootdir);
            getUpgradeDetails(rootdir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces "Mon_D_YYYY_H_M_S_sd_<build>_logs" with a US month abbreviation, a 24-hour clock
     * and unpadded numbers; two calls within the same second give the same name.
     */
    public static String getFileName() {
        String[] Months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        Calendar rightNow = Calendar.getInstance(java.util.Locale.US);
        String uniqueTimeStr = Months[rightNow.get(Calendar.MONTH)] + "_" + rightNow.get(Calendar.DAY_OF_MONTH) + "_" + rightNow.get(Calendar.YEAR) + "_" + rightNow.get(Calendar.HOUR_OF_DAY) + "_" + rightNow.get(Calendar.MINUTE) + "_" + rightNow.get(Calendar.SECOND);
        String buildno = SDDataManager.getInstance().getBuildNumber();
        String fileName = uniqueTimeStr + "_sd_" + buildno + "_logs";
        return fileName;
    }

    /**
     * Deletes depth-first, children before their parent, because File.delete fails on a non-empty
     * directory; for a path that does not exist it does nothing. A false return from delete is
     * ignored, and only thrown exceptions are wrapped.
     */
    public static void deleteDirectoryIfExists(File dir) {
        try {
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    deleteDirectoryIfExists(new File(dir, children[i]));
                }
            }
            dir.delete();
        } catch (Exception e) {
            throw new RuntimeException("Error occurred while trying to delete preexisting zipped log files for user", e);
        }
    }

    /**
     * License user type codes T, F and R map to Trial, Free and Registered; any other code or null
     * leaves the license type unset. The bean is stored under "supportRequestForm".
     */
    public void fillSupportBean(SDRequestWrapper request) throws Exception {
        SupportRequestBean srb = new SupportRequestBean();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        srb.setUserName(ServiceDeskUtil.getInstance().getUserName(new Long(userId)));
        srb.setEmail(ServiceDeskUtil.getInstance().getUserEMailID(userId));
        srb.setMobileNo(ServiceDeskUtil.getInstance().getUserMobileNo(userId));
        srb.setLogInUser(AESessionUtil.getInstance().getNoOfLoggedInUsers());
        srb.setDbName(DBUtilities.getInstance().getDbName());
        srb.setDbVersion(DBUtilities.getInstance().getDbVersion());
        srb.setBuildNo(SDDataManager.getInstance().getBuildNumber());
        srb.setBitNo(SDDataManager.getInstance().getBuildArchitecture());
        Wield w = Wield.getInstance();
        String licenseType = w.getUserType();
        if (licenseType != null && (licenseType.equals("T"))) {
            srb.setLicenseType("Trial");
        } else if (licenseType != null && (licenseType.equals("F"))) {
            srb.setLicenseType("Free");
        } else if (licenseType != null && (licenseType.equals("R"))) {
            srb.setLicenseType("Registered");
        }
        srb.setProductType(w.getLicenseTypeString());
        request.setAttribute("supportRequestForm", srb);
    }

    /**
     * Every exception is caught, so the caller gets a success or failure message string and never
     * an exception.
     */
    public String sendMail(SDRequestWrapper request) throws Exception {
        try {

            // Parent of the working directory with a trailing separator, the same base
            // createSupportZip uses, though not canonicalised.
            String filePath = System.getProperty("user.dir") + File.separator + ".." + File.separator;
            NotificationFactory nf = NotificationFactory.getInstance();
            String fromAddress = request.getParameter("fromAddress");
            String toAddress = request.getParameter("toAddress");
            String ccAddress = request.getParameter("ccAddress");
            String subject = request.getParameter("subject");
            String description = request.getParameter("description");
            String uploadedLogFile = request.getParameter("fileName");
            String defaultFile = request.getParameter("defaultFile");
            SupportZipUtil szu = null;
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            String userName = ServiceDeskUtil.getInstance().getUserName(new Long(userId));
            szu = new SupportZipUtil(userName);
            String fileName = szu.fileName;
            // fileName holds comma-separated upload names; null or empty means no uploaded
            // attachments.
            String[] fileNameAry = (uploadedLogFile == null || uploadedLogFile.isEmpty()) ? new String[0] : uploadedLogFile.split(",");
            Vector<String> fileAttachment = new Vector<String>();
            // Uploads are read from a per-user folder keyed by the numeric user id.
            String attachmentDir = filePath + File.separator + "bin" + File.separator + "Attachments" + File.separator + "support" + File.separator + ServiceDeskUtil.getInstance().getUserId().toString();
            for (int i = 0; i < fileNameAry.length; i++) {
                // A single name resolving outside that folder, such as "../x", aborts the whole
                // send; the exception is caught below and the failure message returned.
                if (!isInsideDirectory(new File(attachmentDir), fileNameAry[i])) {
                    throw new IOException("Invalid attachment name: " + fileNameAry[i]);
                }
                fileAttachment.add(attachmentDir + File.separator + fileNameAry[i]);
            }
            // Any non-null defaultFile, even an empty one, triggers a bundle build; the attached
            // path matches the .zip.gz that createSupportZip writes.
            if (defaultFile != null) {
                szu.createSupportZip("", fileName, userName);
                fileAttachment.add(filePath + "server" + File.separator + "default" + File.separator + "log" + File.separator + "support" + File.separator + userName + File.separator + fileName + ".zip.gz");
            }
            nf.sendMailNotification(fromAddress, toAddress, subject, description, ccAddress, "text/html", fileAttachment.toArray(new String[fileAttachment.size()]), null, null, null, null);
            return "Sent Successfully";
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE,e.toString());
            return "Something went wrong please send mail manually and attach the support file by downloading sample file";
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator suffix stops
     * sibling prefixes from matching: with base /a/12, the name "../123/f" gives /a/123/f, which
     * starts with "/a/12" but not "/a/12/". An empty name resolves to the base itself and passes.
     */
    private static boolean isInsideDirectory(File base, String name) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = new File(base, name).getCanonicalPath();
        return path.equals(basePath) || path.startsWith(basePath + File.separator);
    }
}
