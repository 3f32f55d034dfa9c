/*
 * Gives each thread its own HashMap, created empty on first get; set replaces it and remove
 * discards it so the next get starts afresh.
 */
package com.calvodex.servicedesk.utils;

import java.util.HashMap;

public final class SDPThreadLocal {

    public SDPThreadLocal(){
        System.out.println("SDPThreadLocal constructor called. ");
    }
    private static ThreadLocal threadLocal = new ThreadLocal(){
        @Override
        public HashMap initialValue(){
            return new HashMap();
        }
    };

    public static void set(HashMap map){
        threadLocal.set(map);
    }

    public static HashMap get(){
        return ((HashMap)threadLocal.get());
    }

    public static void remove(){
        threadLocal.remove();
    }

}
