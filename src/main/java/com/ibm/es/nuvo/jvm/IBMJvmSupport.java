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
* JVM support using the FIPS JCE provider by default.
*/
public class IBMJvmSupport implements JvmSupportInterface {
    
    private static final String copyright =
                    "Acme Confidential OCO Source Materials " +
                    "\u00a9 Copyright Acme Ltd. 2006, 2012." +
                    "   US Government Users Restricted Rights - Use, duplication or disclosure restricted by" +
                    " GSA ADP Schedule Contract with Acme Ltd.";
    
    private static final String CipherProvider  = "IBMJCEFIPS";

    private static final String RandomAlgorithm = "IBMSecureRandom";
    
    /**
     * Volatile lets the unsynchronized read inside later calls see the flag written under the
     * lock.
     */
    private volatile boolean providerInserted = false;
    
    private Logger s_logger = Logger.getLogger(IBMJvmSupport.class.getName());

    /**
     * If override is turned on, then the system property com.filenet.css.securityprovider
     * is checked for the provider class name.
     * 
     * If override is not turned on, a new IBMJCEFIPS provider is inserted into Security providers
     * at the first position.
     * @throws InstantiationException 
     * @throws IllegalAccessException 
     * @throws ClassNotFoundException 
     * 
     */
    private synchronized void initializeEncryptionProvider() throws IllegalAccessException, InstantiationException, ClassNotFoundException {
        // The insertion is done once per instance; later calls return here without touching the
        // provider list.
        if (providerInserted)
            return;
        
        boolean lg = s_logger.isLoggable(Level.FINE);    // fine traces        

        boolean override = false;

        String osp = System.getProperty("com.filenet.css.override.securityprovider");
        
        if (osp != null && osp.length() > 0) {
            // Any text other than "true", ignoring case, leaves override off and the default
            // provider is inserted.
            override = Boolean.valueOf(osp).booleanValue();
        }
        
        // insert real implementation only if we do not need to override
        if (!override) {
            // Loading by name keeps this class usable where the provider class is absent until
            // this runs; then ClassNotFoundException reaches the caller and the flag stays false,
            // so the next call tries again.
            Class providerClass = Class.forName("com.ibm.crypto.fips.provider.IBMJCEFIPS");
            Provider provider = (Provider) providerClass.newInstance();
            // Position 1 makes this provider the first choice for lookups that name no provider,
            // across the whole JVM.
            Security.insertProviderAt(provider, 1);
                    
            if (lg) s_logger.fine("initializeEncryptionProvider using default=" + provider);
        }
        else {
            // if we are overriding with an empty string we bypass insertion into providers.        
            String securityProvider = System.getProperty("com.filenet.css.securityprovider");
            
            if (lg) s_logger.fine("initializeEncryptionProvider com.filenet.css.securityprovider=" + securityProvider);
            
            // With override on and this property empty or unset, no provider is inserted at all,
            // yet the flag below is still set.
            if (securityProvider != null && securityProvider.length() > 0) {
                Class providerClass = Class.forName(securityProvider);
                Provider provider = (Provider) providerClass.newInstance();
                Security.insertProviderAt(provider, 1);
                if (lg) s_logger.fine("initializeEncryptionProvider using override=" + provider.toString());
            }
        }
        
        providerInserted = true;
    }
    
    @Override
    public Cipher getCipherFor(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, IllegalAccessException, InstantiationException, ClassNotFoundException {
        // make sure encryption provider is initialized
        initializeEncryptionProvider();
        // The provider is named explicitly, so this throws NoSuchProviderException when the named
        // provider is not installed, even if another one offers the algorithm.
        return Cipher.getInstance(algorithm, getCipherProvider());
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
    public KeyGenerator getKeyGeneratorFor(String algorithm) throws NoSuchAlgorithmException, NoSuchProviderException, IllegalAccessException, InstantiationException, ClassNotFoundException {
        // make sure encryption provider is initialized
        initializeEncryptionProvider();
        return KeyGenerator.getInstance(algorithm, getCipherProvider());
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
    public SecureRandom getSecureRandom() throws NoSuchAlgorithmException, NoSuchProviderException, IllegalAccessException, InstantiationException, ClassNotFoundException {
        // make sure encryption provider is initialized
        initializeEncryptionProvider();

        String _RandomAlgorithm = RandomAlgorithm;
        
        // A non-empty system property replaces the default algorithm name; it is read on every
        // call.
        String value = System.getProperty("com.filenet.css.randomalgorithm");
        
        if (value != null && value.length() > 0) {
            _RandomAlgorithm = value;
        }

        if (s_logger.isLoggable(Level.FINE)) s_logger.fine("getSecureRandom: " + _RandomAlgorithm);
        
        // Both the algorithm and the provider are named, so each must be available or this call
        // throws.
        return SecureRandom.getInstance(_RandomAlgorithm, getCipherProvider());
    }

    /**
     * Asks for the cipher provider. The system property com.filenet.css.cipherprovider
     * overrides the default provider name when set.
     * 
     * @return the name of the provider to use for creating the cipher
     */
    private String getCipherProvider() {
        String _CipherProvider = CipherProvider;
        
        // Read on every call, so changing the property at run time switches provider for later
        // requests.
        String value = System.getProperty("com.filenet.css.cipherprovider");
        
        if (value != null && value.length() > 0) {
            _CipherProvider = value;
        }
        
        if (s_logger.isLoggable(Level.FINE)) s_logger.fine("getCipherProvider: " + _CipherProvider);
        
        return _CipherProvider;
    }
    
    /**
     * Attempts to dump the current VM's heap without actually crashing the JVM.  This
     * implementation does this by calling 
     * <code>com.ibm.jvm.Dump.HeapDump()</code> using reflection.
     * 
     */
    @Override
    public void takeHeapDump() throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        System.gc();
        Method heapDump = null;
        // Unlike the generic support, reflection failures are not wrapped here but thrown as they
        // are.
        Class dumpClass = Class.forName("com.ibm.jvm.Dump");
        Class[] classArgs = null;
        heapDump = dumpClass.getMethod("HeapDump", classArgs);
        Object[] args = null;
        heapDump.invoke(null, args);
    }

    /**
     * Attempts to dump the current VM's classes and threads without actually 
     * crashing the JVM.  This implementation does this by calling 
     * <code>com.ibm.jvm.Dump.JavaDump()</code> using reflection.
     * 
     */
    @Override
    public void takeJavaDump() throws Exception {
        System.gc();
        Method javaDump = null;
        Class dumpClass = Class.forName("com.ibm.jvm.Dump");
        Class[] classArgs = null;
        javaDump = dumpClass.getMethod("JavaDump", classArgs);
        Object[] args = null;
        javaDump.invoke(null, args);
    }

}
