/*
 * Command-line download client that loads a stored session from a JSON file under the user's home
 * directory, parses options, and then either logs in interactively and saves the returned session
 * or downloads a dataset. A download runs up to four form POST exchanges in a fixed order. The
 * main server returns either a data address or an asynchronous job id. That job is polled until
 * ready, the data server then streams the file, and a feedback server is asked about problems
 * during the transfer. Instance fields carry state between the steps: request parameters, dataUrl,
 * jobId and trseq. Each step returns a code that run turns into the process exit status.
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
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JBLOB client is a command line tool to retrieve datasets from WDCC.
 * 
 * error level 100 = async access info jobId 
 */
public class JblobClient
{
	/**
	 * Sent as p0 with every server request and printed by --version, so the server sees which
	 * client release is calling.
	 */
	static final String VERSION = "4.2.2";
	static final String BUILDDATE = "2026-09-08";
	static final String USAGE = "USAGE: jblob --dataset <acronym> [options]    Download dataset\n"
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
		+ "A complete listing of arguments/options is available at https://www.data-portal.example/ui/info?site=jblob";
	/**
	 * Seconds getFeedback sleeps before contacting the feedback server; it is multiplied by 1000
	 * for Thread.sleep.
	 */
	static final int FEEDBACK_WAIT    = 1;
	static final String IO_FAILED = "File I/O failed";
	/**
	 * Working directory at startup, used as the output directory unless --dir replaces it.
	 */
	static final String userDir = System.getProperty("user.dir");
	static final String userHome = System.getProperty("user.home");
	static final String fileSeparator = FileSystems.getDefault().getSeparator();
	/**
	 * True when the default file system offers the posix attribute view; only then does
	 * writeConfig restrict permissions, so elsewhere the directory and file keep whatever defaults
	 * the platform applies.
	 */
	static final boolean isPosix = FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
	static final String CONTACT_EMAIL = "support@data-portal.example";

   /**
    * readConfig and writeConfig share these two paths, so a session saved by --login is found
    * again by later runs of the same user.
    */
   String configDirname = userHome + fileSeparator + ".jblob";
   String configFilename = configDirname + fileSeparator + "config.json";
	
	// Error levels
	static final int ERR_OK          = 0;
	/**
	 * These values double as process exit statuses through System.exit in run, and server codes
	 * read from the x-cera-rc header are compared against them, so 0 means success on both sides.
	 */
	static final int ERR_UNSPECIFIED = 1;
	static final int ERR_IOERROR     = 8;
	static final int ERR_BADPARM     = 90;
	static final int ERR_DISPLAYMSG  = 99;
	/**
	 * Codes for asynchronous retrieval: 100 comes back from the first request together with a job
	 * id, 102 means polling should continue, and 101 ends polling with a failure.
	 */
	static final int RC_ASYNC_SUBMITTED = 100;
	static final int RC_ASYNC_FAILED = 101;
	static final int RC_ASYNC_WAIT = 102;
	
	// Severities sent to the feedback server
	static final int SEV_INFO        = 10;
	/**
	 * The chosen severity is posted to the feedback server as "severity"; it starts at SEV_ERROR
	 * and parseCmdLine lowers it to SEV_WARNING or SEV_INFO when --debug is given.
	 */
	static final int SEV_WARNING     = 25;
	static final int SEV_ERROR       = 50;
	static final int SEV_FATAL       = 75;
	
	// Debug levels
	static final int DEBUG_DISABLED  = 0;
	/**
	 * Thresholds are compared with ">": above 0 enables debugMsg and stack traces, above 1 adds
	 * URL and response code tracing, above 2 also dumps every response header.
	 */
	static final int DEBUG_BASE      = 1;
	static final int DEBUG_ALLMSG    = 2;
	static final int DEBUG_HTTPTRACE = 3;
	/**
	 * wait4AsyncJob sleeps this long before every poll, including the first one.
	 */
	static final int ASYNC_WAIT_TIME = 60; //seconds
	
	// URLs of the jblob servlets
	static final String JBLOB_BASE = "https://www.data-portal.example/JblobServer";
	/**
	 * Appended to urlBase to form the three endpoints; --server rebuilds all of them from a new
	 * base.
	 */
	static final String PATH_LOGIN = "/jblobLogin";
	static final String PATH_SERVER = "/jblobServer";
	static final String PATH_FEEDBACK = "/jblobFeedback";
	
	// HTTP headers set by the servers
	static final String CERA_HEADER_CODE = "x-cera-rc";
	/**
	 * The code header is parsed as an int. Depending on that code, the message header holds error
	 * text, the data address, or a JSON object with the job id. The trseq header carries the
	 * transaction number later sent to the feedback server.
	 */
	static final String CERA_HEADER_MESSAGE = "x-cera-message";
	static final String CERA_HEADER_TRSEQ = "x-cera-trseq";
	static final String CERA_HEADER_VERSION = "x-cera-version";
	
   boolean loginMode = false;
	/**
	 * Set only by "--file -"; the dataset is then written to standard output, so verbose is turned
	 * off to keep progress text out of the data.
	 */
	boolean toStdout = false;
	boolean verbose = true;
	String outputDirectory = userDir;
	String outputFilename = null;
	/**
	 * Filled by contactJblobServer or wait4AsyncJob when the server answers with code 0;
	 * getDataset splits it and needs a non-null value.
	 */
	String dataUrl = null;
	String username = null;
	String password = null;
	String sessionKey = null;
   String authType = "WDCC";
	String urlBase = JBLOB_BASE;
   /**
    * Derived from urlBase once at construction, so changing urlBase alone would not move these;
    * --server therefore assigns all four fields.
    */
   String urlLogin = urlBase + PATH_LOGIN;
   String urlServer = urlBase + PATH_SERVER;
   String urlFeedback = urlBase + PATH_FEEDBACK;
	int debugLevel = DEBUG_DISABLED;
	int severity = SEV_ERROR;
	/**
	 * jobId stays -1 until the server answers 100, and trseq stays -1 unless the data server sends
	 * a numeric trseq header; getFeedback refuses any trseq that is zero or below.
	 */
	int jobId = -1;
	int trseq = -1;
   /**
    * Base parameters (version plus session key or encrypted credentials) accompany the first
    * request and every poll. Extra parameters, collected from unrecognised options, are only added
    * to the first request in contactJblobServer.
    */
   ArrayList<String> servletBaseParams = new ArrayList<String>();
   ArrayList<String> servletExtraParams = new ArrayList<String>();
   /**
    * Replaced by readConfig at the start of run and again by doLogin after a successful login; run
    * then writes this field to disk.
    */
   JSONObject config = new JSONObject();
	
	public void destroy()
	{
	}
	
	/**
	 * Prints one progress dot per poll; newline=true ends the dotted line after the final poll so
	 * later output starts on a fresh line.
	 */
	private void onePingOnly(boolean newline)
	{
		// Output appears when verbose or when any debug level is set, so debugging overrides
		// --quiet.
		if ( verbose || debugLevel > DEBUG_DISABLED ) {
			if ( newline ) {
				System.out.println ( "." );
			} else {
				System.out.print ( "." );
			}
		}
	}

	private void msg(String m)
	{
		if ( verbose || debugLevel > DEBUG_DISABLED ) {
			System.out.println ( m );
		}
	}
	
	/**
	 * Debug and error text go to stderr, which keeps them apart from dataset bytes when the
	 * download is sent to stdout.
	 */
	private void debugMsg(String m)
	{
		if ( debugLevel > DEBUG_DISABLED ) {
			System.err.println ( m );
		}
	}
	
	private void errorMsg(String m)
	{
		System.err.println ( "ERROR: " + m );
	}
	
	private void errorTrace(Exception e)
	{
		if ( debugLevel > DEBUG_DISABLED ) {
			e.printStackTrace(  );
		}
	}
	
	private void httpConnectionTrace(HttpURLConnection conn, String postParameters)
	{
		// Level 2 prints URL, optional parameters and response code; level 3 also prints headers.
		// Callers pass null parameters when the body holds credentials or a session key.
		if ( debugLevel > DEBUG_BASE ) {
			try {
				System.err.println ( "Server-URL....: " + conn.getURL() );
				if ( postParameters != null ) {
					System.err.println ( "Parameters....: " + postParameters );
				}
				System.err.println ( "HTTP-Response.: " + conn.getResponseCode() );
				if ( debugLevel > DEBUG_ALLMSG ) {
					System.err.println ( "HTTP-Headers..: " );
					// HttpURLConnection reports the status line at index 0 with a null key, so the
					// loop starts at 1 and stops at the first index without a value.
					for ( int j = 1; ; j++ ) {
						String header = conn.getHeaderField( j );
						if ( header == null ) {
							break;
						}
						System.err.println ( " * " + conn.getHeaderFieldKey( j ) + " " +  header );
					}
				}
			} catch (Exception e) {
				// A failure while tracing is reported but not rethrown, so tracing never changes
				// the outcome of the request being traced.
				errorMsg ( "httpConnectionTrace() failed: " + e.getMessage() );
			}
		}
	}
	
	/**
         * Provides a human readable representation of a byte count
         * @param bytes Number of bytes
         * @param si If si==true use SI unit prefices (1000 instead of 1024)
         * @return String representing the number of bytes in the most appropriate unit
         */
	public static String humanReadableByteCount(long bytes, boolean si) {
		// Values below one unit are printed as plain bytes, e.g. 900 gives "900 B".
		int unit = si ? 1000 : 1024;
		if (bytes < unit) return bytes + " B";
		// The exponent picks the prefix: for 1536 bytes in binary mode log(1536)/log(1024) is
		// about 1.06, which truncates to 1.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		// Index exp-1 maps exponent 1 to K (or k with SI), 2 to M, and so on; binary mode appends
		// "i", giving "Ki", "Mi".
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
		// Continuing the example, 1536 / 1024 = 1.5 yields "1.5 KiB"; with SI the same count gives
		// "1.5 kB". String.format uses the default locale, so the decimal separator follows it.
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
	
	private JSONObject readConfig()
	{
      // Returns an empty object both when no file exists and when reading or parsing fails, so a
      // damaged file behaves like not being logged in.
      File configFile = new File ( configFilename );
      JSONObject config = new JSONObject();
      try {
         if ( !configFile.exists() ) {
            return new JSONObject();
         }
         try ( FileReader configReader = new FileReader ( configFile ) ) {
            JSONTokener tokener = new JSONTokener ( configReader );
            // If parsing throws, the local config keeps its initial empty object and that is what
            // gets returned.
            config = new JSONObject ( tokener );
         }
      } catch(Exception e) {
         errorTrace ( e );
      }
      return config;
	}
	
	private int writeConfig ( JSONObject config )
	{
      File configDir = new File ( configDirname );
      File configFile = new File ( configFilename );
      try {
         // Create folder for jblob config file if it doesn't exist
         if ( ! Files.exists ( configDir.toPath() ) ) {
            // createDirectory makes only the last path level, so this relies on the home directory
            // existing.
            Files.createDirectory ( configDir.toPath() );
            if ( isPosix ) {
               // Owner-only access, because the file holds the session key and the user name.
               Files.setPosixFilePermissions ( configDir.toPath(), PosixFilePermissions.fromString ( "rwx------" ) );
            }
         }
         // Write config
         try ( FileWriter configWriter = new FileWriter ( configFile ) ) {
            // The whole file is rewritten with the JSON returned by the login server.
            configWriter.write ( config.toString() );
         }
         // Set permissions on new file
         if ( isPosix ) {
            Files.setPosixFilePermissions ( configFile.toPath(), PosixFilePermissions.fromString ( "rw-------" ) );
         }
         return ERR_OK;
      } catch(Exception e) {
         // Returns ERR_IOERROR (8), which run passes on as the exit status.
         errorMsg ( IO_FAILED + ": " + e.getMessage() );
         errorTrace ( e );
         return ERR_IOERROR;
      }
	}
   
	/**
	 * Walks the arguments left to right; options that take a value consume the next element. Any
	 * error prints a message and returns false, after which run exits with 1. The --help, --info
	 * and --version options exit with 0 immediately. After the loop it builds servletBaseParams
	 * from the session or credentials, unless login mode is active.
	 */
	private boolean parseCmdLine(String[] args,JSONObject config)
	{
		// Parse command line arguments
		int i = 0;
		while ( i < args.length ) {

			// The index is advanced before matching, so args[i] below already refers to the
			// candidate value of this option.
			String arg = args[i++];

         // --login                Log in interactively
         if ( arg.equalsIgnoreCase ( "--login" ) || arg.equalsIgnoreCase ( "-l" ) ) {
            loginMode = true;
            continue;
         }
         
         // --config netrc-file    Read username and password for login authentication from .netrc
         if ( arg.equalsIgnoreCase ( "--config" ) || arg.equalsIgnoreCase ( "-c" ) )
			{
				// A value must exist and must not begin with "-", so a following option is never
				// swallowed as a value; the same rule applies to --debug, --dir and --server.
				if ( i < args.length && !args[i].startsWith ( "-" ) )
				{
					String netrc = args[i++];
					try {
						debugMsg ( "Reading login information from '" + netrc + "'" );
						NetrcReader reader = new NetrcReader ( netrc );
                  // Both values are looked up under the key "cera"; if either is null the run
                  // stops, so later code can rely on both being set or both null.
                  username = reader.getUsername ( "cera" );
                  password = reader.getPassword ( "cera" );
                  if ( username == null || password == null ) {
							System.out.println ( "ERROR: Cannot read username/password from '" + netrc +  "'" );
							return false;
                  }
					} catch ( FileNotFoundException f ) {
						System.out.println ( "ERROR: Config file not found '" + netrc +  "'" );
						return false;
					}
				}
				else
				{
					System.out.println ( "ERROR: Option '" + arg + "' requires a value\n");
					return false;
				}
				continue;
			}

			// --debug [debug-level]  Turn on debug mode
			if ( arg.equalsIgnoreCase ( "--debug" ) )
			{
								
				// The level is optional: "--debug" alone means level 1, and "--debug 3" enables
				// header dumps.
				if ( i < args.length && !args[i].startsWith ( "-" ) )
				{
					String value = args[i++];
					try
					{
						debugLevel = Integer.parseInt ( value );
					}
					catch ( NumberFormatException e )
					{
						System.out.println ( "ERROR: Invalid value '" +
							value + "' for option '" + arg + "'" );
						return false;
					}
				}
				else
				{
					debugLevel = DEBUG_BASE;
				}
				// Example: level 3 sets SEV_INFO, level 1 sets SEV_WARNING, and level 0 or a
				// negative value keeps SEV_ERROR.
				if ( debugLevel > DEBUG_BASE )
				{
					severity = SEV_INFO;
				}
				else
				if ( debugLevel > DEBUG_DISABLED )
				{
					severity = SEV_WARNING;
				}
				continue;
			}

			// --dir directory        Output directory
			if ( arg.equalsIgnoreCase ( "--dir" ) )
			{
				if ( i < args.length && !args[i].startsWith ( "-" ) )
				{
					outputDirectory = args[i++];
				}
				else
				{
					System.out.println ( "ERROR: Option " + arg +
						" requires a value\n");
					return false;
				}
				continue;
			}

			// --file          		  Output filename
			if ( arg.equalsIgnoreCase ( "--file" ) || arg.equalsIgnoreCase ( "-f" ) )
			{
				// Unlike the other value options this one accepts a value starting with "-", which
				// is what lets "-" select standard output.
				if ( i < args.length )
				{
					outputFilename = args[i++];
					if ( outputFilename.equals ( "-" ) )
					{
						toStdout = true;
						verbose = false;
					}
				}
				else
				{
					System.out.println ( "ERROR: Option " + arg +
						" requires a value\n");
					return false;
				}
				continue;
			}

			// --help                 List usage information
			if ( arg.equalsIgnoreCase ( "--help" ) || arg.equalsIgnoreCase ( "-h" ) )
			{
				System.out.println ( USAGE );
				System.exit ( ERR_OK );
				continue;
			}
         
         // --info                 Display info on currently logged in user.
         if ( arg.equalsIgnoreCase ( "--info" ) || arg.equalsIgnoreCase ( "-i" ) )
 			{
            // Reads the config that run loaded before parsing, so --info reports the session saved
            // by the last login.
            if ( config.optString ( "user", null ) != null ) {
               System.out.println ( "Logged in as " + config.getString ( "user" ) + " (" + config.optString ( "authType", "WDCC" ) + " account), session valid until " + config.getString ( "expireDate" ) );
            } else {
               System.out.println ( "You are not logged in, use 'jblob --login' to login" );
            }
            System.exit ( ERR_OK );
				continue;
			}
         
         // --quiet                Work silently
			if ( arg.equalsIgnoreCase ( "--quiet" ) )
			{
				verbose = false;
				continue;
			}
			
         // --server               Jblob server base url
 			if ( arg.equalsIgnoreCase ( "--server" ) )
 			{
				if ( i < args.length && !args[i].startsWith ( "-" ) )
				{
					String serverUrl = args[i++];
               try {
                  // Check if url is valid
                  URL url = new URL ( serverUrl );
                  // Only the URL constructor can reject the value here; an unknown or unreachable
                  // host is not detected until a request is made.
                  url.getHost();
                  
                  // Overwrite urls
                  urlBase = serverUrl;
                  urlLogin = serverUrl + PATH_LOGIN;
                  urlServer = serverUrl + PATH_SERVER;
                  urlFeedback = serverUrl + PATH_FEEDBACK;
                  
               } catch (MalformedURLException e) {
                  System.out.println ( "ERROR: '" + serverUrl + "' is not a valid URL\n");
                  return false;
               }
				}
				else
				{
					System.out.println ( "ERROR: Option " + arg +
						" requires a value\n");
					return false;
				}
				continue;
			}
         
			// --version              Show jblob version
			if ( arg.equalsIgnoreCase ( "--version" ) || arg.equalsIgnoreCase ( "-v" ) )
			{
				System.out.println ( "jblob client V" + VERSION + ", " + BUILDDATE );
				System.exit ( ERR_OK );
				continue;
			}
			
			// Jblob server arguments
			if ( (arg.startsWith ( "--" ) && arg.length () > 3) || (arg.startsWith ( "-" ) && arg.length () < 3) ) {
				String param = arg.replaceAll("-", "");
				if ( i < args.length && !args[i].startsWith ( "-" ) ) {
               try {
                  param += "=" + URLEncoder.encode(args[i++], StandardCharsets.UTF_8.name());
               } catch (UnsupportedEncodingException e) {}
				} else {
               param += "=true";
            }
				servletExtraParams.add ( param );
				continue;
			}
			
			System.out.println ( "ERROR: Unknown option: '" +
				arg.replaceAll("-", "") + "'" );
			return false;
		}
      
      // Login mode needs no base parameters because doLogin builds its own request body.
      if ( !loginMode ) {
         servletBaseParams.add ( "p0=" + VERSION );
         // Credentials from --config take precedence; the stored session key is used only when no
         // credentials were read.
         if ( username == null && password == null) {
            if ( config.has ( "sessionKey" ) ) {
               sessionKey = config.getString ( "sessionKey" );
               servletBaseParams.add ( "session=" + sessionKey );
            } else {
               System.out.println ( "ERROR: You are not logged in, please run 'jblob --login' first." );
               return false;
            }
         } else {
            try {
               // The username and password go out as p1 and p2 after passing through
               // SimpleEncrypter; any exception during that step aborts parsing.
               servletBaseParams.add ( "p1=" + SimpleEncrypter.encrypt ( username ) );
               servletBaseParams.add ( "p2=" + SimpleEncrypter.encrypt ( password ) );
            } catch(Exception e) {
               errorMsg ( String.format ( "Cannot encode login information. Please contact %s if the problem persists.", CONTACT_EMAIL ) );
               errorTrace ( e );               
               return false;
            }
         }
      }
      
      return true;
	}
	
	/**
	 * Prompts for account type, username and password, and posts them to the login endpoint. It
	 * returns the server's code, or ERR_UNSPECIFIED for local or HTTP failures. On code 0 the
	 * response body replaces the config field, which run then saves with writeConfig.
	 */
	private int doLogin(JSONObject conf) 
	{
      String usernameFromConfig = config.optString ( "user", null );
      String authTypeFromConfig = config.optString ( "authType", "WDCC" );
      
      HttpURLConnection conn = null;
      String jblobServerMessage = null;
      int loginServerRc = ERR_UNSPECIFIED;
      
      // Read username and password interactively
      Console cnsl = System.console();
      if ( cnsl == null ) {
         System.out.println ( "ERROR: No console available, can't read credentials" );
         return ERR_UNSPECIFIED;
      }
      
      // Input is upper-cased, so lower-case answers are accepted; a blank answer keeps the stored
      // type, or the default when none is stored.
      authType = cnsl.readLine ( "Account type (WDCC/DKRZ) " + (authTypeFromConfig != null ? "[" + authTypeFromConfig + "] " : "") + ": " ).toUpperCase();
      if ( StringUtils.isBlank ( authType ) ) {
         authType = authTypeFromConfig;
      } else {
         // matches() must cover the whole string, so only the two exact account type names are
         // accepted.
         if ( ! authType.matches ( "WDCC|DKRZ" ) ) {
            errorMsg ( "Invalid account type '" + authType + "', valid account types are WDCC or DKRZ." );
            return ERR_UNSPECIFIED;
         }
      }
      // A blank username falls back to the stored one; with nothing stored the login stops.
      username = cnsl.readLine ( "Username " + ( usernameFromConfig != null ? "[" + usernameFromConfig + "] " : "" ) + ": " );
      if ( StringUtils.isBlank ( username ) ) {
         if ( usernameFromConfig == null ) {
            errorMsg ( "Username cannot be empty." );
            return ERR_UNSPECIFIED;
         } else {
            username = usernameFromConfig;
         }
      }
      // The password has no stored default and is read without echo.
      password = new String ( cnsl.readPassword ( "Password : " ) );
      if ( StringUtils.isBlank ( password ) ) {
         errorMsg ( "Password cannot be empty." );
         return ERR_UNSPECIFIED;
      }
     
      // Form body with the encrypted username and password and the account type as p3; it is sent
      // as UTF-8 bytes.
      String postData = "p1=" + SimpleEncrypter.encrypt ( username ) + "&p2=" + SimpleEncrypter.encrypt ( password ) + "&p3=" + authType;
      byte[] postDataBytes = postData.getBytes( StandardCharsets.UTF_8 );

      debugMsg ( "Connecting to login server" );
      try {
         URL url = new URL ( urlLogin );
         conn = (HttpURLConnection) url.openConnection();           
         conn.setRequestMethod ( "POST" );
         conn.setRequestProperty ( "Content-Type", "application/x-www-form-urlencoded" );
         // Content-Length counts the encoded bytes, not the characters of the string.
         conn.setRequestProperty ( "Content-Length", String.valueOf ( postDataBytes.length ) );
         conn.setUseCaches ( false );
         conn.setDoOutput ( true );
         conn.setDoInput ( true );
         // The body has to be written before getResponseCode, which completes the request and
         // reads the reply.
         conn.getOutputStream().write( postDataBytes );
         int connRc = conn.getResponseCode();
         jblobServerMessage = conn.getHeaderField ( CERA_HEADER_MESSAGE );
         try {
            // A missing or non-numeric code header makes parseInt throw, which is mapped to
            // ERR_UNSPECIFIED.
            loginServerRc = Integer.parseInt ( conn.getHeaderField ( CERA_HEADER_CODE ) );
         } catch (Exception e) {
            // No status code -> server reached, but something is wrong.
            loginServerRc = ERR_UNSPECIFIED;
         }
         // Credentials are not traced
         httpConnectionTrace ( conn, null );
         
         // Report an error if the login server returned another status than 200
         if ( connRc != HttpURLConnection.HTTP_OK ) {
            // Any HTTP status other than 200 fails the login, whatever the code header says.
            errorMsg ( String.format ( "Cannot connect to login server (%d). Please contact %s if the problem persists.", connRc, CONTACT_EMAIL ) );
            return ERR_UNSPECIFIED;
         }

         // Only code 0 carries a session config in the body; for any other code just the message
         // header is shown.
         if ( loginServerRc == ERR_OK ) {
            // Login succeeded, the response body holds the session config
            config = new JSONObject ( IOUtils.toString ( new BufferedInputStream ( conn.getInputStream() ), StandardCharsets.UTF_8 ) );
         } else {
            errorMsg ( jblobServerMessage );
         }

         // A nonzero server code is returned unchanged and becomes the exit status in run.
         return loginServerRc; 
      } catch (Exception e) {
         errorMsg ( String.format ( "Cannot connect to login server: %s. Please contact %s if the problem persists.", e.getMessage(), CONTACT_EMAIL ) );
         errorTrace ( e );
         return ERR_UNSPECIFIED;
      } finally {
         if ( conn != null ) {
            // The finally block disconnects on every return path, including the early ones.
            conn.disconnect();
         }
      }  
   }

	/**
	 * Sends the first dataset request. On code 0 the message header becomes dataUrl; on code 100
	 * the message is parsed as JSON and its jobId is stored for polling. Other codes print the
	 * message. The server code is returned for run to act on.
	 */
	private int contactJblobServer()
	{
      HttpURLConnection conn = null;
      String jblobServerMessage = null;
      int jblobServerRc = ERR_UNSPECIFIED;

      // A copy is made so that the extra parameters never enter servletBaseParams, which
      // wait4AsyncJob reuses for polling.
      ArrayList<String> postParams = new ArrayList<String> ( servletBaseParams );


      // Reattach extra parameters
      if ( !servletExtraParams.isEmpty() ) {
         postParams.addAll( servletExtraParams );
      }

      // Parameters are joined as "a=1&b=2"; extra values were URL-encoded during parsing.
      String postData = String.join ( "&", postParams );
      byte[] postDataBytes = postData.getBytes( StandardCharsets.UTF_8 );
      
      debugMsg ( "Connecting to jblob server" );
      try
      {
         URL url = new URL ( urlServer );
         conn = (HttpURLConnection) url.openConnection();           
         conn.setRequestMethod ( "POST" );
         conn.setRequestProperty ( "Content-Type", "application/x-www-form-urlencoded" );
         conn.setRequestProperty ( "Content-Length", String.valueOf ( postDataBytes.length ) );
         conn.setUseCaches ( false );
         conn.setDoOutput ( true );
         conn.setDoInput ( true );
         conn.getOutputStream().write( postDataBytes );
         int connRc = conn.getResponseCode();
         jblobServerMessage = conn.getHeaderField ( CERA_HEADER_MESSAGE );
         try {
            jblobServerRc = Integer.parseInt ( conn.getHeaderField ( CERA_HEADER_CODE ) );
         } catch (Exception e) {
            jblobServerRc = ERR_UNSPECIFIED;
         }
         // Parameters hold the session key or credentials, so they are not traced
         httpConnectionTrace ( conn, null );
         
         // Report an error if the jblob server returned another status than 200
         if ( connRc != HttpURLConnection.HTTP_OK ) {
            errorMsg ( String.format ( "Cannot connect to jblob server (%d). Please contact %s if the problem persists.", connRc, CONTACT_EMAIL ) );
            return ERR_UNSPECIFIED;
         }
         if ( jblobServerRc == RC_ASYNC_SUBMITTED ) {
            // Asynchronous job was submitted
            // Extract jobId
            JSONObject json = new JSONObject ( jblobServerMessage );
            // A message that is not JSON, or one lacking jobId, throws here and ends up as
            // ERR_UNSPECIFIED in the catch.
            jobId = json.getInt ( "jobId" );
         } else {
            if ( jblobServerRc == ERR_OK ) {
               dataUrl = jblobServerMessage;
            } else {
               errorMsg ( jblobServerMessage );
            }
         }
         return jblobServerRc; 
      } catch (Exception e) {
         errorMsg ( String.format ( "Cannot connect to jblob server: %s. Please contact %s if the problem persists.", e.getMessage(), CONTACT_EMAIL ) );
         errorTrace ( e );
         return ERR_UNSPECIFIED;
      } finally {
         if ( conn != null ) {
            conn.disconnect();
         }
      }
	}

   /**
    * Polls the server with the base parameters plus the job id until the answer is no longer 102.
    * It prints a dot while waiting, sets dataUrl on code 0, and returns the final code. There is
    * no limit on the number of polls.
    */
   private int wait4AsyncJob()
   {

      HttpURLConnection conn = null;
      String jblobServerMessage = null;
      int jblobServerRc = RC_ASYNC_WAIT;
      // Only the base parameters and the job id are sent; the extra options went out with the
      // first request.
      String postData = String.join ( "&", servletBaseParams ) + "&jobid=" + jobId;
      byte[] postDataBytes = postData.getBytes( StandardCharsets.UTF_8 );
      
      msg(String.format ( "Requested data is not available in cache, waiting for retrieval from tape(s) [jobId #%d].", jobId ));

      while ( jblobServerRc == RC_ASYNC_WAIT ) {
         try
         {            
            // Sleeping before the request gives the job a full interval before the first poll as
            // well.
            TimeUnit.SECONDS.sleep ( ASYNC_WAIT_TIME );
            URL url = new URL ( urlServer );
            conn = (HttpURLConnection) url.openConnection();           
            conn.setRequestMethod ( "POST" );
            conn.setRequestProperty ( "Content-Type", "application/x-www-form-urlencoded" );
            conn.setRequestProperty ( "Content-Length", String.valueOf ( postDataBytes.length ) );
            conn.setUseCaches ( false );
            conn.setDoOutput ( true );
            conn.setDoInput ( true );
            conn.getOutputStream().write( postDataBytes );
            int connRc = conn.getResponseCode();

            // Report an error if the jblob server returned another status than 200
            if ( connRc != HttpURLConnection.HTTP_OK ) {
               errorMsg ( String.format ( "Cannot connect to jblob server (%d). Please contact %s if the problem persists.", connRc, CONTACT_EMAIL ) );
               return ERR_UNSPECIFIED;
            }

            jblobServerMessage = conn.getHeaderField ( CERA_HEADER_MESSAGE );
            // There is no fallback here: a missing or non-numeric code header throws and ends
            // polling with ERR_UNSPECIFIED through the catch below.
            jblobServerRc = Integer.parseInt ( conn.getHeaderField ( CERA_HEADER_CODE ) );

            // Only 102 keeps the loop going; 101, 0 and any other code end it after a closing
            // newline.
            if (jblobServerRc == RC_ASYNC_WAIT) {
               onePingOnly(false);
            } else {
               if (jblobServerRc == RC_ASYNC_FAILED) {
                  onePingOnly(true);
                  errorMsg(jblobServerMessage);
               } else {
                  if (jblobServerRc == ERR_OK) {
                     onePingOnly(true);
                     dataUrl = jblobServerMessage;
                  } else {
                     onePingOnly(true);
                     errorMsg(jblobServerMessage);
                  }
               }
            }
         } catch (Exception e) {
            errorMsg(String.format("Cannot connect to jblob server: %s. Please contact %s if the problem persists.", e.getMessage(), CONTACT_EMAIL));
            errorTrace(e);
            return ERR_UNSPECIFIED;
         } finally {
            if (conn != null) {
               conn.disconnect();
            }
         }
      }
      return jblobServerRc;
   }
	
	/**
	 * Splits dataUrl into an endpoint and a form body, posts it, and streams the response into a
	 * file or to stdout. It records trseq for the feedback step and returns ERR_OK, the data
	 * server's code, ERR_IOERROR for copy failures, or ERR_UNSPECIFIED.
	 */
	private int getDataset()
	{
		// Contact data server to get the dataset
		String filename = null;
      String dataServerMessage = null;
      int dataServerRc = ERR_UNSPECIFIED;
		// Split at the first "?": for base?a=1&b=2 the POST goes to base with body a=1&b=2.
		String postUrl = dataUrl.substring ( 0, dataUrl.indexOf ( "?" ) );
		String postData = dataUrl.substring ( dataUrl.indexOf ( "?" ) + 1 );
      byte[] postDataBytes = postData.getBytes( StandardCharsets.UTF_8 );
		
      // Connecting to data server
      debugMsg ( "Connecting to data server" );
      try {
         URL url = new URL ( postUrl );
         HttpURLConnection conn = (HttpURLConnection) url.openConnection();
         conn.setRequestMethod ( "POST" );
         conn.setRequestProperty ( "Content-Type", "application/x-www-form-urlencoded" );
         conn.setRequestProperty ( "Content-Length", String.valueOf ( postDataBytes.length ) );
         conn.setUseCaches ( false );
         conn.setDoOutput ( true );
         conn.setDoInput ( true );
         conn.getOutputStream().write( postDataBytes );
         
         // If datatransfer succeeded, we should receive an HTTP Status code 200.
         int connRc = conn.getResponseCode();

         // Parameters are potentially sensitive, so we do not trace them.
         httpConnectionTrace ( conn, null );

         // Report an error
         if ( connRc != HttpURLConnection.HTTP_OK ) {
            conn.disconnect();
            errorMsg ( String.format ( "Cannot connect to data server (%d). Please contact %s if the problem persists.", connRc, CONTACT_EMAIL ) );
            return ERR_UNSPECIFIED;
         }

         // Get filename from HTTP header
         String content = conn.getHeaderField ( "content-disposition" );
      
         // Get error message the data server has sent
         dataServerMessage = conn.getHeaderField ( CERA_HEADER_MESSAGE );         
         
         // Get return code
         try {
            dataServerRc = Integer.parseInt ( conn.getHeaderField ( CERA_HEADER_CODE ) );
         } catch ( Exception e ) {
            dataServerRc = ERR_UNSPECIFIED;
         }
         
         // Get transaction sequence number (used for feedback server)
         try {
            // A missing trseq header leaves -1, which later makes getFeedback skip the server and
            // warn instead.
            trseq = Integer.parseInt ( conn.getHeaderField ( CERA_HEADER_TRSEQ ) );
         } catch ( Exception e ) {
            trseq = -1;
         }

         // A nonzero code from the data server is passed back unchanged, and run uses it as the
         // exit status.
         if ( dataServerRc != ERR_OK ) {
            conn.disconnect();
            if ( dataServerMessage != null ) {
               errorMsg ( dataServerMessage );
            }
            return dataServerRc;
         }

         // If an output filename has been specified, we shall use it.  Otherwise
         // we will extract the name of the transmitted file from the 
         // content-disposition HTTP header.This gives us the same filename as
         // on a web browser.
         if ( dataServerMessage != null ) {
            // On success the server message is informational and is shown only in verbose or debug
            // mode.
            msg ( dataServerMessage );
         }
         // A name given with --file is used as given; only a name taken from the server is checked
         // by isInsideDirectory.
         if ( ! toStdout ) {
            if ( outputFilename != null ) {
               filename = outputDirectory + fileSeparator + outputFilename;
            } else {
               // Everything after the first "=" of content-disposition is taken verbatim, e.g.
               // "attachment; filename=data.nc" gives "data.nc". Without that header this throws
               // and the outer catch returns ERR_UNSPECIFIED.
               filename = outputDirectory + fileSeparator + content.substring
                  ( content.indexOf ( "=" ) + 1 );
               if ( ! isInsideDirectory ( outputDirectory, filename ) ) {
                  conn.disconnect();
                  errorMsg ( String.format ( "Invalid filename received from data server. Please contact %s if the problem persists.", CONTACT_EMAIL ) );
                  return ERR_UNSPECIFIED;
               }
            }
         }
         // The file is created or overwritten before any bytes arrive.
         OutputStream outputStream = toStdout ? System.out : new FileOutputStream ( filename );
         if ( ! toStdout ) {
            msg ( "Writing to " + filename );
         }
         try {
            long start = System.currentTimeMillis();
            // copyLarge streams until end of input and returns a long count, so files above 2 GiB
            // are counted correctly.
            long bytesCopied = IOUtils.copyLarge ( conn.getInputStream(), outputStream );
            long finish = System.currentTimeMillis();
            if ( ! toStdout ) {
               // Duration text is reshaped: 83.5 s gives "PT1M23.5S", the prefix is cut to
               // "1M23.5S", a space follows each unit not at the end, and lower-casing gives "1m
               // 23.5s".
               msg ( humanReadableByteCount(bytesCopied, false) + " transferred in " +  Duration.ofMillis(finish-start).toString().substring(2).replaceAll("(\\d[HMS])(?!$)", "$1 ").toLowerCase() );
            }
         } catch ( IOException e ) {
            errorMsg ( IO_FAILED + ": " + e.getMessage() );
            errorTrace ( e );
            return ERR_IOERROR;
         } finally {
            // System.out is left open because closing it would close the process's standard
            // output.
            if ( ! toStdout && outputStream != null ) {
               outputStream.close();
            }
            conn.disconnect();
         }
         return ERR_OK;

      } catch (Exception e) {
         errorMsg ( String.format ( "Cannot connect to data server: %s. Please contact %s if the problem persists.", e.getMessage(), CONTACT_EMAIL ) );
         errorTrace ( e );
         return ERR_UNSPECIFIED;
      }
	}
	
	/**
	 * Both paths are made canonical, which resolves ".." and symbolic links. The target must lie
	 * strictly below the base: the base itself is rejected. Path.startsWith compares whole name
	 * elements, so "/out2/x" is not inside "/out".
	 */
	private static boolean isInsideDirectory(String directory, String path) throws IOException
	{
		File base = new File ( directory ).getCanonicalFile();
		File target = new File ( path ).getCanonicalFile();
		// Example: base "/data" with "/data/../etc/x" resolves to "/etc/x" and is rejected, while
		// "/data/a.nc" is accepted.
		return !target.equals ( base ) && target.toPath().startsWith ( base.toPath() );
	}
	
	/**
	 * Sends trseq and severity to the feedback server after a short wait. On code 99 it prints the
	 * server's body. It returns ERR_UNSPECIFIED when trseq is missing, the request fails, or the
	 * message mentions "error" in any case; otherwise it returns ERR_OK.
	 */
	private int getFeedback() 
	{
      HttpURLConnection conn = null;
      String feedbackServerMessage = null;
		int feedbackServerRc = ERR_UNSPECIFIED;
		String postData = "trseq=" + trseq + "&severity=" + severity;

      byte[] postDataBytes = postData.getBytes( StandardCharsets.UTF_8 );
      
      // Checked before any network work, so downloads without a transaction number end with a
      // warning and exit status 1.
      if ( trseq <= 0 ) {
            errorMsg ( "Can't check for possible errors during download, please check data carefully." );
            return ERR_UNSPECIFIED;
      }
      try {
         Thread.sleep ( FEEDBACK_WAIT * 1000 );
      } catch ( InterruptedException e ) {}

      debugMsg ( "Connecting to feedback server" );
      try
      {
         URL url = new URL ( urlFeedback );
         conn = (HttpURLConnection) url.openConnection();
         conn.setRequestMethod ( "POST" );
         conn.setRequestProperty ( "Content-Type", "application/x-www-form-urlencoded" );
         conn.setRequestProperty ( "Content-Length", String.valueOf ( postDataBytes.length ) );
         conn.setUseCaches ( false );
         conn.setDoOutput ( true );
         conn.setDoInput ( true );
         conn.getOutputStream().write( postDataBytes );
         int connRc = conn.getResponseCode();
         feedbackServerMessage = conn.getHeaderField ( CERA_HEADER_MESSAGE );         
         try {
            feedbackServerRc = Integer.parseInt ( conn.getHeaderField ( CERA_HEADER_CODE ) );
         } catch ( Exception e ) {
            feedbackServerRc = ERR_UNSPECIFIED;
         }

         // The server message mentions an error
         boolean reportError = ( feedbackServerMessage != null && feedbackServerMessage.toLowerCase().contains ( "error" ) );

         // Unlike the other requests, these parameters are traced, because they hold only the
         // transaction number and the severity.
         httpConnectionTrace ( conn, postData );

         // Report an error
         if ( connRc != HttpURLConnection.HTTP_OK ) {
            conn.disconnect();
            errorMsg ( String.format ( "Connection to feedback server failed [req #%d]. Possible errors during download could not be reported, please check data carefully.", trseq ) );
            return ERR_UNSPECIFIED;
         }

         // Code 99 means the body holds a message for the user. It goes to stderr when the dataset
         // itself went to stdout, so the two are not mixed.
         if ( feedbackServerRc == ERR_DISPLAYMSG ) {
            msg( "The server logged " + feedbackServerMessage + " during data transfer:" );
            IOUtils.copy( conn.getInputStream(), toStdout ? System.err : System.out );
         }
         conn.disconnect();
         
         // The HTTP status and the code header do not decide success here; only whether the
         // message contains "error".
         if ( ! reportError ) {
            return ERR_OK;
         } else {
            return ERR_UNSPECIFIED;
         }
      } catch (Exception e) {
            errorMsg ( String.format ( "Connection to feedback server failed [req #%d]: %s. Possible errors during download could not be reported, please check data carefully.", trseq, e.getMessage() ) );
            errorTrace ( e );
            return ERR_UNSPECIFIED;
      }
   }

	/**
	 * readConfig must run before parseCmdLine, which takes the session key and the --info data
	 * from the loaded config. Login saves the config only after doLogin succeeds. A download stops
	 * at the first step that returns nonzero and exits with that code; for example, an async
	 * failure exits with 101.
	 */
	public void run(String[] args) 
	{
      config = readConfig();
      if ( parseCmdLine ( args, config ) == false ) {
         System.exit ( ERR_UNSPECIFIED );
      }
      if ( loginMode ) {
         int response = doLogin ( config );
         if ( response == ERR_OK ) {
            // Saves the config field that doLogin replaced with the server's session data.
            response = writeConfig ( config );
         }
         if ( response == ERR_OK ) {
            msg ( "Login successful" );
         }
         System.exit ( response );
      } else {
         int response = contactJblobServer();
         // Only code 100 leads to polling; any other nonzero code from the first request ends the
         // run below.
         if ( response == RC_ASYNC_SUBMITTED ) {
            response = wait4AsyncJob();
         }
         if ( response != ERR_OK ) {
            System.exit ( response );
         }
         response = getDataset();
         // If getDataset failed entirely, no feedback needs to be retrieved
         if ( response != ERR_OK ) {
            System.exit ( response );
         }
         // Runs only after a successful download, and its result alone decides whether the run
         // exits with 0 or 1.
         response = getFeedback();
         if ( response != ERR_OK ) {
            System.exit ( response );
         }
         System.exit ( ERR_OK );
      }
	}

	/**
	 * A fresh instance per run; run always ends the process through System.exit.
	 */
	public static void main(String args[]) 
	{
		new JblobClient().run(args);
	}
	
}
