// Stand-in for the sign-in framework's texts (com.calvodex.ads.fw.common.i18n.ADSResourceBundle): a resource bundle's keys.
package com.calvodex.ads.fw.common.i18n;

import java.util.ResourceBundle;

public class ADSResourceBundle {
    private final ResourceBundle bundle;

    public ADSResourceBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /** The key's text, or the key itself. */
    public String getString(String key) {
        return bundle != null && bundle.containsKey(key) ? bundle.getString(key) : key;
    }
}
