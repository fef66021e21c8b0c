/*
 * Runs the command-line client: main turns arguments and environment variables into a
 * ParsedCommandLine, sets up log4j logging, settles which credentials to use, and hands everything
 * to execute. Credentials come from an auth token option (a file path or the token itself), from a
 * token file stored under the user's home directory, or from the console; the token cases replace
 * the username and password with a fixed username and a JSON password. execute downloads the
 * client configuration from the server, builds the HTTP client, and dispatches to logout, help,
 * template output, the login, addVersionFiles and downloadVersionArtifacts handlers, or the
 * configured command. The token file ties these steps together: doLogin writes it, main reads it
 * on later runs, and logout or a SecurityException removes it. The process exit code is 0 for a
 * 2xx response and 1 otherwise.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.unix.Unix;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.SimpleLayout;
import org.codehaus.jettison.json.JSONObject;

/**
 * Main class for running the TorroTix Deploy client.
 */
public final class DeployCLI {
    /**
     * Read once when the class loads. When true, the static block and main leave log4j untouched.
     * main also sets it to true after loading a logging properties file, and from then on the
     * debug flags no longer change logging.
     */
    static boolean usingExplicitLog4jConfig = (System.getProperty("log4j.configuration") != null); 

    public static final String FLAG_HELP = "help";

    public static final String FLAG_VERBOSE = "verbose";
    
    /**
     * Flag to enable "nice" debugging.
     */
    public static final String FLAG_DEBUG = "debug";
    
    /**
     * Flag to enable logging of all HTTP headers and data
     */
    public static final String FLAG_DEBUG_HTTP = "debugHttp";

    /**
     * The proxy host value option name
     */
    public static final String OPTION_PROXY_HOST = "proxyHost";
    
    /**
     * The proxy port value option name
     */
    public static final String OPTION_PROXY_PORT = "proxyPort";
    
    /**
     * The proxy user value option name
     */
    public static final String OPTION_PROXY_USER = "proxyUser";
    
    /**
     * The proxy password value option name
     */
    public static final String OPTION_PROXY_PASS = "proxyPassword";

    /**
     * The option name for the TorroTix Deploy web server URL value
     */
    public static final String OPTION_WEB_URL = "weburl";

    /**
     * The option name for the authtoken
     */
    public static final String OPTION_AUTH_TOKEN = "authtoken";

    /**
     * The option name for the username
     */
    public static final String OPTION_USERNAME = "username";
    
    /**
     * The option name for the password
     */
    public static final String OPTION_PASSWORD = "password";

    /**
     * The logging config option
     */
    public static final String OPTION_LOGGING_CONF = "loggingConf";
    
    /**
     * Whether to verify identity when making TLS connections
     */
    public static final String OPTION_VERIFY_IDENTITY = "verifyServerIdentity";
    
    
    /**
     * The environment variable that is used to pass the proxy server host name.
     */
    public static final String ENV_PROXY_HOST = "proxyHost";
    
    /**
     * The environment variable that is used to pass the proxyPort value
     */
    public static final String ENV_PROXY_PORT = "proxyPort";
    
    /**
     * The environment variable option name for proxyUser value
     */
    public static final String ENV_PROXY_USER = "proxyUser";
    
    /**
     * The environment variable option name for proxyPassword value
     */
    public static final String ENV_PROXY_PASS = "proxyPassword";

    /**
     * The environment variable that is used to pass the location of a logging configuration file
     */
    public static final String ENV_LOGGING_CONF = "loggingConf";
    
    /**
     * The environment variable name for the web server url
     */
    public static final String ENV_WEB_URL = "DS_WEB_URL";
    
    /**
     * The environment variable name for the authtoken
     */
    public static final String ENV_AUTH_TOKEN = "DS_AUTH_TOKEN";

    /**
     * The environment variable name for the username
     */
    public static final String ENV_USERNAME = "DS_USERNAME";

    /**
     * The environment variable name for the password
     */
    public static final String ENV_PASSWORD = "DS_PASSWORD";

    /**
     * The environment variable name for whether to verify identity when making TLS connections
     */
    public static final String ENV_VERIFY_IDENTITY = "UC_TLS_VERIFY_CERTS";
    
    /**
     * Name of the product to use in our output
     */
    public static final String PRODUCT_NAME_NORMAL = "TorroTix Deploy";

    public static final String PRODUCT_NAME_SIMPLE = "ucd";

    public static final String CLI_SCRIPT_NAME = "udclient";
    
    /**
     * The username to use when the CLI is used with an auth token
     */
    public static final String AUTH_TOKEN_USERNAME = "PasswordIsAuthToken";

    
    // Configure default logging during class loading
    static {
        // Default setup: one console appender with a simple layout, root at WARN. Only warnings
        // and errors are printed unless main changes the setup below.
        if (!usingExplicitLog4jConfig) {
            LogManager.resetConfiguration();
            LogManager.getRootLogger().addAppender(new ConsoleAppender(new SimpleLayout()));
            LogManager.getRootLogger().setLevel(Level.WARN);
        }
    }

    
    /**
     * Application entry point
     * 
     * @param args incoming command line arguments
     */
    public static void main(String[] args) {
        // Starts true, so an exception thrown before the verbose flag is read (for example while
        // parsing) still prints its stack trace in the catch block.
        boolean verbose = true;
        
        int exitCode;
        
        try {
            // With no arguments, help from a configuration built with null is printed and the exit
            // code is 0. No server is contacted.
            if (args.length == 0) {
                // Print out quick help line
                System.out.println(new ClientConfiguration(null).toHelp());
                
                exitCode = 0;
            }
            else {
                CommandLineParser parser = new CommandLineParser();
                // The parser gets the process environment. Each five-argument getOptionValue call
                // below pairs an option name with an environment variable name, so a value can
                // come from either.
                ParsedCommandLine parsedCommandLine = parser.parse(args, System.getenv());
                
                verbose = parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_VERBOSE);
                
                if (!usingExplicitLog4jConfig) {
                    // A logging properties path from the option or its environment variable. A
                    // system-property log4j config takes precedence and skips this step.
                    String log4jProperties = parsedCommandLine.getOptionValue(OPTION_LOGGING_CONF, null, ENV_LOGGING_CONF, null, false);
                    
                    if (!StringUtil.isEmpty(log4jProperties)) {
                        try {
                            Properties config = new Properties();

                            FileInputStream in = new FileInputStream(new File(log4jProperties));

                            try {
                                config.load(in);
                            }
                            finally {
                                in.close();
                            }
                            
                            // An empty file keeps the default logging. Any failure (missing file,
                            // unreadable file, bad config) is swallowed by the catch below, so a
                            // bad path never stops the command.
                            if (!config.isEmpty()) {
                                LogManager.resetConfiguration();
                                PropertyConfigurator.configure(config);
                                usingExplicitLog4jConfig = true;
                            }
                        }
                        catch (Exception e) {
                            // Ignore it all
                        }
                    }
                }
                
                // Reached only when neither the system property nor a logging file has configured
                // log4j.
                if (!usingExplicitLog4jConfig) {
                    boolean debug = parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_DEBUG);
                    boolean debugHttp = parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_DEBUG_HTTP);
                    
                    Logger rootLogger = LogManager.getRootLogger();
                    Logger wireLogger = LogManager.getLogger("org.apache.http.wire");
                    Logger headerLogger = LogManager.getLogger("org.apache.http.headers");
                    
                    // Either debug flag sets the HTTP header logger to WARN.
                    if (debug || debugHttp) {
                        headerLogger.setLevel(Level.WARN);
                    }
                    
                    // --debug forces verbose output. It resets the configuration, which removes
                    // the default appender from the static block, and installs a pattern showing
                    // elapsed ms, thread, level, category and message, with root at DEBUG.
                    if (debug) {
                        verbose = true;
                        
                        LogManager.resetConfiguration();
                        rootLogger.addAppender(new ConsoleAppender(new PatternLayout("%r [%t] %p %c %x - %m%n")));
                        rootLogger.setLevel(Level.DEBUG);
                        
                        // With --debug alone, the wire logger is held at WARN, so request and
                        // response bodies are not dumped with the rest of the debug output.
                        if (!debugHttp) {
                            wireLogger.setLevel(Level.WARN);
                        }
                    }
                    
                    // With --debugHttp, wire data is logged at DEBUG. Without --debug it goes to
                    // the root's default console appender with the simple layout.
                    if (debugHttp) {
                        wireLogger.setLevel(Level.DEBUG);
                    }
                }
                
                String authToken = null;
                parsedCommandLine.getOptionValue(OPTION_WEB_URL, null, ENV_WEB_URL, null, true);
                // This value is either the path of a file holding the token or the token text
                // itself. The isFile check below tells the two apart.
                String authTokenOption = parsedCommandLine.getOptionValue(OPTION_AUTH_TOKEN, null, ENV_AUTH_TOKEN, null, false);
                String username = parsedCommandLine.getOptionValue(OPTION_USERNAME, null, ENV_USERNAME, null, false);
                String password = parsedCommandLine.getOptionValue(OPTION_PASSWORD, null, ENV_PASSWORD, null, false);
                String verifyServerIdentity = parsedCommandLine.getOptionValue(OPTION_VERIFY_IDENTITY, null, ENV_VERIFY_IDENTITY, null, false);

                if (authTokenOption != null) {
                    File specAuthTokenFile = new File(authTokenOption);
                    
                    if (specAuthTokenFile.isFile()) {
                        // Trailing CR and LF characters are stripped from the file content. For
                        // example, "abc\r\n" becomes "abc".
                        authToken = StringUtils.stripEnd(IO.readTextFile(specAuthTokenFile), "\r\n");
                    }
                    else {
                        authToken = authTokenOption;
                    }

                    // An explicit token overrides any username or password given. The username
                    // becomes AUTH_TOKEN_USERNAME and the password becomes JSON, e.g. token abc
                    // gives {"token":"abc"}.
                    username = AUTH_TOKEN_USERNAME;
                    JSONObject tokenJson = new JSONObject();
                    tokenJson.put("token", authToken);
                    password = tokenJson.toString();
                }
                else {
                    // local stored auth token
                    File userHome = new File(System.getProperty("user.home"));
                    // The stored token lives in the authToken file of the .ucd directory under
                    // user.home. doLogin writes this file, and deleteAuthTokenFile removes it.
                    File uDeploy = new File(userHome, ".ucd");
                    File authTokenFile = new File(uDeploy, "authToken");
                    if (authTokenFile.isFile()) { // TODO check permission?
                        authToken = IO.readTextFile(authTokenFile);
                    }
                    // A stored token also overrides any given username or password. Its JSON adds
                    // sysUser (the OS user name) and host (from getPrimaryIPv4, which can be
                    // null), matching what doLogin sent when the token was issued.
                    if (authToken != null) {
                        // populate password with authToken, use authToken username
                        username = AUTH_TOKEN_USERNAME;
                        JSONObject tokenJson = new JSONObject();
                        // strip trailing line breaks from the stored token
                        while (authToken.endsWith("\n") || authToken.endsWith("\r")) {
                            authToken = authToken.substring(0, authToken.length() - 1);
                        }
                        tokenJson.put("token", authToken);
                        tokenJson.put("sysUser", System.getProperty("user.name"));
                        tokenJson.put("host", getPrimaryIPv4());
                        password = tokenJson.toString();

                    }
                    // else, username or password not provided
                    // prompt for credentials
                    // TODO maybe remove and have required parameter exception
                    if (username == null) {
                        // Prompting happens only when no token was found and the value came from
                        // neither the option nor the environment. System.console() returns null
                        // when there is no interactive console.
                        System.out.println("Username not passed as command line property " + OPTION_USERNAME + " or set in environment, " + ENV_USERNAME);
                        username = System.console().readLine("Username : ");
                    }
                    if (password == null) {
                        System.out.println("Password not passed as command line property " + OPTION_PASSWORD + " or set in environment, " + ENV_PASSWORD);
                        // readPassword does not echo the input. The returned char array is turned
                        // into a String for the option map.
                        password = String.valueOf(System.console().readPassword("Password : "));
                    }
                }
                
                // The settled credentials are written back so execute and the HTTP client builder
                // read them from one place. The auth token option is cleared, so the token travels
                // only inside the password JSON.
                parsedCommandLine.setOptionValue(OPTION_USERNAME, username);
                parsedCommandLine.setOptionValue(OPTION_PASSWORD, password);
                parsedCommandLine.setOptionValue(OPTION_AUTH_TOKEN, null);
                parsedCommandLine.setOptionValue(OPTION_VERIFY_IDENTITY, verifyServerIdentity);
                DeployCLI main = new DeployCLI();
                exitCode = main.execute(parsedCommandLine, System.out, System.err, System.in);
            }
        }
        catch (MissingRequiredParameterException e) {
            exitCode = 1;
            System.out.println(e.toString());
        }
        catch (Exception e) {
            exitCode = 1;
            
            if (verbose) {
                e.printStackTrace();
            }
            
            // Falls back to the exception's toString when its message is null or empty, so
            // something is always printed.
            String msg = StringUtils.defaultIfEmpty(e.getMessage(), e.toString());
            
            System.out.println(msg);
            
            if (!verbose){
                System.out.println(" Retry with --verbose flag for more info.");
            }
        }
        
        // Always ends the JVM, even when execute returned normally, so the shell sees 0 or 1.
        System.exit(exitCode);
    }

    /**
     * Gathers the text form of every address on every network interface. It then drops IPv4
     * link-local (169.254) and IPv6 link-local (fe80:) addresses. A SocketException ends the scan
     * and keeps whatever was collected so far.
     */
    private static String[] getAllIPs() {
        List<String> ips = new ArrayList<>();
        List<String> result = new ArrayList<>();
        try {
            for (NetworkInterface interfaz : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress inet : Collections.list(interfaz.getInetAddresses())) {
                    // not performing reverse DNS lookups
                    ips.add(inet.getHostAddress());
                }
            }
        } catch (SocketException ex) {
            // ignore hosts that we cannot determine the IP
        }
        for (String ip : ips) {
            if (ip.startsWith("169.254") || ip.startsWith("fe80:")) { // not good default ipv4 or ipv6
                continue;
            }
            result.add(ip);
        }
        return result.toArray(new String[0]);
    }
    
    private static String[] getAllIPv4s() {
        String[] ips = getAllIPs();
        List<String> result = new ArrayList<>();
        for (String ip : ips) {
            if (ip.split("\\.").length == 4) { // IPv4 if contains 4 octets
                result.add(ip);
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * Finds the first IPv4 address registered on a NetworkInterface that is not
     * localhost or 127.0.0.1.
     *
     * @return The filtered IPv4 address OR null if one was not found.
     */
    private static String getPrimaryIPv4() {
        String result = null;
        String[] ips = getAllIPv4s();
        for (String ip : ips) {
            if (!ip.equals("localhost") && !ip.equals("127.0.0.1")) {
                result = ip;
                break;
            }
        }
        return result;
    }
    
    /**
     * Execute the given command line
     * 
     * @param parsedCommandLine incoming command line definition
     * @param out print stream for normal messages
     * @param err print stream for error messages
     * @param in input stream to read from if the command has been flagged for it
     * 
     * @return the process exit code
     */
    public int execute(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err, InputStream in) throws Exception {
        // Exceptions are not caught here, except for logout and a SecurityException from the
        // download. They propagate to main, which turns them into exit code 1.
        int exitCode;
        
        // TODO create ClientConfiguration wrapper that will auto-allocate the
        // configuration when !getCommandConfig(String) or !getDefinition()
        
        String commandName = parsedCommandLine.getCommandName();
        
        // The client configuration comes from the server through a downloader from the factory
        // singleton. Every path below except the logout fallback needs that download to succeed.
        ClientConfigurationDownloaderFactory clientConfigDownloaderFactory = 
                ClientConfigurationDownloaderFactory.getInstance();
        
        ClientConfigurationDownloader configDownloader = 
                clientConfigDownloaderFactory.createClientConfigurationDownloader();
        

        String baseURL = parsedCommandLine.getOptionValue(OPTION_WEB_URL, null, ENV_WEB_URL, null, true);
        
        // The builder reads its settings from the parsed command line, which main has already
        // filled with the settled credentials and the TLS verification value.
        HttpClientBuilder builder = HttpClientBuilderFactory.newBuilder(parsedCommandLine); 
                
        CloseableHttpClient client = builder.buildClient();

        // Logout always ends locally. If the download or the server call throws, the exception is
        // swallowed, the token file is deleted anyway, and the exit code is 0.
        if ("logout".equals(commandName)) {
            try {
                ClientConfiguration config = configDownloader.download(client, baseURL);
                ClientCommand cmd = config.getCommandConfig(commandName);
                if (parsedCommandLine.isPrintHelpAndExit()) {
                    exitCode = 0;
                    config.printHelp(out, parsedCommandLine.getCommandName());
                }
                else {
                    // Only a 2xx HTTP status maps to exit code 0.
                    int responseCode = doLogout(parsedCommandLine, out, err, cmd, client);
                    if (responseCode >= 200 && responseCode < 300) {
                        exitCode = 0;
                    }
                    else {
                        exitCode = 1;
                    }
                }
            }
            catch (Exception e) {
                // skip the server check and just delete the file
                deleteAuthTokenFile();
                exitCode = 0;
            }
        }
        else {

            ClientConfiguration config;
            // A SecurityException during the download removes the stored token before the
            // exception is rethrown. The re-login message is printed only if a file was actually
            // deleted.
            try {
                config = configDownloader.download(client, baseURL);
            }
            catch (SecurityException e) {
                boolean deletedAuthToken = deleteAuthTokenFile();
                if (deletedAuthToken) {
                    out.println("The existing session has been closed. Please log in again to re-establish it.");
                }
                throw e;
            }

        
            // The help request is handled before the command lookup, so it is answered without
            // running any command.
            if (parsedCommandLine.isPrintHelpAndExit()) {
                exitCode = 0;
                
                config.printHelp(out, parsedCommandLine.getCommandName());
            }
            else {
                ClientCommand cmd = config.getCommandConfig(commandName);

                
                // An unknown name fails here with an exception, which main reports with exit code
                // 1.
                if (cmd == null) {
                    throw new UnknownCommandException("Unknown command: " + commandName);
                }
    
                // With the template flag no request is made. The command's JSON template is
                // printed with an indent of 2, either to the named file or to out, and the exit
                // code is 0 even when no template exists.
                if (parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_TEMPLATE)) {
                    if (cmd.getTemplate() != null) {

                        if (parsedCommandLine.getFileName() != null) {
                            // The named file is created or overwritten.
                            OutputStream output = new FileOutputStream(parsedCommandLine
                                    .getFileName());
                            
                            PrintStream fileOut = new PrintStream(output);
                            fileOut.println(cmd.getTemplate().toString(2));
                            out.println("Template written to file " + parsedCommandLine
                                                    .getFileName());
                            fileOut.flush();
                            fileOut.close();
                        }
                        else {
                            out.println(cmd.getTemplate().toString(2));
                        }
                    }
                    else {
                        out.println("No template is available for the command " + cmd.getName());
                    }
                    
                    exitCode = 0;
                }
                else {
                    // Stays 0 only if nothing sets it. 0 is not in the 2xx range, so it would map
                    // to exit code 1.
                    int responseCode = 0;
                    // commands handled here are not sent through the standard command execution
                    boolean standardCommand = true;
                    // Process input file for all outgoing requests
                    InputStream input = null;
                    // These three commands bypass cmd.execute with a generated input stream. Each
                    // one builds its own request, so file and stdin input are ignored for them.
                    if (commandName.equals("login")) {
                        standardCommand = false;
                        responseCode = doLogin(parsedCommandLine, err, cmd, client);
                    }
                    else if (commandName.equals("addVersionFiles")) {
                        standardCommand = false;
                        responseCode = doAddVersionFiles(parsedCommandLine, out, err, cmd, client);
                    }
                    else if (commandName.equals("downloadVersionArtifacts")) {
                        standardCommand = false;
                        responseCode = doDownloadVersionFiles(parsedCommandLine, out, err, cmd, client);
                    }
                    else if (parsedCommandLine.getFileName() != null) {
                        input = new FileInputStream(parsedCommandLine.getFileName());
                    }
                    else if (parsedCommandLine.isReadFromInputStream()) {
                        input = in;
                    }
                    else {
                        // setProperty commands should accept all unused flags as input to control
                        // the property value
                        if (isSetPropertyCommand(commandName)) {
                            // Every option name in the map becomes a JSON key holding its value,
                            // so --name foo --value bar sends {"name":"foo","value":"bar"} as
                            // UTF-8 bytes.
                            Map<String, Set<String>> options = parsedCommandLine.getOptMap();
                            JSONObject json = new JSONObject();
                            for (String option : options.keySet()) {
                                json.put(option, parsedCommandLine
                                        .getOptionValue(option, false));
                            }
                            input = new ByteArrayInputStream(json.toString().getBytes(Charset.forName("UTF-8")));
                        }
                    }
                    if (standardCommand) {
                        responseCode = cmd.execute(parsedCommandLine, out, err, input);
                    }
                    // The handlers report 200 unless they throw. For the generic path, the
                    // command's HTTP status decides the exit code.
                    if (responseCode >= 200 && responseCode < 300) {
                        exitCode = 0;
                    }
                    else {
                        exitCode = 1;
                    }
                }
            }
        }
        
        return exitCode;
    }

    /**
     * Sends {"sysUser":...,"host":...} as the login request body and writes the command's output
     * into the token file that main reads on later runs. The file is created or truncated before
     * the request, and the stream is closed in the finally block even if the request throws.
     */
    private int doLogin(ParsedCommandLine parsedCommandLine, PrintStream err, ClientCommand cmd,
            HttpClient client) throws Exception {
        int responseCode = 0;
        JSONObject tokenJson = new JSONObject();
        tokenJson.put("sysUser", System.getProperty("user.name"));
        tokenJson.put("host", getPrimaryIPv4());
        String inputString = tokenJson.toString();
        // The JSON is encoded with the platform default charset.
        InputStream loginInput = new ByteArrayInputStream(inputString.getBytes());
        // write the json response to a file
        // create directory for .ucd
        File userHome = new File(System.getProperty("user.home"));
        File uDeploy =  new File(userHome, ".ucd");
        uDeploy.mkdirs();
        File authTokenFile = new File(uDeploy, "authToken");
        PrintStream pStream = new PrintStream(authTokenFile);
        try {
            responseCode = cmd.execute(parsedCommandLine, pStream, err, loginInput);
        }
        finally {
            pStream.close();
        }

        // on unix, set the permissions on authToken file
        Unix unix = new Unix();
        // On Unix, group and other permission bits are cleared, leaving the token file to its
        // owner. Other platforms keep the default permissions.
        if (unix.isUnix()) {
            // remove go-rwx
            unix.chmod(authTokenFile, "go-wrx");
        }
        return responseCode;
    }
    
    /**
     * A server logout happens only when the username is AUTH_TOKEN_USERNAME, meaning main put a
     * token in. The token JSON password is then sent as the body. The local token file is deleted
     * afterwards in every case.
     */
    private int doLogout(ParsedCommandLine parsedCommandLine, PrintStream out,
            PrintStream err, ClientCommand cmd, HttpClient client) throws FileNotFoundException,
            Exception {
        int result = 0;
        // only log out against server if using an auth token
        // else, only need to delete local auth token file
        String username = parsedCommandLine.getOptionValue(OPTION_USERNAME, true);
        String password = parsedCommandLine.getOptionValue(OPTION_PASSWORD, true);
        if (username.equals(AUTH_TOKEN_USERNAME)) {
            InputStream logoutInput = new ByteArrayInputStream(password.getBytes());
            result = cmd.execute(parsedCommandLine, out, err, logoutInput);
        }
        deleteAuthTokenFile();
        return result;
    }
    
    /**
     * Returns true only when the file existed and was removed. execute uses this to decide whether
     * to tell the user that the session was closed.
     */
    private boolean deleteAuthTokenFile() {
        boolean result = false;
        File userHome = new File(System.getProperty("user.home"));
        File uDeploy = new File(userHome, ".ucd");
        File authTokenFile = new File(uDeploy, "authToken");
        if (authTokenFile.exists()) {
            result = authTokenFile.delete();
        }
        return result;
    }

    /**
     * Gathers the upload options and checks them, then delegates the upload to
     * AddVersionFilesCommand. It reports 200 on return, so failures surface only as exceptions.
     */
    private int doAddVersionFiles(ParsedCommandLine parsedCommandLine, PrintStream out,
        PrintStream err, ClientCommand cmd, HttpClient client) throws Exception {
        int result = 200;
         ClientConfiguration config = cmd.getConfig();
         String baseUrl = parsedCommandLine.getOptionValue(config.getWebUrlOption());
         String component = parsedCommandLine.getOptionValue("component", false);
         String version = parsedCommandLine.getOptionValue("version", true);
         String baseDir = parsedCommandLine.getOptionValue("base", true);
         String offset = parsedCommandLine.getOptionValue("offset", false);
         Set<String> includes = parsedCommandLine.getOptionValues("include", false);
         Set<String> excludes = parsedCommandLine.getOptionValues("exclude", false);
         // Boolean.valueOf is true only for "true" in any letter case. Null or any other text
         // gives false.
         boolean saveExecuteBits = Boolean.valueOf(parsedCommandLine.getOptionValue("saveExecuteBits", false));
         boolean verbose = parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_VERBOSE);

         // validate base directory
         File baseDirFile = new File(baseDir);
         // The base path must be an existing directory. Otherwise the upload is refused before any
         // request is made.
         if (!baseDirFile.isDirectory()) {
             throw new IllegalArgumentException("The given base directory is not a directory.");
         }
         if (includes == null) {
             includes = Collections.singleton("**/*");
         }
         if (excludes == null) {
             excludes = Collections.emptySet();
         }
         // A version given as a UUID stands on its own. A version name such as "1.0" fails UUID
         // parsing and then needs a component to identify it.
         try {
             UUID.fromString(version);
         }
         catch (IllegalArgumentException e) {
             if (StringUtil.isEmpty(component)) {
                 throw new MissingRequiredParameterException(
                         "Version name was given, but no component value was provided.");
             }
         }
         
         Charset charset = null;
        String[] extensions = new String[0];
    
        AddVersionFilesCommand command = new AddVersionFilesCommand(baseUrl, client, component,
                 version, baseDirFile, offset, includes.toArray(new String[includes.size()]),
                 excludes.toArray(new String[excludes.size()]), saveExecuteBits, verbose, charset,
                 extensions);
         command.execute();

        return result;
    }
    
    /**
     * Applies the same UUID-or-name check as doAddVersionFiles, then delegates to
     * DownloadVersionFilesCommand. It reports 200 on return, and errors come back as exceptions.
     */
    private int doDownloadVersionFiles(ParsedCommandLine parsedCommandLine, PrintStream out,
            PrintStream err, ClientCommand cmd, CloseableHttpClient client) throws Exception {
        int result = 200;
        ClientConfiguration config = cmd.getConfig();
        String baseUrl = parsedCommandLine.getOptionValue(config.getWebUrlOption());
        String component = parsedCommandLine.getOptionValue("component", false);
        String version = parsedCommandLine.getOptionValue("version", true);
        String location = parsedCommandLine.getOptionValue("location", false);
        String singleFilePath = parsedCommandLine.getOptionValue("singleFilePath", false);
        try {
            UUID.fromString(version);
        }
        catch (IllegalArgumentException e) {
            if (StringUtil.isEmpty(component)) {
                throw new MissingRequiredParameterException(
                        "Version name was given, but no component value was provided.");
            }
        }

        DownloadVersionFilesCommand command = new DownloadVersionFilesCommand(baseUrl, client,
                component, version, location, singleFilePath);
        command.execute();

        return result;
    }
    
    private boolean isSetPropertyCommand(String commandName) {
        return (commandName.equals("setAgentProperty")
                || commandName.equals("setApplicationProperty")
                || commandName.equals("setComponentProperty")
                || commandName.equals("setComponentEnvironmentProperty")
                || commandName.equals("setEnvironmentProperty")
                || commandName.equals("setResourceProperty")
                || commandName.equals("setSystemProperty")
                || commandName.equals("setVersionProperty"));

    }

}
