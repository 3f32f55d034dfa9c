// Stand-in for the update manager's per-product patch content (com.adventnet.tools.update.UpdateData): its file groups.
package com.adventnet.tools.update;

import java.util.Vector;

public class UpdateData {
    private final Vector<FileGroup> contextVector = new Vector<>();

    public Vector<FileGroup> getContextVector() {
        return contextVector;
    }
}
