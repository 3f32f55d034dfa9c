/*
 * Resolves which theme stylesheet and settings apply to an account, and records customised or
 * default themes. An account has its own theme when it has a CustomThemeAccounts row, which is
 * cached under CUSTOM_THM_ACCOUNTS. Otherwise, when the global flag ALL_ACCOUNT_UI/CUSTOM_THEME is
 * true, it uses theme 0, which applies to all accounts. Theme settings JSON is stored in
 * GlobalPersonalize under "theme_settings__<account>" and memoised in the inherited themeSettings
 * object under "<account>_<helpdesk>". The current account is the static accId if set, otherwise
 * the session attribute persistentAccountId.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * accId, key1 and key2 are static, so every caller of the singleton shares them. The apply
 * methods clear them again when they finish.
 */
public class MSPCSSUtil extends CSSUtil {
    private static MSPCSSUtil mspCssUtil = null;
    private static String accId = null;
    public static String key1 = null;
    public static String key2 = null;

    private MSPCSSUtil()
    {

    }

    /**
     * The method is synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized MSPCSSUtil getInstance()
    {
        if(mspCssUtil == null)
        {
            mspCssUtil=new MSPCSSUtil();
        }
        return mspCssUtil;
    }

    private static Logger logger = Logger.getLogger(MSPCSSUtil.class.getName());

    public String getCssType() throws Exception
    {
        return getCssType(false);
    }

    /**
     * The account id is passed through getThemeIdForAccount. For example, account 5 with no row
     * while the global flag is on maps to theme 0 and gives "/custom/style/user_styles__0.css". A
     * null theme gives "Default", and the details page gets "Custom" for any theme.
     */
    public String getCssType(boolean isDetailsPage) throws Exception
    {
        String cssType = null;
        Long userAccount = null;
        if(isDetailsPage){
            // If getAccountID returns null, Long.parseLong throws a NumberFormatException.
            userAccount = Long.parseLong(getAccountID());
        }
        else{
            if(MSPThreadLocal.get() != null) {
                HttpServletRequest req = (HttpServletRequest) MSPThreadLocal.get().get("15");
                if(req!=null) {
                    // getSession() creates a session when none exists. The fallback below runs
                    // when there is no thread map, request or session attribute. A present
                    // attribute must parse as a long.
                    HttpSession sess = req.getSession();
                    if(sess!=null) {
                        String persistentAccountId = (String) sess.getAttribute("persistentAccountId");
                        if(persistentAccountId != null) {
                            userAccount = Long.valueOf(persistentAccountId);
                        }
                    }
                }
            }
            if (userAccount == null) {
                userAccount = AccountUtil.getInstance().getRequesterAccount(ServiceDeskUtil.getInstance().getUserId());
            }
        }
        userAccount=getThemeIdForAccount(userAccount);
        if (userAccount != null) {
            if(isDetailsPage) {
                cssType = "Custom";
            }
            else
            {
                cssType = "/custom/style/user_styles"+"__"+userAccount+".css";
            }
        }
        else
            {
                cssType = "Default";
            }

        return cssType;
    }

    public Vector getCustomThmAccounts() throws Exception
    {
        // On a cache miss, ACCOUNTID is read from every CustomThemeAccounts row. The result is
        // cached against both tables, so the cache entry is tied to changes in either table.
        Vector customThmAccounts=(Vector) MSPCacheUtil.getFromCache("CUSTOM_THM_ACCOUNTS");
        if(customThmAccounts == null)
        {
            customThmAccounts = DBUtilities.getInstance().getResultVector("CustomThemeAccounts", null, "ACCOUNTID");
            ArrayList tableNames = new ArrayList();
            tableNames.add("AccountDefinition");
            tableNames.add("CustomThemeAccounts");
            MSPCacheUtil.addToCache("CUSTOM_THM_ACCOUNTS",customThmAccounts,tableNames);
        }

        return customThmAccounts;
    }

    /**
     * The static accId set by the apply methods takes priority over the session. When the thread
     * map holds no request, "1" is returned.
     */
    private String getAccountID()
    {
        if(accId != null)
        {
            return accId;
        }
        HttpServletRequest req = (HttpServletRequest) MSPThreadLocal.get().get("15");
        if(req == null)
        {
            return "1";
        }
        return (String) req.getSession().getAttribute("persistentAccountId");
    }

    private void setAccountID(String accountID)
    {
        accId = accountID;
    }

    /**
     * The properties file is named by theme id, not account id. Account 5 with no row and the
     * global flag on resolves to user_styles__0.properties. When no theme applies, the raw account
     * id is used.
     */
    protected String getPropFileName(boolean fromDefaultFile)
    {
        String sep = File.separator;
        String base_path = SDDataManager.getInstance().getRootDir() + sep;
        String custom_path = base_path + sep + "custom" + sep + "style" + sep;
        String file_name = custom_path + "default_theme.properties";
        if(!fromDefaultFile)
        {
            Long themeId=getThemeIdForAccount(Long.parseLong(getAccountID()));
            if(themeId == null)
            {
                themeId = Long.parseLong(getAccountID());
            }
            file_name = custom_path + "user_styles"+"__"+(themeId)+".properties";
        }
        return file_name;
    }
    /**
     * Returns the account itself when it has a row, 0 when the all-accounts flag is on, and null
     * otherwise. Any exception also gives null, which callers treat as the default theme.
     */
    protected Long getThemeIdForAccount(Long userAccount)
    {
        try {
            Vector customAccount = getCustomThmAccounts();
            if (customAccount != null && customAccount.contains(userAccount)) {
                return userAccount;
            }
            if (ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ALL_ACCOUNT_UI", "CUSTOM_THEME")) {
                return 0L;
            } else return null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Unlike getPropFileName, this uses the account id directly, without resolving the theme.
     */
    protected String getUserFileName()
    {
        String sep = File.separator;
        String base_path = SDDataManager.getInstance().getRootDir() + sep;
        String custom_path = base_path + sep + "custom" + sep + "style" + sep;
        String user_file_name = custom_path + "user_styles"+"__"+getAccountID()+".properties";

        return user_file_name;
    }

    @Override
    protected String getUserCSSName()
    {
        // Account "0" and a null account keep the base name. Otherwise every ".css" is stripped
        // and "__<account>.css" is appended, so "user_styles.css" becomes "user_styles__5.css" for
        // account 5.
        String userCSSName = super.getUserCSSName();
        if((getAccountID() != null) && (!getAccountID().equals("0")))
        {
            userCSSName = userCSSName.replace(".css","");
            userCSSName = userCSSName + "__" + getAccountID() + ".css";
        }
        return userCSSName;
    }

    /**
     * key1 and key2 point getThemeSettings at the source account's settings. The loop then stores
     * a copy for each target. Each iteration sets accId; accId, key1 and key2 are cleared
     * afterwards.
     */
    public void applyThemeForAccounts(String accID,List accounts) throws Exception {
        setAccountID(accID);
        key1 = accID + "_" + MDHThreadLocal.getHelpdesk();
        key2 = "theme_settings" + "__" + accID;
        try {
            JSONObject colors = getThemeSettings();
            for (int i = 0; i < accounts.size(); i++) {
                applyCustomizedCssSettings(colors,String.valueOf(accounts.get(i)));
            }
        } finally {
            setAccountID(null);
            key1 = null;
            key2 = null;
        }
    }

    /**
     * Account "0" turns on the global flag and deletes every row that has an account id. Any other
     * account gets a row inserted if it is not already listed. A null request is treated as
     * account "1", and a missing session attribute makes parseLong throw.
     */
    public void applyCustomizedCssSettings(HttpServletRequest request) throws Exception
    {
        String accId = "1";
        if(request != null) {
            accId = (String) request.getSession().getAttribute("persistentAccountId");
        }
        if("0".equals(accId))
        {
            ServiceDeskUtil.addOrUpdateGlobalConfig("ALL_ACCOUNT_UI","CUSTOM_THEME","true");
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CustomThemeAccounts","ACCOUNTID"),null,QueryConstants.NOT_EQUAL));
        }
        else {
            if (!getCustomThmAccounts().contains(Long.parseLong(accId))) {
                Row row = new Row("CustomThemeAccounts");
                row.set("ACCOUNTID", accId);
                DBUtilities.getInstance().insertRecord(row);
            }
        }
    }

    /**
     * This reverses the customised path: account "0" clears all rows and turns the flag off, and
     * any other account loses only its own row. The request must not be null.
     */
    public void applyDefaultCssSettings(HttpServletRequest request) throws Exception
    {
        String accId = (String) request.getSession().getAttribute("persistentAccountId");
        if("0".equals(accId))
        {
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CustomThemeAccounts","ACCOUNTID"),null,QueryConstants.NOT_EQUAL));
            ServiceDeskUtil.addOrUpdateGlobalConfig("ALL_ACCOUNT_UI","CUSTOM_THEME","false");
        }
        else
        {
            if(getCustomThmAccounts().contains(Long.parseLong(accId)))
            {
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CustomThemeAccounts","ACCOUNTID"),accId,QueryConstants.EQUAL));
            }
        }
    }

    /**
     * accId is set before calling the inherited one-argument method so that its file lookups
     * resolve to this account. Only when that result contains "true", for a non-zero account, are
     * the settings saved. A new GlobalPersonalize row is added and then read back to obtain its
     * generated ID, which is linked as THEMEID in a new CustomThemeAccounts row.
     */
    public String applyCustomizedCssSettings(JSONObject colors,String accID) throws Exception
    {
        setAccountID(accID);
        String result=applyCustomizedCssSettings(colors);
        String key=MDHThreadLocal.getHelpdesk()+"";
        if((accID!=null) && (!accID.equals("0")) && result.contains("true"))
        {
            colors.put("allow_user_customization",getUserAllowedCustomizeTheme());
            // accId here is the static field set from accID above, so the two hold the same value.
            Criteria crit =new Criteria(Column.getColumn("GlobalPersonalize","KEY"),"theme_settings"+"__"+accId,QueryConstants.EQUAL);
            Long val= (Long) DBUtilities.getInstance().getResultObject("GlobalPersonalize",crit,"ID");
            if(val==null)
            {
                DataObject dObj= DataAccessUtil.getInstance().constructDataObject();

                Row row = new Row("GlobalPersonalize");
                row.set("KEY", "theme_settings" + "__" + accId);
                row.set("DATA", colors.toString());
                row.set("CREATEDBY", ServiceDeskUtil.getInstance().getUserId());
                row.set("MODIFIEDBY",ServiceDeskUtil.getInstance().getUserId());
                row.set("CREATEDTIME",new Date().getTime());
                row.set("MODIFIEDTIME",new Date().getTime());
                dObj.addRow(row);
                DataAccessUtil.getInstance().add(dObj);
                val= (Long) DBUtilities.getInstance().getResultObject("GlobalPersonalize",crit,"ID");

                Row ctRow = new Row("CustomThemeAccounts");
                ctRow.set("ACCOUNTID",accId);
                ctRow.set("THEMEID",val);
                DBUtilities.getInstance().insertRecord(ctRow);
            }
            else
            {
                UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("GlobalPersonalize");
                updtQueryImpl.setCriteria(new Criteria(Column.getColumn("GlobalPersonalize", "KEY"), "theme_settings"+"__"+accId, QueryConstants.EQUAL));
                updtQueryImpl.setUpdateColumn("DATA", colors.toString());
                ResourcesUtil.getInstance().update(updtQueryImpl);
            }
            // For account 0, or when the inherited call did not succeed, the settings are memoised
            // under the bare helpdesk key instead.
            key = accID +"_"+MDHThreadLocal.getHelpdesk();

        }

        themeSettings.put(key,colors);
        setAccountID(null);
        return result;
    }

    /**
     * This reads the database directly, bypassing the CUSTOM_THM_ACCOUNTS cache.
     */
    public Vector getAccountsWithThemes() throws Exception
    {
        return DBUtilities.getInstance().getResultVector("CustomThemeAccounts", null, "ACCOUNTID");
    }

    public String getAdminSetFontFamily()
    {
        JSONObject data=getThemeSettings();
        // Without a stored font_family, the fallback is "Roboto, Arial".
        if(data.has("font_family"))
        {
            return data.getString("font_family");
        }
        else
        {
            return "Roboto, Arial";
        }
    }

    /**
     * key1 is "<helpdesk>" for account "0", otherwise "<account>_<helpdesk>"; account 5 on
     * helpdesk 3 gives "5_3". Static keys that are set take precedence; otherwise both keys are
     * built for each call. A cache miss reads the database, and a missing row gives an empty
     * object. Exceptions are printed and also give an empty object.
     */
    public JSONObject getThemeSettings()
    {

        String accountIDInThread=AccountUtil.getInstance().getAccountIDFromThread();
        String themeKey = key1;
        if(themeKey==null) {

            if(accountIDInThread != null && accountIDInThread.equals("0")){
                themeKey = MDHThreadLocal.getHelpdesk() + "";
            }
            else{
                themeKey = accountIDInThread + "_" + MDHThreadLocal.getHelpdesk();
            }

        }

        if(themeSettings.has(themeKey))
        {
            return themeSettings.getJSONObject(themeKey);
        }

        try {
            String personalizeKey = key2;
            if(personalizeKey==null) {
                // A null thread account id throws here, and the catch below turns that into an
                // empty object.
                if (accountIDInThread.equals("0")) {
                    personalizeKey = "theme_settings";
                }
                else{
                    personalizeKey= "theme_settings" +"__"+AccountUtil.getInstance().getAccountIDFromThread();
                }
            }


                JSONObject data = getThemeSettingsFromGlobalPersonalize(personalizeKey);
                if (data != null) {
                    themeSettings.put(themeKey, data);
                    return data;
                }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return new JSONObject();
    }

    /**
     * Unlike the public overload, this takes both keys as arguments and lets exceptions reach the
     * caller.
     */
    private JSONObject getThemeSettings(String globalPersonalizeKey,String themeSettingsKey) throws Exception
    {
        if(themeSettings.has(themeSettingsKey))
        {
            return themeSettings.getJSONObject(themeSettingsKey);
        }

        JSONObject data = getThemeSettingsFromGlobalPersonalize(globalPersonalizeKey);
        if(data != null) {
            themeSettings.put(themeSettingsKey,data);
            return data;
        }

        return new JSONObject();

    }

    /**
     * Only the row that getRow returns is used, and its DATA must parse as a JSON object. No
     * matching row gives null, not an empty object.
     */
    private JSONObject getThemeSettingsFromGlobalPersonalize(String globalPersonalizeKey) throws Exception
    {
        Criteria personalizeCrit = new Criteria(Column.getColumn("GlobalPersonalize", "KEY"), globalPersonalizeKey, QueryConstants.EQUAL);
        DataObject personalizeDataDO = DBUtilities.getInstance().getRows("GlobalPersonalize", personalizeCrit);

        Row personalizeRow = null;
        if (personalizeDataDO.containsTable("GlobalPersonalize")) {
            personalizeRow = personalizeDataDO.getRow("GlobalPersonalize");
        }

        if(personalizeRow !=null) {
            JSONObject data = new JSONObject(personalizeRow.getString("DATA"));
            return data;
        }

        return null;
    }

    /**
     * Reads the helpdesk-wide settings, stored under "theme_settings" and memoised under
     * "<helpdesk>". A missing flag and any exception both default to allowing customisation.
     */
    public boolean getUserAllowedCustomizeTheme()
    {
        try {
            JSONObject data = getThemeSettings("theme_settings", MDHThreadLocal.getHelpdesk() + "");
            if(!data.has("allow_user_customization"))
            {
                return true;
            }
            return data.getBoolean("allow_user_customization");
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception when getting getUserAllowedCustomizeTheme", e);
        }

        return true;

    }
}
