package com.ibm.fluidquery.googlebigqueryutil;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 *
 * This reads the java spec version from the System properties
 * and determines if it's greater than the required specification
 * for this product.
 *
 */
public class JavaVersion
{
  private static String footprint = "$Revision$";

  private static final String REQUIRED_VERSION = "1.2";

  private static boolean minimumMet = false;
  private static double specVersion;

  private JavaVersion() {}

  /**
   * Runs once at class load, so both results are fixed for the life of the JVM.
   */
  static
  {
    // The lookup runs inside doPrivileged so it is checked against this class's permissions, not
    // every caller's.
    String currentSpec =
      (String) AccessController.doPrivileged
      (new PrivilegedAction()
        {
          @Override
          public Object run()
          {
            return System.getProperty("java.specification.version");
          }
        }
      );

    // This is a string comparison, character by character. A missing property counts as meeting
    // the minimum.
    if ((currentSpec!=null) && (REQUIRED_VERSION.compareTo(currentSpec) > 0))
    {
      minimumMet = false;
    }
    else
    {
      minimumMet = true;
    }

    try
    {
      // If the spec is 1.3.1, just take is as 1.3 and if it's "1.3", just take that.
      int dot = currentSpec.indexOf('.', (currentSpec.indexOf('.')+1));
      // With no second dot the whole value parses: "1.8" gives 1.8 and "11" gives 11.0.
      if (dot == -1)
      {
        specVersion = Double.parseDouble(currentSpec);
      }
      else
      {
        specVersion = Double.parseDouble(currentSpec.substring(0, dot));
      }
    }
    catch (Exception e)
    {
      // Missing or unparsable version: fall back to 1.2
      specVersion = 1.2;
    }
  }

  /**
   * Returns whether or not the java specification version
   * meets the required version to run this product.
   */
  public static boolean isMinimumMet()
  {
    return minimumMet;
  }

  /**
   * Returns the java specification version. If the version
   * obtained from java.specification.version is missing or can't
   * be parsed, we'll return 1.2.
   */
  public static double getSpecVersion()
  {
    return specVersion;
  }

  /**
   * Returns whether File.createTempFile is available (Java 1.2 and later).
   */
  public static boolean hasTempFileSupport()
  {
    return specVersion >= 1.2;
  }
}
