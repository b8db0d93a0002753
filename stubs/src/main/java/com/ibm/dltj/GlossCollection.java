/*
 * Stand-in for outside code that can't be had: the glosses the dltj parsing session found for
 * one dictionary word, in dictionary order (one gloss.MidGloss per lemma of the word).
 */
package com.ibm.dltj;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GlossCollection
{
    private final List<Gloss> glosses;

    GlossCollection(Gloss[] glosses)
    {
        this.glosses = Collections.unmodifiableList(Arrays.asList(glosses));
    }

    /**
     * @return the first gloss of that class, or null
     */
    public Gloss getGloss(Class<?> glossClass)
    {
        for (Gloss gloss : glosses)
        {
            if (glossClass.isInstance(gloss))
                return gloss;
        }
        return null;
    }

    /**
     * @return all the glosses, in dictionary order
     */
    public List<Gloss> getGlosses()
    {
        return glosses;
    }
}
