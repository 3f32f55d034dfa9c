package com.adventnet.mspdesk.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A service plan of the contract billing (a ServicePlan row): its type ("Charge Per Hour", "Charge Per
 * Incident", "Fixed Charge"), its bill cycle and units, its additional options and its bill rules
 * (SPBillRule, in their order), and the SLAs it is mapped to.
 */
public class ServicePlanDetails
{
	private Long servicePlanId;
	private String servicePlanName;
	private String planType;
	private String billCycle;
	private Double allowedUnits;
	private Double planCost;
	private Integer roundOffMinutes;
	private final Map<String, Boolean> additionalOptions = new HashMap<String, Boolean>();
	private final LinkedHashMap<Long, SPBillRuleDetails> spBillRuleDetailsMap = new LinkedHashMap<Long, SPBillRuleDetails>();
	private HashMap<Long, String> mappedSlaMap;

	public Long getServicePlanId()
	{
		return servicePlanId;
	}

	public void setServicePlanId(Long servicePlanId)
	{
		this.servicePlanId = servicePlanId;
	}

	public String getServicePlanName()
	{
		return servicePlanName;
	}

	public void setServicePlanName(String servicePlanName)
	{
		this.servicePlanName = servicePlanName;
	}

	public String getPlanType()
	{
		return planType;
	}

	public void setPlanType(String planType)
	{
		this.planType = planType;
	}

	/** "Monthly", "Quarterly", "Half Yearly" or "Yearly"; none: the contract's whole period. */
	public String getBillCycle()
	{
		return billCycle;
	}

	public void setBillCycle(String billCycle)
	{
		this.billCycle = billCycle;
	}

	/** The hours (of a Charge Per Hour plan) or incidents a bill cycle allows; null: no limit. */
	public Double getAllowedUnits()
	{
		return allowedUnits;
	}

	public void setAllowedUnits(Double allowedUnits)
	{
		this.allowedUnits = allowedUnits;
	}

	/** The charge of an incident (Charge Per Incident) or of a bill cycle (Fixed Charge). */
	public Double getPlanCost()
	{
		return planCost;
	}

	public void setPlanCost(Double planCost)
	{
		this.planCost = planCost;
	}

	/** The minutes a worklog's billable time is rounded up to; 0 or null: no rounding. */
	public Integer getRoundOffMinutes()
	{
		return roundOffMinutes;
	}

	public void setRoundOffMinutes(Integer roundOffMinutes)
	{
		this.roundOffMinutes = roundOffMinutes;
	}

	/** An option of the plan (allowTechOverwriteTime, allowTechAddCharges, blockFurtherUsage); false when not set. */
	public boolean getAdditionalOption(String option)
	{
		return Boolean.TRUE.equals(additionalOptions.get(option));
	}

	public void setAdditionalOption(String option, Boolean value)
	{
		additionalOptions.put(option, value);
	}

	/** The plan's bill rules by their id, in the order they are matched. */
	public LinkedHashMap<Long, SPBillRuleDetails> getSPBillRuleDetailsMap()
	{
		return spBillRuleDetailsMap;
	}

	public HashMap<Long, String> getMappedSlaMap()
	{
		return mappedSlaMap;
	}

	public void setMappedSlaMap(HashMap<Long, String> mappedSlaMap)
	{
		this.mappedSlaMap = mappedSlaMap;
	}
}
