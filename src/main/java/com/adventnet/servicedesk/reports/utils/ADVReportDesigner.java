package com.adventnet.servicedesk.reports.utils;

/**
 * The MSP edition's report designer of the advanced filter's value picker: a fresh designer, apart from the
 * one the user's report keeps, whose properties take the account and site of the pick.
 */
public class ADVReportDesigner extends CoreReportDesigner {
}
