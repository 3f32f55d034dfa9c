/*
 * Static helpers that rewrite configuration in a restored or migrated database and prune mail
 * trust store files from the server's conf/ssl folder. Most database helpers create one Statement,
 * run fixed SQL, log SQL failures instead of rethrowing them, and close the given connection in
 * finally, so callers must pass a fresh connection to each call. deleteAppServers and
 * disableLoadbalancer leave the connection open. The public static flag isdbMigration is not
 * assigned here but changes several helpers: report-function rows are deleted instead of updated,
 * matching trust store files are kept and other files collected instead of deleted, and
 * disableLoadbalancer resets load balancer rows with SQL.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class MigrationRestoreUtil {
	
	private static Logger logger = Logger.getLogger(MigrationRestoreUtil.class.getName());
	private static final String SERVER_PATH = SDDataManager.getInstance().getRootDir();
	public static boolean isdbMigration = false;
	public static boolean isProduction = false;

	/**
	 * Ten mail-server module names; they are matched against the part of a trust store file name
	 * before its first dot and against MODULEDEFINITION.MODULE values.
	 */
	public static final Set<String> TEST_EXCLUDED_CUSTOMTRUSTSTORE_MODULES_SET= new HashSet<String>(Arrays.asList("INCOMING_JAVAMAIL_BASIC_MAIL_SERVER", "INCOMING_JAVAMAIL_OAUTH_MAIL_SERVER", "INCOMING_EWS_BASIC_MAIL_SERVER", "INCOMING_EWS_OAUTH_MAIL_SERVER", "INCOMING_GRAPH_OAUTH_MAIL_SERVER", 
			"OUTGOING_JAVAMAIL_BASIC_MAIL_SERVER", "OUTGOING_JAVAMAIL_OAUTH_MAIL_SERVER", "OUTGOING_EWS_BASIC_MAIL_SERVER", "OUTGOING_EWS_OAUTH_MAIL_SERVER", "OUTGOING_GRAPH_OAUTH_MAIL_SERVER"));


	/**
	 * Private constructor; every member is static, so instances are never created.
	 */
	private MigrationRestoreUtil() {
	}
	
	/**
	 * The category is derived from the server name: "postgres" in any case gives POSTGRESQLDB, and
	 * any other value, for example "mssql", gives MSSQLDB. A null dbserver throws before the try
	 * is entered.
	 */
	public static void updateReportFunctionsStatus(String dbserver, Connection con) throws Exception {
		
		logger.log(Level.INFO, "Updating the Report Function Status");
		
		String dbType = "POSTGRESQLDB";
		if (!dbserver.equalsIgnoreCase("postgres")) {
			dbType = "MSSQLDB";
		}
		Statement stmt = null;
		
		try {
			stmt = con.createStatement();
			// During a migration the FUNCTIONS row for this database type is deleted; otherwise
			// its value is set to 'false', and only that branch logs success.
			if(isdbMigration) {
				stmt.executeUpdate("DELETE FROM ReportModuleConfiguration WHERE CATEGORY='"+dbType+"' AND PARAMETER='FUNCTIONS';");
			}else {
			stmt.executeUpdate("UPDATE ReportModuleConfiguration SET PARAMVALUE='false' WHERE CATEGORY='"+dbType+"' AND PARAMETER='FUNCTIONS';");
			logger.log(Level.INFO, "Successfully updated the Report Function Status");
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while updating the ReportModuleConfiguration table",e);
			return;
		}
		finally {
			// The connection is closed here, so the caller cannot reuse it for the next helper.
			con.close();
			if (stmt != null) stmt.close();
		}
	}
	
	/**
	 * LIKE without wildcards matches the exact category and parameter names, under the database's
	 * own case rules.
	 */
	public static void restoreRoUserConfiguration(Connection connection) throws Exception
	{
		Statement statement = null;
		try {
			statement = connection.createStatement();
			statement.executeUpdate("UPDATE ReportModuleConfiguration SET PARAMVALUE = 'false' WHERE CATEGORY LIKE 'ROUser' AND PARAMETER LIKE 'Use_ROUser'");
			logger.log(Level.INFO, "Read Only User set to 'FALSE';");
		}
		catch(Exception exception)
		{
			logger.log(Level.SEVERE, "Exception while setting Read Only User to FALSE in ReportModuleConfiguration Table", exception);
			return;
		}
		finally {
			connection.close();
			if (statement != null) statement.close();
		}
	}
	
	/**
	 * Runs two independent steps on the same connection: the first step's statement is closed but
	 * the connection stays open, so the FOSNodeDetails delete still runs even if the HAConfig
	 * update failed. The connection is closed only after the second step.
	 */
	public static void disableFOS(Connection con) throws Exception {
		logger.log(Level.INFO, "inside disableFOS()");
		Statement stmt = null;
		
		try {
			stmt = con.createStatement();
			stmt.executeUpdate("UPDATE HAConfig SET PARAMVALUE='Disabled' WHERE CATEGORY='HAMODE';");
			logger.log(Level.INFO, "HA disabled successfully");
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while disabling HA", e);
		}
		
		finally
		{
			if (stmt != null) stmt.close();
		}
		
		Statement stmt1 = null;
		
		try {
			stmt1 = con.createStatement();
			// Removes every row in the node table, not only rows for one host.
			stmt1.executeUpdate("DELETE FROM FOSNodeDetails;");
			logger.log(Level.INFO, "FOSNodeDetails data cleared successfully");
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while Deleting rows from FOSNodeDetails Table",e);
			return;
		}
		finally {
			con.close();
			if (stmt1 != null) stmt1.close();
		}
	}
	
	/**
	 * Uses SQL Server syntax (NONCLUSTERED and INCLUDE), so it only applies to that database. If
	 * the index already exists, the statement fails and the failure is only logged.
	 */
	public static void createMssqlIndex(Connection connection) throws Exception
	{
		Statement statement = null;
		try {
			statement = connection.createStatement();
			statement.execute("CREATE NONCLUSTERED INDEX IX_ApprovalDetails_COVERING ON ApprovalDetails (APPROVERID, approval_level_id) INCLUDE (ISDELETED);");
			logger.log(Level.INFO, "Creating the non-clustered index for Mssql");
		}
		catch(Exception exception)
		{
			logger.log(Level.SEVERE, "Exception while creating the non-clustered index for Mssql");
			return;
		}
		finally {
			connection.close();
			if (statement != null) statement.close();
		}
	}
	
	 /**
	  * Passes a null set; the set is only written when isdbMigration is true.
	  */
	 public static void removeCustomTrustStoreFilesForTestSetup() throws Exception {
        removeCustomTrustStoreFilesForTestSetup(null);
    }

	 /**
	  * Walks conf/ssl depth-first with an explicit stack instead of recursion. A file whose name
	  * before the first dot is in the excluded set is deleted, or left in place when isdbMigration
	  * is true. Every other file is counted and, in migration mode, added by canonical path to
	  * fileToBeBackup. Example: "INCOMING_EWS_OAUTH_MAIL_SERVER.jks" has base name
	  * INCOMING_EWS_OAUTH_MAIL_SERVER and is excluded, while "keystore.p12" and a dot-less
	  * "cacerts" are both counted. The returned count is that number.
	  */
	 public static int removeCustomTrustStoreFilesForTestSetup(Set<String>  fileToBeBackup) throws Exception {
	    logger.log(Level.INFO,"Inside removeCustomTrustStoreFilesForTestSetup");
	    int count=0;
        String customTrustStorePath = SERVER_PATH + File.separator + "conf" + File.separator + "ssl";
        File customTrustStoreDir = new File(customTrustStorePath);
        if (customTrustStoreDir.exists() && customTrustStoreDir.isDirectory()) {
            Stack<File> directoryStack = new Stack<>();
            directoryStack.push(customTrustStoreDir);

            while (!directoryStack.isEmpty()) {
                File currentDirectory = directoryStack.pop();
                File[] files = currentDirectory.listFiles();
                // listFiles returns null for an I/O error or an unreadable entry; such directories
                // are skipped without stopping the walk.
                if (files != null) {
                    for (File file : files) {
                        String fileName = file.getName();
                        if (file.isDirectory()) {
                            directoryStack.push(file);
                        } else if (fileName.indexOf(".") >= 0 && TEST_EXCLUDED_CUSTOMTRUSTSTORE_MODULES_SET.contains(fileName.substring(0, fileName.indexOf(".")))) {
                        	// In migration mode matching files stay on disk; they are only logged
                        	// as left out of the migration file backup.
                        	if(isdbMigration) {
                        		logger.log(Level.INFO, "{0} is not included in the dbMigrationFileBackup zip file", fileName.substring(0, fileName.indexOf(".")));
                        	}else {
                        	 if (file.delete()) {
                                 logger.log(Level.INFO, "Removed file " + file.getAbsolutePath());
                             } else {
                                 logger.log(Level.WARNING, "Unable to remove file " + file.getAbsolutePath());
                             } 
                        	}
                        } else {
                        	if(isdbMigration) {
                        		fileToBeBackup.add(file.getCanonicalPath());
	                         }
                 		 // The count includes every non-excluded file in both modes, not just the
                 		 // ones added to the set.
                 		 count++;
                        }
                    }
                }
            }
        } else {
            logger.log(Level.INFO, "No Custom TrustStore Directory found.");
        }
		return count;
    }
	 
	 /**
	  * Builds a quoted IN list from the excluded set; the last element closes the bracket. With
	  * the ten names this gives ('A','B',...,'J'). HashSet order varies but does not matter inside
	  * IN, and the constant set is never empty, so the list is always well formed.
	  */
	 public static void removeCustomTrustStoreDBEntriesForTestSetup(Connection con) throws Exception {
			logger.log(Level.INFO,"Inside removeCustomTrustStoreForTestSetup");
			StringBuilder InString = new StringBuilder("(");
			int i=0;
			int Size=TEST_EXCLUDED_CUSTOMTRUSTSTORE_MODULES_SET.size();
			for(String str : TEST_EXCLUDED_CUSTOMTRUSTSTORE_MODULES_SET) {
				if(i < (Size-1)) {
					InString.append("'").append(str).append("'").append(",");
				} else {
					InString.append("'").append(str).append("'").append(")");
				}
				i++;
			}
			Statement stmt = null;
				try {
					stmt = con.createStatement();
					// The WHERE condition on MODULEDEFINITION.MODULE drops unmatched left-join
					// rows, so only trust store rows tied to one of the listed modules are
					// deleted.
					stmt.executeUpdate("DELETE FROM CUSTOMTRUSTSTORE WHERE MODULEID IN (SELECT CUSTOMTRUSTSTORE.MODULEID FROM CUSTOMTRUSTSTORE LEFT JOIN MODULEDEFINITION ON CUSTOMTRUSTSTORE.MODULEID = MODULEDEFINITION.MODULEID WHERE MODULEDEFINITION.MODULE IN " + InString + ");");
					logger.log(Level.INFO,"Successfully removed CustomTrustStore DB Entries for Test Setup");
				}
				catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while deleting the CustomTrustStore Table rows",e);
				}
				finally {
					con.close();
					if (stmt != null) stmt.close();
				}
				logger.log(Level.INFO,"Exiting removeCustomTrustStoreFiles");
		}

	 
	 /**
	  * Clears all incoming, outgoing and Graph mail server rows, their OAuth credentials and the
	  * mail-fetching schedules. Credential ids are read before the server rows are deleted,
	  * because those rows are the only source of the ids.
	  */
	 public static void removeMailServerSettings(Connection con) throws Exception {
			logger.log(Level.INFO, "Going to delete incoming and outgoing related settings");
			Statement stmt = null;
			try {
				stmt = con.createStatement();
				ArrayList<Long> oauthCredentialList = new ArrayList<Long>();
				// UNION removes duplicate ids across the five tables. Try-with-resources closes
				// the ResultSet before the same Statement is reused for updates.
				try (ResultSet rs = stmt.executeQuery("SELECT incjava.oauthcredentialid from incomingmailserver incjava where incjava.oauthcredentialid is not null union select incews.oauthcredentialid from incomingewsserver incews where incews.oauthcredentialid is not null union select outjava.oauthcredentialid from outgoingmailserver outjava where outjava.oauthcredentialid is not null UNION select outews.oauthcredentialid from outgoingewsserver outews where outews.oauthcredentialid is not null union select graph.oauthcredentialid from graphmailserver graph where graph.oauthcredentialid is not null")) {
					while (rs.next()) {
						oauthCredentialList.add(rs.getLong("oauthcredentialid"));
					}
				}

				logger.log(Level.INFO, "Going to delete outgoingmailserver");
				stmt.executeUpdate("delete from outgoingmailserver");
				logger.log(Level.INFO, "Going to delete OutgoingEWSServer");
				stmt.executeUpdate("delete from OutgoingEWSServer");
				logger.log(Level.INFO, "Going to delete IncomingMailServer");
				stmt.executeUpdate("delete from IncomingMailServer");
				logger.log(Level.INFO, "Going to delete IncomingEWSServer");
				stmt.executeUpdate("delete from IncomingEWSServer");
				logger.log(Level.INFO, "Going to delete GraphMailServer table");
				stmt.executeUpdate("delete from GraphMailServer");
				// An empty list is skipped because "in ()" is invalid SQL; otherwise ids such as
				// 12 and 40 become "in (12,40)".
				if (!oauthCredentialList.isEmpty()) {
					stmt.executeUpdate("delete from oauthcredential where credentialid in (" + oauthCredentialList.stream().map(String::valueOf).collect(Collectors.joining(",")) + ");");
				}
				logger.log(Level.INFO, "Going to delete Mail fetching schedules");
				// The leading and trailing wildcards match any schedule name that contains the
				// text.
				stmt.executeUpdate("delete from schedule where schedule_name like '%mailfetchingschedule%'");
				logger.log(Level.INFO, "Successfully deleted incoming and outgoing settings");
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while deleting incoming and outgoing related settings",e);
				return;
			} finally {
				con.close();
				if (stmt != null) stmt.close();
			}
		}
	 
		public static void clearWebUrl(Connection con) throws Exception {
            logger.log(Level.INFO, "Going to clear WEB_URL for test setup");
            Statement stmt = null;
			try {
				stmt = con.createStatement();
				// Sets WEB_URL to an empty string instead of deleting the row.
				stmt.executeUpdate("UPDATE GlobalConfig SET PARAMVALUE='' WHERE CATEGORY='SDDnsName' AND PARAMETER='WEB_URL'");
				logger.log(Level.INFO, "Successfully cleared WEB_URL");
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while clearing WEB_URL in GlobalConfig",e);
				return;
			}
			finally {
				con.close();
				if (stmt != null) stmt.close();
			}
		}
		
		/**
		 * Deletes every SAMLSP row and sets AUTH_MODE to GENERAL on every AUTHCONFIG row, since
		 * neither statement has a WHERE clause.
		 */
		public static void removeSAMLSPSettings (Connection con) throws Exception {
			logger.log(Level.INFO, "Going to delete SAMLSP settings for test setup");
			Statement stmt = null;
			try {
				stmt = con.createStatement();
				stmt.executeUpdate("delete from SAMLSP");
				stmt.executeUpdate("UPDATE AUTHCONFIG SET AUTH_MODE='GENERAL'");
				logger.log(Level.INFO, "Successfully deleted SAMLSP settings");
			}
			catch(Exception e) {
				logger.log(Level.SEVERE, "Exception while deleting SAMLSP settings",e);
				return;
			}
			finally {
				con.close();
				if (stmt != null) stmt.close();
			}
		}
		
		/**
		 * Resets load balancer state to single-server defaults: app servers removed, disabled, not
		 * started, https on 443 at localhost, token dropped, Redis at localhost, the
		 * authentication service class reset, and the log-rotate task's ADMIN_STATUS set to 4.
		 * Unlike the other helpers, it leaves the connection open.
		 */
		public static void deleteAppServers(Connection con) throws SQLException {
			Statement stmt = null;
	        try {
	            stmt = con.createStatement();
	            stmt.execute("DELETE FROM LoadbalancerAppServerDetails");
				stmt.execute("UPDATE LoadbalancerDetails SET PARAMVALUE='false' WHERE PARAMETER='is_enabled'");
				stmt.execute("UPDATE LoadbalancerDetails SET PARAMVALUE='false' WHERE PARAMETER='is_server_started'");
	            stmt.execute("UPDATE LoadbalancerDetails SET PARAMVALUE='https' WHERE PARAMETER='loadbalancer_scheme'");
	            stmt.execute("UPDATE LoadbalancerDetails SET PARAMVALUE='443' WHERE PARAMETER='loadbalancer_port'");
	            stmt.execute("UPDATE LoadbalancerDetails SET PARAMVALUE='localhost' WHERE PARAMETER='loadbalancer_host'");
	            stmt.execute("DELETE FROM LoadbalancerDetails WHERE PARAMETER='lb_token'");
	            stmt.execute("UPDATE GlobalConfig SET PARAMVALUE='localhost' WHERE  PARAMETER='REDIS_IP_ADDRESS' AND CATEGORY='RedisCache'");
	            stmt.execute("UPDATE Service SET CLASSNAME='com.adventnet.authentication.service.AuthenticationService' WHERE  SERVICE_NAME='AuthenticationService'");
				// The subquery uses "=", so it expects at most one schedule with that name.
				stmt.execute("UPDATE Task_Input SET ADMIN_STATUS=4 WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'LoadbalancerLogsRotateSchedule' )");
	        }catch (Exception e) {
	        	logger.log(Level.SEVERE, "Exception while disabling Loadbalancer", e);
				return;
	        }finally {
	        	if (stmt != null) stmt.close();
	        }
		}

		/**
		 * Clears the load balancer held by AELoadbalancerUtil and, if it is still enabled, takes
		 * one of three paths. In migration mode the same resets as deleteAppServers run on con. On
		 * a host that is not the primary, the configuration is deleted and a console note is
		 * printed. On the primary, the keystore password is re-encrypted and database parameters
		 * are copied to the other app servers. Any exception, including a null primary row, is
		 * only logged at INFO.
		 */
		public static void disableLoadbalancer(Connection con) {
			try {
				AELoadbalancerUtil.getInstance().setLoadbalancer(null);
				if(AELoadbalancerUtil.getInstance().isEnabled()) {
   					Row row = AELoadbalancerUtil.getInstance().getPrimaryServerDetails();
                    String primaryIp = row.getString("NAME");
                    // The primary's NAME column is compared with the local host name,
                    // case-sensitively, through equals below.
                    String localIp = InetAddress.getLocalHost().getHostName();
					if (isdbMigration) {
						// Only the Statement is closed by try-with-resources; con stays open, and
						// it must be non-null on this branch.
						try (Statement stmt = con.createStatement()) {
							stmt.execute("DELETE FROM LoadbalancerAppServerDetails");
							stmt.execute("UPDATE LoadbalancerDetails SET PARAMVALUE='false' WHERE PARAMETER='is_enabled'");
							stmt.execute("UPDATE LoadbalancerDetails SET PARAMVALUE='false' WHERE PARAMETER='is_server_started'");
							stmt.execute("UPDATE LoadbalancerDetails SET PARAMVALUE='https' WHERE PARAMETER='loadbalancer_scheme'");
							stmt.execute("UPDATE LoadbalancerDetails SET PARAMVALUE='443' WHERE PARAMETER='loadbalancer_port'");
							stmt.execute("UPDATE LoadbalancerDetails SET PARAMVALUE='localhost' WHERE PARAMETER='loadbalancer_host'");
							stmt.execute("DELETE FROM LoadbalancerDetails WHERE PARAMETER='lb_token'");
							stmt.execute("UPDATE GlobalConfig SET PARAMVALUE='localhost' WHERE  PARAMETER='REDIS_IP_ADDRESS' AND CATEGORY='RedisCache'");
							stmt.execute("UPDATE Service SET CLASSNAME='com.adventnet.authentication.service.AuthenticationService' WHERE  SERVICE_NAME='AuthenticationService'");
							stmt.execute("UPDATE Task_Input SET ADMIN_STATUS=4 WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'LoadbalancerLogsRotateSchedule' )");
						}
					}else if (!primaryIp.equals(localIp) || !AELoadbalancerUtil.getInstance().isPrimary()) {
                        ConsoleOut.println("");
                        ConsoleOut.println("NOTE : Load balancer configuration removed.");
                        ConsoleOut.println("");
						AELoadbalancerUtil.getInstance().deleteLoadbalancer(true);
                        return;
                    }else {
					    // The stored keystore_password is read, encrypted with CryptoUtil, and
					    // written back under the same key before the parameters are copied.
					    String keystorePassword = CryptoUtil.encrypt(AELoadbalancerUtil.getInstance().getLoadbalancerPropertyValue("keystore_password"));
                        AELoadbalancerUtil.getInstance().updateLoadbalancerConfigProp("keystore_password", keystorePassword);
						AELoadbalancerUtil.getInstance().copyDatabaseParamsToOtherAppServers();
					}						
				}
			}catch (Exception e) {
				logger.log(Level.INFO, "Error while removing load balancer configurations", e);
			}
		}
}
