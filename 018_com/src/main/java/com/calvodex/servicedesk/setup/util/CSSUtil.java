/*
 * Generates the site stylesheet from style_template.css under the root directory's custom/style
 * folder by replacing each "@key" placeholder with a style value, then saves the result. Defaults
 * come from default_theme.properties, and values in user_styles.properties overlay them.
 * applyCustomizedCssSettings lets valid request parameters override those values, rewrites both
 * user_styles.properties and user_styles.css, then sets the UI/CSS_TYPE global config to "Custom".
 * applyDefaultCssSettings regenerates only the CSS from the defaults and sets "Default".
 * getCssType reads that setting back through a cache.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

public class CSSUtil {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static CSSUtil util = null;
    private static Logger logger = Logger.getLogger(CSSUtil.class.getName());

    public static CSSUtil getInstance() {
        if (util == null) {
            util = new CSSUtil();
        }
        return util;
    }

    /**
     * Holds only the values from default_theme.properties, or is empty if that file does not
     * exist.
     */
    public Properties getDefaultStyles() throws Exception {
        Properties styleProps = getStylePropsFromFile(true);
        return styleProps;
    }

    /**
     * Defaults load first and putAll overwrites matching keys with user values, so a user entry
     * wins. For example, default color=#fff and user color=#000 give #000. Keys found only in the
     * user file are added.
     */
    public Properties getUserConfiguredStyles() throws Exception {
        Properties styleProps = getStylePropsFromFile(true);
        Properties userProps = getStylePropsFromFile(false);
        styleProps.putAll(userProps);
        return styleProps;
    }

    /**
     * The template and merged styles are read before any writing. If building or writing a file
     * throws, the CSS_TYPE setting is left unchanged because that call comes last.
     */
    public void applyCustomizedCssSettings(HttpServletRequest request) throws Exception {
        String templateCss = getCssFromTemplate();
        Properties userStyles = getUserConfiguredStyles();
        // replaceTemplateValues also stores each accepted request value back into userStyles,
        // which is why the properties file written next keeps what the user submitted.
        templateCss = replaceTemplateValues(templateCss, userStyles, request);
        writePropertiesFile(userStyles);
        writeCssFile(templateCss);
        ServiceDeskUtil.addOrUpdateGlobalConfig("UI", "CSS_TYPE", "Custom");
    }
    
    public void applyDefaultCssSettings(HttpServletRequest request) throws Exception {
        String templateCss = getCssFromTemplate();
        // Only defaults are used here. user_styles.properties is neither read nor rewritten, so
        // saved user values stay on disk for a later custom apply.
        Properties userStyles = getStylePropsFromFile(true);
        Iterator iter = userStyles.keySet().iterator();
        while (iter.hasNext()){
            String key = (String) iter.next();
            String value = userStyles.getProperty(key);
            userStyles.put(key, value);
            // replaceAll changes every occurrence of "@" + key and treats the key as a regular
            // expression pattern.
            templateCss = templateCss.replaceAll("@" + key, value);
        }
        writeCssFile(templateCss);
        ServiceDeskUtil.addOrUpdateGlobalConfig("UI", "CSS_TYPE", "Default");
    }

    /**
     * Only keys already present in userStyles are considered, so extra request parameters are
     * ignored. For each key, a request parameter with the same name replaces the stored value only
     * if it passes isValidStyleValue. Otherwise, including when request is null, the stored value
     * stays.
     */
    private String replaceTemplateValues(String templateCss, Properties userStyles, HttpServletRequest request) throws Exception {
        Iterator iter = userStyles.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            String value = userStyles.getProperty(key);
            String paramValue = request != null ? request.getParameter(key) : null;
            if(paramValue != null && isValidStyleValue(paramValue)){
                value = paramValue;
            }
            userStyles.put(key, value);
            // quoteReplacement makes "$" and "\" in the value literal, so a value such as "$1" is
            // inserted as-is rather than read as a group reference.
            templateCss = templateCss.replaceAll("@" + key, Matcher.quoteReplacement(value));
        }
        return templateCss;
    }

    /**
     * A value is rejected if it contains a comment marker, a semicolon, a brace, an angle bracket,
     * a backslash or any control character. For example, "red;color:blue" fails and the stored
     * value is kept, while "#336699" passes. An empty string also passes.
     */
    private boolean isValidStyleValue(String value) {
        if (value.contains("/*") || value.contains("*/")) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == ';' || c == '{' || c == '}' || c == '<' || c == '>' || c == '\\' || Character.isISOControl(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rewrites user_styles.properties as plain key=value lines in UTF-8, matching the UTF-8 reader
     * used for this file in getStylePropsFromFile. Values are written without Properties escaping.
     */
    private void writePropertiesFile(Properties userStyles) throws Exception {
        String sep = File.separator;
        String base_path = SDDataManager.getInstance().getRootDir() + sep;
        String custom_path = base_path + sep + "custom" + sep + "style" + sep;
        String user_file_name = custom_path + "user_styles.properties";
        File fPath = new File(user_file_name);
        // createNewFile creates the file only if it is absent. FileOutputStream truncates an
        // existing file either way.
        fPath.createNewFile();
        FileOutputStream stream = new FileOutputStream(fPath);
        OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF-8");
        try {
            Iterator iter = userStyles.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                String value = userStyles.getProperty(key);
                writer.write(key + "=" + value + "\n");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception while writing to Custom Style properties file : {0}", new Object[]{ex.getMessage()});
        } finally {
            writer.close();
            stream.close();
        }
    }

    /**
     * Overwrites user_styles.css with the generated text. A failure during the write is logged and
     * not rethrown, but a failure to create or open the file propagates.
     */
    private void writeCssFile(String userCss) throws Exception {
        String sep = File.separator;
        String base_path = SDDataManager.getInstance().getRootDir() + sep;
        String custom_path = base_path + sep + "custom" + sep + "style" + sep;
        String user_css_name = custom_path + "user_styles.css";
        File cssFile = new File(user_css_name);
        cssFile.createNewFile();
        FileOutputStream cssStream = new FileOutputStream(cssFile);
        OutputStreamWriter cssWriter = new OutputStreamWriter(cssStream, "UTF-8");
        try {
            cssWriter.write(userCss);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception while writing to Custom properties file");
        } finally {
            cssWriter.close();
            cssStream.close();
        }
    }

    /**
     * Lines are appended without their line breaks, so the result is the whole template on a
     * single line. A missing template makes the FileInputStream constructor throw. A read error
     * after that is logged, and whatever was read so far is returned.
     */
    private String getCssFromTemplate() throws Exception {
        String sep = File.separator;
        String base_path = SDDataManager.getInstance().getRootDir() + sep;
        String custom_path = base_path + sep + "custom" + sep + "style" + sep;
        String template_file_name = custom_path + "style_template.css";
        File template_file = new File(template_file_name);
        FileInputStream templateStream = new FileInputStream(template_file);
        StringBuilder templateContent = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(templateStream, "UTF-8"));
            String lineText = reader.readLine();
            while (lineText != null) {
                templateContent.append(lineText);
                lineText = reader.readLine();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while parsing style_template.css {0}", new Object[]{ex.getMessage()});
        } finally {
            templateStream.close();
        }
        return templateContent.toString();
    }

    /**
     * Picks default_theme.properties or user_styles.properties and returns an empty Properties
     * when the file does not exist. The default file is loaded with Properties.load(InputStream),
     * which decodes ISO-8859-1. The user file is read as UTF-8. A load error is logged, and any
     * entries already parsed are returned.
     */
    private Properties getStylePropsFromFile(boolean fromDefaultFile) throws Exception {
        String sep = File.separator;
        String base_path = SDDataManager.getInstance().getRootDir() + sep;
        String custom_path = base_path + sep + "custom" + sep + "style" + sep;
        String file_name = custom_path + "default_theme.properties";
        if (!fromDefaultFile) {
            file_name = custom_path + "user_styles.properties";
        }

        File default_file = new File(file_name);
        Properties styleProps = new Properties();
        if (default_file.exists()) {
            FileInputStream defaultStream = new FileInputStream(default_file);
            try {
                if (fromDefaultFile) {
                    styleProps.load(defaultStream);
                } else {
                    styleProps.load(new InputStreamReader(defaultStream, "UTF-8"));
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while loading style info file : {0}", new Object[]{ex.getMessage()});
                ex.printStackTrace();
            } finally {
                defaultStream.close();
            }
        }
        return styleProps;
    }

    /**
     * On a cache miss, this searches the cached GlobalConfig DataObject for CATEGORY "UI" and
     * PARAMETER "CSS_TYPE". It yields "Custom" only when PARAMVALUE equals "Custom" exactly; a
     * missing row or any other value yields "Default". The result is cached together with the
     * GlobalConfig table name.
     */
    public String getCssType() throws Exception {
        String cssType = (String) CacheUtil.getFromCache("CSS_TYPE");
        if (cssType == null) {
            cssType = "Default";
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "UI", QueryConstants.EQUAL);
            Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CSS_TYPE", QueryConstants.EQUAL));
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Row configRow = globalConfigDO.getRow("GlobalConfig", crit1);
            if (configRow != null) {
                String cssOption = (String) configRow.get("PARAMVALUE");
                if (cssOption != null && cssOption.equals("Custom")) {
                    cssType = "Custom";
                }
            }
            ArrayList tableNames = new ArrayList();
            tableNames.add("GlobalConfig");
            CacheUtil.addToCache("CSS_TYPE", cssType, tableNames);
        }
        return cssType;
    }
}
