package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keystore that takes its password from the wallet header instead of from the caller, then loads
 * the remaining bytes as PKCS#12.
 */
public class DDOraSSOWalletKeystoreProvider extends DDPKCS12KeyStoreProvider
{

    /**
     * OracleWallet static file header
     */
    private static final char[] HEADER = new char[] 
    { 0xa1, 0xf8, 'N' };

    /**
     * Initialization vector bytes for the AES cipher.
     */
    private static final byte[] BYTES_IV_AES = new byte[] 
    { 
        (byte) 0xc0, (byte) 0x34, (byte) 0xd8, (byte) 0x31, 
        (byte) 0x1c, (byte) 0x02, (byte) 0xce, (byte) 0xf8, 
        (byte) 0x51, (byte) 0xf0, (byte) 0x14, (byte) 0x4b, 
        (byte) 0x81, (byte) 0xed, (byte) 0x4b, (byte) 0xf2 
    };
    /**
     * Initialization vector for DES cipher. All zeros.
     */
    private static IvParameterSpec desIV;

    /**
     * Initialization vector for AES cipher. See {@link #BYTES_IV_AES}.
     */
    private static IvParameterSpec aesIV;

    /**
     * The DES IV is 8 zero bytes and the AES IV is 16 fixed bytes. Both are built once per class.
     */
    static
    {
        byte[] bytes_iv = new byte[8];
        for (int i = 0; i < 8; i++)
            bytes_iv[i] = 0x00;
        desIV = new IvParameterSpec(bytes_iv);
        aesIV = new IvParameterSpec(BYTES_IV_AES);
    }

    /**
     * Loads the keystore contents from an SSO wallet stream, using the
     * password stored in the wallet itself.
     *
     * @param stream the wallet stream
     * @param password ignored
     * @throws IOException if there is an I/O or format problem with the
     * keystore data
     * @throws NoSuchAlgorithmException if the algorithm used to check or
     * decrypt the keystore cannot be found
     * @throws CertificateException if the wallet format is invalid or any of
     * the certificates in the keystore could not be loaded
     */
    @Override
    public  synchronized void engineLoad(InputStream stream, char[] password)
      throws IOException, NoSuchAlgorithmException, CertificateException 
    {
            // The password is read first and consumes the header bytes, so super.engineLoad sees
            // only the PKCS#12 data that follows.
            char[] ssoPasword = readSSOPassword(stream);
            super.engineLoad(stream, ssoPasword);
    }

  /**
   * Storing is not supported; this method does nothing.
   */
    @Override
    public  synchronized void engineStore(OutputStream stream,char[] password) throws
    IOException, NoSuchAlgorithmException, CertificateException 
    {
    }

  /**
   * Gets full wallet local/SSO password.
   *
   * @param stream the wallet stream
   * @return password of the wallet file
   */
   protected char[] readSSOPassword(InputStream stream)
     throws IOException, CertificateException 
   {
     char[] password = null;
     int p;
     boolean isLocalAutoLogin = false;

     // read header from Oracle wallet
     for (int i=0; i < 3; i++) 
     {
       // The first three bytes must match HEADER exactly, otherwise the stream is rejected.
       if ((p = stream.read()) != HEADER[i] )
         throw new CertificateException("Inavlid wallet format");
     }

     // 0x38 marks a local auto-login wallet. 0x36 and 0x37 are the only other accepted values.
     p = stream.read(); // 0x38 for local auto login wallet
     if (p == 0x38)
       isLocalAutoLogin = true;
     else if (p != 0x36 && p != 0x37)
         throw new CertificateException("Invalid wallet format");

     // read integer: the first 3 bytes must be 0, the last 5 or 6
     for (int i = 0; i < 4; i++) 
     {
       // Four bytes follow: three must be zero and the last must be 5 or 6.
       p = stream.read();
       if (i == 3)
       {
           if (p != 0x5 && p != 0x6)
               throw new CertificateException("Invalid wallet format");
       }
       else if (p != 0)
           throw new CertificateException("Invalid wallet format");
     }

     // These three bytes are skipped without being checked.
     stream.read();
     stream.read();
     stream.read();

     // The length byte picks the decoding. 65 selects a hex string with DES, 33 selects AES, and
     // any other length is used as-is.
     p = stream.read(); // length of the password

     password = new char[p];
     for (int i = 0; i < password.length; i++)
       password[i] = (char) stream.read();

     byte[] bytes_password;
     if (p == 65) 
     {
       String s_password = new String(password);
       // The password is parsed as a hex number. toByteArray may add a leading sign byte, and the
       // DES key is copied from index 1 onward.
       bytes_password = (new BigInteger(s_password, 16)).toByteArray();
     }
     else
     {
         bytes_password = new byte[p];
         for (int i = 0; i < password.length; i++)
             bytes_password[i] = (byte) password[i];
     }

     Cipher cipher = null;
     int startOffsetForDecryption = -1;

     try {
         // Retrieve password according to algorithm used.
         if (p == 65) {
           cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
           byte[] des_key = new byte[8];
           // The key is bytes 1 to 8 and the ciphertext starts at byte 9.
           System.arraycopy(bytes_password, 1, des_key, 0, 8);
           cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(des_key, "DES"),
                       desIV);
           startOffsetForDecryption = 9;
         }

         if (p == 33) {
           cipher = Cipher.getInstance("AES/CBC/NoPadding");
           byte[] aes_key = new byte[16];
           // The key is bytes 1 to 16 and the ciphertext starts at byte 17.
           System.arraycopy(bytes_password, 1, aes_key, 0, 16);
           cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aes_key, "AES"),
                       aesIV);
           startOffsetForDecryption = 17;
         }

         // For lengths other than 65 and 33 no cipher is set, and the raw bytes are used as the
         // password.
         byte[] decrypted_password = cipher == null? bytes_password : 
             cipher.doFinal(bytes_password, startOffsetForDecryption, 
                            bytes_password.length - startOffsetForDecryption);

         char[] newPassword = new char[decrypted_password.length];

         // Each byte becomes a char with sign extension, so bytes of 0x80 and above give chars
         // from 0xFF80 upward.
         for (int i = 0; i < newPassword.length; i++)
             newPassword[i] = (char)(decrypted_password[i]);

         // if local auto login, transfer char.
         if(isLocalAutoLogin) { 
             // A local auto-login wallet's password is further bound to this host and user.
             return getLocalWalletPassword(newPassword);
         } else {
             return newPassword;
         }
     } 
     catch (GeneralSecurityException se)
     {
       // Cipher failures are reported as a CertificateException, matching the format errors above.
       throw new CertificateException(se);
     }
   }

  /**
   * Gets local auto login password.
   *
   * @param keystorePassword keystore password
   * @return Password of the local auto login wallet
   */
  protected char[] getLocalWalletPassword(char[] keystorePassword)
  throws IOException
{
    // Each char keeps only its low byte.
    byte[] keystorePasswordB = new byte[keystorePassword.length];
    for (int i = 0; i < keystorePasswordB.length; i++) {
        keystorePasswordB[i] = (byte) keystorePassword[i];
    }

    try {
        // The key is host name plus user name, and the data is the decrypted password.
        byte[] hmacResult = getSha1Hash(getHostAndUserName(),
                keystorePasswordB);

        char[] localWalletPwd = new char[16];
        for (int i = 0; i < localWalletPwd.length; i++) {
            // Maps each of the first 16 HMAC bytes to a char from 1 to 127. For example, byte -1
            // gives 127 % 128 = 127, 127 % 127 = 0, and 0 + 1 = 1.
            localWalletPwd[i] = (char) (((hmacResult[i] + 128) % 128) % 127 + 1);
        }
        return localWalletPwd;
    } catch (GeneralSecurityException e) {
        throw new IOException(e.getMessage());
    }
}

  /**
   * Gets local host name + username.
   *
   * @return host name + username.
   */
  protected byte[] getHostAndUserName() throws GeneralSecurityException
  {
    String hostName = null;
    String userName = null;
    try {
      // Only the part of the host name before the first dot is used, so "db1.example" becomes
      // "db1".
      hostName = InetAddress.getLocalHost().getHostName();
      // get rid of ".domain"
      if (hostName.indexOf(".") != -1)
	  hostName = hostName.substring(0, hostName.indexOf("."));

      userName = System.getProperty("user.name");

      if (hostName != null && userName != null)
	  return (hostName + userName).getBytes();
      else
	  // no hostname and username available
	  throw new GeneralSecurityException("Not enough information for wallet creation.");	  
      
    } catch (UnknownHostException e) {
	// no hostname available
	throw new GeneralSecurityException("Not enough information for wallet creation.");
    } 
  }
  /**
   * Computes the HMAC-SHA1 of the data with the given key.
   *
   * @param keyMaterial Key
   * @param data the data to authenticate
   * @return HMAC-SHA1 of the data.
   */
  protected byte[] getSha1Hash(byte[] keyMaterial, byte[] data)
      throws GeneralSecurityException
  {
      Mac hmac = Mac.getInstance("HmacSHA1");
      hmac.init(new SecretKeySpec(keyMaterial, "HmacSHA1"));
      return hmac.doFinal(data);
  }    

}
