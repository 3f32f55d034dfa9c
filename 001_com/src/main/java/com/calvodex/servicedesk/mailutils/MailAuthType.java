/*
 * Maps the two mail authentication kinds to lowercase string codes and to database ids, which are
 * loaded once, when the enum class initializes, from the MailAuthType table into MAP. fromValue
 * matches strings case-insensitively. getId, basicId and oauthId read MAP, and fromId scans it in
 * reverse. If loading fails, the exception is only printed and MAP may stay empty or partial, so
 * id getters return null and fromId throws.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

public enum MailAuthType {

    BASIC("basic"),
    OAUTH("oauth");
    private final String value;
	private static final EnumMap<MailAuthType, Long> MAP = new EnumMap<>(MailAuthType.class);
    MailAuthType(String value) {
        this.value = value;
    }

	// Loads the database id of each auth type from the MailAuthType table
	static {
		try {
			Iterator idRows = DataAccessUtil.getInstance().get("MailAuthType", (Criteria) null).getRows("MailAuthType");
			Row row;
			while (idRows.hasNext()) {
				row=(Row)idRows.next();
				// An AUTHTYPE matching neither code makes fromValue throw, which jumps to the
				// catch and leaves any later rows unloaded.
				MAP.put( MailAuthType.fromValue(row.getString("AUTHTYPE")), row.getLong("ID"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		}
    public String getValue() {
        return value;
    }


    public static MailAuthType fromValue(String value) {
        for (MailAuthType authType : values()) {
            if (authType.value.equalsIgnoreCase(value)) {
                return authType;
            }
        }
        throw new IllegalArgumentException(value);
    }

	public static Long basicId(){
		return MAP.get(MailAuthType.BASIC);
	}
	public static Long oauthId(){
		return MAP.get(MailAuthType.OAUTH);
	}


	public static Long getId(MailAuthType mailAuthType){
		return MAP.get(mailAuthType);
	}
	public static MailAuthType fromId(Long id) {
		EnumMap<MailAuthType, Long> mailAuthTypeMapping=MAP;
		// Linear scan in enum order; an id not in MAP, including null, reaches the throw below.
		for (Map.Entry<MailAuthType, Long> e: mailAuthTypeMapping.entrySet()) {
			if(e.getValue().equals(id)){
				return e.getKey();
			}
		}
		throw new IllegalArgumentException("No matching AuthType found for id:  "+id);
	}
}
