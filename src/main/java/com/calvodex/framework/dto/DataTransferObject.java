/*
 * Subtype of DTObject that adds no fields or methods.
 */
package com.calvodex.framework.dto;

import com.calvodex.common.dto.DTObject;

public class DataTransferObject extends DTObject{

}
