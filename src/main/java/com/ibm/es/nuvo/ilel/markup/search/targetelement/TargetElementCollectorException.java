/*
 * Checked exception raised while building a TargetElementCollector, such as when an
 * InterruptedException from linking the collector to the last target-element query is wrapped.
 */
package com.ibm.es.nuvo.ilel.markup.search.targetelement;

public class TargetElementCollectorException extends Exception
{
    private static final long serialVersionUID = 1L;

    public TargetElementCollectorException()
    {
        super();
    }


    public TargetElementCollectorException(String message)
    {
        super(message);
    }


    public TargetElementCollectorException(String message, Throwable cause)
    {
        super(message, cause);
    }


    public TargetElementCollectorException(Throwable cause)
    {
        super(cause);
    }
}
