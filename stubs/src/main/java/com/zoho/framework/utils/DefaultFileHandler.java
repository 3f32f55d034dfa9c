// Stand-in for the framework's local file operations (com.zoho.framework.utils.DefaultFileHandler).
package com.zoho.framework.utils;

import java.io.File;

public class DefaultFileHandler implements FileHandler {
    public boolean delete(File[] files) {
        return FileUtils.deleteFiles(files);
    }
}
