// Stand-in for the framework's configuration (com.zoho.conf.Configuration): the JVM's system properties.
package com.zoho.conf;

public class Configuration {
    public static String getString(String key) {
        return System.getProperty(key);
    }
}
