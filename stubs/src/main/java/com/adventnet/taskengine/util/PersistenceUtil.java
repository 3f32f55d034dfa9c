// Stand-in for the framework's scheduler persistence helper (com.adventnet.taskengine.util.PersistenceUtil):
// the persistence beans by name, and the scheduler's schedule IDs.
package com.adventnet.taskengine.util;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.taskengine.Scheduler;

public class PersistenceUtil {
    public static Persistence getPersistence() {
        return lookup("Persistence");
    }

    public static Persistence getPurePersistenceLite() {
        return lookup("PurePersistenceLite");
    }

    private static Persistence lookup(String beanName) {
        try {
            return (Persistence) BeanUtil.lookup(beanName);
        } catch (Exception e) {
            throw new IllegalStateException("No bean " + beanName, e);
        }
    }

    public static Long getIDByNameForSchedule(String scheduleName) {
        return Scheduler.getInstance().getScheduleID(scheduleName);
    }
}
