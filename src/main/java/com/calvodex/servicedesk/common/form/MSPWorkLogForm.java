package com.calvodex.servicedesk.common.form;

import java.util.Map;

/**
 * Form bean for a worklog of the MSP edition: a work log entry with its contract billing. Whether it
 * is billable, the contract and bill rule (spBrId) it is billed by, its time split into operational,
 * non-operational, weekend and holiday hours (each counted when enabled) with their costs, and its
 * additional cost items (description, quantity and price of each, joined with "#----#").
 */
public class MSPWorkLogForm extends WorkLogForm
{
	private boolean nonBillable = false;
	private Long contractId = null;
	private Long spBrId = null;
	private boolean operationalEnable = true;
	private boolean nonOperationalEnable = true;
	private boolean weekendEnable = true;
	private boolean holidayEnable = true;
	private Long operationalMillis = 0L;
	private Long nonOperationalMillis = 0L;
	private Long weekendMillis = 0L;
	private Long holidayMillis = 0L;
	private Long workMillis = 0L;
	private Double operationalCost = 0D;
	private Double nonOperationalCost = 0D;
	private Double weekendCost = 0D;
	private Double holidayCost = 0D;
	private Double serviceCost = 0D;
	private Double totalCost = 0D;
	private String additionalCostDescription = "";
	private String additionalCostQuantity = "";
	private String additionalCostPrice = "";
	private String addOrUpdateItemPrice = "";

	public boolean getNonBillable()
	{
		return nonBillable;
	}

	public void setNonBillable(boolean nonBillable)
	{
		this.nonBillable = nonBillable;
	}

	/** "billable" of the API: true, "true" or "on" make the worklog billable. */
	public void setBillable(Object billable)
	{
		this.nonBillable = !(Boolean.TRUE.equals(billable) || "true".equals(billable) || "on".equals(billable));
	}

	public Boolean getBillable()
	{
		return !nonBillable;
	}

	public Long getContractId()
	{
		return contractId;
	}

	public void setContractId(Long contractId)
	{
		this.contractId = contractId;
	}

	public Long getSpBrId()
	{
		return spBrId;
	}

	public void setSpBrId(Long spBrId)
	{
		this.spBrId = spBrId;
	}

	/** Every kind of hours counted. */
	public void checkAll()
	{
		operationalEnable = nonOperationalEnable = weekendEnable = holidayEnable = true;
	}

	public boolean getOperationalEnable()
	{
		return operationalEnable;
	}

	public void setOperationalEnable(Boolean operationalEnable)
	{
		this.operationalEnable = !Boolean.FALSE.equals(operationalEnable);
	}

	public boolean getNonOperationalEnable()
	{
		return nonOperationalEnable;
	}

	public void setNonOperationalEnable(Boolean nonOperationalEnable)
	{
		this.nonOperationalEnable = !Boolean.FALSE.equals(nonOperationalEnable);
	}

	public boolean getWeekendEnable()
	{
		return weekendEnable;
	}

	public void setWeekendEnable(Boolean weekendEnable)
	{
		this.weekendEnable = !Boolean.FALSE.equals(weekendEnable);
	}

	public boolean getHolidayEnable()
	{
		return holidayEnable;
	}

	public void setHolidayEnable(Boolean holidayEnable)
	{
		this.holidayEnable = !Boolean.FALSE.equals(holidayEnable);
	}

	public Long getOperationalMillis()
	{
		return operationalMillis;
	}

	public void setOperationalMillis(Long operationalMillis)
	{
		this.operationalMillis = operationalMillis;
	}

	public Long getNonOperationalMillis()
	{
		return nonOperationalMillis;
	}

	public void setNonOperationalMillis(Long nonOperationalMillis)
	{
		this.nonOperationalMillis = nonOperationalMillis;
	}

	public Long getWeekendMillis()
	{
		return weekendMillis;
	}

	public void setWeekendMillis(Long weekendMillis)
	{
		this.weekendMillis = weekendMillis;
	}

	public Long getHolidayMillis()
	{
		return holidayMillis;
	}

	public void setHolidayMillis(Long holidayMillis)
	{
		this.holidayMillis = holidayMillis;
	}

	/** The time billed: the enabled kinds of hours together. */
	public Long getWorkMillis()
	{
		return workMillis;
	}

	public void setWorkMillis(Long workMillis)
	{
		this.workMillis = workMillis;
	}

	public Double getOperationalCost()
	{
		return operationalCost;
	}

	public void setOperationalCost(Double operationalCost)
	{
		this.operationalCost = operationalCost;
	}

	public Double getNonOperationalCost()
	{
		return nonOperationalCost;
	}

	public void setNonOperationalCost(Double nonOperationalCost)
	{
		this.nonOperationalCost = nonOperationalCost;
	}

	public Double getWeekendCost()
	{
		return weekendCost;
	}

	public void setWeekendCost(Double weekendCost)
	{
		this.weekendCost = weekendCost;
	}

	public Double getHolidayCost()
	{
		return holidayCost;
	}

	public void setHolidayCost(Double holidayCost)
	{
		this.holidayCost = holidayCost;
	}

	public Double getServiceCost()
	{
		return serviceCost;
	}

	public void setServiceCost(Double serviceCost)
	{
		this.serviceCost = serviceCost;
	}

	public Double getTotalCost()
	{
		return totalCost;
	}

	public void setTotalCost(Double totalCost)
	{
		this.totalCost = totalCost;
	}

	public String getAdditionalCostDescription()
	{
		return additionalCostDescription;
	}

	public void setAdditionalCostDescription(String additionalCostDescription)
	{
		this.additionalCostDescription = additionalCostDescription == null ? "" : additionalCostDescription;
	}

	public String getAdditionalCostQuantity()
	{
		return additionalCostQuantity;
	}

	public void setAdditionalCostQuantity(String additionalCostQuantity)
	{
		this.additionalCostQuantity = additionalCostQuantity == null ? "" : additionalCostQuantity;
	}

	public String getAdditionalCostPrice()
	{
		return additionalCostPrice;
	}

	public void setAdditionalCostPrice(String additionalCostPrice)
	{
		this.additionalCostPrice = additionalCostPrice == null ? "" : additionalCostPrice;
	}

	public String getAddOrUpdateItemPrice()
	{
		return addOrUpdateItemPrice;
	}

	public void setAddOrUpdateItemPrice(String addOrUpdateItemPrice)
	{
		this.addOrUpdateItemPrice = addOrUpdateItemPrice;
	}

	@Override
	public Map getAttributeGettersMap() throws Exception
	{
		Map attributesMap = super.getAttributeGettersMap();
		attributesMap.put("billable", "getBillable");
		return attributesMap;
	}
}
