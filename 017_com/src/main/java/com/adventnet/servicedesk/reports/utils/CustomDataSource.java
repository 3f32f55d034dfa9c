package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.common.StringUtil;

import java.sql.ResultSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * Customized DataSource for JasperReports
 * @see net.sf.jasperreports.engine.JRDataSource
 */
public class CustomDataSource implements JRDataSource {

    /**
     * The index variable.
     */
    private int index = -1;

    /**
     * The ResultSet object.
     */
    private ResultSet rs = null;

    /**
     * Default Constructor
     */
    public CustomDataSource(){
    }

    /**
     * Constructor which accepts ResultSet object.
     * @param rs the ResultSet object.
     */
    public CustomDataSource(ResultSet rs){
        this.rs = rs;
    }

    /**
     * Moves to the next row of the ResultSet.
     * @return true if there is a next row, false otherwise.
     * @throws JRException
     */
    public boolean next() throws JRException {
        boolean b = false;
        try {
            b = rs.next();
        } catch (Exception e) {
            e.printStackTrace();
            throw new JRException(e);
        }
        return b;
    }

    /**
     * Gets field values.
     * @param field the JRField.
     * @return Object.
     * @throws JRException
     */
    public Object getFieldValue(JRField field) throws JRException {
        Object val = null;
        String type = field.getValueClassName();
        try {
            if("java.lang.Long".equals(type)){
                val = rs.getLong(field.getName());
            } else if ("java.util.Date".equals(type)){
                val = rs.getDate(field.getName());
            } else if ("java.lang.String".equals(type)) {
				val = rs.getString(field.getName());
				if (val != null) {
					val = ReportUtil.getInstance().revertSpecialCharacters(val.toString());	// Reverts escaped special characters
					val = StringUtil.getInstance().replaceVulnarableChar(val.toString());	// Clears invalid characters
					int maxChars = ReportStabilityUtil.getInstance().getDescCharactersSizeLimit();
					if(maxChars != 0 && val.toString().length() > maxChars) {
						val = val.toString().substring(0, maxChars) + "...";	// Truncate the value if it exceeds the configured limit
					}
				}
            } else if ("java.lang.Double".equals(type)){
                val = rs.getDouble(field.getName());
            } else if ("java.lang.Integer".equals(type)){
                val = rs.getInt(field.getName());
            } else if ("java.math.BigDecimal".equals(type)){
                val = rs.getBigDecimal(field.getName());
            } else {
                val = rs.getObject(field.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new JRException(e);
        }
        return val;
    }

}
