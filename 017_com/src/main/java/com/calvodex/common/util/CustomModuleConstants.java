/*
 * Defines the fixed set of user-defined field kinds and maps each one to storage and API names.
 * CustomDataType pairs a storage kind with its database column type and a column name made of
 * "UDF_" plus the constant name. Each CustomFieldType constant picks one storage kind, a maximum
 * length and two API names. At construction it also derives its selectable flag, API type, report
 * type and admin label from its display name alone. getFieldType turns a display name, optionally
 * followed by "Field", back into a constant.
 */
package com.calvodex.common.util;

public class CustomModuleConstants {

    public enum CustomDataType {
        /**
         * Four kinds share BIGINT storage and differ only by constant name: LONG, DATE, PICK and
         * ATTACH. For example, DATE gets column UDF_DATE and DB type BIGINT.
         */
        CHAR("CHAR"), LONG("BIGINT"), DOUBLE("DOUBLE"), DATE("BIGINT"), PICK("BIGINT"), BOOLEAN("BOOLEAN"), ATTACH("BIGINT");
        private final String dbDataType;
        private final String columnName;

        private CustomDataType(String dbDataType) {
            this.dbDataType = dbDataType;
            this.columnName = "UDF_" + this.name();
        }

        public String getDBDataType() {
            return this.dbDataType;
        }

        public String getColumnName() {
            return this.columnName;
        }

        /**
         * Matches the constant name, not the database type, so "LONG" resolves but "BIGINT" throws
         * IllegalArgumentException. As with Enum.valueOf, null throws NullPointerException.
         */
        public static CustomDataType getByName(String dataTypeStr) {
            return CustomDataType.valueOf(dataTypeStr);
        }
    }

    public enum CustomFieldType {
        /**
         * API names are not unique: PICK_LIST and RADIO share udf_pick/pick, MULTI_SELECT and
         * CHECK_BOX share udf_multiselect/multi, and DATE_TIME and DATE share udf_date/date. A
         * lookup by API name therefore cannot tell these pairs apart. A maxLength of -1 appears on
         * DECIMAL, BOOLEAN, ATTACHMENT and HTML.
         */
        SINGLE_LINE("Single Line", CustomDataType.CHAR, 250, "udf_sline", "sline"), 
        MULTI_LINE("Multi Line", CustomDataType.CHAR, 4000, "udf_mline", "mline"),
        PICK_LIST("Pick List", CustomDataType.PICK, 250, "udf_pick", "pick"), 
        MULTI_SELECT("MultiSelect", CustomDataType.PICK, 250, "udf_multiselect", "multi"),
        RADIO("Radio", CustomDataType.PICK, 250, "udf_pick", "pick"),
        CHECK_BOX("CheckBox", CustomDataType.PICK, 250, "udf_multiselect", "multi"),
        DECIMAL("Decimal", CustomDataType.DOUBLE, -1, "udf_decimal", "dec"),
        NUMERIC("Numeric", CustomDataType.LONG, 19, "udf_long", "num"), 
        DATE_TIME("Date/Time", CustomDataType.DATE, 19, "udf_date", "date"),
        DATE("Date", CustomDataType.DATE, 19, "udf_date", "date"),
        BOOLEAN("Boolean", CustomDataType.BOOLEAN, -1, "udf_boolean", "bool"),
        PERCENT("Percentage",CustomDataType.DOUBLE, 6, "udf_percent", "per"),
        ATTACHMENT("Attachment",CustomDataType.ATTACH, -1, "udf_attach", "attach"),
        PHONE("Phone",CustomDataType.CHAR, 19, "udf_phone", "pho"),
        HTML("Html",CustomDataType.CHAR, -1, "udf_html", "html"),
        URL("Url",CustomDataType.CHAR, 50, "udf_url", "url"),
        EMAIL("Email",CustomDataType.CHAR, 50, "udf_email", "email")
        ;

        private final String name;
        private final CustomDataType dataType;
        private final int maxLength;
        private final boolean selectable;
        private final String apiName;
        private final String apiType;
        private final String reportDataType;
        private final String adminLabel;
        private final String newAPIName;

        private CustomFieldType(String name, CustomDataType dataType, int maxLength, String apiName, String newAPIName) {
            this.name = name;
            this.dataType = dataType;
            this.maxLength = maxLength;
            this.apiName = apiName;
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
         * Comes from the data type, so all field types on the same storage kind share one column.
         * SINGLE_LINE, MULTI_LINE, PHONE, HTML, URL and EMAIL all return UDF_CHAR.
         */
        public String getColumnName() {
            return this.dataType.getColumnName();
        }

        public String getApiName() {
            return this.apiName;
        }

        public String getNewAPIName() {
            return this.newAPIName;
        }

        /**
         * Compares against the display name exactly and case-sensitively. For example, "Numeric
         * Field" becomes "Numeric" and returns NUMERIC, while "numeric" matches nothing. An
         * unmatched string throws IllegalArgumentException; null throws NullPointerException at
         * contains.
         */
        public static CustomFieldType getFieldType(String fieldTypeStr) {
            // Strip a trailing "Field" suffix, e.g. "Numeric Field" -> "Numeric"
            if (fieldTypeStr.contains("Field")) {
                fieldTypeStr = fieldTypeStr.substring(0, fieldTypeStr.length() - 5).trim();
            }
            for (CustomFieldType fieldType : CustomFieldType.values()) {
                if (fieldType.name.equals(fieldTypeStr)) {
                    return fieldType;
                }
            }
            throw new IllegalArgumentException("No Enum const for udf type str : " + fieldTypeStr);
        }

        public boolean isSelectable() {
            return this.selectable;
        }

        /**
         * True for exactly the four constants stored as PICK: Pick List, Radio, MultiSelect and
         * CheckBox.
         */
        private static boolean isSelectable(String name) {
            if (name.equals("Pick List") || name.equals("Radio") || name.equals("MultiSelect") || name.equals("CheckBox")) {
                return true;
            }
            return false;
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
         * "Date/Time" is tested before "Date" because it contains "Date"; that order gives
         * DATE_TIME datetime and DATE date. Unmatched names keep "string", for example Pick List,
         * Radio, Phone and Email.
         */
        private static String getApiFieldType(String name) {
            String type = "string";
            if (name.contains("Numeric")) {
                type = "long";
            } else if (name.contains("Decimal") || name.contains("Percentage")) {
                type = "double";
            } else if (name.contains("Date/Time")) {
                type = "datetime";
            } else if (name.contains("Date")) {
                type = "date";
            } else if ("MultiSelect".equals(name) || "CheckBox".equals(name)) {
                type = "multi_select";
            } else if ("Boolean".equals(name)) {
                type = "boolean";
            }
            return type;
        }

        /**
         * Only a few names change the java.lang.String default: those containing Numeric,
         * Date/Time or Decimal, or equal to Boolean. Percentage and plain Date therefore stay
         * java.lang.String.
         */
        private static String getReportDataTypeId(String name) {
            String type = "java.lang.String";
            if (name.contains("Numeric") || "Refer Entity".equals(name)) {
                type = "java.lang.Long";
            }
            else if (name.contains("Date/Time")) {
                type = "java.util.Date";
            }
            else if (name.contains("Decimal")) {
                type = "java.lang.Double";
            }
            else if ("Boolean".equals(name)) {
                type = "java.lang.Boolean";
            }
            return type;
        }
        
        /**
         * Percentage shares "Decimal Field" with Decimal. Single Line, Phone, Url, Email and the
         * pick kinds all fall to "Text Field".
         */
        private static String getAdminLabel(String name) {
            String type = "Text Field";
            if (name.contains("Numeric")) {
                type = "Numeric Field";
            } else if (name.contains("Decimal") || name.equals("Percentage")) {
                type = "Decimal Field";
            } else if ("Boolean".equals(name)) {
                type = "Boolean Field";
            } else if ("Date/Time".equals(name)) {
                type = "Date/Time Field";
            } else if ("Date".equals(name)) {
                type = "Date Field";
            } else if ("Attachment".equals(name)) {
                type = "Attachment Field";
            } else if ("Html".equals(name)) {
                type = "HTML Field";
            }
            return type;
        }    

    }

}
