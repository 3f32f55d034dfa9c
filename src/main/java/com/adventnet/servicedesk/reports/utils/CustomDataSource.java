/*
 * Adapts a JDBC ResultSet to the JasperReports JRDataSource interface. The report engine calls
 * next() to move the cursor one row, then getFieldValue once per field to read that row. Each
 * field is read by column label, with a getter chosen from the field's declared value class, and
 * string values are cleaned and may be cut to a size limit.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.common.StringUtil;

import java.io.Serializable;
import java.sql.ResultSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class CustomDataSource implements JRDataSource, Serializable
{
        private int index = -1;
        /**
         * Shared cursor: getFieldValue reads whichever row the last next() moved to, so next()
         * must return true before any field is read.
         */
        private ResultSet rs = null;

        public CustomDataSource(){}

        public CustomDataSource(ResultSet rs)
        {
                this.rs = rs;
        }

        /**
         * Any failure in rs.next(), including the NullPointerException when the no-arg constructor
         * left rs null, is printed and rethrown as a JRException, so the report fails instead of
         * ending early.
         */
        public boolean next() throws JRException
        {
                boolean b = false;

                try
                {
                        b = rs.next();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    throw new JRException(e);
                }

                return b;
        }
        /**
         * Reads by the field's declared value class. If the read throws, the error is printed and
         * rethrown as a JRException.
         */
        public Object getFieldValue(JRField field) throws JRException
        {
                Object val = null;

                // Exact class-name strings are compared below, so a declared class that matches
                // none of them falls through to getObject.
                String type = field.getValueClassName();

                try
                {
                        // A query report's fields are named SDFIELD_<column index> (SetupReportPage).
                        String column = field.getName().matches("SDFIELD_\\d+") ? rs.getMetaData().getColumnLabel(Integer.parseInt(field.getName().substring(8))) : field.getName();
                        // column is the resolved label, e.g. field SDFIELD_3 gives substring(8) =
                        // "3" and the label of result-set column 3; any other field name is used
                        // as it is.
                        if("java.lang.Long".equals(type))
                        {
                                // getLong, getDouble and getInt return primitives, so an SQL NULL
                                // becomes 0, not null.
                                val = rs.getLong(column);
                        }
                        else if("java.util.Date".equals(type))
                        {
                                // getDate returns java.sql.Date, a subclass of java.util.Date, so
                                // it matches the declared class.
                                val = rs.getDate(column);
                        }
                        else if("java.lang.String".equals(type))
                        {
                                val = rs.getString(column);
                                if(val != null){
                                    // Three passes run in order, each on the previous pass's
                                    // output: strip HTML and trim, replace characters, then revert
                                    // special characters.
                                    val = StringUtil.getInstance().getUnHTMLTrimmedString(val.toString(),-1, "Reports");
                                    val = StringUtil.getInstance().replaceVulnarableChar(val.toString());
                                    val = ReportUtil.getInstance().revertSpecialCharacters(val.toString());
                                    int maxChars = ReportStabilityUtil.getInstance().getDescCharactersSizeLimit();
                                    // A limit of 0 means no cut; with a limit of 5, "abcdefgh"
                                    // becomes "abcde...", so the ellipsis goes past the limit.
                                    if(maxChars != 0 && val.toString().length() > maxChars) {
                                        val = val.toString().substring(0, maxChars) + "...";
                                    }
                                }

                        }
                        else if("java.lang.Double".equals(type))
                        {
                                val = rs.getDouble(column);
                        }
                        else if("java.lang.Integer".equals(type))
                        {
                                val = rs.getInt(column);
                        }
                        else if("java.math.BigDecimal".equals(type))
                        {
                                val = rs.getBigDecimal(column);
                        }
                        else{
                            val = rs.getObject(column);
                        }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    throw new JRException(e);
                }

                return val;
        }
}
