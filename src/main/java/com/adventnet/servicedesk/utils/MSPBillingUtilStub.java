package com.adventnet.servicedesk.utils;

/**
 * The contract billing of the help desk edition, which has no contracts: no request is billed to
 * one and no units are consumed. MSPFactory hands it out; the MSP edition's billing is not part of
 * this program.
 */
public class MSPBillingUtilStub
{
	/** The MARKASNONBILLABLE values of a business rule's action. */
	public static final Long BILLABLE = Long.valueOf(0L);
	public static final Long NONBILLABLE = Long.valueOf(1L);

	/** What is done to a request whose consumed units are given back. */
	public enum ActionOnWorkOrder
	{
		REOPEN, DELETE
	}

	/** 0: the request has no contract. */
	public long getContractId(Long workOrderID) throws Exception
	{
		return 0L;
	}

	public String getContractNameFromContractId(Long contractID) throws Exception
	{
		return null;
	}

	/** No request is billed to a contract. */
	public boolean isRequestInContract(Long workOrderID) throws Exception
	{
		return false;
	}

	/** Who may see a contract's total cost: with no contracts, no one is held back by one. */
	public boolean isAllowedToViewTotalCost() throws Exception
	{
		return true;
	}

	public boolean isActiveContract(Long contractID) throws Exception
	{
		return false;
	}

	public boolean isUserRestrictedToViewOnlyBillableTime() throws Exception
	{
		return false;
	}

	public void addContractIdToWO(Long workOrderID) throws Exception
	{
	}

	public void associateContractToRequest(Long workOrderID, Long contractID) throws Exception
	{
	}

	public void handleWLConversionUnderMergeRequests(Long parentID, Long childID) throws Exception
	{
	}

	public void removeConsumedUnitsForRequest(Long workOrderID, ActionOnWorkOrder action) throws Exception
	{
	}
}
