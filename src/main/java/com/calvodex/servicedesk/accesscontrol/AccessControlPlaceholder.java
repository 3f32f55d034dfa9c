/*
 * Maps access placeholder names to checks on a user; any exception inside a check counts as no
 * access.
 */
package com.calvodex.servicedesk.accesscontrol;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum AccessControlPlaceholder {
    /**
     * Ignores userId and uses the no-argument isTechnician check of ServiceDeskUtil.
     */
    ALL_TECH {
        @Override
        public boolean execute(Long userId) {
            try {
                return ServiceDeskUtil.getInstance().isTechnician();
            } catch (Exception e) {
                return false;
            }
        }
    },

    ALL_REQUESTER {
        @Override
        public boolean execute(Long userId) {
            try {
                return "Requester".equals(ServiceDeskUtil.getInstance().getUserType(userId));
            } catch (Exception e) {
                return false;
            }
        }
    };

    public boolean execute(Long userId){
        return false;
    }

    static final Map<String, AccessControlPlaceholder> HOLDER_MAP;
    static {
        Map<String, AccessControlPlaceholder> tempMap = new HashMap<>();
        tempMap.put("all_tech", ALL_TECH);
        tempMap.put("all_requester", ALL_REQUESTER);
        HOLDER_MAP = Collections.unmodifiableMap(tempMap);
    }
    /**
     * Looks up the lower-case names first, then falls back to the upper-cased constant name, so
     * "all_tech" and "All_Tech" both give ALL_TECH. An unknown name makes valueOf throw
     * IllegalArgumentException rather than return null.
     */
    public static AccessControlPlaceholder getHolder(String holder) {
        AccessControlPlaceholder hold = HOLDER_MAP.get(holder);
        if (hold == null) {
            hold = valueOf(holder.toUpperCase());
        }
        return hold;
    }
}
