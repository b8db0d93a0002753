/*
 * Runs a Kerberos handshake through the Java GSS-API, then negotiates a protection layer and
 * unwraps protected data. login is called by the first two constructors. It picks a Subject (the
 * caller's, an empty one on the native Windows path, or one from a LoginSession) and creates the
 * GSS context under it, while the third constructor uses a given credential instead. Tokens are
 * then exchanged either through transform, which also collects realm, user name and ticket keys
 * from the Subject, or through initSecContext, which hands over to negotiateQop once the context
 * is established. cleanup disposes the credential and context and logs out.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

public class KerberosContext extends ByteTransformer
{
	private static String footprint = "$Revision$";

	public static final int ENCTYPE_DES_CBC_CRC = 1;
	public static final int ENCTYPE_DES_CBC_MD5 = 3;
	public static final int ENCTYPE_DES3_CBC_SHA1 = 16;
	public static final int ENCTYPE_AES256_CTS = 18;
	public static final int ENCTYPE_RC4_HMAC = 23;
	/**
	 * These are bit flags for protection layers, and negotiateQop tests them against the server's
	 * offered mask. ALL is the union of the three non-zero flags (4|2|1 = 7).
	 */
	public static final byte SECURITY_LAYER_CONFIDENTIALITY = 4;
	public static final byte SECURITY_LAYER_INTEGRITY = 2;
	public static final byte SECURITY_LAYER_NONE = 1;
	public static final byte SECURITY_LAYER_UNSPECIFIED = 0;
	public static final byte SECURITY_LAYER_ALL = 7;

	private Subject subject;
	LoginSession loginContext;
	/**
	 * A single GSSManager is shared by all instances.
	 */
	private static GSSManager gssManager =  GSSManager.getInstance();
	private GSSName serviceName;
	private GSSCredential credential;
	private GSSContext gssContext;
	private MessageProp msgProp;
	private int wrapSizeLimit;
	private int protectionLevel;
	/**
	 * The empty token is passed as the first input token, so the handshake starts with no server
	 * data.
	 */
	private static byte[] emptyToken = new byte[0];
	/**
	 * Holds the input token on entry to transform and the produced token afterwards, so the
	 * privileged action can read and replace it.
	 */
	private byte[] outToken = null;
	/**
	 * Optional bytes appended after the four-byte protection reply in negotiateQop.
	 */
	private byte[] pendingPayload = null;
	private byte[] sessionKey;
	private long sessionKeyType;
	private String realm;
	private String username;
	private byte[] ticketBytes = null;
	private byte[] ticketSessionKey = null;
	private long ticketKeyType;
	private long[] ticketTimes = null;
	/**
	 * completed and contextEstablished together hold the initSecContext stage: token exchange,
	 * then one protection negotiation, then refusal until resetNegotiation.
	 */
	private boolean completed = false;
	private boolean contextEstablished = false;

	public void setPendingMessage(String message)
	{
		// The message is encoded with the platform default charset.
		pendingPayload = message.getBytes();
	}

	public byte[] getSessionKey()
	{
		return sessionKey;
	}

	public long getSessionKeyType()
	{
		return sessionKeyType;
	}

	public String getRealm()
	{
		return realm;
	}

	public String getUsername()
	{
		return username;
	}

	public byte[] getTicket()
	{
		return ticketBytes;
	}

	public byte[] getTicketSessionKey()
	{
		return ticketSessionKey;
	}

	public long getTicketKeyType()
	{
		return ticketKeyType;
	}

	public long[] getTicketTimes()
	{
		return ticketTimes;
	}

	public void login(String servicePrincipal, String loginConfigName, Boolean skipCallerSubject) throws ConversionException
	{
		try {
			Boolean useNativeLib = false;
			String osName = System.getProperty("os.name");
			// The native path is taken only on Windows, and only when
			// ddtek.security.jgss.issue.login contains false, or when sun.security.jgss.native is
			// true and sun.security.jgss.lib is unset or names sspi_bridge.
			if (osName.contains("Windows")) {
				String p = System.getProperty("ddtek.security.jgss.issue.login");
				if ((null != p) && (p.toLowerCase().contains("false"))) {
					useNativeLib = true;
				} else if (Boolean.getBoolean("sun.security.jgss.native")) {
					String library = System.getProperty("sun.security.jgss.lib");
					if ((null == library) || (library.toLowerCase().contains("sspi_bridge"))) {
						useNativeLib = true;
					}
				}
			}
			if (useNativeLib) {
				// The service is named by the part before the first @. Realm and user come from
				// the USERDNSDOMAIN variable and the user.name property, and the Subject stays
				// empty.
				String[] splitAroundAt = servicePrincipal.split("@", 2);
				serverName = splitAroundAt[0];
				realm = System.getenv("USERDNSDOMAIN");
				username = System.getProperty("user.name");
				subject = new Subject();
				// Here the name is typed as a host-based service, while the JAAS path below passes
				// no name type.
				serviceName = gssManager.createName(serverName, GSSName.NT_HOSTBASED_SERVICE);
				credential = gssManager.createCredential(1);
				Oid oid = new Oid("1.2.840.113554.1.2.2");
				gssContext = gssManager.createContext(serviceName, oid, credential, 0);
				gssContext.requestMutualAuth(true);
			}
			else {
				// With skipCallerSubject the caller's Subject is not looked up here, so a
				// LoginSession login is tried first.
				if (skipCallerSubject) {
					subject = null;
				}
				else {
					AccessControlContext acc = AccessController.getContext();
					subject = (Subject)AccessController.doPrivileged(new PrivilegedExceptionAction() {
						public Subject getCallerSubject() throws ConversionException {
							return Subject.getSubject(AccessController.getContext());
						}

						public Object run() throws Exception {
							return getCallerSubject();
						}
					}, acc);
				}
				if (subject == null) {
					try {
						loginContext = new LoginSession(loginConfigName);
						subject = loginContext.getSubject();
						if (loginConfigName != null)
							loginContext.loginContextName = loginConfigName;
					}
					catch (ConversionException ce) {
						// If the login fails, skipCallerSubject gets a second chance with the
						// caller's Subject. Only when no Subject is found at all is the login
						// error rethrown.
						if (skipCallerSubject) {
							AccessControlContext acc = AccessController.getContext();
							subject = (Subject)AccessController.doPrivileged(new PrivilegedExceptionAction() {
								public Subject getCallerSubject() throws ConversionException {
									return Subject.getSubject(AccessController.getContext());
								}

								public Object run() throws Exception {
									return getCallerSubject();
								}
							}, acc);
						}
						if (subject == null)
							throw ce;
					}
				}
				// The name, credential and context are created inside doAs, so the GSS calls run
				// with the chosen Subject in the access control context.
				Subject.doAs(subject, new PrivilegedExceptionAction() {
					public Subject initGssContext() throws GSSException {
						serviceName = gssManager.createName(serverName, null);
						credential = gssManager.createCredential(1);
						Oid oid = new Oid("1.2.840.113554.1.2.2");
						gssContext = gssManager.createContext(serviceName, oid, credential, 0);
						gssContext.requestMutualAuth(true);
						return null;
					}

					public Object run() throws Exception {
						return initGssContext();
					}
				});
			}
		}
		catch (SecurityException e) {
			// All setup failures map to code 1026 with the underlying message. For a privileged
			// action, the message of the wrapped exception is used.
			throw new ConversionException(1026, e.getMessage());
		}
		catch (PrivilegedActionException e) {
			throw new ConversionException(1026, e.getException().getMessage());
		}
		catch (GSSException e) {
			throw new ConversionException(1026, e.getMessage());
		}
	}

	public KerberosContext(String servicePrincipal, String loginConfigName)	throws ConversionException
	{
		super(servicePrincipal);
		login(servicePrincipal, loginConfigName, false);
	}

	public KerberosContext(String servicePrincipal, String loginConfigName, Boolean skipCallerSubject)	throws ConversionException
	{
		super(servicePrincipal);
		login(servicePrincipal, loginConfigName, skipCallerSubject);
	}

	public KerberosContext(String servicePrincipal, String loginConfigName, GSSCredential gssCredential) throws ConversionException
	{
		super(servicePrincipal);
		try {
			// The supplied credential is used directly and the credential field stays null, so
			// cleanup does not dispose it. No login is done, and the Subject is empty.
			subject = new Subject();
			Subject.doAs(subject, new PrivilegedExceptionAction() {
				public Subject initGssContextWithCredential() throws GSSException {
					serviceName = gssManager.createName(serverName, null);
					Oid oid = new Oid("1.2.840.113554.1.2.2");
					gssContext = gssManager.createContext(serviceName, oid, gssCredential, 0);
					gssContext.requestMutualAuth(true);
					return null;
				}

				@Override
				public Object run() throws Exception {
					return initGssContextWithCredential();
				}
			});
		}
		catch (SecurityException e) {
			throw new ConversionException(1026, e.getMessage());
		}
		catch (PrivilegedActionException e) {
			throw new ConversionException(1026, e.getException().getMessage());
		}
	}

	@Override
	public byte[] transform(byte[] inToken)
	throws ConversionException
	{
		// A null inToken starts the handshake with credential delegation requested. Later calls
		// feed in the server's previous reply.
		outToken = inToken;
		try {
			Subject.doAs(subject, new PrivilegedExceptionAction<byte[]>() {
				public byte[] negotiateToken() throws GSSException {
					if (outToken == null) {
						gssContext.requestCredDeleg(true);
						outToken = gssContext.initSecContext(emptyToken, 0, emptyToken.length);
					} else {
						outToken = gssContext.initSecContext(outToken, 0, outToken.length);
					}
					// After each step, the Subject's Kerberos principals update realm and
					// username, keeping the part before @. With several principals, the last one
					// wins.
					Iterator principalIter = subject.getPrincipals().iterator();
					while (principalIter.hasNext()) {
						Object principalObj = principalIter.next();
						if ((principalObj instanceof KerberosPrincipal)) {
							KerberosPrincipal kerberosPrincipal = (KerberosPrincipal)principalObj;
							realm = kerberosPrincipal.getRealm();
							String name = kerberosPrincipal.getName();
							int i = name.indexOf('@');
							if (i != -1) username = name.substring(0, i);
						}
					}
					// Tickets are sorted by server name. The ticket whose server equals
					// serverName@realm supplies the service session key, and one whose server
					// starts with krbtgt supplies the ticket bytes, its key and its times.
					Iterator credentialIter = subject.getPrivateCredentials().iterator();
					Object credentialObj;
					String server;
					while (credentialIter.hasNext()) {
						credentialObj = credentialIter.next();
						if ((credentialObj instanceof KerberosTicket)) {
							KerberosTicket ticket = (KerberosTicket)credentialObj;
							server = ticket.getServer().getName();
							if (server.compareTo(serverName + '@' + realm) == 0) {
								sessionKey = ticket.getSessionKey().getEncoded();
								sessionKeyType = ticket.getSessionKeyType();
							}
							else if (server.startsWith("krbtgt")) {
								ticketKeyType = ticket.getSessionKeyType();
								ticketBytes = ticket.getEncoded();
								ticketSessionKey = ticket.getSessionKey().getEncoded();
								// Auth, end and renew-till times are stored in milliseconds at
								// indexes 1 to 3. Index 0 and any absent time stay 0.
								ticketTimes = new long[4];
								Date date = ticket.getAuthTime();
								if (date != null) ticketTimes[1] = (ticketTimes[1] = date.getTime());
								date = ticket.getEndTime();
								if (date != null) ticketTimes[2] = date.getTime();
								date = ticket.getRenewTill();
								if (date != null) ticketTimes[3] = date.getTime();
							}
						}
					}
					return outToken;
				}

				@Override
				public byte[] run() throws Exception {
					return negotiateToken();
				}
			});
			return outToken;
		}
		catch (PrivilegedActionException e1) {
			// The cause is the exception raised inside the action, so its message is reported.
			throw new ConversionException(1026, e1.getCause().getMessage());
		}
	}

	@Override
	public void cleanup()
	throws ConversionException
	{
		// Every release step is attempted even if an earlier one fails. Errors are chained with
		// the newest outermost and thrown at the end, and they are kept only when JavaVersion
		// reports 1.5 or later.
		ConversionException co2 = null;
		try {
			if (credential != null)
				credential.dispose();
		}
		catch (GSSException e) {
			if (JavaVersion.getSpecVersion() >= 1.5)
				co2 = new ConversionException(1000, e.getMessage());
		}
		try {
			gssContext.dispose();
		}
		catch (GSSException e) {
			if (JavaVersion.getSpecVersion() >= 1.5)
				co2 = new ConversionException(co2, 1000, e.getMessage());
		}
		try {
			if (loginContext != null)
				loginContext.logout();
		}
		catch (ConversionException e) {
			if (JavaVersion.getSpecVersion() >= 1.5) {
				// The logout error becomes the outer exception, with the earlier GSS error as its
				// cause.
				e.initCause(co2);
				co2 = e;
			}
		}
		if (co2 != null)
			throw co2;
	}

	public boolean isEstablished()
	{
		return gssContext.isEstablished();
	}

	public boolean getMutualAuthState()
	{
		return gssContext.getMutualAuthState();
	}

	public static String getPrincipalName(String loginConfigName)
	{
		// Returns the name of the first Kerberos principal in the caller's Subject, or in a new
		// LoginSession's Subject if there is none. Any failure yields the empty string.
		String principal = "";
		AccessControlContext acc = AccessController.getContext();
		try {
			Subject subject = (Subject)AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Subject getCallerSubject() throws ConversionException {
					return Subject.getSubject(AccessController.getContext());
				}

				public Object run() throws Exception {
					return getCallerSubject();
				}
			}, acc);
			if (subject == null)
				subject = new LoginSession(loginConfigName).getSubject();
			Set principalSet = subject.getPrincipals();
			for (Iterator principalIter = principalSet.iterator(); principalIter.hasNext(); ) {
				Principal prin = (Principal)principalIter.next();
				if (prin instanceof KerberosPrincipal) {
					principal = ((KerberosPrincipal)prin).getName();
					break;
				}
			}
		}
		catch (Exception e) {
		}
		return principal;
	}

	public byte[] initSecContext(byte[] inToken, int inTokenLen, int gssQOP) throws ConversionException 
	{
		// Each call advances a state machine. GSS tokens are exchanged until the context is
		// established, the next call performs the protection negotiation, and any later call fails
		// until resetNegotiation.
		if (completed) {
			throw new ConversionException(1026, "Kerberos authentication already completed");
		}
		else if (contextEstablished) {
			return negotiateQop(inToken, inTokenLen, gssQOP);
		}
		try {
			byte[] token = gssContext.initSecContext(inToken, 0, inTokenLen);
			if (!gssContext.isEstablished()) {
				return token;
			}
			// The establishing call may or may not produce a final token. If it does not, an empty
			// array is returned, so the caller still gets a non-null reply.
			contextEstablished = true;
			if (token != null)
				return token;
			else
				return new byte[0];
		}
		catch (GSSException e) {
			throw new ConversionException(1026, e.getMessage());
		}
	}

	public byte[] negotiateQop(byte[] inToken, int inTokenLen, int gssQOP) throws ConversionException 
	{
		int bufferSize = 0;
		byte[] returnToken = new byte[1024];
		byte[] wrappedLevel = new byte[3];
		// An empty server message yields an empty reply and leaves completed unset.
		if (inTokenLen == 0)
			return new byte[0];
		msgProp = new MessageProp(0, gssContext.getConfState());
		byte[] wrappedInToken = null;
		try {
			wrappedInToken = gssContext.unwrap(inToken, 0, inTokenLen, msgProp);
		}
		catch (GSSException e) {
			throw new ConversionException(1026, e.getMessage());
		}
		if ((wrappedInToken == null) || (wrappedInToken.length < 4)) {
			throw new ConversionException(1026, "Error negotiating Quality of Protection");
		}
		// The unwrapped message has the offered layer mask in byte 0 and a 24-bit big-endian
		// maximum buffer size in bytes 1 to 3. For example, 07 00 10 00 gives mask 7 and
		// bufferSize 4096.
		wrappedLevel[0] = wrappedInToken[1];
		wrappedLevel[1] = wrappedInToken[2];
		wrappedLevel[2] = wrappedInToken[3];
		bufferSize = (wrappedInToken[1] & 0xFF) << 16 | (wrappedInToken[2] & 0xFF) << 8 | wrappedInToken[3] & 0xFF;
		byte protectionLevels = wrappedInToken[0];
		// The caller's gssQOP mask must share at least one bit with the offered mask. For example,
		// gssQOP 2 against an offer of 4 fails.
		if (0 == (gssQOP & protectionLevels)) {
			throw new ConversionException(1026, "Error negotiating Quality of Protection (QOP Required: " + protectionLevels + ")");
		}
		if ((protectionLevels & SECURITY_LAYER_CONFIDENTIALITY) != 0) {   // Get the highest quality of protection available
			protectionLevel = 4;
			msgProp.setPrivacy(true);
		}
		else if ((protectionLevels & SECURITY_LAYER_INTEGRITY) != 0) {
			// Integrity is picked only when the confidentiality bit is absent. Level 1 is used
			// when the offer has neither bit.
			protectionLevel = 2;
			msgProp.setPrivacy(false);
		}
		else {
			protectionLevel = 1;
			msgProp.setPrivacy(false);
		}
		// The reply is the chosen level, then the server's own three size bytes, then any pending
		// payload, which must fit in the remaining 1020 bytes of the buffer.
		returnToken[0] = (byte)protectionLevel;
		returnToken[1] = wrappedLevel[0];
		returnToken[2] = wrappedLevel[1];
		returnToken[3] = wrappedLevel[2];
		int wrapLength = 4;
		if ((null != pendingPayload) && (pendingPayload.length > 0)) {
			System.arraycopy(pendingPayload, 0, returnToken, 4, pendingPayload.length);
			wrapLength += pendingPayload.length;
		}
		byte[] wrappedRet = null;
		try {
			wrappedRet = gssContext.wrap(returnToken, 0, wrapLength, msgProp);
			// The limit uses the chosen level as the QOP argument and the server's buffer size as
			// the maximum output size.
			wrapSizeLimit = gssContext.getWrapSizeLimit(protectionLevel, gssContext.getConfState(), bufferSize);
		}
		catch (GSSException e) {
			throw new ConversionException(1026, e.getMessage());
		}
		completed = true;
		return wrappedRet;
	}

	public void resetNegotiation()
	{
		// Lets initSecContext start again from the token-exchange stage on the same GSS context.
		completed = false;
		contextEstablished = false;
	}

	public boolean isCompleted()
	{
		return completed;
	}

	public GSSContext getGssContext()
	{
		return gssContext;
	}

	public GSSCredential getCredential()
	{
		return credential;
	}

	public MessageProp getMessageProp()
	{
		return msgProp;
	}

	public int getWrapSizeLimit()
	{
		return wrapSizeLimit;
	}

	public int getProtectionLevel()
	{
		return protectionLevel;
	}

	@Override
	public byte[] flushBlock(byte[] data, int length) throws ConversionException
	{
		try
		{
			// Each block is unwrapped on its own with a fresh MessageProp, and failures map to
			// code 1026.
			return gssContext.unwrap(data, 0, length, new MessageProp(0, true));
		}
		catch (GSSException e)
		{
			throw new ConversionException(1026, e.getMessage());
		}
	}
}
