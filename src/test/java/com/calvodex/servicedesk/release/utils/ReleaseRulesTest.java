package com.calvodex.servicedesk.release.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The release's stage rules (a status of its stage, stage order, date order) and Zia behind the
 * licence, over the local PostgreSQL with stages and statuses of their own (9903xxx). The
 * classes stand in the product's big dependency cycle: they are reached by name and the tests
 * wait (are skipped) until the build holds them.
 */
class ReleaseRulesTest {
    private static final long SUBMISSION = 9903001L;
    private static final long PLANNING = 9903002L;
    private static final long REQUESTED = 9903101L;
    private static final long PLANNED = 9903102L;

    private static Object instance(String className) throws Exception {
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException ex) {
            type = null;
        }
        assumeTrue(type != null, className + " is not in the build yet");
        return type.getMethod("getInstance").invoke(null);
    }

    /** Calls the public method of that name and number of arguments, unwrapping what it throws. */
    private static Object call(Object target, String name, Object... args) throws Throwable {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length && accepts(method, args)) {
                try {
                    return method.invoke(target instanceof Class ? null : target, args);
                } catch (InvocationTargetException ex) {
                    throw ex.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static boolean accepts(Method method, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            Class<?> parameter = method.getParameterTypes()[i];
            if (parameter.isPrimitive()) {
                parameter = java.lang.invoke.MethodType.methodType(parameter).wrap().returnType();
            }
            if (args[i] != null && !parameter.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Row row(String table, Object... columnsAndValues) {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return row;
    }

    @BeforeEach
    void stages() throws Exception {
        TestDatabase.open();
        cleanUp();
        DataObject rows = DataAccess.constructDataObject();
        rows.addRow(row("ReleaseStageDefinition", "STAGEID", SUBMISSION, "INTERNALNAME", "core2_submission"));
        rows.addRow(row("ReleaseStageDefinition", "STAGEID", PLANNING, "INTERNALNAME", "core2_planning"));
        rows.addRow(row("ReleaseStageBasedStatus", "STAGEID", SUBMISSION, "STATUSID", REQUESTED, "INTERNALNAME", "requested", "STATUSNAME", "Requested"));
        rows.addRow(row("ReleaseStageBasedStatus", "STAGEID", PLANNING, "STATUSID", PLANNED, "INTERNALNAME", "planned", "STATUSNAME", "Planned"));
        rows.addRow(row("AI_Module", "MODULEID", 9903201L, "MODULENAME", "Request", "ACTIONNAME", "core2prediction", "ACTION_ENABLED", Boolean.TRUE));
        DataAccess.add(rows);
    }

    @AfterEach
    void cleanUp() throws Exception {
        DataAccess.delete("ReleaseStageDefinition", new Criteria(Column.getColumn("ReleaseStageDefinition", "STAGEID"), new Long[] {SUBMISSION, PLANNING}, QueryConstants.IN));
        DataAccess.delete("ReleaseStageBasedStatus", new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STAGEID"), new Long[] {SUBMISSION, PLANNING}, QueryConstants.IN));
        DataAccess.delete("AI_Module", new Criteria(Column.getColumn("AI_Module", "MODULEID"), 9903201L, QueryConstants.EQUAL));
    }

    private static EntityBeanObject release(long stageId, long statusId) {
        EntityBeanObject release = new EntityBeanObject();
        release.put("stage", new JSONObject().put("id", stageId));
        release.put("status", new JSONObject().put("id", statusId));
        return release;
    }

    @Test
    void aStatusOfAnotherStageOrAnUnknownStageIsRefused() throws Throwable {
        Object releaseUtil = instance("com.calvodex.servicedesk.release.utils.ReleaseUtil");
        call(releaseUtil, "validateReleaseStageStatus", null, release(PLANNING, PLANNED));
        SDPAPIException wrongStatus = assertThrows(SDPAPIException.class, () -> call(releaseUtil, "validateReleaseStageStatus", null, release(PLANNING, REQUESTED)));
        assertEquals("status", wrongStatus.getInputField());
        SDPAPIException unknownStage = assertThrows(SDPAPIException.class, () -> call(releaseUtil, "validateReleaseStageStatus", null, release(9903999L, REQUESTED)));
        assertEquals("stage", unknownStage.getInputField());
    }

    @Test
    void aReleaseHasCrossedOnlyTheStagesBeforeItsOwn() throws Throwable {
        Object releaseUtil = instance("com.calvodex.servicedesk.release.utils.ReleaseUtil");
        assertTrue((Boolean) call(releaseUtil, "isStageCrossed", release(PLANNING, PLANNED), Long.valueOf(SUBMISSION)));
        assertFalse((Boolean) call(releaseUtil, "isStageCrossed", release(PLANNING, PLANNED), Long.valueOf(PLANNING)));
        assertFalse((Boolean) call(releaseUtil, "isStageCrossed", release(SUBMISSION, REQUESTED), "core2_planning"));
    }

    @Test
    void anEndBeforeItsStartIsRefused() throws Throwable {
        Object releaseUtil = instance("com.calvodex.servicedesk.release.utils.ReleaseUtil");
        EntityBeanObject release = new EntityBeanObject();
        release.put("scheduled_start_time", new JSONObject().put("value", "2000"));
        release.put("scheduled_end_time", new JSONObject().put("value", "1000"));
        SDPAPIException refused = assertThrows(SDPAPIException.class, () -> call(releaseUtil, "validateGreaterEqualDate", "scheduled_end_time", "scheduled_start_time", "api.validation.scheduledstart.scheduledend", release));
        assertEquals("scheduled_end_time", refused.getInputField());
        release.put("scheduled_end_time", new JSONObject().put("value", "2000"));
        call(releaseUtil, "validateGreaterEqualDate", "scheduled_end_time", "scheduled_start_time", "api.validation.scheduledstart.scheduledend", release);
    }

    @Test
    void ziaSuggestsNothingWithoutTheLicence() throws Throwable {
        Class<?> aiUtil;
        try {
            aiUtil = Class.forName("com.calvodex.servicedesk.sdpai.utils.AIUtil");
        } catch (ClassNotFoundException ex) {
            aiUtil = null;
        }
        assumeTrue(aiUtil != null, "AIUtil is not in the build yet");
        assertFalse((Boolean) call(aiUtil, "isZiaSuggestionEnabled", "core2prediction"));
        assertFalse((Boolean) call(aiUtil, "isZiaAgentEnabled"));
    }
}
