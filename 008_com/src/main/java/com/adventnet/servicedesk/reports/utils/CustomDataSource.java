package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.common.StringUtil;

import java.sql.ResultSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * Custom data source over a result set. Field values are got by using field metadata

 */

public class CustomDataSource implements JRDataSource{
	
	// DataSet values
	private ResultSet rs = null;
	 /**
	  * Any error from the result set is printed and rethrown as a JRException, so the report fails
	  * instead of ending at that row.
	  */
	 private int index = -1;	 
	 public CustomDataSource(){
	 }
	 public CustomDataSource(ResultSet rs){
	 	this.rs = rs;
	 }

	/**
	 * Moves to the next row of the result set.
	 * 
	 * @return boolean
	 * 
	 */	
	public boolean next() throws JRException	{
		boolean b = false;
		try{
			// Returns true while rows remain; the cursor starts before the first row.
			b = rs.next();
		} catch (Exception e) {
			e.printStackTrace();
			throw new JRException(e);
		}
	 	return b;
	 }

	/**
	 * Reads the value of the field from the current row, by the field's value class.
	 * 
	 * @param field - JReport field
	 * @return Object
	 * 
	 */		
	public Object getFieldValue(JRField field) throws JRException{
		Object val = null;
		String type = field.getValueClassName();
		try{
			if("java.lang.Long".equals(type)){
				// getLong, getDouble and getInt return 0 for SQL NULL, so Long, Double and Integer
				// fields are never null here. Date, String, BigDecimal and other fields can be.
				val = new Long (rs.getLong(field.getName()));
			}else if("java.util.Date".equals(type)){
				val = rs.getTimestamp(field.getName());
			}else if("java.lang.String".equals(type)){
				val = rs.getString(field.getName());
				if(val != null){
					// Special characters are reverted and vulnerable characters replaced before
					// the length check, so the limit counts the final text. With a limit of 100, a
					// 150 character value keeps its first 100.
					val = ReportUtil.getInstance().revertSpecialCharacters(val.toString());
					val = StringUtil.getInstance().replaceVulnarableChar(val.toString());
					int maxChars = ReportUtil.getInstance().getMaxCharactersLength();
					if(val.toString().length() > maxChars) {
						val = val.toString().substring(0, maxChars);
					}
				}
			}else if("java.lang.Double".equals(type)){
				val = new Double(rs.getDouble(field.getName()));
			}else if("java.lang.Integer".equals(type)){
				val = new Integer(rs.getInt(field.getName()));
			}else if("java.math.BigDecimal".equals(type)){
				val = rs.getBigDecimal(field.getName());
			}else{
				val = rs.getObject(field.getName());
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new JRException(e);
		}
		return val;
	 }
}
