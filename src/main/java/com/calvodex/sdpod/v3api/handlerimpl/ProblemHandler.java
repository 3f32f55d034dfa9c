package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.problem.ProblemConvenienceOperations;

/**
 * The problem entity's handler: its reads, adds, edits and deletes are the framework's; the
 * problem's own operations (_pickup, _close, _assign, _closure_action, _conversations, _solutions,
 * _notification_templates) are ProblemConvenienceOperations'. The request and change association
 * handlers ask it whether the user may edit the problem they link.
 */
public class ProblemHandler extends DefaultEntityHandler
{
	public ProblemHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{
		ProblemConvenienceOperations operation = ProblemConvenienceOperations.getOperation(apiRequest.convenienceOperationName);
		if (operation == null)
		{
			return super.handleOperation(apiRequest);
		}
		return operation.doOperation(apiRequest);
	}
}
