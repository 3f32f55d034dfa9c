package com.calvodex.servicedesk.dashboard.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One slice of a pie chart: its label, value, colour and the link a click on it follows.
 */
public class PieDataProperties {

	public String label = null;
	public String value = null;
	public String color = null;
	public String link = null;

	/**
	 * The slice as the chart takes it: label, value, colour when set, and the link when links are
	 * wanted and there is one.
	 */
	public Map<String, String> getPieDataInMap(boolean linkingReq) {
		Map<String, String> data = new LinkedHashMap<>();
		data.put("label", label);
		data.put("value", value);
		if (color != null) {
			data.put("color", color);
		}
		if (linkingReq && link != null) {
			data.put("link", link);
		}
		return data;
	}
}
