/*
 * Builds a stylesheet for the current help desk by reading custom/style/user_styles_template.css
 * under the root directory, replacing each "@key" placeholder with a value, and writing the result
 * to user_styles.css or to a file named for the help desk. The values come from one of two places.
 * One is a JSON object of colours, which is also cached per help desk and stamped into global
 * config. The other is default_theme.properties overlaid with the help desk's saved properties and
 * any request parameters. Theme settings are read from the GlobalPersonalize row keyed
 * theme_settings and cached in themeSettings under the help desk id that MDHThreadLocal gives the
 * calling thread, so every path depends on that thread context. The getters fall back to fixed
 * defaults when a setting is absent.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;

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

import org.json.JSONObject;

public class CSSUtil
{
    /**
     * Shared instance, which may be an edition subclass, so the protected file-name methods can be
     * overridden there.
     */
    private static CSSUtil util = null;
    private static Logger logger = Logger.getLogger(CSSUtil.class.getName());
    /**
     * Maps the help desk id, as a string, to that help desk's settings object; with no help desk
     * in context the key is the string "null". Reads and writes happen inside methods or blocks
     * synchronized on this instance.
     */
    protected JSONObject themeSettings = new JSONObject();

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized CSSUtil getInstance()
    {
        if (util == null)
        {
            // The edition's own class where it names one (CSSUTIL), else this one.
            try
            {
                util = (CSSUtil) ServiceDeskUtil.getUtilClassInstance("CSSUTIL", null);
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "The CSS util class of the edition could not be loaded", e);
            }
            if (util == null)
            {
                util = new CSSUtil();
            }
        }
        return util;
    }

    /**
     * Returns a JSON string holding only "success". Any exception from the template read, file
     * write, config updates or a missing font_family key is caught and reported as false. A
     * missing font_family is only noticed after the stylesheet and timestamp have been written,
     * and in that case the cache is not updated.
     */
    public String applyCustomizedCssSettings(JSONObject colors) throws Exception
    {
        JSONObject result = new JSONObject();
        try
        {
            String templateCss = getCssFromTemplate();
            templateCss = replaceTemplateValues(templateCss, colors);
            writeCssFile(templateCss);
            // Reached only if reading the template and writing the output file did not throw.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("timestamp", "UI", System.currentTimeMillis() + "");
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("font-family", "rta", colors.getString("font_family"));
            synchronized (this)
            {
                // Replaces the cached settings so later getThemeSettings calls return these
                // colours without a database read.
                themeSettings.put("" + MDHThreadLocal.getHelpdesk(), colors);
            }
            result.put("success", true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result.put("success", false);
        }
        return result.toString();
    }

    private String replaceTemplateValues(String templateCss, JSONObject colors) throws Exception
    {
        Iterator iter = colors.keySet().iterator();
        while (iter.hasNext())
        {
            String key = (String) iter.next();
            String value = colors.get(key).toString();
            templateCss = templateCss.replace("@" + key, value);
        }
        return templateCss;
    }

    /**
     * Overwrites the whole file: FileOutputStream truncates it, and createNewFile only matters
     * when the file is absent. The custom/style directory must already exist, or the stream
     * constructor throws to the caller.
     */
    private void writeCssFile(String userCss) throws Exception
    {
        String user_css_name = getUserCSSName();
        File cssFile = new File(user_css_name);
        cssFile.createNewFile();
        FileOutputStream outputStream = new FileOutputStream(cssFile);
        OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");
        try
        {
            writer.write(userCss);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception while writing to Custom properties file");
            throw ex;
        }
        finally
        {
            // The writer is closed first so its buffered characters are flushed into the stream
            // before the stream closes.
            writer.close();
            outputStream.close();
        }
    }

    /**
     * For example, help desk 5, when it is not the default one, gives
     * custom/style/user_styles_5.css. A null id or the default help desk gives user_styles.css.
     */
    protected String getUserCSSName()
    {
        String sep = File.separator;
        String base_path = SDDataManager.getInstance().getRootDir() + sep;
        String custom_path = base_path + sep + "custom" + sep + "style" + sep;
        String user_css_name = custom_path + "user_styles.css";
        Long helpdeskID = MDHThreadLocal.getHelpdesk();
        if (helpdeskID != null && !MDHSettings.getInstance().isDefaultHelpdesk(helpdeskID))
        {
            user_css_name = custom_path + "user_styles_" + helpdeskID + ".css";
        }
        return user_css_name;
    }

    /**
     * Line breaks are dropped, so the template becomes one line. A missing file throws to the
     * caller. A read error is logged and rethrown.
     */
    private String getCssFromTemplate() throws Exception
    {
        String sep = File.separator;
        String base_path = SDDataManager.getInstance().getRootDir() + sep;
        String custom_path = base_path + sep + "custom" + sep + "style" + sep;
        String template_file_name = custom_path + "user_styles_template.css";
        File template_file = new File(template_file_name);
        FileInputStream templateStream = new FileInputStream(template_file);
        StringBuilder templateContent = new StringBuilder();
        try
        {
            // Read as UTF-8, matching the encoding writeCssFile uses for the output.
            BufferedReader reader = new BufferedReader(new InputStreamReader(templateStream, "UTF-8"));
            String lineText = reader.readLine();
            while (lineText != null)
            {
                templateContent.append(lineText);
                lineText = reader.readLine();
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception while parsing user_styles_template.css {0}", new Object[]
            {
                ex.getMessage()
            });
            throw ex;
        }
        finally
        {
            templateStream.close();
        }
        return templateContent.toString();
    }

    /**
     * Customisation stays allowed unless the settings explicitly store false.
     */
    public boolean getUserAllowedCustomizeTheme()
    {
        JSONObject data = getThemeSettings();
        if (data.has("allow_user_customization"))
        {
            return data.getBoolean("allow_user_customization");
        }
        return true;
    }

    public String getThemeType()
    {
        JSONObject data = getThemeSettings();
        if (data.has("css_type"))
        {
            return data.getString("css_type");
        }
        return "Blue";
    }

    public String getAdminSetFontFamily()
    {
        JSONObject data = getThemeSettings();
        if (data.has("font_family"))
        {
            return data.getString("font_family");
        }
        return "Roboto, Arial";
    }

    /**
     * A cache hit returns the stored object itself, so a caller that changes it changes the cache.
     * When no row exists or the query fails, an empty object is returned but not cached, so the
     * next call queries again.
     */
    public synchronized JSONObject getThemeSettings()
    {
        if (themeSettings.has("" + MDHThreadLocal.getHelpdesk()))
        {
            return themeSettings.getJSONObject("" + MDHThreadLocal.getHelpdesk());
        }
        Criteria personalizeCrit = new Criteria(Column.getColumn("GlobalPersonalize", "KEY"), "theme_settings", QueryConstants.EQUAL);
        try
        {
            DataObject personalizeDataDO = DBUtilities.getInstance().getRows("GlobalPersonalize", personalizeCrit);
            Row personalizeRow = null;
            // Guards against a result without the table, where getRow would have nothing to
            // return.
            if (personalizeDataDO.containsTable("GlobalPersonalize"))
            {
                personalizeRow = personalizeDataDO.getRow("GlobalPersonalize");
            }
            if (personalizeRow == null)
            {
                return new JSONObject();
            }
            // The DATA column holds the settings as JSON text; a malformed value throws and is
            // handled by the catch below.
            JSONObject data = new JSONObject(personalizeRow.getString("DATA"));
            themeSettings.put("" + MDHThreadLocal.getHelpdesk(), data);
            return data;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * The user's own personalised font wins over the admin setting. A null or empty value, or an
     * exception while looking it up, leaves the admin value in place.
     */
    public String getFontFamily()
    {
        String fontFamily = getAdminSetFontFamily();
        try
        {
            String userFontFamily = PersonalizationUtil.getInstance().getUserPersonalization("userTheme_" + ServiceDeskUtil.getInstance().getUserId(), "fontFamily");
            if (userFontFamily != null && !userFontFamily.equals(""))
            {
                fontFamily = userFontFamily;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return fontFamily;
    }

    /** The theme's default styles (custom/style/default_theme.properties). */
    public Properties getDefaultStyles() throws Exception
    {
        return getStylePropsFromFile(true);
    }

    /** The default styles, overridden by those this help desk saved. */
    public Properties getUserConfiguredStyles() throws Exception
    {
        // putAll lets every saved key override the default of the same name, while keys found only
        // in the saved file are kept as well.
        Properties styleProps = getStylePropsFromFile(true);
        styleProps.putAll(getStylePropsFromFile(false));
        return styleProps;
    }

    /**
     * The styles the request's parameters give (the saved ones else) fill the template; they are
     * saved and the stylesheet written, and the CSS type becomes Custom.
     */
    public void applyCustomizedCssSettings(HttpServletRequest request) throws Exception
    {
        String templateCss = getCssFromTemplate();
        Properties userStyles = getUserConfiguredStyles();
        // Only keys known from the defaults or saved styles are considered, so request parameters
        // with other names are ignored.
        for (Iterator iter = userStyles.keySet().iterator(); iter.hasNext();)
        {
            String key = (String) iter.next();
            String value = userStyles.getProperty(key);
            if (request != null && request.getParameter(key) != null)
            {
                value = request.getParameter(key);
            }
            // Written back so the properties file records the request's values as the new saved
            // styles.
            userStyles.put(key, value);
            // replaceAll treats "@"+key as a regex. quoteReplacement keeps any $ or \ in the value
            // literal in the output.
            templateCss = templateCss.replaceAll("@" + key, Matcher.quoteReplacement(value));
        }
        // Properties are saved before the stylesheet, and the CSS type is set last. A failure in
        // either write throws before CSS_TYPE is changed.
        writePropertiesFile(userStyles);
        writeCssFile(templateCss);
        ServiceDeskUtil.addOrUpdateGlobalConfig("UI", "CSS_TYPE", "Custom");
    }

    /** The default styles fill the template; the stylesheet is written and the CSS type becomes Default. */
    public void applyDefaultCssSettings(HttpServletRequest request) throws Exception
    {
        String templateCss = getCssFromTemplate();
        Properties defaultStyles = getStylePropsFromFile(true);
        // Request parameters are not consulted here; only default_theme.properties supplies
        // values.
        for (Iterator iter = defaultStyles.keySet().iterator(); iter.hasNext();)
        {
            String key = (String) iter.next();
            templateCss = templateCss.replaceAll("@" + key, defaultStyles.getProperty(key));
        }
        writeCssFile(templateCss);
        ServiceDeskUtil.addOrUpdateGlobalConfig("UI", "CSS_TYPE", "Default");
    }

    /** Custom when GlobalConfig's UI CSS_TYPE says so, else Default. */
    public String getCssType() throws Exception
    {
        // The cache entry is registered with the GlobalConfig table name, and on a miss the type
        // is taken from the global config cache row UI / CSS_TYPE.
        String cssType = (String) CacheUtil.getFromCache("CSS_TYPE");
        if (cssType == null)
        {
            cssType = "Default";
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "UI", QueryConstants.EQUAL);
            Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CSS_TYPE", QueryConstants.EQUAL));
            Row configRow = ServiceDeskUtil.getInstance().getGlobalConfigCache().getRow("GlobalConfig", crit1);
            // Any value other than exactly "Custom", or no row at all, leaves Default.
            if (configRow != null && "Custom".equals(configRow.get("PARAMVALUE")))
            {
                cssType = "Custom";
            }
            ArrayList tableNames = new ArrayList();
            tableNames.add("GlobalConfig");
            CacheUtil.addToCache("CSS_TYPE", cssType, tableNames);
        }
        return cssType;
    }

    /**
     * Writes plain key=value lines in UTF-8, which getStylePropsFromFile(false) reads back with a
     * UTF-8 reader.
     */
    private void writePropertiesFile(Properties userStyles) throws Exception
    {
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(getUserFileName()), "UTF-8"))
        {
            for (Iterator iter = userStyles.keySet().iterator(); iter.hasNext();)
            {
                String key = (String) iter.next();
                writer.write(key + "=" + userStyles.getProperty(key) + "\n");
            }
        }
    }

    private Properties getStylePropsFromFile(boolean fromDefaultFile) throws Exception
    {
        // A missing file gives an empty Properties object rather than an error, so a help desk
        // with no saved styles falls back to the defaults.
        File file = new File(getPropFileName(fromDefaultFile));
        Properties styleProps = new Properties();
        if (file.exists())
        {
            try (FileInputStream stream = new FileInputStream(file))
            {
                // The default file is read as ISO-8859-1, the standard Properties encoding; the
                // saved file is read as UTF-8 to match how writePropertiesFile writes it.
                styleProps.load(new InputStreamReader(stream, fromDefaultFile ? "ISO-8859-1" : "UTF-8"));
            }
        }
        return styleProps;
    }

    /** The saved styles' file: user_styles.properties, user_styles_<id>.properties for a help desk beside the default one. */
    protected String getUserFileName()
    {
        String sep = File.separator;
        String custom_path = SDDataManager.getInstance().getRootDir() + sep + "custom" + sep + "style" + sep;
        Long helpdeskID = MDHThreadLocal.getHelpdesk();
        return custom_path + (helpdeskID != null && !MDHSettings.getInstance().isDefaultHelpdesk(helpdeskID) ? "user_styles_" + helpdeskID + ".properties" : "user_styles.properties");
    }

    /** default_theme.properties, or the saved styles (the help desk's when one is in context). */
    protected String getPropFileName(boolean fromDefaultFile)
    {
        String sep = File.separator;
        String custom_path = SDDataManager.getInstance().getRootDir() + sep + "custom" + sep + "style" + sep;
        return fromDefaultFile ? custom_path + "default_theme.properties" : getUserFileName();
    }
}
