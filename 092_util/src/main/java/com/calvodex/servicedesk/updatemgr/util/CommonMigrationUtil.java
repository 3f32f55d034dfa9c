/*
 * Gathers steps run during an upgrade of the service desk server. Some are checks that decide
 * whether the upgrade may go on: host OS support for the bundled PostgreSQL, an https UEM
 * integration, mail server URLs, domain names and the base build number. Others are data
 * migrations that read rows into DataObjects, change them and write them back, or that run update
 * and delete queries directly. The rest rewrite scripts and conf files under the server.dir and
 * user.dir folders. Per-portal steps set the helpdesk id in MDHThreadLocal before their queries
 * and restore the earlier id afterwards, and prompts use Swing dialogs when UpdateManager.isGUI()
 * is true and the inherited showMessage otherwise.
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
import com.adventnet.persistence.ActionInfo;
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
import java.sql.Timestamp;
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

public class CommonMigrationUtil extends BaseMigrationUtil{


    /**
     * Shared by the static and instance methods; several methods only log a failure here and then
     * return normally, so the log is the only record of it.
     */
    private static Logger logger = Logger.getLogger(CommonMigrationUtil.class.getName());
	public static String error = null;
	public static String buildNumberStr = null;
	
    /**
     * Returns true only when the user picks Yes; No and closing the dialog both give false. The
     * message goes into an HTML label, so any markup inside it is rendered rather than shown as
     * text.
     */
    public boolean showConfirmDialogGUI(String message) throws Exception{
		
		boolean canProceed=true;
		JPanel panel = new JPanel(new GridBagLayout());
		 GridBagConstraints gbc = new GridBagConstraints();
		
		 panel.setBounds(6, 6, 1036, 265);
			GridBagConstraints c3=new GridBagConstraints();
			JLabel lblNewLabel3 = new JLabel(new StringBuilder().append("<html><b>").append(message).append("</html>").toString());
			lblNewLabel3.setVerticalAlignment(SwingConstants.BOTTOM);
			lblNewLabel3.setHorizontalAlignment(SwingConstants.LEFT);
			c3.gridx=0;
			c3.gridy=1;
			c3.anchor=GridBagConstraints.LINE_START;
			panel.add(lblNewLabel3,c3);
		
		
			// A null parent makes JOptionPane use a default frame, so this dialog is not tied to
			// the installer window, unlike the one in showAlertInDialog.
			int status =JOptionPane.showConfirmDialog(null,panel,"Upgrading Alert",JOptionPane.YES_NO_OPTION); 

	    if(status!=JOptionPane.YES_OPTION)
	    {
	           canProceed = false;
	    }
		return canProceed;
	}
    
    
    /**
     * Despite its name, the method only writes database URL parameters: a 30 s login timeout, a 20
     * s connect timeout and, under the condition below, sslmode=disable. It returns null on
     * success and a user-facing error text on any exception, so callers test the result for null
     * instead of catching.
     */
    public static String increaseConnectionLimit() {
    	String errorMessage = null;
		try {
			UpdateDatabaseParams updDBParams = UpdateDatabaseParams.getInstance();
			updDBParams.initialize();
            String TARGET_DBSERVER = "";
			updDBParams.setDatabaseUrlParam("loginTimeout", "30", "");
			updDBParams.setDatabaseUrlParam("connectTimeout", "20", ""); // in seconds
			//sslmode is set to disable for the target DB server type, or when neither ssl nor sslmode is configured
			if (updDBParams.getCurrentDBServerType().equals(TARGET_DBSERVER)
					|| (!Boolean.parseBoolean(updDBParams.getDatabaseUrlParam("ssl")) && updDBParams.getDatabaseUrlParam("sslmode") == null)) {
				// Worked cases: with ssl=true and no sslmode, nothing is added unless the server
				// type matches TARGET_DBSERVER; with no ssl parameter, Boolean.parseBoolean(null)
				// is false, so sslmode=disable is written; an sslmode that is already present is
				// kept when ssl is not true.
				updDBParams.setDatabaseUrlParam("sslmode", "disable", "");
			}			
			// writeToFile is the last step, so an exception from initialize or from any setter
			// skips it and the caller gets the error text instead.
			updDBParams.writeToFile();
		} catch (Exception e) {
			errorMessage = "ERROR : \" "+e.getMessage()+" \"" + "\n" +"Contact our Support Team for Assistance";
			e.printStackTrace();
		}
		return errorMessage;
	}
    
	/**
	 * Returns null when the host is accepted or the check is skipped, and otherwise a message for
	 * the user. Windows hosts are judged by the os.name property, with a systeminfo probe for
	 * names that report Windows 10. Other hosts are judged by a distribution id and VERSION_ID
	 * read from a key=value file. Setting the SkipPgCompatibility system property to true turns
	 * most failures into null, but for two ids an LD_LIBRARY_PATH line in UpdateManager.sh is
	 * still stripped and reported first.
	 */
	public static String checkPostgresCompatibility() {
		String success = null;
		String failure = "Exception in checking the postgres compatibility with operating system : ";
		String compatibleMessage = "Os version {0} is compatible with PG 15.2";
		String inCompatiblityMessage = " is not compatible with the postgres database (version 15.2) bundled with this build. Upgrade to a compatible operating system to prevent failures.";
		try {
	        // Lowercased once, so every later contains() test ignores case; the Windows checks are
	        // substring matches on this value, e.g. "windows server 2022" passes both the server
	        // test and the 2022 test.
	        String osDistro = System.getProperty("os.name").toLowerCase();
	        String version = null;

              //Checking version for windows systems. Required for Windows 10 as both windows 10 and 11 have same os.name windows 10
              if(osDistro.contains("windows")){
            	    // Checked before any probing, so with the property set no external process is
            	    // started on Windows.
            	    if (System.getProperty("SkipPgCompatibility") != null && "true".equalsIgnoreCase(System.getProperty("SkipPgCompatibility"))) {
						logger.log(Level.WARNING, "Postgres Compatibility check is skipped with property SkipPgCompatibility");
						return success;
					}
	                // Among server editions only names containing 2019 or 2022 pass; any other
	                // server name drops through to the incompatible message after this block.
	                if(osDistro.contains("server")){
	          				if(osDistro.contains("2019") || osDistro.contains("2022")){
	                            logger.log(Level.INFO, osDistro + compatibleMessage);
	                            return success;
	                		}
                	}else if (osDistro.contains("windows 10")) {
						// the OS name reported by systeminfo tells Windows 10 and Windows 11 apart
                		logger.log(Level.INFO, "Os is identified as {0}, hence checking whether it is Windows 11", osDistro);
                    	// Keeps every line read from the probe so it can be logged when no OS name
                    	// is found.
                    	StringBuilder output = new StringBuilder();                		
                		Process process = null;
                        try {
                            // The polling loop below stops after about timeoutSeconds * 1000 =
                            // 5000 ms even if the probe has not printed the OS name.
                            int timeoutSeconds = 5;
                        	ProcessBuilder processBuilder =  new ProcessBuilder("", "", "systeminfo | find \"OS Name\"");
							process = processBuilder.start();
                			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                				// wait until any data is available or timeout
                				long endTime = System.currentTimeMillis() + timeoutSeconds * 1000;
                				// Stays -1 when the loop ends by timeout or by finding the name
                				// before the process exits, and the check after the loop logs that
                				// as severe.
                				int exitCode = -1;
								// exitValue() throws IllegalThreadStateException while the process
								// still runs. Each pass therefore first tests for exit and breaks
								// as soon as the process has ended; otherwise it reads the lines
								// available and sleeps 100 ms before the next pass.
								while (System.currentTimeMillis() < endTime && version == null) {
									try {
										exitCode = process.exitValue();
										break;
									} catch (IllegalThreadStateException ignored) {
										// process still running
									}
									String line;
									while ((line = reader.readLine()) != null) {
										line = line.toLowerCase();
										output.append(line).append("\n");
										// Lines are lowercased and split on ':'. For example, "os
										// name:     windows 11 pro" gives the key "os name" and,
										// after trim, the version "windows 11 pro", which ends
										// both the read loop and the outer loop.
										String[] keyValue = line.split(":");
										if (keyValue[0].contains("os name")) {
											version = keyValue[1].trim();
											break;
										}
									}
									Thread.sleep(100);
								}
								if (exitCode != 0)
									logger.severe("Windows OS check (systeminfo) Exit code : " + exitCode);
                			}
                		} catch (Exception e) {
                        	logger.severe("Exception in finding os name using systeminfo");
                			e.printStackTrace();
                		}finally {
                        	// Destroyed in finally so the probe does not outlive the check after a
                        	// timeout or an exception; destroy() on a process that has already
                        	// exited has no effect.
                        	if(process !=null) {
								process.destroy();
                        	}
                		}
                		// With no name from the probe, osDistro keeps the os.name value and the
                		// host is reported as incompatible.
                		if (version == null) {
							logger.severe("No Information received from systemInfo regarding os version or name : " + output.toString());
                		} else {
                			if (version.contains("windows 11")) {
								logger.log(Level.INFO, version + compatibleMessage);
                				return success;
                			}
                			// Replacing osDistro puts the probe's fuller name into the message,
                			// e.g. "windows 10 pro is not compatible ...".
                			osDistro = version;
                		}
	        		}
	          // Every Windows path that did not return above, including other desktop versions,
	          // ends here with the incompatible message.
	          failure = osDistro + inCompatiblityMessage;
	          return failure;
              }
             //entered for recognizing linux os, so edit parameters required for LD_LIBRARY_PATH.
              //taking OS version for linux.
	        else{
	        // For non-Windows hosts, each line is tested for the id prefix and for VERSION_ID=.
	        // The value is the text after the first '=', with quotes removed and then trimmed, and
	        // a later matching line overwrites an earlier one. A key with no value, such as
	        // "VERSION_ID=", makes split return one element, so [1] throws and the outer catch
	        // returns the generic failure.
	        String id = null;
	        Path path = Paths.get("");
            // readAllLines throws if the file cannot be read; the outer catch turns that into the
            // generic failure text, or into null when skipping.
            List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
	        for(String line : lines) {
	        		 if(line.startsWith("")) {
	            		id = line.split("=")[1].replaceAll("\"", "");
	            		id = id.trim();
	        		}
	        		 if(line.startsWith("VERSION_ID=")) {
	        			version = line.split("=")[1].replaceAll("\"", "");
	        			version = version.trim();
	        		}
	        }
	        if (!(version==null || id==null || id.isEmpty())){
	        	       // VERSION_ID is parsed as a double, so "22.04" gives 22.04 and "9" gives
	        	       // 9.0; a three-part value such as "10.2.1" throws NumberFormatException and
	        	       // ends in the outer catch.
	        	       double majorVersion = Double.parseDouble(version);
	        	       id = id.toLowerCase();
                       //remove the native library references
                       if(id.contains("rhel") || id.contains("centos")){
                           // For the two ids tested just above, an UpdateManager.sh that contains
                           // LD_LIBRARY_PATH has those lines removed, and the check returns the
                           // reapply message at once, before the skip property or the version is
                           // looked at. A script that does not exist, or one without that text,
                           // falls through to the version checks.
                           try {
	                                File updateManager = new File(System.getProperty("server.dir") + File.separator + "bin" +File.separator+"UpdateManager.sh");
	                                if(updateManager.exists()) {
	            		             String content = readFile(updateManager.getAbsolutePath());
                                     if(content.contains("LD_LIBRARY_PATH")){
		            	                   removeNativeLibraryReference();
		            	                   failure = "Incorrect parameters removed. Please reapply patch to proceed.";
				         		           return failure;
                                     }
                                 }
		                 }catch(Exception e) {
			                // Any failure here, including one from removeNativeLibraryReference,
			                // is replaced by a generic Exception, which the outer catch turns into
			                // the generic failure result.
			                throw new Exception("Exception while removing NativeLibraryReference in UpdateManager.sh script");
		                 }
                        }
			            // The skip property is read only after the script step above, so that step
			            // runs even when the checks are skipped.
			            if(System.getProperty("SkipPgCompatibility")!=null && "true".equalsIgnoreCase(System.getProperty("SkipPgCompatibility"))) {
			            		logger.log(Level.WARNING, "Postgres Compatibility check is skipped with property SkipPgCompatibility");
			            		return success;
			            }
	            		Boolean isCompatible=false;
	              
                // Each known id has its own minimum major version, compared as a double. For
                // example, an id in the first branch with VERSION_ID "18.04" gives 18.04 < 20.0
                // and fails, while "7.9" passes the 7.0 minimum of the next two branches.
                if(id.contains("ubuntu")) {
	            		isCompatible= (majorVersion >= 20.0);
	            }
	            else if(id.contains("rhel")) {
	            		isCompatible= (majorVersion >= 7.0);
	            }
	            else if(id.contains("centos")) {
            		isCompatible= (majorVersion >= 7.0);
	            }
	            else if(id.contains("debian")) {
	            		isCompatible= (majorVersion >= 10.0);
	            }
	            else {
	            		// An id that matches none of the four branches returns the generic prefix
	            		// plus "INVALID_OPERATING_SYSTEM_ENTRY"; unlike the other failure paths
	            		// here, the skip property is not consulted.
	            		failure += "INVALID_OPERATING_SYSTEM_ENTRY";
	            		return failure;
	            }
	            // id becomes "name - version" for the messages, with the version printed as a
	            // double, so "9" shows as "... - 9.0".
	            id = id +" - "+majorVersion;	
	        	if(isCompatible) {
	        			logger.log(Level.INFO, compatibleMessage, id);
			        	return success;
	        	}
	            else {
	            	failure =  id+inCompatiblityMessage;
	            	return failure;
	        	}
	        }
	        else {
	        		// Reached when id or VERSION_ID was not found or id is empty; the skip
	        		// property still takes precedence over this failure.
	        		failure += "INVALID_OPERATING_SYSTEM_ENTRY";
			        if(System.getProperty("SkipPgCompatibility")!=null && "true".equalsIgnoreCase(System.getProperty("SkipPgCompatibility"))) {
			        		logger.log(Level.WARNING, "Postgres Compatibility check is skipped with property SkipPgCompatibility");
			        		return success;
			        }
	        		return failure;
	        	}
	       }
		}
		catch(Exception e) {
			// Any exception from the try block, such as an unreadable file or a bad version
			// number, gives the generic failure text unless the skip property is set.
			if(System.getProperty("SkipPgCompatibility")!=null && "true".equalsIgnoreCase(System.getProperty("SkipPgCompatibility"))) {
        		logger.log(Level.WARNING, "Postgres Compatibility check is skipped with property SkipPgCompatibility");
        		return success;
	        }
			return failure;
		}	
	}
	
	/**
	 * Applies the same Windows rules as the inline checks above: server names need 2019 or 2022,
	 * and other names need "windows 11". contains() is case-sensitive, so osName must already be
	 * lowercase to match.
	 */
	private static boolean checkWindowsOSCompatibleWithPG(String osName) {
		if(osName.contains("server")) {
			if(osName.contains("2019") || osName.contains("2022")){
              logger.log(Level.INFO, "Os version {0} is compatible with PG 15.2", osName);
              return true;
			}
		}
		else if(osName.contains("windows 11")){
         logger.log(Level.INFO, "Os version {0} is compatible with PG 15.2", osName);
		   return true;
		}
    	return false;
	}
	
	/**
	 * Rewrites UpdateManager.sh in place as UTF-8 with every line containing LD_LIBRARY_PATH
	 * emptied; a script that does not exist is left alone. Any failure is printed and rethrown as
	 * a generic Exception that does not carry the original as its cause.
	 */
	public static void removeNativeLibraryReference() throws Exception {
		try {
			File updateManager = new File(System.getProperty("server.dir") + File.separator + "bin" + File.separator + "UpdateManager.sh");
			if(updateManager.exists()) {
	            String content = readFile(updateManager.getAbsolutePath());
                // readFile ends every line with the platform separator, so the written script also
                // gains a final line break if it had none.
                content = removeMatchingLine(content, "LD_LIBRARY_PATH");
                Files.write(updateManager.toPath(), content.getBytes(StandardCharsets.UTF_8));
            }
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new Exception("Exception while removing NativeLibraryReference in UpdateManager.sh script");
		}
	}
	//remove line which has the pattern
	public static String removeMatchingLine(String contents, String patternString) throws Exception {
		// patternString goes into the regex unquoted, so regex metacharacters in it keep their
		// meaning, and a blank or null pattern throws before any matching. Without DOTALL, '.'
		// stops at line terminators, so each match covers one line's text but not its line break:
		// "a\nX LD_LIBRARY_PATH=y\nb\n" becomes "a\n\nb\n". Content with no match comes back
		// unchanged.
		if(patternString==null || patternString.trim().isEmpty()) {
          throw new Exception("Invalid value specified");
		}
		Pattern patternToRemove = Pattern.compile(".*("+patternString.trim()+").*");
		Matcher matcher = patternToRemove.matcher(contents);
		logger.info("Searching the pattern : "+patternToRemove.pattern());
		if(matcher.find()) {
			logger.info("Pattern Matched : " + matcher.group());
			// replaceAll starts again from the beginning of the input, so it clears every matching
			// line, not only the one find() logged; the equality test after it throws only if
			// nothing changed.
			String replacedString = matcher.replaceAll("");
			if(contents.equals(replacedString)) {
				throw new Exception("Pattern Removal Failure ");
			}
			logger.info("Pattern Removal success");
			contents = replacedString;
		}
		else {
			logger.info("Pattern Not Matched, Hence skipping replacement ");
		}
		return contents;
	}

    /**
     * Finds column configurations aliased LeaseEnd, plus those aliased LoanEnd, LoanStart,
     * ReturnedOn or CreatedOn that use the loan column transformer. It sets their date format and
     * trim length and makes sure each has a renderer row with PROPERTYVALUE DATE_TIME. Every
     * change is made on one DataObject and written by the single update at the end; when nothing
     * matches, nothing is written.
     */
    public void updateLoanDateColumns() throws Exception{
		logger.log(Level.INFO,"Start - update Loan Date Columns");
		try {
			SelectQuery columnSQ = new SelectQueryImpl(Table.getTable("ACColumnConfiguration"));
			columnSQ.addSelectColumn(Column.getColumn("ACRendererConfiguration", "*"));
			columnSQ.addSelectColumn(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"));
			columnSQ.addSelectColumn(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"));
			columnSQ.addSelectColumn(Column.getColumn("ACColumnConfiguration", "TRANSFORMER"));
			columnSQ.addSelectColumn(Column.getColumn("ACColumnConfiguration", "DATE_FORMAT"));
			String[] configIds = {"CONFIGNAME"};
			// A left join, so configurations without renderer rows still come back; those get a
			// new renderer row below.
			columnSQ.addJoin(new Join("ACColumnConfiguration","ACRendererConfiguration",configIds,configIds,Join.LEFT_JOIN));
			Criteria cri = new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"),"LeaseEnd",QueryConstants.EQUAL);
			String columns[] ={"LoanEnd","LoanStart","ReturnedOn","CreatedOn"};
		 	// The criteria read as LeaseEnd OR (one of the four aliases AND the transformer), so a
		 	// LeaseEnd column is changed whatever transformer it uses.
		 	cri = cri.or(new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"),columns,QueryConstants.IN).and(new Criteria(Column.getColumn("ACColumnConfiguration", "TRANSFORMER"),"com.calvodex.servicedesk.asset.loan.action.AssetLoanColumnTransformer",QueryConstants.EQUAL)));
			columnSQ.setCriteria(cri);
			String date_format = "MMM d, yyyy hh:mm a";
			DataObject columnDO = DataAccess.get(columnSQ);
			if(columnDO != null && columnDO.containsTable("ACColumnConfiguration")) {
				Iterator itr = columnDO.getRows("ACColumnConfiguration");
				while(itr.hasNext()) {
					Row row = (Row)itr.next();
					if (row != null) {
						Long configName = (Long) row.getLong("CONFIGNAME");
						String columnAlias = (String) row.getString("COLUMNALIAS");
						row.set("DATE_FORMAT", date_format);
						 row.set("TRIM_LENGTH", 50);
						 columnDO.updateRow(row);
						 // The renderer row is looked up in the same DataObject by CONFIGNAME and
						 // COLUMNALIAS only, so an existing renderer row for that pair has its
						 // value set to DATE_TIME whatever its PROPERTYNAME.
						 Criteria cri1 = new Criteria(Column.getColumn("ACRendererConfiguration", "CONFIGNAME"), configName, QueryConstants.EQUAL);
						 cri1 = cri1.and(Column.getColumn("ACRendererConfiguration", "COLUMNALIAS"),columnAlias,QueryConstants.EQUAL);
						 Row renderRow = columnDO.getRow("ACRendererConfiguration",cri1);
						if(renderRow == null) {
							renderRow = new Row("ACRendererConfiguration");
                            renderRow.set("CONFIGNAME",configName);
                            renderRow.set("COLUMNALIAS",columnAlias);
                            renderRow.set("PROPERTYNAME", "DATE_TIME_FORMAT");
                            renderRow.set("PROPERTYVALUE", "DATE_TIME");
                            columnDO.addRow(renderRow);
						}else {
                           renderRow.set("PROPERTYVALUE","DATE_TIME");
							columnDO.updateRow(renderRow);
						}
					}
				}
                // One update writes the changed configuration rows together with the added or
                // changed renderer rows.
                DataAccess.update(columnDO);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		logger.log(Level.INFO,"End - update Loan Date Columns");
	}
	
	/**
	 * Clears ISLOANABLE on loanable assets that are disposed, or that have an owner but no lease
	 * row. It works in pages of 100 and runs the same query again on each pass. Updated rows no
	 * longer have ISLOANABLE true and drop out of the result, so the next get returns the next
	 * batch, and the loop ends when no Resources rows are left.
	 */
	public void handleLoanableAssetMigration() throws Exception{
		logger.log(Level.INFO,"Start - Loanable Asset Migration");
		try {
			SelectQuery sQuery = new SelectQueryImpl(new Table("Resources"));
			sQuery.addJoin(new Join("Resources", "ResourceState", new String [] {"RESOURCESTATEID"}, new String []{"RESOURCESTATEID"}, Join.LEFT_JOIN));
			sQuery.addJoin(new Join("Resources", "ResourceOwner", new String[] {"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
			sQuery.addJoin(new Join("Resources", "ResourceLease", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN));
			Criteria cri = new Criteria(Column.getColumn("Resources", "ISLOANABLE"), true, QueryConstants.EQUAL);
			Criteria disposedCri = new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), "Disposed", QueryConstants.EQUAL);
			// With the left joins, a non-null RESOURCEOWNERID means an owner row exists, and a
			// null ResourceLease.RESOURCEID means no lease row was joined.
			Criteria ownerCriteria = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"), null, QueryConstants.NOT_EQUAL);
			ownerCriteria = ownerCriteria.and(new Criteria(Column.getColumn("ResourceLease", "RESOURCEID"), null, QueryConstants.EQUAL));
			cri = cri.and(disposedCri.or(ownerCriteria));
			sQuery.setCriteria(cri);
			sQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			sQuery.addSelectColumn(Column.getColumn("Resources", "ISLOANABLE"));
			// The range is not moved between passes; progress comes from the update taking
			// processed rows out of the result.
			sQuery.setRange(new Range(1, 100));
			DataObject dobj = DataAccess.get(sQuery);
			while(dobj!=null && dobj.containsTable("Resources")){
				// Collected only for the log line; the update itself works on the rows.
				ArrayList ids =new ArrayList();
				Iterator itr = dobj.getRows("Resources");
				while(itr.hasNext()){
					Row row = (Row)itr.next();
					if(row!=null){	
						ids.add(row.getLong("RESOURCEID"));		
						row.set("ISLOANABLE", false);
						dobj.updateRow(row);
					}
				}
				logger.log(Level.INFO, "Asset ids involved in Loanable Asset Migration {0}", ids);
				DataAccess.update(dobj);
				dobj = DataAccess.get(sQuery);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		logger.log(Level.INFO,"End - Loanable Asset Migration");
	}

    /**
     * For each portal that has a folder under user.dir/zreports, switches the thread's helpdesk id
     * and reads the DBID parameter. When the parameter is set, it copies four reference XML files
     * into that portal's tree, replacing any that exist. The helpdesk id read before the loop is
     * set back after it.
     */
    public void copyAplusConfigurationFile() throws Exception{

    	 String userDir = System.getProperty("user.dir");
        logger.log(Level.INFO,"write the aplus configuration detail in xml file");
    	Set<Long> helpdeskIDs = MDHSettings.getInstance().getAllHelpdeskNames().keySet();
		Long commonHelpDesk=MDHThreadLocal.getHelpdesk();
		for (Long helpdeskID : helpdeskIDs) {
			File helpdeskFolder = new File(userDir+File.separator+"zreports"+File.separator+helpdeskID); 
			if(helpdeskFolder.exists()) {
				MDHThreadLocal.setHelpdeskId(helpdeskID);
				// The lookup runs against the portal just set in MDHThreadLocal, so setHelpdeskId
				// must come first; a portal without a DBID row is skipped.
				Object value = DBUtilities.getInstance().getResultObject("ZohoReportsConfiguration",new Criteria(new Column("ZohoReportsConfiguration","PARAM_NAME"), "DBID",QueryConstants.EQUAL),"PARAM_VALUE");
				if (value != null) {
					// REPLACE_EXISTING overwrites earlier copies, so a rerun resets each portal to
					// the reference files; a target folder that does not exist makes Files.copy
					// throw and stops the method.
					Files.copy(FileSystems.getDefault().getPath(userDir + File.separator + ZRMEHandlerConstant.ZREPORTS + File.separator + "reference" + File.separator + "" + File.separator + "DynamicModuleList.xml"), FileSystems.getDefault().getPath(userDir + File.separator + ZRMEHandlerConstant.ZREPORTS + File.separator + helpdeskID + File.separator + "" + File.separator + "DynamicModuleList.xml"), StandardCopyOption.REPLACE_EXISTING);
					Files.copy(FileSystems.getDefault().getPath(userDir + File.separator + ZRMEHandlerConstant.ZREPORTS + File.separator + "reference" + File.separator + "recorder" + File.separator + "conf" + File.separator + "ConfigRecordTables.xml"), FileSystems.getDefault().getPath(userDir + File.separator + ZRMEHandlerConstant.ZREPORTS + File.separator + helpdeskID + File.separator + "recorder" + File.separator + "conf" + File.separator + "ConfigRecordTables.xml"), StandardCopyOption.REPLACE_EXISTING);
					Files.copy(FileSystems.getDefault().getPath(userDir + File.separator + ZRMEHandlerConstant.ZREPORTS + File.separator + "reference" + File.separator + "" + File.separator + "IgnoredZRModulesList.xml"), FileSystems.getDefault().getPath(userDir + File.separator + ZRMEHandlerConstant.ZREPORTS + File.separator + helpdeskID + File.separator + "" + File.separator + "IgnoredZRModulesList.xml"), StandardCopyOption.REPLACE_EXISTING);
					Files.copy(FileSystems.getDefault().getPath(userDir + File.separator + ZRMEHandlerConstant.ZREPORTS + File.separator + "reference" + File.separator + "recorder" + File.separator + "conf" + File.separator + "APIBasedModulesRecordTable.xml"), FileSystems.getDefault().getPath(userDir + File.separator + ZRMEHandlerConstant.ZREPORTS + File.separator + helpdeskID + File.separator + "recorder" + File.separator + "conf" + File.separator + "APIBasedModulesRecordTable.xml"), StandardCopyOption.REPLACE_EXISTING);

				}

        }
		}
		MDHThreadLocal.setHelpdeskId(commonHelpDesk);
    }
    /**
     * For each portal with a zreports folder and a DBID parameter, finds configuration entities
     * and their primary-field aliases, then appends one element per entity to each of three XML
     * files in that portal's folder. Each file is parsed and written back once per entity. Nothing
     * checks for an existing element, so a rerun on the same files adds duplicates. The helpdesk
     * id is set back after the loop.
     */
    public void writeConfigurationInXml() throws Exception{
	 String userDir = System.getProperty("user.dir");
        logger.log(Level.INFO,"write the configuration detail in xml file");
    	Set<Long> helpdeskIDs = MDHSettings.getInstance().getAllHelpdeskNames().keySet();
		Long commonHelpDesk=MDHThreadLocal.getHelpdesk();
		for (Long helpdeskID : helpdeskIDs) {
			File helpdeskFolder = new File(userDir+File.separator+"zreports"+File.separator+helpdeskID); 
			if(helpdeskFolder.exists()) {
				MDHThreadLocal.setHelpdeskId(helpdeskID);
				Object value = DBUtilities.getInstance().getResultObject("ZohoReportsConfiguration",new Criteria(new Column("ZohoReportsConfiguration","PARAM_NAME"), "DBID",QueryConstants.EQUAL),"PARAM_VALUE");
				if (value != null) {
                    SelectQuery query = new SelectQueryImpl(new Table("EntityDefinition"));
					query.addSelectColumn(new Column("EntityDefinition", "API_NAME"));
					query.addSelectColumn(new Column("EntityDefinition", "PRIMARY_FIELD"));
					query.addSelectColumn(new Column("ColumnAliases", "TABLENAME"));
					query.addSelectColumn(new Column("ColumnAliases", "COLUMNNAME"));
					query.addSelectColumn(new Column("ColumnAliases", "API_NAME"));
					query.addSelectColumn(new Column("ColumnAliases", "COLUMNALIASESID"));
					query.addSelectColumn(new Column("EntityDefinition", "ENTITY_ID"));
					query.addJoin(new Join("EntityDefinition", "EntityFieldMapping", new String[] { "ENTITY_ID" }, new String[] { "ENTITY_ID" }, Join.LEFT_JOIN));
					query.addJoin(new Join("EntityFieldMapping", "ColumnAliases", new String[] { "FIELD_ID" }, new String[] { "COLUMNALIASESID" }, Join.LEFT_JOIN));
					Criteria c=new Criteria(new Column("EntityDefinition","ENTITY_TYPE"),"configuration",QueryConstants.EQUAL);
			 		// Comparing two columns keeps only the alias row that is the entity's primary
			 		// field, so each entity row brings one table name and one column name.
			 		c=c.and(new Column("EntityDefinition","PRIMARY_FIELD"),new Column("ColumnAliases","API_NAME"),QueryConstants.EQUAL);
					query.setCriteria(c);
					DataObject doab = ResourcesUtil.getInstance().get(query);
					Iterator itr = doab.getRows("EntityDefinition");
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						// Both values come from the rows already fetched, by API_NAME equal to the
						// entity's PRIMARY_FIELD, with no further query.
						String tableName = (String) doab.getValue("ColumnAliases", "TABLENAME", new Criteria(new Column("ColumnAliases", "API_NAME"), row.getString("PRIMARY_FIELD"), QueryConstants.EQUAL));
						String columnName = (String) doab.getValue("ColumnAliases", "COLUMNNAME", new Criteria(new Column("ColumnAliases", "API_NAME"), row.getString("PRIMARY_FIELD"), QueryConstants.EQUAL));
						String entityName = row.getString("API_NAME");
						logger.log(Level.INFO," param value  columnName="+columnName+ " entityName=" +entityName +"tableName="+tableName+ "helpdeskId"+helpdeskID);

						String apiXMLFile = userDir + File.separator + "zreports" +File.separator+helpdeskID + File.separator + "recorder" + File.separator +"conf"+File.separator +"APIBasedModulesRecordTable.xml";
						String dynamicModuleXMLFile = userDir + File.separator + "zreports" +File.separator+helpdeskID + File.separator +"" + File.separator +"DynamicModuleList.xml";
						String configXMLFile = userDir + File.separator + "zreports" +File.separator+helpdeskID + File.separator + "recorder" + File.separator +"conf"+File.separator +"ConfigRecordTables.xml";

						IntegCommonUtil commonUtil = IntegCommonUtil.getInstance();

						Document apiDoc = IntegCommonUtil.getInstance().getAsXMLDoc(apiXMLFile);
						// item(0) takes the first Config element; if the file has none, config is
						// null and appendChild throws, which ends the method.
						Element config = (Element) apiDoc.getDocumentElement().getElementsByTagName("Config").item(0);
						Element configTable = apiDoc.createElement("configTable");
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

						// CustomModuleInstance entities get entries in the first two files but not
						// in ConfigRecordTables.xml.
						if (!tableName.equals("CustomModuleInstance")) {
							Document configDoc = commonUtil.getAsXMLDoc(configXMLFile);
							Element configTables = (Element) configDoc.getDocumentElement().getElementsByTagName("Configuration").item(0);
							Element table = configDoc.createElement("table");
							table.setAttribute("name", tableName);
							configTables.appendChild(table);
							commonUtil.WriteIntoXMLFile(configDoc, configXMLFile);
						}

					}
				}

        }
		}
		MDHThreadLocal.setHelpdeskId(commonHelpDesk);
    }
    
/**
 * Runs only when MFA is enabled, the IDSAuthnFwFactor table is defined and IDSAuthnFwFactorConfig
 * has a row. It maps factor names to config ids and finds the OPERATION_TFA access rule. For each
 * enabled provider mode among three known names, it adds a non-mandatory link row between that
 * rule and the factor's config. All link rows go in one add; a DataAccessException there is only
 * logged, while any other exception is rethrown with its message appended.
 */
public void handleAuthModeEnableForAdminConfigTFAAccessRule() throws Exception {
        try {
			if (MFAMigrationHandler.isMFAEnabled()) {
				TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName("IDSAuthnFwFactor");
				if (tableDefinition != null) {
					logger.log(Level.INFO, "IDSAuthnFwFactor table present");
					if (DBUtil.getRowFromTable("IDSAuthnFwFactorConfig", (Criteria) null) != null) {
						WritableDataObject writableDataObject = new WritableDataObject();
						Long endpointAccessRuleId = null;
						HashMap<String, Long> authnFactorVsID = new HashMap<String, Long>();
						
						Table table = Table.getTable("IDSAuthnFwFactor");
						SelectQueryImpl sql = new SelectQueryImpl(table);
						sql.addSelectColumn(Column.getColumn("IDSAuthnFwFactor", "*"));
						sql.addSelectColumn(Column.getColumn("IDSAuthnFwFactorConfig", "*"));
						Join join = new Join("IDSAuthnFwFactor", "IDSAuthnFwFactorConfig",
								new String[] { "FACTOR_ID" }, new String[] { "AUTHN_FACTOR_ID" }, 1);
						sql.addJoin(join);
						DataObject authnFactorDO = CommonUtil.getPersistence().get(sql);
						logger.log(Level.INFO, "Fetch all IDSAuthnFwFactor and it's IDSAuthnFwFactorConfig details ");
						if (!authnFactorDO.isEmpty()) {
							Iterator<Row> authnFactorItr = authnFactorDO.getRows("IDSAuthnFwFactor");
							while (authnFactorItr.hasNext()) {
								Row authnFactorow = authnFactorItr.next();
								Row authnConfigRow = authnFactorDO.getRow("IDSAuthnFwFactorConfig",
										new Criteria(new Column("IDSAuthnFwFactorConfig", "AUTHN_FACTOR_ID"),
												authnFactorow.get("FACTOR_ID"), QueryConstants.EQUAL));
								// Factors without a config row are left out of the map; a later
								// lookup for them yields null, and the link row then gets a null
								// AUTHN_FACTOR_CONFIG_ID.
								if (authnConfigRow != null) {
									authnFactorVsID.put((String) authnFactorow.get("NAME"),
											(Long) authnConfigRow.get("FACTOR_CONFIG_ID"));
								}
							}
						}

						logger.log(Level.INFO, "IDSAuthnFwFactor Name vs IDSAuthnFwFactorConfig ID {0}", authnFactorVsID);
						Criteria crit = new Criteria(new Column("IDSFwEndpointAccessRule", "DISPLAY_NAME"),
								"OPERATION_TFA", QueryConstants.EQUAL);
						DataObject endpointAccessRuleDO = CommonUtil.getPersistence().get("IDSFwEndpointAccessRule",
								crit);
						// With no matching rule, endpointAccessRuleId stays null and every link
						// row added below carries null.
						if (!endpointAccessRuleDO.isEmpty()) {
							endpointAccessRuleId = (Long) endpointAccessRuleDO.getFirstRow("IDSFwEndpointAccessRule")
									.get("ACCESS_RULE_ID");
						}
						DataObject providerModesDO = CommonUtil.getPersistence()
								.get("ADSTFAProviderModes", (Criteria) null);
						if (!providerModesDO.isEmpty()) {
							Iterator<?> providerModesDORows = providerModesDO.getRows("ADSTFAProviderModes");
							while (providerModesDORows.hasNext()) {
								Row row = (Row) providerModesDORows.next();
								String modeName = (String) row.get("MODE_NAME");
								// Mode names map to factor names ignoring case, e.g.
								// "tfa_mail_authenticator" gives "EmailAuthenticator"; any other
								// mode gives null and is also skipped by the test below.
								String authnFactorName = "TFA_GOOGLE_AUTHENTICATOR".equalsIgnoreCase(modeName)
										? "GoogleAuthenticator"
										: "TFA_MAIL_AUTHENTICATOR".equalsIgnoreCase(modeName) ? "EmailAuthenticator"
												: "TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR"
														.equalsIgnoreCase(modeName) ? "BackupCodeAuthenticator" : null;
								if ("TFA_GOOGLE_AUTHENTICATOR".equalsIgnoreCase(modeName)
										|| "TFA_MAIL_AUTHENTICATOR".equalsIgnoreCase(modeName)
										|| "TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR".equalsIgnoreCase(modeName)) {
									Long modeId = (Long) row.get("MODE_ID");
									Boolean isEnabled = (Boolean) row.get("ENABLED");
									// Unboxing a null ENABLED throws, and the outer catch rethrows
									// that as a migration failure.
									if (isEnabled) {
										logger.log(Level.INFO, "Enabled Authentication method Name {0}",
												authnFactorName);
										Row accessRuleVsAuthnFactorConfigRow = new Row(
												"IDSFwEndpointAccessRuleVsAuthnFactorConfig");
										accessRuleVsAuthnFactorConfigRow.set("IS_MANDATORY", false);
										// VERIFICATION_ORDER is taken from MODE_ID, so the factor
										// order follows the mode ids.
										accessRuleVsAuthnFactorConfigRow.set("VERIFICATION_ORDER", modeId);
										accessRuleVsAuthnFactorConfigRow.set("AUTHN_FACTOR_CONFIG_ID",
												authnFactorVsID.get(authnFactorName));
										accessRuleVsAuthnFactorConfigRow.set("ENDPOINT_ACCESS_RULE_ID",
												endpointAccessRuleId);
										writableDataObject.addRow(accessRuleVsAuthnFactorConfigRow);
									}
								}
							}
						}
						try {
							CommonUtil.getPersistence().add(writableDataObject);
						} catch (DataAccessException e) {
							logger.log(Level.SEVERE,
									"MFAMigrationHandler.migrateTFAtoMFAConfiguration:: Exception while migrating TFA configuration data to MFA tables",
									e);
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
			throw new Exception(
					"MFAMigrationHandler.migrateTFAtoMFAConfiguration:: Exception while migrating TFA configuration data to MFA tables\n"
							+ e.getMessage());
		}
    }

    /**
     * For each upgrade history row, a null UPGRADE_TYPE becomes "au.manual" and its UPDATED_ON is
     * copied to the patch status rows of that upgrade. PATCH_NUMBER is cut to the part after its
     * last underscore. The status update runs at once as its own query, before the history rows
     * are written together by the final update.
     */
    public void updateUpgradeHistoryData() throws DataAccessException {
        SelectQuery sq= new SelectQueryImpl(Table.getTable("UpgradeHistory"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADE_TYPE"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory", "PATCH_NUMBER"));
        sq.addSelectColumn(Column.getColumn("UpgradeHistory", "UPDATED_ON"));

        try {
            DataObject historyDo = DataAccess.get(sq);
            if (!historyDo.isEmpty()) {
                Iterator itr =historyDo.getRows("UpgradeHistory");
                while(itr.hasNext()){
                    Row r =(Row)itr.next();
                    String upgradeType = r.getString("UPGRADE_TYPE");
                    if(upgradeType == null){
                        //If the upgrade_type is null then assuming the patch type as manual and copying the update time to the patch status
                        r.set("UPGRADE_TYPE", "au.manual");
                        // Runs only for rows whose type was null, so rows that already have a type
                        // keep their status timestamps.
                        updateTimeInPatchStatus(r.getLong("UPDATED_ON"), r.getLong("UPGRADEID"));
                    }
                    String patchNumber = r.getString("PATCH_NUMBER");
                    if(patchNumber != null){
                        // The cut is applied on every run: a value already cut, such as "14301",
                        // has no underscore and becomes null on a second run.
                        updatepatchNumber(r, patchNumber);
                    }
                    historyDo.updateRow(r);
                }
                DataAccess.update(historyDo);
            }
        }
        catch (Exception e){
            logger.log(Level.SEVERE,"Error while adding status in upgradeHistory", e);
            throw e;
        }

    }

    /**
     * Keeps the text after the last underscore: "SP_14300_14301" gives "14301" and "abc_" gives
     * "", while a value with no underscore is set to null.
     */
    public void updatepatchNumber(Row r, String patchNumber) {
        int underscoreIndex = patchNumber.lastIndexOf('_');
        if (underscoreIndex == -1){
            r.set("PATCH_NUMBER", null);
        }else {
            r.set("PATCH_NUMBER", patchNumber.substring(underscoreIndex+1));
        }
    }
    /**
     * Sets UPDATEDON on every status row with that UPGRADEID; finding no matching row is not an
     * error.
     */
    public void updateTimeInPatchStatus(Long updatedOn,Long upgradeId) throws DataAccessException {

        Criteria cr = new Criteria(Column.getColumn("PatchInstallationStatusHistory",
            "UPGRADEID"), (Object) upgradeId, QueryConstants.EQUAL);
        UpdateQuery uq  = new UpdateQueryImpl("PatchInstallationStatusHistory");
        uq.setCriteria(cr);
        uq.setUpdateColumn("UPDATEDON", updatedOn);
        DataAccess.update(uq);
    }

	/**
	 * Moves log files whose whole name matches one of the patterns from server.dir/logs into a
	 * subfolder, and for a postgres database also moves daily backup logs into a folder beneath
	 * it. Both folders are created if they do not exist. It then makes sure the startup script's
	 * classpath names SPSFileHandler.jar. A failure while moving is logged and rethrown, while a
	 * failure in the script step is only logged.
	 */
	public void moveLogsToSPSFolder() throws Exception {
		// Define the SPS log file patterns
		String serverDir = System.getProperty("server.dir");
		String logsFilePath = serverDir + File.separator + "logs";
		String spsFilePath = logsFilePath + File.separator + "";
		File spsDir = new File(spsFilePath);
		if(!spsDir.exists()) {
			spsDir.mkdirs();
		}
		
		// Define patterns for each SPS log type
		String filePatterns = "";
		// Each alternative starts with (?i), so matching ignores case, and matches() must cover
		// the whole file name. For example, "ThreadDump12.txt" matches, while "threaddump.txt"
		// does not, since \d+ needs at least one digit.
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

		//For PG backups : dailyPGBackups*.txt
		String pgsqlFilePath = null;
        String dailyPGBackups = null;
        Pattern pgsqlBackupPattern = null;
		// The database name is read from the persistence configuration; only "postgres", in any
		// case, turns on the backup pattern and folder.
		String databaseName = PersistenceInitializer.getConfigurationValue("DBName");
		if ("postgres".equalsIgnoreCase(databaseName)) {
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
		// The directory stream lists only the direct entries of logs, so files inside subfolders,
		// including those just moved, are not seen again.
		try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(Paths.get(logsFilePath))) {
			for (Path filePath : directoryStream) {
				String fileName = filePath.getFileName().toString();
				// Check against each SPS pattern
				if (combinedSpsPattern.matcher(fileName).matches()) {
					presentFile = new File(logsFilePath + File.separator + fileName);
					movedFile = new File(spsFilePath + File.separator + fileName);
                    FileUtils.moveWithRetry(presentFile,
                            movedFile);
				}
				//move PG backups
				if ("postgres".equalsIgnoreCase(databaseName)) {
					if (pgsqlFilePath != null && dailyPGBackups != null && pgsqlBackupPattern != null) {
						if (pgsqlBackupPattern.matcher(fileName).matches()) {
							presentFile = new File(logsFilePath + File.separator + fileName);
							// Backups go to the nested folder under the SPS folder that was
							// created above, keeping their file names.
							movedFile = new File(pgsqlFilePath + File.separator + fileName);
                            FileUtils.moveWithRetry(presentFile,
                                    movedFile);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw e;
		}
		logger.log(Level.INFO, "SPS Log files have been moved ");

		// Lowercasing with Locale.ENGLISH keeps the "windows" test independent of the default
		// locale; a Turkish locale, for example, would otherwise turn 'I' into a dotless i.
		String osName = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);

        //Adding SPSFileHandler.jar to the classpath in the startup scripts
        try{
        	String batFile = serverDir + File.separator + "bin"+ File.separator + "";
        	String shFile = serverDir + File.separator + "bin" + File.separator + "run.sh";
           // The contains test guards both edits, so a script that already names
           // SPSFileHandler.jar is left untouched on reruns.
           if(osName.indexOf("windows") != -1){
            	String fileContent = readFile(batFile);
        	   	if(!fileContent.contains("SPSFileHandler.jar")){
        		   	modifyScriptFile(batFile,"%SERVER_HOME%"+File.separator+"lib"+File.separator+"CryptoUtil.jar;","%SERVER_HOME%"+File.separator+"lib"+File.separator+"CryptoUtil.jar;"+"%SERVER_HOME%"+File.separator+"lib"+File.separator+"SPSFileHandler.jar;",false);
        		   	modifyScriptFile(batFile,"%SERVER_HOME%"+File.separator+"lib"+File.separator+"xml-apis.jar;","%SERVER_HOME%"+File.separator+"lib"+File.separator+"xml-apis.jar;"+"%SERVER_HOME%"+File.separator+"lib"+File.separator+"SPSFileHandler.jar;",false);
        	   	}
            	else{
            		logger.log(Level.INFO,"SPSFileHandler jar already exists ");
        	   	}
            }else{
            	String fileContent = readFile(shFile);
           	   	if(!fileContent.contains("SPSFileHandler.jar")){
           		   	modifyScriptFile(shFile,":$SERVER_HOME/lib/CryptoUtil.jar",":$SERVER_HOME/lib/CryptoUtil.jar:$SERVER_HOME/lib/SPSFileHandler.jar",false);
           		   	modifyScriptFile(shFile," com.adventnet.servicedesk.server.utils.SDResourceCheck",":$SERVER_HOME/lib/SPSFileHandler.jar com.adventnet.servicedesk.server.utils.SDResourceCheck",false);
           	   	}
            	else{
            		logger.log(Level.INFO,"SPSFileHandler jar already exists ");
         	   	}
            }
        }catch(Exception ex){
        	// readFile returns null for a script that does not exist, and the contains call then
        	// throws; that failure, like any edit failure, ends up only in this log entry.
        	logger.log(Level.INFO," Exception occurred while updating SPSFileHandler jar in CLASS_PATH",ex);
        }
	}

	/**
	 * Renames HealthMeter.html and TableDataCount.html in the SPS log folder to their ...Old
	 * names. Each rename happens only when the current file exists and no Old file does, so an
	 * earlier Old copy is never replaced. renameTo reports failure by returning false, which is
	 * only logged.
	 */
	public void changeHmAndTdcFileNames(){
		try {
			// renaming files for HM and TDC
			String spsLogDirectory = SDDataManager.getInstance().getRootDir() + "logs"+ File.separator + "" + File.separator;

			// The folder path is built by plain concatenation, so getRootDir must return a path
			// that ends with a separator.
			File healthMeter = new File(spsLogDirectory + "HealthMeter.html");
			File healthMeterOld = new File(spsLogDirectory + "HealthMeterOld.html");
			if (!healthMeterOld.exists() && healthMeter.exists())
			{
				if (healthMeter.renameTo(healthMeterOld)) {
					logger.log(Level.INFO, "HealthMeter renamed successfully");
				}
				else
					logger.log(Level.INFO, "Failed renaming the file to HealthMeterOld");
			}

			File tableCountFile = new File(spsLogDirectory+"TableDataCount.html");
			File tableCountFileOld = new File(spsLogDirectory+"TableDataCountOld.html");
			if (!tableCountFileOld.exists() && tableCountFile.exists()){
				if (tableCountFile.renameTo(tableCountFileOld)){
					logger.log(Level.INFO, "TableDataCount File renamed successfully.");
				}else
					logger.log(Level.INFO, "Failed renaming the file to TableDataCountOld");
			}
		}catch (Exception ex){
			logger.log(Level.SEVERE, "Error in changing HealthMeter and TableDataCount file names", ex);
		}
	}

	/**
	 * Rewrites filePath line by line into filePath + "1". A line containing oldString either
	 * becomes newString entirely (lineReplace true) or has each occurrence replaced; other lines
	 * are copied as they are. The temp file takes the original's place only if the original could
	 * be deleted. For example, with lineReplace true, "checkpoint_timeout = 15min   # note"
	 * becomes "checkpoint_timeout = 20min", dropping the rest of the line.
	 */
	public void modifyScriptFile(String filePath,String oldString,String newString,boolean lineReplace) throws Exception {
	    	String tempFileName = filePath+"1";
			String line;
			try (BufferedReader br = new BufferedReader(new FileReader(filePath));BufferedWriter bw=new BufferedWriter(new FileWriter(tempFileName))){
			while ((line = br.readLine()) != null){
			    if (line.contains(oldString))
		                    {
		                        if(lineReplace){
		                            // Replaces the whole line, so the result is exactly newString.
		                            line=line.replace(line,newString);
		                        } else {
		                                line = line.replace(oldString, newString);
		                        }
		                    }
			    // Lines are rejoined with the platform line separator, and a final one is always
			    // written, so a file read with other line endings comes out with the platform's.
			    bw.write(line, 0, line.length());
			    bw.newLine();
			}
		}
		catch (Exception e){
			e.printStackTrace();
			throw e;
			}
			// If the delete fails, the original stays unchanged and the "1" file is left beside
			// it.
			File original=new File(filePath);
			  File tempFile=new File(tempFileName);
			  if(original.delete())
			  {
					   tempFile.renameTo(original);
			   }
			  return ;
	}
	 /**
	  * Copies the named conf file to temporary_<name>, then rewrites the original from that copy
	  * with the versioned javassist jar name replaced by javassist.jar; the copy is deleted in
	  * finally.
	  */
	 public void updateWrapperClasspath(String fileName) throws Exception {
	        String serverDir = System.getProperty("server.dir");
	    	File wrapperFilePath = new File(serverDir + File.separator + "conf" + File.separator + fileName);
	        File tempWrapperFilePath = new File(serverDir + File.separator + "conf" + File.separator + "temporary_"+ fileName);
	        copyFile(wrapperFilePath, tempWrapperFilePath);
	        BufferedReader reader = null;
	        BufferedWriter writer = null;
	        try {
	            // The reader on the copy is opened before the FileWriter, which truncates the
	            // original; if the copy could not be made, the read fails first and the original
	            // is left intact.
	            reader = new BufferedReader(new InputStreamReader(Files.newInputStream(tempWrapperFilePath.toPath())));
	            writer = new BufferedWriter(new FileWriter(wrapperFilePath));
	            String currentLine = null;
	            while ((currentLine = reader.readLine()) != null) {
	            if (currentLine.contains("javassist-3.23.1-GA.jar")) {
	                writer.write(currentLine.replace("javassist-3.23.1-GA.jar", "javassist.jar"));
	                writer.newLine();
	            } else {
	                writer.write(currentLine);
	                writer.newLine();
	            }
	            }
	            logger.log(Level.INFO, "Migration Changes have been applied to {0} file", fileName);
	        } catch (Exception ex) {
	            logger.log(Level.SEVERE, ex.getMessage(), ex);
	        	throw ex;
	        } finally {
	            if (reader != null) {
	                reader.close();
	            } else {
	                logger.log(Level.INFO, "Can't able to initialize the reader for temporary_{0} file", fileName);
	            }
	            if (writer != null) {
	                writer.close();
	            } else {
	                logger.log(Level.INFO, "Can't able to initialize the writer for {0} file", fileName);
	            }
	            if (tempWrapperFilePath.exists()) {
	                logger.log(Level.INFO, "temporary_ {0} deleted : {1}", new Object[]{fileName, tempWrapperFilePath.delete()});
	            }
	        }
	    }
	 
	 /*
	  * Replaces UpdateManager.sh with UpdateManager.sh_new, keeping the configured memory value
	  */
		public void handleUpdMgrScript() throws Exception {
			// On Windows only UpdateManager.sh_new is removed. Elsewhere the old script is read
			// for its memory setting before it is deleted and _new is renamed in its place, so
			// that order must stay.
			String serverHome = System.getProperty("server.dir");
			String osName = (System.getProperty("os.name")).trim().toLowerCase(Locale.ENGLISH);
	        if (osName.indexOf("windows") != -1){
				new File(serverHome + File.separator + "bin" + File.separator + "UpdateManager.sh_new").delete();
	        } else {
			String newUpdScript = serverHome + File.separator + "bin" + File.separator + "UpdateManager.sh_new";
			String oldRestoreScript = serverHome + File.separator + "bin" + File.separator + "UpdateManager.sh";
	            try {
	                  modifyUpdMgrScripts(oldRestoreScript, newUpdScript);
	                  //Renaming updatemanager.sh_new as updatemanager.sh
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
	     * Takes the memory value from the first line of the old script that does not start with
	     * "rem " and contains the marker: the token starting four characters past the marker's
	     * position and ending at the next space. In each matching line of the new script, the
	     * matched text is replaced by a string ending in that value. The new script is read fully
	     * into a buffer before it is reopened for writing, because FileWriter truncates the file
	     * on open.
	     */
	    private void modifyUpdMgrScripts(String oldRestoreFile, String newRestoreFile) throws Exception {
	        //To migrate -xms and -xmx from updatemanager script
	        logger.log(Level.INFO, "Going to migrate -Xms and -Xmx values from Updatemnager.sh to Updatemanager.sh_new");
	        StringBuffer fileContent = new StringBuffer();
	        BufferedReader br = null;
	        BufferedWriter bw = null;
	        String maxMemory = "";
	        try {
	        	br = new BufferedReader(new FileReader(oldRestoreFile));
	        	String line = null;
	            while ((line = br.readLine()) != null) {
	                if (!line.startsWith("rem ") && line.contains("")) {
	                    String subStr = line.trim().substring(line.trim().indexOf("") + 4);
	                    maxMemory = subStr.split(" ")[0];
	                    break;
	                }
	            }
	            
	            // The first reader is closed before br is reassigned, so only the second one is
	            // left for the finally block.
	            br.close();
	            
	            br = new BufferedReader(new FileReader(newRestoreFile));
	            line = null;
	            while ((line = br.readLine()) != null) {
	                if (!line.startsWith("rem ") && line.contains("")) {
	                	line = line.replace("", "" + maxMemory);
	                }
	                // Lines are rejoined with "\n", so the new script ends with a line break.
	                fileContent.append(line + "\n");
	            }
	            
	            bw = new BufferedWriter(new FileWriter(newRestoreFile));
	            bw.write(fileContent.toString());
	        } catch (Exception e) {
	            e.printStackTrace();
	            throw e;
	        } finally {
				if(br != null) br.close();
				if(bw != null) bw.close();
			}

	    }

	    
	    /*
		 * This method will read and return the content of File.
		 */
		public static String readFile(String filePath) {
			// Returns null for a null path or a file that does not exist; otherwise returns the
			// text with each line ended by System.lineSeparator(), so "a\r\nb" read on Linux comes
			// back as "a\nb\n". Read errors are logged and whatever was read so far is returned,
			// so a caller cannot tell partial content from a full read.
			if (filePath == null) {
				return null;
			}
			String line = null;
			StringBuilder fileContent = new StringBuilder();
			
			try {
				File fileToRead = new File(filePath);
				// getCanonicalPath resolves ".." and relative parts for the log and the reader; it
				// can throw IOException, which the catch below swallows, giving an empty string.
				String canonicalFilePath = fileToRead.getCanonicalPath();
				logger.log(Level.INFO, "Reading File : {0}", canonicalFilePath);

				if (!fileToRead.exists()) {
					logger.severe("Source File doesn't Exist : " + canonicalFilePath);
					return null;
				}

	            BufferedReader br = new BufferedReader(new FileReader(canonicalFilePath));
	
	            try{
	            	while ((line = br.readLine()) != null) {
	                    fileContent.append(line).append(System.lineSeparator());
	                }
                }catch(IOException e){
	                logger.log(Level.INFO, "I/O exception while reading file->{0}",filePath);
	                e.printStackTrace();
                }finally {
					try{
						br.close();
					} catch (IOException ex) {
						logger.log(Level.INFO, "I/O exception while reading file->{0}",filePath);
					}
				}

			} catch (FileNotFoundException f) {
				logger.log(Level.INFO, "File not found exception while reading file->{0}",filePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return fileContent.toString();
		}
	
	 //delete the external api usage entries whose URL is longer than 45 characters
	 public void removeExternalAPIUsageData() throws Exception {
	        // LENGTH is typed BIGINT, so the comparison with 45 is numeric: a URL of 46 characters
	        // is deleted and one of exactly 45 is kept.
	        try {
			Column name = Column.createFunction("LENGTH", new Object[] { Column.getColumn("ExternalAPIUsage", "URL")});
		    name.setDataType("BIGINT");
	        name.setColumnAlias("LENGTH");
		    Criteria crit = new Criteria(name, 45, QueryConstants.GREATER_THAN);
	            DataAccess.delete("ExternalAPIUsage", crit);
	            logger.log(Level.SEVERE, "EXTERNALAPIUSAGE data removed");
	        } catch (Exception e) {
	            logger.log(Level.SEVERE, "EXTERNALAPIUSAGE data not removed");
	            throw e;
	        }
	    }
	//sending ha.conf to other node during HA upgrade
	@Override
	public void copyFilesToPeer(final String appFolderName) throws Exception {
		// Runs only when the HAMODE row says "Enabled". It reads the peer address and share from
		// tools/HighAvailability/ha.conf, and the replication user and stored password from
		// conf/ha.conf. It then maps the share with net use, copies ha.conf with robocopy into the
		// peer's conf folder under appFolderName, and runs a second net use command on the same
		// share. Any exception is logged and swallowed, and the finally block destroys the process
		// and closes both readers.
		logger.log(Level.INFO, "inside copyFilesToPeer() method");
		Process p = null;
		FileReader reader = null;
		FileReader readerSrc = null;
		try {
			String hamode = "Disabled";
			String peer_machine_ip = "";
			String shareName = "";
			String netUsePrefix = "";
			String netuseSuffix = "";
			String userName = "";
			String password = "";
			Criteria hamodeCriteria = new Criteria(Column.getColumn("HAConfig", "CATEGORY"), "HAMODE",
					QueryConstants.EQUAL);
			// With no HAMODE row the method returns at once; the finally block still runs but has
			// nothing to close.
			DataObject haconfigDO = DataAccess.get("HAConfig", hamodeCriteria);
			if (haconfigDO == null || haconfigDO.isEmpty()) {
				return;
			}
			Row hamodeRow = haconfigDO.getRow("HAConfig");
			hamode = (String) hamodeRow.getString("PARAMVALUE");
			if ("Enabled".equals(hamode)) {
				String haFilePath = System.getProperty("server.dir") + File.separator + "tools" + File.separator
						+ "HighAvailability";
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
				// CryptoUtil.decrypt turns the stored value into the text that is placed on the
				// net use command line.
				password = CryptoUtil.decrypt(password);
				netUsePrefix = "net use \"\\\\" + peer_machine_ip + "\\" + shareName + "\" /user:" + userName + " "
						+ password;
				netuseSuffix = "net use \"\\\\" + peer_machine_ip + "\\" + shareName + "";
				UpdateManagerUtil.executeNetUseCommand(netUsePrefix);
				List<String> commandList = new ArrayList<String>();
				// robocopy takes a source folder, a destination folder and file names, so only
				// ha.conf from the HighAvailability folder is copied, to
				// <peer>/<share>/<appFolderName>/conf.
				String command = "robocopy " + haFilePath + "  //" + peer_machine_ip + File.separator + shareName
						+ File.separator + appFolderName + File.separator + "conf " + "ha.conf";
				commandList.add("cmd");
				commandList.add("");
				commandList.add(command);
				p = UpdateManagerUtil.executeCommand(commandList, null, null);
				UpdateManagerUtil.dump(p, logger);
				// waitFor comes before exitValue, which would otherwise throw
				// IllegalThreadStateException while robocopy is still running.
				p.waitFor();
				int exitValue = p.exitValue();
				logger.log(Level.INFO, "Net use Process completed with exit code: [{0}]", new Object[] { exitValue });
				// Runs only when every step above succeeded; an earlier exception skips it.
				UpdateManagerUtil.executeNetUseCommand(netuseSuffix);
				logger.log(Level.INFO, "robocopy completed successfully");
			} else {
				logger.log(Level.INFO, "HA mode is not enabled in the application");
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception!", ex);
		} finally {
			if (p != null) {
				p.destroy();
			}
			if(reader != null) {
				reader.close();
			}
			if(readerSrc != null) {
				readerSrc.close();
			}
		}
	}
	//If the bundled DB (postgres) has the default (sdpadmin) password,randomly generate then update this password as new
	public void changePostgresDBUserDefaultPassword() throws Exception{
		try {
			// Acts only on a bundled postgres database. The credentials come from the database
			// params file. When the user is the default admin, or the alternate admin on an isSCP
			// install, and the password equals the fixed default, a random password from
			// PersistenceUtil is set through ChangePassword. Any failure is logged and rethrown.
			String databaseName = PersistenceInitializer.getConfigurationValue("DBName");
			if ("postgres".equalsIgnoreCase(databaseName)) {
				DBAdapter dbAdapter = (DBAdapter) RelationalAPI.getInstance().getDBAdapter();
				if (dbAdapter.isBundledDB()) {
                    Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
                    String username = dbProps.getProperty("username");
                    String password = dbProps.getProperty("password");
                    // Used only in log lines; the change itself uses the username read from the
                    // file.
                    String displayUserName = isSCP ? "scpadmin" : "sdpadmin";
					if (("sdpadmin".equals(username) && "".equals(password)) || (isSCP && "scpadmin".equals(username) && "".equals(password))) {
						logger.log(Level.INFO,
								"The bundled postgres database has default password for '{0}' user so going to update the randomly generated password",
                                displayUserName);
                        String newPassword = PersistenceUtil.generateRandomPassword();
						ChangePassword.changePassword(dbAdapter, username, password, newPassword);
                        logger.log(Level.INFO, "Successfully updated the new password for {0}", displayUserName);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Problem while updating the randomly generated password for postgres user(sdpadmin)", e);
            throw e;
        }
    }

	/**
	 * Updates the column configurations of the AutoAssignWsView list. The CheckBox column is left
	 * alone, and every other column gets the trimmed-message link. The Department column is also
	 * made searchable and sortable and is renamed to SuggestedDept with a new display key. All
	 * rows are written by one update at the end.
	 */
	public void updateListViewForAutoAssign() throws Exception{
		logger.log(Level.INFO, "Going to update ACColumnConfiguration for Auto Assign");
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ACCOLUMNCONFIGURATIONLIST"));		
		sq.addSelectColumn(Column.getColumn("ACCOLUMNCONFIGURATION", "CONFIGNAME"));
		sq.addSelectColumn(Column.getColumn("ACCOLUMNCONFIGURATION", "COLUMNALIAS"));
		sq.addSelectColumn(Column.getColumn("ACCOLUMNCONFIGURATION", "DISPLAYNAME"));
		sq.addSelectColumn(Column.getColumn("ACCOLUMNCONFIGURATION", "TRIM_MSG_LINK"));
		sq.addSelectColumn(Column.getColumn("ACCOLUMNCONFIGURATION", "SEARCHENABLED"));
		sq.addSelectColumn(Column.getColumn("ACCOLUMNCONFIGURATION", "SORTENABLED"));		
		Join j = new Join("ACCOLUMNCONFIGURATIONLIST" , "ACCOLUMNCONFIGURATION", new String[] {"NAME_NO"}, new String[] {"CONFIGNAME"}, Join.LEFT_JOIN);
		sq.addJoin(j);
		Criteria cri = new Criteria(Column.getColumn("ACCOLUMNCONFIGURATIONLIST", "NAME"), "AutoAssignWsView", QueryConstants.EQUAL);
		sq.setCriteria(cri);
		DataObject dataObj = DataAccess.get(sq);
		Iterator itr = dataObj.getRows("ACCOLUMNCONFIGURATION");
		while(itr.hasNext()) {
			Row row = (Row) itr.next();
			String columnAlias = row.getString("COLUMNALIAS");
			if(columnAlias.equalsIgnoreCase("CheckBox") ) {
				continue;
			}
			else {
				row.set("TRIM_MSG_LINK", "showTrimmedMessage");
				// After this rename a rerun finds SuggestedDept instead of Department, so the
				// search, sort and display changes apply once, while the link value is set again
				// on every run.
				if(columnAlias.equalsIgnoreCase("Department")) {
					row.set("SEARCHENABLED", true);
					row.set("SORTENABLED", true);
					row.set("DISPLAYNAME", "sdp.inventory.wsDetailView.ownerDetails.dept");
					row.set("COLUMNALIAS", "SuggestedDept");
				}				
				dataObj.updateRow(row);
			} 
                 
		}
		DataAccess.update(dataObj);		
		logger.log(Level.INFO, "Updated ACColumnConfiguration for Auto Assign.");
	}
		
	/**
	 * Inserts rather than updates a GlobalConfig row SOFTWARE / COMPLIANCE_MISMATCH with the value
	 * "true"; any failure is logged with its message and rethrown.
	 */
	public void handleMigrationForDuplicateSoftwareInstallation() throws Exception {
		try {
			logger.log(Level.INFO, "Populating global config entry to delete duplicate software installations and calculate compliance in schedule.");
			DataObject complianceMismatchDO = DataAccess.constructDataObject();
			Row complianceMismatchRow = new Row("GlobalConfig");
			complianceMismatchRow.set("CATEGORY", "SOFTWARE");
			complianceMismatchRow.set("PARAMETER", "COMPLIANCE_MISMATCH");
			complianceMismatchRow.set("PARAMVALUE", "true");
			complianceMismatchRow.set("DESCRIPTION","To calculate compliance when there is a discrepancy in the installation count.");
			complianceMismatchDO.addRow(complianceMismatchRow);
			DataAccess.add(complianceMismatchDO);
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while populating global config entry to delete duplicate software installations and calculate compliance in schedule" + e.getMessage());
			throw e;
		}
	}

	/**
	 * Finds the scheduled task of the ComplianceCalculation schedule and sets its TRANSACTION_TIME
	 * to -1 when it holds a value. Only the first Scheduled_Task row is changed, even if several
	 * tasks belong to that schedule. Nothing is written when no row matches or the value is null.
	 */
	public void updateComplianceScheduleTimeout() throws Exception {
		logger.log(Level.INFO, "Updating compliance schedule timeout.");
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Scheduled_Task"));
			sql.addSelectColumn(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"));
			sql.addSelectColumn(Column.getColumn("Scheduled_Task", "TASK_ID"));
			sql.addSelectColumn(Column.getColumn("Scheduled_Task","TRANSACTION_TIME"));
			sql.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
			sql.addJoin(new Join("Scheduled_Task", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
			sql.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "ComplianceCalculation", 0));
			DataObject dObj = DataAccess.get(sql);
			if (dObj.containsTable("Scheduled_Task")) {
				Row row = dObj.getFirstRow("Scheduled_Task");
				Integer transactionTime = (Integer) row.getInt("TRANSACTION_TIME");
				if (transactionTime != null) {
					row.set("TRANSACTION_TIME",-1);
					dObj.updateRow(row);
					DataAccess.update(dObj);
				}
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while updating compliance schedule timeout" + e.getMessage());
			throw e;
		}
	}


	//deletes a leftover "assetscanrunning.lck" file during the migration
	public void deleteAssetScanRunningLckFile() {
		String lckFilePath = SDDataManager.getInstance().getRootDir() + "bin" + File.separator + "assetscanrunning.lck";
		try {
			// The file is deleted only when it exists; a failed delete just skips the log line.
			if(new File(lckFilePath).exists() && new File(lckFilePath).delete()) {
				logger.log(Level.INFO, "assetscanrunning.lck file deleted");
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while deleting assetscanrunning.lck file");
		}
	}
		/**
		 * Sets the SSO session cookie name property in both the wrapper configuration and the run
		 * script's java options: JSESSIONIDAE for an asset build and JSESSIONIDSDP otherwise.
		 * isAssetBuild is unboxed, so null throws; that failure, like any other, is only logged.
		 * writeToFile is the last step, so an earlier failure skips it.
		 */
		public void addJSessionidCookieEntry(Boolean isAssetBuild) {
		logger.log(Level.INFO, "Going to add JSessionidcookie entry ");
		try {
			UpdateEnvironmentVariables updateEnvironmentVariables = UpdateEnvironmentVariables.getInstance();
			updateEnvironmentVariables.initialize();
			if(isAssetBuild) {
				updateEnvironmentVariables.addWrapperParameter("wrapper.java.additional","-Dorg.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME","JSESSIONIDAE", false);
				updateEnvironmentVariables.addRunJava_optsParameter("-Dorg.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME=\"JSESSIONIDAE\"", false);
			}else {
				updateEnvironmentVariables.addWrapperParameter("wrapper.java.additional","-Dorg.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME","JSESSIONIDSDP", false);
				updateEnvironmentVariables.addRunJava_optsParameter("-Dorg.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME=\"JSESSIONIDSDP\"", false);
				
			}
			updateEnvironmentVariables.writeToFile();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while setting jsessionid cookie entry", e);
		}

	}
    
    //removing the api users list view entries
    public void deleteAPIUsersViewFromListViewConfig() throws Exception {
        // Deletes the APIUsersView list views in three steps. It removes view configurations whose
        // name matches "APIUsersView*", then column configuration lists matching the same pattern,
        // and then rows of a third table whose TABLE_NAME is one of those two tables and whose
        // PATTERN matches "*APIUsersView". A failure in one step stops the later ones and is
        // passed to the caller.
        logger.log(Level.INFO, "Inside deleteAPIUsersViewFromListViewConfig()");
		
        Criteria criteria1 = new Criteria(new Column("VIEWCONFIGURATION", "VIEWNAME"), "APIUsersView*", QueryConstants.LIKE);
        DataAccess.delete("VIEWCONFIGURATION", criteria1);
		
        Criteria criteria2 = new Criteria(new Column("ACCOLUMNCONFIGURATIONLIST", "NAME"), "APIUsersView*", QueryConstants.LIKE);
        DataAccess.delete("ACCOLUMNCONFIGURATIONLIST", criteria2);
                
		Criteria criteria3 = new Criteria(new Column("", "TABLE_NAME"), new String[] {"ViewConfiguration", "ACColumnConfigurationList"}, QueryConstants.IN);
        Criteria criteria4 = new Criteria(new Column("", "PATTERN"), "*APIUsersView", QueryConstants.LIKE);
        criteria3 = criteria3.and(criteria4);
        DataAccess.delete("", criteria3);
        logger.log(Level.INFO, "Deleted APIUsersView listview entries in VIEWCONFIGURATION, ACCOLUMNCONFIGURATIONLIST and UVHVALUES");
	}
 public boolean handleMigrationForUEMCustomTruststore() throws Exception {
	logger.log(Level.INFO, "Handling Migration for UEM Custom Truststore Started");
	try {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Services"));
		sql.addSelectColumn(Column.getColumn("Services", "SERVICEID"));
		sql.addSelectColumn(Column.getColumn("Services", "CONFIGURATION"));
		sql.addSelectColumn(Column.getColumn("ServiceActionConfig", "SERVICEACTIONCONFIGID"));
		sql.addSelectColumn(Column.getColumn("ServiceActionConfig", "PARAM_VALUE"));
        Criteria uemCheck = new Criteria(Column.getColumn("Services", "SERVICENAME"),
            "UEM Products", 0);
		Join serviceActionJoin = new Join("Services", "ServiceAction", new String[] { "SERVICEID" },
            new String[] { "SERVICEID" }, 1);
		sql.addJoin(serviceActionJoin);
        Join serviceActionConfigJoin = new Join("ServiceAction", "ServiceActionConfig",
            new String[] { "SERVICEACTIONID" }, new String[] { "SERVICEACTIONID" },
            1);
		sql.addJoin(serviceActionConfigJoin);
		uemCheck = uemCheck.and(new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_KEY"), "url", 0));
		sql.setCriteria(uemCheck);
		DataObject dObj = DataAccess.get(sql);
		if (!dObj.containsTable("ServiceActionConfig")) {
			return false;
		}
		Row row = dObj.getFirstRow("ServiceActionConfig");
		String url = (String) row.getString("PARAM_VALUE");
		if (!url.startsWith("https")) {
			return false;
		}
		return true;
	}catch(Exception e) {
		logger.log(Level.INFO, "Exception while fetching details for services for UEM integration" + e.getMessage());
        	throw e;
	}
 }
    
 /**
  * Updates PARAM_VALUE on rows with the given PARAM_NAME whose CATEGORY matches category through
  * LIKE, so category acts as a match pattern rather than an exact value.
  */
 public void updateParamsInZohoReportConfiguration(String category, String paramName, String paramValue) throws DataAccessException {
        UpdateQuery query = new UpdateQueryImpl("ZohoReportsConfiguration");
        query.setUpdateColumn("PARAM_VALUE", paramValue);
        Criteria c = new Criteria(new Column("ZohoReportsConfiguration","PARAM_NAME"), paramName , QueryConstants.EQUAL);
        c=c.and(new Criteria(new Column("ZohoReportsConfiguration","CATEGORY"), category , QueryConstants.LIKE));
        query.setCriteria(c);
        DataAccess.update(query);
    }
    
 /**
  * Returns false only when an https UEM integration exists and the user declines the prompt;
  * without such an integration no prompt is shown and the result is true. Console mode adds a
  * yes/no hint to the text, and both modes call showMessage with the same dialog kind.
  */
 public boolean toShowMessageForUEMIntegration() throws Exception {
	String message;
	boolean canProceedUpgrade = true; 
	if(handleMigrationForUEMCustomTruststore())
	{
		message = "The UEM product integration is already available. However, to complete the migration process, please set up the custom trust store configurations after migration. We have added the custom trust store for enhanced security. \nGo to Admin > Integrations > Vendor > UEM Products and do the following:\nClick Test Connection and Save. \nSelect Trust security certificates.\nClick Test Connection and Save. ";
		if(!UpdateManager.isGUI()) {
			message = message + "\n\n\nEnter Yes(y) to proceed or No(n) to stop the upgrade.";
			canProceedUpgrade = showMessage(message, "showConfirmDialog","Alert!");
		}
		else {
			canProceedUpgrade=showMessage(message,"showConfirmDialog","Alert!");
		}
		if (!canProceedUpgrade) {
			logger.log(Level.INFO, "Note :: Exception in UEM integration showMessage during Migration");
			return false;
		}

   }
	return canProceedUpgrade;
}
    
    /**
     * Returns a fixed two-line message that points to an admin guide; nothing is looked up.
     */
    public String getMigrationMsgForProjectAssociationAPIChanges(){
		String message = "The request-project association related api's and input_data formats are modified. Kindly go through the below admin guide for more details.";
		message += "\nhttps://help.example/requests/associate_projects_torequests.html$api-format-changes";
		return message;
	}
    
    /**
     * Deletes DomainInfo rows whose name is exactly "-" and that have no linked directory info
     * row. The left join yields nulls in the SDActiveDirectoryInfo columns for such domains, and
     * the second criterion picks those out. The log line appears only when at least one row was
     * removed.
     */
    public void removeHyphenDomain() throws Exception {
        DeleteQuery domainQuery = new DeleteQueryImpl("DomainInfo");
        domainQuery.addJoin(new Join("DomainInfo","SDActiveDirectoryInfo" ,new String[]{"DOMAINID"}, new String[]{"DOMAIN_ID"}, Join.LEFT_JOIN));
        
        Criteria hyphenCriteria = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), "-", QueryConstants.EQUAL);
        Criteria adCriteria = new Criteria(Column.getColumn("SDActiveDirectoryInfo", ""), null, QueryConstants.EQUAL);
        domainQuery.setCriteria(hyphenCriteria.and(adCriteria));
        
        int rowsDeleted = DataAccess.delete(domainQuery);
        if(rowsDeleted != 0) {
        	logger.log(Level.INFO,"Removed the unwanted domain from domaininfo table");
        }
    }
    /**
     * Writes "au.ServicePack" into one UpgradeHistory column on every row where the criterion
     * column is null, in a single update query.
     */
    public void ppmTypeForOldUpgrades() throws Exception {
		Criteria cr = new Criteria(Column.getColumn("UpgradeHistory", ""), null, QueryConstants.EQUAL);
        UpdateQuery uq  = new UpdateQueryImpl("UpgradeHistory");
        uq.setCriteria(cr);
        uq.setUpdateColumn("", "au.ServicePack");
		DataAccessUtil.getInstance().update(uq);

	}
	
	
    /**
     * Does the same swap as handleUpdMgrScript but without carrying the memory value over. On
     * non-Windows hosts, when UpdateManager.sh_new exists, the old script is deleted and _new is
     * renamed in its place; on Windows nothing happens.
     */
    public void renameUMscripts()
	{
		logger.log(Level.INFO,"Inside renameUMscripts");
		String serverHome = System.getProperty("server.dir");
        String osName = (System.getProperty("os.name")).trim().toLowerCase(Locale.ENGLISH);
        if (osName.indexOf("windows") != -1){
	           //Do Nothing 
	      } else {
	    	  if(new File(serverHome + File.separator + "bin" + File.separator + "UpdateManager.sh_new").exists()) {
	  			//Renaming updatemanager.sh_new as updatemanager.sh
	    		  new File(serverHome + File.separator + "bin" + File.separator + "UpdateManager.sh").delete();
	    		  String newScript = serverHome + File.separator + "bin" + File.separator + "UpdateManager.sh_new";
	    		  String oldScript = serverHome + File.separator + "bin" + File.separator + "UpdateManager.sh";
	    		  File newscript = new File(newScript);
	    		  newscript.renameTo(new File(oldScript));
	    	  }
		}
		logger.log(Level.INFO,"Exiting renameUMscripts Successfully");
	}
	
	/**
	 * Scans DomainInfo 100 rows at a time and returns true at the first non-empty name that the
	 * pattern does not fully match. Unlike the loanable-asset loop, rows are not changed here, so
	 * the start index moves on by 100 each pass (0, 100, 200 ...) until a page comes back empty.
	 * Query errors are logged and give false.
	 */
	private boolean handleMigrationForWindowsDomainScan(){
		logger.log(Level.INFO, "Handling Migration for Windows Domain Scan Started");
		boolean toShowMesage = false;
		try{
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
			
			while(dObj.containsTable("DomainInfo")){
				Iterator rows = dObj.getRows("DomainInfo");
				while(rows.hasNext()){
					Row domainInfoRow = (Row)rows.next();
					String domainName = (String)domainInfoRow.get("DOMAINNAME");
					if(domainName != null && !domainName.isEmpty()){
						Matcher m = p.matcher(domainName);
				        // matches() must cover the whole name, so a name that only contains an
				        // allowed part still counts as not matching.
				        if(!m.matches()){
				        		toShowMesage = true;
				        		return toShowMesage;
				        }
					}
				}
				startIndex += noOfRows;
				sql.setRange(new Range(startIndex, noOfRows));
				dObj = DataAccess.get(sql);
			}
			
		}catch(Exception e){
			logger.log(Level.INFO, "Exception while fetching details for domaininfo for Windows Domain Scan"+e.getMessage());
		}
		return toShowMesage;
	}

	/**
	 * The message differs only in the navigation path for isSCP installs. The dialog is shown, and
	 * true returned, only when some domain name fails the pattern; the dialog offers no choice, so
	 * the result depends only on the scan.
	 */
	public boolean toShowMessageForWindowsDomainScan() throws Exception{
		String message;
		message = "Post upgrade,the domain name format will be changed."
                +"Go to Discovery > Windows Domain Scan and edit the domain names according to the new format.\n"
                +"Domain names can contain only alphanumeric characters separated by hyphens or periods"
                +" and they should not commence or conclude  with a period (.) ";
		if(isSCP){
			message = "Post upgrade,the domain name format will be changed."
					  +"Go to Windows Domain and edit the domain names according to the new format.\n"
		              +"Domain names can contain only alphanumeric characters separated by hyphens or periods"
		              +" and they should not commence or conclude  with a period (.) ";
		}
		if(handleMigrationForWindowsDomainScan()) {
			if(!UpdateManager.isGUI()) {
				message = message + "\n\n\nEnter ok to proceed";
				showMessage(message,"showMessageDialog","Alert!");
			}
			else {
				showMessage(message,"showMessageDialog","Alert!");
			}
			return true;
		}
		return false;
	}
    
/**
 * Sets param=value in zreports/uploadtool/conf/common_params.conf under user.dir, and does nothing
 * if that file does not exist. If any line already equals the pair, ignoring case, it returns
 * without writing. Otherwise lines containing param are replaced by the pair and the file is
 * rewritten with "\n" endings. When no line matched, the pair is added at the end, so an empty
 * file becomes just the pair.
 */
public void addUpdateCommon_ParamsFile(String param, String value) throws  Exception{
		
		String serverHome = System.getProperty("user.dir");
		String filedir = serverHome + File.separator + "zreports" + File.separator + "uploadtool" + File.separator + "conf" + File.separator + "common_params.conf";
		
		if(new File(filedir).exists()){
		String updateLine = param + "=" + value;
		String content = null;
		BufferedReader bfr = null;
		boolean isUpdate = false;
		try{
			String line = null;
			bfr = new BufferedReader(new FileReader(filedir));
			while((line = bfr.readLine())!=null){
				if(line.equalsIgnoreCase(updateLine)){
					return;
				}else if (line.contains(param)) {
					// contains() matches param anywhere in the line: with param "port" and value
					// "9", a line "dbport=1" is also rewritten to "port=9".
					line = updateLine;
					isUpdate = true;
				}

				if(content == null){
					content = line + "\n";
				}else{
					content = content + line + "\n";
				}
			}
			if(!isUpdate){
				if(content == null){
					content = updateLine + "\n";
				}else{
					content = content + updateLine + "\n";
				}
			}
		}catch(Exception e){
			logger.log(Level.INFO, "Exception in reading the content from the common_params.conf" + e.getMessage());
		}finally{
			if (bfr!=null) {
				bfr.close();
			}
		}
		// A read failure is only logged above, so the write then uses whatever content was
		// collected.
		FileWriter fw = null;
		try {
			fw = new FileWriter(filedir);
			fw.write(content);
		  }catch(Exception e){
  			throw new Exception("Exception in writing the common_params.conf" +e.getMessage());
  		   }finally{
       		  if(fw!=null){
    				fw.close();
    			}
    		}
		} 
	}
    
    /**
     * Lowercases COLUMNNAME in every audit diff row whose parent audit row has the fixed ENTITY
     * value, in one update query with an inner join. The function column's type is set to CHAR so
     * the query layer treats the lower() result as text.
     */
    public void handleTFAHistory() throws DataAccessException{
		UpdateQuery uQuery = new UpdateQueryImpl("AdminAuditHistoryDiff");
		Column columnObj = Column.createFunction("lower", new Object[]{new Column("AdminAuditHistoryDiff", "COLUMNNAME")});
	    columnObj.setType(java.sql.Types.CHAR);
	    uQuery.setUpdateColumn("COLUMNNAME",columnObj);
	    Join join = new Join("AdminAuditHistoryDiff","AdminAuditHistory",new String[]{"HISTORYID"},new String[] {"HISTORYID"},Join.INNER_JOIN);
		uQuery.addJoin(join);
		Criteria criteria = new Criteria(Column.getColumn("AdminAuditHistory","ENTITY"),"",QueryConstants.EQUAL);
		uQuery.setCriteria(criteria);
		DataAccess.update(uQuery);
		logger.log(Level.INFO, "Updated ADMINAUDITHISTORY for TFA Portal Specific");
	}
    
    /**
     * Returns true after a blocking alert when enabled EWS mail servers with a matching URL are
     * set up for any portal that is neither license-expired nor retired. Otherwise it returns
     * false. In that case, if expired or retired portals had such servers, their mail server rows
     * are deleted after an info alert. Asset explorer builds check only the outgoing table and
     * skip portal classification, so any match there makes the method return true.
     */
    public static boolean isO365UsingEWSConfigured(boolean isAssetExplorer) {
    	logger.log(Level.INFO, "Inside isO365UsingEWSConfigured - isAssetexplorer ? {0}",isAssetExplorer);
		Map<Long,String> portalDetails = new HashMap<Long,String>();
		List<Long> incorrectPortals = new ArrayList<Long>();
		List<Long> excludedPortals = new ArrayList<Long>();
		List<Long> licenseExpiredPortals = new ArrayList<Long>();
		List<Long> retiredPortals = new ArrayList<Long>();
		Map<Long,List<Row>> toBeDeletedRows = new HashMap<Long,List<Row>>();
		Map<String,String> tables  = new HashMap<String,String>();

		// Incoming servers are checked only when isAssetExplorer is false.
		if(!isAssetExplorer) {
			tables.put("IncomingEWSServer", "SERVERURL");
		}	
		tables.put("OutgoingEWSServer", "SERVERURL");

        HashMap<Long,String> helpdeskDetails = (HashMap<Long, String>) MDHSettings.getInstance().getAllHelpdeskNames();
		if(!isAssetExplorer) {
			for(Long helpdeskId : helpdeskDetails.keySet()) {
				// License expiry is tested first, so a portal that is both expired and retired is
				// listed only as expired; every portal also goes into portalDetails for the
				// messages.
				if (MDHSettings.getInstance().isLicenseExpiredHelpdesk(helpdeskId)) {
					licenseExpiredPortals.add(helpdeskId);
				}else if(MDHSettings.getInstance().isRetiredHelpdesk(helpdeskId)) {
					retiredPortals.add(helpdeskId);
				}
				portalDetails.put(helpdeskId, helpdeskDetails.get(helpdeskId));
			}
			// -1 stands for mail rows with no HELPDESKID, which isOffice365Enabled reports as -1,
			// and gives them a name in the messages.
			portalDetails.put(-1L, "ESM Directory");
			logger.log(Level.INFO, "Retired portals::{0} and other portals::{1}",new Object[] {retiredPortals,portalDetails});
		}
		
		// tables is a HashMap, so the order of the two tables is unspecified. Portals found in the
		// first table are added to excludedPortals, and the second query leaves them out.
		for(String tableName : tables.keySet()) {			
             List<Long> O365EnabledPortals = isOffice365Enabled(tableName,tables.get(tableName),excludedPortals,toBeDeletedRows,licenseExpiredPortals, retiredPortals,isAssetExplorer);
             if(!O365EnabledPortals.isEmpty()) {
            	 incorrectPortals.addAll(O365EnabledPortals);
            	 excludedPortals.addAll(O365EnabledPortals);
             }
		}

		if(!incorrectPortals.isEmpty()) {
			logger.log(Level.INFO, "Going to show MoveToGraph dialog for portals ::{0} and stop the migration",incorrectPortals);
			StringBuilder sb = new StringBuilder();
			String portalMessage = "";
			if(!isAssetExplorer) {
			 // Message cases: [-1, 5] becomes " in the ESM Directory and <name of 5> portal(s)",
			 // [-1] becomes " in the ESM Directory", and [5, 6] becomes " in the <5> and <6>
			 // portal(s)". For asset explorer builds the portal part stays empty.
			 if(incorrectPortals.size() > 1 && incorrectPortals.contains(-1L)) {				
				incorrectPortals.remove(Long.valueOf(-1L));
				portalMessage = " in the ESM Directory and " + getPortalWithNames(portalDetails, incorrectPortals) + " portal(s)";
			 }
			 else if(incorrectPortals.contains(-1L)) {
				portalMessage = " in the ESM Directory"; 
			 }
			 else {
				portalMessage = " in the " + getPortalWithNames(portalDetails, incorrectPortals) + " portal(s)";  
			 }
			}
			String message = "Migration is stalled because the Exchange Online mailboxes are configured using the EWS"+ portalMessage +". "
					 +"EWS is no more supported for Exchange Online mailboxes.\n\n"
					 +"To restart migration, configure the mailboxes using another connection protocol (recommended: Microsoft Graph).";
					showAlert("Migration Halted",message,true);
			return true;
		}else if(licenseExpiredPortals.isEmpty() && retiredPortals.isEmpty()){
			logger.log(Level.INFO, "Office365 mailboxes not configured using EWS in the application");

		}else {
		 // Builds the portal list for the info message; for example, retired [3] and expired [4,
		 // 5] give "retired portals (A) and license-expired portals (B and C)".
		 StringBuilder sb = new StringBuilder();
		 if(!retiredPortals.isEmpty()) {
			sb.append("retired portals (")
			.append(getPortalWithNames(portalDetails,retiredPortals))
			.append(")");
		}	
			
		if(!licenseExpiredPortals.isEmpty()) {
			sb.append(retiredPortals.isEmpty() ? "" : " and ");
			sb.append("license-expired portals (")
		   .append(getPortalWithNames(portalDetails,licenseExpiredPortals))
		   .append(")");
		}
		String message = "The Exchange Online mailboxes of " + sb + " are configured using the EWS. "
				         + "EWS is no more supported for Exchange Online mailboxes. "
					     + "During migration, the mail settings of these portals will be deleted.\n\n"
				         + "Post migration, if you renew the licenses, configure the mailboxes using another connection protocol (recommended: Microsoft Graph).";
         showAlert("Info",message,true);
				   
		  // Rows are deleted one at a time; a failure on one row is printed and the rest are still
		  // tried.
		  for(Long helpdeskId : toBeDeletedRows.keySet()) {
			  List<Row> rows = toBeDeletedRows.get(helpdeskId);
			  logger.log(Level.INFO, "Going to delete for portal ::{0} - {1} and rows::{2}",new Object[] {helpdeskId,portalDetails.get(helpdeskId),rows});
			  for(Row mailRow : rows) {try {
				 DataAccess.delete(mailRow);
			  } catch (Exception ex) {
				  ex.printStackTrace();
			  }}
		  }
		}
		return false;
	}

	/**
	 * Each name is prefixed with "," except the last, which gets " and ", and then the first
	 * character is cut off. For [1, 2, 3] with names A, B and C this builds ",A,B and C" and
	 * returns "A,B and C". A single portal returns its name alone, and an empty list returns "".
	 */
	private static String getPortalWithNames(Map<Long, String> portalDetails, List<Long> portals) {
		String portalNames = "";
		try {
			if(!portals.isEmpty()) {
				if(portals.size() == 1) {
					portalNames = portalDetails.get(portals.get(0));
				}else {
					StringBuilder sb = new StringBuilder();
					int size = portals.size();
					for(int i = 0; i < size ; i++) {
						sb.append(i == (size -1) ? " and " : ",")
						.append(portalDetails.get(portals.get(i)));				
					}
					portalNames = sb.substring(1);
				}
			}
		
	   }catch(Exception ex) {
		   ex.printStackTrace();
	   }
		return portalNames;
    }
    
	/**
	 * In GUI mode the text is wrapped in <html> with line breaks removed rather than turned into
	 * <br>, so "mailboxes.\n\nTo restart" shows as "mailboxes.To restart", and the link appears in
	 * a separate clickable label. In console mode the link is appended to the text and shown
	 * through showMessage; any failure there is printed and ignored.
	 */
	private static void showAlert(String title, String message, boolean showLink) {
		if(String.valueOf(UpdateManager.isGUI()).equalsIgnoreCase("true")) {
	    	if(showLink) {
		      message = message + " Check the below announcement for more details";
	      }
		  message = "<html>" + message.replaceAll("\n", "") + "</html>";
		  showAlertInDialog(title,message,showLink);
	   } else {
		    try {
		    	if(showLink) {
		    		message = message + " Check the announcement for more details - \""+ getProductSpecificEWSAnnouncementLink() +"\"" ;
		    	}
		    	showMessage(message,"showMessageDialog",title);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	    }
	}
	
	/**
	 * Returns the helpdesk ids of enabled rows in tableName whose columnName matches the fixed URL
	 * pattern, using -1 for rows without an id. When not on an asset explorer build, rows of
	 * portals in the expired or retired lists go into toBeDeletedRows instead of the result. On
	 * any exception it prints the trace and returns what it has collected so far.
	 */
	private static List<Long> isOffice365Enabled(String tableName,String columnName,List<Long> excludedPortals,Map<Long,List<Row>> toBeDeletedRows,
			List<Long> licenseExpiredPortals,List<Long> retiredPortals,boolean isAssetExplorer) {
		List<Long> portals = new ArrayList<Long>();
		try {
			SelectQuery mailQuery = new SelectQueryImpl(Table.getTable(tableName));
			mailQuery.addSelectColumn(Column.getColumn(tableName, ""));
			mailQuery.addSelectColumn(Column.getColumn(tableName, "SERVERURL"));
			mailQuery.addSelectColumn(Column.getColumn(tableName, "HELPDESKID"));
		
			Criteria enabledCriteria = new Criteria(Column.getColumn(tableName, "ISENABLED"), true, QueryConstants.EQUAL);			
			// Rows with a null HELPDESKID pass this filter even when -1 is in excludedPortals,
			// since the criterion is HELPDESKID null OR not among the excluded ids.
			if(!isAssetExplorer && !excludedPortals.isEmpty()) {
				Criteria helpdeskCriteria = new Criteria(Column.getColumn(tableName, "HELPDESKID"), null, QueryConstants.EQUAL);			
				helpdeskCriteria = helpdeskCriteria.or(new Criteria(Column.getColumn(tableName, "HELPDESKID"), excludedPortals.toArray(), QueryConstants.NOT_IN));
				enabledCriteria = enabledCriteria.and(helpdeskCriteria);
			}
			enabledCriteria = enabledCriteria.and(new Criteria(Column.getColumn(tableName, columnName), "*office365*", QueryConstants.LIKE,false));
			mailQuery.setCriteria(enabledCriteria);
			DataObject dataObject = DataAccess.get(mailQuery);
			logger.log(Level.INFO, "O365 dataobject for {0} ::{1}",new Object[] {tableName,dataObject});
			// Asset explorer builds take only the first matching row's HELPDESKID, which may be
			// null; a one-element list is still returned, and the caller then returns true.
			if(!dataObject.isEmpty()) {
				if(!isAssetExplorer) {
					Iterator rowIterator = dataObject.getRows(tableName);				
					while(rowIterator.hasNext()) {
						Row mailRow = (Row) rowIterator.next();
						Long helpdeskId = (Long) mailRow.getLong("HELPDESKID");
						// A null id is never in the expired or retired lists, so rows without a
						// portal always count toward the result.
						if(helpdeskId != null && (licenseExpiredPortals.contains(helpdeskId) || retiredPortals.contains(helpdeskId))) {
							List<Row> portalRows = toBeDeletedRows.get(helpdeskId);
							if(portalRows == null) {
								portalRows= new ArrayList<Row>();
								portalRows.add(mailRow);
								toBeDeletedRows.put(helpdeskId, portalRows);
							}else {
								portalRows.add(mailRow);
							}
						}else {
							portals.add((helpdeskId == null)? -1L : helpdeskId);
						}
					}
				}else {
					portals.add((Long) dataObject.getFirstValue(tableName, "HELPDESKID"));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		logger.log(Level.INFO, "O365 configured using EWS portals ::{0} for {1}",new Object[] {portals,tableName});
		return portals;
	}
	
	/**
	 * Picks one of three announcement links by license, testing MSP before SCP; the result is used
	 * both in the console text and by the dialog label and its click handler.
	 */
	private static String getProductSpecificEWSAnnouncementLink(){
		String link = "https://community.example/portal/en/community/topic/end-of-life-announcement-for-exchange-web-services-ews-for-exchange-online";
		if(ServiceDeskUtil.isMSPLicense()) {
		   link = "https://community.example/portal/en/community/topic/end-of-life-announcement-for-microsoft-exchange-web-services-ews-for-exchange-online";
		}else if(ServiceDeskUtil.isSCPLicense()) {
		   link = "https://community.example/portal/en/community/topic/end-of-life-announcement-for-microsoft-exchange-web-services-ews-for-exchange-online-10-4-2024";
		}
		return link;
	}

	/**
	 * Shows the message in a fixed 800x100 label so long HTML text wraps, and, when showLink is
	 * set, a second label holding the link below it. The dialog's parent comes from
	 * UpdateManagerUtil.getParent(), so the dialog opens over that window.
	 */
	private static void showAlertInDialog(String title, String message, boolean showLink) {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		//width 1036   height 265
		panel.setBounds(6, 6, 1036, 265);
		JLabel lblNewLabel = new JLabel(message);
		lblNewLabel.setVerticalAlignment(SwingConstants.TOP);
		lblNewLabel.setHorizontalAlignment(SwingConstants.LEFT);
		lblNewLabel.setPreferredSize(new Dimension (800, 100));
		c.gridx = 0;
		c.gridy = 0;
		c.anchor=GridBagConstraints.LINE_START;
		panel.add(lblNewLabel,c);
		if(showLink) {
			// JLabel does not follow anchors in its HTML, so the mouse listener below opens the
			// link with Desktop.browse and shows a hand cursor while the pointer is over the
			// label.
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
							Desktop.getDesktop().browse(new URI(getProductSpecificEWSAnnouncementLink()));
						} catch (IOException | URISyntaxException ex) {
							ex.printStackTrace();
						}
					}
				});
			GridBagConstraints c1= new GridBagConstraints();
			c1.gridx = 0;
			c1.gridy = 1;
			c1.anchor=GridBagConstraints.LINE_START;
			c1.insets = new Insets(6, 0, 5, 0);
			panel.add(lblNewLabel_1,c1);
		}
		// JOptionPane.showMessageDialog blocks until the user closes the dialog.
		JOptionPane.showMessageDialog(com.adventnet.tools.update.UpdateManagerUtil.getParent(), panel,title,JOptionPane.INFORMATION_MESSAGE);
	}

    
	/**
	 * Copies wrapper.conf to wrapper1.conf, then rewrites wrapper.conf from that copy with every
	 * line trimmed. When prodName equals the fixed literal, an SPSFileHandler.jar entry numbered
	 * 29 is written after any line containing wrapper.java.classpath.28, and one numbered 31 after
	 * any line containing classpath.30. The copy is deleted in finally.
	 */
	public void updateWrapperAddJar(String prodName) throws IOException {
		String serverDir = System.getProperty("server.dir");
		String sep = File.separator;
		String file = serverDir + sep + "conf" + sep + "wrapper.conf";
		String file1 = serverDir + sep + "conf" + sep + "wrapper1.conf";
		copyFile(new File(file), new File(file1));
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file));
				BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(Paths.get(file1))))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Trimming removes indentation from every line, including lines that are otherwise
				// unchanged.
				line = line.trim();
				writer.write(line, 0, line.length());
				writer.newLine();
				// Each new entry is written right after the line it follows, so the classpath
				// numbering stays in order in the file.
				if (prodName.equals("") ) {
					if(line.contains("wrapper.java.classpath.28")) {
						String tempLine = "wrapper.java.classpath.29=../lib/SPSFileHandler.jar";
						writer.write(tempLine, 0, tempLine.length());
						writer.newLine();
					}
					if(line.contains("wrapper.java.classpath.30")) {
						String tempLine = "wrapper.java.classpath.31=../lib/SPSFileHandler.jar";
						writer.write(tempLine, 0, tempLine.length());
						writer.newLine();
					}
				}
			}
			writer.flush();
		}catch (Exception e){
			logger.log(Level.INFO, "Error while updating SPSHandler JAR entry in wrapper.conf.", e);
			throw e;
		}finally {
			new File(file1).delete();
		}
	}

	/**
	 * For each portal, loads the ModuleDelimiter rows into a map and checks whether BaseDelimiter
	 * differs from "##". If it does, the Request notification subjects are rewritten in SQL: with
	 * BaseDelimiter "$$" and Request delimiter "REQ", the text "##REQ-<entityId>##" becomes
	 * "$$REQ-<entityId>$$". A failure for one portal is logged and the loop goes on, and the
	 * thread's helpdesk id is restored in finally.
	 */
	public static void updateModuleDelimiter(){
		logger.info("Going to check delimiters of NotificationContent in Request Module");
		String defaultDelimiter = "##";
		Long currentHelpDeskPortal = MDHThreadLocal.getHelpdesk();
		try {
			HashMap<Long, String> helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
			for (Long helpdeskId : helpdeskDetails.keySet()) {
				try {
					MDHThreadLocal.setHelpdeskId(helpdeskId);
					DataObject delimiterDO = DataAccessUtil.getInstance().get("ModuleDelimiter", (Criteria) null);
					Iterator delimiterDORows = delimiterDO.getRows("ModuleDelimiter");
					HashMap delimiterMap = new HashMap();
					while (delimiterDORows.hasNext()) {
						Row delimiterRow = (Row) delimiterDORows.next();
						String mod = (String) delimiterRow.get("MODULE");
						String delimiter = (String) delimiterRow.get("DELIMITER");
						delimiterMap.put(mod, delimiter);
					}
					// A portal without a BaseDelimiter row gives null here, and the equals call
					// then throws into the per-portal catch.
					String currentDelimiter = (String) delimiterMap.get("BaseDelimiter");
					if (!currentDelimiter.equals(defaultDelimiter)) {
						logger.info("Going to update Default delimiter ( " + defaultDelimiter + " ) is different as current delimiter : " + currentDelimiter);
						String module = "Request";
						String modDelimiter = (String) delimiterMap.get(module);
						String entityId = "";
						String oldDelimiter = defaultDelimiter + modDelimiter + "-" + entityId + defaultDelimiter;
						String modifiedDelimiter = currentDelimiter + modDelimiter + "-" + entityId + currentDelimiter;
						UpdateQuery updateQuery = new UpdateQueryImpl("NotificationContent");
						Column modTitle = Column.createFunction("REPLACE", new Object[]{Column.getColumn("NotificationContent", "SUBJECT"), oldDelimiter, modifiedDelimiter});
						Criteria notificationCrit = new Criteria(Column.getColumn("NotificationContent", "MODULE"), module, QueryConstants.EQUAL);
						// The REPLACE function column, typed JAVA_OBJECT, becomes the new SUBJECT,
						// so the replacement runs in the database for all matched rows in one
						// statement.
						modTitle.setType(java.sql.Types.JAVA_OBJECT);
						updateQuery.setCriteria(notificationCrit);
						updateQuery.setUpdateColumn("SUBJECT", modTitle);
						logger.log(Level.INFO, "modified title value::{0}", modTitle);
						DataAccess.update(updateQuery);
					} else {
						logger.info("Default delimiter ( " + defaultDelimiter + " ) is same as current delimiter : " + currentDelimiter);
					}
				}catch (Exception e){
					logger.log(Level.SEVERE, "Exception while updating Request Module Delimiter for the portal : {0}", helpdeskId);
					e.printStackTrace();
				}
			}
		}catch (Exception e){
			logger.log(Level.SEVERE, "Exception in Updating Request Module Delimiter" ,e);
		} finally {
			MDHThreadLocal.setHelpdeskId(currentHelpDeskPortal);
		}
	}

	public void skipSummaryReportDeletion(XmlChangeNotifyObject doXmlObject){
		logger.log(Level.INFO,"skipSummaryReportDeletion method invoked");
		//rows of CustomReportTypes are kept out of the delete actions
		logger.log(Level.INFO, "xmldiffDO1="+doXmlObject.getXMLDiffDO());
		// Edits the XML diff in place through the map from getActionsFor("delete"); a null map
		// means there are no delete actions, and the diff is left as it is.
		WritableDataObject dObj = (WritableDataObject) doXmlObject.getXMLDiffDO();
 		Map deleteRows = dObj.getActionsFor("delete");
		if(deleteRows != null){
			deleteRows.remove("CustomReportTypes");
		}
		logger.log(Level.INFO, "xmldiffDO2----->"+doXmlObject.getXMLDiffDO());
	}


	/**
	 * Links contracts merged by a renewal to the parent of a sibling contract. It takes renewals
	 * after a fixed cutoff whose old contract is already a child contract. For each renewal group,
	 * meaning rows sharing NEWCONTRACTID sorted ascending by OLDCONTRACTID, it attaches the
	 * group's other old contracts as children of the parent found. Each attached contract loses
	 * its own child links and takes the parent's expired status and vendor. Any failure is printed
	 * and rethrown as a RuntimeException.
	 */
	public void renewedChildContract() throws Exception{
		try{
            ArrayList<Long> oldContractIDs = new ArrayList<>();
			SelectQuery sq = new SelectQueryImpl(new Table("RenewedContract"));
			sq.addJoin(new Join("RenewedContract", "SubContract",new String[]{"OLDCONTRACTID"}, new String[]{"CHILDCONTRACTID"}, Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn("RenewedContract", "*"));
			sq.addSelectColumn(Column.getColumn("SubContract", "*"));
			//only renewals after this timestamp are considered
			sq.setCriteria(new Criteria(Column.getColumn("RenewedContract", "RENEWEDDATE"),1696789800000L , QueryConstants.GREATER_THAN).and(new Criteria(Column.getColumn("SubContract", "CHILDCONTRACTID"),null,QueryConstants.NOT_EQUAL)));
			DataObject dO = DataAccess.get(sq);
			if(dO.containsTable("RenewedContract")){
				Iterator it = dO.getRows("RenewedContract");
				while (it.hasNext()){
					Row row = (Row)it.next();
					Long contractID = row.getLong("NEWCONTRACTID");
						if(!(oldContractIDs.contains(contractID))){
							Criteria renewedContractcri1 = new Criteria(Column.getColumn("RenewedContract", "NEWCONTRACTID"),(contractID),QueryConstants.EQUAL);
							DataObject renewedDO  = DataAccess.get("RenewedContract",renewedContractcri1);
							// Sorting by OLDCONTRACTID ascending decides which old contract is
							// seen first, and so which row supplies the parent for the rows after
							// it.
							renewedDO.sortRows("RenewedContract",new SortColumn[]{new SortColumn(Column.getColumn("RenewedContract","OLDCONTRACTID"),true)});
							Iterator newRenewedId= renewedDO.getRows("RenewedContract");
	                        // Declared outside the loop over the group, so a parent found on one
	                        // row (an old contract that is already a child) is reused for later
	                        // rows. Example: renewal 50 merges old contracts 10 and 11, and 10 is
	                        // a child of 7; row 10 sets the parent to 7, and row 11 is then
	                        // attached to 7.
	                        Long parentContractID = null;
							while(newRenewedId.hasNext()){
								// Reset for each row, unlike parentContractID.
								Boolean isParentContractExpired = false;
								Long parentVendorID = null;
								Row newRenewedRow = (Row)newRenewedId.next();
								Long oldContractID = newRenewedRow.getLong("OLDCONTRACTID");
								Criteria childCreated = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"),oldContractID , QueryConstants.EQUAL);
								DataObject childCreatedDO = DataAccess.get("MaintenanceContract",childCreated);
								Long childRenwedDate = childCreatedDO.getFirstRow("MaintenanceContract").getLong("CREATEDDATE");
								Long childvendorID = childCreatedDO.getFirstRow("MaintenanceContract").getLong("MAINTENANCEVENDOR");
								Criteria subContractCheck =  new Criteria(Column.getColumn("SubContract", "CHILDCONTRACTID"),oldContractID, QueryConstants.EQUAL);
								DataObject subContractDO = DataAccess.get("SubContract" , subContractCheck);
								Criteria statusCri = new Criteria(Column.getColumn("ContractStatus", "STATUSNAME"), "Expired",QueryConstants.EQUAL);
								DataObject statusDO = DataAccess.get("ContractStatus",statusCri);
								// Looked up again for each row; if the status table has no
								// "Expired" row, getRow returns null and this call throws.
								Long statusID = statusDO.getRow("ContractStatus").getLong("STATUSID");
								Boolean isAlreadyChild = false;
                                ArrayList<Long> renewedContractList = new ArrayList<>();
								if(subContractDO.containsTable("SubContract")){
									Row subContractRow = subContractDO.getFirstRow("SubContract");
									parentContractID = subContractRow.getLong("PARENTCONTRACTID");
									isAlreadyChild = true;
								}
								// Rows already linked as children are skipped, and rows met before
								// any parent is known are left alone.
								if(parentContractID!=null && !isAlreadyChild){
									Criteria parentRenewCriteria = new Criteria(Column.getColumn("RenewedContract", "OLDCONTRACTID"), parentContractID , QueryConstants.EQUAL);
									DataObject parentRenewDO = DataAccess.get("RenewedContract",parentRenewCriteria);
									// When the parent was itself renewed, the parent's whole
									// renewal group is scanned in ascending id order.
									// parentContractID becomes the last member, in that order,
									// created before the child, and parentVendorID ends as the
									// vendor of the last member scanned. Any expired member marks
									// the parent as expired.
									if(parentRenewDO.containsTable("RenewedContract")){
										Row parentNewContractRow = parentRenewDO.getFirstRow("RenewedContract");
										Long parentNewContractID = parentNewContractRow.getLong("NEWCONTRACTID");
											Criteria cri1 = new Criteria(Column.getColumn("RenewedContract", "NEWCONTRACTID"),(parentNewContractID),QueryConstants.EQUAL);
											DataObject  parentNewContractDO = DataAccess.get("RenewedContract",cri1);
											parentNewContractDO.sortRows("RenewedContract",new SortColumn[]{new SortColumn(Column.getColumn("RenewedContract","OLDCONTRACTID"),true)});
											Iterator it1 = parentNewContractDO.getRows("RenewedContract");
											while(it1.hasNext()){
												Row parentRenewedRow = (Row)it1.next();
												Long renewedParentID = parentRenewedRow.getLong("OLDCONTRACTID");
                                                renewedContractList.add(renewedParentID);
												Criteria parentCreated = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"),(renewedParentID), QueryConstants.EQUAL);
												DataObject parentCreatedDO = DataAccess.get("MaintenanceContract",parentCreated);
												Long parentRenewedDate = parentCreatedDO.getFirstRow("MaintenanceContract").getLong("CREATEDDATE");
												parentVendorID = parentCreatedDO.getFirstRow("MaintenanceContract").getLong("MAINTENANCEVENDOR");
												if(parentRenewedDate<childRenwedDate){
													parentContractID = parentRenewedRow.getLong("OLDCONTRACTID");
												}
												if(parentCreatedDO.getFirstRow("MaintenanceContract").getLong("STATUSID").equals(statusID)){
													isParentContractExpired = true;
												}
											}
									}else{
										// When the parent was not renewed, its vendor is taken
										// only if it was created before the child, and its own
										// status decides the expired flag.
										Criteria parentCreated = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"),parentContractID, QueryConstants.EQUAL);
										DataObject parentCreatedDO = DataAccess.get("MaintenanceContract",parentCreated);
										Long parentRenewedDate = parentCreatedDO.getFirstRow("MaintenanceContract").getLong("CREATEDDATE");
										if(parentRenewedDate<childRenwedDate) {
											parentVendorID = parentCreatedDO.getFirstRow("MaintenanceContract").getLong("MAINTENANCEVENDOR");
										}
										if(parentCreatedDO.getFirstRow("MaintenanceContract").getLong("STATUSID").equals(statusID)){
											isParentContractExpired = true;
										}	
									}
								}
								// Skips old contracts that belong to the parent's own renewal
								// group, so a contract is not made a child of its own group.
								if(!(parentContractID==null) && !isAlreadyChild && !(renewedContractList.contains(oldContractID))){
									logger.log(Level.INFO, "Updating the contract " +oldContractID+ " as child to parent contract "+parentContractID);
									DataObject  newSubContractEntry = DataAccess.constructDataObject();
									Row newRow = new Row("SubContract");
									newRow.set("PARENTCONTRACTID",parentContractID);
									newRow.set("CHILDCONTRACTID",oldContractID);
									newSubContractEntry.addRow(newRow);
									DataAccess.add(newSubContractEntry);
									oldContractIDs.add(oldContractID);
									// Any children of the contract just attached are unlinked,
									// after their ids are logged, so it does not stay a parent
									// once it is a child.
									Criteria childasParent = new Criteria(Column.getColumn("SubContract", "PARENTCONTRACTID"),oldContractID, QueryConstants.EQUAL);
									DataObject childasParentDO = DataAccess.get("SubContract" , childasParent);
									if(childasParentDO.containsTable("SubContract")){
										Iterator it1 = childasParentDO.getRows("SubContract");
										String removedChildIds ="";
										while(it1.hasNext()){
											Row removingContract = (Row)it1.next();
									    	removedChildIds = removedChildIds + removingContract.getLong("CHILDCONTRACTID")+" ";
										}
										logger.log(Level.INFO,"Removing the child contract association for contract Id "+oldContractID+ " as it becomes child contract for contract Id "+parentContractID);
										logger.log(Level.INFO, "Removed child contracts id's : "+removedChildIds+"for contract id "+oldContractID);
										DataAccess.delete(childasParent);
									}
									// One update sets the expired status, the parent's vendor, or
									// both, on the attached contract; nothing is written when
									// neither applies.
									if(isParentContractExpired || (parentVendorID != null && !parentVendorID.equals(childvendorID))){
										UpdateQuery up = new UpdateQueryImpl("MaintenanceContract");
										up.setCriteria(new Criteria(Column.getColumn("MaintenanceContract","CONTRACTID"),oldContractID,QueryConstants.EQUAL));
										if(isParentContractExpired){
											up.setUpdateColumn("STATUSID",statusID);
										}
										if(parentVendorID != null && !parentVendorID.equals(childvendorID)){
										logger.log(Level.INFO,"Updateing vendorId : "+parentVendorID+ "for contract id "+oldContractID);
											up.setUpdateColumn("MAINTENANCEVENDOR",parentVendorID);
										}
										DataAccess.update(up);
									}
								}
							}
						}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}	
	/**
	 * For every renewal record whose old and new ids differ, sets the old contract's
	 * ESCALATEBEFORE to 0, with one update per record; records that renew a contract into itself
	 * are left out.
	 */
	public void oldContractNotificationUpdate() throws Exception{
		SelectQuery sq = new SelectQueryImpl(new Table("RenewedContract"));
		sq.addSelectColumn(Column.getColumn("RenewedContract", "*"));
		DataObject dob = DataAccess.get(sq);
		Iterator it = dob.getRows("RenewedContract");
		while(it.hasNext()){
			Row r = (Row)it.next();
			Long newContractId = r.getLong("NEWCONTRACTID");
			Long oldContractId = r.getLong("OLDCONTRACTID");
			if(!newContractId.equals(oldContractId)){
				UpdateQuery up= new UpdateQueryImpl ("MaintenanceContract");
				up.setCriteria(new Criteria(Column.getColumn("MaintenanceContract","CONTRACTID"),oldContractId,QueryConstants.EQUAL));
				up.setUpdateColumn("ESCALATEBEFORE",0L);
				DataAccess.update(up);
			}
		}
	}
		   /**
		    * Follows the same copy-then-rewrite steps as updateWrapperClasspath, for a file in any
		    * folder under server.dir, replacing the postgresql-42.5.1.jar name with
		    * postgresql-42.7.3.jar; the temporary copy is deleted in finally.
		    */
		   public void updatePostgresDriverClasspath(String fileName,String dir) throws Exception {
	        String serverDir = System.getProperty("server.dir");
	    	File filePath = new File(serverDir + File.separator + dir + File.separator + fileName);
	        File tempFilePath = new File(serverDir + File.separator + dir + File.separator + "temporary_"+ fileName);
	        copyFile(filePath, tempFilePath);
	        BufferedReader reader = null;
	        BufferedWriter writer = null;
	        try {
	            // As in updateWrapperClasspath, the copy is opened before the FileWriter truncates
	            // the original, so a failed copy stops the method and leaves the original
	            // unchanged.
	            reader = new BufferedReader(new InputStreamReader(Files.newInputStream(tempFilePath.toPath())));
	            writer = new BufferedWriter(new FileWriter(filePath));
	            String currentLine = null;
	            while ((currentLine = reader.readLine()) != null) {
	            if (currentLine.contains("postgresql-42.5.1.jar")) {
	                writer.write(currentLine.replace("postgresql-42.5.1.jar", "postgresql-42.7.3.jar"));
	                writer.newLine();
	            } else {
	                writer.write(currentLine);
	                writer.newLine();
	            }
	            }
	            logger.log(Level.INFO, "PostgresDriver Migration Changes have been applied to " + fileName + " file");
	        } catch (Exception ex) {
	            logger.log(Level.INFO, "Exception while updating the " + fileName + " file : Error message - " + ex.getMessage());
	            ex.printStackTrace();
	        	throw ex;
	        } finally {
	            if (reader != null) {
	                reader.close();
	            } else {
	                logger.log(Level.INFO, "Can't able to initialize the reader for temporary_" + fileName + " file");
	            }
	            if (writer != null) {
	                writer.close();
	            } else {
	                logger.log(Level.INFO, "Can't able to initialize the writer for " + fileName + " file");
	            }
	            if (tempFilePath.exists()) {
	                logger.log(Level.INFO, "temporary_" + fileName + " deleted : " + tempFilePath.delete());
	            }
	        }
	    }
	//removing the entries of ACCOLUMNCONFIGURATIONLIST,VIEWCONFIGURATION and UVHVALUES table from CITypesListView
	public void removeCITypeListViewConfigEntries() {
		// Removes the CITypesListView and HiddenCITypesListView list views with three deletes. The
		// last delete matches exact PATTERN values with IN, where
		// deleteAPIUsersViewFromListViewConfig uses LIKE. Everything runs in one try, so a failure
		// stops the later deletes and is only printed.
		try{
			logger.log(Level.INFO, "Inside removeCITypeListViewConfigEntries()");
			Criteria criteria1 = new Criteria(new Column("VIEWCONFIGURATION", "VIEWNAME"), "CITypesListView*", QueryConstants.LIKE);
			criteria1 = criteria1.or(new Criteria(new Column("VIEWCONFIGURATION", "VIEWNAME"), "HiddenCITypesListView*", QueryConstants.LIKE));
			DataAccess.delete("VIEWCONFIGURATION", criteria1);
			Criteria criteria2 = new Criteria(new Column("ACCOLUMNCONFIGURATIONLIST", "NAME"), "CITypesListView*", QueryConstants.LIKE);
			criteria2 = criteria2.or(new Criteria(new Column("ACCOLUMNCONFIGURATIONLIST", "NAME"), "HiddenCITypesListView*", QueryConstants.LIKE));
			DataAccess.delete("ACCOLUMNCONFIGURATIONLIST", criteria2);
			Criteria criteria3 = new Criteria(new Column("", "TABLE_NAME"), new String[] {"ViewConfiguration", "ACColumnConfigurationList"}, QueryConstants.IN);
			criteria3 = criteria3.and(new Criteria(new Column("", "PATTERN"), new String[] {"ViewConfiguration:viewname_no:CITypesListView", "ACColumnConfigurationList:name_no:CITypesListView", "ViewConfiguration:viewname_no:HiddenCITypesListView", "ACColumnConfigurationList:name_no:HiddenCITypesListView"}, QueryConstants.IN));
			DataAccess.delete("", criteria3);
			logger.log(Level.INFO, "Removed entries for CITypesListView and HiddenCITypesListView");
		} catch(Exception exception) {
			exception.printStackTrace();
		}
	}
    /**
     * Rewrites the named conf file from a temporary copy, dropping every line that contains
     * commons-logging-1.2.jar. Unlike the other rewrite methods, it checks copyFile's result first
     * and throws if the copy failed, before the original is opened for writing.
     */
    public void updateWrapperFile(String fileName) throws Exception {
		logger.log(Level.INFO, "inside updateWrapperFile() method");
		String serverDir = System.getProperty("server.dir");
		File wrapperFilePath = new File(serverDir + File.separator + "conf" + File.separator + fileName);
		File tempWrapperFilePath = new File(serverDir + File.separator + "conf" + File.separator + "temporary_"+ fileName);
		if(copyFile(wrapperFilePath, tempWrapperFilePath)) {
			BufferedReader reader = null;
			BufferedWriter writer = null;
			try {
				reader = new BufferedReader(new InputStreamReader(Files.newInputStream(tempWrapperFilePath.toPath())));
				writer = new BufferedWriter(new FileWriter(wrapperFilePath));
				String currentLine = null;
				while((currentLine = reader.readLine()) != null) {
					if(!currentLine.contains("commons-logging-1.2.jar")) {
						writer.write(currentLine);
						writer.newLine();
					}
				}
				logger.log(Level.INFO, "Migration Changes have been applied to {0} file", new String[]{fileName});
			} catch(Exception ex) {
				logger.log(Level.SEVERE, "Exception while updating wrapper file ", ex.getMessage());
				throw ex;
			} finally {
				if(reader != null) {
					reader.close();
				}
				if(writer != null) {
					writer.close();
				}
				// The copy is deleted in finally, whether or not the rewrite succeeded.
				if(tempWrapperFilePath.exists() && tempWrapperFilePath.delete()) {
					logger.log(Level.INFO, "Temporary wrapper file deleted successfully");
				}
			}
		} else {
			logger.log(Level.SEVERE, "Exception occurred while copying the contents of {0}", new String[]{fileName});
			throw new Exception("Exception occurred in copyFile() method");
		}
	}

    /**
     * Deletes server.dir/custom/softwareimages and its contents through Commons IO when the folder
     * exists; a failure is logged and rethrown.
     */
    public void deleteSoftwareChartImagesDirectory() throws Exception{
		        String file = System.getProperty("server.dir") + File.separator + "custom" + File.separator + "softwareimages";
			File fileDir = new File(file);
			if(fileDir.exists()){
				try {
					org.apache.commons.io.FileUtils.deleteDirectory(fileDir);
				} catch(Exception e) {
					logger.log(Level.SEVERE, "Exception while deleting software images directory: "+e.getMessage());
					throw e;
				}
			}
	}
	
        /**
         * Sets UsedMemoryLimit under PerformanceMonitor in StabilityGlobalConfig to 95 for the
         * default portal, overwriting any existing value. The caller's helpdesk id is saved first
         * and restored in finally, and errors are only logged.
         */
        public void changeMemoryThresholdValue(){
		Long helpdeskID=MDHThreadLocal.getHelpdesk();
		try{
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());	
			int defaultMemoryThresholdValue = 95;
			UpdateQuery updateQuery = new UpdateQueryImpl("StabilityGlobalConfig");
			Criteria stabilityGlobalConfigCrit = new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "PerformanceMonitor", QueryConstants.EQUAL, false);
			stabilityGlobalConfigCrit = stabilityGlobalConfigCrit.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "UsedMemoryLimit", QueryConstants.EQUAL, false));
			updateQuery.setUpdateColumn("PARAMVALUE",defaultMemoryThresholdValue);
			updateQuery.setCriteria(stabilityGlobalConfigCrit);
			DataAccessUtil.getInstance().update(updateQuery);
			logger.log(Level.INFO, "Changed Memory Threshold value as 95%");
		}catch(Exception e){
			logger.log(Level.SEVERE, e.getMessage(), e);		
		}  finally {
			MDHThreadLocal.setHelpdeskId(helpdeskID);
		}
	}
	
	/**
	 * Method to show message in ongoing upgrade for Directory restriction permission for new users.
	 * @param isAssetExplorer
	 * @throws Exception
	 */
	public void showDirectoryAccessPermissionPopup(Boolean isAssetExplorer) throws Exception{
		logger.log(Level.INFO,  " showDirectoryAccessPermissionPopup method invoked : " + isAssetExplorer);
		// Shows the security note only when the base build from getBaseBuildNumber is below 7004
		// for asset explorer or below 14304 otherwise; with no upgrade history the base build is
		// null and nothing is shown. The link depends on the product, and MSP or SCP licenses
		// replace it.
		Long installedBuildNumber = getBaseBuildNumber();
		
		if ((isAssetExplorer && installedBuildNumber != null && installedBuildNumber < 7004) || (!isAssetExplorer && installedBuildNumber != null && installedBuildNumber < 14304)) { // 7004 is the build for AssetExplorer and 14304 is the build for Service Desk
			String message = "We strongly recommend restricting access to the product installation folder to the user who installed the product and to administrator users to avoid security threats."
					 + "\nPlease follow the steps provided in the security specification document link below to set the necessary permissions for the product installation directory.";
			String url = isAssetExplorer ? "https://docs.example/products/asset-inventory/security-specifications.html#app-installation-directories" : "https://docs.example/products/helpdesk/security-specifications.html#directories";
				
			if(ServiceDeskUtil.isMSPLicense()) {
				url = "https://docs.example/products/helpdesk-msp/security-specifications.html";
			}else if (ServiceDeskUtil.isSCPLicense()) {
				url = "https://docs.example/products/support-portal/security-specifications.html";
			}
			
			message = message + "\n" + url;
			showMessage(message, "showMessageDialog", "Security Information!");
		}
	}
	
	/**
	 * Method to make IS_DIRECTORY_ACCESS_PERMISSION_RESTRICTED as false if installedBuild is less than 7004(AssetExplorer)/14304(ServiceDesk).
	 * @param isAssetExplorer
	 * @throws DataAccessException 
	 */
	public void handleMigrationForDirectoryAccessPermission(Boolean isAssetExplorer) throws DataAccessException {
		logger.log(Level.INFO,  " handleMigrationForDirectoryAccessPermission method invoked : " + isAssetExplorer);
		// Uses the same base build and thresholds as showDirectoryAccessPermissionPopup, so both
		// act on the same upgrades. isAssetExplorer is unboxed first in the test, so a null value
		// throws NullPointerException.
		Long installedBuildNumber = getBaseBuildNumber();
		if ((isAssetExplorer && installedBuildNumber != null && installedBuildNumber < 7004) || (!isAssetExplorer && installedBuildNumber != null && installedBuildNumber < 14304)) { // 7004 is the build for AssetExplorer and 14304 is the build for Service Desk 
			UpdateQuery updateQueryObj = new UpdateQueryImpl("GlobalConfig");
			updateQueryObj.setUpdateColumn("PARAMVALUE", "false");
			Criteria criteriaObj = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_DIRECTORY_ACCESS_PERMISSION_RESTRICTED", QueryConstants.EQUAL);
			criteriaObj = 	criteriaObj.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SECURITY", QueryConstants.EQUAL));
					
			updateQueryObj.setCriteria(criteriaObj);
			DataAccess.update(updateQueryObj);
		}
	}
	/**
	 * Method to get base build number from upgrade history.
	 * @return installedBuild
	 * @throws DataAccessException 
	 */
	private Long getBaseBuildNumber() throws DataAccessException {
		// Reads the first FROM value in ascending sort order, using a one-row range, and returns
		// its leading number: "14300_2" gives 14300 and "7004" gives 7004. A value that is not
		// numeric before the underscore throws NumberFormatException, and an empty table returns
		// null.
		SelectQuery selectQueryObj = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
		selectQueryObj.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"));
		selectQueryObj.addSelectColumn(Column.getColumn("UpgradeHistory", "FROM"));
		selectQueryObj.addSelectColumn(Column.getColumn("UpgradeHistory", ""));
		selectQueryObj.addSortColumn(new SortColumn(Column.getColumn("UpgradeHistory", "FROM"), true));
		selectQueryObj.setRange(new Range(0, 1));
		
		DataObject upgradeHisObject = DataAccess.get(selectQueryObj);
		
		if(upgradeHisObject.containsTable("UpgradeHistory")) {
			String baseBuildNumber = upgradeHisObject.getFirstRow("UpgradeHistory").get("FROM").toString();
			logger.log(Level.INFO,  " getBaseBuildNumber method invoked : " + baseBuildNumber);
			return baseBuildNumber.contains("_") ? Long.valueOf(baseBuildNumber.split("_")[0]) : Long.valueOf(baseBuildNumber);
		} else {
			logger.log(Level.INFO,  " getBaseBuildNumber return null for base build : ");
			return null;
		}
	}
	
	/**
	 * Copies the schedule time of the SecurityAlertContactCollection schedule into GlobalConfig
	 * SecurityAlerts / ThresholdTime as epoch milliseconds in text form; a time 1.5 s after the
	 * epoch is written as "1500". It stops without writing when the schedule or its task input row
	 * does not exist or has no time.
	 */
	public void updateThresholdTimeForSecurityAlerts() throws Exception {
		logger.log(Level.INFO, "Inside updateThresholdTimeForSecurityAlerts()");
		Long scheduleID = null;
		Timestamp scheduleTime = null;
		Criteria scheduleIDCrit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "SecurityAlertContactCollection", QueryConstants.EQUAL);
		DataObject scheduleDO = DataAccessUtil.getInstance().get("Schedule", scheduleIDCrit);
		if(!(scheduleDO == null || scheduleDO.isEmpty())) {
			scheduleID = (Long) scheduleDO.getFirstValue("Schedule", "SCHEDULE_ID");
		}
		if(scheduleID != null){
			Criteria scheduleTimeCrit = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
			DataObject scheduleTimeDO = DataAccessUtil.getInstance().get("Task_Input", scheduleTimeCrit);
			if(!(scheduleTimeDO == null || scheduleTimeDO.isEmpty())) {
				scheduleTime = (Timestamp) scheduleTimeDO.getFirstValue("Task_Input", "SCHEDULE_TIME");
			}
			if(scheduleTime != null) {
				Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ThresholdTime", QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SecurityAlerts", QueryConstants.EQUAL));
				UpdateQuery updateQuery = new UpdateQueryImpl("GlobalConfig");
				updateQuery.setUpdateColumn("PARAMVALUE", String.valueOf(scheduleTime.getTime()));
				updateQuery.setCriteria(criteria);
				DataAccess.update(updateQuery);
				logger.log(Level.INFO,"updated threshold time for remind me later for security alerts");
			}	
		}
	}
	
	/**
	 * Tries two paths for postgres_ext.conf, and each existing file gets two whole-line
	 * replacements through modifyScriptFile. A line must contain the old text exactly, with the
	 * same spacing: "checkpoint_timeout = 15min" becomes "checkpoint_timeout = 20min", while
	 * "checkpoint_timeout=15min" is not changed.
	 */
	public void updatePostgresExtConf() throws Exception {
    	String filePath= System.getProperty("server.dir")+ File.separator + "" + File.separator +"" + File.separator + "postgres_ext.conf";
    	File file = new File(filePath);
    	if(file.exists()) {
    	    modifyScriptFile(filePath,"checkpoint_completion_target = 0.7","checkpoint_completion_target = 0.9",true);
    	    modifyScriptFile(filePath,"checkpoint_timeout = 15min","checkpoint_timeout = 20min",true);
    	}
    	filePath= System.getProperty("server.dir") + File.separator + "conf" + File.separator + "postgres_ext.conf";
    	file = new File(filePath);
    	if(file.exists()) {
    	    modifyScriptFile(filePath,"checkpoint_completion_target = 0.7","checkpoint_completion_target = 0.9",true);
    	    modifyScriptFile(filePath,"checkpoint_timeout = 15min","checkpoint_timeout = 20min",true);
    	}	
    }
	
	/**
	 * Sets PICKSTATUS to true on ISMAINCONTRACT report columns, then converts each filter on those
	 * columns: a VALUE of "true" becomes "yes", and any other value becomes the fixed replacement.
	 * There is one update per filter, keyed by FILTERID.
	 */
	public void contractCustomReport() throws Exception{
		Criteria cri =  new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), "ISMAINCONTRACT", QueryConstants.EQUAL);
		UpdateQuery isActiveContract = new UpdateQueryImpl("ReportColumnDetails");
		isActiveContract.setUpdateColumn("PICKSTATUS", true);
		isActiveContract.setCriteria(cri);
		DataAccess.update(isActiveContract);
		SelectQuery sq =  new SelectQueryImpl(new Table("ReportColumnDetails"));
		sq.setCriteria(cri);
		sq.addJoin(new Join("ReportColumnDetails", "CustomReportFilterColumns",new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "*"));
		DataObject dob = DataAccess.get(sq);
		if(dob.containsTable("CustomReportFilterColumns")){
			Iterator it =  dob.getRows("CustomReportFilterColumns");
			while(it.hasNext()){
				Row r = (Row)it.next();
				UpdateQuery updateQuery= new UpdateQueryImpl("CustomReportFilterColumns");
		        updateQuery.setCriteria(new Criteria(Column.getColumn("CustomReportFilterColumns","FILTERID"),r.get("FILTERID"),QueryConstants.EQUAL));
		        if(r.get("VALUE").equals("true")){
		        updateQuery.setUpdateColumn("VALUE", "yes");
		        }else{
		        	updateQuery.setUpdateColumn("VALUE", "");
		        }
		        DataAccess.update(updateQuery);
			}
		}
	}
	
	/**
	 * Deletes GlobalConfig rows with PARAMETER "DID" under the fixed category; finding no matching
	 * row is not an error.
	 */
	public void removeDIDValueFromGlobalConfig() throws Exception{
		logger.log(Level.INFO, "inside removeDIDValueFromGlobalConfig()");
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "",  QueryConstants.EQUAL);
    	criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DID",  QueryConstants.EQUAL));
		logger.log(Level.INFO, "deleting DID value from globalconfig table if present");
		DataAccess.delete("GlobalConfig", criteria);
	}
	
	/**
	 * Method to skip Mobile App - Allow session timeout configuration deletion during data migration.
	 * @param doXmlObject
	 */
	public void skipMobileAppSessionDeletion(XmlChangeNotifyObject doXmlObject) {
		logger.log(Level.INFO, "Inside skipMobileAppSessionDeletion");
		try {
			// Removes from the diff's GlobalConfig delete actions only the one for
			// SECURITY_SETTINGS / MOBILE_APP_SESSION_TIMEOUT, compared ignoring case. It removes
			// through the iterator so the list can change during the walk. Keeping that row lets
			// copyMobileSessionTimeout read it. A diff with no delete map throws, and that is only
			// printed.
			WritableDataObject dObj = (WritableDataObject) doXmlObject.getXMLDiffDO();
	    	Map<String, List<ActionInfo>> deleteMap = dObj.getActionsFor("delete");
	    	
	    	List<ActionInfo> actionsInfo = deleteMap.get("GlobalConfig");
	    	if(actionsInfo != null) {
		    	Iterator<ActionInfo> iterator = actionsInfo.iterator();
				
				while(iterator.hasNext()) {
					ActionInfo actionInfo = iterator.next();
					Row globalConfigRow = (Row) actionInfo.getValue();
					if ("SECURITY_SETTINGS".equalsIgnoreCase(globalConfigRow.getString("CATEGORY")) && "MOBILE_APP_SESSION_TIMEOUT".equalsIgnoreCase(globalConfigRow.getString("PARAMETER"))) {
						iterator.remove();
					}
				}
	    	}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Method to cpoy the existing timeout value to new configuration 
	 *
	 */
	public void copyMobileSessionTimeout() {
		// Moves the old mobile session timeout from GlobalConfig into MOBILEAPPCONFIG, deletes the
		// old row, then renames the matching admin audit history entries. A value of "30" copies
		// nothing, "-1" sets ALLOW_SESSION_TIMEOUT to false, and any other number, such as "45",
		// sets SESSION_TIMEOUT_IN_MINS to "45". The old row is deleted whether or not a value was
		// copied. A non-numeric value throws before the delete and also skips the history step;
		// exceptions are only printed.
		try {
			Criteria sessionTimeoutCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SECURITY_SETTINGS", QueryConstants.EQUAL, false);
			sessionTimeoutCriteria = sessionTimeoutCriteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "MOBILE_APP_SESSION_TIMEOUT", QueryConstants.EQUAL, false));
			DataObject globalDO = DataAccess.get("GlobalConfig", sessionTimeoutCriteria);
			if(!globalDO.isEmpty()) {
				Row globalRow = globalDO.getRow("GlobalConfig");
				String timeout = globalRow.getString("PARAMVALUE");
				logger.log(Level.INFO, "Already configured timeout in mins :: {0}", timeout);
				Long minutes = Long.parseLong(timeout);
				// minutes is unboxed for the comparisons with 30 and -1, so both tests are
				// numeric.
				if(minutes != 30) {
					Criteria newSessionTimeoutCriteria = new Criteria(Column.getColumn("MOBILEAPPCONFIG", "CATEGORY"), "SECURITY_SETTINGS", QueryConstants.EQUAL, false);
					newSessionTimeoutCriteria = newSessionTimeoutCriteria.and(new Criteria(Column.getColumn("MOBILEAPPCONFIG", "PARAMETER"), new String[] {"ALLOW_SESSION_TIMEOUT", "SESSION_TIMEOUT_IN_MINS"}, QueryConstants.IN, false));
					DataObject mobileAppConfigDO = DataAccess.get("MOBILEAPPCONFIG", newSessionTimeoutCriteria);
					if(!mobileAppConfigDO.isEmpty()) {
						if(minutes == -1) {
							Row mobileAppRow = mobileAppConfigDO.getRow("MOBILEAPPCONFIG", new Criteria(Column.getColumn("MOBILEAPPCONFIG", "PARAMETER"), "ALLOW_SESSION_TIMEOUT", QueryConstants.EQUAL, false));
							mobileAppRow.set("PARAMVALUE", "false");
							mobileAppConfigDO.updateRow(mobileAppRow);
						} else {
							Row mobileAppRow = mobileAppConfigDO.getRow("MOBILEAPPCONFIG", new Criteria(Column.getColumn("MOBILEAPPCONFIG", "PARAMETER"), "SESSION_TIMEOUT_IN_MINS", QueryConstants.EQUAL, false));
							mobileAppRow.set("PARAMVALUE", minutes.toString());
							mobileAppConfigDO.updateRow(mobileAppRow);
						}
						
						DataAccess.update(mobileAppConfigDO);
					}
				}
				
				globalDO.deleteRow(globalRow);
				DataAccess.update(globalDO);
			}
			
			// modify existing history module and column name
			Criteria historyCriteria = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), "security_settings", QueryConstants.EQUAL, false);
			historyCriteria = historyCriteria.and(new Criteria(Column.getColumn("AdminAuditHistoryDiff", "COLUMNNAME"), new String[] {"mobile_app_session_timeout", "logout_inactive_app_session"}, QueryConstants.IN, false));
			
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AdminAuditHistory"));
			sq.addSelectColumn(Column.getColumn("AdminAuditHistory", "HISTORYID"));
			sq.addSelectColumn(Column.getColumn("AdminAuditHistory", "ENTITY"));
			sq.addSelectColumn(Column.getColumn("AdminAuditHistoryDiff", "HISTORYDIFFID"));
			sq.addSelectColumn(Column.getColumn("AdminAuditHistoryDiff", "COLUMNNAME"));
			sq.addJoin(new Join("AdminAuditHistory", "AdminAuditHistoryDiff",new String[] {"HISTORYID"}, new String[] {"HISTORYID"}, Join.INNER_JOIN));
			sq.setCriteria(historyCriteria);
			
			DataObject historyDO = DataAccess.get(sq);
			
			if(!historyDO.isEmpty()) {
				Iterator historyRows = historyDO.getRows("AdminAuditHistory");
				
				while(historyRows.hasNext()) {
					Row historyRow = (Row) historyRows.next();
					// Every fetched history row gets the entity mobile_app_config, and the rows of
					// both tables are written by the single update below.
					historyRow.set("ENTITY", "mobile_app_config");
					historyDO.updateRow(historyRow);
				}
				
				Iterator historyDiffRows = historyDO.getRows("AdminAuditHistoryDiff");
				while(historyDiffRows.hasNext()) {
					Row historyDiffRow = (Row) historyDiffRows.next();
					String columnName = historyDiffRow.getString("COLUMNNAME");
					String newColumnName;
					// mobile_app_session_timeout maps to allow_session_timeout; every other name
					// fetched, which under the criteria is logout_inactive_app_session, maps to
					// session_timeout_in_mins.
					if("mobile_app_session_timeout".equalsIgnoreCase(columnName)) {
						newColumnName = "allow_session_timeout";
					} else {
						newColumnName = "session_timeout_in_mins";
					}
					historyDiffRow.set("COLUMNNAME", newColumnName);
					historyDO.updateRow(historyDiffRow);
				}
				
				DataAccess.update(historyDO);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
