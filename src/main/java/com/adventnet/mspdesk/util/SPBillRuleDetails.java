package com.adventnet.mspdesk.util;

import java.util.HashSet;
import java.util.Set;

/**
 * A bill rule of a service plan (an SPBillRule row): the requests it applies to (those whose criteria
 * column, of WorkOrder or WorkOrderStates, holds one of its values; every request when it names no
 * column) and the hourly rates of the operational, non-operational, weekend and holiday hours.
 */
public class SPBillRuleDetails
{
	private Long spBrId;
	private String ruleName;
	private String criteriaColumn;
	private final Set<String> criteriaValues = new HashSet<String>();
	private double operationalRate;
	private double nonOperationalRate;
	private double weekendRate;
	private double holidayRate;

	public Long getSpBrId()
	{
		return spBrId;
	}

	public void setSpBrId(Long spBrId)
	{
		this.spBrId = spBrId;
	}

	public String getRuleName()
	{
		return ruleName;
	}

	public void setRuleName(String ruleName)
	{
		this.ruleName = ruleName;
	}

	public String getCriteriaColumn()
	{
		return criteriaColumn;
	}

	public void setCriteriaColumn(String criteriaColumn)
	{
		this.criteriaColumn = criteriaColumn;
	}

	/** The values of the criteria column the rule matches (ids, as text). */
	public Set<String> getCriteriaValues()
	{
		return criteriaValues;
	}

	/** The rate of an hour of the kind ("operational", "nonOperational", "weekend", "holiday"). */
	public double getRate(String hourKind)
	{
		if ("nonOperational".equals(hourKind)) {
			return nonOperationalRate;
		}
		if ("weekend".equals(hourKind)) {
			return weekendRate;
		}
		if ("holiday".equals(hourKind)) {
			return holidayRate;
		}
		return operationalRate;
	}

	public void setRates(double operationalRate, double nonOperationalRate, double weekendRate, double holidayRate)
	{
		this.operationalRate = operationalRate;
		this.nonOperationalRate = nonOperationalRate;
		this.weekendRate = weekendRate;
		this.holidayRate = holidayRate;
	}
}
