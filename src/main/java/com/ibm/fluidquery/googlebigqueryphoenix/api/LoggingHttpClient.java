package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpRequestBase;

import java.util.logging.Level;

/**
 * Provides HTTP execution together with the logging and credential masking used around those
 * calls; isLoggable lets callers skip building costly log messages.
 */
public interface LoggingHttpClient {

    /**
     * Executes the given http request base and returns an instance of {@link JsonHttpResponse}.
     * 
     * @param httpMessage
     *            The http request to execute
     * @return the http response containing the json node returned by the executed request
     */
    JsonHttpResponse execute(HttpRequestBase httpMessage);

    /**
     * Returns true if the message will be actually logged into the jdbc log
     * 
     * @param level
     *            The level of the message that is planned to be logged
     * @return True if the message indicated by the level will written to a log file.. This method
     *         acts as a guard to prevent "expensive" operations to be executed if the log level in
     *         the jdbc log is set to high.
     */
    boolean isLoggable(Level level);

    /**
     * Logs a message into the jdbc log.
     * 
     * @param level
     *            The log level of the message
     * @param message
     *            The message to log
     */
    void log(Level level, String message);

    /**
     * Resolves a URL of the service description against the connection's server.
     * 
     * @param url
     *            The URL to resolve
     * @return The resolved URL
     */
    String resolveUrl(String url);

}
