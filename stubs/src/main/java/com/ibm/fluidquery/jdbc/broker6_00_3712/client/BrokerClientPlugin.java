/*
 * Stand-in for the broker client of the jdbc part (sqlenginemode=broker): the broker service that
 * hands out the address of an engine server is not available, so a request for an address always
 * fails. Only api.core.Session uses it; host and port are taken apart from a "host:port" address.
 */
package com.ibm.fluidquery.jdbc.broker6_00_3712.client;

import java.io.IOException;

public class BrokerClientPlugin {

    private final String loggerId;

    public BrokerClientPlugin(String loggerId, int version) {
        this.loggerId = loggerId;
    }

    /**
     * Asks the broker for the address of an engine server for the adapter.
     *
     * @throws IOException always: there is no broker to ask
     */
    public String requestCloudServerAddress(String adapterName, String preferredVersion) throws IOException {
        throw new IOException("No broker service is available for " + adapterName + " (" + loggerId + ")");
    }

    public static String getHostFromAddress(String address) {
        int colon = address.lastIndexOf(':');
        return colon < 0 ? address : address.substring(0, colon);
    }

    public static int getPortFromAddress(String address) {
        return Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
    }
}
