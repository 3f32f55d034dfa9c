package com.calvodex.servicedesk.jobexecutors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.jobscheduler.JobSchedulerUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A backup approver job (APPROVAL_NOTIFICATION_JOB, BackUp_Approver_Config): "add" hands the user's
 * pending approvals to his backup approver, "_cancel" hands them back; approvals already acted on stay.
 */
class ApprovalNotificationJobExecutorTest {

    /** Users of this run alone: a job of an earlier run left in JobDetails by its JVM's exit runs again at the start. */
    private static final long USER = 9943000000L + System.currentTimeMillis() % 100000000L * 2, BACKUP = USER + 1;

    @Test
    void theBackupApproverTakesThePendingApprovalsAndGivesThemBack() throws Exception {
        TestDatabase.open();
        Criteria ofUsers = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), new Long[] {USER, BACKUP}, QueryConstants.IN);
        DataObject rows = DataAccess.constructDataObject();
        Row config = new Row("BackUp_Approver_Config");
        config.set("BACKUP_APPROVER", BACKUP);
        rows.addRow(config);
        Row pending = approval(rows, MultiLevelApprovalUtil.getApprStatusId("Pending Approval"));
        Row approved = approval(rows, MultiLevelApprovalUtil.getApprStatusId("Approved"));
        DataAccess.add(rows);
        Thread scheduler = new Thread(new JobScheduler(), "JobScheduler");
        scheduler.setDaemon(true);
        scheduler.start();

        JobInputObjectStore add = new JobInputObjectStore();
        add.addObject("operation", "add");
        add.addObject("userId", USER);
        add.addObject("configId", config.get("CONFIGID"));
        add.addObject("from", System.currentTimeMillis());
        run(add);
        assertEquals(BACKUP, approverOf(pending, BACKUP));
        assertEquals(USER, approverOf(approved, USER));

        JobInputObjectStore cancel = new JobInputObjectStore();
        cancel.addObject("operation", "_cancel");
        cancel.addObject("userId", USER);
        cancel.addObject("backupUserId", BACKUP);
        run(cancel);
        Long givenBack = approverOf(pending, USER);
        DataAccess.delete("ApprovalDetails", ofUsers);
        assertEquals(USER, givenBack);
    }

    @Test
    void approvalsHeldForAnotherStayWithTheirHolderWhileHeIsAwayAndGoBackOnCancel() throws Exception {
        TestDatabase.open();
        long other = USER + 400000000L;
        Criteria ofUsers = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), new Long[] {USER, BACKUP, other}, QueryConstants.IN);
        DataObject rows = DataAccess.constructDataObject();
        Row config = new Row("BackUp_Approver_Config");
        config.set("BACKUP_APPROVER", other);
        rows.addRow(config);
        Row held = approval(rows, MultiLevelApprovalUtil.getApprStatusId("Pending Approval"));
        held.set("APPROVERID", BACKUP);
        held.set("OBO_APPROVERID", USER);
        DataAccess.add(rows);
        Thread scheduler = new Thread(new JobScheduler(), "JobScheduler");
        scheduler.setDaemon(true);
        scheduler.start();

        JobInputObjectStore add = new JobInputObjectStore();
        add.addObject("operation", "add");
        add.addObject("userId", BACKUP);
        add.addObject("configId", config.get("CONFIGID"));
        add.addObject("from", System.currentTimeMillis());
        run(add);

        JobInputObjectStore cancel = new JobInputObjectStore();
        cancel.addObject("operation", "_cancel");
        cancel.addObject("userId", USER);
        cancel.addObject("backupUserId", BACKUP);
        run(cancel);
        Long givenBack = approverOf(held, USER);
        DataAccess.delete("ApprovalDetails", ofUsers);
        assertEquals(USER, givenBack);
    }

    private static Row approval(DataObject rows, Long status) throws Exception {
        Row approval = new Row("ApprovalDetails");
        approval.set("APPROVERID", USER);
        approval.set("STATUSID", status);
        rows.addRow(approval);
        return approval;
    }

    private static void run(JobInputObjectStore store) throws Exception {
        // Jobs that earlier tests left waiting in JobDetails go first: a job added while they wait is kept in the
        // database alone, without its input store.
        for (int i = 0; i < 80 && JobSchedulerUtil.isPendingJobAvailableInDB(); i++) {
            Thread.sleep(250);
        }
        Thread.sleep(1000);
        JobQueue.addOneTimeJobToQueue(new JobInput(new JSONObject().put("ENTITY_NAME", "BackUp_Approver_Config")), store, JobExecutorEnum.APPROVAL_NOTIFICATION_JOB);
    }

    /** The approval's approver once it is the one expected, or after 20 seconds. */
    private static Long approverOf(Row approval, Long expected) throws Exception {
        Long approver = null;
        for (int i = 0; i < 80 && !expected.equals(approver); i++) {
            Thread.sleep(250);
            approver = (Long) DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approval.get("APPROVALID"), QueryConstants.EQUAL))
                    .getFirstValue("ApprovalDetails", "APPROVERID");
        }
        return approver;
    }
}
