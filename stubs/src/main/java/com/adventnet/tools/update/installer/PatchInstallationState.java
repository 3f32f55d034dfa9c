// Stand-in for the update manager's installation states (com.adventnet.tools.update.installer.PatchInstallationState).
package com.adventnet.tools.update.installer;

public enum PatchInstallationState {
    PATCH_VALIDATION_STARTED, PATCH_VALIDATION_COMPLETED, PATCH_VALIDATION_FAILED,
    PATCH_INSTALLATION_STARTED, PATCH_INSTALLATION_COMPLETED, PATCH_INSTALLATION_FAILED
}
