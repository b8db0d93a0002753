/*
 * Stand-in for outside code that can't be had: the dltj gloss of one reading of a dictionary
 * word: its lemma and its features.
 */
package com.ibm.dltj.gloss;

import com.ibm.dltj.Gloss;

public class MidGloss implements Gloss
{
    private final LemmaGenerator lemma;
    private final FeatureSetGloss features;

    public MidGloss(LemmaGenerator lemma, FeatureSetGloss features)
    {
        this.lemma = lemma;
        this.features = features;
    }

    public LemmaGenerator getLemmaGloss()
    {
        return lemma;
    }

    public FeatureSetGloss getFeatureGloss()
    {
        return features;
    }
}
