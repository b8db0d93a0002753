package com.ibm.fluidquery.googlebigqueryphoenix.api;

import java.io.Writer;

/**
 * Writes the result from the phoenix backend into a writer.
 *
 */
public interface ResultWriter {

    /**
     * Initializes the writer with the logging object to log the result.
     * @param client Client which is used to log the meesage
     */
    public void initialize(LoggingHttpClient client);
    
    /**
     * Writes the result into the passed in <code>Writer</code>.
     * @param output The Writer into which the result is written.
     * @throws Exception Thrown when an error occurs whil writing to the Writer
     */
    public void writeTo(final Writer output) throws Exception;
}
