/*
 * Keeps a persistent record of which record id in a source product matches which id in a receiving
 * product, plus two exclusion lists grouped by product and module. All three are stored in a conf
 * folder under the plugin directory, chosen from whichever context is not the default product. The
 * constructor loads the properties mapping file and both serialized maps once. handleResponse then
 * records new id pairs after an add, clears the source id from the exception list and may copy the
 * pair into a separate account mapping file. Each change rewrites the whole file.
 */
package com.calvodex.integrations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UniqueResponseHandler implements ResponseHandler {

    private static Logger logger = Logger.getLogger(UniqueResponseHandler.class.getName());

    /**
     * The contexts must be set before the three init calls, because each builds its file path from
     * them; any load failure propagates out of the constructor.
     */
    public UniqueResponseHandler(final IntegrationContext srcContext, final IntegrationContext receiverContext) throws Exception {
        this.srcContext = srcContext;
        this.receiverContext = receiverContext;
        initUniqueMapping();
        initExcludedList();
        initInitialSyncExcludedList();
    }
    private IntegrationContext srcContext = null;
    private IntegrationContext receiverContext = null;

    // The mapping file lives under the default product's side; when the receiver is not
    // the default product, the mapping is stored reversed and handleRevMapping is set.
    private Properties uniqueprops = null;
    /**
     * Filled only in reverse mode, as an inverted copy of the file keyed by source id, so that
     * lookups by source id work in both modes.
     */
    private Properties uniquerevprops = null;
    private File uniquemappingfile = null;
    /**
     * Set by getUniqueFile when the receiver is not the default product; in that mode the file's
     * keys are receiver ids and its values are source ids.
     */
    boolean handleRevMapping = false;
    /**
     * Resolved once when the class loads and shared by every instance.
     */
    private static String pluginDir = IntegrationHandler.getPluginDir();

    private void initUniqueMapping() throws Exception {
        // getUniqueFile sets handleRevMapping as a side effect, so it has to run before the branch
        // below reads the flag.
        uniquemappingfile = getUniqueFile(srcContext, receiverContext);
        uniqueprops = new Properties();
        uniquerevprops = new Properties();
        FileInputStream fin = null;
        try {
            if (!uniquemappingfile.exists()) {
                // A missing file starts an empty mapping; createNewFile throws IOException if the
                // conf directory itself does not exist.
                uniquemappingfile.createNewFile();
            } else {
                if (!handleRevMapping) {
                    fin = new FileInputStream(uniquemappingfile);
                    uniqueprops.load(fin);
                } else {
                    fin = new FileInputStream(uniquemappingfile);
                    uniqueprops.load(fin);
                    // Inverts the file: a line R1=S1 puts S1 -> R1 in uniquerevprops, so
                    // getUniqueValue("S1") yields "R1". If two keys share a value, only one of
                    // them survives in the inverted map.
                    Enumeration<String> pId = (Enumeration<String>) uniqueprops.propertyNames();
                    while (pId.hasMoreElements()) {
                        String key = pId.nextElement();
                        String value = uniqueprops.getProperty(key);
                        uniquerevprops.put(value, key);
                    }
                }
            }
        } finally {
            // Closing in finally releases the file even when load throws.
            if (fin != null) {
                fin.close();
            }
        }
        logger.log(Level.INFO, "The unique filepath is:" + uniquemappingfile.getAbsolutePath());
        logger.log(Level.INFO, "handling unique mapping for :" + srcContext.getProductName() + " to :" + receiverContext.getProductName() + " with rev as " + handleRevMapping);
    }

    private File getUniqueFile(IntegrationContext srcContext, IntegrationContext receiverContext) {
        File uniquemappingfile = null;
        if (receiverContext.isDefaultProduct()) {
            // With P and M as the source product and module and Q as the receiver, this gives
            // pluginDir/P/M/conf/uniquemapping_P_Q.properties. The else branch swaps the roles, so
            // the file name always starts with the product whose directory holds it.
            String filepath = pluginDir + File.separator + srcContext.getProductName() + File.separator + srcContext.getModuleName() + File.separator + "conf" + File.separator;
            uniquemappingfile = new File(filepath + "uniquemapping_" + srcContext.getProductName() + "_" + receiverContext.getProductName() + ".properties");
        } else {
            String filepath = pluginDir + File.separator + receiverContext.getProductName() + File.separator + receiverContext.getModuleName() + File.separator + "conf" + File.separator;
            handleRevMapping = true;
            uniquemappingfile = new File(filepath + "uniquemapping_" + receiverContext.getProductName() + "_" + srcContext.getProductName() + ".properties");
        }
        return uniquemappingfile;
    }

    /**
     * A duplicate is refused by throwing before anything changes, so the maps and the file stay as
     * they were. In reverse mode the check is on the source id, and both maps are updated
     * together. Otherwise the check looks for the target id in getReverse of uniqueprops. A
     * successful add rewrites the entire file.
     */
    public void storeMapping(String from, String to) throws Exception {
        if (handleRevMapping) {
            if (uniquerevprops.containsKey(from)) {
                logger.log(Level.WARNING, "MSP account is already mapped. Hence not creating new mapping");
                throw new Exception("MSP account is already mapped. Hence not creating new mapping");
            } else {
                uniqueprops.put(to, from);
                uniquerevprops.put(from, to);
            }
        } else {
            if (IntegrationUtil.getInstance().getReverse(uniqueprops).containsKey(to)) {
                logger.log(Level.WARNING, "MSP account is already mapped. Hence not creating new mapping");
                throw new Exception("MSP account is already mapped. Hence not creating new mapping");
            }
            uniqueprops.put(from, to);
        }
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(uniquemappingfile);
            uniqueprops.store(fout, "unique mappings");
        } finally {
            if (fout != null) {
                fout.close();
            }
        }
    }

    /**
     * Returns null for a null id or an unmapped one; the map it consults depends on the mode, so
     * the argument is always a source-side id.
     */
    public String getUniqueValue(String fromId) {
        String mappedId = null;
        if (fromId != null) {
            if (handleRevMapping) {
                mappedId = uniquerevprops.getProperty(fromId.toString());
            } else {
                mappedId = uniqueprops.getProperty(fromId.toString());
            }
        }
        return mappedId;
    }

    /**
     * The primary-key field name comes from each context's "default" params. Only the add
     * operation stores a pair, but any operation with both ids present clears the source id from
     * the exception list. If storeMapping throws on a duplicate, the removal and the account step
     * are skipped; when an id is missing, the account step still runs.
     */
    @Override
    public void handleResponse(Record srcRecord, Record dstRecord, String operation) throws Exception {
        logger.log(Level.INFO, "From record :" + srcRecord.toString());
        logger.log(Level.INFO, "To record :" + dstRecord.toString());
        Object fromId = srcRecord.getValue((String) srcContext.getParams("default").get("primaryKeyID"));
        Object toId = dstRecord.getValue((String) receiverContext.getParams("default").get("primaryKeyID"));
        if (fromId != null && toId != null) {
            if ("add".equals(operation)) {
                logger.log(Level.INFO, "From record :" + operation);
                storeMapping(fromId.toString(), toId.toString());
            }

            removeException(fromId.toString());
        } else {
            logger.log(Level.SEVERE, "unique ids should not be null" + srcContext.getParams("default").get("primaryKeyID") + ":::" + receiverContext.getParams("default").get("primaryKeyID"));
        }
        handleCRMSyncedRecords(srcRecord, fromId, toId);
    }

    /**
     * Acts only when the source product differs from the literal name and the record carries a
     * non-empty zcrm_account_id. crmAccountId=toId is added to a fixed account mapping file only
     * if that account has no entry yet, so an existing entry is never replaced and the file is
     * written only when something is added.
     */
    private void handleCRMSyncedRecords(Record srcRecord, Object fromId, Object toId) throws Exception {
        logger.log(Level.INFO, "From record :handleCRMSyncedRecords");
        Product srcProduct = srcContext.getProduct();
        String productName = srcProduct.getName();
        if (!"ZohoCRM".equals(productName)) {
            String crmAccountId = srcRecord.getValue("zcrm_account_id");
            if (crmAccountId != null && !"".equals(crmAccountId) && toId != null) {
                String filePath = pluginDir + File.separator + "ZohoCRM" + File.separator + "Account" + File.separator + "conf" + File.separator;
                String fileName = filePath + "uniquemapping_ZohoCRM_MSP.properties";
                FileInputStream fin = null;
                FileOutputStream fos = null;
                try {
                    File file = new File(fileName);
                    Properties props = new Properties();
                    // A missing file is treated as empty; the store below creates it.
                    if (file.exists()) {
                        fin = new FileInputStream(fileName);
                        props.load(fin);
                    }
                    if (props.getProperty(crmAccountId) == null) {
                        props.put(crmAccountId, toId);
                        logger.log(Level.INFO, "Adding crm mapping also. CRMAccountId : " + crmAccountId + " and MSPID : " + toId);
                        fos = new FileOutputStream(file);
                        props.store(fos, "Mapping of msp and " + srcContext.getProductName() + "for module Account");
                    }
                } finally {
                    if (fin != null) {
                        fin.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                }
            }
        }
    }

    /**
     * Reads the record's source-side primary key, so the record must come from the source context;
     * returns null when that key is absent or unmapped.
     */
    public String getMappedIdForRecord(Record record) throws Exception {
        String mappedId = null;
        Object fromId = record.getValue((String) srcContext.getParams("default").get("primaryKeyID"));
        if (fromId != null) {
            mappedId = getUniqueValue(fromId.toString());
        }
        return mappedId;
    }

    // excluded list
    private HashMap<String, HashMap> exceptionMap = null;
    /**
     * The outer key is the source context's product_module; the inner map takes a primary key
     * value to its ExcludedData.
     */
    private File exceptionFile = null;

    /**
     * Picks the same conf directory as getUniqueFile but leaves handleRevMapping untouched. A
     * missing file starts an empty map, which is first written on an add or remove.
     */
    private void initExcludedList() throws Exception {
        String filepath = null;
        if (receiverContext.isDefaultProduct()) {
            filepath = pluginDir + File.separator + srcContext.getProductName() + File.separator + srcContext.getModuleName() + File.separator + "conf" + File.separator;
        } else {
            filepath = pluginDir + File.separator + receiverContext.getProductName() + File.separator + receiverContext.getModuleName() + File.separator + "conf" + File.separator;
        }
        exceptionFile = new File(filepath + "ExceptionList.ser");
        if (exceptionFile.exists()) {
            exceptionMap = (HashMap) IntegrationUtil.getInstance().deserialize(exceptionFile);
        } else {
            exceptionMap = new HashMap<>();
        }
    }

    public void addException(Record rec) throws Exception {
        addException(rec, null);
    }

    /**
     * Records without a primary key value are ignored and nothing is written. Adding the same key
     * again replaces the earlier ExcludedData, for example with a new description.
     */
    public void addException(Record rec, String description) throws Exception {
        logger.log(Level.FINE, "description in adding exception is " + description);
        ExcludedData exData = new ExcludedData(rec, srcContext, description);
        if (exData.getPrimaryKeyValue() != null) {
            String product = srcContext.getProductName();
            String module = srcContext.getModuleName();
            String key = product + "_" + module;
            if (exceptionMap.containsKey(key)) {
                HashMap hm = exceptionMap.get(key);
                hm.put(exData.getPrimaryKeyValue(), exData);
            } else {
                HashMap hm = new HashMap();
                hm.put(exData.getPrimaryKeyValue(), exData);
                exceptionMap.put(key, hm);
            }
            IntegrationUtil.getInstance().serialize(exceptionMap, exceptionFile);
        }
    }

    /**
     * Serializes even when the id was not present, so every handled response with both ids
     * rewrites this file.
     */
    private void removeException(String primaryKeyValue) throws IOException {
        String product = srcContext.getProductName();
        String module = srcContext.getModuleName();
        String key = product + "_" + module;
        if (exceptionMap.containsKey(key)) {
            HashMap hm = exceptionMap.get(key);
            if (hm.containsKey(primaryKeyValue)) {
                hm.remove(primaryKeyValue);
            }
        }
        IntegrationUtil.getInstance().serialize(exceptionMap, exceptionFile);
    }

    public boolean isInExceptionList(Record rec) throws Exception {
        String value = rec.getValue((String) srcContext.getParams("default").get("primaryKeyID"));
        String product = srcContext.getProductName();
        String module = srcContext.getModuleName();
        String key = product + "_" + module;
        if (initalSyncExcludedMap.containsKey(key)) {
            HashMap set = initalSyncExcludedMap.get(key);
            if (set.containsKey(value)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    // initial sync exclusion list
    private HashMap<String, HashMap> initalSyncExcludedMap = null;
    /**
     * Same shape as exceptionMap: product_module to a map from primary key value to ExcludedData.
     */
    private File initalSyncExcludedFile = null;

    private void initInitialSyncExcludedList() throws Exception {
        String filepath = null;
        if (receiverContext.isDefaultProduct()) {
            filepath = pluginDir + File.separator + srcContext.getProductName() + File.separator + srcContext.getModuleName() + File.separator + "conf" + File.separator;
        } else {
            filepath = pluginDir + File.separator + receiverContext.getProductName() + File.separator + receiverContext.getModuleName() + File.separator + "conf" + File.separator;
        }
        initalSyncExcludedFile = new File(filepath + "InitialSyncExcludedList.ser");
        if (initalSyncExcludedFile.exists()) {
            initalSyncExcludedMap = (HashMap) IntegrationUtil.getInstance().deserialize(initalSyncExcludedFile);
        } else {
            initalSyncExcludedMap = new HashMap<>();
        }
    }

    /**
     * Update currently does the same as add.
     *
     * @param rec
     * @param description
     * @throws Exception
     */
    public void updateInitialSyncExclusion(Record rec, String description) throws Exception {
        addInitialSyncExclusion(rec, description);
    }

    /**
     * Same steps as addException, on the initial-sync map and file.
     */
    public void addInitialSyncExclusion(Record rec, String description) throws Exception {
        ExcludedData exData = new ExcludedData(rec, srcContext, description);
        if (exData.getPrimaryKeyValue() != null) {
            String product = srcContext.getProductName();
            String module = srcContext.getModuleName();
            String key = product + "_" + module;
            if (initalSyncExcludedMap.containsKey(key)) {
                HashMap hm = initalSyncExcludedMap.get(key);
                hm.put(exData.getPrimaryKeyValue(), exData);
            } else {
                HashMap hm = new HashMap();
                hm.put(exData.getPrimaryKeyValue(), exData);
                initalSyncExcludedMap.put(key, hm);
            }
            IntegrationUtil.getInstance().serialize(initalSyncExcludedMap, initalSyncExcludedFile);
        }
    }

    public void initIntialSyncExclusion() throws IOException {
        // Overwrites only the file with an empty map; initalSyncExcludedMap in this instance keeps
        // its entries, so the reset shows in handlers built later.
        IntegrationUtil.getInstance().serialize(new HashMap(), initalSyncExcludedFile);
    }

    /**
     * On a hit the record is re-added with the description "Initial exclusion", which replaces any
     * earlier description and rewrites the file, before true is returned. A missing product_module
     * entry or an unlisted id gives false.
     */
    public boolean isExcludedInIntialSync(Record rec) throws Exception {
        String value = rec.getValue((String) srcContext.getParams("default").get("primaryKeyID"));
        String product = srcContext.getProductName();
        String module = srcContext.getModuleName();
        String key = product + "_" + module;
        if (initalSyncExcludedMap.containsKey(key)) {
            HashMap set = initalSyncExcludedMap.get(key);
            if (set.containsKey(value)) {
                logger.log(Level.INFO, "Updating in Initial excludsion" + rec);
                updateInitialSyncExclusion(rec, "Initial exclusion");
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
}
