/*
 * Builds a per-helpdesk user stylesheet by reading a CSS template, replacing "@key" placeholders
 * with values from a JSON map, and overwriting that helpdesk's stylesheet file. It also keeps the
 * theme settings of each helpdesk in memory. They are loaded lazily from the GlobalPersonalize
 * table and replaced whenever new colors are applied. Font resolution layers a user's personal
 * choice over the admin setting, and the admin setting over a fixed default. The single instance
 * is shared, so all access to the settings cache synchronizes on the cache object.
 */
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

public class CSSUtil {

    /**
     * Lazily created singleton, guarded by the class lock in getInstance.
     */
    private static CSSUtil util = null;
    private static Logger logger = Logger.getLogger(CSSUtil.class.getName());
    /**
     * Maps the helpdesk id, as a string, to that helpdesk's settings object. A null helpdesk id
     * gives the key "null".
     */
    private JSONObject themeSettings = new JSONObject();

    /**
     * Method to get instance of CSSUtil
     *
     * @return Instance Of CSSUtil
     */
    public static synchronized CSSUtil getInstance() {
        if (util == null) {
            util = new CSSUtil();
        }
        return util;
    }

    /**
     * Runs template read, substitution, file write, global config updates and caching in that
     * order. Any exception, including a colors map without "font_family", returns
     * {"success":false}, but steps that already ran are not undone. For example, the CSS file may
     * already be overwritten.
     */
    public String applyCustomizedCssSettings( JSONObject colors ) throws Exception {
        JSONObject result = new JSONObject();
        try {
            String templateCss = getCssFromTemplate();
            (templateCss) = replaceTemplateValues( templateCss, colors );
            writeCssFile( templateCss );

            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig( "timestamp", "UI", System.currentTimeMillis()+"");
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig( "font-family", "rta", colors.getString( "font_family" ));

            // The colors map itself becomes this helpdesk's cached theme settings, so later reads
            // skip the database.
            synchronized ( themeSettings ) {
                themeSettings.put( MDHThreadLocal.getHelpdesk()+"", colors );
            }

            result.put( "success", true );
        } catch ( Exception e ) {
            e.printStackTrace();
            result.put( "success", false );
        }
        return result.toString();
    }


    private String replaceTemplateValues( String templateCss, JSONObject colors ) throws Exception {
        Iterator iter = colors.keySet().iterator();
        while ( iter.hasNext() ) {
            String key = (String) iter.next();
            String value = ( colors.get( key ).toString() );
            templateCss = templateCss.replace( "@" + key, value );
        }
        return templateCss;
    }

    /**
     * The whole file is overwritten; createNewFile does nothing when the file already exists.
     * Write errors are logged and rethrown, so the caller reports failure.
     */
    private void writeCssFile( String userCss ) throws Exception {
        String user_css_name = getUserCSSName();
        File fPath1 = new File( user_css_name );
        fPath1.createNewFile();
        OutputStreamWriter writer1 = null;
        FileOutputStream stream1 = new FileOutputStream( fPath1 );
        writer1 = new OutputStreamWriter( stream1, "UTF-8" );
        try {
            writer1.write( userCss );
        } catch ( Exception ex ) {
            ex.printStackTrace();
            logger.log( Level.SEVERE,"Exception while writing to Custom properties file" );
            throw ex;
        } finally {
            // Closing the writer first flushes its buffered, UTF-8-encoded text into the stream.
            writer1.close();
            stream1.close();
        }
    }

    protected String getUserCSSName() {
        String sep = File.separator;
        String base_path = (SDDataManager.getInstance().getRootDir() + sep);
        String custom_path = base_path + sep + "custom" + sep + "style" + sep;
        String user_css_name = custom_path + "user_styles.css";
        Long helpdeskID = MDHThreadLocal.getHelpdesk();
        // The default helpdesk, or a thread with no helpdesk, shares user_styles.css. Helpdesk 5
        // would get user_styles_5.css.
        if (helpdeskID != null && !MDHSettings.getInstance().isDefaultHelpdesk(helpdeskID)) {
            user_css_name = custom_path + "user_styles_" + helpdeskID + ".css";
        }
        return user_css_name;
    }

    /**
     * Lines are joined without newlines. Read errors are logged and rethrown.
     * A missing template throws from the stream constructor, before the try.
     */
    private String getCssFromTemplate() throws Exception {

        String sep = File.separator;
        String base_path = (SDDataManager.getInstance().getRootDir() + sep);
        String custom_path = base_path + sep + "custom" + sep + "style" + sep;
        String template_file_name = custom_path + "user_styles_template.css";
        File template_file = new File( template_file_name );

        FileInputStream templateStream = new FileInputStream( template_file );
        StringBuilder templateContent = new StringBuilder();

        try {
            BufferedReader reader = new BufferedReader( new InputStreamReader( templateStream, "UTF-8" ) );
            String lineText = reader.readLine();
            while ( lineText != null ) {
                templateContent.append( lineText );
                lineText = reader.readLine();
            }
        } catch ( Exception ex ) {
            logger.log( Level.SEVERE, "Exception while parsing user_styles_template.css {0}", new Object[]{ex.getMessage()} );
            throw ex;
        } finally {
            templateStream.close();
        }
        return templateContent.toString();
    }

    /**
     * Defaults to true when the settings lack the flag, including the empty object returned when
     * no row exists or loading failed.
     */
    public boolean getUserAllowedCustomizeTheme() {

        JSONObject data = getThemeSettings();

        if (data.has( "allow_user_customization" )) {
            return data.getBoolean( "allow_user_customization" );
        }
        return true;
    }

    public String getAdminSetFontFamily (){
        JSONObject data = getThemeSettings();

        if(data.has( "font_family" )){
            return data.getString( "font_family" );
        }
        // Fallback used when the settings lack "font_family".
        return "Roboto, Arial";
    }

    /**
     * Checks the cache under the lock. The lock is released before the database read, so two
     * threads can both load the same row, and the later put wins.
     */
    public JSONObject getThemeSettings(){

        synchronized ( themeSettings ) {
            if(themeSettings.has( ""+MDHThreadLocal.getHelpdesk() )){
                return themeSettings.getJSONObject( ""+MDHThreadLocal.getHelpdesk() );
            }
        }

        Criteria personalizeCrit = new Criteria(Column.getColumn("GlobalPersonalize", "KEY"), "theme_settings", 0);
        try{

            DataObject personalizeDataDO = DBUtilities.getInstance().getRows( "GlobalPersonalize", personalizeCrit );
            Row personalizeRow = null;
            if (personalizeDataDO.containsTable("GlobalPersonalize")) {
                personalizeRow = personalizeDataDO.getRow("GlobalPersonalize");
            }

            // With no stored row, an empty object is returned and nothing is cached, so every
            // later call queries the database again.
            if(personalizeRow == null){
                return new JSONObject();
            }

            JSONObject data = new JSONObject(personalizeRow.getString( "DATA" ));
            synchronized ( themeSettings ) {
                themeSettings.put(""+MDHThreadLocal.getHelpdesk(), data);
            }
            return data;
        }catch (Exception e){
            e.printStackTrace();
        }
        return new JSONObject();
    }

    public String getFontFamily(){
        String fontFamily = getAdminSetFontFamily();
        try{
            // A non-empty "fontFamily" under "userTheme_<userId>" overrides the admin font. A
            // lookup error keeps the admin font.
            String userFontFamily = PersonalizationUtil.getInstance().getUserPersonalization("userTheme_" + ServiceDeskUtil.getInstance().getUserId(), "fontFamily");
            if(userFontFamily != null && !userFontFamily.equals("")){
                fontFamily = userFontFamily;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return fontFamily;
    }
}
