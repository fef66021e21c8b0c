/*
 * Holds the name of a signed-in user, fixed at construction, in a Serializable class with a fixed
 * serialVersionUID.
 */
package com.torrotix.security;

import java.io.Serializable;

/**
 * A signed-in user.
 */
public class SecurityUser implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    public SecurityUser(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
