/*
 * Holds string constants used for scan data: parameter and JSON keys, operating system and vendor
 * names, agent and connector names, status words, ER_-prefixed codes and one fixed list of field
 * names.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;

/**
 * All members are public static final fields and there are no methods, so the class is only read
 * for its values.
 */
public class ScanAPIConstants {

    /**
     * Values are compared as exact, case-sensitive strings, so editing one changes the key that
     * every user of the constant sends or expects.
     */
    public static final String WORKSTATION = "workstation";
    public static final String SERVICETAG = "serviceTag";
    public static final String ISDELTASCAN = "isDeltaScan";
    public static final String DCJOBID = "dcJobId";
    /**
     * Lowercase platform names, separate from the capitalised operating system names further down.
     */
    public static final String MICROSOFT = "microsoft";
    public static final String WINDOWS = "windows";
    public static final String ISSDPSCAN = "isSDPScan";
    public static final String SCANMODE = "scanMode";
    public static final String SCANTYPE = "scanType";
    public static final String AUDITTOKEN = "auditToken";
    public static final String SITEID = "siteId";
    public static final String ISREDISCOVERY = "isRediscovery";
    public static final String OTHERAPPID = "otherAppId";
    /**
     * Capitalised names in the same style as Name, Version, ProductKey and ProductID below.
     */
    public static final String OPERATINGSYSTEM = "OperatingSystem";
    /**
     * Three uppercase words kept as one group; each value equals its constant name.
     */
    public static final String ADDED = "ADDED";
    public static final String UPDATED = "UPDATED";
    public static final String DELETED = "DELETED";
    public static final String NAME = "Name";
    public static final String VERSION = "Version";
    public static final String PRODUCTKEY = "ProductKey";
    public static final String PRODUCTID = "ProductID";
    /**
     * Mixed-case operating system names; HP-UX contains a hyphen and SunOS has an inner capital,
     * so they must be written exactly as shown.
     */
    public static final String LINUX = "Linux";
    public static final String MAC = "Mac";
    public static final String DARWIN = "Darwin";
    public static final String HPUX = "HP-UX";
    public static final String SUNOS = "SunOS";
    public static final String OSIDENTIFIED = "OSIdentified";
    public static final String VMHOST = "VMHost";
    /**
     * Holds the same letters as VMHOST in lower camel case; the two are different strings and
     * cannot replace each other.
     */
    public static final String VMHOST_CC = "vmHost";
    public static final String VMHOSTTYPE = "VMHostType";
    public static final String HYPERV = "HyperV";
    public static final String VIRTUALMACHINES = "VirtualMachines";
    public static final String WINDOWSKEY = "WindowsKey";
    /**
     * Built by an anonymous ArrayList subclass with an instance initializer, holding four
     * snake_case names in insertion order. final fixes only the reference, so the list contents
     * can still change through add or remove.
     */
    public static final ArrayList<String> NAME_REFER_FIELDS = new ArrayList<String>() {{
        add("software_type");
        add("software_category");
        add("software_manufacturer");
        add("software_usage_type");
    }};
    public static final String SCAN = "SCAN";
    public static final String VM = "VM";
    public static final String SCANAGENTINFO = "ScanAgentInfo";
    public static final String AGENT = "Agent";
    /**
     * These values contain spaces, unlike the single-word keys around them.
     */
    public static final String DCAGENT = "DC Agent";
    public static final String UEMAGENT = "UEM Agent";
    public static final String SCCMCONNECTOR = "SCCMConnector";
    /**
     * AUDITTOKEN_TC and SITEID_TC are capitalised forms of auditToken and siteId; each case form
     * is its own string.
     */
    public static final String AUDITTOKEN_TC = "AuditToken";
    public static final String SITEID_TC = "SiteId";
    public static final String SOLARWINDS_CONNECTOR = "Solarwinds Connector";
    public static final String FQDN = "FQDN";
    public static final String VMWARE = "vmware";
    public static final String INVENTORY = "Inventory";
    /**
     * Snake_case keys, unlike the capitalised names above.
     */
    public static final String IS_SCAN_DATA = "is_scan_data";
    public static final String COMPUTER = "Computer";
    public static final String ALL_PRODUCT_TYPE = "all_product_type";
    public static final String PRODUCT_TYPE = "product_type";
    /**
     * Uppercase keys, each equal to its constant name.
     */
    public static final String ISHYPERVVMSALLOWED = "ISHYPERVVMSALLOWED";
    public static final String OSNAME = "OSNAME";
    public static final String SERVICETAG_CAPS = "SERVICETAG";
    public static final String CHASSISTYPEID = "CHASSISTYPEID";
    public static final String ISVM = "ISVM";
    public static final String ISVMHOST = "ISVMHOST";
    public static final String ISHYPERV = "ISHYPERV";
    public static final String ISESXI = "ISESXI";
    /**
     * Values with spaces or mixed case, unlike the uppercase keys before them.
     */
    public static final String UNKNOWN_WORKSTATION = "Unknown Workstation";
    public static final String OTHERS = "Others";
    /**
     * Snake_case keys, five of them beginning with operation_.
     */
    public static final String VM_PLATFORM = "vm_platform";
    public static final String INSTALLED_VMS = "installed_vms";
    public static final String OPERATION_STATUS = "operation_status";
    public static final String OPERATION_IDENTIFIER = "operation_identifier";
    public static final String OPERATION_DATA_SOURCE_INFO = "operation_data_source_info";
    public static final String OPERATION_STATUS_CODE = "operation_status_code";
    public static final String OPERATION_TRIGGERED_BY = "operation_triggered_by";
    public static final String HISTORY_DESCRIPTION = "history_description";
    public static final String HOTFIX = "HotFix";
    public static final String HOTFIXID = "HotFixID";
    public static final String VMNAME = "VMName";
    public static final String VMIPADDRESS = "VMIPAddress";

    public static final String VENDOR = "Vendor";
    public static final String ADOBE = "Adobe";
    public static final String DESCRIPTION = "Description";
    public static final String LOCATION = "Location";
    public static final String INSTALLDATE = "InstallDate";
    public static final String MODIFY_TYPE = "modify_type";
    /**
     * Begins with an underscore, unlike the other values in this class.
     */
    public static final String HISTORY = "_history";
    /**
     * Each ER_ constant's value is exactly its own name.
     */
    public static final String ER_WS_EXCLUDED = "ER_WS_EXCLUDED";
    public static final String ER_STATE_SCAN_DISABLED = "ER_STATE_SCAN_DISABLED";
    public static final String ER_AGENT_SCAN_CHECK_LATER = "ER_AGENT_SCAN_CHECK_LATER";
    public static final String ER_NO_CREDENTIALS = "ER_NO_CREDENTIALS";
    public static final String ER_NO_RESPONSE_FOR_PING = "ER_NO_RESPONSE_FOR_PING";
    public static final String ER_PRODUCTTYPE_HIDDEN = "ER_PRODUCTTYPE_HIDDEN";
    /**
     * Unlike most uppercase constants here, the value has no underscores, so it differs from the
     * constant's name IS_MOBILE_DEVICE.
     */
    public static final String IS_MOBILE_DEVICE = "ISMOBILEDEVICE";
    public static final String IPDISCOVERY ="IPDISCOVERY";
    public static final String GROUPDISCOVERY ="GROUPDISCOVERY";
    public static final String SCAN_TYPE ="SCAN_TYPE";
    public static final String XML_DOC = "XML_DOC";
    public static final String NETWORK = "NETWORK";
    public static final String WORKSTATIONNAME = "WORKSTATIONNAME";
    public static final String NETWORKID = "NETWORKID";
    public static final String AUDIT_TOKEN = "AUDIT_TOKEN";
    public static final String LISTVIEW = "LISTVIEW";
    public static final String TRIGGER_SCAN = "TRIGGER_SCAN";
    public static final String IS_NON_SDP_SCAN = "IS_NON_SDP_SCAN";
    public static final String ISAGENTSCAN = "ISAGENTSCAN";
    public static final String SITE = "SITE";
    /**
     * A status word placed among the ER_ codes; it carries no ER_ prefix.
     */
    public static final String IN_PROGRESS = "IN_PROGRESS";
    public static final String ER_PASSWORD_ENCRYPT_FAILED = "ER_PASSWORD_ENCRYPT_FAILED";
    public static final String ER_INVALID_ARGUMENT = "ER_INVALID_ARGUMENT";
    public static final String ER_LICENSE_WSCOUNT_VIOLATION = "ER_LICENSE_WSCOUNT_VIOLATION";
    public static final String ER_NWE_ALREADY_DISCOVERED = "ER_NWE_ALREADY_DISCOVERED";
    public static final String ER_WS_ALREADY_DISCOVERED = "ER_WS_ALREADY_DISCOVERED";
    /**
     * Uppercase keys again, each equal to its constant name.
     */
    public static final String IS_FIRST_SCAN = "IS_FIRST_SCAN";
    public static final String SKIP_SYNC_RULE_EXECUTION = "SKIP_SYNC_RULE_EXECUTION";
    public static final String SKIP_GET = "SKIP_GET";
    public static final String ER_AE_NOT_REACHABLE = "ER_AE_NOT_REACHABLE";
    public static final String ER_SDP_NOT_REACHABLE = "ER_SDP_NOT_REACHABLE";
}
