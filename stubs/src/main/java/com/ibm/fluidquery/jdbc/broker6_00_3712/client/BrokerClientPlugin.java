/*
 * Stand-in for the broker client of the jdbc part (sqlenginemode=broker). The broker service hands
 * out the address of an engine server for an adapter; this stand-in answers with the address that
 * the setting broker.engineServer names (a system property, "host:port" of an engine server, e.g.
 * one started with com.ibm.fluidquery.googlebigqueryphoenix.sql.server.Server), and refuses where
 * none is named. Only api.core.Session uses it; host and port are taken apart from the address.
 */
package com.ibm.fluidquery.jdbc.broker6_00_3712.client;

import java.io.IOException;

public class BrokerClientPlugin {

    /** The setting (system property) that names the engine server, as host:port. */
    public static final String ENGINE_SERVER_PROPERTY = "broker.engineServer";

    private final String loggerId;

    public BrokerClientPlugin(String loggerId, int version) {
        this.loggerId = loggerId;
    }

    /**
     * Asks the broker for the address of an engine server for the adapter.
     *
     * @return the address, host:port
     * @throws IOException when no engine server is named, or its address has no port
     */
    public String requestCloudServerAddress(String adapterName, String preferredVersion) throws IOException {
        String address = System.getProperty(ENGINE_SERVER_PROPERTY, "").trim();
        if (address.isEmpty()) {
            throw new IOException("No broker service is available for " + adapterName + " (" + loggerId
                    + "): the setting " + ENGINE_SERVER_PROPERTY + " names no engine server");
        }
        try {
            getPortFromAddress(address);
        } catch (NumberFormatException e) {
            throw new IOException("The engine server " + address + " of the setting " + ENGINE_SERVER_PROPERTY
                    + " is not host:port");
        }
        return address;
    }

    public static String getHostFromAddress(String address) {
        int colon = address.lastIndexOf(':');
        return colon < 0 ? address : address.substring(0, colon);
    }

    public static int getPortFromAddress(String address) {
        return Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
    }
}
