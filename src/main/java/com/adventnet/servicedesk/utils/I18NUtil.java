/*
 * Reads and rewrites the application's translation property files and answers locale questions for
 * the UI. Translations live in ApplicationResources*.properties files whose name suffix encodes
 * language and portal, as built by getProperties. The modify, reset and replace operations each
 * follow the same steps. They load the custom file for a portal, change it, and push it to every
 * I18NResource through writeCustomPropsToFiles. They then clear the ResourceBundle cache so later
 * lookups reread the files, and record the change in the common system log. The supported-language
 * list comes from the LanguageDetails table and is kept in a shared cache entry.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.i18n.I18NResource;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class I18NUtil {
    private static Logger logger = Logger.getLogger(I18NUtil.class.getName());

    /**
     * Created lazily by getInstance; the class has no other instance state, so callers share this
     * one object.
     */
    private static I18NUtil util = null;

    public static I18NUtil getInstance() {
        if (util == null) {
            util = new I18NUtil();
        }
        return util;
    }

    private I18NUtil() {

    }

    /**
     * Yields the helpdesk id bound to the current thread, or 0 when none is bound, which is the
     * value getProperties treats as the non-portal file.
     */
    public static Long getNullSafePortalId() {
        return MDHThreadLocal.getHelpdesk() == null ? 0L : MDHThreadLocal.getHelpdesk();
    }

    /**
     * This method create CustomScripts.js only if the file does not exists
     */
    public void addCustomScriptsFile() {
        String sep = File.separator;
        String customScriptPath = SDDataManager.getInstance().getRootDir() + sep + "custom" + sep + "scripts" + sep
                + "CustomScripts.js";
        try {
            File customScriptFile = new File(customScriptPath);
            // An existing file is left untouched, so its contents survive repeated calls; failures
            // are only printed, never thrown.
            if (!customScriptFile.exists()) {
                FileWriter writer = new FileWriter(customScriptPath);
                logger.log(Level.INFO, "File created : " + customScriptPath);
                writer.write("/* File Used for Custom JavaScripts*/");
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to modify any i18n Value both in app and custom properties
     *
     * @param key          key to be modified
     * @param value        its new translation
     * @param language     LANGUAGE to be modifed for
     * @param portalId     ID of the portal to whose custom props the value has to e modified into. 0 (default) for adminCustomProps and >0 for portal
     * @return the cleaned new translation that was stored
     */
    public String modifyI18nProp(String key, String value, String language, Long portalId) throws Exception {
        // The cleaned text is what gets stored, and it is also what the caller gets back.
        value = StringUtil.getInstance().getCleanHTML(value);
        Properties customProps = getCustomProps(language, portalId);
        String oldValue = customProps.getProperty(key);
        customProps.setProperty(key, value);
        writeCustomPropsToFiles(customProps, language, portalId);
        // Without clearing the JDK bundle cache, bundles already loaded would keep serving the old
        // text.
        ResourceBundle.clearCache();
        populateSystemLog(String.format("Translations Updated for %s from %s to %s.", key, oldValue, value));
        return value;
    }

    /**
     * Removes a key from the portal's custom file so the shipped translation shows again. The
     * returned value comes from the language file, merged with the common file when portalId is
     * above 0, and is null if neither defines the key.
     */
    public String resetI18nProp(String key, String language, Long portalId) throws Exception {
        Properties customProps = getProperties(language, portalId);
        String oldValue = customProps.getProperty(key);
        customProps.remove(key);
        writeCustomPropsToFiles(customProps, language, portalId);
        ResourceBundle.clearCache();
        String resetValue = getLanguageProps(language, portalId > 0).getProperty(key);
        populateSystemLog(String.format("Translations reset for %s from %s to %s.", key, oldValue, resetValue));
        return resetValue;
    }

    /**
     * Applies a regular-expression replacement to each listed key, starting from its custom value
     * when one exists and otherwise from the shipped one, and stores every result as a custom
     * value. Because String.replaceAll is used, searchFor is a regex and a dollar sign in
     * replaceWith refers to a group. For example, searchFor Request with replaceWith Ticket turns
     * New Request into New Ticket.
     */
    public String replaceI18nProps(String searchFor, String replaceWith, String[] modKeys, String language, Long portalId) throws Exception {
        replaceWith = StringUtil.getInstance().getCleanHTML(replaceWith);
        Properties customProps = getCustomProps(language, portalId);
        Properties languageProps = getLanguageProps(language, portalId > 0);
        for (String key : modKeys) {
            String customValue = customProps.getProperty(key);
            customValue = customValue == null ? languageProps.getProperty(key) : customValue;
            String replacedString = customValue.replaceAll(searchFor, replaceWith);
            customProps.setProperty(key, replacedString);
        }
        writeCustomPropsToFiles(customProps, language, portalId);
        ResourceBundle.clearCache();
        populateSystemLog(String.format("Translations replaced for the keys %s from %s to %s.", Arrays.toString(modKeys), searchFor, replaceWith));
        return replaceWith;
    }

    public Properties getEnglishProps() {
        return getProperties("", 0L);
    }

    /**
     * Loads the shipped file for the language, then, when mergeEsmProps is set, overlays the
     * portalId -1 file (suffix _common), so its keys win over the base ones.
     */
    public Properties getLanguageProps(String language, boolean mergeEsmProps) {
        Properties languageProps = getProperties(language, 0L);
        if (mergeEsmProps) {
            languageProps.putAll(getProperties(language, -1L));
        }
        return languageProps;
    }

    public Properties getCustomProps(String language, Long portalId) {
        return getProperties(language, portalId);
    }

    /**
     * Counts the keys in the custom file, which equals the number of translations changed for that
     * language and portal.
     */
    public int getMyModifCount(String language, Long portalId) {
        return getCustomProps(language, portalId).size();
    }

    private void populateSystemLog(String message) {
        ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Translations", message, "", 2, 2);
    }

    public void writeCustomPropsToFiles(Properties properties, String language, Long portalId) throws Exception {
        boolean isSuccess = true;
        // Expects language as language_country; for example fr_FR becomes Locale fr, FR.
        Locale locale = new Locale(language.split("_")[0], language.split("_")[1]);
        Exception writeFailedException = new Exception("Exception while writing props to File");
        // Every resource type is attempted even after one fails. Failures are attached as
        // suppressed exceptions and a single exception is thrown at the end, so some files may
        // already be written when it is raised.
        for (I18NResource type : I18NResource.values()) {
            try {
                type.writeCustomPropsToFile(properties, locale, portalId);
            } catch (Exception e) {
                isSuccess = false;
                writeFailedException.addSuppressed(e);
            }
        }
        if (!isSuccess) {
            throw writeFailedException;
        }
    }

    /**
     * Method which fetches the data object for languages supported in APP and returns a Map of Language (Key for the view like ar or en) and Languages
     * i18n key (Value  for the view like العربية)
     * All the available languages in APP
     *
     * @return All available languages in App
     */
    public LinkedHashMap<String, String> getSupportedLanguages() {
        // Shares the LANGUAGE_DETAILS_DO cache entry with getLanguageDetailsDO, registered against
        // the LanguageDetails table.
        DataObject localeDO = (DataObject) CacheUtil.getFromCache("LANGUAGE_DETAILS_DO");
        if (localeDO == null) {
            try {
                SelectQuery selectQuery = ResourcesUtil.getInstance().getLanguageDetailsQuery();
                selectQuery.addSortColumn(new SortColumn("LanguageDetails", "LANGUAGE", true));
                localeDO = DataAccessUtil.getInstance().get(selectQuery);
                CacheUtil.addToCache("LANGUAGE_DETAILS_DO", localeDO, Collections.singletonList("LanguageDetails"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        try {
            //Move the english value to the first item in the Map so that LinkedHashMap would be order to default language as the first member
            Criteria criteria = new Criteria(Column.getColumn("LanguageDetails", "LANGUAGE"), "English", QueryConstants.EQUAL);
            Row englishRow = localeDO.getRow("LanguageDetails", criteria);
            map.put((String) englishRow.get("LOCALE"), (String) englishRow.get("I18NKEY"));


            // The remaining languages follow in the order the rows were loaded, which the query
            // sorts by LANGUAGE ascending.
            criteria = new Criteria(Column.getColumn("LanguageDetails", "LANGUAGE"), "English", QueryConstants.NOT_EQUAL);
            Iterator ite = localeDO.getRows("LanguageDetails", criteria);
            while (ite.hasNext()) {
                Row r = (Row) ite.next();
                map.put((String) r.get("LOCALE"), (String) r.get("I18NKEY"));
            }
        } catch (Exception e) {
            // Any failure, including a missing English row, is only printed, so the caller may get
            // a partial or empty map.
            e.printStackTrace();
        }
        return map;
    }

    /**
     * The LanguageDetails rows (language, locale), cached as getSupportedLanguages caches them.
     */
    public DataObject getLanguageDetailsDO() throws Exception {
        DataObject localeDO = (DataObject) CacheUtil.getFromCache("LANGUAGE_DETAILS_DO");
        if (localeDO == null) {
            SelectQuery selectQuery = ResourcesUtil.getInstance().getLanguageDetailsQuery();
            selectQuery.addSortColumn(new SortColumn("LanguageDetails", "LANGUAGE", true));
            localeDO = DataAccessUtil.getInstance().get(selectQuery);
            CacheUtil.addToCache("LANGUAGE_DETAILS_DO", localeDO, Collections.singletonList("LanguageDetails"));
        }
        return localeDO;
    }

    /**
     * Builds the file suffix from language and portal. With fr_FR, portal 0 gives _fr_FR, portal 5
     * gives _fr_FR_common_5 and portal -1 gives _fr_FR_common; an empty language gives no suffix
     * whatever the portal.
     */
    public Properties getProperties(String lang, Long portalId) {
        Properties properties = new Properties();
        String modifier = lang.isEmpty() ? "" : "_" + lang + (portalId == 0 ? "" : "_common" + (portalId > 0 ? "_" + portalId : ""));
        // en_US at portal 0 maps to the base ApplicationResources.properties, the same file
        // getEnglishProps reads; en_US with any other portal keeps its _common suffix.
        modifier = "_en_US".equals(modifier) ? "" : modifier;
        String propsFileName = "ApplicationResources" + modifier + ".properties";
        File propsFile = new File(I18NResource.APP_RES.getPropsDir() + propsFileName);
        // A missing or unreadable file yields an empty Properties rather than null, so a portal
        // with no changes counts as zero modifications.
        if (propsFile.exists()) {
            try (FileInputStream stream = new FileInputStream(propsFile)) {
                properties.load(stream);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return properties;
    }

    /**
     * Method to create a Locale Object that can be used to populate i18n from resources
     */
    public Locale getCustomLocale(Locale locale, Long portalId) {
        String variant;
        // Without MDH the variant always names the default helpdesk, whatever portalId is. With
        // MDH, fr_FR and portal 7 give Locale fr, FR, common_7, while portal 0 gives the variant
        // common.
        if (!MDHSettings.getInstance().isMDHSetup()) {
            variant = "common_" + MDHSettings.getInstance().getDefaultHelpdeskId();
        } else {
            variant = "common" + (portalId > 0 ? "_" + portalId : "");
        }
        return new Locale(locale.getLanguage(), locale.getCountry(), variant);
    }

    public boolean isRTLEnabled() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("RTL_ENABLED", "PortalSettings", "true"));
    }

    public static String getI18NFieldName(String entityName, String fieldName) {
        Field field = Entity.getByName(entityName).getFieldByName(fieldName);
        // Falls back to the given field name when the entity has no such field or the field has no
        // display name.
        if (field != null && field.getDisplay_name() != null) {
            fieldName = SDPAPIUtil.getI18NString(field.getDisplay_name());
        }
        return fieldName;
    }
}
