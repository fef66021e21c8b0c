package com.torrotix.ds.client;

/**
 * A required value is missing. The text of toString is what the user reads.
 */
public class MissingRequiredParameterException extends Exception {
    private static final long serialVersionUID = 1L;

    public MissingRequiredParameterException(String message) {
        super(message);
    }

    /**
     * @param name the option name
     * @param envName the environment variable that could give it, or null
     * @return the exception for an option that has no value
     */
    public static MissingRequiredParameterException newException(String name, String envName) {
        String message = "Missing required option --" + name;
        if (envName != null) {
            message += " (or environment variable " + envName + ")";
        }
        return new MissingRequiredParameterException(message);
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
