/*
 * Item handler that keeps the cached handler's behaviour and adds "subcategory" after the parent's
 * fields whose allowed values are offered.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Arrays;

public class ItemHandler extends CachedEntityHandler {
	
	public ItemHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected String[] getFieldsForAllowedValues() {
		String parentAllowedFieldsArray[] = super.getFieldsForAllowedValues();
		// The array is copied into an ArrayList because the list from Arrays.asList is fixed-size
		// and would reject add.
		ArrayList<String> fieldsList = new ArrayList<>(Arrays.asList(parentAllowedFieldsArray));
		fieldsList.add("subcategory");
		return fieldsList.toArray(new String[0]);
	}
	
	
}
