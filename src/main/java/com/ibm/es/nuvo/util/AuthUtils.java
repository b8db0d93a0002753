/*
 * Creates and reads the key file and the authentication file that holds the REST API password.
 * generateKeyFile derives a SecretKey from a seed and writes it. generateAuth and getCurrentAuth
 * first load that key file as the default key, then write or read the AuthenticationData, so the
 * key file has to exist before either is called. Both written files are left readable only by
 * their owner, and the read-side helpers report failure by returning null.
 */
package com.ibm.es.nuvo.util;

import com.ibm.es.nuvo.authentication.AuthenticationData;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.jvm.JvmSupportManager;

import java.io.FileInputStream;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKey;

public class AuthUtils {

  private static String s_className = AuthUtils.class.getName();
  private static final Logger s_logger = Logger.getLogger(s_className);

  public static void generateKeyFile(String seed, String keyfname) throws java.security.GeneralSecurityException, java.lang.Exception {
    try {
      SecretKey key = Encryption.generateKey(seed);
      Encryption.writeKeyToFile(keyfname, key);
      java.io.File keyFile = new java.io.File(keyfname);
      // Read permission is first cleared for everyone and then granted to the owner only. In the
      // reverse order, the second call would also remove the owner's read access.
      keyFile.setReadable(false, false);
      keyFile.setReadable(true, true);
    } catch (java.security.GeneralSecurityException e) {
      // Security failures are wrapped in ExtendedException; any other exception is printed and
      // rethrown as is.
      throw new ExtendedException(e);
    } catch (java.lang.Exception ex) {
      ex.printStackTrace();
      throw ex;
    }
  }

  /**
   * Generate a password to use to password protect access to the REST API
   * @return The generated password.
   */
  private static String generateApiPassword(String seed) throws ExtendedException {

    String pwd = null;
    try {

      SecureRandom secureRandom = JvmSupportManager.getJvmSupportInterface().getSecureRandom();
      int pwdSize = 16;
      byte[] randomBytes = new byte[pwdSize];
      // The password is 16 bytes from the JVM's SecureRandom, Base64-encoded into text.
      secureRandom.nextBytes(randomBytes);
      pwd = Base64.encode(randomBytes);
    } catch (java.lang.Exception e) {
      throw new ExtendedException(e);
    }
    return pwd;
  }

  /**
   * Generate a new authentication file using config values.
   */
  public static String generateAuth(String seed, String keyFname, String authFname) {

    AuthenticationData authData = new AuthenticationData();

    ReliableFileOutputStream rfos = null;
    try {
      // If the key file is missing or unreadable, the failure lands in the catch blocks below and
      // the method returns null.
      Encryption.loadDefaultKey(keyFname);

      String passwd = generateApiPassword(seed);
      authData.setApiPassword(passwd);

      // Use ReliableFileOutputStream to ensure authentication.xml is closed and flushed
 	    rfos = new ReliableFileOutputStream(authFname);
 	    authData.writeTo(rfos);
 	    rfos.close();

      // The authentication.xml shouldn't be readable by users other than owner
      java.io.File authFile = new java.io.File(authFname);
      // Same owner-only permission sequence as for the key file.
      authFile.setReadable(false, false);
      authFile.setReadable(true, true);

      return passwd;
    } catch (java.io.IOException ioe) {
      // Every failure yields null instead of an exception, and callers test for null.
      return null;
    } catch (java.lang.Exception e) {
      return null;
    }
  }

  public static String getKey(String keyFname) {
    try {
      // Returns the key as text; any failure is printed and turned into null.
      return Encryption.readKeyAsStringFromFile(keyFname);
    }
    catch(Exception e) {
    	e.printStackTrace();
    	return null;
    }
  }

  public static String getCurrentAuth(String keyFname, String authFname)  {
    AuthenticationData authData = new AuthenticationData();
    FileInputStream fis = null;
    String apiPass = null;
    try {
      Encryption.loadDefaultKey(keyFname);
      fis = new FileInputStream(new java.io.File(authFname));
      authData.loadFrom(fis);

      apiPass = authData.getApiPassword();
      fis.close();
      return apiPass;
    } catch (Exception ex) {
      // A failure is logged as a warning and null is returned, which isServerUp reads as the
      // server being unreachable.
      s_logger.log(Level.WARNING, "Failed to get current authentication values, error: " + ex.getMessage());
      return null;
    }
  }
}
