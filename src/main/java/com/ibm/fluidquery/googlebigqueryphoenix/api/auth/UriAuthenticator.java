package com.ibm.fluidquery.googlebigqueryphoenix.api.auth;

import java.io.Reader;
import java.net.URI;

/**
 * interface to represent endpoints which have their own credentials endpoints
 */
public interface UriAuthenticator extends AuthMethod {

	/**
	 * Builds the credentials endpoint URI from the context and the current url.
	 */
	URI resolveUri(AuthContext context, String existingUrl);

	boolean loadConfig(URI url, Reader reader, Credentials2 prompter);
}
