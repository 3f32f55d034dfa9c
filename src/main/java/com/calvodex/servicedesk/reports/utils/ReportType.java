/*
 * Defines a fixed set of report kinds, each with a numeric id and a display name, and resolves
 * either key back to its constant. Two lookup maps are filled once in the static block and are
 * only read afterward.
 */
package com.calvodex.servicedesk.reports.utils;

import java.util.HashMap;

public enum ReportType {

    TABULAR_REPORT(1L, "Tabular Reports"),
    /**
     * "QTabular Reports" differs from "Tabular Reports", so both constants keep their own name
     * entry.
     */
    QUERY_REPORT(2L, "QTabular Reports"),
    MATRIX_REPORT(3L, "Matrix Reports"),
    /**
     * This shares the name "Matrix Reports" with MATRIX_REPORT, so by name only MATRIX_REPORT is
     * found.
     */
    ADVANCED_MATRIX_REPORT(4L, "Matrix Reports"),
    SUMMARY_REPORT(5L, "Summary Reports"),
    AUDIT_REPORT(6L, "Audit Reports"),
    CI_HISTORY_REPORT(7L, "CIHistory Reports"),
    REQUEST_METRICS_REPORTS(8L, "Request Metrics Report"),
    ;
    /**
     * Ids 1 to 8 are distinct, so every constant can be reached by id.
     */
    private static final HashMap<Long, ReportType> TYPE_MAP = new HashMap<>();
    private static final HashMap<String, ReportType> NAME_MAP = new HashMap<>();

    static {
        // Enum constants are constructed before this static block runs, so their id and name
        // fields are already set here.
        TYPE_MAP.put(TABULAR_REPORT.id, TABULAR_REPORT);
        TYPE_MAP.put(QUERY_REPORT.id, QUERY_REPORT);
        TYPE_MAP.put(MATRIX_REPORT.id, MATRIX_REPORT);
        TYPE_MAP.put(ADVANCED_MATRIX_REPORT.id, ADVANCED_MATRIX_REPORT);
        TYPE_MAP.put(SUMMARY_REPORT.id, SUMMARY_REPORT);
        TYPE_MAP.put(AUDIT_REPORT.id, AUDIT_REPORT);
        TYPE_MAP.put(CI_HISTORY_REPORT.id, CI_HISTORY_REPORT);
        TYPE_MAP.put(REQUEST_METRICS_REPORTS.id, REQUEST_METRICS_REPORTS);

        NAME_MAP.put(TABULAR_REPORT.name, TABULAR_REPORT);
        NAME_MAP.put(QUERY_REPORT.name, QUERY_REPORT);
        NAME_MAP.put(MATRIX_REPORT.name, MATRIX_REPORT);
        // MATRIX_REPORT was entered just above, and putIfAbsent keeps it as the holder of the
        // shared name. A plain put would make "Matrix Reports" resolve to ADVANCED_MATRIX_REPORT
        // instead.
        NAME_MAP.putIfAbsent(ADVANCED_MATRIX_REPORT.name, ADVANCED_MATRIX_REPORT);
        NAME_MAP.put(SUMMARY_REPORT.name, SUMMARY_REPORT);
        NAME_MAP.put(AUDIT_REPORT.name, AUDIT_REPORT);
        NAME_MAP.put(CI_HISTORY_REPORT.name, CI_HISTORY_REPORT);
        NAME_MAP.put(REQUEST_METRICS_REPORTS.name, REQUEST_METRICS_REPORTS);

    }

    private final Long id;
    private final String name;

    ReportType(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Returns null for an unknown id or for null.
     */
    public static ReportType get(Long id) {
        return TYPE_MAP.get(id);
    }

    /**
     * The match is exact and case-sensitive. An unknown name returns null.
     */
    public static ReportType get(String name) {
        return NAME_MAP.get(name);
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
