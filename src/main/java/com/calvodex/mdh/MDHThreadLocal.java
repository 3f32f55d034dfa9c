package com.calvodex.mdh;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;

import java.util.HashMap;
import java.util.Locale;

/**
 * Per-thread request context: one HashMap per thread holds the helpdesk, user, flags, locale and
 * extra info. Pooled threads keep this map until remove() is called.
 */
public class MDHThreadLocal {

    /**
     * Represents a portalId identified/selected for the current thread.
     */
    private static final String              PORTALID                                         = "portalId";
    /**
     * Represents the user ID for the current request.
     */
    private static final String              USERID                                           = "userId";
    /**
     * Represents the flag to return only the common data of the helpdesk.
     */
    private static final String              FETCH_ONLY_COMMON_DATA                           = "fetchOnlyCommonData";
    /**
     * Represents the flag of skipping User validation
     */
    private static final String              SKIP_USER_VALIDATION                             = "SkipUserValidation";
    /**
     * Represents the flag to check whether this request is from web.
     */
    private static final String              IS_REQUEST_FROM_WEB                              = "WEBREQ";
    private static final String              IS_REQUEST_FROM_SDP_MOBILE_NATIVE                = "isReqFromSDPMobileNative";
    
    /**
     * Represents a Map that can contain the additional info with objects
     */
    private static final String 			ADDITIONAL_INFO_MAP					     = "ADDITIONAL_INFO_MAP";
    
    private static final String 			IS_ORG_ADMIN_OPERATION_ENABLED			     = "IS_ORG_ADMIN_OPERATION_ENABLED";
    
    /**
     * Represents the locale of the user for the current request
     */
    private static final String LOCALE = "LOCALE";
    
    private static final String INTEGRATION_KEY = "INTEGRATION_KEY";
    
    private static final String EXISTING_ORGADMIN_OPERATION = "existing_orgadmin_operation";

    private static final String CAN_SKIP_ESM_CHECK = "CAN_SKIP_ESM_CHECK";

    private static final String IS_AI_AGENT_ENABLED = "IS_AI_AGENT_ENABLED";

    private static final String IS_ESM_ACCESS_AUTHORIZED_BY_FILTER = "IS_ESM_ACCESS_AUTHORIZED_BY_FILTER";

    private static final String IS_REPORT_SCHEDULED_OR_DASHBOARD = "IS_REPORT_SCHEDULED_OR_DASHBOARD";
    
    /**
     * Each thread gets its own empty map on first access. Getters on a thread that never called
     * setThreadLocal see nulls, which the Boolean getters turn into FALSE.
     */
    private static final ThreadLocal THREAD_LOCAL = new ThreadLocal() {
        @Override
        public HashMap initialValue() {
            return new HashMap();
        }
    };

    /**
     * Resets user, helpdesk, flags and locale to defaults and replaces the additional-info map,
     * which drops any earlier extra info. Web, mobile-native and integration-key entries keep
     * their earlier values.
     */
    private static void set(Long portalId, Long userId){
        HashMap portalDetails = (HashMap) THREAD_LOCAL.get();
        portalDetails.put(PORTALID, portalId);
        portalDetails.put(USERID, userId);
        portalDetails.put(FETCH_ONLY_COMMON_DATA, Boolean.FALSE);
        portalDetails.put(SKIP_USER_VALIDATION, Boolean.FALSE);
        portalDetails.put(IS_ORG_ADMIN_OPERATION_ENABLED, Boolean.FALSE);
        portalDetails.put(LOCALE, Locale.getDefault());
        portalDetails.put(ADDITIONAL_INFO_MAP, new HashMap());
        THREAD_LOCAL.set(portalDetails);
    }

    /**
     * Set ThreadLocal to use in MDH
     *
     * @param portalId
     * @param userId
     */
    public static void setThreadLocal(Long portalId, Long userId) {
        set(portalId, userId);
    }

    /**
     * Sets the provided helpdeskId in the current thread's {@link HashMap}.
     *
     * @param helpdeskid {@link Long} the current helpdeskId which will be used to load the data
     */
    public static void setHelpdeskId(Long helpdeskid) {
        ((HashMap) THREAD_LOCAL.get()).put(PORTALID, helpdeskid);
    }

    /**
     * The helpdesk id is stored before the credential work. If that work throws, the earlier id is
     * put back and the exception is rethrown unchecked.
     */
    public static void loadHelpdeskDetails(Long helpdeskid) {
        Long previousHelpdeskId = getHelpdesk();
        setHelpdeskId(helpdeskid);
        // The credential is rebuilt only for a non-null helpdesk on a web request while no
        // helpdesk is being created.
        if (helpdeskid != null && isRequestFromWeb() && !MDHSettings.getInstance().isHelpDeskCreationInProcess()) {
            try {
                Credential cred = AuthUtil.getUserCredential();
                if (cred != null) {
                    WritableCredential wcr = new WritableCredential();
                    wcr.setUserId(cred.getUserId());
                    wcr.setLoginId(cred.getLoginId());
                    wcr.setAccountId(cred.getAccountId());
                    wcr.setLoginName(cred.getLoginName());
                    wcr.setServiceName(cred.getServiceName());
                    wcr.setDomainName(cred.getDomainName());
                    // Time zone and locale are optional on the credential. When absent, the copy
                    // leaves them unset instead of failing.
                    if (cred.getUserTimeZone() != null) {
                        wcr.setTimeZone(cred.getUserTimeZone().getID());
                    }
                    if (cred.getUserLocale() != null) {
                        wcr.setCountryCode(cred.getUserLocale().getCountry());
                        wcr.setLangCode(cred.getUserLocale().getLanguage());
                    }
                    // Roles are added before the transform so the credential stored back carries
                    // them.
                    MDHUsers.getInstance().addRolesForUser(wcr);
                    AuthUtil.setUserCredential(AuthUtil.transform(wcr));
                }
            } catch (Exception e) {
                setHelpdeskId(previousHelpdeskId);
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * Sets the provided userId in the current thread's {@link HashMap}.
     *
     * @param userId {@link Long} the current userId
     */
    public static void setUserId(Long userId) {
        ((HashMap) THREAD_LOCAL.get()).put(USERID, userId);
    }

    /**
     * set to skip the user validation
     *
     * @param skipValidation
     */
    public static void setUserSkipValidation(Boolean skipValidation) {
        ((HashMap) THREAD_LOCAL.get()).put(SKIP_USER_VALIDATION, skipValidation);
    }

    /**
     * Controls data fetching for the helpdesk.<BR>
     * By default, the method {@link #fetchOnlyCommonData(Boolean)} is initialized with Boolean.FALSE.
     * If the provided parameter is Boolean.TRUE,
     * it fetches only the common data of the helpdesk otherwise it fetches both common & customized data.
     *
     * @param fetchCommonData {@link Boolean} value to control the data
     */
    public static void fetchOnlyCommonData(Boolean fetchCommonData) {
        ((HashMap) THREAD_LOCAL.get()).put(FETCH_ONLY_COMMON_DATA, fetchCommonData);
    }

    /**
     * INTERNAL METHOD TO CHECK FETCH OF ONLY COMMON DATA IN THE LOAD METHODS, APIs SHOULD NOT USE THIS
     *
     * @return a boolean indicating of only common data has to be fetched
     */
    protected static Boolean isOnlyCommonDataToBeFetched() {
        // An absent flag counts as FALSE, so this works on a thread that never called
        // setThreadLocal.
        Boolean fetchOnlyCommonData = (Boolean) ((HashMap) THREAD_LOCAL.get()).get(FETCH_ONLY_COMMON_DATA);
        if (fetchOnlyCommonData == null) {
            fetchOnlyCommonData = Boolean.FALSE;
        }
        return fetchOnlyCommonData;
    }

    /**
     * @return a boolean indicating whether the user validation is to be skipped
     */
    public static Boolean skipUserValidation() {
        Boolean skipValidation = (Boolean) ((HashMap) THREAD_LOCAL.get()).get(SKIP_USER_VALIDATION);
        if (skipValidation == null) {
            skipValidation = Boolean.FALSE;
        }
        return skipValidation;
    }

    public static void setOrgAdminOperation(Boolean isEnable) {
    	((HashMap) THREAD_LOCAL.get()).put(IS_ORG_ADMIN_OPERATION_ENABLED, isEnable);
    }
    
    /**
     * TRUE only when MDH is set up and the current user has the SDOrgAdmin role. Any exception is
     * printed and gives FALSE.
     */
    public static Boolean isESMDirectory() {
    	try {
    		if(MDHSettings.getInstance().isMDHSetup()) {
    			if(MDHUsers.getInstance().getRolesForUser(getUserId()).contains("SDOrgAdmin")) {
    				return Boolean.TRUE;
    			}
    		}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	return Boolean.FALSE;
    }
    
    public static Boolean isOrgAdminOperationEnabled() {
    	Boolean isOrgAdminOperationEnabled = (Boolean) ((HashMap) THREAD_LOCAL.get()).get(IS_ORG_ADMIN_OPERATION_ENABLED);
    	if(isOrgAdminOperationEnabled == null) {
    		isOrgAdminOperationEnabled = Boolean.FALSE;
    	}
    	// The flag alone is not enough; the helpdesk id must also be negative. For example, flag
    	// TRUE with helpdesk 42 gives false, and with -42 gives true.
    	return isOrgAdminOperationEnabled && getHelpdesk() != null && getHelpdesk() < 0;
    }

    /**
     * This method is used to set whether the current thread request is triggered from web
     *
     * @param isRequestFromWeb pass true if the current request is triggered from web
     */
    protected static void setWebRequest(Boolean isRequestFromWeb) {
        ((HashMap) THREAD_LOCAL.get()).put(IS_REQUEST_FROM_WEB, isRequestFromWeb);
    }

    /**
     * This method is used to get whether the current thread request is triggered from web
     *
     * @return a Boolean
     */
    public static Boolean isRequestFromWeb() {
        Boolean isRequestFromWeb = (Boolean) ((HashMap) THREAD_LOCAL.get()).get(IS_REQUEST_FROM_WEB);
        if (isRequestFromWeb == null) {
            isRequestFromWeb = Boolean.FALSE;
        }
        return isRequestFromWeb;
    }

    /**
     * Returns the thread's live map, so a caller's changes alter this thread's state.
     */
    public static HashMap get() {
        return (HashMap) THREAD_LOCAL.get();
    }

    /**
     * This method returns the helpdeskId set for the current thread
     *
     * @return a {@link Long} value of helpdeskId if exists.<BR> Null, if nothing exists.
     */
    public static Long getHelpdesk() {
        return (Long) ((HashMap) THREAD_LOCAL.get()).get(PORTALID);
    }


    /**
     * This method returns the userId set for the current thread
     *
     * @return a {@link Long} value of userId if exists.<BR> Null, if nothing exists.
     */
    public static Long getUserId() {
        return (Long) ((HashMap) THREAD_LOCAL.get()).get(USERID);
    }

    /**
     * This method will remove the current {@link MDHThreadLocal} and must be invoked at the end of the thread execution.
     */
    public static void remove() {
        THREAD_LOCAL.remove();
    }

    /**
     * Stores null rather than deleting the key; getHelpdesk returns null either way.
     */
    public static void removeHelpdesk() {
        setHelpdeskId(null);
    }

    public static void removeUser() {
        setUserId(null);
    }

    protected static void setSDPMobileNativeRequest(Boolean isSDPMobileNative) {
        ((HashMap) THREAD_LOCAL.get()).put(IS_REQUEST_FROM_SDP_MOBILE_NATIVE, isSDPMobileNative);
    }

    public static Boolean isRequestFromSDPMobileNative() {
        Boolean isRequestFromWeb = (Boolean) ((HashMap) THREAD_LOCAL.get()).get(IS_REQUEST_FROM_SDP_MOBILE_NATIVE);
        if (isRequestFromWeb == null) {
            isRequestFromWeb = Boolean.FALSE;
        }
        return isRequestFromWeb; 
    }

    /**
     * Null keys and null values are ignored. The map is created if missing, for example before
     * setThreadLocal.
     */
    public static void setAdditionalInfo(String key, Object value) {
    	if(key != null && value != null) {
	    	HashMap additionalInfoMap = (HashMap) ((HashMap) THREAD_LOCAL.get()).get(ADDITIONAL_INFO_MAP);
	    	if(additionalInfoMap == null) {
	    		additionalInfoMap = new HashMap();
	    	}
	    	additionalInfoMap.put(key, value);
	        ((HashMap) THREAD_LOCAL.get()).put(ADDITIONAL_INFO_MAP, additionalInfoMap);
    	}
    }
    
    /**
     * Returns null for an unknown key or when no additional-info map exists.
     */
    public static Object getAdditionalInfo(String key) {
    	Object toReturn = null;
    	if(key != null) {
	    	HashMap additionalInfoMap = (HashMap) ((HashMap) THREAD_LOCAL.get()).get(ADDITIONAL_INFO_MAP);
	    	if(additionalInfoMap != null && additionalInfoMap.containsKey(key)) {
	    		toReturn =	additionalInfoMap.get(key);
	    	}
    	}
    	return toReturn;
    }
    
    public static void removeAdditionalInfo(String key) {
    	if(key != null) {
	    	HashMap additionalInfoMap = (HashMap) ((HashMap) THREAD_LOCAL.get()).get(ADDITIONAL_INFO_MAP);
	    	if(additionalInfoMap != null) {
	    		additionalInfoMap.remove(key);
	    	}
    	}
    } 
    
    public static void setLocale(Locale localStr) {
    	((HashMap) THREAD_LOCAL.get()).put(LOCALE, localStr);
    }
    
    public static Locale getLocale() {
    	return (Locale) ((HashMap) THREAD_LOCAL.get()).get(LOCALE);
    }
    
    protected static void setIntegrationKey(String techKey) {
    	((HashMap) THREAD_LOCAL.get()).put(INTEGRATION_KEY, techKey);
    }
    
    public static String getIntegrationKey() {
    	return (String) ((HashMap) THREAD_LOCAL.get()).get(INTEGRATION_KEY);
    }
    
    /**
     * Saves the earlier flag under EXISTING_ORGADMIN_OPERATION so disableOrgAdminOperation can
     * restore it. For example, helpdesk 42 becomes -42.
     */
    public static void enableOrgAdminOperation() {
    	// If org admin mode is already on, this is skipped, so a second call cannot negate the id
    	// back to positive.
    	if(!isOrgAdminOperationEnabled()) {
    		// Org admin operations are marked by a negated helpdesk id
    		Long portalId = getHelpdesk();
    		portalId = portalId != null ? -portalId : null;
    		Boolean isOrgAdminOperationEnabled = (Boolean) ((HashMap) THREAD_LOCAL.get()).get(IS_ORG_ADMIN_OPERATION_ENABLED);
    		setAdditionalInfo(EXISTING_ORGADMIN_OPERATION, isOrgAdminOperationEnabled);
    		setOrgAdminOperation(Boolean.TRUE);
    		setHelpdeskId(portalId);
    	}
    }
    
    /**
     * Acts only after enableOrgAdminOperation saved state. It restores the id as its absolute
     * value (-42 becomes 42), then restores the earlier flag and drops the saved entry.
     */
    public static void disableOrgAdminOperation() {
    	HashMap additionalInfoMap = (HashMap) ((HashMap) THREAD_LOCAL.get()).get(ADDITIONAL_INFO_MAP);
    	if(additionalInfoMap != null && additionalInfoMap.containsKey(EXISTING_ORGADMIN_OPERATION)) {
    		Long portalId = getHelpdesk();
    		portalId = portalId != null ? Math.abs(portalId) : null;
    		setHelpdeskId(portalId);
    		setOrgAdminOperation((Boolean) getAdditionalInfo(EXISTING_ORGADMIN_OPERATION));
    		removeAdditionalInfo(EXISTING_ORGADMIN_OPERATION);
    	}
    }

    /**
     * Whether the help desk access check of the queries may be skipped on this thread (null when never set).
     */
    public static Boolean getCanSkipEsmCheck() {
        return (Boolean) ((HashMap) THREAD_LOCAL.get()).get(CAN_SKIP_ESM_CHECK);
    }

    public static void setCanSkipEsmCheck(Boolean canSkip) {
        ((HashMap) THREAD_LOCAL.get()).put(CAN_SKIP_ESM_CHECK, canSkip);
    }

    public static Boolean isAIAgentEnabled() {
        return Boolean.TRUE.equals(((HashMap) THREAD_LOCAL.get()).get(IS_AI_AGENT_ENABLED));
    }

    public static void setAIAgentEnabled(Boolean enabled) {
        ((HashMap) THREAD_LOCAL.get()).put(IS_AI_AGENT_ENABLED, enabled);
    }

    public static Boolean isEsmAccessAuthorizedByFilter() {
        return Boolean.TRUE.equals(((HashMap) THREAD_LOCAL.get()).get(IS_ESM_ACCESS_AUTHORIZED_BY_FILTER));
    }

    public static void setReportScheduledOrDashboard(Boolean isScheduledOrDashboard) {
        ((HashMap) THREAD_LOCAL.get()).put(IS_REPORT_SCHEDULED_OR_DASHBOARD, isScheduledOrDashboard);
    }
}
