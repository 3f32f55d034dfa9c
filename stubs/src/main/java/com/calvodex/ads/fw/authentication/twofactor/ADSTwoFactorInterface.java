// Stand-in for the sign-in framework's two-factor hook (com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorInterface):
// the macros the product offers in the second factor's mail (SERVER_VALUE, CLIENT_VALUE).
package com.calvodex.ads.fw.authentication.twofactor;

import org.json.JSONArray;

public interface ADSTwoFactorInterface {
    JSONArray getMacroAttributes() throws Exception;
}
