/*
 * Downloads a build file for the quick setup and tracks progress in attributes held by
 * AplusQSUtil, which saveToJsonFile persists. initiateDownload runs download on a new thread.
 * download checks the configured URL and home directory, checks connectivity, builds the source
 * URL and target path, and calls doDownload, which fetches the file and computes the percentage
 * once. getDownloadedFileSizeInPercent derives progress from the target file's size and sets
 * download_complete_status at 100 percent; download then reads that flag to notify and start
 * Installer. Each failure stores a message under APLUS_DOWNLOAD_MESSAGE before the exception is
 * rethrown.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSConstants;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.common.ZRLogger;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.logging.Level;

public class Downloader implements AplusQSConstants {
	private static SDResourceBundle bnd = null;
	/**
	 * Shared by download, doDownload and the static progress method; set when download builds the
	 * target path.
	 */
	private static String targetPath = null;
	private static Downloader downloader = null;
	private static AplusQSUtil aplusQSUtil = null;

	/**
	 * Creates the singleton and loads the default-locale bundle only on the first call, but
	 * refreshes aplusQSUtil on every call, so getInstance must run before any static method here
	 * that uses aplusQSUtil.
	 */
	public static synchronized Downloader getInstance() throws Exception {
		if (downloader == null) {
			downloader = new Downloader();
			bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
		}
		aplusQSUtil = AplusQSUtil.getInstance();
		return downloader;
	}

	public void download() throws Exception {
		ZRLogger.log(Level.INFO, "[QSdownload] download method invoked.");

		// Reset at the start so a failure message left by an earlier attempt is not shown while
		// this one runs.
		aplusQSUtil.addAplusAttribute("currentAction", "download");
		aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", AplusQSUtil.successMessage);
		aplusQSUtil.addAplusAttribute("startDownloadTime", System.currentTimeMillis());

		final String generalErrMessage = bnd.getString("qsetup.download.failed") + " " + bnd.getString("qsetup.failed.unknown.excep") + " " + AplusQSUtil.supportZipMsg;
		// Both values are needed to build the source URL and the target directory; the message is
		// saved here because the finally block further down is not reached.
		if (aplusQSUtil.getString("downloadBuildUrl") == null || aplusQSUtil.getServiceDeskHomeDir() == null) {
			ZRLogger.log(Level.SEVERE, " [QSdownload] Err: download file set as null");
			aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", generalErrMessage);
			aplusQSUtil.saveToJsonFile();
			throw new Exception("[QSdownload] download file set as null!!");
		}
		File file = null;
		try {
			aplusQSUtil.IsNetAvailable();
			ZRLogger.log(Level.INFO, "[QSdownload] internet is available.");
		} catch (Exception ne) {
			ZRLogger.log(Level.SEVERE, " [QSdownload]Err in check net availablity due to ", ne);
			String errMessage = bnd.getString("qsetup.download.failed") + " "
					+ bnd.getString("qsetup.failed.internet.down", new Object[] { AplusQSUtil.pluginHostName });
			aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", errMessage);
			throw ne;
		}

		try {
			String defaultSourceUrlPath = aplusQSUtil.getString("downloadBuildUrl");

			ZRLogger.log(Level.INFO, "[QSdownload]:::going to download the file ", defaultSourceUrlPath);
			// The home directory is joined to "meaplus" with no separator, and the separator and
			// sourceFile follow, so the home directory value must end with a separator for the
			// file to land inside it.
			String targetDirectory = new StringBuilder().append(aplusQSUtil.getServiceDeskHomeDir()).append("meaplus").toString();

			String sourceFile = aplusQSUtil.getString("sourceFile");
			// With no sourceFile nothing is fetched, yet the method still saves and checks
			// download_complete_status below.
			if (sourceFile != null) {
				String path = defaultSourceUrlPath;
				URL url = null;
				path = path + sourceFile;
				// Building the URL rejects a malformed path with an exception before the target
				// file is touched.
				url = new URL(path);

				String targetFile = targetDirectory + File.separator +  sourceFile;
				aplusQSUtil.setExecutablePath(targetFile);
				file = new File(targetFile);
				targetPath = targetFile;
				aplusQSUtil.deleteFileIfExists(file);

				doDownload(path);
			}
		} catch (UnknownHostException une) {
			String message = bnd.getString("qsetup.connect.internet.failed") + " " + bnd.getString("qsetup.check.internet.setting");
			aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", message);
			throw une;
		} catch (Exception e) {
			aplusQSUtil.deleteFileIfExists(file);
			ZRLogger.log(Level.SEVERE, "[QSdownload] Err *** Cause::: ", e);
			aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", generalErrMessage);
			throw e;
		} finally {
			aplusQSUtil.saveToJsonFile();
		}
		// Set by getDownloadedFileSizeInPercent during doDownload when the file reached 100
		// percent.
		boolean downloadComplete = aplusQSUtil.getBoolean("download_complete_status");
		if (downloadComplete) {
			Thread.sleep(3000);
			// Failures to notify or to install are only logged, so a finished download is not
			// reported as failed.
			try {
				String fromUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
				aplusQSUtil.sendDownloadDetailsToME(fromUrl);
			} catch (Exception e) {
				ZRLogger.log(Level.SEVERE, "[QSdownload] Err: Unable to notify analyticsplus due to ", e);
			}
			try {
				Installer.getInstance().install();
			} catch (Exception e) {
				ZRLogger.log(Level.SEVERE, " [QSdownload] Err: Unable to initiate install once download completed due to ", e);
			}
		}
	}

	/**
	 * Percent of sourceFileTotalSize reached by the target file. Integer division cuts the file
	 * length to whole megabytes, so sourceFileTotalSize is used as megabytes too. Example: 150 MB
	 * of 200 gives 75; 996 of 1000 gives 99.6, above 99.5, so 100 is reported, while 995 gives 99.
	 * A missing sourceFileTotalSize makes Long.parseLong throw.
	 */
	public static int getDownloadedFileSizeInPercent() throws Exception {
		aplusQSUtil.setDownloadChkCount();
		if (targetPath == null) {
			// Falls back to the stored executablePath when download has not set the path in this
			// process.
			targetPath = aplusQSUtil.getString("executablePath");
		}
		int percentCompleted = 0;

		double downloadedFileSize = (new File(targetPath)).length() / 1024L / 1024L;

		long srcFileize = Long.parseLong(aplusQSUtil.getString("sourceFileTotalSize"));
		ZRLogger.log(Level.INFO, " [QSdownload] downloadedFileSize::: @ {0} is : {1} sourceFileSize::{2}", new Object[] { Long.valueOf(System.currentTimeMillis()), Double.valueOf(downloadedFileSize), Long.valueOf(srcFileize) });

		Double value = Double.valueOf(downloadedFileSize * 100.0D / srcFileize);
		ZRLogger.log(Level.INFO, " [QSdownload] downloadPecent:::: {0}", value);
		if (value.doubleValue() > 99.5D) {
			percentCompleted = 100;
		} else {
			percentCompleted = value.intValue();
		}

		// Logs only in the bands 11 to 19, 51 to 59 and above 95, to limit log lines across
		// repeated calls.
		if (((percentCompleted > 10) && (percentCompleted < 20)) || ((percentCompleted > 50) && (percentCompleted < 60)) || (percentCompleted > 95)) {
			ZRLogger.log(Level.INFO, "[QSdownload] percentCompleted :: {0}", Integer.valueOf(percentCompleted));
		}
		aplusQSUtil.addAplusAttribute("downloadPercentage", Integer.valueOf(percentCompleted));
		 
		if (percentCompleted == 100) {
			ZRLogger.log(Level.INFO, "[QSdownload]  DOWNLOAD COMPLETE!!");
			aplusQSUtil.addAplusAttribute("download_complete_status", Boolean.valueOf(true));
			aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", AplusQSUtil.successMessage);
		}
		return percentCompleted;
	}

	/**
	 * Saved at once so the flag is kept in the JSON file.
	 */
	public void setCanCalculateDownloadPercentage(boolean canDownload) throws Exception {
		aplusQSUtil.addAplusAttribute("canCalculateDownloadPercentage", Boolean.valueOf(canDownload));
		aplusQSUtil.saveToJsonFile();
		ZRLogger.log(Level.INFO, "[QSdownload] -setCanCalculateDownloadPercentage set as :: {0}", Boolean.valueOf(canDownload));
	}

	/**
	 * Runs under the singleton's lock, so two calls cannot delete and write the target at once.
	 * After downloadFileInServer returns, one progress check may mark completion, and
	 * currentAction moves to install before the state is saved.
	 */
	void doDownload(String urlStr) throws Exception {
		ZRLogger.log(Level.INFO, "[QSdownload] doDownload method invoked in synchronised mode for::: {0} ", urlStr);

		InputStream inputStream = null;
		try {
			synchronized (this) {
				aplusQSUtil.deleteFileIfExists(new File(targetPath));
				aplusQSUtil.downloadFileInServer("DOWNLOAD_APLUS_BUILD");
				getDownloadedFileSizeInPercent();
				aplusQSUtil.addAplusAttribute("currentAction", "install");
				aplusQSUtil.saveToJsonFile();
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
		ZRLogger.log(Level.INFO, "[QSdownload]-doDownload done!");
	}

	/**
	 * Returns at once; errors from the background download are only logged, and the user message
	 * stays in the attributes.
	 */
	public static void initiateDownload() {
		new Thread(new Runnable() {
			public void run() {
				try {
					Downloader.getInstance().download();
				} catch (Exception e) {
					ZRLogger.log(Level.SEVERE, "[QSdownload] Err in initiateDownload::: ", e);
				}
			}
		}).start();
		ZRLogger.log(Level.INFO, "[QSdownload] initiateDownload done!");
	}

	/**
	 * Clears progress state for a new attempt; nothing is saved to the JSON file here, so the
	 * caller must save if the reset should persist.
	 */
	public void removeDownloadSpecificAttributes() {
		aplusQSUtil.addAplusAttribute("APLUS_DOWNLOAD_MESSAGE", AplusQSUtil.successMessage);
		aplusQSUtil.removeAplusAttribute("canCalculateDownloadPercentage");
		aplusQSUtil.removeAplusAttribute("startDownloadTime");
		aplusQSUtil.removeAplusAttribute("download_complete_status");
		aplusQSUtil.removeAplusAttribute("downloadPercentage");
		ZRLogger.log(Level.INFO, "[QSdownload] removeDownloadSpecificAttributes done!");
	}
}
