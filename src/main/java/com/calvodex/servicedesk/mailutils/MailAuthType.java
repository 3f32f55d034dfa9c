/*
 * Maps the mail authentication kinds, basic and OAuth, to their text values. It also maps them to
 * database ids, loaded once from the MailAuthType table when the class is initialized. fromValue
 * and fromId convert in each direction and throw IllegalArgumentException when nothing matches.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

public enum MailAuthType {
    BASIC("basic"),
    OAUTH("oauth");

    private final String value;

    MailAuthType(String s) {
        this.value = s;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Matching ignores case, so "OAuth" gives OAUTH; null or unknown text throws.
     */
    public static MailAuthType fromValue(String value) {
        for (MailAuthType authType : values()) {
            if (authType.value.equalsIgnoreCase(value)) {
                return authType;
            }
        }
        throw new IllegalArgumentException(value);
    }

    /**
     * Must stay declared above the static block, because static initializers run in textual order
     * after the enum constants.
     */
    private static EnumMap<MailAuthType, Long> map = new EnumMap<MailAuthType, Long>(MailAuthType.class);

    static {
        // A load failure is only printed. Rows read before it stay in the map, and ids for missing
        // types come back null. An unknown AUTHTYPE throws inside fromValue and ends the loop.
        try {
            DataObject dobj = DataAccessUtil.getInstance().get("MailAuthType", (Criteria) null);
            Iterator iterator = dobj.getRows("MailAuthType");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                map.put(fromValue(row.getString("AUTHTYPE")), row.getLong("ID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Long basicId() {
        return map.get(BASIC);
    }

    public static Long oauthId() { return map.get(OAUTH); }

    public static Long getId(MailAuthType type) { return map.get(type); }

    /**
     * Scans the loaded entries linearly; an id that was not loaded throws rather than returning
     * null.
     */
    public static MailAuthType fromId(Long id) {
        EnumMap<MailAuthType, Long> mailAuthTypeMapping = map;
        for (Map.Entry<MailAuthType, Long> e : mailAuthTypeMapping.entrySet()) {
            if (e.getValue().equals(id))
                return e.getKey();
        }
        throw new IllegalArgumentException("No matching AuthType found for id:  " + id);
    };
}
