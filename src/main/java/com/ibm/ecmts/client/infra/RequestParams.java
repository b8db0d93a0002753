package com.ibm.ecmts.client.infra;

import com.ibm.ecmts.client.api.TextSearchServer;
import com.ibm.ecmts.client.exceptions.ClientVersionNotFoundException;

import java.util.List;

/**
 * The header parameters of one request to the server, written by Request.buildRequest. The
 * version is the client's own, read from its manifest (TextSearchServer.getClientVersion()).
 */
public class RequestParams {
	private String action;
	private String actionType;
	private String colId;
	private String token;
	private String locale;
	private String host;
	private String version;
	private List<String> specialParms;

	/**
	 * @param action the action, e.g. "getStatus"
	 * @param actionType the handler on the server: "update", "select", "admin" or "monitor"
	 * @param colId the collection id, or null when the action is not for a collection
	 * @param token the authorization token
	 * @param locale the locale of the messages
	 * @param host the host name of the server
	 */
	public RequestParams(String action, String actionType, String colId, String token, String locale, String host) {
		this.action = action;
		this.actionType = actionType;
		this.colId = colId;
		this.token = token;
		this.locale = locale;
		this.host = host;
		// A missing client version does not fail the request. The request is still built, and
		// getVersion returns null.
		try {
			this.version = TextSearchServer.getClientVersion();
		} catch (ClientVersionNotFoundException e) {
			// without a client manifest (which the ping client does not need) the version stays null
		}
	}

	public String getAction() {
		return action;
	}

	public String getActionType() {
		return actionType;
	}

	public String getColId() {
		return colId;
	}

	public String getToken() {
		return token;
	}

	public String getLocale() {
		return locale;
	}

	public String getHost() {
		return host;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * This is null until setSpecialParms is called, because the constructor never sets it.
	 */
	public List<String> getSpecialParms() {
		return specialParms;
	}

	/**
	 * The list is kept, not copied, so later changes the caller makes to it show up in this
	 * request.
	 */
	public void setSpecialParms(List<String> specialParms) {
		this.specialParms = specialParms;
	}
}
