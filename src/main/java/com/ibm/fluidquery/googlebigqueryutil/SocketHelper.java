/*
 * Wraps a Socket in a TracingSocket built from the connection properties, and forwards routing
 * marker and skip events to that wrapper.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.net.Socket;
import java.util.Properties;

import com.ibm.fluidquery.jdbcsnoopgooglebigquery.TracingSocket;

public final class SocketHelper
{    
    private static String footprint = "$Revision$";
    
    public static Socket createSocket(Socket s, Properties props) throws ConversionException {
        Socket socketImplForThis = null;
        try {
            socketImplForThis = new TracingSocket(s, props);
        } catch (Throwable ex){
            // Any Throwable from the wrapper, errors included, is reported as ConversionException
            // 1031.
            throw new ConversionException(1031, ex.getMessage());
        }

        return socketImplForThis;
    }

    public static void setRoutingInfo(Socket s, int protocolId, String address, boolean markAsSkip)
    {
        // The cast expects a socket returned by createSocket; any other Socket type throws
        // ClassCastException.
        TracingSocket skt = (TracingSocket ) s;
        skt.addMarkerEvent(protocolId, address, markAsSkip);
    }
    public static void setRoutingState(Socket s, int connectionId, int state, String endhost) {
        TracingSocket skt = (TracingSocket ) s;
        skt.addSkipEvent(connectionId, state, endhost);
    }
}
