/*
 * Stand-in for outside code that can't be had: the dltj language identification session. It
 * scores each language of the opened language identification dictionaries by the frequent words
 * of the language found in the text and by the letters written in the scripts of the language.
 */
package com.ibm.dltj;

import java.text.BreakIterator;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LangIDSession
{
    /** Language reported when the text cannot be told apart (unknown processing on). */
    private static final String UNKNOWN_LANGUAGE = "stl";

    private Dictionary[] dictionaries;
    private boolean unknownProcessing;
    private int tieDelta = -1;

    public void unknownProcessing(boolean on)
    {
        unknownProcessing = on;
    }

    /**
     * @param delta top scores that differ by no more than this make the result undecided; negative
     *        turns the check off
     */
    public void setTieDelta(int delta)
    {
        tieDelta = delta;
    }

    public void open(Dictionary[] dicts) throws DLTException
    {
        for (Dictionary dict : dicts)
        {
            if (dict == null || !Dictionary.TYPE_LANGID.equals(dict.getType()))
            {
                throw new DLTException("Not a language identification dictionary: "
                                       + (dict == null ? null : dict.getFile()));
            }
        }
        dictionaries = dicts;
    }

    /**
     * @return the languages found, best first; empty (or the unknown language alone, with unknown
     *         processing on) when none is found
     */
    public LanguageGuess[] identifyLanguage(CharacterIterator text) throws DLTException
    {
        if (dictionaries == null)
        {
            throw new DLTException("Language identification session is not open");
        }
        StringBuilder sb = new StringBuilder();
        for (char c = text.first(); c != CharacterIterator.DONE; c = text.next())
        {
            sb.append(c);
        }
        String str = sb.toString();

        // words of the text and letters of the scripts other than Latin
        Map<String, Integer> words = new HashMap<String, Integer>();
        Map<Character.UnicodeScript, Integer> scripts = new HashMap<Character.UnicodeScript, Integer>();
        int units = 0;
        BreakIterator bi = BreakIterator.getWordInstance(Locale.ROOT);
        bi.setText(str);
        for (int start = bi.first(), end = bi.next(); end != BreakIterator.DONE; start = end, end = bi.next())
        {
            String word = str.substring(start, end);
            if (Character.isLetter(word.codePointAt(0)))
            {
                words.merge(word.toLowerCase(Locale.ROOT), 1, Integer::sum);
                units++;
            }
        }
        for (int i = 0; i < str.length(); i += Character.charCount(str.codePointAt(i)))
        {
            int cp = str.codePointAt(i);
            Character.UnicodeScript script = Character.UnicodeScript.of(cp);
            if (Character.isLetter(cp) && script != Character.UnicodeScript.LATIN)
            {
                scripts.merge(script, 1, Integer::sum);
                units++;
            }
        }

        final Map<String, Integer> scores = new HashMap<String, Integer>();
        List<String> languages = new ArrayList<String>();
        for (Dictionary dict : dictionaries)
        {
            for (String lang : dict.getKeys())
            {
                int score = 0;
                Set<String> seen = new HashSet<String>();
                for (String value : dict.getValues(lang))
                {
                    for (String unit : value.trim().split("\\s+"))
                    {
                        if (unit.length() == 0 || !seen.add(unit))
                            continue;
                        Integer count;
                        if (unit.startsWith("@"))
                            count = scripts.get(Character.UnicodeScript.forName(unit.substring(1)));
                        else
                            count = words.get(unit);
                        if (count != null)
                            score += count.intValue();
                    }
                }
                if (score > 0 && !scores.containsKey(lang))
                {
                    scores.put(lang, score);
                    languages.add(lang);
                }
            }
        }
        // best first; equal scores keep the dictionary order
        Collections.sort(languages, new Comparator<String>()
        {
            public int compare(String a, String b)
            {
                return scores.get(b).intValue() - scores.get(a).intValue();
            }
        });

        List<LanguageGuess> guesses = new ArrayList<LanguageGuess>();
        boolean undecided = languages.isEmpty()
            || (tieDelta >= 0 && languages.size() > 1
                && scores.get(languages.get(0)).intValue() - scores.get(languages.get(1)).intValue() <= tieDelta);
        if (undecided && unknownProcessing)
        {
            guesses.add(new LanguageGuess(UNKNOWN_LANGUAGE, 0, 0));
        }
        for (String lang : languages)
        {
            int score = scores.get(lang).intValue();
            guesses.add(new LanguageGuess(lang, score, Math.min(100, 100 * score / units)));
        }
        return guesses.toArray(new LanguageGuess[guesses.size()]);
    }

    /**
     * Forgets the state of the last identification; the session stays open.
     */
    public void reset()
    {
    }

    public void close()
    {
        dictionaries = null;
    }

    public void dispose()
    {
        close();
    }
}
