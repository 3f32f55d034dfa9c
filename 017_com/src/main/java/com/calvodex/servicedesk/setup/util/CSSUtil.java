package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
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
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CSSUtil
{
    private static CSSUtil util = null;
    private static Logger logger = Logger.getLogger(CSSUtil.class.getName());
    protected JSONObject themeSettings = new JSONObject();

    public static CSSUtil getInstance()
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

    public String applyCustomizedCssSettings(JSONObject colors) throws Exception
    {
        JSONObject result = new JSONObject();
        try
        {
            // Builds the CSS by filling the template's placeholders with the given values and
            // writing the result to this helpdesk's user stylesheet. Failures are reported through
            // the returned JSON with success false, not thrown.
            String templateCss = getCssFromTemplate();
            templateCss = replaceTemplateValues(templateCss, colors);
            writeCssFile(templateCss);
            // Reached only if reading the template and creating the output file did not throw.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("timestamp", "UI", System.currentTimeMillis() + "");
            // Throws if colors has no font_family. The CSS file and timestamp are already written
            // by then, yet the result reports failure.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("font-family", "rta", colors.getString("font_family"));
            // Caches the submitted values as this helpdesk's theme settings, so later reads return
            // them without a database query. The key is the helpdesk id as text, or "null" when
            // none is set.
            themeSettings.put("" + MDHThreadLocal.getHelpdesk(), colors);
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
        }
        finally
        {
            writer.close();
            outputStream.close();
        }
    }

    /**
     * With no helpdesk in context, or the default one, the name is user_styles.css. Otherwise the
     * id is appended, e.g. helpdesk 5 gives user_styles_5.css.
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
     * caller. A read error is logged and whatever was read so far is returned.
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
        }
        finally
        {
            templateStream.close();
        }
        return templateContent.toString();
    }

    public boolean getUserAllowedCustomizeTheme()
    {
        JSONObject data = getThemeSettings();
        if (data.has("allow_user_customization"))
        {
            return data.getBoolean("allow_user_customization");
        }
        // Customization is allowed unless the settings say otherwise, including when they cannot
        // be loaded.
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
     * Settings are cached per helpdesk only after a row is found. A missing row or a query error
     * returns an empty object and is not cached, so the next call queries again. Only the first
     * matching row is used.
     */
    public JSONObject getThemeSettings()
    {
        if (themeSettings.has("" + MDHThreadLocal.getHelpdesk()))
        {
            return themeSettings.getJSONObject("" + MDHThreadLocal.getHelpdesk());
        }
        Criteria personalizeCrit = new Criteria(Column.getColumn("GlobalPersonalize", "KEY"), "theme_settings", 0);
        try
        {
            DataObject personalizeDataDO = DBUtilities.getInstance().getRows("GlobalPersonalize", personalizeCrit);
            Row personalizeRow = null;
            if (personalizeDataDO.containsTable("GlobalPersonalize"))
            {
                personalizeRow = personalizeDataDO.getRow("GlobalPersonalize");
            }
            if (personalizeRow == null)
            {
                return new JSONObject();
            }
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
     * A non-empty user font overrides the admin font. Any failure looking it up falls back to the
     * admin font.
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
}
