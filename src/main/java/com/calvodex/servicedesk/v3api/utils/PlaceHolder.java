/*
 * Named placeholder values that stand in for real field values, such as the current user, the
 * current time, date ranges and status sets. Each constant computes its value in returnValue and
 * may be tied to one EntityOperation, held in operation. getReplaceVal returns null when that
 * operation does not match, and hasValueForOperation answers the same question without computing a
 * value. getHolder turns a lower-case key into a constant, first through HOLDER_MAP and then
 * through valueOf. Many constants delegate to CURRENT_TIME, CURRENT_USER, DateTime ranges or
 * PlaceHolderUtil lookups.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.common.DateTime;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public enum PlaceHolder {
    /**
     * Not in HOLDER_MAP; getHolder reaches it through the valueOf fallback, e.g. "empty_string".
     */
    EMPTY_STRING(null) {
        @Override
        public Object returnValue(Field field) {
            return "";
        }
    },
    /**
     * Has no bound operation but overrides hasValueForOperation to answer true only for ADD or a
     * null op. getReplaceVal is not overridden, and the value is null in every case.
     */
    NONE(null) {
        @Override
        public Object returnValue(Field field) {
            return null;
        }

        @Override
        public boolean hasValueForOperation(EntityOperation op) {
            if(op == null ||  EntityOperation.ADD == op){
                return true;
            }
            return false;
        }
    },
    
    CURRENT_TIME(null) {
        @Override
        public Object returnValue(Field field) {
            // Epoch milliseconds.
            return System.currentTimeMillis();
        }
    },
    CURRENT_USER(null) {
        @Override
        public Object returnValue(Field field) {
            // With a field that references an entity, returns a temp bean of that entity for the
            // user id. With a null field or no referenced entity it returns the raw id. A failure
            // is logged and gives null.
            Long userID = SDPAPIUtil.getCurrentUser();
            if (field != null) {
                Entity entity = field.getRefEntity();
                try {
                    if (entity == null) {
                        return userID;
                    }
                    EntityBeanObject beanObj = EntityBeanUtil.getTempObject(entity, userID);
                    return beanObj;
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "error while fetching current user", ex); // NO I18N
                }
            } else {
                return userID;
            }
            return null;
        }
    },
    /**
     * Looks up the approval status id by its name and wraps it as an sdp_approval_status bean; any
     * failure is logged and gives null. Only ADD yields a value.
     */
    TO_BE_SENT(EntityOperation.ADD) {
        @Override
        public Object returnValue(Field field) {
            try {
                Long defStatusID = MultiLevelApprovalUtil.getApprStatusId("To Be Sent");
                EntityBeanObject beanObject = EntityBeanUtil.getTempObject("sdp_approval_status", defStatusID);
                return beanObject;
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "error while fetching open status ID for approval", ex); // NO I18N
            }
            return null;
        }
    },
    /**
     * The time and user aliases below differ only in their bound operation, e.g. CREATED_TIME
     * gives the time for ADD and null for UPDATE through getReplaceVal.
     */
    CREATED_TIME(EntityOperation.ADD) {
        @Override
        public Object returnValue(Field field) {
            return CURRENT_TIME.returnValue(field);
        }
    },
    UPDATED_TIME(EntityOperation.UPDATE) {
        @Override
        public Object returnValue(Field field) {
            return CURRENT_TIME.returnValue(field);
        }
    },
    
    LAST_UPDATED_TIME(EntityOperation.UPDATE) {
        @Override
        public Object returnValue(Field field) {
            return CURRENT_TIME.returnValue(field);
        }
    },
    
    /**
     * Bound to no operation, so it yields the time for any op, including null.
     */
    OPERATION_TIME(null) {
        @Override
        public Object returnValue(Field field) {
            return CURRENT_TIME.returnValue(field);
        }
    },
    CREATED_BY(EntityOperation.ADD) {
        @Override
        public Object returnValue(Field field) {
            return CURRENT_USER.returnValue(field);
        }
    },
    UPDATED_BY(EntityOperation.UPDATE) {
        @Override
        public Object returnValue(Field field) {
            return CURRENT_USER.returnValue(field);
        }
    },
    
    LAST_UPDATED_BY(EntityOperation.UPDATE) {
        @Override
        public Object returnValue(Field field) {
            return CURRENT_USER.returnValue(field);
        }
    },
    TODAY(null){
        @Override
        public Object returnValue(Field field) {
            // The lower-cased constant name is the key passed to DateTime.getFromToTimes, e.g.
            // LAST_7_DAYS passes "last_7_days"; renaming such a constant changes the key.
            return DateTime.getFromToTimes(name().toLowerCase());
        }
    },
    YESTERDAY(null){
        @Override
        public Object returnValue(Field field) {
            return DateTime.getFromToTimes(name().toLowerCase());
        }
    },
    TOMORROW(null){
        @Override
        public Object returnValue(Field field) {
            return DateTime.getFromToTimes(name().toLowerCase());
        }
    },
    LAST_24_HRS(null){
        @Override
        public Object returnValue(Field field) {
            return DateTime.getFromToTimes(name().toLowerCase());
        }
    },
    THIS_WEEK(null){
        @Override
        public Object returnValue(Field field) {
            return DateTime.getFromToTimes(name().toLowerCase());
        }
    },
    LAST_WEEK(null){
        @Override
        public Object returnValue(Field field) {
            return DateTime.getFromToTimes(name().toLowerCase());
        }
    },
    NEXT_WEEK(null){
        @Override
        public Object returnValue(Field field) {
            return DateTime.getFromToTimes(name().toLowerCase());
        }
    },
    THIS_MONTH(null){
        @Override
        public Object returnValue(Field field) {
            return DateTime.getFromToTimes(name().toLowerCase());
        }
    },
    CURRENT_MONTH(null){
        @Override
        public Object returnValue(Field field) {
            return DateTime.getFromToTimes(name().toLowerCase());
        }
    },
    LAST_MONTH(null){
        @Override
        public Object returnValue(Field field) {
            return DateTime.getFromToTimes(name().toLowerCase());
        }
    },
    NEXT_MONTH(null){
        @Override
        public Object returnValue(Field field) {
            return DateTime.getFromToTimes(name().toLowerCase());
        }
    },
    LAST_7_DAYS(null) {
        @Override
        public Object returnValue(Field field) {
            return DateTime.getFromToTimes(name().toLowerCase());
        }
    },
    LAST_30_DAYS(null) {
        @Override
        public Object returnValue(Field field) {
            return DateTime.getFromToTimes(name().toLowerCase());
        }
    },
    LAST_90_DAYS(null) {
        @Override
        public Object returnValue(Field field) {
            return DateTime.getFromToTimes(name().toLowerCase());
        }
    },
    THIS_YEAR(null){
        @Override
        public Object returnValue(Field field) {
            return DateTime.getFromToTimes(name().toLowerCase());
        }
    },
    LAST_YEAR(null){
        @Override
        public Object returnValue(Field field) {
            return DateTime.getFromToTimes(name().toLowerCase());
        }
    },
    THIS_QUARTER(null){
        @Override
        public Object returnValue(Field field) {
            // The quarter constants pass fixed keys instead of their own names, so renaming them
            // leaves the lookup unchanged.
            return DateTime.getFromToTimes("current_quater");
        }
    },
    LAST_QUARTER(null){
        @Override
        public Object returnValue(Field field) {
            return DateTime.getFromToTimes("last_quater");
        }
    },
    LOGGED_IN_USER(null) {
        @Override
        public Object returnValue(Field field) {
            return SDPAPIUtil.getLoggedInUser();
        }
    },
    MY_SITE(null) {
        @Override
        public Object returnValue(Field field) {
            // PlaceHolderUtil receives the field so it can shape the result to it.
            return PlaceHolderUtil.getInstance().getSitesForUser(field);
        }
    },
    MY_GROUP(null) {
        @Override
        public Object returnValue(Field field) {
            return PlaceHolderUtil.getInstance().getGroupsForUser(field);
        }
    },
    MY_DEPARTMENT(null) {
        @Override
        public Object returnValue(Field field) {
            return PlaceHolderUtil.getInstance().getDepartmentForUser(field);
        }
    },
    IS_PENDING(null) {
        @Override
        public Object returnValue(Field field) {
            return PlaceHolderUtil.getInstance().getPendingStatuses(field);
        }
    },
    IS_COMPLETED(null) {
        @Override
        public Object returnValue(Field field) {
            return PlaceHolderUtil.getInstance().getCompletedStatuses(field);
        }
    },
    IS_CANCELLED(null) {
        @Override
        public Object returnValue(Field field) {
            return PlaceHolderUtil.getInstance().getCancelledStatus(field);
        }
    },
    APPROVED(null) {
        @Override
        public Object returnValue(Field field) {
            return PlaceHolderUtil.getInstance().getApprovedStatus(field);
        }
    },
    UNAPPROVED(null) {
        @Override
        public Object returnValue(Field field) {
            return PlaceHolderUtil.getInstance().getUnApprovedStatus(field);
        }
    },

    MY_CHANGES(null) {
        @Override
        public Object returnValue(Field field) {
            return PlaceHolderUtil.getInstance().getMyChanges(field);
        }
    },
    /**
     * Bound to ADD, but its getReplaceVal override also returns the value for a null op.
     */
    OPEN_STATUS(EntityOperation.ADD) {
        @Override
        public Object returnValue(Field field) {
            return PlaceHolderUtil.getInstance().getOpenStatus(field);
        }

        @Override
        public Object getReplaceVal(EntityOperation op, Field field) {
            if (operation != null) {
                if (op != null && !operation.equals(op)) {
                    return null;
                }
            }
            return returnValue(field);
        }

    },
    CLOSED_STATUS(null) {
        @Override
        public Object returnValue(Field field) {
            return PlaceHolderUtil.getInstance().getClosedStatus(field);
        }
    };
    /**
     * Used inside the constant bodies only at call time, after class initialization has set it.
     */
    private static Logger logger = Logger.getLogger(PlaceHolder.class.getName());
    /**
     * Each key is the constant's name lower-cased, so a hit gives the same constant valueOf would.
     * Constants such as YESTERDAY, MY_SITE, APPROVED and TO_BE_SENT are absent and are found only
     * through the fallback. The map cannot be modified.
     */
    static final Map<String, PlaceHolder> HOLDER_MAP;
    /**
     * Null means the placeholder applies to every operation.
     */
    final EntityOperation operation;

    static {
        Map<String, PlaceHolder> tempMap = new HashMap<>();
        tempMap.put("current_user", PlaceHolder.CURRENT_USER); // NO I18N
        tempMap.put("current_time", PlaceHolder.CURRENT_TIME); // NO I18N
        tempMap.put("open_status", PlaceHolder.OPEN_STATUS); // NO I18N
        tempMap.put("closed_status", PlaceHolder.CLOSED_STATUS); // NO I18N
        tempMap.put("logged_in_user", PlaceHolder.LOGGED_IN_USER);
        tempMap.put("is_pending", PlaceHolder.IS_PENDING);
        tempMap.put("my_group", PlaceHolder.MY_GROUP);
        tempMap.put("is_completed", PlaceHolder.IS_COMPLETED);
        tempMap.put("my_changes", PlaceHolder.MY_CHANGES);

        tempMap.put("today", PlaceHolder.TODAY);
        tempMap.put("this_week", PlaceHolder.THIS_WEEK);
        tempMap.put("this_month", PlaceHolder.THIS_MONTH);
        tempMap.put("last_week", PlaceHolder.LAST_WEEK);
        tempMap.put("next_week", PlaceHolder.NEXT_WEEK);
        tempMap.put("last_month", PlaceHolder.LAST_MONTH);
        tempMap.put("next_month", PlaceHolder.NEXT_MONTH);
        tempMap.put("current_month", PlaceHolder.CURRENT_MONTH);
        tempMap.put("this_quarter", PlaceHolder.THIS_QUARTER);
        tempMap.put("last_quarter", PlaceHolder.LAST_QUARTER);
        tempMap.put("last_7_days", PlaceHolder.LAST_7_DAYS);
        tempMap.put("last_30_days", PlaceHolder.LAST_30_DAYS);
        tempMap.put("last_90_days", PlaceHolder.LAST_90_DAYS);
        tempMap.put("this_year", PlaceHolder.THIS_YEAR);
        tempMap.put("last_year", PlaceHolder.LAST_YEAR);


        tempMap.put("created_time", PlaceHolder.CREATED_TIME); // NO I18N
        tempMap.put("updated_time", PlaceHolder.UPDATED_TIME); // NO I18N
        tempMap.put("last_updated_time", PlaceHolder.LAST_UPDATED_TIME);

        tempMap.put("created_by", PlaceHolder.CREATED_BY); // NO I18N
        tempMap.put("updated_by", PlaceHolder.UPDATED_BY); // NO I18N
        tempMap.put("last_updated_by", PlaceHolder.LAST_UPDATED_BY); // NO I18N
        tempMap.put("none", NONE); // NO I18N

        HOLDER_MAP = Collections.unmodifiableMap(tempMap);
    }

    PlaceHolder(EntityOperation op) {
        this.operation = op;
    }

    public abstract Object returnValue(Field field);

    /**
     * Passes a null op, so any constant bound to an operation yields null, except OPEN_STATUS.
     */
    public Object getReplaceVal() {
        return getReplaceVal(null, null);
    }

    /**
     * A constant bound to an operation returns null unless op equals that operation; an unbound
     * constant always computes its value.
     */
    public Object getReplaceVal(EntityOperation op, Field field) {
        if (operation != null) {
            if (op == null || !operation.equals(op)) {
                return null;
            }
        }
        return returnValue(field);
    }

    /**
     * An unknown name makes valueOf throw IllegalArgumentException, e.g. "foo" becomes "FOO",
     * which matches no constant. A null name fails at toUpperCase.
     */
    public static PlaceHolder getHolder(String holder) {
        PlaceHolder hold = HOLDER_MAP.get(holder);
        if (hold == null) {
            hold = PlaceHolder.valueOf(holder.toUpperCase());
        }
        return hold;
    }

    /**
     * True for unbound placeholders or a matching non-null op.
     */
    public boolean hasValueForOperation(EntityOperation oper) {
        if (operation == null) {
            return true;
        } else if (oper != null && oper.equals(operation)) {
            return true;
        }
        return false;
    }

}
