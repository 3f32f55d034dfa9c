package com.calvodex.ads.fw.common.util;

/**
 * String helpers of the product's framework.
 */
public class StringUtil {

	/**
	 * A secret as it may be shown: its last four characters, the others as '*' (a value of four
	 * characters or fewer is masked whole).
	 */
	public static String maskString(String value) {
		if (value == null) {
			return null;
		}
		int shown = value.length() > 4 ? 4 : 0;
		StringBuilder masked = new StringBuilder();
		for (int i = 0; i < value.length() - shown; i++) {
			masked.append('*');
		}
		return masked.append(value.substring(value.length() - shown)).toString();
	}
}
