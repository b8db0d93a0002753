/*
 * Hands out one admin handler per collection id and caches it, so repeat requests for the same
 * collection get the same handler object. The factory is a lazily created singleton, and its
 * handler methods are synchronized on it, so the lookup and the insert happen as one step. A
 * request without a collection id gets a new handler each time, and that handler is never cached.
 */
package com.ibm.es.nuvo.inyo.admin;

import com.ibm.es.nuvo.inyo.util.InyoException;
import com.ibm.es.nuvo.inyo.util.InyoFactory;
import com.ibm.es.nuvo.inyo.util.InyoHandler;
import com.ibm.es.nuvo.inyo.util.InyoTracer;
import com.ibm.es.nuvo.inyo.util.InyoUtil;

import java.util.Hashtable;

/** This class is a part of INYO Server API. It follows Factory pattern. This Factory class is responsible for management of Admin handlers.
 *
 */
 
public class InyoAdminFactory extends InyoFactory {

	private static final String copyright =
	"Sample Vendor Confidential OCO Source Materials \u00a9 Copyright Sample Vendor Ltd. 2006, 2012.   " +
		"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Ltd.";
	private static final String className = InyoAdminFactory.class.getName();

	/**
	 * Keyed by collection id; an entry stays until removeHandler is called with a request for the
	 * same id.
	 */
	private Hashtable<String, InyoHandler> handlerTable = new Hashtable<String, InyoHandler>(30);
	private static InyoAdminFactory ownInstance = null;

	public static synchronized InyoFactory getInstance(){
		InyoTracer.entering(className, "getInstance");
		if (ownInstance == null)
			ownInstance = new InyoAdminFactory();
		InyoTracer.exiting(className, "getInstance");
		return ownInstance;
	}

	public synchronized InyoHandler getHandler (Hashtable params) throws InyoException {
		InyoTracer.entering(className, "getHandler");

		String col = InyoUtil.getCollectionIdFromRequest(params);
		InyoHandler handle = null;
		try {
			if (col != null)
				handle = handlerTable.get(col);
			if (handle == null){
				// Debug and profile state are applied only here, when the handler is built; a
				// cached handler is returned as it is.
				handle = new CollectionAdmin(col);
				if (col != null)
					handlerTable.put(col, handle);
				if (debug)
					handle.setDebugState(true);
				if (profile)
					handle.setProfileState(true);
			}
		}
		catch (Exception x){
			// Any failure, including one from the CollectionAdmin constructor, is rethrown wrapped
			// in an InyoException.
			throw new InyoException (x);
		}
		InyoTracer.exiting(className, "getHandler");
		return handle;
	}

	public synchronized void removeHandler (Hashtable params) throws InyoException {
		InyoTracer.entering(className, "removeHandler");
		String colId = InyoUtil.getCollectionIdFromRequest(params);
		// A request without a collection id removes nothing.
		if (colId != null)
			handlerTable.remove(colId);
		InyoTracer.exiting(className, "removeHandler");
	}

	public void shutdown() throws InyoException {

	}

	private InyoAdminFactory(){

	}
}
