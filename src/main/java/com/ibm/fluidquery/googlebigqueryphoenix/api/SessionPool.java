package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public abstract class SessionPool {

    /** Application pool size. */
    private int poolSize = 1;
    /**  Set when first initialized. */
    private boolean initialized = false;
    /** List of WS Sessions. */
    private Map<ServiceSession, PooledSession> sessions;
    /** session used by this pool to bootstrap connection. */
    private ServiceSession bootstrapSession = null;

    protected ServiceSession getBootstrapSession(){
        return this.bootstrapSession;
    }

    /**
     * Gets the list of Web service sessions cached by the pool.
     *
     * @return list of WS sessions.
     */
    public Collection<PooledSession> getSessions(){
        return sessions.values();
    }

    /**
     * Parse a server options string of name=value pairs separated by ';'.
     *
     * @param options string
     * @return HashMap of options name,value pairs
     */
    static HashMap<String, String> parseOptions(String options)
    {
        final HashMap<String, String> completeOptionsList = new HashMap<String, String>();
        final String[] individualOptions = options.split(";");
        for (int i = 0; i < individualOptions.length; i++)
        {
            String ithOption = individualOptions[i];
            final int eq = ithOption.indexOf('=');
            // A key must come before the '='. An entry with no '=' or with a leading '=' is stored
            // whole with an empty value. For example, "a=1;b;=x" gives a→1, b→"", and "=x"→"".
            // Empty segments inside the string map "" to "".
            if (eq > 0)
                completeOptionsList.put(ithOption.substring(0, eq), ithOption.substring(eq+1));
            else
                completeOptionsList.put(ithOption, "");
        }
        return completeOptionsList;
    }
    /**
     * Compare two sets of options.
     *
     * @param approved approved options string
     * @param sessionOptions potential sessionOptions string
     * @return empty string when same, otherwise +,-, and changed options
     */
    static String diffOptions(String approved, String sessionOptions){

        // Get List of options and values for each
        final HashMap<String, String> l1 = parseOptions(approved);
        final HashMap<String, String> l2 = parseOptions(sessionOptions);
        // Loop through one set, compare to other
        final StringBuilder sb = new StringBuilder(512);
        // Keys only in the approved set are written as "-k=v;", and changed values as "k=old ->
        // new;". Keys only in the session set are written as "+k=v;". For example, approved
        // "a=1;b=2" against "a=3;c=4" gives "a=1 -> 3;-b=2;+c=4;" in hash-map order.
        for (String key1 : l1.keySet())
        {
            // Option present in both?
            final String v1 = l1.get(key1);
            final String v2 = l2.get(key1);
            if (v2 == null)
            {
                // Missing
                sb.append('-' + key1 + '=' + v1 + ';');
            }
            else
            {
                // It's present -- Validate
                l2.remove(key1);  // so we don't check again below
                if (!v2.equals(v1))
                    sb.append(key1 + '=' + v1 + " -> " + v2 + ';');
            }
        }
        // Any left over (to be added)?
        for (String key2 : l2.keySet())
        {
            final String v2 = l2.get(key2);
            sb.append('+' + key2 + '=' + v2 + ';');
        }
        return sb.toString();
    }


    /**
     * Attach a web service session to the request context, creating the
     * bootstrap session on first use.
     *
     * @param context the request context
     * @return the web services session to be used.
     */
    synchronized ServiceSession attach(RequestContext context) {
        ServiceSession result = null;

        final ConnectionProperties2 connProps = context.getSessionOptions();
        final AsyncLogBuilder logBuilder = context.getRowTracer();
        final int wsPoolSize = connProps.getInteger("WSPoolSize");

        // 1. Initializes pool
        if (!initialized)
        {
            // The pool size is fixed by the first attach; later different values only produce a
            // warning.
            poolSize = wsPoolSize;
            this.sessions = new HashMap<ServiceSession, PooledSession>(this.poolSize);
            // Initialize bootstrap session.
            this.bootstrapSession = this.createSession(context);
            this.initialized = true;


            if (logBuilder.isEnabledFor(Level.FINE)) {
               logBuilder.newEntry().
                       withField("wsPoolSize", Integer.valueOf(poolSize)).
                       withFlag("bootstrapping", true).
                       withField("session", Long.valueOf(bootstrapSession.getSessionId())).
                       log(Level.FINE, "PhoenixRequestPool.attach");
            }
            // Return the first/bootstrap session
            return this.bootstrapSession;
        }
        // 2.  Check WSPoolSize against existing value
        if (poolSize != wsPoolSize) {
            context.sendOrQueue(context.getErrorFactory().valueError("WSPoolSize",
                    wsPoolSize,
                    this.poolSize));
            if (logBuilder.isEnabledFor(Level.CONFIG))
            {
                logBuilder.newEntry().
                        withText("Web Service Session pool already initialized. Ignoring wsPoolSize option.").
                        withField("current-wsPoolSize", Integer.valueOf(this.poolSize)).
                        withField("ignored-wsPoolSize", Integer.valueOf(wsPoolSize)).
                        log(Level.CONFIG, "PhoenixRequestPool.attach");
            }

        }
        // 3. Look for the least-used session.
        PooledSession leastFilled = null;

        boolean reusingBootStrapSession = false;
        // The bootstrap session is registered in the map only on the first attach after
        // initialization, with useCount 1 for the initial attach, and the count becomes 2 after
        // the increment below.
        if(this.bootstrapSession != null && !sessions.containsKey(this.bootstrapSession)){
            reusingBootStrapSession = true;
            leastFilled = new PooledSession();
            leastFilled.session = bootstrapSession;
            leastFilled.useCount = 1;
            sessions.put(leastFilled.session, leastFilled);
        }else{
            // The least-used search runs only when the pool is full; until then a new session is
            // created.
            if (sessions.size() == poolSize)
            {
                for (PooledSession request: this.sessions.values())
                {
                    // First one yet unused?
                    if (leastFilled == null || request.useCount < leastFilled.useCount)
                        leastFilled = request;
                }

            }

        }
        // 4. Use Least-filled or create new request
        if (leastFilled == null)
        {
            // Create and register web service session.
            leastFilled = new PooledSession();
            leastFilled.session = createSession(context);
            sessions.put(leastFilled.session, leastFilled);
        }

        // Check logon options compatibility
        final String leastFilledOpts = leastFilled.session.getOptionsText();

        // A pooled session is reused only when its stored options text equals the requester's. Any
        // difference is thrown as error 9090, with the diff string giving the details.
        if (!leastFilledOpts.equals(connProps.getSecondaryText()))
        {
            final String diffs = diffOptions(leastFilled.session.getOptionsText(), connProps.getSecondaryText());
            if (logBuilder.isEnabledFor(Level.FINE))
            {
                logBuilder.newEntry().
                        withPair("leastFilled.request", leastFilled.session.getOptionsText()).
                        withPair("sessionOptions", connProps.getSecondaryText()).
                        withPair("diffs", diffs).
                        log(Level.FINE, "PhoenixRequestPool.attach");
            }
            throw SqlErrors.create(9090, new Object[] { "configuration", diffs });
        }
        // Increment use count and reuse
        leastFilled.useCount++;
        result = leastFilled.session;

        if (logBuilder.isEnabledFor(Level.FINE))
        {
            logBuilder.newEntry().
                    withFlag("reusingBootstrapSession", reusingBootStrapSession).
                    withField("useCount", Integer.valueOf(leastFilled.useCount)).
                    withField("request", Long.valueOf(leastFilled.session.getSessionId())).
                    log(Level.FINE, "PhoenixRequestPool.attach");
        }

        return result;
    }


    /**
     * Detach a web service request.
     *
     * @param context the request context
     */
    synchronized void detach(RequestContext context){
        final ServiceSession session = context.getConnection();
        // Decrement use count if found
        final AsyncLogBuilder lb = context.getRowTracer();
        if (session == null)
        {
            if (lb.isEnabledFor(Level.FINE))
            {
                lb.newEntry().
                        withPair("session", (String)null).
                        log(Level.FINE, "PhoenixRequestPool.detach");
            }
            return;
        }
        if (this.sessions.containsKey(session))
        {
            // Get entry and decrement count
            final PooledSession entry = this.sessions.get(session);
            // The subclass releases the session before the count drops. The count is clamped at
            // zero so repeated detaches cannot leave it negative.
            releaseSession(context);
            entry.useCount--;
            if (lb.isEnabledFor(Level.FINE))
            {
                lb.newEntry().
                        withField("newUseCount", Integer.valueOf(entry.useCount)).
                        withField("session", Long.valueOf(session.getSessionId())).
                        log(Level.FINE, "PhoenixRequestPool.detach");
            }
            if (entry.useCount < 0)
                entry.useCount = 0;

        }
        else
        {
            // Release any new request created too
            if (lb.isEnabledFor(Level.FINE))
            {
                lb.newEntry().
                        withField("session", Long.valueOf(session.getSessionId())).
                        log(Level.FINE, "PhoenixRequestPool.detach");
            }
            // A session not held in the map, such as the bootstrap session before any later
            // attach, is still released.
            releaseSession(context);
        }
    }

    protected abstract ServiceSession createSession(RequestContext context);

    protected abstract void releaseSession(RequestContext context);


    /** Stores the object to keep count of each session leased out.*/
    protected class PooledSession{
        /** quick reference of the number of uses for this connection. */
        private int useCount = 0;
        /** the session associated with this web session wrapper. */
        private ServiceSession session = null;

        public ServiceSession getSession()
        {
            return this.session;
        }
    }
}
