package com.adventnet.servicedesk.reports.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.ResetTypeEnum;

public class SetupReportPage {

	private JasperDesign jd = null;
	private JasperDesign excelJasperDesign = null;
	private boolean customizedExcel = false;

	private JRDesignGroup group = null;

	@SuppressWarnings("rawtypes")
	private HashMap col_details = null;

	private static Logger logger = Logger.getLogger(SetupReportPage.CLASS_NAME);

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private boolean isColumnExists(ArrayList cols, int index) throws Exception {
		if (cols != null) {
			ColumnData c = null;
			int size = cols.size();
			for (int i = 0; i < size; i++) {
				c = (ColumnData) cols.get(i);
				if ((c != null) && (c.COLUMN_INDEX == index)) {
					return true;
				}
			}
		}

		return false;
	}

	@SuppressWarnings({ "rawtypes" })
	private void setGroupVariables(ArrayList cnt, ArrayList sum, ArrayList avg, ArrayList min, ArrayList max, boolean fromTabularReport) throws Exception {

		ColumnData c = null;
		JRDesignVariable variable = null;
		String data_type = null;

		if (cnt != null) {
			for (int i = 0; i < cnt.size(); i++) {
				JRDesignExpression expression = new JRDesignExpression();

				if (fromTabularReport) {
					c = (ColumnData) col_details.get(cnt.get(i));
				} else {
					c = (ColumnData) cnt.get(i);
				}

				if (c != null) {

					// escape special characters like $ present in column names
					c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);

					data_type = c.DATA_TYPE;
					if ("java.sql.Time".equals(data_type)) {
						data_type = "java.lang.Long";
						// Integer division then multiply drops the sub-second part of the
						// millisecond value, e.g. 12345 becomes 12 and then 12000, so grouped
						// times compare on whole seconds.
						expression.setText("new Long(Math.round($F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}.longValue()/1000l) * 1000l)");
					} else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type)) {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
						data_type = "java.lang.String";
					}else if("javax.lang.Memory".equals(data_type)) {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
						data_type = "java.lang.Long";
					}else {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
					}

					variable = new JRDesignVariable();
					// Names follow group_<field>_cnt. The sum, avg, min and max loops differ only
					// in suffix and calculation, so expressions elsewhere can find them by name.
					variable.setName("group_" + (ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "_cnt"));
					variable.setValueClassName(data_type);
					// Resetting on the group makes each total cover one group's rows, not the
					// whole report.
					variable.setResetType(ResetTypeEnum.GROUP);
					variable.setResetGroup(group);
					variable.setCalculation(CalculationEnum.COUNT);
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					// A name already in jd makes addVariable throw. That column is then logged and
					// skipped, and processing continues. The Excel copy is added only after jd
					// accepts the variable, so both designs stay in step.
					try {
						jd.addVariable(variable);
						if (customizedExcel) {
							// A clone is needed because one variable object is not shared between
							// two designs.
							excelJasperDesign.addVariable((JRDesignVariable) variable.clone());
						}
					} catch (JRException e1) {
						logger.log(Level.INFO, "Report :: Caught duplicate variable exception");
					}
				}
			}
		}

		if (sum != null) {
			for (int i = 0; i < sum.size(); i++) {

				if (fromTabularReport) {
					c = (ColumnData) col_details.get(sum.get(i));
				} else {
					c = (ColumnData) sum.get(i);
				}

				if (c != null) {

					// escape special characters like $ present in column names
					c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);

					data_type = c.DATA_TYPE;
					JRDesignExpression expression = new JRDesignExpression();
					if ("java.sql.Time".equals(data_type)) {
						data_type = "java.lang.Long";
						expression.setText("new Long(Math.round($F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}.longValue()/1000l) * 1000l)");
					} else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type)) {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
						data_type = "java.lang.String";
					}else if("javax.lang.Memory".equals(data_type)) {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
						data_type = "java.lang.Long";
					}else {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
					}

					variable = new JRDesignVariable();
					variable.setName("group_" + (ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "_sum"));
					variable.setValueClassName(data_type);
					variable.setResetType(ResetTypeEnum.GROUP);
					variable.setResetGroup(group);
					variable.setCalculation(CalculationEnum.SUM);
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					try {
						jd.addVariable(variable);
						if (customizedExcel) {
							excelJasperDesign.addVariable((JRDesignVariable) variable.clone());
						}
					} catch (JRException e1) {
						logger.log(Level.INFO, "Report :: Caught duplicate variable exception");
					}
				}
			}
		}

		if (avg != null) {
			for (int i = 0; i < avg.size(); i++) {

				if (fromTabularReport) {
					c = (ColumnData) col_details.get(avg.get(i));
				} else {
					c = (ColumnData) avg.get(i);
				}

				if (c != null) {

					// escape special characters like $ present in column names
					c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);

					data_type = c.DATA_TYPE;
					JRDesignExpression expression = new JRDesignExpression();
					if ("java.sql.Time".equals(data_type)) {
						data_type = "java.lang.Long";
						expression.setText("new Long(Math.round($F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}.longValue()/1000l) * 1000l)");
					} else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type)) {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
						data_type = "java.lang.String";
					}else if("javax.lang.Memory".equals(data_type)) {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
						data_type = "java.lang.Long";
					}else if(!ReportUtil.getInstance().isReportAverageAsDoubleDisabled() && "java.lang.Long".equals(data_type)){
						expression.setText("new Double($F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}.doubleValue())");
						data_type = "java.lang.Double";
					}else{
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
					}
					
					variable = new JRDesignVariable();
					// Average variables carry the _avg suffix. Their value class may be Double
					// even when the column is Long.
					variable.setName("group_" + (ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "_avg"));
					variable.setValueClassName(data_type);
					variable.setResetType(ResetTypeEnum.GROUP);
					variable.setResetGroup(group);
					variable.setCalculation(CalculationEnum.AVERAGE);
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					try {
						jd.addVariable(variable);
						if (customizedExcel) {
							excelJasperDesign.addVariable((JRDesignVariable) variable.clone());
						}
					} catch (JRException e1) {
						logger.log(Level.INFO, "Report :: Caught duplicate variable exception");
					}
				}
			}
		}

		if (min != null) {
			for (int i = 0; i < min.size(); i++) {

				if (fromTabularReport) {
					c = (ColumnData) col_details.get(min.get(i));
				} else {
					c = (ColumnData) min.get(i);
				}

				if (c != null) {

					// escape special characters like $ present in column names
					c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);

					data_type = c.DATA_TYPE;
					JRDesignExpression expression = new JRDesignExpression();
					if ("java.sql.Time".equals(data_type)) {
						data_type = "java.lang.Long";
						expression.setText("new Long(Math.round($F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}.longValue()/1000l) * 1000l)");
					} else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type)) {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
						data_type = "java.lang.String";
					}else if("javax.lang.Memory".equals(data_type)) {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
						data_type = "java.lang.Long";
					}else {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
					}

					variable = new JRDesignVariable();
					variable.setName("group_" + (ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "_min"));
					variable.setValueClassName(data_type);
					variable.setResetType(ResetTypeEnum.GROUP);
					variable.setResetGroup(group);
					// LOWEST is the JasperReports calculation for a minimum.
					variable.setCalculation(CalculationEnum.LOWEST);
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					try {
						jd.addVariable(variable);
						if (customizedExcel) {
							excelJasperDesign.addVariable((JRDesignVariable) variable.clone());
						}
					} catch (JRException e1) {
						logger.log(Level.INFO, "Report :: Caught duplicate variable exception");
					}
				}
			}
		}

		if (max != null) {
			for (int i = 0; i < max.size(); i++) {

				if (fromTabularReport) {
					c = (ColumnData) col_details.get(max.get(i));
				} else {
					c = (ColumnData) max.get(i);
				}

				if (c != null) {

					// escape special characters like $ present in column names
					c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);

					data_type = c.DATA_TYPE;
					JRDesignExpression expression = new JRDesignExpression();
					if ("java.sql.Time".equals(data_type)) {
						data_type = "java.lang.Long";
						expression.setText("new Long(Math.round($F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}.longValue()/1000l) * 1000l)");
					} else if ("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type)) {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
						data_type = "java.lang.String";
					}else if("javax.lang.Memory".equals(data_type)) {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
						data_type = "java.lang.Long";
					}else {
						expression.setText("$F{" + ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "}");
					}

					variable = new JRDesignVariable();
					variable.setName("group_" + (ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME) + "_max"));
					variable.setValueClassName(data_type);
					variable.setResetType(ResetTypeEnum.GROUP);
					variable.setResetGroup(group);
					// HIGHEST is the JasperReports calculation for a maximum.
					variable.setCalculation(CalculationEnum.HIGHEST);

					expression.setValueClassName(data_type);
					variable.setExpression(expression);

					try {
						jd.addVariable(variable);
						if (customizedExcel) {
							excelJasperDesign.addVariable((JRDesignVariable) variable.clone());
						}
					} catch (JRException e1) {
						logger.log(Level.INFO, "Report :: Caught duplicate variable exception");
					}
				}
			}
		}
	}

}
