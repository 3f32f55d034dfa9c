// Stand-in for the sign-in framework's authenticator (com.calvodex.ads.fw.authentication.ADSAuthDO): one way of signing in
// (its id, a PAM module's, and its name).
package com.calvodex.ads.fw.authentication;

public class ADSAuthDO {
    private final Long id;
    private final String name;

    public ADSAuthDO(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
