/*
 * Downloads the setup file and then starts its install. initiateDownload starts a background
 * thread that calls download. download records its state, checks the URL, home directory and
 * network, then calls doDownload, which fetches the file and runs the progress check. The progress
 * check sets download_complete_status, and only when that status is true does download notify and
 * call Installer. All progress and messages are kept as aplusQSUtil attributes and saved to a JSON
 * file, so other callers can poll them.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSConstants;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handler will download the build file and also initiate install once
 */
public class Downloader implements  AplusQSConstants {

    private static Logger logger = null;
    private static SDResourceBundle bnd = null;
    /**
     * Set by download. When the percentage is read before that, it is recovered from the saved
     * "executablePath" attribute.
     */
    private static String targetPath = null;
    
    private static Downloader downloader = null;
    private static AplusQSUtil aplusQSUtil = null;
    
    /**
     * Get instance of  this class
     */
    public static synchronized Downloader getInstance() throws Exception {
        if (downloader == null) {
            logger = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getZRLogger();
            downloader = new Downloader();
            bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
        }
        aplusQSUtil = AplusQSUtil.getInstance();
        return downloader;
    }

    /**
     * Service desk plus will download the aplus setup file
     * 
     */
    public void download() throws Exception {
        logger.log(Level.INFO,"[QSdownload] download method invoked.");
        
        // State is recorded before the checks, so a failure that follows saves a file with its own
        // message in place of the success one.
        aplusQSUtil.addAplusAttribute("currentAction", "download");
        aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", aplusQSUtil.successMessage );
        aplusQSUtil.addAplusAttribute("startDownloadTime",System.currentTimeMillis());
        
        String generalErrMessage = bnd.getString("qsetup.download.failed")+ " " + bnd.getString("qsetup.failed.unknown.excep")
        								+ " " +aplusQSUtil.supportZipMsg;
       
        // A missing URL or home directory is saved as the general error message, then thrown.
        if (aplusQSUtil.getString("downloadBuildUrl")  == null || aplusQSUtil.getServiceDeskHomeDir() == null) {
            logger.log(Level.SEVERE," [QSdownload] Err: download file set as null");
            aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", generalErrMessage);
            aplusQSUtil.saveToJsonFile();
            throw new Exception("[QSdownload] download file set as null!!");
        }
        File file = null;
        try{
          // On failure the message names the plugin host, is saved, and the original exception is
          // rethrown.
          aplusQSUtil.IsNetAvailable();
          logger.log(Level.INFO,"[QSdownload] internet is available.");
        }catch(Exception ne){
            logger.log(Level.SEVERE," [QSdownload]Err in check net availablity due to ",ne);
            String errMessage = bnd.getString("qsetup.download.failed")+ " " + bnd.getString("qsetup.failed.internet.down", new Object[]{aplusQSUtil.pluginHostName});
            aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", errMessage);
            aplusQSUtil.saveToJsonFile();
            throw ne;
        }
        try {
            String defaultSourceUrlPath = aplusQSUtil.getString("downloadBuildUrl");
            logger.log(Level.INFO, "[QSdownload]:::going to download the file {0}", defaultSourceUrlPath);
            // "meaplus" is appended with no separator, so the home directory string must end with
            // one for this to be a subdirectory.
            String targetDirectory = aplusQSUtil.getServiceDeskHomeDir() + "meaplus";
            String sourceFile = aplusQSUtil.getString("sourceFile");
            logger.log(Level.INFO, " [QSdownload] sourceFile1::: {0}", sourceFile);
            // With no sourceFile nothing is downloaded and no error is raised. The completion
            // check below then decides whether install runs.
            if (sourceFile != null) {
                URL url = null;
                
                // The file name is appended to the base URL as-is, so the base must end where the
                // name begins.
                String urlStr = defaultSourceUrlPath + sourceFile;
                url = new URL(urlStr);
                
                String targetFile = targetDirectory + File.separator + sourceFile;
                aplusQSUtil.setExecutablePath(targetFile);
                file = new File(targetFile);
                targetPath = targetFile;
                aplusQSUtil.deleteFileIfExists(file);
                logger.log(Level.INFO, " [QSdownload]  targetDirectory:::{0} url::: {1}, Aplus targetPath:{2} ", new Object[]{targetDirectory, url,targetPath});
                doDownload(urlStr);
            }

        }
        catch (UnknownHostException une)
        {
            String message = bnd.getString("qsetup.connect.internet.failed")+ " "+bnd.getString("qsetup.check.internet.setting");
            aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", message);
            throw une;
        }    
        catch (Exception e) {
            // A partial file is removed before the general message is saved and the exception is
            // rethrown.
            aplusQSUtil.deleteFileIfExists(file);
            logger.log(Level.SEVERE, "[QSdownload] Err *** Cause::: ",
                    e);
            aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", generalErrMessage);
            throw e;
        } finally {
            aplusQSUtil.saveToJsonFile();
        }

        
     // Initiate install once the download is complete
            if(aplusQSUtil.getBoolean("download_complete_status")){
                Thread.sleep(3000);

                // A failed notification is only logged, and install is still attempted.
                try{
                    String fromUrl=ServiceDeskUtil.getInstance().getSDWebUrl();
                    aplusQSUtil.sendDownloadDetailsToME(fromUrl);
                }catch(Exception e){
                    logger.log(Level.SEVERE,"[QSdownload] Err: Unable to notify analyticsplus due to ",e);
                }
                
                
                try{
                    Installer.getInstance().install();
                }catch(Exception e){
                    logger.log(Level.SEVERE," [QSdownload] Err: Unable to initiate install once download completed due to ",e);
                }

            }
    }

    /**
     * Compares the size of the downloaded file with the source file size, both in MB.
     * 
     * @return the download percentage
     */
    public static int getDownloadedFileSizeInPercent() throws Exception {
    	
    	aplusQSUtil.setDownloadChkCount();
        if(targetPath == null){
            targetPath = aplusQSUtil.getString("executablePath");
        }
        int percentCompleted = 0;
        // Bytes are converted to MB, and sourceFileTotalSize is parsed as a whole number of MB. A
        // missing or non-numeric value makes parseLong throw.
        double downloadedFileSize = ( new File(targetPath)).length() / 1024.0 / 1024.0;
        long srcFileize = Long.parseLong(aplusQSUtil.getString("sourceFileTotalSize"));
        logger.log(Level.INFO," [QSdownload] downloadedFileSize::: @ {0} is : {1} sourceFileSize::{2}",new Object[]{System.currentTimeMillis(),downloadedFileSize,srcFileize} );
        
        // For example 49.8 MB of 50 gives 99.6, which counts as 100, while 25 of 50 gives 50. A
        // total of 0 with any bytes present gives Infinity, which also counts as 100.
        Double value = downloadedFileSize * 100.0 / srcFileize;
        logger.log(Level.INFO," [QSdownload] downloadPecent:::: {0}", value);
        if (value > 99.5 ) {
            percentCompleted = 100;
        }else{
            percentCompleted = value.intValue();
        }
        // Logs only in the 11–19 and 51–59 bands and above 95, which keeps repeated polls from
        // filling the log.
        if ((percentCompleted > 10 && percentCompleted < 20) || (percentCompleted > 50 && percentCompleted < 60) || percentCompleted > 95 )
        {
        	logger.log(Level.INFO, "[QSdownload] percentCompleted :: {0}", percentCompleted);
        }
        aplusQSUtil.addAplusAttribute("downloadPercentage", percentCompleted);
        if (percentCompleted == 100) {
            logger.log(Level.INFO,"[QSdownload]  DOWNLOAD COMPLETE!!");
            // Completion also resets the message to success, which the later install check in
            // download depends on.
            aplusQSUtil.addAplusAttribute("download_complete_status", true );
            aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", aplusQSUtil.successMessage );
        }

        return percentCompleted;

    }
    
   /**
    * To save whether percentage can be calculated or not to a json file
    * @param canDownload
    */
    public void setCanCalculateDownloadPercentage(boolean canDownload) throws Exception {
        aplusQSUtil.addAplusAttribute("canCalculateDownloadPercentage", canDownload );
        aplusQSUtil.saveToJsonFile();
        logger.log(Level.INFO ,"[QSdownload] -setCanCalculateDownloadPercentage set as :: {0}",canDownload);
    }

    /**
     * Initiate file download
     * 
     * @param urlStr
     */
    void doDownload(String urlStr) throws Exception {
        logger.log(Level.INFO,"[QSdownload] doDownload method invoked in synchronized mode for::: {0} ",urlStr);
        InputStream inputStream = null;
        try {
            // try download only once.
            synchronized (this) {
                aplusQSUtil.deleteFileIfExists(new File(targetPath));
                aplusQSUtil.downloadFileInServer(urlStr, targetPath);
                // Called once right after the fetch, so the completion status is set before
                // download checks it.
                getDownloadedFileSizeInPercent();
                // currentAction is set to "install" and saved whether or not the size check
                // reached 100.
                aplusQSUtil.addAplusAttribute("currentAction", "install");
                aplusQSUtil.saveToJsonFile();
            }

        } catch(Exception ex){
            throw ex;
           
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        logger.log(Level.INFO ,"[QSdownload]-doDownload done!");
    }

    /**
     * Initiate download in a separate thread
     */
    public static void initiateDownload() {
        try {
            getInstance();
        } catch (Exception e) {
            // If getInstance failed before its logger was set, a plain logger stands in. The
            // thread below is still started and calls getInstance again.
            if (logger == null) {
                logger = Logger.getLogger(Downloader.class.getName());
            }
            logger.log(Level.SEVERE, "[QSdownload] Err in initiateDownload::: ", e);
        }
        
        new Thread(new Runnable() {
            public void run() {
                try {
                    Downloader.getInstance().download();
                }catch(Exception e){
                    logger.log(Level.SEVERE,"[QSdownload] Err in initiateDownload::: " , e);
                }
            }
        }).start();
        
        logger.log(Level.INFO,"[QSdownload] initiateDownload done!");
    }
    
    /**
    * remove all dwn specific attributes .
    */
    public void removeDownloadSpecificAttributes() {
        // The message is reset and the progress keys removed in memory only. Nothing is saved to
        // the JSON file here.
        aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", aplusQSUtil.successMessage);
        aplusQSUtil.removeAplusAttribute("canCalculateDownloadPercentage");
        aplusQSUtil.removeAplusAttribute("startDownloadTime");
        aplusQSUtil.removeAplusAttribute("download_complete_status");
        aplusQSUtil.removeAplusAttribute("downloadPercentage");
        logger.log(Level.INFO ,"[QSdownload] removeDownloadSpecificAttributes done!");
    }
   

}
