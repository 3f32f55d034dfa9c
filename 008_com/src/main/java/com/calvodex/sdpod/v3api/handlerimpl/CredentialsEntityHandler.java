/*
 * Removes credential-type fields from a credential's API JSON when the loaded data object lacks
 * the matching table. It also removes username and password_info when they hold a JSON null. Both
 * steps edit the bean that the parent handler's convertToJSON builds.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Arrays;

public class CredentialsEntityHandler extends DefaultEntityHandler {

	public CredentialsEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dObj) throws Exception {
		EntityBeanObject entityJSON = super.convertToJSON(apiRequest, dObj);
		
		String[] tables = {"SnmpCredentials", "SnmpV3Credentials", "SshTelnetCredentials", "HttpCredentials", "RdsCredentials"};
		for (int i=0; i<tables.length; i++) {
			ArrayList array = new ArrayList();
			// Only a missing table triggers removal, so a credential with just SSH rows keeps its
			// ssh_* keys and loses the snmp_*, snmpv3_*, http_* and rds_* keys. A table that is
			// present leaves its keys untouched.
			if (!dObj.containsTable(tables[i])) {
				if (tables[i].equals("SnmpCredentials")) {
					array.addAll(Arrays.asList("snmp_password_info", "snmp_port_number", "snmp_time_out", "snmp_retries"));
				} else if (tables[i].equals("SnmpV3Credentials")) {
					array.addAll(Arrays.asList("snmpv3_username", "snmpv3_contextname", "snmpv3_authentication_protocol", "snmpv3_auth_password_info",
							"snmpv3_encryption_protocol", "snmpv3_encryption_password_info", "snmpv3_port_number", "snmpv3_time_out", "snmpv3_retries"));
				} else if (tables[i].equals("SshTelnetCredentials")) {
					array.addAll(Arrays.asList("ssh_istelnet", "ssh_port_number", "ssh_time_out", "ssh_privatekey"));
				} else if (tables[i].equals("HttpCredentials")) {
					array.addAll(Arrays.asList("http_time_out", "http_port_number"));
				} else if (tables[i].equals("RdsCredentials")) {
					array.addAll(Arrays.asList("rds_domain_name"));
				}
				
				for (int j=0; j<array.size(); j++) {
					entityJSON.remove(array.get(j).toString());
				}
			}
		}

		String[] keys = {"username", "password_info"};
		for (int i=0; i<keys.length; i++) {
			String val = entityJSON.get(keys[i]).toString();
			// A JSON null reads back as the text "null" through toString, and that text match is
			// what drops the key.
			if (val == null || "null".equals(val)) {
				entityJSON.remove(keys[i]);
			}
		}
		
		return entityJSON;
	}
	
}
