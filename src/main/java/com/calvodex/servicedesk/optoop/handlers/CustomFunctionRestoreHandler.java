/*
 * Before custom functions are restored, deletes prepopulated wfaction data, then request, note and
 * notification business rule group data, in that order.
 */
package com.calvodex.servicedesk.optoop.handlers;

public class CustomFunctionRestoreHandler extends ImportInstanceAPIHandler {

	@Override
	protected void beforeEntityRestore() throws Exception {
		try {
			deletePrePopulatedEntityData("wfaction");
			deletePrePopulatedEntityData("request_business_rule_group");
			deletePrePopulatedEntityData("note_business_rule_group");
			deletePrePopulatedEntityData("notification_business_rule_group");
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrowing means a failed deletion skips the remaining ones and the exception
			// reaches the caller.
			throw e;
		}
	}
}
