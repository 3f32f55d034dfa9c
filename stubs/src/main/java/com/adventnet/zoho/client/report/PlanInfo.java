// Stand-in for the analytics service client's plan details (com.adventnet.zoho.client.report.PlanInfo).
package com.adventnet.zoho.client.report;

public class PlanInfo {
    private String billingDate;
    private long rowsAllowed;
    private long rowsUsed;
    private boolean trailStatus;
    private String trialEndDate;

    public String getBillingDate() {
        return billingDate;
    }

    public long getRowsAllowed() {
        return rowsAllowed;
    }

    public long getRowsUsed() {
        return rowsUsed;
    }

    public boolean getTrailStatus() {
        return trailStatus;
    }

    public String getTrialEndDate() {
        return trialEndDate;
    }
}
