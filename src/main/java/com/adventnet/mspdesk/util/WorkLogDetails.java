package com.adventnet.mspdesk.util;

import java.util.HashMap;

/**
 * What the worklog page of a request under a contract shows: the contract's service plan, the bill
 * rule that the request matches, which kinds of hours are counted apart (differentialHours:
 * overRideOH, isOverRideHolidays, isOverRideWeekends) and the worklog's description.
 */
public class WorkLogDetails
{
	private final ServicePlanDetails servicePlanDetails;
	private final Long workOrderId;
	private final Long chargeId;
	private final HashMap<String, Boolean> differentialHours = new HashMap<String, Boolean>();
	private String description;

	public WorkLogDetails(ServicePlanDetails servicePlanDetails, Long workOrderId, Long chargeId)
	{
		this.servicePlanDetails = servicePlanDetails;
		this.workOrderId = workOrderId;
		this.chargeId = chargeId;
	}

	public ServicePlanDetails getServicePlanDetails()
	{
		return servicePlanDetails;
	}

	public Long getChargeId()
	{
		return chargeId;
	}

	/** The bill rule of the plan that the request matches; null without a plan or a matching rule. */
	public SPBillRuleDetails getMatchedSPBillRuleDetails() throws Exception
	{
		return CriteriaBasedBillingUtil.getInstance().getMatchedSPBillRuleDetails(servicePlanDetails, workOrderId);
	}

	public void setDifferentialHours(String key, Boolean value)
	{
		differentialHours.put(key, value);
	}

	public Boolean getDifferentialHours(String key)
	{
		return differentialHours.get(key);
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
