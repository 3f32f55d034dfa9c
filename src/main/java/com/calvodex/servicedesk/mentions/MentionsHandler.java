package com.calvodex.servicedesk.mentions;

import java.util.List;
import java.util.Map;

public interface MentionsHandler {

    /**
     * get array list of users
     *
     * @param config : Map with additional details as configured
     */
    public List loadUsersList(Map config) throws Exception;

    /**
     * Returns the placeholders that can be mentioned, as the config describes.
     */
    public List loadPlaceholders(Map config) throws Exception;

}
