/*
 * Builds the file part of a backup. doFileBackup has handleFileBackup fill a FileBackup folder
 * inside the backup directory, packs that folder into an AES256-encrypted 7z archive beside any
 * database archive, and then appends FileList.txt and backup_info.xml to the archives.
 * handleFileBackup reads the backup conf entries and zips each listed directory through
 * zipDirectoryWithOutPassword. It drops entries whose source is missing or empty via
 * confRegulator, and swaps server.xml for the copy that decryptServerKeyStorePass writes. The
 * shared instance holds backupFolder, which doFileBackup must set before getAvailableBackupList,
 * createFileList and handleFileBackup read it. Temporary files are removed in doFileBackup's
 * finally block, which also stops the database after a non-scheduled backup.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.adapter.BackupErrors;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.zoho.conf.Configuration;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.archive.SevenZipUtils;
import com.zoho.framework.utils.archive.ZipUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BackupUtil
{
    private static final Logger LOGGER = Logger.getLogger(BackupUtil.class.getName());
    /**
     * Base directory against which backup conf keys and temporary files are resolved: server.home
     * when it is configured, otherwise app.home.
     */
    private String serverPath = (Configuration.getString("server.home")!=null?Configuration.getString("server.home"):Configuration.getString("app.home"));
    private final int bufferSize = 4096;
    /**
     * Conf keys (such as a name ending in .zip) of the directories zipped during handleFileBackup;
     * the finally block of doFileBackup deletes serverPath plus each of these names.
     */
    private ArrayList<String> zipList = new ArrayList<String>();
    /**
     * Set at the start of doFileBackup; getAvailableBackupList, createFileList and
     * handleFileBackup all build their paths from it.
     */
    private String backupFolder;
    private String dbserver = null;
    private static BackupUtil backupUtil=null;

    /**
     * Lazily creates a single shared instance, so field values such as backupFolder, zipList and
     * dbserver carry over from one backup call to the next.
     */
    public static BackupUtil getInstance() throws Exception {
        if (backupUtil == null) {
            backupUtil = new BackupUtil();
        }
        return backupUtil;
    }

    /**
     * Takes the file backup along with the database backup.
     * @param backupDir backup directory
     * @param backupFileName name of the backup file
     * @return true if the file backup succeeded
     * @throws BackupRestoreException
     */
    public boolean doFileBackup(String backupDir,String backupFileName)  throws BackupRestoreException{
        
        // Passes false, so FileList.txt names the database archive as well as the file archive
        // whenever a database archive is already in the folder.
        return doFileBackup(backupDir, backupFileName, false);
    }
    /**
     * Takes the file backup; when isattachmnetAlone is set, only the file backup is listed.
     * @param backupDir backup directory
     * @param backupFileName name of the backup file
     * @param isattachmnetAlone whether only the attachments are backed up
     * @return true if the file backup succeeded
     * @throws BackupRestoreException
     */
    public boolean doFileBackup(String backupDir,String backupFileName,boolean isattachmnetAlone) throws BackupRestoreException {
        try {
            LOGGER.log(Level.INFO, " Backup direcotry ## {0}  BackupFile name ## {1} ", new String[]{backupDir, backupFileName});
            backupFolder = backupDir;
            // For example "sd_part_1.ezip" and "sd" both give "sd_part_2.ezip"; the replace strips
            // the suffix first so it is never doubled.
            String fileBackupName=backupFileName.replace("_part_1.ezip", "")+"_part_2.ezip";//file backup is part 2 when a DB backup already exists
            // The first .ezip found in the backup folder is taken as the database archive; null
            // means none exists yet.
            String backupfileList = this.getAvailableBackupList();
             if(backupfileList==null){
                 fileBackupName=backupFileName.replace("_part_1.ezip", "")+"_part_1.ezip";//if DB backup is not yet created, part_1 is the file backup
             }
            // Full path of the file archive, which the info files are appended to at the first
            // appendInZip call.
            String absolutePath = backupFolder + File.separator + fileBackupName + "";
            // Fills backupFolder/FileBackup with the files and directory zips to archive; that
            // folder, not the returned set, is what the 7z call below packs.
            Set<String> fileToBeBackup = this.handleFileBackup();
            for (String file : zipList) {
                fileToBeBackup.add(serverPath + File.separator + file);
            }
            // Writes fileBackupName into backupFolder from the FileBackup folder, in 7z format,
            // encrypted with AES256 under BackUp.backupFilePassword.
            int exitValue = SevenZipUtils.zip(new File(backupFolder),fileBackupName, "7z", new File(backupFolder + File.separator + "FileBackup"), false, true, null, null,BackUp.backupFilePassword,"AES256");
            // A non-zero exit code from the archiver counts as failure; the catch below turns it
            // into a false return.
            if (exitValue != 0){
                throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING);
            }
            ArrayList infoFilesList = new ArrayList();
            infoFilesList.add(backupFolder + File.separator + "FileList.txt");
            infoFilesList.add(backupFolder + File.separator + "backup_info.xml");
            // FileList.txt names the archives of this backup in order: database archive, then file
            // archive. For attachment-only backups, or when no database archive exists, it names just
            // the file archive.
            if(!isattachmnetAlone && backupfileList!=null){
                this.createFileList(new String[] { backupfileList,fileBackupName});
            }else{
                this.createFileList(new String[] { fileBackupName});
            }
            // The info files go into the file archive and then into the archive named by
            // backupFileName; with no database archive and a name such as "sd_part_1.ezip", both
            // paths name the same file.
            SevenZipUtils.appendInZip(absolutePath, "7z", infoFilesList,BackUp.backupFilePassword,"AES256");
            SevenZipUtils.appendInZip(backupFolder + File.separator + backupFileName + "", "7z", infoFilesList,BackUp.backupFilePassword,"AES256");
            (new File(backupFolder + File.separator + "backup_info.xml")).delete();
            (new File(backupFolder + File.separator + "FileList.txt")).delete();
            // The staging folder is removed only after both appends have finished, because the
            // archives are complete by then.
            String folderLocation = backupFolder + File.separator + "FileBackup";
            LOGGER.log(Level.INFO, "Going to Delete ::: {0}", folderLocation);
            FileUtils.deleteDir(new File(folderLocation));
            (new File(serverPath + File.separator + "conf" + File.separator + "backup_files.conf")).delete();//deleting the conf file which is created
            // For attachment-only runs, schedule_backdir has its "_part_1.ezip" suffix removed and
            // the backup file name appended as a child path.
            if(isattachmnetAlone){
                BackUp.schedule_backdir=BackUp.schedule_backdir.replace("_part_1.ezip", "")+ File.separator+ backupFileName;
            }
        } catch (IOException|InterruptedException|BackupRestoreException ex) {
            try {
                throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING,ex);
            } catch (BackupRestoreException exx) {
                LOGGER.log(Level.INFO, "Exception while creating BackupRestoreException");
                exx.printStackTrace();
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            // Cleanup runs on success and on failure, so the decrypted server.xml copy never
            // outlives the backup attempt.
            for (String file : zipList) {
                (new File(serverPath + File.separator + file)).delete();
            }
            (new File(serverPath + File.separator + "conf" + File.separator + "server.xml_decrypt")).delete();//deleting the decrypted keystore pass file after backup is completed.
            try {
                // If the active server cannot be read, dbserver stays at its previous value, which
                // is null on the first call.
                dbserver = ConnectionUtil.getActiveDBServer();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only for an MSSQL server, database_params.conf under the root dir is handed to
            // BackUp.modifyFile with the two spellings of the databaseName key.
            if ("mssql".equals(dbserver)) {
                String path = SDDataManager.getInstance().getRootDir()+File.separator + "conf" + File.separator + "database_params.conf";
                BackUp.getInstance().modifyFile(path,"databaseName","DatabaseName");
            }
            if(!BackUp.isScheduledBackup){ //stopping the database after a non-scheduled backup
                BackUp.getInstance().stopDB();
            }
        }
        return true;
    }

    /**
     * Returns the top-level paths inside the FileBackup folder after that folder has been filled;
     * throws if the extraction step reports a non-zero exit code.
     */
    private Set<String> handleFileBackup() throws Exception {
        // Must run before the conf loop, because server.xml entries are redirected to the
        // server.xml_decrypt copy this call writes.
        decryptServerKeyStorePass();//writes server.xml with the decrypted keystore pass to a temporary file, deleted after backup
        String filenamepath = backupFolder + File.separator + "FileBackup.ezip";
        String folderLocation = backupFolder + File.separator + "FileBackup";
        BackUp.getInstance().checkAndCreateBackupDir(folderLocation);//creating the backup directory
        File tempFile = new File(folderLocation);
        Properties props = null;
        try {
            // If loading fails, props stays null and no conf entries are collected; only the
            // keystore file can still be added.
            props = BackUp.getInstance().loadBackupConfFile();//loading the backup conf file
        } catch(Exception e){
            LOGGER.log(Level.INFO, "Exception while getting conf file properties");
            e.printStackTrace();
        }
        Set<String> fileToBeBackup = new HashSet<>();
        Properties modifiedProps = new Properties();
        if (props != null) {
            for (Map.Entry entry : props.entrySet()) {
                String canonicalPath = null;
                try {
                    // Each conf key is a path relative to serverPath and is resolved to its
                    // canonical form.
                    canonicalPath = new File(serverPath + File.separator + (String) entry.getKey()).getCanonicalPath();
                } catch(IOException ex) {
                    LOGGER.log(Level.INFO, "Exception while getting canonical path");
                    ex.printStackTrace();
                }
                // Keys containing ".zip" stand for directories that are zipped on their own rather
                // than copied as files.
                if (canonicalPath.contains(".zip")) {
                    // The last four characters are cut off, so "fileAttachments.zip" gives
                    // "fileAttachments".
                    String filetoBeZipped = ((String) entry.getKey()).substring(0, ((String) entry.getKey()).length() - 4);
                    LOGGER.log(Level.INFO, "FiletoBeZipped =::::{0}", filetoBeZipped);
                    File zipper = new File(SDDataManager.getInstance().getRootDir() + File.separator + filetoBeZipped);
                    if ("fileAttachments".equalsIgnoreCase(filetoBeZipped)) {
                        // The attachment directory is looked up under the configured attachment
                        // path, which ends in a separator, not under the root dir.
                        zipper = new File(this.getFileAttachmentPath() + filetoBeZipped);
                    }
                    // A directory is zipped only when it exists and has at least one entry;
                    // otherwise the line below removes its key from the conf file.
                    if (zipper.exists() && zipper.list().length != 0) {
                        zipList.add((String) entry.getKey());
                        zipDirectoryWithOutPassword((String) entry.getKey(), folderLocation);
                    }
                    if (!zipper.exists() || zipper.list().length == 0) {
                        confRegulator((String) entry.getKey());
                    }
                } else {
                    // Missing plain files are removed from the conf file instead of being added to
                    // the backup set.
                    if (!new File(canonicalPath).exists()) {
                        confRegulator((String) entry.getKey());
                    } else {
                        // Any path containing "server.xml" is replaced by the decrypted copy, so
                        // the keystore password is stored decrypted in the backup.
                        if (canonicalPath.contains("server.xml")) {
                            canonicalPath = serverPath + File.separator + "conf" + File.separator + "server.xml_decrypt"; //backing up the copy with the decrypted keystore pass
                        }
                        fileToBeBackup.add(canonicalPath);
                    }
                }
                // The property key is the canonical path, or the server.xml_decrypt path once it
                // has been swapped, paired with the conf value for that entry.
                modifiedProps.setProperty(canonicalPath, entry.getValue().toString());
            }
        }
        // The keystore named in server.xml is added when it exists in serverPath/conf, and a
        // "conf/<name>=ON_EXCEPTION_FAIL" line is appended to backup_files.conf under the root
        // dir.
        String keyFileName = getKeystoreFileName();
        if (keyFileName != null) {
            File f = new File(serverPath + File.separator + "conf" + File.separator + keyFileName);
            String filenameProp = "conf" + File.separator + keyFileName + "=ON_EXCEPTION_FAIL";
            if (f.exists()) {
                fileToBeBackup.add(serverPath + File.separator + "conf" + File.separator + keyFileName);
                String confFilePath = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "backup_files.conf";
                FileWriter confwrite = new FileWriter(new File(confFilePath), true);
                confwrite.write(filenameProp + "\n");
                confwrite.close();
            }
        }
        // Packs the collected files with their conf values into FileBackup.ezip.
        ZipUtils.zip(filenamepath, new ArrayList<>(fileToBeBackup), true, modifiedProps);
        // Extracts FileBackup.ezip straight into the FileBackup folder with the password given
        // here, so the later 7z step picks up loose files.
        int exitValue = SevenZipUtils.unZip(new File(filenamepath),tempFile, null, null,"SDP123!");
        if (exitValue != 0) {
            throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING);
        }
        // The intermediate FileBackup.ezip is deleted, and the log line records whether the delete
        // succeeded.
        LOGGER.log(Level.INFO, "Going to Delete ::: {0} && status = {1}", new Object[]{filenamepath, new File(filenamepath).delete()});
        fileToBeBackup.clear();
        // The returned set is rebuilt from the folder's top-level entries, so it also holds the
        // directory zips written there earlier.
        String[] innerFiles = tempFile.list();
        for(String pathname : innerFiles) {
            String path = folderLocation+File.separator+pathname;
            fileToBeBackup.add(path);
        }
        return fileToBeBackup;
    }
/**
     * Parses server.xml, decrypts the keystore pass and saves the modified xml in conf as server.xml_decrypt, which is sent for backup.
     * The original server.xml is left unchanged.
     */
    private void decryptServerKeyStorePass(){
        LOGGER.log(Level.INFO, "This method decrypts keystore pass in server.xml file");
        try {
            String fileName = serverPath+ File.separator+"conf" + File.separator + "server.xml"; //Existing file which is read
            File outputFile = new File(serverPath+ File.separator+"conf" + File.separator + "server.xml_decrypt"); //Copy with the decrypted pass
             // Has no effect if the copy already exists; transform overwrites it. If parsing
             // fails, the original server.xml is copied over it and backed up instead.
             outputFile.createNewFile();
            DocumentBuilderFactory docFactory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder docBuilder = com.adventnet.iam.security.SecurityUtil
                    .getDocumentBuilder();
            docFactory.setIgnoringElementContentWhitespace(true);
            // Any entity with a public identifier resolves to a document holding only an XML
            // declaration, so its content is not loaded; returning null leaves resolution to the
            // parser's default.
            docBuilder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
                    try {
                        if (publicId == null) {
                            return null;
                        }
                        return new InputSource(new ByteArrayInputStream( ("<?xml version='1.0' encoding='UTF-8'?>").getBytes()));
                    } catch (Exception ex) {
                        return null;
                    }
                }
            });
            Document doc;
            try (FileInputStream serverXmlStream = new FileInputStream(fileName)) {
                doc = docBuilder.parse(serverXmlStream);
            }
            doc.setXmlStandalone(true);
            Element rootElement = doc.getDocumentElement();
            // Every Connector element in the document is checked, not only the first one.
            NodeList nodeList = rootElement.getElementsByTagName("Connector"); //Parsing according to the TAG name
           String keystorepass ="";
            for (int i = 0; i < nodeList.getLength(); i++) {
                if(nodeList.item(i)!=null){
                    Element elem = (Element) nodeList.item(i);
                    // getAttribute returns an empty string when SSLEnabled is absent, so such
                    // connectors are left unchanged.
                    if (elem.getAttribute("SSLEnabled").equalsIgnoreCase("true")) {
                        // The stored keystorePass is trimmed and then decrypted, and the plain
                        // value replaces the attribute in the in-memory document only.
                        keystorepass = CryptoUtil.decrypt(elem.getAttribute("keystorePass").trim());
                        elem.setAttribute("keystorePass", keystorepass);//setting the decryped pass to tag "keystorePass"
                    }
                }
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty("indent", "yes");
            StreamResult result = new StreamResult(outputFile);
            DOMSource source = new DOMSource(doc);
            // Writes the modified document, indented, over server.xml_decrypt.
            transformer.transform(source, result);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, " Exception while decrypting keystorepass in server.xml " + e);
            e.printStackTrace();
            // If parsing, decryption or writing fails, the unmodified server.xml is copied over
            // the output, so server.xml_decrypt still exists for the backup.
            try {
                Files.copy(Paths.get(serverPath, "conf", "server.xml"), Paths.get(serverPath, "conf", "server.xml_decrypt"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads the attachment location from global config; a failed read leaves path null, which
     * falls back to the root dir.
     */
    public static String getFileAttachmentPath() {
    String rootdir = SDDataManager.getInstance().getRootDir();
    String path = null;
    try {
      path = GlobalConfigUtil.getInstance().getGlobalConfigValue("Attachment_Path", "FileAttachment");
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Unable to fetch parameter from GlobalConfig for FileAttachments_path");
      e.printStackTrace();
    }
    LOGGER.log(Level.INFO, "FileAttachments path from DB is :::{0}", path);
    // The literal value "FileAttachments" is treated like an unset value and also maps to the root
    // dir.
    if (path == null || "FileAttachments".equals(path)) {
      path = rootdir;
    }
    // A trailing separator is added so callers can append a folder name directly, for example
    // "/data/att" becomes "/data/att/" and then "/data/att/fileAttachments".
    if (!path.endsWith(File.separator)) {
      path += File.separator;
    }
    return path;
  }

    /**
     * The folder that holds the bundled 7-Zip program (bin under the root dir).
     */
    public static String getArchivePath() {
        return SDDataManager.getInstance().getRootDir() + File.separator + "bin";
    }

    /**
     * Whether the file attachments are kept under the product's directory, where the file backup
     * takes them.
     */
    public static boolean checkFileAttachmentPath() {
        try {
            String rootdir = new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath();
            // Compares the canonical attachment path with the canonical root dir as string
            // prefixes; if resolution fails, the method returns false.
            return new File(getFileAttachmentPath()).getCanonicalPath().startsWith(rootdir);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Unable to resolve the file attachment path", e);
            return false;
        }
    }
    
    /**
     * Writes an unencrypted zip of one source directory to path/tempZipFileName; I/O errors are
     * printed and not rethrown, so a partial zip may remain.
     */
    private void zipDirectoryWithOutPassword(String tempZipFileName,String path) {
        String inputPath = SDDataManager.getInstance().getRootDir();
        // The match ignores case, so any casing of "fileAttachments.zip" reads from the attachment
        // path instead of the root dir.
        if("fileAttachments.zip".equalsIgnoreCase(tempZipFileName)){
        inputPath=getFileAttachmentPath();
        }
        LOGGER.log(Level.INFO, "File Name to write to zip is :::{0}",tempZipFileName);
        // The source directory is inputPath plus the key without its ".zip" suffix.
        String source = inputPath + tempZipFileName.substring(0, tempZipFileName.length() - 4);
        File sourcefile = new File(source);
        File tempZipFile = null;
        FileOutputStream fos = null;
        ZipOutputStream zipOS = null;
        try {
            tempZipFile = new File(path + File.separator + tempZipFileName);
            fos = new FileOutputStream(tempZipFile);
            zipOS = new ZipOutputStream(fos);
            // Entry names start with the source folder's own name, so extraction recreates that
            // folder.
            this.zipDirectory(sourcefile, sourcefile.getName(), zipOS);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (zipOS != null) {
                    zipOS.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Walks the folder recursively, adding one zip entry per regular file; a file that fails to
     * read is logged, and its entry is closed and kept.
     */
    private void zipDirectory(File folder, String parentFolder, ZipOutputStream zos) {
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                // Zip entry names use "/" between levels on every platform, as the zip format
                // expects.
                this.zipDirectory(file, parentFolder + "/" + file.getName(), zos);
            } else {
                BufferedInputStream bis = null;
                try {
                    zos.putNextEntry(new ZipEntry(parentFolder + "/" + file.getName()));
                    bis = new BufferedInputStream(new FileInputStream(file));
                    long bytesRead = 0L;
                    byte[] bytesIn = new byte[this.bufferSize];
                    int read = 0;
                    // Copies the file into the current entry in chunks of bufferSize bytes until
                    // end of stream.
                    while ((read = bis.read(bytesIn)) != -1) {
                        zos.write(bytesIn, 0, read);
                        bytesRead += read;
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        zos.closeEntry();
                        if (bis != null) {
                            bis.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Rewrites backup_files.conf under serverPath/conf without any line that contains path as a
     * substring, so the entry is no longer backed up.
     */
    private void confRegulator(String path) {
        String fileName = "backup_files.conf";
        File identifierFile = new File(serverPath + File.separator + "conf" + File.separator + fileName);
        Scanner s = null;
        try {
            s = new Scanner(identifierFile);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
        ArrayList<String> list = new ArrayList<String>();
        while (s.hasNextLine()) {
            String item = s.nextLine();
            // The substring match also drops other lines that contain the key, for example key
            // "logs" removes a line starting "logs_old=".
            if (!item.contains(path)) {
                list.add(item);
            }
        }
        FileWriter writer = null;
        try {
            // Opening the writer truncates the file; the kept lines are then written back, each
            // followed by the platform line separator.
            writer = new FileWriter(identifierFile);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        for (String str : list) {
            try {
                writer.write(str + System.lineSeparator());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        try {
            writer.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        s.close();
    }

    /**
     * Returns the first name ending in ".ezip" (any case) in backupFolder, or null when there is
     * none or the folder cannot be listed.
     */
    public String getAvailableBackupList() {
        File folder = new File(backupFolder);
        FilenameFilter ezipFilefilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                String lowercaseName = name.toLowerCase();
                if (lowercaseName.endsWith(".ezip")) {
                    return true;
                }
                return false;
            }
        };
        String[] fileList = folder.list(ezipFilefilter);
        // File.list gives no order guarantee, so with several .ezip files the choice among them is
        // not fixed.
        if(fileList!=null && fileList.length>0){
           return fileList[0];
        }
        return null;
    }
    /**
     * Overwrites backupFolder/FileList.txt with one name per line, in the given order; failures
     * are logged and leave the file as written so far.
     */
    public void createFileList(String[] fileList){
       FileOutputStream fileListTxt = null;
        try {
            fileListTxt = new FileOutputStream(new File(backupFolder + File.separator + "FileList.txt"));
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fileListTxt));
            for (int i = 0; i < fileList.length; i++) {
                bw.write(fileList[i]);
                bw.newLine();
            }
            bw.close();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception while creating FileList.txt file");
            ex.printStackTrace();
        } finally {
            try {
                if (fileListTxt != null) {
                    fileListTxt.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Returns the file-name part of the first Connector's keystoreFile attribute, or null when
     * there is no such attribute or any step fails.
     */
    private String getKeystoreFileName() throws Exception
    {
       String value =null;
       try {
            File serverFile = new File( SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "server.xml");
            Document doc = SecurityUtil.getDocumentBuilder().parse(serverFile);
            NodeList nList = doc.getElementsByTagName("Connector");
            if(nList.getLength()>0){
                Node node = nList.item(0);
                Element eElement = (Element) node;
                 if (eElement.hasAttribute("keystoreFile")) {
               
                      value = eElement.getAttribute("keystoreFile"); 
                    // Strip the path component, if any 
                    if(value.contains("/")){
                      value = value.substring(value.lastIndexOf("/")+1);
                    } else{
                       value = value.substring(value.lastIndexOf("\\")+1);
                    }
                 }        
            }
        }catch(Exception e) {
            LOGGER.log(Level.INFO, " Exception while fetching the file name of keystore "+e);
        }
       return value;
    }
    
}
