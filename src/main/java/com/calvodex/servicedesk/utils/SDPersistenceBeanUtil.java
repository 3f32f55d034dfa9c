package com.calvodex.servicedesk.utils;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;

/**
 * This class contains copies of persistence lookup objects of various types,
 * like readonly, readwrite etc.
 */
public class SDPersistenceBeanUtil {

    /**
     * These fields are resolved once, when the class loads. A failed lookup prints a stack trace
     * and leaves the field null for the life of the class.
     */
    public static final Persistence PERSISTENCE_WITHOUT_NOTIFICATION = getBean("PersistenceLite");
    public static final Persistence PERSISTENCE_WITH_NOTIFICATION = getBean("Persistence");
    public static final ReadOnlyPersistence READONLY_PERSISTENCE = getReadOnlyBean("ReadOnlyPersistence");
    public static final Persistence ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION = getBean("AllPortalPersistenceWithoutNotification");
    public static final Persistence ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION = getBean("AllPortalPersistenceWithNotification");
    public static final ReadOnlyPersistence ALL_PORTAL_READONLY_PERSISTENCE = getReadOnlyBean("AllPortalReadOnlyPersistence");


    /**
     * Gets the bean of type {@link Persistence}.
     *
     * @param name
     *        - name of the bean.
     * @return - the readwrite mode {@link Persistence} object, or null if the
     *         lookup fails.
     */
    private static Persistence getBean(String name) {
        try {
            return (Persistence) BeanUtil.lookup(name);
        } catch (Exception e) {
        	e.printStackTrace();
        	return null;
		}
    }

    /**
     * Gets the bean of type {@link ReadOnlyPersistence}.
     *
     * @param name
     *        - name of the bean.
     * @return - the readonly mode {@link ReadOnlyPersistence} object, or null
     *         if the lookup fails.
     */
    private static ReadOnlyPersistence getReadOnlyBean(String name) {
        try {
            return (ReadOnlyPersistence) BeanUtil.lookup(name);
        } catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    }
}
