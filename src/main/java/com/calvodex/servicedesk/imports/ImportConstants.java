/*
 * Shared keys and codes for the import feature. The numeric codes are the import_action values
 * that ProcessMappedFields parses. The operation strings match the literal labels that
 * ProcessMappedFields writes into each row result and then counts.
 */
package com.calvodex.servicedesk.imports;

public class ImportConstants {
    /**
     * Traced through ProcessMappedFields: 1 always adds, and is used when no action is sent. 2
     * updates a matched record and skips unmatched rows. 3 updates a match or else adds. 4 deletes
     * a match and then adds. 5 skips matched rows and adds the rest.
     */
    public static final int ONLY_ADD = 1;
    public static final int ONLY_UPDATE = 2;
    public static final int ADD_OR_UPDATE = 3;
    public static final int DELETE_AND_ADD = 4;
    public static final int IGNORE_DUPLICATE = 5;
    public static final String AGENT = "agent";
    public static final String SAMPLE_FILE_NAME = "sample_file_name";
    public static final String REFER_ENTITY_TO_NOT_CREATE="refer_entity_to_not_create";
    public static final String ENTITIES_TO_IMPORT="entities_to_import";
    public static final String NON_IMPORTABLE_FIELDS="non_importable_fields";
    public static final String ASSOCIATED_ENTITIES="associated_entities";
    public static final String IMPORT_WITH="import_with";
    public static final String ROLES="roles";
    public static final String  MANDATORY_FIELDS="mandatory_fields";
    public static final String IS_SUBENTITY="is_subentity";
    public static final String UPLOAD_TO="upload_to";
    public static final String MODULE_DISPLAY_NAME="module_display_name";
    public static final String DISPLAY_NAME="display_name";
    public static final String IMPORT_TYPES="import_types";
    
    /**
     * These strings must stay equal to the case labels in ProcessMappedFields.importDataFromFile,
     * or that outcome is no longer counted. FAILURE also decides whether a row goes to the Failed
     * Records sheet.
     */
    public static final String UPDATE_OPERATION="Update";
    public static final String DELETE_AND_ADD_OPERATION="Delete And Add";
    public static final String ADD_OPERATION="ADD";
    public static final String IGNORE_DUPLICATE_OPERATION="IgnoreDuplicate";
    public static final String IGNORE_NEW_OPERATION="IgnoreNew";
    public static final String FAILURE="ImportFailed";
    public static final String RESULT_FILE_NAME="Results.xls";
	public static final String INVALID_XLS_SHEET_ERR_MSG = "Your InputStream was neither an OLE2 stream, nor an OOXML stream";
	public static final String USER_AUDIT_ENTITIES_TO_EXCLUDE = "entities_to_exclude";
	public static final String IMPORT = "import";
	public static final String IMPORT_MODULE = "import_module";
}
