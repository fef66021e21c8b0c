/*
 * Holds the client's fixed global flags and options as static constants and the server's commands,
 * read from its JSON definition into a map sorted by name. Each command is built with a reference
 * to this configuration, so that when it runs it can ask for the global options, such as the web
 * URL whose value prefixes its path. The help output looks a command up by name and falls back to
 * the global help, which lists the flags, the options and the commands in name order.
 */
package com.torrotix.ds.client;

import java.io.PrintStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The client's configuration. The global flags and options are defined here; the commands come
 * from the definition the deploy server hands out: {"commands": [command, ...]}, each command as
 * ClientCommand reads it.
 */
public class ClientConfiguration {

    public static final ClientCommandFlag FLAG_HELP = new ClientCommandFlag(DeployCLI.FLAG_HELP, "h");
    public static final ClientCommandFlag FLAG_VERBOSE = new ClientCommandFlag(DeployCLI.FLAG_VERBOSE, "v");
    public static final ClientCommandFlag FLAG_DEBUG = new ClientCommandFlag(DeployCLI.FLAG_DEBUG, "d");
    /**
     * No short name, so the help shows this flag only as "--" plus its name.
     */
    public static final ClientCommandFlag FLAG_DEBUG_HTTP = new ClientCommandFlag(DeployCLI.FLAG_DEBUG_HTTP, null);
    public static final ClientCommandFlag FLAG_TEMPLATE = new ClientCommandFlag("template", "t");

    /** The global flags; any other "-x" on the command line is an option. */
    static final ClientCommandFlag[] FLAGS = {FLAG_HELP, FLAG_VERBOSE, FLAG_DEBUG, FLAG_DEBUG_HTTP, FLAG_TEMPLATE};

    /**
     * The only required global option; ClientCommand.execute reads its value, strips trailing
     * slashes and appends the command's path.
     */
    private static final ClientCommandOption WEB_URL = new ClientCommandOption(DeployCLI.OPTION_WEB_URL,
            null, DeployCLI.ENV_WEB_URL, null, true, "URL of the " + DeployCLI.PRODUCT_NAME_NORMAL + " server");
    private static final ClientCommandOption AUTH_TOKEN = new ClientCommandOption(DeployCLI.OPTION_AUTH_TOKEN,
            null, DeployCLI.ENV_AUTH_TOKEN, null, false, "Auth token, or a file holding it; used instead of username and password");
    private static final ClientCommandOption USERNAME = new ClientCommandOption(DeployCLI.OPTION_USERNAME,
            null, DeployCLI.ENV_USERNAME, null, false, "User name (asked for when neither it, a token nor a login session is given)");
    private static final ClientCommandOption PASSWORD = new ClientCommandOption(DeployCLI.OPTION_PASSWORD,
            null, DeployCLI.ENV_PASSWORD, null, false, "Password (asked for when not given)");
    private static final ClientCommandOption PROXY_HOST = new ClientCommandOption(DeployCLI.OPTION_PROXY_HOST,
            null, DeployCLI.ENV_PROXY_HOST, null, false, "HTTP proxy host");
    private static final ClientCommandOption PROXY_PORT = new ClientCommandOption(DeployCLI.OPTION_PROXY_PORT,
            null, DeployCLI.ENV_PROXY_PORT, null, false, "HTTP proxy port (80 when not a number)");
    private static final ClientCommandOption PROXY_USER = new ClientCommandOption(DeployCLI.OPTION_PROXY_USER,
            null, DeployCLI.ENV_PROXY_USER, null, false, "HTTP proxy user");
    private static final ClientCommandOption PROXY_PASS = new ClientCommandOption(DeployCLI.OPTION_PROXY_PASS,
            null, DeployCLI.ENV_PROXY_PASS, null, false, "HTTP proxy password");
    private static final ClientCommandOption VERIFY_IDENTITY = new ClientCommandOption(DeployCLI.OPTION_VERIFY_IDENTITY,
            null, DeployCLI.ENV_VERIFY_IDENTITY, null, false, "false to accept any TLS server certificate");
    private static final ClientCommandOption LOGGING_CONF = new ClientCommandOption(DeployCLI.OPTION_LOGGING_CONF,
            null, DeployCLI.ENV_LOGGING_CONF, null, false, "log4j properties file");

    /**
     * The order here is the order in which the global help prints the options.
     */
    private static final ClientCommandOption[] OPTIONS = {WEB_URL, AUTH_TOKEN, USERNAME, PASSWORD,
        PROXY_HOST, PROXY_PORT, PROXY_USER, PROXY_PASS, VERIFY_IDENTITY, LOGGING_CONF};

    /**
     * A TreeMap keeps the commands sorted by name, so the global help lists them alphabetically.
     */
    private final Map<String, ClientCommand> commands = new TreeMap<String, ClientCommand>();

    /**
     * @param definition the server's command definitions, or null for the global part only
     * @throws JSONException if a command definition lacks a required field
     */
    public ClientConfiguration(JSONObject definition) throws JSONException {
        if (definition != null) {
            // getJSONArray throws JSONException when "commands" is absent, so a non-null
            // definition must contain it.
            JSONArray jsonCommands = definition.getJSONArray("commands");
            for (int i = 0; i < jsonCommands.length(); i++) {
                // The command receives this configuration while it is still being built;
                // ClientCommand's constructor only stores the reference and reads nothing from it.
                ClientCommand command = new ClientCommand(this, jsonCommands.getJSONObject(i));
                // A later command with the same name replaces the earlier one.
                commands.put(command.getName(), command);
            }
        }
    }

    /**
     * @return the command of that name, or null when the server defines none
     */
    public ClientCommand getCommandConfig(String name) {
        // The null check is needed because a TreeMap with natural ordering throws
        // NullPointerException on get(null); with it, printHelp(out, null) reaches the global
        // help.
        return name == null ? null : commands.get(name);
    }

    public ClientCommandOption getWebUrlOption() {
        return WEB_URL;
    }

    public ClientCommandOption getUsernameOption() {
        return USERNAME;
    }

    public ClientCommandOption getPasswordOption() {
        return PASSWORD;
    }

    public ClientCommandOption getProxyHostOption() {
        return PROXY_HOST;
    }

    public ClientCommandOption getProxyPortOption() {
        return PROXY_PORT;
    }

    public ClientCommandOption getProxyUserOption() {
        return PROXY_USER;
    }

    public ClientCommandOption getVerifyServerIdentityOption() {
        return VERIFY_IDENTITY;
    }

    /**
     * @return the quick help: the usage and where to find more
     */
    public String toHelp() {
        return "Usage: " + DeployCLI.CLI_SCRIPT_NAME + " [flags] [options] command [command options] [input file | -]\n"
            + "Run " + DeployCLI.CLI_SCRIPT_NAME + " --" + DeployCLI.OPTION_WEB_URL + " URL --" + FLAG_HELP.getName()
            + " [command] for the flags, the options and the server's commands.";
    }

    /**
     * Prints the help for one command, or the flags, the global options and the list of commands
     * when the name is null or unknown.
     */
    public void printHelp(PrintStream out, String commandName) {
        ClientCommand command = getCommandConfig(commandName);
        // A null result covers both a missing name and one the server does not define; only the
        // second case gets the "Unknown command" line.
        if (command == null) {
            if (commandName != null) {
                out.println("Unknown command: " + commandName);
            }
            out.println("Usage: " + DeployCLI.CLI_SCRIPT_NAME + " [flags] [options] command [command options] [input file | -]");
            out.print("Flags:");
            for (ClientCommandFlag flag : FLAGS) {
                // For example, FLAG_TEMPLATE prints " -t|--template", while a flag without a short
                // name prints " --" followed by its name.
                out.print((flag.getShortName() != null ? " -" + flag.getShortName() + "|" : " ") + "--" + flag.getName());
            }
            out.println();
            out.println("Options:");
            for (ClientCommandOption option : OPTIONS) {
                // The option's help text already ends in a newline, so print is used rather than
                // println.
                out.print(toHelp(option));
            }
            out.println("Commands:");
            for (ClientCommand cmd : commands.values()) {
                out.println("  " + cmd.getName() + "\n      " + cmd.getDescription());
            }
        }
        else {
            out.println("Usage: " + DeployCLI.CLI_SCRIPT_NAME + " [flags] [options] " + command.getName()
                + " [command options] [input file | -]");
            out.println(command.getDescription());
            out.println("Command options:");
            for (ClientCommandOption option : command.getOptions()) {
                out.print(toHelp(option));
            }
            // The --template hint is shown only for commands whose definition carries a template.
            if (command.getTemplate() != null) {
                out.println("--" + FLAG_TEMPLATE.getName() + " prints the JSON input it takes.");
            }
        }
    }

    /**
     * Builds one option's help entry. For example, a required option "name" with short name "n",
     * no environment variable, default "x" and description "Name" gives "  --name, -n (required)
     * [default x]", then a newline, six spaces, "Name" and a final newline.
     */
    private static String toHelp(ClientCommandOption option) {
        StringBuilder sb = new StringBuilder("  --").append(option.getName());
        if (option.getShortName() != null) {
            sb.append(", -").append(option.getShortName());
        }
        if (option.isRequired()) {
            sb.append(" (required)");
        }
        if (option.getEnvName() != null) {
            sb.append(" [env ").append(option.getEnvName()).append(']');
        }
        if (option.getDefaultValue() != null) {
            sb.append(" [default ").append(option.getDefaultValue()).append(']');
        }
        // defaultString turns a null description into "", which keeps the word "null" out of the
        // help.
        return sb.append("\n      ").append(StringUtils.defaultString(option.getDescription())).append('\n').toString();
    }
}
