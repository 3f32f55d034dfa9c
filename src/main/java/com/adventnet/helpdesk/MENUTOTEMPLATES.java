package com.adventnet.helpdesk;

/**
 * The MenuToTemplates table correlates the menu to templates.
 *
 *
 */
public final class MENUTOTEMPLATES
{
    /**
     * No instances are made. MENU_TEMPLATEID at 1 is the mapping's own id, so the menu id and
     * template id sit at 2 and 3. TEMPLATEID_IDX is 3 here but 2 in CT_FieldChar.
     */
    private MENUTOTEMPLATES() 
    { 
        
    }
    /**
     * The table name.
     */
    public static final String TABLE = "MenuToTemplates";
    /**
     * The column name, which holds the id of the menu-template mapping.
     */
    public static final String MENU_TEMPLATEID = "MENU_TEMPLATEID";
    /**
     * The column index, which holds the id of the menu-template mapping.
     */
    public static final int MENU_TEMPLATEID_IDX = 1;

    /**
     * The column name, which holds the menu id.
     */
    public static final String MENUID = "MENUID";
    /**
     * The column index, which holds the menu id.
     */
    public static final int MENUID_IDX = 2;


    /**
     * The column name, which holds the template id.
     */
    public static final String TEMPLATEID = "TEMPLATEID";
    /**
     * The column index, which holds the template id.
     */
    public static final int TEMPLATEID_IDX = 3;


}
