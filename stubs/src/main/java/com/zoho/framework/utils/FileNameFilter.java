// Stand-in for the framework's file name filter (com.zoho.framework.utils.FileNameFilter): names with the
// given prefix and extension; a null one matches any.
package com.zoho.framework.utils;

import java.io.File;
import java.io.FilenameFilter;

public class FileNameFilter implements FilenameFilter {
    private final String prefix;
    private final String extension;

    public FileNameFilter(String prefix, String extension) {
        this.prefix = prefix;
        this.extension = extension;
    }

    public boolean accept(File dir, String name) {
        return (prefix == null || name.startsWith(prefix)) && (extension == null || name.endsWith(extension));
    }
}
