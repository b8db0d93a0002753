/*
 * Stand-in for outside code that can't be had: the dltj lexical analyzer, the parent that a
 * parsing stream is reset to before the analyzer (a Session) walks a text.
 */
package com.ibm.dltj;

public interface UniLexAnalyzer
{
}
