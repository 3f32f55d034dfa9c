/*
 * Enforces the evaluation license's end date and collects license details for display.
 * CheckLicenseExpire reads the expiry date from Vendee and the license type from Wield. Once a
 * full day past expiry has gone by, it calls invokeShutDown, which starts the platform's shutdown
 * script. getLicenseInfo reads the same sources plus the license properties, and by reflection the
 * usage counts, then stores one map under PRODUCTLICENSE_INFO through CacheUtil. Both methods run
 * on the single instance from getInstance and log their own exceptions instead of throwing.
 */
package com.adventnet.servicedesk.task;

import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Vendee;
import com.adventnet.tools.prevalent.Wield;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseExpire {

    /**
     * The only instance, built on the first getInstance call; the private constructor forces
     * callers to go through getInstance.
     */
    private static LicenseExpire licenseExpire = null;
    private Logger logger = Logger.getLogger(LicenseExpire.class.getName());

    private Vector notificationIDs;
    private Vector escalateToVector;

    private LicenseExpire() {
        notificationIDs = new Vector();
        escalateToVector = new Vector();
        logger.log(Level.INFO,"LicenseExpire instantiated");
    }

    public static LicenseExpire getInstance() {
        if (licenseExpire == null) {
            licenseExpire = new LicenseExpire();
        }
        return licenseExpire;
    }

    /**
     * Returns without acting for a free license (user type F) or an expiry of "never". Otherwise
     * it compares the current time with the expiry plus one day and shuts the product down once
     * that moment has passed. Any exception, including one raised when the expiry Date is null, is
     * logged at INFO and the method returns without shutting down.
     */
    public void CheckLicenseExpire() {

        try {
            Date d = Vendee.getInstance().getEvaluationExpiryDate();
            Wield w = Wield.getInstance();
            String lType = w.getUserType();
            logger.log(Level.INFO,"License Type is: {0}",lType);
            if(lType != null && lType.equals("F")){
                return;
            }
            String expiryDate = w.getEvaluationExpiryDate();
            if(expiryDate!=null && expiryDate.equals("never")){
                return;
            }
            logger.log(Level.INFO,"License date value: {0}",d);
            long ldate = d.getTime();
            String formatedDate = DateTime.longdateToString(ldate,"EEE, dd MMM yyyy");
            logger.log(Level.INFO,"license date: {0}",formatedDate);
            long edate = 0;
            Date date = new java.util.Date();
            Long thisday = date.getTime();
            long today = thisday.longValue();
            // Adds one day (24*60*60*1000 = 86,400,000 ms) of grace. An expiry stamped at midnight
            // starting some day triggers shutdown only from midnight a day later, because the test
            // is edate <= today.
            edate = ldate + 24*60*60*1000;
            if(edate <= today) {//.. checking for expire or not
                // Returning here means the two log lines below are written only while the license
                // is still valid.
                invokeShutDown();
                return;
            }
            logger.log(Level.INFO,"Today date is: {0}",date);
            logger.log(Level.INFO,"The Expire date is: {0}",formatedDate);

        }catch(Exception e){
            logger.log(Level.INFO,"Exception in license Expire task checking",e);
        }
    }

    /**
     * Picks a shutdown command from the os.name and start.type system properties and starts it
     * with Runtime.exec, without waiting for it to finish. Windows with start.type "command" runs
     * shutdown.bat -S, and Windows otherwise runs sd_service.bat -p. Any other or missing os.name
     * runs sh shutdown.sh -S. The script names are relative, so the JVM's working directory
     * decides which scripts are found.
     */
    public void invokeShutDown(){
        try{
            logger.log(Level.INFO," Inside InvokeShutDown ");
            Properties prop = System.getProperties();
            String tt = prop.getProperty("os.name");
            String startType = prop.getProperty("start.type");
            Runtime runTime = Runtime.getRuntime();
            String str=null;
            // startsWith is used because os.name carries the release after the word, as in
            // "Windows 10".
            if(tt != null && tt.startsWith("Windows")){
                logger.log(Level.INFO,"OS in this system is: {0}",tt);
                logger.log(Level.INFO," startType .... "+startType);
                if(startType!=null&&startType.equals("command")){
		    logger.log(Level.INFO,"SHUTDOWN BAT CALLED ",tt);
                    str = "shutdown.bat  -S";
                }else{
		    logger.log(Level.INFO,"SERVICE SHUTDOWN CALLED ",tt);
                    str = "sd_service.bat -p";
                }
            }else{
                str = "sh shutdown.sh  -S";
                logger.log(Level.INFO,"OS in this system is: {0}",tt);
            }
            // exec(String) splits the command on whitespace, so the doubled spaces give no empty
            // arguments; a failure to launch is logged at INFO.
            runTime.exec(str);
        }catch(Exception procEx){
            logger.log(Level.INFO,"Exception in invoking shutdown call ",procEx);
        }
    }

    /**
     * Turns null into "" so the cached map holds empty strings rather than nulls for optional
     * licensee fields.
     */
    public String checkNull(String value){
        if(value==null){
            return "";
        }
        return value;
    }

    /**
     * Gathers edition, license type, licensee, module flags, limits, usage counts and expiry into
     * one HashMap and caches it under PRODUCTLICENSE_INFO. Many values are message keys such as
     * sdp.common.yes.uppercase rather than display text. If any step throws, the exception is
     * logged at SEVERE by type and nothing is cached.
     */
    public void getLicenseInfo() {
        try{
            logger.log(Level.FINE,"Inside the method getLicenseInfo() in LicenseExpire.java");
            String customerId = "";
            String licenseId ="";
            Wield w = Wield.getInstance();
            Properties licenseDetails = w.getModuleProperties("LicenseDetails");
            // Without a LicenseDetails module both IDs stay "". A missing CustomerID or LicenseID
            // inside it is turned into "" later through checkNull.
            if(licenseDetails!=null){
                customerId = (String)licenseDetails.get("CustomerID");
                licenseId = (String)licenseDetails.get("LicenseID");
            }
            String productEdition=w.getLicenseTypeString();
            // Any edition string other than Standard or Enterprise is reported as Professional,
            // unless the license is an MSP one, in which case the string is kept as read.
            if (!("Standard".equals(productEdition) || "Enterprise".equals(productEdition)|| ServiceDeskUtil.isMSPLicense())){
              productEdition = "Professional";
            }
            String licenseType = "";
            String licenseTypeToken = w.getUserType();
            // Tokens T, F and R map to the trial, free and registered keys; a null or other token
            // leaves the type as "".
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
            productName = productName +" "+productVersion;
            String licensedTo = w.getUserName();
            String companyName = w.getCompanyName();
            Properties licenseProperties = new Properties(); licenseProperties.putAll(ServiceDeskUtil.getInstance().getLicenseProperties());
            String localizedStatus = licenseProperties.getProperty("LocalizedSDP");  
            // Only a value equal to "true", ignoring case, gives the yes key; a missing or other
            // value gives the no key. SDP_Robo, Project_Management and ChangeModule below follow
            // the same rule.
            if("true".equalsIgnoreCase(localizedStatus)){
                localizedStatus = "sdp.common.yes.uppercase";
            }
            else{
                localizedStatus = "sdp.common.no.uppercase";
            }
            int technicianCount = 0;
            long assetCount = 0;
            // The usage counts and the service-catalog flag are reached by reflection.
            // UserAdminUtil is used through a new no-argument instance, while AssetUtil and
            // ServiceCatalogUtil are used through their getInstance. A missing class or method
            // throws before the map is cached.
            Class c = Class.forName("com.adventnet.servicedesk.setup.util.UserAdminUtil");
            Object obj = c.newInstance();
            Class[] noparams = new Class[0];
            Method m = c.getDeclaredMethod("getTechnicianCount",noparams);
            technicianCount = (Integer)m.invoke(obj,(Object[])noparams);
            c = Class.forName("com.adventnet.servicedesk.asset.util.AssetUtil");
            m = c.getDeclaredMethod("getInstance",(Class[]) null);
            obj = m.invoke(null,(Object[]) null);
            m = c.getDeclaredMethod("getWorkstationCount",(Class[]) null);
            assetCount = (Long)m.invoke(obj,(Object[]) null);
            // A negative workstation count is reported as 0.
            if(assetCount<0){
                assetCount=0;
            }
            String noOfTechnicians = (String)licenseProperties.get("NoOfUsers");
            // An "unlimited" limit becomes the unlimited key. Any other value is stored as read,
            // including null when NoOfUsers or NoOfDevices is absent.
            if("unlimited".equals(noOfTechnicians)){
                noOfTechnicians = "sdp.common.register.umlimited";
            }
            String noOfAssets = (String)licenseProperties.get("NoOfDevices");
            if("unlimited".equals(noOfAssets)){
                noOfAssets = "sdp.common.register.umlimited";
            }
            String roboTechnicianStatus = (String)licenseProperties.get("SDP_Robo");
            if(roboTechnicianStatus==null){
                roboTechnicianStatus = "false";
            }
            if("true".equalsIgnoreCase(roboTechnicianStatus)){
                roboTechnicianStatus = "sdp.common.yes.uppercase";
            }
            else{
                roboTechnicianStatus = "sdp.common.no.uppercase";
            }
            String projectManagementStatus = (String)licenseProperties.get("Project_Management");
            if(projectManagementStatus==null){
                projectManagementStatus = "false";
            }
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
            String serviceCatalogStatus = "sdp.common.no.uppercase";
            c = Class.forName("com.calvodex.servicedesk.utils.ServiceCatalogUtil");
            m = c.getDeclaredMethod("getInstance",(Class[]) null);
            obj = m.invoke(null,(Object[]) null);
            m = c.getDeclaredMethod("isServiceCatalogModuleEnabled",(Class[]) null);
            boolean isServiceCatalogEnabled = (Boolean)m.invoke(obj,(Object[]) null);
            if(isServiceCatalogEnabled){
                serviceCatalogStatus = "sdp.common.yes.uppercase";
            }
            Date d = Vendee.getInstance().getEvaluationExpiryDate();
            String expiryDate = "";
            // The expiry is "" when no date is known or the evaluation never expires; otherwise it
            // uses the same day-name pattern as CheckLicenseExpire's log.
            if(d!=null&&!"never".equals(w.getEvaluationExpiryDate())){
                long ldate = d.getTime();
                expiryDate = DateTime.longdateToString(ldate,"EEE, dd MMM yyyy");
            }
            long evaluationDays = w.getEvaluationDays();

            HashMap licenseInfoMap = new HashMap();
            licenseInfoMap.put("PRODUCTNAME",productName);
            licenseInfoMap.put("LICENSETYPE",licenseType);
            licenseInfoMap.put("LICENSEID",checkNull(licenseId));
            licenseInfoMap.put("CUSTOMERID",checkNull(customerId));
            licenseInfoMap.put("PRODUCTEDITION",productEdition);
            licenseInfoMap.put("LICENSEDTO",checkNull(licensedTo));
            licenseInfoMap.put("COMPANYNAME",checkNull(companyName));
            licenseInfoMap.put("CHANGEMANAGEMENT",changeManagementStatus);
            licenseInfoMap.put("PROJECTMANAGEMENT",projectManagementStatus);
            licenseInfoMap.put("SERVICECATALOG",serviceCatalogStatus);
            licenseInfoMap.put("ROBOTECHNICIAN",roboTechnicianStatus);
            licenseInfoMap.put("MULTILANGUAGE",localizedStatus);
            licenseInfoMap.put("EXPIRESON",expiryDate);
            licenseInfoMap.put("TOTALTECHNICIANSNUMBER",noOfTechnicians);
            licenseInfoMap.put("TOTALASSETSNUMBER",noOfAssets);
            // The used counts go in as Integer and Long, and EVALUATIONDAYS as Long, while the
            // limits are Strings, so readers must cast by key.
            licenseInfoMap.put("USEDTECHNICIANSNUMBER",technicianCount);
            licenseInfoMap.put("USEDASSETSNUMBER",assetCount);
            licenseInfoMap.put("EVALUATIONDAYS",evaluationDays);
            CacheUtil.addToCache("PRODUCTLICENSE_INFO",licenseInfoMap,null);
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
        catch(Exception e){
            logger.log(Level.SEVERE,"Exception in getting License Info of the product within the method getLicenseInfo(): {0} ",e.getMessage());
        }
    }
}
