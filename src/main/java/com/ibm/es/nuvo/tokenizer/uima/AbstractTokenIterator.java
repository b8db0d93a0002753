/*
 * Adds to the base CAS token iterator a per-token set of properties that is computed lazily and
 * only in runtime mode. next clears the cached set so that it is rebuilt for the new token on the
 * first request.
 */
package com.ibm.es.nuvo.tokenizer.uima;

import java.util.EnumSet;

import org.apache.uima.cas.CAS;

/**
 * Base class for token iterators over a CAS.
 */
abstract class AbstractTokenIterator extends AbstractCASIterator implements TokenIterator
{
	/** Copyright */
	private static final String copyright = "Acme Confidential OCO Source Materials "
			+ "© Copyright Acme Ltd. 2006, 2012.  "
			+ " US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule "
			+ "Contract with Acme Ltd.";
	
    /** Internal convenience set of properties of the current token */
    private EnumSet<TokenProperty> tokenProps;

    /** If the mode is search mode, we compute additional properties */
    private boolean runtimeMode;

    /** Token properties helpers */
    private static final int TOKEN_PROP_ALL_UPPER = 1;
    /**
     * Bit flags used only inside getTokenProperties while scanning a token.
     */
    private static final int TOKEN_PROP_HAS_WILDCARD = 4;
    public static final char SINGLE_WILDCARD = '?';
    public static final char MULTI_WILDCARD = '*';

	AbstractTokenIterator(CAS tcas, String type, boolean runtimeMode) {
		super(tcas, type);
		this.runtimeMode = runtimeMode;
	}
	
    /**
     * @see com.ibm.es.nuvo.tokenizer.uima.CASIterator#next()
     */
    @Override
    public boolean next()
    {
        //  Reset the token properties set
        tokenProps = null;
        return super.next();
    }

    /**
     * @see com.ibm.es.nuvo.tokenizer.uima.TokenIterator#getTokenProperties()
     */
    @Override
    public EnumSet<TokenProperty> getTokenProperties()
    {
        // In indexer mode, properties are never computed, and asking for them throws.
        if (!runtimeMode)
        {
            throw new UnsupportedOperationException( "This method cannot be called in indexer mode." );
        }
        if (tokenProps == null)
        {
            //  Reset token props and compute their value anew for the current token
            tokenProps = EnumSet.noneOf(TokenProperty.class);

            CharSequence sequence = getOriginal();

            if (sequence != null && sequence.length() > 0) {
                int len = sequence.length();
                int i;
                char c;
                // Starts by assuming all characters are uppercase; the first character that is not
                // uppercase clears that bit, and a wildcard sets HAS_WILDCARD and stops the scan.
                // At most one property results, with the wildcard taking precedence: "ABC" gives
                // ALL_UPPER, "AB*" gives HAS_WILDCARD, and "A1" gives none. An empty or null
                // original gives an empty set.
                int prop = TOKEN_PROP_ALL_UPPER;

                for (i = 0; i < len; ++i) {
                    c = sequence.charAt(i);

                    if (Character.isUpperCase(c)) {
                        continue;
                    }

                    prop &= ~TOKEN_PROP_ALL_UPPER;

                    if (c == SINGLE_WILDCARD || c == MULTI_WILDCARD) {
                        prop |= TOKEN_PROP_HAS_WILDCARD;
                        break;
                    }
                }

                if ((prop & TOKEN_PROP_HAS_WILDCARD) != 0) {
                    tokenProps.add(TokenProperty.HAS_WILDCARD);
                } else if ((prop & TOKEN_PROP_ALL_UPPER) != 0) {
                    tokenProps.add(TokenProperty.ALL_UPPER);
                }
            }
        }
        return tokenProps;
    }
}
