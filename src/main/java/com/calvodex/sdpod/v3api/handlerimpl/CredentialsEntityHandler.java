/*
 * Adjusts a credential record's JSON after the default conversion. It removes the
 * protocol-specific keys of every credential table absent from the DataObject, and drops username
 * and password_info when they are null.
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
  protected EntityBeanObject convertToJSON(APIRequest apiRequest,DataObject dObj) throws Exception{
            EntityBeanObject entityJSON = super.convertToJSON(apiRequest,dObj);
            String tables[] = {"SnmpCredentials", "SnmpV3Credentials", "SshTelnetCredentials", "HttpCredentials","RdsCredentials"};
            for (int i = 0; i < tables.length; i++) {
                ArrayList array = new ArrayList();
                // Each missing table removes only its own keys. A DataObject without
                // HttpCredentials loses http_time_out and http_port_number, while keys of tables
                // that are present stay.
                if (!dObj.containsTable(tables[i])) {
                    if (tables[i].equals("SnmpCredentials")){
                        array.addAll(Arrays.asList("snmp_password_info", "snmp_port_number", "snmp_time_out", "snmp_retries"));
                    }
                    else if (tables[i].equals("SnmpV3Credentials")){
                        array.addAll(Arrays.asList("snmpv3_username", "snmpv3_contextname", "snmpv3_authentication_protocol", "snmpv3_auth_password_info", "snmpv3_encryption_protocol", "snmpv3_encryption_password_info", "snmpv3_port_number", "snmpv3_time_out", "snmpv3_retries"));
                    }
                    else if (tables[i].equals("SshTelnetCredentials")){
                        array.addAll(Arrays.asList("ssh_istelnet", "ssh_port_number", "ssh_time_out", "ssh_privatekey"));
                    }
                    else if (tables[i].equals("HttpCredentials")) {
                        array.addAll(Arrays.asList("http_time_out", "http_port_number"));
                    } 
                    else if (tables[i].equals("RdsCredentials")){
                        array.addAll(Arrays.asList("rds_domain_name"));
                    }
                    for (int j = 0; j < array.size(); j++){
                        entityJSON.remove(array.get(j).toString());
                    }
                }
            }
            String keys[] ={"username","password_info"};
            for(int i=0;i<keys.length;i++){
              String val=entityJSON.getString(keys[i]);
              // A value that is null or the text "null" is removed, so the response leaves out an
              // empty username or password_info instead of sending "null".
              if(val==null || "null".equals(val)){
                  entityJSON.remove(keys[i]);
              }
            }
            return entityJSON;
    }
}
