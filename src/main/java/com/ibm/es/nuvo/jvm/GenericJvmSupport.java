package com.ibm.es.nuvo.jvm;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

/**
 * Default JVM support.
 */
public class GenericJvmSupport implements JvmSupportInterface {
	
    private static final Logger s_logger = Logger.getLogger(GenericJvmSupport.class.getName());
    /**
     * This level is read once at class load, so raising the logger to FINE later does not turn
     * these traces on.
     */
    private static boolean lg = s_logger.isLoggable(Level.FINE);    // fine traces
    
    private static final String copyright =
                    "Acme Confidential OCO Source Materials " +
                    "\u00a9 Copyright Acme Ltd. 2006, 2012." +
                    "   US Government Users Restricted Rights - Use, duplication or disclosure restricted by" +
                    " GSA ADP Schedule Contract with Acme Ltd.";
    
    // Minimize traces due to provider list by doing them only once:
    private static boolean bProvidersLogged = false;
    
    @Override
    public Cipher getCipherFor(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, IllegalAccessException, InstantiationException {
    	// Providers are listed only before the first cipher request; key generator and random
    	// requests never trigger the list.
    	logProviders();
    	
        // No provider is named, so the platform picks the first installed provider that supports
        // the algorithm.
        Cipher cipher = Cipher.getInstance(algorithm);
        
        if (lg) s_logger.fine("Cipher algorithm: "+ algorithm + ", provider used: " + cipher.getProvider().getName());
        
        return cipher;
    }
    
    /**
     * Default way to create a Keygenerator.
     * 
     * @param algorithm The algorithm to use.
     * @return A keygenerator.
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    @Override
    public KeyGenerator getKeyGeneratorFor(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException, IllegalAccessException, InstantiationException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm);
        if (lg) s_logger.fine("KeyGenerator algorithm: "+ algorithm +", provider used: " + keyGenerator.getProvider().getName());
        return keyGenerator;
    }

    /**
     * Default way to create a SecureRandom.
     * 
     * @return SecureRandom
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    @Override
    public SecureRandom getSecureRandom() throws NoSuchAlgorithmException, NoSuchProviderException, IllegalAccessException, InstantiationException {

        SecureRandom random = new SecureRandom();
        
        if (lg) s_logger.fine("SecureRandom provider used: " + random.getProvider().getName());
        
        return random;
    }

    /*
     * Log the available JCE security providers
     */
    private synchronized void logProviders() {
        // The flag is set even when FINE is off at that moment, so the provider list is never
        // logged on a later call.
        if (bProvidersLogged) return;
        if (lg) {
            Provider[] providers = Security.getProviders();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i<providers.length;i+=1) {
                if (i > 0) sb.append(", ");
                sb.append(providers[i].getName());
            }
            if (sb.length() > 0) s_logger.fine("Available JVM security providers: " + sb.toString());
        }
        bProvidersLogged = true;
    }
    
    /**
     * Attempts to dump the current VM's heap without actually crashing the JVM.  This
     * default implementation does this by calling 
     * <code>com.ibm.jvm.Dump.HeapDump()</code> using reflection.
     * 
     */
    @Override
    public void takeHeapDump() throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // A collection is requested first so the dump holds less garbage.
        System.gc();
        try {
            Method heapDump = null;
            Class dumpClass = Class.forName("com.ibm.jvm.Dump");
            Class[] classArgs = null;
            heapDump = dumpClass.getMethod("HeapDump", classArgs);
            Object[] args = null;
            heapDump.invoke(null, args);
        } catch (Exception e) {
            // Any reflection failure, for example the dump class being absent on this JVM, is
            // turned into an unchecked UnsupportedOperationException carrying only the cause's
            // message.
            throw new UnsupportedOperationException("Heap dump not supported on configured JVM, error: " + e.getMessage());
        }
    }

    /**
     * Attempts to dump the current VM's classes and threads without actually 
     * crashing the JVM.  This default implementation does this by calling 
     * <code>com.ibm.jvm.Dump.JavaDump()</code> using reflection.
     * 
     */
    @Override
    public void takeJavaDump() throws Exception {
        System.gc();
        try {
            Method javaDump = null;
            Class dumpClass = Class.forName("com.ibm.jvm.Dump");
            Class[] classArgs = null;
            javaDump = dumpClass.getMethod("JavaDump", classArgs);
            Object[] args = null;
            javaDump.invoke(null, args);
        } catch (Exception e) {
            throw new UnsupportedOperationException("Java dump not supported on configured JVM, error: " + e.getMessage());
        }
    }

}
