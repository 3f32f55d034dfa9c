/*
 * Generates and maintains translation files in two forms: Java properties files under the server's
 * lib/resources directory, and JavaScript files under webapps/ROOT/scripts/i18n that assign the
 * translations to a global object literal. Each JS file is built from a properties file in the
 * resources directory. It keeps only the keys named in jslist.properties there, which are read
 * once and cached. Custom translations for a locale and portal are written by
 * writeCustomPropsToFile; their JS form merges its entries over whichever base object the page
 * already defined. Methods meant only for the JS form reject APP_RES with a checked exception.
 */
package com.calvodex.servicedesk.i18n;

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

import org.json.JSONObject;

public enum I18NResource {
    /**
     * isJs treats any constant other than APP_RES as a JS form, so a new constant also needs a
     * case in each switch below, whose default throws.
     */
    APP_RES, PLAIN_JS; // Add more enum constants as necessary

    private static Logger logger = Logger.getLogger(I18NResource.class.getName());
    public static final String ESM_MOD = "common";
    /**
     * Group 1 is the text between the base name and the extension:
     * ApplicationResources_fr.properties gives _fr, and ApplicationResources.properties gives an
     * empty group, which getEquivalentFilename turns into i18n.js.
     */
    private static final Pattern APP_RES_PATTERN = Pattern.compile("^ApplicationResources(.*)\\.properties$");
    /**
     * Matches custom files of either extension: a segment ending in _common, optionally followed
     * by an underscore and digits, e.g. i18n_fr_common_2.js or
     * ApplicationResources_fr_common.properties.
     */
    public static final Pattern CUSTOM_RES_PATTERN = Pattern.compile("^(ApplicationResources|messages|i18n)(\\w+_" + ESM_MOD + "_?\\d*)\\."+ "(properties|js)$");
    public static final Pattern CUSTOM_APP_RES_PATTERN = Pattern.compile("^ApplicationResources(\\w+_" + ESM_MOD + "_?\\d*)\\.properties$");

    public boolean isJs() {
        return this != APP_RES;
    }

    private static class UnexpectedEnumConstantException extends Exception {
        UnexpectedEnumConstantException(I18NResource type) {
            super(type.name() + " is unexpected");
        }
    }

    /**
     * The exception type is private, so callers outside this enum can only catch it as Exception.
     */
    public void ensureJs() throws UnexpectedEnumConstantException {
        if (!isJs()) {
            throw new UnexpectedEnumConstantException(this);
        }
    }

    /**
     * getRootDir is joined with no separator in between, so it must already end with one; both
     * results end with a separator so a bare file name can be appended.
     */
    public String getPropsDir() throws EnumConstantNotPresentException {
        String serverHome = SDDataManager.getInstance().getRootDir();
        switch (this) {
            case PLAIN_JS:
                return serverHome + "webapps" + File.separator + "ROOT" + File.separator +
                        "scripts" + File.separator + "i18n" + File.separator;
            case APP_RES:
                return serverHome + "lib" + File.separator + "resources" + File.separator;
            default:
                throw new EnumConstantNotPresentException(getClass(), toString());
        }
    }

    /**
     * APP_RES stores every entry, while PLAIN_JS keeps only the jslist.properties keys and wraps
     * them in the merging prefix and suffix. In both forms an empty Properties deletes the target
     * file instead of writing it.
     */
    public void writeCustomPropsToFile(Properties properties, Locale locale, Long portalId) throws Exception {
        switch (this) {
            case PLAIN_JS:
                writePropsToJsFile(properties, getKeysFromCache(),
                        getPropsDir() + getCustomPropsFileName(locale, portalId),
                        getCustomJsFilePrefix(), getCustomJsFileSuffix());
                break;
            case APP_RES:
                writePropsToFile(properties, getPropsDir() + getCustomPropsFileName(locale, portalId));
                break;
            default:
                throw new EnumConstantNotPresentException(getClass(), toString());
        }
    }

    private Set<String> getKeysFromCache() throws Exception {
        switch (this) {
            case PLAIN_JS:
                return addOrGetKeysFromCache("KEYS_JSLIST", "jslist.properties");
            default:
                throw new UnexpectedEnumConstantException(this);
        }
    }
    /**
     * Reads only the key names, always from the APP_RES directory whatever constant calls it, and
     * caches them under cacheKey. A missing file makes FileInputStream throw, and nothing is
     * cached.
     */
    protected Set<String> addOrGetKeysFromCache(String cacheKey, String filename)
            throws Exception {
        Set<String> keys = (Set<String>) CacheUtil.getFromCache(cacheKey);
        if (keys == null) {
            String filepath = APP_RES.getPropsDir() + filename;
            FileInputStream listStream = new FileInputStream(filepath);
            Properties props = new Properties();
            try {
                props.load(listStream);
            } finally {
                listStream.close();
            }
            keys = props.stringPropertyNames();
            CacheUtil.addToCache(cacheKey, keys, Collections.<String>emptyList());
        }
        // Return a copy, since callers may modify the returned set
        return new HashSet<>(keys);
    }

    /**
     * Keeps the variant text, e.g. ApplicationResources_de.properties becomes i18n_de.js; a name
     * not matching APP_RES_PATTERN throws IllegalArgumentException.
     */
    public String getEquivalentFilename(String appResFilename) throws UnexpectedEnumConstantException {
        ensureJs();
        Matcher matcher = APP_RES_PATTERN.matcher(appResFilename);
        if (matcher.find(0)) {
            String variant = matcher.group(1);
            switch (this) {
                case PLAIN_JS:
                    return "i18n" + variant + ".js";
                default:
                    throw new UnexpectedEnumConstantException(this);
            }
        }
        throw new IllegalArgumentException("Improper Filename"+appResFilename);
    }

    /**
     * Both forms embed the same getCustomLocale value, so the JS name is exactly what
     * getEquivalentFilename derives from the properties name, e.g.
     * ApplicationResources_X.properties and i18n_X.js.
     */
    public  String getCustomPropsFileName(Locale locale, Long portalId) {
        switch (this) {
            case PLAIN_JS:
                return "i18n_" + I18NUtil.getInstance().getCustomLocale(locale, portalId)+ ".js";
            case APP_RES:
                return "ApplicationResources_" + I18NUtil.getInstance().getCustomLocale(locale, portalId) + ".properties";
            default:
                throw new EnumConstantNotPresentException(getClass(), toString());
        }
    }

    public String getCustomPropsFilePath(Locale locale, Long portalId) {
        return getPropsDir() + getCustomPropsFileName(locale, portalId);
    }

    /**
     * Custom files get the merging prefix; the base file defines base_prop and every other locale
     * file defines i18n_prop, which the custom suffix prefers when present.
     */
    private String getJsFilePrefix(String appResFilename) throws UnexpectedEnumConstantException {
        ensureJs();
        if (CUSTOM_APP_RES_PATTERN.matcher(appResFilename).matches()) {
            return getCustomJsFilePrefix();
        }
        switch (this) {
            case PLAIN_JS:
                return "ApplicationResources.properties".equals(appResFilename) ?
                        "var base_prop = {" : "var i18n_prop = {";
            default:
                throw new UnexpectedEnumConstantException(this);
        }
    }

    private String getJsFileSuffix(String appResFilename) throws UnexpectedEnumConstantException {
        ensureJs();
        return CUSTOM_APP_RES_PATTERN.matcher(appResFilename).matches() ?
                getCustomJsFileSuffix() : "}";
    }

    private String getCustomJsFilePrefix() throws UnexpectedEnumConstantException {
        switch (this) {
            case PLAIN_JS:
                return "var custom_i18n_prop = {";
            default:
                throw new UnexpectedEnumConstantException(this);
        }
    }
    /**
     * Closes custom_i18n_prop, then copies each entry onto i18n_prop if defined, else onto
     * base_prop. The page must load this after a file defining one of those, or the script fails.
     */
    private String getCustomJsFileSuffix() throws UnexpectedEnumConstantException {
        switch (this) {
            case PLAIN_JS:
                return "}\nvar res = (typeof i18n_prop !== 'undefined') ? i18n_prop : base_prop; \n" +
                        "for(var key in custom_i18n_prop)\n" +
                        "    res[key] = custom_i18n_prop[key];";
            default:
                throw new UnexpectedEnumConstantException(this);
        }
    }

    private void writePropsToFile(Properties props, String filePath) throws IOException {
        File file = new File(filePath);
        if (props.size() == 0) {
            file.delete();
            return;
        }
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            props.store(fileOutputStream, "Custom Props");
        }
    }

    public void writePropsToJsFile(Properties props, Set<String> neededKeys, String filePath,
                                   String prefix, String suffix) throws Exception {
        ensureJs();
        // With fewer entries than listed keys, this narrows neededKeys to the keys present, e.g. 3
        // entries and 5 listed keys leave at most 3, so the emptiness check below sees real
        // content.
        if (props.size()<neededKeys.size()) {
            neededKeys.retainAll(props.stringPropertyNames());
        }
        File file = new File(filePath);
        // Nothing to emit: any old file is removed, and the config timestamp below is not updated.
        if (props.size() == 0 || neededKeys.size()==0) {
            file.delete();
            return;
        }
        if (!file.exists() && !file.createNewFile()) {
            throw new Exception("cannot create file: " + file);
        }
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            writer.write(prefix);
            // delimit puts the comma before every entry but the first, so no trailing comma
            // follows the last one.
            boolean delimit = false;
            for(String key: neededKeys) {
                String value = props.getProperty(key);
                // Reached only when no narrowing happened and a listed key is absent from props.
                if(value == null){
                    continue;
                }
                if (delimit) {
                    writer.write(",\n");
                } else {
                    delimit = true;
                }
                // JSONObject.quote produces a double-quoted literal with quotes, backslashes and
                // control characters escaped.
                value = JSONObject.quote(value);
                writer.write(String.format("\"%s\" : %s", key, value));
            }
            writer.write(suffix);
            writer.flush();
        }
        // Stores the write time in milliseconds under i18NKeyUpdate and Translation; reached only
        // after a file was written.
        GlobalConfigUtil.getInstance()
                .addOrUpdateGlobalConfig("i18NKeyUpdate","Translation",String.valueOf(System.currentTimeMillis()));
    }


    /**
     * Builds the JS files only when the JS directory is missing or empty, so existing files are
     * never regenerated here. Each matching properties file, base, locale or custom, yields one JS
     * file; a failure on one is logged and the rest continue.
     */
    public void createI18NJsFiles() {
        if (!isJs()) return;
        try {
            String resourcePath = APP_RES.getPropsDir();
            File jsPropsDir = new File(getPropsDir());
            if(jsPropsDir.exists()){
                if (jsPropsDir.listFiles().length>0){
                    return;
                }
            } else if (!jsPropsDir.mkdir()) {
                throw new Exception("Unable to create dir: " + jsPropsDir);
            }
            String[] filesList = new File(resourcePath)
                    .list((dir, name) -> APP_RES_PATTERN.matcher(name).matches());
            for (String appResFilename : filesList) {
                logger.log(Level.INFO, "File Name :  {0}", appResFilename);
                try (FileInputStream languageStream = new FileInputStream(resourcePath + appResFilename);
                     FileInputStream localStream = new FileInputStream(resourcePath + "ApplicationResources.properties")) {
                    String jsFileName = getEquivalentFilename(appResFilename);
                    Properties props = new Properties();
                    props.load(languageStream);
                    // getKeysFromCache returns a fresh copy each time, so the narrowing for one
                    // file does not carry over to the next.
                    writePropsToJsFile(props, getKeysFromCache(), jsPropsDir + File.separator + jsFileName,
                            getJsFilePrefix(appResFilename), getJsFileSuffix(appResFilename));
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Unable to create js file for: " + appResFilename, e); //No I18N
                }
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while creating an I18n js files", exp);
        }
    }

    /**
     * Removes only this constant's form, since each constant has its own directory;
     * CUSTOM_RES_PATTERN accepts both extensions, so one method serves both.
     */
    public void deleteCustomI18nFiles() {
        File resDir = new File(getPropsDir());
        if (resDir.exists()) {
            File[] files = resDir.listFiles((dir, name) -> CUSTOM_RES_PATTERN.matcher(name).matches());
            if (files != null && files.length>0) {
                for (File file: files) {
                    file.delete();
                }
            }else{
                logger.log(Level.INFO, "no matching files found under: {0}", resDir);
            }
        } else {
            logger.log(Level.INFO, resDir+" does not exist!");
        }
    }

}
