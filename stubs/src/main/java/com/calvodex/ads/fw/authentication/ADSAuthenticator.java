// Stand-in for the ADS framework's login module base (com.calvodex.ads.fw.authentication.ADSAuthenticator): the sign-in framework's Authenticator under the name the newer login modules extend.
package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.lm.Authenticator;

public abstract class ADSAuthenticator extends Authenticator {
}
