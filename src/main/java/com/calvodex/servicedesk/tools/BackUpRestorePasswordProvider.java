/*
 * Supplies the password for backup archives through the PasswordProvider hook. A restore context
 * already carries the archive password, which is returned as is. Otherwise it finds the active
 * database server and, for postgres, loads the tag and cipher that the SQL decrypt expression
 * needs into static fields. Scheduled backups then read the password through the data access
 * layer, while other calls use plain JDBC: first the password id from GlobalConfig, then the
 * decrypted DOMAINPASSWORD from passwordinfo. Failures are logged, and the method returns whatever
 * backupFilePassword already holds, which is null on a fresh instance.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.adapter.RestoreDBParams;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;
import com.zoho.mickey.crypto.PasswordProvider;
import com.zoho.mickey.exception.PasswordException;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackUpRestorePasswordProvider implements PasswordProvider {

	private static final Logger OUT = Logger.getLogger(BackUpRestorePasswordProvider.class.getName());

	/**
	 * Set by both lookup paths and kept across calls on the same instance.
	 */
	private String backupFilePassword = null;
	/**
	 * Static state shared by all instances; getPassword must set these before
	 * getModifiedColumnForScharType reads them.
	 */
	private static String dbserver = null;
	private static String ecTag = null;
	private static String cipher = null;
	/**
	 * Filled by getProductConfig with the keys ecTag, cipher and s2k-mode.
	 */
	private static HashMap<String,String> storeXMLvalues = new HashMap<>();

	/**
	 * putAll merges into these on every getProductConfig call, so a repeated name overwrites its
	 * earlier entry.
	 */
	private HashMap confNameVsValue = new HashMap();
	private HashMap confNameVsProps = new HashMap();

	@Override
	public String getPassword(Object context) throws PasswordException {
		// A restore needs no database lookup because the archive password comes with the restore
		// parameters.
		if(context instanceof RestoreDBParams) {
			RestoreDBParams restoreDBParams = (RestoreDBParams) context;
			return restoreDBParams.getArchivePassword();
		}
		else {
		try {
		dbserver = ConnectionUtil.getActiveDBServer();
		}
		catch(Exception e) {
			OUT.log(Level.SEVERE,"Exception while getting DB Name",e);
		}

		// If getProductConfig throws, the previous map is kept, so ecTag and cipher may be read as
		// null from an empty map.
		if("postgres".equals(dbserver)) {
			try {
			storeXMLvalues = getProductConfig();
			}
			catch(Exception e) {
				OUT.log(Level.SEVERE,"Exception while getting the Product Configurations");
			}
			ecTag  = storeXMLvalues.get("ecTag");
			cipher = storeXMLvalues.get("cipher");
		}

		// A scheduled backup leaves here in every case, returning null on any exception.
		if(BackUp.isScheduledBackup) {
			try {
			return getScheduledBackupConfiguredPassword();
			}catch(Exception e) {
				OUT.log(Level.SEVERE,"Exception in getting Backup Configured Password",e);
				return null;
				}
		}

		String passwordIdStr =null;
		Statement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		try{
			String selectSQL = null;
			conn = ConnectionUtil.getConnection(dbserver);
			stmt = conn.createStatement();
			selectSQL = "select PARAMVALUE from GlobalConfig where CATEGORY='SCHEDULE_BACKUP_PASSWORD'";
			rs = stmt.executeQuery(selectSQL);
			if(rs.next()){
				passwordIdStr = rs.getString(1);
			}

			// A missing or blank id is thrown into the catch below, where it is only logged.
			if(passwordIdStr == null || "".equals(passwordIdStr)) {
				throw new Exception("No password configured for backup.");
			}

			// The password column is decrypted by the database itself
			String passwordQueryStr = "select "+getModifiedColumnForScharType("domainpassword")+" from passwordinfo where passwordid = "+Long.parseLong(passwordIdStr.trim());


			// Running a new query on the same Statement closes the earlier ResultSet, and rs now
			// points to the new one so the finally block closes it; an id of " 42 " is trimmed and
			// parsed to 42 first.
			rs = stmt.executeQuery(passwordQueryStr);
			if(rs.next()){
				String fetchedPassword = rs.getString(1);
				if(fetchedPassword == null || "".equals(fetchedPassword.trim())) {
					throw new Exception("Empty password configured for backup.");
				}
				backupFilePassword = fetchedPassword.trim();
			}
		}catch(Exception e) {
			OUT.log(Level.SEVERE, "\nException while trying to fetch configured backup password",e);
		}
		finally {
			// Each close has its own try, so one failing close does not skip the others.
			try{
					if(rs != null){
						rs.close();
					}
				}catch(Exception e){
					OUT.log(Level.SEVERE,"Exception while closing the result set",e);
				}
				try{
					if(stmt != null){
						stmt.close();
					}
				}catch(Exception e){
					OUT.log(Level.SEVERE,"Exception while closing the Statement",e);
				}
				try{
					if(conn != null){
						conn.close();
					}
				}catch(Exception e){
					OUT.log(Level.SEVERE,"Exception while closing the Connection",e);
				}
		}

		return backupFilePassword;

	}
	}

	/**
	 * The GlobalConfig value must be numeric, or Long.parseLong throws NumberFormatException; the
	 * result is also stored in backupFilePassword.
	 */
	public String getScheduledBackupConfiguredPassword() throws Exception {
		Long passwordId = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("-","SCHEDULE_BACKUP_PASSWORD"));
		SelectQuery passwordSq = new SelectQueryImpl(Table.getTable("PasswordInfo"));
		passwordSq.addSelectColumn(Column.getColumn("PasswordInfo","PASSWORDID"));
		passwordSq.addSelectColumn(Column.getColumn("PasswordInfo","DOMAINPASSWORD"));
		Criteria passwordCr = new Criteria(Column.getColumn("PasswordInfo","PASSWORDID"), passwordId, QueryConstants.EQUAL);
		passwordSq.setCriteria(passwordCr);
		DataObject passwordDO = DataAccessUtil.getInstance().get(passwordSq);
		if(passwordDO!=null) {
			Row curRow = passwordDO.getFirstRow("PasswordInfo");
			backupFilePassword = ((String) curRow.get("DOMAINPASSWORD")).trim();
			// A password made only of whitespace trims to an empty string and is rejected.
			if("".equals(backupFilePassword)) {
				throw new Exception("Empty password configured for backup.");
			}
			return backupFilePassword;
		}else {
			throw new Exception("No password configured for backup.");
		}
	}

	/**
	 * For domainpassword on postgres this yields
	 * pgp_sym_decrypt(domainpassword,'<ecTag>','cipher-algo=<cipher>') as domainpassword; the
	 * result is null for an empty name or for any server other than postgres and mssql.
	 */
	private String getModifiedColumnForScharType(String colName) {
		String modifiedColName = null;
		if(colName == null || "".equals(colName)) {
			return modifiedColName;
		}
		if("postgres".equals(dbserver)) {
			modifiedColName="pgp_sym_decrypt("+colName+",'"+ecTag+"','cipher-algo="+cipher+"') as "+colName;
		}
		else if("mssql".equals(dbserver)) {
			modifiedColName=" convert(NVARCHAR(4000),decryptbykeyautocert(cert_id('ZOHO_CERT'),NULL,\""+colName+"\")) as "+colName;
		}
		return modifiedColName;
	}

	public HashMap getProductConfig() throws Exception{
		HashMap<String,String> hm = new HashMap<>();
		try {
			// The path is built from the server.home system property plus conf/Persistence.
			String fileName = System.getProperty("server.home")+File.separator+"conf"+File.separator+"Persistence/persistence-configurations.xml";
			ConfigurationParser parser = new ConfigurationParser(fileName);
			confNameVsValue.putAll(parser.getConfigurationValues());
			confNameVsProps.putAll(parser.getConfigurationProps());

			String val=(String) confNameVsValue.get("ECTag");

			// Sets CryptoUtil's implementation to AES-256 before the decrypt call that depends on
			// it.
			CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
			val = CryptoUtil.decrypt(val);

			hm.put("ecTag",val);
			Properties props = (Properties) confNameVsProps.get("postgres");

			// Without a postgres entry, the map lacks cipher and s2k-mode.
			if (props !=null) {
				val = props.getProperty("encryption.algo");
				hm.put("cipher",val);
				val = props.getProperty("encryption.s2kmode");
				hm.put("s2k-mode",val);
			}
			return hm;
		}catch(Exception e) {
			OUT.log(Level.SEVERE,"Exception while getting configuration from persistence-configurations.xml file",e);
			// Rethrown after logging, so getPassword's catch decides what happens next.
			throw e;
		}
	}
}
