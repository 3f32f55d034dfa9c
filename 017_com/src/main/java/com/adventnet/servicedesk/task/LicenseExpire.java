/*
 * Checks, when called, whether the product's evaluation license has run out and acts on it, and
 * builds a cached summary of license details. CheckLicenseExpire reads the expiry date from Vendee
 * and the user type and expiry text from Wield. Once past expiry, a service desk build first tries
 * applyStandFreeLicense; otherwise, or when that fails, it calls invokeShutDown, which runs an OS
 * shutdown script. getLicenseInfo gathers edition, limits, usage counts and module flags, partly
 * through reflection, into a map cached under PRODUCTLICENSE_INFO. Callers reach these methods
 * through the single instance from getInstance.
 */
package com.adventnet.servicedesk.task;

import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.FileGenerator;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Vendee;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
* This class is responsible for checking weather the 
* License is expired or not at regular Intervals which is fixed by 
* Scheduler.
*/
public class LicenseExpire {
	 
	/**
	 * Lazily created single instance: getInstance builds it on the first call and returns the same
	 * object on every later call.
	 */
	private static LicenseExpire licenseExpire = null;
	
	private Logger logger = Logger.getLogger(LicenseExpire.class.getName());
	
	
	private Vector notificationIDs = new Vector();
	
	private Vector escalateToVector = new Vector();
	
    /**
     * Default Constructor.
     */
    private  LicenseExpire() {
		logger.log(Level.INFO,"LicenseExpire instantiated");
    } 
   /**
    * The instance of this class.
    * @return the LicenseExpire instance.
    */
    public static  LicenseExpire getInstance() {
        if (licenseExpire == null) {
            licenseExpire = new LicenseExpire();
        }
        return licenseExpire; 
    }
  /**
   *This Method is responsible for checking the License. 
   * If license is expired it invokes shutdown method.
   * otherwise prints the date of expiry
   */
    public void CheckLicenseExpire() { 
		try {
			try {
				// The expiry date is read before the early returns below, so it is fetched even
				// for free or never-expiring licenses; only its later use is skipped.
				Date d = Vendee.getInstance().getEvaluationExpiryDate();
	        	String expiryDate = null;
				Wield w = Wield.getInstance();
				String lType=w.getUserType();
				logger.log(Level.INFO,"License Type is: {0}",lType);
				// User type F is the token that getLicenseInfo labels as the free version; such a
				// license has no expiry to enforce, so the check stops here.
				if(lType!=null && lType.equals("F")){
					return;
				}
				expiryDate=w.getEvaluationExpiryDate();
				// The text never from Wield marks a license with no evaluation end, so nothing is
				// compared.
				if(expiryDate!=null && expiryDate.equals("never")){
					return; 
				}
				logger.log(Level.INFO,"License date value: {0}",d);
				long ldate = d.getTime();
				String formatedDate = DateTime.longdateToString(ldate,"EEE, dd MMM yyyy");
				logger.log(Level.INFO,"license date: {0}",formatedDate);
				Date date = new Date();
				Long thisday = date.getTime();
				long today = thisday.longValue();
				// Adds one day (86,400,000 ms) so the expiry day itself stays usable: for an
				// expiry time of Mon 00:00, edate is Tue 00:00, and shutdown starts only once the
				// current time reaches Tue 00:00.
				long edate = ldate + 86400000L;
				if(edate <= today) {
					// Service desk builds fall back to the free edition and shut down only when
					// that fails; the return keeps the unconditional shutdown below from also
					// running.
					if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
						if(!this.applyStandFreeLicense()){
							this.invokeShutDown();
						}
						return;
					}
					this.invokeShutDown();
				}
				else{
					logger.log(Level.INFO,"Today date is: {0}",date);
					logger.log(Level.INFO,"The Expire date is: {0}",formatedDate);
				}
			}
			catch(Exception e) {
				// Any failure, including one thrown by the free-license switch, is only logged,
				// and this run ends without a shutdown.
				logger.log(Level.INFO,"Exception in license Expire task checking",e);
			}	
		} finally {
			
		}	
	}
	/**
	 * This Method invokes the OS level command to execute the 
	 * propper shutdown.bat or shutdown.sh file
	 */
	public void invokeShutDown(){
		try {
			logger.log(Level.INFO, " Inside InvokeShutDown " );
			Properties prop = System.getProperties();
			String tt = prop.getProperty("os.name");
			String startType = prop.getProperty("start.type");
			Runtime rTime = null;
			String str=null;
			// A null os.name falls to the non-Windows branch. On Windows, start.type command
			// selects shutdown.bat for a console-started server, and any other value stops the
			// installed service through sd_service.bat.
			if((tt!=null )&&(tt).startsWith("Windows")){
				logger.log(Level.INFO,"OS in this system is: {0}",tt);
				logger.log(Level.INFO," startType .... "+startType);   
				if(startType!=null && startType.equals("command")) {
					logger.log(Level.INFO,"SHUTDOWN BAT CALLED " ,tt);
					str = "shutdown.bat  -S";
				} else {
					logger.log(Level.INFO,"SERVICE SHUTDOWN CALLED " ,tt);
				  // calling service  show down
					str ="sd_service.bat -p";
				}
			}
			else{
				str="sh shutdown.sh  -S";
				logger.log(Level.INFO,"OS in this system is: {0}",tt);
			}
			SecurityUtil.logRemoteCommand("License",str);
			rTime=Runtime.getRuntime();
			// Runtime.exec splits the string on whitespace, so the doubled spaces add no empty
			// arguments. The process is started but not waited on, so this method returns at once
			// and sees no error from the script itself.
			rTime.exec(str);		
		} catch(Exception procEx) {
			logger.log(Level.INFO,"Exception in invoking shutdown call ",procEx);
		}
	}
	
	/**
	 * this method checks the null value and returns empty string in case of null
	 * @param value
	 * @return
	 */
	public String checkNull(String value){
		// Used when filling the cache map, so a missing detail is stored as an empty string rather
		// than null.
		if(value==null){
			return "";
		}
		else{
			return value;
		}
	}
	/**
	 * this method gets appropriate license details and caches them into memory
	 */
	public void getLicenseInfo(){
		try{
			logger.log(Level.FINE,"Inside the method getLicenseInfo() in LicenseExpire.java");
			String customerId = "";
			String licenseId = "";
			Wield w = Wield.getInstance();
			Properties licenseDetails = w.getModuleProperties("LicenseDetails");
			// Without a LicenseDetails module, both IDs stay empty strings.
			if(licenseDetails!=null){
				customerId = (String)licenseDetails.get("CustomerID");
				licenseId = (String)licenseDetails.get("LicenseID");
			}
			String productEdition=ServiceDeskUtil.getInstance().getLicenseType();
			// Any edition other than Standard or Enterprise is reported as Professional, unless
			// the license is MSP, in which case the value from getLicenseType is kept.
			if(!"Standard".equals(productEdition) && !"Enterprise".equals(productEdition) && !ServiceDeskUtil.isMSPLicense())
			{
				productEdition="Professional";
			}
			String licenseType = "";
			String licenseTypeToken = w.getUserType();
			// Maps the user-type token to a resource key: T is trial, F is free and R is
			// registered; a null or other token leaves the type empty.
			if(licenseTypeToken!=null && "T".equals(licenseTypeToken)){
				licenseType = "sdp.common.register.trialversion";
			}
			else if(licenseTypeToken!=null && "F".equals(licenseTypeToken)){
				licenseType = "sdp.common.register.freeversion";
			}
			else if(licenseTypeToken!=null && "R".equals(licenseTypeToken)){
				licenseType = "sdp.common.register.registeredversion";
			}
			String productName = SDDataManager.getInstance().getProductName();
		    String productVersion = SDDataManager.getInstance().getReleaseNumber();
		    productName = productName+" "+productVersion;
			String licensedTo = w.getUserName();
			String companyName = w.getCompanyName();
			ConcurrentHashMap licenseProperties = ServiceDeskUtil.getInstance().getLicenseProperties();
			String localizedStatus = (String)licenseProperties.get("LocalizedSDP");
			// Only the text true, in any case, counts as yes; a missing entry counts as no.
			if("true".equalsIgnoreCase(localizedStatus)){
				localizedStatus = "sdp.common.yes.uppercase";
			}
			else{
				localizedStatus = "sdp.common.no.uppercase";
			}
			
			int technicianCount = 0;
			long assetCount = 0l;
			
			// The counts are fetched through reflection by class name, so this class does not
			// refer to those classes at compile time. UserAdminUtil is built with its no-argument
			// constructor, while AssetUtil and ServiceCatalogUtil are reached through their static
			// getInstance, invoked with a null target.
			Class c =  Class.forName("com.adventnet.servicedesk.setup.util.UserAdminUtil");
			Object obj = c.newInstance();
			Class[] noparams = new Class[0];
			Method m = c.getDeclaredMethod("getTechnicianCount", noparams);
			// The cast unboxes the returned Integer. A null or differently typed result throws
			// into the final handler, and then nothing is cached.
			technicianCount = (Integer)m.invoke(obj,(Object[])noparams);
			
			c = Class.forName("com.adventnet.servicedesk.asset.util.AssetUtil");
			m = c.getDeclaredMethod("getInstance",(Class[])null);
			obj = m.invoke(null,(Object[])null);
			m = c.getDeclaredMethod("getWorkstationCount",(Class[])null);
			assetCount = (Long)m.invoke(obj,(Object[])null);
			
			// A negative workstation count is shown as zero.
			if(assetCount < 0){
				assetCount = 0L;
			}
			String noOfTechnicians = (String)licenseProperties.get("NoOfUsers");
			// A limit of unlimited is swapped for its resource key. Any other value, such as a
			// number, is stored as given, and a missing one is stored as null.
			if("unlimited".equals(noOfTechnicians)){
				noOfTechnicians="sdp.common.register.umlimited";
			}
			String noOfAssets = (String)licenseProperties.get("NoOfDevices");
			if("unlimited".equals(noOfAssets)){
				noOfAssets="sdp.common.register.umlimited";
			}
			
			// For robo technician and project management, a missing value is first set to false,
			// which gives the no label. Change management reaches the same no label for null
			// through equalsIgnoreCase.
			String roboTechnicianStatus= (String)licenseProperties.get("SDP_Robo");
			if(roboTechnicianStatus==null)
				roboTechnicianStatus="false";
			
			if("true".equalsIgnoreCase(roboTechnicianStatus)){
				roboTechnicianStatus = "sdp.common.yes.uppercase";
			}
			else{
				roboTechnicianStatus = "sdp.common.no.uppercase";
			}
			String projectManagementStatus = (String)licenseProperties.get("Project_Management");
			if(projectManagementStatus==null)
				projectManagementStatus="false";
			if("true".equalsIgnoreCase(projectManagementStatus)){
				projectManagementStatus = "sdp.common.yes.uppercase";
			}
			else{
				projectManagementStatus = "sdp.common.no.uppercase";
			}
			String changeManagementStatus = (String)licenseProperties.get("ChangeModule");
			if("true".equalsIgnoreCase(changeManagementStatus)){
				changeManagementStatus = "sdp.common.yes.uppercase";
			}
			else{
				changeManagementStatus = "sdp.common.no.uppercase";
			}
			
			// Service catalog stays no for asset builds; otherwise it follows
			// isServiceCatalogModuleEnabled.
			String serviceCatalogStatus = "sdp.common.no.uppercase";
			
			if(!(ServiceDeskUtil.getInstance().isAssetBuild())){
				c =  Class.forName("com.calvodex.servicedesk.utils.ServiceCatalogUtil");
				m = c.getDeclaredMethod("getInstance", (Class[])null);
				obj = m.invoke(null, (Object[])null);
				m = c.getDeclaredMethod("isServiceCatalogModuleEnabled", (Class[])null);
				boolean isServiceCatalogEnabled = (Boolean)m.invoke(obj,(Object[])null);
				if(isServiceCatalogEnabled){
					serviceCatalogStatus = "sdp.common.yes.uppercase";
				}
			}
			
			Date d = Vendee.getInstance().getEvaluationExpiryDate();
			String expiryDate = "";
			// Expiry is left blank when there is no date or the license never expires; otherwise
			// it uses the same EEE, dd MMM yyyy pattern as CheckLicenseExpire.
			if(d!= null && !("never".equals(w.getEvaluationExpiryDate()))){
				long ldate = d.getTime();
				expiryDate = DateTime.longdateToString(ldate,"EEE, dd MMM yyyy");
			}
			long evaluationDays = w.getEvaluationDays();
			
			// The type and yes/no entries hold resource keys rather than display text, while the
			// usage counts and evaluation days are stored as boxed numbers.
			HashMap licenseInfoMap = new HashMap();
			licenseInfoMap.put("PRODUCTNAME", productName);
			licenseInfoMap.put("LICENSETYPE", licenseType);
			licenseInfoMap.put("LICENSEID", checkNull(licenseId));
			licenseInfoMap.put("CUSTOMERID", checkNull(customerId));
			licenseInfoMap.put("PRODUCTEDITION", productEdition);
			licenseInfoMap.put("LICENSEDTO", checkNull(licensedTo));
			licenseInfoMap.put("COMPANYNAME", checkNull(companyName));
			licenseInfoMap.put("CHANGEMANAGEMENT", changeManagementStatus);
			licenseInfoMap.put("PROJECTMANAGEMENT", projectManagementStatus);
			licenseInfoMap.put("SERVICECATALOG", serviceCatalogStatus);
			licenseInfoMap.put("ROBOTECHNICIAN", roboTechnicianStatus);
			licenseInfoMap.put("MULTILANGUAGE", localizedStatus);
			licenseInfoMap.put("EXPIRESON", expiryDate);
			licenseInfoMap.put("TOTALTECHNICIANSNUMBER", noOfTechnicians);
			licenseInfoMap.put("TOTALASSETSNUMBER", noOfAssets);
			licenseInfoMap.put("USEDTECHNICIANSNUMBER", technicianCount);
			licenseInfoMap.put("USEDASSETSNUMBER", assetCount);
			licenseInfoMap.put("EVALUATIONDAYS", evaluationDays);
			
			// This is reached only when every step above succeeded; any exception skips it, so no
			// new entry is written.
			CacheUtil.addToCache("PRODUCTLICENSE_INFO", licenseInfoMap, null);
			logger.log(Level.FINE,"Finished storing PRODUCTLICENSE_INFO into the cache, at the end of the method getLicenseInfo() in LicenseExpire.java");
		}
		catch(ClassNotFoundException c){
			logger.log(Level.SEVERE,"Exception in finding classes UserAdminUtil or AssetUtil or ServiceCatalogUtil within the method getLicenseInfo(): {0} ",c.getMessage());
		}
		catch(InstantiationException in){
			logger.log(Level.SEVERE,"Exception in instantiating class UserAdminUtil or AssetUtil or ServiceCatalogUtil within the method getLicenseInfo(): {0} ",in.getMessage());
		}
		catch(NoSuchMethodException n){
			logger.log(Level.SEVERE,"Exception in invoking methods getTechnicianCount() or getWorkstationCount() or isServiceCatalogModuleEnabled() within the method getLicenseInfo(): {0} ",n.getMessage());
		}
		catch(IllegalAccessException il){
			logger.log(Level.SEVERE,"Exception in accessing the values returned in dynamic definitions within the method getLicenseInfo(): {0} ",il.getMessage());
		}
		catch (Exception e){
			logger.log(Level.SEVERE,"Exception in getting License Info of the product within the method getLicenseInfo(): {0} ",e.getMessage());
		}
	}

	/**
	 * Switches an expired evaluation to the free edition when server.dir/lib/Free.xml exists.
	 * Returns true only when that file passes validation; a missing file returns false, so the
	 * caller shuts down.
	 */
	private boolean applyStandFreeLicense() throws Exception {
		boolean success = false;
		String serverHome = System.getProperty("server.dir");
		String freeXmlPath = serverHome + File.separatorChar + "lib" + File.separatorChar + "Free.xml";

		File freeXmlFile = new File(freeXmlPath);
		logger.log(Level.INFO,"freeXmlPath is calling {0}",freeXmlPath);
		if(freeXmlFile.exists()){
			String expiredXml = serverHome+File.separator+"lib"+File.separator+"AdventNetLicense.xml";
			String expiredLicense = serverHome+File.separator+"licenses"+File.separator+"expiredlicense";

			File expirdDir = new File(expiredLicense);

			if(!expirdDir.exists()){
				expirdDir.mkdir();
			}

			expiredLicense = expiredLicense+File.separator+"ExpiredLicense.xml";
			FileGenerator filegen = new FileGenerator();
			filegen.copyFile(expiredXml,expiredLicense);
			Validation valid = Validation.getInstance();
			// On success, the free license is copied in, and Wield reloads and revalidates it.
			// MDHLicense then rereads its properties, and the cached expired-license details are
			// dropped so that later reads see the new state. On failure, validateInvoke still
			// reruns against the current license.
			success = valid.doValidation(serverHome,"Evaluation User",freeXmlPath,false);
			if(success){
				logger.log(Level.INFO,"Your license has expired. Moving to free edition");
				valid.copyLicenseFile(serverHome,freeXmlPath);
				Wield.getInstance().reloadXmlFile();
				Wield.getInstance().validateInvoke("SDP");
				MDHLicense.getInstance().initLicenseProps();
				CacheManager.getCacheRepository().removeCachedData("EXPIRED_LICENSEDETAILS");
			}else{
				Wield.getInstance().validateInvoke("SDP");
			}
		}
		return success;
	}
}
