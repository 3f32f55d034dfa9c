package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.EnumMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * How the content that the Zia parser read came in: by e-mail. ZIA_MODE_MAP holds the id of the
 * request mode of that name (ModeDefinition), which a parse's prediction row keeps.
 */
public enum ZiaMode {

    EMAIL("E-Mail");

    private static final Logger LOGGER = Logger.getLogger(ZiaMode.class.getName());

    public static final EnumMap<ZiaMode, Long> ZIA_MODE_MAP = new EnumMap<>(ZiaMode.class);

    static {
        for (ZiaMode mode : values()) {
            try {
                ZIA_MODE_MAP.put(mode, (Long) DBUtilities.getInstance().getResultObject("ModeDefinition", new Criteria(Column.getColumn("ModeDefinition", "MODENAME"), mode.modeName, QueryConstants.EQUAL, false), "MODEID"));
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "The request mode " + mode.modeName + " could not be read", ex);
            }
        }
    }

    private final String modeName;

    ZiaMode(String modeName) {
        this.modeName = modeName;
    }

    /** The mode of that name (EMAIL or "E-Mail"), ignoring case. */
    public static ZiaMode fromValue(String name) {
        for (ZiaMode mode : values()) {
            if (mode.name().equalsIgnoreCase(name) || mode.modeName.equalsIgnoreCase(name)) {
                return mode;
            }
        }
        throw new IllegalArgumentException(name);
    }
}
