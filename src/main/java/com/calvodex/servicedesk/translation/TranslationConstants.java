/*
 * Shared string keys for translation and localization; each value is its constant's name in
 * lowercase. Being compile-time constants, they are inlined into the classes that use them, so
 * changing a value means recompiling those classes.
 */
package com.calvodex.servicedesk.translation;

/**
 * Store translation-related constants
 */
public class TranslationConstants {

    // Translation related stuff
    public static final String LOCALIZATION = "localization";
    public static final String TRANSLATION = "translation";
    public static final String LANGUAGES = "languages";
    public static final String ENTITIES = "entities";
    public static final String ADMIN = "admin";
    public static final String ENTITY = "entity";
    public static final String SITE = "site";
    public static final String DEPARTMENT = "department";
    public static final String SUBCATEGORY = "subcategory";
    public static final String ITEM = "item";
    /**
     * These three keys are plain names like the rest; each value is simply its constant's name in
     * lowercase.
     */
    public static final String WITH_TRANSLATION = "with_translation";
    public static final String FOR_PREVIEW = "for_preview";
    public static final String FOR_TRANSLATION = "for_translation";
}
