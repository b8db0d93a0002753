/*
 * Registers keystore implementations under the provider name, choosing them from the running JVM.
 * The three static flags are computed once when the class initializes. The constructor reads them
 * to decide which KeyStore types map to which implementation class names.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.security.Provider;

public class DataDirectPkiProvider
    extends Provider {
  private static final long serialVersionUID = 1L;
  private static final String providerName = "DDPKIProvider";
  private static final boolean bouncyCastleAvailable = hasBouncyCastle();
  private static final boolean ibmVendorJvm = isIbmJvm();
  private static final boolean legacyJavaVersion = isLegacyJavaVersion();

  public static boolean isBouncyCastleAvailable() {
    return bouncyCastleAvailable;
  }

  public static String getProviderName() {
    return providerName;
  }

  protected DataDirectPkiProvider() {
    super(providerName, 1.0, "DataDirect PKI Provider for PCKS12 keystores");
    // On an IBM JVM the SSO type is always mapped, and PKCS12 only when the Java version is not 6
    // or 7. On other JVMs both are mapped only if Bouncy Castle loads; otherwise no KeyStore type
    // is registered.
    if (ibmVendorJvm) {
      if (!legacyJavaVersion) {
        put("KeyStore.PKCS12", "com.ibm.fluidquery.googlebigqueryutil.DDPKCS12KeyStoreProviderIBM");
      }
      put("KeyStore.SSO", "com.ibm.fluidquery.googlebigqueryutil.DDOraSSOWalletKeystoreProviderIBM");
    } else if (bouncyCastleAvailable) {
      put("KeyStore.PKCS12", "com.ibm.fluidquery.googlebigqueryutil.DDPKCS12KeyStoreProvider");
      put("KeyStore.SSO", "com.ibm.fluidquery.googlebigqueryutil.DDOraSSOWalletKeystoreProvider");
    }
  }

  private static boolean hasBouncyCastle() {
    try {
      Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
      return true;
    } catch (Exception e) {
    }
    return false;
  }

  private static boolean isIbmJvm() {
    String vendor = System.getProperty("java.vendor");
    return (vendor != null && vendor.contains("IBM"));
  }

  private static boolean isLegacyJavaVersion() {
    String version = System.getProperty("java.version");
    // For example "1.7.0_80" splits into 1, 7 and 0_80 and returns true, while "1.8.0" gives 8 and
    // returns false, and "11.0.2" fails the prefix test and returns false.
    if (version != null && version.startsWith("1.")) {
      String[] components = version.split("\\.");
      return "6".equals(components[1]) || "7".equals(components[1]);
    }
    return false;
  }

}
