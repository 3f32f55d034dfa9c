/*
 * Holds shared constants for the API report code: Java class names used as column type names,
 * criterion and match-type names, cache and config key strings, numeric result-map codes, report
 * type ids and labels, and action and page-position labels. The data source uses GTE, LTE and AND
 * as the criteriaName and matchType of date-range criteria.
 */
package com.calvodex.servicedesk.reports.apifw.utils;

public interface APIReportConstants {
	/**
	 * Type names are given as fully qualified class-name strings.
	 */
	String LONG = "java.lang.Long";
	String BOOLEAN = "java.lang.Boolean";
	String TIME = "java.sql.Time";
	String MEMORY = "javax.lang.Memory";
	String DATE = "java.util.Date";
	String LOOKUP = "lookup";
	String STRING = "java.lang.String";
	String INTEGER = "java.lang.Integer";
	String DOUBLE = "java.lang.Double";
	String TEXT = "javax.lang.Text";
	String TIMESTAMP = "java.sql.Timestamp";
	String GTE = "gte";
	String GT = "gt";
	String LTE = "lte";
	String LT = "lt";
	String AND = "and";
	String OR = "or";
	String METAINFO = "metainfo";
	
	/**
	 * These end in an underscore, so they read as prefixes to which a further key is appended.
	 */
	String RC_META_INFO = "RC_META_INFO_";
	String REPORT_META_INFO = "REPORT_META_INFO_";
	String FOR_REPORTS = "FOR_REPORTS";
	String REPORT_CONFIG = "REPORT_CONFIG";
	String URL_CONFIG = "API_REPORT_URL_CONFIG";
	String FUNC_COL = "id:count";
	String REPORTS_API_MODULES = "REPORTS_API_MODULEs";
	
	String TOTAL_ROW_COUNT = "TOTAL_ROW_COUNT";
	
	/**
	 * Numeric codes 1 to 6, one per constant.
	 */
	int GET_LIST_ARR = 1;
    int HAS_MORE_ROWS = 2;
    int FUNCTION_COL  = 3;
    int ENTITY_NAME = 4;
    int DATE_FORMAT = 5;
    int CHART_DATA  = 6;
    
	/**
	 * No constant here takes the value 2.
	 */
	int TABULAR_REPORTS = 1;
	int SIMPLE_MATRIX_REPORTS = 3;
	int ADV_MATRIX_REPORTS = 4;
	String TABULAR_REPORTS_STR = "Tabular Reports";
	String MATRIX_REPORTS_STR = "Matrix Reports";
	
    String DEFAULT_CHART_DATE_FORMAT = "date";
    
    String ADD = "ADD";
    String DELETE = "DELETE";
    String UPDATE = "UPDATE";
    
    String CI_HISTORY_REPORTS_STR = "ci_history_report";
    String AUDIT_REPORTS_STR = "audit_Report";
    
    String EXPORT = "export";
    String SEND_MAIL = "send_mail";
    String FOLDER = "folder";
    String WIDGET = "widget";
    String SUMMARY_REPORTS = "summary_report";
    String SINGLE_PAGE = "singlePage";
    String LAST_PAGE = "lastPage";
    String FIRST_PAGE = "firstPage";
    String MIDDLE_PAGE = "middlePage";
    String SEARCH_CRITERIA = "search_criteria";
    String MATRIX_REPORT_AUDIT = "matrix_report";
    String EXECUTE_REPORT_QUERY = "Execute_Report_Query";
    
    String ADAVANCED_MATRIX_STR = "advanced_matrix_report";
    String TABULAR_STR = "tabular_report";
    String METRICS_STR = "request_metrics_report";
    String QUERY_TABULAR_STR = "qtabular_reports";
}
