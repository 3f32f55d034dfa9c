// Stand-in for the licence file reader (com.adventnet.tools.prevalent.CMDClass): it reads no licence
// file, so no file lists a user.
package com.adventnet.tools.prevalent;

import java.util.Vector;

public class CMDClass {
    public Vector getUserList(String licenseFile) {
        return new Vector();
    }
}
