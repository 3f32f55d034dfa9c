/*
 * Runs a silent install of an external package as a series of steps that callers poll, recording
 * every result as named attributes in the shared AplusQSUtil and writing them out with
 * saveToJsonFile. install starts the platform installer; getInstallationProgressStatus then reads
 * the installer log, isAPlusLockFileCreated watches for aplugin.lock, checkAndStartAplus rewrites
 * conf/install.txt and launches the service, and isInstallationComplete probes the service URL
 * until it answers. All state sits in static fields, so getInstance must run before any instance
 * method is used. Most failures are logged and shown to the caller by setting
 * APLUS_INSTALL_MESSAGE, not thrown.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSConstants;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class Installer implements AplusQSConstants
{
	static Logger logger=null;
	static SDResourceBundle bnd = null;
	/**
	 * The three poll counters start at -1, so the first increment in their polling method gives 0.
	 * getInstance reloads them from stored attributes on every call.
	 */
	static int instPrgChkCount=-1;
	static int instCompCount=-1;
	static int chkAplusAccessCount =-1;
	/**
	 * Comes from installLogFilePath. On Linux, setLogFileForLinux can replace it with the
	 * installer's own log once the install directory exists.
	 */
	static String logFileName = null;
	static Installer installer = null;
	static AplusQSUtil aplusQSUtil = null;
	/**
	 * Built once, on the first getInstance call. checkInstallPrgInWindows overwrites it with more
	 * specific text, and every later failure path posts whatever text it holds at that moment.
	 */
	static String errMsg ="";

	/**
	 * Creates the singleton, logger, bundle and generic error text only on the first call. Every
	 * call refreshes aplusQSUtil and reloads logFileName and the three counters from stored
	 * strings. A missing attribute resets a counter to -1, and a non-numeric one makes
	 * Integer.parseInt throw NumberFormatException to the caller.
	 */
	public static Installer getInstance() throws Exception {
		if(installer==null){
			logger=ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getZRLogger();
			installer = new Installer();
			bnd=SDResourceBundle.getDefaultLocaleResourceBundle();
			errMsg = bnd.getString("qsetup.install.failed")+" "+bnd.getString("qsetup.failed.unknown.excep")+" "+AplusQSUtil.supportZipMsg;
		}
		aplusQSUtil = AplusQSUtil.getInstance();
		logFileName = aplusQSUtil.getString("installLogFilePath");
		// For example, a stored "12" gives 12 here, and the next progress poll raises it to 13. If
		// the attribute was removed, the count restarts from -1.
		instPrgChkCount =  aplusQSUtil.getString("instPrgChkCount")!=null?Integer.parseInt(aplusQSUtil.getString("instPrgChkCount")) : -1;
		instCompCount = aplusQSUtil.getString("instCompCount")!=null?Integer.parseInt(aplusQSUtil.getString("instCompCount")) : -1;
		chkAplusAccessCount = aplusQSUtil.getString("chkAplusAccessCount")!=null?Integer.parseInt(aplusQSUtil.getString("chkAplusAccessCount")) : -1;
		return installer;
	}
	
	/**
	 * Resets the message to success, stamps installInitTime, fails at once if no log path is set,
	 * and deletes any old log so the progress checks read only this run's output. It then branches
	 * on getOSType. An OS string other than "windows" or "linux" launches nothing, but the JSON is
	 * still saved.
	 */
	public void install() throws Exception
	{
		logger.log(Level.INFO,"[QSinstall] install method invoked..");
		aplusQSUtil.addAplusAttribute("currentAction", "install");
		aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", AplusQSUtil.successMessage);
		aplusQSUtil.addAplusAttribute("installInitTime", System.currentTimeMillis());
		aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG", bnd.getString("qsetup.install.init"));
		String executableFileName = aplusQSUtil.getString("executablePath");
		String issFileName = aplusQSUtil.getString("issLocation")+aplusQSUtil.getString("issFileName");
		logger.log(Level.INFO,"[QSinstall] issFileName : {0}",issFileName);
		// Thrown before any command runs. The error message is set here but not saved on this
		// path.
		if(logFileName==null){
			logger.log(Level.SEVERE,"[QSinstall]Err: ***  initiation failed  due to aplusinstall log filename is set as null");
			aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", errMsg);
			throw new Exception("[QSinstallError]aplus install log file is set as null");
		}
		
		// A failed delete is only logged and the install goes on. A stale log left in place would
		// then be read by the progress checks as if it came from this run.
		try{
			File installLog = new File(logFileName);
			if(installLog.exists()){
				FileUtils.forceDelete(installLog);
			}
			logger.log(Level.INFO,"[QSinstall] *** installLog file chk and delete done. ");
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"[QSinstall]Err: initiation check failed due to...",e);
		}
		
		aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG", bnd.getString("qsetup.install.prg.txt"));
		if("windows".equals(AplusQSUtil.getOSType()))
		{
			initInstallInWindows();
		}
		else if("linux".equals(AplusQSUtil.getOSType()))
		{
			initInstallInLinux(executableFileName,issFileName);
		}
		aplusQSUtil.saveToJsonFile();
	}

				
	/**
	 * Builds a cmd command from sourceFile, issFileName and a fixed log name, then runs it on a
	 * new thread so install returns at once. The outer catch covers only creating and starting the
	 * thread. Exceptions inside the thread are printed to standard error, and
	 * APLUS_INSTALL_MESSAGE is left unchanged.
	 */
	private void initInstallInWindows() throws Exception
	{
		//For windows os
		String installCmd="cmd /C "+aplusQSUtil.getString("sourceFile")+" -s -a -s -f1."+File.separator+aplusQSUtil.getString("issFileName")+" -f2."+File.separator+"aplusInstall.log";

		logger.log(Level.INFO,"[QSinstall]-init *** installCmd::: {0} ",installCmd);
		try{
			new Thread(()->{
				 try
				 {
					logger.log(Level.INFO,"[QSinstall]-init *** installCmd::: thread going to be invoked ");
					// A null environment makes the child inherit this process's environment. The
					// working directory is ../meaplus relative to the current working directory.
					// exec does not wait for the installer, so the flag set next means only that
					// it started.
					Runtime.getRuntime().exec(installCmd, null, new File("."+File.separator+".."+File.separator+"meaplus"));
					setInstallationCmdExecuted(true);
					logger.log(Level.INFO,"[QSinstall]-init *** installCmd successfully executed..{0}",System.currentTimeMillis());
					aplusQSUtil.saveToJsonFile();
				 } 
				 catch (IOException e1)
				 {
					e1.printStackTrace();
				 } 
				 catch (Exception e1)
				 {
					e1.printStackTrace();
				 }
				}).start();
		}
		catch(Exception e){
			aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", errMsg);
			throw e;
		 }
	}
	
	/**
	 * Runs in two stages. First chmod 755 makes sourceFile under the meaplus folder of
	 * getServiceDeskHomeDir executable, and its output goes to install_chmod_resp and
	 * install_chmod_err. Then the executable is run with the iss file in silent mode.
	 * isChmodCmdSuccess becomes true whenever exec and the stream reads raise no IOException;
	 * chmod's exit status is not examined.
	 */
	private void initInstallInLinux(String executableFileName,String issFileName) throws Exception
	{
		//For linux os
		String chmodCmd="chmod 755 "+aplusQSUtil.getServiceDeskHomeDir()+"meaplus"+File.separator+aplusQSUtil.getString("sourceFile");
		logger.log(Level.INFO,"[QSinstall]-init  ***linux chmod cmd::: {0} ",chmodCmd);
		Process process_chmod;
		boolean isChmodCmdSuccess=false;
		try
		{
			process_chmod = Runtime.getRuntime().exec(chmodCmd);
			String errOutput = "";
			String s = "";
			String chmodOutput = "";
			BufferedReader br = new BufferedReader(new InputStreamReader (process_chmod.getInputStream()));
			// Reading standard output to its end blocks until chmod closes that stream. Each line
			// is kept with a trailing newline.
			while ((s = br.readLine ()) != null) {
			    chmodOutput += s + "\n";
		 	}
			br.close();
			logger.log(Level.INFO,"[QSinstall]-init linux chmod cmd response output:: {0} ",chmodOutput);
			aplusQSUtil.addAplusAttribute("install_chmod_resp", chmodOutput);
			BufferedReader br2 = new BufferedReader(new InputStreamReader (process_chmod.getErrorStream()));
			// ready() stops the loop as soon as nothing is buffered, so only error output already
			// available is read. Lines are joined with no separator; for example, "a" and "b"
			// become "ab".
			while(br2.ready() && (s = br2.readLine ()) != null) {
				errOutput = errOutput+s;
		 	}
			br2.close();
			logger.log(Level.INFO,"[QSinstall]-init  ***linux chmod cmd response errOutput:: {0} ",errOutput);
			aplusQSUtil.addAplusAttribute("install_chmod_err", errOutput);
			
			isChmodCmdSuccess=true;
		}
		catch (IOException ex)
		{
			aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", errMsg);
			logger.log(Level.SEVERE,"[QSinstall]-init Err: linux chmod cmd response output: ",ex);
			throw ex;
		}
		aplusQSUtil.addAplusAttribute("isChmodCmdSuccess", isChmodCmdSuccess);
		if(isChmodCmdSuccess)
		{
			String installCmd=executableFileName+" -f "+issFileName+" -i silent";
			logger.log(Level.INFO,"[QSinstall]-init ***linux installCmd::: {0} ",installCmd);
			try
			{
				Process process = Runtime.getRuntime().exec(installCmd);
				logger.log(Level.INFO,"[QSinstall]-init  *** linux installCmd successfully executed");
				// isInstallCmdExecuted is saved as soon as the process starts, before any of its
				// output is seen.
				setInstallationCmdExecuted(true);
				aplusQSUtil.saveToJsonFile();
				// Waits a fixed 7 seconds before reading output. The readLine loop after it then
				// blocks until the installer closes its standard output.
				Thread.sleep(7000);
				String respOutput = "";
				String errOutput = "";
				String s = "";
				BufferedReader br = new BufferedReader(new InputStreamReader (process.getInputStream()));
				while ((s = br.readLine ()) != null) {
					respOutput = respOutput + s;
			 	}
				br.close();
				logger.log(Level.INFO,"[QSinstall]-init  *** linux aplusinstall cmd response output:: {0}",respOutput);
				// When output begins with this text, the whole download is thrown away and
				// restarted, and the installer's error stream is not recorded.
				if(respOutput.startsWith("The included VM could not be"))
				{
					tryDownloadAndInstallAgain();
				}
				else
				{
					aplusQSUtil.addAplusAttribute("install_cmd_resp", respOutput);
					BufferedReader br2 = new BufferedReader(new InputStreamReader (process.getErrorStream()));
					while(br2.ready() && (s = br2.readLine ()) != null) {
						errOutput = errOutput+s;
				 	}
					br2.close();
					logger.log(Level.INFO,"[QSinstall]-init  ***linux aplusinstall cmd response errOutput:: {0} ",errOutput);
					aplusQSUtil.addAplusAttribute("install_cmd_err", errOutput);
					aplusQSUtil.saveToJsonFile();
					// install_init_status is set only when isAPlusExist is true and the error
					// stream was empty. Otherwise it stays unset, and later progress depends on
					// the log checks.
					if(aplusQSUtil.isAPlusExist() && "".equals(errOutput))
					{
						aplusQSUtil.addAplusAttribute("install_init_status", true);
					}
				}
			}
			catch (IOException ex)
			{
				aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", errMsg);
				logger.log(Level.SEVERE,"[QSinstall]-init Err: ***linux aplusinstall cmd response output: ",ex);
				throw ex;
			}
		}
	}
	    
    //this method checks status of installation
    public void getInstallationProgressStatus() 
    {
    	logger.log(Level.INFO,"[QSinstall]-getInstallationProgressStatus called..");
    	try 
    	{
			// Each call counts one poll. The count is stored, so the next getInstance call picks
			// it up.
			instPrgChkCount++;
			aplusQSUtil.addAplusAttribute("instPrgChkCount", instPrgChkCount);
			// On Linux, once isAPlusExist is true, the log path is switched to the installer's own
			// log under the install directory.
			if("linux".equals(AplusQSUtil.getOSType())  &&  aplusQSUtil.isAPlusExist())
			{
				setLogFileForLinux();
			}
			if(logFileName==null)
			{
				throw new Exception("[QSinstall]Err: logFileName is null!!");
			}
			
			try
			{
				File installLog = new File(logFileName);
				// A missing log is accepted during early polls. Starting from -1, the counter
				// passes 300 on the 302nd call; the exception then reaches the outer catch, which
				// posts errMsg.
				if(!installLog.exists())
				{
					if(instPrgChkCount > 300)
					{
						logger.log(Level.SEVERE,"The log file is not yet created...Hence unable to check progress status..");
						throw new Exception("[QSinstall]Err: Installation was unsuccesful since the log file is not at all created!!");
					}
				}
				else
				{
					logger.log(Level.INFO,"[QSinstall] installLog exists..{0}",logFileName);
					if("windows".equals(AplusQSUtil.getOSType()))
					{
						// Only when the counter is exactly 0 does the first Windows poll wait 7
						// seconds before reading the log.
						if(instPrgChkCount==0)
						{
							logger.log(Level.INFO,"[QSinstall] instPrgChkCount ==0 ");
							Thread.sleep(7000);
						}
						checkInstallPrgInWindows(installLog);
					}
					else if("linux".equals(AplusQSUtil.getOSType())){
						checkInstallPrgInLinux(installLog);
					}
					logger.log(Level.INFO,"**********INSTALL PROGRESS SUCCESS**********");
				}
			}
			catch(Exception ex)
			{
				throw ex; 
			}	
			// This save is skipped when an exception is thrown. The outer catch sets the message
			// but does not save it.
			aplusQSUtil.saveToJsonFile();
		}
		catch (Exception ex)
		{
			aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", errMsg);
			logger.log(Level.SEVERE,"[QSinstall]Err: Exception in getting install prg status..",ex);
		}
    }
    
    
    /**
     * Re-reads the Windows log on demand. It does nothing if the path is null or the file is
     * absent. Exceptions are only logged, but checkInstallPrgInWindows may already have set
     * windowsInstallResultCode and errMsg before throwing.
     */
    public void getWindowsInstallResultCode() 
    {
    	logger.log(Level.INFO,"[QSinstall] getWindowsInstallResultCode installLog called..{0}",logFileName);
    	if(logFileName!=null)
		{
    		try
    		{
  		  	  File installLog = new File(logFileName);
  		  	  if(installLog.exists())
  		  	  {
  		  		  checkInstallPrgInWindows(installLog);
  		  	      logger.log(Level.INFO,"[QSinstall] getWindowsInstallResultCode invoked");
  		  	  }
    		}
    		catch(Exception ex)
    		{
    			logger.log(Level.SEVERE,"[QSinstallERR] getWindowsInstallResultCode installLog exists..{0}",logFileName);
    		}
		}
    }
    
    /**
     * Looks for the first line starting with "ResultCode=". For 0 it stores success, sets
     * install_progress_status and saves. For -3 it sets a specific errMsg and throws. Any other
     * value is stored as the raw line, gets a generic errMsg, and throws.
     */
    private void checkInstallPrgInWindows(File installLog) throws Exception
    {
        BufferedReader bfr = null;
    	String line = null;
    	try
        {
    		bfr = new BufferedReader(new InputStreamReader( new FileInputStream( installLog ), "UTF-8" ) );
            while((line = bfr.readLine()) != null)
            {
            	if(!line.startsWith("ResultCode="))
            	{
            		continue;
            	}
            	logger.log(Level.INFO,"[QSinstall]-checkInstallPrgInWindows :: line.startsWith(ResultCode=): {0} :",line);
            	// Every branch after the prefix check either breaks or throws, so only the first
            	// ResultCode line decides the outcome.
            	if(line.contains("ResultCode=0") )
            	{
            		aplusQSUtil.addAplusAttribute("windowsInstallResultCode", "0");
            		aplusQSUtil.addAplusAttribute("install_progress_status",true);
            		aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG", bnd.getString("qsetup.install.zipextract.txt"));
            		aplusQSUtil.saveToJsonFile();
            		logger.log(Level.INFO,"[QSinstall] -getInstallationProgressStatus ****SUCCESS****");
            		break; 
            	}
            	if(line.contains("ResultCode=-3")) //ResultCode=-3 indicates the supplied iss file is insufficient
            	{
            		aplusQSUtil.addAplusAttribute("windowsInstallResultCode", "-3");
            		errMsg = bnd.getString("qsetup.install.failed")+". "+bnd.getString("qsetup.set.nevernotify.info", new Object[]{AplusQSUtil.getPluginHostName(),bnd.getString("qsetup.prereq.link"),"_blank"})+" "+bnd.getString("qsetup.err.msg.tosupp",new Object[]{"/jsp/SupportLoading.jsp","_blank"});
            		logger.log(Level.SEVERE, "[QSinstall]Err: APLUS****silent installation inputs are not sufficient to proceed with the executable");
            		throw new Exception("[QSinstall]Err:Problem with silent installation of aplus. Check the iss file is compatible with download url");
            	}
            	aplusQSUtil.addAplusAttribute("windowsInstallResultCode", line);
            	errMsg = bnd.getString("qsetup.install.failed")+". "+bnd.getString("qsetup.err.msg.prereqlink",new Object[]{bnd.getString("qsetup.prereq.link"),"_blank"})+" "+bnd.getString("qsetup.err.msg.tosupp",new Object[]{"/jsp/SupportLoading.jsp","_blank"});
            	logger.log(Level.SEVERE, "[QSinstall]Err: APLUS********Problem with silent installation:: resultCode received is :: {0} ",line);
            	throw new Exception("[QSinstall]Err:Problem with silent installation:: resultCode received is : "+line);
            }
            // Reached when the scan ends without throwing, including when no ResultCode line
            // exists yet. In that case install_init_status is set but install_progress_status is
            // not.
            aplusQSUtil.addAplusAttribute("install_init_status",true);
        }
    	catch(Exception ex)
        {
    		// Rethrown unchanged. The finally block still closes the reader.
    		throw ex;
        }
    	finally
        {
    		if(bfr != null)
            {
    			try 
                {
    				bfr.close();
    			}catch (IOException e){
    				logger.log(Level.SEVERE,"[QSinstall]Err: in closing bufferedreader..",e);
    			}
            }
        }
    }
    
    /**
     * Copies the log to aplusInstall.log under pluginHomeDir's meaplus folder; a failed copy is
     * logged at INFO and ignored. The first line containing " Status: ERROR" sets
     * linuxInstallStatus and throws. A log with no such line, however short, sets
     * install_progress_status.
     */
    private void checkInstallPrgInLinux(File installLog) throws Exception
    {
    	//Copying linux installLog to meaplus
    	try{
    		logger.log(Level.INFO,"[QSinstall]-getInstallationProgressStatus going to copy linux install txt in meaplus dir..");
    		FileUtils.copyFile(new File(logFileName), new File(aplusQSUtil.getString("pluginHomeDir")+"meaplus"+File.separator+"aplusInstall.log"));
    	}
    	catch(Exception e){
    		logger.log(Level.INFO,"[QSinstall]-getInstallationProgressStatus prob in copying linux install txt in meaplus dir due to ",e);
    	}
    	
    	BufferedReader bfr = null;
    	String line = null;
    	try
        {
    		bfr = new BufferedReader(new InputStreamReader( new FileInputStream( installLog ), "UTF-8" ) );
            while((line = bfr.readLine()) != null)
            {
            	if(line.contains(" Status: ERROR"))
            	{
            		aplusQSUtil.addAplusAttribute("linuxInstallStatus", "ERROR");
            		logger.log(Level.SEVERE, "[QSinstall]Err: APLUS**   **Problem with silent installation::result line is : {0}, check the file:{1} ",new Object[]{line,logFileName});
            		throw new Exception("[QSinstall]Err: APLUS:Problem with silent installation:: resultCode received is : "+line);
            	}
            }
            aplusQSUtil.addAplusAttribute("install_progress_status",true);
    		aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG", bnd.getString("qsetup.install.zipextract.txt"));
        }
    	catch(Exception ex)
        {
    		throw ex;
        }
    	finally
        {
    		if(bfr != null)
            {
    			try 
                {
    				bfr.close();
    			}catch (IOException e){
    				logger.log(Level.SEVERE,"[QSinstall]Err: closing buffreader..",e);
    			}
            }
        }
    }
    
    /**
     * Creates an empty quicksetup.lock in the home directory, but only if that directory exists.
     * An existing lock file is left untouched, and an IOException is only logged.
     */
    private void createPluginLockFileInAplus()
    {
    	String aplushome = AplusQSUtil.getAplusHomeDir();
		logger.log(Level.INFO,"[QSinstall]-createPluginLockFileInAplus in {0}",aplushome);
		File aplusFolder = new File(aplushome);
		if(aplusFolder.exists() && aplusFolder.isDirectory())
		{
				File pluginLockFile = new File(aplushome+File.separator+"quicksetup.lock");
				try
				{
					if(!pluginLockFile.exists())
					{
						pluginLockFile.createNewFile();
					}
					logger.log(Level.INFO,"[QSinstall]-quicksetup.lock successfully created LOCKFILE CREATIONS SUCCESS! ");
				}
				catch (IOException e)
				{
					logger.log(Level.SEVERE,"[QSinstall]Err: in creating quicksetup.lock under aplushome..",e);
				}
		}
    }
    
    //Locates the install log of the Linux installer under the A+ home directory
    private void setLogFileForLinux()
    {
    	String aplushome = AplusQSUtil.getAplusHomeDir();
		File aplusFolder = new File(aplushome);
		if(aplusFolder.exists() && aplusFolder.isDirectory())
		{
			// The order of listFiles is unspecified. The first subdirectory matching both the name
			// prefix and the "installation" suffix wins, and its log is the first entry in its
			// Logs folder. If nothing matches, logFileName keeps its current value.
			File[] aplusFolderFiles = aplusFolder.listFiles();
			for(File f:aplusFolderFiles)
			{
				if(f.isDirectory())
				{
					if(f.getName().startsWith("_CalvoDex") && f.getName().endsWith("installation"))
					{
						String installDirName = f.getName();
						File logFilesDir = new File(aplushome+File.separator+installDirName+File.separator+"Logs");
						File[] list = logFilesDir.listFiles();
						if(list != null && list.length>0)
						{
							logFileName = list[0].getAbsolutePath();
							aplusQSUtil.addAplusAttribute("installLogFilePath",logFileName);
							break; 
						}
					}
				}
			}
		}
    }
    
    /**
     * Returns true only if aplugin.lock exists. In that case it also sets isApluslockCreated and
     * the loader message, and creates quicksetup.lock. The JSON is saved in finally whether or not
     * the file was found. Any exception gives false.
     */
    public boolean isAPlusLockFileCreated()
    {
    	boolean status = false;
    	try
    	{
    		String aplusInstallCompleteChkLogFile= AplusQSUtil.getAplusHomeDir()+File.separator+"aplugin.lock"; //No I18N
    		File f = new File(aplusInstallCompleteChkLogFile);
    		if(f.exists()){
    			logger.log(Level.INFO,"[QSinstall]-isAPlusLockFileCreated ***  is true. ");
    			status = true;
    			aplusQSUtil.addAplusAttribute("isApluslockCreated",true);
    			aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG", bnd.getString("qsetup.install.completing.txt"));
    			createPluginLockFileInAplus();
    		}
    	}
    	catch(Exception e){
    		logger.log(Level.SEVERE,"[QSinstall]Err: isAPlusLockFileCreated *** aplusinstall initiation  check failed due to...",e);
    	}
    	finally
    	{
    		try
    		{
    			aplusQSUtil.saveToJsonFile();
    		}
    		catch (Exception e) {
    			logger.log(Level.SEVERE,"[QSinstall]Err: in write json",e);
    		}
    	}
    	return status;
    }
    
    public void checkAndStartAplus()
    {
    	logger.log(Level.INFO,"[QSinstall] -checkAndStartAplus method invoked..");
    	// Starting from -1, the counter passes 50 on the 52nd call. If the lock file still has not
    	// been seen by then, the else branch throws and errMsg is posted.
    	instCompCount++;
		aplusQSUtil.addAplusAttribute("instCompCount", instCompCount);
    	try
    	{
    		if(aplusQSUtil.getBoolean("isApluslockCreated") && !aplusQSUtil.getBoolean("isAplusStarted") )
    		{
    			// Written as false explicitly before the launch, so the stored flag exists even if
    			// the launch below fails.
    			aplusQSUtil.addAplusAttribute("isAplusStarted",false);
    			logger.log(Level.INFO,"[QSinstall] -checkAndStartAplus  Aplus install :: aplugin.lock file found and waiting for 2 seconds..");
    			Thread.sleep(2000);
    			// The rewrite and the launch happen together, only on the call that performs the
    			// rewrite. Once isInstallTxtUpdated is stored, later calls skip both.
    			if(!aplusQSUtil.getBoolean("isInstallTxtUpdated"))
    			{
    				boolean isEmailUpdatedInInstallTxt = rewriteAPlusInstallTxt();
	    			if(isEmailUpdatedInInstallTxt)
					{
						String directory = AplusQSUtil.getAplusHomeDir()+File.separator+"bin"+File.separator;
						if( AplusQSUtil.getOSType().equals("windows"))
						{
							// The launch runs from the bin directory and is not waited on.
							// isAplusStarted therefore records that a start was issued;
							// isInstallationComplete is what confirms the service answers.
							Runtime.getRuntime().exec("cmd /C wrapper.exe -t .."+File.separator+"conf"+File.separator+"wrapper.conf", null, new File(directory));
							logger.log(Level.INFO,"[QSinstall] -*checkAndStartAplus* APlus service start is initiated in windows");
						}
						else if( AplusQSUtil.getOSType().equals("linux"))
						{
							Runtime.getRuntime().exec("sh run.sh", null, new File(directory));
							logger.log(Level.INFO,"[QSinstall] -checkAndStartAplus APlus service is start initiated in linux");
						}
						aplusQSUtil.addAplusAttribute("isAplusStarted",true);
						aplusQSUtil.saveToJsonFile();
					}
    			}
    		}
    		else
    		{
    			if(instCompCount > 50)
    			{
    				throw new Exception("[QSinstall]Err: unable to start as the installation is not done properly. apluslock file is not at all created");
    			}
    		}
    	}
    	catch(Exception ex)
    	{
    		
    		logger.log(Level.SEVERE,"[QSinstall]Err: checkAndStartAplus::",ex);
    		aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", errMsg);
    	}
    	finally
    	{
    		try
    		{
    		aplusQSUtil.saveToJsonFile();
    		}
    		catch (Exception e) {
    			logger.log(Level.SEVERE,"[QSinstall]Err: in writing json",e);
    		}
    	}
    }
    
    
    /**
     * All lines are copied to a temp file, and any user.emailid= line gets the admin email. The
     * temp file is then copied over the original and deleted. Every failure throws, so this never
     * returns false. Lines are read and written as UTF-8, always ending in "\n".
     */
    boolean rewriteAPlusInstallTxt() throws Exception
    {
    	logger.log(Level.INFO,"[QSinstall]rewriteAPlusInstallTxt  invoked..");
    	boolean isOverWritten = false;
  	    String srcFileName = 	AplusQSUtil.getAplusHomeDir()+File.separator+"conf"+File.separator+"install.txt";
  	    String tempFileName = 	AplusQSUtil.getAplusHomeDir()+File.separator+"conf"+File.separator+"installtemp.txt";
  	  
  	    File srcFile = new File(srcFileName);
  	    File destFile = new File(tempFileName);
  	   
  	    BufferedReader bfr = null;
    	Writer fw = null;
    	try
        {
    		bfr = new BufferedReader(new InputStreamReader( new FileInputStream( srcFile ), "UTF-8" ) );
    		
            String line = null;
            fw = new OutputStreamWriter(new FileOutputStream(destFile), "UTF-8");
            while((line = bfr.readLine()) != null)
            {
            	if(line.startsWith("user.emailid="))
            	{
            		line = "user.emailid="+aplusQSUtil.getAplusAdminEmail();
            		logger.log(Level.INFO, "[QSinstall]rewriteAPlusInstallTxt emailid rewritten as :::: {0}",line);
            	}
            	fw.write(line+"\n");
            }
            // Flushing before the copy puts every written line into the temp file while the writer
            // is still open.
            fw.flush();
            
            // The temp file is copied over the original instead of renamed, so install.txt keeps
            // its own path. If the copy fails, the original may be partly overwritten.
            FileUtils.copyFile(destFile, srcFile);
    		
            fw.close();
            // The writer is closed first so the temp file can be deleted. The delete's boolean
            // result is ignored.
            destFile.delete();
            
            isOverWritten = true;
            aplusQSUtil.addAplusAttribute("isInstallTxtUpdated", true);
        }
    	catch (Exception e) 
    	{
    		logger.log(Level.SEVERE,"[QSinstall]Err:-rewriteAPlusInstallTxt-Unable to write to issFile type due to :::",e);
    		aplusQSUtil.addAplusAttribute("INSTALL_TXT_UPDATED_MESSAGE", "Unable to write installTxt due to "+e.getMessage());
    		// The original exception text is kept only in INSTALL_TXT_UPDATED_MESSAGE; the
    		// exception thrown carries a fixed message.
    		throw new Exception("[QSinstall]Err: Unable to write installTxt");
		}
    	finally
        {
            if(bfr != null)
            {
            	bfr.close();
            }
            // The writer may already be closed here. Closing a closed OutputStreamWriter again has
            // no effect.
            if(fw!=null)
            {
            	fw.close();
            }
        }
        return isOverWritten;
    }
    
    /**
     * Counts probes and reads the HTTP response code from getAPlusURL. From -1, the loader text
     * changes from the 6th call onward. The install counts as complete on a 200, or on a 403 once
     * the counter is above 20 (the 22nd call onward); currentAction then becomes "integ".
     */
    public void isInstallationComplete()
    {
    	logger.log(Level.INFO,"[QSinstall] isInstallationComplete invoked..");
    	int respCode=0;
    	chkAplusAccessCount++;
    	aplusQSUtil.addAplusAttribute("chkAplusAccessCount", chkAplusAccessCount);
    	try 
    	    {
        	String targetUrl = aplusQSUtil.getAPlusURL();
			respCode = aplusQSUtil.openConnection(targetUrl).getResponseCode();
			logger.log(Level.INFO,"[QSinstall] isInstallationComplete respCode:: {0} ",respCode);
			if(chkAplusAccessCount>=5)
			{
				aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG", bnd.getString("qsetup.aplus.startup.complete.txt"));
			}
			if(respCode==200 || (chkAplusAccessCount>20 && respCode==403)){
				aplusQSUtil.addAplusAttribute("install_complete_status",true);
				aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", AplusQSUtil.successMessage);
				aplusQSUtil.addAplusAttribute("currentAction", "integ");
				aplusQSUtil.saveToJsonFile();
				logger.log(Level.INFO,"[QSinstall]  INSTALL COMPLETE!!");
			}
		} 
    	catch (Exception e) 
    	{
    		logger.log(Level.INFO,"[QSinstall] - isInstallationComplete - err....",e);
    		// A ConnectException past 90 probes gets the not-started message. Any ConnectException
    		// with a count above 100 is also above 90, so the second branch is only for other
    		// exceptions. Below those counts, errors are only logged.
    		if(e instanceof ConnectException && chkAplusAccessCount > 90)
    		{
    			logger.log(Level.SEVERE,"[QSinstall] - ConnectException - chkAplusAccessCount > 90");
    			aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", bnd.getString("qsetup.aplus.not.started",new Object[]{"/jsp/SupportLoading.jsp","_blank"}));
    		}
    		else if(chkAplusAccessCount>100)
    		{
    			logger.log(Level.SEVERE,"[QSinstall] Err: chkAplusAccessCount > 100");
    			aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", 
    					bnd.getString("qsetup.verify.install.status.failed")+" "+bnd.getString("qsetup.err.msg.prereqlink",new Object[]{bnd.getString("qsetup.prereq.link"),"_blank"})+" "+bnd.getString("qsetup.err.msg.tosupp",new Object[]{"/jsp/SupportLoading.jsp","_blank"}));
    		}
    	}
    	finally
    	{
    		try
    		{
    			aplusQSUtil.saveToJsonFile();
    		}
    		catch (Exception e) 
    		{
    			logger.log(Level.SEVERE,"[QSinstall] - aplusjsonwrite - err....",e);
    		}
    	}
    }
    
    /**
     * Clears both download and install attributes, sets currentAction back to "download" and
     * saves. It then deletes the downloaded executable (a failure is only logged), calls
     * deleteAPlusDir, and starts a fresh download through Downloader.
     */
    public void tryDownloadAndInstallAgain() throws Exception
	{
    	logger.log(Level.INFO,"[QSinstall] tryDownloadAndInstallAgain method invoked..");
    	Downloader.getInstance().removeDownloadSpecificAttributes();
    	removeInstallSpecificAttributes();
    	aplusQSUtil.addAplusAttribute("currentAction", "download");
    	try
		{
			aplusQSUtil.saveToJsonFile();
			FileUtils.forceDelete(new File(aplusQSUtil.getString("executablePath")));
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"[QSinstall] - tryDownloadAndInstallAgain err: ",e);
		}
    	aplusQSUtil.deleteAPlusDir();
    	logger.log(Level.INFO,"[QSinstall] tryDownloadAndInstallAgain -  deleteAPlusDir done..");
		Downloader.getInstance().initiateDownload();
	}
    
    /**
     * Saves immediately. On Windows this runs on the installer thread.
     */
    public void setInstallationCmdExecuted(boolean status) throws Exception  {
		aplusQSUtil.addAplusAttribute("isInstallCmdExecuted",status);
		aplusQSUtil.saveToJsonFile();
	}
    
    /**
     * Each group helper first resets APLUS_INSTALL_MESSAGE to success. Removing the counter
     * attributes does not touch the static counters; the next getInstance finds them missing and
     * resets them to -1.
     */
    public void removeInstallSpecificAttributes()
    {
    	logger.log(Level.INFO,"[QSinstall] going to remove specific attributes..@{0}",System.currentTimeMillis());
    	removeInitAttributes();
    	removePrgAttributes();
    	removeCompleteAttributes();
    	aplusQSUtil.removeAplusAttribute("tryDownloadAndInstallAgain");
    	aplusQSUtil.removeAplusAttribute("removeAllInstallAttributes");
    	logger.log(Level.INFO,"[QSinstall] specific all attributes removed..");
    }
    
    public void removeInitAttributes()
    {
    	aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", AplusQSUtil.successMessage);
    	aplusQSUtil.removeAplusAttribute("install_init_status");
    	aplusQSUtil.removeAplusAttribute("isInstallCmdExecuted");
    	aplusQSUtil.removeAplusAttribute("installInitTime");
    	aplusQSUtil.removeAplusAttribute("install_chmod_resp");
    	aplusQSUtil.removeAplusAttribute("install_chmod_err");
    	aplusQSUtil.removeAplusAttribute("install_cmd_resp");
    	aplusQSUtil.removeAplusAttribute("install_cmd_err");
    	aplusQSUtil.removeAplusAttribute("isChmodCmdSuccess");
    	aplusQSUtil.removeAplusAttribute("windowsInstallResultCode");
    	logger.log(Level.INFO,"[QSinstall] init attributes removed..");
    }
    
    /**
     * windowsInstallResultCode is removed here and in removeInitAttributes, so either helper alone
     * clears it.
     */
    public void removePrgAttributes()
    {
      aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", AplusQSUtil.successMessage);
      aplusQSUtil.removeAplusAttribute("install_progress_status");
      aplusQSUtil.removeAplusAttribute("APLUS_INSTALL_LOADER_MSG");
      aplusQSUtil.removeAplusAttribute("install_complete_status");
      aplusQSUtil.removeAplusAttribute("isApluslockCreated");
      aplusQSUtil.removeAplusAttribute("isInstallTxtUpdated");
      aplusQSUtil.removeAplusAttribute("instPrgChkCount");
      aplusQSUtil.removeAplusAttribute("instCompCount");
      aplusQSUtil.removeAplusAttribute("windowsInstallResultCode");
      logger.log(Level.INFO,"[QSinstall] progress attributes removed..");
    }
    
    public void removeCompleteAttributes()
    {
    	aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", AplusQSUtil.successMessage);
    	aplusQSUtil.removeAplusAttribute("isAplusStarted");
    	aplusQSUtil.removeAplusAttribute("chkAplusAccessCount");
    	logger.log(Level.INFO,"[QSinstall] complete attributes removed..");
    }
    
    /**
     * Uses the static installer field, so getInstance must already have run.
     * isInstallationComplete writes chkAplusAccessCount again from the in-memory counter, so after
     * this call the stored value is that counter plus one.
     */
    public void checkInstallComplete()
    {
    	aplusQSUtil.removeAplusAttribute("chkAplusAccessCount");
    	installer.isInstallationComplete();
    }
}
