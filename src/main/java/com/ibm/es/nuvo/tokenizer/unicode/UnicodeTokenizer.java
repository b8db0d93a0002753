/*
 * Splits text into tokens with a character n-gram tokenizer and hands them to the
 * AbstractTokenizer result contract. configure builds an NgramTokenizer that cuts OTHER-category
 * characters into bigrams and keeps punctuation and sentence breakers. process copies the input
 * into a char array and runs the tokenizer over it. The nested Handler receives each segment, maps
 * its type to a TToken kind and fills any gap before it with a whitespace token, so the
 * ResultHandler sees consecutive spans. configure must run before process, because the tokenizer
 * field is only assigned there.
 */
package com.ibm.es.nuvo.tokenizer.unicode;

import com.ibm.es.nuvo.tokenizer.AbstractTokenizer;
import com.ibm.es.nuvo.tokenizer.ResultHandler;
import com.ibm.es.nuvo.tokenizer.TToken;
import com.ibm.es.nuvo.tokenizer.TokenTooLongException;
import com.ibm.es.nuvo.tokenizer.TokenizerException;
import com.ibm.es.nuvo.tokenizer.TokenizerProcessInput;
import com.ibm.es.nuvo.tokenizer.annotators.ngram.NgramTokenizer;
import com.ibm.es.nuvo.tokenizer.annotators.ngram.NgramTokenizerConfig;

import java.util.EnumSet;
import java.util.Properties;

public class UnicodeTokenizer extends AbstractTokenizer {

    /**
     * Assigned only by configure and null until then, so a process call before configure fails
     * with a NullPointerException.
     */
    private NgramTokenizer tokenizer;
    /**
     * Fixed at construction; when true, configure attaches a RuntimeConfig to the n-gram
     * configuration.
     */
    private final boolean runtimeMode;

    /**
     * Creates a new {@code UnicodeTokenizer}.
     */
    public UnicodeTokenizer() {
        // The no-argument form uses non-runtime mode.
        this(false);
    }

    /**
     * Creates a new {@code UnicodeTokenizer}.
     * @param runtimeMode {@code true} if runtime mode
     */
    public UnicodeTokenizer(boolean runtimeMode) {
        this.runtimeMode = runtimeMode;
    }

    @Override
    public void configure(Properties params) throws TokenizerException {
        // Left empty, so no character category is marked for ignoring whitespace.
        EnumSet<NgramTokenizerConfig.CharCategory> ignoreWhitespaceCategories = EnumSet.noneOf(NgramTokenizerConfig.CharCategory.class);
        EnumSet<NgramTokenizerConfig.CharCategory> ngramCategories = EnumSet.noneOf(NgramTokenizerConfig.CharCategory.class);
        // Only OTHER-category characters are split into n-grams, using the length set below.
        ngramCategories.add(NgramTokenizerConfig.CharCategory.OTHER);
        NgramTokenizerConfig config = new NgramTokenizerConfig();
        config.setIgnoreWhitespaceCategories(ignoreWhitespaceCategories);
        config.setGram(2);
        config.setNgramCategories(ngramCategories);
        // Punctuation and sentence breakers are kept, which is what lets Handler receive
        // PUNCTUATION, SENTENCE and NEWLINE segments.
        config.setIgnorePunctuation(false);
        config.setIgnoreSentenceBreakers(false);
        if (runtimeMode) {
            config.setRuntimeConfig(new NgramTokenizerConfig.RuntimeConfig());
        }  
        // Each call replaces any tokenizer built by an earlier configure call.
        tokenizer = new NgramTokenizer(config);
    }

    @Override
    public void process(ResultHandler handler, TokenizerProcessInput tpi) throws TokenizerException {
        CharSequence sequence = tpi.getText();
        int len = sequence.length();
        // The tokenizer works on a char array; the same array is passed to Handler so that start
        // and end offsets slice token text from it.
        char[] text = new char[len];
        for (int i = 0 ; i < len ; i++) {
            text[i] = sequence.charAt(i);
        }
        // A fresh Handler per call makes priviousEnd start at 0 for every text.
        tokenizer.process(text, new Handler(handler, text), null);
    }

    @Override
    public String identifyLanguage(String text, String[] possibleLanguages, String fallbackLanguage) {
        // No language identification is done; the result is null for any input.
        return null;
    }

    private static final class Handler implements NgramTokenizer.Handler {

        private final char[] text;
        private final ResultHandler handler;
        /**
         * End offset of the last segment received; the span between it and the next segment's
         * start is reported as whitespace.
         */
        private int priviousEnd;

        Handler(ResultHandler handler, char[] text) {
            this.text = text;
            this.handler = handler;
            this.priviousEnd = 0;
        }

        public void addToken(NgramTokenizer.Type type, int start, int end, char[] covered,
                EnumSet<NgramTokenizer.Property> properties) throws TokenTooLongException {
            // For example, a previous end of 3 and a next start of 5 emits a whitespace token over
            // 3..5; overlapping or adjacent segments emit nothing here.
            if (priviousEnd < start) {
                handler.addToken(TToken.newWhitespace(), priviousEnd, start);
            }
            // Updated before the type dispatch, so a skipped PARAGRAPH segment also advances the
            // position and its span is not later reported as whitespace.
            priviousEnd = end;
            if (type == NgramTokenizer.Type.SENTENCE || type == NgramTokenizer.Type.NEWLINE) {
                // A zero-length break yields only the sentence-break marker. A non-empty one first
                // emits its characters as a PUNCTUATION token: NEWLINE reaches tokenEntry with
                // isNgram and isSpecial set, and SENTENCE with isSpecial only.
                if (start != end) {
                    boolean isNgram = type == NgramTokenizer.Type.NEWLINE;
                    tokenEntry(start, end,
                            isNgram/*isNgram*/,
                            true/*isSpecial*/,
                            false/*isNumber*/, covered);
                }
                // The sentence-break marker covers the same span as the token emitted just before
                // it.
                handler.addToken(TToken.newSentenceBreak(), start, end);
            } else if (type == NgramTokenizer.Type.PARAGRAPH) {
                // Paragraph tokens are not emitted.
            } else {
                // NGRAM segments become NGRAM tokens, PUNCTUATION and MATH_SYMBOL become
                // PUNCTUATION tokens, and any other type becomes an ORIGINAL token.
                boolean isNgram = type == NgramTokenizer.Type.NGRAM;
                boolean isSpecial = type == NgramTokenizer.Type.PUNCTUATION || type == NgramTokenizer.Type.MATH_SYMBOL;
                boolean isNumber = type == NgramTokenizer.Type.MATH_SYMBOL;
                tokenEntry(start, end, isNgram, isSpecial, isNumber, covered);
            }
        }

        private void tokenEntry(int start, int end, boolean isNgram, boolean isSpecial, boolean isNumber, char[] covered)
                throws TokenTooLongException {
            if (isNgram) {
                if (isSpecial) {
                    // Newline
                    handler.addToken(TToken.newToken(text, start, end, TToken.Type.PUNCTUATION), start, end);
                } else {
                    // When covered is given, the token text is the whole covered array while the
                    // reported offsets still point into the original text; otherwise the text is
                    // sliced from start to end.
                    if (covered != null) {
                        handler.addToken(TToken.newToken(covered, 0,
                                covered.length, TToken.Type.NGRAM), start, end);
                    } else {
                        handler.addToken(TToken.newToken(text, start, end, TToken.Type.NGRAM), start, end);
                    } 
                }
            } else {
                if (isSpecial) {
                    // Punctuation and math symbols are both emitted as punctuation; isNumber is not used.
                    handler.addToken(TToken.newToken(text, start, end, TToken.Type.PUNCTUATION), start, end);
                } else {
                    handler.addToken(TToken.newToken(text, start, end, TToken.Type.ORIGINAL), start, end);
                }
            }
        }

    }
}
