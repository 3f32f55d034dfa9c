/*
 * Classifies asset module API names through static lookups and declares the bean accessor that
 * implementers such as AssetModuleEntityDOUtil provide. isPersonal and the one-argument
 * isTemplateEntity answer yes or no from fixed name lists. getTemplateName maps the template names
 * to a template key, and getApiNameOfClosestTemplate scans a collection with isTemplateEntity. The
 * two-argument overloads wrap these lookups, log any exception and fall back to null.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.AssetModuleBean;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public interface AssetModuleEntity extends ProductTypeEntity
{
	/**
	 * Interface fields are implicitly public static final, so every static helper here shares this
	 * one logger.
	 */
	static Logger LOGGER = Logger.getLogger(AssetModuleEntity.class.getName());
	
	/**
	 * True only for phone and tablet names, with or without the asset_ prefix: "asset_tablet"
	 * gives true and "laptop" gives false. A name that fails CommonUtil.isValidString gives false
	 * without reaching the switch.
	 */
	public static Boolean isPersonal(String apiName)
	{
		if(CommonUtil.isValidString(apiName)) {
			switch(apiName) {
				case "smart_phone" : {
					return true;
				} case "asset_smart_phone" : {
					return true;
				} case "tablet" : {
					return true;
				} case "asset_tablet" : {
					return true;
				}
			}
		}
		return false;
	}
	
	public static Boolean isTemplateEntity(String apiName) 
	{
		// This null check is required because switching on a null String throws
		// NullPointerException.
		if(apiName != null) {
			// Matching is exact and case sensitive, so "Router" gives false. This method never
			// returns null, so callers can unbox it directly.
			switch(apiName) {
				case "access_point" : {
					return true;
				} case "asset_access_point" : {
					return true;
				} case "accesspoint" : {
					return true;
				} case "cisco_ip_phone" : {
					return true;
				} case "asset_cisco_ip_phone" : {
					return true;
				} case "computer" : {
					return true;
				} case "asset_computer" : {
					return true;
				} case "firewall" : {
					return true;
				} case "asset_firewall" : {
					return true;
				} case "ip_phone" : {
					return true;
				} case "asset_ip_phone" : {
					return true;
				} case "ips" : {
					return true;
				} case "asset_ips" : {
					return true;
				} case "mobile_device" : {
					return true;
				} case "asset_mobile_device" : {
					return true;
				} case "ntp" : {
					return true;
				} case "asset_ntp" : {
					return true;
				} case "printer" : {
					return true;
				} case "asset_printer" : {
					return true;
				} case "rack" : {
					return true;
				} case "asset_rack" : {
					return true;
				} case "room_sensor" : {
					return true;
				} case "asset_room_sensor" : {
					return true;
				} case "router" : {
					return true;
				} case "asset_router" : {
					return true;
				} case "storage_device" : {
					return true;
				} case "asset_storage_device" : {
					return true;
				} case "switch" : {
					return true;
				} case "asset_switch" : {
					return true;
				} case "ups" : {
					return true;
				} case "asset_ups" : {
					return true;
				} case "videoencoder" : {
					return true;
				} case "video_encoder" : {
					return true;
				} case "asset_video_encoder" : {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns one of three results: null when MDHSettings says this is not the IT helpdesk, null
	 * when reading the settings throws (the exception is logged), and otherwise the plain name
	 * check. Callers that unbox this result must handle null first.
	 */
	public static Boolean isTemplateEntity(String apiName, APIRequest apiRequest) 
	{
		try {
			if(!MDHSettings.getInstance().isITHelpdesk()) {
				return null;
			}
			return isTemplateEntity(apiName);
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception", e);
		}
		return null;
	}
	
	/**
	 * Accepts the same names as isTemplateEntity and returns null for any other name, so a change
	 * to one list needs the same change in the other. For example, "router" and "asset_router"
	 * both give "router_template", and "videoencoder", "video_encoder" and "asset_video_encoder"
	 * all give "video_encoder_template".
	 */
	public static String getTemplateName(String apiName) 
	{
		String templateName = null;
		if(apiName != null) {
			switch(apiName) {
				case "access_point" : {
					templateName = "access_point_template";
					break;
				} case "asset_access_point" : {
					templateName = "access_point_template";
					break;
				} case "accesspoint" : {
					templateName = "access_point_template";
					break;
				} case "cisco_ip_phone" : {
					templateName = "cisco_ip_phone_template";
					break;
				} case "asset_cisco_ip_phone" : {
					templateName = "cisco_ip_phone_template";
					break;
				} case "computer" : {
					templateName = "computer_template";
					break;
				} case "asset_computer" : {
					templateName = "computer_template";
					break;
				} case "firewall" : {
					templateName = "firewall_template";
					break;
				} case "asset_firewall" : {
					templateName = "firewall_template";
					break;
				} case "ip_phone" : {
					templateName = "ip_phone_template";
					break;
				} case "asset_ip_phone" : {
					templateName = "ip_phone_template";
					break;
				} case "ips" : {
					templateName = "ips_template";
					break;
				} case "asset_ips" : {
					templateName = "ips_template";
					break;
				} case "mobile_device" : {
					templateName = "mobile_device_template";
					break;
				} case "asset_mobile_device" : {
					templateName = "mobile_device_template";
					break;
				} case "ntp" : {
					templateName = "ntp_template";
					break;
				} case "asset_ntp" : {
					templateName = "ntp_template";
					break;
				} case "printer" : {
					templateName = "printer_template";
					break;
				} case "asset_printer" : {
					templateName = "printer_template";
					break;
				} case "rack" : {
					templateName = "rack_template";
					break;
				} case "asset_rack" : {
					templateName = "rack_template";
					break;
				} case "room_sensor" : {
					templateName = "room_sensor_template";
					break;
				} case "asset_room_sensor" : {
					templateName = "room_sensor_template";
					break;
				} case "router" : {
					templateName = "router_template";
					break;
				} case "asset_router" : {
					templateName = "router_template";
					break;
				} case "storage_device" : {
					templateName = "storage_device_template";
					break;
				} case "asset_storage_device" : {
					templateName = "storage_device_template";
					break;
				} case "switch" : {
					templateName = "switch_template";
					break;
				} case "asset_switch" : {
					templateName = "switch_template";
					break;
				} case "ups" : {
					templateName = "ups_template";
					break;
				} case "asset_ups" : {
					templateName = "ups_template";
					break;
				} case "videoencoder" : {
					templateName = "video_encoder_template";
					break;
				} case "video_encoder" : {
					templateName = "video_encoder_template";
					break;
				} case "asset_video_encoder" : {
					templateName = "video_encoder_template";
					break;
				}
			}
		}
		return templateName;
	}
	
	/**
	 * Unlike the two-argument isTemplateEntity, this makes no IT helpdesk check; only a thrown
	 * exception becomes a logged null.
	 */
	public static String getTemplateName(String apiName, APIRequest apiRequest) 
	{
		try {
			return getTemplateName(apiName);
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception", e);
		}
		return null;
	}
	
	/**
	 * Returns the first name, in the collection's iteration order, that the one-argument
	 * isTemplateEntity accepts, so when several names match the result depends on that order.
	 * Returns null when nothing matches or the collection fails CommonUtil.isValidCollection.
	 */
	public static String getApiNameOfClosestTemplate(Collection<String> apiNames, APIRequest apiRequest)
	{
		if(CommonUtil.isValidCollection(apiNames)) {
			for(String apiName : apiNames) {
				if(AssetModuleEntity.isTemplateEntity(apiName)) {
					return apiName;
				}
			}
		}
		return null;
	}
	
	/**
	 * Narrows the return type of the inherited method so implementers hand back an
	 * AssetModuleBean.
	 */
	@Override
	public AssetModuleBean getBeanObject(Long moduleID) throws Exception;
	
}
