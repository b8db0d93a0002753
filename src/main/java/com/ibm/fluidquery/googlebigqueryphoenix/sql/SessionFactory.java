package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import java.util.HashMap;
import java.util.Map;

/**
 * The open sessions of the engine, by database and session id, for the drivers and hosts that
 * reach a session by the ids its connect response gave.
 */
public final class SessionFactory
{
    /**
     * Every access is in a static synchronized method, so the class lock guards the map.
     */
    private static final Map<String, Connection2> SESSIONS = new HashMap<String, Connection2>();

    private SessionFactory() {
    }

    private static String key(int databaseId, long sessionId) {
        // Example: database 3 and session 42 give the key "3/42".
        return databaseId + "/" + sessionId;
    }

    static synchronized void register(Connection2 session) {
        SESSIONS.put(key(session.database.id, session.id), session);
    }

    static synchronized void unregister(Connection2 session) {
        SESSIONS.remove(key(session.database.id, session.id));
    }

    /** The session with the given ids. */
    public static synchronized Connection2 getDatabase(int databaseId, long sessionId) {
        Connection2 session = SESSIONS.get(key(databaseId, sessionId));
        if (session == null) {
            throw com.ibm.fluidquery.googlebigqueryphoenix.sql.error.ErrorFactory.create(1301,
                    "no session " + key(databaseId, sessionId));
        }
        return session;
    }

    /**
     * The session a connect response described: its id and what {@code Result.getSessionInfo}
     * tells of it.
     */
    public static synchronized Connection2 create(long sessionId, String sessionInfo) {
        // Matches on the session id alone; if two databases have a session with that id, whichever
        // the map yields first is returned. sessionInfo appears only in the error text.
        for (Connection2 session : SESSIONS.values()) {
            if (session.id == sessionId) {
                return session;
            }
        }
        throw com.ibm.fluidquery.googlebigqueryphoenix.sql.error.ErrorFactory.create(1301,
                "no session " + sessionId + " (" + sessionInfo + ")");
    }
}
