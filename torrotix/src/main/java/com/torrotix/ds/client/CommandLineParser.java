package com.torrotix.ds.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses the arguments of udclient. "-x" or "--x" is a flag when x names a global flag, else an
 * option whose value is the next word; a repeated option collects its values. The first other word
 * is the command, a later one the input file, and "-" reads the input from standard input.
 */
public class CommandLineParser {

    /**
     * @param args the arguments
     * @param env the environment, where options without a value on the command line are looked up
     * @return the parsed command line
     * @throws IllegalArgumentException if the last word is an option without a value
     */
    public ParsedCommandLine parse(String[] args, Map<String, String> env) {
        String commandName = null;
        String fileName = null;
        boolean readFromInputStream = false;
        Map<String, Set<String>> optMap = new HashMap<String, Set<String>>();
        List<String> flagList = new ArrayList<String>();

        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if ("-".equals(arg)) {
                readFromInputStream = true;
            }
            else if (arg.startsWith("-")) {
                // Strips one or two leading dashes, so "--weburl" and "-weburl" both give
                // "weburl". A third dash would stay in the name.
                String name = arg.replaceFirst("^--?", "");
                if (isFlag(name)) {
                    flagList.add(name);
                }
                else if (i + 1 < args.length) {
                    // A LinkedHashSet keeps a repeated option's values in the order given, and a
                    // duplicate value is kept once.
                    Set<String> values = optMap.get(name);
                    if (values == null) {
                        values = new LinkedHashSet<String>();
                        optMap.put(name, values);
                    }
                    // The increment consumes the next word as the value even when it starts with a
                    // dash.
                    values.add(args[++i]);
                }
                else {
                    throw new IllegalArgumentException("No value given for option " + arg);
                }
            }
            else if (commandName == null) {
                commandName = arg;
            }
            else {
                // Each further plain word overwrites the file name, so only the last one is kept.
                fileName = arg;
            }
        }
        return new ParsedCommandLine(commandName, fileName, readFromInputStream, optMap, env, flagList);
    }

    private boolean isFlag(String name) {
        for (ClientCommandFlag flag : ClientConfiguration.FLAGS) {
            // A flag matches by either its long or its short name.
            if (name.equals(flag.getName()) || name.equals(flag.getShortName())) {
                return true;
            }
        }
        return false;
    }
}
