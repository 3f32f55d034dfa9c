package com.calvodex.mdh;

import java.util.LinkedHashMap;

/**
 * Id to name of the help desks, in the order they were read (MDHSettings.getHelpdeskDetails).
 */
public class CustomMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;
}
