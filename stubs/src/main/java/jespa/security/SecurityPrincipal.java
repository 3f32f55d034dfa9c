// Stand-in for Jespa's domain user (jespa.security.SecurityPrincipal): user name and domain.
package jespa.security;

import java.security.Principal;

public class SecurityPrincipal implements Principal {
    private final String username;
    private final String domain;

    public SecurityPrincipal(String username, String domain) {
        this.username = username;
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String getName() {
        return domain == null ? username : domain + "\\" + username;
    }
}
