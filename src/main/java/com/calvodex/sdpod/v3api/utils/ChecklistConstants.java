/*
 * Names the string keys for checklist data: ids, order, title, description, field type and
 * separate text, long and boolean value keys.
 */
package com.calvodex.sdpod.v3api.utils;

public interface ChecklistConstants {
    String ID = "id";
    String CHECKLIST = "checklist";
    String UDF_FIELD = "udf_field";
    String ORDER = "order";
    String CHECKLISTITEM = "checklist_item";
    String TITLE = "title";
    String DESCRIPTION = "description";
    String FIELD_TYPE = "field_type";
    String TEXT_VALUE = "text_value";
    String LONG_VALUE = "long_value";
    String BOOL_VALUE = "bool_value";
}
