/*
 * Performs a JAAS login while the object is built and keeps the result for later use. It wraps the
 * installed Configuration in a DelegatingConfiguration and creates a LoginContext for the given or
 * default entry name inside a privileged action. It then logs in and stores the Subject, which
 * getSubject returns and logout ends through the same LoginContext.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class LoginSession {
    private static String footprint = "$Revision$";

    public String loginContextName = "JDBC_DRIVER_01";
    private LoginContext loginContext = null;
    private Subject subject = null;

	/**
	 * Each construction wraps whatever Configuration is installed at that moment, so several
	 * LoginSession objects stack their wrappers around one another.
	 */
	public LoginSession(String loginContextName) throws ConversionException {

        // Wrap the current JAAS configuration and install the wrapper as the static Configuration.
        Configuration.setConfiguration(new DelegatingConfiguration(Configuration.getConfiguration()));

        // A null or empty name keeps the default entry name "JDBC_DRIVER_01".
        if (null != loginContextName && 0 != loginContextName.length()) {
            this.loginContextName = loginContextName;
        }

        // Create the LoginContext within a privileged action.
        try {
            loginContext = (LoginContext) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                @Override
				public Object run() throws Exception {
                    return createLoginContext();
                }
                public LoginContext createLoginContext() throws LoginException {
                    return new LoginContext(LoginSession.this.loginContextName);
                }
            });
        } catch (PrivilegedActionException pae) {
            // doPrivileged wraps a LoginException from the LoginContext constructor in
            // PrivilegedActionException, so the original message is taken from getException.
            throw new ConversionException(1074, pae.getException().getMessage());
        } catch (SecurityException se) {
            throw new ConversionException(1026, se.getMessage());
        }

        // Perform the login and extract the Subject.
        try {
            // loginContext is non-null here because any failure to create it has already thrown.
            loginContext.login();
            subject = loginContext.getSubject();
        } catch (LoginException le) {
            throw new ConversionException(1026, le.getMessage());
        } catch (SecurityException se) {
            throw new ConversionException(1026, se.getMessage());
        }
    }

    public Subject getSubject() {
        return subject;
    }
      
    /**
     * Requires a constructed instance; the constructor either set loginContext and logged in or
     * threw.
     */
    public void logout() throws ConversionException {
        try {
            loginContext.logout();
        } catch (LoginException le) {
            throw new ConversionException(1000, le.getMessage());
        }
    }
}
