/*
 * Decides whether a user on a migrated setup should see a "what's new" product tour, then serves
 * the tour's slides and records how far the user has got. Migration status comes from the first
 * UpgradeHistory row, and its FROM build sets the lower bound for which version folders under
 * custom/ProductTour/WhatsNew are offered. Each version folder holds whats_new.json with slides
 * and UserProgress.json mapping user IDs to their last slide. Migration status, the version list,
 * the tours to load and the current build's progress object are cached in static fields shared by
 * every caller. Reading or updating a tour requires the user to be a technician in some accessible
 * portal, a flag cached in the HTTP session.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class WhatsNewUtil {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static WhatsNewUtil instance = null;

    /**
     * Null until checkForMigratedSetup runs; then true when UpgradeHistory has at least one row.
     */
    private static Boolean isMigratedSetup = null;
    /**
     * Three states: null before any folder scan, true once a folder named after the current build
     * is found, false when a scan found no such folder; once false, isWhatsNewTourRequired skips
     * its checks for the life of the class.
     */
    private static Boolean build_has_whatsnew = null;
    /**
     * Cached UserProgress.json of the current build; null or empty makes isWhatsNewTourRequired
     * scan the folders again.
     */
    private static JSONObject whats_new_progressObj = null;
    /**
     * Computed once at class load from the server root directory.
     */
    private static final String WHATSNEW_PATH = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "ProductTour" + File.separator + "WhatsNew";
    private static final String CURRENT_BUILD_NUMBER = SDDataManager.getInstance().getBuildNumber();
    /**
     * Result of getToursToDisplay, computed on the first migrated call and then returned as is.
     */
    private static JSONArray tours_to_load = null;
    /**
     * Build the first recorded upgrade started from, or the current build when there is no upgrade
     * history.
     */
    private static Long firstversion = null;
    /**
     * Version folder names as Longs, sorted highest first.
     */
    private static ArrayList whatsnew_versions = null;
    private static String latest_version = null;

    /**
     * Roles checked against the user's default project role through the bridge instead of
     * isUserContainsRole.
     */
    private static final ArrayList<String> PROJECT_ROLES = new ArrayList<>(Arrays.asList("Project Admin", "Project Manager", "Team Leader", "Team Member"));

    private WhatsNewUtil() {
    }

    public static WhatsNewUtil getInstance() {
        if (instance == null) {
            instance = new WhatsNewUtil();
        }
        return instance;
    }

    /**
     * Returns true only when the setup is migrated, the current build has a WhatsNew folder, and
     * the user has no entry in that build's progress file; the file is created empty if absent.
     */
    public Boolean isWhatsNewTourRequired(Long userID) throws Exception {
        Boolean isrequired = false;
        /** whats new tour only for the migrated account **/
        Boolean isMigrated = checkForMigratedSetup();
        if (!isMigrated) {
            return false;
        }
        // Passes while the scan is undecided or has found the current build; skipped only after a
        // scan set the flag to false.
        if ((build_has_whatsnew != null && build_has_whatsnew) || build_has_whatsnew == null) {
            JSONObject progressObj = whats_new_progressObj;
            if (progressObj == null || progressObj.isEmpty()) {
                File folder = new File(WHATSNEW_PATH);
                if (folder.isDirectory()) {
                    File[] versions = folder.listFiles(File::isDirectory);
                    if (versions != null) {
                        for (File build : versions) {
                            if (build.getName().equals(CURRENT_BUILD_NUMBER)) {
                                build_has_whatsnew = true;
                                String buildPath = WHATSNEW_PATH + File.separator + CURRENT_BUILD_NUMBER + File.separator;
                                File progressJSON = new File(buildPath + "UserProgress.json");
                                if (progressJSON.exists()) {
                                    progressObj = CommonUtil.getInstance().readJSONFile(buildPath + "UserProgress.json");
                                    whats_new_progressObj = progressObj;
                                } else {
                                    // Seeds the new file with {} so later reads parse an object
                                    // rather than an empty file.
                                    if (progressJSON.createNewFile()) {
                                        progressObj = new JSONObject();
                                        CommonUtil.getInstance().writeFile(buildPath + "UserProgress.json", String.valueOf(new JSONObject()), buildPath);
                                        whats_new_progressObj = progressObj;
                                    }
                                }
                            } else if (!Boolean.TRUE.equals(build_has_whatsnew)) {
                                build_has_whatsnew = false;
                            }
                        }
                    }
                }

            }
            // Example: progress {"42":{"lastSlide":"3"}} gives false for user 42 and true for user
            // 7; with no folder for the current build progressObj stays null and the result is
            // false.
            if (progressObj != null && !progressObj.has(String.valueOf(userID))) {
                isrequired = true;
            }
        }
        return isrequired;
    }

    public JSONArray getToursToDisplay() throws Exception {
        if (tours_to_load == null) {
            JSONArray tours = new JSONArray();
            // The empty list for a non-migrated setup is not stored in tours_to_load.
            if (!checkForMigratedSetup()) {
                return tours;
            }
            // Long.valueOf throws NumberFormatException if the build number is not numeric.
            Long current_build = Long.valueOf(CURRENT_BUILD_NUMBER);
            getWhatsNewVersions();
            for (Object obj : whatsnew_versions) {
                Long version = (Long) obj;
                // Example: firstversion 14000, folders 14500, 14300, 14000 and current build 14400
                // give only "14300"; 14500 is newer than the build and 14000 is not newer than the
                // first version.
                if (firstversion < version && version <= current_build) {
                    tours.put(String.valueOf(version));
                }
            }
            tours_to_load = tours;
        }
        return tours_to_load;
    }

    private Boolean checkForMigratedSetup() throws Exception {
        if (isMigratedSetup == null || firstversion == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
            sql.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"));
            sql.addSelectColumn(Column.getColumn("UpgradeHistory", "FROM"));
            // One row, taken in UPGRADEID order by the sort below, so FROM is the build of the
            // first recorded upgrade.
            sql.setRange(new Range(0, 1));
            sql.addSortColumn(new SortColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"), true));

            DataObject dobj = DataAccessUtil.getInstance().get(sql);
            isMigratedSetup = !dobj.isEmpty();
            // With no history firstversion equals the current build, so getToursToDisplay selects
            // no versions.
            firstversion = dobj.isEmpty() ? Long.valueOf(CURRENT_BUILD_NUMBER) : (Long) dobj.getFirstRow("UpgradeHistory").get("FROM");
        }
        return isMigratedSetup;
    }


    /**
     * Keeps only slides of type "group" and, within each, the entries the user's roles allow;
     * other slide types are dropped.
     */
    public JSONArray getRoleBasedSlides(JSONArray slides, Long userID) throws Exception {
        JSONArray tour = new JSONArray();
        ServiceDeskUtil.getInstance();
        Map portals = MDHSettings.getInstance().getAccessiblePortals(userID);
        // Admin status is checked once with an empty module name and reused for every entry.
        Boolean isAdmin = checkForUserRolesinESM(new JSONArray().put("SDAdmin"), userID, "", portals, false);

        int sl_len = slides.length();
        for (int i = 0; i < sl_len; i++) {
            JSONObject slide = slides.getJSONObject(i);
            String type = slide.optString("type");
            if ("group".equals(type)) {
                JSONArray group = new JSONArray();
                JSONArray data = slide.getJSONArray("data");
                int dt_len = data.length();
                for (int j = 0; j < dt_len; j++) {
                    JSONObject groupslide = data.getJSONObject(j);
                    // Entries are visible to admins unless they set SDAdmin to false.
                    Boolean sdAdmin = groupslide.optBoolean("SDAdmin", true);
                    JSONArray roles = groupslide.has("roles") ? (JSONArray) groupslide.get("roles") : null;
                    // An entry with no "roles" array is shown to every user.
                    Boolean add = roles == null ? true : false;
                    String module = groupslide.optString("module", "");
                    if (roles != null) {
                        add = checkForUserRolesinESM(roles, userID, module, portals, false);
                    }
                    if (sdAdmin == false && isAdmin == true) {
                        add = false;
                    }
                    if (add) {
                        group.put(groupslide);
                    }
                }
                // The input slide object itself is changed, so the caller's array sees the
                // filtered data.
                slide.remove("data");
                slide.put("data", group);
                tour.put(slide);
            }
        }
        return tour;
    }

    /** checks user have given roles in any of the portals -> return true if user has at least one role **/
    public Boolean checkForUserRolesinESM(JSONArray roles, Long userID, String module, Map portals, Boolean checkforTech) {
        // True as soon as any role matches in any portal; otherwise the value from the last check
        // made.
        Boolean result = false;
        // Saved so the finally block can restore the caller's helpdesk.
        Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
        try {
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            for (Object helpdeskid : portals.keySet()) {
                // Each check runs against one portal by switching the thread-local helpdesk.
                MDHThreadLocal.setHelpdeskId((Long) helpdeskid);
                if (!checkforTech) {
                    for (Object role : roles) {
                        // The module is checked per role and per portal; a disabled module skips
                        // every role in that portal.
                        if (sdUtil.isModuleEnabled(module)) {
                            if ("SDOrgAdmin".equals(role)) {
                                result = MDHSettings.getInstance().isOrganizationAdmin();
                            } else if (PROJECT_ROLES.contains(role) && sdUtil.isServiceDeskBuild()) {
                                // The bridge class is loaded by name and instantiated on each
                                // matching role.
                                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) (Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
                                result = sdpBridge.getUserDefaultProjectRoleString(userID).equals(role);
                            } else {
                                result = sdUtil.isUserContainsRole((String) role, userID);
                            }
                            if (result) {
                                return result;
                            }
                        }
                    }
                } else {
                    // Technician mode ignores roles and module, which is why callers pass null
                    // roles.
                    result = sdUtil.isTechnician();
                    if (result) {
                        return result;
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are printed and the last result is returned instead of being thrown.
            e.printStackTrace();
        } finally {
            // Runs on early returns too, so the thread never keeps another portal's helpdesk.
            MDHThreadLocal.setHelpdeskId(currentHelpdeskID);//Reverting back original helpdeskid after task is done
        }
        return result;
    }


    /**
     * Returns null when no version folders exist.
     */
    public static String getWhatsNewLatestVersion() {
        if (latest_version == null) {
            getWhatsNewVersions();
        }
        return latest_version;
    }

    private static void getWhatsNewVersions() {
        if (whatsnew_versions == null || latest_version == null) {
            String buildPath = WHATSNEW_PATH + File.separator;
            File whatsNewFolder = new File(buildPath);
            ArrayList buildnumbers = new ArrayList();
            if (whatsNewFolder.exists() && whatsNewFolder.isDirectory()) {
                File[] versions = whatsNewFolder.listFiles(File::isDirectory);
                if (versions != null) {
                    for (File folder : versions) {
                        // Every subfolder name must parse as a Long; a non-numeric name throws
                        // NumberFormatException.
                        buildnumbers.add(Long.valueOf(folder.getName()));
                    }
                }
            }
            // Sorted highest first so index 0 is the latest version.
            Collections.sort(buildnumbers, Collections.reverseOrder());
            whatsnew_versions = buildnumbers;
        }
        if (latest_version == null && !whatsnew_versions.isEmpty()) {
            latest_version = String.valueOf(whatsnew_versions.get(0));
        }
    }

    /**
     * Makes the next isWhatsNewTourRequired call read the progress file again.
     */
    public Boolean dropProgressCacheObj() {
        whats_new_progressObj = null;
        return true;
    }

    /**
     * Canonical paths resolve ".." and links before comparing; the appended separator rejects a
     * sibling such as WhatsNew2 and the WhatsNew folder itself.
     */
    private static boolean isInsideWhatsNewFolder(File dir) throws IOException {
        String base = new File(WHATSNEW_PATH).getCanonicalPath() + File.separator;
        return dir.getCanonicalPath().startsWith(base);
    }

    /**
     * Returns the slides filtered for the user plus their last slide, or null when not migrated,
     * not a technician, not a service desk build, or the version folder is invalid.
     */
    public JSONObject getWhatsNewTour(HttpSession session, String version) throws Exception {
        if (!checkForMigratedSetup()) {
            return null;
        }
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long userId = sdUtil.getUserId();
        // The technician flag is computed once per session and reused by later calls.
        if (session.getAttribute("IS_USER_TECH_INANYPORTAL") == null) {
            Map portals = MDHSettings.getInstance().getAccessiblePortals(userId);
            session.setAttribute("IS_USER_TECH_INANYPORTAL", checkForUserRolesinESM(null, userId, "", portals, true));
        }
        Boolean isTech = (Boolean) session.getAttribute("IS_USER_TECH_INANYPORTAL");
        if (!isTech || !sdUtil.isServiceDeskBuild()) {
            return null;
        }
        CommonUtil cmUtil = CommonUtil.getInstance();
        String userID = String.valueOf(userId);
        String buildPath = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "ProductTour" + File.separator + "WhatsNew" + File.separator + version + File.separator;
        File buildDir = new File(buildPath);
        // Example: version "../x" resolves outside WhatsNew and gives null.
        if (isInsideWhatsNewFolder(buildDir) && buildDir.exists() && buildDir.isDirectory()) {
            JSONArray slides = cmUtil.readJSONArrayFile(buildPath + "whats_new.json");
            // Users without a progress entry start at slide "0".
            String lastSlide = "0";
            File file = new File(buildPath + "UserProgress.json");
            if (file.exists()) {
                JSONObject progress = cmUtil.readJSONFile(buildPath + "UserProgress.json");
                if (progress.has(userID)) {
                    lastSlide = progress.getJSONObject(userID).getString("lastSlide");
                }
            }
            JSONArray roleslides = getRoleBasedSlides(slides, Long.valueOf(userID));
            JSONObject slideObj = new JSONObject().put("slides", roleslides).put("lastSlide", lastSlide);
            return slideObj;
        }
        return null;
    }

    /**
     * Returns null for a non-migrated setup, false when the user or folder does not qualify or an
     * error occurs, true after a write.
     */
    public Boolean updateLastSlide(HttpSession session, String slideID, String version) {
        try {
            if (!checkForMigratedSetup()) {
                return null;
            }
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            CommonUtil cmUtil = CommonUtil.getInstance();
            Long userId = sdUtil.getUserId();
            if (session.getAttribute("IS_USER_TECH_INANYPORTAL") == null) {
                Map portals = MDHSettings.getInstance().getAccessiblePortals(userId);
                session.setAttribute("IS_USER_TECH_INANYPORTAL", checkForUserRolesinESM(null, userId, "", portals, true));
            }

            Boolean isTech = (Boolean) session.getAttribute("IS_USER_TECH_INANYPORTAL");
            if (!isTech || !ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                return false;
            }

            String userID = String.valueOf(userId);
            String buildPath = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "ProductTour" + File.separator + "WhatsNew" + File.separator + version + File.separator;
            File buildDir = new File(buildPath);
            if (!isInsideWhatsNewFolder(buildDir) || !buildDir.exists() || !buildDir.isDirectory()) {
                return false;
            }
            // The class lock keeps read-modify-write of the progress file in order among calls
            // inside this process.
            synchronized (WhatsNewUtil.class) {
                File file = new File(buildPath + "UserProgress.json");
                if (!file.exists()) {
                    // A first-time user is stored at "0" rather than slideID; later calls store
                    // the given slide.
                    JSONObject userData = new JSONObject().put("lastSlide", "0");
                    JSONObject data = new JSONObject().put(userID, userData);
                    cmUtil.writeFile(buildPath + "UserProgress.json", String.valueOf(data), buildPath);
                } else {
                    JSONObject progress = cmUtil.readJSONFile(buildPath + "UserProgress.json");
                    if (progress.has(userID)) {
                        progress.getJSONObject(userID).put("lastSlide", slideID);
                    } else {
                        // The first call for a user registers them at "0"; slideID is stored only
                        // on later calls.
                        progress.put(userID, new JSONObject().put("lastSlide", "0"));
                    }
                    cmUtil.writeFile(buildPath + "UserProgress.json", String.valueOf(progress), buildPath);
                    // Clears the cached progress so isWhatsNewTourRequired reads the file again
                    // and sees the user's entry.
                    dropProgressCacheObj();
                }
            }
        } catch (Exception e) {
            // Errors are printed and reported as false.
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
