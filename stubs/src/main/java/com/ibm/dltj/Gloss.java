/*
 * Stand-in for outside code that can't be had: the dltj gloss, a piece of linguistic information
 * that the parsing session attaches to a dictionary word (see gloss.MidGloss).
 */
package com.ibm.dltj;

public interface Gloss
{
}
