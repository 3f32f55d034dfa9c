/*
 * Wraps a JDBC ResultSetMetaData and forwards every call to it unchanged, except
 * getColumnClassName. When ServiceDeskUtil.isMSPOrSCP() is true and the wrapper was built with
 * exportView set, a column named account reports java.lang.String as its class. Column indices
 * pass through as given, numbered from 1 as JDBC defines.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

@SuppressWarnings("unchecked")
public class SDMetaDataWrapper implements ResultSetMetaData
{
	private ResultSetMetaData rsm;
	/**
	 * Set once by the constructor; only getColumnClassName reads it.
	 */
	private boolean exportView = false;
	
	public SDMetaDataWrapper(ResultSetMetaData rsm, boolean exportView)
	{
		this.rsm = rsm;
		this.exportView = exportView;
	}

	public String getCatalogName(int column) throws SQLException
	{
		return rsm.getCatalogName(column);
	}

	/**
	 * Example: with isMSPOrSCP true and exportView set, a column whose name is Account, in any
	 * letter case, returns java.lang.String whatever its real type; if either condition is false,
	 * the wrapped value is returned.
	 */
	public String getColumnClassName(int column) throws SQLException
	{
		if(ServiceDeskUtil.isMSPOrSCP() && exportView){
			// The match is on the name from getColumnName rather than on the label.
			String columnName = rsm.getColumnName(column);
			if("account".equalsIgnoreCase(columnName)){ 
				return "java.lang.String";
			}
		}
		return rsm.getColumnClassName(column);
	}

	public int getColumnCount() throws SQLException
	{
		return rsm.getColumnCount();
	}

	public int getColumnDisplaySize(int column) throws SQLException
	{
		return rsm.getColumnDisplaySize(column);
	}

	public String getColumnLabel(int column) throws SQLException
	{
		return rsm.getColumnLabel(column);
	}

	public String getColumnName(int column) throws SQLException
	{
		return rsm.getColumnName(column);
	}

	public int getColumnType(int column) throws SQLException
	{
		return rsm.getColumnType(column);
	}

	public String getColumnTypeName(int column) throws SQLException
	{
		return rsm.getColumnTypeName(column);
	}

	public int getPrecision(int column) throws SQLException
	{
		return rsm.getPrecision(column);
	}

	public int getScale(int column) throws SQLException
	{
		return rsm.getScale(column);
	}

	public String getSchemaName(int column) throws SQLException
	{
		return rsm.getSchemaName(column);
	}

	public String getTableName(int column) throws SQLException
	{
		return rsm.getTableName(column);
	}

	public boolean isAutoIncrement(int column) throws SQLException
	{
		return rsm.isAutoIncrement(column);
	}

	public boolean isCaseSensitive(int column) throws SQLException
	{
		return rsm.isCaseSensitive(column);
	}

	public boolean isCurrency(int column) throws SQLException
	{
		return rsm.isCurrency(column);
	}

	public boolean isDefinitelyWritable(int column) throws SQLException
	{
		return rsm.isDefinitelyWritable(column);
	}

	public int isNullable(int column) throws SQLException
	{
		return rsm.isNullable(column);
	}

	public boolean isReadOnly(int column) throws SQLException
	{
		return rsm.isReadOnly(column);
	}

	public boolean isSearchable(int column) throws SQLException
	{
		return rsm.isSearchable(column);
	}

	public boolean isSigned(int column) throws SQLException
	{
		return rsm.isSigned(column);
	}

	public boolean isWritable(int column) throws SQLException
	{
		return rsm.isWritable(column);
	}

	/**
	 * Both wrapper methods delegate, so they answer for the wrapped metadata object rather than
	 * for this class.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return rsm.isWrapperFor(iface);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		return rsm.unwrap(iface);
	}

}
