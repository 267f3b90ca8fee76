/*
 * Command-line client that logs in to a remote servlet, asks it for a dataset download URL,
 * streams the data to a file or to standard output, and then posts a feedback request about the
 * transfer. run reads a JSON config from the user's home directory and parses the arguments into
 * instance fields and a list of form parameters. It then takes one of two paths: login, which
 * prompts for credentials and stores the JSON session the server returns, or download, which calls
 * contactJblobServer, getDataset and getFeedback in that order. Each step passes its result on
 * through shared fields (config, dataUrl, trseq) and returns a code that run hands to System.exit
 * when it is not ERR_OK. All four HTTP exchanges are form-encoded POSTs.
 */
package de.jallevio.cera.application;

import de.jallevio.cera.tools.NetrcReader;
import de.jallevio.cera.tools.SimpleEncrypter;

import java.io.BufferedInputStream;
import java.io.Console;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This java application is a command-line client for CERAs jblob servlet.
 */
public class JblobClient {

    final static String VERSION = "4.1.0";
    final static String BUILDDATE = "2023-11-22";
    final static String USAGE = 
          "USAGE: jblob --dataset <acronym> [options]    Download dataset\n"
        + "       jblob --help                           List usage information\n"
        + "       jblob --info                           Display stored login session info\n"
        + "       jblob --login                          Login with your WDCC or DKRZ credentials\n"
        + "       jblob --version                        Show jblob version\n"
        + "\n"
        + "where options include:\n"
        + "       --rmin  <rec_number>                   First record to transfer\n"
        + "       --rmax  <rec_number>                   Last record to transfer\n"
        + "       --dir   <directory>                    Output directory\n"
        + "       --file  <filename>                     Output filename\n"
        + "\n"
        + "A complete listing of arguments/options is available at https://archive.example/ui/info?site=jblob";

    /**
     * Seconds getFeedback sleeps before it contacts the feedback endpoint.
     */
    final static int FEEDBACK_WAIT = 1;
    /**
     * Machine entry looked up in the file given with --config to obtain username and password.
     */
    final static String MACHINE_ALIAS = "cera";
    final static String IO_FAILED = "File I/O failed";
    final static String FILE_NOT_FOUND = "File not found";
    final static String userDir = System.getProperty("user.dir");
    final static String userHome = System.getProperty("user.home");
    final static String fileSeparator = System.getProperty("file.separator");
    /**
     * Guards every setPosixFilePermissions call, which throws UnsupportedOperationException on
     * file systems without the posix attribute view.
     */
    final static boolean isPosix = FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
    /**
     * Per-user directory holding config.json, the session data that login writes and that
     * readConfig, --info and download mode read.
     */
    final static String configDirname = userHome + fileSeparator + ".jblob";
    final static String configFilename = configDirname + fileSeparator + "config.json";
    
    // global return code
    final static int ERR_OK = 0;
    /**
     * These codes double as process exit codes, because run passes step results straight to
     * System.exit.
     */
    final static int ERR_UNSPECIFIED = 1;
    final static int ERR_IOERROR = 8;
    final static int ERR_BADPARM = 90;
    /**
     * Server code read from the x-cera-rc header, meaning the x-cera-message header should be
     * shown to the user rather than treated as an error.
     */
    final static int ERR_DISPLAYMSG = 99;
    /**
     * Server code that ends the run with exit code 0 after printing the server message, skipping
     * download and feedback.
     */
    final static int ERR_SWIFT_OK = 100;
    
    // logging/feedback severity levels
    final static int SEV_INFO = 10;
    /**
     * Severity values are sent to the feedback endpoint; parseCmdLine lowers the default as the
     * debug level rises.
     */
    final static int SEV_WARNING = 25;
    final static int SEV_ERROR = 50;         // default
    final static int SEV_FATAL = 75;
    
    /**
     * Levels are compared with greater-than, so each level also enables the output of all lower
     * levels.
     */
    final static int DEBUG_DISABLED = 0;
    final static int DEBUG_BASE = 1;         // minimum debug level, enable java exception trace
    final static int DEBUG_ALLMSG = 2;       // trace server URL, parameters and HTTP response code
    final static int DEBUG_HTTPTRACE = 3;    // also trace HTTP headers


    // Servlet exchange
    final static String JBLOB_BASE = "https://archive.example/JblobServer";
    final static String PATH_LOGIN = "/jblobLogin";
    final static String PATH_SERVER = "/jblobServer";
    final static String PATH_FEEDBACK = "/jblobFeedback";
    
    /**
     * Response headers through which the servlets return their own status code, message and
     * transfer sequence number, separate from the HTTP status.
     */
    final static String CERA_HEADER_CODE = "x-cera-rc";
    final static String CERA_HEADER_JOBID = "x-cera-jobid";
    final static String CERA_HEADER_MESSAGE = "x-cera-message";
    final static String CERA_HEADER_TRSEQ = "x-cera-trseq";
    final static String CERA_HEADER_VERSION = "x-cera-version";
    
    // setup an instance of this object using input from command line args
    boolean loginMode = false;
    boolean toStdout = false;
    /**
     * Cleared by --quiet and by writing data to stdout; msg still prints while any debug level is
     * set.
     */
    boolean verbose = true;
    String outputDirectory = userDir;
    /**
     * Null means the name is taken from the content-disposition header; "-" switches output to
     * stdout.
     */
    String outputFilename = null;
    String configFile = null;
    String dataUrl = null;
    String username = null;
    String password = null;
    String sessionKey = null;
    String authType = "WDCC";
    /**
     * The three derived URLs are built once at field initialization, so --server must rebuild all
     * of them after changing the base.
     */
    String urlBase = JBLOB_BASE;
    String urlLogin = urlBase + PATH_LOGIN;
    String urlServer = urlBase + PATH_SERVER;
    String urlFeedback = urlBase + PATH_FEEDBACK;
    int debugLevel = DEBUG_DISABLED;
    int severity = SEV_ERROR;
    int jobid = -1;
    /**
     * Transfer sequence number from getDataset; -1 means none was received, which makes
     * getFeedback fail.
     */
    int trseq = -1;
    /**
     * Each entry is a finished key=value pair with its value already URL-encoded;
     * contactJblobServer joins them with '&' into the POST body.
     */
    ArrayList<String> servletParameters = new ArrayList<String>();
    
    /**
     * Replaced by readConfig at start and, after a successful login, by the JSON body the login
     * server returns.
     */
    JSONObject config = new JSONObject();
    
    public void
    destroy() {
        return;
    }
    
    private void
    msg(String msg) {
        // Informational output goes to stdout, so it is suppressed in stdout mode unless debugging
        // is on.
        if (verbose || debugLevel > DEBUG_DISABLED) System.out.println(msg);
    }
    
    private void
    debugMsg(String msg) {
        if (debugLevel > DEBUG_DISABLED) System.err.println(msg);
    }
    
    private void
    errorMsg(String msg) {
        System.err.println("ERROR: " + msg);
    }
    
    /**
     * Stack traces appear only when debugging is on; users otherwise see just the errorMsg text.
     */
    private void
    errorTrace(Exception e) {
        if (debugLevel > DEBUG_DISABLED) {
            e.printStackTrace();
        }
    }
    
    private void
    httpConnectionTrace(HttpURLConnection conn, String postParameters) {
        
        // Runs only from DEBUG_ALLMSG upward; it is called after getResponseCode, so reading the
        // status here does not send the request.
        if (debugLevel > DEBUG_BASE) {
            
            try {
                
                System.err.println("Server-URL....: " + conn.getURL());
                
                // The credential fields are masked before printing, e.g. p0=4&p1=abc&session=xyz
                // becomes p0=4&p1=***&session=***.
                if (postParameters != null) {
                    // hide credentials and session key
                    System.err.println("Parameters....: " + postParameters.replaceAll("(^|&)(p1|p2|session)=[^&]*", "$1$2=***"));
                }
                
                System.err.println("HTTP-Response.: " + conn.getResponseCode());
                
                if (debugLevel > DEBUG_ALLMSG) {      // trace HTTP headers
                    
                    System.err.println("HTTP-Headers..: ");
                    int j = 1;
                    String header;
                    
                    // Header index 0 is the status line in HttpURLConnection, so real headers
                    // start at 1; the loop ends at the first index with no header value.
                    while (true) {
                        header = conn.getHeaderField(j);
                        if (header == null)
                            break;
                        System.err.println(" * " + conn.getHeaderFieldKey(j) + " " + header);
                        j++;
                    }
                }
            }
            catch (Exception e) {
                errorMsg("httpConnectionTrace() failed: " + e.getMessage());
            }
        }
    }

    /**
     * Scales a byte count to the largest fitting unit with one decimal, e.g. 1536 bytes with
     * si=false gives 1.5 KiB, and 1500 with si=true gives 1.5 kB.
     */
    public static String
    humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        
        if (bytes < unit)
            return bytes + " B";

        // The exponent is the floor of the base-unit logarithm: for 1536 and unit 1024 it is 1,
        // which selects 'K' at index 0 of the prefix string.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
    
    /**
     * Returns an empty object when the file is missing; a read or parse failure is traced only and
     * also yields an empty object, which later counts as not logged in.
     */
    private JSONObject readConfig() {
        
        File configFile = new File(configFilename);
        JSONObject config = new JSONObject();

        try {
            if (!configFile.exists()) {
                return new JSONObject();
            }

            try (FileReader configReader = new FileReader(configFile)) {
                JSONTokener tokener = new JSONTokener(configReader);
                config = new JSONObject(tokener);
            }
        }
        catch (Exception e) {
            errorTrace(e);
        }
        
        return config;
    }
    
    /**
     * Writes the config as compact JSON, creating the directory first if needed, and returns
     * ERR_IOERROR on any failure so run exits with 8.
     */
    private int writeConfig(JSONObject config) {
        
        File configDir = new File(configDirname);
        File configFile = new File(configFilename);
        
        try {
            
            // if necessary, create config directory;
            // try to restrict access to owner only
            
            if (!Files.exists(configDir.toPath())) {
                
                // createDirectory makes only the last path element, so the user's home directory
                // must already exist.
                Files.createDirectory(configDir.toPath());
                
                if (isPosix) {
                    Files.setPosixFilePermissions(configDir.toPath(), PosixFilePermissions.fromString("rwx------"));
                }
            }
            
            // write config file;
            // again, restrict access to owner only
            
            try (FileWriter configWriter = new FileWriter(configFile)) {
                configWriter.write(config.toString());
            }
            
            // Permissions are applied after writing because FileWriter creates the file with
            // default permissions.
            if (isPosix) {
                Files.setPosixFilePermissions(configFile.toPath(), PosixFilePermissions.fromString("rw-------"));
            }
            return ERR_OK;
        }
        catch (Exception e) {
            errorMsg(IO_FAILED + ": " + e.getMessage());
            errorTrace(e);
            return ERR_IOERROR;
        }
    }
    
    /**
     * Walks the arguments once, setting fields and collecting servlet parameters; returns false on
     * a usage error so run exits with 1. --help, --info and --version exit at once, so arguments
     * after them are never looked at. When not in login mode it ends by adding either encrypted
     * credentials or the stored session key.
     */
    private boolean parseCmdLine(String[] args, JSONObject config) {
        
        int i = 0;
        String arg = null;
        String value = null;
        
        while (i < args.length) {
            
            arg = args[i++];
            
            if (arg.equalsIgnoreCase("--login") || arg.equalsIgnoreCase("-l")) {
                
                loginMode = true;
            }
            
            // --config <path>
            
            else if (arg.equalsIgnoreCase("--config") || arg.equalsIgnoreCase("-c")) {
                
                // A following argument that starts with '-' is taken to be the next option, not a
                // value, so option values cannot begin with a dash.
                if (i < args.length && !args[i].startsWith("-")) {
                    configFile = args[i++];
                }
                else {
                    System.out.println("ERROR: Option '" + arg + "' requires a value\n");
                    return false;
                }
                
                try {
                    
                    debugMsg("Reading login information from '" + configFile + "'");
                    
                    // A missing file is reported separately through FileNotFoundException; both
                    // username and password must be found, or parsing stops.
                    NetrcReader reader = new NetrcReader(configFile);
                    username = reader.getUsername(MACHINE_ALIAS);
                    password = reader.getPassword(MACHINE_ALIAS);
                    
                    // continue moves on to the next argument and skips the error report below.
                    if (username != null && password != null) {
                       continue; 
                    }
                    
                    System.out.println("ERROR: Cannot read username/password from '" + configFile + "'");
                    return false;
                }
                catch (FileNotFoundException f) {
                    
                    System.out.println("ERROR: Config file not found '" + configFile + "'");
                    return false;
                }
            }
            
            // --debug [<level>]
            
            else if (arg.equalsIgnoreCase("--debug")) {
                
                // optional debug level specified on command line
                
                if (i < args.length && !args[i].startsWith("-")) {
                    
                    value = args[i++];
                    
                    try {
                        debugLevel = Integer.parseInt(value);
                    }
                    catch (NumberFormatException e) {
                        System.out.println("ERROR: Invalid value '" + value + "' for option '" + arg + "'");
                        return false;
                    }
                }
                
                // no debug level on command line
                
                else {
                    debugLevel = DEBUG_BASE;
                }
                
                // Level 2 or more selects SEV_INFO and level 1 selects SEV_WARNING; an explicit
                // level 0 keeps the default SEV_ERROR.
                if (debugLevel > DEBUG_BASE) {
                    severity = SEV_INFO;
                }
                else if (debugLevel > DEBUG_DISABLED) {
                    severity = SEV_WARNING;
                }
            }
            
            // --dir <value>
            
            else if (arg.equalsIgnoreCase("--dir")) {
                
                if (i < args.length && !args[i].startsWith("-")) {
                    outputDirectory = args[i++];
                }
                else {
                    System.out.println("ERROR: Option " + arg + " requires a value\n");
                    return false;
                }
            }
            
            // --file <name>
            
            else if (arg.equalsIgnoreCase("--file") || arg.equalsIgnoreCase("-f")) {
                
                // There is no dash check here, so "-" is accepted as a value and means write to
                // stdout.
                if (i < args.length) {
                    
                    outputFilename = args[i++];
                    
                    if (outputFilename.equals("-")) {
                        toStdout = true;
                        verbose = false;
                    }
                }
                else {
                    System.out.println("ERROR: Option " + arg + " requires a value\n");
                    return false;
                }
            }
            
            // --help
            
            else if (arg.equalsIgnoreCase("--help") || arg.equalsIgnoreCase("-h")) {
                
                System.out.println(USAGE);
                System.exit(ERR_OK);
            }
            
            // --info
            
            else if (arg.equalsIgnoreCase("--info") || arg.equalsIgnoreCase("-i")) {
    
                // Reads the config loaded by run before parsing; a missing user entry means no
                // login has been stored.
                value = config.optString("user", null);
                
                if (value != null) {
                    System.out.println("Logged in as " + config.getString("user")
                        + " (" + config.optString("authType", "WDCC") + " account), session valid until " 
                        + config.getString("expireDate"));
                }
                else {
                    System.out.println("You are not logged in, use 'jblob --login' to login");
                }
                
                System.exit(ERR_OK);
            }
            
            // --quiet
            
            else if (arg.equalsIgnoreCase("--quiet")) {
                
                verbose = false;
            }
            
            // --server <value>
            
            else if (arg.equalsIgnoreCase("--server")) {
                
                if (i < args.length && !args[i].startsWith("-")) {
                    
                    urlBase = args[i++];
                    urlLogin = urlBase + PATH_LOGIN;
                    urlServer = urlBase + PATH_SERVER;
                    urlFeedback = urlBase + PATH_FEEDBACK;
                }
                else {
                    System.out.println("ERROR: Option " + arg + " requires a value\n");
                    return false;
                }
            }
            
            // --version
            
            else if (arg.equalsIgnoreCase("--version") || arg.equalsIgnoreCase("-v")) {
                System.out.println("jblob client V" + VERSION + ", " + BUILDDATE);
                System.exit(ERR_OK);
            }
            
            // other options => servlet parameter
            
            else if ((arg.startsWith("--") && arg.length() > 3) || (arg.startsWith("-") && arg.length() < 3)) {
                
                // Every dash is removed, not only the leading ones, e.g. --rec-min 5 becomes
                // recmin=5; an option without a value becomes, e.g., dataset=true.
                String param = arg.replaceAll("-", "");
                
                if (i < args.length && !args[i].startsWith("-")) {
                
                    // Values are URL-encoded as UTF-8, so a value "a b" is sent as a+b.
                    try {
                        param = param + "=" + URLEncoder.encode(args[i++], StandardCharsets.UTF_8.name());
                    }
                    catch (UnsupportedEncodingException e) {
                    }
                }
                else {
                    param = param + "=true";
                }
                
                servletParameters.add(param);
            }
            
            else {
                System.out.println("ERROR: Unknown option: '" + arg.replaceAll("-", "") + "'");
                return false;
            }
        }
        
        // Credentials from --config take precedence over a stored session key; login mode adds
        // neither because doLogin builds its own request.
        if (!loginMode) {
            
            // user provided login data explicitly;
            // encrypt them, send to servlet
            
            if (username != null || password != null) {
                servletParameters.add("p0=" + VERSION);
                
                try {
                    servletParameters.add("p1=" + SimpleEncrypter.encrypt(username));
                    servletParameters.add("p2=" + SimpleEncrypter.encrypt(password));
                }
                catch (Exception e) {
                    errorMsg("Cannot encode login information. Please contact support@archive.example if the problem persists.");
                    errorTrace(e);
                    return false;
                }
            }
            
            // no login data from user;
            // check if config file defines a session key
            
            else if (config.has("sessionKey")) {
                sessionKey = config.getString("sessionKey");
                servletParameters.add("p0=" + VERSION);
                servletParameters.add("session=" + sessionKey);
            }
            
            // give up..
            
            else {
                System.out.println("ERROR: You are not logged in, please run 'jblob --login' first.");
                return false;
            }
        }
        
        return true;
    }

    /**
     * Prompts on the console for account type, username and password, using the stored config
     * field for defaults, and posts them to the login URL. On server code ERR_OK the response body
     * becomes the new config, which run then writes to disk. The returned value is the server
     * code, or ERR_UNSPECIFIED on console, input, HTTP or connection failure.
     */
    private int doLogin(JSONObject conf) {
        
        String usernameFromConfig = config.optString("user", null);
        String authTypeFromConfig = config.optString("authType", "WDCC");
        
        URL url = null;
        HttpURLConnection conn = null;
        String postData = null;
        byte[] postDataBytes = null;
        int connRc;
        Console cnsl = null;
        
        String loginServerMessage = null;
        int loginServerRc = ERR_UNSPECIFIED;
        
        cnsl = System.console();
        
        if (cnsl == null) {
            System.out.println("ERROR: No console available, can't read credentials");
            return ERR_UNSPECIFIED;
        }
        
        // The input is uppercased before the check, so lowercase entries are accepted; a blank
        // entry falls back to the stored account type or its default.
        authType = cnsl.readLine("Account type (WDCC/DKRZ) " + ((authTypeFromConfig != null) ? "[" + authTypeFromConfig + "] " : "") + ": ").toUpperCase();
        if (StringUtils.isBlank(authType)) authType = authTypeFromConfig;
        else {
            if (!authType.matches("WDCC|DKRZ")) {
                errorMsg("Invalid account type '" + authType + "', valid account types are WDCC or DKRZ.");
                return ERR_UNSPECIFIED;
            }
        }
        
        username = cnsl.readLine("Username " + ((usernameFromConfig != null) ? "[" + usernameFromConfig + "] " : "") + ": ");
        if (StringUtils.isBlank(username)) {
            if (usernameFromConfig != null) username = usernameFromConfig;
            else {
                errorMsg("Username cannot be empty.");
                return ERR_UNSPECIFIED;
            }
        }
        
        // Unlike the username, a blank password has no stored fallback.
        password = new String(cnsl.readPassword("Password : "));
        if (StringUtils.isBlank(password)) {
            errorMsg("Password cannot be empty.");
            return ERR_UNSPECIFIED;
        }

        debugMsg("Connecting to login server");
        
        try {
            
            // Username and password go out as SimpleEncrypter output, while the account type is
            // sent as entered.
            postData = "p1=" + SimpleEncrypter.encrypt(username) + "&p2=" + SimpleEncrypter.encrypt(password) + "&p3=" + authType;
            postDataBytes = postData.getBytes(StandardCharsets.UTF_8);
            
            url = new URL(urlLogin);
            conn = (HttpURLConnection)url.openConnection();
            
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.getOutputStream().write(postDataBytes);
            
            connRc = conn.getResponseCode();
            loginServerMessage = conn.getHeaderField(CERA_HEADER_MESSAGE);
            
            // A missing or non-numeric code header leaves the result at ERR_UNSPECIFIED.
            try {
                loginServerRc = Integer.parseInt(conn.getHeaderField(CERA_HEADER_CODE));
            }
            catch (Exception e) { ; }
            
            httpConnectionTrace(conn, postData);
            
            // The HTTP status is checked before the server code, so any non-200 reply fails
            // regardless of the headers.
            if (connRc != HttpURLConnection.HTTP_OK) {
                errorMsg("Cannot connect to login server (" + connRc + "). Please contact support@archive.example if the problem persists.");
                return ERR_UNSPECIFIED;
            }
            
            if (loginServerRc == ERR_DISPLAYMSG) {
                msg("The server provided the following message:");
                msg(loginServerMessage);
            }
            else if (loginServerRc == ERR_OK) {
                // Only this branch replaces config; with ERR_DISPLAYMSG or an error code the
                // stored session stays as it was, and run skips writing it.
                config = new JSONObject(IOUtils.toString(new BufferedInputStream(conn.getInputStream()), StandardCharsets.UTF_8));
            }
            else {
                errorMsg(loginServerMessage);
            }
            
            return loginServerRc;
        }
        catch (Exception e) {
            errorMsg("Cannot connect to login server: " + e.getMessage() + ". Please contact support@archive.example if the problem persists.");
            errorTrace(e);
            return ERR_UNSPECIFIED;
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Posts the collected servlet parameters and interprets the server code: ERR_OK puts the data
     * URL from the message header into dataUrl for getDataset. ERR_DISPLAYMSG and ERR_SWIFT_OK
     * print the message, and any other code prints it as an error. The code is returned for run to
     * act on.
     */
    private int
    contactJblobServer() {

        URL url = null;
        HttpURLConnection conn = null;
        String postData = null;
        byte[] postDataBytes = null;
        int connRc;
        
        String jblobServerMessage = null;
        int jblobServerRc = ERR_UNSPECIFIED;

        debugMsg("Connecting to jblob server");
        
        try {
            
            // The list is never empty here, because parseCmdLine adds p0 in every non-login case
            // that returns true.
            postData = servletParameters.get(0);
            
            for (int p = 1; p < servletParameters.size(); p++) {
                postData = postData + "&" + servletParameters.get(p);
            }
            
            postDataBytes = postData.getBytes(StandardCharsets.UTF_8);
            
            url = new URL(urlServer);
            conn = (HttpURLConnection)url.openConnection();
            
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.getOutputStream().write(postDataBytes);
            
            connRc = conn.getResponseCode();
            jblobServerMessage = conn.getHeaderField(CERA_HEADER_MESSAGE);
            
            try {
                jblobServerRc = Integer.parseInt(conn.getHeaderField(CERA_HEADER_CODE));
            }
            catch (Exception e) { ; }
            
            httpConnectionTrace(conn, postData);
            
            if (connRc != HttpURLConnection.HTTP_OK) {
                errorMsg("Cannot connect to jblob server (" + connRc + "). Please contact support@archive.example if the problem persists.");
                return ERR_UNSPECIFIED;
            }
            
            // ERR_DISPLAYMSG is returned to run unchanged, so the process exits with 99 after
            // showing the message.
            if (jblobServerRc == ERR_DISPLAYMSG) {
                msg("The server provided the following message:");
                msg(jblobServerMessage);
            }
            else if (jblobServerRc == ERR_SWIFT_OK) {
                msg(jblobServerMessage);
            }
            else if (jblobServerRc == ERR_OK) {
                // dataUrl must contain a '?', which getDataset uses to split the address from the
                // form data.
                dataUrl = jblobServerMessage;
            }
            else {
                errorMsg(jblobServerMessage);
            }
            
            return jblobServerRc;
        }
        catch (Exception e) {
            errorMsg("Cannot connect to jblob server: " + e.getMessage() + ". Please contact support@archive.example if the problem persists.");
            errorTrace(e);
            return ERR_UNSPECIFIED;
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Posts to the data URL, checks the server code, and copies the response body to a file or
     * stdout. It also sets trseq, which getFeedback needs. A failure to open or write the output
     * returns ERR_IOERROR or ERR_UNSPECIFIED.
     */
    private int
    getDataset() {
      
        URL url = null;
        HttpURLConnection conn = null;
        String content = null;
        String postUrl = null;
        String postData = null;
        byte[] postDataBytes = null;
        int connRc = 0;
        
        String dataServerMessage = null;
        int dataServerRc = ERR_UNSPECIFIED;
        
        String filename = null;
        
        debugMsg("Connecting to data server");
        
        try {
            
            // Splits at the first '?', e.g. a/get?id=7&n=1 posts id=7&n=1 to a/get; without a '?'
            // the substring call throws and the outer catch returns ERR_UNSPECIFIED.
            postUrl = dataUrl.substring(0, dataUrl.indexOf("?"));
            postData = dataUrl.substring(dataUrl.indexOf("?") + 1);
            postDataBytes = postData.getBytes(StandardCharsets.UTF_8);
            
            url = new URL(postUrl);
            conn = (HttpURLConnection)url.openConnection();
            
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.getOutputStream().write(postDataBytes);
            
            connRc = conn.getResponseCode();
            httpConnectionTrace(conn, postData);
            
            if (connRc != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                errorMsg("Cannot connect to data server (" + connRc + "). Please contact support@archive.example if the problem persists.");
                return ERR_UNSPECIFIED;
            }
            
            content = conn.getHeaderField("content-disposition");
            dataServerMessage = conn.getHeaderField(CERA_HEADER_MESSAGE);
            
            try {
                dataServerRc = Integer.parseInt(conn.getHeaderField(CERA_HEADER_CODE));
            }
            catch (Exception e) { ; }

            // trseq is read before the server code check, and falls back to -1 when the header is
            // missing or not a number.
            try {
                trseq = Integer.parseInt(conn.getHeaderField(CERA_HEADER_TRSEQ));
            }
            catch (Exception e) {
                trseq = -1;
            }
            
            // A non-OK server code is returned as the exit code, and the message is printed only
            // if present.
            if (dataServerRc != ERR_OK) {
                
                conn.disconnect();
                if (dataServerMessage != null) {
                    errorMsg(dataServerMessage);
                }
                return dataServerRc;
            }
            else {
                if (dataServerMessage != null) {
                    msg(dataServerMessage);
                }
            }
            
            if (!toStdout) {
                
                // The name after the first '=' in content-disposition is reduced by File.getName
                // to its last path element, e.g. filename=dir/x.nc gives x.nc.
                if (outputFilename != null)
                    filename = outputDirectory + fileSeparator + outputFilename;
                else
                    filename = outputDirectory + fileSeparator + new File(content.substring(content.indexOf("=") + 1, content.length())).getName();
            }

            // The output stream is opened before the inner try, so a failure to create the file
            // reaches the outer catch and returns ERR_UNSPECIFIED.
            OutputStream outputStream = toStdout ? System.out : new FileOutputStream(filename);
            if (!toStdout) msg("Writing to " + filename);
            
            try {
                long start = System.currentTimeMillis();
                // copyLarge streams the body with a long byte count, so transfers beyond 2 GB are
                // counted correctly.
                long bytesCopied = IOUtils.copyLarge(conn.getInputStream(), outputStream);
                long finish = System.currentTimeMillis();
                // Duration text is reshaped for display, e.g. PT1M23.5S becomes 1m 23.5s: the PT
                // prefix is cut, and a space follows each unit letter except the last.
                if (!toStdout) msg(humanReadableByteCount(bytesCopied, false) + " transferred in " +
                    Duration.ofMillis(finish - start).toString().substring(2).replaceAll("(\\d[HMS])(?!$)", "$1 ").toLowerCase());
            }
            catch (IOException e) {
                errorMsg(IO_FAILED + ": " + e.getMessage());
                errorTrace(e);
                return ERR_IOERROR;
            }
            finally {
                // System.out is left open in stdout mode; only a file stream is closed.
                if (!toStdout && outputStream != null) outputStream.close();
                conn.disconnect();
            }
            
            return ERR_OK;
        }
        catch (Exception e) {
            errorMsg("Cannot connect to data server: " + e.getMessage() + ". Please contact support@archive.example if the problem persists.");
            errorTrace(e);
            return ERR_UNSPECIFIED;
        }
    }

    /**
     * Waits FEEDBACK_WAIT seconds, then posts trseq and severity to the feedback URL. If the
     * server reports ERR_DISPLAYMSG, the response body is printed as the logged messages. The
     * transfer counts as failed when the HTTP status is not 200 or the message header contains
     * "error" in any case, and then the method returns ERR_UNSPECIFIED.
     */
    private int
    getFeedback() {
      
        URL url = null;
        HttpURLConnection conn = null;
        String postData = null;
        byte[] postDataBytes = null;
        int connRc;
        
        String feedbackServerMessage = null;
        int feedbackServerRc = ERR_UNSPECIFIED;
        boolean reportError = false;
        
        // Without a transfer sequence number no feedback can be requested, so the run exits with
        // ERR_UNSPECIFIED even though the data was written.
        if (trseq <= 0) {
            return ERR_UNSPECIFIED;
        }
         
        try {
            // An interrupt only shortens the wait; the request is still sent.
            Thread.sleep(FEEDBACK_WAIT * 1000);
        }
        catch (InterruptedException e) { ; }

        debugMsg("Connecting to feedback server");
        
        try {
            
            // Both values are numbers, so the body needs no URL encoding.
            postData = "trseq=" + trseq + "&severity=" + severity;
            postDataBytes = postData.getBytes(StandardCharsets.UTF_8);
            
            url = new URL(urlFeedback);
            conn = (HttpURLConnection)url.openConnection();
            
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.getOutputStream().write(postDataBytes);
            
            connRc = conn.getResponseCode();
            feedbackServerMessage = conn.getHeaderField(CERA_HEADER_MESSAGE);
            
            try {
                feedbackServerRc = Integer.parseInt(conn.getHeaderField(CERA_HEADER_CODE));
            }
            catch (Exception e) {
                feedbackServerRc = ERR_UNSPECIFIED; 
            }
            
            // a feedback message mentioning an error
            // makes the transfer count as failed
            
            reportError = feedbackServerMessage != null ? feedbackServerMessage.toLowerCase().contains("error") : false;
            httpConnectionTrace(conn, postData);
            
            if (connRc != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                errorMsg("Connection to feedback server failed" + " [req #" + trseq + "]" + ". Possible errors during download could not be reported, please check data carefully.");
                return ERR_UNSPECIFIED;
            }
            
            if (feedbackServerRc == ERR_DISPLAYMSG) {
                msg("The server logged " + feedbackServerMessage + " during data transfer:");
                // In stdout mode the messages go to stderr so they do not mix into the data
                // stream.
                IOUtils.copy(conn.getInputStream(), toStdout ? System.err : System.out);
            }
            
            conn.disconnect();
            return reportError ? ERR_UNSPECIFIED : ERR_OK;
        }
        catch (Exception e) {
            errorMsg("Connection to feedback server failed" + " [req #" + trseq + "]" + ": " + e.getMessage() + ". Possible errors during download could not be reported, please check data carefully.");
            errorTrace(e);
            return ERR_UNSPECIFIED;
        }
    }
    
    /**
     * Always ends the process through System.exit with the first failing step's code, or ERR_OK.
     * The config must be read before parseCmdLine because --info and the session key lookup use
     * it.
     */
    public void
    run(String[] args) {
        
        int response = ERR_OK;
        
        config = readConfig();
        
        if (!parseCmdLine(args, config)) {
            System.exit(ERR_UNSPECIFIED);
        }
        
        if (loginMode) {
            response = doLogin(config);
            if (response == ERR_OK) {
                // The config is written only after a successful login, so ERR_DISPLAYMSG or an
                // error code leaves the stored session untouched.
                response = writeConfig(config);
            }
            if (response == ERR_OK) {
                msg("Login successful");
            }
            System.exit(response);
        }
        else {
            
            response = contactJblobServer();

            // ERR_SWIFT_OK is turned into exit code 0 here, because the server has already handled
            // the request and there is nothing to download.
            if (response == ERR_SWIFT_OK)
                System.exit(ERR_OK);
            else if (response != ERR_OK)
                System.exit(response);
            
            response = getDataset();
            if (response != ERR_OK) System.exit(response);
            // Feedback runs only after a successful download, and its failure alone changes the
            // exit code to 1.
            response = getFeedback();
            if (response != ERR_OK) System.exit(response);
        }
        
        System.exit(ERR_OK);
    }
    
    public static void
    main(String[] args) {
        new JblobClient().run(args);
    }
}
