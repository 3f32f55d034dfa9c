package com.adventnet.servicedesk.tools;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.tools.BackUp;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * The backup taken table by table, which RestoreSDBackup reads back: each table's rows as lines of
 * values under an INSERT header in <table>.sql (split into <table>_1.sql, ... past maxsizeForSql),
 * backup_info.xml, then all of it packed into the numbered parts <name>_part_<n>.data (zips, with the
 * backup password, the backup tool's default while none is set). Each part holds its digest <part>.txt (an entry's name, then its MD5),
 * the first part also filelist.txt (the parts' names) and skippedFiles.txt; a folder of files goes in as
 * <prefix>_<folder>1.zip with <folder>.properties (Path, prefixName, ZipCount, TotalFileCount,
 * FileCountPerParts). The subclass says which tables, how their rows are read and written, what the parts hold
 * and where the backup goes.
 */
public abstract class SDBackUp {

	private static final Logger LOGGER = Logger.getLogger(SDBackUp.class.getName());

	protected String separator = File.separator;
	/** A line break in a value, and the mark it is written as (RestoreSDBackupUtil.replaceUnwantedChar turns it back). */
	protected String newline = "\n";
	protected String newlinechar = "__#CRLF10#__";
	private static final String CARRIAGE_RETURN_CHAR = "__#CRLF13#__";

	protected String backupDir = null;
	protected String backupFileName = null;
	/** The folder of a scheduled backup; null for one taken by hand. */
	protected String schedule_backdir = null;
	protected String dbserver = null;
	protected Connection conn = null;
	protected BufferedWriter logout = null;
	/** The tables backed up (getAllTables), and the extra .sql parts of the large ones (without ".sql"). */
	protected ArrayList tableNames = null;
	protected ArrayList<String> extendedTableListArray = new ArrayList<String>();
	/** The SCHAR (encrypted) columns of each table, upper case. */
	protected HashMap<String, ArrayList<String>> scharTableCols = new HashMap<String, ArrayList<String>>();

	/** The tries at reading a table (the subclass gives up at 15), and the statements prepared so far. */
	protected int attempt = 1;
	protected int psCount = 0;
	/** The rows of primary-key values read per query, and the size at which a table's .sql file is split. */
	protected int defaultFetchSize = 1000;
	protected long maxsizeForSql = 50L * 1024 * 1024;

	/** The part being written (filenamecount) and the parts opened so far (ithzip), with each part's file by number. */
	protected int filenamecount = 1;
	protected int ithzip = 0;
	protected Map<Integer, String> checkSum = new HashMap<Integer, String>();
	protected FileOutputStream fileList = null;
	/** The folder being packed by zipDirectoryWithOutPassword. */
	protected String zipFileName = null;
	protected boolean createNewDataForZips = false;
	protected List<String> skippedFilesList = new ArrayList<String>();
	protected static boolean skipFileExists = false;

	protected boolean dbhealthstatus = true;
	protected boolean dbbackupstatus = false;
	protected static long min = 0;
	protected static long seconds = 0;

	private Map<String, String> pkDetails = null;
	private String password = null;
	private ZipFile dataZip = null;
	private ZipParameters dataZipParameters = null;
	private File digestFile = null;
	private BufferedWriter digest = null;
	private ZipOutputStream folderZip = null;
	private int folderFileCount = 0;
	private String ecTag = null;
	private String cipher = null;

	/** The folder the backup is written to (created), under backupFileName. */
	public abstract String getBackupDir() throws Exception;

	/** The tables to back up, in the order they are restored. */
	protected abstract ArrayList getAllTables() throws Exception;

	/** Writes the table's rows, read in ranges of its numeric primary key. */
	protected abstract void dumpTableUsingCriteria(String table, String pkColumn) throws Exception;

	/** Writes the table's rows, for a table without a numeric primary key. */
	protected abstract void dumpTableUsingLimit(String table) throws Exception;

	/** Writes backup_info.xml into the backup folder. */
	protected abstract void createBuildInfoXml(String build_number) throws Exception;

	/** Packs the backup folder's files into the parts. */
	protected abstract void endBackup() throws Exception;

	/** Whether the database names an associated Desktop Central server, whose data is backed up on its own. */
	public abstract boolean isDCConfiguredAtDB() throws Exception;

	/**
	 * Takes the backup: the tables, backup_info.xml, the parts; the folder's own files are removed afterwards.
	 */
	protected void process() throws Exception {
		long start = System.currentTimeMillis();
		logout = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("SDPbackup.log"), "UTF8"));
		try {
			dbserver = ConnectionUtil.getActiveDBServer();
			try {
				password = BackUp.getInstance().getPassword();
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "No backup password could be read: {0}", e.getMessage());
			}
			// the backup tool's own default while none is set
			if (password == null || password.isEmpty()) {
				password = "SDP123!";
			}
			conn = getConnection();
			String buildNumber = SDDataManager.getInstance().getBuildNumber();
			backupFileName = getBackupFileName(buildNumber);
			backupDir = getBackupDir();
			logout.write("\nBackup file : " + backupFileName + "\n");
			if (isDCConfiguredAtDB()) {
				logout.write("\nThe data of Desktop Central is backed up on its own.\n");
			}
			tableNames = getAllTables();
			loadScharTableCols();
			startBackup();
			createBuildInfoXml(buildNumber);
			endBackup();
			deleteAllTempFiles();
		} finally {
			seconds = (System.currentTimeMillis() - start) / 1000;
			min = seconds / 60;
			seconds = seconds % 60;
			logout.write("\nTime taken : " + min + " min " + seconds + " secs\n");
			logout.close();
		}
	}

	protected Connection getConnection() throws Exception {
		return ConnectionUtil.getConnection(dbserver);
	}

	/**
	 * backup_<database server>_<build>_fullbackup_<date>_part_1.data
	 */
	public String getBackupFileName(String build_number) throws Exception {
		String date = new SimpleDateFormat("MM_dd_yyyy_HH_mm").format(new Date());
		return "backup_" + dbserver + "_" + build_number + "_fullbackup_" + date + "_part_1.data";
	}

	/**
	 * Dumps every table; dbbackupstatus tells that all of them were written.
	 */
	protected void startBackup() throws Exception {
		dbbackupstatus = false;
		dumpTables(getPkDetails(), tableNames);
		dbbackupstatus = true;
	}

	protected void dumpTables(Map pkColumns, List tables) throws Exception {
		for (Object table : tables) {
			logout.write("\n" + table);
			logout.flush();
			dumpTable(table.toString(), (String) pkColumns.get(table.toString().toLowerCase()));
		}
	}

	/**
	 * By primary-key ranges when the table has a numeric primary key, else all at once.
	 */
	protected void dumpTable(String tableName, String pkColumn) throws Exception {
		if (pkColumn != null) {
			dumpTableUsingCriteria(tableName, pkColumn);
		} else {
			dumpTableUsingLimit(tableName);
		}
	}

	/**
	 * The table (lower case) and its primary key column, for the tables whose primary key is one numeric column.
	 */
	protected Map getPkDetails() throws Exception {
		if (pkDetails == null) {
			pkDetails = new HashMap<String, String>();
			for (TableDefinition table : MetaDataUtil.getTableDefinitions()) {
				PrimaryKeyDefinition pk = table.getPrimaryKey();
				if (pk == null || pk.getColumnList().size() != 1) {
					continue;
				}
				String column = (String) pk.getColumnList().get(0);
				ColumnDefinition definition = table.getColumnDefinitionByName(column);
				if (definition != null && ("BIGINT".equals(definition.getDataType()) || "INTEGER".equals(definition.getDataType()))) {
					pkDetails.put(table.getTableName().toLowerCase(), column);
				}
			}
		}
		return pkDetails;
	}

	/**
	 * The table's columns in their order (lower case), each with its size.
	 */
	protected HashMap getMetaData(String table) throws Exception {
		LinkedHashMap<String, Integer> columns = new LinkedHashMap<String, Integer>();
		try (ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(), null, "postgres".equals(dbserver) ? table.toLowerCase() : table, null)) {
			while (rs.next()) {
				columns.put(rs.getString("COLUMN_NAME").toLowerCase(), rs.getInt("COLUMN_SIZE"));
			}
		}
		return columns;
	}

	protected boolean isTextColumn(String typeName) {
		String type = typeName.toLowerCase();
		return type.contains("char") || type.contains("text") || type.contains("clob") || type.equals("json") || type.equals("uniqueidentifier");
	}

	protected boolean isDateTimeColumn(String typeName) {
		String type = typeName.toLowerCase();
		return type.startsWith("date") || type.startsWith("time") || type.startsWith("smalldatetime");
	}

	protected boolean isBooleanColumn(String typeName) {
		String type = typeName.toLowerCase();
		return type.equals("bool") || type.equals("boolean") || type.equals("bit");
	}

	/**
	 * A text value as it stands between quotes in the line: quotes doubled, carriage returns marked.
	 */
	protected String format(String value) {
		return value.replace("'", "''").replace("\r", CARRIAGE_RETURN_CHAR);
	}

	/**
	 * The SCHAR columns of each table, as the data dictionary (ColumnDetails) types them.
	 */
	private void loadScharTableCols() throws Exception {
		try (PreparedStatement ps = conn.prepareStatement("SELECT TABLE_NAME, COLUMN_NAME FROM TableDetails td JOIN ColumnDetails cd ON td.TABLE_ID = cd.TABLE_ID WHERE cd.DATA_TYPE = ?")) {
			ps.setString(1, "SCHAR");
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					scharTableCols.computeIfAbsent(rs.getString(1), t -> new ArrayList<String>()).add(rs.getString(2).toUpperCase());
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "No encrypted columns found: {0}", e.getMessage());
		}
	}

	/**
	 * The encrypted column read decrypted, under its own name (the key and cipher of the persistence settings).
	 */
	protected String getModifiedColumnForScharType(String colName) throws Exception {
		if (ecTag == null) {
			ConfigurationParser parser = new ConfigurationParser(SDDataManager.getInstance().getRootDir() + "conf" + separator + "Persistence" + separator + "persistence-configurations.xml");
			ecTag = CryptoUtil.decrypt((String) parser.getConfigurationValues().get("ECTag"));
			Properties props = (Properties) parser.getConfigurationProps().get("postgres");
			cipher = props == null ? null : props.getProperty("encryption.algo");
		}
		if ("mssql".equals(dbserver)) {
			return "convert(NVARCHAR(4000),decryptbykeyautocert(cert_id('ZOHO_CERT'),NULL," + colName + ")) as " + colName;
		}
		return "pgp_sym_decrypt(" + colName + ",'" + ecTag + "'" + (cipher == null ? "" : ",'cipher-algo=" + cipher + "'") + ") as " + colName;
	}

	/**
	 * Starts the part of that path (in filelist.txt by its name); returns the number of parts opened.
	 */
	protected int initZipOut(String partPath) throws Exception {
		new File(partPath).delete();
		dataZip = new ZipFile(partPath);
		dataZipParameters = new ZipParameters();
		dataZipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		dataZipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
		dataZipParameters.setEncryptFiles(true);
		dataZipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
		dataZipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
		dataZipParameters.setPassword(password);
		if (fileList != null) {
			fileList.write((new File(partPath).getName() + "\n").getBytes("UTF-8"));
		}
		return ++ithzip;
	}

	/**
	 * Starts the digest of the part: <part name>.txt in the backup folder.
	 */
	protected void createDigestFile(String partPath) throws Exception {
		digestFile = new File(backupDir, new File(partPath).getName() + ".txt");
		digest = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(digestFile), "UTF8"));
	}

	/**
	 * Ends the digest of the part being written and puts it into the part.
	 */
	protected void closeDigestFile() throws Exception {
		if (digest == null) {
			return;
		}
		digest.close();
		digest = null;
		dataZipParameters.setFileNameInZip(digestFile.getName());
		dataZip.addFile(digestFile, dataZipParameters);
	}

	protected void addToZip(String path) throws Exception {
		addToZip(new File(path));
	}

	/**
	 * Puts the file into the part being written, under its name, and its MD5 into the part's digest.
	 */
	protected void addToZip(File file) throws Exception {
		if (!file.exists()) {
			return;
		}
		dataZipParameters.setFileNameInZip(file.getName());
		dataZip.addFile(file, dataZipParameters);
		if (digest != null) {
			digest.write(file.getName() + "\n" + md5(file) + "\n");
		}
	}

	private static String md5(File file) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) != -1;) {
				md.update(buffer, 0, read);
			}
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : md.digest()) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * Ends the last part; the first part gets filelist.txt and, when files were left out, skippedFiles.txt.
	 */
	protected void closeZip() throws Exception {
		closeDigestFile();
		if (fileList != null) {
			fileList.close();
			fileList = null;
		}
		ZipFile first = new ZipFile(checkSum.get(1));
		dataZipParameters.setFileNameInZip("filelist.txt");
		first.addFile(new File(backupDir, "filelist.txt"), dataZipParameters);
		if (!skippedFilesList.isEmpty()) {
			skipFileExists = true;
			File skipped = new File(backupDir, "skippedFiles.txt");
			try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(skipped), "UTF8"))) {
				for (String name : skippedFilesList) {
					out.write(name + "\n");
				}
			}
			dataZipParameters.setFileNameInZip(skipped.getName());
			first.addFile(skipped, dataZipParameters);
		}
	}

	/**
	 * Packs the folder <path>/<name> into <prefix>_<name>1.zip of the backup folder, its entries named from the
	 * folder on, with <name>.properties; nothing when the folder holds no file.
	 */
	protected void zipDirectoryWithOutPassword(String name, String path) throws Exception {
		File folder = new File(path, name);
		if (!folder.isDirectory()) {
			return;
		}
		zipFileName = name;
		String prefix = getFolderZipPrefix();
		File zip = new File(backupDir, prefix + "_" + name + "1.zip");
		folderFileCount = 0;
		folderZip = new ZipOutputStream(new FileOutputStream(zip));
		try {
			zipDirectory(folder.getPath());
		} finally {
			folderZip.close();
			folderZip = null;
		}
		if (folderFileCount == 0) {
			zip.delete();
			return;
		}
		Properties props = new Properties();
		props.setProperty("Path", path);
		props.setProperty("prefixName", prefix);
		props.setProperty("ZipCount", "1");
		props.setProperty("TotalFileCount", String.valueOf(folderFileCount));
		props.setProperty("FileCountPerParts", String.valueOf(folderFileCount));
		try (FileOutputStream out = new FileOutputStream(new File(backupDir, name + ".properties"))) {
			props.store(out, null);
		}
		createNewDataForZips = true;
	}

	private String getFolderZipPrefix() {
		return backupFileName.substring(0, backupFileName.lastIndexOf("_part_"));
	}

	/**
	 * Puts every file under the folder into the zip being written.
	 */
	public void zipDirectory(String dir) throws Exception {
		File[] entries = new File(dir).listFiles();
		for (int i = 0; entries != null && i < entries.length; i++) {
			File file = entries[i];
			if (file.isDirectory()) {
				zipDirectory(file.getPath());
				continue;
			}
			try (FileInputStream in = new FileInputStream(file)) {
				addEntry(file.getPath().substring(getStartIdx(file.getPath())), in, file.length(), file);
			} catch (Exception e) {
				if (checkForProblematicFile(e, file.getName())) {
					skippedFilesList.add(file.getCanonicalPath());
				} else {
					throw e;
				}
			}
		}
	}

	/**
	 * Where a file's entry name starts in its path: after the server's folder.
	 */
	protected int getStartIdx(String absolutePath) {
		String root = SDDataManager.getInstance().getRootDir();
		String rootPath = new File(root).getPath() + separator;
		return absolutePath.startsWith(root) ? root.length() : absolutePath.startsWith(rootPath) ? rootPath.length() : 0;
	}

	protected void addEntry(String entryName, FileInputStream in, long length, File file) throws Exception {
		folderZip.putNextEntry(new ZipEntry(entryName.replace('\\', '/')));
		in.transferTo(folderZip);
		folderZip.closeEntry();
		folderFileCount++;
	}

	/**
	 * A file that could not be read because it went or is locked: it is left out and listed in skippedFiles.txt.
	 */
	protected boolean checkForProblematicFile(Exception e, String fileName) {
		return e instanceof FileNotFoundException;
	}

	/**
	 * Puts the zip of the folder (zipDirectoryWithOutPassword) and its .properties into the part being written.
	 */
	protected void zipCompressedFiles(String name) throws Exception {
		File props = new File(backupDir, name + ".properties");
		if (!props.exists()) {
			return;
		}
		addToZip(new File(backupDir, getFolderZipPrefix() + "_" + name + "1.zip"));
		addToZip(props);
	}

	/**
	 * Puts the tables' .sql files into the part being written.
	 */
	protected void addTablesToZIP() throws Exception {
		for (Object table : tableNames) {
			addToZip(new File(backupDir, table.toString().toLowerCase() + ".sql"));
		}
		for (String part : extendedTableListArray) {
			addToZip(new File(backupDir, part + ".sql"));
		}
	}

	/**
	 * Removes what the backup wrote into its folder, but the parts.
	 */
	protected void deleteAllTempFiles() throws Exception {
		File[] files = new File(backupDir).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName();
			if (name.endsWith(".sql") || name.endsWith(".zip") || name.endsWith(".properties") || name.endsWith(".data.txt") || name.equals("backup_info.xml")
					|| name.equals("filelist.txt") || name.equals("skippedFiles.txt")) {
				files[i].delete();
			}
		}
	}
}
