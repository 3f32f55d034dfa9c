/*
 * Downloads the build file into a "meaplus" folder under the service desk home directory and
 * tracks the progress as attributes held by AplusQSUtil, which saveToJsonFile persists.
 * initiateDownload starts a thread that calls download. download checks the network, sets the
 * target file and calls doDownload, which fetches the file under a lock.
 * getDownloadedFileSizeInPercent compares the file's size on disk with the recorded total size and
 * sets download_complete_status at 100. When that flag is set, download notifies the remote side
 * and starts Installer. The singleton's targetPath links these steps.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSConstants;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.common.ZRLogger;

import java.io.File;
import java.net.UnknownHostException;
import java.util.logging.Level;

public class Downloader implements AplusQSConstants {

	private SDResourceBundle bnd = null;
	private String targetPath = null;
	private static Downloader downloader = null;

	private AplusQSUtil aplusQSUtil = null;

	/**
	 * The singleton and its resource bundle are created once, but aplusQSUtil is fetched again on
	 * every call.
	 */
	public static synchronized Downloader getInstance() throws Exception {
		if (downloader == null) {
			downloader = new Downloader();
			downloader.bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
		}
		downloader.aplusQSUtil = AplusQSUtil.getInstance();
		return downloader;
	}

	public void download() throws Exception {
		ZRLogger.log(Level.INFO, "[QSdownload] download action started.");
		aplusQSUtil.addAplusAttribute("currentAction", "download");
		aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", aplusQSUtil.successMessage);
		aplusQSUtil.addAplusAttribute("startDownloadTime", System.currentTimeMillis());

		// This message is built up front because both the missing-configuration branch and the
		// generic catch report it.
		String generalErrMessage = bnd.getString("qsetup.download.failed") + " " + bnd.getString("qsetup.failed.unknown.excep") + " " + aplusQSUtil.supportZipMsg;
		String productName = ServiceDeskUtil.getInstance().isAssetBuild() ? bnd.getString("ae.common.assetexplorer") : bnd.getString("sdp.common.servicedeskplus");
		if (aplusQSUtil.getString("downloadBuildUrl") != null && AplusQSUtil.getServiceDeskHomeDir() != null) {
			File file = null;
			try {
				// If this check fails, the internet-down message naming pluginHostName is stored
				// and the exception is rethrown. Nothing is deleted or saved in that case.
				aplusQSUtil.IsNetAvailable();
			} catch (Exception ne) {
				ZRLogger.log(Level.SEVERE, " [QSdownload]Err in check net availablity due to ", ne);
				String errMessage = bnd.getString("qsetup.download.failed") + " " + bnd.getString("qsetup.failed.internet.down", new Object[]{aplusQSUtil.pluginHostName});
				aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", errMessage);
				throw ne;
			}

			try {
				String defaultSourceUrlPath = aplusQSUtil.getString("downloadBuildUrl");
				String targetDirectory = AplusQSUtil.getServiceDeskHomeDir() + "meaplus";
				String sourceFile = aplusQSUtil.getString("sourceFile");
				// A null sourceFile downloads nothing and raises nothing. Only the completion flag
				// then decides whether installation follows.
				if (sourceFile != null) {
					String urlStr = defaultSourceUrlPath + sourceFile;
					String targetFile = targetDirectory + File.separator + sourceFile;
					aplusQSUtil.setExecutablePath(targetFile);
					file = new File(targetFile);
					// doDownload and the percentage calculation both read this path, so it must be
					// set before doDownload runs.
					targetPath = targetFile;
					aplusQSUtil.deleteFileIfExists(file);
					doDownload(urlStr);
				}
			}
			catch (UnknownHostException une) {
				String message = bnd.getString("qsetup.connect.internet.failed") + " " + bnd.getString("qsetup.check.internet.setting", new Object[]{productName});
				aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", message);
				throw une;
			}
			catch (Exception e) {
				aplusQSUtil.deleteFileIfExists(file);
				ZRLogger.log(Level.SEVERE, "[QSdownload] Err *** Cause::: ", e);
				aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", generalErrMessage);
				throw e;
			}
			finally {
				aplusQSUtil.saveToJsonFile();
			}

			// Only getDownloadedFileSizeInPercent sets this flag, when progress reaches 100.
			// Failures in notifying or installing are logged and do not fail the download.
			if (aplusQSUtil.getBoolean("download_complete_status")) {
				Thread.sleep(3000);
				try {
					String fromUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
					aplusQSUtil.sendDownloadDetailsToME(fromUrl);
				}
				catch (Exception e) {
					ZRLogger.log(Level.SEVERE, "[QSdownload] Err: Unable to notify analyticsplus due to ", e);
				}

				try {
					Installer.getInstance().install();
				}
				catch (Exception e) {
					ZRLogger.log(Level.SEVERE, " [QSdownload] Err: Unable to initiate install once download completed due to ", e);
				}
			}
		}
		else {
			ZRLogger.log(Level.SEVERE, " [QSdownload] Err: download file set as null");
			aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", generalErrMessage);
			aplusQSUtil.saveToJsonFile();
			throw new Exception("[QSdownload] download file set as null!!");
		}
	}

	/**
	 * Progress is measured in whole MB, because the long division truncates before the value
	 * becomes a double. For example, 199 MB of 200 gives exactly 99.5, which is not above 99.5, so
	 * the result is 99. At 200 MB it returns 100. If targetPath was never set, the stored
	 * executablePath is used instead. sourceFileTotalSize must parse as a long.
	 */
	public static int getDownloadedFileSizeInPercent() throws Exception {
		getInstance().aplusQSUtil.setDownloadChkCount();
		if (getInstance().targetPath == null) {
			getInstance().targetPath = getInstance().aplusQSUtil.getString("executablePath");
		}

		int percentCompleted = 0;
		double downloadedFileSize = (new File(getInstance().targetPath).length() / 1024 / 1024); // In MB
		long srcFileize = Long.parseLong(getInstance().aplusQSUtil.getString("sourceFileTotalSize"));
		Double value = ((downloadedFileSize) * 100 / srcFileize);
		if (value > 99.5) {
			percentCompleted = 100;
		}
		else {
			percentCompleted = (value.intValue());
		}
		// Logging happens only in these bands, which keeps repeated progress polls from flooding
		// the log.
		if ((percentCompleted > 10 && percentCompleted < 20) || (percentCompleted > 50 && percentCompleted < 60) || (percentCompleted > 95)) {
			ZRLogger.log(Level.INFO, "[QSdownload] percentCompleted :: {0}", percentCompleted);
		}

		getInstance().aplusQSUtil.addAplusAttribute("downloadPercentage", percentCompleted);
		if (percentCompleted == 100) {
			ZRLogger.log(Level.INFO, "[QSdownload]  DOWNLOAD COMPLETE!!");
			getInstance().aplusQSUtil.addAplusAttribute("download_complete_status", true);
			getInstance().aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", getInstance().aplusQSUtil.successMessage);
		}
		return percentCompleted;
	}

	/**
	 * The flag is saved at once, so readers of the JSON file see it without waiting for another
	 * save.
	 */
	public void setCanCalculateDownloadPercentage(boolean canDownload) throws Exception {
		aplusQSUtil.addAplusAttribute("canCalculateDownloadPercentage", canDownload);
		aplusQSUtil.saveToJsonFile();
	}

	void doDownload(String urlStr) throws Exception {
		// The object monitor and the LoadbalancerSynchronized resource together serialise
		// downloads, and try-with-resources closes the resource even on failure. After the fetch,
		// one progress check sets the completion flag before currentAction switches to install.
		synchronized (this) {
			try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized()) {
				aplusQSUtil.deleteFileIfExists(new File(targetPath));
				aplusQSUtil.downloadFileInServer("DOWNLOAD_APLUS_BUILD");
				getDownloadedFileSizeInPercent();

				aplusQSUtil.addAplusAttribute("currentAction", "install");
				aplusQSUtil.saveToJsonFile();
			}
		}
		ZRLogger.log(Level.INFO, "[QSdownload]-doDownload done!");
	}

	/**
	 * download runs on its own thread, so the caller returns immediately. Its exceptions are only
	 * logged here.
	 */
	public static void initiateDownload() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					getInstance().download();
				}
				catch (Exception e) {
					ZRLogger.log(Level.SEVERE, "[QSdownload] Err in initiateDownload::: ", e);
				}
			}
		}).start();
	}

	/**
	 * This resets the message to success and drops the progress attributes. It does not call
	 * saveToJsonFile, so the change is not persisted until the next save.
	 */
	public void removeDownloadSpecificAttributes() {
		aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", aplusQSUtil.successMessage);
		aplusQSUtil.removeAplusAttribute("canCalculateDownloadPercentage");
		aplusQSUtil.removeAplusAttribute("startDownloadTime");
		aplusQSUtil.removeAplusAttribute("download_complete_status");
		aplusQSUtil.removeAplusAttribute("downloadPercentage");
	}
}
