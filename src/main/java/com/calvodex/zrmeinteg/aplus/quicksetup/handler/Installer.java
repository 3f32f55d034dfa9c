/*
 * Runs a silent install of a bundled application, then tracks it through later polling calls,
 * keeping every status flag, message and counter as attributes through AplusQSUtil and writing
 * them out with saveToJsonFile so another caller can read them. install() deletes any old
 * installer log and launches the installer for the OS. The polling methods
 * (getInstallationProgressStatus, isAPlusLockFileCreated, checkAndStartAplus,
 * isInstallationComplete) each read a log file, a lock file or a URL, and most bump a static
 * counter that ends the wait after a threshold. Instance methods rely on static fields (the util,
 * the resource bundle, the log path, the counters, the error message) that only getInstance sets.
 * The remove*Attributes methods clear that stored state, and tryDownloadAndInstallAgain uses them
 * to restart from the download step.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSConstants;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.common.ZRLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.ConnectException;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

/**
 * Holds all its state in static fields, so every instance, and the singleton returned by
 * getInstance, sees the same log path, counters and error text.
 */
public class Installer implements AplusQSConstants{

    /**
     * Default-locale bundle, looked up only when the singleton is first created; every user-facing
     * message below is built from its keys.
     */
    static SDResourceBundle bnd = null;
    /**
     * Poll counters start at -1 so the first increment gives 0. getInstance reloads them from the
     * stored attributes, so a count survives across calls; a stored "instPrgChkCount" of 4 makes
     * the next progress check see 5.
     */
    static int instPrgChkCount = -1;
    static int instCompCount = -1;
    static int chkAplusAccessCount = -1;
    /**
     * Path of the installer's log; on Linux it is replaced by setLogFileForLinux once the
     * installed home holds a Logs directory.
     */
    static String logFileName = null;
    
    static Installer installer = null;
    static AplusQSUtil aplusQSUtil = null;
    
    /**
     * Starts as the generic failure text set in getInstance; checkInstallPrgInWindows may replace
     * it with a specific message, and because the field is static, later failures in any method
     * then show that replaced text.
     */
    static String errMsg="";
    
    /**
     * Creates the singleton and its bundle only once, but re-reads the util, log path and counters
     * on every call, so the counters resume from their last saved values. A stored counter that is
     * not an integer makes Integer.parseInt throw NumberFormatException out of this method.
     */
    public static Installer getInstance() throws Exception {
        
        if (installer == null) 
        {
            installer = new Installer();
            bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
            // Joins the install-failed text, the unknown-exception text and the support-zip hint
            // with single spaces.
            errMsg = bnd.getString("qsetup.install.failed")+" "+ bnd.getString("qsetup.failed.unknown.excep")+" "+ AplusQSUtil.supportZipMsg;
            
        }
        aplusQSUtil = AplusQSUtil.getInstance();
        logFileName = aplusQSUtil.getString("installLogFilePath");
        instPrgChkCount = aplusQSUtil.getString("instPrgChkCount")!=null ? Integer.parseInt(aplusQSUtil.getString("instPrgChkCount")):-1;/* check install prg count*/
        instCompCount = aplusQSUtil.getString("instCompCount")!=null ? Integer.parseInt(aplusQSUtil.getString("instCompCount")):-1;/* check aplus started count*/
        chkAplusAccessCount = aplusQSUtil.getString("chkAplusAccessCount")!=null ? 
                Integer.parseInt(aplusQSUtil.getString("chkAplusAccessCount")):-1;/*access aplus check count*/
        return installer;
    }
    
    /**
     * The steps run in order: reset the status attributes, require a log path, delete any old log,
     * then launch the installer. Deleting first matters because the progress check treats the
     * log's existence as proof that this run has started writing, so a log left from an earlier
     * run would be read as current.
     */
    public void install() throws Exception {
        ZRLogger.log(Level.INFO,"[QSinstall] install method invoked..");
        aplusQSUtil.addAplusAttribute("currentAction", "install");
        aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", AplusQSUtil.successMessage);
        // Stored as epoch milliseconds from System.currentTimeMillis.
        aplusQSUtil.addAplusAttribute("installInitTime", System.currentTimeMillis());
        // initializing the init install msg
        aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG", bnd.getString("qsetup.install.init"));
        String executableFileName = aplusQSUtil.getString("executablePath");
        String issFileName = aplusQSUtil.getString("issLocation")+aplusQSUtil.getString("issFileName");
        // Checked before launching so no installer starts without a log path to poll; the error
        // message is stored before the exception leaves.
        if(logFileName ==null){
            ZRLogger.log(Level.SEVERE, "[QSinstall]Err: ***  initiation failed  due to aplusinstall log filename is set as null");
              aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", errMsg);
              throw  new Exception("[QSinstallError]aplus install log file is set as null");
        }
        // A failed delete is only logged and install continues with the old file in place.
        try {
            File installLog = new File(logFileName);
            if(installLog.exists()){
                FileUtils.forceDelete(installLog);
            }
            ZRLogger.log(Level.INFO, "[QSinstall] *** installLog file chk and delete done. ");
         
        }catch (Exception e) {
         
            ZRLogger.log(Level.SEVERE, "[QSinstall]Err: initiation check failed due to...",e);
           
        }
        
        // initializing the install prg msg
        aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG", bnd.getString("qsetup.install.prg.txt"));
        // On an OS type other than "windows" or "linux" neither branch runs; only the attributes
        // set above are saved.
        if("windows".equals(aplusQSUtil.getOSType())){
            initInstallInWindows();
        }
        else if("linux".equals(aplusQSUtil.getOSType())){
            initInstallInLinux(executableFileName,issFileName);    
        }
        aplusQSUtil.saveToJsonFile();
        
    }
    
    /**
     * Builds the command from sourceFile with the iss file as the -f1 argument and
     * aplusInstall.log as the -f2 argument, each prefixed with the current-directory marker so
     * they resolve against the working directory handed to exec.
     */
    private void initInstallInWindows() throws Exception {
        
        String installCmd = "cmd /C "+aplusQSUtil.getString("sourceFile")+" -s -a -s -f1."+File.separator+aplusQSUtil.getString("issFileName")+" -f2."+File.separator+"aplusInstall.log";
        ZRLogger.log(Level.INFO, "[QSinstall]-init *** installCmd:::");
        try{
            // Runs on a separate thread so install() returns at once. A failed launch inside the thread
            // stores and saves the failure message; the outer catch sees only failures to start the thread.
            new Thread(()-> {
            try {
                ZRLogger.log(Level.INFO, "[QSinstall]-init *** installCmd::: thread going to be invoked ");
                // The working directory is ../meaplus relative to the current one. exec returns
                // once the process starts and does not wait for it to end, so isInstallCmdExecuted
                // means launched, not finished.
                Runtime.getRuntime().exec(installCmd,null,new File("."+File.separator+".."+File.separator+"meaplus"));
                setInstallationCmdExecuted(true);
                ZRLogger.log(Level.INFO, "[QSinstall]-init *** installCmd successfully executed..{0}", System.currentTimeMillis());
                aplusQSUtil.saveToJsonFile();
            } catch (IOException e1) {
                // A failed launch stores the generic error and saves it here, because install()
                // has already returned and cannot see this exception.
                e1.printStackTrace();
                aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE",errMsg);
                try {
                    aplusQSUtil.saveToJsonFile();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            }).start();
          }
          catch(Exception e)
          {
              aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE",errMsg);
              throw e;
          }
    }

    /**
     * Runs chmod 755 on the installer under the meaplus directory of the home returned by
     * getServiceDeskHomeDir, then starts executableFileName with "-f <issFileName> -i silent". Any
     * IOException stores the generic error and is rethrown to install().
     */
    private void initInstallInLinux(String executableFileName, String issFileName) throws Exception
    {
        String chmodCmd = "chmod 755 "+aplusQSUtil.getServiceDeskHomeDir()+"meaplus"+File.separator+aplusQSUtil.getString("sourceFile");
        ZRLogger.log(Level.INFO, "[QSinstall]-init  ***linux chmod cmd:::");
        Process process_chmod = null;
        boolean isChmodCmdSuccess = false;
        try {
            process_chmod = Runtime.getRuntime().exec(chmodCmd);
            String respOutput = "";
            String errOutput = "";
            String s = "";
            // Reading standard output to its end waits for chmod to close it; each line is kept
            // with a trailing newline.
            BufferedReader br = new BufferedReader(new InputStreamReader(process_chmod.getInputStream()));
            while ((s = br.readLine()) != null) {
                        respOutput = respOutput+s+"\n";
            }
            ZRLogger.log(Level.INFO, "[QSinstall]-init linux chmod cmd response output:: {0} ",respOutput);
            aplusQSUtil.addAplusAttribute("install_chmod_resp", respOutput);
            br.close();
            br = new BufferedReader(new InputStreamReader(process_chmod.getErrorStream()));
            // ready() ends the loop as soon as nothing is buffered, so this collects only the
            // error output already available and never blocks.
            while (br.ready() && (s = br.readLine()) != null) {
                        errOutput =errOutput+s;
            }
           br.close();
           process_chmod.destroy();
           ZRLogger.log(Level.INFO, "[QSinstall]-init  ***linux chmod cmd response errOutput:: {0} ",errOutput);
           aplusQSUtil.addAplusAttribute("install_chmod_err", errOutput);
           // Set once the command ran and both streams were read without IOException; chmod's exit
           // status is not consulted.
           isChmodCmdSuccess = true;
        }
        catch (IOException ex) {
            aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE",errMsg);
            ZRLogger.log(Level.SEVERE, "[QSinstall]-init Err: linux chmod cmd response output: ", ex);
            throw ex;
        }  
        // Only reached when no IOException was thrown above, so the stored flag is true here.
        aplusQSUtil.addAplusAttribute("isChmodCmdSuccess", isChmodCmdSuccess);
        if(isChmodCmdSuccess){
            String installCmd = executableFileName+" -f "+ issFileName+" -i silent";
            try {
                Process process  = Runtime.getRuntime().exec(installCmd);
                final StringBuilder errBuf = new StringBuilder();
                // Drains standard error on its own thread while this thread reads standard output,
                // so neither pipe fills and stalls the installer.
                Thread errReader = new Thread(() -> {
                    try (BufferedReader ebr = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                        String es;
                        while ((es = ebr.readLine()) != null) {
                            errBuf.append(es).append("\n");
                        }
                    } catch (IOException e) {
                        ZRLogger.log(Level.SEVERE, "[QSinstall]-init Err: reading linux aplusinstall cmd errOutput: ", e);
                    }
                });
                errReader.start();
                ZRLogger.log(Level.INFO, "[QSinstall]-init  *** linux installCmd successfully executed");
                // Marked and saved right after launch, before the 7 second pause, so pollers
                // reading the JSON see that the command started.
                setInstallationCmdExecuted(true);
                aplusQSUtil.saveToJsonFile();
                // Fixed pause before reading output; the read loop below still blocks until the
                // installer closes its standard output.
                Thread.sleep(7000);
                String respOutput = "";
                String errOutput = "";
                String s = "";
                BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                while ((s = br.readLine()) != null) {
                            respOutput =respOutput+s;
                }
                br.close();
                ZRLogger.log(Level.INFO, "[QSinstall]-init  *** linux aplusinstall cmd response output:: {0}",respOutput);
                // Output beginning with this message sends the flow back to the download step:
                // tryDownloadAndInstallAgain deletes the executable and the installed directory
                // and starts a new download. The error-reader thread is not joined on this path.
                if(respOutput.startsWith("The included VM could not be"))
                {
                    tryDownloadAndInstallAgain();
                }
                else
                {
                    aplusQSUtil.addAplusAttribute("install_cmd_resp", respOutput);
                    // join waits until the reader hits end of stream, so errBuf holds all of
                    // standard error.
                    errReader.join();
                    br = new BufferedReader(new StringReader(errBuf.toString()));
                    // StringReader.ready() stays true while text remains, so every buffered line
                    // is read; lines are joined with no separator, so "a\nb\n" becomes "ab".
                    while (br.ready() && (s = br.readLine()) != null) {
                                errOutput =errOutput+s;
                    }
                   br.close();
                   ZRLogger.log(Level.INFO, "[QSinstall]-init  ***linux aplusinstall cmd response errOutput:: {0} ",errOutput);
                   aplusQSUtil.addAplusAttribute("install_cmd_err", errOutput);
                   aplusQSUtil.saveToJsonFile();
                   // install_init_status is set only when the installed home exists and the
                   // installer wrote nothing to standard error.
                   if(aplusQSUtil.isAPlusExist() && "".equals(errOutput)){
                       aplusQSUtil.addAplusAttribute("install_init_status", true);
                   }
                }
            }catch (IOException ex) {
              aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE",errMsg);
              ZRLogger.log(Level.SEVERE, "[QSinstall]-init Err: ***linux aplusinstall cmd response output: ", ex);
              throw ex;
            }
        }
    }
    
    //Progress check of installation using the silent install log file
    public void getInstallationProgressStatus() {
        // Each call adds one to the progress counter and saves it. The log is read only if it
        // exists; if it is still missing once the counter passes 300 (from -1, that is the 302nd
        // call), the call fails. Any exception stores errMsg and saves the JSON instead of leaving
        // the method.
        ZRLogger.log(Level.INFO, "[QSinstall]-getInstallationProgressStatus called..");
        try {
             instPrgChkCount = instPrgChkCount+1;
             aplusQSUtil.addAplusAttribute("instPrgChkCount", instPrgChkCount);
             // Once the installed home exists on Linux, the log path switches to the first file in
             // the installer's Logs directory, if one is found.
             if("linux".equals(aplusQSUtil.getOSType()) && aplusQSUtil.isAPlusExist())
            {
                setLogFileForLinux();
            }
            if(logFileName == null)
                throw new Exception("[QSinstall]Err: logFileName is null!!");
            
            try{
                File installLog = new File(logFileName);
                if(installLog.exists())
                {
                    if("windows".equals(aplusQSUtil.getOSType()))
                    {   
                        // A counter of 0 marks the first check after a fresh start; only then does
                        // Windows wait 7 seconds before reading the log.
                        if(instPrgChkCount == 0)
                        {
                           ZRLogger.log(Level.INFO, "[QSinstall] instPrgChkCount ==0 ");
                           Thread.sleep(7000);
                        }
                        checkInstallPrgInWindows(installLog);
                    }  
                    else if("linux".equals(aplusQSUtil.getOSType()))
                    {
                        checkInstallPrgInLinux(installLog);
                    }
                    ZRLogger.log(Level.INFO, "**********INSTALL PROGRESS SUCCESS**********");
                }
                else if(instPrgChkCount>300)
                {
                     ZRLogger.log(Level.SEVERE, "The log file is not yet created...Hence unable to check progress status..");
                    throw new Exception("[QSinstall]Err: Installation was unsuccesful since the log file is not at all created!!");
                }
            }
            catch (Exception ex){
                throw ex;
            }
              aplusQSUtil.saveToJsonFile();
        }catch (Exception ex) {
        // errMsg here may already hold the specific text that checkInstallPrgInWindows set before
        // it threw.
        aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE",errMsg);
        ZRLogger.log(Level.SEVERE, "[QSinstall]Err: Exception in getting install prg status..",ex);
        try {
            aplusQSUtil.saveToJsonFile();
        } catch (Exception e) {
            ZRLogger.log(Level.SEVERE, "[QSinstall]Err: in writing json",e);
        }
      } 
       
    }
    
    /**
     * Runs the Windows log check once with no counter. Exceptions are only logged, and nothing is
     * saved on that path, so attributes set by a failing check stay in memory until the next save.
     */
    public void getWindowsInstallResultCode()
    {
        ZRLogger.log(Level.INFO, "[QSinstall] getWindowsInstallResultCode installLog called..{0}", logFileName);
        if(logFileName!=null)
        {
            try{
              File installLog = new File(logFileName);
              if(installLog.exists())
              {
                checkInstallPrgInWindows(installLog);
                ZRLogger.log(Level.INFO, "[QSinstall] getWindowsInstallResultCode invoked");
              }
            }
            catch(Exception ex){
                ZRLogger.log(Level.SEVERE, "[QSinstallERR] getWindowsInstallResultCode installLog exists..{0}",logFileName);
            }
        }
    }
    /**
     * Scans the log for the first line starting with "ResultCode=". A line containing
     * "ResultCode=0" marks progress done, saves and stops the scan. "ResultCode=-3" stores "-3"
     * and a prerequisites message. Any other code, say "ResultCode=-1", stores the whole line and
     * a generic message; both failure cases then throw.
     */
    private void checkInstallPrgInWindows(File installLog) throws Exception
    {
        BufferedReader bfr=null;
        String line = null;
        try{
            bfr=new BufferedReader
            (new InputStreamReader(new FileInputStream(installLog), "UTF-8"));
            while ((line = bfr.readLine()) != null) 
            { 
                if(line.startsWith("ResultCode="))
                {
                    ZRLogger.log(Level.INFO, "[QSinstall]-checkInstallPrgInWindows :: line.startsWith(ResultCode=): {0} :", line);
                    if(!(line.contains("ResultCode=0"))){
                     if(line.contains("ResultCode=-3"))
                     {
                         aplusQSUtil.addAplusAttribute("windowsInstallResultCode", "-3");
                         // Replaces the shared static errMsg, so this message is the one stored
                         // when the caller catches the exception.
                         errMsg = bnd.getString("qsetup.install.failed") +". "+
                                  bnd.getString("qsetup.set.nevernotify.info", new Object[]{aplusQSUtil.getPluginHostName(), bnd.getString("qsetup.prereq.link"), "_blank"}) +" "+
                                  bnd.getString("qsetup.err.msg.tosupp", new Object[]{"/jsp/SupportLoading.jsp", "_blank"});
                         ZRLogger.log(Level.SEVERE, "[QSinstall]Err: APLUS****silent installation inputs are not sufficient to proceed with the executable");
                         throw new Exception("[QSinstall]Err:Problem with silent installation of aplus. Check the iss file is compatible with download url");
                     }
                    else{   
                            aplusQSUtil.addAplusAttribute("windowsInstallResultCode", line);
                            errMsg = bnd.getString("qsetup.install.failed")+". "+ bnd.getString("qsetup.err.msg.prereqlink", new Object[]{bnd.getString("qsetup.prereq.link"),"_blank"}) +" "+ bnd.getString("qsetup.err.msg.tosupp", new Object[]{"/jsp/SupportLoading.jsp","_blank"});
                            ZRLogger.log(Level.SEVERE, "[QSinstall]Err: APLUS********Problem with silent installation:: resultCode received is :: {0} ", line);
                            throw new Exception("[QSinstall]Err:Problem with silent installation:: resultCode received is : "+line);
                    }
                  }
                  else{
                      aplusQSUtil.addAplusAttribute("windowsInstallResultCode", "0");
                      aplusQSUtil.addAplusAttribute("install_progress_status", true);
                      aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG",bnd.getString("qsetup.install.zipextract.txt"));
                      aplusQSUtil.saveToJsonFile();
                      ZRLogger.log(Level.INFO, "[QSinstall] -getInstallationProgressStatus ****SUCCESS****");
                      break;
                    }
            
                }
          
        } 
          // Reached after a success break or when no ResultCode line exists yet; in both cases
          // install_init_status becomes true, and install_progress_status is set only in the
          // success case.
          aplusQSUtil.addAplusAttribute("install_init_status", true); 
        }catch (Exception ex){
            throw ex;
        }
        
        finally{
            // The reader is closed whether the scan succeeded or threw; a close failure is logged
            // and does not hide the original exception.
            if (bfr != null) {
                try {
                    bfr.close();
                } catch (IOException e) {
                    ZRLogger.log(Level.SEVERE, "[QSinstall]Err: in closing bufferedreader..",e);
                }
            }
        }
    }
    
    
    /**
     * Copies the current log into the meaplus directory under pluginHomeDir (a copy failure is
     * only logged), then fails if any line contains " Status: ERROR". If no such line exists,
     * progress is marked done, even if the installer is still writing.
     */
    private void checkInstallPrgInLinux(File installLog) throws Exception
    {
        try{
            ZRLogger.log(Level.INFO, "[QSinstall]-getInstallationProgressStatus going to copy linux install txt in meaplus dir..");
            FileUtils.copyFile(new File(logFileName),new File(aplusQSUtil.getString("pluginHomeDir")+"meaplus"+File.separator+"aplusInstall.log"));
        }
        catch(Exception e)
        {
            ZRLogger.log(Level.INFO, "[QSinstall]-getInstallationProgressStatus prob in copying linux install txt in meaplus dir due to ",e); 
        }
        BufferedReader bfr = null;
        String line = null;
        try{
            bfr=new BufferedReader
            (new InputStreamReader(new FileInputStream(installLog), "UTF-8"));

            while ((line = bfr.readLine()) != null) 
            {
             // The first matching line is stored in the exception text, and linuxInstallStatus
             // becomes "ERROR".
             if(line.contains(" Status: ERROR")) 
             {
                 aplusQSUtil.addAplusAttribute("linuxInstallStatus", "ERROR");
                 
                 ZRLogger.log(Level.SEVERE, "[QSinstall]Err: APLUS**   **Problem with silent installation::result line is : {0}, check the file:{1} ", new Object[]{line,logFileName});
                 throw new Exception("[QSinstall]Err: APLUS:Problem with silent installation:: resultCode received is : "+line);
               }
            }
            aplusQSUtil.addAplusAttribute("install_progress_status", true);
            aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG",bnd.getString("qsetup.install.zipextract.txt"));
            }catch (Exception ex){
                throw ex;
            }
        
        finally{
            if (bfr != null) {
                try {
                    bfr.close();
                } catch (IOException e) {
                    ZRLogger.log(Level.SEVERE, "[QSinstall]Err: closing buffreader..",e);   
                }
            }
        }
    }
    
    /**
     * Creates an empty quicksetup.lock in the installed home when that directory exists; an
     * existing file is left as it is, and a creation failure is only logged.
     */
    private void createPluginLockFileInAplus()
    {
        String aplushome = aplusQSUtil.getAplusHomeDir();
        ZRLogger.log(Level.INFO, "[QSinstall]-createPluginLockFileInAplus in {0}", aplushome);
        File aplusFolder = new File(aplushome);
        if(aplusFolder.exists() && aplusFolder.isDirectory())
        {
            File pluginLockFile = new File(aplushome+File.separator+"quicksetup.lock");
             try {
                if(!pluginLockFile.exists()){
                pluginLockFile.createNewFile();
                }
                 ZRLogger.log(Level.INFO, "[QSinstall]-quicksetup.lock successfully created LOCKFILE CREATIONS SUCCESS! ");  
             } catch (IOException e) {
                 ZRLogger.log(Level.SEVERE, "[QSinstall]Err: in creating quicksetup.lock under aplushome..", e);
             }
         } 
    }
    
    /**
     * Looks in the installed home for a directory whose name has the prefix and suffix tested
     * below, and takes the first entry of its Logs subdirectory as the new log path.
     * File.listFiles gives no ordering guarantee. If nothing matches, logFileName keeps its value.
     */
    private void setLogFileForLinux()
    {
        String aplushome = aplusQSUtil.getAplusHomeDir();
        File aplusFolder = new File(aplushome);
        if(aplusFolder.exists() && aplusFolder.isDirectory())
        {
            File [] aplusFolderFiles = aplusFolder.listFiles();
            String installDirName = null;
            for (File f : aplusFolderFiles) 
            {
                if (f.isDirectory() && f.getName().startsWith("_CalvoDex") && f.getName().endsWith("installation")) {
                    installDirName = f.getName();
                    File logFilesDir = new File(aplushome+File.separator+installDirName+File.separator+"Logs");
                    File[] list = logFilesDir.listFiles();
                    if(list != null && list.length>0)
                    {
                        logFileName = list[0].getAbsolutePath();
                        // Saved as an attribute so getInstance reloads this path rather than the
                        // configured one on later calls.
                        aplusQSUtil.addAplusAttribute("installLogFilePath", logFileName);
                        break;
                    }
                }   
            }
        }
    }
    
    
         /**
          * The installed application's aplugin.lock file is taken as the sign that installation
          * finished. When it is present, this records that, updates the loader message and writes
          * this tool's own quicksetup.lock. The JSON is saved in the finally block on every call,
          * found or not.
          */
         public boolean isAPlusLockFileCreated() 
         {
             boolean status = false ;    
             try {
                        String aplusInstallCompleteChkLogFile = aplusQSUtil.getAplusHomeDir()+File.separator+"aplugin.lock";
                        File f = new  File(aplusInstallCompleteChkLogFile); 
                        if (f.exists()){
                                 ZRLogger.log(Level.INFO,"[QSinstall]-isAPlusLockFileCreated ***  is true. ");
                                status = true;
                                aplusQSUtil.addAplusAttribute("isApluslockCreated", true);
                                aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG",bnd.getString("qsetup.install.completing.txt")); 
                                createPluginLockFileInAplus();
                                
                        }
                    
                 
             }catch (Exception e) {
                 ZRLogger.log(Level.SEVERE, "[QSinstall]Err: isAPlusLockFileCreated *** aplusinstall initiation  check failed due to...",e);
             }
             finally
             {
                   try {
                    aplusQSUtil.saveToJsonFile();
                } catch (Exception e) {
                    ZRLogger.log(Level.SEVERE, "[QSinstall]Err: in write json",e);
                }
             }
          return status;
         }
     
    /**
     * Each call adds one to instCompCount. When the lock has been seen and the service is not yet
     * marked started, it waits 2 seconds, rewrites the email line in install.txt and starts the
     * service with the OS-specific command. Errors store errMsg instead of leaving the method.
     */
    public void checkAndStartAplus()
    {
        ZRLogger.log(Level.INFO, "[QSinstall] -checkAndStartAplus method invoked..");
        instCompCount = instCompCount+1;
        aplusQSUtil.addAplusAttribute("instCompCount", instCompCount); 
         try {
             if(aplusQSUtil.getBoolean("isApluslockCreated") && !aplusQSUtil.getBoolean("isAplusStarted")) {
                aplusQSUtil.addAplusAttribute("isAplusStarted", false);
                ZRLogger.log(Level.INFO, "[QSinstall] -checkAndStartAplus  Aplus install :: aplugin.lock file found and waiting for 2 seconds..");
                Thread.sleep(2000);
                // rewriteAPlusInstallTxt sets isInstallTxtUpdated when it succeeds, so the start
                // command runs only in the call that does the rewrite. A rewrite failure throws
                // and is caught below.
                if(!aplusQSUtil.getBoolean("isInstallTxtUpdated")){
                    boolean isEmailUpdatedInInstallTxt = rewriteAPlusInstallTxt();
                    if(isEmailUpdatedInInstallTxt){
                            String directory = aplusQSUtil.getAplusHomeDir()+File.separator+"bin"+File.separator;
                            if(aplusQSUtil.getOSType().equals("windows"))
                            {
                               // Both commands run from the installed bin directory and are not
                               // waited on; isAPlusStarted is set right after the launch.
                               Runtime.getRuntime().exec("cmd /C wrapper.exe -t .."+File.separator+"conf"+File.separator+"wrapper.conf",null,new File(directory));
                               ZRLogger.log(Level.INFO, "[QSinstall] -*checkAndStartAplus* APlus service start is initiated in windows");
                            }
                            else if(aplusQSUtil.getOSType().equals("linux"))
                            {
                               Runtime.getRuntime().exec("sh app_ctl.sh run",null,new File(directory));
                               ZRLogger.log(Level.INFO, "[QSinstall] -checkAndStartAplus APlus service is start initiated in linux");
                            }
                            aplusQSUtil.addAplusAttribute("isAplusStarted", true);
                            aplusQSUtil.saveToJsonFile(); 
                    }
                }
             
           }
           else if(instCompCount>50)
           {
               throw new Exception("[QSinstall]Err: unable to start as the installation is not done properly. apluslock file is not at all created");
           }
             
        } catch (Exception ex) {
            ZRLogger.log(Level.SEVERE, "[QSinstall]Err: checkAndStartAplus::",ex);
            aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE",errMsg);
        }
        finally
        {
            try {
                aplusQSUtil.saveToJsonFile();
            } catch (Exception e) {
                ZRLogger.log(Level.SEVERE, "[QSinstall]Err: in writing json",e);
            }
        }
        
    }
    
    /**
     * Copies conf/install.txt line by line into installtemp.txt, replacing any line that starts
     * with "user.emailid=" with that key and the admin email from getAplusAdminEmail. It then
     * copies the temp file back over the source and deletes it. Every line is rewritten with a
     * "\n" ending.
     */
    boolean rewriteAPlusInstallTxt() throws Exception
    {
         ZRLogger.log(Level.INFO, "[QSinstall]rewriteAPlusInstallTxt  invoked..");
         boolean isOverWritten = false;
         String srcFileName = aplusQSUtil.getAplusHomeDir()+File.separator+"conf"+File.separator+"install.txt" ;
         String tempFileName = aplusQSUtil.getAplusHomeDir()+File.separator+"conf"+File.separator+"installtemp.txt" ;
	 File srcFile = new File(srcFileName);
	 File destFile = new File(tempFileName);
         BufferedReader bfr = null;
         Writer fw = null;
         try{
               bfr = new BufferedReader(new InputStreamReader
              (new FileInputStream(srcFile), "UTF-8"));
             String line = null;
             fw = new OutputStreamWriter(new FileOutputStream(destFile), "UTF-8");
             while ((line = bfr.readLine()) != null) 
             {
               if(line.startsWith("user.emailid="))
               {
                   line = "user.emailid="+ aplusQSUtil.getAplusAdminEmail();
                   ZRLogger.log(Level.INFO, "[QSinstall]rewriteAPlusInstallTxt emailid rewritten as :::: {0}", line);
               }
               fw.write(line+"\n");
            }
             // Flushing before the copy makes sure the temp file on disk holds every written line
             // when it replaces install.txt.
             fw.flush();
             FileUtils.copyFile(destFile, srcFile);   
             fw.close();
             destFile.delete();
             isOverWritten = true;
             aplusQSUtil.addAplusAttribute("isInstallTxtUpdated", true);
         }catch(Exception e)
         {
             // The original cause is kept in INSTALL_TXT_UPDATED_MESSAGE, while the exception
             // thrown carries only generic text.
             ZRLogger.log(Level.SEVERE, "[QSinstall]Err:-rewriteAPlusInstallTxt-Unable to write to issFile type due to :::",e);
             aplusQSUtil.addAplusAttribute("INSTALL_TXT_UPDATED_MESSAGE","Unable to write installTxt due to "+e.getMessage());
             throw new Exception("[QSinstall]Err: Unable to write installTxt");
         }
         finally
         {
             // The closes run on both paths; an IOException from close leaves the method even
             // after a successful rewrite.
             if(bfr!=null){
                bfr.close();
            }
            if(fw!=null){
               fw.close();
            }
         } 
         return isOverWritten;
    }
    
    /**
     * Each call adds one to chkAplusAccessCount and asks the application URL for a response code.
     * A 200 marks completion, and so does a 403 once the count passes 20 (from -1, the 22nd call).
     * From the count of 5 on, the loader text shows the startup-complete message.
     */
    public void isInstallationComplete()
    {
        ZRLogger.log(Level.INFO, "[QSinstall] isInstallationComplete invoked..");
        chkAplusAccessCount = chkAplusAccessCount+1;
        aplusQSUtil.addAplusAttribute("chkAplusAccessCount", chkAplusAccessCount);
        int respCode = 0;
        try{    
                    String targetUrl  = aplusQSUtil.getAPlusURL();
                    respCode = aplusQSUtil.openConnection(targetUrl).getResponseCode();
                    ZRLogger.log(Level.INFO, "[QSinstall] isInstallationComplete respCode:: {0} ", respCode);
                    if(chkAplusAccessCount>=5)
                       aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG",bnd.getString("qsetup.aplus.startup.complete.txt"));
                    if(respCode == 200 || (chkAplusAccessCount>20 && respCode == 403)){
                        aplusQSUtil.addAplusAttribute("install_complete_status", true);
                        aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", AplusQSUtil.successMessage);
                        // Switching currentAction away from "install" ends this install flow in
                        // the stored state.
                        aplusQSUtil.addAplusAttribute("currentAction", "integ");
                        aplusQSUtil.saveToJsonFile();
                        ZRLogger.log(Level.INFO, "[QSinstall]  INSTALL COMPLETE!!");}
        }catch (Exception e) {
            ZRLogger.log(Level.INFO, "[QSinstall] - isInstallationComplete - err....",e);
            // A ConnectException counts as "not started" only after more than 90 checks; any other
            // exception reports a failure after more than 100 checks. Below those counts an
            // exception is only logged.
            if(e instanceof ConnectException && chkAplusAccessCount>90)
            {
                ZRLogger.log(Level.SEVERE, "[QSinstall] - ConnectException - chkAplusAccessCount > 90");
                aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", bnd.getString("qsetup.aplus.not.started", new Object[]{"/jsp/SupportLoading.jsp","_blank"}));
            }
            else if(chkAplusAccessCount>100)
            {
                ZRLogger.log(Level.SEVERE, "[QSinstall] Err: chkAplusAccessCount > 100");
                aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", bnd.getString("qsetup.verify.install.status.failed")+" "+bnd.getString("qsetup.err.msg.prereqlink", new Object[]{bnd.getString("qsetup.prereq.link"),"_blank"})+" "+bnd.getString("qsetup.err.msg.tosupp", new Object[]{"/jsp/SupportLoading.jsp","_blank"}));
            }
        }
        finally
        {
               try {
                aplusQSUtil.saveToJsonFile();
            } catch (Exception e) {
                ZRLogger.log(Level.SEVERE, "[QSinstall] - aplusjsonwrite - err....",e);
            }
        }
   }
    
   /**
    * Clears the download and install attributes, sets currentAction to "download" and saves. It
    * then deletes the downloaded executable (a failure is only logged) and the installed
    * directory, and asks Downloader to start over.
    */
   public void tryDownloadAndInstallAgain() throws Exception
    {
            ZRLogger.log(Level.INFO, "[QSinstall] tryDownloadAndInstallAgain method invoked..");
            Downloader.getInstance().removeDownloadSpecificAttributes();
            removeInstallSpecificAttributes();
            aplusQSUtil.addAplusAttribute("currentAction", "download");
            try {
                    aplusQSUtil.saveToJsonFile();
                    FileUtils.forceDelete(new File(aplusQSUtil.getString("executablePath")));
            }catch(Exception e)
            {
                ZRLogger.log(Level.SEVERE, "[QSinstall] - tryDownloadAndInstallAgain err: ",e);
            }
            AplusQSUtil.deleteAPlusDir();
            ZRLogger.log(Level.INFO, "[QSinstall] tryDownloadAndInstallAgain -  deleteAPlusDir done..");
            Downloader.getInstance().initiateDownload();
        }   
   
   
   /**
    * Saves immediately rather than waiting for the caller's save, because it is also called from
    * the Windows launch thread after install() has returned.
    */
   public void setInstallationCmdExecuted(boolean status) throws Exception
    {
        aplusQSUtil.addAplusAttribute("isInstallCmdExecuted", status);
        aplusQSUtil.saveToJsonFile();
    }
   
   /**
    * Clears the init, progress and completion groups and two control keys; each group first resets
    * APLUS_INSTALL_MESSAGE to the success text, so a stale error is cleared too.
    */
   public void removeInstallSpecificAttributes() {
        ZRLogger.log(Level.INFO, "[QSinstall] going to remove specific attributes..@{0}", System.currentTimeMillis());
        removeInitAttributes();
        removePrgAttributes();
        removeCompleteAttributes();
        aplusQSUtil.removeAplusAttribute("tryDownloadAndInstallAgain");
        aplusQSUtil.removeAplusAttribute("removeAllInstallAttributes");
        ZRLogger.log(Level.INFO, "[QSinstall] specific all attributes removed..");
    }
    
    public void removeInitAttributes() {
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
        ZRLogger.log(Level.INFO, "[QSinstall] init attributes removed..");
    }
    
    public void removePrgAttributes() {
        aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", AplusQSUtil.successMessage);
        aplusQSUtil.removeAplusAttribute("install_progress_status");
        aplusQSUtil.removeAplusAttribute("APLUS_INSTALL_LOADER_MSG");
        aplusQSUtil.removeAplusAttribute("install_complete_status");
        aplusQSUtil.removeAplusAttribute("isApluslockCreated");
        aplusQSUtil.removeAplusAttribute("isInstallTxtUpdated");
        // Removing the stored counters does not reset the static fields; they keep their values
        // until getInstance re-reads them.
        aplusQSUtil.removeAplusAttribute("instPrgChkCount");
        aplusQSUtil.removeAplusAttribute("instCompCount");
        aplusQSUtil.removeAplusAttribute("windowsInstallResultCode");
        ZRLogger.log(Level.INFO, "[QSinstall] progress attributes removed..");
    }
    
    public void removeCompleteAttributes() {
        aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", AplusQSUtil.successMessage);
        aplusQSUtil.removeAplusAttribute("isAplusStarted");
        aplusQSUtil.removeAplusAttribute("chkAplusAccessCount");
        ZRLogger.log(Level.INFO, "[QSinstall] complete attributes removed..");
    }
   
       
    /**
     * Runs one completion check through the static singleton, with the counter starting from
     * fresh.
     */
    public void checkInstallComplete(){
        // The static counter is reset together with the stored value, so the check restarts from -1.
        aplusQSUtil.removeAplusAttribute("chkAplusAccessCount");
        chkAplusAccessCount = -1;
        installer.isInstallationComplete();
    }

}
