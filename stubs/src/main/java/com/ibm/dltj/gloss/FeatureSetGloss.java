/*
 * Stand-in for outside code that can't be had: the dltj feature gloss of a dictionary word (its
 * part of speech).
 */
package com.ibm.dltj.gloss;

import com.ibm.dltj.Gloss;

public class FeatureSetGloss implements Gloss
{
    /** the part of speech of words whose lexicon names none (the plain-text lexicons name none) */
    public static final int POS_UNKNOWN = -1;

    private final int pos;

    public FeatureSetGloss(int pos)
    {
        this.pos = pos;
    }

    public int getPOS()
    {
        return pos;
    }
}
