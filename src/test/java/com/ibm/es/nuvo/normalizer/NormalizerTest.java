/*
 * Checks two buffers that normalize text as it is appended: the first folds full-width letters and
 * digits and the no-break space to their plain forms and composes a letter with a following
 * combining mark, and the second lowercases.
 */
package com.ibm.es.nuvo.normalizer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The normalizations that documents and queries go through, with their shipped data files.
 */
public class NormalizerTest
{
    @Test
    public void type1MapsWidthAndSpaceFormsAndComposes()
    {
        NormalizedStringBuffer buffer = new NormalizedStringBufferType1();
        assertEquals("ABC 1 caf\u00e9", buffer.append("\uff21\uff22\uff23\u00a0\uff11 cafe\u0301").toString());
        // Empties the reused buffer so the next append starts from nothing; otherwise toString
        // would still hold the earlier text.
        buffer.setLength(0);
        assertEquals("x", buffer.append('x').toString());
    }

    @Test
    public void type1ComposesJamoOnlyWhenNoMarkBlocks()
    {
        NormalizedStringBuffer buffer = new NormalizedStringBufferType1();
        // The two conjoining jamo U+1100 and U+1161 compose into the single syllable U+AC00.
        assertEquals("\uac00", buffer.append("\u1100\u1161").toString());
        buffer.setLength(0);
        // A combining grave between the jamo blocks their composition, so all three characters
        // come out as given.
        assertEquals("\u1100\u0300\u1161", buffer.append("\u1100\u0300\u1161").toString());
    }

    @Test
    public void type2LowersCase()
    {
        assertEquals("\u00e0bc\u03b1", new NormalizedStringBufferType2().append("\u00c0Bc\u0391").toString());
    }
}
