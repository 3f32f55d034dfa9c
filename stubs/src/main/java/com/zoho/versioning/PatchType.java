// Stand-in for the update manager's patch kinds (com.zoho.versioning.PatchType).
package com.zoho.versioning;

public enum PatchType {
    SAME, MAJOR, MINOR, MAINTENANCE, LOWER
}
