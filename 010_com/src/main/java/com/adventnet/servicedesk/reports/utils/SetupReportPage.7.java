package com.adventnet.servicedesk.reports.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.CalculationEnum;

public class SetupReportPage
{
	
	private JasperDesign jd = null;
	private JasperDesign excelJasperDesign = null;
	
	/**
	 * When true, every report variable is added to excelJasperDesign as well, so that design must
	 * not be null.
	 */
	private boolean customizedExcel = false;
	private HashMap col_details = null;
		
	private String logo = "CompanyLogo.gif";
	private Object dateColumn = null;
	private static Logger logger = Logger.getLogger(CLASS_NAME);
    
    // Builds the count, sum, average, minimum and maximum report variables for the
    // given columns and adds them to the design (and to the Excel design if customized).
    private void setReportVariables(ArrayList cnt, ArrayList sum, ArrayList avg, 
    										ArrayList min, ArrayList max) throws Exception
    {
        JRDesignVariable variable = null;
        ColumnData c = null;
        String data_type = null;
        
        // The expression and the variable share one value class, so the type mapping below decides
        // both.
        if(cnt!=null)
        {
        	 for(int i=0; i<cnt.size(); i++)
        	 {
        	 	 // List entries are keys into col_details, not ColumnData objects.
        	 	 c = (ColumnData)col_details.get(cnt.get(i));
        	 	 if(c!=null)
        	 	 {
	        	 	 // Escaping writes back into the shared ColumnData in col_details, so every
	        	 	 // later use of DISPLAY_NAME, including the variable name, sees the escaped
	        	 	 // form.
	        	 	 c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
					data_type = c.DATA_TYPE;
					JRDesignExpression expression = new JRDesignExpression();

					if("java.sql.Time".equals(data_type))
					{
						data_type = "java.lang.Long";
						// Drops the sub-second part of a time value held in milliseconds, so 90500
						// becomes 90000 and the variable is typed as Long.
						expression.setText("new Long(Math.round($F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)
											+"}.longValue()/1000l) * 1000l)");
					}
					else if("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type))
					{
						data_type = "java.lang.String";
					}
					else if("javax.lang.Memory".equals(data_type))
					{
						data_type = "java.lang.Long";
					}
					else
					{
						expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
					}
					
					variable = new JRDesignVariable();
					variable.setName("report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_cnt");
					variable.setValueClassName(data_type);
					variable.setCalculation(CalculationEnum.COUNT);
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					// The Excel copy is added only after the main design accepts the variable. If
					// jd rejects a duplicate name, the Excel design is skipped too.
					try
					{
						jd.addVariable(variable);
						if(customizedExcel)
						{
							// A clone keeps the two designs from sharing one variable object.
							excelJasperDesign.addVariable((JRDesignVariable)variable.clone());
						}
					}
					catch(JRException e)
					{
						// A column listed twice, or an existing report_<name>_cnt variable, makes
						// addVariable throw. It is logged and skipped rather than failing the
						// whole report.
						logger.log(Level.INFO,"Report :: Caught duplicate variable exception");
					}
        	    }
        	}
        }
        
        // Same mapping as the count loop, but every branch sets the expression text, and
        // memory-typed columns become Strings.
        if(sum!=null)
        {
        	 for(int i=0; i<sum.size(); i++)
        	 {
        	 	 c = (ColumnData)col_details.get(sum.get(i));
        	 	 if(c!=null)
        	 	 {
        	 	 		c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
        	 	 		data_type = c.DATA_TYPE;
				JRDesignExpression expression = new JRDesignExpression();
                                // The "memory" client type wins over DATA_TYPE and sums the field
                                // as a String. The count loop has no such check.
                                if("memory".equals(c.client_meta_info_type))
				{
					data_type = "java.lang.String";
					expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
				}
				else if("java.sql.Time".equals(data_type))
				{
					data_type = "java.lang.Long";
						expression.setText("new Long(Math.round($F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)
											+"}.longValue()/1000l) * 1000l)");
				}
				else if("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type))
				{
					data_type = "java.lang.String";
					expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
				}
				else if("javax.lang.Memory".equals(data_type))
				{
					data_type = "java.lang.Long";
					expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
				}
				else
				{
					expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
				}

				// The "_sum" suffix keeps this name apart from the count, average, lowest and
				// highest variables for the same column.
				variable = new JRDesignVariable();
				variable.setName("report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_sum");
				variable.setValueClassName(data_type);
				variable.setCalculation(CalculationEnum.SUM);
				expression.setValueClassName(data_type);
				variable.setExpression(expression);
				try
				{
					jd.addVariable(variable);
					if(customizedExcel)
					{
						excelJasperDesign.addVariable((JRDesignVariable)variable.clone());
					}
				}
				catch(JRException e)
				{
					logger.log(Level.INFO,"Report :: Caught duplicate variable exception");
				}
        	    }
        	}
        }
        
        // Average variables use CalculationEnum.AVERAGE over the same mapped types as the sum
        // loop, apart from the Long-to-Double step below.
        if(avg!=null)
        {
        	 for(int i=0; i<avg.size(); i++)
        	 {
        	 	 c = (ColumnData)col_details.get(avg.get(i));
        	 	 if(c!=null)
				    {
        	 	 		c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
        	 	 		data_type = c.DATA_TYPE;
        	 	 		JRDesignExpression expression = new JRDesignExpression();
                        if("memory".equals(c.client_meta_info_type))
				        {
					        data_type = "java.lang.String";
					        expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
				        }
                        else if("java.sql.Time".equals(data_type))
				        {
					        data_type = "java.lang.Long";
						    expression.setText("new Long(Math.round($F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)
											+"}.longValue()/1000l) * 1000l)");
				        }
						else if("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type))
						{
							data_type = "java.lang.String";
							expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
						}
						else if("javax.lang.Memory".equals(data_type))
						{
							data_type = "java.lang.Long";
							expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
						}
						else
						{
							// Unless turned off, a Long column is averaged as Double so the
							// fraction is kept: values 1 and 2 average to 1.5 rather than a whole
							// number.
							if(ReportUtil.getInstance().isReportAverageAsDoubleDisabled()){
								expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
							}else {
								if("java.lang.Long".equals(data_type)){
									expression.setText("new Double($F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}.doubleValue())");
									data_type = "java.lang.Double";
								}
								else{
									expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
								}
							}
						}
						
						variable = new JRDesignVariable();
						variable.setName("report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_avg");
						variable.setValueClassName(data_type);
						variable.setCalculation(CalculationEnum.AVERAGE);
						expression.setValueClassName(data_type);
						variable.setExpression(expression);
						try
						{
							jd.addVariable(variable);
							if(customizedExcel)
							{
								excelJasperDesign.addVariable((JRDesignVariable)variable.clone());
							}
						}
						catch(JRException e)
						{
							logger.log(Level.INFO,"Report :: Caught duplicate variable exception");
						}
        	     }
        	 }
        }
        
        // Lowest value per column, mapped the same way as the sum loop.
        if(min!=null)        
        {
        	 for(int i=0; i<min.size(); i++)
        	 {
        	 	 c = (ColumnData)col_details.get(min.get(i));
        	 	 if(c!=null)
        	 	 {
        	 		 c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
			        	data_type = c.DATA_TYPE;
			        	JRDesignExpression expression = new JRDesignExpression();
                                        if("memory".equals(c.client_meta_info_type))
					{
						data_type = "java.lang.String";
						expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
					}
                                        else if("java.sql.Time".equals(data_type))
					{
						data_type = "java.lang.Long";
						expression.setText("new Long(Math.round($F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)
											+"}.longValue()/1000l) * 1000l)");
					}
					else if("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type))
					{
						data_type = "java.lang.String";
						expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
					}
					else if("javax.lang.Memory".equals(data_type))
					{
						data_type = "java.lang.Long";
						expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
					}
					else
					{
						expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
					}
					
					variable = new JRDesignVariable();
					variable.setName("report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_min");
					variable.setValueClassName(data_type);
					variable.setCalculation(CalculationEnum.LOWEST);
					expression.setValueClassName(data_type);
					variable.setExpression(expression);
					try
					{
						jd.addVariable(variable);
						if(customizedExcel)
						{
							excelJasperDesign.addVariable((JRDesignVariable)variable.clone());
						}
					}
					catch(JRException e)
					{
						logger.log(Level.INFO,"Report :: Caught duplicate variable exception");
					}
        	    }
        	}
        }
        
        // Highest value per column, mapped the same way as the sum loop.
        if(max!=null)
        {
        	
        	for(int i=0; i<max.size(); i++)
        	{
        		c = (ColumnData)col_details.get(max.get(i));
        	 	 if(c!=null)
        	 	 {
        	 	 	c.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters(c.DISPLAY_NAME);
				data_type = c.DATA_TYPE;
				JRDesignExpression expression = new JRDesignExpression();
                                if("memory".equals(c.client_meta_info_type))
				{
					data_type = "java.lang.String";
					expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
				}
                                else if("java.sql.Time".equals(data_type))
				{
					data_type = "java.lang.Long";
					expression.setText("new Long(Math.round($F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)
						+"}.longValue()/1000l) * 1000l)");
				}
				else if("javax.lang.Text".equals(data_type) || "java.sql.Clob".equals(data_type) || "java.lang.Object".equals(data_type))
				{
					data_type = "java.lang.String";
					expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
				}
				else if("javax.lang.Memory".equals(data_type))
				{
					data_type = "java.lang.Long";
					expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
				}
				else
				{
					expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"}");
				}
				
				variable = new JRDesignVariable();
				variable.setName("report_"+ReportUtil.getInstance().getSafeFieldName(c.DISPLAY_NAME)+"_max");
				variable.setValueClassName(data_type);
				variable.setCalculation(CalculationEnum.HIGHEST);
				expression.setValueClassName(data_type);
				variable.setExpression(expression);
				try
				{
					jd.addVariable(variable);
					if(customizedExcel)
					{
						excelJasperDesign.addVariable((JRDesignVariable)variable.clone());
					}
				}
				catch(JRException e)
				{
					logger.log(Level.INFO,"Report :: Caught duplicate variable exception");
				}
        	    }
        	}
        }
    		
    }
    
    public void setLogo(String filename)
    {
    		this.logo = filename;
    }
    
    public void setDateFilterColumn(Object column)
    {
    		this.dateColumn = column;
    }
}
