// Stand-in for the update manager's version component (com.zoho.versioning.Component): what a product tells the update manager about its version.
package com.zoho.versioning;

public interface Component {
    String name();

    String version();

    String description();

    String[] componentType();

    String[][] dependencies();

    /**
     * How a patch of the given version relates to the installed version.
     */
    PatchType getPatchType(String version);

    int compare(String version1, String version2);
}
