package com.torrotix.ds.client;

/**
 * A command-line flag: a switch without a value, given as --name or -shortName.
 */
public class ClientCommandFlag {
    /**
     * A null shortName makes printHelp show only the long form "--name".
     */
    private final String name;
    private final String shortName;

    /**
     * @param name the long name
     * @param shortName the short name, or null
     */
    public ClientCommandFlag(String name, String shortName) {
        this.name = name;
        this.shortName = shortName;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }
}
