// Stand-in for the update manager's file group (com.adventnet.tools.update.FileGroup): the jars and plain files a patch writes.
package com.adventnet.tools.update;

import java.util.Vector;

public class FileGroup {
    private final Vector<String> jarNameVector = new Vector<>();
    private final Vector<String> fileNameVector = new Vector<>();

    public Vector<String> getJarNameVector() {
        return jarNameVector;
    }

    public Vector<String> getFileNameVector() {
        return fileNameVector;
    }
}
