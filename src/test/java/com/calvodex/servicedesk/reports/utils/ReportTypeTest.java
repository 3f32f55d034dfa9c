package com.calvodex.servicedesk.reports.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The report types (ReportType) by id and by name.
 */
class ReportTypeTest {

    @Test
    void theMatrixReportNameGivesThePlainMatrixType() {
        assertEquals(ReportType.MATRIX_REPORT, ReportType.get("Matrix Reports"));
    }
}
