/*
 * Gives typed read access to a JSON-backed bean describing a sub-entity link: its id, name, the
 * related sub_entity and portal objects, and flags such as collection, subform and removable. The
 * constants are the JSON keys, and each getter reads a single key from the underlying object.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

public class SubEntityBean extends EntityBeanObject
{
    public static final String ID = "id";

    public static final String NAME = "name";

    public static final String SUB_ENTITY = "sub_entity";

    public static final String PARENT_ENTITY = "parent_entity";

    public static final String COLLECTION = "collection";

    public static final String PORTAL = "portal";

    public static final String IS_SUBFORM="is_subform";

    public static final String RELATIONAL_MAPPING = "relational_mapping";
    
    public static final String TUPLE_PROPERTIES = "tuple_properties";

    public static final String DISPLAY_NAME = "display_name";

    public static final String SINGULAR_NAME = "singular_name";

    public static final String IS_REMOVABLE = "is_removable";

	public Long getID() 
	{
		return optLong(ID);
	}

	public String getName() 
	{
		return optString(NAME);
	}

    public JSONObject getSubEntity()
    {
        return optJSONObject(SUB_ENTITY);
    }

    /**
     * Assumes a sub_entity object is present. The name is read with getString, so a missing name
     * is not defaulted.
     */
    public String getSubEntityName()
    {
        return getSubEntity().getString( "name" );
    }

    public boolean isCollection()
    {
        return optBoolean(COLLECTION);
    }

    public boolean isSubForm(){ return optBoolean(IS_SUBFORM);}

    public JSONObject getTupleProperties(){
        return optJSONObject(TUPLE_PROPERTIES);
    }

    public JSONObject getPortal()
    {
        return optJSONObject(PORTAL);
    }
    /**
     * Returns null when the sub_entity object has no id, while getPortalID below reads its id with
     * getLong and is not defaulted when the id is missing.
     */
    public Long getSubEntityID()
    {
        return getSubEntity().has( "id" ) ? getSubEntity().getLong( "id" ) : null;
    }
    public Long getPortalID()
    {
        return getPortal().getLong("id");
    }
    public String getDisplayName(){return optString(DISPLAY_NAME);}
    public boolean isRemovable(){return optBoolean(IS_REMOVABLE);}
    public String getRelationalMapping(){
        return optString(RELATIONAL_MAPPING);
    }

}
