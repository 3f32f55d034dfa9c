/*
 * Builds the file-level part of a backup: an AES256-encrypted 7z archive in a backup folder, named
 * as part 1 or part 2 of the backup set. doFileBackup drives the run and calls handleFileBackup,
 * which writes a copy of server.xml with its SSL keystore password decrypted and reads the backup
 * conf properties. handleFileBackup then zips each listed directory, gathers the listed files and
 * the keystore file, and stages them all in a FileBackup folder. doFileBackup encrypts that
 * folder, writes FileList.txt, appends it and backup_info.xml to the archives, and removes the
 * temporary files. The instance fields backupFolder and zipList are shared by these steps, so
 * backupFolder must be set before the helpers that read it run.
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
import javax.xml.transform.OutputKeys;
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

public class BackupUtil {
    private static final Logger LOGGER = Logger.getLogger(BackupUtil.class.getName());
    /**
     * Set from server.home, or from app.home when server.home is unset; conf keys, zipList entries
     * and the server.xml copy all resolve against this directory.
     */
    private String serverPath = Configuration.getString("server.home")!=null? Configuration.getString("server.home") : Configuration.getString("app.home");
    /**
     * Chunk size for the copy loop in zipDirectory.
     */
    private final int bufferSize = 4096;
    /**
     * Conf keys containing ".zip" whose source directory existed and had entries; doFileBackup's
     * finally deletes serverPath/<key> for each one.
     */
    private ArrayList<String> zipList = new ArrayList<String>();
    private String backupFolder;
    private String dbserver=null;
    /**
     * Comma-joined archive list set after a successful zip: only the first entry gets the folder
     * prefix, e.g. "/b" + "bk_part_1.ezip" and "bk_part_2.ezip" gives
     * "/b/bk_part_1.ezip,bk_part_2.ezip".
     */
    public static String backupFiles=null;
    private static BackupUtil backupUtil=null;
    /**
     * Creates the instance on the first call and returns that same instance afterwards, so every
     * caller shares backupFolder and zipList.
     */
    public static BackupUtil getInstance() throws Exception {
        if (backupUtil == null) {
            backupUtil = new BackupUtil();
        }
        return backupUtil;
    }

    /**
     * Full file backup: delegates with the attachments-only flag false.
     */
    public boolean doFileBackup(String backupDir, String backupFileName) throws BackupRestoreException {
        return doFileBackup(backupDir, backupFileName, false);
    }

    /**
     * Returns true when the archive and info files were produced, and false when any exception is
     * caught; the finally block runs the cleanup and, for non-scheduled backups, stops the
     * database in both cases.
     */
    public boolean doFileBackup(String backupDir, String backupFileName, boolean isattachmnetAlone) throws BackupRestoreException {

        try {
            LOGGER.log(Level.INFO, " Backup direcotry ## {0}  BackupFile name ## {1} " , new String[]{backupDir, backupFileName});
            backupFolder = backupDir;
            // Derives the second-part name, e.g. "bk_part_1.ezip" becomes "bk_part_2.ezip" and
            // "bk" becomes "bk_part_2.ezip".
            String fileBackupName = backupFileName.replace("_part_1.ezip", "") + "_part_2.ezip";
            // Needs backupFolder set on the line above; with no .ezip in the folder yet, this
            // archive becomes part 1 instead, e.g. "bk_part_1.ezip" stays "bk_part_1.ezip".
            String backupfileList=getAvailableBackupList();
            if(backupfileList==null) {
                fileBackupName = backupFileName.replace("_part_1.ezip", "") + "_part_1.ezip";
            }
            String absolutePath = backupFolder + File.separator + fileBackupName + "";

            //Check the backup_files.conf for available files and zip them
            Set<String> fileToBeBackup = handleFileBackup();

            for (String file : zipList) {
                fileToBeBackup.add(serverPath + File.separator + file);
            }

            // Archives the whole FileBackup folder into fileBackupName inside backupFolder, using
            // BackUp.backupFilePassword with AES256; a non-zero exit becomes an exception, which
            // the catch turns into a false return.
            int exitValue = SevenZipUtils.zip(new File(backupFolder), fileBackupName, "7z", new File(backupFolder + File.separator + "FileBackup"),false,true,null,null,BackUp.backupFilePassword,"AES256");

            if (exitValue != 0) {
                throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING);
            }

            // backup_info.xml is taken from the backup folder as it stands; only FileList.txt is
            // written by this class.
            ArrayList infoFilesList = new ArrayList();
            infoFilesList.add(backupFolder + File.separator + "FileList.txt");
            infoFilesList.add(backupFolder + File.separator + "backup_info.xml");

            // FileList.txt names the archives that make up this backup, one per line: the existing
            // archive plus the new one, or only the new one for an attachments-only run or when
            // no archive exists yet.
            if(!isattachmnetAlone && backupfileList!=null) {
                createFileList(new String[]{backupfileList,fileBackupName});
                backupFiles=backupFolder+File.separator+backupfileList+","+fileBackupName;
            }else{
                createFileList(new String[]{fileBackupName});
                backupFiles=backupFolder+File.separator+fileBackupName;
            }
            // Append the info files to both backup archives
            SevenZipUtils.appendInZip(absolutePath, "7z", infoFilesList, BackUp.backupFilePassword,"AES256");

            // Also appends the info files to the archive named exactly as backupFileName was
            // passed in.
            SevenZipUtils.appendInZip(backupFolder+File.separator+backupFileName+"", "7z", infoFilesList, BackUp.backupFilePassword,"AES256");

            // Deleting the info files
            new File(backupFolder + File.separator + "backup_info.xml").delete();
            new File(backupFolder + File.separator + "FileList.txt").delete();

            // To delete the filebackup folder creating during zip format
            String folderLocation = backupFolder + File.separator + "FileBackup";
            LOGGER.log(Level.INFO, "Going to Delete ::: {0}", folderLocation);
            FileUtils.deleteDir(new File(folderLocation));
            // Removes the conf file at this run's end; confRegulator edited this same serverPath
            // copy during staging.
            new File(serverPath + File.separator + "conf" + File.separator + "backup_files.conf").delete();
            if(isattachmnetAlone) {
                // For an attachments-only run, backupFileName is added as a path segment after
                // "_part_1.ezip" is removed from the scheduled backup directory.
                BackUp.schedule_backdir = BackUp.schedule_backdir.replace("_part_1.ezip","")+ File.separator +backupFileName;
            }

        } catch (IOException | InterruptedException | BackupRestoreException e) {
            try {
                throw  new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING,e);
            } catch (BackupRestoreException ex) {
                LOGGER.log(Level.INFO, "Exception while creating BackupRestoreException");
                ex.printStackTrace();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on success and failure alike: removes serverPath/<key> for each zipList entry
            // and the decrypted server.xml copy.
            for (String file : zipList) {
                new File(serverPath + File.separator + file).delete();
            }
            new File(serverPath + File.separator + "conf" + File.separator + "server.xml_decrypt").delete();

            try {
                // Failure to read the active DB server is only printed and does not change the
                // return value.
                dbserver = ConnectionUtil.getActiveDBServer();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A scheduled backup leaves the database running; any other run stops it here.
            if(!BackUp.isScheduledBackup) {
                BackUp.getInstance().stopDB();
            }
        }
        return true;
    }

    /**
     * Stages every file to back up under backupFolder/FileBackup and returns the paths of that
     * folder's top-level entries.
     */
    private Set<String> handleFileBackup() throws Exception {
        // Must run first: the server.xml_decrypt copy it writes is the path put in place of
        // server.xml further down.
        decryptServerKeyStorePass();
        String filenamepath = backupFolder + File.separator + "FileBackup" + ".ezip";
        String folderLocation = backupFolder + File.separator + "FileBackup";
        BackUp.getInstance().checkAndCreateBackupDir(folderLocation);
        File tempFile = new File(folderLocation);
        Properties props = null;
        // If the conf cannot be loaded, props stays null and only the keystore file is collected.
        try {
            props = BackUp.getInstance().loadBackupConfFile();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while getting conf file properties");
            e.printStackTrace();
        }
        Set<String> fileToBeBackup = new HashSet<>();
        Properties modifiedProps = new Properties();

        if (props != null) {
            for (Map.Entry entry : props.entrySet()) {
                String canonicalPath = null;
                try {
                    // Each conf key is a path relative to serverPath.
                    canonicalPath =new File(serverPath + File.separator + (String) entry.getKey()).getCanonicalPath();
                } catch (IOException e) {
                    LOGGER.log(Level.INFO,"Exception while getting canonical path");
                    e.printStackTrace();
                }
                if (canonicalPath.contains(".zip")) {
                    // Drops the last four characters, ".zip", to get the directory name, e.g.
                    // "fileAttachments.zip" gives "fileAttachments", which resolves under
                    // getFileAttachmentPath instead of the root dir.
                    String filetoBeZipped = ((String) entry.getKey()).substring(0,((String) entry.getKey()).length() - 4);
                    LOGGER.log(Level.INFO, "FiletoBeZipped =::::{0}", filetoBeZipped);

                    File zipper =new  File( SDDataManager.getInstance().getRootDir() + File.separator + filetoBeZipped);

                    if ("fileAttachments".equalsIgnoreCase(filetoBeZipped)) {
                        zipper = new File(getFileAttachmentPath() + filetoBeZipped);
                    }
                    // A non-empty directory is zipped into FileBackup/<key>, while a missing or
                    // empty one has its line removed from the conf by confRegulator.
                    if (zipper.exists() && zipper.list().length != 0) {
                        zipList.add((String) entry.getKey());
                        zipDirectoryWithOutPassword((String) entry.getKey(), folderLocation);
                    } if(!zipper.exists()||zipper.list().length==0){
                        confRegulator((String) entry.getKey());
                    }
                } else {
                    if (new File(canonicalPath).exists()) {
                        // Any path containing "server.xml" is replaced by the decrypted copy, so
                        // the archive holds the keystorePass in its decrypted form.
                        if(canonicalPath.contains("server.xml")) {
                            canonicalPath=serverPath  + File.separator+"conf" + File.separator+"server.xml_decrypt";
                        }
                        fileToBeBackup.add(canonicalPath);
                    }else{
                        confRegulator((String) entry.getKey());
                    }
                }
                // Maps each key's canonical path, or the substituted copy path, to its conf value;
                // this runs even for entries that were skipped, and the map is passed to
                // ZipUtils.zip.
                modifiedProps.setProperty(canonicalPath, entry.getValue().toString());
            }
        }


            // The keystore named by the first Connector is added when it exists under
            // serverPath/conf, and its line, marked ON_EXCEPTION_FAIL, is appended to the conf
            // under the root dir.
            String keyFileName=getKeystoreFileName();

            if(keyFileName!=null) {
                File keyFile = new File(serverPath + File.separator + "conf" + File.separator+keyFileName);
                String filenameProp="conf" + File.separator + keyFileName +"=ON_EXCEPTION_FAIL";

                if (keyFile.exists()) {
                    fileToBeBackup.add(serverPath + File.separator + "conf" + File.separator+keyFileName);

                    String confFilePath = SDDataManager.getInstance().getRootDir()+File.separator+"conf"+File.separator+ "backup_files.conf";
                    FileWriter confwrite = new FileWriter(new File(confFilePath), true);
                    confwrite.write(filenameProp + "\n");
                    confwrite.close();
                }
            }

        // Zips the collected files with their properties into FileBackup.ezip, then unpacks it
        // into the FileBackup folder with the default backup password; a non-zero unzip exit
        // throws.
        ZipUtils.zip(filenamepath, new ArrayList<>(fileToBeBackup), true, modifiedProps);
        String  defaultBackupPassword = BackUp.getInstance().getDefaultBackupPassword();
        int exitValue=SevenZipUtils.unZip(new File(filenamepath),tempFile,null,null,defaultBackupPassword);
        if(exitValue!=0){
            throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_ZIPPING);
        }
        LOGGER.log(Level.INFO, "Going to Delete ::: {0} && status = {1}", new Object[]{filenamepath, new File(filenamepath).delete()});
        // The result is rebuilt from what now sits in FileBackup, so the directory zips written
        // there earlier are included too.
        fileToBeBackup.clear();
        String innerFiles[]=tempFile.list();
        for(String pathname:innerFiles){
            String path = folderLocation + File.separator +pathname;
            fileToBeBackup.add(path);
        }
        return fileToBeBackup;
    }

    /**
     * Writes server.xml_decrypt, a copy of server.xml in which every Connector with
     * SSLEnabled="true" has its keystorePass run through CryptoUtil.decrypt. Errors are only
     * logged, and the output file, created up front, may then stay empty.
     */
    private void decryptServerKeyStorePass() {
        LOGGER.log(Level.INFO,"This method decrypts keystore pass in server.xml file");
        try {
            String fileName = serverPath + File.separator + "conf" + File.separator + "server.xml";
            File outputFile =new File(serverPath  + File.separator+"conf" + File.separator+"server.xml_decrypt");
            outputFile.createNewFile();
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
            docFactory.setIgnoringElementContentWhitespace(true);
            // Any entity with a public id resolves to a bare XML declaration rather than its
            // external content, while null is returned for the rest so the parser's default
            // resolution applies.
            docBuilder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId)
                        throws SAXException {
                    try {
                        if (publicId == null) {
                            return null;
                        }
                        return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
                    }
                    catch (final Exception e) {
                        return null;
                    }
                }
            });
            Document doc = docBuilder.parse(new File(fileName));
            doc.setXmlStandalone(true);
            Element rootElement = doc.getDocumentElement();
            NodeList nodeList = rootElement.getElementsByTagName("Connector");
            String keystorepass = "";
            for (int i = 0; i < nodeList.getLength(); i++) {
                if (nodeList.item(i) != null) {
                    Element elem = (Element) nodeList.item(i);
                    // getAttribute returns "" for an absent attribute, so connectors without
                    // SSLEnabled are left untouched.
                    if (elem.getAttribute("SSLEnabled").equalsIgnoreCase("true")) {
                        keystorepass = CryptoUtil.decrypt(elem.getAttribute("keystorePass").trim());
                        elem.setAttribute("keystorePass", keystorepass);
                    }
                }
            }
            // Serializes the edited DOM, indented, into server.xml_decrypt; server.xml itself is
            // not rewritten.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StreamResult result = new StreamResult(outputFile);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
        }catch (Exception e){
            LOGGER.log(Level.INFO, " Exception while decrypting keystorepass in server.xml "+e);
            e.printStackTrace();
        }
    }


    /**
     * Reads Attachment_Path from GlobalConfig. A null value, a lookup error or the literal
     * "FileAttachments" falls back to the root dir, and the result always ends in a separator,
     * e.g. "/data/att" gives "/data/att/".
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
        if (path == null || "FileAttachments".equals(path))
            path = rootdir;
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        return path;
    }

    /**
     * Zips one directory into path/<key>. The source is inputPath plus the key without ".zip",
     * e.g. "fileAttachments.zip" reads "<attachment path>fileAttachments" and writes
     * FileBackup/fileAttachments.zip, whose entries start with "fileAttachments/".
     */
    private void zipDirectoryWithOutPassword(String tempZipFileName, String path) {
        String inputPath = SDDataManager.getInstance().getRootDir();
        if ("fileAttachments.zip".equalsIgnoreCase(tempZipFileName)) {
            inputPath = getFileAttachmentPath();
        }
        LOGGER.log(Level.INFO, "File Name to write to zip is :::{0}", tempZipFileName);
        String source = inputPath + tempZipFileName.substring(0, tempZipFileName.length() - 4);
        File sourcefile = new File(source);
        FileOutputStream fos = null;
        ZipOutputStream zipOS = null;

        try {
            fos = new FileOutputStream(new File(path + File.separator + tempZipFileName));
            zipOS = new ZipOutputStream(fos);
            zipDirectory(sourcefile, sourcefile.getName(), zipOS);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the ZipOutputStream writes the zip's central directory; fos is closed as
                // well in case zipOS was never created.
                if (zipOS != null) {
                    zipOS.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Recurses depth-first and names each entry with "/" whatever the platform, e.g.
     * "fileAttachments/a/b.txt"; empty directories add no entry. An I/O error on one file is
     * printed and the loop moves on.
     */
    private void zipDirectory(File folder, String parentFolder, ZipOutputStream zos) {
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                zipDirectory(file, parentFolder + "/" + file.getName(), zos);
            } else {
                BufferedInputStream bis = null;
                try {
                    zos.putNextEntry(new ZipEntry(parentFolder + "/" + file.getName()));
                    bis = new BufferedInputStream(new FileInputStream(file));
                    long bytesRead = 0;
                    byte[] bytesIn = new byte[bufferSize];
                    int read = 0;
                    while ((read = bis.read(bytesIn)) != -1) {
                        zos.write(bytesIn, 0, read);
                        bytesRead += read;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // closeEntry runs in finally so the next putNextEntry starts from a closed
                        // entry even after a failed read.
                        zos.closeEntry();
                        if (bis != null) {
                            bis.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Rewrites serverPath/conf/backup_files.conf, dropping every line that contains path as a
     * substring, e.g. path "logs.zip" also removes a line "old/logs.zip.bak=...".
     */
    private void confRegulator(String path){
        String fileName="backup_files.conf";
                String item = "";
                File identifierFile = new File( serverPath + File.separator + "conf" + File.separator + fileName);
                Scanner s = null;
                try {
                    s = new Scanner(identifierFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                ArrayList<String> list = new ArrayList<String>();
                // The scan reads the whole file into the list before the FileWriter below
                // truncates it.
                while (s.hasNextLine()) {
                     item = s.nextLine();
                    if (!item.contains(path)) {
                        list.add(item);
                    }
                }
                FileWriter writer = null;
                try {
                    writer = new FileWriter(identifierFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                for (String line : list) {
                    try {
                        writer.write(line + System.lineSeparator());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                s.close();

            }
    /**
     * Returns the first name ending in ".ezip", in any case, in whatever order File.list gives, or
     * null when backupFolder is missing, unreadable or has none.
     */
    public String getAvailableBackupList() {
        File folder=new File(backupFolder);
        FilenameFilter ezipFilefilter = (dir, name) -> {
            String lowercaseName = name.toLowerCase();
            if (lowercaseName.endsWith(".ezip")) {
                return true;
            } else {
                return false;
            }
        };
        String[] fileList = folder.list(ezipFilefilter);
        if(fileList!=null && fileList.length>0) {
            return fileList[0];
        }else{
            return null;
        }
    }

    /**
     * Overwrites backupFolder/FileList.txt with one name per line, using the platform line
     * separator; errors are logged and leave the file partial or absent.
     */
    public void createFileList(String fileList[]) {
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
            if (fileListTxt != null) {
                try {
                    fileListTxt.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the file name of the first Connector's keystoreFile: the text after the last "/", or
     * else after the last backslash, e.g. "conf/ks.keystore" gives "ks.keystore". With neither
     * separator the whole value comes back, since lastIndexOf gives -1 and substring starts at 0.
     * Any failure is logged and gives null.
     */
    private String getKeystoreFileName() throws Exception{
        String value=null;
        try {
            File serverFile =new File(SDDataManager.getInstance().getRootDir()+"conf"+File.separator+"server.xml");
            Document doc = SecurityUtil.getDocumentBuilder().parse(serverFile);
            NodeList nList= doc.getElementsByTagName("Connector");
                if(nList.getLength()>0){
                    Node node=nList.item(0);
                    Element eElement = (Element) node;
                    if(eElement.hasAttribute("keystoreFile")){
                        value=eElement.getAttribute("keystoreFile");
                        if(value.contains("/")){
                            value=value.substring(value.lastIndexOf("/")+1);
                        }else{
                            value=value.substring(value.lastIndexOf("\\")+1);
                        }
                   }
                }
        }catch (Exception e){
            LOGGER.log(Level.INFO," Exception while fetching the file name of keystore "+e);
        }
        return value;
    }
}
