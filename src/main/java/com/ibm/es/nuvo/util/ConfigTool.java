/*
 * Command-line tool that generates or prints the REST API authentication token kept in the
 * configuration directory. main needs a config XML path and a command. It loads logging and CFG
 * from that file, takes the config directory from CFG and builds a ConfigTool, whose constructor
 * reads the server port from CFG. --genToken first checks whether a server answers a getStatus
 * POST authenticated with the current password and refuses to run if one does. Otherwise it writes
 * key.txt and then authentication.xml through AuthUtils and prints both. --printToken only prints
 * the current values.
 */
package com.ibm.es.nuvo.util;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.logging.LogManagerLoader;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Utility class to help generate authentication, printKeyAuthentication
 */
public class ConfigTool {

  private static final String className = ConfigTool.class.getName();
  private static final Logger s_logger = Logger.getLogger(className);
      
  /**
   * Status checks slower than this are logged as a warning but still count.
   */
  private static final long isServerUpTimeOut = 20 * 1000; // 20 seconds; slower status checks are logged as a warning.
  
  /**
   * Set by the constructor; the key and authentication file paths are built under this directory.
   */
  private String _configDir = null;
      
  private static final String AuthFileName = "authentication.xml";
  private static final String KeyFileName = "key.txt";
      
    /**
     * Path on the local server that checkRunning posts the status request to.
     */
    private static String MonitorURL = "/whitney/inyo/monitor";

    private String _host = "localhost";
    /**
     * Replaced during construction by initJettyPort with the port from CFG.
     */
    private int _port = 10000;
  
  public ConfigTool(String cfgdir) throws IOException, ParserConfigurationException, SAXException, ValidationException {
    _configDir = cfgdir;
    init();  	
  }
  
  public void init() throws IOException, ParserConfigurationException, SAXException, ValidationException {
	  initJettyPort();	  
  }  
  
  protected String getAuthFile() {
    String authFileName = _configDir + File.separator + AuthFileName;
    return authFileName;	  
  }
  
  protected String getKeyFile() {
	    return _configDir + File.separator + KeyFileName;
  }
  
  public void initJettyPort() throws IOException, ParserConfigurationException, SAXException, ValidationException
  {
	  // CFG must already be initialized, as main does before creating the tool.
	  _port = CFG.System().getPort();
  }
  
  /**
   * @return true if server is up (and responding to ping), false otherwise
   */
  protected boolean isServerUp() {
    // Returns false both for a server that is down and for any case where the check cannot be
    // made: missing key file, no readable password, or any exception from checkRunning.
    try {
     
    	String authFname = getAuthFile();
      // keyFname must exist
      String keyFname = getKeyFile();
      File keyFile = new File(keyFname);
      if (!keyFile.exists()) {
        System.err.println("No Key file exists to print authentication ");
        return false;
      }
      
      String auth = AuthUtils.getCurrentAuth(keyFname, authFname);
      if (auth==null){
        return false;
      }
      return checkRunning(auth);        

    } catch (Exception ex) {
      return false;
    }    
  }
  
  protected boolean checkRunning(String authToken) throws IOException, Exception {
    HttpURLConnection _connection = null;
    try {
      // Basic authentication with an empty user name: a token abc becomes ":abc" before its UTF-8
      // bytes are Base64-encoded.
      String auth = ":" + authToken;
      byte[] data = auth.getBytes("UTF-8");
			String base64Auth = Base64.encode(data);
            
      URL url = new URL("http", _host, _port, MonitorURL);
      // Create a connection for the URL.
      _connection = (HttpURLConnection) url.openConnection();

      _connection.setDoInput(true); // we want to be able to READ the response
      _connection.setDoOutput(true); // we want to be able to WRITE the body of the message
      _connection.setRequestMethod("POST");

      // Set some headers for the request...
      _connection.addRequestProperty("action", "getStatus");
      _connection.addRequestProperty("scope", "system");

      // send our basic authentication of ":" + password, to authenticate the user.
      _connection.addRequestProperty("Authorization", "Basic " + base64Auth);

      // Lets determine what our response is based on the return code.
      int code = 0;
      // Only getResponseCode is timed; it sends the request and waits for the status line.
      long time = System.currentTimeMillis();
      code = _connection.getResponseCode();
      time = System.currentTimeMillis() - time;
      
      if (time>isServerUpTimeOut) {
    	  s_logger.warning("isServerUp took " + time + " milliseconds");       
      }

      // 200 means running. 500, 401 and 404 also count as running, with a warning. Any other code
      // means not running. Connection failures throw IOException, which isServerUp turns into
      // false.
      if (code == HttpURLConnection.HTTP_OK) { // http_ok
    	return true;

      } else if ((code == HttpURLConnection.HTTP_INTERNAL_ERROR) || (code == HttpURLConnection.HTTP_UNAUTHORIZED) || (code == HttpURLConnection.HTTP_NOT_FOUND)) {
         // A server answering with one of these codes is still considered running.
         s_logger.warning("Code \"" + code + "\" received while checking system status");
         System.err.println(" Code " + code + " while checking system status request ");
         return true;
      } else {
        return false;

      }

    } // try ends
    catch (IOException ioe) {
      throw ioe;
    } catch (Exception e) {
      throw e;

    } // catch ends
  }
  
  public String getToken() {	    
	  // Returns the current password, or null if the key or authentication file cannot be read.
	  String authFileName = getAuthFile();
	  String keyFileName = getKeyFile();
	  
	  return AuthUtils.getCurrentAuth(keyFileName, authFileName);
  }
  
  public void printKeyAuthentication() {
    // keyFname must exist
	String keyFileName = getKeyFile();
    File keyFile = new File(keyFileName);
    // The key file is required; without it nothing is printed apart from the error line.
    if (!keyFile.exists()) {
      System.err.println("No Key file exists to print authentication ");
      return;
    }

    try {  	  

      String authFileName = getAuthFile();      
      // Either helper returns null on failure, and that null is printed as the value.
      String apiPass = AuthUtils.getCurrentAuth(keyFileName, authFileName);
      String key = AuthUtils.getKey(keyFileName);

      Message msg = new Message("D0024I.GEN_AUTHTOKEN");
      System.out.println(msg.getFormattedText());
      System.out.println(apiPass);

      msg = new Message("D0025I.GEN_ENCKEY");
      System.out.println(msg.getFormattedText());
      System.out.println(key);
    } catch (Exception ex) {
      System.err.println("Failed to print current authentication values");
      ex.printStackTrace();
    }
  }
  
  protected static boolean checkConfigDir(String cfgDir) {
	  File configDirectory = new File(cfgDir);
	  // Only existence is checked; a regular file at this path passes.
	  if (!configDirectory.exists()) {
		  Message msg;
		  msg = new Message("G0040E.CONFIG_DIRECTORY_DOES_NOT_EXIST", cfgDir);
		  System.err.println(msg.getFormattedText());
		  return false;
	  }
	  return true;
  }
  
  /**
   *  Generate a new key file and authentication xml from the given seed
   *
   *  @param seed
   *  @return true if generated, false otherwise
   */
  public boolean generateAuthentication(String seed){
      
    Message msg;
    String authFileName = getAuthFile();
    
    try {
      
      
      // If the server is running it still uses the old key (key.txt), so the files cannot be replaced.
      if (isServerUp()) {      
        System.err.println(" The genToken command could not be executed ");
        msg = new Message("D0025E.DIR_ALREADY_USED_BY_RUNNING_SERVER", authFileName);
        System.out.println(msg.getFormattedText());
        return false;
      } 
      
      String keyFileName = getKeyFile();
      
      // The key file is written first because generateAuth loads the key from that same file
      // before writing the password. An exception here reaches the catch blocks and returns false.
      AuthUtils.generateKeyFile(seed, keyFileName);
      // A null return means failure.
      if (AuthUtils.generateAuth(seed, keyFileName, authFileName) == null) {
        System.err.println(" Failed to generate authentication.xml");
        return false;
      }
    } catch (java.io.IOException ioe) {
        System.err.println(" IO error with key.txt or authentication.xml");
        ioe.printStackTrace();
      return false;
    } catch (java.lang.Exception ex) {
      ex.printStackTrace();
      return false;
    }
    return true;
  }
  
  public static void usage() {
    String s = "Usage : ConfigTool [options] ";
    String opt1 = " option can be --genToken <seed> to generate authentication";
    String opt2 = " option can be --printToken to print current authentication";
    System.out.println(s);
    System.out.println(opt1);
    System.out.println(opt2);    
  }
  
  public static void main(String[] args) {
    
    // A config XML path and a command are required; --genToken also needs a third argument, the
    // seed.
    if (args.length < 2){
      usage();  
      return;
    }
    String cfgDir = null;
    try {     
      String cfgXml = args[0];  
      
      File cfgFile = new File(cfgXml);
      
      if (!cfgFile.exists() || !cfgFile.isFile()) {
        System.err.println("Invalid config Xml " + cfgXml);
        return;
      }
      
      // The returned properties object is not needed.
      LogManagerLoader.getInstance().load(cfgXml, false);
      // CFG has to be initialized before CFG.System() is used here and in the ConfigTool
      // constructor.
      CFG.init(new File(cfgXml), CFG.RuntimeMode.CLI);
    
      cfgDir = CFG.System().getConfigPath();
      
      if (!checkConfigDir(cfgDir)) {
          return;
      }
      
    } catch (Exception ex) {     
      System.err.println("ConfigTool: Init error");
      return;
    }
   
    // The command is only examined after the tool is constructed; an unknown command prints usage.
    String cmd = args[1];
    try {
      ConfigTool cfgUtil = new ConfigTool(cfgDir);
       
      if (cmd.equals("--help") || cmd.equals("-h")) {
        usage();
        return;
      } 
      if (cmd.equals("--genToken")) {
        if (args.length < 3) {
          usage();
          return;
        }        
        String seed = args[2]; 
        // The new values are printed only if generation succeeded.
        if (!cfgUtil.generateAuthentication(seed)) {
          return;
        }
        cfgUtil.printKeyAuthentication();
        return;
      } 
      if (cmd.equals("--printToken")) {
        cfgUtil.printKeyAuthentication();
        return;
      } 
      usage();
      return;      
    } catch (Exception ex) {
        ex.printStackTrace();
    }      
  }

  
  
}
