/*
 * Runs the integration step of a quick setup against a reports server and records each step's
 * progress as attributes that AplusQSUtil keeps and saves to a JSON file. initiate checks that the
 * server answers HTTP and that bin/prepackage.lock is gone, then logs in as admin through the
 * aplusinit endpoint and sets IsLoginDone. invokeIntegration runs only when that flag is set; it
 * fills a ZRConfigurationDefForm and calls the inherited initDataSync. isIntegrationEnabled then
 * reads the stored database id to mark the setup successful. None of these three public steps
 * rethrows: failures become a localized APLUS_INTEG_MESSAGE or a log entry.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSConstants;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.client.action.ZRConfigurationDefAction;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.File;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.FileUtils;

import sun.security.validator.ValidatorException;

public class SyncInitiator extends ZRConfigurationDefAction implements AplusQSConstants {

	/**
	 * Static state shared by every caller and set on the first getInstance call, so the instance
	 * methods need getInstance to have run first.
	 */
	static Logger logger = null;
	static SDResourceBundle bnd = null;

	static SyncInitiator syncInitiator = null;

	static AplusQSUtil aplusQSUtil = null;

	public static SyncInitiator getInstance() throws Exception {
		if (syncInitiator == null) {
			logger = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getZRLogger();
			syncInitiator = new SyncInitiator();
			bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
		}
		// Refreshed on every call, not only the first, so it always holds what
		// AplusQSUtil.getInstance returns at that moment.
		aplusQSUtil = AplusQSUtil.getInstance();
		return syncInitiator;
	}

	public void initiate(HttpServletRequest request) throws Exception {
		logger.log(Level.INFO, "[QSsync]- initiate() invoked at : {0}", System.currentTimeMillis());
		// Stored as the message on any failure, but only a certificate-validation failure keeps
		// it, because the other two branches below overwrite it.
		String errMsg = bnd.getString("qsetup.integ.failed") + " " + bnd.getString("qsetup.failed.internal.error")
				+ "<br>" + AplusQSUtil.supportZipMsg;
		try {
			// Saved to the JSON file at once, so the flag survives even if the later steps fail.
			syncInitiator.setIsIntegInitiated(true);

			aplusQSUtil.addAplusAttribute("currentAction", "integ");
			aplusQSUtil.addAplusAttribute("syncInitiatedAt", System.currentTimeMillis());
			// Assumes success up front; the outer catch replaces this message on any failure.
			aplusQSUtil.addAplusAttribute("APLUS_INTEG_MESSAGE", AplusQSUtil.successMessage);

			String aplusAdminEmail = aplusQSUtil.getAplusAdminEmail();
			String reportsURL = aplusQSUtil.getAPlusURL();

			aplusQSUtil.addAplusAttribute("reportURL", reportsURL);

			// Both checks signal failure by throwing, which stops the login; their boolean results
			// are not used. A server that responds also triggers deletion of the installer
			// executable.
			isAplusAccessible();
			isPrePackageLockRemoved();

			Properties loginProps = null;
			try {
				String language = "en";
				Locale localinfo = ResourcesUtil.getInstance().getLocale(request);
				logger.log(Level.INFO, "[QSsync]: localinfo: {0} ", localinfo);
				String localInfoLang = localinfo.getLanguage();
				logger.log(Level.INFO, "[QSsync]: localInfoLang : {0}", localInfoLang);
				// Only a two-letter code replaces the default: "de" is sent, while an empty or
				// longer code leaves "en".
				if (localInfoLang != null && !"".equals(localInfoLang) && localInfoLang.length() == 2) {
					language = localInfoLang;
				}
				logger.log(Level.INFO, "[QSsync]: language set: {0}", language);
				// Only the admin email is URL-encoded, since it can hold characters such as '+' or
				// '@'.
				loginProps = IntegCommonUtil.getInstance()
						.requestFromServer(reportsURL + "/aplusinit?task=loginAsAdmin&adminUsername="

								+ "admin" + "&adminPwd=" + "admin"
								+ "&adminEmail=" + URLEncoder.encode(aplusAdminEmail, "UTF-8") + "&language=" + language);

				aplusQSUtil.addAplusAttribute("loginProps", loginProps);
				logger.log(Level.INFO, "[QSsync] *** loginProps::: {0} ", loginProps);

				// Login counts as successful when "success" appears anywhere in the string form of
				// the returned Properties.
				if (loginProps == null || (loginProps != null && !loginProps.toString().contains("success"))) {
					throw new Exception("[QSsync]Err: Unable to login into aplus..");
				}

				aplusQSUtil.addAplusAttribute("IsLoginDone", true);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "[QSsync]Err: err in getting loginProps due to ", e);
				// The new exception carries no cause, so a ConnectException or certificate error
				// raised during login reaches the unknown-error branch below, not the specific
				// ones.
				throw new Exception("[QSsync]Error]Unable to create admin user in Aplus");
			}

		} catch (Exception e) {
			aplusQSUtil.addAplusAttribute("APLUS_INTEG_MESSAGE", errMsg);
			logger.log(Level.SEVERE, "[QSsync]Err:  *** aplusinstall data sync initiation failed due to...", e);
			// A ConnectException can arrive here from isAplusAccessible, which rethrows it
			// unchanged.
			if (e instanceof ConnectException) {
				aplusQSUtil.addAplusAttribute("APLUS_INTEG_MESSAGE", bnd.getString("qsetup.aplus.down",
						new Object[] { AplusQSUtil.getAplusHomeDir() }));
			} else if (hasValidatorCause(e)) { // certificate path of the server could not be validated
				// Only logs, so the generic internal-error message stored above stays as the
				// user-facing text.
				logger.log(Level.SEVERE,
						"[QSsync]Err:  *** aplusinstall data sync initiation failed as bundled jre cacerts is incompatible. Message: ",
						e);
			} else {
				String eMess = bnd.getString("qsetup.integ.failed") + " "
						+ bnd.getString("qsetup.failed.unknown.excep") + " " + AplusQSUtil.supportZipMsg;
				aplusQSUtil.addAplusAttribute("APLUS_INTEG_MESSAGE", eMess);
			}
		} finally {
			try {
				logger.log(Level.INFO, "[QSsync]- aplusinstall data sync invocation done");
				// Runs after success and failure alike so the final flags and message are written;
				// a save error is only logged.
				aplusQSUtil.saveToJsonFile();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "[QSsync]Err: in saving to json due to ..", e);
			}
		}
	}

	/**
	 * Follows the cause chain until it reaches null, so a ValidatorException wrapped at any depth
	 * is found.
	 */
	private static boolean hasValidatorCause(Throwable t) {
		while (t != null) {
			if (t instanceof ValidatorException) {
				return true;
			}
			t = t.getCause();
		}
		return false;
	}

	// Fails while bin/prepackage.lock still exists in the Aplus home directory
	private boolean isPrePackageLockRemoved() throws Exception {
		// The method only ever returns true; a lock that is still present produces an exception,
		// not false.
		boolean isPrePackRemoved = false;
		try {
			StringBuilder builder = new StringBuilder();
			String prepackFile = builder.append(AplusQSUtil.getAplusHomeDir()).append(File.separator).append("bin").append(File.separator).append("prepackage.lock").toString();
			File f = new File(prepackFile);
			logger.log(Level.INFO, "[QSsync]-isPrePackageLockRemoved isPrePackRemoved? {0}", f.exists());
			if (f.exists()) {
				aplusQSUtil.addAplusAttribute("isPrePackRemoved", false);
				throw new Exception("prepackage.lock not removed");
			}

			aplusQSUtil.addAplusAttribute("isPrePackRemoved", true);
			isPrePackRemoved = true;

		} catch (Exception e) {
			logger.log(Level.SEVERE, "[QSsync]Err: isPrePackageLockRemoved *** check failed due to...", e);
			// Also records false when building the path fails, then rethrows so initiate stops.
			aplusQSUtil.addAplusAttribute("isPrePackRemoved", false);
			throw e;
		}

		return isPrePackRemoved;
	}

	public void invokeIntegration(HttpServletRequest request) {
		try {
			// Depends on initiate having stored IsLoginDone as true.
			if (!aplusQSUtil.getBoolean("IsLoginDone")) {
				throw new Exception("unable to proceed with integration as login to aplus is failed");
			}

			ZRConfigurationDefForm zrConfigForm = new ZRConfigurationDefForm();

			zrConfigForm.setZROP(true);

			zrConfigForm.setURL(aplusQSUtil.getAPlusURL());
			zrConfigForm.setRootUserEmailID(aplusQSUtil.getAplusAdminEmail());
			zrConfigForm.setRootUserATKey("admin");
			zrConfigForm.setResetATKey(true);
			zrConfigForm.setAccountsURL(aplusQSUtil.getAPlusURL() + "/iam");
			zrConfigForm.setTemplateEmailId("integ-team+user@mail.example");

			// This default survives only if reading or parsing the stored value throws: "3" gives
			// 3, "0", empty or null give 1, and "abc" keeps the default.
			int syncInterval = AplusQSUtil.syncInterval;
			try {
				String interval = aplusQSUtil.getString("syncInterval");

				syncInterval = ((interval != null && !"".equals(interval) && Integer.parseInt(interval) > 0)
						? Integer.parseInt(interval)
						: 1);
				logger.log(Level.INFO, "[QSsync]- invokeIntegration - syncInterval: {0} ", syncInterval);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "[QSsync]Err: invokeIntegration-get interval::", e);
			}
			// sync starts syncInterval years back from now
			Calendar calendar = new GregorianCalendar();
			// With an interval of 2, the start date is the same moment two years before now, in
			// epoch milliseconds.
			calendar.add(Calendar.YEAR, -syncInterval);
			long fromDate = calendar.getTimeInMillis();

			zrConfigForm.setFromDate(fromDate);
			logger.log(Level.INFO, "[QSsync]  fromDate::: {0} ", fromDate);
			long stTime = System.currentTimeMillis();
			logger.log(Level.INFO, "[QSsync]  before calling zrconfigurator initDatySync at::: {0}", stTime);

			// Set before the call, so it is true even if initDataSync throws; IsZRInitCalled is
			// set only after the call returns.
			aplusQSUtil.addAplusAttribute("IsDataSyncAPICalled", true);

			initDataSync(zrConfigForm, request, "saveandsync");

			logger.log(Level.INFO, "[QSsync]  after calling zrconfigurator initDatySync ");

			aplusQSUtil.addAplusAttribute("IsZRInitCalled", true);

			long edTime = System.currentTimeMillis();
			logger.log(Level.INFO,
					"[QSsync] after calling zrconfigurator initDatySync: {0}, :::: zrconf_sync_duration::: {1}",
					new Object[] { edTime, (edTime - stTime) });

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "[QSsync]Err: invokeIntegration:", ex);

			String errMsg = bnd.getString("qsetup.integ.failed") + " " + bnd.getString("qsetup.failed.internal.error")
					+ "<br>" + AplusQSUtil.supportZipMsg;

			aplusQSUtil.addAplusAttribute("APLUS_INTEG_MESSAGE", errMsg);
		}
	}

	public void isIntegrationEnabled() {
		try {
			
			// Both the initiated flag and the data-sync flag must be true, otherwise nothing is
			// recorded.
			if (aplusQSUtil.isIsIntegInitiated() && aplusQSUtil.getBoolean("IsDataSyncAPICalled")) {
				logger.log(Level.INFO, "[QSsync] isIntegrationEnabled() is true.. ");
				String dbID = aplusQSUtil.getDBIDZRConfigurationTable();
				aplusQSUtil.addAplusAttribute("APLUS_INTEG_DB_ID", dbID);
				logger.log(Level.INFO, "[QSsync] *** dbID::: {0} ", dbID);
				// A non-numeric id makes parseInt throw, which lands in the catch and leaves
				// IS_QS_SUCCESS unset.
				if (!"".equals(dbID) && Integer.parseInt(dbID) > 0) {
					
					logger.log(Level.INFO, "[QSsync]  INTEG COMLETE!!");
					aplusQSUtil.addAplusAttribute("IS_QS_SUCCESS", true);
					
					// Moves the setup to its access stage and saves this state at once.
					aplusQSUtil.addAplusAttribute("currentAction", "access");
					aplusQSUtil.saveToJsonFile();
					
					logger.log(Level.INFO, "[QSsync] APLUSQUICKSETUP IS SUCCESS!!! : {0}", aplusQSUtil.getAplusJson());
				}
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "[QSsync]Err: 3 isIntegrationEnabled due to ", e);
		}
	}

	private void removeAplusExe() {
		try {
			// A null executablePath makes the File constructor throw, which the catch only logs.
			File file = new File(aplusQSUtil.getString("executablePath"));
    		if (file.exists()) {
    			FileUtils.forceDelete(file);
    		}
		} catch (Exception ex) {
			// Deletion failures never propagate, so a leftover executable cannot fail the
			// accessibility check.
			logger.log(Level.INFO, "[QSsync]Err: unable to delete .");
		}
	}

	public boolean isAplusAccessible() throws Exception {
		logger.log(Level.INFO, "[QSsync] isAplusAccessible() invoked..");
		String url = aplusQSUtil.getAPlusURL();
		GetMethod method = new GetMethod(url);
		HttpClient httpclient = new HttpClient();
		try {
			// Any HTTP response counts as reachable because the status code is not read; only
			// transport errors such as ConnectException fail this check.
			httpclient.executeMethod(method);
			removeAplusExe();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "[QSsync]Err: in isAplusAccessible due to ", e);
			throw e;
		} finally {
			// Frees the connection whether the request succeeded or threw.
			method.releaseConnection();
		}
		return true;
	}

	public void setIsIntegInitiated(boolean status) throws Exception {
		aplusQSUtil.addAplusAttribute("isIntegInitiated", status);
		// Saves on every call, so the flag is written to the file immediately.
		aplusQSUtil.saveToJsonFile();
	}

	/**
	 * Clears the progress flags from memory only; nothing is saved here, so the JSON file keeps
	 * them until the next save.
	 */
	public void removeIntegAttributes() {
		aplusQSUtil.removeAplusAttribute("integ_status");
		aplusQSUtil.removeAplusAttribute("isIntegInitiated");
		aplusQSUtil.removeAplusAttribute("IsDataSyncAPICalled");
		aplusQSUtil.removeAplusAttribute("syncInitiatedAt");
		aplusQSUtil.removeAplusAttribute("IsLoginDone");
		aplusQSUtil.removeAplusAttribute("IsZRInitCalled");
	}

}
