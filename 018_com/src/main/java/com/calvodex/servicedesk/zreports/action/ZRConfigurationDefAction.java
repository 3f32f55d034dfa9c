/*
 * Handles the admin request for the reports configuration page. Depending on the mode parameter,
 * it does one of three things: it validates the submitted or stored credentials and saves them, it
 * also schedules a data upload, or it removes the configuration. Along the way it collects success
 * and failure messages on the request. Every request then reloads the stored configuration into a
 * fresh form through getAllConfigurationData and picks a forward. The two singleton fields are
 * assigned at the start of execute and read by both private helpers, so those helpers only work
 * after execute has set them. No mode action runs while the controller reports the upload tool as
 * running.
 */
package com.calvodex.servicedesk.zreports.action;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.zreports.ZRDataUploadConstant;
import com.calvodex.servicedesk.zreports.controller.ZRConfigurationController;
import com.calvodex.servicedesk.zreports.form.ZRConfigurationDefForm;
import com.calvodex.servicedesk.zreports.utils.ZRDataUploadUtil;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * ZRConfigurationDefAction saves, syncs and removes the zoho reports
 * configuration (root user atkey, emailid, from date) and shows the
 * Zoho Reports configuration page.
 *
 */
public class ZRConfigurationDefAction extends Action {

	private static Logger logger = Logger.getLogger(ZRConfigurationDefAction.class.getName());
	/**
	 * Both fields are assigned from getInstance on every execute call, and the private helpers
	 * below read these fields rather than fetching the instances themselves.
	 */
	private ZRDataUploadUtil zrDataUtil = null;
	private ZRConfigurationController zrController = null;
	/**
	 * 
	 * @see
	 * org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping,
	 * org.apache.struts.action.ActionForm,
	 * javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		SDResourceBundle bnd = new SDResourceBundle(request);
		logger.log(Level.INFO, "Inside ZRConfigurationDefAction...................");
		request.setAttribute("tabName", bnd.getString("sdp.header.admin"));
		// A new form is built for each request and filled later by the helpers; it is the object
		// the page forward receives as the ZRConfigForm attribute.
		ZRConfigurationDefForm zrConfigForm = new ZRConfigurationDefForm();
		String mode = request.getParameter("mode");
		zrDataUtil = ZRDataUploadUtil.getInstance();
		zrController = ZRConfigurationController.getInstance();
		String currentUpload = "";
		String databaseID = request.getParameter("DataBaseID");
		// Set for any save, saveandsync or resync request, so the config page is shown even when
		// no email is stored yet.
		boolean isZRConfigPageReq = Boolean.FALSE;
		// Stays false unless credential validation succeeds in this request; it gates both the
		// save and the later sync-failed message.
		boolean validCredentials = Boolean.FALSE;
		try {
			if (mode != null) 
			{
				// The status string is compared case-insensitively with RUNNING. While an upload
				// is running, no save, sync or remove is attempted and only a failure message is
				// added.
				if(!zrController.isZRToolRunning().equalsIgnoreCase(ZRDataUploadConstant.RUNNING))
				{				
					if ("save".equalsIgnoreCase(mode) || "saveandsync".equalsIgnoreCase(mode)|| "resync".equalsIgnoreCase(mode)) 
					{
						isZRConfigPageReq = Boolean.TRUE;
						try 
						{
							String atKey = request.getParameter("rootUserATKey");
							String emailID = request.getParameter("rootUserEmailID");
							// Only the literal "false" means the ATKey was not edited, so the
							// stored key is validated instead of the submitted field. Any other
							// value, including a missing parameter, keeps the submitted one.
							if("false".equalsIgnoreCase(request.getParameter("isATKeyChange")))
							{
								atKey = zrDataUtil.getZReportsConfigDetails(ZRDataUploadConstant.ATKEY);
							}
							// Once a database ID is stored, the stored email replaces the
							// submitted one, so a save after setup validates the stored email.
							if(null!=zrDataUtil.getZReportsConfigDetails(ZRDataUploadConstant.DATABASEID)) 
							{
								emailID = zrDataUtil.getZReportsConfigDetails(ZRDataUploadConstant.EMAILID);
							}
							validCredentials = zrDataUtil.isValidZohoReportsCredentials(emailID, atKey);				
							if(!validCredentials)
							{
								ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.zreports.config.save.invalid.credentials"),true);
								String message = "Invalid zoho reports credentials are configured, please check the Zoho User email , Auth Token key and proxy details";
								logger.log(Level.INFO, message);
								// The error is also sent on to the error log, but only when a log
								// map is returned.
								HashMap logMap = zrDataUtil.getLogMapValues("Save Settings", message, emailID); //No I18N
								if(logMap!=null)
								{
									zrDataUtil.logErrorInZohoReports(logMap);
								}
							}
						} 
						catch (Exception e) 
						{
							// An exception whose message contains the network error code is
							// reported as a connection error; every other exception is treated as
							// bad credentials. validCredentials stays false in both cases, so
							// nothing is saved.
							if(e.getMessage() != null && e.getMessage().contains(ZRDataUploadConstant.NETWORK_CONNECTION_ERROR))
							{
								ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.zreports.config.save.connection.error"),false);
								logger.log(Level.INFO, "Network connection error");
							}
							else
							{
								e.printStackTrace();
								ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.zreports.config.save.invalid.credentials"),true);
								logger.log(Level.INFO, "Invalid zoho reports credentials are configured, please check the Zoho User email , Auth Token key and proxy details");
							}
						}
						try 
						{
							if(validCredentials)
							{	
								// Any exception thrown while building the form, such as a
								// NumberFormatException from the from date, is caught below and
								// reported as an upload failure.
								constructZRConfigFormWithZRConfigValues(request, zrConfigForm);							
								// A save failure only adds a message; nothing below is then
								// scheduled or reported as saved.
								boolean configSaved = Boolean.FALSE;
								try {
									zrDataUtil.saveZRConfigDetails(zrConfigForm);
									configSaved = Boolean.TRUE;
								} catch (Exception e) {
									logger.log(Level.INFO, "Exception in saving the zoho reports configuration details" +e.getMessage());
									e.printStackTrace();
									ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.zreports.configuration.notsaved"),true);
								}
								// saveandsync and resync schedule the data population starting at
								// the form's from date, which is -1 when no date was given; a
								// plain save only reports success.
								if (configSaved && ("saveandsync".equalsIgnoreCase(mode)|| "resync".equalsIgnoreCase(mode))) 
								{
									 zrDataUtil.scheduleZRDataPopulation(zrConfigForm.getFromDate(),Boolean.TRUE);
									 ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.admin.zreports.configuration.saved.andinitiated.upload"));
								} 
								else if (configSaved)
								{
									// A DataBaseID parameter that is missing or holds the literal
									// text "null" gets the extra save message appended; any other
									// value shows the plain saved message.
									if (databaseID == null || "null".equalsIgnoreCase(databaseID)) 
									{
										ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.admin.zreports.configuration.saved") + " "+ bnd.getString("sdp.admin.zreports.zrconfig.save.success.message"));
									}
									else
									{
										ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.admin.zreports.configuration.saved"));
									}
								}							
							}
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
							logger.log(Level.INFO, "Exception in while initiating zoho reports upload tool "+e.getMessage());
							ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.zreports.upload.failed"),true);							
						}
					} 
					else if ("removeall".equalsIgnoreCase(mode)) 
					{
						try 
						{							
							// The configured values are read first and passed to the removal along
							// with the form. Catch order matters: ServerException maps to the
							// remote-removal error, UnknownHostException to the network error, and
							// anything else to the local-removal error.
							ReadOnlyMap<String, String> zrConfigMap = zrDataUtil.getZRConfiguredValues();
							zrDataUtil.removeConfigurationDetails(zrConfigForm, zrConfigMap);
							ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.admin.zreports.zrconfig.integ.removed.message"));
						} 
						catch(ServerException se)
						{
							se.printStackTrace();
							logger.log(Level.INFO, "Exception in removing configured database in reports.zoho.com");
							ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.zreprts.zreports.integ.remove.error.message"),true);
						}
						catch(UnknownHostException uhe)
						{
							uhe.printStackTrace();
							logger.log(Level.INFO, "Network connection error");
							ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.zreports.network.connection.error"),false);
						}
						catch (Exception e) 
						{
							e.printStackTrace();
							logger.log(Level.INFO, "Exception in removing zoho reports configuration details");
							ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.zreprts.integ.remove.error.local.message"),true);
						}
					}

				}
				else
				{
					logger.log(Level.INFO, "Sync is already running, please try again after some time ");
					ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.zreports.uploadnow.already.running"),false);
				}
			}
		} 
		catch(ServerException se)
		{
			se.printStackTrace();
			logger.log(Level.INFO, "Exception in conneting reports.zoho.com, may invalid zoho reports credentials are configured, please check the Zoho User email , Auth Token key and proxy details");
			ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.zreports.invalid.credentials"),false);
		}
		catch(UnknownHostException uhe)
		{
			uhe.printStackTrace();
			logger.log(Level.INFO, "Network Connection Error");
			ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.zreports.network.connection.error"),false);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			logger.log(Level.INFO, "Exception in while saving the ZR Configuration Details"+ e.getMessage());
			ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.zreports.display.configuration.failed"),true);
		
		}
		 
		
		
		// Runs for every request, including those without a mode, so the page always reflects the
		// stored configuration. Exceptions here are reported the same way as above, and a forward
		// is still chosen afterwards.
		try 
		{
			getAllConfigurationData(request, zrConfigForm);
			// A sync-failed message naming the upload type is built only when credentials were
			// validated in this request and the reloaded sync status is FAILED.
			if(validCredentials && zrConfigForm!=null && ZRDataUploadConstant.FAILED.equalsIgnoreCase(zrConfigForm.getSyncStatus()))
			{
				// The label starts from the controller's upload type. When that is null, the
				// ZRInitialSync Status value picks it: "false" gives the initial sync label and
				// "true" the scheduled sync label. Initial and Regular map to the same two labels,
				// and any other value goes into the message unchanged.
				currentUpload = zrController.getUploadType();
				if(currentUpload == null && "false".equalsIgnoreCase(zrDataUtil.getZReportsZRDynamicValueInfo("ZRInitialSync", "Status")))
				{
					currentUpload = bnd.getString("sdp.admin.zreports.initialdatasync");
				}
				else if(currentUpload == null && "true".equalsIgnoreCase(zrDataUtil.getZReportsZRDynamicValueInfo("ZRInitialSync", "Status")))
				{
					currentUpload = bnd.getString("sdp.admin.zreports.schedule.sync");
				}
				else if (ZRDataUploadConstant.INITIAL_UPLOAD.equalsIgnoreCase(currentUpload))
				{
					currentUpload = bnd.getString("sdp.admin.zreports.initialdatasync");
				}
				else if (ZRDataUploadConstant.REGULAR_UPLOAD.equalsIgnoreCase(currentUpload))
				{
					currentUpload = bnd.getString("sdp.admin.zreports.schedule.sync");
				}
				ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.zreports.sync.failed.message",new Object[]{currentUpload}),true);
			}
			// Set after the status checks, so the page shows the controller's current instant sync
			// count.
			zrConfigForm.setInstanctSyncCount(zrController.getZRInstantSyncCount());
		} 
		catch(ServerException se)
		{
			se.printStackTrace();
			logger.log(Level.INFO, "Exception in conneting reports.zoho.com, may invalid zoho reports credentials are configured, please check the Zoho User email , Auth Token key and proxy details");
			ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.zreports.invalid.credentials"),true);
		}
		catch(UnknownHostException uhe)
		{
			uhe.printStackTrace();
			logger.log(Level.INFO, "Network error");
			ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.zreports.network.connection.error"),false);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			logger.log(Level.INFO, "Exception in while saving the ZR Configuration Details"+ e.getMessage());
			ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.zreports.display.configuration.failed"),true);
		}
		// With no stored email, no showConfigPage parameter and no save-type request, the user is
		// sent to the home forward instead of the config page. A removeall request also takes this
		// path when the reloaded form has no email.
		if(null == zrConfigForm.getRootUserEmailID() && null == request.getParameter("showConfigPage") && !isZRConfigPageReq) 
		{
			//redirect to zr home page
			
			return mapping.findForward("zrConfigHome");
		}
		
		
		request.setAttribute("ZRConfigForm", zrConfigForm);
		
		return mapping.findForward("zrConfigPage");
		
		
		
	}
	
	
		/* @desc this for setting all the configuration values to
	 * ZRConfigurationDefForm object
	*/
	private void getAllConfigurationData(HttpServletRequest request, ZRConfigurationDefForm zrConfigForm) throws Exception 
	{
		SDResourceBundle bnd = new SDResourceBundle(request);
		// Copies the configured values onto the form. The rest only runs when a database ID is
		// stored, so without one the sync status, shared users and schedule details stay unset.
		ReadOnlyMap<String, String> zrConfigMap = zrDataUtil.getZRConfiguredValues();
		zrDataUtil.setZRConfiguredValues(zrConfigForm, zrConfigMap);
		String databaseID  = zrConfigMap.get(ZRDataUploadConstant.DATABASEID);
		if(databaseID != null)
		{
			zrConfigForm.setDataBaseID(databaseID);
			String everyDay = zrConfigMap.get(ZRDataUploadConstant.EVERYDAY);
			// The running status is updated from the EveryDay setting and the current status, then
			// read again, so the form gets the value after the update.
			zrController.setZRToolRunningStatus(everyDay,zrController.isZRToolRunning());
			zrConfigForm.setSyncStatus(zrController.isZRToolRunning());
			
			// Shared users and plan info are fetched only when no upload is running; while one is
			// running, the current upload type is shown instead. Fetch errors only add a message
			// or log, so the page still loads.
			if (!ZRDataUploadConstant.RUNNING.equalsIgnoreCase(zrController.isZRToolRunning())) 
			{
				try 
				{
					zrDataUtil.fetchAndUpdateZRSharedUsers();
					zrDataUtil.fetchAndUpdateZRPlanInfo();
				}
				catch(ServerException se)
				{
					ServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.zreports.invalid.credentials"),false);
					logger.log(Level.INFO, "Invalid zoho reports credentials are configured, please check the Zoho User email , Auth Token key and proxy details");
				}
				catch(UnknownHostException uhe)
				{
					logger.log(Level.INFO, "Network connection Error");
					uhe.printStackTrace();
				}
				catch (Exception e) 
				{
					// The database size limit is recognised by its error code appearing in the
					// exception message.
					if (e.getMessage() != null && e.getMessage().contains(ZRDataUploadConstant.DB_SIZE_LIMIT_ERROR)) 
					{
						ServiceDeskUtil.addFailureMessage(request,bnd.getString("sdp.admin.zreports.dblimit.reached.notification.message"),false);
						logger.log(Level.INFO, "Sorry, you cannot add new rows in your account. You have exceeded the maximum limit of {0} rows offered by your plan. Kindly ;Upgrade; your plan to add more rows");
					}
					else
					{
						logger.log(Level.INFO, "Exception in connecting reports.zoho.com" +e.getMessage());
						e.printStackTrace();
					}
				}
			}
			else
			{
				zrConfigForm.setUploadType(zrController.getUploadType());
			}
			// Read after the optional refresh, so it includes any users that refresh updated.
			zrConfigForm.setSharedUsers(zrDataUtil.getZRSharedUsers());
			HashMap dynamicValue = zrDataUtil.getZRDynamicValues();
			zrConfigForm.setSyncDetails(dynamicValue);
			zrConfigForm.setNextUploadTime(zrDataUtil.getNextZRModifiedDataPopulation_UploadTime());
		}
	}
	/**
	 * Email precedence: when a database exists, the stored email; otherwise a non-empty submitted
	 * email, else "".
	 */
	private void constructZRConfigFormWithZRConfigValues(HttpServletRequest request, ZRConfigurationDefForm zrConfigForm) throws Exception 
	{
		ReadOnlyMap<String, String> zrConfig = zrDataUtil.getZRConfiguredValues();
		
		if(null == zrConfig.get(ZRDataUploadConstant.DATABASEID) && null != request.getParameter("rootUserEmailID") && !("".equalsIgnoreCase(request.getParameter("rootUserEmailID")))) 
		{		
			zrConfigForm.setRootUserEmailID(request.getParameter("rootUserEmailID"));
		}
		else if (null != zrConfig.get(ZRDataUploadConstant.DATABASEID) && zrConfig.get(ZRDataUploadConstant.EMAILID) != null) 
		{
			zrConfigForm.setRootUserEmailID(zrConfig.get(ZRDataUploadConstant.EMAILID));
		}
		else
		{
			zrConfigForm.setRootUserEmailID("");
		}
		// An empty submitted ATKey clears the key. Otherwise "true" in isATKeyChange takes the
		// submitted key, and anything else keeps the stored one. A missing rootUserATKey parameter
		// does not count as empty, so it falls through to the isATKeyChange check.
		if(("".equalsIgnoreCase(request.getParameter("rootUserATKey"))))
		{
			zrConfigForm.setRootUserATKey("");
		}
		else if("true".equalsIgnoreCase(request.getParameter("isATKeyChange")))
		{
			zrConfigForm.setRootUserATKey(request.getParameter("rootUserATKey"));
		}
		else
		{
			zrConfigForm.setRootUserATKey(zrConfig.get(ZRDataUploadConstant.ATKEY));
		}		
		String fromDate = request.getParameter("fromDate");
		String fromDateDisp = request.getParameter("fromDate_Display");
	
		// A date is parsed only when the display value is not "From" and the raw value is not
		// empty. For example, fromDate "12345" is stored as 12345, while display "From" stores
		// NEGATIVEONE (-1). A missing fromDate counts as not empty, so parseLong(null) throws.
		if(!("From".equalsIgnoreCase(fromDateDisp))  && !("".equalsIgnoreCase(fromDate)))
		{
			 zrConfigForm.setFromDate(Long.parseLong(fromDate));
			 
		}
		else
		{
			zrConfigForm.setFromDate(ZRDataUploadConstant.NEGATIVEONE);
		}	
	}
	
}
