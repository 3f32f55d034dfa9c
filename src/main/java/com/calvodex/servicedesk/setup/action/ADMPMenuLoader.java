/*
 * Builds a JSON object listing the ADManager Plus integration menus the current user may open,
 * grouped under two localized headings. It looks up that application's id and walks every menu
 * from the menu details, keeping those whose APP_ID matches and that are enabled. A kept menu is
 * allowed when it is open to all roles or the user holds any role listed for it. Allowed menus
 * become name and URL pairs, filed by internal name into a user-management or
 * file-server-management array. A heading is added only when its array is non-empty.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.admin.SDPAPIAssociatedApplicationsUtil;

import java.util.Arrays;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADMPMenuLoader {

    /**
     * Internal names that route a menu into the user-management group; an allowed menu whose name
     * is in neither array is dropped.
     */
    public static String[] uSER_MANAGEMENT_MENU_INTERNAL_NAMES = {"admp_create_user","admp_delete_users","admp_enable_users","admp_disable_users","admp_reset_user_password","admp_unlock_users","admp_modify_department","admp_modify_manager","admp_add_to_group","admp_remove_from_group"};
    public static String[] fILE_SERVER_MANAGEMENT_MENU_INTERNAL_NAMES = {"admp_set_folder_permissions","admp_remove_folder_permissions"};

    public JSONObject getAllowedAdmpMenus(HttpServletRequest request) {

        JSONArray umMenus = new JSONArray();
        JSONArray fsmMenus = new JSONArray();
        JSONObject allowedMenus = new JSONObject();

        try {

            // If no id is found, the comparison below matches no menu and the result stays empty.
            Long admpAppId = SDPAPIAssociatedApplicationsUtil.getInstance().getAssociatedAppId("ADManager Plus");

            JSONObject menuDetails = RequestActionExecutionUtil.getInstance().getAllMenuDetails();
            JSONArray menuArray = menuDetails.getJSONArray("MENUS");

            for (int i = 0; i < menuArray.length(); i++) {
                JSONObject menu = menuArray.getJSONObject(i);

                if (menu.has("APP_ID")) {
                    Long appId = menu.getLong("APP_ID");

                    if (admpAppId != null && appId != null && admpAppId.equals(appId)) {
                        // getBoolean, getLong and getString throw when a key is missing or
                        // mistyped, which aborts the whole loop; the catch then returns an empty
                        // object because headings are only added after the loop.
                        Boolean isEnabled = menu.getBoolean("ISENABLED");
                        Boolean allRoles = menu.getBoolean("ALL_ROLES");
                        Long menuId = menu.getLong("MENUID");
                        String menuInternalName = menu.getString("INTERNAL_NAME");
                        // For example, MENUID 42 gives the URL "Integration.do?menuId=42".
                        String menuUrl = "Integration.do?menuId=" + String.valueOf(menuId);
                        String menuName = menu.getString("NAME");

                        if (isEnabled) {
                            Boolean isAllowed = false;

                            // ALL_ROLES true skips the role check entirely.
                            if (allRoles) {
                                isAllowed = true;
                            } else if (menu.has("ROLES")) {
                                JSONObject roles = menu.getJSONObject("ROLES");
                                // Only the values of ROLES are used, as role names; the keys are
                                // ignored, and the first role the user holds ends the search.
                                Iterator itr = roles.keys();

                                while (itr.hasNext()) {
                                    String key = (String) itr.next();
                                    String roleName = roles.getString(key);
                                    if (ServiceDeskUtil.getInstance().isUserContainsRole(roleName)) {
                                        isAllowed = true;
                                        break;
                                    }
                                }
                            }

                            if (isAllowed) {
                                JSONObject allowedMenu = new JSONObject();
                                allowedMenu.put("MENU_NAME", menuName);
                                allowedMenu.put("MENU_URL", menuUrl);

                                // The user-management list is checked first, so a name present in
                                // both arrays would only be filed there.
                                if (Arrays.asList(uSER_MANAGEMENT_MENU_INTERNAL_NAMES).contains(menuInternalName)) {
                                    umMenus.put(allowedMenu);
                                } else if (Arrays.asList(fILE_SERVER_MANAGEMENT_MENU_INTERNAL_NAMES).contains(menuInternalName)) {
                                    fsmMenus.put(allowedMenu);
                                }
                            }
                        }
                    }
                }
            }

            if(umMenus.length() != 0) {
                // The heading is a localized string from the request's bundle, so the keys of the
                // returned object change with the user's locale.
                allowedMenus.put(ResourcesUtil.getInstance().getResourceBundle(request).getString("admp.user_management"), umMenus);
            }

            if(fsmMenus.length() != 0) {
                allowedMenus.put(ResourcesUtil.getInstance().getResourceBundle(request).getString("admp.file_server_management"), fsmMenus);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return allowedMenus;
    }
}
