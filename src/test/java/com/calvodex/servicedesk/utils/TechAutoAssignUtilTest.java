package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.setup.form.TechAutoAssignConfigForm;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Technician auto-assign over the local PostgreSQL, with group, technician and request ids of its own (9901xxx). */
class TechAutoAssignUtilTest {
    private static final long GROUP = 9901000L;
    private static final long TECH_A = 9901001L;
    private static final long TECH_B = 9901002L;
    private static final long TECH_C = 9901003L;
    private final TechAutoAssignUtil taa = TechAutoAssignUtil.getInstance();
    private Long openStatus;
    private Long closedStatus;

    @BeforeEach
    void groupOfThree() throws Exception {
        TestDatabase.open();
        cleanUp();
        DataObject rows = DataAccess.constructDataObject();
        Row group = new Row("QueueDefinition");
        group.set("QUEUEID", GROUP);
        group.set("QUEUENAME", "TAA test group");
        rows.addRow(group);
        for (long tech : new long[] {TECH_A, TECH_B, TECH_C}) {
            Row mapping = new Row("Queue_Technician");
            mapping.set("QUEUEID", GROUP);
            mapping.set("TECHNICIANID", tech);
            rows.addRow(mapping);
        }
        rows.addRow(status("TAA test open", true));
        rows.addRow(status("TAA test closed", false));
        DataAccess.add(rows);
        openStatus = statusID("TAA test open");
        closedStatus = statusID("TAA test closed");
        lastAssigned(TECH_A, 1000L);
        lastAssigned(TECH_C, 500L);
    }

    @AfterEach
    void cleanUp() throws Exception {
        DataAccess.delete("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), GROUP, QueryConstants.EQUAL));
        DataAccess.delete("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), GROUP, QueryConstants.EQUAL));
        DataAccess.delete("Tech_Last_Assign_Time", new Criteria(Column.getColumn("Tech_Last_Assign_Time", "TECHNICIANID"),
                new Long[] {TECH_A, TECH_B, TECH_C}, QueryConstants.IN));
        DataAccess.delete("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), 9901100L, QueryConstants.GREATER_EQUAL)
                .and(new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), 9901199L, QueryConstants.LESS_EQUAL)));
        DataAccess.delete("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), 9901100L, QueryConstants.GREATER_EQUAL)
                .and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), 9901199L, QueryConstants.LESS_EQUAL)));
        DataAccess.delete("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"),
                new String[] {"TAA test open", "TAA test closed"}, QueryConstants.IN));
        DataAccess.delete("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), TechAutoAssignUtil.CATEGORY, QueryConstants.EQUAL));
    }

    @Test
    void roundRobinGoesToTheTechnicianWhoseLastAssignmentIsOldest() throws Exception {
        DataObject first = request(GROUP);
        assertEquals(TECH_B, taa.applyRoundRobin(first));
        assertEquals(TECH_B, first.getFirstValue("WorkOrderStates", "OWNERID"));
        Thread.sleep(5);
        assertEquals(TECH_C, taa.applyRoundRobin(request(GROUP)));
        Thread.sleep(5);
        assertEquals(TECH_A, taa.applyRoundRobin(request(GROUP)));
        Thread.sleep(5);
        assertEquals(TECH_B, taa.applyRoundRobin(request(GROUP)));
    }

    @Test
    void excludedTechniciansAreLeftOutOnlyWhileExclusionIsOn() throws Exception {
        TechAutoAssignConfigForm form = form("true", "Round Robin");
        form.setTechArray(new String[] {String.valueOf(TECH_B), String.valueOf(TECH_C)});
        form.setAllowExclusion("true");
        taa.saveTAAConfigSettings(form, null);
        assertEquals(TECH_A, taa.applyRoundRobin(request(GROUP)));

        form.setAllowExclusion(null);
        taa.saveTAAConfigSettings(form, null);
        assertEquals(TECH_B, taa.applyRoundRobin(request(GROUP)));
    }

    @Test
    void loadBalancingGoesToTheFewestOpenRequestsThenToTheOldestAssignment() throws Exception {
        owned(9901101L, TECH_A, openStatus);
        owned(9901102L, TECH_A, openStatus);
        owned(9901103L, TECH_B, openStatus);
        owned(9901104L, TECH_C, openStatus);
        owned(9901105L, TECH_C, closedStatus);
        owned(9901106L, TECH_C, closedStatus);
        lastAssigned(TECH_B, 2000L);
        assertEquals(TECH_C, taa.applyLoadBalancing(request(GROUP)));
    }

    @Test
    void aRequestWithAnOwnerOrWithoutGroupIsNotAutoAssigned() throws Exception {
        DataObject owned = request(GROUP);
        owned.getRow("WorkOrderStates").set("OWNERID", TECH_A);
        assertFalse(taa.canDoTAAAfterApplyToCheck(owned, "ADD"));
        assertTrue(taa.canDoTAAAfterApplyToCheck(request(GROUP), "ADD"));
        assertFalse(taa.canDoTAAAfterApplyToCheck(request(null), "ADD"));

        TechAutoAssignConfigForm form = form("true", "Load Balancing");
        form.setTaaWhileAddTo("ALL");
        taa.saveTAAConfigSettings(form, null);
        assertTrue(taa.canDoTAAAfterApplyToCheck(request(null), "ADD"));
    }

    @Test
    void theSettingsDecideWhetherAndWhenItRuns() throws Exception {
        assertFalse(taa.isTechAutoAssignEnabled());
        assertEquals("Round Robin", taa.getTAAModel());

        taa.saveTAAConfigSettings(form("true", "Load Balancing"), null);
        assertTrue(taa.isTechAutoAssignEnabled());
        assertEquals("Load Balancing", taa.getTAAModel());
        assertTrue(taa.isTAAEnabledForThisOp(request(GROUP), "ADD"));
        assertFalse(taa.isTAAEnabledForThisOp(request(GROUP), "EDIT"));

        TechAutoAssignConfigForm edits = form("true", "Load Balancing");
        edits.setWhenToExec("ADD_EDIT");
        taa.saveTAAConfigSettings(edits, null);
        assertTrue(taa.isTAAEnabledForThisOp(request(GROUP), "EDIT"));
        assertNull(taa.getTAAExceptionCriteria());
    }

    private static TechAutoAssignConfigForm form(String enable, String model) {
        TechAutoAssignConfigForm form = new TechAutoAssignConfigForm();
        form.setEnableTAA(enable);
        form.setModel(model);
        return form;
    }

    private static DataObject request(Long group) throws Exception {
        DataObject wo = DataAccess.constructDataObject();
        Row states = new Row("WorkOrderStates");
        states.set("WORKORDERID", 9901199L);
        wo.addRow(states);
        if (group != null) {
            Row queue = new Row("WorkOrder_Queue");
            queue.set("WORKORDERID", 9901199L);
            queue.set("QUEUEID", group);
            wo.addRow(queue);
        }
        return wo;
    }

    private static Row status(String name, boolean pending) {
        Row status = new Row("StatusDefinition");
        status.set("STATUSNAME", name);
        status.set("INTERNALNAME", name);
        status.set("ISPENDING", pending);
        return status;
    }

    private static Long statusID(String name) throws Exception {
        return (Long) DataAccess.get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), name, QueryConstants.EQUAL))
                .getFirstValue("StatusDefinition", "STATUSID");
    }

    private static void owned(long workOrderID, long tech, Long status) throws Exception {
        DataObject rows = DataAccess.constructDataObject();
        Row request = new Row("WorkOrder");
        request.set("WORKORDERID", workOrderID);
        rows.addRow(request);
        Row states = new Row("WorkOrderStates");
        states.set("WORKORDERID", workOrderID);
        states.set("OWNERID", tech);
        states.set("STATUSID", status);
        rows.addRow(states);
        DataAccess.add(rows);
    }

    private static void lastAssigned(long tech, long time) throws Exception {
        DataAccess.delete("Tech_Last_Assign_Time", new Criteria(Column.getColumn("Tech_Last_Assign_Time", "TECHNICIANID"), tech, QueryConstants.EQUAL));
        DataObject rows = DataAccess.constructDataObject();
        Row lat = new Row("Tech_Last_Assign_Time");
        lat.set("TECHNICIANID", tech);
        lat.set("LASTREQASSIGNEDTIME", time);
        rows.addRow(lat);
        DataAccess.add(rows);
    }
}
