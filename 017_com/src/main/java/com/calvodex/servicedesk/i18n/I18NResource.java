/*
 * Builds and maintains translation files for three storage kinds: server-side .properties
 * resources and two flavours of JavaScript translation bundles. createI18NJsFiles reads each
 * language properties file from the APP_RES directory. It narrows the entries to a key list read
 * once from jslist.properties or webclient.properties and held in a shared cache, then writes them
 * as a JS object literal inside a kind-specific prefix and suffix. writeCustomPropsToFile writes
 * per-portal overrides, and for JS the custom suffix merges them into the standard translation
 * object. Directory and filename helpers build every path from the server root directory.
 */
package com.calvodex.servicedesk.i18n;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.I18NUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Kinds of i18n resource files.
 * Each kind has its own storage dir, language filename and (for js) file prefix / suffix.
 */
public enum I18NResource {
    /**
     * APP_RES is the only constant for which isJs is false, so ensureJs and the JS-only helpers
     * reject it.
     */
    APP_RES, PLAIN_JS, EMBER;

    private static Logger logger = Logger.getLogger(I18NResource.class.getName());
    public static final String ESM_MOD = "common";
    /**
     * Group 1 captures everything between the base name and the extension:
     * "ApplicationResources_fr_FR.properties" yields "_fr_FR", and getEquivalentFilename reuses
     * that part for the JS name.
     */
    private static final Pattern APP_RES_PATTERN = Pattern.compile("^ApplicationResources(.*)\\.properties$");
    /**
     * Matches custom files of every kind: a word part ending in "_common", an optional underscore
     * and digits, then a properties or js extension, e.g. "messages_fr_common_2.js" with group 2
     * "_fr_common_2".
     */
    public static final Pattern CUSTOM_RES_PATTERN = Pattern.compile("^(ApplicationResources|messages|i18n)(\\w+_common_?\\d*)\\.(properties|js)$");
    /**
     * The same shape limited to ApplicationResources properties, used to tell custom source files
     * from standard ones when choosing the JS prefix and suffix.
     */
    public static final Pattern CUSTOM_APP_RES_PATTERN = Pattern.compile("^ApplicationResources(\\w+_common_?\\d*)\\.properties$");

    public boolean isJs() {
        return this != APP_RES;
    }

    private static class UnexpectedEnumConstantException extends Exception {
        UnexpectedEnumConstantException(I18NResource type) {
            super(type.name() + " is unexpected");
        }
    }

    public void ensureJs() throws UnexpectedEnumConstantException {
        if (!isJs()) throw new UnexpectedEnumConstantException(this);
    }

    /**
     * The root directory is concatenated with no separator, so it must already end with one; every
     * result ends with a separator so callers can append a filename directly.
     */
    public String getPropsDir() throws EnumConstantNotPresentException {
        String serverHome = SDDataManager.getInstance().getRootDir();
        switch (this) {
            case PLAIN_JS:
                return serverHome + "webapps" + File.separator + "ROOT" + File.separator + "scripts" + File.separator + "i18n" + File.separator;
            case EMBER:
                return serverHome + "webapps" + File.separator + "ROOT" + File.separator + "ember" + File.separator + "i18n" + File.separator;
            case APP_RES:
                return serverHome + "lib" + File.separator + "resources" + File.separator;
        }
        // Reached only if a constant has no case in the switch above.
        throw new EnumConstantNotPresentException(getClass(), toString());
    }

    /**
     * JS kinds write only keys that are also in that kind's cached key list, while APP_RES stores
     * every property; with empty properties both paths delete the existing file instead.
     */
    public void writeCustomPropsToFile(Properties custProps, Locale clientLanguage, Long portalId) throws Exception {
        switch (this) {
            case PLAIN_JS:
            case EMBER:
                writePropsToJsFile(custProps, getKeysFromCache(), getPropsDir() + getCustomPropsFileName(clientLanguage, portalId), getCustomJsFilePrefix(), getCustomJsFileSuffix());
                return;
            case APP_RES:
                writePropsToFile(custProps, getPropsDir() + getCustomPropsFileName(clientLanguage, portalId));
                return;
        }
        throw new EnumConstantNotPresentException(getClass(), toString());
    }

    /**
     * Only the two JS kinds have a key list; APP_RES fails here.
     */
    private Set<String> getKeysFromCache() throws Exception {
        switch (this) {
            case PLAIN_JS:
                return addOrGetKeysFromCache("KEYS_JSLIST", "jslist.properties");
            case EMBER:
                return addOrGetKeysFromCache("KEYS_WEB", "webclient.properties");
            default:
                throw new UnexpectedEnumConstantException(this);
        }
    }

    /**
     * Loads the key list from the given properties file once and caches it; returns a modifiable copy.
     */
    protected Set<String> addOrGetKeysFromCache(String cacheKey, String filename) throws Exception {
        Set<String> keys = (Set<String>) CacheUtil.getFromCache(cacheKey);
        if (keys == null) {
            // Key list files are always read from the APP_RES directory, whichever constant asks.
            String filepath = APP_RES.getPropsDir() + filename;
            try (FileInputStream listStream = new FileInputStream(filepath)) {
                Properties props = new Properties();
                props.load(listStream);
                keys = props.stringPropertyNames();
            }
            // If opening or loading the file throws, the method exits before this line, so no
            // entry is cached and the next call tries again.
            CacheUtil.addToCache(cacheKey, keys, Collections.emptyList());
        }
        // The copy matters because writePropsToJsFile narrows the set with retainAll; returning
        // the cached set itself would shrink the key list for later calls.
        return new HashSet<>(keys);
    }

    /**
     * For "ApplicationResources_de.properties" this returns "i18n_de.js" for PLAIN_JS and
     * "messages_de.js" for EMBER; names that do not match throw IllegalArgumentException.
     */
    public String getEquivalentFilename(String appResFilename) throws UnexpectedEnumConstantException {
        ensureJs();
        Matcher matcher = APP_RES_PATTERN.matcher(appResFilename);
        if (matcher.find(0)) {
            String variant = matcher.group(1);
            switch (this) {
                case PLAIN_JS:
                    return "i18n" + variant + ".js";
                case EMBER:
                    return "messages" + variant + ".js";
                default:
                    throw new UnexpectedEnumConstantException(this);
            }
        } else throw new IllegalArgumentException("Improper Filename" + appResFilename);
    }

    /**
     * All three names share the same custom locale string from I18NUtil for this client language
     * and portal, so the custom files of each kind line up by name.
     */
    public String getCustomPropsFileName(Locale clientLanguage, Long portalId) {
        switch (this) {
            case PLAIN_JS:
                return "i18n_" + I18NUtil.getInstance().getCustomLocale(clientLanguage, portalId) + ".js";
            case EMBER:
                return "messages_" + I18NUtil.getInstance().getCustomLocale(clientLanguage, portalId) + ".js";
            case APP_RES:
                return "ApplicationResources_" + I18NUtil.getInstance().getCustomLocale(clientLanguage, portalId) + ".properties";
        }
        throw new EnumConstantNotPresentException(getClass(), toString());
    }

    public String getCustomPropsFilePath(Locale clientLanguage, Long portalId) {
        return getPropsDir() + getCustomPropsFileName(clientLanguage, portalId);
    }

    /**
     * Custom sources get the custom prefix. For PLAIN_JS, only the base file declares base_prop
     * and every other language declares i18n_prop, which is why the custom suffix checks i18n_prop
     * first.
     */
    private String getJsFilePrefix(String appResFilename) throws UnexpectedEnumConstantException {
        ensureJs();
        if (CUSTOM_APP_RES_PATTERN.matcher(appResFilename).matches()) return getCustomJsFilePrefix();
        switch (this) {
            case PLAIN_JS:
                return "ApplicationResources.properties".equals(appResFilename) ? "var base_prop = {" : "var i18n_prop = {";
            case EMBER:
                return "window.locale.translations = {";
            default:
                throw new UnexpectedEnumConstantException(this);
        }
    }

    private String getJsFileSuffix(String appResFilename) throws UnexpectedEnumConstantException {
        ensureJs();
        // Standard files just close the object literal.
        return CUSTOM_APP_RES_PATTERN.matcher(appResFilename).matches() ? getCustomJsFileSuffix() : "}";
    }

    private String getCustomJsFilePrefix() throws UnexpectedEnumConstantException {
        switch (this) {
            case PLAIN_JS:
                return "var custom_i18n_prop = {";
            case EMBER:
                return "window.locale.customTranslations = {";
            default:
                throw new UnexpectedEnumConstantException(this);
        }
    }

    private String getCustomJsFileSuffix() throws UnexpectedEnumConstantException {
        switch (this) {
            case PLAIN_JS:
                // Closes the custom object, then copies each custom key onto i18n_prop if it is
                // defined, else onto base_prop, so custom values replace standard ones once this
                // script runs.
                return "}\nvar res = (typeof i18n_prop !== 'undefined') ? i18n_prop : base_prop; \nfor(var key in custom_i18n_prop)\n" +
                        "    res[key] = custom_i18n_prop[key];";
            case EMBER:
                // Closes the custom object and copies each custom key onto
                // window.locale.translations.
                return "}\nfor(var key in window.locale.customTranslations)\n" +
                        "    window.locale.translations[key] = window.locale.customTranslations[key];";
            default:
                throw new UnexpectedEnumConstantException(this);
        }
    }

    private void writePropsToFile(Properties prop, String propsFileAbsPath) throws IOException {
        File file = new File(propsFileAbsPath);
        if (prop.size() == 0) {
            file.delete();
            return;
        }
        try (FileOutputStream fileOut = new FileOutputStream(file)) {
            // Properties.store escapes keys and values in properties format and writes "Custom
            // Props" as a header comment.
            prop.store(fileOut, "Custom Props");
        }
    }

    /**
     * @param prop - Source Properties from which Values needs to be taken
     * @param propKeys - List of Keys to be written from Source Properties
     * @param filePath - Destination File to be written to
     * @param filePrefix - Data written at start of the File
     * @param fileSuffix - Data written at end of the File
     * @throws Exception
     */
    public void writePropsToJsFile(Properties prop, Set<String> propKeys, String filePath, String filePrefix, String fileSuffix) throws Exception {
        ensureJs();
        // retainAll changes the caller's set in place, which is why key lists are passed as
        // copies. When prop is not smaller, keys it lacks are still skipped in the loop because
        // getProperty returns null.
        if (prop.size() < propKeys.size()) propKeys.retainAll(prop.stringPropertyNames());
        File file = new File(filePath);
        // nothing to write: remove any existing file instead
        if (prop.size() == 0 || propKeys.size() == 0) {
            file.delete();
            return;
        }
        if (!file.exists() && !file.createNewFile()) throw new Exception("cannot create file: " + file);
        // FileOutputStream truncates any existing content, so the file holds only this write.
        try (BufferedWriter fileOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            fileOut.write(filePrefix);

            boolean delimit = false;
            for (String key : propKeys) {

                String rawValue = prop.getProperty(key);
                // Backslashes are doubled before the other escapes are added, so a literal
                // backslash in the value stays a literal backslash in the JS string.
                String value = StringUtil.getUtf16(rawValue == null ? null : rawValue.replace("\\", "\\\\"));

                //
                // skip keys that yield no value
                //

                if (value == null) {
                    continue;
                }

                // A comma goes before every written entry except the first, so the literal has no
                // trailing comma even when keys are skipped.
                if (delimit) fileOut.write(",\n");
                else delimit = true;

                // Carriage returns, newlines and quotes are escaped after the backslash step, so
                // their added backslashes are not doubled again; the value stays one double-quoted
                // line.
                value = value.replace("\r", "\\r");
                value = value.replace("\n", "\\n");//all have to be in one line
                value = value.replace("\"", "\\\"");

                fileOut.write(String.format("\"%s\" : \"%s\"", key, value));
            }
            fileOut.write(fileSuffix);
            fileOut.flush();
        }
        // The current time is stored under "i18NKeyUpdate"/"Translation" only after a successful
        // write; the delete path above returns before reaching this.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("i18NKeyUpdate", "Translation", String.valueOf(System.currentTimeMillis()));
    }

    public void createI18NJsFiles() {
        // Does nothing for APP_RES, and nothing when the target directory already holds any file,
        // so existing bundles are not regenerated here.
        if(!isJs()) return;
        try {
            String resourcePath = APP_RES.getPropsDir();
            File jsPropsDir = new File(getPropsDir());
            if(jsPropsDir.exists()) {
                if (jsPropsDir.listFiles().length > 0) return;
            }
            else if(!jsPropsDir.mkdir()) throw new Exception("Unable to create dir: "+ jsPropsDir);
            // The filter accepts the base file, every language file and custom
            // ApplicationResources files alike.
            String[] filesList = new File(resourcePath).list((dir, name) -> APP_RES_PATTERN.matcher(name).matches());//select all language files
            for (String appResFilename : filesList) {
                logger.log(Level.INFO, "File Name :  " + appResFilename); //No I18N
                Properties props;
                // The base file is opened for every entry, although it is loaded only in the EMBER
                // case below.
                try (FileInputStream languageStream = new FileInputStream(resourcePath + appResFilename);
                     FileInputStream localStream = new FileInputStream(resourcePath + "ApplicationResources.properties")) { //base properties
                    String jsFileName = getEquivalentFilename(appResFilename);

                    props = new Properties();
                    // For EMBER standard language files, base properties load first and the
                    // language file then overwrites them, so keys missing from a translation keep
                    // the base text; PLAIN_JS files hold only the language file's own entries.
                    if (this == EMBER && !"ApplicationResources.properties".equals(appResFilename) && !CUSTOM_RES_PATTERN.matcher(appResFilename).matches())
                        props.load(localStream);//ApplicationResources
                    props.load(languageStream);
                    // getKeysFromCache returns a fresh copy for each file, so narrowing one file's
                    // key set does not affect the next.
                    writePropsToJsFile(props, getKeysFromCache(), jsPropsDir + File.separator + jsFileName, getJsFilePrefix(appResFilename), getJsFileSuffix(appResFilename));
                } catch (Exception e) {
                    // A failure for one file is logged and the loop continues with the remaining
                    // files.
                    logger.log(Level.SEVERE, "Unable to create js file for: " + appResFilename, e); //No I18N
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public void deleteCustomI18nFiles() {
        File resDir = new File(getPropsDir());
        if (resDir.exists()) {
            // Selects custom files of either extension that match CUSTOM_RES_PATTERN in this
            // kind's directory; the result of each delete is ignored.
            File[] files = resDir.listFiles((dir, name) -> CUSTOM_RES_PATTERN.matcher(name).matches());
            if (files == null || files.length <= 0) logger.log(Level.INFO, "no matching files found under: {0}", resDir);
            else for (File file : files) file.delete();
        } else logger.log(Level.INFO, resDir+" does not exist!");
    }
}
