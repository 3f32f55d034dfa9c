/*
 * Collects diagnostic files from the server install into one per-user archive and can mail it
 * along with chosen attachments. getSupportZipFiles first regenerates report files (schedule
 * stats, performance logs, table counts, system info, upgrade history, a license copy) and then
 * returns a fixed list of log and config paths. createSupportZip writes the existing regular files
 * among them into a zip and gzips that into a .zip.gz. sendMail builds a timestamped name through
 * getFileName, optionally calls createSupportZip, and hands the attachments to the notification
 * layer. A static AtomicBoolean stops two threads from collecting files at the same time.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.action.AESessionUtil;
import com.calvodex.servicedesk.form.SupportRequestBean;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.servlet.PerformanceDebug;
import com.calvodex.servicedesk.tools.ScheduleStatistics;
import com.calvodex.servicedesk.tools.TableDataCount;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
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
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServlet;

import org.apache.commons.io.FileUtils;

public class SupportZipUtil extends HttpServlet 
{
	/**
	 * Timestamped base name set by the one-argument constructor; sendMail reads it to name the
	 * archive.
	 */
	public String fileName = "";
	public String fileLink = "";
	public boolean stillZipping = true;
	
	private static Logger logger = Logger.getLogger(SupportZipUtil.class.getName());
	/**
	 * Shared instance handed out by getInstance; it starts null and is filled on first use.
	 */
	public static SupportZipUtil supportUtilObj = null;
	/**
	 * Guard for getSupportZipFiles: true while one thread is regenerating and listing files, reset
	 * in a finally block.
	 */
	private static AtomicBoolean isProgress = new AtomicBoolean(false);
	/**
	 * Builds the shared instance lazily: it first asks ServiceDeskUtil for the class registered
	 * under "SUPPORTZIP_UTIL" and constructs this class directly only when that lookup gives null.
	 */
	public static SupportZipUtil getInstance() throws Exception{
		
		if(supportUtilObj == null)
        {
            supportUtilObj = (SupportZipUtil) ServiceDeskUtil.getInstance().getUtilClassInstance("SUPPORTZIP_UTIL", null);
            if(supportUtilObj == null)
            {
                supportUtilObj = new SupportZipUtil();
            }
        }
		return supportUtilObj;
	}
	
	/**
	 * The userName argument is not read; the constructor only stamps fileName with the current
	 * time and build number.
	 */
	public SupportZipUtil(String userName){
		this.fileName = this.getFileName();
		
	}
	
	public SupportZipUtil() {
		
	}
	
	
	public static File[] getSupportZipFiles() throws Exception
	{
		logger.log(Level.INFO, "Inside getSupportZipFiles() method");
		// Only the thread that flips the flag from false to true does the work; the others take
		// the else branch and retry later.
		if(isProgress.compareAndSet(false, true))
		{
			logger.log(Level.INFO, "No other thread has called getSupportZipFiles(). Hence proceeding with this");
			try {
				// The server home is the canonical parent of the working directory, with a
				// trailing separator, so the later "logs", "conf" and "bin" joins need no
				// separator of their own.
				String SERVER_HOME = (new File(".."+File.separator)).getCanonicalPath()+File.separator;
				// The report files (systemInfo.xml, upgradeDetails.html, ScheduleList.html and so
				// on) are written first so that the paths listed below point at fresh content.
				createSupportFileContents(SERVER_HOME);
				String directory = SERVER_HOME+"logs";
				
				// Sixty-one slots, filled out of order (the extra serverout files go into 56 to
				// 58); paths that do not exist on disk are not an error here, because
				// zipRecursively skips them.
				String[] filesToZip = new String[61];
			  filesToZip[0] = directory+File.separator+"serverout0.txt";
			  filesToZip[1] = directory+File.separator+"serverout1.txt";
	
	              
	              filesToZip[56] = directory+File.separator+"serverout2.txt";
	              filesToZip[57] = directory+File.separator+"serverout3.txt";
	              filesToZip[58] = directory+File.separator+"serverout4.txt";
	
			  filesToZip[2] = directory+File.separator+"threaddump0.txt";
			  filesToZip[3] = directory+File.separator+"threaddump1.txt";
			  filesToZip[4] = directory+File.separator+"catalina0.txt";
			  filesToZip[5] = directory+File.separator+"catalina1.txt";
	
			  filesToZip[6] = directory+File.separator+"distributedscanlog0.txt";
			  filesToZip[7] = directory+File.separator+"distributedscanlog1.txt";
	
			  filesToZip[8] = directory+File.separator+"systemInfo.xml";
			  filesToZip[9] = directory+File.separator+"upgradeDetails.html";
			  filesToZip[10] = directory+File.separator+"sp_whoIsActive.html";
			  filesToZip[11] = directory+File.separator+"ScheduleList.html";
			  filesToZip[12] = directory+File.separator+"stuckthreads0.txt";
			  filesToZip[13] = directory+File.separator+"TableDataCount.html";
			 
			  directory = SERVER_HOME+"conf";
			  filesToZip[14] = directory+File.separator+"buildInfo.xml"	;						//Build Info
			  filesToZip[15] = directory+File.separator+"wrapper.conf"			;			//Wrapper Conf
			  filesToZip[16] = directory+File.separator+"sdpArchitecture.xml"	;
			  directory = SERVER_HOME+"bin"+File.separator;
			  filesToZip[17] = directory+File.separator+"wrapper.log"			;				//Wrapper logs
	          String os_name = System.getProperty("os.name");
	          // The start, backup and restore scripts use .bat names when the OS name contains
	          // "Windows" and .sh names on every other OS.
	          if (os_name.indexOf("Windows")!=-1) {
	              filesToZip[18] = directory+File.separator+"startDB.bat"			;

	              filesToZip[19] = directory+File.separator+"run.bat"			;

		          filesToZip[20] = directory+File.separator+"backUpData.bat";

		          filesToZip[21] = directory+File.separator+"restoreData.bat";
	          }
	          else {
	              filesToZip[18] = directory+File.separator+"startDB.sh"			;

	              filesToZip[19] = directory+File.separator+"run.sh"			;

		              filesToZip[20] = directory+File.separator+"backUpData.sh";

		          filesToZip[21] = directory+File.separator+"restoreData.sh";
	          }
			              
	              // createlicenseFile writes a trimmed license copy now and returns its path, even
	              // when writing it failed.
	              filesToZip[22] = createlicenseFile(SERVER_HOME);			  //temp_license.xml
			  directory = SERVER_HOME+"zreports"+File.separator+"uploadtool"	+File.separator+"logs";
			  filesToZip[23] = directory	+File.separator+"error0.log"			;					// error logs
			  filesToZip[24] = directory	+File.separator+"error1.log"			;					// error logs
			 
			  filesToZip[25] = directory	+File.separator+"tool1.log"			;					// tool logs
			  filesToZip[26] = directory	+File.separator+"tool2.log"			;					// tool logs
			 				                                                                             
			  // These paths use the helpdesk id held for the current thread, so each helpdesk gets
			  // its own report folders.
			  directory = SERVER_HOME+File.separator+"zreports"+File.separator+MDHThreadLocal.getHelpdesk()+File.separator+"uploadtool"+File.separator+"uploadstatus";
			  filesToZip[27] = directory	+File.separator+"uploadstatus.xml"	;           //uploadstatus
			              
			  directory = SERVER_HOME+"logs";                                                                     
			  filesToZip[28] = directory	+File.separator+"zrmeinteglog_"+MDHThreadLocal.getHelpdesk()+"_0.txt"			;			//zrmeinteglog0
			  filesToZip[29] = directory	+File.separator+"zrmeinteglog_"+MDHThreadLocal.getHelpdesk()+"_1.txt"			;			//zrmeinteglog1                                                                             
			              
			  directory = SERVER_HOME+"zreports"+File.separator+MDHThreadLocal.getHelpdesk()+File.separator+"sync"+File.separator+"conf";
			  filesToZip[30] = directory	+File.separator+"ZRMEModules.xml"	;           //ZRMEModules.xml
			              
			  directory = SERVER_HOME+"zreports"+File.separator+MDHThreadLocal.getHelpdesk()+File.separator+"reference";                                                                           
			  filesToZip[31] = directory	+File.separator+"ZRMEModules_copy.xml"	;       //ZRMEModules_copy.xml

                          directory = SERVER_HOME+"zreports"+File.separator+MDHThreadLocal.getHelpdesk()+File.separator+"sdp";
			  filesToZip[32] = directory	+File.separator+"DynamicModuleList.xml"	;       //DynamicModuleList.xml

                          directory = SERVER_HOME+"zreports"+File.separator+MDHThreadLocal.getHelpdesk()+File.separator+"sdp";                                                                            
			  filesToZip[33] = directory	+File.separator+"IgnoredZRSRModulesList.conf";          //IgnoredZRSRModulesList.conf file                                                                 

                          directory = SERVER_HOME+"zreports"+File.separator+MDHThreadLocal.getHelpdesk()+File.separator+"recorder"+File.separator+"conf";                                                                             
			  filesToZip[34] = directory	+File.separator+"ConfigRecordTables.xml";
                          
                          directory = SERVER_HOME+"zreports"+File.separator+MDHThreadLocal.getHelpdesk()+File.separator+"reference";
			  filesToZip[35] = directory	+File.separator+"ZRMEModulesCopy.xml";

                          directory = SERVER_HOME+"zreports"+File.separator+"reference";
			  filesToZip[36] = directory	+File.separator+"ZRMEModulesFactory.xml";

                          directory = SERVER_HOME+"zreports"+File.separator+MDHThreadLocal.getHelpdesk()+File.separator+"uploadtool"+File.separator+"conf"; 
			  filesToZip[37] = directory	+File.separator+"database_sql_queries.xml";
	
                          directory = SERVER_HOME+"logs"; 
			  filesToZip[38] = directory	+File.separator+"startout.log";

			  filesToZip[39] = directory+File.separator+"wrapper.log"			;				//Wrapper logs
			  filesToZip[40] = directory+File.separator+"runningqueries0.txt"			;				//runningqueries0.txt
			  filesToZip[41] = directory+File.separator+"runningqueries1.txt"			;				//runningqueries1.txt

												 filesToZip[42] = directory+File.separator+"threaddump2.txt";

												 filesToZip[43] = directory+File.separator+"cd0.txt";
												 filesToZip[44] = directory+File.separator+"cd1.txt";

												 filesToZip[45] = directory+File.separator+"HealthMeter.html";
												 filesToZip[46] = directory+File.separator+"securitylog0.txt";
												 filesToZip[47] = directory+File.separator+"securitylog1.txt";
												 filesToZip[48] = directory+File.separator+"querymonitoring0.txt";
												 filesToZip[49] = directory+File.separator+"CPUMonitoring0.txt";
												 filesToZip[50] = directory+File.separator+"DiskIO0.txt";
												 filesToZip[51] = directory+File.separator+"CheckDBConnection0.txt";
												  filesToZip[52] = directory+File.separator+"MissingIndexLog0.txt";

												 directory = SERVER_HOME+"logs";
												 filesToZip[53] = directory+File.separator+"SucceedQuery.html";
												 filesToZip[54] = directory+File.separator+"FailedQuery.html";
												 filesToZip[55] = directory+File.separator+"UserAdditionalFields.json";
												 
												 directory = SERVER_HOME+"meaplus";
												 filesToZip[59] = directory+File.separator+"quicksetupinfo.json";
												 filesToZip[60] = directory+File.separator+"aplusInstall.log";
												 
											 // The returned array is built from slots 0 to 58 in
											 // index order.
											 File[] files = { new File(filesToZip[0]), new File(filesToZip[1]), new File(filesToZip[2]), 
																		new File(filesToZip[3]), new File(filesToZip[4]), new File(filesToZip[5]),
																		new File(filesToZip[6]), new File(filesToZip[7]), new File(filesToZip[8]),
																		new File(filesToZip[9]), new File(filesToZip[10]), new File(filesToZip[11]),
																		new File(filesToZip[12]), new File(filesToZip[13]), new File(filesToZip[14]),
																		new File(filesToZip[15]), new File(filesToZip[16]), new File(filesToZip[17]),
																		new File(filesToZip[18]), new File(filesToZip[19]), new File(filesToZip[20]),
																		new File(filesToZip[21]), new File(filesToZip[22]), new File(filesToZip[23]),
																		new File(filesToZip[24]), new File(filesToZip[25]), new File(filesToZip[26]),
																		new File(filesToZip[27]), new File(filesToZip[28]), new File(filesToZip[29]),
																		new File(filesToZip[30]), new File(filesToZip[31]), new File(filesToZip[32]),
																		new File(filesToZip[33]), new File(filesToZip[34]), new File(filesToZip[35]),
																		new File(filesToZip[36]), new File(filesToZip[37]), new File(filesToZip[38]),
																		new File(filesToZip[39]), new File(filesToZip[40]), new File(filesToZip[41]),
												 										new File(filesToZip[42]), new File(filesToZip[43]), new File(filesToZip[44]),
												 										new File(filesToZip[45]), new File(filesToZip[46]), new File(filesToZip[47]),
												 										new File(filesToZip[48]), new File(filesToZip[49]), new File(filesToZip[50]),
												 										new File(filesToZip[51]), new File(filesToZip[52]), new File(filesToZip[53]),
												 										new File(filesToZip[54]), new File(filesToZip[55]), new File(filesToZip[56]),
												 										new File(filesToZip[57]), new File(filesToZip[58])
												 };
												 // At this point directory is the meaplus folder, so
												 // SCCM logs are searched for under meaplus/SCCMLogs.
												 directory = directory+File.separator+"SCCMLogs";
												 File sccmLogsDirectory = new File(directory);
												 // If there is no SCCM folder, the fixed list is
												 // returned as it is; the finally block still clears
												 // the flag.
												 if(!sccmLogsDirectory.exists()){
													return files; 
												 }
												 // listFiles can also return subfolders;
												 // zipRecursively later skips them.
												 File[] sccmLogs = sccmLogsDirectory.listFiles();
												 // The result keeps the fixed files first and the
												 // SCCM entries after them: with 59 fixed files and 3
												 // SCCM files the array has 62 entries.
												 File[] allFiles = new File[sccmLogs.length + files.length];
												 System.arraycopy(files, 0, allFiles, 0, files.length);
												 System.arraycopy(sccmLogs, 0, allFiles, files.length, sccmLogs.length);
												 return allFiles;

			 
		} 
		finally
		{
			// Clearing the flag here runs on every return and every exception, so a failed
			// collection does not block later callers.
			isProgress.set(false);
		}
	  }
	  else
	  {
		  logger.log(Level.INFO, "Some other thread has called getSupportZipFiles() method. So, putting this thread to sleep for 5s and retry it again");
		  // A waiting caller sleeps 5 seconds and then calls itself again; under long contention
		  // this keeps adding stack frames until the flag is free.
		  Thread.sleep(5000l);
		  return getSupportZipFiles();
	  }
	}
	  
	  /**
	   * Builds <fileName>.zip in the caller's support folder under the root dir, gzips it into
	   * <fileName>.zip.gz in the same folder, then deletes the .zip; for a name "X" the folder
	   * ends up holding only X.zip.gz.
	   */
	  public static void createSupportZip(String fileName) throws Exception
	  {
			  String SERVER_HOME= ((SDDataManager)SDDataManager.getInstance()).getRootDir();
		  try 
		  {
		      File supportDir = new File(SERVER_HOME+File.separator+"support"+File.separator+ServiceDeskUtil.getInstance().getUserId());
		      // The per-user support folder is wiped and created again, so each run removes
		      // archives left by earlier runs for that user.
		      FileUtils.deleteDirectory(supportDir);
		      supportDir.mkdirs();
		      String outFilename = fileName+".zip.gz";
		      fileName = supportDir+File.separator+fileName+".zip";
		      // The zip stream is opened before the files are collected, so a wait inside
		      // getSupportZipFiles keeps this file open.
		      ZipOutputStream out = new ZipOutputStream(new FileOutputStream(fileName));
		      File[] allLogs = getSupportZipFiles();
		      zipRecursively(out,allLogs);
		      // The zip must be closed (which writes its central directory) before it is read back
		      // for gzipping.
		      out.close();
		
		                  GZIPOutputStream out1 = null;
		      out1 = new GZIPOutputStream(new FileOutputStream(SERVER_HOME+File.separator+"support"+File.separator+ServiceDeskUtil.getInstance().getUserId()+File.separator+outFilename));
	
		                  FileInputStream in = new FileInputStream(fileName);
	                              try
	                              {
	                              // Copies the finished zip into the gzip stream 1 KB at a time; a
	                              // read error is logged, and the possibly partial .gz is still
	                              // finished.
	                              byte[] buf = new byte[1024];
		                    int len;
		                    while((len = in.read(buf)) > 0) 
		                    {
		                            out1.write(buf, 0, len);
	                            }
	                            } catch(Exception ex) {
	                                    ex.printStackTrace();
	                                    logger.log(Level.INFO, "There was a problem in creating the support file. Please zip it manually.");
	                            } finally {
	                                    in.close();
	                            }
	                  // finish writes the gzip trailer; without it the .gz could not be read.
	                  out1.finish();
	                  out1.close();
	                  File deleteZipFile = new File(fileName);
	                  deleteZipFile.delete();
	          }
	          catch(IOException e) 
			  {
				  e.printStackTrace();
				  // Only IOExceptions are caught here; other exceptions, such as those from
				  // getSupportZipFiles, reach the caller.
				  logger.log(Level.INFO, "There was a problem in creating the support file. Please zip it manually.");
		      }
	  }
	  
	  // to add some data for AdventNetLicense.xml file
	  
	  public static String createlicenseFile(String rootdir) 
	  {
		  String temp_license =rootdir+"conf"+File.separator+ "temp_license.xml"; 
		  String licensefile =rootdir+"lib"+File.separator+ "AdventNetLicense.xml";
		  try
		  {
			  FileReader fr = new FileReader(licensefile);
			  BufferedReader br = new BufferedReader(fr);
			  String line="";
			  String content = "";
		  
				  while((line = br.readLine()) != null) 
				  {
					  //modify line
					  if (line.indexOf("<LicenseKey") != -1) 
					  {
						  // A line holding "<LicenseKey" keeps only the text before that tag.
						  int end = line.indexOf("<LicenseKey");
						  line = line.substring(0, end);
					  }
					  
					  if (line.indexOf("Key") != -1) 
					  {
						  // Any line still holding "Key" is cut just before it and closed with
						  // ">", e.g. <Foo Key="abc"/> becomes <Foo >.
						  int end = line.indexOf("Key");
						  line = line.substring(0, end);
						  line = line + ">";
					  }
//Append the analytics integration status to this temp file
					  if(line.contains("/Component") && !ServiceDeskUtil.getInstance().isAssetBuild())
					  {
						  if(ConfigurationInterface.getInstance().getZRIntegrationStatus())
						  {
	                              // isZROP picks which of the two property names is written; the
	                              // integration status picks "true" or "false".
	                              if(ConfigurationInterface.getInstance().isZROP()) 
	                              {
	                                  content += "<Properties Name=\"AnalyticsPlus_Integ\" Value=\"true\"/>\n";
	                              } 
	                              else
	                              {
	                                  content += "<Properties Name=\"ZohoAnalytics_Integ\" Value=\"true\"/>\n";
	                              }
						  }
						  else
						  {
	                              if(ConfigurationInterface.getInstance().isZROP()) 
	                              {
	                                  content += "<Properties Name=\"AnalyticsPlus_Integ\" Value=\"false\"/>\n";
	                              } 
	                              else
	                              {
	                                  content += "<Properties Name=\"ZohoAnalytics_Integ\" Value=\"false\"/>\n";
	                              }
						  }
					  }
				content = content+line+"\n";
				  }
				  FileWriter fw = new FileWriter(temp_license);
				  fw.write(content);
				  fw.close();
		  }
		  
		  catch(Exception e)
		  {
			  e.printStackTrace();
			  logger.log(Level.SEVERE, "Error while reading license file");  
		  }
		  return temp_license;
	  }
	  
	  /**
	   * Despite its name this is not recursive: it writes each existing regular file as one zip
	   * entry and skips missing paths and folders.
	   */
	  public static void zipRecursively(ZipOutputStream jos, File[] files) 
	  {
		  for (int i = 0; i < files.length; i++)
		  {
			  File file = files[i];
			  if(file.exists())
	          {
	                  String fi = file.getAbsolutePath();
	          if (!file.isDirectory())
	          {
	                  // The entry name is the file's absolute path, so the folders of that path
	                  // show up inside the archive.
	                  ZipEntry je = new ZipEntry(fi);
	          try
	          {
	                      jos.putNextEntry(je);
		              logger.log(Level.INFO,"File path obtained while zipping : {0}",fi);
		          }
	          catch(IOException ioe)
	          {
	                      ioe.printStackTrace();
	          }
		          // The contents are written even if opening the entry failed.
		          getFileContents(file.getAbsolutePath(),jos);
	          }
	          }
	      }
	  }
	  
	  /**
	   * Copies a file byte by byte into ous and returns false if the file cannot be opened or a
	   * read or write fails; ous is not closed, which lets the zip stream take further entries.
	   */
	  public static boolean getFileContents(String fileName,OutputStream ous) 
	  {
		  File fi = new File(fileName);
		  FileInputStream fis=null;
		  BufferedInputStream bis=null;
		  try
		  {
			  fis = new FileInputStream(fi);
			  bis = new BufferedInputStream(fis);
		  }
		  catch(FileNotFoundException fnfe)
		  {
			  fnfe.printStackTrace();
			  return false;
		  }
	  
		  int i;
		  try
		  {
			  while ((i = bis.read()) != -1)
			  {
				ous.write(i);
			  }
			  if(fis != null)
			  {
				  fis.close();
			  }
			  if(bis != null)
			  {
				  bis.close();
			  }
		  }
		  catch(IOException ioe)
		  {
			  ioe.printStackTrace();
			  return false;
		  }
		  return true;
	  }
	  
	  /**
	   * Adds up file sizes under a path recursively, starting from totalsize, and stops visiting
	   * siblings once the running total passes 50 MB (52,428,800 bytes).
	   */
	  public static long getFileSize(File file, long totalsize) 
	  {
		  if (file.isDirectory()) 
		  {
			  String entries[] = file.list();
			  // list() gives null for unreadable folders; that is treated as an empty folder.
			  int maxlen = (entries == null) ? 0 : entries.length;
			  for (int i = 0; i < maxlen; i++)
			  {
				  // The limit is checked before each child, so the result can be larger than 50 MB
				  // by the size of the last file counted: with 49 MB counted and a 10 MB file
				  // next, 59 MB is returned.
				  if (totalsize > (50 * 1024 * 1024)) 
					  break;
					totalsize = getFileSize(new File(file, entries[i]), totalsize);
			  }
	      }
		  else if (file.isFile())
			  totalsize += file.length();
		  return totalsize;
	  }

	  /**
	   * Writes logs/systemInfo.xml with OS name and version, drive letter, free space, physical
	   * RAM and database name and version, all in one write.
	   */
	  public static void createSystemInfo(String rootDir) throws Exception
	  {
		  StringBuilder builder = new StringBuilder();
		  String filePath = rootDir+"logs"+File.separator+"systemInfo.xml";
		  File fileObj = new File(filePath);
		  FileWriter writer = new FileWriter(fileObj);
		  
		  builder.append("<system_info>\n");
		  builder.append("\t<os_name>");
		  builder.append(System.getProperty("os.name"));
		  builder.append("</os_name>\n");
		  
		  builder.append("\t<os_version>");
		  builder.append(System.getProperty("os.version"));
		  builder.append("</os_version>\n");
		  
		 builder.append("\t<drive_name>");
		 // The drive name is the first character of the user directory, e.g. "C" for a path
		 // starting "C:\"; on other systems it is usually "/".
		 builder.append(ResourcesUtil.getUserDir().substring(0, 1));
		 builder.append("</drive_name>\n");
		 
		 builder.append("\t<free_space>");
		 // Free space is measured for the root path "/" in bytes, not for the install folder.
		 builder.append(new File("/").getFreeSpace());
		 builder.append("</free_space>\n");
		 
		 builder.append("\t<ram_size>");
		 // Total RAM comes from the com.sun OperatingSystemMXBean, so this cast needs a JVM that
		 // provides that interface.
		 builder.append(((OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize());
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
	  }
	  
	  /**
	   * Writes logs/upgradeDetails.html as a table with one row for each UpgradeHistory record,
	   * taking the root dir from SDDataManager.
	   */
	  public static void  getUpgradeDetails() throws Exception
	  {
		  StringBuilder builder = new StringBuilder();
		  File fileObj = new File(SDDataManager.getInstance().getRootDir()+"logs"+File.separator+"upgradeDetails.html");
		  FileWriter writer = new FileWriter(fileObj);
		  builder.append("<html><body><table width='100%' cellspacing='0' cellpadding='0' border = 1px solid silver>" +
		  		"<tr><td>upgradeId</td><td>build_from</td><td>build_to</td><td>patch_name</td><td>updatedon</td>");
		  SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
		  sqImpl.addSelectColumn(Column.getColumn("UpgradeHistory", "*"));
		  DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);
		  Row row = null;
		  Iterator iter = dObject.getRows("UpgradeHistory");
		  while(iter.hasNext()){
			  row = (Row)iter.next();
			  builder.append("<tr>");
			  builder.append("<td>"+row.get("UPGRADEID")+"</td>");
			  builder.append("<td>"+row.get("BUILD_FROM")+"</td>");
			  builder.append("<td>"+row.get("BUILD_TO")+"</td>");
			  builder.append("<td>"+row.get("PATCH_NAME")+"</td>");
			  // UPDATED_ON is read as epoch milliseconds and shown as dd/MM/yy in the server's
			  // default time zone.
			  Long updatedOn = (Long)row.get("UPDATED_ON");
			  Date date = new Date(updatedOn);
			  SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yy"); 
			  String dateText = df2.format(date);
			  builder.append("<td>"+dateText+"</td>");
			  builder.append("</tr>");
		  }
		  builder.append("</table></body></html>");
		  writer.write(new String(builder));
		  writer.flush();
	  }
	  
	  /**
	   * Regenerates the report files before collection; any exception is printed and swallowed, so
	   * zipping goes on with whatever files exist, and any steps after the failing one are
	   * skipped.
	   */
	  public static void createSupportFileContents(String rootdir)
	  {
		  try
		  {
			  ScheduleStatistics scheduleStats = new ScheduleStatistics();
			  scheduleStats.process();
			  // The false argument is passed on as given; its meaning belongs to PerformanceDebug.
			  PerformanceDebug.collectPerformanceLogs(false);
			  TableDataCount tableCountObj = new TableDataCount();
			  tableCountObj.process();
			  
			  // The system info and upgrade history are written last, after the collectors above.
			  createSystemInfo(rootdir);
			  getUpgradeDetails();
		  }
		  catch(Exception e)
		  {
			  e.printStackTrace();
		  }
	  }
	  
	  /**
	   * Builds "<Mon>_<day>_<year>_<hour>_<minute>_<second>_sd_<build>_logs" from the current
	   * time; no field is zero-padded, e.g. 9:07:03 gives "_9_7_3_".
	   */
	  public static String getFileName()
	  {
		  // Calendar.MONTH is zero-based, so it indexes this array directly: 0 gives "Jan".
		  String[] Months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
		  Calendar rightNow = Calendar.getInstance(Locale.US);
		  String uniqueTimeStr =  Months[rightNow.get(Calendar.MONTH)] + "_" +
						  rightNow.get(Calendar.DAY_OF_MONTH) + "_" +
						  rightNow.get(Calendar.YEAR) + "_" +
						  rightNow.get(Calendar.HOUR_OF_DAY) + "_" +
						  rightNow.get(Calendar.MINUTE) + "_" +
						  rightNow.get(Calendar.SECOND);
	
		  String buildno = SDDataManager.getInstance().getBuildNumber();
		  String fileName = uniqueTimeStr+"_sd_"+buildno+"_logs";
		  return fileName;
	  }
	  
	  /**
	   * Fills a SupportRequestBean with the current user's contact details, logged-in user count,
	   * database, build and license info, and stores it on the request as "supportRequestForm".
	   */
	  public void fillSupportBean(SDRequestWrapper request) throws Exception
	  {
		  SupportRequestBean srb = new SupportRequestBean();
		  Long userId = ServiceDeskUtil.getInstance().getUserId();
		  srb.setUserName(ServiceDeskUtil.getInstance().getUserName(new Long(userId.longValue())));
		  srb.setEmail(ServiceDeskUtil.getInstance().getUserEMailID(userId));
		  srb.setMobileNo(ServiceDeskUtil.getInstance().getUserMobileNo(userId));
		  srb.setLogInUser(AESessionUtil.getInstance().getNoOfLoggedInUsers());
		  srb.setDbName(DBUtilities.getInstance().getDbName());
		  srb.setDbVersion(DBUtilities.getInstance().getDbVersion());
		  srb.setBuildNo(SDDataManager.getInstance().getBuildNumber());
		  srb.setBitNo(SDDataManager.getInstance().getBuildArchitecture());
		  Wield w=Wield.getInstance();
		  String licenseType=w.getUserType();
		  // Only the codes "T", "F" and "R" map to labels; a null or other code leaves the license
		  // type unset.
		  if(licenseType != null && licenseType.equals("T"))
			  srb.setLicenseType("Trial");
		  else if(licenseType != null && licenseType.equals("F"))
			  srb.setLicenseType("Free");
		  else if(licenseType != null && licenseType.equals("R"))
			  srb.setLicenseType("Registered");
		  srb.setProductType(w.getLicenseTypeString());
		  request.setAttribute("supportRequestForm", srb);
	  }
	  
	  /**
	   * Sends the support mail and returns a status string instead of throwing; any failure,
	   * including a missing fileName parameter, gives the "send manually" message.
	   */
	  public String sendMail(SDRequestWrapper request) throws Exception
		{
			try
			{
				// The mail paths are based on the parent of the user directory, while
				// createSupportZip writes under SDDataManager's root dir.
				String filePath= ResourcesUtil.getUserDir()+File.separator+".."+File.separator;
				
				NotificationFactory nf= NotificationFactory.getInstance();
				String fromAddress = request.getParameter("fromAddress");
				String toAddress=request.getParameter("toAddress");
				String ccAddress=request.getParameter("ccAddress");
				String subject=request.getParameter("subject");
				String description=request.getParameter("description");
				String uploadedLogFile=request.getParameter("fileName");
				String defaultFile=request.getParameter("defaultFile");
				SupportZipUtil szu = null;
				Long userId = ServiceDeskUtil.getInstance().getUserId();
		  
				String userName = ServiceDeskUtil.getInstance().getUserName(new Long(userId.longValue()));
				// Built only to get a new timestamped name; the user name does not affect it.
				szu =  new SupportZipUtil(userName);
				
				String fileName = szu.fileName;
				// fileName is a comma-separated list of names relative to the user's attachment
				// folder.
				String[] fileNameAry=uploadedLogFile.split(",");
				 Vector<String> fileAttachment = new Vector<String>();
				 String attachmentDir = filePath+File.separator+"bin"+File.separator+"Attachments"+File.separator+"support"+File.separator+ServiceDeskUtil.getInstance().getUserId().toString();
				 String attachmentBase = new File(attachmentDir).getCanonicalPath();
				  for(int i=0;i<fileNameAry.length;i++)
				  {
					  
						String attachmentPath = attachmentDir+File.separator+fileNameAry[i];
						// The canonical path resolves ".." and links, so a name such as "../x"
						// that points outside the user's attachment folder fails the prefix check
						// and is skipped.
						String canonicalPath = new File(attachmentPath).getCanonicalPath();
						// Adding the separator to the prefix check keeps a sibling folder like
						// "12x" from passing as a child of "12".
						if(!canonicalPath.equals(attachmentBase) && !canonicalPath.startsWith(attachmentBase+File.separator))
						{
							logger.log(Level.WARNING,"Skipping attachment outside the support folder : {0}",fileNameAry[i]);
							continue;
						}
						fileAttachment.add(attachmentPath);
				  }
				
				
				// Any value of defaultFile, even an empty one, builds and attaches the full
				// support archive.
				if(defaultFile!=null)
				{
					SupportZipUtil.createSupportZip(fileName);
					// The attached path must match the .zip.gz that createSupportZip writes, and
					// both build it from the same user id and name.
					fileAttachment.add(filePath+"support"+File.separator+ServiceDeskUtil.getInstance().getUserId()+File.separator+fileName+".zip.gz");
				}
				nf.sendMailNotification(fromAddress, toAddress,subject,description,ccAddress,"text/html",fileAttachment.toArray(new String[fileAttachment.size()]),null,null,null,null);
				return "Sent Successfully";
			}
			catch(Exception e)
			{
				e.printStackTrace();
				logger.log(Level.SEVERE,e.toString());
				return "Something went wrong please send mail manually and attach the support file by downloading sample file";
			}
		}
}
