/*
 * Signals a failure while building a markup document; it carries only a Message, passed unchanged
 * to ExtendedException.
 */
package com.ibm.es.nuvo.ilel.markup;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

/**
 * Failure while building a markup document.
 */
public class DocumentBuilderException extends ExtendedException
{
    private static final long serialVersionUID = 1L;

    public DocumentBuilderException(Message message)
    {
        super(message);
    }
}
