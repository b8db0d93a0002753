package com.ibm.es.nuvo.common;

import com.ibm.es.nuvo.util.parser.ParseTree;

/**
 * The access control list part of serialized document metadata.
 * <p>
 * Metadata holds no access control list of its own, so the <code>acl</code> element of older
 * serializations maps to nothing: no rule is registered for it and the parser passes over it.
 */
public final class ACL
{
    /**
     * Only static members are used, so no instance is ever made.
     */
    private ACL()
    {
    }

    /**
     * Registers the rules for the ACL element below the given metadata path (none, see above).
     *
     * @param parentPath path of the metadata element, ending in '/'
     * @param tree the parse tree to add the rules to
     */
    public static void prepareParseTree(String parentPath, ParseTree tree)
    {
    }
}
