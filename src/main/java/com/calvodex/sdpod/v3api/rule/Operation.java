package com.calvodex.sdpod.v3api.rule;

/**
 * The operations of a rule's conditions.
 */
public class Operation {

	/**
	 * A condition as a criteria's "condition" names it (ConditionalOperator reads the key, or the
	 * constant's name, in any case).
	 */
	public enum Conditions {
		IS("is"), LIKE("like"), NOTLIKE("not like"), SW("starts with"), EW("ends with"), BETWEEN("between");

		private final String key;

		Conditions(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}
}
