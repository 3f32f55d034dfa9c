// Stand-in for the sign-in service's role principal (com.adventnet.authentication.RolePrincipal).
package com.adventnet.authentication;

import java.io.Serializable;
import java.security.Principal;

public class RolePrincipal implements Principal, Serializable {

    private final String name;

    public RolePrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RolePrincipal && name.equals(((RolePrincipal) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "RolePrincipal[" + name + "]";
    }
}
