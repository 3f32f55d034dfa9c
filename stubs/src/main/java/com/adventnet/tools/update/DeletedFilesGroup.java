// Stand-in for the update manager's list of files a patch deletes (com.adventnet.tools.update.DeletedFilesGroup).
package com.adventnet.tools.update;

import java.util.ArrayList;
import java.util.List;

public class DeletedFilesGroup {
    private static final List<String> DELETED_FILES = new ArrayList<>();

    public static List<String> getDeletedFiles() {
        return DELETED_FILES;
    }
}
