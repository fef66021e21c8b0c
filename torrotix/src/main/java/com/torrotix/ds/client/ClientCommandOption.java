package com.torrotix.ds.client;

/**
 * A command-line option: --name value (or -shortName value); without it, the environment variable
 * and then the default value apply.
 */
public class ClientCommandOption {
    private final String name;
    private final String shortName;
    private final String envName;
    /**
     * When null, there is no default and printHelp leaves out the "[default ...]" part.
     */
    private final String defaultValue;
    /**
     * This class only records the flag. It enforces nothing, and the help text adds "(required)".
     */
    private final boolean required;
    private final String description;

    /**
     * @param name the long name
     * @param shortName the short name, or null
     * @param envName the environment variable, or null
     * @param defaultValue the default value, or null
     * @param required whether a value must be found
     * @param description the text shown in the help
     */
    public ClientCommandOption(String name, String shortName, String envName, String defaultValue,
            boolean required, String description) {
        this.name = name;
        this.shortName = shortName;
        this.envName = envName;
        this.defaultValue = defaultValue;
        this.required = required;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getEnvName() {
        return envName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isRequired() {
        return required;
    }

    public String getDescription() {
        return description;
    }
}
