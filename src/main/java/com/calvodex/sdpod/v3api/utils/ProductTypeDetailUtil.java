/*
 * Answers whether a string is the API name, API plural name, display name or display plural name
 * of any known module, and reads single fields from a module object. Each name check builds an
 * exact-match predicate on one SDModule field and asks SDModuleUtil for every module that passes
 * it; the check is true when CommonUtil.isValidCollection accepts that filtered list. The field
 * readers share one rule: a null module yields null instead of throwing. One lazily created shared
 * instance serves all callers through getInstance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.List;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProductTypeDetailUtil {

    private static final Logger LOGGER = Logger.getLogger(ProductTypeDetailUtil.class.getName());

    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    private static ProductTypeDetailUtil util = null;
    /**
     * If construction throws, the error is logged and null is returned, so a later call tries
     * again.
     */
    public static ProductTypeDetailUtil getInstance() {
        if (util == null) {
            try {
                util = new ProductTypeDetailUtil();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        return util;
    }

    /**
     * A name rejected by CommonUtil.isValidString gives false without querying the module list;
     * otherwise the match is exact and case-sensitive, so "Asset" does not match "asset".
     */
    public boolean isModuleAPIName(String moduleAPIName) throws Exception {
        if (CommonUtil.isValidString(moduleAPIName)) {
            // equals is called on the argument, which is known to pass the validity check, so a
            // module whose name is null simply fails the predicate instead of throwing.
            Predicate<SDModule> predicate = m -> moduleAPIName.equals(m.getName());
            List<SDModule> sdModuleDetailList = SDModuleUtil.getAllModuleListByPredicate(predicate);
            return CommonUtil.isValidCollection(sdModuleDetailList);
        }
        return false;
    }

    public boolean isModuleAPIPluralName(String moduleAPIPluralName) throws Exception {
        if (CommonUtil.isValidString(moduleAPIPluralName)) {
            Predicate<SDModule> predicate = m -> moduleAPIPluralName.equals(m.getApiPluralName());
            List<SDModule> sdModuleDetailList = SDModuleUtil.getAllModuleListByPredicate(predicate);
            return CommonUtil.isValidCollection(sdModuleDetailList);
        }
        return false;
    }

    public boolean isModuleDisplayName(String moduleDisplayName) throws Exception {
        if (CommonUtil.isValidString(moduleDisplayName)) {
        	
            // Same lookup as the API-name check, but it compares against the module's display
            // value.
            Predicate<SDModule> predicate = m -> moduleDisplayName.equals(m.getDisplayValue());
            List<SDModule> sdModuleDetailList = SDModuleUtil.getAllModuleListByPredicate(predicate);
            return CommonUtil.isValidCollection(sdModuleDetailList);
        }
        return false;
    }

    public boolean isModuleDisplayPluralName(String moduleDisplayPluralName) throws Exception {
        if (CommonUtil.isValidString(moduleDisplayPluralName)) {
            Predicate<SDModule> predicate = m -> moduleDisplayPluralName.equals(m.getDisplayPluralName());
            List<SDModule> sdModuleDetailList = SDModuleUtil.getAllModuleListByPredicate(predicate);
            return CommonUtil.isValidCollection(sdModuleDetailList);
        }
        return false;
    }

    /**
     * Every reader below returns null for a null module and otherwise returns the matching
     * getter's value unchanged.
     */
    public Long getModuleID(SDModule moduleDetail) {
        return moduleDetail == null ? null : moduleDetail.getId();
    }

    public String getApiName(SDModule moduleDetail) {
        return moduleDetail == null ? null : moduleDetail.getName();
    }

    public String getApiPluralName(SDModule moduleDetail) {
       return moduleDetail == null ? null : moduleDetail.getApiPluralName();
    }

    public String getDisplayName(SDModule moduleDetail) {
        return moduleDetail == null ? null : moduleDetail.getDisplayValue();
    }

    public String getDisplayPluralName(SDModule moduleDetail) {
        return moduleDetail == null ? null : moduleDetail.getDisplayPluralName();
    }

    public Long getCategoryID(SDModule moduleDetail) {
        return moduleDetail == null ? null : moduleDetail.getCategoryId();
    }

    public String getCategoryName(SDModule moduleDetail) {
         return moduleDetail == null ? null : moduleDetail.getCategoryName();
    }

    public Long getIconID(SDModule moduleDetail) {
        return moduleDetail == null ? null : moduleDetail.getIcon();
    }

}
