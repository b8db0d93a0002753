package com.ibm.ecmts.common.config.validation;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.api.Repository;
import com.ibm.ecmts.common.config.meta.CFGAnnotation;
import com.ibm.ecmts.common.rest.RestProxy;
import com.ibm.es.nuvo.common.Message;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StateValidator implements Validator {
	private static final Logger logger = Logger.getLogger(StateValidator.class.getName());
	@Override
	public String getDescription() {
		Message m = new com.ibm.es.nuvo.common.Message("D0117E.SERVER_UP_USE_CLI_RES");
		return m.getFormattedText();
	}

	@Override
	public void validate(CFGAnnotation annotation, Repository repository, Object value, Method method) throws ValidationException {
		// only editable properties that require a restart depend on the server state
		if ( annotation.restart() && annotation.editable() )
			checkServerState(method.getName());
	}
	
	/**
	 * methodName is expected to start with a three-letter prefix such as "set". The remainder is
	 * decapitalised for the message, so "setFoo" becomes "foo".
	 */
	public static void checkServerState(String methodName) throws ValidationException {
		// Inside a running server, restart-bound edits are always rejected.
		if (CFG.runtimeMode == CFG.RuntimeMode.SERVER) {
			String name = methodName;
			throw new RestartRequiredException(new com.ibm.es.nuvo.common.Message("D0116E.SERVER_UP_CON", name.substring(3, 4).toLowerCase()+name.substring(4)), CFG.getLocale());
		}

		//in CLI mode, ask a running server for its configuration directory and compare it with ours.
		if (CFG.runtimeMode == CFG.RuntimeMode.CLI) {
			
			// be sure the server is running
			String resp = null;
			// If both ports are below 1, no server can be pinged, so the change is allowed.
			if (CFG.System().getPort()<1 && CFG.System().getSecurePort()<1)
				return;
			
			// Any failure to ping is treated as the server being down, and the change is allowed.
			try {
				resp = RestProxy.getPingServer().getServerInspection().pingServer();
			} catch (Exception e) {
				logger.log(Level.FINEST, "Failed to call ping...,server appears to be down");
			}

			if (resp!=null)
			{
				int indextOfConfigPath = resp.indexOf("Configuration directory:");
				
				//If the path is not there OR if the path is there but its the same as the one we're trying to refresh then this is a concurrent modification error
				if(indextOfConfigPath < 0 ||
				   (indextOfConfigPath > 0 && 
				   resp.substring(indextOfConfigPath+"Configuration directory:".length(), resp.indexOf("\n", indextOfConfigPath)).equals(CFG.System().getConfigPath())))
				{
					throw new ConcurrentModificationException(new com.ibm.es.nuvo.common.Message("D0116E.SERVER_UP_CON", methodName.substring(3, 4).toLowerCase()+methodName.substring(4)), CFG.getLocale());
				}
			}
		}
	}
}
