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
    private Map<String, Set<String>> optMap;
    private Map<String, String> envMap;
    private List<String> flagList;
    
    public ParsedCommandLine(String cmdName, String fileName, boolean readFromInputStream,
                             Map<String, Set<String>> optMap, Map<String, String> envMap, List<String> flagList) {
        this.cmdName = cmdName;
        this.fileName = fileName;
        this.readFromInputStream = readFromInputStream;
        // The maps and list are copied into new collections, so later changes by the caller do not
        // leak in. Null arguments give empty collections.
        this.optMap = new HashMap<>();
        this.envMap = new HashMap<>();        
        this.flagList = new ArrayList<>();
        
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
    
    String getCommandName() {
        return cmdName;
    }
    
    String getFileName() {
        return fileName;
    }

    boolean isReadFromInputStream() {
        return readFromInputStream;
    }

    String getOptionValue(String name, boolean required) throws MissingRequiredParameterException {
        return first(getOptionValues(name, null, null, null, required));
    }

    String getOptionValue(ClientCommandOption option) throws MissingRequiredParameterException {
        return first(getOptionValues(option));
    }

    String getOptionValue(String name, String shortName, String envName, String defaultValue,
                          boolean required) throws MissingRequiredParameterException {
        return first(getOptionValues(name, shortName, envName, defaultValue, required));
    }
    
    Set<String> getOptionValues(String name, boolean required) throws MissingRequiredParameterException {
        return getOptionValues(name, null, null, null, required);
    }

    /**
     * Lookup order is the long name, then the short name, then the environment variable, then the
     * default. The first non-null source wins. Null is returned only when nothing matches and the
     * option is not required.
     */
    Set<String> getOptionValues(String name, String shortName, String envName, String defaultValue, 
                                boolean required) throws MissingRequiredParameterException {
        Set<String> value = optMap.get(name);
        
        // Only a missing key falls through. An entry that is present but holds an empty set is
        // returned as it is.
        if ((value == null) && (shortName != null)) {
            value = optMap.get(shortName);
        }
        
        if ((value == null) && (envName != null)) {
            String tempVal = envMap.get(envName);
            if (tempVal != null) {
                value = Collections.singleton(tempVal);
            }
        }
        
        if ((value == null) && (defaultValue != null)) {
            value = Collections.singleton(defaultValue);
        }
        
        // The exception names only the long name and the environment variable, not the short name.
        if ((value == null) && required) {
            throw MissingRequiredParameterException.newException(name, envName);
        }
        
        return value;
    }

    Set<String> getOptionValues(ClientCommandOption option) throws MissingRequiredParameterException {
        String optionName = option.getName();
        String optionShort = option.getShortName();
        String optionEnvName = option.getEnvName();
        String optionDefaultValue = option.getDefaultValue();
        boolean optionRequired = option.isRequired();
        return getOptionValues(optionName, optionShort, optionEnvName, optionDefaultValue, optionRequired);
    }
    
    public void setOptionValue(String name, String value) {
        // An empty or null value removes the option, so later lookups fall back to the short name,
        // environment variable or default.
        if (StringUtils.isEmpty(value)) {
            optMap.remove(name);
        }
        else {
            optMap.put(name, Collections.singleton(value));
        }
    }

    boolean isFlagSet(ClientCommandFlag flag) {
        boolean result = false;
        // A flag matches by either its short name or its long name. The loop does not stop at the
        // first hit, but the result is the same.
        for (String setFlag : flagList) {
            if (setFlag.equals(flag.getShortName()) || setFlag.equals(flag.getName())) {
                result = true;
            }
        }
        return result;
    }

    boolean isPrintHelpAndExit() {
        boolean result = false;
        // Any exception while checking is read as a reason to print help.
        try {
            if (isFlagSet(ClientConfiguration.FLAG_HELP)) {
                result = true;
            }
            else if (getCommandName() == null) {
                result = true;
            }
        }
        catch (Exception e) {
            result = true;
        }
        return result;     
    }

    /**
     * Returns an arbitrary element of an unordered set. Null or empty input gives null.
     */
    private <T> T first(Collection<T> collection) {
        return (collection == null || collection.isEmpty() ? null : collection.iterator().next());
    }
}
