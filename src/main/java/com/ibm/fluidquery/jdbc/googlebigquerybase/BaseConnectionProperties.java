package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.RandomFactory;
import com.ibm.fluidquery.jdbcsnoopgooglebigquery.TracingSocket;

import java.io.File;
import java.io.FileInputStream;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;

import org.ietf.jgss.GSSCredential;

/**
   This class is a wrapper around Properties.&nbsp;
 */
public class BaseConnectionProperties
  extends Properties
  implements com.ibm.fluidquery.googlebigqueryutil.ProxyCredentials, Cloneable
{
  private static String footprint = "$Revision$" ;

  //For serialize
  private static final long serialVersionUID = 1L;
  /**
   * true if system properties have been loaded
   */
  private boolean attributesLoaded;
  // Note that password is scrambled in memory
  private char[] password;
  private char[] newPassword;
  private char[] user;
  private char[] proxyUser;
  private char[] proxyPassword;
  private static byte[] scrambleKey;
  private static final int KEY_SIZE = 128;
  private static final int MARK_OFFSET = 1;
  private static final int MARK_PERIOD = 7;
  // note that randomGenerator and secureRandomAlgorithm may or may not be always be set
  private String randomGenerator;
  private String secureRandomAlgorithm;

  //
  // The trace property names, in upper case and in the mixed case that is looked up as well.
  private final static String[] traceKeysUpper = {
    "DDTDBG.PROTOCOLTRACEENABLE",
    "DDTDBG.PROTOCOLTRACELOCATION",
    "DDTDBG.PROTOCOLTRACEPREFIX",
    "DDTDBG.PROTOCOLTRACESHOWTIME",
    "DDTDBG.PROTOCOLTRACEMAXBYTES",
    "DDTDBG.PROTOCOLTRACEMAXLINE",
    "DDTDBG.PROTOCOLTRACEEBCDIC",
    "DDTDBG.PROTOCOLTRACESCOPE",
    "DDTDBG.PROTOCOLTRACESCOPEEXIT",
    "DDTDBG.PROTOCOLTRACEFILE",
    "DDTDBG.JITENABLE",
    "DDTDBG.JITTRACEFILE",
    "DDTDBG.JITMAXELEMENTS",
    "DDTDBG.JITMAXBYTES",
    "DDTDBG.JITBYTESPERLINE",
    "DDTDBG.JITLOGLEVEL",
    "DDTDBG.JITALERTEXCEPTMSGS",
    "DDTDBG.JITALERTERRORCODES",
    "DDTDBG.JITALERTSQLSTATES",
    "DDTDBG.JITEBCDIC"};

  private final static String[] traceKeysMixed = {
    "ddtdbg." + "ProtocolTraceEnable",
    "ddtdbg." + "ProtocolTraceLocation",
    "ddtdbg." + "ProtocolTracePrefix",
    "ddtdbg." + "ProtocolTraceShowTime",
    "ddtdbg." + "ProtocolTraceMaxBytes",
    "ddtdbg." + "ProtocolTraceMaxLine",
    "ddtdbg." + "ProtocolTraceEBCDIC",
    "ddtdbg." + "ProtocolTraceScope",
    "ddtdbg." + "ProtocolTraceScopeExit",
    "ddtdbg." + "ProtocolTraceFile",
    "ddtdbg." + "JitEnable",
    "ddtdbg." + "JitTraceFile",
    "ddtdbg." + "JitElements",
    "ddtdbg." + "JitMaxbytes",
    "ddtdbg." + "JitMaxLine",
    "ddtdbg." + "JitLogLevel",
    "ddtdbg." + "JitAlertExceptMsgs",
    "ddtdbg." + "JitAlertErrorCodes",
    "ddtdbg." + "JitAlertSqlStates",
    "ddtdbg." + "JitEbcdic"};



  //-----------------------------------------------------------------------
  public Properties getProperties() {
    return this;
  }

  public boolean isSnoopEnabled()
  {
      return TracingSocket.isTraceEnabled(this);
  }

  //-----------------------------------------------------------------------
  public BaseConnectionProperties copy() {
    return (BaseConnectionProperties)super.clone();
  }



  /**
     Puts a key and value in this object.&nbsp;
     The properties are stored under their uppercase key name.
     @param key The property key.
     @param value The property value.
  */
  public void put(String key, String value)
  {
      putValue(key, value, true);
  }

  /**
     Puts a key and value in this object.&nbsp;
     The properties are stored under their uppercase key name.
     @param key The property key.
     @param value The property value.
     @param normalizeValue true to remove enclosing braces from the value.
  */
  public void putValue(String key, String value, boolean normalizeValue)
  {
    // Null keys or values are dropped silently, so put can never clear an entry.
    if (value == null || key == null)
    {
      return;
    }

    value = value.trim();
    // Keys are upper-cased, so every lookup in this class upper-cases too. Mixed-case keys are
    // only found through get, getProperty or getObjectIgnoreCase.
    key   = key.toUpperCase().trim();

    if (key.equals("PASSWORD"))
    {
      setPassword(value.toCharArray());
    }
    else if (key.equals("NEWPASSWORD"))
    {
      setNewPassword(value.toCharArray());
    }
    else if (key.equals("USER"))
    {
      setUser(value.toCharArray());
    }
    else if (key.equals("PROXYUSER"))
    {
      setProxyUser(value.toCharArray());
    }
    else if (key.equals("PROXYPASSWORD"))
    {
      setProxyPassword(value.toCharArray());
    }
    else if (key.equals("DATABASE") || key.equals("DDCLOUDDATASOURCE")
	    || key.equals("HYBRIDDATAPIPELINEDATASOURCE"))
    {
      // These keys are all stored as DATABASENAME

      if (value.startsWith ("{") && value.endsWith ("}"))
      {
        value = value.substring (1, value.length() - 1);
      }

      super.put("DATABASENAME", value);

    }
    else
    {
      // A length over 1 is required, so a lone "{" or "}" is kept as it is.
      if (normalizeValue && value.length() > 1
              && value.charAt(0) == '{' && value.charAt(value.length() - 1) == '}')
      {
        value = value.substring(1, value.length() - 1);
      }

      super.put(key, value);

      // The raw entry is stored as well, but the field is what later scramble and unscramble calls
      // read. Setting this after credentials were already stored would not rescramble them.
      if (key.equals("RANDOMGENERATOR"))
      {
    	  setRandomGenerator(value);
      }
      else if (key.equals("SECURERANDOMALGORITHM"))
      {
    	  setSecureRandomAlgorithm(value);
      }
    }
  }

  /**
     Returns the property with this key in uppercase.
     @param key The key name in mixed or upper case.
     @return The property value with this key in uppercase.
  */
 public String get(String key)
 {
    // Attribute-file and system trace properties are merged on the first get, through put. An
    // explicit DDTDBG value set before that first get can therefore be overwritten.
    if (!attributesLoaded)
    {
      // Load the attributes file and trace properties, if not yet done
      loadAttributes();
    }

    key = key.toUpperCase();

    if (key.equals("PASSWORD"))
    {
      // Credential keys never return their stored value through get. Callers must use the typed
      // getters, which unscramble on demand.
      return "Clear text passwords not allowed. Use getPassword()";
    }
    else if (key.equals("NEWPASSWORD"))
    {
      return "Clear text passwords not allowed. Use getNewPassword()";
    }
    else if (key.equals("USER"))
    {
      return "Clear text user names not allowed. Use getUser()";
    }
    else if (key.equals("PROXYUSER"))
    {
      return "Clear text user names not allowed. Use getProxyUser()";
    }
    else if (key.equals("PROXYPASSWORD"))
    {
      return "Clear text passwords not allowed. Use getProxyPassword()";
    }

    Object result = super.get(key);
    return (result == null ? null : result.toString());
  }

  /**
     Returns the property with this key.
     @param key The key name.
     @return The property value.
  */
  @Override
  public String getProperty(String key) {
    return super.getProperty(key.toUpperCase());
  }

  /**
     Returns the property with this key or the default value.
     @param key The key name.
     @return The property value or the default value
             if the key is not found.
  */
  @Override
  public String getProperty(String key,
                            String defaultValue) {
    return super.getProperty(key.toUpperCase(), defaultValue);
  }

  /**
     Sets the password into the properties.
     @param value new password
  */
  public void setPassword(char[] value) {
    if (value == null) {
      super.put("PASSWORD", null);
      password = null;
    }
    else
    {
      // An empty placeholder stays in the table so key listings show the property is set, while
      // the real value lives only in the scrambled field.
      super.put("PASSWORD", ""); // Entry added for inspection
      password = scramble(trimChars(value), getRandomGenerator(), getSecureRandomAlgorithm());
    }
  }

  /**
     Returns true if a password has been put into the properties.
     @return true if a password has been put into the properties.
  */
  public boolean hasPassword() {
    return password != null;
  }

  /**
     Returns the password.
     @return The password.
  */
  public char[] getPassword()
  {
    if (password == null)
    {
      return null;
    }

    // Unscramble the password each time it is retrived from memory
    // in order to reduce the time window in which it is available as clear text.
    return unscramble(password, getRandomGenerator(), getSecureRandomAlgorithm());
  }


  /**
   Sets the new password into the properties.
   @param value new password
   */
  public void setNewPassword(char[] value) {
    if (value == null) {
      super.put("NEWPASSWORD", null);
      newPassword = null;
    }
    else
    {
      super.put("NEWPASSWORD", ""); // Entry added for inspection
      newPassword = scramble(trimChars(value), getRandomGenerator(), getSecureRandomAlgorithm());
    }
  }

  /**
     Returns true if a new password has been put into the properties.
     @return true if a password has been put into the properties.
  */
  public boolean hasNewPassword() {
    // Unlike hasPassword, an empty new password counts as absent, so applyDefaults may replace it
    // and validate rejects it when the property is required.
    return (newPassword != null && newPassword.length != 0);
  }

  /**
   Returns the new password.
   @return The new password.
  */
  public char[] getNewPassword()
  {

    if (newPassword == null)
    {
      return null;
    }

  // Unscramble the password each time it is retrived from memory
  // in order to reduce the time window in which it is available as clear text.
  return unscramble(newPassword, getRandomGenerator(), getSecureRandomAlgorithm());
  }


   /**
     Returns the user.
     */
    public char[] getUser()
    {

    if (user == null)
    {
      return null;
    }

    // Unscramble the user each time it is retrived from memory
    // in order to reduce the time window in which it is available as clear text.
    return unscramble(user, getRandomGenerator(), getSecureRandomAlgorithm());
    }


    /**
     Sets the user into the properties.
     @param value user
     */
  public void setUser(char[] value)
  {
    if (value == null)
    {
      super.put("USER", null);
      user = null;
    }
    else
    {
      super.put("USER", ""); // Entry added for inspection
      user = scramble(this.trimChars(value), getRandomGenerator(), getSecureRandomAlgorithm());
    }
  }

  /**
   * Returns the proxy user.
   * 
   * @return The proxy user.
   */
  @Override
  public char[] getProxyUser()
  {
    if (proxyUser == null)
    {
      return null;
    }
    // Unscramble the proxy user each time it is retrieved from memory
    // in order to reduce the time window in which it is available as clear text.
    return unscramble(proxyUser, randomGenerator, secureRandomAlgorithm);
  }

  /**
   * Sets the proxy user into the properties.
   * 
   * @param value
   *          proxy user
   */
  public void setProxyUser(char[] value)
  {
    if (value == null)
    {
      super.put("PROXYUSER", null);
      proxyUser = null;
    }
    else
    {
      super.put("PROXYUSER", ""); // Entry added for inspection
      proxyUser = scramble(trimChars(value), randomGenerator, secureRandomAlgorithm);
    }
  }

  /**
   * Returns the proxy password.
   * 
   * @return The proxy password
   */
  @Override
  public char[] getProxyPassword()
  {
    if (proxyPassword == null)
    {
      return null;
    }
    // Unscramble the password each time it is retrieved from memory
    // in order to reduce the time window in which it is available as clear text.
    return unscramble(proxyPassword, randomGenerator, secureRandomAlgorithm);
  }

  /**
   * Sets the proxy password into the properties
   * 
   * @param value
   *          The proxy password
   */
  public void setProxyPassword(char[] value)
  {
    if (value == null)
    {
      super.put("PROXYPASSWORD", null);
      proxyPassword = null;
    }
    else
    {
      super.put("PROXYPASSWORD", ""); // Entry added for inspection
      proxyPassword = scramble(trimChars(value), randomGenerator, secureRandomAlgorithm);
    }
  }

  /* 
  * @param value randomGenerator
  * Set the random generator to which password, user, proxy user, and proxy password
  * values are unscrambled and scrambled.
  */
  public void setRandomGenerator(String value)
  {
	  randomGenerator = value;
  }
  
  /* 
  * @return random generator
  * Get the random generator.
  */
  public String getRandomGenerator()
  {
	  return randomGenerator;
  }

  /* 
  * @param value secureRandomAlgorithm
  * Set the random algorithm to which password, user, proxy user, and proxy password values are
  * unscrambled and scrambled.
  */
  public void setSecureRandomAlgorithm(String value)
  {
	  secureRandomAlgorithm = value;
  }
  
  /* 
  * @return secure random algorithm
  * Get the secure random algorithm.
  */
  public String getSecureRandomAlgorithm()
  {
	  return secureRandomAlgorithm;
  }

   
  /**
     Returns true if a user has been put into the properties.
     @return true if a user has been put into the properties.
  */
  public boolean hasUser() {
    return user != null;
  }

  //-----------------------------------------------------------------------
  /**
     Returns the integer value of a key.
     @param key The key name.
  */
  public int getInt(String key) {
    return Integer.parseInt(get(key));
  }

  /**
     Returns the boolean value of a key.
     @param key The key name.
  */
  public boolean getBoolean(String key) {
    return Boolean.valueOf(this.get(key)).booleanValue();
  }

  @SuppressWarnings("unused")
  public GSSCredential getGSSCredential (String key) {

    GSSCredential gssCredential = null;

    gssCredential = (GSSCredential)get ((Object)key);

    return gssCredential;

  }

  /**
     Returns a object with this key name in uppercase.
     @param key The key name in mixed or upper case.
     @return The object value with this key.
  */
  public Object getObjectIgnoreCase(String key) {
    return get((Object)key.toUpperCase());
  }

  //-----------------------------------------------------------------------

  public void applyDefaults(BaseDriverPropertyInfos dpis)
  {
    int count = dpis.size();

    for (int i=0; i<count; ++i)
    {
      DriverPropertyInfo info = dpis.getInfoAt(i);
      String name = info.name.toUpperCase();

      if (name.compareTo("PASSWORD") == 0)
      {
        // Only set the default if no password is available yet
        if (!this.hasPassword())
        {
          setPassword(info.value.toCharArray());
        }
      }
      else if (name.compareTo("NEWPASSWORD") == 0)
      {
        // Only set the default if no new password is available yet
        if (!this.hasNewPassword())
        {
          setNewPassword(info.value.toCharArray());
        }
      }
      else if (name.compareTo("USER") == 0)
      {
        // Only set the default if no user is available yet
        if (!this.hasUser())
        {
          setUser(info.value.toCharArray());
        }
      }
      else
      {
        // The raw table is checked here, so an existing value wins over the default.
        if (super.get(name) == null)
        {
          this.put(name, info.value);
        }
      }
    }
  }

  public void validate(BaseDriverPropertyInfos dpis, BaseExceptions except)
  throws SQLException
  {
    int count = dpis.size();

    for (int i=0; i<count; ++i)
    {
      DriverPropertyInfo info = dpis.getInfoAt(i);
      String name = info.name;

      // If this property is required, then check it now
      // Note that password and user are stored scrambled,
      // so only their presence is checked
      if (info.required)
      {
        if (name.compareToIgnoreCase("USER") == 0)
        {
          if (!this.hasUser())
          {
            throw except.createExceptionWithArgs(
              6097,
              new String[] { info.name },
              "08001");
          }
        }
        else if (name.compareToIgnoreCase("PASSWORD") == 0)
        {
          if (!this.hasPassword())
          {
            throw except.createExceptionWithArgs(
              6097,
              new String[] { info.name },
              "08001");
          }
        }
        else if (name.compareToIgnoreCase("NEWPASSWORD") == 0)
        {
          if (!this.hasNewPassword())
          {
            throw except.createExceptionWithArgs(
              6097,
              new String[] { info.name },
              "08001");
          }
        }
        else
        {
          String value = get(info.name);

          if (value == null || value.length() == 0)
          {
            throw except.createExceptionWithArgs(
              6097,
              new String[] { info.name },
              "08001");
          }
        }
      }

      // If the valid values for this property are listed,
      // then check that the supplied (or default) value is among them.
      if (info.choices != null)
      {
        String value = get(info.name);

        if (value != null)
        {
          value = value.trim();

          // A value in parentheses is a comma list, and every item must be a valid choice. For
          // example, "(a, b)" is checked as "a" and then "b".
          if (value.length() >= 2 && value.charAt(0) == '(' && value.charAt(value.length() - 1) == ')')
          {
            value = value.substring(1, value.length() - 1);

            int start = -1;

            do
            {
              String choice;
              boolean found = false;

              // Go thru the list and check each value
              int end = value.indexOf(',', start + 1);

              if (end == -1)
              {
                choice = value.substring(start + 1).trim();
              }
              else
              {
                choice = value.substring(start + 1, end).trim();
              }

              // See if this value is within the choices
              for (int j=0; j<info.choices.length; ++j)
              {
                if (info.choices[j].compareToIgnoreCase(choice) == 0)
                {
                  found = true;
                  break; // break at first success
                }
              }

              if (!found)
              {
                throw except.createExceptionWithArgs(
                    6193,
                    new String[] { choice, info.name },
                    "08001");
              }

              start = end;
            }
            while (start != -1);
          }
          else
          {
            // See if the value is within the choices
            boolean found = false;

            for (int j=0; j<info.choices.length; ++j)
            {
              if (info.choices[j].compareToIgnoreCase(value) == 0)
              {
                found = true;
                break; // break at first success
              }
            }

            if (!found)
            {
              throw except.createExceptionWithArgs(
                  6103,
                  new String[] { info.name + "=" + value },
                  "08001");
            }
          }
        }
      }
    }
  }


  /**
     Put all the properties from each of those like objects into this instance.
     @param that The object whose properties are to be added into this.
  */
  public void putAllProperties(Properties that)
  {
    Enumeration e = that.propertyNames();
        Object o;
        String key;
        String value;

        while (e.hasMoreElements())
        {
          key = (String)e.nextElement();
          o = that.get(key);
          if (o == null) {
            continue;
          }

          //Look for gssCredential
          if (key.equalsIgnoreCase("GSSCREDENTIAL"))
          {
            // Credential objects are stored without toString or trimming, because they are not
            // string values.
            this.put("GSSCREDENTIAL", o);
      continue;
          }

      //Look for gssPluginObject
      if (key.equalsIgnoreCase("GSSPLUGINOBJECT"))
      {
          this.put("GSSPLUGINOBJECT", o);
    continue;
      }

          value = o.toString();

     //SPYATTRIBUTES is not copied
     if (!key.equalsIgnoreCase("SPYATTRIBUTES"))
     {
       this.put(key, value);
     }
  }
    }

    private void loadAttributes()
    {
      // The flag is set before loading because loading calls put and may call get again. Setting
      // it first also stops a failed load from being retried.
      attributesLoaded = true;
      loadAttributeFile();
      loadSystemProperties();
    }

  private void loadAttributeFile() {

    String libPath = getLibraryPath();

    String fileName = "ddtdbg_attr.properties";
    Properties p = new Properties();
    try
    {
      File f = new File(libPath, fileName);
      if (f.exists()) {
        FileInputStream fis = new FileInputStream(f);
        p.load(fis);
        fis.close();
      }
    }
    catch (Exception e) {
      // A missing or unreadable attribute file is not an error, and trace loading from the file is
      // skipped.
      return;
    }
    loadTraceProperties(p);
  }

  private void loadSystemProperties() {

    Properties p = null;

    PrivilegedAction action = new PrivilegedAction() {
        @Override
        public Object run() {
          try {
            return System.getProperties();
          }
          catch (AccessControlException e) {
            // System Properties may be restricted.
          }
          // When the full system properties cannot be read, only the known trace keys are tried,
          // one by one.
          return getTraceProperties();
        }
      };

    try {
      p = (Properties) AccessController.doPrivileged(action);
    }
    catch (Exception e) {
    }
    if(p != null) {
      loadTraceProperties(p);
    }
  }

  public Properties getTraceProperties() {

    Properties properties = new Properties();

    String value = null;

    for(int i = 0; i < traceKeysUpper.length; i++)
    {
      try {
          // The upper-case name takes precedence, and the mixed-case spelling is looked up only
          // when it is absent.
          value = System.getProperty(traceKeysUpper[i]);
      }
      catch (AccessControlException e)
      {
      }

      if(value == null) {
        try
        {
            value = System.getProperty(traceKeysMixed[i]);
        }
        catch (AccessControlException e)
        {
        }
      }

      if(value != null) {
        //
        // Always store the property in upper case.
        //
        properties.put(traceKeysUpper[i], value);
        // This resets the value so a hit for this key does not carry into the next key's null
        // check.
        value = null;
      }
    }
    // Null rather than an empty set lets loadSystemProperties skip loading when nothing is found.
    return (properties.isEmpty() ? null : properties);
  }

  private void loadTraceProperties(Properties p) {

    Enumeration propertyNames = p.propertyNames();
    while (propertyNames.hasMoreElements()) {
      String key = (String)propertyNames.nextElement();
      if (key.toUpperCase().startsWith("DDTDBG.")) {
        put(key, p.getProperty(key));
      }
    }
  }

    static String getLibraryPath()
  {

      PrivilegedAction action = new PrivilegedAction()
    {

          @Override
          public Object run()
      {
          // Runs privileged, as a security manager may restrict these calls

          String libPath;
          String s = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
          boolean excludeLast = false;

          int lastIndex = s.length();
          // A location ending in ".jar" points at a file, so its directory is used. Otherwise it
          // is a class directory, and the package path is appended.
          if (lastIndex > 4) {
            excludeLast = s.substring(lastIndex-4, lastIndex).equalsIgnoreCase(".jar");
          }

          int startIndex = 0;
          // On Windows, the URL path starts with "/" before the drive letter, so that first char
          // is dropped.
          if(System.getProperty("os.name").indexOf("Windows") != -1) {
            startIndex = 1;
          }
          int endIndex = lastIndex;
          if(excludeLast) {
            endIndex = s.lastIndexOf('/')+1;
          }
          libPath = s.substring(startIndex, endIndex);
          if(!excludeLast) {
            String packageName = getClass().getPackage().getName();
            libPath = libPath + packageName.replace('.', '/');
          }

        return libPath;
      }
    };

    String path = null;
      try {
          path = (String) AccessController.doPrivileged(action);
      } catch (Throwable ex) {
          // The path cannot be determined, so return null
          path = null;
      }

      return path;

  }



  /**
     Initializes the scrambleKey if necessary.
  */
  private static synchronized void initScrambleKey(String  randomGenerator, String  secureRandomAlgorithm) {
    // The key is created once per JVM and shared by every instance. The generator names passed by
    // later callers are ignored once the key exists, and values scrambled earlier must stay
    // readable.
    if (scrambleKey == null) {
      Random generator = RandomFactory.createRandom(randomGenerator, secureRandomAlgorithm);
      scrambleKey = new byte[KEY_SIZE];
      generator.nextBytes(scrambleKey);
    }
  }


    /**
       Returns the scrambled value of a value.
       @param value The object to be scrambled.
       @param randomGenerator  The random generator name
       @param secureRandomAlgorithm The secure random algorithm name
       @return The scrambled value.
    */
    public static char[] scramble(char[] value, String  randomGenerator, String  secureRandomAlgorithm) {
      // The key must exist before any position is scrambled. The method is static, so it cannot
      // rely on an instance having set it up.
      initScrambleKey(randomGenerator, secureRandomAlgorithm);

      // Scramble each character with a byte from the scramble key.
      // Add a marker byte to the result.

      // First, compute the length of the result array.
      // It is the length of the value plus a marker character for each MARK_PERIOD - 1 characters
      int resultLength = 0;

      // Empty or one-char values get no marker slot. A single char sits at position 0, so the loop
      // never reaches marker position 1.
      if (value.length <= 1) {
        // Note that this is perhaps an error case and not valid
        // but we want to continue without an exception here
        resultLength = value.length;
      }
      else {
        // This is one marker for the first char plus one for each further 6 chars. Six inputs give
        // 1 + 5/6 = 1 marker, so 7 slots in all, and seven inputs give 2 markers, so 9 slots.
        resultLength = 1 + (value.length - 1) / (MARK_PERIOD - 1);
        resultLength = value.length + resultLength;
      }
      char[] result = new char[resultLength];

      // Next, scramble the string, inserting a key byte wherever the index modulo MARK_PERIOD is MARK_OFFSET.
      int resultIndex = 0;
      // The key byte is picked by output position, not input position, so scramble and unscramble
      // stay aligned only while both walk the same positions with the same shared key.
      for (int i=0; i<result.length; ++i) {
        int j = i % KEY_SIZE;
        byte k = scrambleKey[j];
        // Positions 1, 8, 15, ... hold a raw key byte and consume no input. For 7 input chars the
        // result length is 7 + 1 + 6/6 = 9, with markers at 1 and 8.
        if (i % MARK_PERIOD == MARK_OFFSET) {
          // marker position, so use the scramble byte himself.
          result[i] = (char) k;
        }
        else {
          // not a marker position, so scramble the value byte.
          result[i] = (char) (value[resultIndex++] ^ k);
        }
      }

      return result;
    }

    /**
       Returns the unscrambled value of a value.
       @param value The object to be unscrambled.
       @param randomGenerator  The random generator name
       @param secureRandomAlgorithm The secure random algorithm name
       @return The unscrambled value.
    */
    public static char[] unscramble(char[] value, String  randomGenerator, String  secureRandomAlgorithm) {
      // This is the same lazy key setup as in scramble. Unscrambling only gives back the input if
      // the key is the one used to scramble it.
      initScrambleKey(randomGenerator, secureRandomAlgorithm);

      // Unscramble each non-marker character using a byte from the scramble key.

      // First, compute the length of the result bytes.
      // It is the length of the value minus the marker characters.
      int resultLength = 0;

      if (value.length <= 1) {
        // Note that this is perhaps an error case and not valid
        // but we want to continue without an exception here
        resultLength = value.length;
      }
      else {
        resultLength = (value.length - 1);
        // This reverses the scramble count. A scrambled length of 9 gives 8 - 7/7 = 7 chars, and a
        // length of 7 gives 6 - 5/7 = 6 chars.
        resultLength = resultLength - (resultLength - 1) / MARK_PERIOD;
      }
      char[] result = new char[resultLength];

      // Next, unscramble the string, skipping each index whose value modulo MARK_PERIOD is MARK_OFFSET.
      int resultIndex = 0;
      for (int i=0; i<value.length; ++i) {
        int j = i % KEY_SIZE;
        byte k = scrambleKey[j];
        if (i % MARK_PERIOD == MARK_OFFSET) {
          // marker position, so ignore it.
        }
        else {
          // not a marker position, so unscramble the value byte.
          result[resultIndex++] = (char) (value[i] ^ k);
        }
      }

      return result;
    }

  /**
   * Returns a version of the input char array without
   * leading or trailing whitespace and without enclosing braces.
   * Note that the argument is not modified.
   * 
   * @param value - characters to be trimmed
   */
  private char[] trimChars(char[] value) {

    char[] trimChars = null;

    int index        =  0;
    int valueLength  = value.length;

    int leadingBlanks  = 0;
    int trailingBlanks = 0;

    // Count the number of leading blanks
    while (index < valueLength) {
      if (Character.isWhitespace(value[index++])) {
        ++leadingBlanks;
      } else {
        break;
      }
    }

    // Count the number of trailing blanks, not counting leading ones again
    index = valueLength - 1;
    // Trailing counting stops at leadingBlanks, so an all-blank value is counted only once and
    // trimLength is never negative.
    while (index >= leadingBlanks) {
      if (Character.isWhitespace(value[index--])) {
        ++trailingBlanks;
      } else {
        break;
      }
    }

    // No leading or trailing blanks
    if ((leadingBlanks + trailingBlanks) == 0) {
      return stripBraces(value);
    }

    int trimLength = valueLength - leadingBlanks - trailingBlanks;

    trimChars = new char[trimLength];

    for (int i = 0; i < trimLength; ++i) {
      trimChars[i] = value[i + leadingBlanks];
    }

    return stripBraces(trimChars);
  }

  private char[] stripBraces(char[] value) {
    // When there are no braces, the same array is returned uncopied.
    char[] result = value;
    int length = value.length;

    // A single "{" or "}" has length 1, so it passes this check only when it starts with "{" and
    // ends with "}". In that case length - 2 is -1 and the array creation throws.
    if (length > 0 && value[0] == '{' && value[length - 1] == '}') {
      result = new char[length - 2];
      for (int i = 1; i < length - 1; ++i) {
        result[i - 1] = value[i];
      }
    }

    return result;
  }
}
