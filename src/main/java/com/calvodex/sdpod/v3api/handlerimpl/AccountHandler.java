package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.account.AccountConvenienceOpUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountConvenienceOperations;

/**
 * The accounts of the MSP edition (AccountDefinition) and their convenience operations
 * (AccountConvenienceOperations: an account's technicians, contracts, sites, configured fields and
 * sold products), served by the edition's AccountConvenienceOpUtil.
 */
public class AccountHandler extends DefaultEntityHandler
{
	public AccountHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{
		AccountConvenienceOperations operation = AccountConvenienceOperations.getOperation(apiRequest.convenienceOperationName, apiRequest.operation);
		if (operation == null) {
			return super.handleOperation(apiRequest);
		}
		AccountConvenienceOpUtil opUtil = AccountConvenienceOpUtil.getInstance();
		switch (operation) {
			case GET_TECHNICIANS:
				return opUtil.getAllTechniciansForAccount(apiRequest);
			case GET_ACCOUNT_CONTRACTS:
				return opUtil.getAllContractsForAccount(apiRequest);
			case GET_SITES:
				return opUtil.getAllSitesForAccount(apiRequest);
			case GET_CONFFIELDS:
				return opUtil.getAllConfFieldsForAccount(apiRequest);
			default:
				return opUtil.getAllSoldProductsForAccount(apiRequest);
		}
	}
}
