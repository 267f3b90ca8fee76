package de.jallevio.cera.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for reading login credentials from a         
 * Unix netrc-file.                                   
 *
 *  It parses a file in the following format 
 *  automatically:                            
 *                                            
 *  @code                                   
 *    machine <hostname>                    
 *    login <username>                      
 *    password <password>                   
 *  @endcode                                
 *                                            
 *  If the constructor is called without argument, 
 *  it looks for a netrc-file in the user's home  
 *  directory named .netrc. In this case,         
 *  after an object was created successfully,     
 *  login credentials can be retrieved via the    
 *  corresponding get-methods, by using the       
 *  corresponding machine's name as index.        
 */

public class NetrcReader {

	/**
	 * An entry matches only if machine, login and password appear in this order. Groups 2, 4 and 6
	 * capture the three values, and entries in any other order are skipped.
	 */
	private static final String pattern =
		"(\\s*machine\\s+)(\\S+)(\\s*login\\s+)(\\S+)(\\s*password\\s+)(\\S+)";
	
	private HashMap<String, LoginPair> login_info_;
	
	private class LoginPair {
		private final String login_;
		private final String pass_;
		
		public LoginPair (String login, String pass) {
			login_ = login;
			pass_ = pass;
		}
				
		public String getLogin() {
			return login_;
		}
		
		public String getPass() {
			return pass_;
		}
		
	}
	
	/**
	 * Constructor. Per default, it looks for
	 * a file named .netrc in the user's home
	 * directory. 
	 * @throws FileNotFoundException if the file could not be found
	 */
	public NetrcReader() throws FileNotFoundException {
		
		// For example, "/home/u" + "/" + ".netrc" gives "/home/u/.netrc".
		String filename = System.getProperty("user.home") +
						  System.getProperty("file.separator") +
						  ".netrc";
		readNetrc(filename);
	}
	
	/**
	 * Constructor. 
	 * @param filename: name of the netrc-file
	 * @throws FileNotFoundException  if file could not be found
	 */
	public NetrcReader(String filename) throws FileNotFoundException {
		
		readNetrc(filename);
		
	}
	
	/**
	 * @param filename: path to the netrc-file
	 * @throws FileNotFoundException if file could not be found
	 */
	public void readNetrc(String filename) throws FileNotFoundException {
		
		// The map is replaced before the file is read, so a second call discards earlier entries.
		// If the file is missing, the map is left empty.
		login_info_ = new HashMap<String, LoginPair>();
		
		// read file content 
		String content = readFile(filename);
		String username;
		String password;
		String machine;

		// search for user credentials and store them in LoginPair
		Pattern netrc_pat = Pattern.compile(pattern);
		Matcher m = netrc_pat.matcher(content);
		while (m.find()) {
			machine = m.group(2);
			username = m.group(4);
			password = m.group(6);
			// A repeated machine name replaces the earlier entry, so the last one in the file
			// wins.
			login_info_.put(machine, new LoginPair(username, password));
		}

	}
	
	/**
	 * getUsername
	 * @param machine: necessary on machines with a file .netrc that contains more than one login-credential
	 * @return returns user name if one was found for the provided machine, null otherwise
	 */
	public String getUsername(String machine) {
		if (login_info_.containsKey(machine))
			return login_info_.get(machine).getLogin();
		return null;
	}
	
	/**
	 * getPassword
	 * @param machine: necessary on machines with a file .netrc that contains more than one login-credential
	 * @return returns password if one was found for the provided machine, null otherwise
	 */
	public String getPassword(String machine) {
		if (login_info_.containsKey(machine))
			return login_info_.get(machine).getPass();
		return null;
	}
	
	/**
	 * readFile: auxiliary function for reading of file
	 * @param filename: full name/location of file
	 * @return whole file as string
	 */
	private String readFile(String filename) throws FileNotFoundException {
		File file = new File(filename);
		String content = "";
		
		Scanner scanner = new Scanner(file);
		try {
			// The start-of-input delimiter never matches again after position zero, so next()
			// returns the whole file as one token. An empty file has no token and leaves content
			// as "".
			scanner.useDelimiter("\\A");
			if (scanner.hasNext())
				content = scanner.next();
		}
		finally {
			// Closing in finally releases the file even when reading fails.
			scanner.close();
			System.gc();
		}
		
		return content;
	}
}
