/*
 * Names the string keys for layouts, sections, templates and fields, the attributes those items
 * carry, audit values, and the actions that can be requested on layouts. The class is final and
 * holds only constants.
 */
package com.calvodex.common.util;

public final class LayoutConstants {
	/**
	 * Each value is the lower-case snake_case form of its constant's name, so new keys should
	 * follow the same pattern to match the existing ones.
	 */
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String MODULE = "module";
	public static final String ENTITY = "entity";
	public static final String LAYOUT = "layout";
	public static final String LAYOUTS = "layouts";
	public static final String SECTION = "section";
	public static final String LAYOUT_SECTION = "layout_section";
	public static final String SECTIONS = "sections";
	public static final String TEMPLATE = "template";
	public static final String FIELDS = "fields";
	public static final String POSITION = "position";
	public static final String IS_DEFAULT = "is_default";
	public static final String DELETED = "deleted";
	public static final String ATTRIBUTES = "attributes";
	public static final String MANDATORY = "mandatory";
	public static final String READONLY = "readonly";
	public static final String UNIQUE = "unique";
	public static final String PRIMARY_FIELD = "primary_field";
	public static final String DEFAULT_VALUE = "default_value";
	public static final String IS_COMMON = "is_common";

	/**
	 * These are keys for audit values and for display and permission attributes; EDIT and VIEW are
	 * the two permission kinds named here.
	 */
	public static final String CREATED_BY = "created_by";
	public static final String CREATED_TIME = "created_time";
	public static final String HELP_TEXT = "help_text";
	public static final String COLUMN_COUNT = "column_count";
	public static final String STYLE_PROPERTIES = "style_properties";
	public static final String DRAFT = "draft";
	public static final String FIELD_ALIGN = "field_align";
	public static final String COLLAPSED_STATE = "collapsed_state";
	public static final String HEIGHT = "height";
	public static final String OPTIONS_DISPLAY = "options_display";
	public static final String PERMISSION = "permission";
	public static final String EDIT = "edit";
	public static final String VIEW = "view";
	public static final String UPDATED_BY = "updated_by";
	public static final String UPDATED_TIME = "updated_time";
	/**
	 * The remaining keys name changes and actions rather than stored attributes: items to add,
	 * update or delete, marking a default, copying a template with a copy count and a name, and
	 * enabling, disabling or activating.
	 */
	public static final String TO_ADD = "to_add";
	public static final String TO_UPDATE = "to_update";
	public static final String TO_DELETE = "to_delete";
	public static final String MARK_DEFAULT = "mark_default";
	public static final String DEFAULT = "default";
	public static final String COPY_TEMPLATE = "copy_template";
	public static final String ENABLE = "enable";
	public static final String DISABLE = "disable";
	public static final String NUMBER_OF_COPIES = "number_of_copies";
	public static final String COPY_TEMPLATE_NAME = "copy_template_name";
	public static final String MASTER = "master";
	public static final String ACTIVATE = "activate";
}
