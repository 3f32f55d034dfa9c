package com.calvodex.sdpod.v3api.workflow.event;

public interface EntityInternalEvent {

	/*
	 * Description of the internal event
	 * 
	 * Ex: Added a new comment
	 */
	String getI18NKeyForOperationDescription();
	
	/*
	 * The value to be replaced in the above description
	 * 
	 * Ex: DateTime, Comment, etc.,
	 */
	String getParamsForOperationDescription();
	
	/*
	 * This need not be a JSON object. It may be any format that 
	 * can be converted to a string.
	 */
	String getEntityInternalEventAsString();
	
	
	/*
	 *  This method returns an EntityInternalEvent object built from the given strings
	 */
	public static EntityInternalEvent getEntityInternalEventObject(String entityInternalEventString, String i18nStrForDescription, String paramsForDescription) {
		// Each getter returns its captured argument unchanged, null included. Note the argument
		// order: the event string comes first, then the key, then the params, which differs from
		// the getter order above.
		return new EntityInternalEvent() {
			@Override
			public String getEntityInternalEventAsString() {
				return entityInternalEventString;
			}

			@Override
			public String getI18NKeyForOperationDescription() {
				return i18nStrForDescription;
			}

			@Override
			public String getParamsForOperationDescription() {
				return paramsForDescription;
			}
		};
	}
}
