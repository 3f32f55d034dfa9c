/*
 * Import agent for a standard module. Access to the wizard needs an upload_to config entry, a
 * valid license for the module, and a pass from isAuthorizedToViewImportWizard; any exception also
 * denies access.
 */
package com.calvodex.servicedesk.imports;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

public class SDModuleImportAgent extends DefaultImportAgent {
    public SDModuleImportAgent(String module){
        super(module);
    }

    @Override
    public boolean isAllowedToViewImportWizard(String module, String parentEntity,Long parentEntityId) throws Exception {
        try {
            // The value is discarded. If the lookup throws, or returns null so that toString
            // throws, the catch returns false.
            ImportUtil.getConfig(module, ImportConstants.UPLOAD_TO).toString();
            if (!SDPAPIUtil.validateLicenseForEntity(module)) {
                return false;
            } else if (!isAuthorizedToViewImportWizard(parentEntity,parentEntityId)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
