/*
 * Holds the shared names, numbers and entity handles for asset modules. These are field keys,
 * built-in module API and display names, hierarchy levels, and the list of asset_-prefixed names
 * that AssetModuleAPIUtil.isAssetModuleEntity must not treat as modules. Several modules also
 * resolve their Entity once, when the class is initialized.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;

public class AssetModuleConstant {
	
	public static final String ASSET_MODULE = "asset_module";
	public static final String ASSET_MODULES = "asset_modules";
	public static final String CATEGORY_NAME = "asset";
	/**
	 * Concatenates to "custom_asset"; the prefix test in isAssetModuleEntity uses the literal
	 * "custom_asset_" rather than this constant.
	 */
	public static final String ASSET_CATEGORY_PREFIX = "custom_"+CATEGORY_NAME;
	/**
	 * Two hierarchy depths: 1 for the asset level and 2 for the level below it.
	 */
	public static final int ASSET_HIERARCHY_LEVEL = 1;
	public static final int ASSET_CHILD_HIERARCHY_LEVEL = 2;
	public static final String ASSET_SUBENTITY_CATEGORY = "asset_subentity";
	public static final String ASSET_SUBFORM_CATEGORY = "asset_subform";
	/**
	 * Holds the same text as CATEGORY_NAME, "asset", but is a separate constant, so changing one
	 * does not change the other.
	 */
	public static final String LICENSE_KEY = "asset";

	//Fields
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String API_NAME = "api_name";
	public static final String API_PLURAL_NAME = "api_plural_name";
	public static final String DISPLAY_NAME = "display_name";
	public static final String DISPLAY_PLURAL_NAME = "display_plural_name";
	public static final String PARENT = "parent";
	public static final String ASSET_TYPE = "asset_type";
	public static final String ASSET_CATEGORY = "asset_category";
	public static final String PARENT_PRODUCT_VISIBILITY = "parent_product_visibility";
	public static final String CHILD_PRODUCT_VISIBILITY = "child_product_visibility";
	public static final String SIBLING_PRODUCT_VISIBILITY = "sibling_product_visibility";
	
	//Asset
	public static final String ASSET_API_NAME = "asset_asset";
	/**
	 * Built by appending "s", giving "asset_assets".
	 */
	public static final String ASSET_API_PLURAL_NAME = ASSET_API_NAME+"s";
	public static final String ASSET_DISPLAY_NAME = "Asset";
	
	//Computer
	public static final String COMPUTER_API_NAME = "asset_computer";
	public static final String COMPUTER_DISPLAY_NAME = "Computer";
	/**
	 * Each *_ENTITY field calls Entity.getByName with its API name when this class is initialized,
	 * so each lookup runs once. The String constants it reads are compile-time constants and are
	 * already set by then.
	 */
	public static final Entity COMPUTER_ENTITY = Entity.getByName(COMPUTER_API_NAME);
	
	//Workstation
	public static final String WORKSTATION_API_NAME = "asset_workstation";
	public static final String WORKSTATION_DISPLAY_NAME = "Workstation";
	public static final Entity WORKSTATION_ENTITY = Entity.getByName(WORKSTATION_API_NAME);
	
	//Laptop
	public static final String LAPTOP_API_NAME = "asset_laptop";
	public static final String LAPTOP_DISPLAY_NAME = "Laptop";
	public static final Entity LAPTOP_ENTITY = Entity.getByName(LAPTOP_API_NAME);
	
	//Desktop	
	public static final String DESKTOP_API_NAME = "asset_desktop";
	public static final String DESKTOP_DISPLAY_NAME = "Desktop";
	public static final Entity DESKTOP_ENTITY = Entity.getByName(DESKTOP_API_NAME);
	
	//2in1Tablets
	public static final String TWOINONETABLETS_API_NAME = "asset_2in1tablet";
	public static final String TWOINONETABLETS_DISPLAY_NAME = "2 in 1 Tablet";
	public static final Entity TWOINONETABLETS_ENTITY = Entity.getByName(TWOINONETABLETS_API_NAME);

	//Server
	public static final String SERVER_API_NAME = "asset_server";
	public static final String SERVER_DISPLAY_NAME = "Server";
	public static final Entity SERVER_ENTITY = Entity.getByName(SERVER_API_NAME);

	//VirtualHost
	public static final String VIRTUAL_HOST_API_NAME = "asset_virtual_host";
	public static final String VIRTUAL_HOST_DISPLAY_NAME = "Virtual Host";
	public static final Entity VIRTUAL_HOST_ENTITY = Entity.getByName(VIRTUAL_HOST_API_NAME);
	
	//VirtualMachine
	public static final String VIRTUAL_MACHINE_API_NAME = "asset_virtual_machine";
	public static final String VIRTUAL_MACHINE_DISPLAY_NAME = "Virtual Machine";
	public static final Entity VIRTUAL_MACHINE_ENTITY = Entity.getByName(VIRTUAL_MACHINE_API_NAME);

	public static final String PRINTER_API_NAME = "asset_printer";
	public static final String ROUTER_API_NAME = "asset_router";
	public static final String FIREWALL_API_NAME = "asset_firewall";
	public static final String STORAGE_DEVICE_API_NAME = "asset_storage_device";
	public static final String ACCESS_POINT_API_NAME = "asset_access_point";
	public static final String RACK_API_NAME = "asset_rack";
	public static final String UPS_API_NAME = "asset_ups";
	public static final String IPS_API_NAME = "asset_ips";
	public static final String NTP_API_NAME = "asset_ntp";
	public static final String ROOM_SENSOR_API_NAME = "asset_room_sensor";
	public static final String VIDEO_ENCODER_API_NAME = "asset_video_encoder";

	/**
	 * Every API name from ASSET_API_NAME down to SWITCH_API_NAME starts with "asset_", and none of
	 * them is in EXCLUDED_MODULES, so isAssetModuleEntity accepts each of them.
	 */
	public static final String MOBILE_DEVICE_API_NAME = "asset_mobile_device";
	public static final String SMART_PHONE_API_NAME = "asset_smart_phone";
	public static final String TABLET_API_NAME = "asset_tablet";
	public static final String IP_PHONE_API_NAME = "asset_ip_phone";
	public static final String CISCO_IP_PHONE_API_NAME = "asset_cisco_ip_phone";
	public static final String SWITCH_API_NAME = "asset_switch";

	public static final String ASSET_MODULE_CACHE = "asset_module_cache";//No I18N
	public static final int MAX_COUNT_FOR_REPORT =1500;
	/**
	 * Built as an anonymous ArrayList subclass whose instance initializer adds the entries, so the
	 * list is filled when the class is initialized. All seven entries start with "asset_", which
	 * is why isAssetModuleEntity checks this list before its prefix rule. A name added here stops
	 * being classed as an asset module.
	 */
	public static final ArrayList<String> EXCLUDED_MODULES = new ArrayList<String>(){
		{
			add(ASSET_MODULE);
			add("asset_state");
			add("asset_loan");
			add("asset_booking");
			add("asset_booking_setting");
			add("asset_booking_status");
			add("asset_replenishment");
		}
	};
}
