/*
 * Reads license state from Wield and Vendee to drive the license reminder: which add-ons the
 * license enables, the evaluation day count and the reminder threshold, and whether a technician
 * should see the reminder now. getDetails reads the threshold from GlobalConfig rows in category
 * LicenseReminder, caching the whole GlobalConfig table, and falls back to fixed day counts.
 * isShown checks the license kind first and only then compares the current time with a
 * per-technician NEXTSHOWDATE fetched through getData.
 */
package com.adventnet.servicedesk.home.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Vendee;
import com.adventnet.tools.prevalent.Wield;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseReminderUtil {

    private static Logger logger = Logger.getLogger(LicenseReminderUtil.class.getName());
    /**
     * Created lazily by getInstance; the class keeps no other state.
     */
    private static LicenseReminderUtil lru = null;

    public static LicenseReminderUtil getInstance() {
        if (lru == null) {
            lru = new LicenseReminderUtil();
        }
        return lru;
    }

    /**
     * Returns ArrayList.toString of the enabled add-on labels, e.g. "[Fail Over Service, Multi
     * Language]", or "[]" for asset builds without reading properties. The edition decides which
     * flags are checked: the first three for every edition, project, change and catalog only when
     * not Enterprise, and CMDB and problem only for Professional.
     */
    public String getAddOns() throws Exception {
        String edition = Wield.getInstance().getLicenseTypeString();
        ArrayList existingAddOns = new ArrayList();
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            return existingAddOns.toString();
        }
        // getProperty gives null for an absent key and "true".equalsIgnoreCase(null) is false, so
        // a missing flag counts as not enabled.
        Properties licenseProperties = Wield.getInstance().getModuleProperties("ServiceDesk");
        if ("true".equalsIgnoreCase(licenseProperties.getProperty("Fos"))) {
            existingAddOns.add("Fail Over Service");
        }
        if ("true".equalsIgnoreCase(licenseProperties.getProperty("SDP_Robo"))) {
            existingAddOns.add("Robo Technician");
        }
        if ("true".equalsIgnoreCase(licenseProperties.getProperty("LocalizedSDP"))) {
            existingAddOns.add("Multi Language");
        }
        if (!"Enterprise".equalsIgnoreCase(edition)) {
            if ("true".equalsIgnoreCase(licenseProperties.getProperty("Project_Management"))) {
                existingAddOns.add("Project Management");
            }
            if ("true".equalsIgnoreCase(licenseProperties.getProperty("ChangeModule"))) {
                existingAddOns.add("Change Module");
            }
            if ("true".equalsIgnoreCase(licenseProperties.getProperty("ServiceCatalog"))) {
                existingAddOns.add("Service Catalog");
            }
            if ("Professional".equalsIgnoreCase(edition)) {
                if ("true".equalsIgnoreCase(licenseProperties.getProperty("CMDBModule"))) {
                    existingAddOns.add("CMDB Module");
                }
                if ("true".equalsIgnoreCase(licenseProperties.getProperty("ProblemModule"))) {
                    existingAddOns.add("Problem Module");
                }
            }
        }
        return existingAddOns.toString();
    }

    /**
     * The returned map always has "days" and "LicenseDate". "LicenseType" is set only for user
     * type "R" (stored as "R") or a null type (stored as "T"); any other type leaves it absent.
     */
    public Hashtable getDetails() {
        Date d = Vendee.getInstance().getEvaluationExpiryDate();
        logger.log(Level.FINE, "License date value: {0}", d);
        Wield wield = Wield.getInstance();
        String lType = wield.getUserType();
        System.out.println("lType ------------ " + lType);
        Date date = new Date();
        Long thisday = date.getTime();
        thisday.longValue();
        logger.log(Level.FINE, "today: {0}", date);
        long days = Wield.getInstance().getEvaluationDays();
        // The long day count is narrowed to int for the map.
        int disDays = new Long(days).intValue();
        Hashtable ht = new Hashtable();
        ht.put("days", disDays);
        // LT picks the GlobalConfig PARAMETER row that holds the threshold: "Subscribe" for user
        // type "R", otherwise "Trial".
        String LT = "Trial";
        if (lType != null && lType.equals("R")) {
            LT = "Subscribe";
            ht.put("LicenseType", lType);
        } else if (lType == null) {
            ht.put("LicenseType", "T");
        }
        try {
            Criteria crit_1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LicenseReminder", QueryConstants.EQUAL);
            Criteria crit_2 = crit_1.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), LT, QueryConstants.EQUAL));
            boolean isNotInDB = false;
            ArrayList dependentTables = new ArrayList();
            dependentTables.add("GlobalConfig");
            // The whole GlobalConfig table is cached under "GlobalConfig_Data" with GlobalConfig
            // as its dependent table. On a miss it is loaded without criteria and cached only when
            // non-empty, so an empty table is read again on each call.
            DataObject DateDO = (DataObject) CacheManager.getCacheRepository().getFromCache("GlobalConfig_Data");
            if (DateDO == null || DateDO.isEmpty()) {
                DateDO = DataAccessUtil.getInstance().get("GlobalConfig", (Criteria) null);
                if (DateDO != null && !DateDO.isEmpty()) {
                    CacheManager.getCacheRepository().addToCache("GlobalConfig_Data", DateDO, dependentTables);
                }
            }
            if (DateDO.isEmpty()) {
                isNotInDB = true;
            } else {
                Row r = DateDO.getRow("GlobalConfig", crit_2);
                String showInDB = (String) r.get("PARAMVALUE");
                if (showInDB != null) {
                    // PARAMVALUE is parsed as an Integer; a non-numeric value throws
                    // NumberFormatException, which the catch turns into a threshold of 30.
                    Integer ShowLDate = new Integer(showInDB);
                    ht.put("LicenseDate", ShowLDate);
                } else {
                    isNotInDB = true;
                }
            }
            // Defaults apply when the table is empty or the value is null: 25 for Trial, 45 for
            // Subscribe. LT is never null here, so only the Trial test matters.
            if (isNotInDB) {
                if (LT != null && LT.equals("Trial")) {
                    ht.put("LicenseDate", 25);
                } else {
                    ht.put("LicenseDate", 45);
                }
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "Exception while fetch data from db : {0}", e);
            ht.put("LicenseDate", 30);
        }
        logger.log(Level.FINE, "hashtable values: {0}", ht);
        return ht;
    }

    /**
     * Checks run in order and the first match decides: AMS module present gives true; user type
     * "F" gives the Is_StandardFree flag; expiry "never" gives true; a null Vendee expiry date
     * gives false; otherwise the stored next-show time decides. Any exception is printed and the
     * result is true.
     */
    public boolean isShown(Long userID) {
        try {
            Wield w = Wield.getInstance();
            String licenseType = w.getUserType();
            Date d = Vendee.getInstance().getEvaluationExpiryDate();
            String expiryDate = w.getEvaluationExpiryDate();
            if (w.isModulePresent("AMS")) {
                return true;
            }
            if (licenseType != null && licenseType.equals("F")) {
                ConcurrentHashMap licenseProp = ServiceDeskUtil.getInstance().getLicenseProperties();
                logger.log(Level.FINE, "Free License  : {0}", licenseType);
                logger.log(Level.FINE, "Is_StandardFree License : {0}", licenseProp.get("Is_StandardFree"));
                return "true".equalsIgnoreCase((String) licenseProp.get("Is_StandardFree"));
            }
            if (expiryDate != null && expiryDate.equals("never")) {
                logger.log(Level.FINE, "Permanent License  : {0}", licenseType);
                return true;
            }
            logger.log(Level.FINE, "License date value: {0}", d);
            if (d != null) {
                logger.log(Level.FINE, "License date value: {0}", d);
            } else {
                return false;
            }
            Date date = new Date();
            Long thisday = date.getTime();
            thisday.longValue();
            logger.log(Level.FINE, "today: {0}", date);
            DataObject first = DataAccessUtil.getInstance().constructDataObject();
            // Only asset builds read the technician's LicenseReminder rows; other builds keep the
            // newly constructed DataObject.
            if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                first = getData(userID);
            }
            String view = null;
            // An empty result means there is no stored next-show time, so the reminder is shown.
            if (first.isEmpty()) {
                return true;
            }
            if (first.containsTable("LicenseReminder") || view != null) {

                // NEXTSHOWDATE is compared with the current epoch milliseconds. If 1000 is stored,
                // a current time of 900 gives false (not yet due), and 1000 or later gives true. A
                // null value would fail on unboxing and end in true through the catch.
                Long dt = (Long) first.getFirstValue("LicenseReminder", "NEXTSHOWDATE");
                if (thisday < dt) {
                    return false;
                }

                return true;
            }

        } catch (Exception e) {
            System.out.println("Exception" + e);
        }
        return true;
    }

    /**
     * Fetches the LicenseReminder rows whose TECHNICIANID equals userID; exceptions go to the
     * caller, which in isShown turns them into true.
     */
    public DataObject getData(Long userID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("LicenseReminder", "TECHNICIANID"), userID, QueryConstants.EQUAL);
        DataObject before_DO = DataAccessUtil.getInstance().get("LicenseReminder", criteria);
        return before_DO;
    }
}
