/*
 * Holds the result of parsing a command line: the command name, an optional file name, option
 * values, environment values and set flags. Callers look up an option through getOptionValues,
 * which tries the long name, then the short name, then the environment, then a default. It throws
 * only when the option is required and nothing matched. The single-value getters take the first
 * element of that set, and setOptionValue can replace or remove an option after parsing.
 */
package com.torrotix.ds.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ParsedCommandLine {

    private String cmdName;

    private String fileName;

    private boolean readFromInputStream;

    /**
     * Each option maps to a set of values, so an option given more than once keeps each distinct
     * value.
     */
    private Map<String, Set<String>> optMap = new HashMap<String, Set<String>>();

    private Map<String, String> envMap = new HashMap<String, String>();

    /**
     * A flag can be stored under either its long name or its short name, and isFlagSet accepts
     * both.
     */
    private List<String> flagList = new ArrayList<String>();

    public ParsedCommandLine(String cmdName, String fileName, boolean readFromInputStream,
            Map<String, Set<String>> optMap, Map<String, String> envMap,
            List<String> flagList) {
        this.cmdName = cmdName;
        this.fileName = fileName;
        this.readFromInputStream = readFromInputStream;
        // The maps and the list are copied into fields that the class owns, so later changes to
        // the arguments do not affect this object. A null argument leaves the field empty.
        if (optMap != null) {
            this.optMap.putAll(optMap);
        }
        if (envMap != null) {
            this.envMap.putAll(envMap);
        }
        if (flagList != null) {
            this.flagList.addAll(flagList);
        }

    }

    Map<String, Set<String>> getOptMap() {
        // The map is copied, but the value sets inside it are the same objects as the stored ones.
        return new HashMap<String, Set<String>>(optMap);
    }

    String getCommandName() {
        return cmdName;
    }

    String getFileName() {
        return fileName;
    }

    boolean isReadFromInputStream() {
        return readFromInputStream;
    }

    String getOptionValue(String name, boolean required)
            throws MissingRequiredParameterException {
        // If the option is not required and is absent, the result is null.
        return first(getOptionValues(name, null, null, null, required));
    }

    String getOptionValue(ClientCommandOption option)
            throws MissingRequiredParameterException {
        return first(getOptionValues(option));
    }

    String getOptionValue(String name, String shortName, String envName,
            String defaultValue, boolean required)
            throws MissingRequiredParameterException {
        return first(getOptionValues(name, shortName, envName, defaultValue,
                required));
    }

    Set<String> getOptionValues(String name, boolean required)
            throws MissingRequiredParameterException {
        return getOptionValues(name, null, null, null, required);
    }

    /*
     * Returns the values from the name parameters. Tries to get the values in this order:
     * 1. name
     * 2. shortName
     * 3. environment variable
     * 4. default value
     */
    Set<String> getOptionValues(String name, String shortName, String envName,
            String defaultValue, boolean required)
            throws MissingRequiredParameterException {
        // look up in optMap using name
        Set<String> value = optMap.get(name);

        // look up in optMap using shortName
        if (value == null && shortName != null) {
            // For example, if "p" maps to {"8080"} and "proxyPort" is absent, the short name
            // supplies {"8080"} and the environment is never checked.
            value = optMap.get(shortName);
        }

        // look up in env map
        if (value == null && envName != null) {
            String tempVal = envMap.get(envName);
            if (tempVal != null) {
                // Environment and default values always come back as a one-element set that cannot
                // be changed.
                value = Collections.singleton(tempVal);
            }
        }

        // set default value
        if (value == null && defaultValue != null) {
            value = Collections.singleton(defaultValue);
        }

        // throw missing required exception
        if (value == null && required) {
            // The exception names the long name and the environment name, but not the short name.
            throw MissingRequiredParameterException
                    .newException(name, envName);
        }

        // The result is null when nothing matched and the option was not required.
        return value;
    }

    Set<String> getOptionValues(ClientCommandOption option)
            throws MissingRequiredParameterException {

        String optionName = option.getName();
        String optionShort = option.getShortName();
        String optionEnvName = option.getEnvName();
        String optionDefaultValue = option.getDefaultValue();
        boolean optionRequired = option.isRequired();

        return getOptionValues(optionName, optionShort, optionEnvName, optionDefaultValue, optionRequired);
    }

    /*
     * Used to override the command line option value.
     */
    public void setOptionValue(String name, String value) {
        // An empty or null value removes the option, so later lookups fall back to the environment
        // or the default.
        if (StringUtils.isEmpty(value)) {
            optMap.remove(name);
        }
        else {
            optMap.put(name, Collections.singleton(value));
        }
    }

    boolean isFlagSet(ClientCommandFlag flag) {
        boolean result = false;
        // The loop does not stop at the first match; the result is true if any stored flag equals
        // the flag's short name or long name.
        for (String setFlag : flagList) {
            if (setFlag.equals(flag.getShortName())
                    || setFlag.equals(flag.getName())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * In some cases, the client should just exit without doing
     * anything. In those cases, this is returning true.
     * Either the help flag is present or the command isn't
     * specified.
     *
     * @return boolean indicating whether we should print help and exit.
     */
    boolean isPrintHelpAndExit() {
        boolean result = false;
        try {
            if (isFlagSet(ClientConfiguration.FLAG_HELP)) {
                result = true;
            }
            else if (getCommandName() == null) {
                result = true;
            }
        }
        catch (Exception e) {
            // Any failure during the check is treated as a request for help, so the client exits
            // instead of running.
            result = true;
        }
        return result;
    }

    private <T> T first(Collection<T> collection) {
        // A null or empty collection both give null, and otherwise the first element the iterator
        // returns is used. For a set with several values, which value comes first depends on the
        // set's iteration order.
        return collection != null && !collection.isEmpty() ? collection
                .iterator().next() : null;
    }

}
