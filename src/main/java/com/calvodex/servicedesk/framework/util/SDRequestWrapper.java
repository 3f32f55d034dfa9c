/*
 * Gives one parameter and attribute interface over either a servlet request or a plain Map. The
 * constructor records which kind it received in instance_Of, and every accessor branches on that
 * string. Each accessor either delegates to the request or reads the map. Any other argument
 * leaves instance_Of null: getters then return null, setAttribute does nothing, and isUserInRole
 * uses ServiceDeskUtil.
 */
package com.calvodex.servicedesk.framework.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;

public class SDRequestWrapper {

    Object baseObject = null;
    String instance_Of = null;
    
    public SDRequestWrapper(Object baseObj){
        if(baseObj instanceof HttpServletRequest){
            baseObject = (HttpServletRequest)baseObj;
            instance_Of = "HttpServletRequest";
        }else if(baseObj instanceof Map){
            baseObject = (Map)baseObj;
            instance_Of = "Map";
        }
    }
    
    /**
     * For a Map, values become strings by concatenation, e.g. a Long 42 gives "42"; absent keys
     * give null.
     */
    public String getParameter(String param){
        if("HttpServletRequest".equals(instance_Of)){
            return ((HttpServletRequest)baseObject).getParameter(param);
        }else if("Map".equals(instance_Of)){
            return ((Map)baseObject).get(param) != null ?  ((Map)baseObject).get(param)+"" : null;
        }else{
            return null;
        }
    }

    /**
     * For a Map, a JSONArray becomes one string per element, e.g. ["a",1] gives {"a","1"}. A
     * String[] is returned as it is, any other value becomes a one-element array, and an absent
     * key gives null.
     */
    public String[] getParameterValues(String param) throws JSONException{
        String []array = null;
        if("HttpServletRequest".equals(instance_Of)){
            array =  ((HttpServletRequest)baseObject).getParameterValues(param);
        }else if("Map".equals(instance_Of)){
            Object paramValue =((Map)baseObject).get(param);
            if(paramValue != null && paramValue instanceof JSONArray){
                List<String> list = new ArrayList<String>();
                JSONArray valueArray =  (JSONArray) paramValue;
                for(int i=0;i<valueArray.length();i++) {
                    list.add(valueArray.get(i).toString());
                }
                return list.toArray(new String[0]);
            }else if(paramValue!=null && !(paramValue instanceof String[])){
                array=new String[1];
                array[0]=paramValue.toString();
            }else if(paramValue!=null && paramValue instanceof String[]){
                array=(String[])paramValue;
            }
        }
        return array;
            
    }
    
    /**
     * In Map mode, attributes and parameters share one map, so getAttribute and getParameter read
     * the same keys.
     */
    public Object getAttribute(String param){
        if("HttpServletRequest".equals(instance_Of)){
            return ((HttpServletRequest)baseObject).getAttribute(param);
        }else if("Map".equals(instance_Of)){
            return ((Map)baseObject).get(param);
        }else{
            return null;
        }
    }
    
    public void setAttribute(String param, Object pramValue){
        if("HttpServletRequest".equals(instance_Of)){
            ((HttpServletRequest)baseObject).setAttribute(param,pramValue);
        }else if("Map".equals(instance_Of)){
            ((Map)baseObject).put(param,pramValue);
        }
    }
    
     /**
      * Without a servlet request, the role is checked through ServiceDeskUtil.isUserContainsRole,
      * and any exception there gives false.
      */
     public Boolean isUserInRole(String role){
        Boolean result=false;
        if("HttpServletRequest".equals(instance_Of)){
            result =((HttpServletRequest)baseObject).isUserInRole(role);
        }else{
            try{
                result = ServiceDeskUtil.getInstance().isUserContainsRole(role);
            }catch(Exception e){
                result =false;
            }
        }
        return result;
    }
     
    /**
     * In Map mode this enumerates the map's key set, so non-string keys are returned as they are.
     */
    public Enumeration getParameterNames(){
        if("HttpServletRequest".equals(instance_Of)){
            return ((HttpServletRequest)baseObject).getParameterNames();
        }else if("Map".equals(instance_Of)){
            return Collections.enumeration(((Map)baseObject).keySet());
        }else{
            return null;
        }
    }
    
     /**
      * In Map mode the argument is used as a key, so a path must have been stored under that key.
      */
     public Object getRealPath(String param){
        if("HttpServletRequest".equals(instance_Of)){
            return ((HttpServletRequest)baseObject).getRealPath(param);
        }else if("Map".equals(instance_Of)){
            return ((Map)baseObject).get(param);
        }else{
            return null;
        }
    }
    
    public Object getBaseObj(){
        return baseObject;
    }
}
