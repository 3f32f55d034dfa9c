/*
 * Before categories are restored, deletes prepopulated mode and then subcategory data; an
 * exception is printed and not rethrown.
 */
package com.calvodex.servicedesk.optoop.handlers;

public class CategoryRestoreHandler extends ImportInstanceAPIHandler {

	@Override
	protected void beforeEntityRestore() {
		try {
			deletePrePopulatedEntityData("mode");
			deletePrePopulatedEntityData("subcategory");
		} catch (Exception e) {
			e.printStackTrace();
		}
				
	}
}
