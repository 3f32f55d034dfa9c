/*
 * Defines the fixed vocabularies for custom modules: the kinds of custom entity, storage data
 * types that each map to an SQL type and a UDF_ column name, and the custom field types. Each
 * field type is built from a display name, a data type, a length limit and two API names. The
 * remaining attributes of a field type are derived from its display name by private static helpers
 * in the constructor. getFieldType maps a display name or an admin label back to a constant.
 */
package com.calvodex.common.util;

public class CustomModuleConstants {

	/**
	 * The convenience operations that a user who is not logged in may call (NonLoginServlet): the
	 * solutions' topic tree.
	 */
	public static final java.util.List<String> NON_LOGIN_SUPPORTED_CONVENIENCE_OPERATIONS = java.util.Arrays.asList("get_topic_tree");
	
	/**
	 * SDModuleDetail.getCustomEntityType matches these names against the upper-cased ENTITY_TYPE
	 * column, so a stored sub_form resolves to SUB_FORM and a null column resolves to DEFAULT.
	 */
	public enum CustomEntityType {
		DEFAULT,
		WEB_TAB,
		CONFIGURATION,
		PROCESS,
		SUB_FORM,
		CUSTOM_FORM,
		SUB_ENTITY
	}
	
	/**
	 * LONG, DATE, PICK and ATTACH share the SQL type BIGINT, but each still gets its own column
	 * because the column name comes from the constant name, not from the SQL type.
	 */
	public enum CustomDataType {
		CHAR("CHAR"),
		LONG("BIGINT"),
		DOUBLE("DOUBLE"),
		DATE("BIGINT"),
		PICK("BIGINT"),
		BOOLEAN("BOOLEAN"),
		ATTACH("BIGINT");

		/**
		 * The SQL data type.
		 */
		private final String dbDataType;

		/**
		 * The name of the database column where values are stored.
		 */
		private final String columnName;

		/**
		 * Constructs a data type.
		 * 
		 * @param dbDataType the database data type, for example "BIGINT".
		 */
		CustomDataType(String dbDataType) {
			this.dbDataType = dbDataType;
			// For example, DATE gives UDF_DATE while storing BIGINT, so renaming a constant also
			// renames its column.
			this.columnName = "UDF_" + this.name();
		}

		public String getDBDataType() {
			return this.dbDataType;
		}

		public String getColumnName() {
			return this.columnName;
		}

		/**
		 * Uses valueOf, so the string must equal a constant name exactly, such as LONG. Any other
		 * string throws IllegalArgumentException, and null throws NullPointerException.
		 */
		public static CustomDataType getByName( String dataTypeStr ) {
			return valueOf(dataTypeStr);
		}
	}
	
	/**
	 * maxLength is -1 where no length applies: Decimal, Boolean, Attachment and Html. Display
	 * names are distinct across the constants, so getFieldType finds at most one match.
	 */
	public enum CustomFieldType {
		SINGLE_LINE("Single Line", CustomDataType.CHAR, 250, "udf_sline","sline"),
		MULTI_LINE("Multi Line", CustomDataType.CHAR, 4000, "udf_mline","mline"),
		PICK_LIST("Pick List",CustomDataType.PICK, 250, "udf_pick","pick"),
		MULTI_SELECT( "MultiSelect", CustomDataType.PICK, 250, "udf_multiselect","multi"),
		RADIO( "Radio", CustomDataType.PICK, 250, "udf_pick","pick"),
		CHECK_BOX("CheckBox", CustomDataType.PICK, 250, "udf_multiselect","multi"),
		DECIMAL("Decimal", CustomDataType.DOUBLE, -1, "udf_decimal","dec"),
		NUMERIC("Numeric",CustomDataType.LONG, 19, "udf_long","num"),
		DATE_TIME("Date/Time", CustomDataType.DATE, 19, "udf_date","date"),
		DATE("Date", CustomDataType.DATE, 19, "udf_date","date"),
		BOOLEAN("Boolean", CustomDataType.BOOLEAN, -1, "udf_boolean","bool"),
		PERCENT("Percentage", CustomDataType.DOUBLE, 6, "udf_percent","per"),
		ATTACHMENT("Attachment",CustomDataType.ATTACH,-1,"udf_attach","attach"),
		PHONE("Phone", CustomDataType.CHAR, 19, "udf_phone","pho"),
		HTML("Html", CustomDataType.CHAR, -1, "udf_html","html"),
		URL("Url", CustomDataType.CHAR, 50, "udf_url","url"),
		EMAIL("Email", CustomDataType.CHAR, 50, "udf_email","email"),
		COLOR("Color", CustomDataType.CHAR, 7, "udf_color","color"),
		// the field of a module that holds its sub-entity's records (their ids, in a mapping table)
		SUB_ENTITY("Sub Entity", CustomDataType.LONG, 19, "udf_sub_entity","sub_entity"),
		// the field of a module that holds its sub-form's records
		SUB_FORM("Sub Form", CustomDataType.LONG, 19, "udf_sub_form","sub_form"),
		// a field that refers to a record of another entity (its id; the entity in refer_entity)
		REF_ENTITY("Refer Entity", CustomDataType.LONG, 19, "udf_ref_entity","ref_entity");

		private final String name;
		private final CustomDataType dataType;
		private final int maxLength;
		private final boolean selectable;
		private final String apiName;
		private final String apiType;
		private final String reportDataType;
		private final String adminLabel;
		private final String newAPIName;

		/**
		 * Constructs a custom field type.
		 */
		CustomFieldType( String name, CustomDataType dataType, int maxLength, String apiName,String newAPIName) {
			this.name = name;
			this.dataType = dataType;
			this.maxLength = maxLength;
			this.apiName = apiName;
			// These four values are computed from the display name, so changing a name string also
			// changes the field type's API type, report type, admin label and selectability.
			this.selectable = isSelectable(name);
			this.apiType = getApiFieldType(name);
			this.reportDataType = getReportDataTypeId(name);
			this.adminLabel = getAdminLabel(name);
			this.newAPIName = newAPIName;
		}

		public String getDBDataType() {
			return this.dataType.getDBDataType();
		}

		public String getFieldName() {
			return this.name;
		}

		public int getMaxLength() {
			return this.maxLength;
		}

		/**
		 * Field types that share a data type also share a column: Single Line, Multi Line, Phone,
		 * Html, Url, Email and Color all map to UDF_CHAR.
		 */
		public String getColumnName() {
			return this.dataType.getColumnName();
		}

		public String getApiName() {
			return this.apiName;
		}
		
		public String getNewAPIName(){
			return this.newAPIName;
		}

		public static CustomFieldType getFieldType( String fieldTypeStr ) {
			// An admin label is reduced to a display name by cutting its last five characters and
			// trimming, so Date/Time Field becomes Date/Time and resolves to DATE_TIME. The match
			// is case-sensitive, and null input throws NullPointerException.
			if ( fieldTypeStr.contains("Field")) {
				fieldTypeStr = fieldTypeStr.substring(0, fieldTypeStr.length() - 5).trim();
			}
			
			for ( CustomFieldType fieldType : CustomFieldType.values() ) {
				if ( fieldType.name.equals(fieldTypeStr) ) {
					return fieldType;
				}
			}
			throw new IllegalArgumentException("No Enum const for udf type str : " + fieldTypeStr);
		}
		
		public boolean isSelectable() {
			return this.selectable;
		}
		
		public String getApiType() {
			return this.apiType;
		}
		
		public String getReportDataType() {
			return this.reportDataType;
		}
		
		public String getAdminLabel() {
			return this.adminLabel;
		}
		
		/**
		 * Only the four choice types are selectable, and all four are backed by the PICK data
		 * type.
		 */
		private static boolean isSelectable(String name){
			if(
					name.equals("Pick List")
					|| name.equals("Radio")
					|| name.equals("MultiSelect")
					|| name.equals("CheckBox")){
				return true;
			}
			return false;
		}
		
		/**
		 * Date/Time is tested before Date because contains("Date") also matches Date/Time. Types
		 * not listed here, such as Pick List, Radio or Refer Entity, stay string.
		 */
		private static String getApiFieldType(String name){
			String type = "string";
			if(name.contains("Numeric")) {
				type = "long";
			} 
			else if(name.contains("Decimal") || name.contains("Percentage")){

				type = "double";
			}
			else if(name.contains("Date/Time")){
				type = "datetime";
			}
			else if(name.contains("Date")){
				type = "date";
			}
			else if("MultiSelect".equals(name) || "CheckBox".equals(name)){
				type = "multi_select";
			}
			else if("Boolean".equals(name)){
				type = "boolean";
			}
			else if ("Color".equals(name)) {
				type = "color";
			}
			return type;
		}
		
		/**
		 * Only Date/Time maps to java.util.Date; plain Date and Percentage fall through to
		 * java.lang.String. Refer Entity joins Numeric as java.lang.Long.
		 */
		private static String getReportDataTypeId(String name){
			String type = "java.lang.String";
			if(name.contains("Numeric") || ("Refer Entity").equals(name)){
				type = "java.lang.Long";
			}
			else if(name.contains("Date/Time")){
				type = "java.util.Date";
			}
			else if(name.contains("Decimal")){
				type = "java.lang.Double";
			}
			else if("Boolean".equals(name)){
				type = "java.lang.Boolean";
			}
			return type;
		}
		
		/**
		 * Percentage is labelled Decimal Field. Every type not listed here, including the choice
		 * types, gets Text Field.
		 */
		private static String getAdminLabel(String name){
			String type = "Text Field";
			if(name.contains("Numeric")){
				type = "Numeric Field";
			}
			else if(name.contains("Decimal") || name.equals("Percentage")){
				type = "Decimal Field";
			}
			else if("Boolean".equals(name)){
				type = "Boolean Field";
			}
			else if("Date/Time".equals(name)){
				type = "Date/Time Field";
			}
			else if("Date".equals(name)){
				type = "Date Field";
			}
			else if("Attachment".equals(name)){
				type = "Attachment Field";
			}
			else if("Html".equals(name)){
				type = "HTML Field";
			}
			return type;
		}

	}
}
