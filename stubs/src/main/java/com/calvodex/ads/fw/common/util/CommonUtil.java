// Stand-in for the sign-in framework's helpers (com.calvodex.ads.fw.common.util.CommonUtil): its handle on the persistence layer.
package com.calvodex.ads.fw.common.util;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;

public class CommonUtil {
    public static Persistence getPersistence() throws Exception {
        return (Persistence) BeanUtil.lookup("Persistence");
    }
}
