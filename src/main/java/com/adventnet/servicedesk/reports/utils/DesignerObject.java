package com.adventnet.servicedesk.reports.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The report designer of each user: a report is built, paged and exported across several calls
 * of one user, so the same designer (and what it holds of the report) serves them all.
 */
public class DesignerObject {

	private static final Map<Long, CoreReportDesigner> DESIGNERS = new ConcurrentHashMap<Long, CoreReportDesigner>();

	private DesignerObject() {
	}

	public static CoreReportDesigner getDesignerObject(Long userId) {
		return DESIGNERS.computeIfAbsent(userId, CoreReportDesigner::new);
	}
}
