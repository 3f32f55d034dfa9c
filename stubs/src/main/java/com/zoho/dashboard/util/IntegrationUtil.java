// Stand-in for the dashboard library's page renderer (com.zoho.dashboard.util.IntegrationUtil): the renderer
// is not part of the stand-in, so a live page comes back as its stored structure.
package com.zoho.dashboard.util;

public class IntegrationUtil {
    public static String getLiveContent(String structure, Object context) {
        return structure;
    }

    public static String getLiveContent(String structure) {
        return structure;
    }

    /** The page as the builder edits it: its stored structure too. */
    public static String getBuilderContent(String structure) {
        return structure;
    }
}
