// Stand-in for the sign-in service's callback (com.adventnet.authentication.callback.DomainCallback): the domain the user signs in with.
package com.adventnet.authentication.callback;

import javax.security.auth.callback.Callback;

public class DomainCallback implements Callback {

    private String domainName;

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
}
