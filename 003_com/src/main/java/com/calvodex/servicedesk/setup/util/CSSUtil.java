/*
 * Builds the theme stylesheet by replacing each "@key" in style_template.css with a property value
 * and writing the result to user_styles.css under the root's custom/style folder. Defaults come
 * from default_theme.properties, and a per-helpdesk user properties file overrides them. The apply
 * methods also record the chosen mode as the UI/CSS_TYPE global setting, which getCssType reads
 * back through a cache. The protected file-name methods decide which files are used. The user-file
 * rules in getUserFileName and getPropFileName must agree so that saved values are the ones read
 * later.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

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

    private static CSSUtil util = null;
    private static Logger logger = Logger.getLogger((CSSUtil.class).getName());

    /**
     * Lazily picks the class registered as "CSSUTIL". It falls back to a plain CSSUtil when the
     * lookup throws or returns null.
     */
    public static CSSUtil getInstance() {
        if(util == null) {
            try {
                util = (CSSUtil)ServiceDeskUtil.getUtilClassInstance("CSSUTIL", null);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            if(util == null) {
                util = new CSSUtil();
            }
        }
        return util;
    }

    public Properties getDefaultStyles() throws Exception {
        Properties styleProps = getStylePropsFromFile(true);
        return styleProps;
    }

    /**
     * User values win over defaults with the same key, and keys found only in the user file are
     * kept: default color=red plus user color=blue gives color=blue.
     */
    public Properties getUserConfiguredStyles() throws Exception {
        Properties styleProps = getStylePropsFromFile(true);
        Properties userProps = getStylePropsFromFile(false);
        styleProps.putAll(userProps);
        return styleProps;
    }

    /**
     * Order matters. Request values are merged into the properties before both files are written,
     * so the saved properties and the generated CSS hold the same values. The mode is recorded
     * only after both writes return.
     */
    public void applyCustomizedCssSettings(HttpServletRequest request) throws Exception {
        String templateCss = getCssFromTemplate();
        Properties userStyles = getUserConfiguredStyles();
        templateCss = replaceTemplateValues(templateCss, userStyles, request);
        writePropertiesFile(userStyles);
        writeCssFile(templateCss);
        ServiceDeskUtil.addOrUpdateGlobalConfig("UI", "CSS_TYPE", "Custom");
    }

    /**
     * Uses only the default values and rewrites only the CSS file, so the user properties file and
     * its customizations stay on disk.
     */
    public void applyDefaultCssSettings(HttpServletRequest request) throws Exception {
        String templateCss = getCssFromTemplate();
        Properties userStyles = getStylePropsFromFile(true);
        Iterator iter = userStyles.keySet().iterator();
        String key;
        String value;
        // The update clause runs after the body, so each key read in the body is substituted
        // before the next key is fetched. The key is used as a regular expression pattern.
        for(;iter.hasNext();templateCss = templateCss.replaceAll("@"+key, value)) {
            key = (String)iter.next();
            value = userStyles.getProperty(key);
            userStyles.put(key, value);
        }
        writeCssFile(templateCss);
        ServiceDeskUtil.addOrUpdateGlobalConfig("UI", "CSS_TYPE", "Default");
    }

    /**
     * Only keys already in userStyles are taken from the request; other request parameters are
     * ignored, and a missing parameter keeps the stored value. The map is updated in place, and
     * writePropertiesFile later saves that map.
     */
    private String replaceTemplateValues(String templateCss, Properties userStyles, HttpServletRequest request) throws Exception {
        for(Iterator iter = userStyles.keySet().iterator(); iter.hasNext();)
        {
            String key = (String)iter.next();
            String value = userStyles.getProperty(key);
            if(request != null && request.getParameter(key) != null) {
                value = request.getParameter(key);
            }
            userStyles.put(key, value);
            // quoteReplacement makes "$" and "\" in submitted values literal instead of group
            // references.
            templateCss = templateCss.replaceAll("@"+key, Matcher.quoteReplacement(value));
        }
        return templateCss;
    }

    /**
     * Writes raw key=value lines in UTF-8 without Properties escaping, matching the UTF-8 reader
     * used for user files. Write errors are logged and swallowed, while a failure to open the file
     * propagates.
     */
    private void writePropertiesFile(Properties userStyles) throws Exception {
        String user_file_name = getUserFileName();
        File fPath = new File(user_file_name);
        // createNewFile does nothing to an existing file; the stream below truncates it.
        fPath.createNewFile();
        FileOutputStream stream = new FileOutputStream(fPath);
        OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF-8");
        try {
            for(Iterator iter1 = userStyles.keySet().iterator(); iter1.hasNext();)
            {
                String key = (String)iter1.next();
                String value = userStyles.getProperty(key);
                writer.write(key+"="+value+"\n");
            }

        }
        catch(Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception while writing to Custom Style properties file : {0}", new Object[] {
                ex.getMessage()
            });
            return;
        }
        finally
        {
            writer.close();
            stream.close();
        }
    }

	/**
	 * Non-default helpdesks get their own file, so helpdesk 5 writes user_styles_5.properties. A
	 * null or default helpdesk uses user_styles.properties.
	 */
	protected String getUserFileName() {
		String sep = File.separator;
        String base_path = SDDataManager.getInstance().getRootDir() + sep;
        String custom_path = (base_path + sep + "custom" + sep + "style" + sep);
        String user_file_name = custom_path + "user_styles.properties";
        
        Long helpdeskID = MDHThreadLocal.getHelpdesk();
		if(helpdeskID != null && !MDHSettings.getInstance().isDefaultHelpdesk(helpdeskID)){
			user_file_name = custom_path + "user_styles_" + helpdeskID + ".properties";
		}
		return user_file_name;
	}

    /**
     * Replaces the whole CSS file; write errors are logged and swallowed.
     */
    private void writeCssFile(String userCss) throws Exception {
    	String user_css_name = getUserCSSName();
        File fPath1 = new File(user_css_name);
        fPath1.createNewFile();
        FileOutputStream stream1 = new FileOutputStream(fPath1);
        OutputStreamWriter writer1 = new OutputStreamWriter(stream1, "UTF-8");
        try
        {
            writer1.write(userCss);
            return;
        }
        catch(Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception while writing to Custom properties file");
            return;
        }
        finally {
            writer1.close();
            stream1.close();
        }
    }

	/**
	 * Returns the same name whatever the current helpdesk is.
	 */
	protected String getUserCSSName() {
		String sep = File.separator;
        String base_path = SDDataManager.getInstance().getRootDir() + sep;
        String custom_path = (base_path + sep + "custom" + sep + "style" + sep);
        String user_css_name = custom_path + "user_styles.css";
		return user_css_name;
	}

    /**
     * readLine drops line terminators, so the template comes back as one line. A missing template
     * throws from the stream constructor, while read errors are logged and the method returns what
     * was read so far.
     */
    private String getCssFromTemplate() throws Exception
    {
        String sep = File.separator;
        String base_path = SDDataManager.getInstance().getRootDir() + sep;
        String custom_path = (base_path + sep + "custom" + sep + "style" + sep);
        String template_file_name = custom_path + "style_template.css";
        File template_file = new File(template_file_name);
        FileInputStream templateStream = new FileInputStream(template_file);
        StringBuilder templateContent = new StringBuilder();
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(templateStream, "UTF-8"));
            for(String lineText = reader.readLine(); lineText != null; lineText = reader.readLine()) {
                templateContent.append(lineText);
            }

        }
        catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception while parsing style_template.css {0}", new Object[] {
                ex.getMessage()
            });
        }
        finally
        {
            templateStream.close();
        }
        return templateContent.toString();
    }

    /**
     * A missing file yields empty Properties rather than an error. The default file is read as
     * ISO-8859-1, the usual Properties encoding, and user files as UTF-8 to match
     * writePropertiesFile.
     */
    private Properties getStylePropsFromFile(boolean fromDefaultFile) throws Exception
    {
        String file_name = getPropFileName(fromDefaultFile);
        File default_file = new File(file_name);
        Properties styleProps = new Properties();
        if(default_file.exists()) {
            FileInputStream defaultStream = new FileInputStream(default_file);
            try
            {
                styleProps.load(new InputStreamReader(defaultStream, fromDefaultFile ? "ISO-8859-1" : "UTF-8"));
            }
            catch(Exception ex) {
                logger.log(Level.SEVERE, "Exception while loading style info file : {0}", new Object[] {
                    ex.getMessage()
                });
                ex.printStackTrace();
            }
            finally {
                defaultStream.close();
            }
        }
        return styleProps;
    }

	/**
	 * Uses the same helpdesk rule as getUserFileName for the user file; every helpdesk shares the
	 * default file name.
	 */
	protected String getPropFileName(boolean fromDefaultFile) {
		String sep = File.separator;
        String base_path = SDDataManager.getInstance().getRootDir() + sep;
        String custom_path = (base_path + sep + "custom" + sep + "style" + sep);
        String file_name = custom_path + "default_theme.properties";
		if(!fromDefaultFile){
			file_name = custom_path + "user_styles.properties";
			Long helpdeskID = MDHThreadLocal.getHelpdesk();
			if(helpdeskID != null){
				if(MDHSettings.getInstance().isDefaultHelpdesk(helpdeskID)){
					file_name = custom_path + "user_styles.properties";
				} else {
					file_name = custom_path + "user_styles_" +helpdeskID+ ".properties";
				}
			}
		}
		return file_name;
	}

    /**
     * On a cache miss, reads the UI/CSS_TYPE row from the cached GlobalConfig data object. Only
     * the exact value "Custom" gives Custom; any other value, or no row, gives Default. The result
     * is cached with the GlobalConfig table listed as its dependency.
     */
    public String getCssType() throws Exception
    {
        String cssType = (String)CacheUtil.getFromCache("CSS_TYPE");
        if(cssType == null) {
            cssType = "Default";
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "UI", 0);
            Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CSS_TYPE", 0));
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Row configRow = globalConfigDO.getRow("GlobalConfig", crit1);
            if(configRow != null) {
                String cssOption = (String)configRow.get("PARAMVALUE");
                if(cssOption != null && cssOption.equals("Custom")) {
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
