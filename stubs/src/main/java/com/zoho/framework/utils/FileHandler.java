// Stand-in for the framework's file operations contract (com.zoho.framework.utils.FileHandler).
package com.zoho.framework.utils;

import java.io.File;

public interface FileHandler {
    boolean delete(File[] files);
}
