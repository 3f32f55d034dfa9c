package com.adventnet.servicedesk.reports.utils;

import java.util.Date;

/**
 * One row of a time series chart's result: the time it falls on and its value. CoreReportDesigner
 * collects these per group before turning each group into a TimeSeries.
 */
class TimeSeriesData {

    Date date = null;
    long value = 0L;

    TimeSeriesData(Date date, long value) {
        this.date = date;
        this.value = value;
    }
}
