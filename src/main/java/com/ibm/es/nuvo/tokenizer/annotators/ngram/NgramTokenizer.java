/*
 * Splits a char array into typed tokens in one forward pass and reports each token through a
 * caller-supplied Handler. The private process loop reads classified characters from a
 * CharArrayIterator. Alphabetic runs become WORD or PUNCTUATION tokens. Runs of n-gram characters
 * are fed one code point at a time into a RotatedCharBuffer, whose completed windows become NGRAM
 * tokens. Newlines and sentence ends become NEWLINE, PARAGRAPH, SENTENCE or PUNCTUATION tokens,
 * and every token passes through TokenHandler before reaching the caller. The iterator, buffer and
 * handler are fields reused across process calls, so an instance works on one document at a time.
 */
package com.ibm.es.nuvo.tokenizer.annotators.ngram;

import com.ibm.es.nuvo.tokenizer.TokenTooLongException;

import java.util.EnumSet;
import java.util.logging.Logger;

/**
 * <p>Tokenizer that outputs words, punctuation, sentence and paragraph boundaries and
 * n-grams of the configured character categories of a text block.</p>
 * 
 * <p>The class returns tokens via the single abstract method on {@link Handler}, which is passed
 * to {@link #process(char[], NgramTokenizer.Handler, Dictionary)}.</p>
 */
public class NgramTokenizer {
    private static final String copyright = "Northwind Confidential OCO Source Materials \u00a9 Copyright Northwind Labs 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Northwind Labs";
    private static final Logger s_logger = Logger.getLogger(NgramTokenizer.class.getName());

    /**
     * Covered text for every NEWLINE token: a single space code point, so the handler sees the
     * line break as a blank.
     */
    private static int[] BLANK = new int[] { ' ' };

    /**
     * Code point fed to the n-gram buffer at word edges, so grams that cross a boundary carry it;
     * the constructor replaces it with the configured value.
     */
    private char boundaryChar = '@';
    private CharArrayIterator iterator;
    private CharClassifier cc;
    private RotatedCharBuffer rb;
    /**
     * True when a runtime config exists; then a trailing n-gram run too short for a full gram is
     * padded with multiWildcard instead of being emitted as partial grams.
     */
    private boolean isRuntime;
    /**
     * Code point of the multi-character wildcard; it stays 0 without a runtime config and is only
     * read in runtime mode.
     */
    private int multiWildcard;
    private TokenHandler handler;
    
    
    public static enum Type {
        WORD,
        NGRAM,
        PUNCTUATION,
        SENTENCE,
        NEWLINE,
        PARAGRAPH,
        MATH_SYMBOL
    }

    public static enum Property {
        HAS_WILDCARD
    }

    /**
     * Receives the tokens produced by {@link NgramTokenizer}.
     */
    public static interface Handler {
        /**
         * Called for each token produced by the current {@link NgramTokenizer} instance.
         * @param type token type
         * @param start start offset in the document
         * @param end end offset in the document
         * @param covered the token text if it differs from the document text, otherwise null
         * @param properties token properties, may be null
         * @throws TokenTooLongException if the token is too long; it is logged and processing goes on
         */
        abstract public void addToken(NgramTokenizer.Type type, int start, int end, char[] covered, EnumSet<NgramTokenizer.Property> properties) throws TokenTooLongException;
    }

    /**
     * Sits between the tokenizer and the caller's Handler: it drops back-to-back boundary tokens,
     * clamps offsets to the document, converts code points to chars, and counts forwarded tokens
     * so the n-gram loop can tell whether a run produced any.
     */
    private static class TokenHandler {
        private Handler wrapped;
        private int count;
        private char[] doc;
        /**
         * Set by a SENTENCE or NEWLINE token and by a PARAGRAPH token respectively; only tokens of
         * other types clear them.
         */
        private boolean prevSentence = false;
        private boolean prevParagraph = false;
        /**
         * Scratch space for converting covered code points; prevCovered is the array actually
         * handed out.
         */
        private char buffer[];
        private char prevCovered[];
        
        TokenHandler(int gram) {
            // Covered text holds at most gram code points, each one or two chars, so gram * 2
            // chars suffice; gram 2 gives 4.
            this.buffer = new char[gram * 2]; //2: at most two chars per code point
        }
        /**
         * Must run before each document: it rebinds the handler and document and clears the count
         * and both flags, so the previous document cannot suppress the first boundary token of the
         * next.
         */
        public void reset(Handler wrapped, char[] doc) {
            this.wrapped = wrapped;
            count = 0;
            this.doc = doc;
            prevSentence = false;
            prevParagraph = false;
        }
        public void addToken(Type type, int start, int end, int[] covered, EnumSet<Property> properties) throws TokenTooLongException {
            if (end > doc.length) {
                end = doc.length;
            }
            // A SENTENCE or NEWLINE right after another SENTENCE or NEWLINE is dropped, as is a
            // PARAGRAPH right after a PARAGRAPH. A PARAGRAPH leaves prevSentence set, so in
            // SENTENCE, PARAGRAPH, SENTENCE the second SENTENCE is dropped too.
            if ((type == Type.SENTENCE) || (type == Type.NEWLINE)) {
                if (prevSentence) {
                    return; // Avoid sentence duplicates
                }
                prevSentence = true;
            } else if (type == Type.PARAGRAPH) {
                if (prevParagraph) {
                    return; // Avoid paragraph duplicates
                }
                prevParagraph = true;
            } else {
                prevSentence = false;
                prevParagraph = false;
            }
            char[] coveredText = null;
            if (covered != null) {
                // len counts chars, not code points, so a supplementary code point adds 2.
                int len = 0;
                for (int i = 0; i < covered.length; i++) {
                    len += Character.toChars(covered[i], buffer, len);
                }
                
                // When the converted text equals the document chars in [start, end), null is
                // passed so the handler reads the document itself; a gram made of boundaryChar and
                // a letter never matches, so its text is passed.
                boolean identical = false;
                if ((end - start) == len && end <= doc.length) {
                    identical = true;
                    for (int i = 0; i < len; i++) {
                        if (doc[start + i] != buffer[i]) {
                            identical = false;
                            break;
                        }
                    }
                }
                
                if (!identical) {
                    // The array handed to the handler is reused by later calls whose text has the
                    // same length, so a handler that keeps it must copy it.
                    if (prevCovered == null || prevCovered.length != len) {
                        prevCovered = new char[len];
                    }
                    coveredText = prevCovered;
                    System.arraycopy(buffer, 0, coveredText, 0, len);
                }
            }
            wrapped.addToken(type, start, end, coveredText, properties);
            // Only forwarded tokens are counted, not dropped duplicates.
            count++;
        }
        public int getCount() {
            return count;
        }
    };

    /**
     * <p>Sets up the tokenizer with given configuration. The configuration is read once here;
     * {@link #process(char[], NgramTokenizer.Handler, Dictionary)} can be called any number of times.</p>
     * @param config Must contain initial configuration
     */
    public NgramTokenizer(NgramTokenizerConfig config) {
        boundaryChar = config.getBoundaryChar();
        NgramTokenizerConfig.RuntimeConfig rc = config.getRuntimeConfig();
        isRuntime = (rc != null);
        
        EnumSet<NgramTokenizerConfig.CharCategory> categories = config.getNgramCategories();
        // Each configured category maps to one classifier option: n-gram categories to NGRAM_*,
        // whitespace-ignoring categories to IGNORE_SPACE_*, plus the two ignore flags.
        EnumSet<CharClassifier.Option> options = EnumSet.noneOf(CharClassifier.Option.class);
        if (categories.contains(NgramTokenizerConfig.CharCategory.ALPHABET)) {
            options.add(CharClassifier.Option.NGRAM_ALPHA);
        }
        if (categories.contains(NgramTokenizerConfig.CharCategory.NUMBER)) {
            options.add(CharClassifier.Option.NGRAM_NUMBER);
        }
        if (categories.contains(NgramTokenizerConfig.CharCategory.OTHER)) {
            options.add(CharClassifier.Option.NGRAM_OTHER);
        }
        
        categories = config.getIgnoreWhitespaceCategories();
        if (categories.contains(NgramTokenizerConfig.CharCategory.ALPHABET)) {
            options.add(CharClassifier.Option.IGNORE_SPACE_ALPHA);
        }
        if (categories.contains(NgramTokenizerConfig.CharCategory.NUMBER)) {
            options.add(CharClassifier.Option.IGNORE_SPACE_NUMBER);
        }
        if (categories.contains(NgramTokenizerConfig.CharCategory.OTHER)) {
            options.add(CharClassifier.Option.IGNORE_SPACE_OTHER);
        }
        if (config.isIgnoreSentenceBreakers()) {
            options.add(CharClassifier.Option.IGNORE_SENTENCE_BREAKERS);
        }
        if (config.isIgnorePunctuation()) {
            options.add(CharClassifier.Option.IGNORE_PUNCTUATION);
        }
        
        cc = new CharClassifier(options);
        // Wildcards are registered with the classifier only in runtime mode.
        if (rc != null) {
            int singleWildcard = rc.getSingleWildcard();
            multiWildcard = rc.getMultiWildcard();
            cc.setWildcard(singleWildcard, multiWildcard);
        }
        iterator = new CharArrayIterator(cc, isRuntime);
        // Both the rotating buffer and the handler's scratch array are sized from the gram length,
        // which fixes the n-gram width for the instance's lifetime.
        rb = new RotatedCharBuffer(config.getGram());
        handler = new TokenHandler(config.getGram());
    }

    /**
     * Tokenizes the given document and reports the tokens to the handler. Does nothing for a null or empty document.
     * @param doc
     * @param handler
     * @param dict
     */
    public void process(final char[] doc, Handler handler, Dictionary dict) {
        if ((doc == null) || (doc.length == 0)) {
            return;
        }
        // The handler is reset before the loop so that token counts and duplicate flags start
        // fresh for this document.
        iterator.setArray(doc, 0, doc.length, dict);
        this.handler.reset(handler, doc);
        process(this.handler);
    }
    
    /**
     * Each iteration handles one token-starting character and may read further ahead; a character
     * read but not consumed is carried to the next iteration in stack.
     */
    private void process(TokenHandler handler) {
        // Discards any partial grams left from the previous document.
        rb.reset();
        // Attribute of the character the iterator already sits on but that still needs handling;
        // while it is set, the loop does not advance.
        CharClassifier.Attr stack = null;
        
        while (stack != null || iterator.next()) {
            try {
                CharClassifier.Attr attr = (stack != null) ? stack : iterator.getAttr();
                stack = null;
                int index = iterator.getIndex();
    
                // A newline yields NEWLINE over the character, reported as a blank, then a
                // zero-width PARAGRAPH right after it; continue skips the sentence-end check
                // below.
                if (attr.isNewLine()) {
                    handler.addToken(Type.NEWLINE, iterator.getIndex(), iterator.getNextIndex(), BLANK, null);
                    handler.addToken(Type.PARAGRAPH, iterator.getNextIndex(), iterator.getNextIndex(), null, null);
                    continue;
                } else if (attr.isAlpha() || attr.isWildcard()) {
                    // Exclusive end of the word; it moves only after a character is accepted into
                    // the word.
                    int endIndex = iterator.getNextIndex();
                    
                    EnumSet<Property> props = null;
                    if (attr.isWildcard()) {
                        props = EnumSet.of(Property.HAS_WILDCARD);
                    }

                    // A word made only of wildcards is not emitted, because valid turns true only
                    // once an alphabetic character is seen; with '?' as wildcard, 'a?' and '?a'
                    // are words but '??' is not.
                    boolean valid = !attr.isWildcard();
                    
                    boolean isAbbr = false;
                    CharClassifier.Attr nextAttr;
                    // A character that is both alphabetic and punctuation forms a one-character
                    // PUNCTUATION token, and only the next character is read.
                    if (!attr.isPunctuation()) {
                        // Extend the word over the following alphabetic and wildcard characters
                        while (true) {
                            if (!iterator.next()) {
                                nextAttr = null;
                                break;
                            }
                            nextAttr = iterator.getAttr();
                            
                            // Punctuation or a forced sentence end stops the word. A soft sentence
                            // end stops it when a non-whitespace character follows; otherwise it
                            // joins only if it is itself classed alphabetic or wildcard.
                            if (nextAttr.isPunctuation() || nextAttr.isSentenceEndForce()) {
                                break;
                            } else if (nextAttr.isSentenceEnd()) {
                                if (isAbbr) {
                                    nextAttr = CharClassifier.Attr.Alpha;
                                } else {
                                    CharClassifier.Attr testAttr = iterator.testNext(true);
                                    if (testAttr != null && !testAttr.isWhitespace()) {
                                        break;
                                    }
                                }
                            }

                            // A wildcard inside the word adds HAS_WILDCARD once; any other class
                            // ends the word.
                            if (nextAttr.isAlpha() || nextAttr.isWildcard()) {
                                if (nextAttr.isWildcard()) {
                                    if (props == null) {
                                        props = EnumSet.of(Property.HAS_WILDCARD);
                                    }
                                } else {
                                    valid = true;
                                }
                            } else {
                                break;
                            }
                            endIndex = iterator.getNextIndex();
                        }
                    } else {
                        if (iterator.next()) {
                            nextAttr = iterator.getAttr();
                        } else {
                            nextAttr = null;
                        }
                    }
                    
                    if (valid) {
                        Type type = Type.WORD;
                        if (attr.isPunctuation()) {
                            type = Type.PUNCTUATION;
                        }
                        handler.addToken(type, index, endIndex, null, props);
                        // When an n-gram character follows directly, a boundary is queued just
                        // before it, so the first gram of that run starts with boundaryChar.
                        if (nextAttr != null && nextAttr.isNgram()) {
                            rb.add(iterator.getIndex() - 1, boundaryChar);
                        }
                    }
                    // The character that ended the word has already been read, so it is handed to
                    // the next iteration instead of being skipped.
                    stack = nextAttr;
                    
                } else if (attr.isNgram()) {
                    {
                        // Forwarded-token count before this run, compared below to tell whether
                        // the run produced any gram.
                        final int tokenCount = handler.getCount();
                        //==================
                        // CASE ngram word
                        //==================
                        RotatedCharBuffer.Buffer ret = rb.add(index, iterator.getCodePoint());
                        if (ret != null) {
                            handler.addToken(Type.NGRAM, ret.getLocation(), iterator.getNextIndex(), ret.getBuffer(), null);
                        }
                        // A run whose first character is a sentence end stops there; otherwise
                        // this loop consumes the rest of the run.
                        if (!attr.isSentenceEnd()) {

                            //=============================================
                            // CASE middle of ngram word: skip until word end
                            //=============================================
                            attr = null;

                            while (iterator.next()) {
                                attr = iterator.getAttr();
                                // A soft sentence end directly followed by an alphabetic or n-gram
                                // character ends the run and stays in attr, so the cleanup and
                                // sentence checks below see it.
                                if (attr.isSentenceEnd() && !attr.isSentenceEndForce()) {
                                    CharClassifier.Attr testAttr = iterator.testNext(true);
                                    if (testAttr != null && (testAttr.isAlpha() || testAttr.isNgram())) {
                                        break;
                                    }
                                }
                                
                                if (attr.isNgram()) {
                                    ret = rb.add(iterator.getIndex(), iterator.getCodePoint());
                                    if (ret != null) {
                                        handler.addToken(Type.NGRAM, ret.getLocation(), iterator.getNextIndex(), ret.getBuffer(), null);
                                    }
                                    attr = null;
                                } else if (attr.isWildcard()) {
                                    // A wildcard stays in the run only when it is the last
                                    // character or is followed by another n-gram character; it is
                                    // then fed to the buffer like any other code point, otherwise
                                    // it is pushed back.
                                    CharClassifier.Attr testAttr = iterator.testNext(false);
                                    if (testAttr == null || testAttr.isNgram()) {
                                        ret = rb.add(iterator.getIndex(), iterator.getCodePoint());
                                        if (ret != null) {
                                            handler.addToken(Type.NGRAM, ret.getLocation(), iterator.getNextIndex(), ret.getBuffer(), null);
                                        }
                                        
                                        // At the document end attr is cleared, which selects the
                                        // end-of-document handling below.
                                        if (testAttr == null) {
                                            attr = null;
                                            break;
                                        }
                                    } else {
                                        stack = attr;
                                        break;
                                    }
                                } else {
                                    // Any other character ends the run and is handed to the next
                                    // iteration.
                                    stack = attr;
                                    break;
                                }
                            }
                        }
                        // A trailing boundary completes the last full gram, then pending partial
                        // grams are emitted while longer than one code point. With gram 2 and 'ab'
                        // followed by a letter, 'ab' and 'b'+boundary are emitted; the lone
                        // pending boundary is removed but not emitted.
                        if ((attr != null) && (attr.isAlpha() || attr.isWildcard() || attr.isSentenceEnd())) {
                            //===============================
                            // CASE after ngram word: cleanup
                            //===============================
                            ret = rb.add(index + 1, boundaryChar);
                            if (ret != null) {
                                handler.addToken(Type.NGRAM, ret.getLocation(), iterator.getNextIndex(), ret.getBuffer(), null);
                            }

                            while ((ret = rb.get()) != null && ret.getBuffer().length > 1) {
                                handler.addToken(Type.NGRAM, ret.getLocation(), iterator.getNextIndex(), ret.getBuffer(), null);
                            }
                        } else if (attr == null && isRuntime) {
                            if (handler.getCount() == tokenCount) {
                                ret = rb.add(index, multiWildcard);
                                if (ret == null) {
                                    ret = rb.get();
                                }
                                handler.addToken(Type.NGRAM, ret.getLocation(), iterator.getNextIndex(), ret.getBuffer(), EnumSet.of(Property.HAS_WILDCARD));
                            }
                        } else { // Emit remainder
                            // Otherwise every pending partial gram, including one-code-point ones,
                            // is emitted, ending at the iterator's current index.
                            while ((ret = rb.get()) != null) {
                                handler.addToken(Type.NGRAM, ret.getLocation(), iterator.getIndex(), ret.getBuffer(), null);
                            }
                        }
                    }
                }
                // A sentence end is reported as SENTENCE when forced, when followed by whitespace,
                // or at the document end. A soft one followed by other text becomes PUNCTUATION,
                // and if an n-gram character follows, a boundary is queued.
                if (attr != null && attr.isSentenceEnd()) {
                    CharClassifier.Attr testAttr = iterator.testNext(true);
                    Type type = Type.SENTENCE;
                    if (!attr.isSentenceEndForce() && testAttr != null && !testAttr.isWhitespace()) {
                        type = Type.PUNCTUATION; // Ignore current sentence break
                        if (testAttr.isNgram()) {
                            rb.add(iterator.getIndex(), boundaryChar);
                        }
                    } 
                    handler.addToken(type, iterator.getIndex(), iterator.getNextIndex(), null, null);
                }
            } catch (TokenTooLongException e) {
                s_logger.warning("Caught an unexpected TokenTooLongException: " + e.getFormattedText(true));
            }
        }
    }
}
