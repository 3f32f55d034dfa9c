package com.calvodex.integrations;

import java.util.HashMap;

/**
 * Holds a configured class name together with its parameters
 * 
 */
public class DataClass {
	
	private String className = null;
	private HashMap classMap = null;
	
	/**
	 * Both references are kept as given. The map is not copied, so later changes to it show
	 * through getParams().
	 */
	public DataClass(String className, HashMap classMap){
		this.className = className;
		this.classMap = classMap;
	}
	
	/**
	 * returns all configured parameters
	 * @return
	 */
	public HashMap getParams(){
		return classMap;
	}
	
	/**
	 * returns the datasource or dataReceiver class name
	 * @return
	 */
	public String getClassName(){
		return this.className;
	}


}
