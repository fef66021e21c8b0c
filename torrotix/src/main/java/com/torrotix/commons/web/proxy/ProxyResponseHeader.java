package com.torrotix.commons.web.proxy;

/**
 * One header of a cached proxy response: its name and value.
 */
public class ProxyResponseHeader {

    /**
     * Both fields are final, so a header never changes after construction.
     */
    private final String name;
    private final String value;

    public ProxyResponseHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }
}
