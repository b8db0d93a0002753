/*
 * Stand-in for outside code that can't be had: the receiver of what a dltj parsing session finds
 * in a text (Session.processText), in text order. Offsets are those of the text's
 * CharacterIterator; the stand-in's session walks one route (routeID 0).
 */
package com.ibm.dltj.parser;

import com.ibm.dltj.GlossCollection;
import com.ibm.dltj.UniLexAnalyzer;

public interface ParsingStream
{
    /** the session is done with the text */
    void close();

    /** the session starts a text */
    void reset(UniLexAnalyzer parent);

    /** a word of a dictionary, with its glosses */
    void createStd(int routeID, int begin, int end, GlossCollection glosses);

    /** a word of no dictionary; wordClass is one of RBBICategory */
    void createUnknown(int routeID, int begin, int end, int wordClass);

    /** a sentence boundary: the sentence before it ends at begin, the next starts at end */
    void createBreakpoint(int routeID, int begin, int end);

    /** a punctuation mark or symbol; flags is its java.lang.Character.getType */
    void createPunctuation(int routeID, int begin, int end, int flags);

    /** a group of tokens starts (multi-word units); returns its id */
    int startGroup(int routeID, int begin, int end);

    void closeGroup(int groupID);

    /** alternative routes through the text start */
    void fork();

    void addToFork();

    void mergeRoutes(int numRoutes);
}
