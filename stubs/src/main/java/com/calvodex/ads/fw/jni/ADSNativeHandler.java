// Stand-in for the sign-in framework's native Windows logon (com.calvodex.ads.fw.jni.ADSNativeHandler): the password is checked
// by an LDAP bind as DOMAIN\\name to the domain's controller, tried for each domain given; IsAuthenticated tells the result.
package com.calvodex.ads.fw.jni;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSNativeHandler {
    public static Properties DomainUserADAuth(Object context, JSONArray domains, String userName, String password, Object options) {
        Properties status = new Properties();
        status.setProperty("IsAuthenticated", "false");
        for (int i = 0; domains != null && i < domains.length() && password != null && !password.isEmpty(); i++) {
            JSONObject domain = domains.optJSONObject(i);
            String name = domain == null ? null : domain.optString("DOMAIN_NAME", null);
            if (name == null) {
                continue;
            }
            Hashtable<String, String> env = new Hashtable<>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, "ldap://" + domain.optString("DOMAIN_CONTROLLER", name));
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, name + "\\" + userName);
            env.put(Context.SECURITY_CREDENTIALS, password);
            try {
                new InitialDirContext(env).close();
                status.setProperty("IsAuthenticated", "true");
                status.setProperty("DomainName", name);
                break;
            } catch (NamingException e) {
                status.setProperty("ErrorMessage", String.valueOf(e.getMessage()));
            }
        }
        return status;
    }
}
