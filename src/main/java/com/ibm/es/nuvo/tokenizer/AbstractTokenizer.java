/*
 * Provides the normalizing entry point for tokenizers. Text is copied into a reused type-1
 * normalized buffer and passed to the subclass's process(ResultHandler, TokenizerProcessInput).
 * Each token that call emits is renormalized through a type-2 buffer before it reaches the
 * caller's NormalizedResultHandler. Both buffers are instance fields reused on every call, so one
 * tokenizer instance must not run overlapping process calls. The base ResultHandler form of
 * process does nothing, so without an override no tokens reach the handler.
 */
package com.ibm.es.nuvo.tokenizer;

import com.ibm.es.nuvo.normalizer.NormalizedStringBuffer;
import com.ibm.es.nuvo.normalizer.NormalizedStringBufferType1;
import com.ibm.es.nuvo.normalizer.NormalizedStringBufferType2;

import java.util.Iterator;

/**
 * Abstract base class for Tokenizers containing some general tokenizer infrastructure.
 */
public abstract class AbstractTokenizer implements Tokenizer
{
    private static final String copyright = "Example Vendor Confidential OCO Source Materials " +
    "\u00A9 Copyright Example Vendor 2006, 2012. " +
    "  US Government Users Restricted Rights - Use, duplication or disclosure restricted " +
    "by GSA ADP Schedule Contract with Example Vendor.";
    
    /**
     * Both buffers are reused for every call; each is cleared with setLength(0) before new text is
     * appended.
     */
    private NormalizedStringBuffer type1Normalizer = new NormalizedStringBufferType1();
    private NormalizedStringBuffer type2Normalizer = new NormalizedStringBufferType2();

    @Override
    public void process(ResultHandler handler, TokenizerProcessInput tpi) throws TokenizerException
    {
        // do nothing
    }

    @Override
    public void process(
        NormalizedResultHandler handler, CharSequence textToAnalyze,
        String knownLanguage, String defaultLanguage) throws TokenizerException
    {
        // Clearing first keeps text from the previous call out of this call's input.
        type1Normalizer.setLength(0);
        type1Normalizer.append(textToAnalyze);
    
        process(
            new Type2NormalizedResultHandler(handler),
            new TokenizerProcessInput(type1Normalizer, knownLanguage, defaultLanguage));
    }
    
    /**
     * Adapts ResultHandler to NormalizedResultHandler. As an inner class it shares the enclosing
     * tokenizer's type2Normalizer, so each incoming token overwrites that buffer.
     */
    private final class Type2NormalizedResultHandler implements ResultHandler
    {
        private final NormalizedResultHandler handler;
        
        private Type2NormalizedResultHandler(NormalizedResultHandler normalizedHandler)
        {
            this.handler = normalizedHandler;
        }
    
        @Override
        public void addToken(TToken token, int begin, int end)
        {
            if(token != null)
            {
                type2Normalizer.setLength(0);
                type2Normalizer.append(token);
    
                // The new token is built from the type-2 buffer and keeps the original token's
                // type, and then every property of the original is copied onto it.
                final TToken normToken = TToken.newToken(type2Normalizer, token.getType());
                final Iterator<TToken.Property> props = token.getProperties().iterator();
                while (props.hasNext())
                    normToken.addProperty(props.next());
                handler.addToken(normToken);
            }
            else
            {
                // A null token is forwarded as null rather than dropped, so the wrapped handler
                // still sees it.
                handler.addToken(null);
            }
        }
        
        // Not used in this wrapper
        @Override
        public void addField(String name, String value)
        {
        }

        // Not used in this wrapper
        @Override
        public void addXMLToken(XMLToken xmlToken)
        {
            System.err.println("Type2 handler got XML token: should never happen.");
        }

        // Not used in this wrapper
        @Override
        public void close()
        {
        }

        // Not used in this wrapper
        @Override
        public void reset()
        {
        }

        // Not used in this wrapper
        @Override
        public void pullBackToken()
        {
        }

        @Override
        public boolean isPunctuationSearchEnabled()
        {
            // This wrapper reports punctuation search as off and XML namespace search as on.
            return false;
        }

        // not used in this wrapper
        @Override
        public void finalizeCurrentDocument()
        {
        }

        // not used in this wrapper
        @Override
        public void startNewCurrentDoc()
        {
        }

        @Override
        public boolean getXMLNameSpaceSearchEnabled()
        {
            return true;
        }
    }
}
