package com.torrotix.commons.web;

import com.torrotix.persistence.hibernate.SessionLookup;

/**
 * The web application's runtime services: the {@link SessionLookup} that table filters query
 * through.
 */
public class WebConfiguration {

    /**
     * Made eagerly when the class loads, so every caller shares one SessionLookup.
     */
    private static final WebConfiguration instance = new WebConfiguration();

    private final SessionLookup sessionLookup = new SessionLookup();

    public static WebConfiguration getInstance() {
        return instance;
    }

    public SessionLookup getSessionLookup() {
        return sessionLookup;
    }
}
